/*
 * Draws the text detail panes of a client-side stats screen for freight manifest clipboards and
 * train stations, plus label and colour helpers for clutch, transmission and load-balancer states.
 * Each detail renderer looks up the link whose id matches factorySelectedClutchId on the panel. If
 * there is no match, it falls back to the first link and stores that link's id. It then draws
 * fixed header rows and passes the remaining height to the cargo preview and delivery-order
 * sections. Row budgets come from the height left over divided by 16 pixels. The delivery section
 * reads factoryDeliveryHistoryExpanded to decide how many history rows to reserve and show.
 */
package com.alsator.client;
import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.alsator.blockentity.AutoTransmissionClutchSettings;
import com.alsator.blockentity.LoadBalancerBE;
import com.alsator.blockentity.LoadBalancerSettings;
import com.alsator.blockentity.SafetyClutchSettings;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.DeliveryOrderHistoryEntry;
import com.alsator.train.manifest.DeliveryOrderLineView;
import com.alsator.train.manifest.FreightManifestLine;
import com.alsator.train.manifest.FreightManifestLogic;
import com.alsator.train.manifest.FreightManifestResourceKey;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.ManifestOperation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only because it extends the GUI Screen and draws through GuiGraphics and the screen font.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Source of the freight manifest and train station links, looked up by the selected id on
     * every render.
     */
    private final StatsDisplayPanelBE panel;

    // Colour palette
    private int TEXT;
    /**
     * Secondary colour, used for positions, counts, inactive states and right-aligned amounts and
     * ages.
     */
    private int DIM;
    /**
     * Heading colour, also used for in-progress states such as open orders or an inbound train.
     */
    private int ACCENT;
    /**
     * Colour for invalid manifests, assembling trains and the most severe alarms.
     */
    private int WARN;

    /**
     * Id of the selected link, shared by the manifest and station lookups and passed to the
     * history toggle button; the detail renderers overwrite it when it matches nothing.
     */
    private String factorySelectedClutchId;
    /**
     * When true, the delivery history lists every entry that fits and reserves up to 6 rows; when
     * false, it shows and reserves at most 2.
     */
    private boolean factoryDeliveryHistoryExpanded;

    private void renderFreightManifestDetail(GuiGraphics graphics,
                                             int mouseX, int mouseY,
                                             int listLeft, int listTop,
                                             int listWidth, int listHeight,
                                             java.util.List<StatsDisplayPanelBE.FreightManifestLink> freightManifestLinks) {
        // If the stored id matches no manifest link, the first link becomes the selection and its
        // id is written back so later frames and the toggle button agree; with no links nothing is
        // drawn.
        StatsDisplayPanelBE.FreightManifestLink freightManifestLink = panel.getFreightManifestLink(factorySelectedClutchId);
        if (freightManifestLink == null) {
            if (freightManifestLinks.isEmpty()) return;
            freightManifestLink = freightManifestLinks.get(0);
            factorySelectedClutchId = freightManifestLink.getId();
        }

        // The text is inset 8 pixels on each side, so with listLeft 20 and listWidth 200 the text
        // runs from x 28 to 212 with a maximum width of 184.
        int textLeft = listLeft + 8;
        int textRightLimit = listLeft + listWidth - 8;
        int maxTextWidth = listWidth - 16;
        var cargoView = freightManifestLink.getCargoView();
        var manifest = freightManifestLink.getManifest();
        var deliveryBoard = freightManifestLink.getDeliveryBoard();
        int statusColor = getFreightManifestStatusColor(freightManifestLink);

        // The header rows sit at fixed offsets 6, 18, 34, 48, 60, 74 and 88 from listTop; the
        // station row at 60 stays blank when the link has no station position.
        graphics.drawString(font, "Freight Manifest", textLeft, listTop + 6, ACCENT);
        graphics.drawString(font, truncate(getFreightManifestRowLabel(freightManifestLink), maxTextWidth), textLeft, listTop + 18, TEXT);
        graphics.drawString(font, truncate("Status: " + freightManifestLink.getSummaryStatus(), maxTextWidth), textLeft, listTop + 34, statusColor);
        graphics.drawString(font, truncate("Clipboard: " + safetyClutchLocationLabel(freightManifestLink.getSourcePos()), maxTextWidth), textLeft, listTop + 48, DIM);

        String stationLabel = getFreightManifestStationLabel(freightManifestLink);
        if (!stationLabel.isEmpty()) {
            graphics.drawString(font, truncate(stationLabel, maxTextWidth), textLeft, listTop + 60, DIM);
        }

        String trainLabel;
        // With a train present the row names it and counts carriages; otherwise it shows the cargo
        // view's status message in the dimmer colour.
        if (cargoView.isTrainPresent()) {
            trainLabel = "Train: " + cargoView.getTrainName() + "  |  Carriages: " + cargoView.getCarriageCount();
        } else {
            trainLabel = "Train: " + cargoView.getStatusMessage();
        }
        graphics.drawString(font, truncate(trainLabel, maxTextWidth), textLeft, listTop + 74, cargoView.isTrainPresent() ? TEXT : DIM);
        graphics.drawString(font,
                String.format("Lines: %d  |  Orders: %d  |  Complete: %d  |  Hidden: %d",
                        manifest.getLines().size(),
                        deliveryBoard.getTotalOrders(),
                        deliveryBoard.getCompletedOrders(),
                        deliveryBoard.getDismissedOrders()), textLeft, listTop + 88, DIM);

        // The order list gets max(3, (listHeight - 122) / 16) lines: a height of 250 gives 128 /
        // 16 = 8 lines, and a height of 150 gives 1, raised to 3.
        renderDeliveryBoardSummary(graphics, mouseX, mouseY, textLeft, textRightLimit, maxTextWidth, listTop + 106,
                Math.max(3, (listHeight - 122) / 16), deliveryBoard);
    }

    /**
     * Formats any block position as "X x  Y y  Z z"; it is used for clipboard, station and source
     * positions alike.
     */
    private String safetyClutchLocationLabel(BlockPos pos) {
        return "X " + pos.getX() + "  Y " + pos.getY() + "  Z " + pos.getZ();
    }

    private String getFreightManifestRowLabel(StatsDisplayPanelBE.FreightManifestLink freightManifestLink) {
        String stationName = freightManifestLink.getStationLink().getStationName();
        // A null or blank station name falls back to the fixed unlinked text.
        if (stationName != null && !stationName.isBlank()) return stationName;
        return "Unlinked clipboard";
    }

    private String getFreightManifestStationLabel(StatsDisplayPanelBE.FreightManifestLink freightManifestLink) {
        BlockPos stationPos = freightManifestLink.getStationLink().getStationPos();
        // An empty string tells the caller to skip the station row.
        if (stationPos == null) return "";
        return "Station: " + safetyClutchLocationLabel(stationPos);
    }

    /**
     * Checks run in order: an unlinked station is dim, an invalid manifest warns, an empty
     * manifest is accent, and otherwise completion picks the fixed literal colour over accent.
     */
    private int getFreightManifestStatusColor(StatsDisplayPanelBE.FreightManifestLink freightManifestLink) {
        if (!freightManifestLink.getStationLink().isLinked()) return DIM;
        if (!freightManifestLink.isValidManifest()) return WARN;
        if (freightManifestLink.getManifest().isEmpty()) return ACCENT;
        return freightManifestLink.isManifestComplete() ? 0xFF44FF88 : ACCENT;
    }

    private void renderTrainStationDetail(GuiGraphics graphics,
                                          int mouseX, int mouseY,
                                          int listLeft, int listTop,
                                          int listWidth, int listHeight,
                                          java.util.List<StatsDisplayPanelBE.TrainStationLink> trainStationLinks) {
        // Same selection fallback as the manifest pane, but against train station links; both
        // panes share the one selected id.
        StatsDisplayPanelBE.TrainStationLink trainStationLink = panel.getTrainStationLink(factorySelectedClutchId);
        if (trainStationLink == null) {
            if (trainStationLinks.isEmpty()) return;
            trainStationLink = trainStationLinks.get(0);
            factorySelectedClutchId = trainStationLink.getId();
        }

        int textLeft = listLeft + 8;
        int textRightLimit = listLeft + listWidth - 8;
        int maxTextWidth = listWidth - 16;
        var manifest = trainStationLink.getManifest();
        var deliveryBoard = trainStationLink.getDeliveryBoard();
        int loadLines = 0;
        int unloadLines = 0;
        // Every line whose operation is not LOAD counts as an unload line.
        for (FreightManifestLine line : manifest.getLines()) {
            if (line.getOperation() == ManifestOperation.LOAD) {
                loadLines++;
            } else {
                unloadLines++;
            }
        }
        var curView = trainStationLink.getCurrentCargoView();
        var nextView = trainStationLink.getNextCargoView();
        int statusColor = getTrainStationStatusColor(trainStationLink);
        // Falls back to the source position when the link has no station position.
        String stationPosLabel = trainStationLink.getStationPos() != null
                ? safetyClutchLocationLabel(trainStationLink.getStationPos())
                : safetyClutchLocationLabel(trainStationLink.getSourcePos());

        graphics.drawString(font, "Train Station", textLeft, listTop + 6, ACCENT);
        graphics.drawString(font, truncate(getTrainStationRowLabel(trainStationLink), maxTextWidth), textLeft, listTop + 18, TEXT);
        graphics.drawString(font, truncate("Status: " + trainStationLink.getSummaryStatus(), maxTextWidth), textLeft, listTop + 34, statusColor);
        graphics.drawString(font, truncate("Station: " + stationPosLabel, maxTextWidth), textLeft, listTop + 48, DIM);

        String manifestLabel;
        if (manifest.isEmpty()) {
            manifestLabel = "Manifest: none configured";
        } else {
            manifestLabel = String.format("Manifest: %d lines | load %d | unload %d%s",
                    manifest.getLines().size(), loadLines, unloadLines,
                    trainStationLink.isValidManifest() ? "" : " | invalid");
        }
        // The colour depends only on manifest validity, so an invalid link with an empty manifest
        // still shows "none configured" in the warning colour.
        graphics.drawString(font, truncate(manifestLabel, maxTextWidth), textLeft, listTop + 60,
                trainStationLink.isValidManifest() ? DIM : WARN);

        String currentTrainLabel = curView.isTrainPresent()
                ? "Docked: " + trainStationLink.getCurrentTrainName() + " | Carriages: " + curView.getCarriageCount()
                : "Docked: none";
        graphics.drawString(font, truncate(currentTrainLabel, maxTextWidth), textLeft, listTop + 74,
                curView.isTrainPresent() ? TEXT : DIM);

        // From here lineY is a running cursor, because the rows below have variable spacing.
        int lineY = listTop + 88;
        graphics.drawString(font, truncate(trainStationLink.getCurrentCargoSummary(), maxTextWidth), textLeft, lineY,
                getTrainStationCargoSummaryColor(trainStationLink.getCurrentCargoSummary(), curView.isTrainPresent(),
                        trainStationLink.isValidManifest()));
        lineY += 14;

        String nextLabel = "Next arrival: none";
        // A non-empty next train name means an arrival is known. The ETA is a clock when seconds
        // are non-negative, otherwise "signal hold" or "--:--". Distance is appended only when
        // non-negative: 75 seconds and 320 blocks give "ETA 1:15 | 320 blocks".
        if (!trainStationLink.getNextTrainName().isEmpty()) {
            String eta = trainStationLink.getNextTrainEtaSeconds() >= 0
                    ? formatEtaClock(trainStationLink.getNextTrainEtaSeconds())
                    : (trainStationLink.isNextTrainWaitingForSignal() ? "signal hold" : "--:--");
            String dist = trainStationLink.getNextTrainDistanceBlocks() >= 0
                    ? " | " + trainStationLink.getNextTrainDistanceBlocks() + " blocks"
                    : "";
            nextLabel = "Next arrival: " + trainStationLink.getNextTrainName() + " | ETA " + eta + dist;
        }
        // The colour follows whether the next cargo view has a train, not whether a name exists.
        graphics.drawString(font, truncate(nextLabel, maxTextWidth), textLeft, lineY, nextView.isTrainPresent() ? TEXT : DIM);
        lineY += 14;
        graphics.drawString(font, truncate(trainStationLink.getNextCargoSummary(), maxTextWidth), textLeft, lineY,
                getTrainStationCargoSummaryColor(trainStationLink.getNextCargoSummary(), nextView.isTrainPresent(),
                        trainStationLink.isValidManifest()));
        lineY += 18;

        int bottom = listTop + listHeight;
        // If bottom minus lineY is 140, bodyMaxRows is (140 - 12) / 16 = 8. The preview then gets
        // max(2, min(4, 4)) = 4 rows, so it always gets between 2 and 4.
        int bodyMaxRows = Math.max(4, (bottom - lineY - 12) / 16);
        // An arriving train's cargo is previewed in preference to the docked train's.
        var previewView = nextView.isTrainPresent() ? nextView : curView;
        String previewTitle = nextView.isTrainPresent() ? "Arrival Cargo Preview" : "Docked Cargo Preview";
        // The preview returns the y where it stopped, and the delivery board takes whatever height
        // is left below it, at least 2 lines.
        lineY = renderTrainCargoPreviewSection(graphics, textLeft, textRightLimit, maxTextWidth,
                lineY, Math.max(2, Math.min(4, bodyMaxRows / 2)), previewTitle, previewView);
        renderDeliveryBoardSummary(graphics, mouseX, mouseY, textLeft, textRightLimit, maxTextWidth,
                lineY, Math.max(2, (bottom - lineY - 8) / 16), deliveryBoard);
    }

    /**
     * With no usable station name, the source position serves as the row label.
     */
    private String getTrainStationRowLabel(StatsDisplayPanelBE.TrainStationLink trainStationLink) {
        String stationName = trainStationLink.getStationName();
        if (stationName != null && !stationName.isBlank()) return stationName;
        return safetyClutchLocationLabel(trainStationLink.getSourcePos());
    }

    /**
     * Precedence: an invalid non-empty manifest warns first; any orders decide by completion; then
     * assembling, a docked train, an inbound train name, and finally dim.
     */
    private int getTrainStationStatusColor(StatsDisplayPanelBE.TrainStationLink trainStationLink) {
        if (!trainStationLink.isValidManifest() && !trainStationLink.getManifest().isEmpty()) return WARN;
        var deliveryBoard = trainStationLink.getDeliveryBoard();
        if (deliveryBoard.getTotalOrders() > 0) {
            return deliveryBoard.getCompletedOrders() >= deliveryBoard.getTotalOrders() ? 0xFF44FF88 : ACCENT;
        }
        if (trainStationLink.isAssembling()) return WARN;
        if (trainStationLink.getCurrentCargoView().isTrainPresent()) return 0xFF44FF88;
        if (!trainStationLink.getNextTrainName().isEmpty()) return ACCENT;
        return DIM;
    }

    /**
     * Docked gives "NOW", an ETA from 0 to 30 seconds gives "SOON", a longer ETA gives a clock,
     * and a negative ETA gives "SIG" on a signal hold or "--:--".
     */
    private String getTrainStationEtaLabel(StatsDisplayPanelBE.TrainStationLink trainStationLink) {
        if (trainStationLink.getCurrentCargoView().isTrainPresent()) return "NOW";
        if (trainStationLink.getNextTrainEtaSeconds() >= 0) {
            if (trainStationLink.getNextTrainEtaSeconds() <= 30) return "SOON";
            return formatEtaClock(trainStationLink.getNextTrainEtaSeconds());
        }
        if (trainStationLink.isNextTrainWaitingForSignal()) return "SIG";
        return "--:--";
    }

    /**
     * Follows the same precedence as the status colour, but splits the inbound case by signal hold
     * and ETA; all orders complete reads "Ready to complete".
     */
    private String getTrainStationStatusText(StatsDisplayPanelBE.TrainStationLink trainStationLink) {
        var deliveryBoard = trainStationLink.getDeliveryBoard();
        if (!trainStationLink.isValidManifest() && !trainStationLink.getManifest().isEmpty()) return "Manifest issue";
        if (deliveryBoard.getTotalOrders() > 0 && deliveryBoard.getCompletedOrders() >= deliveryBoard.getTotalOrders()) {
            return "Ready to complete";
        }
        if (trainStationLink.isAssembling()) return "Assembling";
        if (trainStationLink.getCurrentCargoView().isTrainPresent()) return "Train docked";
        if (!trainStationLink.getNextTrainName().isEmpty()) {
            if (trainStationLink.isNextTrainWaitingForSignal()) return "Signal hold";
            if (trainStationLink.getNextTrainEtaSeconds() >= 0) {
                if (trainStationLink.getNextTrainEtaSeconds() <= 30) return "Arriving soon";
                return "Inbound | ETA " + formatEtaClock(trainStationLink.getNextTrainEtaSeconds());
            }
            return "Inbound train";
        }
        if (deliveryBoard.getTotalOrders() > 0) return "No inbound train";
        return "No inbound train";
    }

    private int getTrainStationCargoSummaryColor(String summary, boolean trainPresent, boolean validManifest) {
        // Without a train the summary is always dim. Otherwise it warns when the manifest is
        // invalid or the lower-cased text contains "missing" or "invalid".
        if (!trainPresent) return DIM;
        String normalized = summary.toLowerCase();
        if (!validManifest || normalized.contains("missing") || normalized.contains("invalid")) return WARN;
        return ACCENT;
    }

    /**
     * Negative input is clamped to 0 and minutes are not capped: 125 gives "2:05" and 3700 gives
     * "61:40".
     */
    private String formatEtaClock(int totalSeconds) {
        int clampedSeconds = Math.max(0, totalSeconds);
        int minutes = clampedSeconds / 60;
        int seconds = clampedSeconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }

    private List<Map.Entry<FreightManifestResourceKey, Integer>> getTrainStationCargoEntries(FreightStationCargoView view) {
        // Copies the map entries into a new list so sorting does not touch the view's totals. It
        // sorts by amount descending, then by resource description ignoring case.
        List<Map.Entry<FreightManifestResourceKey, Integer>> entries = new ArrayList<>(view.getFreightTotals().getAmounts().entrySet());
        entries.sort(Comparator.comparingInt((Map.Entry<FreightManifestResourceKey, Integer> entry) -> entry.getValue()).reversed()
                .thenComparing(entry -> FreightManifestLogic.describeResource(entry.getKey()), String.CASE_INSENSITIVE_ORDER));
        return entries;
    }

    /**
     * Draws a titled cargo list and returns the y below it, which becomes the delivery board's
     * starting y.
     */
    private int renderTrainCargoPreviewSection(GuiGraphics graphics,
                                               int textLeft, int textRightLimit, int maxTextWidth,
                                               int startY, int maxRows, String title,
                                               FreightStationCargoView previewView) {
        int y = startY;
        graphics.drawString(font, title, textLeft, y, ACCENT);
        y += 14;

        // With no train, only the status message is shown and the section ends 18 pixels below it.
        if (!previewView.isTrainPresent()) {
            graphics.drawString(font, truncate(previewView.getStatusMessage(), maxTextWidth), textLeft, y, DIM);
            return y + 18;
        }

        List<Map.Entry<FreightManifestResourceKey, Integer>> entries = getTrainStationCargoEntries(previewView);
        if (entries.isEmpty()) {
            graphics.drawString(font, "No cargo detected.", textLeft, y, DIM);
            return y + 18;
        }

        // One row is always held back for the overflow line. With maxRows 4 and 6 entries, 3 rows
        // show plus "+3 more cargo types"; 4 entries also show 3 rows plus "+1 more".
        int visibleRows = Math.max(1, Math.min(entries.size(), Math.max(1, maxRows - 1)));
        for (int i = 0; i < visibleRows; i++) {
            Map.Entry<FreightManifestResourceKey, Integer> entry = entries.get(i);
            String amountLabel = FreightManifestLogic.formatAmount(entry.getKey().getCargoKind(), entry.getValue());
            String resourceLabel = FreightManifestLogic.describeResource(entry.getKey());
            // The label gets the width left after the right-aligned amount and an 8-pixel gap, but
            // never less than 50 pixels.
            int labelWidth = Math.max(50, maxTextWidth - font.width(amountLabel) - 8);
            graphics.drawString(font, truncate(resourceLabel, labelWidth), textLeft, y, TEXT);
            graphics.drawString(font, amountLabel, textRightLimit - font.width(amountLabel), y, DIM);
            y += 16;
        }
        if (entries.size() > visibleRows) {
            graphics.drawString(font, "+" + (entries.size() - visibleRows) + " more cargo types", textLeft, y, DIM);
            y += 16;
        }
        // The 2-pixel gap separates the preview from the delivery section that follows.
        return y + 2;
    }

    private void renderDeliveryBoardSummary(GuiGraphics graphics,
                                            int mouseX, int mouseY,
                                            int textLeft, int textRightLimit, int maxTextWidth,
                                            int startY, int maxLines,
                                            DeliveryOrderBoardView deliveryBoard) {
        List<DeliveryOrderLineView> lines = deliveryBoard.getLineViews();
        List<DeliveryOrderHistoryEntry> history = deliveryBoard.getHistoryEntries();
        int y = startY;
        // The section may use maxLines rows of 16 pixels from startY, and the 14-pixel heading
        // comes out of that budget.
        int availableBottom = startY + maxLines * 16;

        graphics.drawString(font, "Delivery Orders", textLeft, y, ACCENT);
        y += 14;

        if (lines.isEmpty()) {
            graphics.drawString(font, truncate(deliveryBoard.getSummaryStatus(), maxTextWidth), textLeft, y, DIM);
            y += 16;
        } else {
            // Rows are reserved for the history header and entries before orders are listed. With
            // startY 100 and maxLines 8, there are (228 - 114) / 16 = 7 lines. Five collapsed
            // history entries reserve 2 + 2 = 4 rows, leaving 3 orders; expanded, they reserve 7
            // rows, leaving the minimum of 1.
            int availableLines = Math.max(1, (availableBottom - y) / 16);
            int reserveRows = history.isEmpty() ? 0 : ((factoryDeliveryHistoryExpanded) ? Math.min(6, history.size()) : Math.min(2, history.size())) + 2;
            int maxVisibleLines = Math.max(1, availableLines - reserveRows);
            for (int i = 0; i < lines.size() && i < maxVisibleLines; i++) {
                DeliveryOrderLineView line = lines.get(i);
                String status = formatDeliveryBoardLineStatus(line);
                int statusWidth = font.width(status);
                int labelWidth = Math.max(50, maxTextWidth - statusWidth - 8);
                graphics.drawString(font, truncate(formatDeliveryBoardLineLabel(line), labelWidth), textLeft, y,
                        getDeliveryBoardLineColor(line));
                graphics.drawString(font, status, textRightLimit - statusWidth, y, line.isDismissed() ? DIM : ACCENT);
                y += 16;
            }
            // The overflow count is drawn only when the cursor is still above the budgeted bottom.
            if (lines.size() > maxVisibleLines && y < availableBottom) {
                graphics.drawString(font, "+" + (lines.size() - maxVisibleLines) + " more orders", textLeft, y, DIM);
                y += 16;
            }
        }

        // The history block is drawn only if at least 14 pixels remain. The toggle width is a
        // third of the text width, clamped to 88–132, so 300 gives 100.
        if (!history.isEmpty() && y < availableBottom - 14) {
            int toggleWidth = Math.min(132, Math.max(88, maxTextWidth / 3));
            renderFactoryButton(graphics, textLeft, y, toggleWidth, 14,
                    factoryDeliveryHistoryExpanded ? "Recent History \u25BC" : "Recent History \u25B6",
                    true, factoryDeliveryHistoryExpanded, mouseX, mouseY,
                    FactoryClickAction.TOGGLE_DELIVERY_HISTORY, factorySelectedClutchId);
            y += 18;
            // Shows all entries when expanded or 2 when collapsed, capped by the rows left and
            // never below 1.
            int maxHistoryRows = Math.max(1, Math.min(factoryDeliveryHistoryExpanded ? history.size() : 2,
                    (availableBottom - y) / 16));
            for (int i = 0; i < history.size() && i < maxHistoryRows; i++) {
                DeliveryOrderHistoryEntry entry = history.get(i);
                // Age is the board's current tick minus the entry tick, clamped at 0, so an entry
                // stamped later than the current tick reads as zero age.
                String age = FreightManifestLogic.formatTicks(Math.max(0L, deliveryBoard.getCurrentTick() - entry.getTick()));
                int ageWidth = font.width(age);
                int labelWidth = Math.max(50, maxTextWidth - ageWidth - 8);
                String line = entry.getTitle() + ": " + entry.getDetail();
                graphics.drawString(font, truncate(line, labelWidth), textLeft, y, getDeliveryHistoryColor(entry));
                graphics.drawString(font, age, textRightLimit - ageWidth, y, DIM);
                y += 16;
            }
        }
    }

    private String formatDeliveryBoardLineLabel(DeliveryOrderLineView line) {
        // Builds a check mark or bullet, the reset-mode badge for the line's interval, the
        // operation name, the formatted target and the resource name.
        String status = line.isComplete() ? "\u2714" : "\u2022";
        String modeBadge = "[" + line.getResetMode().getBadgeLabel(line.getResetIntervalValue()) + "]";
        return status + " " + modeBadge + " " + line.getOperation().getDisplayName() + " "
                + FreightManifestLogic.formatAmount(line.getCargoKind(), line.getTargetAmount()) + " "
                + line.getDisplayName();
    }

    private String formatDeliveryBoardLineStatus(DeliveryOrderLineView line) {
        // The target is shown as at least 1, so a zero target reads "/1". Hidden and done states
        // take precedence over the reset countdown.
        String counts = line.getDeliveredAmount() + "/" + Math.max(1, line.getTargetAmount());
        if (line.isDismissed()) return counts + " hidden";
        if (line.isComplete()) return counts + " done";
        // The countdown is appended only while ticks remain, for example "3/10 | " followed by the
        // formatted ticks.
        if (line.getTicksUntilReset() > 0L) {
            return counts + " | " + FreightManifestLogic.formatTicks(line.getTicksUntilReset());
        }
        return counts;
    }

    /**
     * Hidden lines are dim even when complete; complete lines use the fixed literal colour.
     */
    private int getDeliveryBoardLineColor(DeliveryOrderLineView line) {
        if (line.isDismissed()) return DIM;
        return line.isComplete() ? 0xFF44FF88 : TEXT;
    }

    private int getDeliveryHistoryColor(DeliveryOrderHistoryEntry entry) {
        // As a switch expression with no default, it must cover every history type, so a new type
        // has to be given a colour here before it will compile.
        return switch (entry.getType()) {
            case COMPLETED, MANUAL_COMPLETE, SHOWN -> 0xFF44FF88;
            case HIDDEN -> DIM;
            case AUTO_RESET, MANUAL_RESET -> ACCENT;
        };
    }

    /**
     * Disabled overrides tripped, and tripped overrides armed.
     */
    private String getSafetyClutchStatusLabel(SafetyClutchSettings settings, boolean tripped, boolean armed) {
        if (!settings.isEnabled()) return "Disabled";
        if (tripped) return "Tripped";
        return armed ? "Armed" : "Idle";
    }

    /**
     * Uses the same precedence as the label, so the text and its colour always describe the same
     * state.
     */
    private int getSafetyClutchStatusColor(SafetyClutchSettings settings, boolean tripped, boolean armed) {
        if (!settings.isEnabled()) return DIM;
        if (tripped) return WARN;
        return armed ? 0xFF44FF88 : ACCENT;
    }

    private String getTransmissionStatusLabel(AutoTransmissionClutchSettings settings,
                                              AutoTransmissionClutchBE.AlarmState alarm,
                                              boolean gearShifting,
                                              float totalRatio) {
        // The alarms are checked before the gear state. A ratio within 0.01 of 1 is pass-through:
        // 1.05 is boosting, 0.9 is throttling and 1.005 is pass-through.
        if (!settings.isEnabled()) return "Disabled";
        if (alarm == AutoTransmissionClutchBE.AlarmState.VERY_CONCERNING) return "VERY LOW RPM!";
        if (alarm == AutoTransmissionClutchBE.AlarmState.CONCERNING) return "Low RPM Warning";
        if (!gearShifting) return "Idle";
        if (totalRatio > 1.01f) return "Boosting";
        if (totalRatio < 0.99f) return "Throttling";
        return "Pass-through";
    }

    /**
     * Matches the label's precedence. The milder alarm uses its own literal colour, and any ratio
     * more than 0.01 from 1 uses the accent colour.
     */
    private int getTransmissionStatusColor(AutoTransmissionClutchSettings settings,
                                           AutoTransmissionClutchBE.AlarmState alarm,
                                           boolean gearShifting,
                                           float totalRatio) {
        if (!settings.isEnabled()) return DIM;
        if (alarm == AutoTransmissionClutchBE.AlarmState.VERY_CONCERNING) return WARN;
        if (alarm == AutoTransmissionClutchBE.AlarmState.CONCERNING) return 0xFFFFFF00;
        if (!gearShifting) return ACCENT;
        if (Math.abs(totalRatio - 1f) > 0.01f) return ACCENT;
        return 0xFF44FF88;
    }

    /**
     * Disabled wins over every topology status. In the OK case, stress reads as balancing; without
     * stress, a downstream connection reads as standby and anything else as idle.
     */
    private String getLoadBalancerStatusLabel(LoadBalancerSettings settings,
                                              LoadBalancerBE.TopologyStatus status,
                                              boolean hasDownstream,
                                              boolean hasStress) {
        if (!settings.isEnabled()) return "Disabled";
        return switch (status) {
            case NO_SOURCE -> "Idle";
            case NO_BRANCHES -> "No branches";
            case SIDE_INPUT -> "Wrong input";
            case MERGED_BRANCHES -> "Merged branches";
            case BRANCH_SOURCE -> "Branch source";
            case TRUNCATED -> "Topology limit";
            case OK -> {
                if (hasStress) yield "Balancing";
                if (hasDownstream) yield "Standby";
                yield "Idle";
            }
        };
    }

}
