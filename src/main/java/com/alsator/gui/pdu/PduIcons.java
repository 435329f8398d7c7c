/*
 * Draws small pixel glyphs for the power panel's pages, each chosen by a string id and built from
 * solid fills at offsets inside a 16x16 box whose top-left is (x, y). draw maps the id to one
 * private glyph method. Each glyph method only calls fill with the caller's colour. history also
 * uses seg, which plots a line one pixel at a time. The class holds no state, so calls can come in
 * any order.
 */
package com.alsator.gui.pdu;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Hand-drawn page icons for the power panel.
 *
 * <p>Every glyph is built from solid {@link GuiGraphics#fill fill}s inside a
 * 16x16 box, so it stays crisp on the pixel grid. Each draws in the colour the
 * caller passes, so every consumer can tint it.
 */
public final class PduIcons {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private PduIcons() {}

    // ---- icon ids ---------------------------------------------------------------
    public static final String OVERVIEW = "overview";
    /**
     * draw's switch compares these strings by value, so an id with no matching case there draws
     * nothing.
     */
    public static final String LOADS = "loads";
    public static final String LIGHTING = "lighting";
    public static final String WIRING = "wiring";
    public static final String FLOW = "flow";
    public static final String LEGS = "legs";
    public static final String HISTORY = "history";
    public static final String CHAIN = "chain";

    /**
     * Draws the named icon into the 16x16 box whose top-left is ({@code x},{@code y}).
     * Unknown ids draw nothing.
     *
     * @param color ARGB fill colour
     */
    public static void draw(GuiGraphics g, String id, int x, int y, int color) {
        // A switch on a String throws NullPointerException for a null id instead of reaching the
        // default branch.
        switch (id) {
            case OVERVIEW -> overview(g, x, y, color);
            case LOADS    -> loads(g, x, y, color);
            case LIGHTING -> lighting(g, x, y, color);
            case WIRING   -> wiring(g, x, y, color);
            case FLOW     -> flow(g, x, y, color);
            case LEGS     -> legs(g, x, y, color);
            case HISTORY  -> history(g, x, y, color);
            case CHAIN    -> chain(g, x, y, color);
            default -> { /* unknown id: nothing */ }
        }
    }

    // ---- glyphs -----------------------------------------------------------------

    /** A 2x2 grid of cells. */
    private static void overview(GuiGraphics g, int x, int y, int c) {
        // fill's right and bottom edges are exclusive, so each cell is 5x5 (2..7), with a 2 px gap
        // between cells (7..9).
        g.fill(x + 2, y + 2, x + 7, y + 7, c);     // TL
        g.fill(x + 9, y + 2, x + 14, y + 7, c);    // TR
        g.fill(x + 2, y + 9, x + 7, y + 14, c);    // BL
        g.fill(x + 9, y + 9, x + 14, y + 14, c);   // BR
    }

    /** Three rows, each a short bullet and a longer bar. */
    private static void loads(GuiGraphics g, int x, int y, int c) {
        for (int i = 0; i < 3; i++) {
            // Rows start at y+3, y+7 and y+11 and are each 2 px tall, which leaves a 2 px gap
            // between rows.
            int ry = y + 3 + i * 4;
            g.fill(x + 2, ry, x + 4, ry + 2, c);
            g.fill(x + 6, ry, x + 14, ry + 2, c);
        }
    }

    /** A centre block with four orthogonal rays and four diagonal sparks. */
    private static void lighting(GuiGraphics g, int x, int y, int c) {
        // The 4x4 centre covers 6..10, so it sits on the box's midpoint of 8, and each 2 px ray is
        // centred on 7..9.
        g.fill(x + 6, y + 6, x + 10, y + 10, c);     // centre
        g.fill(x + 7, y + 2, x + 9, y + 4, c);       // N
        g.fill(x + 7, y + 12, x + 9, y + 14, c);     // S
        g.fill(x + 2, y + 7, x + 4, y + 9, c);       // W
        g.fill(x + 12, y + 7, x + 14, y + 9, c);     // E
        g.fill(x + 3, y + 3, x + 5, y + 5, c);       // NW accent
        g.fill(x + 11, y + 3, x + 13, y + 5, c);     // NE accent
        g.fill(x + 3, y + 11, x + 5, y + 13, c);     // SW accent
        g.fill(x + 11, y + 11, x + 13, y + 13, c);   // SE accent
    }

    /** A vertical bus bar with a branch off each side. */
    private static void wiring(GuiGraphics g, int x, int y, int c) {
        // The spine is 2 px wide (7..9). The cap widens its top rows to 6..10.
        g.fill(x + 7, y + 2, x + 9, y + 14, c);    // spine
        g.fill(x + 6, y + 2, x + 10, y + 5, c);    // cap, part of the spine, not a branch
        g.fill(x + 3, y + 7, x + 7, y + 9, c);     // branch out
        g.fill(x + 2, y + 9, x + 5, y + 12, c);    // elbow down
        g.fill(x + 9, y + 9, x + 13, y + 11, c);   // branch in
        g.fill(x + 11, y + 11, x + 14, y + 14, c); // elbow down
    }

    /** A busbar with four drop legs. */
    private static void legs(GuiGraphics g, int x, int y, int c) {
        // The busbar fills rows 9..12. The legs for i = 0..3 cover x 3..5, 6..8, 9..11 and 12..14,
        // each 2 px wide with a 1 px gap, and drop from y+4 down to the bar at y+9.
        g.fill(x + 2, y + 9, x + 14, y + 12, c);
        for (int i = 0; i < 4; i++) g.fill(x + 3 + i * 3, y + 4, x + 5 + i * 3, y + 9, c);
    }

    /** A stepped triangle over a block with a centre feedline below it. */
    private static void flow(GuiGraphics g, int x, int y, int c) {
        for (int line = 0; line <= 3; line++) {
            // half takes the values 6, 4, 2 and 0. Rows 0..2 are 1 px tall and 12, 8 and 4 px
            // wide, centred on x+8.
            int half = 6 - line * 2;
            g.fill(x + 8 - half, y + 2 + line, x + 8 + half, y + 3 + line, c);
        }
        // The two halves together cover x 2..14 and y 6..12. The feedline runs 2 px further down,
        // to y+14.
        g.fill(x + 2, y + 6, x + 8, y + 12, c);    // left branch
        g.fill(x + 8, y + 6, x + 14, y + 12, c);   // right branch
        g.fill(x + 7, y + 6, x + 9, y + 14, c);    // lower-centre feedline
    }

    /** Two overlapping rectangular links. */
    private static void chain(GuiGraphics g, int x, int y, int c) {
        // The first link is a 1 px outline of x 2..9, y 3..8. The second covers x 7..14, y 8..13,
        // so they overlap in x 7..9, where the first link's bottom edge meets the second's top
        // edge.
        g.fill(x + 2, y + 3, x + 9, y + 4, c);     // top plate
        g.fill(x + 2, y + 7, x + 9, y + 8, c);     // bottom plate
        g.fill(x + 2, y + 3, x + 3, y + 8, c);     // frame edge
        g.fill(x + 8, y + 3, x + 9, y + 8, c);     // frame edge
        g.fill(x + 7, y + 8, x + 14, y + 9, c);    // second link: top
        g.fill(x + 7, y + 12, x + 14, y + 13, c);  // second link: bottom
        g.fill(x + 7, y + 8, x + 8, y + 13, c);    // second link: left edge
        g.fill(x + 13, y + 8, x + 14, y + 13, c);  // second link: right edge
    }

    /** A chart: a left axis, a baseline, and a zigzag line rising to the right. */
    private static void history(GuiGraphics g, int x, int y, int c) {
        // The axis runs down column 2 and the baseline fills row 13, so the plotted line stays in
        // x 3..13, y 4..11, clear of both.
        g.fill(x + 2, y + 2, x + 3, y + 14, c);    // left wall
        g.fill(x + 2, y + 13, x + 14, y + 14, c);  // baseline floor
        // Each segment starts where the last one ended, so the zigzag has no gaps. The shared
        // pixel is simply drawn twice.
        seg(g, x + 3, y + 11, x + 6, y + 7, c);    // up
        seg(g, x + 6, y + 7, x + 9, y + 9, c);     // down
        seg(g, x + 9, y + 9, x + 13, y + 4, c);    // up again
    }

    /** A one-pixel Bresenham line from ({@code x0},{@code y0}) to ({@code x1},{@code y1}),
     *  both ends included. */
    private static void seg(GuiGraphics g, int x0, int y0, int x1, int y1, int c) {
        // This is an integer error-term line. Tracing (3,11) to (6,7): dx 3, dy 4, err -1, and it
        // plots (3,11), (4,10), (4,9), (5,8), (6,7), which is max(dx, dy) + 1 pixels.
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        for (;;) {
            // The pixel is plotted before the end test, so both endpoints are drawn, even when
            // start and end are the same point.
            g.fill(x0, y0, x0 + 1, y0 + 1, c);
            if (x0 == x1 && y0 == y1) return;
            int e2 = 2 * err;
            // Either step, or both in the same pass, moves x0 or y0 one pixel toward the target,
            // so the loop always reaches (x1, y1) and returns.
            if (e2 > -dy) { err -= dy; x0 += sx; }
            if (e2 < dx) { err += dx; y0 += sy; }
        }
    }

}
