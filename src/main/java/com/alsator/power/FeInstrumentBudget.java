/*
 * Tracks FE spent and clip flags per endpoint key for one tick at a time. Every call that carries
 * a tick rolls the maps first, so an earlier tick's figures vanish as soon as a different tick is
 * seen. remaining turns per-endpoint ceilings into the budget shared by a set of endpoints.
 */
package com.alsator.power;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongToIntFunction;

/**
 * Per-tick record of FE spent and clipping for instrument endpoints; cleared
 * whenever the tick changes.
 */
public final class FeInstrumentBudget {

    /**
     * Long.MIN_VALUE means no tick seen yet.
     */
    private long tick = Long.MIN_VALUE;
    private final Map<Long, Integer> spent = new HashMap<>();
    private final Map<Long, Boolean> clipped = new HashMap<>();

    /** Smallest budget remaining across endpoints; endpoints without a ceiling are ignored. */
    public int remaining(List<Long> endpointKeys, LongToIntFunction ceilingFor, long now) {
        // No endpoints means no limit, returned without rolling.
        if (endpointKeys.isEmpty()) return FeGridSolver.NO_CEILING;
        roll(now);
        int remaining = FeGridSolver.NO_CEILING;
        for (int i = 0; i < endpointKeys.size(); i++) {
            long key = endpointKeys.get(i);
            int ceiling = ceilingFor.applyAsInt(key);
            if (ceiling >= FeGridSolver.NO_CEILING) continue;
            int used = spent.getOrDefault(key, 0);
            // The tightest endpoint sets the budget. For example, ceilings 100 and 50 with 20 and
            // 45 spent leave 80 and 5, so 5 is returned; overspending floors at 0.
            remaining = Math.min(remaining, Math.max(0, ceiling - used));
        }
        return remaining;
    }

    /** Record FE spent on every given endpoint, and mark them clipped if requested. */
    public void spend(List<Long> endpointKeys, int fe, boolean clippedNow, long now) {
        if (endpointKeys.isEmpty()) return;
        roll(now);
        for (int i = 0; i < endpointKeys.size(); i++) {
            long key = endpointKeys.get(i);
            // The same amount is charged to every endpoint in the list.
            if (fe > 0) spent.merge(key, fe, FeRates::plus);
            if (clippedNow) clipped.put(key, Boolean.TRUE);
        }
    }

    /** Whether this endpoint was clipped during the given tick. */
    public boolean clipped(long endpointKey, long now) {
        // Asking about another tick returns false without clearing anything.
        return now == tick && clipped.getOrDefault(endpointKey, false);
    }

    private void roll(long now) {
        if (now == tick) return;
        tick = now;
        spent.clear();
        clipped.clear();
    }
}
