/*
 * Computes solar output as a product of independent factors, each kept in 0..1 except the array
 * multiplier. The factors are the sun's position from the day clock, the sky light level, the
 * weather and a logarithmic bonus for the number of panels. fePerTick multiplies them with the
 * peak output and floors the result, and the delayed overloads only move the clock forward before
 * doing the same. Every function is pure, so callers can sample the future freely, as a forecast
 * does.
 */
package com.alsator.power;

/**
 * What a solar plant pushes toward the grid, derived from the time of day, the sky and the light.
 */
public final class SolarCurve {

    /** The reference output, in FE a tick. */
    public static final int BASE_FE_PER_TICK = 32;

    /** The length of a day; 0 is sunrise. */
    public static final int DAY_TICKS = 24000;

    /** Daylight is the first half of the day and night is the rest. */
    public static final int DAYLIGHT_TICKS = DAY_TICKS / 2;

    /** What each step of the array's logarithm (base {@link #ARRAY_REFERENCE}) adds to the multiplier. */
    public static final double ARRAY_STEP = 0.25;

    /** The highest multiplier an array can reach. */
    public static final double ARRAY_CAP = 1.5;

    /** The base of the array multiplier's logarithm. */
    public static final int ARRAY_REFERENCE = 9;

    /** The panel count at which the array multiplier reaches {@link #ARRAY_CAP}. */
    public static final int ARRAY_CAP_PANELS =
            (int) Math.round(Math.pow(ARRAY_REFERENCE, (ARRAY_CAP - 1.0) / ARRAY_STEP));

    /** Sky light's ceiling, which is where the factor also stops. */
    public static final int FULL_SKY_LIGHT = 15;

    /** What the weather scales output by. */
    public enum Sky {
        CLEAR(1.0),
        RAIN(0.35),
        THUNDER(0.15);

        private final double factor;

        Sky(double factor) {
            this.factor = factor;
        }

        public double factor() {
            return factor;
        }
    }

    private SolarCurve() {
    }

    /**
     * The multiplier for an array of this many panels: 1.0 for one panel or fewer, growing with the
     * logarithm of the count and capped at {@link #ARRAY_CAP}.
     */
    public static double arrayMultiplier(int panels) {
        // Returning early for one panel or fewer also keeps zero and negative counts out of
        // Math.log, which would give infinity or NaN for them; above that, 3 panels give 1 + 0.25
        // * 0.5 = 1.125, 9 give 1.25, and 81 or more give 1.5.
        if (panels <= 1) return 1.0;
        return Math.min(ARRAY_CAP, 1.0 + ARRAY_STEP * Math.log(panels) / Math.log(ARRAY_REFERENCE));
    }

    /**
     * The sun's strength at this time of day, 0..1: a half sine across daylight, zero at night.
     */
    public static double sunFactor(long dayTime) {
        // floorMod folds negative clocks into 0..23999, so -1000 becomes 23000, which counts as
        // night.
        long t = Math.floorMod(dayTime, (long) DAY_TICKS);
        // Ticks 12000 through 23999 are night; during the day, t = 6000 gives sin(pi/2) = 1 and t
        // = 3000 gives about 0.707.
        if (t >= DAYLIGHT_TICKS) return 0.0;
        // Peaks at noon and is zero at sunrise.
        return Math.max(0.0, Math.sin(Math.PI * t / (double) DAYLIGHT_TICKS));
    }

    /**
     * Sky light as a fraction of {@link #FULL_SKY_LIGHT}, 0..1.
     */
    public static double skyLightFactor(int skyLight) {
        // Negative levels also give zero; level 7 gives 7 / 15, about 0.467, and anything above 15
        // is capped at 1.
        if (skyLight <= 0) return 0.0;
        return Math.min(1.0, skyLight / (double) FULL_SKY_LIGHT);
    }

    /**
     * What the array collects: nothing when blocked, otherwise the sky light factor.
     */
    public static double exposure(int skyLight, boolean blocked) {
        return blocked ? 0.0 : skyLightFactor(skyLight);
    }

    /**
     * A whole panel count from a boost, at least one; non-positive or NaN boosts count as one.
     */
    public static int effectiveArraySize(double boost) {
        // Written as !(boost > 0) because every comparison with NaN is false, so NaN falls into
        // this branch too.
        if (!(boost > 0)) return 1;
        // Math.round rounds halves up, so 2.4 gives 2 and 2.5 gives 3.
        return (int) Math.max(1, Math.round(boost));
    }

    /**
     * True only when the sun factor is zero, so the two can never disagree about what counts as night.
     */
    public static boolean isNight(long dayTime) {
        return sunFactor(dayTime) <= 0.0;
    }

    /**
     * No more than what is requested nor what is stored, and never below zero.
     */
    public static int deliverable(int requested, int stored) {
        // A negative request or store gives 0; for example, requesting 50 with 30 stored gives 30.
        return Math.max(0, Math.min(requested, stored));
    }

    /**
     * The FE a tick the plant produces, with the sky light given as a level.
     */
    public static int fePerTick(double peak, int panels, long dayTime,
                                Sky sky, int skyLight) {
        return fePerTick(peak, panels, dayTime, sky, skyLightFactor(skyLight));
    }

    /** The FE a tick the plant produces, with the light given as a factor clamped to 0..1. */
    public static int fePerTick(double peak, int panels, long dayTime,
                                Sky sky, double light) {
        // For example, peak 32, 9 panels, dayTime 6000, CLEAR and light 1 give an exposure of 1,
        // and 32 * 1.25 * 1 = 40 FE; RAIN makes the exposure 0.35, which gives floor(14.0) = 14.
        double exposure = sunFactor(dayTime) * Math.max(0.0, Math.min(1.0, light)) * sky.factor();
        // Night, darkness, THUNDER at zero light and a non-positive peak all stop here, so a
        // negative peak never yields negative output.
        if (exposure <= 0.0 || peak <= 0.0) return 0;
        return (int) Math.floor(peak * arrayMultiplier(panels) * exposure);
    }

    /**
     * The FE a tick the plant will produce after a delay; negative delays count as zero.
     */
    public static int fePerTickIn(double peak, int panels, long dayTime, int delay,
                                  Sky sky, int skyLight) {
        // The delay moves only the clock; the sky and the light stay as they are now.
        return fePerTick(peak, panels, dayTime + Math.max(0, delay), sky, skyLight);
    }

    /**
     * As above, but the clock is only shifted by the delay when {@code shifted} is true.
     */
    public static int fePerTickIn(double peak, int panels, long dayTime, int delay,
                                  Sky sky, double light, boolean shifted) {
        // When shifted is false, the delay is ignored and the current output is returned.
        return fePerTick(peak, panels, shifted ? dayTime + Math.max(0, delay) : dayTime, sky, light);
    }
}
