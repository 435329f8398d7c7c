/*
 * Ranks a dashboard channel by adding independent terms from its alert flags and its
 * TimeSeriesStore into one float. Higher scores are more display-worthy. The sample and rate terms
 * are capped, and the metric weight comes from a fixed table.
 */
package com.alsator.dashboard;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;

/**
 * Scores data channels for dashboard panel priority.
 * Highest score = most likely to be displayed on panels.
 *
 * Priority scoring (additive):
 *   - Alert triggered: +1000 (override — always top)
 *   - Alert enabled (configured): +100
 *   - Sample count: +1 per 10 samples, max +200
 *   - Metric type relevance: +10 to +80
 *   - Rate of change magnitude: +0 to +50 (bigger = more interesting)
 */
public final class ChannelPriorityScorer {

    private ChannelPriorityScorer() {}

    /**
     * Worked example: a triggered and enabled alert, 500 samples, STRESS_PERCENT and a rate of -3
     * score 1000 + 100 + 50 + 80 + 15 = 1245.
     */
    public static float computePriority(StatsDisplayPanelBE.DataChannel channel) {
        float score = 0;
        TimeSeriesStore store = channel.getStore();

        // Alert override — triggered alerts always top the list
        if (channel.isAlertTriggered()) {
            // The non-alert terms total at most 100 + 200 + 80 + 50 = 430, so any triggered
            // channel outranks every untriggered one.
            score += 1000;
        }

        // Alert enabled (anticipating issues)
        if (channel.isAlertEnabled()) {
            score += 100;
        }

        // Sample count — more data = more interesting
        score += Math.min(200, store.getSampleCount() / 10f);

        // Metric type relevance — higher-value metrics ranked higher
        score += getMetricTypePriority(store.getMetricType());

        // Rate of change — dynamic channels are more interesting
        score += Math.min(50, Math.abs(store.getRateOfChange()) * 5);

        return score;
    }

    /**
     * Metric types not listed fall to 30. ENERGY_FE at 42 ranks below the item-rate types at 45.
     */
    static float getMetricTypePriority(MetricType type) {
        return switch (type) {
            case STRESS_PERCENT -> 80;
            case STRESS_SU      -> 70;
            case FILL_LEVEL     -> 60;
            case HEAT_LEVEL     -> 55;
            case RPM, WATER_SUPPLY, ENERGY_FE_PER_TICK -> 50;
            case ENERGY_FE      -> 42;
            case ITEMS_PER_MIN, ITEMS_PER_SEC -> 45;
            case ITEMS_PER_HR   -> 40;
            case FLUID_MB       -> 35;
            case ITEM_COUNT     -> 25;
            case ENGINE_COUNT   -> 20;
            case REDSTONE_POWER -> 15;
            case BOOLEAN_FLAG   -> 10;
            default             -> 30;
        };
    }
}
