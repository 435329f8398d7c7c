/*
 * Draws parts of the Stats Display Panel screen on the client: a scrollable log of one channel's
 * samples, a "System Health" list of capacity sources with usage bars, and a clipboard export of
 * the filtered channels as CSV or as a statistics summary. Capacity rows come from
 * buildCapacitySources, which groups channels by the source id taken from each channel id and
 * hands each group to resolveCapacitySource. That method tries stress, fluid, stock and item
 * channel patterns in turn. The log and capacity scroll offsets live in fields and are clamped on
 * every render, so the values stored there may run past the content. All drawing is placed
 * relative to the graph region fields.
 */
package com.alsator.client;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsDisplayPanelBE.DataChannel;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.renderer.FluidPalette;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side GUI screen for the Stats Display Panel.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Block entity behind this screen; it supplies the source type, multiblock size and source
     * registry used for export headers, labels and fluid merge positions.
     */
    private final StatsDisplayPanelBE panel;

    /**
     * Time window in seconds; a value of zero or below means all-time, which the export labels
     * "(all-time)" and the mini chart treats as the full data set.
     */
    private int timeScale;

    // Graph region
    private int graphLeft;
    /**
     * Together with graphLeft, these bound the area that the capacity list fills; the log panel
     * sits 26 px below its bottom edge.
     */
    private int graphTop;
    private int graphWidth;
    private int graphHeight;

    /**
     * Pixels the capacity list is scrolled down; each render caps it at the current maximum
     * scroll.
     */
    private int capacityScrollOffset = 0;
    /**
     * When this equals a row's sourceId, that row grows by 30 px to hold a mini chart of its fill
     * percentage.
     */
    private String capacityExpandedSource = null; // source id currently expanded, or null

    // Colors
    private int TEXT;
    /**
     * ARGB colours; WARN marks negative log deltas, critical capacity rows and the left warning
     * strip.
     */
    private int DIM;
    private int ACCENT;
    private int WARN;

    /**
     * Number of newest rows skipped in the log; each render clamps it to between 0 and sampleCount
     * - 5.
     */
    private int logScrollOffset;

    /**
     * Draws at most five samples, newest first, each with a running index, its age, its formatted
     * value and its change from the next older sample; nothing is drawn when the store is empty.
     */
    private void renderLogPanel(GuiGraphics g, StatsDisplayPanelBE.DataChannel channel) {
        TimeSeriesStore store = channel.getStore();
        if (store.getSampleCount() == 0) return;

        // Fixed-height 72 px panel placed just below the graph and sharing its width.
        int panelY = graphTop + graphHeight + 26;
        int panelH = 72;
        int panelX = graphLeft;
        int panelW = graphWidth;

        // Background
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF0D0D1A);
        border(g, panelX, panelY, panelW, panelH, 0xFF333355);

        // Header
        g.drawString(font, "\u2630 Data Log (latest first)", panelX + 4, panelY + 3, ACCENT);

        float[] data = store.getData();
        MetricType type = store.getMetricType();
        int n = data.length;

        // Clamp scroll offset for data log
        int visibleRows = 5;
        // With 12 samples the offset is capped at 7; with 3 samples n - 5 is -2, so the max with 0
        // pins it at 0.
        logScrollOffset = Math.max(0, Math.min(logScrollOffset, n - visibleRows));

        int logStartY = panelY + 15;
        int rowH = 10;

        // Show most recent entries at top, scrolled by logScrollOffset
        for (int row = 0; row < visibleRows && (row + logScrollOffset) < n; row++) {
            // Maps a display row back to a data index: with n = 12, offset 0 and row 0 this gives
            // index 11, the newest sample; offset 7 and row 4 gives index 0, the oldest.
            int i = n - 1 - (row + logScrollOffset); // index into data, newest at top
            int y = logStartY + row * rowH;
            // Stops a row that would spill past the panel bottom; five rows of 10 px from panelY +
            // 15 end at panelY + 65, inside the 72 px panel.
            if (y + rowH > panelY + panelH) break;

            String timeAgo = store.getTimeAgo(i);
            String val = type.formatValue(data[i]);

            // Alternating row tint
            if ((row) % 2 == 0) {
                g.fill(panelX + 2, y, panelX + panelW - 2, y + rowH, 0x11FFFFFF);
            }

            // Entry number
            String idx = "#" + (n - i);
            // Numbering counts back from the newest sample, so index 11 of 12 is shown as "#1".
            g.drawString(font, idx, panelX + 6, y + 1, 0xFF444466);

            // Time ago
            g.drawString(font, timeAgo, panelX + 50, y + 1, DIM);

            // Value
            g.drawString(font, val, panelX + 140, y + 1, TEXT);

            // Delta from previous entry (if available)
            if (i > 0) {
                // Compares against the older neighbour i - 1, so the oldest sample gets no delta;
                // zero gets a "+" prefix and the dim colour, positive is green and negative uses
                // WARN.
                float delta = data[i] - data[i - 1];
                String deltaStr = (delta >= 0 ? "+" : "") + formatCompact(delta);
                int deltaColor = delta > 0 ? 0xFF44FF88 : (delta < 0 ? WARN : DIM);
                g.drawString(font, deltaStr, panelX + 230, y + 1, deltaColor);
            }
        }

        // Scroll indicator if more data exists
        if (n > visibleRows) {
            int trackH = 56;
            // Thumb size is proportional to the visible fraction, with a floor of 8 px; for 20
            // samples it is 56 * 5 / 20 = 14. The division by n - visibleRows cannot be zero
            // because n exceeds visibleRows here.
            int thumbH = Math.max(8, trackH * visibleRows / n);
            int thumbY = logStartY + (int)((float) logScrollOffset / (n - visibleRows) * (trackH - thumbH));
            g.fill(panelX + panelW - 4, thumbY, panelX + panelW - 1, thumbY + thumbH, 0xFF444466);
        }
    }

    /**
     * Builds the whole export in one buffer, copies it to the clipboard in a single call, and
     * reports the result on the action bar; csv selects plain time_ago,value blocks, otherwise a
     * summary with statistics and raw data.
     */
    private void exportToClipboard(boolean csv) {
        List<DataChannel> channels = getFilteredChannels();
        // With no channels, nothing is copied and only the error message appears.
        if (channels.isEmpty()) {
            showExportFeedback("\u00a7cNo data to export", false);
            return;
        }

        StringBuilder sb = new StringBuilder();

        if (csv) {
            // CSV export
            for (DataChannel ch : channels) {
                TimeSeriesStore store = ch.getStore();
                MetricType type = store.getMetricType();
                // A positive sample limit takes a window through getDataWindow; otherwise the full
                // series is written.
                int windowCount = getWindowSampleLimit(store);
                sb.append("# ").append(ch.getLabel()).append(" (").append(type.getDisplayName()).append(")\n");
                sb.append("time_ago,value\n");
                float[] data = windowCount > 0 ? store.getDataWindow(windowCount) : store.getData();
                for (int i = 0; i < data.length; i++) {
                    // The age is computed from the sample's position within the window of
                    // data.length samples.
                    sb.append(getWindowTimeAgo(store, i, data.length)).append(",").append(data[i]).append("\n");
                }
                sb.append("\n");
            }
        } else {
            // "stats" export with statistical summary and raw data
            sb.append("=== Create Stats Export ===\n");
            // An empty source type is written as "Unknown".
            sb.append("Source: ").append(panel.getSourceType().isEmpty() ? "Unknown" : panel.getSourceType()).append("\n");
            sb.append("Panel: ").append(panel.getMultiblockWidth()).append("x").append(panel.getMultiblockHeight()).append("\n");
            sb.append("Channels: ").append(channels.size()).append("\n\n");

            for (DataChannel ch : channels) {
                TimeSeriesStore store = ch.getStore();
                MetricType type = store.getMetricType();

                sb.append("--- ").append(ch.getLabel()).append(" ---\n");
                sb.append("  Type: ").append(type.getDisplayName()).append("\n");
                sb.append("  Samples: ").append(store.getSampleCount()).append("\n");
                sb.append("  Duration: ").append(formatTimeDuration(store.getDurationSeconds())).append("\n");

                // Without samples, a channel lists only its type, sample count and duration.
                if (store.getSampleCount() > 0) {
                    int windowCount = getWindowSampleLimit(store);
                    String windowLabel = timeScale > 0 ? " (window: " + timeScale + "s)" : " (all-time)";
                    sb.append("  Current: ").append(type.formatValue(store.getLatestValue())).append("\n");

                    // Summary stats
                    sb.append("  --- Statistics").append(windowLabel).append(" ---\n");
                    // The same windowCount, even a non-positive one, goes to every windowed
                    // statistic, so all figures cover one span.
                    sb.append("  Min: ").append(type.formatValue(store.getMinWindow(windowCount))).append("\n");
                    sb.append("  Max: ").append(type.formatValue(store.getMaxWindow(windowCount))).append("\n");
                    sb.append("  Average: ").append(type.formatValue(store.getAverageWindow(windowCount))).append("\n");
                    sb.append("  Median: ").append(type.formatValue(store.getMedianWindow(windowCount))).append("\n");
                    sb.append("  StdDev: ").append(formatCompact(store.getStdDevWindow(windowCount))).append("\n");
                    sb.append("  P90: ").append(type.formatValue(store.getPercentileWindow(90f, windowCount))).append("\n");
                    sb.append("  P95: ").append(type.formatValue(store.getPercentileWindow(95f, windowCount))).append("\n");
                    // Rate of change is not windowed and so may cover more than the labelled
                    // window.
                    sb.append("  Rate: ").append(formatCompact(store.getRateOfChange())).append("/s\n");

                    // Raw data points
                    sb.append("  --- Raw Data (oldest first) ---\n");
                    float[] data = windowCount > 0 ? store.getDataWindow(windowCount) : store.getData();
                    for (int i = 0; i < data.length; i++) {
                        sb.append("  ").append(getWindowTimeAgo(store, i, data.length)).append(": ").append(type.formatValue(data[i])).append("\n");
                    }
                }
                sb.append("\n");
            }
        }

        try {
            minecraft.keyboardHandler.setClipboard(sb.toString());
            String format = csv ? "CSV" : "stats";
            // String.split drops trailing empty strings, so blank separator lines at the end are
            // not counted.
            int totalLines = sb.toString().split("\n").length;
            showExportFeedback("\u00a7a\u2714 Exported " + channels.size() + " channel(s) (" + totalLines + " lines " + format + ") to clipboard", true);
        } catch (Exception e) {
            showExportFeedback("\u00a7c\u2718 Clipboard copy failed: " + e.getMessage(), false);
        }
    }

    /**
     * Shows the feedback message as an action bar overlay.
     */
    private void showExportFeedback(String message, boolean successOnly) {
        // Shows nothing when no player exists; true sends the message to the action bar rather
        // than chat.
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal(message), true);
        }
    }

    /**
     * Draws a heading, a source count and one row per capacity source: a type icon, a label, a
     * fill bar, a percentage, a status badge, the amount with an ETA, and an optional mini chart
     * for the expanded row. The list scrolls by capacityScrollOffset.
     */
    private void renderCapacity(GuiGraphics g, List<DataChannel> channels, int mouseX, int mouseY) {
        List<CapacitySourceInfo> sources = buildCapacitySources(channels);

        // An empty source list shows only a hint naming the supported block kinds.
        if (sources.isEmpty()) {
            g.drawCenteredString(font, "No capacity data found",
                graphLeft + graphWidth / 2, graphTop + graphHeight / 2 - 10, DIM);
            g.drawCenteredString(font, "Connect a Stressometer, Fluid Tank, or Stockpile Switch",
                graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 4, 0xFF444466);
            return;
        }

        // ---- SYSTEM HEALTH header ----
        g.drawString(font, "System Health", graphLeft + 4, graphTop + 4, ACCENT);

        // Right-aligned source count badge
        String countStr = sources.size() + (sources.size() == 1 ? " source" : " sources");
        int countW = font.width(countStr);
        g.drawString(font, countStr, graphLeft + graphWidth - countW - 4, graphTop + 4, DIM);

        // ---- Compute layout ----
        int contentTop = graphTop + 18;
        int availH = graphHeight - 18;
        // Rows share the available height, clamped to 26–56 px; with availH 182, 4 sources get 45
        // px each and 10 sources get the 26 px floor.
        int rowH = Math.min(56, Math.max(26, availH / Math.max(1, sources.size())));
        // Content height counts only base rows plus 2 px gaps, so the 30 px of an expanded row is
        // left out of maxScroll.
        int totalContentH = sources.size() * (rowH + 2);
        int maxScroll = Math.max(0, totalContentH - availH);
        // Only the upper bound is applied here; the offset is not raised to zero.
        capacityScrollOffset = Math.min(capacityScrollOffset, maxScroll);

        // ---- Render rows ----
        int y = contentTop - capacityScrollOffset;

        for (int i = 0; i < sources.size(); i++) {
            CapacitySourceInfo info = sources.get(i);
            boolean expanded = info.sourceId.equals(capacityExpandedSource);
            int totalRowH = expanded ? rowH + 30 : rowH; // expanded section adds 30px

            // Skip rows fully above the visible area
            if (y + totalRowH <= contentTop) {
                // Skipped rows still advance y by the same stride, so later rows keep their
                // scrolled positions.
                y += totalRowH + 2;
                continue;
            }
            // Stop rendering rows fully below the visible area
            if (y >= contentTop + availH) break;

            // Clip the drawable area to the visible content region
            int drawTop = Math.max(y, contentTop);
            // Backgrounds are clipped to the base row height only, so the expanded chart area gets
            // no tint.
            int drawBot = Math.min(y + rowH, contentTop + availH);
            if (drawBot <= drawTop) { y += totalRowH + 2; continue; }

            // Alternating row bg
            if (i % 2 == 0) g.fill(graphLeft + 1, drawTop, graphLeft + graphWidth - 1, drawBot, 0x11FFFFFF);

            // Hover highlight
            boolean hovered = mouseX >= graphLeft && mouseX <= graphLeft + graphWidth
                && mouseY >= y && mouseY < y + rowH;
            // Hover uses the unclipped row bounds, so a partly scrolled row counts as hovered over
            // its full height.
            if (hovered) g.fill(graphLeft + 1, drawTop, graphLeft + graphWidth - 1, drawBot, 0x22FFFFFF);

            // Left color strip for over-threshold
            if (info.pct > 90f) g.fill(graphLeft + 1, drawTop, graphLeft + 3, drawBot, WARN);

            // Always-visible type icon
            String typeIcon = getCapacityTypeIcon(info.sourceTypeRaw);
            // The icon turns to WARN above 80 %, but the left strip appears only above 90 %.
            g.drawString(font, typeIcon, graphLeft + 5, y + 4, info.pct > 80 ? WARN : ACCENT);

            // Label (pushed right to make room for icon)
            int labelW = graphWidth / 3 - 22;
            // The label starts 20 px in to leave room for the icon and is truncated to a third of
            // the width minus 22 px.
            g.drawString(font, truncate(info.displayLabel, labelW), graphLeft + 20, y + 4, TEXT);

            // Bar
            int barX = graphLeft + graphWidth / 3;
            int barW = graphWidth / 3;
            int barH = Math.max(6, rowH / 3);
            int barY = y + rowH / 2 - barH / 2;
            // The fraction is clamped to 0–1, so 150 % fills the bar; with barW 90 and 45 %, fill
            // is 40 px.
            int fill = (int)(barW * Math.max(0, Math.min(1f, info.pct / 100f)));
            // Bar colour is red above 80 %, orange above 50 % and amber otherwise.
            int barColor = info.pct > 80 ? 0xFFFF4444 : info.pct > 50 ? 0xFFFF8844 : 0xFFFFAA33;
            // Only draw bar if it's within the visible area
            if (barY >= contentTop && barY + barH <= contentTop + availH) {
                // The bar is drawn only when it lies wholly inside the visible region, so it
                // vanishes rather than being cut.
                g.fill(barX, barY, barX + barW, barY + barH, 0xFF1A1A2A);
                border(g, barX, barY, barW, barH, DIM);
                if (fill > 0) g.fill(barX + 1, barY + 1, barX + 1 + fill, barY + barH - 1, barColor);
            }

            // % label — color-coded by severity
            int pctLabelX = graphLeft + graphWidth * 2 / 3 + barW / 3 + 2;
            // Rounded to a whole percent, for example 37.5 becomes "38%".
            g.drawString(font, String.format("%.0f%%", info.pct), pctLabelX, y + 4, barColor);

            // Status badge — right-aligned, color-coded
            String stStatus; int stColor;
            // Badge thresholds differ from the bar's: 78 % shows an orange WARN badge with a red
            // bar, and CRIT starts only above 90 %.
            if      (info.pct > 90f) { stStatus = "CRIT"; stColor = WARN; }
            else if (info.pct > 75f) { stStatus = "WARN"; stColor = 0xFFFF8844; }
            else                     { stStatus = "OK";   stColor = 0xFFFFAA33; }
            String badge = "[" + stStatus + "]";
            int bw = font.width(badge);
            g.drawString(font, badge, graphLeft + graphWidth - bw - 4, y + 4, stColor);

            // Amount and ETA text (only when row has enough space)
            if (rowH >= 24 && y + rowH - 11 < contentTop + availH && y + rowH - 11 >= contentTop) {
                // Amount text sits 11 px above the row bottom and is drawn only when that line is
                // visible; the rowH check always passes because rows are at least 26 px.
                String amtText = formatMetricCompact(info.amountType, info.used) + info.usedSuffix
                    + " / " + formatMetricCompact(info.amountType, info.total);
                g.drawString(font, amtText, graphLeft + 20, y + rowH - 11, DIM);
                if (info.pctStore != null) {
                    // The ETA comes from the fill-percentage history; a null result draws nothing.
                    String eta = computeCapacityEta(info.pctStore, info.pct);
                    if (eta != null) g.drawString(font, eta, pctLabelX, y + rowH - 11, DIM);
                }
            }

            // ---- Expanded mini chart ----
            if (expanded && info.pctStore != null && info.pctStore.getSampleCount() >= 2) {
                // The 26 px chart fits inside the 30 px expansion, 2 px below the base row, and is
                // drawn only when it is fully visible and has at least two points.
                int chartY = y + rowH + 2;
                if (chartY >= contentTop && chartY + 26 <= contentTop + availH) {
                    float[] chartData = timeScale > 0
                        ? info.pctStore.getDataForTimeScale(timeScale)
                        : info.pctStore.getData();
                    if (chartData.length >= 2) {
                        renderMiniLineChart(g, chartData, graphLeft + 4, chartY, graphWidth - 8, 26, barColor);
                    }
                }
            }

            // Each row advances by its full height, including any expansion, plus a 2 px gap.
            y += totalRowH + 2;
        }

        // Scroll indicator when the rows overflow the visible area
        if (totalContentH > availH) {
            // Thumb height follows the visible fraction with an 8 px floor; availH 182 and content
            // 470 give 182 * 182 / 470 = 70.
            int thumbH = Math.max(8, availH * availH / totalContentH);
            // maxScroll is positive whenever content overflows, so the guard only protects the
            // division.
            int thumbY = contentTop + (maxScroll > 0
                ? (int)((float) capacityScrollOffset / maxScroll * (availH - thumbH))
                : 0);
            g.fill(graphLeft + graphWidth - 3, thumbY, graphLeft + graphWidth - 1, thumbY + thumbH, 0xFF444466);
        }
    }

    /**
     * Groups channels by source id and resolves one capacity entry per source,
     * skipping legacy channels and sources without capacity data.
     */
    private List<CapacitySourceInfo> buildCapacitySources(List<DataChannel> channels) {
        // Insertion order keeps sources in the order their first channel appears, which fixes the
        // on-screen row order.
        Map<String, List<DataChannel>> channelsBySource = new LinkedHashMap<>();
        for (DataChannel ch : channels) {
            String srcType = StatsDisplaySettings.extractSourceId(ch.getId());
            channelsBySource.computeIfAbsent(srcType, k -> new ArrayList<>()).add(ch);
        }

        List<CapacitySourceInfo> result = new ArrayList<>();
        for (Map.Entry<String, List<DataChannel>> entry : channelsBySource.entrySet()) {
            String srcType = entry.getKey();
            // Channels grouped under "legacy" never produce a capacity row.
            if ("legacy".equals(srcType)) continue;

            // A null result means no pattern matched, and that source is dropped.
            CapacitySourceInfo info = resolveCapacitySource(srcType, entry.getValue());
            if (info != null)
                result.add(info);
        }

        return result;
    }

    /**
     * Capacity sources merged by merge key: fluid sources observing the same
     * block position collapse into one entry, all others stay per source.
     */
    private List<CapacitySourceInfo> buildInventoryCapacitySources(List<DataChannel> channels) {
        // Entries that share a merge key are folded pairwise in encounter order, and the merged
        // entry keeps the position of the first one.
        LinkedHashMap<String, CapacitySourceInfo> mergedBySource = new LinkedHashMap<>();
        for (CapacitySourceInfo info : buildCapacitySources(channels)) {
            String mergeKey = inventoryCapacityMergeKey(info);
            CapacitySourceInfo existing = mergedBySource.get(mergeKey);
            mergedBySource.put(mergeKey, existing == null
                ? info
                : mergeInventoryCapacitySource(existing, info));
        }
        return new ArrayList<>(mergedBySource.values());
    }

    /**
     * Discovers Flow Meter sources and extracts their live fluid rate for the dashboard.
     *
     * Flow Meters produce _flow_rate_mbt (mB/tick), _flow_total_mb and _fluid_id channels
     * under IDs like src_<srcId>_auto_flow_rate_mbt.
     *
     * @return one CapacitySourceInfo per Flow Meter source, with fluid name as label
     */
    private List<CapacitySourceInfo> buildFlowMeterFluidEntries(List<DataChannel> channels) {
        // Keyed by source id, so a source with several rate channels still yields one entry.
        LinkedHashMap<String, CapacitySourceInfo> result = new LinkedHashMap<>();

        for (DataChannel ch : channels) {
            String id = ch.getId();
            if (id == null || !id.endsWith("_auto_flow_rate_mbt")) continue;

            String srcId = StatsDisplaySettings.extractSourceId(id);
            // A missing, empty or already-handled source id is skipped.
            if (srcId == null || srcId.isEmpty() || result.containsKey(srcId)) continue;

            // Sibling total and fluid channels are found by exact id under the same source prefix,
            // scanning the whole channel list for each rate channel.
            String prefix = "src_" + srcId + "_auto_";

            DataChannel totalCh  = null;
            DataChannel fluidCh  = null;

            for (DataChannel other : channels) {
                String oid = other.getId();
                if (oid == null) continue;
                if      (oid.equals(prefix + "flow_total_mb")) totalCh = other;
                else if (oid.equals(prefix + "fluid_id"))      fluidCh = other;
            }

            // The rate is rounded to an integer, while the total is truncated by the long cast; a
            // missing total channel gives 0.
            int  rateMbt  = Math.round(ch.getStore().getLatestValue());
            long totalMb  = (totalCh != null) ? (long) totalCh.getStore().getLatestValue() : 0L;
            // The fluid id is read from the fluid channel's label, not its samples; only ids
            // containing ":" get a palette name.
            String fluidModId = (fluidCh != null && fluidCh.getLabel() != null) ? fluidCh.getLabel() : "";
            String fluidName  = fluidModId.contains(":")
                ? FluidPalette.displayNameForFluidId(fluidModId)
                : "No fluid";

            // Falls back to "Flow Meter" when the source has no config or its observed label is
            // null or blank.
            String srcLabel;
            SourceConfig sourceConfig = panel.getSourceRegistry().get(srcId);
            if (sourceConfig != null
                    && sourceConfig.getObservedDisplayLabel() != null
                    && !sourceConfig.getObservedDisplayLabel().isBlank()) {
                srcLabel = sourceConfig.getObservedDisplayLabel();
            } else {
                srcLabel = "Flow Meter";
            }

            // Stores the total as used, with zero capacity and percentage, no history and
            // hasCapacity false, so the entry carries a running total rather than a fill level.
            CapacitySourceInfo info = new CapacitySourceInfo(
                srcId, fluidName, srcLabel,
                totalMb,
                0f, 0f,
                MetricType.FLUID_MB, " total",
                null, false, false
            );
            // Embed the rate string in the source info so the render code can show it
            info.subLine = rateMbt + " mB/t \u00b7 " + (rateMbt * 20) + " mB/s";
            result.put(srcId, info);
        }

        return new ArrayList<>(result.values());
    }

    /**
     * Non-fluid entries keep their own source id as key, so they are never merged; a null entry
     * maps to "unknown".
     */
    private String inventoryCapacityMergeKey(CapacitySourceInfo info) {
        if (info == null || info.amountType != MetricType.FLUID_MB) {
            return info == null ? "unknown" : info.sourceId;
        }

        // The observed target position wins over the source's own position; the packed long of the
        // position makes two sources on the same tank share a key.
        SourceConfig sourceConfig = panel.getSourceRegistry().get(info.sourceId);
        BlockPos targetPos = sourceConfig != null && sourceConfig.getObservedTargetPos() != null
            ? sourceConfig.getObservedTargetPos()
            : (sourceConfig != null ? sourceConfig.getSourcePos() : null);

        // Fluid sources with no known position fall back to a per-source key.
        return targetPos != null
            ? "fluid:" + targetPos.asLong()
            : "fluid:" + info.sourceId;
    }

    /**
     * Both entries observe the same tank, so amounts take the larger value instead of summing; a =
     * 3000 and b = 2500 give used 3000.
     */
    private CapacitySourceInfo mergeInventoryCapacitySource(
            CapacitySourceInfo a,
            CapacitySourceInfo b) {
        // One fuel-reserve member makes the whole merged entry a fuel reserve.
        boolean fuelReserveGroup = a.fuelReserve || b.fuelReserve;
        CapacitySourceInfo display = preferInventoryCapacityDisplaySource(a, b, fuelReserveGroup);
        float used = Math.max(a.used, b.used);
        boolean hasCapacity = a.hasCapacity || b.hasCapacity;
        // Total is never below used and is 0 when neither side reports capacity; with used 3000
        // and total 8000, pct is 37.5.
        float total = hasCapacity ? Math.max(Math.max(a.total, b.total), used) : 0f;
        float pct = hasCapacity && total > 0f
            ? Math.max(0f, Math.min(100f, used * 100f / total))
            : 0f;
        // Keeps the chosen display entry's history when present, otherwise whichever side has one.
        TimeSeriesStore pctStore = display.pctStore != null ? display.pctStore : (a.pctStore != null ? a.pctStore : b.pctStore);

        // A fuel-reserve group gets a fixed type label instead of the display entry's raw type.
        String typeLabel = fuelReserveGroup ? "Diesel Fuel Reserve" : display.sourceTypeRaw;
        return new CapacitySourceInfo(
            display.sourceId,
            display.displayLabel,
            typeLabel,
            used,
            total,
            pct,
            display.amountType,
            display.usedSuffix,
            pctStore,
            hasCapacity,
            fuelReserveGroup
        );
    }

    /**
     * Picks the entry whose label and type represent the merge: first a fuel-reserve member in a
     * fuel group, then one with capacity, then the larger amount; ties go to a.
     */
    private CapacitySourceInfo preferInventoryCapacityDisplaySource(
            CapacitySourceInfo a,
            CapacitySourceInfo b,
            boolean fuelReserveGroup) {
        if (fuelReserveGroup) {
            if (b.fuelReserve && !a.fuelReserve) return b;
            if (a.fuelReserve && !b.fuelReserve) return a;
        }

        if (b.hasCapacity && !a.hasCapacity) return b;
        if (a.hasCapacity && !b.hasCapacity) return a;
        return b.used > a.used ? b : a;
    }

    /**
     * Resolves a capacity entry from stress, fluid, stock or item channels, in that order,
     * falling back to the inventory snapshot source.
     */
    private CapacitySourceInfo resolveCapacitySource(String srcType, List<DataChannel> chs) {
        // Across every stage, stressSU holds the "used" channel and capacitySU the capacity
        // channel, whatever metric they measure; a stage succeeds only when both are found.
        DataChannel stressSU = null, capacitySU = null, pctCh = null;
        MetricType amountType = MetricType.STRESS_SU;
        String usedSuffix = " used";
        SourceConfig cfg = panel.getSourceRegistry().get(srcType);
        // Without a config, the raw source id serves as the label and the type is empty.
        String displayLabel = cfg != null ? cfg.getObservedDisplayLabel() : srcType;
        String sourceTypeRaw = cfg != null ? cfg.getSourceType() : "";

        // Matching uses substring tests on the channel id, and the last matching channel wins.
        for (DataChannel ch : chs) {
            String field = ch.getId();
            if (field.contains("stress_su"))
                stressSU = ch;
            else if (field.contains("capacity_su"))
                capacitySU = ch;
            else if (field.contains("stress_pct"))
                pctCh = ch;
        }

        // Fluid stage: all three slots are reset, then filled from the candidate field names.
        if (stressSU == null || capacitySU == null) {
            stressSU = null;
            capacitySU = null;
            pctCh = null;
            amountType = MetricType.FLUID_MB;
            usedSuffix = " stored";
            stressSU = findMetricChannel(chs,
                "reserve_fuel_amount",
                "fuel_amount",
                "fluid_amount",
                "oil_remaining_mb");
            capacitySU = findMetricChannel(chs,
                "reserve_fuel_capacity",
                "fuel_capacity",
                "fluid_capacity",
                "tank_capacity");
            pctCh = findMetricChannel(chs,
                "reserve_fuel_fill_pct",
                "fuel_fill_pct",
                "fluid_fill_pct",
                "tank_fill",
                "fill_pct");
        }

        // Stock stage: the amount type comes from the level channel's own store, so stock can be
        // counted in items, fluid or another metric.
        if (stressSU == null || capacitySU == null) {
            stressSU = null;
            capacitySU = null;
            pctCh = null;
            usedSuffix = " stored";
            for (DataChannel ch : chs) {
                String field = ch.getId();
                if (field.contains("stock_level"))
                    stressSU = ch;
                else if (field.contains("stock_capacity"))
                    capacitySU = ch;
                else if (field.contains("fill_pct"))
                    pctCh = ch;
            }
            if (stressSU != null) amountType = stressSU.getStore().getMetricType();
        }

        // Item stage: a slot capacity below 0.5, in practice zero, counts as no match.
        if (stressSU == null || capacitySU == null) {
            stressSU = null;
            capacitySU = null;
            pctCh = null;
            amountType = MetricType.ITEM_COUNT;
            usedSuffix = " items";
            for (DataChannel ch : chs) {
                String field = ch.getId();
                if (field.contains("total_items"))
                    stressSU = ch;
                else if (field.contains("slot_capacity"))
                    capacitySU = ch;
            }
            if (stressSU == null || capacitySU == null
                    || capacitySU.getStore().getLatestValue() < 0.5f) {
                stressSU = null;
                capacitySU = null;
            }
        }

        // When no stage matched, the inventory snapshot source decides, and it may return null.
        if (stressSU == null || capacitySU == null)
            return resolveInventorySnapshotSource(srcType, chs);

        // A channel with no samples reads as 0 used.
        float used = stressSU.getStore().getSampleCount() > 0
            ? stressSU.getStore().getLatestValue()
            : 0;
        // Capacity is floored at 1, so a zero or missing value never divides by zero; 0 becomes 1.
        float total = Math.max(
            1,
            capacitySU.getStore().getSampleCount() > 0
                ? capacitySU.getStore().getLatestValue()
                : 1);
        // A sampled percentage channel wins; otherwise it is computed, for example 256 / 1024 *
        // 100 = 25.
        float pct = (pctCh != null && pctCh.getStore().getSampleCount() > 0)
            ? pctCh.getStore().getLatestValue()
            : (total > 0 ? used / total * 100 : 0);
        // Every entry resolved through these stages reports hasCapacity true.
        return new CapacitySourceInfo(
            srcType,
            displayLabel,
            sourceTypeRaw,
            used,
            total,
            pct,
            amountType,
            usedSuffix,
            pctCh != null ? pctCh.getStore() : null,
            true,
            isFuelReserveGroup(displayLabel, sourceTypeRaw, chs));
    }

}
