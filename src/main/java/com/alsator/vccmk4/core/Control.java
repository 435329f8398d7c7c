/*
 * Defines each console control's kind, string key and default plus and minus input channels, with
 * lookups by ordinal and by key. The default channel accessors return channel ids rather than
 * Channel values.
 */
package com.alsator.vccmk4.core;

import java.util.List;

/**
 * A control of the console: either an axis or a button, with a lookup key and
 * default input channels for its plus and minus directions.
 */
public enum Control {
    /**
     * Axes are given two directions here; BRAKE, BOOST and BEAM are buttons and get at most a plus
     * channel.
     */
    THROTTLE(true, "throttle", Channel.FORWARD, Channel.BACK),
    STEER(true, "steer", Channel.RIGHT, Channel.LEFT),
    BRAKE(false, "brake", Channel.JUMP, Channel.NONE),
    BOOST(false, "boost", Channel.SPRINT, Channel.NONE),
    AUX_A(true, "aux_a", Channel.AUX1, Channel.AUX2),
    AUX_B(true, "aux_b", Channel.AUX3, Channel.NONE),
    LIFT(true, "lift", Channel.NONE, Channel.NONE),
    SLIDE(true, "slide", Channel.NONE, Channel.NONE),
    AUX_C(true, "aux_c", Channel.NONE, Channel.NONE),
    AUX_D(true, "aux_d", Channel.NONE, Channel.NONE),
    BEAM(false, "beam", Channel.NONE, Channel.NONE),
    TRIM(true, "trim", Channel.NONE, Channel.NONE);

    /** The controls shown on the display, in display order. */
    public static final List<Control> DISPLAY = List.of(
            THROTTLE, STEER, BRAKE, BOOST, BEAM, LIFT, SLIDE, AUX_A, AUX_B, AUX_C, AUX_D);

    private final boolean axis;
    private final String key;
    private final Channel defaultPlus, defaultMinus;

    Control(boolean axis, String key, Channel defaultPlus, Channel defaultMinus) {
        this.axis = axis;
        this.key = key;
        this.defaultPlus = defaultPlus;
        this.defaultMinus = defaultMinus;
    }

    public boolean isAxis() {
        return axis;
    }

    /**
     * True for exactly the four AUX constants.
     */
    public boolean isAux() {
        return this == AUX_A || this == AUX_B || this == AUX_C || this == AUX_D;
    }

    public String key() {
        return key;
    }

    /**
     * Returns the default channel's id rather than the Channel itself.
     */
    public int defaultPlus() {
        return defaultPlus.id();
    }

    public int defaultMinus() {
        return defaultMinus.id();
    }

    public static Control byOrdinal(int id) {
        Control[] vals = values();
        // An out-of-range id gives null instead of throwing.
        return id < 0 || id >= vals.length ? null : vals[id];
    }

    public static Control byKey(String key) {
        // Searches the keys linearly; an unknown or null key gives null.
        for (Control c : values()) if (c.key.equals(key)) return c;
        return null;
    }
}
