/*
 * Computes the geometry of a thruster that tilts off its forward axis. right and up build a frame
 * about the forward vector. direction leans forward along that frame by tilt fractions, and snap
 * and steer quantise tilt commands to the step grid. sideways and forward split thrust into
 * lateral and forward parts at a given tilt. A tilt of 1 maps to a lean of MAX_TILT_DEG through
 * the TILT tangent.
 */
package com.alsator.vccmk4.core;

/**
 * Geometry of a tilting thruster: the thrust axis leans off the forward
 * direction about two perpendicular axes (right and up), up to
 * {@link #MAX_TILT_DEG} each way, with commands snapped to {@link #STEPS}
 * positions per side.
 *
 * <p>All pure (no Minecraft types).</p>
 */
public final class VectorGimbal {

    /** The largest tilt off the forward direction, in degrees, on each axis. */
    public static final double MAX_TILT_DEG = 30.0;

    /** Lateral offset per unit of tilt: the tangent of the maximum tilt. */
    private static final double TILT = Math.tan(Math.toRadians(MAX_TILT_DEG));

    private VectorGimbal() {}

    /** A unit vector perpendicular to the forward vector {@code f}. */
    public static double[] right(double[] f) {
        // A forward near ±Y would make the cross product with +Y vanish, so +Z is used as the
        // reference instead.
        boolean longitudinal = Math.abs(f[1]) > 0.999;
        double[] from = longitudinal ? new double[] {0, 0, 1} : new double[] {0, 1, 0};
        // Example: f = (0, 0, 1) crossed with +Y gives (−1, 0, 0). f is assumed to have three
        // components.
        double[] r = cross(f, from);
        double n = length(r);
        if (n < 1.0e-4) {
            return new double[] {1, 0, 0};
        }
        r[0] /= n; r[1] /= n; r[2] /= n;
        if (longitudinal) {
            // Nearly vertical forward: the result built from +Z is flipped.
            r[0] = -r[0]; r[1] = -r[1]; r[2] = -r[2];
        }
        return r;
    }

    /** A unit vector perpendicular to the forward vector and to {@link #right}. */
    public static double[] up(double[] f) {
        // Example: f = (0, 0, 1) with right (−1, 0, 0) gives up = (0, 1, 0).
        double[] u = cross(right(f), f);
        double n = length(u);
        if (n < 1.0e-9) {
            return new double[] {0, 1, 0};
        }
        u[0] /= n; u[1] /= n; u[2] /= n;
        return u;
    }

    /**
     * The forward vector tilted by {@code tiltRight} and {@code tiltUp}, each in
     * [-1, +1]: the axis is offset by {@link #TILT} per unit against the right and
     * up axes, then normalised.
     */
    public static double[] direction(double[] f, double tiltRight, double tiltUp) {
        double[] r = right(f);
        double[] u = up(f);
        double[] dir = new double[3];
        for (int i = 0; i < 3; i++) {
            // The offsets are subtracted, so a positive tiltRight leans the axis away from right.
            // A tilt of 1 leans it 30° off forward.
            dir[i] = f[i] - tiltRight * TILT * r[i] - tiltUp * TILT * u[i];
        }
        double n = length(dir);
        // When the tilted vector has near-zero length, a copy of f comes back unnormalised.
        return n < 1.0e-9 ? new double[] {f[0], f[1], f[2]} : new double[] {dir[0] / n, dir[1] / n, dir[2] / n};
    }

    /** Snap positions on each side of the tilt range. */
    public static final int STEPS = 15;

    /** A tilt clamped to [-1, +1] and snapped to multiples of 1 / {@link #STEPS}; NaN gives 0. */
    public static float snap(double tilt) {
        if (Double.isNaN(tilt)) {
            return 0f;
        }
        double clamped = Math.max(-1, Math.min(1, tilt));
        // Example: 0.52 gives round(7.8) = 8, which is 8/15 ≈ 0.533. Infinities clamp to ±1.
        return (float) (Math.round(clamped * STEPS) / (double) STEPS);
    }

    /**
     * A snapped tilt of {@code onSide}, clamped to [-1, +1] and signed by
     * {@code leverage}. Zero unless the range is positive, {@code onSide} is finite
     * and non-zero, and {@code leverage} is finite and at least 0.5 in size.
     */
    public static float steer(double onSide, double range, double leverage) {
        // Writing the range test as !(range > 0) also rejects a NaN range.
        if (!(range > 0) || !Double.isFinite(onSide) || onSide == 0 || !Double.isFinite(leverage)
                || Math.abs(leverage) < 0.5) {
            return 0f;
        }
        // Only the sign of leverage is used; its size matters only for the 0.5 threshold.
        return snap(Math.max(-1, Math.min(1, onSide)) * Math.signum(leverage));
    }

    /** Sideways fraction of the thrust at a tilt of {@code r1}, clamped to [-1, +1]. */
    public static double sideways(double r1) {
        // atan(t·TILT) is the lean angle. Example: t = 1 gives 30°, so sideways is 0.5 and forward
        // is about 0.866.
        return Math.sin(Math.atan(Math.max(-1, Math.min(1, r1)) * TILT));
    }

    /** Forward fraction at a tilt of {@code r1}, as {@link #sideways}. */
    public static double forward(double r1) {
        return Math.cos(Math.atan(Math.max(-1, Math.min(1, r1)) * TILT));
    }

    /**
     * This is a × b. right passes f first, so swapping the arguments would flip both right and up.
     */
    static double[] cross(double[] a, double[] b) {
        return new double[] {
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]
        };
    }

    static double length(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }
}
