/*
 * Draws a sample history as a plot, with supply as columns, demand as a connected line and a shed
 * rail beneath, and maps a cursor back to a sample index. draw and sampleAt both derive the plot
 * from plotBounds. Both use the same spacing, in which sampleX spreads samples evenly across the
 * plot width. valueY scales values against a caller-supplied ceiling and clamps them into the
 * plot. drawRail marks the ticks that shed something and draws the readout's selected sample as
 * one vertical line through both plot and rail.
 */
package com.alsator.gui.pdu;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * The load curve, with an intake curve alongside it, and a shed stream under
 * that.
 *
 * Demand is drawn as a line; supply is drawn as columns, one per sample, so its
 * steps are not joined into slopes.
 *
 * The bottom stream marks the ticks that shed something. It is a strip rather
 * than a third line.
 */
public final class PduChart {
    /** The shed stream's height, which callers reserve for before drawing anything. */
    public static final int RAIL_H = 6;

    private static final int LABEL_H = 10;

    private PduChart() {
    }

    /**
     * The rectangle the curves are drawn inside, and the rectangle the hover hit
     * test maps the cursor from. Kept as one computation so the two cannot drift
     * apart.
     */
    public static PduRect plotBounds(PduRect bounds) {
        // The height floors at 1, so bounds too short for the rail and label reserve still give a
        // plot that the hit test and drawing can use.
        return new PduRect(bounds.x(), bounds.y(), bounds.w(),
                Math.max(1, bounds.h() - RAIL_H - LABEL_H));
    }

    /**
     * @param history   what the board has done, oldest first
     * @param markIndex the sample the readout is pointing at, or -1 for none
     * @param ceiling   drawn as the top of the scale, supplied by the caller rather
     *                  than read off the data
     */
    public static void draw(GuiGraphics g, Font font, PduRect bounds, PduHistory history,
                            int markIndex, int ceiling) {
        PduRect plot = plotBounds(bounds);
        g.fill(plot.x(), plot.y(), plot.right(), plot.bottom(), 0xFF12161B);
        PduTheme.outline(g, plot.x(), plot.y(), plot.w(), plot.h(), 0xFF2E3742);

        int n = history.count();
        if (n == 0) {
            // No samples yet: say so instead of showing an empty axis.
            g.drawString(font, "Gathering history", plot.centerX() - font.width("Gathering history") / 2,
                    plot.centerY() - 4, 0xFF56606C, false);
            // With no samples, only the rail's frame appears: its shed loop and marker both depend
            // on count, which is zero.
            drawRail(g, plot, history, markIndex);
            return;
        }

        // A ceiling of zero or less is lifted to 1, which keeps valueY's division defined.
        int peak = Math.max(1, ceiling);

        // The two bands are drawn before the curves, so the curves sit on top.
        for (int band = 1; band <= 2; band++) {
            // Gridlines sit at one third and two thirds of the plot height; a plot 90 high gets
            // them 30 and 60 pixels down.
            int by = plot.y() + plot.h() * band / 3;
            g.fill(plot.x() + 1, by, plot.right() - 1, by + 1, PduTheme.withAlpha(0xFF2E3742, 128));
        }

        // Supply as one column per sample.
        for (int i = 0; i < n; i++) {
            int x = sampleX(plot, i, n);
            int top = valueY(plot, history.supplyAt(i), peak);
            // Each column is one pixel wide and runs from the sample's value down to just above
            // the bottom border.
            g.fill(x, top, x + 1, plot.bottom() - 1, PduTheme.withAlpha(0xFF5FBF7F, 77));
        }

        // prevX starts negative, so the first sample only records a position and every later
        // sample is joined to the one before it.
        int prevX = -1;
        int prevY = -1;
        for (int i = 0; i < n; i++) {
            int x = sampleX(plot, i, n);
            int y = valueY(plot, history.demandAt(i), peak);
            if (prevX >= 0) line(g, prevX, prevY, x, y, 0xFFD9A441);
            prevX = x;
            prevY = y;
        }

        // The ceiling's value.
        g.drawString(font, compact(peak) + " FE/t", plot.x() + 2, plot.y() + 2, 0xFF56606C, false);

        drawRail(g, plot, history, markIndex);
    }

    private static void drawRail(GuiGraphics g, PduRect plot, PduHistory history, int markIndex) {
        // The rail starts two pixels under the plot and is RAIL_H tall, so it uses part of the
        // space plotBounds reserved below.
        int top = plot.bottom() + 2;
        g.fill(plot.x(), top, plot.right(), top + RAIL_H, 0xFF1A1F26);
        PduTheme.outline(g, plot.x(), top, plot.w(), RAIL_H, 0xFF2E3742);

        int n = history.count();
        for (int i = 0; i < n; i++) {
            int shed = history.shedAt(i);
            if (shed <= 0) continue;
            int x = sampleX(plot, i, n);
            // The mark grows with the shed value, up to the rail's height.
            int h = Math.min(RAIL_H - 1, 1 + shed);
            g.fill(x, top + RAIL_H - 1 - h, x + 1, top + RAIL_H - 1, 0xFFCF5C4A);
        }

        // The tick the readout points at, drawn through the plot and the rail.
        if (markIndex >= 0 && markIndex < n) {
            int x = sampleX(plot, markIndex, n);
            g.fill(x, plot.y(), x + 1, top + RAIL_H, 0xFFE4E9EF);
        }
    }

    /** The sample under a cursor, or -1 when the cursor is not over the plot. */
    public static int sampleAt(PduRect bounds, PduHistory history, double mouseX, double mouseY) {
        PduRect plot = plotBounds(bounds);
        int n = history.count();
        if (n == 0 || mouseX < plot.x() || mouseX >= plot.right()
                || mouseY < plot.y() || mouseY >= plot.bottom()) {
            return -1;
        }
        // This inverts sampleX: the cursor's fraction of plot.w() - 1 is scaled to n - 1 and
        // rounded. A plot 101 wide with 11 samples maps an offset of 50 to sample 5. The clamp
        // handles a single sample and rounding at the right edge.
        int i = Math.round((float) ((mouseX - plot.x()) / Math.max(1, plot.w() - 1)) * (n - 1));
        return Mth.clamp(i, 0, n - 1);
    }

    private static int sampleX(PduRect plot, int index, int count) {
        // A single sample has no span to divide and sits at the left edge. Otherwise the first
        // sample lands on the left column and the last on plot.x() + plot.w() - 1.
        return plot.x() + (count <= 1 ? 0 : Math.round((plot.w() - 1) * (index / (float) (count - 1))));
    }

    /** Screen height of a value, zero at the bottom of the plot and the ceiling at its top. */
    public static int valueY(PduRect plot, int value, int ceiling) {
        float frac = Mth.clamp(value / (float) ceiling, 0f, 1f);
        // One pixel is kept clear at the top and bottom. Example: a plot 52 high with a value at
        // half the ceiling rises 25 pixels above bottom - 1.
        return plot.bottom() - 1 - Math.round((plot.h() - 2) * frac);
    }

    /**
     * A line a pixel wide between two plotted points, stepped Bresenham-style.
     */
    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int colour) {
        // err tracks how far the stepped path has drifted from the true line, and each pass moves
        // x, y or both. The loop therefore always reaches the end point exactly and ends there.
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        while (true) {
            g.fill(x0, y0, x0 + 1, y0 + 1, colour);
            if (x0 == x1 && y0 == y1) return;
            int e2 = 2 * err;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    private static String compact(int fe) {
        // Values are shown to one decimal place, rounded by String.format: 1234 reads "1.2k" and
        // 2500000 reads "2.5M".
        if (fe >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", fe / 1_000_000.0);
        if (fe >= 1_000) return String.format(Locale.ROOT, "%.1fk", fe / 1_000.0);
        return String.valueOf(fe);
    }
}
