/*
 * Each reset mode carries a stable serialized name for storage, a display name for the editor
 * dropdown, and a flag saying whether it uses the line's interval count. Interval modes turn that
 * count into ticks, badge text and label text, and every method first raises counts below 1 to 1.
 * `byName` turns stored text back into a constant and falls back to `EVERY_ARRIVAL` for any name
 * it does not know. `cycle` steps through the constants in the order they are declared.
 */
package com.alsator.train.manifest;

/**
 * When a delivered manifest line becomes active again. The "X Minutes"/"X Hours" modes
 * are interval based and use a per-line interval value; the others ignore it.
 */
public enum DeliveryOrderResetMode {
    /**
     * Declaration order matters. `cycle` walks the ordinals, and lines are sent over the network
     * with `writeEnum`, which writes the ordinal, so inserting or reordering constants changes
     * both the cycling order and the wire format.
     */
    EVERY_ARRIVAL("every_arrival", "Every Arrival", "Arrival", false),
    ONCE("once", "Once", "Once", false),
    MINECRAFT_DAY("minecraft_day", "Every Day", "Day", false),
    EVERY_X_MINUTES("every_x_minutes", "Every X Minutes", "Minutes", true),
    EVERY_X_HOURS("every_x_hours", "Every X Hours", "Hours", true);

    private final String serializedName;
    private final String displayName;
    private final String shortName;
    private final boolean intervalBased;

    DeliveryOrderResetMode(String serializedName, String displayName, String shortName, boolean intervalBased) {
        this.serializedName = serializedName;
        this.displayName = displayName;
        this.shortName = shortName;
        this.intervalBased = intervalBased;
    }

    public String getSerializedName() {
        return serializedName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isIntervalBased() {
        return intervalBased;
    }

    /** True for every mode except {@link #EVERY_ARRIVAL}. */
    public boolean isPersistent() {
        return this != EVERY_ARRIVAL;
    }

    /** Dropdown label including the interval when it applies, e.g. {@code "Every X Hours (2)"}. */
    public String getEditorLabel(int resetIntervalValue) {
        // Only interval modes show the count, clamped to at least 1: `EVERY_X_MINUTES` with 0
        // gives "Every X Minutes (1)", while `ONCE` gives "Once".
        return intervalBased ? displayName + " (" + Math.max(1, resetIntervalValue) + ")" : displayName;
    }

    /** The word(s) on the line's period badge: {@code "Arrival"}, {@code "Day"}, {@code "2m"}, {@code "3h"}, {@code "Once"}. */
    public String getBadgeLabel(int resetIntervalValue) {
        return switch (this) {
            case EVERY_ARRIVAL -> "Arrival";
            case ONCE -> "Once";
            case MINECRAFT_DAY -> "Day";
            case EVERY_X_MINUTES -> Math.max(1, resetIntervalValue) + "m";
            case EVERY_X_HOURS -> Math.max(1, resetIntervalValue) + "h";
        };
    }

    /** Length of one period in ticks, or {@code -1} for the modes that are not interval based. */
    public long getIntervalTicks(int resetIntervalValue) {
        int value = Math.max(1, resetIntervalValue);
        return switch (this) {
            // The math runs at 20 ticks per second. The `20L` makes it long arithmetic, so large
            // counts cannot overflow int: 2 minutes gives 2 * 20 * 60 = 2400 ticks.
            case EVERY_X_MINUTES -> value * 20L * 60L;
            case EVERY_X_HOURS -> value * 20L * 60L * 60L;
            // `MINECRAFT_DAY` also returns -1 here, so callers must not treat -1 as "never
            // resets".
            case MINECRAFT_DAY, EVERY_ARRIVAL, ONCE -> -1L;
        };
    }

    /** Cycles forward through the reset modes, wrapping around. */
    public DeliveryOrderResetMode cycle() {
        DeliveryOrderResetMode[] values = values();
        // The index wraps with modulo: `ONCE` (ordinal 1) moves to `MINECRAFT_DAY`, and
        // `EVERY_X_HOURS` (ordinal 4) gives 5 % 5 = 0, which is `EVERY_ARRIVAL`.
        return values[(ordinal() + 1) % values.length];
    }

    public static DeliveryOrderResetMode byName(String serializedName) {
        for (DeliveryOrderResetMode value : values()) {
            if (value.serializedName.equals(serializedName)) {
                return value;
            }
        }
        // Unmatched names and null both end here, because `String.equals(null)` is false.
        return EVERY_ARRIVAL;
    }
}
