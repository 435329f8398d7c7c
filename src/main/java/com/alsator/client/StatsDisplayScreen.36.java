/*
 * Client-side screen for a stats display panel: it draws panel pages and turns mouse input into
 * local view changes or settings packets. Drawing and input share state through click-target
 * lists: renderers record a rectangle and an action for each control they draw, and the click
 * handlers search those lists afterwards. Factory-page state (scroll row, selected device id,
 * history toggle) lives on the screen and is never written back to the panel. Manifest helpers
 * work out load and unload progress by sharing cargo that has already been moved across the
 * manifest lines, in list order.
 */
package com.alsator.client;
import com.alsator.blockentity.AutoTransmissionClutchSettings;
import com.alsator.blockentity.KineticFlywheelSettings;
import com.alsator.blockentity.LoadBalancerSettings;
import com.alsator.blockentity.MiniDisplaySettings;
import com.alsator.blockentity.SafetyClutchSettings;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.battle.BattleTacticalV2Viewport3D;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.network.KineticFlywheelConfigPacket;
import com.alsator.network.SafetyClutchConfigPacket;
import com.alsator.train.manifest.DeliveryOrderAction;
import com.alsator.train.manifest.FreightManifestLine;
import com.alsator.train.manifest.FreightManifestResourceKey;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.ManifestCargoKind;
import com.alsator.train.manifest.ManifestOperation;
import com.alsator.train.manifest.TrainCargoSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Only loaded on the client; every value it reads comes from the panel block entity passed in.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {
    /**
     * Source of settings, the source registry and all device links; the screen reads it and sends
     * changes through packets rather than editing it.
     */
    private final StatsDisplayPanelBE panel;
    /**
     * Index of the active tab; the debug overlay prints it.
     */
    private int selectedTab;

    // ── Layout ────────────────────────────────────────────────────
    private int panelLeft, panelTop, panelWidth, panelHeight;
    /**
     * Inner drawing area; the 3D viewport, the debug text and factory scrolling all use this
     * rectangle, and scrolling only reacts inside it.
     */
    private int graphLeft, graphTop, graphWidth, graphHeight;

    // ── Colors ────────────────────────────────────────────────────
    private int BG;
    private int BORDER;
    private int TEXT;
    private int DIM;
    private int ACCENT;
    private int TAB_BG;
    private int TAB_SEL;
    private int TAB_HOVER;

    /**
     * Index of the first visible factory list row, kept between 0 and the maximum worked out in
     * handleFactoryPageScroll.
     */
    private int factoryClutchScroll;
    /**
     * Holds the id picked by every SELECT_* action, not just clutches, so only one device of any
     * kind is selected at a time; null input is stored as an empty string.
     */
    private String factorySelectedClutchId;
    /**
     * Cleared whenever a new device is selected, so the history panel never stays open across
     * selections.
     */
    private boolean factoryDeliveryHistoryExpanded;
    /**
     * Filled while factory controls are drawn, so a click is tested against the controls from the
     * most recent draw.
     */
    private final List<FactoryClickTarget> factoryClickTargets;
    private final List<BattleBoardClickTarget> battleBoardClickTargets;

    /**
     * Hit box for a factory control; value carries the device id or the freight target the action
     * applies to.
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

        /**
         * Half-open test: the left and top edges count as hits and the right and bottom edges do
         * not, so neighbouring boxes never both match one pixel.
         */
        private boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private enum BattleBoardClickAction {
        SET_PRESET
    }

    private static final class BattleBoardClickTarget {
        private final BattleBoardClickAction action;
        private final int x;
        private final int y;
        private final int w;
        private final int h;
        private final String value;

        private BattleBoardClickTarget(BattleBoardClickAction action, int x, int y, int w, int h, String value) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.value = value;
        }

        /**
         * Same half-open rule as FactoryClickTarget.contains.
         */
        private boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * One manifest line with the amount already covered by moved cargo; valid is false for lines
     * that have no key, no selection or no positive amount.
     */
    private static final class ManifestProgressLine {
        private final FreightManifestLine line;
        private final int progress;
        private final boolean valid;

        private ManifestProgressLine(FreightManifestLine line, int progress, boolean valid) {
            this.line = line;
            this.progress = progress;
            this.valid = valid;
        }
    }

    /**
     * Returns true only when the 3D battle viewport actually drew something; every early false
     * leaves the graph area untouched for another renderer.
     */
    private boolean tryRenderBattleTacticalV2Viewport3D(
            GuiGraphics graphics,
            float partialTick) {
        String pageId = getCurrentSourcePageId();
        if (pageId == null || pageId.isEmpty()) {
            return false;
        }
        if (getCurrentBattleTacticalV2Link() == null) {
            return false;
        }
        // A per-position force-2D flag turns off the 3D path even when a valid link exists.
        if (BattleTacticalV2Viewport3D.isForce2D(panel.getBlockPos())) {
            return false;
        }
        // Passes along the render tick and partial tick so the viewport can interpolate between
        // ticks.
        return BattleTacticalV2Viewport3D.render(
                graphics,
                font,
                graphLeft,
                graphTop,
                graphWidth,
                graphHeight,
                panel,
                pageId,
                getGuiRenderTick(),
                partialTick);
    }

    /**
     * Draws one magenta line of text in the graph corner with the current source, its type, the
     * display mode, the tab, the link count and the matched view mode.
     */
    private void renderV2DispatchDiagnostic(GuiGraphics graphics) {
        String pageId = getCurrentSourcePageId();
        SourceConfig source = pageId == null || pageId.isEmpty()
                ? null
                : panel.getSourceRegistry().get(pageId);
        String sourceType = source == null ? "null" : String.valueOf(source.getSourceType());
        // Stays -99 when there is no source or every link is null, so the printed value shows that
        // nothing was read.
        int viewMode = -99;

        int links = panel.getBattleScreenLinks().size();
        if (source != null) {
            // Each non-null link overwrites viewMode and the loop stops at the first link whose
            // source position matches; with no match, the last non-null link's mode is printed.
            for (StatsDisplayPanelBE.BattleScreenLink l : panel.getBattleScreenLinks()) {
                if (l == null) {
                    continue;
                }
                viewMode = l.getBattleViewMode();
                if (source.getSourcePos() != null && source.getSourcePos().equals(l.getSourcePos())) {
                    break;
                }
            }
        }

        String dbg = "V2DBG src=" + (pageId == null ? "-" : pageId)
                + " type=" + sourceType
                + " mode=" + panel.getSettings().getDisplayMode()
                + " tab=" + selectedTab
                + " links=" + links
                + " viewMode=" + viewMode;
        graphics.drawString(this.font, dbg, graphLeft + 2, graphTop + 2, 0xFFFF80FF, false);
    }

    /**
     * Draws the preset chooser bar in the bottom-right corner, only on battle-screen sources.
     */
    private void renderBattleBoardPresetOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        String pageId = getCurrentSourcePageId();
        if (pageId == null) {
            return;
        }
        SourceConfig source = panel.getSourceRegistry().get(pageId);
        if (!isBattleScreenSource(source)) {
            return;
        }

        // One chip for every preset, so adding an enum value widens the bar with no layout changes
        // here.
        StatsDisplaySettings.BattleBoardPreset[] presets = StatsDisplaySettings.BattleBoardPreset.values();
        StatsDisplaySettings.BattleBoardPreset active = panel.getSettings().getBattleBoardPreset();
        int padding = 8;
        int gap = 4;
        int maxW = panelWidth - 20;
        // Chip width is the room left after 104 pixels for the label and the gaps, split evenly
        // and clamped to 48..78. For example, with panelWidth 420 and 3 presets: (400-104-8)/3 =
        // 96, clamped to 78.
        int chipW = Math.max(48, Math.min(78, (maxW - 104 - gap * Math.max(0, presets.length - 1)) / Math.max(1, presets.length)));
        int chipsW = presets.length * chipW + gap * Math.max(0, presets.length - 1);
        // Label width takes what the chips leave but never less than 72; continuing the example,
        // 400-242-16-4 = 138, so barW = 16+138+4+242 = 400, exactly maxW.
        int labelW = Math.max(72, maxW - chipsW - padding * 2 - 4);
        int barW = padding * 2 + labelW + 4 + chipsW;
        int barH = 22;
        // Right-aligned 10 pixels from the panel edge and 32 above the bottom, so it sits above
        // the lower strip of the panel.
        int barX = panelLeft + panelWidth - barW - 10;
        int barY = panelTop + panelHeight - barH - 32;

        graphics.fill(barX, barY, barX + barW, barY + barH, BG);
        border(graphics, barX, barY, barW, barH, BORDER);
        graphics.fill(barX + 1, barY + 1, barX + barW - 1, barY + 3, ACCENT);

        // Label is shortened to fit its column but always gets at least 36 pixels.
        String label = truncate("Battle Bridge: " + active.getDisplayName(), Math.max(36, labelW - 6));
        graphics.drawString(this.font, label, barX + padding, barY + 7, TEXT);

        // Chips are right-aligned inside the bar, so any extra width from the 72 minimum label
        // width goes to the label side.
        int chipX = barX + barW - padding - chipsW;
        for (int i = 0; i < presets.length; i++) {
            renderBattleBoardPresetChip(graphics, chipX + i * (chipW + gap), barY + 2, chipW, 18,
                    presets[i], presets[i] == active, mouseX, mouseY);
        }
    }

    /**
     * Selected chips use TAB_SEL with an ACCENT border; otherwise hover picks TAB_HOVER over
     * TAB_BG.
     */
    private void renderBattleBoardPresetChip(GuiGraphics graphics, int x, int y, int w, int h,
            StatsDisplaySettings.BattleBoardPreset preset, boolean selected, int mouseX, int mouseY) {
        // Hover uses the same half-open bounds as the click targets, so highlight and click always
        // agree.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = selected ? TAB_SEL : (hover ? TAB_HOVER : TAB_BG);
        graphics.fill(x, y, x + w, y + h, bg);
        border(graphics, x, y, w, h, selected ? ACCENT : BORDER);
        String label = truncate(preset.getDisplayName(), Math.max(24, w - 12));
        graphics.drawString(this.font, label, x + 6, y + 5, selected ? TEXT : DIM);
        // Registers the chip as a click target while drawing, storing the enum constant name for
        // parsing later.
        battleBoardClickTargets.add(new BattleBoardClickTarget(BattleBoardClickAction.SET_PRESET,
                x, y, w, h, preset.name()));
    }

    /**
     * Returns true when a target handled the click; sends and opens pass on the result of their
     * helper, so a failed send reports as not handled.
     */
    private boolean handleFactoryPageClick(double mouseX, double mouseY) {
        // Walks from the end so the most recently drawn target wins where boxes overlap.
        for (int i = factoryClickTargets.size() - 1; i >= 0; i--) {
            FactoryClickTarget target = factoryClickTargets.get(i);
            if (!target.contains(mouseX, mouseY)) {
                continue;
            }
            // Click pitch tells actions apart: 1.0 for normal toggles, lower for reset, trip, park
            // and hide, higher for release and raising a value.
            switch (target.action) {
            case SELECT_CLUTCH:
                // Every SELECT_* case below repeats this step: store the id, collapse history,
                // click, and consume the event with no packet.
                factorySelectedClutchId = target.value != null ? target.value : "";
                factoryDeliveryHistoryExpanded = false;
                playPanelClick(1.0F);
                return true;
            case OPEN_CONTROLS:
                playPanelClick(1.0F);
                return openSafetyClutchControls(target.value);
            case TOGGLE_ENABLED: {
                playPanelClick(1.0F);
                // Changes a copy of the current settings and sends the whole object; the copy may
                // be null, and it is passed to the send helper unchanged.
                SafetyClutchSettings settings = copySafetyClutchSettings(target.value);
                if (settings != null) settings.setEnabled(!settings.isEnabled());
                return sendSafetyClutchSettings(target.value, settings);
            }
            case CYCLE_MODE: {
                playPanelClick(1.0F);
                SafetyClutchSettings settings = copySafetyClutchSettings(target.value);
                if (settings != null) settings.cycleMode();
                return sendSafetyClutchSettings(target.value, settings);
            }
            case MANUAL_RESET:
                playPanelClick(0.9F);
                return sendSafetyClutchAction(target.value, SafetyClutchConfigPacket.Action.MANUAL_RESET);
            case MANUAL_TRIP:
                playPanelClick(0.9F);
                return sendSafetyClutchAction(target.value, SafetyClutchConfigPacket.Action.MANUAL_TRIP);
            case SELECT_TRANSMISSION:
                factorySelectedClutchId = target.value != null ? target.value : "";
                factoryDeliveryHistoryExpanded = false;
                playPanelClick(1.0F);
                return true;
            case SELECT_LOAD_BALANCER:
                factorySelectedClutchId = target.value != null ? target.value : "";
                factoryDeliveryHistoryExpanded = false;
                playPanelClick(1.0F);
                return true;
            case SELECT_MINI_DISPLAY:
                factorySelectedClutchId = target.value != null ? target.value : "";
                factoryDeliveryHistoryExpanded = false;
                playPanelClick(1.0F);
                return true;
            case SELECT_FREIGHT:
                factorySelectedClutchId = target.value != null ? target.value : "";
                factoryDeliveryHistoryExpanded = false;
                playPanelClick(1.0F);
                return true;
            case SELECT_FLYWHEEL:
                factorySelectedClutchId = target.value != null ? target.value : "";
                factoryDeliveryHistoryExpanded = false;
                playPanelClick(1.0F);
                return true;
            // Flips whether discharge is armed on a copy before sending it.
            case TOGGLE_FLYWHEEL_ARMED: {
                playPanelClick(1.0F);
                KineticFlywheelSettings settings = copyKineticFlywheelSettings(target.value);
                if (settings != null) settings.setDischargeArmed(!settings.isDischargeArmed());
                return sendKineticFlywheelSettings(target.value, settings);
            }
            case FLYWHEEL_FORCE_PARK:
                playPanelClick(0.90F);
                return sendKineticFlywheelAction(target.value, KineticFlywheelConfigPacket.Action.FORCE_PARK);
            case FLYWHEEL_RELEASE:
                playPanelClick(1.05F);
                return sendKineticFlywheelAction(target.value, KineticFlywheelConfigPacket.Action.RELEASE);
            case FLYWHEEL_LOW_RESERVE_DOWN: {
                playPanelClick(0.95F);
                KineticFlywheelSettings settings = copyKineticFlywheelSettings(target.value);
                // Steps the low-reserve percentage by 5; any clamping is left to the settings
                // setter.
                if (settings != null) settings.setLowReservePct(settings.getLowReservePct() - 5.0F);
                return sendKineticFlywheelSettings(target.value, settings);
            }
            case FLYWHEEL_LOW_RESERVE_UP: {
                playPanelClick(1.05F);
                KineticFlywheelSettings settings = copyKineticFlywheelSettings(target.value);
                if (settings != null) settings.setLowReservePct(settings.getLowReservePct() + 5.0F);
                return sendKineticFlywheelSettings(target.value, settings);
            }
            // A local toggle only; nothing is sent, and the pitch rises on open and falls on
            // close.
            case TOGGLE_DELIVERY_HISTORY:
                factoryDeliveryHistoryExpanded = !factoryDeliveryHistoryExpanded;
                playPanelClick(factoryDeliveryHistoryExpanded ? 1.05F : 0.95F);
                return true;
            case OPEN_TRANSMISSION_CONTROLS:
                playPanelClick(1.0F);
                return openAutoTransmissionControls(target.value);
            case TOGGLE_TRANSMISSION_ENABLED: {
                playPanelClick(1.0F);
                AutoTransmissionClutchSettings settings = copyTransmissionSettings(target.value);
                if (settings != null) settings.setEnabled(!settings.isEnabled());
                return sendTransmissionSettings(target.value, settings);
            }
            case CYCLE_TRANSMISSION_LIMIT_MODE: {
                playPanelClick(1.0F);
                AutoTransmissionClutchSettings settings = copyTransmissionSettings(target.value);
                if (settings != null) settings.cycleLimitMode();
                return sendTransmissionSettings(target.value, settings);
            }
            case OPEN_LOAD_BALANCER_CONTROLS:
                playPanelClick(1.0F);
                return openLoadBalancerControls(target.value);
            case TOGGLE_LOAD_BALANCER_ENABLED: {
                playPanelClick(1.0F);
                LoadBalancerSettings settings = copyLoadBalancerSettings(target.value);
                if (settings != null) settings.setEnabled(!settings.isEnabled());
                return sendLoadBalancerSettings(target.value, settings);
            }
            case CYCLE_LOAD_BALANCER_LIMIT_MODE: {
                playPanelClick(1.0F);
                LoadBalancerSettings settings = copyLoadBalancerSettings(target.value);
                if (settings != null) settings.cycleLimitMode();
                return sendLoadBalancerSettings(target.value, settings);
            }
            case CYCLE_LOAD_BALANCER_SHARING_MODE: {
                playPanelClick(1.0F);
                LoadBalancerSettings settings = copyLoadBalancerSettings(target.value);
                if (settings != null) settings.cycleSharingMode();
                return sendLoadBalancerSettings(target.value, settings);
            }
            case OPEN_MINI_DISPLAY_CONTROLS:
                playPanelClick(1.0F);
                return openMiniDisplayControls(target.value);
            case CYCLE_MINI_DISPLAY_SOURCE_MODE: {
                playPanelClick(1.0F);
                MiniDisplaySettings settings = copyMiniDisplaySettings(target.value);
                if (settings != null) settings.cycleSourceMode();
                return sendMiniDisplaySettings(target.value, settings);
            }
            case TOGGLE_MINI_DISPLAY_LIT: {
                playPanelClick(1.0F);
                MiniDisplaySettings settings = copyMiniDisplaySettings(target.value);
                if (settings != null) settings.setLit(!settings.isLit());
                return sendMiniDisplaySettings(target.value, settings);
            }
            case TOGGLE_MINI_DISPLAY_LABELS: {
                playPanelClick(1.0F);
                MiniDisplaySettings settings = copyMiniDisplaySettings(target.value);
                if (settings != null) settings.setShowLabels(!settings.isShowLabels());
                return sendMiniDisplaySettings(target.value, settings);
            }
            case HIDE_DONE_ORDERS:
                playPanelClick(0.95F);
                return sendFactoryFreightAction(target.value, DeliveryOrderAction.HIDE_COMPLETED);
            case SHOW_HIDDEN_ORDERS:
                playPanelClick(1.0F);
                return sendFactoryFreightAction(target.value, DeliveryOrderAction.SHOW_HIDDEN);
            case RESET_DONE_ORDERS:
                playPanelClick(0.90F);
                return sendFactoryFreightAction(target.value, DeliveryOrderAction.RESET_COMPLETED);
            // Actions with no case fall out of the switch, and the loop goes on to targets
            // beneath.
            default:
                break;
            }
        }
        // Reached when no target contains the point, so the event can go to other handlers.
        return false;
    }

    /**
     * Scrolls the combined factory list by whole rows; returns false off the factory page, outside
     * the graph area or when everything already fits.
     */
    private boolean handleFactoryPageScroll(double mouseX, double mouseY, double delta) {
        if (!isFactoryPage()) {
            return false;
        }
        // Half-open bounds check against the graph area, like the click targets.
        if (mouseX < graphLeft || mouseX >= graphLeft + graphWidth
                || mouseY < graphTop || mouseY >= graphTop + graphHeight) {
            return false;
        }

        List<StatsDisplayPanelBE.SafetyClutchLink> clutchLinks = getFactoryClutchLinks();
        List<StatsDisplayPanelBE.KineticFlywheelLink> flywheelLinks = getFactoryFlywheelLinks();
        List<StatsDisplayPanelBE.AutoTransmissionClutchLink> transmissionLinks = getFactoryTransmissionLinks();
        List<StatsDisplayPanelBE.LoadBalancerLink> loadBalancerLinks = getFactoryLoadBalancerLinks();
        List<StatsDisplayPanelBE.MiniDisplayLink> miniDisplayLinks = getFactoryMiniDisplayLinks();
        List<FactoryFreightEntry> freightEntries = getFactoryFreightEntries(getFactoryManifestLinks(), getFactoryTrainStationLinks());
        // Each row is 22 pixels after a 24-pixel header, with at least one row; e.g. graphHeight
        // 200 gives 176/22 = 8 visible rows.
        int visibleRows = Math.max(1, (graphHeight - 24) / 22);
        int totalRows = getFactoryListRowCount(clutchLinks, flywheelLinks, transmissionLinks, loadBalancerLinks, miniDisplayLinks, freightEntries);
        // With 12 rows and 8 visible, maxScroll is 4, so the first row shown can be 0..4.
        int maxScroll = Math.max(0, totalRows - visibleRows);
        // Returning false when nothing can scroll leaves the wheel event free for other handlers.
        if (maxScroll <= 0) {
            return false;
        }

        // Positive delta scrolls up, toward row 0; the int cast truncates, so deltas under 1 in
        // size do not move the list.
        factoryClutchScroll = Math.max(0, Math.min(factoryClutchScroll - (int) delta, maxScroll));
        return true;
    }

    /**
     * Counts goals the train already meets or exceeds; an empty goal map gives 0.
     */
    private int countCompletedManifestGoals(Map<FreightManifestResourceKey, Integer> goals, TrainCargoSnapshot train) {
        int complete = 0;
        for (Map.Entry<FreightManifestResourceKey, Integer> goal : goals.entrySet()) {
            // One lookup per goal key; train amounts for other keys do not matter.
            if (train.getAmount(goal.getKey()) >= goal.getValue()) {
                complete++;
            }
        }
        return complete;
    }

    /**
     * Gives out moved cargo across lines in order, so two lines for the same resource never count
     * the same units twice.
     */
    private List<ManifestProgressLine> buildManifestProgressLines(List<FreightManifestLine> lines, FreightStationCargoView cargo) {
        List<ManifestProgressLine> progress = new ArrayList<>();
        // Copies into new maps so taking from them here leaves the cargo view unchanged;
        // LinkedHashMap keeps the source order.
        Map<FreightManifestResourceKey, Integer> stationAvailable = new LinkedHashMap<>(cargo.getMovedToStation().getAmounts());
        Map<FreightManifestResourceKey, Integer> trainAvailable = new LinkedHashMap<>(cargo.getMovedToTrain().getAmounts());
        for (FreightManifestLine line : lines) {
            FreightManifestResourceKey key = line.getResourceKey();
            if (key == null || !line.hasSelection() || line.getAmount() <= 0) {
                progress.add(new ManifestProgressLine(line, 0, false));
                continue;
            }

            // UNLOAD lines draw on cargo moved to the station; any other operation draws on cargo
            // moved to the train.
            Map<FreightManifestResourceKey, Integer> source = line.getOperation() == ManifestOperation.UNLOAD
                ? stationAvailable
                : trainAvailable;
            int available = source.getOrDefault(key, 0);
            // Greedy allocation: with 10 units available and two UNLOAD lines of 8, the first gets
            // 8 and the second gets the remaining 2.
            int satisfied = Math.min(available, line.getAmount());
            if (satisfied > 0) {
                // Takes only what was used, so later lines for the same key see what is left.
                source.put(key, available - satisfied);
            }
            // Valid lines keep their progress even when it is 0, unlike the invalid lines above.
            progress.add(new ManifestProgressLine(line, satisfied, true));
        }
        return progress;
    }

    /**
     * Fluid amounts get an mB suffix, e.g. 1000 becomes "1000mB"; item amounts are plain numbers
     * such as "64".
     */
    private String formatManifestAmount(FreightManifestLine line) {
        return line.getAmount() + (line.getCargoKind() == ManifestCargoKind.FLUID ? "mB" : "");
    }
}
