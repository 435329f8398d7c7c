/*
 * Keeps the newest snapshot packet and the time it arrived, shared across threads through volatile
 * fields. accept stores it, and snapshot hides it once it is over 1.5 seconds old.
 */
package com.alsator.vccmk3.client;

import com.alsator.vccmk3.network.VccMk3SnapshotPacket;

import javax.annotation.Nullable;

/** Client-side state: the most recent snapshot and when it arrived. */
public final class VccMk3ClientState {

    /** A snapshot older than this is treated as lapsed. */
    private static final long STALE_AFTER_MS = 1500L;

    @Nullable
    private static volatile VccMk3SnapshotPacket latest;
    private static volatile long receivedAtMs;

    private VccMk3ClientState() {
    }

    public static void accept(@Nullable VccMk3SnapshotPacket snapshot) {
        latest = snapshot;
        // The time is stamped even when snapshot is null.
        receivedAtMs = System.currentTimeMillis();
    }

    /** The current snapshot, or {@code null} if there is none or it is stale. */
    @Nullable
    public static VccMk3SnapshotPacket snapshot() {
        // latest is read once, so the null check and the returned value refer to the same packet.
        VccMk3SnapshotPacket s = latest;
        if (s == null) {
            return null;
        }
        return isStale() ? null : s;
    }

    public static boolean isStale() {
        return latest != null && System.currentTimeMillis() - receivedAtMs > STALE_AFTER_MS;
    }

    /** Milliseconds since the last snapshot arrived (-1 if none yet). */
    public static long ageMs() {
        // This can go past the staleness limit; the age is only ever -1 for "none yet".
        return latest == null ? -1L : System.currentTimeMillis() - receivedAtMs;
    }

    public static void clear() {
        latest = null;
        receivedAtMs = 0L;
    }
}
