/*
 * Keeps the most recent charge summary for each train id together with its arrival time, and hides
 * any summary older than seven seconds from readers.
 */
package com.alsator.client.train;

import com.alsator.network.TrainChargeSyncPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Client mirror of train charge summaries. Holds the latest summary received per train so the
 * contraption overlay can read it by {@code trainId}.
 */
public final class ClientTrainCharge {

    private ClientTrainCharge() {
    }

    /**
     * A summary received at time t is returned through t + 7000 ms and null afterwards, unless a
     * newer one replaces it.
     */
    private static final long STALE_MILLIS = 7_000;

    private record Held(TrainChargeSyncPacket.Summary summary, long receivedAt) {
    }

    /**
     * Expired entries are not removed on read; they stay until replaced or cleared.
     */
    private static final Map<UUID, Held> HELD = new HashMap<>();

    /** Stores {@code summary} as the latest charge readout for its train. */
    public static void accept(TrainChargeSyncPacket.Summary summary) {
        // Overwrites by train id, so a newer summary restarts the expiry clock.
        HELD.put(summary.train(), new Held(summary, System.currentTimeMillis()));
    }

    /** The latest summary for {@code trainId}, or {@code null} once it has expired. */
    public static @Nullable TrainChargeSyncPacket.Summary get(UUID trainId) {
        Held held = HELD.get(trainId);
        if (held == null || System.currentTimeMillis() - held.receivedAt() > STALE_MILLIS) {
            return null;
        }
        return held.summary();
    }

    /** Drops all held state. */
    public static void clear() {
        HELD.clear();
    }
}
