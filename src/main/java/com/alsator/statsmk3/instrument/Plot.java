/*
 * Turns a channel's recorded history into screen points and draws the shared parts of the
 * time-series instruments. map resets a reusable Points, sets its y-range from a fixed axis or
 * from the history extent, and then fills it one of two ways. When the window fits the column
 * budget, every sample becomes a point. Otherwise the window is reduced to a per-column min/max
 * envelope. Both paths record whether any sample falls outside the range, and overflowMarkers
 * reads those flags afterwards, so it must be called after map on the same Points.
 */
package com.alsator.statsmk3.instrument;

import com.alsator.statsmk3.YAxisRange;
import com.alsator.statsmk3.paint.ChannelView;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Tokens;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Geometry helpers shared by the time-series {@link Instrument}s: mapping a channel's history to
 * screen points, and reducing a long recorded window to a point count that fits the plot's width.
 *
 * <h3>The reduction</h3>
 *
 * <p>When the window holds more samples than the plot has room for, this keeps, per column, the
 * <b>pair</b> of samples that are the minimum AND the maximum, <i>emitted in their original order</i>.
 * Keeping only one sample per column would quietly smooth: a swing inside a column could vanish.
 * A column whose minimum and maximum are the same sample emits that one point once, never twice.
 */
@OnlyIn(Dist.CLIENT)
public final class Plot {

    private Plot() {}

    /**
     * The screen points for one trace, as flat {@code {x0,y0, x1,y1, ...}}.
     *
     * <p>Meant to be reused across frames so redraws need not allocate: {@link #xy} grows rarely
     * (geometrically); {@link #count} is the live point count.
     */
    public static final class Points {
        /** Live points, as {@code {x0,y0, x1,y1, ...}}. */
        public float[] xy = new float[0];
        /** Number of live points in {@link #xy}. */
        public int count;
        /** The y-range these are laid out against, so it is also where overflow markers sit. */
        public float lo, hi;
        /** Some of the window sits above {@link #hi}. */
        public boolean clippedHigh;
        /** Some of the window sits below {@link #lo}. */
        public boolean clippedLow;
        /** Scratch for the history extent, reused across calls. */
        private final float[] extent = new float[2];

        /** Room for at least {@code floats} values; grows geometrically. */
        private void ensureCapacity(int floats) {
            // Growth example: an empty array asked for 20 floats gets max(20, 16) = 20. A later
            // request for 30 gets max(30, 56) = 56, so steady redraws stop allocating. Old
            // contents are not copied; callers rewrite every live slot anyway.
            if (xy.length < floats) xy = new float[Math.max(floats, xy.length * 2 + 16)];
        }

        /** {@code value}'s y on this mapping. A flat band pins to the middle rather than the bottom. */
        public float yFor(float value, Rect plotRect) {
            float range = hi - lo;
            // With range = hi - lo, lo = 0 and hi = 10, a value of 15 clamps to the top edge
            // rather than leaving the rect. A range of 1e-6 or less would divide by almost
            // nothing, so it returns the vertical centre instead.
            if (range <= 1.0e-6f) return plotRect.centerY();
            return plotRect.bottom() - clamp01((value - lo) / range) * plotRect.h;
        }

        /**
         * Only the count and the flags are cleared; stale floats past count stay in xy. Clearing
         * the flags here is what makes each map call recompute clipping from scratch.
         */
        private void reset() { count = 0; clippedHigh = clippedLow = false; }
    }

    /** The scope's column budget: two samples per column, so an even, modest point count. */
    public static int columnsFor(Rect plotRect) {
        // Rounds half the width, then doubles it, so the budget is always even and at least 2.
        // Example: w = 101 gives round(50.5) = 51 and then 102, while w = 0 gives the floor of 2.
        return Math.max(2, Math.round(plotRect.w * 0.5f) * 2);
    }

    /**
     * Map {@code channel}'s recorded window onto {@code plotRect} as value-over-time, against an
     * auto y-range, into a new {@link Points}.
     */
    public static Points map(ChannelView channel, Rect plotRect, int windowSamples, float spread) {
        return map(channel, plotRect, windowSamples, spread, YAxisRange.auto(), new Points());
    }

    /**
     * Map {@code channel}'s recorded window onto {@code plotRect} as value-over-time, scoped to at
     * most {@code windowSamples} of the kept per-channel history (at least two) and laid out against
     * {@code axis} (auto when null). Writes into {@code into} (a new {@link Points} when null) and
     * returns it. A fixed axis is used as is; otherwise the range is the history extent, with
     * {@code spread} passed along to it.
     */
    public static Points map(ChannelView channel, Rect plotRect, int windowSamples, float spread,
                             YAxisRange axis, Points into) {
        Points out = into == null ? new Points() : into;
        out.reset();
        // The window is clamped to at least 2 requested and at most what is recorded. Example: a
        // request of 1 with 10 recorded gives 2, while any request with only 1 recorded gives 1.
        int shown = Math.min(Math.max(windowSamples, 2), channel.historyCount);
        YAxisRange a = axis == null ? YAxisRange.auto() : axis;
        // With fewer than two samples there is no line to draw, so count stays 0 and only the
        // range is set. On the auto path that range is the channel's own min and max.
        if (shown < 2) {
            out.lo = a.isFixed() ? a.min() : channel.min;
            out.hi = a.isFixed() ? a.max() : channel.max;
            return out;
        }
        if (a.isFixed()) {
            // A fixed axis is the scope as is: no auto-spread.
            out.lo = a.min();
            out.hi = a.max();
        } else {
            // historyExtent fills the scratch pair as {lo, hi}, so no array is allocated per
            // frame.
            channel.historyExtent(shown, spread, out.extent);
            out.lo = out.extent[0];
            out.hi = out.extent[1];
        }
        // The window is always the newest shown entries, meaning the tail of history.
        int first = channel.historyCount - shown;
        int columns = columnsFor(plotRect);
        // envelope gets half the column budget because each of its columns can emit two points.
        // The output therefore stays within the same point count as fill.
        if (shown <= columns) {
            fill(out, channel, plotRect, first, shown);
        } else {
            envelope(out, channel, plotRect, first, shown, columns / 2);
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Downsampling
    // ------------------------------------------------------------------

    /** One point per sample: the window fits the plot, so nothing needs reducing. */
    private static void fill(Points into, ChannelView channel, Rect r, int first, int count) {
        float range = into.hi - into.lo;
        into.ensureCapacity(count * 2);
        into.count = count;
        for (int i = 0; i < count; i++) {
            float v = channel.history[first + i];
            markClipped(into, v);
            float ny = range <= 1.0e-6f ? 0.5f : clamp01((v - into.lo) / range);
            // x spreads samples evenly from r.x to the right edge. count is at least 2 here, so
            // count - 1 is never zero.
            into.xy[i * 2] = r.x + r.w * ((float) i / (count - 1));
            into.xy[i * 2 + 1] = r.bottom() - ny * r.h;
        }
    }

    /**
     * Across the whole window, per column keep the pair of samples that are the minimum AND the
     * maximum, emitted in their original order, so a one-sample swing is never hidden the way a
     * stride or first/last sampling would hide it.
     */
    private static void envelope(Points into, ChannelView channel, Rect plotRect, int first,
                                 int shown, int columns) {
        float range = into.hi - into.lo;
        into.ensureCapacity(columns * 4);
        int n = 0;
        for (int column = 0; column < columns; column++) {
            // Column bounds split the window by integer division, computed in long so column *
            // shown cannot overflow. Example: shown = 10 and columns = 4 give offsets 0, 2, 5, 7
            // and 10. Because shown exceeds twice columns, every column holds at least two
            // samples, so index a is always valid.
            int a = first + (int) ((long) column * shown / columns);
            int b = first + (int) ((long) (column + 1) * shown / columns);

            int iMin = a, iMax = a;
            for (int i = a; i < b; i++) {
                if (channel.history[i] < channel.history[iMin]) iMin = i;
                if (channel.history[i] > channel.history[iMax]) iMax = i;
            }
            // Emitting the lower index first keeps x non-decreasing, so the polyline never doubles
            // back inside a column.
            int earlier = Math.min(iMin, iMax), later = Math.max(iMin, iMax);
            n = emit(into, channel, plotRect, range, first, shown, earlier, n);
            // A flat column, or one whose min and max are the same sample, adds just one point.
            if (later != earlier) n = emit(into, channel, plotRect, range, first, shown, later, n);
        }
        into.count = n;
    }

    private static int emit(Points into, ChannelView channel, Rect r, float range, int first, int shown, int i, int n) {
        float v = channel.history[i];
        markClipped(into, v);
        float ny = range <= 1.0e-6f ? 0.5f : clamp01((v - into.lo) / range);
        // x comes from the sample's own position in the window, not from its column. Envelope
        // points therefore land exactly where fill would have put them.
        into.xy[n * 2] = r.x + r.w * ((float) (i - first) / (shown - 1));
        into.xy[n * 2 + 1] = r.bottom() - ny * r.h;
        return n + 1;
    }

    /** Record that a sample sits beyond the range — {@link #overflowMarkers} reports it, rather than leaving a line to look as if it came to rest at the top. */
    private static void markClipped(Points into, float value) {
        // The flags are OR-ed in, so one out-of-range sample anywhere in the window keeps them set
        // until the next reset.
        into.clippedHigh |= value > into.hi;
        into.clippedLow |= value < into.lo;
    }

    // ------------------------------------------------------------------
    // Shared drawing
    // ------------------------------------------------------------------

    /** The faint horizontal gridlines every time-series shape wears — one faint rule per band line over the plot rect. */
    public static void grid(PanelSurface surface, Rect plotRect, int divisions) {
        grid(surface, plotRect, divisions, 1.0f);
    }

    /**
     * Gridlines at an {@code alpha} in [0,1] of the full grid strength. Below a visible floor it
     * declines to draw at all.
     */
    public static void grid(PanelSurface surface, Rect plotRect, int divisions, float alpha) {
        // alpha is clamped to [0, 1] and scaled by 0.85 at full strength. Anything at or below
        // 0.01 returns before drawing.
        float a = 0.85f * (alpha < 0 ? 0 : Math.min(alpha, 1));
        if (a <= 0.01f) return;
        // The loop runs divisions + 1 times, so both the top and bottom edges get a rule.
        for (int i = 0; i <= divisions; i++) {
            // Each y is rounded so the 1-high rule starts on a whole coordinate.
            float y = Math.round(plotRect.y + plotRect.h * ((float) i / divisions));
            Shapes.rect(surface, plotRect.x, y, plotRect.w, 1, Tokens.alpha(-14407374, a));
        }
    }

    /** The mark on a trace's final reading: a soft halo under a dot. */
    public static void endpoint(PanelSurface surface, float x, float y, float dot, int color) {
        // The translucent halo is drawn first and is larger, so the solid dot drawn next covers
        // its centre.
        Shapes.circle(surface, x, y, dot + 3.4f, Tokens.alpha(color, 0.28f)); // cheap bloom
        Shapes.circle(surface, x, y, dot + 1.6f, color);
    }

    /**
     * A small arrowhead at each end the range could not contain, at the plot's right edge — so a
     * reading pinned flat against the ceiling is not mistaken for one sitting near its peak.
     * Nothing when the window fits; {@link #map} recomputes the flags on every call.
     */
    public static void overflowMarkers(PanelSurface surface, Rect plotRect, Points points, int color) {
        overflowMarkers(surface, plotRect, points.clippedHigh, points.clippedLow, color);
    }

    /** {@link #overflowMarkers} from explicit clip flags rather than a {@link Points}. */
    public static void overflowMarkers(PanelSurface surface, Rect plotRect, boolean clippedHigh,
                                       boolean clippedLow, int color) {
        if (clippedHigh) {
            // A 6-wide triangle at the right edge, with its base 4.5 below the top and its apex on
            // the top edge, so it points up.
            float ax = plotRect.right() - 6, ay = plotRect.y + 4.5f;
            surface.tri(ax, ay, color, ax + 6, ay, color, ax + 3, plotRect.y, color);
        }
        if (clippedLow) {
            // This one mirrors the top marker: base 4.5 above the bottom and apex on the bottom
            // edge, pointing down.
            float ax = plotRect.right() - 6, ay = plotRect.bottom() - 4.5f;
            surface.tri(ax, ay, color, ax + 3, plotRect.bottom(), color, ax + 6, ay, color);
        }
    }

    private static float clamp01(float v) { return Math.max(0, Math.min(1, v)); }
}
