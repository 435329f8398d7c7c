/*
 * Sizes a garage door's energy use from its block count. A cycle costs 60 FE per block, the buffer
 * and reserve are multiples of that cost, and the rated draw rises while stored energy is below
 * the reserve. Negative counts are treated as zero.
 */
package com.alsator.power;

public final class GarageDoorPower {

    public static final int CYCLE_PER_BLOCK = 60;
    public static final int IDLE_BLOCKS_PER_FE = 8;
    public static final int BUFFER_CYCLES = 3;
    public static final int RESERVE_CYCLES = 2;
    public static final int MIN_TRANSFER = 128;
    public static final int REFILL_TICKS = 20;
    public static final int RECHARGE_TICKS = 40;

    private GarageDoorPower() {
    }

    public static int cycleCost(int blocks) {
        return CYCLE_PER_BLOCK * Math.max(0, blocks);
    }

    public static int idleDraw(int blocks) {
        return Math.max(1, Math.ceilDiv(Math.max(0, blocks), IDLE_BLOCKS_PER_FE));
    }

    public static int buffer(int blocks) {
        return BUFFER_CYCLES * cycleCost(blocks);
    }

    public static int workingReserve(int blocks) {
        return RESERVE_CYCLES * cycleCost(blocks);
    }

    public static int transferRate(int blocks) {
        // The rate never drops below 128: 10 blocks give ceil(600/20) = 30, so the floor applies.
        return Math.max(MIN_TRANSFER, Math.ceilDiv(cycleCost(blocks), REFILL_TICKS));
    }

    public static int rechargeDrain(int blocks) {
        return Math.max(1, Math.ceilDiv(cycleCost(blocks), RECHARGE_TICKS));
    }

    //Idle draw, plus the recharge drain while stored energy is below the working reserve
    public static int ratedDrawFor(int stored, int blocks) {
        // Example with 10 blocks: cycle 600, reserve 1200, idle 2, recharge 15, so 1000 stored
        // draws 17 and 1200 stored draws 2.
        return idleDraw(blocks) + (stored >= workingReserve(blocks) ? 0 : rechargeDrain(blocks));
    }

    public static boolean canAffordCycle(int energy, int blocks) {
        return energy >= cycleCost(blocks);
    }
}
