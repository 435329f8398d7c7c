package com.alsator.weather;

/**
 * Everything the forecast math reads about the weather and its sky.
 * {@code hasSkyLight} and {@code weatherCycle} are the gates: if either is false
 * the forecast computes to {@link Forecast#none()}.
 */
public record WeatherSnapshot(
        SimState sim,                    // the weather timers and flags
        long worldSeed,                  // world seed; keys the forecast ensemble
        long dayTime,                    // time of day in ticks
        long gameTime,                   // absolute game tick
        int dayIndex,                    // current day number; the ensemble's day key
        float biomeTemperature,          // raw biome temperature
        float downfall,                  // raw biome downfall
        Condition localPrecipitation,    // biome precipitation: RAIN/SNOW/DRY/NONE
        int y,                           // block Y (altitude)
        boolean hasSkyLight,             // dimension has a sky
        boolean weatherCycle             // weather cycle gamerule
) {
    /** 0 at midnight, 0.5 at noon — {@code ((dayTime + 6000) mod 24000) / 24000}. */
    public float dayFraction() {
        // The 6000 offset shifts day time so tick 18000 maps to 0, midnight; e.g. dayTime 6000
        // gives 0.5.
        return ((dayTime + 6000L) % 24000L) / 24000f;
    }

    /** The current condition, localised to this biome. */
    public Condition condition() {
        // No sky overrides everything, even when the sim says it is raining.
        if (!hasSkyLight) {
            return Condition.NONE;                   // no sky, no weather
        }
        if (!sim.raining()) {
            return Condition.CLEAR;
        }
        return switch (localPrecipitation) {
            case SNOW -> Condition.SNOW;
            // Rain elsewhere over a biome without precipitation shows DRY, which is distinct from
            // CLEAR.
            case DRY, NONE -> Condition.DRY;         // raining, but not in this biome
            default -> sim.thundering() ? Condition.STORM : Condition.RAIN;
        };
    }
}
