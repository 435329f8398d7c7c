/*
 * Sends a pathway's id, version and raw health bytes from server to client in that fixed order,
 * with the version as a varlong. handle queues SurveyorClientBridge.call with the key "health"
 * onto the game thread.
 */
package com.alsator.surveyor.network;

import com.alsator.surveyor.SurveyorClientBridge;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A pathway's health data at a given version, server to client, sent apart from the sync. A {@code null} items array is sent as an empty one; the
 *  decoder accepts at most {@link #MAX_BYTES} bytes. */
public record PathwayHealthPacket(UUID pathway, long version, byte[] items) implements CustomPacketPayload {

    public static final int MAX_BYTES = 16384;

    public static final Type<PathwayHealthPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "pathway_health"));

    public static final StreamCodec<FriendlyByteBuf, PathwayHealthPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeUUID(p.pathway()); buf.writeVarLong(p.version()); buf.writeByteArray(p.items()); },
            buf -> new PathwayHealthPacket(buf.readUUID(), buf.readVarLong(), buf.readByteArray(MAX_BYTES)));

    public PathwayHealthPacket {
        // Replacing null means writeByteArray always has an array to write, and the client then
        // sees a zero-length array.
        if (items == null) items = new byte[0];
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PathwayHealthPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> SurveyorClientBridge.call("health", PathwayHealthPacket.class, packet));
    }
}
