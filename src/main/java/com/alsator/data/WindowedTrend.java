/*
 * Keeps three fixed-size ring buffers of long samples, one per Window, fed by record(value, tick)
 * and read back oldest-first through series(). mean, stdDev, delta, perMinute, min, max and plot
 * all build on series(). Each Tier owns its own array, write head, count and last-sample tick. The
 * tiers array is indexed by Window.ordinal(), so its order must match the enum's declaration
 * order. latest and seeded change on every record() call whether or not any tier samples. save()
 * writes each tier's ordered series and last tick into a CompoundTag, and load() replays them into
 * a fresh instance.
 */
package com.alsator.data;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

/**
 * Tiered time-window rolling buffers for one stat stream. Each window keeps a fixed number of
 * samples at its own interval — a constant-width buffer, so memory stays flat no matter how long
 * the stream has been recorded, while the faster tiers simply update more often.
 *
 * A tier only takes a further sample when its own interval has elapsed since the last one, so the
 * tiers stay independent of how often the caller invokes record().
 */
public final class WindowedTrend {

    /**
     * Capacity of every tier: 60 samples at each window's interval add up to its spanSeconds at 20
     * ticks per second, for example 60 × 1200 ticks = 3600 s for HOUR.
     */
    public static final int TIER_SAMPLES = 60;

    /** The rolling time windows a trend tier can cover. */
    public enum Window {
        MINUTE("1m", 20L, 60),
        FIVE_MINUTES("5m", 100L, 300),
        HOUR("1h", 1200L, 3600);

        private final String label;
        private final long intervalTicks;
        private final int spanSeconds;

        Window(String label, long intervalTicks, int spanSeconds) {
            this.label = label;
            this.intervalTicks = intervalTicks;
            this.spanSeconds = spanSeconds;
        }

        public String label() { return label; }

        public long intervalTicks() { return intervalTicks; }

        /** The full span of real time this window covers once its buffer is at capacity. */
        public int spanSeconds() { return spanSeconds; }

        /** Resolves an ordinal to a Window, wrapping out-of-range values. */
        public static Window byOrdinal(int ordinal) {
            Window[] values = values();
            // floorMod keeps the index non-negative, so -1 resolves to HOUR and 3 wraps back to
            // MINUTE.
            return values[Math.floorMod(ordinal, values.length)];
        }
    }

    /** One fixed-capacity sample tier at a given sampling interval. */
    private static final class Tier {
        private final long intervalTicks;
        private final long[] samples = new long[TIER_SAMPLES];
        /**
         * count grows to TIER_SAMPLES and then stays there. head is the slot the next sample
         * overwrites, so once the tier is full it also points at the oldest sample.
         */
        private int count;
        private int head;
        /**
         * Long.MIN_VALUE marks a tier that has never sampled, so its first offer always stores.
         */
        private long lastTick = Long.MIN_VALUE;

        Tier(long intervalTicks) {
            this.intervalTicks = intervalTicks;
        }

        /** Takes a sample if the interval has elapsed (or this is the first). */
        boolean offer(long value, long tick) {
            if (lastTick != Long.MIN_VALUE) {
                // A tick earlier than the last sample resets the reference and falls through, so
                // the sample is stored at once instead of waiting for the clock to catch up.
                if (tick < lastTick) {
                    lastTick = tick;
                } else if (tick - lastTick < intervalTicks) {
                    return false;
                }
            }
            samples[head] = value;
            head = (head + 1) % TIER_SAMPLES;
            if (count < TIER_SAMPLES) {
                count++;
            }
            lastTick = tick;
            return true;
        }

        long[] ordered() {
            long[] result = new long[count];
            // head - count is never below -TIER_SAMPLES, so adding 2 * TIER_SAMPLES keeps the
            // modulus non-negative. With head 5 and count 60 the oldest sample is in slot 5; with
            // head 5 and count 5 it is in slot 0.
            int start = (head - count + TIER_SAMPLES * 2) % TIER_SAMPLES;
            for (int index = 0; index < count; index++) {
                result[index] = samples[(start + index) % TIER_SAMPLES];
            }
            return result;
        }

        void clear() {
            count = 0;
            head = 0;
            lastTick = Long.MIN_VALUE;
            Arrays.fill(samples, 0L);
        }
    }

    /**
     * Looked up by Window.ordinal() everywhere, so the entries must stay in the enum's order.
     */
    private final Tier[] tiers = {
        new Tier(Window.MINUTE.intervalTicks()),
        new Tier(Window.FIVE_MINUTES.intervalTicks()),
        new Tier(Window.HOUR.intervalTicks())
    };
    private long latest;
    private boolean seeded;

    /** Records the latest value into every tier whose interval has elapsed. */
    public void record(long value, long tick) {
        // Set even when no tier's interval has elapsed, so latest() can be newer than the last
        // sample in any series.
        latest = value;
        seeded = true;
        for (Tier tier : tiers) {
            // The boolean result is ignored. Each tier decides alone, so one call may feed only
            // MINUTE, or all three tiers when their intervals line up.
            tier.offer(value, tick);
        }
    }

    /** Clears every tier and resets the latest value. */
    public void clear() {
        for (Tier tier : tiers) {
            tier.clear();
        }
        latest = 0L;
        seeded = false;
    }

    /** The most recent recorded value, independent of the sampling cadence. */
    public long latest() {
        return latest;
    }

    public boolean seeded() {
        return seeded;
    }

    /** How many samples a window currently holds (0 .. TIER_SAMPLES). */
    public int sampleCount(Window window) {
        return tiers[window.ordinal()].count;
    }

    /** Whether a window has filled its full 60-sample capacity. */
    public boolean complete(Window window) {
        return tiers[window.ordinal()].count >= TIER_SAMPLES;
    }

    /** Real seconds of history a window currently spans, rounded down — live from the sample count. */
    public int coverageSeconds(Window window) {
        int n = sampleCount(window);
        if (n <= 1) return 0;
        // n samples span n - 1 intervals, and ticks become seconds at 20 per second. A full MINUTE
        // tier gives 59 × 20 / 20 = 59 s, and three HOUR samples give 2 × 1200 / 20 = 120 s. The
        // long cast keeps the product from overflowing an int.
        return (int) ((long) (n - 1) * window.intervalTicks() / 20L);
    }

    /**
     * Returns a fresh array ordered oldest to newest, so changing it never touches the tier.
     */
    public long[] series(Window window) {
        return tiers[window.ordinal()].ordered();
    }

    /** The window's history as floats ready for a sparkline, still oldest -> newest. */
    public float[] plot(Window window) {
        long[] raw = series(window);
        float[] out = new float[raw.length];
        for (int index = 0; index < raw.length; index++) out[index] = raw[index];
        return out;
    }

    public double mean(Window window) {
        long[] samples = series(window);
        if (samples.length == 0) return 0.0;
        double sum = 0.0;
        for (long s : samples) sum += s;
        // The sum is kept in a double, so very large long values lose precision instead of
        // overflowing.
        return sum / samples.length;
    }

    /** Population standard deviation — 0.0 for an empty or single-sample window. */
    public double stdDev(Window window) {
        long[] samples = series(window);
        if (samples.length < 2) return 0.0;
        double mean = mean(window);
        double sumSq = 0.0;
        for (long s : samples) {
            double d = s - mean;
            sumSq += d * d;
        }
        // Dividing by the full sample count rather than count - 1 is what makes this the
        // population figure.
        return Math.sqrt(sumSq / samples.length);
    }

    /** Coefficient of variation (stdDev / mean) — scale-free stability measure; 0.0 when the mean is ~0. */
    public double relativeStdDev(Window window) {
        double mean = mean(window);
        // The sign of the mean carries through, so a negative mean gives a negative ratio.
        if (Math.abs(mean) < 1.0e-6) return 0.0;
        return stdDev(window) / mean;
    }

    /** Net change across the window — newest sample minus oldest; 0 for fewer than 2 samples. */
    public long delta(Window window) {
        long[] samples = series(window);
        // Only the two end samples count, so swings in between do not affect the result.
        return samples.length < 2 ? 0L : samples[samples.length - 1] - samples[0];
    }

    /** Per-minute rate of change across the window's observed span (a partially full buffer uses its
     *  actual coverage, not the full window width); 0.0 when there's no span yet. */
    public double perMinute(Window window) {
        int coverage = coverageSeconds(window);
        if (coverage <= 0) return 0.0;
        // Example: a full MINUTE tier whose newest sample is 30 above its oldest gives 30 × 60 /
        // 59 ≈ 30.5 per minute.
        return delta(window) * 60.0 / coverage;
    }

    /** The smallest sample in the window, or 0 when empty. */
    public long min(Window window) {
        long[] samples = series(window);
        if (samples.length == 0) return 0L;
        long lowest = samples[0];
        for (long s : samples) lowest = Math.min(lowest, s);
        return lowest;
    }

    /** The largest sample in the window, or 0 when empty. */
    public long max(Window window) {
        long[] samples = series(window);
        if (samples.length == 0) return 0L;
        long highest = samples[0];
        for (long s : samples) highest = Math.max(highest, s);
        return highest;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (Window window : Window.values()) {
            Tier tier = tiers[window.ordinal()];
            // Persist the series plus the tier's last-sample tick so a reloaded buffer resumes its
            // cadence instead of restarting the clock.
            tag.putLongArray(window.name(), tier.ordered());
            // A tier that never sampled stores Long.MIN_VALUE, so load() restores it as unsampled
            // and its next offer stores at once.
            tag.putLong(window.name() + "T", tier.lastTick);
        }
        tag.putLong("Latest", latest);
        tag.putBoolean("Seeded", seeded);
        return tag;
    }

    public static WindowedTrend load(CompoundTag tag) {
        WindowedTrend trend = new WindowedTrend();
        // A null tag yields an empty, unseeded trend.
        if (tag == null) return trend;
        for (Window window : Window.values()) {
            long[] restored = tag.getLongArray(window.name());
            Tier tier = trend.tiers[window.ordinal()];
            // These writes bypass offer(), so no interval check runs. A series longer than
            // TIER_SAMPLES would wrap around and keep only its last 60 values.
            for (long value : restored) {
                // The persisted series is already interval-spaced, so write it straight back in.
                tier.samples[tier.head] = value;
                tier.head = (tier.head + 1) % TIER_SAMPLES;
                if (tier.count < TIER_SAMPLES) {
                    tier.count++;
                }
            }
            // Without a saved tick the tier keeps the never-sampled marker and takes a sample on
            // the first record().
            if (tag.contains(window.name() + "T")) {
                tier.lastTick = tag.getLong(window.name() + "T");
            }
        }
        trend.latest = tag.getLong("Latest");
        // These are restored independently of the series, so a tag with empty series can still
        // report a latest value and seeded state.
        trend.seeded = tag.getBoolean("Seeded");
        return trend;
    }
}
