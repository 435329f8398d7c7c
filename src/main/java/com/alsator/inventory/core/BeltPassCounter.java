/*
 * Measures how many items per minute cross the midpoint of a belt, per item key, taking 20 ticks
 * to a second. observe receives successive snapshots of item positions, finds items that passed
 * the midpoint in the travel direction since the previous snapshot, and adds them to per-key,
 * per-second ring buckets. perMinute, totalPerMinute and top read a rolling window of up to the
 * last 60 complete seconds and scale it to a minute.
 */
package com.alsator.inventory.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BeltPassCounter {

    /**
     * identity follows one item across snapshots, and count is counted as at least 1.
     */
    public record Item(int identity, String key, float position, int count) {}

    /**
     * Holds positions from the previous observe call only. An item missing from one snapshot loses
     * its history, so the snapshot it reappears in cannot count a crossing.
     */
    private Map<Integer, Float> last = new HashMap<>();
    // per key: [0] counts per slot, [1] the second each slot belongs to
    private final Map<String, long[][]> buckets = new LinkedHashMap<>();
    private long startSecond = Long.MIN_VALUE;
    private long lastPass = Long.MIN_VALUE;

    /**
     * Sixty-one slots hold 60 complete seconds plus the current one without two seconds sharing a
     * slot.
     */
    private static final int SLOTS = 61;
    private static final int MAX_ITEMS = 64;

    public Map<String, Integer> observe(long now, List<Item> items, float midpoint, boolean eastward) {
        long second = Math.floorDiv(now, 20L);
        // The first call fixes the start of the measured period, and reset clears it.
        if (startSecond == Long.MIN_VALUE) startSecond = second;

        Map<Integer, Float> sorted = new HashMap<>();
        Map<String, Integer> crossed = new LinkedHashMap<>();
        for (Item it : items) {
            sorted.put(it.identity(), it.position());
            Float prev = last.get(it.identity());
            if (prev == null) continue;
            // Landing exactly on the midpoint counts but starting on it does not: with midpoint
            // 0.5 moving east, 0.4 to 0.5 counts and 0.5 to 0.6 does not.
            boolean cross = eastward
                    ? (prev < midpoint && it.position() >= midpoint)
                    : (prev > midpoint && it.position() <= midpoint);
            if (cross) crossed.merge(it.key(), Math.max(1, it.count()), Integer::sum);
        }
        last = sorted;

        for (Map.Entry<String, Integer> e : crossed.entrySet()) {
            add(e.getKey(), second, e.getValue());
            // lastPass moves only when at least one key crossed.
            lastPass = now;
        }
        return crossed;
    }

    private void add(String key, long second, int count) {
        // A full table first evicts keys with no count in the last 60 seconds. Slots that were
        // never written hold Long.MIN_VALUE, so they count as stale.
        if (!buckets.containsKey(key) && buckets.size() >= MAX_ITEMS) {
            buckets.entrySet().removeIf(en -> {
                long[] arr = en.getValue()[1];
                for (long b : arr) if (b >= second - 60L) return false;
                return true;
            });
            // If nothing could be evicted, the count goes to the shared OTHER bucket instead.
            if (buckets.size() >= MAX_ITEMS) key = BinCardLedger.OTHER;
        }
        long[][] b = buckets.computeIfAbsent(key, k -> {
            long[][] a = new long[2][SLOTS];
            Arrays.fill(a[1], Long.MIN_VALUE);
            return a;
        });
        int slot = (int) Math.floorMod(second, (long) SLOTS);
        // A slot last used 61 seconds earlier is zeroed before adding, so old counts never merge
        // into the current second.
        if (b[1][slot] != second) {
            b[1][slot] = second;
            b[0][slot] = 0;
        }
        b[0][slot] += count;
    }

    public int coveredSeconds(long now) {
        if (startSecond == Long.MIN_VALUE) return 0;
        long sec = Math.floorDiv(now, 20L);
        // The start second and the current second are partial and are excluded: a start of 100 and
        // a current second of 105 give 4.
        long done = sec - 1 - startSecond;
        return (int) Math.max(0, Math.min(60L, done));
    }

    public boolean gathering(long now) {
        return coveredSeconds(now) < 60;
    }

    public double perMinute(String key, long now) {
        long[][] b = buckets.get(key);
        int covered = coveredSeconds(now);
        if (b == null || covered <= 0) return 0;
        long second = Math.floorDiv(now, 20L);
        long sum = 0;
        for (int i = 0; i < SLOTS; i++) {
            // The window covers only complete seconds. With 4 covered at second 105 it sums 101 to
            // 104, and 10 items give 10 * 60 / 4 = 150 per minute.
            if (b[1][i] >= second - covered && b[1][i] <= second - 1) sum += b[0][i];
        }
        return sum * (60.0 / covered);
    }

    public double totalPerMinute(long now) {
        double total = 0;
        for (String key : buckets.keySet()) total += perMinute(key, now);
        return total;
    }

    public List<StockFlow.Mover> top(int limit, long now) {
        List<StockFlow.Mover> all = new ArrayList<>();
        for (String key : buckets.keySet()) {
            // OTHER adds to totalPerMinute but is never ranked.
            if (BinCardLedger.OTHER.equals(key)) continue;
            all.add(new StockFlow.Mover(key, perMinute(key, now)));
        }
        all.sort((a, b) -> {
            int c = Double.compare(b.perMinute(), a.perMinute());
            // Equal rates are ordered by key so the output order is stable.
            return c != 0 ? c : a.key().compareTo(b.key());
        });
        return all.size() <= limit ? all : new ArrayList<>(all.subList(0, limit));
    }

    public long lastPass() { return lastPass; }

    public void reset() {
        last = new HashMap<>();
        buckets.clear();
        startSecond = Long.MIN_VALUE;
        lastPass = Long.MIN_VALUE;
    }
}
