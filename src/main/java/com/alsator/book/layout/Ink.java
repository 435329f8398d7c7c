/*
 * Draws the page's small decorations onto a BookCanvas at fixed pixel offsets, so every method is
 * stateless and may be called in any order. Headings and the tab strip measure text through the
 * canvas, so their decisions match the widths it renders at. tabStrip picks a label density with
 * tabLabels and tabStripWidth before it draws anything. Tab chips are also reported to the canvas
 * as printed areas, which a recording canvas keeps as ink. The marks, plus, brackets, cable and
 * arrows are built only from one-colour fills and lines, apart from the white details on pins and
 * the FAULT mark.
 */
package com.alsator.book.layout;

import com.alsator.book.content.Mark;

import java.util.ArrayList;
import java.util.List;

/**
 * The small marks that decorate a page: the ruled heading, the table heading, the tab strip, the
 * numbered pin, the status marks, the plus, the corner brackets, the cable and the two arrows.
 */
public final class Ink {
    /** Height of a ruled heading. */
    public static final int RULED_HEADING = 20;

    /** Height of a table heading. */
    public static final int TABLE_HEADING = 15;

    /** Height of a tab chip. */
    public static final int TAB_CHIP_H = 11;

    /** Gap between two tab chips. */
    private static final int TAB_CHIP_GAP = 2;

    private Ink() {}

    /** A heading with a rule above it. */
    public static void ruledHeading(BookCanvas c, int left, int top, int width, String label) {
        ruledHeading(c, left, top, width, label, true);
    }

    /** A heading, optionally without its rule. */
    public static void ruledHeading(BookCanvas c, int left, int top, int width, String label, boolean rule) {
        if (rule) {
            // The rule sits on the top line itself and the label 6 pixels below it, inside the
            // RULED_HEADING height of 20.
            c.hline(left, left + width, top, -6643546);
        }
        c.text(label, left, top + 6, -15263460, true);
    }

    /**
     * A bold table heading, underlined, with an optional right-aligned note that is only drawn when
     * it fits beside the heading.
     */
    public static void tableHeading(BookCanvas c, int left, int top, int width, String head, String rule) {
        c.text(head, left, top, -15263460, true);
        // The note is drawn only when the bold heading width, an 8-pixel gap and the note's
        // regular width together fit in width; for example, a heading of 60 and a note of 40 need
        // a width of at least 108. A null or empty note is skipped before anything is measured.
        if (rule != null && !rule.isEmpty() && c.width(head, true) + 8 + c.width(rule) <= width) {
            c.textRight(rule, left + width, top, -10591125, false);
        }
        // The underline sits 11 pixels below top, within the TABLE_HEADING height of 15.
        c.hline(left, left + width, top + 11, -15263460);
    }

    /**
     * A tab strip of labelled chips, the selected one filled. The strip is drawn so that it ends at
     * {@code left}. When the labels do not fit in {@code maxWidth}, first all but the selected label
     * give way to numbers, then every label does.
     *
     * <p>Returns the width of the strip drawn, even when it is wider than {@code maxWidth}.
     */
    public static int tabStrip(BookCanvas c, int left, int top, List<String> labels, int selected, int ink, int maxWidth) {
        // Densities 0, 1 and 2 are tried in turn, and the loop stops at the first one that fits;
        // if none fits, fit stays at density 2 and the strip overflows maxWidth.
        List<String> fit = labels;
        for (int density = 0; density < 3; density++) {
            fit = tabLabels(labels, selected, density);
            if (tabStripWidth(c, fit) <= maxWidth) {
                break;
            }
        }
        int total = tabStripWidth(c, fit);
        // The strip is laid out leftwards from left, so its right edge is left and the first chip
        // starts total pixels before it.
        int x = left - total;
        for (int i = 0; i < fit.size(); i++) {
            String label = fit.get(i);
            // Each chip is the label's regular width plus 4 pixels of padding on each side, the
            // same sum tabStripWidth uses, so total matches the strip drawn.
            int w = c.width(label, false) + 8;
            // Every chip is recorded as printed before its art, so a recording canvas counts it as
            // ink. Chips start 2 pixels above top so the 8-pixel text sits inside the 11-pixel
            // chip.
            c.printed(x, top - 2, x + w, top - 2 + TAB_CHIP_H);
            // selected indexes the labels list; a value outside it leaves every chip outlined.
            if (i == selected) {
                c.fill(x, top - 2, x + w, top - 2 + TAB_CHIP_H, ink);
                c.text(label, x + 4, top, -1, false);
            } else {
                c.outline(x, top - 2, x + w, top - 2 + TAB_CHIP_H, -6643546);
                c.text(label, x + 4, top, -10591125, false);
            }
            x += w + TAB_CHIP_GAP;
        }
        return total;
    }

    /**
     * The strip at one density: density 0 all the words; 1 the selected word alone; 2 numbers. The
     * selection keeps its name longest because it names where the reader is.
     */
    static List<String> tabLabels(List<String> labels, int selected, int density) {
        List<String> out = new ArrayList<>(labels.size());
        for (int i = 0; i < labels.size(); i++) {
            // Example with labels [Input, Output, Power] and selected 1: density 0 keeps all
            // three, density 1 gives [1, Output, 3], and density 2 gives [1, 2, 3]. The numbers
            // are one-based positions.
            out.add(density == 0 || density == 1 && i == selected ? labels.get(i) : String.valueOf(i + 1));
        }
        return out;
    }

    /** The width {@link #tabStrip} draws at: each chip at its label width plus padding, with gaps between. */
    static int tabStripWidth(Measure api, List<String> labels) {
        int total = 0;
        for (String label : labels) {
            total += api.width(label) + 8 + TAB_CHIP_GAP;
        }
        // Every label adds a gap, so the one trailing gap is taken back, and the max keeps an
        // empty list at 0 instead of -2. Example: widths 20 and 30 give 28 + 2 + 38 + 2 - 2 = 68.
        return Math.max(0, total - TAB_CHIP_GAP);
    }

    /**
     * A numbered chip: filled with {@code color}, or when {@code dark} white with a border and a
     * bold number in {@code color}.
     */
    public static void pin(BookCanvas c, int left, int top, int number, int color, boolean dark) {
        String n = String.valueOf(number);
        // The chip is 13 pixels wide, so the number centres on left + 7.
        int centre = left + 6 + 1;
        if (dark) {
            // The dark chip paints a one-pixel frame: it fills a rectangle one pixel larger in
            // color, then fills the inner 13 by 10 area white over it.
            c.fill(left - 1, top - 1, left + 13 + 1, top + 10 + 1, color);
            c.fill(left, top, left + 13, top + 10, -1);
            c.textCentre(n, centre, top + 1, color, true);
        } else {
            c.fill(left, top, left + 13, top + 10, color);
            c.textCentre(n, centre, top + 1, -1, false);
        }
    }

    /** Any status not legible from colour alone carries one of these; colour only reinforces. */
    public static void mark(BookCanvas c, Mark mark, int left, int top) {
        // Each mark fits a 7 by 7 square whose corner is at left, top.
        switch (mark) {
            case RUNNING -> {
                // a filled square with clipped corners
                c.fill(left + 1, top, left + 6, top + 7, -13722033);
                c.fill(left, top + 1, left + 7, top + 6, -13722033);
            }

            case IDLE -> {
                // a hollow square with clipped corners
                c.fill(left + 1, top, left + 6, top + 1, -9538438);
                c.fill(left + 1, top + 6, left + 6, top + 7, -9538438);
                c.fill(left, top + 1, left + 1, top + 6, -9538438);
                c.fill(left + 6, top + 1, left + 7, top + 6, -9538438);
            }

            case CAUTION -> {
                // an up-triangle
                for (int row = 0; row < 4; row++) {
                    // Row r is 1 + 2r pixels wide and centred on column 3, so the rows are 1, 3, 5
                    // and 7 wide; the row / 2 term places them at offsets 1, 2, 4 and 5 from top.
                    c.fill(left + 3 - row, top + 1 + row + row / 2, left + 4 + row, top + 2 + row + row / 2, -2516450);
                }
                // The full-width base row at offset 6 closes the triangle.
                c.fill(left, top + 6, left + 7, top + 7, -2516450);
            }

            case FAULT -> {
                // a filled square with an exclamation mark
                c.fill(left, top, left + 7, top + 7, -3653590);
                // The stroke of the exclamation mark covers rows 1 to 3 and its dot covers row 5,
                // both in column 3.
                c.fill(left + 3, top + 1, left + 4, top + 4, -1);
                c.fill(left + 3, top + 5, left + 4, top + 6, -1);
            }

            default -> {
                // any other mark draws nothing
            }
        }
    }

    /** A small plus sign. */
    public static void plus(BookCanvas c, int left, int top, int color) {
        // A 3 by 3 centre block plus a 5-pixel vertical bar and a 5-pixel horizontal bar through
        // column 2 and row 2 make a 5 by 5 plus with a thick centre.
        c.fill(left + 1, top + 1, left + 4, top + 4, color);
        c.fill(left + 2, top, left + 3, top + 5, color);
        c.fill(left, top + 2, left + 5, top + 3, color);
    }

    /** Corner brackets around a rectangle. */
    public static void corners(BookCanvas c, int left, int top, int right, int bottom, int color) {
        // n is the length of each bracket arm, and each corner is one horizontal and one vertical
        // one-pixel stroke. The far strokes start one pixel inside right and bottom.
        int n = 7;
        c.fill(left, top, left + n, top + 1, color);
        c.fill(left, top, left + 1, top + n, color);
        c.fill(right - n, top, right, top + 1, color);
        c.fill(right - 1, top, right, top + n, color);
        c.fill(left, bottom - 1, left + n, bottom, color);
        c.fill(left, bottom - n, left + 1, bottom, color);
        c.fill(right - n, bottom - 1, right, bottom, color);
        c.fill(right - 1, bottom - n, right, bottom, color);
    }

    /** A thick connecting cable between two points, drawn as four offset lines. */
    public static void casing(BookCanvas c, int x0, int y0, int x1, int y1, int color) {
        // The four copies are shifted one pixel left, right, up and down; the unshifted centre
        // line is not drawn.
        c.line(x0 - 1, y0, x1 - 1, y1, color);
        c.line(x0 + 1, y0, x1 + 1, y1, color);
        c.line(x0, y0 - 1, x1, y1 - 1, color);
        c.line(x0, y0 + 1, x1, y1 + 1, color);
    }

    /** A small right-pointing triangle at (x, y). */
    public static void arrowRight(BookCanvas c, int tipX, int tipY, int color) {
        // A 5-pixel column at tipX - 1 and a 3-pixel column at tipX form the point.
        c.fill(tipX - 1, tipY - 2, tipX, tipY + 3, color);
        c.fill(tipX, tipY - 1, tipX + 1, tipY + 2, color);
    }

    /** A small down-pointing triangle at (x, y). */
    public static void arrowDown(BookCanvas c, int tipX, int tipY, int color) {
        // A 5-pixel row at tipY - 1 and a 3-pixel row at tipY form the point.
        c.fill(tipX - 2, tipY - 1, tipX + 3, tipY, color);
        c.fill(tipX - 1, tipY, tipX + 2, tipY + 1, color);
    }
}
