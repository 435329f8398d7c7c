/*
 * Holds the contactor's rules as plain functions. They decide which poles close for two inputs and
 * an invert flag, how studs are numbered, and what comparator level results. They also give spark
 * and puff counts for a current, and the tick timing that limits how fast the displayed state may
 * change. Inputs are booleans, ints and tick counts, and outputs are plain values.
 */
package com.alsator.contactor;

/**
 * Pure rules of the contactor, with no Minecraft types.
 *
 * <h3>The model</h3>
 * Three poles, six studs: L1–L3 on the line side, T1–T3 on the load side. Pole {@code p} is
 * operated according to mode {@code p} and closed when that differs from the invert flag.
 */
public final class ContactorLogic {

    private ContactorLogic() {}

    /** Pole indices. */
    public static final int LEFT = 0, MIDDLE = 1, RIGHT = 2, POLES = 3;
    /** Six studs, {@code 0..2} the line side. */
    public static final int STUDS = 6;
    /** Upper bound of {@link #sparksPerPole}. */
    public static final int MAX_SPARKS_PER_POLE = 6;
    /** No change recorded yet. */
    public static final long NEVER = Long.MIN_VALUE;
    /** Ticks a state must hold before the displayed state may move again. */
    public static final int DWELL_TICKS = 4;
    public static final int LOAD_SYNC_TICKS = 10;

    public static boolean isStud(int s) { return s >= 0 && s < STUDS; }
    /**
     * Line stud p and load stud p+3 share pole p; e.g. studs 1 and 4 are both the middle pole, and
     * floorMod keeps negative input within 0..2.
     */
    public static int poleOf(int s) { return Math.floorMod(s, POLES); }
    public static boolean isLine(int s) { return s >= 0 && s < POLES; }
    /** The stud this one conducts to, given a closed pole; −1 off the rail. */
    public static int pairedStud(int s) { return isStud(s) ? (s + POLES) % STUDS : -1; }
    /**
     * e.g. 0 gives L1 and 5 gives T3; there is no range check, so −1 also names T3.
     */
    public static String studName(int s) { return (isLine(s) ? "L" : "T") + (poleOf(s) + 1); }

    // ── mode ─────────────────────────────────────────────────────────────────────

    /** Whether the inputs operate the bridge in the given mode. */
    public static boolean operated(int mode, boolean a, boolean b) {
        // Modes reuse the pole constants: mode 0 follows input a, mode 2 follows b, and mode 1
        // needs both. Any other mode is never operated.
        return switch (mode) {
            case LEFT   -> a;
            case MIDDLE -> a && b;
            case RIGHT  -> b;
            default     -> false;
        };
    }

    public static boolean poleClosed(int mode, boolean a, boolean b, boolean invert) {
        // Inequality acts as XOR: with invert set, an operated pole opens and an idle one closes.
        return operated(mode, a, b) != invert;
    }

    public static boolean[] poles(boolean a, boolean b, boolean invert) {
        boolean[] out = new boolean[POLES];
        // Each pole uses its own index as its mode; e.g. a=true, b=false without invert gives
        // {true, false, false}.
        for (int p = 0; p < POLES; p++) out[p] = poleClosed(p, a, b, invert);
        return out;
    }

    // ── the flags ────────────────────────────────────────────────────────────────

    public enum Flag { I, O }

    public static Flag flag(boolean on) { return on ? Flag.I : Flag.O; }

    // ── the analog source ────────────────────────────────────────────────────────

    /**
     * Comparator level: 0 when no pole is closed, otherwise 1 plus 14 times the highest
     * current/max ratio among the closed poles (a non-positive max counts as full, capped at 1).
     */
    public static int comparatorLevel(boolean[] closed, int[] current, int[] max) {
        boolean any = false;
        double stroke = 0;
        for (int p = 0; p < POLES; p++) {
            if (!closed[p]) continue;
            any = true;
            // A closed pole with no current still sets any, so a closed but idle contactor reports
            // level 1 rather than 0.
            if (current[p] <= 0) continue;
            stroke = Math.max(stroke, max[p] <= 0 ? 1.0 : Math.min(1.0, (double) current[p] / max[p]));
        }
        if (!any) return 0;
        // e.g. 300 of 1200 gives a stroke of 0.25 and a level of 1 + round(3.5) = 5; full load
        // gives 15.
        return 1 + (int) Math.round(14.0 * stroke);
    }

    // ── arcs ─────────────────────────────────────────────────────────────────────

    /** How many sparks a pole throws for a current: grows with its log2, bounded. */
    public static int sparksPerPole(int current) {
        if (current <= 0) return 0;
        // Dividing log2 by 3 adds one spark per three doublings; e.g. 256 gives 1 + 8/3 = 3, and
        // 32768 and above reach the cap of 6.
        return Math.min(MAX_SPARKS_PER_POLE, 1 + log2(current) / 3);
    }

    /** Spark speed for a given current, growing with its log2 up to 16. */
    public static double sparkSpeed(int current) {
        if (current <= 0) return 0;
        // e.g. 1024 gives 0.06 + 0.012·10 = 0.18; growth stops at 65536 and above, at 0.252.
        return 0.06 + 0.012 * Math.min(16, log2(current));
    }

    /** How many chute puffs a current produces: none below 1024, one below 8192, two above. */
    public static int chutePuffs(int current) {
        if (current < 1024) return 0;
        return current < 8192 ? 1 : 2;
    }

    /**
     * Floor of log base 2 via leading zeros; inputs below 1 are treated as 1 and give 0.
     */
    static int log2(int x) { return 31 - Integer.numberOfLeadingZeros(Math.max(1, x)); }

    // ── the state machine ────────────────────────────────────────────────────────

    public enum Step { STAY, MOVE, WAIT }

    /**
     * Whether the displayed state may move to {@code target} this tick: it stays when already
     * there, moves once the dwell since {@code lastChange} has passed, and waits otherwise.
     */
    public static Step step(boolean shown, boolean target, long lastChange, long now) {
        if (shown == target) return Step.STAY;
        return due(lastChange, now, DWELL_TICKS) ? Step.MOVE : Step.WAIT;
    }

    /** Ticks until a held dwell would release — only meaningful whilst {@link #step} is {@code WAIT}. */
    public static int ticksToDwellEnd(long lastChange, long now) {
        // With no recorded change, step would already MOVE, so this returns the minimum of 1.
        if (lastChange == Long.MIN_VALUE) return 1;
        // Clamped to 1..DWELL_TICKS; e.g. lastChange 100 and now 102 give 2. A clock that went
        // backwards makes the raw value exceed 4, so the result clamps to 4.
        return (int) Math.max(1L, Math.min((long) DWELL_TICKS, lastChange + DWELL_TICKS - now));
    }

    /**
     * Whether at least {@code lockout} ticks have passed since {@code lastChange}; also true when
     * nothing has changed yet or the clock went backwards.
     */
    public static boolean due(long lastChange, long now, int lockout) {
        // Returning early for NEVER avoids the subtraction below, which would overflow with
        // Long.MIN_VALUE.
        if (lastChange == Long.MIN_VALUE) return true;
        long d = now - lastChange;
        // A negative gap, from a clock that went backwards, releases at once instead of waiting.
        return d < 0 || d >= lockout;
    }

    /**
     * Whether two readings are far enough apart to be worth a packet: any change involving a
     * non-positive value, otherwise a change of at least 1/50 of the larger reading.
     */
    public static boolean worthSending(int from, int to) {
        if (from == to) return false;
        if (from <= 0 || to <= 0) return true;          // changes at or below zero always send
        // Long arithmetic keeps the product from overflowing; e.g. 1000 to 1020 gives 20·50 = 1000
        // < 1020 and is skipped, while 1000 to 1021 gives 1050 ≥ 1021 and is sent.
        return Math.abs((long) to - from) * 50L >= Math.max(from, to);
    }
}
