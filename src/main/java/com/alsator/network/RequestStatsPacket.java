/*
 * Sends the time-series store of a display panel or recorder at a given position to the client
 * that asked for it. The handler runs on the server thread and looks only in the player's current
 * level. It replies with a StatsUpdatePacket when the position is loaded and holds one of those
 * two block entity types. Anything else gets no reply.
 */
package com.alsator.network;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsRecorderBE;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RequestStatsPacket implements CustomPacketPayload {
    /**
     * The only payload, written and read as a packed block position.
     */
    private final BlockPos pos;

    public static final Type<RequestStatsPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "request_stats"));
    public static final StreamCodec<FriendlyByteBuf, RequestStatsPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf), RequestStatsPacket::new);

    public RequestStatsPacket(BlockPos pos) { this.pos = pos; }
    public RequestStatsPacket(FriendlyByteBuf buf) { this.pos = buf.readBlockPos(); }

    public void encode(FriendlyByteBuf buf) { buf.writeBlockPos(pos); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestStatsPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            // The isLoaded check comes before getBlockEntity, so an unloaded position is skipped
            // rather than read.
            if (player != null && player.level().isLoaded(pkt.pos)) {
                BlockEntity be = player.level().getBlockEntity(pkt.pos);
                if (be instanceof StatsDisplayPanelBE display) {
                    // The store sent is the one held by this panel block entity itself, not by a
                    // controller.
                    PacketDistributor.sendToPlayer(player, new StatsUpdatePacket(pkt.pos, display.getStore()));
                } else if (be instanceof StatsRecorderBE recorder) {
                    PacketDistributor.sendToPlayer(player, new StatsUpdatePacket(pkt.pos, recorder.getStore()));
                }
            }
        });
    }
}
