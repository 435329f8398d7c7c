// Stands in for Minecraft's net.minecraft.network.protocol.common.ClientCommonPacketListener.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ClientCommonPacketListener extends PacketListener {
    default void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
    }
}
