/*
 * Turns a per-tick head count into leave and return edges. The first update only records the
 * state. An empty house must stay empty for LEAVE_TICKS before LAST_OUT, and a return fires
 * FIRST_HOME only if AWAY_TICKS have passed since leaving.
 */
package com.alsator.home;

/**
 * Tracks whether anybody is home from a head count and a tick clock.
 * Leaving counts only after {@link #LEAVE_TICKS} of nobody; coming home
 * fires only after at least {@link #AWAY_TICKS} away.
 */
public final class Presence {

    /** Ticks of nobody before the house counts as left. */
    public static final int LEAVE_TICKS = 200;  // 10s

    /** Ticks away before a return counts as coming home. */
    public static final int AWAY_TICKS = 60 * 20; // 1 min

    /** What {@link #update} saw change. */
    public enum Edge { NONE, LAST_OUT, FIRST_HOME }

    private boolean known, home;
    private long emptySince;     // tick the house was first seen empty
    private boolean emptyTiming;
    private long leftAt;         // tick the house was last left

    /** Feeds the current head count at the given tick. */
    public Edge update(int count, long tick) {
        boolean occupied = count > 0;
        if (!known) {
            // first sight: never fire a switch for a player we merely have not counted yet
            known = true;
            home = occupied;
            // If the house was first seen empty, the very next arrival already counts as
            // FIRST_HOME.
            leftAt = tick - AWAY_TICKS; // a first arrival counts as back from away
            emptyTiming = false;
            return Edge.NONE;
        }
        if (occupied) {
            emptyTiming = false;
            // A return within AWAY_TICKS marks home silently; leaving at tick 1000 and returning
            // at 1600 gives NONE.
            if (!home) {
                home = true;
                // FIRST_HOME only after AWAY_TICKS outside
                return tick - leftAt >= AWAY_TICKS ? Edge.FIRST_HOME : Edge.NONE;
            }
            return Edge.NONE;
        }
        if (!home) return Edge.NONE;
        // The first empty tick starts the timer, and anyone seen before LEAVE_TICKS cancels it, so
        // brief absences never fire.
        if (!emptyTiming) { emptyTiming = true; emptySince = tick; return Edge.NONE; }
        if (tick - emptySince >= LEAVE_TICKS) {
            home = false;
            emptyTiming = false;
            leftAt = tick;
            return Edge.LAST_OUT;
        }
        return Edge.NONE;
    }

    /** True while the house counts as occupied, including the grace
     *  period before a leave is confirmed. */
    public boolean isHome() { return home; }
}
