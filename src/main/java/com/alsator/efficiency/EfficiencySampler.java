/*
 * Turns a display panel's recorded stress, capacity, RPM and overstress channels into one
 * EfficiencyInputs value for grading. Channels are found by key suffix, and each channel's store
 * supplies latest values, window averages, maxima, standard deviations and a raw window of
 * samples. Stress and capacity are required. RPM and overstress are optional, and the values
 * derived from them are flagged unknown when they are absent. Every call recomputes its result
 * from scratch and keeps no state.
 */
package com.alsator.efficiency;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.TimeSeriesStore;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Derives {@link EfficiencyInputs} from a connected panel's recorded {@code _auto_*}
 * channels.
 *
 * <p>A value is only emitted once the stress and capacity channels each have
 * {@link #MIN_SAMPLES} samples — a younger panel cannot be graded honestly.
 */
public final class EfficiencySampler {

    /**
     * WINDOW is the sample count used for the peak, mean and deviation statistics.
     * OVERSTRESS_WINDOW caps how many overstress samples are scanned for runs.
     */
    private static final int WINDOW = 120;
    private static final int OVERSTRESS_WINDOW = 600;
    private static final int MIN_SAMPLES = 20;
    private static final int MIN_CV_SAMPLES = 12;
    /** Below this mean RPM, a CV is numerically unstable and meaningless. */
    private static final float MIN_MEANINGFUL_RPM = 1f;
    /** Booleans are recorded as 0/1 floats; anything at or above this is true. */
    private static final float TRUE_THRESHOLD = 0.5f;

    private EfficiencySampler() {
    }

    /** Build the current inputs from a panel, or {@code null} if it cannot be graded honestly. */
    @Nullable
    public static EfficiencyInputs fromPanel(StatsDisplayPanelBE panel) {
        var channels = panel.getAllChannels();
        var stress = findBySuffix(channels, "_auto_stress_su");
        var capacity = findBySuffix(channels, "_auto_capacity_su");

        // Without stress and capacity channels the panel cannot be graded.
        if (stress == null || capacity == null)
            return null;

        var stressStore = stress.getStore();
        var capacityStore = capacity.getStore();
        if (stressStore.getSampleCount() < MIN_SAMPLES
                || capacityStore.getSampleCount() < MIN_SAMPLES)
            return null;

        var rpm = findBySuffix(channels, "_auto_rpm");
        var overstressed = findBySuffix(channels, "_auto_overstressed");

        float capacitySU = capacityStore.getLatestValue();
        float stressSU = stressStore.getLatestValue();
        // U is the load ratio: 300 SU of stress on 400 SU of capacity gives 0.75. Zero capacity
        // gives 0 instead of dividing by zero.
        float u = capacitySU > 0f ? stressSU / capacitySU : 0f;
        float peakStressSU = stressStore.getMaxWindow(WINDOW);

        float meanStress = stressStore.getAverageWindow(WINDOW);
        boolean stressCvKnown = stressStore.getSampleCount() >= MIN_CV_SAMPLES && meanStress > 0f;
        // The CV is the standard deviation divided by the mean, so a deviation of 5 SU around a
        // mean of 50 SU gives 0.1. A zero mean leaves the CV unknown and 0.
        float stressCv = stressCvKnown ? stressStore.getStdDevWindow(WINDOW) / meanStress : 0f;

        float meanRpm = rpm != null ? rpm.getStore().getAverageWindow(WINDOW) : 0f;
        // A CV near zero RPM is huge but meaningless, so it is not known.
        boolean rpmCvKnown = rpm != null && rpm.getStore().getSampleCount() >= MIN_CV_SAMPLES
                && meanRpm >= MIN_MEANINGFUL_RPM;
        // This is evaluated only when rpmCvKnown is true, which already ensures rpm is non-null
        // and the mean is at least 1.
        float rpmCv = rpmCvKnown ? rpm.getStore().getStdDevWindow(WINDOW) / meanRpm : 0f;

        boolean overstressedNow = overstressed != null
                ? overstressed.getStore().getLatestValue() >= TRUE_THRESHOLD
                : u >= 1f; // fallback when there is no overstress channel

        // Resilience is known whenever the overstress history has samples.
        float longestRunSeconds = 0f;
        float overstressRate = 0f;
        boolean resilienceKnown = false;
        if (overstressed != null) {
            var ovStore = overstressed.getStore();
            // Scans at most the last 600 samples, or fewer when the store holds fewer.
            int overstressKnownSamples = Math.min(OVERSTRESS_WINDOW, ovStore.getSampleCount());
            float[] window = ovStore.getDataWindow(overstressKnownSamples);
            if (window != null && window.length > 0) {
                // Minecraft runs 20 ticks per second, so a 40-tick interval gives 2 seconds per
                // sample. The max with 1 keeps a zero or negative interval from producing 0
                // seconds.
                float secondsPerSample = Math.max(1, ovStore.getSampleIntervalTicks()) / 20f;
                int run = 0;
                int longest = 0;
                int count = 0;
                // Counts the true samples and the longest unbroken run of them. For 0,1,1,0,1 the
                // longest run is 2 and the count is 3; at 2 seconds per sample that gives a
                // longest run of 4 seconds and a rate of 3/5 = 0.6.
                for (float v : window) {
                    if (v >= TRUE_THRESHOLD) {
                        run++;
                        count++;
                        if (run > longest)
                            longest = run;
                    } else {
                        run = 0;
                    }
                }
                longestRunSeconds = longest * secondsPerSample;
                overstressRate = (float) count / window.length;
                resilienceKnown = true;
            }
        }

        // Game time falls back to 0 when the panel has no level.
        return new EfficiencyInputs(
                capacitySU,
                stressSU,
                peakStressSU,
                stressCv,
                stressCvKnown,
                rpmCv,
                rpmCvKnown,
                overstressedNow,
                longestRunSeconds,
                resilienceKnown,
                overstressRate,
                resilienceKnown,
                panel.getLevel() != null ? panel.getLevel().getGameTime() : 0L);
    }

    @Nullable
    private static StatsDisplayPanelBE.DataChannel findBySuffix(
            Map<String, StatsDisplayPanelBE.DataChannel> channels, String suffix) {
        // Returns the first channel whose key ends with the suffix, in the map's iteration order,
        // so when several keys match, that order decides which one wins. No match returns null.
        for (var entry : channels.entrySet()) {
            if (entry.getKey().endsWith(suffix))
                return entry.getValue();
        }
        return null;
    }
}
