/*
 * Holds one tick's claimable FE: remaining() refills the pool to the receiver capacity whenever
 * gameTime changes, and spend() calls it first so a stale pool is never charged.
 */
package com.alsator.power;

/**
 * A per-tick pool of FE a manager may claim while settling one tick.
 */
public final class FeIntakeBudget {
    private long tick = Long.MIN_VALUE;
    private int left;

    public int remaining(int receiverCapacity, long gameTime) {
        // A capacity of Integer.MAX_VALUE means unlimited, so spend() skips the deduction.
        if (receiverCapacity >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (gameTime != tick) {
            tick = gameTime;
            left = Math.max(0, receiverCapacity);
        }
        return left;
    }

    public void spend(int receiverCapacity, long gameTime, int amount) {
        if (amount <= 0) return;
        int remaining = remaining(receiverCapacity, gameTime);
        if (remaining >= Integer.MAX_VALUE) return;
        left = Math.max(0, left - amount);
    }
}
