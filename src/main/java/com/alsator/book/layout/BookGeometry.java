/*
 * Computes the on-screen positions of the book from the screen size: the binder, one or two page
 * rectangles, the plate, ring centres and section tabs. of() picks a two-page spread when both
 * pages can reach a minimum size and falls back to a single page otherwise. The resulting object
 * is immutable; content(), tab() and tabVisible() derive further rectangles from its fields per
 * page or tab index.
 */
package com.alsator.book.layout;

import com.alsator.gui.meter.plate.PlateGeometry.Rect;

/**
 * Where things are on screen.
 *
 * <p>Two modes: a two-page spread when the screen has room for it, and a single page otherwise.</p>
 */
public final class BookGeometry {

    public enum Mode { SPREAD, SINGLE }

    /** One tab per section. */
    public static final int TABS = 8;

    public final Mode mode;
    /** The whole screen. */
    public final int width;
    public final int height;
    public final int guiScale;

    public final Rect binder;
    /** One rectangle per visible page: two on the spread, one on the single page. */
    public final Rect[] sheets;
    public final Rect plate;
    /** Three ring centres. */
    public final int[] ringY;
    public final int tabTop;
    public final int tabPitch;
    public final int tabH;

    private BookGeometry(Mode mode, int width, int height, int guiScale, Rect binder, Rect[] sheets, Rect plate, int[] ringY,
                         int tabTop, int tabPitch, int tabH) {
        this.mode = mode;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
        this.binder = binder;
        this.sheets = sheets;
        this.plate = plate;
        this.ringY = ringY;
        this.tabTop = tabTop;
        this.tabPitch = tabPitch;
        this.tabH = tabH;
    }

    public static BookGeometry of(int screenW, int screenH, int guiScale) {
        // 24 of margin plus 56 of binder edges and a 10-pixel plate are taken from the width
        // before halving. Example: 960 wide gives (960-90)/2 = 435, capped at 430.
        int pageW = Math.min(430, (screenW - 24 - 56 - 10) / 2);
        int pageH = Math.min(560, screenH - 24 - 9 - 8);
        // The spread is used only when both pages can be large enough.
        if (pageW >= 352 && pageH >= 360) {
            return spread(screenW, screenH, guiScale, pageW, pageH);
        }
        return single(screenW, screenH, guiScale);
    }

    private static BookGeometry spread(int sw, int sh, int gs, int pageW, int pageH) {
        // Two pages, the 10-pixel plate between them and 28 pixels of binder on each side.
        int bookW = 2 * pageW + 10 + 56;
        int bookH = pageH + 9 + 8;
        int bx = (sw - bookW) / 2;
        int by = (sh - bookH) / 2;
        Rect binder = new Rect(bx, by, bookW, bookH);

        int sheetTop = by + 9;
        Rect lsheet = new Rect(bx + 28, sheetTop, pageW, pageH);
        Rect rsheet = new Rect(lsheet.right() + 10, sheetTop, pageW, pageH);
        // The plate fills the gap between the pages, 16 pixels short at top and bottom.
        Rect plate = new Rect(lsheet.right(), sheetTop + 16, 10, pageH - 32);

        int[] rings = {sheetTop + 64, sheetTop + pageH / 2, sheetTop + pageH - 64};

        // Tabs share the page height, capped at 60 apart. Example: a 560-high page gives (552)/8 =
        // 69, capped at 60, with 56-pixel tabs.
        int pitch = Math.min(60, (pageH - 8) / TABS);
        return new BookGeometry(Mode.SPREAD, sw, sh, gs, binder, new Rect[]{lsheet, rsheet}, plate, rings,
                sheetTop + 4, pitch, pitch - 4);
    }

    private static BookGeometry single(int sw, int sh, int gs) {
        // Clamped to 160..640 wide and 120..PAGE_H_MAX high.
        int pageW = Math.max(160, Math.min(640, sw - 20 - 36 - 28));
        int pageH = Math.max(120, Math.min(PAGE_H_MAX, sh - 20 - 12));
        int bookW = pageW + 36 + 28;
        int bookH = pageH + 12;
        int bx = (sw - bookW) / 2;
        int by = (sh - bookH) / 2;
        Rect binder = new Rect(bx, by, bookW, bookH);
        Rect page = new Rect(bx + 36, by + 6, pageW, pageH);
        Rect plate = new Rect(bx + 8, page.y() + 14, 22, pageH - 28);
        // The outer rings sit 54 pixels in, or a fifth of the page height on short pages.
        int first = Math.min(54, pageH / 5);
        int[] rings = {page.y() + first, page.y() + pageH / 2, page.bottom() - first};

        int pitch = Math.min(60, (pageH - 4) / TABS);
        return new BookGeometry(Mode.SINGLE, sw, sh, gs, binder, new Rect[]{page}, plate, rings,
                page.y() + 2, pitch, pitch - 3);
    }

    private static final int PAGE_H_MAX = 560;

    public boolean spread() {
        return mode == Mode.SPREAD;
    }

    public int perView() {
        return sheets.length;
    }

    /** The content area of one page. Bands are centred inside it. */
    public Rect content(int page) {
        Rect s = sheets[page];
        if (mode == Mode.SINGLE) {
            return s.inset(22, 24, 12, 22);
        }
        // On the spread the side insets are mirrored across the spine.
        return page == 0
            ? s.inset(15, 24, 18, 22)
            : s.inset(18, 24, 15, 22);
    }

    public int bandLeft(int page) {
        return content(page).x();
    }

    public int bandRight(int page) {
        return content(page).right();
    }

    /** On the spread, tab {@code n} is on the left edge while {@code n <= side} and on the right after it. On the single page every
     *  tab sits on the right edge, and tab {@code side} stands further out. */
    public Rect tab(int n, int side) {
        // Tabs are stacked down from tabTop, one pitch per tab index.
        int y = tabTop + n * tabPitch;
        if (mode == Mode.SINGLE) {
            int x = sheets[0].right() - 2;
            // The tab overlaps the page by 2 pixels, and the side tab is pushed 4 pixels further
            // out.
            return new Rect(x + (n == side ? 4 : 0), y, 22, tabH);
        }
        // On the spread, tabs up to and including side sit outside the left page and later ones
        // outside the right page.
        return n <= side
            ? new Rect(sheets[0].x() - 22, y, 22, tabH)
            : new Rect(sheets[1].right(), y, 22, tabH);
    }

    /** The part of tab {@code n} that shows; on the single page that is only what sticks out past the page edge. */
    public Rect tabVisible(int n, int side) {
        Rect r = tab(n, side);
        if (mode == Mode.SINGLE) {
            int edge = sheets[0].right();
            // Only the strip past the page edge: 20 pixels wide normally and 24 for the side tab.
            return new Rect(edge, r.y(), r.right() - edge, r.h());
        }
        return r;
    }
}
