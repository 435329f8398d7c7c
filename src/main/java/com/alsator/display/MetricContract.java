/*
 * Static table of chart defaults per metric type: a fixed axis range, a default alarm threshold
 * and a pair of band fractions. Each call builds a fresh two-element array, so callers may change
 * it freely. Types with no fixed value, and a null type, give null, except for the alarm, which
 * falls back to a threshold derived from the recorded series.
 */
package com.alsator.display;

import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;

public final class MetricContract
{
    private MetricContract() {}

    /**
     * Returns {min, max}. Percent-style metrics span 0 to 100 and flags span 0 to 1.
     */
    public static float[] fixedRange(MetricType metricType)
    {
        if (metricType == null)
            return null;

        return switch (metricType)
        {
            case STRESS_PERCENT, FILL_LEVEL, EFFICIENCY_SCORE -> new float[] { 0f, 100f };
            case RPM -> new float[] { 0f, 256f };
            case REDSTONE_POWER -> new float[] { 0f, 15f };
            case BOOLEAN_FLAG -> new float[] { 0f, 1f };
            case HEAT_LEVEL -> new float[] { 0f, 18f };
            case ANGLE_DEGREES -> new float[] { 0f, 360f };
            default -> null;
        };
    }

    /**
     * Returns {threshold, 1}. Percent metrics alarm at 90 and flags at 0.5. Every other type, and
     * a null type, use the series fallback.
     */
    public static float[] defaultAlarm(MetricType metricType, TimeSeriesStore series)
    {
        if (metricType != null)
        {
            return switch (metricType)
            {
                case STRESS_PERCENT, FILL_LEVEL, EFFICIENCY_SCORE -> new float[] { 90f, 1f };
                case BOOLEAN_FLAG -> new float[] { 0.5f, 1f };
                default -> fallbackAlarm(series);
            };
        }

        return fallbackAlarm(series);
    }

    /**
     * Returns two ascending fractions, such as 0.7 and 0.9 for percent metrics, or null.
     */
    public static float[] bands(MetricType metricType)
    {
        if (metricType == null)
            return null;

        return switch (metricType)
        {
            case STRESS_PERCENT, FILL_LEVEL, EFFICIENCY_SCORE -> new float[] { 0.7f, 0.9f };
            case RPM -> new float[] { 0.83f, 0.94f };
            default -> null;
        };
    }

    // Alarm just above the highest recorded value, or 1 when nothing has been recorded
    private static float[] fallbackAlarm(TimeSeriesStore series)
    {
        float max = series != null ? series.getMax() : 0f;
        // With a max of 40 the threshold is 42. A null series, or a max of 0.001 or below
        // (including negatives), gives 1.0.
        float threshold = max > 0.001f ? max * 1.05f : 1.0f;
        return new float[] { threshold, 1f };
    }
}
