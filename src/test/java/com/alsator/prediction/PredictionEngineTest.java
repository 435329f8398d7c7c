package com.alsator.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import org.junit.jupiter.api.Test;

/** The trend line on stats graphs: fit the recent window, time the crossing of the metric's threshold. */
class PredictionEngineTest {

    private static TimeSeriesStore rising(int samples) {
        TimeSeriesStore store = new TimeSeriesStore(TimeSeriesStore.DEFAULT_PANEL_CAPACITY);
        for (int i = 0; i < samples; i++) {
            store.addSampleDirect(i);
        }
        return store;
    }

    @Test
    void aFillingStoreIsPredictedFullAtTheLineCrossing() {
        PredictionEngine.clearAll();
        TimeSeriesStore store = rising(50);
        PredictionResult result = PredictionEngine.computePrediction("fill", store, MetricType.FILL_LEVEL,
                null, null, 100L, Double.NaN);
        assertEquals(1.0, result.slopePerSecond(), 1e-9);
        assertTrue(result.isRenderable());
        assertEquals("Storage full", result.thresholdLabel());
        assertEquals(51.0, result.secondsToThreshold(), 1e-6, "index 100 is 51 samples past the last");
        assertTrue(result.hasTimeWarning());
        assertSame(result, PredictionEngine.computePrediction("fill", store, MetricType.FILL_LEVEL,
                null, null, 110L, Double.NaN), "an unchanged series is served from the cache");

        PredictionResult target = PredictionEngine.computePrediction("target", store, MetricType.FILL_LEVEL,
                null, null, 100L, 40.0);
        assertEquals("Target reached (now)", target.thresholdLabel());
        assertEquals(0.0, target.secondsToThreshold());
    }

    @Test
    void aStoreSampledEveryFortyTicksIsTimedAtHalfASamplePerSecond() {
        PredictionEngine.clearAll();
        TimeSeriesStore store = rising(50);
        store.setSampleIntervalTicks(40);
        PredictionResult result = PredictionEngine.computePrediction("slow", store, MetricType.FILL_LEVEL,
                null, null, 100L, Double.NaN);
        assertEquals(0.5, result.slopePerSecond(), 1e-9);
        assertEquals(102.0, result.secondsToThreshold(), 1e-6, "51 samples two seconds apart");
    }

    @Test
    void noPredictionForFlagsOrTooFewSamples() {
        PredictionEngine.clearAll();
        assertNull(PredictionEngine.computePrediction("flag", rising(50), MetricType.BOOLEAN_FLAG, null, null, 0L, Double.NaN));
        assertNull(PredictionEngine.computePrediction("short", rising(PredictionEngine.MIN_SAMPLES - 1),
                MetricType.FILL_LEVEL, null, null, 0L, Double.NaN));
        PredictionResult rising = PredictionEngine.computePrediction("energy", rising(50), MetricType.ENERGY_FE,
                null, null, 0L, Double.NaN);
        assertEquals("", rising.thresholdLabel(), "rising energy has nothing to warn of");
        assertTrue(!rising.hasTimeWarning());
    }
}
