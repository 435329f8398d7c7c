// Stands in for Minecraft's net.minecraft.network.protocol.login.ClientLoginPacketListener.
package net.minecraft.network.protocol.login;

import net.minecraft.network.PacketListener;

public interface ClientLoginPacketListener extends PacketListener {
    default void handleHello(ClientboundHelloPacket packet) {
    }
}
