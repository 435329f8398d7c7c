/*
 * Draws the client-side statistics screen for one data channel: a bar chart of recent samples, a
 * gauge with an eased needle, a large numeric readout with a small history line, and text panels
 * of summary statistics. Every renderer draws inside the plot rectangle held in graphLeft,
 * graphTop, graphWidth and graphHeight, and places its labels around its edges, so those fields
 * must be set before any render call. timeScale, in seconds, goes through getWindowSampleLimit to
 * choose how many recent samples the stats bar, time axis and stats panel summarise. The gauge
 * keeps easing and opening-animation timestamps in fields, so its needle moves smoothly across
 * frames. Sample ages are turned into seconds by dividing ticks by 20.
 */
package com.alsator.client;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.MetricContract;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Dist.CLIENT marker keeps this screen class on the physical client only, since it draws with
 * client GUI types.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Index into the panel's channel list; renderStatsBar draws nothing when it is negative or
     * past the end.
     */
    private int selectedTab;
    /**
     * Window length in seconds; zero or less means all-time, and getWindowSampleLimit then returns
     * 0 so callers fall back to the whole store.
     */
    private int timeScale;
    /**
     * The four graph fields form the plot rectangle; Y-axis labels sit left of graphLeft and the
     * stats rows start just below graphTop + graphHeight.
     */
    private int graphLeft;
    private int graphTop;
    private int graphWidth;
    private int graphHeight;
    /** Smoothed gauge needle ratio for single-metric mode (eases in/out). */
    private float singleGaugeEase = -1f;
    /**
     * A zero timestamp, like the -1 needle ratio above it, means there was no earlier gauge frame,
     * so the first frame assumes a 16 ms step and starts the needle right on the target.
     */
    private long singleGaugeEaseMs = 0L;
    /** Open time for the one-shot opening sweep animation. */
    private long singleGaugeOpenMs = 0L;

    /** Theme colours */
    private int BORDER;
    /**
     * Theme colours are packed ARGB ints, which is the form GuiGraphics.fill and drawString take.
     */
    private int GRAPH_BG;
    private int TEXT;
    private int DIM;
    private int ACCENT;
    private int WARN;

    /**
     * Draws up to 60 of the newest samples as bevelled bars scaled to the chart range, then a
     * dashed average line, safe and danger band lines for metrics that have a fixed range, five
     * Y-axis labels and a base label under the chart.
     */
    private void renderBarChart(GuiGraphics graphics, float[] data, int color, MetricType metricType) {
        ChartRange range = buildChartRange(data, true);
        float dMin = range.min;
        float dMax = range.max;
        float drange = range.range;

        // Limit samples to visible width
        int maxWindow = Math.max(1, Math.min(data.length, (graphWidth - 8) / 9));
        maxWindow = Math.min(maxWindow, 60);

        int start = Math.max(0, data.length - maxWindow);
        int samples = data.length - start;

        int padH = 4;
        int barArea = graphWidth - 2 * padH;
        int minGap = 3;
        int minBar = 6;
        int barCount = samples;
        int totalGap = minGap * (barCount + 1);
        // For 32 bars in a 292 px area: totalGap = 3 * 33 = 99, barWidth = max(6, 193 / 32) = 6,
        // gap = max(3, 100 / 33) = 3.
        int barWidth = Math.max(minBar, (barArea - totalGap) / barCount);
        int gap = Math.max(minGap, (barArea - barWidth * barCount) / (barCount + 1));

        // Centres the bar row by splitting the unused width; in the example 32*6 + 33*3 = 291
        // leaves 1 px, so the offset is 0.
        int startX = graphLeft + padH + (barArea - (barCount * barWidth + (barCount + 1) * gap)) / 2;

        boolean glow = ClientGraphPrefs.signalGlow();
        for (int i = 0; i < samples; i++) {
            // Normalises the sample into 0..1 against the chart range and clamps it, so values
            // outside the range draw as empty or full bars.
            float v = Math.max(0, Math.min(1, (data[start + i] - dMin) / drange));
            // Bars are at least 2 px tall so the lowest values stay visible; 6 px of height is
            // kept free for the edges.
            int barHeight = Math.max(2, (int) (v * (graphHeight - 6)));
            int x = startX + gap + i * (barWidth + gap);
            // Clamps the bar top one pixel inside the graph frame.
            int y = Math.max(graphTop + 1, graphTop + graphHeight - 2 - barHeight);
            int bottom = graphTop + graphHeight - 2;

            // A bar that would cross the right edge is skipped whole rather than cut off.
            if (x + barWidth <= graphLeft + graphWidth - 2) {
                graphics.fillGradient(x, y, x + barWidth, bottom, brighten(color, 1.35f), darken(color, 0.72f));
                graphics.fill(x, y, x + barWidth, y + 1, brighten(color, 1.75f));
                graphics.fill(x, y, x + 1, bottom, 0x40FFFFFF);
                graphics.fill(x + barWidth - 1, y, x + barWidth, bottom, 0x40000000);
                if (glow && y - 1 >= graphTop) {
                    // Keeps the RGB of the brightened colour but sets alpha to 0x55, giving a
                    // faint line one pixel above the bar.
                    graphics.fill(x, y - 1, x + barWidth, y, 0x55000000 | (brighten(color, 1.5f) & 0xFFFFFF));
                }
            }
        }

        // The average covers every sample in data, not just the bars on screen, so it can differ
        // from the visible bars.
        float sum = 0;
        for (int i = 0; i < data.length; i++)
            sum += data[i];
        float avg = sum / data.length;
        int baseY = graphTop + graphHeight - 2;

        // The average line and its label are drawn only when the average falls inside the chart
        // range.
        if (avg >= dMin && avg <= dMax) {
            int avgBarHeight = (int) (Math.max(0, Math.min(1, (avg - dMin) / drange)) * (graphHeight - 6));
            int avgY = baseY - avgBarHeight;
            // Dashed line: 2 px drawn, then 3 px gap, every 5 px.
            for (int x = graphLeft + 2; x < graphLeft + graphWidth - 2; x += 5) {
                graphics.fill(x, avgY, x + 2, avgY + 1, 0x99A0C4D4);
            }
            graphics.drawString(font, "avg", graphLeft + 2, avgY - 9, 0xAAA0C4D4);
        }

        // Band fractions are scaled into the fixed range; with range [0, 100] and bands [0.6,
        // 0.85] the lines sit at 60 and 85.
        float[] fixedRange = MetricContract.fixedRange(metricType);
        float[] bands = MetricContract.bands(metricType);
        if (fixedRange != null && bands != null) {
            float safeTop = fixedRange[0] + (fixedRange[1] - fixedRange[0]) * bands[0];
            float dangerTop = fixedRange[0] + (fixedRange[1] - fixedRange[0]) * bands[1];
            // Strict bounds leave out band lines lying on the chart's edges.
            if (safeTop > dMin && safeTop < dMax) {
                int bandY = baseY - (int) ((safeTop - dMin) / drange * (graphHeight - 6));
                for (int x = graphLeft + 2; x < graphLeft + graphWidth - 2; x += 6) {
                    graphics.fill(x, bandY, x + 3, bandY + 1, 0x66E3A43B);
                }
            }
            if (dangerTop > dMin && dangerTop < dMax) {
                int bandY = baseY - (int) ((dangerTop - dMin) / drange * (graphHeight - 6));
                for (int x = graphLeft + 2; x < graphLeft + graphWidth - 2; x += 6) {
                    graphics.fill(x, bandY, x + 3, bandY + 1, 0x66D9594C);
                }
            }
        }

        // Five labels from dMin + drange at the top (i = 0) down to dMin at the bottom, spaced a
        // quarter of the graph height apart.
        for (int i = 0; i <= 4; i++) {
            float val = dMin + drange * (1f - i / 4f);
            int y = graphTop + graphHeight * i / 4;
            String labelStr = formatYAxis(val, drange);
            graphics.drawString(font, labelStr, graphLeft - font.width(labelStr) - 3, y - 4, DIM);
        }

        // Shown below the plot, right-aligned, giving the bottom value of the chart range.
        String baseLabel = "Base: " + formatCompact(dMin);
        graphics.drawString(font, baseLabel, graphLeft + graphWidth - font.width(baseLabel) - 2, graphTop + graphHeight + 2, 0xFF444466);
    }

    /**
     * Full scale is the metric's fixed upper bound, or 18 for HEAT_LEVEL, or else 1.2 times the
     * store maximum and at least 1; with a maximum of 50 the scale is 60, and a latest value of
     * -30 gives ratio 0.5.
     */
    private void renderGauge(GuiGraphics graphics, TimeSeriesStore store, int color) {
        float latest = store.getLatestValue();
        MetricType type = store.getMetricType();
        float[] fixedRange = MetricContract.fixedRange(type);
        float max = fixedRange != null ? fixedRange[1]
                : type == MetricType.HEAT_LEVEL ? 18f : Math.max(store.getMax() * 1.2f, 1f);

        // The absolute value means negative readings show their size; the ratio is capped at full
        // scale.
        float ratio = Math.min(Math.abs(latest) / max, 1f);

        // Frame-rate-independent ease toward the target (exponential lowpass).
        long _nowMs = System.currentTimeMillis();
        // The frame step is clamped to 0..0.1 s so a long pause cannot throw the needle in one
        // jump.
        float _dt = Math.max(0f, Math.min(0.1f, singleGaugeEaseMs == 0L ? 0.016f : (_nowMs - singleGaugeEaseMs) / 1000f));
        singleGaugeEaseMs = _nowMs;
        // Exponential smoothing with a 0.12 s time constant; at 60 fps (dt = 0.016) a is about
        // 0.125, so the needle covers about an eighth of the remaining gap each frame.
        float _a = 1f - (float) Math.exp(-_dt / 0.12f);
        float smoothed = singleGaugeEase < 0 ? ratio : singleGaugeEase + (ratio - singleGaugeEase) * _a;
        // Snaps onto the target once within 0.0005 so the needle stops instead of creeping
        // forever.
        if (Math.abs(smoothed - ratio) < 0.0005f) smoothed = ratio;
        singleGaugeEase = smoothed;

        // Opening sweep: rise to full scale, then ease back down onto the value.
        if (singleGaugeOpenMs == 0L) singleGaugeOpenMs = _nowMs;
        // The opening sweep lasts 900 ms: for the first 405 ms (t < 0.45) the needle eases out to
        // full scale with 1 - (1 - u)^2, then a smoothstep u^2(3 - 2u) brings it from full scale
        // back down to the raw ratio; after that the smoothed ratio takes over.
        float _t = Math.min(1f, (_nowMs - singleGaugeOpenMs) / 900f);
        float displayRatio;
        if (_t >= 1f) {
            displayRatio = smoothed;
        } else if (_t < 0.45f) {
            float u = _t / 0.45f; displayRatio = 1f - (1f - u) * (1f - u);
        } else {
            float u = (_t - 0.45f) / 0.55f; float e = u * u * (3f - 2f * u);
            displayRatio = 1f + (ratio - 1f) * e;
        }

        int cx = graphLeft + graphWidth / 2;
        // The arc runs from 135 degrees through the top to 405 degrees on a y-down screen, leaving
        // a gap at the bottom, so the centre is moved 20 px down to fill the space.
        int cy = graphTop + graphHeight / 2 + 20;
        // Leaves 20 px around the ring for tick labels, which sit at radius + 14.
        int radius = Math.min(graphWidth, graphHeight) / 2 - 20;

        double startAngle = Math.PI * 0.75;
        double sweepAngle = Math.PI * 1.5;

        int outerR = radius;
        // Ring thickness is 18% of the radius, but never less than 6 px.
        int innerR = radius - Math.max(6, (int) (radius * 0.18));
        int arcSegments = 150;

        // The dark full-sweep track is drawn first so the coloured fill lies on top of it.
        drawSmoothArc(graphics, cx, cy, innerR, outerR, startAngle, sweepAngle, arcSegments, 0xFF1A1A2A);

        // The filled arc is drawn as separate one-step segments so each can have its own colour;
        // the segment count grows with the ratio, with at least 4.
        if (displayRatio > 0.001f) {
            double filledAngle = sweepAngle * displayRatio;
            int segments = Math.max(4, (int) (displayRatio * arcSegments));
            for (int seg = 0; seg < segments; seg++) {
                double segStart = startAngle + (seg / (double) segments) * filledAngle;
                double segEnd = startAngle + ((seg + 1) / (double) segments) * filledAngle;
                float t = seg / (float) segments;
                int segColor;
                // t is the position within the filled part, so the stress gradient always runs
                // green to yellow to red along the fill, whatever the fill length.
                if (type == MetricType.STRESS_PERCENT) {
                    segColor = t < 0.5f ? lerpColor(0xFF00CC66, 0xFFFFCC00, t * 2f)
                            : lerpColor(0xFFFFCC00, 0xFFFF3333, (t - 0.5f) * 2f);
                } else {
                    segColor = lerpColor(darken(color, 0.6f), color, t);
                }
                drawSmoothArc(graphics, cx, cy, innerR, outerR, segStart, segEnd - segStart, 1, segColor);
            }
        }

        // The needle reaches radius - 8 and the hub is a 7 px white square with a 5 px dark
        // centre.
        double needleAngle = startAngle + sweepAngle * displayRatio;
        int nx = cx + (int) (Math.cos(needleAngle) * (radius - 8));
        int ny = cy + (int) (Math.sin(needleAngle) * (radius - 8));
        drawThickLine(graphics, cx, cy, nx, ny, 0xFFFFFFFF, 2);
        graphics.fill(cx - 3, cy - 3, cx + 4, cy + 4, 0xFFFFFFFF);
        graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFF222222);

        // The average marker sits just outside the ring at radius + 4; it uses the signed average
        // clamped to 0..1, unlike the needle, which uses the absolute value.
        float avgRatio = Math.max(0, Math.min(1, store.getAverage() / max));
        double avgAngle = startAngle + sweepAngle * avgRatio;
        int avgX = cx + (int) (Math.cos(avgAngle) * (radius + 4));
        int avgY = cy + (int) (Math.sin(avgAngle) * (radius + 4));
        graphics.fill(avgX - 2, avgY - 2, avgX + 3, avgY + 3, darken(GRAPH_BG, 0.5f));
        graphics.fill(avgX - 1, avgY - 1, avgX + 2, avgY + 2, 0xFF5AC8E0);

        float maxRatio = Math.max(0, Math.min(1, store.getMax() / max));
        // The peak tick is shown only when it is more than 2% of the scale past the needle, so it
        // never overlaps it.
        if (maxRatio > displayRatio + 0.02f) {
            double maxAngle = startAngle + sweepAngle * maxRatio;
            int mx1 = cx + (int) (Math.cos(maxAngle) * innerR);
            int my1 = cy + (int) (Math.sin(maxAngle) * innerR);
            int mx2 = cx + (int) (Math.cos(maxAngle) * (radius + 4));
            int my2 = cy + (int) (Math.sin(maxAngle) * (radius + 4));
            drawThickLine(graphics, mx1, my1, mx2, my2, 0xFFD9594C, 2);
        }

        // Value and metric name are centred below the hub, a quarter of the radius down.
        String valStr = type.formatValue(latest);
        graphics.drawCenteredString(font, valStr, cx, cy + radius / 4, TEXT);
        graphics.drawCenteredString(font, type.getDisplayName(), cx, cy + radius / 4 + 14, DIM);

        // Tick labels mark 0, 25, 50, 75 and 100% of the gauge scale.
        for (int i = 0; i <= 4; i++) {
            float frac = i / 4f;
            double tickAngle = startAngle + sweepAngle * frac;
            int tx = cx + (int) (Math.cos(tickAngle) * (radius + 14));
            int ty = cy + (int) (Math.sin(tickAngle) * (radius + 14));
            String tickLabel = formatCompact(max * frac);
            graphics.drawCenteredString(font, tickLabel, tx, ty - 4, DIM);
        }
    }

    /**
     * Shows the latest value at 3.5 times size, a trend line against the previous sample and, when
     * the graph is at least 160 px tall, a small recent-history line; nothing is drawn before the
     * first sample.
     */
    private void renderNumeric(GuiGraphics graphics, TimeSeriesStore store, MetricType type) {
        if (store.getSampleCount() == 0)
            return;

        float latest = store.getLatestValue();
        String valStr = type.formatValue(latest);

        int cx = graphLeft + graphWidth / 2;
        int cy = graphTop + graphHeight / 2;

        // Push and pop keep the scale limited to this string; because the scale comes after the
        // translate, the -4 y offset is in scaled units, about 14 px on screen.
        graphics.pose().pushPose();
        graphics.pose().translate(cx, cy - 20, 0);
        graphics.pose().scale(3.5f, 3.5f, 1f);
        graphics.drawCenteredString(font, valStr, 0, -4, ACCENT);
        graphics.pose().popPose();

        graphics.drawCenteredString(font, type.getDisplayName(), cx, cy + 14, DIM);

        if (store.getSampleCount() >= 2) {
            float[] data = store.getData();
            // The previous value is the second-to-last entry of getData, which is why at least two
            // samples are needed.
            float prev = data[data.length - 2];
            float delta = latest - prev;
            String arrow;
            int arrowColor;
            // Changes under 0.01 count as stable, so small noise does not flip the arrow.
            if (Math.abs(delta) < 0.01f) {
                arrow = "\u2192 stable";
                arrowColor = DIM;
            } else if (delta > 0) {
                arrow = "\u2191 +" + formatCompact(delta);
                arrowColor = 0xFF44FF88;
            } else {
                arrow = "\u2193 " + formatCompact(delta);
                arrowColor = WARN;
            }
            graphics.drawCenteredString(font, arrow, cx, cy + 30, arrowColor);
        }

        // For flags the ON/OFF text is drawn with the same transform, at the same position as the
        // number.
        if (type == MetricType.BOOLEAN_FLAG) {
            int flagColor = latest > 0.5f ? 0xFF00FF88 : 0xFFFF4444;
            String flagStr = latest > 0.5f ? "● ON" : "○ OFF";
            graphics.pose().pushPose();
            graphics.pose().translate(cx, cy - 20, 0);
            graphics.pose().scale(3.5f, 3.5f, 1f);
            graphics.drawCenteredString(font, flagStr, 0, -4, flagColor);
            graphics.pose().popPose();
        }

        // The history line needs two samples and a graph at least 160 px tall, and takes at most
        // 280 samples.
        if (store.getSampleCount() >= 2 && graphHeight >= 160) {
            float[] data = store.getDataWindow(280);
            int sparkCount = data.length;
            if (sparkCount < 2)
                return;

            float[] fixedRange = MetricContract.fixedRange(type);
            float dMin;
            float dMax;
            // Without a fixed range, the store min and max are padded by 10% (at least 0.001) and
            // the floor is 0 for data that is never negative; min 20 and max 80 give 0..86.
            if (fixedRange != null) {
                dMin = fixedRange[0];
                dMax = fixedRange[1];
            } else {
                float storeMin = store.getMin();
                float storeMax = store.getMax();
                float storePad = Math.max(0.001f, (storeMax - storeMin) * 0.10f);
                dMin = storeMin >= 0f ? 0f : storeMin - storePad;
                dMax = storeMax + storePad;
            }
            float dRange = dMax - dMin;
            // A near-flat range is swapped for 1 so the divisions below stay finite.
            if (dRange < 0.001f)
                dRange = 1f;
            // The box is graphWidth - 40 wide, capped at 280 px, and centred.
            int sparkWidth = Math.min(graphWidth - 40, 280);
            int sparkHeight = 34;
            int sx = graphLeft + (graphWidth - sparkWidth) / 2;
            int sy = graphTop + graphHeight - sparkHeight - 6;

            graphics.fill(sx, sy, sx + sparkWidth, sy + sparkHeight, darken(GRAPH_BG, 0.55f));
            border(graphics, sx, sy, sparkWidth, sparkHeight, darken(BORDER, 0.85f));
            graphics.drawString(font, "Recent history", sx + 4, sy + 2, DIM);

            // The plot runs from 12 px below the box top (under the title) to 3 px above its
            // bottom, which is 19 px for the 34 px box.
            int plotY = sy + sparkHeight - 3;
            int plotHeight = plotY - (sy + 12);
            float storeAvg = store.getAverage();
            int avgY = plotY - (int) (Math.max(0, Math.min(1, (storeAvg - dMin) / dRange)) * plotHeight);
            for (int x = sx + 2; x < sx + sparkWidth - 2; x += 3) {
                graphics.fill(x, avgY, x + 1, avgY + 1, 0x553A7A8C);
            }

            int prevFX = -1;
            int prevFY = -1;
            for (int i = 0; i < sparkCount; i++) {
                // i / (count - 1) puts the first sample at the left edge and the newest at the
                // right; count is at least 2 here.
                int fx = sx + 2 + (int) ((float) i / (sparkCount - 1) * (sparkWidth - 4));
                float clamped = Math.max(dMin, Math.min(dMax, data[i]));
                int fy = plotY - (int) ((clamped - dMin) / dRange * plotHeight);
                if (prevFX >= 0) {
                    drawThickLine(graphics, prevFX, prevFY, fx, fy, ACCENT, 1);
                }
                prevFX = fx;
                prevFY = fy;
            }
            // The white dot marks the newest point.
            graphics.fill(prevFX - 1, prevFY - 1, prevFX + 2, prevFY + 2, 0xFFFFFFFF);
        }
    }

    /** Render stats bar below the graph area showing min, max, avg, current and sample count. */
    private void renderStatsBar(GuiGraphics graphics, List<StatsDisplayPanelBE.DataChannel> channels) {
        // Guards against a selected tab that no longer has a channel.
        if (selectedTab < 0 || selectedTab >= channels.size())
            return;
        TimeSeriesStore store = channels.get(selectedTab).getStore();
        if (store.getSampleCount() == 0)
            return;

        // Window is 0 when timeScale is off; the same value goes to every *Window statistic so the
        // row describes one span.
        int window = getWindowSampleLimit(store);
        int statsY = graphTop + graphHeight + 4;
        int sx = graphLeft;
        int colW = graphWidth / 5;

        graphics.drawString(font, "Min: " + formatCompact(store.getMinWindow(window)), sx, statsY, DIM);
        graphics.drawString(font, "Max: " + formatCompact(store.getMaxWindow(window)), sx + colW, statsY, DIM);
        graphics.drawString(font, "Avg: " + formatCompact(store.getAverageWindow(window)), sx + colW * 2, statsY, DIM);
        graphics.drawString(font, "Now: " + store.getMetricType().formatValue(store.getLatestValue()), sx + colW * 3, statsY, TEXT);

        // n is the window's sample count, or the whole store's count in all-time mode.
        int displayed = getDisplayedSampleCount(store);
        String countStr = "n=" + displayed;
        graphics.drawString(font, countStr, sx + colW * 4, statsY, DIM);
    }

    /**
     * Labels the X axis with "now" at the right, the age of the oldest shown sample at the left
     * and, for spans of at least 10 s, half that age in the middle.
     */
    private void renderTimeAxis(GuiGraphics graphics, StatsDisplayPanelBE.DataChannel channel) {
        TimeSeriesStore store = channel.getStore();
        if (store.getSampleCount() < 2)
            return;

        int tickY = graphTop + graphHeight + 14;
        int displayed = getDisplayedSampleCount(store);
        int totalSeconds = getDisplayedDurationSeconds(store, displayed);

        graphics.drawString(font, "now", graphLeft + graphWidth - font.width("now"), tickY, 0xFF444466);

        if (totalSeconds >= 10) {
            int halfSec = totalSeconds / 2;
            String halfStr = formatTimeDuration(halfSec) + " ago";
            graphics.drawCenteredString(font, halfStr, graphLeft + graphWidth / 2, tickY, 0xFF444466);
        }

        String ageStr = formatTimeDuration(totalSeconds) + " ago";
        graphics.drawString(font, ageStr, graphLeft, tickY, 0xFF444466);
    }

    /**
     * 59 gives "59s", 125 gives "2m5s", and 3725 gives "1h2m5s"; the fields are not zero-padded.
     */
    private String formatTimeDuration(int totalSeconds) {
        if (totalSeconds < 60)
            return totalSeconds + "s";
        if (totalSeconds < 3600)
            return (totalSeconds / 60) + "m" + (totalSeconds % 60) + "s";
        return (totalSeconds / 3600) + "h" + ((totalSeconds % 3600) / 60) + "m" + (totalSeconds % 60) + "s";
    }

    /** Get the maximum samples to show based on current time scale window. */
    private int getWindowSampleLimit(TimeSeriesStore store) {
        // 0 tells callers to use every stored sample.
        if (timeScale <= 0)
            return 0;
        return store.getSampleCountForSeconds(timeScale);
    }

    private int getDisplayedSampleCount(TimeSeriesStore store) {
        int window = getWindowSampleLimit(store);
        return window > 0 ? window : store.getSampleCount();
    }

    private int getDisplayedDurationSeconds(TimeSeriesStore store, int sampleCount) {
        // n samples cover n - 1 intervals; 61 samples at 20 ticks each make 60 * 20 / 20 = 60 s,
        // and integer division drops part-seconds.
        return Math.max(0, sampleCount - 1) * store.getSampleIntervalTicks() / 20;
    }

    private String getWindowTimeAgo(TimeSeriesStore store, int index, int sampleCount) {
        if (index < 0 || index >= sampleCount)
            return "--";
        // Index 0 is the oldest sample; with 61 samples at 20 ticks, index 0 is 60 s ago and index
        // 60 is 0 s ago.
        int secondsAgo = (sampleCount - 1 - index) * store.getSampleIntervalTicks() / 20;
        return formatTimeDuration(secondsAgo) + " ago";
    }

    /**
     * Strict comparison keeps the first, oldest index when values tie; an empty array gives -1.
     */
    private int findMinIndex(float[] data) {
        if (data.length == 0)
            return -1;
        int idx = 0;
        for (int i = 1; i < data.length; i++) {
            if (data[i] < data[idx])
                idx = i;
        }
        return idx;
    }

    /**
     * Ties resolve to the first index, as in findMinIndex; -1 for an empty array.
     */
    private int findMaxIndex(float[] data) {
        if (data.length == 0)
            return -1;
        int idx = 0;
        for (int i = 1; i < data.length; i++) {
            if (data[i] > data[idx])
                idx = i;
        }
        return idx;
    }

    /** Render a comprehensive stats panel below the graph. */
    private void renderStatsPanel(GuiGraphics graphics, StatsDisplayPanelBE.DataChannel channel) {
        // Draws a 72 px box 26 px below the graph, with three columns of window statistics in four
        // rows plus the duration on the title row.
        TimeSeriesStore store = channel.getStore();
        if (store.getSampleCount() < 2)
            return;

        int window = getWindowSampleLimit(store);
        // The time-ago labels and sample count depend on this array, so it must match the window
        // the statistics use.
        float[] windowData = window > 0 ? store.getDataWindow(window) : store.getData();

        int boxY = graphTop + graphHeight + 26;
        int boxH = 72;
        int boxX = graphLeft;
        int boxW = graphWidth;

        graphics.fill(boxX, boxY, boxX + boxW, boxY + boxH, 0xFF0D0D1A);
        border(graphics, boxX, boxY, boxW, boxH, 0xFF333355);

        // Uses timeScale for the title, while the Duration label uses the span actually covered by
        // the samples.
        String title = timeScale > 0
                ? "\u2630 Stats (" + formatTimeDuration(timeScale) + " window)"
                : "\u2630 Stats (all-time)";
        graphics.drawString(font, title, boxX + 4, boxY + 3, ACCENT);

        int col1 = boxX + 6;
        int col2 = boxX + boxW / 3;
        int col3 = boxX + boxW * 2 / 3;
        int row1 = boxY + 16;
        int row2 = boxY + 28;
        int row3 = boxY + 40;
        int row4 = boxY + 52;

        MetricType type = store.getMetricType();

        graphics.drawString(font, "Min: " + type.formatValue(store.getMinWindow(window)), col1, row1, DIM);
        graphics.drawString(font, "Max: " + type.formatValue(store.getMaxWindow(window)), col2, row1, DIM);
        graphics.drawString(font, "Avg: " + type.formatValue(store.getAverageWindow(window)), col3, row1, DIM);

        graphics.drawString(font, "Median: " + type.formatValue(store.getMedianWindow(window)), col1, row2, DIM);
        graphics.drawString(font, "StdDev: " + formatCompact(store.getStdDevWindow(window)), col2, row2, DIM);
        graphics.drawString(font, "Samples: " + windowData.length, col3, row2, DIM);

        graphics.drawString(font, "P90: " + type.formatValue(store.getPercentileWindow(90, window)), col1, row3, DIM);
        graphics.drawString(font, "P95: " + type.formatValue(store.getPercentileWindow(95, window)), col2, row3, DIM);
        graphics.drawString(font, "P99: " + type.formatValue(store.getPercentileWindow(99, window)), col3, row3, DIM);

        // Zero rate keeps the dim colour; rises are green and falls use WARN.
        float rate = store.getRateOfChange();
        String rateStr = (rate >= 0 ? "+" : "") + formatCompact(rate) + "/s";
        int rateColor = rate > 0 ? 0xFF44FF88 : (rate < 0 ? WARN : DIM);
        graphics.drawString(font, "Rate: " + rateStr, col1, row4, rateColor);

        // Positions within the window are turned into ages by getWindowTimeAgo.
        int minIdx = findMinIndex(windowData);
        int maxIdx = findMaxIndex(windowData);
        if (minIdx >= 0)
            graphics.drawString(font, "Min at: " + getWindowTimeAgo(store, minIdx, windowData.length), col2, row4, DIM);
        if (maxIdx >= 0)
            graphics.drawString(font, "Max at: " + getWindowTimeAgo(store, maxIdx, windowData.length), col3, row4, DIM);

        // Right-aligned so it shares the title row without overlapping the title.
        int durSec = getDisplayedDurationSeconds(store, windowData.length);
        String durStr = "Duration: " + formatTimeDuration(durSec);
        graphics.drawString(font, durStr, boxX + boxW - font.width(durStr) - 4, boxY + 3, 0xFF444466);
    }

    /**
     * Holds the value bounds and span that renderBarChart scales its bars, average and band lines
     * against.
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
}
