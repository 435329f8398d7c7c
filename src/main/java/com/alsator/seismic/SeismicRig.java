/*
 * Decides the rig's behaviour from flags and numbers the caller supplies, with no state of its
 * own. state picks one State, lamp maps it to a lamp mode, and lampLit turns that mode into on or
 * off by game time. winchTakes and rated gate the winch intake, comparator scales the fill, and
 * newPull merges a lever pull with the one just before it.
 */
package com.alsator.seismic;

/**
 * The gravimeter's rig state as pure logic: state, lamp, comparator, winch gating, the lever's
 * repeat guard and the signal edge.
 */
public final class SeismicRig {

    private SeismicRig() {
    }

    /** A lever pull within this many ticks of the last one counts as the same pull. */
    public static final int LEVER_REPEAT_TICKS = 5;
    public static final long FAULT_PERIOD = 30L;
    public static final long FAULT_FLASH = 4L;

    public enum State {
        NO_TARGET, NO_GROUND, CHARGING, WAITING, SHED, READY, DROPPING;

        public static State of(final int code) {
            final State[] all = values();
            // Codes follow declaration order, so reordering the constants changes what stored
            // codes mean. Any out-of-range code, including a negative one, decodes as NO_TARGET.
            return code >= 0 && code < all.length ? all[code] : NO_TARGET;
        }
    }

    public enum Lamp {
        OFF, RED, AMBER, AMBER_BLINK, AMBER_SLOW, GREEN, WHITE
    }

    /**
     * The rig state, in priority order: dropping, no ground, no target, ready, shed, then charging
     * when energy is flowing and waiting otherwise.
     */
    public static State state(
            final boolean hasTarget, final boolean grounded, final boolean dropping,
            final boolean exhausted, final boolean ready, final int fill) {
        // The order sets priority: a drop wins even without ground, and ready wins over shed.
        if (dropping) return State.DROPPING;
        if (!grounded) return State.NO_GROUND;
        if (!hasTarget) return State.NO_TARGET;
        if (ready) return State.READY;
        if (exhausted) return State.SHED;
        return fill > 0 ? State.CHARGING : State.WAITING;
    }

    public static Lamp lamp(final State state) {
        return switch (state) {
            case NO_GROUND -> Lamp.RED;
            case CHARGING -> Lamp.AMBER;
            case WAITING -> Lamp.AMBER_BLINK;
            case SHED -> Lamp.AMBER_SLOW;
            case READY -> Lamp.GREEN;
            case DROPPING -> Lamp.WHITE;
            // NO_TARGET has no case of its own and falls to OFF here.
            default -> Lamp.OFF;
        };
    }

    /** Whether the lamp is lit at this game time: red double-flashes every 30 ticks, the ambers blink. */
    public static boolean lampLit(final Lamp lamp, final long gameTime) {
        return switch (lamp) {
            case OFF -> false;
            case RED -> {
                final long p = Math.floorMod(gameTime, FAULT_PERIOD);
                // The lamp is lit for ticks 0–3 and 8–11, giving two 4-tick flashes, then stays
                // dark for 18 ticks.
                yield p < FAULT_FLASH || (p >= 8 && p < 12);
            }
            // AMBER_BLINK shows 10 ticks on and 10 off. AMBER_SLOW below shows 20 on and 60 off.
            case AMBER_BLINK -> Math.floorMod(gameTime, 20L) < 10;
            case AMBER_SLOW -> Math.floorMod(gameTime, 80L) < 20;
            default -> true;
        };
    }

    /** The signal fires when powered and emitting while not yet ready. */
    public static boolean signalFires(
            final boolean emit, final boolean readyNow, final boolean powered) {
        return powered && emit && !readyNow;
    }

    /** Comparator output: 0 when empty, 15 when full, otherwise 1 + 14 × fill fraction. */
    public static int comparator(final long energy, final long capacity) {
        if (capacity <= 0 || energy <= 0) return 0;
        if (energy >= capacity) return 15;
        // A partial fill gives 1..14, so any energy at all reads at least 1 and only a full charge
        // reads 15. Half of 500000 gives 1 + 7 = 8.
        return 1 + (int) Math.floor(14.0 * energy / capacity);
    }

    /** Whether the winch takes energy: only with a target and ground, and not dropping, shed or ready. */
    public static boolean winchTakes(
            final boolean hasTarget, final boolean grounded, final boolean dropping,
            final boolean exhausted, final boolean ready) {
        return hasTarget && grounded && !dropping && !exhausted && !ready;
    }

    /** What the winch is rated to take this tick: the room left in the charge, capped per tick. */
    public static int rated(
            final boolean hasTarget, final boolean grounded, final boolean dropping,
            final boolean exhausted, final long energy, final int radius) {
        // Unlike winchTakes, this ignores ready, but once energy reaches the burst the room left
        // is zero, so it still returns 0.
        return hasTarget && grounded && !dropping && !exhausted
                ? (int) Math.max(0L, Math.min(
                        SeismicCharge.WINCH_FE_PER_TICK, SeismicCharge.burstFor(radius) - energy))
                : 0;
    }

    /** Whether a lever pull at {@code nowTick} is a new pull rather than a repeat of the last one. */
    public static boolean newPull(final long lastHeardTick, final long nowTick) {
        // Long.MIN_VALUE marks that no pull has been heard yet. A clock that went backwards also
        // counts as a new pull. With the last pull at 100, a pull at 105 is a repeat and one at
        // 106 is new.
        if (lastHeardTick == Long.MIN_VALUE || nowTick < lastHeardTick) return true;
        return nowTick - lastHeardTick > LEVER_REPEAT_TICKS;
    }
}
