/*
 * Holds the clutch's configuration: a stress band with separate lower/upper pairs for SU and
 * percentage modes, an RPM range, and an enabled flag. limitMode selects which pair the generic
 * bound getters and setters use, so switching modes exposes the other pair unchanged. Each setter
 * clamps into its range, and when a new value crosses its partner it drags the partner along, so
 * lower never exceeds upper. save() writes both pairs plus the active pair under generic keys.
 * load() prefers the per-mode keys and falls back to older single-pair or single-limit keys, and
 * encode/decode carry that tag over the network.
 */
package com.alsator.blockentity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * Configuration settings for the Auto-Transmission Clutch.
 * Controls stress thresholds and speed limits.
 */
public class AutoTransmissionClutchSettings {
    
    /**
     * getDisplayName resolves the translation key on every call rather than caching the text.
     */
    public enum LimitMode {
        SU("create_stats.limit_mode.su"),
        PERCENTAGE("create_stats.limit_mode.percentage");
        
        private final String translationKey;
        
        LimitMode(String translationKey) {
            this.translationKey = translationKey;
        }
        
        public String getDisplayName() {
            return Component.translatable(translationKey).getString();
        }
        
        public LimitMode next() {
            LimitMode[] values = values();
            // With two constants this simply toggles between SU and PERCENTAGE.
            return values[(this.ordinal() + 1) % values.length];
        }
    }
    
    // ========================================
    // Limit Settings
    // ========================================
    
    private LimitMode limitMode = LimitMode.PERCENTAGE;
    /**
     * These clamping limits apply to both bounds of a pair; SU allows 1–65536 and percentage
     * allows 1–100.
     */
    private static final float SU_MIN = 1.0f;
    private static final float SU_MAX = 65536.0f;
    private static final float PCT_MIN = 1.0f;
    private static final float PCT_MAX = 100.0f;
    /**
     * Initial bands are SU 128–256 and percentage 50–80; both pairs are always kept, whichever
     * mode is active.
     */
    private float suLowerBound = 128.0f;
    private float suUpperBound = 256.0f;
    private float percentageLowerBound = 50.0f;
    private float percentageUpperBound = 80.0f;
    
    // ========================================
    // Speed Control Settings
    // ========================================
    
    private float minimumRPM = 16.0f;
    /**
     * Starts at 16–256 RPM; the setters keep both values in 1–256 with minimum ≤ maximum.
     */
    private float maximumRPM = 256.0f;
    private boolean enabled = true;
    
    // Getters and setters
    
    public LimitMode getLimitMode() { return limitMode; }
    /**
     * Only changes which pair is active; no value is converted between SU and percentage.
     */
    public void setLimitMode(LimitMode limitMode) { this.limitMode = limitMode; }
    public void cycleLimitMode() { this.limitMode = this.limitMode.next(); }
    
    /**
     * Get the lower stress band bound for the current display mode.
     */
    public float getLowerBound() { return limitMode == LimitMode.PERCENTAGE ? percentageLowerBound : suLowerBound; }
    
    /**
     * Set the lower stress band bound for the current display mode.
     */
    public void setLowerBound(float value) {
        // Example in percentage mode with band 50–80: setLowerBound(90) stores 90 and raises the
        // upper bound to 90, while setLowerBound(0) stores 1.
        if (limitMode == LimitMode.PERCENTAGE) {
            percentageLowerBound = clampLower(value, LimitMode.PERCENTAGE);
            if (percentageLowerBound > percentageUpperBound) percentageUpperBound = percentageLowerBound;
        } else {
            suLowerBound = clampLower(value, LimitMode.SU);
            if (suLowerBound > suUpperBound) suUpperBound = suLowerBound;
        }
    }
    
    /**
     * Get the upper stress band bound for the current display mode.
     */
    public float getUpperBound() { return limitMode == LimitMode.PERCENTAGE ? percentageUpperBound : suUpperBound; }
    
    /**
     * Set the upper stress band bound for the current display mode.
     */
    public void setUpperBound(float value) {
        if (limitMode == LimitMode.PERCENTAGE) {
            percentageUpperBound = clampUpper(value, LimitMode.PERCENTAGE);
            // Example with band 50–80: setUpperBound(30) stores 30 and drops the lower bound to
            // 30. In SU mode, 100000 is clamped to 65536.
            if (percentageUpperBound < percentageLowerBound) percentageLowerBound = percentageUpperBound;
        } else {
            suUpperBound = clampUpper(value, LimitMode.SU);
            if (suUpperBound < suLowerBound) suLowerBound = suUpperBound;
        }
    }
    
    /**
     * Returns the current upper stress limit.
     */
    public float getLimitValue() { return getUpperBound(); }
    
    /**
     * Updates the current upper stress limit.
     */
    public void setLimitValue(float value) { setUpperBound(value); }

    /**
     * Reads the percentage pair whatever the current mode is.
     */
    public float getPercentageLowerBound() { return percentageLowerBound; }
    public float getPercentageUpperBound() { return percentageUpperBound; }
    public void setPercentageBand(float lower, float upper) {
        // Switches the mode first, then sets both bounds; reversed input such as (90, 40) becomes
        // 90–90 because the upper bound gives way.
        limitMode = LimitMode.PERCENTAGE;
        setBoundsForMode(LimitMode.PERCENTAGE, lower, upper);
    }
    
    public float getMinimumRPM() { return minimumRPM; }
    public void setMinimumRPM(float minimumRPM) {
        // Raising the minimum above the maximum drags the maximum up; e.g. min 200 with max 100
        // leaves both at 200.
        this.minimumRPM = Math.max(1.0f, Math.min(256.0f, minimumRPM));
        if (this.minimumRPM > this.maximumRPM) this.maximumRPM = this.minimumRPM;
    }
    
    public float getMaximumRPM() { return maximumRPM; }
    public void setMaximumRPM(float maximumRPM) {
        this.maximumRPM = Math.max(1.0f, Math.min(256.0f, maximumRPM));
        // Lowering the maximum below the minimum pulls the minimum down to match.
        if (this.maximumRPM < this.minimumRPM) this.minimumRPM = this.maximumRPM;
    }
    
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    
    private float getMaxForMode() { return limitMode == LimitMode.PERCENTAGE ? PCT_MAX : SU_MAX; }
    private float getMinForMode() { return limitMode == LimitMode.PERCENTAGE ? PCT_MIN : SU_MIN; }
    /**
     * Both helpers apply the same range. They take the mode explicitly so load() can clamp either
     * pair regardless of limitMode.
     */
    private static float clampLower(float value, LimitMode mode) { return Math.max(mode == LimitMode.PERCENTAGE ? PCT_MIN : SU_MIN, Math.min(mode == LimitMode.PERCENTAGE ? PCT_MAX : SU_MAX, value)); }
    private static float clampUpper(float value, LimitMode mode) { return Math.max(mode == LimitMode.PERCENTAGE ? PCT_MIN : SU_MIN, Math.min(mode == LimitMode.PERCENTAGE ? PCT_MAX : SU_MAX, value)); }
    /**
     * Assigns both bounds before comparing them, so when they cross, the upper bound is raised to
     * the lower.
     */
    private void setBoundsForMode(LimitMode mode, float lower, float upper) {
        if (mode == LimitMode.PERCENTAGE) {
            percentageLowerBound = clampLower(lower, mode);
            percentageUpperBound = clampUpper(upper, mode);
            if (percentageLowerBound > percentageUpperBound) percentageUpperBound = percentageLowerBound;
        } else {
            suLowerBound = clampLower(lower, mode);
            suUpperBound = clampUpper(upper, mode);
            if (suLowerBound > suUpperBound) suUpperBound = suLowerBound;
        }
    }
    
    // NBT serialization
    public CompoundTag save() {
        // LowerBound/UpperBound duplicate the active pair; load() ignores them whenever any
        // per-mode key is present.
        CompoundTag tag = new CompoundTag();
        tag.putString("LimitMode", limitMode.name());
        tag.putFloat("LowerBound", getLowerBound());
        tag.putFloat("UpperBound", getUpperBound());
        tag.putFloat("SULowerBound", suLowerBound);
        tag.putFloat("SUUpperBound", suUpperBound);
        tag.putFloat("PercentageLowerBound", percentageLowerBound);
        tag.putFloat("PercentageUpperBound", percentageUpperBound);
        tag.putFloat("MinimumRPM", minimumRPM);
        tag.putFloat("MaximumRPM", maximumRPM);
        tag.putBoolean("Enabled", enabled);
        return tag;
    }
    
    public static AutoTransmissionClutchSettings load(CompoundTag tag) {
        AutoTransmissionClutchSettings settings = new AutoTransmissionClutchSettings();
        // A new instance starts in PERCENTAGE mode. Resetting to SU here means a tag with a
        // missing or unknown LimitMode loads as SU.
        settings.limitMode = LimitMode.SU; // default fallback
        try { settings.limitMode = LimitMode.valueOf(tag.getString("LimitMode")); } catch (Exception ignored) {}
        boolean restoredBounds = false;
        // Per-mode bounds take precedence; legacy LowerBound/UpperBound apply only to the current mode
        boolean hasModeBounds = tag.contains("SULowerBound") || tag.contains("SUUpperBound")
            || tag.contains("PercentageLowerBound") || tag.contains("PercentageUpperBound");
        // Each per-mode key that is present is clamped on its own, and the pairs are then
        // reordered by raising the upper bound. Per-mode keys that are absent keep their defaults.
        if (hasModeBounds) {
            if (tag.contains("SULowerBound")) {
                settings.suLowerBound = clampLower(tag.getFloat("SULowerBound"), LimitMode.SU);
                restoredBounds = true;
            }
            if (tag.contains("SUUpperBound")) {
                settings.suUpperBound = clampUpper(tag.getFloat("SUUpperBound"), LimitMode.SU);
                restoredBounds = true;
            }
            if (tag.contains("PercentageLowerBound")) {
                settings.percentageLowerBound = clampLower(tag.getFloat("PercentageLowerBound"), LimitMode.PERCENTAGE);
                restoredBounds = true;
            }
            if (tag.contains("PercentageUpperBound")) {
                settings.percentageUpperBound = clampUpper(tag.getFloat("PercentageUpperBound"), LimitMode.PERCENTAGE);
                restoredBounds = true;
            }
            if (settings.suLowerBound > settings.suUpperBound) settings.suUpperBound = settings.suLowerBound;
            if (settings.percentageLowerBound > settings.percentageUpperBound) settings.percentageUpperBound = settings.percentageLowerBound;
        }

        // Runs only when no per-mode key was found. It goes through the mode-aware setters, so
        // legacy values land in the loaded mode's pair only and the other pair keeps its defaults.
        if (!restoredBounds) {
            // Prefer explicit legacy lower/upper if present.
            if (tag.contains("LowerBound")) settings.setLowerBound(tag.getFloat("LowerBound"));
            // Single-threshold saves: LimitValue becomes the upper threshold,
            // with the lower threshold set 25% below it.
            else if (tag.contains("LimitValue")) {
                // Example: LimitValue 100 in percentage mode gives an upper bound of 100 and a
                // lower bound of 75. In SU mode, 100 first drags the default lower bound of 128
                // down to 100, then the lower bound is set to 75.
                settings.setUpperBound(tag.getFloat("LimitValue"));
                settings.setLowerBound(settings.getUpperBound() * 0.75f);
            }
            // Applied after the lower bound, so an UpperBound below the restored lower bound pulls
            // the lower bound down to match.
            if (tag.contains("UpperBound")) settings.setUpperBound(tag.getFloat("UpperBound"));
        }
        // Minimum is restored before maximum, so stored values of 100 and 50 end as 50–50 because
        // the maximum setter pulls the minimum down.
        if (tag.contains("MinimumRPM")) settings.setMinimumRPM(tag.getFloat("MinimumRPM"));
        if (tag.contains("MaximumRPM")) settings.setMaximumRPM(tag.getFloat("MaximumRPM"));
        if (tag.contains("Enabled")) settings.enabled = tag.getBoolean("Enabled");
        return settings;
    }
    
    // Network serialization
    public void encode(FriendlyByteBuf buf) { buf.writeNbt(save()); }
    public static AutoTransmissionClutchSettings decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        // A null tag gives defaults in PERCENTAGE mode, unlike load()'s SU fallback.
        return tag != null ? load(tag) : new AutoTransmissionClutchSettings();
    }
}
