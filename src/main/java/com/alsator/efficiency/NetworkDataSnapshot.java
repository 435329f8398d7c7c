/*
 * Reads a display panel's data channels, picks out the stress, capacity, percentage, remaining,
 * speed and overstress channels by key suffix, and copies their latest values plus windowed
 * statistics into an object of public fields. Within this code, fromPanel is the only way to get
 * an instance. It returns null until both the stress and capacity channels exist and each holds at
 * least 20 samples. Missing optional channels fall back to values derived from stress and
 * capacity, or to zero.
 */
package com.alsator.efficiency;

import com.alsator.blockentity.StatsDisplayPanelBE;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Snapshot of the current network state, built from
 * DataChannel ring buffer aggregates.
 */
public class NetworkDataSnapshot {

    // ── Instantaneous values ──
    public float stressSU;
    public float capacitySU;
    public float stressPct;
    public float remainingSU;
    public float rpm;
    public boolean isOverstressed;

    // ── 120-sample window aggregates ──
    public float rpmAvg;
    public float rpmStdDev;
    public float rpmMax;
    public float stressAvg;
    public float stressStdDev;
    public float stressRateOfChange;

    // ── Overstress duty cycle ──
    public float overstressRate;

    // ── Computed at tick ──
    public long computedAtTick;

    /**
     * Private so that instances come from fromPanel.
     */
    private NetworkDataSnapshot() { }

    /**
     * Build a snapshot from display panel channels. Returns null if
     * network stress/capacity data is unavailable or too short.
     */
    @Nullable
    public static NetworkDataSnapshot fromPanel(StatsDisplayPanelBE panel) {
        Map<String, StatsDisplayPanelBE.DataChannel> channels = panel.getAllChannels();

        // Each lookup returns the first entry in map iteration order whose key ends with the
        // suffix, so if several channels share a suffix, which one is used depends on that order.
        StatsDisplayPanelBE.DataChannel stressSu = findChannelBySuffix(channels, "_auto_stress_su");
        StatsDisplayPanelBE.DataChannel capacity = findChannelBySuffix(channels, "_auto_capacity_su");
        StatsDisplayPanelBE.DataChannel stressPct = findChannelBySuffix(channels, "_auto_stress_pct");
        StatsDisplayPanelBE.DataChannel remaining = findChannelBySuffix(channels, "_auto_remaining_su");
        StatsDisplayPanelBE.DataChannel rpmCh = findChannelBySuffix(channels, "_auto_rpm");
        StatsDisplayPanelBE.DataChannel overstressCh = findChannelBySuffix(channels, "_auto_overstressed");

        if (stressSu == null || capacity == null) {
            return null; // network data unavailable
        }

        // Need at least 20 samples for meaningful aggregates
        if (stressSu.getStore().getSampleCount() < 20 || capacity.getStore().getSampleCount() < 20) {
            return null;
        }

        // Window size in samples, passed to the store's average, deviation and max methods below.
        int window = 120;

        NetworkDataSnapshot snap = new NetworkDataSnapshot();
        snap.stressSU = stressSu.getStore().getLatestValue();
        snap.capacitySU = capacity.getStore().getLatestValue();
        // Fallback example: stress 256 over capacity 1024 gives 25; a capacity of zero gives 0
        // instead of dividing by zero.
        snap.stressPct = stressPct != null
                ? stressPct.getStore().getLatestValue()
                : (snap.capacitySU > 0 ? (snap.stressSU / snap.capacitySU) * 100f : 0f);
        // The fallback clamps at zero, so stress 1200 over capacity 1024 gives 0 rather than -176.
        snap.remainingSU = remaining != null
                ? remaining.getStore().getLatestValue()
                : Math.max(0, snap.capacitySU - snap.stressSU);
        snap.rpm = rpmCh != null ? rpmCh.getStore().getLatestValue() : 0f;
        // The flag is stored as a float: values at or above 0.5 count as true, and a missing
        // channel counts as false.
        snap.isOverstressed = overstressCh != null && overstressCh.getStore().getLatestValue() >= 0.5f;

        // Windowed aggregates from ring buffers
        snap.rpmAvg = rpmCh != null ? rpmCh.getStore().getAverageWindow(window) : 0f;
        snap.rpmStdDev = rpmCh != null ? rpmCh.getStore().getStdDevWindow(window) : 0f;
        snap.rpmMax = rpmCh != null ? rpmCh.getStore().getMaxWindow(window) : 0f;
        snap.stressAvg = stressSu.getStore().getAverageWindow(window);
        snap.stressStdDev = stressSu.getStore().getStdDevWindow(window);

        // The sign is dropped, so rising and falling stress over the last 30 samples give the same
        // magnitude.
        float stressRate = stressSu.getStore().getAvgRateOfChange(30);
        snap.stressRateOfChange = Math.abs(stressRate);

        // Overstress duty cycle over up to 600 samples
        if (overstressCh != null) {
            // Capped at 600 samples; the rate is the fraction at or above 0.5, e.g. 150 set out of
            // 600 gives 0.25.
            int sampleCount = Math.min(600, overstressCh.getStore().getSampleCount());
            float[] data = overstressCh.getStore().getDataWindow(sampleCount);
            int over = 0;
            for (float value : data) {
                if (value >= 0.5f) over++;
            }
            // Guards against an empty window, which would otherwise divide by zero.
            snap.overstressRate = data.length > 0 ? (float) over / data.length : 0f;
        } else {
            snap.overstressRate = 0f;
        }

        // Falls back to tick 0 when the panel has no level.
        snap.computedAtTick = panel.getLevel() != null ? panel.getLevel().getGameTime() : 0L;
        return snap;
    }

    private static StatsDisplayPanelBE.DataChannel findChannelBySuffix(
            Map<String, StatsDisplayPanelBE.DataChannel> channels, String suffix) {
        for (var entry : channels.entrySet()) {
            if (entry.getKey().endsWith(suffix)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
