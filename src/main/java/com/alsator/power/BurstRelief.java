/*
 * Sums, across pins and ticks, the energy offered minus the energy that flowed, counting only
 * unpinned pins during an active burst.
 */
package com.alsator.power;

/** The energy output pins did not carry while a burst was active. */
public final class BurstRelief {

    private int total;

    /**
     * Add one pin's shortfall this tick. A pinned pin, or one without an active burst, adds nothing.
     */
    public void add(int offeredRequested, int flowed, boolean pinned, boolean burstActive) {
        if (pinned || !burstActive) return;
        // Inputs are clamped to 0 first; for example, 100 offered and 70 flowed adds 30.
        total = FeRates.plus(total, Math.max(0, Math.max(0, offeredRequested) - Math.max(0, flowed)));
    }

    public int total() { return total; }
}
