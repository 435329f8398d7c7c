/*
 * Holds one channel's label, unit, latest value, nominal range and a sample buffer, which painters
 * read directly. fraction() places the value on the fixed min..max scale for gauges, while
 * historyExtent() fits a padded vertical range to the newest samples for plots. The
 * package-private stamps and budget are written by code in this package, not by painters. Growing
 * the buffer discards its samples, so whoever grows it must refill history and reset historyCount
 * together.
 */
package com.alsator.statsmk3.paint;

import com.alsator.statsmk3.ui.Tokens;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Mutable snapshot of one channel, filled by the app and read by painters.
 * The nominal range ({@link #min}/{@link #max}) is the stable gauge scale; the
 * history autoscale is a separate extent ({@link #historyExtent}).
 */
@OnlyIn(Dist.CLIENT)
public final class ChannelView {

    /** Stable identity, e.g. {@code "stress.rpm"}. */
    public final String id;
    /** Display label; empty when absent. */
    public String label = "";
    /** Display units, e.g. {@code "rpm"}; empty when absent. */
    public String unit = "";

    /** Most recent sample value. */
    public float value;

    /** Nominal lower bound — the stable gauge floor. */
    public float min;
    /** Nominal upper bound — the stable gauge ceiling. */
    public float max = 1f;
    /** Recent samples; valid indices are {@code 0..historyCount-1}. Grown by {@link #ensureHistoryCapacity}. */
    public float[] history = new float[0];
    /** Number of valid {@link #history} samples. */
    public int historyCount;

    /** App-owned source-history stamp; starts at {@code Long.MIN_VALUE}. */
    long historyRevision = Long.MIN_VALUE;
    /** App-owned history budget; starts at {@code -1}. */
    int historyBudget = -1;
    /** App-owned build stamp. */
    long usedInBuild;
    /** Threshold alert flag. */
    public boolean alerting;
    /** {@code true} when this channel's backing data is stale. */
    public boolean stale;

    /** Colour stash — the per-id series colour is used until set. */
    private int color;
    private boolean colorSet;

    public ChannelView(String id) {
        // A null id becomes the empty string, so color() and id lookups never receive null.
        this.id = (id == null) ? "" : id;
    }

    /** The series colour — the set colour, else the stable per-id assignment. */
    public int color() {
        // Until setColor is called, the colour follows the id, so two views with the same id share
        // a colour.
        return colorSet ? color : Tokens.seriesFor(id);
    }

    /** Set the series colour. @return this for chaining. */
    public ChannelView setColor(int c) {
        this.color = c;
        this.colorSet = true;
        return this;
    }

    /**
     * Current value's fraction across the NOMINAL range {@code min..max},
     * clamped to {@code [0,1]}. A degenerate range reads {@code 0}.
     */
    public float fraction() {
        float range = max - min;
        // Zero, tiny or inverted ranges (min at or above max) all read 0, which also avoids
        // dividing by zero; e.g. min 0, max 100, value 25 gives 0.25, and value 150 clamps to 1.
        if (range <= 1.0E-6f) {
            return 0f;
        }
        float f = (value - min) / range;
        if (f < 0f) {
            return 0f;
        }
        return Math.min(f, 1f);
    }

    /**
     * Vertical autoscale extent fitted to the last {@code windowSamples}
     * samples, expanded by {@code pad} times the data span on each side.
     * Returns a fresh two-element {@code {lo, hi}} array.
     */
    public float[] historyExtent(int windowSamples, float pad) {
        float[] out = new float[2];
        historyExtent(windowSamples, pad, out);
        return out;
    }

    /**
     * Writes {@code {lo, hi}} into the caller-owned {@code out} (length ≥ 2);
     * does nothing when {@code out} is null or too short. A flat window expands
     * to a symmetric unit band; an empty history reads the nominal
     * {@code min..max}.
     */
    public void historyExtent(int windowSamples, float pad, float[] out) {
        if (out == null || out.length < 2) {
            return;
        }
        // A window larger than historyCount uses every sample; a zero or negative window, or no
        // samples, falls back to the nominal range.
        int count = Math.min(windowSamples, historyCount);
        if (count <= 0) {
            out[0] = min;
            out[1] = max;
            return;
        }
        // The window is the newest count samples, ending at index historyCount-1.
        int start = historyCount - count;
        float lo = Float.MAX_VALUE;
        float hi = -Float.MAX_VALUE;
        for (int i = start; i < historyCount; i++) {
            float v = history[i];
            if (v < lo) {
                lo = v;
            }
            if (v > hi) {
                hi = v;
            }
        }
        // A flat window has zero span, so pad alone would add nothing; e.g. all samples 5 widen to
        // 4..6 before padding.
        if (lo == hi) {
            lo -= 1f;
            hi += 1f;
        }
        // Example: lo 10, hi 20, pad 0.1 gives room 1 and writes {9, 21}.
        float room = (hi - lo) * pad;
        out[0] = lo - room;
        out[1] = hi + room;
    }

    /** Grow {@link #history} to hold at least {@code needed} floats (the old
     *  contents are not preserved). */
    void ensureHistoryCapacity(int needed) {
        if (history.length < needed) {
            // Growth at least doubles plus 8: length 0 needing 5 becomes 8, and length 8 needing 9
            // becomes 24. The new array is all zeros, so any existing historyCount no longer
            // describes real samples.
            history = new float[Math.max(needed, history.length * 2 + 8)];
        }
    }

    /** {@code true} when there are at least two plottable history samples. */
    public boolean hasTrend() {
        return historyCount >= 2;
    }
}
