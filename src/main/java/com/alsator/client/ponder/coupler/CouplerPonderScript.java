/*
 * Holds the coupler scene's fixed layout, constants and timeline, and maps any tick to a Frame
 * through at(tick), a pure function with no stored state. The timeline constants chain off one
 * another, so moving WIRED shifts every later beat. CouplerPonder feeds each frame into the
 * Coupler's block entity, while captions are timed separately by CAPTIONS and HOLD.
 */
package com.alsator.client.ponder.coupler;

/**
 * The Coupler scene's script: positions, timeline and the state shown at each
 * tick.
 */
public final class CouplerPonderScript
{
    private CouplerPonderScript() {}

    /** Where the Coupler sits. */
    public static final int[] COUPLER = { 2, 1, 2 };

    /** Where the neighbour's machine sits. */
    public static final int[] THEIRS = { 2, 1, 1 };

    /** Where our own gear sits. */
    public static final int[] OURS = { 4, 1, 3 };

    public static final int PLATE = 5;

    /** Scale of the name tags. */
    public static final float SCALE = 1.75f;

    public static final int TAG_BELOW = 7;

    /** FE/t moved each way. */
    public static final int RATE = 8192 / 4;

    /** The store, in FE. */
    public static final int STORE = 8192;

    // -- timeline ---------------------------------------------------------

    public static final int COUPLER_IN = 8;

    /** The neighbour's machine appears. */
    public static final int THEIRS_IN = 100;

    /** The neighbour's machine starts running. */
    public static final int THEIRS_ON = 115;

    public static final int SPAN_HINT = 207;

    /** Our gear appears. */
    public static final int OURS_IN = 300;

    /** The wire is laid over {@code WIRE_TICKS} ticks; the Coupler counts as wired from {@code WIRED}. */
    public static final int WIRE = 314;
    public static final int WIRE_TICKS = 18;
    /**
     * WIRE + WIRE_TICKS - 1 is 331, the last tick of the laying, which is when the Coupler starts
     * counting as wired.
     */
    public static final int WIRED = 331;

    /** The Coupler starts pulling. */
    public static final int PULL_RUN = WIRED + 99;

    /** Switched to push. */
    public static final int PUSH_CLICK = PULL_RUN + 100;
    /**
     * The _CLICK ticks fall five ticks (four for BACK) before the tick at which at() changes mode;
     * at() itself reads only the run ticks.
     */
    public static final int PUSH_RUN = PULL_RUN + 105;

    /** Switched off. */
    public static final int OFF_CLICK = PUSH_RUN + 100;
    public static final int OFF = PUSH_RUN + 105;

    /** Switched back to push. */
    public static final int BACK_CLICK = OFF + 93;
    public static final int BACK = OFF + 97;

    /** The scene turns. */
    public static final int TURN = BACK + 98;
    public static final int TURN_TICKS = 30;

    public static final float TURN_DEGREES = 70f;

    /** The Coupler reports a loop. */
    public static final int LOOP = TURN + 130;

    /** The Coupler sheds. */
    public static final int SHED = LOOP + 100;

    /** Theirs goes away, then comes back. */
    public static final int THEIRS_OUT = SHED + 100;
    public static final int THEIRS_GONE = THEIRS_OUT + 15;
    public static final int THEIRS_BACK = THEIRS_GONE + 98;
    public static final int THEIRS_BACK_ON = THEIRS_BACK + 15;

    /**
     * Comes to 1401, 108 ticks after the neighbour restarts; the last caption at 1301 stays up for
     * HOLD ticks until 1381.
     */
    public static final int LENGTH = THEIRS_BACK_ON + 108;

    /** Ticks at which the captions appear. */
    public static final int[] CAPTIONS = {
        20, 125, 215, 340, 440, 545, 650, 745, 875, 975, 1075, 1188, 1301 };

    /** How long a caption stays up. */
    public static final int HOLD = 80;

    public enum Mode
    {
        PULL,
        PUSH,
        OFF
    }

    /** Everything the render reads. */
    public record Frame(Mode mode, int importFe, int exportFe, String fault,
                        String endpoint, boolean wired, int stored, String remembered)
    {
    }

    /** True while the neighbour's machine is present and running. */
    private static boolean foreignAlive(int tick)
    {
        // The machine counts as running from 115 to 1179 and again from 1293; from 1180 to 1292 it
        // does not, including 1278 to 1292, when it is back but not yet on.
        return (tick >= THEIRS_ON && tick < THEIRS_GONE) || tick >= THEIRS_BACK_ON;
    }

    /**
     * The Coupler's state at the given tick.
     */
    public static Frame at(int tick)
    {
        boolean alive = foreignAlive(tick);
        boolean sealed = tick >= WIRED;
        // The endpoint name follows presence, BOLTED_GENERIC while the neighbour runs and NONE
        // otherwise, and it must name a CouplerEndpoint constant.
        String plate = alive ? "BOLTED_GENERIC" : "NONE";

        // --- before the pull: nothing moves, the fault says why -------------
        if (tick < PULL_RUN)
        {
            // The first missing condition wins: at tick 200 the neighbour runs but nothing is
            // wired, giving NO_GRID, and from 331 to 429 the fault is THEIRS_NOT_GIVING.
            String fault = !alive ? "NO_FOREIGN" : !sealed ? "NO_GRID" : "THEIRS_NOT_GIVING";
            return new Frame(Mode.PULL, 0, 0, fault, plate, sealed, 0, "pull");
        }

        // --- pulling from theirs -------------------------------------------
        if (tick < PUSH_RUN)
        {
            // From 430 the store shows full at STORE and RATE flows in; wired still comes from
            // sealed, which is already true at every tick that reaches here.
            return new Frame(Mode.PULL, RATE, 0, "NONE", plate, sealed, STORE, "pull");
        }

        // --- pushing out -----------------------------------------------------
        if (tick < OFF)
        {
            // Branches are tested in timeline order, so each one needs only an upper bound.
            return new Frame(Mode.PUSH, 0, RATE, "NONE", plate, true, STORE, "push");
        }

        // --- switched off ----------------------------------------------------
        if (tick < BACK)
        {
            return new Frame(Mode.OFF, 0, 0, "SWITCHED_OFF", plate, true, STORE, "push");
        }

        // --- pushing again ---------------------------------------------------
        if (tick < LOOP)
        {
            return new Frame(Mode.PUSH, 0, RATE, "NONE", plate, true, STORE, "push");
        }

        // --- looped ----------------------------------------------------------
        if (tick < SHED)
        {
            // Both flows drop to zero, and this fault name is what CouplerPonder turns into the
            // Looped flag.
            return new Frame(Mode.PUSH, 0, 0, "LOOPED", plate, true, STORE, "push");
        }

        // --- shed ------------------------------------------------------------
        if (tick < THEIRS_OUT)
        {
            return new Frame(Mode.PUSH, 0, 0, "SHED", plate, true, STORE, "push");
        }

        // Theirs is away.
        if (!alive)
        {
            // Ticks 1180 to 1292 reach this branch, while the neighbour is gone or not yet running
            // again, and they report NO_FOREIGN.
            String fault = tick < THEIRS_GONE ? "NONE" : "NO_FOREIGN";
            return new Frame(Mode.PUSH, 0, 0, fault, plate, true, STORE, "push");
        }

        // Theirs is present; output resumes once it is running again.
        int fe = tick < THEIRS_BACK_ON ? 0 : RATE;
        // This covers 1165 to 1179, when the machine still counts as running but nothing is
        // exported, and 1293 onward, when export returns to RATE.
        return new Frame(Mode.PUSH, 0, fe, "NONE", plate, true, STORE, "push");
    }
}
