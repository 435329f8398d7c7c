/*
 * Answers two questions about the collector's button: whether a point in block-local coordinates
 * falls on it, and how deep its lens should be drawn. Both are pure functions of constants, so
 * callers need no world or block state.
 */
package com.alsator.vacuum;

/**
 * The collector's start/stop button, as pure geometry: its hit box and how
 * far its lens stands out in each state.
 */
public final class CollectorButton {
    private CollectorButton() {}

    /** Block-local hit box, inclusive on every axis. */
    public static final double X0 = 3.5, X1 = 6.5;
    public static final double Y0 = 0.5, Y1 = 3.5;
    public static final double Z0 = 0.2, Z1 = 1.0;

    /** The lens's front depth when latched. */
    public static final double LATCHED = 0.35;

    /** Slack added around the hit box on every axis. */
    private static final double EPS = 0.05;

    /** Whether a collector-local point hits the button's hit box, widened
     *  by {@link #EPS} on each side. */
    public static boolean hit(double x, double y, double z) {
        return x >= X0 - EPS && x <= X1 + EPS
                && y >= Y0 - EPS && y <= Y1 + EPS
                && z >= Z0 - EPS && z <= Z1 + EPS;
    }

    /** How far the lens's front sits, for rendering. */
    public static double lensFront(boolean latched) {
        // Unlatched, the lens sits at depth 0.2, the same as Z0. Latched, it stands at 0.35.
        return latched ? LATCHED : 0.2;
    }
}
