// Stands in for Minecraft's net.minecraft.network.protocol.login.ClientboundHelloPacket.
package net.minecraft.network.protocol.login;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import net.minecraft.network.protocol.Packet;

public class ClientboundHelloPacket implements Packet<ClientLoginPacketListener> {
    private final String serverId;
    private final byte[] publicKey;
    private final byte[] challenge;

    public ClientboundHelloPacket(String serverId, byte[] publicKey, byte[] challenge) {
        this.serverId = serverId;
        this.publicKey = publicKey;
        this.challenge = challenge;
    }

    @Override
    public void handle(ClientLoginPacketListener listener) {
        listener.handleHello(this);
    }

    public String getServerId() {
        return serverId;
    }

    public PublicKey getPublicKey() throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
    }

    public byte[] getChallenge() {
        return challenge;
    }
}
