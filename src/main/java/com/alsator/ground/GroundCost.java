/*
 * Measures the per-phase time cost of telemetry. add() sums nanoseconds into current until
 * endTick(). endTick() stores each phase's total in the ring slot at head, zeroes the total and
 * advances head. The mean covers the last 20 stored ticks and the worst covers all stored ticks,
 * up to 100. Calls must follow the order add, add, ..., endTick, or one tick's time bleeds into
 * the next.
 */
package com.alsator.ground;

import java.util.Locale;

/**
 * Time spent serving the telemetry, per phase: nanoseconds are added during a tick, each tick
 * is kept in a ring, and the report reads the trailing mean and the worst tick in microseconds.
 */
public final class GroundCost {

    public enum Phase {
        SAMPLE("tick"),
        BUILD("snapshot");

        public final String label;

        Phase(String label) {
            this.label = label;
        }
    }

    private static final Phase[] PHASES = Phase.values();
    public static final int MEAN_TICKS = 20;
    public static final int WORST_TICKS = 100;

    private final long[] current = new long[PHASES.length];
    private final long[][] ring = new long[PHASES.length][WORST_TICKS];
    private int head;
    private int filled;

    public void add(Phase phase, long nanos) {
        // Null phases and zero or negative durations are ignored.
        if (phase != null && nanos > 0) {
            current[phase.ordinal()] += nanos;
        }
    }

    /** Close the books on one tick. */
    public void endTick() {
        for (int i = 0; i < PHASES.length; i++) {
            ring[i][head] = current[i];
            current[i] = 0;
        }
        head = (head + 1) % WORST_TICKS;
        // head wraps at 100 and filled stops at 100; after the wrap, each endTick overwrites the
        // oldest slot.
        filled = Math.min(WORST_TICKS, filled + 1);
    }

    public int ticks() {
        return filled;
    }

    public double meanMicros(Phase phase) {
        // Before 20 ticks are stored, the mean uses what exists; for example, after 5 ticks it
        // averages those 5.
        int n = Math.min(MEAN_TICKS, filled);
        if (n == 0) {
            return 0;
        }
        long sum = 0;
        for (int i = 1; i <= n; i++) {
            // floorMod keeps the index in range when head - i is negative; with head 0, i = 1
            // reads slot 99.
            sum += ring[phase.ordinal()][Math.floorMod(head - i, WORST_TICKS)];
        }
        return sum / (double) n / 1000.0;
    }

    public double worstMicros(Phase phase) {
        long worst = 0;
        // Before the ring wraps, slots 0 to filled-1 are exactly the written ones; after it wraps,
        // filled is 100 and every slot is read.
        for (int i = 0; i < filled; i++) {
            worst = Math.max(worst, ring[phase.ordinal()][i]);
        }
        return worst / 1000.0;
    }

    /** The combined mean per tick and the worst single phase tick. */
    public String summary() {
        double mean = meanMicros(Phase.SAMPLE) + meanMicros(Phase.BUILD);
        // The worst values come from each phase on its own, so this is not the cost of any single
        // whole tick.
        double worst = Math.max(worstMicros(Phase.SAMPLE), worstMicros(Phase.BUILD));
        return String.format(Locale.ROOT, "Telemetry: %.0f us a tick (worst %.0f)", mean, worst);
    }
}
