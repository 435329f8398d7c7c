/*
 * Defines four fixed ascending ladders of values, each with a default low and high mark, and maps
 * between notch indexes, values and positions along a ladder. valueAt clamps an index into range,
 * notchOf snaps a value to the nearest notch, and fraction interpolates between neighbouring
 * notches, so positions are spaced evenly by notch rather than by value. Typed values are clamped
 * separately to 0..typedMax. byOrdinal falls back to ITEMS for an out-of-range ordinal.
 */
package com.alsator.inventory.core;

/**
 * The per-mode notch ladders for the set-point marks, each with its default
 * low and high.
 */
public enum MarkLadder {
    ITEMS(new long[] {0, 1, 8, 16, 32, 64, 128, 256, 512, 1024, 1728, 2048, 4096,
            8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576}, 64, 1024),
    /** Percent notches run 0-100 in 5s. */
    PERCENT(fives(), 10, 90),
    PER_MINUTE(new long[] {0, 1, 2, 5, 10, 15, 20, 30, 40, 60, 90, 120, 180, 240,
            360, 480, 720, 960}, 0, 60),
    ENERGY_PERCENT(fives(), 20, 95);

    private static long[] fives() {
        // 21 notches give 0, 5, ..., 100.
        long[] notches = new long[21];
        for (int i = 0; i < notches.length; i++) notches[i] = 5L * i;
        return notches;
    }

    private final long[] notches;
    private final long defaultLow;
    private final long defaultHigh;

    MarkLadder(long[] notches, long defaultLow, long defaultHigh) {
        this.notches = notches;
        this.defaultLow = defaultLow;
        this.defaultHigh = defaultHigh;
    }

    public int size() {
        return notches.length;
    }

    public int maxNotch() {
        return notches.length - 1;
    }

    public long valueAt(int notch) {
        // An out-of-range notch clamps to the nearest end instead of throwing.
        return notches[Math.max(0, Math.min(maxNotch(), notch))];
    }

    /** The notch whose value is nearest. */
    public int notchOf(long value) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < notches.length; i++) {
            long distance = Math.abs(notches[i] - value);
            // Strict less-than keeps the lower notch on a tie: 12 on ITEMS is 4 away from both 8
            // and 16, so it snaps to 8.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /** Where a value sits along the ladder, in [0, 1]. */
    public double fraction(long value) {
        if (value <= notches[0]) return 0;
        int top = maxNotch();
        if (value >= notches[top]) return 1;
        for (int i = 0; i < top; i++) {
            long a = notches[i];
            long b = notches[i + 1];
            if (value >= a && value <= b) {
                // Example on PER_MINUTE: 25 lies between notch 6 (20) and notch 7 (30), so within
                // is 0.5 and the result is 6.5 / 17; the b == a guard avoids dividing by zero.
                double within = b == a ? 0 : (double) (value - a) / (b - a);
                return (i + within) / top;
            }
        }
        return 1;
    }

    public long defaultLow() {
        return defaultLow;
    }

    public long defaultHigh() {
        return defaultHigh;
    }

    /** Typed entry's ceiling: percentages cap at 100, the other ladders at 9999999. */
    public long typedMax() {
        return this == PERCENT || this == ENERGY_PERCENT ? 100 : 9_999_999;
    }

    public long clampTyped(long value) {
        return Math.max(0, Math.min(typedMax(), value));
    }

    /** Item notches from 16K up are labelled in K or M units. */
    public String label(int notch) {
        long v = valueAt(notch);
        if (this == ITEMS && v >= 16_384) {
            // Integer division truncates: 131072 gives 128K and 1048576 gives 1M, while 1728 stays
            // below the cutoff and is grouped.
            return v >= 1_048_576 ? v / 1_048_576 + "M" : v / 1024 + "K";
        }
        return FaceFormat.grouped(v);
    }

    public static MarkLadder byOrdinal(int ordinal) {
        MarkLadder[] all = values();
        return ordinal < 0 || ordinal >= all.length ? ITEMS : all[ordinal];
    }
}
