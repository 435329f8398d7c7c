/*
 * Draws a 24-cell pin map as a GUI strip. draw() paints the inset slot, then for each cell a lit
 * or unlit map band, a sky band coloured by sky(), and ticks where the cell differs from a
 * comparison map. After the cells come an optional now-mark above the strip and hour labels below
 * it. WIDTH and HEIGHT are fixed, and other layouts such as the ring's panel width are sized from
 * them.
 */
package com.alsator.client.timeswitch;

import com.alsator.timeswitch.TimeSwitchProgram;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The 24-cell pin map drawn as a strip: a map band over a sky band, an optional now-mark and optional
 * hour labels.
 */
@OnlyIn(Dist.CLIENT)
public final class TimeSwitchStrip {

    public static final int CELL = 5;
    /**
     * 24 cells of 5 pixels, a 2-pixel inset on the left and 1 pixel on the right: 123.
     */
    public static final int WIDTH = CELL * 24 + 3;
    public static final int HEIGHT = 13;        // the slot height, without labels
    public static final int HEIGHT_LABELLED = HEIGHT + 10;
    public static final int VERMILION = 0xFFE24B2A;       // a lit cell

    private static final int OFF_CELL = 0xFF5E5E5E;       // an unlit cell
    private static final int SLOT_DARK = 0xFF373737;      // the slot's top-left edge
    private static final int SLOT_LIGHT = 0xFFFFFFFF;     // the bottom-right edge
    private static final int SLOT_FILL = 0xFF8B8B8B;      // the slot face
    private static final int LABEL = 0xFF404040;
    private static final int MARK = 0xFF000000;           // now-mark and difference ticks
    private static final int NIGHT = 0xFF1F2B4E;          // the sky band under the map: night
    private static final int DAWN = 0xFFE89A5A;           // sunrise band: a short accent, not a rail
    private static final int DAY = 0xFF86BCDE;            // day
    private static final int DUSK = 0xFFB06C6C;           // sunset band

    private TimeSwitchStrip() { }

    /** The sky beneath a cell at its own start hour: hour 5 is dawn, hour 18 is dusk, 6 to 17 is day. */
    static int sky(int hour) {
        if (hour == 5) return DAWN;
        if (hour == 18) return DUSK;
        return (hour >= 6 && hour < 18) ? DAY : NIGHT;
    }

    /**
     * @param shownPins       cell bits lit in the map
     * @param compare         pins to compare against; cells that differ get black ticks; -1 for none
     * @param hour            hour for the now-mark; -1 for none
     */
    public static void draw(GuiGraphics g, Font font, int x, int y, int shownPins, int compare, int hour, boolean labelled) {
        // The whole strip sits in one slot: inset face, engraved edges.
        g.fill(x, y, x + WIDTH, y + HEIGHT, SLOT_FILL);
        g.fill(x, y, x + WIDTH - 1, y + 1, SLOT_DARK);
        g.fill(x, y, x + 1, y + HEIGHT - 1, SLOT_DARK);
        g.fill(x + 1, y + HEIGHT - 1, x + WIDTH, y + HEIGHT, SLOT_LIGHT);
        g.fill(x + WIDTH - 1, y + 1, x + WIDTH, y + HEIGHT, SLOT_LIGHT);
        for (int cell = 0; cell < 24; cell++) {
            // Cell n starts at x+2+5n; each fill is CELL-1 wide, which leaves a one-pixel gap
            // between cells.
            int cx = x + 2 + cell * CELL;
            boolean on = TimeSwitchProgram.isIn(shownPins, cell);
            boolean differs = compare >= 0 && TimeSwitchProgram.isIn(compare, cell) != on;
            // The map band is binary and high-contrast; the sky band under it is flat.
            g.fill(cx, y + 3, cx + CELL - 1, y + 8, on ? VERMILION : OFF_CELL);
            // The sky band uses the cell index as its hour, so cell 5 shows dawn and cell 18 shows
            // dusk.
            g.fill(cx, y + 9, cx + CELL - 1, y + 11, sky(cell));
            if (differs) {
                g.fill(cx, y + 2, cx + CELL - 1, y + 3, MARK);
                g.fill(cx, y + 8, cx + CELL - 1, y + 9, MARK);
            }
        }
        if (hour >= 0) {
            // Example: hour 13 puts the mark at x+69, a 3-pixel cap just above the slot and a
            // 1-pixel stem running into its top edge.
            int nx = x + 2 + hour * CELL + CELL / 2;
            g.fill(nx - 1, y - 2, nx + 2, y - 1, MARK);
            g.fill(nx, y - 1, nx + 1, y + 1, MARK);
        }
        if (labelled) {
            for (int h = 0; h <= 24; h += 6) {
                String s = Integer.toString(h);
                // Labels 0, 6, 12, 18 and 24 sit centred on cell edges; 24 falls on the right edge
                // at x+122 and is moved one pixel left.
                int lx = x + 2 + h * CELL - ((h == 24) ? 1 : 0) - font.width(s) / 2;
                // Labels sit one pixel below the slot, inside the HEIGHT_LABELLED height.
                g.drawString(font, s, lx, y + HEIGHT + 1, LABEL, false);
            }
        }
    }
}
