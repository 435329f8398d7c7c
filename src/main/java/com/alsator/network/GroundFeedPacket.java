/*
 * Delivers a display panel's ground feed from the server to the client as an opaque byte array.
 * Decoding caps the body at MAX_BYTES and rejects a missing body; the handler then passes the
 * bytes to the ground links of the panel at that position, if that panel is loaded on the client.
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
 * Server → client: the controller's ground feed for a display panel, passed as raw bytes to the
 * panel's ground links.
 */
public record GroundFeedPacket(BlockPos panelPos, byte[] data) implements CustomPacketPayload {

    /** Largest feed body accepted when decoding. */
    public static final int MAX_BYTES = 256 * 1024;

    public static final Type<GroundFeedPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_stats", "ground_feed"));

    /**
     * Writes the position and then the length-prefixed byte array; reading uses the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, GroundFeedPacket> STREAM_CODEC =
        StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.panelPos);
                buf.writeByteArray(pkt.data);
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                // The cap is applied while reading, so a length prefix above 262,144 bytes fails
                // decoding instead of allocating a large array.
                byte[] data = buf.readByteArray(MAX_BYTES);
                // Throwing a DecoderException makes a bodyless feed a decode failure, so the
                // handler always receives a non-null array.
                if (data == null) throw new DecoderException("ground feed without a body");
                return new GroundFeedPacket(pos, data);
            }
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GroundFeedPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // On the client, the context player is the local player, so its level is the client
            // level holding the panel.
            Level level = ctx.player().level();
            // If the panel's chunk is not loaded or the block is no longer a display panel, the
            // feed is dropped.
            if (!level.isLoaded(pkt.panelPos)) return;
            if (!(level.getBlockEntity(pkt.panelPos) instanceof StatsDisplayPanelBE panel)) return;
            panel.groundLinks().acceptFeed(pkt.data);
        });
    }
}
