/*
 * Lists the controls a part can be bound to, and whether a new part on each starts latched. Parts
 * are stored either by key(), which reuses the control's own key, or by ordinal. Both lookups, and
 * the legacy decoder, return OFF on anything they do not recognise. of() goes the other way, from
 * a control to the input that reads it.
 */
package com.alsator.vccmk4.core;

/**
 * Which control drives one part: one of the aux sliders or another control, or
 * {@link #OFF} when it reads none.
 */
public enum PartInput {
    AUX_A(Control.AUX_A, true),
    AUX_B(Control.AUX_B, false),
    AUX_C(Control.AUX_C, true),
    AUX_D(Control.AUX_D, true),
    STEER(Control.STEER, false),
    THROTTLE(Control.THROTTLE, false),
    LIFT(Control.LIFT, false),
    SLIDE(Control.SLIDE, false),
    OFF(null, false);

    /** The aux inputs, in the order they are handed out. */
    public static final PartInput[] AUTO_ORDER = {AUX_A, AUX_B, AUX_C, AUX_D};

    private final Control control;
    private final boolean latchedByDefault;

    PartInput(Control control, boolean latchedByDefault) {
        this.control = control;
        this.latchedByDefault = latchedByDefault;
    }

    /** The control it reads, or {@code null} for {@link #OFF}. */
    public Control control() {
        return control;
    }

    /** Stable storage key, {@code off} when it reads no control. */
    public String key() {
        return control == null ? "off" : control.key();
    }

    /** Whether a new part on this input starts latched. */
    public boolean latchedByDefault() {
        return latchedByDefault;
    }

    public static PartInput byOrdinal(int ordinal) {
        PartInput[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : OFF;
    }

    public static PartInput byKey(String key) {
        for (PartInput input : values()) {
            // Inputs are checked in declaration order, so the first key that equals the string
            // wins. A null key matches nothing and gives OFF.
            if (input.key().equals(key)) return input;
        }
        return OFF;
    }

    /** The part input that reads {@code control}. */
    public static PartInput of(Control control) {
        for (PartInput input : values()) {
            // Passing null returns OFF, whose control is null. A control with no input in this
            // list also ends at OFF.
            if (input.control == control) return input;
        }
        return OFF;
    }

    /** Maps a legacy stored value: {@code 0} is A, {@code 1} is B, anything else is off. */
    public static PartInput fromLegacyOrdinal(int bind) {
        return switch (bind) {
            // Only two legacy values exist, so C, D and the non-aux inputs can never come from
            // this mapping.
            case 0 -> AUX_A;
            case 1 -> AUX_B;
            default -> OFF;
        };
    }
}
