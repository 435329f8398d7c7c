/*
 * Lists the physical controls, each with a label and two flags, continuous and self-centring.
 * defaultFor picks the starting control for an axis through an exhaustive switch, and isMomentary
 * and isGuarded each single out one constant.
 */
package com.alsator.vccmk3.model;

import java.util.Locale;

/**
 * The physical control in front of the crew.
 */
public enum WidgetType {

    /**
     * Flags read continuous, then self-centring: WHEEL and STICK are both, LEVER and DIAL are
     * continuous but hold position, and BUTTON is discrete yet returns to rest.
     */
    LEVER("Lever", true, false),
    WHEEL("Wheel", true, true),
    STICK("Stick", true, true),
    SELECTOR("Selector", false, false),
    TOGGLE("Toggle", false, false),
    BUTTON("Button", false, true),
    GUARDED("Guarded Switch", false, false),
    DIAL("Dial", true, false);

    /** The name written above the control. */
    private final String label;

    /** Whether the control produces a continuous value rather than discrete positions. */
    private final boolean continuous;

    /** Whether there is a rest position to return to. */
    private final boolean selfCentring;

    WidgetType(final String label, final boolean continuous, final boolean selfCentring) {
        this.label = label;
        this.continuous = continuous;
        this.selfCentring = selfCentring;
    }

    public String label() { return label; }

    public boolean isContinuous() {
        return continuous;
    }

    public boolean isSelfCentring() {
        return selfCentring;
    }

    /** Whether the control is only active while pressed. */
    public boolean isMomentary() {
        return this == BUTTON;
    }

    /** Whether the control has a guard. */
    public boolean isGuarded() {
        return this == GUARDED;
    }

    /** The control a given axis starts out with; a lever when there is no axis. */
    public static WidgetType defaultFor(final ControlAxis axis) {
        if (axis == null) return LEVER;
        // A switch expression over the enum must cover every constant, so adding a ControlAxis
        // without a case here stops this method from compiling.
        return switch (axis) {
            case FORWARD, UP -> LEVER;
            case YAW -> WHEEL;
            case PITCH, ROLL -> STICK;
            case AUX -> TOGGLE;
        };
    }

    public static WidgetType safeValueOf(final String name, final WidgetType fallback) {
        if (name == null || name.isEmpty()) return fallback;
        try {
            // "dial" parses to DIAL, but the label "Guarded Switch" gives the fallback, since the
            // constant is GUARDED.
            return WidgetType.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException malformed) {
            return fallback;
        }
    }
}
