/*
 * Fixed energy figures for the electric locker, all derived from DRAIN so they scale together: a
 * 200 FE buffer and a transfer rate of 64.
 */
package com.alsator.power;

/**
 * Electric locker's power model, in one place: its drain, buffer size and transfer rate.
 */
public final class LockerPower {
    public static final int DRAIN = 1;

    public static final int BUFFER = DRAIN * 200;

    public static final int TRANSFER_RATE = DRAIN * 64;

    public static int ratedDrawFor(int heldFe) {
        // The draw is the flat DRAIN whatever heldFe is.
        return DRAIN;
    }

    /** A keypad read needs at least one drain's worth of stored energy. */
    public static boolean canRead(int stored) {
        return stored >= DRAIN;
    }

    private LockerPower() {}
}
