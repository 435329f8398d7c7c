/*
 * Draws statistics pages pixel by pixel into a NativeImage for Stats Display panels and
 * Holographic Projectors. renderPage and renderProjectorPage paint the background and border, work
 * out an inset content rectangle, and then either hand the whole page to one full-page renderer or
 * stack a header, a graph area and a page-dot footer. Every public drawing call takes ARGB colours
 * and converts them with BitmapFont.argbToAbgr before setPixelRGBA, because NativeImage stores
 * pixels in ABGR order. The pixel helpers clip to the image, so callers may pass rectangles that
 * run off the edge. Nothing is kept between calls; later steps simply paint over earlier ones, so
 * the order of calls decides what ends up on top.
 */
package com.alsator.renderer;

import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.Annotation;
import com.alsator.data.AnnotationManager;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.display.StatsDisplaySettings.GraphType;
import com.alsator.efficiency.EfficiencyDimension;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.efficiency.GradeHistory;
import com.alsator.prediction.LinearRegression;
import com.alsator.prediction.PredictionEngine;
import com.alsator.prediction.PredictionFormatter;
import com.alsator.prediction.PredictionResult;
import com.alsator.renderer.instrument.InstrumentRenderDispatcher;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders Create-styled graph pages directly into NativeImage objects for both Stats Displays and Holographic Projectors.
 */
@OnlyIn(Dist.CLIENT)
public final class TextureGraphRenderer {

    /**
     * Only static members exist, so instances are never needed.
     */
    private TextureGraphRenderer() {}

    /**
     * Paints one full panel page. Layers go down in a fixed order: background, theme border,
     * optional CREATE decoration, alert inset, then content. The graph types that read panel-wide
     * data return early before the channel is checked for samples. Only the single-channel graph
     * types need firstChannel and a non-empty store. pageChannelIdx picks the line colour, and
     * pageNumber/totalPages drive the footer dots.
     */
    public static void renderPage(NativeImage img, StatsDisplayPanelBE panel,
                                   StatsDisplayPanelBE.DataChannel firstChannel,
                                   int pageChannelIdx, int pageNumber, int totalPages) {
        int w = img.getWidth();
        int h = img.getHeight();
        StatsDisplaySettings settings = panel.getSettings();
        DisplayTheme theme = settings.getDisplayTheme();
        GraphType graphType = settings.getGraphType();

        // 1. Full background fill (edge-to-edge) based on theme
        fillRect(img, 0, 0, w, h, theme.graphBg);

        // 2. Thin theme-colored border
        drawBorder(img, 0, 0, w, h, 2, theme.border);

        // CREATE theme decoration
        if (theme == DisplayTheme.CREATE) {
            // Uses the same inset as the content rectangle computed further down, so the
            // decoration sits exactly behind the content area.
            int pad = Math.max(3, w / 64);
            CreateThemeDecorator.decorate(img, theme.graphBg, pad + 2, pad + 2, w - 2 * (pad + 2), h - 2 * (pad + 2));
        }

        // 3. Alert flash — red inset border
        if (firstChannel != null && firstChannel.isAlertTriggered()) {
            // The rectangle starts one pixel in and is two pixels thick. It covers the inner row
            // of the two-pixel theme border and adds one more row inside it, so the red frame
            // stays visible against any theme border colour.
            drawBorder(img, 1, 1, w - 2, h - 2, 2, 0xFFFF2222);
        }

        // Padding grows with width but never drops below 3. For w = 512, padding = max(3, 8) = 8,
        // so the content starts at 10 and contentW = 512 - 20 = 492.
        int padding = Math.max(3, w / 64);
        int contentX = padding + 2;
        int contentY = padding + 2;
        int contentW = w - 2 * (padding + 2);
        int contentH = h - 2 * (padding + 2);

        // EFFICIENCY full-page overlay
        if (graphType == GraphType.EFFICIENCY) {
            // This branch reads panel-level efficiency data, not the first channel, so it is drawn
            // even when firstChannel is null or empty.
            renderEfficiencyFullPage(img, panel, contentX, contentY, contentW, contentH, theme);
            return;
        }

        if (graphType == GraphType.TOPOLOGY) {
            // The header height is passed back so the topology graph starts below it. The extra 2
            // px gap above and the 4 px taken from the height keep a margin on both sides.
            int headerH = renderTopologyHeader(img, contentX, contentY, contentW, theme, img.getWidth());
            int graphY = contentY + headerH + 2;
            int graphH = contentH - headerH - 4;
            renderGraph(img, firstChannel, pageChannelIdx, graphType, contentX, graphY, contentW, graphH, theme, settings);
            return;
        }

        // Full-page specialized train map
        if (graphType == GraphType.TRAIN_MAP) {
            // The quality setting only chooses between the two train-map renderers. Both get the
            // full content rectangle and return before any header or footer is drawn.
            if (settings.getTrainMapRenderQuality() == com.alsator.display.StatsDisplaySettings.TrainMapRenderQuality.HIGH) {
                TrainMapPanelRenderer.renderHighQualityTrainMap(img, panel, contentX, contentY, contentW, contentH, theme, settings);
            } else {
                TrainMapPanelRenderer.renderTrainMap(img, panel, contentX, contentY, contentW, contentH, theme, settings);
            }
            return;
        }

        if (graphType == GraphType.PRODUCTION) {
            renderPanelProductionSummary(img, panel, contentX, contentY, contentW, contentH, theme, settings);
            return;
        }
        if (graphType == GraphType.CAPACITY) {
            renderPanelCapacityAll(img, panel, contentX, contentY, contentW, contentH, theme, settings);
            return;
        }
        if (graphType == GraphType.INVENTORY_STATUS) {
            renderPanelInventoryStatus(img, panel, contentX, contentY, contentW, contentH, theme, settings);
            return;
        }
        if (graphType == GraphType.FACTORY_STATUS) {
            renderPanelFactoryStatus(img, panel, contentX, contentY, contentW, contentH, theme, settings);
            return;
        }

        // Full-page Analog Gauge (if no channel, show standard NO DATA message)
        if (graphType == GraphType.ANALOG_GAUGE) {
            if (firstChannel != null) {
                InstrumentRenderDispatcher.renderAnalogPanel(img, panel, firstChannel, contentX, contentY, contentW, contentH, theme, settings, pageNumber, totalPages);
            } else {
                renderNoData(img, panel, contentX, contentY, contentW, contentH, theme);
            }
            return;
        }

        // This sample check comes after every full-page type on purpose. Those pages aggregate
        // many channels and must still draw when the first channel has nothing.
        if (firstChannel == null || firstChannel.getStore().getSampleCount() == 0) {
            renderNoData(img, panel, contentX, contentY, contentW, contentH, theme);
            return;
        }

        // 4. Header bar
        int headerH = renderHeader(img, panel, firstChannel, contentX, contentY, contentW, theme, settings);

        // 5. Page dots (fixed footer zone, NOT overlaying graph)
        int footerH = 0;
        if (totalPages > 1) {
            // The footer is reserved only when paging is needed. For h = 256 it is max(6, 256/32)
            // = 8 px tall, and the dots are centred in that strip at the bottom of the content
            // area.
            footerH = Math.max(6, h / 32);
            renderPageDots(img, pageNumber, totalPages, contentX, contentY + contentH - footerH, contentW, footerH, theme);
        }

        // 6. Graph area (fills space between header and dots)
        int graphY = contentY + headerH + 2;
        // The graph height subtracts the header, the footer and 4 px of gaps (2 below the header,
        // 2 above the footer). A taller header therefore shrinks the plot rather than overlapping
        // it.
        int graphH = contentH - headerH - footerH - 4;

        if (graphType == GraphType.CAPACITY) {
            renderPanelCapacity(img, panel, firstChannel, contentX, graphY, contentW, graphH, theme, settings);
        } else {
            renderGraph(img, firstChannel, pageChannelIdx, graphType, contentX, graphY, contentW, graphH, theme, settings);
        }

        // 6b. Annotation markers and region shading (drawn after graph, before value overlay)
        renderAnnotations(img, panel, firstChannel, contentX, graphY, contentW, graphH, theme,
                          getTextScale(img.getWidth()), settings);

        // 7. Value overlay watermark
        if (settings.showValueOverlay()) {
            TimeSeriesStore store = firstChannel.getStore();
            String overlayVal = firstChannel.getLabel() + ": " +
                    store.getMetricType().formatValue(store.getLatestValue());
            // Reduce overlay scale to fit within panel
            int overlayScale = Math.max(1, Math.min(2, contentW / 120));
            overlayScale = fitScale(overlayVal, contentW - 4, overlayScale);
            int textH = BitmapFont.textHeight(overlayScale);
            int centerY = graphY + graphH / 2 - textH / 2 - 2;

            // Solid background band behind text for readability
            int bandColor = BitmapFont.argbToAbgr(0xCC000000 | (theme.graphBg & 0xFFFFFF));
            // Each pixel is bounds-checked here because this loop writes with setPixelRGBA
            // directly instead of going through fillRect's clipping.
            for (int by = centerY; by < centerY + textH + 4; by++) {
                for (int bx = contentX; bx < contentX + contentW; bx++) {
                    if (bx >= 0 && bx < img.getWidth() && by >= 0 && by < img.getHeight()) {
                        img.setPixelRGBA(bx, by, bandColor);
                    }
                }
            }

            BitmapFont.drawCentered(img, overlayVal, contentX, centerY + 2, contentW, theme.text, overlayScale);
        }
    }

    /**
     * Projector version of a page: same background, border and inset maths, but no alert frame, no
     * full-page types and no annotations. The projector channel is wrapped in a panel DataChannel
     * via ofStore so renderGraph and its chart renderers can be reused unchanged.
     */
    public static void renderProjectorPage(NativeImage img, HolographicProjectorBE.DataChannel channel, int channelIdx, int pageNum, int totalPages, DisplayTheme theme, StatsDisplaySettings settings) {
        int w = img.getWidth();
        int h = img.getHeight();

        // Background
        fillRect(img, 0, 0, w, h, theme.graphBg);
        drawBorder(img, 0, 0, w, h, 2, theme.border);

        // CREATE theme decoration
        if (theme == DisplayTheme.CREATE) {
            int pad = Math.max(3, w / 64);
            CreateThemeDecorator.decorate(img, theme.graphBg, pad + 2, pad + 2, w - 2 * (pad + 2), h - 2 * (pad + 2));
        }

        int padding = Math.max(3, w / 64);
        int contentX = padding + 2;
        int contentY = padding + 2;
        int contentW = w - 2 * (padding + 2);
        int contentH = h - 2 * (padding + 2);

        if (channel == null || channel.getStore().getSampleCount() == 0) {
            int scale = getTextScale(w);
            // With no samples only a centred "No Data" line is drawn. No header or footer is
            // reserved.
            BitmapFont.drawCentered(img, "No Data", contentX, contentY + contentH / 2 - BitmapFont.textHeight(scale) / 2, contentW, theme.dim, scale);
            return;
        }

        // The wrapper shares the projector channel's id, label and store. The chart renderers read
        // only these, plus alert state for gauge and numeric colouring.
        StatsDisplayPanelBE.DataChannel virtualChannel = StatsDisplayPanelBE.DataChannel.ofStore(channel.getId(), channel.getLabel(), channel.getStore());

        // Header
        int scale = getTextScale(w);
        // The projector header is a single text row: label on the left, value and trend arrow on
        // the right. It is therefore shorter than the panel header.
        int headerH = BitmapFont.textHeight(scale) + 2;
        TimeSeriesStore store = channel.getStore();
        String val = store.getMetricType().formatValue(store.getLatestValue());
        String arrow = getTrendArrow(store, settings);
        // The label is truncated to half the content width so it cannot run into the right-aligned
        // value.
        BitmapFont.drawString(img, truncate(channel.getLabel(), contentW / 2, scale), contentX, contentY, theme.text, scale);
        BitmapFont.drawRight(img, val + " " + arrow, contentX + contentW, contentY, theme.border, scale);

        int footerH = 0;
        if (totalPages > 1) {
            footerH = Math.max(6, h / 32);
            renderPageDots(img, pageNum, totalPages, contentX, contentY + contentH - footerH, contentW, footerH, theme);
        }

        // A 4 px gap below the header, plus the footer and a 2 px bottom margin, are taken from
        // the graph height.
        int graphY = contentY + headerH + 4;
        int graphH = contentH - headerH - 4 - footerH - 2;

        // Below 8 px there is no useful plot, so the page is left with only the header and dots.
        if (graphH < 8) return;

        // Render the appropriate graph
        renderGraph(img, virtualChannel, channelIdx, settings.getGraphType(), contentX, graphY, contentW, graphH, theme, settings);
    }

    // ========== Header ==========

    /**
     * Renders the header: source label on its own row, then the metric label
     * on the left half and the current value on the right half. Both halves
     * are independently scale-fitted so neither text can bleed into the other.
     * @return height consumed by the header
     */
    public static int renderHeader(NativeImage img, StatsDisplayPanelBE panel,
                                    StatsDisplayPanelBE.DataChannel channel,
                                    int x, int y, int w, DisplayTheme theme,
                                    StatsDisplaySettings settings) {
        // Source label text is fitted separately from the metric row. A long source name only
        // shrinks itself and never the value beside it.
        int baseScale = getTextScale(img.getWidth());

        // Row 1: Source label (own line if available)
        String srcLabel = "";
        // The source label comes from the registry entry whose key equals the source id taken
        // from the channel id.
        String chId = channel.getId();
        for (var entry : panel.getSourceRegistry().entrySet()) {
            if (entry.getKey().equals(StatsDisplaySettings.extractSourceId(chId))) {
                srcLabel = entry.getValue().getDisplayLabel();
                break;
            }
        }
        // When no registry entry matches, the panel's source type is used instead.
        if (srcLabel.isEmpty()) srcLabel = panel.getSourceType();

        if (!srcLabel.isEmpty()) {
            int labelScale = fitScale(srcLabel, w, baseScale);
            BitmapFont.drawString(img, truncate(srcLabel, w, labelScale), x, y, theme.border, labelScale);
        }

        // Row 2: Metric label (left) + live value (right)
        int lineH = srcLabel.isEmpty() ? BitmapFont.textHeight(fitScale(" ", w, baseScale)) + 2
                                       : BitmapFont.textHeight(fitScale(srcLabel, w, baseScale)) + 2;
        String leftText = channel.getLabel();
        TimeSeriesStore store = channel.getStore();
        String rightText = store.getMetricType().formatValue(store.getLatestValue()) + " " + getTrendArrow(store, settings);
        // The live value uses the first channel colour, or red while the channel's alert is
        // triggered.
        int rightColor = CHANNEL_COLORS[0];
        if (channel.isAlertTriggered()) rightColor = 0xFFFF4444;

        int halfW = w / 2;
        // Each half is fitted on its own. A long metric label drops to scale 1 while a short value
        // can stay at the base scale.
        int leftScale = fitScale(leftText, halfW, baseScale);
        int rightScale = fitScale(rightText, halfW, baseScale);

        int leftY = y + lineH;
        BitmapFont.drawString(img, truncate(leftText, halfW, leftScale), x, leftY, theme.text, leftScale);
        BitmapFont.drawRight(img, rightText, x + w, leftY, rightColor, rightScale);

        int row2H = Math.max(BitmapFont.textHeight(leftScale), BitmapFont.textHeight(rightScale));
        // The returned height is row 1, plus the taller of the two row-2 texts, plus 4 px of
        // spacing.
        return lineH + row2H + 4;
    }

    private static int renderTopologyHeader(NativeImage img, int x, int y, int w, DisplayTheme theme, int referenceWidth) {
        int scale = getTextScale(referenceWidth);
        // The returned height is text height plus 4 px in total: 2 px inside and 2 px added on
        // return.
        int headerH = BitmapFont.textHeight(scale) + 2;
        BitmapFont.drawString(img, "Network Topology", x, y, theme.border, scale);
        return headerH + 2;
    }

    // ========== Graph Dispatch ==========

    public static void renderGraph(NativeImage img, StatsDisplayPanelBE.DataChannel channel,
                                    int channelIdx, GraphType graphType,
                                    int x, int y, int w, int h,
                                    DisplayTheme theme, StatsDisplaySettings settings) {
        // A null type draws nothing. INVENTORY_STATUS and FACTORY_STATUS are handled as full pages
        // by renderPage, so here they do nothing as well.
        if (graphType == null) return;
        switch (graphType) {
            case LINE_CHART -> renderLineChart(img, channel, channelIdx, x, y, w, h, theme, settings);
            case BAR_CHART -> renderBarChart(img, channel, channelIdx, x, y, w, h, theme, settings);
            case GAUGE -> renderGauge(img, channel, channelIdx, x, y, w, h, theme, settings);
            case NUMERIC -> renderNumeric(img, channel, channelIdx, x, y, w, h, theme, settings);
            case CAPACITY -> renderCapacity(img, channel, x, y, w, h, theme, settings);
            case PRODUCTION -> renderProduction(img, channel, x, y, w, h, theme, settings);
            case INVENTORY_STATUS -> {}
            case FACTORY_STATUS -> {}
            case TOPOLOGY -> TopologyRenderer.renderTopology(img, x, y, w, h, theme, settings);
            default -> {}
        }
    }

    // ========== Line Chart with Axis Labels ==========

    private static void renderLineChart(NativeImage img, StatsDisplayPanelBE.DataChannel channel,
                                         int channelIdx, int x, int y, int w, int h, DisplayTheme theme,
                                         StatsDisplaySettings settings) {
        // Plots the visible samples as an anti-aliased line. It picks a value range by metric
        // type, rounds it to nice axis bounds, and optionally extends the x axis with a regression
        // forecast. Axis labels, min/max/avg text and the prediction badge are drawn last so they
        // sit above the line.
        TimeSeriesStore store = channel.getStore();
        float[] data = getVisibleData(store, settings);
        // At least two points are needed for one segment. With fewer, the area stays blank apart
        // from the background.
        if (data.length < 2) return;

        int scale = getTextScale(img.getWidth());
        int color = CHANNEL_COLORS[channelIdx % CHANNEL_COLORS.length];

        // When labels are shown, the y-axis gutter is a sixth of the width but at least 30 px, and
        // the x-axis strip is one text row plus 4 px. Without labels only thin 4 px and 2 px
        // margins remain.
        int axisW = settings.showAxisLabels() ? Math.max(30, w / 6) : 4;
        int axisH = settings.showAxisLabels() ? BitmapFont.textHeight(scale) + 4 : 2;

        int plotX = x + axisW;
        int plotY = y;
        int plotW = w - axisW - 2;
        int plotH = h - axisH - 2;

        // Find min/max
        float dataMin = Float.MAX_VALUE, dataMax = -Float.MAX_VALUE;
        for (float v : data) {
            dataMin = Math.min(dataMin, v);
            dataMax = Math.max(dataMax, v);
        }

        MetricType metric = store.getMetricType();
        float rangeStart, rangeEnd;
        // Percentages are pinned to 0..100 whatever the data. STRESS_SU starts at zero and scales
        // to at least 5000. With dataMax = 2000, maxForScale = 5000 and rangeEnd = 5000 + 750 =
        // 5750.
        if (metric == MetricType.STRESS_PERCENT || metric == MetricType.FILL_LEVEL) {
            rangeStart = 0;
            rangeEnd = 100;
        } else if (metric == MetricType.STRESS_SU) {
            rangeStart = 0;
            float maxForScale = Math.max(5000.0f, dataMax);
            rangeEnd = maxForScale + (maxForScale - rangeStart) * 0.15f;
        } else {
            float range = dataMax - dataMin;
            // Flat data gets a synthetic range of 10% of its magnitude, at least 1. For a constant
            // 50, range = 5 and pad = 0.75, giving 49.25..50.75. Non-negative data never gets a
            // negative start.
            if (range < 0.001f) range = Math.max(1, Math.abs(dataMin) * 0.1f);
            float pad = range * 0.15f;
            rangeStart = dataMin - pad;
            rangeEnd = dataMax + pad;
            if (dataMin >= 0 && rangeStart < 0) rangeStart = 0;
        }

        float axisMin;
        float axisMax;
        // Auto-scale rounds the range outward to multiples of a nice step. Taking 0..5750: step =
        // niceNumber(1437.5) = 1000, so the axis is 0..6000. A collapsed axis gets one extra step
        // so the range stays positive.
        if (settings.isAutoScale()) {
            float span = rangeEnd - rangeStart;
            float step = niceNumber(span / 4.0f);
            axisMin = (float) (Math.floor(rangeStart / step) * step);
            axisMax = (float) (Math.ceil(rangeEnd / step) * step);
            if (dataMin >= 0 && axisMin < 0) axisMin = 0;
            if (axisMax <= axisMin) axisMax = axisMin + step;
        } else {
            axisMin = 0;
            float manualMax = Math.max(rangeEnd, dataMax * 1.10f);
            if (manualMax <= 0) manualMax = 1;
            float step = niceNumber(manualMax / 4.0f);
            axisMax = (float) (Math.ceil(manualMax / step) * step);
            if (axisMax <= 0) axisMax = step;
        }

        // Grid lines
        if (settings.showGrid()) {
            drawGrid(img, plotX, plotY, plotW, plotH, 4, 6, theme.grid);
        }

        // Border
        drawHLine(img, plotX, plotY + plotH, plotW, theme.dim);
        drawVLine(img, plotX, plotY, plotH, theme.dim);

        // Compute prediction sample count
        PredictionResult prediction = null;
        int predictionSamples = 0;
        if (settings.isPredictionEnabled()) {
            // The wall clock is turned into a tick count at 50 ms per tick, the game's 20 ticks
            // per second.
            long currentTick = System.currentTimeMillis() / 50;
            // NaN tells the prediction engine there is no alert threshold, so no time-to-threshold
            // is computed against one.
            double alertThreshold = channel.isAlertEnabled() ? channel.getAlertThreshold() : Double.NaN;
            prediction = PredictionEngine.computePrediction(
                    channel.getId(),
                    store,
                    store.getMetricType(),
                    store.getPredictionConfig(),
                    settings,
                    currentTick,
                    alertThreshold);
            if (prediction != null && prediction.isRenderable()) {
                predictionSamples = prediction.predictionSamples();
            }
        }

        // This is the x-axis divisor in samples. Without a forecast, the last point lands on the
        // right edge. With 60 samples and 20 predicted samples it is 79, so "now" sits at 59/79 of
        // plotW and the forecast fills the rest. Two or more samples keep it at least 1.
        int effectiveMaxSamples = predictionSamples > 0 ? data.length + predictionSamples - 1 : data.length - 1;

        // Data line with anti-aliasing
        float range = axisMax - axisMin;
        for (int i = 0; i < data.length - 1; i++) {
            int x0 = plotX + (int) ((float) i / effectiveMaxSamples * plotW);
            // Values outside the axis are clamped to the plot edge instead of being drawn outside
            // it.
            float norm0 = Math.max(0, Math.min(1, (data[i] - axisMin) / range));
            int y0 = plotY + plotH - (int) (norm0 * plotH);

            int x1 = plotX + (int) ((float) (i + 1) / effectiveMaxSamples * plotW);
            float norm1 = Math.max(0, Math.min(1, (data[i + 1] - axisMin) / range));
            int y1 = plotY + plotH - (int) (norm1 * plotH);

            drawLineAA(img, x0, y0, x1, y1, color);
        }

        // Prediction overlay
        if (prediction != null && predictionSamples > 0) {
            // Draw confidence band first (behind solid line)
            renderConfidenceBand(img, prediction, data, plotX, plotY, plotW, plotH, axisMin, axisMax, color, predictionSamples,
                    store.getPredictionConfig().getTCritical());

            // "Now" divider
            int nowX = plotX + (int) ((double) (data.length - 1) / effectiveMaxSamples * plotW);
            int dividerColor = withAlpha(theme.accent, 0x88);
            drawDashedLine(img, nowX, plotY, nowX, plotY + plotH, dividerColor, 3, 2);

            // Prediction dashed line
            renderPredictionLine(img, prediction, data, plotX, plotY, plotW, plotH, axisMin, axisMax, color, predictionSamples);
        }

        // Y-axis labels
        if (settings.showAxisLabels()) {
            int numLabels = 5;
            for (int i = 0; i < numLabels; i++) {
                // Five labels run from axisMax at the top to axisMin at the bottom. For 0..6000
                // they read 6.0k, 4.5k, 3.0k, 1.5k and 0, each centred on its grid height.
                float val = axisMax - (i / (float) (numLabels - 1)) * range;
                String label = formatCompact(val, range);
                int labelY = plotY + (int) ((i / (float) (numLabels - 1)) * plotH) - BitmapFont.textHeight(scale) / 2;
                BitmapFont.drawRight(img, label, plotX - 2, labelY, theme.dim, scale);
            }
        }

        // X-axis labels
        if (settings.showAxisLabels()) {
            // The sample interval is converted to seconds at 20 ticks per second. With 120 samples
            // at 20 ticks, totalTime = 119 s. That gives "now" on the right, "59" in the middle
            // (over 30 s) and "1m59" on the left (over 60 s).
            float intervalSec = store.getSampleIntervalTicks() / 20f;
            float totalTime = Math.max(0, data.length - 1) * intervalSec;
            int labelY = plotY + plotH + 2;

            BitmapFont.drawRight(img, "now", plotX + plotW, labelY, theme.dim, scale);

            if (totalTime > 30) {
                BitmapFont.drawCentered(img, formatTimeLabel(totalTime / 2), plotX, labelY, plotW, theme.dim, scale);
            }
            if (totalTime > 60) {
                BitmapFont.drawString(img, formatTimeLabel(totalTime), plotX, labelY, theme.dim, scale);
            }
        }

        // Min/Max/Avg stats
        if (settings.showMinMaxAvg() && data.length > 5) {
            String stats = "Min:" + formatCompact(dataMin, 0)
                    + " Max:" + formatCompact(dataMax, 0)
                    + " Avg:" + formatCompact(average(data), 0);
            if (BitmapFont.measureString(stats, scale) > plotW - 2) {
                stats = "Lo:" + formatCompact(dataMin, 0)
                        + " Hi:" + formatCompact(dataMax, 0)
                        + " Avg:" + formatCompact(average(data), 0);
            }
            if (BitmapFont.measureString(stats, scale) > plotW - 2) {
                stats = "Avg:" + formatCompact(average(data), 0);
            }
            BitmapFont.drawRight(img, stats,
                    plotX + plotW - 1, plotY + plotH - BitmapFont.textHeight(scale) - 1,
                    withAlpha(theme.dim, 0xAA), scale);
        }

        // Prediction badge (top-right corner)
        if (prediction != null) {
            // The R² badge needs a renderable prediction. The time-to-threshold warning is checked
            // separately and can appear even when the forecast line is not drawn.
            if (prediction.isRenderable()) {
                String badge = PredictionFormatter.formatRSquared(prediction);
                int badgeColor = PredictionFormatter.getRSquaredColor(prediction.rSquared());
                BitmapFont.drawRight(img, badge, plotX + plotW - 1, plotY + 1, badgeColor, scale);
            }

            // Time-to-threshold warning
            if (prediction.hasTimeWarning()) {
                String warning = PredictionFormatter.formatCompact(prediction);
                // The warning sits three text rows above the plot bottom, so it clears the
                // min/max/avg line drawn one row up.
                int warningY = plotY + plotH - BitmapFont.textHeight(scale) * 3 - 3;
                BitmapFont.drawCentered(img, warning, plotX, warningY, plotW, 0xFFFFCC00, scale);
            }
        }
    }

    /**
     * Draws a dashed prediction line from (n-1, y_hat(n-1)) to (n+predictionSamples-1, y_hat(n+predictionSamples-1)).
     * Uses the same coordinate mapping as the data line. Clamps predicted values to [axisMin, axisMax].
     */
    private static void renderPredictionLine(NativeImage img, PredictionResult prediction, float[] data,
                                              int plotX, int plotY, int plotW, int plotH,
                                              float axisMin, float axisMax, int lineColor, int predictionSamples) {
        // maxSamples must equal the line chart's effectiveMaxSamples so the dashes start exactly
        // at the last data point.
        int n = data.length;
        int maxSamples = n + predictionSamples - 1;
        float range = axisMax - axisMin;
        // With a near-zero range, the division in the y mapping would blow up, so nothing is
        // drawn.
        if (range < 0.001f) return;

        if (predictionSamples < 1) return;
        int color = withAlpha(lineColor, 0xCC);

        // Sample prediction at intermediate points
        int steps = Math.max(1, Math.min(predictionSamples, plotW / 2));
        int phase = 0;
        for (int s = 0; s < steps; s++) {
            double localX0 = (n - 1) + (double) s * predictionSamples / steps;
            double localX1 = (n - 1) + (double) (s + 1) * predictionSamples / steps;

            double pred0 = prediction.slope() * localX0 + prediction.intercept();
            double pred1 = prediction.slope() * localX1 + prediction.intercept();

            // Clamp to axis range
            pred0 = Math.max(axisMin, Math.min(axisMax, pred0));
            pred1 = Math.max(axisMin, Math.min(axisMax, pred1));

            int x0 = plotX + (int) (localX0 / maxSamples * plotW);
            int y0 = plotY + plotH - (int) ((pred0 - axisMin) / range * plotH);
            int x1 = plotX + (int) (localX1 / maxSamples * plotW);
            int y1 = plotY + plotH - (int) ((pred1 - axisMin) / range * plotH);

            // Clamp to plot bounds
            x0 = Math.max(plotX, Math.min(plotX + plotW, x0));
            x1 = Math.max(plotX, Math.min(plotX + plotW, x1));
            y0 = Math.max(plotY, Math.min(plotY + plotH, y0));
            y1 = Math.max(plotY, Math.min(plotY + plotH, y1));

            // The dash phase carries over from each segment into the next.
            phase = drawDashedLine(img, x0, y0, x1, y1, color, 4, 3, phase);
        }
    }

    /**
     * Draws a semi-transparent confidence band around the prediction line.
     * The band extends ±margin(x) from the predicted value at each pixel column in prediction territory.
     */
    private static void renderConfidenceBand(NativeImage img, PredictionResult prediction, float[] data,
                                              int plotX, int plotY, int plotW, int plotH,
                                              float axisMin, float axisMax,
                                              int lineColor, int predictionSamples, double tCritical) {
        // Fills, column by column, the area between the forecast plus and minus the
        // prediction-interval half-width. It uses the same sample-index mapping as the forecast
        // line.
        int n = data.length;
        int maxSamples = n + predictionSamples - 1;
        float range = axisMax - axisMin;
        if (range < 0.001f) return;

        // 0x30 is about 19% opacity, so grid lines and the data line behind the band stay
        // readable.
        int alpha = 0x30; // ~19% alpha for the fill
        int bandColor = withAlpha(lineColor, alpha);

        int imgW = img.getWidth();
        int imgH = img.getHeight();

        // Build a lightweight RegressionCoefficients from the PredictionResult
        PredictionResult pr = prediction;
        // The regression values stored in the prediction result are repacked into
        // RegressionCoefficients so LinearRegression.predictionIntervalHalfWidth can compute the
        // margin.
        LinearRegression.RegressionCoefficients coeffs = new LinearRegression.RegressionCoefficients(
            pr.slope(), pr.intercept(), pr.rSquared(), pr.standardError(),
            pr.Sxx(), pr.xBar(), pr.sampleCount());

        // For each pixel column in the prediction territory, compute margin and fill
        int startLocalX = n - 1;
        // The band starts at the "now" column and runs to the plot's right edge.
        int startPx = plotX + (int) ((double) startLocalX / maxSamples * plotW);
        int endPx = plotX + plotW; // extend to right edge of plot

        for (int px = startPx; px < endPx; px++) {
            if (px >= imgW) break;
            // Pixel columns are turned back into fractional sample indices. With plotW = 400 and
            // maxSamples = 79, a column 300 px into the plot maps to localX = 59.25.
            double localX = (double) (px - plotX) / plotW * maxSamples;

            // Interpolate predicted y at this x
            double predY = pr.slope() * localX + pr.intercept();

            double margin = LinearRegression.predictionIntervalHalfWidth(coeffs, localX, tCritical);
            double bandTop = predY + margin;
            double bandBottom = predY - margin;

            // Clamp to axis range
            bandTop = Math.max(axisMin, Math.min(axisMax, bandTop));
            bandBottom = Math.max(axisMin, Math.min(axisMax, bandBottom));

            int yTop = plotY + plotH - (int) ((bandTop - axisMin) / range * plotH);
            int yBot = plotY + plotH - (int) ((bandBottom - axisMin) / range * plotH);

            // Clamp to plot bounds
            yTop = Math.max(plotY, Math.min(plotY + plotH, yTop));
            yBot = Math.max(plotY, Math.min(plotY + plotH, yBot));

            int yStart = Math.min(yTop, yBot);
            int yEnd = Math.max(yTop, yBot);

            // Every pixel between the clamped top and bottom is blended, not overwritten, so the
            // data underneath shows through.
            for (int py = yStart; py <= yEnd; py++) {
                if (py < 0 || py >= imgH || px < 0) continue;
                int composite = blendPixelAbgr(img, px, py, bandColor);
                img.setPixelRGBA(px, py, composite);
            }
        }
    }

    /**
     * Blends an ARGB color (with alpha) over an existing pixel in ABGR format and returns the ABGR result.
     */
    private static int blendPixelAbgr(NativeImage img, int x, int y, int argbColor) {
        // Both colours are split into their four bytes. Each of the three colour bytes is mixed as
        // overlay × a + existing × (255 - a), divided by 255. The resulting alpha is the larger of
        // the two alphas, so the pixel never becomes more transparent.
        int overlayAbgr = BitmapFont.argbToAbgr(argbColor);
        int existingAbgr = img.getPixelRGBA(x, y);

        int oA = (overlayAbgr >> 24) & 0xFF;
        int oB = overlayAbgr & 0xFF;
        int oG = (overlayAbgr >> 8) & 0xFF;
        int oR = (overlayAbgr >> 16) & 0xFF;

        int eA = (existingAbgr >> 24) & 0xFF;
        int eB = existingAbgr & 0xFF;
        int eG = (existingAbgr >> 8) & 0xFF;
        int eR = (existingAbgr >> 16) & 0xFF;

        int invA = 255 - oA;
        int rB = (oB * oA + eB * invA) / 255;
        int rG = (oG * oA + eG * invA) / 255;
        int rR = (oR * oA + eR * invA) / 255;
        int rA = Math.max(eA, oA);

        return (rA << 24) | (rR << 16) | (rG << 8) | rB;
    }

    /**
     * Draws a dashed line in ABGR format on the image using Bresenham stepping.
     */
    private static void drawDashedLine(NativeImage img, int x0, int y0, int x1, int y1,
                                        int color, int dashLen, int gapLen) {
        drawDashedLine(img, x0, y0, x1, y1, color, dashLen, gapLen, 0);
    }

    /**
     * Same as above, but the dash pattern starts at startStep. Returns the step of the last pixel.
     */
    private static int drawDashedLine(NativeImage img, int x0, int y0, int x1, int y1,
                                       int color, int dashLen, int gapLen, int startStep) {
        // Steps along the line with Bresenham's method, counting pixels in step. A pixel is drawn
        // only while step % cycle < dashLen: with dash 4 and gap 3, pixels 0–3 are on and 4–6 off.
        // The endpoint test comes after plotting, so a zero-length line still draws one pixel.
        int abgr = BitmapFont.argbToAbgr(color);
        int w = img.getWidth();
        int h = img.getHeight();

        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        int cycle = dashLen + gapLen;
        int step = startStep;

        while (true) {
            // Draw pixel if in dash phase
            boolean inDash = (step % cycle) < dashLen;
            if (inDash && x0 >= 0 && x0 < w && y0 >= 0 && y0 < h) {
                img.setPixelRGBA(x0, y0, abgr);
            }

            if (x0 == x1 && y0 == y1) return step;

            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x0 += sx; }
            if (e2 < dx) { err += dx; y0 += sy; }
            step++;
        }
    }

    // ========== Bar Chart — Neon Bars ==========

    private static void renderBarChart(NativeImage img, StatsDisplayPanelBE.DataChannel channel,
                                        int channelIdx, int x, int y, int w, int h, DisplayTheme theme,
                                        StatsDisplaySettings settings) {
        // Draws the newest samples as bars. At most 20 bars are shown and roughly 6 px per bar is
        // reserved. Older samples are dropped from the left.
        float[] data = getVisibleData(channel.getStore(), settings);
        if (data.length == 0) return;

        int color = CHANNEL_COLORS[channelIdx % CHANNEL_COLORS.length];

        // For w = 300, w/6 = 50, so the cap of 20 bars applies and only the last 20 samples are
        // used.
        int maxBars = Math.min(20, w / 6);
        int start = Math.max(0, data.length - maxBars);
        int count = data.length - start;

        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = start; i < data.length; i++) {
            min = Math.min(min, data[i]);
            max = Math.max(max, data[i]);
        }
        // Non-negative data is measured from zero, so bar heights compare to zero rather than to
        // the window's smallest value.
        if (min >= 0) min = 0;
        float range = max - min;
        if (range < 0.001f) range = 1;

        // Bars share the width evenly, with about a fifth of each bar left as a gap. For w = 300
        // and 20 bars, barW = 14 and gap = 2, giving 12 px of fill.
        int barW = Math.max(2, (w - 4) / count);
        int gap = Math.max(1, barW / 5);

        for (int i = 0; i < count; i++) {
            // A 2% floor keeps the lowest bar visible as a sliver instead of disappearing.
            float norm = Math.max(0.02f, Math.min(1, (data[start + i] - min) / range));
            int barH = (int) (norm * (h - 4));
            int bx = x + 2 + i * barW;
            int by = y + h - 2 - barH;
            fillRect(img, bx, by, barW - gap, barH, color);
        }

        drawHLine(img, x + 2, y + h - 2, w - 4, theme.dim);
        drawVLine(img, x + 2, y, h - 2, theme.dim);
    }

    // ========== Gauge — Arc ==========

    private static void renderGauge(NativeImage img, StatsDisplayPanelBE.DataChannel channel,
                                     int channelIdx, int x, int y, int w, int h, DisplayTheme theme,
                                     StatsDisplaySettings settings) {
        // Shows the latest value on a half-ring from left to right over the top. The fill fraction
        // is relative to the visible window's min and max, not to any fixed scale.
        TimeSeriesStore store = channel.getStore();
        float value = store.getLatestValue();
        int color = CHANNEL_COLORS[channelIdx % CHANNEL_COLORS.length];

        if (channel.isAlertTriggered()) color = 0xFFFF4444;

        float[] data = getVisibleData(store, settings);
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : data) { min = Math.min(min, v); max = Math.max(max, v); }

        float range = max - min;
        // A flat or empty window puts the needle at the midpoint. With an empty array min stays at
        // +MAX and max at -MAX, so the range is negative and 0.5 is used.
        float pct = Math.max(0, Math.min(1, range > 0.001f ? (value - min) / range : 0.5f));

        int cx = x + w / 2;
        // The centre sits at 60% of the height and the radius is at most half the height, so the
        // upper half-ring fits above the centre with the value text below it.
        int cy = y + (int) (h * 0.60f);
        int radius = Math.min(w / 2, (int) (h * 0.50f));

        double startAngle = Math.PI;
        double endAngle = 0;

        int innerR = (int) (radius * 0.65f);
        drawArcFill(img, cx, cy, innerR, radius, startAngle, endAngle, theme.grid);

        // Angles run from π (left) down to 0 (right). At pct = 0.25 the value angle is 0.75π, so
        // the coloured arc covers the leftmost quarter of the ring.
        double valAngle = Math.PI * (1.0f - pct);
        drawArcFill(img, cx, cy, innerR, radius, startAngle, valAngle, color);

        int gaugeScale = getTextScale(img.getWidth()) + 1;
        String valStr = store.getMetricType().formatValue(value);
        BitmapFont.drawCentered(img, valStr, x, cy - BitmapFont.textHeight(gaugeScale) / 2, w, color, gaugeScale);
    }

    // ========== Numeric — Clear Hierarchy ==========

    private static void renderNumeric(NativeImage img, StatsDisplayPanelBE.DataChannel channel,
                                       int channelIdx, int x, int y, int w, int h, DisplayTheme theme,
                                       StatsDisplaySettings settings) {
        // Shows the latest value large and centred, the trend arrow below it and the unit at the
        // bottom. Alert state turns the value red.
        TimeSeriesStore store = channel.getStore();
        int color = CHANNEL_COLORS[channelIdx % CHANNEL_COLORS.length];
        if (channel.isAlertTriggered()) color = 0xFFFF4444;

        String valStr = store.getMetricType().formatValue(store.getLatestValue());
        String arrow = getTrendArrow(store, settings);
        String unit = store.getMetricType().getUnit();

        int baseScale = getTextScale(img.getWidth());
        // The value is drawn at twice the base scale and never below 2. That means 2 on narrow
        // images and 4 when the image is at least 768 px wide.
        int valScale = Math.max(2, baseScale * 2);

        int valH = BitmapFont.textHeight(valScale);
        // The value text sits entirely above the vertical centre and the arrow starts 4 px below
        // it, so the two never overlap.
        BitmapFont.drawCentered(img, valStr, x, y + h / 2 - valH, w, color, valScale);
        BitmapFont.drawCentered(img, arrow, x, y + h / 2 + 4, w, theme.dim, baseScale + 1);

        if (!unit.isEmpty()) {
            BitmapFont.drawCentered(img, unit, x, y + h - BitmapFont.textHeight(baseScale) - 2, w, theme.dim, baseScale);
        }
    }

    // ========== Capacity — System-level storage health ==========

    private static void renderCapacity(NativeImage img, StatsDisplayPanelBE.DataChannel channel,
                                        int x, int y, int w, int h, DisplayTheme theme,
                                        StatsDisplaySettings settings) {
        // Shows the latest value as a share of the highest value in the visible window, with a
        // colour-coded bar. With value 45 and max 50, pct = 0.9, which is not above 0.9, so the
        // bar is yellow.
        TimeSeriesStore store = channel.getStore();
        float value = store.getLatestValue();
        float[] data = getVisibleData(store, settings);
        float max = -Float.MAX_VALUE;
        for (float v : data) max = Math.max(max, v);

        // A maximum near zero is replaced by 100 so the division stays finite. A negative value
        // then gives a negative fill width, which fillRect draws as nothing.
        if (max < 0.001f) max = 100f;
        float pct = Math.min(1, value / max);

        int barColor;
        if (pct > 0.9f) barColor = 0xFFFF4444;
        else if (pct > 0.7f) barColor = 0xFFFFCC00;
        else barColor = 0xFF00FF88;

        int capScale = getTextScale(img.getWidth());
        BitmapFont.drawCentered(img, String.format("%.1f%%", pct * 100), x, y + h / 4, w, barColor, capScale + 2);

        int barH = Math.max(8, h / 8);
        int barY = y + h / 2;
        int barMargin = w / 10;

        fillRect(img, x + barMargin, barY, w - 2 * barMargin, barH, theme.grid);
        fillRect(img, x + barMargin, barY, (int) ((w - 2 * barMargin) * pct), barH, barColor);

        String detail = formatCompact(value, 0) + " / " + formatCompact(max, 0);
        BitmapFont.drawCentered(img, detail, x, barY + barH + 4, w, theme.text, capScale);
    }

    /**
     * Builds a capacity bar from a source's paired used/total channels, looked up by exact id.
     * Kinetic stress is tried first, then fluid tank, then stockpile. If no pair exists it falls
     * back to renderCapacity for the single channel. Colour thresholds here are 80% and 50%.
     */
    private static void renderPanelCapacity(NativeImage img, StatsDisplayPanelBE panel,
                                            StatsDisplayPanelBE.DataChannel anyChannel,
                                            int x, int y, int w, int h, DisplayTheme theme,
                                            StatsDisplaySettings settings) {
        if (anyChannel == null) {
            renderNoData(img, panel, x, y, w, h, theme);
            return;
        }

        // The source id is taken from the channel id, so every lookup below targets channels of
        // that same source.
        String sourceId = StatsDisplaySettings.extractSourceId(anyChannel.getId());
        StatsDisplayPanelBE.DataChannel stress = getAutoMetric(panel, sourceId, "stress_su");
        StatsDisplayPanelBE.DataChannel capacity = getAutoMetric(panel, sourceId, "capacity_su");
        StatsDisplayPanelBE.DataChannel pct = getAutoMetric(panel, sourceId, "stress_pct");
        MetricType unit = MetricType.STRESS_SU;

        if (stress == null || capacity == null) {
            stress = getAutoMetric(panel, sourceId, "fluid_amount");
            capacity = getAutoMetric(panel, sourceId, "tank_capacity");
            pct = getAutoMetric(panel, sourceId, "tank_fill");
            unit = MetricType.FLUID_MB;
        }
        if (stress == null || capacity == null) {
            stress = getAutoMetric(panel, sourceId, "stock_level");
            capacity = getAutoMetric(panel, sourceId, "stock_capacity");
            pct = getAutoMetric(panel, sourceId, "fill_pct");
            unit = stress != null ? stress.getStore().getMetricType() : MetricType.GENERIC;
        }
        if (stress == null || capacity == null) {
            renderCapacity(img, anyChannel, x, y, w, h, theme, settings);
            return;
        }

        float value = latestValue(stress, 0f);
        // Capacity is held at 1 or more so the derived percentage never divides by zero.
        float max = Math.max(1f, latestValue(capacity, 1f));
        // An explicit percentage channel wins when it has samples. Otherwise the percentage comes
        // from used / capacity.
        float pctValue = pct != null ? latestValue(pct, value / max * 100f) : value / max * 100f;
        float fraction = Math.max(0f, Math.min(1f, pctValue / 100f));

        int barColor;
        if (pctValue > 80f) barColor = 0xFFFF4444;
        else if (pctValue > 50f) barColor = 0xFFFFCC00;
        else barColor = 0xFF00FF88;

        int scale = getTextScale(img.getWidth());
        BitmapFont.drawCentered(img, String.format("%.1f%%", pctValue), x, y + h / 4, w, barColor, scale + 2);

        int barH = Math.max(8, h / 8);
        int barY = y + h / 2;
        int barMargin = w / 10;
        int barW = w - 2 * barMargin;
        fillRect(img, x + barMargin, barY, barW, barH, theme.grid);
        fillRect(img, x + barMargin, barY, Math.max(0, Math.min(barW, (int) (barW * fraction))), barH, barColor);

        String detail = formatCapacityValue(unit, value) + " / " + formatCapacityValue(unit, max);
        BitmapFont.drawCentered(img, detail, x, barY + barH + 4, w, theme.text, scale);
    }

    // ========== Production — center-line bar graph ==========

    private static void renderProduction(NativeImage img, StatsDisplayPanelBE.DataChannel channel,
                                          int x, int y, int w, int h, DisplayTheme theme,
                                          StatsDisplaySettings settings) {
        // Shows the channel label, value and trend, then a bar centred on zero. Positive values
        // grow right in the first channel colour and negative values grow left in the warning
        // colour.
        TimeSeriesStore store = channel.getStore();
        float value = store.getLatestValue();
        int scale = getTextScale(img.getWidth());

        String label = channel.getLabel();
        String valStr = store.getMetricType().formatValue(value);
        String arrow = getTrendArrow(store, settings);

        int labelH = BitmapFont.textHeight(scale) + 3;
        BitmapFont.drawString(img, truncate(label, w, scale), x + 2, y + 4, theme.text, scale);
        BitmapFont.drawCentered(img, valStr + " " + arrow, x, y + 4 + labelH, w, CHANNEL_COLORS[0], scale + 1);

        float[] data = getVisibleData(store, settings);
        float maxVal = -Float.MAX_VALUE;
        // The bar scale is the largest absolute value in the window. With barW = 200, value -30
        // and max 60, absVal = 0.5, so 50 px fill to the left of centre.
        for (float v : data) maxVal = Math.max(maxVal, Math.abs(v));
        if (maxVal < 0.001f) maxVal = 1f;

        float absVal = Math.min(1f, Math.abs(value) / maxVal);
        int barH = Math.max(6, h / 10);
        int barY = y + 4 + labelH * 2 + 4;
        int margin = w / 8;
        int barW = w - 2 * margin;
        int centerX = x + margin + barW / 2;

        fillRect(img, x + margin, barY, barW, barH, theme.grid);
        fillRect(img, centerX, barY, 1, barH, withAlpha(theme.border, 0xB4));

        int fillW = Math.max(0, Math.min(barW / 2, (int) (barW / 2f * absVal)));
        int fillColor = value < 0 ? theme.warn : CHANNEL_COLORS[0];
        if (fillW > 0) {
            if (value < 0) {
                fillRect(img, centerX - fillW, barY, fillW, barH, fillColor);
            } else {
                fillRect(img, centerX + 1, barY, fillW, barH, fillColor);
            }
        }
    }

    /**
     * Summarises every visible item-rate channel as items per minute. It shows a NET total and
     * bars for up to four flows with the largest magnitudes.
     */
    private static void renderPanelProductionSummary(NativeImage img, StatsDisplayPanelBE panel,
                                                     int x, int y, int w, int h, DisplayTheme theme,
                                                     StatsDisplaySettings settings) {
        int scale = getTextScale(img.getWidth());
        int rowH = BitmapFont.textHeight(scale) + 3;
        List<StatsDisplayPanelBE.DataChannel> channels = panel.getVisibleChannels();
        List<float[]> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        float total = 0f;

        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            TimeSeriesStore store = ch.getStore();
            if (store.getSampleCount() <= 0) continue;
            MetricType metricType = store.getMetricType();
            if (metricType != MetricType.ITEMS_PER_MIN
                    && metricType != MetricType.ITEMS_PER_SEC
                    && metricType != MetricType.ITEMS_PER_HR) continue;
            float raw = store.getLatestValue();
            // Rates are normalised to per-minute, so 2 items/s counts as 120 and 600 items/h
            // counts as 10 in the net total and bars.
            float value = switch (metricType) {
                case ITEMS_PER_SEC -> raw * 60f;
                case ITEMS_PER_HR -> raw / 60f;
                default -> raw;
            };
            // Flows under 0.01/min and channels without a label are left out of both the total and
            // the bar list.
            if (Math.abs(value) < 0.01f) continue;

            String label = ch.getLabel();
            if (label == null || label.isEmpty()) continue;
            total += value;
            // Each value is boxed in a one-element array so the index sort below can read it
            // through the list.
            values.add(new float[]{value});
            labels.add(label);
        }

        BitmapFont.drawCentered(img, "Production", x, y + 2, w, theme.accent, scale);
        // The sign is always printed. The colour is accent above +0.1, warning below -0.1, and dim
        // in between.
        String net = String.format("NET %+.1f/m", total);
        BitmapFont.drawCentered(img, net, x, y + rowH + 4, w,
                total > 0.1f ? theme.accent : total < -0.1f ? theme.warn : theme.dim, scale);

        if (values.isEmpty()) {
            BitmapFont.drawCentered(img, "No active flows", x, y + h / 2, w, theme.dim, scale);
            return;
        }

        int n = values.size();
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) idx[i] = i;
        // Indexes are sorted by absolute value, largest first, so strong consumers and producers
        // both rank high. Labels and values stay paired through the shared index.
        Arrays.sort(idx, (a, b) -> Float.compare(Math.abs(values.get(b)[0]), Math.abs(values.get(a)[0])));
        int visible = Math.min(4, n);
        float maxAbs = 0.001f;
        // Bar lengths are relative to the largest shown magnitude. The 0.001 floor keeps the
        // division finite.
        for (int i = 0; i < visible; i++) maxAbs = Math.max(maxAbs, Math.abs(values.get(idx[i])[0]));

        // Rows split the space below the title and net line evenly, but are never shorter than a
        // text row plus 2 px. For h = 200 and rowH = 10, each of four rows gets (200 - 28) / 4 =
        // 43 px.
        int barH = Math.max(rowH + 2, (h - rowH * 2 - 8) / Math.max(1, visible));
        int barMargin = w / 8;
        int barW = w - 2 * barMargin;
        int rowY = y + rowH * 2 + 6;
        // Drawing stops early if the next row would cross the bottom edge, even before four rows
        // are shown.
        for (int i = 0; i < visible && rowY + barH <= y + h; i++, rowY += barH + 1) {
            int channelIdx = idx[i];
            float value = values.get(channelIdx)[0];
            String label = truncate(labels.get(channelIdx), barW, scale);
            int color = value > 0 ? theme.accent : theme.warn;
            // At least 1 px is filled so even a tiny flow shows a mark.
            int fillW = Math.max(1, (int) (Math.abs(value) / maxAbs * barW));
            String stat = String.format("%+.1f", value);
            fillRect(img, x + barMargin, rowY + rowH, barW, Math.max(3, barH - rowH - 1), theme.grid);
            fillRect(img, x + barMargin, rowY + rowH, fillW, Math.max(3, barH - rowH - 1), color);
            BitmapFont.drawString(img, label, x + barMargin + 1, rowY + 1, theme.text, scale);
            BitmapFont.drawRight(img, stat, x + barMargin + barW - 1, rowY + 1, color, scale);
        }
        if (n > visible) {
            BitmapFont.drawCentered(img, "+" + (n - visible) + " more", x, y + h - rowH - 2, w, theme.dim, scale);
        }
    }

    /**
     * Shows one fill bar per source for up to four sources. Channels are grouped by source id in
     * first-seen order, and the first family with both a used and a total channel is used for each
     * source.
     */
    private static void renderPanelCapacityAll(NativeImage img, StatsDisplayPanelBE panel,
                                               int x, int y, int w, int h, DisplayTheme theme,
                                               StatsDisplaySettings settings) {
        int scale = getTextScale(img.getWidth());
        int rowH = BitmapFont.textHeight(scale) + 2;
        List<StatsDisplayPanelBE.DataChannel> channels = panel.getVisibleChannels();
        LinkedHashMap<String, List<StatsDisplayPanelBE.DataChannel>> grouped = new LinkedHashMap<>();
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            String sourceId = StatsDisplaySettings.extractSourceId(ch.getId());
            grouped.computeIfAbsent(sourceId, k -> new ArrayList<>()).add(ch);
        }

        List<float[]> groups = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (var entry : grouped.entrySet()) {
            // Channels whose source id is "legacy" never get a health bar.
            if ("legacy".equals(entry.getKey())) continue;
            StatsDisplayPanelBE.DataChannel stress = null, capacity = null, pct = null;
            for (StatsDisplayPanelBE.DataChannel ch : entry.getValue()) {
                String id = ch.getId();
                // Roles are assigned by substring, and else-if gives each channel at most one
                // role. If two channels match the same role, the later one in the list wins.
                if (id.contains("stress_su")) stress = ch;
                else if (id.contains("capacity_su")) capacity = ch;
                else if (id.contains("stress_pct")) pct = ch;
            }
            // All three roles are cleared before the next family is tried, so a fluid amount
            // cannot be paired with a stress capacity.
            if (stress == null || capacity == null) {
                stress = null;
                capacity = null;
                pct = null;
                for (StatsDisplayPanelBE.DataChannel ch : entry.getValue()) {
                    String id = ch.getId();
                    if (id.contains("fluid_amount")) stress = ch;
                    else if (id.contains("tank_capacity")) capacity = ch;
                    else if (id.contains("tank_fill")) pct = ch;
                }
            }
            if (stress == null || capacity == null) {
                stress = null;
                capacity = null;
                pct = null;
                for (StatsDisplayPanelBE.DataChannel ch : entry.getValue()) {
                    String id = ch.getId();
                    if (id.contains("stock_level")) stress = ch;
                    else if (id.contains("stock_capacity")) capacity = ch;
                    else if (id.contains("fill_pct")) pct = ch;
                }
            }
            // Sources where no family has both halves are skipped entirely, not shown as zero.
            if (stress == null || capacity == null) continue;
            float value = latestValue(stress, 0f);
            float max = Math.max(1f, latestValue(capacity, 1f));
            float p = pct != null ? latestValue(pct, value / max * 100f) : value / max * 100f;
            SourceConfig source = panel.getSourceRegistry().get(entry.getKey());
            // The label comes from the registry when available, otherwise the raw source id.
            labels.add(source != null ? source.getDisplayLabel() : entry.getKey());
            groups.add(new float[]{value, max, p});
        }

        if (groups.isEmpty()) {
            BitmapFont.drawCentered(img, "No capacity data", x, y + h / 2, w, theme.dim, scale);
            return;
        }

        BitmapFont.drawCentered(img, "System Health", x, y + 2, w, theme.accent, scale);
        int visible = Math.min(4, groups.size());
        // Rows share the height under the title, with at least rowH + 4 px each for the label line
        // and a bar.
        int barH = Math.max(rowH + 4, (h - rowH - 6) / Math.max(1, visible));
        int barMargin = w / 10;
        int barW = w - 2 * barMargin;
        int barY = y + rowH + 4;
        for (int i = 0; i < visible && barY + barH <= y + h; i++, barY += barH + 1) {
            float p = groups.get(i)[2];
            int color = p > 80f ? theme.warn : p > 50f ? 0xFFFFCC00 : 0xFF00FF88;
            int fillW = Math.max(0, Math.min(barW, (int) (p / 100f * barW)));
            BitmapFont.drawString(img, truncate(labels.get(i), barW, scale), x + barMargin + 1, barY + 1, theme.text, scale);
            fillRect(img, x + barMargin, barY + rowH, barW, Math.max(4, barH - rowH - 2), theme.grid);
            if (fillW > 0) {
                fillRect(img, x + barMargin, barY + rowH, fillW, Math.max(4, barH - rowH - 2), color);
            }
            BitmapFont.drawRight(img, String.format("%.0f%%", p), x + barMargin + barW - 1, barY + 1, color, scale);
        }
        if (groups.size() > visible) {
            BitmapFont.drawCentered(img, "+" + (groups.size() - visible) + " more", x, y + h - rowH - 2, w, theme.dim, scale);
        }
    }

    // ========== No Data — Idle indicator ==========

    private static void renderNoData(NativeImage img, StatsDisplayPanelBE panel,
                                      int x, int y, int w, int h, DisplayTheme theme) {
        // Shows one of three idle messages. If a Stats Link output type must be chosen, it says
        // so. If a source type is known, it shows "Awaiting Data". Otherwise it gives the Display
        // Link hint. Three dots are always drawn at 75% of the height.
        int scale = getTextScale(img.getWidth());
        int headerScale = scale + 1;
        String sourceType = panel.getNoDataSourceType();

        if (panel.isStatsDisplayLinkOptInRequired()) {
            BitmapFont.drawCentered(img, sourceType.isEmpty() ? "Stats Display" : sourceType,
                    x, y + h / 3, w, theme.border, headerScale);
            BitmapFont.drawCentered(img, "Select Stats Link", x, y + h / 2 - 5, w, theme.dim, scale);
            BitmapFont.drawCentered(img, "output type", x, y + h / 2 + BitmapFont.textHeight(scale) + 2, w, theme.dim, scale);
        } else if (!sourceType.isEmpty()) {
            BitmapFont.drawCentered(img, sourceType, x, y + h / 3, w, theme.border, headerScale);
            BitmapFont.drawCentered(img, "Awaiting Data", x, y + h / 2, w, theme.dim, scale);
        } else {
            BitmapFont.drawCentered(img, "Stats Display", x, y + h / 4, w, theme.border, headerScale);
            BitmapFont.drawCentered(img, "Connect via", x, y + h / 2 - 5, w, theme.dim, scale);
            BitmapFont.drawCentered(img, "Display Link", x, y + h / 2 + BitmapFont.textHeight(scale) + 2, w, theme.dim, scale);
        }

        // The dots scale with the text: a scale-1 image gets 2 px dots 6 px apart, centred over an
        // 18 px span.
        int dotSize = Math.max(2, scale);
        int dotGap = dotSize * 3;
        int dotStartX = x + (w - dotGap * 3) / 2;
        int dotY = y + (int) (h * 0.75f);
        for (int i = 0; i < 3; i++) {
            fillRect(img, dotStartX + i * dotGap, dotY, dotSize, dotSize, theme.dim);
        }
    }

    // ========== Page Dots ==========

    public static void renderPageDots(NativeImage img, int currentPage, int totalPages,
                                       int x, int y, int w, int h, DisplayTheme theme) {
        // Dots are a third of the footer height (at least 2 px) with gaps of twice the dot size,
        // and only as many as fit are shown. For h = 8 and w = 492 that means 2 px dots every 4
        // px, up to 123 dots. The highlighted dot is the zero-based currentPage; a page beyond the
        // shown dots gets no highlight.
        int dotSize = Math.max(2, h / 3);
        int gap = dotSize * 2;
        int maxDots = w / gap;
        int shown = Math.min(totalPages, maxDots);

        int startX = x + (w - shown * gap) / 2;
        int dotY = y + (h - dotSize) / 2;

        for (int i = 0; i < shown; i++) {
            int dx = startX + i * gap;
            int color = (i == currentPage) ? theme.accent : theme.dim;
            fillRect(img, dx, dotY, dotSize, dotSize, color);
        }
    }

    // ========== ABGR Pixel Utilities ==========

    /** Fill a rectangle with an ARGB color (converted to ABGR for NativeImage) */
    public static void fillRect(NativeImage img, int x, int y, int w, int h, int argbColor) {
        // The rectangle is clipped to the image before the loop. A zero or negative width or
        // height, or a fully off-image rectangle, writes nothing. Pixels are replaced with the
        // converted colour, never blended.
        int abgr = BitmapFont.argbToAbgr(argbColor);
        int imgW = img.getWidth(), imgH = img.getHeight();
        int x1 = Math.min(x + w, imgW);
        int y1 = Math.min(y + h, imgH);
        int x0 = Math.max(0, x);
        int y0 = Math.max(0, y);
        for (int py = y0; py < y1; py++) {
            for (int px = x0; px < x1; px++) {
                img.setPixelRGBA(px, py, abgr);
            }
        }
    }

    /** Draw a horizontal line */
    public static void drawHLine(NativeImage img, int x, int y, int w, int argbColor) {
        fillRect(img, x, y, w, 1, argbColor);
    }

    /** Draw a vertical line */
    public static void drawVLine(NativeImage img, int x, int y, int h, int argbColor) {
        fillRect(img, x, y, 1, h, argbColor);
    }

    /** Draw a thin colored border (used for Stats Display page decoration) */
    public static void drawBorder(NativeImage img, int x, int y, int w, int h,
                                   int thickness, int argbColor) {
        // Top
        fillRect(img, x, y, w, thickness, argbColor);
        // Bottom
        fillRect(img, x, y + h - thickness, w, thickness, argbColor);
        // Left
        fillRect(img, x, y, thickness, h, argbColor);
        // Right
        fillRect(img, x + w - thickness, y, thickness, h, argbColor);
    }

    /** Draw a line between two points (Bresenham) — ARGB color */
    public static void drawLine(NativeImage img, int x0, int y0, int x1, int y1, int argbColor) {
        // Integer Bresenham line. Each step moves x, y or both, based on the running error term,
        // until it reaches the endpoint. Off-image points are skipped individually, so partly
        // visible lines still draw their visible part.
        int abgr = BitmapFont.argbToAbgr(argbColor);
        int w = img.getWidth(), h = img.getHeight();

        int dx = Math.abs(x1 - x0), dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;

        while (true) {
            if (x0 >= 0 && x0 < w && y0 >= 0 && y0 < h) {
                img.setPixelRGBA(x0, y0, abgr);
            }
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x0 += sx; }
            if (e2 < dx) { err += dx; y0 += sy; }
        }
    }

    /**
     * Draws a smooth (anti-aliased) line using Wu's algorithm.
     * Two adjacent pixels blend based on sub-pixel distance to the ideal line.
     */
    public static void drawLineAA(NativeImage img, int x0, int y0, int x1, int y1, int argbColor) {
        // Single points are blended like any other AA pixel. Vertical lines go to Bresenham
        // because Wu's method needs a non-zero run along its major axis.
        if (x0 == x1 && y0 == y1) {
            setPixelBlended(img, x0, y0, argbColor);
            return;
        }
        if (x0 == x1) {
            drawLine(img, x0, y0, x1, y1, argbColor);
            return;
        }

        float fx0 = x0, fy0 = y0, fx1 = x1, fy1 = y1;
        boolean steep = Math.abs(fy1 - fy0) > Math.abs(fx1 - fx0);

        // For steep lines the axes are swapped so the loop always walks the longer axis. The
        // plotAA calls below swap them back.
        if (steep) {
            float t;
            t = fx0;
            fx0 = fy0;
            fy0 = t;
            t = fx1;
            fx1 = fy1;
            fy1 = t;
        }
        // Endpoints are ordered left to right in the working axes so the interior loop runs
        // forward.
        if (fx0 > fx1) {
            float t;
            t = fx0;
            fx0 = fx1;
            fx1 = t;
            t = fy0;
            fy0 = fy1;
            fy1 = t;
        }

        float dx = fx1 - fx0;
        float dy = fy1 - fy0;
        // After the swaps, a near-zero run would make the gradient unbounded, so the original
        // integer line is drawn instead.
        if (Math.abs(dx) < 0.0001f) {
            drawLine(img, x0, y0, x1, y1, argbColor);
            return;
        }
        float gradient = dy / dx;

        // First endpoint
        int xEnd = Math.round(fx0);
        float yEnd = fy0 + gradient * (xEnd - fx0);
        // With integer endpoints, xGap = rfpart(x + 0.5) = 0.5 and yEnd is whole. Each endpoint
        // pixel is therefore drawn at half strength and its neighbour at zero, which softens line
        // joins.
        float xGap = rfpart(fx0 + 0.5f);
        int xPx1 = xEnd;
        int yPx1 = ipart(yEnd);
        if (steep) {
            plotAA(img, yPx1, xPx1, argbColor, rfpart(yEnd) * xGap);
            plotAA(img, yPx1 + 1, xPx1, argbColor, fpart(yEnd) * xGap);
        } else {
            plotAA(img, xPx1, yPx1, argbColor, rfpart(yEnd) * xGap);
            plotAA(img, xPx1, yPx1 + 1, argbColor, fpart(yEnd) * xGap);
        }
        // intersectionY holds the ideal y at the first interior column and moves by gradient each
        // step. Its fractional part splits brightness between the two pixels it falls between.
        float intersectionY = yEnd + gradient;

        // Second endpoint
        xEnd = Math.round(fx1);
        yEnd = fy1 + gradient * (xEnd - fx1);
        xGap = fpart(fx1 + 0.5f);
        int xPx2 = xEnd;
        int yPx2 = ipart(yEnd);
        if (steep) {
            plotAA(img, yPx2, xPx2, argbColor, rfpart(yEnd) * xGap);
            plotAA(img, yPx2 + 1, xPx2, argbColor, fpart(yEnd) * xGap);
        } else {
            plotAA(img, xPx2, yPx2, argbColor, rfpart(yEnd) * xGap);
            plotAA(img, xPx2, yPx2 + 1, argbColor, fpart(yEnd) * xGap);
        }

        // Interior pixels
        for (int x = xPx1 + 1; x < xPx2; x++) {
            if (steep) {
                plotAA(img, ipart(intersectionY), x, argbColor, rfpart(intersectionY));
                plotAA(img, ipart(intersectionY) + 1, x, argbColor, fpart(intersectionY));
            } else {
                plotAA(img, x, ipart(intersectionY), argbColor, rfpart(intersectionY));
                plotAA(img, x, ipart(intersectionY) + 1, argbColor, fpart(intersectionY));
            }
            intersectionY += gradient;
        }
    }

    /** Plot a single pixel with blended alpha (for anti-aliased line drawing). */
    private static void plotAA(NativeImage img, int x, int y, int color, float brightness) {
        // Brightness, clamped to 0..1, scales the colour's own alpha. An opaque colour at
        // brightness 0.3 becomes alpha 77. Zero-alpha results are skipped to avoid a read and
        // write.
        int a = Math.round(((color >> 24) & 0xFF) * Math.max(0f, Math.min(1f, brightness)));
        if (a == 0) return;
        int blendedColor = (a << 24) | (color & 0x00FFFFFF);
        setPixelBlended(img, x, y, blendedColor);
    }

    /**
     * floor, not a cast, so negative coordinates round down consistently with fpart.
     */
    private static int ipart(float x) { return (int) Math.floor(x); }
    private static float fpart(float x) { return x - (float) Math.floor(x); }
    private static float rfpart(float x) { return 1.0f - fpart(x); }

    /** Draw a grid pattern */
    public static void drawGrid(NativeImage img, int x, int y, int w, int h,
                                 int horizontalLines, int verticalLines, int argbColor) {
        // Draws only interior lines at equal fractions of the box, never the edges. With 4
        // horizontal divisions the lines fall at 1/4, 1/2 and 3/4 of h.
        for (int i = 1; i < horizontalLines; i++) {
            int gy = y + (h * i / horizontalLines);
            drawHLine(img, x, gy, w, argbColor);
        }
        for (int i = 1; i < verticalLines; i++) {
            int gx = x + (w * i / verticalLines);
            drawVLine(img, gx, y, h, argbColor);
        }
    }

    /**
     * Fill an annular arc sector running clockwise from startAngle to endAngle
     * (radians, standard math convention).
     */
    public static void drawArcFill(NativeImage img, int cx, int cy, int innerR, int outerR,
                                    double startAngle, double endAngle, int argbColor) {
        // Scans the arc's bounding square and keeps pixels whose distance lies between the radii
        // and whose angle lies in the arc. Y is flipped so angles grow counter-clockwise, with 0
        // pointing right and π/2 up. When start ≥ end, the arc is the range [end, start];
        // otherwise it wraps through 0. With start π and end 0 that is the whole upper half-ring.
        int abgr = BitmapFont.argbToAbgr(argbColor);
        int imgW = img.getWidth(), imgH = img.getHeight();

        int minX = cx - outerR;
        int maxX = cx + outerR;
        int minY = cy - outerR;
        int maxY = cy + outerR;

        for (int py = minY; py <= maxY; py++) {
            for (int px = minX; px <= maxX; px++) {
                if (px < 0 || px >= imgW || py < 0 || py >= imgH) continue;

                int dx = px - cx;
                int dy = -(py - cy); // invert Y for math convention
                double dist = Math.sqrt(dx * dx + dy * dy);
                if (dist < innerR || dist > outerR) continue;

                double angle = Math.atan2(dy, dx);
                if (angle < 0) angle += Math.PI * 2;

                double start = startAngle;
                double end = endAngle;
                if (start < 0) start += Math.PI * 2;
                if (end < 0) end += Math.PI * 2;

                boolean inArc;
                if (start >= end) {
                    inArc = (angle >= end) && (angle <= start);
                } else {
                    inArc = (angle >= end) || (angle <= start);
                }

                if (inArc) {
                    img.setPixelRGBA(px, py, abgr);
                }
            }
        }
    }

    /** Fill a solid circle. */
    public static void fillCircle(NativeImage img, int cx, int cy, int radius, int argbColor) {
        // Fills every pixel within the radius, using squared distances, after clamping the scan
        // box to the image.
        int abgr = BitmapFont.argbToAbgr(argbColor);
        int imgW = img.getWidth(), imgH = img.getHeight();
        int radiusSq = radius * radius;
        for (int py = Math.max(0, cy - radius); py <= Math.min(imgH - 1, cy + radius); py++) {
            for (int px = Math.max(0, cx - radius); px <= Math.min(imgW - 1, cx + radius); px++) {
                int dx = px - cx;
                int dy = py - cy;
                if (dx * dx + dy * dy <= radiusSq) {
                    img.setPixelRGBA(px, py, abgr);
                }
            }
        }
    }

    /**
     * Sorts the vertices by y, then fills each scanline between two edges. The top half uses edges
     * 0–1 and 0–2, the bottom half edges 1–2 and 0–2. Integer division rounds edge positions
     * toward zero, and equal-y edges fall back to a vertex x to avoid dividing by zero.
     */
    public static void fillTriangle(NativeImage img, int x0, int y0, int x1, int y1, int x2, int y2, int argbColor) {
        int abgr = BitmapFont.argbToAbgr(argbColor);
        int imgW = img.getWidth(), imgH = img.getHeight();

        if (y0 > y1) { int t = x0; x0 = x1; x1 = t; t = y0; y0 = y1; y1 = t; }
        if (y0 > y2) { int t = x0; x0 = x2; x2 = t; t = y0; y0 = y2; y2 = t; }
        if (y1 > y2) { int t = x1; x1 = x2; x2 = t; t = y1; y1 = y2; y2 = t; }

        int minY = Math.max(0, y0);
        int maxY = Math.min(imgH - 1, y2);

        for (int y = minY; y <= maxY; y++) {
            int xA, xB;
            if (y < y1) {
                xA = y0 != y1 ? x0 + (x1 - x0) * (y - y0) / (y1 - y0) : x0;
                xB = y0 != y2 ? x0 + (x2 - x0) * (y - y0) / (y2 - y0) : x0;
            } else {
                xA = y1 != y2 ? x1 + (x2 - x1) * (y - y1) / (y2 - y1) : x1;
                xB = y0 != y2 ? x0 + (x2 - x0) * (y - y0) / (y2 - y0) : x0;
            }
            if (xA > xB) { int t = xA; xA = xB; xB = t; }
            for (int x = Math.max(0, xA); x <= Math.min(imgW - 1, xB); x++) {
                img.setPixelRGBA(x, y, abgr);
            }
        }
    }

    // ========== Blending ==========

    /** Set a pixel with alpha blending (ARGB color → ABGR storage) */
    public static void setPixelBlended(NativeImage img, int x, int y, int argbColor) {
        // Fully transparent colours are ignored and fully opaque ones overwrite. Anything else is
        // mixed linearly with the existing pixel, reading and writing R in the low byte as
        // NativeImage stores it. The result is always written with alpha 255.
        if (x < 0 || x >= img.getWidth() || y < 0 || y >= img.getHeight()) return;
        int overA = (argbColor >> 24) & 0xFF;
        if (overA == 0) return;
        if (overA == 255) {
            img.setPixelRGBA(x, y, BitmapFont.argbToAbgr(argbColor));
            return;
        }

        int under = img.getPixelRGBA(x, y); // ABGR format
        int underR = under & 0xFF;
        int underG = (under >> 8) & 0xFF;
        int underB = (under >> 16) & 0xFF;

        int overR = (argbColor >> 16) & 0xFF;
        int overG = (argbColor >> 8) & 0xFF;
        int overB = argbColor & 0xFF;

        float t = overA / 255f;
        int rR = (int) (overR * t + underR * (1 - t));
        int rG = (int) (overG * t + underG * (1 - t));
        int rB = (int) (overB * t + underB * (1 - t));
        img.setPixelRGBA(x, y, 0xFF000000 | (rB << 16) | (rG << 8) | rR); // ABGR with A=255
    }

    // ========== Helpers ==========

    /**
     * Compute max text scale given a content width in pixels.
     */
    public static int getTextScale(int contentWidth) {
        // Text is drawn at scale 2 only on images at least 768 px wide; everything else uses scale
        // 1.
        return contentWidth >= 768 ? 2 : 1;
    }

    /**
     * Find the largest scale <= desiredMax where the string fits in availW pixels.
     * If even scale 1 doesn't fit, return 1 anyway (caller should truncate).
     */
    private static int fitScale(String text, int availW, int desiredMax) {
        // Counts down from desiredMax until the measured width fits. Asking for scale 3 for text
        // 200 px wide at scale 3 and 134 px at scale 2, with 150 px available, returns 2.
        int scale = Math.max(1, desiredMax);
        while (scale > 1 && BitmapFont.measureString(text, scale) > availW) {
            scale--;
        }
        return scale;
    }

    /**
     * Truncate a string so it fits within availW pixels at the given scale.
     * Leaves room for ".." suffix.
     */
    public static String truncate(String text, int availW, int scale) {
        // Text that already fits is returned unchanged. Otherwise characters are removed from the
        // end until the text plus ".." fits. Trimming stops at three characters, so a very narrow
        // space can still get a string wider than availW.
        if (BitmapFont.measureString(text, scale) <= availW) return text;
        while (text.length() > 3 && BitmapFont.measureString(text + "..", scale) > availW) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "..";
    }

    /**
     * Same trend calculation over the store's full data instead of a time-range window.
     */
    public static String getTrendArrow(TimeSeriesStore store) {
        return getTrendArrow(store, null);
    }

    /**
     * Compares the average of the last five samples with the five before. Ten samples are required
     * so both windows are full. With an older average of 100, a recent 110 gives ratio 0.1 → "^",
     * and 130 gives 0.3 → "^^". Falls give "v" and "vv" by the same thresholds; anything within
     * ±5% gives "->".
     */
    public static String getTrendArrow(TimeSeriesStore store, StatsDisplaySettings settings) {
        float[] data = getVisibleData(store, settings);
        if (data.length < 10) return "->";

        int start = data.length - 5;
        float recentSum = 0;
        for (int i = start; i < data.length; i++) recentSum += data[i];

        float olderSum = 0;
        int oldStart = Math.max(0, start - 5);
        for (int i = oldStart; i < start; i++) olderSum += data[i];

        float recentAvg = recentSum / (data.length - start);
        float olderAvg = olderSum / (start - oldStart);

        // Guard against near-zero values
        if (Math.abs(olderAvg) < 0.001f && Math.abs(recentAvg) < 0.001f) return "->";

        // The 0.001 added to the denominator keeps the ratio finite when the older average is zero
        // but the recent one is not.
        float ratio = (recentAvg - olderAvg) / (Math.abs(olderAvg) + 0.001f);

        if (ratio > 0.05f) return ratio > 0.20f ? "^^" : "^";
        if (ratio < -0.05f) return ratio < -0.20f ? "vv" : "v";
        return "->";
    }

    private static float[] getVisibleData(TimeSeriesStore store, StatsDisplaySettings settings) {
        // With no settings the whole stored series is used; otherwise only the span chosen by the
        // time-range setting.
        if (settings == null) return store.getData();
        return store.getDataForTimeScale(settings.getTimeRange().getSeconds());
    }

    private static float average(float[] data) {
        // On an empty array the float division gives NaN. The only caller here passes more than
        // five samples.
        float sum = 0f;
        for (float v : data) sum += v;
        return sum / data.length;
    }

    /**
     * Works backwards from the newest tick by (samples - 1) intervals. With endTick 10000, 60
     * samples and a 20-tick interval that gives 8820. The result is raised to the store's oldest
     * sample tick when that is positive, so the window never starts before any data.
     */
    private static long visibleWindowStartTick(TimeSeriesStore store,
                                               int visibleSamples,
                                               long endTick,
                                               int sampleIntervalTicks) {
        long startTick = endTick - (long) Math.max(0, visibleSamples - 1) * sampleIntervalTicks;
        long oldestTick = store.getOldestSampleTick();
        if (oldestTick > 0L) {
            startTick = Math.max(oldestTick, startTick);
        }
        return startTick;
    }

    /**
     * Formats a value compactly with k/M suffixes.
     */
    public static String formatCompact(float value, float range) {
        // Chooses precision by magnitude: 1234 → "1.2k", 2500000 → "2.5M", 156 → "156", 56.78 →
        // "56.8", 0.5 → "0.50". The output depends only on value.
        float absVal = Math.abs(value);
        if (absVal >= 1_000_000) return String.format("%.1fM", value / 1_000_000);
        if (absVal >= 1_000) return String.format("%.1fk", value / 1_000);
        if (absVal >= 100) return String.format("%.0f", value);
        if (absVal >= 10) return String.format("%.1f", value);
        if (absVal >= 1) return String.format("%.2f", value);
        return String.format("%.2f", value);
    }

    /**
     * Computes a "nice" number (1, 2, 5, 10, 20, 50, etc.) approximating the input.
     */
    public static float niceNumber(float span) {
        // Rounds to 1, 2, 5 or 10 times a power of ten. For 1437.5, the magnitude is 3 and the
        // normalised value 1.4375 ≤ 1.5, giving 1000. For 0.3, the magnitude is -1 and the
        // normalised value 3 falls in the ≤ 3.5 band, giving 0.2. Zero or negative input gives 1.
        if (span <= 0) return 1f;
        float magnitude = (float) Math.floor(Math.log10(span));
        float normalized = span / (float) Math.pow(10, magnitude);
        float nice;
        if (normalized <= 1.5f) nice = 1f;
        else if (normalized <= 3.5f) nice = 2f;
        else if (normalized <= 7.5f) nice = 5f;
        else nice = 10f;
        return nice * (float) Math.pow(10, magnitude);
    }

    /** Format a time value in seconds for x-axis labels */
    public static String formatTimeLabel(float seconds) {
        // Whole seconds under a minute ("45"), then minutes with seconds after "m" ("90" →
        // "1m30"), then hours with minutes after "h" ("3660" → "1h1"). Exact minutes or hours drop
        // the suffix, so 120 s prints as "2".
        if (seconds < 60) return "" + (int) seconds;
        if (seconds < 3600) {
            int m = (int) (seconds / 60);
            int s = (int) (seconds % 60);
            return s > 0 ? m + "m" + s : "" + m;
        }
        int h = (int) (seconds / 3600);
        int m = (int) ((seconds % 3600) / 60);
        return m > 0 ? h + "h" + m : "" + h;
    }

    public static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte and keeps RGB. alpha is expected to be 0..255, since larger
        // values would spill past bit 31.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /** Draws annotation markers, region shading and labels on the time axis of the given channel. */
    private static void renderAnnotations(NativeImage img, StatsDisplayPanelBE panel,
                                          StatsDisplayPanelBE.DataChannel channel,
                                          int graphX, int graphY, int graphW, int graphH,
                                          DisplayTheme theme, int scale, StatsDisplaySettings settings) {
        // Places annotation markers on a time axis rebuilt from the given channel. The
        // right edge is that store's last sample tick, or the level's game time if it has none.
        // The left edge is the visible sample count times the sample interval back from there.
        // Without annotations, two samples or a positive span, nothing is drawn.
        AnnotationManager mgr = panel.getAnnotationManager();
        if (mgr.size() == 0) return;

        TimeSeriesStore store = channel.getStore();
        float[] data = getVisibleData(store, settings);
        if (data.length < 2) return;

        int maxSamples = data.length;
        int sampleInterval = store.getSampleIntervalTicks();
        long serverTick = panel.getLevel() != null ? panel.getLevel().getGameTime() : 0;
        long newestTick = store.getLastSampleTick();
        if (newestTick <= 0) newestTick = serverTick;
        long startTick = visibleWindowStartTick(store, maxSamples, newestTick, sampleInterval);
        long timeSpan = newestTick - startTick;
        if (timeSpan <= 0) return;

        List<Annotation> visible = mgr.getInRange(startTick, newestTick);
        List<int[]> occupiedLabels = new ArrayList<>();
        int labelH = BitmapFont.textHeight(scale) + 3;
        // Labels may stack in at most a quarter of the graph height. For graphH = 200 and labelH =
        // 10 that allows 5 rows.
        int maxLabelRows = Math.max(1, (graphH / 4) / labelH);

        for (Annotation a : visible) {
            long relTick = a.getTickStamp() - startTick;
            // The marker x is proportional to the annotation's tick within the window. Points that
            // land outside the graph width are skipped, with no marker or label.
            int markerX = graphX + (int) ((relTick / (double) timeSpan) * graphW);
            if (markerX < graphX || markerX > graphX + graphW) continue;

            drawDashedVLine(img, markerX, graphY, graphH, 3, 2, a.getColor());

            if (a.getType() == Annotation.AnnotationType.REGION) {
                long relEnd = a.getEndTickStamp() - startTick;
                int endX = graphX + (int) ((relEnd / (double) timeSpan) * graphW);
                // A region's end is clamped to the graph edge, so regions that run past the window
                // are still shaded up to the border.
                endX = Math.max(graphX, Math.min(graphX + graphW, endX));
                drawDashedVLine(img, endX, graphY, graphH, 3, 2, a.getColor());
                int fillColor = withAlpha(a.getColor(), 0x22);
                fillRect(img, Math.min(markerX, endX), graphY, Math.abs(endX - markerX), graphH, fillColor);
            }

            // A label moves down one row for each earlier label, scanned in placement order, that
            // lies within 48 × scale px and on the current row. Rows past the limit are clamped to
            // the last row, where labels may overlap.
            int row = 0;
            for (int[] occupied : occupiedLabels) {
                if (Math.abs(markerX - occupied[0]) < 48 * scale && row == occupied[1]) row++;
            }
            if (row >= maxLabelRows) row = maxLabelRows - 1;
            occupiedLabels.add(new int[]{markerX, row});

            int labelY = graphY + 2 + row * labelH;
            int labelAvailW = graphX + graphW - markerX - 2;
            // A label is drawn only if more than 18 × scale px remain to the right of the marker.
            // Markers near the right edge show only their line.
            if (labelAvailW > 6 * scale * 3) {
                String labelText = truncate(a.getLabel(), labelAvailW, scale);
                int labelW = BitmapFont.measureString(labelText, scale);
                fillRect(img, markerX, labelY - 1, labelW + 3, BitmapFont.textHeight(scale) + 2, 0x88000000);
                BitmapFont.drawString(img, labelText, markerX + 1, labelY, a.getColor(), scale);
            }
        }
    }

    /**
     * Draws dashes down a single column, with the dash phase counted from y. Columns outside the
     * image are ignored entirely, and rows are clipped one at a time.
     */
    private static void drawDashedVLine(NativeImage img, int x, int y, int h, int dashLen, int gapLen, int argbColor) {
        int abgr = BitmapFont.argbToAbgr(argbColor);
        int imgW = img.getWidth(), imgH = img.getHeight();
        if (x < 0 || x >= imgW) return;
        int cycle = dashLen + gapLen;
        for (int py = y; py < y + h; py++) {
            if (py < 0 || py >= imgH) continue;
            int offset = (py - y) % cycle;
            if (offset < dashLen) {
                img.setPixelRGBA(x, py, abgr);
            }
        }
    }

    // ========== Efficiency Full-Page ==========

    private static void renderEfficiencyFullPage(NativeImage img, StatsDisplayPanelBE panel,
                                                  int x, int y, int w, int h, DisplayTheme theme) {
        // Lays the efficiency page out in three bands. The top 35% holds the grade letter and its
        // score, the next 40% one bar per efficiency dimension, and the rest the grade sparkline
        // and session delta. A missing score, or the "?" grade, shows a waiting message instead.
        EfficiencyScore score = panel.getLatestEfficiencyScore();
        GradeHistory history = panel.getGradeHistory();
        int scale = getTextScale(img.getWidth());

        if (score == null) {
            BitmapFont.drawCentered(img, "Efficiency", x, y + h / 3, w, theme.border, scale + 1);
            BitmapFont.drawCentered(img, "Awaiting Data", x, y + h / 2, w, theme.dim, scale);
            return;
        }

        if ("?".equals(score.grade())) {
            BitmapFont.drawCentered(img, "Efficiency", x, y + h / 3, w, theme.border, scale + 1);
            BitmapFont.drawCentered(img, "Awaiting Stress Data", x, y + h / 2, w, theme.dim, scale);
            BitmapFont.drawCentered(img, "Use Stats Link", x, y + h / 2 + BitmapFont.textHeight(scale) + 2, w, theme.dim, scale);
            return;
        }

        // Zone 1: Grade hero (top 35%)
        int zone1H = (int) (h * 0.35f);
        // The grade letter uses scale 6 from 256 px wide upward, otherwise 4. The score below is
        // drawn at half that size.
        int gradeScale = img.getWidth() >= 256 ? 6 : 4;
        int gradeH = BitmapFont.textHeight(gradeScale);
        int gradeTextY = y + (zone1H - gradeH) / 2 - 2;
        BitmapFont.drawCentered(img, score.grade(), x, gradeTextY, w, score.gradeColor(), gradeScale);
        // Score number below grade
        String scoreText = String.format("%.1f", score.compositeScore());
        int scoreScale = Math.max(1, gradeScale / 2);
        BitmapFont.drawCentered(img, scoreText, x, gradeTextY + gradeH + 2, w, theme.dim, scoreScale);

        // Separator
        int sepY = y + zone1H;
        drawHLine(img, x, sepY, w, theme.dim);

        // Zone 2: Dimension bars (40%)
        int zone2Y = sepY + 2;
        int zone2H = (int) (h * 0.40f);
        EfficiencyDimension[] dims = EfficiencyDimension.values();
        // Every dimension gets an equal slice of the 40% band, with at least 3 px of bar height.
        int rowH = zone2H / dims.length;
        int barH = Math.max(3, rowH - 2);

        for (int i = 0; i < dims.length; i++) {
            EfficiencyDimension dim = dims[i];
            float pct = score.getDimensionPercent(dim);
            boolean known = score.isKnown(dim);
            int ry = zone2Y + i * rowH;

            // Label
            String label = truncate(dim.getDisplayName(), (int) (w * 0.33f), 1);
            BitmapFont.drawString(img, label, x, ry, known ? theme.text : theme.dim, 1);

            // Bar
            int barX = x + (int) (w * 0.35f);
            int barW = (int) (w * 0.50f);
            fillRect(img, barX, ry + 1, barW, barH, theme.grid);

            if (!known) {
                BitmapFont.drawRight(img, "--", x + w, ry, theme.dim, 1);
            } else {
                int fillW = (int) (barW * pct / 100f);
                // At 80% and above the bar uses the dimension's own colour. From 50% to 80% it
                // blends from orange toward that colour (65% is halfway). Below 50% it blends from
                // red to orange.
                int barColor = pct >= 80 ? dim.getBarColor() :
                               pct >= 50 ? lerpColor(0xFFFFAA00, dim.getBarColor(), (pct - 50) / 30f) :
                               lerpColor(0xFFFF4444, 0xFFFFAA00, pct / 50f);
                if (fillW > 0) fillRect(img, barX, ry + 1, fillW, barH, barColor);
                String pctText = String.format("%.0f", pct);
                BitmapFont.drawRight(img, pctText, x + w, ry, barColor, 1);
            }
        }

        // Separator
        int sep2Y = zone2Y + zone2H;
        drawHLine(img, x, sep2Y, w, theme.dim);

        // Zone 3: Sparkline + session delta (remaining)
        int zone3Y = sep2Y + 2;
        // The sparkline band leaves room below for one scale-1 text row plus margins for the
        // session delta. It is never shorter than 4 px.
        int zone3H = y + h - zone3Y - (BitmapFont.textHeight(1) + 2) - 2;
        zone3H = Math.max(4, zone3H);

        if (history != null) {
            float[] sparkData = history.getSparklineData(w);
            if (sparkData != null && sparkData.length >= 2) {
                // Draw sparkline with anti-aliased lines
                for (int i = 0; i < sparkData.length - 1; i++) {
                    float t0 = (float) i / (sparkData.length - 1);
                    float t1 = (float) (i + 1) / (sparkData.length - 1);
                    int x0 = x + (int) (t0 * w);
                    int x1 = x + (int) (t1 * w);
                    // Sparkline values are treated as 0..100 and clamped, so out-of-range points
                    // sit on the band's top or bottom edge.
                    int y0 = zone3Y + zone3H - (int) (Math.max(0, Math.min(100, sparkData[i])) / 100f * zone3H);
                    int y1 = zone3Y + zone3H - (int) (Math.max(0, Math.min(100, sparkData[i + 1])) / 100f * zone3H);
                    drawLineAA(img, x0, y0, x1, y1, theme.accent);
                }
            }

            // Session delta
            String deltaText = history.getSessionChangeText();
            if (deltaText != null) {
                int deltaColor = history.hasImproved() ? 0xFF00FF88 : theme.warn;
                int deltaY = zone3Y + zone3H + 2;
                BitmapFont.drawCentered(img, deltaText, x, deltaY, w, deltaColor, 1);
            }
        }
    }

    /**
     * Interpolates each of the four ARGB bytes separately, alpha included, with t clamped to 0..1
     * so callers can pass unchecked ratios.
     */
    private static int lerpColor(int a, int b, float t) {
        t = Math.max(0, Math.min(1, t));
        int aA = (a >> 24) & 0xFF, aR = (a >> 16) & 0xFF, aG = (a >> 8) & 0xFF, aB = a & 0xFF;
        int bA = (b >> 24) & 0xFF, bR = (b >> 16) & 0xFF, bG = (b >> 8) & 0xFF, bB = b & 0xFF;
        int rA = (int) (aA + (bA - aA) * t);
        int rR = (int) (aR + (bR - aR) * t);
        int rG = (int) (aG + (bG - aG) * t);
        int rB = (int) (aB + (bB - aB) * t);
        return (rA << 24) | (rR << 16) | (rG << 8) | rB;
    }

    /** Multi-channel neon colors */
    public static final int[] CHANNEL_COLORS = {
        0xFF00FF88, 0xFF44AAFF, 0xFFFF6644, 0xFFFFCC00,
        0xFFFF44FF, 0xFF44FFCC, 0xFFFF8844, 0xFF88FF44,
        0xFF88CCFF, 0xFFFFAA88, 0xFFCC88FF, 0xFFAAFF44,
    };

    /**
     * One card on the inventory page. The percentage is clamped to 0..100, and null source type,
     * unit or kind become "", GENERIC and OTHER. Kind decides which summary total the used amount
     * is added to.
     */
    private static final class InventoryPanelEntry {
        enum Kind { ITEMS, FLUID, OTHER }
        final String label;
        final String valueText;
        final float percent;
        final boolean hasCapacity;
        final String sourceType;
        final MetricType amountType;
        final float usedAmount;
        final float totalAmount;
        final Kind kind;

        /**
         * Plain entry with no source, unit or amounts, counted as OTHER in the header totals.
         */
        InventoryPanelEntry(String label, String valueText, float percent, boolean hasCapacity) {
            this(label, valueText, percent, hasCapacity, "", MetricType.GENERIC, 0f, 0f, Kind.OTHER);
        }

        InventoryPanelEntry(String label, String valueText, float percent, boolean hasCapacity,
                            String sourceType, MetricType amountType, float usedAmount, float totalAmount, Kind kind) {
            this.label = label;
            this.valueText = valueText;
            this.percent = Math.max(0f, Math.min(100f, percent));
            this.hasCapacity = hasCapacity;
            this.sourceType = sourceType == null ? "" : sourceType;
            this.amountType = amountType == null ? MetricType.GENERIC : amountType;
            this.usedAmount = usedAmount;
            this.totalAmount = totalAmount;
            this.kind = kind == null ? Kind.OTHER : kind;
        }
    }

    /**
     * One factory source row. percentText is built from the clamped percentage, so it always reads
     * 0% to 100%.
     */
    private static final class FactoryPanelEntry {
        final String label;
        final String detail;
        final float percent;
        final String percentText;
        final boolean running;
        final boolean hasStress;

        FactoryPanelEntry(String label, String detail, float percent, boolean running) {
            this(label, detail, percent, running, false);
        }

        FactoryPanelEntry(String label, String detail, float percent, boolean running, boolean hasStress) {
            this.label = label;
            this.detail = detail;
            this.percent = Math.max(0f, Math.min(100f, percent));
            this.percentText = String.format("%.0f%%", this.percent);
            this.running = running;
            this.hasStress = hasStress;
        }
    }

    /**
     * Draws a titled header with a summary on the right, then a grid of inventory cards. Cards are
     * about 56 × scale px wide, with at most three columns and as many rows as fit. Entries that
     * do not fit are counted in a "+N more" note.
     */
    private static void renderPanelInventoryStatus(NativeImage img, StatsDisplayPanelBE panel,
                                   int x, int y, int w, int h, DisplayTheme theme,
                                   StatsDisplaySettings settings) {
        int scale = getTextScale(img.getWidth());
        int rowH = BitmapFont.textHeight(scale) + 2;
        List<InventoryPanelEntry> entries = buildInventoryPanelEntries(panel);

        int headerH = rowH + 4;
        fillRect(img, x, y, w, headerH, withAlpha(theme.grid, 0x3C));
        BitmapFont.drawString(img, "INVENTORY STATUS", x + 3, y + 2, theme.accent, scale);

        if (entries.isEmpty()) {
            BitmapFont.drawCentered(img, "No storage data", x, y + h / 2 - rowH, w, theme.dim, scale);
            BitmapFont.drawCentered(img, "Link Stockpile / Tank / Observer", x, y + h / 2 + 2, w, theme.dim, scale);
            return;
        }

        long itemsTotal = 0;
        long fluidMbTotal = 0;
        int sources = entries.size();
        for (InventoryPanelEntry e : entries) {
            // Totals add used amounts by kind, truncated to whole numbers. OTHER entries count
            // toward the source total but not toward items or fluid.
            if (e.kind == InventoryPanelEntry.Kind.ITEMS) itemsTotal += (long) e.usedAmount;
            else if (e.kind == InventoryPanelEntry.Kind.FLUID) fluidMbTotal += (long) e.usedAmount;
        }

        String summary;
        if (fluidMbTotal > 0 && itemsTotal > 0) {
            summary = sources + "src "
                    + formatCompact(itemsTotal, 0) + "i " + formatCompact(fluidMbTotal, 0) + "mB";
        } else if (fluidMbTotal > 0) {
            summary = sources + " src | " + formatCompact(fluidMbTotal, 0) + " mB";
        } else {
            summary = sources + " src | " + formatCompact(itemsTotal, 0) + " items";
        }
        BitmapFont.drawRight(img, summary, x + w - 3, y + 2, theme.text, scale);

        int listY = y + headerH + 2;
        int listH = h - headerH - 2;
        int desiredCardW = 56 * scale;
        // For scale 1 and w = 492, (492 - 2) / 58 = 8 columns would fit, but the cap gives 3. Each
        // card is then (492 - 8) / 3 = 161 px wide.
        int columns = Math.max(1, Math.min(3, (w - 2) / (desiredCardW + 2)));
        int cardGap = 2;
        int cardW = (w - cardGap * (columns + 1)) / columns;
        int cardH = rowH * 4 + 6;
        int rowsVisible = Math.max(1, (listH + cardGap) / (cardH + cardGap));
        int maxCards = columns * rowsVisible;
        int visible = Math.min(entries.size(), maxCards);

        for (int i = 0; i < visible; i++) {
            int col = i % columns;
            int row = i / columns;
            int cardX = x + cardGap + col * (cardW + cardGap);
            int cardY = listY + row * (cardH + cardGap);
            renderInventoryCard(img, entries.get(i), cardX, cardY, cardW, cardH, rowH, scale, theme);
        }

        if (entries.size() > visible) {
            String extra = "+" + (entries.size() - visible) + " more";
            BitmapFont.drawRight(img, extra, x + w - 3, y + h - rowH - 1, theme.dim, scale);
        }
    }

    private static void renderInventoryCard(NativeImage img, InventoryPanelEntry e,
                                            int x, int y, int w, int h, int rowH, int scale,
                                            DisplayTheme theme) {
        // Card rows are name with type chip, amount text, fill bar, and status line. The amount
        // and bar colour is warning above 90%, accent above 60%, text otherwise, and dim when
        // there is no capacity.
        fillRect(img, x, y, w, h, withAlpha(theme.bg, 0xC8));
        drawBorder(img, x, y, w, h, 1, theme.border);

        int innerW = w - 6;
        int percentColor = !e.hasCapacity ? theme.dim
                : e.percent > 90f ? theme.warn
                : e.percent > 60f ? theme.accent
                : theme.text;

        String typeChip = inventoryTypeChip(e.sourceType);
        int chipW = typeChip.isEmpty() ? 0 : BitmapFont.measureString(typeChip, scale) + 4;
        // The name is truncated to leave space for the type chip on the right of the same row.
        String displayName = truncate(e.label, innerW - chipW - 2, scale);
        BitmapFont.drawString(img, displayName, x + 3, y + 2, theme.text, scale);
        if (!typeChip.isEmpty()) {
            int chipX = x + w - 3 - chipW;
            fillRect(img, chipX, y + 2, chipW, rowH - 2, withAlpha(theme.accent, 0x40));
            BitmapFont.drawString(img, typeChip, chipX + 2, y + 3, theme.accent, scale);
        }

        String amountText = e.hasCapacity
                ? formatCapacityValue(e.amountType, e.usedAmount) + " / " + formatCapacityValue(e.amountType, e.totalAmount)
                : formatCapacityValue(e.amountType, e.usedAmount);
        amountText = truncate(amountText, innerW, scale);
        BitmapFont.drawString(img, amountText, x + 3, y + 2 + rowH, percentColor, scale);

        int barY = y + 3 + rowH * 2;
        int barH = Math.max(4, rowH - 4);
        fillRect(img, x + 3, barY, innerW, barH, withAlpha(theme.grid, 0xC8));
        if (e.hasCapacity) {
            int fillW = Math.max(0, Math.min(innerW, (int) (e.percent / 100f * innerW)));
            if (fillW > 0) fillRect(img, x + 3, barY, fillW, barH, percentColor);
        } else {
            // Entries without a capacity show an empty bar with "amount only" over it instead of a
            // fill.
            BitmapFont.drawCentered(img, "amount only", x, barY - 1, w, theme.dim, scale);
        }
        drawBorder(img, x + 3, barY, innerW, barH, 1, theme.border);

        String statusText = e.hasCapacity
                ? String.format("%.0f%% full", e.percent)
                : (e.sourceType == null ? "" : e.sourceType);
        statusText = truncate(statusText, innerW, scale);
        BitmapFont.drawString(img, statusText, x + 3, y + h - rowH - 1, theme.dim, scale);
    }

    /**
     * The keywords are tested in order, so a type containing both "steam" and "tank" shows "BOIL".
     * Unknown types show their first four letters uppercased, so "Crusher" becomes "CRUS".
     */
    private static String inventoryTypeChip(String sourceType) {
        if (sourceType == null || sourceType.isBlank()) return "";
        String t = sourceType.toLowerCase();
        if (t.contains("stockpile")) return "STK";
        if (t.contains("steam")) return "BOIL";
        if (t.contains("tank")) return "TANK";
        if (t.contains("observer")) return "OBS";
        if (t.contains("vault")) return "VAU";
        return sourceType.length() > 4 ? sourceType.substring(0, 4).toUpperCase() : sourceType.toUpperCase();
    }

    /**
     * Draws a header summary, a stress or activity gauge on the left, a ranked source list on the
     * right, and an RPM chip strip below when there is room. The gauge's average uses only entries
     * that have stress data. If none do, the summary says "RPM only" and the gauge shows 0%.
     */
    private static void renderPanelFactoryStatus(NativeImage img, StatsDisplayPanelBE panel,
                                                 int x, int y, int w, int h, DisplayTheme theme,
                                                 StatsDisplaySettings settings) {
        int scale = getTextScale(img.getWidth());
        int rowH = BitmapFont.textHeight(scale) + 2;
        List<FactoryPanelEntry> entries = buildFactoryPanelEntries(panel);

        int headerH = rowH + 4;
        fillRect(img, x, y, w, headerH, withAlpha(theme.grid, 0x3C));
        BitmapFont.drawString(img, "FACTORY STATUS", x + 3, y + 2, theme.accent, scale);

        if (entries.isEmpty()) {
            BitmapFont.drawCentered(img, "No factory data", x, y + h / 2 - rowH, w, theme.dim, scale);
            BitmapFont.drawCentered(img, "Link kinetic sources", x, y + h / 2 + 2, w, theme.dim, scale);
            return;
        }

        float sumPct = 0f;
        int measured = 0;
        int running = 0;
        for (FactoryPanelEntry e : entries) {
            if (e.running) running++;
            if (e.hasStress) {
                sumPct += e.percent;
                measured++;
            }
        }
        float avgPct = measured > 0 ? sumPct / measured : 0f;
        boolean hasStress = measured > 0;

        String summary = entries.size() + " src | " + running + " run"
                + (hasStress ? " | avg " + String.format("%.0f%%", avgPct) : " | RPM only");
        BitmapFont.drawRight(img, summary, x + w - 3, y + 2, theme.dim, scale);

        // The gauge takes 45% of the width, at least 60 px. Its height is capped at that width so
        // it stays roughly square.
        int heroW = Math.max(60, (int) (w * 0.45f));
        int heroX = x + 2;
        int heroY = y + headerH + 2;
        int heroH = Math.min(h - headerH - 6, heroW);

        renderFactoryHeroGauge(img, heroX, heroY, heroW, heroH, avgPct, running > 0, hasStress, theme, scale);

        int satX = heroX + heroW + 4;
        int satW = (x + w) - satX - 2;
        renderFactorySatellites(img, satX, heroY, satW, heroH, entries, theme, scale, rowH);

        int rpmY = heroY + heroH + 3;
        int rpmH = (y + h) - rpmY - 1;
        // The RPM strip is drawn only if at least one text row plus 2 px remains under the gauge.
        if (rpmH >= rowH + 2) {
            renderFactoryRpmStrip(img, x + 2, rpmY, w - 4, rpmH, entries, theme, scale, rowH);
        }
    }

    /**
     * Angles are degrees measured clockwise from straight up: -90 is left, 0 up and 90 right. The
     * pivot sits at the bottom of the box above the percentage text. If the radius would be under
     * 8 px or the box too small, only the percentage is printed.
     */
    private static void renderFactoryHeroGauge(NativeImage img, int x, int y, int w, int h,
                                               float avgPct, boolean active, boolean hasStress,
                                               DisplayTheme theme, int scale) {
        drawBorder(img, x, y, w, h, 1, theme.border);
        fillRect(img, x + 1, y + 1, w - 2, h - 2, withAlpha(theme.bg, 0xC8));

        int titleH = BitmapFont.textHeight(scale) + 2;
        String title = hasStress ? "STRESS LOAD" : "ACTIVITY";
        BitmapFont.drawString(img, title, x + 3, y + 2, theme.accent, scale);

        int centerScale = Math.max(scale, scale + 1);
        int centerH = BitmapFont.textHeight(centerScale) + 2;
        int touchMargin = 4;
        int cx = x + w / 2;
        // Pivot at the bottom of the gauge box, just above the percentage text
        int cy = y + h - centerH - touchMargin;
        int radius = Math.min(w / 2 - touchMargin, cy - (y + titleH + touchMargin));
        if (radius < 8 || h < titleH * 4 || w < 32) {
            String pctText = String.format("%.0f%%", Math.max(0f, Math.min(100f, avgPct)));
            int pctW = BitmapFont.measureString(pctText, centerScale);
            int pctX = x + (w - pctW) / 2;
            int pctY = y + (h - centerH) / 2 + titleH / 2;
            BitmapFont.drawString(img, pctText, pctX, pctY, active ? theme.text : theme.dim, centerScale);
            return;
        }
        int outerR = radius;
        int innerR = Math.max(4, outerR - Math.max(3, outerR / 4));
        drawSemicircleArc(img, cx, cy, outerR, innerR, -90f, 90f, withAlpha(theme.grid, 0xC8));

        float pct = Math.max(0f, Math.min(100f, avgPct));
        if (pct > 0.01f) {
            // For pct = 70 the needle angle is -90 + 126 = 36. In stress mode the arc is accent
            // from -90 to 18 (the 60% mark) and warning from 18 to 36. Red is added only past 63,
            // the 85% mark.
            float angleDeg = -90f + (pct / 100f) * 180f;
            if (hasStress) {
                float startA = -90f;
                float safeEnd = -90f + (60f / 100f) * 180f;
                float warnEnd = -90f + (85f / 100f) * 180f;
                if (startA < angleDeg) {
                    float segEnd = Math.min(safeEnd, angleDeg);
                    drawSemicircleArc(img, cx, cy, outerR, innerR, startA, segEnd, theme.accent);
                    startA = segEnd;
                }
                if (startA < angleDeg) {
                    float segEnd = Math.min(warnEnd, angleDeg);
                    drawSemicircleArc(img, cx, cy, outerR, innerR, startA, segEnd, theme.warn);
                    startA = segEnd;
                }
                if (startA < angleDeg) {
                    drawSemicircleArc(img, cx, cy, outerR, innerR, startA, angleDeg, 0xFFFF5050);
                }
            } else {
                drawSemicircleArc(img, cx, cy, outerR, innerR, -90f, angleDeg, theme.accent);
            }
            // The needle extends 1 px past the ring. Its colour follows the same 60% and 85%
            // stress thresholds as the arc segments.
            drawNeedle(img, cx, cy, outerR + 1, angleDeg,
                    hasStress
                            ? (pct > 85f ? 0xFFFF6060 : pct > 60f ? theme.warn : theme.accent)
                            : theme.accent);
            // A small hub square is drawn over the pivot. With zero load, only a dim outline marks
            // the pivot.
            drawBorder(img, cx - 3, cy - 3, 6, 6, 1, theme.text);
            fillRect(img, cx - 2, cy - 2, 4, 4, theme.text);
        } else {
            drawBorder(img, cx - 2, cy - 2, 4, 4, 1, theme.dim);
        }

        String pctText = String.format("%.0f%%", pct);
        int pctW = BitmapFont.measureString(pctText, centerScale);
        int pctX = x + (w - pctW) / 2;
        int pctY = y + h - centerH - 1;
        int pctColor = active ? theme.text : theme.dim;
        BitmapFont.drawString(img, pctText, pctX, pctY, pctColor, centerScale);
    }

    /**
     * Lists sources by percentage, highest first, as many as fit. Each row has a status dot, a
     * truncated name, a 24 px bar sliver and the percentage on the right. An unshown remainder
     * appears as "+N".
     */
    private static void renderFactorySatellites(NativeImage img, int x, int y, int w, int h,
                                                List<FactoryPanelEntry> entries, DisplayTheme theme,
                                                int scale, int rowH) {
        drawBorder(img, x, y, w, h, 1, theme.border);
        fillRect(img, x + 1, y + 1, w - 2, h - 2, withAlpha(theme.bg, 0xC8));
        BitmapFont.drawString(img, "SOURCES", x + 3, y + 2, theme.accent, scale);

        int rowY = y + rowH + 3;
        int rowStride = rowH + 4;

        List<FactoryPanelEntry> sorted = new ArrayList<>(entries);
        sorted.sort((a, b) -> Float.compare(b.percent, a.percent));

        int maxVisible = Math.max(1, (y + h - rowY - 2) / rowStride);

        int visible = 0;
        for (FactoryPanelEntry e : sorted) {
            if (visible >= maxVisible) break;
            // The dot is red above 85%, warning above 60%, otherwise accent if running or dim if
            // stopped. The same colour fills the sliver and the percentage text.
            int dotColor = e.percent > 85f ? 0xFFFF6060 : e.percent > 60f ? theme.warn
                    : e.running ? theme.accent : theme.dim;
            fillCircle(img, x + 5, rowY + rowH / 2, 2, dotColor);

            String name = truncate(e.label, w - 38, scale);
            BitmapFont.drawString(img, name, x + 10, rowY, theme.text, scale);

            int pctRightW = 18;
            // The sliver sits 24 px wide, just left of an 18 px strip reserved for the
            // right-aligned percentage.
            int barSliverX = x + w - 24 - pctRightW;
            int barSliverY = rowY + (rowStride - 4) / 2;
            fillRect(img, barSliverX, barSliverY, 24, 3, withAlpha(theme.grid, 0xC8));
            int sliverFill = Math.max(0, Math.min(24, (int) (e.percent / 100f * 24f)));
            if (sliverFill > 0) {
                fillRect(img, barSliverX, barSliverY, sliverFill, 3, dotColor);
            }
            BitmapFont.drawRight(img, e.percentText, (x + w - 3), rowY, dotColor, scale);

            rowY += rowStride;
            visible++;
        }

        if (sorted.size() > visible) {
            String extra = "+" + (sorted.size() - visible);
            BitmapFont.drawRight(img, extra, x + w - 3, y + h - rowH - 1, theme.dim, scale);
        }
    }

    private static void renderFactoryRpmStrip(NativeImage img, int x, int y, int w, int h,
                                              List<FactoryPanelEntry> entries, DisplayTheme theme,
                                              int scale, int rowH) {
        // Shows one chip per entry whose detail holds an "RPM " token, in entry order, until the
        // next chip would overflow. Details built as "RPM 64.0 | ..." give the chip "Label:64.0".
        // A detail like "L/R 32/32 RPM", with no space after RPM, is skipped.
        drawBorder(img, x, y, w, h, 1, theme.border);
        fillRect(img, x + 1, y + 1, w - 2, h - 2, withAlpha(theme.grid, 0x28));
        BitmapFont.drawString(img, "RPM", x + 3, y + 2, theme.accent, scale);

        // The first chip starts 26 px in, after the "RPM" title.
        int xCursor = x + 26;
        for (FactoryPanelEntry e : entries) {
            String detail = e.detail == null ? "" : e.detail;
            int rpmStart = detail.indexOf("RPM ");
            if (rpmStart < 0) continue;
            int rpmEnd = detail.indexOf(' ', rpmStart + 4);
            String rpmText = rpmEnd < 0 ? detail.substring(rpmStart) : detail.substring(rpmStart, rpmEnd);

            String shortLabel = shortChipLabel(e.label);
            String chip = shortLabel + ":" + rpmText.substring(4);
            int chipW = BitmapFont.measureString(chip, scale) + 6;
            if (xCursor + chipW > x + w - 2) break;

            int chipBg = withAlpha(e.running ? theme.accent : theme.dim, 0x32);
            fillRect(img, xCursor, y + 1 + 1, chipW, h - 2 - 2, chipBg);
            BitmapFont.drawString(img, chip, xCursor + 3, y + 2, theme.text, scale);
            xCursor += chipW + 2;
        }
    }

    /**
     * Keeps the text before '@', trimmed, and at most eight characters. "Auto Clutch @ 1, 2, 3"
     * becomes "Auto Clu". A label starting with '@' is kept whole.
     */
    private static String shortChipLabel(String label) {
        if (label == null) return "?";
        int atIdx = label.indexOf('@');
        String base = atIdx > 0 ? label.substring(0, atIdx).trim() : label;
        if (base.length() > 8) base = base.substring(0, 8);
        return base;
    }

    /**
     * Uses the same clockwise-from-up angles as the hero gauge. It steps one whole degree at a
     * time and plots a radial line of pixels from innerR to outerR. Reversed bounds are swapped
     * first, so segments can be passed in either order.
     */
    private static void drawSemicircleArc(NativeImage img, int cx, int cy, int outerR, int innerR,
                                          float startDeg, float endDeg, int color) {
        int abgr = BitmapFont.argbToAbgr(color);
        if (endDeg < startDeg) {
            float t = startDeg;
            startDeg = endDeg;
            endDeg = t;
        }
        for (float deg = startDeg; deg <= endDeg; deg += 1f) {
            double rad = Math.toRadians(deg);
            double sin = Math.sin(rad);
            double cos = Math.cos(rad);
            for (int r = innerR; r <= outerR; r++) {
                int px = cx + (int) Math.round(r * sin);
                int py = cy - (int) Math.round(r * cos);
                if (px < 0 || py < 0 || px >= img.getWidth() || py >= img.getHeight()) continue;
                img.setPixelRGBA(px, py, abgr);
            }
        }
    }

    /**
     * Draws the needle from the pivot to radius r, plus a parallel copy offset by the rounded
     * (cos, sin) of the angle to thicken it. At 0° the copy is one pixel right; at 45° it is
     * offset by (1, 1).
     */
    private static void drawNeedle(NativeImage img, int cx, int cy, int r, float angleDeg, int color) {
        double rad = Math.toRadians(angleDeg);
        double sin = Math.sin(rad);
        double cos = Math.cos(rad);
        int px = cx + (int) Math.round(r * sin);
        int py = cy - (int) Math.round(r * cos);
        drawLine(img, cx, cy, px, py, color);
        double perpX = cos;
        double perpY = sin;
        int dx = (int) Math.round(perpX);
        int dy = (int) Math.round(perpY);
        if (dx != 0 || dy != 0) {
            drawLine(img, cx + dx, cy + dy, px + dx, py + dy, color);
        }
    }

    /**
     * Builds inventory cards per non-legacy source in first-seen order. A source with a fluid pair
     * gives one capacity card. Otherwise a stock pair gives one card, or an item total with a slot
     * capacity above 0.5 gives one. Only when none of these pair up does each item-count and fluid
     * channel become its own amount-only card. Cards with capacity come first, then by label
     * ignoring case.
     */
    private static List<InventoryPanelEntry> buildInventoryPanelEntries(StatsDisplayPanelBE panel) {
        List<InventoryPanelEntry> result = new ArrayList<>();
        List<StatsDisplayPanelBE.DataChannel> channels = panel.getVisibleChannels();
        LinkedHashMap<String, List<StatsDisplayPanelBE.DataChannel>> grouped = new LinkedHashMap<>();
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            String sourceId = StatsDisplaySettings.extractSourceId(ch.getId());
            if ("legacy".equals(sourceId)) continue;
            grouped.computeIfAbsent(sourceId, k -> new ArrayList<>()).add(ch);
        }

        for (var entry : grouped.entrySet()) {
            SourceConfig cfg = panel.getSourceRegistry().get(entry.getKey());
            // Uses the registry's observed display label for cards; the raw source id is the
            // fallback.
            String label = cfg != null ? cfg.getObservedDisplayLabel() : entry.getKey();
            String sourceType = cfg != null ? cfg.getSourceType() : "";
            StatsDisplayPanelBE.DataChannel fluidAmount = null, fluidCap = null, fluidPct = null;
            for (StatsDisplayPanelBE.DataChannel ch : entry.getValue()) {
                String id = ch.getId();
                if (id.contains("fluid_amount")) fluidAmount = ch;
                else if (id.contains("tank_capacity")) fluidCap = ch;
                else if (id.contains("tank_fill")) fluidPct = ch;
            }
            if (fluidAmount != null && fluidCap != null) {
                result.add(capacityEntry(label, sourceType, fluidAmount, fluidCap, fluidPct, MetricType.FLUID_MB));
                continue;
            }

            StatsDisplayPanelBE.DataChannel stockLevel = null, stockCap = null, stockPct = null;
            for (StatsDisplayPanelBE.DataChannel ch : entry.getValue()) {
                String id = ch.getId();
                if (id.contains("stock_level")) stockLevel = ch;
                else if (id.contains("stock_capacity")) stockCap = ch;
                else if (id.contains("fill_pct")) stockPct = ch;
            }
            if (stockLevel != null && stockCap != null) {
                result.add(capacityEntry(label, sourceType, stockLevel, stockCap, stockPct, stockLevel.getStore().getMetricType()));
                continue;
            }

            StatsDisplayPanelBE.DataChannel totalItems = null, slotCap = null;
            for (StatsDisplayPanelBE.DataChannel ch : entry.getValue()) {
                String id = ch.getId();
                if (id.contains("total_items")) totalItems = ch;
                else if (id.contains("slot_capacity")) slotCap = ch;
            }
            if (totalItems != null && slotCap != null && latestValue(slotCap, 0f) > 0.5f) {
                result.add(capacityEntry(label, sourceType, totalItems, slotCap, null, MetricType.ITEM_COUNT));
                continue;
            }

            for (StatsDisplayPanelBE.DataChannel ch : entry.getValue()) {
                TimeSeriesStore store = ch.getStore();
                String id = ch.getId();
                if (store.getSampleCount() <= 0) continue;
                if (store.getMetricType() != MetricType.ITEM_COUNT) continue;
                // Aggregate channels are excluded, and only ids containing "_item_" or
                // "auto_item_" become per-item rows.
                if (id.contains("total_items") || id.contains("unique_types") || id.contains("slot_capacity")) continue;
                if (!id.contains("_item_") && !id.contains("auto_item_")) continue;
                float amount = store.getLatestValue();
                String rowLabel = ch.getLabel() != null && !ch.getLabel().isBlank() ? ch.getLabel() : label;
                result.add(new InventoryPanelEntry(
                        rowLabel,
                        appendSource(formatCapacityValue(MetricType.ITEM_COUNT, amount), sourceType),
                        0f,
                        false,
                        sourceType,
                        MetricType.ITEM_COUNT,
                        amount,
                        0f,
                        InventoryPanelEntry.Kind.ITEMS));
            }

            for (StatsDisplayPanelBE.DataChannel ch : entry.getValue()) {
                TimeSeriesStore store = ch.getStore();
                String id = ch.getId();
                if (store.getSampleCount() <= 0) continue;
                if (store.getMetricType() != MetricType.FLUID_MB) continue;
                // Fluid channels for capacity, water supply or the aggregate amount are left out,
                // so only per-fluid amounts become rows.
                if (id.contains("capacity") || id.contains("water_supply") || id.contains("fluid_amount")) continue;
                float amount = store.getLatestValue();
                String rowLabel = ch.getLabel() != null && !ch.getLabel().isBlank() ? ch.getLabel() : label;
                result.add(new InventoryPanelEntry(
                        rowLabel,
                        appendSource(formatCapacityValue(MetricType.FLUID_MB, amount), sourceType),
                        0f,
                        false,
                        sourceType,
                        MetricType.FLUID_MB,
                        amount,
                        0f,
                        InventoryPanelEntry.Kind.FLUID));
            }
        }

        result.sort((a, b) -> {
            if (a.hasCapacity != b.hasCapacity) return a.hasCapacity ? -1 : 1;
            return a.label.compareToIgnoreCase(b.label);
        });
        return result;
    }

    private static InventoryPanelEntry capacityEntry(String label, String sourceType,
                                                     StatsDisplayPanelBE.DataChannel used,
                                                     StatsDisplayPanelBE.DataChannel cap,
                                                     StatsDisplayPanelBE.DataChannel pct,
                                                     MetricType unit) {
        // Capacity is held at 1 or more. The percentage comes from its own channel when that has
        // samples, otherwise from used / capacity. The unit decides the kind: FLUID_MB counts as
        // fluid, ITEM_COUNT as items, anything else as other.
        float usedV = latestValue(used, 0f);
        float capV = Math.max(1f, latestValue(cap, 1f));
        float pctV = pct != null ? latestValue(pct, usedV / capV * 100f) : (usedV / capV * 100f);
        String text = formatCapacityValue(unit, usedV) + " / " + formatCapacityValue(unit, capV);
        InventoryPanelEntry.Kind kind = unit == MetricType.FLUID_MB
                ? InventoryPanelEntry.Kind.FLUID
                : unit == MetricType.ITEM_COUNT
                ? InventoryPanelEntry.Kind.ITEMS
                : InventoryPanelEntry.Kind.OTHER;
        return new InventoryPanelEntry(label, appendSource(text, sourceType), pctV, true, sourceType, unit, usedV, capV, kind);
    }

    /**
     * A blank or null source type leaves the text as it is; otherwise the type is appended after "
     * | ".
     */
    private static String appendSource(String baseText, String sourceType) {
        if (sourceType == null || sourceType.isBlank()) return baseText;
        return baseText + " | " + sourceType;
    }

    /**
     * Builds factory rows from RPM, stress and flag channels. Sources qualify only when their
     * source type contains one of the kinetic keywords. Clutch and balancer links are then added
     * as rows flagged with stress, and the final list is sorted by label ignoring case.
     */
    private static List<FactoryPanelEntry> buildFactoryPanelEntries(StatsDisplayPanelBE panel) {
        List<FactoryPanelEntry> rows = new ArrayList<>();
        List<StatsDisplayPanelBE.DataChannel> channels = panel.getVisibleChannels();
        LinkedHashMap<String, List<StatsDisplayPanelBE.DataChannel>> grouped = new LinkedHashMap<>();
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            MetricType t = ch.getStore().getMetricType();
            if (t != MetricType.RPM && t != MetricType.STRESS_SU && t != MetricType.STRESS_PERCENT && t != MetricType.BOOLEAN_FLAG) continue;
            String sourceId = StatsDisplaySettings.extractSourceId(ch.getId());
            if ("legacy".equals(sourceId)) continue;
            grouped.computeIfAbsent(sourceId, k -> new ArrayList<>()).add(ch);
        }

        for (var entry : grouped.entrySet()) {
            SourceConfig cfg = panel.getSourceRegistry().get(entry.getKey());
            String label = cfg != null ? cfg.getDisplayLabel() : entry.getKey();
            String sourceType = cfg != null ? cfg.getSourceType() : "";
            String t = sourceType == null ? "" : sourceType.toLowerCase(Locale.ROOT);
            if (!t.contains("stress") && !t.contains("speed") && !t.contains("clutch")
                    && !t.contains("gear") && !t.contains("kinetic") && !t.contains("balancer")) continue;

            StatsDisplayPanelBE.DataChannel stressPct = findMetric(entry.getValue(), "stress_pct");
            StatsDisplayPanelBE.DataChannel stressSU = findMetric(entry.getValue(), "stress_su");
            StatsDisplayPanelBE.DataChannel capacitySU = findMetric(entry.getValue(), "capacity_su");
            StatsDisplayPanelBE.DataChannel rpm = findMetric(entry.getValue(), "rpm");

            float rpmVal = latestValue(rpm, 0f);
            float stressPctVal = latestValue(stressPct, 0f);
            float stressSUVal = latestValue(stressSU, 0f);
            float capacitySUVal = latestValue(capacitySU, 0f);
            // A source counts as having stress if it has a percentage channel or both SU channels.
            // Otherwise the detail shows RPM with the source type.
            boolean hasStressPair = stressPct != null || (stressSU != null && capacitySU != null);

            String detail = hasStressPair
                    ? "RPM " + formatCompact(Math.abs(rpmVal), 0) + " | "
                              + formatCapacityValue(MetricType.STRESS_SU, stressSUVal) + "/"
                              + formatCapacityValue(MetricType.STRESS_SU, capacitySUVal)
                    : "RPM " + formatCompact(Math.abs(rpmVal), 0) + " | " + sourceType;
            // Without stress data the percentage is |RPM| capped at 100, so 32 RPM shows 32% and
            // 256 RPM shows 100%. A source counts as running when |RPM| is above 0.01.
            float percent = hasStressPair ? stressPctVal : Math.min(100f, Math.abs(rpmVal));
            rows.add(new FactoryPanelEntry(label, detail, percent, Math.abs(rpmVal) > 0.01f, hasStressPair));
        }

        for (StatsDisplayPanelBE.SafetyClutchLink link : panel.getSafetyClutchLinks()) {
            // Free stress is capacity minus usage, floored at zero.
            float freeSU = Math.max(0f, link.getCapacitySU() - link.getStressSU());
            rows.add(new FactoryPanelEntry(
                    "Auto Clutch @ " + link.getSourcePos().toShortString(),
                    formatCapacityValue(MetricType.STRESS_SU, link.getStressSU()) + "/"
                            + formatCapacityValue(MetricType.STRESS_SU, link.getCapacitySU())
                            + " | free " + formatCapacityValue(MetricType.STRESS_SU, freeSU),
                    link.getStressPercent(),
                    link.isNetworkRunning(),
                    true
            ));
        }
        for (StatsDisplayPanelBE.AutoTransmissionClutchLink link : panel.getAutoTransmissionClutchLinks()) {
            float freeSU = Math.max(0f, link.getCapacitySU() - link.getStressSU());
            rows.add(new FactoryPanelEntry(
                    "Auto Variable Clutch @ " + link.getSourcePos().toShortString(),
                    "RPM " + formatCompact(link.getTransmittedSpeed(), 0) + " | free "
                            + formatCapacityValue(MetricType.STRESS_SU, freeSU),
                    link.getStressPercent(),
                    link.isNetworkRunning(),
                    true
            ));
        }
        for (StatsDisplayPanelBE.LoadBalancerLink link : panel.getLoadBalancerLinks()) {
            rows.add(new FactoryPanelEntry(
                    "Load Balancer @ " + link.getSourcePos().toShortString(),
                    "L/R " + formatCompact(link.getTransmittedSpeedLeft(), 0)
                            + "/" + formatCompact(link.getTransmittedSpeedRight(), 0) + " RPM",
                    link.getStressPercent(),
                    link.isNetworkRunning(),
                    true
            ));
        }
        rows.sort((a, b) -> a.label.compareToIgnoreCase(b.label));
        return rows;
    }

    /**
     * The first channel in list order that passes wins. The last test accepts any id containing
     * the name, so in practice any id containing it is accepted.
     */
    private static StatsDisplayPanelBE.DataChannel findMetric(List<StatsDisplayPanelBE.DataChannel> channels,
                                                               String metricType) {
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            String id = ch.getId();
            if (id.endsWith("_" + metricType) || id.contains("_auto_" + metricType) || id.contains(metricType)) {
                return ch;
            }
        }
        return null;
    }

    /**
     * Looks up the exact id "src_<sourceId>_auto_<metric>", for example "src_7_auto_stress_su".
     * Returns null when the panel has no such channel.
     */
    private static StatsDisplayPanelBE.DataChannel getAutoMetric(StatsDisplayPanelBE panel, String sourceId, String metricType) {
        StatsDisplayPanelBE.DataChannel channel = panel.getChannel("src_" + sourceId + "_auto_" + metricType);
        if (channel != null) return channel;
        return null;
    }

    /**
     * A missing channel or one with no samples gives the fallback, so callers can supply a
     * sensible default such as 1 for capacities.
     */
    private static float latestValue(StatsDisplayPanelBE.DataChannel channel, float fallback) {
        if (channel == null || channel.getStore().getSampleCount() <= 0) return fallback;
        return channel.getStore().getLatestValue();
    }

    /**
     * Adds a unit suffix to compact numbers, so 1500 as STRESS_SU reads "1.5k SU". Counts are
     * shown bare, and other types use their own formatValue. A null type is treated as GENERIC.
     */
    private static String formatCapacityValue(MetricType type, float value) {
        MetricType resolved = type != null ? type : MetricType.GENERIC;
        return switch (resolved) {
            case STRESS_SU -> formatCompact(value, 0) + " SU";
            case FLUID_MB -> formatCompact(value, 0) + " mB";
            case ENERGY_FE -> formatCompact(value, 0) + " FE";
            case ENERGY_FE_PER_TICK -> formatCompact(value, 0) + " FE/t";
            case ITEM_COUNT, ENGINE_COUNT, REDSTONE_POWER -> formatCompact(value, 0);
            default -> resolved.formatValue(value);
        };
    }
}
