/*
 * Turns a body count into a throughput multiplier, reading the exponent from the common config.
 */
package com.alsator.power;

import com.alsator.ModConfiguration;

/**
 * The curve that turns a load's body count into one aggregate throughput
 * multiplier: count raised to the configured exponent.
 */
public final class FeLoadCurve {
    private FeLoadCurve() {}

    public static float multiplier(int count) {
        return multiplier(count, exponent());
    }

    public static float multiplier(int count, double exponent) {
        // One body or fewer gives exactly 1; e.g. 4 bodies at exponent 0.85 give about 3.25.
        if (count <= 1) return 1.0f;
        return (float) Math.pow(count, exponent);
    }

    public static double exponent() {
        // Any runtime failure reading the config falls back to an exponent of 0.85.
        try {
            return ModConfiguration.COMMON.feSourceLoadExponent.get();
        } catch (RuntimeException fallback) {
            return 0.85;
        }
    }
}
