/*
 * Holds the safety clutch configuration: trip threshold percent, re-arm gap, mode and an enabled
 * flag. Setters clamp the numbers, and the same NBT form is used for saving and for buffer
 * transfer.
 */
package com.alsator.blockentity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

public class SafetyClutchSettings {

    /**
     * Defaults are a trip at 80%, re-arming below 75%, latch mode, and enabled.
     */
    private float threshold = 80f;
    private float hysteresis = 5f;
    private ClutchMode mode = ClutchMode.LATCH;
    private boolean enabled = true;

    public enum ClutchMode {
        AUTO_RESET("create_stats.safety_clutch.mode.auto_reset"),
        LATCH("create_stats.safety_clutch.mode.latch");

        private final String translationKey;

        ClutchMode(String translationKey) {
            this.translationKey = translationKey;
        }

        public String getDisplayName() {
            return Component.translatable(translationKey).getString();
        }

        /**
         * Cycles in declared order: AUTO_RESET goes to LATCH, and LATCH wraps back to AUTO_RESET.
         */
        public ClutchMode next() {
            ClutchMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    public SafetyClutchSettings() {}

    public float getThreshold() { return threshold; }
    public void setThreshold(float t) {
        // NaN or infinite input is ignored and the old value kept; otherwise it is clamped to 5 to
        // 100, so 150 becomes 100.
        if (!Float.isFinite(t)) return;
        threshold = Math.max(5f, Math.min(100f, t));
    }
    public float getHysteresis() { return hysteresis; }
    public void setHysteresis(float h) {
        if (!Float.isFinite(h)) return;
        // Clamped to 0 to 20 after the same finite check, so 30 becomes 20.
        hysteresis = Math.max(0f, Math.min(20f, h));
    }

    /**
     * Auto-reset re-arms only when stress is below this value; for example, 80 - 5 = 75.
     */
    public float getRearmBelow() { return threshold - hysteresis; }

    public ClutchMode getMode() { return mode; }
    public void setMode(ClutchMode m) { mode = m; }

    public void cycleMode() {
        mode = mode.next();
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean e) { enabled = e; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("Threshold", threshold);
        tag.putFloat("Hysteresis", hysteresis);
        tag.putString("Mode", mode.name());
        tag.putBoolean("Enabled", enabled);
        return tag;
    }

    /**
     * Missing keys keep the defaults, and numbers pass through the clamping setters. A missing or
     * unknown Mode string makes valueOf throw, which keeps LATCH.
     */
    public static SafetyClutchSettings load(CompoundTag tag) {
        SafetyClutchSettings s = new SafetyClutchSettings();
        if (tag.contains("Threshold")) {
            s.setThreshold(tag.getFloat("Threshold"));
        }
        if (tag.contains("Hysteresis")) {
            s.setHysteresis(tag.getFloat("Hysteresis"));
        }
        try {
            s.mode = ClutchMode.valueOf(tag.getString("Mode"));
        } catch (Exception ignored) {}
        if (tag.contains("Enabled")) {
            s.enabled = tag.getBoolean("Enabled");
        }
        return s;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeNbt(save());
    }

    public static SafetyClutchSettings decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        // A null tag gives default settings.
        return tag != null ? load(tag) : new SafetyClutchSettings();
    }
}
