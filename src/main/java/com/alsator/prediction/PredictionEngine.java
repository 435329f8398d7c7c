/*
 * Produces a trend forecast for one metric series. It pulls a recent window of samples from the
 * store, optionally EMA-smooths it, fits a line with LinearRegression, and asks ThresholdResolver
 * which bound the trend is heading for. The crossing point is then converted into seconds. Results
 * are cached per series key in a shared concurrent map and reused while the store's recent-data
 * hash is unchanged and fewer than RECOMPUTE_INTERVAL ticks have passed; invalidate and clearAll
 * drop entries so the next call refits.
 */
package com.alsator.prediction;

import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Coordinates regression + threshold resolution, with a per-key cache so cheap re-reads
 * don't re-run the math.
 */
public final class PredictionEngine {

    /** Minimum sample count before we trust the fit at all. */
    public static final int MIN_SAMPLES = 10;
    /** Below this R^2, the result is reported as unreliable. */
    public static final double MIN_R_SQUARED = 0.2;
    /** Re-fit only when this many ticks have passed or the data hash changed. */
    public static final long RECOMPUTE_INTERVAL = 20L;

    private PredictionEngine() {}

    /**
     * This map is static and shared by every caller. Entries leave only through invalidate or
     * clearAll, and each put replaces the previous result for its key.
     */
    private static final ConcurrentHashMap<String, PredictionResult> cache = new ConcurrentHashMap<>();

    /**
     * @param seriesKey   stable cache key for this metric instance
     * @param store       live time-series ring buffer
     * @param type        metric kind (drives threshold resolution)
     * @param config      prediction knobs; null uses defaults
     * @param settings    display settings used to size the auto-window and horizon
     * @param gameTick    current tick (used for cache age)
     * @param target      user-target threshold, or NaN
     * @return result, or {@code null} when there isn't enough data yet, the metric is a boolean
     *         flag, or the regression is degenerate
     */
    public static PredictionResult computePrediction(String seriesKey,
                                                     TimeSeriesStore store,
                                                     MetricType type,
                                                     PredictionConfig config,
                                                     StatsDisplaySettings settings,
                                                     long gameTick,
                                                     double target) {
        if (type == MetricType.BOOLEAN_FLAG) return null;

        final int count = store.getSampleCount();
        if (count < MIN_SAMPLES) return null;

        // Cache fast path.
        final PredictionResult last = cache.get(seriesKey);
        if (last != null) {
            final long ageTicks = gameTick - last.computedAtTick();
            final int hashNow = store.getRecentDataHash();
            // Both conditions must hold: a changed hash forces a refit even within 20 ticks, and
            // an old entry is refit even when the data is unchanged. A gameTick earlier than the
            // cached one gives a negative age, which counts as fresh.
            if (ageTicks < RECOMPUTE_INTERVAL && hashNow == last.dataHashAtCompute()) {
                return last;
            }
        }

        // Window: configured samples, or half the visible time range in samples.
        final int windowSampleCount;
        if (config != null && config.getWindowSamples() > 0) {
            // A configured window larger than the available data is cut to the sample count and is
            // not raised to MIN_SAMPLES.
            windowSampleCount = Math.min(config.getWindowSamples(), count);
        } else {
            int rangeSeconds = settings != null
                    ? settings.getTimeRange().getSeconds()
                    : StatsDisplaySettings.TimeRange.FIVE_MIN.getSeconds();
            // Integer.MAX_VALUE stands for an unbounded range and is replaced by the store's own
            // duration; a non-positive result falls back to 300 seconds.
            if (rangeSeconds == Integer.MAX_VALUE) rangeSeconds = store.getDurationSeconds();
            if (rangeSeconds <= 0) rangeSeconds = 300;
            // This is half the range in samples, kept between MIN_SAMPLES and count; count is at
            // least MIN_SAMPLES here, so it never exceeds count. With 300 s at a 4-tick interval
            // (5 samples/s) it is 300·5/2 = 750, and at a 40-tick interval (0.5 samples/s) 75.
            windowSampleCount = Math.max(MIN_SAMPLES,
                    Math.min((int) (rangeSeconds * (20.0 / store.getSampleIntervalTicks()) / 2), count));
        }

        // Pull raw window from the ring.
        final float[] raw = store.getDataWindow(windowSampleCount);

        // EMA smoothing.
        final float alpha = config != null ? config.getSmoothingAlpha() : 1.0f;
        // Without a config alpha is 1, so the raw window is fitted unsmoothed.
        final float[] window = alpha < 1f
                ? LinearRegression.exponentialSmooth(raw, 0, raw.length, alpha)
                : raw;

        final LinearRegression.RegressionCoefficients c = LinearRegression.compute(window, 0, window.length);
        // A degenerate fit returns null to the caller and is not cached, so the next call retries
        // the fit.
        if (c == null) return null;

        // Samples per second (20 ticks per second).
        final double samplesPerSec = 20.0 / store.getSampleIntervalTicks();
        // The slope is per sample; 0.2 per sample at 5 samples/s is 1.0 per second.
        final double slopePerSec = c.slope() * samplesPerSec;

        // Reliability gate.
        final boolean reliable = c.rSquared() >= MIN_R_SQUARED && windowSampleCount >= MIN_SAMPLES;

        // Threshold resolution and time-to-reach. solveForX works in sample-index space.
        final ThresholdResolver.Threshold thr = ThresholdResolver.resolve(
                type, c.slope() > 0, target);
        boolean hasThr = false;
        double secondsToThr = Double.NaN;
        String label = "";
        double threshold = Double.NaN;

        // A nearly flat slope skips the threshold search entirely, leaving hasThr false and the
        // label empty.
        if (thr != null && Math.abs(c.slope()) > 1e-7) {
            final double targetSampleIndex = LinearRegression.solveForX(
                    c.slope(), c.intercept(), thr.value());
            // Samples past the latest one (index N-1) until the line hits the target.
            final double samplesAhead = targetSampleIndex - (window.length - 1);
            // With a 100-sample window, a line that hits the target at index 149 is 50 samples
            // ahead, which is 10 seconds at 5 samples/s.
            final double secs = samplesAhead / samplesPerSec;
            final int maxSeconds = config != null ? config.getMaxPredictionSeconds() : 600;
            // Target already crossed: report 0.
            if (secs > 0 && secs < maxSeconds) {
                // A crossing at or beyond maxSeconds matches neither branch, so the result carries
                // no threshold.
                hasThr = true;
                secondsToThr = secs;
                label = thr.label();
                threshold = thr.value();
            } else if (secs <= 0) {
                hasThr = true;
                secondsToThr = 0.0;
                label = thr.label() + " (now)";
                threshold = thr.value();
            }
        }

        // Visualization horizon, bounded by prediction ratio and the max prediction time.
        final float horizonRatio = settings != null ? settings.getPredictionRatio() : 0.5f;
        // The horizon is the window size times the ratio, capped at the max prediction time in
        // samples and never below 1; a 750-sample window at ratio 0.5 with a 3000-sample cap gives
        // 375.
        final int horizonSamples = Math.max(1, Math.min((int) (windowSampleCount * horizonRatio),
                (int) (config != null ? config.getMaxPredictionSeconds() * samplesPerSec : 600 * samplesPerSec)));

        // count − windowSampleCount is where the window starts within the full series. The stored
        // hash is read again here and is what later calls compare against.
        final PredictionResult result = new PredictionResult(
                c.slope(),
                slopePerSec,
                c.intercept(),
                c.rSquared(),
                c.standardError(),
                reliable,
                windowSampleCount,
                hasThr,
                label,
                secondsToThr,
                threshold,
                c.Sxx(),
                c.xBar(),
                count - windowSampleCount,
                windowSampleCount,
                horizonSamples,
                gameTick,
                store.getRecentDataHash()
        );
        cache.put(seriesKey, result);
        return result;
    }

    public static void invalidate(String key) { cache.remove(key); }
    public static void clearAll() { cache.clear(); }
}
