/*
 * Estimates each device's steady internal draw from periodic samples of its stored energy. The
 * caller reports completed grants through delivered and then calls sample. Each sample turns the
 * stored-energy change and the grants since the previous sample into one draw figure and resets
 * the grant tally, so the two calls must alternate per device. steady and knows answer only after
 * the warm-up count, and retain or sweep prune entries the caller no longer samples.
 */
package com.alsator.power;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * PDU's own record of what devices draw.
 *
 * <p>Each sample derives a device's internal draw from the change in its stored
 * energy and the grants delivered to it since the previous sample, and keeps a
 * smoothed average and a decaying peak of that draw; the larger of the two is
 * served back as the steady figure once enough samples were seen.
 *
 * <p>Keyed by device key. Entries are swept by the caller; the model also
 * enforces {@link Tuning#maxTracked()} so it cannot grow without bound.
 */
public final class PduLoadModel {

    /**
     * Capture tuning. {@code warmupSamples} samples must be observed before a
     * figure is trusted; {@code emaAlpha} weights how fast the steady average
     * tracks new samples (lower = smoother, slower to follow a real change);
     * {@code peakDecay} lets an isolated old spike fade rather than latch the
     * floor forever; {@code maxTracked} bounds how many devices are tracked.
     */
    public record Tuning(int warmupSamples, float emaAlpha, float peakDecay, int maxTracked) {
        public static final Tuning DEFAULT = new Tuning(10, 0.2f, 0.995f, 512);

        public Tuning {
            // Clamped so no tuning can disable the model: at least one warm-up sample, alpha in
            // 0.01..1, a peak decay in 0.5..1 so a peak never vanishes in one step or grows, and
            // room for at least 16 devices.
            warmupSamples = Math.max(1, warmupSamples);
            emaAlpha = Math.min(1f, Math.max(0.01f, emaAlpha));
            peakDecay = Math.min(1f, Math.max(0.5f, peakDecay));
            maxTracked = Math.max(16, maxTracked);
        }
    }

    /** Per-device measurement state. */
    private static final class Watch {
        /** Last absolute {@code stored}, for deriving the net change; negative = unset. */
        int lastStored = -1;
        /** Grants delivered since the last sample. */
        int lastDelivered;
        /** Steady EMA of the draw, negative until the first sample. */
        float ema = -1f;
        /** Decaying peak, so a single real spike still lifts the floor. */
        float peak;
        /** Samples seen, clamped - drives {@link Tuning#warmupSamples}. */
        int samples;
        /** Sweep age, stamped by the caller on every {@link #sample}. */
        long lastSeen;
    }

    private final Map<Long, Watch> watched = new HashMap<>();
    private Tuning tuning = Tuning.DEFAULT;

    public void setTuning(Tuning next) {
        // A null tuning restores the defaults. A new warm-up count applies to existing entries at
        // once, so knows and steady may flip for devices already tracked.
        tuning = next == null ? Tuning.DEFAULT : next;
    }

    public Tuning tuning() {
        return tuning;
    }

    public void reset() {
        watched.clear();
    }

    public int size() {
        return watched.size();
    }

    /**
     * Sample one device: the grants recorded through {@link #delivered(long,int)}
     * since the last sample, minus the change in {@code stored}, is its internal
     * draw. Records nothing when {@code ceiling} is not positive.
     *
     * @param lastSeen the caller's monotonic clock stamp, kept as the sweep age
     *                 ({@link #sweep}); the model never reads a wall clock itself
     */
    public void sample(long key, int stored, int ceiling, long lastSeen) {
        // Returns before the lastSeen stamp, so a device only ever sampled with a non-positive
        // ceiling is not kept fresh and sweep drops it.
        if (ceiling <= 0) return;
        Watch watch = watched.get(key);
        if (watch == null) {
            // Once full, unknown keys are ignored until retain, sweep or reset frees room;
            // delivered is ignored for them too.
            if (watched.size() >= tuning.maxTracked()) return;   // bounded: never tracks more than this
            watch = new Watch();
            watched.put(key, watch);
        }
        watch.lastSeen = lastSeen;
        // The first call only records a baseline, so a device needs warmupSamples plus one calls
        // before it is trusted.
        if (watch.lastStored < 0) {               // first sight: establish a baseline only
            watch.lastStored = stored;
            watch.lastDelivered = 0;
            return;
        }
        int intake = stored - watch.lastStored;              // net: intake - internal draw
        // Worked example: stored went from 100 to 120 while 50 FE was delivered, so intake is 20
        // and the device drew 30 internally.
        int drawn = watch.lastDelivered - intake;            // internal draw since the last sample
        watch.lastStored = stored;
        watch.lastDelivered = 0;
        // Baseline and tally are already reset, so a negative reading does not skew the next one;
        // it just does not count toward warm-up.
        if (drawn < 0) return;                               // negative draw: no usable sample

        watch.samples = Math.min(Integer.MAX_VALUE - 1, watch.samples + 1);
        // Continuing the example with a previous EMA of 20 and alpha 0.2, the EMA becomes 22; a
        // previous peak of 40 decays to 39.8 and beats the new 30, so steady would report 40.
        watch.ema = watch.ema < 0 ? drawn : watch.ema + (drawn - watch.ema) * tuning.emaAlpha();
        watch.peak = Math.max(drawn, watch.peak * tuning.peakDecay());
    }

    /** Attribute a completed grant to a device, consumed at its next {@link #sample}. */
    public void delivered(long key, int amount) {
        Watch watch = watched.get(key);
        // Grants for untracked keys are dropped, so anything delivered before a device's first
        // sample is never counted.
        if (watch != null && amount > 0) watch.lastDelivered += amount;
    }

    /**
     * The steady draw, or {@code -1} if not yet trusted: the larger of the
     * decaying peak and the EMA, so a burst still lifts the floor. Never negative.
     */
    public int steady(long key) {
        Watch watch = watched.get(key);
        if (watch == null || watch.samples < tuning.warmupSamples()) return -1;
        float figure = Math.max(watch.peak, Math.max(0f, watch.ema));
        return Math.max(0, Math.round(figure));
    }

    /** True once a key has a trusted figure available. */
    public boolean knows(long key) {
        Watch watch = watched.get(key);
        return watch != null && watch.samples >= tuning.warmupSamples();
    }

    /** Samples seen for a key. */
    public int samples(long key) {
        Watch watch = watched.get(key);
        return watch == null ? 0 : watch.samples;
    }

    /** Drop tracked devices that are not in the given set. */
    public void retain(Set<Long> runningKeys) {
        // Works purely on membership and ignores lastSeen.
        watched.keySet().retainAll(runningKeys);
    }

    /**
     * Drop entries that were last sampled more than {@code ttl} before
     * {@code now}. Without this, entries that stop being sampled linger until
     * {@link Tuning#maxTracked()} fills the model and new devices are no longer
     * tracked.
     */
    public void sweep(long now, long ttl) {
        // Compares with the stamps passed to sample, so now and ttl must use that same clock; an
        // entry whose age equals ttl exactly is kept.
        watched.entrySet().removeIf(entry -> now - entry.getValue().lastSeen > ttl);
    }
}
