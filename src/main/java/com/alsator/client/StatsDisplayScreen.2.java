/*
 * Client-side Minecraft screen for a stats display panel block entity. It holds view state for one
 * open screen: the selected channel tab and source, the time scale, the Y-axis mode, scroll
 * offsets and click-target lists. The time scale picks which samples getDisplayedData returns, and
 * buildChartRange turns those samples into a rounded Y range, either from the data or from the
 * manual bounds. Manual bounds are typed as draft strings, checked in applyManualYAxisInputs, then
 * written back into both EditBox widgets. Most state changes end in rebuildWidgets so the widgets
 * match the new state.
 */
package com.alsator.client;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {
  private final StatsDisplayPanelBE panel;
  private StatsDisplaySettings.GraphType viewType;
  /**
   * Index into the list from getFilteredChannels; -1 means no channel is selected, and
   * captureManualYAxisFromVisibleData does nothing for any out-of-range value.
   */
  private int selectedTab = -1;
  private int tabScrollOffset = 0;
  private final Set<Integer> pinnedChannels = new HashSet<>();
  private final Map<String, ItemStack> itemIconCache = new HashMap<>();

  private int selectedSource = -1;
  private List<String> sourceIds = new ArrayList<>();
  private int sourceTabScrollOffset = 0;
  private boolean sourceDropdownOpen = false;
  private boolean signalDropdownOpen = false;
  private int sourceDropdownScrollOffset = 0;
  private int signalDropdownScrollOffset = 0;

  /**
   * Zero or less means the whole stored history: getDisplayedData then returns store.getData() and
   * the label reads "All".
   */
  private int timeScale = 0;

  /**
   * cycleDisplayedTimeScale steps through this array in order and wraps from the last entry back
   * to the first.
   */
  private static final int[] TIME_SCALES;

  private String currentTimeScaleLabel() {
    return timeScale > 0 ? formatTimeDuration(timeScale) : "All";
  }

  private void cycleDisplayedTimeScale() {
    // Starting at the last index means a current value not found in the array wraps to entry 0,
    // since (length - 1 + 1) % length is 0.
    int idx = TIME_SCALES.length - 1;
    for (int i = 0; i < TIME_SCALES.length; i++) {
      if (TIME_SCALES[i] == timeScale) {
        idx = i;
        break;
      }
    }
    timeScale = TIME_SCALES[(idx + 1) % TIME_SCALES.length];
    rebuildWidgets();
  }

  private String yScaleModeLabel() {
    // The manual flag is checked first because it lives only in this screen, while the panel
    // settings still hold the stored non-auto choice.
    if (manualYAxisEnabled) return "Y Scale: Manual";
    return panel.getSettings().isAutoScale() ? "Y Scale: Auto" : "Y Scale: Fixed";
  }

  /**
   * Cycles: Auto -> Fixed -> Manual -> Auto. Manual starts from the visible data range.
   */
  private void cycleYAxisMode() {
    // Manual goes back to Auto: the local flag is cleared, auto-scale is set in the panel
    // settings, and the change is pushed through applyPanelSettingsChange.
    if (manualYAxisEnabled) {
      manualYAxisEnabled = false;
      panel.getSettings().setAutoScale(true);
      applyPanelSettingsChange();
      rebuildWidgets();
      return;
    }

    if (panel.getSettings().isAutoScale()) {
      panel.getSettings().setAutoScale(false);
      applyPanelSettingsChange();
      rebuildWidgets();
      return;
    }

    // Fixed goes to Manual: the panel settings stay non-auto, and the manual bounds start from the
    // range the chart currently shows.
    manualYAxisEnabled = true;
    captureManualYAxisFromVisibleData();
    rebuildWidgets();
  }

  private float[] getDisplayedData(TimeSeriesStore store) {
    return timeScale > 0 ? store.getDataForTimeScale(timeScale) : store.getData();
  }

  /**
   * Returns the Y range for a chart. An empty series gives 0..1, manual mode returns the manual
   * bounds unchanged, and otherwise the data range is widened to a minimum span and snapped to
   * multiples of a nice step.
   */
  private ChartRange buildChartRange(float[] data, boolean autoZoomRecentIfNeeded) {
    if (data.length == 0) return new ChartRange(0f, 1f, 1f, false);

    if (manualYAxisEnabled) {
      // The bounds are ordered here, and the span is kept at 0.001 or more so it is never zero.
      float low = Math.min(manualYAxisMin, manualYAxisMax);
      float high = Math.max(manualYAxisMin, manualYAxisMax);
      float range = Math.max(0.001f, high - low);
      return new ChartRange(low, low + range, range, false);
    }

    boolean auto = panel.getSettings().isAutoScale();
    int len = data.length;
    // The recent tail is the last quarter of the samples, with at least 10. With 100 samples it
    // starts at index 75; with 8 samples it covers them all from index 0.
    int recentCount = Math.max(10, len / 4);
    int startIdx = Math.max(0, len - recentCount);

    float fullMin = Float.MAX_VALUE;
    float fullMax = -Float.MAX_VALUE;
    for (float value : data) {
      fullMin = Math.min(fullMin, value);
      fullMax = Math.max(fullMax, value);
    }

    float rangeMin = fullMin;
    float rangeMax = fullMax;
    boolean autoZoomed = false;
    // Zoom into the recent tail when it spans much less than the full history
    if (autoZoomRecentIfNeeded && auto && len > 20) {
      float recentMin = Float.MAX_VALUE;
      float recentMax = -Float.MAX_VALUE;
      for (int i = startIdx; i < len; i++) {
        recentMin = Math.min(recentMin, data[i]);
        recentMax = Math.max(recentMax, data[i]);
      }

      float fullRange = fullMax - fullMin;
      // Zoom happens only when the tail's spread is under 30% of the full spread. For a full range
      // of 0..100 and a tail of 40..60, the spread is 20, which is under 30, so the chart shows
      // 40..60.
      if (fullRange > 0 && recentMax - recentMin < fullRange * 0.3f) {
        rangeMin = recentMin;
        rangeMax = recentMax;
        autoZoomed = true;
      }
    }

    float range = rangeMax - rangeMin;
    float center = (rangeMin + rangeMax) / 2f;
    // A flat or nearly flat series is widened around its center to at least 5% of |center|, or at
    // least 1. A constant 200 has center 200 and a minimum of 10, so it becomes 195..205.
    float minVisibleRange = Math.max(Math.abs(center) * 0.05f, 1.0f);
    if (range < minVisibleRange) {
      range = minVisibleRange;
      rangeMin = center - range / 2f;
      rangeMax = center + range / 2f;
    }

    float niceStep = niceNumber(range / 4f);
    // The bounds are rounded outward to multiples of the step. With a step of 2, 195..205 becomes
    // 194..206.
    float niceMin = (float) (Math.floor(rangeMin / niceStep) * niceStep);
    float niceMax = (float) (Math.ceil(rangeMax / niceStep) * niceStep);
    float niceRange = niceMax - niceMin;
    // Guards against a range that has collapsed after rounding by forcing a one-unit span.
    if (niceRange < 0.001f) {
      niceRange = 1.0f;
      niceMin -= 0.5f;
      niceMax += 0.5f;
    }

    return new ChartRange(niceMin, niceMax, niceRange, autoZoomed);
  }

  /**
   * Passes true for auto-zoom, so manual mode starts from the same range auto mode was showing.
   * When there is no valid tab or no data, the earlier manual bounds are kept (0..100 at first).
   */
  private void captureManualYAxisFromVisibleData() {
    List<StatsDisplayPanelBE.DataChannel> channels = getFilteredChannels();
    if (selectedTab < 0 || selectedTab >= channels.size()) return;
    float[] data = getDisplayedData(channels.get(selectedTab).getStore());
    if (data.length == 0) return;
    ChartRange range = buildChartRange(data, true);
    manualYAxisMin = range.min;
    manualYAxisMax = range.max;
    manualYAxisMinDraft = formatManualAxisValue(manualYAxisMin);
    manualYAxisMaxDraft = formatManualAxisValue(manualYAxisMax);
    if (manualYAxisMinInput != null) manualYAxisMinInput.setValue(manualYAxisMinDraft);
    if (manualYAxisMaxInput != null) manualYAxisMaxInput.setValue(manualYAxisMaxDraft);
  }

  private void applyManualYAxisInputs() {
    Float parsedMin = parseEditableFloat(manualYAxisMinDraft);
    Float parsedMax = parseEditableFloat(manualYAxisMaxDraft);
    // A null from parseEditableFloat means the text was not accepted. Nothing changes and only
    // feedback is shown.
    if (parsedMin == null || parsedMax == null) {
      showExportFeedback("§cEnter valid Y min/max values", false);
      return;
    }
    // The check is strict, so equal min and max are rejected as well as reversed ones.
    if (parsedMax <= parsedMin) {
      showExportFeedback("§cY max must be greater than Y min", false);
      return;
    }
    manualYAxisMin = parsedMin;
    manualYAxisMax = parsedMax;
    // The parsed values are formatted again so the boxes show the normalized text, not what the
    // user typed.
    manualYAxisMinDraft = formatManualAxisValue(manualYAxisMin);
    manualYAxisMaxDraft = formatManualAxisValue(manualYAxisMax);
    if (manualYAxisMinInput != null) manualYAxisMinInput.setValue(manualYAxisMinDraft);
    if (manualYAxisMaxInput != null) manualYAxisMaxInput.setValue(manualYAxisMaxDraft);
    showExportFeedback("§aY range updated", true);
    rebuildWidgets();
  }

  private String formatManualAxisValue(float value) {
    // Whole numbers and values with magnitude of 100 or more are cut to an int, so 123.7 shows as
    // "123". Other values keep two decimals, so 2.5 shows as "2.50".
    if (Math.abs(value) >= 100f || value == (int) value) return Integer.toString((int) value);
    return String.format("%.2f", value);
  }

  /**
   * Color fields copied from the panel's DisplayTheme by applyTheme, which the constructor calls;
   * they are zero before that.
   */
  private int BG;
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

  private void applyTheme(DisplayTheme t) {
    BG = t.bg;
    TEXT = t.text;
    GRID = t.grid;
    ACCENT = t.accent;
    DIM = t.dim;
    BORDER = t.border;
    GRAPH_BG = t.graphBg;
    TAB_BG = t.tabBg;
    TAB_SEL = t.tabSel;
    TAB_HOVER = t.tabHover;
    WARN = t.warn;
    THRESH_LINE = t.threshLine;
  }

  private static final String[] SPLASH_QUOTES;
  /**
   * Picked at random from SPLASH_QUOTES once, when the screen is built.
   */
  private String splashQuote;
  /**
   * Wall-clock milliseconds from System.currentTimeMillis, set in the constructor.
   */
  private long splashOpenTime;

  private boolean showStats = false;

  private boolean showLog = false;
  private int logScrollOffset = 0;
  private boolean redstoneConfigOpen = false;
  private int tabBarHeight = 24;
  private int hoverDataIndex = -1;
  private float hoverValue = 0;
  private String hoverLabel = "";
  private String redstoneValueInput = "";
  private EditBox manualYAxisMinInput;
  private EditBox manualYAxisMaxInput;

  private boolean sourceRenameOpen = false;
  private String renamingSourceId = null;

  /**
   * Manual Y-axis state belongs to this screen only. Nothing here writes it to the panel settings,
   * and 0..100 is the default when capturing finds no data.
   */
  private boolean manualYAxisEnabled = false;
  private String manualYAxisMinDraft = "";
  private String manualYAxisMaxDraft = "";
  private float manualYAxisMin = 0f;
  private float manualYAxisMax = 100f;

  private int productionScrollOffset = 0;
  private int capacityScrollOffset = 0;
  private String capacityExpandedSource = null;
  private int inventoryScrollOffset = 0;
  private int inventorySortMode = 0;
  private int factoryStatusScrollOffset = 0;
  private int factoryStatusSortMode = 0;
  private List<ProductionRowHit> prodRowHits = new ArrayList<>();

  private boolean annotateMode = false;
  private boolean annotationInputOpen = false;
  private long pendingAnnotationTick = 0;
  private UUID editingAnnotationId = null;
  private boolean lastKnownTrainConnection = false;
  private long lastAnnotationClickTime = 0;
  private UUID lastAnnotationClickId = null;

  private int homeTrainPreviewScroll = 0;
  private int homeStationPreviewScroll = 0;

  private final List<String> trainDashboardDimensions = new ArrayList<>();
  private String trainDashboardActiveDimension = "";
  private int trainDashboardTrainScroll = 0;
  private int trainDashboardStationScroll = 0;
  private UUID selectedTrainDashboardTrainId = null;
  private UUID selectedTrainDashboardStationId = null;
  private final Map<String, float[]> trainDashboardPrevWorld = new HashMap<>();
  private final Map<String, float[]> trainDashboardCurrWorld = new HashMap<>();
  private long trainDashboardLastUpdateMs = 0;
  private long trainDashboardSnapshotTick = Long.MIN_VALUE;
  private int trainActivityPingCooldown = 0;

  /**
   * The two right-panel tabs, each with a label and a title; both tabs use the same text for each.
   */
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

  private RightPanelTab selectedRightPanelTab = RightPanelTab.DATA;

  private String homeSourceTypeFilter = "";
  private String homeFocusedSourceId = "";
  private int homeLeftScroll = 0;
  private int homeRightScroll = 0;
  private int homeLeftContentHeight = 0;
  private int homeRightContentHeight = 0;
  private int homeLeftPaneX = 0;
  private int homeLeftPaneY = 0;
  private int homeLeftPaneW = 0;
  private int homeLeftPaneH = 0;
  private int homeRightPaneX = 0;
  private int homeRightPaneY = 0;
  private int homeRightPaneW = 0;
  private int homeRightPaneH = 0;
  private final List<HomeClickTarget> homeClickTargets = new ArrayList<>();

  private int factoryClutchScroll = 0;
  private String factorySelectedClutchId = "";
  private boolean factoryDeliveryHistoryExpanded = false;
  private final List<FactoryClickTarget> factoryClickTargets = new ArrayList<>();
  private final List<VehicleClickTarget> vehicleClickTargets = new ArrayList<>();
  private final List<BattleBoardClickTarget> battleBoardClickTargets = new ArrayList<>();

  public StatsDisplayScreen(StatsDisplayPanelBE panel) {
    super(Component.literal("Stats Display"));
    prodRowHits.clear();
    // A non-controller panel opens the screen of its controller
    if (!panel.isController() && panel.getControllerPos() != null && panel.getLevel() != null) {
      BlockEntity be = panel.getLevel().getBlockEntity(panel.getControllerPos());
      if (be instanceof StatsDisplayPanelBE ctrl) {
        // If the controller position does not resolve to a StatsDisplayPanelBE, the panel that was
        // clicked is kept.
        panel = ctrl;
      }
    }
    this.panel = panel;
    // The starting time scale comes from the panel's configured time range.
    timeScale = defaultTimeScale(panel.getSettings());
    this.viewType = panel.getSettings().getGraphType();
    // TRAIN_MAP is shown as LINE_CHART
    if (viewType == StatsDisplaySettings.GraphType.TRAIN_MAP) {
      viewType = StatsDisplaySettings.GraphType.LINE_CHART;
    }

    // Theme colors are copied into fields here, once, when the screen is built.
    applyTheme(panel.getSettings().getDisplayTheme());
    this.splashQuote = SPLASH_QUOTES[new Random().nextInt(SPLASH_QUOTES.length)];
    this.splashOpenTime = System.currentTimeMillis();
  }

  @Override
  public void tick() {
    super.tick();
    // Runs on every client tick while this screen is open.
    pingPanelActivityIfNeeded();
  }

  private int defaultTimeScale(StatsDisplaySettings settings) {
    // With no settings the scale is 300. A configured Integer.MAX_VALUE seconds maps to 0, which
    // means the whole history ("All").
    if (settings == null) return 300;
    int configured = settings.getTimeRange().getSeconds();
    return configured == Integer.MAX_VALUE ? 0 : configured;
  }

  /**
   * Immutable result of buildChartRange. autoZoomed reports whether only the recent tail was used
   * for the range.
   */
  private static final class ChartRange {
    private final float min;
    private final float max;
    private final float range;
    private final boolean autoZoomed;

    private ChartRange(float min, float max, float range, boolean autoZoomed) {
      this.min = min;
      this.max = max;
      this.range = range;
      this.autoZoomed = autoZoomed;
    }
  }

}
