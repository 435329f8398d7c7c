// Stands in for Minecraft's net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.login.ClientboundHelloPacket;

public class ClientHandshakePacketListenerImpl {
    public void handleHello(ClientboundHelloPacket packet) {
    }
}
