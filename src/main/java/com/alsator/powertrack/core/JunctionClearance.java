/*
 * Both clearing overloads step two paths in lockstep at multiples of STEP and return the distance
 * of the first sample where they stand at least CLEAR (1.1875 blocks) apart. The array form reads
 * precomputed samples; the Walk form queries each path as it goes. Squared distances are compared
 * against CLEAR squared, so no square root is taken.
 */
package com.alsator.powertrack.core;

/**
 * How far two paths leaving the same point must be travelled before their
 * sampled positions stand at least {@link #CLEAR} apart.  Distances are in
 * blocks, sampled every {@link #STEP} and capped at {@link #MAX_GAP}.
 */
public final class JunctionClearance {

    /** separation at which two sampled points count as clear */
    public static final double CLEAR = 19.0 / 16.0;
    /** sampling step along the path */
    public static final double STEP = 0.03125;
    /** the largest clearing distance ever reported */
    public static final double MAX_GAP = 8.0;

    private JunctionClearance() {}

    /**
     * Lockstep over two paths given as interleaved (x, y) pairs, one pair per
     * sample; the first sample at which the points are at least {@link #CLEAR}
     * apart gives the distance.  If none is, the last shared sample's distance is
     * returned.
     */
    public static double clearing(double[] candidateNose, double[] occupantNose) {
        int n = Math.min(candidateNose.length, occupantNose.length) / 2;
        double clear2 = CLEAR * CLEAR;
        for (int k = 0; k < n; k++) {
            double dx = candidateNose[2*k] - occupantNose[2*k];
            double dy = candidateNose[2*k+1] - occupantNose[2*k+1];
            // Example: first clear at k = 40 returns 40 * 0.03125 = 1.25 blocks.
            if (dx * dx + dy * dy >= clear2) return Math.min(MAX_GAP, k * STEP);
        }
        // With no clear sample, this returns the last shared sample's distance; empty input gives
        // 0 through the max, and the result is capped at 8.
        return Math.min(MAX_GAP, Math.max(0, n - 1) * STEP);
    }

    /** A path query: writes the (x, y) position at a distance along it into {@code out}. */
    @FunctionalInterface
    public interface Walk {
        void at(double distance, double[] out);
    }

    /** Number of samples covering a path of this length, up to just past {@link #MAX_GAP}. */
    public static int samples(double len) {
        // Example: length 1.0 gives 32 + 1 = 33 samples, the last at 1.0; any length of 8.03125 or
        // more gives 258 samples, whose last distance clearing caps at 8.
        return (int) Math.floor(Math.min(len, MAX_GAP + STEP) / STEP) + 1;
    }

    /** Walk-based variant: both paths sampled at the same distances, each clamped to its length. */
    public static double clearing(Walk trolley, double trolleyLen, Walk train, double trainLen) {
        int n = Math.min(samples(trolleyLen), samples(trainLen));
        // These two buffers are reused for every sample, and each Walk must write x into out[0]
        // and y into out[1].
        double[] tr = new double[2], cr = new double[2];
        double clear2 = CLEAR * CLEAR;
        for (int k = 0; k < n; k++) {
            trolley.at(Math.min(trolleyLen, k * STEP), tr);
            train.at(Math.min(trainLen, k * STEP), cr);
            double dx = tr[0] - cr[0], dy = tr[1] - cr[1];
            if (dx * dx + dy * dy >= clear2) return Math.min(MAX_GAP, k * STEP);
        }
        return Math.min(MAX_GAP, Math.max(0, n - 1) * STEP);
    }
}
