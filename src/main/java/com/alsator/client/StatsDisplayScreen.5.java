/*
 * Drives the client screen of a stats display panel: it hit-tests and draws tooltips for the
 * right-side channel list and resolves which source page is being viewed. It maps that page to its
 * source family and capabilities, and runs the flow meter "Alarm & Redstone" controls. The flow
 * meter state lives in the fmTrigger* fields, which are loaded once per source page and then
 * edited locally. Each edit goes out to the server: to the meter itself, to the panel's redstone
 * settings, or as an alert on the flow-rate channel. Toggles call rebuildWidgets so that buttons
 * are re-created with their active flags matching the new field values, and text drafts are kept
 * as strings so typed values survive that rebuild.
 */
package com.alsator.client;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.CustomScreenSourceFamilyCatalog;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.display.StatsDisplaySettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {
    /**
     * Block entity whose settings, source registry, redstone fields and channels this screen reads
     * and writes directly.
     */
    private final StatsDisplayPanelBE panel;

    private StatsDisplaySettings.GraphType viewType;
    /**
     * Index into the filtered channel list; -1 means no channel is focused, which
     * isSpecializedFlowMeterView requires.
     */
    private int selectedTab;
    /**
     * Scroll offset and geometry of the visible channel list; the tooltip hit-test maps a mouse Y
     * to scroll + (mouseY - top) / rowH.
     */
    private int optionPanelChannelScroll;
    private int channelListTop;
    private int channelListRowH;
    private int channelListVisibleRows;
    /**
     * Index into sourceIds; getCurrentSourcePageKey treats an out-of-range value as no source
     * page.
     */
    private int selectedSource;
    private List<String> sourceIds;
    private boolean sourceDropdownOpen;
    private boolean signalDropdownOpen;
    private boolean redstoneConfigOpen;
    /**
     * Bounds of the right-hand option panel, shared by widget layout and the flow meter panel
     * rendering.
     */
    private int optionPanelLeft;
    private int optionPanelTop;
    private int optionPanelWidth;
    private int optionPanelHeight;
    private String redstoneValueInput;
    private EditBox fmTriggerThresholdInput;
    /**
     * Text drafts outlive their EditBox widgets, which are recreated on every rebuild and
     * re-seeded from these strings.
     */
    private String fmTriggerThresholdDraft = "";
    /**
     * Source page the fmTrigger* fields were last loaded for; reloading happens only when the page
     * changes, so local edits are not overwritten on each frame.
     */
    private String fmTriggerLoadedSourceId;
    private boolean fmTriggerRedstone;
    private boolean fmTriggerAlarm;
    /**
     * 0 fires while flowing, 1 fires on an entered amount; any other value is sent as 0 to the
     * meter.
     */
    private int fmTriggerMode;
    private boolean fmTriggerAbove = true;
    private EditBox stockpileBelowInput;
    private EditBox stockpileAboveInput;
    private String stockpileBelowDraft = "";
    private String stockpileAboveDraft = "";

    private int BORDER, GRAPH_BG;
    private int TEXT, DIM;
    private int ACCENT, WARN;
    private RightPanelTab selectedRightPanelTab;

    private enum RightPanelTab {
        DATA("Data", "Data"),
        TOOLS("Tools", "Tools");

        private final String label;
        private final String title;

        RightPanelTab(String label, String title) {
            this.label = label;
            this.title = title;
        }
    }

    private void addStockpileThresholdWidgets(int left, int top, int width) {
        // Each box gets half the width minus the 4 px gap, never below 40; for example, width 100
        // gives two 48 px boxes, the second at left + 52.
        int halfWidth = Math.max(40, (width - 4) / 2);
        int row = top + 12;
        stockpileBelowInput = new EditBox(font, left, row, halfWidth, 16, Component.literal("Off below"));
        // Only digit strings are accepted, so later parsing sees either an empty string or digits.
        stockpileBelowInput.setFilter(value -> value.isEmpty() || value.matches("[0-9]*"));
        stockpileBelowInput.setValue(stockpileBelowDraft);
        // The responder copies every edit into the draft so the value persists when widgets are
        // rebuilt.
        stockpileBelowInput.setResponder(value -> stockpileBelowDraft = value);
        stockpileBelowInput.setHint(Component.literal("Off below"));
        addRenderableWidget(stockpileBelowInput);
        stockpileAboveInput = new EditBox(font, left + halfWidth + 4, row, halfWidth, 16, Component.literal("On above"));
        stockpileAboveInput.setFilter(value -> value.isEmpty() || value.matches("[0-9]*"));
        stockpileAboveInput.setValue(stockpileAboveDraft);
        stockpileAboveInput.setResponder(value -> stockpileAboveDraft = value);
        stockpileAboveInput.setHint(Component.literal("On above"));
        addRenderableWidget(stockpileAboveInput);
        addPanelButton(left, row + 20, width, 16, Component.literal("Apply Thresholds"), button -> applyStockpileThresholds());
    }

    private void renderChannelRowTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // The tooltip is shown only on the Data tab, with no dropdown or redstone config overlay
        // open, and only when rows are actually visible.
        if (!shouldShowChartControls() || channelListVisibleRows <= 0 || selectedRightPanelTab != RightPanelTab.DATA
                || redstoneConfigOpen || sourceDropdownOpen || signalDropdownOpen) return;
        int left = optionPanelLeft + 6;
        int width = optionPanelWidth - 12;
        int top = channelListTop;
        int height = channelListVisibleRows * channelListRowH;
        // The right edge is inclusive and the bottom edge exclusive, so the row computed below is
        // always in range 0 to visibleRows - 1.
        if (mouseX < left || mouseX > left + width || mouseY < top || mouseY >= top + height) return;
        // For example, top 50, row height 12 and mouseY 75 give row 2, so the channel at scroll +
        // 2 is described.
        int row = (mouseY - top) / channelListRowH;
        int index = optionPanelChannelScroll + row;
        List<StatsDisplayPanelBE.DataChannel> filtered = getFilteredChannels();
        if (index < 0 || index >= filtered.size()) return;

        StatsDisplayPanelBE.DataChannel channel = filtered.get(index);
        PanelCapabilities.ChannelKind kind = PanelCapabilities.classify(channel);
        TimeSeriesStore store = channel.getStore();
        boolean hasMetric = store != null && store.getMetricType() != null;

        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(channel.getLabel()).withStyle(style -> style.withColor(ACCENT)));
        String typeText = "Type: " + kind.getLabel() + (hasMetric ? "  (" + store.getMetricType().getDisplayName() + ")" : "");
        lines.add(Component.literal(typeText).withStyle(style -> style.withColor(0xAAAAAA)));

        // Priority: the latest numeric sample formatted by its metric type, else the last text
        // truncated to 140, else a waiting notice.
        if (store != null && store.getSampleCount() > 0 && hasMetric) {
            lines.add(Component.literal("Now: " + store.getMetricType().formatValue(store.getLatestValue())).withStyle(style -> style.withColor(TEXT & 0xFFFFFF)));
        } else if (channel.getLastText() != null && !channel.getLastText().isEmpty()) {
            lines.add(Component.literal("Text: " + truncate(channel.getLastText(), 140)).withStyle(style -> style.withColor(TEXT & 0xFFFFFF)));
        } else {
            lines.add(Component.literal("Waiting for data").withStyle(style -> style.withColor(0x888888)));
        }

        if (channel.isAlertEnabled()) {
            // Formatting the threshold with the metric formatter keeps it in the same units as the
            // "Now" line; without a metric the raw float is printed.
            String thr = hasMetric
                    ? store.getMetricType().formatValue(channel.getAlertThreshold())
                    : String.valueOf(channel.getAlertThreshold());
            String alertText = (channel.isAlertTriggered() ? "⚠ Alert tripped " : "Alert armed ")
                    + (channel.isAlertAbove() ? "≥ " : "≤ ") + thr;
            lines.add(Component.literal(alertText).withStyle(style -> style.withColor(channel.isAlertTriggered() ? 0xE3A43B : 0x7F9F7F)));
        }

        lines.add(Component.literal("Click to inspect this signal").withStyle(style -> style.withColor(0x888888)));
        g.renderTooltip(font, lines, Optional.empty(), mouseX, mouseY);
    }

    private int optionPanelAccent() {
        return switch (selectedRightPanelTab) {
            case DATA -> TEXT;
            case TOOLS -> WARN;
        };
    }

    private PanelCapabilities.ChannelKind focusedChannelKind(List<StatsDisplayPanelBE.DataChannel> filtered) {
        // Returns null when selectedTab is -1 or past the end of the list.
        if (selectedTab < 0 || filtered == null || selectedTab >= filtered.size()) return null;
        return PanelCapabilities.classify(filtered.get(selectedTab));
    }

    private PanelCapabilities.SourceCapabilities currentSourceCapabilities(List<StatsDisplayPanelBE.DataChannel> filtered) {
        // family stays null when the page is home, grouped or missing from the registry; resolve
        // is still called with the channel list.
        SourceFamilyDefinition family = null;
        String sourceId = getCurrentSourcePageId();
        if (sourceId != null && !sourceId.isEmpty()) {
            SourceConfig sc = panel.getSourceRegistry().get(sourceId);
            if (sc != null) family = CustomScreenSourceFamilyCatalog.familyForSourceType(sc.getSourceType());
        }
        return PanelCapabilities.resolve(family, filtered);
    }

    private boolean isSpecializedFlowMeterView() {
        // True only when no channel is focused, the panel is in specialized mode, and the page's
        // source type maps to the "fluid.flow_meter" family.
        if (selectedTab != -1
                || panel.getSettings().getDisplayMode() != StatsDisplaySettings.DisplayMode.SPECIALIZED) return false;
        String sourceId = getCurrentSourcePageId();
        if (sourceId == null || sourceId.isEmpty()) return false;
        SourceConfig sc = panel.getSourceRegistry().get(sourceId);
        if (sc == null) return false;
        SourceFamilyDefinition family = CustomScreenSourceFamilyCatalog.familyForSourceType(sc.getSourceType());
        return "fluid.flow_meter".equals(family.getFamilyId());
    }

    private com.alsator.blockentity.FlowMeterBE getLinkedFlowMeter() {
        String sourceId = getCurrentSourcePageId();
        if (sourceId == null || sourceId.isEmpty()) return null;
        SourceConfig sc = panel.getSourceRegistry().get(sourceId);
        if (sc == null || sc.getSourcePos() == null) return null;
        if (minecraft == null || minecraft.level == null) return null;
        // Reads the block entity at the source position in the client level; any missing link, or
        // a block that is not a FlowMeterBE, yields null.
        return minecraft.level.getBlockEntity(sc.getSourcePos())
                instanceof com.alsator.blockentity.FlowMeterBE fm ? fm : null;
    }

    private StatsDisplayPanelBE.DataChannel getFlowRateChannel() {
        // Returns the first match in filtered-list order, identified only by the id suffix.
        for (StatsDisplayPanelBE.DataChannel ch : getFilteredChannels()) {
            String id = ch.getId();
            if (id != null && id.endsWith("_auto_flow_rate_mbt")) return ch;
        }
        return null;
    }

    private void loadFlowMeterTriggerState() {
        String sourceId = getCurrentSourcePageId();
        // Objects.equals also treats two null page ids as equal, so a page with no source loads
        // defaults once.
        if (Objects.equals(fmTriggerLoadedSourceId, sourceId)) return;
        fmTriggerLoadedSourceId = sourceId;
        com.alsator.blockentity.FlowMeterBE fm = getLinkedFlowMeter();
        StatsDisplayPanelBE.DataChannel rate = getFlowRateChannel();
        // Without a loaded meter the defaults are redstone off, mode 0, direction above and
        // threshold "0".
        fmTriggerRedstone = fm != null && fm.isTriggerEnabled();
        fmTriggerMode = fm != null && fm.getTriggerMode() == 1 ? 1 : 0;
        fmTriggerAbove = fm == null || fm.isTriggerAbove();
        fmTriggerThresholdDraft = String.valueOf(fm != null ? fm.getTriggerThresholdMb() : 0);
        // The alarm flag is read from the rate channel's alert, not from the meter.
        fmTriggerAlarm = rate != null && rate.isAlertEnabled();
    }

    private int fmThresholdValue() {
        // Anything other than one or more digits counts as 0, as does a digit string too large for
        // int, such as "99999999999", through the caught exception.
        if (fmTriggerThresholdDraft == null || !fmTriggerThresholdDraft.matches("[0-9]+")) return 0;
        try { return Integer.parseInt(fmTriggerThresholdDraft); } catch (NumberFormatException e) { return 0; }
    }

    /** Pushes the trigger settings to the linked flow meter. */
    private void sendFlowMeterPipe() {
        // Does nothing while the meter is not loaded; the mode is clamped to 0 or 1 and the
        // threshold to zero or more before sending.
        com.alsator.blockentity.FlowMeterBE fm = getLinkedFlowMeter();
        if (fm == null) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.alsator.network.FlowMeterTriggerPacket(fm.getBlockPos(),
                        fmTriggerRedstone, fmTriggerMode == 1 ? 1 : 0,
                        Math.max(0, fmThresholdValue()), fmTriggerAbove));
    }

    /** Drives the panel's redstone output from the flow-rate channel: threshold 1 while flowing, else the entered amount. */
    private void sendFlowMeterPanelRedstone() {
        StatsDisplayPanelBE.DataChannel rate = getFlowRateChannel();
        if (rate == null) return;
        // Flowing mode ignores the stored threshold and direction and uses 1 and above; amount
        // mode uses the entered value and chosen direction.
        boolean flowing = fmTriggerMode != 1;
        float threshold = flowing ? 1f : Math.max(0, fmThresholdValue());
        boolean above = flowing || fmTriggerAbove;
        // All panel redstone fields are set before sendRedstonePacket, which is called last.
        panel.setRedstoneChannelId(rate.getId());
        panel.setRedstoneMode(0);
        panel.setRedstoneThreshold(threshold);
        panel.setRedstoneAbove(above);
        panel.setRedstoneEnabled(fmTriggerRedstone);
        sendRedstonePacket();
    }

    /** Alarm: an alert tied to the flow-rate channel. */
    private void sendFlowMeterAlarm() {
        StatsDisplayPanelBE.DataChannel rate = getFlowRateChannel();
        if (rate == null) return;
        // Uses the same threshold and direction mapping as the panel redstone, so alarm and
        // redstone fire on the same condition.
        boolean flowing = fmTriggerMode != 1;
        rate.setAlertThreshold(flowing ? 1f : Math.max(0, fmThresholdValue()));
        rate.setAlertAbove(flowing || fmTriggerAbove);
        rate.setAlertEnabled(fmTriggerAlarm);
        sendAlertPacket(rate);
    }

    private void onFlowMeterConditionChanged() {
        // Condition edits are pushed only for outputs that are switched on; switching an output
        // off goes through the toggle buttons, which send regardless.
        if (fmTriggerRedstone) {
            sendFlowMeterPipe();
            sendFlowMeterPanelRedstone();
        }
        if (fmTriggerAlarm) sendFlowMeterAlarm();
    }

    private void adjustFmThreshold(boolean increase) {
        // The value is clamped at zero, so decreasing "0" stays "0".
        fmTriggerThresholdDraft = String.valueOf(Math.max(0, fmThresholdValue() + (increase ? 1 : -1)));
        if (fmTriggerThresholdInput != null) fmTriggerThresholdInput.setValue(fmTriggerThresholdDraft);
        onFlowMeterConditionChanged();
    }

    private void addFlowMeterTriggerWidgets() {
        // Cleared first so that, in flowing mode, adjustFmThreshold finds no stale box from a
        // previous build.
        fmTriggerThresholdInput = null;
        loadFlowMeterTriggerState();
        int left = optionPanelLeft;
        int top = optionPanelTop;
        int width = optionPanelWidth;
        int innerLeft = left + 6;
        int innerWidth = width - 12;
        int half = (innerWidth - 4) / 2;
        boolean amountMode = fmTriggerMode == 1;

        int cy = top + 48;
        Button flowing = Button.builder(Component.literal("Flowing"), b -> {
            fmTriggerMode = 0; onFlowMeterConditionChanged(); rebuildWidgets();
        }).bounds(innerLeft, cy, half, 16).build();
        // Only the option not currently chosen is active, so the disabled button marks the current
        // mode; the direction buttons follow the same pattern.
        flowing.active = amountMode;
        addRenderableWidget(flowing);
        Button amount = Button.builder(Component.literal("Amount"), b -> {
            fmTriggerMode = 1; onFlowMeterConditionChanged(); rebuildWidgets();
        }).bounds(innerLeft + half + 4, cy, half, 16).build();
        amount.active = !amountMode;
        addRenderableWidget(amount);
        cy += 22;

        // Amount mode adds a threshold row (22 px) and a direction row (24 px); flowing mode only
        // adds a 4 px gap before the toggles.
        if (amountMode) {
            fmTriggerThresholdInput = new EditBox(font, innerLeft, cy, half, 16, Component.literal("mB/t"));
            fmTriggerThresholdInput.setFilter(value -> value.isEmpty() || value.matches("[0-9]*"));
            fmTriggerThresholdInput.setValue(fmTriggerThresholdDraft);
            // Each keystroke updates the draft and resends the enabled outputs.
            fmTriggerThresholdInput.setResponder(value -> {
                fmTriggerThresholdDraft = value;
                onFlowMeterConditionChanged();
            });
            addRenderableWidget(fmTriggerThresholdInput);
            addRenderableWidget(Button.builder(Component.literal("▲"), b -> adjustFmThreshold(true))
                    .bounds(innerLeft + half + 4, cy, 18, 16).build());
            addRenderableWidget(Button.builder(Component.literal("▼"), b -> adjustFmThreshold(false))
                    .bounds(innerLeft + half + 24, cy, 18, 16).build());
            cy += 22;

            Button above = Button.builder(Component.literal("Above ↑"), b -> {
                fmTriggerAbove = true; onFlowMeterConditionChanged(); rebuildWidgets();
            }).bounds(innerLeft, cy, half, 16).build();
            above.active = !fmTriggerAbove;
            addRenderableWidget(above);
            Button below = Button.builder(Component.literal("Below ↓"), b -> {
                fmTriggerAbove = false; onFlowMeterConditionChanged(); rebuildWidgets();
            }).bounds(innerLeft + half + 4, cy, half, 16).build();
            below.active = fmTriggerAbove;
            addRenderableWidget(below);
            cy += 24;
        } else {
            cy += 4;
        }

        addRenderableWidget(Button.builder(Component.literal(fmTriggerRedstone ? "⚡ Redstone: On" : "⚡ Redstone: Off"), b -> {
            // Both the meter and the panel are sent the new state whether it is on or off, so
            // switching off also reaches the server.
            fmTriggerRedstone = !fmTriggerRedstone;
            sendFlowMeterPipe();
            sendFlowMeterPanelRedstone();
            rebuildWidgets();
        }).bounds(innerLeft, cy, innerWidth, 16).build());
        cy += 20;
        addRenderableWidget(Button.builder(Component.literal(fmTriggerAlarm ? "⚠ Alarm: On" : "⚠ Alarm: Off"), b -> {
            // The alert is sent after flipping the flag, so the rate channel's alert is switched
            // off as well as on.
            fmTriggerAlarm = !fmTriggerAlarm;
            sendFlowMeterAlarm();
            rebuildWidgets();
        }).bounds(innerLeft, cy, innerWidth, 16).build());
    }

    private void renderFlowMeterTriggerPanel(GuiGraphics g) {
        // Skipped until the option panel has a positive size.
        if (optionPanelWidth <= 0 || optionPanelHeight <= 0) return;
        // Loads state here too, so the text shown matches the current page even if render runs
        // before the widgets are rebuilt.
        loadFlowMeterTriggerState();
        int left = optionPanelLeft;
        int top = optionPanelTop;
        int width = optionPanelWidth;
        int height = optionPanelHeight;
        g.fill(left, top, left + width, top + height, GRAPH_BG);
        border(g, left, top, width, height, BORDER);
        // Draws a 2 px strip in the WARN colour along the top edge.
        g.fill(left + 1, top + 1, left + width - 1, top + 3, WARN);
        g.drawString(font, "Alarm & Redstone", left + 6, top + 24, TEXT);
        g.drawString(font, truncate(fmTriggerMode == 1 ? "Fire on flow amount" : "Fire while flowing", width - 12), left + 6, top + 34, DIM);

        com.alsator.blockentity.FlowMeterBE fm = getLinkedFlowMeter();
        if (fm != null) {
            int rate = fm.getFlowRateMbPerTick();
            boolean active = fm.getEmittedRedstone() > 0;
            // The status lines are anchored to the panel's bottom: flow rate at height - 26 and
            // signal at height - 14.
            g.drawString(font, truncate("Flow now: " + rate + " mB/t", width - 12), left + 6, top + height - 26, DIM);
            g.drawString(font, active ? "Signal: ON" : "Signal: off", left + 6, top + height - 14, active ? 0xFF40D080 : DIM);
        } else {
            g.drawString(font, truncate("Flow meter not loaded", width - 12), left + 6, top + height - 14, DIM);
        }
    }

    private void toggleRedstoneConfigPanel() {
        // Always switches to the Tools tab; when closing an open panel, the typed threshold is
        // applied before the flag flips.
        selectedRightPanelTab = RightPanelTab.TOOLS;
        if (redstoneConfigOpen) applyRedstoneThreshold();
        redstoneConfigOpen = !redstoneConfigOpen;
        redstoneValueInput = "";
        rebuildWidgets();
    }

    private String getConfiguredPreferredSourceId() {
        // An unset id, or one no longer in the registry, is returned as "", which the status label
        // shows as all visible sources.
        String preferredSourceId = panel.getSettings().getPreferredSourceId();
        if (preferredSourceId != null && !preferredSourceId.isEmpty() && panel.getSourceRegistry().containsKey(preferredSourceId)) {
            return preferredSourceId;
        }
        return "";
    }

    private void setConfiguredPreferredSourceId(String sourceId) {
        // Unknown ids become "", and an unchanged value returns early, skipping the settings
        // change and the rebuild.
        String resolvedSourceId = sourceId != null && !sourceId.isEmpty() && panel.getSourceRegistry().containsKey(sourceId) ? sourceId : "";
        if (Objects.equals(resolvedSourceId, panel.getSettings().getPreferredSourceId())) return;
        panel.getSettings().setPreferredSourceId(resolvedSourceId);
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    private String getConfiguredPreferredSourceStatusLabel() {
        String preferredSourceId = getConfiguredPreferredSourceId();
        return preferredSourceId.isEmpty() ? "Cycle focus: All visible sources" : "Cycle focus: " + sourceLabel(preferredSourceId);
    }

    private String getCurrentSourcePageKey() {
        // Null when the page is not a normal source page or selectedSource is out of range.
        return isNormalSourcePage() && selectedSource >= 0 && selectedSource < sourceIds.size() ? sourceIds.get(selectedSource) : null;
    }

    private String getCurrentSourcePageId() {
        String pageKey = getCurrentSourcePageKey();
        // Grouped page keys also become null, so callers get only an id that may be looked up in
        // the source registry.
        return pageKey == null || isGroupedSourcePage(pageKey) ? null : pageKey;
    }

    private String getViewedSourceStatusLabel() {
        String pageKey = getCurrentSourcePageKey();
        if (pageKey != null) return "Viewing now: " + sourceLabel(pageKey);
        return "Viewing now: " + getCurrentPageTitle();
    }

    private String getCurrentPageTitle() {
        // The first matching test wins, so special pages take priority over view type, which takes
        // priority over the source label; the last fallback is the panel's no-data source type, or
        // "Stats Display" when that is empty.
        return isHomePage() ? "Home"
                : isVehicleSettingsPage() ? "Vehicle Settings"
                : isFlightDeckPage() ? "Flight Deck"
                : isGuidancePage() ? "Aeroline Director"
                : isFactoryPage() ? "Factory Controls"
                : isInventoryStatusPage() ? "Inventory Status"
                : isFactoryStatusPage() ? "Factory Status"
                : isPowerPage() ? "StatsPower"
                : isTrainPage() ? "Train Map"
                : viewType == StatsDisplaySettings.GraphType.TOPOLOGY ? "Network Topology"
                : viewType == StatsDisplaySettings.GraphType.EFFICIENCY ? "Efficiency Analysis"
                : getCurrentSourcePageKey() != null ? sourceLabel(getCurrentSourcePageKey())
                : panel.getNoDataSourceType().isEmpty() ? "Stats Display" : panel.getNoDataSourceType();
    }

}
