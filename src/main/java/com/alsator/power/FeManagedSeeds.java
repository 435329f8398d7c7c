/*
 * Seeds are summed by key within one tick and dropped when a new tick starts; seeds() hands back
 * the live map, so callers see later additions.
 */
package com.alsator.power;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-tick accumulation of managed feeder seeds. Each call adds the feeders' claimed
 * flows and, if a boundary key is given, seeds that boundary with the negated sum of
 * the claimed flow and the boundary limit.
 */
public final class FeManagedSeeds {
    private final Map<Long, Integer> seeds = new HashMap<>();
    private long tick = Long.MIN_VALUE;
    private long boundaryKey = Long.MIN_VALUE;
    private int boundaryFlow;

    public void add(Map<Long, Integer> feeders,
                    long boundaryKey,
                    int boundaryLimit,
                    long tick) {
        // The first call of a new tick discards the previous tick's seeds and boundary.
        if (this.tick != tick) {
            this.tick = tick;
            seeds.clear();
            this.boundaryKey = Long.MIN_VALUE;
            boundaryFlow = 0;
        }
        int claimed = 0;
        if (feeders != null) for (var feeder : feeders.entrySet()) {
            claimed += feeder.getValue();
            seeds.merge(feeder.getKey(), feeder.getValue(), Integer::sum);
        }
        // Long.MIN_VALUE means no boundary: feeders are still merged in, but nothing is negated.
        if (boundaryKey == Long.MIN_VALUE) return;
        int boundary = Math.max(0, boundaryLimit);
        // E.g. feeders 10 and 5 with limit 20 add -35 at the boundary key, so this call changes
        // the seed total by -20.
        seeds.merge(boundaryKey, -claimed - boundary, Integer::sum);
        this.boundaryKey = boundaryKey;
        boundaryFlow = Math.max(boundaryFlow, Math.abs(claimed) + boundary);
    }

    public Map<Long, Integer> seeds() {
        return seeds;
    }

    public long boundaryKey() {
        return boundaryKey;
    }

    /** The largest boundary flow seen this tick. */
    public int boundaryFlow() {
        return boundaryFlow;
    }
}
