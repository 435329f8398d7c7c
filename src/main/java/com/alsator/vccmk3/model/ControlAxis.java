/*
 * Names the six axes a slot or device can answer to, each carrying a label, a three-letter short
 * label, a moment flag and a display colour. The moment flag alone picks the authority unit, and
 * safeValueOf turns a stored name back into a constant.
 */
package com.alsator.vccmk3.model;

import java.util.Locale;

/**
 * What a device deviates, in the craft's own terms.
 *
 * <p>The rotational axes ask for a moment, the others for a force.</p>
 */
public enum ControlAxis {

    /** Thrust pushing the craft along its axis. */
    FORWARD("Forward", "FWD", false, 0xFF62D5FF),

    /** Lift against gravity. */
    UP("Lift", "UP", false, 0xFF6EE7A8),

    /** Turning the nose left or right. */
    YAW("Yaw", "YAW", true, 0xFFD4AF37),

    /** Raising or lowering the nose. */
    PITCH("Pitch", "PCH", true, 0xFFFFB454),

    /** Rolling about the forward axis. */
    ROLL("Roll", "ROL", true, 0xFFFF6B6B),

    /** Everything that is not a flight axis. */
    AUX("Auxiliary", "AUX", false, 0xFF8CA1B4);

    /** The axis's name as a captain reads it. */
    private final String label;

    /** Three glyphs, for a channel that has no room for the long form. */
    private final String shortLabel;

    /** Whether the demand this axis makes is an angular acceleration. */
    private final boolean moment;

    /**
     * A packed ARGB colour; every constant uses alpha 0xFF, so each is fully opaque.
     */
    private final int color;

    ControlAxis(final String label, final String shortLabel, final boolean moment, final int color) {
        this.label = label;
        this.shortLabel = shortLabel;
        this.moment = moment;
        this.color = color;
    }

    public String label() { return label; }

    public String shortLabel() { return shortLabel; }

    public boolean wantsMoment() {
        return moment;
    }

    /** Every axis but auxiliary is a flight axis. */
    public boolean isFlightAxis() {
        // Only AUX is excluded, so FORWARD and UP count as flight axes alongside the three
        // rotations.
        return this != AUX;
    }

    public int color() {
        return color;
    }

    /** The unit the axis's authority is shown in. */
    public String authorityUnit() {
        // YAW, PITCH and ROLL show rad/s2; FORWARD, UP and AUX show m/s2, AUX only because its
        // moment flag is false.
        return moment ? "rad/s2" : "m/s2";
    }

    /** Parses a name case-insensitively, returning {@code fallback} if it is missing or unknown. */
    public static ControlAxis safeValueOf(final String name, final ControlAxis fallback) {
        if (name == null || name.isEmpty()) return fallback;
        try {
            // Names, not labels: "pitch " gives PITCH, but "Lift" gives the fallback, since UP is
            // the constant behind that label.
            return ControlAxis.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException malformed) {
            return fallback;
        }
    }
}
