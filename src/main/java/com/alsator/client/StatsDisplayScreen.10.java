/*
 * Draws data-channel statistics for a panel on the client. It has two modes: a dashboard grid,
 * where each channel gets a cell with its latest value and a sparkline, and a single-channel graph
 * whose form is chosen by viewType. Both modes read the layout and color fields, so those must
 * hold values before any render method runs. The single-channel mode reads timeScale to decide how
 * much history to plot. It then overlays every pinned index from getFilteredChannels() except
 * selectedTab. Sparkline data is thinned by downsample so that each pixel column gets at most one
 * point.
 */
package com.alsator.client;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    private StatsDisplaySettings.GraphType viewType;
    private int selectedTab;
    /**
     * Holds positions in the filtered channel list, not channel objects. An index that is out of
     * range or equal to selectedTab is skipped when overlays are drawn.
     */
    private final Set<Integer> pinnedChannels;
    private int timeScale; // seconds to show (0 = all history)

    // Layout
    private int panelLeft, panelTop, panelWidth;
    private int graphLeft, graphTop, graphWidth, graphHeight;
    private int tabBarHeight;

    // Colors
    private int TEXT, DIM, ACCENT;
    private int WARN;

    // Multi-color palette for channels
    private static final int[] CHANNEL_COLORS;

    // ========== DASHBOARD VIEW ==========

    /**
     * Renders the channels in a grid layout with embedded mini sparkline charts.
     * Layout: 1-2 channels = one row, 3-4 = 2x2, 5-6 = 3x2, 7-9 = 3x3, 10+ = 4 columns
     */
    private void renderDashboard(GuiGraphics graphics, List<StatsDisplayPanelBE.DataChannel> channelList) {
        int count = channelList.size();
        // With an empty list the method returns at once, so neither cells nor the overflow text
        // are drawn.
        if (count == 0) return;

        int cols, rows;
        // Picks the grid shape from the channel count. For example, 7 channels give 3x3 with two
        // empty cells, and 13 channels give cols 4 and rows (13+3)/4 = 4.
        if (count <= 2)      { cols = count; rows = 1; }
        else if (count <= 4) { cols = 2; rows = 2; }
        else if (count <= 6) { cols = 3; rows = 2; }
        else if (count <= 9) { cols = 3; rows = 3; }
        else                 { cols = 4; rows = (count + 3) / 4; }

        int padding = 3;
        // There are cols+1 padding gaps across the row, one at each edge and one between each pair
        // of cells. With graphWidth 200 and 3 columns, (200-12)/3 = 62, and the leftover pixels
        // stay unused at the right.
        int cellW = (graphWidth - (cols + 1) * padding) / cols;
        int cellH = (graphHeight - (rows + 1) * padding) / rows;

        for (int i = 0; i < Math.min(count, cols * rows); i++) {
            StatsDisplayPanelBE.DataChannel ch = channelList.get(i);
            TimeSeriesStore store = ch.getStore();
            int col = i % cols;
            int row = i / cols;
            int cx = graphLeft + padding + col * (cellW + padding);
            int cy = graphTop + padding + row * (cellH + padding);
            // Colors cycle through the palette by list position, so index i gets the same color
            // wherever CHANNEL_COLORS is indexed by position.
            int color = CHANNEL_COLORS[i % CHANNEL_COLORS.length];

            // Cell background
            graphics.fill(cx, cy, cx + cellW, cy + cellH, 0xFF0F0F20);
            border(graphics, cx, cy, cellW, cellH, 0xFF333355);

            // Channel name (first line)
            String label = truncate(ch.getLabel(), cellW - 6);
            graphics.drawString(font, label, cx + 3, cy + 2, color);

            // Source item icon
            ItemStack srcIcon = resolveItemIcon(ch.getLabel());
            // An empty stack means no icon is drawn and the value text is not shifted left.
            if (!srcIcon.isEmpty()) {
                graphics.pose().pushPose();
                graphics.pose().translate(cx + cellW - 14, cy + 1, 0.0F);
                // The 0.625 scale shrinks the 16-pixel item render to 10 pixels, placed inside the
                // cell's top-right corner.
                graphics.pose().scale(0.625f, 0.625f, 1f);
                graphics.renderItem(srcIcon, 0, 0);
                graphics.pose().popPose();
            }

            // Current value (right-aligned, next to name)
            if (store.getSampleCount() > 0) {
                String valStr = store.getMetricType().formatValue(store.getLatestValue());
                int valW = font.width(valStr);
                // The value is right-aligned 3 pixels from the cell edge and moved a further 12
                // pixels left when an icon occupies that corner.
                graphics.drawString(font, valStr, cx + cellW - valW - 3 - (srcIcon.isEmpty() ? 0 : 12), cy + 2, TEXT);

                // Mini sparkline
                float[] data = store.getDataForTimeScale(120);
                if (data.length >= 2) {
                    int sparkY = cy + 14;
                    // The top 14 pixels are reserved for the label row and 4 pixels for the bottom
                    // margin. The chart is skipped when 8 pixels or fewer remain.
                    int sparkH = cellH - 18;
                    if (sparkH > 8) {
                        // Downsample if needed
                        int targetPoints = cellW - 6;
                        // Thins the data to at most one sample per pixel column of the sparkline.
                        if (data.length > targetPoints) data = downsample(data, targetPoints);
                        renderMiniLineChart(graphics, data, cx + 3, sparkY, cellW - 6, sparkH, color);
                    }
                }
            } else {
                graphics.drawCenteredString(font, "--", cx + cellW / 2, cy + cellH / 2 - 4, DIM);
            }
        }

        // If more channels than grid cells, show overflow indicator
        if (count > cols * rows) {
            graphics.drawString(font, "+" + (count - cols * rows) + " more...", graphLeft + 4, graphTop + graphHeight - 12, DIM);
        }
    }

    private void renderMiniLineChart(GuiGraphics graphics, float[] data, int x, int y, int w, int h, int color) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : data) { min = Math.min(min, v); max = Math.max(max, v); }
        float range = max - min;
        float center = (min + max) / 2f;
        // Expand small ranges so noise-level wobble looks flat
        float epsilon = Math.max(Math.abs(center) * 0.05f, 1.0f);
        if (range < epsilon) { range = epsilon; min = center - range / 2f; }

        int n = data.length;
        // The fill keeps the line's RGB with a faint alpha of 0x15.
        int c = color & 0x00FFFFFF | 0x15000000;

        int prevPx = -1, prevPy = -1;
        for (int i = 0; i < n; i++) {
            // The first sample maps to x and the last to x+w-1. This needs n >= 2, which both
            // callers check, to avoid dividing by zero.
            int px = x + (int) ((float) i / (n - 1) * (w - 1));
            // The y axis is flipped so that min lands on the bottom row, y+h-1. With h=20, max
            // maps to y+1. The clamp keeps rounding inside the box.
            int py = y + h - 1 - (int) ((data[i] - min) / range * (h - 2));
            py = Math.max(y, Math.min(y + h - 1, py));

            // Draw line segment to this point
            if (prevPx >= 0) {
                drawThickLine(graphics, prevPx, prevPy, px, py, color, 1);
            }

            // Fill beneath
            graphics.fill(px, py, px + 1, y + h, c);

            prevPx = px;
            prevPy = py;
        }
    }

    private static float[] downsample(float[] src, int targetCount) {
        // Returns the same array, not a copy, when no thinning is needed.
        if (src.length <= targetCount || targetCount < 2) return src;
        float[] out = new float[targetCount];
        float ratio = (float) src.length / targetCount;
        for (int i = 0; i < targetCount; i++) {
            int srcIdx = (int)(i * ratio);
            int srcEnd = (int)((i + 1) * ratio);
            srcEnd = Math.min(srcEnd, src.length);
            // Take the sample in the middle of the range
            out[i] = src[Math.min((srcIdx + srcEnd) / 2, src.length - 1)];
        }
        return out;
    }

    private void renderChannelGraph(GuiGraphics graphics, StatsDisplayPanelBE.DataChannel ch, int mouseX, int mouseY, int partialTick) {
        TimeSeriesStore store = ch.getStore();
        MetricType type = store.getMetricType();

        if (ch.isAlertTriggered()) {
            long t = System.currentTimeMillis() / 50;
            // t advances every 50 ms, and the alpha pulses between 24 and 48. Because |sin|
            // repeats every π, one pulse takes about 31 ticks, or roughly 1.6 seconds.
            int glowAlpha = (int)(24.0 + 24.0 * Math.abs(Math.sin(t * 0.1)));
            int glowColor = (glowAlpha << 24) | 0xFF0000;
            graphics.fill(graphLeft + 1, graphTop + 1,
                graphLeft + graphWidth - 1, graphTop + graphHeight - 1, glowColor);
        }

        // Type label + current value
        String typeLabel = ch.getLabel();
        if (ch.isAlertTriggered()) typeLabel = "\u26a0 " + typeLabel;
        // The label and the current value share one row, 14 pixels above the line where the tab
        // bar ends (panelTop+28+tabBarHeight).
        graphics.drawString(font, typeLabel, graphLeft, panelTop + 28 + tabBarHeight - 14, ch.isAlertTriggered() ? WARN : DIM);
        String currentVal = store.getSampleCount() > 0 ? type.formatValue(store.getLatestValue()) : "--";
        graphics.drawString(font, currentVal, panelLeft + panelWidth - 10 - font.width(currentVal), panelTop + 28 + tabBarHeight - 14, ACCENT);

        // Get filtered data based on time scale
        float[] data = timeScale > 0 ? store.getDataForTimeScale(timeScale) : store.getData();

        // With fewer than two samples this returns early, so no view, pinned overlay or threshold
        // line is drawn.
        if (data.length < 2) {
            graphics.drawCenteredString(font, "Collecting data...", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 - 4, DIM);
            return;
        }

        // Time scale indicator
        String scaleLabel = timeScale > 0 ? "Window: " + StatsDisplayScreen.this.formatTimeDuration(timeScale) : "Window: All (" + StatsDisplayScreen.this.formatTimeDuration(store.getDurationSeconds()) + ")";
        // With no window set, the label shows how many seconds the store's whole history spans.
        graphics.drawString(font, scaleLabel, panelLeft + panelWidth - font.width(scaleLabel) - 10, panelTop + 28 + tabBarHeight - 2, 0xFF444466);

        switch (viewType) {
            case LINE_CHART:
                renderLineChart(graphics, data, mouseX, ch, mouseY, partialTick);
                // Overlay pinned channels with their own colors
                List<StatsDisplayPanelBE.DataChannel> filteredChannels = getFilteredChannels();
                for (int pinIdx : pinnedChannels) {
                    // Pinned indices are checked against the freshly filtered list, since they may
                    // no longer fit it.
                    if (pinIdx < 0 || pinIdx >= filteredChannels.size() || pinIdx == selectedTab) continue;
                    StatsDisplayPanelBE.DataChannel pinned = filteredChannels.get(pinIdx);
                    float[] pinnedData = timeScale > 0 ? pinned.getStore().getDataForTimeScale(timeScale) : pinned.getStore().getData();
                    if (pinnedData.length >= 2) {
                        // Line overlays use alpha 0x66 and bar overlays 0x55, so the selected
                        // channel stays dominant.
                        int pinColor = CHANNEL_COLORS[pinIdx % CHANNEL_COLORS.length] & 0x00FFFFFF | 0x66000000;
                        renderOverlayLineChart(graphics, pinnedData, pinColor, pinned);
                    }
                }
                // The dual axis is drawn whenever any pin exists, even if every pin was skipped
                // above.
                if (!pinnedChannels.isEmpty()) {
                    renderDualYAxis(graphics, ch, filteredChannels);
                }
                break;
            case BAR_CHART:
                renderBarChart(graphics, data, mouseX, type);
                // Pinned bar overlay
                List<StatsDisplayPanelBE.DataChannel> barPinnedChannels = getFilteredChannels();
                for (int pinIdx : pinnedChannels) {
                    if (pinIdx < 0 || pinIdx >= barPinnedChannels.size() || pinIdx == selectedTab) continue;
                    StatsDisplayPanelBE.DataChannel pinned = barPinnedChannels.get(pinIdx);
                    float[] pinnedData = timeScale > 0 ? pinned.getStore().getDataForTimeScale(timeScale) : pinned.getStore().getData();
                    if (pinnedData.length >= 2) {
                        int pinColor = CHANNEL_COLORS[pinIdx % CHANNEL_COLORS.length] & 0x00FFFFFF | 0x55000000;
                        renderOverlayBarChart(graphics, pinnedData, pinColor);
                    }
                }
                break;
            case GAUGE:
                // Gauge and numeric views read the store directly, so they ignore the windowed
                // data array and any pins.
                renderGauge(graphics, store, mouseX);
                break;
            case NUMERIC:
                renderNumeric(graphics, store, type);
                break;
            default:
                break;
        }

        // Alert threshold line overlay
        if (ch.isAlertEnabled() && (viewType == StatsDisplaySettings.GraphType.LINE_CHART || viewType == StatsDisplaySettings.GraphType.BAR_CHART)) {
            drawAlertThresholdLine(graphics, data, ch);
        }
    }
}
