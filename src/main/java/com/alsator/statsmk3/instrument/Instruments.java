package com.alsator.statsmk3.instrument;

import com.alsator.statsmk3.paint.ChannelView;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The built-in instruments, each a nested class of this host with its own id.
 */
@OnlyIn(Dist.CLIENT)
public final class Instruments {

    private Instruments() {}


    /** Filled time series. */
    public static final class Area implements Instrument {
        @Override public String id() { return "area"; }
        @Override public String displayName() { return "Area"; }
        @Override public String description() { return "trend over time"; }
        @Override public void draw(PanelSurface s, Rect area, InstrumentCtx ctx) {
            ChannelView ch = ctx.primary;
            if (ctx.style.grid && ctx.lod.showsGrid()) Plot.grid(s, area, 3, ctx.lod.labelAlpha());
            s.advanceLayer();
            if (!ch.hasTrend()) { Numeric.drawValue(s, area, ch, ctx); return; }
            Plot.Points p = Plot.map(ch, area, ctx.lod.historyBudget(), 0.14f, ctx.yAxis, ctx.plotPoints);
            int color = ch.color();
            Shapes.areaFill(s, p.xy, p.count, area.bottom(),
                    Tokens.alpha(color, 0.22f), Tokens.alpha(color, 0.0f));
            s.advanceLayer();
            Shapes.polyline(s, p.xy, p.count, 2f, color);
            Plot.endpoint(s, p.xy[(p.count - 1) * 2], p.xy[(p.count - 1) * 2 + 1], 2f, color);
            Plot.overflowMarkers(s, area, p, color);
        }
    }

    /**
     * Multi-series: joins every linked signal from {@code ctx.all}.
     */
    public static final class Line implements Instrument {
        @Override public String id() { return "line"; }
        @Override public String displayName() { return "Line"; }
        @Override public String description() { return "multi series"; }
        @Override public void draw(PanelSurface s, Rect area, InstrumentCtx ctx) {
            if (ctx.style.grid && ctx.lod.showsGrid()) Plot.grid(s, area, 3, ctx.lod.labelAlpha());
            s.advanceLayer();
            List<ChannelView> series = ctx.all.isEmpty() ? List.of(ctx.primary) : ctx.all;

            // Shared normalisation range across every series plotted (or the fixed Y axis), so
            // the lines stay comparable.
            float lo = ctx.yAxis.isFixed() ? ctx.yAxis.min() : Float.MAX_VALUE;
            float hi = ctx.yAxis.isFixed() ? ctx.yAxis.max() : -Float.MAX_VALUE;
            if (!ctx.yAxis.isFixed()) {
                for (ChannelView ch : series) {
                    if (!ch.hasTrend()) continue;
                    ch.historyExtent(ctx.lod.historyBudget(), 0.14f, ctx.extent);
                    lo = Math.min(lo, ctx.extent[0]); hi = Math.max(hi, ctx.extent[1]);
                }
            }
            // lo > hi means no series contributed an extent (every one lacked a trend), so the
            // widget falls back to the single value instead of plotting from the MAX_VALUE
            // sentinels.
            if (lo > hi) { Numeric.drawValue(s, area, ctx.primary, ctx); return; }
            // Floors the span so a flat series (hi == lo) does not divide by zero; every point
            // then maps to t = 0.
            float span = Math.max(1e-6f, hi - lo);
            // No more points than the area has columns for, and no more than the detail level
            // allows.
            int budget = Math.min(ctx.lod.historyBudget(), Plot.columnsFor(area));
            boolean clippedHigh = false, clippedLow = false;

            for (ChannelView ch : series) {
                if (!ch.hasTrend()) continue;
                // At least two points so a line can be drawn, but never more than the channel
                // holds; a channel with fewer than two samples is skipped below.
                int n = Math.min(Math.max(budget, 2), ch.historyCount);
                if (n < 2) continue;
                // Grows the shared scratch buffer at least geometrically (double plus 16) so
                // repeated draws with slowly rising n do not reallocate every frame. The buffer is
                // reused across series, so each series is drawn before the next overwrites it.
                if (ctx.linePoints.length < n * 2) ctx.linePoints = new float[Math.max(n * 2, ctx.linePoints.length * 2 + 16)];
                float[] xy = ctx.linePoints;
                int window = Math.min(ctx.lod.historyBudget(), ch.historyCount);
                int start = ch.historyCount - window;
                for (int i = 0; i < n; i++) {
                    // Spreads n samples evenly over the last window samples, first and last
                    // included. Example: window 100, n 5 gives offsets 0, 24, 49, 74, 99. The long
                    // cast keeps i * (window - 1) from overflowing; n >= 2 here, so n - 1 is never
                    // zero.
                    int at = start + (int) ((long) i * (window - 1) / (n - 1));
                    float v = ch.history[at];
                    // Clipping is tracked only to flag values outside a fixed axis; with an auto
                    // range every value lies inside the extent. The flags span all series, so one
                    // marker pair covers the whole chart.
                    clippedHigh |= v > hi; clippedLow |= v < lo;
                    // Clamped to [0, 1] so values outside a fixed axis are pinned to the edge
                    // rather than drawn outside the area.
                    float t = Math.max(0f, Math.min(1f, (v - lo) / span));
                    xy[i * 2]     = area.x + area.w * ((float) i / (n - 1));
                    xy[i * 2 + 1] = area.bottom() - t * area.h;
                }
                Shapes.polyline(s, xy, n, 1.8f, ch.color());
                Plot.endpoint(s, xy[(n - 1) * 2], xy[(n - 1) * 2 + 1], 1.4f, ch.color());
            }
            // Overflow markers only make sense for a fixed axis, because an auto range always
            // contains the data.
            if (ctx.yAxis.isFixed()) Plot.overflowMarkers(s, area, clippedHigh, clippedLow, ctx.primary.color());
        }
    }

    /** Discrete recent buckets. */
    public static final class Bar implements Instrument {
        @Override public String id() { return "bar"; }
        @Override public String displayName() { return "Bar"; }
        @Override public String description() { return "discrete buckets"; }
        @Override public void draw(PanelSurface s, Rect area, InstrumentCtx ctx) {
            ChannelView ch = ctx.primary;
            if (!ch.hasTrend()) { Numeric.drawValue(s, area, ch, ctx); return; }
            // Bars are about 6 px of width each, with 4 to 24 kept. Example: a 90 px wide area
            // gives 15 bars.
            int budget = Math.max(4, Math.min(24, (int) (area.w / 6f)));
            // Fewer samples than the budget gives fewer, wider bars.
            int n = Math.min(budget, ch.historyCount);
            if (!ctx.yAxis.isFixed()) ch.historyExtent(n, 0.05f, ctx.extent);
            float lo = ctx.yAxis.isFixed() ? ctx.yAxis.min() : ctx.extent[0];
            float hi = ctx.yAxis.isFixed() ? ctx.yAxis.max() : ctx.extent[1];
            float span = Math.max(1e-6f, hi - lo);
            float gap = 2f;
            // Bar width after removing n - 1 gaps of 2 px, with at least 2 px. Example: w 90, n 15
            // gives (90 - 28) / 15 ≈ 4.13 px. At the 2 px floor the bars can run past the right
            // edge.
            float bw = Math.max(2f, (area.w - gap * (n - 1)) / n);
            int start = ch.historyCount - n;
            int color = ch.color();
            boolean clippedHigh = false, clippedLow = false;
            for (int i = 0; i < n; i++) {
                float v = ch.history[start + i];
                clippedHigh |= v > hi; clippedLow |= v < lo;
                float t = Math.max(0f, Math.min(1f, (v - lo) / span));
                // A 2 px minimum height so a value at the bottom of the range still shows as a
                // bar.
                float bh = Math.max(2f, t * area.h);
                Rect bar = new Rect(area.x + i * (bw + gap), area.bottom() - bh, bw, bh);
                // Only the newest bar is drawn at full colour; older ones are faded.
                Shapes.bar(s, bar, i == n - 1 ? color : Tokens.alpha(color, 0.55f));
            }
            if (ctx.yAxis.isFixed()) Plot.overflowMarkers(s, area, clippedHigh, clippedLow, color);
        }
    }

    /** Bounded magnitude as a dial. */
    public static final class Arc implements Instrument {
        // A sweep opening at the bottom, which reads as a gauge.
        private static final float A0 = (float) (Math.PI * 0.78);
        /**
         * The sweep runs from 0.78π to 2.22π, that is 1.44π, leaving a 0.56π gap centred on the
         * bottom (screen y points down, so π/2 is straight down).
         */
        private static final float A1 = (float) (Math.PI * 2.22);

        @Override public String id() { return "arc"; }
        @Override public String displayName() { return "Arc gauge"; }
        @Override public String description() { return "bounded magnitude"; }
        @Override public boolean needsHistory() { return false; }
        @Override public void draw(PanelSurface s, Rect area, InstrumentCtx ctx) {
            ChannelView ch = ctx.primary;
            // The centre sits below the middle so the open bottom of the dial leaves room for the
            // label.
            float cx = area.centerX(), cy = area.y + area.h * 0.62f;
            float radius = Math.min(area.w, area.h) * 0.34f;
            float thickness = Math.max(3f, radius * 0.22f);
            // Both the progress sweep and the needle are scaled by this fraction, so they always
            // agree.
            float frac = ch.fraction();
            Shapes.arc(s, cx, cy, radius, thickness, A0, A1 - A0, 0xFF242932);
            s.advanceLayer();
            int color = ch.alerting ? 0xFFFF5A47 : ch.color();
            Shapes.arc(s, cx, cy, radius, thickness, A0, (A1 - A0) * frac, color);
            // Round both ends of the progress arc.
            Shapes.arcCap(s, cx, cy, radius, A0, thickness, color);
            // The second cap goes at the live end of the sweep, where the needle also points.
            Shapes.arcCap(s, cx, cy, radius, A0 + (A1 - A0) * frac, thickness, color);
            s.advanceLayer();
            float ang = A0 + (A1 - A0) * frac;
            // The needle stops at the inner edge of the track rather than crossing it.
            Shapes.line(s, cx, cy, cx + (float) Math.cos(ang) * (radius - thickness * 0.5f),
                    cy + (float) Math.sin(ang) * (radius - thickness * 0.5f), 1.8f, 0xFFECEEF2);
            Shapes.circle(s, cx, cy, 2.8f, 0xFFECEEF2);
            // The label only fits below the dial once the area is over 46 px tall.
            if (ctx.lod.showsLabels() && area.h > 46f) {
                float lw = 1f;
                String label = Text.truncate(s, Text.compact(ch.value), area.w, lw);
                s.textCenter(label, cx, area.bottom() - 10f, Tokens.fade(0xFFECEEF2, ctx.lod.labelAlpha()), lw);
            }
        }
    }

    /** A sliding window around the current value: a speedo/altitude strip. */
    public static final class Tape implements Instrument {
        @Override public String id() { return "tape"; }
        @Override public String displayName() { return "Tape scale"; }
        @Override public String description() { return "precise reading"; }
        @Override public boolean needsHistory() { return false; }

        @Override public void draw(PanelSurface s, Rect area, InstrumentCtx ctx) {
            ChannelView ch = ctx.primary;
            Shapes.roundedRect(s, area, 4f, 0xFF0A0B0E);
            s.advanceLayer();
            // Floor on the range so a channel with max == min does not divide by zero below.
            float range = Math.max(1e-6f, ch.max - ch.min);
            // Ticks fall at about a tenth of the range, rounded to a 1, 2 or 5 step. Example:
            // range 730 gives a raw step of 73 and a nice step of 50.
            float step = niceStep(range / 10f);
            // Show about 0.42 of the channel range, centred on the value.
            float pixelsPerUnit = area.h / (range * 0.42f);
            float cy = area.centerY();
            for (int i = -6; i <= 6; i++) {
                // Snaps each tick to a multiple of step near the value, so labels stay round while
                // the strip scrolls. Thirteen candidates (-6..6) cover the visible window;
                // off-screen ones are skipped below.
                float tick = Math.round((ch.value + i * step) / step) * step;
                float ty = cy - (tick - ch.value) * pixelsPerUnit;
                // A 4 px tolerance lets ticks partly past the edge still be drawn.
                if (ty < area.y - 4 || ty > area.bottom() + 4) continue;
                // The y is rounded so 1 px tick lines land on whole pixels and stay sharp.
                Shapes.rect(s, area.right() - 14f, Math.round(ty), 9f, 1f, 0xFF323844);
                if (ctx.lod.showsLabels()) {
                    s.textRight(Text.value(tick), area.right() - 17f, ty - 3f,
                            Tokens.fade(0xFF5F6773, ctx.lod.labelAlpha()), 0.75f);
                }
            }
            // Current value window.
            s.advanceLayer();
            int color = ch.alerting ? 0xFFFF5A47 : ch.color();
            Rect window = new Rect(area.x, cy - 9f, area.w, 18f);
            Shapes.rect(s, window, Tokens.alpha(color, 0.16f));
            Shapes.rect(s, area.x, window.y, area.w, 1f, color);
            Shapes.rect(s, area.x, window.bottom() - 1f, area.w, 1f, color);
            s.text(Text.truncate(s, Text.value(ch.value), area.w - 12f, 1f), area.x + 6f, cy - 4f, 0xFFECEEF2, 1f);
        }

        private static float niceStep(float raw) {
            // A zero or negative input has no logarithm, so it falls back to 1.
            if (raw <= 0) return 1f;
            float mag = (float) Math.pow(10, Math.floor(Math.log10(raw)));
            float norm = raw / mag;
            // Maps the mantissa to 1, 2, 5 or 10. Example: raw 0.034 has mag 0.01 and norm 3.4, so
            // the step is 5 × 0.01 = 0.05.
            float nice = norm < 1.5f ? 1f : norm < 3f ? 2f : norm < 7f ? 5f : 10f;
            return nice * mag;
        }
    }

    /** The reliable fallback: one headline value. */
    public static final class Numeric implements Instrument {
        @Override public String id() { return "numeric"; }
        @Override public String displayName() { return "Numeric"; }
        @Override public String description() { return "one headline"; }
        @Override public boolean needsHistory() { return false; }
        @Override public float minSize() { return 14f; }
        @Override public void draw(PanelSurface s, Rect area, InstrumentCtx ctx) {
            drawValue(s, area, ctx.primary, ctx);
        }

        /** Shared single-value rendering: value plus unit, fitted to the area. */
        static void drawValue(PanelSurface s, Rect area, ChannelView ch, InstrumentCtx ctx) {
            boolean wantsUnit = ctx.lod.showsLabels() && !ch.unit.isEmpty() && area.h > 20f;
            float unitW = wantsUnit ? s.textWidth(ch.unit, 0.75f) + 3f : 0f;
            // The unit is dropped if it would take more than 40% of the width, leaving room for
            // the value.
            if (unitW > area.w * 0.4f) unitW = 0f;
            // The value gets the width left after the unit and 78% of the height.
            Text.Fitted vf = Text.fitValue(s, ch.value, area.w - unitW, area.h * 0.78f, 4f, 0.75f);
            int color = ch.alerting ? 0xFFFF5A47 : ch.color();
            float centreY = area.centerY() - Text.lineHeight(vf.scale()) * 0.5f;
            s.text(vf.text(), area.x, centreY, color, vf.scale());
            if (unitW > 0f) {
                // Sit the unit on the value's baseline, not its cap height.
                float unitY = centreY + Text.lineHeight(vf.scale()) - Text.lineHeight(0.75f) - 1f;
                s.text(ch.unit, area.x + s.textWidth(vf.text(), vf.scale()) + 3f, unitY, 0xFF5F6773, 0.75f);
            }
        }
    }

    /**
     * A donut of fraction-of-budget, for anything with a known capacity: the sweep shows the fraction,
     * with the percentage in the middle when there is room.
     */
    public static final class Ring implements Instrument {
        @Override public String id() { return "ring"; }
        @Override public String displayName() { return "Ring"; }
        @Override public String description() { return "fraction of budget"; }
        @Override public boolean needsHistory() { return false; }

        @Override public void draw(PanelSurface s, Rect area, InstrumentCtx ctx) {
            ChannelView ch = ctx.primary;
            float r = Math.min(area.w, area.h) * 0.32f;
            float thickness = Math.max(3f, r * 0.26f);
            float cx = area.centerX(), cy = area.centerY();
            float start = -(float) Math.PI / 2; // 12 o'clock
            Shapes.arc(s, cx, cy, r, thickness, start, (float) (Math.PI * 2), 0xFF242932);
            s.advanceLayer();
            int color = ch.alerting ? 0xFFFF5A47 : ch.color();
            float sweep = (float) (Math.PI * 2) * ch.fraction();
            Shapes.arc(s, cx, cy, r, thickness, start, sweep, color);
            // Below about 0.02 rad the caps would show as a dot at 12 o'clock for a near-empty
            // ring, so they are skipped.
            if (sweep > 0.02f) { // cap both ends so the live end is a clean edge, not a notched bar
                Shapes.arcCap(s, cx, cy, r, start, thickness, color);
                Shapes.arcCap(s, cx, cy, r, start + sweep, thickness, color);
            }
            if (ctx.lod.showsLabels() && r > 16f) {
                // The fraction is shown rounded to a whole percent, so 0.996 reads as "100%".
                String pct = Math.round(ch.fraction() * 100f) + "%";
                s.textCenter(pct, cx, cy - Text.lineHeight(1f) * 0.5f, Tokens.fade(0xFFECEEF2, ctx.lod.labelAlpha()), 1f);
            }
        }
    }

    /**
     * The status-board mode: every linked signal at once, one cell each.
     *
     * <p>The grid is solved from the actual area on each draw (columns chosen so cells come close to
     * the target aspect). Cells large enough show name, value, a fill bar and a trend caret; smaller
     * ones show only a proportional fill. When signals outnumber the cells that fit it shows what fits
     * and says how many more.
     */
    public static final class Matrix implements Instrument {

        /** Smallest cell that gets a name and value. */
        private static final float LABEL_CELL_W = 58f;
        private static final float LABEL_CELL_H = 17f;
        /** Smallest cell side; below it, fewer cells are shown. */
        private static final float MIN_CELL = 4f;
        /** Cells are wider than tall: this reads as a dashboard, and it is what text needs. */
        private static final float TARGET_ASPECT = 2.6f;
        private static final float ROUND_ABOVE = 9f;
        private static final float FOOTER_H = 9f;

        @Override public String id() { return "matrix"; }
        @Override public String displayName() { return "Status board"; }
        @Override public String description() { return "every signal at once"; }
        @Override public boolean needsHistory() { return true; }
        @Override public float minSize() { return 16f; }

        @Override public void draw(PanelSurface s, Rect area, InstrumentCtx ctx) {
            List<ChannelView> series = ctx.series();
            if (series.isEmpty() || area.isEmpty()) return;
            float gap = Math.min(area.w, area.h) >= 30f ? 2f : 1f;
            Rect board = area;
            // Capacity is measured at the minimum cell size, so shown is how many signals can
            // possibly fit.
            int shown = Math.min(series.size(), capacity(board, gap));
            // When not every signal fits, reserve a footer line that says how many are hidden.
            boolean footer = shown < series.size() && ctx.lod.showsLabels() && area.h >= FOOTER_H + 25f;
            if (footer) {
                board = area.withHeight(area.h - FOOTER_H);
                // Capacity is counted again because the footer has made the board shorter.
                shown = Math.min(series.size(), capacity(board, gap));
            }
            if (shown <= 0) return;
            int cols = colsFor(board, shown, gap);
            int rows = ceilDiv(shown, cols);
            float cw = (board.w - gap * (cols - 1)) / cols;
            float chh = (board.h - gap * (rows - 1)) / rows;
            // Guards against sub-pixel cells, which can happen when the gaps use up most of the
            // board.
            if (cw < 1f || chh < 1f) return;

            boolean labelled = ctx.lod.showsLabels() && cw >= LABEL_CELL_W && chh >= LABEL_CELL_H;
            for (int i = 0; i < shown; i++) {
                Rect cell = new Rect(board.x + (i % cols) * (cw + gap),
                        board.y + (i / cols) * (chh + gap), cw, chh);
                // The first cell is marked as the primary, but only when there is more than one
                // signal to tell it apart from.
                drawCell(s, cell, series.get(i), i == 0 && series.size() > 1, labelled, ctx);
            }
            if (footer) {
                s.textV("+" + (series.size() - shown) + " more", area.x,
                        area.bottom() - FOOTER_H * 0.5f,
                        Tokens.fade(0xFF5F6773, ctx.lod.labelAlpha()), 0.75f);
            }
        }

        private static void drawCell(PanelSurface s, Rect cell, ChannelView ch, boolean bound,
                boolean labelled, InstrumentCtx ctx) {
            int color = ch.alerting ? 0xFFFF5A47 : ch.color();
            // The corner radius is at most 2 px and at most a quarter of the short side, so small
            // cells are not turned into pills.
            float radius = Math.min(2f, Math.min(cell.w, cell.h) * 0.25f);
            if (labelled) {
                fill(s, cell, radius, 0xFF0A0B0E);
                drawLabelledCell(s, cell, ch, color, ctx);
            } else {
                // No room to read anything off the cell, so the state has to be read off its shape:
                // how full it is.
                fill(s, cell, radius, 0xFF242932);
                // Stale channels are drawn dimmer in both the body and the cap.
                int body = Tokens.alpha(color, ch.stale ? 0.16f : 0.32f);
                int cap = Tokens.alpha(color, ch.stale ? 0.45f : 1f);
                // The fill runs along the longer side of the cell: horizontal for wide cells,
                // bottom-up for tall ones. It is at least 2 px so an empty channel still shows.
                if (cell.w >= cell.h) {
                    float w = Math.max(2f, ch.fraction() * cell.w);
                    float capW = Math.min(2f, w);
                    fill(s, new Rect(cell.x, cell.y, w, cell.h), radius, body);
                    // The leading edge, drawn bright, so a short fill still reads.
                    Shapes.rect(s, cell.x + w - capW, cell.y, capW, cell.h, cap);
                } else {
                    float h = Math.max(2f, ch.fraction() * cell.h);
                    fill(s, new Rect(cell.x, cell.bottom() - h, cell.w, h), radius, body);
                    Shapes.rect(s, cell.x, cell.bottom() - h, cell.w, Math.min(2f, h), cap);
                }
            }
            if (ch.alerting || bound) {
                Shapes.roundedRectOutline(s, cell, radius, 1f, ch.alerting ? 0xFFFF5A47 : 0xFFFF5C90);
            }
            if (ch.alerting && Math.min(cell.w, cell.h) >= 9f) {
                // A pip as well as the red, so an alert survives without colour.
                Shapes.circle(s, cell.right() - 3.2f, cell.y + 3.2f, 1.6f, 0xFFFF5A47);
            }
        }

        /**
         * Name, current value, and how full it is.
         */
        private static void drawLabelledCell(PanelSurface s, Rect cell, ChannelView ch, int color,
                InstrumentCtx ctx) {
            float pad = 3f;
            Rect inner = cell.inset(pad);
            if (inner.isEmpty()) return;
            String value = Text.compact(ch.value);
            float valueW = s.textWidth(value, 0.75f);
            s.textRight(value, inner.right(), inner.y, ch.alerting ? 0xFFFF5A47 : 0xFFECEEF2, 0.75f);
            // The label gets what is left after the value and a 4 px space, and is skipped below
            // 10 px.
            float labelW = inner.w - valueW - 4f;
            if (labelW > 10f) {
                s.text(Text.truncate(s, ch.label, labelW, 0.75f), inner.x, inner.y, 0xFF5F6773, 0.75f);
            }
            // The trend caret only when the cell is wide enough to notice it.
            float caretW = inner.w >= 52f ? 7f : 0f;
            float barH = Math.min(4f, inner.h * 0.28f);
            Rect track = new Rect(inner.x, inner.bottom() - barH, inner.w - caretW, barH);
            if (track.isEmpty()) return;
            Shapes.roundedRect(s, track, barH * 0.5f, 0xFF242932);
            // The fill is at least barH wide so its rounded ends still form a visible pill when
            // the fraction is near zero.
            float filled = Math.max(barH, track.w * ch.fraction());
            Shapes.roundedRect(s, track.withWidth(filled), barH * 0.5f,
                    Tokens.alpha(color, ch.stale ? 0.35f : 1f));
            if (caretW > 0f) {
                drawCaret(s, inner.right() - caretW * 0.5f, track.centerY(), trend(ch, ctx.lod.historyBudget()));
            }
        }

        /** -1 falling, 0 flat, +1 rising, judged from the kept history rather than one sample of noise. */
        private static int trend(ChannelView ch, int budget) {
            int window = Math.min(Math.max(budget, 2), ch.historyCount);
            if (window < 2) return 0;
            float[] extent = ch.historyExtent(window, 0f);
            float span = extent[1] - extent[0];
            // Compares the current value with the oldest sample in the window.
            float delta = ch.value - ch.history[ch.historyCount - window];
            // A change under 5% of the window's range counts as flat. With a flat history the span
            // is 0, so any change counts as a rise or fall.
            if (delta == 0f || Math.abs(delta) < span * 0.05f) return 0;
            return delta > 0 ? 1 : -1;
        }

        private static void drawCaret(PanelSurface s, float cx, float cy, int direction) {
            if (direction == 0) {
                Shapes.rect(s, cx - 2.5f, cy - 0.5f, 5f, 1f, 0xFF5F6773);
                return;
            }
            // Screen y points down, so a rising caret has its tip above the centre.
            float dy = direction > 0 ? -2f : 2f;
            s.tri(cx, cy + dy, 0xFF98A0AD,
                    cx - 2.6f, cy - dy * 0.6f, 0xFF98A0AD,
                    cx + 2.6f, cy - dy * 0.6f, 0xFF98A0AD);
        }

        private static void fill(PanelSurface s, Rect r, float radius, int color) {
            // Rounded corners only on cells at least 9 px on the short side; smaller ones are
            // drawn as plain rects.
            if (radius >= 1f && Math.min(r.w, r.h) >= ROUND_ABOVE) Shapes.roundedRect(s, r, radius, color);
            else Shapes.rect(s, r, color);
        }

        /** How many cells the area can hold while staying legible. */
        private static int capacity(Rect area, float gap) {
            // (w + gap) / (cell + gap) counts cells in which the last one needs no trailing gap.
            // Example: w 30, gap 2 gives 32 / 6 = 5 columns.
            int cols = Math.max(1, (int) ((area.w + gap) / (MIN_CELL + gap)));
            int rows = Math.max(1, (int) ((area.h + gap) / (MIN_CELL + gap)));
            return cols * rows;
        }

        /** Columns that use the area well, given how many cells there are. */
        private static int colsFor(Rect area, int n, float gap) {
            int best = 1;
            float bestErr = Float.MAX_VALUE;
            // Tries every column count and keeps the one whose cell aspect is closest to
            // TARGET_ASPECT, as a ratio either way. It falls back to 1 column when no layout meets
            // MIN_CELL.
            for (int cols = 1; cols <= n; cols++) {
                float cw = (area.w - gap * (cols - 1)) / cols;
                float chh = (area.h - gap * (ceilDiv(n, cols) - 1)) / ceilDiv(n, cols);
                if (cw < MIN_CELL || chh < MIN_CELL) continue;
                float aspect = cw / chh;
                // The error is symmetric in ratio: an aspect of 5.2 and one of 1.3 are both 2× off
                // the 2.6 target.
                float err = aspect > TARGET_ASPECT ? aspect / TARGET_ASPECT : TARGET_ASPECT / aspect;
                if (err < bestErr) { bestErr = err; best = cols; }
            }
            return best;
        }

        /**
         * Ceiling division for positive ints. Example: ceilDiv(7, 3) = 3.
         */
        private static int ceilDiv(int a, int b) { return (a + b - 1) / b; }
    }


    /**
     * Every linked trend at once, each as its own little line.
     *
     * <p>Each row is swatch, label, trend and current value on one line. When there are more signals
     * than rows that stay legible, it shows as many as fit and says how many more there are.
     */
    public static final class SparkRow implements Instrument {

        private static final float MIN_ROW = 7f;
        private static final float LABEL_ROW = 10f;
        private static final float ROW_GAP = 3f;
        private static final float SWATCH = 5f;
        private static final float FOOTER_H = 9f;
        /** Minimum area height before the overflow footer is shown. */
        private static final float FOOTER_ABOVE = 44f;
        private static final float LABEL_WIDTH_FLOOR = 74f;
        /** Most history samples plotted per row. */
        private static final int ROW_BUDGET = 64;

        @Override public String id() { return "spark"; }
        @Override public String displayName() { return "Spark rows"; }
        @Override public String description() { return "every trend, stacked"; }
        @Override public float minSize() { return 20f; }

        @Override public void draw(PanelSurface s, Rect area, InstrumentCtx ctx) {
            List<ChannelView> series = ctx.series();
            if (series.isEmpty() || area.isEmpty()) return;
            boolean named = ctx.lod.showsLabels() && area.w >= LABEL_WIDTH_FLOOR;
            float minRow = named ? LABEL_ROW : MIN_ROW;
            Rect body = area;
            int rows = rowsIn(body, series.size(), minRow);
            // When there are too many signals to show legibly, spend a line saying so: "+7 more".
            boolean footer = rows < series.size() && ctx.lod.showsLabels() && area.h >= FOOTER_ABOVE;
            // Rows are counted again for the body shortened by the footer.
            if (footer) { body = area.withHeight(area.h - FOOTER_H); rows = rowsIn(body, series.size(), minRow); }
            if (rows <= 0) return;

            float rowH = (body.h - ROW_GAP * (rows - 1)) / rows;
            boolean labels = named && rowH >= 8f;
            float labelW = 0f, valueW = 0f;
            if (labels) {
                // The value column is measured, not fixed: "1.4k/t" and "273" want different widths.
                for (int i = 0; i < rows; i++) {
                    // Only the values in visible rows are measured.
                    valueW = Math.max(valueW, s.textWidth(Text.compact(series.get(i).value), 0.75f));
                }
                // The value column is capped at 28% of the width.
                valueW = Math.min(valueW + 5f, area.w * 0.28f);
                labelW = Math.min(Math.max(area.w * 0.26f, 30f), 78f);
                // Once the value column has been measured, the label gives up width so the plot keeps
                // at least about a third of the row.
                float plotW = area.w - SWATCH - 3f - labelW - 4f - valueW;
                // Worked example: w 200 gives label 52 and value up to 56. That leaves a plot of
                // 200 - 5 - 3 - 52 - 4 - 56 = 80, above the 68 floor, so the label keeps its
                // width.
                if (plotW < area.w * 0.34f) labelW -= area.w * 0.34f - plotW;
                // A label squeezed under 18 px is dropped entirely.
                if (labelW < 18f) labelW = 0f;
            }
            boolean bound = series.size() > 1; // mark the primary so it is not anonymous in a stack
            for (int i = 0; i < rows; i++) {
                drawRow(s, new Rect(body.x, body.y + i * (rowH + ROW_GAP), body.w, rowH),
                        series.get(i), i == 0 && bound, labelW, valueW, ctx);
            }
            if (footer) {
                s.textV("+" + (series.size() - rows) + " more", area.x, area.bottom() - FOOTER_H * 0.5f,
                        Tokens.fade(0xFF5F6773, ctx.lod.labelAlpha()), 0.75f);
            }
        }

        private static int rowsIn(Rect body, int channels, float minRow) {
            int fits = (int) ((body.h + ROW_GAP) / (minRow + ROW_GAP));
            // At least one row always shows, even if it is shorter than minRow.
            return Math.max(1, Math.min(channels, fits));
        }

        private static void drawRow(PanelSurface s, Rect row, ChannelView ch, boolean bound,
                float labelW, float valueW, InstrumentCtx ctx) {
            int color = ch.alerting ? 0xFFFF5A47 : ch.color();
            float x = row.x;
            if (bound) {
                Shapes.rect(s, row.x, row.y, 1.5f, row.h, Tokens.alpha(0xFFFF5C90, 0.85f));
                x += 4f;
            }
            if (row.h >= MIN_ROW) {
                Shapes.roundedRect(s, new Rect(x, row.centerY() - SWATCH * 0.5f, SWATCH, SWATCH), 1.5f, color);
                x += SWATCH + 3f;
            }
            if (labelW > 0f) {
                s.textV(Text.truncate(s, ch.label, labelW, 0.75f), x, row.centerY(),
                        bound ? 0xFF98A0AD : 0xFF5F6773, 0.75f);
                x += labelW + 4f;
            }
            // The plot takes whatever width is left between the label and the value column.
            Rect plot = new Rect(x, row.y + 1f, row.right() - valueW - x, Math.max(1f, row.h - 2f));
            if (!plot.isEmpty()) drawTrend(s, plot, ch, color, bound, ctx);
            if (valueW > 0f) {
                s.textRightV(Text.compact(ch.value), row.right(), row.centerY(),
                        ch.alerting ? 0xFFFF5A47 : 0xFFECEEF2, 0.75f);
            }
        }

        private static void drawTrend(PanelSurface s, Rect plot, ChannelView ch, int color,
                boolean bound, InstrumentCtx ctx) {
            if (!ch.hasTrend()) {
                // Not enough history yet: a faint level line is more honest than a blank row.
                Shapes.rect(s, plot.x, plot.centerY(), plot.w, 1f, Tokens.alpha(color, 0.4f));
                return;
            }
            Plot.Points p = Plot.map(ch, plot, Math.min(ROW_BUDGET, ctx.lod.historyBudget()),
                    0.18f, ctx.yAxis, ctx.plotPoints);
            // A single point cannot form a line.
            if (p.count < 2) return;
            // A whisper of fill so the eye can find the line at a glance, then the line itself.
            Shapes.areaFill(s, p.xy, p.count, plot.bottom(), Tokens.alpha(color, bound ? 0.22f : 0.14f),
                    Tokens.alpha(color, 0.0f));
            Shapes.polyline(s, p.xy, p.count, bound ? 1.6f : 1.3f, bound ? color : Tokens.alpha(color, 0.82f));
            Shapes.circle(s, p.xy[(p.count - 1) * 2], p.xy[(p.count - 1) * 2 + 1], 1.5f, color);
            Plot.overflowMarkers(s, plot, p, color);
        }
    }
}
