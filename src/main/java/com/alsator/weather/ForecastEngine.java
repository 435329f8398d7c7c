/*
 * Produces a weather forecast by Monte Carlo sampling. Many copies of the current weather timers
 * run forward, each with its own seeded random stream, and are sampled every probe interval.
 * compute fills per-path wet and storm grids once, and firstDisagreement finds how long all paths
 * stay identical. bands turns per-probe majorities over the strip into condition bands, and days
 * collapses the grids into calendar-day cells with a rain chance and a high and low temperature.
 * localise maps a wet vote onto the precipitation of the snapshot's place.
 */
package com.alsator.weather;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class ForecastEngine {

    /** Independent futures Monte Carlo-sampled for the forecast. */
    public static final int PATHS = 256;
    /** Ticks per in-game day, so the 5-day panel tiles calendar days. */
    public static final int DAY_TICKS = 24000;
    /** Whole calendar days shown in the forecast panel. */
    public static final int DAYS = 5;
    /** Simulated horizon covering all forecast days. */
    public static final int HORIZON_TICKS = DAY_TICKS * DAYS;
    /** Length of the banded strip. */
    public static final int STRIP_TICKS = 12000;

    /** Ticks between probes. */
    public static final int PROBE_TICKS = 1000;
    private static final int PROBES = HORIZON_TICKS / PROBE_TICKS;       // 120
    private static final int STRIP_PROBES = STRIP_TICKS / PROBE_TICKS;   // 12, for bands()

    /** Spreads the per-day path seeds. */
    private static final long DAY_SCRAMBLE = 0x9E3779B97F4A7C15L;

    private ForecastEngine() {}

    /** Run the forecast for {@code snapshot}. */
    public static Forecast compute(WeatherSnapshot snapshot) {
        // No forecast without sky or with the weather cycle off.
        if (!snapshot.hasSkyLight() || !snapshot.weatherCycle()) return Forecast.none();

        // Per path: whether it is wet / a storm at each probe, so one pass serves the strip bands
        // and all five day summaries.
        boolean[][] wet = new boolean[PATHS][PROBES];
        boolean[][] thunder = new boolean[PATHS][PROBES];

        for (int path = 0; path < PATHS; path++) {
            // The seed mixes the world seed, the day index and the path number, so the paths
            // differ from each other, but the same snapshot on the same day yields the same
            // forecast.
            Random rng = new Random(snapshot.worldSeed()
                    ^ ((long) snapshot.dayIndex() * DAY_SCRAMBLE) ^ path);
            // Every path starts from the same present state; probe i holds the state after (i + 1)
            // * PROBE_TICKS ticks.
            SimState state = snapshot.sim();
            for (int i = 0; i < PROBES; i++) {
                state = WeatherSim.advanceTo(state, PROBE_TICKS, rng);
                wet[path][i] = WeatherSim.isWet(state);
                thunder[path][i] = WeatherSim.isStorm(state);
            }
        }

        int disagree = firstDisagreement(wet, thunder);
        return new Forecast(bands(snapshot, wet, thunder, disagree),
                days(snapshot, wet, thunder, disagree), disagree);
    }

    private static int firstDisagreement(boolean[][] wet, boolean[][] thunder) {
        // Returns the tick of the earliest probe where any path differs from path 0 in wetness or
        // storm. Before that point all paths agree, so the outcome there is certain; if no path
        // ever differs, the whole horizon counts as certain.
        for (int i = 0; i < PROBES; i++) {
            for (int path = 1; path < PATHS; path++) {
                if (wet[path][i] != wet[0][i] || thunder[path][i] != thunder[0][i]) {
                    return i * PROBE_TICKS;
                }
            }
        }
        return HORIZON_TICKS;
    }

    //  strip bands

    private static List<Forecast.Band> bands(WeatherSnapshot snapshot, boolean[][] wet,
                                             boolean[][] thunder, int disagree) {
        List<Forecast.Band> out = new ArrayList<>();
        Condition cur = majority(snapshot, wet, thunder, 0);
        int start = 0;
        for (int i = 1; i < STRIP_PROBES; i++) {
            Condition next = majority(snapshot, wet, thunder, i);
            // Consecutive probes with the same majority merge into one band. Example: majorities
            // CLEAR, CLEAR, RAIN, then RAIN to the end give a CLEAR band 0..2000 and a RAIN band
            // 2000..12000.
            if (next != cur) {
                int tick = i * PROBE_TICKS;
                // A band ending before the paths first disagree is certain.
                boolean resolved = tick <= disagree;
                out.add(new Forecast.Band(start, tick, cur, resolved));
                cur = next;
                start = tick;
            }
        }
        // The last open band is always closed at the end of the strip.
        out.add(new Forecast.Band(start, STRIP_TICKS, cur, STRIP_TICKS <= disagree));
        return List.copyOf(out);
    }

    /** Condition at a strip probe: the majority vote across paths, then {@link #localise}. */
    private static Condition majority(WeatherSnapshot snapshot, boolean[][] wet, boolean[][] thunder, int i) {
        int wetVotes = 0, stormVotes = 0;
        for (int path = 0; path < PATHS; path++) {
            if (wet[path][i]) wetVotes++;
            if (thunder[path][i]) stormVotes++;
        }
        // Wet needs a strict majority: 128 wet votes of 256 still count as CLEAR and 129 count as
        // wet; the storm test uses the same cut.
        if (wetVotes * 2 <= PATHS) return Condition.CLEAR;
        return localise(snapshot, stormVotes * 2 > PATHS);
    }

    /**
     * The paths only vote "wet", not rain vs snow; this turns a wet vote into the
     * precipitation that falls at the snapshot's location.
     */
    private static Condition localise(WeatherSnapshot snapshot, boolean storm) {
        // Where the place gets no rain at all (DRY or NONE), a wet vote shows as DRY and never as
        // rain or storm.
        return switch (snapshot.localPrecipitation()) {
            case SNOW -> Condition.SNOW;
            case DRY, NONE -> Condition.DRY;
            default -> storm ? Condition.STORM : Condition.RAIN;
        };
    }

    //  5-day weekly cells

    /** The panel's first cell covers the <em>rest</em> of today. */
    private static List<Forecast.DayCell> days(WeatherSnapshot snapshot, boolean[][] wet,
                                               boolean[][] thunder, int disagree) {
        List<Forecast.DayCell> out = new ArrayList<>(DAYS);
        // Example: dayTime 30000 gives offset 6000, so the first cell covers 18000 ticks (probes
        // 0..17) and the next cell starts at probe 18.
        int offset = (int) (snapshot.dayTime() % DAY_TICKS);
        int from = 0; // ticks since now

        for (int d = 0; d < DAYS; d++) {
            int len = d == 0 ? DAY_TICKS - offset : DAY_TICKS;
            // Probe indices for this cell, clamped to the sim horizon.
            int i0 = Math.min(PROBES - 1, from / PROBE_TICKS);
            // i1 is at least i0 + 1, so every cell reads at least one probe even where the horizon
            // runs out.
            int i1 = Math.max(i0 + 1, Math.min(PROBES, (from + len) / PROBE_TICKS));
            from += len;

            // A PATH is wet for the day if it rained in ANY probe of the day, so a chance of 60%
            // means 60% of paths saw rain within the day.
            int wetPaths = 0, stormPaths = 0;
            for (int path = 0; path < PATHS; path++) {
                boolean anyWet = false, anyStorm = false;
                for (int i = i0; i < i1; i++) {
                    anyWet |= wet[path][i];
                    anyStorm |= thunder[path][i];
                }
                if (anyWet) wetPaths++;
                if (anyStorm) stormPaths++;
            }

            // A cell is resolved only if it ends no later than the first disagreement; resolved
            // cells report a chance of 0.
            boolean resolved = from <= disagree;
            boolean storm = stormPaths * 2 > PATHS;
            Condition raw = wetPaths * 2 > PATHS
                    ? localise(snapshot, storm)
                    : Condition.CLEAR;

            // Expected wetness: share of wet paths, scaled by 0.7 for rain or 1.0 for storms.
            float wetness = (wetPaths / (float) PATHS) * (storm ? 1f : 0.7f);

            // Sample the daily curve at 25 points for the high and low.
            float hi = Float.NEGATIVE_INFINITY, lo = Float.POSITIVE_INFINITY;
            // Both ends, 0 and 1, are sampled, and they fall on the same point of the daily sine.
            for (int s = 0; s <= 24; s++) {
                float t = ClimateModel.temperatureAt(snapshot, s / 24f, wetness);
                hi = Math.max(hi, t);
                lo = Math.min(lo, t);
            }

            out.add(new Forecast.DayCell(snapshot.dayIndex() + d, raw,
                    resolved ? 0 : quantise(wetPaths * 100 / PATHS), resolved, hi, lo));
        }
        return List.copyOf(out);
    }

    /** Rounds a percentage to the nearest multiple of 5. */
    private static int quantise(int percent) {
        // Example: 150 wet paths give 15000 / 256 = 58 by integer division, which rounds to 60.
        return Math.round(percent / 5f) * 5;
    }
}
