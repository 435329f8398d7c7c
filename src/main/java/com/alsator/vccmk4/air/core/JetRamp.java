/*
 * Rate-limits a jet level in [0, 1] toward a demand, moving at most one Feel step per tick
 * (Feel.STANDARD when feel is null). Non-finite levels count as 0.
 */
package com.alsator.vccmk4.air.core;

public final class JetRamp {

    private JetRamp() {}

    public static double low(double current, Feel feel) {
        return clamp01(clamp01(current) - step(feel));
    }

    public static double high(double current, double demand, Feel feel) {
        return Math.max(low(current, feel), Math.min(clamp01(demand),
                clamp01(current) + step(feel)));
    }

    public static double toward(double current, double demand, Feel feel) {
        var d = Double.isFinite(demand) ? clamp01(demand) : 0.0;
        // Example: current 0.5, step 0.1 and demand 0.9 give 0.6.
        return Math.max(low(current, feel), Math.min(high(current, 1.0, feel), d));
    }

    public static boolean settled(double current, double demand, Feel feel) {
        return Math.abs(clamp01(current) - clamp01(demand)) <= step(feel) + 1e-9;
    }

    public static int ticks(double current, double demand, Feel feel) {
        // Subtracting 1e-9 stops a rounding excess such as 3.0000000001 from adding a tick.
        return (int) Math.ceil(Math.abs(clamp01(demand) - clamp01(current)) / step(feel) - 1e-9);
    }

    private static double step(Feel feel) {
        return (feel == null ? Feel.STANDARD : feel).jetStep();
    }

    static double clamp01(double v) {
        return Double.isFinite(v) ? Math.max(0, Math.min(1, v)) : 0;
    }
}
