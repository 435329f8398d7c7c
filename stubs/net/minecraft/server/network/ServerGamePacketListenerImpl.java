// Stands in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();
    private net.minecraft.client.multiplayer.ClientPacketListener local;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    /** A packet for the client: when the client joined in this JVM, its listener handles it at the start of the client's next tick. */
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        sent.add(packet);
        if (local != null) {
            net.minecraft.client.Minecraft.getInstance().tell(() -> ((Packet<ClientGamePacketListener>) packet).handle(local));
        }
    }

    /** A payload for the client: run by the client's handler for it, with the local player, on the client's next tick when the client joined in this JVM. */
    public void send(CustomPacketPayload payload) {
        send(new net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket(payload));
    }

    public void disconnect(Component reason) {
        server.getPlayerList().remove(player);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return true;
    }

    public boolean hasChannel(net.minecraft.resources.ResourceLocation id) {
        return true;
    }

    /** A menu button the client clicked: pressed on the player's open menu when it is the one clicked and still valid. */
    @Override
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        if (player.containerMenu.containerId == packet.containerId() && !player.isSpectator()
                && player.containerMenu.stillValid(player) && player.containerMenu.clickMenuButton(player, packet.buttonId())) {
            player.containerMenu.broadcastChanges();
        }
    }

    /** A slot the client clicked: clicked on the player's open menu when it is the one clicked and still valid. */
    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        if (player.containerMenu.containerId == packet.containerId() && !player.isSpectator()
                && player.containerMenu.stillValid(player) && player.containerMenu.isValidSlotIndex(packet.slotNum())) {
            player.containerMenu.clicked(packet.slotNum(), packet.buttonNum(), packet.clickType(), player);
            player.containerMenu.broadcastChanges();
        }
    }

    /** The client closed its menu: closed here too. */
    @Override
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        player.doCloseContainer();
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** The client in this JVM that joined through this connection, as an integrated server's local player; null for none. */
    public net.minecraft.client.multiplayer.ClientPacketListener local() {
        return local;
    }

    public void setLocal(net.minecraft.client.multiplayer.ClientPacketListener local) {
        this.local = local;
    }
}
