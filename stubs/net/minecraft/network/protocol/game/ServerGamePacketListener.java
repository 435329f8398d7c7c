// Stands in for Minecraft's net.minecraft.network.protocol.game.ServerGamePacketListener.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;

public interface ServerGamePacketListener extends ServerCommonPacketListener {
    default void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {
    }

    default void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
    }

    void handleContainerClick(ServerboundContainerClickPacket packet);

    void handleContainerClose(ServerboundContainerClosePacket packet);
}
