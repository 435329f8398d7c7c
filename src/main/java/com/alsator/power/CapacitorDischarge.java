/*
 * Holds a capacitor bank's fixed figures and pure static arithmetic over them: the cumulative
 * drain curve of a burst, per-tick allowances taken as differences of that curve, the ramp and
 * pitch of its sound, and recharge time.
 */
package com.alsator.power;

/**
 * The discharge of a capacitor bank, spread over a fixed number of ticks.
 *
 * Discharge follows a parabola: the amount drained after {@code t} ticks is
 * {@code CAPACITY * (1 - ((BURST_TICKS - t) / BURST_TICKS)^2)}, so the
 * per-tick allowance starts high and tapers to nothing.
 */
public final class CapacitorDischarge {

    private CapacitorDischarge() {
    }

    public static final int PEAK_FE_PER_TICK = 65_536;

    /** Length of a full discharge, in ticks. */
    public static final int BURST_TICKS = 320;

    /** The total carried out by a full discharge. */
    public static final int CAPACITY = 10_485_760;

    /** The rate at which a bank recharges. */
    public static final int CHARGE_FE_PER_TICK = 3_072;

    /** How much of {@link #CAPACITY} the first {@code ticks} of a dump have carried out of the bank. */
    public static long drainedAfter(int ticks) {
        if (ticks <= 0) return 0;
        if (ticks >= BURST_TICKS) return CAPACITY;
        int left = BURST_TICKS - ticks;
        // The product needs long, since CAPACITY * left * left overflows int. At 1 tick, left =
        // 319, the subtracted term truncates to 10,420,326, and 65,434 has drained.
        return CAPACITY - (long) CAPACITY * left * left / ((long) BURST_TICKS * BURST_TICKS);
    }

    /** How much the tick with this index may carry out. */
    public static int allowanceAt(int tick) {
        if (tick < 0 || tick >= BURST_TICKS) return 0;
        // Differencing the cumulative curve makes the 320 allowances sum exactly to CAPACITY with
        // no rounding drift. Tick 0 gets 65,434 and tick 319 gets 102.
        return (int) (drainedAfter(tick + 1) - drainedAfter(tick));
    }

    /** Pitch of the discharge whine, from 0.5 to 1.0 as the ramp goes from 0 to 1. */
    public static float whinePitch(float ramp) {
        return 0.5f + 0.5f * Math.max(0f, Math.min(1f, ramp));
    }

    /** 1..0 along the discharge, clamped. */
    public static float rampAt(float totalEmitted) {
        return Math.max(0f, Math.min(1f, 1f - totalEmitted / BURST_TICKS));
    }

    /** Ticks to recharge from {@code stored} to full, rounded up. */
    public static int ticksToFull(int stored) {
        // Adding CHARGE_FE_PER_TICK - 1 before dividing rounds up, and a negative stored value
        // counts as empty. An empty bank therefore needs 3,414 ticks (3,413.33 rounded up), and
        // one at or above CAPACITY needs 0.
        return (Math.max(0, CAPACITY - Math.max(0, stored)) + CHARGE_FE_PER_TICK - 1) / CHARGE_FE_PER_TICK;
    }
}
