/*
 * Provides the interactive screen for a stats panel, where a player reads channel data and places
 * or edits time-stamped annotations on the graph. The graph fields map game ticks to pixels. Both
 * hit-testing and annotation drawing derive the same tick span from the selected channel's store,
 * so a click lands on the marker that was drawn there. confirmAnnotation sends an add or edit
 * packet, applies the same change to the panel's local AnnotationManager and flags the panel
 * texture as dirty. Nested value classes merge per-label inventory and production figures and hold
 * per-row hit bounds and capacity data.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.Annotation;
import com.alsator.data.AnnotationManager;
import com.alsator.data.TimeSeriesStore;
import com.alsator.network.AnnotationActionPacket;
import com.alsator.renderer.DisplayTextureManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Interactive screen for the Stats Display Panel.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Block entity behind the screen; it supplies the channels, the AnnotationManager, the block
     * position sent in packets and the level used for game time.
     */
    private final StatsDisplayPanelBE panel;

    // ==== Active tab ====
    private int selectedTab = 0;
    /**
     * When positive, the fallback first tick counts samples from getDataForTimeScale(timeScale);
     * otherwise it counts the full getData() array.
     */
    private int timeScale;

    // ==== Graph region (unified for all categories) ====
    private int graphLeft, graphTop, graphWidth, graphHeight;

    // ==== Annotation mode ====
    private boolean annotateMode = false;
    /**
     * Set while the label EditBox is shown; confirmAnnotation clears it together with annotateMode
     * and editingAnnotationId on every exit path except the null-box guard.
     */
    private boolean annotationInputOpen = false;
    private EditBox annotationLabelInput;
    /**
     * Tick stamp given to a new marker; both its start and end tick take this value.
     */
    private long pendingAnnotationTick;
    /**
     * ARGB colour sent with both add and edit requests and stored on the local copy.
     */
    private int selectedAnnotationColor;
    private UUID editingAnnotationId = null; // non-null = editing existing annotation

    /** Confirm and send the annotation to the server. */
    private void confirmAnnotation() {
        if (annotationLabelInput == null) return;
        String label = annotationLabelInput.getValue().trim();
        // An empty or whitespace-only label acts as cancel: state is reset and widgets are rebuilt
        // with no packet sent and no texture marked dirty.
        if (label.isEmpty()) {
            annotationInputOpen = false;
            annotateMode = false;
            editingAnnotationId = null;
            rebuildWidgets();
            return;
        }
        // Labels are capped at 48 characters after trimming, so a 60-character entry keeps only
        // its first 48.
        if (label.length() > 48) {
            label = label.substring(0, 48);
        }
        if (editingAnnotationId != null) {
            // Edit existing annotation
            AnnotationActionPacket pkt = AnnotationActionPacket.edit(
                    panel.getBlockPos(), editingAnnotationId, label, selectedAnnotationColor);
            // The edit goes to the server and is then applied to the local manager, so this screen
            // shows the change at once.
            PacketDistributor.sendToServer(pkt);
            panel.getAnnotationManager().edit(editingAnnotationId, label, selectedAnnotationColor);
        } else {
            // Add new annotation
            AnnotationActionPacket packet = AnnotationActionPacket.add(
                    panel.getBlockPos(), pendingAnnotationTick, label,
                    selectedAnnotationColor);
            PacketDistributor.sendToServer(packet);
            // The add packet carries no id, so the local copy gets its own random UUID.
            UUID annId = UUID.randomUUID();
            // With no client player present, a random UUID stands in as the author.
            UUID playerId = Minecraft.getInstance().player != null
                    ? Minecraft.getInstance().player.getUUID()
                    : UUID.randomUUID();
            // Start and end ticks are equal and the type is MARKER, so the copy is drawn as a
            // single line with no region fill.
            Annotation ann = new Annotation(annId, pendingAnnotationTick,
                    pendingAnnotationTick, label, playerId,
                    selectedAnnotationColor, Annotation.AnnotationType.MARKER);
            panel.getAnnotationManager().add(ann);
        }
        // Runs after either branch, so an add and an edit both mark the panel's display texture as
        // dirty.
        DisplayTextureManager.markDirty(panel.getBlockPos());
        annotationInputOpen = false;
        annotateMode = false;
        editingAnnotationId = null;
        // rebuildWidgets clears and re-creates the screen's widgets, which drops the label box now
        // that the input flags are off.
        rebuildWidgets();
    }

    /** Find an annotation near the given pixel X coordinate (±3px). */
    private Annotation findAnnotationAtPixel(int mouseX) {
        List<StatsDisplayPanelBE.DataChannel> channels = getFilteredChannels();
        if (channels.isEmpty()) return null;
        // Uses the channel at selectedTab, or the first channel if the index is out of range.
        // renderAnnotationsGUI uses the same rule, so hit-testing matches what is drawn.
        StatsDisplayPanelBE.DataChannel ch = selectedTab >= 0 && selectedTab < channels.size()
                ? channels.get(selectedTab) : channels.get(0);
        TimeSeriesStore store = ch.getStore();
        // At least two samples are needed to form a time span.
        if (store.getSampleCount() < 2) return null;
        long lastTick = store.getLastSampleTick();
        long firstTick = store.getOldestSampleTick();
        // A non-positive last tick falls back to the level's game time, or to 0 when there is no
        // level.
        if (lastTick <= 0) lastTick = panel.getLevel() != null ? panel.getLevel().getGameTime() : 0;
        if (firstTick <= 0) {
            int samples = timeScale > 0 ? store.getDataForTimeScale(timeScale).length : store.getData().length;
            // Steps back (samples - 1) intervals from the last tick. For example, 61 samples at 20
            // ticks with lastTick 10000 give firstTick 8800.
            firstTick = lastTick - (long)(samples - 1) * store.getSampleIntervalTicks();
        }
        long totalTicks = lastTick - firstTick;
        // A zero or negative span would divide by zero in the progress ratio.
        if (totalTicks <= 0) return null;

        List<Annotation> anns = panel.getAnnotationManager().getInRange(firstTick, lastTick);
        for (Annotation ann : anns) {
            double progress = (double)(ann.getTickStamp() - firstTick) / totalTicks;
            // Linear tick-to-pixel mapping. With firstTick 8800, a span of 1200 and a stamp of
            // 9400, progress is 0.5, so a 200 px wide graph puts the marker at graphLeft + 100.
            int xPixel = graphLeft + (int)(progress * graphWidth);
            // The first annotation in list order within 3 px wins.
            if (Math.abs(mouseX - xPixel) <= 3) return ann;
        }
        return null;
    }
    /**
     * Draws dotted marker lines, region ends and fills, and labels stacked to avoid overlap for
     * annotations in the current span. It then draws a hover tooltip and, in annotate mode, a
     * crosshair at the mouse.
     */
    private void renderAnnotationsGUI(GuiGraphics g, List<StatsDisplayPanelBE.DataChannel> channels,
                                       int mouseX, int mouseY) {
        AnnotationManager mgr = panel.getAnnotationManager();
        // Nothing is drawn when there are no annotations and no crosshair is needed.
        if (mgr.size() == 0 && !annotateMode) return;
        if (channels.isEmpty()) return;

        StatsDisplayPanelBE.DataChannel ch = selectedTab >= 0 && selectedTab < channels.size()
                ? channels.get(selectedTab) : channels.get(0);
        TimeSeriesStore store = ch.getStore();
        // Without a time span, markers cannot be placed, but the crosshair is still drawn in
        // annotate mode.
        if (store.getSampleCount() < 2) {
            // Even without enough data, show hover crosshair if in annotate mode
            if (annotateMode && mouseX >= graphLeft && mouseX <= graphLeft + graphWidth
                    && mouseY >= graphTop && mouseY < graphTop + graphHeight) {
                // Dotted every second pixel in translucent white, the same pattern as the
                // crosshair drawn later.
                for (int py = graphTop; py < graphTop + graphHeight; py += 2) {
                    g.fill(mouseX, py, mouseX + 1, py + 1, 0x88FFFFFF);
                }
            }
            return;
        }

        long lastTick = store.getLastSampleTick();
        long firstTick = store.getOldestSampleTick();
        if (lastTick <= 0) lastTick = panel.getLevel() != null ? panel.getLevel().getGameTime() : 0;
        if (firstTick <= 0) {
            int samples = timeScale > 0 ? store.getDataForTimeScale(timeScale).length : store.getData().length;
            firstTick = lastTick - (long)(samples - 1) * store.getSampleIntervalTicks();
        }
        long totalTicks = lastTick - firstTick;
        if (totalTicks <= 0) return;

        List<Annotation> anns = mgr.getInRange(firstTick, lastTick);
        Annotation hoveredAnnotation = null;

        // Track placed labels to avoid overlap
        List<int[]> placedLabels = new ArrayList<>(); // {xPixel, rowLevel}
        int rowH = font.lineHeight + 2;
        // Labels may use only the top quarter of the graph. With graphHeight 120 and lineHeight 9,
        // rowH is 11 and maxRows is 30 / 11 = 2.
        int maxRows = Math.max(1, (graphHeight / 4) / rowH);

        for (Annotation ann : anns) {
            // Convert tick to pixel X
            double progress = (double)(ann.getTickStamp() - firstTick) / totalTicks;
            int xPixel = graphLeft + (int)(progress * graphWidth);
            // Stamps outside the span give progress outside 0..1; those markers are skipped, along
            // with their labels and hover.
            if (xPixel < graphLeft || xPixel > graphLeft + graphWidth) continue;

            // Draw vertical marker line (dotted)
            for (int py = graphTop; py < graphTop + graphHeight; py++) {
                // Dash pattern: 4 pixels drawn, then 3 skipped, in each 7-pixel period.
                if ((py - graphTop) % 7 < 4) {
                    g.fill(xPixel, py, xPixel + 1, py + 1, ann.getColor());
                }
            }

            // Draw region end line for REGION annotations
            if (ann.getType() == Annotation.AnnotationType.REGION) {
                double endProgress = (double)(ann.getEndTickStamp() - firstTick) / totalTicks;
                int endXPixel = graphLeft + (int)(endProgress * graphWidth);
                // Only the end is clamped, because the start has already been confirmed inside the
                // graph.
                endXPixel = Math.max(graphLeft, Math.min(graphLeft + graphWidth, endXPixel));
                // Vertical end-line (dotted)
                for (int py = graphTop; py < graphTop + graphHeight; py++) {
                    if ((py - graphTop) % 7 < 4) {
                        g.fill(endXPixel, py, endXPixel + 1, py + 1, ann.getColor());
                    }
                }
                // Semi-transparent fill between start and end
                int regionX1 = Math.min(xPixel, endXPixel);
                int regionX2 = Math.max(xPixel, endXPixel);
                // Keeps the annotation's RGB and replaces its alpha with 0x22 for a faint wash.
                int fillColor = 0x22000000 | (ann.getColor() & 0x00FFFFFF);
                g.fill(regionX1, graphTop, regionX2, graphTop + graphHeight, fillColor);
            }

            // Find free row for label
            int label_row = 0;
            // A single pass over earlier labels. The row moves down each time a label within 50 px
            // sits on the current row, and it is held at the last row, so crowded labels can share
            // the bottom row.
            for (int[] pl : placedLabels) {
                if (Math.abs(xPixel - pl[0]) < 50 && label_row == pl[1]) {
                    label_row++;
                    if (label_row >= maxRows) label_row = maxRows - 1;
                }
            }
            placedLabels.add(new int[]{xPixel, label_row});

            int labelY = graphTop + 2 + label_row * rowH;

            // Label background
            String labelText = ann.getLabel();
            int textW = font.width(labelText);
            int bgX = xPixel + 2;
            // The label is shortened to the width left between it and the graph's right edge less
            // 4 px, then re-measured so the background matches.
            if (font.width(labelText) > (graphLeft + graphWidth - xPixel - 4)) {
                labelText = truncate(labelText, graphLeft + graphWidth - xPixel - 4);
                textW = font.width(labelText);
            }
            // Opaque-ish black box with 1 px padding around the text.
            g.fill(bgX - 1, labelY - 1, bgX + textW + 1, labelY + font.lineHeight + 1,
                    0xCC000000);
            g.drawString(font, labelText, bgX, labelY, ann.getColor(), false);

            // Track hover for tooltip
            if (Math.abs(mouseX - xPixel) <= 3 && mouseY >= graphTop && mouseY < graphTop + graphHeight) {
                hoveredAnnotation = ann;
            }
        }

        // Render tooltip for hovered annotation
        if (hoveredAnnotation != null) {
            // Drawn after every marker so the tooltip sits on top of them.
            renderAnnotationTooltip(g, hoveredAnnotation, mouseX, mouseY, firstTick, lastTick);
        }

        // Render crosshair line at mouse position in annotation mode
        if (annotateMode && mouseX >= graphLeft && mouseX <= graphLeft + graphWidth
                && mouseY >= graphTop && mouseY < graphTop + graphHeight) {
            // Dotted vertical line
            for (int py = graphTop; py < graphTop + graphHeight; py += 2) {
                g.fill(mouseX, py, mouseX + 1, py + 1, 0x88FFFFFF);
            }
        }
    }

    /** Render tooltip for an annotation on hover. */
    private void renderAnnotationTooltip(GuiGraphics g, Annotation ann, int mouseX, int mouseY,
                                          long firstTick, long lastTick) {
        java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        lines.add(net.minecraft.network.chat.Component.literal("\uD83D\uDCCC " + ann.getLabel())
                .withStyle(s -> s.withColor(ann.getColor() & 0xFFFFFF)));
        long now = panel.getLevel() != null ? panel.getLevel().getGameTime() : 0;
        // Elapsed seconds are game ticks divided by 20. For example, now 10000 and stamp 2600 give
        // 370 s, shown as "6m 10s ago".
        int elapsed = (int) ((now - ann.getTickStamp()) / 20);
        String timeAgo = elapsed < 60 ? elapsed + "s ago"
                : elapsed < 3600 ? elapsed / 60 + "m " + (elapsed % 60) + "s ago"
                : elapsed / 3600 + "h " + (elapsed % 3600) / 60 + "m ago";
        lines.add(net.minecraft.network.chat.Component.literal("Time: " + timeAgo)
                .withStyle(s -> s.withColor(0xAAAAAA)));
        if (ann.getType() == Annotation.AnnotationType.REGION) {
            // Region length in whole seconds at 20 ticks each; the line shows only the number.
            long duration = (ann.getEndTickStamp() - ann.getTickStamp()) / 20;
            lines.add(net.minecraft.network.chat.Component.literal("Duration: " + (int)duration)
                    .withStyle(s -> s.withColor(0xAAAAAA)));
        }
        // Only the first 8 characters of the author's UUID string are shown.
        lines.add(net.minecraft.network.chat.Component.literal("By: " + ann.getPlayerUUID().toString().substring(0, 8) + "...")
                .withStyle(s -> s.withColor(0x888888)));
        lines.add(net.minecraft.network.chat.Component.literal("Right-click to delete")
                .withStyle(s -> s.withColor(0x666666).withItalic(true)));
        // Optional.empty() means the tooltip has no image component, only the text lines.
        g.renderTooltip(font, lines, java.util.Optional.empty(), mouseX, mouseY);
    }

    /**
     * Holds the values for one status row; all fields are final and set only by the constructor.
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
     * Sums amounts under one label and collects distinct source types in first-seen order, for
     * merging inventory rows that share a label.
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
            // hasAmount separates "amounts were added, summing to zero" from "no amount was ever
            // added", which decides whether an amount is shown.
            this.amount += value;
            this.hasAmount = true;
            addSource(sourceType);
        }

        void addSource(String sourceType) {
            // Null or blank source types are ignored, so they never push the label to "Merged".
            if (sourceType != null && !sourceType.isBlank()) {
                this.sourceTypes.add(sourceType);
            }
        }

        InventoryStableEntry toEntry() {
            String sourceLabel;
            // No sources give an empty label, one source gives its name, and two or more give
            // "Merged".
            if (this.sourceTypes.isEmpty()) {
                sourceLabel = "";
            } else if (this.sourceTypes.size() == 1) {
                sourceLabel = this.sourceTypes.iterator().next();
            } else {
                sourceLabel = "Merged";
            }
            return new InventoryStableEntry(this.label, this.amount, this.hasAmount, sourceLabel);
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

        String displayText() {
            // %.0f rounds to a whole number. Label "Iron", amount 12.6 and source "Chest" render
            // as "Iron x13 - Chest".
            String amountText = hasAmount ? " x" + String.format("%.0f", amount) : "";
            String sourceText = sourceType == null || sourceType.isBlank() ? "" : " - " + sourceType;
            return label + amountText + sourceText;
        }
    }

    /** Row hit-testing for production table rows. */
    private static class ProductionRowHit {
        /**
         * Row bounds are stored as yMin and yMax, for matching a click's Y to the production entry
         * drawn in that row.
         */
        final ProductionEntry entry;
        final int yMin;
        final int yMax;

        ProductionRowHit(ProductionEntry entry, int yMin, int yMax) {
            this.entry = entry;
            this.yMin = yMin;
            this.yMax = yMax;
        }
    }

    /** Row hit-testing for inventory storage section. */
    private static class InventoryStorageRowHit {
        /**
         * Identifies the storage source whose row spans yMin to yMax.
         */
        final String sourceId;
        final int yMin;
        final int yMax;

        InventoryStorageRowHit(String sourceId, int yMin, int yMax) {
            this.sourceId = sourceId;
            this.yMin = yMin;
            this.yMax = yMax;
        }
    }

    /**
     * Merges several channels that share a label into one production row, summing rates and
     * averaging trends weighted by rate.
     */
    private static class ProductionAccumulator {
        private final String label;
        private StatsDisplayPanelBE.DataChannel primaryChannel;
        private float totalRate;
        private float weightedTrend;
        private float trendWeight;
        private float primaryRate;
        private final LinkedHashSet<String> sourceTypes;
        private int contributorCount;

        ProductionAccumulator(String label) {
            this.label = label;
            this.sourceTypes = new LinkedHashSet<>();
        }

        void add(StatsDisplayPanelBE.DataChannel channel, float rate, float trend, String sourceType) {
            this.totalRate += rate;
            // Weight is at least 0.1, so zero- or negative-rate channels still count a little and
            // trendWeight stays positive after any add. Rates 4 and 1 with trends 0.5 and -1 give
            // (2 - 1) / 5 = 0.2.
            float weight = Math.max(rate, 0.1F);
            this.weightedTrend += trend * weight;
            this.trendWeight += weight;
            // The highest-rate channel becomes the representative; the comparison is strict, so
            // the earlier channel keeps ties.
            if (this.primaryChannel == null || rate > this.primaryRate) {
                this.primaryChannel = channel;
                this.primaryRate = rate;
            }
            // Null or empty source types are skipped; a string of spaces is still recorded here.
            if (sourceType != null && !sourceType.isEmpty()) {
                this.sourceTypes.add(sourceType);
            }
            this.contributorCount++;
        }

        ProductionEntry toEntry() {
            String sourceType;
            if (this.sourceTypes.isEmpty()) {
                sourceType = "";
            } else if (this.sourceTypes.size() == 1) {
                sourceType = this.sourceTypes.iterator().next();
            } else {
                // Two or more distinct source types collapse to "Mixed".
                sourceType = "Mixed";
            }
            // With no contributions the trend is 0 rather than a division by zero.
            float trend = this.trendWeight > 0.0F ? this.weightedTrend / this.trendWeight : 0.0F;
            return new ProductionEntry(this.primaryChannel, this.label, this.totalRate, trend, sourceType,
                    this.contributorCount);
        }
    }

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

    /** Capacity data for a single source. */
    private static class CapacitySourceInfo {
        final String sourceId;
        final String displayLabel;
        final String sourceTypeRaw;
        final float used;
        final float total;
        final float pct;
        final com.alsator.data.MetricType amountType;
        final String usedSuffix;
        final com.alsator.data.TimeSeriesStore pctStore;
        final boolean hasCapacity;
        final boolean fuelReserve;
        /**
         * The only non-final field, so a secondary line can be set after construction.
         */
        String subLine;

        CapacitySourceInfo(String sourceId, String displayLabel, String sourceTypeRaw,
                            float used, float total, float pct,
                            com.alsator.data.MetricType amountType, String usedSuffix,
                            com.alsator.data.TimeSeriesStore pctStore, boolean hasCapacity) {
            // The ten-argument form delegates with fuelReserve set to false.
            this(sourceId, displayLabel, sourceTypeRaw, used, total, pct, amountType, usedSuffix,
                    pctStore, hasCapacity, false);
        }

        CapacitySourceInfo(String sourceId, String displayLabel, String sourceTypeRaw,
                            float used, float total, float pct,
                            com.alsator.data.MetricType amountType, String usedSuffix,
                            com.alsator.data.TimeSeriesStore pctStore, boolean hasCapacity,
                            boolean fuelReserve) {
            this.sourceId = sourceId;
            this.displayLabel = displayLabel;
            this.sourceTypeRaw = sourceTypeRaw;
            this.used = used;
            this.total = total;
            this.pct = pct;
            this.amountType = amountType;
            this.usedSuffix = usedSuffix;
            this.pctStore = pctStore;
            this.hasCapacity = hasCapacity;
            this.fuelReserve = fuelReserve;
        }
    }
}
