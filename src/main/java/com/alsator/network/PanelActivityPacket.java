package com.alsator.network;

import com.alsator.blockentity.StatsDisplayPanelBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent from client to server to mark panels as active when viewed.
 * 
 * Only marks the panel as active if the player is within interaction range,
 * preventing server state manipulation via malicious packets.
 */
public class PanelActivityPacket implements CustomPacketPayload {
    private final BlockPos pos;
    private final boolean trainMapActive;
    private final boolean topologyActive;

    public static final Type<PanelActivityPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "panel_activity"));

    public static final StreamCodec<FriendlyByteBuf, PanelActivityPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> pkt.encode(buf),
                    PanelActivityPacket::new
            );

    public PanelActivityPacket(BlockPos pos, boolean trainMapActive, boolean topologyActive) {
        this.pos = pos;
        this.trainMapActive = trainMapActive;
        this.topologyActive = topologyActive;
    }

    public PanelActivityPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.trainMapActive = buf.readBoolean();
        this.topologyActive = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(trainMapActive);
        buf.writeBoolean(topologyActive);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PanelActivityPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) return;
            if (!player.level().isLoaded(pkt.pos)) return;

            var blockEntity = player.level().getBlockEntity(pkt.pos);
            if (blockEntity instanceof StatsDisplayPanelBE panel) {
                // Get the controller panel to ensure consistent state
                StatsDisplayPanelBE controller = panel.getControllerBE();

                // Validate player is within interaction range before marking as active
                // This prevents spoofing of panel activity from across the map
                if (controller.isPlayerInInteractionRange(player)) {
                    if (pkt.trainMapActive) {
                        controller.markTrainMapActive();
                    }
                    if (pkt.topologyActive) {
                        controller.markTopologyActive();
                    }
                }
            }
        });
    }
}
