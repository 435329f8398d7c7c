/*
 * Decides which data sources and channels of a stats display panel appear on the home page, and
 * what the home Inspect button opens. Navigation lists, type filters and counts all pass through
 * shouldShowSourceInNavigation, which keeps a source that is active or has any renderable channel.
 * Channel lists come from the panel's live channels that hold at least one sample; when a source
 * has none, fallback channels are built from the latest scan snapshot. The home output mode is
 * read from and written to the panel settings, and resolveHomeInspectSourceId picks the inspect
 * target from an ordered list of candidates. The fields sourceIds, homeSourceTypeFilter and
 * homeFocusedSourceId are shared state read by these methods, and the first two must be non-null
 * before the methods that use them run.
 */
package com.alsator.client;

import com.alsator.blockentity.ScanSettings;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.renderer.SpecializedPanelRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only screen that reads panel state directly from the block entity held in panel.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {
    /**
     * Player-facing output modes; each maps onto a display mode plus two flags in the settings,
     * and ANALOG is chosen by graph type rather than by display mode.
     */
    private enum HomeOutputMode {
        SINGLE("Single Channel"),
        DASHBOARD("Dashboard"),
        AUTO_DASHBOARD("Auto Dashboard"),
        SPECIALIZED("Specialized"),
        AERO("Is that a ship?"),
        AEROLINE("Aeroline Director"),
        ANALOG("Instruments");

        /**
         * Human-readable text for each mode.
         */
        private final String label;

        HomeOutputMode(String label) {
            this.label = label;
        }
    }

    /**
     * Block entity whose settings, source registry, scan settings and channels are read here;
     * setHomeOutputMode writes into its settings.
     */
    private final StatsDisplayPanelBE panel;
    /**
     * Graph type kept in step with the settings by setHomeOutputMode after each mode change.
     */
    private StatsDisplaySettings.GraphType viewType;
    /**
     * Page ids the screen can open; canInspectHomeSource rejects any id not in this list.
     */
    private List<String> sourceIds;
    /**
     * Selected type label for the home filter, compared with normalized labels and dereferenced
     * without a null check in getHomeFilteredSources.
     */
    private String homeSourceTypeFilter;
    /**
     * Source the player focused on the home page; may be null, which every use here tolerates
     * because the channel lookup returns an empty list for null.
     */
    private String homeFocusedSourceId;

    /**
     * Collects distinct normalized type labels of navigable sources in map order; for sources of
     * types A, B, A the result is [A, B].
     */
    private List<String> getHomeSourceTypes(LinkedHashMap<String, SourceConfig> sources) {
        List<String> types = new ArrayList<>();
        for (Map.Entry<String, SourceConfig> entry : sources.entrySet()) {
            if (!shouldShowSourceInNavigation(entry.getKey(), entry.getValue())) {
                continue;
            }
            String type = normalizeSourceTypeLabel(entry.getValue().getSourceType());
            if (!types.contains(type)) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Uses the same filter as getHomeSourceTypes but counts each label; the LinkedHashMap keeps
     * first-seen order, so A, B, A gives {A=2, B=1} in the same order as the type list.
     */
    private LinkedHashMap<String, Integer> getHomeSourceTypeCounts(LinkedHashMap<String, SourceConfig> sources) {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<String, SourceConfig> entry : sources.entrySet()) {
            if (!shouldShowSourceInNavigation(entry.getKey(), entry.getValue())) {
                continue;
            }
            String type = normalizeSourceTypeLabel(entry.getValue().getSourceType());
            counts.put(type, counts.getOrDefault(type, 0) + 1);
        }
        return counts;
    }

    /**
     * Keeps navigable sources whose normalized type equals homeSourceTypeFilter, in the order of
     * the map passed in.
     */
    private List<Map.Entry<String, SourceConfig>> getHomeFilteredSources(LinkedHashMap<String, SourceConfig> sources) {
        List<Map.Entry<String, SourceConfig>> filtered = new ArrayList<>();
        for (Map.Entry<String, SourceConfig> entry : sources.entrySet()) {
            if (!shouldShowSourceInNavigation(entry.getKey(), entry.getValue())) {
                continue;
            }
            if (!homeSourceTypeFilter.equals(normalizeSourceTypeLabel(entry.getValue().getSourceType()))) {
                continue;
            }
            filtered.add(entry);
        }
        return filtered;
    }

    /**
     * Concatenates the channels of every source linked to the page, in the order
     * getSourceIdsForPage returns them, then appends the diesel reserve channels described below.
     */
    private List<StatsDisplayPanelBE.DataChannel> getRenderableChannelsForSourcePage(String sourceId, boolean includeHidden) {
        List<StatsDisplayPanelBE.DataChannel> channels = new ArrayList<>();
        for (String linkedSourceId : getSourceIdsForPage(sourceId)) {
            channels.addAll(getRenderableChannelsForSource(linkedSourceId, includeHidden));
        }
        // Only the first linked source decides the page type, so a page whose first linked source
        // is not an engine gets no reserve channels.
        SourceConfig sourceConfig = getPrimarySourceConfigForPage(sourceId);
        // Diesel engine pages also include the channels of every diesel fuel reserve source
        if (isDieselEngineSource(sourceConfig)) {
            // Every fuel reserve in the registry is appended, whatever its position, so all engine
            // pages show the same reserves.
            for (Map.Entry<String, SourceConfig> entry : panel.getSourceRegistry().entrySet()) {
                if (!entry.getKey().equals(sourceId)
                    && isDieselFuelReserveSource(entry.getValue())) {
                    channels.addAll(getRenderableChannelsForSource(entry.getKey(), includeHidden));
                }
            }
        }
        return channels;
    }

    /**
     * Returns the registry config of the page's first linked id, or null when the page has no
     * linked ids or that id is absent from the registry.
     */
    private SourceConfig getPrimarySourceConfigForPage(String sourceId) {
        List<String> linkedSourceIds = getSourceIdsForPage(sourceId);
        if (linkedSourceIds.isEmpty()) {
            return null;
        }
        return panel.getSourceRegistry().get(linkedSourceIds.get(0));
    }

    /**
     * Matches the four engine labels exactly after normalization; a null config is never an
     * engine.
     */
    private boolean isDieselEngineSource(SourceConfig sourceConfig) {
        if (sourceConfig == null) {
            return false;
        }
        String label = normalizeSourceTypeLabel(sourceConfig.getSourceType());
        return "Diesel Engine".equals(label)
            || "Modular Diesel Engine".equals(label)
            || "Huge Diesel Engine".equals(label)
            || "Diesel Engine Group".equals(label);
    }

    /**
     * Reserves are also always excluded from the specialized panel in
     * shouldShowSourceInSpecializedPanel.
     */
    private boolean isDieselFuelReserveSource(SourceConfig sourceConfig) {
        return sourceConfig != null
            && "Diesel Fuel Reserve".equals(normalizeSourceTypeLabel(sourceConfig.getSourceType()));
    }

    /**
     * Concatenates the renderable channels of the flight deck source ids in their order, dropping
     * hidden channels unless includeHidden is set.
     */
    private List<StatsDisplayPanelBE.DataChannel> getFlightDeckChannels(boolean includeHidden) {
        List<StatsDisplayPanelBE.DataChannel> channels = new ArrayList<>();
        for (String sourceId : getFlightDeckSourceIds()) {
            channels.addAll(getRenderableChannelsForSource(sourceId, includeHidden));
        }
        return channels;
    }

    /**
     * Works like getFlightDeckChannels but over the guidance source ids.
     */
    private List<StatsDisplayPanelBE.DataChannel> getGuidanceChannels(boolean includeHidden) {
        List<StatsDisplayPanelBE.DataChannel> channels = new ArrayList<>();
        for (String sourceId : getGuidanceSourceIds()) {
            channels.addAll(getRenderableChannelsForSource(sourceId, includeHidden));
        }
        return channels;
    }

    /**
     * Central channel lookup behind every list here: a live channel counts only if its store has
     * at least one sample and, unless includeHidden, it is not hidden in settings. The snapshot
     * fallback runs whenever the filtered list is empty, including when every live channel is
     * hidden, and it applies the same hidden check.
     */
    private List<StatsDisplayPanelBE.DataChannel> getRenderableChannelsForSource(String sourceId, boolean includeHidden) {
        List<StatsDisplayPanelBE.DataChannel> channels = new ArrayList<>();
        // A null or empty id yields an empty list without touching the panel, which lets callers
        // pass a null focused id.
        if (sourceId == null || sourceId.isEmpty()) {
            return channels;
        }
        for (StatsDisplayPanelBE.DataChannel channel : panel.getChannelsForSource(sourceId)) {
            // Filter out channels with no data history
            if (channel.getStore().getSampleCount() <= 0) {
                continue;
            }
            if (includeHidden || !panel.getSettings().isChannelHidden(channel.getId())) {
                channels.add(channel);
            }
        }
        if (!channels.isEmpty()) {
            return channels;
        }
        return getScanSnapshotFallbackChannels(sourceId, includeHidden);
    }

    /**
     * Builds channels from the most recent matching scan result. Only snapshot ids starting with
     * the prefix belong to this source: for source 7 the prefix is src_7_, so src_7_rpm is kept
     * and src_70_rpm is not.
     */
    private List<StatsDisplayPanelBE.DataChannel> getScanSnapshotFallbackChannels(String sourceId, boolean includeHidden) {
        List<StatsDisplayPanelBE.DataChannel> channels = new ArrayList<>();
        SourceConfig config = panel.getSourceRegistry().get(sourceId);
        ScanSettings.DiscoveredSource snapshotSource = findSnapshotSourceForConfig(config);
        if (snapshotSource == null) {
            return channels;
        }
        String prefix = "src_" + sourceId + "_";
        for (ScanSettings.ChannelSnapshot snapshot : snapshotSource.channels) {
            if (snapshot.channelId == null || !snapshot.channelId.startsWith(prefix)) {
                continue;
            }
            if (includeHidden || !panel.getSettings().isChannelHidden(snapshot.channelId)) {
                channels.add(createSnapshotFallbackChannel(sourceId, snapshot));
            }
        }
        return channels;
    }

    /**
     * Among active, enabled discovered sources that match the config, picks the one with the
     * highest lastSeenTick; on a tie the first one seen wins. Returns null when the config or its
     * position is null or nothing matches.
     */
    private ScanSettings.DiscoveredSource findSnapshotSourceForConfig(SourceConfig config) {
        if (config == null || config.getSourcePos() == null) {
            return null;
        }
        ScanSettings.DiscoveredSource bestMatch = null;
        for (ScanSettings.DiscoveredSource source : panel.getScanSettings().getDiscoveredSources().values()) {
            if (source == null || source.pos == null || !source.active) {
                continue;
            }
            if (scanSnapshotMatchesConfig(config, source)
                && panel.getScanSettings().isSourceEnabled(source.sourceId)
                && (bestMatch == null || source.lastSeenTick > bestMatch.lastSeenTick)) {
                bestMatch = source;
            }
        }
        return bestMatch;
    }

    /**
     * A match on the source position is tried first, then a match on the observed target position
     * if one is set; config.getSourcePos() is non-null here because the caller checked it.
     */
    private boolean scanSnapshotMatchesConfig(SourceConfig config, ScanSettings.DiscoveredSource source) {
        if (config.getSourcePos().equals(source.pos)) {
            return true;
        }
        BlockPos observedTargetPos = config.getObservedTargetPos();
        return observedTargetPos != null && observedTargetPos.equals(source.pos);
    }

    /**
     * Builds a fresh panel store for a snapshot channel. The metric type and sample interval are
     * copied from the live channel with the same id when one exists; otherwise the metric type is
     * inferred from the id and label.
     */
    private StatsDisplayPanelBE.DataChannel createSnapshotFallbackChannel(String sourceId,
        ScanSettings.ChannelSnapshot snapshot) {
        TimeSeriesStore store = TimeSeriesStore.forPanel();
        StatsDisplayPanelBE.DataChannel existingChannel = findChannelForSource(sourceId, snapshot.channelId);
        if (existingChannel != null) {
            store.setMetricType(existingChannel.getStore().getMetricType());
            store.setSampleIntervalTicks(existingChannel.getStore().getSampleIntervalTicks());
        } else {
            store.setMetricType(inferSnapshotMetricType(snapshot));
        }
        // The same value is stored twice, so the store holds two equal samples and any series
        // drawn from it is flat.
        store.addSampleDirect(snapshot.latestValue);
        store.addSampleDirect(snapshot.latestValue);
        return StatsDisplayPanelBE.DataChannel.ofStore(snapshot.channelId, snapshot.label, store);
    }

    /**
     * Searches the source's live channels linearly by id and returns null when none match;
     * channelId must be non-null, which the prefix test in the caller ensures.
     */
    private StatsDisplayPanelBE.DataChannel findChannelForSource(String sourceId, String channelId) {
        for (StatsDisplayPanelBE.DataChannel channel : panel.getChannelsForSource(sourceId)) {
            if (channelId.equals(channel.getId())) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Applies ordered keyword rules to the lower-cased id and label, and the first hit wins. For
     * example, src_1_stress_pct hits stress_pct before the broader stress rule and gets
     * STRESS_PERCENT, and src_1_heat_engine gets HEAT_LEVEL because heat is tested before engine.
     * A null id or label is treated as empty, and an input that matches no rule gets GENERIC.
     */
    private MetricType inferSnapshotMetricType(ScanSettings.ChannelSnapshot snapshot) {
        String id = snapshot.channelId == null ? "" : snapshot.channelId.toLowerCase();
        String label = snapshot.label == null ? "" : snapshot.label.toLowerCase();
        if (id.contains("stress_pct")) {
            return MetricType.STRESS_PERCENT;
        }
        if (id.contains("stress") || id.contains("capacity_su") || id.contains("remaining_su") || label.contains("(su)")) {
            return MetricType.STRESS_SU;
        }
        if (id.contains("rpm") || label.contains("rpm")) {
            return MetricType.RPM;
        }
        if (id.contains("fill") || label.contains("fill")) {
            return MetricType.FILL_LEVEL;
        }
        if (id.contains("fluid_") || label.contains("(mb)") || label.contains("fluid")) {
            return MetricType.FLUID_MB;
        }
        if (id.contains("item_") || id.endsWith("total_items") || id.endsWith("unique_types")) {
            return MetricType.ITEM_COUNT;
        }
        if (id.contains("heat")) {
            return MetricType.HEAT_LEVEL;
        }
        if (id.contains("engine")) {
            return MetricType.ENGINE_COUNT;
        }
        if (id.contains("powered") || id.contains("overstressed") || label.contains("signal output") || label.contains("overstressed")) {
            return MetricType.BOOLEAN_FLAG;
        }
        return MetricType.GENERIC;
    }

    /**
     * Home page alias for the per-source lookup; unlike the page lookup, it ignores linked sources
     * and diesel reserves.
     */
    private List<StatsDisplayPanelBE.DataChannel> getHomeSourceChannels(String sourceId, boolean includeHidden) {
        return getRenderableChannelsForSource(sourceId, includeHidden);
    }

    /**
     * A non-null source is navigable when it is active or has any channel, hidden ones included,
     * live or from a snapshot. Because this runs a channel lookup per entry, the type list, the
     * counts and the filter each repeat those lookups.
     */
    private boolean shouldShowSourceInNavigation(String sourceId, SourceConfig sourceConfig) {
        return sourceConfig != null && (sourceConfig.isActive()
            || !getHomeSourceChannels(sourceId, true).isEmpty());
    }

    /**
     * The checks run in order: fuel reserves are always excluded, even when focused; then the
     * focused source is shown, then battle-screen sources with a link, then any source with a
     * visible channel.
     */
    private boolean shouldShowSourceInSpecializedPanel(String sourceId, SourceConfig sourceConfig) {
        if (sourceConfig == null) {
            return false;
        }
        if (isDieselFuelReserveSource(sourceConfig)) {
            return false;
        }
        if (sourceId != null && sourceId.equals(homeFocusedSourceId)) {
            return true;
        }
        if (isBattleScreenSource(sourceConfig) && hasLinkedBattleScreenSource(sourceConfig)) {
            return true;
        }
        return isHomeSourceSelected(sourceId);
    }

    /**
     * Returns true when some battle screen link's source position equals this config's position; a
     * config without a position never matches.
     */
    private boolean hasLinkedBattleScreenSource(SourceConfig sourceConfig) {
        if (sourceConfig == null || sourceConfig.getSourcePos() == null) {
            return false;
        }
        for (StatsDisplayPanelBE.BattleScreenLink link : panel.getBattleScreenLinks()) {
            if (sourceConfig.getSourcePos().equals(link.getSourcePos())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves the type test to SpecializedPanelRenderer.isAeroSourceType on the normalized label.
     */
    private boolean isGuidanceSource(SourceConfig sourceConfig) {
        return sourceConfig != null
            && SpecializedPanelRenderer.isAeroSourceType(normalizeSourceTypeLabel(sourceConfig.getSourceType()));
    }

    /**
     * A source counts as selected when it has at least one non-hidden renderable channel, live or
     * from a snapshot.
     */
    private boolean isHomeSourceSelected(String sourceId) {
        return !getHomeSourceChannels(sourceId, false).isEmpty();
    }

    /**
     * Counts the entries that pass isHomeSourceSelected; each test rebuilds that source's channel
     * list.
     */
    private int countHomeSelectedSources(List<Map.Entry<String, SourceConfig>> filteredSources) {
        int count = 0;
        for (Map.Entry<String, SourceConfig> entry : filteredSources) {
            if (isHomeSourceSelected(entry.getKey())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Applies no navigation filter, so selection alone decides which entries are kept.
     */
    private List<Map.Entry<String, SourceConfig>> getHomeSelectedSources(LinkedHashMap<String, SourceConfig> sources) {
        List<Map.Entry<String, SourceConfig>> selected = new ArrayList<>();
        for (Map.Entry<String, SourceConfig> entry : sources.entrySet()) {
            if (isHomeSourceSelected(entry.getKey())) {
                selected.add(entry);
            }
        }
        return selected;
    }

    /**
     * Counts from the panel's own visible channel list rather than from the per-source lookups in
     * this screen.
     */
    private int getHomeSelectedChannelCount() {
        return panel.getVisibleChannels().size();
    }

    /**
     * The analog gauge graph type overrides the display mode. For SPECIALIZED the flight deck flag
     * is tested before the director flag, so with both set the mode reads AERO.
     */
    private HomeOutputMode getHomeOutputMode() {
        if (panel.getSettings().getGraphType() == StatsDisplaySettings.GraphType.ANALOG_GAUGE) {
            return HomeOutputMode.ANALOG;
        }
        return switch (panel.getSettings().getDisplayMode()) {
            case SINGLE -> HomeOutputMode.SINGLE;
            case DASHBOARD -> HomeOutputMode.DASHBOARD;
            case AUTO -> HomeOutputMode.AUTO_DASHBOARD;
            case SPECIALIZED -> panel.getSettings().isAeroFlightDeckEnabled()
                ? HomeOutputMode.AERO
                : panel.getSettings().isAerolineDirectorEnabled()
                    ? HomeOutputMode.AEROLINE
                    : HomeOutputMode.SPECIALIZED;
        };
    }

    /**
     * Both flags are rewritten first, so choosing any mode other than AERO or AEROLINE clears them
     * and at most one stays set. Every mode except ANALOG keeps the current graph type but passes
     * it through normalizeGraphForDisplayMode for the new display mode. ANALOG forces single
     * display with an analog gauge, which getHomeOutputMode then reads back as ANALOG.
     */
    private void setHomeOutputMode(HomeOutputMode mode) {
        StatsDisplaySettings settings = panel.getSettings();
        settings.setAeroFlightDeckEnabled(mode == HomeOutputMode.AERO);
        settings.setAerolineDirectorEnabled(mode == HomeOutputMode.AEROLINE);
        switch (mode) {
            case SINGLE -> {
                settings.setDisplayMode(StatsDisplaySettings.DisplayMode.SINGLE);
                settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
                    settings.getGraphType(), settings.getDisplayMode(), hasTrainSourcePage()));
            }
            case DASHBOARD -> {
                settings.setDisplayMode(StatsDisplaySettings.DisplayMode.DASHBOARD);
                settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
                    settings.getGraphType(), settings.getDisplayMode(), hasTrainSourcePage()));
            }
            case AUTO_DASHBOARD -> {
                settings.setDisplayMode(StatsDisplaySettings.DisplayMode.AUTO);
                settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
                    settings.getGraphType(), settings.getDisplayMode(), hasTrainSourcePage()));
            }
            case SPECIALIZED -> {
                settings.setDisplayMode(StatsDisplaySettings.DisplayMode.SPECIALIZED);
                settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
                    settings.getGraphType(), settings.getDisplayMode(), hasTrainSourcePage()));
            }
            case AERO -> {
                settings.setDisplayMode(StatsDisplaySettings.DisplayMode.SPECIALIZED);
                settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
                    settings.getGraphType(), settings.getDisplayMode(), hasTrainSourcePage()));
            }
            case AEROLINE -> {
                settings.setDisplayMode(StatsDisplaySettings.DisplayMode.SPECIALIZED);
                settings.setGraphType(StatsDisplaySettings.normalizeGraphForDisplayMode(
                    settings.getGraphType(), settings.getDisplayMode(), hasTrainSourcePage()));
            }
            case ANALOG -> {
                settings.setDisplayMode(StatsDisplaySettings.DisplayMode.SINGLE);
                settings.setGraphType(StatsDisplaySettings.GraphType.ANALOG_GAUGE);
            }
        }
        // Settings are final at this point, so the cache is refreshed before the change is applied
        // and the widgets are rebuilt to show the new mode.
        viewType = settings.getGraphType();
        applyPanelSettingsChange();
        rebuildWidgets();
    }

    /**
     * Graph types with their own pages take precedence over the output mode: inventory and factory
     * status can always be inspected, and the train map only when a train page exists. Otherwise
     * the flight deck and director modes need their pages, and every other mode needs a resolvable
     * source.
     */
    private boolean canInspectHomeOutput() {
        StatsDisplaySettings.GraphType graphType = panel.getSettings().getGraphType();
        if (graphType == StatsDisplaySettings.GraphType.INVENTORY_STATUS) {
            return true;
        }
        if (graphType == StatsDisplaySettings.GraphType.FACTORY_STATUS) {
            return true;
        }
        if (graphType == StatsDisplaySettings.GraphType.TRAIN_MAP) {
            return hasTrainSourcePage();
        }
        return switch (getHomeOutputMode()) {
            case AERO -> hasFlightDeckPage();
            case AEROLINE -> hasGuidancePage();
            default -> !resolveHomeInspectSourceId().isEmpty();
        };
    }

    /**
     * Follows the same branch order as canInspectHomeOutput, so the label agrees with whether
     * inspection is possible; source-based labels append the resolved source name.
     */
    private String homeInspectOutputLabel() {
        StatsDisplaySettings.GraphType graphType = panel.getSettings().getGraphType();
        if (graphType == StatsDisplaySettings.GraphType.INVENTORY_STATUS) {
            return "Inspect Inventory Status";
        }
        if (graphType == StatsDisplaySettings.GraphType.FACTORY_STATUS) {
            return "Inspect Factory Status";
        }
        if (graphType == StatsDisplaySettings.GraphType.TRAIN_MAP) {
            return "Inspect Train Map";
        }
        return switch (getHomeOutputMode()) {
            case SINGLE -> homeInspectSourceButtonLabel("Inspect Live Channel");
            case DASHBOARD, AUTO_DASHBOARD -> homeInspectSourceButtonLabel("Inspect Dashboard");
            case SPECIALIZED -> homeInspectSourceButtonLabel("Inspect Specialized View");
            case AERO -> "Inspect Flight Deck";
            case AEROLINE -> "Inspect Aeroline Director";
            case ANALOG -> homeInspectSourceButtonLabel("Inspect Instruments");
        };
    }

    private String homeInspectOutputHint() {
        if (!canInspectHomeOutput()) {
            return "Inspect opens after you bind a live source.";
        }
        StatsDisplaySettings.GraphType graphType = panel.getSettings().getGraphType();
        if (graphType == StatsDisplaySettings.GraphType.INVENTORY_STATUS) {
            return "Inspect opens: Inventory Status page";
        }
        if (graphType == StatsDisplaySettings.GraphType.FACTORY_STATUS) {
            return "Inspect opens: Factory Status page";
        }
        if (graphType == StatsDisplaySettings.GraphType.TRAIN_MAP) {
            return "Inspect opens: Train page";
        }
        // Source-based hints need a resolved id, so an empty result from
        // resolveHomeInspectSourceId ends here with the bind message for every remaining mode.
        String sourceId = resolveHomeInspectSourceId();
        if (sourceId == null || sourceId.isEmpty()) {
            return "Inspect opens after you bind a live source.";
        }
        return switch (getHomeOutputMode()) {
            case SINGLE -> {
                // Names the channel at the resolved index, or falls back to the first live channel
                // wording when the index is -1 or past the end of the list.
                int channelIndex = resolveHomeInspectChannelIndex(sourceId);
                List<StatsDisplayPanelBE.DataChannel> channels = getRenderableChannelsForSourcePage(sourceId, false);
                String channelLabel = channelIndex < 0 || channelIndex >= channels.size()
                    ? "first live channel"
                    : channelLabel(channels.get(channelIndex).getId());
                yield "Inspect opens: " + sourceLabel(sourceId) + " -> " + channelLabel;
            }
            case DASHBOARD, AUTO_DASHBOARD -> "Inspect opens: " + sourceLabel(sourceId) + " dashboard";
            case SPECIALIZED -> "Inspect opens: " + sourceLabel(sourceId) + " specialized view";
            case AERO -> "Inspect opens: Flight Deck";
            case AEROLINE -> "Inspect opens: Aeroline Director";
            case ANALOG -> "Inspect opens: " + sourceLabel(sourceId) + " instruments";
        };
    }

    /**
     * Appends a colon and the source label only when a source resolves, giving text such as
     * Inspect Dashboard: followed by the label.
     */
    private String homeInspectSourceButtonLabel(String prefix) {
        String sourceId = resolveHomeInspectSourceId();
        return sourceId == null || sourceId.isEmpty() ? prefix : prefix + ": " + sourceLabel(sourceId);
    }

    /**
     * Tries candidates in priority order: the preferred source from settings, the source of the
     * dashboard main channel, the focused source if it has visible channels, the first selected
     * source in registry order, and finally the focused source even without visible channels.
     * Every candidate must also pass canInspectHomeSource, and the result is an empty string when
     * none qualify.
     */
    private String resolveHomeInspectSourceId() {
        StatsDisplaySettings settings = panel.getSettings();
        String preferredSourceId = settings.getPreferredSourceId();
        if (canInspectHomeSource(preferredSourceId)) {
            return preferredSourceId;
        }

        String mainChannelSourceId = extractSourceIdFromChannel(settings.getDashboardMainChannelId());
        if (canInspectHomeSource(mainChannelSourceId)) {
            return mainChannelSourceId;
        }

        if (isHomeSourceSelected(homeFocusedSourceId) && canInspectHomeSource(homeFocusedSourceId)) {
            return homeFocusedSourceId;
        }

        for (Map.Entry<String, SourceConfig> entry : panel.getSourceRegistry().entrySet()) {
            if (isHomeSourceSelected(entry.getKey()) && canInspectHomeSource(entry.getKey())) {
                return entry.getKey();
            }
        }

        if (canInspectHomeSource(homeFocusedSourceId)) {
            return homeFocusedSourceId;
        }
        return "";
    }

    /**
     * Requires a known page id, plus either renderable page channels (diesel reserves included) or
     * a renderer that can draw the source without channels.
     */
    private boolean canInspectHomeSource(String sourceId) {
        return sourceId != null
            && !sourceId.isEmpty()
            && sourceIds.contains(sourceId)
            && (!getRenderableChannelsForSourcePage(sourceId, false).isEmpty()
                || SpecializedPanelRenderer.canRenderSourceWithoutChannels(panel, sourceId));
    }

    /**
     * Finds the dashboard main channel in the list built by getRenderableChannelsForSourcePage, so
     * the index matches that list's order. Returns 0 when no main channel is set or it is not on
     * this page, and -1 when the page has no channels.
     */
    private int resolveHomeInspectChannelIndex(String sourceId) {
        List<StatsDisplayPanelBE.DataChannel> channels = getRenderableChannelsForSourcePage(sourceId, false);
        if (channels.isEmpty()) {
            return -1;
        }
        String mainChannelId = panel.getSettings().getDashboardMainChannelId();
        if (mainChannelId != null && !mainChannelId.isEmpty()) {
            for (int i = 0; i < channels.size(); i++) {
                if (mainChannelId.equals(channels.get(i).getId())) {
                    return i;
                }
            }
        }
        return 0;
    }

}
