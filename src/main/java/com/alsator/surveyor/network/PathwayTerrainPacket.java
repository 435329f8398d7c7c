/*
 * Sends one pathway's terrain colour grid from server to client: the pathway id, origin, cell
 * size, dimensions and colour bytes, in that order. Coordinates and sizes are varints, so negative
 * origins still round-trip. handle queues SurveyorClientBridge.call with the key "terrain" onto
 * the game thread.
 */
package com.alsator.surveyor.network;

import com.alsator.surveyor.SurveyorClientBridge;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Terrain colours for one pathway, server to client: a {@code w} by {@code h} grid of cells of size {@code cell}, starting at {@code x0, z0}. The decoder
 *  keeps the cell size at least 1, the dimensions non-negative and the colours at most {@link #MAX_CELLS} bytes. */
public record PathwayTerrainPacket(UUID pathway, int x0, int z0, int cell, int w, int h, byte[] colours) implements CustomPacketPayload {

    public static final int MAX_CELLS = 65536;

    public static final Type<PathwayTerrainPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "pathway_terrain"));

    public static final StreamCodec<FriendlyByteBuf, PathwayTerrainPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.pathway());
                buf.writeVarInt(p.x0());
                buf.writeVarInt(p.z0());
                // Only the decoder clamps, so the encoder writes cell, w and h exactly as given.
                buf.writeVarInt(p.cell());
                buf.writeVarInt(p.w());
                buf.writeVarInt(p.h());
                buf.writeByteArray(p.colours());
            },
            buf -> {
                UUID pathway = buf.readUUID();
                // A cell size of 0 or -3 arrives as 1.
                int x0 = buf.readVarInt(), z0 = buf.readVarInt(), cell = Math.max(1, buf.readVarInt());
                // Likewise, a width of -5 decodes as 0. The colour array's length is read from its
                // own prefix, independently of w and h.
                int w = Math.max(0, buf.readVarInt()), h = Math.max(0, buf.readVarInt());
                // readByteArray throws when the length prefix exceeds MAX_CELLS bytes.
                byte[] colours = buf.readByteArray(MAX_CELLS);
                return new PathwayTerrainPacket(pathway, x0, z0, cell, w, h, colours);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PathwayTerrainPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> SurveyorClientBridge.call("terrain", PathwayTerrainPacket.class, packet));
    }
}
