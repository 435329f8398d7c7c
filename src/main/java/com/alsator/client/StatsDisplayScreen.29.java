/*
 * Builds the factory tab of the stats display on the client from the link lists that the panel
 * block entity exposes. Freight manifest links and train station links are merged into freight
 * entries, one per station identity. The selected row and the scroll offset are kept valid against
 * a grouped layout that normalizeFactorySelection and getFactoryListRowCount must both follow.
 * That layout runs in a fixed order: safety clutch, flywheel, transmission, load balancer, mini
 * display, freight, where each non-empty group adds one header row and then one row per entry.
 * Buttons drawn by renderFactoryButton record click rectangles in factoryClickTargets, which is
 * how drawing is tied to click handling.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.train.manifest.FreightStationLink;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * An immutable hit rectangle that pairs an action with the value it is dispatched with.
     * contains uses half-open bounds, so x=10, w=20 covers 10 up to but not including 30, and two
     * buttons that touch edge to edge never both match the same point.
     */
    private static final class FactoryClickTarget {
        private final FactoryClickAction action;
        private final int x;
        private final int y;
        private final int w;
        private final int h;
        private final String value;

        private FactoryClickTarget(FactoryClickAction action, int x, int y, int w, int h, String value) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.value = value;
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }
    }

    /**
     * The block entity that every link list is read from.
     */
    private final StatsDisplayPanelBE panel;

    /**
     * ARGB colours that renderFactoryButton reads for text, borders and the three tab background
     * states.
     */
    private int TEXT;
    private int DIM;
    private int ACCENT;
    private int TAB_SEL, TAB_HOVER, TAB_BG;

    /**
     * The first visible row of the combined list, with header rows counted.
     * normalizeFactorySelection keeps it within 0 to rowCount - visibleRows.
     */
    private int factoryClutchScroll;
    /**
     * The id of the selected row, which can belong to any group and not only to safety clutches.
     * It is the empty string when the list has no rows.
     */
    private String factorySelectedClutchId;
    /**
     * Filled with hit rectangles while buttons are rendered, and searched by position when the
     * user clicks.
     */
    private final List<FactoryClickTarget> factoryClickTargets;

    /**
     * Each getter returns a new ArrayList, so sorting or editing the result leaves the panel's own
     * list unchanged.
     */
    private List<StatsDisplayPanelBE.AutoTransmissionClutchLink> getFactoryTransmissionLinks() {
        return new ArrayList<>(panel.getAutoTransmissionClutchLinks());
    }

    private List<StatsDisplayPanelBE.LoadBalancerLink> getFactoryLoadBalancerLinks() {
        return new ArrayList<>(panel.getLoadBalancerLinks());
    }

    private List<StatsDisplayPanelBE.MiniDisplayLink> getFactoryMiniDisplayLinks() {
        return new ArrayList<>(panel.getMiniDisplayLinks());
    }

    private List<StatsDisplayPanelBE.FreightManifestLink> getFactoryManifestLinks() {
        return new ArrayList<>(panel.getFreightManifestLinks());
    }

    private List<StatsDisplayPanelBE.TrainStationLink> getFactoryTrainStationLinks() {
        return new ArrayList<>(panel.getTrainStationLinks());
    }

    /**
     * Manifest links go in first and station links second. Any two links that produce the same key
     * end up in one entry that holds both, with the id "freight:" + key. If two links in the same
     * input list share a key, the later one replaces the earlier. The sort by display name, then
     * by id, both case-insensitive, replaces the map's insertion order.
     */
    private List<FactoryFreightEntry> getFactoryFreightEntries(
            List<StatsDisplayPanelBE.FreightManifestLink> manifestLinks,
            List<StatsDisplayPanelBE.TrainStationLink> stationLinks) {
        LinkedHashMap<String, FactoryFreightEntry> entries = new LinkedHashMap<>();

        for (StatsDisplayPanelBE.FreightManifestLink link : manifestLinks) {
            String key = getFactoryFreightKey(link);
            FactoryFreightEntry entry = entries.computeIfAbsent(key, id -> new FactoryFreightEntry("freight:" + id));
            entry.manifestLink = link;
        }

        for (StatsDisplayPanelBE.TrainStationLink link : stationLinks) {
            String key = getFactoryFreightKey(link);
            FactoryFreightEntry entry = entries.computeIfAbsent(key, id -> new FactoryFreightEntry("freight:" + id));
            entry.stationLink = link;
        }

        List<FactoryFreightEntry> result = new ArrayList<>(entries.values());
        result.sort(Comparator
                .comparing(FactoryFreightEntry::getDisplayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(entry -> entry.id, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * A manifest linked to a station is keyed by that station's identity, so it merges with the
     * matching train station link. An unlinked manifest gets "clipboard:" plus its source
     * position, and since station fallbacks use the "station:" prefix, it never merges with one. A
     * null dimension becomes "".
     */
    private String getFactoryFreightKey(StatsDisplayPanelBE.FreightManifestLink link) {
        FreightStationLink stationLink = link.getStationLink();
        if (stationLink.isLinked()) {
            return getFactoryFreightKey(
                    stationLink.getStationId(),
                    stationLink.getStationName(),
                    stationLink.getStationDimension() == null ? "" : stationLink.getStationDimension().toString(),
                    stationLink.getStationPos(),
                    link.getSourcePos(),
                    "clipboard");
        }
        return "clipboard:" + link.getSourcePos().asLong();
    }

    private String getFactoryFreightKey(StatsDisplayPanelBE.TrainStationLink link) {
        return getFactoryFreightKey(
                link.getStationId(),
                link.getStationName(),
                link.getStationDimension(),
                link.getStationPos(),
                link.getSourcePos(),
                "station");
    }

    /**
     * Identity is tried in order: station UUID, then a non-blank name with dimension and position,
     * then the prefixed source position. For example, the name "North Yard" in
     * "minecraft:overworld" with a null station position gives "name:north
     * yard|minecraft:overworld|" followed by sourcePos.asLong(). Lowercasing with Locale.ROOT
     * merges names that differ only in case, whatever the user's locale.
     */
    private String getFactoryFreightKey(UUID stationId,
                                        String stationName,
                                        String stationDimension,
                                        BlockPos stationPos,
                                        BlockPos sourcePos,
                                        String fallbackPrefix) {
        if (stationId != null) {
            return "id:" + stationId;
        }
        if (stationName != null && !stationName.isBlank()) {
            String dimension = stationDimension == null ? "" : stationDimension;
            String posPart = stationPos != null ? Long.toString(stationPos.asLong()) : Long.toString(sourcePos.asLong());
            return "name:" + stationName.toLowerCase(java.util.Locale.ROOT) + "|"
                    + dimension + "|" + posPart;
        }
        return fallbackPrefix + ":" + sourcePos.asLong();
    }

    // Each non-empty group takes one header row followed by its entries.
    private void normalizeFactorySelection(
            List<StatsDisplayPanelBE.SafetyClutchLink> safetyClutchLinks,
            List<StatsDisplayPanelBE.KineticFlywheelLink> flywheelLinks,
            List<StatsDisplayPanelBE.AutoTransmissionClutchLink> transmissionLinks,
            List<StatsDisplayPanelBE.LoadBalancerLink> loadBalancerLinks,
            List<StatsDisplayPanelBE.MiniDisplayLink> miniDisplayLinks,
            List<FactoryFreightEntry> freightEntries,
            int visibleRows) {
        // With no rows there is nothing to select, so both the selection and the scroll are reset.
        int rowCount = getFactoryListRowCount(safetyClutchLinks, flywheelLinks, transmissionLinks, loadBalancerLinks, miniDisplayLinks, freightEntries);
        if (rowCount <= 0) {
            factorySelectedClutchId = "";
            factoryClutchScroll = 0;
            return;
        }

        // rowIndex steps through the same layout that getFactoryListRowCount counts. With 2 safety
        // links and 3 flywheels, the safety header is row 0, its entries are rows 1 to 2, the
        // flywheel header is row 3 and its entries are rows 4 to 6. firstId keeps the first entry
        // of the first non-empty group.
        String firstId = "";
        int selectedRow = -1;
        int rowIndex = 0;

        if (!safetyClutchLinks.isEmpty()) {
            // The increment steps past the group's header row, so entry i lands on row rowIndex +
            // i.
            rowIndex++;
            firstId = safetyClutchLinks.get(0).getId();
            for (int i = 0; i < safetyClutchLinks.size(); i++) {
                if (safetyClutchLinks.get(i).getId().equals(factorySelectedClutchId)) {
                    selectedRow = rowIndex + i;
                }
            }
            rowIndex += safetyClutchLinks.size();
        }

        if (!flywheelLinks.isEmpty()) {
            rowIndex++;
            if (firstId.isEmpty()) {
                firstId = flywheelLinks.get(0).getId();
            }
            for (int i = 0; i < flywheelLinks.size(); i++) {
                if (flywheelLinks.get(i).getId().equals(factorySelectedClutchId)) {
                    selectedRow = rowIndex + i;
                }
            }
            rowIndex += flywheelLinks.size();
        }

        if (!transmissionLinks.isEmpty()) {
            rowIndex++;
            if (firstId.isEmpty()) {
                firstId = transmissionLinks.get(0).getId();
            }
            for (int i = 0; i < transmissionLinks.size(); i++) {
                if (transmissionLinks.get(i).getId().equals(factorySelectedClutchId)) {
                    selectedRow = rowIndex + i;
                }
            }
            rowIndex += transmissionLinks.size();
        }

        if (!loadBalancerLinks.isEmpty()) {
            rowIndex++;
            if (firstId.isEmpty()) {
                firstId = loadBalancerLinks.get(0).getId();
            }
            for (int i = 0; i < loadBalancerLinks.size(); i++) {
                if (loadBalancerLinks.get(i).getId().equals(factorySelectedClutchId)) {
                    selectedRow = rowIndex + i;
                }
            }
            rowIndex += loadBalancerLinks.size();
        }

        if (!miniDisplayLinks.isEmpty()) {
            rowIndex++;
            if (firstId.isEmpty()) {
                firstId = miniDisplayLinks.get(0).getId();
            }
            for (int i = 0; i < miniDisplayLinks.size(); i++) {
                if (miniDisplayLinks.get(i).getId().equals(factorySelectedClutchId)) {
                    selectedRow = rowIndex + i;
                }
            }
            rowIndex += miniDisplayLinks.size();
        }

        if (!freightEntries.isEmpty()) {
            rowIndex++;
            if (firstId.isEmpty()) {
                firstId = freightEntries.get(0).id;
            }
            for (int i = 0; i < freightEntries.size(); i++) {
                if (freightEntries.get(i).id.equals(factorySelectedClutchId)) {
                    selectedRow = rowIndex + i;
                }
            }
            rowIndex += freightEntries.size();
        }

        // If the stored id matches no row, the selection falls back to firstId, and its row is
        // worked out from the id prefix. Each offset is the header plus the size of a non-empty
        // group, or 0 for an empty one. With no safety links and firstId "flywheel_…", the row is
        // 0 + 1 = 1. An id with no known prefix defaults to row 1.
        if (selectedRow < 0) {
            factorySelectedClutchId = firstId;
            
            int safetyOffset = safetyClutchLinks.isEmpty() ? 0 : 1 + safetyClutchLinks.size();
            int flywheelOffset = flywheelLinks.isEmpty() ? 0 : 1 + flywheelLinks.size();
            int transmissionOffset = transmissionLinks.isEmpty() ? 0 : 1 + transmissionLinks.size();
            int loadBalancerOffset = loadBalancerLinks.isEmpty() ? 0 : 1 + loadBalancerLinks.size();
            int miniDisplayOffset = miniDisplayLinks.isEmpty() ? 0 : 1 + miniDisplayLinks.size();
            
            if (firstId.startsWith("flywheel_")) {
                selectedRow = safetyOffset + 1;
            } else if (firstId.startsWith("trans_")) {
                selectedRow = safetyOffset + flywheelOffset + 1;
            } else if (firstId.startsWith("bal_")) {
                selectedRow = safetyOffset + flywheelOffset + transmissionOffset + 1;
            } else if (firstId.startsWith("mini_")) {
                selectedRow = safetyOffset + flywheelOffset + transmissionOffset + loadBalancerOffset + 1;
            } else if (firstId.startsWith("freight:")) {
                selectedRow = safetyOffset + flywheelOffset + transmissionOffset + loadBalancerOffset + miniDisplayOffset + 1;
            } else {
                selectedRow = 1;
            }
        }

        // The stored scroll is clamped first, then moved just far enough to show the selected row.
        // With rowCount 12 and visibleRows 5, maxScroll is 7. If the scroll is 2 and the selected
        // row is 9, then 9 >= 2 + 5, so the scroll becomes 5 and rows 5 to 9 are shown.
        int maxScroll = Math.max(0, rowCount - visibleRows);
        factoryClutchScroll = Math.max(0, Math.min(factoryClutchScroll, maxScroll));
        if (selectedRow < factoryClutchScroll) {
            factoryClutchScroll = selectedRow;
        } else if (selectedRow >= factoryClutchScroll + visibleRows) {
            factoryClutchScroll = Math.max(0, selectedRow - visibleRows + 1);
        }
    }

    /**
     * Must count rows exactly as normalizeFactorySelection lays them out, one header per non-empty
     * group plus its entries, or scroll clamping and row positions drift apart.
     */
    private int getFactoryListRowCount(
            List<StatsDisplayPanelBE.SafetyClutchLink> safetyClutchLinks,
            List<StatsDisplayPanelBE.KineticFlywheelLink> flywheelLinks,
            List<StatsDisplayPanelBE.AutoTransmissionClutchLink> transmissionLinks,
            List<StatsDisplayPanelBE.LoadBalancerLink> loadBalancerLinks,
            List<StatsDisplayPanelBE.MiniDisplayLink> miniDisplayLinks,
            List<FactoryFreightEntry> freightEntries) {
        int count = 0;
        if (!safetyClutchLinks.isEmpty()) {
            count += 1 + safetyClutchLinks.size();
        }
        if (!flywheelLinks.isEmpty()) {
            count += 1 + flywheelLinks.size();
        }
        if (!transmissionLinks.isEmpty()) {
            count += 1 + transmissionLinks.size();
        }
        if (!loadBalancerLinks.isEmpty()) {
            count += 1 + loadBalancerLinks.size();
        }
        if (!miniDisplayLinks.isEmpty()) {
            count += 1 + miniDisplayLinks.size();
        }
        if (!freightEntries.isEmpty()) {
            count += 1 + freightEntries.size();
        }
        return count;
    }

    private void addFactoryClickTarget(FactoryClickAction action, int x, int y, int w, int h, String value) {
        // A null action or a rectangle with zero or negative size is dropped, so such a target can
        // never match a click.
        if (action != null && w > 0 && h > 0) {
            factoryClickTargets.add(new FactoryClickTarget(action, x, y, w, h, value));
        }
    }

    private void renderFactoryButton(GuiGraphics g, int x, int y, int w, int h, String label,
            boolean enabled, boolean active, int mouseX, int mouseY,
            FactoryClickAction action, String value) {
        // Only an enabled button can show hover. The active state outranks hover when the
        // background is chosen.
        boolean hovered = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = active ? TAB_SEL : (hovered ? TAB_HOVER : TAB_BG);
        // A disabled button gets a fixed dark background and grey text. Since its target is never
        // registered, clicks on it do nothing.
        if (!enabled) bg = 0xFF161616;
        g.fill(x, y, x + w, y + h, bg);
        drawGUIBorder(g, x, y, w, h, active ? ACCENT : 0xFF334466);
        int fg = active ? TEXT : (enabled ? DIM : 0xFF898989);
        // The width passed to truncate is never below 14, even for narrow buttons. The text is
        // centred vertically on the assumption of 8-pixel-tall glyphs.
        g.drawCenteredString(font, truncate(label, Math.max(14, w - 8)), x + w / 2, y + (h - 8) / 2, fg);
        if (enabled) {
            addFactoryClickTarget(action, x, y, w, h, value);
        }
    }

}
