/*
 * Keeps the last N float samples in a circular array. push writes at head and advances it, and
 * count grows until it equals the capacity. at() maps an oldest-first index onto the array, and
 * latest and max read through at(). clear resets the indices without zeroing the stored values.
 */
package com.alsator.gui.pdu;

/**
 * A fixed-capacity ring of float samples; once full, each push overwrites the
 * oldest sample.
 */
public final class PduRing {

    private final float[] data;
    private int head;  // next write
    private int count;

    /** Capacity is at least 1. */
    public PduRing(int capacity) {
        // A capacity of 0 or less becomes 1, so the modulo in push and at never divides by zero.
        data = new float[Math.max(1, capacity)];
    }

    public int capacity() {
        return data.length;
    }

    public int count() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void push(float v) {
        data[head] = v;
        head = (head + 1) % data.length;
        // Once count reaches capacity it stops growing, and head then always points at the oldest
        // sample, the next one to be overwritten.
        if (count < data.length) count++;
    }

    /** Sample {@code i}, oldest {@code 0} to newest {@code count - 1}. */
    public float at(int i) {
        if (i < 0 || i >= count) throw new IndexOutOfBoundsException("sample " + i + " of " + count);
        // Java's % can be negative, so the length is added back. With capacity 4 after 6 pushes,
        // head is 2, count is 4, and start is ((2-4)%4+4)%4 = 2.
        int start = ((head - count) % data.length + data.length) % data.length;
        return data[(start + i) % data.length];
    }

    /** The newest sample, 0 while empty. */
    public float latest() {
        return count == 0 ? 0f : at(count - 1);
    }

    /** The largest sample, never below 0. */
    public float max() {
        float max = 0f;
        // The running maximum starts at 0, so an empty ring or one holding only negative samples
        // reports 0.
        for (int i = 0; i < count; i++) max = Math.max(max, at(i));
        return max;
    }

    /** Drops all samples. */
    public void clear() {
        head = 0;
        count = 0;
    }
}
