/*
 * Client-side screen for a stats display panel block entity that turns the panel's data channels
 * into graph overlays and item-flow summaries. Channels are read through their TimeSeriesStore and
 * classified by metric type and source type. Rate metrics are converted to items per minute, and
 * Content Observer item-count snapshots get a rate derived from count deltas. Per-channel results
 * are merged by case-insensitive label into consuming or stable-inventory lists. The graph and
 * option-panel geometry fields hold the layout that the scroll hit test, the threshold line and
 * the redstone strip all read, so they must describe the current layout before those helpers run.
 */
package com.alsator.client;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Block entity whose channels, redstone channel id and source configs feed every list and
     * overlay built here.
     */
    private final StatsDisplayPanelBE panel;

    /**
     * Graph rectangle in screen pixels, shared by the factory-status scroll hit test and the alert
     * line drawing.
     */
    private int graphLeft;
    private int graphTop;
    private int graphWidth;
    private int graphHeight;

    /**
     * Left edge and width of the side strip used by the redstone tab; the strip is widened to at
     * least 135 pixels when drawn.
     */
    private int optionPanelLeft;
    private int optionPanelWidth;
    /**
     * Index of the first factory-status row shown; kept between 0 and the number of rows that do
     * not fit, by handleFactoryStatusScroll.
     */
    private int factoryStatusScrollOffset;

    /**
     * ARGB colour values passed to fill, hline and drawString by the drawing methods below.
     */
    private int BORDER;
    private int GRAPH_BG;
    private int GRID;
    private int TEXT;
    private int DIM;
    private int ACCENT;

    /**
     * Check order matters: "diesel engine group" is tested before "diesel engine", and
     * "variable"/"transmission" before "clutch", so a label such as "Auto Variable Clutch" lands
     * in its own group rather than "Auto Clutch"; null or unmatched labels fall into "Kinetic
     * Blocks".
     */
    private String factoryStatusGroupName(String sourceTypeLabel) {
        String lower = sourceTypeLabel == null ? "" : sourceTypeLabel.toLowerCase(java.util.Locale.ROOT);
        if (lower.contains("stressometer")) return "Stressometer";
        if (lower.contains("speedometer")) return "Speedometer";
        if (lower.contains("load balancer") || lower.contains("balancer")) return "Load Balancer";
        if (lower.contains("diesel engine group")) return "Diesel Engine Groups";
        if (lower.contains("diesel engine")) return "Diesel Engines";
        if (lower.contains("variable") || lower.contains("transmission")) return "Auto Variable Clutch";
        if (lower.contains("clutch")) return "Auto Clutch";
        if (lower.contains("gearshift")) return "Smart Gearshift";
        return "Kinetic Blocks";
    }

    /**
     * Consumes the wheel event only on the factory status page, only inside the graph rectangle,
     * and only when there are more rows than fit.
     */
    private boolean handleFactoryStatusScroll(double mouseX, double mouseY, double delta) {
        if (!isFactoryStatusPage()) return false;
        if (mouseX < graphLeft || mouseX >= graphLeft + graphWidth
                || mouseY < graphTop || mouseY >= graphTop + graphHeight) {
            return false;
        }

        List<FactoryStatusEntry> entries = buildFactoryStatusEntries(getFilteredChannels());
        int totalRows = getFactoryStatusRowCount(entries);
        // Reserves 22 pixels for the heading and gives each row 20 pixels; e.g. graphHeight 142
        // gives 6 visible rows, so 10 total rows allow an offset of 0 to 4.
        int renderedRows = Math.max(1, (graphHeight - 22) / 20);
        int maxScroll = Math.max(0, totalRows - renderedRows);
        if (maxScroll <= 0) return false;

        // A positive delta scrolls toward the top by lowering the offset; the int cast truncates
        // fractional wheel steps such as 0.5 to zero, and the result is clamped into range.
        factoryStatusScrollOffset = Math.max(0, Math.min(factoryStatusScrollOffset - (int) delta, maxScroll));
        return true;
    }

    /**
     * Immutable row data for the factory status page; its group field decides where header rows
     * appear when rows are counted.
     */
    private static class FactoryStatusEntry {
        final String group;
        final String label;
        final String sourceInfo;
        final String primary;
        final String secondary;
        final float percent;
        final boolean hasPercent;
        final int statusColor;
        final float sortValue;

        FactoryStatusEntry(String group, String label, String sourceInfo, String primary, String secondary,
                           float percent, boolean hasPercent, int statusColor, float sortValue) {
            this.group = group;
            this.label = label;
            this.sourceInfo = sourceInfo;
            this.primary = primary;
            this.secondary = secondary;
            this.percent = percent;
            this.hasPercent = hasPercent;
            this.statusColor = statusColor;
            this.sortValue = sortValue;
        }
    }

    /**
     * Counts one header row each time the group changes plus one row per entry; groups A, A, B
     * give 2 + 1 + 2 = 5. Entries must arrive grouped together, or a group's header is counted
     * again, and an entry with an empty group adds no header while it follows the "" start value.
     */
    private int getFactoryStatusRowCount(List<FactoryStatusEntry> entries) {
        int rows = 0;
        String lastGroup = "";
        for (FactoryStatusEntry entry : entries) {
            if (!entry.group.equals(lastGroup)) {
                lastGroup = entry.group;
                rows++;
            }
            rows++;
        }
        return rows;
    }

    /**
     * Builds the consuming list: only rate-metric channels and Content Observer snapshots count,
     * and only when their per-minute rate is below -0.01, i.e. net consumption.
     */
    private List<ProductionEntry> buildConsumingEntries(List<StatsDisplayPanelBE.DataChannel> channels) {
        Map<String, ProductionAccumulator> activeByLabel = new LinkedHashMap<>();
        // One render tick is read for the whole pass so every observer channel is judged against
        // the same time.
        long gameTime = getGuiRenderTick();
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            TimeSeriesStore store = ch.getStore();
            if (store.getSampleCount() <= 0) continue;
            String sourceType = getSourceTypeForChannel(ch);
            float rate;
            float trend;
            if (isProductionRateMetric(store.getMetricType())) {
                rate = computeProductionRate(store);
                trend = computeTrend(store);
            } else if (isObserverProductionSnapshotChannel(ch, sourceType)) {
                rate = computeObserverProductionRate(store, gameTime, 15);
                trend = computeObserverProductionTrend(store, gameTime);
            } else {
                continue;
            }
            if (rate >= -0.01f) continue;
            String entryLabel = resolveProductionEntryLabel(ch.getLabel());
            if (entryLabel.isEmpty()) continue;
            String labelKey = entryLabel.toLowerCase(Locale.ROOT);
            // Channels whose labels differ only in case are merged into one accumulator, which
            // keeps the casing of the first label seen.
            ProductionAccumulator acc = activeByLabel.computeIfAbsent(labelKey, unused -> new ProductionAccumulator(entryLabel));
            acc.add(ch, rate, trend, sourceType);
        }
        List<ProductionEntry> all = new ArrayList<>(activeByLabel.size());
        for (ProductionAccumulator accumulator : activeByLabel.values()) {
            all.add(accumulator.toEntry());
        }
        // Ascending order puts the most negative rate, the heaviest consumption, first.
        all.sort((a, b) -> Float.compare(a.rate, b.rate));
        return all;
    }

    /**
     * Labels of items whose flow is effectively zero, in the same case-insensitive alphabetical
     * order as buildStableInventoryEntries.
     */
    private List<String> buildIdleProductionLabels(List<StatsDisplayPanelBE.DataChannel> channels, Set<String> excludedLabels) {
        List<String> labels = new ArrayList<>();
        for (InventoryStableEntry entry : buildStableInventoryEntries(channels, excludedLabels)) {
            labels.add(entry.label);
        }
        return labels;
    }

    /**
     * Collects items whose rate is within 0.01 of zero; excludedLabels is matched against
     * lowercase keys, so callers must pass lowercased labels for exclusion to work.
     */
    private List<InventoryStableEntry> buildStableInventoryEntries(List<StatsDisplayPanelBE.DataChannel> channels, Set<String> excludedLabels) {
        Map<String, InventoryStableAccumulator> stableEntries = new LinkedHashMap<>();
        long gameTime = getGuiRenderTick();
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            TimeSeriesStore store = ch.getStore();
            if (store.getSampleCount() <= 0) continue;
            String sourceType = getSourceTypeForChannel(ch);
            boolean observerSnapshot = isObserverProductionSnapshotChannel(ch, sourceType);
            float rate;
            if (isProductionRateMetric(store.getMetricType())) {
                rate = computeProductionRate(store);
            } else if (observerSnapshot) {
                rate = computeObserverProductionRate(store, gameTime, 15);
            } else {
                continue;
            }
            if (Math.abs(rate) > 0.01f) continue;
            String label = resolveProductionEntryLabel(ch.getLabel());
            if (label.isEmpty()) continue;
            String labelKey = label.toLowerCase(Locale.ROOT);
            if (excludedLabels.contains(labelKey)) continue;
            InventoryStableAccumulator acc = stableEntries.get(labelKey);
            if (acc == null) {
                acc = new InventoryStableAccumulator(label);
                stableEntries.put(labelKey, acc);
            }
            // Only observer snapshots carry a current count, which is summed across channels;
            // rate-metric channels just add their source type.
            if (observerSnapshot) {
                acc.addAmount(store.getLatestValue(), sourceType);
            } else {
                acc.addSource(sourceType);
            }
        }
        List<InventoryStableEntry> result = new ArrayList<>(stableEntries.size());
        for (InventoryStableAccumulator acc : stableEntries.values()) {
            result.add(acc.toEntry());
        }
        result.sort(Comparator.comparing(entry -> entry.label, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * A snapshot channel needs all three: a Content Observer source, an ITEM_COUNT metric, and an
     * id that marks an automatically created per-item channel.
     */
    private boolean isObserverProductionSnapshotChannel(StatsDisplayPanelBE.DataChannel ch, String sourceType) {
        return "Content Observer".equals(sourceType)
                && ch.getStore().getMetricType() == MetricType.ITEM_COUNT
                && (ch.getId().contains("_auto_item_") || ch.getId().startsWith("auto_item_"));
    }

    /**
     * Reduces a raw channel label to the item name: the text after the last bullet wins, else a
     * leading "Throughput:" or "Rate:" is stripped case-insensitively. "Mill • Iron Ingot" gives
     * "Iron Ingot", "Throughput: Copper" gives "Copper", while a bare "Rate:" is kept as is
     * because its tail is empty.
     */
    private String resolveProductionEntryLabel(String rawLabel) {
        String label = rawLabel != null ? rawLabel.trim() : "";
        if (label.isEmpty()) return "";
        int bullet = label.lastIndexOf('\u2022');
        if (bullet >= 0 && bullet + 1 < label.length()) {
            String tail = label.substring(bullet + 1).trim();
            if (!tail.isEmpty()) return tail;
        }
        if (label.regionMatches(true, 0, "Throughput:", 0, 11)) {
            String tail = label.substring(11).trim();
            return tail.isEmpty() ? label : tail;
        }
        if (label.regionMatches(true, 0, "Rate:", 0, 5)) {
            String tail = label.substring(5).trim();
            return tail.isEmpty() ? label : tail;
        }
        return label;
    }

    /**
     * Derives items per minute from the change in an item count over the newest samples; fewer
     * than two samples, or a last sample more than 300 ticks before currentGameTime, yields 0.
     */
    private float computeObserverProductionRate(TimeSeriesStore store, long currentGameTime, int intervalTicks) {
        if (store.getSampleCount() < 2) return 0f;
        // Samples older than 300 ticks are treated as stale
        if (currentGameTime - store.getLastSampleTick() > 300L) return 0f;

        // The sample count works out to intervalTicks + 1, limited to what is stored;
        // intervalTicks 15 asks for 16 samples.
        int requiredSamples = Math.min(store.getSampleCount(), Math.max(2,
                (int) Math.ceil(intervalTicks * 20.0 / 20.0) + 1));
        float[] data = store.getDataWindow(requiredSamples);
        if (data.length < 2) return 0f;

        float delta = data[data.length - 1] - data[0];
        if (delta == 0f) return 0f;

        // Each sample gap counts as one unit of elapsed time, with a floor of 1; 16 samples going
        // from 100 to 130 give delta 30 over 15, so 30 * 60 / 15 = 120.
        float elapsedSeconds = Math.max(1f, (data.length - 1) * 20 / 20.0f);
        return delta * 60f / elapsedSeconds;
    }

    /**
     * Percent by which the 15-sample rate differs from the 30-sample rate; 120 against 100 gives
     * +20. It returns 0 when the longer rate is within 0.01 of zero, which also avoids dividing by
     * zero.
     */
    private float computeObserverProductionTrend(TimeSeriesStore store, long currentGameTime) {
        float rate15 = computeObserverProductionRate(store, currentGameTime, 15);
        float rate30 = computeObserverProductionRate(store, currentGameTime, 30);
        if (Math.abs(rate30) <= 0.01f) return 0f;
        return ((rate15 - rate30) / Math.abs(rate30)) * 100f;
    }

    /**
     * Short diamond badge with one letter per known source type; any other type, including an
     * empty string, gets a bare diamond.
     */
    private String getProductionSourceBadge(String sourceType) {
        return switch (sourceType) {
            case "Tunnel" -> "\u25c6T";
            case "Production Detector" -> "\u25c6D";
            case "Content Observer" -> "\u25c6O";
            case "Mixed" -> "\u25c6M";
            default -> "\u25c6";
        };
    }

    /**
     * E.g. "Tunnel x3" for three tunnel contributors, "Mixed sources x2", or "Sources x2" when no
     * type is known.
     */
    private String describeProductionSource(ProductionEntry entry) {
        if (entry.sourceType.isEmpty()) {
            return entry.contributorCount > 1 ? "Sources x" + entry.contributorCount : "Unknown source";
        }
        if ("Mixed".equals(entry.sourceType)) {
            return "Mixed sources x" + entry.contributorCount;
        }
        if (entry.contributorCount > 1) {
            return entry.sourceType + " x" + entry.contributorCount;
        }
        return entry.sourceType;
    }

    /**
     * Builds a one-line origin hint. The observed-target suffix is computed up front, but the
     * Mixed and tunnel/conveyor branches never append it.
     */
    private String describeProductionOrigin(ProductionEntry entry) {
        if (entry == null) return "";
        String sourceType = entry.sourceType == null ? "" : entry.sourceType;
        String observedSuffix = "";
        if (entry.channel != null) {
            StatsDisplayPanelBE.DataChannel ch = entry.channel;
            SourceConfig config = getSourceConfigForChannel(ch.getId());
            if (config != null) {
                var targetPos = config.getObservedTargetPos();
                String targetLabel = config.getObservedTargetLabel();
                if (targetPos != null && targetLabel != null && !targetLabel.isBlank()) {
                    observedSuffix = " " + targetLabel + " @ " + targetPos.getX() + " " + targetPos.getY() + " " + targetPos.getZ();
                }
            }
        }
        if (sourceType.isEmpty()) return "from delta of connected storage" + observedSuffix;
        if ("Mixed".equals(sourceType)) return "from " + entry.contributorCount + " mixed sources";
        String lower = sourceType.toLowerCase(Locale.ROOT);
        if (lower.contains("tunnel") || lower.contains("conveyor")) return "from " + sourceType + " flow";
        // Storage-like sources describe a delta of contents; e.g. a Content Observer watching a
        // target labelled Vault at 10 64 -3 reads "from Content Observer delta of Vault @ 10 64
        // -3".
        if (lower.contains("observer") || lower.contains("stockpile")
                || lower.contains("threshold") || lower.contains("vault")
                || lower.contains("chest") || lower.contains("barrel")) {
            if (observedSuffix.isEmpty()) return "from " + sourceType + " (delta of contents)";
            return "from " + sourceType + " delta of" + observedSuffix;
        }
        return "from " + sourceType + observedSuffix;
    }

    /**
     * Per-item count channels belonging to one source, largest current count first; a null
     * sourceId returns an empty list.
     */
    private List<StatsDisplayPanelBE.DataChannel> collectItemChannelsForSource(List<StatsDisplayPanelBE.DataChannel> channels, String sourceId) {
        List<StatsDisplayPanelBE.DataChannel> out = new ArrayList<>();
        if (sourceId == null) return out;
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            if (!sourceId.equals(StatsDisplaySettings.extractSourceId(ch.getId()))) continue;
            String id = ch.getId();
            if (ch.getStore().getMetricType() != com.alsator.data.MetricType.ITEM_COUNT) continue;
            // Aggregate channels such as totals, type counts and slot capacity are skipped so only
            // individual item counts remain.
            if (id.contains("total_items") || id.contains("unique_types")
                    || id.contains("slot_capacity") || id.contains("auto_slot_capacity")) continue;
            if (!id.contains("_item_") && !id.contains("auto_item_")) continue;
            // Counts below 0.5, which would show as zero, are left out.
            if (ch.getStore().getLatestValue() < 0.5f) continue;
            out.add(ch);
        }
        out.sort((a, b) -> Float.compare(b.getStore().getLatestValue(), a.getStore().getLatestValue()));
        return out;
    }

    /**
     * Merges stable-inventory channels that share a label: amounts are summed and distinct
     * non-blank source types are kept in insertion order.
     */
    private static class InventoryStableAccumulator {
        final String label;
        float amount;
        boolean hasAmount;
        final LinkedHashSet<String> sourceTypes;

        InventoryStableAccumulator(String label) {
            this.label = label;
            this.sourceTypes = new LinkedHashSet<>();
        }

        void addAmount(float value, String sourceType) {
            amount += value;
            hasAmount = true;
            addSource(sourceType);
        }

        void addSource(String sourceType) {
            if (sourceType != null && !sourceType.isBlank()) {
                sourceTypes.add(sourceType);
            }
        }

        /**
         * One distinct source type is reported as is, several become "Merged", and none becomes an
         * empty string.
         */
        InventoryStableEntry toEntry() {
            String sourceType = sourceTypes.isEmpty()
                    ? ""
                    : sourceTypes.size() == 1 ? sourceTypes.iterator().next() : "Merged";
            return new InventoryStableEntry(label, amount, hasAmount, sourceType);
        }
    }

    private static class InventoryStableEntry {
        final String label;
        final float amount;
        final boolean hasAmount;
        final String sourceType;

        InventoryStableEntry(String label, float amount, boolean hasAmount, String sourceType) {
            this.label = label;
            this.amount = amount;
            this.hasAmount = hasAmount;
            this.sourceType = sourceType;
        }

        /**
         * E.g. "Iron Ingot x64 - Content Observer"; the amount is rounded to a whole number and
         * omitted when no snapshot contributed one.
         */
        String displayText() {
            String amountText = hasAmount ? " x" + String.format("%.0f", amount) : "";
            String sourceText = sourceType == null || sourceType.isBlank() ? "" : " - " + sourceType;
            return label + amountText + sourceText;
        }
    }

    /**
     * One merged production or consumption row; rate is in items per minute, and channel may be
     * null, which describeProductionOrigin checks for.
     */
    private static class ProductionEntry {
        final StatsDisplayPanelBE.DataChannel channel;
        final String label;
        final float rate;
        final float trend;
        final String sourceType;
        final int contributorCount;

        ProductionEntry(StatsDisplayPanelBE.DataChannel channel, String label, float rate, float trend, String sourceType, int contributorCount) {
            this.channel = channel;
            this.label = label;
            this.rate = rate;
            this.trend = trend;
            this.sourceType = sourceType;
            this.contributorCount = contributorCount;
        }
    }

    /**
     * Mode 1 sorts by label case-insensitively, mode 2 by trend descending, and any other
     * remainder by absolute rate descending, so producers and consumers are ranked together by
     * magnitude.
     */
    private Comparator<ProductionEntry> getProductionSortComparator(int sortMode) {
        return switch (sortMode % 3) {
            case 1 -> Comparator.comparing(entry -> entry.label, String.CASE_INSENSITIVE_ORDER);
            case 2 -> (a, b) -> Float.compare(b.trend, a.trend);
            default -> (a, b) -> Float.compare(Math.abs(b.rate), Math.abs(a.rate));
        };
    }

    /**
     * A channel with no source config still passes null through normalizeSourceTypeLabel, so the
     * result follows that method's null handling.
     */
    private String getSourceTypeForChannel(StatsDisplayPanelBE.DataChannel channel) {
        SourceConfig config = getSourceConfigForChannel(channel.getId());
        return normalizeSourceTypeLabel(config != null ? config.getSourceType() : null);
    }

    private boolean isProductionRateMetric(MetricType metricType) {
        return metricType == MetricType.ITEMS_PER_MIN
                || metricType == MetricType.ITEMS_PER_SEC
                || metricType == MetricType.ITEMS_PER_HR;
    }

    /**
     * Normalises the latest sample to items per minute: per-second values are multiplied by 60 and
     * per-hour values divided by 60; other metrics yield 0.
     */
    private float computeProductionRate(TimeSeriesStore store) {
        MetricType metricType = store.getMetricType();
        float latest = store.getLatestValue();
        return switch (metricType) {
            case ITEMS_PER_MIN -> latest;
            case ITEMS_PER_SEC -> latest * 60f;
            case ITEMS_PER_HR -> latest / 60f;
            default -> 0f;
        };
    }

    /**
     * Percent change of the 30-second average against the 60-second average; e.g. 110 against 100
     * gives +10, and a long average within 0.001 of zero gives 0.
     */
    private float computeTrend(TimeSeriesStore store) {
        int shortSamples = store.getSampleCountForSeconds(30);
        int longSamples = store.getSampleCountForSeconds(60);
        float shortAvg = store.getAverageWindow(shortSamples);
        float longAvg = store.getAverageWindow(longSamples);
        if (Math.abs(longAvg) < 0.001f) return 0f;
        return ((shortAvg - longAvg) / Math.abs(longAvg)) * 100f;
    }

    /**
     * Draws a dashed alert line, rebuilding the graph's vertical scale from the values so the line
     * lines up with the plotted series.
     */
    private void drawAlertThresholdLine(GuiGraphics g, float[] values,
                                         StatsDisplayPanelBE.DataChannel ch) {
        if (!ch.isAlertEnabled()) return;
        float threshold = ch.getAlertThreshold();

        float rawMin = Float.MAX_VALUE, rawMax = -Float.MAX_VALUE;
        for (float v : values) { rawMin = Math.min(rawMin, v); rawMax = Math.max(rawMax, v); }
        float vRange = rawMax - rawMin;
        float center = (rawMin + rawMax) / 2f;
        // A flat series is widened to at least 5% of its centre or 1, whichever is larger; all
        // values at 200 give a range of 10, from 195 to 205.
        float minR = Math.max(Math.abs(center) * 0.05f, 1f);
        if (vRange < minR) {
            vRange = minR;
            rawMin = center - vRange / 2f;
            rawMax = center + vRange / 2f;
        }
        float rawStep = niceNumber(vRange / 4f);
        // The bounds are rounded outward to multiples of the step from niceNumber so they match
        // the axis grid.
        float minVal = (float)(Math.floor(rawMin / rawStep) * rawStep);
        float maxVal = (float)(Math.ceil(rawMax / rawStep) * rawStep);
        float range = maxVal - minVal;
        if (range < 0.001f) { range = 1f; minVal -= 0.5f; maxVal += 0.5f; }

        // Only draw when the threshold lies within the graph's value range
        if (threshold < minVal || threshold > maxVal) return;

        // Two pixels of padding top and bottom; the threshold's fraction of the range is measured
        // up from the bottom edge.
        int graphInner = graphHeight - 4;
        int ty = clampY(graphTop + graphHeight - 2 - (int)((threshold - minVal) / range * graphInner));
        // Red marks an above-threshold alert and blue a below-threshold one, both drawn
        // semi-transparent.
        int col = ch.isAlertAbove() ? 0xAAFF4444 : 0xAA4488FF;

        // Dashed line
        for (int x = graphLeft + 2; x < graphLeft + graphWidth - 2; x += 5) {
            // A dash starts every 5 pixels, each up to 3 pixels long, stopping 2 pixels inside the
            // right edge.
            hline(g, x, Math.min(x + 3, graphLeft + graphWidth - 2), ty, col);
        }
        String label = "⚠ " + formatCompact(threshold) + (ch.isAlertAbove() ? " ↑" : " ↓");
        int labelW = font.width(label);
        // The label is right-aligned 10 pixels above the line and drawn with the alpha forced
        // opaque.
        g.drawString(font, label, graphLeft + graphWidth - labelW - 4, ty - 10, col | 0xFF000000);
    }

    // ==================== REDSTONE CONFIG TAB ====================

    private void renderRedstoneConfig(GuiGraphics g, StatsDisplayPanelBE.DataChannel selCh,
                                       int mouseX, int mouseY) {
        // The strip overlays the option panel at the graph's height, with an accent bar across its
        // top.
        int stripX = optionPanelLeft;
        int stripY = graphTop;
        int stripH = graphHeight;
        int stripW = Math.max(135, optionPanelWidth);

        g.fill(stripX, stripY, stripX + stripW, stripY + stripH, GRAPH_BG);
        border(g, stripX, stripY, stripW, stripH, BORDER);
        g.fill(stripX + 1, stripY + 1, stripX + stripW - 1, stripY + 3, ACCENT);
        g.drawString(font, "\u26a1 Redstone", stripX + 4, stripY + 6, ACCENT);
        // The channel name is cut to leave about 40 pixels for the header text on the left.
        String chLabel = truncate(channelLabel(panel.getRedstoneChannelId()), stripW - 40);
        g.drawString(font, chLabel, stripX + stripW - font.width(chLabel) - 4, stripY + 6, TEXT);
        // Fixed y offsets separate the Channel, Threshold, Mode, When and Graph sections; any
        // controls placed in these sections must use the same offsets to stay aligned.
        hline(g, stripX + 4, stripX + stripW - 4, stripY + 18, GRID);

        g.drawString(font, "Channel:", stripX + 4, stripY + 21, DIM);

        hline(g, stripX + 4, stripX + stripW - 4, stripY + 50, GRID);
        g.drawString(font, "Threshold:", stripX + 4, stripY + 53, DIM);
        hline(g, stripX + 4, stripX + stripW - 4, stripY + 78, GRID);
        g.drawString(font, "Mode:", stripX + 4, stripY + 81, DIM);
        hline(g, stripX + 4, stripX + stripW - 4, stripY + 106, GRID);
        g.drawString(font, "When:", stripX + 4, stripY + 109, DIM);
        hline(g, stripX + 4, stripX + stripW - 4, stripY + 134, GRID);
        hline(g, stripX + 4, stripX + stripW - 4, stripY + 156, GRID);
        g.drawString(font, "Graph:", stripX + 4, stripY + 159, DIM);
    }

    // ==================== TOOLTIP ====================

    private void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // Nothing is drawn when no hover lines are produced; Optional.empty() means the tooltip
        // has no extra image component.
        java.util.List<Component> lines = buildHoverTooltip();
        if (lines.isEmpty()) return;
        g.renderTooltip(font, lines, Optional.empty(), mouseX, mouseY);
    }

}
