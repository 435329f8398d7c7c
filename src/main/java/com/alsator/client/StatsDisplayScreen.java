/*
 * Holds all client-side state for the panel's full-screen GUI across its many pages: the selected
 * page, scroll offsets, open dropdowns and text-field drafts, animation timestamps, and screen
 * rectangles recorded during drawing so later clicks can be matched to buttons. Special pages are
 * encoded as negative page numbers so they sit beside ordinary source indices. Click targets are
 * small immutable records with a half-open contains test, and the lists that hold them are rebuilt
 * by whoever draws the page. Static fields remember the last page across screen instances, and
 * showHomeOnNextOpen arms a one-shot flag that a later open reads.
 */
package com.alsator.client;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.statspower.StatsPowerPage;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightManifestLine;

import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The main GUI for the Stats Display Panel.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Pairs a production entry with the vertical pixel span of its row; no x bounds are stored, so
     * matching against it can only depend on the mouse's y.
     */
    private static class ProductionRowHit {
        final ProductionEntry entry; final int yMin, yMax;
        ProductionRowHit(ProductionEntry e, int y0, int y1) { entry = e; yMin = y0; yMax = y1; }
    }

    /**
     * Same idea as ProductionRowHit but keyed by a source id, letting a click on an inventory
     * storage row be resolved to the source it belongs to.
     */
    private static class InventoryStorageRowHit {
        final String sourceId; final int yMin, yMax;
        InventoryStorageRowHit(String sourceId, int yMin, int yMax) { this.sourceId = sourceId; this.yMin = yMin; this.yMax = yMax; }
    }

    private final StatsDisplayPanelBE panel;
    private StatsDisplaySettings.GraphType viewType;
    private int selectedTab;
    private int tabScrollOffset;

    // Multi-select channels
    private final Set<Integer> pinnedChannels;
    // Index of the first channel row visible in the options column.
    private int optionPanelChannelScroll;
    /**
     * Geometry of the channel list captured while drawing, so scrolling and clicks can be
     * converted back into a row without recomputing the layout.
     */
    private int channelListTop, channelListRowH, channelListVisibleRows;
    /**
     * Icons keyed by a string, so repeated draws reuse one ItemStack per key instead of building a
     * new one each frame.
     */
    private final Map<String, ItemStack> itemIconCache;

    // Signal source picker
    private int selectedSource;            // index into sourceIds (picker selection)
    /**
     * Position-based: if the cached list is replaced, selectedSource must be checked against the
     * new size before use.
     */
    private List<String> sourceIds;        // cached list of source IDs
    private int sourceTabScrollOffset;     // first picker tab visible in the scrolling tab row
    private boolean sourceDropdownOpen;
    private boolean signalDropdownOpen;
    /**
     * Kept separate from the dropdown open flags so each list remembers its own scroll position
     * while closed.
     */
    private int sourceDropdownScrollOffset;
    private int signalDropdownScrollOffset;

    // Time range
    private int timeScale;
    /**
     * Parallel with TIME_SCALE_LABELS: index 2 gives 60 and "1m", index 4 gives 300 and "5m", and
     * the last 0 pairs with "All". Both arrays must keep the same length and order when a range is
     * added.
     */
    private static final int[] TIME_SCALES = { 15, 30, 60, 120, 300, 600, 1800, 0 };
    private static final String[] TIME_SCALE_LABELS = { "15s", "30s", "1m", "2m", "5m", "10m", "30m", "All" };


    // Details panel
    private boolean showStats;

    /**
     * Independent flags, so the log and the redstone configuration can be open at the same time as
     * the stats panel.
     */
    private boolean showLog;
    private boolean redstoneConfigOpen;

    // Battle view toggle button
    private boolean battleViewToggleVisible;
    /**
     * Bounds recorded when the toggle is drawn; they only mean something while
     * battleViewToggleVisible is true.
     */
    private int battleViewToggleX, battleViewToggleY, battleViewToggleW, battleViewToggleH;

    // Panel bounds
    private int panelLeft, panelTop, panelWidth, panelHeight;
    /**
     * The graph rectangle inside the panel, used to convert a mouse x into a data position for the
     * hover readout.
     */
    private int graphLeft, graphTop, graphWidth, graphHeight;

    // Needle ease state
    private final java.util.Map<String, Float> needleEase = new java.util.HashMap<>();
    /**
     * Last frame time for needle easing, so each step can scale by real elapsed milliseconds
     * rather than by frame count.
     */
    private long needleEaseLastMs;

    // Analog instrument animation state.
    private float singleGaugeEase = -1f;
    /**
     * Starts at -1 so the first frame can tell that no eased value exists yet and start from the
     * live reading.
     */
    private long singleGaugeEaseMs;
    /**
     * Open timestamps let opening animations be measured from when the view appeared, not from
     * world time.
     */
    private long singleGaugeOpenMs;
    private long dashOpenMs;

    // Line chart viewport smoothing state.
    private final java.util.Map<String, float[]> lineRangeEase = new java.util.HashMap<>();
    /**
     * Companion to lineRangeEase: the y range per key eases toward its target using the time since
     * this stamp.
     */
    private long lineTraceLastMs;
    /** Client timestamp used to reveal the current line chart body. */
    private long lineTraceOpenMs;
    /**
     * Empty until a chart is drawn; a different key marks a new chart and is the point to restart
     * the reveal.
     */
    private String lineTraceKey = "";

    // Dynamic line-graph texture.
    private DynamicTexture lineTraceTex;
    /**
     * Texture, id and image belong together: when the size changes all three must be replaced
     * together.
     */
    private ResourceLocation lineTraceTexId;
    private com.mojang.blaze3d.platform.NativeImage lineTraceImg;
    /**
     * -1 so the first real width and height always differ and force the texture to be created.
     */
    private int lineTraceTexW = -1;
    private int lineTraceTexH = -1;
    /**
     * Long.MIN_VALUE marks that no content signature has been drawn yet, so the first comparison
     * always triggers a redraw.
     */
    private long lineTraceSig = Long.MIN_VALUE;

    // Option panel
    private int optionPanelLeft, optionPanelTop, optionPanelWidth, optionPanelHeight;

    // Tab bar
    private int tabBarHeight;

    // Hover tooltip
    private int hoverDataIndex;
    /**
     * Hover data is refreshed per frame from the mouse position; hoverLabel may be left unset when
     * nothing is hovered.
     */
    private float hoverValue;
    private String hoverLabel;
    /**
     * Text typed for the redstone value, kept apart from the EditBox so it outlives a rebuilt
     * widget.
     */
    private String redstoneValueInput;

    // Redstone tab inputs
    private net.minecraft.client.gui.components.EditBox redstoneThresholdInput;

    // Trigger tool inputs and the source whose settings are currently loaded.
    private net.minecraft.client.gui.components.EditBox fmTriggerThresholdInput;
    /**
     * The draft holds typed text between widget rebuilds; fmTriggerLoadedSourceId records whose
     * settings fill these fields, so a change of source can reload them instead of leaking one
     * source's values into another.
     */
    private String fmTriggerThresholdDraft = "";
    private String fmTriggerLoadedSourceId;
    /**
     * The trigger's working copy of its settings, filled when a source is loaded and edited here
     * before being applied.
     */
    private boolean fmTriggerRedstone;
    private boolean fmTriggerAlarm;
    private int fmTriggerMode;
    /**
     * true by default, so a new trigger fires when the reading rises above the threshold.
     */
    private boolean fmTriggerAbove = true;  // compare reading above the threshold

    // Stockpile tool inputs and the source whose drafts are currently loaded.
    private net.minecraft.client.gui.components.EditBox stockpileBelowInput;
    /**
     * The below and above thresholds each keep their own draft string, so partly typed text is not
     * lost when the widgets are rebuilt.
     */
    private net.minecraft.client.gui.components.EditBox stockpileAboveInput;
    private String stockpileBelowDraft = "";
    private String stockpileAboveDraft = "";
    /**
     * Tells which source the stockpile drafts were read from, so switching sources can reload
     * them.
     */
    private String stockpileLoadedSourceId;

    // Tool: Custom Y Axis
    private net.minecraft.client.gui.components.EditBox manualYAxisMinInput;
    private net.minecraft.client.gui.components.EditBox manualYAxisMaxInput;
    /**
     * Rename state sits with the axis fields but is separate: renamingSourceId names the source
     * the open rename box will apply to.
     */
    private boolean sourceRenameOpen;
    private net.minecraft.client.gui.components.EditBox sourceRenameInput;
    private String renamingSourceId;
    private boolean manualYAxisEnabled;
    /**
     * Drafts hold raw text; manualYAxisMin and manualYAxisMax hold the parsed numbers used for
     * drawing, so bad text need not disturb the current range.
     */
    private String manualYAxisMinDraft;
    private String manualYAxisMaxDraft;
    private float manualYAxisMin;
    private float manualYAxisMax;

    // Production rate list.
    private int productionScrollOffset;
    /**
     * Each scrolling list keeps its own offset and sort mode, so moving between pages leaves the
     * others' positions unchanged.
     */
    private int productionSortMode;
    private int capacityScrollOffset;
    /**
     * Only one capacity source is expanded at a time, while inventoryExpandedSources allows
     * several.
     */
    private String capacityExpandedSource;
    private int inventoryScrollOffset; // scrolls the Inventory Status page
    private int inventorySortMode;
    private int factoryStatusScrollOffset; // scrolls the Factory Status page
    private int factoryStatusSortMode;
    /**
     * Row hit lists are filled while drawing and read on click; they describe only the rows shown
     * on the last frame.
     */
    private List<ProductionRowHit> prodRowHits = new java.util.ArrayList<>();
    private List<InventoryStorageRowHit> inventoryStorageHits = new java.util.ArrayList<>();
    private final java.util.Set<String> inventoryExpandedSources = new java.util.HashSet<>();
    /**
     * Bounds of the sort button, recorded when it is drawn.
     */
    private int prodSortBtnX, prodSortBtnY, prodSortBtnW, prodSortBtnH;

    // Annotation mode
    private boolean annotateMode;
    private boolean annotationInputOpen;
    private net.minecraft.client.gui.components.EditBox annotationLabelInput;
    /**
     * A game tick rather than a screen position, so the note stays tied to the moment in the data
     * even when the chart's range changes.
     */
    private long pendingAnnotationTick; // game tick to annotate at
    private int annotationInputX, annotationInputY; // position for text input
    private int selectedAnnotationColor;
    /**
     * Set while an existing note is being edited; when null the input makes a new note at
     * pendingAnnotationTick.
     */
    private java.util.UUID editingAnnotationId;
    /**
     * The last seen train connection state, kept so a change can be noticed between frames.
     */
    private boolean lastKnownTrainConnection;

    // Double-click to edit annotation
    private long lastAnnotationClickTime;
    /**
     * A second click on the same id within a short time after lastAnnotationClickTime counts as a
     * double click and opens the edit box.
     */
    private java.util.UUID lastAnnotationClickId;

    /**
     * Colours in ARGB with full alpha, shown as picks for a note's colour.
     */
    private static final int[] ANNOTATION_COLOR_PRESETS = {
            0xFFFF4444,
            0xFFFFAA00,
            0xFFFFFF44,
            0xFF44FF88,
            0xFF44AAFF,
            0xFFCC44FF};

    // ==================== THEME COLORS ====================
    private int BG;
    /**
     * Instance fields, not constants, so the whole palette can be swapped when the theme changes
     * without rebuilding the screen.
     */
    private int BORDER;
    private int GRAPH_BG;
    private int GRID;
    private int TEXT;
    private int DIM;
    private int ACCENT;
    private int TAB_BG;
    private int TAB_SEL;
    private int TAB_HOVER;
    private int WARN;
    private int THRESH_LINE;

    /**
     * One line is picked into splashQuote, with splashOpenTime stamping when the splash began so
     * its display can be timed.
     */
    private static final String[] SPLASH_QUOTES = {
            "Your kinetic network has a lot to say.",
            "Built something beautiful? Now measure it.",
            "Because great builds deserve great data.",
            "You built the machine. Now see it breathe.",
            "The heartbeat of your kinetic network, on display.",
            "For the ones who debug their redstone at 3 AM.",
            "Because eyeballing RPM was never enough.",
            "If you build it, you should measure it.",
            "Monitor everything. Regret nothing.",
            "Your contraptions are art. This is the gallery label.",
            "Your factory has feelings. Here's the proof.",
            "Finally, a reason to stare at your factory wall.",
            "You didn't build that for nothing. Prove it.",
            "Your network is alive. Watch it pulse.",
            "Efficiency isn't a feeling. It's a number.",
            "What happens after you place the last gear.",
            "Some people build. Some people measure. You do both.",
    };
    private String splashQuote;
    private long splashOpenTime;

    /**
     * Twelve opaque ARGB colours for channels; a channel beyond the twelfth has to wrap around,
     * for example by taking its number modulo the length.
     */
    private static final int[] CHANNEL_COLORS = {
            0xFF00FF88, 0xFF44AAFF, 0xFFFF6644, 0xFFFFCC00,
            0xFFFF44FF, 0xFF44FFCC, 0xFFFF8844, 0xFF88FF44,
            0xFF8888FF, 0xFFFF88CC, 0xFF44FF44, 0xFFCC88FF
    };

    // Effects panel button
    private int effFormulasBtnX, effFormulasBtnY, effFormulasBtnW, effFormulasBtnH;
    /**
     * Button bounds recorded while drawing the effects panel, so clicks can be hit-tested against
     * them.
     */
    private int effLiveMathBtnX, effLiveMathBtnY, effLiveMathBtnW, effLiveMathBtnH;

    // Topology view expand button
    private int topologyExpandBtnX, topologyExpandBtnY, topologyExpandBtnW, topologyExpandBtnH;
    // Train view expand button
    private int trainExpandBtnX, trainExpandBtnY, trainExpandBtnW, trainExpandBtnH;
    /**
     * Train page buttons; bounds are written at draw time and read on click.
     */
    private int trainQualityBtnX, trainQualityBtnY, trainQualityBtnW, trainQualityBtnH;

    // Log scroll offset
    private int logScrollOffset;

    /**
     * Separate scroll offsets for the train and station previews on the home page.
     */
    private int homeTrainPreviewScroll, homeStationPreviewScroll;
    private final java.util.List<String> trainDashboardDimensions;
    private String trainDashboardActiveDimension;
    private int trainDashboardDimPrevX, trainDashboardDimPrevY, trainDashboardDimPrevW, trainDashboardDimPrevH;
    private int trainDashboardDimNextX, trainDashboardDimNextY, trainDashboardDimNextW, trainDashboardDimNextH;
    private int trainDashboardTrainScroll, trainDashboardStationScroll;
    private java.util.UUID selectedTrainDashboardTrainId, selectedTrainDashboardStationId;
    /**
     * Previous and current world positions per key, with trainDashboardLastUpdateMs, allow drawing
     * between two snapshots so map markers move smoothly between updates.
     */
    private final java.util.Map<String, float[]> trainDashboardPrevWorld;
    private final java.util.Map<String, float[]> trainDashboardCurrWorld;
    private long trainDashboardLastUpdateMs;
    /**
     * Tick of the last snapshot taken, compared against new data to tell whether the positions
     * moved on.
     */
    private long trainDashboardSnapshotTick;
    /**
     * Counts down so activity pings are not sent on every frame.
     */
    private int trainActivityPingCooldown;

    private RightPanelTab selectedRightPanelTab;
    /**
     * Home page filter and focus; a null or empty filter here means no type filter applies.
     */
    private String homeSourceTypeFilter;
    private String homeFocusedSourceId;
    private int homeLeftScroll;
    private int homeRightScroll;
    /**
     * Content heights measured while drawing, used to clamp homeLeftScroll and homeRightScroll so
     * a pane cannot scroll past its end.
     */
    private int homeLeftContentHeight;
    private int homeRightContentHeight;
    /**
     * Pane rectangles recorded at draw time so scroll events can be routed to the pane under the
     * mouse.
     */
    private int homeLeftPaneX;
    private int homeLeftPaneY;
    private int homeLeftPaneW;
    private int homeLeftPaneH;
    private int homeRightPaneX;
    private int homeRightPaneY;
    private int homeRightPaneW;
    private int homeRightPaneH;
    private int homeTrainPreviewX;
    private int homeTrainPreviewY;
    private int homeTrainPreviewW;
    private int homeTrainPreviewH;
    private int homeStationPreviewX;
    private int homeStationPreviewY;
    private int homeStationPreviewW;
    private int homeStationPreviewH;
    /**
     * Every clickable area on the home page, rebuilt each draw and scanned on click; a target
     * missed in a draw cannot be clicked.
     */
    private final java.util.List<HomeClickTarget> homeClickTargets;
    private int factoryClutchScroll;
    private String factorySelectedClutchId;
    private boolean factoryDeliveryHistoryExpanded;
    /**
     * Same pattern for the factory, vehicle and battle board pages: each list is rebuilt on draw
     * and read on click.
     */
    private final java.util.List<FactoryClickTarget> factoryClickTargets;
    private final java.util.List<VehicleClickTarget> vehicleClickTargets;
    private final java.util.List<BattleBoardClickTarget> battleBoardClickTargets;

    /**
     * Ordered colour palette for train routes.
     */
    private static final int[] TRAIN_ROUTE_PALETTE = {
            0xFF4FC3F7, 0xFFFF7043, 0xFF66BB6A, 0xFFAB47BC,
            0xFFFFCA28, 0xFFEF5350, 0xFF26C6DA, 0xFFEC407A,
            0xFF8D6E63, 0xFF78909C, 0xFFFFA726, 0xFF5C6BC0
    };

    /**
     * Negative so these never collide with a real index into sourceIds, which begins at 0; for
     * example SOURCE_PAGE_POWER is -9, which cannot be a list position.
     */
    private static final int SOURCE_PAGE_HOME = -1;
    private static final int SOURCE_PAGE_TRAIN = -2;
    private static final int SOURCE_PAGE_FACTORY = -3;
    private static final int SOURCE_PAGE_FLIGHT_DECK = -4;
    private static final int SOURCE_PAGE_GUIDANCE = -5;
    private static final int SOURCE_PAGE_VEHICLE_SETTINGS = -6;
    private static final int SOURCE_PAGE_INVENTORY_STATUS = -7;
    private static final int SOURCE_PAGE_FACTORY_STATUS = -8;
    private static final int SOURCE_PAGE_POWER = -9;
    /**
     * Ids starting with this prefix name a group page instead of one source, as the production
     * detector key shows.
     */
    private static final String SOURCE_GROUP_PREFIX = "__group__:";
    private static final String PRODUCTION_DETECTOR_GROUP_PAGE = SOURCE_GROUP_PREFIX + "production_detector";
    /**
     * Keys written to lastOpenedPageKey to remember which special page was last open; each must
     * stay distinct from every real source id.
     */
    private static final String REMEMBERED_HOME_PAGE = "__home__";
    private static final String REMEMBERED_TRAIN_PAGE = "__train__";
    private static final String REMEMBERED_FACTORY_PAGE = "__factory__";
    private static final String REMEMBERED_VEHICLE_PAGE = "__vehicle__";
    private static final String REMEMBERED_FLIGHT_DECK_PAGE = "__flight_deck__";
    private static final String REMEMBERED_GUIDANCE_PAGE = "__aeroline__";
    private static final String REMEMBERED_INVENTORY_STATUS_PAGE = "__inventory_status__";
    private static final String REMEMBERED_FACTORY_STATUS_PAGE = "__factory_status__";
    /** Remembered-page key for the power page. */
    private static final String REMEMBERED_POWER_PAGE = "__power__";
    /**
     * One power page per screen instance, created with the screen.
     */
    private final StatsPowerPage powerPage = new StatsPowerPage();
    /**
     * Static, so it outlives the screen and the next open can return to the same page; it starts
     * on the home key.
     */
    private static String lastOpenedPageKey = "__home__";
    /**
     * One-shot flag set by showHomeOnNextOpen; a later open reads it to start on the home page
     * instead of the remembered one.
     */
    private static boolean openHomeOnNextOpen = false;
    private static final int PRODUCTION_RATE_WINDOW_SECONDS = 15;
    /**
     * Seconds turned into game ticks at 20 per second: 15 * 20 = 300 ticks. The 20L keeps the
     * product in long arithmetic.
     */
    private static final long PRODUCTION_RATE_WINDOW_TICKS = PRODUCTION_RATE_WINDOW_SECONDS * 20L;
    /**
     * 20 ticks is one sample per second of game time.
     */
    private static final int PRODUCTION_SNAPSHOT_SAMPLE_TICKS = 20;
    /**
     * Rates below this are treated as too small to display.
     */
    private static final float MIN_VISIBLE_PRODUCTION_RATE = 0.01f;

    /**
     * Tabs of the right panel; each has a short label and a title, which are the same text here.
     */
    private enum RightPanelTab {
        DATA("Data", "Data"),
        TOOLS("Tools", "Tools");

        private final String label;
        private final String title;

        RightPanelTab(String label, String title) { this.label = label; this.title = title; }
    }

    /** Makes the next opened screen start on the home page. */
    public static void showHomeOnNextOpen() {
        // Only sets the flag; it takes effect when a screen is next opened and reads it.
        openHomeOnNextOpen = true;
    }

    /**
     * Output modes offered on the home page, each with the text shown for it.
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

        HomeOutputMode(String label) { this.label = label; }
    }

    /**
     * Each action a home page target can trigger; HomeClickTarget carries the extra value, mode or
     * graph type that an action needs.
     */
    private enum HomeClickAction {
        FILTER_TYPE, FOCUS_SOURCE, INSPECT_OUTPUT, TOGGLE_SOURCE, SET_PRIMARY_SOURCE, CLEAR_PRIMARY_SOURCE,
        RENAME_SOURCE, TOGGLE_CHANNEL, SOLO_CHANNEL, SET_MODE, OPEN_INVENTORY_STATUS, OPEN_FACTORY_STATUS,
        SET_GRAPH_TYPE, SET_DASH_MAIN, CYCLE_RANGE, CYCLE_SPEED, TOGGLE_AUTO_SCALE, CYCLE_THEME, CYCLE_STYLE,
        CYCLE_DENSITY, CYCLE_EFFECT, TOGGLE_ANALOG_ZONES, TOGGLE_ANALOG_GLASS, TOGGLE_ANALOG_RIVETS,
        TOGGLE_PREDICTION, OPEN_SCANNER, EXPORT_SUMMARY, EXPORT_CSV
    }

    /**
     * Immutable rectangle plus payload; fields that an action does not use are simply left null.
     */
    private static final class HomeClickTarget {
        private final HomeClickAction action;
        private final int x, y, w, h;
        private final String value;
        private final HomeOutputMode outputMode;
        private final StatsDisplaySettings.GraphType graphType;

        private HomeClickTarget(HomeClickAction action, int x, int y, int w, int h, String value,
                                HomeOutputMode outputMode, StatsDisplaySettings.GraphType graphType) {
            this.action = action;
            this.x = x; this.y = y; this.w = w; this.h = h;
            this.value = value;
            this.outputMode = outputMode;
            this.graphType = graphType;
        }

        /**
         * Half-open bounds: x in [x, x + w) and y in [y, y + h), so two targets drawn edge to edge
         * never both claim the shared edge. A target with w or h of 0 never matches.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }
    }

    /**
     * Factory page actions; the target's string value names the device or clutch the action
     * applies to.
     */
    private enum FactoryClickAction {
        SELECT_CLUTCH, OPEN_CONTROLS, TOGGLE_ENABLED, CYCLE_MODE, MANUAL_RESET, MANUAL_TRIP,
        SELECT_TRANSMISSION, SELECT_LOAD_BALANCER, SELECT_MINI_DISPLAY, SELECT_FREIGHT, SELECT_FLYWHEEL,
        TOGGLE_FLYWHEEL_ARMED, FLYWHEEL_FORCE_PARK, FLYWHEEL_RELEASE, FLYWHEEL_LOW_RESERVE_DOWN,
        FLYWHEEL_LOW_RESERVE_UP, TOGGLE_DELIVERY_HISTORY, OPEN_TRANSMISSION_CONTROLS,
        TOGGLE_TRANSMISSION_ENABLED, CYCLE_TRANSMISSION_LIMIT_MODE, OPEN_LOAD_BALANCER_CONTROLS,
        TOGGLE_LOAD_BALANCER_ENABLED, CYCLE_LOAD_BALANCER_LIMIT_MODE, CYCLE_LOAD_BALANCER_SHARING_MODE,
        OPEN_MINI_DISPLAY_CONTROLS, CYCLE_MINI_DISPLAY_SOURCE_MODE, TOGGLE_MINI_DISPLAY_LIT,
        TOGGLE_MINI_DISPLAY_LABELS, HIDE_DONE_ORDERS, SHOW_HIDDEN_ORDERS, RESET_DONE_ORDERS
    }

    /**
     * Same layout and half-open contains test as HomeClickTarget, with only a string payload.
     */
    private static final class FactoryClickTarget {
        private final FactoryClickAction action;
        private final int x, y, w, h;
        private final String value;

        private FactoryClickTarget(FactoryClickAction action, int x, int y, int w, int h, String value) {
            this.action = action;
            this.x = x; this.y = y; this.w = w; this.h = h;
            this.value = value;
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }
    }

    /**
     * Vehicle page actions, carrying a nose or preset id in the target's value.
     */
    private enum VehicleClickAction {
        SET_NOSE, SET_PRESET
    }

    /**
     * Same half-open hit test as the other click targets.
     */
    private static final class VehicleClickTarget {
        private final VehicleClickAction action;
        private final int x, y, w, h;
        private final String value;

        private VehicleClickTarget(VehicleClickAction action, int x, int y, int w, int h, String value) {
            this.action = action;
            this.x = x; this.y = y; this.w = w; this.h = h;
            this.value = value;
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }
    }

    /**
     * The battle board has one action, choosing a preset given by the target's value.
     */
    private enum BattleBoardClickAction {
        SET_PRESET
    }

    /**
     * Same half-open hit test as the other click targets.
     */
    private static final class BattleBoardClickTarget {
        private final BattleBoardClickAction action;
        private final int x, y, w, h;
        private final String value;

        private BattleBoardClickTarget(BattleBoardClickAction action, int x, int y, int w, int h, String value) {
            this.action = action;
            this.x = x; this.y = y; this.w = w; this.h = h;
            this.value = value;
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }
    }

    /**
     * How incoming cargo compares with what is expected; NONE has an empty label so nothing is
     * printed for it.
     */
    private enum IncomingCargoMatch {
        NONE(""),
        GOOD("GOOD"),
        PARTIAL("PART"),
        WRONG("WRONG");

        private final String label;

        IncomingCargoMatch(String label) { this.label = label; }
    }

    /** A freight source backed by a manifest link, a station link, or both. */
    private static final class FactoryFreightEntry {
        /**
         * Either link may be null, but an entry is expected to have at least one; with neither,
         * the methods below fall back to empty data or a generic name.
         */
        private final String id;
        private StatsDisplayPanelBE.FreightManifestLink manifestLink;
        private StatsDisplayPanelBE.TrainStationLink stationLink;

        private FactoryFreightEntry(String id) { this.id = id; }

        /**
         * Prefers the manifest link's manifest, then the station's, and returns a new empty
         * manifest when neither exists, so callers never get null.
         */
        private FreightManifest getManifest() {
            if (manifestLink != null) return manifestLink.getManifest();
            return stationLink != null ? stationLink.getManifest() : new FreightManifest();
        }

        // Prefers the station board; falls back to the manifest board when the station board is empty.
        private DeliveryOrderBoardView getDeliveryBoard() {
            // A missing link is replaced by an empty board with the message "No freight data.", so
            // both variables are always usable. A station board with zero orders and no lines
            // counts as empty, and the manifest board is returned instead, even if it too is an
            // empty placeholder.
            DeliveryOrderBoardView stationBoard = stationLink != null ? stationLink.getDeliveryBoard()
                    : DeliveryOrderBoardView.empty(0L, "No freight data.");
            DeliveryOrderBoardView manifestBoard = manifestLink != null ? manifestLink.getDeliveryBoard()
                    : DeliveryOrderBoardView.empty(0L, "No freight data.");
            if (stationBoard.getTotalOrders() <= 0 && stationBoard.getLineViews().isEmpty()) return manifestBoard;
            return stationBoard;
        }

        /**
         * Name order: the station's own name, then the name of the manifest's linked station, then
         * "Clipboard x,y,z" from the manifest source position. The "Station x,y,z" form is reached
         * only with no manifest link and a blank station name, and "Freight" only with neither
         * link.
         */
        private String getDisplayName() {
            if (stationLink != null) {
                String stationName = stationLink.getStationName();
                if (stationName != null && !stationName.isBlank()) return stationName;
            }
            if (manifestLink != null) {
                String stationName = manifestLink.getStationLink().getStationName();
                if (stationName != null && !stationName.isBlank()) return stationName;
                return "Clipboard " + manifestLink.getSourcePos().getX() + "," + manifestLink.getSourcePos().getY()
                        + "," + manifestLink.getSourcePos().getZ();
            }
            return stationLink != null
                    ? "Station " + stationLink.getSourcePos().getX() + "," + stationLink.getSourcePos().getY() + ","
                    + stationLink.getSourcePos().getZ()
                    : "Freight";
        }
    }

    /**
     * A manifest line with a progress count and whether the line is valid, bundled for drawing.
     */
    private static final class ManifestProgressLine {
        private final FreightManifestLine line;
        private final int progress;
        private final boolean valid;

        private ManifestProgressLine(FreightManifestLine line, int progress, boolean valid) {
            this.line = line; this.progress = progress; this.valid = valid;
        }
    }

    /**
     * An immutable y range; autoZoomed marks a range narrowed to fit the data instead of a fixed
     * or manual one. range is passed in, not computed, so callers must keep it consistent with max
     * minus min.
     */
    private static final class ChartRange {
        private final float min, max, range;
        private final boolean autoZoomed;

        private ChartRange(float min, float max, float range, boolean autoZoomed) {
            this.min = min; this.max = max; this.range = range; this.autoZoomed = autoZoomed;
        }
    }
}
