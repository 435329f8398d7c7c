/*
 * Adds up nanoseconds per phase during a tick, and on endTick() files them into ring buffers that
 * share one head index. Means cover the newest MEAN_TICKS samples, and worst cases cover every
 * filled slot, up to WORST_TICKS. add() and changes() belong inside a tick and endTick() must run
 * once per tick, or the windows stop matching real ticks.
 */
package com.alsator.vccmk4.air.core;

import java.util.Locale;

/**
 * What one tick costs, and where it goes, kept per phase over a moving window of ticks.
 */
public final class AerialCost {

    /** One phase of a tick. */
    public enum Phase {
        SCAN("scan"),
        READ("read"),
        PILOT("pilot"),
        ACT("act"),
        TERRAIN("terrain"),
        SNAPSHOT("snapshot"),
        CONSOLE("console"),
        FORCES("forces");

        public final String label;

        Phase(String label) { this.label = label; }
    }

    private static final Phase[] PHASES = Phase.values();

    /** Ticks the means are taken over. */
    public static final int MEAN_TICKS = 20;
    /** Ticks the worst case is taken over. */
    public static final int WORST_TICKS = 100;

    /**
     * Charges for the open tick, one slot per phase ordinal.
     */
    private final long[] current = new long[PHASES.length];
    /**
     * ring and totals are both indexed by head, the next slot to overwrite, so head - 1, wrapped,
     * is always the newest sample.
     */
    private final long[][] ring = new long[PHASES.length][WORST_TICKS];
    private final long[] totals = new long[WORST_TICKS];
    /**
     * Indexed by head % MEAN_TICKS, so it holds exactly the last MEAN_TICKS ticks' counts.
     */
    private final int[] changes = new int[MEAN_TICKS];
    private int currentChanges;
    private int head;
    private int filled;

    public void add(Phase phase, long nanos) {
        // Null phases and non-positive spans are dropped, so a charge can never be reduced.
        if (phase == null || nanos <= 0) return;
        current[phase.ordinal()] += nanos;
    }

    /** Additional output changes made during the current tick. */
    public void changes(int count) {
        if (count > 0) currentChanges += count;
    }

    /** Close the tick: the charges accrued since the last close become one moving sample. */
    public void endTick() {
        long sum = 0;
        for (int i = 0; i < PHASES.length; i++) {
            ring[i][head] = current[i];
            sum += current[i];
            current[i] = 0;
        }
        totals[head] = sum;
        changes[head % MEAN_TICKS] = currentChanges;
        currentChanges = 0;
        head = (head + 1) % WORST_TICKS;
        if (filled < WORST_TICKS) filled++;
    }

    /** Ticks measured so far, capped at the longer window. */
    public int ticks() { return filled; }

    private long mean(long[] samples) {
        int n = Math.min(filled, MEAN_TICKS);
        if (n == 0) return 0;
        long sum = 0;
        // Walks back from the newest slot; floorMod keeps the index non-negative, so head 0 and i
        // 1 give slot 99.
        for (int i = 1; i <= n; i++) sum += samples[Math.floorMod(head - i, WORST_TICKS)];
        return sum / n;
    }

    private long worst(long[] samples) {
        long worst = 0;
        // Starts at zero, so an empty window reports zero.
        for (int i = 1; i <= filled; i++) worst = Math.max(worst, samples[Math.floorMod(head - i, WORST_TICKS)]);
        return worst;
    }

    public double meanMicros(Phase phase) { return mean(ring[phase.ordinal()]) / 1_000.0; }

    public double worstMicros(Phase phase) { return worst(ring[phase.ordinal()]) / 1_000.0; }

    public double meanMicros() { return mean(totals) / 1_000.0; }

    public double worstMicros() { return worst(totals) / 1_000.0; }

    /**
     * The sum is not divided, so it reads as a per-second rate only when MEAN_TICKS ticks span one
     * second.
     */
    public int changesPerSecond() {
        int n = Math.min(filled, MEAN_TICKS), sum = 0;
        for (int i = 1; i <= n; i++) sum += changes[Math.floorMod(head - i, MEAN_TICKS)];
        return sum;
    }

    /** The phase spending the most, by mean. */
    public Phase heaviest() {
        if (filled == 0) return null;
        Phase heaviest = null;
        long most = -1;
        for (Phase phase : PHASES) {
            long mean = mean(ring[phase.ordinal()]);
            // The strict comparison keeps the earlier phase on a tie, and because most starts at
            // -1 an all-zero window still returns SCAN.
            if (mean > most) {
                most = mean;
                heaviest = phase;
            }
        }
        return heaviest;
    }

    /** One line: the total, the worst, and where most of it went. */
    public String summary() {
        if (filled == 0) return "Cost: not measured yet";
        Phase heaviest = heaviest();
        // The microsecond figures are divided by 1000 here to print milliseconds.
        return String.format(Locale.ROOT, "Cost %.2f ms a tick (worst %.2f), most in %s; governors %d change%s a second",
                meanMicros() / 1000, worstMicros() / 1000, heaviest == null ? "nothing" : heaviest.label,
                changesPerSecond(), changesPerSecond() == 1 ? "" : "s");
    }

    /** The phase means as "scan 10 read 16 …", in microseconds. */
    public String phases() {
        StringBuilder out = new StringBuilder();
        for (Phase phase : PHASES) {
            if (out.length() > 0) out.append(' ');
            out.append(phase.label).append(' ').append(Math.round(meanMicros(phase)));
        }
        return out.toString();
    }
}
