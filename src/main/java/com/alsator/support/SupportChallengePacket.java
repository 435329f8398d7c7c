/*
 * Server to client: a fresh 32-byte nonce for the creator key proof. On the client, handle reads
 * the private key file STATS_TIER2_KEY from the game directory and, when there is one and the
 * server's login key was captured, signs the nonce with SupportKeyProof and answers with a
 * SupportProofPacket. Without a key file nothing is sent, and the server's challenge lapses.
 */
package com.alsator.support;

import com.alsator.CreateStats;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: the nonce the creator's key proof must sign. */
public record SupportChallengePacket(byte[] nonce) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SupportChallengePacket> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "support_challenge"));

    public static final StreamCodec<FriendlyByteBuf, SupportChallengePacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, p) -> buf.writeByteArray(p.nonce),
            buf -> new SupportChallengePacket(buf.readByteArray(SupportKeyProof.NONCE_BYTES)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SupportChallengePacket p, IPayloadContext context) {
        context.enqueueWork(() -> {
            byte[] serverKey = SupportClientState.serverKey();
            Path keyFile = FMLPaths.GAMEDIR.get().resolve(SupportKeyProof.KEY_FILE_NAME);
            if (context.player() == null || serverKey == null || !Files.isRegularFile(keyFile)) {
                return;
            }
            try {
                PrivateKey key = SupportKeyProof.readPrivateKey(keyFile);
                byte[] signature = SupportKeyProof.sign(key, context.player().getUUID(), p.nonce, serverKey);
                PacketDistributor.sendToServer(new SupportProofPacket(signature));
            } catch (Exception e) {
                CreateStats.LOGGER.warn("[SUPPORT] could not sign the key proof", e);
            }
        });
    }
}
