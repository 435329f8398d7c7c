/*
 * Tracks a clamp's stored energy against its capacity, and what went in and out during the current
 * game tick. Callers roll to each new tick, ask room, intakeRoom, stored or outflowAvailable how
 * much may move, then book what did move. Booking re-clamps, so energy stays between zero and
 * capacity. The taken and given counters and the clipped flag reset on each roll, which hands back
 * the closed tick's totals.
 */
package com.alsator.power;

import javax.annotation.Nullable;

/**
 * What the clamp may move in one game tick, and what it actually moved.
 *
 * <p>Intake reads this as CAPACITY-REMAINING ("how much would still fit under the ceiling");
 * outflow reads it as STORED-UP-TO-THE-CAP ("how much of what it finds is mine to give").
 */
public final class LimiterBudget {

    private int capacity;
    private int energy;
    private long tick = Long.MIN_VALUE;
    private int taken;
    private int given;
    private boolean clipped;

    public LimiterBudget(int capacity) {
        // Capacity is at least 1, both here and in setCapacity.
        this.capacity = Math.max(1, capacity);
    }

    /**
     * The effective capacity: never less than the stored energy, since a lowered cap may sit
     * below what is already held.
     */
    public int capacity() {
        return Math.max(capacity, energy);
    }

    public void setCapacity(int capacity) {
        this.capacity = Math.max(1, capacity);
    }

    public int energy() {
        return energy;
    }

    public void setEnergy(int energy) {
        // Clamps against the raw capacity, so energy set after a lowered cap cannot exceed the new
        // cap.
        this.energy = Math.max(0, Math.min(capacity, energy));
    }

    /**
     * The last {@linkplain #roll roll}'s verdict, handed back AS DATA so the caller decides how it
     * is published.
     *
     * @param moved every unit given out during the closed tick.
     */
    public record Tick(int moved, boolean limited) {}

    /**
     * Start a new tick's budget. On a change of tick, returns what the budget CLOSED with — nothing
     * on the first roll, which has no tick to answer for — and starts every counter at zero.
     */
    public @Nullable Tick roll(long tick) {
        // On the same tick nothing changes. A new tick returns given and clipped from the tick
        // just closed, or null on the first roll while the tick still holds its starting value.
        if (this.tick == tick) return null;
        Tick closed = this.tick == Long.MIN_VALUE ? null : new Tick(given, clipped);
        this.tick = tick;
        taken = 0;
        given = 0;
        clipped = false;
        return closed;
    }

    /**
     * Everything taken in through the clamp this tick.
     */
    public int taken() {
        return taken;
    }

    public int given() {
        return given;
    }

    /**
     * Whether anything offered was refused by the clamp this tick.
     */
    public boolean clipped() {
        return clipped;
    }

    // Intake: the headroom left under the ceiling.

    public int room(int request) {
        // Headroom is capacity minus energy; when energy sits above a lowered cap, this is
        // negative and floors to 0.
        return Math.max(0, Math.min(request, capacity - energy));
    }

    public int intakeRoom(int request, int limit) {
        // Also bounded by what the per-tick limit still allows. Example: capacity 100, energy 80,
        // limit 50, taken 40; a request of 30 has room 20 and limit headroom 10, so 10 is
        // returned.
        return Math.max(0, Math.min(room(request), limit - taken));
    }

    public int bookIntake(int accepted) {
        // Re-clamped to the headroom, so energy never passes capacity; the per-tick limit is not
        // applied here, only in intakeRoom.
        int moved = room(accepted);
        energy += moved;
        taken += moved;
        return moved;
    }

    // Outflow: what the clamp owns to give.

    /**
     * What the clamp owns and will give: at most the energy it holds.
     */
    public int stored(int request) {
        return Math.max(0, Math.min(request, energy));
    }

    public int outflowAvailable(int request, int limit) {
        // Bounded by what is held and by the limit minus what has been given this tick.
        return Math.max(0, Math.min(stored(request), limit - given));
    }

    public int bookOutflow(int given) {
        // Re-clamped to what is held, so energy never drops below zero; given counts toward the
        // same limit that outflowAvailable checks.
        int moved = stored(given);
        energy -= moved;
        this.given += moved;
        return moved;
    }

    /**
     * Books throughput that passes straight through without touching the stored energy, capped
     * by what is left of {@code limit} this tick.
     */
    public int bookPassThrough(int request, int limit) {
        // Shares the given counter with bookOutflow, so pass-through and stored outflow together
        // stay within one limit per tick.
        int moved = Math.max(0, Math.min(request, limit - this.given));
        this.given += moved;
        return moved;
    }

    public void noteClipped(int requested, int moved) {
        // Only sets the flag; it stays set until the next roll clears it.
        if (requested > moved) clipped = true;
    }

    public void noteClipped(boolean clipped) {
        if (clipped) this.clipped = true;
    }
}
