/*
 * Keeps a running total for the current tick and the closed total of the tick before it. Both
 * record and completedBefore call roll first, so whichever arrives with a new tick closes the old
 * total.
 */
package com.alsator.repeller;

/**
 * Sums amounts per game tick and reports the total of the tick just before a given one.
 *
 * <p>Only the current and the previous tick are kept. A total is reported only if it belongs
 * to exactly the preceding tick; a gap or a tick going backwards yields zero.</p>
 */
public final class IntakeLedger
{
    private long tick = Long.MIN_VALUE;
    private int sum;
    private long previousTick = Long.MIN_VALUE;
    private int previousSum;

    /** Add {@code amount} to this tick's total, saturating at {@code Integer.MAX_VALUE}. Non-positive amounts are ignored. */
    public void record(long tick, int amount)
    {
        if (amount <= 0) return;
        this.roll(tick);
        // If the sum would pass Integer.MAX_VALUE, it wraps negative, and the negative result is
        // caught and replaced by the maximum.
        this.sum = this.sum + amount < 0 ? Integer.MAX_VALUE : this.sum + amount;
    }

    /**
     * The total recorded during {@code tick - 1}, or 0 if nothing was recorded in that exact
     * tick.
     */
    public int completedBefore(long tick)
    {
        this.roll(tick);
        // After record(10, 5) and record(10, 3), completedBefore(11) rolls tick 10 into previous
        // and returns 8. A later completedBefore(13) returns 0, because the previous tick is then
        // 11.
        return this.previousTick == tick - 1 ? this.previousSum : 0;
    }

    private void roll(long tick)
    {
        // A repeated tick keeps the running sum, so several calls within one tick see the same
        // totals.
        if (tick == this.tick) return;
        if (tick > this.tick)
        {
            this.previousTick = this.tick;
            this.previousSum = this.sum;
        }
        else
        {
            // Time went backwards; the old totals can't belong to the tick before this one.
            this.previousTick = Long.MIN_VALUE;
            this.previousSum = 0;
        }
        this.tick = tick;
        this.sum = 0;
    }
}
