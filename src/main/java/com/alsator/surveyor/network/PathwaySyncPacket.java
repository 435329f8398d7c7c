/*
 * Sends pathway sync data from server to client: a flag, a counted list of encoded pathway and
 * owner pairs, a counted list of removed ids, and the selected id last. Encoder and decoder must
 * keep this exact order, since nothing in the stream marks field boundaries. handle queues
 * SurveyorClientBridge.call with the key "sync" onto the game thread.
 */
package com.alsator.surveyor.network;

import com.alsator.surveyor.SurveyorClientBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Pathway sync, server to client: encoded pathways with their owner names, the ids of removed pathways, and the pathway to select. {@code full} marks a
 *  complete list rather than an update. */
public record PathwaySyncPacket(boolean full, List<byte[]> pathways, List<String> owners, List<UUID> removed, UUID select) implements CustomPacketPayload {

    public static final Type<PathwaySyncPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_stats", "pathway_sync"));

    public static final StreamCodec<FriendlyByteBuf, PathwaySyncPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBoolean(p.full());
                buf.writeVarInt(p.pathways().size());
                for (int i = 0; i < p.pathways().size(); i++) {
                    buf.writeByteArray(p.pathways().get(i));
                    // Owners are matched to pathways by index. A pathway without an owner entry
                    // gets "", so the decoder can always read one string per pathway. An owner
                    // name longer than 64 characters makes writeUtf throw.
                    buf.writeUtf(i < p.owners().size() ? p.owners().get(i) : "", 64);
                }
                buf.writeVarInt(p.removed().size());
                for (UUID id : p.removed()) buf.writeUUID(id);
                // select is written unconditionally, so it must be non-null.
                buf.writeUUID(p.select());
            },
            buf -> {
                // The removed count and initial list capacities are capped to bound the allocation.
                boolean full = buf.readBoolean();
                // Every pathway entry written is read back, so the stream stays aligned; only the
                // initial list capacity is capped at 4096.
                int n = buf.readVarInt();
                List<byte[]> pathways = new ArrayList<>(Math.min(n, 4096));
                List<String>  owners  = new ArrayList<>(Math.min(n, 4096));
                for (int i = 0; i < n; i++) {
                    // Each encoded pathway may be up to 1024 * 1024 bytes; readByteArray throws
                    // past that.
                    pathways.add(buf.readByteArray(1024 * 1024));
                    owners.add(buf.readUtf(64));
                }
                int r = Math.min(buf.readVarInt(), 4096);
                List<UUID> removed = new ArrayList<>(r);
                for (int i = 0; i < r; i++) removed.add(buf.readUUID());
                return new PathwaySyncPacket(full, pathways, owners, removed, buf.readUUID());
            });

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PathwaySyncPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> SurveyorClientBridge.call("sync", PathwaySyncPacket.class, packet));
    }
}
