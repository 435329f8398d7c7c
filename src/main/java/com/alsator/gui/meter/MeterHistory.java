/*
 * Keeps the last 300 samples in a ring buffer. record writes at head and advances it, and count
 * grows until the buffer is full; after that, each new sample replaces the oldest. Every reader
 * goes through at, which rebuilds oldest-first order from head and count.
 */
package com.alsator.gui.meter;

/**
 * The numbers a meter has seen, oldest first, in a fixed-size ring buffer.
 */
public final class MeterHistory {

    /** Samples kept for every cadence, so the axis means the same thing at each one. */
    public static final int SIZE = 300;

    /** Ticks between samples for each range. */
    public static final int[] CADENCE = {4, 20, 60};

    /**
     * With 300 samples, cadences of 4, 20 and 60 ticks span 1200, 6000 and 18000 ticks.
     */
    public static final int RANGE_1M = 0;
    public static final int RANGE_5M = 1;
    public static final int RANGE_15M = 2;

    private final int[] samples = new int[SIZE];
    private int head;
    private int count;

    public int count() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    /** Drop the oldest sample once full, so the numbers scroll instead of stopping. */
    public void record(int value) {
        samples[head] = value;
        head = (head + 1) % SIZE;
        if (count < SIZE) count++;
    }

    /** The index of the oldest sample held: the buffer's write head, once wrapped, is there. */
    private int start() {
        // The second modulo keeps the result non-negative. Example: head 5 with a full buffer
        // gives -295 % 300 = -295, which becomes 5, the slot written next.
        return ((head - count) % SIZE + SIZE) % SIZE;
    }

    /** The i-th sample, 0 being the oldest. */
    public int at(int i) {
        if (i < 0 || i >= count) throw new IndexOutOfBoundsException("sample " + i + " of " + count);
        return samples[(start() + i) % SIZE];
    }

    public int latest() {
        // An empty history reports 0, the same as a recorded zero.
        return count == 0 ? 0 : at(count - 1);
    }

    public int peakMagnitude() {
        int peak = 0;
        for (int i = 0; i < count; i++) peak = Math.max(peak, Math.abs(at(i)));
        return peak;
    }

    /** The mean of the held samples. */
    public int mean() {
        // The sum is kept in a long so 300 large samples cannot overflow, and the division
        // truncates toward zero.
        if (count == 0) return 0;
        long sum = 0L;
        for (int i = 0; i < count; i++) sum += at(i);
        return (int) (sum / count);
    }

    public int[] chronological() {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = at(i);
        return out;
    }

    /** Replace the contents with {@code values}, which are taken in buffer orientation: oldest first. */
    public void replace(int[] values, int valueCount) {
        head = 0;
        count = 0;
        int n = Math.min(valueCount, values.length);
        // Because each value goes through record, more than 300 values leave only the last 300.
        for (int i = 0; i < n; i++) record(values[i]);
    }

    public void clear() {
        head = 0;
        count = 0;
    }

    /** Clamps a range index into the bounds of {@link #CADENCE}. */
    public static int clampRange(int range) {
        return range < 0 ? 0 : Math.min(range, CADENCE.length - 1);
    }
}
