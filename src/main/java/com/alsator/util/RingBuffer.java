/*
 * A fixed-capacity history of floats where each new sample overwrites the oldest once the buffer
 * is full. get indexes by age, with 0 the newest. toArray and the min, max and average values are
 * cached until the next add or clear. Every change takes a fresh revision from a counter shared by
 * all buffers, so readers can spot updates cheaply. NBT and network forms are capped at
 * MAX_SERIALIZED_SAMPLES.
 */
package com.alsator.util;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;

public class RingBuffer {
    public static final int MAX_SERIALIZED_SAMPLES = 4096;

    private final float[] data;
    /**
     * head is the next slot to write. The oldest live sample is at (head - count) mod capacity.
     */
    private int head;
    private int count;

    private float[] cachedArray;
    private boolean cacheDirty = true;

    private boolean extremaDirty = true;
    private float cachedMin;
    private float cachedMax;
    private float cachedAverage;
    /**
     * Revisions come from one static counter, so no two buffers or states ever share a value. A
     * stored revision that differs from revision() means the contents changed.
     */
    private long revision;

    private static final AtomicLong REVISIONS = new AtomicLong();

    public RingBuffer(int capacity) {
        // A non-positive capacity becomes 1, so the modulo arithmetic never divides by zero.
        this.data = new float[Math.max(capacity, 1)];
        this.head = 0;
        this.count = 0;
        this.revision = REVISIONS.incrementAndGet();
    }

    public void add(float value) {
        data[head] = value;
        // Example with capacity 3: adding a, b, c, d leaves data [d, b, c], head 1 and count 3.
        // The first sample, a, has been overwritten.
        head = (head + 1) % data.length;
        if (count < data.length) {
            count++;
        }
        cacheDirty = true;
        extremaDirty = true;
        revision = REVISIONS.incrementAndGet();
    }

    public float get(int index) {
        // Out-of-range indexes return 0 instead of throwing, which callers cannot tell apart from
        // a stored 0.
        if (index < 0 || index >= count) return 0.0F;
        // With the example above, get(0) reads slot (1-1-0+3)%3 = 0, which is d, and get(2) reads
        // slot 1, which is b.
        int actual = (head - 1 - index + data.length) % data.length;
        return data[actual];
    }

    public float latest() {
        if (count <= 0) {
            return 0.0F;
        }
        return get(0);
    }

    public int size() {
        return count;
    }

    public int capacity() {
        return data.length;
    }

    public long revision() {
        return revision;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public boolean isFull() {
        return count == data.length;
    }

    /**
     * The result runs oldest first. The same array instance is returned until the next add or
     * clear.
     */
    public float[] toArray() {
        if (!cacheDirty && cachedArray != null && cachedArray.length == count) {
            return cachedArray;
        }
        float[] result = new float[count];
        for (int i = 0; i < count; i++) {
            result[i] = get(count - 1 - i);
        }
        cachedArray = result;
        cacheDirty = false;
        return result;
    }

    /**
     * Copies the newest samples, oldest first, limited by both count and the target length.
     * Example: count 5, request 3, target length 10 copies the samples at positions 2 to 4 from
     * the oldest, and returns 3.
     */
    public int copyRecent(float[] target, int requestedCount) {
        if (target == null || requestedCount <= 0 || count == 0) {
            return 0;
        }

        int copyCount = Math.min(Math.min(requestedCount, count), target.length);
        int startRecentIndex = count - copyCount;
        // floorMod keeps the start slot non-negative when head - count is below zero.
        int oldestIndex = Math.floorMod(head - count, data.length);
        for (int i = 0; i < copyCount; i++) {
            target[i] = data[(oldestIndex + startRecentIndex + i) % data.length];
        }
        return copyCount;
    }

    public float min() {
        if (count == 0) {
            return 0f;
        }
        ensureExtrema();
        return cachedMin;
    }

    public float max() {
        if (count == 0) {
            return 0f;
        }
        ensureExtrema();
        return cachedMax;
    }

    public float average() {
        if (count == 0) {
            return 0f;
        }
        ensureExtrema();
        return cachedAverage;
    }

    /**
     * One pass recomputes min, max and average together. Every caller returns early when count is
     * 0, so dividing by count here is safe.
     */
    private void ensureExtrema() {
        if (!extremaDirty) {
            return;
        }

        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        float sum = 0.0F;
        int oldestIndex = Math.floorMod(head - count, data.length);
        for (int i = 0; i < count; i++) {
            float value = data[(oldestIndex + i) % data.length];
            min = Math.min(min, value);
            max = Math.max(max, value);
            sum += value;
        }
        cachedMin = min;
        cachedMax = max;
        cachedAverage = sum / count;
        extremaDirty = false;
    }

    /**
     * Old values stay in the array. Resetting count hides them, and later adds overwrite them.
     */
    public void clear() {
        head = 0;
        count = 0;
        cacheDirty = true;
        extremaDirty = true;
        cachedArray = null;
        revision = REVISIONS.incrementAndGet();
    }

    public CompoundTag save() {
        return saveLimited(count);
    }

    public CompoundTag saveLimited(int maxSamples) {
        CompoundTag tag = new CompoundTag();
        // The saved count is the smallest of count, maxSamples and 4096, and never below 0.
        int safeCount = Math.max(0, Math.min(Math.min(count, maxSamples), MAX_SERIALIZED_SAMPLES));
        // The stored capacity is the live capacity, capped at MAX_SERIALIZED_SAMPLES. Example:
        // capacity 100 holding 40 saves Capacity 100, Head 40 and Count 40, so a reload comes back
        // with a capacity of 100.
        int safeCapacity = Math.max(1, Math.min(data.length, MAX_SERIALIZED_SAMPLES));
        tag.putInt("Capacity", safeCapacity);
        tag.putInt("Head", safeCount % safeCapacity);
        tag.putInt("Count", safeCount);

        ListTag list = new ListTag();
        // Only the newest safeCount samples are written, oldest first, so re-adding them in list
        // order rebuilds the right age order.
        for (int i = Math.max(0, count - safeCount); i < count; i++) {
            int actual = (head - count + i + data.length) % data.length;
            list.add(FloatTag.valueOf(data[actual]));
        }
        tag.put("Data", list);
        return tag;
    }

    public static RingBuffer load(CompoundTag tag) {
        // Head and Count are not read back. Order is rebuilt by re-adding the list, and 5 is the
        // NBT float tag type.
        int capacity = Math.max(1, Math.min(MAX_SERIALIZED_SAMPLES, tag.getInt("Capacity")));
        RingBuffer buffer = new RingBuffer(capacity);

        ListTag list = tag.getList("Data", 5);
        // If the list is longer than the capacity, only its newest entries are kept.
        int loadStart = Math.max(0, list.size() - capacity);
        for (int i = loadStart; i < list.size(); i++) {
            buffer.add(list.getFloat(i));
        }
        return buffer;
    }

    /**
     * The full capacity and count are written with no cap, followed by the samples oldest first,
     * which is the layout readFromBuf expects.
     */
    public void writeToBuf(FriendlyByteBuf buf) {
        buf.writeVarInt(data.length);
        buf.writeVarInt(count);
        float[] arr = toArray();
        for (float v : arr) buf.writeFloat(v);
    }

    public static RingBuffer readFromBuf(FriendlyByteBuf buf) {
        int capacity = buf.readVarInt();
        int totalCount = buf.readVarInt();
        int safeCapacity = Math.max(1, Math.min(MAX_SERIALIZED_SAMPLES, capacity));
        // Example: capacity 8000 with 5000 samples gives safeCapacity 4096, safeCount 4096 and
        // discard 904, so the 904 oldest are dropped.
        int safeCount = Math.min(safeCapacity, Math.min(totalCount, MAX_SERIALIZED_SAMPLES));
        int discard = Math.max(0, totalCount - safeCount);
        RingBuffer buffer = new RingBuffer(safeCapacity);
        // Every float is read, even the discarded ones, so the stream stays aligned for whatever
        // follows in the packet.
        for (int i = 0; i < totalCount; i++) {
            float value = buf.readFloat();
            if (i >= discard) {
                buffer.add(value);
            }
        }
        return buffer;
    }
}
