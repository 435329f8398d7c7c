/*
 * Stateless angle maths for the pan/tilt head. wrap180 and clampPitch keep yaw and tilt in range.
 * follow eases an angle toward a target each tick, using exponential smoothing capped by a slew
 * rate. bearing, elevation, yawFor and sight convert between world offsets, head angles and a look
 * vector, while the wheel helpers map head motion to reversed, geared wheel rotation. Angles are
 * in degrees and elapsed time is in seconds throughout.
 */
package com.alsator.cinecam.core;

/**
 * The pan/tilt head: wrap, clamp, slew and aiming maths, with no game types.
 */
public final class CineHead {

    private CineHead() {}

    /** Gear ratio of the azimuth wheel. */
    public static final double AZ_RATIO = 4.35;
    /** Gear ratio of the elevation wheel. */
    public static final double EL_RATIO = 3.0;

    /** Slew rates, degrees per second. */
    public static final double AZ_RATE = 120.0;
    public static final double EL_RATE = 80.0;

    public static final double PITCH_MIN = -30.0;
    public static final double PITCH_MAX = 70.0;

    /** One-pole smoothing constants, seconds. */
    public static final double TAU_TRACK = 0.12;
    public static final double TAU_HAND = 0.08;

    /** Wrap to (-180, 180]. */
    public static double wrap180(double deg) {
        // Java's % keeps the dividend's sign, so deg lands in (-360, 360) and the two checks fold
        // it into (-180, 180]. For example, 540 becomes 180 and -190 becomes 170.
        deg %= 360.0;
        if (deg > 180.0) deg -= 360.0;
        if (deg <= -180.0) deg += 360.0;
        return deg;
    }

    /** Clamp the tilt to {@link #PITCH_MIN}..{@link #PITCH_MAX}. */
    public static double clampPitch(double pitch) {
        return Math.max(PITCH_MIN, Math.min(PITCH_MAX, pitch));
    }

    /**
     * Move toward a target, smoothed with time constant {@code tau} and by at most
     * {@code rate * dtSeconds}; the shortest way round when {@code wrap} is set.
     */
    public static double follow(double current, double target, double dtSeconds, double tau, double rate, boolean wrap) {
        // Share of the gap closed this step; a non-positive tau closes all of it.
        double diff = (wrap ? wrap180(target - current) : target - current)
                * (tau <= 0.0 ? 1.0 : 1.0 - Math.exp(-dtSeconds / tau));
        // The cap is applied after smoothing, so it governs large gaps: at rate 120 and dt 0.05 no
        // step exceeds 6 degrees. The sum is not rewrapped, so from -175 toward 175 with the gap
        // fully closed the result is -185.
        double max = rate * dtSeconds;
        if (diff > max) diff = max;
        if (diff < -max) diff = -max;
        return current + diff;
    }

    /** Azimuth wheel rotation, reversed and scaled by {@link #AZ_RATIO}. */
    public static double azimuthWheel(double ringTurns) {
        // The sign reverses direction; one ring turn gives -4.35 wheel turns.
        return -ringTurns * AZ_RATIO;
    }

    /** Elevation wheel rotation, reversed and scaled by {@link #EL_RATIO}. */
    public static double elevationWheel(double rackTurns) {
        return -rackTurns * EL_RATIO;
    }

    /**
     * Compass bearing of an offset, in [0, 360): 0 north (-Z), 90 east (+X), 180 south, 270 west.
     */
    public static double bearing(double dx, double dz) {
        // atan2(dx, -dz) measures clockwise from -Z. Offset (1, 0) gives 90, (0, 1) gives 180, and
        // (-1, 0) gives -90, which becomes 270.
        double deg = Math.toDegrees(Math.atan2(dx, -dz));
        return deg < 0.0 ? deg + 360.0 : deg;
    }

    /** Elevation above the horizon, degrees. */
    public static double elevation(double dx, double dy, double dz) {
        // The horizontal distance comes from hypot. Straight up gives 90, and a zero offset gives
        // 0.
        return Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
    }

    /** The yaw that points a camera of fixed heading at a bearing, wrapped to (-180, 180]. */
    public static double yawFor(double heading, double targetBearing) {
        return wrap180(targetBearing - heading);
    }

    /**
     * The unit look vector for a camera of the given heading turned to {@code bearing} and raised to
     * {@code pitch}.
     */
    public static double[] sight(double heading, double bearing, double pitch) {
        double p = Math.toRadians(pitch);
        // Only the bearing relative to the heading matters; a bearing equal to the heading looks
        // straight along -Z.
        double y = Math.toRadians(bearing - heading);
        // Angle 0 looks along -Z, 90 along -X; positive pitch looks up.
        return new double[] {
                -Math.sin(y) * Math.cos(p),
                Math.sin(p),
                -Math.cos(y) * Math.cos(p)
        };
    }
}
