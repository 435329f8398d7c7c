/*
 * Lists the kinds of value a binding can emit, each with a label, a unit suffix, a default range
 * and scale for a fresh row, and a bipolar flag. isKinetic, isAngular and isRedstone group the
 * constants by identity, and STEER_SIGNAL falls in none of them. safeValueOf maps stored names
 * back to constants with a fallback.
 */
package com.alsator.vccmk3.model;

import java.util.Locale;

/**
 * What kind of value a binding emits, with the default range and scale a
 * fresh row starts from.
 */
public enum OutputType {

    /** Signed revolutions per minute added to the base speed. */
    RPM_DELTA("RPM Delta", "rpm", -1.0, 1.0, 0.25, true),

    /** A multiplier on the speed. */
    RPM_SCALE("RPM Scale", "x", -1.0, 1.0, 0.25, true),

    /** An absolute angle in degrees. */
    ANGLE_TARGET("Angle", "deg", -45.0, 45.0, 15.0, true),

    /** An angle in degrees relative to the trim. */
    ANGLE_OFFSET("Angle Trim", "deg", -45.0, 45.0, 15.0, true),

    /** A steering signal. */
    STEER_SIGNAL("Steering", "", -15.0, 15.0, 5.0, true),

    /** A redstone level. */
    SIGNAL_LEVEL("Signal", "rs", 0.0, 15.0, 15.0, false),

    /** An on/off state. */
    TOGGLE_STATE("Toggle", "", 0.0, 1.0, 1.0, false),

    /** A pulse. */
    PULSE_EVENT("Pulse", "", 0.0, 1.0, 1.0, false);

    private final String label;

    /** Shown after a range value; may be empty. */
    private final String unit;

    /** The range a fresh row starts with. */
    private final double defaultMin;
    /**
     * The upper end of the fresh-row range; every constant's default min is below its default max.
     */
    private final double defaultMax;

    /** The scale a fresh row starts with. */
    private final double defaultScale;

    /** Whether the kind has a meaningful negative half. */
    private final boolean bipolar;

    OutputType(final String label, final String unit, final double defaultMin,
               final double defaultMax, final double defaultScale, final boolean bipolar) {
        this.label = label;
        this.unit = unit;
        this.defaultMin = defaultMin;
        this.defaultMax = defaultMax;
        this.defaultScale = defaultScale;
        this.bipolar = bipolar;
    }

    public String label() { return label; }
    public String unit() { return unit; }

    public double defaultMin() { return defaultMin; }
    public double defaultMax() { return defaultMax; }
    public double defaultScale() { return defaultScale; }

    /**
     * The bipolar constants are exactly those whose default range starts below zero; the three
     * non-bipolar ones start at 0.0.
     */
    public boolean isBipolar() { return bipolar; }

    public boolean isRedstone() {
        // The redstone kinds are exactly the three non-bipolar constants.
        return this == SIGNAL_LEVEL || this == TOGGLE_STATE || this == PULSE_EVENT;
    }

    /**
     * Only the two RPM kinds count as kinetic; ANGLE and STEER kinds do not.
     */
    public boolean isKinetic() {
        return this == RPM_DELTA || this == RPM_SCALE;
    }

    /** Whether the kind is an angle. */
    public boolean isAngular() {
        return this == ANGLE_TARGET || this == ANGLE_OFFSET;
    }

    /** Parses a name case-insensitively, returning {@code fallback} if it is missing or unknown. */
    public static OutputType safeValueOf(final String name, final OutputType fallback) {
        if (name == null || name.isEmpty()) return fallback;
        try {
            // Names, not labels: "angle_offset" gives ANGLE_OFFSET, but "Angle Trim" gives the
            // fallback.
            return OutputType.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException malformed) {
            return fallback;
        }
    }
}
