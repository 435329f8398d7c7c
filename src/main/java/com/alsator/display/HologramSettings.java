/*
 * Holds the per-hologram choices (display mode, alignment, theme, time range, colours, motion,
 * labels, grid, hidden channels, label cycle interval and canvas size) and round-trips them
 * through an NBT compound. Cycle methods step enums forward with wrap-around, while setters store
 * values as given except alignment and the two size axes. The size setters share the sizeUnlocked
 * gate with setSizeUnlocked, which shrinks oversized axes when the gate closes. load starts from a
 * fresh default instance and overwrites only the keys present, so a partial tag keeps defaults for
 * anything missing.
 */
package com.alsator.display;

import com.alsator.renderer.HologramDisplayMode;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * Per-hologram display settings.
 *
 * Display mode {@code NETWORK} is not kept: a saved NETWORK value decays to
 * {@code LINE_3D} on load.
 */
public class HologramSettings {

    /**
     * Orientation mode for the hologram; next() steps through the constants in declaration order
     * FIXED, BILLBOARD, SPIN and drives cycleAlignment.
     */
    public enum Alignment {
        FIXED("Fixed"),
        BILLBOARD("Face me"),
        SPIN("Spin");

        private final String displayName;

        Alignment(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Alignment next() {
            Alignment[] values = values();
            // Wraps past the last constant: SPIN has ordinal 2, so (2 + 1) % 3 = 0 gives FIXED.
            return values[(ordinal() + 1) % values.length];
        }
    }

    // ── Settings fields ──
    private HologramDisplayMode displayMode = HologramDisplayMode.LINE_3D;
    private Alignment alignment = Alignment.FIXED;
    private DisplayTheme displayTheme = DisplayTheme.DARK;
    private StatsDisplaySettings.TimeRange timeRange = StatsDisplaySettings.TimeRange.FIVE_MIN;
    /**
     * Because 0 is the unset marker, a custom accent whose int value is exactly 0 cannot be
     * chosen; getEffectiveAccentColor falls back to the theme instead.
     */
    private int customAccentColor = 0; // 0 = use DisplayTheme accent
    private float rotationSpeed = 0.9f;
    private float glowIntensity = 0.7f; // 0-1
    private boolean showLabels = true;
    private boolean showGrid = true;
    private Set<String> hiddenChannelIds = new HashSet<>();
    // Seconds between label cycles on the chart displays.
    private int cycleInterval = 60;
    // Hologram canvas size in blocks, per axis. Each axis ranges 1..16; the default is
    // 4 wide by 3 tall. The two axes are independent.
    private static final int SIZE_DEFAULT = 16;
    /**
     * Lower bound for both axes in the setters and in load, so a size of 0 or a negative value
     * becomes 1.
     */
    private static final int SIZE_MIN = 1;
    // Maximum per axis: 16 by default; 32 once sizeUnlocked is set.
    private static final int SIZE_MAX_EXTENDED = 32;
    private int hologramWidth = 4;
    private int hologramHeight = 3;
    // Enables sizes up to SIZE_MAX_EXTENDED. Absent in a saved tag loads as false => the 1-16 cap.
    private boolean sizeUnlocked = false;

    // ── Cycling methods ──

    public void cycleDisplayMode() {
        // A NETWORK mode reached here stays in memory and is written by save, but load turns it
        // back into LINE_3D.
        displayMode = displayMode.next();
    }

    public void cycleDisplayTheme() {
        displayTheme = displayTheme.next();
    }

    public void cycleTimeRange() {
        StatsDisplaySettings.TimeRange[] values = StatsDisplaySettings.TimeRange.values();
        // Same wrap-around as Alignment.next, done inline over TimeRange.values(): the last range
        // steps back to the first.
        timeRange = values[(timeRange.ordinal() + 1) % values.length];
    }

    public void cycleAlignment() {
        alignment = alignment.next();
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        // Null falls back to FIXED, unlike the other enum setters.
        this.alignment = alignment != null ? alignment : Alignment.FIXED;
    }

    // ── Getters / Setters ──

    public HologramDisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(HologramDisplayMode displayMode) {
        // Stored unchecked; save calls name() on this field, so callers must pass a non-null mode.
        // The same holds for the theme and time range setters.
        this.displayMode = displayMode;
    }

    public DisplayTheme getDisplayTheme() {
        return displayTheme;
    }

    public void setDisplayTheme(DisplayTheme displayTheme) {
        this.displayTheme = displayTheme;
    }

    public StatsDisplaySettings.TimeRange getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(StatsDisplaySettings.TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public int getCustomAccentColor() {
        return customAccentColor;
    }

    public void setCustomAccentColor(int customAccentColor) {
        this.customAccentColor = customAccentColor;
    }

    public float getRotationSpeed() {
        return rotationSpeed;
    }

    public void setRotationSpeed(float rotationSpeed) {
        this.rotationSpeed = rotationSpeed;
    }

    public float getGlowIntensity() {
        return glowIntensity;
    }

    public void setGlowIntensity(float glowIntensity) {
        this.glowIntensity = glowIntensity;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    /** Channels excluded from display (empty = show all). */
    public Set<String> getHiddenChannelIds() {
        // Returns the live set rather than a copy, so callers add or remove ids through it and
        // those edits are what save writes.
        return hiddenChannelIds;
    }

    public int getCycleInterval() {
        return cycleInterval;
    }

    public void setCycleInterval(int cycleInterval) {
        // Not range-checked here or in load; any int, including zero or a negative value, is kept.
        this.cycleInterval = cycleInterval;
    }

    public int getHologramWidth() {
        return hologramWidth;
    }

    public void setHologramWidth(int width) {
        // Clamped to the current max (16 default; up to 32 when unlocked).
        int max = sizeUnlocked ? SIZE_MAX_EXTENDED : SIZE_DEFAULT;
        // Example with the gate closed: width 20 gives min(16, 20) = 16, and width 0 gives max(1,
        // 0) = 1; with the gate open, 40 becomes 32.
        this.hologramWidth = Math.max(SIZE_MIN, Math.min(max, width));
    }

    public int getHologramHeight() {
        return hologramHeight;
    }

    public void setHologramHeight(int height) {
        int max = sizeUnlocked ? SIZE_MAX_EXTENDED : SIZE_DEFAULT;
        // Same clamp as the width, applied to height on its own; changing one axis never touches
        // the other.
        this.hologramHeight = Math.max(SIZE_MIN, Math.min(max, height));
    }

    /** True when extended (up to 32x32) sizing is allowed. */
    public boolean isSizeUnlocked() {
        return sizeUnlocked;
    }

    /**
     * Grants/revokes extended sizing. Clearing the permission snaps an oversized width or
     * height back to 16.
     */
    public void setSizeUnlocked(boolean unlocked) {
        this.sizeUnlocked = unlocked;
        // Only closing the gate changes sizes; opening it leaves them as they are. Example: 24x10
        // with the gate closed becomes 16x10.
        if (!unlocked) {
            if (hologramWidth > SIZE_DEFAULT) hologramWidth = SIZE_DEFAULT;
            if (hologramHeight > SIZE_DEFAULT) hologramHeight = SIZE_DEFAULT;
        }
    }

    /** Get the effective accent color (custom if set, otherwise theme accent) */
    public int getEffectiveAccentColor() {
        // Example: customAccentColor 0 returns displayTheme.accent; any nonzero value is returned
        // unchanged whatever the theme.
        return customAccentColor != 0 ? customAccentColor : displayTheme.accent;
    }

    // ── NBT serialization ──

    public CompoundTag save() {
        // Every scalar field is always written, so a tag from save never reaches the missing-key
        // defaults or the alignment inference in load.
        CompoundTag tag = new CompoundTag();
        tag.putString("DisplayMode", displayMode.name());
        tag.putString("Alignment", alignment.name());
        tag.putString("DisplayTheme", displayTheme.name());
        tag.putString("TimeRange", timeRange.name());
        tag.putInt("AccentColor", customAccentColor);
        tag.putFloat("RotationSpeed", rotationSpeed);
        tag.putFloat("GlowIntensity", glowIntensity);
        tag.putBoolean("ShowLabels", showLabels);
        tag.putBoolean("ShowGrid", showGrid);
        tag.putInt("CycleInterval", cycleInterval);
        tag.putInt("HologramWidth", hologramWidth);
        tag.putInt("HologramHeight", hologramHeight);
        tag.putBoolean("SizeUnlocked", sizeUnlocked);
        // The list is omitted when empty; load then sees no HiddenChannels key and leaves the set
        // empty, so the round trip still matches.
        if (!hiddenChannelIds.isEmpty()) {
            ListTag list = new ListTag();
            for (String id : hiddenChannelIds) list.add(StringTag.valueOf(id));
            tag.put("HiddenChannels", list);
        }
        return tag;
    }

    public static HologramSettings load(CompoundTag tag) {
        HologramSettings s = new HologramSettings();
        // Unknown names are ignored; a saved NETWORK mode decays to the default.
        try {
            if (tag.contains("DisplayMode")) s.displayMode = HologramDisplayMode.valueOf(tag.getString("DisplayMode"));
        } catch (IllegalArgumentException ignored) { }
        if (s.displayMode == HologramDisplayMode.NETWORK) s.displayMode = HologramDisplayMode.LINE_3D;
        try {
            if (tag.contains("DisplayTheme")) s.displayTheme = DisplayTheme.valueOf(tag.getString("DisplayTheme"));
        } catch (IllegalArgumentException ignored) { }
        try {
            if (tag.contains("TimeRange")) s.timeRange = StatsDisplaySettings.TimeRange.valueOf(tag.getString("TimeRange"));
        } catch (IllegalArgumentException ignored) { }
        if (tag.contains("AccentColor")) s.customAccentColor = tag.getInt("AccentColor");
        if (tag.contains("RotationSpeed")) s.rotationSpeed = tag.getFloat("RotationSpeed");
        // Must come after RotationSpeed is read, because the fallback branch decides from the
        // loaded speed; moved earlier it would always see the 0.9 default and pick SPIN. Example:
        // no Alignment key with RotationSpeed 0 gives BILLBOARD. An unreadable Alignment name
        // keeps FIXED rather than inferring.
        if (tag.contains("Alignment")) {
            try { s.alignment = Alignment.valueOf(tag.getString("Alignment")); }
            catch (IllegalArgumentException ignored) { }
        } else {
            // No saved Alignment: a nonzero rotation speed means it spun, otherwise it faced the viewer.
            s.alignment = (s.rotationSpeed > 0f) ? Alignment.SPIN : Alignment.BILLBOARD;
        }
        if (tag.contains("GlowIntensity")) s.glowIntensity = tag.getFloat("GlowIntensity");
        if (tag.contains("ShowLabels")) s.showLabels = tag.getBoolean("ShowLabels");
        if (tag.contains("ShowGrid")) s.showGrid = tag.getBoolean("ShowGrid");
        if (tag.contains("CycleInterval")) s.cycleInterval = tag.getInt("CycleInterval");
        // Clamp loaded sizes to the hard ceiling (32), not the current gate; setHologramWidth
        // and setHologramHeight still clamp to the gate for any live edit.
        if (tag.contains("HologramWidth")) s.hologramWidth = Math.max(SIZE_MIN, Math.min(SIZE_MAX_EXTENDED, tag.getInt("HologramWidth")));
        if (tag.contains("HologramHeight")) s.hologramHeight = Math.max(SIZE_MIN, Math.min(SIZE_MAX_EXTENDED, tag.getInt("HologramHeight")));
        // Assigned straight to the field rather than through setSizeUnlocked, so no snap-back
        // happens: a saved 20x20 with SizeUnlocked false loads as 20x20, and only a later
        // setHologramWidth or setHologramHeight call clamps that axis to 16.
        if (tag.contains("SizeUnlocked")) s.sizeUnlocked = tag.getBoolean("SizeUnlocked");
        // The type argument makes a HiddenChannels key of any non-list type count as absent;
        // getList returns an empty list when the element type is not string.
        if (tag.contains("HiddenChannels", net.minecraft.nbt.Tag.TAG_LIST)) {
            ListTag list = tag.getList("HiddenChannels", net.minecraft.nbt.Tag.TAG_STRING);
            // Adds into the set the constructor created, so repeated ids collapse to one entry.
            for (int i = 0; i < list.size(); i++) s.hiddenChannelIds.add(list.getString(i));
        }
        return s;
    }
}
