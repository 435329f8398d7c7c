package com.alsator.support;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

/**
 * The support-key proof: an Ed25519 signature over a server challenge.
 *
 * <p>The holder of the private key signs a message built from a fixed context string, the
 * player's UUID, the server's nonce and a SHA-256 digest of the request bytes; the server checks it
 * against a public key. The fixed context string keeps this signature from being confused with
 * anything else signed with the same key.</p>
 *
 * <p>Pure: no registries, no files beyond {@link #readPrivateKey}.</p>
 */
public final class SupportKeyProof {
    /** File name of a local support key. */
    public static final String KEY_FILE_NAME = "STATS_TIER2_KEY";

    /** The bundled creator public key, Base64 X.509. */
    static final String CREATOR_PUBLIC_KEY =
            "MCowBQYDK2VwAyEAlk/MHRpCKuKgp9nXOiXU/TQXZoQcTtEmVsGo9UT0CaA=";

    /** Required nonce length. */
    public static final int NONCE_BYTES = 32;

    /** Upper bound on an accepted signature's length; Ed25519 signatures are 64 bytes. */
    public static final int MAX_SIGNATURE_BYTES = 64;

    /** Domain separation: a signature for one purpose is dead weight for every other. */
    private static final byte[] CONTEXT =
            "create_stats/support-proof/v1".getBytes(StandardCharsets.US_ASCII);

    private static final String ALGORITHM = "Ed25519";

    private SupportKeyProof() {
    }

    /** {@code context ‖ player UUID ‖ nonce ‖ sha256(request bytes)} - what gets signed. */
    public static byte[] message(UUID player, byte[] nonce, byte[] requestBytes) {
        byte[] digest = sha256(requestBytes);
        ByteBuffer message = ByteBuffer.allocate(CONTEXT.length + 16 + nonce.length + digest.length);
        message.put(CONTEXT)
                .putLong(player.getMostSignificantBits())
                .putLong(player.getLeastSignificantBits())
                .put(nonce)
                .put(digest);
        return message.array();
    }

    // ---- signing side

    public static byte[] sign(PrivateKey key, UUID player, byte[] nonce, byte[] requestBytes)
            throws GeneralSecurityException {
        Signature signature = Signature.getInstance(ALGORITHM);
        signature.initSign(key);
        signature.update(message(player, nonce, requestBytes));
        return signature.sign();
    }

    // ---- verification side

    /**
     * Whether {@code signature} proves possession of the key behind {@code publicKey} for exactly
     * this player, this nonce, and these request bytes.
     *
     * <p><em>Never throws.</em> Every way of failing to verify - missing input, wrong nonce length,
     * empty or oversized signature, wrong key, an algorithm failure - returns {@code false}.</p>
     */
    public static boolean verify(PublicKey publicKey, UUID player, byte[] nonce, byte[] requestBytes,
                                 byte[] signature) {
        if (publicKey == null || player == null || nonce == null || nonce.length != NONCE_BYTES
                || requestBytes == null || requestBytes.length == 0
                || signature == null || signature.length == 0 || signature.length > MAX_SIGNATURE_BYTES) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(message(player, nonce, requestBytes));
            return verifier.verify(signature);
        } catch (GeneralSecurityException | RuntimeException ignored) {
            // A malformed signature must fail, not unlock - and not by crashing the server thread.
            return false;
        }
    }

    // ---- keys

    /** The bundled creator public key. */
    public static PublicKey creatorPublicKey() {
        return publicKey(CREATOR_PUBLIC_KEY);
    }

    public static PublicKey publicKey(String base64X509) {
        try {
            return KeyFactory.getInstance(ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64X509)));
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("support public key is not a valid " + ALGORITHM + " key", error);
        }
    }

    /** Parse either a private key file's {@code -----BEGIN …-----} wrapper or bare Base64 PKCS#8. */
    public static PrivateKey readPrivateKey(Path file) throws IOException, GeneralSecurityException {
        return parsePrivateKey(Files.readString(file, StandardCharsets.US_ASCII));
    }

    public static PrivateKey parsePrivateKey(String text) throws GeneralSecurityException {
        String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] der;
        try {
            der = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException malformed) {
            throw new GeneralSecurityException("key file is not Base64", malformed);
        }
        return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (GeneralSecurityException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }
}
