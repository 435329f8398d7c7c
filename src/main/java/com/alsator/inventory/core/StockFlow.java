/*
 * Turns successive snapshots of per-key totals into per-minute in and out rates. observe diffs
 * each snapshot against the previous one, splits every nonzero delta into inflow and outflow, and
 * files them by second into that key's ring. rate, total and top then sum the ring slots for the
 * covered seconds before the current one and scale the sum up to a minute. The first observe after
 * construction or rebaseline only seeds the baseline, and coverage grows from there to the full
 * window.
 */
package com.alsator.inventory.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minute-averaged stock-flow tracking from total-count deltas.
 * <p>
 * Each pair of consecutive totals samples yields signed per-key deltas, filed
 * by second into a per-key ring that keeps the in/out split. Rates cover the
 * seconds since the baseline, up to one minute, and buckets outside that span
 * are ignored on read.
 * <p>
 * Tracked keys are bounded: once {@code maxKeys} named keys exist, named keys
 * quiet for a full window are evicted, and a newcomer that still finds no room
 * folds into the {@link #OTHER} bucket.
 */
public final class StockFlow {
    /** Folding bucket for keys past the tracked-key cap. */
    public static final String OTHER = "#other";
    public static final int WINDOW_SECONDS = 60;
    /** Default tracked-key cap. */
    public static final int MAX_KEYS = 64;
    public static final int TICKS_A_SECOND = 20;

    private final int maxKeys;
    private Map<String, Long> last;
    /**
     * The second of the seed sample; coverage is measured from it.
     */
    private long baselineSecond = Long.MIN_VALUE;
    private long lastSecond = Long.MIN_VALUE;
    /**
     * Insertion order keeps iteration stable, and the number of entries is what the key cap
     * limits.
     */
    private final Map<String, Ring> rings = new LinkedHashMap<>();

    /**
     * One slot more than the window, so the seconds a read accepts and the
     * current second never share a slot.
     */
    private static final int SLOTS = WINDOW_SECONDS + 1;

    /**
     * Per-key history: parallel arrays indexed by second modulo SLOTS, each slot tagged with the
     * second it holds.
     */
    private static final class Ring {
        final long[] in = new long[SLOTS];
        final long[] out = new long[SLOTS];
        /** The second each bucket belongs to (Long.MIN_VALUE = never). */
        final long[] second = new long[SLOTS];
        /** Last second any flow landed in. */
        long lastMoved = Long.MIN_VALUE;

        Ring() {
            Arrays.fill(second, Long.MIN_VALUE);
        }

        void add(long increment, long positive, long negative) {
            // floorMod keeps negative seconds in range; second 61 lands in slot 0 again.
            int slot = (int) Math.floorMod(increment, (long) SLOTS);
            // A slot still holding an older second is wiped before accumulating, so an earlier lap
            // never mixes in.
            if (second[slot] != increment) {
                second[slot] = increment;
                in[slot] = 0;
                out[slot] = 0;
            }
            in[slot] += positive;
            out[slot] += negative;
            lastMoved = increment;
        }

        long sumIn(long first, long last) {
            long sum = 0;
            for (int i = 0; i < SLOTS; i++) {
                // Slots are selected by their stored second rather than by position, so stale and
                // never-used slots fall outside the range.
                if (second[i] >= first && second[i] <= last) sum += in[i];
            }
            return sum;
        }

        long sumOut(long first, long last) {
            long sum = 0;
            for (int i = 0; i < SLOTS; i++) {
                if (second[i] >= first && second[i] <= last) sum += out[i];
            }
            return sum;
        }
    }

    public StockFlow() {
        this(MAX_KEYS);
    }

    /** A custom tracked-key cap, at least 1. */
    public StockFlow(int maxKeys) {
        this.maxKeys = Math.max(1, maxKeys);
    }

    /** Drop baseline and history; the next sample only seeds. */
    public void rebaseline() {
        last = null;
        baselineSecond = Long.MIN_VALUE;
        rings.clear();
    }

    public boolean awaitingBaseline() {
        return last == null;
    }

    /**
     * Record one totals sample and return this sample's signed per-key deltas.
     * Returns nothing on the seed sample only. A key present before but absent
     * now yields a negative delta (it went to zero).
     */
    public Map<String, Long> observe(long now, Map<String, Long> totals) {
        // Ticks become whole seconds by floor division at 20 ticks each; lastSecond is updated
        // even on the seed sample.
        lastSecond = Math.floorDiv(now, (long) TICKS_A_SECOND);
        if (last == null) {
            // The totals are copied, so later changes to the caller's map leave the baseline
            // alone.
            last = new HashMap<>(totals);
            last.replaceAll((k, v) -> v == null ? 0L : v);
            baselineSecond = lastSecond;
            return Collections.emptyMap();
        }
        Map<String, Long> deltas = new LinkedHashMap<>();
        for (Map.Entry<String, Long> entry : totals.entrySet()) {
            // A null total counts as 0.
            long total = entry.getValue() == null ? 0 : entry.getValue();
            long previous = last.getOrDefault(entry.getKey(), 0L);
            // A key not seen before counts from 0, so its whole total is inflow; unchanged keys
            // yield no delta.
            if (total != previous) deltas.put(entry.getKey(), total - previous);
        }
        for (Map.Entry<String, Long> entry : last.entrySet()) {
            // A missing key is taken to have dropped to zero; one that was already 0 yields
            // nothing.
            if (!totals.containsKey(entry.getKey()) && entry.getValue() != 0) {
                deltas.put(entry.getKey(), -entry.getValue());
            }
        }
        last = new HashMap<>(totals);
        last.replaceAll((k, v) -> v == null ? 0L : v);
        for (Map.Entry<String, Long> d : deltas.entrySet()) {
            long delta = d.getValue();
            // Example: a delta of -5 files 0 in and 5 out under the current second.
            ringFor(d.getKey(), lastSecond).add(lastSecond, Math.max(0, delta), Math.max(0, -delta));
        }
        return deltas;
    }

    private Ring ringFor(String type, long second) {
        Ring existing = rings.get(type);
        if (existing != null) return existing;
        // Eviction runs only when a new key arrives while the named keys are at the cap.
        if (namedRings() >= maxKeys) {
            // At the cap: evict named keys that have been quiet a full window.
            rings.entrySet().removeIf(e -> !e.getKey().equals(OTHER)
                    && e.getValue().lastMoved < second - WINDOW_SECONDS);
        }
        // If eviction freed nothing, the newcomer's flow goes into OTHER, which does not count
        // toward the cap.
        String key = namedRings() < maxKeys ? type : OTHER;
        return rings.computeIfAbsent(key, k -> new Ring());
    }

    private int namedRings() {
        return rings.containsKey(OTHER) ? rings.size() - 1 : rings.size();
    }

    /**
     * Seconds of history the rates cover, from the baseline up to the last
     * full second, never negative and capped at the window.
     */
    public int coveredSeconds(long now) {
        if (last == null || baselineSecond == Long.MIN_VALUE) return 0;
        // The current second is still filling, so coverage stops one second short: a baseline at
        // second 100 with now at second 105 covers 4 seconds.
        return (int) Math.max(0, Math.min(WINDOW_SECONDS,
                Math.floorDiv(now, (long) TICKS_A_SECOND) - 1 - baselineSecond));
    }

    /** Whether the rates still cover less than a full window. */
    public boolean gathering(long now) {
        return coveredSeconds(now) < WINDOW_SECONDS;
    }

    public int secondsUntilRates(long now) {
        return WINDOW_SECONDS - coveredSeconds(now);
    }

    /** Per-minute movement rates; net = inPerMinute - outPerMinute. */
    public record Rate(double inPerMinute, double outPerMinute) {
        public static final Rate ZERO = new Rate(0, 0);

        public double net() {
            return inPerMinute - outPerMinute;
        }
    }

    /** Minute-averaged movement for one key across the covered window (zero once stale). */
    public Rate rate(String type, long now) {
        Ring ring = rings.get(type);
        int covered = coveredSeconds(now);
        if (ring == null || covered <= 0) return Rate.ZERO;
        // The span runs from covered seconds back up to the last complete second: covered 4 at
        // second 105 sums seconds 101 through 104.
        long top = Math.floorDiv(now, (long) TICKS_A_SECOND) - 1;
        long bottom = Math.floorDiv(now, (long) TICKS_A_SECOND) - covered;
        // The sum is scaled to a full minute: 30 in over 4 covered seconds reads as 30 * 15 = 450
        // per minute.
        double scale = (double) WINDOW_SECONDS / covered;
        return new Rate(ring.sumIn(bottom, top) * scale, ring.sumOut(bottom, top) * scale);
    }

    /** Minute-averaged total across every tracked key (stale buckets ignored). */
    public Rate total(long now) {
        double i = 0;
        double o = 0;
        // OTHER is included, so the total keeps flow that top leaves out.
        for (String key : rings.keySet()) {
            Rate r = rate(key, now);
            i += r.inPerMinute();
            o += r.outPerMinute();
        }
        return new Rate(i, o);
    }

    /** Minute-averaged net for a key (positive = growing, negative = shrinking). */
    public double net(String type, long now) {
        return rate(type, now).net();
    }

    /** A key and its nonzero flow for one direction. */
    public record Mover(String key, double perMinute) {}

    /**
     * Inbound (inbound=true) or outbound (false) movers over the covered window, largest first,
     * nonzero only, capped at {@code limit}; the {@link #OTHER} bucket is excluded.
     */
    public List<Mover> top(int limit, boolean inbound, long now) {
        List<Mover> movers = new ArrayList<>();
        for (String key : rings.keySet()) {
            if (OTHER.equals(key)) continue;
            Rate r = rate(key, now);
            double value = inbound ? r.inPerMinute() : r.outPerMinute();
            if (value > 0) movers.add(new Mover(key, value));
        }
        movers.sort((a, b) -> {
            int byValue = Double.compare(b.perMinute(), a.perMinute());
            // Ties are ordered by key, so the order stays stable between calls.
            return byValue != 0 ? byValue : a.key().compareTo(b.key());
        });
        return movers.size() <= limit ? movers : new ArrayList<>(movers.subList(0, limit));
    }

    /** Every tracked key, including the {@link #OTHER} bucket. */
    public List<String> movingKeys() {
        return new ArrayList<>(rings.keySet());
    }

    /** Key's count as of the most recent observation (0 if unknown). */
    public long lastCount(String type) {
        // Reads the latest snapshot, so a key missing from it reports 0.
        return last == null ? 0 : last.getOrDefault(type, 0L);
    }

    long lastSecond() {
        return lastSecond;
    }

    public boolean tracked(String type) {
        // OTHER is excluded, so tracked means the key has a ring of its own.
        return rings.containsKey(type) && !OTHER.equals(type);
    }
}
