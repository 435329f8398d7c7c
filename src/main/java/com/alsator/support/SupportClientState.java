/*
 * The support terminal's state on the client: the tier the server last reported, the server's
 * login public key captured during the handshake (the key proof signs over it), and the chunks of
 * an export being received. The server decides every tier; this only mirrors its last status.
 */
package com.alsator.support;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.player.LocalPlayer;

/** Client-side mirror of the support status, fed by SupportStatusPacket. */
public final class SupportClientState {

    private static SupportPolicy.Level level = SupportPolicy.Level.NONE;
    private static SupportPolicy.Basis basis = SupportPolicy.Basis.NONE;
    private static String tier2Note = "";
    private static int grantSecondsLeft = -1;
    private static long statusAt;
    @Nullable
    private static byte[] serverKey;
    private static boolean helloSent;
    private static boolean exportRequested;
    @Nullable
    private static List<String>[] exportChunks;

    private SupportClientState() {
    }

    public static void captureServerKey(@Nullable byte[] encoded) {
        serverKey = encoded == null ? null : encoded.clone();
    }

    @Nullable
    public static byte[] serverKey() {
        return serverKey == null ? null : serverKey.clone();
    }

    /** Takes the server's status; an unknown level or basis reads as none. */
    public static void acceptStatus(int levelOrdinal, String basisName, String note, int secondsLeft) {
        SupportPolicy.Level[] levels = SupportPolicy.Level.values();
        level = levelOrdinal >= 0 && levelOrdinal < levels.length ? levels[levelOrdinal] : SupportPolicy.Level.NONE;
        SupportPolicy.Basis b = SupportPolicy.Basis.NONE;
        for (SupportPolicy.Basis candidate : SupportPolicy.Basis.values()) {
            if (candidate.name().equals(basisName)) {
                b = candidate;
            }
        }
        basis = b;
        tier2Note = note == null ? "" : note;
        grantSecondsLeft = secondsLeft;
        statusAt = System.currentTimeMillis();
    }

    /**
     * Stores one chunk of an export; returns every line once all {@code total} chunks are in, else
     * null. A chunk of another export size starts over; an export nobody asked for is dropped.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static List<String> acceptExportChunk(int index, int total, List<String> lines) {
        if (!exportRequested || total <= 0 || total > SupportExportPacket.MAX_CHUNKS || index < 0 || index >= total) {
            return null;
        }
        if (exportChunks == null || exportChunks.length != total) {
            exportChunks = new List[total];
        }
        exportChunks[index] = List.copyOf(lines);
        List<String> all = new ArrayList<>();
        for (List<String> chunk : exportChunks) {
            if (chunk == null) {
                return null;
            }
            all.addAll(chunk);
        }
        exportChunks = null;
        exportRequested = false;
        return all;
    }

    public static SupportPolicy.Level level() {
        return level;
    }

    public static SupportPolicy.Basis basis() {
        return basis;
    }

    /** Seconds left on a timed grant, counted down since the status arrived; -1 without one. */
    public static int grantSecondsLeft() {
        if (grantSecondsLeft < 0) {
            return -1;
        }
        long elapsed = (System.currentTimeMillis() - statusAt) / 1000L;
        return (int) Math.max(0L, grantSecondsLeft - elapsed);
    }

    public static String tier2Note() {
        return tier2Note;
    }

    /** The terminal opens only for a player whom the server gave at least the safe tier. */
    public static boolean canOpen(@Nullable LocalPlayer player) {
        return player != null && level.atLeast(SupportPolicy.Level.SAFE);
    }

    public static void markHelloSent() {
        helloSent = true;
    }

    public static void markExportRequested() {
        exportRequested = true;
        exportChunks = null;
    }
}
