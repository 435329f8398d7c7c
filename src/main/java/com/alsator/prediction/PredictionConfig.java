/*
 * Holds the per-series prediction settings (on/off, window size, EMA alpha, confidence level and
 * horizon cap) and maps the confidence level to a critical value for the interval math. All five
 * fields round-trip through NBT and a network buffer. The setters clamp to their ranges, but load
 * and readFromBuf assign fields directly, so values from a tag or buffer keep whatever was stored.
 */
package com.alsator.prediction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public class PredictionConfig {
    private boolean enabled = false;
    private int windowSamples = 0;  // 0 = auto from timeRange
    private float smoothingAlpha = 0.5f;
    private float confidenceLevel = 0.9f;
    private int maxPredictionSeconds = 600;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public int getWindowSamples() { return windowSamples; }
    public void setWindowSamples(int windowSamples) {
        // Negative sizes become 0, which selects the automatic window.
        this.windowSamples = Math.max(0, windowSamples);
    }

    public float getSmoothingAlpha() { return smoothingAlpha; }
    public void setSmoothingAlpha(float smoothingAlpha) {
        // Clamped to 0..1. A value of 1 makes PredictionEngine skip smoothing, and 0 flattens the
        // smoothed series to its first sample.
        this.smoothingAlpha = Math.max(0f, Math.min(1f, smoothingAlpha));
    }

    public float getConfidenceLevel() { return confidenceLevel; }
    public void setConfidenceLevel(float confidenceLevel) {
        // Kept within 0.5..0.99, so getTCritical never sees a level of 1 or more.
        this.confidenceLevel = Math.max(0.5f, Math.min(0.99f, confidenceLevel));
    }

    public int getMaxPredictionSeconds() { return maxPredictionSeconds; }
    public void setMaxPredictionSeconds(int maxPredictionSeconds) {
        // Bounds the forecast horizon to between one minute and one hour.
        this.maxPredictionSeconds = Math.max(60, Math.min(3600, maxPredictionSeconds));
    }

    /**
     * Critical value for the chosen confidence level:
     *  - 0.95 and above -> 1.96
     *  - 0.90 and above -> 1.645
     *  - else 1.0
     */
    public double getTCritical() {
        // Levels are checked from highest to lowest, so 0.97 gets 1.96 and 0.92 gets 1.645;
        // anything under 0.90, such as 0.8, falls to 1.0.
        if (confidenceLevel >= 0.95f) return 1.96;
        if (confidenceLevel >= 0.90f) return 1.645;
        return 1.0;
    }

    public CompoundTag save() {
        final CompoundTag tag = new CompoundTag();
        // These key names must match load, where any missing key leaves the constructor default in
        // place.
        tag.putBoolean("PredEnabled", enabled);
        tag.putInt("PredWindow", windowSamples);
        tag.putFloat("PredAlpha", smoothingAlpha);
        tag.putFloat("PredConfidence", confidenceLevel);
        tag.putInt("PredMaxSeconds", maxPredictionSeconds);
        return tag;
    }

    public static PredictionConfig load(CompoundTag tag) {
        final PredictionConfig cfg = new PredictionConfig();
        if (tag.contains("PredEnabled")) cfg.enabled = tag.getBoolean("PredEnabled");
        if (tag.contains("PredWindow")) cfg.windowSamples = tag.getInt("PredWindow");
        if (tag.contains("PredAlpha")) cfg.smoothingAlpha = tag.getFloat("PredAlpha");
        if (tag.contains("PredConfidence")) cfg.confidenceLevel = tag.getFloat("PredConfidence");
        if (tag.contains("PredMaxSeconds")) cfg.maxPredictionSeconds = tag.getInt("PredMaxSeconds");
        return cfg;
    }

    public void writeToBuf(FriendlyByteBuf buf) {
        // The buffer carries no names, so this write order must match readFromBuf's read order
        // exactly.
        buf.writeBoolean(enabled);
        buf.writeVarInt(windowSamples);
        buf.writeFloat(smoothingAlpha);
        buf.writeFloat(confidenceLevel);
        buf.writeVarInt(maxPredictionSeconds);
    }

    public static PredictionConfig readFromBuf(FriendlyByteBuf buf) {
        final PredictionConfig cfg = new PredictionConfig();
        cfg.enabled = buf.readBoolean();
        cfg.windowSamples = buf.readVarInt();
        cfg.smoothingAlpha = buf.readFloat();
        cfg.confidenceLevel = buf.readFloat();
        cfg.maxPredictionSeconds = buf.readVarInt();
        return cfg;
    }
}
