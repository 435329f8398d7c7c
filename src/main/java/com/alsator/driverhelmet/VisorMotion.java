/*
 * Gives the visor's hinge angle over time from two keyed tables, one for opening and one for
 * closing, each overshooting and then settling. angle converts a tick clock into seconds since the
 * flip, and angleAt interpolates linearly between keys. settleSeconds tells how long until the
 * last key; camPush is a separate sine ease.
 */
package com.alsator.driverhelmet;

/**
 * The visor's flip as keyframed curves: angle in degrees over seconds since
 * the flip started, about a pivot at y = 8, z = 5.5.
 */
public final class VisorMotion {
    private VisorMotion() {
    }

    /** Hinge pivot in model pixels, and the open angle in degrees. */
    public static final double PIVOT_Y = 8.0;
    public static final double PIVOT_Z = 5.5;
    public static final double OPEN_MAX = 76.0;

    /** (sec, deg) keyframes, interpolated linearly. */
    static final double[][] OPEN = {
        {0.0, 0.0}, {0.05, 0.18}, {0.0792, 1.62}, {0.0918, 3.14},
        {0.1168, 7.16}, {0.1376, 11.46}, {0.1584, 17.14}, {0.1876, 27.04},
        {0.2168, 38.37}, {0.2834, 65.34}, {0.3126, 75.82}, {0.3168, 76.91},
        {0.3334, 75.27}, {0.3542, 76.22}, {0.3834, 74.96}, {0.4210, 76.1},
        {0.4542, 75.52}, {0.4960, 76.04}, {0.6042, 75.85}};

    /**
     * Closing dips briefly below 0 (to −1.34) before settling near 0, just as opening peaks at
     * 76.91, above OPEN_MAX.
     */
    static final double[][] CLOSE = {
        {0.0, 76.0}, {0.0376, 75.73}, {0.0668, 74.33}, {0.0792, 73.03},
        {0.0876, 71.62}, {0.1042, 67.47}, {0.1126, 64.72}, {0.1250, 60.01},
        {0.1460, 50.76}, {0.1710, 38.05}, {0.2168, 13.46}, {0.2376, 3.15},
        {0.2460, -0.66}, {0.2500, -1.34}, {0.2584, 0.35}, {0.2668, 1.03},
        {0.2876, -0.32}, {0.3126, 0.67}, {0.3418, -0.15}, {0.3584, 0.16},
        {0.4418, -0.04}};

    public static double angleAt(boolean open, double sec) {
        double[][] keys = open ? OPEN : CLOSE;
        // The negated test sends negative times and NaN to the first key's angle.
        if (!(sec > keys[0][0])) return keys[0][1];
        for (int i = 1; i < keys.length; i++) {
            if (sec <= keys[i][0]) {
                double[] a = keys[i - 1], b = keys[i];
                // Keys must rise strictly in time, or this divides by zero. Example, opening at
                // 0.25 s: between (0.2168, 38.37) and (0.2834, 65.34) the fraction is 0.0332 /
                // 0.0666 ≈ 0.498, giving about 51.8°.
                return a[1] + (b[1] - a[1]) * (sec - a[0]) / (b[0] - a[0]);
            }
        }
        // Past the last key the angle holds: 75.85 open, −0.04 closed.
        return keys[keys.length - 1][1];
    }

    /**
     * The visor angle at {@code now} for a flip that started at
     * {@code changedAt}, both in ticks.
     */
    public static double angle(boolean open, long changedAt, double now) {
        // 20 ticks per second. now is a double, so partial ticks give in-between angles. Example:
        // changedAt 100 and now 105 give 0.25 s. A clock behind changedAt clamps to 0.
        return angleAt(open, Math.max(0.0, (now - changedAt) / 20.0));
    }

    public static final int STROKE_LOCK_TICKS = 7;

    /** Camera push, easing from 0 to 0.25 as the input runs from 0 to 6. */
    public static double camPush(double sec) {
        // Example: sec 3 gives 0.25 × sin(π/4) ≈ 0.177. From 6 on, it stays at 0.25.
        return 0.25 * Math.sin(Math.max(0.0, Math.min(1.0, sec / 6.0)) * Math.PI / 2.0);
    }

    /** When the last keyframe lands. */
    public static double settleSeconds(boolean open) {
        double[][] keys = open ? OPEN : CLOSE;
        return keys[keys.length - 1][0];
    }
}
