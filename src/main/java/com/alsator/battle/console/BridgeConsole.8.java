/*
 * Draws the command-bridge console onto a canvas and turns mouse input into actions for the host.
 * While a page draws, each interactive element appends a Hit rectangle with its click action and
 * tooltip, and placeMark reserves label boxes in marks so that later labels avoid earlier ones.
 * mouseClicked and mouseScrolled then resolve input against those rectangles and the scroll bounds
 * saved during drawing, so input always reflects the last drawn frame. Drawing shares the canvas
 * c, the console origin left/top, its size w/h and the mouse position mx/my, and the clock drives
 * two-press confirm buttons. Text goes through host.width for measuring, host.tr for translation
 * and host.send for the action codes in BattleBridgeAction.
 */
package com.alsator.battle.console;
import com.alsator.battle.core.HeaderStatus;
import com.alsator.battle.core.PlaceName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import org.jetbrains.annotations.Nullable;

/**
 * The command-bridge console: draws its pages onto a {@link ConsoleCanvas}
 * and turns clicks into actions sent through its {@link ConsoleHost}.
 */
public final class BridgeConsole {
    /**
     * Opaque ARGB inks; lampInk reuses them for the matching lamp states.
     */
    static final int RED = 0xFFCE2E24;
    static final int GREEN = 0xFF2C8A3E;

    /**
     * The page the console shows; only GUNS lets the wheel reach the gun picker and table in
     * mouseScrolled.
     */
    public enum Page {
        BOARD("board"),
        GUNS("guns"),
        SETUP("setup");

        final String key;

        Page(String key) {
            this.key = key;
        }
    }

    private final ConsoleHost host;
    private Page page;
    /**
     * Compared against the values in confirmUntil, so a confirm button stays armed while the clock
     * has not passed its stored value.
     */
    private long clock;
    /**
     * Offset of the first visible to-do row; mouseScrolled keeps it at zero or above but sets no
     * upper limit here.
     */
    private int todoScroll;
    // confirm key -> clock value until which that button stays armed
    private final Map<String, Long> confirmUntil = new HashMap<>();

    /**
     * A clickable rectangle from one frame; contains is half-open, so a hit with x=10 and w=5
     * covers 10 through 14 and not 15.
     */
    private record Hit(int x, int y, int w, int h, @Nullable Runnable left, @Nullable List<String> tip) {
        boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    /**
     * Per-frame drawing state: the canvas, the console bounds in map units and the mouse position
     * that tag and slot use for hover.
     */
    private ConsoleCanvas c;
    private int left;
    private int top;
    private int w;
    private int h;
    private int mx;
    private int my;
    // bounds of the to-do list, for wheel scrolling
    private int todoX0;
    private int todoX1;
    private int todoY0;
    private int todoY1;
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Boxes {x0, y0, x1, y1} reserved by placeMark and checked by free.
     */
    private final List<int[]> marks = new ArrayList<>();

    /**
     * While the picker is open the wheel scrolls the picker rather than the table.
     */
    private boolean pickerOpen;
    private int pickerScroll;
    private int tableScroll;
    private int tableX0;
    private int tableX1;
    private int tableY0;
    private int tableY1;
    private int pickerY0;
    private int pickerY1;

    // --- input -------------------------------------------------------------

    private void addSetupLine(List<String> out, List<Boolean> cont, String text, boolean always, int max) {
        if (!always) {
            out.add(fit(text, max));
            cont.add(false);
            return;
        }
        for (String line : wrapG(text, max)) {
            out.add(line);
            cont.add(true);
        }
    }

    /**
     * Picks the text by kind code: empty gives the ".none" key, "!" the ".two" key, "=" the shared
     * one-for-both key, "?" the key filled with the on-turret text, and anything else the key
     * filled with the place name. For example, turns with kind "" asks the host for
     * "battle.create_stats.setup.turns.none".
     */
    private String driveText(String kind, boolean turns) {
        String key = turns ? "setup.turns" : "setup.raises";
        if (kind.isEmpty()) return tr(key + ".none");
        if ("!".equals(kind)) return tr(key + ".two");
        if ("=".equals(kind)) return tr("setup.one_for_both");
        if ("?".equals(kind)) return tr(key, tr("setup.on_turret"));
        return tr(key, place(kind));
    }

    /**
     * Button 1 is never handled. The walk runs from the newest hit back, so elements drawn later,
     * which sit on top, win; hits without an action are skipped, letting the click fall through to
     * one drawn earlier beneath.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 1) return false;
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (hit.contains(mx, my) && hit.left() != null) {
                hit.left().run();
                host.click();
                return true;
            }
        }
        return false;
    }

    /**
     * A positive deltaY scrolls up by one row and any other value, zero included, scrolls down by
     * one. The to-do area is checked first on every page, and the picker test uses only the
     * vertical bounds.
     */
    public boolean mouseScrolled(double mx, double my, double deltaY) {
        int delta = deltaY > 0 ? -1 : 1;
        if (mx >= todoX0 && mx < todoX1 && my >= todoY0 && my < todoY1) {
            todoScroll = Math.max(0, todoScroll + delta);
            return true;
        }
        if (page != Page.GUNS) return false;
        if (pickerOpen && my >= pickerY0 && my < pickerY1) {
            pickerScroll = Math.max(0, pickerScroll + delta);
            return true;
        }
        if (!pickerOpen && mx >= tableX0 && mx < tableX1 && my >= tableY0 && my < tableY1) {
            tableScroll = Math.max(0, tableScroll + delta);
            return true;
        }
        return false;
    }

    // --- bridge binding ----------------------------------------------------

    private void send(int action, int a, int b) {
        host.send(action, a, b, "");
    }

    // --- primitives (map units) -------------------------------------------

    private void hit(int x, int y, int bw, int bh, @Nullable Runnable run, @Nullable List<String> tip) {
        hits.add(new Hit(x, y, bw, bh, run, tip));
    }

    /** A paper sheet: a dark border, a shadow right and below, the face and
     *  optional fibre speckle. */
    private void paper(int x, int y, int x2, int y2, boolean speckle) {
        // The dark border reaches two units past the face on every side, and the shadow strips
        // cover the right and bottom edges before the face is filled over the rest.
        c.fill(x - 2, y - 2, x2 + 2, y2 + 2, 0xFF2E363C);
        c.fill(x - 1, y2, x2 + 2, y2 + 2, 0xFF96A3AB);
        c.fill(x2, y - 1, x2 + 2, y2 + 2, 0xFF96A3AB);
        c.fill(x, y, x2, y2, 0xFFDEE5E4);
        if (!speckle) return;
        // Fibre by hash so it is stable and never alternates per frame.
        int area = (x2 - x) * (y2 - y);
        int specks = area / 700;
        // At least one, so the modulo below never divides by zero on a sheet with no width or
        // height.
        int horizontal = Math.max(1, x2 - x);
        int vertical = Math.max(1, y2 - y);
        for (int i = 0; i < specks; i++) {
            int hash = hash(i, x - left, y - top);
            int sx = x + hash % horizontal;
            int sy = y + (hash >>> 11) % vertical;
            // Bit 27 of the hash makes the speck one or two units wide, cut off at the right edge.
            c.fill(sx, sy, Math.min(x2, sx + 1 + ((hash >>> 27) & 1)), sy + 1, 0xFFCFD8D8);
        }
    }

    /** Clear acrylic shield with a faint diagonal gleam. */
    private void acrylic(int x, int y, int x2, int y2) {
        // Light edges on the top and left, dark translucent edges on the bottom and right.
        c.fill(x, y, x2, y + 1, 0x96FFFFFF);
        c.fill(x, y + 1, x + 1, y2, 0x6EFFFFFF);
        c.fill(x + 1, y2 - 1, x2, y2, 0x3C141E28);
        c.fill(x2 - 1, y + 1, x2, y2 - 1, 0x3C141E28);
        int plateWidth = x2 - x;
        // The gleam starts 18% of the way across, at x+18 for a plate 100 wide. Each band of three
        // rows shifts right by about 0.9 units per row, is 14 units wide and is clamped inside the
        // edges.
        int gleamTop = x + plateWidth * 18 / 100;
        for (int row = y + 1; row < y2 - 1; row += 3) {
            int slant = (row - y) * 9 / 10;
            int gs = Math.max(x + 1, gleamTop + slant);
            int ge = Math.min(x2 - 1, gleamTop + slant + 14);
            if (ge > gs) c.fill(gs, row, ge, Math.min(y2 - 1, row + 3), 0x12FFFFFF);
        }
    }

    /** A filled label box: an offset shadow, a dark frame, a shaded face
     *  that lightens on hover, and centred text. */
    private void tag(int x, int y, int bw, int bh, String text, int ink, @Nullable Runnable run,
                     @Nullable List<String> tip) {
        // Only tags with an action highlight on hover.
        boolean over = run != null && mx >= x && my >= y && mx < x + bw && my < y + bh;
        c.fill(x + 1, y + bh, x + bw + 1, y + bh + 1, 0x46000000);
        c.fill(x + bw, y + 1, x + bw + 1, y + bh, 0x46000000);
        c.fill(x, y, x + bw, y + bh, 0xFF151515);
        // That one light ink turns white on hover; every other ink is lightened.
        int face = over ? (ink == 0xFFF4F4EE ? 0xFFFFFFFF : lighten(ink)) : ink;
        c.fill(x + 1, y + 1, x + bw - 1, y + bh - 1, face);
        c.fill(x + 1, y + 1, x + bw - 1, y + 2, lighten(face));
        c.fill(x + 1, y + bh - 2, x + bw - 1, y + bh - 1, darken(face));
        // Centred on the assumption that text is 7 units tall; with bh=12 the text top sits at
        // y+2.
        c.text(text, x + (bw - host.width(text)) / 2, y + (bh - 7) / 2, 0xFF1B1B1B);
        // Registered even without an action so the tip still has an area.
        hit(x, y, bw, bh, run, tip);
    }

    /**
     * Inclusive: the button is still armed on the tick equal to the stored value.
     */
    private boolean confirming(String key) {
        Long until = confirmUntil.get(key);
        return until != null && clock <= until;
    }

    /** A destructive button: the first press arms it (the tag turns red),
     *  a second press while armed commits. The arming lapses after 60
     *  clock ticks. */
    private void confirmTag(int x, int y, int bw, String label, String key, Runnable action,
                            List<String> tip) {
        // The colour uses the armed state at draw time, but the click re-checks it. An arm made at
        // clock 100 stores 160: a second press at 160 commits and clears it, while a press at 161
        // only re-arms.
        boolean armed = confirming(key);
        tag(x, y, bw, 12, label, armed ? 0xFFE8574A : 0xFFF4F4EE,
                () -> {
                    if (confirming(key)) {
                        confirmUntil.remove(key);
                        action.run();
                    } else {
                        confirmUntil.put(key, clock + 60);
                    }
                }, tip);
    }

    /** A tappable tile: a dashed outline with a light wash on hover; the
     *  label darkens on hover. */
    private void slot(int x, int y, int bw, int bh, String label, @Nullable Runnable run,
                      @Nullable List<String> tip) {
        slot(x, y, bw, bh, label, true, run, tip);
    }

    private void slot(int x, int y, int bw, int bh, String label, boolean black,
                      @Nullable Runnable run, @Nullable List<String> tip) {
        // Same hover rule as tag: inert tiles never highlight.
        boolean over = run != null && mx >= x && my >= y && mx < x + bw && my < y + bh;
        // Two-unit dashes with one-unit gaps, clamped so the last dash stops at the edge.
        for (int dx = 0; dx < bw; dx += 3) {        // dashed outline
            c.fill(x + dx, y, Math.min(x + bw, x + dx + 2), y + 1, 0xFF6F86A6);
            c.fill(x + dx, y + bh - 1, Math.min(x + bw, x + dx + 2), y + bh, 0xFF6F86A6);
        }
        for (int dy = 0; dy < bh; dy += 3) {
            c.fill(x, y + dy, x + 1, Math.min(y + bh, y + dy + 2), 0xFF6F86A6);
            c.fill(x + bw - 1, y + dy, x + bw, Math.min(y + bh, y + dy + 2), 0xFF6F86A6);
        }
        if (over) c.fill(x + 1, y + 1, x + bw - 1, y + bh - 1, 0x40FFFFFF);
        // With black off the label appears only on hover.
        if (black || over) {
            c.text(label, x + (bw - host.width(label)) / 2, y + (bh - 7) / 2,
                    over ? 0xFF2A4A78 : 0xFF9DAFC4);
        }
        hit(x, y, bw, bh, run, tip);
    }

    /** A boxed slot row: every label sits inside a fixed-width box in a
     *  horizontal row; the chosen one is drawn as a filled tag.
     *  <p>{@code onPick} receives the box index; {@code null} makes an
     *  inert row. */
    private void slotRow(int x, int y, int boxW, String[] labels, int selected,
                         @Nullable IntConsumer onPick, int[] colours,
                         List<List<String>> tips) {
        slotRow(x, y, boxW, labels, selected, onPick, colours, tips, true);
    }

    /** {@link #slotRow} where, with {@code captions} off, the boxes that are
     *  not chosen show their label only on hover. */
    private void slotRow(int x, int y, int boxW, String[] labels, int selected,
                         @Nullable IntConsumer onPick, int[] colours,
                         List<List<String>> tips, boolean captions) {
        for (int i = 0; i < labels.length; i++) {
            // Boxes step by boxW+2; with boxW=30 they start at x, x+32 and x+64. colours and tips
            // need an entry for every label, and a selected value outside the labels leaves every
            // box a slot.
            int bx = x + i * (boxW + 2);
            // A per-iteration copy so the lambda captures this box index.
            int picked = i;
            Runnable run = onPick == null ? null : () -> onPick.accept(picked);
            // Two units of padding on each side of the caption.
            String caption = fit(labels[i], boxW - 4);
            if (i == selected) tag(bx, y, boxW, 12, caption, colours[i], run, tips.get(i));
            else slot(bx, y, boxW, 12, caption, captions, run, tips.get(i));
        }
    }

    /** A value centred between a minus and a plus button. */
    private void stepper(int x, int y, String value, int valueW, Runnable minus,
                         Runnable plus, String label) {
        tag(x, y, 12, 12, "-", 0xFFF4F4EE, minus, List.of(label));
        // The value is centred in a valueW-wide gap that starts after the 12-unit minus button and
        // a 4-unit gap, and the plus button follows 4 units after the gap.
        grease(value, x + 16 + (valueW - gw(value, 1)) / 2, y + 2, 0xFF242424, 1);
        tag(x + 16 + valueW + 4, y, 12, 12, "+", 0xFFF4F4EE, plus, List.of(label));
    }

    /** A printed checkbox: {@code x, y} is the top-left of a 9-unit box,
     *  crossed when set; the hit area also covers the label. */
    private void checkbox(int x, int y, boolean on, String label, Runnable run,
                          List<String> tip) {
        // The face is inset one unit, leaving a one-unit frame.
        c.fill(x, y, x + 9, y + 9, 0xFF2A4A78);
        c.fill(x + 1, y + 1, x + 8, y + 8, 0xFFDEE5E4);
        if (on) {
            // Draws both diagonals a pixel at a time, adding a second pixel to the right for i
            // below 7 to thicken the cross.
            for (int i = 1; i < 8; i++) {
                c.fill(x + i, y + i, x + i + 1, y + i + 1, 0xFF242424);
                c.fill(x + i, y + 8 - i, x + i + 1, y + 9 - i, 0xFF242424);
                if (i < 7) {
                    c.fill(x + i + 1, y + i, x + i + 2, y + i + 1, 0xFF242424);
                    c.fill(x + i + 1, y + 8 - i, x + i + 2, y + 9 - i, 0xFF242424);
                }
            }
        }
        if (!label.isEmpty()) c.text(label, x + 12, y + 1, 0xFF2A4A78);
        // The hit area starts one unit above the box and spans the box, a 3-unit gap and the label
        // width.
        hit(x, y - 1, 12 + host.width(label), 11, run, tip);
    }

    /** A section header: caps text with a rule under it out to the given
     *  right edge. */
    private void heading(String label, int x, int textTop, int rightEdge) {
        // Locale.ROOT keeps the casing the same in every default locale.
        String text = label.toUpperCase(Locale.ROOT);
        c.text(text, x, textTop, 0xFF2A4A78);
        // The rule lies 10 units below the text top and extends one unit past each end.
        c.fill(x - 1, textTop + 10, rightEdge + 1, textTop + 11, 0xFF2A4A78);
    }

    // --- grease: the bundled pixel type, sized to the board ----------------

    /** Board text drawn at an integral scale; empty text draws nothing. */
    private void grease(String text, int x, int y, int color, int scale) {
        if (text == null || text.isEmpty()) return;
        c.text(text, x, y, color, scale, true);
    }

    /** Width of grease text: glyph widths plus one column per character,
     *  times the scale. */
    int gw(String text, int scale) {
        // For example, if host.width("AB") is 10, then gw("AB", 2) is (10+2)*2 = 24.
        return text == null || text.isEmpty() ? 0 : (host.width(text) + text.length()) * scale;
    }

    /** The grease analogue of {@link #fit}: the longest prefix that fits
     *  within {@code max} map units at scale 1. */
    String fitG(String text, int max) {
        // Unlike fit, each candidate is measured with the mark already attached. When max is no
        // wider than the mark nothing fits and the result is empty.
        if (text == null) return "";
        if (gw(text, 1) <= max) return text;
        String mark = "...";
        if (max <= gw(mark, 1)) return "";
        int end = text.length();
        while (end > 0 && gw(text.substring(0, end).stripTrailing() + mark, 1) > max) end--;
        return text.substring(0, end).stripTrailing() + mark;
    }

    /** An elliptical ring with half-axes {@code nx}, {@code ny}, drawn by
     *  scan line, {@code thick} rings outward. */
    private void greaseRing(int mx, int my, int nx, int ny, int color, int thick) {
        // Each thickness step grows both half-axes by one. Every row fills from the previous row's
        // half-width to its own, so the steep top and bottom of the curve have no gaps; for
        // ax=ay=3, row -3 has half-width 0 and row -2 has round(3*sqrt(5/9)) = 2, so units 0 to 2
        // are filled.
        for (int t = 0; t < thick; t++) {
            int ax = nx + t, ay = ny + t;
            int prev = -1;
            for (int row = -ay; row <= ay; row++) {
                int hw = (int) Math.round(ax * Math.sqrt(
                        Math.max(0.0, 1.0 - (row / (double) ay) * (row / (double) ay))));
                int lo = prev < 0 ? hw : Math.min(hw, prev);
                int hi = prev < 0 ? hw : Math.max(hw, prev);
                c.fill(mx - hi, my + row, mx - lo + 1, my + row + 1, color);
                c.fill(mx + lo, my + row, mx + hi + 1, my + row + 1, color);
                prev = hw;
            }
        }
    }

    /** A dotted ring with at least 24 dots, about {@code spacing} units
     *  apart; a spacing of 1 or less draws a solid ring. */
    private void ring(int mx, int my, int radius, int color, int spacing) {
        // Rings with a radius under 3 draw nothing.
        if (radius < 3) return;
        if (spacing <= 1) {
            greaseRing(mx, my, radius, radius, color, 1);
            return;
        }
        // The dot count is the circumference over the spacing with a floor of 24; radius 20 and
        // spacing 4 give 31 dots. The first dot sits straight above the centre and the rest go
        // clockwise on screen.
        int dots = Math.max(24, (int) (6.283185307179586 * radius / spacing));
        for (int i = 0; i < dots; i++) {
            double a = 6.283185307179586 * i / dots;
            int dx = (int) Math.round(Math.sin(a) * radius);
            int dy = -(int) Math.round(Math.cos(a) * radius);
            c.fill(mx + dx, my + dy, mx + dx + 1, my + dy + 1, color);
        }
    }

    /** A solid dot of radius {@code r}. */
    private void disc(int mx, int my, int r, int color) {
        // Each row spans twice the rounded half-chord plus one unit.
        for (int y = -r; y <= r; y++) {
            int half = (int) Math.round(Math.sqrt(Math.max(0, r * r - y * y)));
            c.fill(mx - half, my + y, mx + half + 1, my + y + 1, color);
        }
    }

    /** A one-pixel line between two map-unit points (Bresenham). */
    private void line(int ax, int ay, int bx, int by, int color) {
        // dy is kept negative so one error term covers both axes, as in Bresenham's method.
        int dx = Math.abs(bx - ax), dy = -Math.abs(by - ay);
        int sx = ax < bx ? 1 : -1, sy = ay < by ? 1 : -1;
        int err = dx + dy;
        int x = ax, y = ay;
        // bounded to 512 steps
        for (int i = 0; i < 512; i++) {
            c.fill(x, y, x + 1, y + 1, color);
            if (x == bx && y == by) return;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x += sx; }
            if (e2 <= dx) { err += dx; y += sy; }
        }
    }

    // --- label layout ------------------------------------------------------

    /** True when the rectangle overlaps none of the marks placed so far. */
    private boolean free(int x0, int y0, int x1, int y1) {
        for (int[] m : marks) {
            // Strict comparisons: boxes that only share an edge do not overlap.
            if (x0 < m[2] && m[0] < x1 && y0 < m[3] && m[1] < y1) return false;
        }
        return true;
    }

    /** Reserves a mark's box, with a unit of margin left, top and right, and
     *  draws it, if the box lies inside the clip and clear of earlier marks. */
    private boolean placeMark(int x, int y, int bw, int bh, Runnable draw) {
        // The box gets one unit of margin on the left, top and right but none below. When it
        // fails, nothing is drawn or reserved and the caller gets false so it can try another
        // spot.
        if (inClip(x - 1, y - 1, x + bw + 1, y + bh) && free(x - 1, y - 1, x + bw + 1, y + bh)) {
            marks.add(new int[]{x - 1, y - 1, x + bw + 1, y + bh});
            draw.run();
            return true;
        }
        return false;
    }

    // clip rectangle {x0, y0, x1, y1}; null means the console's inner area
    private int[] clip = null;

    private boolean inClip(int x0, int y0, int x1, int y1) {
        // Without a clip the area is the console inset by 3 units on every side.
        int[] r = clip == null ? new int[]{left + 3, top + 3, left + w - 3, top + h - 3} : clip;
        return x0 >= r[0] && y0 >= r[1] && x1 <= r[2] && y1 <= r[3];
    }

    // --- helpers -----------------------------------------------------------

    private static int lighten(int argb) {
        // Adds 0x12 to each channel, capped at 255, keeping alpha; a channel of 0xF4 becomes 0xFF.
        int r = Math.min(255, ((argb >> 16) & 0xFF) + 0x12);
        int g = Math.min(255, ((argb >> 8) & 0xFF) + 0x12);
        int b = Math.min(255, (argb & 0xFF) + 0x12);
        return (argb & 0xFF000000) | r << 16 | g << 8 | b;
    }

    private static int darken(int argb) {
        // Scales each channel to 82%, truncated, keeping alpha; 128 becomes 104.
        int r = ((argb >> 16) & 0xFF) * 82 / 100;
        int g = ((argb >> 8) & 0xFF) * 82 / 100;
        int b = (argb & 0xFF) * 82 / 100;
        return (argb & 0xFF000000) | r << 16 | g << 8 | b;
    }

    /** Ink colour for a status lamp. */
    private static int lampInk(HeaderStatus.Lamp status) {
        // The switch expression covers every lamp, so adding a lamp state without a case fails to
        // compile.
        return switch (status) {
            case RED -> RED;
            case AMBER -> 0xFF242424;
            case GREEN -> GREEN;
            case GREY -> 0xFF2752B8;
        };
    }

    /** A non-negative integer hash of three ints. */
    static int hash(int a, int b, int c) {
        // Multiplies and xor-shifts the inputs together; the final mask clears the sign bit, so
        // the modulo results in paper stay non-negative.
        int h = a * -1640531535 ^ b * -2048144789 ^ c * -1028477387;
        h = (h ^ h >>> 15) * 739982445;
        h = (h ^ h >>> 12) * 695872825;
        return (h ^ h >>> 15) & 0x7FFFFFFF;
    }

    String tr(String key, Object... args) {
        // Every key gets this prefix before the host translates it.
        return host.tr("battle.create_stats." + key, args);
    }

    String place(String id) {
        // Passes tr as the translator, so any keys PlaceName uses get the same prefix.
        return PlaceName.describe(id, (key, args) -> tr(key, args));
    }

    private String sectionPct(int permille) {
        // A negative value means unknown and shows as "?".
        return permille < 0 ? "?" : pct(permille);
    }

    static String pct(int permille) {
        // Truncates to whole percent: 987 gives "98%".
        return permille / 10 + "%";
    }

    static String permilleText(int permille) {
        // Keeps one decimal: 987 gives "98.7%".
        return permille / 10 + "." + permille % 10 + "%";
    }

    static String group(int n) {
        // Locale.ROOT grouping: 1234567 gives "1,234,567" in every default locale.
        return String.format(Locale.ROOT, "%,d", n);
    }

    /** A tick count as seconds, minutes or hours. */
    String age(long ticks) {
        // Counts 20 ticks per second and truncates: 1500 ticks are 75 seconds and become
        // tr("time.min", 1).
        if (ticks < 0L) ticks = 0L;
        long seconds = ticks / 20L;
        if (seconds < 60L) return tr("time.s", seconds);
        if (seconds < 3600L) return tr("time.min", seconds / 60L);
        return tr("time.h", seconds / 3600L);
    }

    /** A tick count as m:ss, or whole hours from one hour on. */
    static String clockText(long ticks) {
        // 1250 ticks are 62 seconds and become "1:02"; 7300 ticks are 365 seconds and become
        // "6:05".
        long seconds = Math.max(0L, ticks) / 20L;
        if (seconds >= 3600L) return seconds / 3600L + "h";
        return seconds / 60L + ":" + (seconds % 60L < 10L ? "0" : "") + seconds % 60L;
    }

    /** The longest prefix of {@code text} that fits within {@code max}
     *  units with a trailing "...". */
    String fit(String text, int max) {
        // Unlike fitG, the prefix and the mark are measured apart and trailing spaces are stripped
        // only at the end. If no prefix fits, the result is just the mark.
        if (text == null) return "";
        if (host.width(text) <= max) return text;
        String mark = "...";
        int markW = host.width(mark);
        if (max <= markW) return "";
        int end = text.length();
        while (end > 0 && host.width(text.substring(0, end)) + markW > max) end--;
        return text.substring(0, end).stripTrailing() + mark;
    }

    /** Word wrap at {@code max} units; a word too long for a line is cut. */
    List<String> wrap(String text, int max) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        StringBuilder line = new StringBuilder();
        // Splits on single spaces, so a run of spaces yields empty words that join as extra
        // spaces.
        for (String word : text.split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (host.width(joined) <= max) {
                line.setLength(0);
                line.append(joined);
            } else {
                if (!line.isEmpty()) lines.add(line.toString());
                line.setLength(0);
                // An over-wide word starts its own line and is cut with fit rather than split.
                line.append(host.width(word) <= max ? word : fit(word, max));
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /** Word wrap where the first {@code firstLines} lines are
     *  {@code firstMax} wide and the rest {@code max}; a word too wide for
     *  the first lines skips past them. */
    List<String> wrapAround(String text, int firstMax, int firstLines, int max) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            // The limit depends on how many lines are already done, so the first firstLines lines
            // use firstMax.
            if (host.width(joined) <= (lines.size() < firstLines ? firstMax : max)) {
                line.setLength(0);
                line.append(joined);
            } else {
                if (!line.isEmpty()) lines.add(line.toString());
                line.setLength(0);
                while (lines.size() < firstLines && host.width(word) > firstMax) lines.add("");
                int limit = lines.size() < firstLines ? firstMax : max;
                line.append(host.width(word) <= limit ? word : fit(word, limit));
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /** {@link #wrap} measured in grease widths at scale 1. */
    List<String> wrapG(String text, int max) {
        // Same steps as wrap, measured with gw and cut with fitG.
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (gw(joined, 1) <= max) {
                line.setLength(0);
                line.append(joined);
            } else {
                if (!line.isEmpty()) lines.add(line.toString());
                line.setLength(0);
                line.append(gw(word, 1) <= max ? word : fitG(word, max));
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /**
     * Each text is wrapped alone, so two texts never share a line.
     */
    private List<String> wrapAll(List<String> texts, int max) {
        List<String> lines = new ArrayList<>();
        for (String text : texts) {
            lines.addAll(wrap(text, max));
        }
        return lines;
    }

    static int clampInt(int value, int min, int max) {
        // Returns min below the range, otherwise the smaller of value and max.
        return value < min ? min : Math.min(value, max);
    }

    /**
     * Numeric action codes passed as the first argument of host.send; renumbering one changes what
     * the host receives.
     */
    public static final class BattleBridgeAction {
        public static final int WATCH = 0;
        public static final int REQUEST_SHAPE = 1;
        public static final int REQUEST_DETAIL = 2;
        public static final int ACCEPT_SHAPE = 3;
        public static final int ACCEPT_PLACE = 4;
        public static final int ACCEPT_REFIT = 5;
        public static final int TURN_BOW = 6;
        public static final int SET_GROUND_SIZE = 7;
        public static final int SET_OPTION = 8;
        public static final int DESIGNATE = 10;
        public static final int CLEAR_TARGET = 11;
        public static final int SET_MODE = 12;
        public static final int SET_WEAPONS = 13;
        public static final int FIRE_READY = 14;
        public static final int RENAME_GUN = 15;
        public static final int RELEARN_AIM = 16;
        public static final int SET_ARC = 17;

        /**
         * Only holds constants, so it cannot be instantiated.
         */
        private BattleBridgeAction() {}
    }
}
