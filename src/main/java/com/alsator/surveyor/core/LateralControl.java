/*
 * Computes the steering curvature for one frame as a stateless pure-pursuit law. The lookahead
 * grows with speed and is floored at L_MIN, and the guide curvature is corrected by cross-track
 * and heading-error terms scaled by that lookahead.
 */
package com.alsator.surveyor.core;

/**
 * Pure pursuit from ground speed, expressed as curvature: owns the lookahead constants and
 * composes the frame curvature.
 */
public final class LateralControl {
    /** Lookahead in seconds of travel. */
    public static final double T_REACH = 1.1;
    /** Lookahead floor, metres — keeps the pursuit finite as speed drops toward zero. */
    public static final double L_MIN = 3.0;
    /** Damping ratio of the heading-error term. */
    public static final double ZETA = 0.85;
    public static final double LAG = 0.15;

    private LateralControl() {}

    /**
     * The frame's curvature: the guide curvature corrected by the cross-track error and the
     * heading error over a speed-scaled lookahead.
     */
    public static double curvature(double guideKappa, double cross, double heading1, double speed) {
        // Example: at 10 m/s the lookahead is 11 m; at 1 m/s, 1.1 m is raised to the 3 m floor.
        // Negative speeds count as 0.
        double lookahead = Math.max(L_MIN, T_REACH * Math.max(0, speed));
        // With an 11 m lookahead, a cross-track error of 1 subtracts 1/121 and a heading error of
        // 0.1 subtracts 1.7 × 0.1 / 11, about 0.0155.
        return guideKappa - cross / (lookahead * lookahead)
                - 2 * ZETA * heading1 / lookahead;
    }
}
