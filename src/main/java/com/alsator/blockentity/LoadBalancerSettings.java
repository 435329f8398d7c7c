/*
 * Holds one load balancer's configuration: a limit mode that decides whether the demand bounds are
 * read as stress units or as percentages, a lower/upper bound pair, an RPM range, a left/right
 * output split, a sharing mode and an on/off flag. Setters clamp their input and push the partner
 * value so each pair stays ordered. The bound clamps depend on the current limit mode, so the mode
 * has to be set before the bounds. save/load round-trip every field through an NBT compound, and
 * encode/decode carry that same compound over a network buffer.
 */
package com.alsator.blockentity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * Configurable settings for the Load Balancer.
 * Supports both SU (stress units) and Percentage modes.
 */
public class LoadBalancerSettings {

    // Hard limits (SU)
    private static final float SU_MIN = 1f;
    /**
     * In SU mode the bounds are clamped to 1..65536; in percentage mode they are clamped to
     * 1..100.
     */
    private static final float SU_MAX = 65536f;

    // Hard limits (Percentage)
    private static final float PCT_MIN = 1f;
    private static final float PCT_MAX = 100f;

    /**
     * Limit mode: SU (stress units) or Percentage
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
            LimitMode[] modes = values();
            // Wraps to the first constant after the last, so with two constants this toggles
            // between SU and PERCENTAGE.
            return modes[(this.ordinal() + 1) % modes.length];
        }
    }

    public enum SharingMode {
        STRICT("create_stats.load_balancer.sharing.strict"),
        ELASTIC("create_stats.load_balancer.sharing.elastic");

        private final String translationKey;

        SharingMode(String translationKey) {
            this.translationKey = translationKey;
        }

        public String getDisplayName() {
            return Component.translatable(translationKey).getString();
        }

        public SharingMode next() {
            SharingMode[] modes = values();
            // Same wrap-around as LimitMode.next, so STRICT and ELASTIC alternate.
            return modes[(this.ordinal() + 1) % modes.length];
        }
    }

    /**
     * The default percentage mode with bounds 70..80 matches the values cycleLimitMode restores
     * when it returns to percentage.
     */
    private LimitMode limitMode = LimitMode.PERCENTAGE;

    // Demand thresholds
    private float lowerBound = 70f;
    private float upperBound = 80f;
    private float minimumRPM = 16f;
    private float maximumRPM = 256f;

    // Output balance: left output gets leftSharePct, right gets (100 - leftSharePct).
    private float leftSharePct = 50f;
    /**
     * STRICT by default, and only ELASTIC makes isBorrowingEnabled return true.
     */
    private SharingMode sharingMode = SharingMode.STRICT;

    private boolean enabled = true;

    // ========== Getters & Setters ==========

    public LimitMode getLimitMode() {
        return limitMode;
    }

    /**
     * Unlike cycleLimitMode, this leaves the bounds untouched, so values from the old mode stay
     * until a bound setter clamps them again.
     */
    public void setLimitMode(LimitMode mode) {
        this.limitMode = mode;
    }

    public void cycleLimitMode() {
        // Bounds are reset rather than converted: switching to SU gives 128..256 and switching
        // back gives 70..80, whatever was set before.
        limitMode = limitMode.next();
        // Adjust bounds to sensible defaults for the new mode
        if (limitMode == LimitMode.SU) {
            lowerBound = 128f;
            upperBound = 256f;
        } else {
            lowerBound = 70f;
            upperBound = 80f;
        }
    }

    public float getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(float value) {
        float max = getMaxForMode();
        // Clamps to the mode's range, then lifts the upper bound if needed so lower never exceeds
        // upper. For example, in percentage mode with upper at 80, setLowerBound(150) gives lower
        // 100 and upper 100.
        lowerBound = Math.max(getMinForMode(), Math.min(max, value));
        if (lowerBound > upperBound) {
            upperBound = lowerBound;
        }
    }

    public float getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(float value) {
        float max = getMaxForMode();
        // Mirror of setLowerBound: with lower at 70, setUpperBound(0) clamps to 1 and pulls lower
        // down to 1.
        upperBound = Math.max(getMinForMode(), Math.min(max, value));
        if (upperBound < lowerBound) {
            lowerBound = upperBound;
        }
    }

    public float getMinimumRPM() {
        return minimumRPM;
    }

    public void setMinimumRPM(float value) {
        // RPM is clamped to 1..256 whatever the limit mode, and the maximum is pushed up when the
        // minimum passes it.
        minimumRPM = Math.max(1f, Math.min(256f, value));
        if (minimumRPM > maximumRPM) {
            maximumRPM = minimumRPM;
        }
    }

    public float getMaximumRPM() {
        return maximumRPM;
    }

    public void setMaximumRPM(float value) {
        maximumRPM = Math.max(1f, Math.min(256f, value));
        if (maximumRPM < minimumRPM) {
            minimumRPM = maximumRPM;
        }
    }

    public float getLeftSharePct() {
        return leftSharePct;
    }

    public void setLeftSharePct(float value) {
        // Unlike the bounds, 0 is allowed here, so one output can take everything. The right share
        // is always the remainder, so 30 gives a right share of 70.
        leftSharePct = Math.max(0f, Math.min(100f, value));
    }

    public float getRightSharePct() {
        return 100f - leftSharePct;
    }

    public SharingMode getSharingMode() {
        return sharingMode;
    }

    public void setSharingMode(SharingMode mode) {
        this.sharingMode = mode;
    }

    public void cycleSharingMode() {
        sharingMode = sharingMode.next();
    }

    public boolean isBorrowingEnabled() {
        return sharingMode == SharingMode.ELASTIC;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private float getMaxForMode() {
        return limitMode == LimitMode.PERCENTAGE ? PCT_MAX : SU_MAX;
    }

    private float getMinForMode() {
        return limitMode == LimitMode.PERCENTAGE ? PCT_MIN : SU_MIN;
    }

    // ========== NBT Serialization ==========

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("LimitMode", limitMode.name());
        tag.putFloat("LowerBound", lowerBound);
        tag.putFloat("UpperBound", upperBound);
        tag.putFloat("MinimumRPM", minimumRPM);
        tag.putFloat("MaximumRPM", maximumRPM);
        tag.putFloat("LeftSharePct", leftSharePct);
        tag.putString("SharingMode", sharingMode.name());
        tag.putBoolean("Enabled", enabled);
        return tag;
    }

    public static LoadBalancerSettings load(CompoundTag tag) {
        LoadBalancerSettings settings = new LoadBalancerSettings();
        try {
            // A missing or unknown name makes valueOf throw, which leaves the default PERCENTAGE.
            // The mode is restored first because the bound setters clamp against it.
            settings.limitMode = LimitMode.valueOf(tag.getString("LimitMode"));
        } catch (Exception ignored) {}
        // Stored bounds pass through the setters and are re-clamped. Lower is applied before
        // upper: stored SU 128..256 first lifts upper to 128, then the stored 256 overwrites it.
        if (tag.contains("LowerBound")) settings.setLowerBound(tag.getFloat("LowerBound"));
        if (tag.contains("UpperBound")) settings.setUpperBound(tag.getFloat("UpperBound"));
        // RPM values are likewise re-clamped to 1..256 and kept ordered by their setters.
        if (tag.contains("MinimumRPM")) settings.setMinimumRPM(tag.getFloat("MinimumRPM"));
        if (tag.contains("MaximumRPM")) settings.setMaximumRPM(tag.getFloat("MaximumRPM"));
        if (tag.contains("LeftSharePct")) settings.setLeftSharePct(tag.getFloat("LeftSharePct"));
        try {
            settings.sharingMode = SharingMode.valueOf(tag.getString("SharingMode"));
        } catch (Exception ignored) {}
        if (tag.contains("Enabled")) settings.enabled = tag.getBoolean("Enabled");
        return settings;
    }

    public void encode(FriendlyByteBuf buf) {
        // Sends the whole compound from save, so the wire format is the same as the saved format.
        buf.writeNbt(save());
    }

    public static LoadBalancerSettings decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        // A null compound yields all-default settings.
        return tag != null ? load(tag) : new LoadBalancerSettings();
    }
}
