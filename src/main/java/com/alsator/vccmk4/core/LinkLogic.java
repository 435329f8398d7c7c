/*
 * Works out each linked lamp's level from a Signals snapshot the caller builds per frame. raw
 * gives the instantaneous on or off for a source, with not driving always meaning off and
 * indicators blinking on the tick clock. State adds per-lamp memory: keyed sources toggle on
 * rising edges while their key is down, and lamps return to a resting level when unlit. A caller
 * keeps one State per lamp and calls step once per frame. forLamp can then adjust the returned
 * level.
 */
package com.alsator.vccmk4.core;

/**
 * What a linked lamp shows, given what its caller knows. Pure and allocation-free.
 *
 * <p>It knows the world only through the {@link Signals} its caller assembled, so the
 * same numbers answer the same way in a test and on a screen.</p>
 */
public final class LinkLogic {

    /** Blink half-period in game ticks. */
    public static final int BLINK_TICKS = 8;

    /** Steer magnitude past which LEFT or RIGHT blinks. Below it, neither. */
    public static final double SIGNAL_STEER = 0.25;

    /** Full lamp level. */
    public static final int FULL = 15;
    /** Resting level of a tail lamp. */
    public static final int TAIL = 6;
    /** Resting level of a headlight, and the level a forced reverse lamp shows. */
    public static final int DIPPED = 8;

    private LinkLogic() {
    }

    /**
     * The live signals one ship projects this frame. {@code aux} holds the four aux
     * channels in -1..1; a link driving off a channel reads its
     * {@link LinkSource#sign sign} against it. {@code beam} is whether the headlight
     * beam is on.
     */
    public record Signals(boolean driving, boolean braking, boolean reversing,
                          boolean boosting, double steer, double[] aux, long tick, boolean beam) {

        /**
         * Driving is false here, so raw answers false for every source.
         */
        public static final Signals NONE =
                new Signals(false, false, false, false, 0, new double[4], 0L, false);

        /** Without a beam. */
        public Signals(boolean driving, boolean braking, boolean reversing,
                       boolean boosting, double steer, double[] aux, long tick) {
            // With the beam off, HEADLIGHT's raw answer is false.
            this(driving, braking, reversing, boosting, steer, aux, tick, false);
        }

        /** The aux channel a control points at, or 0 for one that is not an aux. */
        double auxOf(Control control) {
            int i = switch (control) {
                case AUX_A -> 0;
                case AUX_B -> 1;
                case AUX_C -> 2;
                case AUX_D -> 3;
                default -> -1;
            };
            // Uses the same index mapping as JetMixer.Demand.auxOf. An out-of-range control or a
            // short array gives 0.
            return i >= 0 && aux != null && i < aux.length ? aux[i] : 0;
        }
    }

    /**
     * The instantaneous answer for {@code source}, before any latching: whether this
     * very frame shows the thing this source reads. Indicators blink on their clock.
     * Nothing is lit while the ship is not driving.
     */
    public static boolean raw(LinkSource source, Signals signals) {
        return raw(source, signals, false);
    }

    /**
     * As above. {@code indicatorSteady} keeps LEFT and RIGHT lit instead of blanking
     * on the blink off-beat.
     */
    public static boolean raw(LinkSource source, Signals signals, boolean indicatorSteady) {
        // Not driving is checked before the source, so even DRIVING and HEADLIGHT read false.
        if (source == null || !signals.driving()) return false;
        final boolean blinkOn;
        if (indicatorSteady) {
            blinkOn = true;
        } else {
            // The blink period is 16 ticks: ticks 0..7 are lit, 8..15 are dark, and 16 is lit
            // again. floorMod keeps the phase at 0 or 1 for negative quotients.
            long phase = Math.floorMod(signals.tick() / BLINK_TICKS, 2);
            blinkOn = phase == 0;
        }
        return switch (source) {
            case OFF -> false;
            case DRIVING -> true;
            case BRAKE, TAIL_BRAKE -> signals.braking();
            case REVERSE -> signals.reversing();
            case BOOST -> signals.boosting();
            // The steer must pass the threshold strictly: exactly -0.25 does not light LEFT.
            case LEFT -> signals.steer() < -SIGNAL_STEER && blinkOn;
            case RIGHT -> signals.steer() > SIGNAL_STEER && blinkOn;
            case HEADLIGHT -> signals.beam();
            // Channel sources: lit while the channel, times the source's sign, is past half.
            default -> source.sign() * signals.auxOf(source.control()) > 0.5;
        };
    }

    /**
     * The level a lamp rests at while not lit: a tail lamp keeps a dim tail light,
     * a headlight a dipped beam, everything else goes dark.
     */
    static int resting(LinkSource source) {
        // Only TAIL_BRAKE and HEADLIGHT rest above 0.
        if (source == LinkSource.TAIL_BRAKE) return TAIL;
        if (source == LinkSource.HEADLIGHT) return DIPPED;
        return 0;
    }

    /**
     * With {@code forceBeam}, a lit reverse lamp shows the dipped level; every other
     * source keeps its natural level.
     */
    public static int forLamp(LinkSource source, boolean forceBeam, int natural) {
        // Example: a reverse lamp at 15 shows 8 while a lamp at 0 stays 0. Every other source
        // passes through unchanged.
        return forceBeam && source == LinkSource.REVERSE && natural > 0
                ? DIPPED : natural;
    }

    /**
     * One lamp's memory: whether a {@link LinkSource#keyed() keyed} toggle is lit, and
     * the last raw answer for edge detection.
     */
    public static final class State {
        private boolean on;
        /**
         * Holds the raw answer from the previous driving frame, or true while not driving. A
         * rising edge is here true while last is false.
         */
        private boolean last;

        public boolean on() {
            return on;
        }

        /** Seeds the toggle state; the edge memory starts clear. */
        public void restore(boolean on) {
            // With last cleared, a raw true on the next frame counts as a rising edge and flips
            // the restored toggle.
            this.on = on;
            this.last = false;
        }

        /**
         * This frame's level. With the key down on a {@link LinkSource#keyed() keyed}
         * source the lamp toggles on the rising edge of {@link #raw} and shows full while
         * on, its resting level while off. Otherwise it shows full while raw is true and
         * its resting level while not.
         */
        public int step(LinkSource source, boolean keyDown, Signals signals) {
            return step(source, keyDown, signals, false);
        }

        /**
         * As {@link #step(LinkSource, boolean, Signals)}, but with {@code idleHold} a keyed
         * lamp keeps its toggled state while the ship is not driving.
         */
        public int step(LinkSource source, boolean keyDown, Signals signals, boolean idleHold) {
            return step(source, keyDown, signals, idleHold, false);
        }

        /**
         * As {@link #step(LinkSource, boolean, Signals, boolean)}, plus whether the steady
         * turn indicator applies.
         */
        public int step(LinkSource source, boolean keyDown, Signals signals,
                        boolean idleHold, boolean indicatorSteady) {
            boolean here = raw(source, signals, indicatorSteady);
            if (!signals.driving()) {
                // A cold engine has no edge behind it: the next ignition must not flip
                // a lamp nobody touched.
                last = true;

                // With idleHold, a keyed lamp keeps its toggled state while not driving.
                if (idleHold && keyDown && source != null && source.keyed()) {
                    // The held toggle shows FULL or 0 here, never the resting level.
                    return on ? FULL : 0;
                }
                // Without idleHold, a keyed toggle is lost as soon as driving stops.
                on = false;
                return 0;
            }
            if (keyDown && source != null && source.keyed()) {
                // Example: raw false, true, true, false, true flips on at the second frame and off
                // at the fifth.
                if (here && !last) on = !on;
                last = here;
                return on ? FULL : resting(source);
            }
            // Dropping the key clears the toggle, so the lamp goes back to following raw. last is
            // still updated, so pressing the key while raw is already true does not flip it.
            on = false;
            last = here;
            return here ? FULL : resting(source);
        }

        /** Clears the toggle and the edge memory. */
        public void reset() {
            // Has the same effect as restore(false).
            on = false;
            last = false;
        }
    }
}
