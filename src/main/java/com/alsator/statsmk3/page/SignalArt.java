/*
 * Draws signal lanes and the small widgets around them onto a PanelSurface. lane() is the main
 * path: it picks a vertical range, wraps it with the plot rect in a Mapped, then paints the band,
 * the limit, the trace, the edge markers, the axis and the head in that order, later layers
 * covering earlier ones. The returned Mapped lets callers turn a pointer X into a sample with
 * indexAt and hand that index to crosshair for the same lane. Trace reduction writes into a
 * per-thread PointBuffer, so its contents last only until the next reduction on that thread.
 * timeAxis, spark, pill, regime, empty and tile draw stand-alone pieces.
 */
package com.alsator.statsmk3.page;

import com.alsator.statsmk3.YAxisRange;
import com.alsator.statsmk3.instrument.Plot;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Signal drawing on top of {@link com.alsator.statsmk3.instrument.Plot}: Y-axis mapping, the typical band, the
 * dashed limit, the crosshair, the time axis and the spark.
 */
@OnlyIn(Dist.CLIENT)
public final class SignalArt {

    /** Per-thread scratch buffer for {@link #points}, reused between calls. */
    private static final ThreadLocal<PointBuffer> POINTS = ThreadLocal.withInitial(PointBuffer::new);

    /**
     * Holds only static members and is never instantiated.
     */
    private SignalArt() {
    }

    /**
     * A growable flat x,y array; count is the number of points written, not of floats, and xy may
     * be longer than 2 * count.
     */
    private static final class PointBuffer {
        float[] xy = new float[0];
        int count;

        /**
         * Grows to at least the request, with at least double plus 32 so small steps don't
         * reallocate every call. Old contents are not kept. From length 0, ensure(10) gives 32;
         * ensure(40) then gives 96.
         */
        void ensure(int floats) {
            if (xy.length < floats) {
                xy = new float[Math.max(floats, xy.length * 2 + 32)];
            }
        }
    }

    public static final float STROKE = 2.0f;

    public static final float LANE_MIN_H = 46.0f;

    /** Width reserved for the value axis when the band is wide enough to afford one. */
    public static final float AXIS_W = 46.0f;

    /**
     * One lane's inputs. limitAbove says the side above limitValue is the exceeded one, and that
     * side gets the tint and the "over" wording.
     */
    public record Lane(Signals.Signal signal,
                       float[] window,
                       Signals.Stats stats,
                       int color,
                       boolean limit,
                       float limitValue,
                       boolean limitAbove,
                       int limitColor,
                       YAxisRange yAxis) {
        /**
         * Same lane with an auto Y axis.
         */
        public Lane(Signals.Signal signal, float[] window, Signals.Stats stats, int color, boolean limit,
                    float limitValue, boolean limitAbove, int limitColor) {
            this(signal, window, stats, color, limit, limitValue, limitAbove, limitColor, YAxisRange.auto());
        }

        /**
         * A null axis becomes auto, so range() and lane() never null-check yAxis().
         */
        public Lane {
            yAxis = yAxis == null ? YAxisRange.auto() : yAxis;
        }
    }

    /**
     * What {@link #lane} settled on, kept so the pointer can be matched back to a sample and to a value.
     */
    public record Mapped(Rect plot, float lo, float hi, int count) {
        /**
         * Screen Y grows downward, so lo maps to the bottom and hi to the top. Values outside
         * lo..hi are clamped to the edges, and a span of at most 1e-6 puts everything on the
         * centre line. With lo 0, hi 100, plot y 10, h 80, the value 25 gives fraction 0.25, so 90
         * - 20 = 70.
         */
        public float yFor(float value) {
            float span = hi - lo;
            if (span <= 1.0e-6f) return plot.centerY();
            float fraction = Math.max(0, Math.min(1, (value - lo) / span));
            return plot.bottom() - fraction * plot.h;
        }

        /** X of the {@code index}th sample of {@link #count}, left to right across the plot. */
        public float xFor(int index) {
            // A single sample sits at the right edge, the "now" end.
            if (count < 2) return plot.right();
            return plot.x + plot.w * (index / (float) (count - 1));
        }

        /** The sample under an X inside the plot — the inverse of {@link #xFor}, clamped at both ends. */
        public int indexAt(double x) {
            // With count under 2 there is nothing to choose between, so index 0 is returned.
            if (count < 2) return 0;
            // The width is floored at 1 so a zero-width plot can't divide by zero. With x 30 px
            // into a 100-px plot and count 11, the fraction is 0.3, which rounds to index 3; a
            // pointer left of the plot clamps to 0.
            float fraction = (float) ((x - plot.x) / Math.max(1.0f, plot.w));
            return Math.max(0, Math.min(count - 1, Math.round(fraction * (count - 1))));
        }
    }

    /** Draw one signal: core content plus, when the band allows, a Y-axis and a signal-name head. Returns the geometry. */
    public static Mapped lane(PanelSurface target, Rect full, Lane lane, float motion, float reveal) {
        // A count of 0 makes crosshair return at once for this lane.
        if (full.isEmpty() || lane == null) return new Mapped(full, 0, 1, 0);
        // The card goes first so every later layer sits on top of it.
        target.card(full, 8, -15658216, -14407374);
        // Lanes under 54 px tall drop the head line; otherwise 15 px above the plot are reserved
        // for it.
        boolean compact = full.h < 54;
        float head = compact ? 0 : 15;
        // With the axis the right inset is AXIS_W instead of 12, leaving room for the labels
        // valueAxis draws.
        boolean axis = full.w > 210 && full.h >= 44;
        Rect plot = full.inset(12, 8 + head, axis ? AXIS_W : 12, 8);
        // Small rects can be eaten entirely by the insets.
        if (plot.isEmpty()) return new Mapped(plot, 0, 1, 0);

        float[] data = lane.window();
        // Fewer than two samples can't make a line. The message tells no samples apart from a
        // single one.
        if (data == null || data.length < 2) {
            // No trace yet — show a quiet empty state instead of a blank hole
            if (!compact) laneHead(target, full, lane, motion);
            target.textCenterV(data == null || data.length == 0 ? "No samples yet" : "Collecting samples",
                    plot.centerX(), plot.centerY(), -10524813, 1);
            return new Mapped(plot, 0, 1, 0);
        }

        Signals.Stats stats = lane.stats();
        // The range must exist before Mapped, since all Y mapping below goes through it.
        float[] range = range(stats, lane);
        Mapped mapped = new Mapped(plot, range[0], range[1], data.length);
        // A limit outside the range gets a pinned edge label instead of the in-plot mark. An auto
        // range already pulls in limits within one span, so this mainly hits far limits or fixed
        // axes.
        boolean limitOffTop = lane.limit() && lane.limitValue() > range[1];
        boolean limitOffBottom = lane.limit() && lane.limitValue() < range[0];

        // Band and limit tint go under the trace, and labels, the axis and the head go over it.
        normalBand(target, plot, mapped, stats, motion);
        if (lane.limit() && !limitOffTop && !limitOffBottom) limitMark(target, plot, mapped, lane, motion);
        series(target, plot, mapped, data, lane.color(), reveal, motion);
        // An auto range always contains stats.lo..hi, so clipping markers only make sense for a
        // fixed axis.
        if (lane.yAxis().isFixed()) {
            dataOverflowMarkers(target, plot, stats.hi > range[1], stats.lo < range[0], lane.color());
        }
        if (limitOffTop || limitOffBottom) limitOffEdge(target, plot, lane, limitOffTop);
        if (axis) valueAxis(target, full, plot, mapped, lane, motion);
        if (!compact) laneHead(target, full, lane, motion);
        return mapped;
    }

    /** Fixed ranges are used as they are; auto ranges pad the data span and stretch to a nearby limit. */
    private static float[] range(Signals.Stats stats, Lane lane) {
        // Fixed bounds are returned as given; if they are equal or reversed, yFor draws everything
        // on the centre line.
        if (lane.yAxis().isFixed()) {
            return new float[]{lane.yAxis().min(), lane.yAxis().max()};
        }

        float lo = stats.lo;
        float hi = stats.hi;
        // A flat signal gets padding of 10% of its magnitude, or at least 1. For lo = hi = 50 the
        // pad is 5, giving 45..55, and the 10% headroom below then makes it 44..56.
        if (hi - lo < 1.0e-4f) {
            float pad = Math.max(1, Math.abs(hi) * 0.1f);
            lo -= pad;
            hi += pad;
        }
        // This is 10% headroom on each side so the trace never touches the plot edges.
        float span = hi - lo;
        lo -= span * 0.1f;
        hi += span * 0.1f;

        if (lane.limit()) {
            float limit = lane.limitValue();
            // The test uses the span from before the headroom. For 44..56 with span 10, a limit of
            // 60 is within 66, so hi becomes max(56, 60 + 0.8) = 60.8.
            boolean closeEnough = limit <= hi + span && limit >= lo - span;
            if (closeEnough) {
                lo = Math.min(lo, limit - span * 0.08f);
                hi = Math.max(hi, limit + span * 0.08f);
            }
        }

        return new float[]{lo, hi};
    }

    /** A fixed range hides outliers instead of stretching, so mark the edge where data is clipped. */
    private static void dataOverflowMarkers(PanelSurface target, Rect plot, boolean top, boolean bottom, int color) {
        // The triangles are 7 px wide, 7 px in from the right edge, with their points on the
        // clipped edge.
        float x = plot.right() - 7;
        if (top) target.tri(x, plot.y + 5, color, x + 7, plot.y + 5, color, x + 3.5f, plot.y, color);
        if (bottom) target.tri(x, plot.bottom() - 5, color, x + 3.5f, plot.bottom(), color, x + 7, plot.bottom() - 5, color);
    }

    /** Head line of a lane: a colour tick, the name and group, and the live value once the motion is far enough. */
    private static void laneHead(PanelSurface target, Rect full, Lane lane, float motion) {
        Signals.Signal signal = lane.signal();
        float left = 12;
        // Aligned with the head space lane() reserves: the 8-px inset less one.
        float top = full.y + 8 - 1;
        // A coloured tick that says what colour this lane is
        Shapes.roundedRect(target, new Rect(full.x + left, top + 2, 3, 9), 1.5f, lane.color());
        // The group follows after two spaces only when it is non-empty.
        String name = signal.group.isEmpty() ? signal.name : signal.name + "  " + signal.group;
        // The name is truncated to leave 130 px for the right-aligned live value.
        target.text(Text.truncate(target, name, full.w - 130, 0.75f), full.x + left + 8, top, -6774611, 0.75f);
        // The live value shows only once motion passes 0.55.
        if (motion > 0.55f) {
            target.textRight(Signals.withUnit(signal.value(), signal.unit),
                    full.right() - 12, top, -1249550, 0.75f);
        }
    }

    /** A faint band across where the signal sits most of the time, with its median. */
    private static void normalBand(PanelSurface target, Rect plot, Mapped mapped, Signals.Stats stats, float motion) {
        // Below four samples nothing is drawn, not even the median.
        if (stats.count < 4) return;
        // Rounded to a whole pixel so the 1-px rule lands on a single row.
        float medianY = Math.round(mapped.yFor(stats.median));
        // The p10..p90 band is withheld while rising or falling; the median line is always drawn.
        boolean describable = stats.regime != Signals.Regime.RISING && stats.regime != Signals.Regime.FALLING;
        float hiY = mapped.yFor(stats.p90);
        float loY = mapped.yFor(stats.p10);
        // p10 is the lower value, so its Y is larger. The band is drawn only when it is more than
        // 1 px tall.
        if (describable && loY - hiY > 1) {
            Shapes.rect(target, plot.x, hiY, plot.w, loY - hiY, Tokens.alpha(-13486012, 0.22f));
            Shapes.rect(target, plot.x, Math.round(hiY), plot.w, 1, Tokens.alpha(-10524813, 0.30f));
            Shapes.rect(target, plot.x, Math.round(loY), plot.w, 1, Tokens.alpha(-10524813, 0.30f));
        }
        Shapes.rect(target, plot.x, medianY, plot.w, 1, Tokens.alpha(-10524813, 0.55f));
        // The "typical" tag needs a band over 13 px tall and motion past 0.7, and sits one text
        // line above the median.
        if (describable && motion > 0.7f && loY - hiY > 13) {
            target.text(Text.track("typical"), plot.x + 3, medianY - Text.lineHeight(0.75f) - 1,
                    Tokens.alpha(-10524813, 0.9f), 0.75f);
        }
    }

    /** The exceeded side is tinted and a label is anchored to the dashed line. */
    private static void limitMark(PanelSurface target, Rect plot, Mapped mapped, Lane lane, float motion) {
        // limitAbove tints from the top down to the line, otherwise from the line to the bottom;
        // max(0, …) keeps the heights non-negative.
        float y = Math.round(mapped.yFor(lane.limitValue()));
        int color = lane.limitColor();
        if (lane.limitAbove()) Shapes.rect(target, plot.x, plot.y, plot.w, Math.max(0, y - plot.y), Tokens.alpha(color, 0.09f));
        else Shapes.rect(target, plot.x, y, plot.w, Math.max(0, plot.bottom() - y), Tokens.alpha(color, 0.09f));
        dashed(target, plot.x, y, plot.w, color);
        // Plots of 150 x 30 px or less get only the line, with no label.
        if (plot.w > 150 && plot.h > 30) {
            String text = (lane.limitAbove() ? "over " : "under ") + Signals.withUnit(lane.limitValue(), lane.signal().unit);
            float width = target.textWidth(text, 0.75f) + 10;
            float labelY = Math.max(plot.y, Math.min(plot.bottom() - 13, y - 6.5f));
            target.card(new Rect(plot.right() - width, labelY, width, 13), 4,
                    Tokens.alpha(-16119026, 0.86f), Tokens.alpha(color, 0.70f));
            target.textCenterV(text, plot.right() - width * 0.5f, labelY + 6.5f, color, 0.75f);
        }
    }

    /** When the limit lies beyond this lane's range it is pinned to the nearer edge and named there. */
    private static void limitOffEdge(PanelSurface target, Rect plot, Lane lane, boolean above) {
        int color = lane.limitColor();
        // Pinned just inside the edge and at half alpha, so it reads weaker than an in-range
        // limit.
        float edgeY = above ? plot.y + 1 : plot.bottom() - 2;
        dashed(target, plot.x, edgeY, plot.w, Tokens.alpha(color, 0.5f));
        String text = (above ? "over " : "under ") + Signals.withUnit(lane.limitValue(), lane.signal().unit)
                + (above ? ", off the top" : ", off the bottom");
        float width = target.textWidth(text, 0.75f) + 10;
        // The label sits just below the top line or just above the bottom one.
        float labelY = above ? plot.y + 3 : plot.bottom() - 16;
        target.card(new Rect(plot.right() - width, labelY, width, 13), 4,
                Tokens.alpha(-16119026, 0.86f), Tokens.alpha(color, 0.55f));
        target.textCenterV(text, plot.right() - width * 0.5f, labelY + 6.5f, color, 0.75f);
    }

    /**
     * Draws 5-px dashes every 9 px, shortening the last one so it stays inside the width. For
     * width 20 the dashes start at 0, 9 and 18 and are 5, 5 and 2 px long.
     */
    private static void dashed(PanelSurface target, float x, float y, float width, int color) {
        for (float cursor = 0; cursor < width; cursor += 9) {
            Shapes.rect(target, x + cursor, y, Math.min(5, width - cursor), 1, color);
        }
    }

    private static void series(PanelSurface target, Rect plot, Mapped mapped, float[] data, int color,
                               float reveal, float motion) {
        // About one column per 5 px, clamped to 2..180. A 400-px plot gets 80 columns, so 40
        // min/max buckets.
        PointBuffer points = points(data, mapped, plot, Math.max(2, Math.min(180, Math.round(plot.w * 0.2f))));
        float[] flat = points.xy;
        int count = points.count;
        // A partial reveal draws a prefix of the points, at least 2 so the polyline has a segment.
        // 80 points at reveal 0.5 show 40.
        int visible = reveal >= 0.999f ? count : Math.max(2, Math.min(count, Math.round(count * reveal)));
        // Fill under the visible stretch, then stroke — order matters, the line must sit on top of its own fill
        Shapes.areaFill(target, flat, visible, plot.bottom(),
                Tokens.alpha(color, 0.20f), Tokens.alpha(color, 0.0f));
        Shapes.polyline(target, flat, visible, motion > 0.4f ? 2 : 1.4f, color);
        if (visible < count) {
            // While revealing, cap the leading edge instead of drawing a terminal dot
            float endX = flat[(visible - 1) * 2];
            Shapes.rect(target, endX, plot.y, 1, plot.h, Tokens.alpha(color, 0.35f));
        } else {
            // The end dot sits on the last drawn sample
            Plot.endpoint(target, flat[(count - 1) * 2], flat[(count - 1) * 2 + 1], motion > 0.4f ? 2 : 1.4f, color);
        }
    }

    /**
     * Reduce to a flat screen-space {@code x,y} array. Already-cheap windows map sample-for-sample; the rest are
     * min-max bucketed to about two vertices per column, which preserves spikes instead of hiding them in an average.
     */
    private static PointBuffer points(float[] data, Mapped mapped, Rect plot, int columns) {
        // The buffer is shared per thread; series reads it right away, before any other reduction
        // can overwrite it.
        PointBuffer buffer = POINTS.get();
        // When the samples fit the column budget, each sample becomes one vertex spaced exactly as
        // xFor spaces them.
        if (data.length <= columns) {
            buffer.ensure(data.length * 2);
            float[] flat = buffer.xy;
            for (int i = 0; i < data.length; i++) {
                // A single sample goes to the right edge, matching xFor.
                flat[i * 2] = plot.x + plot.w * (data.length < 2 ? 1 : i / (float) (data.length - 1));
                flat[i * 2 + 1] = mapped.yFor(data[i]);
            }
            buffer.count = data.length;
            return buffer;
        }
        // Each bucket can emit two vertices, so the bucket count is half the column budget.
        int buckets = Math.max(1, columns / 2);
        buffer.ensure(buckets * 4);
        float[] flat = buffer.xy;
        int written = 0;
        for (int bucket = 0; bucket < buckets; bucket++) {
            // Long math keeps bucket * length from overflowing int. The bounds split the data into
            // near-equal runs: 10 samples in 4 buckets start at 0, 2, 5 and 7 and end at 2, 5, 7
            // and 10.
            int from = (int) ((long) bucket * data.length / buckets);
            int to = Math.max(from + 1, (int) ((long) (bucket + 1) * data.length / buckets));
            int lo = from;
            int hi = from;
            for (int i = from; i < to; i++) {
                if (data[i] < data[lo]) lo = i;
                if (data[i] > data[hi]) hi = i;
            }
            // The min and max are emitted in sample order so the line never steps backward in X.
            // When they are the same index, as in a flat run, only one vertex is written.
            int first = Math.min(lo, hi);
            int second = Math.max(lo, hi);
            // X comes from the original sample index, so the vertices line up with xFor and
            // crosshair positions.
            flat[written * 2] = plot.x + plot.w * (first / (float) (data.length - 1));
            flat[written * 2 + 1] = mapped.yFor(data[first]);
            written++;
            if (second != first) {
                flat[written * 2] = plot.x + plot.w * (second / (float) (data.length - 1));
                flat[written * 2 + 1] = mapped.yFor(data[second]);
                written++;
            }
        }
        buffer.count = written;
        return buffer;
    }

    /** max / mid / min down the right edge, plus a notch at the live value. */
    private static void valueAxis(PanelSurface target, Rect full, Rect plot, Mapped mapped, Lane lane, float motion) {
        // The labels sit 5 px right of the plot, inside the AXIS_W margin.
        float x = plot.right() + 5;
        // Fraction 0 is the top, showing hi; 0.5 is the middle and 1 the bottom, showing lo. For
        // 0..100 the labels read 100, 50 and 0.
        for (int tick = 0; tick <= 2; tick++) {
            float fraction = tick / 2f;
            float value = mapped.lo() + (mapped.hi() - mapped.lo()) * (1 - fraction);
            float y = plot.y + plot.h * fraction;
            Shapes.rect(target, plot.right(), Math.round(y), 3, 1, -14407374);
            target.textV(Text.compact(value), x, y, -10524813, 0.75f);
        }
        if (motion > 0.5f) {
            // The notch uses the clamped yFor, so an out-of-range live value sits on the plot
            // edge. It is 4 px wide against the 3-px ticks.
            float liveY = mapped.yFor(lane.signal().value());
            Shapes.rect(target, plot.right(), Math.round(liveY), 4, 1, lane.color());
        }
    }

    /** The point and value the pointer is over, with its reading floated above the curve. */
    public static void crosshair(PanelSurface target, Mapped mapped, Lane lane, int index) {
        // The index should come from indexAt on the Mapped that lane() returned for this same
        // lane. X is spaced by the window length, which matches mapped.count for that lane.
        if (mapped.count() < 2 || lane.window() == null) return;
        if (index < 0 || index >= lane.window().length) return;
        float fraction = index / (float) (lane.window().length - 1);
        float x = mapped.plot().x + mapped.plot().w * fraction;
        float y = mapped.yFor(lane.window()[index]);
        // The larger circle goes first and the coloured dot on top, so the dot gets a ring.
        Shapes.circle(target, x, y, 4.4f, -15658216);
        Shapes.circle(target, x, y, 2.8f, lane.color());
        String text = Signals.withUnit(lane.window()[index], lane.signal().unit);
        float width = target.textWidth(text, 0.75f) + 12;
        // The reading is centred on the point but clamped inside the plot horizontally; it sits 20
        // px above the point, never above the plot top.
        float labelX = Math.max(mapped.plot().x, Math.min(x - width * 0.5f, mapped.plot().right() - width));
        float labelY = Math.max(mapped.plot().y, y - 20);
        target.card(new Rect(labelX, labelY, width, 15), 4, -14802389, -13486012);
        target.textCenterV(text, labelX + width * 0.5f, labelY + 7.5f, -1249550, 0.75f);
    }

    /** A quiet relative time axis: the window's age on the left, "now" on the right. */
    public static void timeAxis(PanelSurface target, Rect full, float seconds, float cursorFraction) {
        // seconds is the window's age; a negative cursorFraction means no pointer and skips the
        // cursor label.
        if (full.isEmpty()) return;
        float y = full.y + 1;
        target.text(Signals.ago(seconds) + " ago", full.x, y, -10524813, 0.75f);
        // The midpoint label, half the age, shows only on axes wider than 220 px.
        if (full.w > 220) target.textCenter(Signals.ago(seconds * 0.5f), full.centerX(), y, -10524813, 0.75f);
        target.textRight("now", full.right(), y, -10524813, 0.75f);
        if (cursorFraction >= 0) {
            // Fraction 0 is the left edge, the full age, and 1 is now. With 60 s and fraction 0.75
            // it shows Signals.ago(15) followed by "ago".
            String text = Signals.ago(seconds * (1 - cursorFraction)) + " ago";
            float width = target.textWidth(text, 0.75f) + 10;
            // Centred on the cursor X, clamped to stay within the axis.
            float labelX = Math.max(full.x, Math.min(full.x + full.w * cursorFraction - width * 0.5f, full.right() - width));
            target.card(new Rect(labelX, y - 2, width, 13), 4, -14802389, -13486012);
            target.textCenterV(text, labelX + width * 0.5f, y + 4.5f, -6774611, 0.75f);
        }
    }

    /** A small sparkline; a nearby limit stretches the bounds and is overlaid as a tinted line. */
    public static void spark(PanelSurface target, Rect full, float[] data, int color, boolean hasLimit,
                             float limit, boolean above, int limitColor) {
        if (full.isEmpty() || data == null || data.length == 0) return;
        if (data.length < 2) {
            // A single sample is only a dot
            Shapes.circle(target, full.centerX(), full.centerY(), 1.6f, color);
            return;
        }

        // The bounds start from the raw min and max over every sample.
        float lo = data[0];
        float hi = data[0];
        for (float value : data) {
            lo = Math.min(lo, value);
            hi = Math.max(hi, value);
        }
        // A limit within one data span of the range is taken in, with no extra margin beyond the
        // later inset. For data 10..20, a limit of 28 lies within 30, so hi becomes 28. Flat data
        // only takes a limit exactly equal to its value.
        if (hasLimit && (limit <= hi + (hi - lo) && limit >= lo - (hi - lo))) {
            lo = Math.min(lo, limit);
            hi = Math.max(hi, limit);
        }
        float span = hi - lo;
        // A 12% inset on each side. Flat data uses 1 as the span, so it gets ±0.12.
        float inset = (span < 1.0e-5f ? 1 : span) * 0.12f;
        hi += inset;
        lo -= inset;
        span = hi - lo;

        // At most 16 buckets, each keeping the sample farthest from the middle of the range
        int buckets = Math.min(16, data.length);
        float[] flat = new float[buckets * 2];
        for (int bucket = 0; bucket < buckets; bucket++) {
            int from = (int) ((long) bucket * data.length / buckets);
            int to = Math.max(from + 1, (int) ((long) (bucket + 1) * data.length / buckets));
            float extreme = data[from];
            for (int i = from; i < to; i++) {
                // The inset is symmetric, so this middle is also the middle of the raw range.
                // Keeping the farthest sample keeps peaks and dips visible.
                if (Math.abs(data[i] - (hi + lo) * 0.5f) > Math.abs(extreme - (hi + lo) * 0.5f)) {
                    extreme = data[i];
                }
            }
            flat[bucket * 2] = full.x + full.w * (buckets < 2 ? 1 : bucket / (float) (buckets - 1));
            flat[bucket * 2 + 1] = full.bottom() - (extreme - lo) / span * full.h;
        }

        if (hasLimit) {
            float limitY = full.bottom() - (limit - lo) / span * full.h;
            // The limit is drawn only when it falls within 2 px of the bounds, and clip pins it
            // inside the rect.
            if (limitY > full.y - 2 && limitY < full.bottom() + 2) {
                // Tint between the line and the exceeded edge, then draw the line
                float clip = Math.max(full.y, Math.min(full.bottom(), limitY));
                Shapes.rect(target, full.x, above ? full.y : clip, full.w,
                        above ? clip - full.y : full.bottom() - clip, Tokens.alpha(limitColor, 0.14f));
                Shapes.rect(target, full.x, Math.round(clip), full.w, 1, Tokens.alpha(limitColor, 0.75f));
            }
        }

        // The series goes after the limit so the trace sits on top of the tint.
        Shapes.areaFill(target, flat, buckets, full.bottom(),
                Tokens.alpha(color, 0.22f), Tokens.alpha(color, 0.02f));
        Shapes.polyline(target, flat, buckets, 1, color);
    }

    /** A status pill: a coloured dot, the sentence, on a tinted capsule. */
    public static void pill(PanelSurface target, Rect full, String text, int color, float alpha) {
        // A corner radius of half the height gives a capsule. alpha scales only the fill; the
        // border stays at 0.45.
        target.card(full, full.h * 0.5f, Tokens.alpha(color, 0.10f * alpha), Tokens.alpha(color, 0.45f));
        Shapes.circle(target, full.x + full.h * 0.5f, full.centerY(), 2.6f, color);
        target.textV(text, full.x + full.h * 0.5f + 6, full.centerY(), color, 0.75f);
    }

    /** Size a pill to its text so callers lay them out in a row. */
    public static float pillWidth(PanelSurface target, String text, float max) {
        // Adds half of max and 14 px to the text width. Text 40 px wide with max 16 gives 40 + 8 +
        // 14 = 62.
        return target.textWidth(text, 0.75f) + max * 0.5f + 14;
    }

    /** A trend glyph and a word, plus the rate for a rising or falling signal. */
    public static void regime(PanelSurface target, float left, float centerY, Signals.Stats stats, String unit) {
        // STALE has its own colour; every other regime shares one.
        int color = stats.regime == Signals.Regime.STALE ? -278748 : -6774611;
        float x = left;
        // Each glyph advances x by 11 px; any regime without a case draws no glyph, and its word
        // starts at left.
        switch (stats.regime) {
            case RISING -> {
                arrow(target, x + 3, centerY, true, color);
                x += 11;
            }
            case FALLING -> {
                arrow(target, x + 3, centerY, false, color);
                x += 11;
            }
            case SWINGING -> {
                // A small zigzag drawn from two lines
                Shapes.line(target, x, centerY + 2, x + 3, centerY - 2, 1.2f, color);
                Shapes.line(target, x + 3, centerY - 2, x + 6, centerY + 2, 1.2f, color);
                x += 11;
            }
            case STEADY -> {
                Shapes.rect(target, x, Math.round(centerY), 7, 1, color);
                x += 11;
            }
            default ->
                    {
                    }
        }
        target.textV(stats.regime.word(), x, centerY, color, 0.75f);
        // The rate follows the word, 7 px after it.
        if (stats.regime == Signals.Regime.RISING || stats.regime == Signals.Regime.FALLING) {
            // Only a real trend gets a rate
            float wordWidth = target.textWidth(stats.regime.word(), 0.75f);
            target.textV(Signals.rate(stats.perMinute, unit), x + wordWidth + 7, centerY, -10524813, 0.75f);
        }
    }

    private static void arrow(PanelSurface target, float x, float centerY, boolean up, int color) {
        // The shaft is 7 px, centred on centerY; two short strokes slant back from the tip to form
        // the head.
        float tip = up ? centerY - 3.5f : centerY + 3.5f;
        float base = up ? centerY + 3.5f : centerY - 3.5f;
        Shapes.line(target, x, base, x, tip, 1.2f, color);
        Shapes.line(target, x, tip, x - 2.4f, up ? tip + 2.6f : tip - 2.6f, 1.2f, color);
        Shapes.line(target, x, tip, x + 2.4f, up ? tip + 2.6f : tip - 2.6f, 1.2f, color);
    }

    /** Full-panel empty state: a title and one sentence of context, centered. */
    public static void empty(PanelSurface target, Rect area, String title, String line) {
        // The title sits 10 px above centre; the sentence goes one title line height plus 6 px
        // below it.
        float y = area.centerY() - 10;
        target.textCenter(title, area.centerX(), y, -6774611, 1.5f);
        target.textCenter(line, area.centerX(), y + Text.lineHeight(1.5f) + 6, -10524813, 1);
    }

    /** A compact summary tile: tracked label, value in weight, quiet note. */
    public static void tile(PanelSurface target, Rect full, String label, String value, String note, int accent) {
        if (full.isEmpty()) return;
        target.card(full, 8, -15658216, -14407374);
        target.text(Text.track(label), full.x + 8, full.y + 6, -10524813, 0.75f);
        float valueWidth = full.w - 16;
        // The value is scaled to fit the inner width and still truncated at that scale in case it
        // overflows.
        float scale = Text.fitScale(target, value, valueWidth, 14, 1, 0.75f);
        target.text(Text.truncate(target, value, valueWidth, scale), full.x + 8, full.y + 18, accent, scale);
        // The note needs non-empty text and a tile over 40 px tall; it sits at y + 32, below the
        // value.
        if (note != null && !note.isEmpty() && full.h > 40) {
            target.text(Text.truncate(target, note, valueWidth, 0.75f), full.x + 8, full.y + 32, -10524813, 0.75f);
        }
    }
}
