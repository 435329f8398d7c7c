/*
 * Carries a block's whole time-series store from server to client. The position is written first,
 * and the store then serializes itself with writeToBuf, which readFromBuf must mirror field for
 * field. handle defers to the main thread and passes both values to StatsClientHooks.
 */
package com.alsator.network;

import com.alsator.data.TimeSeriesStore;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client: synchronize the TimeSeriesStore of the block at the given position.
 */
public class StatsUpdatePacket implements CustomPacketPayload {

    public static final Type<StatsUpdatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "stats_update"));

    public static final StreamCodec<FriendlyByteBuf, StatsUpdatePacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> pkt.encode(buf),
            StatsUpdatePacket::new
    );

    private final BlockPos pos;
    private final TimeSeriesStore store;

    public StatsUpdatePacket(BlockPos pos, TimeSeriesStore store) {
        this.pos = pos;
        this.store = store;
    }

    public StatsUpdatePacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        // The read order must match encode: position first, then whatever
        // TimeSeriesStore.readFromBuf consumes.
        this.store = TimeSeriesStore.readFromBuf(buf);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        store.writeToBuf(buf);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StatsUpdatePacket pkt, IPayloadContext ctx) {
        // enqueueWork moves the hook call onto the main game thread, and on a dedicated server the
        // hook returns without acting.
        ctx.enqueueWork(() -> StatsClientHooks.handleStatsUpdate(pkt.pos, pkt.store));
    }
}
