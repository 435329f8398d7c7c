// Stands in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.LocalPayloadContext;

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

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    /** A payload for the client: run at once by the client's handler for it, with the local player, when the client joined in this JVM. */
    public void send(CustomPacketPayload payload) {
        send(new net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket(payload));
        if (local != null) {
            LocalPayloadContext.deliver(payload, net.minecraft.client.Minecraft.getInstance().player, PacketFlow.CLIENTBOUND);
        }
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
