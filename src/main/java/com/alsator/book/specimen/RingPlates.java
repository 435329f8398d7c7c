/*
 * Builds the two plates of the wire tension chapter and the callouts laid over them. panels()
 * turns the ring figure's spans into ring panels whose angles follow each span's on-page
 * direction, and wrenchView() builds the wrench panel from the span chosen in the wrench figure.
 * drawRing and drawWrench hand these to WireRing and WrenchPanel. print() lists the boxes the
 * drawn elements fill, measured on MEASURE, and anatomy() anchors callout candidates on those
 * boxes and lets Callouts.cleanest choose among them. All text passes through t(); installing a
 * new text function clears the cached anatomy so callouts are measured again against the new
 * strings.
 */
package com.alsator.book.specimen;

import com.alsator.book.layout.Callouts;
import com.alsator.book.scene.BlockFigure;
import com.alsator.book.scene.BlockView;
import com.alsator.book.scene.FigureWorld;
import com.alsator.book.scene.WireFigures;
import com.alsator.client.wire.WireCanvas;
import com.alsator.client.wire.WireRing;
import com.alsator.client.wire.WireRingLayout;
import com.alsator.client.wire.WrenchPanel;
import com.alsator.power.WireTension;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The two plates of the Wire Tension chapter, drawn through the same routines the in-game tools use,
 * together with the callout anatomy laid over them.
 *
 * <pre>
 *               ring  .  the link ring with one panel per span
 *             wrench  .  the wrench panel
 * </pre>
 *
 * <p>Every box the callouts point at is measured with {@link #MEASURE}, the canvas that measures text
 * the way the drawing does. The translated text comes from the function installed through
 * {@link #useText}, or from the bundled {@code en_us} lang by default.</p>
 */
public final class RingPlates {
    /**
     * Plate ids, used as the keys of the anatomy cache and to pick each plate's figure.
     */
    public static final String RING = "wire_tension.ring";
    public static final String WRENCH = "wire_tension.wrench";

    private RingPlates() {
    }

    public static final List<String> IDS = List.of(RING, WRENCH);

    public static boolean isPlate(String id) {
        return IDS.contains(id);
    }

    /**
     * Each plate's shape is a figure in {@link WireFigures}; {@link #width} and {@link #height} read
     * from the figure {@link #world} returns.
     */
    public static BlockFigure world(String id) {
        // Any id other than WRENCH, including null or an unknown id, gets the ring figure, so
        // width, height and print never fail on a bad id and quietly describe the ring instead.
        return WRENCH.equals(id) ? WireFigures.WRENCH_WORLD : WireFigures.RING_WORLD;
    }

    public static int width(String id) {
        return world(id).width();
    }

    public static int height(String id) {
        return world(id).height();
    }

    /**
     * The translation lookup the plates use, keyed by lang key; it defaults to the bundled
     * {@code en_us} lang. Anatomy is cached for the lookup in use and cleared when it changes.
     */
    private static java.util.function.Function<String, String> text = RingPlates::enUs;
    /**
     * Anatomy per plate id, filled lazily by anatomy() and only read or changed while holding the
     * class lock.
     */
    private static final java.util.Map<String, SpecimenAnatomy> ANATOMY = new java.util.HashMap<>();
    /**
     * Stays null until the first lookup. After that it is never null again, even when loading
     * fails, so the file is read at most once.
     */
    private static java.util.Map<String, String> enUs;
    /**
     * Index into the wrench figure's span list, so that figure needs at least two spans or
     * spans.get throws.
     */
    public static final int WRENCH_PICK = 1;
    static final int WRENCH_FOOT = 8;
    public static final int CROSSHAIR = 15;

    /**
     * A null function is ignored, and so is the function already installed, which keeps the cache.
     * The check compares identity, so a different function object with the same behaviour still
     * clears every cached anatomy.
     */
    public static synchronized void useText(java.util.function.Function<String, String> text) {
        if (text == null || text == RingPlates.text) return;
        RingPlates.text = text;
        ANATOMY.clear();
    }

    /** Returns to the bundled English text. */
    public static synchronized void useDefaultText() {
        text = RingPlates::enUs;
        ANATOMY.clear();
    }

    /**
     * Synchronized so the lazy load runs once under the class lock. A key with no entry comes back
     * as the key itself, so missing translations show their lang keys rather than failing.
     */
    private static synchronized String enUs(String key) {
        if (enUs == null) {
            enUs = new java.util.HashMap<>();
            try (java.io.InputStream in = RingPlates.class
                    .getResourceAsStream("/assets/create_stats/lang/en_us.json")) {
                if (in != null) {
                    com.google.gson.JsonObject json = com.google.gson.JsonParser
                            .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    // A value that is not a JSON string makes getAsString throw a
                    // RuntimeException, which is caught below. The entries read before it stay in
                    // the map, and the rest are missing.
                    for (String name : json.keySet()) enUs.put(name, json.get(name).getAsString());
                }
            } catch (java.io.IOException | RuntimeException ignored) {
                // A missing or unreadable lang file leaves keys untranslated.
            }
        }
        return enUs.getOrDefault(key, key);
    }

    /**
     * With no arguments the text is returned as is, so a literal '%' needs no escaping. With
     * arguments it is formatted under Locale.ROOT, so numbers don't change with the default
     * locale. A translation whose placeholders don't fit the arguments makes String.format throw.
     */
    static String t(String key, Object... args) {
        String s = text.apply(key);
        return args.length == 0 ? s : String.format(java.util.Locale.ROOT, s, args);
    }

    /** The ring panels, one per span, at angles taken from the spans and spread apart. */
    public static List<WireRing.Panel> panels() {
        // Recomputed on every call; neither the panels nor their angles are cached.
        BlockFigure world = WireFigures.RING_WORLD;
        FigureWorld chamber = FigureWorld.of(world);
        BlockView view = world.view();
        List<BlockFigure.Tie> wires = chamber.spans();
        double[] points = new double[wires.size()];
        for (int i = 0; i < wires.size(); i++) {
            BlockFigure.Tie wire = wires.get(i);
            Vec3 a = chamber.terminalPoint(new BlockPos(wire.from()[0], wire.from()[1], wire.from()[2]));
            Vec3 b = chamber.terminalPoint(new BlockPos(wire.to()[0], wire.to()[1], wire.to()[2]));
            // The span's direction in view space, with "up" up the page.
            double[] facing = view.turn(b.x - a.x, b.y - a.y, b.z - a.z);
            // Gives radians in (-π, π] with 0 pointing along +x. For example facing (1, 0, …)
            // gives 0, and facing[1] = 1 gives -π/2 because of the negation.
            points[i] = Math.atan2(-facing[1], facing[0]);
        }
        // Keep neighbouring panels at least the minimum gap apart.
        double[] angles = WireRingLayout.spread(points, WireRing.MIN_GAP);
        List<WireRing.Panel> out = new ArrayList<>();
        for (int i = 0; i < wires.size(); i++) {
            BlockFigure.Tie wire = wires.get(i);
            // Each panel takes the span's strand colour, its translated level name, the formatted
            // span text, the tension's ordinal out of the number of tension values, and its spread
            // angle.
            out.add(new WireRing.Panel(wire.tier().strandA(), t(WireRing.levelKey(wire.tension())),
                    t("create_stats.wire_tension.span", WireRing.spanArgs(chamber.spanLength(wire), wire.tension())),
                    wire.tension().ordinal(), WireTension.values().length, angles[i]));
        }
        return out;
    }

    public static String all() {
        return t("create_stats.wire_tension.all");
    }

    public static String hubSub() {
        // The shared level when every span agrees, otherwise (or with no spans) "mixed".
        com.alsator.power.WireTension lit = null;
        for (BlockFigure.Tie wire : FigureWorld.of(WireFigures.RING_WORLD).spans()) {
            if (lit == null) lit = wire.tension();
            else if (lit != wire.tension()) return t("create_stats.wire_tension.mixed");
        }
        // When no span is seen, lit stays null and the same "mixed" text as disagreement is
        // returned. Identity comparison is enough because WireTension values are enums.
        return lit == null ? t("create_stats.wire_tension.mixed") : t(WireRing.levelKey(lit));
    }

    public static String hint() {
        return t("create_stats.wire_tension.hint");
    }

    public static WrenchPanel.View wrenchView() {
        BlockFigure world = WireFigures.WRENCH_WORLD;
        FigureWorld chamber = FigureWorld.of(world);
        List<BlockFigure.Tie> spans = chamber.spans();
        // One tab per span, in the figure's span order.
        List<int[]> tabs = new ArrayList<>();
        for (BlockFigure.Tie span : spans) tabs.add(span.tier().strandA());
        // The panel shows the span at WRENCH_PICK.
        BlockFigure.Tie render = spans.get(WRENCH_PICK);
        WireTension level = render.tension();
        return new WrenchPanel.View(tabs, 1, t("create_stats.wire_tension.all"), t(WireRing.levelKey(level)),
                render.tier().strandA(), level.ordinal(),
                com.alsator.power.WireTension.values().length, t("create_stats.wire_tension.span",
                        WireRing.spanArgs(chamber.spanLength(render), level)),
                t("create_stats.wire_tension.wrench_hint"));
    }

    /**
     * Where the panel hangs: centred across the wrench plate, its bottom {@code WRENCH_FOOT} pixels
     * above the plate's bottom edge.
     */
    public static int[] wrenchAt(WireCanvas g) {
        WrenchPanel.View view = wrenchView();
        // Worked example: a plate 200 wide and 150 high with a 120×60 panel gives x = 40 and y =
        // 150 − 8 − 60 = 82. Integer division puts an odd leftover pixel on the right, and a panel
        // wider than the plate gets a negative x.
        int[] size = WrenchPanel.size(g, view);
        int x = (width(WRENCH) - size[0]) / 2;
        int y = height(WRENCH) - WRENCH_FOOT - size[1];
        return new int[] {x, y};
    }

    /** A copy of the wrench plate's point of aim. */
    public static int[] aim() {
        // The clone means a caller that changes the returned array leaves the shared
        // WireFigures.WRENCH_AIM untouched.
        return WireFigures.WRENCH_AIM.clone();
    }

    // ---- drawing -----------------------------------------------------------------

    /**
     * The panel the ring shows lit while nothing is aimed at: the one holding the anchor of the
     * "panel" callout, or -1 if none does.
     */
    public static int resting() {
        // Builds the ring anatomy, or takes the cached one, and returns the first panel whose box
        // holds the "panel" callout's anchor. The box test is half-open, so a point on the right
        // or bottom edge lies outside. Without a "panel" control the result is -1.
        List<WireRing.Panel> panels = panels();
        WireRing.Frame frame = WireRing.Frame.of(width(RING), height(RING));
        SpecimenAnatomy.Hot report = anatomy(RING).control("panel");
        for (int i = 0; i < panels.size(); i++) {
            int[] box = WireRing.panelBox(MEASURE, frame, panels.get(i));
            if (report != null && report.anchorX() >= box[0] && report.anchorX() < box[0] + box[2]
                    && report.anchorY() >= box[1] && report.anchorY() < box[1] + box[3]) return i;
        }
        return -1;
    }

    /**
     * Draws the ring, lit as if aimed at {@code (aimX, aimY)} in ring space; a point off the ring
     * leaves it at rest.
     */
    public static void drawRing(WireCanvas g, int aimX, int aimY) {
        WireRing.Frame frame = WireRing.Frame.of(width(RING), height(RING));
        List<WireRing.Panel> panels = panels();
        // A point off the ring falls back to the resting panel.
        boolean live = aimX >= 0 && aimY >= 0 && aimX < width(RING) && aimY < height(RING);
        int aimIndex = live ? WireRing.pick(frame, panels, aimX - frame.cx(), aimY - frame.cy())
                : resting();
        // aimIndex may be -1 when resting() finds no panel, and it is passed on unchanged.
        WireRing.draw(g, frame, panels, all(), hubSub(), hint(), aimIndex);
    }

    /** Draws the wrench panel where {@link #wrenchAt} places it. */
    public static void drawWrench(WireCanvas g) {
        int[] at = wrenchAt(g);
        WrenchPanel.draw(g, wrenchView(), at[0], at[1]);
    }

    // ---- anatomy -----------------------------------------------------------------

    /** The canvas the layout is measured against: vanilla glyph widths, nothing drawn. */
    static final WireCanvas MEASURE = new WireCanvas() {
        @Override
        public void fill(int x, int y, int w, int h, int color) {
        }

        @Override
        public void text(String s, int x, int y, int color) {
        }

        @Override
        public int width(String s) {
            return VanillaFont.width(s);
        }
    };
    private static final int MARGIN = 0;

    public static synchronized SpecimenAnatomy anatomy(String id) {
        // Only WRENCH builds the wrench anatomy; any other key builds and caches a ring anatomy
        // under that key. The builders run inside HashMap.computeIfAbsent, so they must not call
        // anatomy() again, because changing the map from inside the mapping function throws
        // ConcurrentModificationException.
        return ANATOMY.computeIfAbsent(id, key -> WRENCH.equals(key) ? wrenchAnatomy() : ringAnatomy());
    }

    /** The boxes the plate's drawn elements occupy. */
    public static List<int[]> print(String id) {
        // Recomputed on every call, unlike anatomy().
        return WRENCH.equals(id) ? wrenchPrint() : ringPrint();
    }

    /**
     * part and at differ only in the last flag they pass to Hot. Both clamp width and height to at
     * least 1, so an empty box still gives a one-pixel hotspot.
     */
    private static SpecimenAnatomy.Hot part(String name, int[] box, int x, int y) {
        return new SpecimenAnatomy.Hot(name, box[0], box[1],
                Math.max(1, box[2]), Math.max(1, box[3]), x, y, false);
    }

    private static SpecimenAnatomy.Hot at(String name, int[] box, int x, int y) {
        return new SpecimenAnatomy.Hot(name, box[0], box[1],
                Math.max(1, box[2]), Math.max(1, box[3]), x, y, true);
    }

    /**
     * A square of side 2·radius+1 centred on (x, y); for example radius 2 at (10, 10) gives {8, 8,
     * 5, 5}.
     */
    private static int[] around(int x, int y, int radius) {
        return new int[] {x - radius, y - radius, 2 * radius + 1, 2 * radius + 1};
    }

    /** Each panel followed by its parts, then the hub and the hint. */
    static List<int[]> ringPrint() {
        WireRing.Frame frame = WireRing.Frame.of(width(RING), height(RING));
        List<int[]> boxes = new ArrayList<>();
        for (WireRing.Panel panel : panels()) {
            int[] box = WireRing.panelBox(MEASURE, frame, panel);
            boxes.add(box);
            boxes.add(WireRing.swatchBox(box));
            boxes.add(WireRing.levelBox(MEASURE, box, panel.level()));
            boxes.add(WireRing.spanBox(MEASURE, box, panel.span()));
            boxes.add(WireRing.pipsBox(box, panel.pips()));
        }
        boxes.add(WireRing.hubBox(MEASURE, frame, all(), hubSub()));
        boxes.add(WireRing.hintBox(MEASURE, frame, hint()));
        return boxes;
    }

    private static SpecimenAnatomy ringAnatomy() {
        int width = width(RING), height = height(RING);
        WireRing.Frame frame = WireRing.Frame.of(width, height);
        List<WireRing.Panel> panels = panels();
        List<int[]> chrome = ringPrint();
        // Panels farthest from the centre line first.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < panels.size(); i++) order.add(i);
        List<int[]> boxes = new ArrayList<>();
        for (WireRing.Panel panel : panels) boxes.add(WireRing.panelBox(MEASURE, frame, panel));
        // Sorts by how far each box centre (left edge plus half the width, rounded down) lies from
        // frame.cx, largest first. With cx = 100, centres at 40 and 130 lie 60 and 30 away, so the
        // panel at 40 comes first. List.sort is stable, so ties keep panel order.
        order.sort((a, b) -> Integer.compare(
                Math.abs(boxes.get(b)[0] + boxes.get(b)[2] / 2 - frame.cx()),
                Math.abs(boxes.get(a)[0] + boxes.get(a)[2] / 2 - frame.cx())));

        List<Callouts.Choice> choices = new ArrayList<>();
        int[] hub = WireRing.hubBox(MEASURE, frame, all(), hubSub());
        // r is the hub's last column, b its last row, and t sits 14 pixels below its top. The hub
        // therefore offers right and left anchors at three heights, right first.
        int r = hub[0] + hub[2] - 1, t = hub[1] + 14, b = hub[1] + hub[3] - 1;
        choices.add(new Callouts.Choice("hub", List.of(
                at("hub", hub, r, t), at("hub", hub, hub[0], t),
                at("hub", hub, r, hub[1]), at("hub", hub, hub[0], hub[1]),
                at("hub", hub, r, b), at("hub", hub, hub[0], b))));
        List<SpecimenAnatomy.Hot> panel = new ArrayList<>(), swatch = new ArrayList<>();
        List<SpecimenAnatomy.Hot> level = new ArrayList<>(), span = new ArrayList<>();
        List<SpecimenAnatomy.Hot> pips = new ArrayList<>(), spoke = new ArrayList<>();
        for (int which : order) {
            WireRing.Panel p = panels.get(which);
            int[] box = boxes.get(which);
            // Compares the box centre with half the plate width, not with frame.cx as the sort
            // above does.
            boolean lean = box[0] + box[2] / 2 < width / 2;
            // Only the corners on the same side of the plate as the panel itself.
            for (int[] corner : new int[][] {
                    {box[0], box[1]}, {box[0] + box[2] - 1, box[1]},
                    {box[0], box[1] + box[3] - 1}, {box[0] + box[2] - 1, box[1] + box[3] - 1}}) {
                boolean left = corner[0] < width / 2;
                if (left == lean) panel.add(at("panel", box, corner[0], corner[1]));
            }
            int[] sw = WireRing.swatchBox(box), lv = WireRing.levelBox(MEASURE, box, p.level());
            int[] sp = WireRing.spanBox(MEASURE, box, p.span()), pp = WireRing.pipsBox(box, p.pips());
            // Panels on the left anchor at their left edge, the others just right of each part.
            if (lean) {
                swatch.add(at("swatch", sw, box[0] + 0, sw[1] + 3));
                span.add(at("span", sp, box[0] + 0, sp[1] + 3));
                pips.add(at("pips", pp, box[0] + 0, pp[1] + 1));
            } else {
                span.add(at("span", sp, sp[0] + sp[2] + 2, sp[1] + 3));
                pips.add(at("pips", pp, pp[0] + pp[2] + 2, pp[1] + 1));
            }
            level.add(at("level", lv, lv[0] + lv[2] + 2, lv[1] + 3));
            // Up to three dots along each panel's spoke, clear of the chrome.
            int[][] dots = WireRing.dots(frame, p.angle());
            for (int i = 0; i < dots.length; i++) {
                int[] dot = dots[i];
                if (near(chrome, dot[0], dot[1], 3)) continue;
                // For n dots this keeps indices n/3, n/2 and 2n/3 in integer division. With n = 9
                // that is 3, 4 and 6; with n = 2 it is 0 and 1; with n = 1 only 0. A dot within 3
                // pixels of chrome is dropped and no other dot takes its place.
                if (i == dots.length / 2 || i == dots.length / 3 || i == 2 * dots.length / 3)
                    spoke.add(at("spoke", around(dot[0], dot[1], 2), dot[0], dot[1]));
            }
        }
        if (swatch.isEmpty()) {
            // No panel on the left: fall back to the first panel's swatch.
            int[] s = WireRing.swatchBox(boxes.get(order.get(0)));
            // The fallback uses part rather than at and anchors 3 pixels inside the swatch of the
            // panel farthest from the centre line.
            swatch.add(part("swatch", s, s[0] + 3, s[1] + 3));
        }
        choices.add(new Callouts.Choice("panel", panel));
        choices.add(new Callouts.Choice("swatch", swatch));
        choices.add(new Callouts.Choice("level", level));
        choices.add(new Callouts.Choice("span", span));
        choices.add(new Callouts.Choice("pips", pips));
        choices.add(new Callouts.Choice("spoke", spoke));
        int[] hint = WireRing.hintBox(MEASURE, frame, hint());
        // The hint offers an anchor 2 pixels past its right edge first, then one 3 pixels before
        // its left edge.
        choices.add(new Callouts.Choice("hint", List.of(
                at("hint", hint, hint[0] + hint[2] + 2, hint[1] + 3),
                at("hint", hint, hint[0] - 3, hint[1] + 3))));
        choices.add(new Callouts.Choice("wire", wirePlaces(frame)));
        // The ring's drawn boxes are the chrome passed to Callouts.cleanest, along with every
        // candidate list in the order it was added.
        return Callouts.cleanest(RING, width, height, SpecimenAnatomy.Kind.OVERLAY, choices, chrome);
    }

    /**
     * Two places on each span's projected wire, a quarter and half way through its samples that lie
     * inside the frame and clear of the chrome.
     */
    static List<SpecimenAnatomy.Hot> wirePlaces(WireRing.Frame frame) {
        BlockFigure world = WireFigures.RING_WORLD;
        FigureWorld chamber = FigureWorld.of(world);
        BlockView view = world.view();
        List<int[]> chrome = ringPrint();
        List<SpecimenAnatomy.Hot> out = new ArrayList<>();
        for (BlockFigure.Tie wire : chamber.spans()) {
            // Four samples per segment of the strand as drawn.
            List<Vec3> pose = chamber.spanPoints(wire);
            List<int[]> free = new ArrayList<>();
            for (int i = 0; i + 1 < pose.size(); i++) {
                for (int step = 0; step < 4; step++) {
                    Vec3 a = pose.get(i), b = pose.get(i + 1);
                    double f = step / 4.0;
                    double[] p = view.project(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f,
                            a.z + (b.z - a.z) * f);
                    int px = (int) Math.round(p[0]), py = (int) Math.round(p[1]);
                    if (px < 6 || py < 6 || px >= frame.width() - 6 || py >= frame.height() - 6) continue;
                    if (!near(chrome, px, py, 4)) free.add(new int[] {px, py});
                }
            }
            // A span with no free sample adds nothing, and the method throws only when every span
            // comes up empty.
            if (free.isEmpty()) continue;
            int[][] picks = {free.get(Math.min(free.size() - 1, free.size() / 4)),
                    free.get(Math.min(free.size() - 1, free.size() / 2))};
            for (int[] at : picks)
                out.add(at("wire", around(at[0], at[1], 2), at[0], at[1]));
        }
        if (out.isEmpty()) throw new IllegalStateException("no wire shows round the ring");
        return out;
    }

    private static boolean near(List<int[]> boxes, int x, int y, int pad) {
        for (int[] b : boxes)
            if (x >= b[0] - pad && x < b[0] + b[2] + pad && y >= b[1] - pad && y < b[1] + b[3] + pad) return true;
        return false;
    }

    /** The whole panel, then its parts, then the box round the point of aim. */
    static List<int[]> wrenchPrint() {
        WrenchPanel.View view = wrenchView();
        // wrenchAt rebuilds the view and is measured on MEASURE, so these positions match the ones
        // the callouts use.
        int[] at = wrenchAt(MEASURE);
        int[] size = WrenchPanel.size(MEASURE, view);
        int x = at[0], y = at[1], w = size[0], h = size[1];
        List<int[]> boxes = new ArrayList<>();
        boxes.add(new int[] {x, y, w, h});
        boxes.add(WrenchPanel.allTabBox(MEASURE, view, x, y));
        for (int i = 0; i < view.tabs().size(); i++) boxes.add(WrenchPanel.wireTabBox(MEASURE, view, x, y, i));
        boxes.add(WrenchPanel.levelBox(MEASURE, view, x, y));
        if (view.swatch() != null) boxes.add(WrenchPanel.swatchBox(view, x, y));
        boxes.add(WrenchPanel.pipsBox(view, x, y, w));
        boxes.add(WrenchPanel.detailBox(MEASURE, view, x, y));
        boxes.add(WrenchPanel.hintBox(MEASURE, view, x, y));
        int[] aimAt = aim();
        boxes.add(around(aimAt[0], aimAt[1], 7));
        return boxes;
    }

    private static SpecimenAnatomy wrenchAnatomy() {
        WrenchPanel.View view = wrenchView();
        int[] at = wrenchAt(MEASURE);
        int[] size = WrenchPanel.size(MEASURE, view);
        int x = at[0], y = at[1], w = size[0];

        List<Callouts.Choice> choices = new ArrayList<>();
        // Anchors just right or left of the point of aim.
        int[] aimAt = aim();
        // The aim box has radius 7, and its anchors sit 6 pixels right and then 6 pixels left of
        // the point, both inside the box.
        int[] aim = around(aimAt[0], aimAt[1], 7);
        choices.add(new Callouts.Choice("aim", List.of(
                at("aim", aim, aimAt[0] + 6, aimAt[1]), at("aim", aim, aimAt[0] - 6, aimAt[1]))));

        int[] all = WrenchPanel.allTabBox(MEASURE, view, x, y);
        choices.add(new Callouts.Choice("all", List.of(
                at("all", all, all[0], all[1] + 5),
                at("all", all, all[0], all[1]), at("all", all, all[0] + all[2] / 2, all[1]))));
        // The wire tabs from last to first, each at its right edge and its top.
        List<SpecimenAnatomy.Hot> tabs = new ArrayList<>();
        // Going from the last tab to the first, each tab offers its right edge 5 pixels down and
        // then the middle of its top edge.
        for (int i = view.tabs().size() - 1; i >= 0; i--) {
            int[] b = WrenchPanel.wireTabBox(MEASURE, view, x, y, i);
            tabs.add(at("tab", b, b[0] + b[2] - 1, b[1] + 5));
            tabs.add(at("tab", b, b[0] + b[2] / 2, b[1]));
        }
        choices.add(new Callouts.Choice("tab", tabs));
        // With a swatch, the level callout covers the swatch and the level name together.
        int[] sw = WrenchPanel.swatchBox(view, x, y);
        int[] lv = WrenchPanel.levelBox(MEASURE, view, x, y);
        // With a swatch, the level box runs from the swatch's left edge to the level's right edge
        // at the level's top, with height fixed at 8. For example sw[0] = 20, lv[0] = 30 and lv[2]
        // = 40 give a width of 50.
        int[] level = sw == null ? lv : new int[] {sw[0], lv[1], lv[0] + lv[2] - sw[0], 8};
        choices.add(new Callouts.Choice("level", List.of(
                at("level", level, x + 0, lv[1] + 3),
                at("level", level, lv[0] + lv[2] + 2, lv[1] + 3))));
        int[] pp = WrenchPanel.pipsBox(view, x, y, w);
        choices.add(new Callouts.Choice("pips", List.of(
                at("pips", pp, pp[0] + pp[2] + 2, pp[1] + 1))));
        int[] span = WrenchPanel.detailBox(MEASURE, view, x, y);
        choices.add(new Callouts.Choice("detail", List.of(
                at("detail", span, x + 0, span[1] + 3),
                at("detail", span, span[0] + span[2] + 2, span[1] + 3))));
        int[] hint = WrenchPanel.hintBox(MEASURE, view, x, y);
        choices.add(new Callouts.Choice("hint", List.of(
                at("hint", hint, hint[0] + hint[2] + 2, hint[1] + 3),
                at("hint", hint, x + 0, hint[1] + 3))));
        // The obstacles passed here are wrenchPrint's boxes, which rebuild the view and position
        // each time, so they include the aim box and every tab.
        return Callouts.cleanest(WRENCH, width(WRENCH), height(WRENCH), SpecimenAnatomy.Kind.OVERLAY, choices, wrenchPrint());
    }

}
