/*
 * Turns a sample history into the numbers a trace needs. columns() buckets samples into a fixed
 * number of columns, axisFor() and niceCeil() pick a rounded vertical scale, rowOf() maps values
 * to pixel rows, envelope() gives a min/max band, and ageTicks() tells how old a column is. EMPTY
 * passes through columns(), axisFor() and envelope(), which skip it, while rowOf() has no EMPTY
 * check, so callers filter empty columns before mapping them.
 */
package com.alsator.gui.meter.plate;

/**
 * The pure parts of the power trace: bucketing, axis scaling, row mapping,
 * envelopes and column ages. Kept free of GUI calls.
 */
public final class TraceMath {

    /** A column with no sample caught on it. Not zero; no sample at all. */
    public static final int EMPTY = Integer.MIN_VALUE;

    private TraceMath() {}

    /**
     * {@code samples} placed right-aligned into {@code bins} columns of a
     * {@code span}-sample canvas, each column taking the MAX of its samples.
     *
     * <p>A column that covers no sample is {@link #EMPTY}.
     */
    public static int[] columns(int[] samples, int span, int bins) {
        // pad is the number of leading slots with no sample, which pushes the newest sample to the
        // right. For example, with span 8, bins 4 and 3 samples, pad is 5: columns 0 and 1 come
        // out EMPTY, column 2 takes samples[0], and column 3 takes the max of samples 1 and 2.
        // With more samples than span, pad is negative and only the last span samples are read.
        int pad = span - samples.length;
        int[] out = new int[bins];
        for (int col = 0; col < bins; col++) {
            int i0 = (int) ((long) col * span / bins) - pad;
            int i1 = (int) ((long) (col + 1) * span / bins) - pad;
            if (i1 <= 0 || samples.length == 0) {
                out[col] = EMPTY;
                continue;
            }
            // Starting at 0 makes negative samples read as 0.
            int max = 0;
            // The upper bound i0+1 still reads one sample when bins exceed span and i0 equals i1,
            // and the Math.min keeps the index within the array.
            for (int i = Math.max(0, i0); i < Math.max(i0 + 1, i1); i++) {
                max = Math.max(max, samples[Math.min(samples.length - 1, i)]);
            }
            out[col] = max;
        }
        return out;
    }

    /** The smallest round step (1, 1.2, 1.5, 2, 2.5, 3, 4, 5, 6, 8 per decade) that holds {@code value}, never below 10. */
    public static int niceCeil(double value) {
        // Values below 10 become 10. For example, 1300 gives p=1000, and the first step that holds
        // it is 1.5, so the result is 1500. The 1e-9 lets a step that lands exactly on the value
        // win despite rounding error.
        double v = Math.max(10, value);
        double p = Math.pow(10, Math.floor(Math.log10(v)));
        for (double m : new double[]{1, 1.2, 1.5, 2, 2.5, 3, 4, 5, 6, 8, 10}) {
            if (m * p >= v - 1e-9) return (int) Math.round(m * p);
        }
        return (int) Math.round(10 * p);
    }

    /**
     * The vertical scale for {@code columns}: the rounded-up peak of the
     * non-empty columns, or of {@code floor} when no column is above zero.
     */
    public static int axisFor(int[] columns, int floor) {
        int peak = 0;
        for (int c : columns) {
            if (c != EMPTY) peak = Math.max(peak, c);
        }
        // floor is used when every column is EMPTY or no column is above zero.
        return niceCeil(peak > 0 ? peak : floor);
    }

    /** The row for {@code value} against {@code max}, on a canvas whose baseline is at {@code yBase}. */
    public static int rowOf(int value, int max, int yBase, int h) {
        // The value is clamped to 0..max before scaling. For example, value 50, max 100, h 40 and
        // yBase 60 give row 40.
        return yBase - Math.round((Math.max(0, Math.min(value, max)) / (float) max) * h);
    }

    /**
     * For each column, the {@code {min, max}} of the non-empty columns within
     * {@code radius} of it; empty columns stay {@link #EMPTY} on both sides.
     */
    public static int[][] envelope(int[] columns, int radius) {
        int n = columns.length;
        int[][] out = new int[n][2];
        for (int col = 0; col < n; col++) {
            if (columns[col] == EMPTY) {
                out[col][0] = EMPTY;
                out[col][1] = EMPTY;
                continue;
            }
            int lo = columns[col], hi = columns[col];
            // The window is clamped at both ends of the array and skips EMPTY neighbours, so
            // radius r looks at no more than 2r+1 columns.
            for (int i = Math.max(0, col - radius); i <= Math.min(n - 1, col + radius); i++) {
                if (columns[i] != EMPTY) {
                    lo = Math.min(lo, columns[i]);
                    hi = Math.max(hi, columns[i]);
                }
            }
            out[col][0] = lo;
            out[col][1] = hi;
        }
        return out;
    }

    /** How many ticks old column {@code col} of {@code bins} is, for a {@code span}-sample window of {@code ticksPerSample} ticks each. */
    public static int ageTicks(int col, int bins, int span, int ticksPerSample) {
        // The rightmost column is 0 ticks old. For example, with bins 4, span 8 and 20 ticks per
        // sample, column 0 is 3*8/4*20 = 120 ticks old.
        return Math.round((float) (bins - 1 - col) * span / bins * ticksPerSample);
    }
}
