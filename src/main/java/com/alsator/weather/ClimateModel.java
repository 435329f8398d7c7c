/*
 * Derives temperature and humidity from biome values, height, time of day and wetness.
 * temperatureAt combines three parts: a biome base cooled with altitude, a daily sine swing sized
 * by amplitude, and a cooling for wetness. temperatureC applies it to the present moment and
 * bounds it by what is falling. humidity reuses the same daily phase with the opposite sign.
 */
package com.alsator.weather;

public final class ClimateModel {

    // ---- temperature ----

    /** °C per unit of biome temperature. */
    private static final float SCALE = 19f;
    /** Biome temperature at which the base temperature crosses 0 °C. */
    private static final float SNOW_LINE = 0.15f;

    /** Biome temperature lost per block above {@link #LAPSE_FROM_Y}. */
    private static final float LAPSE_PER_BLOCK = 0.00125f;
    private static final int LAPSE_FROM_Y = 80;

    /** Phase offset of the daily sine curve. */
    private static final float PHASE = 0.3f;

    /** Cooling in °C at full wetness. */
    private static final float WET_COOLING = 6f;

    private ClimateModel() {}

    /**
     * Daily temperature swing in °C: 3 at full downfall, up to 8 at zero downfall.
     */
    public static float amplitude(WeatherSnapshot s) {
        return 3f + 5f * (1f - clamp01(s.downfall()));
    }

    public static float temperatureAt(WeatherSnapshot s, float dayFraction, float wetness) {
        // Example: at y 120 the biome temperature drops by 0.00125 * 40 = 0.05, so a biome at 0.8
        // gives 19 * (0.8 - 0.05 - 0.15) = 11.4 °C before the daily swing.
        float lapse = s.y() > LAPSE_FROM_Y ? LAPSE_PER_BLOCK * (s.y() - LAPSE_FROM_Y) : 0f;
        float base = SCALE * (s.biomeTemperature() - lapse - SNOW_LINE);
        // With the 0.3 phase shift the sine peaks at dayFraction 0.55 and bottoms out at 0.05.
        return base
                + amplitude(s) * (float) Math.sin(2 * Math.PI * (dayFraction - PHASE))
                - WET_COOLING * wetness;
    }

    /** Temperature right now in °C, using the weather that is actually here. */
    public static float temperatureC(WeatherSnapshot s, float wetness) {
        float t = temperatureAt(s, s.dayFraction(), wetness);
        return switch (s.condition()) {
            // Snow holds the reading at or below 0 °C and rain or storms at or above 1 °C, so the
            // number never contradicts what is falling.
            case SNOW -> Math.min(t, 0f);
            case RAIN, STORM -> Math.max(t, 1f);
            default -> t;
        };
    }

    // ---- humidity ----

    /**
     * Relative humidity %. The daily term is opposite in sign to temperature:
     * the coolest time of day is the most humid.
     *
     * @param wetness current wetness, 0..1
     */
    public static float humidity(WeatherSnapshot s, float wetness) {
        float h = 25f
                + 55f * clamp01(s.downfall())                                 // wet biomes sit high
                + 20f * wetness
                + 10f * (s.sim().thundering() && s.sim().raining() ? 1f : 0f) // storms saturate
                - 12f * (float) Math.sin(2 * Math.PI * (s.dayFraction() - PHASE)); // coolest = wettest
        // Example: downfall 0.8 in plain rain at dayFraction 0.55 gives 25 + 44 + 14 - 12 = 71 %;
        // any result is kept within 5..100.
        return Math.max(5f, Math.min(100f, h));
    }

    public static float toFahrenheit(float celsius) {
        return celsius * 9f / 5f + 32f;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** Wetness of the sim state: 0 when dry, 0.7 in rain, 1 in a storm. */
    public static float wetnessOf(SimState sim) {
        if (!sim.raining()) return 0f;
        return sim.thundering() ? 1f : 0.7f;
    }
}
