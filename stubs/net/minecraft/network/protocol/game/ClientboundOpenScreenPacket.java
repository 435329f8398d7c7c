// Stands in for Minecraft's net.minecraft.network.protocol.game.ClientboundOpenScreenPacket, with the extra data
// NeoForge's open-screen payload carries (null when the server wrote none).
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title,
        RegistryFriendlyByteBuf extraData) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleOpenScreen(this);
    }
}
