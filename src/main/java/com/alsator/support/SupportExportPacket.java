package com.alsator.support;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: one chunk of a support export for the player to save locally.
 *
 * <p>A full report can be too large for one packet, so the export rides as a sequence of chunks
 * the client reassembles, with a hard chunk cap; a report over the cap is not sent at all rather
 * than sent truncated.</p>
 */
public record SupportExportPacket(int index, int total, List<String> lines) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SupportExportPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "support_export"));

    public static final StreamCodec<FriendlyByteBuf, SupportExportPacket> STREAM_CODEC =
            StreamCodec.of(SupportExportPacket::encode, SupportExportPacket::decode);

    /** At most this many chunks per export. */
    public static final int MAX_CHUNKS = 64;

    /** Character budget of one chunk. */
    private static final int CHUNK_CHARS = 200_000;

    /** The per-line codec limit; longer lines are truncated before sending, never rejected on the way. */
    private static final int MAX_LINE = 32767;

    private static void encode(FriendlyByteBuf buf, SupportExportPacket packet) {
        buf.writeVarInt(packet.index);
        buf.writeVarInt(packet.total);
        buf.writeVarInt(packet.lines.size());
        for (String line : packet.lines) {
            buf.writeUtf(line, MAX_LINE);
        }
    }

    private static SupportExportPacket decode(FriendlyByteBuf buf) {
        int index = buf.readVarInt();
        int total = buf.readVarInt();
        // Bounded before allocation: the count comes off the wire.
        int count = Math.min(buf.readVarInt(), CHUNK_CHARS);
        List<String> lines = new ArrayList<>(Math.min(count, 4_096));
        for (int i = 0; i < count; i++) {
            lines.add(buf.readUtf(MAX_LINE));
        }
        return new SupportExportPacket(index, total, lines);
    }

    /**
     * Split {@code lines} into chunks and send them in order.
     *
     * @return {@code false} if the report would have exceeded {@link #MAX_CHUNKS} and was not sent.
     */
    public static boolean send(ServerPlayer player, List<String> lines) {
        List<List<String>> chunks = new ArrayList<>();
        List<String> current = new ArrayList<>();
        int chars = 0;
        for (String line : lines) {
            String safe = line.length() > MAX_LINE ? line.substring(0, MAX_LINE - 3) + "..." : line;
            if (chars + safe.length() > CHUNK_CHARS && !current.isEmpty()) {
                chunks.add(current);
                current = new ArrayList<>();
                chars = 0;
            }
            current.add(safe);
            chars += safe.length();
        }
        chunks.add(current);
        if (chunks.size() > MAX_CHUNKS) {
            return false;
        }
        for (int index = 0; index < chunks.size(); index++) {
            PacketDistributor.sendToPlayer(player,
                    new SupportExportPacket(index, chunks.size(), chunks.get(index)));
        }
        return true;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SupportExportPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            List<String> complete = SupportClientState.acceptExportChunk(packet.index, packet.total, packet.lines);
            if (complete != null) {
                // Only a complete sequence reaches disk.
                SupportClientAccess.saveExport(complete);
            }
        });
    }
}
