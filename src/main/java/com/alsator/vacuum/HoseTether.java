/*
 * Models a hose between two points as a straight line plus a parabolic drop. sag turns a span into
 * a midpoint depth, and point samples positions along the hose for a given depth. distance and
 * reaches check a span against LENGTH. All inputs are plain {x, y, z} arrays, and no state is
 * kept.
 */
package com.alsator.vacuum;

/**
 * The tether between two points, as pure geometry: its reach and the
 * parabola it hangs in.
 */
public final class HoseTether {
    private HoseTether() {}

    /** Maximum straight-line run of the tether. */
    public static final double LENGTH = 8.0;

    /** Scales how deep the hose sags. */
    public static final double STIFFNESS = 0.7;

    /** Sag depth in blocks for a given span, capped at {@code angleCap} and
     *  never negative. */
    public static double sag(double span, double angleCap) {
        double d = Math.max(0, Math.min(span, LENGTH));
        // Slack grows as the span shrinks. A span of 8 gives 0, and a span of 0 gives 0.7 × 8 =
        // 5.6, so the sag before the cap ranges from 0 to 2.8.
        double slack = STIFFNESS * Math.sqrt(Math.max(0, LENGTH * LENGTH - d * d));
        return Math.max(0, Math.min(slack * 0.5, angleCap));
    }

    /** The point at fraction {@code t} along the hose. {@code depth} is the
     *  midpoint's drop below the straight line, in blocks; the drop follows
     *  a parabola that is zero at both ends. */
    public static double[] point(double[] from, double[] to, double depth, double t) {
        double lx = to[0] - from[0], ly = to[1] - from[1], lz = to[2] - from[2];
        // 4t(1-t) is 0 at t = 0 and t = 1 and is 1 at t = 0.5, so the midpoint drops exactly
        // depth. Only y sags; x and z stay linear.
        double y = from[1] + ly * t - 4.0 * t * (1.0 - t) * depth;
        return new double[]{from[0] + lx * t, y, from[2] + lz * t};
    }

    /** Straight-line distance between two points. */
    public static double distance(double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double dz = b[2] - a[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static boolean reaches(double[] a, double[] b) {
        // The check is inclusive, so points exactly 8 apart still reach.
        return distance(a, b) <= LENGTH;
    }
}
