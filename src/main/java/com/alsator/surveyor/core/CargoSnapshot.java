/*
 * Holds one inventory reading taken at a sample tick and answers the StopRules.Cargo queries from
 * it: the counts come from fixed copies of the maps, while idle time, day time, power and link
 * state depend on the mutable readings set afterwards. The expected order is construct (or
 * unavailable), then readings, then query. Queries made before readings see now equal to the
 * sample time, day -1, unpowered and no powered links. Because readings mutates the instance, a
 * shared snapshot answers with whichever readings were supplied last.
 */
package com.alsator.surveyor.core;

import java.util.Map;
import java.util.function.BiPredicate;

/**
 * A sampled inventory reading for condition stops: item, stack and fluid counts plus the idle
 * streak at sampling time. The idle streak is extrapolated to the time supplied through
 * {@link #readings}, which also carries the day time and power readings.
 */
public final class CargoSnapshot implements StopRules.Cargo {
    private final Map<String, Long> items;
    private final Map<String, Long> stacks;
    private final Map<String, Long> fluids;
    private final int idle;
    private final long sampledAt;
    private final boolean known;
    /** The time the idle streak is extrapolated to; starts at the sample time. */
    private long now;
    /** Day time in ticks, or {@code -1} when no reading was supplied. */
    private long day = -1L;
    /** Whether the stop is powered. */
    private boolean powered;
    /** Whether a link between two keys is powered; always false until readings are supplied. */
    private BiPredicate<String, String> links = (a, b) -> false;

    public CargoSnapshot(Map<String, Long> items, Map<String, Long> stacks,
                         Map<String, Long> fluids, int idle, long sampledAt, boolean known) {
        // Map.copyOf gives unmodifiable maps, so the count getters can hand them out directly; it
        // throws on a null map, key or value.
        this.items = Map.copyOf(items);
        this.stacks = Map.copyOf(stacks);
        this.fluids = Map.copyOf(fluids);
        // A negative idle streak is stored as 0, so idleTicks never starts below zero.
        this.idle = Math.max(0, idle);
        this.sampledAt = sampledAt;
        this.now = sampledAt;
        this.known = known;
    }

    /** An empty snapshot marked as not known. */
    public static CargoSnapshot unavailable(long now) {
        // Passing now as the sample time means idleTicks reads 0 until readings moves the clock
        // forward.
        return new CargoSnapshot(Map.of(), Map.of(), Map.of(), 0, now, false);
    }

    /** Supplies the evaluation-time readings and returns this snapshot. */
    public CargoSnapshot readings(long now, long day, boolean powered,
                                  BiPredicate<String, String> links) {
        // Mutates this instance and returns it so the call can be chained onto the constructor or
        // unavailable.
        this.now = now;
        this.day = day;
        this.powered = powered;
        this.links = links;
        return this;
    }

    public Map<String, Long> itemCounts() { return items; }
    public Map<String, Long> stackCounts() { return stacks; }
    public Map<String, Long> fluidCounts() { return fluids; }
    public int idleAtSample() { return idle; }
    public long sampledAt() { return sampledAt; }

    @Override
    public boolean known() { return known; }

    /** An exact key's count, or the total of all counts when the key is empty. */
    private static long count(Map<String, Long> counts, String key) {
        if (!key.isEmpty()) {
            return counts.getOrDefault(key, 0L);
        }
        // The empty key is the wildcard: it sums every entry, and an empty map sums to 0.
        return counts.values().stream().mapToLong(Long::longValue).sum();
    }

    @Override
    public long items(String key, boolean stacksOnly) {
        return count(stacksOnly ? stacks : items, key);
    }

    @Override
    public long fluidMb(String key) {
        return count(fluids, key);
    }

    /** Sampled idle streak plus ticks since sampling, clamped to {@code int}. */
    @Override
    public int idleTicks() {
        // Example: idle 100, sampled at 1000, now 1050 gives 150. A now earlier than the sample
        // adds nothing rather than subtracting, and the sum is taken as a long so a huge gap
        // clamps to Integer.MAX_VALUE instead of wrapping.
        return (int) Math.min(Integer.MAX_VALUE, idle + Math.max(0L, now - sampledAt));
    }

    @Override
    public long dayTime() { return day; }

    @Override
    public boolean stopPowered() { return powered; }

    @Override
    public boolean linkPowered(String from, String to) { return links.test(from, to); }
}
