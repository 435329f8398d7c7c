package com.alsator.power;

/**
 * A per-tick FE budget against a supply ceiling. {@code Integer.MAX_VALUE} as the ceiling means
 * the budget is unlimited.
 */
public final class FeSupplyBudget {
    private long tick = Long.MIN_VALUE;
    private int left;

    /**
     * The summed supply ceilings, or {@code Integer.MAX_VALUE} when any supply is uncapped or no
     * ceilings are given.
     */
    public static int ceilingOf(boolean hasUncappedSupply, int... supplyCeilings) {
        // One uncapped supply makes the whole sum unlimited.
        if (hasUncappedSupply || supplyCeilings.length == 0) return Integer.MAX_VALUE;
        int sum = 0;
        // FeRates.plus saturates, so a large sum stops at Integer.MAX_VALUE. That then reads as
        // unlimited.
        for (int c : supplyCeilings) sum = FeRates.plus(sum, Math.max(0, c));
        return Math.min(sum, Integer.MAX_VALUE);
    }

    /** FE still available this tick under {@code ceiling}; {@code Integer.MAX_VALUE} when
     *  unlimited. Resets the budget on a new tick. */
    public int remaining(int ceiling, long now) {
        if (ceiling >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        // The first call on a new tick refills the budget from the ceiling given then, and later
        // calls in the same tick ignore changes to the ceiling.
        if (now != tick) {
            tick = now;
            left = Math.max(0, ceiling);
        }
        return left;
    }

    /** Debits {@code fe} from this tick's budget. No-op when unlimited. */
    public void spend(int ceiling, long now, int fe) {
        // Calls remaining first so a debit on a new tick starts from a fresh budget.
        if (fe <= 0 || remaining(ceiling, now) >= Integer.MAX_VALUE) return;
        left = Math.max(0, left - fe);
    }

    /** Returns {@code fe} to this tick's budget. No-op when unlimited. */
    public void credit(int ceiling, long now, int fe) {
        if (fe <= 0 || remaining(ceiling, now) >= Integer.MAX_VALUE) return;
        // Credits can raise left above the ceiling within a tick.
        left = FeRates.plus(left, fe);
    }
}
