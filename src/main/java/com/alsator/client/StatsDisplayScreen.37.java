/*
 * Client-side screen for one stats display panel: it turns mouse clicks, wheel scrolling and key
 * presses into changes to the panel's settings, its source and channel selection, and annotations
 * on its time-series graph. Home page clicks are hit-tested against a list of rectangles
 * (homeClickTargets) and then against the train and station preview lists, and the pane and
 * preview bounds stored in fields decide where input lands, so those fields must be filled in
 * before input arrives. Keys go first to an open annotation popup, then to whichever edit box has
 * focus, and only then to key 256 handling and the base screen. Graph clicks map a pixel x to a
 * game tick through graphLeft and graphWidth and the selected channel's sample store.
 */
package com.alsator.client;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.Annotation;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.train.TrainMapData;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * The panel block entity whose settings, source registry and channels every handler here reads
     * and changes.
     */
    private final StatsDisplayPanelBE panel;
    /**
     * Index into getFilteredChannels(); handleAnnotationClick falls back to channel 0 when this is
     * out of range.
     */
    private int selectedTab = 0;
    /**
     * Insertion-ordered and free of duplicates; when key 256 reaches this screen with no rename or
     * redstone popup open, it empties this set instead of going to the base screen.
     */
    private final Set<Integer> pinnedChannels = new LinkedHashSet<>();
    /**
     * 0 means the store's full data array; a positive value makes handleAnnotationClick size its
     * fallback time span from getDataForTimeScale(timeScale).
     */
    private int timeScale = 0;
    private boolean redstoneConfigOpen = false;
    /**
     * Horizontal extent of the plot area in pixels, used to turn a click x into a 0..1 fraction of
     * the visible time span.
     */
    private int graphLeft, graphWidth;
    /**
     * Reset to empty whenever key 256 closes the redstone popup.
     */
    private String redstoneValueInput = "";
    private EditBox redstoneThresholdInput;
    private EditBox manualYAxisMinInput;
    private EditBox manualYAxisMaxInput;
    private boolean sourceRenameOpen = false;
    private EditBox sourceRenameInput;

    // Annotation state
    private boolean annotateMode = false;
    /**
     * While true, keyPressed sends keys 257 and 256 to the annotation popup before any other
     * handling.
     */
    private boolean annotationInputOpen = false;
    private EditBox annotationLabelInput;
    /**
     * Tick a new annotation will be attached to; set by openAnnotationInput from the clicked x
     * position.
     */
    private long pendingAnnotationTick;
    private int annotationInputX, annotationInputY;
    /**
     * Overwritten on every popup open, either from the panel's accent colour or from the
     * annotation being edited.
     */
    private int selectedAnnotationColor = 0xFFFFCC00; // default yellow
    private UUID editingAnnotationId = null; // non-null when editing an existing annotation

    // Double-click tracking for annotation selection
    private long lastAnnotationClickTime = 0;
    private UUID lastAnnotationClickId = null;

    /**
     * Colours offered for annotations; entry 0 is used when the panel's custom accent colour is 0.
     */
    private static final int[] ANNOTATION_COLOR_PRESETS = {
        0xFFFFCC00, 0xFFFF4444, 0xFF44CC44, 0xFF4488FF, 0xFFFFFFFF
    };
    /**
     * Scroll offsets for the two preview lists, counted in whole rows of HOME_PREVIEW_ROW_HEIGHT
     * pixels.
     */
    private int homeTrainPreviewScroll = 0;
    private int homeStationPreviewScroll = 0;
    /**
     * Pixel height of one preview row; click and scroll handlers divide by it to turn a y offset
     * into a row index.
     */
    private static final int HOME_PREVIEW_ROW_HEIGHT = 16;
    /**
     * Source-type label that filters the home page's left pane; an empty string is used when no
     * filter is set.
     */
    private String homeSourceTypeFilter = "";
    private String homeFocusedSourceId = "";
    /**
     * Pixel scroll offsets of the two home panes, moved 18 pixels per wheel notch and clamped
     * against the content heights below.
     */
    private int homeLeftScroll = 0;
    private int homeRightScroll = 0;
    /**
     * Total content height of each pane in pixels; scroll limits are this minus the pane's visible
     * height.
     */
    private int homeLeftContentHeight = 0;
    private int homeRightContentHeight = 0;
    /**
     * Screen rectangles of the panes and previews, read by the hit-test and scroll handlers.
     */
    private int homeLeftPaneX, homeLeftPaneY, homeLeftPaneW, homeLeftPaneH;
    private int homeRightPaneX, homeRightPaneY, homeRightPaneW, homeRightPaneH;
    private int homeTrainPreviewX, homeTrainPreviewY, homeTrainPreviewW, homeTrainPreviewH;
    private int homeStationPreviewX, homeStationPreviewY, homeStationPreviewW, homeStationPreviewH;
    /**
     * Hit-tested from last to first, so a target added later wins over an earlier one it overlaps.
     */
    private final List<HomeClickTarget> homeClickTargets = new ArrayList<>();

    /**
     * One clickable rectangle on the home page. value holds the action's string argument, such as
     * a source id, type label or channel; outputMode and graphType are only read by SET_MODE and
     * SET_GRAPH_TYPE.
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

        private HomeClickTarget(HomeClickAction action, int x, int y, int w, int h, String value, HomeOutputMode outputMode, StatsDisplaySettings.GraphType graphType) {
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
         * Half-open test: the left and top edges count as inside, the right and bottom edges do
         * not, so targets that touch edge to edge never both match one point.
         */
        private boolean contains(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /**
     * Returns true when a home page click was used. The first matching target in reverse order
     * decides the result, except that a target whose action falls to the default branch lets the
     * search go on to the next one. If no target handles the click, the train preview and then the
     * station preview get a chance.
     */
    private boolean handleHomePageClick(double mouseX, double mouseY) {
        for (int i = homeClickTargets.size() - 1; i >= 0; i--) {
            HomeClickTarget target = homeClickTargets.get(i);
            if (!target.contains(mouseX, mouseY)) continue;
            switch (target.action) {
                case FILTER_TYPE -> {
                    // A null value clears the type filter. Changing the filter also drops any
                    // focused source and scrolls the left pane back to the top.
                    homeSourceTypeFilter = target.value != null ? target.value : "";
                    homeFocusedSourceId = "";
                    homeLeftScroll = 0;
                    return true;
                }
                case FOCUS_SOURCE -> {
                    String sourceId = target.value != null ? target.value : "";
                    // An id that is not in the registry still becomes the focused source but
                    // leaves the type filter unchanged.
                    SourceConfig clickedConfig = panel.getSourceRegistry().get(sourceId);
                    if (clickedConfig != null) {
                        String clickedType = normalizeSourceTypeLabel(clickedConfig.getSourceType());
                        // The left pane scroll is reset only when focusing this source switches to
                        // a different type, so refocusing within the current type keeps the scroll
                        // position.
                        if (!clickedType.equals(homeSourceTypeFilter)) {
                            homeLeftScroll = 0;
                        }
                        homeSourceTypeFilter = clickedType;
                    }
                    homeFocusedSourceId = sourceId;
                    return true;
                }
                case INSPECT_OUTPUT -> {
                    openHomeInspectOutput();
                    return true;
                }
                case TOGGLE_SOURCE -> {
                    toggleHomeSourceSelection(target.value);
                    return true;
                }
                case SET_PRIMARY_SOURCE -> {
                    setHomePrimarySource(target.value);
                    return true;
                }
                case CLEAR_PRIMARY_SOURCE -> {
                    clearHomePrimarySource();
                    return true;
                }
                case RENAME_SOURCE -> {
                    String renamingSourceId = target.value != null ? target.value : "";
                    SourceConfig renamingConfig = panel.getSourceRegistry().get(renamingSourceId);
                    if (renamingConfig != null) {
                        // The rename box opens 4 pixels below the bottom edge of the clicked
                        // target.
                        openSourceRename(renamingSourceId, renamingConfig, target.x, target.y + target.h + 4);
                        return true;
                    }
                    // A rename target for a source that is gone ends the whole click as unhandled;
                    // the previews are not tried.
                    return false;
                }
                case TOGGLE_CHANNEL -> {
                    toggleHomeChannelSelection(target.value);
                    return true;
                }
                case SOLO_CHANNEL -> {
                    soloHomeChannel(target.value);
                    return true;
                }
                case SET_MODE -> {
                    // A target with no mode still uses up the click, so nothing underneath it
                    // reacts.
                    if (target.outputMode != null) {
                        setHomeOutputMode(target.outputMode);
                    }
                    return true;
                }
                case OPEN_INVENTORY_STATUS -> {
                    setPanelOutputGraphType(StatsDisplaySettings.GraphType.INVENTORY_STATUS);
                    return true;
                }
                case OPEN_FACTORY_STATUS -> {
                    setPanelOutputGraphType(StatsDisplaySettings.GraphType.FACTORY_STATUS);
                    return true;
                }
                case SET_GRAPH_TYPE -> {
                    if (target.graphType != null) {
                        setPanelOutputGraphType(target.graphType);
                    }
                    return true;
                }
                case SET_DASH_MAIN -> {
                    setHomeDashboardMainChannel(target.value);
                    return true;
                }
                case CYCLE_RANGE -> {
                    // Each cycle saves through applyPanelSettingsChange and then rebuilds the
                    // widgets so that the labels show the new value.
                    panel.getSettings().cycleTimeRange();
                    applyPanelSettingsChange();
                    rebuildWidgets();
                    return true;
                }
                case CYCLE_SPEED -> {
                    // When the current output does not support the option, the click is still
                    // treated as handled and does nothing.
                    if (homeCycleSupported()) cyclePanelCycleSpeed();
                    return true;
                }
                case TOGGLE_AUTO_SCALE -> {
                    if (homeAutoScaleSupported()) togglePanelAutoScale();
                    return true;
                }
                case CYCLE_THEME -> {
                    cyclePanelDisplayTheme();
                    return true;
                }
                case CYCLE_STYLE -> {
                    if (homeUsesInstrumentAppearance()) cyclePanelInstrumentStyle();
                    return true;
                }
                case CYCLE_DENSITY -> {
                    if (homeUsesInstrumentAppearance()) cyclePanelInstrumentDensity();
                    return true;
                }
                case CYCLE_EFFECT -> {
                    if (homeUsesInstrumentAppearance()) cyclePanelInstrumentEffect();
                    return true;
                }
                case TOGGLE_ANALOG_ZONES -> {
                    // Each analog toggle flips one boolean, then saves and rebuilds just like the
                    // range cycle.
                    panel.getSettings().setAnalogShowZones(!panel.getSettings().isAnalogShowZones());
                    applyPanelSettingsChange();
                    rebuildWidgets();
                    return true;
                }
                case TOGGLE_ANALOG_GLASS -> {
                    panel.getSettings().setAnalogShowGlass(!panel.getSettings().isAnalogShowGlass());
                    applyPanelSettingsChange();
                    rebuildWidgets();
                    return true;
                }
                case TOGGLE_ANALOG_RIVETS -> {
                    panel.getSettings().setAnalogShowRivets(!panel.getSettings().isAnalogShowRivets());
                    applyPanelSettingsChange();
                    rebuildWidgets();
                    return true;
                }
                case TOGGLE_PREDICTION -> {
                    togglePrediction();
                    return true;
                }
                case OPEN_SCANNER -> {
                    openScannerPopup();
                    return true;
                }
                case EXPORT_SUMMARY -> {
                    exportToClipboard(false);
                    return true;
                }
                case EXPORT_CSV -> {
                    exportToClipboard(true);
                    return true;
                }
                default -> {
                }
            }
        }
        // Both previews share one snapshot of the train data, so the two hit-tests see the same
        // lists.
        TrainMapData trainMapData = getTrainDashboardVisibleData();
        if (handleHomeTrainPreviewClick(mouseX, mouseY, trainMapData)) {
            return true;
        }
        if (handleHomeStationPreviewClick(mouseX, mouseY, trainMapData)) {
            return true;
        }
        return false;
    }

    /**
     * True only if the point is inside the preview and also inside the part of it that shows
     * within the left pane's visible band, from 30 pixels below the pane top to 6 pixels above its
     * bottom. Example: paneY 40 and paneH 200 give the band 70..234, so a preview at y 220 with
     * height 50 can only be hit from y 220 to 233.
     */
    private boolean isWithinHomePreview(double mouseX, double mouseY, int previewX, int previewY, int previewW, int previewH) {
        if (previewW <= 0 || previewH <= 0) return false;
        int leftPaneTop = homeLeftPaneY + 30;
        int leftPaneBottom = homeLeftPaneY + homeLeftPaneH - 6;
        int visibleTop = Math.max(previewY, leftPaneTop);
        int visibleBottom = Math.min(previewY + previewH, leftPaneBottom);
        if (visibleBottom <= visibleTop) return false;
        return mouseX >= previewX && mouseX < previewX + previewW && mouseY >= visibleTop && mouseY < visibleBottom;
    }

    private boolean handleHomeTrainPreviewClick(double mouseX, double mouseY, TrainMapData trainMapData) {
        if (trainMapData == null || trainMapData.isEmpty()) return false;
        if (!isWithinHomePreview(mouseX, mouseY, homeTrainPreviewX, homeTrainPreviewY, homeTrainPreviewW, homeTrainPreviewH)) {
            return false;
        }
        // Rows begin 28 pixels below the preview's top, below its header, and the row area ends 2
        // pixels above the preview's bottom.
        int contentY = homeTrainPreviewY + 28;
        int contentH = homeTrainPreviewH - 30;
        int leftPaneTop = homeLeftPaneY + 30;
        int leftPaneBottom = homeLeftPaneY + homeLeftPaneH - 6;
        int visibleTop = Math.max(contentY, leftPaneTop);
        int visibleBottom = Math.min(contentY + contentH, leftPaneBottom);
        if (mouseY < visibleTop || mouseY >= visibleBottom) return false;
        List<TrainMapData.TrainEntry> previewTrains = getHomePreviewTrains(trainMapData);
        // Row index is the pixel offset divided by the row height plus the scroll. Example:
        // contentY 128, mouseY 150 and scroll 2 give 22 / 16 = 1, then 1 + 2 = row 3. The offset
        // is never negative here because mouseY has already been checked against visibleTop.
        int relativeY = (int) ((mouseY - contentY) / HOME_PREVIEW_ROW_HEIGHT) + homeTrainPreviewScroll;
        if (relativeY < 0 || relativeY >= previewTrains.size()) return false;
        TrainMapData.TrainEntry train = previewTrains.get(relativeY);
        // When the train has no current station id, the station is looked up by name instead.
        openTrainPageSelection(train.id,
            train.currentStationId != null ? train.currentStationId : findTrainDashboardStationByName(trainMapData, train.currentStationName));
        return true;
    }

    private boolean handleHomeStationPreviewClick(double mouseX, double mouseY, TrainMapData trainMapData) {
        if (trainMapData == null || trainMapData.isEmpty()) return false;
        if (!isWithinHomePreview(mouseX, mouseY, homeStationPreviewX, homeStationPreviewY, homeStationPreviewW, homeStationPreviewH)) {
            return false;
        }
        int contentY = homeStationPreviewY + 28;
        int contentH = homeStationPreviewH - 30;
        int leftPaneTop = homeLeftPaneY + 30;
        int leftPaneBottom = homeLeftPaneY + homeLeftPaneH - 6;
        int visibleTop = Math.max(contentY, leftPaneTop);
        int visibleBottom = Math.min(contentY + contentH, leftPaneBottom);
        if (mouseY < visibleTop || mouseY >= visibleBottom) return false;
        List<TrainMapData.StationEntry> previewStations = getHomePreviewStations(trainMapData);
        int relativeY = (int) ((mouseY - contentY) / HOME_PREVIEW_ROW_HEIGHT) + homeStationPreviewScroll;
        if (relativeY < 0 || relativeY >= previewStations.size()) return false;
        TrainMapData.StationEntry station = previewStations.get(relativeY);
        // A station row opens the train page with no train selected.
        openTrainPageSelection(null, station.id);
        return true;
    }

    private boolean handleHomeTrainPreviewScroll(double mouseX, double mouseY, double scrollDelta, TrainMapData trainMapData) {
        if (scrollDelta == 0 || trainMapData == null || trainMapData.isEmpty()) return false;
        if (!isWithinHomePreview(mouseX, mouseY, homeTrainPreviewX, homeTrainPreviewY, homeTrainPreviewW, homeTrainPreviewH)) {
            return false;
        }
        // Example: a preview 94 pixels high shows (94 - 30) / 16 = 4 rows, so 10 trains allow a
        // scroll of at most 6.
        int visibleRows = Math.max(1, (homeTrainPreviewH - 30) / HOME_PREVIEW_ROW_HEIGHT);
        int maxScroll = Math.max(0, getHomePreviewTrains(trainMapData).size() - visibleRows);
        // Returns false when the list fits, so the wheel event falls through to scrolling the
        // surrounding pane.
        if (maxScroll <= 0) return false;
        // A positive wheel delta moves one row toward the top; the size of the delta is ignored.
        int delta = scrollDelta > 0 ? -1 : 1;
        homeTrainPreviewScroll = Math.max(0, Math.min(homeTrainPreviewScroll + delta, maxScroll));
        return true;
    }

    private boolean handleHomeStationPreviewScroll(double mouseX, double mouseY, double scrollDelta, TrainMapData trainMapData) {
        if (scrollDelta == 0 || trainMapData == null || trainMapData.isEmpty()) return false;
        if (!isWithinHomePreview(mouseX, mouseY, homeStationPreviewX, homeStationPreviewY, homeStationPreviewW, homeStationPreviewH)) {
            return false;
        }
        int visibleRows = Math.max(1, (homeStationPreviewH - 30) / HOME_PREVIEW_ROW_HEIGHT);
        int maxScroll = Math.max(0, getHomePreviewStations(trainMapData).size() - visibleRows);
        if (maxScroll <= 0) return false;
        int delta = scrollDelta > 0 ? -1 : 1;
        homeStationPreviewScroll = Math.max(0, Math.min(homeStationPreviewScroll + delta, maxScroll));
        return true;
    }

    /**
     * The previews are checked before the panes because they sit inside the left pane; a preview
     * that can scroll takes the wheel event first.
     */
    private boolean handleHomePageScroll(double mouseX, double mouseY, double scrollDelta) {
        if (scrollDelta == 0) return false;
        TrainMapData trainMapData = getTrainDashboardVisibleData();
        if (handleHomeTrainPreviewScroll(mouseX, mouseY, scrollDelta, trainMapData)) return true;
        if (handleHomeStationPreviewScroll(mouseX, mouseY, scrollDelta, trainMapData)) return true;
        int delta = scrollDelta > 0 ? -18 : 18;
        if (mouseX >= homeLeftPaneX && mouseX < homeLeftPaneX + homeLeftPaneW
                && mouseY >= homeLeftPaneY && mouseY < homeLeftPaneY + homeLeftPaneH) {
            // The visible height is the pane height minus 36. Example: content 300 in a pane 200
            // high gives a maximum scroll of 300 - 164 = 136 pixels.
            int maxScroll = Math.max(0, homeLeftContentHeight - Math.max(1, homeLeftPaneH - 36));
            // A pane that cannot scroll returns false straight away without checking the other
            // pane.
            if (maxScroll <= 0) return false;
            homeLeftScroll = Math.max(0, Math.min(homeLeftScroll + delta, maxScroll));
            return true;
        }
        if (mouseX >= homeRightPaneX && mouseX < homeRightPaneX + homeRightPaneW
                && mouseY >= homeRightPaneY && mouseY < homeRightPaneY + homeRightPaneH) {
            int maxScroll = Math.max(0, homeRightContentHeight - Math.max(1, homeRightPaneH - 36));
            if (maxScroll <= 0) return false;
            homeRightScroll = Math.max(0, Math.min(homeRightScroll + delta, maxScroll));
            return true;
        }
        return false;
    }

    /**
     * Picks the number of decimals from the axis range so that neighbouring ticks stay distinct.
     * From a range of 100 upward, values of 1000 or more switch to k or M units, with decimals set
     * by range divided by the value's size. Example: val 1,234,567 with range 5,000 gives a ratio
     * near 0.004, below 0.01, so the label is 1.235M. String.format uses the default locale, so
     * the decimal separator follows it.
     */
    private String formatYAxis(float val, float range) {
        if (range < 0.01f) return String.format("%.4f", val);
        if (range < 0.1f) return String.format("%.3f", val);
        if (range < 1f) return String.format("%.2f", val);
        if (range < 10f) return String.format("%.1f", val);
        if (range < 100f) return String.format("%.0f", val);
        // 100+: check if we have enough decimal precision
        float absVal = Math.abs(val);
        float rangeVsVal = range / Math.max(absVal, 1f);
        // If range << value, use big unit labels with decimals
        if (absVal >= 1_000_000f) {
            if (rangeVsVal < 0.01f) return String.format("%.3fM", val/1_000_000f);
            if (rangeVsVal < 0.1f) return String.format("%.2fM", val/1_000_000f);
            return String.format("%.1fM", val/1_000_000f);
        }
        // Values under 1000 print as whole numbers once the range is 100 or more.
        if (absVal < 1_000f) return String.format("%.0f", val);
        if (rangeVsVal < 0.01f) return String.format("%.2fk", val/1_000f);
        if (rangeVsVal < 0.1f) return String.format("%.1fk", val/1_000f);
        return String.format("%.0fk", val/1_000f);
    }

    /**
     * Multiplies R, G and B by factor, truncating and capping each at 255; alpha is kept. Example:
     * a channel of 128 with factor 1.5 becomes 192.
     */
    private static int brighten(int argb, float factor) {
        int a = (argb >> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return (a << 24) | (Math.min(255, (int)(r * factor)) << 16) | (Math.min(255, (int)(g * factor)) << 8) | Math.min(255, (int)(b * factor));
    }

    /**
     * Has no code of its own: it hands the factor straight to brighten, so callers pass a factor
     * below 1 to get a darker colour.
     */
    private static int darken(int argb, float factor) { return brighten(argb, factor); }

    /**
     * Forces full alpha and keeps the RGB bits.
     */
    private static int opaque(int argb) { return 0xFF000000 | (argb & 0x00FFFFFF); }

    /**
     * Blends all four channels, alpha included, with t clamped to 0..1 and each result truncated.
     * Example: channel values 0 and 255 at t 0.5 give 127.
     */
    private static int lerpColor(int c1, int c2, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int a = (int)(((c1>>24)&0xFF)*(1-t) + ((c2>>24)&0xFF)*t);
        int r = (int)(((c1>>16)&0xFF)*(1-t) + ((c2>>16)&0xFF)*t);
        int g = (int)(((c1>>8)&0xFF)*(1-t) + ((c2>>8)&0xFF)*t);
        int b = (int)((c1&0xFF)*(1-t) + (c2&0xFF)*t);
        return (a<<24)|(r<<16)|(g<<8)|b;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key 257 confirms the popup. Key 256 cancels it and clears the editing id so the next
        // popup starts as a new annotation. Other keys go to the label box only when it has focus,
        // and otherwise continue to the handlers below.
        if (annotationInputOpen) {
            if (keyCode == 257) { confirmAnnotation(); return true; }
            if (keyCode == 256) { annotationInputOpen = false; annotateMode = false; editingAnnotationId = null; rebuildWidgets(); return true; }
            if (annotationLabelInput != null && annotationLabelInput.isFocused())
                return annotationLabelInput.keyPressed(keyCode, scanCode, modifiers);
        }
        // Handle EditBox first - they need Enter and other keys
        if (keyCode != 256) {
            if (sourceRenameInput != null && sourceRenameInput.isFocused()) {
                // In each focused box, key 257 applies the value instead of going to the box.
                if (keyCode == 257) { applySourceRename(); return true; }
                return sourceRenameInput.keyPressed(keyCode, scanCode, modifiers);
            }
            if (redstoneThresholdInput != null && redstoneThresholdInput.isFocused()) {
                if (keyCode == 257) { applyRedstoneThreshold(); return true; }
                return redstoneThresholdInput.keyPressed(keyCode, scanCode, modifiers);
            }
            if (manualYAxisMinInput != null && manualYAxisMinInput.isFocused()) {
                if (keyCode == 257) { applyManualYAxisInputs(); return true; }
                return manualYAxisMinInput.keyPressed(keyCode, scanCode, modifiers);
            }
            if (manualYAxisMaxInput != null && manualYAxisMaxInput.isFocused()) {
                if (keyCode == 257) { applyManualYAxisInputs(); return true; }
                return manualYAxisMaxInput.keyPressed(keyCode, scanCode, modifiers);
            }
        }
        
        if (keyCode == 256) {
            // Closing the rename popup with key 256 still applies the typed name. Only when no
            // popup is open and no channels are pinned does the key reach the base screen.
            if (sourceRenameOpen) { applySourceRename(); return true; }
            if (redstoneConfigOpen) { applyRedstoneThreshold(); redstoneConfigOpen = false; redstoneValueInput = ""; rebuildWidgets(); return true; }
            if (!pinnedChannels.isEmpty()) { pinnedChannels.clear(); return true; }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // The first focused box in this fixed order gets the character; the label box is checked
        // even when the annotation popup is closed.
        if (annotationLabelInput != null && annotationLabelInput.isFocused())
            return annotationLabelInput.charTyped(codePoint, modifiers);
        if (sourceRenameInput != null && sourceRenameInput.isFocused())
            return sourceRenameInput.charTyped(codePoint, modifiers);
        if (redstoneThresholdInput != null && redstoneThresholdInput.isFocused())
            return redstoneThresholdInput.charTyped(codePoint, modifiers);
        if (manualYAxisMinInput != null && manualYAxisMinInput.isFocused())
            return manualYAxisMinInput.charTyped(codePoint, modifiers);
        if (manualYAxisMaxInput != null && manualYAxisMaxInput.isFocused())
            return manualYAxisMaxInput.charTyped(codePoint, modifiers);
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    // ===== DRAWING/ANNOTATION METHODS =====

    private void handleAnnotationClick(double mx, double my) {
        // The click needs the selected channel's store with at least two samples; otherwise it
        // does nothing.
        List<StatsDisplayPanelBE.DataChannel> channels = getFilteredChannels();
        if (channels.isEmpty()) return;
        TimeSeriesStore store = selectedTab >= 0 && selectedTab < channels.size()
            ? channels.get(selectedTab).getStore() : channels.get(0).getStore();
        if (store.getSampleCount() < 2) return;

        // Check if clicking an existing annotation marker
        Annotation clicked = findAnnotationAtPixel((int) mx);
        if (clicked != null) {
            // Double-click detection: open the existing annotation for editing
            long now = System.currentTimeMillis();
            // A second click on the same marker within 500 ms opens it for editing. The stored id
            // is then cleared so that a third click starts a new pair instead of reopening the
            // popup.
            if (lastAnnotationClickId != null && lastAnnotationClickId.equals(clicked.getId()) && (now - lastAnnotationClickTime) < 500) {
                editingAnnotationId = clicked.getId();
                annotationInputOpen = true;
                annotationInputX = (int) mx;
                annotationInputY = (int) my;
                selectedAnnotationColor = clicked.getColor();
                // The label is set after the rebuild, so it goes into whatever box the rebuild
                // leaves in annotationLabelInput.
                rebuildWidgets();
                if (annotationLabelInput != null) annotationLabelInput.setValue(clicked.getLabel());
                lastAnnotationClickId = null;
                return;
            }
            // A single click on a marker only records it and never creates a new annotation at
            // that spot.
            lastAnnotationClickId = clicked.getId();
            lastAnnotationClickTime = now;
            return;
        }

        // Calculate tick at click position
        double xRatio = Math.max(0, Math.min(1, (mx - graphLeft) / graphWidth));
        long lastTick = store.getLastSampleTick();
        long firstTick = store.getOldestSampleTick();

        // A store with no recorded tick falls back to the level's game time, or to 0 when there is
        // no level.
        if (lastTick <= 0) lastTick = panel.getLevel() != null ? panel.getLevel().getGameTime() : 0;
        // Without an oldest tick, the start is estimated by going back (sample count - 1)
        // intervals from lastTick. Example: lastTick 12000, 61 samples and a 20-tick interval give
        // 10800.
        if (firstTick <= 0) firstTick = lastTick - (long)((timeScale > 0 ? store.getDataForTimeScale(timeScale).length : store.getData().length) - 1) * store.getSampleIntervalTicks();

        // Linear interpolation across the span. Example: with 10800..12000, a click at a ratio of
        // 0.25 gives tick 11100.
        long tick = firstTick + (long)(xRatio * (lastTick - firstTick));

        // Open text input popup at click position (no editingAnnotationId = new annotation)
        openAnnotationInput((int)mx, (int)my, tick);
    }

    /**
     * Opens the label popup for a new annotation at the given pixel position and tick; the null
     * editing id marks it as new when it is confirmed.
     */
    private void openAnnotationInput(int x, int y, long tick) {
        pendingAnnotationTick = tick;
        annotationInputX = x;
        annotationInputY = y;
        selectedAnnotationColor = panel.getSettings().getCustomAccentColor();
        // An accent colour of 0 is treated as unset and replaced by the first preset.
        if (selectedAnnotationColor == 0) {
            selectedAnnotationColor = ANNOTATION_COLOR_PRESETS[0];
        }
        annotationInputOpen = true;
        editingAnnotationId = null;
        rebuildWidgets();
    }

}
