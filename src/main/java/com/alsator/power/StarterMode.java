/*
 * Lists the three ways a starter is triggered and turns a stored ordinal back into one of them.
 */
package com.alsator.power;

/**
 * How a starter decides to fire.
 */
public enum StarterMode {
    /** Fires when the supply has been short for long enough. */
    AUTO,
    /** Fires on a rising redstone edge. */
    REDSTONE,
    /** Held open. */
    HOLD;

    /** Out-of-range ordinals fall back to {@link #AUTO}. */
    public static StarterMode byOrdinal(int ordinal) {
        // values() returns a new array on every call, and any ordinal outside 0..2 gives AUTO.
        StarterMode[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : AUTO;
    }
}
