/*
 * Energy constants for a door. `ratedDrawFor` adds `RECHARGE_DRAIN` to `IDLE_DRAIN` while stored
 * is below `WORKING_RESERVE`, so 300 stored gives 5 and 320 gives 1. `canAffordCycle` needs at
 * least `CYCLE_COST`.
 */
package com.alsator.power;

public final class DoorPower {
    public static final int IDLE_DRAIN = 1;

    public static final int CYCLE_COST = 160;

    public static final int BUFFER = 480;

    public static final int WORKING_RESERVE = 320;

    public static final int RECHARGE_TICKS = 40; // 2 s
    public static final int RECHARGE_DRAIN =
            Math.max(1, 4);

    public static int ratedDrawFor(int stored) {
        return IDLE_DRAIN + (stored >= WORKING_RESERVE ? 0 : RECHARGE_DRAIN);
    }

    public static boolean canAffordCycle(int stored) {
        return stored >= CYCLE_COST;
    }


    public static final int TRANSFER_RATE = 128;

    private DoorPower() {
    }
}
