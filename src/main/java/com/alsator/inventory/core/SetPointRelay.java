/*
 * Tracks whether an amount is below a low set point or above a high one, with a margin that stops
 * the state from chattering at either edge. These states drive two boolean outputs and two alarm
 * lamps. update recomputes the edge flags, arms a fixed-length pulse on a fresh crossing, feeds
 * the lamps and refreshes the outputs. tick counts the pulses down and refreshes the outputs using
 * the modes from the last update. reset returns everything to an unprimed, quiet state.
 */
package com.alsator.inventory.core;

/**
 * Two-point hysteresis over a low and a high set point, driving a low and a
 * high output (steady, pulse or off) and an alarm lamp for each end.
 */
public final class SetPointRelay {
    /** A crossing pulses this many ticks. */
    public static final int PULSE_TICKS = 4;

    /** One output's behaviour. */
    public enum Mode {
        STEADY, PULSE, OFF;

        public Mode next() {
            // Cycles STEADY to PULSE to OFF and back to STEADY.
            return values()[(ordinal() + 1) % values().length];
        }

        public static Mode byOrdinal(int ordinal) {
            Mode[] all = values();
            // An out-of-range ordinal falls back to STEADY.
            return ordinal < 0 || ordinal >= all.length ? STEADY : all[ordinal];
        }
    }

    /** What an alarm lamp shows. */
    public enum Lamp {
        NORMAL, FLASHING, STEADY;

        /** Whether the lamp is on, flashing or steady. */
        public boolean lit() {
            return this != NORMAL;
        }
    }

    /**
     * One alarm lamp: dark, flashing after a crossing, or steady once it has
     * been acknowledged.
     */
    public static final class AlarmLamp {
        private Lamp state = Lamp.NORMAL;

        /**
         * A clear condition turns the lamp off; a new one starts it flashing,
         * so an acknowledgement never outlives the condition it was about.
         */
        public Lamp update(boolean ringing) {
            // An acknowledged STEADY lamp stays STEADY while the condition holds; only a dark lamp
            // starts flashing.
            if (!ringing) state = Lamp.NORMAL;
            else if (state == Lamp.NORMAL) state = Lamp.FLASHING;
            return state;
        }

        /** Stops a flashing lamp; returns whether it was flashing. */
        public boolean acknowledge() {
            // Acknowledging a dark or already steady lamp changes nothing and reports false.
            if (state != Lamp.FLASHING) return false;
            state = Lamp.STEADY;
            return true;
        }

        public Lamp state() {
            return state;
        }

        public void reset() {
            state = Lamp.NORMAL;
        }

        public void restore(Lamp saved) {
            // A null saved state restores as dark.
            this.state = saved == null ? Lamp.NORMAL : saved;
        }
    }

    /**
     * Comparator strength over the band: 0 at or below low, 15 at or above
     * high, 1..14 in between. A degenerate band is padded up.
     */
    public static int comparator(double amount, double low, double high) {
        if (high <= low) high = low + 1;
        if (amount <= low) return 0;
        if (amount >= high) return 15; // covers +Infinity
        // Example: low 0, high 100, amount 50 gives 1 + floor(7.0) = 8; amounts just above low
        // give 1, and the clamp caps amounts just under high at 14.
        return Math.max(1, Math.min(14, 1 + (int) Math.floor(14.0 * (amount - low) / (high - low))));
    }

    /**
     * The last computed output levels, compared on each refresh to report changes.
     */
    private boolean lowOn;
    private boolean highOn;
    /**
     * Latched edge states; each is released only once the amount is back inside the band by the
     * margin.
     */
    private boolean belowLow;
    private boolean aboveHigh;
    /**
     * False until the first update, so that update sets the edge state without arming a pulse.
     */
    private boolean primed;
    /**
     * Remaining pulse ticks per output, set to PULSE_TICKS on a crossing and counted down by tick.
     */
    private int lowPulse;
    private int highPulse;

    private final AlarmLamp lowLamp = new AlarmLamp();
    private final AlarmLamp fullLamp = new AlarmLamp();

    public Lamp lowLamp() { return lowLamp.state(); }
    public Lamp fullLamp() { return fullLamp.state(); }

    /** Acknowledges both lamps; returns whether either was flashing. */
    public boolean acknowledge() {
        boolean low = lowLamp.acknowledge();
        boolean full = fullLamp.acknowledge();
        // Each lamp is acknowledged in its own statement, so the second is not skipped when the
        // first returns true.
        return low || full;
    }

    /** Hysteresis margin inside the band: 2% of its width, at least 1. */
    public static double band(double low, double high) {
        if (high <= low) high = low + 1;
        // Example: low 10 and high 110 give 2.0; a width of 20 gives 0.4, raised to 1.
        return Math.max(1.0, 0.02 * (high - low));
    }

    /** @return whether any output state changed. */
    public boolean update(double amount, double low, double high, Mode lowMode, Mode highMode) {
        if (high <= low) high = low + 1; // keep the band non-empty
        double band = band(low, high);
        boolean priorLowEdge = belowLow;
        boolean priorHighEdge = aboveHigh;
        if (belowLow) {
            // Leaving needs a rise past low + band, while entering needs the amount at or below
            // low: with low 10 and band 2, 10 latches, 12 holds and 12.5 releases.
            if (amount > low + band) belowLow = false;
        } else if (amount <= low) {
            belowLow = true;
        }
        if (aboveHigh) {
            if (amount < high - band) aboveHigh = false;
        } else if (amount >= high) {
            aboveHigh = true;
        }
        // The first update primes the state silently: starting inside an edge
        // reads as state, not as a crossing.
        if (primed && belowLow && !priorLowEdge) lowPulse = PULSE_TICKS;
        if (primed && aboveHigh && !priorHighEdge) highPulse = PULSE_TICKS;
        primed = true;
        lowLamp.update(belowLow);
        fullLamp.update(aboveHigh);
        // The result reports output changes, not edge-flag changes.
        return refreshOutputs(lowMode, highMode);
    }

    /**
     * Kept so that tick can end a pulse between updates using the current modes.
     */
    private Mode lastLowMode = Mode.STEADY;
    private Mode lastHighMode = Mode.STEADY;

    private boolean refreshOutputs(Mode lowMode, Mode highMode) {
        lastLowMode = lowMode;
        lastHighMode = highMode;
        boolean low = switch (lowMode) {
            case STEADY -> belowLow;
            case PULSE -> lowPulse > 0;
            case OFF -> false;
        };
        boolean high = switch (highMode) {
            case STEADY -> aboveHigh;
            case PULSE -> highPulse > 0;
            case OFF -> false;
        };
        // Comparing with the previous outputs makes PULSE mode report a change both when a pulse
        // starts and when it ends.
        boolean changed = low != lowOn || high != highOn;
        lowOn = low;
        highOn = high;
        return changed;
    }

    /** Advance the pulse clocks one tick and re-evaluate the outputs. */
    public boolean tick() {
        // With PULSE_TICKS of 4, an output armed by update stays on through three ticks and drops
        // on the fourth.
        if (lowPulse > 0) lowPulse--;
        if (highPulse > 0) highPulse--;
        return refreshOutputs(lastLowMode, lastHighMode);
    }

    public boolean lowOutput() {
        return lowOn;
    }

    public boolean highOutput() {
        return highOn;
    }

    public boolean belowLow() {
        return belowLow;
    }

    public boolean aboveHigh() {
        return aboveHigh;
    }

    public void reset() {
        lowOn = false;
        highOn = false;
        belowLow = false;
        aboveHigh = false;
        // Unpriming means the next update again sets the state without pulsing.
        primed = false;
        lowPulse = 0;
        highPulse = 0;
        lowLamp.reset();
        fullLamp.reset();
    }
}
