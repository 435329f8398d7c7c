/*
 * Prices an automated shutter's energy use through constants and pure functions. Each function
 * comes in two forms: one fixed at the default cycle cost, and one that scales the cycle cost by
 * the shutter's size and derives the buffer, reserve and recharge drain from it. With the values
 * shown, the default form gives a buffer of 240, a reserve of 160 and a recharge drain of 2.
 */
package com.alsator.power;

/**
 * The cost of running an automated shutter, in FE.
 */
public final class ShutterPower {

    /** FE a tick to keep an automated shutter running. */
    public static final int IDLE_DRAIN = 1;

    /** FE to move the halves once. */
    public static final int CYCLE_COST = 80;

    /** The buffer it carries: three cycles. */
    public static final int BUFFER = CYCLE_COST * 3;

    /** Below this much stored the shutter draws extra to recharge: two cycles. */
    public static final int WORKING_RESERVE = CYCLE_COST * 2;

    /** Ticks over which one cycle's worth is recharged. */
    public static final int RECHARGE_TICKS = 40;

    /** What recharging costs on top of the idle drain, never less than one FE a tick. */
    public static final int RECHARGE_DRAIN = Math.max(1, CYCLE_COST / RECHARGE_TICKS);

    /** What crosses the supply face into the buffer in a tick. */
    public static final int TRANSFER_RATE = 128;

    /**
     * Holds only static values, so it is never instantiated.
     */
    private ShutterPower() {}

    /** The draw at the default size: the idle drain, plus the recharge drain below the working reserve. */
    public static int ratedDrawFor(int stored) {
        // For example, stored 100 is below the reserve of 160 and gives 1 + 2 = 3 FE a tick, while
        // stored 160 gives only the idle 1.
        return IDLE_DRAIN + (stored >= WORKING_RESERVE ? 0 : RECHARGE_DRAIN);
    }

    /** True when a movement can be paid for at the default size. */
    public static boolean canAffordCycle(int stored) {
        return stored >= CYCLE_COST;
    }

    /** What a movement costs for a shutter of this size, never priced below a size of two. */
    public static int cycleCostFor(int size) {
        // The multiplication happens before the division so odd sizes keep their half cycle: size
        // 3 gives 80 * 3 / 2 = 120, size 5 gives 200, and size 0 or 1 is priced as size 2, which
        // is 80.
        return CYCLE_COST * Math.max(2, size) / 2;
    }

    /** The buffer for this size: three cycles. */
    public static int bufferFor(int size) {
        return cycleCostFor(size) * 3;
    }

    /** The working reserve for this size: two cycles. */
    public static int workingReserveFor(int size) {
        return cycleCostFor(size) * 2;
    }

    /** The draw for this size: the idle drain, plus the recharge drain below the working reserve. */
    public static int ratedDrawFor(int stored, int size) {
        // For example, size 5 has a reserve of 400 and a recharge drain of 5, so stored 100 draws
        // 6 FE a tick and stored 400 draws 1.
        return IDLE_DRAIN + (stored >= workingReserveFor(size) ? 0 : rechargeDrainFor(size));
    }

    /** One cycle spread over the recharge time, never less than one FE a tick. */
    public static int rechargeDrainFor(int size) {
        // Integer division rounds down, so size 3 gives 120 / 40 = 3 and size 2 gives 2.
        return Math.max(1, cycleCostFor(size) / RECHARGE_TICKS);
    }

    /** True when a movement can be paid for at this size. */
    public static boolean canAffordCycle(int stored, int size) {
        // Size 2 gives the same answer as the default-size overload.
        return stored >= cycleCostFor(size);
    }
}
