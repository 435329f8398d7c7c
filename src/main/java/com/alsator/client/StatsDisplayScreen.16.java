/*
 * Client-side screen that turns a stats panel's data channels into on-screen views. Inventory
 * helpers reduce one source's channels to a single observed item or fluid amount, and the ETA and
 * rate helpers fit a linear regression over each store's 60-step timescale data. The production
 * view builds producing and consuming entries merged by lowercased label and sorts them by the
 * chosen mode. It then lays headers and rows out as one scrollable list and records the row hit
 * boxes and sort-button bounds that input handling can read. The layout fields and colour fields
 * must hold current values before any render call, since every draw reads them.
 */
package com.alsator.client;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.prediction.LinearRegression;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {
    /**
     * Source of the source registry, which maps source ids to their SourceConfig for labels and
     * types.
     */
    private final StatsDisplayPanelBE panel;

    // Layout coords
    private int graphLeft, graphTop, graphWidth, graphHeight;

    /**
     * Measured in list rows, not pixels; each render lowers it to the last full page if the list
     * has shrunk.
     */
    private int productionScrollOffset = 0;
    /**
     * Read modulo 3 when picking the header label, so any non-negative value maps to Rate, A-Z or
     * Trend.
     */
    private int productionSortMode = 0; // 0=rate, 1=alpha, 2=trend
    /**
     * Rebuilt every render with only the entry rows actually drawn, so clicks never match rows
     * scrolled out of view.
     */
    private List<ProductionRowHit> prodRowHits = new ArrayList<>();
    /**
     * Written during renderProductionView; they stay at their defaults until the production view
     * has been drawn once.
     */
    private int prodSortBtnX, prodSortBtnY, prodSortBtnW, prodSortBtnH;

    /**
     * The suffix order sets priority, because suffixes form the outer loop: with suffixes ("a",
     * "b") and channels [b, a], the channel containing "a" is returned. Matching uses contains,
     * not endsWith, and a channel with a null id is skipped; no match, or no suffixes, gives null.
     */
    private StatsDisplayPanelBE.DataChannel findMetricChannel(List<StatsDisplayPanelBE.DataChannel> channels, String... suffixes) {
        for (String sfx : suffixes) {
            for (StatsDisplayPanelBE.DataChannel ch : channels) {
                String id = ch.getId();
                if (id == null || !id.contains(sfx)) continue;
                return ch;
            }
        }
        return null;
    }

    /**
     * Picks one observed amount for a source, in this precedence: a total_items channel, then the
     * sum of item channels, then the sum of fluid channels. An unregistered source falls back to
     * its id as label and an empty type, which fails the type test and returns null.
     */
    private CapacitySourceInfo resolveInventorySnapshotSource(String sourceId,
                                                              List<StatsDisplayPanelBE.DataChannel> channels) {
        SourceConfig config = panel.getSourceRegistry().get(sourceId);
        String label = config != null ? config.getObservedDisplayLabel() : sourceId;
        String type = config != null ? config.getSourceType() : "";
        if (!isInventoryStorageSourceType(type)) return null;

        StatsDisplayPanelBE.DataChannel totalChannel = null;
        float itemSum = 0f;
        boolean hasItems = false;
        float fluidSum = 0f;
        boolean hasFluid = false;
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            TimeSeriesStore store = ch.getStore();
            // Channels with no samples are ignored, so an empty store never adds to a sum or
            // becomes the total channel.
            if (store.getSampleCount() <= 0) continue;
            String id = ch.getId().toLowerCase(Locale.ROOT);
            MetricType metricType = store.getMetricType();
            if (metricType == MetricType.ITEM_COUNT) {
                // Ids containing unique_types are never summed, even though their metric type is
                // ITEM_COUNT.
                if (id.contains("unique_types")) continue;
                // If several channels match, the last one wins. Its value later overrides any
                // per-item sum gathered in the same pass.
                if (id.contains("total_items")) {
                    totalChannel = ch;
                    continue;
                }
                // Only ids containing "_item_" reach the sum; any other ITEM_COUNT channel is
                // dropped.
                if (!id.contains("_item_") && !id.contains("auto_item_")) continue;
                itemSum += store.getLatestValue();
                hasItems = true;
                continue;
            }
            // Skip capacity and threshold channels, only sum observed fluid amounts
            if (metricType == MetricType.FLUID_MB
                && !id.contains("capacity")
                && !id.contains("water_supply")
                && !id.contains("lower_thresh")
                && !id.contains("upper_thresh")
                && !id.contains("min_level")) {
                // Example: two observed tanks reading 4000 and 1000 give fluidSum 5000, reported
                // as FLUID_MB.
                fluidSum += store.getLatestValue();
                hasFluid = true;
            }
        }

        // The total channel takes priority even when item channels were also summed in the loop.
        if (totalChannel != null) {
            return new CapacitySourceInfo(sourceId, label, type, totalChannel.getStore().getLatestValue(), 0f, 0f,
                MetricType.ITEM_COUNT, " observed", null, false, false);
        }
        if (hasItems) {
            return new CapacitySourceInfo(sourceId, label, type, itemSum, 0f, 0f,
                MetricType.ITEM_COUNT, " observed", null, false, false);
        }
        // The fuel-reserve flag is worked out only on the fluid path; the two item paths always
        // pass false.
        if (hasFluid) {
            return new CapacitySourceInfo(sourceId, label, type, fluidSum, 0f, 0f,
                MetricType.FLUID_MB, " observed", null, false, isFuelReserveGroup(label, type, channels));
        }
        return null;
    }

    /**
     * True when the source label, source type, or any channel id or label holds a fuel keyword;
     * null channels are skipped.
     */
    private boolean isFuelReserveGroup(String label, String type,
                                        List<StatsDisplayPanelBE.DataChannel> channels) {
        if (containsFuelReserveText(label) || containsFuelReserveText(type)) return true;
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            if (ch == null) continue;
            if (containsFuelReserveText(ch.getId()) || containsFuelReserveText(ch.getLabel())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive substring match. "fuel_" and "fuel " need a following separator, so "Fuel
     * Tank" matches but a value ending in plain "fuel" does not.
     */
    private boolean containsFuelReserveText(String value) {
        if (value == null) return false;
        String norm = value.toLowerCase(Locale.ROOT);
        return norm.contains("reserve")
            || norm.contains("diesel")
            || norm.contains("gasoline")
            || norm.contains("biodiesel")
            || norm.contains("ethanol")
            || norm.contains("plantoil")
            || norm.contains("plant oil")
            || norm.contains("fuel_")
            || norm.contains("fuel ");
    }

    /**
     * A broad case-insensitive substring test: "Item Vault" matches twice over. Null and empty
     * strings give false, which is what rejects unregistered sources above.
     */
    private boolean isInventoryStorageSourceType(String type) {
        if (type == null) return false;
        String norm = type.toLowerCase(Locale.ROOT);
        return norm.contains("stockpile")
            || norm.contains("threshold")
            || norm.contains("observer")
            || norm.contains("vault")
            || norm.contains("barrel")
            || norm.contains("chest")
            || norm.contains("storage")
            || norm.contains("inventory")
            || norm.contains("tank")
            || norm.contains("fluid")
            || norm.contains("fuel")
            || norm.contains("reserve")
            || norm.contains("item")
            || norm.contains("production detector");
    }

    /**
     * ARGB colours shared by every draw call in the views below.
     */
    private int BORDER, TEXT, DIM, ACCENT, WARN;

    /**
     * Returns null unless both the store and the returned 60-step data hold at least 3 points. The
     * regression slope is treated as percent per second and scaled to per minute.
     */
    private String computeCapacityEta(TimeSeriesStore store, float currentPct) {
        if (store == null || store.getSampleCount() < 3) return null;
        float[] data = store.getDataForTimeScale(60); // 60s timescale
        if (data == null || data.length < 3) return null;
        LinearRegression.RegressionCoefficients reg = LinearRegression.compute(data, 0, data.length);
        if (reg == null) return null;
        double slopePerSec = reg.slope();
        if (Math.abs(slopePerSec) < 0.003) return null; // Too flat to predict
        double slopePerMin = slopePerSec * 60.0;
        if (slopePerMin > 0) {
            // Filling up: time to 100%
            double minsToFull = (100.0 - currentPct) / slopePerMin;
            if (minsToFull <= 0 || minsToFull > 120) return null;
            return "\u2191 " + formatEtaMinutes((float) minsToFull);
        } else {
            // Emptying: time to 0%
            double minsToEmpty = currentPct / (-slopePerMin);
            if (minsToEmpty <= 0 || minsToEmpty > 120) return null;
            return "\u2193 " + formatEtaMinutes((float) minsToEmpty);
        }
    }

    /**
     * Truncates rather than rounds: 0.5 gives "~30s", 0.005 gives "~1s" through the max, 45.7
     * gives "~45m", and anything from 60 up gives ">1h".
     */
    private String formatEtaMinutes(float minutes) {
        if (minutes < 1) return "~" + Math.max(1, (int)(minutes * 60)) + "s";
        if (minutes < 60) return "~" + (int)minutes + "m";
        return ">1h";
    }

    /**
     * Checks run in order, so a type such as "fluid storage" gets the fluid icon before the
     * storage test is reached. Null or unmatched types get the plain box.
     */
    private static String getCapacityTypeIcon(String type) {
        if (type == null) return "\u25a1";
        String t = type.toLowerCase(Locale.ROOT);
        if (t.contains("stress") || t.contains("kinetic") || t.contains("network")) return "\u26a1";
        if (t.contains("fluid") || t.contains("tank") || t.contains("pipe")) return "\ud83e\udea3";
        if (t.contains("stock") || t.contains("chest") || t.contains("item") || t.contains("storage")) return "\ud83d\udce6";
        return "\u25a1";
    }

    /**
     * Null when the channel id is null, when no source id can be extracted from it, or when that
     * source is not registered.
     */
    private SourceConfig getSourceConfigForChannel(String channelId) {
        if (channelId == null) return null;
        String sourceId = StatsDisplaySettings.extractSourceId(channelId);
        if (sourceId == null || sourceId.isEmpty()) return null;
        return panel.getSourceRegistry().get(sourceId);
    }


    // Production View

    private static class ProductionEntry {
        /**
         * Immutable row value; one entry may stand for several merged channels sharing a label,
         * with contributorCount filled in by the accumulator.
         */
        final StatsDisplayPanelBE.DataChannel channel;
        final String label;
        final float rate;
        final float trend;
        final String sourceType;
        final int contributorCount;

        ProductionEntry(StatsDisplayPanelBE.DataChannel channel, String label, float rate, float trend,
                        String sourceType, int contributorCount) {
            this.channel = channel;
            this.label = label;
            this.rate = rate;
            this.trend = trend;
            this.sourceType = sourceType;
            this.contributorCount = contributorCount;
        }
    }

    /**
     * Vertical span of one drawn row. yMax equals y + 18 and, like the hover test, is meant as
     * exclusive.
     */
    private static class ProductionRowHit {
        final ProductionEntry entry;
        final int yMin;
        final int yMax;

        ProductionRowHit(ProductionEntry entry, int yMin, int yMax) {
            this.entry = entry;
            this.yMin = yMin;
            this.yMax = yMax;
        }
    }

    /**
     * Only two kinds of channel qualify: rate-metric stores and observer snapshot channels. Each
     * channel's rate and trend go into an accumulator keyed by its resolved label.
     */
    private List<ProductionEntry> buildProductionEntries(List<StatsDisplayPanelBE.DataChannel> channels) {
        Map<String, ProductionAccumulator> accumulators = new LinkedHashMap<>();
        long now = getGuiRenderTick();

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
                // The 15 matches the "last 15s average delta" window named in the empty-state
                // hint.
                rate = computeObserverProductionRate(store, now, 15);
                trend = computeObserverProductionTrend(store, now);
            } else {
                continue;
            }
            // Rates of 0.01 or less are dropped, except for production detector sources, which are
            // kept even at zero.
            if (rate <= 0.01f && !"production detector".equalsIgnoreCase(sourceType)) continue;

            String displayLabel = resolveProductionEntryLabel(ch.getLabel());
            if (displayLabel.isEmpty()) continue;
            // Lowercasing the key merges "Iron Ingot" and "iron ingot" into one accumulator that
            // shows the first spelling seen. The LinkedHashMap keeps first-seen order for equal
            // rates.
            String key = displayLabel.toLowerCase(Locale.ROOT);
            ProductionAccumulator accumulator = accumulators.get(key);
            if (accumulator == null) {
                accumulator = new ProductionAccumulator(displayLabel);
                accumulators.put(key, accumulator);
            }
            accumulator.add(ch, rate, trend, sourceType);
        }

        List<ProductionEntry> list = new ArrayList<>(accumulators.size());
        for (ProductionAccumulator accumulator : accumulators.values()) {
            list.add(accumulator.toEntry());
        }
        // Sort by rate descending
        list.sort((a, b) -> Float.compare(b.rate, a.rate));
        return list;
    }

    /**
     * Used only to choose the hint text when the production view has nothing to show.
     */
    private boolean hasObserverProductionSnapshots(List<StatsDisplayPanelBE.DataChannel> channels) {
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            if (ch.getStore().getSampleCount() <= 0) continue;
            String sourceType = getSourceTypeForChannel(ch);
            if (isObserverProductionSnapshotChannel(ch, sourceType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like the method above, this only steers the empty-state hint; empty stores are skipped.
     */
    private boolean hasProductionRateChannels(List<StatsDisplayPanelBE.DataChannel> channels) {
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            if (ch.getStore().getSampleCount() <= 0) continue;
            if (isProductionRateMetric(ch.getStore().getMetricType())) {
                return true;
            }
        }
        return false;
    }

    private void renderProductionView(GuiGraphics g, List<StatsDisplayPanelBE.DataChannel> active, int mx, int my) {
        // Cleared first so hit boxes from the previous frame or scroll position cannot be clicked.
        prodRowHits.clear();
        List<ProductionEntry> producing = buildProductionEntries(active);
        List<ProductionEntry> consuming = buildConsumingEntries(active);
        Comparator<ProductionEntry> sortComparator = getProductionSortComparator(productionSortMode);
        producing.sort(sortComparator);
        consuming.sort(sortComparator);

        // Build set of used labels for idle calculation
        Set<String> usedLabels = new HashSet<>();
        // Lowercased to match the accumulator keys, so labels already listed are left out of the
        // idle list.
        for (ProductionEntry e : producing) usedLabels.add(e.label.toLowerCase(Locale.ROOT));
        for (ProductionEntry e : consuming) usedLabels.add(e.label.toLowerCase(Locale.ROOT));
        List<String> idleLabels = buildIdleProductionLabels(active, usedLabels);

        if (producing.isEmpty() && consuming.isEmpty() && idleLabels.isEmpty()) {
            boolean hasObserver = hasObserverProductionSnapshots(active);
            boolean hasRate = hasProductionRateChannels(active);
            g.drawCenteredString(font, "No production data yet",
                graphLeft + graphWidth / 2, graphTop + graphHeight / 2 - 10, DIM);
            g.drawCenteredString(font,
                hasObserver ? "Observer rates use the last 15s average delta"
                : hasRate ? "Linked rate sources are currently idle"
                : "Use a Content Observer, tunnel, or Production Detector",
                graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 4, 0xFF444466);
            return;
        }

        // Summary line
        float netRate = 0;
        // Example: producing 12.0 and 3.5 with a consuming entry of -5.0 gives "NET: +10.5/m" in
        // green; values between -0.1 and 0.1 use DIM.
        for (ProductionEntry e : producing) netRate += e.rate;
        for (ProductionEntry e : consuming) netRate += e.rate;
        int netColor = netRate > 0.1f ? 0xFF44FF88 : netRate < -0.1f ? WARN : DIM;

        String totalLabel = String.format("NET: %+.1f/m", netRate);

        // Sort button in header
        String[] sortLabels = {"Rate", "A-Z", "Trend"};
        String sortText = "[" + sortLabels[productionSortMode % sortLabels.length] + "]";
        prodSortBtnW = font.width(sortText) + 4;
        // These bounds are stored for click handling; the hover test below includes both edges.
        prodSortBtnH = 10;
        prodSortBtnX = graphLeft + graphWidth - prodSortBtnW - 2;
        prodSortBtnY = graphTop + 2;

        g.drawString(font, "Throughput Ledger", graphLeft + 4, graphTop + 4, ACCENT);
        g.drawString(font, totalLabel, graphLeft + graphWidth / 2 - font.width(totalLabel) / 2, graphTop + 4, netColor);
        boolean sortHover = mx >= prodSortBtnX && mx <= prodSortBtnX + prodSortBtnW
                         && my >= prodSortBtnY && my <= prodSortBtnY + prodSortBtnH;
        g.drawString(font, sortText, prodSortBtnX + 2, graphTop + 4, sortHover ? ACCENT : DIM);

        int contentTop = graphTop + 18;
        int contentH = graphHeight - 22;
        // Rows are 18 px high: graphHeight 130 gives contentH 108 and 6 visible rows, and there is
        // never less than 1.
        int maxVisible = Math.max(1, contentH / 18);

        // Section headers with accent bands
        List<ProductionEntry> allVisible = new ArrayList<>();
        List<String> sectionHeaders = new ArrayList<>();
        List<Boolean> headerFlags = new ArrayList<>();
        if (!producing.isEmpty()) {
            allVisible.add(null);
            sectionHeaders.add("\u25b6 PRODUCING (" + producing.size() + ")"); headerFlags.add(true);
            for (ProductionEntry e : producing) { allVisible.add(e); sectionHeaders.add(null); headerFlags.add(false); }
        }
        if (!consuming.isEmpty()) {
            allVisible.add(null);
            sectionHeaders.add("\u25bc CONSUMING (" + consuming.size() + ")"); headerFlags.add(true);
            for (ProductionEntry e : consuming) { allVisible.add(e); sectionHeaders.add(null); headerFlags.add(false); }
        }
        if (!idleLabels.isEmpty()) {
            String idleText = "Idle: " + String.join(", ", idleLabels);
            allVisible.add(null); sectionHeaders.add(idleText); headerFlags.add(true);
        }

        // Clamp scroll offset
        int totalRows = allVisible.size();
        // Example: 10 rows with 6 visible gives maxOffset 4.
        int maxOffset = Math.max(0, totalRows - maxVisible);
        productionScrollOffset = Math.min(productionScrollOffset, maxOffset);

        // Find max rate for proportional bars
        float maxRate = 0.001f;
        for (ProductionEntry e : producing) maxRate = Math.max(maxRate, e.rate);
        for (ProductionEntry e : consuming) maxRate = Math.max(maxRate, Math.abs(e.rate));

        ProductionEntry hoveredEntry = null;
        // Despite its name, halfW is one third of graphWidth; it bounds the name column and places
        // the bar.
        int halfW = graphWidth / 3;

        for (int i = 0; i < maxVisible && (i + productionScrollOffset) < totalRows; i++) {
            int idx = i + productionScrollOffset;
            ProductionEntry entry = allVisible.get(idx);
            String headerText = sectionHeaders.get(idx);
            boolean isHeader = headerFlags.get(idx);
            int y = contentTop + i * 18;

            // The header's colour comes from its text prefix, so changing the header wording
            // changes how it is coloured.
            if (isHeader && headerText != null) {
                // Section header with accent band
                boolean isIdle = headerText.startsWith("Idle:");
                boolean isConsuming = headerText.startsWith("\u25bc");
                int headerColor = isIdle ? DIM : isConsuming ? WARN : 0xFF44FF88;
                int bandColor = isIdle ? 0x0BFFFFFF : 0x14FFFFFF;

                g.fill(graphLeft + 1, y, graphLeft + graphWidth - 1, y + 18, bandColor);
                // The mask keeps the RGB and caps alpha at 0x55, giving a faint underline in the
                // header colour.
                hline(g, graphLeft + 4, graphLeft + graphWidth - 4, y + 18 - 1, headerColor & 0x55FFFFFF);
                g.drawString(font, headerText, graphLeft + 6, y + 5, headerColor);
                continue;
            }
            if (entry == null) continue;

            // A linear search per row; without an equals override this is a reference check, so an
            // entry is treated as consuming only if it came from that list.
            boolean isConsumingSection = consuming.contains(entry);
            int rateColor = isConsumingSection ? WARN : 0xFF44FF88;
            boolean hovered = mx >= graphLeft && mx <= graphLeft + graphWidth
                && my >= y && my < y + 18;

            // Alternating row background
            if (i % 2 == 0) {
                g.fill(graphLeft + 1, y, graphLeft + graphWidth - 1, y + 18, 0x11FFFFFF);
            }
            if (hovered) {
                g.fill(graphLeft + 1, y, graphLeft + graphWidth - 1, y + 18, 0x22FFFFFF);
                hoveredEntry = entry;
            }

            prodRowHits.add(new ProductionRowHit(entry, y, y + 18));

            int x = graphLeft + 4;

            // Item icon
            ItemStack icon = resolveItemIcon(entry.label);
            // The icon is drawn at 75% scale; push and pop keep the translate and scale from
            // reaching later draws.
            if (!icon.isEmpty()) {
                g.pose().pushPose();
                g.pose().translate(x, y + 1, 0);
                g.pose().scale(0.75f, 0.75f, 1f);
                g.renderItem(icon, 0, 0);
                g.pose().popPose();
            }
            x += 14;

            // Item name
            String maxedName = truncate(entry.label, halfW - 4);
            g.drawString(font, maxedName, x, y + 5, TEXT);

            // Proportional mini bar
            int barX = graphLeft + 14 + halfW;
            int barMaxW = graphWidth / 4;
            // Example: a rate of 6 with maxRate 12 and barMaxW 50 fills 25 px; consuming rates use
            // their magnitude.
            int barFillW = (int)(Math.abs(entry.rate) / maxRate * barMaxW);
            g.fill(barX, y + 4, barX + barMaxW, y + 18 - 4, 0xFF1A1A2A);
            if (barFillW > 0) g.fill(barX, y + 4, barX + barFillW, y + 18 - 4, rateColor);

            // Rate + trend
            int rateX = barX + barMaxW + 4;
            String rateStr = String.format("%+.1f/m", entry.rate);
            g.drawString(font, rateStr, rateX, y + 5, rateColor);
            int trendX = rateX + font.width(rateStr) + 4;
            String trendStr; int trendColor;
            // Trends within ±2 show a flat arrow; anything else shows its rounded percent, green
            // when rising and WARN when falling.
            if (Math.abs(entry.trend) < 2f) { trendStr = "\u2192"; trendColor = DIM; }
            else if (entry.trend > 0) { trendStr = "\u2191" + String.format("%.0f%%", entry.trend); trendColor = 0xFF44FF88; }
            else { trendStr = "\u2193" + String.format("%.0f%%", Math.abs(entry.trend)); trendColor = WARN; }
            g.drawString(font, trendStr, trendX, y + 5, trendColor);
        }

        // Scrollbar
        if (totalRows > maxVisible) {
            // Example: contentH 108 with 6 of 10 rows gives a 64 px thumb (minimum 8). Offset 2 of
            // 4 places it 22 px down the 44 px of free track.
            int sbH = Math.max(8, (contentH * maxVisible) / totalRows);
            int sbTrackH = contentH;
            int sbY = contentTop + (maxOffset > 0 ? (int)((float) productionScrollOffset / maxOffset * (sbTrackH - sbH)) : 0);
            g.fill(graphLeft + graphWidth - 3, sbY, graphLeft + graphWidth - 1, sbY + sbH, 0xFF444466);
        }

        // Tooltip
        if (hoveredEntry != null) {
            ItemStack tipIcon = resolveItemIcon(hoveredEntry.label);
            String itemName = hoveredEntry.label;
            String breakdown = String.format("%.2f items/min", hoveredEntry.rate);
            String sourceLine = describeProductionSource(hoveredEntry);

            // The width is at least 120 px. The tooltip flips left when it would pass the graph's
            // right edge, and up when it would pass the bottom.
            int expectedTipW = Math.max(120, font.width(itemName) + (tipIcon.isEmpty() ? 6 : 26));
            int tipHeight = tipIcon.isEmpty() ? 38 : 42;
            int tipX = mx + 10;
            int tipY = my - 6;
            if (tipX + expectedTipW > graphLeft + graphWidth) tipX = mx - expectedTipW - 4;
            if (tipY + tipHeight > graphTop + graphHeight) tipY = my - tipHeight;

            g.fill(tipX, tipY, tipX + expectedTipW, tipY + tipHeight, 0xC00D0000);
            border(g, tipX, tipY, expectedTipW, tipHeight, BORDER);

            int iconX = tipX + 4;
            int iconY = tipY + 4;
            if (!tipIcon.isEmpty()) {
                g.pose().pushPose();
                // Z 200 lifts the tooltip icon above the row icons drawn earlier.
                g.pose().translate(iconX, iconY, 200);
                g.pose().scale(0.875f, 0.875f, 1f);
                g.renderItem(tipIcon, 0, 0);
                g.pose().popPose();
                iconX += 16;
            }
            g.drawString(font, itemName, iconX, iconY + 2, ACCENT);

            int textX = tipX + 4;
            int textY = iconY + 14;
            g.drawString(font, breakdown, textX, textY, TEXT); textY += 10;
            g.drawString(font, sourceLine, textX, textY, DIM);
        }
    }

    /**
     * Same 60-step regression as the ETA, returned as change per minute, e.g. slope 0.05 gives
     * 3.0. Insufficient data returns 0.0, the same value as a flat series.
     */
    private double computePctRatePerMin(TimeSeriesStore store) {
        if (store == null || store.getSampleCount() < 3) return 0.0;
        float[] data = store.getDataForTimeScale(60); // 60s timescale
        if (data == null || data.length < 3) return 0.0;
        LinearRegression.RegressionCoefficients reg = LinearRegression.compute(data, 0, data.length);
        if (reg == null) return 0.0;
        return reg.slope() * 60.0;
    }
}
