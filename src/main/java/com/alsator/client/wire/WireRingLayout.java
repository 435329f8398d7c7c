/*
 * Turns wanted wire directions into angles at least a minimum gap apart while moving each as
 * little as possible, and offers angle distance and pick stepping for the ring. spread wraps and
 * sorts the angles, cuts the circle at its widest hole so the sequence runs without wrapping, then
 * solves the spacing as an isotonic fit. If the fitted run overflows the circle, it falls back to
 * even spacing. Results are wrapped back and returned in input order.
 */
package com.alsator.client.wire;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Where the runs leave the hub, with the Minecraft classes kept out of it.
 */
public final class WireRingLayout {

    private static final double TAU = Math.PI * 2;

    private WireRingLayout() {}

    /**
     * Pushes the given directions apart so neighbours are at least
     * {@code minGap} apart (or as much as a full circle allows), moving them as
     * little as possible from what they asked for.
     *
     * @param angles the wanted directions — any values; wrapped and sorted internally
     * @return one angle per input, same order
     */
    public static double[] spread(double[] angles, double minGap) {
        int n = angles.length;
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            // wrap maps any input into [0, 2π), so sorting and hole sizes compare like with like.
            out[i] = wrap(angles[i]);
        }
        if (n < 2) {
            return out;
        }
        // The gap cannot exceed a little less than an even share of the circle.
        double gap = Math.min(minGap, TAU / n * 0.98);

        // Work in order around the circle, starting after the biggest hole so
        // nothing has to wrap.
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Breaking ties by index keeps equal directions in a fixed order.
        Arrays.sort(order, Comparator.comparingDouble((Integer i) -> out[i]).thenComparingInt(i -> i));
        int start = 0;
        double widest = -1;
        for (int k = 0; k < n; k++) {
            // The last hole wraps from the largest angle back around to the smallest.
            double hole = k + 1 < n
                    ? out[order[k + 1]] - out[order[k]]
                    : out[order[0]] + TAU - out[order[n - 1]];
            if (hole > widest) {
                widest = hole;
                start = (k + 1) % n;
            }
        }
        double cut = out[order[start]];
        double[] run = new double[n];
        for (int k = 0; k < n; k++) {
            double a = out[order[(start + k) % n]];
            // Angles below the cut are lifted by 2π, so the run increases from the cut onward.
            run[k] = a < cut ? a + TAU : a;
        }

        // With the gaps taken out, the closest non-decreasing sequence is found
        // by pool-adjacent-violators; adding the gaps back keeps them apart.
        double[] pooled = new double[n];
        int[] weight = new int[n];
        int blocks = 0;
        for (int k = 0; k < n; k++) {
            // Subtracting k·gap turns "at least gap apart" into "non-decreasing", and merging any
            // violating neighbours into their mean gives the least-squares fit; for run [0, 0.1]
            // with gap 0.5, the pooled values are 0 and −0.4, which merge to −0.2, so the
            // placements are −0.2 and 0.3.
            pooled[blocks] = run[k] - k * gap;
            weight[blocks] = 1;
            blocks++;
            while (blocks > 1 && pooled[blocks - 2] / weight[blocks - 2] > pooled[blocks - 1] / weight[blocks - 1]) {
                pooled[blocks - 2] += pooled[blocks - 1];
                weight[blocks - 2] += weight[blocks - 1];
                blocks--;
            }
        }
        double[] placed = new double[n];
        int at = 0;
        for (int b = 0; b < blocks; b++) {
            double level = pooled[b] / weight[b];
            for (int j = 0; j < weight[b]; j++, at++) {
                placed[at] = level + at * gap;
            }
        }
        // If the result no longer fits around the circle, fall back to an evenly
        // spaced ring at the mean offset of the wanted directions.
        if (placed[n - 1] - placed[0] > TAU - gap + 1e-12) {
            double even = TAU / n;
            double level = 0;
            for (int k = 0; k < n; k++) {
                level += run[k] - k * even;
            }
            level /= n;
            for (int k = 0; k < n; k++) {
                placed[k] = level + k * even;
            }
        }

        for (int k = 0; k < n; k++) {
            // Each placed angle returns to the input slot it came from.
            out[order[(start + k) % n]] = wrap(placed[k]);
        }
        return out;
    }

    /** Shortest way around between two directions, never past half the turn. */
    public static double between(double a, double b) {
        double d = wrap(a - b);
        // Directions 0.1 and 2π−0.1 are 0.2 apart, not 2π−0.2.
        return d > Math.PI ? TAU - d : d;
    }

    /**
     * Moves the pick one step, against the sign of {@code delta}, around the
     * hub (-1) followed by the panels, wrapping at the ends. A pick out of range
     * counts as the hub.
     */
    public static int nextPick(int at, int panels, int delta) {
        int ring = Math.max(0, panels) + 1;
        // Shift by one so the hub (-1) becomes position 0.
        int now = at < -1 || at >= panels ? 0 : at + 1;
        // With 3 panels and the hub selected (now 0), delta +1 gives floorMod(−1, 4) − 1 = 2, the
        // last panel, and delta −1 gives 0, the first; a delta of 0 stays put.
        return Math.floorMod(now - Integer.signum(delta), ring) - 1;
    }

    static double wrap(double angle) {
        double w = angle % TAU;
        // Java's remainder keeps the sign of the dividend, so negative results are lifted into
        // range.
        return w < 0 ? w + TAU : w;
    }
}
