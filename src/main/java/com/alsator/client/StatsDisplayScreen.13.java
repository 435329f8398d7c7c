/*
 * Draws a panel's recorded channel histories as on-screen charts for the client. The main line
 * chart eases its vertical range toward the one `buildChartRange` proposes, and bakes the static
 * trace into one cached dynamic texture that is rebuilt only when a hash of its inputs changes.
 * Hover, average, halo and axis labels are then drawn live on top. The overlay line and bar charts
 * and the right-hand axis each widen a flat range and snap it to `niceNumber` steps. All texture
 * state lives in this screen, is made and freed on the render thread, and is released in
 * `removed`.
 */
package com.alsator.client;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.display.MetricContract;
import com.alsator.renderer.SignalTraceRenderer;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Block entity whose source type decides whether switch threshold lines are drawn.
     */
    private final StatsDisplayPanelBE panel;
    /**
     * Indexes into the channel list passed to `renderDualYAxis`; out-of-range entries are skipped
     * there, and the first entry in iteration order is the one used.
     */
    private final Set<Integer> pinnedChannels;

    /**
     * Graph frame in screen pixels; the line chart draws one pixel inside it on every side.
     */
    private int graphLeft, graphTop, graphWidth, graphHeight;

    // Eased line-range (one entry per channel) — see renderLineChart.
    private final Map<String, float[]> lineRangeEase = new HashMap<>();
    // Frame timing and the channel the eased range belongs to.
    private long lineTraceLastMs;
    /**
     * Time the current channel was first drawn, which starts the 450 ms draw-on sweep.
     */
    private long lineTraceOpenMs;
    /**
     * Id of the channel whose eased range is held; a different id resets the ease and the sweep.
     */
    private String lineTraceKey = "";

    // Cached static signal trace as a dynamic texture, re-baked only when the
    // samples / range / ease progress change. Created and destroyed on the
    // render thread.
    private DynamicTexture lineTraceTex;
    /**
     * Id under which the baked texture is registered, or null when nothing is registered.
     */
    private ResourceLocation lineTraceTexId;
    /**
     * Pixel buffer the trace is baked into before upload.
     */
    private NativeImage lineTraceImg;
    /**
     * Size of the allocated texture; -1 means none, which forces a new allocation on the next
     * bake.
     */
    private int lineTraceTexW = -1, lineTraceTexH = -1;
    /**
     * Signature of the last uploaded bake; `Long.MIN_VALUE` forces the next bake.
     */
    private long lineTraceSig = Long.MIN_VALUE;


    /**
     * Index of the sample nearest the cursor, or -1 when the cursor is on none.
     */
    private int hoverDataIndex;
    private float hoverValue;
    private String hoverLabel;

    /**
     * Theme colors; the bake keeps only their RGB and sets its own alpha.
     */
    private int GRID;
    private int DIM;
    private int ACCENT;
    private int THRESH_LINE;

    /**
     * Palette picked by pinned channel index modulo its length.
     */
    private static final int[] CHANNEL_COLORS;

    /**
     * Result of `buildChartRange`; `autoZoomed` only selects the "Auto-zoom" badge.
     */
    private static final class ChartRange {
        private final float min;
        private final float max;
        private final float range;
        private final boolean autoZoomed;

        private ChartRange(float min, float max, float range, boolean autoZoomed) {
            this.min = min;
            this.max = max;
            this.range = range;
            this.autoZoomed = autoZoomed;
        }
    }

    /**
     * Expects a non-empty sample array, since the band and glow steps read `samples[n - 1]`.
     */
    private void renderLineChart(GuiGraphics g, float[] samples, int color,
                                 StatsDisplayPanelBE.DataChannel ch, int mx, int my) {

        int n = samples.length;
        ChartRange optimizedRange = buildChartRange(samples, true);

        String key = ch.getId();
        long nowMillis = System.currentTimeMillis();
        // Real frame delta (clamped) so the ease is framerate-independent.
        float dtSec = Math.max(0F, Math.min(0.1F, lineTraceLastMs == 0L ? 0.016F
            : (nowMillis - lineTraceLastMs) / 1000F));
        lineTraceLastMs = nowMillis;
        // Exponential ease factor for this frame.
        float kEase = 1.0F - (float) Math.exp(-dtSec / 0.18F);

        float[] ease = lineRangeEase.get(key);
        // Clearing the map keeps at most one entry, so switching back to an earlier channel starts
        // fresh rather than reusing a stale range.
        if (ease == null || !key.equals(lineTraceKey)) {
            // New channel: reset the eased range and the draw-on sweep.
            ease = new float[]{optimizedRange.min, optimizedRange.max};
            lineRangeEase.clear();
            lineRangeEase.put(key, ease);
            lineTraceKey = key;
            lineTraceOpenMs = nowMillis;
        } else {
            ease[0] += (optimizedRange.min - ease[0]) * kEase;
            ease[1] += (optimizedRange.max - ease[1]) * kEase;
        }
        float min = ease[0];
        float max = ease[1];
        // Floor on the span keeps the pixel mappings below from dividing by zero when min equals
        // max.
        float range = Math.max(0.0001F, max - min);
        int left = this.graphLeft + 1;
        int top = this.graphTop + 1;
        // Minimum of 2 matches the size `bakeLineTrace` refuses below.
        int lw = Math.max(2, this.graphWidth - 2);
        int lh = Math.max(2, this.graphHeight - 2);

        // Threshold lines are placed against the eased min and range, so they move with the trace.
        if (panel.getSourceType().equals("Stockpile Switch")) {
            drawThresholdLines(g, min, range, ch);
        }

        float sum = 0.0F;
        for (int i = 0; i < n; i++) sum += samples[i];
        float avg = sum / n;
        // Average is shown only when strictly inside the eased range; NaN skips the label and
        // still enters the bake signature as NaN bits.
        float avgV = (avg > min && avg < max) ? avg : Float.NaN;

        MetricType mt = ch.getStore().getMetricType();
        float[] fixedRange = MetricContract.fixedRange(mt);
        float[] bands = MetricContract.bands(mt);
        float lowBand = Float.NaN;
        float highBand = Float.NaN;
        int trace = color;
        if (fixedRange != null && bands != null) {
            // Bands are fractions of the metric's fixed range. With fixedRange [0, 100] and bands
            // [0.6, 0.85], lowV = 60 and highV = 85. A latest sample of 90 gives 0xD9594C, 70
            // gives 0xE3A43B, and 50 gives 0x3FB36D.
            float lowV = fixedRange[0] + (fixedRange[1] - fixedRange[0]) * bands[0];
            float highV = fixedRange[0] + (fixedRange[1] - fixedRange[0]) * bands[1];
            lowBand = (lowV > min && lowV < max) ? lowV : Float.NaN;
            highBand = (highV > min && highV < max) ? highV : Float.NaN;
            // Trace color by band of the latest sample: high, low, or below both.
            float cur = samples[n - 1];
            trace = cur >= highV ? 0xD9594C : cur >= lowV ? 0xE3A43B : 0x3FB36D;
        }

        // Bake the static trace into one texture and draw it as a single quad;
        // it is re-baked only when its inputs change.
        float openT = Math.min(1.0F, (nowMillis - lineTraceOpenMs) / 450.0F);
        ResourceLocation tex = bakeLineTrace(samples, lw, lh, min, max, color, trace,
            openT, avgV, lowBand, highBand);
        if (tex != null) {
            // Texture is exactly lw × lh, so it is blitted 1:1 with no scaling.
            g.blit(tex, left, top, 0.0F, 0.0F, lw, lh, lw, lh);
        }
        if (!Float.isNaN(avgV)) {
            // Maps min to the bottom row and max to the top row. With min 0, max 100, lh 51 and
            // avg 25, y = top + round(0.75 × 50) = top + 38, and the label sits 9 px above it.
            int avgYPx = top + Math.round((1.0F - (avgV - min) / range) * (lh - 1));
            g.drawString(this.font, "avg", left + 1, avgYPx - 9, 0xAAA0C4D4);
        }

        if (openT >= 0.999F && ClientGraphPrefs.signalGlow()) {
            // Pulse swings 0 to 1 with a period of about 2.64 s. Core alpha runs 48 to 112; the
            // outer 7×7 square uses half that alpha around a 5×5 core.
            float pulse = 0.5F + 0.5F * (float) Math.sin(nowMillis / 420.0);
            // Pulsing halo on the latest sample.
            int xCur = left + lw - 1;
            float cNow = Math.max(min, Math.min(max, samples[n - 1]));
            int yCur = top + Math.round((1.0F - (cNow - min) / range) * (lh - 1));
            int halo = trace & 0x00FFFFFF;
            int coreA = (int) (48.0F + 64.0F * pulse);
            g.fill(xCur - 3, yCur - 3, xCur + 4, yCur + 4, (coreA / 2 << 24) | halo);
            g.fill(xCur - 2, yCur - 2, xCur + 3, yCur + 3, (coreA << 24) | halo);
        }

        // Reset every frame so the crosshair disappears once the cursor leaves.
        this.hoverDataIndex = -1;

        int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            // Samples spread evenly from left to left + lw − 1, the same columns the bake and the
            // halo use.
            int px = left + (int)((float)i / (n - 1) * (lw - 1));
            float cl = Math.max(min, Math.min(max, samples[i]));
            int py = top + Math.round((1.0F - (cl - min) / range) * (lh - 1));
            // Picks the nearest point by Manhattan distance under 20 px, only while the cursor is
            // inside the frame; the strict `<` keeps the earlier index on ties.
            int d = Math.abs(mx - px) + Math.abs(my - py);

            if (d < bestD && d < 20 && mx >= this.graphLeft && mx <= this.graphLeft + this.graphWidth
                && my >= this.graphTop && my <= this.graphTop + this.graphHeight) {
                bestD = d;
                this.hoverDataIndex = i;
                this.hoverValue = samples[i];
                this.hoverLabel = ch.getStore().getMetricType().formatValue(samples[i]);
            }
        }

        // Five labels from max at i = 0 down to min at i = 4, right-aligned 3 px left of the
        // frame.
        for (int i = 0; i <= 4; i++) {
            float val = min + range * (1.0F - (float) i / 4.0F);
            int yp = top + (lh - 1) * i / 4;
            String lbl = formatYAxis(val, range);
            g.drawString(this.font, lbl, this.graphLeft - this.font.width(lbl) - 3, yp - 4, this.DIM);
        }

        if (optimizedRange.autoZoomed) {
            g.drawString(this.font, "⚡ Auto-zoom", this.graphLeft + this.graphWidth - this.font.width("⚡ Auto-zoom") - 2, this.graphTop + 3, 0xFFFFAA33);
        }

        if (this.hoverDataIndex >= 0) {
            int hx = left + (int)((float)this.hoverDataIndex / (n - 1) * (lw - 1));
            float hc = Math.max(min, Math.min(max, this.hoverValue));
            int hy = top + Math.round((1.0F - (hc - min) / range) * (lh - 1));
            // Crosshair lines are drawn first, then a white 9×9 marker with a 7×7 square in the
            // channel color.
            vline(g, hx, this.graphTop + 1, this.graphTop + this.graphHeight - 1, 0x66FFFFFF);
            hline(g, this.graphLeft + 1, this.graphLeft + this.graphWidth - 1, hy, 0x66FFFFFF);
            g.fill(hx - 4, hy - 4, hx + 5, hy + 5, 0xFFFFFFFF);
            g.fill(hx - 3, hy - 3, hx + 4, hy + 4, color);
        }
    }

    /** Bake the line graph's static trace into {@link #lineTraceImg} and upload into
     * the dynamic texture. Returns its id, or null when the area is too small or the
     * image can't be allocated. Cache on a content signature covering the samples
     * and every visual input, so unchanged frames skip the bake and upload. */
    private ResourceLocation bakeLineTrace(float[] samples, int lw, int lh, float min, float max,
                                           int color, int trace, float openT, float avgV,
                                           float lowBand, float highBand) {
        if (lw < 2 || lh < 2) return null;
        // Reallocates only on first use or a size change; disposal first releases the previous
        // registration.
        if (lineTraceTex == null || lineTraceTexW != lw || lineTraceTexH != lh) {
            disposeLineTrace();
            try {
                lineTraceImg = new NativeImage(NativeImage.Format.RGBA, lw, lh, true);
                lineTraceTex = new DynamicTexture(lineTraceImg);
                lineTraceTex.setFilter(false, false);
                lineTraceTexId = ResourceLocation.fromNamespaceAndPath("create_stats", "signal_trace_gui");
                Minecraft.getInstance().getTextureManager().register(lineTraceTexId, lineTraceTex);
                lineTraceTexW = lw;
                lineTraceTexH = lh;
                // A fresh image holds no trace, so the signature is forced to mismatch.
                lineTraceSig = Long.MIN_VALUE;
            } catch (Throwable t) {
                disposeLineTrace();
                return null;
            }
        }
        boolean glow = ClientGraphPrefs.signalGlow();
        // 64-bit FNV-1a offset basis. Progress is quantized to 48 steps, so the 450 ms sweep
        // causes at most 49 distinct bakes rather than one per frame.
        long sig = 1469598103934665603L;
        sig = fnv(sig, glow ? 1 : 0);
        sig = fnv(sig, Float.floatToIntBits(min));
        sig = fnv(sig, Float.floatToIntBits(max));
        sig = fnv(sig, color);
        sig = fnv(sig, trace);
        sig = fnv(sig, Math.round(openT * 48.0F));
        sig = fnv(sig, samples.length);
        sig = fnv(sig, Float.floatToIntBits(avgV));
        sig = fnv(sig, Float.floatToIntBits(lowBand));
        sig = fnv(sig, Float.floatToIntBits(highBand));
        for (float s : samples) sig = fnv(sig, Float.floatToIntBits(s));

        // Equal signatures mean the uploaded texture already shows these inputs, so both the bake
        // and the upload are skipped.
        if (sig != lineTraceSig && lineTraceImg != null && lineTraceTex != null) {
            // Fixed alphas give light and dark variants of the grid and accent colors regardless
            // of the theme's own alpha.
            int gridLight = (this.GRID & 0x00FFFFFF) | 0x30000000;
            int gridDark = (this.GRID & 0x00FFFFFF) | 0x80000000;
            int baseLight = (this.ACCENT & 0x00FFFFFF) | 0x66000000;
            int baseDark = (this.ACCENT & 0x00FFFFFF) | 0x99000000;
            SignalTraceRenderer.bakeTrace(lineTraceImg, samples, min, max,
                color, trace, color, openT, glow, gridLight, gridDark, baseLight, baseDark,
                avgV, 0x99A0C4D4, lowBand, 0x66E3A43B, highBand, 0x66D9594C);
            lineTraceTex.upload();
            lineTraceSig = sig;
        }
        return lineTraceTexId;
    }

    /**
     * One FNV-1a step per 32-bit value; masking to unsigned stops negative ints from
     * sign-extending into the high bits.
     */
    private static long fnv(long h, int v) {
        return (h ^ (v & 0xFFFFFFFFL)) * 1099511628211L;
    }

    /**
     * Safe to call repeatedly; resetting size and signature makes the next bake allocate and draw
     * from scratch.
     */
    private void disposeLineTrace() {
        if (lineTraceTexId != null) {
            try { Minecraft.getInstance().getTextureManager().release(lineTraceTexId); } catch (Throwable ignored) {}
            lineTraceTexId = null;
        }
        if (lineTraceTex != null) { lineTraceTex.close(); lineTraceTex = null; }
        lineTraceImg = null;
        lineTraceTexW = -1;
        lineTraceTexH = -1;
        lineTraceSig = Long.MIN_VALUE;
    }

    /**
     * Frees the native image and texture when the screen closes, before the superclass handling.
     */
    @Override
    public void removed() {
        disposeLineTrace();
        super.removed();
    }

    /**
     * Plots raw samples as a polyline on a nice range, without easing or caching.
     */
    private void renderOverlayLineChart(GuiGraphics g, float[] samples, int color,
                                        StatsDisplayPanelBE.DataChannel ch) {

        int n = samples.length;

        float dataMin = Float.MAX_VALUE;
        float dataMax = -Float.MAX_VALUE;
        for (float s : samples) {
            dataMin = Math.min(dataMin, s);
            dataMax = Math.max(dataMax, s);
        }

        float range = dataMax - dataMin;
        float midpoint = (dataMin + dataMax) / 2.0F;
        // A flat series is widened to at least 5% of its midpoint, never under 1. All samples at
        // 200 give midpoint 200 and minRange 10, so the range becomes 195..205 before snapping.
        float minRange = Math.max(Math.abs(midpoint) * 0.05F, 1.0F);
        if (range < minRange) {
            range = minRange;
            dataMin = midpoint - range / 2.0F;
            dataMax = midpoint + range / 2.0F;
        }

        float stepSize = niceNumber(range / 4.0F);
        // Bounds are snapped outward to whole multiples of the step so the data always fits.
        float niceMin = (float)(Math.floor(dataMin / stepSize) * stepSize);
        float niceMax = (float)(Math.ceil(dataMax / stepSize) * stepSize);
        float niceRange = niceMax - niceMin;
        // If snapping still leaves no span, ±0.5 keeps the division below finite.
        if (niceRange < 0.001F) {
            niceRange = 1.0F;
            niceMin -= 0.5F;
            niceMax += 0.5F;
        }

        int prevX = -1;
        int prevY = -1;

        for (int i = 0; i < n; i++) {
            // x runs from graphLeft + 1 across graphWidth − 3 pixels; y rises from graphTop +
            // graphHeight − 2 over graphHeight − 4 pixels.
            int px = this.graphLeft + 1 + (int)((float)i / (n - 1) * (this.graphWidth - 3));
            float clamped = Math.max(niceMin, Math.min(niceMax, samples[i]));
            int py = this.graphTop + this.graphHeight - 2 - (int)((clamped - niceMin) / niceRange * (this.graphHeight - 4));
            py = clampY(py);

            // The first point only seeds the previous position; each later point draws a segment
            // from it.
            if (prevX >= 0) {
                drawThickLine(g, prevX, prevY, px, py, color, 1);
            }

            prevX = px;
            prevY = py;
        }
    }

    /**
     * Shows only the most recent samples as narrow centered bars on the same nice range as the
     * overlay line.
     */
    private void renderOverlayBarChart(GuiGraphics g, float[] samples, int color) {

        int n = samples.length;

        float dataMin = Float.MAX_VALUE;
        float dataMax = -Float.MAX_VALUE;
        for (float s : samples) {
            dataMin = Math.min(dataMin, s);
            dataMax = Math.max(dataMax, s);
        }

        float range = dataMax - dataMin;
        float midpoint = (dataMin + dataMax) / 2.0F;
        float minRange = Math.max(Math.abs(midpoint) * 0.05F, 1.0F);
        if (range < minRange) {
            range = minRange;
            dataMin = midpoint - range / 2.0F;
            dataMax = midpoint + range / 2.0F;
        }

        float stepSize = niceNumber(range / 4.0F);
        float niceMin = (float)(Math.floor(dataMin / stepSize) * stepSize);
        float niceMax = (float)(Math.ceil(dataMax / stepSize) * stepSize);
        float niceRange = niceMax - niceMin;
        if (niceRange < 0.001F) {
            niceRange = 1.0F;
            niceMin -= 0.5F;
            niceMax += 0.5F;
        }

        // Bar count is capped at 60, at n, and at one per 9 px of width. With graphWidth 200, (200
        // − 8) / 9 = 21; with n = 100, start = 79 and the latest 21 samples show.
        int target = Math.max(1, Math.min(Math.min(n, (this.graphWidth - 8) / 9), 60));
        int start = Math.max(0, n - target);
        int visible = n - start;
        int totalW = this.graphWidth - 8;
        // Continuing that example: totalW 192 gives barW = (192 − 66) / 21 = 6, tGap = (192 − 126)
        // / 22 = 3, usedBarW = 192 and offX = 0.
        int barW = Math.max(3, (totalW - 3 * (visible + 1)) / visible);
        int tGap = Math.max(3, (totalW - barW * visible) / (visible + 1));
        int usedBarW = visible * barW + tGap * (visible + 1);
        int offX = (totalW - usedBarW) / 2;

        for (int i = 0; i < visible; i++) {
            float barFrac = Math.max(0.0F, Math.min(1.0F, (samples[start + i] - niceMin) / niceRange));
            // Bar height is at least 2 px, so the minimum sample still shows.
            int barH = Math.max(2, (int)(barFrac * (this.graphHeight - 6)));
            int barX = graphLeft + 4 + offX + tGap + i * (barW + tGap);
            int barY = Math.max(this.graphTop + 1, this.graphTop + this.graphHeight - 2 - barH);
            // Skip bars whose right half would pass the graph's right edge.
            if (barX + barW / 2 + barW / 2 > this.graphLeft + this.graphWidth - 2) {
                continue;
            }
            int bx = barX + barW / 2;
            // The drawn bar is 2r wide around the slot center; a 6 px slot gives r = 1, a 2 px
            // bar.
            int r = Math.max(1, barW / 4);
            g.fill(bx - r, barY, bx + r, this.graphTop + this.graphHeight - 2, color);
        }
    }

    /**
     * Adds a right-hand axis for the first pinned channel whose min-to-max span differs from the
     * main channel's by more than 5×. Spans are floored at 1, so main 10 and pinned 100 give a
     * ratio of 10, and that channel is chosen.
     */
    private void renderDualYAxis(GuiGraphics g, StatsDisplayPanelBE.DataChannel md,
                                 List<StatsDisplayPanelBE.DataChannel> allChannels) {

        StatsDisplayPanelBE.DataChannel s = null;
        float mainRange = Math.max(1.0F, md.getStore().getMax() - md.getStore().getMin());

        for (int idx : this.pinnedChannels) {
            if (idx >= 0 && idx < allChannels.size()) {
                StatsDisplayPanelBE.DataChannel c = allChannels.get(idx);
                float cRange = Math.max(1.0F, c.getStore().getMax() - c.getStore().getMin());
                float mx = Math.max(mainRange / cRange, cRange / mainRange);
                if (mx > 5.0F) {
                    s = c;
                    break;
                }
            }
        }

        if (s == null) {
            return;
        }

        float rMin = s.getStore().getMin();
        float rMax = s.getStore().getMax();
        float range = rMax - rMin;

        float midpoint = (rMin + rMax) / 2.0F;
        float minRange = Math.max(Math.abs(midpoint) * 0.05F, 1.0F);
        if (range < minRange) {
            range = minRange;
            rMin = midpoint - range / 2.0F;
            rMax = midpoint + range / 2.0F;
        }

        float stepSize = niceNumber(range / 4.0F);
        float niceMin = (float)(Math.floor(rMin / stepSize) * stepSize);
        float niceMax = (float)(Math.ceil(rMax / stepSize) * stepSize);
        float niceRange = niceMax - niceMin;
        // Only the span is floored here; the labels still start at niceMin.
        if (niceRange < 0.001F) {
            niceRange = 1.0F;
        }

        int rightX = this.graphLeft + this.graphWidth + 4;

        for (int i = 0; i <= 4; i++) {
            float val = niceMin + niceRange * (1.0F - (float) i / 4.0F);
            // Labels are spread over the full frame height, with top and bottom aligned to the
            // frame edges.
            int yp = this.graphTop + this.graphHeight * i / 4;
            String lbl = formatYAxis(val, niceRange);
            // Colored after the first pinned channel.
            int axisColor = 0;
            for (int idx : this.pinnedChannels) {
                axisColor = CHANNEL_COLORS[idx % CHANNEL_COLORS.length];
                break;
            }
            g.drawString(this.font, lbl, rightX, yp - 4, (axisColor & 0x00FFFFFF) | 0xAA000000);
        }
    }

    /**
     * Only channels whose id marks them as auto fill-percent or stock-level get lines. The upper
     * threshold is drawn as a dashed line with its label above; the lower one has its label below.
     */
    private void drawThresholdLines(GuiGraphics g, float min, float range, StatsDisplayPanelBE.DataChannel ch) {

        if (ch == null) {
            return;
        }

        String id = ch.getId();
        boolean isFill = id.contains("_auto_fill_pct");
        boolean isStock = id.contains("_auto_stock_level");

        if (!isFill && !isStock) {
            return;
        }

        StatsDisplayPanelBE.DataChannel onThresh = findSiblingAutoChannel(ch, "upper_thresh");
        StatsDisplayPanelBE.DataChannel offThresh = findSiblingAutoChannel(ch, "lower_thresh");

        if (onThresh != null && onThresh.getStore().getSampleCount() > 0) {
            float val = onThresh.getStore().getLatestValue();
            String lbl = "ON↑ " + onThresh.getStore().getMetricType().formatValue(val);

            if (isFill) {
                // For fill charts the raw threshold becomes a percent of [min_level,
                // stock_capacity]. With 0, 1000 and threshold 750, the label reads "ON↑ 75%".
                float minLevel = latestValueOr(findSiblingAutoChannel(ch, "min_level"), 0.0F);
                // With no capacity sample the threshold itself is the cap, never below min_level.
                float maxCapacity = Math.max(latestValueOr(findSiblingAutoChannel(ch, "stock_capacity"), val), minLevel);
                val = percentOfRange(val, minLevel, maxCapacity);
                lbl = "ON↑ " + String.format("%.0f%%", val);
            }

            // Positions against the min and range the line chart passed in, measured from the
            // frame bottom; `clampY` handles thresholds outside the range.
            int tyRaw = this.graphTop + this.graphHeight - 2 - (int)((val - min) / range * (this.graphHeight - 4));
            int ty = clampY(tyRaw);

            // One 3 px dash every 6 px, clipped at the right edge.
            for (int tx = this.graphLeft + 2; tx < this.graphLeft + this.graphWidth - 2; tx += 6) {
                hline(g, tx, Math.min(tx + 3, this.graphLeft + this.graphWidth - 2), ty, this.THRESH_LINE);
            }

            int lw = this.font.width(lbl);
            g.drawString(this.font, lbl, this.graphLeft + this.graphWidth - 6 - lw, ty - 10, 0xFFFF6666);
        }

        if (offThresh != null && offThresh.getStore().getSampleCount() > 0) {
            float val = offThresh.getStore().getLatestValue();
            String lbl = "OFF↓ " + offThresh.getStore().getMetricType().formatValue(val);

            if (isFill) {
                float minLevel = latestValueOr(findSiblingAutoChannel(ch, "min_level"), 0.0F);
                float maxCapacity = Math.max(latestValueOr(findSiblingAutoChannel(ch, "stock_capacity"), val), minLevel);
                val = percentOfRange(val, minLevel, maxCapacity);
                lbl = "OFF↓ " + String.format("%.0f%%", val);
            }

            int tyRaw = this.graphTop + this.graphHeight - 2 - (int)((val - min) / range * (this.graphHeight - 4));
            int ty = clampY(tyRaw);

            for (int tx = this.graphLeft + 2; tx < this.graphLeft + this.graphWidth - 2; tx += 6) {
                hline(g, tx, Math.min(tx + 3, this.graphLeft + this.graphWidth - 2), ty, 0x8844AAFF);
            }

            int lw = this.font.width(lbl);
            g.drawString(this.font, lbl, this.graphLeft + this.graphWidth - 6 - lw, ty + 3, 0xFF6688FF);
        }
    }

    /**
     * Returns the fallback when the channel is absent or has no samples yet.
     */
    private float latestValueOr(StatsDisplayPanelBE.DataChannel ch, float fallback) {

        return ch != null && ch.getStore().getSampleCount() > 0 ? ch.getStore().getLatestValue() : fallback;
    }

    private float percentOfRange(float value, float min, float max) {

        float span = max - min;
        // A span of 0.001 or less yields 0. Results are clamped to 0..100, so 1200 over [0, 1000]
        // gives 100.
        return span <= 0.001F ? 0.0F : Math.max(0.0F, Math.min(100.0F, (value - min) * 100.0F / span));

    }
}
