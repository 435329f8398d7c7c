/*
 * Draws a top-down plan of the craft from the console's current snapshot into a rectangle of the
 * console canvas, or a short wrapped message when there is nothing to show. `draw` builds a fresh
 * instance per call. `plan` runs `fitScale` first because `px` and `py` read the scale and anchors
 * it sets. It then draws the craft's wheel box, pivot and axles, the other bodies and ties, the
 * centre of mass, every part glyph and the console marker. Every glyph adds its screen rectangle
 * to `taken`, and labels queued along the way are flushed last so they can only land in space
 * nothing else claimed.
 */
package com.alsator.vccmk4.console;

import com.alsator.vccmk4.core.AxleRole;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.core.JetKind;
import com.alsator.vccmk4.core.JetMixer;
import com.alsator.vccmk4.core.Keymap;
import com.alsator.vccmk4.core.LinkKind;
import com.alsator.vccmk4.core.LinkSource;
import com.alsator.vccmk4.core.PartInput;
import com.alsator.vccmk4.core.SteerPreset;
import com.alsator.vccmk4.core.TrailerMode;
import com.alsator.vccmk4.network.Vcc4Snapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Top-down plan of the craft.
 *
 * <p>Lateral (left-right) is the horizontal axis, longitudinal (front-at-top) the
 * vertical. Wheels, governors, machines, swivels, links and jets are drawn as
 * small glyphs with tooltips, bodies as dotted boxes around their wheels, and
 * ties as lines between bodies.
 *
 * <h3>Labels that do not stack</h3>
 *
 * Part labels are deferred and drawn last, each against the candidate slots
 * around its part and only into one that lies inside the well and overlaps no
 * glyph or label already drawn. When every slot collides the label is not
 * drawn.
 */
final class BoardView {

    /**
     * Colours are packed ARGB ints with a fully opaque top byte.
     */
    private static final int WELL = 0xFF9C9C9C;
    private static final int TEXT_DIM = 0xFF404040;
    private static final int INK = 0xFF202020;
    private static final int DRIVE = 0xFF303030;
    private static final int GREY = 0xFF555555;
    private static final int MUTED = 0xFF8B8B8B;
    private static final int OPEN = 0xFFC6C6C6;
    private static final int RED = 0xFFA02814;
    private static final int FLAME = 0xFFC0392B;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private final Vcc4Console con;
    private final ConsoleCanvas c;
    private final ConsoleHost host;
    private final Vcc4Snapshot s;
    /**
     * The inner rectangle, already inset 3 px by draw; labels and the axle names are kept inside
     * it.
     */
    private final int x0, y0, x1, y1;

    /** Screen rectangles already drawn, for label collision rejection. */
    private final List<int[]> taken = new ArrayList<>();

    /** Deferred labels, drawn after every glyph so they sit on top. */
    private final List<Runnable> labels = new ArrayList<>();

    /**
     * Pixels per world unit plus the anchors px and py map from; all are set by fitScale and stay
     * zero until it runs.
     */
    private double scale;
    private double midLat, topLon, originY;
    private int midX;

    /**
     * Caches the canvas, host and snapshot once, so every glyph of this pass reads the same
     * snapshot.
     */
    private BoardView(Vcc4Console con, int x0, int y0, int x1, int y1) {
        this.con = con;
        this.c = con.canvas();
        this.host = con.host();
        this.s = con.snapshot();
        this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
    }

    /** Draws the board inside the rectangle, or a message when there is nothing to show. */
    static void draw(Vcc4Console con, int x0, int y0, int x1, int y1) {
        // The well is painted on the full rectangle before the emptiness test, so the message and
        // the plan share one background.
        con.well(x0, y0, x1 - x0, y1 - y0, WELL);
        Vcc4Snapshot s = con.snapshot();
        int ix0 = x0 + 3, iy0 = y0 + 3, ix1 = x1 - 3, iy1 = y1 - 3;
        String empty = null;
        // Off-craft wins over an empty craft; governors, bodies and ties are not counted, so a
        // craft with only those still shows the nothing-found message.
        if (!s.onCraft()) empty = con.tr("not_on_craft");
        else if (s.wheels().isEmpty() && s.jets().isEmpty() && s.swivels().isEmpty()
                && s.machines().isEmpty() && s.links().isEmpty())
            empty = con.tr("nothing_found");
        if (empty != null) {
            int ty = iy0 + 6;
            // Wrapped to the inner width less a 6 px margin each side, one line every 10 px.
            for (String line : con.wrap(empty, ix1 - ix0 - 12)) {
                con.canvas().text(line, ix0 + 6, ty, TEXT_DIM);
                ty += 10;
            }
            return;
        }
        // A new instance each call, so taken and labels always start empty and nothing carries
        // over between frames.
        new BoardView(con, ix0, iy0, ix1, iy1).plan();
    }

    /**
     * Maps lateral to screen x with midLat at midX and larger lateral to the right; with scale 20,
     * midLat 0 and midX 100, lateral 1.5 gives 130.
     */
    private int px(double lateral) { return (int) Math.round(midX + (lateral - midLat) * scale); }

    /**
     * Maps longitudinal to screen y with topLon at originY and larger values higher up; with
     * topLon 3, originY 40 and scale 20, lon 1 gives 80.
     */
    private int py(double lon) { return (int) Math.round(originY + (topLon - lon) * scale); }

    /** Fits the craft's extremes to the well, centred, with the front at the top. */
    private void fitScale() {
        // Bounds start at plus or minus 0.5, so each span is at least one unit and the divisions
        // below never divide by zero, even with no parts.
        double minLat = -0.5, maxLat = 0.5, minLon = -0.5, maxLon = 0.5;
        List<double[]> pts = new ArrayList<>();
        // The third entry is a margin in world units added on every side of that point, so glyphs
        // near the edge still fit; wheels get the widest.
        for (Vcc4Snapshot.Wheel w : s.wheels()) pts.add(new double[]{w.lateral(), w.longitudinal(), 1.0});
        for (Vcc4Snapshot.Jet j : s.jets()) pts.add(new double[]{j.lateral(), j.longitudinal(), 0.6});
        for (Vcc4Snapshot.Swivel g : s.swivels()) pts.add(new double[]{g.lateral(), g.longitudinal(), 0.6});
        for (Vcc4Snapshot.Governor g : s.governors()) pts.add(new double[]{g.lateral(), g.longitudinal(), 0.4});
        for (Vcc4Snapshot.Machine m : s.machines()) pts.add(new double[]{m.lateral(), m.longitudinal(), 0.6});
        for (Vcc4Snapshot.Link l : s.links()) pts.add(new double[]{l.lateral(), l.longitudinal(), 0.4});
        for (Vcc4Snapshot.Body b : s.bodies()) pts.add(new double[]{b.lateral(), b.longitudinal(), 0.4});
        for (Vcc4Snapshot.Tie r : s.ties()) {
            pts.add(new double[]{r.latA(), r.lonA(), 0.4});
            pts.add(new double[]{r.latB(), r.lonB(), 0.4});
        }
        // The centre of mass always counts, so its cross stays on the board.
        pts.add(new double[]{s.comLateral(), s.comLongitudinal(), 0.4});
        for (double[] p : pts) {
            minLat = Math.min(minLat, p[0] - p[2]);
            maxLat = Math.max(maxLat, p[0] + p[2]);
            minLon = Math.min(minLon, p[1] - p[2]);
            maxLon = Math.max(maxLon, p[1] + p[2]);
        }
        int pad = 26, top = 18, bottom = 10;
        // The tighter of the horizontal and vertical fits, kept in 3 to 40 px per unit; for a 300
        // by 200 inner well with lateral span 4 and longitudinal span 6 this is min(248/4, 172/6),
        // about 28.7.
        scale = Math.max(3, Math.min(40, Math.min(
                (x1 - x0 - 2.0 * pad) / (maxLat - minLat),
                (y1 - y0 - top - bottom) / (maxLon - minLon))));
        midLat = (minLat + maxLat) * 0.5;
        midX = (x0 + x1) / 2;
        // The front-most extreme maps to originY, so the front sits at the top.
        topLon = maxLon;
        // Centre the leftover vertical space so the craft sits in the middle
        // of the well.
        double spanPx = (maxLon - minLon) * scale;
        double avail = (y1 - y0) - top - bottom;
        // The offset is never negative, so a craft taller than the well when scale is held at its
        // floor of 3 starts at the top margin rather than above it.
        originY = y0 + top + Math.max(0, (avail - spanPx) * 0.5);
    }

    private void plan() {
        fitScale();
        // Wheel half-sizes follow the scale within fixed pixel limits; at scale 20 they are 5 wide
        // by 9 tall.
        int hubHalfW = clamp((int) Math.round(scale * 0.25), 2, 7);
        int hubHalfH = clamp((int) Math.round(scale * 0.45), 4, 14);

        // "front" marker: a small triangle pointing up, with its label beside it.
        int fx = (x0 + x1) / 2;
        // Row k spans from fx-k to fx+k inclusive, so five rows widen downward from a one-pixel
        // apex and the triangle points up.
        for (int k = 0; k < 5; k++)
            c.fill(fx - k, y0 + 2 + k, fx + k + 1, y0 + 3 + k, INK);
        String frontLabel = con.tr("front");
        c.text(frontLabel, fx + 7, y0 + 2, INK);
        // Reserved so no part label is placed over the marker or its text.
        taken.add(new int[]{fx - 5, y0, fx + 8 + host.width(frontLabel), y0 + 10});

        // Bounding box of the craft's own wheels (body 0).
        boolean any = false;
        // Sentinel extremes; any records whether body 0 has at least one wheel, since the
        // sentinels alone would give an inverted box.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (Vcc4Snapshot.Wheel w : s.wheels()) {
            if (w.body() != 0) continue;
            any = true;
            minLat = Math.min(minLat, w.lateral());
            maxLat = Math.max(maxLat, w.lateral());
            minLon = Math.min(minLon, w.longitudinal());
            maxLon = Math.max(maxLon, w.longitudinal());
        }
        if (any) {
            // Widened by the hub half-size so the wheel glyphs fall inside; right and bottom get
            // one more pixel because fill's far edges are exclusive, as the single-pixel fill(x,
            // y, x+1, y+1) shows.
            int bx0 = px(minLat) - hubHalfW - 3, bx1 = px(maxLat) + hubHalfW + 4;
            int by0 = py(maxLon) - hubHalfH - 3, by1 = py(minLon) + hubHalfH + 4;
            // Dark outline with a white inner line.
            outline(bx0, by0, bx1, by1, INK);
            // A white line one pixel inside the dark one gives a two-tone frame.
            outline(bx0 + 1, by0 + 1, bx1 - 1, by1 - 1, WHITE);

            // Dashed pivot line, only when an axle steers and the preset is
            // neither crab nor skid.
            SteerPreset pre = SteerPreset.byOrdinal(s.preset());
            boolean steering = false;
            // Roles hold enum ordinals; the scan sets steering when any axle has the STEER
            // ordinal.
            for (int a = 0; a < s.roles().length; a++)
                steering |= s.roles()[a] == AxleRole.STEER.ordinal();
            if (steering && pre != SteerPreset.CRAB && pre != SteerPreset.SKID) {
                int piv = py(pivot());
                // Dashes 2 px long every 4 px, reaching 6 px past each side of the box.
                for (int x = bx0 - 6; x < bx1 + 6; x += 4)
                    c.fill(x, piv, x + 2, piv + 1, INK);
                String pl = con.tr("pivot");
                int pw = host.width(pl);
                // The pivot label goes to the right of the box only when it fits inside the well;
                // it is not tested for collisions but does reserve its space.
                if (bx1 + 8 + pw <= x1) {
                    c.text(pl, bx1 + 8, piv - 4, INK);
                    taken.add(new int[]{bx1 + 7, piv - 5, bx1 + 9 + pw, piv + 5});
                }
            }

            // One bar per axle index, spanning the outermost body-0 wheels on that axle.
            for (int a = 0; a < s.axleZ().length; a++) {
                int y = py(s.axleZ()[a]);
                double al = Double.MAX_VALUE, ah = -Double.MAX_VALUE;
                for (Vcc4Snapshot.Wheel w : s.wheels()) {
                    if (w.axle() == a && w.body() == 0) {
                        al = Math.min(al, w.lateral());
                        ah = Math.max(ah, w.lateral());
                    }
                }
                // Only when a wheel was found; otherwise the sentinels leave al above ah, the bar
                // is skipped and the axle name is still tried.
                if (al <= ah) {
                    c.fill(px(al), y, px(ah), y + 2, INK);
                    taken.add(new int[]{px(al), y - 1, px(ah), y + 3});
                }
                // Axle names are drawn at once, not queued, so they claim space before any part
                // glyph or label; one is dropped when it would leave the well or hit something.
                String axleLabel = "A" + (a + 1);
                int w = host.width(axleLabel);
                int cx = bx0 - 4 - w;
                if (cx >= x0 && !collides(cx - 1, y - 5, cx + w + 1, y + 5)) {
                    c.text(axleLabel, cx, y - 4, INK);
                    taken.add(new int[]{cx - 1, y - 5, cx + w + 1, y + 5});
                }
            }
        }

        // Other bodies and the ties between them.
        for (Vcc4Snapshot.Body b : s.bodies()) body(b, hubHalfW, hubHalfH);
        // Ties are drawn after the body boxes, so their lines lie over the dotted edges.
        for (Vcc4Snapshot.Tie r : s.ties()) tie(r);

        // The centre of mass: dark when measured, grey when estimated.
        int kx = px(s.comLateral()), ky = py(s.comLongitudinal());
        // Measured mass is drawn dark, estimated mass grey.
        int km = s.comMeasured() ? INK : GREY;
        // A plus sign 9 px across through a 5 px square outline.
        c.fill(kx - 4, ky, kx + 5, ky + 1, km);
        c.fill(kx, ky - 4, kx + 1, ky + 5, km);
        outline(kx - 2, ky - 2, kx + 3, ky + 3, km);
        taken.add(new int[]{kx - 4, ky - 4, kx + 5, ky + 5});
        List<String> ktip = new ArrayList<>();
        ktip.add(con.tr("com"));
        ktip.add(con.tr(s.comMeasured() ? "com.measured" : "com.estimated"));
        // The centre of mass has a tooltip but no click action.
        con.hit(kx - 4, ky - 4, 9, 9, null, null, ktip);

        // Glyph order decides overdraw, so jets end up on top of wheels; every glyph reserves its
        // rectangle before any queued label runs.
        for (int i = 0; i < s.wheels().size(); i++) wheel(i, hubHalfW, hubHalfH);
        for (int i = 0; i < s.governors().size(); i++) governor(i);
        for (int i = 0; i < s.machines().size(); i++) machine(i);
        for (int i = 0; i < s.swivels().size(); i++) swivel(i);
        for (int i = 0; i < s.links().size(); i++) link(i);
        for (int i = 0; i < s.jets().size(); i++) jet(i);

        // The console itself: a white square in a black frame at the origin.
        int cx = px(0), cy = py(0);
        // Drawn after the parts so the origin marker is never hidden by them.
        c.fill(cx - 2, cy - 2, cx + 3, cy + 3, BLACK);
        c.fill(cx - 1, cy - 1, cx + 2, cy + 2, WHITE);
        taken.add(new int[]{cx - 2, cy - 2, cx + 3, cy + 3});
        con.hit(cx - 3, cy - 3, 7, 7, null, null, List.of(con.tr("console_here")));

        // Now the queued labels, each into whatever free slot it finds.
        for (Runnable r : labels) r.run();
    }

    /**
     * Longitudinal position the steered presets turn about: the mean of the
     * fixed axles, or the middle of the first and last axle when none is fixed.
     */
    private double pivot() {
        // Only axles that also have a role entry are tested; with axleZ {2, 0, -2} and roles
        // {STEER, FIXED, FIXED} the result is (0 + -2) / 2 = -1.
        double sum = 0; int n = 0;
        for (int a = 0; a < s.axleZ().length; a++)
            if (a < s.roles().length && s.roles()[a] == AxleRole.FIXED.ordinal()) {
                sum += s.axleZ()[a]; n++;
            }
        if (n > 0) return sum / n;
        // With no fixed axle, axleZ {2, 0, -2} gives (2 + -2) / 2 = 0; with no axles at all the
        // result is 0.
        return s.axleZ().length == 0 ? 0 : (s.axleZ()[0] + s.axleZ()[s.axleZ().length - 1]) * 0.5;
    }

    /**
     * A part is focused when its kind and its index in the snapshot list appear in the console's
     * focus set.
     */
    private boolean lit(PartIndex.Kind kind, int index) {
        return con.focus().contains(new PartIndex.Ref(kind, index));
    }

    /**
     * A body other than the craft: an origin dot and, when it has wheels, a
     * dotted box around them, grey for a foreign body. Its label is deferred.
     */
    private void body(Vcc4Snapshot.Body b, int hubHalfW, int hubHalfH) {
        // The same sentinel bounding as the craft's box, over this body's wheels only.
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        boolean any = false;
        for (Vcc4Snapshot.Wheel w : s.wheels()) {
            if (w.body() != b.index()) continue;
            any = true;
            minLat = Math.min(minLat, w.lateral());
            maxLat = Math.max(maxLat, w.lateral());
            minLon = Math.min(minLon, w.longitudinal());
            maxLon = Math.max(maxLon, w.longitudinal());
        }
        // Foreign bodies are drawn grey throughout, dot, box and label alike.
        int ink = b.foreign() ? GREY : INK;
        int ox = px(b.lateral()), oy = py(b.longitudinal());
        c.fill(ox - 1, oy - 1, ox + 2, oy + 2, ink);
        // The reserved rectangle is one pixel wider than the 3 by 3 dot on every side.
        taken.add(new int[]{ox - 2, oy - 2, ox + 3, oy + 3});
        List<String> tip = new ArrayList<>();
        // Bodies are named by index plus one, so index 0 would be B1.
        tip.add(con.tr("tip.body", "B" + (b.index() + 1)));
        tip.add(con.trailerWhat(b));
        tip.add(con.linkText(b));
        // The mode hint is built from the trailer mode's key and appears only for bodies that take
        // a mode.
        if (b.takesMode()) tip.add(con.tr("body.mode_hint",
                con.tr("trailermode." + TrailerMode.byOrdinal(b.mode()).key())));
        if (!b.placed()) tip.add(con.tr("body.unplaced.hint"));
        // Clicking opens the trailers page for a mode-taking body and the parts page otherwise.
        con.hit(ox - 3, oy - 3, 7, 7,
                () -> con.setPage(b.takesMode() ? Vcc4Console.Page.TRAILERS : Vcc4Console.Page.PARTS),
                null, tip);
        String lab = "B" + (b.index() + 1);
        if (!any) {
            // No wheels to box it: label the dot alone.
            label(lab, ox, oy, 3, ink, false);
            return;
        }
        int bx0 = px(minLat) - hubHalfW - 3, bx1 = px(maxLat) + hubHalfW + 4;
        int by0 = py(maxLon) - hubHalfH - 3, by1 = py(minLon) + hubHalfH + 4;
        // The box uses the same widening as the craft's box, so their edges line up at the same
        // scale.
        dotted(bx0, by0, bx1, by1, ink);
        // Deferred label, tried at the four corners of the box.
        labels.add(() -> {
            int w = host.width(lab);
            // Slots in order: right of the bottom edge, left of the bottom edge, right of the top
            // edge, left of the top edge; the first that fits wins.
            for (int[] s2 : new int[][]{
                    {bx1 + 3, by1 - 9}, {bx0 - 3 - w, by1 - 9},
                    {bx1 + 3, by0}, {bx0 - 3 - w, by0}}) {
                int cx = s2[0], cy = s2[1];
                // Text is taken as 8 px tall and padded by one pixel for the test; when all four
                // slots fail the body goes unlabelled.
                if (cx >= x0 && cy >= y0 && cx + w <= x1 && cy + 8 <= y1
                        && !collides(cx - 1, cy - 1, cx + w + 1, cy + 9)) {
                    c.text(lab, cx, cy, ink);
                    taken.add(new int[]{cx - 1, cy - 1, cx + w + 1, cy + 9});
                    return;
                }
            }
        });
    }

    /**
     * One tie, drawn by its {@link LinkKind}'s style: a zigzag, a bar or a
     * line; a line whose gap reading is below -0.15 is drawn dashed grey, and
     * nothing is drawn for the NONE style. A tie to the ground ends in a cross.
     */
    private void tie(Vcc4Snapshot.Tie r) {
        int ax = px(r.latA()), ay = py(r.lonA());
        int bx = px(r.latB()), by = py(r.lonB());
        LinkKind k = LinkKind.byOrdinal(r.kind());
        // Dashed only for GAP-reading kinds with a finite reading below -0.15, so NaN or an
        // infinite reading is drawn solid.
        boolean gappy = k.reading() == LinkKind.Reading.GAP
                && Float.isFinite(r.reading()) && r.reading() < -0.15f;
        switch (k.style()) {
            case ZIGZAG -> zigzag(ax, ay, bx, by, INK);
            // Three one-pixel lines, the second and third shifted right and down, give a bar about
            // two pixels thick.
            case BAR -> {
                line(ax, ay, bx, by, INK);
                line(ax + 1, ay, bx + 1, by, INK);
                line(ax, ay + 1, bx, by + 1, INK);
            }
            case LINE -> {
                if (gappy) dashed(ax, ay, bx, by, GREY);
                else line(ax, ay, bx, by, INK);
            }
            // Returning here also skips the ground cross and the tooltip, so a NONE tie has no hit
            // area.
            case NONE -> { return; }
        }
        // To the ground, the far end is a small cross.
        if (r.b() < 0) {
            // A negative far index means the tie goes to the ground.
            line(bx - 2, by - 2, bx + 2, by + 2, RED);
            line(bx - 2, by + 2, bx + 2, by - 2, RED);
        }
        // Tooltip at the midpoint.
        List<String> tip = new ArrayList<>();
        tip.add(con.tr("link." + k.key()));
        if (r.b() < 0) tip.add(con.tr("tie.ground"));
        else tip.add(con.tr("tie.between",
                r.a() == 0 ? con.tr("tie.this") : "B" + (r.a() + 1),
                "B" + (r.b() + 1)));
        // The hit box sits at the midpoint; ties reserve nothing in taken, so labels may be placed
        // across their lines.
        int mx = (ax + bx) / 2, my = (ay + by) / 2;
        con.hit(mx - 3, my - 3, 7, 7, null, null, tip);
    }

    /** A zigzag between two points, its teeth two pixels to either side. */
    private void zigzag(int ax, int ay, int bx, int by, int ink) {
        // Vertices sit at even steps along the segment and alternate -2 and +2 px along the
        // perpendicular (-uy, ux). For a 20 px horizontal run there are 5 teeth, at (ax+4, ay-2),
        // (ax+8, ay+2), and so on, and the last lands exactly on (bx, by).
        double dx = bx - ax, dy = by - ay;
        double len = Math.hypot(dx, dy);
        // Below 4 px there is no room for teeth, and this also keeps len from being zero in the
        // divisions.
        if (len < 4) { line(ax, ay, bx, by, ink); return; }
        double ux = dx / len, uy = dy / len;
        int teeth = Math.max(2, (int) (len / 4));
        int prevX = ax, prevY = ay;
        for (int i = 1; i <= teeth; i++) {
            double t = (double) i / teeth;
            double off = i == teeth ? 0 : (i % 2 == 0 ? 2 : -2);
            int nx = (int) Math.round(ax + dx * t - uy * off);
            int ny = (int) Math.round(ay + dy * t + ux * off);
            line(prevX, prevY, nx, ny, ink);
            prevX = nx; prevY = ny;
        }
    }

    /** A dashed line: two pixels on, two off. */
    private void dashed(int ax, int ay, int bx, int by, int ink) {
        // One step per pixel along the longer axis; (i / 2) % 2 skips steps 2, 3, 6, 7 and so on,
        // giving 2 on, 2 off. Math.max(1, steps) draws a single pixel when the ends coincide.
        int steps = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
        for (int i = 0; i <= steps; i++) {
            if ((i / 2) % 2 == 1) continue;
            int x = ax + (bx - ax) * i / Math.max(1, steps);
            int y = ay + (by - ay) * i / Math.max(1, steps);
            c.fill(x, y, x + 1, y + 1, ink);
        }
    }

    /**
     * One wheel: a box rotated by its angle plus its body's yaw, dark when
     * driven and grey otherwise, with a white dot when no control commands
     * its angle.
     */
    private void wheel(int i, int hw, int hh) {
        Vcc4Snapshot.Wheel w = s.wheels().get(i);
        int x = px(w.lateral()), y = py(w.longitudinal());
        // Whether a wheel counts as driven comes from PartIndex.drives, not from its governor
        // field.
        boolean drive = PartIndex.drives(s, w);
        boolean lighted = lit(PartIndex.Kind.WHEEL, i);
        // Degrees: the wheel's own angle plus its body's yaw, so trailer wheels turn with their
        // body.
        double ang = Math.toRadians(w.angle() + bodyYaw(w.body()));

        // Border first: white when focused, black otherwise.
        quad(x, y, hw + 1, hh + 1, ang, lighted ? WHITE : BLACK);
        // The fill is one pixel smaller on each half-size, leaving the border quad as a one-pixel
        // rim.
        quad(x, y, hw, hh, ang, drive ? DRIVE : MUTED);
        // A 2 by 2 white dot marks a wheel that no control commands.
        if (!w.commanded()) c.fill(x - 1, y - 1, x + 1, y + 1, WHITE);

        // The reserved square uses the larger half-size plus one; with hw 5 and hh 9 it is 21 px
        // across.
        int r = Math.max(hw, hh) + 1;
        taken.add(new int[]{x - r, y - r, x + r + 1, y + r + 1});
        List<String> tip = new ArrayList<>();
        // Within 0.001 of the centre line the wheel counts as centre rather than left or right.
        String side = w.lateral() < -1.0E-3 ? con.tr("side.left")
                : w.lateral() > 1.0E-3 ? con.tr("side.right") : con.tr("side.centre");
        // Craft wheels are named by axle and other wheels by body, both counted from one.
        String where = w.body() == 0
                ? "A" + (w.axle() + 1) : "B" + (w.body() + 1);
        tip.add(con.tr("tip.wheel", where, side));
        // A negative governor index means the wheel is free; otherwise the governor is named G
        // plus one.
        tip.add((w.body() == 0 ? con.tr("role." + PartIndex.roleOf(s, w.axle()).key())
                        : con.bodyWheelRole(w.body())) + ", "
                + (w.governor() >= 0 ? con.tr("tip.driven_by", "G" + (w.governor() + 1))
                        : con.tr("tip.free")));
        // The angle is signed with no decimals under Locale.ROOT, so the digits do not depend on
        // the user's locale.
        if (w.commanded())
            tip.add(con.tr("deg", String.format(Locale.ROOT, "%+.0f", w.angle()))
                    + ", " + con.tr("rpm", Math.round(w.rpm())));
        // Clicking opens the page that configures this wheel.
        Vcc4Snapshot.Body carrier = w.body() == 0 ? null
                : PartIndex.bodyOf(s, w.body());
        // Wheels page for the craft; trailers page when the carrying body takes a mode; parts page
        // otherwise, including when bodyOf finds no body.
        var wpage = w.body() == 0 ? Vcc4Console.Page.WHEELS
                : carrier != null && carrier.takesMode() ? Vcc4Console.Page.TRAILERS
                : Vcc4Console.Page.PARTS;
        // The hit area matches the reserved square exactly.
        con.hit(x - r, y - r, 2 * r + 1, 2 * r + 1, () -> con.setPage(wpage),
                null, tip);
    }

    /** Yaw of the given body; zero for the craft itself or a body not listed. */
    private double bodyYaw(int body) {
        // A linear search where the first body with a matching index wins.
        if (body == 0) return 0;
        for (Vcc4Snapshot.Body b : s.bodies())
            if (b.index() == body) return b.yaw();
        return 0;
    }

    /** One governor as a small diamond, grey when excluded, red when foreign. */
    private void governor(int i) {
        Vcc4Snapshot.Governor g = s.governors().get(i);
        int x = px(g.lateral()), y = py(g.longitudinal());
        // Excluded takes precedence over foreign for the glyph colour.
        int ink = g.excluded() ? MUTED
                : g.foreign() ? RED : INK;
        diamond(x, y, ink);
        // The diamond is 7 px across; the reserve adds a pixel on every side.
        taken.add(new int[]{x - 4, y - 4, x + 5, y + 5});
        List<String> tip = new ArrayList<>();
        tip.add(con.tr("tip.governor", "G" + (i + 1)));
        List<String> bits = new ArrayList<>();
        if (g.wheels() > 0) bits.add(con.tr("n_wheels", g.wheels()));
        if (g.jets() > 0) bits.add(con.tr("n_jets", g.jets()));
        // The counts and applied rpm appear only when the governor drives at least one wheel or
        // jet.
        if (!bits.isEmpty()) tip.add(String.join(", ", bits)
                + ", " + con.tr("rpm", g.applied()));
        if (g.foreign()) tip.add(con.tr("foreign.hint"));
        con.hit(x - 4, y - 4, 9, 9, () -> con.setPage(Vcc4Console.Page.PARTS), null, tip);
        // The label follows the foreign flag alone, so an excluded foreign governor has a grey
        // glyph and a red label.
        label("G" + (i + 1), x, y, 4, g.foreign() ? RED : INK, false);
    }

    /**
     * One machine: a framed square, red with corner prongs while its output is
     * non-zero, light grey with edge notches otherwise.
     */
    private void machine(int i) {
        Vcc4Snapshot.Machine m = s.machines().get(i);
        int x = px(m.lateral()), y = py(m.longitudinal());
        boolean lighted = lit(PartIndex.Kind.MACHINE, i);
        // Any non-zero output, negative included, counts as commanding.
        boolean commanding = m.output() != 0f;
        // Focus wins over foreign for the frame colour.
        int ink = lighted ? WHITE
                : m.foreign() ? RED : BLACK;
        int fill = commanding ? FLAME : OPEN;
        // A 7 px frame, a 5 px face and a one-pixel centre dot.
        c.fill(x - 3, y - 3, x + 4, y + 4, ink);
        c.fill(x - 2, y - 2, x + 3, y + 3, fill);
        c.fill(x, y, x + 1, y + 1, INK);
        // Corner prongs while commanding, edge notches otherwise.
        if (commanding) {
            // Four 2 by 2 prongs sit just outside the frame's corners.
            c.fill(x - 4, y - 4, x - 2, y - 2, ink);
            c.fill(x + 3, y - 4, x + 5, y - 2, ink);
            c.fill(x - 4, y + 3, x - 2, y + 5, ink);
            c.fill(x + 3, y + 3, x + 5, y + 5, ink);
        } else {
            // One-pixel-wide notches, 2 px long, stand off the middle of each edge.
            c.fill(x, y - 5, x + 1, y - 3, ink);
            c.fill(x, y + 4, x + 1, y + 6, ink);
            c.fill(x - 5, y, x - 3, y + 1, ink);
            c.fill(x + 4, y, x + 6, y + 1, ink);
        }
        // 11 by 11 covers the prongs and notches either way.
        taken.add(new int[]{x - 5, y - 5, x + 6, y + 6});
        List<String> tip = new ArrayList<>();
        tip.add(con.tr("tip.machine", "M" + (i + 1), con.machineNames(m)));
        PartInput legend = PartInput.byOrdinal(m.input());
        Keymap km = Keymap.fromInts(s.keymap());
        // A null control means the input is off; otherwise the bound keys are shown, or a no-key
        // note, followed by latched or sprung.
        if (legend.control() == null) tip.add(con.tr("input.off"));
        else {
            String keys = km.bound(legend.control())
                    ? con.capsText(km, legend.control()) : con.tr("legend_no_key");
            tip.add(con.tr("input." + legend.key()) + " (" + keys + "), "
                    + con.tr(m.latched() ? "machine.latched" : "machine.sprung"));
        }
        if (m.foreign()) tip.add(con.tr("foreign.hint"));
        con.hit(x - 5, y - 5, 11, 11, () -> con.setPage(Vcc4Console.Page.TOOLS), null, tip);
        // Red for foreign wins over the focused white; a focused label is drawn framed.
        label("M" + (i + 1), x, y, 5, m.foreign() ? RED
                : lighted ? WHITE : INK, lighted);
    }

    /** One swivel: a disc with a tick along its angle, grey when not ready. */
    private void swivel(int i) {
        Vcc4Snapshot.Swivel sw = s.swivels().get(i);
        int x = px(sw.lateral()), y = py(sw.longitudinal());
        boolean lighted = lit(PartIndex.Kind.SWIVEL, i);
        PartInput in = PartInput.byOrdinal(sw.input());
        // Not ready only matters when an input is set; an off swivel that is not ready is shaded
        // but not flagged red.
        boolean inhibited = in != PartInput.OFF && !sw.ready();
        // Disc, 13 wide at the rim, with a face one pixel narrower inside.
        int[] disc = {2, 4, 5, 5, 6, 5, 5, 4, 2};
        for (int dy = 0; dy < disc.length; dy++) {
            int hw = disc[dy];
            c.fill(x - hw, y - 4 + dy, x + hw + 1, y - 3 + dy, lighted ? WHITE : BLACK);
        }
        for (int dy = 0; dy < disc.length; dy++) {
            int hw = disc[dy] - 1;
            // The face reuses the same rows one pixel narrower on each side, grey when not ready.
            c.fill(x - hw, y - 4 + dy, x + hw + 1, y - 3 + dy, sw.ready() ? OPEN : MUTED);
        }
        // Tick along the swivel's angle; zero points up.
        double rad = Math.toRadians(sw.angle() - 90);
        // Subtracting 90 makes 0 degrees point up on a screen where y grows downward: 0 gives (x,
        // y-4) and 90 gives (x+4, y).
        int hx = (int) Math.round(x + 4 * Math.cos(rad));
        int hy = (int) Math.round(y + 4 * Math.sin(rad));
        line(x, y, hx, hy, INK);

        // 13 by 11 matches the disc's widest row and its nine rows plus a pixel.
        taken.add(new int[]{x - 6, y - 5, x + 7, y + 6});
        Keymap km = Keymap.fromInts(s.keymap());
        List<String> tip = new ArrayList<>();
        tip.add(con.tr("tip.swivel", "S" + (i + 1)));
        // With no control, an assembled, unlocked swivel that carries a body is described as a
        // hitch; any other is shown as off.
        if (in.control() == null) {
            if (sw.assembled() && !sw.locked() && sw.carries() >= 0)
                tip.add(con.tr("swivel.hitch"));
            else
                tip.add(con.tr("input.off"));
        } else {
            String keys = km.bound(in.control())
                    ? con.capsText(km, in.control()) : con.tr("legend_no_key");
            tip.add(con.tr("input." + in.key()) + " (" + keys + "), "
                    + con.tr(sw.latched() ? "latched" : "sprung"));
        }
        // A negative carries index means no body is carried.
        if (sw.carries() >= 0) tip.add(con.tr("swivel.carries", "B" + (sw.carries() + 1)));
        tip.add(con.tr("deg", String.format(Locale.ROOT, "%+.0f", sw.angle())));
        if (inhibited) tip.add(con.tr("swivel.not_ready"));
        con.hit(x - 6, y - 5, 13, 11, () -> con.setPage(Vcc4Console.Page.TOOLS), null, tip);
        // Red for not ready wins over the focused white.
        label("S" + (i + 1), x, y, 6, inhibited ? RED
                : lighted ? WHITE : INK, lighted);
    }

    /**
     * One link: a small octagon filled with its light colour while its
     * strength is above zero, grey when its source is off and light grey
     * otherwise.
     */
    private void link(int i) {
        Vcc4Snapshot.Link l = s.links().get(i);
        int x = px(l.lateral()), y = py(l.longitudinal());
        boolean lighted = lit(PartIndex.Kind.LINK, i);
        // Only a strictly positive strength shows the light colour.
        boolean on = l.strength() > 0;
        LinkSource src = LinkSource.byOrdinal(l.source());
        // A tall and a wide rectangle overlap into a plus-shaped outline; the 5 by 5 face then
        // covers the middle.
        c.fill(x - 2, y - 3, x + 3, y + 4, lighted ? WHITE : BLACK);
        c.fill(x - 3, y - 2, x + 4, y + 3, lighted ? WHITE : BLACK);
        c.fill(x - 2, y - 2, x + 3, y + 3,
                on ? Vcc4Console.litColour(l) : src == LinkSource.OFF ? MUTED : OPEN);
        // The reserve spans the wide and tall extents, 7 px each.
        taken.add(new int[]{x - 3, y - 3, x + 4, y + 4});
        List<String> tip = new ArrayList<>();
        tip.add(con.tr("tip.link_short", "L" + (i + 1)));
        tip.add(con.tr("source." + src.key()));
        con.hit(x - 3, y - 3, 7, 7, () -> con.setPage(Vcc4Console.Page.LIGHTS), null, tip);
        // An off link is labelled dim unless focused.
        label("L" + (i + 1), x, y, 3, on ? INK
                : lighted ? WHITE : TEXT_DIM, lighted);
    }

    /**
     * One jet. A jet whose axis is mostly vertical is a rounded blob that, while
     * firing, shows a dot or a cross by the sign of its push along up; any other
     * jet is a square on its exhaust axis with an arrow that grows with its
     * intensity. A vector jet's axis is tilted by its nozzle, up to 30 degrees.
     */
    private void jet(int i) {
        Vcc4Snapshot.Jet j = s.jets().get(i);
        int x = px(j.lateral()), y = py(j.longitudinal());
        boolean lighted = lit(PartIndex.Kind.JET, i);
        // The jet counts as vertical when at least 0.7 of its unit axis points up or down.
        boolean vertical = Math.abs(j.axisUp()) >= 0.7;
        // A direct jet's intensity is its force against its ceiling, any
        // other jet's is its command.
        float intensity = j.direct()
                ? (j.ceiling() > 0 ? Math.min(1f, j.force() / j.ceiling()) : 0f)
                : j.command();
        // A direct jet's intensity is capped at 1 above but not below, and is 0 when the ceiling
        // is not positive; force 300 over ceiling 400 gives 0.75. Anything beyond 0.02 either way
        // counts as firing.
        boolean firing = Math.abs(intensity) > 0.02f;
        // Only direct jets can be uncontrolled: foreign, or with their supply out.
        boolean uncontrolled = j.direct()
                && (j.foreign() || j.supplyOf().out());
        if (vertical) {
            // The 7-row belly is the rim and the 5-row taper the face inside it; both are centred
            // on y.
            int[] taper = {1, 3, 3, 3, 1};   // rows y-2..y+2, centred
            int[] belly = {2, 4, 4, 4, 4, 4, 2};  // rows y-3..y+3, centred
            for (int dy = 0; dy < belly.length; dy++) {
                int hw = belly[dy];
                c.fill(x - hw, y - 3 + dy, x + hw + 1, y - 2 + dy, lighted ? WHITE : BLACK);
            }
            for (int dy = 0; dy < taper.length; dy++) {
                int hw = taper[dy];
                c.fill(x - hw, y - 2 + dy, x + hw + 1, y - 1 + dy, OPEN);
            }
            if (firing) {
                // A dot when pushing along up, a cross when pushing against it.
                boolean forward = (intensity * j.axisUp()) > 0;
                // Forward when the intensity and the up component share a sign.
                if (forward) {
                    c.fill(x - 1, y - 1, x + 2, y + 2, FLAME);
                } else {
                    line(x - 2, y - 2, x + 2, y + 2, FLAME);
                    line(x - 2, y + 2, x + 2, y - 2, FLAME);
                }
            }
        } else {
            // Unit exhaust axis on the board.
            double len = Math.hypot(j.axisRight(), j.axisForward());
            // Screen y grows downward, so forward is negated; a zero-length axis leaves both at 0
            // and every axis line collapses to the centre.
            double rx = len < 1.0E-6 ? 0 : j.axisRight() / len;
            double ry = len < 1.0E-6 ? 0 : -j.axisForward() / len;
            boolean direct = j.direct();
            // Vector jets lean their axis by the nozzle only past a small dead zone.
            if (j.kindOf() == JetKind.VECTOR && Math.abs(j.nozzleX()) > 0.02f) {
                // Tilted by the nozzle, up to 30 degrees.
                double t = Math.tan(Math.toRadians(30)) * j.nozzleX();
                // Adds t times the perpendicular (ry, -rx) and renormalises, so nozzleX 1 gives 30
                // degrees; an axis of (1, 0) becomes about (0.866, -0.5).
                double tx = rx - t * (-ry), ty = ry - t * rx;
                double tl = Math.hypot(tx, ty);
                // When the tilted vector is near zero the untilted axis is kept.
                if (tl > 1.0E-6) { rx = tx / tl; ry = ty / tl; }
            }
            if (direct) {
                // Axis line with a short crossbar behind the jet.
                line((int) Math.round(x - rx * 5), (int) Math.round(y - ry * 5),
                        (int) Math.round(x + rx * 8), (int) Math.round(y + ry * 8), GREY);
                // The crossbar is centred 6 px behind the jet, 4 px to each side, across the axis.
                double sx = x - rx * 6, sy = y - ry * 6;
                line((int) Math.round(sx - ry * 4), (int) Math.round(sy + rx * 4),
                        (int) Math.round(sx + ry * 4), (int) Math.round(sy - rx * 4), BLACK);
            } else {
                // A non-direct jet's axis line reaches 7 px both ways.
                line((int) Math.round(x - rx * 7), (int) Math.round(y - ry * 7),
                        (int) Math.round(x + rx * 7), (int) Math.round(y + ry * 7), GREY);
            }
            // Frame and face are drawn after the axis line so they cover its middle.
            c.fill(x - 3, y - 3, x + 4, y + 4, lighted ? WHITE : BLACK);
            // Grey face when a direct jet cannot fire, or another has no governor.
            boolean shadeZero = direct ? uncontrolled : j.governor() < 0;
            // A direct jet goes grey when uncontrolled; any other when it has no governor.
            c.fill(x - 2, y - 2, x + 3, y + 3, shadeZero ? MUTED : OPEN);
            if (firing) {
                // Arrow along the axis, pointing by the sign of the intensity
                // and growing with its size.
                double sign = Math.signum(intensity);
                // Reach grows from 8 to 14 px; intensity -0.5 gives sign -1 and reach 11, so the
                // arrow runs from 4 to 11 px behind the jet.
                double reach = 8 + 6 * Math.min(1.0, Math.abs(intensity));
                int tipX = (int) Math.round(x + rx * sign * reach);
                int tipY = (int) Math.round(y + ry * sign * reach);
                line((int) Math.round(x + rx * sign * 4),
                        (int) Math.round(y + ry * sign * 4), tipX, tipY, FLAME);
                // Two barbs at the tip.
                double nx = -rx * sign, ny = -ry * sign;
                // The barbs are the backward vector (nx, ny) turned 45 degrees each way and scaled
                // by 3, about 4 px each.
                line(tipX, tipY, (int) Math.round(tipX + (nx * 3 - ny * 3)),
                        (int) Math.round(tipY + (ny * 3 + nx * 3)), FLAME);
                line(tipX, tipY, (int) Math.round(tipX + (nx * 3 + ny * 3)),
                        (int) Math.round(tipY + (ny * 3 - nx * 3)), FLAME);
                // A 3 by 3 flame dot marks the centre while firing.
                c.fill(x - 1, y - 1, x + 2, y + 2, FLAME);
            }
        }
        // Every jet reserves 13 by 13, whatever its shape or arrow.
        taken.add(new int[]{x - 6, y - 6, x + 7, y + 7});
        List<String> tip = new ArrayList<>();
        // The jet kind name is appended only for direct jets.
        tip.add(con.tr("tip.jet", "J" + (i + 1)) + (j.direct() ? ": " + con.tr("jetkind." + j.kindOf().key()) : ""));
        JetMixer.Job job = JetMixer.Job.byOrdinal(j.job());
        // byOrdinal can yield null, and then the reason line is left out.
        if (job != null) tip.add(con.tr("job." + job.key() + ".why"));
        // For direct jets the checks run in order: foreign first, then supply out, then rounded
        // force against ceiling.
        if (j.direct()) {
            if (j.foreign())
                tip.add(con.tr("jet.foreign.hint"));
            else if (j.supplyOf().out())
                tip.add(con.tr("jet.supply." + j.supplyOf().key() + ".hint"));
            else
                tip.add(con.tr("jet.thrust",
                        Math.round(j.force()), Math.round(j.ceiling())));
        }
        // The firing keys are listed only when the jet has a primary control.
        Control tx = PartIndex.primaryControl(j, s);
        Keymap km = Keymap.fromInts(s.keymap());
        if (tx != null) {
            tip.add(con.tr("tip.fires", con.firesOn(j, km)));
        }
        // The no-governor hint is for non-direct jets only, matching the grey face.
        if (j.governor() < 0 && !j.direct()) tip.add(con.tr("no_governor.hint"));
        con.hit(x - 4, y - 4, 9, 9, () -> con.setPage(Vcc4Console.Page.JETS), null, tip);
        // Label colour precedence: firing, then uncontrolled, then focused, then plain ink.
        label("J" + (i + 1), x, y, 4, firing ? FLAME
                : uncontrolled ? RED : lighted ? WHITE : INK, lighted);
    }

    /**
     * Queues a label: tried against eight candidate slots around the part when
     * the queue is flushed, drawn into the first that lies inside the well and
     * collides with nothing.
     *
     * @param framed when set, the label is drawn white on a grey box
     */
    private void label(String text, int cx, int cy, int r, int ink, boolean framed) {
        // Width is measured when the queue runs, not when the label is queued.
        labels.add(() -> {
            int w = host.width(text);
            // Slots in order: right, left, above, below, then the four diagonals, each set off
            // from the part by its radius r; the -4 centres 8 px text on the part.
            int[][] slots = {
                    {cx + r + 3, cy - 4}, {cx - r - 3 - w, cy - 4},
                    {cx - w / 2, cy - r - 10}, {cx - w / 2, cy + r + 2},
                    {cx + r + 2, cy - r - 9}, {cx + r + 2, cy + r + 1},
                    {cx - r - 2 - w, cy - r - 9}, {cx - r - 2 - w, cy + r + 1}
            };
            for (int[] s2 : slots) {
                int lx = s2[0], ly = s2[1];
                // A slot that would leave the well is skipped before the collision test.
                if (lx < x0 || ly < y0 || lx + w > x1 || ly + 8 > y1) continue;
                // Labels queued earlier claim space first; body labels are queued before part
                // labels, so they get first choice.
                if (collides(lx - 1, ly - 1, lx + w + 1, ly + 9)) continue;
                if (framed) {
                    // The grey frame is one pixel larger than the text on its top and left.
                    c.fill(lx - 1, ly - 1, lx + w, ly + 8, GREY);
                }
                c.text(text, lx, ly, framed ? WHITE : ink);
                // The reserved rectangle includes a one-pixel pad, so later labels keep at least
                // one pixel of clearance.
                taken.add(new int[]{lx - 1, ly - 1, lx + w + 1, ly + 9});
                return;
            }
        });
    }

    /**
     * Strict comparisons treat right and bottom as exclusive, so rectangles that only share an
     * edge do not collide; the cost grows with the number of taken rectangles.
     */
    private boolean collides(int ax0, int ay0, int ax1, int ay1) {
        for (int[] t : taken)
            if (ax0 < t[2] && ax1 > t[0] && ay0 < t[3] && ay1 > t[1]) return true;
        return false;
    }

    /** Fills a quad of half-size hw by hh centred on (cx, cy), rotated by ang. */
    private void quad(int cx, int cy, int hw, int hh, double ang, int ink) {
        // The corners are rotated about the centre; the half-pixel offset places the centre in the
        // middle of pixel (cx, cy).
        double cos = Math.cos(ang), sin = Math.sin(ang);
        float[] xs = new float[4], ys = new float[4];
        int[][] corners = {{-hw, -hh}, {hw, -hh}, {hw, hh}, {-hw, hh}};
        for (int i = 0; i < 4; i++) {
            double ox = corners[i][0], oy = corners[i][1];
            xs[i] = (float) (cx + 0.5 + ox * cos - oy * sin);
            ys[i] = (float) (cy + 0.5 + ox * sin + oy * cos);
        }
        c.quad(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2], xs[3], ys[3], ink);
    }

    /**
     * Row r is 2r+1 wide in the top half and mirrored in the bottom half; r = 3 fills the middle
     * row twice, giving a 7 px diamond.
     */
    private void diamond(int x, int y, int ink) {
        for (int r = 0; r <= 3; r++) {
            c.fill(x - r, y - 3 + r, x + r + 1, y - 2 + r, ink);
            c.fill(x - r, y + 3 - r, x + r + 1, y + 4 - r, ink);
        }
    }

    /**
     * One-pixel edges with x1 and y1 exclusive, so the box covers x0 to x1-1.
     */
    private void outline(int x0, int y0, int x1, int y1, int ink) {
        c.fill(x0, y0, x1, y0 + 1, ink);
        c.fill(x0, y1 - 1, x1, y1, ink);
        c.fill(x0, y0, x0 + 1, y1, ink);
        c.fill(x1 - 1, y0, x1, y1, ink);
    }

    /** A dotted box: two pixels on, two off. */
    private void dotted(int x0, int y0, int x1, int y1, int ink) {
        // Dashes are clipped at the box end, so the last one cannot run past the corner.
        for (int x = x0; x < x1; x += 4) {
            c.fill(x, y0, Math.min(x + 2, x1), y0 + 1, ink);
            c.fill(x, y1 - 1, Math.min(x + 2, x1), y1, ink);
        }
        for (int y = y0; y < y1; y += 4) {
            c.fill(x0, y, x0 + 1, Math.min(y + 2, y1), ink);
            c.fill(x1 - 1, y, x1, Math.min(y + 2, y1), ink);
        }
    }

    /**
     * One pixel per step along the longer axis leaves no gaps; integer division truncates toward
     * zero, and Math.max(1, steps) draws a single pixel when the ends coincide.
     */
    private void line(int ax, int ay, int bx, int by, int ink) {
        int dx = Math.abs(bx - ax), dy = Math.abs(by - ay);
        int steps = Math.max(dx, dy);
        for (int i = 0; i <= steps; i++) {
            int x = ax + (bx - ax) * i / Math.max(1, steps);
            int y = ay + (by - ay) * i / Math.max(1, steps);
            c.fill(x, y, x + 1, y + 1, ink);
        }
    }

    /**
     * Assumes lo is not above hi; otherwise every value would return lo.
     */
    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }
}
