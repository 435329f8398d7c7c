/*
 * Holds one metric's sampled history: a RingBuffer of floats, the ticks of the oldest and newest
 * retained samples, the sample interval, the metric type and a PredictionConfig. addSample thins
 * incoming ticks to one sample per interval and keeps the tick fields in step with the buffer.
 * Every statistic and window method reads the buffer, using the interval to turn sample counts
 * into seconds at 20 ticks per second. State round-trips through NBT (save, load) and network
 * buffers (writeToBuf, readFromBuf), and both loaders finish by reconciling the timestamps with
 * the sample count.
 */
package com.alsator.data;

import com.alsator.ModConfiguration;
import com.alsator.prediction.PredictionConfig;
import com.alsator.util.RingBuffer;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Main time-series data storage.
 *
 * <p>Features:
 * <ul>
 *   <li>Sample interval filtering (configurable)</li>
 *   <li>Composition: {@link RingBuffer} data storage + {@link PredictionConfig} config</li>
 * </ul>
 */
public class TimeSeriesStore {

    public static final int DEFAULT_PANEL_CAPACITY = 600;
    public static final int DEFAULT_RECORDER_CAPACITY = 1800;
    public static final int DEFAULT_SYNC_PREVIEW_SAMPLES = 180;
    public static final int DEFAULT_SAMPLE_INTERVAL_TICKS = 20;

    /**
     * The methods below treat get(0) as the newest sample and toArray as oldest-first.
     */
    private final RingBuffer buffer;
    private MetricType metricType;
    /**
     * Zero means unknown: a zero lastSampleTick lets the next addSample through regardless of
     * interval, and a zero oldestSampleTick makes getActualWindowTicks fall back to counting
     * samples.
     */
    private long lastSampleTick;
    private long oldestSampleTick;
    /**
     * Kept at 1 or more by every setter and loader, because rate and time conversions divide by
     * it.
     */
    private int sampleIntervalTicks;
    private PredictionConfig predictionConfig = new PredictionConfig();

    public TimeSeriesStore(int capacity) {
        this.buffer = new RingBuffer(capacity);
        this.metricType = MetricType.GENERIC;
        this.lastSampleTick = 0;
        this.oldestSampleTick = 0;
        this.sampleIntervalTicks = DEFAULT_SAMPLE_INTERVAL_TICKS;
    }

    private static TimeSeriesStore createConfiguredStore(int capacity, int sampleIntervalTicks) {
        TimeSeriesStore store = new TimeSeriesStore(capacity);
        store.sampleIntervalTicks = normalizeSampleInterval(sampleIntervalTicks);
        return store;
    }

    /**
     * Zero or negative configured intervals become 1, so getRateOfChange never divides by zero.
     */
    private static int normalizeSampleInterval(int sampleIntervalTicks) {
        return Math.max(1, sampleIntervalTicks);
    }

    /** Creates a store configured from {@link ModConfiguration#COMMON}. */
    public static TimeSeriesStore forPanel() {
        return createConfiguredStore(
            configInt(ModConfiguration.COMMON.panelBufferSize, DEFAULT_PANEL_CAPACITY),
            configInt(ModConfiguration.COMMON.sampleIntervalTicks, DEFAULT_SAMPLE_INTERVAL_TICKS)
        );
    }

    /** Creates a store configured from {@link ModConfiguration#COMMON}. */
    public static TimeSeriesStore forRecorder() {
        return createConfiguredStore(
            configInt(ModConfiguration.COMMON.recorderBufferSize, DEFAULT_RECORDER_CAPACITY),
            configInt(ModConfiguration.COMMON.sampleIntervalTicks, DEFAULT_SAMPLE_INTERVAL_TICKS)
        );
    }

    /** Reads int from ConfigValue, returning default if not yet registered. */
    private static int configInt(ModConfigSpec.ConfigValue<Integer> config, int defaultVal) {
        // A null config value also falls back to the default.
        try {
            Integer val = config.get();
            return val == null ? defaultVal : val;
        } catch (IllegalStateException ignored) {
            return defaultVal;
        }
    }

    /**
     * Adds a sample, respecting the configured sample interval.
     * Only records if enough ticks have passed since last sample.
     */
    public void addSample(float value, long currentTick) {
        // Example with interval 20: calls at ticks 100, 110, 120 and 135 store samples at 100 and
        // 120 only, since 110 and 135 are under 20 ticks past the last stored tick. Spacing is
        // measured from the last stored tick, not from a fixed grid.
        if (currentTick - lastSampleTick >= sampleIntervalTicks || lastSampleTick == 0) {
            // The first sample sets the window start; once the buffer is full, each add moves
            // oldestSampleTick forward by one interval, so the start follows the window by
            // arithmetic rather than from stored ticks.
            if (buffer.size() == 0) {
                oldestSampleTick = currentTick;
            } else if (buffer.isFull()) {
                oldestSampleTick += sampleIntervalTicks;
            }
            buffer.add(value);
            lastSampleTick = currentTick;
        }
    }

    /** Adds a sample directly, bypassing interval logic. */
    public void addSampleDirect(float value) {
        // Leaves both tick fields untouched, so timestamp-based methods do not account for samples
        // added here.
        buffer.add(value);
    }

    /** Gets the underlying ring buffer (for rendering). */
    public RingBuffer getBuffer() {
        return buffer;
    }

    public MetricType getMetricType() {
        return metricType;
    }

    public void setMetricType(MetricType metricType) {
        this.metricType = metricType;
    }

    public int getSampleIntervalTicks() {
        return sampleIntervalTicks;
    }

    public void setSampleIntervalTicks(int intervalTicks) {
        this.sampleIntervalTicks = normalizeSampleInterval(intervalTicks);
    }

    public PredictionConfig getPredictionConfig() {
        return predictionConfig;
    }

    public void setPredictionConfig(PredictionConfig config) {
        this.predictionConfig = config;
    }

    /**
     * Hashes the leading data points + size for change detection without
     * serialising the whole buffer.
     */
    public int getRecentDataHash() {
        // The size seeds the hash, then at most eight samples from get(0) onward are mixed in with
        // the usual 31 multiplier; with an unchanged size, a change only beyond those eight gives
        // the same hash.
        int result = buffer.size();
        int samplesToHash = Math.min(8, buffer.size());
        for (int i = 0; i < samplesToHash; i++) {
            result = 31 * result + Float.floatToIntBits(buffer.get(i));
        }
        return result;
    }

    public float getLatestValue() {
        return buffer.latest();
    }

    public float getMin() {
        return buffer.min();
    }

    public float getMax() {
        return buffer.max();
    }

    public float getAverage() {
        return buffer.average();
    }

    public int getSampleCount() {
        return buffer.size();
    }

    public long getLastSampleTick() {
        return lastSampleTick;
    }

    public long getOldestSampleTick() {
        return oldestSampleTick;
    }

    public boolean hasValidTimestamps() {
        // True only after addSample has stored at least two samples at different ticks.
        return oldestSampleTick > 0 && lastSampleTick > oldestSampleTick;
    }

    public long getActualWindowTicks() {
        // Fallback counts intervals between samples: 31 samples at interval 20 give 600 ticks.
        if (oldestSampleTick <= 0 || lastSampleTick <= oldestSampleTick) {
            return (long) Math.max(0, buffer.size() - 1) * sampleIntervalTicks;
        }
        return lastSampleTick - oldestSampleTick;
    }

    public float[] getData() {
        return buffer.toArray();
    }

    /**
     * Gets the most recent N samples in chronological order (oldest first).
     * Used for time scale feature to show different zoom levels.
     *
     * @param maxSamples the maximum number of samples to return
     * @return array of recent samples (length may be less than maxSamples if buffer smaller)
     */
    public float[] getDataWindow(int maxSamples) {
        // Clamps the request into 0..size; a negative request returns an empty array, and asking
        // for the whole buffer or more takes the toArray path.
        int window = Math.min(Math.max(0, maxSamples), buffer.size());
        if (window == buffer.size()) {
            return buffer.toArray();
        }

        float[] result = new float[window];
        buffer.copyRecent(result, window);
        return result;
    }

    public long getRevision() {
        return buffer.revision();
    }

    /**
     * Copies the newest samples into {@code dest}, oldest-first. See {@link RingBuffer#copyRecent}.
     */
    public int copyRecent(float[] dest, int count) {
        return buffer.copyRecent(dest, count);
    }

    public int getSampleCountForSeconds(int seconds) {
        // Zero, negative and Integer.MAX_VALUE all select the whole buffer.
        if (seconds <= 0 || seconds == Integer.MAX_VALUE) {
            return buffer.size();
        }

        int intervalTicks = Math.max(1, sampleIntervalTicks);
        // Converts seconds to ticks at 20 per second in double arithmetic, then rounds up to whole
        // samples: 30 s at interval 40 needs ceil(600 / 40) = 15, and 1 s at interval 40 gives
        // ceil(0.5) = 1. The result is at least 1 but never above the buffer size, so an empty
        // buffer gives 0.
        int samples = (int) Math.ceil((seconds * 20.0) / intervalTicks);
        return Math.min(Math.max(1, samples), buffer.size());
    }

    public float[] getDataForTimeScale(int seconds) {
        return getDataWindow(getSampleCountForSeconds(seconds));
    }

    /**
     * Calculates the standard deviation of values in the buffer.
     */
    public float getStdDev() {
        return getStdDevWindow(0);
    }

    /**
     * Calculates the rate of change (current - previous) per second.
     */
    public float getRateOfChange() {
        if (buffer.size() < 2) {
            return 0;
        }

        float latest = buffer.get(0);
        float previous = buffer.get(1);

        // Divides by the interval in seconds: at interval 10 (0.5 s), a rise from 40 to 45 gives
        // 10 per second.
        return (latest - previous) / (sampleIntervalTicks / 20f);
    }

    /**
     * Gets the rate of change averaged over a number of samples.
     */
    public float getAvgRateOfChange(int samples) {
        if (buffer.size() < 2) {
            return 0;
        }

        // Example: 5 samples at interval 20 span 4 intervals, or 4 s; latest 100 and oldest 60
        // give 10 per second. A request of 1 spans no time and returns 0 through the guard below.
        int actualSamples = Math.min(samples, buffer.size());
        float oldest = buffer.get(actualSamples - 1);
        float latest = buffer.get(0);

        float totalTimeSeconds = (actualSamples - 1) * sampleIntervalTicks / 20f;

        if (totalTimeSeconds < 0.001f) {
            return 0;
        }

        return (latest - oldest) / totalTimeSeconds;
    }

    /**
     * Gets the median value in the buffer.
     */
    public float getMedian() {
        return getMedianWindow(0);
    }

    /**
     * Gets a specific percentile value.
     */
    public float getPercentile(float p) {
        return getPercentileWindow(p, 0);
    }

    /**
     * Returns an index in toArray's oldest-first order, the order getTimeAgo expects, or -1 on an
     * empty buffer; the strict comparison makes the earliest of equal minima win.
     */
    public int getMinIndex() {
        if (buffer.size() == 0) {
            return -1;
        }

        float[] data = buffer.toArray();
        int minIdx = 0;
        for (int i = 1; i < data.length; i++) {
            if (data[i] < data[minIdx]) {
                minIdx = i;
            }
        }
        return minIdx;
    }

    /**
     * Mirrors getMinIndex, returning the earliest of equal maxima.
     */
    public int getMaxIndex() {
        if (buffer.size() == 0) {
            return -1;
        }

        float[] data = buffer.toArray();
        int maxIdx = 0;
        for (int i = 1; i < data.length; i++) {
            if (data[i] > data[maxIdx]) {
                maxIdx = i;
            }
        }
        return maxIdx;
    }

    public String getTimeAgo(int sampleIndex) {
        // Example: 100 samples, index 10, interval 20: 89 samples ago is 1780 ticks, or 89 s,
        // shown as "1m 29s ago". Integer division drops partial seconds and minutes.
        int samplesAgo = buffer.size() - 1 - sampleIndex;
        int secondsAgo = (samplesAgo * sampleIntervalTicks) / 20;

        if (secondsAgo < 60) {
            return secondsAgo + "s ago";
        } else if (secondsAgo < 3600) {
            return (secondsAgo / 60) + "m " + (secondsAgo % 60) + "s ago";
        } else {
            return (secondsAgo / 3600) + "h " + ((secondsAgo % 3600) / 60) + "m ago";
        }
    }

    public int getDurationSeconds() {
        // Time between the first and last sample: 31 samples at interval 20 give 30 s, and max
        // keeps an empty buffer at 0.
        return Math.max(0, buffer.size() - 1) * sampleIntervalTicks / 20;
    }

    // ========== Window-Aware Stats ==========
    // These methods support an optional window parameter for stats calculation.
    // 0 = all data
    // >0 = only recent N samples (for window-specific analysis)

    private float[] getWindowArray(int windowSize) {
        // Whole-buffer requests go straight to toArray instead of copying through getDataWindow.
        return (windowSize <= 0 || windowSize >= buffer.size())
            ? buffer.toArray() : getDataWindow(windowSize);
    }

    /** Gets the minimum value within the specified window. */
    public float getMinWindow(int windowSize) {
        float[] data = getWindowArray(windowSize);
        if (data.length == 0) return 0;

        float min = data[0];
        for (int i = 1; i < data.length; i++) {
            if (data[i] < min) min = data[i];
        }
        return min;
    }

    /** Gets the maximum value within the specified window. */
    public float getMaxWindow(int windowSize) {
        float[] data = getWindowArray(windowSize);
        if (data.length == 0) return 0;

        float max = data[0];
        for (int i = 1; i < data.length; i++) {
            if (data[i] > max) max = data[i];
        }
        return max;
    }

    /** Gets the average value within the specified window. */
    public float getAverageWindow(int windowSize) {
        float[] data = getWindowArray(windowSize);
        if (data.length == 0) return 0;

        float sum = 0;
        for (float v : data) sum += v;
        return sum / data.length;
    }

    /** Gets the standard deviation within the specified window. */
    public float getStdDevWindow(int windowSize) {
        float[] data = getWindowArray(windowSize);
        if (data.length < 2) return 0;

        float sum = 0;
        for (float v : data) sum += v;
        float mean = sum / data.length;

        float squaredDiffSum = 0;
        for (float v : data) {
            float diff = v - mean;
            squaredDiffSum += diff * diff;
        }
        // Population deviation, dividing by n rather than n - 1; fewer than two values give 0.
        return (float) Math.sqrt(squaredDiffSum / data.length);
    }

    /** Gets the median within the specified window. */
    public float getMedianWindow(int windowSize) {
        float[] data = getWindowArray(windowSize);
        if (data.length == 0) return 0;

        // Sorts a clone so the time-ordered window array is left as it was. Example: 3, 1, 4, 2
        // sorts to 1, 2, 3, 4, giving a median of (2 + 3) / 2 = 2.5.
        float[] sorted = data.clone();
        Arrays.sort(sorted);
        int mid = sorted.length / 2;
        return sorted.length % 2 == 0
            ? (sorted[mid - 1] + sorted[mid]) / 2.0f
            : sorted[mid];
    }

    /** Gets a percentile value within the specified window. */
    public float getPercentileWindow(float p, int windowSize) {
        float[] data = getWindowArray(windowSize);
        if (data.length == 0) return 0;

        float[] sorted = data.clone();
        Arrays.sort(sorted);

        // Interpolates linearly between neighbouring ranks: p = 50 over four values gives index
        // 1.5, halfway between the second and third smallest; p = 100 lands on the last value,
        // where upper is clamped to that same index.
        float index = (p / 100f) * (sorted.length - 1);
        int lower = (int) Math.floor(index);
        int upper = Math.min(lower + 1, sorted.length - 1);
        float weight = index - lower;

        return sorted[lower] * (1 - weight) + sorted[upper] * weight;
    }

    public void clear() {
        buffer.clear();
        // With both ticks zeroed, the next addSample is accepted at once and sets a new window
        // start.
        lastSampleTick = 0;
        oldestSampleTick = 0;
    }

    public CompoundTag save() {
        return saveLimited(buffer.size());
    }

    public CompoundTag savePreview(int maxSamples) {
        return saveLimited(maxSamples);
    }

    /**
     * Round-trips through saveLimited and load, so the copy gets its own buffer and reconciled
     * timestamps.
     */
    public TimeSeriesStore copyPreview(int maxSamples) {
        return load(savePreview(maxSamples));
    }

    private CompoundTag saveLimited(int maxSamples) {
        CompoundTag tag = new CompoundTag();
        // Negative or oversized limits are clamped into 0..size.
        int resolvedSamples = Math.max(0, Math.min(buffer.size(), maxSamples));
        tag.put("Buffer", buffer.saveLimited(resolvedSamples));
        tag.putString("MetricType", metricType.name());
        // An empty save records no last tick, so the loaded store treats its timestamps as
        // unknown.
        tag.putLong("LastSampleTick", resolvedSamples > 0 ? lastSampleTick : 0L);
        tag.putLong("OldestSampleTick", resolveOldestTickForSampleCount(resolvedSamples));
        tag.putInt("SampleInterval", sampleIntervalTicks);
        tag.put("PredictionConfig", predictionConfig.save());
        return tag;
    }

    public static TimeSeriesStore load(CompoundTag tag) {
        // The new store takes the saved buffer's capacity and is refilled value by value.
        RingBuffer loadedBuffer = RingBuffer.load(tag.getCompound("Buffer"));
        TimeSeriesStore store = new TimeSeriesStore(loadedBuffer.capacity());

        // Copy data to our buffer
        for (float v : loadedBuffer.toArray()) {
            store.buffer.add(v);
        }

        try {
            // Unknown or missing names, which give an empty string, fall back to GENERIC instead
            // of failing the load.
            store.metricType = MetricType.valueOf(tag.getString("MetricType"));
        } catch (IllegalArgumentException e) {
            store.metricType = MetricType.GENERIC;
        }

        store.lastSampleTick = tag.getLong("LastSampleTick");
        store.oldestSampleTick = tag.contains("OldestSampleTick")
            ? tag.getLong("OldestSampleTick") : 0L;
        store.sampleIntervalTicks = normalizeSampleInterval(tag.contains("SampleInterval")
            ? tag.getInt("SampleInterval") : DEFAULT_SAMPLE_INTERVAL_TICKS);

        if (tag.contains("PredictionConfig")) {
            store.predictionConfig = PredictionConfig.load(tag.getCompound("PredictionConfig"));
        }
        // Runs after the interval is restored, because it derives the oldest tick from the
        // interval.
        store.normalizeLoadedTimestamps();

        return store;
    }

    /**
     * Field order must match readFromBuf exactly; writeEnum sends the ordinal, unlike save, which
     * stores the constant's name.
     */
    public void writeToBuf(FriendlyByteBuf buf) {
        buffer.writeToBuf(buf);
        buf.writeEnum(metricType);
        buf.writeVarInt(sampleIntervalTicks);
        buf.writeLong(lastSampleTick);
        buf.writeLong(oldestSampleTick);
        predictionConfig.writeToBuf(buf);
    }

    public static TimeSeriesStore readFromBuf(FriendlyByteBuf buf) {
        RingBuffer loadedBuffer = RingBuffer.readFromBuf(buf);
        TimeSeriesStore store = new TimeSeriesStore(loadedBuffer.capacity());

        for (float v : loadedBuffer.toArray()) {
            store.buffer.add(v);
        }

        store.metricType = buf.readEnum(MetricType.class);
        // Read in the order writeToBuf wrote them: the interval comes before the two ticks.
        store.sampleIntervalTicks = normalizeSampleInterval(buf.readVarInt());
        store.lastSampleTick = buf.readLong();
        store.oldestSampleTick = buf.readLong();
        store.predictionConfig = PredictionConfig.readFromBuf(buf);
        store.normalizeLoadedTimestamps();

        return store;
    }

    /**
     * Example: keeping 10 of 50 samples with last tick 1000 and interval 20 derives 1000 - 9 * 20
     * = 820; a stored oldest tick of 200 is older, so 820 is returned.
     */
    private long resolveOldestTickForSampleCount(int resolvedSamples) {
        if (resolvedSamples <= 0) {
            return 0L;
        }

        if (resolvedSamples >= buffer.size()) {
            return oldestSampleTick;
        }

        if (lastSampleTick <= 0L) {
            return 0L;
        }

        long derivedOldest = lastSampleTick - (long) (resolvedSamples - 1) * sampleIntervalTicks;
        if (oldestSampleTick > 0L) {
            return Math.max(oldestSampleTick, derivedOldest);
        }
        return Math.max(0L, derivedOldest);
    }

    private void normalizeLoadedTimestamps() {
        int size = buffer.size();

        // An empty buffer has no sample times, so both ticks reset to zero.
        if (size <= 0) {
            lastSampleTick = 0L;
            oldestSampleTick = 0L;
            return;
        }

        lastSampleTick = Math.max(0L, lastSampleTick);
        oldestSampleTick = Math.max(0L, oldestSampleTick);

        // Example: 5 samples, interval 20 and last tick 500 derive 420. A stored oldest of 0
        // becomes 420, a stored 100 is raised to 420, and a stored 600 is lowered to 500.
        long derivedOldest = lastSampleTick > 0L
            ? Math.max(0L, lastSampleTick - (long) (size - 1) * sampleIntervalTicks)
            : 0L;

        if (oldestSampleTick == 0L) {
            oldestSampleTick = derivedOldest;
        } else if (lastSampleTick > 0L) {
            // Keep the oldest tick between the tick derived from the sample count and the last tick
            oldestSampleTick = Math.min(oldestSampleTick, lastSampleTick);
            oldestSampleTick = Math.max(oldestSampleTick, derivedOldest);
        }
    }
}
