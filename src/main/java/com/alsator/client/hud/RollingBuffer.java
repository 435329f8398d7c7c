/*
 * Holds the most recent capacity float samples in a circular array, indexed oldest first, and
 * reports their min and max. push writes into the slot after the newest until the array is full,
 * then overwrites the oldest and moves head forward. min and max are rescanned lazily, and only
 * when a push has happened since the last scan.
 */
package com.alsator.client.hud;

/**
 * Fixed-capacity float ring buffer. Not thread-safe.
 */
public final class RollingBuffer {

    private final float[] data;
    private int head;
    private int size;
    private float min = Float.POSITIVE_INFINITY;
    private float max = Float.NEGATIVE_INFINITY;
    private boolean dirty;

    public RollingBuffer(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity > 0");
        }
        this.data = new float[capacity];
    }

    public int capacity() {
        return data.length;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void push(float value) {
        if (size < data.length) {
            // While filling, head stays 0 and slots fill in order. Once full, head marks the
            // oldest: with capacity 3, pushing 1, 2, 3, 4 leaves the array [4, 2, 3] with head 1,
            // so sample(0) is 2.
            data[(head + size) % data.length] = value;
            size++;
        } else {
            data[head] = value;
            head = (head + 1) % data.length;
        }
        dirty = true;
    }

    /** Sample {@code i} (0 = oldest, {@code size-1} = newest). */
    public float sample(int i) {
        if (i < 0 || i >= size) {
            throw new IndexOutOfBoundsException(Integer.toString(i));
        }
        return data[(head + i) % data.length];
    }

    public float latest() {
        if (size == 0) {
            return 0f;
        }
        return data[(head + size - 1) % data.length];
    }

    public float min() {
        recompute();
        // An empty buffer reports 0 instead of the infinite starting values.
        return size == 0 ? 0f : min;
    }

    public float max() {
        recompute();
        return size == 0 ? 0f : max;
    }

    /**
     * Old values stay in the array, but a size of 0 hides them.
     */
    public void clear() {
        head = 0;
        size = 0;
        min = Float.POSITIVE_INFINITY;
        max = Float.NEGATIVE_INFINITY;
        dirty = false;
    }

    private void recompute() {
        if (!dirty) {
            return;
        }
        float localMin = Float.POSITIVE_INFINITY;
        float localMax = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < size; i++) {
            float v = data[(head + i) % data.length];
            if (v < localMin) {
                localMin = v;
            }
            if (v > localMax) {
                localMax = v;
            }
        }
        min = localMin;
        max = localMax;
        dirty = false;
    }
}
