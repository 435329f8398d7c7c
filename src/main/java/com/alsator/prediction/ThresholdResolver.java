/*
 * Picks the value and label that a metric's trend is heading toward, which PredictionEngine then
 * times as a warning. A non-NaN target replaces any per-type default. Otherwise each metric type
 * maps the trend direction to a fixed bound or to null, meaning that direction has no warning.
 */
package com.alsator.prediction;

import com.alsator.data.MetricType;

/**
 * Resolve the warning threshold (e.g. "full", "empty") for a metric.
 *
 * <p>Works off three inputs: the metric type, the trend direction, and the user's target value
 * (with {@link Double#NaN} meaning "no target").</p>
 *
 * <p>Slope direction picks which bound matters (max vs. min) for ranged metrics, and a user
 * target replaces the default outright.</p>
 */
public final class ThresholdResolver {

    private ThresholdResolver() {}

    /**
     * This record is package-private, so only code in this package can name it.
     */
    record Threshold(double value, String label) {}

    /**
     * Resolve a threshold for {@code type} given the trend direction and an optional target.
     *
     * @param slopeUp true when the regression slope is positive (rising toward max)
     * @param target  user-set value, or {@link Double#NaN} to use the per-type default
     */
    public static Threshold resolve(MetricType type, boolean slopeUp, double target) {
        // Fast path: user override always wins. Label changes to "Target reached".
        if (!Double.isNaN(target)) {
            // A target wins even for BOOLEAN_FLAG, and the label is the same whether the trend is
            // rising or falling.
            return new Threshold(target, "Target reached");
        }

        // Rising FLUID_MB, ENERGY_FE, ENERGY_FE_PER_TICK, the item rates and STRESS_SU all return
        // null, so only their fall toward 0 is timed.
        return switch (type) {
            case STRESS_PERCENT -> slopeUp
                    ? new Threshold(100, "Overstress hit") : new Threshold(0, "Load fades out");

            case FILL_LEVEL -> slopeUp
                    ? new Threshold(100, "Storage full") : new Threshold(0, "Storage empty");

            case FLUID_MB -> slopeUp ? null : new Threshold(0, "Tank runs dry");

            case ENERGY_FE -> slopeUp ? null : new Threshold(0, "Energy empties");

            // Only a falling energy rate has a warning.
            case ENERGY_FE_PER_TICK -> slopeUp ? null : new Threshold(0, "Energy flow stops");

            // Item-rate metrics: downward trend is the warning case.
            case ITEMS_PER_MIN, ITEMS_PER_SEC, ITEMS_PER_HR ->
                    slopeUp ? null : new Threshold(0, "Output dries up");

            case RPM -> slopeUp
                    ? new Threshold(256, "Speed cap hit") : new Threshold(0, "Rotation stops");

            case HEAT_LEVEL -> slopeUp
                    ? new Threshold(18, "Heat maxed") : new Threshold(0, "Heat dies out");

            case STRESS_SU -> slopeUp
                    ? null : new Threshold(0, "Load fades out");

            case REDSTONE_POWER -> slopeUp
                    ? new Threshold(15, "Signal maxed") : new Threshold(0, "Signal off");

            case BOOLEAN_FLAG -> null;

            // Any other MetricType constant gets no threshold, and PredictionEngine then reports
            // no time warning.
            default -> null;
        };
    }
}
