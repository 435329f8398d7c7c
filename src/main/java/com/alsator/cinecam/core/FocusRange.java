/*
 * Produces a simulated distance reading that drifts smoothly around the truth, with the size of
 * the drift set by sigma and its shape by wander.
 */
package com.alsator.cinecam.core;

/**
 * A simulated focus range reading: the true distance, wandering around by a
 * spread that grows with distance.
 */
public final class FocusRange {

    /** The smallest reading, and the spread at distance zero. */
    public static final double FLOOR = 0.25;

    private FocusRange() {
    }

    /** The scatter around the truth: a quarter of a block, growing with the square of the distance. */
    public static double sigma(double distance) {
        // At distance 20 the spread is 0.25 + 400 / 400 = 1.25.
        return FLOOR + distance * distance / 400.0;
    }

    /**
     * Three incommensurate tones, so the hunting never settles into something
     * periodic. Between -1 and 1 by construction.
     */
    public static double wander(long seed, double time) {
        // The three amplitudes sum to 1, and each tone takes its phase from a different 16-bit
        // slice of seed.
        return Math.max(-1, Math.min(1,
                0.5 * Math.sin(time * 0.73 + unit(seed) * Math.PI * 2)
                        + 0.3 * Math.sin(time * 1.91 + unit(seed >>> 16) * Math.PI * 2)
                        + 0.2 * Math.sin(time * 3.37 + unit(seed >>> 32) * Math.PI * 2)));
    }

    private static double unit(long bits) {
        return (bits & 0xFFFFL) / 65536.0;
    }

    /** The reading: the truth, moved by sigma times the wander, never below FLOOR. */
    public static double reading(double truth, long seed, double time) {
        // A truth of 20 thus reads between 18.75 and 21.25.
        return Math.max(FLOOR, truth + sigma(truth) * wander(seed, time));
    }
}
