/*
 * A client-only screen for configuring one stats display panel. It keeps local GUI state: the
 * current page, the view type, the panel toggles and the home-page filter, focus and scroll. Page
 * changes run in a fixed order: set selectedSource, reset page-scoped state, check the view type,
 * remember the selection, then rebuild widgets. Setting edits change the panel's settings object
 * in place, then go through applyPanelSettingsChange, which syncs the server and drops the cached
 * texture. The source helpers walk the panel's source registry to decide which sources belong to
 * grouped, flight deck or guidance pages, and whether those pages are live, interrupted or have a
 * snapshot fallback.
 */
package com.alsator.client;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.CustomScreenProfile;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.network.ConfigSyncPacket;
import com.alsator.prediction.PredictionEngine;
import com.alsator.renderer.DisplayTextureManager;
import com.alsator.renderer.SpecializedPanelRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Restricted to the client distribution, so the class is never loaded on a dedicated server.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Every action reads and writes this block entity's settings, registry and scan settings;
     * settings edits are made on the object it returns.
     */
    private final StatsDisplayPanelBE panel;

    // Current view configuration (local copies for GUI state)
    private StatsDisplaySettings.GraphType viewType;
    /**
     * Validation also treats -1, -3, -7 and -8 as known pages; -1 is the fallback whenever a
     * special page is unavailable or the value is unknown.
     */
    private int selectedSource; // -2 = train page, -4 = flight deck, -5 = guidance, -6 = vehicle settings, -9 = power, 0+ = source index
    /**
     * Upper bound used when deciding whether a non-negative selectedSource is a real source index.
     */
    private List<String> sourceIds;
    /**
     * The stats panel and the data log exclude each other: each toggle clears the other flag.
     */
    private boolean showStats = false;
    private boolean showLog = false;
    /**
     * Leaving annotate mode also closes the annotation input and clears the annotation being
     * edited.
     */
    private boolean annotateMode = false;
    private boolean annotationInputOpen = false;
    private UUID editingAnnotationId = null;
    /**
     * These two ids are assigned only after the page-scoped reset in openTrainPageSelection, so
     * they outlive that reset.
     */
    private UUID selectedTrainDashboardTrainId = null;
    private UUID selectedTrainDashboardStationId = null;
    /**
     * An empty string means no filter or no focus; normalizeHomeSelection refills these from the
     * registry.
     */
    private String homeSourceTypeFilter;
    private String homeFocusedSourceId;
    private int homeLeftScroll = 0;
    private int homeRightScroll = 0;

    /**
     * changed is computed before the assignment, so picking the page that is already open skips
     * rebuildWidgets and keeps the current widgets.
     */
    private void selectNormalSourcePage(int sourceIndex) {
        boolean changed = this.selectedSource != sourceIndex;
        this.selectedSource = sourceIndex;
        resetPageScopedSelection();
        ensureGuiViewTypeValid();
        rememberCurrentPageSelection();
        if (changed) rebuildWidgets();
    }

    /**
     * If there is no train page, this falls back to the home page rather than selecting -2.
     */
    private void openTrainPageSelection(UUID trainId, UUID stationId) {
        if (!hasTrainSourcePage()) {
            selectHomePage();
            return;
        }
        boolean changed = selectedSource != -2;
        selectedSource = -2;
        resetPageScopedSelection();
        selectedTrainDashboardTrainId = trainId;
        selectedTrainDashboardStationId = stationId;
        rememberCurrentPageSelection();
        if (changed) rebuildWidgets();
    }

    /**
     * TRAIN_MAP is only meaningful on the train page; on any other page it is downgraded to
     * LINE_CHART.
     */
    private void ensureGuiViewTypeValid() {
        if (isTrainPage()) return;
        if (viewType == StatsDisplaySettings.GraphType.TRAIN_MAP) {
            viewType = StatsDisplaySettings.GraphType.LINE_CHART;
        }
    }

    /**
     * Returns true if anything changed. A special page that currently exists keeps its selection
     * and only resets page-scoped state. Example: selectedSource = -6 with no vehicle settings
     * page and 3 sources on 2 visible tabs passes every early check, keeps its value at the
     * unknown-value check, is set to -1 by the vehicle check, and then goes through the reset
     * branch.
     */
    private boolean validateGuiPageSelection() {
        boolean changed = false;
        if (hasFlightDeckPage() && selectedSource == -4) {
            return resetPageScopedSelection();
        }
        if (hasGuidancePage() && selectedSource == -5) {
            return resetPageScopedSelection();
        }
        if (hasVehicleSettingsPage() && selectedSource == -6) {
            return resetPageScopedSelection();
        }
        if (hasTrainSourcePage() && selectedSource == -2) {
            return resetPageScopedSelection();
        }
        if (selectedSource == -3) {
            return resetPageScopedSelection();
        }
        if (selectedSource == -7) {
            return resetPageScopedSelection();
        }
        if (selectedSource == -8) {
            return resetPageScopedSelection();
        }
        if (hasPowerPage() && selectedSource == -9) {
            return resetPageScopedSelection();
        }
        // A valid source index keeps its page; only its channel selection is trimmed to the
        // filtered channels.
        if (selectedSource >= 0 && selectedSource < sourceIds.size()) {
            changed |= sanitizeChannelSelection(getFilteredChannels());
            ensureGuiViewTypeValid();
            return changed;
        }
        // With at most one visible tab and at least one source, any remaining selection, home
        // included, collapses onto source 0.
        if (getVisibleSourceTabCount() <= 1 && !sourceIds.isEmpty()) {
            selectedSource = 0;
            changed = true;
            changed |= resetPageScopedSelection();
            ensureGuiViewTypeValid();
            return changed;
        }
        // Any other value falls back to home. Examples are an index of 5 with only 3 sources, or
        // an unlisted negative such as -10.
        if (selectedSource != -1 && selectedSource != -6 && selectedSource != -4 && selectedSource != -5 && selectedSource != -2 && selectedSource != -3 && selectedSource != -7 && selectedSource != -8 && selectedSource != -9) {
            selectedSource = -1;
            changed = true;
        }
        if (!hasPowerPage() && selectedSource == -9) {
            selectedSource = -1;
            changed = true;
        }
        if (!hasVehicleSettingsPage() && selectedSource == -6) {
            // With no sources, the page goes to home (-1); with one tab or fewer it goes to the
            // first source; otherwise it goes to home.
            selectedSource = sourceIds.isEmpty() ? -1 : (getVisibleSourceTabCount() <= 1 ? 0 : -1);
            changed = true;
        }
        if (!hasFlightDeckPage() && selectedSource == -4) {
            selectedSource = sourceIds.isEmpty() ? -1 : (getVisibleSourceTabCount() <= 1 ? 0 : -1);
            changed = true;
        }
        if (!hasGuidancePage() && selectedSource == -5) {
            selectedSource = sourceIds.isEmpty() ? -1 : (getVisibleSourceTabCount() <= 1 ? 0 : -1);
            changed = true;
        }
        if (!hasTrainSourcePage() && selectedSource == -2) {
            selectedSource = sourceIds.isEmpty() ? -1 : (getVisibleSourceTabCount() <= 1 ? 0 : -1);
            changed = true;
        }
        // Checked after all fallbacks, so the channel-versus-reset decision uses the final page.
        if (isNormalSourcePage()) {
            changed |= sanitizeChannelSelection(getFilteredChannels());
        } else {
            changed |= resetPageScopedSelection();
        }
        ensureGuiViewTypeValid();
        return changed;
    }

    /**
     * Refuses TRAIN_MAP without a train page. The display mode is then normalized against the new
     * graph and the multiblock size, so an incompatible mode does not persist.
     */
    private void setPanelOutputGraphType(StatsDisplaySettings.GraphType type) {
        if (type == StatsDisplaySettings.GraphType.TRAIN_MAP && !hasTrainSourcePage()) return;
        StatsDisplaySettings settings = panel.getSettings();
        settings.setGraphType(type);
        settings.setDisplayMode(StatsDisplaySettings.normalizeDisplayMode(
            settings.getDisplayMode(), type, panel.getMultiblockWidth(), panel.getMultiblockHeight()));
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Must run after the settings object has been changed. It reapplies the settings, resyncs the
     * local viewType, sends the full settings to the server and disposes the panel texture so it
     * is rebuilt.
     */
    private void applyPanelSettingsChange() {
        panel.setSettings(panel.getSettings());
        this.viewType = panel.getSettings().getGraphType();
        PacketDistributor.sendToServer(ConfigSyncPacket.settingsChange(
            panel.getBlockPos(), panel.getSettings()));
        DisplayTextureManager.disposeTexture(panel.getBlockPos());
    }

    /**
     * The cycle and toggle methods below share one pattern: change the settings, apply and sync
     * them, then rebuild widgets so button labels refresh.
     */
    private void cyclePanelInstrumentStyle() {
        panel.getSettings().cycleInstrumentStyleFamily();
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    private void cyclePanelInstrumentDensity() {
        panel.getSettings().cycleInstrumentDensityPreset();
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    private void cyclePanelInstrumentEffect() {
        panel.getSettings().cycleInstrumentEffectPreset();
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * The theme travels in its own packet and only marks the texture dirty instead of disposing
     * it. It bypasses applyPanelSettingsChange, so viewType is not resynced here.
     */
    private void cyclePanelDisplayTheme() {
        panel.getSettings().cycleDisplayTheme();
        DisplayTheme theme = panel.getSettings().getDisplayTheme();
        applyTheme(theme);
        PacketDistributor.sendToServer(ConfigSyncPacket.themeChange(
            panel.getBlockPos(), theme));
        DisplayTextureManager.markDirty(panel.getBlockPos());
        rebuildWidgets();
    }

    /**
     * Works in the reverse order of setPanelOutputGraphType. The next mode is chosen from the
     * current graph, train availability and panel size, and then the graph is normalized to fit
     * that mode.
     */
    private void cyclePanelDisplayMode() {
        StatsDisplaySettings settings = panel.getSettings();
        StatsDisplaySettings.DisplayMode mode = StatsDisplaySettings.nextDisplayMode(
            settings.getDisplayMode(),
            settings.getGraphType(),
            hasTrainSourcePage(),
            panel.getMultiblockWidth(),
            panel.getMultiblockHeight());
        settings.setDisplayMode(mode);
        settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
            settings.getGraphType(), mode, hasTrainSourcePage()));
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    private void cyclePanelCycleSpeed() {
        panel.getSettings().cycleCycleSpeed();
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    private void togglePanelAutoScale() {
        panel.getSettings().setAutoScale(!panel.getSettings().isAutoScale());
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    private void toggleStatsPanel() {
        showStats = !showStats;
        showLog = false;
        rebuildWidgets();
    }

    private void toggleDataLog() {
        showLog = !showLog;
        showStats = false;
        rebuildWidgets();
    }

    /**
     * Sends only the prediction flag. PredictionEngine.clearAll wipes all forecast state, so no
     * stale forecast survives the toggle.
     */
    private void togglePrediction() {
        panel.getSettings().togglePrediction();
        PacketDistributor.sendToServer(ConfigSyncPacket.predictionToggle(
            panel.getBlockPos(), panel.getSettings().isPredictionEnabled()));
        DisplayTextureManager.markDirty(panel.getBlockPos());
        PredictionEngine.clearAll();
        rebuildWidgets();
    }

    private void toggleAnnotateMode() {
        annotateMode = !annotateMode;
        if (!annotateMode) {
            annotationInputOpen = false;
            editingAnnotationId = null;
        }
        rebuildWidgets();
    }

    private void openScannerPopup() {
        minecraft.setScreen(new ScanPopupScreen(panel, this));
    }

    /**
     * Passes the keys of the home page's selected sources, in iteration order, together with the
     * current focus and filter.
     */
    private void openStressometerHudSettings() {
        ArrayList<String> selectedIds = new ArrayList<>();
        for (Map.Entry<String, SourceConfig> entry : getHomeSelectedSources(panel.getSourceRegistry())) {
            selectedIds.add(entry.getKey());
        }
        minecraft.setScreen(new StressometerHudSettingsScreen(panel, this, homeFocusedSourceId, homeSourceTypeFilter, selectedIds));
    }

    private void openCustomScreenStudio() {
        minecraft.setScreen(new CustomScreenStudioScreen(panel, this));
    }

    /**
     * Without a saved custom layout, this opens the studio instead of toggling the flag.
     */
    private void toggleCustomLayoutMode() {
        StatsDisplaySettings settings = panel.getSettings();
        if (!settings.hasCustomScreenLayout()) {
            openCustomScreenStudio();
            return;
        }
        settings.setCustomScreenLayoutEnabled(!settings.isCustomScreenLayoutEnabled());
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Moving to another profile always switches custom layout mode on.
     */
    private void cycleCustomScreenProfile() {
        StatsDisplaySettings settings = panel.getSettings();
        if (!settings.hasCustomScreenLayout()) {
            openCustomScreenStudio();
            return;
        }
        settings.cycleCustomScreenProfile();
        settings.setCustomScreenLayoutEnabled(true);
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    private String panelThemeButtonLabel() {
        return "✨ " + panel.getSettings().getDisplayTheme().getDisplayName();
    }

    private String displayModeButtonLabel() {
        return "Mode: " + panel.getSettings().getDisplayMode().getDisplayName();
    }

    private String cycleSpeedButtonLabel() {
        return "↻ " + panel.getSettings().getCycleSpeedLabel();
    }

    private String autoZoomButtonLabel() {
        return panel.getSettings().isAutoScale() ? "↕ Zoom: Auto" : "↕ Zoom: Fixed";
    }

    private String statsPanelButtonLabel() {
        return showStats ? "▼ Stats Panel" : "▶ Stats Panel";
    }

    private String dataLogButtonLabel() {
        return showLog ? "▼ Data Log" : "▶ Data Log";
    }

    private String predictionButtonLabel() {
        return panel.getSettings().isPredictionEnabled() ? "Forecast: ON" : "Forecast: OFF";
    }

    private String customLayoutModeButtonLabel() {
        if (!panel.getSettings().hasCustomScreenLayout()) return "C:NEW";
        return panel.getSettings().isCustomScreenLayoutEnabled() ? "C:ON" : "C:OFF";
    }

    /**
     * With one profile or fewer the label shows the shortened name; with more it shows the
     * position, such as "P:2/3".
     */
    private String customProfileButtonLabel() {
        StatsDisplaySettings settings = panel.getSettings();
        if (!settings.hasCustomScreenLayout()) return "Profile";
        if (settings.getCustomScreenProfileCount() <= 1) {
            return shortCustomProfileName(settings.activeCustomScreenProfileName());
        }
        return "P:" + customProfilePositionLabel();
    }

    private String customProfileTooltip() {
        StatsDisplaySettings settings = panel.getSettings();
        if (!settings.hasCustomScreenLayout()) {
            return "Create a named custom profile in Custom Studio.";
        }
        return "Custom profile: " + settings.activeCustomScreenProfileName()
            + " (" + customProfilePositionLabel() + ")";
    }

    /**
     * The position is 1-based. If no profile matches the active id, the index stays 0 and the
     * label reads "1/n".
     */
    private String customProfilePositionLabel() {
        StatsDisplaySettings settings = panel.getSettings();
        List<CustomScreenProfile> profiles = settings.getCustomScreenProfiles();
        if (profiles.isEmpty()) return "0/0";
        String activeId = settings.getActiveCustomScreenProfileId();
        int activeIndex = 0;
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).getId().equals(activeId)) {
                activeIndex = i;
                break;
            }
        }
        return (activeIndex + 1) + "/" + profiles.size();
    }

    /**
     * A null or blank name becomes "Profile". A name of 8 characters or fewer is kept; a longer
     * one is cut to 7 characters plus ".". Example: "Reactor Core" (12 characters) becomes
     * "Reactor.".
     */
    private static String shortCustomProfileName(String name) {
        String clean = name != null ? name.trim() : "";
        if (clean.isEmpty()) return "Profile";
        return clean.length() <= 8 ? clean : clean.substring(0, 7) + ".";
    }

    private String annotateButtonLabel() {
        return annotateMode ? "📌 Annotating" : "📌 Annotate";
    }

    /**
     * Counts discovered sources whose id is enabled in the scan settings. Example: 5 discovered
     * and 3 enabled gives "🔍 Scanner [3/5]"; with none discovered the bracket is left off.
     */
    private String scannerButtonLabel() {
        int totalDiscovered = panel.getScanSettings().getDiscoveredSources().size();
        long enabled = panel.getScanSettings().getDiscoveredSources().values().stream()
            .filter(d -> panel.getScanSettings().isSourceEnabled(d.sourceId))
            .count();
        return "🔍 Scanner" + (totalDiscovered > 0 ? " [" + enabled + "/" + totalDiscovered + "]" : "");
    }

    /**
     * These switch expressions list every constant with no default, so a new enum constant will
     * not compile until it gets a label here.
     */
    private String quickStyleLabel() {
        return switch (panel.getSettings().getInstrumentStyleFamily()) {
            case LEGACY_ANALOG -> "Legacy Analog";
            case MECHANICAL_BRASS -> "Brass";
            case LOCOMOTIVE_CAB -> "Cab";
            case SCIENTIFIC_INSTRUMENT -> "Lab";
            case CONTROL_PANEL_WALL -> "Wall";
        };
    }

    private String quickDensityLabel() {
        return switch (panel.getSettings().getInstrumentDensityPreset()) {
            case MINIMAL -> "Min";
            case MEDIUM -> "Med";
            case DENSE -> "Dense";
        };
    }

    private String quickEffectLabel() {
        return switch (panel.getSettings().getInstrumentEffectPreset()) {
            case LOW -> "Low";
            case BALANCED -> "Bal";
            case RICH -> "Rich";
        };
    }

    /**
     * If no source types exist, filter, focus and both scrolls are cleared. Otherwise an invalid
     * or empty filter becomes the preferred source's type, or else the first type.
     */
    private void normalizeHomeSelection(LinkedHashMap<String, SourceConfig> registry) {
        List<String> sourceTypes = getHomeSourceTypes(registry);
        if (sourceTypes.isEmpty()) {
            homeSourceTypeFilter = "";
            homeFocusedSourceId = "";
            homeLeftScroll = 0;
            homeRightScroll = 0;
            return;
        }

        if (homeSourceTypeFilter.isEmpty() || !sourceTypes.contains(homeSourceTypeFilter)) {
            String preferredSourceId = panel.getSettings().getPreferredSourceId();
            SourceConfig preferred = preferredSourceId != null ? registry.get(preferredSourceId) : null;
            if (preferred != null) {
                homeSourceTypeFilter = normalizeSourceTypeLabel(preferred.getSourceType());
            } else {
                homeSourceTypeFilter = sourceTypes.get(0);
            }
        }

        // Focus is kept only if it lies in the filtered list. Otherwise it becomes the preferred
        // source, then the current page's source, each only if it matches the filter, then the
        // first filtered entry, or "" if the list is empty.
        List<Map.Entry<String, SourceConfig>> filtered = getHomeFilteredSources(registry);
        boolean hasFocused = false;
        for (Map.Entry<String, SourceConfig> entry : filtered) {
            if (entry.getKey().equals(homeFocusedSourceId)) {
                hasFocused = true;
                break;
            }
        }
        if (!hasFocused) {
            String preferredSourceId = panel.getSettings().getPreferredSourceId();
            if (preferredSourceId != null && !preferredSourceId.isEmpty()) {
                SourceConfig preferredConfig = registry.get(preferredSourceId);
                if (preferredConfig != null && homeSourceTypeFilter.equals(normalizeSourceTypeLabel(preferredConfig.getSourceType()))) {
                    homeFocusedSourceId = preferredSourceId;
                    hasFocused = true;
                }
            }
        }
        if (!hasFocused) {
            String currentPageSourceId = getCurrentSourcePageId();
            if (currentPageSourceId != null) {
                SourceConfig currentPageConfig = registry.get(currentPageSourceId);
                if (currentPageConfig != null && homeSourceTypeFilter.equals(normalizeSourceTypeLabel(currentPageConfig.getSourceType()))) {
                    homeFocusedSourceId = currentPageSourceId;
                    hasFocused = true;
                }
            }
        }
        if (!hasFocused) {
            homeFocusedSourceId = filtered.isEmpty() ? "" : filtered.get(0).getKey();
        }
    }

    /**
     * Null or blank types map to "Misc", so untyped sources share one filter bucket.
     */
    private String normalizeSourceTypeLabel(String sourceType) {
        String normalized = sourceType != null ? sourceType.trim() : "";
        return normalized.isEmpty() ? "Misc" : normalized;
    }

    /**
     * Grouped page ids carry this prefix; plain page ids are source ids.
     */
    private boolean isGroupedSourcePage(String pageId) {
        return pageId != null && pageId.startsWith("__group__:");
    }

    private boolean isProductionDetectorSource(SourceConfig config) {
        return config != null && "Production Detector".equals(normalizeSourceTypeLabel(config.getSourceType()));
    }

    private boolean isFlightDeckSource(SourceConfig config) {
        return config != null && SpecializedPanelRenderer.isAeroSourceType(normalizeSourceTypeLabel(config.getSourceType()));
    }

    private boolean isBattleScreenSource(SourceConfig config) {
        return config != null && ("Battle Screen".equals(normalizeSourceTypeLabel(config.getSourceType()))
            || "Battle Bridge".equals(normalizeSourceTypeLabel(config.getSourceType())));
    }

    /**
     * Returns as soon as a second visible detector is found, so grouping needs at least two.
     */
    private boolean shouldGroupProductionDetectorSources() {
        int visibleDetectorCount = 0;
        for (Map.Entry<String, SourceConfig> entry : panel.getSourceRegistry().entrySet()) {
            if (!shouldShowSourceInSpecializedPanel(entry.getKey(), entry.getValue())) continue;
            if (!isProductionDetectorSource(entry.getValue())) continue;
            visibleDetectorCount++;
            if (visibleDetectorCount > 1) return true;
        }
        return false;
    }

    /**
     * A plain id resolves to itself only if it is registered. Among group ids only the production
     * detector group is recognized; any other group id yields an empty list.
     */
    private List<String> getSourceIdsForPage(String pageId) {
        ArrayList<String> ids = new ArrayList<>();
        if (pageId == null || pageId.isEmpty()) return ids;
        if (!isGroupedSourcePage(pageId)) {
            if (panel.getSourceRegistry().containsKey(pageId)) ids.add(pageId);
            return ids;
        }
        if ("__group__:production_detector".equals(pageId)) {
            for (Map.Entry<String, SourceConfig> entry : panel.getSourceRegistry().entrySet()) {
                if (!shouldShowSourceInSpecializedPanel(entry.getKey(), entry.getValue())) continue;
                if (!isProductionDetectorSource(entry.getValue())) continue;
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    /**
     * Collects visible sources whose type counts as aero, as decided by SpecializedPanelRenderer.
     */
    private List<String> getFlightDeckSourceIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Map.Entry<String, SourceConfig> entry : panel.getSourceRegistry().entrySet()) {
            if (!shouldShowSourceInSpecializedPanel(entry.getKey(), entry.getValue())) continue;
            if (!isFlightDeckSource(entry.getValue())) continue;
            ids.add(entry.getKey());
        }
        return ids;
    }

    private List<String> getGuidanceSourceIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Map.Entry<String, SourceConfig> entry : panel.getSourceRegistry().entrySet()) {
            if (!shouldShowSourceInSpecializedPanel(entry.getKey(), entry.getValue())) continue;
            if (!isGuidanceSource(entry.getValue())) continue;
            ids.add(entry.getKey());
        }
        return ids;
    }

    /**
     * A page is active if any of its resolved sources is configured and active.
     */
    private boolean isSourcePageActive(String pageId) {
        for (String sourceId : getSourceIdsForPage(pageId)) {
            SourceConfig config = panel.getSourceRegistry().get(sourceId);
            if (config != null && config.isActive()) return true;
        }
        return false;
    }

    private boolean isSourceLive(String sourceId) {
        SourceConfig config = panel.getSourceRegistry().get(sourceId);
        return config != null && config.isActive();
    }

    private boolean hasSnapshotFallbackForSource(String sourceId) {
        return !getScanSnapshotFallbackChannels(sourceId, true).isEmpty();
    }

    /**
     * A page is interrupted when at least one of its sources is configured and none is active. Ids
     * missing from the registry are ignored. Example: one missing id plus one inactive source
     * gives true; an empty page gives false.
     */
    private boolean isSourcePageInterrupted(String pageId) {
        List<String> sourceIds = getSourceIdsForPage(pageId);
        if (sourceIds.isEmpty()) return false;
        boolean anyConfigured = false;
        for (String sourceId : sourceIds) {
            SourceConfig config = panel.getSourceRegistry().get(sourceId);
            if (config == null) continue;
            anyConfigured = true;
            if (config.isActive()) return false;
        }
        return anyConfigured;
    }

    private boolean hasSourcePageSnapshot(String pageId) {
        for (String sourceId : getSourceIdsForPage(pageId)) {
            if (hasSnapshotFallbackForSource(sourceId)) return true;
        }
        return false;
    }

    private boolean isFlightDeckLive() {
        for (String sourceId : getFlightDeckSourceIds()) {
            if (isSourceLive(sourceId)) return true;
        }
        return false;
    }

    /**
     * Interrupted only when the deck has sources but none of them is live.
     */
    private boolean isFlightDeckInterrupted() {
        return !getFlightDeckSourceIds().isEmpty() && !isFlightDeckLive();
    }

    private boolean hasFlightDeckSnapshot() {
        for (String sourceId : getFlightDeckSourceIds()) {
            if (hasSnapshotFallbackForSource(sourceId)) return true;
        }
        return false;
    }

    private boolean isGuidanceLive() {
        for (String sourceId : getGuidanceSourceIds()) {
            if (isSourceLive(sourceId)) return true;
        }
        return false;
    }

    /**
     * Same rule as the flight deck, applied to the guidance sources.
     */
    private boolean isGuidanceInterrupted() {
        return !getGuidanceSourceIds().isEmpty() && !isGuidanceLive();
    }

    private boolean hasGuidanceSnapshot() {
        for (String sourceId : getGuidanceSourceIds()) {
            if (hasSnapshotFallbackForSource(sourceId)) return true;
        }
        return false;
    }
}
