package com.alsator.weather;

import java.util.List;

/**
 * Precipitation forecast over the {@link ForecastEngine} horizon (5 days of
 * 24000-tick days). {@link #none} without a sky or with the weather gamerule off.
 */
public record Forecast(List<Band> bands, List<DayCell> days, int certainUntilTicks) {

    /**
     * One contiguous stretch of the now→next-{@link ForecastEngine#STRIP_TICKS} strip
     * sharing a condition. {@code certain} means the stretch ends before the sampled
     * futures first disagree.
     */
    public record Band(int startTick, int endTick, Condition condition, boolean certain) {
    }

    /**
     * One day in the forecast: condition, chance of precipitation, whether it lies
     * entirely within the certain span, and the day's temperature range.
     */
    public record DayCell(int dayIndex, Condition condition, int popPercent, boolean certain, float highC, float lowC) {
    }

    public static Forecast none() {
        // Empty days list makes isEmpty true; certainUntilTicks 0 means nothing is certain.
        return new Forecast(List.of(), List.of(), 0);
    }

    /** True when there is nothing to draw. */
    public boolean isEmpty() {
        // Only days are checked; a forecast with bands but no days still counts as empty.
        return days.isEmpty();
    }
}
