/*
 * Builds the client-side text and layout for two kinds of entries on a stats panel screen: mini
 * display relays and factory freight entries. Mini display methods turn a display state, a source
 * kind and raw metric floats into one-line list summaries or multi-line detail text, and share one
 * source-label rule. Freight methods pick the selected entry, choose between a train station link
 * and a clipboard manifest link as the data source, and draw a fixed-offset detail column. The
 * column ends with a cargo preview and a delivery board summary. The selected entry id is the only
 * state kept between frames.
 */
package com.alsator.client;
import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.blockentity.MiniDisplaySettings;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.DeliveryOrderLineView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestLine;
import com.alsator.train.manifest.FreightManifestResourceKey;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.train.manifest.ManifestOperation;
import com.alsator.util.InstrumentSourceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Colours used for text; they are read on every call, so a change shows on the next draw. DIM
     * also marks idle states and WARN marks lost or wrong ones.
     */
    private int TEXT;
    private int DIM;
    private int ACCENT;
    private int WARN;

    /**
     * Holds the selected freight entry across frames. getSelectedFactoryFreightEntry replaces it
     * with the first entry's id when it no longer matches any entry.
     */
    private String factorySelectedClutchId;

    /**
     * Result of comparing open unload orders with inbound cargo. Each constant carries the short
     * label drawn after "Inbound match: ", and NONE carries an empty one because no row is drawn
     * for it.
     */
    private enum IncomingCargoMatch {
        NONE(""),
        GOOD("GOOD"),
        PARTIAL("PART"),
        WRONG("WRONG");

        private final String label;

        IncomingCargoMatch(String label) {
            this.label = label;
        }
    }

    /**
     * Maps each display state to a colour. LIVE and LINK_STALE use fixed constants, and the other
     * states reuse the screen's colour fields. The switch covers every constant, so it has no
     * default branch.
     */
    private int getMiniDisplayStatusColor(MiniDisplayBE.DisplayState state) {
        return switch (state) {
            case LIVE -> 0xFF44FF88;
            case LINK_STALE -> 0xFFFFFF00;
            case LINK_LOST -> WARN;
            case NO_SOURCE -> DIM;
            case UNSUPPORTED -> ACCENT;
        };
    }

    /**
     * An explicit non-blank sourceType always wins over the enum. A missing, NO_SOURCE or UNKNOWN
     * kind gives "None" only when the state itself is NO_SOURCE, and "Unknown" in every other
     * state.
     */
    private String getMiniDisplaySourceLabel(MiniDisplayBE.DisplayState state,
                                             InstrumentSourceHelper.SourceKind sourceKind,
                                             String sourceType) {
        if (sourceType != null && !sourceType.isBlank()) {
            return sourceType;
        }
        if (sourceKind == null || sourceKind == InstrumentSourceHelper.SourceKind.NO_SOURCE
                || sourceKind == InstrumentSourceHelper.SourceKind.UNKNOWN) {
            return state == MiniDisplayBE.DisplayState.NO_SOURCE ? "None" : "Unknown";
        }
        return sourceKind.getDisplayName();
    }

    /**
     * Any width above one is treated as the joined two-block footprint, so widths 2, 3 and beyond
     * all give "Joined 2x1".
     */
    private String getMiniDisplayFootprintLabel(int displayWidth) {
        return displayWidth > 1 ? "Joined 2x1" : "Single";
    }

    /**
     * Builds the single line shown in the relay list. Only LIVE and LINK_STALE show metrics, while
     * the other states show a waiting or unsupported message.
     */
    private String getMiniDisplayListSummary(StatsDisplayPanelBE.MiniDisplayLink link) {
        String summary = switch (link.getDisplayState()) {
            case LIVE, LINK_STALE -> getMiniDisplayMetricSummary(
                    link.getSourceKind(),
                    link.getSourceType(),
                    link.getFillPercent(),
                    link.getTotalItems(),
                    link.getFluidAmount(),
                    link.getStressPercent(),
                    link.getStressSU(),
                    link.getCapacitySU(),
                    link.getRpm()
            );
            case LINK_LOST -> "Waiting for refresh";
            // The waiting text depends on source mode: LINKED waits for an upstream link, and
            // every other mode waits for a machine on the mounted face.
            case NO_SOURCE -> link.getSettings().getSourceMode() == MiniDisplaySettings.SourceMode.LINKED
                    ? "Waiting for linked source"
                    : "Waiting for machine face";
            // The source label is appended only when it is not "Unknown". This holds even when a
            // non-blank sourceType literally reads "Unknown".
            case UNSUPPORTED -> "Unsupported"
                    + (getMiniDisplaySourceLabel(link.getDisplayState(), link.getSourceKind(), link.getSourceType()).equals("Unknown")
                    ? ""
                    : " \u2022 " + getMiniDisplaySourceLabel(link.getDisplayState(), link.getSourceKind(), link.getSourceType()));
        };

        // Decorations are applied after the switch, so a stale two-wide relay reads "Stale • Items
        // 50% • … total • 2x1": the prefix comes first and the width suffix comes last.
        if (link.getDisplayState() == MiniDisplayBE.DisplayState.LINK_STALE) {
            summary = "Stale \u2022 " + summary;
        }
        if (link.getDisplayWidth() > 1) {
            summary = summary + " \u2022 2x1";
        }
        return summary;
    }

    /**
     * Produces a compact metric line for one source kind. sourceKind must be non-null, because a
     * switch on a null enum throws NullPointerException.
     */
    private String getMiniDisplayMetricSummary(InstrumentSourceHelper.SourceKind sourceKind,
                                               String sourceType,
                                               float fillPercent,
                                               float totalItems,
                                               float fluidAmount,
                                               float stressPercent,
                                               float stressSU,
                                               float capacitySU,
                                               float rpm) {
        return switch (sourceKind) {
            case ITEM_STORAGE -> String.format("Items %.0f%% \u2022 %s total", fillPercent, formatCompact(totalItems));
            case FLUID_STORAGE -> String.format("Fluid %.0f%% \u2022 %s mB", fillPercent, formatCompact(fluidAmount));
            case BOILER -> String.format("Boiler %.0f%% \u2022 %s mB", fillPercent, formatCompact(fluidAmount));
            // Energy and power grid readings arrive in the fluidAmount parameter and are printed
            // with an FE unit instead of mB.
            case ENERGY_STORAGE -> String.format("Energy %.0f%% \u2022 %s FE", fillPercent, formatCompact(fluidAmount));
            case POWER_GRID -> String.format("Grid %.0f%% \u2022 %s FE", fillPercent, formatCompact(fluidAmount));
            case KINETIC_STRESS -> String.format("Stress %.0f%% \u2022 %s/%s SU", stressPercent,
                    formatCompact(stressSU), formatCompact(capacitySU));
            // Uses the absolute value of rpm, so a shaft at -64 and one at 64 both show "RPM"
            // followed by the compact form of 64.
            case KINETIC_SPEED -> String.format("RPM %s", formatCompact(Math.abs(rpm)));
            // Passes LIVE instead of the real state, so an unset kind resolves to "Unknown" (or to
            // sourceType when one is given) and never to "None".
            case NO_SOURCE, UNKNOWN -> getMiniDisplaySourceLabel(MiniDisplayBE.DisplayState.LIVE, sourceKind, sourceType);
        };
    }

    /**
     * Builds the detail text for the selected relay. In LIVE and LINK_STALE the list starts with
     * the same summary line the relay list shows, adds a "Detected" line and per-kind lines, and
     * ends with face settings. The other states give fixed guidance text.
     */
    private List<String> buildMiniDisplayDetailLines(MiniDisplayBE.DisplayState displayState,
                                                     MiniDisplaySettings settings,
                                                     InstrumentSourceHelper.SourceKind sourceKind,
                                                     String sourceType,
                                                     float fillPercent,
                                                     float totalItems,
                                                     float fluidAmount,
                                                     float fluidCapacity,
                                                     float stressPercent,
                                                     float stressSU,
                                                     float capacitySU,
                                                     float rpm,
                                                     boolean hasFirstExtra,
                                                     String firstExtraLabel,
                                                     float firstExtraValue,
                                                     boolean hasSecondExtra,
                                                     String secondExtraLabel,
                                                     float secondExtraValue) {
        List<String> lines = new ArrayList<>();
        switch (displayState) {
            case LIVE, LINK_STALE -> {
                lines.add(getMiniDisplayMetricSummary(sourceKind, sourceType, fillPercent, totalItems, fluidAmount,
                        stressPercent, stressSU, capacitySU, rpm));
                lines.add("Detected: " + getMiniDisplaySourceLabel(displayState, sourceKind, sourceType));
                switch (sourceKind) {
                    case ITEM_STORAGE -> {
                        lines.add(String.format("Fill: %.1f%%  |  Total: %s items", fillPercent, formatCompact(totalItems)));
                        if (hasFirstExtra) {
                            // Extra lines go through truncate with a fixed limit of 180, whatever
                            // the panel width is.
                            lines.add(truncate(firstExtraLabel + ": " + formatCompact(firstExtraValue), 180));
                        }
                        if (hasSecondExtra) {
                            lines.add(truncate(secondExtraLabel + ": " + formatCompact(secondExtraValue), 180));
                        }
                        // The storage view mode is shown only when the source supplied no first
                        // extra value, so it never sits beside the extra readouts.
                        if (!hasFirstExtra) {
                            lines.add("View: " + settings.getStorageDetailMode().getDisplayName());
                        }
                    }
                    case FLUID_STORAGE, BOILER -> {
                        lines.add(String.format("Fill: %.1f%%  |  Amount: %s mB", fillPercent, formatCompact(fluidAmount)));
                        // A capacity of zero or less is taken to mean unknown, and the line is
                        // left out.
                        if (fluidCapacity > 0f) {
                            lines.add("Capacity: " + formatCompact(fluidCapacity) + " mB");
                        }
                        if (hasFirstExtra) {
                            // For fluid and boiler sources the first extra value is printed as a
                            // percentage with one decimal, not in compact form.
                            lines.add(truncate(firstExtraLabel + ": " + String.format("%.1f%%", firstExtraValue), 180));
                        }
                    }
                    case ENERGY_STORAGE -> {
                        lines.add(String.format("Charge: %.1f%%  |  Stored: %s FE", fillPercent, formatCompact(fluidAmount)));
                        if (fluidCapacity > 0f) {
                            lines.add("Capacity: " + formatCompact(fluidCapacity) + " FE");
                        }
                        if (hasFirstExtra) {
                            // For energy storage the first extra value is a rate and gets an
                            // "FE/t" suffix, while the second extra value is printed without a
                            // unit.
                            lines.add(truncate(firstExtraLabel + ": " + formatCompact(firstExtraValue) + " FE/t", 180));
                        }
                        if (hasSecondExtra) {
                            lines.add(truncate(secondExtraLabel + ": " + formatCompact(secondExtraValue), 180));
                        }
                    }
                    case KINETIC_STRESS -> {
                        lines.add(String.format("Stress: %.1f%%  |  Used: %s / %s SU", stressPercent,
                                formatCompact(stressSU), formatCompact(capacitySU)));
                        lines.add("RPM: " + formatCompact(Math.abs(rpm)));
                    }
                    case KINETIC_SPEED -> lines.add("RPM: " + formatCompact(Math.abs(rpm)));
                    case NO_SOURCE, UNKNOWN -> lines.add("Waiting for a supported source readout.");
                }
                // Added for every live or stale kind, including NO_SOURCE and UNKNOWN, so the lit
                // and label settings stay visible while the relay waits.
                lines.add("Face: " + (settings.isLit() ? "Lit" : "Dim")
                        + "  |  Labels: " + (settings.isShowLabels() ? "On" : "Off"));
            }
            case LINK_LOST -> {
                lines.add("The panel is keeping this relay slot, but refreshes stopped.");
                lines.add("Check the Display Link source and the Mini Display's linked mode.");
                lines.add("Open Controls if you need to switch it back to local mode.");
            }
            case NO_SOURCE -> {
                // The hint text follows source mode, the same way getMiniDisplayListSummary does,
                // so list and detail text agree.
                if (settings.getSourceMode() == MiniDisplaySettings.SourceMode.LINKED) {
                    lines.add("Waiting for a Stats Link source.");
                    lines.add("Set the Display Link output on the source block to Stats Link.");
                } else {
                    lines.add("Waiting for a supported machine on the mounted face.");
                    lines.add("Item, fluid, boiler, and kinetic sources are supported.");
                }
                lines.add("Open Controls to review filters, lighting, and labels.");
            }
            case UNSUPPORTED -> {
                lines.add("Detected: " + getMiniDisplaySourceLabel(displayState, sourceKind, sourceType));
                lines.add("Mini Display relays item, fluid, boiler, kinetic, and battle readouts.");
                lines.add("Mount it on a compatible source or switch the upstream link target.");
            }
        }
        return lines;
    }

    /**
     * Returns the entry whose id equals the stored selection. If none matches, it selects and
     * stores the first entry, and it returns null only for an empty list. The write-back keeps
     * later frames on the same entry until the list changes.
     */
    private FactoryFreightEntry getSelectedFactoryFreightEntry(List<FactoryFreightEntry> entries) {
        for (FactoryFreightEntry entry : entries) {
            if (entry.id.equals(factorySelectedClutchId)) {
                return entry;
            }
        }
        if (entries.isEmpty()) {
            return null;
        }
        FactoryFreightEntry first = entries.get(0);
        factorySelectedClutchId = first.id;
        return first;
    }

    /**
     * Draws the detail column for the selected entry. The header rows sit at fixed offsets from y
     * (6, 18, 34, 48, 60, 74), so a label that is left out leaves a blank row rather than shifting
     * the rows below. Rows from y + 88 onward advance rowY by 14, or by 22 for the button strip.
     * The cargo preview then draws at rowY + 8, and the delivery board fills the remaining height.
     */
    private void renderFactoryFreightDetail(GuiGraphics graphics,
                                            int mouseX,
                                            int mouseY,
                                            int x,
                                            int y,
                                            int width,
                                            int height,
                                            List<FactoryFreightEntry> entries) {
        FactoryFreightEntry selected = getSelectedFactoryFreightEntry(entries);
        // With no entries nothing is drawn at all, not even the heading.
        if (selected == null) {
            return;
        }
        int innerX = x + 8;
        int innerWidth = width - 16;
        DeliveryOrderBoardView board = selected.getDeliveryBoard();

        FreightManifest manifest = selected.getManifest();
        // The current cargo comes from the station link when there is one, otherwise from the
        // manifest link. Only when neither exists is a placeholder view used, so later code can
        // call it without null checks.
        FreightStationCargoView currentView = selected.stationLink != null
                ? selected.stationLink.getCurrentCargoView()
                : selected.manifestLink != null
                ? selected.manifestLink.getCargoView()
                : FreightStationCargoView.unavailable("No live cargo data.");
        // Only a station link can report a next train, so manifest-only entries always get an
        // unavailable next view, and their preview falls back to current cargo.
        FreightStationCargoView nextView = selected.stationLink != null
                ? selected.stationLink.getNextCargoView()
                : FreightStationCargoView.unavailable("No inbound train detected.");
        int statusColor = getFactoryFreightStatusColor(selected);
        IncomingCargoMatch incomingMatch = getIncomingCargoMatch(selected);
        int loadCount = 0;
        int unloadCount = 0;
        // Every operation other than LOAD is counted as unload.
        for (FreightManifestLine line : manifest.getLines()) {
            if (line.getOperation() == ManifestOperation.LOAD) {
                loadCount++;
            } else {
                unloadCount++;
            }
        }

        graphics.drawString(font, "Freight", innerX, y + 6, ACCENT);
        graphics.drawString(font, truncate(selected.getDisplayName(), innerWidth), innerX, y + 18, TEXT);
        graphics.drawString(font, truncate("Status: " + getFactoryFreightStatusText(selected), innerWidth), innerX, y + 34, statusColor);

        String stationLabel = getFactoryFreightStationLabel(selected);
        if (!stationLabel.isEmpty()) {
            graphics.drawString(font, truncate(stationLabel, innerWidth), innerX, y + 48, DIM);
        }
        String clipboardLabel = getFactoryFreightClipboardLabel(selected);
        if (!clipboardLabel.isEmpty()) {
            graphics.drawString(font, truncate(clipboardLabel, innerWidth), innerX, y + 60, DIM);
        }

        boolean manifestValid = isFactoryFreightManifestValid(selected);
        // An empty manifest skips the counts. Otherwise, for example, 3 lines with 2 loads gives
        // "Manifest: 3 lines | load 2 | unload 1", with " | invalid" appended and the row drawn in
        // WARN when validation fails.
        String manifestLine = manifest.isEmpty()
                ? "Manifest: none configured"
                : String.format("Manifest: %d lines | load %d | unload %d%s",
                manifest.getLines().size(),
                loadCount,
                unloadCount,
                manifestValid ? "" : " | invalid");
        graphics.drawString(font, truncate(manifestLine, innerWidth), innerX, y + 74, manifestValid ? DIM : WARN);

        int rowY = y + 88;
        if (selected.stationLink != null) {
            StatsDisplayPanelBE.TrainStationLink station = selected.stationLink;
            String currentTrainLine = currentView.isTrainPresent()
                    ? "Docked: " + station.getCurrentTrainName() + " | Carriages: " + currentView.getCarriageCount()
                    : "Docked: none";
            graphics.drawString(font, truncate(currentTrainLine, innerWidth), innerX, rowY,
                    currentView.isTrainPresent() ? TEXT : DIM);
            rowY += 14;

            String nextTrainLine = getFactoryFreightIncomingLine(station);
            graphics.drawString(font, truncate(nextTrainLine, innerWidth), innerX, rowY,
                    station.getNextTrainName().isEmpty() ? DIM : TEXT);
            rowY += 14;
            // The match row is drawn only for a real comparison, and rowY grows only then, so the
            // buttons move up when there is no inbound cargo to compare.
            if (incomingMatch != IncomingCargoMatch.NONE) {
                graphics.drawString(font, "Inbound match: " + incomingMatch.label, innerX, rowY,
                        getIncomingCargoMatchColor(incomingMatch));
                rowY += 14;
            }
        } else {
            String currentTrainLine = currentView.isTrainPresent()
                    ? "Train: " + currentView.getTrainName() + " | Carriages: " + currentView.getCarriageCount()
                    : "Station: " + currentView.getStatusMessage();
            graphics.drawString(font, truncate(currentTrainLine, innerWidth), innerX, rowY,
                    currentView.isTrainPresent() ? TEXT : DIM);
            rowY += 14;
        }

        if (selected.manifestLink != null) {
            // The three buttons share a group at most 210 wide, centred in the column, with
            // 4-pixel gaps. For innerWidth 300 the group starts 45 in, each button is (210 - 8) /
            // 3 = 67 wide, and the buttons sit at offsets 45, 116 and 187.
            int buttonGroupWidth = Math.min(innerWidth, 210);
            int buttonGroupX = innerX + (innerWidth - buttonGroupWidth) / 2;
            int buttonWidth = (buttonGroupWidth - 8) / 3;
            // Each button gets its flag from a board scan: visible completed orders for Hide Done,
            // dismissed orders for Show Hidden, and any completed order for Reset Done. The entry
            // id travels with the click action, so the action applies to this entry.
            renderFactoryButton(graphics, buttonGroupX, rowY + 2, buttonWidth, 16, "Hide Done",
                    hasCompletedVisibleOrders(board), false, mouseX, mouseY,
                    FactoryClickAction.HIDE_DONE_ORDERS, selected.id);
            renderFactoryButton(graphics, buttonGroupX + buttonWidth + 4, rowY + 2, buttonWidth, 16, "Show Hidden",
                    hasHiddenOrders(board), false, mouseX, mouseY,
                    FactoryClickAction.SHOW_HIDDEN_ORDERS, selected.id);
            renderFactoryButton(graphics, buttonGroupX + (buttonWidth + 4) * 2, rowY + 2, buttonWidth, 16, "Reset Done",
                    hasCompletedOrders(board), false, mouseX, mouseY,
                    FactoryClickAction.RESET_DONE_ORDERS, selected.id);
            rowY += 22;
        }

        int cargoY = rowY + 8;
        // Inbound cargo takes priority over docked cargo, and the title says which view is shown.
        // With no train either way, the current view's snapshot is still drawn.
        FreightStationCargoView previewView = nextView.isTrainPresent() ? nextView : currentView;
        String previewTitle = nextView.isTrainPresent()
                ? "Incoming Cargo Preview"
                : currentView.isTrainPresent() ? "Docked Cargo Preview" : "Cargo Snapshot";
        // Always ends up as 3 or 4 lines: the first max raises the value to at least 3, and the
        // min caps it at 4. For example, height 200 gives (200 - 140) / 5 = 12, which is capped to
        // 4.
        int previewBodyLimit = Math.max(3, (height - 140) / 5);
        previewBodyLimit = Math.max(2, Math.min(4, previewBodyLimit));
        int previewBottom = renderTrainCargoPreviewSection(graphics, innerX, x + width - 8, innerWidth, cargoY,
                previewBodyLimit, previewTitle, previewView);
        // The board starts where the preview ended and gets one row per 16 pixels of remaining
        // height, with at least 2. For example, y 20, height 200 and a preview bottom of 150 give
        // (220 - 150 - 8) / 16 = 3 rows.
        renderDeliveryBoardSummary(graphics, mouseX, mouseY, innerX, x + width - 8, innerWidth, previewBottom,
                Math.max(2, (y + height - previewBottom - 8) / 16), board);
    }

    /**
     * Never empty, so the clipboard row at y + 60 is always drawn. Without a manifest link it
     * reports that none is linked.
     */
    private String getFactoryFreightClipboardLabel(FactoryFreightEntry entry) {
        if (entry.manifestLink == null) {
            return "Clipboard: none linked";
        }
        return "Clipboard: " + safetyClutchLocationLabel(entry.manifestLink.getSourcePos());
    }

    /**
     * A station link prefers its station position and falls back to its source position. A
     * manifest link contributes only when its station position is set. Otherwise the empty result
     * makes the caller skip the row.
     */
    private String getFactoryFreightStationLabel(FactoryFreightEntry entry) {
        if (entry.stationLink != null) {
            return "Station: " + safetyClutchLocationLabel(entry.stationLink.getStationPos() != null
                    ? entry.stationLink.getStationPos()
                    : entry.stationLink.getSourcePos());
        }
        if (entry.manifestLink != null) {
            FreightStationLink stationLink = entry.manifestLink.getStationLink();
            if (stationLink.getStationPos() != null) {
                return "Station: " + safetyClutchLocationLabel(stationLink.getStationPos());
            }
        }
        return "";
    }

    /**
     * A station link decides validity only when its manifest has lines. Otherwise the manifest
     * link decides, and with no manifest link at all the entry counts as valid.
     */
    private boolean isFactoryFreightManifestValid(FactoryFreightEntry entry) {
        if (entry.stationLink != null && !entry.stationLink.getManifest().isEmpty()) {
            return entry.stationLink.isValidManifest();
        }
        return entry.manifestLink == null || entry.manifestLink.isValidManifest();
    }

    private int getFactoryFreightStatusColor(FactoryFreightEntry entry) {
        if (entry.stationLink != null) {
            return getTrainStationStatusColor(entry.stationLink);
        }
        if (entry.manifestLink != null) {
            return getFreightManifestStatusColor(entry.manifestLink);
        }
        return DIM;
    }

    /**
     * Station links defer entirely to the station status. Manifest-only entries check, in this
     * order: missing link, unlinked station, open board orders, docked train, and finally "No
     * inbound train".
     */
    private String getFactoryFreightStatusText(FactoryFreightEntry entry) {
        if (entry.stationLink != null) {
            return getTrainStationStatusText(entry.stationLink);
        }
        if (entry.manifestLink == null) {
            return "No freight data";
        }
        if (!entry.manifestLink.getStationLink().isLinked()) {
            return entry.manifestLink.getSummaryStatus();
        }
        DeliveryOrderBoardView board = entry.manifestLink.getDeliveryBoard();
        if (board.getTotalOrders() > 0) {
            return board.getSummaryStatus();
        }
        if (entry.manifestLink.getCargoView().isTrainPresent()) {
            return "Train docked";
        }
        return "No inbound train";
    }

    /**
     * Station entries show their ETA label, and manifest-only entries show their manifest line
     * count as plain digits.
     */
    private String getFactoryFreightTopRightLabel(FactoryFreightEntry entry) {
        if (entry.stationLink != null) {
            return getTrainStationEtaLabel(entry.stationLink);
        }
        return Integer.toString(entry.getManifest().getLines().size());
    }

    /**
     * A non-negative ETA means a known arrival time and is shown as a clock. A negative ETA falls
     * through to the signal-hold check, and then to the bare train name.
     */
    private String getFactoryFreightIncomingLine(StatsDisplayPanelBE.TrainStationLink station) {
        if (!station.getNextTrainName().isEmpty()) {
            if (station.getNextTrainEtaSeconds() >= 0) {
                return "Incoming: " + station.getNextTrainName()
                        + " | ETA " + formatEtaClock(station.getNextTrainEtaSeconds());
            }
            if (station.isNextTrainWaitingForSignal()) {
                return "Incoming: " + station.getNextTrainName() + " | signal hold";
            }
            return "Incoming: " + station.getNextTrainName();
        }
        return "Incoming: none";
    }

    /**
     * GOOD and PARTIAL reuse the constants that mini displays use for LIVE and LINK_STALE, so both
     * features share one colour scale.
     */
    private int getIncomingCargoMatchColor(IncomingCargoMatch match) {
        return switch (match) {
            case NONE -> DIM;
            case GOOD -> 0xFF44FF88;
            case PARTIAL -> 0xFFFFFF00;
            case WRONG -> WARN;
        };
    }

    // Compares the open unload orders against the cargo carried by the next inbound train.
    private IncomingCargoMatch getIncomingCargoMatch(FactoryFreightEntry entry) {
        if (entry.stationLink == null) {
            return IncomingCargoMatch.NONE;
        }
        FreightStationCargoView nextView = entry.stationLink.getNextCargoView();
        if (!nextView.isTrainPresent()) {
            return IncomingCargoMatch.NONE;
        }

        // Remaining unload needs are summed per resource key in encounter order. Manifest lines
        // are indexed by id so each order line can find its resource key. Order lines with no
        // matching manifest line, or with a null key, are skipped.
        Map<FreightManifestResourceKey, Integer> unloadNeeds = new LinkedHashMap<>();
        Map<String, FreightManifestLine> manifestLinesById = new HashMap<>();
        for (FreightManifestLine line : entry.getManifest().getLines()) {
            manifestLinesById.put(line.getLineId(), line);
        }
        for (DeliveryOrderLineView orderLine : entry.getDeliveryBoard().getLineViews()) {
            if (orderLine.getOperation() != ManifestOperation.UNLOAD || orderLine.isComplete()) {
                continue;
            }
            FreightManifestLine manifestLine = manifestLinesById.get(orderLine.getLineId());
            if (manifestLine == null) {
                continue;
            }
            FreightManifestResourceKey key = manifestLine.getResourceKey();
            if (key == null) {
                continue;
            }
            // Over-delivery clamps to zero and adds nothing. Two open orders for the same key,
            // needing 40 and 24, merge into one need of 64.
            int remaining = Math.max(0, orderLine.getTargetAmount() - orderLine.getDeliveredAmount());
            if (remaining > 0) {
                unloadNeeds.merge(key, remaining, Integer::sum);
            }
        }
        if (unloadNeeds.isEmpty()) {
            return IncomingCargoMatch.NONE;
        }

        int matchingKeys = 0;
        int fullyMetKeys = 0;
        // A key counts as matching when any amount is inbound, and as fully met when the inbound
        // amount covers the whole need. For needs of iron 64 and coal 32 against an inbound 64
        // iron and 10 coal, 2 keys match and 1 is met, which gives PARTIAL.
        for (Map.Entry<FreightManifestResourceKey, Integer> entryNeed : unloadNeeds.entrySet()) {
            int available = nextView.getFreightTotals().getAmount(entryNeed.getKey());
            if (available > 0) {
                matchingKeys++;
            }
            if (available >= entryNeed.getValue()) {
                fullyMetKeys++;
            }
        }
        // GOOD requires every key to be met. PARTIAL needs at least one key with some cargo
        // inbound. WRONG means the inbound train carries none of the needed resources.
        if (fullyMetKeys >= unloadNeeds.size()) {
            return IncomingCargoMatch.GOOD;
        }
        if (matchingKeys > 0) {
            return IncomingCargoMatch.PARTIAL;
        }
        return IncomingCargoMatch.WRONG;
    }

    /**
     * True when any order is complete, including dismissed ones, so Reset Done stays available
     * while completed orders are hidden.
     */
    private boolean hasCompletedOrders(DeliveryOrderBoardView board) {
        for (DeliveryOrderLineView line : board.getLineViews()) {
            if (line.isComplete()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only completed orders still on view count, so Hide Done has nothing to act on once they are
     * all dismissed.
     */
    private boolean hasCompletedVisibleOrders(DeliveryOrderBoardView board) {
        for (DeliveryOrderLineView line : board.getLineViews()) {
            if (line.isComplete() && !line.isDismissed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any order is dismissed, whether or not it is complete, because this scan does not
     * check completion.
     */
    private boolean hasHiddenOrders(DeliveryOrderBoardView board) {
        for (DeliveryOrderLineView line : board.getLineViews()) {
            if (line.isDismissed()) {
                return true;
            }
        }
        return false;
    }

}
