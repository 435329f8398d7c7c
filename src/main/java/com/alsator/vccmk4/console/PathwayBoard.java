/*
 * Draws and drives a three-column pathway console. The left rail lists the lines, filtered by a
 * mine/all toggle. The centre shows a tab (map, stations table or distance-against-time graph)
 * above an event log. The right card is built from rows for whichever vehicle, node or line is
 * selected. render runs once per frame in a fixed order (rail, tabs, centre view, log, card), and
 * every panel reads and writes the same selection fields, map rectangle and view transform. Map
 * drawing queues its labels and places them only at the end of the pass, and caches keyed on each
 * pathway's version hold spline-derived polylines, lengths and node distances. Each change is sent
 * to the host with the pathway version it was built against. The mouse handlers turn presses into
 * pans, node drags, zooms and card scrolls.
 */
package com.alsator.vccmk4.console;

import com.alsator.surveyor.core.Comfort;
import com.alsator.surveyor.core.Corner;
import com.alsator.surveyor.core.PathKind;
import com.alsator.surveyor.core.PathNode;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.PathwayCodec;
import com.alsator.surveyor.core.RouteRunner;
import com.alsator.surveyor.core.Stop;
import com.alsator.surveyor.core.StopCondition;
import com.alsator.vccmk4.console.BoardHost.Line;
import com.alsator.vccmk4.console.BoardHost.Trail;
import com.alsator.vccmk4.console.BoardHost.Vehicle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

/**
 * The pathway board. Left: the lines, mine or all. Centre: a tabbed view of the
 * selection (map, stations, schedule graph) over the event log. Right: the card,
 * showing the selected line's, node's or vehicle's settings.
 *
 * <p>Every change is sent as a request through {@link BoardHost#sendEdit} or
 * {@link BoardHost#sendOrder}.
 */
public final class PathwayBoard extends ConsoleKit {

    /** Board size clamps. */
    public static final int MIN_W = 440, MIN_H = 256, MAX_W = 660, MAX_H = 410;
    /**
     * Outer margin around the board. width and height subtract it twice from the screen size, and
     * render uses a third of it (4 px) as the gap between the columns.
     */
    public static final int MARGIN = 12;

    /** Zoom range, in pixels per block. */
    static final double MIN_SCALE = 0.04, MAX_SCALE = 8.0;

    /**
     * Edit operation codes, passed as the first argument of sendEdit. The numbers are sent as they
     * stand, so they must match what the receiving side decodes; the gaps in the numbering are
     * left as they are.
     */
    static final int OP_MOVE = 5, OP_DELETE_NODE = 7;
    static final int OP_SET_SPEED = 8,
            OP_SET_CORNER = 9, OP_SET_NODE_NAME = 10, OP_SET_STOP = 11;
    static final int OP_SET_NAME = 12,
            OP_SET_COLOUR = 13, OP_SET_KIND = 14;
    static final int OP_SET_CRUISE = 15, OP_SET_COMFORT = 16, OP_SET_SHARED = 17;
    static final int OP_DELETE_PATHWAY = 18, OP_REVERSE = 19;
    static final int OP_FAIR = 23,
            OP_FIX = 24, OP_SET_AMPHIBIOUS = 25;

    /** Fix kinds a health finding can offer. */
    static final int FIX_MOVE_NODE = 1, FIX_FAIR = 2, FIX_AMPHIBIOUS = 3,
            FIX_CLEAR = 4, FIX_WIDEN = 5;

    /** Health finding levels, and how many findings the card lists. */
    static final int HEALTH_UNKNOWN = 1, HEALTH_AMBER = 2, HEALTH_RED = 3,
            HEALTH_SHOWN = 6;
    /**
     * Order codes for sendOrder, used by the vehicle card's buttons.
     */
    static final int ORDER_UNASSIGN = 2, ORDER_START = 3, ORDER_PAUSE = 4,
            ORDER_SKIP = 5, ORDER_SEND_TO = 6, ORDER_RECALL = 7;

    /** The sixteen line colours. */
    static final int[] DYE = {
        0xFFF9FFFE, 0xFFF9801D, 0xFFC74EBD, 0xFF3AB3DA, 0xFFFED83D, 0xFF80C71F,
        0xFFF38BAA, 0xFF474F52, 0xFF9D9D97, 0xFF169C9C, 0xFF8932B8, 0xFF3C44AA,
        0xFF835432, 0xFF5E7C16, 0xFFB02E26, 0xFF1D1D21
    };

    /**
     * The host every panel reads its lines, vehicles, log, health and terrain from on each frame.
     * The board keeps no copy of that data apart from the version-keyed caches below.
     */
    private final BoardHost bh;

    /** true = mine · false = every pathway. */
    private boolean mine = true;
    /** {@code null} = nothing selected. */
    private @Nullable UUID selPathway;
    /**
     * The selected vehicle's console id. When it is set the card shows that vehicle, and
     * selectVehicle moves selPathway to the vehicle's line.
     */
    private @Nullable UUID selVehicle;
    /** the selected node's id, or -1. */
    private int selNode = -1;

    /** Map view: centre, pixels per block, and whether the first fit has run. */
    private double viewX, viewZ, scale = 1;
    /**
     * Stays false until fit, a station click or a health finding has placed the view. While it is
     * false, map() fits to the selected line, or to all lines, before drawing.
     */
    private boolean viewSet;
    /** the map's rect, for the lookups that don't get the coordinates. */
    private int mapX0, mapY0, mapX1, mapY1;

    /** What the mouse is doing between press and release. */
    private int dragKind; // 0 none, 1 pan, 2 node
    /**
     * Press position and the view centre at the moment of the press. A pan is always computed from
     * these, not step by step, so rounding does not build up over a long drag.
     */
    private double pressX, pressY, pressViewX, pressViewZ;
    /**
     * Set once the cursor has moved 3 px from the press. Until then a release counts as a click
     * rather than a drag.
     */
    private boolean dragged;
    /** Set when a map press selected a node or vehicle through its hit target. */
    private boolean pressHit;
    /**
     * The line and node being dragged, and its tentative world position. drawNodes draws the node
     * there, and mouseReleased sends that position as the move.
     */
    private @Nullable UUID dragPathway;
    private int dragNode = -1;
    private double dragWorldX, dragWorldZ;

    /** The card's scroll and the geometry the wheel needs. */
    private int cardScroll, cardRows, cardVisible;
    /** Delete arms on the first press and fires on a second within 60 ticks. */
    private long confirmDeleteAt = Long.MIN_VALUE;

    /** the drawn polyline per pathway, invalidated on {@code version}. */
    private final Map<UUID, double[][]> polylines = new HashMap<>();
    /**
     * The pathway version each cached polyline was built from. polyline() rebuilds the entry
     * whenever this differs from pw.version().
     */
    private final Map<UUID, Long> polylineVersion = new HashMap<>();

    /** The centre panel's current tab. */
    private int centre;
    /**
     * Indices into CENTRE_KEYS. showCentre clamps its argument into this range, and render falls
     * back to the map for any other value.
     */
    static final int CENTRE_MAP = 0, CENTRE_STATIONS = 1, CENTRE_GRAPH = 2;
    static final String[] CENTRE_KEYS = {
        "centre.map", "centre.stations", "centre.graph" };

    /**
     * The board can open with a line, vehicle and node already selected. A preselected line
     * switches the rail to "all" so the list starts with every line.
     */
    public PathwayBoard(BoardHost bh, @Nullable UUID selPathway,
            @Nullable UUID selVehicle, int selNode) {
        super(bh, "gui.create_stats.pathways.");
        this.bh = bh;
        this.selPathway = selPathway;
        this.selVehicle = selVehicle;
        this.selNode = selNode;
        if (selPathway != null) mine = false;
    }

    /**
     * Screen width minus both margins, kept within MIN_W..MAX_W. For example, 500 gives 476, and
     * 400 gives 376, which is raised to 440.
     */
    public static int width(int mcWidth)   {
        return clampInt(mcWidth - MARGIN * 2, MIN_W, MAX_W);
    }

    /**
     * Screen height minus both margins, kept within MIN_H..MAX_H. For example, 300 gives 276, and
     * 240 gives 216, which is raised to 256.
     */
    public static int height(int mcHeight) {
        return clampInt(mcHeight - MARGIN * 2, MIN_H, MAX_H);
    }

    public @Nullable UUID selectedPathway() { return selPathway; }

    /**
     * Called every frame with the screen size and mouse position. The board size is derived from
     * the screen and passed to begin, and the left, top, w and h used below are read after that
     * call.
     */
    public void render(ConsoleCanvas canvas, int sw, int sh, int mx, int my) {
        begin(canvas, sw, sh, mx, my, width(sw), height(sh));
        casing(left, top, w, h);
        brassStrip(left + 3, top + 3, w - 6, 15);
        header();

        // The body starts under the 15 px brass header strip and its 3 px inset, and stops 5 px
        // above the casing's bottom edge.
        int bodyTop = top + 21;
        int bodyBottom = top + h - 5;

        // Columns: the rail and the card take fractions of the width; the centre
        // takes whatever the two leave.
        final int railW = clampInt(w * 22 / 100, 108, 146);
        // Worked example at w = 500: railW = 110 is already inside 108..146, while cardW = 155 is
        // raised to 168. The centre gets the remaining width minus the 4 px gaps.
        final int cardW = clampInt(w * 31 / 100, 168, 214);
        // A taller log on boards at least 360 px high, which leaves room for more event lines.
        final int logH = h >= 360 ? 58 : 44;

        // The rail is anchored at the left edge and the card at the right edge, 5 px inside the
        // casing. The centre's edges follow from these two.
        int railX0 = left + 5;
        int railX1 = railX0 + railW;
        int cardX1 = left + w - 5;
        int cardX0 = cardX1 - cardW;

        // The centre: a tab strip over the map, the stations board or the graph.
        mapX0 = railX1 + MARGIN / 3;
        // These are fields, not locals, because input handlers, clip, inMap and the stations and
        // graph panels all read the same rectangle after render has set it.
        mapX1 = cardX0 - MARGIN / 3;
        mapY0 = bodyTop + 13 + 1;             // under the tab strip
        // The map stops 3 px above the log, whose height is logH.
        mapY1 = bodyBottom - logH - 3;

        // The rail first, because the rail owns the selection it filters.
        rail(railX0, bodyTop, railX1, bodyBottom);
        // The tab strip sits at bodyTop. The panels below start 14 px lower, which is why mapY0
        // adds 13 + 1.
        centreTabs(mapX0, bodyTop);
        // Exactly one centre view is drawn per frame. Each one paints the same mapX0..mapY1
        // rectangle.
        switch (centre) {
            case CENTRE_STATIONS -> stations();
            case CENTRE_GRAPH    -> graph();
            case CENTRE_MAP      -> map();
            default              -> map();
        }
        // The log sits under whichever centre view is showing and uses the centre's width.
        log(mapX0, mapY1 + 3, mapX1, bodyBottom);
        // The card last: everything above can have changed the selection.
        card(cardX0, bodyTop, cardX1, bodyBottom);
        end();
    }

    /**
     * Counts every line the host reports, not just the listed ones, and every vehicle whose state
     * drives. The status chip is right-aligned, and the title is fitted into the space left of it
     * with a 12 px gap.
     */
    private void header() {
        int wired = bh.pathways().size(), driving = 0;
        for (Vehicle v : bh.vehicles()) if (RouteRunner.State.byOrdinal(v.state()).drives()) driving++;
        String s = tr("status", wired, driving);
        int sw = host.width(s) + 8;
        int sx = left + w - MARGIN / 2 - sw;
        display(sx, top + 5, sw, 11);
        // Green as soon as one vehicle is driving, grey when none is.
        c.text(s, sx + 4, top + 7, driving > 0 ? 0xFF55FF55 : 0xFFAAAAAA);
        textFit(tr("title"), left + MARGIN - 4, top + 7,
                sx - 12 - (left + MARGIN - 4), 0xFF592424);
    }

    // #################################################################
    // The rail — the lines.
    // #################################################################

    private List<Line> listed() {
        // Builds a new list each call. rail, map, stationList, mouseClicked and nearestLine all
        // filter through it, so the mine/all toggle affects every one of them.
        List<Line> out = new ArrayList<>();
        for (Line l : bh.pathways()) {
            // The selected line stays listed even when it is not yours.
            if (!mine || l.mine() || l.pathway().id().equals(selPathway)) out.add(l);
        }
        return out;
    }

    private void rail(int x0, int y0, int x1, int y1) {
        sunk(x0, y0, x1 - x0, y1 - y0,
                0xFF383838, 0xFF141414, 0xFF6A6A6A);
        // Segment 0 is "mine" and segment 1 is "all". The runnables only flip the flag, so the
        // current selection survives a mode change.
        List<String> modes = List.of(tr("mine"), tr("all"));
        int modeW = segmentedWidth(modes);
        segmented(x0 + ((x1 - x0) - modeW) / 2, y0 + 3, modes, mine ? 0 : 1,
                List.of((Runnable) () -> mine = true,
                        (Runnable) () -> mine = false),
                List.of(List.of(tr("mine.hint")), List.of(tr("all.hint"))));

        // The list starts under the 14 px mode control with 3 px above it and 4 px below. The
        // bottom keeps 14 px plus a gap free for the "new" button.
        int listTop = y0 + 3 + 14 + 4;
        int listBottom = y1 - 14 - 3;
        List<Line> rows = listed();
        // With no rows, a wrapped hint is drawn at the top. list is still called below, with a row
        // count of zero.
        if (rows.isEmpty()) {
            int ty = listTop + 4;
            for (String line : wrap(tr(mine ? "none_mine" : "none"),
                    x1 - x0 - 10))
            { c.text(line, x0 + 5, ty, 0xFF808080); ty += 10; }
        }
        // list calls back once per visible row with the row index and the row's left, top and
        // right edges. rowH is the row height the base class uses.
        list(x0 + 2, listTop, x1 - 2, listBottom - 3, rows.size(), "rail",
                (i, rx0, ry0, rx1) -> {
            Line row = rows.get(i);
            Pathway pw = row.pathway();
            boolean sel = pw.id().equals(selPathway);
            boolean hover = hot(rx0, ry0, rx1 - rx0, rowH - 1);
            if (sel)        c.fill(rx0, ry0, rx1, ry0 + rowH - 1, 0xFF4A4A4A);
            else if (hover) c.fill(rx0, ry0, rx1, ry0 + rowH - 1, 0xFF404040);

            // 8 px swatch centred vertically in the row, just like the name text at (rowH - 8) /
            // 2.
            swatch(rx0 + 3, ry0 + (rowH - 8) / 2, pw.colour());
            // Room for the warning marks at the right edge.
            int dot = row.warn() > 0 ? 6 : 0;

            // Vehicle count and length on the right; dropped piece by piece when
            // the name would be left less than 56 px.
            String rightTxt = lengthOf(pw) + " b";
            // Worked example: a row 120 px wide with a warning gives nameW = 120 - 14 - 6 - 6 =
            // 94. If "3× 250 b" is 40 px wide, the name would keep only 54 px, which is under 56,
            // so the text falls back to "250 b". If that is 25 px wide, 69 px remain and it stays.
            if (row.vehicles() > 0) rightTxt = row.vehicles() + "× " + rightTxt;
            int nameW = (rx1 - rx0) - 14 - 6 - dot;
            if (nameW - host.width(rightTxt) < NAME_ROOM) rightTxt = lengthOf(pw) + " b";
            if (nameW - host.width(rightTxt) < NAME_ROOM) rightTxt = "";
            int rightW = rightTxt.isEmpty() ? 0 : host.width(rightTxt);
            textFit(pw.name(), rx0 + 14, ry0 + (rowH - 8) / 2,
                    nameW - rightW, sel ? 0xFFF2F2F2 : 0xFFAAAAAA);
            if (!rightTxt.isEmpty()) {
                // The right text is right-aligned and shifted left by the warning marks' room when
                // there are any.
                c.text(rightTxt, rx1 - 2 - rightW - dot, ry0 + (rowH - 8) / 2,
                        0xFF808080);
            }
            // Two stacked 2×4 and 2×2 marks at the right edge: red when warn() is 2, amber for any
            // other positive value.
            if (row.warn() > 0) {
                int gx = rx1 - 5, gy = ry0 + rowH / 2 - 3;
                c.fill(gx,     gy,     gx + 2, gy + 4,
                        row.warn() == 2 ? 0xFFFF5555 : 0xFFFFAA00);
                c.fill(gx,     gy + 5, gx + 2, gy + 7,
                        row.warn() == 2 ? 0xFFFF5555 : 0xFFFFAA00);
            }

            // The tooltip repeats the name, then the kind, node count, stop count and length, the
            // owner with a sharing note, and any warning.
            List<String> tip = new ArrayList<>();
            tip.add(pw.name());
            tip.add(tr(pw.kind() == PathKind.LOOP ? "kind.loop" : "kind.one_way")
                + ", " + pw.nodes().size() + ' ' + tr("nodes")
                + ", " + pw.stopCount() + ' ' + tr("stops")
                + ", " + lengthOf(pw) + " b");
            tip.add(tr("owner", row.owner())
                + (pw.shared() ? ", " + tr("shared") : ""));
            if (!row.warning().isEmpty()) tip.add(row.warning());
            // The id is captured rather than the row index, so the click selects the right line
            // even if the host's list order changes between frames.
            UUID id = pw.id();
            hit(rx0, ry0, rx1 - rx0, rowH - 1,
                    () -> selectPathway(id, true), null, tip);
        });

        // Always enabled. It hands control to the host's startNew, and the board itself changes
        // nothing.
        button(x0 + 3, listBottom, x1 - x0 - 6,
                tr("new"), false, bh::startNew, null, List.of(tr("new.hint")));
    }

    /**
     * Clears node, vehicle and card scroll so the card falls back to the line's own settings. The
     * view is refitted only for a newly chosen line, so clicking the current line again keeps the
     * zoom. The map's plain-click path passes false and never refits.
     */
    private void selectPathway(UUID id, boolean fit) {
        boolean changed = !id.equals(selPathway);
        selPathway = id;
        selNode = -1;
        selVehicle = null;
        cardScroll = 0;
        if (fit && changed) fit(id);
    }

    private void swatch(int x, int y, int colour) {
        c.fill(x, y, x + 8, y + 8, 0xFF000000);
        // Masking with 15 keeps any colour index inside the sixteen-entry DYE table. A 1 px black
        // border is drawn first.
        c.fill(x + 1, y + 1, x + 7, y + 7, DYE[colour & 15]);
    }

    // #################################################################
    // The map — zoom and pan; a grid whose spacing follows the scale; node
    // glyphs; arrowed polylines; vehicles as named arrows; your own position.
    // #################################################################

    private void fit(@Nullable UUID id) {
        // Takes the bounding box of the nodes of one line, or of every line the host reports when
        // id is null (not only the listed ones).
        double x0 = Double.POSITIVE_INFINITY, z0 = Double.POSITIVE_INFINITY;
        double x1 = Double.NEGATIVE_INFINITY, z1 = Double.NEGATIVE_INFINITY;
        for (Line l : bh.pathways()) {
            if (id != null && !l.pathway().id().equals(id)) continue;
            for (PathNode n : l.pathway().nodes()) {
                x0 = Math.min(x0, n.x()); x1 = Math.max(x1, n.x());
                z0 = Math.min(z0, n.z()); z1 = Math.max(z1, n.z());
            }
        }
        // An infinite minimum means no node was seen: no lines, an unknown id, or a line without
        // nodes.
        if (!Double.isFinite(x0)) {
            // Nothing to fit to — centre on the viewer.
            double[] you = bh.you();
            // With no viewer position the centre is left where it was, but the scale is still
            // reset to 1.
            if (you != null) { viewX = you[0]; viewZ = you[1]; }
            scale = 1;
            viewSet = true;
            return;
        }
        viewX = (x0 + x1) * 0.5;
        viewZ = (z0 + z1) * 0.5;
        // The usable map area, with 12 px of padding on each side and at least 40 px. Worked
        // example: a 300×200 map gives 276×176, and a line spanning 1000×200 blocks gives
        // min(0.276, 0.88) = 0.276 px per block.
        double fitW = Math.max(40, mapX1 - mapX0 - 24);
        double fitH = Math.max(40, mapY1 - mapY0 - 24);
        // Floor the span so a single node does not zoom all the way in.
        scale = clamp(Math.min(fitW / Math.max(8, x1 - x0),
                fitH / Math.max(8, z1 - z0)), MIN_SCALE, MAX_SCALE);
        viewSet = true;
    }

    /**
     * World to screen: the map rectangle's centre shows (viewX, viewZ), and world z increases
     * downward on screen. wx and wz are the exact inverses, which panning and zooming about the
     * cursor rely on.
     */
    private double sx(double x) { return (mapX0 + mapX1) * 0.5 + (x - viewX) * scale; }
    private double sy(double z) { return (mapY0 + mapY1) * 0.5 + (z - viewZ) * scale; }
    private double wx(double sx) { return viewX + (sx - (mapX0 + mapX1) * 0.5) / scale; }
    private double wz(double sy) { return viewZ + (sy - (mapY0 + mapY1) * 0.5) / scale; }

    /**
     * The interior of the sunken frame, leaving out its 1 px border. Every glyph, arrow and marker
     * is drawn only where this holds.
     */
    private boolean inMap(double x, double y) {
        return x >= mapX0 + 1 && x < mapX1 - 1 && y >= mapY0 + 1 && y < mapY1 - 1;
    }

    /** A label that wants to be on the map is queued, not drawn, until the end —
     *  where the ones that fit get a plate and the rest are skipped. */
    private record MapLabel(String text, int x, int y, int colour, int priority) {}
    /**
     * Filled by drawNodes and drawVehicles during map(), then emptied by placeLabels at the end of
     * the same pass.
     */
    private final List<MapLabel> labelQueue = new ArrayList<>();
    static final int NAME_ROOM = 56;

    /**
     * Draws back to front: the frame, terrain, grid, unselected lines, the selected line, health
     * overlays, node glyphs and vehicles, then the labels. The scale bar, the viewer disc and "N"
     * go on top, followed by the drop marker of a node drag.
     */
    private void map() {
        labelQueue.clear();
        // On the first frame the view is fitted to the selected line, or to every line when
        // nothing is selected.
        if (!viewSet) fit(selPathway);
        sunk(mapX0, mapY0, mapX1 - mapX0, mapY1 - mapY0,
                0xFF1E211E, 0xFF141414, 0xFF6A6A6A);
        // Terrain first, under the grid and the lines, so it reads as ground.
        terrain();
        grid();

        // The map shows only the rail's listed lines, so "mine" mode hides other owners' lines
        // here as well.
        List<Line> rows = listed();
        // Two passes so the selected line paints on top of its neighbours.
        for (Line l : rows) {
            if (!l.pathway().id().equals(selPathway)) drawLine(l, false);
        }
        for (Line l : rows) {
            if (l.pathway().id().equals(selPathway)) drawLine(l, true);
        }
        // Health overlays are drawn over every line and node glyphs over the overlays, so stops
        // and nodes stay visible on top of red or amber stretches.
        for (Line l : rows) drawHealth(l, l.pathway().id().equals(selPathway));
        for (Line l : rows) drawNodes(l, l.pathway().id().equals(selPathway));
        drawVehicles();

        // Scale bar, bottom-left. Its rectangle and the "N" corner are reserved
        // so no label is placed over them.
        int barX = mapX0 + 5, barY = mapY1 - 12;
        // The bar aims at about 40 px. At scale 0.5 the target is 80 blocks, which rounds down to
        // 50, a 25 px bar. At scale 3 the target is about 13.3 blocks, which rounds to 10, a 30 px
        // bar.
        double nice = niceBlocks(40 / scale);
        int len = (int) Math.round(nice * scale);
        String sVal = (nice >= 1 ? String.valueOf((long) nice)
            : String.format(Locale.ROOT, "%.1f", nice)) + " b";
        // Labels are placed before the bar, the viewer disc and "N" are painted, so those paint
        // over any plate. The first reserved rectangle covers the bar together with its text, and
        // the second covers the "N".
        placeLabels(new int[]{barX - 2, barY - 2, barX + len + 6 + host.width(sVal), barY + 11},
                new int[]{mapX1 - 12, mapY0 + 2, mapX1 - 2, mapY0 + 14});
        // The viewer's world x and z. It is null when the host has no position, and then no disc
        // is drawn.
        double[] you = bh.you();
        if (you != null) {
            double sx = sx(you[0]), sy = sy(you[1]);
            if (inMap(sx, sy)) {
                disc(sx, sy, 3, 0xFFFFFFFF);
                disc(sx, sy, 2, 0xFF3AB3DA);
            }
        }
        c.fill(barX,           barY + 6, barX + len, barY + 7, 0xFFAAAAAA);
        c.fill(barX,           barY + 3, barX + 1,   barY + 7, 0xFFAAAAAA);
        c.fill(barX + len - 1, barY + 3, barX + len, barY + 7, 0xFFAAAAAA);
        c.text(sVal, barX + len + 4, barY + 1, 0xFF808080);
        c.text("N", mapX1 - 10, mapY0 + 4, 0xFF808080);

        // A tooltip-only target over the whole map. Presses on the map itself are handled by
        // mouseClicked, not by this hit.
        hit(mapX0, mapY0, mapX1 - mapX0, mapY1 - mapY0, null, null,
                List.of(tr("map.hint")));

        // While a node drag is live, a ring and a drop hint follow the dragged position until
        // mouseReleased sends the move.
        if (dragKind == 2 && dragged && dragPathway != null) {
            double sx = sx(dragWorldX), sy = sy(dragWorldZ);
            if (inMap(sx, sy)) {
                ring(sx, sy, 4, 6, 0xFFFFFFFF);
                c.text(tr("map.drop"), (int) sx + 8, (int) sy - 4, 0xFFF2F2F2);
            }
        }
    }

    /** Draws the queued labels in priority order, skipping any that would overlap
     *  an earlier one or one of the reserved rectangles. */
    private void placeLabels(int[]... reserved) {
        // Copied and cleared first, so the queue is empty for the next pass even if placement
        // stops early.
        List<MapLabel> queued = new ArrayList<>(labelQueue);
        labelQueue.clear();
        // Lower numbers claim space first: the selected vehicle is 0, the selected node 1, a
        // hovered node 2, other node labels 3 and other vehicles 4. List.sort is stable, so equal
        // priorities keep their queue order.
        queued.sort(Comparator.comparingInt(MapLabel::priority));
        List<int[]> taken = new ArrayList<>(List.of(reserved));
        for (MapLabel l : queued) {
            // Labels too near the top, cut off at the bottom, or starting left of the map are
            // skipped. The right edge is handled by fit, which shortens the text instead.
            if (l.y() < mapY0 + 2 || l.y() + 10 > mapY1 - 1 || l.x() < mapX0 + 2) continue;
            // Text is trimmed to the room left before the map's right edge. An empty result means
            // there is no room at all.
            String s = fit(l.text(), mapX1 - 4 - l.x());
            if (s.isEmpty()) continue;
            int[] box = {l.x() - 2, l.y() - 1, l.x() + host.width(s) + 2, l.y() + 9};
            boolean clear = true;
            for (int[] t : taken) {
                // Axis-aligned overlap test with strict comparisons, so boxes that only touch
                // along an edge both get placed.
                if (box[0] < t[2] && t[0] < box[2] && box[1] < t[3] && t[1] < box[3]) {
                    clear = false;
                    break;
                }
            }
            if (clear) {
                nameplate(s, l.x() - 2, l.y() - 1, l.colour());
                taken.add(box);
            }
        }
    }

    /** Paint the survey underlay. Skipped when it is too fine to see. One fill
     *  per run of same-coloured texels in a row. */
    private void terrain() {
        // Each set is a w×h grid of ARGB texels, stored row by row, with world origin (x0, z0) and
        // cell blocks per texel.
        List<BoardHost.Terrain> sets = bh.terrain();
        if (sets.isEmpty()) return;
        for (BoardHost.Terrain t : sets) {
            // Worked example: 1-block cells at scale 0.3 are 0.3 px wide, under the 0.35 px
            // cut-off, so that set is skipped.
            if (t.cell() * scale < 0.35) continue;
            for (int tz = 0; tz < t.h(); tz++) {
                double wz0 = t.z0() + tz * (double) t.cell();
                // The texel row's screen span, clamped to the map interior and forced to at least
                // 1 px, so rows thinner than a pixel still paint.
                int py0 = (int) Math.floor(sy(wz0));
                int py1 = (int) Math.floor(sy(wz0 + t.cell()));
                if (py1 <= mapY0 + 1 || py0 >= mapY1 - 1) continue;
                py0 = Math.max(mapY0 + 1, py0);
                py1 = Math.min(mapY1 - 1, Math.max(py0 + 1, py1));
                int tx = 0;
                // Run-length pass: the inner loop extends run across equal colours, so one fill
                // covers the whole run and tx then jumps to its end.
                while (tx < t.w()) {
                    int colour = t.argb()[tz * t.w() + tx];
                    int run = tx + 1;
                    while (run < t.w() && t.argb()[tz * t.w() + run] == colour) run++;
                    // A colour value of 0 paints nothing, which leaves the map background showing.
                    if (colour != 0) {
                        int px0 = (int) Math.floor(sx(t.x0() + tx * (double) t.cell()));
                        int px1 = (int) Math.floor(sx(t.x0() + run * (double) t.cell()));
                        px0 = Math.max(mapX0 + 1, px0);
                        px1 = Math.min(mapX1 - 1, px1);
                        // Runs that clip to zero width at the map edge are dropped.
                        if (px1 > px0) c.fill(px0, py0, px1, py1, dim(colour));
                    }
                    tx = run;
                }
            }
        }
    }

    /** Darkens a terrain colour so the ground sits below the lines and glyphs. */
    private static int dim(int argb) {
        // Each channel becomes 55% of itself plus a small floor, and green gets a slightly higher
        // floor. Worked example: a red of 255 gives (14025 + 1350) / 100 = 153, and 0 gives 13,
        // while a green of 0 gives 14. The alpha is always forced opaque.
        int a = 0xFF000000;
        int r = (((argb >> 16) & 255) * 55 + 1350) / 100;
        int g = (((argb >> 8) & 255) * 55 + 1485) / 100;
        int b = ((argb & 255) * 55 + 1350) / 100;
        return a | (r << 16) | (g << 8) | b;
    }

    /**
     * Worked example: at scale 1 the step stays 16 blocks, 16 px apart. At scale 0.1 it grows 16 →
     * 64 → 256 blocks, and stops at 25.6 px.
     */
    private void grid() {
        // Spacing follows scale: 16 blocks, times four until lines are 10+ px apart.
        double step = 16;
        while (step * scale < 10) step *= 4;
        if (step * scale > 400) return;
        int col = 0xFF2A2E2A;
        double wx0 = wx(mapX0), wx1 = wx(mapX1);
        double wz0 = wz(mapY0), wz1 = wz(mapY1);
        // Starts at the multiple of step at or left of the map's left edge, so lines line up with
        // world coordinates and not with the view.
        for (double gx = Math.floor(wx0 / step) * step; gx <= wx1; gx += step) {
            int px = (int) Math.round(sx(gx));
            // Lines that land on the frame border are skipped.
            if (px <= mapX0 || px >= mapX1 - 1) continue;
            c.fill(px, mapY0 + 1, px + 1, mapY1 - 1, col);
        }
        for (double gz = Math.floor(wz0 / step) * step; gz <= wz1; gz += step) {
            int py = (int) Math.round(sy(gz));
            if (py <= mapY0 || py >= mapY1 - 1) continue;
            c.fill(mapX0 + 1, py, mapX1 - 1, py + 1, col);
        }
    }

    /** 1, 2, 5 · 10, 20, 50 — the largest such number not above the target. */
    static double niceBlocks(double target) {
        // mag is the power of ten at or below the target, with the target floored at 0.1. Worked
        // example: 80 gives mag 10, then 10, 20 and 50 fit but 100 does not, so 50. And 13.3 gives
        // 10.
        double mag = Math.pow(10, Math.floor(Math.log10(Math.max(0.1, target))));
        double best = mag;
        for (double f : new double[]{1, 2, 5, 10}) {
            if (f * mag <= target) best = f * mag;
        }
        return best;
    }

    /** Blocks of track. Recomputed only when the pathway's version changes. */
    private long lengthOf(Pathway pw) {
        // Rounded spline length keyed by pathway id. The rail calls this several times per row per
        // frame, so the spline is rebuilt only when the version changes.
        Long v = lengthVersion.get(pw.id());
        if (v == null || v != pw.version()) {
            lengths.put(pw.id(), Math.round(PathSpline.of(pw).length()));
            lengthVersion.put(pw.id(), pw.version());
        }
        return lengths.get(pw.id());
    }
    private final Map<UUID, Long> lengths = new HashMap<>();
    private final Map<UUID, Long> lengthVersion = new HashMap<>();

    /** The polyline at about one sample per block of track. */
    private double[][] polyline(Pathway pw) {
        Long v = polylineVersion.get(pw.id());
        if (v != null && v == pw.version()) return polylines.get(pw.id());
        PathSpline s = PathSpline.of(pw);
        // About one segment per block, and never fewer than 2. Worked example: a 10.3-block spline
        // gives 11 segments and 12 points about 0.94 blocks apart.
        int segs = Math.max(2, (int) Math.ceil(s.length()));
        int n = s.closed() ? segs + 1 : segs + 1;
        double[][] pts = new double[n][2];
        for (int i = 0; i < n; i++) {
            double d = s.length() * i / segs;
            pts[i][0] = s.x(d);
            pts[i][1] = s.z(d);
        }
        polylines.put(pw.id(), pts);
        polylineVersion.put(pw.id(), pw.version());
        // The exact spline length is kept next to the points, so drawHealth can turn distances
        // along the track into segment indices.
        polylineLength.put(pw.id(), s.length());
        return pts;
    }
    private final Map<UUID, Double> polylineLength = new HashMap<>();

    // #################################################################
    // Health — degraded lengths of a line drawn in their level colour.
    // #################################################################

    /** Past and ahead windows of the schedule graph, in ticks. */
    static final long GRAPH_PAST = 6000L, GRAPH_AHEAD = 2_400;

    /** Amber and red findings drawn over the line they belong to, faded when the
     *  line is not selected. */
    private void drawHealth(Line row, boolean selected) {
        // Findings are drawn by mapping their distance range onto this line's cached polyline
        // segments.
        Pathway pw = row.pathway();
        var spans = bh.health(pw.id());
        // Nothing is drawn for lines without findings or with fewer than two nodes, which have no
        // polyline segments to colour.
        if (spans.isEmpty() || pw.nodes().size() < 2) return;
        double[][] pts = polyline(pw);
        int segs = pts.length - 1;
        double len = polylineLength.getOrDefault(pw.id(), 0.0);
        if (segs < 1 || len <= 0) return;
        boolean closed = pw.closed();
        for (var s : spans) {
            // Findings below amber, including unknown ones, are not drawn on the map.
            if (s.level() < HEALTH_AMBER) continue;
            int colour = s.level() == HEALTH_RED ? 0xFFFF5555 : 0xFFFFAA00;
            if (!selected) colour = alpha(colour, 192);
            // Distance to segment index. Worked example: len 100 with 100 segments, so a span from
            // 12.3 to 20.1 covers segments 12 up to 21.
            int from = (int) Math.floor(s.from() / len * segs);
            int to   = (int) Math.ceil (s.to()   / len * segs);
            // On a loop a span may run over the seam.
            if (closed && to < from) to += segs;
            // A span shorter than one segment still colours one segment.
            if (to <= from) to = from + 1;
            // Worked example on a loop with 100 segments: a span from 95 to 5 becomes 95 to 105.
            // The modulo below then walks segments 95..99 and then 0..4. The j - from bound limits
            // any span to one full lap.
            for (int j = from; j < to && j - from <= segs; j++) {
                // On an open line the indices are clamped to the end, so a span reaching past the
                // last point collapses to a point there instead of indexing out of range.
                int a = closed ? Math.floorMod(j, segs) : Math.max(0, Math.min(segs, j));
                int b = closed ? Math.floorMod(j + 1, segs) : Math.max(0, Math.min(segs, j + 1));
                double[] seg = clip(sx(pts[a][0]), sy(pts[a][1]),
                        sx(pts[b][0]), sy(pts[b][1]));
                if (seg != null) {
                    line(seg[0], seg[1], seg[2], seg[3], selected ? 3 : 2, colour);
                }
            }
            // A red finding tied to a node rings that node.
            if (s.level() == HEALTH_RED && s.node() >= 0) {
                PathNode n = pw.node(s.node());
                if (n != null) {
                    double x = sx(n.x()), y = sy(n.z());
                    if (inMap(x, y)) ring(x, y, 5.5, 7, 0xFFFF5555);
                }
            }
        }
    }

    // #################################################################
    // A line — dye, direction arrows.
    // #################################################################

    private void drawLine(Line row, boolean selected) {
        // Lines with fewer than two nodes have no segments and draw nothing.
        Pathway pw = row.pathway();
        if (pw.nodes().size() < 2) return;
        double[][] pts = polyline(pw);
        int colour = DYE[pw.colour() & 15];
        int width = selected ? 3 : 2;
        if (!selected) colour = alpha(colour, 176);
        // prev adds up the screen length of every segment, including clipped ones, so arrow
        // spacing stays even along the line. The first arrow comes at 24 px.
        double prev = 0;
        double nextArrow = 24;
        for (int i = 1; i < pts.length; i++) {
            double x0 = sx(pts[i - 1][0]), y0 = sy(pts[i - 1][1]);
            double x1 = sx(pts[i][0]),     y1 = sy(pts[i][1]);
            double[] seg = clip(x0, y0, x1, y1);
            if (seg != null) {
                // A dark outline so the dye survives the terrain under it.
                if (selected) line(seg[0], seg[1], seg[2], seg[3], width + 2, 0xFF000000);
                line(seg[0], seg[1], seg[2], seg[3], width, colour);
            }
            // The length is measured on the unclipped segment, so arrow spacing does not depend on
            // where the map edge cuts it.
            double len = Math.hypot(x1 - x0, y1 - y0);
            prev += len;
            // Direction arrows on the selected line, every 48 px on screen, only
            // where the arrow lies fully inside the map.
            if (selected && prev >= nextArrow && seg != null && len > 0.5) {
                // The next arrow is due 48 px past the current point, not 48 px past the previous
                // due mark.
                nextArrow = prev + 48;
                // Unit direction of the segment. The arrow's tip is 3 px ahead of the point, and
                // its two base corners are 3 px behind it and 3 px to either side.
                double ux = (x1 - x0) / len, uy = (y1 - y0) / len;
                // Both the point and a spot 5 px back along the segment must lie inside the map,
                // so no arrow overhangs the frame.
                if (inMap(x1, y1) && inMap(x1 - ux * 5, y1 - uy * 5)) {
                    triangle((float) (x1 + ux * 3), (float) (y1 + uy * 3),
                            (float) (x1 - ux * 3 - uy * 3), (float) (y1 - uy * 3 + ux * 3),
                            (float) (x1 - ux * 3 + uy * 3), (float) (y1 - uy * 3 - ux * 3),
                            0xFFFFFFFF);
                }
            }
        }
    }

    /**
     * Draws one glyph per node, queues its label when wanted, and registers a 9×9 hit that selects
     * the node.
     */
    private void drawNodes(Line row, boolean selected) {
        Pathway pw = row.pathway();
        // Every node of the selected line gets a label from scale 0.6 up. Other nodes get one only
        // while hovered.
        boolean labels = selected && scale >= 0.6;
        int dye = DYE[pw.colour() & 15];
        for (int i = 0; i < pw.nodes().size(); i++) {
            PathNode n = pw.nodes().get(i);
            double x = sx(n.x()), y = sy(n.z());
            // The node being dragged is drawn at the drag position, so it follows the cursor
            // before the edit is sent.
            if (dragKind == 2 && dragged && pw.id().equals(dragPathway) && n.id() == dragNode) {
                x = sx(dragWorldX);
                y = sy(dragWorldZ);
            }
            if (!inMap(x, y)) continue;
            boolean sel = selected && n.id() == selNode;
            // The node under the cursor grows and shows its label at any zoom.
            boolean hovered = popup == null
                    && Math.abs(mx - x) <= 4 && Math.abs(my - y) <= 4;
            // Unselected lines show only their stops and first node until zoomed
            // in, unless a node is hovered.
            if (!selected && !n.isStop() && i != 0 && scale < 1.2 && !hovered) continue;
            // Stops are diamonds drawn in two passes, a black outline one pixel larger and then
            // the fill. They grow from 4 to 5 when selected or hovered.
            if (n.isStop()) {
                double r = sel ? 5 : (hovered ? 5 : 4);
                // Stops are diamonds.
                quadCw(x, y - r - 1, x + r + 1, y, x, y + r + 1, x - r - 1, y, 0xFF000000);
                quadCw(x, y - r, x + r, y, x, y + r, x - r, y, sel ? 0xFFFFFFFF : dye);
            } else {
                // The first node is a larger white square that marks where the line begins. Other
                // nodes are small dye-coloured squares that grow a little when selected or
                // hovered.
                double r = i == 0 ? 3 : (sel || hovered ? 2.5 : 1.8);
                square(x, y, r + 1, 0xFF000000);
                square(x, y, r, sel ? 0xFFFFFFFF : (i == 0 ? 0xFFFFFFFF : dye));
            }
            if (sel) ring(x, y, 6.0, 7.5, 0xFFFFFFFF);

            // Label priority: 1 for the selected node, 2 for a hovered one and 3 otherwise, so
            // placeLabels favours them in that order.
            if (labels || hovered) {
                labelQueue.add(new MapLabel(pw.label(n.id()),
                        (int) x + 6, (int) y - 10, sel ? 0xFFF2F2F2 : 0xFFAAAAAA,
                        sel ? 1 : (hovered ? 2 : 3)));
            }

            // The hover tooltip: which node, and what it carries.
            List<String> tip = new ArrayList<>();
            tip.add(pw.label(n.id()) + ", " + pw.name());
            // A limit of zero or less reads as running at the line's cruise speed.
            tip.add(n.speedLimit() > 0
                    ? tr("speed_limit_value", fmt(n.speedLimit())) : tr("speed_cruise"));
            tip.add(tr("corner." + n.corner().key));
            if (n.isStop()) tip.add(tr("stop_rules", rules(n.stop())));
            tip.add(tr("map.node_hint"));
            UUID id = pw.id();
            int nid = n.id();
            // A 9×9 target centred on the glyph, matching the ±4 px used for hovering and for
            // starting a drag in mouseClicked.
            hit((int) x - 4, (int) y - 4, 9, 9,
                    () -> pressNode(id, nid), null, tip);
        }
    }

    // #################################################################
    // Vehicles — an arrowhead in the line's colour.
    // #################################################################

    private void drawVehicles() {
        // Draws one arrowhead per vehicle that lies inside the map, over every line, whether or
        // not its line is listed.
        for (Vehicle v : bh.vehicles()) {
            double x = sx(v.x()), y = sy(v.z());
            if (!inMap(x, y)) continue;
            // The vehicle's line is looked up among every line. An unknown line draws the arrow
            // white.
            Line row = line(v.pathway());
            int dye = row == null ? 0xFFFFFFFF : DYE[row.pathway().colour() & 15];
            boolean sel = v.console().equals(selVehicle);
            // An arrowhead pointing along the heading, with a dark outline.
            double hx = Math.sin(v.heading()), hz = -Math.cos(v.heading());
            // Worked example for the heading vector: heading 0 gives (0, -1), pointing up the
            // screen toward smaller z, and π/2 gives (1, 0), pointing right. The nose is len ahead
            // of the position, and the two back corners are wid behind it and wid to either side.
            double len = sel ? 6.5 : 5, wid = len * 0.7;
            double nx = x + hx * len, ny = y + hz * len;
            double tx = x - hx * wid + hz * wid, ty = y - hz * wid - hx * wid;
            double ux = x - hx * wid - hz * wid, uy = y - hz * wid + hx * wid;
            triangle((float) nx, (float) ny, (float) tx, (float) ty, (float) ux, (float) uy,
                    0xFF000000);
            // The fill triangle is pulled inward by about a pixel on each corner, so the black
            // triangle shows as an outline around it.
            triangle((float) (nx - hx), (float) (ny - hz),
                    (float) (tx + hx * 0.6 + hz * 0.4), (float) (ty + hz * 0.6 - hx * 0.4),
                    (float) (ux + hx * 0.6 - hz * 0.4), (float) (uy + hz * 0.6 + hx * 0.4),
                    sel ? 0xFFFFFFFF : dye);
            // Names from scale 0.5 up; the selected vehicle's always, and first.
            if (sel || scale >= 0.5) {
                // Priority 0 for the selected vehicle puts its name ahead of every other label.
                // Other vehicles use 4, the lowest.
                labelQueue.add(new MapLabel(v.name(),
                        (int) x + 7, (int) y + 3, sel ? 0xFFF2F2F2 : 0xFFAAAAAA,
                        sel ? 0 : 4));
            }

            List<String> tip = new ArrayList<>();
            tip.add(v.name() + ", " + stateWord(v.state())
                + (v.reason().isEmpty() ? "" : ": " + v.reason()));
            tip.add(String.format(Locale.ROOT, "%.1f b/s", Math.abs(v.speed())));
            UUID id = v.console();
            // A 13×13 target around the vehicle. Clicking it selects the vehicle and its line.
            hit((int) x - 6, (int) y - 6, 13, 13,
                    () -> selectVehicle(id), null, tip);
        }
    }

    /**
     * Searches every line the host reports, not only listed ones, so vehicles, the graph and the
     * card can resolve lines that the "mine" filter hides.
     */
    private @Nullable Line line(UUID id) {
        for (Line l : bh.pathways()) if (l.pathway().id().equals(id)) return l;
        return null;
    }

    /**
     * Linear search by console id, returning null when the host no longer reports that vehicle.
     */
    private @Nullable Vehicle vehicle(UUID id) {
        for (Vehicle v : bh.vehicles()) if (v.console().equals(id)) return v;
        return null;
    }

    /**
     * Moves the selection to the vehicle's line so the map, log and card follow it. If the host no
     * longer knows the vehicle, selPathway is left unchanged.
     */
    private void selectVehicle(UUID id) {
        pressHit = true;
        selVehicle = id;
        selNode = -1;
        Vehicle v = vehicle(id);
        if (v != null) selPathway = v.pathway();
        cardScroll = 0;
    }

    /**
     * Selects the node on its line without refitting the view. Dragging is started separately by
     * mouseClicked.
     */
    private void pressNode(UUID pathway, int nodeId) {
        pressHit = true;
        selPathway = pathway;
        selNode = nodeId;
        selVehicle = null;
        cardScroll = 0;
    }

    /** Clip a segment to the map rect; null when it lies outside entirely. */
    private @Nullable double[] clip(double x0, double y0, double x1, double y1) {
        // Parametric clip against the inset map rectangle. Each of the four edges narrows the kept
        // range [t0, t1] of the segment.
        double lx = mapX0 + 1, ly = mapY0 + 1, rx = mapX1 - 1, ry = mapY1 - 1;
        double t0 = 0, t1 = 1;
        double dx = x1 - x0, dy = y1 - y0;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {x0 - lx, rx - x0, y0 - ly, ry - y0};
        for (int i = 0; i < 4; i++) {
            // A segment parallel to this edge is rejected outright when it lies wholly outside the
            // edge, and otherwise that edge does not narrow it.
            if (Math.abs(p[i]) < 1e-12) {
                if (q[i] < 0) return null;
            } else {
                double r = q[i] / p[i];
                // Worked example: from x = -10 to x = 10 against a left edge at 0, p = -20 and q =
                // -10, so r = 0.5. The segment is entering, so t0 rises to 0.5 and the kept part
                // starts at x = 0.
                if (p[i] < 0) t0 = Math.max(t0, r); else t1 = Math.min(t1, r);
                if (t0 > t1) return null;
            }
        }
        // Returns the clipped endpoints. When nothing was cut, t0 = 0 and t1 = 1 give back the
        // original ones.
        return new double[]{x0 + dx * t0, y0 + dy * t0, x0 + dx * t1, y0 + dy * t1};
    }

    // #################################################################
    // The centre tabs.
    // #################################################################

    void showCentre(int which) { centre = clampInt(which, 0, CENTRE_GRAPH); }

    /** The tab strip over the centre panel. */
    private void centreTabs(int x, int y) {
        // Tabs are sized to their labels plus 12 px with 2 px gaps. The 13 px hit height matches
        // the 14 px offset render leaves above mapY0.
        int tx = x;
        for (int ti = 0; ti < CENTRE_KEYS.length; ti++) {
            String label = tr(CENTRE_KEYS[ti]);
            int tw = host.width(label) + 12;
            tab(tx, y, tw, label, ti == centre, false);
            // A final copy of the loop index for the lambda. Clicking a tab only changes centre,
            // and the next frame draws the new view.
            final int to = ti;
            hit(tx, y, tw, 13, () -> centre = to, null,
                    List.of(tr(CENTRE_KEYS[ti] + ".hint")));
            tx += tw + 2;
        }
    }

    /** A named stop on one of the listed lines. */
    private record Station(Line line, PathNode node, int index) {}

    /**
     * Collects stops with a non-empty name on the listed lines. index is the node's position in
     * the list, which the tooltip shows as N plus one.
     */
    private List<Station> stationList() {
        List<Station> out = new ArrayList<>();
        for (Line l : listed()) {
            List<PathNode> ns = l.pathway().nodes();
            for (int i = 0; i < ns.size(); i++) {
                PathNode n = ns.get(i);
                if (n.isStop() && !n.name().isEmpty()) out.add(new Station(l, n, i));
            }
        }
        return out;
    }

    /** The Stations board: one row per named stop, with what is due there next. */
    private void stations() {
        // Draws a header, then one row per station with its line and what is due. Clicking a row
        // jumps to that node on the map.
        sunk(mapX0, mapY0, mapX1 - mapX0, mapY1 - mapY0,
                0xFF383838, 0xFF141414, 0xFF6A6A6A);
        List<Station> rows = stationList();
        int cx0 = mapX0 + 5, cx1 = mapX1 - 5;
        if (rows.isEmpty()) {
            int ty = mapY0 + 6;
            for (String line : wrap(tr("stations.none"), cx1 - cx0)) {
                c.text(line, cx0, ty, 0xFF808080); ty += 10;
            }
            return;
        }
        // Columns as fractions of the panel. Below 260 px the line column is
        // dropped and the line shows only as a swatch before the station name.
        int lineColW = host.width(tr("stations.col.line"));
        // The line column must fit the widest line name plus 11 px for its swatch, and never less
        // than its header.
        for (Station s : rows) lineColW = Math.max(lineColW, 11 + host.width(s.line().pathway().name()));
        // Worked example: a 300 px panel with names up to 80 px gives min(86, 75) = 75 px for the
        // line column. On a 250 px panel the gap is 0 and the column is dropped.
        int lineColGap = (cx1 - cx0) < 260 ? 0 : Math.min(lineColW + 6, (cx1 - cx0) / 4);
        // The station column takes 34% of the panel when the line column is shown, and 44% when it
        // is not.
        int splitStation = cx0 + (cx1 - cx0) * (lineColGap == 0 ? 44 : 34) / 100;
        int splitLine = splitStation + lineColGap;
        int y = mapY0 + 4;
        textFit(tr("stations.col.station"), cx0, y, splitStation - cx0 - 4, 0xFFE4B763);
        if (lineColGap > 0) {
            textFit(tr("stations.col.line"), splitStation, y, splitLine - splitStation - 4, 0xFFE4B763);
        }
        textFit(tr("stations.col.next"), splitLine, y, cx1 - splitLine, 0xFFE4B763);
        c.fill(mapX0 + 3, y + 10, mapX1 - 3, y + 11, 0xFF6A6A6A);
        // Rows start below the header and its rule, and list scrolls them within the rest of the
        // panel.
        list(mapX0 + 3, y + 13, mapX1 - 3, mapY1 - 2, rows.size(),
                "stations", (i, rx, ry, rx1) -> {
            Station st = rows.get(i);
            Pathway pw = st.line().pathway();
            // A row is highlighted only when both its line and its node are the current selection.
            boolean on = pw.id().equals(selPathway) && st.node().id() == selNode;
            boolean hover = hot(rx, ry, rx1 - rx, rowH - 1);
            if (on)          c.fill(rx, ry, rx1, ry + rowH - 1, 0xFF4A4A4A);
            else if (hover)  c.fill(rx, ry, rx1, ry + rowH - 1, 0xFF404040);
            int dy = ry + (rowH - 8) / 2;
            if (lineColGap == 0) {
                swatch(rx + 2, dy, pw.colour());
                textFit(st.node().name(), rx + 13, dy,
                        splitStation - rx - 17, on ? 0xFFF2F2F2 : 0xFFAAAAAA);
            } else {
                textFit(st.node().name(), rx + 2, dy,
                        splitStation - rx - 6, on ? 0xFFF2F2F2 : 0xFFAAAAAA);
                swatch(splitStation, dy, pw.colour());
                textFit(pw.name(), splitStation + 11, dy,
                        splitLine - splitStation - 15, 0xFF808080);
            }
            // due returns the text and a kind tag. The tag picks green for a vehicle already
            // there, grey for none, and white for an expected arrival.
            String[] due = due(pw, st.node());
            textFit(due[0], splitLine, dy, rx1 - splitLine - 2,
                    due[1].equals("here") ? 0xFF55FF55
                            : due[1].equals("none") ? 0xFF808080 : 0xFFF2F2F2);
            List<String> tip = new ArrayList<>();
            tip.add(st.node().name() + ", " + pw.name()
                    + " (N" + (st.index() + 1) + ")");
            tip.add(tr("stop_rules", rules(st.node().stop())));
            tip.add(tr("stations.row.hint"));
            UUID pid = pw.id();
            int nid = st.node().id();
            // Selects the node, switches to the map and centres on it at the current scale.
            // Setting viewSet keeps map() from refitting over the new centre.
            hit(rx, ry, rx1 - rx, rowH - 1, () -> {
                pressNode(pid, nid);
                centre = CENTRE_MAP;
                PathNode n = st.node();
                viewX = n.x(); viewZ = n.z();
                viewSet = true;
            }, null, tip);
        });
    }

    /** The next vehicle to call at a stop: one already waiting there, else the one
     *  with the soonest ETA, else none. */
    private String[] due(Pathway pw, PathNode node) {
        // Only vehicles on this line whose next stop is this node count. If several are waiting,
        // the last one in the host's list wins. Otherwise the smallest non-negative ETA wins, and
        // a negative ETA counts as unknown.
        Vehicle here = null, soon = null;
        for (Vehicle v : bh.vehicles()) {
            if (!v.pathway().equals(pw.id()) || v.nextStop() != node.id()) continue;
            if (RouteRunner.State.byOrdinal(v.state()) == RouteRunner.State.WAITING) here = v;
            else if (v.eta() >= 0 && (soon == null || v.eta() < soon.eta())) soon = v;
        }
        if (here != null) return new String[]{tr("stations.here", here.name()), "here"};
        if (soon != null) return new String[]{
                tr("stations.due", soon.name(), seconds(Math.round(soon.eta()))), "due"};
        return new String[]{tr("stations.none_due"), "none"};
    }

    // #################################################################
    // The Graph — distance along the line against time.
    // #################################################################

    /** Colours for the vehicle trails in the graph. */
    static final int[] TRAIL = {
        0xFF5CE1E6, 0xFFE4B763, 0xFF6FE36F, 0xFFB78CFF,
        0xFFFF8A65, 0xFFF48FB1
    };

    /** Distance along the line of each node, plus the total length at the end;
     *  cached per pathway version like {@link #polylines}. */
    private double[] nodeS(Pathway pw) {
        // Rebuilt only when the version differs. The result is read by index, so its layout (one
        // entry per node, then the total) must match the node list it was built from.
        Long v = nodeSVersion.get(pw.id());
        if (v == null || v != pw.version()) {
            PathSpline s = PathSpline.of(pw);
            // One extra slot holds the total length. graph() reads it as s[nodes.size()].
            double[] out = new double[pw.nodes().size() + 1];
            for (int i = 0; i < pw.nodes().size(); i++) out[i] = s.nodeS(i);
            out[pw.nodes().size()] = s.length();
            nodeSCache.put(pw.id(), out);
            nodeSVersion.put(pw.id(), pw.version());
        }
        return nodeSCache.get(pw.id());
    }
    private final Map<UUID, double[]> nodeSCache = new HashMap<>();
    private final Map<UUID, Long> nodeSVersion = new HashMap<>();

    /** The schedule graph of the selected line: time runs across, from
     *  GRAPH_PAST ticks ago to GRAPH_AHEAD ticks ahead; distance along the track
     *  runs down, with a band at every stop. */
    private void graph() {
        // Draws the selected line's timetable: vehicle trails as distance against time, with
        // dashed runs to each vehicle's next stop.
        sunk(mapX0, mapY0, mapX1 - mapX0, mapY1 - mapY0,
                0xFF1E211E, 0xFF141414, 0xFF6A6A6A);
        // Unlike the map, the graph looks up the selection among every line, so a line hidden by
        // "mine" still plots.
        Line row = selPathway == null ? null : line(selPathway);
        if (row == null || row.pathway().nodes().size() < 2) {
            int y = mapY0 + 6;
            for (String line : wrap(tr("graph.pick"), mapX1 - mapX0 - 12)) {
                c.text(line, mapX0 + 6, y, 0xFF808080); y += 10;
            }
            return;
        }
        Pathway pw = row.pathway();
        double[] s = nodeS(pw);
        double len = s[pw.nodes().size()];
        // A line under one block long plots nothing beyond the empty frame.
        if (len < 1) return;

        // Stop names in the gutter, at most a third of the panel wide.
        List<Integer> stops = new ArrayList<>();
        // The gutter is at least as wide as "N00", widened to the longest stop label, and capped
        // at a third of the panel.
        int gutter = host.width("N00");
        for (int i = 0; i < pw.nodes().size(); i++) {
            if (pw.nodes().get(i).isStop()) {
                stops.add(i);
                gutter = Math.max(gutter, host.width(pw.label(pw.nodes().get(i).id())));
            }
        }
        gutter = Math.min(gutter, (mapX1 - mapX0) / 3);
        // Plot area: right of the gutter with 4 px spare, 8 px in from the right, and 14 px above
        // the bottom for the time labels.
        int gx0 = mapX0 + 6 + gutter + 4;
        int gx1 = mapX1 - 8;
        int gy0 = mapY0 + 7, gy1 = mapY1 - 14;
        // Too small to plot. The frame stays empty and no hit is registered.
        if (gx1 - gx0 < 40 || gy1 - gy0 < 30) return;

        long now = bh.now();
        // The window runs from 6000 ticks ago to 2400 ahead, 8400 ticks in all.
        long t0 = now - GRAPH_PAST, span = GRAPH_PAST + GRAPH_AHEAD;
        // Worked example: with gx0 = 100 and gx1 = 520, "now" maps to 100 + 6000 / 8400 × 420 =
        // 400.
        DoubleUnaryOperator tx = t -> gx0 + (t - t0) / (double) span * (gx1 - gx0);
        DoubleUnaryOperator ty = d -> gy0 + d / len * (gy1 - gy0);

        // Time scale: a tick every 1200 ticks; a label only where it does not
        // collide with the previous one.
        int lastX1 = Integer.MIN_VALUE;
        // Ticks every 1200 ticks from -5 to +2 cover exactly the -6000..+2400 window. The labels
        // count these steps in graph.min units.
        for (long t = -5; t <= 2; t++) {
            int x = (int) Math.round(tx.applyAsDouble(now + t * 1200));
            c.fill(x, gy0, x + 1, gy1, t == 0 ? 0xFF6A6A6A : 0xFF2E322E);
            String lab = t == 0 ? tr("graph.now") : (t > 0 ? "+" : "") + t + " " + tr("graph.min");
            int lw = host.width(lab);
            // A label is drawn only if it clears the previous one by 6 px, starts no more than 8
            // px left of the plot, and ends inside the panel.
            if (x - lw / 2 > lastX1 + 6 && x - lw / 2 >= gx0 - 8 && x + lw / 2 <= mapX1 - 3) {
                c.text(lab, x - lw / 2, gy1 + 3, t == 0 ? 0xFFAAAAAA : 0xFF808080);
                lastX1 = x + lw / 2;
            }
        }
        // Stop bands; a stop's name is skipped when it would crowd the one above.
        int lastLabY = Integer.MIN_VALUE;
        for (int si : stops) {
            // Each stop gets a band at its distance along the track, so trails that level off on a
            // band show dwell time.
            int y = (int) Math.round(ty.applyAsDouble(s[si]));
            c.fill(gx0, y, gx1, y + 1, 0xFF4A4A4A);
            // A name needs its top at least 9 px below the last drawn name's top. Otherwise only
            // the band is drawn.
            if (y - 4 > lastLabY + 9) {
                textFit(pw.label(pw.nodes().get(si).id()), mapX0 + 6, y - 4, gutter, 0xFFAAAAAA);
                lastLabY = y - 4;
            }
        }
        // The top and bottom edges of the graph.
        c.fill(gx0, gy0, gx1, gy0 + 1, 0xFF3A3A3A);
        c.fill(gx0, gy1 - 1, gx1, gy1, 0xFF3A3A3A);

        // Trails. On a loop a lap change is drawn as running off the bottom and
        // back in at the top.
        List<Trail> lines = new ArrayList<>(bh.trails(pw.id()));
        // Sorting by name keeps each trail's colour the same from frame to frame.
        lines.sort(Comparator.comparing(Trail::name));
        boolean closed = pw.closed();
        int ci = 0;
        for (Trail trail : lines) {
            int colour = TRAIL[ci++ % TRAIL.length];
            // NaN marks "no previous point", so the next point in the window starts a fresh run
            // instead of joining onto an earlier one.
            double px = Double.NaN, py = 0;
            int pl = 0;
            for (int j = 0; j < trail.time().length; j++) {
                // Resetting px here also means a trail that re-enters the window is not joined
                // across the gap.
                if (trail.time()[j] < t0) { px = Double.NaN; continue; } // before the window
                double x = tx.applyAsDouble(trail.time()[j]);
                // Distances are clamped to the track length so a stray sample cannot plot outside
                // the graph.
                double y = ty.applyAsDouble(Math.max(0, Math.min(len, trail.s()[j])));
                if (!Double.isNaN(px)) {
                    // On a loop a change of lap draws the seam, split at the horizontal midpoint
                    // between the two samples.
                    if (closed && trail.laps()[j] != pl) {
                        // The seam: down to the bottom edge, back in at the top.
                        double mx2 = (px + x) / 2;
                        line(px, py, mx2, gy1, 1.5, colour);
                        line(mx2, gy0, x, y, 1.5, colour);
                    } else if (Math.abs(y - py) < (gy1 - gy0) * 0.6 || !closed) {
                        // On a loop, a jump of most of the height is not drawn.
                        line(px, py, x, y, 1.5, colour);
                    }
                }
                // pl tracks the previous sample's lap, which the seam test compares against.
                px = x; py = y; pl = trail.laps()[j];
            }
            // Ahead of now: a dashed line to the next stop at its ETA.
            Vehicle v = vehicle(trail.console());
            // Vehicles the host no longer reports, and trails with no sample inside the window,
            // get no head marker or forecast.
            if (v == null || Double.isNaN(px)) continue;
            double nx = tx.applyAsDouble(now);
            double ny = ty.applyAsDouble(Math.max(0, Math.min(len, v.s())));
            // The next stop's position in the node list, or -1 when the vehicle has no next stop
            // or the node is gone.
            int ni = v.nextStop() < 0 ? -1 : pw.indexOf(v.nextStop());
            if (ni >= 0 && v.eta() >= 0) {
                // The ETA is multiplied by 20 to turn it into ticks, the same 20-per-second rate
                // ago() divides by.
                double aw = tx.applyAsDouble(now + v.eta() * 20);
                double ay = ty.applyAsDouble(s[ni]);
                // On a loop, a next stop above the vehicle's current distance lies past the seam.
                // Worked example: len 100, at 90, stop at 10: the seam is 10 of the 20 blocks
                // ahead, so the dash meets the bottom edge halfway across.
                if (closed && ay < ny) {
                    // The next stop is past the seam: run to the bottom edge,
                    // then on from the top.
                    double mx2 = nx + (aw - nx) * ((len - v.s())
                            / Math.max(1e-6, (len - v.s()) + s[ni]));
                    dashed(nx, ny, mx2, gy1, colour);
                    dashed(mx2, gy0, aw, ay, colour);
                } else {
                    dashed(nx, ny, aw, ay, colour);
                }
            }
            // The head marker sits at "now" and the vehicle's current distance, whatever the last
            // recorded sample said.
            disc(nx, ny, 2.5, colour);
            // The head label's position and colour go into one list and the name into a second
            // list at the same index. Both are cleared at the end of this pass.
            labelQueueGraph.add(new int[]{(int) nx + 5, (int) ny - 4, colour});
            labelNames.add(trail.name());
        }
        // Name plates at the vehicles' heads, skipping any that would overlap an
        // earlier one or leave the panel.
        List<int[]> placed = new ArrayList<>();
        // Plates are placed in trail order, so earlier names win when heads crowd each other.
        for (int i = 0; i < labelQueueGraph.size(); i++) {
            int[] lq = labelQueueGraph.get(i);
            String s2 = fit(labelNames.get(i), mapX1 - 4 - lq[0]);
            if (s2.isEmpty()) continue;
            int[] box = {lq[0] - 2, lq[1] - 1, lq[0] + host.width(s2) + 2, lq[1] + 9};
            // A plate must also lie fully inside the panel vertically to be drawn.
            boolean clear = box[1] >= mapY0 + 2 && box[3] <= mapY1 - 2;
            for (int[] p : placed) {
                if (box[0] < p[2] && p[0] < box[2] && box[1] < p[3] && p[1] < box[3]) {
                    clear = false;
                }
            }
            if (clear) {
                nameplate(s2, lq[0] - 2, lq[1] - 1, lq[2]);
                placed.add(box);
            }
        }
        // Both queues are emptied so the next frame starts fresh.
        labelQueueGraph.clear();
        labelNames.clear();
        if (lines.isEmpty()) {
            textFit(tr("graph.no_vehicles"), gx0 + 4, gy0 + 3, gx1 - gx0 - 8, 0xFF808080);
        }
        // A tooltip-only target over the whole panel. The graph has no click action.
        hit(mapX0, mapY0, mapX1 - mapX0, mapY1 - mapY0, null, null, List.of(tr("graph.hint")));
    }

    /** Deferred vehicle-head labels, placed at the end of the graph pass. */
    private final List<int[]> labelQueueGraph = new ArrayList<>();
    private final List<String> labelNames = new ArrayList<>();

    /** A dashed segment: 2 px dashes every 4 px. */
    private void dashed(double x0, double y0, double x1, double y1, int colour) {
        // Worked example: a 10 px segment gets ceil(10/4) = 3 dashes, at t 0..0.2, 0.4..0.6 and
        // 0.8..1.0. The last dash is clipped to the end. Segments under half a pixel are skipped.
        double len = Math.hypot(x1 - x0, y1 - y0);
        if (len < 0.5) return;
        int n = (int) Math.ceil(len / 4);
        for (int k = 0; k < n; k++) {
            double t0 = (k * 4) / len, t1 = Math.min(1, (k * 4 + 2) / len);
            line(x0 + (x1 - x0) * t0, y0 + (y1 - y0) * t0,
                    x0 + (x1 - x0) * t1, y0 + (y1 - y0) * t1, 1.2, colour);
        }
    }

    // #################################################################
    // The event log, in the order the host gives it.
    // #################################################################

    private void log(int x0, int y0, int x1, int y1) {
        // The framed panel returns the y of its first text line.
        int lineTop = card(x0, y0, x1 - x0, y1 - y0, tr("log"));
        List<BoardHost.LogLine> rows = new ArrayList<>();
        for (BoardHost.LogLine row : bh.log()) {
            // With nothing selected, or in "all" mode, every entry is kept. Otherwise only entries
            // for the selected line are shown, in the host's order.
            if (selPathway == null || row.pathway().equals(selPathway) || !mine) rows.add(row);
        }
        if (rows.isEmpty()) {
            textFit(tr("log.empty"), x0 + 5, lineTop, x1 - x0 - 10, 0xFF808080);
            return;
        }
        // One line per 10 px of room, and at least one even when the panel is very short.
        int shown = Math.max(1, (y1 - 3 - lineTop) / 10);
        for (int i = 0; i < Math.min(shown, rows.size()); i++) {
            BoardHost.LogLine row = rows.get(i);
            String when = ago(bh.now() - row.time());
            int whenW = host.width(when);
            c.text(when, x0 + 5, lineTop + i * 10, 0xFF808080);
            // The message column starts at the wider of this line's time text and "59 min ago", so
            // messages line up across rows.
            textFit(row.text(), x0 + 5 + Math.max(whenW, host.width("59 min ago")) + 6,
                    lineTop + i * 10, x1 - 5 - (x0 + 5 + Math.max(whenW,
                            host.width("59 min ago")) + 6),
                    i == 0 ? 0xFFF2F2F2 : 0xFFAAAAAA);
        }
    }

    /**
     * Divides by 20 to get seconds. Worked examples: 90 ticks is 4 s, shown as "now"; 1500 ticks
     * is 75 s, shown as 1 min; 90000 ticks is 4500 s, shown as 1 h. Negative ages count as 0.
     */
    String ago(long ticks) {
        long s = Math.max(0, ticks / 20);
        if (s < 5) return tr("ago.now");
        if (s < 60) return tr("ago.s", s);
        if (s < 3600) return tr("ago.min", s / 60);
        return tr("ago.h", s / 3600);
    }

    // #################################################################
    // The card — the selected vehicle's, node's or line's settings.
    // #################################################################

    /** One row of the card. Rows are rebuilt every frame from the current
     *  selection. */
    private record Row(int height, RowPainter paint) {}

    /**
     * Painters get the row's left x, top y and right edge. They draw with the board's canvas and
     * may register hits.
     */
    @FunctionalInterface
    private interface RowPainter { void paint(int x, int y, int x1); }

    /** The text width rows may use — set at the top of {@link #card}, read by
     *  {@link #textRow} and {@link #findingRow}. */
    private int cardTextW = 150;

    /**
     * Builds rows for the vehicle, node or line selection (in that order of precedence), sums
     * their heights, clamps the scroll and paints only the rows that fit.
     */
    private void card(int x0, int y0, int x1, int y1) {
        // Narrowest text width is 40. textRow and findingRow measure their height against this, so
        // it must be set before any row is built.
        cardTextW = Math.max(40, x1 - x0 - 14);
        List<Row> out = new ArrayList<>();
        Line row = selPathway == null ? null : line(selPathway);
        Vehicle v = selVehicle == null ? null : vehicle(selVehicle);
        // When a vehicle is selected but the selected line is missing, the vehicle's own line is
        // used.
        if (v != null && row == null) row = line(v.pathway());
        // A node id that no longer exists on the line gives null, and the card falls back to the
        // line.
        PathNode n = row != null && selNode >= 0 ? row.pathway().node(selNode) : null;

        String title;
        if (v != null) {
            title = v.name();
            vehicleRows(out, v, row);
        } else if (n != null) {
            // Named nodes also show their number on the line, so two nodes with the same name can
            // be told apart.
            title = row.pathway().label(n.id()) + (n.name().isEmpty() ? ""
                    : " (N" + row.pathway().numberOf(n.id()) + ")");
            nodeRows(out, row, n);
        } else if (row != null) {
            title = row.pathway().name();
            pathwayRows(out, row);
        } else {
            title = tr("card.none_title");
            for (String line : List.of(tr("card.none_1"), tr("card.none_2"), tr("card.none_3"))) {
                out.add(textRow(line, 0xFFAAAAAA, x1 - x0 - 12));
            }
        }

        // Draws the card frame and returns the y where content starts.
        int cy = card(x0, y0, x1 - x0, y1 - y0, title);
        int visible = y1 - 3 - cy;
        int total = 0;
        for (Row r : out) total += r.height();
        cardRows = out.size();
        cardVisible = visible;
        // The scroll limit is the content that does not fit. Worked example: 250 px of rows in 100
        // px gives 150.
        int max = Math.max(0, total - visible);
        // The wheel only stops at 0, so the upper bound is enforced here each frame. This also
        // catches a card that shrank since the last scroll.
        cardScroll = clampInt(cardScroll, 0, max);

        int y = cy - cardScroll;
        // Rows give up 4 px on the right while a scrollbar is showing.
        int rw = max > 0 ? x1 - 9 : x1 - 5;
        for (Row r : out) {
            // A row is painted only if it lies fully inside the visible band, with 1 px of slack.
            // Partly visible rows are left out rather than clipped.
            if (y >= cy - 1 && y + r.height() <= cy + visible + 1) {
                r.paint().paint(x0 + 5, y, rw);
            }
            y += r.height();
        }
        if (max > 0) {
            sunk(x1 - 7, cy, 5, visible - 2, 0xFF000000, 0xFF141414, 0xFF6A6A6A);
            // Thumb height is in proportion to the visible share, at least 10 px. Worked example:
            // visible 100, total 250 gives 98 × 100 / 250 = 39 px, travelling over the remaining
            // 59 px as the scroll goes from 0 to max.
            int th = Math.max(10, (visible - 2) * visible / Math.max(1, total));
            raised(x1 - 7, cy + ((visible - 2) - th) * cardScroll / Math.max(1, max),
                    5, th, 0xFF8B8B8B, 0xFFC6C6C6, 0xFF555555);
        }
        // Remembered for mouseScrolled, which is called outside rendering.
        cardArea = new int[]{x0, cy, x1, cy + visible};
    }

    private int[] cardArea = new int[4];

    private Row textRow(String text, int colour, int w) {
        // The height is measured ahead; the paint wraps at the width it gets.
        List<String> lines = wrap(text, Math.min(w, cardTextW));
        // The height is 10 px per wrapped line plus 2. Worked example: three lines give 32.
        return new Row(Math.max(1, lines.size()) * 10 + 2, (x, y, xw) -> {
            int ty = y;
            for (String line : wrap(text, xw - x)) { c.text(line, x, ty, colour); ty += 10; }
        });
    }

    /**
     * An empty row of fixed height, used as spacing.
     */
    private Row gap(int h) {
        return new Row(h, (x, y, xw) -> {});
    }

    /**
     * A 13 px row: gold text and a rule at y + 10.
     */
    private Row heading(String text) {
        return new Row(13, (x, y, xw) -> {
            c.fill(x, y + 10, xw, y + 11, 0xFF6A6A6A);
            textFit(text, x, y + 1, xw - x, 0xFFE4B763);
        });
    }

    // ----- the line's own settings --------------------------------

    private void pathwayRows(List<Row> out, Line row) {
        // Rows for a line with nothing more specific selected: facts, owner, warning, buttons,
        // health, colour, kind, cruise, comfort, sharing, vehicles, then reverse and delete.
        Pathway pw = row.pathway();
        // When false, every editing control below gets a null action. use_with_staff and the
        // vehicle rows stay active.
        boolean edit = row.editable();
        out.add(textRow(tr("card.facts", pw.nodes().size(), lengthOf(pw),
                pw.stopCount(), row.vehicles()), 0xFFF2F2F2, 180));
        out.add(textRow(tr("owner", row.owner())
            + (pw.shared() ? ", " + tr("shared") : ""), 0xFF808080, 180));
        if (!row.warning().isEmpty()) {
            out.add(textRow(row.warning(),
                    row.warn() == 2 ? 0xFFFF5555 : 0xFFFFAA00, 180));
        }
        out.add(gap(3));
        out.add(new Row(17, (x, y, xw) -> {
            int bw = (xw - x - 3) / 2;
            button(x, y, bw, tr("use_with_staff"), false,
                    () -> bh.useWithStaff(pw.id()), null,
                    List.of(tr("use_with_staff.hint")));
            // askText opens a text prompt on the current name with a 32-character limit. The
            // callback sends the text with the version read when the row was built.
            button(x + bw + 3, y, xw - x - bw - 3, tr("rename"),
                    false, edit ? () -> bh.askText(pw.name(), 32,
                    t -> bh.sendEdit(OP_SET_NAME, pw.id(), pw.version(), -1,
                            0, 0, 0, 0, t, new byte[0])) : null,
                    null, List.of(tr("rename.hint")));
        }));
        healthRows(out, row, edit);
        out.add(heading(tr("colour")));
        out.add(new Row(20, (x, y, xw) -> {
            // Swatches are 8 to 12 px, set by the row width. Worked example: 150 px gives 150 / 8
            // - 1 = 17, so 12.
            int size = Math.max(8, Math.min(12, (xw - x) / 8 - 1));
            for (int i = 0; i < 16; i++) {
                // Two rows of eight. The selected colour gets a white border instead of black.
                int sx = x + (i % 8) * (size + 1);
                int sy = y + (i / 8) * (size - 1);
                c.fill(sx, sy, sx + size, sy + size - 2,
                        i == pw.colour() ? 0xFFFFFFFF : 0xFF000000);
                c.fill(sx + 1, sy + 1, sx + size - 1, sy + size - 3, DYE[i]);
                final int dye = i;
                hit(sx, sy, size, size - 2,
                        edit ? () -> bh.sendEdit(OP_SET_COLOUR, pw.id(),
                                pw.version(), -1, 0, 0, 0, dye, "", new byte[0]) : null,
                        null, List.of(tr("dye." + i)));
            }
        }));
        out.add(heading(tr("kind")));
        out.add(new Row(17, (x, y, xw) -> {
            List<String> labels = List.of(tr("kind.loop"), tr("kind.one_way"));
            // The selected segment follows the line's kind. The runnables send the kind's ordinal
            // as the edit's integer argument.
            segmented(x, y, labels,
                    pw.kind() == PathKind.LOOP ? 0 : 1,
                    java.util.Arrays.asList(
                            edit ? (Runnable) () -> bh.sendEdit(OP_SET_KIND, pw.id(),
                                    pw.version(), -1, 0, 0, 0,
                                    PathKind.LOOP.ordinal(), "", new byte[0]) : null,
                            edit ? (Runnable) () -> bh.sendEdit(OP_SET_KIND, pw.id(),
                                    pw.version(), -1, 0, 0, 0,
                                    PathKind.ONE_WAY.ordinal(), "", new byte[0]) : null),
                    List.of(List.of(tr("kind.loop.hint")), List.of(tr("kind.one_way.hint"))));
        }));
        out.add(heading(tr("cruise")));
        out.add(new Row(17, (x, y, xw) -> {
            // The width is reserved for "40.0", so the stepper keeps its size as the value
            // changes.
            String s = tr("speed_value", fmt(pw.cruise()));
            int sw = host.width(tr("speed_value", "40.0"));
            // Each press sends cruise ± 0.5 as the first number. The board does not limit the
            // result.
            stepper(x, y, s, sw,
                    edit ? () -> bh.sendEdit(OP_SET_CRUISE, pw.id(), pw.version(), -1,
                            pw.cruise() - 0.5, 0, 0, 0, "", new byte[0]) : null,
                    edit ? () -> bh.sendEdit(OP_SET_CRUISE, pw.id(), pw.version(), -1,
                            pw.cruise() + 0.5, 0, 0, 0, "", new byte[0]) : null,
                    List.of(tr("cruise.hint")));
        }));
        out.add(heading(tr("comfort")));
        out.add(new Row(17, (x, y, xw) -> {
            List<String> labels = new ArrayList<>();
            List<Runnable> click = new ArrayList<>();
            List<List<String>> tips = new ArrayList<>();
            // One segment per Comfort value, in declaration order. The ordinal is what is sent and
            // what marks the current choice.
            for (Comfort cf : Comfort.values()) {
                labels.add(tr("comfort." + cf.key));
                click.add(edit ? () -> bh.sendEdit(OP_SET_COMFORT, pw.id(),
                        pw.version(), -1, 0, 0, 0, cf.ordinal(), "", new byte[0]) : null);
                tips.add(List.of(tr("comfort." + cf.key + ".hint")));
            }
            segmented(x, y, labels, pw.comfort().ordinal(), click, tips);
        }));
        out.add(gap(3));
        // Only the owner of an editable line may toggle sharing.
        out.add(new Row(13, (x, y, xw) ->
                checkbox(x, y + 2, pw.shared(), tr("shared.toggle"),
                        edit && row.mine() ? () -> bh.sendEdit(OP_SET_SHARED, pw.id(),
                                pw.version(), -1, 0, 0, 0, pw.shared() ? 0 : 1, "",
                                new byte[0]) : () -> {}, List.of(tr("shared.hint")))));
        // The vehicles on this line; clicking one selects it.
        List<Vehicle> mine = new ArrayList<>();
        // The card lists every vehicle the host places on this line, whoever owns it.
        for (Vehicle v : bh.vehicles()) if (v.pathway().equals(pw.id())) mine.add(v);
        if (!mine.isEmpty()) {
            out.add(heading(tr("vehicles")));
            for (Vehicle v : mine) {
                // Each vehicle row shows name and state, and selects the vehicle when clicked.
                out.add(new Row(rowH, (x, y, xw) -> {
                    if (hot(x, y, xw - x, rowH - 1)) {
                        c.fill(x - 2, y, xw, y + rowH - 1, 0xFF404040);
                    }
                    String st = stateWord(v.state());
                    int sw = host.width(st);
                    textFit(v.name(), x, y + (rowH - 8) / 2, xw - x - sw - 6, 0xFFF2F2F2);
                    c.text(st, xw - sw, y + (rowH - 8) / 2, stateColour(v.state()));
                    hit(x, y, xw - x, rowH - 1,
                            () -> selectVehicle(v.console()), null,
                            List.of(tr("vehicle.pick_hint")));
                }));
            }
        }
        out.add(gap(4));
        // Reverse, and delete, which has to be pressed twice.
        out.add(new Row(17, (x, y, xw) -> {
            int bw = (xw - x - 3) / 2;
            button(x, y, bw, tr("reverse"), false,
                    edit ? () -> bh.sendEdit(OP_REVERSE, pw.id(), pw.version(),
                            -1, 0, 0, 0, 0, "", new byte[0]) : null, null,
                    List.of(tr("reverse.hint")));
            // Armed for 60 ticks after the first press. Read again when the row is painted, so the
            // label reverts once the time is up.
            boolean armed = confirmDeleteAt != Long.MIN_VALUE
                    && bh.now() - confirmDeleteAt < 60;
            button(x + bw + 3, y, xw - x - bw - 3,
                    tr(armed ? "delete.confirm" : "delete"), armed,
                    edit ? () -> {
                // The arm is checked again at click time, because the row was built before the
                // press.
                if (confirmDeleteAt != Long.MIN_VALUE
                        && bh.now() - confirmDeleteAt < 60) {
                    bh.sendEdit(OP_DELETE_PATHWAY, pw.id(), pw.version(),
                            -1, 0, 0, 0, 0, "", new byte[0]);
                    confirmDeleteAt = Long.MIN_VALUE;
                    // Clearing the selection lets the card fall back to the empty state instead of
                    // showing the line being deleted.
                    selPathway = null;
                } else {
                    // The first press only stores the time, so a single stray click never deletes
                    // a line.
                    confirmDeleteAt = bh.now();
                }
            } : null, null, List.of(tr("delete.hint")));
        }));
    }

    /**
     * The line's health findings as rows, each with its one-click fix where there
     * is one, followed by the fair button and the amphibious toggle.
     */
    private void healthRows(List<Row> out, Line row, boolean edit) {
        // Findings come with their fixes, capped at HEALTH_SHOWN, followed by the fair button and
        // the amphibious toggle. These two are always present.
        Pathway pw = row.pathway();
        out.add(heading(tr("health")));
        List<BoardHost.Health> spans = bh.health(pw.id());
        // Until the host has an answer for this line, only "surveying" is shown, not a fine
        // verdict.
        if (!bh.healthKnown(pw.id())) {
            // No answer yet: say so rather than report the line as fine.
            out.add(textRow(tr("health.surveying"), 0xFFAAAAAA, 180));
        } else {
            // shown counts every amber or red finding, and unknown is a flag for any finding at
            // the unknown level.
            int shown = 0, unknown = 0;
            for (BoardHost.Health h : spans) {
                // Findings below amber add nothing but the unknown flag.
                if (h.level() < HEALTH_AMBER) { unknown |= h.level() == HEALTH_UNKNOWN ? 1 : 0; continue; }
                // The counter keeps rising past the cap, so the "more" row can give the remainder.
                // Worked example: 8 findings list 6 and then "2 more".
                if (shown++ >= HEALTH_SHOWN) continue;
                out.add(findingRow(pw, h));
                // A finding whose fix kind has no key gets no button.
                String fix = fixLabel(pw, h);
                if (fix != null) {
                    // The fix is sent with the finding's node, its distance along the track and
                    // its fix kind, so the host can tell which finding the press refers to.
                    out.add(new Row(17, (x, y, xw) ->
                            button(x + 6, y, xw - x - 6, fix, false,
                                    edit ? () -> bh.sendEdit(OP_FIX, pw.id(), pw.version(),
                                            h.node(), h.at(), 0, 0, h.fix(), "", new byte[0]) : null,
                                    null, List.of(tr(fixKey(h.fix()) + ".hint")))));
                }
            }
            if (shown > HEALTH_SHOWN) {
                out.add(textRow(tr("health.more", shown - HEALTH_SHOWN), 0xFF808080, 180));
            }
            if (unknown != 0) {
                out.add(textRow(tr("health.unknown"), 0xFF808080, 180));
            }
            // "Fine" is shown only when the host has answered and reported nothing amber, red or
            // unknown.
            if (shown == 0 && unknown == 0) {
                out.add(textRow(tr("health.fine"), 0xFF55FF55, 180));
            }
        }
        out.add(gap(2));
        out.add(new Row(17, (x, y, xw) ->
                button(x, y, xw - x, tr("fair"), false,
                        edit ? () -> bh.sendEdit(OP_FAIR, pw.id(), pw.version(),
                                -1, 0, 0, 0, 0, "", new byte[0]) : null, null,
                        List.of(tr("fair.hint")))));
        // The toggle sends the opposite of the current flag as 0 or 1.
        out.add(new Row(13, (x, y, xw) ->
                checkbox(x, y + 2, pw.amphibious(), tr("amphibious.toggle"),
                        edit ? () -> bh.sendEdit(OP_SET_AMPHIBIOUS, pw.id(),
                                pw.version(), -1, 0, 0, 0, pw.amphibious() ? 0 : 1, "",
                                new byte[0]) : () -> {}, List.of(tr("amphibious.hint")))));
    }

    /**
     * The height is measured ahead at cardTextW less the 6 px indent, and never below 20. The
     * painter wraps again at the width it is given.
     */
    private Row findingRow(Pathway pw, BoardHost.Health h) {
        int colour = h.level() == HEALTH_RED ? 0xFFFF5555 : 0xFFFFAA00;
        List<String> lines = wrap(h.why(), Math.max(20, cardTextW - 6));
        int ht = Math.max(1, lines.size()) * 10 + 2;
        return new Row(ht, (x, y, xw) -> {
            // A small square in the level's colour marks the start of the finding.
            c.fill(x, y + 2, x + 3, y + 5, colour);
            int ty = y;
            for (String line : wrap(h.why(), xw - x - 6)) {
                c.text(line, x + 6, ty, colour); ty += 10;
            }
            // Clicking the finding centres the map on it.
            hit(x, y, xw - x, Math.max(10, ty - y), () -> showOnMap(pw, h), null,
                    List.of(tr("health.show_hint")));
        });
    }

    /** Centre the map on the finding and zoom in to at least 2 px per block. */
    private void showOnMap(Pathway pw, BoardHost.Health h) {
        // Centres on the finding's node when it has one, and otherwise on the point at its
        // distance along the spline. The zoom only ever grows here, up to at least 2 px per block.
        PathNode node = h.node() >= 0 ? pw.node(h.node()) : null;
        if (node != null) { viewX = node.x(); viewZ = node.z(); }
        else {
            PathSpline s = PathSpline.of(pw);
            viewX = s.x(h.at());
            viewZ = s.z(h.at());
        }
        viewSet = true;
        scale = Math.max(scale, 2.0);
    }

    /** The one-click fix for a finding, worded as what it does; null when the
     *  finding has no such fix. */
    private @Nullable String fixLabel(Pathway pw, BoardHost.Health h) {
        // Fix kinds without a key (FIX_CLEAR and any unlisted value) give null, so no fix button
        // is drawn.
        String key = fixKey(h.fix());
        if (key == null) return null;
        // The move fix names the node it moves, or "?" when the finding has no node.
        return h.fix() == FIX_MOVE_NODE
                ? tr(key, h.node() >= 0 ? pw.label(h.node()) : "?") : tr(key);
    }

    /**
     * Maps a fix kind to its text key, or to null when that kind has no button.
     */
    static @Nullable String fixKey(int kind) {
        return switch (kind) {
            case FIX_FAIR -> "fix.fair";
            case FIX_AMPHIBIOUS -> "fix.amphibious";
            case FIX_WIDEN -> "fix.widen";
            default -> kind == FIX_MOVE_NODE ? "fix.move" : null;
        };
    }

    // ----- a vehicle's -------------------------------------------

    private void vehicleRows(List<Row> out, Vehicle v, @Nullable Line row) {
        // pw is null when the vehicle's line cannot be found. Rows that need the line then show
        // "?" or are left out.
        Pathway pw = row == null ? null : row.pathway();
        out.add(new Row(15, (x, y, xw) -> {
            // The state chip returns its width, so the reason text can start right after it.
            int tw = chip(x, y + 1, stateWord(v.state()).toUpperCase(Locale.ROOT), stateColour(v.state()));
            if (!v.reason().isEmpty()) {
                textFit(v.reason(), x + tw + 5, y + 3, xw - x - tw - 5, 0xFFAAAAAA);
            }
        }));
        out.add(textRow(tr("vehicle.on", pw == null ? "?" : pw.name()),
                0xFFF2F2F2, 180));
        out.add(textRow(tr("vehicle.speed",
                String.format(Locale.ROOT, "%.1f", Math.abs(v.speed()))), 0xFFAAAAAA, 180));
        // A next-stop row appears only when the vehicle has a next stop and that node still exists
        // on the line.
        if (pw != null && v.nextStop() >= 0 && pw.node(v.nextStop()) != null) {
            String st = v.eta() >= 0 ? tr("vehicle.eta", seconds(Math.round(v.eta()))) : "";
            out.add(textRow(tr("vehicle.next", pw.label(v.nextStop()))
                    + (st.isEmpty() ? "" : ", " + st), 0xFFAAAAAA, 180));
            // A stop's leave rules are shown too, in the same words as the map tooltip.
            PathNode on = pw.node(v.nextStop());
            if (on.isStop()) out.add(textRow(rules(on.stop()), 0xFF808080, 180));
        }
        // A negative fraction means the vehicle is not waiting. The bar turns green once the wait
        // is complete (fraction 1 or more).
        if (v.waitFraction() >= 0) {
            out.add(new Row(11, (x, y, xw) ->
                    bar(x, y + 1, xw - x, 8, v.waitFraction(),
                            v.waitFraction() >= 1 ? 0xFF55FF55 : 0xFF55FFFF)));
            if (!v.waitText().isEmpty()) {
                out.add(textRow(v.waitText(), 0xFFAAAAAA, 180));
            }
        }
        // The lap row appears only after at least one lap with a recorded time.
        if (v.laps() > 0 && v.lastLap() > 0) {
            out.add(textRow(tr("vehicle.laps", v.laps(),
                    seconds(Math.round(v.lastLap()))), 0xFF808080, 180));
        }
        // Negative cargo means none is reported, and the row is left out.
        if (v.cargo() >= 0) {
            out.add(textRow(tr("vehicle.cargo", v.cargo()), 0xFF808080, 180));
        }
        out.add(gap(4));

        // Orders.
        boolean pausable = RouteRunner.State.byOrdinal(v.state()).drives();
        // Pause and start share one button whose action follows the state's drives() flag. Skip
        // works only while driving.
        out.add(new Row(17, (x, y, xw) -> {
            int bw = (xw - x - 3) / 2;
            button(x, y, bw, tr(pausable ? "order.pause" : "order.start"), false,
                    () -> bh.sendOrder(pausable ? ORDER_PAUSE : ORDER_START, v.console(),
                            new UUID(0, 0), 0), null,
                    List.of(tr(pausable ? "order.pause.hint" : "order.start.hint")));
            button(x + bw + 3, y, xw - x - bw - 3, tr("order.skip"), false,
                    pausable ? () -> bh.sendOrder(ORDER_SKIP, v.console(), new UUID(0, 0), 0) : null,
                    null, List.of(tr("order.skip.hint")));
        }));
        out.add(new Row(17, (x, y, xw) -> {
            int bw = (xw - x - 3) / 2;
            // "Send to" opens a picker of the line's stops.
            button(x, y, bw, tr("order.send"), false,
                    pw == null || pw.stopCount() == 0 ? null : () -> {
                // The picker lists the line's stops in node order. Each entry sends the node id as
                // the order's argument.
                List<String> names = new ArrayList<>();
                List<Runnable> acts = new ArrayList<>();
                for (PathNode n : pw.nodes()) {
                    if (!n.isStop()) continue;
                    names.add(pw.label(n.id()));
                    acts.add(() -> bh.sendOrder(ORDER_SEND_TO, v.console(),
                            new UUID(0, 0), n.id()));
                }
                // The picker opens just under the button.
                openPopup(x, y + 14 + 1, names, acts, -1);
            }, null, List.of(tr("order.send.hint")));
            button(x + bw + 3, y, xw - x - bw - 3, tr("order.recall"), false,
                    () -> bh.sendOrder(ORDER_RECALL, v.console(), new UUID(0, 0), 0),
                    null, List.of(tr("order.recall.hint")));
        }));
        out.add(new Row(17, (x, y, xw) -> {
            int bw = (xw - x - 3) / 2;
            // pin goes to the host directly, and no order is sent.
            button(x, y, bw, tr("order.show"), false,
                    () -> bh.pin(v.console()), null,
                    List.of(tr("order.show.hint")));
            button(x + bw + 3, y, xw - x - bw - 3, tr("order.unassign"), false,
                    () -> bh.sendOrder(ORDER_UNASSIGN, v.console(), new UUID(0, 0), 0),
                    null, List.of(tr("order.unassign.hint")));
        }));
    }

    // ----- a node's — name, speed limit, corner, stop rules --

    private void nodeRows(List<Row> out, Line row, PathNode n) {
        // Rows for one node: its position on the line, rename and back, speed limit, corner, the
        // stop toggle with its rules, and delete.
        Pathway pw = row.pathway();
        boolean edit = row.editable();
        out.add(textRow(tr("node.of", pw.name(),
                pw.numberOf(n.id()), pw.nodes().size()), 0xFFAAAAAA, 180));
        // Rename, and back to the line's own card.
        out.add(new Row(17, (x, y, xw) -> {
            int bw = (xw - x - 3) / 2;
            // Same prompt as the line's rename, but the edit names the node.
            button(x, y, bw, tr("rename"), false,
                    edit ? () -> bh.askText(n.name(), 32,
                            t -> bh.sendEdit(OP_SET_NODE_NAME, pw.id(), pw.version(),
                                    n.id(), 0, 0, 0, 0, t, new byte[0])) : null,
                    null, List.of(tr("node.rename.hint")));
            // Clearing selNode is enough: the next frame's card falls back to the line.
            button(x + bw + 3, y, xw - x - bw - 3, tr("node.back"),
                    false, () -> { selNode = -1; }, null,
                    List.of(tr("node.back.hint")));
        }));

        out.add(heading(tr("speed_limit")));
        out.add(new Row(17, (x, y, xw) -> {
            // A limit of zero or less reads as "none". The width fits the wider of "none" and
            // "40.0".
            String s = n.speedLimit() > 0 ? tr("speed_value", fmt(n.speedLimit()))
                    : tr("speed_none");
            int sw = Math.max(host.width(tr("speed_value", "40.0")), host.width(tr("speed_none")));
            // Down starts from the limit, or from cruise when there is none, and stops at 1. Up
            // adds 0.5 only while that stays below cruise, and otherwise sends 0, which clears the
            // limit. Worked example: cruise 8, limit 7.5: up sends 0; with no limit, down sends
            // 7.5.
            stepper(x, y, s, sw,
                    edit ? () -> bh.sendEdit(OP_SET_SPEED, pw.id(), pw.version(),
                            n.id(), Math.max(1, (n.speedLimit() > 0 ? n.speedLimit() : pw.cruise()) - 0.5),
                            0, 0, 0, "", new byte[0]) : null,
                    edit ? () -> bh.sendEdit(OP_SET_SPEED, pw.id(), pw.version(),
                            n.id(), n.speedLimit() > 0 && n.speedLimit() + 0.5 < pw.cruise()
                                    ? n.speedLimit() + 0.5 : 0,
                            0, 0, 0, "", new byte[0]) : null,
                    List.of(tr("speed_limit.hint")));
        }));

        out.add(heading(tr("corner")));
        out.add(new Row(17, (x, y, xw) -> {
            List<String> labels = new ArrayList<>();
            List<Runnable> click = new ArrayList<>();
            List<List<String>> tips = new ArrayList<>();
            // One segment per Corner value. The ordinal is sent and marks the current choice.
            for (Corner cc : Corner.values()) {
                labels.add(tr("corner." + cc.key));
                click.add(edit ? () -> bh.sendEdit(OP_SET_CORNER, pw.id(), pw.version(),
                        n.id(), 0, 0, 0, cc.ordinal(), "", new byte[0]) : null);
                tips.add(List.of(tr("corner." + cc.key + ".hint")));
            }
            segmented(x, y, labels, n.corner().ordinal(), click, tips);
        }));

        out.add(gap(3));
        // Unticking sends an empty stop payload. Ticking sends Stop.DEFAULT.
        out.add(new Row(13, (x, y, xw) ->
                checkbox(x, y + 2, n.isStop(), tr("stop.toggle"),
                        edit ? () -> setStop(pw, n, n.isStop() ? null : Stop.DEFAULT)
                                : () -> {}, List.of(tr("stop.hint")))));
        if (n.isStop()) stopRows(out, pw, n, n.stop(), edit);

        out.add(gap(4));
        out.add(new Row(17, (x, y, xw) -> button(x, y, xw - x, tr("node.delete"),
                false, edit ? () -> {
                    bh.sendEdit(OP_DELETE_NODE, pw.id(), pw.version(), n.id(), 0, 0, 0, 0, "", new byte[0]);
                    selNode = -1;
                } : null, null, List.of(tr("node.delete.hint")))));
    }

    /**
     * A null stop is sent as an empty payload. A stop is passed through sane() before encoding, so
     * the host always receives its normalised form.
     */
    private void setStop(Pathway pw, PathNode n, @Nullable Stop stop) {
        byte[] c = stop == null ? new byte[0] : PathwayCodec.encodeStop(stop.sane());
        bh.sendEdit(OP_SET_STOP, pw.id(), pw.version(), n.id(), 0, 0, 0, 0, "", c);
    }

    /**
     * The rows of a stop: its leave conditions, leave-after time, dock
     * frequencies, and departure signals.
     */
    private void stopRows(List<Row> out, Pathway pw, PathNode n, Stop stop, boolean edit) {
        // Every control below rebuilds the whole stop and resends it through setStop, using the
        // stop captured when the rows were built.
        out.add(heading(tr("stop.leave_when")));
        // Condition groups joined by OR, each an AND of its conditions. Up to four
        // groups, and up to four conditions in a group.
        List<List<StopCondition>> groups = stop.rules();
        for (int g = 0; g < groups.size(); g++) {
            // group and index are effectively-final copies for the lambdas, so each control edits
            // its own condition.
            int group = g;
            if (g > 0) {
                out.add(new Row(11, (x, y, xw) -> textCentre(tr("stop.or"),
                        (x + xw) / 2, y + 1, 0xFFE4B763)));
            }
            List<StopCondition> conds = groups.get(g);
            for (int c2 = 0; c2 < conds.size(); c2++) {
                int index = c2;
                StopCondition cond = conds.get(c2);
                // Each condition gets a row of its own, so its remove and kind buttons always
                // point at one position.
                out.add(conditionRow(pw, n, stop, group, index, cond, edit));
                // Conditions with more settings get a second row under them.
                if (cond instanceof StopCondition.Items || cond instanceof StopCondition.Fluid
                        || cond instanceof StopCondition.Link
                        || cond instanceof StopCondition.TimeOfDay) {
                    out.add(conditionDetailRow(pw, n, stop, group, index, cond, edit));
                }
            }
            // Adds a 10-second wait to this group. The button is disabled once the group has four
            // conditions.
            out.add(new Row(16, (x, y, xw) -> {
                boolean ok = groups.get(group).size() < 4;
                button(x, y, tr("stop.and"), false, edit && ok
                        ? () -> setStop(pw, n, withCondition(stop, group, -1,
                        new StopCondition.Wait(10)))
                        : null, List.of(tr("stop.and.hint")));
            }));
        }
        // A note when any group uses the docked condition.
        boolean dock = false;
        // Scans every group for a docked condition, which brings up the docking note.
        for (List<StopCondition> grp : groups) {
            for (StopCondition gc : grp) dock |= gc instanceof StopCondition.Docked;
        }
        if (dock) out.add(textRow(tr("stop.dock_note"), 0xFF808080, 180));
        // Appends a new group holding a single 60-second wait. Disabled once there are four
        // groups.
        out.add(new Row(17, (x, y, xw) -> {
            boolean ok = groups.size() < 4;
            button(x, y, tr("stop.add_or"), false, edit && ok
                    ? () -> {
                List<List<StopCondition>> next = new ArrayList<>(stop.rules());
                next.add(List.of(new StopCondition.Wait(60)));
                setStop(pw, n, stop.withRules(next));
            } : null, List.of(tr("stop.add_or.hint")));
        }));

        out.add(heading(tr("stop.leave_after")));
        out.add(new Row(17, (x, y, xw) -> {
            // The stepper moves along a fixed ladder from the rung at or below the
            // current value.
            int[] steps = {0, 30, 60, 120, 300, 600, 1800, 3600};
            // Worked example: a leave-after of 90 lands on rung 60, so down sends 30 and up sends
            // 120. Values off the ladder snap onto it on the first press.
            int rung = 0;
            for (int i = 0; i < steps.length; i++) if (steps[i] <= stop.leaveAfter()) rung = i;
            // Zero or less reads as "never".
            String s = stop.leaveAfter() <= 0 ? tr("never") : seconds(stop.leaveAfter());
            int sw = Math.max(host.width(tr("never")), host.width("30 min"));
            int r = rung;
            stepper(x, y, s, sw,
                    edit ? () -> setStop(pw, n, stop.withLeaveAfter(steps[Math.max(0, r - 1)])) : null,
                    edit ? () -> setStop(pw, n, stop.withLeaveAfter(steps[Math.min(steps.length - 1, r + 1)])) : null,
                    List.of(tr("stop.leave_after.hint")));
        }));

        out.add(heading(tr("stop.docked")));
        out.add(new Row(17, (x, y, xw) -> {
            int bw = (xw - x - 3) / 2;
            // The two dock frequency slots are edited independently. Each press keeps the other
            // slot as it is.
            frequencyButton(x, y, bw, stop.dockFirst(), edit,
                    item -> setStop(pw, n, stop.withDock(item, stop.dockSecond())));
            frequencyButton(x + bw + 3, y, xw - x - bw - 3, stop.dockSecond(), edit,
                    item -> setStop(pw, n, stop.withDock(stop.dockFirst(), item)));
        }));

        // Departure: indicate, and which aux horn to sound.
        out.add(heading(tr("stop.departure")));
        out.add(new Row(13, (x, y, xw) ->
                checkbox(x, y + 2, stop.indicate(), tr("stop.indicate"),
                        edit ? () -> setStop(pw, n, stop.withIndicate(!stop.indicate()))
                                : () -> {}, List.of(tr("stop.indicate.hint")))));
        out.add(new Row(17, (x, y, xw) -> {
            // The horn choice maps hornAux -1..3 onto segments 0..4, with -1 meaning none.
            List<String> labels = List.of(tr("aux.none"), "A", "B", "C", "D");
            List<Runnable> click = new ArrayList<>();
            // The loop runs from -1 so the first segment sends "none".
            for (int i = -1; i < 4; i++) {
                final int aux = i;
                click.add(edit ? () -> setStop(pw, n, stop.withHornAux(aux)) : null);
            }
            int lw = host.width(tr("stop.horn")) + 4;
            c.text(tr("stop.horn"), x, y + 3, 0xFFAAAAAA);
            segmented(x + lw, y, labels, stop.hornAux() + 1, click, List.of(List.of(tr("stop.horn.hint"))));
        }));
    }

    /** One condition row: a button to switch its kind, its value as a control, and
     *  a remove button. */
    private Row conditionRow(Pathway pw, PathNode n, Stop stop, int group, int index,
            StopCondition cond, boolean edit) {
        // Draws one condition: its kind button, a value control that depends on the kind, and a
        // remove button.
        return new Row(16, (x, y, xw) -> {
            String name = tr("cond." + cond.kind());
            int kw = host.width(name) + 12;
            // The popup offers every kind with default values. Picking one replaces the condition
            // at this position, and its old settings are dropped.
            button(x, y, kw, name, false, edit ? () -> {
                List<String> labels = new ArrayList<>();
                List<Runnable> acts = new ArrayList<>();
                for (StopCondition kid : new StopCondition[]{
                        new StopCondition.Wait(10),
                        new StopCondition.Idle(5),
                        new StopCondition.Items(StopCondition.Op.GREATER, 1000, false, ""),
                        new StopCondition.Fluid(StopCondition.Op.GREATER, 8, ""),
                        new StopCondition.Link("", "", true),
                        new StopCondition.TimeOfDay(8, 0, 0),
                        new StopCondition.Players(1, true),
                        new StopCondition.Powered(),
                        new StopCondition.Docked()}) {
                    labels.add(tr("cond." + kid.kind()));
                    acts.add(() -> setStop(pw, n, withCondition(stop, group, index, kid)));
                }
                openPopup(x, y + 14 + 1, labels, acts, -1);
            } : null, null, List.of(tr("cond.kind.hint")));
            // The value control fills the space between the kind button and the 12 px remove
            // button at the right.
            int bx = x + kw + 3, rm = 12, bw = xw - bx - rm - 3;
            switch (cond) {
                case StopCondition.Wait w -> secondsStepper(bx, y, bw, w.seconds(), edit,
                        s -> setStop(pw, n, withCondition(stop, group, index, new StopCondition.Wait(s))));
                // An idle time is kept at 1 second or more, while a wait may go down to 0.
                case StopCondition.Idle i -> secondsStepper(bx, y, bw, i.seconds(), edit,
                        s -> setStop(pw, n, withCondition(stop, group, index, new StopCondition.Idle(Math.max(1, s)))));
                case StopCondition.Items it -> {
                    int ow = 14;
                    // The comparison cycles through the first three Op values by ordinal, keeping
                    // amount, unit and item.
                    button(bx, y, ow, it.op().symbol, false, edit
                            ? () -> setStop(pw, n, withCondition(stop, group, index,
                            new StopCondition.Items(StopCondition.Op.byOrdinal((it.op().ordinal() + 1) % 3),
                                    it.amount(), it.stacks(), it.item())))
                            : null, null, List.of(tr("cond.op.hint")));
                    amountStepper(bx + ow + 2, y, bw - ow - 2, it.amount(), edit,
                            a -> setStop(pw, n, withCondition(stop, group, index,
                                    new StopCondition.Items(it.op(), a, it.stacks(), it.item()))));
                }
                case StopCondition.Fluid fl -> {
                    int ow = 14;
                    button(bx, y, ow, fl.op().symbol, false, edit
                            ? () -> setStop(pw, n, withCondition(stop, group, index,
                            new StopCondition.Fluid(StopCondition.Op.byOrdinal((fl.op().ordinal() + 1) % 3),
                                    fl.buckets(), fl.fluid())))
                            : null, null, List.of(tr("cond.op.hint")));
                    amountStepper(bx + ow + 2, y, bw - ow - 2, fl.buckets(), edit,
                            a -> setStop(pw, n, withCondition(stop, group, index,
                                    new StopCondition.Fluid(fl.op(), a, fl.fluid()))));
                }
                case StopCondition.Link l -> {
                    String onOff = tr(l.powered() ? "cond.link.powered" : "cond.link.unpowered");
                    // A single button flips whether the link waits for powered or unpowered.
                    button(bx, y, Math.min(bw, host.width(onOff) + 10), onOff, false, edit
                            ? () -> setStop(pw, n, withCondition(stop, group, index,
                            new StopCondition.Link(l.first(), l.second(), !l.powered()))) : null,
                            null, List.of(tr("cond.link.hint")));
                }
                case StopCondition.TimeOfDay t -> {
                    // Steps in quarter hours, wrapping round the day.
                    int quarter = t.hour() * 4 + t.minute() / 15;
                    // Minutes round down to the quarter. Worked example: 8:20 is quarter 33 and
                    // shows 8:15; down gives 8:00 and up 8:30. 0:00 down wraps to quarter 95,
                    // 23:45.
                    String clock = String.format(Locale.ROOT, "%d:%02d", t.hour(), t.minute() / 15 * 15);
                    // The width is at least that of "23:45" and at most what the row leaves.
                    stepper(bx, y, clock, Math.max(host.width("23:45"),
                            Math.min(bw - stepperWidth(0), host.width(clock))),
                            edit ? () -> {
                        int q = Math.floorMod(quarter - 1, 96);
                        setStop(pw, n, withCondition(stop, group, index,
                                new StopCondition.TimeOfDay(q / 4, (q % 4) * 15, t.rotation())));
                    } : null, edit ? () -> {
                        int q = Math.floorMod(quarter + 1, 96);
                        setStop(pw, n, withCondition(stop, group, index,
                                new StopCondition.TimeOfDay(q / 4, (q % 4) * 15, t.rotation())));
                    } : null, List.of(tr("cond.time_of_day.hint")));
                }
                case StopCondition.Players pl -> {
                    // One button toggles "or more" and "exactly". The count stepper runs from 0 to
                    // 20.
                    String verb = tr(pl.orMore() ? "cond.players.or_more" : "cond.players.exactly");
                    int vw = host.width(verb) + 10;
                    button(bx, y, vw, verb, false, edit
                            ? () -> setStop(pw, n, withCondition(stop, group, index,
                            new StopCondition.Players(pl.count(), !pl.orMore()))) : null,
                            null, List.of(tr("cond.players.hint")));
                    int sw = Math.max(host.width("20"),
                            Math.min(bw - vw - 2 - stepperWidth(0), host.width(String.valueOf(pl.count()))));
                    stepper(bx + vw + 2, y, String.valueOf(pl.count()), sw,
                            edit ? () -> setStop(pw, n, withCondition(stop, group, index,
                                    new StopCondition.Players(Math.max(0, pl.count() - 1), pl.orMore()))) : null,
                            edit ? () -> setStop(pw, n, withCondition(stop, group, index,
                                    new StopCondition.Players(Math.min(20, pl.count() + 1), pl.orMore()))) : null,
                            List.of(tr("cond.players.hint")));
                }
                // These carry no value; a caption explains them instead.
                case StopCondition.Powered p ->
                        c.text(fit(tr("cond.powered.what"), bw), bx, y + 3, 0xFFAAAAAA);
                // Docked, like Powered, has no value to edit and only a caption.
                case StopCondition.Docked d ->
                        c.text(fit(tr("cond.docked.what"), bw), bx, y + 3, 0xFFAAAAAA);
            }
            // Remove; a group left empty is dropped by withCondition.
            button(xw - rm, y, rm, "x", false, edit ? () ->
                    setStop(pw, n, withCondition(stop, group, index, null)) : null, null,
                    List.of(tr("cond.remove.hint")));
        });
    }

    /** The second row under a condition with more settings: an item's unit and
     *  filter, a fluid's filter, a link's two frequencies, a time's rotation. */
    private Row conditionDetailRow(Pathway pw, PathNode n, Stop stop, int group, int index,
            StopCondition cond, boolean edit) {
        // The second row is indented 10 px under its condition. Kinds without extra settings paint
        // nothing here.
        final int indent = 10;
        return new Row(17, (x, y, xw) -> {
            switch (cond) {
                case StopCondition.Items it -> {
                    // The unit: items or stacks.
                    String u = tr(it.stacks() ? "cond.stacks" : "cond.items_unit");
                    // The unit button's width always fits the "stacks" label, so it does not jump
                    // when toggled.
                    int uw = host.width(tr("cond.stacks")) + 10;
                    button(x + indent, y, uw, u, false, edit
                            ? () -> setStop(pw, n, withCondition(stop, group, index,
                            new StopCondition.Items(it.op(), it.amount(), !it.stacks(), it.item())))
                            : null, null, List.of(tr("cond.unit.hint")));
                    filterButton(x + indent + uw + 3, y, xw - (x + indent) - uw - 3, it.item(), edit, false,
                            item -> setStop(pw, n, withCondition(stop, group, index,
                                    new StopCondition.Items(it.op(), it.amount(), it.stacks(), item))));
                }
                // A fluid filter reads the held fluid rather than the held item.
                case StopCondition.Fluid fl -> filterButton(x + indent, y, xw - x - indent, fl.fluid(), edit, true,
                        fluid -> setStop(pw, n, withCondition(stop, group, index,
                                new StopCondition.Fluid(fl.op(), fl.buckets(), fluid))));
                case StopCondition.Link l -> {
                    // The row is split in half for the link's two frequencies. Each press keeps
                    // the other frequency and the powered flag.
                    int hw = (xw - x - indent - 3) / 2;
                    frequencyButton(x + indent, y, hw, l.first(), edit,
                            f -> setStop(pw, n, withCondition(stop, group, index,
                                    new StopCondition.Link(f, l.second(), l.powered()))));
                    frequencyButton(x + indent + hw + 3, y, xw - x - indent - hw - 3, l.second(), edit,
                            f -> setStop(pw, n, withCondition(stop, group, index,
                                    new StopCondition.Link(l.first(), f, l.powered()))));
                }
                case StopCondition.TimeOfDay t -> {
                    // Left click steps the rotation forward and right click back, both wrapping
                    // over ROTATION_TICKS, and hour and minute are kept.
                    button(x + indent, y, xw - x - indent,
                            fit(tr("cond.time_of_day.every." + t.rotation()), xw - x - indent - 6), false,
                            edit ? () -> setStop(pw, n, withCondition(stop, group, index,
                            new StopCondition.TimeOfDay(t.hour(), t.minute(),
                                    (t.rotation() + 1) % StopCondition.TimeOfDay.ROTATION_TICKS.length))) : null,
                            edit ? () -> setStop(pw, n, withCondition(stop, group, index,
                            new StopCondition.TimeOfDay(t.hour(), t.minute(),
                                    Math.floorMod(t.rotation() - 1, StopCondition.TimeOfDay.ROTATION_TICKS.length)))) : null,
                            List.of(tr("cond.time_of_day.every.hint")));
                }
                default -> {} // other conditions have no second row
            }
        });
    }

    /** Seconds on a fixed ladder up to an hour, stepping from the rung at or below
     *  the current value. */
    private void secondsStepper(int x, int y, int w, int seconds, boolean edit,
            IntConsumer put) {
        // Worked example: 25 seconds sits on rung 20, so down sends 15 and up sends 30. The ends
        // of the ladder stay put.
        int[] steps = {0, 1, 2, 3, 5, 10, 15, 20, 30, 45, 60, 90, 120, 180, 300, 600, 900, 1800, 3600};
        int rung = 0;
        for (int i = 0; i < steps.length; i++) if (steps[i] <= seconds) rung = i;
        int r = rung;
        // The label width fits at least "30 min", and more up to the room left for the buttons.
        int notch = Math.max(host.width("30 min"), Math.min(w - 32, host.width(seconds(seconds))));
        stepper(x, y, seconds(seconds), notch,
                edit ? () -> put.accept(steps[Math.max(0, r - 1)]) : null,
                edit ? () -> put.accept(steps[Math.min(steps.length - 1, r + 1)]) : null,
                List.of(tr("cond.seconds.hint")));
    }

    /** Amounts on a ladder: small steps at the low end, large leaps at the high. */
    private void amountStepper(int x, int y, int w, int amount, boolean edit,
            IntConsumer put) {
        // Worked example: 1000 sits on its own rung, so down sends 500 and up sends 1728. 7000
        // rounds down to 5000 first, so it steps to 3456 or 10000.
        int[] steps = {0, 1, 2, 4, 8, 16, 32, 64, 100, 128, 256, 500, 1_000, 1_728, 2_000, 3_456, 5_000, 10_000, 20_000, 50_000, 100_000};
        int rung = 0;
        for (int i = 0; i < steps.length; i++) if (steps[i] <= amount) rung = i;
        int r = rung;
        int notch = Math.max(host.width(String.valueOf(amount)), Math.min(host.width("100000"), w - stepperWidth(0)));
        stepper(x, y, String.valueOf(amount), notch,
                edit ? () -> put.accept(steps[Math.max(0, r - 1)]) : null,
                edit ? () -> put.accept(steps[Math.min(steps.length - 1, r + 1)]) : null,
                List.of(tr("cond.amount.hint")));
    }

    /** A frequency slot labelled with the item's name. Left click sets it to the
     *  held item, right click clears it. */
    private void frequencyButton(int x, int y, int w, String frequency, boolean edit,
            Consumer<String> set) {
        // The held item is read when the button is drawn, and that is what a left click sets.
        String name = frequency.isEmpty() ? tr("freq.none") : bh.itemName(frequency);
        String held = bh.heldItem();
        button(x, y, w, fit(name, w - 6), !frequency.isEmpty(),
                edit ? () -> set.accept(held) : null,
                edit ? () -> set.accept("") : null,
                List.of(tr("freq.hint"),
                        held.isEmpty() ? tr("freq.hand_empty") : tr("freq.hand", bh.itemName(held))));
    }

    /** An item or fluid filter. Filled, it names one item or fluid; empty, it
     *  matches anything. Left click sets the held thing, right click clears it. */
    private void filterButton(int x, int y, int w, String id, boolean edit, boolean fluid,
            Consumer<String> set) {
        // Same pattern as frequencyButton. The held fluid or item is chosen by the fluid flag, and
        // an empty id shows "any".
        String name = id.isEmpty() ? tr("filter.any") : bh.itemName(id);
        String held = fluid ? bh.heldFluid() : bh.heldItem();
        button(x, y, w, fit(name, w - 6), !id.isEmpty(),
                edit ? () -> set.accept(held) : null,
                edit ? () -> set.accept("") : null,
                List.of(tr(fluid ? "filter.fluid_hint" : "filter.item_hint"),
                        held.isEmpty() ? tr("freq.hand_empty") : tr("freq.hand", bh.itemName(held))));
    }

    /** Replace the condition at {@code group/index}; a negative index appends to
     *  the group, and {@code null} deletes. A group left empty is dropped. */
    static Stop withCondition(Stop stop, int group, int index,
            @Nullable StopCondition cond) {
        // Builds new lists so the stop passed in is not changed. An index past the end leaves its
        // group as it was. Worked example: rules [[Wait 10], [Idle 5]], group 1, index 0, null
        // gives [[Wait 10]].
        List<List<StopCondition>> out = new ArrayList<>();
        for (int g = 0; g < stop.rules().size(); g++) {
            List<StopCondition> grp = new ArrayList<>(stop.rules().get(g));
            if (g == group) {
                if (index < 0) { if (cond != null) grp.add(cond); }
                else if (index < grp.size()) {
                    if (cond == null) grp.remove(index); else grp.set(index, cond);
                }
            }
            // Emptied groups are dropped, so removing a group's last condition removes the whole
            // OR branch.
            if (!grp.isEmpty()) out.add(grp);
        }
        return stop.withRules(out);
    }

    // #################################################################
    // Input — pan, zoom, select, drag.
    // #################################################################

    public boolean mouseClicked(double mxd, double myd, int button) {
        // Only a left press inside the map, on the map tab and with no popup open, starts a pan or
        // drag. Anything else goes straight to the ordinary hit handling.
        if (popup == null && centre == CENTRE_MAP && button == 0
                && mxd >= mapX0 && mxd < mapX1 && myd >= mapY0 && myd < mapY1) {
            pressX = mxd; pressY = myd; dragged = false; pressHit = false;
            // A pan is assumed until a node is found under the cursor.
            dragKind = 1;
            pressViewX = viewX;
            pressViewZ = viewZ;
            // A press on an editable node starts a node drag instead of a pan.
            for (Line l : listed()) {
                // Only editable lines among those listed can be dragged. If several nodes lie
                // within 4 px, the last one found is used.
                if (!l.editable()) continue;
                for (PathNode n : l.pathway().nodes()) {
                    if (Math.abs(sx(n.x()) - mxd) <= 4 && Math.abs(sy(n.z()) - myd) <= 4) {
                        dragKind = 2;
                        dragPathway = l.pathway().id();
                        dragNode = n.id();
                        dragWorldX = n.x();
                        dragWorldZ = n.z();
                    }
                }
            }
            // Hit targets still run, so the same press also selects the node or vehicle under it.
            if (!click(mxd, myd, button)) { /* the pan begins under the cursor */ }
            return true;
        }
        // Outside the map the press goes to the ordinary hit handling.
        return click(mxd, myd, button);
    }

    /**
     * Does nothing unless a map press started a pan or drag.
     */
    public boolean mouseDragged(double mxd, double myd, int button) {
        if (dragKind == 0) return false;
        // Small jitters under 3 px are swallowed, so a click is not mistaken for a drag.
        if (!dragged && Math.hypot(mxd - pressX, myd - pressY) < 3) return true;
        dragged = true;
        if (dragKind == 1) {
            // Worked example: at scale 2, moving 40 px right sets the centre 20 blocks left of
            // where it was at the press, so the ground follows the cursor.
            viewX = pressViewX - (mxd - pressX) / scale;
            viewZ = pressViewZ - (myd - pressY) / scale;
        } else {
            // The drag position is the world point under the cursor. It is sent only on release.
            dragWorldX = wx(mxd);
            dragWorldZ = wz(myd);
        }
        return true;
    }

    /**
     * Finishes a map press: a drag sends the node move, and a click without movement picks a line.
     */
    public boolean mouseReleased(double mxd, double myd, int button) {
        int kind = dragKind;
        // Reset first so no later frame draws the drag, whatever path is taken below.
        dragKind = 0;
        if (kind == 2 && dragged && dragPathway != null) {
            Line l = line(dragPathway);
            // The line or node may have gone since the press, and then nothing is sent.
            PathNode n = l == null ? null : l.pathway().node(dragNode);
            if (n != null) {
                // The map is 2D; the host picks the ground height at the drop point.
                double y = bh.groundY(dragWorldX, dragWorldZ, n.y());
                // The move is sent with the version at release time and the ground height the host
                // gives.
                bh.sendEdit(OP_MOVE, l.pathway().id(), l.pathway().version(),
                        n.id(), dragWorldX, y, dragWorldZ, 0, "", new byte[0]);
                host.click();
            }
        } else if (kind == 1 && !dragged && !pressHit) {
            // A plain click selects the nearest line within 5 px, or clears the selection.
            UUID hit = nearestLine(mxd, myd);
            // A hit selects the line without refitting. A miss clears node and vehicle but keeps
            // the line selected.
            if (hit != null) selectPathway(hit, false);
            else { selNode = -1; selVehicle = null; }
        }
        // Drag state is cleared in every case.
        dragPathway = null;
        dragNode = -1;
        // True whenever this press had started on the map, so the caller treats the release as
        // handled.
        return kind != 0;
    }

    /**
     * Measures to the polyline's sample points, about one per block, rather than to the segments
     * between them. The closest point within 5 px wins across all listed lines.
     */
    private @Nullable UUID nearestLine(double mxd, double myd) {
        UUID best = null;
        double bestD = 5;
        for (Line l : listed()) {
            for (double[] p : polyline(l.pathway())) {
                double d = Math.hypot(sx(p[0]) - mxd, sy(p[1]) - myd);
                if (d < bestD) { bestD = d; best = l.pathway().id(); }
            }
        }
        return best;
    }

    @Override
    public boolean mouseScrolled(double mxd, double myd, double v) {
        if (popup == null && centre == CENTRE_MAP && mxd >= mapX0 && mxd < mapX1
                && myd >= mapY0 && myd < mapY1 && v != 0) {
            // Zoom about the cursor.
            double wx = wx(mxd), wz = wz(myd);
            // Each notch multiplies by 1.25 or 0.8, which undo each other, within
            // MIN_SCALE..MAX_SCALE.
            scale = clamp(scale * (v > 0 ? 1.25 : 0.8), MIN_SCALE, MAX_SCALE);
            // Shifting the centre by the change in the world point under the cursor keeps that
            // point fixed on screen.
            viewX += wx - wx(mxd); viewZ += wz - wz(myd);
            return true;
        }
        // 30 px per notch over the card. The upper limit is applied by card on the next frame.
        if (popup == null && mxd >= cardArea[0] && mxd < cardArea[2]
                && myd >= cardArea[1] && myd < cardArea[3] && v != 0) {
            cardScroll = Math.max(0, cardScroll + (v > 0 ? -30 : 30));
            return true;
        }
        // Anywhere else the base class handles the wheel.
        return super.mouseScrolled(mxd, myd, v);
    }

    /**
     * Only Escape with a popup open is handled here. Every other key returns false.
     */
    public boolean keyPressed(int key) {
        // 256 = Escape: closes an open popup.
        if (key == 256 && popup != null) { popup = null; return true; }
        return false;
    }

    // #################################################################
    // Wording.
    // #################################################################

    String stateWord(int state) {
        // State names come from a key outside the board's own prefix, via host.tr.
        return host.tr("create_stats.surveyor.state."
                + RouteRunner.State.byOrdinal(state).key);
    }

    /**
     * Green for moving states, cyan for waiting ones, amber for hold-ups, red for lost and grey
     * for the rest.
     */
    static int stateColour(int state) {
        return switch (RouteRunner.State.byOrdinal(state)) {
            case RUNNING, APPROACHING, DEPARTING, JOINING -> 0xFF55FF55;
            case WAITING, CALIBRATING, RECORDING  -> 0xFF55FFFF;
            case BLOCKED, STUCK, NO_BUDGET -> 0xFFFFAA00;
            case LOST -> 0xFFFF5555;
            default  -> 0xFFAAAAAA;
        };
    }

    /**
     * Words each condition, joins a group's conditions with the "and" word, then joins groups with
     * "or" in lower case. A stop with no groups gets the "touch" wording. A positive leave-after
     * is appended.
     */
    String rules(Stop s) {
        List<String> groups = new ArrayList<>();
        for (List<StopCondition> g : s.rules()) {
            List<String> conds = new ArrayList<>();
            for (StopCondition c : g) conds.add(condition(c));
            groups.add(String.join(" " + tr("stop.and_word") + " ", conds));
        }
        // Groups joined with "or", conditions within a group with "and".
        String out = groups.isEmpty() ? tr("stop.touch")
                : String.join(" " + tr("stop.or").toLowerCase(Locale.ROOT) + " ", groups);
        if (s.leaveAfter() > 0) {
            out += ", " + tr("stop.leave_after_short", seconds(s.leaveAfter()));
        }
        return out;
    }

    /**
     * Short wording for one condition. Filters left empty read as "any", and item and fluid ids go
     * through itemName.
     */
    String condition(StopCondition c) {
        return switch (c) {
            case StopCondition.Wait w  -> tr("cond.wait.short", seconds(w.seconds()));
            case StopCondition.Idle i  -> tr("cond.idle.short", seconds(i.seconds()));
            case StopCondition.Items it -> tr("cond.items.short", it.op().symbol, it.amount(),
                    tr(it.stacks() ? "cond.stacks" : "cond.items_unit"),
                    it.item().isEmpty() ? tr("filter.any") : bh.itemName(it.item()));
            case StopCondition.Fluid fl -> tr("cond.fluid.short", fl.op().symbol, fl.buckets(),
                    fl.fluid().isEmpty() ? tr("filter.any") : bh.itemName(fl.fluid()));
            case StopCondition.Link l  -> tr(l.powered()
                    ? "cond.link.short_on" : "cond.link.short_off");
            case StopCondition.TimeOfDay t -> tr("cond.time_of_day.short",
                    String.format(Locale.ROOT, "%d:%02d", t.hour(), t.minute()),
                    tr("cond.time_of_day.every." + t.rotation()));
            case StopCondition.Players p -> tr(p.orMore() ? "cond.players.short_or_more"
                    : "cond.players.short", p.count());
            case StopCondition.Powered p -> tr("cond.powered.short");
            case StopCondition.Docked d -> tr("cond.docked.short");
        };
    }

    /**
     * Worked example: 45 gives seconds only, 120 gives 2 min, and 90 gives 1 min 30 s.
     */
    String seconds(long s) {
        if (s < 60) return tr("time.s", s);
        long m = s / 60, rem = s % 60;
        return rem == 0 ? tr("time.min", m)
                : tr("time.min_s", m, rem);
    }

    /**
     * Whole numbers drop the decimal when within 0.05 of an integer. Worked example: 8.0 and 7.96
     * both give "8", while 7.5 gives "7.5".
     */
    static String fmt(double d) {
        return Math.abs(d - Math.rint(d)) < 0.05
                ? String.format(Locale.ROOT, "%.0f", d)
                : String.format(Locale.ROOT, "%.1f", d);
    }
}
