/*
 * Draws a bordered, padded graph panel from a series of floats, choosing line, bar, gauge or
 * numeric drawing from the display settings. Callers push the data, settings and metric type
 * through setters, and each frame reads those fields fresh. Each frame paints the background and a
 * one-pixel border, then hands drawing to GraphRenderer in a fixed order: grid, chart, axes, then
 * the min/max/avg overlay. An empty series shows a centered placeholder instead of any chart.
 */
package com.alsator.gui.widgets;

import com.alsator.data.MetricType;
import com.alsator.display.StatsColorScheme;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.renderer.GraphRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Simple graph display widget.
 * Renders stats using GraphRenderer's draw primitives.
 */
@OnlyIn(Dist.CLIENT)
public class GraphWidget extends AbstractWidget {
    /**
     * Series drawn each frame; the setters never leave it null, and gauge and numeric modes treat
     * its last element as the current value.
     */
    private float[] data;
    private StatsDisplaySettings settings;
    private MetricType metricType = MetricType.GENERIC;

    public GraphWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
        // Default settings let the widget render before setSettings is ever called.
        this.settings = new StatsDisplaySettings();
        this.data = new float[0];
    }

    public void setData(float[] data) {
        // The array is kept as passed, not copied, so later changes made by the caller show on the
        // next frame.
        this.data = data != null ? data : new float[0];
    }

    public void setSettings(StatsDisplaySettings settings) {
        this.settings = settings;
    }

    public void setMetricType(MetricType metricType) {
        this.metricType = metricType;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        StatsColorScheme scheme = settings.getColorScheme();
        int bg = scheme.getBackgroundColor();

        // Background
        graphics.fill(getX(), getY(), getX() + width, getY() + height, bg);

        // Border
        int border = scheme.getTextColor();
        // The four one-pixel strips are top, bottom, left and right, painted over the background
        // in the text color.
        graphics.fill(getX(), getY(), getX() + width, getY() + 1, border);
        graphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, border);
        graphics.fill(getX(), getY(), getX() + 1, getY() + height, border);
        graphics.fill(getX() + width - 1, getY(), getX() + width, getY() + height, border);

        // The plot area sits 4 pixels inside the border; a 100x60 widget gives a 92x52 area
        // starting at (x+4, y+4).
        int pad = 4;
        int graphX = getX() + pad;
        int graphY = getY() + pad;
        int graphW = width - pad * 2;
        int graphH = height - pad * 2;

        // A widget 8 pixels or smaller on either side has no plot area, so only the background and
        // border are drawn.
        if (graphW <= 0 || graphH <= 0) return;
        if (data == null || data.length == 0) {
            graphics.drawCenteredString(Minecraft.getInstance().font,
                "No data available",
                getX() + width / 2,
                getY() + height / 2 - 4,
                0xFF666666);
            return;
        }

        // Grid
        if (settings.showGrid()) {
            GraphRenderer.drawGrid(graphics, graphX, graphY, graphW, graphH, 4,
                scheme.getGridColor());
        }

        int lineColor = settings.getEffectiveLineColor();

        switch (settings.getGraphType()) {
            case LINE_CHART -> {
                // A line chart needs two points to connect, so a single sample draws no chart,
                // only grid, axes and background.
                if (data.length >= 2) {
                    GraphRenderer.drawLineChart(graphics, data, lineColor, graphX, graphY, graphW, graphH);
                }
            }
            case BAR_CHART -> {
                if (data.length > 0) {
                    GraphRenderer.drawBarChart(graphics, data, lineColor, graphX, graphY, graphW, graphH);
                }
            }
            case GAUGE -> {
                // The gauge shows the newest sample against 120% of the largest sample; for data
                // {10, 40, 25} the current value is 25, max is 40 and the scale is 48, and a 92x52
                // area gives radius 52/2-2 = 24.
                float current = data.length > 0 ? data[data.length - 1] : 0;
                // auto max from data
                float max = 0;
                // Max starts at 0, so negative samples never raise it, and an all-negative or
                // all-zero series falls back to a scale of 100 * 1.2 = 120.
                for (float v : data) max = Math.max(max, v);
                if (max <= 0) max = 100;
                GraphRenderer.drawGauge(graphics, current, max * 1.2f, lineColor,
                    graphX + graphW / 2, graphY + graphH / 2,
                    Math.min(graphW, graphH) / 2 - 2);
            }
            case NUMERIC -> {
                float val = data.length > 0 ? data[data.length - 1] : 0;
                // Numeric mode shows only the newest sample, labelled with the metric's unit.
                GraphRenderer.drawNumeric(graphics, val, metricType.getUnit(), lineColor,
                    graphX, graphY, graphW, graphH);
            }
        }

        // Axes
        if (settings.showAxisLabels()) {
            // Axes are drawn after the chart so their labels sit on top of it.
            GraphRenderer.drawAxes(graphics, "Time", metricType.getUnit(),
                graphX, graphY, graphW, graphH, scheme.getTextColor());
        }

        // Min/Max/Avg
        if (settings.showMinMaxAvg() && data.length >= 2) {
            // The overlay needs two or more samples; for {2, 4, 9} it gives min 2, max 9, avg 5,
            // and a flat series whose range is within 0.001 draws nothing.
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE, sum = 0;
            for (float v : data) { min = Math.min(min, v); max = Math.max(max, v); sum += v; }
            float avg = sum / data.length;
            if (max - min > 0.001f) {
                GraphRenderer.drawMinMaxAvg(graphics, min, max, avg, graphX, graphY, graphW, graphH,
                    min, max, scheme.getTextColor());
            }
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        // Narration uses the default button text, which here is the empty message given to the
        // constructor.
        defaultButtonNarrationText(narration);
    }
}
