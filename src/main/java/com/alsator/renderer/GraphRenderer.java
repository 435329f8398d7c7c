/*
 * Static helpers that draw charts and readouts straight into a GuiGraphics each frame: line and
 * bar charts, a gauge, a scaled number, grid, axes, min/max/avg markers and a regression
 * prediction overlay. Each chart maps values to pixel rows against a range, with screen y growing
 * downward, so larger values sit nearer the top edge. Straight lines are rasterised as one-pixel
 * fills by Bresenham walks (drawLine, drawDashedLine), and arcs are sampled points. The methods
 * share no state and can be called in any order. The prediction overlay places the n observed
 * samples in the first (n-1)/totalN of its width and the predicted steps in the rest.
 */
package com.alsator.renderer;

import com.alsator.prediction.LinearRegression;
import com.alsator.prediction.PredictionResult;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Utility class for drawing mini-graphs on HUD panels and screens.
 * All methods draw through Minecraft's GuiGraphics.
 */
@OnlyIn(Dist.CLIENT)
public class GraphRenderer {

    // ─── Line Chart ────────────────────────────────────────────────

    /**
     * Draw a line chart from an array of values.
     *
     * @param graphics GuiGraphics context
     * @param values   Y-axis values (index = X-axis position)
     * @param color    ARGB color for the line
     * @param x        Left edge
     * @param y        Top edge
     * @param width    Width in pixels
     * @param height   Height in pixels
     */
    public static void drawLineChart(GuiGraphics graphics, float[] values, int color,
                                     int x, int y, int width, int height) {
        // A segment needs two points, so a null, empty or single-value array draws nothing.
        if (values == null || values.length < 2) return;

        // Find min/max for scaling
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        // One pass finds the extremes; every point is then plotted as (value - min) / range of the
        // height.
        for (float v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        float range = max - min;
        // A flat or nearly flat series would divide by about zero, so the range is forced to 1 and
        // min lowered by 0.5. For example, all values 5 give min 4.5 and a fraction of 0.5, which
        // puts the line at mid-height.
        if (range < 1f) { range = 1f; min -= 0.5f; }

        // Draw line segments
        float xStep = (float) width / (values.length - 1);
        // The width is split into length-1 gaps, so the first point lands on x and the last on x +
        // width. For example, 5 values across 100 px give xStep 25.
        for (int i = 0; i < values.length - 1; i++) {
            int x1 = (int) (x + i * xStep);
            // The offset is subtracted from the bottom edge: the series max maps to y and the min
            // maps to y + height.
            int y1 = (int) (y + height - (values[i] - min) / range * height);
            int x2 = (int) (x + (i + 1) * xStep);
            int y2 = (int) (y + height - (values[i + 1] - min) / range * height);

            drawLine(graphics, x1, y1, x2, y2, color);
        }
    }

    // ─── Bar Chart ────────────────────────────────────────────────

    /**
     * Draw a vertical bar chart.
     */
    public static void drawBarChart(GuiGraphics graphics, float[] values, int color,
                                    int x, int y, int width, int height) {
        // A null or empty array draws nothing.
        if (values == null || values.length == 0) return;

        // The max starts at 0, so bars scale from a zero baseline. When nothing is above 0.001 the
        // max becomes 1, which avoids dividing by zero.
        float max = 0;
        for (float v : values) max = Math.max(max, v);
        if (max < 0.001f) max = 1f;

        // Each bar fills its slot minus a 1-px gap, and is at least 1 px wide. For example, width
        // 100 with 8 values gives 100/8 = 12 in integer division, so bars are 11 px wide, while
        // slots start every 12.5 px (0, 12, 25, 37...).
        int barWidth = Math.max(1, width / values.length - 1);
        float barGap = (float) width / values.length;

        for (int i = 0; i < values.length; i++) {
            // Height is proportional to value/max, so the largest value fills the full height and
            // bars grow up from y + height.
            int barHeight = (int) (values[i] / max * height);
            int barX = x + (int) (i * barGap);
            graphics.fill(barX, y + height - barHeight, barX + barWidth, y + height, color);
        }
    }

    // ─── Circular Gauge ────────────────────────────────────────────

    /**
     * Draw a circular gauge showing a value percentage.
     */
    public static void drawGauge(GuiGraphics graphics, float value, float maxValue,
                                 int color, int centerX, int centerY, int radius) {
        // A non-positive maximum is replaced by 1 so the percentage below never divides by zero or
        // flips sign.
        if (maxValue <= 0) maxValue = 1;
        // The fraction is capped at 1 so the value arc never passes the background ring; there is
        // no lower cap.
        float fraction = Math.min(value / maxValue, 1f);

        // Background ring
        drawArc(graphics, centerX, centerY, radius, 0, 1, 0x44888888);
        // Value arc
        drawArc(graphics, centerX, centerY, radius, 0, fraction, color);

        // Center text
        String text = String.format("%.0f", value);
        // The text is centred roughly by assuming each character is about 6 px wide (3 px to each
        // side of centre).
        int textX = centerX - text.length() * 3;
        graphics.drawString(Minecraft.getInstance().font,
            text, textX, centerY - 4, color, false);
    }

    // ─── Numeric Display ───────────────────────────────────────────

    /**
     * Draw a large numeric value with label.
     */
    public static void drawNumeric(GuiGraphics graphics, float value, String label,
                                   int color, int x, int y, int width, int height) {
        String valueStr;
        // Decimals depend on magnitude: none at 1000 or more, one at 10 or more, otherwise two.
        // For example, 42.37 becomes "42.4" and 3.14159 becomes "3.14".
        if (Math.abs(value) >= 1000) {
            valueStr = String.format("%.0f", value);
        } else if (Math.abs(value) >= 10) {
            valueStr = String.format("%.1f", value);
        } else {
            valueStr = String.format("%.2f", value);
        }

        Font font = Minecraft.getInstance().font;

        // Scale up the value text
        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();
        // The scale is the smallest of three limits: the text width plus 4 px padding fitted into
        // the width, the height divided by 20, and a cap of 4. For example, width 80, text 36 px
        // and height 30 give min(2, 1.5, 4) = 1.5.
        float scale = Math.min(Math.min((float) width / (font.width(valueStr) + 4),
                height / 20f), 4f);
        // Translating to the centre before scaling makes the string, drawn at the origin, grow
        // around the centre. Subtracting 5 * scale lifts it by about half a scaled line.
        poseStack.translate(x + width / 2f, y + height / 2f - 5 * scale, 0);
        poseStack.scale(scale, scale, 1);
        graphics.drawCenteredString(font, valueStr, 0, 0, color);
        // Popping restores the matrix so the label below is drawn unscaled.
        poseStack.popPose();

        // Label
        if (label != null && !label.isEmpty()) {
            // The label sits unscaled 10 px above the bottom edge in fixed grey.
            graphics.drawCenteredString(font, label, x + width / 2, y + height - 10, 0xFFAAAAAA);
        }
    }

    // ─── Grid Overlay ──────────────────────────────────────────────

    /**
     * Draw a grid overlay for chart backgrounds.
     */
    public static void drawGrid(GuiGraphics graphics, int x, int y, int width, int height,
                                int gridDivisions, int color) {
        // Only interior lines are drawn, so n divisions give n-1 lines in each direction. For
        // example, 4 divisions across 100 px give lines at 25, 50 and 75. A value of 0 or 1 draws
        // nothing.
        float xStep = (float) width / gridDivisions;
        float yStep = (float) height / gridDivisions;

        // Vertical lines
        for (int i = 1; i < gridDivisions; i++) {
            int lineX = x + (int) (i * xStep);
            graphics.fill(lineX, y, lineX + 1, y + height, color);
        }
        // Horizontal lines
        for (int i = 1; i < gridDivisions; i++) {
            int lineY = y + (int) (i * yStep);
            graphics.fill(x, lineY, x + width, lineY + 1, color);
        }
    }

    // ─── Axis Labels ───────────────────────────────────────────────

    /**
     * Draw axis labels for a chart.
     */
    public static void drawAxes(GuiGraphics graphics, String xLabel, String yLabel,
                                int x, int y, int width, int height, int color) {
        Font font = Minecraft.getInstance().font;

        // X-axis label at center bottom
        if (xLabel != null) {
            // The x label is centred 2 px below the chart area.
            graphics.drawCenteredString(font, xLabel, x + width / 2, y + height + 2, color);
        }

        // Y-axis label at left
        if (yLabel != null) {
            // The y label is right-aligned so it ends 2 px left of the axis, level with the top
            // edge.
            graphics.drawString(font, yLabel, x - font.width(yLabel) - 2, y, color);
        }

        // Axis lines
        graphics.fill(x, y, x + 1, y + height, color);          // Y axis
        // The x axis is a 1-px row just below the plotting area, at y + height.
        graphics.fill(x, y + height, x + width, y + height + 1, color); // X axis
    }

    // ─── Min/Max/Avg Display ───────────────────────────────────────

    /**
     * Draw min/max/average lines on a graph.
     */
    public static void drawMinMaxAvg(GuiGraphics graphics, float min, float max, float avg,
                                     int x, int y, int width, int height,
                                     float globalMin, float globalMax, int color) {
        Font font = Minecraft.getInstance().font;

        // Scaling uses the global bounds rather than this min/max, so the average line matches the
        // chart it overlays. A degenerate range becomes 1.
        float range = globalMax - globalMin;
        if (range < 0.001f) range = 1;

        // Average line
        int avgY = y + height - (int) ((avg - globalMin) / range * height);
        // The dashes are 2 px on and 2 px off, repeating every 4 px. Math.min clips the last dash
        // at the right edge.
        for (int i = x; i < x + width; i += 4) {
            graphics.fill(i, avgY, Math.min(i + 2, x + width), avgY + 1, 0x88FFFF00);
        }

        // Labels
        graphics.drawString(font, String.format("Max: %.1f", max), x + width + 4, y, color);
        // All labels sit 4 px right of the chart. The Avg label tracks the average line and is
        // raised 4 px to sit centred on it.
        graphics.drawString(font, String.format("Avg: %.1f", avg), x + width + 4, avgY - 4, 0xFFFFFF00);
        // The Min label is raised 8 px so its text ends near the bottom edge.
        graphics.drawString(font, String.format("Min: %.1f", min), x + width + 4, y + height - 8, color);
    }

    // ─── Prediction Overlay ─────────────────────────────────────

    /**
     * Draw a linear regression trend line and prediction interval band
     * over an existing sparkline. The trend line is drawn dashed across the
     * predicted region, and the prediction interval is shown as a shaded
     * band around it.
     *
     * @param graphics    GuiGraphics context
     * @param prediction  Regression result
     * @param values      Input Y values (for scaling)
     * @param x           Sparkline left edge
     * @param y           Sparkline top edge
     * @param width       Sparkline width in pixels
     * @param height      Sparkline height in pixels
     * @param min         Lower bound of the value axis
     * @param max         Upper bound of the value axis
     * @param color       Base color (trend line rendered semi-transparent)
     * @param tValue      t-distribution critical value
     */
    public static void drawPredictionOverlay(GuiGraphics graphics,
                                              PredictionResult prediction,
                                              float[] values, int x, int y, int width, int height,
                                              float min, float max, int color, double tValue) {
        // Nothing is drawn for a missing result or one that reports it is not renderable.
        if (prediction == null || !prediction.isRenderable()) return;

        int n = values.length;
        int nPred = prediction.predictionSamples();
        // The last observed sample (index n-1) is also where the prediction starts, so the x span
        // is n-1+nPred. For example, n = 10 and nPred = 5 give totalN 14.
        int totalN = n + nPred - 1;
        float range = max - min;
        // Unlike the other charts, a degenerate value axis aborts the overlay instead of being
        // forced to 1.
        if (range < 0.001f) return;

        // ── Prediction interval band ──────────────────────────────
        int bandColor = 0x30 << 24 | (color & 0x00FFFFFF);

        // This is the pixel column of the last observed sample; the band covers only this column
        // to the right edge. For example, with width 140 that is 9/14 of 140 = 90.
        int predStartX = x + (int) ((double)(n - 1) / totalN * width);

        // These regression fields are read once, then packed into a coefficients record for each
        // column's interval call.
        double sxx = prediction.Sxx();
        double xBar = prediction.xBar();
        int rCount = prediction.sampleCount();

        // Each pixel column is mapped back to a fractional sample index. For example, column x+112
        // of 140 gives 112/140 * 14 = 11.2, which feeds the regression line.
        for (int i = predStartX; i < x + width; i++) {
            double futureX = (double)(i - x) / width * totalN;
            double yPred = prediction.slope() * futureX + prediction.intercept();

            // Prediction interval half-width
            var beta = new LinearRegression.RegressionCoefficients(
                prediction.slope(), prediction.intercept(), prediction.rSquared(),
                prediction.standardError(), sxx, xBar, rCount);
            // LinearRegression supplies the interval half-width at futureX for the given
            // coefficients and tValue; the band runs from yPred minus it to yPred plus it.
            double interval = LinearRegression.predictionIntervalHalfWidth(
                beta, futureX, tValue);

            // Both band edges are clamped to [min, max] so the shading never leaves the chart.
            double upperY = Math.max(min, Math.min(max, yPred + interval));
            double lowerY = Math.max(min, Math.min(max, yPred - interval));

            int upY = y + height - (int)((upperY - min) / range * height);
            int lowY = y + height - (int)((lowerY - min) / range * height);

            // The upper value has the smaller screen row, so min/max order the rows before filling
            // a 1-px-wide column.
            graphics.fill(i, Math.min(upY, lowY), i + 1, Math.max(upY, lowY), bandColor);
        }

        // ── Trend line (dashed style via manual pixel drawing) ─────
        int trendColor = 0xCC << 24 | (color & 0x00FFFFFF);
        // There is one chord per predicted step, but no more than one per 2 px of width and at
        // least one.
        int nSegments = Math.max(1, Math.min(nPred, width / 2));

        for (int i = 0; i < nSegments; i++) {
            // The predicted span of nPred samples is split into equal steps starting at index n-1.
            // For example, n = 10, nPred = 5 and 5 segments give chords from 9→10, 10→11 and so
            // on.
            double fx1 = (n - 1) + (double) i * nPred / nSegments;
            double fx2 = (n - 1) + (double)(i + 1) * nPred / nSegments;

            int px1 = x + (int)(fx1 / totalN * width);
            // Each endpoint's regression value is clamped to [min, max] before it is mapped to a
            // row, the same way as the band.
            int py1 = y + height - (int)((Math.max(min, Math.min(max,
                prediction.slope() * fx1 + prediction.intercept())) - min) / range * height);

            int px2 = x + (int)(fx2 / totalN * width);
            int py2 = y + height - (int)((Math.max(min, Math.min(max,
                prediction.slope() * fx2 + prediction.intercept())) - min) / range * height);

            // Each chord is dashed 6 on, 4 off, and the dash pattern restarts at every chord.
            drawDashedLine(graphics, px1, py1, px2, py2, trendColor, 6, 4);
        }

        // ── "NOW" marker ───────────────────────────────────────────
        int nowX = x + (int)((double)(n - 1) / totalN * width);
        // A translucent white vertical dashed marker (3 on, 2 off) marks the last observed sample,
        // the same column as predStartX.
        drawDashedLine(graphics, nowX, y, nowX, y + height, 0x88FFFFFF, 3, 2);
    }

    /**
     * Draw a dashed line segment (Bresenham walk, dashLen pixels on, gapLen off).
     */
    private static void drawDashedLine(GuiGraphics graphics, int x1, int y1, int x2, int y2,
                                        int color, int dashLen, int gapLen) {
        // This is the same Bresenham walk as drawLine, but it counts steps so pixels can be
        // skipped in a repeating on/off pattern.
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;
        int drawn = 0;
        int period = dashLen + gapLen;

        while (true) {
            // A pixel is drawn when the step index mod the period is below dashLen. For example,
            // with 6/4, steps 0–5 are drawn and 6–9 are skipped.
            if (drawn % period < dashLen) {
                graphics.fill(x1, y1, x1 + 1, y1 + 1, color);
            }
            // Plotting comes before the end check, so both endpoints are included.
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            // err holds the accumulated deviation from the ideal line; a diagonal step satisfies
            // both tests and moves both coordinates.
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx) { err += dx; y1 += sy; }
            drawn++;
        }
    }

    // ─── Helper Drawing ────────────────────────────────────────────

    private static void drawLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        // Simple Bresenham line
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        // The step direction per axis is ±1, so lines can be walked in any direction.
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;

        while (true) {
            // Every pixel from start to end inclusive is drawn as a 1×1 fill.
            graphics.fill(x1, y1, x1 + 1, y1 + 1, color);
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            // x moves when the error allows, and y moves in the same iteration when needed, which
            // gives diagonal steps.
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx) { err += dx; y1 += sy; }
        }
    }

    /**
     * Fractions 0..1 are mapped onto a 270° sweep starting at 0.75π, which is lower-left in y-down
     * screen space, and ending at 2.25π, which is lower-right, leaving the gap at the bottom.
     */
    private static void drawArc(GuiGraphics graphics, int cx, int cy, int radius,
                                float startFraction, float endFraction, int color) {
        // Approximate arc with 32 sampled 2x2 points over a 270-degree sweep
        int segments = 32;
        // For example, fraction 0.5 gives 0.75π + 0.75π = 1.5π, whose sine is -1, so it is the top
        // of the gauge.
        double start = Math.PI * 0.75 + startFraction * Math.PI * 1.5;
        double end = Math.PI * 0.75 + endFraction * Math.PI * 1.5;

        // There are always 32 samples whatever the sweep, so short arcs get denser dots. Since i
        // stops at 31, the exact end angle is not sampled.
        for (int i = 0; i < segments; i++) {
            double a1 = start + (end - start) * i / (double) segments;
            int px = cx + (int) (Math.cos(a1) * radius);
            int py = cy + (int) (Math.sin(a1) * radius);
            // Each sample is a 2×2 square around the computed point.
            graphics.fill(px - 1, py - 1, px + 1, py + 1, color);
        }
    }
}
