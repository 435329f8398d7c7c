/*
 * Gives each buildable solar grade a fixed scale on a base output that is read from the common
 * config. A panel's peak is the base times the scale, so PHOTOVOLTAIC at the reference base of 32
 * yields 51.2 FE a tick.
 */
package com.alsator.power;

import com.alsator.ModConfiguration;

/**
 * The grades of solar a player can build, each scaling the configured base output.
 */
public enum SolarTier {
    BASIC(0.60),
    REINFORCED(1.00),
    PHOTOVOLTAIC(1.60);

    private final double outputScale;

    SolarTier(double outputScale) {
        this.outputScale = outputScale;
    }

    /** This grade's multiplier on the base output. */
    public double outputScale() {
        return outputScale;
    }

    /**
     * The configured base output in FE a tick, or the reference value when the config cannot be read yet.
     */
    public static double baseFePerTick() {
        try {
            // Reading the config can throw before it is loaded, and any RuntimeException falls
            // back to the base output defined in the solar curve.
            return ModConfiguration.COMMON.solarFePerTick.get();
        } catch (RuntimeException notYet) {
            return SolarCurve.BASE_FE_PER_TICK;
        }
    }

    /**
     * What one panel of this grade yields at its peak.
     */
    public double peakFePerTick() {
        return baseFePerTick() * outputScale;
    }
}
