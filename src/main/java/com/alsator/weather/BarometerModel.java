/*
 * Turns a weather snapshot and its forecast into a barometer reading in hPa. pressure starts from
 * a fixed dry reading and subtracts for current wetness and for an approaching worse condition. It
 * adds for an approaching clearing and subtracts for height above sea level. ticksToWorsening and
 * ticksToClearing find how far away each change is, and closeness maps that distance onto 0..1.
 */
package com.alsator.weather;

public final class BarometerModel {

    public static final float MIN = 950f;
    public static final float MAX = 1050f;

    private static final float BASE = 1013f;        // dry sea-level reference
    private static final float WET_DROP = 22f;      // up to -22 while it rains or storms
    private static final float APPROACH_DROP = 20f; // up to -20 on the run-up
    private static final float CLEARING_RISE = 10f; // up to +10 once it clears
    private static final float PER_BLOCK = 0.11f;   // drop per block above sea level
    private static final int SEA_LEVEL = 64;
    /** Look up to 8000 ticks ahead for a change. */
    private static final int LOOKAHEAD_TICKS = 8000;

    private BarometerModel() {}

    /**
     * Pressure in hPa from current wetness plus how close a worsening or clearing is.
     * {@code NaN} without sky light.
     */
    public static float pressure(WeatherSnapshot s, Forecast forecast) {
        // The result is NaN rather than a clamped value, so it can be told apart from any real
        // reading between MIN and MAX.
        if (!s.hasSkyLight()) return Float.NaN;

        float wetness = ClimateModel.wetnessOf(s.sim());
        float worsen = closeness(ticksToWorsening(s, forecast));
        float clear = closeness(ticksToClearing(s, forecast));

        // Example: steady rain (wetness 0.7) with a clearing 2000 ticks off at y 64 gives 1013 -
        // 15.4 + 10 * 0.75 = 1005.1; the same at y 164 loses another 11.
        float p = BASE
                - WET_DROP * wetness
                - APPROACH_DROP * worsen
                + CLEARING_RISE * clear
                - PER_BLOCK * (s.y() - SEA_LEVEL);

        return Math.max(MIN, Math.min(MAX, p));
    }

    /** 1.0 right now, falling linearly to 0.0 at {@link #LOOKAHEAD_TICKS} away. */
    private static float closeness(int afterTicks) {
        if (afterTicks < 0) return 0f;
        // Example: a change 2000 ticks away gives 1 - 2000 / 8000 = 0.75, and anything 8000 or
        // more ticks away gives 0.
        float c = 1f - (float) afterTicks / LOOKAHEAD_TICKS;
        return c < 0f ? 0f : (c > 1f ? 1f : c);
    }

    /**
     * Ticks until conditions get worse, or -1 if neither the forecast bands nor the
     * rain countdown show a worsening.
     */
    private static int ticksToWorsening(WeatherSnapshot s, Forecast forecast) {
        int cur = rank(s.condition());
        for (Forecast.Band band : forecast.bands()) {
            // Bands are scanned in order, so the earliest worse band wins; a band starting at tick
            // 0 is the present and is skipped.
            if (band.startTick() > 0 && rank(band.condition()) > cur) {
                return band.startTick();
            }
        }
        // No worse band: while dry, the rain countdown tells when rain starts.
        return s.sim().raining() ? -1 : s.sim().rainTime();
    }

    /** Ticks until conditions improve, or -1 if no improvement is seen. */
    private static int ticksToClearing(WeatherSnapshot s, Forecast forecast) {
        int cur = rank(s.condition());
        for (Forecast.Band band : forecast.bands()) {
            if (band.startTick() > 0 && rank(band.condition()) < cur) {
                return band.startTick();
            }
        }
        return s.sim().raining() ? s.sim().rainTime() : -1;
    }

    /**
     * Orders conditions by severity so that worse means a higher rank; anything unlisted, such as
     * CLEAR, ranks 0, below DRY.
     */
    private static int rank(Condition c) {
        return switch (c) {
            case STORM -> 3;
            case RAIN, SNOW -> 2;
            case DRY -> 1;
            default -> 0;
        };
    }
}
