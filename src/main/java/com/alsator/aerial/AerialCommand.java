/*
 * Maps each command to one bit by its ordinal, so a set of commands fits in an int mask. For the
 * three commands, all() ORs the bits into 0b111, and byOrdinal returns null for an index out of
 * range. Reordering the constants changes every bit.
 */
package com.alsator.aerial;

/**
 * An action a browser may ask a flight recorder to perform, by bit.
 */
public enum AerialCommand {
    /** Save the recorded trail as a route. */
    SAVE_TRAIL_AS_ROUTE,
    /** Clear the recorded trail. */
    CLEAR_TRAIL,
    /** Reset the performance envelope. */
    RESET_ENVELOPE;

    public int bit() {
        return 1 << ordinal();
    }

    public static int all() {
        int mask = 0;
        for (AerialCommand command : values()) {
            mask |= command.bit();
        }
        return mask;
    }

    public static AerialCommand byOrdinal(int ordinal) {
        AerialCommand[] values = values();
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : null;
    }
}
