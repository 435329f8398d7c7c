/*
 * Draws a horizon chart: each channel's recent history is compared with that window's median, and
 * the per-pixel deviation is folded into a few stacked colour bands, warm above the median and
 * cool below. draw chooses between one strip with an optional scale header and a stack of labelled
 * rows, one per channel, with a "+N more" footer when not all rows fit. measure sorts the window
 * into a reused scratch array and leaves the median and span in the reference and span fields,
 * which folds and the header then read. Each row's results must therefore be copied out before the
 * next measure call overwrites them.
 */
package com.alsator.statsmk3.instrument;

import com.alsator.statsmk3.paint.ChannelView;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.Arrays;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Horizon chart: the deviation of a channel's history window from its median,
 * folded into stacked colour bands — warm above the median, cool below.
 * Several channels stack as rows, each with its own median and span.
 *
 * Sorting and band geometry use scratch arrays reused between frames.
 */
@OnlyIn(Dist.CLIENT)
public final class Horizon implements Instrument {
    /**
     * Strips at least SHORT_STRIP pixels tall get three bands and shorter ones two; warm, cool and
     * edges are sized for the larger count.
     */
    private static final int BANDS = 3;
    private static final int BANDS_SHORT = 2;
    private static final float SHORT_STRIP = 13f;
    /** Band k is mix(ground, color, MIX[k]). */
    private static final float[] MIX_3 = {0.52f, 0.76f, 1.00f};
    /**
     * Mix fractions for the two-band case, ending at the full channel colour like MIX_3.
     */
    private static final float[] MIX_2 = {0.60f, 1.00f};

    /**
     * The single-strip header takes HEADER_H off the top only when the rect is at least
     * HEADER_ABOVE tall and HEADER_TIGHT wide; the typical value needs HEADER_WIDTH_FLOOR and the
     * per-band step HEADER_ROOMY.
     */
    private static final float HEADER_H = 10f;
    private static final float HEADER_ABOVE = 26f;
    private static final float HEADER_TIGHT = 44f;
    private static final float HEADER_WIDTH_FLOOR = 74f;
    private static final float HEADER_ROOMY = 116f;

    /**
     * Stacking needs at least STACK_ABOVE height and STACK_WIDTH_FLOOR width, and each row is at
     * least ROW_MIN tall with ROW_GAP between rows.
     */
    private static final float STACK_ABOVE = 42f;
    private static final float STACK_WIDTH_FLOOR = 70f;
    private static final float ROW_MIN = 11f;
    private static final float ROW_GAP = 3f;
    private static final float SWATCH = 5f;
    /**
     * The span column appears only from SCALE_COLUMN_FLOOR width, and the fold strip keeps at
     * least STRIP_SHARE of the width.
     */
    private static final float SCALE_COLUMN_FLOOR = 128f;
    private static final float STRIP_SHARE = 0.44f;
    private static final float FOOTER_H = 9f;
    private static final float FOOTER_ABOVE = 58f;

    /**
     * Scratch buffers that are grown on demand and never shrunk: sorted holds the sorted window,
     * and rowReference and rowSpan hold per-row results while a stack is drawn.
     */
    private float[] sorted = new float[0];
    private float[] rowReference = new float[0];
    private float[] rowSpan = new float[0];
    private final int[] warm = new int[BANDS];
    private final int[] cool = new int[BANDS];
    private final float[] edges = new float[BANDS + 1];
    /**
     * Outputs of the most recent measure call.
     */
    private float reference;
    private float span;

    @Override public String id() { return "horizon"; }
    @Override public String displayName() { return "Horizon"; }
    @Override public String description() { return "a long window, folded"; }
    @Override public float minSize() { return 16f; }

    @Override
    public void draw(PanelSurface surface, Rect rect, InstrumentCtx ctx) {
        if (rect.isEmpty()) return;
        List<ChannelView> list = ctx.series();
        // The primary channel leads, otherwise the first listed one; with neither, nothing is
        // drawn.
        ChannelView head = ctx.primary != null ? ctx.primary
                : list.isEmpty() ? null : list.get(0);
        if (head == null) return;
        // Stacking needs two or more channels, a detail level that shows labels, and enough room;
        // in every other case only the lead channel is drawn.
        if (list.size() >= 2 && ctx.lod.showsLabels()
                && rect.h >= STACK_ABOVE && rect.w >= STACK_WIDTH_FLOOR) {
            drawStack(surface, rect, list, ctx);
        } else {
            drawOne(surface, rect, head, ctx);
        }
    }

    private void drawOne(PanelSurface surface, Rect rect, ChannelView view, InstrumentCtx ctx) {
        // Fewer than two samples cannot be folded, so the plain numeric readout is drawn instead.
        int windows = windowOf(view, ctx);
        if (windows < 2) {
            Instruments.Numeric.drawValue(surface, rect, view, ctx);
            return;
        }
        // The window is the newest samples, ending at historyCount.
        int start = view.historyCount - windows;
        // Sets reference and span. When this returns false the window is flat and only a hairline
        // is drawn, although the header still shows the measured figures.
        boolean measured = measure(view, start, windows);
        boolean header = ctx.lod.showsLabels()
                && rect.h >= HEADER_ABOVE && rect.w >= HEADER_TIGHT;
        Rect strip = header ? rect.below(HEADER_H) : rect;
        if (strip.isEmpty()) return;
        // For example, a 12 px strip is under SHORT_STRIP and folds into two bands.
        int bands = strip.h >= SHORT_STRIP ? BANDS : BANDS_SHORT;
        if (header) drawHeader(surface, rect.top(HEADER_H), view, reference, span, bands, ctx);
        // Ground, folds and divider each get their own layer, in that order.
        ground(surface, strip);
        surface.advanceLayer();
        if (measured) {
            folds(surface, strip, view, start, windows, reference, span, bands, colorOf(view));
        } else {
            flatRule(surface, strip, view);
        }
        surface.advanceLayer();
        // Right-edge divider of the strip.
        Shapes.rect(surface, strip.right() - 1f, strip.y, 1f, strip.h,
                Tokens.alpha(-1249550, 0.55f));
    }

    private void drawStack(PanelSurface surface, Rect rect, List<ChannelView> list, InstrumentCtx ctx) {
        Rect body = rect;
        // When not every channel fits and the panel is tall enough, a footer line is taken off the
        // bottom and the row count is recomputed for the smaller body.
        int rows = rowsIn(body, list.size());
        boolean footer = rows < list.size() && rect.h >= FOOTER_ABOVE;
        if (footer) {
            body = rect.withHeight(rect.h - FOOTER_H);
            rows = rowsIn(body, list.size());
        }
        if (rows <= 0) return;
        // For example, a 40 px body fits (40 + 3) / 14 = 3 rows, each (40 - 6) / 3 ≈ 11.3 px tall.
        float rowH = (body.h - ROW_GAP * (rows - 1)) / rows;
        // The arrays grow to at least eight entries, so small stacks do not reallocate for each
        // added row.
        if (rowReference.length < rows) {
            rowReference = new float[Math.max(rows, 8)];
            rowSpan = new float[Math.max(rows, 8)];
        }

        // Measure every row first: the shared span column needs the widest.
        boolean spanColumn = rect.w >= SCALE_COLUMN_FLOOR;
        float scaleW = 0f;
        for (int r = 0; r < rows; r++) {
            ChannelView view = list.get(r);
            int windows = windowOf(view, ctx);
            // Each measure call overwrites reference and span, so they are copied into the row
            // arrays straight away.
            if (windows >= 2 && measure(view, view.historyCount - windows, windows)) {
                rowReference[r] = reference;
                rowSpan[r] = span;
                if (spanColumn) scaleW = Math.max(scaleW, surface.textWidth(scaleText(span), 0.75f));
            } else {
                // A zero span marks the row as flat; a channel with too little history uses its
                // current value as reference.
                rowReference[r] = windows < 2 ? view.value : reference;
                rowSpan[r] = 0f; // flat row
            }
        }
        // The span column is padded by one swatch width but never takes more than 26% of the
        // panel.
        if (scaleW > 0f) scaleW = Math.min(scaleW + SWATCH, rect.w * 0.26f);

        float widest = 0f;
        for (int r = 0; r < rows; r++) {
            widest = Math.max(widest, surface.textWidth(list.get(r).label, 0.75f));
        }
        // The label column gets the widest label, limited to 30% of the width and held between 30
        // and 68 px.
        float labelW = Math.min(widest, Math.min(Math.max(rect.w * 0.30f, 30f), 68f));
        // The fold strip always wins: a long name truncates before the plot
        // falls under STRIP_SHARE.
        float reserved = 4f + SWATCH + 3f + 4f + scaleW;
        float room = rect.w - reserved - labelW;
        float floor = rect.w * STRIP_SHARE;
        // For example, at 70 px wide with no span column: label 30, reserved 16, room 24, floor
        // 30.8, so the label shrinks to 23.2.
        if (room < floor) labelW -= floor - room;
        // The label column is dropped when what remains is narrower than 16 px, or narrower than
        // the widest label when that label is shorter.
        if (labelW < Math.min(widest, 16f)) labelW = 0f; // nothing readable fits

        // All grounds are drawn before any folds, which keeps the same layer order as the
        // single-strip path.
        for (int r = 0; r < rows; r++) {
            ground(surface, stripOf(rowAt(body, r, rowH), labelW, scaleW));
        }
        surface.advanceLayer();
        for (int r = 0; r < rows; r++) {
            ChannelView view = list.get(r);
            Rect strip = stripOf(rowAt(body, r, rowH), labelW, scaleW);
            if (strip.isEmpty()) continue;
            if (rowSpan[r] <= 0f) {
                flatRule(surface, strip, view);
            } else {
                // windowOf is called again with the same arguments as in the measuring loop, so
                // start and windows match the measured window.
                int windows = windowOf(view, ctx);
                folds(surface, strip, view, view.historyCount - windows, windows,
                        rowReference[r], rowSpan[r], strip.h >= SHORT_STRIP ? BANDS : BANDS_SHORT,
                        colorOf(view));
            }
        }
        surface.advanceLayer();
        // One divider separates the strips from the span column; with no column it sits at the
        // body's right edge.
        Shapes.rect(surface, body.right() - scaleW - 1f, body.y, 1f, body.h,
                Tokens.alpha(-1249550, 0.45f));
        for (int r = 0; r < rows; r++) {
            drawRowChrome(surface, rowAt(body, r, rowH), list.get(r), r == 0,
                    labelW, scaleW, rowSpan[r], ctx);
        }
        if (footer) {
            // Counts the channels that got no row.
            surface.textV("+" + (list.size() - rows) + " more",
                    rect.x, rect.bottom() - FOOTER_H / 2f, Tokens.fade(-10524813, ctx.lod.labelAlpha()), 0.75f);
        }
    }

    /** How many rows of at least ROW_MIN fit in the body (never fewer than one). */
    private static int rowsIn(Rect body, int count) {
        // For example, 40 px gives (40 + 3) / (11 + 3) = 3. Adding one gap to the height accounts
        // for n rows having only n - 1 gaps between them.
        return Math.max(1, Math.min(count, (int) ((body.h + ROW_GAP) / (ROW_MIN + ROW_GAP))));
    }

    private static Rect rowAt(Rect body, int row, float rowH) {
        return new Rect(body.x, body.y + row * (rowH + ROW_GAP), body.w, rowH);
    }

    /** The fold strip = the row minus swatch, label and span column. */
    private static Rect stripOf(Rect row, float labelW, float scaleW) {
        // Uses the same offsets as reserved in drawStack: a 4 px margin, the swatch, 3 px, then
        // the label and its 4 px gap when a label is shown.
        float x = row.x + 4f + SWATCH + 3f + (labelW > 0f ? labelW + 4f : 0f);
        return new Rect(x, row.y, Math.max(0f, row.right() - scaleW - x), row.h);
    }

    private void drawRowChrome(PanelSurface surface, Rect row, ChannelView view, boolean first,
                                float labelW, float scaleW, float rowSpan, InstrumentCtx ctx) {
        float alpha = ctx.lod.labelAlpha();
        float x = row.x;
        // The first row, which is the lead channel from series(), gets an accent bar at its left
        // edge and a brighter label colour.
        if (first) Shapes.rect(surface, row.x, row.y, 1.5f, row.h, Tokens.alpha(-41840, 0.85f));
        float reserve = 4f;
        Shapes.roundedRect(surface, new Rect(x + reserve, row.centerY() - SWATCH / 2f, SWATCH, SWATCH),
                1.5f, colorOf(view));
        x += reserve + SWATCH + 3f;
        if (labelW > 0f) {
            surface.textV(Text.truncate(surface, view.label, labelW, 0.75f), x, row.centerY(),
                    Tokens.fade(first ? -6774611 : -10524813, alpha), 0.75f);
        }
        // Flat rows show no span figure.
        if (scaleW > 0f && rowSpan > 0f) {
            surface.textRightV(scaleText(rowSpan), row.right(), row.centerY(),
                    Tokens.fade(-10524813, alpha), 0.75f);
        }
    }

    private static void ground(PanelSurface surface, Rect strip) {
        if (!strip.isEmpty()) Shapes.rect(surface, strip, -16119026);
    }

    /** A row with nothing to fold: one hairline in the channel colour. */
    private static void flatRule(PanelSurface surface, Rect strip, ChannelView view) {
        // The hairline runs along the bottom edge, where the fold baseline would be.
        Shapes.rect(surface, strip.x, strip.bottom() - 1f, strip.w, 1f,
                Tokens.alpha(colorOf(view), 0.55f));
    }

    /**
     * The fold proper: one column per pixel. Each column takes its deviation
     * from the reference, draws a 1 px baseline tick in the colour of its sign,
     * then fills the bands: band b covers the deviation between b and b + 1
     * times span / bands, each stretched over the full strip height.
     */
    private void folds(PanelSurface surface, Rect strip, ChannelView view, int start, int windows,
                       float reference, float span, int bands, int color) {
        // Warm bands ramp toward the channel colour and cool bands toward a fixed colour.
        rampPair(warm, color, bands);
        rampPair(cool, -11246726, bands);
        // One column per whole pixel, at least one; col stretches the columns so they cover the
        // exact width.
        int columns = Math.max(1, Math.round(strip.w));
        float col = strip.w / columns;
        for (int c = 0; c < columns; c++) {
            float deviation = deviationAt(view, reference, start, windows, columns, c);
            // Magnitude is measured in spans, so 1 fills every band. Span is positive here on both
            // call paths.
            float magnitude = Math.abs(deviation) / span;
            int[] ramp = deviation >= 0f ? warm : cool;
            float cx = strip.x + c * col;
            // Half a pixel of overlap hides seams between columns, clipped at the strip's right
            // edge.
            float cw = Math.min(col + 0.5f, strip.right() - cx);
            Shapes.rect(surface, cx, strip.bottom() - 1f, cw, 1f, ramp[0]); // baseline tick
            for (int b = 0; b <= bands; b++) {
                // edges[b] is how high band b's fill reaches, and edges[bands] is the baseline.
                // For example, three bands at magnitude 0.5 give 1.5, so the edges are h, 0.5h, 0
                // and 0: band 0 covers the upper half, band 1 the lower half, and band 2 is empty.
                // At magnitude 1 or more, only the last band keeps a height, and it covers the
                // whole strip.
                edges[b] = b == bands ? 0f : Math.min(1f, Math.max(0f, magnitude * bands - b)) * strip.h;
            }
            for (int b = 0; b < bands; b++) {
                float top = edges[b];
                float bottom = edges[b + 1];
                // Bands of near-zero height are skipped.
                if (top - bottom < 0.05f) continue;
                Shapes.rect(surface, cx, strip.bottom() - top, cw, top - bottom, ramp[b]);
            }
        }
    }

    /** Band colours for this band count, mixed from the ground toward [color]. */
    private static void rampPair(int[] out, int color, int bands) {
        // The index is clamped, so a band count longer than the mix table would reuse its last
        // entry.
        float[] mix = bands >= BANDS ? MIX_3 : MIX_2;
        for (int b = 0; b < bands; b++) {
            out[b] = Tokens.mix(-16119026, color, mix[Math.min(b, mix.length - 1)]);
        }
    }

    /** Deviation from the reference at one column: a window at least as long
     *  as the strip keeps the largest-magnitude deviation of the column's
     *  slice, a shorter one interpolates linearly. */
    private static float deviationAt(ChannelView view, float reference, int start, int windows,
                                     int columns, int column) {
        // Long window: each column covers the samples from first up to last and keeps the
        // deviation with the largest magnitude, so spikes survive downsampling. For example, 200
        // samples over 100 columns puts start+6 and start+7 in column 3.
        if (windows >= columns) {
            // The long arithmetic keeps column * windows from overflowing int.
            int first = start + (int) ((long) column * windows / columns);
            // Every column reads at least one sample.
            int last = Math.max(first + 1, start + (int) ((long) (column + 1) * windows / columns));
            float dev = 0f;
            for (int i = first; i < last && i < view.historyCount; i++) {
                float d = view.history[i] - reference;
                if (Math.abs(d) > Math.abs(dev)) dev = d;
            }
            return dev;
        }
        // Short window: columns are spread evenly over the samples. For example, 5 samples over 9
        // columns put column 3 at 1.5, halfway between samples 1 and 2.
        float pos = columns <= 1 ? 0f : (float) (column * (windows - 1)) / (columns - 1);
        int a = Math.min(windows - 1, (int) pos);
        int b = Math.min(windows - 1, a + 1);
        float f = pos - a;
        return view.history[start + a] * (1f - f) + view.history[start + b] * f - reference;
    }

    private static int windowOf(ChannelView view, InstrumentCtx ctx) {
        // Without a trend the window is 0, which leads to the numeric fallback or a flat row.
        if (!view.hasTrend()) return 0;
        // Uses the detail level's history budget, never below 2, capped by the number of samples
        // held.
        return Math.min(Math.max(ctx.lod.historyBudget(), 2), view.historyCount);
    }

    /** Median and span from a sorted copy of the window. The span is the
     *  larger side of the 10th/90th percentile around the median, falling
     *  back to the full range when that is negligible. Returns false when
     *  the window is flat (drawn as a flat row). */
    private boolean measure(ChannelView view, int start, int windows) {
        // Grown to at least 128 entries and then reused across frames.
        if (sorted.length < windows) sorted = new float[Math.max(windows, 128)];
        System.arraycopy(view.history, start, sorted, 0, windows);
        Arrays.sort(sorted, 0, windows);
        reference = percentile(sorted, windows, 0.5f);
        // For example, the values 1 to 11 give a median of 6, a 90th percentile of 10 and a 10th
        // of 2, so the span is 4.
        span = Math.max(percentile(sorted, windows, 0.90f) - reference,
                reference - percentile(sorted, windows, 0.10f));
        // Absolute and relative floor below which the span counts as zero.
        float floor = Math.max(1e-6f, Math.abs(reference) * 1e-6f);
        // For example, with ten samples of 5 and one of 9, both percentiles equal the median, so
        // the span falls back to the full range, 4.
        if (span <= floor) span = Math.max(sorted[windows - 1] - reference, reference - sorted[0]);
        return span > floor;
    }

    private static float percentile(float[] sorted, int count, float p) {
        // An empty window yields 0 and a single sample yields itself.
        if (count <= 1) return count == 1 ? sorted[0] : 0f;
        // Linear interpolation between the two nearest ranks.
        float t = Math.max(0f, Math.min(1f, p)) * (count - 1);
        int lo = (int) t;
        int hi = Math.min(count - 1, lo + 1);
        return sorted[lo] + (sorted[hi] - sorted[lo]) * (t - lo);
    }

    private static int colorOf(ChannelView view) {
        // An alerting channel is drawn in a fixed colour instead of its own.
        return view.alerting ? -42425 : view.color();
    }

    /** The span as a ± value. */
    private static String scaleText(float span) {
        return "±" + Text.compact(span);
    }

    private static void drawHeader(PanelSurface surface, Rect header, ChannelView view, float reference,
                                    float span, int bands, InstrumentCtx ctx) {
        float alpha = ctx.lod.labelAlpha();
        // Wide headers also show the band count and the span divided by it, which is the size of
        // one band.
        boolean perBand = header.w >= HEADER_ROOMY;
        String scale = scaleText(span)
                + (perBand ? " / " + bands + "x" + Text.compact(span / bands) : "");
        float rightW = surface.textWidth(scale, 0.75f);
        surface.textRightV(scale, header.right(), header.centerY(), Tokens.fade(-10524813, alpha), 0.75f);
        // The span text is drawn first, right-aligned, so a narrow header shows only that.
        if (header.w < HEADER_WIDTH_FLOOR) return; // "typ …" needs room for itself
        // The typical value gets the width left after the span text and a 6 px gap, truncated to
        // fit.
        float cap = header.w - rightW - 6f;
        surface.textV(Text.truncate(surface, "typ " + Text.compact(reference)
                        + (view.unit.isEmpty() ? "" : " " + view.unit), cap, 0.75f),
                header.x, header.centerY(), Tokens.fade(-6774611, alpha), 0.75f);
    }
}
