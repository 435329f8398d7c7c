/*
 * Driver commands as single bits of an int mask: bit() shifts 1 by the ordinal, all() ORs every
 * bit together, and byOrdinal maps back, giving null out of range.
 */
package com.alsator.ground;

/**
 * Commands the driver can send, one flag bit each (bit == ordinal).
 */
public enum GroundCommand {
    RESET_TRIP,
    CLEAR_TRAIL,
    RESET_LEARNED;

    public int bit() {
        return 1 << ordinal();
    }

    public static int all() {
        int mask = 0;
        for (GroundCommand command : values()) {
            // With three constants the mask is 1 | 2 | 4 = 7.
            mask |= command.bit();
        }
        return mask;
    }

    public static GroundCommand byOrdinal(int ordinal) {
        GroundCommand[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
    }
}
