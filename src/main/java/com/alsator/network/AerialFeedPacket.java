/*
 * Delivers a panel's aerial link feed as raw bytes keyed by panel position. On arrival it hands
 * those bytes to that panel's block entity. Decoding caps the body length, and the handler finds
 * the block entity on the main thread before calling acceptFeed.
 */
package com.alsator.network;

import com.alsator.blockentity.StatsDisplayPanelBE;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A panel's aerial link feed, handed to the panel's block entity on receipt.
 * The body is limited to {@link #MAX_BYTES}.
 */
public record AerialFeedPacket(BlockPos panelPos, byte[] data) implements CustomPacketPayload {

    public static final Type<AerialFeedPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "aerial_feed"));

    /**
     * 256 * 1024 = 262144 bytes, the largest body the decoder accepts.
     */
    public static final int MAX_BYTES = 256 * 1024;

    public static final StreamCodec<FriendlyByteBuf, AerialFeedPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeBlockPos(p.panelPos());
                buf.writeByteArray(p.data());
            }, buf -> {
                BlockPos pos = buf.readBlockPos();
                // readByteArray with a limit rejects a length prefix above MAX_BYTES during
                // decoding, so an oversized feed never reaches the handler.
                byte[] data = buf.readByteArray(MAX_BYTES);
                if (data == null) throw new DecoderException("aerial feed without a body");
                return new AerialFeedPacket(pos, data);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AerialFeedPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Level level = ctx.player().level();
            // Feeds for positions that are not loaded in the receiving player's level are dropped
            // rather than stored.
            if (!level.isLoaded(pkt.panelPos())) return;
            if (!(level.getBlockEntity(pkt.panelPos()) instanceof StatsDisplayPanelBE be)) return;
            // The bytes go to the panel that was addressed. The controller lookup used by
            // AerialCommandPacket is not applied here.
            be.aerialLinks().acceptFeed(pkt.data());
        });
    }
}
