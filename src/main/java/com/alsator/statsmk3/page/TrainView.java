/*
 * Draws and drives the client-side Trains page of a panel, where six modes (network map, line
 * diagram, departure boards, fleet list, service regularity and alerts) share one header, KPI row
 * and search field. Each update pulls the rail snapshot, applies the current filter and rebuilds
 * the map and its layout only when the roster signature or the filter revision has changed;
 * otherwise it refreshes the trains in place. Each draw clears and refills a list of hit
 * rectangles, each tagged with an Action and a payload. Mouse presses walk that list from last to
 * first, so later-drawn regions such as overlays win. Face chips and overlay choices write into
 * Mk3Settings and commit them, while filter and fold changes go to RailFilter or the panel and
 * force a rebuild.
 */
package com.alsator.statsmk3.page;

import com.alsator.client.MapPins;
import com.alsator.client.TrainMapScreen;
import com.alsator.network.TrainMapGroupPacket;
import com.alsator.power.LimiterLadder;
import com.alsator.powertrack.PowerTrackFacts;
import com.alsator.statsmk3.Mk3Settings;
import com.alsator.statsmk3.ui.Layout;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Scroll;
import com.alsator.statsmk3.ui.Segmented;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.TextField;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.statsmk3.view.StudioContext;
import com.alsator.statsmk3.view.StudioView;
import com.alsator.train.map.ClientRailMap;
import com.alsator.train.map.LineChainage;
import com.alsator.train.map.MapLayout;
import com.alsator.train.map.MapView;
import com.alsator.train.map.RailHistory;
import com.alsator.train.map.RailMap;
import com.alsator.train.map.RailMapArt;
import com.alsator.train.map.RailPerformance;
import com.alsator.train.map.RailPerformanceArt;
import com.alsator.train.map.TrainConsistArt;
import com.alsator.train.map.TrainGraphArt;
import com.alsator.train.map.TrainGraphView;
import com.alsator.train.power.TrainChargeReading;
import com.alsator.train.smart.ClientRailNetwork;
import com.alsator.train.smart.RailFilter;
import com.alsator.train.smart.RailSnapshot;
import com.alsator.train.smart.TrainIntel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Trains page: network map, train diagram, departure boards, fleet list,
 * service regularity and alerts.
 */
@OnlyIn(Dist.CLIENT)
public final class TrainView extends StudioView {

    /**
     * Mode indices shared by the Segmented strip, the drawContent switch and the KPI destinations;
     * drawContent draws the network view for any index it does not name.
     */
    private static final String[] MODES = TrainPageLayout.MODES;
    private static final int NETWORK = 0;
    private static final int DIAGRAM = 1;
    private static final int BOARD = 2;
    private static final int FLEET = 3;
    private static final int SERVICE = 4;
    private static final int ALERTS = 5;

    /**
     * GLFW key codes compared in keyPressed after the base view has had the key; only Escape,
     * slash and F are handled here.
     */
    private static final int GLFW_ESCAPE = 256;
    private static final int GLFW_SLASH = 47;
    private static final int GLFW_F = 70;

    /**
     * Every clickable region drawn this frame records one of these, and handle() switches on it to
     * decide what the press does.
     */
    private enum Action {
        SELECT_TRAIN, SELECT_STATION, SELECT_LINE, BACK,
        TOGGLE_RULE, DROP_RULE, ADD_STATION_RULE, ADD_TRAIN_RULE, ADD_GROUP,
        DROP_GROUP, SHOW_ALL, FLAG_DOCKED, FLAG_PARKED, FLAG_PROBLEMS,
        CLOSE_OVERLAY, OPEN_FILTERS, OPEN_VIEW, FULL_MAP, MAP_MODE,
        KPI, SELECT_SERVICE, GRAPH_LINE, GRAPH_SPAN, GRAPH_SPACING,
        OPEN_SERVICE, MAP_FIT, MAP_ME, FOLLOW, OPEN_BOARD, FLEET_SORT,
        GRAPH_PLANNED, GRAPH_MEETS, GRAPH_LIVE, GRAPH_HOLDS, GRAPH_GRID,
        VIEW_TOGGLE, FACE_BOARD, FACE_DIAGRAM, OPEN_FACE, FACE_MODE,
        FACE_FOCUS, FACE_FLAG, FACE_TARGET, FACE_ADD_STATION, FACE_SET
    }

    /**
     * One clickable region from the last draw. The payload type depends on the action: a UUID for
     * trains and stations, an Integer for lines, services and chip indices, a Rule, a String name,
     * a KpiTarget, a FaceSet or a Boolean for BACK, and handle() casts it to match.
     */
    private record Hit(Rect rect, Action action, Object payload) {}

    /** Destination for a KPI cell, carried with the hit. */
    private record KpiTarget(int mode, UUID train) {}

    // --- state ---

    private int mode;

    /**
     * listScroll is shared by the station, fleet, service and alert lists because only one mode
     * draws at a time; switchMode jumps it back to 0 so a new list never opens part-way down.
     */
    private final Scroll listScroll = new Scroll();
    private final Scroll boardScroll = new Scroll();
    private final Scroll panelScroll = new Scroll();

    /**
     * Both selections survive mode switches and rebuilds, so they may name an id no longer in the
     * snapshot; every reader looks them up again and copes with null.
     */
    private UUID selectedTrain;
    private UUID selectedStation;

    /**
     * The label order must match the cases 0 to 3 in fleetOrder; each press on the sort chip steps
     * fleetSort round this array modulo its length.
     */
    private static final String[] FLEET_SORTS = {"Attention", "Name", "Speed", "Service"};
    private int fleetSort;

    /** Text and spacing scale for the page, taken from its laid-out size. */
    private TrainPageLayout.Density density = TrainPageLayout.density(Rect.EMPTY);

    /** Scales a pixel length by the page density. */
    private float scaled(float px) { return px * density.step(); }

    /** Text scale for the main labels. */
    private float primary() { return density.primary(); }

    /** Text scale for secondary labels. */
    private float secondary() { return density.secondary(); }

    /**
     * Row pitch for board, fleet and service rows, and the separate pitch for the station list;
     * drawn rows are two pixels shorter than the pitch to leave a gap.
     */
    private float rowH() { return density.rowH(); }
    private float listRowH() { return density.listRowH(); }

    /**
     * Assigned in build() from the TrainPageLayout frame; every draw and every hit test reads
     * these, so they stay empty until the first layout.
     */
    private Rect kpiArea = Rect.EMPTY;
    private Rect controlArea = Rect.EMPTY;
    private Rect contentArea = Rect.EMPTY;
    private Rect listArea = Rect.EMPTY;
    private Rect detailArea = Rect.EMPTY;

    /**
     * Cleared at the start of drawContent and refilled in draw order, so a press always tests the
     * regions exactly as they were last painted.
     */
    private final List<Hit> hits = new ArrayList<>();

    // --- overlay ---

    private static final int OVERLAY_NONE = 0;
    /**
     * Only one overlay is open at a time; the open one decides overlayRect's height and which draw
     * method paints last.
     */
    private static final int OVERLAY_FILTERS = 1;
    private static final int OVERLAY_VIEW = 2;
    private static final int OVERLAY_FACE = 3;

    private int overlay = OVERLAY_NONE;

    /** Choices offered by the wall face overlay. */
    private static final Mk3Settings.FaceMode[] FACE_MODES = {
        Mk3Settings.FaceMode.INSTRUMENTS, Mk3Settings.FaceMode.TRAIN_BOARD,
        Mk3Settings.FaceMode.TRAIN_MAP, Mk3Settings.FaceMode.TRAIN_ROUTE,
        Mk3Settings.FaceMode.TRAIN_DIAGRAM, Mk3Settings.FaceMode.TRAIN_FOCUS,
        Mk3Settings.FaceMode.TRAIN_STATUS};
    /**
     * Parallel to FACE_MODES: a FACE_MODE hit carries the index into both arrays, so the two must
     * stay the same length and order.
     */
    private static final String[] FACE_MODE_LABELS = {
        "Instruments", "Departures", "Line map", "Route strip", "Diagram", "One train", "Status"};
    /**
     * Single bits, one per label in FACE_FLAG_LABELS; faceFlagRow reads and FACE_FLAG toggles the
     * bit at the same index.
     */
    private static final int[] FACE_FLAGS = {1, 2, 4, 8, 16, 32, 64};
    private static final String[] FACE_FLAG_LABELS = {
        "Speed", "Calling points", "Why it is late", "Cargo",
        "Names on the map", "Real track", "Forecasts"};
    /**
     * Indexed by position: the FACE_FOCUS handler uses the chip index as an ordinal into
     * Mk3Settings.MapFocus.values() and the overlay lights the chip at mapFocus.ordinal(), so this
     * order must follow that enum.
     */
    private static final String[] FACE_FOCUS_LABELS = {
        "Whole network", "This service", "This train", "Board stations", "Around the panel"};
    /**
     * One field serves all three "add" rows in the filter overlay; patternTarget records which row
     * opened it, and commitPattern branches on that.
     */
    private final TextField patternField = new TextField(this::commitPattern);

    /** The page's own search field in the control row. */
    private final TextField searchField = new TextField(this::commitSearch);
    /**
     * EMPTY while the control row is too narrow for the field; the slash key only opens the search
     * when this is not empty.
     */
    private Rect searchArea = Rect.EMPTY;
    private int patternTarget;

    /**
     * Values for patternTarget, set by the ADD_* actions and matched in addRow and commitPattern.
     */
    private static final int PATTERN_STATION = 0;
    private static final int PATTERN_TRAIN = 1;
    private static final int PATTERN_GROUP = 2;

    /**
     * The board's face button rectangle and station name as last drawn; drawContent resets the
     * rectangle to EMPTY before each mode draws.
     */
    private Rect faceButton = Rect.EMPTY;
    private String faceButtonStation = "";

    // --- map (mode 0) ---

    private RailMap map = RailMap.flat(RailSnapshot.EMPTY);
    /**
     * Always rebuilt together with map, because its node positions are tied to that map's nodes.
     */
    private MapLayout layout = new MapLayout(map);
    /**
     * Kept across rebuilds, so zoom, pan, mode, follow and selection carry over when the topology
     * changes.
     */
    private final MapView mapView = new MapView();
    /**
     * Shared by the network and diagram modes, whichever drew last; the mouse handlers check the
     * mode before trusting it.
     */
    private Rect plotArea = Rect.EMPTY;
    private Rect inspectorArea = Rect.EMPTY;
    /**
     * The last overlay box drawn; presses inside it are not treated as outside clicks, and hover
     * over it suppresses map tooltips.
     */
    private Rect overlayArea = Rect.EMPTY;

    /** The last topology built from, so the map is only rebuilt when it must be. */
    private int builtRoster = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE stands for "nothing built yet"; writing it into builtRoster elsewhere
     * forces the next update to rebuild.
     */
    private int builtFilter = Integer.MIN_VALUE;

    /**
     * NaN until the first mouseMoved, which makes drawHover clear any hover.
     */
    private double hoverX = Double.NaN;
    private double hoverY = Double.NaN;
    /**
     * The clamped frame time kept from update() for mouseDragged, which has no delta of its own.
     */
    private float lastDelta = 1f / 60f;

    // --- timetable (mode 1) ---

    private final TrainGraphView graph = new TrainGraphView();
    /**
     * The plot and lane rectangles of the last diagram draw; click and hover conversions between
     * pixels, time and chainage use these.
     */
    private TrainGraphArt.Frame graphFrame = TrainGraphArt.Frame.EMPTY;

    // --- service (mode 4): which service a single-pane view shows.  -1 is the list.

    private final Scroll serviceScroll = new Scroll();
    /**
     * Filled by RailMapArt.drawLegend with one rectangle per drawn legend row, in the same order
     * as the indices it returns.
     */
    private final List<Rect> legendHits = new ArrayList<>();
    /**
     * The line index of the picked service, or -1 when the single-pane service view should show
     * the list.
     */
    private int selectedService = -1;

    /**
     * Both text fields start hidden; drawSearch and addRow show them only once there is a place
     * laid out for them.
     */
    public TrainView(StudioContext context) {
        super(context);
        patternField.textScale(0.75f).placeholder("Name or Name *");
        patternField.setVisible(false);
        searchField.placeholder("Search");
        searchField.setVisible(false);
    }

    @Override public String id() { return "trains"; }
    @Override public String label() { return "Trains"; }

    /** A small train: body, window band and two wheels. */
    @Override
    public void drawIcon(PanelSurface s, float cx, float cy, int color) {
        // Offsets are around (cx, cy): a 10 by 9 outlined body, a thin band through it and two
        // wheels below.
        Shapes.roundedRectOutline(s, new Rect(cx - 5f, cy - 6f, 10f, 9f), 2f, 1.2f, color);
        Shapes.rect(s, cx - 5f, cy - 2f, 10f, 1.2f, color);
        Shapes.circle(s, cx - 3f, cy + 4.5f, 1.5f, color);
        Shapes.circle(s, cx + 3f, cy + 4.5f, 1.5f, color);
    }
    /**
     * Returns false, so this page does not use the dock.
     */
    @Override public boolean usesDock() { return false; }

    /** True while either text field is being edited. */
    @Override public boolean capturesTyping() { return patternField.editing() || searchField.editing(); }

    /**
     * Runs when the page is laid out; the density and all areas come from one TrainPageLayout
     * frame, so they always agree with each other.
     */
    @Override
    protected void build() {
        TrainPageLayout.Frame frame = TrainPageLayout.of(area);
        density = frame.density();
        kpiArea = frame.kpi();
        controlArea = frame.control();
        contentArea = frame.content();
        listArea = frame.list();
        detailArea = frame.detail();

        // The strip reads mode through a supplier, so a switch made by a KPI or alert click is
        // highlighted on the next frame without rebuilding.
        Segmented modes = new Segmented(MODES, () -> mode, this::switchMode).textScale(density.secondary());
        modes.setBounds(frame.modes());
        searchField.textScale(density.secondary());

        widgets.add(modes);
        widgets.add(patternField);
        widgets.add(searchField);
    }

    /**
     * A new mode starts at the top of its lists and with no overlay or pattern field open; the
     * selections are kept.
     */
    private void switchMode(int next) {
        mode = next;
        listScroll.jumpTo(0f);
        boardScroll.jumpTo(0f);
        serviceScroll.jumpTo(0f);
        overlay = OVERLAY_NONE;
        patternField.setVisible(false);
    }

    // --- the panel's own search ---

    private String query() {
        // Trimmed and lower-cased with Locale.ROOT, so matching does not depend on the player's
        // locale.
        String q = searchField.text().trim();
        return q.toLowerCase(Locale.ROOT);
    }

    /** Whether a name survives the search.  An empty query matches everything. */
    private boolean matches(String name) {
        // A null name matches only when the query is empty.
        String q = query();
        return q.isEmpty() || (name != null && name.toLowerCase(Locale.ROOT).contains(q));
    }

    private void commitSearch(String text) {
        // On the map, committing a search selects and centres on the first hit.
        if (mode != NETWORK || text == null || text.isBlank()) return;
        // A local list that hides the hits field; it holds node indices, not Hit records.
        List<Integer> hits = mapView.searchHits(map);
        if (!hits.isEmpty()) {
            mapView.selectNode(hits.get(0));
            mapView.centreOn(layout, hits.get(0));
        }
    }

    // --- data ---

    @Override
    public void update(float delta) {
        // Each scroll is advanced every frame, not only the visible one, so a list left
        // mid-animation settles before it is shown again.
        super.update(delta);
        // Clamps the frame time to between 1/240 and 1/20; a 0.1 second hitch is stored as 0.05 so
        // a drag step cannot jump too far.
        lastDelta = Math.max(1f / 240f, Math.min(delta, 1f / 20f));

        listScroll.update(delta);
        boardScroll.update(delta);
        panelScroll.update(delta);
        serviceScroll.update(delta);
        // Both calls run on every update while this page updates, before the snapshot is read.
        ctx.panel.markTrainMapActive();
        ClientRailNetwork.requestUpdates();

        // Runs before mapView.update so the view advances against the map and layout of this
        // frame.
        rebuildIfChanged();

        ClientRailMap.sampled();

        // The player may be null, for example while no world is loaded, and then the previous
        // position is kept.
        var player = Minecraft.getInstance().player;
        if (player != null) {
            mapView.setPlayer((float) player.getX(), (float) player.getZ(), player.getYRot());
        }

        mapView.update(delta, map, layout);
    }

    /**
     * Rebuilds the topology only when the roster or the filter changed;
     * otherwise the live readings are refreshed in place.
     */
    private void rebuildIfChanged() {
        // The filter is applied before the signature is taken, so hiding or showing stations
        // changes the signature and causes a rebuild.
        RailSnapshot raw = ClientRailNetwork.get();
        RailSnapshot filtered = RailFilter.get().apply(raw);
        // When both numbers match the last build, only the live readings change and the existing
        // layout is reused.
        int roster = RailMap.rosterSignature(filtered);
        int filter = RailFilter.get().revision();
        if (roster == builtRoster && filter == builtFilter) {
            // Topology is the same - refresh the trains in place so the
            // lines keep their shape and colour rather than reshuffling.
            map.refresh(filtered);
            return;
        }
        builtRoster = roster;
        builtFilter = filter;
        // An in-progress node drag refers to a node index of the old map, so it is cancelled
        // before the map is replaced.
        if (mapView.grabbedNode() >= 0) mapView.cancelGesture();
        // Built from the filtered snapshot with the panel's fold patterns and the view's expanded
        // groups, so folds and expansions take effect only on a rebuild.
        map = RailMap.build(filtered, ctx.panel.getTrainMapGroups(), true, mapView.expandedGroups());
        layout = new MapLayout(map);
        // Reapplies the shared pins to the fresh layout so dragged node positions survive a
        // rebuild.
        layout.restorePins(MapPins.all());
        // Runs only after a rebuild, so the filter lists grow when the groups or services change,
        // not on every frame.
        offerFilterRules();
    }

    /** Offers every group and service title as a filter rule. */
    private void offerFilterRules() {
        // Each group name and each non-empty service title is offered with " *" appended, ready to
        // be used as a rule.
        RailFilter filter = RailFilter.get();
        for (RailMap.Node node : map.groups()) {
            filter.offerStation(node.name + " *");
        }
        for (RailMap.Line line : map.lines()) {
            if (!line.title.isEmpty()) filter.offerTrain(line.title + " *");
        }
    }

    // --- drawing ---

    @Override
    protected void drawContent(PanelSurface s) {
        // Reads the snapshot from the map, which is already filtered, so counts and lists on this
        // page show only what the filter leaves visible.
        RailSnapshot snapshot = map.snapshot();

        // Every branch below adds its own regions, so a mode that is not drawn leaves no stale
        // targets.
        hits.clear();

        s.text("Train network", area.x, area.y, 0xFFECEEF2, 1.5f);

        // With a filter active an empty result still draws the full page, so the Filters chip
        // stays reachable and everything can be shown again.
        if (snapshot.isEmpty() && !RailFilter.get().active()) {
            drawLiveBadge(s);
            drawWaiting(s);
            return;
        }

        // The summary feeds both the subtitle counts and the KPI cards, so both are taken from the
        // same snapshot.
        TrainIntel.Summary summary = TrainIntel.summarise(snapshot);

        s.text(summary.stations + " stations  .  "
                + summary.trains + " trains  .  "
                + summary.lines + " lines", area.x, area.y + 20f, 0xFF5F6773, 1f);

        drawLiveBadge(s);
        // Chips are placed from the right first because the search field's width depends on where
        // they end.
        float rightEdge = drawHeaderButtons(s);
        // The search field takes the gap between the mode strip and the header chips.
        drawSearch(s, rightEdge);
        drawKpis(s, summary);

        // Cleared here so the rectangle is set only when the board mode draws its face button this
        // frame.
        faceButton = Rect.EMPTY;
        // Exactly one mode draws each frame; anything other than the five named indices shows the
        // network.
        switch (mode) {
            case DIAGRAM -> drawDiagramMode(s, snapshot);
            case BOARD   -> drawBoardMode(s, snapshot);
            case FLEET   -> drawFleetMode(s, snapshot);
            case SERVICE -> drawServiceMode(s);
            case ALERTS  -> drawAlertsMode(s, snapshot);
            default      -> drawNetworkMode(s, snapshot);
        }

        // Overlays paint last, over the page.
        if (overlay == OVERLAY_FILTERS) drawFilterOverlay(s);
        else if (overlay == OVERLAY_VIEW) drawViewOverlay(s);
        else if (overlay == OVERLAY_FACE) drawFaceOverlay(s);
        else patternField.setVisible(false);
    }

    /**
     * A pill at the top right of the page whose text and tone switch on
     * ClientRailNetwork.isLive().
     */
    private void drawLiveBadge(PanelSurface s) {
        boolean live = ClientRailNetwork.isLive();
        String text = live ? "LIVE" : "STALE";
        int color = live ? 0xFF34D399 : 0xFFFBBF24;
        // The pill width is the text width plus 22 pixels: 10 to the dot, room for the dot, and
        // padding after the text.
        float w = s.textWidth(text, 0.75f) + 22f;
        Rect r = new Rect(area.right() - w, area.y - 2f, w, 18f);
        s.card(r, 9f, Tokens.alpha(color, 0.10f), Tokens.alpha(color, 0.42f));
        Shapes.circle(s, r.x + 10f, r.centerY(), 3f, color);
        s.textV(text, r.x + 17f, r.centerY(), color, 0.75f);
    }

    /**
     * Draws the View, Face and Filters chips from the right of the control
     * row and returns the left edge of the leftmost one.
     */
    private float drawHeaderButtons(PanelSurface s) {
        // Chips are laid right to left, each call returning its left edge, minus a six-pixel gap
        // for the next chip.
        RailFilter filter = RailFilter.get();
        float right = controlArea.right();
        // The View chip appears only in the network and diagram modes, the two that have view
        // options.
        if (mode == NETWORK || mode == DIAGRAM) {
            right = headerChip(s, right, "View", overlay == OVERLAY_VIEW,
                Action.OPEN_VIEW, 0xFF98A0AD) - 6f;
        }
        // Lit while the wall face is showing a train view.
        boolean onFace = ctx.settings().faceMode.isTrain();
        right = headerChip(s, right, "Face", overlay == OVERLAY_FACE || onFace,
            Action.OPEN_FACE, onFace ? 0xFF34D399 : 0xFF98A0AD) - 6f;
        // The chip shows the hidden count and stays lit while anything is hidden, even with its
        // overlay closed.
        int hidden = filter.hiddenCount();
        return headerChip(s, right, hidden > 0 ? "Filters " + hidden : "Filters",
            overlay == OVERLAY_FILTERS || hidden > 0, Action.OPEN_FILTERS,
            hidden > 0 ? 0xFFFBBF24 : 0xFF98A0AD);
    }

    /**
     * The page's search field, between the mode strip and {@code rightEdge}.
     * Hidden when there is too little room for it.
     */
    private void drawSearch(PanelSurface s, float rightEdge) {
        // Starts eight pixels after the mode strip, whose width is capped by the control row so a
        // narrow row does not push the field past it.
        float left = controlArea.x + Math.min(controlArea.w,
            TrainPageLayout.modesWidth(controlArea, density)) + 8f;
        float right = rightEdge - 8f;
        // Below 96 pixels the field is hidden, any edit is cancelled and the map's search is
        // cleared, so no invisible query keeps filtering the map.
        if (right - left < 96f) {
            searchArea = Rect.EMPTY;
            searchField.setVisible(false);
            if (searchField.editing()) searchField.cancel();
            mapView.setSearch("");
            return;
        }
        // Width is capped at 240 scaled pixels and otherwise fills the gap; the height leaves two
        // pixels top and bottom of the control row.
        searchArea = new Rect(left, controlArea.y + 2f,
            Math.min(240f * density.step(), right - left), controlArea.h - 4f);
        searchField.setBounds(searchArea);
        searchField.setVisible(true);
        // The map only highlights search hits in network mode; other modes filter their lists
        // through matches() instead.
        mapView.setSearch(mode == NETWORK ? searchField.text() : "");
    }

    /**
     * Draws a chip right-aligned to right at label width plus 18 and returns its left edge; a lit
     * chip takes the accent tone, an unlit one the neutral card.
     */
    private float headerChip(PanelSurface s, float right, String label, boolean on, Action action, int accent) {
        float w = s.textWidth(label, 0.75f) + 18f;
        Rect r = new Rect(right - w, controlArea.y + 3f, w, 20f);
        int fill = on ? Tokens.alpha(accent, 0.14f) : 0xFF111318;
        int edge = on ? Tokens.alpha(accent, 0.50f) : 0xFF242932;
        s.card(r, 4f, fill, edge);
        s.textCenterV(label, r.centerX(), r.centerY(), on ? accent : 0xFF5F6773, 0.75f);
        hits.add(new Hit(r, action, null));
        return r.x;
    }

    /**
     * Shown instead of every mode while the snapshot is empty and no filter is active.
     */
    private void drawWaiting(PanelSurface s) {
        s.text("No train network data", area.x, area.y + 20f, 0xFF5F6773, 1f);
        // A card 110 pixels tall, 56 pixels below the page top.
        Rect box = area.inset(0f, 56f, 0f, 0f).top(110f);
        s.card(box, 8f, 0xFF111318, 0xFF242932);
        s.textCenterV("Waiting for the railway", box.centerX(), box.centerY() - 12f,
            0xFF98A0AD, 1f);
        s.textCenterV("Build a Train Station, or link one to this panel", box.centerX(),
            box.centerY() + 8f, 0xFF5F6773, 1f);
    }

    // --- KPIs ---

    private void drawKpis(PanelSurface s, TrainIntel.Summary summary) {
        // Too short for cards: fall back to a single-line strip.
        if (kpiArea.h < 30f) {
            drawKpiStrip(s, summary);
            return;
        }
        // The first three cards (Moving, Held, Faults) are always drawn, so this relies on
        // kpiColumns giving at least three cells; At platform and Utilisation appear only as
        // further columns allow.
        int cols = TrainPageLayout.kpiColumns(kpiArea);
        Rect[] cells = Layout.columns(kpiArea, cols, 8f);
        int i = 0;

        // Each card carries a KpiTarget: a press opens its mode and, for the held card, selects
        // the train held longest.
        kpi(s, cells[i++], "Moving", String.valueOf(summary.moving),
            summary.moving > 0 ? 0xFF34D399 : 0xFF98A0AD,
            summary.averageSpeed > 0f
                ? String.format(Locale.ROOT, "%.1f m/s avg", summary.averageSpeed) : "",
            true, FLEET, null);
        // Names the train held longest.
        kpi(s, cells[i++], "Held at signal", String.valueOf(summary.held),
            summary.held > 0 ? 0xFFFBBF24 : 0xFF98A0AD,
            holdFooter(summary), false, ALERTS, summary.longestHoldTrainId);
        kpi(s, cells[i++], "Faults", String.valueOf(summary.broken),
            summary.broken > 0 ? 0xFFFF5A47 : 0xFF98A0AD,
            summary.broken > 0 ? "needs attention" : "all healthy", false, ALERTS, null);
        // With four columns only At platform joins; with five, Utilisation fills the last cell.
        if (i < cols) {
            kpi(s, cells[i++], "At platform", String.valueOf(summary.docked), 0xFF98A0AD,
                summary.docked > 0 ? "see the boards" : "", false, BOARD, null);
        }
        if (i < cols) {
            // Utilisation is rounded to a whole percent, so 0.625 shows as "63%".
            kpi(s, cells[i], "Utilisation", Math.round(summary.utilisation() * 100f) + "%",
                0xFFECEEF2, "of the fleet running", false, DIAGRAM, null);
        }
    }

    /**
     * longestHold is in ticks and divided by 20 for seconds; with no train name the footer reads
     * "worst" and the time.
     */
    private String holdFooter(TrainIntel.Summary s) {
        if (s.longestHold <= 0) return "";
        String time = TrainIntel.duration(s.longestHold / 20f);
        return s.longestHoldTrain.isEmpty() ? "worst " + time : s.longestHoldTrain + "  .  " + time;
    }

    /** {@link #drawKpis}' compact form: the numbers in one band, still clickable. */
    private void drawKpiStrip(PanelSurface s, TrainIntel.Summary summary) {
        // The compact form keeps the same KPI destinations as the cards, so a press still jumps to
        // the matching mode.
        Rect band = kpiArea;
        s.card(band, 4f, 0xFF111318, 0xFF242932);

        float x = band.x + 12f;
        x = strip(s, x, band, String.valueOf(summary.moving), "moving",
            summary.moving > 0 ? 0xFF34D399 : 0xFF98A0AD, FLEET, null);
        x = strip(s, x, band, String.valueOf(summary.held), "held",
            summary.held > 0 ? 0xFFFBBF24 : 0xFF98A0AD, ALERTS, summary.longestHoldTrainId);
        x = strip(s, x, band, String.valueOf(summary.docked), "at platform", 0xFF98A0AD, BOARD, null);
        strip(s, x, band, String.valueOf(summary.broken), "faults",
            summary.broken > 0 ? 0xFFFF5A47 : 0xFF98A0AD, ALERTS, null);

        // Utilisation is right-aligned in the band, with a 12 pixel margin.
        float right = band.right() - 12f;
        s.textRightV(Math.round(summary.utilisation() * 100f) + "% running", right, band.centerY(),
            0xFF5F6773, 0.75f);
    }

    /** A clickable cell of the strip.  Returns the x where the next one may start. */
    private float strip(PanelSurface s, float x, Rect band, String value, String label,
                        int color, int mode, UUID train) {
        // Each cell is the value at full scale then the label at 0.75; the hit spans from four
        // pixels before the value to where the next cell starts.
        float cy = band.centerY();
        s.textV(value, x, cy, color, 1f);
        float valueW = s.textWidth(value, 1f) + 4f;
        s.textV(label, x + valueW, cy, 0xFF5F6773, 0.75f);
        float labelW = s.textWidth(label, 0.75f);
        // The next cell starts 14 pixels after the label: with a value 20 wide and a label 40 wide
        // at x 12, the next starts at 12 + 24 + 40 + 14 = 90.
        float next = x + valueW + labelW + 14f;
        hits.add(new Hit(new Rect(x - 4f, band.y, next - x, band.h),
            Action.KPI, new KpiTarget(mode, train)));
        return next;
    }

    /**
     * A KPI card: tracked label at top, large value below, an optional pulse line at the right and
     * a right-aligned footer truncated to the inner width.
     */
    private void kpi(PanelSurface s, Rect r, String label, String value, int color,
                     String footer, boolean pulse, int destination, UUID train) {
        // The whole card is the click target.
        hits.add(new Hit(r, Action.KPI, new KpiTarget(destination, train)));
        s.card(r, 8f, 0xFF111318, 0xFF242932);

        // Every offset inside the card is scaled by density, so the layout keeps its proportions
        // as the page grows.
        float pad = scaled(12f);
        s.text(Text.track(label), r.x + pad, r.y + scaled(6f), 0xFF5F6773, secondary());
        s.text(value, r.x + pad, r.y + scaled(18f), color, 1.5f * density.step());

        // Only the Moving card passes pulse as true; the line sits 62 scaled pixels from the right
        // edge.
        if (pulse) drawPulse(s, new Rect(r.right() - scaled(62f), r.y + scaled(8f), scaled(54f), r.h - scaled(18f)), color);

        if (!footer.isEmpty()) {
            float inner = r.w - pad * 2f;
            s.textRight(Text.truncate(s, footer, inner, secondary()),
                r.right() - pad, r.bottom() - scaled(12f), 0xFF5F6773, secondary());
        }
    }

    /**
     * Plots the moving count from RailHistory's pulse against the card's height, with the peak
     * reaching the top.
     */
    private void drawPulse(PanelSurface s, Rect r, int color) {
        RailHistory.Pulse pulse = RailHistory.pulse();
        int n = pulse.size();
        // Fewer than four samples, or a card with no space, draws nothing.
        if (n < 4 || r.isEmpty()) return;

        // Decimate to about 56 points so the line stays legible at card width.
        int step = Math.max(1, n / 56);
        // slots is n divided by step rounded up, the number of indices 0, step, 2 step and so on
        // below n, which sizes the array exactly.
        int slots = (n + step - 1) / step;
        float[] points = new float[slots * 2];
        int count = 0;
        // peak starts at 1 so an idle history divides by 1, not zero, and draws along the bottom.
        int peak = 1;
        // The peak is taken over the same decimated samples that are drawn, so the highest drawn
        // point touches the top.
        for (int i = 0; i < n; i += step) peak = Math.max(peak, pulse.moving(i));
        for (int i = 0; i < n && count < slots; i += step, count++) {
            // x uses the sample's own index over n - 1, so the decimated points still span the
            // full card width in time order.
            points[count * 2] = r.x + r.w * ((float) i / Math.max(1, n - 1));
            points[count * 2 + 1] = r.bottom() - r.h * ((float) pulse.moving(i) / peak);
        }
        // At least two points are needed for a line segment.
        if (count > 1) Shapes.polyline(s, points, count, 1.2f, Tokens.alpha(color, 0.55f));
    }

    // --- mode: network ---

    private void drawNetworkMode(PanelSurface s, RailSnapshot snapshot) {
        // Whether there is an inspector, and the map and inspector rectangles, all come from the
        // same content area and density.
        boolean inspector = TrainPageLayout.hasInspector(contentArea);
        Rect mapArea = TrainPageLayout.mapArea(contentArea, density);

        inspectorArea = TrainPageLayout.inspectorArea(contentArea, density);
        // inspectorArea is stored even when the map is empty, so onScroll tests the area as laid
        // out this frame.
        if (mapArea.isEmpty()) return;

        s.card(mapArea, 8f, 0xFF111318, 0xFF242932);
        drawMapControls(s, mapArea.top(24f));

        // The top 26 pixels of the card are left for the control row drawn above.
        plotArea = mapArea.inset(8f, 26f, 8f, 8f);
        if (plotArea.isEmpty()) return;

        mapView.setViewport(plotArea);
        // The first fit happens only once, and only when the map has something in it; after that
        // the user's zoom and pan are kept.
        if (!mapView.everFitted() && !map.isEmpty()) mapView.fit(map, layout, true);

        // RailMapArt draws inside the clip so nodes and lines panned off the plot do not paint
        // over the controls.
        s.clip(plotArea);
        RailMapArt.draw(s, plotArea, map, layout, mapView);
        s.unclip();

        // Drawn after the map so tooltips sit above it.
        drawHover(s);

        // With room for an inspector it shows the selection; otherwise a
        // floating card over the map does.
        if (inspector) drawInspector(s, snapshot);
        else if (selectedTrain != null) drawSelectedTrainCard(s, snapshot, plotArea);
    }

    /** Map mode chips, Full map, Me, Fit and the face chip over the canvas. */
    private void drawMapControls(PanelSurface s, Rect area) {
        // The mode chips run left to right from the card edge, the Full map, Me and Fit chips
        // right to left, and the face chip fills what is left between them.
        float x = area.x + 12f;
        float cy = area.y + 3f;

        MapLayout.Mode[] modes = {MapLayout.Mode.GEOGRAPHIC, MapLayout.Mode.SCHEMATIC};
        // The hit payload is the chip index; MAP_MODE treats 1 as schematic and anything else as
        // geographic.
        for (int i = 0; i < modes.length; i++) {
            String label = modes[i].label;
            float w = s.textWidth(label, 0.75f) + 16f;
            Rect r = new Rect(x, cy, w, 16f);
            boolean active = mapView.mode() == modes[i];
            s.card(r, 4f,
                active ? Tokens.alpha(0xFFFF5C90, 0.14f) : 0xFF0A0B0E,
                active ? Tokens.alpha(0xFFFF5C90, 0.5f) : 0xFF242932);
            s.textCenterV(label, r.centerX(), r.centerY(),
                active ? 0xFFFF5C90 : 0xFF5F6773, 0.75f);
            hits.add(new Hit(r, Action.MAP_MODE, i));
            x += w + 4f;
        }

        // Full map is always the rightmost chip.
        float right = area.right() - 12f;
        float fw = s.textWidth("Full map", 0.75f) + 20f;
        Rect full = new Rect(right - fw, cy, fw, 16f);
        s.card(full, 4f, Tokens.alpha(0xFFFF5C90, 0.12f), Tokens.alpha(0xFFFF5C90, 0.45f));
        s.textCenterV("Full map", full.centerX(), full.centerY(), 0xFFFF5C90, 0.75f);
        hits.add(new Hit(full, Action.FULL_MAP, null));
        float endOfRow = full.x - 4f;

        // The Me chip appears only once a player position has been given to the view.
        if (mapView.hasPlayer()) endOfRow = miniChip(s, endOfRow, cy, "Me", Action.MAP_ME) - 4f;
        endOfRow = miniChip(s, endOfRow, cy, "Fit", Action.MAP_FIT) - 6f;

        // Only where the chips leave a real gap.
        if (endOfRow - x > 110f) {
            // An empty target means the chip lights for any map face, whatever it is framed on.
            faceChip(s, endOfRow, cy, Mk3Settings.FaceMode.TRAIN_MAP, "");
        }
    }

    /** What a face chip does when pressed. */
    private record FaceSet(Mk3Settings.FaceMode mode, String target, boolean showing) {}

    /**
     * "Show on face" / "On face", at natural width, right-aligned to {@code right}.
     * Lit while the face shows this mode and, if given, this target.
     */
    private float faceChip(PanelSurface s, float right, float cy,
                           Mk3Settings.FaceMode mode, String target) {
        // Shared by the map, train and service views; the FaceSet payload records whether it was
        // lit so the handler can turn the face off instead.
        Mk3Settings settings = ctx.settings();
        // Lit when the face mode matches and either no target was given or the target equals the
        // face's current one as faceTargetOf reports it.
        boolean on = settings.faceMode == mode && (target.isEmpty() || target.equals(faceTargetOf(settings)));
        String label = on ? "On face" : "Show on face";
        float w = s.textWidth(label, 0.75f) + 18f;
        Rect r = new Rect(right - w, cy, w, 16f);

        int tone = on ? 0xFF34D399 : 0xFFFF5C90;
        s.card(r, 4f, Tokens.alpha(tone, on ? 0.16f : 0.1f), Tokens.alpha(tone, 0.45f));
        s.textCenterV(label, r.centerX(), r.centerY(), tone, 0.75f);
        // A lit press turns the face off; a dark one aims it here.
        hits.add(new Hit(r, Action.FACE_SET, new FaceSet(mode, target, on)));
        return r.x;
    }

    /**
     * A small neutral chip right-aligned to right; returns its left edge for the next chip.
     */
    private float miniChip(PanelSurface s, float right, float cy, String label, Action action) {
        float w = s.textWidth(label, 0.75f) + 14f;
        Rect r = new Rect(right - w, cy, w, 16f);
        s.card(r, 4f, 0xFF0A0B0E, 0xFF242932);
        s.textCenterV(label, r.centerX(), r.centerY(), 0xFF5F6773, 0.75f);
        hits.add(new Hit(r, action, null));
        return r.x;
    }

    /**
     * Shows in order of preference: the selected train, then the selected station with the
     * services below it, then the services alone.
     */
    private void drawInspector(PanelSurface s, RailSnapshot snapshot) {
        Rect card = inspectorArea;
        s.card(card, 8f, 0xFF111318, 0xFF242932);

        // A selection that no longer resolves in the snapshot falls through to the station or
        // services view.
        RailSnapshot.TrainState train = snapshot.train(selectedTrain);
        if (train != null) {
            // The bottom 22 pixels of the inner rect are kept for the Follow row.
            Rect inner = card.inset(12f);
            drawTrainDetail(s, inner.inset(0f, 0f, 0f, 22f), snapshot, train, true);
            drawTrainActions(s, new Rect(inner.x, inner.bottom() - 18f, inner.w, 18f), train);
            return;
        }

        // A station card only while a station is picked and its node is selected.
        if (snapshot.station(selectedStation) != null && mapView.selectedNode() >= 0) {
            // Needs both a resolvable station and a selected node, so a station picked in another
            // mode does not show here while nothing is selected on the map.
            Rect top = card.inset(8f, 8f, 8f, 0f).top(44f);
            s.card(top, 4f, 0xFF0A0B0E, 0xFF242932);
            RailSnapshot.Station station = snapshot.station(selectedStation);
            s.text(Text.truncate(s, station.name, top.w - 12f, primary()),
                top.x + 6f, top.y + 4f, 0xFFECEEF2, primary());

            float bw = s.textWidth("Departures", secondary()) + 18f;
            Rect button = new Rect(top.x + 6f, top.bottom() - 20f, bw, 16f);
            s.card(button, 4f, Tokens.alpha(0xFFFF5C90, 0.12f), Tokens.alpha(0xFFFF5C90, 0.45f));
            s.textCenterV("Departures", button.centerX(), button.centerY(), 0xFFFF5C90, secondary());
            hits.add(new Hit(button, Action.OPEN_BOARD, station.id));

            // The services column starts 50 pixels down, below the 44 pixel station header.
            drawServicesColumn(s, card.inset(0f, 50f, 0f, 0f));
            return;
        }

        drawServicesColumn(s, card);
    }

    /** The Follow button and, where there is room, the train's destination. */
    private void drawTrainActions(PanelSurface s, Rect area, RailSnapshot.TrainState train) {
        // Follow and Following share one hit; FOLLOW toggles on the train id, so the same press
        // starts or stops following.
        boolean following = train.id.equals(mapView.followTrain());
        String label = following ? "Following" : "Follow";
        int tone = following ? 0xFF34D399 : 0xFFFF5C90;
        float w = s.textWidth(label, secondary()) + 18f;
        Rect r = new Rect(area.x, area.y, w, 16f);
        s.card(r, 4f, Tokens.alpha(tone, following ? 0.16f : 0.1f), Tokens.alpha(tone, 0.45f));
        s.textCenterV(label, r.centerX(), r.centerY(), tone, secondary());
        hits.add(new Hit(r, Action.FOLLOW, train.id));

        // The destination is shown only when more than 40 pixels remain beside the button,
        // truncated to fit that gap.
        if (!train.destinationName.isEmpty() && area.w - w > 40f) {
            s.textRightV(Text.truncate(s, "to " + train.destinationName, area.w - w - 8f, secondary()),
                area.right(), r.centerY(), Tokens.alpha(0xFF5F6773, 0.8f), secondary());
        }
    }

    /** Scrolling legend of every service, each a coloured line. */
    private void drawServicesColumn(PanelSurface s, Rect area) {
        // Lists services in the order the art chooses, narrowed by the search, with its own scroll
        // and a hit per visible row.
        if (area.isEmpty()) return;
        s.text(Text.track("Services"), area.x + 12f, area.y + 6f, 0xFF5F6773, secondary());
        int services = map.lines().size();
        s.textRight(services + (services == 1 ? " service" : " services"),
            area.right() - 12f, area.y + 6f, Tokens.alpha(0xFF5F6773, 0.7f), secondary());

        Rect list = area.inset(8f, 22f, 8f, 8f);
        if (list.isEmpty()) return;

        // Legend rows are taller than list rows and scale with density.
        float rowH = 26f * density.step();
        // legendOrder gives line indices in display order; the search then keeps only the matching
        // ones in that same order.
        int[] sortedOrder = RailMapArt.legendOrder(map, mapView);
        // The search narrows the legend to matching services.
        if (!query().isEmpty()) {
            List<Integer> kept = new ArrayList<>();
            for (int i : sortedOrder) {
                if (matches(map.lines().get(i).label(map))) kept.add(i);
            }
            // Copied back to an int array because drawLegend takes one.
            sortedOrder = new int[kept.size()];
            for (int i = 0; i < sortedOrder.length; i++) sortedOrder[i] = kept.get(i);
        }

        // With 12 services at 26 pixels each, the content is 312 pixels tall; the scroll range is
        // that minus the list height.
        float contentH = sortedOrder.length * rowH;
        serviceScroll.setMetrics(contentH, list.h);
        float scroll = serviceScroll.value();
        // The rect is moved up by the scroll offset and made at least as tall as its content, so
        // the art can lay rows without knowing about scrolling.
        Rect scrolled = new Rect(list.x, list.y - scroll, list.w, Math.max(list.h, contentH));

        s.clip(list);
        // The art returns the line index drawn in each row, so the hits follow its order.
        int[] drawn = RailMapArt.drawLegend(s, scrolled, map, mapView, legendHits, rowH, secondary(), sortedOrder);
        s.unclip();

        // Rows scrolled outside the list get no hit, so clicks above or below the clip do not
        // select hidden services.
        for (int i = 0; i < legendHits.size() && i < drawn.length; i++) {
            Rect row = legendHits.get(i);
            if (row.bottom() < list.y || row.y > list.bottom()) continue;
            hits.add(new Hit(row, Action.SELECT_LINE, drawn[i]));
        }

        // A three-pixel bar along the list's right edge.
        serviceScroll.drawBar(s, new Rect(list.right() - 3f, list.y, 3f, list.h));
    }

    /**
     * Hover is cleared when the mouse is off the plot, a gesture is running or the cursor is over
     * an open overlay, so tooltips never show through the overlay.
     */
    private void drawHover(PanelSurface s) {
        if (Double.isNaN(hoverX) || !plotArea.contains(hoverX, hoverY)
            || mapView.gesture() != MapView.Gesture.NONE
            || (overlay != OVERLAY_NONE && overlayArea.contains(hoverX, hoverY))) {
            mapView.setHover(-1, null);
            return;
        }

        // Trains win: they sit on top of the nodes they are about to reach
        UUID train = mapView.trainAt(map, hoverX, hoverY, 12f);
        int node = train != null ? -1 : mapView.nodeAt(map, layout, hoverX, hoverY, 13f);
        // The view is told about the hover either way, with -1 or null for the kind not found.
        mapView.setHover(node, train);

        // A train id that has just left the snapshot yields no state and no tooltip.
        if (train != null) {
            RailSnapshot.TrainState state = map.snapshot().train(train);
            if (state != null) RailMapArt.drawTrainTooltip(s, plotArea, map, state, hoverX, hoverY);
        } else {
            RailMap.Node hit = node >= 0 ? map.node(node) : null;
            if (hit != null) RailMapArt.drawNodeTooltip(s, plotArea, map, hit, hoverX, hoverY);
        }
    }

    /**
     * Used when there is no inspector: a 210 by 104 card pinned to the top right of the map.
     */
    private void drawSelectedTrainCard(PanelSurface s, RailSnapshot snapshot, Rect area) {
        RailSnapshot.TrainState train = snapshot.train(selectedTrain);
        if (train == null) return;

        Rect card = new Rect(area.right() - 210f, area.y, 210f, 104f);
        s.card(card, 8f, 0xFF1E222B, 0xFF323844);
        Rect inner = card.inset(12f);

        s.text(Text.truncate(s, train.name, inner.w, 1f), inner.x, inner.y, 0xFFECEEF2, 1f);
        s.text(Text.truncate(s, TrainIntel.status(train), inner.w, 0.75f),
            inner.x, inner.y + 14f, 0xFF5F6773, 0.75f);

        s.text(String.format(Locale.ROOT, "%.1f m/s", train.metresPerSecond()),
            inner.x, inner.y + 28f, 0xFF98A0AD, 0.75f);
        if (train.distanceToDestination > 0) {
            s.textRight(TrainIntel.distance(train.distanceToDestination) + " to go",
                inner.right(), inner.y + 28f, 0xFF98A0AD, 0.75f);
        }

        // The leg bar fills by legProgress across the card's inner width.
        Rect leg = new Rect(inner.x, inner.y + 44f, inner.w, 3f);
        Shapes.rect(s, leg.x, leg.y, leg.w, leg.h, 0xFF242932);
        Shapes.rect(s, leg.x, leg.y, leg.w * train.legProgress(), leg.h, 0xFFFF5C90);

        // Drawn with the colour the diagram uses for this train, not the health tint used in the
        // fleet list.
        TrainConsistArt.draw(s, new Rect(inner.x, inner.y + 52f, inner.w, 22f),
            train, TrainGraphArt.trainColor(train, train.id));

        // The actions row sits 78 pixels below the inner top, within the card's 104 pixel height.
        drawTrainActions(s, new Rect(inner.x, inner.y + 78f, inner.w, 16f), train);
    }

    // --- mode: timetable ---

    private void drawDiagramMode(PanelSurface s, RailSnapshot snapshot) {
        // Draws the time-distance diagram for the line chosen in graph, using the map from
        // graphMap().
        Rect card = contentArea;
        if (card.isEmpty()) return;

        s.card(card, 8f, 0xFF111318, 0xFF242932);

        // The diagram reads ClientRailMap, not this page's filtered map, so its line indices are
        // that map's.
        RailMap lineMap = graphMap();
        // ensureLine is called every draw, before the controls read graph.line().
        graph.ensureLine(lineMap);
        drawDiagramControls(s, card.top(24f), lineMap);

        // The frame returned by the art is kept so clicks and hover can convert pixels back to
        // time and chainage.
        plotArea = card.inset(12f, 28f, 12f, 8f);
        if (plotArea.isEmpty()) return;

        s.clip(plotArea);
        graphFrame = TrainGraphArt.draw(s, plotArea, lineMap, graph);
        s.unclip();
    }

    /** The map the diagram draws from. */
    private RailMap graphMap() {
        // Reads ClientRailMap.get() on each call; mouseMoved and selectOnDiagram use the same
        // source so they agree with the drawing.
        return ClientRailMap.get();
    }

    private void drawDiagramControls(PanelSurface s, Rect strip, RailMap lineMap) {
        // Line selector: one chip per service with at least two stops.
        float x = strip.x + 12f;
        float cy = strip.y + 3f;
        for (int i = 0; i < lineMap.lines().size(); i++) {
            RailMap.Line line = lineMap.lines().get(i);
            if (line.nodes.size() < 2) continue;

            String label = Text.truncate(s, line.label(lineMap), 96f, 0.75f);
            float w = s.textWidth(label, 0.75f) + 20f;
            // Chips stop once the next would reach within 210 pixels of the right edge, the room
            // kept for the span chips.
            if (x + w > strip.right() - 210f) break;

            // The chip's hit payload is the line's index in lineMap, the same index graph.setLine
            // expects.
            boolean on = graph.line() == i;
            int colour = RailMapArt.lineColor(i);
            Rect chip = new Rect(x, cy, w, 16f);
            s.card(chip, 4f, on ? Tokens.alpha(colour, 0.16f) : 0xFF0A0B0E,
                on ? Tokens.alpha(colour, 0.55f) : 0xFF242932);
            Shapes.circle(s, chip.x + 7f, chip.centerY(), 2.5f, colour);
            s.textCenterV(label, chip.centerX() + 4f, chip.centerY(),
                on ? 0xFFECEEF2 : 0xFF5F6773, 0.75f);
            hits.add(new Hit(chip, Action.GRAPH_LINE, i));
            x += w + 4f;
        }

        // Span chips, right to left.
        float rx = strip.right() - 12f;
        // Drawn right to left from the right edge, so the last span sits rightmost; the payload is
        // the span's index.
        for (int i = TrainGraphView.SPANS.length - 1; i >= 0; i--) {
            String label = TrainGraphView.SPAN_LABELS[i];
            float w = s.textWidth(label, 0.75f) + 12f;
            Rect chip = new Rect(rx - w, cy, w, 16f);
            boolean on = graph.spanIndex() == i;
            s.card(chip, 4f, on ? Tokens.alpha(0xFFFF5C90, 0.14f) : 0xFF0A0B0E,
                on ? Tokens.alpha(0xFFFF5C90, 0.5f) : 0xFF242932);
            s.textCenterV(label, chip.centerX(), chip.centerY(), on ? 0xFFFF5C90 : 0xFF5F6773, 0.75f);
            hits.add(new Hit(chip, Action.GRAPH_SPAN, i));
            rx -= w + 3f;
        }

        // Put the selected line on the wall face, where there is room.
        Mk3Settings settings = ctx.settings();
        // A graph line that is out of range for this map gives no face chip.
        RailMap.Line chosen = graph.line() >= 0 && graph.line() < lineMap.lines().size()
            ? lineMap.lines().get(graph.line()) : null;
        // The face chip needs more than 280 pixels between the strip start and the span chips.
        if (chosen != null && rx - strip.x > 280f) {
            // Lit when the face shows the diagram and its line label equals the saved diagramLine.
            boolean faced = settings.faceMode == Mk3Settings.FaceMode.TRAIN_DIAGRAM
                && chosen.label(lineMap).equals(settings.diagramLine);
            String flabel = faced ? "On face" : "Show on face";
            float fw = s.textWidth(flabel, 0.75f) + 18f;
            Rect fc = new Rect(rx - fw - 8f, cy, fw, 16f);
            int tone = faced ? 0xFF34D399 : 0xFFFF5C90;
            s.card(fc, 4f, Tokens.alpha(tone, faced ? 0.16f : 0.1f), Tokens.alpha(tone, 0.45f));
            s.textCenterV(flabel, fc.centerX(), fc.centerY(), tone, 0.75f);
            hits.add(new Hit(fc, Action.FACE_DIAGRAM, chosen.label(lineMap)));
            // rx moves left past the face chip so the Live chip lands beside it.
            rx = fc.x - 4f;
        }

        // Release the view: back to following the present
        if (!graph.live()) {
            // Shown only while the diagram has been panned away from the present.
            float w = s.textWidth("Live", 0.75f) + 16f;
            Rect r = new Rect(rx - w - 6f, cy, w, 16f);
            s.card(r, 4f, Tokens.alpha(0xFFFBBF24, 0.16f), Tokens.alpha(0xFFFBBF24, 0.5f));
            s.textCenterV("Live", r.centerX(), r.centerY(), 0xFFFBBF24, 0.75f);
            hits.add(new Hit(r, Action.GRAPH_LIVE, null));
        }
    }

    // --- mode: board ---

    private void drawBoardMode(PanelSurface s, RailSnapshot snapshot) {
        // Without a detail pane the page shows either the board for a resolvable selected station
        // or the station list across the content area.
        if (detailArea.isEmpty()) {
            if (selectedStation != null && snapshot.station(selectedStation) != null) {
                drawSinglePane(s, snapshot, true);
            } else {
                drawStationList(s, snapshot, contentArea);
            }
            return;
        }
        // With both panes the list sits on the left and the selected board on the right.
        drawStationList(s, snapshot, listArea);
        Rect card = detailArea;
        if (card.isEmpty()) return;
        s.card(card, 8f, 0xFF111318, 0xFF242932);
        RailSnapshot.Station station = snapshot.station(selectedStation);
        // When nothing resolves, the first station is selected and written back, so the list
        // highlights the board being shown.
        if (station == null && !snapshot.stations().isEmpty()) {
            station = snapshot.stations().get(0);
            selectedStation = station.id;
        }
        // The inset of zero passes the card unchanged.
        drawBoardBody(s, card.inset(0f, 0f, 0f, 0f), snapshot, station);
    }

    private void drawBoardBody(
        PanelSurface s,
        Rect inner,
        RailSnapshot snapshot,
        RailSnapshot.Station station
    ) {
        // A null station shows a "No stations" placeholder instead of the board.
        if (inner.isEmpty()) return;
        if (station == null) {
            s.textCenterV("No stations", inner.centerX(), inner.centerY(), 0xFF5F6773, 1f);
            return;
        }

        // The name leaves 130 scaled pixels for the face button at the right.
        s.text(Text.truncate(s, station.name, inner.w - scaled(130f), 1.5f * density.step()),
            inner.x + 12f, inner.y + scaled(8f), 0xFFECEEF2, 1.5f * density.step());
        s.text(stationSubtitle(station), inner.x + 12f, inner.y + scaled(26f),
            0xFF5F6773, secondary());

        drawPutOnFaceButton(s, inner, station);

        // TrainIntel.board is asked for at most 40 rows for this station.
        List<TrainIntel.BoardRow> rows = TrainIntel.board(snapshot, station, 40);

        // The header row is 12 scaled pixels tall at 44 scaled pixels down, below the title and
        // subtitle.
        Rect headerRow = new Rect(inner.x + 8f, inner.y + scaled(44f), inner.w - 16f, scaled(12f));
        drawBoardHeader(s, headerRow);

        // The table takes whatever is left below the header, less an eight-pixel bottom margin.
        Rect table = new Rect(headerRow.x, headerRow.bottom() + 2f,
            headerRow.w, inner.bottom() - 8f - headerRow.bottom() - 2f);
        if (table.isEmpty()) return;

        if (rows.isEmpty()) {
            s.textCenterV("Nothing scheduled to call here", table.centerX(), table.centerY(), 0xFF5F6773, 1f);
            return;
        }

        // Rows are laid at fixed pitch and offset by the scroll value; rows wholly outside the
        // table are skipped so they add no hits.
        float rowHeight = rowH();
        boardScroll.setMetrics(rows.size() * rowHeight, table.h);
        s.clip(table);
        for (int i = 0; i < rows.size(); i++) {
            Rect row = new Rect(table.x, table.y - boardScroll.value() + i * rowHeight, table.w, rowHeight - 2f);
            if (row.bottom() < table.y || row.y > table.bottom()) continue;
            drawBoardRow(s, row, rows.get(i));
        }
        s.unclip();
        boardScroll.drawBar(s, new Rect(table.right() - 3f, table.y, 3f, table.h));
    }

    /** Column headings, placed by {@link #boardColumns} so they line up with the rows. */
    private void drawBoardHeader(PanelSurface s, Rect row) {
        // The header asks boardColumns for the same row width as the rows, so the headings line
        // up.
        float[] x = boardColumns(row);
        s.text(Text.track("Due"), row.x + scaled(8f), row.y, 0xFF5F6773, secondary());
        s.text(Text.track("Destination"), x[0], row.y, 0xFF5F6773, secondary());
        if (x[1] > 0f) s.textRight(Text.track("Status"), row.right() - scaled(8f), row.y, 0xFF5F6773, secondary());
        s.hairlineH(row.x, row.bottom(), row.w, 0xFF242932);
    }

    /**
     * {@code [destination x, status x]} at one width; the status column is
     * {@code -1} when the row is too narrow for it.
     */
    private float[] boardColumns(Rect row) {
        // Destination starts 62 scaled pixels in; status, when present, starts 96 scaled pixels
        // from the right.
        float destination = row.x + scaled(62f);
        // Status needs a row at least 320 pixels wide; a 300 pixel row returns -1 and the
        // destination takes the full width.
        float status = row.w >= 320f ? row.right() - scaled(96f) : -1f;
        return new float[] {destination, status};
    }

    /**
     * Tints present trains and blocked ones, records a SELECT_TRAIN hit and draws due time,
     * destination, calling line and, where wide enough, status and train name.
     */
    private void drawBoardRow(PanelSurface s, Rect row, TrainIntel.BoardRow data) {
        if (data.present) s.roundedRect(row, 4f, Tokens.alpha(0xFF34D399, 0.08f));
        else if (!data.blockedBy.isEmpty()) s.roundedRect(row, 4f, Tokens.alpha(0xFFFF5A47, 0.07f));
        // The payload may be null; SELECT_TRAIN then returns false and the press passes to the
        // next hit under the cursor.
        hits.add(new Hit(row, Action.SELECT_TRAIN, data.trainId));

        // The colour follows a fixed order: blocked, then at the platform, then negative ticks,
        // then fewer than 200 ticks, then the default.
        int etaColor = !data.blockedBy.isEmpty() ? 0xFFFF5A47
            : data.present ? 0xFF34D399
            : data.ticks < 0 ? 0xFF5F6773
            : data.ticks < 200 ? 0xFF34D399 : 0xFFECEEF2;

        // A train on a known line gets a stripe in that line's colour at the left edge.
        RailMap.Line line = data.trainId == null ? null : map.lineOf(data.trainId);
        if (line != null) {
            Shapes.roundedRect(s, new Rect(row.x + 2f, row.y + scaled(5f), 2.5f, row.h - scaled(10f)),
                1.2f, RailMapArt.lineColor(map.lines().indexOf(line)));
        }

        s.textV(data.eta(), row.x + scaled(8f), row.centerY(), etaColor, primary());
        float[] columns = boardColumns(row);
        float destX = columns[0];
        // Without a status column the destination runs to eight pixels from the right edge.
        float destRight = columns[1] > 0f ? columns[1] : row.right() - scaled(8f);
        float destWidth = destRight - destX - scaled(8f);
        // The headline is "Terminates here" for a terminating row, else the destination, else the
        // train name when the destination is empty.
        s.text(Text.truncate(s, data.terminates ? "Terminates here" : data.destination.isEmpty() ? data.train : data.destination,
            destWidth, primary()), destX, row.y + scaled(4f), 0xFFECEEF2, primary());
        s.text(Text.truncate(s, callingLine(data), destWidth, secondary()),
            destX, row.y + scaled(19f), 0xFF5F6773, secondary());

        if (columns[1] > 0f) {
            // Status text follows the same order as the tint: blocking reason, at the platform,
            // approaching, then the lateness text.
            String status = !data.blockedBy.isEmpty() ? data.blockedBy
                : data.present ? "at platform"
                : data.imminent ? "approaching" : TrainIntel.lateness(data.lateBy);
            // Blocked rows keep the blocked tone; otherwise lateness severity picks it, and
            // on-time rows are tinted only when present.
            int statusColor = !data.blockedBy.isEmpty() ? 0xFFFF5A47
                : switch (TrainIntel.latenessSeverity(data.lateBy)) {
                    case CRITICAL -> 0xFFFF5A47;
                    case WARN -> 0xFFFBBF24;
                    default -> data.present ? 0xFF34D399 : 0xFF98A0AD;
                };
            s.textRight(Text.truncate(s, status, scaled(92f), secondary()),
                row.right() - scaled(8f), row.y + scaled(4f), statusColor, secondary());
            s.textRight(Text.truncate(s, data.train, scaled(92f), secondary()),
                row.right() - scaled(8f), row.y + scaled(19f), Tokens.alpha(0xFF5F6773, 0.8f), secondary());
        }
    }

    /**
     * The second line of a board row: why the train will not arrive, or the
     * next few stops it calls at.
     */
    private String callingLine(TrainIntel.BoardRow data) {
        // A blocked train shows why it will not arrive, instead of its stops.
        if (!data.blockedBy.isEmpty()) return "will not arrive . " + data.blockedBy;
        // With one or no stops listed, the schedule title is shown, or the train name when there
        // is no title.
        if (data.callingAt.size() <= 1) return data.scheduleTitle.isEmpty() ? data.train : data.scheduleTitle;
        StringBuilder sb = new StringBuilder("calling at ");
        // The last entry is left out; with 7 entries, the first 4 are listed and " +2" follows,
        // for the 7 - 5 further stops.
        for (int i = 0; i < data.callingAt.size() - 1 && i < 4; i++) {
            if (i > 0) sb.append(", ");
            sb.append(data.callingAt.get(i));
        }
        if (data.callingAt.size() - 1 > 4) sb.append(" +").append(data.callingAt.size() - 5);
        return sb.toString();
    }

    /** Puts this station's board on the wall face, or takes it off. */
    private void drawPutOnFaceButton(PanelSurface s, Rect inner, RailSnapshot.Station station) {
        // Lit when the face shows the board and boardStation equals this name exactly, so a face
        // listing several stations does not light it.
        Mk3Settings settings = ctx.settings();
        boolean onFace = settings.faceMode == Mk3Settings.FaceMode.TRAIN_BOARD
            && station.name.equals(settings.boardStation);

        String label = onFace ? "On the face" : "Show on face";
        float w = s.textWidth(label, 0.75f) + 20f;
        Rect r = new Rect(inner.right() - 12f - w, inner.y + 8f, w, 18f);

        int tone = onFace ? 0xFF34D399 : 0xFFFF5C90;
        s.card(r, r.h * 0.5f, Tokens.alpha(tone, onFace ? 0.16f : 0.1f), Tokens.alpha(tone, 0.45f));
        s.textCenterV(label, r.centerX(), r.centerY(), tone, 0.75f);

        // Remembered for this frame; the press is handled through the FACE_BOARD hit.
        faceButton = r;
        faceButtonStation = station.name;
        hits.add(new Hit(r, Action.FACE_BOARD, station.name));
    }

    /**
     * Lists "assembly platform" and the port count joined by a dot; a plain station shows its
     * whole-block x and z instead.
     */
    private String stationSubtitle(RailSnapshot.Station station) {
        StringBuilder sb = new StringBuilder();
        if (station.assembling) sb.append("assembly platform");
        if (station.packagePorts > 0) {
            if (sb.length() > 0) sb.append("  .  ");
            sb.append(station.packagePorts).append(station.packagePorts == 1 ? " port" : " ports");
        }
        // The coordinates are cast to int, so 12.7 and -3.2 show as "12, -3".
        if (sb.length() == 0) sb.append((int) station.x).append(", ").append((int) station.z);
        return sb.toString();
    }

    // --- shared: station list ---

    private void drawStationList(PanelSurface s, RailSnapshot snapshot, Rect area) {
        // Filters stations by the search and sorts them, stations with a train present first, then
        // ones with a train about to arrive, then the rest, each group by name.
        if (area.isEmpty()) return;
        s.card(area, 8f, 0xFF111318, 0xFF242932);
        s.text(Text.track("Stations"), area.x + 12f, area.y + 6f, 0xFF5F6773, secondary());

        Rect list = area.inset(8f, 22f, 8f, 8f);
        if (list.isEmpty()) return;

        List<RailSnapshot.Station> stations = new ArrayList<>();
        for (RailSnapshot.Station station : snapshot.stations()) if (matches(station.name)) stations.add(station);
        // The name key is lower-cased with Locale.ROOT, so ordering ignores case.
        stations.sort(Comparator
            .comparingInt((RailSnapshot.Station st) -> st.presentTrain != null ? 0 : st.imminentTrain != null ? 1 : 2)
            .thenComparing(st -> st.name.toLowerCase(Locale.ROOT)));

        if (stations.isEmpty()) {
            s.textCenterV("No station matches", list.centerX(), list.centerY(), 0xFF5F6773, secondary());
            return;
        }

        // listScroll is shared with the fleet, service and alert lists; switchMode resets it
        // between them.
        float rowHeight = listRowH();
        listScroll.setMetrics(stations.size() * rowHeight, list.h);
        s.clip(list);
        for (int i = 0; i < stations.size(); i++) {
            RailSnapshot.Station station = stations.get(i);
            Rect row = new Rect(list.x, list.y - listScroll.value() + i * rowHeight, list.w, rowHeight - 2f);
            if (row.bottom() < list.y || row.y > list.bottom()) continue;
            // The selected station is drawn with a highlight behind it, and every visible row
            // carries a SELECT_STATION hit with its id.
            if (station.id.equals(selectedStation)) s.roundedRect(row, 4f, 0xFF171A21);
            hits.add(new Hit(row, Action.SELECT_STATION, station.id));

            // The dot uses the same three states as the sort: a train present, one about to
            // arrive, or none.
            int dot = station.presentTrain != null ? 0xFF34D399
                : station.imminentTrain != null ? 0xFFFBBF24 : 0xFF323844;
            Shapes.circle(s, row.x + scaled(10f), row.centerY(), 3f, dot);
            s.textV(Text.truncate(s, station.name, row.w - scaled(30f), primary()),
                row.x + scaled(18f), row.centerY(), 0xFF98A0AD, primary());
        }
        s.unclip();
        listScroll.drawBar(s, new Rect(list.right() - 3f, list.y, 3f, list.h));
    }

    // --- mode: fleet ---

    private void drawFleetMode(PanelSurface s, RailSnapshot snapshot) {
        // Without a detail pane a selected train takes the whole content area; with no selection
        // the list is drawn on its own.
        if (detailArea.isEmpty() && selectedTrain != null && snapshot.train(selectedTrain) != null) {
            drawSinglePane(s, snapshot, false);
            return;
        }

        // In single-pane layout listArea is what TrainPageLayout gives for that case; this call
        // draws into it as given.
        drawFleetRows(s, listArea, snapshot);

        Rect card = detailArea;
        if (card.isEmpty()) return;
        s.card(card, 8f, 0xFF111318, 0xFF242932);
        // The detail pane prompts for a selection when the selected id no longer resolves.
        RailSnapshot.TrainState train = snapshot.train(selectedTrain);
        if (train == null) {
            s.textCenterV("Select a train", card.centerX(), card.centerY(), 0xFF5F6773, 1f);
            return;
        }
        drawTrainDetail(s, card.inset(12f), snapshot, train, false);
    }

    /**
     * Header, sort chip, then the filtered and sorted trains at fixed pitch with a shared scroll.
     */
    private void drawFleetRows(PanelSurface s, Rect area, RailSnapshot snapshot) {
        Rect card = area;
        s.card(card, 8f, 0xFF111318, 0xFF242932);
        s.text(Text.track("Fleet"), card.x + 12f, card.y + 6f, 0xFF5F6773, secondary());

        // The chip shows the current sort's label; each press steps to the next sort and scrolls
        // to the top.
        String sortLabel = FLEET_SORTS[fleetSort];
        float sw = s.textWidth(sortLabel, secondary()) + 16f;
        Rect sortChip = new Rect(card.right() - 12f - sw, card.y + 2f, sw, 16f);
        s.card(sortChip, 4f, 0xFF0A0B0E, 0xFF242932);
        s.textCenterV(sortLabel, sortChip.centerX(), sortChip.centerY(), 0xFF5F6773, secondary());
        hits.add(new Hit(sortChip, Action.FLEET_SORT, null));

        Rect table = card.inset(8f, 22f, 8f, 8f);
        float rowHeight = rowH();

        List<RailSnapshot.TrainState> trains = new ArrayList<>();
        // A train matches the search by its own name or by its schedule title.
        for (RailSnapshot.TrainState train : snapshot.trains()) if (matches(train.name) || matches(train.scheduleTitle)) trains.add(train);
        trains.sort(fleetOrder());

        if (trains.isEmpty()) {
            s.textCenterV(query().isEmpty() ? "No trains" : "No train matches",
                table.centerX(), table.centerY(), 0xFF5F6773, primary());
            return;
        }

        listScroll.setMetrics(trains.size() * rowHeight, table.h);
        s.clip(table);
        for (int i = 0; i < trains.size(); i++) {
            Rect row = new Rect(table.x, table.y - listScroll.value() + i * rowHeight, table.w, rowHeight - 2f);
            if (row.bottom() < table.y || row.y > table.bottom()) continue;
            drawFleetRow(s, row, trains.get(i));
        }
        s.unclip();
        listScroll.drawBar(s, new Rect(table.right() - 3f, table.y, 3f, table.h));
    }

    /**
     * Every sort falls back to the lower-cased name, so trains that tie keep a stable alphabetical
     * order.
     */
    private Comparator<RailSnapshot.TrainState> fleetOrder() {
        Comparator<RailSnapshot.TrainState> by = switch (fleetSort) {
            case 1 -> Comparator.<RailSnapshot.TrainState, String>comparing(t -> t.name.toLowerCase(Locale.ROOT));
            // Sorting on the negated absolute speed lists the fastest first whichever way each
            // train is running.
            case 2 -> Comparator.<RailSnapshot.TrainState>comparingDouble(t -> -Math.abs(t.metresPerSecond()))
                .thenComparing(t -> t.name.toLowerCase(Locale.ROOT));
            // Trains without a schedule title sort on a string of the highest char value, so they
            // come after every titled train.
            case 3 -> Comparator.<RailSnapshot.TrainState, String>comparing(
                    t -> t.scheduleTitle.isEmpty() ? "\uFFFF" : t.scheduleTitle.toLowerCase(Locale.ROOT))
                .thenComparing(t -> t.name.toLowerCase(Locale.ROOT));
            // Attention order: unhealthy first, then waiting at a signal, then moving, then the
            // rest.
            default -> Comparator.<RailSnapshot.TrainState>comparingInt(
                    t -> t.unhealthy() ? 0 : t.waitingForSignal ? 1 : t.moving() ? 2 : 3)
                .thenComparing(t -> t.name.toLowerCase(Locale.ROOT));
        };
        return by;
    }

    /** One pane at a time when there is no room for both. */
    private void drawSinglePane(PanelSurface s, RailSnapshot snapshot, boolean station) {
        // A back chip over one pane; callers only come here once the selection has been found in
        // the snapshot.
        Rect card = contentArea;
        s.card(card, 8f, 0xFF111318, 0xFF242932);

        String back = station ? "All stations" : "All trains";
        float w = s.textWidth(back, 0.75f) + 22f;
        Rect chip = new Rect(card.x + 8f, card.y + 6f, w, 18f);
        s.card(chip, 4f, 0xFF0A0B0E, 0xFF242932);
        s.textCenterV("< " + back, chip.centerX(), chip.centerY(), 0xFF98A0AD, 0.75f);
        // The Boolean payload tells BACK which selection to clear: true for the station, false for
        // the train.
        hits.add(new Hit(chip, Action.BACK, station));

        Rect body = card.inset(12f, 30f, 12f, 12f);
        // A stale selection is still safe for the board, which shows "No stations" for null.
        if (station) drawBoardBody(s, body, snapshot, snapshot.station(selectedStation));
        else drawTrainDetail(s, body, snapshot, snapshot.train(selectedTrain), false);
    }

    /**
     * A selected row is highlighted; an unhealthy one is tinted instead, so the highlight hides
     * the fault tint on the selected row.
     */
    private void drawFleetRow(PanelSurface s, Rect row, RailSnapshot.TrainState train) {
        boolean selected = train.id.equals(selectedTrain);
        if (selected) s.roundedRect(row, 4f, 0xFF171A21);
        else if (train.unhealthy()) s.roundedRect(row, 4f, Tokens.alpha(0xFFFF5A47, 0.07f));
        hits.add(new Hit(row, Action.SELECT_TRAIN, train.id));

        // trainColor gives health tones first, so unhealthy or held trains stand out in the
        // stripe.
        int colour = trainColor(train);
        Shapes.roundedRect(s, new Rect(row.x + scaled(6f), row.y + scaled(5f), 3f, row.h - scaled(10f)), 1.5f, colour);

        // The name takes up to 62 percent of the row and the status 68 percent, leaving the right
        // side for the speed.
        s.text(Text.truncate(s, train.name, row.w * 0.62f, primary()), row.x + scaled(16f), row.y + scaled(5f), 0xFFECEEF2, primary());
        s.text(Text.truncate(s, TrainIntel.status(train), row.w * 0.68f, secondary()),
            row.x + scaled(16f), row.y + scaled(19f), train.unhealthy() ? 0xFFFF5A47 : 0xFF5F6773, secondary());

        // Speed has one decimal; the figure is dimmed when the train is not moving.
        s.textRightV(String.format(Locale.ROOT, "%.1f", train.metresPerSecond()),
            row.right() - scaled(8f), row.centerY(), train.moving() ? 0xFFECEEF2 : 0xFF5F6773, primary());
    }

    /**
     * Walks a y cursor down the pane, adding each section only while there is room; compact stops
     * after the facts for the inspector.
     */
    private void drawTrainDetail(
        PanelSurface s,
        Rect inner,
        RailSnapshot snapshot,
        RailSnapshot.TrainState train,
        boolean compact
    ) {
        float y = inner.y;
        float titleScale = 1.5f * density.step();
        s.text(Text.truncate(s, train.name, inner.w - scaled(20f), titleScale), inner.x, y, 0xFFECEEF2, titleScale);
        // A dot at the top right in the train's health or diagram colour.
        Shapes.circle(s, inner.right() - 5f, y + scaled(8f), 4f, trainColor(train));
        y += scaled(22f);

        s.text(Text.truncate(s, TrainIntel.status(train), inner.w, primary()), inner.x, y,
            train.unhealthy() ? 0xFFFF5A47 : 0xFF98A0AD, primary());
        y += scaled(18f);

        // Nothing is drawn when the lateness text is empty.
        String late = TrainIntel.lateness(train.secondsLate());
        if (!late.isEmpty()) {
            int tint = switch (TrainIntel.latenessSeverity(train.secondsLate())) {
                case CRITICAL -> 0xFFFF5A47;
                case WARN -> 0xFFFBBF24;
                default -> 0xFF34D399;
            };
            s.text(late + " on this leg", inner.x, y, tint, secondary());
            y += scaled(14f);
        }

        // The line stripe uses the colour of the line's index in this page's map, matching the
        // legend and board stripes.
        RailMap.Line line = map.lineOf(train.id);
        if (line != null) {
            Shapes.roundedRect(s, new Rect(inner.x, y + 2f, 3f, scaled(9f)), 1.5f, RailMapArt.lineColor(map.lines().indexOf(line)));
            s.text(Text.truncate(s, line.label(map), inner.w - scaled(10f), secondary()),
                inner.x + scaled(8f), y, 0xFF5F6773, secondary());
            y += scaled(16f);
        }

        // The face chip needs more than 200 pixels of width and 70 scaled pixels below.
        if (inner.w > 200f && inner.bottom() - y > scaled(70f)) {
            faceChip(s, inner.right(), y, Mk3Settings.FaceMode.TRAIN_FOCUS, train.name);
            y += scaled(22f);
        }
        // The consist only where there is room for it.
        if (inner.bottom() - y > scaled(46f)) {
            // The consist takes 30 scaled pixels plus a margin and appears only with more than 46
            // scaled pixels left.
            y += scaled(4f);
            TrainConsistArt.draw(s, new Rect(inner.x, y, inner.w, scaled(30f)), train, trainColor(train));
            y += scaled(42f);
        }

        // How far through the current leg the train is.
        if (train.distanceStartedAt > 0.5) {
            // Drawn only when distanceStartedAt is above 0.5.
            Rect bar = new Rect(inner.x, y, inner.w, 3f);
            Shapes.rect(s, bar.x, bar.y, bar.w, bar.h, 0xFF242932);
            Shapes.rect(s, bar.x, bar.y, bar.w * train.legProgress(), bar.h, 0xFFFF5C90);
            y += scaled(10f);
        }

        // Two columns of facts when the panel is wide enough.
        boolean twoColumns = inner.w >= 260f;
        // Facts split into two columns from 260 pixels of width; narrower panes use one.
        Rect[] cols = twoColumns
            ? Layout.columns(new Rect(inner.x, y, inner.w, inner.bottom() - y), 2, 12f)
            : new Rect[]{new Rect(inner.x, y, inner.w, inner.bottom() - y)};

        // The fact list varies in length by what the train reports, so the columns are balanced
        // from its size.
        List<String[]> facts = facts(train);
        float rowH = scaled(14f);
        // Facts fill column by column: 7 facts in 2 columns give 4 per column, so facts 0 to 3 go
        // left and 4 to 6 go right.
        int perColumn = (facts.size() + cols.length - 1) / cols.length;
        for (int i = 0; i < facts.size(); i++) {
            Rect col = cols[Math.min(cols.length - 1, i / Math.max(1, perColumn))];
            float py = col.y + (i % Math.max(1, perColumn)) * rowH;
            // A fact that would run past its column's bottom is skipped, not clipped.
            if (py + scaled(12f) > col.bottom()) continue;
            s.text(facts.get(i)[0], col.x, py, 0xFF5F6773, secondary());
            s.textRight(Text.truncate(s, facts.get(i)[1], col.w * 0.62f, secondary()),
                col.right(), py, 0xFF98A0AD, secondary());
        }

        // The cursor moves below the tallest column whether or not every fact fitted.
        y = cols[0].y + perColumn * rowH + scaled(6f);
        // The compact inspector and short panes stop here, before the speed trace and route.
        if (compact || y + scaled(26f) > inner.bottom()) return;

        // The trace needs more than four samples.
        RailHistory.Series series = RailHistory.of(train.id);
        if (series != null && series.size() > 4) {
            s.text(Text.track("Speed"), inner.x, y, 0xFF5F6773, secondary());
            drawSpeedTrace(s, new Rect(inner.x, y + scaled(12f), inner.w, scaled(22f)), series, trainColor(train));
            y += scaled(38f);
        }

        // TrainIntel.route is asked for up to 8 stops, then wrapped to the pane's width.
        String route = TrainIntel.route(train, 8);
        if (route.isEmpty() || y + scaled(24f) >= inner.bottom()) return;

        s.text(Text.track("Route"), inner.x, y, 0xFF5F6773, secondary());
        y += scaled(13f);

        // Route lines stop at the pane bottom; later stops are dropped.
        for (String line2 : wrapRoute(s, route, inner.w)) {
            if (y + scaled(12f) > inner.bottom()) break;
            s.text(line2, inner.x, y, 0xFF98A0AD, secondary());
            y += scaled(12f);
        }
    }

    /**
     * The train's speed over its recorded history, worked out from the change
     * in chainage between successive marks.
     */
    private void drawSpeedTrace(PanelSurface s, Rect r, RailHistory.Series series, int colour) {
        // Speed at each sample is the absolute chainage change over the time change since the one
        // before.
        int n = series.size();
        float[] points = new float[n * 2];
        // top starts at 0.5 so a train that never moved still divides by a positive peak and draws
        // along the bottom.
        float top = 0.5f;
        float[] rate = new float[n];
        for (int i = 1; i < n; i++) {
            float dt = series.time(i) - series.time(i - 1);
            float ds = Math.abs(series.chain(i) - series.chain(i - 1));
            // A time step of 0.001 or less, or a chainage jump over 400, repeats the previous rate
            // instead of drawing a spike.
            rate[i] = dt <= 0.001f || ds > 400f ? rate[i - 1] : ds / dt;
            top = Math.max(top, rate[i]);
        }
        // The first sample has no predecessor, so it takes the second's rate.
        if (n > 1) rate[0] = rate[1];
        for (int i = 0; i < n; i++) {
            points[i * 2] = r.x + r.w * ((float) i / Math.max(1, n - 1));
            // Each rate is scaled against the peak, so the fastest sample touches the top of the
            // box.
            points[i * 2 + 1] = r.bottom() - r.h * (rate[i] / top);
        }
        s.card(r, 2f, 0xFF0A0B0E, 0xFF242932);
        // The peak label is drawn over the trace at the top right.
        Shapes.polyline(s, points, n, 1.2f, Tokens.alpha(colour, 0.85f));
        s.textRight(String.format(Locale.ROOT, "%.1f m/s peak", top),
            r.right() - 3f, r.y + 1f, Tokens.alpha(0xFF5F6773, 0.8f), secondary());
    }

    /** Label/value rows describing one train. */
    private List<String[]> facts(RailSnapshot.TrainState train) {
        // Speed is always present; every other row appears only when the train reports a value for
        // it.
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Speed", String.format(Locale.ROOT, "%.2f m/s", train.metresPerSecond())});
        // maxSpeed is multiplied by 20 to give metres per second from a per-tick figure, so 0.7
        // reads as 14.0 m/s.
        if (train.maxSpeed > 0f) rows.add(new String[]{"Top speed",
            String.format(Locale.ROOT, "%.1f m/s", train.maxSpeed * 20f)});
        if (!train.destinationName.isEmpty()) {
            rows.add(new String[]{"Next stop", train.destinationName});
            rows.add(new String[]{"Track left", TrainIntel.distance(train.distanceToDestination)});
        }
        if (train.waitingForSignal) rows.add(new String[]{"Signal ahead", TrainIntel.distance(train.distanceToSignal)});
        if (train.occupiedBlocks > 0 || train.reservedBlocks > 0)
            rows.add(new String[]{"Signal blocks", train.occupiedBlocks + " held, " + train.reservedBlocks + " claimed"});
        // fuelTicks is divided by 20 to give seconds for the duration text.
        if (train.fuelTicks > 0) rows.add(new String[]{"Fuel left", TrainIntel.duration(train.fuelTicks / 20f)});
        if (train.itemCount > 0) rows.add(new String[]{"Cargo",
            Text.group(train.itemCount) + (train.topItem.isEmpty() ? " items" : " " + train.topItem)});
        if (train.fluidAmount > 0) rows.add(new String[]{"Fluid",
            Text.group(train.fluidAmount) + " mB" + (train.topFluid.isEmpty() ? "" : " " + train.topFluid)});
        // The charge row adds the age of the reading unless isLive holds at the current tick.
        TrainChargeReading charge = train.charge();
        if (charge != null) {
            RailSnapshot net = ClientRailNetwork.get();
            // The network's server tick is the clock; with no snapshot the reading's own tick is
            // used, so it counts as current.
            long now = net == null ? charge.tick() : net.serverTick;
            rows.add(new String[]{"Charge", charge.percent() + "% of "
                + LimiterLadder.compact(charge.capacity()) + " FE"
                + (charge.isLive(now) ? "" : ", " + charge.ageLabel(now))});
        }
        if (train.railState != 0) rows.add(new String[]{"Power",
            PowerTrackFacts.line(train.railState, train.railFlow)});
        if (train.manual) rows.add(new String[]{"Control", "driven by hand"});
        if (!train.owner.isEmpty()) rows.add(new String[]{"Owner", train.owner});
        return rows;
    }

    /** Breaks a " . "-separated route into lines no wider than {@code width}. */
    private List<String> wrapRoute(PanelSurface s, String route, float width) {
        // Greedy wrap: each stop joins the current line while it fits, else starts a new one.
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // Splits on the exact " . " separator and joins with the same text, so wrapped lines read
        // like the original route.
        for (String stop : route.split(" \\. ")) {
            String candidate = current.length() == 0 ? stop : current + " . " + stop;
            // A single stop wider than the width still takes a line of its own, since a break
            // needs something already on the line.
            if (s.textWidth(candidate, secondary()) > width && current.length() > 0) {
                lines.add(current.toString());
                current.setLength(0);
                current.append(stop);
            } else {
                current.setLength(0);
                current.append(candidate);
            }
        }
        if (current.length() > 0) lines.add(current.toString());
        return lines;
    }

    // --- service (mode 4) ---

    /** The selected service's report, or the first one when nothing matching is picked. */
    private RailPerformance.Report pickedReport(List<RailPerformance.Report> reports) {
        // Falls back to the first report when the selected line is not among them; an empty list
        // gives null.
        for (RailPerformance.Report r : reports) {
            if (r.lineIndex() == selectedService) return r;
        }
        return reports.isEmpty() ? null : reports.get(0);
    }

    /**
     * Reports come from this page's map and are narrowed by the search on each report's label.
     */
    private void drawServiceMode(PanelSurface s) {
        List<RailPerformance.Report> reports = RailPerformance.report(map);
        List<RailPerformance.Report> visible = new ArrayList<>();
        for (RailPerformance.Report report : reports) {
            if (matches(report.label())) visible.add(report);
        }

        // In single-pane layout the list shows while nothing is picked; a picked service hidden by
        // the search falls back to the first visible report.
        if (detailArea.isEmpty()) {
            RailPerformance.Report picked = pickedReport(visible);
            if (picked == null || selectedService < 0) drawServiceList(s, visible, contentArea);
            else drawServiceSinglePane(s, picked);
            return;
        }

        // With both panes the detail always shows something, falling back to the first visible
        // report.
        drawServiceList(s, visible, listArea);

        Rect card = detailArea;
        s.card(card, 8f, 0xFF111318, 0xFF242932);
        drawServiceDetail(s, card.inset(12f), pickedReport(visible));
    }

    /** The list of services with the wait each one adds.  Clicking one selects it. */
    private void drawServiceList(PanelSurface s, List<RailPerformance.Report> reports, Rect area) {
        // Header, then either a reason nothing is listed or a row per report with the shared
        // scroll.
        if (area.isEmpty()) return;
        s.card(area, 8f, 0xFF111318, 0xFF242932);
        s.text(Text.track("Regularity"), area.x + 12f, area.y + 6f, 0xFF5F6773, secondary());
        s.textRight(Text.track("added wait"), area.right() - 12f, area.y + 6f,
            Tokens.alpha(0xFF5F6773, 0.7f), secondary());

        Rect list = area.inset(8f, 22f, 8f, 8f);
        if (list.isEmpty()) return;

        // "No scheduled services" when the map has no lines at all, "Nothing measured" when lines
        // exist but none report.
        if (reports.isEmpty()) {
            s.textCenterV(map.lines().isEmpty() ? "No scheduled services" : "Nothing measured",
                list.centerX(), list.centerY() - scaled(8f), 0xFF5F6773, primary());
            s.textCenterV("Regularity needs a train to pass the same place twice",
                list.centerX(), list.centerY() + scaled(10f), Tokens.alpha(0xFF5F6773, 0.7f), secondary());
            return;
        }

        // Same pitch and row culling as the fleet list.
        float rowH = rowH();
        listScroll.setMetrics(reports.size() * rowH, list.h);
        s.clip(list);
        for (int i = 0; i < reports.size(); i++) {
            Rect row = new Rect(list.x, list.y - listScroll.value() + i * rowH, list.w, rowH - 2f);
            if (row.bottom() < list.y || row.y > list.bottom()) continue;
            drawServiceRow(s, row, reports.get(i));
        }
        s.unclip();
        listScroll.drawBar(s, new Rect(list.right() - 3f, list.y, 3f, list.h));
    }

    /** One service: its line, its excess wait, and the shape of its spacing. */
    private void drawServiceRow(PanelSurface s, Rect row, RailPerformance.Report report) {
        // The selected row is highlighted; a bunched service is tinted instead.
        boolean selected = report.lineIndex() == selectedService;
        if (selected) s.roundedRect(row, 4f, 0xFF171A21);
        else if (report.grade() == RailPerformance.Grade.BUNCHED)
            s.roundedRect(row, 4f, Tokens.alpha(0xFFFF5A47, 0.07f));
        hits.add(new Hit(row, Action.SELECT_SERVICE, report.lineIndex()));

        int colour = RailMapArt.lineColor(report.lineIndex());
        Shapes.roundedRect(s, new Rect(row.x + scaled(6f), row.y + scaled(5f), 3f, row.h - scaled(10f)),
            1.5f, colour);

        // The figure is right-anchored; the name takes what remains.
        float right = row.right() - scaled(8f);
        // Waits under one unit, or an unmeasured service, show "-".
        String figure = report.measured() && report.excessWait() >= 1f
            ? "+" + RailPerformance.clock(report.excessWait()) : "-";
        // The figure's tone steps at 5 and 30 of excess wait, the same thresholds the detail
        // verdict uses.
        s.textRightV(figure, right, row.centerY(),
            report.excessWait() >= 30f ? 0xFFFF5A47
                : report.excessWait() >= 5f ? 0xFFFBBF24 : 0xFF5F6773, primary());
        // The name and headway strip keep clear of the figure plus 14 scaled pixels.
        float figureW = s.textWidth(figure, primary()) + scaled(14f);

        s.text(Text.truncate(s, report.label(), row.w - figureW - scaled(24f), primary()),
            row.x + scaled(16f), row.y + scaled(4f), 0xFFECEEF2, primary());
        // The profile is at least 10 pixels wide, even on a very narrow row.
        Rect profile = new Rect(row.x + scaled(16f), row.y + scaled(18f),
            Math.max(10f, row.w - figureW - scaled(24f)), row.h - scaled(21f));
        // Measured services draw their headway strip; others show RailPerformance.describe's text
        // instead.
        if (report.measured()) RailPerformanceArt.headwayStrip(s, profile, report, colour);
        else s.textV(RailPerformance.describe(report), profile.x, profile.centerY(),
            Tokens.alpha(0xFF5F6773, 0.7f), secondary());
    }

    /** A selected service taking the whole page, with a way back to the list. */
    private void drawServiceSinglePane(PanelSurface s, RailPerformance.Report report) {
        // The back chip's hit sends -1, and SELECT_SERVICE sets selectedService to -1 since -1
        // cannot equal a picked line, returning to the list.
        Rect card = contentArea;
        s.card(card, 8f, 0xFF111318, 0xFF242932);

        float w = s.textWidth("All services", secondary()) + 22f;
        Rect chip = new Rect(card.x + 8f, card.y + 6f, w, 18f);
        s.card(chip, 4f, 0xFF0A0B0E, 0xFF242932);
        s.textCenterV("< All services", chip.centerX(), chip.centerY(), 0xFF98A0AD, secondary());
        hits.add(new Hit(chip, Action.SELECT_SERVICE, -1));

        drawServiceDetail(s, card.inset(12f, 30f, 12f, 12f), report);
    }

    /**
     * Builds the detail top down: title and grade, face chip, verdict, spread, headway chart, time
     * split, the ideal-gap sentences, then the fact columns, each only where there is room.
     */
    private void drawServiceDetail(PanelSurface s, Rect inner, RailPerformance.Report report) {
        if (inner.isEmpty()) return;
        if (report == null) {
            s.textCenterV("Select a service", inner.centerX(), inner.centerY(), 0xFF5F6773, primary());
            return;
        }
        int colour = RailMapArt.lineColor(report.lineIndex());
        float y = inner.y;
        float titleScale = 1.5f * density.step();

        // The title leaves 70 scaled pixels for the grade chip.
        s.text(Text.truncate(s, report.label(), inner.w - scaled(70f), titleScale),
            inner.x, y, 0xFFECEEF2, titleScale);
        RailPerformanceArt.gradeChip(s, inner.right() - scaled(62f), y + scaled(8f), report, secondary());
        y += scaled(24f);

        // The face chip aims a route face at this service's label, and only fits in panes wider
        // than 200 pixels.
        if (inner.w > 200f) {
            faceChip(s, inner.right(), y, Mk3Settings.FaceMode.TRAIN_ROUTE, report.label());
            y += scaled(22f);
        }

        // The verdict tone uses the same 5 and 30 thresholds as the list rows.
        String verdict = RailPerformanceArt.excessLine(report);
        int tone = report.excessWait() >= 30f ? 0xFFFF5A47
            : report.excessWait() >= 5f ? 0xFFFBBF24 : 0xFF34D399;
        s.text(verdict, inner.x, y, tone, primary());
        y += scaled(18f);

        // An unmeasured service reports how many passings were seen instead of a spread.
        if (report.measured()) {
            s.text(RailPerformanceArt.spread(report) + "  .  measured at " + report.cutPoint(),
                inner.x, y, 0xFF5F6773, secondary());
        } else {
            s.text("Needs 3 passings of one place to say anything. Seen " + report.crossings() + ".",
                inner.x, y, 0xFF5F6773, secondary());
        }
        y += scaled(20f);

        // The gaps between successive trains, where there is room.
        if (inner.bottom() - y > scaled(52f)) {
            // The headway chart needs more than 52 scaled pixels below the cursor.
            s.text(Text.track("Gaps between trains"), inner.x, y, 0xFF5F6773, secondary());
            y += scaled(13f);
            RailPerformanceArt.headways(s, new Rect(inner.x, y, inner.w, scaled(46f)),
                report, colour, secondary());
            y += scaled(54f);
        }

        // The time split needs more than 40 scaled pixels left.
        if (inner.bottom() - y > scaled(40f)) {
            s.text(Text.track("Where the time goes"), inner.x, y, 0xFF5F6773, secondary());
            y += scaled(13f);
            RailPerformanceArt.timeSplit(s, new Rect(inner.x, y, inner.w, scaled(30f)), report, secondary());
            y += scaled(38f);
        }

        // The even-spacing headway, and what one more train would make it.
        float ideal = RailPerformance.idealHeadway(report);
        // Shown only when the even-spacing headway is positive and 30 scaled pixels remain.
        if (ideal > 0 && inner.bottom() - y > scaled(30f)) {
            s.text(report.trains() + (report.trains() == 1 ? " train on a " : " trains on a ")
                + RailPerformance.clock(report.cycleTime()) + " round trip",
                inner.x, y, 0xFF5F6773, secondary());
            y += scaled(13f);
            s.text(Text.truncate(s, "Evenly spread that is a " + RailPerformance.clock(ideal)
                + " gap.  One more train would make it "
                + RailPerformance.clock(RailPerformance.headwayWithOneMore(report)) + ".",
                inner.w, secondary()), inner.x, y, 0xFF98A0AD, secondary());
            y += scaled(20f);
        }

        // The four headway figures appear only for measured services; trains and passings always
        // appear.
        List<String[]> facts = new ArrayList<>();
        if (report.measured()) {
            facts.add(new String[]{"Average gap", RailPerformance.clock(report.meanHeadway())});
            facts.add(new String[]{"Longest gap", RailPerformance.clock(report.worstHeadway())});
            facts.add(new String[]{"Shortest gap", RailPerformance.clock(report.bestHeadway())});
            facts.add(new String[]{"Typical wait", RailPerformance.clock(report.actualWait())});
        }
        if (report.cycleTime() > 0) {
            facts.add(new String[]{"Round trip", RailPerformance.clock(report.cycleTime())});
        }
        facts.add(new String[]{"Trains on it", String.valueOf(report.trains())});
        facts.add(new String[]{"Passings seen", String.valueOf(report.crossings())});

        // Same two-column rule as the train detail: two from 260 pixels wide.
        Rect[] cols = inner.w >= 260f
            ? Layout.columns(new Rect(inner.x, y, inner.w, inner.bottom() - y), 2, 12f)
            : new Rect[]{new Rect(inner.x, y, inner.w, inner.bottom() - y)};
        float step = scaled(14f);
        // Facts fill down each column: 7 facts in 2 columns give 4 per column.
        int percol = (facts.size() + cols.length - 1) / cols.length;
        for (int i = 0; i < facts.size(); i++) {
            Rect col = cols[Math.min(cols.length - 1, i / Math.max(1, percol))];
            float py = col.y + (i % Math.max(1, percol)) * step;
            if (py + scaled(12f) > col.bottom()) continue;
            s.text(facts.get(i)[0], col.x, py, 0xFF5F6773, secondary());
            s.textRight(facts.get(i)[1], col.right(), py, 0xFF98A0AD, secondary());
        }
    }

    // --- alerts (mode 5) ---

    private void drawAlertsMode(PanelSurface s, RailSnapshot snapshot) {
        // Merges train alerts with bunched services, sorts them, filters them by search and lays
        // them in a scrolling grid.
        Rect card = contentArea;
        s.card(card, 8f, 0xFF111318, 0xFF242932);
        s.text(Text.track("What needs attention"), card.x + 12f, card.y + 6f, 0xFF5F6773, secondary());

        // The face chip appears only on cards wider than 240 pixels.
        if (card.w > 240f) faceChip(s, card.right() - 12f, card.y + 4f, Mk3Settings.FaceMode.TRAIN_STATUS, "");

        // Train faults and bunched services, in one list.
        List<AlertRow> merged = new ArrayList<>();
        // Train alerts carry -1 as their service line, so drawAlert gives them a train hit.
        for (TrainIntel.Alert alert : TrainIntel.alerts(snapshot)) merged.add(new AlertRow(alert, -1));
        // Only services graded BUNCHED become alerts, always at WARN severity, with the service's
        // line index kept for OPEN_SERVICE.
        for (RailPerformance.Report report : RailPerformance.report(map)) {
            if (report.grade() != RailPerformance.Grade.BUNCHED) continue;
            merged.add(new AlertRow(TrainIntel.Alert.of(
                TrainIntel.Severity.WARN, report.label(),
                "Trains are running in convoy. The longest gap is "
                    + RailPerformance.clock(report.worstHeadway()) + " against an average of "
                    + RailPerformance.clock(report.meanHeadway()) + ", adding "
                    + RailPerformance.clock(report.excessWait()) + " to the wait.",
                null), report.lineIndex()));
        }
        // Higher severity ordinals come first, then subjects alphabetically.
        merged.sort(Comparator.<AlertRow>comparingInt(a -> -a.alert().severity.ordinal())
            .thenComparing(a -> a.alert().subject));

        // An alert is kept when the search matches its subject or its detail.
        List<AlertRow> alerts = new ArrayList<>();
        for (AlertRow row : merged) {
            if (matches(row.alert().subject) || matches(row.alert().detail)) alerts.add(row);
        }
        Rect table = card.inset(12f, 22f, 12f, 12f);

        // The search hid every alert: say so rather than report a clear network.
        if (alerts.isEmpty() && !merged.isEmpty()) {
            // The search can hide every alert; the page then says no alert matches, instead of
            // showing the all-clear.
            s.textCenterV("No fault matches", table.centerX(), table.centerY(), 0xFF5F6773, primary());
            return;
        }
        // Only reached when there were no alerts before filtering.
        if (alerts.isEmpty()) {
            s.textCenterV("Nothing wrong on the network",
                table.centerX(), table.centerY() - scaled(8f), 0xFF34D399, 1f * density.step());
            s.textCenterV("Every train has a driver, a route and a clear signal",
                table.centerX(), table.centerY() + scaled(10f), 0xFF5F6773, secondary());
            return;
        }

        // Two columns from 640 pixels of width, else one.
        int alertCols = table.w >= 640f ? 2 : 1;
        float aRowH = scaled(44f);
        float aGap = 2f;
        // The gap is taken out of each cell's height so rows keep their 44 scaled pixel pitch.
        float contentH = Layout.gridHeight(alerts.size(), alertCols, aRowH - aGap, aGap);
        listScroll.setMetrics(contentH, table.h);
        s.clip(table);
        for (int i = 0; i < alerts.size(); i++) {
            // Cells are laid from the table offset by the scroll, so scrolling moves the whole
            // grid.
            Rect row = Layout.gridCell(
                new Rect(table.x, table.y - listScroll.value(), table.w, table.h),
                alertCols, aRowH - aGap, aGap, i);
            if (row.bottom() < table.y || row.y > table.bottom()) continue;
            drawAlert(s, row, alerts.get(i));
        }
        s.unclip();
        listScroll.drawBar(s, new Rect(table.right() - 3f, table.y, 3f, table.h));
    }

    /**
     * One row of the alert grid.
     *
     * @param serviceLine the service's line for a regularity finding,
     *                    {@code -1} for a train fault
     */
    private record AlertRow(TrainIntel.Alert alert, int serviceLine) {}

    /**
     * The card tone follows severity; service findings get an OPEN_SERVICE hit, train faults a
     * SELECT_TRAIN hit.
     */
    private void drawAlert(PanelSurface s, Rect row, AlertRow wrapped) {
        TrainIntel.Alert alert = wrapped.alert();
        // Any severity besides CRITICAL and WARN is drawn in the neutral tone.
        int colour = switch (alert.severity) {
            case CRITICAL -> 0xFFFF5A47;
            case WARN -> 0xFFFBBF24;
            default -> 0xFF5F6773;
        };
        s.card(row, 4f, Tokens.alpha(colour, 0.07f), Tokens.alpha(colour, 0.30f));

        // Service findings open the service; train faults select the train.
        if (wrapped.serviceLine() >= 0) hits.add(new Hit(row, Action.OPEN_SERVICE, wrapped.serviceLine()));
        else hits.add(new Hit(row, Action.SELECT_TRAIN, alert.trainId));

        Shapes.circle(s, row.x + scaled(14f), row.centerY(), 3.5f, colour);
        s.text(Text.truncate(s, alert.subject, row.w - scaled(40f), primary()),
            row.x + scaled(26f), row.y + scaled(7f), 0xFFECEEF2, primary());
        s.text(Text.truncate(s, alert.detail, row.w - scaled(40f), secondary()),
            row.x + scaled(26f), row.y + scaled(22f), 0xFF5F6773, secondary());
    }

    // --- overlays ---

    private void drawFilterOverlay(PanelSurface s) {
        // Three sections, trains, stations and fold groups, drawn into a clipped body that scrolls
        // with panelScroll.
        RailFilter filter = RailFilter.get();
        // Hidden first; addRow shows it again only if it is editing for one of the rows drawn
        // here.
        patternField.setVisible(false);

        // 300 wide; its height comes from overlayRect's default case.
        Rect box = overlayRect(300f);
        overlayArea = box;
        s.shadow(box.inset(-3f), 11f, 8f, Tokens.alpha(0xFF000000, 0.35f));
        s.card(box, 8f, 0xFF1E222B, 0xFF323844);

        s.text("Filters", box.x + 12f, box.y + 9f, 0xFFECEEF2, 1f);
        headerAction(s, box.right() - 12f, box.y + 9f, "Show all", Action.SHOW_ALL);

        Rect body = box.inset(12f, 30f, 12f, 12f);
        s.clip(body);

        // The cursor starts above the body by the scroll offset, so scrolling moves every row
        // together.
        float cy = body.y - panelScroll.value();

        cy = section(s, body, cy, "Trains");
        cy = flagRow(s, body, cy, "Hide trains at a platform", filter.hideDocked(), Action.FLAG_DOCKED);
        cy = flagRow(s, body, cy, "Hide trains with no schedule", filter.hideParked(), Action.FLAG_PARKED);
        cy = flagRow(s, body, cy, "Only show problems", filter.onlyProblems(), Action.FLAG_PROBLEMS);
        // Existing train rules come after the flags, each with its own toggle and remove hits.
        for (RailFilter.Rule rule : filter.trainRules()) cy = ruleRow(s, body, cy, rule);
        cy = addRow(s, body, cy, "Hide trains named...", Action.ADD_TRAIN_RULE, PATTERN_TRAIN);

        cy = section(s, body, cy + 6f, "Stations and groups");
        for (RailFilter.Rule rule : filter.stationRules()) cy = ruleRow(s, body, cy, rule);
        cy = addRow(s, body, cy, "Hide stations named...", Action.ADD_STATION_RULE, PATTERN_STATION);

        cy = section(s, body, cy + 6f, "Fold platforms into one stop");
        // Fold patterns are read from the panel each draw, so a committed change shows at once.
        List<String> groups = ctx.panel.getTrainMapGroups();
        for (String group : groups) cy = groupRow(s, body, cy, group);

        // The note appears only when no fold pattern is set.
        if (groups.isEmpty()) cy = note(s, body, cy, "Obvious yards are folded automatically.");
        // The last row's return value marks where the content ends.
        float rowsEnd = addRow(s, body, cy, "Fold platforms named...", Action.ADD_GROUP, PATTERN_GROUP);

        s.unclip();

        // Scroll range follows the height of the rows drawn.
        float contentH = (rowsEnd - (body.y - panelScroll.value())) + 8f;
        // Content height is the distance from the unscrolled start to the last row plus 8, so the
        // range follows the rows drawn and the rule count.
        panelScroll.setMetrics(contentH, body.h);
        panelScroll.drawBar(s, new Rect(body.right() - 3f, body.y, 3f, body.h));
    }

    /**
     * A 250 pixel box of switches; the diagram options and the map options share it by mode.
     */
    private void drawViewOverlay(PanelSurface s) {
        Rect box = overlayRect(250f);
        overlayArea = box;
        s.shadow(box.inset(-3f), 11f, 8f, Tokens.alpha(0xFF000000, 0.35f));
        s.card(box, 8f, 0xFF1E222B, 0xFF323844);

        s.text(mode == DIAGRAM ? "Diagram options" : "Map options", box.x + 12f, box.y + 9f, 0xFFECEEF2, 1f);

        Rect body = box.inset(12f, 30f, 12f, 12f);
        float cy = body.y;
        // Diagram switches act on graph; "Distance to scale" is lit when even spacing is off.
        if (mode == DIAGRAM) {
            cy = flagRow(s, body, cy, "Distance to scale", !graph.evenSpacing(), Action.GRAPH_SPACING);
            cy = flagRow(s, body, cy, "Show forecasts", graph.showPlanned(), Action.GRAPH_PLANNED);
            cy = flagRow(s, body, cy, "Mark meets and overtakes", graph.showConflicts(), Action.GRAPH_MEETS);
            cy = flagRow(s, body, cy, "Mark signal holds", graph.showHolds(), Action.GRAPH_HOLDS);
            flagRow(s, body, cy, "Time grid", graph.showGrid(), Action.GRAPH_GRID);
            return;
        }

        // The last argument is the VIEW_TOGGLE index: 0 track, 1 labels, 2 grid, 3 animate, 4
        // folding and 5 dim idle, matched in handle().
        cy = viewToggle(s, body, cy, "Real track", mapView.showTrack(), 0);
        cy = viewToggle(s, body, cy, "Station names", mapView.showLabels(), 1);
        cy = viewToggle(s, body, cy, "Ground grid", mapView.showGrid(), 2);
        cy = viewToggle(s, body, cy, "Animate", mapView.animate(), 3);
        cy = viewToggle(s, body, cy, "Fold station complexes", mapView.autoGroup(), 4);
        viewToggle(s, body, cy, "Dim idle services", mapView.dimIdle(), 5);
    }

    /**
     * A 258 pixel box: face mode chips, the face's target, a frame chooser for the map face, then
     * as many detail switches as fit.
     */
    private void drawFaceOverlay(PanelSurface s) {
        Rect box = overlayRect(258f);
        overlayArea = box;
        s.shadow(box.inset(-3f), 11f, 8f, Tokens.alpha(0xFF000000, 0.35f));
        s.card(box, 8f, 0xFF1E222B, 0xFF323844);

        s.text("Wall face", box.x + 12f, box.y + 9f, 0xFFECEEF2, 1f);
        Mk3Settings settings = ctx.settings();
        // LIVE while the face mode is a train mode, OFF otherwise.
        s.textRight(settings.faceMode.isTrain() ? "LIVE" : "OFF",
            box.right() - 12f, box.y + 9f,
            settings.faceMode.isTrain() ? 0xFF34D399 : 0xFF5F6773, 0.75f);

        Rect body = box.inset(12f, 28f, 12f, 12f);
        float cy = section(s, body, body.y, "Showing");
        // A face mode not in FACE_MODES gives index -1, and then no chip is lit.
        cy = chipGrid(s, body, cy, FACE_MODE_LABELS, Action.FACE_MODE,
            Arrays.asList(FACE_MODES).indexOf(settings.faceMode), 2);
        // The section title depends on the face mode.
        cy = drawFaceTarget(s, body, section(s, body, cy + 4f, targetTitle(settings.faceMode)), settings);

        // The frame chips appear only while the face shows the map.
        if (settings.faceMode == Mk3Settings.FaceMode.TRAIN_MAP) {
            cy = chipGrid(s, body, section(s, body, cy + 4f, "Frame"), FACE_FOCUS_LABELS,
                Action.FACE_FOCUS, settings.mapFocus.ordinal(), 2);
        }

        cy = section(s, body, cy + 4f, "Detail");
        // Flags stop once the next 20 pixel row would pass the body bottom; the box has no scroll.
        for (int i = 0; i < FACE_FLAGS.length && cy + 20f <= body.bottom(); i++) {
            cy = faceFlagRow(s, body, cy, FACE_FLAG_LABELS[i], FACE_FLAGS[i], settings);
        }
    }

    /**
     * The heading over the target line in the face overlay, one per kind of target.
     */
    private static String targetTitle(Mk3Settings.FaceMode mode) {
        return switch (mode) {
            case TRAIN_BOARD -> "Platforms";
            case TRAIN_ROUTE, TRAIN_DIAGRAM -> "Service";
            case TRAIN_FOCUS -> "Train";
            case TRAIN_MAP -> "Framed on";
            default -> "Target";
        };
    }

    /** Shows what the face is aimed at and offers this page's selection as the new target. */
    private float drawFaceTarget(PanelSurface s, Rect body, float cy, Mk3Settings settings) {
        // Shows the face's current target, tinted as a warning when it is empty.
        String target = faceTargetOf(settings);
        String label = target.isEmpty() ? "not set" : target;
        s.text(Text.truncate(s, label, body.w - 12f, 0.75f),
            body.x, cy + 2f, target.isEmpty() ? 0xFFFBBF24 : 0xFF98A0AD, 0.75f);

        float row = cy + 16f;
        String offer = faceSelectionFor(settings.faceMode);
        // Modes with nothing to take from this page, such as the map face, show a hint instead of
        // a button.
        if (offer.isEmpty()) {
            s.text("Select one on this page to set it", body.x, row + 2f, 0xFF5F6773, 0.75f);
            return row + 18f;
        }

        // The button reads "Showing" when the offer is the current target, "Use" otherwise; both
        // set the target.
        boolean same = offer.equals(target);
        // The button is the offer's width plus 44, capped at the body width less six.
        float bw = Math.min(body.w - 6f, s.textWidth(offer, 0.75f) + 44f);
        Rect set = new Rect(body.x, row, bw, 18f);
        s.card(set, 9f, Tokens.alpha(same ? 0xFF34D399 : 0xFFFF5C90, same ? 0.16f : 0.1f),
            Tokens.alpha(same ? 0xFF34D399 : 0xFFFF5C90, 0.45f));
        s.textCenterV(same ? "Showing " + offer : "Use " + offer, set.centerX(), set.centerY(),
            same ? 0xFF34D399 : 0xFFFF5C90, 0.75f);
        hits.add(new Hit(set, Action.FACE_TARGET, offer));

        // A board face can list several stations: Add appends this one.
        if (settings.faceMode == Mk3Settings.FaceMode.TRAIN_BOARD && !same && !target.isEmpty()) {
            // Add is offered only for a board face that already has a different station set.
            float aw = s.textWidth("Add", 0.75f) + 20f;
            // Add sits six pixels after the Use button but is pulled back inside the body when
            // that would overflow.
            Rect add = new Rect(Math.min(set.right() + 6f, body.right() - aw), row, aw, 18f);
            s.card(add, 9f, Tokens.alpha(0xFFFF5C90, 0.1f), Tokens.alpha(0xFFFF5C90, 0.4f));
            s.textCenterV("Add", add.centerX(), add.centerY(), 0xFFFF5C90, 0.75f);
            hits.add(new Hit(add, Action.FACE_ADD_STATION, offer));
        }
        return row + 22f;
    }

    /**
     * The name the face is aimed at for its current mode; route and focus faces with none set read
     * as their defaults, and non-train modes give "".
     */
    private static String faceTargetOf(Mk3Settings settings) {
        return switch (settings.faceMode) {
            case TRAIN_BOARD -> settings.boardStation;
            case TRAIN_ROUTE, TRAIN_DIAGRAM ->
                settings.diagramLine.isEmpty() ? "the busiest service" : settings.diagramLine;
            case TRAIN_FOCUS ->
                settings.focusTrain.isEmpty() ? "whatever needs attention" : settings.focusTrain;
            // A map face reads its target from the focus: a line, a train, a station, a radius in
            // metres or "everything".
            case TRAIN_MAP -> settings.mapFocus == Mk3Settings.MapFocus.LINE ? settings.diagramLine
                : settings.mapFocus == Mk3Settings.MapFocus.TRAIN ? settings.focusTrain
                : settings.mapFocus == Mk3Settings.MapFocus.STATION ? settings.boardStation
                : settings.mapFocus == Mk3Settings.MapFocus.NEAR ? settings.mapRadius + " m" : "everything";
            default -> "";
        };
    }

    /** What the page has selected right now - the natural face target. */
    private String faceSelectionFor(Mk3Settings.FaceMode mode) {
        // Looks up the selections in the unfiltered network snapshot, so the names come from it as
        // reported.
        RailSnapshot snapshot = ClientRailNetwork.get();
        return switch (mode) {
            case TRAIN_BOARD -> {
                RailSnapshot.Station station = selectedStation == null ? null : snapshot.station(selectedStation);
                yield station == null ? "" : station.name;
            }
            case TRAIN_FOCUS -> {
                RailSnapshot.TrainState train = selectedTrain == null ? null : snapshot.train(selectedTrain);
                yield train == null ? "" : train.name;
            }
            // The service name comes from the diagram's chosen line index, read against the map
            // the diagram draws from.
            case TRAIN_ROUTE, TRAIN_DIAGRAM -> {
                int line = graph.line();
                RailMap lineMap = graphMap();
                yield line >= 0 && line < lineMap.lines().size() ? lineMap.lines().get(line).label(lineMap) : "";
            }
            case TRAIN_MAP -> "";
            default -> "";
        };
    }

    /** Selector chips laid out {@code columns} abreast. */
    private float chipGrid(PanelSurface s, Rect body, float cy, String[] labels,
                           Action action, int selected, int columns) {
        // Chip width is the body less six and the gaps, split evenly: 234 wide in two columns
        // gives (234 - 6 - 4) / 2 = 112.
        float w = (body.w - 6f - 4f * (columns - 1)) / columns;
        for (int i = 0; i < labels.length; i++) {
            int column = i % columns;
            int row = i / columns;
            Rect chip = new Rect(body.x + column * (w + 4f), cy + row * 20f, w, 18f);
            // Chips that would pass the body bottom stop the loop.
            if (chip.bottom() > body.bottom()) break;
            boolean on = i == selected;
            s.card(chip, 4f, on ? Tokens.alpha(0xFFFF5C90, 0.16f) : 0xFF0A0B0E,
                on ? Tokens.alpha(0xFFFF5C90, 0.5f) : 0xFF242932);
            s.textCenterV(Text.truncate(s, labels[i], chip.w - 6f, 0.75f), chip.centerX(), chip.centerY(),
                on ? 0xFFFF5C90 : 0xFF98A0AD, 0.75f);
            hits.add(new Hit(chip, action, i));
        }
        // The return counts every row, even ones cut off: 7 labels in 2 columns give 4 rows, 80
        // pixels.
        return cy + ((labels.length + columns - 1) / columns) * 20f;
    }

    /**
     * One switch row per face flag bit; the whole row is the toggle.
     */
    private float faceFlagRow(PanelSurface s, Rect body, float cy, String label, int bit, Mk3Settings settings) {
        Rect row = new Rect(body.x, cy, body.w - 6f, 20f);
        boolean on = settings.faceFlag(bit);
        s.textV(Text.truncate(s, label, row.w - 34f, 0.75f), row.x, row.centerY(),
            on ? 0xFFECEEF2 : 0xFF98A0AD, 0.75f);
        switchGlyph(s, row.right() - 24f, row.centerY(), on);
        hits.add(new Hit(row, Action.FACE_FLAG, bit));
        return cy + 21f;
    }

    /**
     * Heights are fixed per overlay; TrainPageLayout.overlay places the box relative to the
     * control and content areas.
     */
    private Rect overlayRect(float width) {
        Rect box = area;
        Rect control = controlArea;
        Rect content = contentArea;
        float height = switch (overlay) {
            case OVERLAY_VIEW -> 211f;
            case OVERLAY_FACE -> 396f;
            default -> 340f;
        };
        return TrainPageLayout.overlay(box, control, content, width, height);
    }

    /**
     * A tracked title with a hairline 14 pixels below, returning a cursor 20 pixels down.
     */
    private float section(PanelSurface s, Rect body, float cy, String title) {
        s.text(Text.track(title), body.x, cy + 2f, 0xFF5F6773, 0.75f);
        s.hairlineH(body.x, cy + 14f, body.w - 6f, 0xFF242932);
        return cy + 20f;
    }

    /**
     * Rows outside the body are not drawn and add no hit, but still advance the cursor so later
     * rows stay in place.
     */
    private float flagRow(PanelSurface s, Rect body, float cy, String label, boolean on, Action action) {
        Rect row = new Rect(body.x, cy, body.w - 6f, 20f);
        if (body.intersect(row).isEmpty()) return cy + 21f;
        s.textV(Text.truncate(s, label, row.w - 34f, 0.75f), row.x, row.centerY(),
            on ? 0xFFECEEF2 : 0xFF98A0AD, 0.75f);
        switchGlyph(s, row.right() - 24f, row.centerY(), on);
        hits.add(new Hit(row, action, null));
        return cy + 21f;
    }

    /**
     * Like flagRow but with no visibility check, since the view overlay does not scroll.
     */
    private float viewToggle(PanelSurface s, Rect body, float cy, String label, boolean on, int which) {
        Rect row = new Rect(body.x, cy, body.w - 6f, 20f);
        s.textV(Text.truncate(s, label, row.w - 34f, 0.75f), row.x, row.centerY(),
            on ? 0xFFECEEF2 : 0xFF98A0AD, 0.75f);
        switchGlyph(s, row.right() - 24f, row.centerY(), on);
        hits.add(new Hit(row, Action.VIEW_TOGGLE, which));
        return cy + 21f;
    }

    /**
     * The eye and the label toggle the rule; the "x" at the right removes it.
     */
    private float ruleRow(PanelSurface s, Rect body, float cy, RailFilter.Rule rule) {
        Rect row = new Rect(body.x, cy, body.w - 6f, 20f);
        if (body.intersect(row).isEmpty()) return cy + 21f;
        int colour = rule.hidden ? 0xFF5F6773 : 0xFF98A0AD;
        s.textV(Text.truncate(s, rule.label(), row.w - 56f, 0.75f), row.x + 20f, row.centerY(),
            colour, 0.75f);
        eyeGlyph(s, row.x + 8f, row.centerY(), !rule.hidden);

        // The toggle hit leaves out the right 22 pixels where the remove target sits.
        hits.add(new Hit(new Rect(row.x, row.y, row.w - 22f, row.h), Action.TOGGLE_RULE, rule));
        Rect x = new Rect(row.right() - 18f, row.y, 18f, row.h);
        s.textCenterV("x", x.centerX(), x.centerY(), Tokens.alpha(0xFF5F6773, 0.7f), 0.75f);
        hits.add(new Hit(x, Action.DROP_RULE, rule));
        return cy + 21f;
    }

    /**
     * A fold pattern with only a remove target; patterns cannot be switched off, only removed.
     */
    private float groupRow(PanelSurface s, Rect body, float cy, String pattern) {
        Rect row = new Rect(body.x, cy, body.w - 6f, 20f);
        if (body.intersect(row).isEmpty()) return cy + 21f;
        s.textV(Text.truncate(s, pattern, row.w - 30f, 0.75f), row.x + 4f, row.centerY(),
            0xFF98A0AD, 0.75f);
        Rect x = new Rect(row.right() - 18f, row.y, 18f, row.h);
        s.textCenterV("x", x.centerX(), x.centerY(), Tokens.alpha(0xFF5F6773, 0.7f), 0.75f);
        hits.add(new Hit(x, Action.DROP_GROUP, pattern));
        return cy + 21f;
    }

    /**
     * Returns a cursor 18 pixels down.
     */
    private float note(PanelSurface s, Rect body, float cy, String text) {
        s.textV(Text.truncate(s, text, body.w - 8f, 0.75f), body.x + 2f, cy + 9f,
            Tokens.alpha(0xFF5F6773, 0.7f), 0.75f);
        return cy + 18f;
    }

    /**
     * Either the "+" label with its hit, or, while the pattern field is editing for this target,
     * the field placed on this row.
     */
    private float addRow(PanelSurface s, Rect body, float cy, String label, Action action, int target) {
        Rect row = new Rect(body.x, cy, body.w - 6f, 20f);
        if (body.intersect(row).isEmpty()) return cy + 22f;

        // Only the row whose target matches patternTarget hosts the field, so the other two add
        // rows keep their labels.
        if (patternField.editing() && patternTarget == target) {
            patternField.setBounds(row);
            patternField.setVisible(true);
            return cy + 22f;
        }

        s.textV("+  " + label, row.x + 2f, row.centerY(), Tokens.alpha(0xFFFF5C90, 0.85f), 0.75f);
        hits.add(new Hit(row, action, null));
        return cy + 22f;
    }

    /**
     * The hit pads the label by four pixels on each side and centres near the text line.
     */
    private void headerAction(PanelSurface s, float right, float cy, String label, Action action) {
        float w = s.textWidth(label, 0.75f);
        s.textRight(label, right, cy, Tokens.alpha(0xFFFF5C90, 0.9f), 0.75f);
        hits.add(new Hit(new Rect(right - w - 4f, cy - 4f, w + 8f, 16f), action, null));
    }

    /**
     * A 22 by 10 switch track whose knob sits at the right when on and the left when off.
     */
    private void switchGlyph(PanelSurface s, float x, float cy, boolean on) {
        Rect r = new Rect(x, cy - 5f, 22f, 10f);
        s.roundedRect(r, 5f, on ? Tokens.alpha(0xFFFF5C90, 0.4f) : 0xFF242932);
        Shapes.circle(s, on ? r.right() - 5f : r.x + 5f, cy, 3.6f, on ? 0xFFFF5C90 : 0xFF5F6773);
    }

    /**
     * Visible rules show two circles; hidden ones a single dash.
     */
    private void eyeGlyph(PanelSurface s, float cx, float cy, boolean visible) {
        int color = visible ? 0xFF98A0AD : Tokens.alpha(0xFF5F6773, 0.6f);
        if (visible) {
            Shapes.circle(s, cx, cy, 3.4f, Tokens.alpha(color, 0.35f));
            Shapes.circle(s, cx, cy, 1.6f, color);
        } else {
            Shapes.rect(s, cx - 4f, cy - 0.5f, 8f, 1f, color);
        }
    }

    /**
     * Health comes first: unhealthy and held trains take fixed tones, others the diagram's colour.
     */
    private int trainColor(RailSnapshot.TrainState train) {
        if (train.unhealthy()) return 0xFFFF5A47;
        if (train.waitingForSignal) return 0xFFFBBF24;
        return TrainGraphArt.trainColor(train, train.id);
    }

    // --- behaviour ---

    private void commitPattern(String text) {
        // A blank commit just hides the field.
        if (text == null || text.isBlank()) { patternField.setVisible(false); return; }

        // A fold pattern without a wildcard gets " *" appended.
        if (patternTarget == PATTERN_GROUP) {
            // Fold patterns are copied from the panel, extended and saved through commitGroups.
            List<String> groups = new ArrayList<>(ctx.panel.getTrainMapGroups());
            String pattern = text.trim();
            // "Yard" becomes "Yard *"; a pattern already holding "*" is kept as typed.
            if (!pattern.contains("*")) pattern = pattern + " *";
            // A pattern already present is not added again and triggers no save.
            if (!groups.contains(pattern)) { groups.add(pattern); commitGroups(groups); }
            patternField.setVisible(false);
            return;
        }

        // Offering the text returns its rule; a rule not yet hidden is toggled to hidden, so a new
        // pattern starts out hiding what it names.
        RailFilter filter = RailFilter.get();
        RailFilter.Rule rule = patternTarget == PATTERN_TRAIN
            ? filter.offerTrain(text) : filter.offerStation(text);
        if (rule != null && !rule.hidden) filter.toggle(rule);
        // Flushed even when no toggle ran.
        filter.flush();
        patternField.setVisible(false);
    }

    /** Stores the groups on the panel, sends them to the server and forces a rebuild. */
    private void commitGroups(List<String> groups) {
        // The panel's groups, the server and the next rebuild all see the new list.
        ctx.panel.setTrainMapGroups(groups);
        PacketDistributor.sendToServer(new TrainMapGroupPacket(ctx.panel.getBlockPos(), groups));
        // Forcing builtRoster to MIN_VALUE makes the next update rebuild, since folding changes
        // the topology.
        builtRoster = Integer.MIN_VALUE;
    }

    // --- input ---

    @Override
    protected boolean onMouseDown(double mx, double my, int button) {
        // Only the left button is handled here.
        if (button != 0) return false;

        // A press outside an open overlay closes it and is consumed; presses in the control row
        // still reach the header chips, which can switch overlays.
        if (overlay != OVERLAY_NONE && !overlayArea.isEmpty()
            && !overlayArea.contains(mx, my) && !controlArea.contains(mx, my)) {
            closeOverlay();
            return true;
        }

        // Walks the hits from last to first, so overlays and later-drawn chips win over what lies
        // beneath.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.rect().contains(mx, my) && handle(hit)) return true;
        }

        // Empty map space starts a gesture; a node under the cursor can be dragged.
        if (mode == NETWORK && plotArea.contains(mx, my)) {
            // The node under the cursor, or -1, lets the press become a node drag or a pan.
            mapView.press(mx, my, mapView.nodeAt(map, layout, mx, my, 13f), layout);
            return true;
        }

        // A press on the diagram plot picks the nearest train trail.
        if (mode == DIAGRAM && plotArea.contains(mx, my)) return selectOnDiagram(mx, my);

        return false;
    }

    /**
     * Returning false lets onMouseDown try the next hit beneath; true consumes the press.
     */
    private boolean handle(Hit hit) {
        RailFilter filter = RailFilter.get();

        switch (hit.action()) {
            case SELECT_TRAIN -> {
                UUID id = (UUID) hit.payload();
                // A row with no train id does not consume the press.
                if (id == null) return false;
                // A second press on the selected train clears it, and the diagram follows.
                selectedTrain = id.equals(selectedTrain) ? null : id;
                graph.setSelectedTrain(selectedTrain);
                return true;
            }
            case SELECT_STATION -> {
                selectedStation = (UUID) hit.payload();
                boardScroll.jumpTo(0f);
                return true;
            }
            case SELECT_LINE -> {
                // A second press on the selected line clears it; a new selection fits the view to
                // that line.
                int line = (Integer) hit.payload();
                mapView.selectLine(mapView.selectedLine() == line ? -1 : line);
                if (mapView.selectedLine() >= 0) mapView.fitLine(map, layout, line);
                return true;
            }
            case BACK -> {
                // Only Boolean.TRUE clears the station; any other payload clears the train.
                if (Boolean.TRUE.equals(hit.payload())) selectedStation = null;
                else { selectedTrain = null; graph.setSelectedTrain(null); }
                return true;
            }
            case TOGGLE_RULE -> {
                // Saved on every change.
                filter.toggle((RailFilter.Rule) hit.payload());
                // Each rule change is flushed straight away.
                filter.flush();
                return true;
            }
            case DROP_RULE -> {
                filter.remove((RailFilter.Rule) hit.payload());
                filter.flush();
                return true;
            }
            // Each add row sets the target before opening the field, so commitPattern knows where
            // the text belongs.
            case ADD_STATION_RULE -> { patternTarget = PATTERN_STATION; patternField.begin(""); return true; }
            case ADD_TRAIN_RULE -> { patternTarget = PATTERN_TRAIN; patternField.begin(""); return true; }
            case ADD_GROUP -> { patternTarget = PATTERN_GROUP; patternField.begin(""); return true; }
            case DROP_GROUP -> {
                List<String> groups = new ArrayList<>(ctx.panel.getTrainMapGroups());
                // Removing a pattern saves and rebuilds; a pattern already gone does nothing.
                if (groups.remove((String) hit.payload())) commitGroups(groups);
                return true;
            }
            // Each filter switch flips its flag and flushes, like the rule actions.
            case SHOW_ALL -> { filter.showEverything(); filter.flush(); return true; }
            case FLAG_DOCKED -> { filter.setHideDocked(!filter.hideDocked()); filter.flush(); return true; }
            case FLAG_PARKED -> { filter.setHideParked(!filter.hideParked()); filter.flush(); return true; }
            case FLAG_PROBLEMS -> { filter.setOnlyProblems(!filter.onlyProblems()); filter.flush(); return true; }
            case CLOSE_OVERLAY -> { closeOverlay(); return true; }
            case OPEN_FILTERS -> {
                // Opening Filters scrolls it to the top and cancels any edit in the pattern field.
                overlay = overlay == OVERLAY_FILTERS ? OVERLAY_NONE : OVERLAY_FILTERS;
                panelScroll.jumpTo(0f);
                // A second press closes Filters.
                patternField.cancel();
                return true;
            }
            case OPEN_VIEW -> { overlay = overlay == OVERLAY_VIEW ? OVERLAY_NONE : OVERLAY_VIEW; return true; }
            case FULL_MAP -> { openFullMap(); return true; }
            case MAP_MODE -> {
                // Changing projection refits the map.
                mapView.setMode(((Integer) hit.payload()) == 1 ? MapLayout.Mode.SCHEMATIC : MapLayout.Mode.GEOGRAPHIC);
                mapView.fit(map, layout, false);
                return true;
            }

            case KPI -> {
                // A held-train KPI selects its train in the page, the diagram and the map before
                // the mode switch.
                KpiTarget destination = (KpiTarget) hit.payload();
                // Pick the train first so the destination page opens on it.
                if (destination.train() != null) {
                    selectedTrain = destination.train();
                    graph.setSelectedTrain(selectedTrain);
                    mapView.selectTrain(selectedTrain);
                }
                // switchMode resets scrolls and closes overlays, as with the mode strip.
                switchMode(destination.mode());
                return true;
            }
            case SELECT_SERVICE -> {
                int line = (Integer) hit.payload();
                // A second press on the selected service clears it.
                selectedService = line == selectedService ? -1 : line;
                return true;
            }

            case GRAPH_LINE -> { graph.setLine((Integer) hit.payload()); return true; }
            case GRAPH_SPAN -> { graph.setSpanIndex((Integer) hit.payload()); return true; }
            case GRAPH_SPACING -> { graph.toggleSpacing(); return true; }
            case OPEN_SERVICE -> {
                // Opens the service page already showing the bunched line.
                selectedService = (Integer) hit.payload();
                switchMode(SERVICE);
                return true;
            }

            case MAP_FIT -> { mapView.fit(map, layout, false); return true; }
            case MAP_ME -> { mapView.centreOnPlayer(); return true; }
            case FOLLOW -> { mapView.toggleFollow((UUID) hit.payload()); return true; }

            case OPEN_BOARD -> {
                selectedStation = (UUID) hit.payload();
                boardScroll.jumpTo(0f);
                switchMode(BOARD);
                return true;
            }

            case FLEET_SORT -> {
                // Steps the sort and returns the list to the top, since the order changed.
                fleetSort = (fleetSort + 1) % FLEET_SORTS.length;
                listScroll.jumpTo(0f);
                return true;
            }

            case GRAPH_PLANNED -> { graph.togglePlanned(); return true; }
            case GRAPH_MEETS -> { graph.toggleConflicts(); return true; }
            case GRAPH_LIVE -> { graph.goLive(); return true; }
            case GRAPH_HOLDS -> { graph.toggleHolds(); return true; }
            case GRAPH_GRID -> { graph.toggleGrid(); return true; }

            case VIEW_TOGGLE -> {
                // A non-Integer payload does not consume the press.
                if (hit.payload() instanceof Integer which) {
                    switch (which) {
                        case 0 -> mapView.toggleTrack();
                        case 1 -> mapView.toggleLabels();
                        case 2 -> mapView.toggleGrid();
                        case 3 -> mapView.toggleAnimate();
                        case 5 -> mapView.toggleDimIdle();
                        // Folding station complexes changes the graph, so force a rebuild.
                        default -> {
                            // Index 4 is the fold toggle; it changes the graph, so it forces a
                            // rebuild like commitGroups.
                            mapView.setAutoGroup(!mapView.autoGroup());
                            builtRoster = Integer.MIN_VALUE;
                        }
                    }
                    return true;
                }
                return false;
            }

            case FACE_BOARD -> {
                toggleFace((String) hit.payload());
                return true;
            }
            case FACE_DIAGRAM -> {
                // A second press on the line already shown turns the face back to instruments and
                // clears the line.
                Mk3Settings settings = ctx.settings();
                String line = (String) hit.payload();
                boolean faced = settings.faceMode == Mk3Settings.FaceMode.TRAIN_DIAGRAM
                    && line.equals(settings.diagramLine);
                settings.faceMode = faced ? Mk3Settings.FaceMode.INSTRUMENTS : Mk3Settings.FaceMode.TRAIN_DIAGRAM;
                settings.diagramLine = faced ? "" : line;
                ctx.commit();
                return true;
            }

            case OPEN_FACE -> {
                // Toggles the face overlay and hides the pattern field, which only belongs to
                // Filters.
                overlay = overlay == OVERLAY_FACE ? OVERLAY_NONE : OVERLAY_FACE;
                patternField.setVisible(false);
                return true;
            }
            case FACE_MODE -> {
                // Out-of-range indices are ignored but still consume the press.
                if (hit.payload() instanceof Integer i && i >= 0 && i < FACE_MODES.length) {
                    ctx.settings().faceMode = FACE_MODES[i];
                    ctx.commit();
                }
                return true;
            }
            case FACE_FOCUS -> {
                if (hit.payload() instanceof Integer i) {
                    // The chip index is used directly as a MapFocus ordinal.
                    Mk3Settings.MapFocus[] foci = Mk3Settings.MapFocus.values();
                    if (i >= 0 && i < foci.length) {
                        ctx.settings().mapFocus = foci[i];
                        ctx.commit();
                    }
                }
                return true;
            }
            case FACE_FLAG -> {
                // Each press toggles one bit and commits.
                if (hit.payload() instanceof Integer bit) {
                    ctx.settings().toggleFaceFlag(bit);
                    ctx.commit();
                }
                return true;
            }
            case FACE_TARGET -> {
                // Replaces the face target; FACE_ADD_STATION below appends instead.
                setFaceTarget((String) hit.payload(), false);
                return true;
            }
            case FACE_ADD_STATION -> {
                setFaceTarget((String) hit.payload(), true);
                return true;
            }
            case FACE_SET -> {
                if (hit.payload() instanceof FaceSet set) {
                    Mk3Settings settings = ctx.settings();
                    // A lit chip turns the face back to instruments; a dark one switches to its
                    // mode.
                    settings.faceMode = set.showing() ? Mk3Settings.FaceMode.INSTRUMENTS : set.mode();
                    // Turning the face on with a named target also aims it there.
                    if (!set.showing() && !set.target().isEmpty()) setFaceTarget(set.target(), false);
                    ctx.commit();
                }
                return true;
            }

            default -> { return false; }
        }
    }

    /**
     * Applies a name to whatever the current face mode targets.
     *
     * @param append for a board face, add the station to the list instead of replacing it
     */
    private void setFaceTarget(String name, boolean append) {
        // Empty names are ignored, and modes with no named target return without committing.
        if (name == null || name.isEmpty()) return;
        Mk3Settings settings = ctx.settings();
        switch (settings.faceMode) {
            case TRAIN_BOARD -> {
                if (append && !settings.boardStation.isEmpty()) {
                    // Appending skips a station already in the comma-separated list, compared
                    // trimmed and without case.
                    for (String existing : settings.boardStation.split(",")) {
                        if (existing.trim().equalsIgnoreCase(name)) return;
                    }
                    settings.boardStation = settings.boardStation + ", " + name;
                } else {
                    settings.boardStation = name;
                }
            }
            case TRAIN_ROUTE, TRAIN_DIAGRAM -> settings.diagramLine = name;
            case TRAIN_FOCUS -> settings.focusTrain = name;
            // Other face modes have no named target here, so nothing is committed.
            default -> { return; }
        }
        // One commit covers every branch that changed a setting.
        ctx.commit();
    }

    /**
     * Pressing for the station already on the face turns it off; any other station replaces the
     * board and switches the face on.
     */
    private void toggleFace(String station) {
        Mk3Settings settings = ctx.settings();
        boolean faced = settings.faceMode == Mk3Settings.FaceMode.TRAIN_BOARD
            && station.equals(settings.boardStation);
        settings.faceMode = faced ? Mk3Settings.FaceMode.INSTRUMENTS : Mk3Settings.FaceMode.TRAIN_BOARD;
        settings.boardStation = faced ? "" : station;
        ctx.commit();
    }

    /**
     * Cancels and hides the pattern field and flushes the filter, so nothing typed stays open and
     * filter changes are saved.
     */
    private void closeOverlay() {
        overlay = OVERLAY_NONE;
        patternField.cancel();
        patternField.setVisible(false);
        RailFilter.get().flush();
    }

    /**
     * Opens the full map screen with the current screen as its parent.
     */
    private void openFullMap() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new TrainMapScreen(ctx.panel, mc.screen));
    }

    /**
     * Called after a tap: a train under the cursor wins, else a node, then a station inside that
     * node.
     */
    private boolean selectOnMap(double mx, double my) {
        UUID train = mapView.trainAt(map, mx, my, 12f);
        if (train != null)
        { mapView.selectTrain(train); selectedTrain = mapView.selectedTrain(); graph.setSelectedTrain(selectedTrain); return true; }

        // No node within 13 pixels means nothing was hit.
        int node = mapView.nodeAt(map, layout, mx, my, 13f);
        if (node < 0) return false;

        mapView.selectNode(node);
        RailMap.Node hit = map.node(node);
        // A node with no member stations still counts as selected.
        if (hit == null || hit.members.isEmpty()) return true;

        // Prefer the member with something happening at it
        RailSnapshot.Station pick = hit.members.get(0);
        // Picks the first member with a train present or arriving, else the first member.
        for (RailSnapshot.Station station : hit.members) {
            if (station.presentTrain != null || station.imminentTrain != null) { pick = station; break; }
        }
        selectedStation = pick.id;
        return true;
    }

    /** Selects the train whose trail passes closest to the click at the clicked time. */
    private boolean selectOnDiagram(double mx, double my) {
        // Looks only at trains on the diagram's current line, in the same map the diagram draws.
        RailMap planned = graphMap();
        RailMap.Line line = graph.line() >= 0 && graph.line() < planned.lines().size()
            ? planned.lines().get(graph.line()) : null;
        if (line == null) return false;

        // With no chainage span or no history time there is nothing to compare against.
        LineChainage span = RailHistory.chainage(planned, graph.line());
        float now = RailHistory.latestTime();
        if (Float.isNaN(now) || span.isEmpty()) return false;

        Rect plot = graphFrame.plot();
        Rect band = graphFrame.lane();
        if (plot.isEmpty()) return false;

        // Converts the cursor's x into a time using the frame's plot, the same mapping the drawing
        // used.
        float timeUnderCursor = graph.timeAt((float) mx, now, plot.x, plot.w);
        UUID best = null;
        // Only a trail within 26 pixels vertically can be chosen.
        float bestDistance = 26f;
        for (UUID train : line.trains) {
            RailHistory.Series trail = RailHistory.of(train);
            if (trail == null) continue;
            for (int i = 0; i < trail.size(); i++) {
                // Only samples within 1 of the cursor time are compared, so trails are judged near
                // the clicked moment.
                if (Math.abs(trail.time(i) - timeUnderCursor) > 1f) continue;
                float py = graph.yOf(trail.chain(i), span, band.y, band.h);
                float distance = Math.abs(py - (float) my);
                if (distance < bestDistance) { bestDistance = distance; best = train; }
            }
        }
        if (best == null) return false;

        // The page's train follows the diagram's selection.
        graph.selectTrain(best);
        selectedTrain = graph.selectedTrain();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The base view's handling comes first.
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;

        // Escape clears the search first, then closes an open overlay.
        if (keyCode == GLFW_ESCAPE) {
            // Escape with search text or an edit clears the search, including the map's copy; only
            // a second Escape closes the overlay.
            if (searchField.editing() || !searchField.text().isEmpty()) {
                searchField.cancel();
                searchField.setText("");
                mapView.setSearch("");
                return true;
            }
            if (overlay != OVERLAY_NONE) { closeOverlay(); return true; }
            return false;
        }

        // Slash opens the search only while no field is editing and the field is on screen.
        if (keyCode == GLFW_SLASH && !searchField.editing() && !patternField.editing()
            && !searchArea.isEmpty()) {
            // The edit starts from the current text, so the query is kept.
            searchField.begin(searchField.text());
            return true;
        }

        // F toggles following the selected train.
        if (keyCode == GLFW_F && mode == NETWORK && selectedTrain != null
            && !searchField.editing() && !patternField.editing()) {
            // F follows or unfollows the selected train, and only in network mode while no field
            // is editing.
            mapView.toggleFollow(selectedTrain);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseMoved(double mx, double my) {
        // Stored for drawHover, which runs during the next draw.
        hoverX = mx;
        hoverY = my;

        // Over the diagram plot the cursor reads off time and chainage;
        // anywhere else clears it.
        Rect plot = graphFrame.plot();
        // The lane rect gives the vertical range that chainage is read from.
        Rect band = graphFrame.lane();
        // The cursor is set only when both time and chainage can be read; otherwise the old one
        // stays.
        if (mode == DIAGRAM && !plot.isEmpty() && plot.contains(mx, my)) {
            float now = RailHistory.latestTime();
            LineChainage span = RailHistory.chainage(graphMap(), graph.line());
            if (!Float.isNaN(now) && !span.isEmpty()) {
                graph.setCursor(graph.timeAt((float) mx, now, plot.x, plot.w),
                    graph.chainAt((float) my, span, band.y, band.h));
            }
        } else {
            graph.clearCursor();
        }
        // The base view still receives every move.
        return super.mouseMoved(mx, my);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dragX, double dragY) {
        // The base view gets the drag first.
        if (super.mouseDragged(mx, my, button, dragX, dragY)) return true;

        if (mode == DIAGRAM && plotArea.contains(mx, my)) {
            // Horizontal drag pans the diagram through time.
            float spanSeconds = graph.span() + graph.future();
            // Seconds per pixel is the visible span plus future over the plot width: 300 plus 60
            // over 360 pixels gives 1 per pixel.
            float secondsPerPixel = spanSeconds / Math.max(1f, Math.max(1f, graphFrame.plot().w));
            // The drag is scaled to time and bounded by RailHistory's span.
            graph.scrollBy((float) dragX * secondsPerPixel, RailHistory.span());
            return true;
        }

        // Map drags act only when a gesture was started by a press.
        if (mapView.gesture() == MapView.Gesture.NONE) return false;

        // A non-left button is passed as true to the drag; lastDelta gives it the clamped frame
        // time.
        mapView.drag(mx, my, button != 0, layout, lastDelta);
        return true;
    }

    @Override
    public boolean mouseUp(double mx, double my, int button) {
        // Ends any map gesture; release reports whether it was a tap rather than a drag.
        if (mapView.gesture() != MapView.Gesture.NONE) {
            // Pins are saved after every gesture that has pins, including the release that removes
            // the last one.
            boolean tap = mapView.release(layout);
            // Persist any change to the pins in the shared store.
            if (layout.anyPinned() || !MapPins.all().isEmpty()) {
                // The layout's pins replace the shared store and are flushed.
                MapPins.adopt(layout.pins());
                MapPins.flush();
            }
            // Only a left-button tap selects on the map.
            if (tap && button == 0) selectOnMap(mx, my);
            return true;
        }
        return super.mouseUp(mx, my, button);
    }

    @Override
    protected boolean onScroll(double mx, double my, double delta) {
        // Over an open overlay the wheel scrolls the panel, whatever mode is underneath.
        if (overlay != OVERLAY_NONE && overlayArea.contains(mx, my)) return panelScroll.wheel(delta);

        if (mode == NETWORK && plotArea.contains(mx, my)) {
            // 0.862 is close to 1 / 1.16, so one step in and one step out roughly cancel.
            mapView.zoomAt(mx, my, delta > 0f ? 1.16f : 0.862f);
            return true;
        }
        if (mode == DIAGRAM && plotArea.contains(mx, my)) {
            // The diagram zooms in or out one step by the wheel direction.
            graph.zoom(delta > 0f);
            return true;
        }
        // The board has its own scroll in the detail pane.
        if (mode == BOARD && detailArea.contains(mx, my)) return boardScroll.wheel(delta);
        // In single-pane layout a shown board takes the content area and uses the board scroll.
        if (mode == BOARD && detailArea.isEmpty() && selectedStation != null
            && map.snapshot().station(selectedStation) != null && contentArea.contains(mx, my)) {
            return boardScroll.wheel(delta);
        }

        // The services column in the inspector scrolls with serviceScroll.
        if (mode == NETWORK && inspectorArea.contains(mx, my)) return serviceScroll.wheel(delta);

        // Anything else in the content area scrolls the shared list.
        if (contentArea.contains(mx, my)) return listScroll.wheel(delta);
        return false;
    }
}
