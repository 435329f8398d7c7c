/*
 * Draws an interactive train network view over the running world, switching between a
 * station-and-line map and a distance-against-time diagram, framed by a titlebar, a toolbar, an
 * optional route strip for the selected train and a tabbed sidebar. Each render pulls fresh
 * network data, rebuilds the RailMap and MapLayout only when the filtered roster or grouping
 * settings change, resizes the plot, then draws everything while recording clickable rectangles
 * into a per-frame hit list. Mouse and key handlers check that list newest first and dispatch
 * through the Action enum. Drags, scrolls and presses inside the plot go to MapView or
 * TrainGraphView instead. Station-group patterns are edited here, stored on the panel, sent to the
 * server and force a rebuild by clearing the built signature.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.network.TrainMapGroupPacket;
import com.alsator.statsmk3.ui.DrawCtx;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.train.map.ClientRailMap;
import com.alsator.train.map.LineChainage;
import com.alsator.train.map.MapLayout;
import com.alsator.train.map.MapView;
import com.alsator.train.map.RailHistory;
import com.alsator.train.map.RailMap;
import com.alsator.train.map.RailMapArt;
import com.alsator.train.map.TrainGraphArt;
import com.alsator.train.map.TrainGraphView;
import com.alsator.train.smart.ClientRailNetwork;
import com.alsator.train.smart.RailFilter;
import com.alsator.train.smart.RailSnapshot;
import com.alsator.train.smart.TrainIntel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Full-screen train network map: a map or diagram view with a toolbar, and a
 * sidebar listing lines, fleet, stations and alerts.
 */
@OnlyIn(Dist.CLIENT)
public class TrainMapScreen extends Screen {
    /**
     * Filled across the whole screen at the start of every render, before the shadow and card, as
     * the only backdrop the screen gets.
     */
    private static final int DIM = 0xC0070A0E;
    /**
     * Upper bound only: init takes 28% of the body width, raised to at least 160 and capped here.
     * A body 800 wide gives 224, one 1200 wide gives 336 capped to 250, and one 400 wide gives 112
     * raised to 160.
     */
    private static final float SIDEBAR_W = 250f;
    private static final float TITLEBAR_H = 30f;
    private static final float TOOLBAR_H = 28f;
    /**
     * Height of the route strip. It is reserved at the bottom of the map area only while a train
     * is selected, and the plot then loses STRIP_H + 10 instead of 6.
     */
    private static final float STRIP_H = 68f;
    /**
     * Index order must match the switch in drawSidebar: 0 is the default line legend, 1 fleet, 2
     * stations, 3 alerts. The tab row is split evenly between these labels.
     */
    private static final String[] TABS = { "Lines", "Fleet", "Stations", "Alerts" };

    /**
     * May be null. Then no groups are loaded, markTrainMapActive is skipped, and commitGroups
     * keeps pattern changes on this screen only.
     */
    private final StatsDisplayPanelBE panel;
    /** The screen open before this one, returned to on close. */
    private final Screen parentScreen;

    /**
     * Holds the camera, map selection, hover, search text, mode, grouping flags and the current
     * press or drag gesture for the map view.
     */
    private final MapView view = new MapView();
    /**
     * One scroll position shared by all four sidebar tabs, which is why switching tabs jumps it
     * back to the top.
     */
    private final Scroll sidebarScroll = new Scroll();

    /** Rebuilt only when the rail map changes. */
    private RailMap map = RailMap.flat(RailSnapshot.EMPTY);
    /**
     * Always replaced together with map in rebuildIfChanged, because node indices and pins belong
     * to one particular map.
     */
    private MapLayout layout = new MapLayout(map);
    /**
     * Starts at a value paired with an empty signature, so the first render always builds. A real
     * signature always contains "|" separators and so never equals the empty string.
     */
    private int builtChecksum = Integer.MIN_VALUE;
    /**
     * Setting this to "" anywhere forces a full rebuild on the next frame, even when the roster
     * checksum is unchanged.
     */
    private String builtSignature = "";

    // Geometry, recomputed in init().
    private Rect root = Rect.EMPTY;
    /**
     * The map column left of the sidebar, including the toolbar, the plot and the strip.
     */
    private Rect mapArea = Rect.EMPTY;
    /**
     * Recomputed every frame by recomputePlot as well as in init, because selecting or clearing a
     * train adds or removes the strip beneath it.
     */
    private Rect plotArea = Rect.EMPTY;
    private Rect sidebarArea = Rect.EMPTY;
    private Rect toolbarArea = Rect.EMPTY;
    private Rect stripArea = Rect.EMPTY;

    /**
     * Index into TABS. Clicking a station on the map and pressing '/' both switch it to 2, the
     * station list.
     */
    private int tab = 0;

    /** The timetable view: distance against time, or the map. */
    private boolean diagram = false;
    /**
     * Keeps the diagram's own line, time span, scroll, cursor and selected train, separate from
     * the map's selection.
     */
    private final TrainGraphView graph = new TrainGraphView();
    /**
     * The plot and lane rectangles returned by the last diagram draw. It is reset to EMPTY
     * whenever the map is shown, so diagram clicks, hover and drags bail out on an empty plot.
     */
    private TrainGraphArt.Frame graphFrame = TrainGraphArt.Frame.EMPTY;
    /**
     * Zero means no frame has been timed yet; frameDelta uses that to return a fixed first step.
     */
    private long lastFrameNanos;
    /**
     * Step handed to view.drag. It stays at 1/60 until a second frame has been timed.
     */
    private float lastDelta = 1f / 60f;

    /** For double-click detection. */
    private long lastClickAt;
    /**
     * Position of the previous map click. A new click counts as a double click within 300 ms and 6
     * pixels of it.
     */
    private double lastClickX;
    private double lastClickY;

    /**
     * Copied from the panel at construction and part of the rebuild signature, so any change to it
     * rebuilds the map on the next frame.
     */
    private final List<String> groupPatterns = new ArrayList<>();
    /**
     * While true, hover is suppressed, scrolling is swallowed, and a click outside every hit
     * closes the editor.
     */
    private boolean groupEditorOpen;
    /**
     * Text typed into the editor's pattern field, capped at 48 characters by charTyped.
     */
    private String groupDraft = "";
    private boolean groupDraftFocused;

    /** Built fresh each frame so its rectangles never outlive the geometry they came from. */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Filled by RailMapArt.drawLegend with one rectangle per legend row, then paired by position
     * with the line indices it returns.
     */
    private final List<Rect> legendHits = new ArrayList<>();

    /**
     * A clickable rectangle plus whatever its action needs. tabIndex also carries the line index
     * for LINE and the span index for GRAPH_SPAN. payload carries a group key or pattern, or
     * "group" to mark the editor's text field. Rows with Action NONE are resolved in handle by
     * trainId or nodeIndex.
     */
    private record Hit(Rect rect, UUID trainId, Integer nodeIndex, Integer tabIndex,
                       Action action, String payload) {}

    /**
     * Every toolbar, chip, sidebar and editor control maps to one value here. NONE marks list rows
     * and the editor card, which handle resolves by the ids they carry.
     */
    private enum Action {
        NONE, TAB, SEARCH, DIMENSION,
        MODE_GEO, MODE_SCHEMATIC, MODE_STRIP,
        TOGGLE_GRID, TOGGLE_LABELS, TOGGLE_ANIMATE, TOGGLE_GROUPING, TOGGLE_TRACK, TOGGLE_DIM_IDLE,
        FIT, FOLLOW, ZOOM_IN, ZOOM_OUT, RESET_PINS, CENTRE_PLAYER,
        GROUP_EDITOR, GROUP_ADD, GROUP_REMOVE, GROUP_EXPAND,
        LINE,
        DIAGRAM, GRAPH_SPAN, GRAPH_SPACING, GRAPH_PLANNED, GRAPH_MEETS, GRAPH_LIVE,
        SHOW_ALL, FRAME_STALL
    }

    /**
     * The group patterns are copied, so later edits change this screen's list and reach the panel
     * only through commitGroups.
     */
    public TrainMapScreen(StatsDisplayPanelBE panel, Screen parentScreen) {
        super(Component.literal("Train Network Map"));
        this.panel = panel;
        this.parentScreen = parentScreen;
        if (panel != null) groupPatterns.addAll(panel.getTrainMapGroups());
    }

    @Override
    public boolean isPauseScreen() {
        return false; // The world keeps running behind the map.
    }

    @Override
    protected void init() {
        super.init();
        // The margin is 1/22 of the shorter screen side with a floor of 12. A 480 by 270 screen
        // gets 270 / 22 = 12.27.
        float margin = Math.max(12f, Math.min(width, height) / 22f);
        root = new Rect(margin, margin, width - margin * 2, height - margin * 2);
        // The body is the root card minus the titlebar; the sidebar and map column split it side
        // by side.
        Rect body = root.inset(0, TITLEBAR_H, 0, 0);
        float sidebarW = Math.min(SIDEBAR_W, Math.max(160f, body.w * 0.28f));
        sidebarArea = new Rect(body.right() - sidebarW, body.y, sidebarW, body.h);
        mapArea = new Rect(body.x, body.y, body.w - sidebarW, body.h);
        // The toolbar is the top strip of the map column; the plot starts at its bottom edge.
        toolbarArea = mapArea.top(TOOLBAR_H);
        // Must run after mapArea and toolbarArea are set, since the plot is derived from both.
        recomputePlot();
    }

    private void recomputePlot() {
        // The strip exists only while the view has a selected train; drawStrip still skips it if
        // that train is missing from the snapshot.
        boolean strip = view.selectedTrain() != null;
        stripArea = strip
            ? new Rect(mapArea.x + 6, mapArea.bottom() - STRIP_H - 4, mapArea.w - 12, STRIP_H)
            : Rect.EMPTY;
        // With a map column 400 tall and no strip the plot is 400 - 28 - 6 = 366 tall; with the
        // strip it is 400 - 28 - 78 = 294.
        float bottomReserve = strip ? STRIP_H + 10 : 6;
        plotArea = new Rect(mapArea.x + 6, toolbarArea.bottom(), mapArea.w - 12,
            mapArea.h - TOOLBAR_H - bottomReserve);
    }

    /** No menu background: the screen draws its own dimming in render. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Deliberately empty.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Timed first so the step covers the whole gap since the previous render.
        float dt = frameDelta();
        // Update requests and the panel's active mark are repeated on every frame for as long as
        // the screen is open.
        ClientRailNetwork.requestUpdates();
        if (panel != null) panel.markTrainMapActive();

        // Data is rebuilt before the plot and camera update so the view works on this frame's map.
        // recomputePlot runs every frame because clicks between frames may have changed the
        // selected train.
        rebuildIfChanged();
        recomputePlot();
        updatePlayerMark();
        // The viewport is handed over before view.update so panning and fitting use the current
        // plot size.
        view.setViewport(plotArea);
        view.update(dt, map, layout);
        sidebarScroll.update(dt);

        ClientRailMap.sampled();

        DrawCtx ctx = new DrawCtx(graphics, font);
        // Painted back to front: the full-screen fill, then the shadow, then the root card, so
        // each covers the one before.
        graphics.fill(0, 0, width, height, DIM);
        ctx.shadow(root.inset(-6), 18, 22, 0xB0000000);
        ctx.card(root, 12, 0xFF111318, 0xFF323844);

        // Hits are rebuilt from scratch here, before anything is drawn. Clicks arriving between
        // frames are tested against the list from the last completed render.
        hits.clear();
        // Hover runs before the art is drawn so highlights and cursors match this frame's mouse
        // position.
        updateHover(mouseX, mouseY);

        drawTitlebar(ctx);
        drawToolbar(ctx);

        // The clip keeps map or diagram art inside the plot; it is lifted before the overlays,
        // which sit on top of the plot edges.
        ctx.clip(plotArea);
        if (diagram) {
            // The diagram reads ClientRailMap.get() rather than the screen's filtered and
            // dimension-limited map.
            RailMap graphMap = ClientRailMap.get();
            graph.ensureLine(graphMap);
            graphFrame = TrainGraphArt.draw(ctx, plotArea, graphMap, graph);
        } else {
            // Clearing the frame here is what makes the diagram-only input paths ignore the plot
            // while the map is shown.
            graphFrame = TrainGraphArt.Frame.EMPTY;
            RailMapArt.draw(ctx, plotArea, map, layout, view);
            drawHint(ctx);
        }
        ctx.unclip();

        // The overlays draw in stacking order. Because mouseClicked scans hits from the end, later
        // overlays win clicks, and the group editor, drawn last, captures clicks over everything
        // under it.
        drawEmptyState(ctx);
        drawArrangeControls(ctx);
        drawStallBanner(ctx);
        drawHoverCard(ctx, mouseX, mouseY);
        drawStrip(ctx);
        drawSidebar(ctx, mouseX, mouseY);
        if (groupEditorOpen) drawGroupEditor(ctx, mouseX, mouseY);

        ctx.finish();

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    // ----- data -----------------------------------------------------------

    private void rebuildIfChanged() {
        // The global filter is applied first, then the snapshot is narrowed to the chosen
        // dimension. An empty dimension keeps every dimension, matching the "All dimensions" chip.
        RailSnapshot filtered = RailFilter.get().apply(ClientRailNetwork.get());
        RailSnapshot source = view.dimension().isEmpty()
            ? filtered : filtered.inDimension(view.dimension());
        // Gathers every setting besides the roster that changes how the map is built: saved
        // patterns, expanded groups, automatic grouping, dimension and the filter's revision.
        String signature = groupPatterns + "|" + view.expandedGroups() + "|" + view.autoGroup()
            + "|" + view.dimension() + "|" + RailFilter.get().revision();
        int checksum = RailMap.rosterSignature(source);
        // With nothing changed, the existing map and layout are kept and only given the new
        // snapshot, so node indices, pins and any gesture stay valid.
        if (checksum == builtChecksum && signature.equals(builtSignature)) {
            map.refresh(source);
            return;
        }
        builtChecksum = checksum;
        builtSignature = signature;
        if (view.grabbedNode() >= 0) view.cancelGesture(); // the node it held was just rebuilt
        // A full rebuild makes new nodes and a new layout; the next line restores saved pins so
        // the user's arrangement carries over.
        map = RailMap.build(source, groupPatterns, view.autoGroup(), view.expandedGroups());
        layout = new MapLayout(map);
        layout.restorePins(MapPins.all());
        // The strip layout depends on one line, chosen by stripLine, so it is rebuilt whenever the
        // map is.
        if (view.mode() == MapLayout.Mode.STRIP) layout.buildStrip(stripLine());
        // Only the first non-empty map is fitted automatically; once the view reports it has been
        // fitted, later rebuilds keep the camera where the user left it.
        if (!view.everFitted() && !map.isEmpty()) view.fit(map, layout, true);
    }

    private void updatePlayerMark() {
        // minecraft is null until the screen is initialised, and there may be no player, so both
        // cases clear the marker.
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        if (player == null) { view.clearPlayer(); return; }
        // The player's dimension is taken as its full resource id string, the same form used for
        // the view's dimension.
        String dim = player.level().dimension().location().toString();
        String selected = view.dimension();
        // The marker is hidden only when a specific other dimension is shown; with all dimensions
        // shown it always appears.
        if (!selected.isEmpty() && !selected.equals(dim)) { view.clearPlayer(); return; }
        // Horizontal X and Z become the map plane, with the yaw for the marker's heading.
        view.setPlayer((float) player.getX(), (float) player.getZ(), player.getYRot());
    }

    /**
     * Chooses the strip's line: the selected line, else the selected train's line, else the first
     * line, else -1 when the map has no lines.
     */
    private int stripLine() {
        if (view.selectedLine() >= 0) return view.selectedLine();
        if (view.selectedTrain() != null) return map.lineIndexOf(view.selectedTrain());
        return map.lines().isEmpty() ? -1 : 0;
    }

    /**
     * Pick a train on the graph: the train closest to where the click landed,
     * measured in pixels, and only if it is close enough to be meant.
     */
    private void selectOnDiagram(double mouseX, double mouseY) {
        // Both rectangles come from the last diagram draw, so this matches what the user actually
        // clicked on.
        Rect plot = graphFrame.plot();
        Rect lane = graphFrame.lane();
        RailMap liveMap = ClientRailMap.get();
        // The graph's line index is checked against the live map, since the line list can shrink
        // after the index was chosen.
        if (plot.isEmpty() || graph.line() < 0 || graph.line() >= liveMap.lines().size()) return;

        LineChainage chainage = RailHistory.chainage(liveMap, graph.line());
        float now = RailHistory.latestTime();
        if (Float.isNaN(now) || chainage.isEmpty()) return;
        // The click's x becomes a time on the graph's axis, relative to the newest history time.
        float timeAt = graph.timeAt((float) mouseX, now, plot.x, plot.w);

        UUID best = null;
        // 26 is the largest vertical pixel distance that still counts as a hit. Only samples
        // within 1 time unit of the click time are compared: with samples drawn at y 100 and 118
        // and the mouse at 110, the distances are 10 and 8, so the second train wins. If every
        // distance is 26 or more, best stays null.
        float bestDistance = 26f;
        for (UUID id : liveMap.lines().get(graph.line()).trains) {
            var series = RailHistory.of(id);
            if (series == null) continue;
            for (int i = 0; i < series.size(); i++) {
                if (Math.abs(series.time(i) - timeAt) > 1f) continue;
                float y = graph.yOf(series.chain(i), chainage, lane.y, lane.h);
                float distance = Math.abs(y - (float) mouseY);
                if (distance < bestDistance) { bestDistance = distance; best = id; }
            }
        }
        // A miss passes null and clears the diagram's selection; the map's selection follows only
        // when a train was actually chosen.
        graph.selectTrain(best);
        if (graph.selectedTrain() != null) view.selectTrain(graph.selectedTrain());
    }

    private void updateHover(int mouseX, int mouseY) {
        // Hover and both cursors are cleared outside the plot or under the open editor, so no
        // tooltip or crosshair lingers.
        if (!plotArea.contains(mouseX, mouseY) || groupEditorOpen) {
            view.setHover(-1, null);
            view.clearCursor();
            graph.clearCursor();
            return;
        }
        // In the diagram the map hover is cleared, and the graph cursor is set only when a drawn
        // plot, a history time and a non-empty chainage all exist.
        if (diagram) {
            view.setHover(-1, null);
            view.clearCursor();
            Rect plot = graphFrame.plot();
            Rect lane = graphFrame.lane();
            float now = RailHistory.latestTime();
            LineChainage chainage = RailHistory.chainage(ClientRailMap.get(), graph.line());
            if (!plot.isEmpty() && !Float.isNaN(now) && !chainage.isEmpty()) {
                graph.setCursor(graph.timeAt(mouseX, now, plot.x, plot.w),
                    graph.chainAt(mouseY, chainage, lane.y, lane.h));
            }
            return;
        }
        graph.clearCursor();
        // The map cursor is kept in layout coordinates, converted from screen pixels.
        view.setCursor(view.layoutX(mouseX), view.layoutY(mouseY));
        if (view.dragging()) { view.setHover(-1, null); return; }   // no hover while dragging
        // Trains are tested first, within 11 pixels. A station within 12 pixels is used only when
        // no train is hit; -1 means no station.
        UUID train = view.trainAt(map, mouseX, mouseY, 11f);
        view.setHover(train != null ? -1 : view.nodeAt(map, layout, mouseX, mouseY, 12f), train);
    }

    // ----- drawing ---------------------------------------------------------

    private void drawArrangeControls(DrawCtx ctx) {
        // Shown only on the map, in a mode that allows arranging, and while at least one station
        // is pinned.
        if (diagram || !MapLayout.arrangeable(view.mode()) || !layout.anyPinned()) return;
        String label = "Reset arrangement";
        float w = ctx.textWidth(label, .75f) + 18f;
        Rect rect = new Rect(plotArea.x + 8, plotArea.y + 8, w, 18);
        ctx.card(rect, 4, 0xFF171A21, Tokens.alpha(0xFFFF5C90, .45f));
        ctx.textCenterV(label, rect.centerX(), rect.centerY(), 0xFF98A0AD, .75f);
        hits.add(new Hit(rect, null, null, null, Action.RESET_PINS, ""));
    }

    /** Banner for the worst stall on the network; clicking it frames the stall. */
    private void drawStallBanner(DrawCtx ctx) {
        if (diagram || plotArea.isEmpty()) return;
        // Uses the same stall list and ranking as FRAME_STALL, so clicking the banner frames the
        // stall it describes.
        TrainIntel.Stall stall = TrainIntel.worstStall(TrainIntel.stalls(map.snapshot()));
        if (stall == null) return;
        String waited = TrainIntel.duration(stall.longestHold / 20f);
        // One train is taken as the blocker, so a stall of 3 trains reads "2 trains held behind"
        // the last name in the list. The count never drops below 1.
        int behind = Math.max(1, stall.trains.size() - 1);
        // A circular stall is named a deadlock and counts every train; otherwise the last name is
        // shown as the blocker, or "a train" when the stall has no names.
        String label = stall.circular
            ? stall.trains.size() + " trains deadlocked  .  " + waited + "  .  show me"
            : behind + (behind == 1 ? " train" : " trains")
                + " held behind " + (stall.names.isEmpty() ? "a train"
                    : stall.names.get(stall.names.size() - 1)) + "  .  show me";
        int accent = stall.circular ? 0xFFFF5A47 : 0xFFFBBF24;
        float w = ctx.textWidth(label, .75f) + 26;
        // Centred horizontally at the top of the plot, sized to its label plus 26 pixels.
        Rect rect = new Rect(plotArea.centerX() - w * 0.5f, plotArea.y + 8, w, 20);
        ctx.card(rect, 4, Tokens.alpha(accent, .14f), Tokens.alpha(accent, .6f));
        Shapes.circle(ctx, rect.x + 11, rect.centerY(), 3, accent);
        ctx.textCenterV(label, rect.centerX() + 6, rect.centerY(), accent, .75f);
        hits.add(new Hit(rect, null, null, null, Action.FRAME_STALL, ""));
    }

    /** The stall a train is part of, if any. */
    private TrainIntel.Stall stallOf(UUID trainId) {
        // A null id returns at once; otherwise the first stall listing the train is returned.
        if (trainId == null) return null;
        for (TrainIntel.Stall stall : TrainIntel.stalls(map.snapshot())) {
            if (stall.trains.contains(trainId)) return stall;
        }
        return null;
    }

    /** Frame the worst stall and select the train causing it (none for a deadlock). */
    private void frameWorstStall() {
        TrainIntel.Stall stall = TrainIntel.worstStall(TrainIntel.stalls(map.snapshot()));
        if (stall == null) return;
        // The view is fitted to every train in the stall; a deadlock leaves nothing selected
        // because no single train causes it.
        view.frameTrains(stall.trains, .6f);
        view.selectTrain(stall.circular ? null : stall.cause());
    }

    private void drawEmptyState(DrawCtx ctx) {
        // Shown only on the map view and only when the built map has no stations.
        if (diagram || !map.isEmpty()) return;
        ctx.textCenterV("No railway on this network", plotArea.centerX(),
            plotArea.centerY() - 8, 0xFF98A0AD, 1f);
        ctx.textCenterV("Build a Train Station to see it here", plotArea.centerX(),
            plotArea.centerY() + 12, 0xFF5F6773, 1f);
    }

    private void drawHoverCard(DrawCtx ctx, int mouseX, int mouseY) {
        // The tooltip is hidden under the editor, in the diagram and outside the plot. A hovered
        // train takes priority over a station, and a train or station missing from the map draws
        // nothing.
        if (groupEditorOpen || diagram || !plotArea.contains(mouseX, mouseY)) return;
        if (view.hoverTrain() != null) {
            RailSnapshot.TrainState train = map.snapshot().train(view.hoverTrain());
            if (train != null) RailMapArt.drawTrainTooltip(ctx, plotArea, map, train, mouseX, mouseY);
        } else {
            RailMap.Node node = map.node(view.hoverNode());
            if (node != null) RailMapArt.drawNodeTooltip(ctx, plotArea, map, node, mouseX, mouseY);
        }
    }

    private void drawTitlebar(DrawCtx ctx) {
        Rect bar = root.top(TITLEBAR_H);
        // A separator line along the titlebar's bottom edge.
        ctx.hairlineH(bar.x + 1, bar.bottom() - 1, bar.w - 2, 0xFF242932);

        float x = bar.x + 12;
        ctx.textV("TRAIN ", x, bar.centerY(), 0xFFECEEF2, 1f);
        // The second word starts where "TRAIN " ends, so the two colours join as one title.
        ctx.textV("NETWORK", x + ctx.textWidth("TRAIN ", 1f), bar.centerY(), 0xFFFF5C90, 1f);
        // The stats text starts 16 pixels after the full title width.
        x += ctx.textWidth("TRAIN NETWORK", 1f) + 16;

        TrainIntel.Summary summary = TrainIntel.summarise(map.snapshot());
        StringBuilder stats = new StringBuilder();
        stats.append(map.nodes().size()).append(" stations");
        // More platforms than stations means several platforms are drawn as one station.
        int hidden = map.snapshot().stations().size() - map.nodes().size();
        // Example: 12 platforms shown as 9 station nodes reads "9 stations (12 platforms)"; with
        // no merging the bracket is left out.
        if (hidden > 0) stats.append(" (").append(map.snapshot().stations().size()).append(" platforms)");
        stats.append("  .  ").append(summary.trains).append(" trains")
            .append("  .  ").append(map.lines().size()).append(" lines");
        ctx.textV(stats.toString(), x, bar.centerY(), 0xFF5F6773, .75f);

        // Freshness of the network data.
        boolean live = ClientRailNetwork.isLive();
        int chip = live ? 0xFF34D399 : 0xFFFBBF24;
        String label = live ? "LIVE" : "STALE";
        float chipW = ctx.textWidth(label, .75f) + 22;
        Rect chipRect = new Rect(bar.right() - 12 - chipW, bar.centerY() - 9, chipW, 18);
        ctx.card(chipRect, 9, Tokens.alpha(chip, .1f), Tokens.alpha(chip, .42f));
        Shapes.circle(ctx, chipRect.x + 10, chipRect.centerY(), 3, chip);
        ctx.textV(label, chipRect.x + 17, chipRect.centerY(), chip, .75f);

        float rightEdge = drawFilterChip(ctx, chipRect.x - 12, bar.centerY());
        drawDimensionChip(ctx, rightEdge, bar.centerY());
    }

    /** Count of trains hidden by the filter, with a click to show them all again. */
    private float drawFilterChip(DrawCtx ctx, float rightEdge, float centerY) {
        // With nothing hidden no chip is drawn and the edge is returned unchanged, so the
        // dimension chip moves into its place.
        int hidden = RailFilter.get().hiddenCount();
        if (hidden <= 0) return rightEdge;
        String label = hidden + " hidden  .  show all";
        float w = ctx.textWidth(label, .75f) + 20;
        Rect rect = new Rect(rightEdge - w, centerY - 9, w, 18);
        ctx.card(rect, 9, Tokens.alpha(0xFFFBBF24, .12f), Tokens.alpha(0xFFFBBF24, .45f));
        ctx.textCenterV(label, rect.centerX(), rect.centerY(), 0xFFFBBF24, .75f);
        hits.add(new Hit(rect, null, null, null, Action.SHOW_ALL, ""));
        // Leaves a 12-pixel gap before the next chip to the left.
        return rect.x - 12;
    }

    private void drawDimensionChip(DrawCtx ctx, float rightEdge, float centerY) {
        List<String> dims = new ArrayList<>(ClientRailNetwork.get().dimensions());
        // Drawn only when the network spans two or more dimensions; clicking it runs
        // cycleDimension.
        if (dims.size() < 2) return;
        String label = view.dimension().isEmpty() ? "All dimensions" : shortDimension(view.dimension());
        float w = ctx.textWidth(label, .75f) + 26;
        Rect rect = new Rect(rightEdge - w, centerY - 9, w, 18);
        ctx.card(rect, 9, 0xFF171A21, 0xFF242932);
        ctx.textCenterV(label, rect.centerX(), rect.centerY(), 0xFF98A0AD, .75f);
        hits.add(new Hit(rect, null, null, null, Action.DIMENSION, ""));
    }

    /**
     * Drops the namespace before the first colon and turns underscores into spaces, so
     * "minecraft:the_end" shows as "the end". A string with no colon is kept whole.
     */
    private static String shortDimension(String dim) {
        int colon = dim.indexOf(':');
        return (colon >= 0 ? dim.substring(colon + 1) : dim).replace('_', ' ');
    }

    private void drawToolbar(DrawCtx ctx) {
        Rect bar = toolbarArea;
        float y = bar.centerY() - 9;
        float x = bar.x + 6;

        // The first chip switches between map and diagram and is always drawn active; 10 pixels
        // separate it from what follows.
        x = chip(ctx, x, y, diagram ? "Diagram" : "Map", Action.DIAGRAM, true, "") + 10;
        // In the diagram the whole rest of the toolbar is replaced by the diagram controls.
        if (diagram) { drawDiagramToolbar(ctx, bar, x, y); return; }

        MapLayout.Mode[] modes = MapLayout.Mode.values();
        // Paired with Mode.values() by position, so the enum order must be GEOGRAPHIC, SCHEMATIC,
        // STRIP and it must not gain a fourth value.
        Action[] modeActions = { Action.MODE_GEO, Action.MODE_SCHEMATIC, Action.MODE_STRIP };
        for (int i = 0; i < modes.length; i++) {
            x = chip(ctx, x, y, modes[i].label, modeActions[i], view.mode() == modes[i], "") + 4;
        }

        // Short hint for the current mode.
        ctx.textV(view.mode().hint, x + 8, bar.centerY(), Tokens.alpha(0xFF5F6773, .85f), .75f);

        // Right-hand controls are laid out right to left: the zoom pair sits rightmost and Grid
        // ends up leftmost.
        float right = bar.right() - 6;
        right = zoomButtons(ctx, right, y);
        right = toggle(ctx, right, y, "Fit", Action.FIT, false);
        // Me appears only while the player marker is set, which updatePlayerMark decides each
        // frame.
        if (view.hasPlayer()) right = toggle(ctx, right, y, "Me", Action.CENTRE_PLAYER, false);
        right = toggle(ctx, right, y, "Group", Action.TOGGLE_GROUPING, view.autoGroup());
        right = toggle(ctx, right, y, "Flow", Action.TOGGLE_ANIMATE, view.animate());
        right = toggle(ctx, right, y, "Names", Action.TOGGLE_LABELS, view.showLabels());
        right = toggle(ctx, right, y, "Rail", Action.TOGGLE_TRACK, view.showTrack());
        // The Idle toggle shows as active when idle trains are not dimmed.
        right = toggle(ctx, right, y, "Idle", Action.TOGGLE_DIM_IDLE, !view.dimIdle());
        toggle(ctx, right, y, "Grid", Action.TOGGLE_GRID, view.showGrid());
    }

    private void drawDiagramToolbar(DrawCtx ctx, Rect bar, float x, float y) {
        // Each span chip's index travels as a string payload and comes back as the hit's tabIndex.
        for (int i = 0; i < TrainGraphView.SPANS.length; i++) {
            x = chip(ctx, x, y, TrainGraphView.SPAN_LABELS[i], Action.GRAPH_SPAN,
                graph.spanIndex() == i, String.valueOf(i)) + 3;
        }

        ctx.textV("distance against time  .  drag to look back", x + 8, bar.centerY(),
            Tokens.alpha(0xFF5F6773, .85f), .75f);

        float right = bar.right() - 6;
        // The Live chip appears only after the diagram has been scrolled off live, and is drawn
        // active to draw attention.
        if (!graph.live()) right = toggle(ctx, right, y, "Live", Action.GRAPH_LIVE, true);
        right = toggle(ctx, right, y, "Meets", Action.GRAPH_MEETS, graph.showConflicts());
        right = toggle(ctx, right, y, "Forecast", Action.GRAPH_PLANNED, graph.showPlanned());
        // To scale is active when even spacing is off.
        toggle(ctx, right, y, "To scale", Action.GRAPH_SPACING, !graph.evenSpacing());
    }

    /** A selectable chip; a numeric payload is also passed as the hit's index. */
    private float chip(DrawCtx ctx, float x, float y, String label, Action action,
                       boolean active, String payload) {
        // The chip is its label width plus 18 pixels of padding.
        float w = ctx.textWidth(label, .75f) + 18;
        Rect rect = new Rect(x, y, w, 18);
        ctx.card(rect, 4, active ? Tokens.alpha(0xFFFF5C90, .14f) : 0xFF0A0B0E,
            active ? Tokens.alpha(0xFFFF5C90, .5f) : 0xFF242932);
        ctx.textCenterV(label, rect.centerX(), rect.centerY(),
            active ? 0xFFFF5C90 : 0xFF5F6773, .75f);
        // An empty payload leaves the index null; a payload such as "2" becomes index 2 for
        // GRAPH_SPAN.
        hits.add(new Hit(rect, null, null, payload.isEmpty() ? null : Integer.valueOf(payload),
            action, payload));
        // Returns the chip's right edge, and callers add their own gap after it.
        return rect.right();
    }

    private float zoomButtons(DrawCtx ctx, float right, float y) {
        // With right = 500, plus covers 481 to 500, minus covers 461 to 480, and the method
        // returns 455 for the next control.
        Rect plus = new Rect(right - 19, y, 19, 18);
        Rect minus = new Rect(plus.x - 20, y, 19, 18);
        for (int i = 0; i < 2; i++) {
            Rect rect = i == 0 ? minus : plus;
            ctx.card(rect, 4, 0xFF0A0B0E, 0xFF242932);
            ctx.textCenterV(i == 0 ? "-" : "+", rect.centerX(), rect.centerY(), 0xFF98A0AD, .75f);
            hits.add(new Hit(rect, null, null, null, i == 0 ? Action.ZOOM_OUT : Action.ZOOM_IN, ""));
        }
        return minus.x - 6;
    }

    private void drawHint(DrawCtx ctx) {
        if (map.isEmpty()) return;
        // Arrangeable modes explain station dragging and right-click reset; the other modes list
        // the navigation controls. The hint fades further while dragging.
        String hint = MapLayout.arrangeable(view.mode())
            ? "Drag the map to move it  .  drag a station to arrange it  .  right click to reset it"
            : "Drag to move  .  scroll to zoom  .  double click to zoom in  .  R to fit";
        ctx.textV(hint, plotArea.x + 8, plotArea.bottom() - 24,
            Tokens.alpha(0xFF5F6773, view.dragging() ? .28f : .6f), .75f);
    }

    /**
     * Right-aligned at the given edge; returns the next right edge with a 4-pixel gap.
     */
    private float toggle(DrawCtx ctx, float right, float y, String label, Action action, boolean active) {
        float w = ctx.textWidth(label, .75f) + 16;
        Rect rect = new Rect(right - w, y, w, 18);
        ctx.card(rect, 4, active ? 0xFF171A21 : 0xFF0A0B0E, active ? 0xFF323844 : 0xFF242932);
        ctx.textCenterV(label, rect.centerX(), rect.centerY(), active ? 0xFF98A0AD : 0xFF5F6773, .75f);
        hits.add(new Hit(rect, null, null, null, action, ""));
        return rect.x - 4;
    }

    // ----- train strip ------------------------------------------------------

    private void drawStrip(DrawCtx ctx) {
        // The strip needs both reserved space from recomputePlot and the selected train present in
        // the current snapshot.
        if (stripArea.isEmpty()) return;
        RailSnapshot.TrainState train = map.snapshot().train(view.selectedTrain());
        if (train == null) return;
        ctx.card(stripArea, 8, 0xFF0A0B0E, 0xFF242932);
        RailMapArt.drawRouteStrip(ctx, stripArea, map, train);

        // Follow toggle on the strip.
        boolean following = train.id.equals(view.followTrain());
        String label = following ? "Following" : "Follow";
        float w = ctx.textWidth(label, .75f) + 18;
        Rect rect = new Rect(stripArea.right() - w - 8, stripArea.y + 6, w, 16);
        ctx.card(rect, 8, Tokens.alpha(following ? 0xFFFF5C90 : 0xFF5F6773, following ? .16f : .08f),
            Tokens.alpha(following ? 0xFFFF5C90 : 0xFF323844, .6f));
        ctx.textCenterV(label, rect.centerX(), rect.centerY(),
            following ? 0xFFFF5C90 : 0xFF5F6773, .75f);
        hits.add(new Hit(rect, train.id, null, null, Action.FOLLOW, ""));
    }

    // ----- sidebar ---------------------------------------------------------

    private void drawSidebar(DrawCtx ctx, int mouseX, int mouseY) {
        Rect side = sidebarArea;
        // Returns early if the sidebar has no area, which also skips its tab and list hits.
        if (side.isEmpty()) return;
        ctx.hairlineV(side.x, side.y + 1, side.h - 2, 0xFF242932);
        // Inside a 12-pixel inset: the search box on top, the tab row 28 below it, and the list 8
        // below the tabs.
        Rect body = side.inset(12);

        Rect search = new Rect(body.x, body.y, body.w, 22);
        drawSearch(ctx, search);

        Rect tabRow = new Rect(body.x, body.y + 28, body.w, 20);
        float tabW = tabRow.w / TABS.length;
        for (int i = 0; i < TABS.length; i++) {
            Rect rect = new Rect(tabRow.x + i * tabW, tabRow.y, tabW, tabRow.h);
            boolean active = i == tab;
            if (active) {
                ctx.roundedRect(rect.inset(1), 4, 0xFF171A21);
                Shapes.rect(ctx, rect.x + 5, rect.bottom() - 2, rect.w - 10, 1.5f, 0xFFFF5C90);
            }
            ctx.textCenterV(TABS[i], rect.centerX(), rect.centerY(),
                active ? 0xFFECEEF2 : 0xFF5F6773, .75f);
            // Each tab hit carries its index in tabIndex for the TAB action.
            hits.add(new Hit(rect, null, null, Integer.valueOf(i), Action.TAB, ""));
        }

        // The list takes all remaining height and is clipped, so rows scrolled partly out are cut
        // at its edges.
        Rect listArea = new Rect(body.x, tabRow.bottom() + 8, body.w, body.bottom() - tabRow.bottom() - 8);
        if (listArea.isEmpty()) return;

        ctx.clip(listArea);
        switch (tab) {
            case 1 -> drawFleetList(ctx, listArea);
            case 2 -> drawStationList(ctx, listArea);
            case 3 -> drawAlertList(ctx, listArea);
            default -> drawLineList(ctx, listArea);
        }
        ctx.unclip();
    }

    private void drawSearch(DrawCtx ctx, Rect rect) {
        boolean focused = view.searchFocused();
        ctx.card(rect, 4, focused ? 0xFF171A21 : 0xFF0A0B0E, focused ? 0xFFFF5C90 : 0xFF242932);
        String text = view.search();
        // Empty and unfocused shows the placeholder; focused appends "_" as a caret after the
        // text.
        String shown = text.isEmpty() && !focused ? "Search stations  /" : text + (focused ? "_" : "");
        ctx.textV(Text.truncate(ctx, shown, rect.w - 16, .75f), rect.x + 8, rect.centerY(),
            text.isEmpty() && !focused ? 0xFF5F6773 : 0xFFECEEF2, .75f);
        hits.add(new Hit(rect, null, null, null, Action.SEARCH, ""));
    }

    private void drawLineList(DrawCtx ctx, Rect area) {
        // The legend scrolls as one: station groups sit below the last line.
        float total = map.lines().size() * 26f + 46;
        sidebarScroll.setMetrics(total, area.h);
        // The legend is shifted up by the scroll amount and is at least as tall as the visible
        // list.
        Rect inner = new Rect(area.x, area.y - sidebarScroll.value(), area.w,
            Math.max(area.h, total));

        int[] lineRows = RailMapArt.drawLegend(ctx, inner, map, view, legendHits);
        // Legend rectangles and line indices are paired by position, stopping at the shorter of
        // the two.
        for (int i = 0; i < legendHits.size() && i < lineRows.length; i++) {
            hits.add(new Hit(legendHits.get(i), null, null, lineRows[i], Action.LINE, ""));
        }

        float groupsY = inner.y + map.lines().size() * 26f + 8;
        if (groupsY + 30 < area.bottom() + sidebarScroll.value() + area.h) {
            Rect button = new Rect(inner.x, groupsY, inner.w, 20);
            ctx.card(button, 4, 0xFF0A0B0E, 0xFF242932);
            ctx.textCenterV("Station groups", button.centerX(), button.centerY(), 0xFF98A0AD, .75f);
            hits.add(new Hit(button, null, null, null, Action.GROUP_EDITOR, ""));
        }
        // A 3-pixel scrollbar runs along the list's right edge, as in every tab.
        sidebarScroll.drawBar(ctx, new Rect(area.right() - 3, area.y, 3, area.h));
    }

    private void drawFleetList(DrawCtx ctx, Rect area) {
        List<RailSnapshot.TrainState> trains = new ArrayList<>(map.snapshot().trains());
        // Rank: unhealthy 0, waiting for a signal 1, moving 2, anything else 3; ties are broken by
        // lower-case name. An unhealthy train therefore always lists above a moving one.
        trains.sort(Comparator.comparingInt((RailSnapshot.TrainState train) -> train.unhealthy() ? 0
                : train.waitingForSignal ? 1 : train.moving() ? 2 : 3)
            .thenComparing(train -> train.name.toLowerCase(Locale.ROOT)));
        if (trains.isEmpty()) {
            ctx.textCenterV("No trains", area.centerX(), area.centerY(), 0xFF5F6773, 1f);
            return;
        }
        // Rows sit 34 pixels apart and are 32 tall, leaving a 2-pixel gap.
        sidebarScroll.setMetrics(trains.size() * 34f, area.h);
        for (int i = 0; i < trains.size(); i++) {
            RailSnapshot.TrainState train = trains.get(i);
            Rect row = new Rect(area.x, area.y - sidebarScroll.value() + i * 34f, area.w - 5, 32);
            // Rows fully outside the list are skipped for both drawing and hits, so hidden rows
            // can't be clicked.
            if (row.bottom() < area.y || row.y > area.bottom()) continue;
            if (train.id.equals(view.selectedTrain())) ctx.roundedRect(row, 4, 0xFF171A21);
            // Action NONE with a train id makes handle select the train and frame its stall or
            // centre on it.
            hits.add(new Hit(row, train.id, null, null, Action.NONE, ""));

            int line = map.lineIndexOf(train.id);
            // The colour bar uses the train's line index, which is -1 when lineIndexOf finds no
            // line.
            Shapes.roundedRect(ctx, new Rect(row.x + 4, row.y + 4, 3, row.h - 8), 1.5f,
                RailMapArt.trainColor(train, line));
            ctx.text(Text.truncate(ctx, train.name, row.w - 30, 1f), row.x + 13, row.y + 3,
                0xFFECEEF2, 1f);
            String status = TrainIntel.status(train);
            ctx.text(Text.truncate(ctx, status, row.w - 30, .75f), row.x + 13, row.y + 17,
                train.unhealthy() ? 0xFFFF5A47 : 0xFF5F6773, .75f);
            if (train.id.equals(view.followTrain())) {
                ctx.textRightV("eye", row.right() - 6, row.centerY(), 0xFFFF5C90, .75f);
            }
        }
        sidebarScroll.drawBar(ctx, new Rect(area.right() - 3, area.y, 3, area.h));
    }

    private void drawStationList(DrawCtx ctx, Rect area) {
        List<Integer> order = new ArrayList<>();
        // Node indices are sorted by name rather than the nodes themselves, so each row's hit
        // keeps the real index the map uses.
        for (int i = 0; i < map.nodes().size(); i++) order.add(i);
        order.sort(Comparator.comparing(index -> map.nodes().get(index).name
            .toLowerCase(Locale.ROOT)));
        if (order.isEmpty()) {
            ctx.textCenterV("No stations", area.centerX(), area.centerY(), 0xFF5F6773, 1f);
            return;
        }
        sidebarScroll.setMetrics(order.size() * 34f, area.h);
        for (int i = 0; i < order.size(); i++) {
            int index = order.get(i);
            RailMap.Node node = map.nodes().get(index);
            Rect row = new Rect(area.x, area.y - sidebarScroll.value() + i * 34f, area.w - 5, 32);
            if (row.bottom() < area.y || row.y > area.bottom()) continue;
            if (index == view.selectedNode()) ctx.roundedRect(row, 4, 0xFF171A21);
            // Action NONE with a node index makes handle select the station and centre on it.
            hits.add(new Hit(row, null, Integer.valueOf(index), null, Action.NONE, ""));

            // Dot colour: a train present, else a train imminent, else neutral.
            int dot = node.presentTrain() != null ? 0xFF34D399
                : node.imminentTrain() != null ? 0xFFFBBF24 : 0xFF323844;
            Shapes.circle(ctx, row.x + 9, row.y + 10, 3, dot);
            ctx.text(Text.truncate(ctx, node.name, row.w - 40, 1f), row.x + 17, row.y + 4,
                0xFFECEEF2, 1f);

            // The next train to call here, across every member platform.
            String due = "nothing due";
            // Member platforms are checked in order, one board row each, stopping at the first
            // that has one; if none has a row, "nothing due" stays.
            for (RailSnapshot.Station member : node.members) {
                List<TrainIntel.BoardRow> board = TrainIntel.board(map.snapshot(), member, 1);
                if (!board.isEmpty()) { due = board.get(0).eta() + "  " + board.get(0).train; break; }
            }
            ctx.text(Text.truncate(ctx, due, row.w - 40, .75f), row.x + 17, row.y + 18,
                0xFF5F6773, .75f);

            // Merged stations get a member-count pill. Its GROUP_EXPAND hit is added after the
            // row's hit, so it wins clicks on the pill.
            if (node.isGroup()) {
                String count = node.members.size() + "x";
                float w = ctx.textWidth(count, .75f) + 12;
                Rect pill = new Rect(row.right() - w - 4, row.y + 8, w, 14);
                ctx.card(pill, 7, 0xFF0A0B0E, 0xFF242932);
                ctx.textCenterV(count, pill.centerX(), pill.centerY(), 0xFF98A0AD, .75f);
                hits.add(new Hit(pill, null, null, null, Action.GROUP_EXPAND, node.groupKey));
            }
        }
        sidebarScroll.drawBar(ctx, new Rect(area.right() - 3, area.y, 3, area.h));
    }

    private void drawAlertList(DrawCtx ctx, Rect area) {
        List<TrainIntel.Alert> alerts = TrainIntel.alerts(map.snapshot());
        if (alerts.isEmpty()) {
            ctx.textCenterV("Nothing wrong", area.centerX(), area.centerY() - 8, 0xFF34D399, 1f);
            ctx.textCenterV("every train has a driver and a route", area.centerX(),
                area.centerY() + 8, 0xFF5F6773, .75f);
            return;
        }
        sidebarScroll.setMetrics(alerts.size() * 46f, area.h);
        for (int i = 0; i < alerts.size(); i++) {
            TrainIntel.Alert alert = alerts.get(i);
            Rect row = new Rect(area.x, area.y - sidebarScroll.value() + i * 46f, area.w - 5, 42);
            if (row.bottom() < area.y || row.y > area.bottom()) continue;
            int severity = switch (alert.severity) {
                case CRITICAL -> 0xFFFF5A47;
                case WARN -> 0xFFFBBF24;
                default -> 0xFF5F6773;
            };
            ctx.card(row, 4, Tokens.alpha(severity, .07f), Tokens.alpha(severity, .3f));
            // Carries the alert's train id; when that is null the click is consumed and does
            // nothing.
            hits.add(new Hit(row, alert.trainId, null, null, Action.NONE, ""));
            Shapes.circle(ctx, row.x + 10, row.y + 11, 3, severity);
            ctx.text(Text.truncate(ctx, alert.subject, row.w - 24, 1f), row.x + 18, row.y + 5,
                0xFFECEEF2, 1f);
            // Details are cut to two lines by wrap; any further text is dropped.
            List<String> wrapped = wrap(ctx, alert.detail, row.w - 24, 2);
            for (int l = 0; l < wrapped.size(); l++) {
                ctx.text(wrapped.get(l), row.x + 18, row.y + 19 + l * 11, 0xFF5F6773, .75f);
            }
        }
        sidebarScroll.drawBar(ctx, new Rect(area.right() - 3, area.y, 3, area.h));
    }

    /** Greedy word wrap into at most {@code maxLines} lines. */
    private List<String> wrap(DrawCtx ctx, String text, float width, int maxLines) {
        // Widths are always measured at scale .75. If "alpha beta" fits but "alpha beta gamma"
        // does not, "alpha beta" is stored and "gamma" starts a new line. A single word wider than
        // the limit still gets its own line, because a break only happens when the line already
        // has text.
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (ctx.textWidth(candidate, .75f) > width && line.length() > 0) {
                lines.add(line.toString());
                // Returning here drops every remaining word once maxLines lines are full.
                if (lines.size() >= maxLines) return lines;
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        // The final partial line is kept only if the limit has not been reached.
        if (line.length() > 0 && lines.size() < maxLines) lines.add(line.toString());
        return lines;
    }

    // ----- station-group editor ---------------------------------------------

    private void drawGroupEditor(DrawCtx ctx, int mouseX, int mouseY) {
        // The card is at most 330 by 300 and shrinks to 40 less than the root card on small
        // screens.
        float w = Math.min(330, root.w - 40);
        float h = Math.min(300, root.h - 40);
        Rect card = new Rect(root.centerX() - w * 0.5f, root.centerY() - h * 0.5f, w, h);
        ctx.shadow(card.inset(-4), 12, 18, 0xA0000000);
        ctx.card(card, 12, 0xFF1E222B, 0xFF323844);
        // Added before the editor's controls, so every control below is checked before the card,
        // and the card before anything drawn earlier.
        hits.add(new Hit(card, null, null, null, Action.NONE, ""));   // swallows clicks

        Rect body = card.inset(16);
        ctx.text("Station groups", body.x, body.y, 0xFFECEEF2, 1.5f);
        ctx.text("Platforms matching a pattern are drawn as one station.",
            body.x, body.y + 22, 0xFF5F6773, .75f);

        Rect field = new Rect(body.x, body.y + 38, body.w - 52, 20);
        ctx.card(field, 4, groupDraftFocused ? 0xFF171A21 : 0xFF0A0B0E,
            groupDraftFocused ? 0xFFFF5C90 : 0xFF242932);
        // The placeholder shows only while the draft is empty and unfocused; focus adds the "_"
        // caret.
        String shown = groupDraft.isEmpty() && !groupDraftFocused ? "Quarry *" : groupDraft + (groupDraftFocused ? "_" : "");
        ctx.textV(Text.truncate(ctx, shown, field.w - 12, .75f), field.x + 7, field.centerY(),
            groupDraft.isEmpty() && !groupDraftFocused ? 0xFF5F6773 : 0xFFECEEF2, .75f);
        // SEARCH with payload "group" focuses this field instead of the station search.
        hits.add(new Hit(field, null, null, null, Action.SEARCH, "group"));

        Rect add = new Rect(field.right() + 6, field.y, 46, 20);
        ctx.card(add, 4, Tokens.alpha(0xFFFF5C90, .14f), Tokens.alpha(0xFFFF5C90, .5f));
        ctx.textCenterV("Add", add.centerX(), add.centerY(), 0xFFFF5C90, .75f);
        hits.add(new Hit(add, null, null, null, Action.GROUP_ADD, ""));

        float y = field.bottom() + 12;
        // The loop runs over a copy so the list can change while iterating, and rows stop before
        // the 40 pixels kept at the bottom for Done.
        for (String pattern : new ArrayList<>(groupPatterns)) {
            if (y + 22 > body.bottom() - 40) break;
            Rect row = new Rect(body.x, y, body.w, 20);
            ctx.roundedRect(row, 4, 0xFF0A0B0E);
            ctx.textV(Text.truncate(ctx, pattern, row.w - 60, .75f), row.x + 8, row.centerY(), 0xFF98A0AD, .75f);
            Rect remove = new Rect(row.right() - 52, row.y + 2, 48, 16);
            ctx.card(remove, 8, Tokens.alpha(0xFFFF5A47, .1f), Tokens.alpha(0xFFFF5A47, .35f));
            ctx.textCenterV("Remove", remove.centerX(), remove.centerY(), 0xFFFF5A47, .75f);
            hits.add(new Hit(remove, null, null, null, Action.GROUP_REMOVE, pattern));
            y += 24;
        }
        if (groupPatterns.isEmpty()) {
            ctx.text("No saved patterns. Automatic grouping is " + (view.autoGroup() ? "on." : "off."),
                body.x, y, 0xFF5F6773, .75f);
            y += 18;
        }

        // Patterns the map suggests on its own, each offered to save.
        List<String> suggestions = RailMap.suggestGroups(map.snapshot(), groupPatterns);
        if (!suggestions.isEmpty() && y + 30 < body.bottom() - 26) {
            ctx.text(Text.track("Found automatically"), body.x, y, 0xFF5F6773, .75f);
            float sy = y + 14;
            for (String suggestion : suggestions) {
                if (sy + 20 > body.bottom() - 26) break;
                Rect row = new Rect(body.x, sy, body.w, 18);
                ctx.roundedRect(row, 4, Tokens.alpha(0xFF34D399, .07f));
                ctx.textV(Text.truncate(ctx, suggestion, row.w - 20, .75f), row.x + 8,
                    row.centerY(), 0xFF5F6773, .75f);
                ctx.textRightV("save", row.right() - 8, row.centerY(), 0xFF34D399, .75f);
                hits.add(new Hit(row, null, null, null, Action.GROUP_ADD, suggestion));
                sy += 21;
            }
        }

        Rect close = new Rect(body.x, body.bottom() - 20, body.w, 20);
        ctx.card(close, 4, 0xFF171A21, 0xFF323844);
        ctx.textCenterV("Done", close.centerX(), close.centerY(), 0xFF98A0AD, .75f);
        // Done reuses the GROUP_EDITOR toggle, which closes the editor since it is open.
        hits.add(new Hit(close, null, null, null, Action.GROUP_EDITOR, ""));
    }

    /**
     * With a panel the patterns are stored on it and sent to the server for its block position;
     * either way the cleared signature rebuilds the map next frame.
     */
    private void commitGroups() {
        if (panel != null) {
            panel.setTrainMapGroups(groupPatterns);
            PacketDistributor.sendToServer(
                new TrainMapGroupPacket(panel.getBlockPos(), groupPatterns));
        }
        builtSignature = "";   // the rebuild runs next frame
    }

    // ----- input -------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Newest hit first, so overlays beat what lies beneath. handle always returns true, so
            // the first rectangle under the cursor takes the click.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit hit = hits.get(i);
                if (hit.rect().contains(mouseX, mouseY) && handle(hit)) return true;
            }
            // Clicking outside the open card dismisses it instead of reaching
            // whatever is underneath.
            if (groupEditorOpen) {
                groupEditorOpen = false;
                return true;
            }
            // Clicking anywhere else releases text focus, so later keys do not type.
            view.setSearchFocused(false);
            groupDraftFocused = false;
        }

        // Left clicks reach here only after missing every hit; other buttons skip the hit list and
        // go straight to the plot.
        if (!groupEditorOpen && plotArea.contains(mouseX, mouseY)) {
            // In the diagram, a click of any button in the plot tries to pick a train.
            if (diagram) { selectOnDiagram(mouseX, mouseY); return true; }
            // Right-click on a pinned station un-pins it.
            if (button == 1) {
                // Un-pinning uses a 13-pixel radius, and the new pin set is saved through MapPins
                // at once.
                int node = view.nodeAt(map, layout, mouseX, mouseY, 13f);
                if (node >= 0 && layout.isPinned(node)) {
                    layout.unpin(node);
                    MapPins.adopt(layout.pins());
                    return true;
                }
            }
            // Starts a view gesture with the station under the cursor, or -1; what happens next is
            // decided in mouseDragged and mouseReleased.
            view.press(mouseX, mouseY, view.nodeAt(map, layout, mouseX, mouseY, 13f), layout);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean handle(Hit hit) {
        switch (hit.action()) {
            // The scroll is reset because all tabs share it.
            case TAB -> { tab = hit.tabIndex(); sidebarScroll.jumpTo(0); }
            // Exactly one text field ends up focused: the editor draft for payload "group",
            // otherwise the station search.
            case SEARCH -> { boolean group = "group".equals(hit.payload());
                             view.setSearchFocused(!group); groupDraftFocused = group; }
            case DIMENSION -> cycleDimension();
            case MODE_GEO -> setMode(MapLayout.Mode.GEOGRAPHIC);
            case MODE_SCHEMATIC -> setMode(MapLayout.Mode.SCHEMATIC);
            case MODE_STRIP -> setMode(MapLayout.Mode.STRIP);
            case TOGGLE_GRID -> view.toggleGrid();
            case TOGGLE_LABELS -> view.toggleLabels();
            case TOGGLE_ANIMATE -> view.toggleAnimate();
            // Clearing the signature rebuilds the map with the new grouping next frame.
            case TOGGLE_GROUPING -> { view.setAutoGroup(!view.autoGroup()); builtSignature = ""; }
            case TOGGLE_TRACK -> view.toggleTrack();
            case TOGGLE_DIM_IDLE -> view.toggleDimIdle();
            case FIT -> view.fit(map, layout, false);
            case FOLLOW -> view.toggleFollow(hit.trainId());
            // Zooming in by 1.35 and out by 1/1.35 cancel each other, so one click of each
            // restores the scale.
            case ZOOM_IN -> view.zoomBy(1.35f);
            case ZOOM_OUT -> view.zoomBy(1f / 1.35f);
            // The emptied pin set is also saved, so the reset survives closing the screen.
            case RESET_PINS -> { layout.clearPins(); MapPins.adopt(layout.pins()); }
            case CENTRE_PLAYER -> view.centreOnPlayer();
            // Opening or closing the editor always drops focus from its field.
            case GROUP_EDITOR -> { groupEditorOpen = !groupEditorOpen; groupDraftFocused = false; }
            case GROUP_ADD -> {
                // An empty payload means the Add button, which takes the trimmed draft; a payload
                // is a suggestion. Empty or duplicate patterns are ignored, and the draft is
                // cleared only for the Add button.
                String pattern = hit.payload().isEmpty() ? groupDraft.trim() : hit.payload();
                if (!pattern.isEmpty() && !groupPatterns.contains(pattern)) {
                    groupPatterns.add(pattern);
                    commitGroups();
                }
                if (hit.payload().isEmpty()) groupDraft = "";
            }
            // Removal is by pattern text, and the change is committed like an add.
            case GROUP_REMOVE -> { groupPatterns.remove(hit.payload()); commitGroups(); }
            case GROUP_EXPAND -> { view.toggleGroup(hit.payload()); builtSignature = ""; }
            case LINE -> {
                // Selecting a line fits the view to it.
                view.selectLine(hit.tabIndex());
                // After selectLine the selected line is checked again, and only a line at 0 or
                // above is fitted and rebuilds the strip.
                if (view.selectedLine() >= 0) {
                    view.fitLine(map, layout, view.selectedLine());
                    if (view.mode() == MapLayout.Mode.STRIP) layout.buildStrip(stripLine());
                }
            }
            case DIAGRAM -> {
                diagram = !diagram;
                // The graph is first given the screen's map; a selected train's line is then
                // looked up in the live map the diagram draws from.
                graph.ensureLine(map);
                // Opening the diagram with a train selected shows that train's line.
                if (diagram && view.selectedTrain() != null) {
                    graph.setSelectedTrain(view.selectedTrain());
                    int line = ClientRailMap.get().lineIndexOf(view.selectedTrain());
                    if (line >= 0) graph.setLine(line);
                }
            }
            // A span chip without an index falls back to span 2.
            case GRAPH_SPAN -> graph.setSpanIndex(hit.tabIndex() == null ? 2 : hit.tabIndex());
            case GRAPH_SPACING -> graph.toggleSpacing();
            case GRAPH_PLANNED -> graph.togglePlanned();
            case GRAPH_MEETS -> graph.toggleConflicts();
            case GRAPH_LIVE -> graph.goLive();
            // The filter is cleared and flushed, and the signature reset rebuilds the map with
            // every train shown.
            case SHOW_ALL -> { RailFilter.get().showEverything(); RailFilter.get().flush();
                               builtSignature = ""; }
            case FRAME_STALL -> frameWorstStall();
            // Handles rows marked NONE: trains from the fleet and alert lists and stations from
            // the station list.
            default -> {
                if (hit.trainId() != null) {
                    view.selectTrain(hit.trainId());
                    // A stalled train frames its whole stall; any other is centred on.
                    TrainIntel.Stall stall = stallOf(hit.trainId());
                    var motion = view.motion(hit.trainId());
                    // A train in a stall frames the whole stall at .6; otherwise the view centres
                    // on the train's current motion. Both need the selection to have taken effect.
                    if (stall != null && view.selectedTrain() != null) {
                        view.frameTrains(stall.trains, .6f);
                    } else if (motion != null && view.selectedTrain() != null) {
                        view.centreOn(motion.x, motion.y);
                    }
                } else if (hit.nodeIndex() != null) {
                    view.selectNode(hit.nodeIndex());
                    if (view.selectedNode() >= 0) centreOnNode(view.selectedNode());
                }
            }
        }
        return true;
    }

    private void setMode(MapLayout.Mode mode) {
        // The strip is built before the mode changes so the following fit sees strip positions.
        if (mode == MapLayout.Mode.STRIP) layout.buildStrip(stripLine());
        view.setMode(mode);
        view.fit(map, layout, false);
    }

    private void centreOnNode(int index) {
        // Positions are read for the current mode, since each mode places a node differently.
        view.centreOn(layout.x(index, view.mode()), layout.y(index, view.mode()));
    }

    private boolean selectOnMap(double mouseX, double mouseY) {
        // Trains are hit within 12 pixels and stations within 13; selecting a station also
        // switches the sidebar to the station list.
        UUID train = view.trainAt(map, mouseX, mouseY, 12f);
        if (train != null) { view.selectTrain(train); return true; }
        int node = view.nodeAt(map, layout, mouseX, mouseY, 13f);
        if (node >= 0) { view.selectNode(node); if (view.selectedNode() >= 0) tab = 2; return true; }
        return false;
    }

    /**
     * Cycles all, then each dimension in order, then back to all. With [a, b]: "" becomes a, a
     * becomes b, b becomes "". A saved dimension no longer listed gives index -1 and restarts at
     * the first.
     */
    private void cycleDimension() {
        List<String> dims = new ArrayList<>(ClientRailNetwork.get().dimensions());
        if (dims.isEmpty()) return;
        int current = view.dimension().isEmpty() ? -1 : dims.indexOf(view.dimension());
        int next = current + 1;
        view.setDimension(next >= dims.size() ? "" : dims.get(next));
        builtSignature = "";
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (diagram && !graphFrame.plot().isEmpty() && plotArea.contains(mouseX, mouseY)) {
            // Dragging scrolls the diagram in time, scaled to the span shown per pixel.
            float timePerPixel = (graph.span() + graph.future()) / Math.max(1f, graphFrame.plot().w);
            graph.scrollBy((float) dragX * timePerPixel, RailHistory.span());
            return true;
        }
        // Map drags continue only while a gesture started by press is active; the flag tells the
        // view whether a non-left button is dragging.
        if (view.gesture() != MapView.Gesture.NONE) {
            view.drag(mouseX, mouseY, button != 0, layout, lastDelta);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (view.gesture() != MapView.Gesture.NONE) {
            // release reports whether the gesture was a click rather than a drag.
            boolean clicked = view.release(layout);
            // Pins are saved when any exist or when MapPins already held some, so removing the
            // last pin is saved too.
            if (layout.anyPinned() || !MapPins.all().isEmpty()) MapPins.adopt(layout.pins());
            if (clicked && button == 0) {
                long now = System.currentTimeMillis();
                // A double click needs under 300 ms and under 6 pixels from the last click. The
                // first click of the pair has already selected whatever it hit before the zoom.
                boolean isDouble = now - lastClickAt < 300
                    && Math.hypot(mouseX - lastClickX, mouseY - lastClickY) < 6;
                // The stamp moves on every click, so a third quick click pairs with the second and
                // zooms again.
                lastClickAt = now;
                lastClickX = mouseX;
                lastClickY = mouseY;
                if (isDouble) {
                    view.zoomAt(mouseX, mouseY, 1.9f);
                } else {
                    selectOnMap(mouseX, mouseY);
                }
            }
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // While the editor is open, scrolling is swallowed everywhere.
        if (groupEditorOpen) return true;
        if (plotArea.contains(mouseX, mouseY)) {
            if (diagram) { graph.zoom(scrollY > 0); return true; }
            // 1.16 and 0.862 are near reciprocals, so one notch up and one down leave the zoom
            // almost unchanged.
            view.zoomAt(mouseX, mouseY, scrollY > 0 ? 1.16f : 0.862f);
            return true;
        }
        // The sidebar's answer is returned, so unused wheel input can fall through.
        if (sidebarArea.contains(mouseX, mouseY)) return sidebarScroll.wheel(scrollY);
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Focused fields take every key before the shortcuts below, and editText always returns
        // true, so neither letters nor Escape trigger shortcuts while typing.
        if (groupDraftFocused) return editText(keyCode, true);
        if (view.searchFocused()) return editText(keyCode, false);

        switch (keyCode) {
            // Escape closes the editor first, and only a second press leaves the screen.
            case GLFW.GLFW_KEY_ESCAPE -> { if (groupEditorOpen) groupEditorOpen = false; else onClose(); return true; }
            // Focuses search and shows the station list.
            case GLFW.GLFW_KEY_SLASH -> { view.setSearchFocused(true); tab = 2; return true; }
            case GLFW.GLFW_KEY_1 -> { setMode(MapLayout.Mode.GEOGRAPHIC); return true; }
            case GLFW.GLFW_KEY_2 -> { setMode(MapLayout.Mode.SCHEMATIC); return true; }
            case GLFW.GLFW_KEY_3 -> { setMode(MapLayout.Mode.STRIP); return true; }
            case GLFW.GLFW_KEY_R -> { view.fit(map, layout, false); return true; }
            case GLFW.GLFW_KEY_G -> { view.toggleGrid(); return true; }
            case GLFW.GLFW_KEY_L -> { view.toggleLabels(); return true; }
            // Follow toggles only when a train is selected; the key is consumed either way.
            case GLFW.GLFW_KEY_F -> { if (view.selectedTrain() != null) view.toggleFollow(view.selectedTrain()); return true; }
            case GLFW.GLFW_KEY_T -> { view.toggleTrack(); return true; }
            // Drag and scroll are the primary pan/zoom; these are the single-key set.
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> { view.nudge(0, -panStep()); return true; }
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> { view.nudge(0, panStep()); return true; }
            case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> { view.nudge(-panStep(), 0); return true; }
            case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> { view.nudge(panStep(), 0); return true; }
            case GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> { view.zoomBy(1.35f); return true; }
            case GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> { view.zoomBy(1f / 1.35f); return true; }
            default -> { return super.keyPressed(keyCode, scanCode, modifiers); }
        }
    }

    private boolean editText(int keyCode, boolean group) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape clears the text as well as the focus.
            if (group) { groupDraftFocused = false; groupDraft = ""; }
            else { view.setSearchFocused(false); view.setSearch(""); }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (group) {
                // Enter adds the typed pattern.
                String pattern = groupDraft.trim();
                if (!pattern.isEmpty() && !groupPatterns.contains(pattern)) {
                    groupPatterns.add(pattern);
                    commitGroups();
                }
                groupDraft = "";
            } else {
                view.setSearchFocused(false);
                // Enter leaves the search, selects the first matching station and centres on it;
                // with no match nothing is selected.
                List<Integer> matches = view.searchHits(map);
                if (!matches.isEmpty()) { view.selectNode(matches.get(0)); centreOnNode(matches.get(0)); }
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (group && !groupDraft.isEmpty()) groupDraft = groupDraft.substring(0, groupDraft.length() - 1);
            else if (!group && !view.search().isEmpty())
                view.setSearch(view.search().substring(0, view.search().length() - 1));
            return true;
        }
        // Every other key is consumed; typed characters arrive separately through charTyped.
        return true;
    }

    @Override
    public boolean charTyped(char ch, int modifiers) {
        // The draft is checked before the search. Each field stops at 48 characters, and
        // characters below 0x20 are passed on.
        if (groupDraftFocused && groupDraft.length() < 48 && ch >= 0x20) { groupDraft += ch; return true; }
        if (view.searchFocused() && view.search().length() < 48 && ch >= 0x20) {
            view.setSearch(view.search() + ch);
            return true;
        }
        return super.charTyped(ch, modifiers);
    }

    /**
     * Seconds since the previous frame from the system clock, clamped to at most
     * 1/20 s; the first frame counts as 1/60 s. {@code lastDelta} keeps a copy
     * with a lower bound of 1/240 s for drag handling.
     */
    private float frameDelta() {
        // Examples: a 33 ms gap gives 0.033 for both values; a 100 ms gap is clamped to 0.05; a 2
        // ms gap returns 0.002 while lastDelta is raised to 1/240, about 0.0042.
        long now = System.nanoTime();
        // The first call returns without changing lastDelta, which keeps its 1/60 start.
        if (lastFrameNanos == 0L) { lastFrameNanos = now; return 1f / 60f; }
        float dt = (now - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = now;
        lastDelta = Math.max(1f / 240f, Math.min(dt, 1f / 20f));
        return Math.max(0f, Math.min(dt, 1f / 20f));
    }

    /**
     * Arrow and WASD panning moves a quarter of the plot width, at least 40 pixels; a plot 400
     * wide pans by 100.
     */
    private float panStep() { return Math.max(40f, plotArea.w * 0.25f); }

    @Override
    public void onClose() {
        // Pins are flushed before any screen change, whether to the parent screen or closing
        // outright.
        MapPins.flush();   // arrangement survives leaving the screen
        // Return to the screen this was opened from, if any.
        if (minecraft != null && parentScreen != null) minecraft.setScreen(parentScreen);
        else super.onClose();
    }
}
