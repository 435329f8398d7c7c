/*
 * Moves value toward a target at each timed step, by an exponential share capped at MAX_SPEED ×
 * dt; state persists between calls.
 */
package com.alsator.powertrack.core;

/**
 * Smooths a target slide into a value that follows it exponentially, with a speed limit.
 */
public final class SlideChase {

    /** Exponential pull toward target, 1/s. */
    public static final double RATE = 10;

    /** Rate limit, blocks/second. */
    public static final double MAX_SPEED = 4;

    /** Most time one {@link #step} counts for, however long has actually passed. */
    public static final double MAX_STEP = 0.1;

    private double value;
    /**
     * NaN marks that no step has run yet.
     */
    private double last = Double.NaN;

    /** Advances to time {@code sample} toward {@code target} and returns the current value. */
    public double step(double sample, double target) {
        if (Double.isNaN(last)) {
            // First call only records the time; the value doesn't move yet.
            last = sample;
            return value;
        }
        // Time going backwards counts as zero; long pauses count as at most 0.1 s.
        double dt = Math.max(0, Math.min(MAX_STEP, sample - last));
        last = sample;
        // Example: dt 0.1, gap 1 gives a wanted move of about 0.63, capped to 0.4.
        double want = (target - value) * (1 - Math.exp(-RATE * dt));
        double cap = MAX_SPEED * dt;
        value += Math.max(-cap, Math.min(cap, want));
        return value;
    }

    public double value() { return value; }
}
