/*
 * Names each source a link can watch, each with a stored key, an optional control, and a sign that
 * picks the plus or minus half of that control. Callers save sources by key() or ordinal and read
 * them back with byKey or byOrdinal, which both fall back to OFF on unknown input. firstKeyOf maps
 * a control to its plus-side source, and shownUnder picks the group a source is listed beside.
 */
package com.alsator.vccmk4.core;

/**
 * What an {@code _lk} link watches: either a keyed control, one half of it
 * picked by {@link #sign()}, or a condition with no control of its own.
 */
public enum LinkSource {

    OFF("off", null, 0),

    DRIVING("driving", null, 0),
    BRAKE("brake", null, 0),
    REVERSE("reverse", null, 0),
    BOOST("boost", null, 0),
    LEFT("left", null, 0),
    RIGHT("right", null, 0),

    /**
     * Each aux control has two sources, +1 and -1, so a link can follow either half of that
     * control's travel.
     */
    AUX_A_PLUS("aux_a_plus", Control.AUX_A, 1), AUX_A_MINUS("aux_a_minus", Control.AUX_A, -1),
    AUX_B_PLUS("aux_b_plus", Control.AUX_B, 1), AUX_B_MINUS("aux_b_minus", Control.AUX_B, -1),
    AUX_C_PLUS("aux_c_plus", Control.AUX_C, 1), AUX_C_MINUS("aux_c_minus", Control.AUX_C, -1),
    AUX_D_PLUS("aux_d_plus", Control.AUX_D, 1), AUX_D_MINUS("aux_d_minus", Control.AUX_D, -1),

    TAIL_BRAKE("tail_brake", null, 0),
    /**
     * HEADLIGHT is the only source on BEAM and has no minus partner, so firstKeyOf(Control.BEAM)
     * returns it.
     */
    HEADLIGHT("headlight", Control.BEAM, 1);

    private final String key;
    private final Control control;
    private final int sign;

    LinkSource(String key, Control control, int sign) {
        this.key = key;
        this.control = control;
        this.sign = sign;
    }

    public String key() {
        return key;
    }

    /** The control this watches, or {@code null} for a condition. */
    public Control control() {
        return control;
    }

    /** {@code +1}/{@code -1} for the half of a paired control, {@code 0} otherwise. */
    public int sign() {
        return sign;
    }

    /** Whether this watches a keyed control rather than a condition. */
    public boolean keyed() {
        return control != null;
    }

    /**
     * The control group this source displays under. Conditions that belong with a
     * control are placed beside it; everything else falls back to {@link #control()}.
     */
    public Control shownUnder() {
        // Only conditions with a related control are remapped here. Keyed sources keep their own
        // control, while OFF and DRIVING fall to the default and give null.
        return switch (this) {
            case BRAKE, TAIL_BRAKE -> Control.BRAKE;
            case REVERSE -> Control.THROTTLE;
            case BOOST -> Control.BOOST;
            case LEFT, RIGHT -> Control.STEER;
            default -> control;
        };
    }

    /**
     * The link source that watches {@code c} on its plus side, or {@link #OFF}
     * when there is none.
     */
    public static LinkSource firstKeyOf(Control c) {
        for (LinkSource s : values()) {
            // Declaration order decides the result, so for AUX_A this returns AUX_A_PLUS. The null
            // check keeps conditions out, so firstKeyOf(null) gives OFF rather than the first
            // condition.
            if (s.control != null && s.control == c && s.sign > 0) {
                return s;
            }
        }
        return OFF;
    }

    public static LinkSource byOrdinal(int ordinal) {
        LinkSource[] all = values();
        // Negative or too-large ordinals read as OFF instead of throwing. Ordinals follow
        // declaration order, so reordering the constants changes what a stored ordinal means.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : OFF;
    }

    public static LinkSource byKey(String key) {
        for (LinkSource s : values()) {
            // Keys match exactly and case-sensitively, and a null or unknown key gives OFF.
            if (s.key.equals(key)) {
                return s;
            }
        }
        return OFF;
    }
}
