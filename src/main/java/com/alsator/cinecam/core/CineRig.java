/*
 * Fixed tripod dimensions in block units. The leg and brace angles are derived from them once,
 * during class initialisation. geneva maps a crank angle to stepped frame rotation. The brace
 * fields read LEG_SPLAY and LEG_LEN, which are computed at initialisation, so they must stay
 * declared after those two.
 */
package com.alsator.cinecam.core;

/**
 * The rig's geometry, in block units, with Y up.
 */
public final class CineRig {

    private CineRig() {}

    public static final double HT = 14.0;

    /** Head pivot above the origin. */
    public static final double HEAD_BASE = 24.0;

    /** Leg hinge radius from the vertical axis. */
    public static final double HINGE_RADIUS = 4.6;

    /** Leg hinge height. */
    public static final double HINGE_Y = 10.5;

    /** Foot radius from the vertical axis. */
    public static final double FOOT_RADIUS = 8.8;

    /** Ankle height. */
    public static final double ANKLE_Y = 1.4;

    /** Leg bearings, degrees. */
    public static final double[] BEARINGS = {0.0, 120.0, 240.0};

    /** Each leg's splay off vertical, from hinge to foot. */
    public static final double LEG_SPLAY = Math.toDegrees(Math.atan2(FOOT_RADIUS - HINGE_RADIUS, HINGE_Y - ANKLE_Y));

    /** Leg length, hinge to foot. */
    public static final double LEG_LEN = Math.hypot(FOOT_RADIUS - HINGE_RADIUS, HINGE_Y - ANKLE_Y);

    /** Inner end of a brace: height and radius. */
    public static final double BRACE_Y = 5.4;
    public static final double BRACE_R = 1.4;
    /** Where on the leg the brace runs to, as a share of the leg length down from the hinge. */
    public static final double BRACE_AT = 0.5;

    /** Outer end of a brace, on the leg. */
    private static final double BRACE_END_R = HINGE_RADIUS + BRACE_AT * LEG_LEN * Math.sin(Math.toRadians(LEG_SPLAY))
            - 1.0;
    /**
     * LEG_SPLAY is atan2(4.2, 9.1), about 24.8 degrees, and LEG_LEN is about 10.0. The sine and
     * cosine terms recover that triangle's 4.2 run and 9.1 drop. Halfway down the leg the end sits
     * at height 5.95 and radius 4.6 + 2.1 - 1.0 = 5.7. That makes BRACE_TILT atan2(0.55, 4.3),
     * about 7.3 degrees.
     */
    private static final double BRACE_END_Y = HINGE_Y - BRACE_AT * LEG_LEN * Math.cos(Math.toRadians(LEG_SPLAY));

    /**
     * The brace's rise off horizontal, along the line joining its two ends.
     */
    public static final double BRACE_TILT = Math.toDegrees(Math.atan2(
            BRACE_END_Y - BRACE_Y,
            BRACE_END_R - BRACE_R));

    // Part positions.

    public static final double[] P_HEAD   = {8.0, 2.0, 8.0};
    public static final double[] P_AZ_WHEEL = {2.4, 0.0, 8.0};
    public static final double[] P_EL_WHEEL = {1.0, 8.0, 8.0};
    public static final double[] P_BODY   = {8.0, 11.5, 8.0};
    public static final double[] P_REEL_F = {6.15, 18.3, 4.4};
    public static final double[] P_REEL_R = {6.15, 18.3, 11.4};
    public static final double[] P_WHEEL  = {6.8, 11.0, 14.5};
    public static final double[] P_DRIVER = {9.9, 11.0, 14.15};

    /** Turn of the azimuth wheel, degrees. */
    public static final double AZ_WHEEL_TURN = 90.0;

    /** Trunnion height: {@link #HT} above the body position. */
    public static final double TRUNNION_Y = HT + P_BODY[1];

    /** Lens distance ahead of the pivot. */
    public static final double LENS_AHEAD = 12.5;

    /** Geneva drive: crank radius {@code A} and centre distance {@code C}. */
    public static final double GENEVA_A = 2.2;
    public static final double GENEVA_C = 3.1;

    /**
     * Degrees of frame rotation for a crank angle: a quarter turn back per crank turn, moving only
     * between 135 and 225 degrees of each turn.
     */
    public static double geneva(double crankDeg) {
        // Each whole crank turn adds -90, and the remainder m in [0, 360) sets the partial step.
        double revs = Math.floor(crankDeg / 360.0);
        double m = crankDeg - 360.0 * revs;
        double out;
        // The frame dwells before 135 and after 225, locked at the start or end of the quarter
        // step.
        if (m < 135.0) out = 0.0;
        else if (m > 225.0) out = -90.0;
        else {
            // x runs from -45 to 45 degrees across the engagement. At m = 180, x is 0, so t is 0
            // and out is -45, the midpoint of the step.
            double x = Math.toRadians(m - 180.0);
            double t = Math.atan2(GENEVA_A * Math.sin(x), GENEVA_C - GENEVA_A * Math.cos(x));
            // At m = 135 the formula gives about +0.2, which the clamp brings to 0, so the output
            // meets the dwell values.
            out = Math.max(-90.0, Math.min(0.0, -45.0 - Math.toDegrees(t)));
        }
        // Example: 540 gives revs 1 and m 180, so the result is -90 + -45 = -135.
        return -90.0 * revs + out;
    }
}
