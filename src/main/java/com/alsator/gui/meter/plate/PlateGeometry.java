/*
 * Computes every face position once from the screen size and exposes it as final fields, so
 * renderer and hit-testing read the same numbers. The constructor first fits and centres the
 * plate, then places the rate card, derives the flow line from it, builds the fittings and slots
 * around that line, and finally lays out the trace, keys and footer upward from the bottom edge.
 * Coordinates inside the plate are relative to its top-left corner; x and y give the plate's
 * position on screen.
 */
package com.alsator.gui.meter.plate;

/**
 * Every position on the face, in HUD units relative to the plate's top-left,
 * derived from the screen size in one place.
 */
public final class PlateGeometry {

    // ── Outer body ──────────────────────────────────────────────────────────
    public static final int MAX_W = 352, MAX_H = 220;
    public static final int MIN_W = 300, MIN_H = 196;

    // ── Header ──────────────────────────────────────────────────────────────
    public static final int TITLE_Y = 8, ICON_Y = 18, NAME_Y = 22;

    // ── Rate card ───────────────────────────────────────────────────────────
    public static final int RATE_W = 176, RATE_H = 32;

    // ── Flow line, keys and footer rows ─────────────────────────────────────
    public static final int SLOT_H = 7;
    public static final int KEY_W = 22, KEY_H = 16, KEY_PITCH = 19;
    public static final int ROW_H = 13;
    public static final int STUD = 16;
    public static final int LABEL_BAND = 12;

    // ── Derived geometry fields (published for hit-testing + layout placement)
    public final int x, y, w, h;
    /** Rate card, horizontally centered. */
    public final Rect rate;
    /** Flow-line center Y (the rate card's mid-height) and the line 11 px below it. */
    public final int lineY, faceY;
    /** Through-slot channels left and right of the rate card. */
    public final Rect slotIn, slotOut;
    /** Fittings at the left and right ends of the flow line. */
    public final Rect terminal, gland;
    /** Small indicators above the flow line beside the fittings. */
    public final Rect jewelIn, jewelOut;
    /** The trace strip under the flow line. */
    public final Rect trace;
    /** The three tile keys left of the trace. */
    public final Rect[] keys;
    /** Top of the footer band. */
    public final int footY;
    /** Footer readouts: legend and value slot. */
    public final Line peak, carried, comparator, load;
    /** Stud in the footer's left corner. */
    public final Rect stud;
    /** Area around the stud. */
    public final Rect studZone;
    /** Bracket anchors between the stud and the footer rows. */
    public final int bracketX, bracketStudY, bracketRow1, bracketRow2, bracketTop;

    /** A rectangle, always top-left + size. */
    public record Rect(int x, int y, int w, int h) {
        public int right() { return x + w; }
        public int bottom() { return y + h; }
        /**
         * Half-open: the right and bottom edges are outside, so adjacent rects never both contain
         * one point.
         */
        public boolean contains(int px, int py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
        /**
         * Strict comparisons, so rects that only share an edge do not overlap.
         */
        public boolean overlaps(Rect o) {
            return x < o.right() && o.x < right() && y < o.bottom() && o.y < bottom();
        }
        /**
         * Inner area with a 2 px border removed on each side.
         */
        public Rect glass() { return new Rect(x + 2, y + 2, w - 4, h - 4); }
        /** The rectangle with the given margins taken off its left, top, right and bottom. */
        public Rect inset(int left, int top, int right, int bottom) {
            return new Rect(x + left, y + top, w - left - right, h - top - bottom);
        }
    }

    /** A readout: a legend at {@code legendX} and the value slot beside it. */
    public record Line(String legend, int legendX, Rect window) {}

    private PlateGeometry(int screenW, int screenH) {
        // Keep a 6 px margin up to the maximum size; on small screens fall
        // back to a 2 px margin down to the minimum size.
        w = Math.max(Math.min(MAX_W, screenW - 12), Math.min(MIN_W, screenW - 4));
        // Width and height use the same rule: screenW 400 gives 352, 320 gives 308 (6 px margins),
        // and 300 gives 296, where the 2 px fallback beats the 288 left by the 6 px margin.
        h = Math.max(Math.min(MAX_H, screenH - 12), Math.min(MIN_H, screenH - 4));
        // Centres the plate on screen; integer division puts any odd pixel on the right or bottom.
        x = (screenW - w) / 2;
        y = (screenH - h) / 2;

        // At w = 352 the card spans x 88..264, so lineY is 38 + 16 = 54.
        rate = new Rect((w - RATE_W) / 2, 38, RATE_W, RATE_H);

        // ── Flow line at the rate card's mid-height, with a fitting and a
        //    slot on each side of the card.
        lineY = rate.y() + RATE_H / 2;
        // At w = 352 the card spans x 88..264 and lineY is 54; faceY sits 11 px below that line.
        faceY = lineY + 11;
        // Terminal and gland are 14 px tall and centred on lineY.
        terminal = new Rect(8, lineY - 7, 14, 14);
        gland = new Rect(w - 24, lineY - 7, 16, 14);
        // Runs from x 23, just past the terminal, to one pixel before the rate card; 64 px wide at
        // w = 352.
        slotIn = new Rect(23, lineY - SLOT_H / 2,
                rate.x() - 1 - 23, SLOT_H);
        int outStart = rate.right() + 1;
        // Ends 25 px from the right edge, one pixel before the gland at w − 24; 62 px wide at w =
        // 352.
        slotOut = new Rect(outStart, lineY - SLOT_H / 2,
                w - 25 - outStart, SLOT_H);
        // Both indicators sit 11 px above the line, beside the inner side of their fittings.
        jewelIn = new Rect(terminal.x() + 16, lineY - 11, 5, 5);
        jewelOut = new Rect(gland.x() - 7, lineY - 11, 5, 5);

        // ── Trace strip between the flow line and the footer.
        footY = h - 50;
        // Spans from y 79 to 8 px above the footer; at h = 220, footY is 170 and the trace is 83
        // px tall.
        trace = new Rect(40, 79, w - 48, footY - 8 - 79);

        // ── Tile keys stacked down the trace's left side.
        keys = new Rect[3];
        for (int i = 0; i < 3; i++) {
            // A 19 px pitch on 16 px keys leaves 3 px gaps; tops at 81, 100 and 119 when trace.y
            // is 79.
            keys[i] = new Rect(14, trace.y() + 2 + i * KEY_PITCH, KEY_W, KEY_H);
        }

        // ── Footer: two rows, each with a left readout and a right readout.
        int row1 = footY + 2;
        int row2 = footY + 19;
        // Left value slots get half the spare width, clamped to 56..74 px.
        int colW = Math.max(56, Math.min(74, Math.round((w - 185) / 2f)));
        // colW is 74 at w = 352 (83.5 rounds to 84, then the clamp) and 56 at w = 296, putting the
        // right legends at 178 or 160.
        int legendX = 96 + colW + 8;
        int slotX = legendX + 69;
        int slotR = w - 12;
        // Left-column legends all start at x 49, and their slots at x 96.
        peak = new Line("PEAK", 49, new Rect(96, row1, colW, ROW_H));
        carried = new Line("CARRIED", 49, new Rect(96, row2, colW, ROW_H));
        // Right-column slots stretch to 12 px from the plate's right edge; 93 px at w = 352.
        comparator = new Line("COMPARATOR", legendX, new Rect(slotX, row1, slotR - slotX, ROW_H));
        load = new Line("LOAD BUFFER", legendX, new Rect(slotX, row2, slotR - slotX, ROW_H));

        stud = new Rect(17, footY + 9, STUD, STUD);
        // A 30×36 area around the stud, starting one pixel above the footer.
        studZone = new Rect(11, footY - 1, 30, 36);
        bracketX = 43;                            // just right of the stud
        bracketStudY = stud.y() + 8;
        bracketRow1 = row1 + 6;
        bracketRow2 = row2 + 6;
        // The bracket's upper end meets the trace's bottom edge.
        bracketTop = trace.bottom();
    }

    /**
     * Builds a fresh instance on every call; nothing is cached.
     */
    public static PlateGeometry of(int screenW, int screenH) {
        return new PlateGeometry(screenW, screenH);
    }

    /** Plot height: the trace glass less 14 px of padding (12 + 2). */
    public int plotHeight() {
        // At h = 220 the trace is 83 px tall, its glass is 79, and the plot is 65.
        return trace.glass().h() - 12 - 2;
    }
}
