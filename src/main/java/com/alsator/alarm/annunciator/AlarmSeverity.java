/*
 * Ranks how urgent a rule's trip is and carries each rank's display values: a serialised name, a
 * 24-bit colour, a lamp light level and a comparator level. isAlarming and worst compare ordinals,
 * so the order of declaration sets the order of rank, and moving a constant changes both.
 */
package com.alsator.alarm.annunciator;

/**
 * How urgent a tripped rule is. Owns its own presentation (colour, lamp brightness, comparator
 * level).
 */
public enum AlarmSeverity {

    NORMAL("normal", 0x2FB36D, 0),
    NOTICE("notice", 0x4FA3E3, 4),
    WARNING("warning", 0xE0A32E, 8),
    CRITICAL("critical", 0xD84A3A, 12);

    private final String serializedName;
    private final int colour;
    /** 0-15 block-light level the lamp burns at for this severity. */
    private final int lightLevel;

    AlarmSeverity(String serializedName, int colour, int lightLevel) {
        this.serializedName = serializedName;
        this.colour = colour;
        this.lightLevel = lightLevel;
    }

    public String getSerializedName() {
        return serializedName;
    }

    /** 24-bit RGB colour. */
    public int colour() {
        return colour;
    }

    public int lightLevel() {
        return lightLevel;
    }

    /** Whether this severity is {@link #WARNING} or worse. */
    public boolean isAlarming() {
        // Compares ordinals, so WARNING and CRITICAL qualify, while NOTICE counts as tripped but
        // not alarming.
        return ordinal() >= WARNING.ordinal();
    }

    /** Whether this severity counts as a trip at all (anything above {@link #NORMAL}). */
    public boolean isTripped() {
        return this != NORMAL;
    }

    /** A 0-15 comparator output level for this severity. */
    public int comparatorLevel() {
        // Goes up in steps of five, unlike the light level's steps of four, so CRITICAL drives a
        // full 15-strength signal.
        return switch (this) {
            case NORMAL -> 0;
            case NOTICE -> 5;
            case WARNING -> 10;
            case CRITICAL -> 15;
        };
    }

    /** The next severity in the demo ramp. */
    public AlarmSeverity next() {
        // Once left, NORMAL is never returned to: from NORMAL the cycle runs WARNING, CRITICAL,
        // NOTICE, WARNING and so on.
        return switch (this) {
            case NORMAL, NOTICE -> WARNING;
            case WARNING -> CRITICAL;
            case CRITICAL -> NOTICE;
        };
    }

    /** The worse of two severities; {@code null} counts as {@link #NORMAL}. */
    public static AlarmSeverity worst(AlarmSeverity a, AlarmSeverity b) {
        if (a == null) return b == null ? NORMAL : b;
        if (b == null) return a;
        // On equal rank the first argument is returned.
        return a.ordinal() >= b.ordinal() ? a : b;
    }

    public static AlarmSeverity byName(String name) {
        for (AlarmSeverity s : values()) {
            // Matches either the lowercase serialised name or the constant name, ignoring case; a
            // null name matches nothing.
            if (s.serializedName.equalsIgnoreCase(name) || s.name().equalsIgnoreCase(name)) return s;
        }
        // Unknown, empty or null names fall back to WARNING, not NORMAL.
        return WARNING;
    }
}
