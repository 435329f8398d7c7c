/*
 * Keeps the most recent weather samples in a fixed ring of packed ints. record clamps one sample,
 * packs it into the slot at head, and advances head and count. The readers unpack one field across
 * the valid entries, oldest first, through slot, and pressureOneHourAgo builds on pressures. save
 * and load carry head, count and the raw ring as one int array; on malformed input load falls back
 * to an empty or clamped state.
 */
package com.alsator.weather;

/**
 * Ring buffer of the last {@value #SIZE} weather samples.
 * <p>
 * One entry per sample (5/hour), 120 entries = 24 hours. Bit-packed into one {@code int} per entry:
 * <ul>
 *   <li>temperature as tenths in 12 bits (-204.8..+204.7 C)</li>
 *   <li>pressure as hPa minus 900 in 8 bits</li>
 *   <li>humidity as int% in 7 bits</li>
 *   <li>condition index in 3 bits</li>
 * </ul>
 * Total 30 bits, clear of the sign bit.
 */
public final class WeatherHistory {

    public static final int SIZE = 120;

    /** Ticks between samples (5/hour). */
    public static final int SAMPLE_TICKS = 200;
    public static final int SAMPLES_PER_HOUR = 5;

    private static final int TEMP_BITS = 12;
    private static final int TEMP_OFFSET = 2048;          // so tenths>=-2048 pack
    private static final int TEMP_MASK = (1 << TEMP_BITS) - 1;

    private static final int PRESSURE_SHIFT = 12;
    private static final int PRESSURE_BASE = 900;         // so 900..1155 hPa pack
    private static final int PRESSURE_MASK = (1 << 8) - 1;

    private static final int HUMIDITY_SHIFT = 20;
    private static final int HUMIDITY_MASK = (1 << 7) - 1;

    private static final int CONDITION_SHIFT = 27;        // top 3 bits, above HUMIDITY (20+7=27)
    private static final int CONDITION_MASK = (1 << 3) - 1;
    private static final Condition[] CONDITIONS = Condition.values();

    private final int[] packed = new int[SIZE];
    private int head;   // next write slot
    private int count;  // valid entries, capped at SIZE

    /** Record one sample. Values are clamped to their field range. */
    public void record(int temperatureTenths, int humidityPct, int pressureHpa, Condition condition) {
        // Example: 21.5 °C arrives as 215 tenths and packs as 2263, and 1013 hPa packs as 113.
        // Out-of-range values are clamped, not rejected, so 1200 hPa reads back as 1155.
        int t = clamp(temperatureTenths + TEMP_OFFSET, 0, TEMP_MASK);
        int p = clamp(pressureHpa - PRESSURE_BASE, 0, PRESSURE_MASK);
        int h = clamp(humidityPct, 0, HUMIDITY_MASK);
        // A null condition packs as index 0 and reads back as the first Condition constant.
        int c = condition == null ? 0 : (condition.ordinal() & CONDITION_MASK);
        packed[head] = t | (p << PRESSURE_SHIFT) | (h << HUMIDITY_SHIFT) | (c << CONDITION_SHIFT);
        // Once the ring is full, each new sample overwrites the oldest, which is the entry at
        // head.
        head = (head + 1) % SIZE;
        if (count < SIZE) count++;
    }

    public int size() {
        return count;
    }

    /** Temperatures in tenths of a degree, oldest first. */
    public int[] temperatureTenths() {
        int[] out = new int[count];
        // Subtracting the offset undoes the shift applied in record, which gives back negative
        // tenths.
        for (int i = 0; i < count; i++) out[i] = (packed[slot(i)] & TEMP_MASK) - TEMP_OFFSET;
        return out;
    }

    /** Pressures in hPa, oldest first. */
    public int[] pressures() {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = ((packed[slot(i)] >>> PRESSURE_SHIFT) & PRESSURE_MASK) + PRESSURE_BASE;
        return out;
    }

    /** Humidity percentages, oldest first. */
    public int[] humidities() {
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = (packed[slot(i)] >>> HUMIDITY_SHIFT) & HUMIDITY_MASK;
        return out;
    }

    /** Conditions, oldest first. */
    public Condition[] conditions() {
        Condition[] out = new Condition[count];
        for (int i = 0; i < count; i++) {
            int c = (packed[slot(i)] >>> CONDITION_SHIFT) & CONDITION_MASK;
            // An index beyond the known constants decodes as CLEAR instead of failing.
            out[i] = c < CONDITIONS.length ? CONDITIONS[c] : Condition.CLEAR;
        }
        return out;
    }

    /**
     * Pressure one hour ({@value #SAMPLES_PER_HOUR} samples) before the newest sample,
     * or {@code fallback} when no more than an hour is recorded.
     */
    public float pressureOneHourAgo(float fallback) {
        if (count <= SAMPLES_PER_HOUR) return fallback;
        int[] p = pressures();
        // Example: with 6 samples this returns p[0], five samples before the newest, p[5].
        return p[p.length - 1 - SAMPLES_PER_HOUR];
    }

    /** Slot index of entry {@code i} (0 = oldest). */
    private int slot(int i) {
        // Until the ring first fills, entries sit in slots 0..count-1 in order; after that the
        // oldest is at head and the rest follow modulo SIZE.
        return count < SIZE ? i : (head + i) % SIZE;
    }

    //  persistence

    public int[] save() {
        // The layout is head, then count, then the 120 packed entries; load reads back this same
        // order.
        int[] out = new int[2 + SIZE];
        out[0] = head;
        out[1] = count;
        System.arraycopy(packed, 0, out, 2, SIZE);
        return out;
    }

    /** Restore, safe against a missing or too short array. */
    public static WeatherHistory load(int[] data) {
        WeatherHistory h = new WeatherHistory();
        if (data == null || data.length < 2 + SIZE) return h;
        // head is wrapped into 0..SIZE-1 and count is clamped to 0..SIZE, so slot never indexes
        // outside the array.
        h.head = Math.floorMod(data[0], SIZE);
        h.count = clamp(data[1], 0, SIZE);
        System.arraycopy(data, 2, h.packed, 0, SIZE);
        return h;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
