/*
 * Renders the client-side home page of a stats display panel as two side-by-side panes. The left
 * pane browses sources filtered to one source type. The right pane edits the panel's output: mode,
 * bound sources, the focused source's binding and channels, behavior, appearance and actions. Each
 * render recomputes the layout from the graph rectangle and writes pane and preview rectangles
 * into fields. It also rebuilds homeClickTargets, so hit data always matches the frame just drawn.
 * Scroll offsets are clamped against the previous frame's content heights before drawing, then
 * clamped again once the new heights are known.
 */
package com.alsator.client;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.train.TrainMapData;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-only screen; every layout field below is rewritten on each home-page render rather than
 * kept from construction.
 */
@OnlyIn(Dist.CLIENT)
public class StatsDisplayScreen extends Screen {

    /**
     * Indexed by a source's position in the filtered list modulo its length, so it must hold at
     * least one color or the modulo throws ArithmeticException.
     */
    private static final int[] CHANNEL_COLORS;

    /**
     * Supplies the display settings and the multiblock width and height that decide whether the
     * explicit dashboard mode is offered.
     */
    private final StatsDisplayPanelBE panel;

    // Main content area
    private int graphLeft, graphTop, graphWidth, graphHeight;

    // Color palette
    private int TEXT, DIM, ACCENT, WARN;
    /**
     * Compared with each source type to highlight its filter button; isEmpty is called on it while
     * drawing, so it must not be null when the page renders.
     */
    private String homeSourceTypeFilter;
    /**
     * Key of the source whose details fill the right pane; looked up in the source map, so an id
     * missing from the map shows the "none" state.
     */
    private String homeFocusedSourceId;
    /**
     * Pixel offsets subtracted from every row's y inside a pane, kept in the range 0 to content
     * height minus viewport height.
     */
    private int homeLeftScroll;
    private int homeRightScroll;
    /**
     * Total content heights measured by the last render; the next frame clamps its scroll against
     * these before it has measured anything new.
     */
    private int homeLeftContentHeight;
    private int homeRightContentHeight;
    /**
     * Full pane bounds from the last render, header included; the scissored content viewports
     * inside them are smaller and are not stored.
     */
    private int homeLeftPaneX, homeLeftPaneY, homeLeftPaneW, homeLeftPaneH;
    private int homeRightPaneX, homeRightPaneY, homeRightPaneW, homeRightPaneH;
    /**
     * Screen rectangles of the train and station previews, already shifted by the left scroll; all
     * four values stay zero on any frame where the previews are not drawn.
     */
    private int homeTrainPreviewX, homeTrainPreviewY, homeTrainPreviewW, homeTrainPreviewH;
    private int homeStationPreviewX, homeStationPreviewY, homeStationPreviewW, homeStationPreviewH;
    /**
     * Cleared at the start of every home render and refilled only for rows drawn that frame, so it
     * never describes an older layout.
     */
    private final List<HomeClickTarget> homeClickTargets;

    /**
     * Output modes offered on the home page; each constant carries the text used on its mode
     * button and in the right pane's header.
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
     * Draws the whole home page for one frame. Each pane accumulates a running offset (leftY or
     * rightY) from 0. Every element is placed at content top + offset − scroll, then the offset
     * grows by the element height plus a gap. The final offset becomes that pane's content height,
     * which drives scroll clamping and the scrollbar. The viewport top and bottom are passed to
     * every helper so off-screen elements can be skipped.
     */
    private void renderHomePage(GuiGraphics g, LinkedHashMap<String, SourceConfig> sources, int mx, int my) {
        // Runs first so the type filter and focused id are settled before any list below is
        // derived from them.
        normalizeHomeSelection(sources);
        // Targets from the previous frame are dropped before any row can add a new one.
        homeClickTargets.clear();

        int x = graphLeft;
        int y = graphTop;
        int w = graphWidth;
        int h = graphHeight;

        // Left width is two fifths of the area clamped to 230–300, e.g. w = 600 gives 240. If that
        // leaves under 180 px for the right pane, it falls back to half the width but at least
        // 210. For example, w = 380 first gives 230, but 380 − 180 = 200 is smaller, so the left
        // pane gets max(210, 186) = 210.
        int leftW = Math.max(230, Math.min(300, w * 2 / 5));
        if (leftW > w - 180) {
            leftW = Math.max(210, w / 2 - 4);
        }
        // An 8 px gap separates the panes, so the right pane takes whatever width remains, e.g.
        // 380 − 210 − 8 = 162.
        int rightX = x + leftW + 8;
        int rightW = w - leftW - 8;

        // Content sits 6 px inside the pane and below a 28 px header plus 2 px. Width loses 12 px
        // of margins and 4 px more that the scrollbar at the pane's right edge uses.
        int leftContentX = x + 6;
        int leftContentY = y + 28 + 2;
        int leftContentW = leftW - 12 - 4;
        int leftContentH = h - 28 - 8;

        int rightContentX = rightX + 6;
        int rightContentY = y + 28 + 2;
        int rightContentW = rightW - 12 - 4;
        int rightContentH = h - 28 - 8;

        homeLeftPaneX = x;
        homeLeftPaneY = y;
        homeLeftPaneW = leftW;
        homeLeftPaneH = h;
        homeRightPaneX = rightX;
        homeRightPaneY = y;
        homeRightPaneW = rightW;
        homeRightPaneH = h;

        // Clamped before drawing so a pane that shrank since the last frame (such as a new filter)
        // does not open scrolled past its end; the min uses last frame's height.
        homeLeftScroll = Math.max(0, Math.min(homeLeftScroll, Math.max(0, homeLeftContentHeight - leftContentH)));
        homeRightScroll = Math.max(0, Math.min(homeRightScroll, Math.max(0, homeRightContentHeight - rightContentH)));

        List<String> sourceTypes = getHomeSourceTypes(sources);
        LinkedHashMap<String, Integer> typeCounts = getHomeSourceTypeCounts(sources);
        List<Map.Entry<String, SourceConfig>> typeSources = getHomeFilteredSources(sources);
        List<Map.Entry<String, SourceConfig>> selected = getHomeSelectedSources(sources);
        StatsDisplaySettings settings = panel.getSettings();
        HomeOutputMode mode = getHomeOutputMode();
        // Zeroed every frame so a frame without train data leaves an empty rectangle instead of
        // last frame's position.
        homeTrainPreviewX = 0;
        homeTrainPreviewY = 0;
        homeTrainPreviewW = 0;
        homeTrainPreviewH = 0;
        homeStationPreviewX = 0;
        homeStationPreviewY = 0;
        homeStationPreviewW = 0;
        homeStationPreviewH = 0;

        // The source count covers all selected sources, while the type count covers only those
        // inside the current filter; the header and the Sources subtitle use them respectively.
        int activeSourceCount = selected.size();
        int activeTypeCount = countHomeSelectedSources(typeSources);
        int activeChannelCount = getHomeSelectedChannelCount();
        SourceConfig focused = sources.get(homeFocusedSourceId);
        List<StatsDisplayPanelBE.DataChannel> focusedChannels = getHomeSourceChannels(homeFocusedSourceId, true);
        String primaryId = settings.getPreferredSourceId();
        // May be null or empty; the Train Snapshot section checks both before drawing previews.
        TrainMapData trainPreview = getTrainDashboardVisibleData();

        // Pane backgrounds and borders are drawn outside the scissor, so they cover the header as
        // well as the content.
        g.fill(x, y, x + leftW, y + h, 0xFF0D0D20);
        drawGUIBorder(g, x, y, leftW, h, 0xFF2A2A44);
        g.fill(rightX, y, rightX + rightW, y + h, 0xFF111125);
        drawGUIBorder(g, rightX, y, rightW, h, 0xFF2A2A44);

        g.drawString(font, "§lSource Browser", x + 6, y + 6, ACCENT);
        // With no filter the subtitle prompts for a family; otherwise it shows the family name and
        // how many sources match it.
        g.drawString(font, truncate(homeSourceTypeFilter.isEmpty() ? "Pick a source family" : homeSourceTypeFilter + " • " + typeSources.size() + " sources", leftW - 12),
                x + 6, y + 17, DIM);

        g.drawString(font, "§lOutput Editor", rightX + 6, y + 6, ACCENT);
        g.drawString(font, truncate(mode.label + " • " + activeSourceCount + " sources • " + activeChannelCount + " channels", rightW - 12),
                rightX + 6, y + 17, DIM);

        // Everything drawn until disableScissor is clipped to the left content viewport, so rows
        // scrolled partly out of view are cut at its edges.
        g.enableScissor(leftContentX, leftContentY, leftContentX + leftContentW, leftContentY + leftContentH);
        int leftY = 0;
        // The setup card returns its own height, which is added with an 8 px gap so the next
        // section starts below it.
        leftY += renderHomeSetupCard(g, leftContentX, leftContentY + leftY - homeLeftScroll, leftContentW, leftContentY, leftContentY + leftContentH, sources, selected) + 8;

        renderHomeSectionTitle(g, leftContentX, leftContentY + leftY - homeLeftScroll, leftContentW, "Source Type", "Only one source family is visible here", leftContentY, leftContentY + leftContentH);
        leftY += 24;
        int btnX = 0;
        int btnY = leftY;
        // Type buttons flow left to right: width is label width + 18, at least 56, at most the
        // pane width. A button that would overflow wraps to a new row 20 px lower, unless it is
        // already first in its row. With width 214 and three 80 px buttons, they sit at x = 0 and
        // 84, and the third wraps because 168 + 80 > 214.
        for (String sourceType : sourceTypes) {
            int typeCount = typeCounts.getOrDefault(sourceType, 0);
            String label = sourceType + " " + typeCount;
            int btnW = Math.min(leftContentW, Math.max(56, font.width(label) + 18));
            if (btnX > 0 && btnX + btnW > leftContentW) {
                btnX = 0;
                btnY += 20;
            }
            renderHomeButton(g, leftContentX + btnX, leftContentY + btnY - homeLeftScroll, btnW, 16, label, true, sourceType.equals(homeSourceTypeFilter), mx, my, leftContentY, leftContentY + leftContentH, HomeClickAction.FILTER_TYPE, sourceType, null, null);
            btnX += btnW + 4;
        }
        // Moves past the last button row (16 px plus an 8 px gap); with no types at all this still
        // reserves 24 px below the title.
        leftY = btnY + 24;

        renderHomeSectionTitle(g, leftContentX, leftContentY + leftY - homeLeftScroll, leftContentW, "Sources", typeSources.isEmpty() ? "No sources in this family yet" : activeTypeCount + " bound in this family", leftContentY, leftContentY + leftContentH);
        leftY += 24;

        if (typeSources.isEmpty()) {
            // Text is drawn only when its roughly 10 px line overlaps the viewport, but the offset
            // still advances so content height stays correct.
            if (leftContentY + leftY - homeLeftScroll + 10 > leftContentY && leftContentY + leftY - homeLeftScroll < leftContentY + leftContentH) {
                g.drawString(font, "Connect matching sources to populate this browser.", leftContentX, leftContentY + leftY - homeLeftScroll, DIM);
            }
            leftY += 14;
        } else {
            int sourceIndex = 0;
            for (var entry : typeSources) {
                String sourceId = entry.getKey();
                SourceConfig source = entry.getValue();
                // Screen y of this row after scrolling; used for drawing, hover testing and the
                // click target.
                int rowY = leftContentY + leftY - homeLeftScroll;
                boolean focusedRow = sourceId.equals(homeFocusedSourceId);
                boolean selectedRow = isHomeSourceSelected(sourceId);
                boolean liveRow = isSourceLive(sourceId);
                hasSnapshotFallbackForSource(sourceId);
                // Focus color wins over hover; hover is tested against the full 34 px row
                // rectangle.
                int bg = focusedRow ? 0xFF202020 : (mx >= leftContentX && mx < leftContentX + leftContentW && my >= rowY && my < rowY + 34) ? 0xFF1B1B73 : 0xFF161616;
                // Only rows overlapping the viewport are drawn and registered as click targets;
                // rows outside it still add their height below.
                if (rowY + 34 > leftContentY && rowY < leftContentY + leftContentH) {
                    g.fill(leftContentX, rowY, leftContentX + leftContentW, rowY + 34, bg);
                    drawGUIBorder(g, leftContentX, rowY, leftContentW, 34, focusedRow ? ACCENT : 0xFF334466);
                    // The 3 px stripe cycles the palette by position for live sources and uses the
                    // warning color otherwise, so the same source can change color when the filter
                    // changes.
                    g.fill(leftContentX + 4, rowY + 4, leftContentX + 7, rowY + 34 - 4,
                            liveRow ? CHANNEL_COLORS[sourceIndex % CHANNEL_COLORS.length] : WARN);
                    // Title is truncated 92 px short of the row width while the summary line gets
                    // width − 18, because both start 12 px in.
                    g.drawString(font, truncate(source.getDisplayLabel(), leftContentW - 92), leftContentX + 12, rowY + 4, liveRow ? TEXT : DIM);
                    String status = describeHomeSourceState(sourceId, selectedRow);
                    if (sourceId.equals(primaryId)) {
                        status += " • Primary";
                    }
                    g.drawString(font, truncate(buildHomeSourceSummary(sourceId, getHomeSourceChannels(sourceId, false)) + " • " + status, leftContentW - 18),
                            leftContentX + 12, rowY + 17, DIM);
                    // Registers the whole row as a focus target, passing the viewport top and
                    // bottom along with the row rectangle.
                    addHomeClickTarget(HomeClickAction.FOCUS_SOURCE, leftContentX, rowY, leftContentW, 34, leftContentY, leftContentY + leftContentH, sourceId, null, null);
                }
                // 34 px row plus a 4 px gap.
                leftY += 38;
                sourceIndex++;
            }
        }
        // The train section exists only when a train source page is available; it then shows
        // either both previews or a single placeholder line.
        if (hasTrainSourcePage()) {
            leftY += 6;
            renderHomeSectionTitle(g, leftContentX, leftContentY + leftY - homeLeftScroll, leftContentW, "Train Snapshot", "Click a row to jump into the full train page", leftContentY, leftContentY + leftContentH);
            leftY += 24;
            if (trainPreview != null && !trainPreview.isEmpty()) {
                // Preview rectangles are stored in scrolled screen coordinates each frame; both
                // previews are a fixed 94 px tall.
                homeTrainPreviewX = leftContentX;
                homeTrainPreviewY = leftContentY + leftY - homeLeftScroll;
                homeTrainPreviewW = leftContentW;
                homeTrainPreviewH = 94;
                renderHomeTrainPreview(g, trainPreview, homeTrainPreviewX, homeTrainPreviewY, homeTrainPreviewW, homeTrainPreviewH, mx, my);
                leftY += homeTrainPreviewH + 8;

                // The station preview is shown only alongside the train preview, since both draw
                // from the same trainPreview data.
                renderHomeSectionTitle(g, leftContentX, leftContentY + leftY - homeLeftScroll, leftContentW, "Station Snapshot", "Home keeps the short rail overview on the left", leftContentY, leftContentY + leftContentH);
                leftY += 24;
                homeStationPreviewX = leftContentX;
                homeStationPreviewY = leftContentY + leftY - homeLeftScroll;
                homeStationPreviewW = leftContentW;
                homeStationPreviewH = 94;
                renderHomeStationPreview(g, trainPreview, homeStationPreviewX, homeStationPreviewY, homeStationPreviewW, homeStationPreviewH, mx, my);
                leftY += homeStationPreviewH + 6;
            } else {
                int rowY = leftContentY + leftY - homeLeftScroll;
                if (rowY + 10 > leftContentY && rowY < leftContentY + leftContentH) {
                    g.drawString(font, "Train data is not available yet.", leftContentX, rowY, DIM);
                }
                leftY += 14;
            }
        }
        leftY += 6;
        // Measured after the last element, so the next frame's first clamp and the scrollbar below
        // both use this frame's real height.
        homeLeftContentHeight = leftY;
        g.disableScissor();
        // Second clamp with the new height, so the scrollbar drawn next and the next frame never
        // show an offset beyond the content.
        homeLeftScroll = Math.max(0, Math.min(homeLeftScroll, Math.max(0, homeLeftContentHeight - leftContentH)));
        // Drawn after the scissor is released, 5 px in from the pane's right edge, inside the 4 px
        // reserved from the content width.
        renderHomePaneScrollbar(g, x + leftW - 5, leftContentY, leftContentH, leftContentH, homeLeftContentHeight, homeLeftScroll);

        g.enableScissor(rightContentX, rightContentY, rightContentX + rightContentW, rightContentY + rightContentH);
        int rightY = 0;
        // The 38 px header card scrolls with the pane like every other element.
        int rightHeaderY = rightContentY + rightY - homeRightScroll;
        if (rightHeaderY + 38 > rightContentY && rightHeaderY < rightContentY + rightContentH) {
            g.fill(rightContentX, rightHeaderY, rightContentX + rightContentW, rightHeaderY + 38, 0xFF181818);
            drawGUIBorder(g, rightContentX, rightHeaderY, rightContentW, 38, 0xFF334466);
            g.drawString(font, truncate("Editing output: " + mode.label, rightContentW - 12), rightContentX + 6, rightHeaderY + 5, TEXT);
            String outputSummary = focused != null ? "Focused source: " + focused.getDisplayLabel() : "Focused source: none";
            g.drawString(font, truncate(outputSummary, rightContentW - 12), rightContentX + 6, rightHeaderY + 18, DIM);
        }
        rightY += 44;

        // Spans the full width; its availability and label come from helper checks on the current
        // output.
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16,
                homeInspectOutputLabel(),
                canInspectHomeOutput(), false, mx, my, rightContentY, rightContentY + rightContentH,
                HomeClickAction.INSPECT_OUTPUT, "", null, null);
        rightY += 20;
        if (rightContentY + rightY - homeRightScroll + 10 > rightContentY && rightContentY + rightY - homeRightScroll < rightContentY + rightContentH) {
            g.drawString(font, truncate(homeInspectOutputHint(), rightContentW), rightContentX, rightContentY + rightY - homeRightScroll, DIM);
        }
        rightY += 18;

        renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Mode", "Pick the output behavior first", rightContentY, rightContentY + rightContentH);
        rightY += 24;
        // Two buttons share a row with a 4 px gap. For a width of 200, each is 98 px and the
        // second starts at x + 102.
        int halfW = (rightContentW - 4) / 2;
        // The current graph type is first normalised as it would be in DASHBOARD mode, then
        // checked against the multiblock size. The result only sets the Dashboard button's
        // availability flag, while the other mode buttons always pass true.
        boolean dashboardReady = StatsDisplaySettings.canUseExplicitDashboard(
                StatsDisplaySettings.normalizeGraphForDisplayMode(settings.getGraphType(), StatsDisplaySettings.DisplayMode.DASHBOARD, hasTrainSourcePage()),
                panel.getMultiblockWidth(),
                panel.getMultiblockHeight());
        // In these calls the first flag after the label takes availability checks and the second
        // compares against the current value, which marks the active choice.
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, HomeOutputMode.SINGLE.label, true, mode == HomeOutputMode.SINGLE, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_MODE, null, HomeOutputMode.SINGLE, null);
        renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16, HomeOutputMode.DASHBOARD.label, dashboardReady, mode == HomeOutputMode.DASHBOARD, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_MODE, null, HomeOutputMode.DASHBOARD, null);
        rightY += 20;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, HomeOutputMode.AUTO_DASHBOARD.label, true, mode == HomeOutputMode.AUTO_DASHBOARD, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_MODE, null, HomeOutputMode.AUTO_DASHBOARD, null);
        renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16, HomeOutputMode.SPECIALIZED.label, true, mode == HomeOutputMode.SPECIALIZED, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_MODE, null, HomeOutputMode.SPECIALIZED, null);
        rightY += 20;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, HomeOutputMode.AERO.label, true, mode == HomeOutputMode.AERO, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_MODE, null, HomeOutputMode.AERO, null);
        rightY += 20;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, HomeOutputMode.AEROLINE.label, true, mode == HomeOutputMode.AEROLINE, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_MODE, null, HomeOutputMode.AEROLINE, null);
        rightY += 20;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, HomeOutputMode.ANALOG.label, true, mode == HomeOutputMode.ANALOG, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_MODE, null, HomeOutputMode.ANALOG, null);
        rightY += 22;
        // These two buttons are highlighted when the panel's graph type already matches, but they
        // fire their own open actions instead of SET_GRAPH_TYPE.
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, "Inventory Status", true,
                settings.getGraphType() == StatsDisplaySettings.GraphType.INVENTORY_STATUS, mx, my, rightContentY, rightContentY + rightContentH,
                HomeClickAction.OPEN_INVENTORY_STATUS, "", null, null);
        renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16, "Factory Status", true,
                settings.getGraphType() == StatsDisplaySettings.GraphType.FACTORY_STATUS, mx, my, rightContentY, rightContentY + rightContentH,
                HomeClickAction.OPEN_FACTORY_STATUS, "", null, null);
        rightY += 20;
        // Both branches advance 22 px so the layout below does not shift when the train link
        // appears or disappears.
        if (hasTrainSourcePage()) {
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, "Train Map", true,
                    settings.getGraphType() == StatsDisplaySettings.GraphType.TRAIN_MAP, mx, my, rightContentY, rightContentY + rightContentH,
                    HomeClickAction.SET_GRAPH_TYPE, "", null, StatsDisplaySettings.GraphType.TRAIN_MAP);
            rightY += 22;
        } else {
            // A disabled row with a null action, shown only to explain why Train Map is missing.
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, "Train Map: needs Train Station link",
                    false, false, mx, my, rightContentY, rightContentY + rightContentH, null, "", null, null);
            rightY += 22;
        }

        renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Bound Sources", selected.isEmpty() ? "Nothing feeds the panel yet" : "These sources are currently in play", rightContentY, rightContentY + rightContentH);
        rightY += 24;
        // Rows list only selected sources, in the order getHomeSelectedSources returns them.
        if (selected.isEmpty()) {
            if (rightContentY + rightY - homeRightScroll + 10 > rightContentY && rightContentY + rightY - homeRightScroll < rightContentY + rightContentH) {
                g.drawString(font, "Add a source below to populate the live binding list.", rightContentX, rightContentY + rightY - homeRightScroll, DIM);
            }
            rightY += 14;
        } else {
            for (var entry : selected) {
                String sourceId = entry.getKey();
                SourceConfig source = entry.getValue();
                // The primary source is marked with a prefix, followed by its normalised type
                // label and display name.
                String rowLabel = (sourceId.equals(primaryId) ? "Primary • " : "") + normalizeSourceTypeLabel(source.getSourceType()) + " • " + source.getDisplayLabel();
                // Clicking a bound row focuses that source, the same action as the left-pane
                // cards.
                renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, rowLabel, true, sourceId.equals(homeFocusedSourceId), mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.FOCUS_SOURCE, sourceId, null, null);
                rightY += 20;
            }
        }

        renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Source Binding", focused != null ? "The right pane owns the live output binding" : "Focus a source on the left first", rightContentY, rightContentY + rightContentH);
        rightY += 24;
        // With no focused source the binding controls are replaced by a hint, which also avoids
        // calling equals on the focused id below.
        if (focused == null) {
            if (rightContentY + rightY - homeRightScroll + 10 > rightContentY && rightContentY + rightY - homeRightScroll < rightContentY + rightContentH) {
                g.drawString(font, "Pick a source card on the left to edit binding.", rightContentX, rightContentY + rightY - homeRightScroll, DIM);
            }
            rightY += 14;
        } else {
            boolean liveFocused = isSourceLive(homeFocusedSourceId);
            boolean selectedFocused = isHomeSourceSelected(homeFocusedSourceId);
            // Label order: a selected source offers Remove, a live one offers Add, anything else
            // shows Snapshot Only. Availability is live OR selected, so a selected source that
            // lost its live link can still be removed.
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, selectedFocused ? "Remove Source" : (liveFocused ? "Add Source" : "Snapshot Only"), liveFocused || selectedFocused, selectedFocused, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.TOGGLE_SOURCE, homeFocusedSourceId, null, null);
            // Becoming primary requires a live link; the button is highlighted when the focused
            // source already is primary.
            renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16,
                    liveFocused ? (homeFocusedSourceId.equals(primaryId) ? "Primary Source" : "Use as Primary") : "Needs Live Link",
                    liveFocused, homeFocusedSourceId.equals(primaryId), mx, my, rightContentY, rightContentY + rightContentH,
                    HomeClickAction.SET_PRIMARY_SOURCE, homeFocusedSourceId, null, null);
            rightY += 20;
            // An empty primary id means selected sources are cycled. The button is then
            // highlighted and disabled, and is available only while a primary exists; isEmpty is
            // called, so primaryId must not be null.
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16,
                    primaryId.isEmpty() ? "Cycling Selected Sources" : "Cycle Selected Sources",
                    !primaryId.isEmpty(), primaryId.isEmpty(), mx, my,
                    rightContentY, rightContentY + rightContentH, HomeClickAction.CLEAR_PRIMARY_SOURCE, "", null, null);
            rightY += 18;
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, "Rename Focused Source", true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.RENAME_SOURCE, homeFocusedSourceId, null, null);
            rightY += 22;
        }

        // The subtitle is empty when nothing is focused; the list below then falls to its empty
        // message.
        renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Channels", focused != null ? "Latest values, visibility, and output role" : "", rightContentY, rightContentY + rightContentH);
        rightY += 24;
        if (focusedChannels.isEmpty()) {
            if (rightContentY + rightY - homeRightScroll + 10 > rightContentY && rightContentY + rightY - homeRightScroll < rightContentY + rightContentH) {
                g.drawString(font, "This source has no live channels yet.", rightContentX, rightContentY + rightY - homeRightScroll, DIM);
            }
            rightY += 14;
        } else {
            // The summary block returns its height, which is added with a 6 px gap before the
            // per-channel rows.
            rightY += renderHomeChannelInspectorSummary(
                    g,
                    rightContentX,
                    rightContentY + rightY - homeRightScroll,
                    rightContentW,
                    rightContentY,
                    rightContentY + rightContentH,
                    focusedChannels,
                    settings) + 6;
            for (StatsDisplayPanelBE.DataChannel ch : focusedChannels) {
                int rowY = rightContentY + rightY - homeRightScroll;
                // Hidden state comes from settings by channel id, so the same id hidden elsewhere
                // is hidden here too.
                boolean shown = !settings.isChannelHidden(ch.getId());
                boolean main = ch.getId().equals(settings.getDashboardMainChannelId());
                // Only the row body is culled here; the two buttons below are always passed
                // through with the viewport bounds.
                if (rowY + 32 > rightContentY && rowY < rightContentY + rightContentH) {
                    g.fill(rightContentX, rowY, rightContentX + rightContentW, rowY + 32, shown ? 0xFF171717 : 0xFF111125);
                    drawGUIBorder(g, rightContentX, rowY, rightContentW, 32, 0xFF334466);
                    g.drawString(font, truncate(ch.getLabel(), rightContentW - 116), rightContentX + 6, rowY + 4, shown ? TEXT : DIM);
                    String chRole = formatHomeChannelValue(ch) + " • " + homeChannelRoleLabel(ch, shown, main);
                    // The second line turns to the warning color when the channel's alert has
                    // triggered.
                    g.drawString(font, truncate(chRole, rightContentW - 116), rightContentX + 6, rowY + 17, ch.isAlertTriggered() ? WARN : DIM);
                }
                // Buttons are 50 px wide, anchored 108 and 54 px from the right edge with a 4 px
                // gap. That is why the text lines stop 116 px short of the row width.
                int toggleX = rightContentX + rightContentW - 108;
                int modeX = rightContentX + rightContentW - 54;
                renderHomeButton(g, toggleX, rowY + 8, 50, 16, shown ? "Shown" : "Hidden", true, shown, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.TOGGLE_CHANNEL, ch.getId(), null, null);
                // In either dashboard mode the right button picks the main channel and needs the
                // channel shown. In every other mode it becomes an always-available Solo action.
                boolean dashboardish = mode == HomeOutputMode.DASHBOARD || mode == HomeOutputMode.AUTO_DASHBOARD;
                renderHomeButton(g, modeX, rowY + 8, 50, 16,
                        dashboardish ? (main ? "Main" : "Set Main") : "Solo",
                        dashboardish ? shown : true,
                        dashboardish && main,
                        mx, my, rightContentY, rightContentY + rightContentH,
                        dashboardish ? HomeClickAction.SET_DASH_MAIN : HomeClickAction.SOLO_CHANNEL,
                        ch.getId(), null, null);
                // 32 px row plus a 4 px gap.
                rightY += 36;
            }
        }

        renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Behavior", "Unavailable controls stay disabled on purpose", rightContentY, rightContentY + rightContentH);
        rightY += 24;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, "Range: " + settings.getTimeRange().getDisplayName(), true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.CYCLE_RANGE, "", null, null);
        rightY += 18;
        // Cycle speed and auto-scale keep their rows even when unsupported, appearing disabled,
        // while prediction below is left out entirely when unsupported.
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, homeCycleStatusLabel(), homeCycleSupported(), false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.CYCLE_SPEED, "", null, null);
        rightY += 18;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, autoZoomButtonLabel(), homeAutoScaleSupported(), settings.isAutoScale(), mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.TOGGLE_AUTO_SCALE, "", null, null);
        rightY += 18;
        if (homePredictionSupported()) {
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, predictionButtonLabel(), true, settings.isPredictionEnabled(), mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.TOGGLE_PREDICTION, "", null, null);
            rightY += 18;
        }
        // SINGLE and AUTO_DASHBOARD share the same renderer picker; only the title and subtitle
        // differ, since auto dashboard uses it as its fallback view.
        if (mode == HomeOutputMode.SINGLE || mode == HomeOutputMode.AUTO_DASHBOARD) {
            renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, mode == HomeOutputMode.SINGLE ? "Single View Type" : "Fallback View Type", mode == HomeOutputMode.SINGLE ? "Choose from grouped renderer families" : "Used when auto dashboard falls back to a single view", rightContentY, rightContentY + rightContentH);
            rightY += 24;
            renderHomeMiniLabel(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Trends", rightContentY, rightContentY + rightContentH);
            rightY += 12;
            // Each group lays two graph types side by side at halfW, using SET_GRAPH_TYPE with the
            // type carried in the final argument.
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, homeGraphTypeLabel(StatsDisplaySettings.GraphType.LINE_CHART), true, settings.getGraphType() == StatsDisplaySettings.GraphType.LINE_CHART, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_GRAPH_TYPE, "", null, StatsDisplaySettings.GraphType.LINE_CHART);
            renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16, homeGraphTypeLabel(StatsDisplaySettings.GraphType.BAR_CHART), true, settings.getGraphType() == StatsDisplaySettings.GraphType.BAR_CHART, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_GRAPH_TYPE, "", null, StatsDisplaySettings.GraphType.BAR_CHART);
            rightY += 20;
            renderHomeMiniLabel(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Meters", rightContentY, rightContentY + rightContentH);
            rightY += 12;
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, homeGraphTypeLabel(StatsDisplaySettings.GraphType.GAUGE), true, settings.getGraphType() == StatsDisplaySettings.GraphType.GAUGE, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_GRAPH_TYPE, "", null, StatsDisplaySettings.GraphType.GAUGE);
            renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16, homeGraphTypeLabel(StatsDisplaySettings.GraphType.NUMERIC), true, settings.getGraphType() == StatsDisplaySettings.GraphType.NUMERIC, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_GRAPH_TYPE, "", null, StatsDisplaySettings.GraphType.NUMERIC);
            rightY += 20;
            renderHomeMiniLabel(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Systems", rightContentY, rightContentY + rightContentH);
            rightY += 12;
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, homeGraphTypeLabel(StatsDisplaySettings.GraphType.EFFICIENCY), true, settings.getGraphType() == StatsDisplaySettings.GraphType.EFFICIENCY, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_GRAPH_TYPE, "", null, StatsDisplaySettings.GraphType.EFFICIENCY);
            renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16, homeGraphTypeLabel(StatsDisplaySettings.GraphType.TOPOLOGY), true, settings.getGraphType() == StatsDisplaySettings.GraphType.TOPOLOGY, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.SET_GRAPH_TYPE, "", null, StatsDisplaySettings.GraphType.TOPOLOGY);
            // The last group advances 24 px instead of 20 to leave a larger gap before the next
            // section.
            rightY += 24;
        } else if (mode == HomeOutputMode.DASHBOARD) {
            // The subtitle names the main channel when settings hold one, otherwise it points back
            // to the Set Main buttons in the channel list.
            renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Dashboard", settings.getDashboardMainChannelId().isEmpty() ? "Choose a main channel from the list above" : "Main channel: " + channelLabel(settings.getDashboardMainChannelId()), rightContentY, rightContentY + rightContentH);
            rightY += 24;
        } else if (mode == HomeOutputMode.ANALOG) {
            renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Instruments", "Panel family and gauge hardware settings live here", rightContentY, rightContentY + rightContentH);
            rightY += 24;
            // Each analog toggle's label and highlight both read the same setting, so they always
            // agree.
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, settings.isAnalogShowZones() ? "Zones: On" : "Zones: Off", true, settings.isAnalogShowZones(), mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.TOGGLE_ANALOG_ZONES, "", null, null);
            rightY += 18;
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, settings.isAnalogShowGlass() ? "Glass: On" : "Glass: Off", true, settings.isAnalogShowGlass(), mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.TOGGLE_ANALOG_GLASS, "", null, null);
            rightY += 18;
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, settings.isAnalogShowRivets() ? "Rivets: On" : "Rivets: Off", true, settings.isAnalogShowRivets(), mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.TOGGLE_ANALOG_RIVETS, "", null, null);
            rightY += 18;
        } else if (mode == HomeOutputMode.SPECIALIZED || mode == HomeOutputMode.AERO || mode == HomeOutputMode.AEROLINE) {
            // SPECIALIZED, AERO and AEROLINE only get an explanatory title here; AERO and AEROLINE
            // have their own text, and SPECIALIZED uses the generic text.
            String specializedTitle = mode == HomeOutputMode.AERO ? "Flight Deck" : (mode == HomeOutputMode.AEROLINE ? "Aeroline" : "Specialized");
            String specializedBody = mode == HomeOutputMode.AERO
                    ? "Composite aeronautics deck fed by connected Simulated sources"
                    : (mode == HomeOutputMode.AEROLINE
                    ? "Guidance-focused aeronautics director for target and motion cues"
                    : "Renderer family and instrument styling matter here");
            renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, specializedTitle, specializedBody, rightContentY, rightContentY + rightContentH);
            rightY += 24;
        }

        // The theme button is always shown; style, density and effect rows appear only when
        // homeUsesInstrumentAppearance is true.
        renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Appearance", homeUsesInstrumentAppearance() ? "Theme plus instrument family controls" : "Theme is global; style families stay hidden here", rightContentY, rightContentY + rightContentH);
        rightY += 24;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, panelThemeButtonLabel(), true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.CYCLE_THEME, "", null, null);
        rightY += 18;
        if (homeUsesInstrumentAppearance()) {
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, "Style: " + quickStyleLabel(), true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.CYCLE_STYLE, "", null, null);
            rightY += 18;
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, "Density: " + quickDensityLabel(), true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.CYCLE_DENSITY, "", null, null);
            rightY += 18;
            renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, "FX: " + quickEffectLabel(), true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.CYCLE_EFFECT, "", null, null);
            rightY += 18;
        }
        renderHomeSectionTitle(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, "Actions", "Old home-screen actions now live here", rightContentY, rightContentY + rightContentH);
        rightY += 24;
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, rightContentW, 16, scannerButtonLabel(), true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.OPEN_SCANNER, "", null, null);
        rightY += 18;
        // Both export buttons share one row at halfW, like the mode pairs above.
        renderHomeButton(g, rightContentX, rightContentY + rightY - homeRightScroll, halfW, 16, "⎘ Export", true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.EXPORT_SUMMARY, "", null, null);
        renderHomeButton(g, rightContentX + halfW + 4, rightContentY + rightY - homeRightScroll, halfW, 16, "CSV Export", true, false, mx, my, rightContentY, rightContentY + rightContentH, HomeClickAction.EXPORT_CSV, "", null, null);
        rightY += 22;
        // Adds 6 px of bottom padding so the last button does not touch the viewport edge at full
        // scroll.
        homeRightContentHeight = rightY + 6;
        g.disableScissor();
        // Same second clamp as the left pane, using the height just measured before the scrollbar
        // is drawn.
        homeRightScroll = Math.max(0, Math.min(homeRightScroll, Math.max(0, homeRightContentHeight - rightContentH)));
        renderHomePaneScrollbar(g, rightX + rightW - 5, rightContentY, rightContentH, rightContentH, homeRightContentHeight, homeRightScroll);
    }

}
