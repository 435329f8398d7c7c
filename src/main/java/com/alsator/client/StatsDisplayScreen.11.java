/*
 * Draws the analog-gauge view of the stats panel screen, one dial per data channel, inside the
 * graph rectangle held in the graph fields. renderAnalogGaugeGUI picks a grid, then for each
 * channel derives a value range, eases a needle toward the latest value and paints the dial, a
 * mini history ribbon and a readout footer. drawArc, drawArcCap and drawGaugeLine build every
 * curve and line from one-pixel or small square fills, so all geometry is integer and truncated.
 * Needle positions and the opening-sweep start time live in fields, so they carry over between
 * frames.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.MetricContract;
import com.alsator.display.StatsDisplaySettings;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Stats Display Panel GUI. Gauges are drawn with plain GUI fills.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    private final StatsDisplayPanelBE panel;

    /**
     * Screen-space rectangle that the gauge grid is laid out in; every cell position and size is
     * derived from these four values.
     */
    private int graphLeft, graphTop, graphWidth, graphHeight;

    // Animated-gauge state
    private final Map<String, Float> needleEase = new HashMap<>();
    /**
     * Wall-clock time of the previous gauge frame; zero means no frame has been drawn yet, which
     * gives a default time step of 0.016 s.
     */
    private long needleEaseLastMs;
    /**
     * Time of the first gauge frame, which starts the 900 ms opening sweep; it is set only while
     * still zero.
     */
    private long dashOpenMs;

    private int BORDER;
    private int GRAPH_BG;
    private int TEXT;
    private int DIM;
    private int ACCENT;

    /**
     * Nothing is drawn for an empty channel list, and all per-frame easing state is read and
     * written here, so it should be called once per frame.
     */
    private void renderAnalogGaugeGUI(GuiGraphics graphics, List<StatsDisplayPanelBE.DataChannel> channels) {
        if (channels.isEmpty()) return;
        StatsDisplaySettings settings = panel.getSettings();

        int count = channels.size();
        int cols = 1;
        int rows = count;
        int bestScore = Integer.MIN_VALUE;
        // Tries 1 to 4 columns and scores each grid, favouring large square-ish cells near a 4:3
        // ratio and penalising extra rows. For 4 channels in 400x300: 1 column scores 368, 2
        // columns 784, 3 columns 582, 4 columns 192, so a 2x2 grid wins.
        for (int candidateCols = 1; candidateCols <= Math.min(count, 4); candidateCols++) {
            int candidateRows = (count + candidateCols - 1) / candidateCols;
            int cellWidthCandidate = Math.max(1, graphWidth / candidateCols);
            int cellHeightCandidate = Math.max(1, graphHeight / candidateRows);
            int absDiff = Math.abs(cellWidthCandidate - cellHeightCandidate * 4 / 3);
            int score = Math.min(cellWidthCandidate, cellHeightCandidate) * 4 + cellWidthCandidate - absDiff - candidateRows * 8;
            if (score > bestScore) {
                bestScore = score;
                cols = candidateCols;
                rows = candidateRows;
            }
        }
        // Five channels on a wide or square area always use 3x2, whatever the score loop chose.
        if (count == 5 && graphWidth >= graphHeight) {
            cols = 3;
            rows = 2;
        }

        // Gap and margin grow with the smaller side but never drop below 5; for 400x300, gap is 5
        // and margin is 6.
        int gap = Math.max(5, Math.min(graphWidth, graphHeight) / 52);
        int margin = Math.max(5, Math.min(graphWidth, graphHeight) / 44);
        int originX = graphLeft + margin;
        int originY = graphTop + margin;
        int innerWidth = Math.max(1, graphWidth - margin * 2);
        int innerHeight = Math.max(1, graphHeight - margin * 2);
        int cellWidth = Math.max(24, (innerWidth - gap * (cols - 1)) / cols);
        int cellHeight = Math.max(32, (innerHeight - gap * (rows - 1)) / rows);
        // Number of cells in the last row; with 5 channels in 3 columns it is 2, and that row is
        // centred below.
        int lastRowCount = count - (rows - 1) * cols;

        // Animated-gauge timing (real time -> framerate independent)
        long nowMs = System.currentTimeMillis();
        // Elapsed time is clamped to 0..0.1 s, so a long pause or a clock jump cannot make the
        // needle leap past its target.
        float dt = Math.max(0f, Math.min(0.1f,
                needleEaseLastMs == 0 ? 0.016f : (nowMs - needleEaseLastMs) / 1000f));
        needleEaseLastMs = nowMs;
        final float NEEDLE_TAU = 0.12f;
        // Exponential smoothing factor with a 0.12 s time constant; at 16 ms per frame it is about
        // 0.125, so the needle closes roughly an eighth of the remaining gap each frame.
        float easeFactor = 1f - (float) Math.exp(-dt / NEEDLE_TAU);
        if (dashOpenMs == 0) dashOpenMs = nowMs;
        float openProgress = Math.min(1f, (nowMs - dashOpenMs) / 900f);

        for (int index = 0; index < channels.size(); index++) {
            StatsDisplayPanelBE.DataChannel channel = channels.get(index);
            TimeSeriesStore store = channel.getStore();
            int col = index % cols;
            int row = index / cols;
            // Shifts a short last row right by half the width of the missing cells. For 2 cells in
            // 3 columns that is half of one cell plus one gap.
            int rowOffset = row == rows - 1 && lastRowCount > 0 && lastRowCount < cols
                    ? (cols - lastRowCount) * (cellWidth + gap) / 2 : 0;
            int cellX = originX + rowOffset + col * (cellWidth + gap);
            int cellY = originY + row * (cellHeight + gap);

            float minT = settings.getAnalogGaugeMin();
            float maxT = settings.getAnalogGaugeMax();
            // Any settings where min is not below max, including equal values or NaN, switch to
            // automatic range.
            if (!(minT < maxT)) {
                // Auto range
                float[] fixedRange = MetricContract.fixedRange(store.getMetricType());
                if (fixedRange != null) {
                    minT = fixedRange[0];
                    maxT = fixedRange[1];
                } else {
                    float min = store.getMin();
                    float max = store.getMax();
                    float range = max - min;
                    // A flat series gets a synthetic range; min and max both 50 gives max(1,
                    // 50*0.1+1) = 6.
                    if (range < 0.001f) range = Math.max(1f, Math.abs(min) * 0.1f + 1f);
                    // Non-negative data starts at zero, and the top gets 10 percent headroom. Data
                    // 20..80 gives 0..86; data -10..10 gives -12..12.
                    minT = store.getMin() >= 0 ? 0f : min - range * 0.1f;
                    maxT = (max) + range * 0.1f;
                }
            }

            float value = store.getLatestValue();
            float totalRange = maxT - minT;
            // Guards the division below against a zero or inverted range by forcing a span of 1.
            if (totalRange < 0.001f) { maxT = minT + 1f; totalRange = 1f; }
            float targetNorm = Math.max(0f, Math.min(1f, (value - minT) / totalRange));

            // Ease the displayed needle toward the target (frame-rate
            // independent exponential smoothing). Snap on first render or
            // when the gap is negligible, so new channels land immediately.
            String channelId = channel.getId();
            Float prevNormObj = needleEase.get(channelId);
            // A channel id not seen before snaps straight to its target, and later frames move
            // toward it by easeFactor.
            float norm = prevNormObj == null ? targetNorm
                    : prevNormObj + (targetNorm - prevNormObj) * easeFactor;
            // Snaps once within 0.0005, so the stored value stops creeping forever on an unchanged
            // reading.
            if (Math.abs(norm - targetNorm) < 0.0005f) norm = targetNorm;
            needleEase.put(channelId, norm);

            // Gauge position used for the needle, the value arc and the peak
            // marker. When the panel opens it sweeps from 0 to full scale
            // (ease-out), then settles onto the live value.
            float displayNorm = norm;
            // In the first 405 ms the dial rises from 0 to full scale with ease-out. Over the
            // remaining 495 ms a smoothstep carries it from full scale down to targetNorm, the raw
            // target rather than the eased value.
            if (openProgress < 1f) {
                if (openProgress < 0.45f) {
                    float q = openProgress / 0.45f;
                    displayNorm = 1f - (1f - q) * (1f - q);
                } else {
                    float q = (openProgress - 0.45f) / 0.55f;
                    displayNorm = 1f + (targetNorm - 1f) * (q * q * (3f - 2f * q));
                }
            }

            // Below 0.68 of the scale the colour blends green to amber, and above it amber to red;
            // a reading at 0.34 passes a blend factor of 0.5 between green and amber.
            int color = channel.isAlertTriggered() ? 0xFFD9594C
                    : targetNorm < 0.68f ? blendColor(0xFF2FB36D, 0xFFE3A43B, targetNorm / 0.68f)
                    : blendColor(0xFFE3A43B, 0xFFD9594C, (targetNorm - 0.68f) / 0.32f);
            // Triggered alerts override the scale colour with a red pulse; the sine period is 1400
            // ms.
            if (channel.isAlertTriggered()) {
                float pulse = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 700.0 * Math.PI);
                color = blendColor(0xFFD9594C, 0xFFFF7A6A, pulse);
            }
            graphics.fill(cellX, cellY, cellX + cellWidth, cellY + cellHeight, darken(GRAPH_BG, 0.82f));
            drawGUIBorder(graphics, cellX, cellY, cellWidth, cellHeight, darken(BORDER, 0.90f));
            graphics.fill(cellX + 1, cellY + 1, cellX + cellWidth - 1, cellY + 4, color);

            // The average ribbon needs a cell at least 130 wide and two samples; at exactly 130 it
            // is 53 pixels wide and the label shrinks to make room.
            boolean showAvgRibbon = cellWidth >= 130 && store.getSampleCount() >= 2 && totalRange > 0;
            int avgRibbonWidth = showAvgRibbon ? Math.min(cellWidth / 2 - 12, 70) : 0;
            int labelWidth = showAvgRibbon ? Math.max(8, cellWidth - avgRibbonWidth - 20) : Math.max(8, cellWidth - 12);
            graphics.drawString(font, truncate(channel.getLabel(), labelWidth), cellX + 6, cellY + 7, TEXT);

            if (showAvgRibbon && avgRibbonWidth >= 24) {
                int ribbonX = cellX + cellWidth - 8 - avgRibbonWidth;
                int ribbonY = cellY + 5;
                int ribbonH = 11;
                graphics.fill(ribbonX, ribbonY, ribbonX + avgRibbonWidth, ribbonY + ribbonH, darken(GRAPH_BG, 0.60f));
                drawGUIBorder(graphics, ribbonX, ribbonY, avgRibbonWidth, ribbonH, darken(BORDER, 0.8f));
                int baseY = ribbonY + ribbonH - 1;
                float avgNorm = Math.max(0f, Math.min(1f, (store.getAverage() - minT) / totalRange));
                int avgY = baseY - (int) (avgNorm * (ribbonH - 2));
                // Dotted line every second pixel at the average's height within the ribbon.
                for (int ax = ribbonX + 1; ax < ribbonX + avgRibbonWidth - 1; ax += 2) {
                    graphics.fill(ax, avgY, ax + 1, avgY + 1, 0x553A7A8C);
                }
                float[] miniData = store.getDataWindow(avgRibbonWidth - 2);
                int mn = miniData.length;
                if (mn >= 2) {
                    int prevX = -1, prevY = -1;
                    for (int i = 0; i < mn; i++) {
                        // Spreads the returned samples evenly across the ribbon's inner width, and
                        // clamps each value to the gauge range so the trace stays inside the box.
                        int sx = ribbonX + 1 + (int) ((float) i / (mn - 1) * (avgRibbonWidth - 3));
                        float clamped = Math.max(minT, Math.min(maxT, miniData[i]));
                        int sy = baseY - (int) (((clamped - minT) / totalRange) * (ribbonH - 2));
                        if (prevX >= 0) drawGaugeLine(graphics, prevX, prevY, sx, sy, brighten(color, 1.05f));
                        prevX = sx;
                        prevY = sy;
                    }
                    // Marks the newest sample, the last point plotted, with a small white dot.
                    graphics.fill(prevX - 1, prevY - 1, prevX + 1, prevY + 1, 0xFFFFFFFF);
                }
            }

            // Footer height is a fifth of the cell, clamped to 20..30. For a 150-high cell the
            // footer is 30, the gauge area 90, and the centre sits 71 below the cell top.
            int footerHeight = Math.max(20, Math.min(30, cellHeight / 5));
            int gaugeAreaHeight = Math.max(24, cellHeight - 20 - footerHeight - 10);
            int cx = cellX + cellWidth / 2;
            int cy = cellY + 20 + gaugeAreaHeight / 2 + Math.max(0, gaugeAreaHeight / 14);
            int maxRadius = Math.min((cellWidth - 14) / 2, gaugeAreaHeight / 2);
            int radius = Math.max(14, maxRadius - 1);
            // The dial spans 250 degrees, from 215 (lower left) clockwise through 90 (top) to -35
            // (lower right). The y axis is flipped by subtracting sine, so normalised 0 maps to
            // 215 degrees and 1 to -35 degrees.
            drawArc(graphics, cx + 1, cy + 1, radius + 1, 215f, -35f, darken(GRAPH_BG, 0.52f), 3);
            drawArc(graphics, cx, cy, radius, 215f, -35f, darken(BORDER, 0.55f), 2);
            if (settings.isAnalogShowZones()) {
                float[] semantic = MetricContract.bands(store.getMetricType());
                float yellowThreshold;
                float redThreshold;
                // Zone bands from MetricContract take precedence over the user's thresholds, and
                // red is clamped to be no lower than yellow so the three arcs never overlap
                // backwards.
                if (semantic != null) {
                    yellowThreshold = Math.max(0f, Math.min(1f, semantic[0]));
                    redThreshold = Math.max(yellowThreshold, Math.min(1f, semantic[1]));
                } else {
                    yellowThreshold = Math.max(0f, Math.min(1f, settings.getAnalogZoneYellow()));
                    redThreshold = Math.max(yellowThreshold, Math.min(1f, settings.getAnalogZoneRed()));
                }
                drawArc(graphics, cx, cy, radius, 215f, 215f - 250f * yellowThreshold, darken(0xFF2FB36D, 0.82f), 3);
                drawArc(graphics, cx, cy, radius, 215f - 250f * yellowThreshold, 215f - 250f * redThreshold, darken(0xFFE3A43B, 0.82f), 3);
                drawArc(graphics, cx, cy, radius, 215f - 250f * redThreshold, -35f, darken(0xFFD9594C, 0.84f), 3);
            } else {
                drawArc(graphics, cx, cy, radius, 215f, -35f, ACCENT, 3);
            }

            int innerRadius = Math.max(1, radius - 7);
            float startAngle = 215f;
            float endAngle = 215f - 250f * displayNorm;   // eased open sweep
            // Value arc drawn inside the rim up to the animated position, so it sweeps with the
            // needle.
            drawArc(graphics, cx, cy, innerRadius, startAngle, endAngle, brighten(color, 1.08f), 3);
            drawArcCap(graphics, cx, cy, innerRadius, endAngle, 3, color);
            drawArcCap(graphics, cx, cy, radius, 215f, 3, darken(0xFF2FB36D, 0.92f));
            drawArcCap(graphics, cx, cy, radius, -35f, 3, darken(0xFFD9594C, 0.92f));
            // Nine ticks every 31.25 degrees; even ticks start 9 pixels inside the rim and odd
            // ticks 6, so every other tick is longer.
            for (int tick = 0; tick <= 8; tick++) {
                float ta = 215f - 250f * tick / 8f;
                float rad = (float) Math.toRadians(ta);
                int tx = cx + (int) (Math.cos(rad) * (radius + 1));
                int ty = cy - (int) (Math.sin(rad) * (radius + 1));
                int innerX = cx + (int) (Math.cos(rad) * (radius - (tick % 2 == 0 ? 9 : 6)));
                int innerY = cy - (int) (Math.sin(rad) * (radius - (tick % 2 == 0 ? 9 : 6)));
                drawGaugeLine(graphics, innerX, innerY, tx, ty, DIM);
            }

            // Average marker
            float avgNorm = Math.max(0f, Math.min(1f, (store.getAverage() - minT) / totalRange));
            float avgAngle = 215f - 250f * avgNorm;
            drawArcCap(graphics, cx, cy, radius + 3, avgAngle, 2, darken(GRAPH_BG, 0.50f));
            drawArcCap(graphics, cx, cy, radius + 3, avgAngle, 1, 0xFF5AC8E0);

            // Peak marker — only visible when peak lies beyond what the
            // needle currently shows (during the opening sweep the peak tick
            // appears and disappears as the sweep passes it)
            float maxNorm = Math.max(0f, Math.min(1f, (store.getMax() - minT) / totalRange));
            // The 0.02 margin hides the peak tick when the needle is already at or next to the
            // peak.
            if (maxNorm > displayNorm + 0.02f) {
                float maxAngle = 215f - 250f * maxNorm;
                float maxRad = (float) Math.toRadians(maxAngle);
                int trX = cx + (int) (Math.cos(maxRad) * (radius - 1));
                int trY = cy - (int) (Math.sin(maxRad) * (radius - 1));
                int toX = cx + (int) (Math.cos(maxRad) * (radius + 4));
                int toY = cy - (int) (Math.sin(maxRad) * (radius + 4));
                drawGaugeLine(graphics, trX, trY, toX, toY, 0xFFD9594C);
            }

            float currentRad = (float) Math.toRadians(215f - 250f * displayNorm);
            int needleLength = Math.max(4, radius - 9);
            int counterweight = Math.max(3, radius / 6);
            int nx = cx + (int) (Math.cos(currentRad) * needleLength);
            int ny = cy - (int) (Math.sin(currentRad) * needleLength);
            int cxx = cx - (int) (Math.cos(currentRad) * counterweight);
            int cyy = cy + (int) (Math.sin(currentRad) * counterweight);
            // Layers are drawn in order: a shadow offset by one pixel, the counterweight stub on
            // the opposite side, then the needle, so later fills cover earlier ones.
            drawGaugeLine(graphics, cx + 1, cy + 1, nx + 1, ny + 1, darken(GRAPH_BG, 0.42f));
            drawGaugeLine(graphics, cxx, cyy, cx, cy, darken(color, 0.72f));
            drawGaugeLine(graphics, cx, cy, nx, ny, brighten(color, 1.12f));
            drawGaugeLine(graphics, cx, cy, nx, ny, color);

            graphics.fill(cx - 3, cy - 3, cx + 4, cy + 4, darken(GRAPH_BG, 0.55f));
            graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, darken(BORDER, 0.68f));
            graphics.fill(cx - 1, cy - 1, cx + 2, cy + 2, color);

            // Min and max labels sit just under the dial centre but are pushed up if they would
            // run into the footer.
            int labelY = Math.min(cellY + cellHeight - footerHeight - 12, cy + radius / 2 + 2);
            graphics.drawString(font, formatCompactGauge(minT), cellX + 6, labelY, DIM);
            graphics.drawString(font, formatCompactGauge(maxT), cellX + cellWidth - 6 - font.width(formatCompactGauge(maxT)), labelY, DIM);

            int readoutY = cellY + cellHeight - footerHeight - 5;
            graphics.fill(cellX + 6, readoutY, cellX + cellWidth - 6, readoutY + footerHeight, darken(GRAPH_BG, 0.68f));
            drawGUIBorder(graphics, cellX + 6, readoutY, cellWidth - 12, footerHeight, color);
            String valueText = store.getMetricType().formatValue(value);
            graphics.drawCenteredString(font, truncate(valueText, Math.max(8, cellWidth - 30)), cx, readoutY + footerHeight / 2 - 4, color);
            float rate = store.getAvgRateOfChange(8);
            // Trend threshold scales with the range; a 0..100 range needs an average rate above
            // 0.4 to show an up or down arrow instead of the flat one.
            float rateEpsilon = Math.max(0.0001f, totalRange * 0.004f);
            String trend = rate > rateEpsilon ? "↑" : rate < -rateEpsilon ? "↓" : "→";
            int trendColor = rate > rateEpsilon ? 0xFF6FC8E0 : rate < -rateEpsilon ? 0xFFE0A86F : DIM;
            graphics.drawString(font, trend, cellX + 10, readoutY + footerHeight / 2 - 4, trendColor);
            MetricType mt = store.getMetricType();
            // The unit line is shown only for typed metrics and only when the footer reached at
            // least 26 pixels.
            if (mt != MetricType.GENERIC && footerHeight >= 26) {
                graphics.drawCenteredString(font, truncate(mt.getUnit(), Math.max(8, cellWidth - 18)), cx, readoutY + footerHeight - 10, DIM);
            }
        }
    }

    private void drawArc(GuiGraphics graphics, int cx, int cy, int radius,
                         float startDeg, float endDeg, int color, int thickness) {
        // Walks the arc in 2-degree steps, drawing steps+1 squares, so a 250-degree arc gets 126
        // squares. If the span is not a multiple of 2 the last square falls short of endDeg.
        float step = startDeg > endDeg ? -2f : 2f;
        int steps = (int) (Math.abs(startDeg - endDeg) / 2f);
        float deg = startDeg;
        for (int k = 0; k <= steps; k++) {
            float rad = (float) Math.toRadians(deg);
            int x = cx + (int) (Math.cos(rad) * radius);
            int y = cy - (int) (Math.sin(rad) * radius);
            // Integer halving makes thickness 2 and 3 both produce 3-pixel squares centred on the
            // point.
            graphics.fill(x - thickness / 2, y - thickness / 2, x + thickness / 2 + 1, y + thickness / 2 + 1, color);
            deg += step;
        }
    }

    private void drawArcCap(GuiGraphics graphics, int cx, int cy, int radius, float deg, int size, int color) {
        float rad = (float) Math.toRadians(deg);
        int x = cx + (int) (Math.cos(rad) * radius);
        int y = cy - (int) (Math.sin(rad) * radius);
        // Square of side 2*size+1 centred on the point at that angle and radius.
        graphics.fill(x - size, y - size, x + size + 1, y + size + 1, color);
    }

    private void drawGaugeLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        // Steps along the longer axis so the line has no gaps. From (0,0) to (3,1) it plots (0,0),
        // (1,0), (2,0), (3,1), because the int cast truncates.
        float len = Math.max(Math.abs(dx), Math.abs(dy));
        // Zero-length lines still draw a single pixel.
        if (len < 1) {
            graphics.fill(x0, y0, x0 + 1, y0 + 1, color);
            return;
        }
        for (int step = 0; step <= (int) len; step++) {
            int px = x0 + (int) (dx * step / len);
            int py = y0 + (int) (dy * step / len);
            graphics.fill(px, py, px + 1, py + 1, color);
        }
    }

    /**
     * Keeps axis labels short: 1500 becomes "1.5k", 12.6 becomes "13", 2.345 becomes "2.3" and
     * 0.123 becomes "0.12".
     */
    private String formatCompactGauge(float value) {
        if (Math.abs(value) >= 1_000_000) return String.format("%.1fM", value / 1_000_000);
        if (Math.abs(value) >= 1_000) return String.format("%.1fk", value / 1_000);
        if (Math.abs(value) >= 10) return String.format("%.0f", value);
        if (Math.abs(value) >= 1) return String.format("%.1f", value);
        return String.format("%.2f", value);
    }
}
