/*
 * Paints a fixed 240 by 150 drawing of an open ring binder and describes its clickable parts in
 * the same specimen-local pixels. The binder holds two facing sheets, a ring spine between them
 * and coloured section tabs down both sides. paint draws back to front: backdrop, tabs, both
 * sheets, spine and rings, each sheet's content, and the ribbon last so it sits over the left
 * header. Every drawing step goes through Pen, which adds the canvas origin, so the steps can use
 * the same coordinates as the Hot rectangles built in anatomy. Moving a drawn element therefore
 * means moving its Hot rectangle as well.
 */
package com.alsator.book.specimen;

import com.alsator.book.BookTokens;
import com.alsator.book.content.Section;
import com.alsator.book.layout.BookCanvas;
import com.alsator.book.specimen.SpecimenAnatomy.Hot;

import java.util.List;

public final class SheetDrawing {

    public static final String ID = "data_sheet";
    public static final int W = 240;
    public static final int H = 150;

    /**
     * Left sheet spans x 11 to 117 and right sheet 123 to 229, so both are 106 wide with a 6-pixel
     * spine gap. Both sheets run from y 5 to 145.
     */
    private static final int LX0 = 11;
    private static final int LX1 = 117;
    private static final int RX0 = 123;
    private static final int RX1 = 229;
    private static final int SY0 = 5;
    private static final int SY1 = 145;

    /**
     * The section whose tab and colour mark the open sheets. Tabs up to and including it hang on
     * the left edge, and later ones on the right.
     */
    private static final int OPEN  = Section.POWER.ordinal();
    /**
     * Ring centre rows, shared by the punched holes in sheet and the ring bars in rings so the two
     * stay aligned.
     */
    private static final int[] RINGS = {35, 75, 115};

    private SheetDrawing() {}

    /**
     * Each Hot rectangle is read from the coordinates that paint uses; for example "figure" at
     * 33,33 is left's gx = 14 + 19 and gy = 25 + 8. The final true makes this a DRAWING, which
     * gives it a 1 : 1 reference scale.
     */
    public static SpecimenAnatomy anatomy() {
        return new SpecimenAnatomy(ID, W, H, List.of(
            new Hot("band",        LX0, SY0, 105, 5),
            new Hot("ribbon",      LX0 + 70, SY0 - 4, 7, 17),
            new Hot("title",       LX0 + 3, SY0 + 10, 43, 9),
            new Hot("tabs",        3, 9, 8, 46),
            new Hot("figure",      33, 33, 62, 36),
            new Hot("ratings",     LX0 + 3, 79, 99, 23),
            new Hot("application", LX0 + 3, 106, 99, 16),
            new Hot("see_also",    LX0 + 3, 126, 99, 7),
            new Hot("controls",    RX0 + 4, 12, 100, 52),
            new Hot("status",      RX0 + 4, 66, 100, 34),
            new Hot("faults",      RX0 + 4, 103, 100, 28),
            new Hot("page",        RX1 - 15, SY1 - 7, 13, 5)
        ), true);
    }

    public static void paint(BookCanvas g, int ox, int oy) {
        final Pen p = new Pen(g, ox, oy);
        binder(g, p, ox, oy);
        for (int i = 0; i < Section.values().length; i++) tab(p, i);
        sheet(g, p, LX0, true);
        sheet(g, p, RX0, false);
        rings(p);
        left(p);
        right(p);
        ribbon(p);
    }

    /**
     * Shifts every coordinate by the origin (ox, oy) before drawing on the canvas. stroke is a
     * one-pixel-high horizontal run, and dots always passes 2 as its last argument.
     */
    private record Pen(BookCanvas c, int ox, int oy) {
        void fill(int x0, int y0, int x1, int y1, int argb) {
            c.fill(ox + x0, oy + y0, ox + x1, oy + y1, argb);
        }
        void stroke(int x0, int x1, int y, int argb) { fill(x0, y, x1, y + 1, argb); }
        void line(int x0, int y0, int x1, int y1, int argb) {
            c.line(ox + x0, oy + y0, ox + x1, oy + y1, argb);
        }
        void dots(int x0, int x1, int y, int argb) { c.dots(ox + x0, ox + x1, oy + y, argb, 2); }
    }

    private static void binder(BookCanvas g, Pen p, int ox, int oy) {
        // Fills the whole area first, then vinyl is drawn one pixel in. The two one-pixel fills
        // leave a lighter top row and left column on that inset.
        p.fill(0, 0, W, H, 0xFF0C0E10);
        g.vinyl(ox + 1, oy + 1, ox + W - 1, oy + H - 1);
        p.fill(1, 1, W - 1, 2, 0xFF46515C);
        p.fill(1, 1, 2, H - 1, 0xFF46515C);
    }

    private static void tab(Pen p, int i) {
        final int col = Section.values()[i].colour();
        // With a 16-pixel step and 14-pixel tabs, neighbours are separated by a 2-pixel gap.
        // Right-hand tabs sit at W - 11 = 229, flush against the right sheet's edge.
        final int x = i <= OPEN ? 3 : W - 11;
        final int y = 9 + i * 16;
        p.fill(x, y, x + 8, y + 14, col);
        p.fill(x, y, x + 8, y + 1, BookTokens.tabLit(col));
        p.fill(x, y + 13, x + 8, y + 14, BookTokens.tabShade(col));
        p.fill(x + 3, y + 2, x + 5, y + 4, 0xFFFFFFFF);
        p.fill(x + 2, y + 6, x + 6, y + 11, BookTokens.well(col));
    }

    private static void sheet(BookCanvas g, Pen p, int x, boolean leaf) {
        // The width is always the right sheet's 106, so x = 11 ends at 117 (LX1) and x = 123 ends
        // at 229 (RX1).
        final int x1 = x + (RX1 - RX0);
        p.fill(x, SY0, x1, SY1, 0xFFB9BCB6);
        g.paper(p.ox() + x, p.oy() + SY0, p.ox() + x1 - 1, p.oy() + SY1 - 1);
        for (int k = 0; k < 3; k++) {
            // CURL_ALPHA supplies only the alpha byte, so each strip is a shade with no RGB of its
            // own. The three 2-pixel strips line the spine-side edge: the right edge of the left
            // leaf and the left edge of the right sheet.
            final int a = BookTokens.CURL_ALPHA[k] << 24;
            if (leaf) p.fill(x1 - 2 * (k + 1), SY0, x1 - 2 * k, SY1, a);
            else      p.fill(x + 2 * k, SY0, x + 2 * (k + 1), SY1, a);
        }
        for (int ry : RINGS) {
            // The holes sit on the spine side, 6 pixels in from the left leaf's right edge and 2
            // in on the right sheet. Each is 4 by 4 around a ring row, so they line up with the
            // ring bars.
            final int rx = leaf ? x1 - 6 : x + 2;
            p.fill(rx, ry - 2, rx + 4, ry + 2, 0xFF7E837F);
            p.fill(rx + 1, ry - 1, rx + 3, ry + 1, 0xFF23272B);
        }
        p.fill(x, SY0, x1 - 1, SY0 + 5, Section.values()[OPEN].colour());
        if (leaf) {
            p.stroke(x + 3, x + 5, SY0 + 2, 0xFFFFFFFF);
            p.stroke(x + 7, x + 19, SY0 + 2, 0xFFFFFFFF);
            p.stroke(x1 - 22, x1 - 4, SY0 + 2, 0xFFFFFFFF);
        } else {
            p.stroke(x + 4, x + 38, SY0 + 2, 0xFFFFFFFF);
            p.stroke(x1 - 25, x1 - 4, SY0 + 2, 0xFFFFFFFF);
        }
        // The footer margins mirror each other, 3 or 4 pixels in from each side. On the right
        // sheet the footer block ends at 229 - 3 = 226, inside the "page" Hot at 214..227.
        final int mx = leaf ? x + 3 : x + 4;
        final int mx1 = leaf ? x1 - 4 : x1 - 3;
        p.fill(mx, SY1 - 8, mx1, SY1 - 7, 0xFF9AA0A6);
        p.stroke(mx, mx + (leaf ? 24 : 32), SY1 - 5, 0xFF5E646B);
        p.fill(mx1 - 9, SY1 - 5, mx1, SY1 - 3, 0xFF17191C);
    }

    private static void rings(Pen p) {
        // The spine fills the 6-pixel gap from LX1 to RX0, stopping 7 pixels short of the sheet
        // top and bottom.
        p.fill(LX1, SY0 + 7, RX0, SY1 - 7, 0xFF5D646B);
        p.fill(LX1 + 1, SY0 + 7, LX1 + 2, SY1 - 7, 0xFF9AA2AA);
        p.fill(RX0 - 2, SY0 + 7, RX0 - 1, SY1 - 7, 0xFF353A40);
        for (int ry : RINGS) {
            // Each ring bar reaches 5 pixels into both sheets, covering the holes that sheet
            // punched. The second fill lightens only its upper row.
            p.fill(LX1 - 5, ry - 1, RX0 + 5, ry + 1, 0xFF8C949C);
            p.fill(LX1 - 5, ry - 1, RX0 + 5, ry, 0xFFE2E6EA);
        }
    }

    private static void left(Pen p) {
        final int ac = Section.values()[OPEN].colour();
        // x = 14 and y = 16 place the title block inside the "title" Hot, which starts at 14,15.
        int x = LX0 + 3, y = SY0 + 11;
        p.fill(x, y, x + 5, y + 5, 0xFF353A40);
        p.fill(x + 7, y, x + 42, y + 3, 0xFF17191C);
        p.stroke(x + 7, x + 34, y + 6, 0xFF5E646B);
        p.stroke(x + 86, x + 99, y + 6, 0xFF5E646B);
        y += 3;
        p.stroke(x, x + 86, y + 6, 0xFF17191C);
        y += 6;
        p.fill(x, y + 2, x + 99, y + 3, 0xFF17191C);
        p.stroke(x, x + 52, y + 5, 0xFF17191C);
        // y is 25 here, so the figure starts at 33,33 with the same size (62 by 36) as the
        // "figure" Hot.
        int gx = x + 19, gy = y + 8, gw = 62, gh = 36;
        p.fill(gx, gy, gx + gw, gy + gh, 0xFF17191C);
        p.fill(gx + 1, gy + 1, gx + gw - 1, gy + gh - 1, 0xFF9AA0A6);
        p.fill(gx + 6, gy + 5, gx + gw - 6, gy + gh - 8, 0xFF23272B);
        p.stroke(gx + 8, gx + 16, gy + 7, 0xFF2E9E4F);
        // Zig-zag trace across the figure's screen
        int hy = gy + 19;
        // The phase comes from the absolute hx, not its distance from gx. With a step of 4 it
        // still alternates: 41/4 = 10 gives gy + 14, and 45/4 = 11 gives gy + 23. Twelve segments
        // end at gx + 56, the screen's inner edge.
        for (int hx = gx + 8; hx < gx + 54; hx += 4) {
            int ny = (hx / 4) % 2 == 0 ? gy + 14 : gy + 23;
            p.line(hx, hy, hx + 4, ny, 0xFF2E9E4F);
            hy = ny;
        }
        p.fill(gx + 6, gy + 30, gx + 22, gy + 33, 0xFF23272B);
        p.fill(gx + 27, gy + 30, gx + 43, gy + 33, 0xFF23272B);
        // The leaders run from x + 14 to x + 19, which is gx, so each callout touches the figure's
        // left frame. The right-hand leaders end at x + 81 = gx + 62, its right frame.
        for (int py : new int[]{ SY0 + 33, SY0 + 41, SY0 + 50, SY0 + 58 }) {
            p.fill(x + 10, py, x + 14, py + 3, ac);
            p.stroke(x + 14, x + 19, py + 1, 0xFF17191C);
        }
        for (int py : new int[]{ SY0 + 32, SY0 + 40, SY0 + 49, SY0 + 57 }) {
            p.fill(x + 86, py, x + 90, py + 3, ac);
            p.stroke(x + 81, x + 86, py + 1, 0xFF17191C);
        }
        y = SY0 + 67;
        p.stroke(gx, gx + 37, y, 0xFF5E646B);
        y += 5;
        p.fill(x, y, x + 99, y + 1, 0xFF9AA0A6);
        y += 3;
        p.stroke(x, x + 20, y, 0xFF17191C);
        y += 4;
        // The four rating rows are 4 apart (y 84 to 96). They alternate two label lengths and end
        // with a plus at the right edge; afterwards y is 100.
        for (int i = 0; i < 4; i++) {
            p.stroke(x, x + 12 + (i % 2) * 6, y, 0xFF17191C);
            p.dots(x + 20, x + 82, y, 0xFF9AA0A6);
            p.stroke(x + 84, x + 92, y, 0xFF17191C);
            plus(p, x + 95, y - 1, ac);
            y += 4;
        }
        // SY0 + 94 is 99, so this plus sits just above the stroke at y 100, which starts 4 pixels
        // to its right.
        plus(p, x, SY0 + 94, ac);
        p.stroke(x + 4, x + 56, y, 0xFF5E646B);
        y += 4;
        p.fill(x, y, x + 99, y + 1, 0xFF9AA0A6);
        y += 3;
        p.stroke(x, x + 30, y, 0xFF17191C);
        y += 3;
        int ty = y;
        // Five 6-pixel boxes on a 16-pixel pitch, with dotted links between neighbours only. The
        // middle one (i == 2) takes the accent colour.
        for (int i = 0; i < 5; i++) {
            int tx = x + 8 + i * 16;
            p.fill(tx, ty, tx + 6, ty + 6, i == 2 ? ac : 0xFF9AA0A6);
            p.fill(tx + 1, ty + 1, tx + 5, ty + 5, 0xFFFFFFFF);
            if (i < 4) p.dots(tx + 7, tx + 15, ty + 3, 0xFF17191C);
        }
        y = ty + 10;
        p.stroke(x, x + 66, y, 0xFF5E646B);
        y += 4;
        p.fill(x, y, x + 99, y + 1, 0xFF9AA0A6);
        y += 5;
        p.stroke(x, x + 14, y, 0xFF17191C);
        int fx = x + 18;
        int slot = 34;
        // Two 30-wide buttons in a 34-pixel slot leave a 4-pixel gap. Their 126..133 extent
        // matches the "see_also" Hot.
        for (int bx : new int[]{ fx, fx + slot }) {
            p.fill(bx, y - 3, bx + 30, y + 4, 0xFF9AA0A6);
            p.fill(bx + 1, y - 2, bx + 29, y + 3, 0xFFFFFFFF);
            p.stroke(bx + 3, bx + 18, y, 0xFF17191C);
            p.stroke(bx + 21, bx + 27, y, ac);
        }
    }

    private static void right(Pen p) {
        final int ac = Section.values()[OPEN].colour();
        // Starts at 127,13, just inside the "controls" Hot at 127,12.
        int x = RX0 + 4, y = SY0 + 8;
        p.stroke(x, x + 43, y, 0xFF17191C);
        y += 3;
        p.fill(x, y, RX1 - 3, y + 1, 0xFF17191C);
        y += 3;
        p.stroke(x, x + 4, y, 0xFF5E646B);
        p.stroke(RX0 + 11, RX0 + 19, y, 0xFF5E646B);
        p.stroke(RX0 + 37, RX0 + 53, y, 0xFF5E646B);
        y += 2;
        p.fill(x, y, RX1 - 3, y + 1, 0xFF9AA0A6);
        y += 3;
        // The stroke ends vary with i % 3 and i % 4, so rows differ in length. Ten rows 4 apart
        // end at y 64, the bottom of "controls".
        for (int i = 0; i < 10; i++) {
            p.fill(x, y, x + 3, y + 2, ac);
            p.stroke(x + 6, x + 23 - (i % 3) * 3, y, 0xFF17191C);
            p.stroke(x + 33, x + 95 - (i % 4) * 11, y, 0xFF17191C);
            y += 4;
        }
        y += 3;
        p.stroke(x, x + 33, y, 0xFF17191C);
        y += 3;
        p.fill(x, y, RX1 - 3, y + 1, 0xFF17191C);
        y += 3;
        // Kinds 0 to 5 are passed to mark, so kinds 3, 4 and 5 all fall to its default case.
        for (int i = 0; i < 6; i++) {
            mark(p, i, x, y);
            p.stroke(x + 5, x + 21 - (i % 2) * 4, y + 1, 0xFF17191C);
            p.stroke(x + 28, x + 88 - (i % 3) * 10, y + 1, 0xFF17191C);
            y += 5;
        }
        y += 1;
        p.stroke(x, x + 35, y, 0xFF17191C);
        y += 3;
        p.fill(x, y, RX1 - 3, y + 1, 0xFF17191C);
        y += 4;
        // Three outline boxes with arrows in the 1-pixel gaps between them, then a 6-pixel
        // vertical link down to a lit box. That lit box ends at y 131, the bottom of the "faults"
        // Hot.
        box(p, x, y, x + 20, false, ac);
        box(p, x + 28, y, x + 50, false, ac);
        box(p, x + 58, y, x + 80, false, ac);
        arrow(p, x + 21, x + 27, y + 3);
        arrow(p, x + 51, x + 57, y + 3);
        p.fill(x + 33, y + 7, x + 34, y + 13, 0xFF17191C);
        box(p, x + 28, y + 13, x + 53, true, ac);
    }

    private static void box(Pen p, int x0, int y0, int x1, boolean on, int ac) {
        p.fill(x0, y0, x1, y0 + 7, 0xFF17191C);
        // Lit boxes invert their colours: accent fill with a light bar instead of a light fill
        // with a dark bar.
        p.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 6, on ? ac : 0xFFFFFFFF);
        p.stroke(x0 + 3, x1 - 3, y0 + 3, on ? 0xFFFFFFFF : 0xFF17191C);
    }

    private static void arrow(Pen p, int x0, int x1, int y) {
        p.stroke(x0, x1, y, 0xFF17191C);
        // The head is a 1-by-3 block centred on the shaft's row at its right end.
        p.fill(x1 - 1, y - 1, x1, y + 2, 0xFF17191C);
    }

    private static void mark(Pen p, int kind, int x, int y) {
        switch (kind) {
            case 0 -> p.fill(x, y, x + 3, y + 3, 0xFF2E9E4F);
            case 1 -> { p.fill(x, y, x + 3, y + 3, 0xFF6E747A);
                         p.fill(x + 1, y + 1, x + 2, y + 2, 0xFFFFFFFF); }
            case 2 -> { p.fill(x + 1, y, x + 2, y + 1, 0xFFD99A1E);
                         p.fill(x, y + 1, x + 3, y + 3, 0xFFD99A1E); }
            default -> p.fill(x, y, x + 3, y + 3, 0xFFC8402A);
        }
    }

    private static void plus(Pen p, int x, int y, int ac) {
        p.fill(x + 1, y, x + 2, y + 3, ac);
        p.fill(x, y + 1, x + 3, y + 2, ac);
    }

    private static void ribbon(Pen p) {
        // Starts 4 pixels above the sheet top, over the binder edge, so it spans the 17-pixel
        // "ribbon" Hot. The two tails below SY0 + 10 leave a one-pixel notch at LX0 + 73.
        p.fill(LX0 + 70, SY0 - 4, LX0 + 77, SY0 + 10, 0xFF5E150D);
        p.fill(LX0 + 71, SY0 - 4, LX0 + 76, SY0 + 10, 0xFFB2321F);
        p.fill(LX0 + 71, SY0 - 4, LX0 + 72, SY0 + 10, 0xFFD2513A);
        p.fill(LX0 + 71, SY0 + 10, LX0 + 73, SY0 + 13, 0xFFB2321F);
        p.fill(LX0 + 74, SY0 + 10, LX0 + 76, SY0 + 13, 0xFFB2321F);
    }
}
