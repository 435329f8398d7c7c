/*
 * Reads a Create threshold switch into a readout. The stock level is given as a percentage between
 * the switch's min and max levels. The readout also carries the raw amounts, the two thresholds
 * and a metric type chosen from what the switch is watching.
 */
package com.alsator.util;

import com.alsator.data.MetricType;
import com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity;

import net.minecraft.util.Mth;

public final class StockpileSwitchMetrics {
    private StockpileSwitchMetrics() {
    }

    public static Readout read(ThresholdSwitchBlockEntity be) {
        // Negative levels are clamped to zero before any percentage is worked out.
        float minLevel = Math.max(0, be.getMinLevel());
        float stockLevel = Math.max(0, be.getStockLevel());
        float maxLevel = Math.max(0, be.getMaxLevel());

        // offWhenBelow and onWhenAbove are carried as the lower and upper thresholds, in the same
        // units as the raw levels.
        return new Readout(
                percentOfRange(stockLevel, minLevel, maxLevel),
                stockLevel,
                minLevel,
                maxLevel,
                be.offWhenBelow,
                be.onWhenAbove,
                detectMetricType(be)
        );
    }

    private static MetricType detectMetricType(ThresholdSwitchBlockEntity be) {
        // Item targets map to item counts and fluid targets to millibuckets. Every other target
        // type falls back to GENERIC.
        return switch (be.getTypeOfCurrentTarget()) {
            case ITEM -> MetricType.ITEM_COUNT;
            case FLUID -> MetricType.FLUID_MB;
            default -> MetricType.GENERIC;
        };
    }

    /**
     * A range of 0.001 or less gives 0%. Otherwise the result is clamped to 0 to 100. Example: min
     * 0 and max 1000 give 25% for stock 250 and 100% for stock 1200.
     */
    private static float percentOfRange(float value, float minLevel, float maxLevel) {
        float range = maxLevel - minLevel;
        if (range <= 0.001f) {
            return 0.0f;
        }
        return Mth.clamp(((value - minLevel) * 100.0f) / range, 0.0f, 100.0f);
    }

    public record Readout(float fillPercent, float currentAmount, float minAmount, float capacityAmount,
                          float lowerThreshold, float upperThreshold, MetricType amountMetricType) {
        /**
         * The thresholds use the same min-to-max mapping as the fill percentage, so both can be
         * drawn on one scale.
         */
        public float lowerThresholdPercent() {
            return StockpileSwitchMetrics.percentOfRange(lowerThreshold, minAmount, capacityAmount);
        }

        public float upperThresholdPercent() {
            return StockpileSwitchMetrics.percentOfRange(upperThreshold, minAmount, capacityAmount);
        }
    }
}
