/*
 * Geometry for stepping a ray through a one by CELLS_HIGH by one cell and deciding when a trace
 * ends.
 */
package com.alsator.cinecam.core;

/**
 * Helpers for tracing where the camera is pointing, cell by cell along a ray.
 */
public final class SightLine {

    public static final double CLEAR = 0.02;
    /** Remaining distance under which the trace counts as reached. */
    public static final double NEAR_AIM = 1.5;
    /** Height of the cell a ray is traced through; it is one wide and one deep. */
    public static final double CELLS_HIGH = 2.0;

    private SightLine() {
    }

    /**
     * Distance along a ray from a point inside the cell to where it first
     * leaves the cell; {@code +Inf} for a degenerate zero vector.
     */
    public static double exit(double ox, double oy, double oz, double dx, double dy, double dz) {
        // Origin (0.5, 0.5, 0.5) with direction (1, 0, 0) exits at 0.5. The result is in multiples
        // of the direction's length.
        return Math.min(slab(ox, dx, 1), Math.min(slab(oy, dy, CELLS_HIGH), slab(oz, dz, 1)));
    }

    private static double slab(double origin, double dir, double bound) {
        // Components within 1e-12 of zero never reach a face, so they give infinity.
        if (dir > 1e-12) {
            return (bound - origin) / dir;
        }
        if (dir < -1e-12) {
            return -origin / dir;
        }
        return Double.POSITIVE_INFINITY;
    }

    /** Whether the trace should stop here. */
    public static boolean reached(boolean sawClear, boolean stepped, double remaining) {
        // Any one of these conditions ends the trace.
        return sawClear || stepped || remaining < NEAR_AIM;
    }
}
