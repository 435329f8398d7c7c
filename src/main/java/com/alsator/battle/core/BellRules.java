/*
 * Schedules alert bell rings from hit events and hands them out one per polling call, with a
 * shared last-ring time gating new schedules.
 */
package com.alsator.battle.core;

import java.util.ArrayDeque;

/**
 * The graded alert bell. A hit after a quiet spell schedules three rings
 * (call to stations); a later hit schedules a single ring once the minimum
 * gap since the last ring has passed. Hits are ignored while rings are still
 * pending.
 */
public final class BellRules {

    /** Quiet this long and the next hit calls the crew to stations again. */
    public static final long QUIET_TICKS = 200L;
    /** Minimum gap between any two rings. */
    public static final long MIN_GAP_TICKS = 40L;

    private static final long[] CALL_TO_STATIONS = {0L, 8L, 16L};

    private final ArrayDeque<Long> pending = new ArrayDeque<>();
    /**
     * Starts far in the past so that the first hit counts as coming after a quiet spell, while
     * halving keeps tick minus this value from overflowing.
     */
    private long lastRing = Long.MIN_VALUE / 2;

    /** One ship struck at {@code tick}: schedule the ring(s) the gates allow. */
    public void hit(long tick) {
        if (!pending.isEmpty()) return;
        // Hits at 1000 schedule rings at 1000, 1008 and 1016; with those rung on time, a hit at
        // 1050 is ignored and one at 1060 rings once.
        if (tick - lastRing >= QUIET_TICKS) {
            for (long at : CALL_TO_STATIONS) pending.add(tick + at);
        } else if (tick - lastRing >= MIN_GAP_TICKS) {
            pending.add(tick);
        }
    }

    /** A ring due at or before {@code tick}: take it (one at a time) and stamp the gate. */
    public boolean ringDue(long tick) {
        Long at = pending.peek();
        if (at == null || at > tick) return false;
        pending.poll();
        // Stamps the polling tick rather than the scheduled one, so a late poll pushes the next
        // gate later.
        lastRing = tick;
        return true;
    }

    public void cancel() {
        pending.clear();
    }
}
