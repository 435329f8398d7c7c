/*
 * Holds three pieces of mutable per-instance bookkeeping: a one-shot first-call flag, the last
 * recorded tick for each of two sides, and the last emitted level, used to report only changes.
 */
package com.alsator.contactor;

/**
 * The parts of a contactor's state that are not held in its blockstate: the first-tick flag, each
 * side's last move tick, and the comparator's last emitted level.
 */
public final class ContactorState {
    /** Side indices: the two contactor coils. */
    public static final int LEFT_SIDE = 0;

    public static final int RIGHT_SIDE = 1;

    /** The first-tick settle flag (see {@link #takeFirstTick}). */
    private boolean settled;

    /** Each side's last move tick; {@code Long.MIN_VALUE} until one is recorded. */
    private final long[] lastMoveTick = {Long.MIN_VALUE, Long.MIN_VALUE};

    /** The comparator's last emitted level, so it notifies only on change. */
    private int comparatorLevel;

    /**
     * Whether this is the first tick this instance has seen. Returns true exactly once.
     */
    public boolean takeFirstTick() {
        // Once set, the flag never clears, so every later call returns false.
        if (settled) return false;
        settled = true;
        return true;
    }

    public long lastMoveTick(int side) {
        // side must be LEFT_SIDE or RIGHT_SIDE; any other index throws from the two-slot array.
        return lastMoveTick[side];
    }

    /**
     * Stamp a move's tick, for {@link #lastMoveTick} to read.
     */
    public void recordMove(int side, long ownerTick) {
        lastMoveTick[side] = ownerTick;
    }

    /** The comparator's last emitted level - the baseline for {@link #moveComparator}. */
    public int comparatorLevel() {
        return comparatorLevel;
    }

    /**
     * Record {@code level} as emitted; {@code true} when it is a change worth notifying for.
     */
    public boolean moveComparator(int level) {
        // Starts at 0, so a first call with 0 reports no change; going from 0 to 4 returns true,
        // then 4 again returns false.
        if (level == comparatorLevel) return false;
        comparatorLevel = level;
        return true;
    }
}
