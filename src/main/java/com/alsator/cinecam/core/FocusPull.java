/*
 * Static depth-of-field and zoom math with no shared state. A requested stop snaps to the nearest
 * LADDER rung, or to off. The snapped stop sets the blur scale that circle applies to a point's
 * inverse distance, and maxCircle caps the result. ease drives easeZoom, and zoomFov applies a
 * zoom factor to a field of view.
 */
package com.alsator.cinecam.core;

/**
 * Depth of field for the camera: a stop on the ladder sets how strongly points
 * away from the focus distance blur, and zoom narrows the field of view.
 */
public final class FocusPull {

    public static final double K = 0.06;
    /** Largest blur circle, as a share of the sphere. */
    public static final double MAX_SHARE = 0.012;
    /** The stop that turns depth of field off. */
    public static final double OFF = 0.0;
    /** Focus distances closer than this are treated as this. */
    public static final double NEAREST = 0.05;
    /** Time constant for easing focus. */
    public static final double TAU_FOCUS = 0.25;
    /** Time constant for easing zoom. */
    public static final double TAU_ZOOM = 0.12;

    /** Off first, then the stops from f/22 down to f/1. */
    public static final double[] LADDER = { 0, 22, 16, 11, 8, 5.6, 4.0, 2.8, 2.0, 1.4, 1.0 };

    public static final double DEFAULT_STOP = 2.8;

    private FocusPull() {
    }

    /** Blur per unit of inverse distance from the focus; zero when depth of field is off. */
    public static double circleScale(double stop, double focalRatio, double sphere) {
        final double f = clampStop(stop);
        // Stop 2.8, focalRatio 1 and sphere 100 give 0.06 / 2.8 × 100 ≈ 2.14; blur grows with the
        // square of focalRatio.
        return f <= 0 ? 0 : K / f * focalRatio * focalRatio * sphere;
    }

    public static boolean on(double stop) {
        return clampStop(stop) != 0;
    }

    public static double maxCircle(double sphere) {
        return MAX_SHARE * sphere;
    }

    /**
     * Signed blur circle for a point at the given inverse distance while focused
     * at focusDistance, clamped to {@link #maxCircle(double)}.
     */
    public static double circle(double inverseDistance, double focusDistance, double stop, double focalRatio,
            double sphere) {
        // Points nearer than the focus give positive circles and farther ones negative: focus 10
        // and inverse distance 0.5 at scale 2.14 give 0.4 × 2.14 ≈ 0.86.
        final double raw = (inverseDistance - 1.0 / Math.max(focusDistance, NEAREST))
                * circleScale(stop, focalRatio, sphere);
        final double limit = maxCircle(sphere);
        return Math.max(-limit, Math.min(limit, raw));
    }

    /** Turns a depth sample into a distance. */
    public static double viewDistance(double focal, double focalRatio, double sphere) {
        return sphere / (2 * focal - 1 + focalRatio);
    }

    /** Eases a zoom factor toward a target, interpolating in log space. */
    public static double easeZoom(double from, double to, double dt, double tau) {
        final double a = Math.log(Math.max(0.001, from));
        // Going from 1 to 4 with dt equal to tau covers 63% of the log gap, reaching about 2.40
        // rather than 2.90. Factors are floored at 0.001 to keep the logarithm finite.
        return Math.exp(a + (Math.log(Math.max(0.001, to)) - a) * ease(dt, tau));
    }

    /** The fraction of the way an exponential approach has come after time dt. */
    public static double ease(double dt, double tau) {
        return dt <= 0 ? 0 : tau <= 0 ? 1 : 1 - Math.exp(-dt / tau);
    }

    public static double clampStop(double stop) {
        // Zero, negative and NaN stops all mean off.
        if (!(stop > 0)) {
            return 0;
        }
        double best = LADDER[1];
        for (int i = 1; i < LADDER.length; i++) {
            // Comparing as ratios, 3.0 snaps to 2.8 (log ratio about 0.07) rather than 4.0 (about
            // 0.29). Ties keep the earlier, larger stop.
            if (Math.abs(Math.log(LADDER[i] / stop)) < Math.abs(Math.log(best / stop))) {
                best = LADDER[i];
            }
        }
        return best;
    }

    public static int rung(double stop) {
        double s = clampStop(stop);
        int i = 0;
        // clampStop always returns a LADDER value, so this loop always terminates.
        while (LADDER[i] != s) {
            i++;
        }
        return i;
    }

    public static double stepStop(double stop, int dir) {
        // The rung is clamped at both ends: 2.8 stepped by +1 gives 2.0, and off stepped by -1
        // stays off.
        return LADDER[Math.max(0, Math.min(LADDER.length - 1, rung(stop) + dir))];
    }

    /** Narrows a field of view by a zoom factor, keeping the rectilinear projection. */
    public static double zoomFov(double fov, double zoom) {
        // Fov 90 at zoom 2 halves the half-angle tangent, giving about 53.13 degrees.
        return Math.toDegrees(
                2 * Math.atan(Math.tan(Math.toRadians(fov) / 2) / Math.max(0.001, zoom)));
    }
}
