/*
 * Client-only screen that draws a stats panel block entity's data each frame. It first resyncs
 * source and page selection and rebuilds widgets when the source set, the train connection flag or
 * page validity changes. It then draws the frame, a status line and exactly one main view, chosen
 * by a priority chain over page checks, graph type, display mode and the selected channel.
 * Selection state is shared across the helpers: selectedTab, where -1 means no single channel,
 * pinned channel indices, and the inline redstone editor. Chart extras such as grid, stats bar,
 * tooltip and annotations are drawn only when chart controls are shown.
 */
package com.alsator.client;
import com.alsator.blockentity.ScanSettings;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.power.client.FePowerVisuals;
import com.alsator.power.client.FeStatusWidget;
import com.alsator.prediction.PredictionEngine;
import com.alsator.prediction.PredictionFormatter;
import com.alsator.prediction.PredictionResult;
import com.alsator.renderer.GraphRenderer;
import com.alsator.renderer.SpecializedPanelRenderer;
import com.alsator.train.TrainMapData;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {
    private final StatsDisplayPanelBE panel;
    private StatsDisplaySettings.GraphType viewType;
    /**
     * Index into the filtered channel list, not a channel id; -1 selects the whole-page views
     * (dashboards, specialized panels) and closes the redstone editor during sanitizing.
     */
    private int selectedTab;
    /**
     * Holds list positions, so entries go stale when the channel list shrinks;
     * sanitizeChannelSelection drops any outside 0..size-1.
     */
    private final Set<Integer> pinnedChannels;
    /**
     * When above 0 the prediction overlay reads the store's data for this scale; 0 or below uses
     * the full stored data.
     */
    private int timeScale;
    /**
     * When both flags are set, the stats panel wins and the log panel is not drawn.
     */
    private boolean showStats, showLog;
    private boolean redstoneConfigOpen;
    /**
     * render only reads these rectangles; every fill, grid line and view renderer in it draws at
     * whatever values they hold.
     */
    private int panelLeft, panelTop, panelWidth, panelHeight;
    private int graphLeft, graphTop, graphWidth, graphHeight;
    /**
     * Reset to -1 at the start of each frame's view drawing, so the tooltip appears only when this
     * frame's graph drawing set a hovered index.
     */
    private int hoverDataIndex;
    /**
     * Cleared to an empty string whenever the inline editor closes, after its value has been
     * applied.
     */
    private String redstoneValueInput;

    // Track train connection state to detect display mode changes and rebuild widgets
    private boolean lastKnownTrainConnection;

    // Colors
    private int BG;
    private int BORDER;
    private int GRAPH_BG;
    private int GRID;
    private int DIM;
    private int WARN;
    /**
     * Indexed modulo its length, so channels past the end of the array reuse colours from the
     * start.
     */
    private static final int[] CHANNEL_COLORS;

    /**
     * Cleared every frame before the views draw, so only targets registered during the current
     * frame remain.
     */
    private final List<BattleBoardClickTarget> battleBoardClickTargets;

    /**
     * Checks the page kinds in a fixed order: a source page key first, then flight deck, then
     * vehicle settings (interrupted if either the flight deck or guidance link is), then guidance;
     * any other page counts as not interrupted.
     */
    private boolean isCurrentViewInterrupted() {
        String sourceId = getCurrentSourcePageKey();
        if (sourceId != null) {
            return isSourcePageInterrupted(sourceId);
        }
        if (isFlightDeckPage()) {
            return isFlightDeckInterrupted();
        }
        if (isVehicleSettingsPage()) {
            return isFlightDeckInterrupted() || isGuidanceInterrupted();
        }
        return isGuidancePage() && isGuidanceInterrupted();
    }

    /**
     * Follows the same order as isCurrentViewInterrupted, so the snapshot check always matches the
     * page whose interruption was tested.
     */
    private boolean currentViewHasSnapshot() {
        String sourceId = getCurrentSourcePageKey();
        if (sourceId != null) {
            return hasSourcePageSnapshot(sourceId);
        }
        if (isFlightDeckPage()) {
            return hasFlightDeckSnapshot();
        }
        if (isVehicleSettingsPage()) {
            return hasFlightDeckSnapshot() || hasGuidanceSnapshot();
        }
        return isGuidancePage() && hasGuidanceSnapshot();
    }

    /**
     * Returns the first matching state in this precedence: no power, booting, brownout, link setup
     * needed, interruption, live data, sources registered but no sample yet, no source. For
     * example, a browned-out panel that is receiving data still shows the low-power label.
     */
    private String buildPanelStatusLabel(boolean hasLiveRenderableData, boolean currentViewInterrupted) {
        if (FePowerVisuals.isDead(panel.feConsumer())) {
            return "● NO POWER - display offline";
        }
        if (FePowerVisuals.isBooting(panel.getBlockPos(), panel.feConsumer())) {
            return "● Powering up...";
        }
        if (panel.feConsumer().isBrownout()) {
            return "● LOW POWER - display unstable";
        }
        String sourceTypeId = panel.getStatsDisplayLinkHintSourceType();
        if (panel.isStatsDisplayLinkOptInRequired()) {
            // An empty hint type falls back to the generic setup message instead of naming a
            // source.
            return sourceTypeId.isEmpty() ? "● Setup needed - select Stats Link on the source"
                    : "● Setup needed - select Stats Link on " + sourceTypeId;
        }
        if (currentViewInterrupted) {
            // The interrupted label depends on whether a cached snapshot exists for the current
            // page.
            return currentViewHasSnapshot() ? "● Live lost - showing snapshot" : "● Live lost - reconnecting";
        }
        if (hasLiveRenderableData) {
            return "● Receiving live data";
        }
        if (!panel.getSourceRegistry().isEmpty()) {
            return "● Waiting for first live sample";
        }
        return "● No source linked";
    }
    /**
     * The production detector group key is labelled by its member count, so 2 members gives
     * "Production Detectors"; any id missing from the registry is shown raw.
     */
    private String sourceLabel(String sid) {
        if ("__group__:production_detector".equals(sid)) {
            List<String> members = getSourceIdsForPage(sid);
            return members.size() > 1 ? "Production Detectors" : "Production Detector";
        }
        SourceConfig cfg = panel.getSourceRegistry().get(sid);
        return cfg != null ? cfg.getDisplayLabel() : sid;
    }

    /**
     * Linear search over the active channels; null or empty ids give "None", and an id with no
     * matching channel is returned unchanged.
     */
    private String channelLabel(String channelId) {
        if (channelId == null || channelId.isEmpty()) return "None";
        for (StatsDisplayPanelBE.DataChannel ch : panel.getActiveChannels()) {
            if (channelId.equals(ch.getId())) {
                return ch.getLabel();
            }
        }
        return channelId;
    }

    /**
     * The threshold is applied before the input is cleared, so a typed value is committed rather
     * than discarded when the editor closes.
     */
    private void closeInlineAutomationEditors() {
        if (redstoneConfigOpen) {
            applyRedstoneThreshold();
            redstoneConfigOpen = false;
            redstoneValueInput = "";
        }
    }

    /**
     * changed is computed before anything is cleared, so callers learn whether a tab, pins or an
     * open editor were actually reset.
     */
    private boolean resetPageScopedSelection() {
        boolean changed = selectedTab != -1 || !pinnedChannels.isEmpty() || redstoneConfigOpen;
        selectedTab = -1;
        pinnedChannels.clear();
        closeInlineAutomationEditors();
        return changed;
    }

    /**
     * Drops out-of-range pins and deselects a tab past the end. With 3 channels, pins {0, 4}
     * become {0} and selectedTab 3 becomes -1, both reporting a change.
     */
    private boolean sanitizeChannelSelection(List<StatsDisplayPanelBE.DataChannel> availableChannels) {
        boolean changed = pinnedChannels.removeIf(index -> index < 0 || index >= availableChannels.size());
        // Captured before closing, because closeInlineAutomationEditors resets the flag and the
        // change could no longer be detected afterwards.
        boolean hadRedstoneConfigOpen = redstoneConfigOpen;
        if (selectedTab >= availableChannels.size()) {
            selectedTab = -1;
            changed = true;
        }
        if (selectedTab < 0) {
            closeInlineAutomationEditors();
            changed |= hadRedstoneConfigOpen;
        }
        return changed;
    }

    /**
     * An out-of-range or unset tab reports not hidden instead of indexing past the list.
     */
    private boolean isSelectedChannelHidden() {
        List<StatsDisplayPanelBE.DataChannel> channels = getAllFilteredChannels();
        if (selectedTab < 0 || selectedTab >= channels.size()) return false;
        return panel.getSettings().isChannelHidden(channels.get(selectedTab).getId());
    }

    /**
     * Widgets are rebuilt after the settings change so the controls reflect the new visibility at
     * once.
     */
    private void toggleSelectedChannelVisibility() {
        List<StatsDisplayPanelBE.DataChannel> channels = getAllFilteredChannels();
        if (selectedTab < 0 || selectedTab >= channels.size()) return;
        panel.getSettings().toggleChannelVisibility(channels.get(selectedTab).getId());
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(graphics);

        // The power status widget sits at a fixed spot 130 px from the right edge, 120 px wide,
        // independent of the panel rectangle.
        FeStatusWidget.draw(graphics, font, width - 130, 8, 120, panel.feConsumer());

        LinkedHashMap<String, SourceConfig> sources = panel.getSourceRegistry();
        // Page selection is revalidated whenever the source ids change, because the previously
        // selected page may belong to a removed source.
        if (syncSourceIds()) {
            validateGuiPageSelection();
            rebuildWidgets();
        }

        // The cached flag is updated before rebuilding, so each change of train connection
        // triggers exactly one rebuild.
        if (panel.hasTrainConnection() != lastKnownTrainConnection) {
            lastKnownTrainConnection = panel.hasTrainConnection();
            rebuildWidgets();
        }
        TrainMapData tmd = panel.getTrainMapData();
        if (tmd != null) updateTrainDashboardSnapshot(tmd);

        // A second validation runs every frame, catching selection changes not caused by the
        // source sync above.
        if (validateGuiPageSelection()) {
            rebuildWidgets();
        }
        // Source tabs are shown only when more than one is visible; with a single source the bar
        // is skipped.
        boolean showHeaderTabs = getVisibleSourceTabCount() > 1;
        boolean showChartControls = shouldShowChartControls();

        List<StatsDisplayPanelBE.DataChannel> channels = getFilteredChannels();
        // Links of all six controller kinds are summed; any link counts as data for the liveness
        // check and appears in the scan info line.
        int controllerCount = panel.getSafetyClutchLinks().size()
                + panel.getAutoTransmissionClutchLinks().size()
                + panel.getLoadBalancerLinks().size()
                + panel.getMiniDisplayLinks().size()
                + panel.getFreightManifestLinks().size()
                + panel.getTrainStationLinks().size();
        boolean hasControllers = controllerCount > 0;
        graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, BG);
        border(graphics, panelLeft, panelTop, panelWidth, panelHeight, BORDER);
        // Draws a 1 px translucent gold accent line just inside the top border.
        graphics.fill(panelLeft + 1, panelTop + 1, panelLeft + panelWidth - 1, panelTop + 2, 0x33D4AF37);

        String currentPageTitle = getCurrentPageTitle();
        graphics.drawString(font, currentPageTitle, panelLeft + 10, panelTop + 7, BORDER);

        // Liveness depends on the view. The train page needs non-empty map data, topology and
        // efficiency use their own checks, and other views accept channels, controllers, a source
        // that renders without channels, or train data on the home page.
        boolean hasLiveData;
        boolean trainPage = isTrainPage();
        if (trainPage) hasLiveData = tmd != null && !tmd.isEmpty();
        else if (viewType == StatsDisplaySettings.GraphType.TOPOLOGY) hasLiveData = hasTopologyGraphData();
        else if (viewType == StatsDisplaySettings.GraphType.EFFICIENCY) hasLiveData = hasEfficiencyData();
        else hasLiveData = !channels.isEmpty()
                || hasControllers
                || (isNormalSourcePage() && SpecializedPanelRenderer.canRenderSourceWithoutChannels(panel, getCurrentSourcePageId()))
                || (isHomePage() && tmd != null && !tmd.isEmpty());

        // Interruption is ignored while link setup is required, so the setup label and colour take
        // precedence.
        boolean currentViewInterrupted = !panel.isStatsDisplayLinkOptInRequired() && isCurrentViewInterrupted();
        String statusLabel = buildPanelStatusLabel(hasLiveData, currentViewInterrupted);
        // The label width is at least 140 px: a 300 px panel gives 140 (300 - 190 = 110 is
        // raised), a 400 px panel gives 210.
        statusLabel = truncate(statusLabel, Math.max(140, panelWidth - 190));
        boolean feDead = FePowerVisuals.isDead(panel.feConsumer());
        boolean feBrownout = !feDead && panel.feConsumer().isBrownout();
        // Colour precedence mirrors the label: red for no power, amber for brownout, warning for
        // setup or interruption, green for live data, dim otherwise.
        int statusColor = feDead ? 0xFFFF4D4D
                : feBrownout ? 0xFFFFC24B
                : panel.isStatsDisplayLinkOptInRequired() ? WARN
                : currentViewInterrupted ? WARN
                : hasLiveData ? 0xFF00CC66 : DIM;
        // Right-aligned so the label ends 74 px before the panel's right edge.
        graphics.drawString(font, statusLabel, panelLeft + panelWidth - font.width(statusLabel) - 74, panelTop + 7, statusColor);

        if (panel.getScanSettings().getScanMode() == ScanSettings.ScanMode.AUTO) {
            // Only active sources are counted; inactive registry entries are left out of the info
            // line.
            long totalSources = sources.values().stream().filter(SourceConfig::isActive).count();
            String info = "🔍 " + totalSources + " sources" + (hasControllers ? "  |  " + controllerCount + " controls" : "");
            graphics.drawString(font, info, panelLeft + 8, panelTop + panelHeight - 46, DIM);
        }

        if (showHeaderTabs) renderSourceBar(graphics, sources, mouseX, mouseY);
        if (showChartControls) {
            renderTabBar(graphics, channels, mouseX, mouseY);
        }

        graphics.fill(graphLeft, graphTop, graphLeft + graphWidth, graphTop + graphHeight, GRAPH_BG);
        border(graphics, graphLeft, graphTop, graphWidth, graphHeight, 0xFF2A2A44);

        // Three lines per axis at the quarter marks; for a graph 200 px wide the vertical lines
        // fall at x offsets 50, 100 and 150.
        if (showChartControls) {
            for (int i = 1; i < 4; i++) {
                int hx = graphLeft + graphWidth * i / 4;
                int hy = graphTop + graphHeight * i / 4;
                vline(graphics, hx, graphTop + 1, graphTop + graphHeight - 1, GRID);
                hline(graphics, graphLeft + 1, graphLeft + graphWidth - 1, hy, GRID);
            }
        }

        hoverDataIndex = -1;
        battleBoardClickTargets.clear();
        StatsDisplaySettings.DisplayMode displayMode = panel.getSettings().getDisplayMode();

        // The first matching branch draws the main view. The specialized renderers return whether
        // they drew; a false result falls through to the later branches, for example a flight deck
        // page whose renderer returns false skips the efficiency and topology branches and
        // continues further down.
        if (isHomePage()) {
            renderHomePage(graphics, sources, mouseX, mouseY);
        } else if (isVehicleSettingsPage()) {
            renderVehicleSettingsPage(graphics, mouseX, mouseY);
        } else if (isFactoryPage()) {
            renderFactoryControlsPage(graphics, mouseX, mouseY);
        } else if (isFactoryStatusPage()) {
            renderFactoryStatus(graphics, channels, mouseX, mouseY);
        } else if (isInventoryStatusPage()) {
            renderInventoryStatus(graphics, channels, mouseX, mouseY);
        } else if (isPowerPage()) {
            renderPowerPage(graphics, mouseX, mouseY, partialTick);
        } else if (isTrainPage()) {
            // TRAIN MAP mode
            renderTrainDashboard(graphics, mouseX, mouseY);
        } else if (isFlightDeckPage() && selectedTab == -1 && SpecializedPanelRenderer.renderAeroFlightDeckPanelGUI(graphics, font, graphLeft, graphTop, graphWidth, graphHeight, panel, channels, getGuiRenderTick())) {
            // drawn by the flight deck panel renderer
        } else if (isGuidancePage() && selectedTab == -1 && SpecializedPanelRenderer.renderAerolineDirectorPanelGUI(graphics, font, graphLeft, graphTop, graphWidth, graphHeight, panel, channels, getGuiRenderTick(), partialTick)) {
            // drawn by the guidance panel renderer
        } else if (!isFlightDeckPage() && viewType == StatsDisplaySettings.GraphType.EFFICIENCY) {
            renderEfficiencyGUI(graphics);
        } else if (!isFlightDeckPage() && viewType == StatsDisplaySettings.GraphType.TOPOLOGY) {
            renderTopologyGUI(graphics);
        } else if (displayMode == StatsDisplaySettings.DisplayMode.SPECIALIZED && selectedTab == -1 && tryRenderBattleTacticalV2Viewport3D(graphics, partialTick)) {
            // drawn by the 3D battle viewport
        } else if (displayMode == StatsDisplaySettings.DisplayMode.SPECIALIZED && selectedTab == -1 && (!channels.isEmpty() || SpecializedPanelRenderer.canRenderSourceWithoutChannels(panel, getCurrentSourcePageId())) &&
                SpecializedPanelRenderer.renderStandardSpecializedPanelGUI(graphics, font, graphLeft, graphTop, graphWidth, graphHeight, panel, channels, getCurrentSourcePageId(), getGuiRenderTick())) {
            // The battle board preset overlay is drawn only when the standard specialized panel
            // reported that it drew.
            renderBattleBoardPresetOverlay(graphics, mouseX, mouseY);
        } else if (channels.isEmpty()) {
            // Three empty-state messages are shown in order of precedence: source setup needed,
            // live link interrupted, no link at all.
            if (panel.isStatsDisplayLinkOptInRequired()) {
                String sourceType = panel.getStatsDisplayLinkHintSourceType();
                graphics.drawCenteredString(font, sourceType.isEmpty() ? "Source setup needed" : sourceType + " detected", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 - 10, DIM);
                graphics.drawCenteredString(font, "Open the source block and select Stats Link", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 4, 0xFF444466);
                graphics.drawCenteredString(font, "The panel will bind live data after the first update", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 16, 0xFF444466);
                graphics.drawCenteredString(font, "Use Home to choose sources and channels once it appears", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 28, 0xFF444466);
            } else if (currentViewInterrupted) {
                String pageTitle = getCurrentPageTitle();
                graphics.drawCenteredString(font, pageTitle, graphLeft + graphWidth / 2, graphTop + graphHeight / 2 - 10, DIM);
                graphics.drawCenteredString(font, "Live link interrupted", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 4, WARN);
                graphics.drawCenteredString(font, currentViewHasSnapshot() ? "Showing the last cached snapshot" : "Waiting for a fresh live update", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 16, 0xFF444466);
                graphics.drawCenteredString(font, "Reconnect the Display Link or reopen the source mode", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 28, 0xFF444466);
            } else {
                graphics.drawCenteredString(font, "Connect a Display Link from a supported source", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 - 10, DIM);
                graphics.drawCenteredString(font, "If the source supports Stats Link, select that mode on the source", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 4, 0xFF444466);
                graphics.drawCenteredString(font, "Then use Home to bind the source and choose channels", graphLeft + graphWidth / 2, graphTop + graphHeight / 2 + 16, 0xFF444466);
            }
        } else if (viewType == StatsDisplaySettings.GraphType.ANALOG_GAUGE) {
            renderAnalogGaugeGUI(graphics, channels);
        } else if (selectedTab == -1) {
            renderDashboard(graphics, channels);
        } else {
            // Clamps the tab to the last channel, so selectedTab 5 with 3 channels draws channel
            // index 2.
            int si = Math.min(selectedTab, channels.size() - 1);
            if (si >= 0) {
                renderChannelGraph(graphics, channels.get(si), CHANNEL_COLORS[si % CHANNEL_COLORS.length], mouseX, mouseY);

                // ─── Prediction overlay ───
                if (panel.getSettings().isPredictionEnabled() && viewType == StatsDisplaySettings.GraphType.LINE_CHART) {
                    StatsDisplayPanelBE.DataChannel ch = channels.get(si);
                    float[] data = timeScale > 0
                            ? ch.getStore().getDataForTimeScale(timeScale)
                            : ch.getStore().getData();
                    // Fewer than 10 samples in the viewed range skip the prediction entirely.
                    if (data.length >= 10) {
                        // Game time falls back to 0 when the panel has no level, and the alert
                        // threshold is passed as NaN when the channel's alert is disabled.
                        PredictionResult result = PredictionEngine.computePrediction(
                                ch.getId(), ch.getStore(), ch.getStore().getMetricType(),
                                ch.getStore().getPredictionConfig(), panel.getSettings(),
                                panel.getLevel() != null ? panel.getLevel().getGameTime() : 0L,
                                ch.isAlertEnabled() ? ch.getAlertThreshold() : Double.NaN);
                        if (result != null) {
                            // Y range of the full stored data for overlay scaling
                            float[] allData = ch.getStore().getData();
                            // Starting from the extremes lets the first sample replace both
                            // bounds; the range spans all stored data, not only the time-scaled
                            // slice passed as data.
                            float yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
                            for (float v : allData) { yMin = Math.min(yMin, v); yMax = Math.max(yMax, v); }

                            GraphRenderer.drawPredictionOverlay(graphics, result, data,
                                    graphLeft, graphTop, graphWidth, graphHeight,
                                    yMin, yMax, CHANNEL_COLORS[si % CHANNEL_COLORS.length],
                                    ch.getStore().getPredictionConfig().getTCritical());

                            // Warning text if time-to-event available
                            if (result.hasTimeWarning()) {
                                String warnText = PredictionFormatter.formatWarning(result);
                                // The warning text uses the same R²-based colour as the badge and
                                // sits just below the graph area.
                                int wc = PredictionFormatter.getRSquaredColor(result.rSquared());
                                graphics.drawCenteredString(font, warnText,
                                        graphLeft + graphWidth / 2, graphTop + graphHeight + 2, wc);
                            }

                            // R² badge in the top-right corner
                            if (result.isRenderable()) {
                            String rLabel = PredictionFormatter.formatRSquared(result);
                            int rColor = PredictionFormatter.getRSquaredColor(result.rSquared());
                            graphics.drawString(font, rLabel, graphLeft + graphWidth - font.width(rLabel) - 2, graphTop + 2, rColor);
                            }
                        }
                    }
                }
            }
        }


        // Flow meter views show the trigger panel in place of the option panel.
        if (showChartControls) {
            if (isSpecializedFlowMeterView()) renderFlowMeterTriggerPanel(graphics);
            else renderOptionPanel(graphics, channels, mouseX, mouseY);
        }

        // The redstone editor needs a valid selected channel as well as the open flag, so a stale
        // tab index never reaches it.
        if (showChartControls && redstoneConfigOpen && selectedTab >= 0 && selectedTab < channels.size()) {
            renderRedstoneConfig(graphics, channels.get(selectedTab), mouseX, mouseY);
        }

        if (showChartControls) {
            renderStatsBar(graphics, channels);

            // The time axis and the stats or log panel need a valid selected channel; stats wins
            // when both flags are set.
            if (selectedTab >= 0 && selectedTab < channels.size()) {
                renderTimeAxis(graphics, channels.get(selectedTab));
            }

            if (selectedTab >= 0 && selectedTab < channels.size()) {
                StatsDisplayPanelBE.DataChannel channel = channels.get(selectedTab);
                if (showStats) {
                    renderStatsPanel(graphics, channel);
                } else if (showLog) {
                    renderLogPanel(graphics, channel);
                }
            }
        }

        if (showChartControls && hoverDataIndex >= 0) {
            renderTooltip(graphics, mouseX, mouseY);
            // The channel list is fetched again here and bounds-checked before the selected label
            // is used for the icon lookup.
            List<StatsDisplayPanelBE.DataChannel> tip = getFilteredChannels();
            if (selectedTab >= 0 && selectedTab < tip.size()) {
                String il = tip.get(selectedTab).getLabel();
                ItemStack ti = resolveItemIcon(il);
                if (!ti.isEmpty()) {
                    // The icon is pushed to z 200 and scaled to 0.75 so it draws over the tooltip;
                    // the pop keeps that transform from reaching later drawing.
                    graphics.pose().pushPose();
                    graphics.pose().translate(mouseX + 14, mouseY - 16, 200.0F);
                    graphics.pose().scale(0.75f, 0.75f, 1f);
                    graphics.renderItem(ti, 0, 0);
                    graphics.pose().popPose();
                }
            }
        }

        if (showChartControls && !channels.isEmpty()) {
            renderAnnotationsGUI(graphics, channels, mouseX, mouseY);
        }

        renderBattleViewToggle(graphics, mouseX, mouseY);
        // Widgets draw after the panel content, and the dropdowns, splash quote and row tooltip
        // draw afterwards so they layer above the widgets.
        super.render(graphics, mouseX, mouseY, partialTick);

        renderPickerDropdowns(graphics, channels, mouseX, mouseY);
        renderSplashQuote(graphics, partialTick);
        renderChannelRowTooltip(graphics, mouseX, mouseY);
    }

}
