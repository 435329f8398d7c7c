/*
 * Serves support report sections to a player on request. handle resolves the player's Decision on
 * the server and applies SupportSessions.allowRequest. It treats a bare SAFE level as the safe
 * view, then dispatches by section to SupportDiagnostics and replies through
 * SupportReportPacket.of. Log reads and export bundle writing run on the background executor, and
 * their results return to the server thread through server.execute, where players who left
 * meanwhile are skipped. Every served section except export is audited at the end of handle, and
 * export audits itself.
 */
package com.alsator.support;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client to server: a request for one section of the support report. */
public record SupportRequestPacket(String section) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SupportRequestPacket> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("create_stats", "support_request"));

    public static final StreamCodec<FriendlyByteBuf, SupportRequestPacket> STREAM_CODEC =
        StreamCodec.of(SupportRequestPacket::encode, SupportRequestPacket::decode);

    /**
     * Sections are matched by exact string. Unknown names get no reply and no audit.
     */
    public static final String SECTION_FULL = "full";
    public static final String SECTION_LOOK = "look";
    public static final String SECTION_NEARBY = "nearby";
    public static final String SECTION_CONFIG = "config";
    public static final String SECTION_LOGS = "logs";
    public static final String SECTION_EXPORT = "export";

    private static void encode(FriendlyByteBuf buf, SupportRequestPacket packet) {
        // The same 32-character limit applies on both sides.
        buf.writeUtf(packet.section, 32);
    }

    private static SupportRequestPacket decode(FriendlyByteBuf buf) {
        return new SupportRequestPacket(buf.readUtf(32));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SupportRequestPacket p, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The server grants; the client's tier is never its own to claim.
            SupportPolicy.Decision decision = SupportSessions.access(player);
            // Players below SAFE and requests refused by allowRequest get no reply at all. The
            // flag tells allowRequest whether this is an export.
            if (!decision.atLeast(SupportPolicy.Level.SAFE)
                    || !SupportSessions.allowRequest(player, SECTION_EXPORT.equals(p.section))) {
                return;
            }
            // True only at exactly SAFE, since lower levels already returned.
            boolean safe = !decision.atLeast(SupportPolicy.Level.TIER1);
            switch (p.section) {
                case SECTION_LOOK ->
                    send(player, "Looked-at block", SupportDiagnostics.lookedAtBlockEntity(player, safe));
                case SECTION_NEARBY ->
                    send(player, "Nearby block entities", SupportDiagnostics.nearbyBlockEntities(player, 2));
                case SECTION_CONFIG -> send(player, "Config", SupportDiagnostics.configDump());
                // Log tails need Tier 1 and are read off the server thread.
                case SECTION_LOGS -> {
                    if (safe) { refuse(player, decision); return; }
                    // An empty head makes the reply hold only log lines. The reply arrives after
                    // the audit below has already run.
                    withLogTail(player, new ArrayList<>(),
                        logLines -> send(player, "Recent log entries", logLines));
                }
                case SECTION_EXPORT -> {
                    if (safe) { refuse(player, decision); return; }
                    // export audits itself
                    export(player, true);
                    // Returning here skips the audit at the end, so the export is recorded once.
                    return;
                }
                case SECTION_FULL -> {
                    List<String> head = SupportDiagnostics.fullReportHead(player, safe);
                    if (safe) {
                        send(player, "Full report (safe view)", head);
                    } else {
                        // The head is gathered now on the server thread, and the log tail is
                        // appended once the async read finishes.
                        withLogTail(player, head, lines -> send(player, "Full report", lines));
                    }
                }
                // Returning here keeps unknown sections out of the audit.
                default -> { return; }
            }
            // Reached for both safe and full views, so the "tier1" entry does not by itself mean
            // the player held TIER1.
            SupportAccess.audit(player, "tier1", p.section);
        });
    }

    private static void send(ServerPlayer player, String title, List<String> lines) {
        // of() clamps to 1000 lines before encoding.
        PacketDistributor.sendToPlayer(player, SupportReportPacket.of(title, lines));
    }

    private static void refuse(ServerPlayer player, SupportPolicy.Decision decision) {
        // Example for an unverified offline creator: "Needs Tier 1. You have SAFE (name only,
        // offline server): offline server: identity unverified, ask the owner for a grant".
        send(player, "Not available", List.of(
            "Needs Tier 1. You have " + decision.level() + " (" + decision.basis().label()
                + "): " + decision.tier2Note()));
    }

    /** Reads the log tail off the server thread, then hands the lines back to it. */
    private static void withLogTail(ServerPlayer player, List<String> head,
                                    Consumer<List<String>> onReady) {
        MinecraftServer server = player.getServer();
        // With no server, nothing is read or sent.
        if (server == null) return;
        CompletableFuture
            .supplyAsync(SupportDiagnostics::recentLogLines, Util.backgroundExecutor())
            .exceptionally(e -> List.of("! log read failed: " + e))
            .thenAccept(logLines -> server.execute(() -> {
                // Checked on the server thread after the read, so a player who left in the
                // meantime is sent nothing.
                if (player.hasDisconnected()) return;
                // A new list, so the caller's head list is left unchanged.
                List<String> all = new ArrayList<>(head);
                all.addAll(logLines);
                onReady.accept(all);
            }));
    }

    /**
     * Writes the server copy of an export and optionally sends the report to the player. The
     * log tail is read and the bundle written off the server thread; the chat lines and packet
     * complete in {@code server.execute}.
     */
    public static void export(ServerPlayer player, boolean alsoSendReport) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        // Audited before any work starts, so failed exports are recorded as well.
        SupportAccess.audit(player, "tier1", SECTION_EXPORT);
        // The report head is gathered on the server thread.
        List<String> head = SupportDiagnostics.fullReportHead(player, false);
        CompletableFuture.supplyAsync(() -> {
                List<String> report = new ArrayList<>(head);
                report.addAll(SupportDiagnostics.recentLogLines());
                Path written;
                try {
                    written = SupportDiagnostics.writeBundle(report);
                } catch (IOException e) {
                    // A write failure does not abort the export. The report notes it and
                    // serverCopy stays null.
                    written = null;
                    report.add("! server copy not written: " + e);
                }
                return new Export(report, written);
            }, Util.backgroundExecutor())
            .whenComplete((export, error) -> server.execute(() -> {
                if (player.hasDisconnected()) return;
                if (error != null) {
                    player.sendSystemMessage(Component.literal("Export failed: " + error)
                        .withStyle(ChatFormatting.RED));
                    return;
                }
                // Null when the bundle write failed, so no path is shown.
                if (export.serverCopy != null) {
                    player.sendSystemMessage(
                        Component.literal("Server copy written to " + export.serverCopy.toAbsolutePath())
                            .withStyle(ChatFormatting.GRAY));
                }
                // Tell the player when the report could not be sent.
                if (alsoSendReport && !SupportExportPacket.send(player, export.report)) {
                    player.sendSystemMessage(Component.literal(
                        "Report too large to send; use the server copy.")
                        .withStyle(ChatFormatting.RED));
                }
            }));
    }

    /**
     * Carries the report and the written path from the background task back to the server thread.
     */
    private record Export(List<String> report, Path serverCopy) {}
}
