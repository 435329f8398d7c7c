/*
 * Keeps up to 300 samples of charge percentage and input and output rates in three parallel arrays
 * used as one ring buffer. Writes go to head and advance it, and count grows until the buffer is
 * full. Every reader goes through the chronological accessors, which turn an index counted from
 * the oldest sample into a ring slot. The averages, the peak rate and the array exports are all
 * built on those accessors, and replace rebuilds the buffer from such arrays.
 */
package com.alsator.gui.battery;

/**
 * Fixed-capacity ring buffer of sampled battery state.
 *
 * <p>Samples are stored as three parallel primitive arrays ({@code byte soc}, {@code int in/out}
 * FE/t) rather than one object per sample.
 */
public final class BatteryHistory {
    /**
     * With the cadences below, 300 samples cover 1200, 6000 or 18000 ticks, which is one, five or
     * fifteen minutes at 20 ticks per second.
     */
    public static final int SIZE = 300;

    /** Sample cadences, in ticks between samples, indexed by the RANGE_ constants. */
    public static final int[] CADENCE = {4, 20, 60};
    public static final int RANGE_1M = 0;
    public static final int RANGE_5M = 1;
    public static final int RANGE_15M = 2;

    private final byte[] soc = new byte[SIZE];
    private final int[] in = new int[SIZE];
    private final int[] out = new int[SIZE];

    /**
     * head is the slot the next sample goes into; count is how many slots hold data and never
     * exceeds SIZE.
     */
    private int head;
    private int count;

    public int count() { return count; }

    public int capacity() { return SIZE; }

    public boolean isEmpty() { return count == 0; }

    /** Record one sample, clamping SoC to 0..100 and rates to non-negative values. */
    public void record(int socPct, int inRate, int outRate) {
        pushRaw((byte) Math.max(0, Math.min(100, socPct)), Math.max(0, inRate), Math.max(0, outRate));
    }

    /** Append one sample as given, evicting the oldest once full. */
    public void pushRaw(byte s, int inRate, int outRate) {
        // Once the buffer is full, head points at the oldest sample, so this write replaces it.
        soc[head] = s;
        in[head] = inRate;
        out[head] = outRate;
        head = (head + 1) % SIZE;
        if (count < SIZE) count++;
    }

    private int start() {
        // Index of the oldest retained sample.
        return ((head - count) % SIZE + SIZE) % SIZE;
    }

    private void check(int i) {
        // Checks against count rather than SIZE, so slots that were never written cannot be read.
        if (i < 0 || i >= count) throw new IndexOutOfBoundsException("sample " + i + " of " + count);
    }

    /** The value recorded at the given chronological index, oldest being zero. */
    public int socAt(int i) { check(i); return soc[(start() + i) % SIZE]; }

    public int inAt(int i) { check(i); return in[(start() + i) % SIZE]; }

    public int outAt(int i) { check(i); return out[(start() + i) % SIZE]; }

    /** The largest rate recorded in either direction. */
    public int peakRate() {
        int peak = 0;
        for (int i = 0; i < count; i++) {
            peak = Math.max(peak, Math.max(inAt(i), outAt(i)));
        }
        return peak;
    }

    /** Mean net flow over the retained window, positive while charging. */
    public int meanNetRate() {
        if (count == 0) return 0;
        long sum = 0;
        // Sums into a long so that many large rate differences cannot overflow; the division
        // truncates toward zero.
        for (int i = 0; i < count; i++) sum += (long) inAt(i) - outAt(i);
        return (int) (sum / count);
    }

    public int meanSocPct() {
        if (count == 0) return 0;
        int sum = 0;
        for (int i = 0; i < count; i++) sum += socAt(i);
        return sum / count;
    }

    public int latestSocPct() {
        // The newest sample has chronological index count-1.
        return count == 0 ? 0 : socAt(count - 1);
    }

    /** SoC values, oldest first. */
    public byte[] socChronological() {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) b[i] = (byte) socAt(i);
        return b;
    }

    /** IN rates, oldest first. */
    public int[] inChronological() {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = inAt(i);
        return out;
    }

    /** OUT rates, oldest first. */
    public int[] outChronological() {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = outAt(i);
        return out;
    }

    /** Replace the contents from chronological arrays, taking at most the first {@code maxSamples} rows. */
    public void replace(byte[] chronoSoc, int[] chronoIn, int[] chronoOut, int maxSamples) {
        // Resets before refilling. Rows past the shortest array are ignored, and a limit above
        // SIZE keeps only the last 300 rows because pushRaw evicts the oldest.
        head = 0;
        count = 0;
        int total = Math.min(chronoSoc.length, Math.min(chronoIn.length, chronoOut.length));
        int limit = Math.min(maxSamples, total);
        for (int i = 0; i < limit; i++) pushRaw(chronoSoc[i], chronoIn[i], chronoOut[i]);
    }

    public void clear() { head = 0; count = 0; }

    /** Clamp a cadence index to the valid range. */
    public static int clampRange(int i) {
        // Negative indexes map to 0 and indexes too large map to the last cadence.
        return i < 0 ? 0 : Math.min(i, CADENCE.length - 1);
    }
}
