/*
 * Paints the chart paper from a ChartHistory, layer over layer in a fixed order. Paper, grain and
 * night shading come first, then grid, rules and skip markers, then sprockets, labels and alarm
 * lines, and the ink trace goes over everything. ChartPaperLayout supplies the per-column flags,
 * rules, skip columns and labels. The plot band runs from row 6 to height - 17, between the
 * sprockets and the labels.
 */
package com.alsator.renderer.inventory;

import com.alsator.inventory.core.ChartHistory;
import com.alsator.inventory.core.ChartPaperLayout;

import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * The chart paper: a grained sheet with night shading, value grid, time rules, skip markers,
 * sprocket holes, labels, dashed alarm lines and the value trace, all laid out by a
 * {@link ChartPaperLayout} and painted onto a {@link GlassCanvas}.
 */
public final class PaperPainter {

    private static final int PAPER = 0xFFE8E0CC;
    private static final int GRAIN = 0xFFE2DAC5;
    private static final int GRID = 0xFFCE968C;
    private static final int GRID_HALF = 0xFFBE7064;
    private static final int RULE_MAJOR = 0xFFBA6A60;
    private static final int RULE_MINOR = 0xFFCE968C;
    private static final int RULE_DAY = 0xFF96463E;
    private static final int SKIP = 0xFF3A322E;
    private static final int SPROCKET = 0xFF464038;
    private static final int LABEL = 0xFF784640;
    private static final int LOW = 0xFFE68C28;
    private static final int HIGH = 0xFF3C6EC8;
    private static final int INK = 0xFFB02834;
    private PaperPainter() {}

    /** A hash noise in [0,1] over integer coordinates and a seed. */
    public static double vnoise(long x, long y, long seed) {
        // Mixes the coordinates and seed in 32-bit unsigned arithmetic and keeps the low 16 bits.
        // The same inputs always give the same value in 0..1.
        long h = (x * 374761393L + y * 668265263L + seed * 2246822519L) & 0xFFFFFFFFL;
        h = (h ^ (h >>> 13)) * 1274126177L & 0xFFFFFFFFL;
        h = h ^ (h >>> 16);
        return (h & 0xFFFF) / 65535.0;
    }

    /**
     * The paper over the history's layout. {@code lowFraction}/{@code highFraction} are the alarm
     * lines in 0..1 of the scale; NaN draws no line.
     *
     * @param scale the value drawn at the top of the sheet
     */
    public static GlassCanvas paint(ChartHistory history, int width, int height,
                                    int daySpan, int scale, float lowFraction, float highFraction) {
        GlassCanvas c = new GlassCanvas(width, height);
        c.fill(0, 0, width, height, PAPER);
        // background grain
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Halving the coordinates makes each noise value cover a 2x2 block.
                if (vnoise(x / 2, y / 2, 7) > 0.8) c.put(x, y, GRAIN);
            }
        }
        // With height 64, the band is rows 6 to 47, the labels sit on rows 50 to 56 and the lower
        // sprockets on rows 60 to 62.
        int top = 6, bot = height - 17;
        ChartPaperLayout layout = ChartPaperLayout.of(history, width, daySpan,
                day -> Component.translatable("create_stats.inventory_display.face.paper.day", Integer.toString(day)).getString());
        // the night columns, darkened
        for (int x = 0; x < width; x++) {
            ChartPaperLayout.Column col = layout.columns().get(x);
            if (col.blank() || !col.night()) continue;
            for (int y = top; y <= bot; y++) {
                int px = c.get(x, y);
                // Subtracts 26, 22 and 8 from red, green and blue, floored at 0. This runs before
                // the grid, so the lines drawn afterwards stay undarkened.
                c.put(x, y, 0xFF000000 | sub(px >> 16, 26) << 16 | sub(px >> 8, 22) << 8 | sub(px, 8));
            }
        }
        // the value-scale rows every tenth; the 0, 50 and 100% rows darker and dotted
        for (int i = 0; i <= 10; i++) {
            // Rounds half to even. With top 6 and bot 47, i = 5 gives 41 * 0.5 = 20.5, which
            // rounds to 20, so the row is 27.
            int ry = bot - pyRound((bot - top) * i / 10.0);
            int shade = (i % 5 != 0) ? GRID : GRID_HALF;
            // Rows where i is a multiple of 5 are drawn in every column in GRID_HALF. The others
            // are drawn only on even columns.
            for (int x = 0; x < width; x++) if (i % 5 == 0 || x % 2 == 0) c.put(x, ry, shade);
        }
        // the time rules - major ones solid, minor ones every third pixel, day rules in their own colour
        for (ChartPaperLayout.Rule rule : layout.rules()) {
            int shade = rule.dayRule() ? RULE_DAY : (rule.major() ? RULE_MAJOR : RULE_MINOR);
            for (int y = top; y <= bot; y++) {
                if (rule.major() || y % 3 == 0) c.put(rule.x(), y, shade);
            }
        }
        // the skip markers - a line either side of each skip column
        Set<Integer> skipCol = new HashSet<>(layout.skips());
        for (int x : layout.skips()) {
            for (int n : new int[] { x - 1, x + 1 }) {
                // Markers reach one row beyond the band each way and overwrite the grid and rules.
                // For a skip at the first or last column, the off-canvas side is clipped away.
                for (int y = top - 1; y <= bot + 1; y++) c.put(n, y, SKIP);
            }
        }
        // the sprocket holes every 8 pixels along the top and bottom edges
        for (int cx = 3; cx < width; cx += 8) {
            c.fill(cx, 1, cx + 3, 4, SPROCKET);
            c.fill(cx, height - 4, cx + 3, height - 1, SPROCKET);
        }
        // the time labels under the sheet
        for (ChartPaperLayout.Label label : layout.labels()) {
            c.text(FacePainter.glassSafe(label.text()), label.x(), height - 14, LABEL, 1);
        }
        // the alarm lines, dashed
        dashed(c, lowFraction, top, bot, width, LOW);
        dashed(c, highFraction, top, bot, width, HIGH);
        // the value trace, broken at blank, gap and skip columns
        double max = Math.max(1, scale);
        int prevY = Integer.MIN_VALUE;
        for (int x = 0; x < width; x++) {
            ChartPaperLayout.Column col = layout.columns().get(x);
            // Blank and gap columns draw nothing and reset prevY, so the trace does not bridge
            // them. Skip columns also reset, but still plot their own point.
            if (col.blank() || col.gap()) { prevY = Integer.MIN_VALUE; continue; }
            if (skipCol.contains(x)) prevY = Integer.MIN_VALUE;
            double fraction = Math.max(0, Math.min(1, history.value(col.sample()) / max));
            int y = bot - pyRound((bot - top) * fraction);
            // The ink fills the vertical span from the previous point to this one, so steep
            // changes stay connected. After a reset, a single pixel is drawn.
            int lo = prevY == Integer.MIN_VALUE ? y : Math.min(prevY, y);
            int hi = prevY == Integer.MIN_VALUE ? y : Math.max(prevY, y);
            for (int py = lo; py <= hi; py++) {
                c.put(x, py, INK);
                // The shadow at py + 1 is overwritten by ink on the next pass, so only the pixel
                // below hi keeps it. That pixel becomes halfway between its old colour and (176,
                // 40, 52).
                if (py + 1 <= bot) {   // a half-tone shadow under the ink
                    int under = c.get(x, py + 1);
                    c.put(x, py + 1, 0xFF000000
                            | (((under >> 16 & 0xFF) + 176) / 2) << 16
                            | (((under >> 8 & 0xFF) + 40) / 2) << 8
                            | (((under & 0xFF) + 52) / 2));
                }
            }
            prevY = y;
        }
        return c;
    }

    private static int pyRound(double v) {
        return (int) Math.rint(v);  // round half to even
    }

    private static int sub(int ch, int by) {
        return Math.max(0, (ch & 0xFF) - by);
    }

    private static void dashed(GlassCanvas c, float fraction, int top, int bot, int width, int colour) {
        if (Float.isNaN(fraction)) return;
        double frac = Math.max(0, Math.min(1, fraction));
        // Uses the same rounding as the grid rows. A fraction outside 0..1 is clamped onto the
        // bottom or top row.
        int y = bot - pyRound((bot - top) * frac);
        // Dashes run two pixels on, two off, starting at x = 0.
        for (int x = 0; x < width; x += 4) c.fill(x, y, Math.min(width, x + 2), y + 1, colour);
    }

    /** The newest sample as a fraction of the scale, clamped to 0..1; 0 when there is none. */
    public static float penFraction(ChartHistory history, int scale) {
        OptionalInt last = history.newestValue();
        // The divisor is at least 1 and the result is clamped, so a value above the scale reports
        // 1.
        return last.isPresent()
                ? (float) Math.max(0, Math.min(1, last.getAsInt() / (double) Math.max(1, scale)))
                : 0;
    }
}
