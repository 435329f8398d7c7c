/*
 * Paints one display face, W by H pixels, from an InventoryFace snapshot. Each public entry makes
 * a fresh painter, whose constructor lays down the panel and the dot matrix, then fills the single
 * Layers held in L and returns it. paint() sends the snapshot through page(), which picks one
 * layout method by the snapshot's page. Each layout draws the shared header row, then its body,
 * and finally the glare. Shapes and text go onto the base or over canvas, while item icons and the
 * fluid and belt rects are only recorded in Layers. Most labels come through translate(), which
 * applies glassSafe() to the translated text.
 */
package com.alsator.renderer.inventory;

import com.alsator.blockentity.inventory.InventoryFace;
import com.alsator.inventory.core.EnergyReadout;
import com.alsator.inventory.core.FaceFormat;
import com.alsator.inventory.core.FlowClock;
import com.alsator.inventory.core.SightGlassLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The face as ink.
 *
 * Turns an {@link InventoryFace} into a {@link Layers}: two ARGB canvases,
 * {@code base} for what is under the icons and {@code over} for what is on
 * top of them, plus the item icons to draw and the rects left for the fluid
 * and the belt. Every string is drawn through {@link GlassCanvas}, upper case
 * and limited to printable ASCII.
 */
public final class FacePainter {

    /**
     * Face width in pixels. Both canvases in Layers are this wide, and centring helpers such as
     * glowCentre() measure against it.
     */
    public static final int W = 224;
    /**
     * Face height in pixels. The contents page also uses 192 as a literal when it measures the
     * room left under the grid.
     */
    public static final int H = 192;
    /**
     * Equal to the y at which verdict() draws its word line; verdict() itself uses the literal
     * 128.
     */
    public static final int VERDICT_Y = 128;

    /**
     * Everything that is not an item. Base is drawn under the icons and over
     * is drawn on top of them.
     */
    public static final class Layers {
        /**
         * Holds the panel, the dot matrix, all text, bars, wells and glare. Everything here sits
         * under the item icons.
         */
        public final GlassCanvas base = new GlassCanvas(W, H);
        /**
         * Holds only what must sit on top of the icons: stack counts, chevrons, the tank's tick
         * marks and labels, and the belt gate.
         */
        public final GlassCanvas over = new GlassCanvas(W, H);
        /** Item icons, in paint order. */
        public final List<Icon> icons = new ArrayList<>();
        /** The fluid column's rect, or null. */
        public int[] fluid;
        /** The belt stripe's rect, or null. */
        public int[] belt;
    }

    /**
     * One recorded item icon: the stack and its square at (x, y) with side size. icon() only ever
     * adds non-empty stacks.
     */
    public record Icon(ItemStack stack, int x, int y, int size) {}

    /**
     * The single output of this painter. Every drawing helper writes into it, and the static
     * entries hand it back once the page is done.
     */
    private final Layers L = new Layers();

    /**
     * Private, so a painter exists only inside paint(), blank() or warming(), and each call starts
     * from a fresh panel.
     */
    private FacePainter() {
        // Fills the whole base canvas first, so every later draw lands on a known background.
        L.base.fill(0, 0, W, H, 0xFF0B1410);            // the panel
        // a faint dot matrix over the whole face
        for (int y = 1; y < H; y += 3)
            for (int x = 1; x < W; x += 3)
                L.base.put(x, y, 0xFF101D16);
    }

    /**
     * The main entry. page() chooses and draws the layout, and each layout method ends by adding
     * the glare.
     */
    public static Layers paint(InventoryFace snap) {
        FacePainter p = new FacePainter();
        p.page(snap);
        return p.L;
    }

    /** An empty face with only the glare on it. */
    public static Layers blank() {
        // Only the constructor's panel and dots are drawn before the glare, so the result has no
        // header and no icons.
        FacePainter p = new FacePainter();
        p.glare();
        return p.L;
    }

    /** The self-test face shown while warming up. */
    public static Layers warming(InventoryFace snap) {
        // The remote flag uses the same source == 1 test as viaLink(). The header scope slot shows
        // the self-test label in green.
        FacePainter p = new FacePainter();
        p.header(snap.source == 1, title(snap),
                 translate(Component.translatable("create_stats.inventory_display.face.self_test")), FaceInks.GREEN, FaceInks.GREEN);
        // The warming-up word is drawn at scale 2, centred at y 80. Its explanatory line sits 24
        // pixels lower at scale 1.
        p.glowCentre(translate(Component.translatable("create_stats.inventory_display.face.warming_up")), 80, FaceInks.GREEN, 2);
        p.L.base.textCentre(translate(Component.translatable("create_stats.inventory_display.face.warming_line")), 0, 104, W, FaceInks.GREEN.label, 1);
        p.glare();
        return p.L;
    }

    /**
     * Resolves a translatable component to its text, then makes it glass-safe: upper case, with
     * anything outside printable ASCII replaced by '?'.
     */
    private static String translate(Component c) { return glassSafe(c.getString()); }

    /** To glass: upper case only, and a mark for anything we do not have. */
    static String glassSafe(String text) {
        // Locale.ROOT keeps the upper-casing independent of the machine's default locale. The
        // builder is sized from the upper-cased text, because upper-casing can change the length.
        String upper = text.toUpperCase(Locale.ROOT);
        StringBuilder b = new StringBuilder(upper.length());
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            // Keeps only chars 0x20 through 0x7E. Anything else, including each half of a
            // surrogate pair, becomes one '?'.
            b.append(c >= 0x20 && c <= 0x7E ? c : '?');
        }
        return b.toString();
    }

    /**
     * Builds the header title. The sized form is used only when sizeA and sizeC are both positive,
     * and sizeB is passed through without a check.
     */
    static String title(InventoryFace snap) {
        // The block's own name is made glass-safe before it is slotted into the sized template.
        String plain = glassSafe(snap.title.getString());
        return snap.sizeA > 0 && snap.sizeC > 0
            ? translate(Component.translatable("create_stats.inventory_display.face.sized", plain, snap.sizeA, snap.sizeB, snap.sizeC))
            : plain;
    }

    /** {@code Math.round} breaks ties upward; {@code round()} in Python ties to even. */
    static int pyRound(double v) { return (int) Math.rint(v); }
    /**
     * Draws a one-pixel-tall horizontal line on base from x0 to x1 at row y.
     */
    private void rule(int x0, int x1, int y, int c) { L.base.fill(x0, y, x1, y + 1, c); }

    // -------------------------------------------------------------------

    private void glow(String s, int x, int y, FaceInks inks, int scale) {
        // All glowing text goes to base, drawn in the ink set's main colour with its halo colour
        // at the given scale.
        L.base.glow(s, x, y, inks.main, inks.halo, scale);
    }

    private void glowRight(String s, int xRight, int y, FaceInks inks, int scale) {
        // Moves the start left by the text's own width, so the text ends at xRight.
        glow(s, xRight - GlassCanvas.width(s, scale), y, inks, scale);
    }

    private void glowCentre(String s, int y, FaceInks inks, int scale) {
        // Centres on the whole face. For example, a 60-pixel-wide string starts at x (224 - 60) /
        // 2 = 82.
        glow(s, (W - GlassCanvas.width(s, scale)) / 2, y, inks, scale);
    }

    /** Centre within a box whose ends are not the face's. */
    private void glowCentreIn(String s, int x, int w, int y, FaceInks inks, int scale) {
        // Integer division puts an odd leftover pixel on the right side of the box.
        glow(s, x + (w - GlassCanvas.width(s, scale)) / 2, y, inks, scale);
    }

    /** A sight glass, drawn into. */
    private void well(int x0, int y0, int x1, int y1, FaceInks inks) {
        // Clears the well's inside to the well colour, then draws a faint top edge and a faint
        // left edge one pixel wide.
        L.base.fill(x0, y0, x1, y1, 0xFF070D0A);
        rule(x0, x1, y0, inks.faint);
        L.base.fill(x0, y0, x0 + 1, y1, inks.faint);
    }

    /**
     * A bar, with its threshold marks drawn over it and reaching two pixels
     * past it at both ends, in the marks' own ink.
     */
    private void bar(int x0, int y0, int x1, int y1, double frac,
                     FaceInks main, double[] marks, FaceInks[] markInks) {
        // Paints the whole track in the faint ink first, so the unlit part stays visible.
        L.base.fill(x0, y0, x1, y1, main.faint);
        // Clamps the fraction to 0..1, so an over-full or negative reading never paints outside
        // the bar.
        frac = Math.max(0, Math.min(1, frac));
        // pyRound(): Python's round() ties to even
        int fw = pyRound((x1 - x0) * frac);
        // A zero-width fill draws nothing, so the top edge and the bright end column are drawn
        // only when fw is positive. This also keeps the end column from landing at x0 - 1.
        if (fw > 0) {
            L.base.fill(x0, y0, x0 + fw, y1, main.mid);
            L.base.fill(x0, y0, x0 + fw, y0 + 1, main.main);   // the lit top edge
            // The last lit column is drawn bright, marking where the level ends.
            L.base.fill(x0 + fw - 1, y0, x0 + fw, y1, main.bright);
        }
        // Expects markInks to be at least as long as marks, since each mark reads its own ink by
        // index.
        for (int i = 0; i < marks.length; i++) {
            // clamped, so a mark above the bar's top stays on the bar
            double mk = Math.max(0, Math.min(1, marks[i]));
            int mx = x0 + pyRound((x1 - x0) * mk);
            // Each mark is one pixel wide and runs from y0 - 2 to y1 + 2, so it stands out above
            // and below the track.
            L.base.fill(mx, y0 - 2, mx + 1, y1 + 2, markInks[i].bright);
        }
    }

    /** The one diagonal band of glare, 26 pixels wide. */
    private void glare() {
        // Scans the whole face but touches only pixels inside the band. The band moves left by 1.4
        // pixels per row.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // At y 0 the band covers x 120 to 145. At y 60 it covers x 36 to 61. From y 105
                // down, d is at least 27 even at x 0, so nothing is drawn.
                double d = x + y * 1.4 - 120;
                if (d < 0 || d >= 26) continue;
                // Blends the glare colour over what is already on base, so the glare must be drawn
                // after everything else on base.
                L.base.put(x, y, GlassCanvas.over(L.base.get(x, y), 0x1615231B));
            }
    }

    private void icon(ItemStack stack, int x, int y, int size) {
        // Null and empty stacks are dropped here, so every caller can pass a slot's stack without
        // checking it first.
        if (stack != null && !stack.isEmpty()) L.icons.add(new Icon(stack, x, y, size));
    }

    /** A stack count, right-aligned on the over layer, with a dark outline under it. */
    private void count(String s, int xRight, int y) {
        // xRight is the right edge. The text's top is placed 7 pixels above the given y, so the
        // count ends just above the cell's bottom corner.
        int x = xRight - GlassCanvas.width(s, 1), yy = y - 7;
        // Four one-pixel offsets outline the digits, and the extra (1, 1) adds a shadow to the
        // lower right.
        for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1},{1,1}})
            L.over.text(s, x + d[0], yy + d[1], 0xFF070D0A, 1);
        // The count itself goes on last, so it sits over its own outline.
        L.over.text(s, x, yy, FaceInks.IDLE.bright, 1);
    }

    /** A 5x3 chevron, pointing up for in and down for out. */
    private void chevron(int x, int y, boolean in, int col) {
        // Rows are read top to bottom, so in gives a point at the top and out gives a point at the
        // bottom.
        String[] rows = in ? new String[]{"..#..", ".###.", "#####"}
                           : new String[]{"#####", ".###.", "..#.."};
        for (int dy = 0; dy < 3; dy++)
            for (int dx = 0; dx < 5; dx++)
                if (rows[dy].charAt(dx) == '#') L.over.put(x + dx, y + dy, col);
        // a dark row above and below, wherever the over layer is still clear
        for (int dx = -1; dx < 6; dx++)
            for (int dy : new int[]{-1, 3}) {
                // A pixel counts as taken when its top byte, the alpha, is non-zero. This keeps
                // the dark rows from covering marks already on the over layer.
                boolean taken = (L.over.get(x + dx, y + dy) >>> 24) != 0;
                if (!taken) L.over.put(x + dx, y + dy, 0xFF070D0A);
            }
    }

    /** The pictogram for a face reading what is in front of it. */
    private static final String[] SNOUT = {
        "..#####..",
        ".#.....#.",
        "#..###..#",
        "#.#...#.#",
        "#.#.#.#.#",
        "#.#...#.#",
        "#..###..#",
        ".#.....#.",
        "..#####..",
    };

    /** The pictogram for a face read over a link. */
    private static final String[] LINK = {
        "...###...",
        "..#...#..",
        "..#.#.#..",
        "..#...#..",
        "...###...",
        "....#....",
        "..#####..",
        ".#.....#.",
        "#########",
    };

    /**
     * Both pictograms are 9 by 9, and only '#' cells are drawn, so the panel shows through the
     * gaps.
     */
    private void picto(boolean remote, int x, int y, int ink) {
        String[] rows = remote ? LINK : SNOUT;
        for (int dy = 0; dy < rows.length; dy++)
            for (int dx = 0; dx < rows[dy].length(); dx++)
                if (rows[dy].charAt(dx) == '#') L.base.put(x + dx, y + dy, ink);
    }

    /** A 9x9 round status pip with a bright core. */
    private void pip(int x, int y, FaceInks inks) {
        // Each cell is shaded by its distance d from the centre (4, 4). Cells past 4.4 are
        // skipped, so the corners, at about 5.66, stay empty while (0, 4), at 4.0, is drawn.
        for (int dy = 0; dy < 9; dy++)
            for (int dx = 0; dx < 9; dx++) {
                double d = Math.hypot(dx - 4, dy - 4);
                if (d > 4.4) continue;
                // d below 1.6 gives the bright core, d below 3.2 the main ring, and the rest the
                // mid rim.
                L.base.put(x + dx, y + dy, d < 1.6 ? inks.bright : d < 3.2 ? inks.main : inks.mid);
            }
    }

    /** The title row every page shares. */
    private void header(boolean remote, String what, String scope, FaceInks scopeInk, FaceInks pictoInk) {
        // The pictogram always sits at (5, 4). The title text starts at x 18, just to its right.
        picto(remote, 5, 4, pictoInk.label);
        // An empty scope takes no room. Otherwise it reserves its own width plus a 10-pixel gap.
        int scopeW = scope.isEmpty() ? 0 : GlassCanvas.width(scope, 1) + 10;
        // The title can use up to 202 pixels minus the scope's share. Starting at x 18, that ends
        // at most at x 220, which is W - 4.
        L.base.text(FaceFormat.trimToGlass(what, 202 - scopeW), 18, 5, pictoInk.main, 1);
        if (!scope.isEmpty()) L.base.textRight(scope, W - 5, 5, scopeInk.main, 1);
        // Every header ends with a faint green rule at y 16, from x 4 to x 220, whatever inks the
        // caller chose.
        rule(4, W - 4, 16, FaceInks.GREEN.faint);
    }

    /**
     * Passes FaceFormat.clock the translated hour-minute and day templates. The result is not run
     * through glassSafe here.
     */
    private static String clock(double s) { return FaceFormat.clock(s,
            Component.translatable("create_stats.inventory_display.face.clock.hm").getString(),
            Component.translatable("create_stats.inventory_display.face.clock.days").getString()); }
    /**
     * Formats a per-minute rate with the translated per-minute suffix.
     */
    private static String rate(double pm) { return FaceFormat.rate(pm, Component.translatable("create_stats.inventory_display.face.per_min").getString()); }

    /** The state word alone, with the time left to its own big figure. */
    private static String clockWord(FlowClock.Kind k) {
        // STEADY, NONE and any other kind give an empty word. verdict() then draws the time alone,
        // lower down.
        return switch (k) {
            case FULL -> translate(Component.translatable("create_stats.inventory_display.face.full_in_word"));
            case EMPTY -> translate(Component.translatable("create_stats.inventory_display.face.empty_in_word"));
            case LOW -> translate(Component.translatable("create_stats.inventory_display.face.low_in_word"));
            case HIGH -> translate(Component.translatable("create_stats.inventory_display.face.high_in_word"));
            case RUNTIME -> translate(Component.translatable("create_stats.inventory_display.face.runtime"));
            default -> "";
        };
    }

    /**
     * The amber thresholds differ by direction. FULL and HIGH turn amber under 300 seconds, while
     * EMPTY, LOW and RUNTIME turn amber under 900. At 600 seconds, FULL stays green but EMPTY is
     * amber.
     */
    private static FaceInks clockInk(FlowClock.Kind k, double s) {
        return switch (k) {
            case FULL, HIGH -> s < 300 ? FaceInks.AMBER : FaceInks.GREEN;
            case EMPTY, LOW, RUNTIME -> s < 900 ? FaceInks.AMBER : FaceInks.GREEN;
            default -> FaceInks.GREEN;
        };
    }

    /** The state and the time as one line. */
    private static String clockLine(FlowClock.Kind k, double s) {
        // The time is formatted once and shared by every branch. The default branch ignores it.
        String t = clock(s);
        return switch (k) {
            case FULL -> translate(Component.translatable("create_stats.inventory_display.face.full_in", t));
            case EMPTY -> translate(Component.translatable("create_stats.inventory_display.face.empty_in", t));
            case LOW -> translate(Component.translatable("create_stats.inventory_display.face.low_in", t));
            case HIGH -> translate(Component.translatable("create_stats.inventory_display.face.high_in", t));
            // RUNTIME has no template taking the time, so the time is added after one space.
            case RUNTIME -> translate(Component.translatable("create_stats.inventory_display.face.runtime")) + " " + t;
            // Any kind without its own case, such as STEADY or NONE, reads as steady.
            default -> translate(Component.translatable("create_stats.inventory_display.face.steady"));
        };
    }

    /** The footer clock, centred, with an optional line under it. */
    private void footerClock(int y, FlowClock.Kind clock, double s, boolean full) {
        // The ink follows the kind and the time left, through clockInk(), for both the big line
        // and the small one.
        FaceInks inks = clockInk(clock, s);
        switch (clock) {
            // STEADY and NONE show the steady word instead of a time. With full set, a scale-1
            // line goes 18 pixels below it.
            case STEADY, NONE -> { glowCentre(translate(Component.translatable("create_stats.inventory_display.face.steady")), y, inks, 2);
                                   if (full) L.base.textCentre(translate(Component.translatable("create_stats.inventory_display.face.nothing_moving")), 0, y + 18, W, inks.label, 1); }
            // Other kinds show the state and the time as one glowing line at scale 2, with the
            // at-this-rate line under it when full is set.
            default -> { glowCentre(clockLine(clock, s), y, inks, 2);
                         if (full) L.base.textCentre(translate(Component.translatable("create_stats.inventory_display.face.at_this_rate")), 0, y + 18, W, inks.label, 1); }
        }
    }

    private void verdict(int x, String word, String time, FaceInks inks, String sub, int centreW) {
        // With a word, the word sits at y 128, scale 2, and the time under it at y 146, scale 3.
        // Without one, the time alone drops to y 140.
        if (word != null && !word.isEmpty()) { put(word, x, 128, inks, 2, centreW); put(time, x, 146, inks, 3, centreW); }
        else put(time, x, 140, inks, 3, centreW);
        if (sub != null && !sub.isEmpty()) {
            // A positive centreW centres the sub line within x to x + centreW. Zero left-aligns it
            // at x, matching put().
            if (centreW > 0) L.base.textCentre(sub, x, 172, centreW, inks.label, 1);
            else L.base.text(sub, x, 172, inks.label, 1);
        }
    }

    /** Centred over a span, or left-aligned from a point when {@code centreW} is 0. */
    private void put(String s, int x, int y, FaceInks inks, int scale, int centreW) {
        // Zero or a negative centreW draws left-aligned from x.
        if (centreW > 0) glowCentreIn(s, x, centreW, y, inks, scale);
        else glow(s, x, y, inks, scale);
    }

    private void flowLine(int y, double in, double out) {
        // The in label and its rate sit at x 8 and 26, the out pair at 120 and 144, all on row y.
        L.base.text(translate(Component.translatable("create_stats.inventory_display.face.in")), 8, y, FaceInks.GREEN.label, 1);
        L.base.text(rate(in), 26, y, FaceInks.GREEN.main, 1);
        L.base.text(translate(Component.translatable("create_stats.inventory_display.face.out")), 120, y, FaceInks.GREEN.label, 1);
        L.base.text(rate(out), 144, y, FaceInks.GREEN.main, 1);
    }

    private void fillLine(int y, double fill) {
        // The label sits one pixel lower than the bar's top, so it lines up with the 8-pixel bar.
        L.base.text(translate(Component.translatable("create_stats.inventory_display.face.fill")), 8, y + 1, FaceInks.GREEN.label, 1);
        String pct = FaceFormat.percent(fill);
        // The bar runs from x 34 to 8 pixels short of where the scale-2 percentage starts, so a
        // wider percentage shortens the bar. No threshold marks are passed.
        bar(34, y, W - 14 - GlassCanvas.width(pct, 2), y + 8, fill, FaceInks.GREEN, new double[0], new FaceInks[0]);
        // The percentage ends at W - 6 and is raised 3 pixels, to centre the larger text on the
        // bar.
        glow(pct, W - 6 - GlassCanvas.width(pct, 2), y - 3, FaceInks.GREEN, 2);
    }

    // -------------------------------------------------------------------

    /** The link distance, as a header reading. */
    private String linkReading(InventoryFace snap) {
        // A negative link distance is shown as 0.
        return translate(Component.translatable("create_stats.inventory_display.face.link", Integer.toString(Math.max(0, snap.linkDistance))));
    }

    /**
     * Source 1 means read over a link. It sets the pictogram and swaps the header scope for the
     * link reading on most pages.
     */
    private boolean viaLink(InventoryFace snap) { return snap.source == 1; }

    private void page(InventoryFace snap) {
        // Each case draws one whole page and its glare. An unhandled page gets only the glare over
        // the bare panel.
        switch (snap.page) {
            case CONTAINER -> contents(snap);
            case VAULT -> vault(snap);
            case TANK, DIESEL -> tank(snap);
            case ENERGY -> energy(snap);
            case BELT -> belt(snap);
            case WATCH_ONE -> watchOne(snap);
            case WATCH_MANY -> watchMany(snap);
            case LINK_TEXT -> feed(snap);
            // Drawn as a message page in idle ink, with three body lines and no header scope.
            case NOTHING -> message(viaLink(snap), translate(Component.translatable("create_stats.inventory_display.face.nothing_behind")),
                    translate(Component.translatable("create_stats.inventory_display.face.nothing_to_read")), List.of(translate(Component.translatable("create_stats.inventory_display.face.no_target.1")), translate(Component.translatable("create_stats.inventory_display.face.no_target.2")), translate(Component.translatable("create_stats.inventory_display.face.no_target.3"))), FaceInks.IDLE, "");
            // The failure page in red. Its first body line repeats the glass-safe block name.
            case CANT_READ -> message(viaLink(snap), title(snap), translate(Component.translatable("create_stats.inventory_display.face.cant_read")),
                    List.of(translate(Component.translatable("create_stats.inventory_display.face.cant_read.1", glassSafe(snap.title.getString()))), translate(Component.translatable("create_stats.inventory_display.face.cant_read.2"))), FaceInks.RED, "");
            case OUT_OF_REACH -> outOfReach(snap);
            // Always drawn with the link pictogram. The last-read line is added only when
            // lastReadSeconds is not negative.
            case NOT_LOADED -> {
                var l = new ArrayList<String>();
                l.add(translate(Component.translatable("create_stats.inventory_display.face.not_loaded.1", glassSafe(snap.title.getString()))));
                l.add(translate(Component.translatable("create_stats.inventory_display.face.not_loaded.2")));
                if (snap.lastReadSeconds >= 0) l.add(translate(Component.translatable("create_stats.inventory_display.face.not_loaded.3", clock(snap.lastReadSeconds))));
                // The short link reading fills the header scope only when linkDistance is not
                // negative. Otherwise the scope is empty, so the title gets the full width.
                message(true, title(snap), translate(Component.translatable("create_stats.inventory_display.face.not_loaded")), l, FaceInks.IDLE,
                        snap.linkDistance >= 0 ? translate(Component.translatable("create_stats.inventory_display.face.link_short", Integer.toString(snap.linkDistance))) : "");
            }
            default -> glare();
        }
    }

    private void contents(InventoryFace snap) {
        // A floor of 1 keeps the slots reading and the grid choice away from zero slots.
        int totalSlots = Math.max(1, snap.totalSlots);
        String name = viaLink(snap) ? linkReading(snap)
                : translate(Component.translatable("create_stats.inventory_display.face.slots", Integer.toString(snap.usedSlots), Integer.toString(totalSlots)));
        header(viaLink(snap), title(snap), name, FaceInks.GREEN, FaceInks.GREEN);

        final var g = SightGlassLayout.forSlots(totalSlots);
        // Stops at whichever runs out first, the cells the grid can show or the slots in the
        // snapshot, so a short slot list leaves the later cells undrawn.
        for (int slot = 0; slot < g.shown() && slot < snap.slots.size(); slot++) {
            int x0 = g.cellX(slot), y0 = g.cellY(slot);
            well(x0, y0, x0 + g.cellW(), y0 + g.cellH(), FaceInks.GREEN);
            ItemStack s = snap.slots.get(slot);
            // An empty slot still gets its well, but no icon, count or chevron.
            if (s.isEmpty()) continue;
            // The icon is inset 3 pixels on each side, so it fills the cell less 6 pixels.
            icon(s, x0 + 3, y0 + 3, g.cellW() - 6);
            // Counts are drawn only for stacks of two or more, anchored at the cell's bottom-right
            // inner corner.
            if (s.getCount() > 1)
                count(Integer.toString(s.getCount()), x0 + g.cellW() - 1, y0 + g.cellH() - 1);
            // A flow array shorter than the slot list reads as no flow for the extra slots.
            byte f = slot < snap.slotFlow.length ? snap.slotFlow[slot] : 0;
            // A flow of 1 gives a green up chevron. Any other non-zero value gives an amber down
            // chevron. Both go in the cell's top-left corner.
            if (f != 0) chevron(x0 + 1, y0 + 1, f == 1, f == 1 ? FaceInks.GREEN.bright : FaceInks.AMBER.bright);
        }

        // The fill line starts 7 pixels under the grid, and everything below is laid out from this
        // y.
        int y = g.bottom() + 7;
        fillLine(y, snap.fill);
        // with less than 90px left under the grid, the mover rows are dropped
        int slotRows = 192 - y;
        // For example, a grid ending at y 60 puts the fill line at 67, which leaves 125 pixels, so
        // the page is not tight. A grid ending at 110 leaves 75, so it is tight.
        boolean tight = slotRows < 90;

        boolean gathering = snap.gatherSeconds >= 0;
        if (!tight) {
            y += 16;
            // The mover rows are drawn only on a roomy page with settled rates. While gathering,
            // their space is left to the gathering notice.
            if (!gathering) movers(y - 2, snap);
            // In the 60 example, movers start at 81 and y ends at 121, where the footer clock
            // goes.
            y += 38;
        } else {
            y += 14;
        }
        if (gathering) {
            // On a roomy page the gathering notice moves 26 pixels up into the unused mover space
            // and is drawn at scale 3. On a tight page it stays at y, at scale 2.
            int cy = tight ? y : y - 26;
            glowCentre(translate(Component.translatable("create_stats.inventory_display.face.gathering")), cy, FaceInks.IDLE, tight ? 2 : 3);
            L.base.textCentre(translate(Component.translatable("create_stats.inventory_display.face.rates_in", clock(snap.gatherSeconds))),
                              0, cy + (tight ? 18 : 27), W, FaceInks.IDLE.label, 1);
        } else {
            // On a tight page the footer drops its explanatory line.
            footerClock(y, snap.clock, snap.clockSeconds, !tight);
        }
        glare();
    }

    /** The in and out rows, each with its rate and its top two movers. */
    private void movers(int y, InventoryFace snap) {
        // g 0 draws the green in row and g 1 the amber out row, 18 pixels apart.
        for (int g = 0; g < 2; g++) {
            boolean in = g == 0;
            List<InventoryFace.Mover> ms = in ? snap.risers : snap.fallers;
            FaceInks inks = in ? FaceInks.GREEN : FaceInks.AMBER;
            int gy = y + g * 18;
            chevron(6, gy + 6, in, inks.bright);
            String r = rate(in ? snap.inPerMinute : snap.outPerMinute);
            L.base.text(in ? translate(Component.translatable("create_stats.inventory_display.face.in_rate", r))
                           : translate(Component.translatable("create_stats.inventory_display.face.out_rate", r)), 14, gy + 5, inks.main, 1);

            int x = 82;
            // At most two movers per row, at x 82 and 154. Each gets a 16-pixel icon with its rate
            // 19 pixels to the right.
            for (int i = 0; i < ms.size() && i < 2; i++) {
                icon(ms.get(i).icon(), x, gy, 16);
                L.base.text(rate(ms.get(i).perMinute()), x + 19, gy + 5, inks.label, 1);
                x += 72;
            }
            // x has not moved when the list is empty, so the nothing label lands at x 82, where
            // the first mover would be.
            if (ms.isEmpty()) L.base.text(translate(Component.translatable("create_stats.inventory_display.face.nothing")), x, gy + 5, FaceInks.IDLE.label, 1);
        }
    }

    // -------------------------------------------------------------------
    private void vault(InventoryFace snap) {
        header(viaLink(snap), title(snap),
                viaLink(snap) ? linkReading(snap) : translate(Component.translatable("create_stats.inventory_display.face.types", Integer.toString(snap.totalTypes))), FaceInks.GREEN, FaceInks.GREEN);

        // Asking for the largest slot count gets the fullest grid the layout offers. Vault tiles
        // are item types, not slots.
        final var g = SightGlassLayout.forSlots(Integer.MAX_VALUE);
        // when not every type fits, the last cell becomes a "more" tile
        boolean more = snap.totalTypes > g.shown();
        // With the more tile, one cell fewer is used for types. The tile list can also cap the
        // count when it is shorter.
        int shown = Math.min(snap.tiles.size(), g.shown() - (more ? 1 : 0));
        for (int slot = 0; slot < shown; slot++) {
            int x0 = g.cellX(slot), y0 = g.cellY(slot);
            well(x0, y0, x0 + g.cellW(), y0 + g.cellH(), FaceInks.GREEN);
            icon(snap.tiles.get(slot).icon(), x0 + 3, y0 + 3, 16);
            L.base.textRight(FaceFormat.compact(snap.tiles.get(slot).count()),
                             x0 + g.cellW() - 4, y0 + 8, FaceInks.GREEN.main, 1);
        }
        if (more) {
            int slot = g.shown() - 1, x0 = g.cellX(slot), y0 = g.cellY(slot);
            well(x0, y0, x0 + g.cellW(), y0 + g.cellH(), FaceInks.IDLE);
            // The tile counts only the types not drawn. For example, with a 24-cell grid, 30 types
            // and 23 shown tiles, it reads 7.
            L.base.textCentre(translate(Component.translatable("create_stats.inventory_display.face.more", Integer.toString(snap.totalTypes - shown))), x0, y0 + 8, g.cellW(), FaceInks.IDLE.main, 1);
        }
        // Measures the grid's full height from its rows, cell height and gap, then adds 5 pixels,
        // instead of using g.bottom() as the contents page does.
        int y = g.y0() + g.rows() * (g.cellH() + g.gap()) + 5;

        fillLine(y, snap.fill);
        y += 16;
        // While gathering, the notice replaces both the flow line and the footer clock.
        if (snap.gatherSeconds >= 0) {
            glowCentre(translate(Component.translatable("create_stats.inventory_display.face.gathering")), y + 4, FaceInks.IDLE, 2);
            L.base.textCentre(translate(Component.translatable("create_stats.inventory_display.face.rates_in", clock(snap.gatherSeconds))),
                              0, y + 22, W, FaceInks.IDLE.label, 1);
        } else {
            flowLine(y, snap.inPerMinute, snap.outPerMinute);
            y += 15;
            footerClock(y, snap.clock, snap.clockSeconds, true);
        }
        glare();
    }

    private void watchOne(InventoryFace snap) {
        // Reads only the first row. An empty row list makes get(0) throw.
        var row = snap.rows.get(0);
        // A state of 0 draws the row in green. Any other state draws it in amber.
        FaceInks inks = row.state() == 0 ? FaceInks.GREEN : FaceInks.AMBER;
        header(viaLink(snap), title(snap), translate(Component.translatable("create_stats.inventory_display.face.watching")), FaceInks.GREEN, FaceInks.GREEN);

        well(8, 24, 48, 64, inks);
        icon(row.icon(), 12, 28, 32);
        // The count is drawn at scale 3 to the right of the 40-pixel well, with the name under it
        // trimmed to 136 pixels.
        glow(FaceFormat.grouped(row.count()), 58, 26, inks, 3);
        L.base.text(FaceFormat.trimToGlass(glassSafe(row.name().getString()), 136), 58, 53, inks.label, 1);
        pip(204, 28, inks);

        // The bar's full scale is the larger of 1.25 times the high mark and 1.05 times the count,
        // and never below 1. So the count never reaches the bar's end, and a zero scale cannot
        // divide. With low 100, high 400 and count 200, hot is 500, the fill is 0.4 and the marks
        // are at 0.2 and 0.8.
        double hot = Math.max(row.high() * 1.25, row.count() * 1.05);
        hot = Math.max(hot, 1);
        bar(8, 74, 216, 86, row.count() / hot, inks,
                new double[]{row.low() / hot, row.high() / hot},
                new FaceInks[]{FaceInks.AMBER, FaceInks.AMBER});
        // threshold labels near their marks, kept apart and on the face
        int lx = 8 + pyRound(208L * row.low() / hot);
        int hx = 8 + pyRound(208L * row.high() / hot);
        String lo = translate(Component.translatable("create_stats.inventory_display.face.mark_low", FaceFormat.compact(row.low()))), hi = translate(Component.translatable("create_stats.inventory_display.face.mark_high", FaceFormat.compact(row.high())));
        // The low label starts 22 pixels left of its mark, but never before x 8. In the example
        // that is x 28.
        int loX = Math.max(8, lx - 22);
        L.base.text(lo, loX, 91, FaceInks.AMBER.label, 1);
        // The high label aims to end 30 pixels right of its mark, capped at 216, and starts at
        // least 6 pixels after the low label ends.
        int hiX = Math.max(Math.min(216, hx + 30) - GlassCanvas.width(hi, 1),
                           loX + GlassCanvas.width(lo, 1) + 6);
        // If keeping clear of the low label pushes it past the right edge, the edge wins, and the
        // two labels may touch.
        L.base.text(hi, Math.min(hiX, 216 - GlassCanvas.width(hi, 1)), 91, FaceInks.AMBER.label, 1);

        // While gathering, the verdict shows the gathering word and the time left, centred across
        // the full face width.
        if (snap.gatherSeconds >= 0) verdict(0, null, translate(Component.translatable("create_stats.inventory_display.face.gathering")), FaceInks.IDLE, translate(Component.translatable("create_stats.inventory_display.face.rates_in", clock(snap.gatherSeconds))), 224);
        else {
            flowLine(108, row.inPerMinute(), row.outPerMinute());
            // LOW or EMPTY with under 900 seconds left turns the verdict amber even when the row's
            // state is green.
            FaceInks vInks = (row.clock() == FlowClock.Kind.LOW || row.clock() == FlowClock.Kind.EMPTY) && row.clockSeconds() < 900 ? FaceInks.AMBER : inks;
            if (row.clock() == FlowClock.Kind.STEADY || row.clock() == FlowClock.Kind.NONE)
                verdict(0, null, translate(Component.translatable("create_stats.inventory_display.face.steady")), vInks, translate(Component.translatable("create_stats.inventory_display.face.nothing_moving")), 224);
            else
                verdict(0, clockWord(row.clock()), clock(row.clockSeconds()), vInks, translate(Component.translatable("create_stats.inventory_display.face.at_this_rate")), 224);
        }
        glare();
    }

    private void watchMany(InventoryFace snap) {
        header(viaLink(snap), title(snap), translate(Component.translatable("create_stats.inventory_display.face.watching_n", Integer.toString(snap.rows.size()))), FaceInks.GREEN, FaceInks.GREEN);
        // Rows start at y 20 and are 50 pixels apart, so the header rule at 16 stays clear.
        int y = 20;
        for (var row : snap.rows) {
            FaceInks inks = row.state() == 0 ? FaceInks.GREEN : FaceInks.AMBER;
            well(6, y, 30, y + 24, inks);
            icon(row.icon(), 10, y + 4, 16);
            String n = FaceFormat.grouped(row.count());
            // The name runs from x 36 up to 6 pixels short of the scale-2 count, which ends at x
            // 204.
            int nameW = 204 - GlassCanvas.width(n, 2) - 36 - 6;
            L.base.text(FaceFormat.trimToGlass(glassSafe(row.name().getString()), nameW), 36, y + 2, inks.label, 1);
            glowRight(n, 204, y, inks, 2);
            pip(210, y + 3, inks);
            // Uses the same full-scale rule as watchOne(): the larger of 1.25 times high and 1.05
            // times the count, at least 1.
            double hot = Math.max(row.high() * 1.25, row.count() * 1.05);
            hot = Math.max(hot, 1);
            bar(36, y + 18, 216, y + 23, row.count() / hot, inks,
                    new double[]{row.low() / hot, row.high() / hot},
                    new FaceInks[]{FaceInks.AMBER, FaceInks.AMBER});
            // left: the motion; right: the threshold state, or else the clock
            double net = row.netPerMinute();
            // While gathering, the motion shows the gathering word. A net under 0.05 per minute
            // either way reads as steady. Otherwise the net rate is shown with an explicit sign.
            String motion = snap.gatherSeconds >= 0 ? translate(Component.translatable("create_stats.inventory_display.face.gathering"))
                          : Math.abs(net) < 0.05 ? translate(Component.translatable("create_stats.inventory_display.face.steady"))
                          : (net > 0 ? "+" : "-") + rate(Math.abs(net));
            L.base.text(motion, 36, y + 30, inks.main, 1);
            // State 2 and state 1 each show their threshold note. Otherwise the clock line is
            // shown, unless the clock is steady, is none, or rates are still gathering.
            String stateNote = row.state() == 2 ? translate(Component.translatable("create_stats.inventory_display.face.above_high"))
                            : row.state() == 1 ? translate(Component.translatable("create_stats.inventory_display.face.below_low"))
                            : (row.clock() == FlowClock.Kind.STEADY || row.clock() == FlowClock.Kind.NONE || snap.gatherSeconds >= 0)
                            ? "" : clockLine(row.clock(), row.clockSeconds());
            L.base.textRight(stateNote, 216, y + 30, inks.main, 1);
            y += 50;
            // Draws a divider 6 pixels above the next row's top, only while y is under 170, so no
            // rule is drawn near the face's bottom.
            if (y < 170) rule(6, W - 6, y - 6, FaceInks.GREEN.faint);
        }
        glare();
    }

    // -------------------------------------------------------------------
    private void tank(InventoryFace snap) {
        // TANK and DIESEL share this layout. The diesel page adds its RPM line and an amber level
        // when no fluid stack is known.
        boolean dieselPage = snap.page == InventoryFace.Page.DIESEL;
        String sub = snap.fluid.isEmpty() ? "" : glassSafe(snap.fluid.getHoverName().getString());
        // The header scope falls back in order: fluid name, then boiler level when one is set,
        // then the link reading, which wins whenever the face is read over a link.
        if (snap.boilerLevel >= 0) sub = translate(Component.translatable("create_stats.inventory_display.face.level", Integer.toString(snap.boilerLevel)));
        if (viaLink(snap)) sub = linkReading(snap);
        header(viaLink(snap), title(snap), sub, FaceInks.GREEN, FaceInks.GREEN);

        // The column frame spans x 8 to 60. The dark inside, x 10 to 58 and y 22 to 184, is 162
        // pixels tall.
        L.base.fill(8, 20, 60, 186, FaceInks.GREEN.faint);
        L.base.fill(10, 22, 58, 184, 0xFF070D0A);
        // A capacity of zero or less gives an empty column, which avoids dividing by zero.
        double fill = snap.fluidCapacity > 0
                ? Math.max(0, Math.min(1, (double) snap.fluidAmount / snap.fluidCapacity)) : 0;
        // For example, a half-full tank gives 184 - 81 = 103.
        int liquidY = 184 - pyRound(162 * fill);
        // With a known fluid, only the rect is recorded, and the liquid itself is not painted
        // here. Nothing is recorded when the level rounds to zero pixels.
        if (!snap.fluid.isEmpty() && liquidY < 184)
            L.fluid = new int[]{10, liquidY, 58, 184};
        else if (dieselPage && liquidY < 184) {
            L.base.fill(10, liquidY, 58, 184, FaceInks.AMBER.dim);
            L.base.fill(10, liquidY, 58, liquidY + 1, FaceInks.AMBER.mid);
        }

        // eight ticks on anything larger than a bucket, except a cauldron, which gets three
        int divs = !snap.cauldron && snap.fluidCapacity > 1000 ? 8 : 3;
        for (int i = 0; i <= divs; i++) {
            // Tick i sits at i / divs of the column's height, with tick 0 on the floor and the
            // last tick at the top, y 22.
            int dy = 184 - pyRound(162.0 * i / divs);
            // With eight divisions, even ticks are tall (14 pixels) and odd ones short (7). With
            // three, every tick is tall.
            boolean tall = i % 2 == 0 || divs == 3;
            L.over.fill(58 - (tall ? 14 : 7), dy, 58, dy + 1, FaceInks.GREEN.bright);
            if (divs == 8 && tall && i > 0 && i < 8) {
                // the tall inner ticks are labelled in buckets
                String mark = FaceFormat.compact(Math.round(snap.fluidCapacity * i / 8.0 / 1000));
                // a dark outline, so the label reads over the fluid
                for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}})
                    L.over.text(mark, 13 + d[0], dy - 3 + d[1], 0xFF070D0A, 1);
                L.over.text(mark, 13, dy - 3, FaceInks.GREEN.bright, 1);
            }
        }

        // The amount glows at scale 3 to the right of the column, with the capacity line under it.
        glow(FaceFormat.buckets(snap.fluidAmount) + " B", 70, 24, FaceInks.GREEN, 3);
        L.base.text(translate(Component.translatable("create_stats.inventory_display.face.of", FaceFormat.buckets(snap.fluidCapacity) + " B")), 70, 53, FaceInks.GREEN.label, 1);
        glowRight(FaceFormat.percent(fill), W - 8, 49, FaceInks.GREEN, 2);

        // Rates are rounded to whole units before they are formatted as buckets, and are hidden
        // while still gathering.
        if (snap.gatherSeconds < 0) {
            L.base.text(translate(Component.translatable("create_stats.inventory_display.face.in")), 70, 74, FaceInks.GREEN.label, 1);
            L.base.text(translate(Component.translatable("create_stats.inventory_display.face.buckets_per_min", FaceFormat.buckets(Math.round(snap.inPerMinute)))), 94, 74, FaceInks.GREEN.main, 1);
            L.base.text(translate(Component.translatable("create_stats.inventory_display.face.out")), 70, 88, FaceInks.GREEN.label, 1);
            L.base.text(translate(Component.translatable("create_stats.inventory_display.face.buckets_per_min", FaceFormat.buckets(Math.round(snap.outPerMinute)))), 94, 88, FaceInks.GREEN.main, 1);
        }

        if (snap.boilerLevel >= 0) {
            L.base.text(translate(Component.translatable("create_stats.inventory_display.face.heat")), 70, 103, FaceInks.AMBER.label, 1);
            // eighteen heat segments, lit up to the boiler level
            for (int i = 0; i < 18; i++)
                L.base.fill(98 + 6 * i, 103, 102 + 6 * i, 110, i < snap.boilerLevel ? FaceInks.AMBER.main : FaceInks.AMBER.faint);
            L.base.text(translate(Component.translatable("create_stats.inventory_display.face.engines", Integer.toString(snap.engines))) + "  " + translate(Component.translatable("create_stats.inventory_display.face.whistles", Integer.toString(snap.whistles))),
                        70, 114, FaceInks.GREEN.main, 1);
        }
        if (dieselPage) {
            // Diesel state 2 shows the nothing label in amber. Otherwise a speed above 0.01 is
            // rounded to whole RPM, and anything lower reads as steady.
            String rpm = snap.dieselState == 2 ? translate(Component.translatable("create_stats.inventory_display.face.nothing"))
                : snap.dieselRpm > 0.01f ? Math.round(snap.dieselRpm) + " RPM"
                : translate(Component.translatable("create_stats.inventory_display.face.steady"));
            L.base.text(rpm, 70, 103, snap.dieselState == 2 ? FaceInks.AMBER.main : FaceInks.GREEN.main, 1);
        }

        // The verdict is left-aligned at x 70, beside the column. Gathering comes first, then
        // steady or none, then the clock word and time.
        if (snap.gatherSeconds >= 0) {
            verdict(70, null, translate(Component.translatable("create_stats.inventory_display.face.gathering")), FaceInks.IDLE, translate(Component.translatable("create_stats.inventory_display.face.rates_in", clock(snap.gatherSeconds))), 0);
        } else if (snap.clock == FlowClock.Kind.STEADY || snap.clock == FlowClock.Kind.NONE) {
            verdict(70, null, translate(Component.translatable("create_stats.inventory_display.face.steady")), FaceInks.GREEN, translate(Component.translatable("create_stats.inventory_display.face.nothing_moving")), 0);
        } else {
            verdict(70, clockWord(snap.clock), clock(snap.clockSeconds), clockInk(snap.clock, snap.clockSeconds), translate(Component.translatable("create_stats.inventory_display.face.at_this_rate")), 0);
        }
        glare();
    }

    // -------------------------------------------------------------------
    private void energy(InventoryFace snap) {
        // The count kind is clamped to 0..2 before it indexes the Count values. BLOCKS shows a
        // block count. Otherwise the grid label appears only when energyGrid is set.
        String sub = EnergyReadout.Count.values()[Math.max(0, Math.min(2, snap.energyCountKind))] == EnergyReadout.Count.BLOCKS
                ? translate(Component.translatable("create_stats.inventory_display.face.blocks", Long.toString(snap.energyCount)))
                : snap.energyGrid ? translate(Component.translatable("create_stats.inventory_display.face.grid")) : "";
        if (viaLink(snap)) sub = linkReading(snap);
        header(viaLink(snap), title(snap), sub, FaceInks.GREEN, FaceInks.GREEN);

        // Without storage there is no gauge, percentage or verdict. The page shows the in-rate in
        // large text and the flow rows when there is a flow, or else just the header.
        if (!snap.energyStored) {
            // nothing stored: only the flow, if there is one
            if (snap.energyFlows) {
                glow(feText(snap.energyIn), 10, 24, FaceInks.GREEN, 3);
                energyRows(snap, 10);
            }
            glare();
            return;
        }

        L.base.fill(8, 20, 52, 186, FaceInks.GREEN.faint);

        // twelve segments, lit up to the stored fraction
        double fEnergy = snap.energyCapacity > 0
            ? Math.max(0, Math.min(1, (double) snap.energy / snap.energyCapacity)) : 0;
        // The small epsilon stops an exact multiple of 1/12 from rounding up to an extra segment.
        // At 0.5, ceil(5.999999) lights 6. At 0.51, 7 are lit.
        int filled = (int) Math.ceil(fEnergy * 12 - 1e-6);
        for (int i = 0; i < 12; i++) {
            // Segments run bottom-up at a pitch of 164/12 pixels and are each 11.67 tall. Segment
            // 0 spans y 172 to 184 and segment 11 spans 22 to 34.
            int y1 = 184 - pyRound(i * 13.666666666666666);
            int y0 = pyRound(y1 - 11.666666666666666);
            boolean lit = i < filled;
            L.base.fill(10, y0, 50, y1, lit ? FaceInks.GREEN.main : 0xFF070D0A);
            if (lit) {
                // A lit segment gets a one-pixel bright top and a two-pixel mid band at its foot.
                L.base.fill(10, y0, 50, y0 + 1, FaceInks.GREEN.bright);
                L.base.fill(10, y1 - 2, 50, y1, FaceInks.GREEN.mid);
            }
        }

        glow(FaceFormat.fe(snap.energy), 62, 24, FaceInks.GREEN, 3);
        L.base.text(translate(Component.translatable("create_stats.inventory_display.face.of", FaceFormat.fe(snap.energyCapacity))), 62, 53, FaceInks.GREEN.label, 1);
        glowRight(FaceFormat.percent(fEnergy), W - 8, 49, FaceInks.GREEN, 2);
        if (snap.energyFlows) energyRows(snap, 62);
        // The verdict is skipped entirely when the energy clock kind is NONE.
        if (snap.energyClock != EnergyReadout.Clock.NONE.ordinal()) energyVerdict(snap, 62);
        glare();
    }

    /** The verdict, left-aligned from {@code x}. */
    private void energyVerdict(InventoryFace snap, int x) {
        if (snap.gatherSeconds >= 0) {
            verdict(x, null, translate(Component.translatable("create_stats.inventory_display.face.gathering")), FaceInks.IDLE,
                    translate(Component.translatable("create_stats.inventory_display.face.rates_in", clock(snap.gatherSeconds))), 0);
        } else if (snap.clock == FlowClock.Kind.STEADY || snap.clock == FlowClock.Kind.NONE) {
            verdict(x, null, translate(Component.translatable("create_stats.inventory_display.face.steady")), FaceInks.GREEN, translate(Component.translatable("create_stats.inventory_display.face.nothing_moving")), 0);
        } else {
            // A runtime of 300 seconds or less turns amber. This is tighter than clockInk(), which
            // uses 900 for RUNTIME.
            FaceInks inks = snap.clock == FlowClock.Kind.RUNTIME && snap.clockSeconds <= 300
                    ? FaceInks.AMBER : FaceInks.GREEN;
            // A QUOTED energy clock changes the sub line to the forecast wording. The word and
            // time are drawn the same way in both cases.
            String sub = snap.energyClock == EnergyReadout.Clock.QUOTED.ordinal()
                    ? translate(Component.translatable("create_stats.inventory_display.face.as_forecast")) : translate(Component.translatable("create_stats.inventory_display.face.at_this_rate"));
            verdict(x, clockWord(snap.clock), clock(snap.clockSeconds), inks, sub, 0);
        }
    }

    private static String feText(long per) { return translate(Component.translatable("create_stats.inventory_display.face.fe_per_tick", FaceFormat.grouped(per))); }

    private void energyRows(InventoryFace snap, int x) {
            L.base.text(translate(Component.translatable("create_stats.inventory_display.face.in")), x, 72, FaceInks.GREEN.label, 1);
            L.base.text(feText(snap.energyIn), x + 24, 72, FaceInks.GREEN.main, 1);
            L.base.text(translate(Component.translatable("create_stats.inventory_display.face.out")), x, 86, FaceInks.GREEN.label, 1);
            L.base.text(feText(snap.energyOut), x + 24, 86, FaceInks.GREEN.main, 1);
            // Net is in minus out. A '+' is added only when it is positive, and a negative net is
            // drawn in amber.
            long net = snap.energyIn - snap.energyOut;
            L.base.text(translate(Component.translatable("create_stats.inventory_display.face.net")), x, 100, FaceInks.GREEN.label, 1);
            L.base.text((net > 0 ? "+" : "") + feText(net), x + 24, 100,
                        net >= 0 ? FaceInks.GREEN.main : FaceInks.AMBER.main, 1);

    }

    private void belt(InventoryFace snap) {
        header(viaLink(snap), title(snap), translate(Component.translatable("create_stats.inventory_display.face.on_belt", Integer.toString(snap.itemsOnBelt))), FaceInks.GREEN, FaceInks.GREEN);

        // The frame spans x 3 to 221. The rect recorded just inside it, 4 to 220 by 26 to 54, is
        // the part of the belt stripe not painted here.
        L.base.fill(3, 24, 221, 56, FaceInks.GREEN.faint);
        L.belt = new int[]{4, 26, 220, 54};

        // the dashed gate line across the belt
        for (int y = 22; y < 58; y += 2)
            L.over.fill(112, y, 113, y + 1, FaceInks.GREEN.bright);
        L.over.text(translate(Component.translatable("create_stats.inventory_display.face.gate")), 98, 60, FaceInks.GREEN.label, 1);

        int y = 70;
        // Up to three passing items, 19 pixels apart, starting at y 70.
        for (int i = 0; i < snap.passing.size() && i < 3; i++) {
            var m = snap.passing.get(i);
            well(8, y, 26, y + 18, FaceInks.GREEN);
            icon(m.icon(), 9, y + 1, 16);
            String r = rate(m.perMinute());
            // The name runs from x 32 up to 6 pixels short of the right-aligned rate that ends at
            // 216.
            int nameW = 216 - GlassCanvas.width(r, 1) - 6 - (8 + 24);
            L.base.text(FaceFormat.trimToGlass(glassSafe(m.icon().getHoverName().getString()), nameW), 32, y + 6, FaceInks.GREEN.label, 1);
            // A zero or negative rate is drawn in idle ink.
            L.base.textRight(r, 216, y + 6, m.perMinute() > 0 ? FaceInks.GREEN.main : FaceInks.IDLE.main, 1);
            y += 19;
        }

        // A stall takes priority over gathering, which takes priority over the normal passing
        // verdict. All three are centred across the face.
        if (snap.stalledSeconds >= 0) verdict(0, translate(Component.translatable("create_stats.inventory_display.face.stalled")), clock(snap.stalledSeconds), FaceInks.RED, translate(Component.translatable("create_stats.inventory_display.face.nothing_passed")), 224);
        else if (snap.gatherSeconds >= 0) verdict(0, null, translate(Component.translatable("create_stats.inventory_display.face.gathering")), FaceInks.IDLE, translate(Component.translatable("create_stats.inventory_display.face.rates_in", clock(snap.gatherSeconds))), 224);
        else verdict(0, translate(Component.translatable("create_stats.inventory_display.face.passing")), rate(snap.passPerMinute), FaceInks.GREEN,
                translate(Component.translatable("create_stats.inventory_display.face.passing_line")), 224);
        glare();
    }

    // -------------------------------------------------------------------
    private void feed(InventoryFace snap) {
        // Always drawn with the link pictogram. The title moves into the header scope, and the
        // header text becomes the display link label.
        header(true, translate(Component.translatable("create_stats.inventory_display.face.display_link")), title(snap), FaceInks.GREEN, FaceInks.GREEN);
        int y = 24;
        for (int i = 0; i < snap.lines.size() && i < 8; i++) {
            String s = glassSafe(snap.lines.get(i));
            // At most eight lines at a 12-pixel pitch, ending at y 108. Each line is cut to 36
            // chars after it is made glass-safe.
            L.base.text(s.length() > 36 ? s.substring(0, 36) : s, 8, y, FaceInks.GREEN.main, 1);
            y += 12;
        }
        glare();
    }

    private void outOfReach(InventoryFace snap) {
        var l = new ArrayList<String>();
        if (snap.otherDimension) {
            // The other-dimension notice is wrapped at 36 chars. Otherwise it shows the distance
            // and base reach, plus the tier and reach needed when neededTier is positive.
            l.addAll(wrap(translate(Component.translatable("create_stats.inventory_display.face.other_dimension")), 36));
        } else {
            l.add(translate(Component.translatable("create_stats.inventory_display.face.out_of_reach.1", Integer.toString(snap.linkDistance))));
            l.add(translate(Component.translatable("create_stats.inventory_display.face.out_of_reach.2", Integer.toString(snap.baseReach))));
            if (snap.neededTier > 0) {
                l.add(translate(Component.translatable("create_stats.inventory_display.face.out_of_reach.3", tierName(snap.neededTier))));
                l.add(translate(Component.translatable("create_stats.inventory_display.face.out_of_reach.4", Integer.toString(snap.neededReach))));
            }
        }
        message(true, title(snap), translate(Component.translatable("create_stats.inventory_display.face.out_of_reach")), l, FaceInks.RED,
                snap.linkDistance >= 0 ? translate(Component.translatable("create_stats.inventory_display.face.link_short", Integer.toString(snap.linkDistance))) : "");
    }

    /**
     * Tier 1 and 2 have their own names. Any other value, including 0 or negatives, falls to the
     * last name.
     */
    private static String tierName(int t) { return switch (t) { case 1 -> translate(Component.translatable("create_stats.inventory_display.antenna.small")); case 2 -> translate(Component.translatable("create_stats.inventory_display.antenna.advanced")); default -> translate(Component.translatable("create_stats.inventory_display.antenna.trt")); }; }

    /** Greedy word wrap against a character budget. */
    static List<String> wrap(String text, int max) {
        var out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (String word : text.split(" ")) {
            // A word that would push the line past max first flushes the current line. A single
            // word longer than max still gets a line of its own, unbroken.
            if (cur.length() > 0 && cur.length() + 1 + word.length() > max) {
                out.add(cur.toString());
                cur.setLength(0);
            }
            if (cur.length() > 0) cur.append(' ');
            cur.append(word);
        }
        // Empty text yields an empty list, because its only word is empty and an empty line is
        // never added. For example, "AB CD EF" with max 5 gives "AB CD" and "EF".
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /**
     * A message page. The title lines are centred around y 74 rather than
     * starting there, with the body lines below them.
     */
    private void message(boolean remote, String name, String title, List<String> body, FaceInks inks, String sub) {
        // A red page uses idle ink for the pictogram and title, and red only for the scope and the
        // large title lines.
        header(remote, name, sub, inks, inks == FaceInks.RED ? FaceInks.IDLE : inks);
        // a title line wider than 200px at scale 3 is split in two
        var lines = new ArrayList<String>();
        for (String raw : title.split("\n")) {
            // Only lines wider than 200 pixels at scale 3 that contain a space are split. A single
            // wide word is kept whole.
            if (GlassCanvas.width(raw, 3) > 200 && raw.contains(" ")) {
                // break at the space that leaves the wider half narrowest
                int at = -1, best = Integer.MAX_VALUE;
                for (int i = 0; i < raw.length(); i++)
                    if (raw.charAt(i) == ' ') {
                        int spread = Math.max(GlassCanvas.width(raw.substring(0, i), 3),
                                              GlassCanvas.width(raw.substring(i + 1), 3));
                        if (spread < best) { best = spread; at = i; }
                    }
                lines.add(raw.substring(0, at));
                lines.add(raw.substring(at + 1));
            } else lines.add(raw);
        }
        // Integer math centres the block on y 74. One line starts at 74, two at 62 and three at
        // 49, each 25 pixels apart.
        int top = 74 - (lines.size() - 1) * 25 / 2;
        for (int i = 0; i < lines.size(); i++) glowCentre(lines.get(i), top + i * 25, inks, 3);
        // Body lines start 8 pixels below the last title line and are 11 pixels apart. On a red
        // page they use idle main ink, and otherwise the page ink's label colour.
        int y = top + 25 * lines.size() + 8;
        for (String line : body) {
            L.base.textCentre(line, 0, y, W, inks == FaceInks.RED ? FaceInks.IDLE.main : inks.label, 1);
            y += 11;
        }
        glare();
    }

}
