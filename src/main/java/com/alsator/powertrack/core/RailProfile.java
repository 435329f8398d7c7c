/*
 * Computes the rail's vertical extent at a point along a piece. topPx lowers the cap height near
 * ramped ends, and bottomPx and bodyTopPx derive the lower edges from that top, so callers feed
 * topPx's result into the other two.
 */
package com.alsator.powertrack.core;

/**
 * Vertical rail profile in model space, sixteen pixels per block.
 * Ramped piece ends drop the rail top over a twelve-pixel ramp.
 */
public final class RailProfile {

    private RailProfile() {}

    public static final double SLEEPER_TOP = 2.08;
    public static final double RUNNING_RAIL_TOP = 5.48;
    public static final double CHAIR_W = 3.2;
    public static final double CHAIR_TOP = 3.3;
    public static final double SADDLE_W = 3.6;
    public static final double SADDLE_L = 3.6;
    public static final double SADDLE_TOP = 3.7;
    public static final double BODY_W = 2.8;
    public static final double BODY_TOP = 5.0;
    public static final double CAP_W = 2.0;
    public static final double CAP_TOP = 5.6;

    public static final double RAIL_DEPTH = 1.8999999999999995;

    public static final double RAMP_LEN = 12.0;
    public static final double RAMP_DROP = 3.0;
    public static final double SLICE = 4.0;

    /**
     * s is in the same block units as railFrom and railTo. At a ramped from end, sPx equal to a
     * drops the top the full 3 px to 2.6, and 6 px in drops 1.5 to 4.1. On a piece shorter than
     * two ramps with both ends ramped, both drops apply and add.
     */
    public static double topPx(SectionGraph.Piece piece, double s) {
        double topPx = CAP_TOP;
        double sPx = s * 16;
        double a = piece.railFrom() * 16;
        double b = piece.railTo() * 16;
        if (piece.fromEnd().ramped() && sPx < a + RAMP_LEN)
            topPx -= RAMP_DROP * (1 - clamp01((sPx - a) / RAMP_LEN));
        if (piece.toEnd().ramped() && sPx > b - RAMP_LEN)
            topPx -= RAMP_DROP * (1 - clamp01((b - sPx) / RAMP_LEN));
        return topPx;
    }

    public static double bottomPx(double topPx) {
        // Unramped, 5.6 minus about 1.9 gives 3.7. Fully ramped, 2.6 minus 1.9 would be 0.7, so
        // the 2.2 floor applies.
        return Math.max(2.2, topPx - RAIL_DEPTH);
    }

    /** Top of the rail body, never below the rail bottom. */
    public static double bodyTopPx(double topPx) {
        // At the unramped top 5.6 this gives 5.0. At the fully ramped 2.6 it would be 2.0, so the
        // 2.2 bottom wins.
        return Math.max(bottomPx(topPx), topPx - 0.5999999999999996);
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    public static final double CHAIR_SPACING = 16.0;
    public static final double CHAIR_PHASE = SLICE;

}
