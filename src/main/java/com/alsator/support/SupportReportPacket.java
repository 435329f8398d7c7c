/*
 * Carries a titled report from server to client as plain lines. Both encode and decode cap the
 * line count and line length. of() clamps long reports before construction, replacing the tail
 * with a notice instead of dropping lines unannounced. On the client, handle passes title and
 * lines to SupportClientAccess.deliverReport on the main thread.
 */
package com.alsator.support;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: a rendered report, displayed verbatim by the support screen. */
public record SupportReportPacket(String title, List<String> lines) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SupportReportPacket> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "support_report"));

    public static final StreamCodec<FriendlyByteBuf, SupportReportPacket> STREAM_CODEC =
        StreamCodec.of(SupportReportPacket::encode, SupportReportPacket::decode);

    // Payload caps for a single report packet.
    private static final int MAX_LINES = 1000;
    /**
     * Longer lines are cut to 397 characters plus "...", exactly 400, so the writeUtf limit below
     * is always met.
     */
    private static final int MAX_LINE_LENGTH = 400;

    private static void encode(FriendlyByteBuf buf, SupportReportPacket packet) {
        // Titles are not trimmed and must stay within 64 characters.
        buf.writeUtf(packet.title, 64);
        List<String> lines = packet.lines;
        // Lines past 1000 are dropped here without notice. Reports built through of() never exceed
        // this.
        int count = Math.min(lines.size(), MAX_LINES);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            String line = lines.get(i);
            if (line.length() > MAX_LINE_LENGTH) {
                line = line.substring(0, MAX_LINE_LENGTH - 3) + "...";
            }
            buf.writeUtf(line, MAX_LINE_LENGTH);
        }
    }

    private static SupportReportPacket decode(FriendlyByteBuf buf) {
        String title = buf.readUtf(64);
        // The count is clamped on the receiving side too, so the list allocation never exceeds
        // 1000 entries.
        int count = Math.min(buf.readVarInt(), MAX_LINES);
        List<String> lines = new ArrayList<>(count);
        for (int i = 0; i < count; i++) lines.add(buf.readUtf(MAX_LINE_LENGTH));
        return new SupportReportPacket(title, lines);
    }

    /** Clamps an over-long report so the sender cannot exceed the payload cap. */
    public static SupportReportPacket of(String title, List<String> lines) {
        // A report at or under the cap is used as given.
        if (lines.size() <= MAX_LINES) return new SupportReportPacket(title, lines);
        // Example: 1500 lines keep the first 999 plus a notice of 501 more, 1000 in all, so encode
        // sends every line.
        List<String> clamped = new ArrayList<>(lines.subList(0, MAX_LINES - 1));
        clamped.add("... truncated, " + (lines.size() - MAX_LINES + 1)
            + " more lines. Use the export button for the complete report.");
        return new SupportReportPacket(title, clamped);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SupportReportPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> SupportClientAccess.deliverReport(packet.title, packet.lines));
    }
}
