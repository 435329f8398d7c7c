/*
 * Draws the inventory status panel of a client-side stats screen inside the rectangle held in
 * graphLeft, graphTop, graphWidth and graphHeight. The tracked channels are turned into capacity
 * sources, production and consumption entries, and stable items. These are flattened into one
 * scrollable list of section headers and rows, and only the rows that fit are drawn. While
 * drawing, the y range of every clickable storage row and production row is recorded. Expanded
 * sources, scroll offset and sort mode are kept in fields between frames, so the next render
 * reflects them.
 */
package com.alsator.client;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {
    /**
     * Panel rectangle that every coordinate below is relative to; it has to be set before
     * rendering.
     */
    private int graphLeft;
    private int graphTop;
    private int graphWidth;
    private int graphHeight;
    /**
     * Index of the first list row drawn; it is clamped down each frame when the list shrinks.
     */
    private int inventoryScrollOffset = 0;
    private int inventorySortMode = 0; // 0 = rate desc, 1 = name asc
    /**
     * Rebuilt on every render with the screen y range of each visible production row, so only rows
     * drawn this frame are in it.
     */
    private List<ProductionRowHit> prodRowHits = new ArrayList<>();
    /**
     * Vertical ranges of the visible storage rows that carry an expand toggle, rebuilt on every
     * render.
     */
    private List<InventoryStorageRowHit> inventoryStorageHits = new ArrayList<>();
    /**
     * Source ids whose per-item breakdown is shown; this persists across frames until an id is
     * removed.
     */
    private final Set<String> inventoryExpandedSources = new HashSet<>();
    /**
     * Bounds of the sort toggle label, recomputed each frame from the label's text width.
     */
    private int prodSortBtnX;
    private int prodSortBtnY;
    private int prodSortBtnW;
    private int prodSortBtnH;
    /**
     * Colours passed to the draw calls; their values are not set anywhere in this code.
     */
    private int BORDER;
    private int TEXT;
    private int DIM;
    private int ACCENT;
    private int WARN;

    // ========================================================================
    // Panel drawing: Inventory status panel
    // ========================================================================

    private void renderInventoryStatus(GuiGraphics g, List<StatsDisplayPanelBE.DataChannel> tracked, int mouseX, int mouseY) {
        // Hit lists are cleared first so rows scrolled out of view or removed from the data no
        // longer match mouse positions.
        prodRowHits.clear();
        inventoryStorageHits.clear();

        List<CapacitySourceInfo> sources = buildInventoryCapacitySources(tracked);
        List<CapacitySourceInfo> storage = new ArrayList<>();
        List<CapacitySourceInfo> fuel = new ArrayList<>();
        List<CapacitySourceInfo> fluid = new ArrayList<>();
        for (CapacitySourceInfo src : sources) {
            // Stress sources never appear in this panel. Fluid sources split on fuelReserve, and
            // every other amount type lands in storage.
            if (src.amountType == MetricType.STRESS_SU) continue;
            if (src.amountType == MetricType.FLUID_MB && src.fuelReserve) fuel.add(src);
            else if (src.amountType == MetricType.FLUID_MB) fluid.add(src);
            else storage.add(src);
        }
        // FlowMeter channels feed the Fluid section.
        fluid.addAll(buildFlowMeterFluidEntries(tracked));

        // ── Production rates ──────────────────────────────────────────────
        List<ProductionEntry> producing = buildProductionEntries(tracked);
        // With the rate comparator, rates of 5 and -8 sort as -8 then 5, because the key is the
        // negated absolute rate.
        List<ProductionEntry> consuming = buildConsumingEntries(tracked);

        // Sort by rate descending (default) or alphabetical
        Comparator<ProductionEntry> comp = inventorySortMode == 0
                ? Comparator.comparingDouble(e -> -Math.abs(e.rate))
                : Comparator.comparing(e -> e.label.toLowerCase(Locale.ROOT));
        producing.sort(comp);
        consuming.sort(comp);

        // Stable materials: items that are neither producing nor consuming
        Set<String> active = new HashSet<>();
        // The labels are lower-cased so that the stable list can exclude anything already shown as
        // producing or consuming, regardless of letter case.
        for (ProductionEntry p : producing) active.add(p.label.toLowerCase(Locale.ROOT));
        for (ProductionEntry c : consuming) active.add(c.label.toLowerCase(Locale.ROOT));
        List<InventoryStableEntry> stableItems = buildStableInventoryEntries(tracked, active);

        // The placeholder is drawn only when all six groups are empty; any one non-empty group
        // switches to the full list.
        if (storage.isEmpty() && fuel.isEmpty() && fluid.isEmpty()
                && producing.isEmpty() && consuming.isEmpty() && stableItems.isEmpty()) {
            g.drawCenteredString(font, "≡ No inventory data",
                    graphLeft + graphWidth / 2, graphTop + graphHeight / 2 - 10, DIM);
            g.drawCenteredString(font, "Connect: Stockpile Switch, Fluid Tank, Content Observer, Vault",
                    graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 4, 0xFF444466);
            return;
        }

        // Sort toggle button
        String sortLabel = "[" + new String[]{"Rate", "A-Z"}[inventorySortMode] + "]";
        prodSortBtnW = font.width(sortLabel) + 4;
        prodSortBtnH = 10;
        prodSortBtnX = graphLeft + graphWidth - prodSortBtnW - 2;
        prodSortBtnY = graphTop + 2;

        g.drawString(font, "≡ Inventory Status", graphLeft + 4, graphTop + 4, ACCENT);
        // The hover test uses inclusive edges on both axes, so the pixel just past the button's
        // width and height still counts.
        boolean sortHov = mouseX >= prodSortBtnX && mouseX <= prodSortBtnX + prodSortBtnW
                && mouseY >= prodSortBtnY && mouseY <= prodSortBtnY + prodSortBtnH;
        g.drawString(font, sortLabel,
                prodSortBtnX + 2, graphTop + 4, sortHov ? ACCENT : DIM);

        // ── Build unified row model: section headers + rows ────────────────
        List<Integer> rowType = new ArrayList<>();
        // 0=section header, 1=storage/fuel/fluid row, 2=production/consumption row,
        // 3=stable row, 4=expanded item row
        List<String> rowLabels = new ArrayList<>();
        // These five lists are parallel, and row i is described by element i of each. Every add
        // below appends to all five, even when it adds nulls, because skipping one list would
        // shift every later row.
        List<CapacitySourceInfo> rowSource = new ArrayList<>();
        List<ProductionEntry> rowEntry = new ArrayList<>();
        List<int[]> rowNumbers = new ArrayList<>();

        // STORAGE
        if (!storage.isEmpty()) {
            // A header row carries only its label. Its count is the group size, not counting any
            // expanded item rows that follow.
            rowType.add(0); rowLabels.add("\uD83D\uDCE6 STORAGE (" + storage.size() + ")"); rowSource.add(null); rowEntry.add(null); rowNumbers.add(null);
            for (CapacitySourceInfo src : storage) {
                rowType.add(1); rowLabels.add(null); rowSource.add(src); rowEntry.add(null); rowNumbers.add(null);
                // Expanded breakdown
                if (inventoryExpandedSources.contains(src.sourceId)) {
                    // The breakdown rows are inserted directly under their source, so expanding a
                    // source pushes every later section down.
                    List<StatsDisplayPanelBE.DataChannel> items = collectItemChannelsForSource(tracked, src.sourceId);
                    for (StatsDisplayPanelBE.DataChannel ch : items) {
                        String label = ch.getLabel() != null && !ch.getLabel().isBlank()
                                ? ch.getLabel() : ch.getId();
                        rowType.add(4); rowLabels.add(label); rowSource.add(null); rowEntry.add(null);
                        // The channel's latest value is rounded and floored at zero. For example,
                        // 12.6 becomes 13 and -3.2 becomes 0.
                        rowNumbers.add(new int[]{Math.max(0, Math.round(ch.getStore().getLatestValue()))});
                    }
                    // An expanded source with no item channels still gets one explanatory row, so
                    // the toggle visibly does something.
                    if (items.isEmpty()) {
                        rowType.add(4);
                        rowLabels.add("(no item data, Content Observer required for breakdown)");
                        rowSource.add(null); rowEntry.add(null); rowNumbers.add(new int[]{0});
                    }
                }
            }
        }
        // FUEL
        if (!fuel.isEmpty()) {
            rowType.add(0); rowLabels.add("\u26FD FUEL RESERVE (" + fuel.size() + ")"); rowSource.add(null); rowEntry.add(null); rowNumbers.add(null);
            for (CapacitySourceInfo src : fuel) {
                rowType.add(1); rowLabels.add(null); rowSource.add(src); rowEntry.add(null); rowNumbers.add(null);
            }
        }
        // FLUID
        if (!fluid.isEmpty()) {
            rowType.add(0); rowLabels.add("\uD83E\uDEA3 FLUID (" + fluid.size() + ")"); rowSource.add(null); rowEntry.add(null); rowNumbers.add(null);
            for (CapacitySourceInfo src : fluid) {
                rowType.add(1); rowLabels.add(null); rowSource.add(src); rowEntry.add(null); rowNumbers.add(null);
            }
        }
        // PRODUCING
        if (!producing.isEmpty()) {
            rowType.add(0); rowLabels.add("▶ PRODUCING (" + producing.size() + ")"); rowSource.add(null); rowEntry.add(null); rowNumbers.add(null);
            for (ProductionEntry e : producing) {
                rowType.add(2); rowLabels.add(null); rowSource.add(null); rowEntry.add(e); rowNumbers.add(null);
            }
        }
        // CONSUMING
        if (!consuming.isEmpty()) {
            rowType.add(0); rowLabels.add("▼ CONSUMING (" + consuming.size() + ")"); rowSource.add(null); rowEntry.add(null); rowNumbers.add(null);
            for (ProductionEntry e : consuming) {
                rowType.add(2); rowLabels.add(null); rowSource.add(null); rowEntry.add(e); rowNumbers.add(null);
            }
        }
        // STABLE
        if (!stableItems.isEmpty()) {
            rowType.add(0); rowLabels.add("□ STABLE (" + stableItems.size() + ")"); rowSource.add(null); rowEntry.add(null); rowNumbers.add(null);
            for (InventoryStableEntry s : stableItems) {
                rowType.add(3); rowLabels.add(s.displayText()); rowSource.add(null); rowEntry.add(null); rowNumbers.add(null);
            }
        }

        // The list starts 18 pixels below the panel top, leaving room for the title and the sort
        // button.
        int listTop = graphTop + 18;
        int listHeight = graphHeight - 22;
        int rowHeight = 20;
        // At least one row is always shown. For example, graphHeight 122 gives listHeight 100 and
        // 5 visible rows.
        int visibleRows = Math.max(1, listHeight / rowHeight);
        int totalRows = rowType.size();
        // With 12 rows and 5 visible, maxScroll is 7, and a stored offset above that is pulled
        // back to 7.
        int maxScroll = Math.max(0, totalRows - visibleRows);
        inventoryScrollOffset = Math.min(inventoryScrollOffset, maxScroll);

        // Find max rate across producing+consuming for bars
        float maxRate = 0.001f;
        for (ProductionEntry p : producing) maxRate = Math.max(maxRate, p.rate);
        for (ProductionEntry c : consuming) maxRate = Math.max(maxRate, Math.abs(c.rate));

        int rowAreaWidth = graphWidth - 12;
        // The label column takes two fifths of the row area and the bar takes a quarter. For
        // example, 188 gives 75 and 47.
        int labelWidth = rowAreaWidth * 2 / 5;
        int barW = rowAreaWidth / 4;
        ProductionEntry hovProd = null;

        // Only the visible window of the row model is drawn, from offset to offset plus
        // visibleRows.
        for (int i = 0; i < visibleRows; i++) {
            int idx = i + inventoryScrollOffset;
            if (idx >= totalRows) break;
            int rowY = listTop + i * rowHeight;
            int type = rowType.get(idx);

            if (type == 0) {
                // Section header
                String header = rowLabels.get(idx);
                // A header is coloured as a warning when its text contains CONSUMING; every other
                // section header uses the same colour.
                int headerColor = header != null && header.contains("CONSUMING") ? WARN : 0xFF44FF88;
                g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowHeight, 0x14FFFFFF);
                // Masking the header colour lowers its top byte, so the underline is a fainter
                // version of the header colour.
                hline(g, graphLeft + 4, graphLeft + graphWidth - 4, rowY + rowHeight - 1, headerColor & 0x55FFFFFF);
                g.drawString(font, header != null ? header : "", graphLeft + 6, rowY + 4, headerColor);

            } else if (type == 3) {
                // Stable item row
                String label = rowLabels.get(idx);
                // Even-numbered rows get a faint band. Parity comes from the screen slot i, not
                // the list index, so the banding stays fixed while scrolling.
                if (i % 2 == 0) g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowHeight, 0x0BFFFFFF);
                // Draw item icon if it resolves
                int textX = graphLeft + 4;
                if (label != null) {
                    // When the label does not resolve to an item, the icon is skipped and the text
                    // starts at the row edge instead of 14 pixels in.
                    ItemStack icon = resolveItemIcon(label);
                    if (!icon.isEmpty()) {
                        g.pose().pushPose();
                        g.pose().translate(textX, rowY + 1, 0);
                        g.pose().scale(0.75f, 0.75f, 1.0f);
                        g.renderItem(icon, 0, 0);
                        g.pose().popPose();
                        textX += 14;
                    }
                    g.drawString(font, truncate(label, labelWidth - 4), textX, rowY + 4, DIM);
                }
                // The word is placed at the same x as the production bars, whether or not an icon
                // was drawn.
                g.drawString(font, "stable", graphLeft + 4 + 14 + labelWidth + 4, rowY + 4, 0xFF808080);

            } else if (type == 1) {
                // Storage/fuel/fluid row
                CapacitySourceInfo source = rowSource.get(idx);
                // A type 1 row is always built with a source, so this check only guards against a
                // null slipping into the parallel lists.
                if (source == null) continue;
                double rate = computePctRatePerMin(source.pctStore);
                // A source whose percentage changes by less than 0.15 per minute counts as quiet;
                // it is drawn dimmed and, in the mid range, gets the neutral fill.
                boolean quiet = Math.abs(rate) < 0.15;
                int pct = Math.round(source.pct);
                if (i % 2 == 0) g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowHeight, 0x11FFFFFF);

                boolean hovered = mouseX >= graphLeft && mouseX <= graphLeft + graphWidth
                        && mouseY >= rowY && mouseY < rowY + rowHeight;
                if (hovered) g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowHeight, 0x22FFFFFF);

                // Only rows without a subLine are registered as clickable, and these are the same
                // rows that show the [+] or [-] toggle.
                if (source.subLine == null)
                    inventoryStorageHits.add(new InventoryStorageRowHit(source.sourceId, rowY, rowY + rowHeight));

                int fillColor;
                if (source.hasCapacity) {
                    // The fullness checks come before the quiet check. A quiet source at 95
                    // percent therefore still shows the warning colour.
                    if (source.pct > 90) fillColor = WARN;
                    else if (source.pct < 15) fillColor = 0xFF6C00F6;
                    else if (quiet) fillColor = 0xFF808080;
                    else fillColor = 0xFF44FF88;
                } else fillColor = 0xFF808080;

                boolean expanded = inventoryExpandedSources.contains(source.sourceId);
                // Rows with a subLine get no arrow, and their label starts at the left edge
                // because the arrow width is 0.
                String arrow = (source.subLine != null) ? "" : (expanded ? "[-] " : "[+] ");
                g.drawString(font, arrow, graphLeft + 4, rowY + 2, ACCENT);
                int arrowW = font.width(arrow);
                g.drawString(font, truncate(source.displayLabel, labelWidth - 4 - arrowW), graphLeft + 4 + arrowW, rowY + 2, quiet ? DIM : TEXT);
                String sub = source.sourceTypeRaw != null && !source.sourceTypeRaw.isBlank() ? source.sourceTypeRaw : "Unknown source";
                g.drawString(font, truncate(sub, labelWidth - 4), graphLeft + 4, rowY + 11, DIM);

                int barX = graphLeft + 4 + labelWidth;
                int barY = rowY + 5;
                if (source.hasCapacity) {
                    g.fill(barX, barY, barX + barW, barY + 8, 0xFF1A1A2A);
                    // The fill width is clamped to the bar. For example, 45 percent of a 47-pixel
                    // bar is 21 pixels, and 120 percent still gives 47.
                    int fw = Math.max(0, Math.min(barW, (int) (source.pct / 100f * barW)));
                    if (fw > 0) g.fill(barX, barY, barX + fw, barY + 8, fillColor);
                    border(g, barX, barY, barW, 8, DIM);
                } else {
                    g.fill(barX, barY, barX + barW, barY + 8, 0x0BFFFFFF);
                    g.drawCenteredString(font, "amount only", barX + barW / 2, barY, DIM);
                }

                // With a capacity, the label shows used over total. Without one, it shows the used
                // amount followed by the source's own suffix.
                String amtLabel = source.hasCapacity
                        ? (formatMetricCompact(source.amountType, source.used) + " / " + formatMetricCompact(source.amountType, source.total))
                        : (formatMetricCompact(source.amountType, source.used) + source.usedSuffix);
                int rightX = barX + barW + 6;
                g.drawString(font, truncate(amtLabel, graphLeft + graphWidth - rightX - 4), rightX, rowY + 2, quiet ? DIM : TEXT);

                // A subLine replaces the percentage text completely when present, and it takes the
                // fill colour.
                String pctLabel = source.subLine != null ? source.subLine :
                        source.hasCapacity ? pct + "% full" : "amount only";
                g.drawString(font, pctLabel, rightX, rowY + 11, fillColor);

            } else if (type == 4) {
                // Expanded per-item row of a storage source
                String label = rowLabels.get(idx);
                int[] numbers = rowNumbers.get(idx);
                // An expanded row without numbers counts as 0, and a count of 0 hides the quantity
                // text.
                int count = numbers != null && numbers.length > 0 ? numbers[0] : 0;
                if (i % 2 == 0) g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowHeight, 0x0A000000);
                // Item rows are indented 18 pixels so they read as children of the storage row
                // above.
                int textX = graphLeft + 18;
                if (label != null) {
                    ItemStack icon = resolveItemIcon(label);
                    if (!icon.isEmpty()) {
                        g.pose().pushPose();
                        g.pose().translate(textX, rowY + 2, 0);
                        g.pose().scale(0.75f, 0.75f, 1.0f);
                        g.renderItem(icon, 0, 0);
                        g.pose().popPose();
                        textX += 14;
                    }
                    // The label width is cut back by a further 60 pixels to leave room for the
                    // right-aligned count.
                    g.drawString(font, truncate(label, graphWidth - (textX - graphLeft) - 60), textX, rowY + 6, TEXT);
                }
                if (count > 0)
                    g.drawString(font, "x " + count, graphLeft + graphWidth - 4 - font.width("x " + count), rowY + 6, ACCENT);

            } else if (type == 2) {
                // Production/consumption row
                ProductionEntry prod = rowEntry.get(idx);
                if (prod == null) continue;
                // The contains check compares entries by identity here, since ProductionEntry has
                // no equals. Any entry taken from the consuming list is therefore coloured as a
                // warning.
                int rateColor = consuming.contains(prod) ? WARN : 0xFF44FF88;
                boolean hovered = mouseX >= graphLeft && mouseX <= graphLeft + graphWidth
                        && mouseY >= rowY && mouseY < rowY + rowHeight;

                if (i % 2 == 0) g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowHeight, 0x11FFFFFF);
                // The last hovered production row in the window is kept for the tooltip drawn
                // after the loop.
                if (hovered) { g.fill(graphLeft + 1, rowY, graphLeft + graphWidth - 1, rowY + rowHeight, 0x22FFFFFF); hovProd = prod; }
                // Every visible production row is registered, hovered or not.
                prodRowHits.add(new ProductionRowHit(prod, rowY, rowY + rowHeight));

                int textX = graphLeft + 4;
                ItemStack icon = resolveItemIcon(prod.label);
                if (!icon.isEmpty()) { g.pose().pushPose(); g.pose().translate(textX, rowY + 1, 0); g.pose().scale(0.75f, 0.75f, 1.0f); g.renderItem(icon, 0, 0); g.pose().popPose(); }
                // The text is indented 14 pixels even when no icon resolves, so production labels
                // stay in one column.
                textX += 14;
                g.drawString(font, truncate(prod.label, labelWidth - 4), textX, rowY + 2, TEXT);
                String origin = describeProductionOrigin(prod);
                if (origin != null && !origin.isBlank())
                    g.drawString(font, truncate(origin, labelWidth - 4), textX, rowY + 11, DIM);

                int barX = graphLeft + 4 + 14 + labelWidth;
                // Bar length is relative to the largest absolute rate. For example, with maxRate
                // 10, a rate of -4 and a 47-pixel bar, the fill is 18 pixels.
                int fillW = (int) (Math.abs(prod.rate) / maxRate * barW);
                g.fill(barX, rowY + 3, barX + barW, rowY + rowHeight - 3, 0xFF1A1A2A);
                if (fillW > 0) g.fill(barX, rowY + 3, barX + fillW, rowY + rowHeight - 3, rateColor);

                int rightX = barX + barW + 4;
                // The sign is always printed. For example, a rate of -4 shows as -4.0/m and 3.2
                // shows as +3.2/m.
                String rateStr = String.format("%+.1f/m", prod.rate);
                g.drawString(font, rateStr, rightX, rowY + 4, rateColor);

                int trendX = rightX + font.width(rateStr) + 4;
                String ts;
                int tc;
                // A trend with magnitude under 2 shows a flat arrow. Larger positive trends show
                // an up arrow, and larger negative ones a down arrow.
                if (Math.abs(prod.trend) < 2.0f) { ts = "→"; tc = DIM; }
                else if (prod.trend > 0) { ts = "↑"; tc = 0xFF44FF88; }
                else { ts = "↓"; tc = WARN; }
                g.drawString(font, ts, trendX, rowY + 4, tc);
            }
        }

        // Scroll bar
        if (totalRows > visibleRows) {
            // The thumb height is proportional to the visible share, with a minimum of 8. For
            // example, 100 times 5 divided by 12 gives 41.
            int sbH = Math.max(8, (listHeight * visibleRows) / totalRows);
            // The thumb position scales the offset over the free track. With offset 7 of 7, it
            // sits 59 pixels below listTop.
            int sbY = listTop + (maxScroll > 0 ? (int)((float)inventoryScrollOffset / maxScroll * (listHeight - sbH)) : 0);
            g.fill(graphLeft + graphWidth - 3, sbY, graphLeft + graphWidth - 1, sbY + sbH, 0xFF444466);
        }

        // Hover tooltip
        if (hovProd != null) {
            ItemStack tipIcon = resolveItemIcon(hovProd.label);
            String tipLine1 = String.format("%.2f items/min", hovProd.rate);
            String tipLine2 = describeProductionSource(hovProd);
            // The tooltip is at least 120 wide and grows with the label, adding 20 more pixels
            // when an icon is shown.
            int tipW = Math.max(120, font.width(hovProd.label) + (tipIcon.isEmpty() ? 6 : 26));
            int tipH = tipIcon.isEmpty() ? 38 : 42;
            int tipX = mouseX + 10;
            int tipY = mouseY - 6;
            // The tooltip flips to the left of, or above, the cursor when it would run past the
            // panel's right or bottom edge.
            if (tipX + tipW > graphLeft + graphWidth) tipX = mouseX - tipW - 4;
            if (tipY + tipH > graphTop + graphHeight) tipY = mouseY - tipH;
            g.fill(tipX, tipY, tipX + tipW, tipY + tipH, 0xC00D0000);
            border(g, tipX, tipY, tipW, tipH, BORDER);
            int ty = tipY + 4;
            int txtXPadded = tipX + 4;
            // The icon is pushed forward in depth so it renders over the tooltip background that
            // was just filled.
            if (!tipIcon.isEmpty()) { g.pose().pushPose(); g.pose().translate(txtXPadded, ty, 200); g.pose().scale(0.875f, 0.875f, 1.0f); g.renderItem(tipIcon, 0, 0); g.pose().popPose(); txtXPadded += 16; }
            g.drawString(font, hovProd.label, txtXPadded, ty + 2, ACCENT);
            ty += 14;
            g.drawString(font, tipLine1, tipX + 4, ty, TEXT);
            ty += 10;
            g.drawString(font, tipLine2, tipX + 4, ty, DIM);
        }
    }

    /**
     * Holds one unchanging item; its text is built as label, optional amount and optional source
     * type.
     */
    private static class InventoryStableEntry {
        final String label; final float amount; final boolean hasAmount; final String sourceType;
        InventoryStableEntry(String label, float amount, boolean hasAmount, String sourceType) {
            this.label = label; this.amount = amount; this.hasAmount = hasAmount; this.sourceType = sourceType;
        }
        String displayText() {
            // The amount is shown without decimals. For example, 12.6 is shown as x13.
            String amt = hasAmount ? " x" + String.format("%.0f", amount) : "";
            String src = sourceType != null && !sourceType.isBlank() ? " - " + sourceType : "";
            return label + amt + src;
        }
    }

    /**
     * One producing or consuming item, tied to its channel. Consumption is identified by which
     * list holds the entry, not by the sign of rate.
     */
    private static class ProductionEntry {
        final StatsDisplayPanelBE.DataChannel channel;
        final String label;
        final float rate, trend;
        final String sourceType;
        final int contributorCount;

        ProductionEntry(StatsDisplayPanelBE.DataChannel ch, String label, float rate, float trend, String sourceType, int contributorCount) {
            this.channel = ch; this.label = label; this.rate = rate; this.trend = trend;
            this.sourceType = sourceType; this.contributorCount = contributorCount;
        }
    }

    /**
     * The vertical span of a drawn production row, linking a y position back to its entry.
     */
    private static class ProductionRowHit {
        final ProductionEntry entry;
        final int yMin, yMax;
        ProductionRowHit(ProductionEntry entry, int yMin, int yMax) {
            this.entry = entry; this.yMin = yMin; this.yMax = yMax;
        }
    }

    /**
     * The vertical span of a drawn storage row, linking a y position back to the source id used in
     * the expanded set.
     */
    private static class InventoryStorageRowHit {
        final String sourceId;
        final int yMin, yMax;
        InventoryStorageRowHit(String sourceId, int yMin, int yMax) {
            this.sourceId = sourceId; this.yMin = yMin; this.yMax = yMax;
        }
    }

}
