/*
 * Three corner styles with string keys, a cyclic next for stepping through them, and lookups by
 * key or ordinal that fall back to SMOOTH instead of failing.
 */
package com.alsator.surveyor.core;

/**
 * How a path turns at a node.
 */
public enum Corner {
    /** The default, also the fallback for unknown keys and ordinals. */
    SMOOTH("smooth"),
    SHARP("sharp"),
    WIDE("wide");

    public static final double WIDE_TENSION = 1.6;

    public final String key;

    Corner(String key) {
        this.key = key;
    }

    /** The next corner style, wrapping around at either end. */
    public Corner next(int direction) {
        Corner[] tiers = values();
        // Negative directions step back and all others step forward; floorMod wraps SMOOTH back to
        // WIDE.
        return tiers[Math.floorMod(ordinal() + (direction < 0 ? -1 : 1), tiers.length)];
    }

    public static Corner byKey(String key) {
        for (Corner tier : values()) {
            if (tier.key.equals(key)) return tier;
        }
        // Null or unmatched keys land here.
        return SMOOTH;
    }

    /** Tolerant of out-of-range ordinals: those fall back to {@link #SMOOTH}. */
    public static Corner byOrdinal(int ordinal) {
        Corner[] tiers = values();
        return ordinal >= 0 && ordinal < tiers.length ? tiers[ordinal] : SMOOTH;
    }
}
