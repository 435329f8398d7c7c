/*
 * Turns stick samples into a drive direction for a constant-speed part. Each instance keeps a
 * latch state and the previous sample between calls, so step must be called once per sample on the
 * same instance. Each call clamps the setting's speed, applies inversion and clamps the sample. An
 * unlatched setting returns the sample and clears the latch, while a latched one looks for
 * threshold crossings and moves its state. runnerByDefault and defaultSetting decide from part
 * names whether a new axis latches, and the Setting record carries speed, latch and inversion as
 * one immutable value.
 */
package com.alsator.vccmk4.core;

import java.util.List;
import java.util.Locale;

/**
 * How a machine axis commands a constant-speed part.
 *
 * <p>An unlatched axis passes the stick straight through. A latched axis keeps a
 * state of {@code -1}, {@code 0} or {@code +1} that only changes on a press, so a
 * held stick counts once.
 */
public final class MachineAxis {

    /** The preset speed a fresh axis starts at. */
    public static final int DEFAULT_RPM = 64;

    /** The floor and ceiling the speed is clamped to. */
    public static final int MIN_RPM = 8;
    public static final int MAX_RPM = 256;

    /** How much one speed step changes the speed. */
    public static final int RPM_STEP = 8;

    /** Part-name fragments that mark a machine as a runner. */
    private static final List<String> RUNNERS = List.of("drill", "saw", "fan", "millstone", "mixer",
            "crushing", "pump", "press", "borehead", "cutting", "grinder", "harvester");

    /** The latch state: {@code -1} reverses, {@code 0} stops, {@code +1} drives. */
    private int state;

    /** The last stick sample, for edge detection. */
    private double lastInput;

    public int state() {
        return state;
    }

    /** Back to rest. */
    public void reset() {
        state = 0;
        lastInput = 0.0;
    }

    /**
     * Advances the axis one sample.
     *
     * @param sample the stick reading, clamped to {@code [-1, 1]}.
     * @param vr     whether presses step the state one notch toward their side,
     *               rather than stopping a running axis or starting a stopped one.
     * @return the direction to drive. An unlatched axis returns its clamped sample.
     */
    public double step(Setting setting, double sample, boolean vr) {
        // sane() only clamps rpm, which step never reads, so latched and inverted pass through
        // unchanged.
        Setting safe = setting.sane();
        double s = GroundSteer.clamp(safe.inverted() ? -sample : sample, -1.0, 1.0);
        if (!safe.latched()) {
            // Clearing the state here means an axis switched from latched to unlatched and back
            // starts out stopped.
            state = 0;
            // The sample is still tracked while unlatched, so a stick already held past 0.5 when
            // the axis becomes latched does not count as a new press.
            lastInput = s;
            return s;
        }

        // Edges, not levels: a press counts once, however long it is held.
        boolean up = s > 0.5 && lastInput <= 0.5;
        // Example: samples 0.2, 0.8 and 0.9 give one up edge, at 0.8. A jump from 0.8 straight to
        // -0.8 gives a down edge in a single sample.
        boolean down = s < -0.5 && lastInput >= -0.5;
        lastInput = s;

        if (vr) {
            // In vr mode the state stays within -1..1. From -1, one up press gives 0 and a second
            // gives +1.
            if (up) state = Math.min(1, state + 1);
            if (down) state = Math.max(-1, state - 1);
        } else if (up || down) {
            // Any press stops a running axis, or starts a stopped one in its direction.
            state = state != 0 ? 0 : up ? 1 : -1;
        }
        // A latched axis only ever returns -1, 0 or +1.
        return state;
    }

    /** Whether any of the given part names marks a runner, which latches by default. */
    public static boolean runnerByDefault(List<String> keys) {
        if (keys == null) return false;
        for (String key : keys) {
            // A null name reads as empty and never matches. Matching is a lowercase substring test
            // against all-lowercase hints, so any name that contains a hint counts.
            String k = key == null ? "" : key.toLowerCase(Locale.ROOT);
            for (String hint : RUNNERS) {
                if (k.contains(hint)) return true;
            }
        }
        return false;
    }

    /** What a new axis starts as: latched for a runner, sprung otherwise. */
    public static Setting defaultSetting(boolean runner) {
        return runner ? Setting.LATCHED : Setting.SPRUNG;
    }

    /** The per-axis settings, as one value. */
    public record Setting(int rpm, boolean latched, boolean inverted) {

        public static final Setting SPRUNG = new Setting(DEFAULT_RPM, false, false);
        public static final Setting LATCHED = new Setting(DEFAULT_RPM, true, false);

        /** {@code rpm} clamped to {@link #MIN_RPM}..{@link #MAX_RPM}. */
        public Setting sane() {
            int clamped = Math.max(MIN_RPM, Math.min(MAX_RPM, rpm));
            // An rpm already in range returns the same instance instead of a copy.
            return clamped == rpm ? this : new Setting(clamped, latched, inverted);
        }

        public Setting withRpm(int rpm) {
            // Only withRpm clamps. withLatched and withInverted keep rpm as given, so sane() is
            // still needed before the value is used.
            return new Setting(rpm, latched, inverted).sane();
        }

        public Setting withLatched(boolean latched) {
            return new Setting(rpm, latched, inverted);
        }

        public Setting withInverted(boolean inverted) {
            return new Setting(rpm, latched, inverted);
        }
    }
}
