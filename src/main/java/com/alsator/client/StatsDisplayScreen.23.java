/*
 * Client-only screen that edits a stats display panel's settings from a home page where the player
 * picks sources, channels and the graph output. Each home action follows the same path: it changes
 * values in panel.getSettings() (channel hidden flags, preferred source id, dashboard main channel
 * id, display mode, graph type), then calls applyPanelSettingsChange and rebuildWidgets so the
 * widgets match the new state. Custom-drawn home buttons record clipped HomeClickTarget rectangles
 * in homeClickTargets, and HomeClickTarget.contains can hit-test a point against them. Channel ids
 * are parsed back to source ids, so hiding a source can also clear settings that point at it.
 * Helpers near the end sort and summarise train map data for preview lists.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.renderer.SpecializedPanelRenderer;
import com.alsator.train.TrainMapData;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Block entity whose settings every home action reads and changes.
     */
    private final StatsDisplayPanelBE panel;

    /**
     * Colour for active button labels and the inspector title; DIM, ACCENT and WARN below colour
     * secondary text, headings and borders, and alert text.
     */
    private int TEXT;

    private int DIM;
    private int ACCENT;
    private int WARN;

    /**
     * Button backgrounds: TAB_SEL when active, TAB_HOVER when hovered and enabled, TAB_BG
     * otherwise.
     */
    private int TAB_SEL;
    private int TAB_BG;
    private int TAB_HOVER;

    // ════════════════════════════════════════
    // State
    // ════════════════════════════════════════
    private StatsDisplaySettings.GraphType viewType;
    /**
     * Index into sourceIds, as looked up by openHomeInspectOutput; selectedTab is the channel tab
     * on the chosen source page.
     */
    private int selectedTab = 0;
    private int selectedSource = 0;
    private List<String> sourceIds;
    /**
     * Panel and graph area geometry; addHomeOutputButtons lays out its button rows inside it.
     */
    private int panelTop, panelHeight, graphLeft, graphWidth;
    /**
     * Home output modes, each with a display label; the mode decides which home features (cycling,
     * auto-scale, prediction, instrument look) apply.
     */
    private enum HomeOutputMode {
        SINGLE("Single Channel"),
        DASHBOARD("Dashboard"),
        AUTO_DASHBOARD("Auto Dashboard"),
        SPECIALIZED("Specialized"),
        AERO("Is that a ship?"),
        AEROLINE("Aeroline Director"),
        ANALOG("Instruments");

        private final String label;

        HomeOutputMode(String label) {
            this.label = label;
        }
    }

    /**
     * Clickable rectangle recorded during rendering, with the action to run and its payload (a
     * string value, an output mode or a graph type); y and h are already clipped to the visible
     * pane.
     */
    private static final class HomeClickTarget {
        private final HomeClickAction action;
        private final int x;
        private final int y;
        private final int w;
        private final int h;
        private final String value;
        private final HomeOutputMode outputMode;
        private final StatsDisplaySettings.GraphType graphType;

        private HomeClickTarget(HomeClickAction action, int x, int y, int w, int h, String value,
                                HomeOutputMode outputMode, StatsDisplaySettings.GraphType graphType) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.value = value;
            this.outputMode = outputMode;
            this.graphType = graphType;
        }

        /**
         * Bounds are half-open: with x=10 and w=20, mouseX 10 through 29.99 hits and 30 does not.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }
    }

    /**
     * Click targets rebuilt by the home renderers through addHomeClickTarget.
     */
    private final List<HomeClickTarget> homeClickTargets;

    /**
     * Checks the status graph types first (inventory, factory, train), so these open their own
     * pages whatever the output mode is; AERO and AEROLINE modes come next, and all other modes
     * jump to the page of the source being inspected.
     */
    private void openHomeInspectOutput() {
        StatsDisplaySettings.GraphType graphType = panel.getSettings().getGraphType();
        if (graphType == StatsDisplaySettings.GraphType.INVENTORY_STATUS) {
            selectInventoryStatusPage();
            return;
        }
        if (graphType == StatsDisplaySettings.GraphType.FACTORY_STATUS) {
            selectFactoryStatusPage();
            return;
        }
        if (graphType == StatsDisplaySettings.GraphType.TRAIN_MAP) {
            selectTrainPage();
            return;
        }

        switch (getHomeOutputMode()) {
            case AERO -> {
                selectFlightDeckPage();
                return;
            }
            case AEROLINE -> {
                selectGuidancePage();
                return;
            }
            default -> {
                String inspectSourceId = resolveHomeInspectSourceId();
                int sourceIndex = sourceIds.indexOf(inspectSourceId);
                // An empty id or one missing from sourceIds leaves the selection unchanged.
                if (inspectSourceId.isEmpty() || sourceIndex < 0) return;

                int desiredTab = -1;
                // A channel tab is chosen only in SINGLE mode with a non-instrument graph;
                // otherwise desiredTab stays -1 and the tab is not overwritten.
                if (getHomeOutputMode() == HomeOutputMode.SINGLE && graphType != StatsDisplaySettings.GraphType.ANALOG_GAUGE) {
                    desiredTab = resolveHomeInspectChannelIndex(inspectSourceId);
                }

                boolean sourceChanged = selectedSource != sourceIndex;
                boolean tabChanged = selectedTab != desiredTab;
                selectedSource = sourceIndex;
                // The page-scoped selection is reset after selectedSource is set and before the
                // tab is applied, so the reset cannot undo the chosen tab.
                resetPageScopedSelection();
                if (desiredTab >= 0) {
                    selectedTab = desiredTab;
                }
                ensureGuiViewTypeValid();
                rememberCurrentPageSelection();
                // Widgets are rebuilt only when the source or tab comparison differs, which avoids
                // a rebuild when the click changes nothing.
                if (sourceChanged || tabChanged) rebuildWidgets();
            }
        }
    }

    /**
     * Showing a source requires it to be live, while hiding is always allowed. Only channels whose
     * hidden flag differs from the request are toggled, because settings expose a toggle rather
     * than a setter. When hiding, the preferred source and the dashboard main channel are cleared
     * if they belong to this source. For example, hiding "mill" while the main channel is
     * "src_mill_line" clears the main channel.
     */
    private void setHomeSourceSelection(String sourceId, boolean visible) {
        if (sourceId == null || sourceId.isEmpty()) return;
        if (visible && !isSourceLive(sourceId)) return;

        List<StatsDisplayPanelBE.DataChannel> sourceChannels = getHomeSourceChannels(sourceId, true);
        if (sourceChannels.isEmpty()) return;

        // Bring every channel of this source to the requested visibility
        for (StatsDisplayPanelBE.DataChannel channel : sourceChannels) {
            boolean hidden = panel.getSettings().isChannelHidden(channel.getId());
            if (visible && hidden) {
                panel.getSettings().toggleChannelVisibility(channel.getId());
            } else if (!visible && !hidden) {
                panel.getSettings().toggleChannelVisibility(channel.getId());
            }
        }

        if (!visible) {
            if (sourceId.equals(panel.getSettings().getPreferredSourceId())) {
                panel.getSettings().setPreferredSourceId("");
            }
            String mainChannelId = panel.getSettings().getDashboardMainChannelId();
            if (!mainChannelId.isEmpty() && sourceId.equals(extractSourceIdFromChannel(mainChannelId))) {
                panel.getSettings().setDashboardMainChannelId("");
            }
        }

        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Flips the source between selected and unselected, based on isHomeSourceSelected.
     */
    private void toggleHomeSourceSelection(String sourceId) {
        setHomeSourceSelection(sourceId, !isHomeSourceSelected(sourceId));
    }

    /**
     * A source with no channels can still become primary when SpecializedPanelRenderer can render
     * it without channels (passiveLive); otherwise it must be live and have at least one channel.
     */
    private void setHomePrimarySource(String sourceId) {
        if (sourceId == null || sourceId.isEmpty()) return;

        boolean passiveLive = SpecializedPanelRenderer.canRenderSourceWithoutChannels(panel, sourceId);
        if (!isSourceLive(sourceId) && !passiveLive) return;

        List<StatsDisplayPanelBE.DataChannel> sourceChannels = getHomeSourceChannels(sourceId, true);
        if (sourceChannels.isEmpty() && !passiveLive) return;

        // Show all channels for this source
        for (StatsDisplayPanelBE.DataChannel channel : sourceChannels) {
            setHomeChannelVisible(channel.getId(), true);
        }

        panel.getSettings().setPreferredSourceId(sourceId);

        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Clearing to "" leaves no preferred source.
     */
    private void clearHomePrimarySource() {
        panel.getSettings().setPreferredSourceId("");
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Toggles only when the current state differs: visible=true with the channel hidden toggles it
     * to shown, and visible=false with the channel shown toggles it to hidden; matching states are
     * left alone.
     */
    private void setHomeChannelVisible(String channelId, boolean visible) {
        if (visible == panel.getSettings().isChannelHidden(channelId)) {
            panel.getSettings().toggleChannelVisibility(channelId);
        }
    }

    /**
     * After a channel is hidden, the preferred source is cleared only if canInspectHomeSource says
     * the source can no longer be inspected, and the dashboard main channel is cleared if it was
     * this channel.
     */
    private void toggleHomeChannelSelection(String channelId) {
        if (channelId == null || channelId.isEmpty()) return;
        panel.getSettings().toggleChannelVisibility(channelId);

        if (panel.getSettings().isChannelHidden(channelId)) {
            String sourceId = extractSourceIdFromChannel(channelId);
            if (sourceId.equals(panel.getSettings().getPreferredSourceId()) && !canInspectHomeSource(sourceId)) {
                panel.getSettings().setPreferredSourceId("");
            }
            if (channelId.equals(panel.getSettings().getDashboardMainChannelId())) {
                panel.getSettings().setDashboardMainChannelId("");
            }
        }

        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Hides every active channel except channelId, then makes its source preferred and the channel
     * main. An id that is not among the active channels leaves all of them hidden. Outside ANALOG
     * mode the display switches to SINGLE, and an instrument graph is replaced by a line chart;
     * viewType is then synced to the resulting graph type.
     */
    private void soloHomeChannel(String channelId) {
        if (channelId == null || channelId.isEmpty()) return;
        for (StatsDisplayPanelBE.DataChannel channel : panel.getActiveChannels()) {
            setHomeChannelVisible(channel.getId(), channel.getId().equals(channelId));
        }
        panel.getSettings().setPreferredSourceId(extractSourceIdFromChannel(channelId));
        panel.getSettings().setDashboardMainChannelId(channelId);
        if (getHomeOutputMode() != HomeOutputMode.ANALOG) {
            panel.getSettings().setDisplayMode(StatsDisplaySettings.DisplayMode.SINGLE);
            if (panel.getSettings().getGraphType() == StatsDisplaySettings.GraphType.ANALOG_GAUGE) {
                panel.getSettings().setGraphType(StatsDisplaySettings.GraphType.LINE_CHART);
            }
        }
        viewType = panel.getSettings().getGraphType();
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Makes the channel visible first, so the main channel is never a hidden one.
     */
    private void setHomeDashboardMainChannel(String channelId) {
        if (channelId == null || channelId.isEmpty()) return;
        setHomeChannelVisible(channelId, true);
        panel.getSettings().setDashboardMainChannelId(channelId);
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    // Channel ids are "src_" + source id, optionally followed by an "_auto_" or "_line" suffix
    private String extractSourceIdFromChannel(String channelId) {
        // Examples: "src_mill_auto_3" gives "mill", "src_mill_line" gives "mill", "src_mill" gives
        // "mill", and "rpm" gives "". "_auto_" is checked before "_line", so "src_a_line_auto_1"
        // gives "a_line". A suffix is stripped only at index above 0.
        if (channelId == null || channelId.isEmpty() || !channelId.startsWith("src_")) return "";
        String stripped = channelId.substring("src_".length());
        int autoSuffix = stripped.indexOf("_auto_");
        if (autoSuffix > 0) return stripped.substring(0, autoSuffix);
        int lineSuffix = stripped.indexOf("_line");
        if (lineSuffix > 0) return stripped.substring(0, lineSuffix);
        return stripped;
    }

    /**
     * Cycling needs something to rotate through: SINGLE needs 2+ selected channels, DASHBOARD
     * needs 2+ channels or 2+ sources, and every other mode never cycles.
     */
    private boolean homeCycleSupported() {
        int selectedChannels = getHomeSelectedChannelCount();
        int selectedSources = countHomeSelectedSources(getHomeFilteredSources(panel.getSourceRegistry()));
        return switch (getHomeOutputMode()) {
            case SINGLE -> selectedChannels > 1;
            case DASHBOARD -> selectedChannels > 1 || selectedSources > 1;
            case AUTO_DASHBOARD, SPECIALIZED, AERO, AEROLINE, ANALOG -> false;
        };
    }

    private boolean homeAutoScaleSupported() {
        return getHomeOutputMode() == HomeOutputMode.SINGLE
            || getHomeOutputMode() == HomeOutputMode.AUTO_DASHBOARD;
    }

    /**
     * Prediction needs SINGLE or AUTO_DASHBOARD mode and also a line chart.
     */
    private boolean homePredictionSupported() {
        HomeOutputMode mode = getHomeOutputMode();
        return (mode == HomeOutputMode.SINGLE || mode == HomeOutputMode.AUTO_DASHBOARD)
            && panel.getSettings().getGraphType() == StatsDisplaySettings.GraphType.LINE_CHART;
    }

    private boolean homeUsesInstrumentAppearance() {
        HomeOutputMode mode = getHomeOutputMode();
        return mode == HomeOutputMode.SPECIALIZED
            || mode == HomeOutputMode.AERO
            || mode == HomeOutputMode.AEROLINE
            || mode == HomeOutputMode.ANALOG;
    }

    /**
     * When cycling is not supported, the label tells the player why for the current mode instead
     * of showing a speed.
     */
    private String homeCycleStatusLabel() {
        if (homeCycleSupported()) return cycleSpeedButtonLabel();
        return switch (getHomeOutputMode()) {
            case SINGLE -> "↻ Cycle: select 2+ channels";
            case DASHBOARD -> "↻ Cycle: needs secondary items";
            case AUTO_DASHBOARD -> "↻ Cycle: Auto dashboard locks rotation";
            case SPECIALIZED -> "↻ Cycle: source decides";
            case AERO -> "↻ Cycle: flight deck is fixed";
            case AEROLINE -> "↻ Cycle: Aeroline is fixed";
            case ANALOG -> "↻ Cycle: analog uses one channel";
        };
    }

    /**
     * The switch expression has no default, so adding a GraphType constant makes compilation fail
     * until a label is added here.
     */
    private String homeGraphTypeLabel(StatsDisplaySettings.GraphType graphType) {
        return switch(graphType) {
            case LINE_CHART -> "Line";
            case BAR_CHART -> "Bar";
            case GAUGE -> "Gauge";
            case NUMERIC -> "Numeric";
            case CAPACITY -> "Capacity";
            case PRODUCTION -> "Production";
            case ANALOG_GAUGE -> "Instrument";
            case EFFICIENCY -> "Grade";
            case TOPOLOGY -> "Topology";
            case TRAIN_MAP -> "Train";
            case INVENTORY_STATUS -> "Inventory";
            case FACTORY_STATUS -> "Factory";
        };
    }

    /**
     * Clips the target vertically to the pane. Example: y=90, h=20, clipTop=100, clipBottom=200
     * gives a target at y=100 with h=10. A button fully outside the clip adds no target.
     */
    private void addHomeClickTarget(HomeClickAction action, int x, int y, int w, int h,
                                    int clipTop, int clipBottom, String value,
                                    HomeOutputMode outputMode,
                                    StatsDisplaySettings.GraphType graphType) {
        int visibleY = Math.max(y, clipTop);
        int visibleBottom = Math.min(y + h, clipBottom);
        if (visibleBottom <= visibleY) return;
        homeClickTargets.add(new HomeClickTarget(action, x, visibleY, w, visibleBottom - visibleY,
            value, outputMode, graphType));
    }

    /**
     * A fully clipped button is skipped. Hover is tested only on the visible slice. Disabled
     * buttons get a dark fill and grey text. The label is truncated to at least 20 px and centred
     * vertically for an 8 px font (h=16 puts text at y+4). A click target is added only when the
     * button is enabled and has an action.
     */
    private void renderHomeButton(GuiGraphics g, int x, int y, int w, int h, String label,
                                  boolean enabled, boolean active, int mouseX, int mouseY,
                                  int clipTop, int clipBottom,
                                  HomeClickAction action, String value,
                                  HomeOutputMode outputMode,
                                  StatsDisplaySettings.GraphType graphType) {
        if (y + h <= clipTop || y >= clipBottom) return;
        boolean hovered = enabled && mouseX >= x && mouseX < x + w
            && mouseY >= Math.max(y, clipTop) && mouseY < Math.min(y + h, clipBottom);
        int bg = active ? TAB_SEL : (hovered ? TAB_HOVER : TAB_BG);
        int color = active ? TEXT : (enabled ? DIM : 0xFF898989);
        g.fill(x, y, x + w, y + h, enabled ? bg : 0xFF161616);
        drawGUIBorder(g, x, y, w, h, active ? ACCENT : 0xFF334466);
        g.drawCenteredString(font, truncate(label, Math.max(20, w - 8)), x + w / 2, y + (h - 8) / 2, color);
        if (enabled && action != null) {
            addHomeClickTarget(action, x, y, w, h, clipTop, clipBottom, value, outputMode, graphType);
        }
    }

    private void renderHomeSectionTitle(GuiGraphics g, int x, int y, int w,
                                        String title, String subtitle,
                                        int clipTop, int clipBottom) {
        // The title row is 12 px tall and the subtitle sits 11 px below it; each is drawn only if
        // its row overlaps the clip range.
        if (y + 12 > clipTop && y < clipBottom) {
            g.drawString(font, title, x, y, ACCENT);
        }
        if (subtitle != null && !subtitle.isEmpty() && y + 13 + 10 > clipTop && y + 10 < clipBottom) {
            g.drawString(font, truncate(subtitle, w), x, y + 11, DIM);
        }
    }

    private void renderHomeMiniLabel(GuiGraphics g, int x, int y, int maxWidth,
                                     String text, int clipTop, int clipBottom) {
        if (y + 10 <= clipTop || y >= clipBottom) return;
        g.drawString(font, truncate(text, maxWidth), x, y, ACCENT);
    }

    /**
     * Always returns the fixed height 34, even when the box is clipped away, so callers can
     * advance their layout the same way.
     */
    private int renderHomeChannelInspectorSummary(GuiGraphics g, int x, int y, int w,
                                                  int clipTop, int clipBottom,
                                                  List<StatsDisplayPanelBE.DataChannel> sourceChannels,
                                                  StatsDisplaySettings settings) {
        int inspectorH = 34;
        if (y + inspectorH <= clipTop || y >= clipBottom) return inspectorH;
        int shownCount = 0;
        int alertedCount = 0;
        int alertEnabledCount = 0;
        for (StatsDisplayPanelBE.DataChannel channel : sourceChannels) {
            if (!settings.isChannelHidden(channel.getId())) shownCount++;
            // A triggered alert counts only as alerting, never also as armed.
            if (channel.isAlertTriggered()) alertedCount++;
            else if (channel.isAlertEnabled()) alertEnabledCount++;
        }
        g.fill(x, y, x + w, y + inspectorH, 0xFF181818);
        drawGUIBorder(g, x, y, w, inspectorH, 0xFF334466);
        g.drawString(font, "Channel Inspector", x + 6, y + 5, TEXT);
        String mainChannelId = settings.getDashboardMainChannelId();
        String mainLabel = (mainChannelId == null || mainChannelId.isEmpty())
            ? "Main: Auto" : "Main: " + channelLabel(mainChannelId);
        // Alerting takes precedence over armed, giving text such as "3/5 shown • 1 alerting •
        // Main: Auto"; the line turns WARN-coloured if any channel is alerting.
        String alertLabel = alertedCount > 0
            ? alertedCount + " alerting" : alertEnabledCount > 0 ? alertEnabledCount + " armed" : "no alerts";
        String detail = shownCount + "/" + sourceChannels.size() + " shown • " + alertLabel + " • " + mainLabel;
        g.drawString(font, truncate(detail, w - 12), x + 6, y + 18,
            alertedCount > 0 ? WARN : DIM);
        return inspectorH;
    }

    /**
     * With no samples, the channel's last text is shown, or "No samples" if that is null or empty;
     * otherwise the latest value is formatted by the store's metric type and followed by the
     * sample count.
     */
    private String formatHomeChannelValue(StatsDisplayPanelBE.DataChannel channel) {
        TimeSeriesStore store = channel.getStore();
        if (store.getSampleCount() <= 0) {
            String lastText = channel.getLastText();
            return (lastText == null || lastText.isEmpty()) ? "No samples" : lastText;
        }
        return store.getMetricType().formatValue(store.getLatestValue())
            + " • " + store.getSampleCount() + " samples";
    }

    /**
     * Builds text such as "shown • main • alert armed"; alerting replaces armed.
     */
    private String homeChannelRoleLabel(StatsDisplayPanelBE.DataChannel channel,
                                        boolean visible, boolean isMainChannel) {
        String role = visible ? "shown" : "hidden";
        if (isMainChannel) role += " • main";
        if (channel.isAlertTriggered()) role += " • alerting";
        else if (channel.isAlertEnabled()) role += " • alert armed";
        return role;
    }

    /**
     * Nothing is drawn when all content fits. The thumb height is proportional with a 10 px
     * minimum. Example: trackH=100, visibleH=100, contentH=400 gives a 25 px thumb; scroll 150 of
     * a maximum 300 places it at top+37.
     */
    private void renderHomePaneScrollbar(GuiGraphics g, int x, int top, int trackH, int visibleH,
                                         int contentH, int scroll) {
        if (contentH <= visibleH || visibleH <= 0) return;
        g.fill(x, top, x + 3, top + trackH, 0x40FFFFFF);
        int thumbH = Math.max(10, (trackH * visibleH) / contentH);
        int thumbY = top + (int)((float)scroll / Math.max(1, contentH - visibleH)
            * Math.max(0, trackH - thumbH));
        g.fill(x, thumbY, x + 3, thumbY + thumbH, 0xAAFFFFFF);
    }

    /**
     * Adds vanilla Button widgets for graph types in the right pane, which starts at graphLeft
     * plus half the graph width (at least 220) plus an 8 px gap. Buttons wrap to a new row 18 px
     * lower when the next one would pass rightEdge.
     */
    private void addHomeOutputButtons() {
        int paneGap = 8;
        int leftPaneW = Math.max(220, graphWidth / 2 - 4);
        int rightPaneX = graphLeft + leftPaneW + paneGap;
        int rightEdge = graphLeft + graphWidth - 8;
        int x = rightPaneX + 6;
        int y = panelTop + panelHeight - 48;

        for (StatsDisplaySettings.GraphType graphType : StatsDisplaySettings.GraphType.values()) {
            // Train is offered only when a train source page exists.
            if (graphType == StatsDisplaySettings.GraphType.TRAIN_MAP && !hasTrainSourcePage()) continue;
            // Capacity and Production are not offered here
            if (graphType == StatsDisplaySettings.GraphType.CAPACITY ||
                graphType == StatsDisplaySettings.GraphType.PRODUCTION) continue;
            // The Cap and Prod cases are never reached here but are required because the switch
            // must be exhaustive.
            String shortLabel = switch(graphType) {
                case LINE_CHART -> "Line";
                case BAR_CHART -> "Bar";
                case GAUGE -> "Gauge";
                case NUMERIC -> "Num";
                case CAPACITY -> "Cap";
                case PRODUCTION -> "Prod";
                case ANALOG_GAUGE -> "Inst";
                case EFFICIENCY -> "Grade";
                case TOPOLOGY -> "Topo";
                case TRAIN_MAP -> "Train";
                case INVENTORY_STATUS -> "Inv";
                case FACTORY_STATUS -> "Factory";
            };
            int buttonWidth = Math.max(38, font.width(shortLabel) + 10);
            if (x + buttonWidth > rightEdge) {
                x = rightPaneX + 6;
                y += 18;
            }

            final StatsDisplaySettings.GraphType type = graphType;
            Button button = Button.builder(Component.literal(shortLabel), btn -> setPanelOutputGraphType(type))
                .bounds(x, y, buttonWidth, 16)
                .build();
            // The button for the current graph type is disabled, which marks it as the selected
            // one.
            if (panel.getSettings().getGraphType() == graphType) {
                button.active = false;
            }
            addRenderableWidget(button);
            x += buttonWidth + 4;
        }
    }

    /**
     * Copies into a new list and sorts trains waiting for a signal first, then stopped trains,
     * then the rest, with ties broken by lowercase name. Null data gives an empty list.
     */
    private List<TrainMapData.TrainEntry> getHomePreviewTrains(TrainMapData data) {
        List<TrainMapData.TrainEntry> previewTrains = new ArrayList<>();
        if (data == null) return previewTrains;
        previewTrains.addAll(data.getTrains());
        previewTrains.sort(Comparator
            .comparing((TrainMapData.TrainEntry train) ->
                train.waitingForSignal ? 0 : (train.stopped ? 1 : 2))
            .thenComparing(train -> train.name.toLowerCase()));
        return previewTrains;
    }

    /**
     * Stations that are assembling come first, then the rest by lowercase name; the source data
     * list is not reordered.
     */
    private List<TrainMapData.StationEntry> getHomePreviewStations(TrainMapData data) {
        List<TrainMapData.StationEntry> previewStations = new ArrayList<>();
        if (data == null) return previewStations;
        previewStations.addAll(data.getStations());
        previewStations.sort(Comparator
            .comparing((TrainMapData.StationEntry station) -> station.assembling ? 0 : 1)
            .thenComparing(station -> station.name.toLowerCase()));
        return previewStations;
    }

    /**
     * data must be non-null. A train counts as docked if its current station name is non-empty and
     * as inbound if it has a next destination, so one train can count in both. The assembling part
     * is left out when it is zero, giving text such as "3 docked | 4 inbound".
     */
    private String buildHomeStationStatusSummary(TrainMapData data) {
        long assemblingCount = data.getStations().stream().filter(station -> station.assembling).count();
        long dockedCount = data.getTrains().stream().filter(train -> !train.currentStationName.isEmpty()).count();
        long inboundCount = data.getTrains().stream().filter(train -> !train.nextDestination.isEmpty()).count();
        StringBuilder summary = new StringBuilder();
        if (assemblingCount > 0) {
            summary.append(assemblingCount).append(" assembling | ");
        }
        summary.append(dockedCount).append(" docked | ").append(inboundCount).append(" inbound");
        return summary.toString();
    }

}
