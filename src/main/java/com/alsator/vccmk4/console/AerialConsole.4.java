/*
 * Renders an aerial craft's console: a top-down ship view with engine and fin glyphs, a
 * centre-of-mass marker, and a row of notes or control hints, all read from the AerialView held in
 * v. ShipFrame turns grid coordinates into screen points, rotated about the centre of mass, and
 * every glyph method draws through it. Clicking an engine stores its position in pickedEngine and,
 * from the flight page only, switches to the engines page. Clicking a fin stores pickedFin. Later
 * frames compare each item's position with these fields to draw a highlight ring. Animations read
 * ticks, offset per item so neighbouring glyphs move out of step.
 */
package com.alsator.vccmk4.console;

import com.alsator.vccmk4.air.core.AerialSetup;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.core.Keymap;
import com.alsator.vccmk4.network.AerialView;

import java.util.ArrayList;
import java.util.List;

public final class AerialConsole extends ConsoleKit {

    /**
     * Each page carries a lowercase key string. Engine clicks move from FLIGHT to ENGINES through
     * setPage.
     */
    public enum Page {
        FLIGHT("flight"), LIFT("lift"), ENGINES("engines"), FINS("fins"),
        TOOLS("tools"), LIGHTS("lights"), KEYS("keys"), SHIP("ship");

        final String key;
        Page(String key) { this.key = key; }
    }

    private AerialView v;
    private Page page;
    /**
     * Animation clock: flames, smoke, blades and embers take their phase from this value modulo
     * small cycle lengths.
     */
    private int ticks;

    /** Positions of the engine and fin picked on the ship views. */
    private long pickedEngine = Long.MIN_VALUE;
    /**
     * Both picks start at Long.MIN_VALUE, so no ring is drawn until a click stores a real
     * position.
     */
    private long pickedFin = Long.MIN_VALUE;

    /**
     * Gives the share of weight taken by the negated hidden force, never below zero. With mass
     * 1000, gravity 9.8 and hidden -4900 the result is 0.5. A positive hidden value gives 0. A
     * non-finite hidden value or a non-positive weight also gives 0.
     */
    private double load() {
        float hidden = v.learned().hidden();
        double nominal = v.mass() * v.gravity();
        return (Float.isFinite(hidden) && nominal > 0) ? Math.max(0, -hidden / nominal) : 0;
    }

    /**
     * Finds the column under worldX, then scans rows upward from row 0 and returns the height of
     * the first env cell. Example: originLon 10, cell 0.5 and worldX 11.2 give column floor(2.4) =
     * 2. NaN means the point is outside the grid or the column has no env cell.
     */
    private static double envelopeBottom(AerialView.Side side, double worldX) {
        int c = (int) Math.floor((worldX - side.originLon()) / side.cell());
        if (c < 0 || c >= side.cols()) return Double.NaN;
        for (int r = 0; r < side.rows(); r++) {
            if (side.env(c, r)) return side.originUp() + r * side.cell();
        }
        return Double.NaN;
    }

    /** Maps ship grid coordinates to the screen, turned about the centre of
     *  mass by the given cosine and sine. */
    private record ShipFrame(double ox, double oy, double px, int rows, boolean fromAbove,
                             double originLon, double originAcross, double cell,
                             double comX, double comY, double cos, double sin) {

        /** Screen point for an along-ship / across position. */
        double[] at(double lon, double across) {
            // px is pixels per grid cell, so dividing by cell first converts world blocks to
            // cells.
            double sx = ox + (lon - originLon) / cell * px;
            // From above, across grows downward on screen. From the side it is flipped to grow
            // upward from the bottom of the rows.
            double sy = fromAbove
                    ? oy + (across - originAcross) / cell * px
                    : oy + rows * px - (across - originAcross) / cell * px;
            // Rotation comes last, after the point is fully in unrotated screen space.
            return turn(sx, sy);
        }

        double[] turn(double x, double y) {
            // Rotates about the centre of mass in screen axes, where y points down. With cos 1 and
            // sin 0 the point is returned unchanged.
            double dx = x - comX, dy = y - comY;
            return new double[]{ comX + dx * cos + dy * sin, comY - dx * sin + dy * cos };
        }

        /** Screen direction of an along-ship / across unit vector. */
        double[] dir(double along, double across) {
            // Same flip as at() but with no origin or offset, so a unit vector stays unit length
            // after the rotation.
            double dx = along, dy = fromAbove ? across : -across;
            return new double[]{ dx * cos + dy * sin, -dx * sin + dy * cos };
        }

        double pxPerBlock() { return px / cell; }
    }

    private static boolean inBox(double[] p, double x, double y, double x1, double y1) {
        return p[0] >= x && p[0] <= x1 && p[1] >= y && p[1] <= y1;
    }

    private static double glyphScale(ShipFrame f) {
        // Clamps pixels-per-block divided by 3.5 to the range 1 to 1.7. At 7 px per block this
        // gives 2, clamped to 1.7. At 3.5 or fewer it gives 1, so glyphs never shrink below base
        // size.
        return Math.max(1.0, Math.min(1.7, f.pxPerBlock() / 3.5));
    }

    /** One flickering flame: a yellow core inside an orange outer flame, with
     *  an ember past the tip. Intensity sets both length and width. */
    private void flame(double x, double y, double intensity, int phase, ShipFrame f, boolean showSmoke) {
        double sc = glyphScale(f);
        // Maps intensity, clamped to 0..1, onto 0.5..1, so even an idle flame keeps half its size.
        double k = 0.5 + 0.5 * Math.max(0, Math.min(1, intensity));
        // Length flickers through six steps from 5 to about 6.67 before scaling. phase*5 shifts
        // each flame to a different step.
        double len = (5 + 2 * ((ticks + phase * 5) % 6 / 6.0)) * k * sc;
        double w = 2.2 * k * sc + 0.6;
        // d is the across-ship screen direction and p is perpendicular to it. The base spans ±w
        // along p and the tip sits len along d.
        double[] d = f.dir(0, 1);
        double[] p = { -d[1], d[0] };
        triangle((float) (x - p[0] * w), (float) (y - p[1] * w),
                (float) (x + p[0] * w), (float) (y + p[1] * w),
                (float) (x + d[0] * len), (float) (y + d[1] * len), 0xFFFF8A1E);

        // Core: a shorter yellow triangle inside the orange one.
        triangle((float) (x - p[0] * w * 0.5), (float) (y - p[1] * w * 0.5),
                (float) (x + p[0] * w * 0.5), (float) (y + p[1] * w * 0.5),
                (float) (x + d[0] * len * 0.6), (float) (y + d[1] * len * 0.6), 0xFFFFE66D);

        // A lone ember streaking out past the tip.
        double fade = ((ticks + phase * 7) % 12) / 12.0;
        double ex = x + p[0] * (fade - 0.5) * w + d[0] * (len + 2 + 5 * fade * sc);
        double ey = y + d[1] * (len + 2 + 5 * fade * sc);
        // The ember fades from alpha 220 to 0 over its 12-tick cycle as it drifts outward.
        square(ex, ey, 0.6 * sc, alpha(0xFFFFE66D, (int) (220 * (1 - fade))));
    }

    /** Draws one engine on a ship view: a nozzle for thrusters, a propeller
     *  for the others, with its push direction and a clickable tooltip. */
    private void engineGlyph(ShipFrame f, double[] pos, AerialView.Engine e, int index,
                             boolean elected) {
        boolean trouble = engineTrouble(e);
        // State code 4 is treated as cooling here, which dims the glyph colour and suppresses the
        // push arrow.
        boolean cooling = e.state() == 4;
        double power = Math.abs(e.push());
        // A reversed push points the other way; everything below uses the resultant.
        int spray = e.push() < 0 ? e.dir() ^ 1 : e.dir();
        double[] dir = pushDir(f, spray);
        double sc = glyphScale(f);

        // Ring for the elected engine, drawn first so the glyph covers its inner part.
        if (elected) ring(pos[0], pos[1], 6 * sc, 6 * sc + 1.5, 0xFFFFFF55);

        if (e.thruster()) {
            double ax = -dir[0], ay = -dir[1];           // exhaust trails opposite
            double px = -ay * sc, py = ax * sc;          // across the nozzle
            int dome = trouble ? mix(0xFFFF5555, 0xFF6B6B6B, 0.35)
                    : cooling ? mix(0xFF6B6B6B, 0xFF383838, 0.5) : 0xFF6B6B6B;
            // pushDir returns a zero vector when the push is perpendicular to this view.
            if (dir[0] == 0 && dir[1] == 0) {
                // Push out of the view's plane: drawn as a round dome.
                disc(pos[0], pos[1], 3.4 * sc, 0xFF000000);
                disc(pos[0], pos[1], 3.4 * sc - 0.8, dome);
                disc(pos[0], pos[1], 1.2 * sc, 0xFFE4B763);
            } else {
                double len = 4.4 * sc;
                // The black quad is drawn first and a slightly inset coloured quad on top, giving
                // an outline. The nozzle widens from 1.9 to 2.9 units across as it extends len
                // along the exhaust.
                quadCw(pos[0] + px * 1.9, pos[1] + py * 1.9,
                        pos[0] - px * 1.9, pos[1] - py * 1.9,
                        pos[0] - px * 2.9 + ax * len, pos[1] - py * 2.9 + ay * len,
                        pos[0] + px * 2.9 + ax * len, pos[1] + py * 2.9 + ay * len,
                        0xFF000000);
                quadCw(pos[0] + px * 1.2, pos[1] + py * 1.2,
                        pos[0] - px * 1.2, pos[1] - py * 1.2,
                        pos[0] - px * 2.1 + ax * (len - 0.8), pos[1] - py * 2.1 + ay * (len - 0.8),
                        pos[0] + px * 2.1 + ax * (len - 0.8), pos[1] + py * 2.1 + ay * (len - 0.8),
                        dome);
                line(pos[0] + px * 1.5 + ax * 0.8 * sc, pos[1] + py * 1.5 + ay * 0.8 * sc,
                        pos[0] - px * 1.5 + ax * 0.8 * sc, pos[1] - py * 1.5 + ay * 0.8 * sc,
                        sc, 0xFFE4B763);
                // Pushes of 0.03 or less, and engines in trouble, show no flame or smoke.
                if (power > 0.03 && !trouble) {
                    // Example: power 0.5 with (ticks + index*3) % 5 == 2 gives 4 + 5 + 0.8 = 9.8,
                    // times sc.
                    double thruster = (4 + 10 * power + 2 * ((ticks + index * 3) % 5 / 5.0)) * sc;
                    double bx = pos[0] + ax * len, by = pos[1] + ay * len;   // out the nozzle lip
                    for (int i = 0; i < 3; i++) {                            // three smoke puffs
                        // The three puffs are 7 ticks apart in a 21-tick cycle, so each is at a
                        // different fade. Older puffs sit farther out, wider and fainter.
                        double fade = ((ticks + index * 5 + i * 7) % 21) / 21.0;
                        double at = thruster + (2 + fade * 12) * sc;
                        square(bx + ax * at + px * (i - 1) * 1.5 * fade,
                                by + ay * at + py * (i - 1) * 1.5 * fade,
                                (1 + 1.6 * fade) * sc, alpha(0x70B4B4B4, (int) (112 * (1 - fade))));
                    }
                    triangle((float) (bx + px * 2.2), (float) (by + py * 2.2),
                            (float) (bx - px * 2.2), (float) (by - py * 2.2),
                            (float) (bx + ax * thruster), (float) (by + ay * thruster), 0xFFFF8A1E);
                    triangle((float) (bx + px * 1.1), (float) (by + py * 1.1),
                            (float) (bx - px * 1.1), (float) (by - py * 1.1),
                            (float) (bx + ax * thruster * 0.6), (float) (by + ay * thruster * 0.6), 0xFFFFE66D);
                }
            }
        } else {
            // A propeller: a blade across the push direction, or a ring when
            // the push leaves the view's plane.
            double ax = -dir[1], ay = dir[0];
            boolean tucked = dir[0] == 0 && dir[1] == 0;
            int light = trouble ? mix(0xFFFF5555, 0xFF9E6947, 0.35)
                    : cooling ? mix(0xFF9E6947, 0xFF383838, 0.5) : 0xFF9E6947;
            double glyph = 5 * sc;                         // blade half-length
            if (tucked) {
                ring(pos[0], pos[1], 3.0 * sc, 3.0 * sc + 1.6, 0xFF000000);
                ring(pos[0], pos[1], 3.0 * sc + 0.4, 3.0 * sc + 1.2, light);
            } else {
                boolean throttling = power > 0.03 && !trouble && !cooling;
                // A running propeller's blade swings in length, over a faint blur.
                double half = throttling ? glyph * Math.abs(Math.cos(ticks * 0.9 + index * 1.7)) : glyph;
                if (throttling) line(pos[0] - ax * glyph, pos[1] - ay * glyph,
                        pos[0] + ax * glyph, pos[1] + ay * glyph, 2.6 * sc, 0x40FFFFFF);
                line(pos[0] - ax * (half + 0.6), pos[1] - ay * (half + 0.6),
                        pos[0] + ax * (half + 0.6), pos[1] + ay * (half + 0.6),
                        1.4 * sc + 1.0, 0xFF000000);
                line(pos[0] - ax * half, pos[1] - ay * half,
                        pos[0] + ax * half, pos[1] + ay * half,
                        1.4 * sc, light);
            }
            square(pos[0], pos[1], 1.2 * sc + 0.7, 0xFF000000);
            square(pos[0], pos[1], 1.2 * sc, trouble ? 0xFFFF5555 : 0xFFE4B763);
        }
        // Push out of the view's plane gets a dot or a cross by its side;
        // push in the plane gets an arrow whose length grows with the push.
        if (dir[0] == 0 && dir[1] == 0) {
            // Out-of-plane push draws a dot for spray 4 in the side view or spray 2 from above.
            // Every other out-of-plane case gets a cross.
            if ((spray == 4 && !f.fromAbove()) || (spray == 2 && f.fromAbove())) {
                square(pos[0], pos[1], 0.9 * sc, 0xFF000000);
            } else {
                double spin = 1.8 * sc;
                line(pos[0] - spin, pos[1] - spin, pos[0] + spin, pos[1] + spin, 0.9 * sc, 0xFF000000);
                line(pos[0] - spin, pos[1] + spin, pos[0] + spin, pos[1] - spin, 0.9 * sc, 0xFF000000);
            }
        } else if (power > 0.03 && !cooling) {
            // Arrow length runs from 5 to 16 px, capped at power 1. Unlike the glyph, it is not
            // multiplied by sc.
            double arrow = 5 + 11 * Math.min(1, power);
            double ox = pos[0] + dir[0] * 5.5 * sc, oy = pos[1] + dir[1] * 5.5 * sc;
            outlinedArrow(ox, oy, ox + dir[0] * arrow, oy + dir[1] * arrow, 1.4, 3.5,
                    trouble ? 0xFFFF5555 : 0xFF55FF55);
        }

        List<String> help = new ArrayList<>();
        help.add(tr("side.engine", engineName(index), engineNow(e)));
        // Copied into a local so the click lambda captures the position at draw time.
        long pos_ = e.pos();
        // The hit square is 2*hr+1 wide and centred on the glyph.
        int hr = (int) Math.ceil(5 * sc);
        hit((int) pos[0] - hr, (int) pos[1] - hr, hr * 2 + 1, hr * 2 + 1,
                () -> { pickedEngine = pos_; if (page == Page.FLIGHT) setPage(Page.ENGINES); },
                null, help);
    }

    /**
     * Codes 0 and 1 point along the ship in either direction. Codes 2 and 3 point across only in
     * the side view, and 4 and 5 only from above. In the other view they return a zero vector.
     * default covers 5 and any unlisted code.
     */
    private static double[] pushDir(ShipFrame f, int dir) {
        return switch (dir) {
            case 0 -> f.dir(1, 0);
            case 1 -> f.dir(-1, 0);
            case 2 -> f.fromAbove() ? new double[]{0, 0} : f.dir(0, 1);
            case 3 -> f.fromAbove() ? new double[]{0, 0} : f.dir(0, -1);
            case 4 -> f.fromAbove() ? f.dir(0, 1) : new double[]{0, 0};
            default -> f.fromAbove() ? f.dir(0, -1) : new double[]{0, 0};
        };
    }

    /** The ship's centre of mass as a bullseye marker. */
    private void centreOfMass(double x, double y) {
        // The black disc is 0.9 px wider than the white one, leaving a rim.
        disc(x, y, 4.4, 0xFF000000);
        disc(x, y, 3.5, 0xFFFFFFFF);
        // Two fans of three 30° wedges, starting at 0 and at π, blacken opposite quarters of the
        // disc.
        for (int r = 0; r < 2; r++) {
            double start = r * Math.PI;
            for (int k = 0; k < 3; k++) {
                double a0 = start + k * Math.PI / 6;
                double a1 = start + (k + 1) * Math.PI / 6;
                triangle((float) x, (float) y,
                    (float) (x + 3.5 * Math.cos(a0)), (float) (y + 3.5 * Math.sin(a0)),
                    (float) (x + 3.5 * Math.cos(a1)), (float) (y + 3.5 * Math.sin(a1)), 0xFF000000);
            }
        }
    }

    /** Each control surface inside the box, drawn at its deflected angle. */
    private void finMarks(ShipFrame f, int x, int y, int x1, int y1) {
        for (int i = 0; i < v.surfaces().size(); i++) {
            AerialView.Surface fin = v.surfaces().get(i);
            double[] sp = f.at(fin.lon(), finUp(fin));
            // Fins within 6 px of the box edge are skipped, so glyphs never spill past the
            // picture.
            if (!inBox(sp, x + 6, y + 6, x1 - 6, y1 - 6)) continue;
            AerialSetup.SurfaceRole role = AerialSetup.SurfaceRole.byOrdinal(fin.role());
            // Only fins with a role other than OFF can warn, and they warn when not assembled or
            // not locked.
            boolean warn = role != AerialSetup.SurfaceRole.OFF
                    && (!fin.assembled() || !fin.locked());
            boolean poked = fin.pos() == pickedFin;
            int ink = warn ? 0xFFFF5555 : role == AerialSetup.SurfaceRole.OFF ? 0xFF808080 : 0xFFE4B763;
            if (poked) ring(sp[0], sp[1], 6, 7.5, 0xFFFFFF55);
            // A non-finite angle is drawn as 0. Otherwise the angle is clamped to ±60° before
            // conversion.
            double a = Math.toRadians(Double.isFinite(fin.angle())
                    ? clamp(fin.angle(), -60.0, 60.0) : 0);
            // The fin points backwards, tilted by its angle; hinge kinds other
            // than 1 tilt less.
            double[] tip = f.dir(-Math.cos(a), Math.sin(a) * (fin.hinge() == 1 ? 1 : 0.35));
            // A 9 px black line under an 8 px coloured line outlines the fin on all sides except
            // its hinge.
            line(sp[0], sp[1], sp[0] + tip[0] * 9, sp[1] + tip[1] * 9, 2.2, 0xFF000000);
            line(sp[0], sp[1], sp[0] + tip[0] * 8, sp[1] + tip[1] * 8, 1.4, ink);
            disc(sp[0], sp[1], 2.4, 0xFF000000);
            disc(sp[0], sp[1], 1.6, ink);
            long pos = fin.pos();
            // Clicking a fin only sets pickedFin. Unlike an engine click, it never changes page.
            hit((int) sp[0] - 5, (int) sp[1] - 5, 11, 11,
                    () -> pickedFin = pos, null, List.of(finName(i) + ": " + finAt(fin)));
        }
    }

    /**
     * With no finite height, the fin is placed at half the side grid's height: originUp +
     * rows*cell/2.
     */
    private double finUp(AerialView.Surface fin) {
        return Float.isFinite(fin.up()) ? fin.up()
                : v.side().originUp() + v.side().rows() * v.side().cell() * 0.5;
    }

    /** Top view: the ship's footprint from the top tiles, or a notice when
     *  there are none. */
    private ShipFrame topView(int x, int y, int x1, int y1, String caption) {
        // Returns null when the side has no columns or no top rows, so callers must check before
        // using the frame.
        pictureBox(x, y, x1, y1, false);
        tag(caption, x + 4, y + 4, 0xFFF2F2F2, x, y, x1, y1);
        AerialView.Side side = v.side();
        if (side.cols() <= 0 || side.topRows() <= 0) {
            String none = fit(tr("side.none"), x1 - x - 16);
            tag(none, (x + x1) / 2 - host.width(none) / 2 - 2, (y + y1) / 2 - 5,
                    0xFFF2F2F2, x, y, x1, y1);
            return null;
        }
        ShipFrame f = frame(side, x + 10, y + 16, x1 - 18, y1 - 10, true, 0);
        // Plan-view shadow.
        double off = Math.max(2, Math.min(6, f.px() * 0.8));
        // A copy of the frame shifted by off, with cos 1 and sin 0, so the shadow is never turned.
        ShipFrame sh = new ShipFrame(f.ox() + off, f.oy() + off, f.px(), f.rows(), true,
                f.originLon(), f.originAcross(), f.cell(), f.comX() + off, f.comY() + off, 1, 0);
        // Consecutive non-zero cells in a row merge into one quad from c0 to c, drawing each run
        // once rather than cell by cell.
        for (int r = 0; r < side.topRows(); r++) {
            int c = 0;
            while (c < side.cols()) {
                if (cellKind(side, true, c, r) == 0) { c++; continue; }
                int c0 = c;
                while (c < side.cols() && cellKind(side, true, c, r) != 0) c++;
                runQuad(sh, r, c0, c, 0, 0, 1, 0x48000000);
            }
        }
        // Drawn after the shadow so the ship covers it.
        drawShip(side, f, true, false);
        // Nose arrow.
        double bx = f.ox() + side.cols() * f.px() + 3, by = f.comY();
        // The nose arrow and its tooltip appear only when 12 px fit before the right edge.
        if (bx + 12 < x1) {
            outlinedArrow(bx, by, bx + 10, by, 2.0, 4.0, 0xFFFFFF55);
            hit((int) bx - 2, (int) by - 6, 16, 12, null, null, List.of(tr("top.nose")));
        }
        return f;
    }

    private void notesRow(int x, int y, int x1) {
        List<String> notes = v.notes();
        if (notes.isEmpty()) {
            // No notes: show the control hint instead.
            textFit(v.pilot().isEmpty() && v.onCraft() ? sitHint() : keysHint(),
                x, y + 2, x1 - x, 0xFF808080);
            return;
        }
        String more = notes.size() > 1 ? tr("notes.more", notes.size() - 1) : "";
        // Reserves width for the "more" counter so the first note is trimmed instead of
        // overlapping it.
        int moreW = more.isEmpty() ? 0 : host.width(more) + 12;
        display(x, y, x1 - x, 12);
        // Two small fills form an exclamation mark: a bar above a dot.
        c.fill(x + 3, y + 3, x + 5, y + 7, 0xFFFFAA00);
        c.fill(x + 3, y + 8, x + 5, y + 10, 0xFFFFAA00);
        textFit(notes.get(0), x + 9, y + 2, x1 - x - 12 - moreW, 0xFFFFAA00);
        if (!more.isEmpty()) textRight(more, x1 - 4, y + 2, 0xFFAAAAAA);
        List<String> help = new ArrayList<>();
        // The tooltip lists every note, the first included, each prefixed with "!".
        for (String n : notes) help.add("! " + n);
        hit(x, y, x1 - x, 12, null, null, help);
    }

    /** Control hint built from the current key bindings. */
    private String keysHint() {
        // The keymap is rebuilt from the view's ints on every call, so hints follow current
        // bindings.
        Keymap km = Keymap.fromInts(v.keymap());
        return tr("hint.keys", capsText(km, Control.THROTTLE),
                capsText(km, Control.STEER), capsText(km, Control.LIFT));
    }

    private String sitHint() {
        Keymap km = Keymap.fromInts(v.keymap());
        // Same three controls as keysHint, under a different translation key.
        return tr("hint.sit", capsText(km, Control.THROTTLE),
                capsText(km, Control.STEER), capsText(km, Control.LIFT));
    }
}
