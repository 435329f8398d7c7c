/*
 * Holds every per-block choice a stats screen display uses and gives each one a default, so a
 * newly built instance is always complete. Setters for enum and object fields turn null into that
 * field's default. Static normalize and next helpers tie graph type, display mode, train-map
 * availability and screen size together, and normalizeSelections applies those rules to an
 * instance along with the channel and source lists it is given. A list of named custom screen
 * profiles sits beside a working copy of the active profile's layout, and most profile methods
 * normalize the list first. save and load write everything to one flat CompoundTag, and the custom
 * screen keys are merged into that same tag.
 */
package com.alsator.display;

import com.alsator.ModConfiguration;

import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Per-block display configuration.
 * All fields have defaults.
 */
public class StatsDisplaySettings {

    // ===== Enums =====

    public enum GraphType {
        /**
         * The order of these constants matters. nextGraphType and cycleGraphType move by ordinal
         * and wrap from FACTORY_STATUS back to LINE_CHART, so inserting or reordering constants
         * changes the cycling sequence. Saved data stores name() and not the ordinal, so
         * reordering keeps old saves readable, but renaming a constant makes load fall back to the
         * default.
         */
        LINE_CHART("Line Chart"),
        BAR_CHART("Bar Chart"),
        GAUGE("Gauge"),
        NUMERIC("Numeric"),
        CAPACITY("Capacity"),
        PRODUCTION("Production"),
        ANALOG_GAUGE("Instrument Panel"),
        EFFICIENCY("Efficiency"),
        TOPOLOGY("Topology Map"),
        TRAIN_MAP("Train Map"),
        INVENTORY_STATUS("Inventory Status"),
        FACTORY_STATUS("Factory Status");

        private final String displayName;

        GraphType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * With only two values, cycleTrainMapRenderQuality simply switches between LOW and HIGH.
     */
    public enum TrainMapRenderQuality {
        LOW("Low"), HIGH("High");

        private final String displayName;

        TrainMapRenderQuality(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public enum TimeRange {
        ONE_MIN("1 min", 60),
        FIVE_MIN("5 min", 300),
        TEN_MIN("10 min", 600),
        /**
         * FULL stores Integer.MAX_VALUE in place of a real span, so it is the largest value
         * getSeconds can ever report.
         */
        FULL("Full", Integer.MAX_VALUE);

        private final String displayName;
        private final int seconds;

        TimeRange(String displayName, int seconds) {
            this.displayName = displayName;
            this.seconds = seconds;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getSeconds() {
            return seconds;
        }
    }

    /**
     * The declaration order SINGLE, DASHBOARD, AUTO, SPECIALIZED is the order that nextDisplayMode
     * and cycleDisplayMode step through.
     */
    public enum DisplayMode {
        SINGLE("Single Channel"),
        DASHBOARD("Dashboard"),
        AUTO("Auto"),
        SPECIALIZED("Specialized");

        private final String displayName;

        DisplayMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Which direction this vehicle's "nose" faces from the Stats Screen block.
     */
    public enum NoseSetting {
        /**
         * UNSET is shown as "Auto". It is the starting value, the value setNoseSetting stores for
         * null, and the value load uses for an unknown stored name.
         */
        UNSET("Auto"), AHEAD("Ahead"), RIGHT("Right"), BEHIND("Behind"), LEFT("Left");

        private final String displayName;

        NoseSetting(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public enum VehiclePreset {
        AUTO("Auto"), PLANE("Plane"), HELICOPTER("Helicopter"), AIRSHIP("Airship"), HYBRID("Hybrid"),
        CUSTOM("Custom");

        private final String displayName;

        VehiclePreset(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Display names and constant names differ here: DAMAGE_TRENDS is shown as "Integrity Trends".
     * Saved data holds the constant name, so the label can change freely but renaming the constant
     * resets stored boards to STRATEGIC_OVERVIEW.
     */
    public enum BattleBoardPreset {
        STRATEGIC_OVERVIEW("Strategic Overview"),
        WEAPONS_BOARD("Weapons Board"),
        DAMAGE_TRENDS("Integrity Trends"),
        CARGO_AND_SYSTEMS("Cargo and Systems");

        private final String displayName;

        BattleBoardPreset(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    // ===== Fields =====

    private GraphType graphType = GraphType.LINE_CHART;
    private StatsColorScheme colorScheme = StatsColorScheme.DARK;
    private TimeRange timeRange = TimeRange.FIVE_MIN;
    /**
     * The default is nonzero, so getEffectiveLineColor returns this value and not the scheme's
     * line color until the accent is set to 0.
     */
    private int customAccentColor = 0xFF00FF88; // Default green
    private boolean showGrid = true;
    private boolean showAxisLabels = true;
    private boolean showMinMaxAvg = true;
    private boolean showValueOverlay = false;
    private boolean doubleSided = false;
    private boolean autoScale = true;
    private boolean predictionEnabled = false;
    private float predictionRatio = 0.5f; // clamped to 0.1 .. 2.0
    private DisplayTheme displayTheme = DisplayTheme.DARK;
    private int cycleInterval = 60; // ticks between channel switches (0 = off)
    /**
     * The field is final, so only its contents change. getHiddenChannelIds hands out this same
     * set, setHiddenChannelIds refills it in place, and normalizeSelections removes ids that are
     * not currently visible.
     */
    private final java.util.Set<String> hiddenChannelIds = new java.util.HashSet<>();
    private DisplayMode displayMode = DisplayMode.AUTO;
    private boolean aeroFlightDeckEnabled = false;
    private boolean aerolineDirectorEnabled = false;
    /**
     * Both ids use the empty string to mean nothing is chosen. normalizeSelections resets them to
     * "" when they no longer match the channels or sources it is given.
     */
    private String dashboardMainChannelId = "";
    private String preferredSourceId = "";
    private StatsDisplaySettings.NoseSetting noseSetting = StatsDisplaySettings.NoseSetting.UNSET;
    private StatsDisplaySettings.VehiclePreset vehiclePreset = StatsDisplaySettings.VehiclePreset.AUTO;
    private StatsDisplaySettings.BattleBoardPreset battleBoardPreset = StatsDisplaySettings.BattleBoardPreset.STRATEGIC_OVERVIEW;
    private boolean dashboardLayoutLocked = false;
    private int clockFormat = 0;
    private PanelHudSettings panelHudSettings = new PanelHudSettings();
    /**
     * This is the working copy of the active profile's layout, and it is null when no custom
     * layout exists. Profile normalization overwrites it from the active profile, so edits made
     * only to this object and not saved through saveActiveCustomScreenProfile do not last.
     */
    private CustomScreenLayout customScreenLayout = null;
    private boolean customScreenLayoutEnabled = false;
    /**
     * After load this list may briefly hold null entries or repeated ids.
     * normalizeCustomScreenProfiles removes them and keeps the first profile seen for each id.
     */
    private final java.util.ArrayList<CustomScreenProfile> customScreenProfiles = new java.util.ArrayList<>();
    /**
     * Empty when there are no profiles. Otherwise normalization makes sure it names a profile that
     * exists, choosing the first one if needed.
     */
    private String activeCustomScreenProfileId = "";

    // Analog gauge config
    private float analogGaugeMin = 0;
    private float analogGaugeMax = 0;
    private float analogZoneYellow = 0.6f; // ratio for yellow start
    private float analogZoneRed = 0.8f; // ratio for red start
    private boolean analogShowZones = true;
    private boolean analogShowGlass = true;
    private boolean analogShowRivets = true;
    private InstrumentStyleFamily instrumentStyleFamily = InstrumentStyleFamily.LEGACY_ANALOG;
    private InstrumentDensityPreset instrumentDensityPreset = InstrumentDensityPreset.MEDIUM;
    private InstrumentEffectPreset instrumentEffectPreset = InstrumentEffectPreset.BALANCED;
    private InstrumentStyleOptions instrumentStyleOptions = new InstrumentStyleOptions();

    // Topology config
    private boolean topologyShowLabels = true;
    private boolean topologyAnimateEdges = true;
    private boolean topologyColorByStress = true;
    /**
     * The initializer runs for every new instance, including the one load builds. Each instance
     * therefore starts from the configured limit, clamped to 10..1000, before any stored
     * TopoMaxNodes value replaces it.
     */
    private int topologyMaxNodes = defaultTopologyMaxNodes();

    // Train map config
    private StatsDisplaySettings.TrainMapRenderQuality trainMapRenderQuality = StatsDisplaySettings.TrainMapRenderQuality.LOW;

    // ===== Getters =====

    public GraphType getGraphType() {
        return graphType;
    }

    /**
     * Enum setters swap null for the declared default instead of storing it. save calls name() on
     * each of these fields and would throw NullPointerException if one were null.
     */
    public void setGraphType(GraphType graphType) {
        this.graphType = graphType != null ? graphType : GraphType.LINE_CHART;
    }

    public StatsColorScheme getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(StatsColorScheme colorScheme) {
        this.colorScheme = colorScheme != null ? colorScheme : StatsColorScheme.DARK;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange != null ? timeRange : TimeRange.FIVE_MIN;
    }

    public int getCustomAccentColor() {
        return customAccentColor;
    }

    /**
     * Stored with no checks. A value of 0 has a special meaning: getEffectiveLineColor then uses
     * the color scheme's line color.
     */
    public void setCustomAccentColor(int color) {
        this.customAccentColor = color;
    }

    public boolean showGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public boolean showAxisLabels() {
        return showAxisLabels;
    }

    public void setShowAxisLabels(boolean showAxisLabels) {
        this.showAxisLabels = showAxisLabels;
    }

    public boolean showMinMaxAvg() {
        return showMinMaxAvg;
    }

    public void setShowMinMaxAvg(boolean showMinMaxAvg) {
        this.showMinMaxAvg = showMinMaxAvg;
    }

    public boolean showValueOverlay() {
        return showValueOverlay;
    }

    public void setShowValueOverlay(boolean showValueOverlay) {
        this.showValueOverlay = showValueOverlay;
    }

    public boolean isDoubleSided() {
        return doubleSided;
    }

    public void setDoubleSided(boolean doubleSided) {
        this.doubleSided = doubleSided;
    }

    public boolean isAutoScale() {
        return autoScale;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    public boolean isPredictionEnabled() {
        return predictionEnabled;
    }

    public void setPredictionEnabled(boolean predictionEnabled) {
        this.predictionEnabled = predictionEnabled;
    }

    public void togglePrediction() {
        this.predictionEnabled = !this.predictionEnabled;
    }

    public float getPredictionRatio() {
        return predictionRatio;
    }

    /**
     * Clamps into the range. For example, 0.05 becomes 0.1, 3.5 becomes 2.0 and 1.2 is kept. load
     * goes through this setter, so stored values are clamped too.
     */
    public void setPredictionRatio(float predictionRatio) {
        this.predictionRatio = Math.max(0.1f, Math.min(2.0f, predictionRatio));
    }

    public DisplayTheme getDisplayTheme() {
        return displayTheme;
    }

    public void setDisplayTheme(DisplayTheme displayTheme) {
        this.displayTheme = displayTheme != null ? displayTheme : DisplayTheme.DARK;
    }

    /**
     * What comes after the last theme is decided by DisplayTheme.next(), not here.
     */
    public void cycleDisplayTheme() {
        this.displayTheme = this.displayTheme.next();
    }

    public int getCycleInterval() {
        return cycleInterval;
    }

    /**
     * Any int is accepted, including values outside CYCLE_SPEEDS. cycleCycleSpeed and
     * getCycleSpeedLabel both handle such values.
     */
    public void setCycleInterval(int cycleInterval) {
        this.cycleInterval = cycleInterval;
    }

    /** Cycle through speed presets. */
    private static final int[] CYCLE_SPEEDS = { 0, 30, 60, 120 };
    /**
     * These arrays run in parallel: CYCLE_LABELS[i] describes CYCLE_SPEEDS[i], so both must keep
     * the same length. The labels spell out their own seconds, so changing a speed means editing
     * its label as well.
     */
    private static final String[] CYCLE_LABELS = { "Off", "Fast (1.5s)", "Normal (3s)", "Slow (6s)" };

    /**
     * Finds the current interval in the presets and moves to the next one, wrapping at the end.
     * For example, 60 becomes 120 and 120 becomes 0 (Off). An interval that is not a preset, such
     * as 45, matches nothing and is reset to 60.
     */
    public void cycleCycleSpeed() {
        for (int i = 0; i < CYCLE_SPEEDS.length; i++) {
            if (cycleInterval == CYCLE_SPEEDS[i]) {
                cycleInterval = CYCLE_SPEEDS[(i + 1) % CYCLE_SPEEDS.length];
                return;
            }
        }
        cycleInterval = 60; // Default to normal
    }

    /**
     * Presets get their fixed label, and any other interval is shown raw. For example, 90 gives
     * "90 ticks".
     */
    public String getCycleSpeedLabel() {
        for (int i = 0; i < CYCLE_SPEEDS.length; i++) {
            if (cycleInterval == CYCLE_SPEEDS[i])
                return CYCLE_LABELS[i];
        }
        return cycleInterval + " ticks";
    }

    public boolean isChannelHidden(String channelId) {
        return hiddenChannelIds.contains(channelId);
    }

    /**
     * remove returns true only if the id was present. So a hidden id becomes visible, and an id
     * that was not hidden gets added to the set.
     */
    public void toggleChannelVisibility(String channelId) {
        if (!hiddenChannelIds.remove(channelId)) {
            hiddenChannelIds.add(channelId);
        }
    }

    /**
     * Returns the live set, not a copy. Adding or removing through it changes these settings
     * directly, including what save writes.
     */
    public java.util.Set<String> getHiddenChannelIds() {
        return hiddenChannelIds;
    }

    /**
     * Clears and refills the existing set instead of replacing it, so references already taken
     * from getHiddenChannelIds see the new contents.
     */
    public void setHiddenChannelIds(java.util.Set<String> ids) {
        hiddenChannelIds.clear();
        hiddenChannelIds.addAll(ids);
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode != null ? displayMode : DisplayMode.AUTO;
    }

    public boolean isAeroFlightDeckEnabled() {
        return aeroFlightDeckEnabled;
    }

    /**
     * The flight deck and the director are mutually exclusive. Turning this one on turns the
     * director off, while passing false changes only this flag. setAerolineDirectorEnabled works
     * the same way in reverse.
     */
    public void setAeroFlightDeckEnabled(boolean aeroFlightDeckEnabled) {
        this.aeroFlightDeckEnabled = aeroFlightDeckEnabled;
        if (aeroFlightDeckEnabled) {
            this.aerolineDirectorEnabled = false;
        }
    }

    public boolean isAerolineDirectorEnabled() {
        return aerolineDirectorEnabled;
    }

    public void setAerolineDirectorEnabled(boolean aerolineDirectorEnabled) {
        this.aerolineDirectorEnabled = aerolineDirectorEnabled;
        if (aerolineDirectorEnabled) {
            this.aeroFlightDeckEnabled = false;
        }
    }

    /**
     * Brings the stored selections into line with the screen's current data and returns true if
     * any field changed. Null collections count as empty. The steps run in this order: prune
     * hidden channels, fix the graph type, fix the display mode using the already-fixed graph,
     * then clear the main dashboard channel or preferred source if they no longer match.
     * sourceCount and screenUnits only matter for deciding whether DASHBOARD is allowed.
     */
    public boolean normalizeSelections(
            java.util.Collection<String> knownSourceIds,
            java.util.Collection<String> visibleChannelIds,
            java.util.Collection<String> preferredChannelIds,
            java.util.Collection<String> candidateSourceIds,
            boolean trainMapAvailable,
            int sourceCount,
            int screenUnits) {
        boolean changed = false;
        // Hidden ids that are not in the visible list are dropped. For example, hidden {a, b} with
        // visible {b, c} leaves {b}. A null visible list empties the hidden set.
        java.util.Set<String> knownVisibleChannels = new java.util.HashSet<>();
        if (visibleChannelIds != null)
            knownVisibleChannels.addAll(visibleChannelIds);
        if (hiddenChannelIds.retainAll(knownVisibleChannels))
            changed = true;

        // The graph is fixed first, taking the mode into account, and the mode is fixed second.
        // For example, TOPOLOGY with AUTO passes normalizeGraphType unchanged, but it is a
        // dedicated type outside SPECIALIZED, so it becomes LINE_CHART and the mode stays AUTO.
        // The dedicated graph gives way, rather than the mode switching to SPECIALIZED.
        GraphType normalizedGraph = normalizeGraphType(graphType, trainMapAvailable);
        GraphType normalizedByMode = normalizeGraphForDisplayMode(normalizedGraph, displayMode,
                trainMapAvailable);
        if (normalizedByMode != normalizedGraph) {
            normalizedGraph = normalizedByMode;
            changed = true;
        }
        if (normalizedGraph != graphType) {
            graphType = normalizedGraph;
            changed = true;
        }

        // Reads graphType after it was updated above. For example, ANALOG_GAUGE with DASHBOARD has
        // already become LINE_CHART, so DASHBOARD stays if sourceCount * screenUnits is at least 4
        // and otherwise becomes SINGLE.
        DisplayMode normalizedMode = normalizeDisplayMode(displayMode, graphType, sourceCount, screenUnits);
        if (normalizedMode != displayMode) {
            displayMode = normalizedMode;
            changed = true;
        }

        // channelSources holds the source id of each preferred channel, worked out with
        // extractSourceId. For example, "src_abc_line" adds "abc", and a channel without the
        // "src_" prefix adds "legacy".
        java.util.Set<String> preferredChannels = new java.util.HashSet<>();
        java.util.Set<String> channelSources = new java.util.HashSet<>();
        java.util.Set<String> candidateSources = new java.util.HashSet<>();
        if (preferredChannelIds != null) {
            for (String channelId : preferredChannelIds) {
                preferredChannels.add(channelId);
                channelSources.add(extractSourceId(channelId));
            }
        }
        if (candidateSourceIds != null) {
            candidateSources.addAll(candidateSourceIds);
        }

        // The main dashboard channel survives only if it is still one of the preferred channels.
        // The empty value means nothing is chosen and is left alone.
        if (!dashboardMainChannelId.isEmpty() && !preferredChannels.contains(dashboardMainChannelId)) {
            dashboardMainChannelId = "";
            changed = true;
        }

        // The preferred source is kept only if it is among the known sources and also either owns
        // a preferred channel or is listed as a candidate. For example, "abc" is kept if it is
        // known and "src_abc_line" is preferred. It is cleared if known but neither owning a
        // channel nor a candidate, or if it is unknown.
        if (!preferredSourceId.isEmpty()) {
            java.util.Set<String> knownSources = new java.util.HashSet<>();
            if (knownSourceIds != null)
                knownSources.addAll(knownSourceIds);
            if (!knownSources.contains(preferredSourceId)
                    || (!channelSources.contains(preferredSourceId)
                            && !candidateSources.contains(preferredSourceId))) {
                preferredSourceId = "";
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Null becomes LINE_CHART, and TRAIN_MAP becomes LINE_CHART when no train map is available.
     * Every other type passes through unchanged.
     */
    public static GraphType normalizeGraphType(GraphType graphType, boolean trainMapAvailable) {
        GraphType requested = graphType != null ? graphType : GraphType.LINE_CHART;
        if (requested == GraphType.TRAIN_MAP && !trainMapAvailable)
            return GraphType.LINE_CHART;
        return requested;
    }

    /**
     * ANALOG_GAUGE is allowed only in SINGLE, and this is checked first, so ANALOG_GAUGE with
     * SPECIALIZED still becomes LINE_CHART. SPECIALIZED accepts every other type. All other modes
     * turn dedicated types into LINE_CHART, for example EFFICIENCY with DASHBOARD. A null mode is
     * treated as AUTO.
     */
    public static GraphType normalizeGraphForDisplayMode(
            GraphType graphType,
            DisplayMode displayMode,
            boolean trainMapAvailable) {
        GraphType normalizedGraph = normalizeGraphType(graphType, trainMapAvailable);
        DisplayMode normalizedMode = displayMode != null ? displayMode : DisplayMode.AUTO;
        if (normalizedGraph == GraphType.ANALOG_GAUGE) {
            return normalizedMode == DisplayMode.SINGLE ? GraphType.ANALOG_GAUGE : GraphType.LINE_CHART;
        }
        if (normalizedMode == DisplayMode.SPECIALIZED)
            return normalizedGraph;
        if (isDedicatedGraphType(normalizedGraph))
            return GraphType.LINE_CHART;
        return normalizedGraph;
    }

    /**
     * The graph type takes priority over the requested mode. ANALOG_GAUGE forces SINGLE and
     * dedicated types force SPECIALIZED, whatever was asked for. Otherwise the request stands,
     * except that DASHBOARD drops to SINGLE when canUseExplicitDashboard fails. Train-map
     * availability is not checked here, so callers pass a graph that has already been normalized.
     */
    public static DisplayMode normalizeDisplayMode(
            DisplayMode displayMode,
            GraphType graphType,
            int sourceCount,
            int screenUnits) {
        GraphType effectiveGraph = graphType != null ? graphType : GraphType.LINE_CHART;
        if (effectiveGraph == GraphType.ANALOG_GAUGE)
            return DisplayMode.SINGLE;
        if (isDedicatedGraphType(effectiveGraph))
            return DisplayMode.SPECIALIZED;

        DisplayMode requested = displayMode != null ? displayMode : DisplayMode.AUTO;
        if (requested == DisplayMode.DASHBOARD && !canUseExplicitDashboard(effectiveGraph, sourceCount, screenUnits))
            return DisplayMode.SINGLE;
        return requested;
    }

    /**
     * TRAIN_MAP, EFFICIENCY, TOPOLOGY, INVENTORY_STATUS and FACTORY_STATUS count as dedicated
     * types. ANALOG_GAUGE is not one of them; it gets its own SINGLE-only rule elsewhere.
     */
    public static boolean isDedicatedGraphType(GraphType graphType) {
        GraphType effectiveGraph = graphType != null ? graphType : GraphType.LINE_CHART;
        return effectiveGraph == GraphType.TRAIN_MAP
                || effectiveGraph == GraphType.EFFICIENCY
                || effectiveGraph == GraphType.TOPOLOGY
                || effectiveGraph == GraphType.INVENTORY_STATUS
                || effectiveGraph == GraphType.FACTORY_STATUS;
    }

    /**
     * Requires an ordinary graph and at least 4 units of source count times screen units. For
     * example, 2 sources on 2 units gives 4 and passes, while 1 source on 3 units gives 3 and
     * fails.
     */
    public static boolean canUseExplicitDashboard(GraphType graphType, int sourceCount, int screenUnits) {
        GraphType effectiveGraph = graphType != null ? graphType : GraphType.LINE_CHART;
        return effectiveGraph != GraphType.ANALOG_GAUGE
                && !isDedicatedGraphType(effectiveGraph)
                && sourceCount * screenUnits >= 4;
    }

    /**
     * The current mode is normalized first, then the method walks forward by ordinal and skips
     * DASHBOARD when the graph that mode would force cannot support it. For example, SINGLE with
     * LINE_CHART, 1 source and 2 units: DASHBOARD fails because 1*2 < 4, so AUTO is returned. The
     * last step comes back to the current mode itself. Only if that is also skipped does the
     * fallback after the loop apply.
     */
    public static DisplayMode nextDisplayMode(
            DisplayMode current,
            GraphType graphType,
            boolean trainMapAvailable,
            int sourceCount,
            int screenUnits) {
        DisplayMode[] modes = DisplayMode.values();
        DisplayMode currentMode = normalizeDisplayMode(current,
                normalizeGraphType(graphType, trainMapAvailable), sourceCount, screenUnits);
        int currentIndex = currentMode.ordinal();
        for (int step = 1; step <= modes.length; step++) {
            DisplayMode candidate = modes[(currentIndex + step) % modes.length];
            GraphType candidateGraph = normalizeGraphForDisplayMode(graphType, candidate, trainMapAvailable);
            if (candidate == DisplayMode.DASHBOARD
                    && !canUseExplicitDashboard(candidateGraph, sourceCount, screenUnits)) {
                continue;
            }
            return candidate;
        }
        return currentMode;
    }

    /**
     * Moves to the next type by ordinal and wraps at the end, skipping TRAIN_MAP when no train map
     * is available. For example, TOPOLOGY steps past TRAIN_MAP to INVENTORY_STATUS when the map is
     * unavailable.
     */
    public static GraphType nextGraphType(GraphType current, boolean trainMapAvailable) {
        GraphType[] graphTypes = GraphType.values();
        GraphType currentType = normalizeGraphType(current, trainMapAvailable);
        int currentIndex = currentType.ordinal();
        for (int step = 1; step <= graphTypes.length; step++) {
            GraphType candidate = graphTypes[(currentIndex + step) % graphTypes.length];
            if (candidate == GraphType.TRAIN_MAP && !trainMapAvailable)
                continue;
            return candidate;
        }
        return currentType;
    }

    /**
     * Strips the "src_" prefix, then cuts at "_auto_" or, if that is absent, at "_line". Null,
     * empty or unprefixed ids give "legacy". For example, "src_abc_auto_3" gives "abc" and
     * "src_abc_line2" gives "abc". The index checks use > 0, so a marker right at the start of the
     * suffix is not cut: "src__auto_x" gives "_auto_x".
     */
    public static String extractSourceId(String channelId) {
        if (channelId == null || channelId.isEmpty() || !channelId.startsWith("src_"))
            return "legacy";
        String suffix = channelId.substring(4);
        int autoIndex = suffix.indexOf("_auto_");
        if (autoIndex > 0)
            return suffix.substring(0, autoIndex);
        int lineIndex = suffix.indexOf("_line");
        if (lineIndex > 0)
            return suffix.substring(0, lineIndex);
        return suffix;
    }

    /**
     * Moves by ordinal alone, without the graph and dashboard checks that nextDisplayMode makes.
     * DASHBOARD is therefore reached even where canUseExplicitDashboard would reject it.
     */
    public void cycleDisplayMode() {
        DisplayMode[] modes = DisplayMode.values();
        this.displayMode = modes[(this.displayMode.ordinal() + 1) % modes.length];
    }

    public String getDashboardMainChannelId() {
        return dashboardMainChannelId;
    }

    public void setDashboardMainChannelId(String dashboardMainChannelId) {
        this.dashboardMainChannelId = dashboardMainChannelId;
    }

    public String getPreferredSourceId() {
        return preferredSourceId;
    }

    /**
     * Null is stored as the empty string, which matches the isEmpty checks normalizeSelections
     * uses to mean no preference.
     */
    public void setPreferredSourceId(String preferredSourceId) {
        this.preferredSourceId = preferredSourceId != null ? preferredSourceId : "";
    }

    public StatsDisplaySettings.NoseSetting getNoseSetting() {
        return noseSetting;
    }

    public void setNoseSetting(StatsDisplaySettings.NoseSetting noseSetting) {
        this.noseSetting = noseSetting != null ? noseSetting : StatsDisplaySettings.NoseSetting.UNSET;
    }

    public StatsDisplaySettings.VehiclePreset getVehiclePreset() {
        return vehiclePreset;
    }

    public void setVehiclePreset(StatsDisplaySettings.VehiclePreset vehiclePreset) {
        this.vehiclePreset = vehiclePreset != null ? vehiclePreset : StatsDisplaySettings.VehiclePreset.AUTO;
    }

    public StatsDisplaySettings.BattleBoardPreset getBattleBoardPreset() {
        return battleBoardPreset;
    }

    public void setBattleBoardPreset(StatsDisplaySettings.BattleBoardPreset battleBoardPreset) {
        this.battleBoardPreset = battleBoardPreset != null ? battleBoardPreset
                : StatsDisplaySettings.BattleBoardPreset.STRATEGIC_OVERVIEW;
    }

    public boolean isDashboardLayoutLocked() {
        return dashboardLayoutLocked;
    }

    public void setDashboardLayoutLocked(boolean dashboardLayoutLocked) {
        this.dashboardLayoutLocked = dashboardLayoutLocked;
    }

    public int getClockFormat() {
        return clockFormat;
    }

    public void setClockFormat(int clockFormat) {
        this.clockFormat = clockFormat;
    }

    public PanelHudSettings getPanelHudSettings() {
        return panelHudSettings;
    }

    public void setPanelHudSettings(PanelHudSettings panelHudSettings) {
        // Stores the result of copy() and not the argument itself. Null gives a fresh default
        // instance.
        this.panelHudSettings = panelHudSettings != null ? panelHudSettings.copy() : new PanelHudSettings();
    }

    /**
     * True if either a working layout or any saved profile exists. This differs from
     * isCustomScreenLayoutEnabled, which also needs the enabled flag.
     */
    public boolean hasCustomScreenLayout() {
        return customScreenLayout != null || !customScreenProfiles.isEmpty();
    }

    public boolean isCustomScreenLayoutEnabled() {
        // The enabled flag counts only while a working layout exists.
        return customScreenLayoutEnabled && customScreenLayout != null;
    }

    public void setCustomScreenLayoutEnabled(boolean customScreenLayoutEnabled) {
        // The flag cannot be turned on without a layout. Call setCustomScreenLayout or
        // getOrCreateCustomScreenLayout first, or the true passed here is stored as false.
        this.customScreenLayoutEnabled = customScreenLayoutEnabled && customScreenLayout != null;
    }

    public CustomScreenLayout getCustomScreenLayout() {
        return customScreenLayout;
    }

    /**
     * A new layout goes through setCustomScreenLayout, so it is normalized and saved into the
     * active profile, or a new profile is created. What comes back is the working copy, not the
     * layout stored in the profile.
     */
    public CustomScreenLayout getOrCreateCustomScreenLayout() {
        if (customScreenLayout == null)
            setCustomScreenLayout(new CustomScreenLayout());
        return customScreenLayout;
    }

    /**
     * Null removes all custom screen state: the layout, the enabled flag, the active id and every
     * profile. A non-null layout is normalized and saved into the active profile under that
     * profile's current name. With no active profile, the name comes from the layout's meta.
     */
    public void setCustomScreenLayout(CustomScreenLayout customScreenLayout) {
        CustomScreenLayout normalized = customScreenLayout != null
                ? CustomScreenMigrationCoordinator.normalizeLayout(customScreenLayout, null)
                : null;
        this.customScreenLayout = normalized;
        if (this.customScreenLayout == null) {
            this.customScreenLayoutEnabled = false;
            this.activeCustomScreenProfileId = "";
            this.customScreenProfiles.clear();
            return;
        }

        CustomScreenProfile active = findCustomScreenProfile(activeCustomScreenProfileId);
        saveActiveCustomScreenProfile(active != null ? active.getName() : profileNameFromLayout(normalized), normalized);
    }

    /**
     * Normalizes first, then returns copies of the non-null profiles in an unmodifiable list, so
     * callers cannot change the stored profiles through it.
     */
    public List<CustomScreenProfile> getCustomScreenProfiles() {
        normalizeCustomScreenProfiles();
        java.util.ArrayList<CustomScreenProfile> copies = new java.util.ArrayList<>();
        for (CustomScreenProfile profile : customScreenProfiles) {
            if (profile != null)
                copies.add(profile.copy());
        }
        return Collections.unmodifiableList(copies);
    }

    /**
     * Like the other profile getters, this normalizes first. Just reading can therefore create the
     * default profile, reassign the active id or replace the working layout.
     */
    public int getCustomScreenProfileCount() {
        normalizeCustomScreenProfiles();
        return customScreenProfiles.size();
    }

    public String getActiveCustomScreenProfileId() {
        normalizeCustomScreenProfiles();
        return activeCustomScreenProfileId;
    }

    /**
     * Returns "Custom Layout" when no profile is active, which is the case when there are no
     * profiles at all.
     */
    public String activeCustomScreenProfileName() {
        normalizeCustomScreenProfiles();
        CustomScreenProfile active = findCustomScreenProfile(activeCustomScreenProfileId);
        return active != null ? active.getName() : "Custom Layout";
    }

    /**
     * An empty or unknown id returns false and changes nothing. On success the working layout is
     * replaced by a copy of the chosen profile's layout, so unsaved edits to the previous working
     * layout are lost.
     */
    public boolean setActiveCustomScreenProfileId(String profileId) {
        if (profileId == null || profileId.isEmpty())
            return false;
        normalizeCustomScreenProfiles();
        CustomScreenProfile profile = findCustomScreenProfile(profileId);
        if (profile == null)
            return false;
        activeCustomScreenProfileId = profile.getId();
        customScreenLayout = profile.getLayout().copy();
        return true;
    }

    /**
     * Needs at least two profiles. It moves from the active profile's index to the next one and
     * wraps; for example, with three profiles, index 2 goes to index 0. If the active id is not
     * found, current stays 0 and index 1 is chosen.
     */
    public boolean cycleCustomScreenProfile() {
        normalizeCustomScreenProfiles();
        if (customScreenProfiles.size() <= 1)
            return false;
        int current = 0;
        for (int i = 0; i < customScreenProfiles.size(); i++) {
            CustomScreenProfile profile = customScreenProfiles.get(i);
            if (profile != null && profile.getId().equals(activeCustomScreenProfileId)) {
                current = i;
                break;
            }
        }
        CustomScreenProfile next = customScreenProfiles.get((current + 1) % customScreenProfiles.size());
        activeCustomScreenProfileId = next.getId();
        customScreenLayout = next.getLayout().copy();
        return true;
    }

    /**
     * A null layout starts from the catalog's starter layout. A blank name becomes "Custom Layout
     * N", where N is the list size plus one, so with 2 profiles it is "Custom Layout 3". The name
     * is also written into the layout's meta. The new profile becomes active and its layout
     * becomes the working copy. The caller gets profile.copy(), not the stored instance.
     */
    public CustomScreenProfile createCustomScreenProfile(String name, CustomScreenLayout layout) {
        CustomScreenLayout normalized = layout != null
                ? CustomScreenMigrationCoordinator.normalizeLayout(layout, null)
                : CustomScreenModuleCatalog.createStarterLayout();
        String resolvedName = normalizeProfileName(name, "Custom Layout " + (customScreenProfiles.size() + 1));
        CustomScreenProfile profile = CustomScreenProfile.create(resolvedName,
                withProfileName(normalized, resolvedName));
        customScreenProfiles.add(profile);
        activeCustomScreenProfileId = profile.getId();
        customScreenLayout = profile.getLayout().copy();
        return profile.copy();
    }

    /**
     * A blank name falls back to the active profile's name plus " Copy". With no active profile,
     * the working layout is duplicated instead; if that is null, createCustomScreenProfile uses
     * the starter layout.
     */
    public CustomScreenProfile duplicateActiveCustomScreenProfile(String name) {
        normalizeCustomScreenProfiles();
        CustomScreenProfile active = findCustomScreenProfile(activeCustomScreenProfileId);
        String fallbackName = active != null ? active.getName() + " Copy" : "Custom Layout Copy";
        return createCustomScreenProfile(normalizeProfileName(name, fallbackName),
                active != null ? active.getLayout() : customScreenLayout);
    }

    /**
     * Refuses empty ids, unknown ids, and deleting the only remaining profile, so at least one
     * always survives. Deleting the active profile makes the first remaining one active and
     * reloads the working layout from it.
     */
    public boolean deleteCustomScreenProfile(String profileId) {
        normalizeCustomScreenProfiles();
        if (profileId == null || profileId.isEmpty() || customScreenProfiles.size() <= 1)
            return false;
        boolean removed = customScreenProfiles.removeIf(profile -> profile != null && profileId.equals(profile.getId()));
        if (!removed)
            return false;
        if (profileId.equals(activeCustomScreenProfileId)) {
            CustomScreenProfile next = customScreenProfiles.get(0);
            activeCustomScreenProfileId = next.getId();
            customScreenLayout = next.getLayout().copy();
        }
        return true;
    }

    /**
     * A null layout clears only the working layout and the enabled flag, and leaves the profiles
     * in place. Because of that, the next normalization copies the active profile's layout back.
     * Otherwise the normalized, renamed layout either updates the active profile or becomes a new
     * profile that is then made active.
     */
    public void saveActiveCustomScreenProfile(String name, CustomScreenLayout layout) {
        CustomScreenLayout normalized = layout != null
                ? CustomScreenMigrationCoordinator.normalizeLayout(layout, null)
                : null;
        if (normalized == null) {
            customScreenLayout = null;
            customScreenLayoutEnabled = false;
            return;
        }
        String resolvedName = normalizeProfileName(name, profileNameFromLayout(normalized));
        CustomScreenLayout namedLayout = withProfileName(normalized, resolvedName);
        CustomScreenProfile active = findCustomScreenProfile(activeCustomScreenProfileId);
        if (active == null) {
            CustomScreenProfile profile = CustomScreenProfile.create(resolvedName, namedLayout);
            customScreenProfiles.add(profile);
            activeCustomScreenProfileId = profile.getId();
        } else {
            active.setName(resolvedName);
            active.setLayout(namedLayout);
            active.normalize();
        }
        customScreenLayout = namedLayout.copy();
    }

    /**
     * Drops null entries, normalizes each profile, and keeps only the first profile for each
     * repeated id, with the order preserved through the LinkedHashSet.
     */
    private void normalizeCustomScreenProfiles() {
        java.util.ArrayList<CustomScreenProfile> normalized = new java.util.ArrayList<>();
        java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<>();
        for (CustomScreenProfile profile : customScreenProfiles) {
            if (profile == null)
                continue;
            profile.normalize();
            if (seen.add(profile.getId()))
                normalized.add(profile);
        }
        customScreenProfiles.clear();
        customScreenProfiles.addAll(normalized);

        // A working layout with no profiles, such as one loaded from a bare layout tag, is wrapped
        // into a profile with the fixed id "default_custom" and made active.
        if (customScreenLayout != null && customScreenProfiles.isEmpty()) {
            String name = normalizeProfileName(profileNameFromLayout(customScreenLayout), "Default Custom");
            CustomScreenProfile profile = new CustomScreenProfile("default_custom", name,
                    withProfileName(customScreenLayout, name));
            customScreenProfiles.add(profile);
            activeCustomScreenProfileId = profile.getId();
        }

        // Makes sure the active id names an existing profile, falling back to the first, and then
        // always overwrites the working layout with a copy of that profile's layout.
        if (!customScreenProfiles.isEmpty()) {
            CustomScreenProfile active = findCustomScreenProfile(activeCustomScreenProfileId);
            if (active == null) {
                active = customScreenProfiles.get(0);
                activeCustomScreenProfileId = active.getId();
            }
            customScreenLayout = active.getLayout().copy();
        }

        // When nothing is left at all, the active id and the enabled flag are reset so no stale
        // state remains.
        if (customScreenProfiles.isEmpty() && customScreenLayout == null) {
            activeCustomScreenProfileId = "";
            customScreenLayoutEnabled = false;
        }
    }

    /**
     * A plain linear search. Null or empty ids return null without searching.
     */
    private CustomScreenProfile findCustomScreenProfile(String profileId) {
        if (profileId == null || profileId.isEmpty())
            return null;
        for (CustomScreenProfile profile : customScreenProfiles) {
            if (profile != null && profileId.equals(profile.getId()))
                return profile;
        }
        return null;
    }

    /**
     * Trims the name, and if it is blank uses the trimmed fallback, and if that is also blank uses
     * "Custom Layout". For example, ("  ", " Copy ") gives "Copy", and (null, "  ") gives "Custom
     * Layout".
     */
    private static String normalizeProfileName(String name, String fallback) {
        String trimmed = name != null ? name.trim() : "";
        if (!trimmed.isEmpty())
            return trimmed;
        String fallbackTrimmed = fallback != null ? fallback.trim() : "";
        return fallbackTrimmed.isEmpty() ? "Custom Layout" : fallbackTrimmed;
    }

    /**
     * "Custom Layout" is returned when the layout, its meta, or the meta's name is missing or
     * empty.
     */
    private static String profileNameFromLayout(CustomScreenLayout layout) {
        if (layout == null || layout.getLayoutMeta() == null || layout.getLayoutMeta().getName().isEmpty())
            return "Custom Layout";
        return layout.getLayoutMeta().getName();
    }

    /**
     * Sets the name on copy() of the layout and on copy() of its meta, not on the argument. A null
     * layout starts from an empty CustomScreenLayout.
     */
    private static CustomScreenLayout withProfileName(CustomScreenLayout layout, String name) {
        CustomScreenLayout copy = layout != null ? layout.copy() : new CustomScreenLayout();
        CustomScreenLayout.LayoutMeta meta = copy.getLayoutMeta() != null
                ? copy.getLayoutMeta().copy()
                : new CustomScreenLayout.LayoutMeta();
        meta.setName(normalizeProfileName(name, profileNameFromLayout(copy)));
        copy.setLayoutMeta(meta);
        return copy;
    }

    /**
     * Get the effective line color: custom accent if set, otherwise scheme default.
     */
    public int getEffectiveLineColor() {
        // "Set" here means nonzero, and 0 is the only value that falls back to the scheme color.
        return customAccentColor != 0 ? customAccentColor : colorScheme.getLineColor();
    }

    // Analog gauge getters/setters
    public float getAnalogGaugeMin() {
        return analogGaugeMin;
    }

    public void setAnalogGaugeMin(float min) {
        this.analogGaugeMin = min;
    }

    public float getAnalogGaugeMax() {
        return analogGaugeMax;
    }

    public void setAnalogGaugeMax(float max) {
        this.analogGaugeMax = max;
    }

    public float getAnalogZoneYellow() {
        return analogZoneYellow;
    }

    public void setAnalogZoneYellow(float ratio) {
        this.analogZoneYellow = ratio;
    }

    public float getAnalogZoneRed() {
        return analogZoneRed;
    }

    public void setAnalogZoneRed(float ratio) {
        this.analogZoneRed = ratio;
    }

    public boolean isAnalogShowZones() {
        return analogShowZones;
    }

    public void setAnalogShowZones(boolean show) {
        this.analogShowZones = show;
    }

    public boolean isAnalogShowGlass() {
        return analogShowGlass;
    }

    public void setAnalogShowGlass(boolean show) {
        this.analogShowGlass = show;
    }

    public boolean isAnalogShowRivets() {
        return analogShowRivets;
    }

    public void setAnalogShowRivets(boolean show) {
        this.analogShowRivets = show;
    }

    public InstrumentStyleFamily getInstrumentStyleFamily() {
        return instrumentStyleFamily;
    }

    public void setInstrumentStyleFamily(InstrumentStyleFamily instrumentStyleFamily) {
        this.instrumentStyleFamily = instrumentStyleFamily != null ? instrumentStyleFamily : InstrumentStyleFamily.LEGACY_ANALOG;
    }

    public InstrumentDensityPreset getInstrumentDensityPreset() {
        return instrumentDensityPreset;
    }

    public void setInstrumentDensityPreset(InstrumentDensityPreset instrumentDensityPreset) {
        this.instrumentDensityPreset = instrumentDensityPreset != null ? instrumentDensityPreset : InstrumentDensityPreset.MEDIUM;
    }

    public InstrumentEffectPreset getInstrumentEffectPreset() {
        return instrumentEffectPreset;
    }

    public void setInstrumentEffectPreset(InstrumentEffectPreset instrumentEffectPreset) {
        this.instrumentEffectPreset = instrumentEffectPreset != null ? instrumentEffectPreset : InstrumentEffectPreset.BALANCED;
    }

    public InstrumentStyleOptions getInstrumentStyleOptions() {
        return instrumentStyleOptions;
    }

    public void setInstrumentStyleOptions(InstrumentStyleOptions instrumentStyleOptions) {
        // Unlike setPanelHudSettings, this stores the argument itself and not a copy. Null becomes
        // a fresh default instance.
        this.instrumentStyleOptions = instrumentStyleOptions != null ? instrumentStyleOptions : new InstrumentStyleOptions();
    }

    // Topology getters/setters
    public boolean topologyShowLabels() {
        return topologyShowLabels;
    }

    public void setTopologyShowLabels(boolean show) {
        this.topologyShowLabels = show;
    }

    public boolean topologyAnimateEdges() {
        return topologyAnimateEdges;
    }

    public void setTopologyAnimateEdges(boolean animate) {
        this.topologyAnimateEdges = animate;
    }

    public boolean topologyColorByStress() {
        return topologyColorByStress;
    }

    public void setTopologyColorByStress(boolean color) {
        this.topologyColorByStress = color;
    }

    public int getTopologyMaxNodes() {
        return topologyMaxNodes;
    }

    public void setTopologyMaxNodes(int maxNodes) {
        // Clamps to 10..1000. For example, 5 becomes 10 and 5000 becomes 1000. load and
        // defaultTopologyMaxNodes use the same bounds.
        this.topologyMaxNodes = Math.max(10, Math.min(1000, maxNodes));
    }

    public StatsDisplaySettings.TrainMapRenderQuality getTrainMapRenderQuality() {
        return trainMapRenderQuality;
    }

    public void setTrainMapRenderQuality(StatsDisplaySettings.TrainMapRenderQuality trainMapRenderQuality) {
        this.trainMapRenderQuality = trainMapRenderQuality != null ? trainMapRenderQuality : StatsDisplaySettings.TrainMapRenderQuality.LOW;
    }

    public void cycleTrainMapRenderQuality() {
        StatsDisplaySettings.TrainMapRenderQuality[] values = StatsDisplaySettings.TrainMapRenderQuality.values();
        this.trainMapRenderQuality = values[(this.trainMapRenderQuality.ordinal() + 1) % values.length];
    }

    /**
     * This and the two methods below move by ordinal and wrap from the last constant to the first.
     */
    public void cycleInstrumentStyleFamily() {
        InstrumentStyleFamily[] values = InstrumentStyleFamily.values();
        instrumentStyleFamily = values[(instrumentStyleFamily.ordinal() + 1) % values.length];
    }

    public void cycleInstrumentDensityPreset() {
        InstrumentDensityPreset[] values = InstrumentDensityPreset.values();
        instrumentDensityPreset = values[(instrumentDensityPreset.ordinal() + 1) % values.length];
    }

    public void cycleInstrumentEffectPreset() {
        InstrumentEffectPreset[] values = InstrumentEffectPreset.values();
        instrumentEffectPreset = values[(instrumentEffectPreset.ordinal() + 1) % values.length];
    }

    /**
     * Cycle to the next GraphType.
     */
    public void cycleGraphType() {
        // Unlike nextGraphType, this goes through every constant, TRAIN_MAP included, whether or
        // not a train map is available.
        GraphType[] types = GraphType.values();
        this.graphType = types[(this.graphType.ordinal() + 1) % types.length];
    }

    /**
     * Cycle to the next ColorScheme.
     */
    public void cycleColorScheme() {
        StatsColorScheme[] schemes = StatsColorScheme.values();
        this.colorScheme = schemes[(this.colorScheme.ordinal() + 1) % schemes.length];
    }

    /**
     * Cycle to the next TimeRange.
     */
    public void cycleTimeRange() {
        TimeRange[] ranges = TimeRange.values();
        this.timeRange = ranges[(this.timeRange.ordinal() + 1) % ranges.length];
    }

    // ===== NBT Persistence =====

    public CompoundTag saveCustomScreenState() {
        // Normalizing first means the saved profiles are free of repeats and the saved layout
        // matches the active profile. Keys are left out when there is nothing to save, and
        // loadCustomScreenState relies on their absence.
        CompoundTag tag = new CompoundTag();
        normalizeCustomScreenProfiles();
        if (customScreenLayout != null) {
            tag.put("CustomScreenLayout", customScreenLayout.save());
            tag.putBoolean("CustomScreenLayoutEnabled", customScreenLayoutEnabled);
        }
        if (!customScreenProfiles.isEmpty()) {
            net.minecraft.nbt.ListTag profiles = new net.minecraft.nbt.ListTag();
            for (CustomScreenProfile profile : customScreenProfiles) {
                if (profile != null)
                    profiles.add(profile.save());
            }
            tag.put("CustomScreenProfiles", profiles);
            tag.putString("ActiveCustomScreenProfile", activeCustomScreenProfileId);
        }
        return tag;
    }

    public void loadCustomScreenState(CompoundTag tag) {
        // Clears all custom state before reading, so a key missing from the tag never leaves
        // behind a previous layout or profile.
        customScreenLayout = null;
        customScreenLayoutEnabled = false;
        customScreenProfiles.clear();
        activeCustomScreenProfileId = "";
        if (tag == null || tag.isEmpty())
            return;
        // A layout is read from the "CustomScreenLayout" compound if present. If none of the
        // profile keys are present, the whole tag is handed to loadLayout as a bare layout.
        // Profiles, if present, are read separately below.
        if (tag.contains("CustomScreenLayout", Tag.TAG_COMPOUND)) {
            customScreenLayout = CustomScreenMigrationCoordinator.loadLayout(tag.getCompound("CustomScreenLayout"), null);
        } else if (!tag.contains("CustomScreenProfiles", Tag.TAG_LIST)
                && !tag.contains("ActiveCustomScreenProfile")
                && !tag.contains("CustomScreenLayoutEnabled")) {
            customScreenLayout = CustomScreenMigrationCoordinator.loadLayout(tag, null);
        }
        if (tag.contains("CustomScreenProfiles", Tag.TAG_LIST)) {
            net.minecraft.nbt.ListTag profiles = tag.getList("CustomScreenProfiles", Tag.TAG_COMPOUND);
            for (int i = 0; i < profiles.size(); i++) {
                customScreenProfiles.add(CustomScreenProfile.load(profiles.getCompound(i)));
            }
        }
        if (tag.contains("ActiveCustomScreenProfile"))
            activeCustomScreenProfileId = tag.getString("ActiveCustomScreenProfile");
        // Normalization runs before the enabled flag is applied, because it may build the working
        // layout from the active profile. The flag is then kept only if a layout exists.
        normalizeCustomScreenProfiles();
        if (tag.contains("CustomScreenLayoutEnabled"))
            customScreenLayoutEnabled = tag.getBoolean("CustomScreenLayoutEnabled") && customScreenLayout != null;
    }

    /**
     * Enum fields are written by name() and collections only when they have content, for example
     * HiddenChannels. The custom screen keys are copied into this same top-level tag.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("GraphType", graphType.name());
        tag.putString("ColorScheme", colorScheme.name());
        tag.putString("TimeRange", timeRange.name());
        tag.putInt("AccentColor", customAccentColor);
        tag.putBoolean("ShowGrid", showGrid);
        tag.putBoolean("ShowAxisLabels", showAxisLabels);
        tag.putBoolean("ShowMinMaxAvg", showMinMaxAvg);
        tag.putBoolean("ShowValueOverlay", showValueOverlay);
        tag.putBoolean("DoubleSided", doubleSided);
        tag.putBoolean("AutoScale", autoScale);
        tag.putBoolean("PredictionEnabled", predictionEnabled);
        tag.putFloat("PredictionRatio", predictionRatio);
        tag.putString("DisplayTheme", displayTheme.name());
        tag.putInt("CycleInterval", cycleInterval);
        if (!hiddenChannelIds.isEmpty()) {
            net.minecraft.nbt.ListTag hiddenTag = new net.minecraft.nbt.ListTag();
            for (String id : hiddenChannelIds) {
                hiddenTag.add(net.minecraft.nbt.StringTag.valueOf(id));
            }
            tag.put("HiddenChannels", hiddenTag);
        }
        tag.putFloat("AnalogMin", analogGaugeMin);
        tag.putFloat("AnalogMax", analogGaugeMax);
        tag.putFloat("AnalogZoneYellow", analogZoneYellow);
        tag.putFloat("AnalogZoneRed", analogZoneRed);
        tag.putBoolean("AnalogShowZones", analogShowZones);
        tag.putBoolean("AnalogShowGlass", analogShowGlass);
        tag.putBoolean("AnalogShowRivets", analogShowRivets);
        tag.putString("InstrumentStyleFamily", instrumentStyleFamily.name());
        tag.putString("InstrumentDensityPreset", instrumentDensityPreset.name());
        tag.putString("InstrumentEffectPreset", instrumentEffectPreset.name());
        if (!instrumentStyleOptions.isEmpty())
            tag.put("InstrumentStyleOptions", instrumentStyleOptions.save());

        // Topology
        tag.putBoolean("TopoShowLabels", topologyShowLabels);
        tag.putBoolean("TopoAnimateEdges", topologyAnimateEdges);
        tag.putBoolean("TopoColorByStress", topologyColorByStress);
        tag.putInt("TopoMaxNodes", topologyMaxNodes);

        // Train map
        tag.putString("TrainMapRenderQuality", trainMapRenderQuality.name());

        tag.putString("DisplayMode", displayMode.name());
        tag.putBoolean("AeroFlightDeck", aeroFlightDeckEnabled);
        tag.putBoolean("AerolineDirector", aerolineDirectorEnabled);
        tag.putString("DashMainChannel", dashboardMainChannelId);
        tag.putString("PreferredSourceId", preferredSourceId);
        tag.putString("VehicleNose", noseSetting.name());
        tag.putString("VehiclePreset", vehiclePreset.name());
        tag.putString("BattleBoardPreset", battleBoardPreset.name());
        tag.putBoolean("DashLocked", dashboardLayoutLocked);

        tag.putInt("ClockFormat", clockFormat);
        tag.put("HudSettings", panelHudSettings.save());
        // Each child tag is copied into the settings tag, so the two tags do not share nodes. This
        // flat layout lets load pass the whole tag to loadCustomScreenState.
        CompoundTag customState = saveCustomScreenState();
        for (String key : customState.getAllKeys()) {
            Tag childTag = customState.get(key);
            if (childTag != null) {
                tag.put(key, childTag.copy());
            }
        }

        return tag;
    }

    public static StatsDisplaySettings load(CompoundTag tag) {
        // Starts from constructor defaults, so every key is optional and a missing key keeps its
        // default. Unknown enum names fall back through parseEnum.
        StatsDisplaySettings settings = new StatsDisplaySettings();
        if (tag.contains("GraphType")) {
            settings.graphType = parseEnum(tag.getString("GraphType"), GraphType.class, settings.graphType);
        }
        if (tag.contains("ColorScheme")) {
            settings.colorScheme = parseEnum(tag.getString("ColorScheme"), StatsColorScheme.class,
                    settings.colorScheme);
        }
        if (tag.contains("TimeRange")) {
            settings.timeRange = parseEnum(tag.getString("TimeRange"), TimeRange.class, settings.timeRange);
        }
        if (tag.contains("AccentColor")) {
            settings.customAccentColor = tag.getInt("AccentColor");
        }
        if (tag.contains("ShowGrid")) {
            settings.showGrid = tag.getBoolean("ShowGrid");
        }
        if (tag.contains("ShowAxisLabels")) {
            settings.showAxisLabels = tag.getBoolean("ShowAxisLabels");
        }
        if (tag.contains("ShowMinMaxAvg")) {
            settings.showMinMaxAvg = tag.getBoolean("ShowMinMaxAvg");
        }
        if (tag.contains("ShowValueOverlay")) {
            settings.showValueOverlay = tag.getBoolean("ShowValueOverlay");
        }
        if (tag.contains("DoubleSided")) {
            settings.doubleSided = tag.getBoolean("DoubleSided");
        }
        if (tag.contains("AutoScale")) {
            settings.autoScale = tag.getBoolean("AutoScale");
        }
        if (tag.contains("PredictionEnabled")) {
            settings.predictionEnabled = tag.getBoolean("PredictionEnabled");
        }
        if (tag.contains("PredictionRatio")) {
            // Goes through the setter so an out-of-range stored ratio is clamped.
            settings.setPredictionRatio(tag.getFloat("PredictionRatio"));
        }
        if (tag.contains("DisplayTheme")) {
            settings.displayTheme = parseEnum(tag.getString("DisplayTheme"), DisplayTheme.class, settings.displayTheme);
        }
        if (tag.contains("CycleInterval")) {
            settings.cycleInterval = tag.getInt("CycleInterval");
        }
        // Ids are added to the empty default set. Because save leaves this key out when the set is
        // empty, its absence simply means nothing is hidden.
        if (tag.contains("HiddenChannels", 9)) { // 9 = ListTag
            net.minecraft.nbt.ListTag hiddenTag = tag.getList("HiddenChannels", 8); // 8 = StringTag
            for (int i = 0; i < hiddenTag.size(); i++) {
                settings.hiddenChannelIds.add(hiddenTag.getString(i));
            }
        }
        if (tag.contains("AnalogMin")) {
            settings.analogGaugeMin = tag.getFloat("AnalogMin");
        }
        if (tag.contains("AnalogMax")) {
            settings.analogGaugeMax = tag.getFloat("AnalogMax");
        }
        if (tag.contains("AnalogZoneYellow")) {
            settings.analogZoneYellow = tag.getFloat("AnalogZoneYellow");
        }
        if (tag.contains("AnalogZoneRed")) {
            settings.analogZoneRed = tag.getFloat("AnalogZoneRed");
        }
        if (tag.contains("AnalogShowZones")) {
            settings.analogShowZones = tag.getBoolean("AnalogShowZones");
        }
        if (tag.contains("AnalogShowGlass")) {
            settings.analogShowGlass = tag.getBoolean("AnalogShowGlass");
        }
        if (tag.contains("AnalogShowRivets")) {
            settings.analogShowRivets = tag.getBoolean("AnalogShowRivets");
        }
        if (tag.contains("InstrumentStyleFamily")) {
            settings.instrumentStyleFamily = parseEnum(tag.getString("InstrumentStyleFamily"), InstrumentStyleFamily.class, settings.instrumentStyleFamily);
        } else {
            settings.instrumentStyleFamily = InstrumentStyleFamily.LEGACY_ANALOG;
        }
        if (tag.contains("InstrumentDensityPreset")) {
            settings.instrumentDensityPreset = parseEnum(tag.getString("InstrumentDensityPreset"), InstrumentDensityPreset.class, settings.instrumentDensityPreset);
        }
        if (tag.contains("InstrumentEffectPreset")) {
            settings.instrumentEffectPreset = parseEnum(tag.getString("InstrumentEffectPreset"), InstrumentEffectPreset.class, settings.instrumentEffectPreset);
        }
        if (tag.contains("InstrumentStyleOptions", 10)) {
            settings.instrumentStyleOptions = InstrumentStyleOptions.load(tag.getCompound("InstrumentStyleOptions"));
        }

        // Topology
        if (tag.contains("TopoShowLabels")) {
            settings.topologyShowLabels = tag.getBoolean("TopoShowLabels");
        }
        if (tag.contains("TopoAnimateEdges")) {
            settings.topologyAnimateEdges = tag.getBoolean("TopoAnimateEdges");
        }
        if (tag.contains("TopoColorByStress")) {
            settings.topologyColorByStress = tag.getBoolean("TopoColorByStress");
        }
        if (tag.contains("TopoMaxNodes")) {
            // Goes through the setter, so a stored 5 becomes 10, the same way the initializer's
            // configured value is clamped.
            settings.setTopologyMaxNodes(tag.getInt("TopoMaxNodes"));
        }

        // Train map
        if (tag.contains("TrainMapRenderQuality")) {
            settings.trainMapRenderQuality = parseEnum(tag.getString("TrainMapRenderQuality"),
                    TrainMapRenderQuality.class, settings.trainMapRenderQuality);
        }

        if (tag.contains("DisplayMode")) {
            settings.displayMode = parseEnum(tag.getString("DisplayMode"), DisplayMode.class, settings.displayMode);
        }
        if (tag.contains("AeroFlightDeck")) {
            settings.aeroFlightDeckEnabled = tag.getBoolean("AeroFlightDeck");
        }
        if (tag.contains("AerolineDirector")) {
            settings.aerolineDirectorEnabled = tag.getBoolean("AerolineDirector");
        }
        // When both flags were stored as true, the director wins, which restores the rule the two
        // setters keep.
        if (settings.aerolineDirectorEnabled)
            settings.aeroFlightDeckEnabled = false;
        if (tag.contains("DashMainChannel")) {
            settings.dashboardMainChannelId = tag.getString("DashMainChannel");
        }
        if (tag.contains("PreferredSourceId")) {
            settings.preferredSourceId = tag.getString("PreferredSourceId");
        }

        if (tag.contains("VehicleNose")) {
            settings.noseSetting = parseEnum(tag.getString("VehicleNose"), StatsDisplaySettings.NoseSetting.class,
                    settings.noseSetting);
        }
        if (tag.contains("VehiclePreset")) {
            settings.vehiclePreset = parseEnum(tag.getString("VehiclePreset"), StatsDisplaySettings.VehiclePreset.class,
                    settings.vehiclePreset);
        }
        if (tag.contains("BattleBoardPreset")) {
            settings.battleBoardPreset = parseEnum(tag.getString("BattleBoardPreset"),
                    StatsDisplaySettings.BattleBoardPreset.class, settings.battleBoardPreset);
        }
        if (tag.contains("DashLocked")) {
            settings.dashboardLayoutLocked = tag.getBoolean("DashLocked");
        }

        if (tag.contains("ClockFormat")) {
            settings.clockFormat = tag.getInt("ClockFormat");
        }
        if (tag.contains("HudSettings", 10)) {
            settings.panelHudSettings = PanelHudSettings.load(tag.getCompound("HudSettings"));
        }
        // The custom screen keys are read from the same flat tag that save merged them into.
        settings.loadCustomScreenState(tag);

        return settings;
    }

    private static int defaultTopologyMaxNodes() {
        try {
            // The configured limit is clamped to 10..1000, so a configured 2000 gives 1000. If
            // reading the config throws, 300 is used instead.
            int configured = ModConfiguration.COMMON.topologyMaxNodes.get();
            return Math.max(10, Math.min(1000, configured));
        } catch (Exception ignored) {
            return 300;
        }
    }

    /**
     * Only an exact, case-sensitive constant name matches. Anything else, for example "line_chart"
     * or a constant that no longer exists, makes Enum.valueOf throw, and the fallback is returned.
     */
    private static <E extends Enum<E>> E parseEnum(String value, Class<E> enumClass, E fallback) {
        try {
            return Enum.valueOf(enumClass, value);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
