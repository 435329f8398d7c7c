/*
 * Records a run's positions in a fixed ring buffer while keeping totals that cover the whole run.
 * add is the only writer. It rejects samples not later than the last one, adds straight-line
 * distance, advances a window index to the latest sample at least SPEED_WINDOW old, and updates
 * top speed and best climb from that sample. summary reads the totals.
 */
package com.alsator.cinecam.core;

/**
 * A run recorded as a track of place and time, with running totals for
 * distance, top speed, top height and best climb. Samples that do not move
 * forward in time are ignored. Fixed capacity: once full, the oldest samples
 * are overwritten.
 */
public final class RunLog {

    /** Samples kept; older ones are overwritten. */
    public static final int CAPACITY = 1200;
    /** Span of time over which top speed and best climb are measured. */
    public static final double SPEED_WINDOW = 1.0;

    public record Summary(
            double seconds,
            double distance,
            double topSpeed,
            double topHeight,
            double bestClimb,
            int samples) {
    }

    /**
     * Parallel ring arrays, read through index, with head as the next slot to write.
     */
    private final double[] times = new double[CAPACITY];
    private final double[] xs = new double[CAPACITY];
    private final double[] ys = new double[CAPACITY];
    private final double[] zs = new double[CAPACITY];

    private int head;
    private int count;
    private double start = Double.NaN;
    private double distance;
    private double topSpeed;
    private double topHeight = Double.NEGATIVE_INFINITY;
    private double bestClimb;
    /**
     * Logical index of the older end of the speed window.
     */
    private int windowFrom;

    public void add(double time, double x, double y, double z) {
        if (Double.isNaN(start)) {
            start = time;
        }
        if (count > 0) {
            final int last = index(count - 1);
            if (time <= times[last]) {
                return;
            }
            // Distance accumulates as samples arrive, so it still counts legs whose samples have
            // since left the buffer.
            distance += Math.sqrt(sq(x - xs[last]) + sq(y - ys[last]) + sq(z - zs[last]));
        }
        times[head] = time;
        xs[head] = x;
        ys[head] = y;
        zs[head] = z;
        head = (head + 1) % CAPACITY;
        if (count < CAPACITY) {
            count++;
        } else {
            // Once the buffer is full, each write drops the oldest sample and every logical index
            // moves down by one.
            windowFrom = Math.max(0, windowFrom - 1);
        }
        if (y > topHeight) {
            topHeight = y;
        }
        // Stopping at count - 2 keeps the window start before the new sample. With samples at 0,
        // 0.5 and 1.2 seconds, the sample at 0.5 is only 0.7 old, so the window starts at 0 and dt
        // is 1.2.
        while (windowFrom < count - 2 && time - times[index(windowFrom + 1)] >= SPEED_WINDOW) {
            windowFrom++;
        }
        final int i = index(windowFrom);
        final double dt = time - times[i];
        if (count >= 2 && dt >= SPEED_WINDOW) {
            final double traveled = Math.sqrt(sq(x - xs[i]) + sq(y - ys[i]) + sq(z - zs[i]));
            if (traveled / dt > topSpeed) {
                topSpeed = traveled / dt;
            }
            // Only rising climbs are kept, since bestClimb starts at 0.
            if ((y - ys[i]) / dt > bestClimb) {
                bestClimb = (y - ys[i]) / dt;
            }
        }
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public Summary summary() {
        if (count == 0) {
            return new Summary(0, 0, 0, 0, 0, 0);
        }
        return new Summary(
                times[index(count - 1)] - start, distance, topSpeed, topHeight, bestClimb, count);
    }

    private int index(int logical) {
        // Before the buffer fills, the oldest sample sits at slot 0; afterwards it sits at head.
        final int base = count < CAPACITY ? 0 : head;
        return (base + logical) % CAPACITY;
    }

    private static double sq(double v) {
        return v * v;
    }
}
