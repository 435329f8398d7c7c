// Stands in for Minecraft's net.minecraft.network.protocol.common.ServerCommonPacketListener.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

public interface ServerCommonPacketListener extends PacketListener {
    default void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
    }
}
