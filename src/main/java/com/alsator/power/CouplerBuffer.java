/*
 * Holds energy between the coupler's seam and our grid and meters what passes each tick. Callers
 * roll once per game tick to close out the per-tick counters; seam transfers are limited only by
 * stock and free space, while grid transfers are also capped by a per-tick allowance kept apart
 * from the rolled counters. Every transfer clamps negative requests to zero and changes state only
 * when simulate is false.
 */
package com.alsator.power;

import javax.annotation.Nullable;

/**
 * The Universal Power Coupler's small buffer between its seam and our grid.
 *
 * <p>Two per-tick counters are kept: the net change at the seam (received minus extracted), and the
 * total the grid moved in either direction. The grid side is also held to a per-tick allowance,
 * shared by both directions.
 */
public final class CouplerBuffer {

    /** One finished tick: the seam's net change, and what the grid moved. */
    public record Tick(int seamMoved, int gridMoved) {}

    private final int capacity;
    /**
     * Always kept between 0 and capacity by every mutating path.
     */
    private int energy;

    /** The tick being counted, then what has moved since that tick began. */
    private long tick = Long.MIN_VALUE;
    private int seamMoved;
    private int gridMoved;

    /** The grid's spend against the coupler's rate allowance, two directions metered as one. */
    private long allowanceTick = Long.MIN_VALUE;
    private int gridThroughput;

    /**
     * A capacity below 1 is raised to 1.
     */
    public CouplerBuffer(int capacity) { this.capacity = Math.max(1, capacity); }

    public int capacity() { return capacity; }

    public int energy() { return energy; }

    /** Restore a persisted level, clamped to the capacity. */
    public void setEnergy(int value) { energy = Math.max(0, Math.min(capacity, value)); }

    /**
     * Start counting a tick — and hand back the one that just ended, or {@code null} if it is the same
     * tick or the first one counted.
     */
    @Nullable
    public Tick roll(long gameTick) {
        if (tick == gameTick) return null;
        // The sentinel means nothing was counted yet, so the first roll reports no ended tick.
        Tick ended = tick == Long.MIN_VALUE ? null : new Tick(seamMoved, gridMoved);
        tick = gameTick;
        seamMoved = gridMoved = 0;
        return ended;
    }

    /** Net change at the seam, this tick. */
    public int seamMoved() { return seamMoved; }

    /** What the grid has moved in either direction, this tick. */
    public int gridMoved() { return gridMoved; }

    /** Fill offer from an endpoint, up to the free space. */
    public int seamReceive(int amount, boolean simulate) {
        int taken = Math.max(0, Math.min(Math.max(0, amount), capacity - energy));
        // seamMoved is net: receives add and extracts subtract, so it can go negative within a
        // tick.
        if (taken > 0 && !simulate) { energy += taken; seamMoved += taken; }
        return taken;
    }

    /** Drain request from an endpoint, up to the stock. */
    public int seamExtract(int amount, boolean simulate) {
        int given = Math.max(0, Math.min(Math.max(0, amount), energy));
        if (given > 0 && !simulate) { energy -= given; seamMoved -= given; }
        return given;
    }

    /** A grid's allowance this tick under the coupler's rate limit, shared by both directions. */
    public int gridAllowance(int rfPerTick, long gameTick) {
        // Spend from an earlier tick does not count. Example: rate 100 with 60 already received
        // this tick leaves 40, which also caps extraction.
        return Math.max(0, rfPerTick - (gameTick == allowanceTick ? gridThroughput : 0));
    }

    private void spendGrid(int amount, long gameTick) {
        // Resets on a new tick independently of roll, so the allowance still renews if roll is
        // skipped.
        if (gameTick != allowanceTick) { allowanceTick = gameTick; gridThroughput = 0; }
        gridThroughput += amount;
    }

    /** Energy from our grid into the buffer, up to the allowance and the free space. */
    public int gridReceive(int amount, boolean simulate, int rfPerTick, long gameTick) {
        int given = Math.max(0, Math.min(Math.max(0, amount),
                Math.min(gridAllowance(rfPerTick, gameTick), capacity - energy)));
        // gridMoved counts both directions as positive, unlike seamMoved.
        if (given > 0 && !simulate) { energy += given; gridMoved += given; spendGrid(given, gameTick); }
        return given;
    }

    /** Energy from the buffer to our grid, up to the allowance and the stock. */
    public int gridExtract(int amount, boolean simulate, int rfPerTick, long gameTick) {
        int taken = Math.max(0, Math.min(Math.max(0, amount),
                Math.min(gridAllowance(rfPerTick, gameTick), energy)));
        if (taken > 0 && !simulate) { energy -= taken; gridMoved += taken; spendGrid(taken, gameTick); }
        return taken;
    }
}
