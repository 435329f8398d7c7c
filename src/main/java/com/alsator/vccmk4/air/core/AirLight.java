/*
 * Turns a per-tick Signals snapshot into lamp brightness for each lamp job. Each constant carries
 * a stored key and an optional control and direction. level gives 0 or FULL from the signals,
 * strength adjusts that per colour band, and flash builds time-based patterns from the game time.
 * Latch keeps toggle state across ticks for keyed lamps, keyHeld reads the bound control, and
 * propose picks a starting job from a part's placement.
 */
package com.alsator.vccmk4.air.core;

import com.alsator.vccmk4.core.Control;

/**
 * The lamp jobs: standard lamps lit from flight signals, and aux-keyed lamps lit
 * from a bound control. Signals in, a single brightness out.
 */
public enum AirLight {
    /** Always dark. */
    OFF("off", null, 0),
    /** On while flying. */
    POSITION("position", null, 0),
    /** Flashes while flying. */
    BEACON("beacon", null, 0),
    /** Double flash while flying. */
    STROBE("strobe", null, 0),
    /** On while flying low or with the beam on. */
    LANDING("landing", Control.BEAM, 1),
    /** On while flying at night. */
    FLOOD("flood", null, 0),
    /** On while piloted. */
    HELM("helm", null, 0),
    /** On while moored. */
    MOORED("moored", null, 0),
    /** On while flying astern. */
    ASTERN("astern", null, 0),
    /** On while flying and climbing / sinking faster than {@link #CLIMB_RATE}. */
    CLIMB("climb", null, 0),
    /**
     * On while flying and the vertical rate is below -CLIMB_RATE.
     */
    SINK("sink", null, 0),
    /** On while the alarm signal is set. */
    ALARM("alarm", null, 0),
    /** Aux-keyed lamps, one per direction of each aux control. */
    AUX_A_PLUS("aux_a_plus", Control.AUX_A, +1),
    AUX_A_MINUS("aux_a_minus", Control.AUX_A, -1),
    AUX_B_PLUS("aux_b_plus", Control.AUX_B, +1),
    AUX_B_MINUS("aux_b_minus", Control.AUX_B, -1),
    AUX_C_PLUS("aux_c_plus", Control.AUX_C, +1),
    AUX_C_MINUS("aux_c_minus", Control.AUX_C, -1),
    AUX_D_PLUS("aux_d_plus", Control.AUX_D, +1),
    AUX_D_MINUS("aux_d_minus", Control.AUX_D, -1);

    public static final int RECEIVER = -1;
    /** Colour bands. */
    public static final int WHITE = 0;
    public static final int RED = 1;
    public static final int AMBER = 2;
    /** Full brightness. */
    public static final int FULL = 15;
    /** Dimmed brightness. */
    public static final int LOW = 8;
    /** Height above the ground that counts as low. */
    public static final double LOW_HEIGHT = 24.0;
    /** Vertical rate past which CLIMB and SINK light. */
    public static final double CLIMB_RATE = 1.0;

    /** The stored key of this lamp job. */
    public final String key;
    /** The control this lamp reads, or null. */
    public final Control control;
    /** Which direction of the control lights this lamp. */
    public final int sign;

    AirLight(String key, Control control, int sign) {
        this.key = key;
        this.control = control;
        this.sign = sign;
    }

    /** True for the aux-keyed lamps (LANDING excluded). */
    public boolean keyed() { return control != null && this != LANDING; }

    public static AirLight byOrdinal(int i) {
        AirLight[] v = values();
        return i >= 0 && i < v.length ? v[i] : OFF;
    }

    public static AirLight byKey(String key) {
        for (AirLight m : values()) if (m.key.equals(key)) return m;
        return OFF;
    }

    /** The signals the lamps read. */
    public record Signals(boolean flying, boolean piloted, boolean moored,
                          boolean low, boolean night, boolean astern, double climb,
                          boolean alarm, boolean beam, double[] controls, long gameTime) { }

    /**
     * The brightness this lamp holds for these signals, 0 or {@link #FULL}.
     * {@code aux} decides the aux-keyed lamps.
     */
    public int level(Signals s, boolean aux) {
        return switch (this) {
            case OFF -> 0;
            case POSITION -> s.flying() ? FULL : 0;
            // 24-tick cycle, lit for its first 4 ticks.
            case BEACON -> s.flying() && flash(s.gameTime(), 24, 0, 4) ? FULL : 0;
            // Two 2-tick flashes in a 26-tick cycle, at ticks 0–1 and 4–5.
            case STROBE -> s.flying() && (flash(s.gameTime(), 26, 0, 2)
                    || flash(s.gameTime(), 26, 4, 2)) ? FULL : 0;
            case LANDING -> s.flying() && (s.low() || s.beam()) ? FULL : 0;
            case FLOOD -> s.flying() && s.night() ? FULL : 0;
            case HELM -> s.piloted() ? FULL : 0;
            case MOORED -> s.moored() ? FULL : 0;
            case ASTERN -> s.flying() && s.astern() ? FULL : 0;
            case CLIMB -> s.flying() && s.climb() > CLIMB_RATE ? FULL : 0;
            case SINK -> s.flying() && s.climb() < -CLIMB_RATE ? FULL : 0;
            case ALARM -> s.alarm() ? FULL : 0;
            // Aux-keyed lamps ignore the signals entirely; the caller's aux flag decides whether
            // they light.
            case AUX_A_PLUS, AUX_A_MINUS, AUX_B_PLUS, AUX_B_MINUS,
                    AUX_C_PLUS, AUX_C_MINUS, AUX_D_PLUS, AUX_D_MINUS -> aux ? FULL : 0;
        };
    }

    /** The emitter strength for a band: in the AMBER band beacons and strobes stay
     *  lit whenever flying instead of flashing; in the WHITE band position, helm and
     *  moored lamps burn at {@link #LOW}; anything else lit burns at {@link #FULL}. */
    public int strength(Signals s, boolean aux, int band) {
        // In AMBER a beacon or strobe is lit on every flying tick, including between flashes;
        // every other lamp and band follows level. In WHITE a lit POSITION lamp burns at 8, while
        // a lit LANDING lamp burns at 15.
        if ((band == AMBER && (this == BEACON || this == STROBE)
                ? !s.flying() : level(s, aux) == 0)) return 0;
        return band == WHITE && (this == POSITION
                || this == HELM || this == MOORED) ? LOW : FULL;
    }

    /** A proposed lamp job for a part from its role code and two signed
     *  placement values. */
    public static AirLight propose(int roleCode, double side, double climb) {
        // For role 0, LANDING wins when side < -0.5 or climb > 0.5; otherwise climb < -0.5 gives
        // POSITION and anything else FLOOD. So side 0 with climb -1 gives POSITION. Unknown role
        // codes give OFF.
        return switch (roleCode) {
            case 0 -> side < -0.5 || climb > 0.5 ? LANDING : climb < -0.5 ? POSITION : FLOOD;
            case 1 -> Math.abs(side) > 0.5 ? BEACON : POSITION;
            case 2 -> BEACON;
            default -> OFF;
        };
    }

    /**
     * Toggle latch for a lamp: while active, each press flips the lamp; while
     * inactive the latch clears and the lamp follows the held key.
     */
    public static final class Latch {
        private boolean on;
        private boolean wasTogglePressed;

        /** Steps one tick and returns whether the lamp shows. */
        public boolean step(boolean toggle, boolean active) {
            // Only a fresh press counts, so holding the key flips the lamp once, not on every
            // tick.
            boolean edge = toggle && !wasTogglePressed;
            wasTogglePressed = toggle;
            // Clearing here means that when the latch turns active again the lamp starts off.
            if (!active) {
                on = false;
                return toggle;
            }
            if (edge) on = !on;
            return on;
        }

        public boolean on() {
            return on;
        }
    }

    /** Whether this lamp's control is held past half travel in its direction;
     *  false for lamps without a control. */
    public boolean keyHeld(Signals s) {
        if (control == null) return false;
        // Controls are indexed by Control ordinal, so the array must have an entry for this lamp's
        // control.
        double v = s.controls()[control.ordinal()];
        return sign > 0 ? v > 0.5 : v < -0.5;
    }

    /** True for the first {@code width} game-ticks of each {@code period} window
     *  starting at {@code offset}. */
    static boolean flash(long gameTime, int period, int offset, int width) {
        // floorMod stays non-negative when gameTime is below offset. With period 26, offset 4 and
        // width 2, tick 2 gives floorMod(-2, 26) = 24 and stays dark, while tick 5 gives 1 and
        // lights.
        return Math.floorMod(gameTime - offset, period) < width;
    }
}
