/*
 * Draws the open book onto the BookCanvas held in Ctx, taking every rectangle from BookGeometry.
 * paint layers the picture from the back: cover board, section tabs, the resting or turning pages,
 * ring wires over the pages, and last a raised ribbon bookmark. Each printed page gets a coloured
 * header band, whose two texts fit shortens until they share the content width, then its blocks
 * and a footer with navigation arrows. Ribbon placement first paints the page's top blocks into an
 * InkRecorder, then slides the ribbon sideways to a spot where nothing was drawn. Printing writes
 * the page's section, sheet and contentTop onto ctx for the blocks to read.
 */
package com.alsator.book.layout;

import com.alsator.book.BookTokens;
import com.alsator.book.content.Section;
import com.alsator.gui.meter.plate.PlateGeometry.Rect;

import java.util.List;
import java.util.Locale;

/** Paints the binder, tabs, pages, and page-turn animation. */
public final class BookPainter {

    /**
     * Pixels kept free between the band's two texts; fit allows the content width minus this.
     */
    private static final int BAND_GAP = 30;

    // Length of the ribbon's forked tail.
    private static final int RIBBON_FORK = 5;

    /** Side clearance checked around a ribbon tail. */
    private static final int RIBBON_CLEAR = 4;

    private BookPainter() {
    }

    /** One half-turn between two resting views. */
    public record Turn(int from, int to, float progress) {
        /**
         * from and to are the first page indexes of the two views, and a turn is forward when it
         * moves to a higher index.
         */
        public boolean forward() {
            return to > from;
        }
    }

    /** Paints the whole open book; {@code turn} is a half-turn in flight. */
    public static void paint(Ctx ctx, List<Page> pages, int left, Turn turn, int hover) {
        BookGeometry geo = ctx.geo;
        BookCanvas c = ctx.c;

        // During a turn the view counts as the source until halfway and as the destination after,
        // so the open tab switches at progress 0.5. An out-of-range page falls back to the first
        // section's tab.
        int focus = turn == null ? left
                : (turn.progress() < 0.5f ? turn.from() : turn.to());
        int at = focus >= 0 && focus < pages.size()
                ? pages.get(focus).section().ordinal() : 0;

        binder(c, geo);
        tabs(ctx, at);

        if (turn == null) {
            // At rest each slot shows the next page after left, and perView is the slot count.
            for (int i = 0; i < geo.perView(); i++)
                sheet(ctx, pages, left + i, i);
        } else if (geo.spread()) {
            spreadTurn(ctx, pages, turn);
        } else {
            singleTurn(ctx, pages, turn);
        }

        // Rings are drawn after the pages so the wires lie over them.
        rings(c, geo);

        // The ribbon is only drawn at rest, when its page is in view.
        if (turn == null && hover >= left && hover < left + geo.perView())
            ribbon(ctx, ribbonAt(ctx, pages, left, hover - left));
    }

    /** Where the ribbon tail lands: which resting page and where on it. */
    public record Ribbon(int slot, Rect rect) {
    }

    /**
     * Prefers a long ribbon on the given page, then on the facing page, else a short one.
     */
    public static Ribbon ribbonAt(Ctx ctx, List<Page> pages, int left, int slot) {
        // left + slot must be a valid index. The facing page is tried only in spread mode, and
        // only when it exists.
        Rect found = longRibbon(ctx, pages.get(left + slot), slot);
        if (found != null) return new Ribbon(slot, found);
        if (ctx.geo.spread()) {
            // other is the opposite slot: 0 becomes 1 and 1 becomes 0.
            int other = 1 - slot;
            if (left + other < pages.size()) {
                Rect b = longRibbon(ctx, pages.get(left + other), other);
                if (b != null) return new Ribbon(other, b);
            }
        }
        return new Ribbon(slot, shortRibbon(ctx, pages.get(left + slot), slot));
    }

    /** The cover board behind the pages. */
    private static void binder(BookCanvas c, BookGeometry geo) {
        Rect b = geo.binder;
        // A dark outer line, then the vinyl surface inset by one pixel, then one-pixel highlights
        // along the top and left inner edges.
        c.fill(b.x(), b.y(), b.right(), b.bottom(), 0xFF0C0E10);
        c.vinyl(b.x() + 1, b.y() + 1, b.right() - 1, b.bottom() - 1);
        c.fill(b.x() + 1, b.y() + 1, b.right() - 1, b.y() + 2, 0xFF46515C);
        c.fill(b.x() + 1, b.y() + 1, b.x() + 2, b.bottom() - 1, 0xFF46515C);
    }

    /** Section tabs with their numbers and icons; {@code at} is the open section. */
    private static void tabs(Ctx ctx, int at) {
        BookCanvas c = ctx.c;
        BookGeometry geo = ctx.geo;
        for (Section section : Section.values()) {
            int ordinal = section.ordinal();
            Rect tab = geo.tab(ordinal, at);
            String id = "tab:" + ordinal;
            // A lit tab is mixed 14% of the way toward white.
            int col = ctx.lit(id) ? BookTokens.lerp(section.colour(), 0xFFFFFFFF, 0.14f) : section.colour();
            c.fill(tab.x(), tab.y(), tab.right(), tab.bottom(), col);
            c.fill(tab.x(), tab.y(), tab.right(), tab.y() + 1, BookTokens.tabLit(col));
            c.fill(tab.x(), tab.bottom() - 1, tab.right(), tab.bottom(), BookTokens.tabShade(col));
            // The number, the icon and the hit area are centred on the rectangle from tabVisible,
            // and only that rectangle is registered as hot.
            Rect shown = geo.tabVisible(ordinal, at);
            int mid = shown.x() + shown.w() / 2;
            // Heights of 50 or more put the number at +5 and the icon at +18, and heights of 36 to
            // 49 use +3 and +13. Shorter tabs get only the icon, centred vertically, so a 30-high
            // tab puts it at +7.
            if (tab.h() >= 36) {
                // Tall tabs carry the section number above the icon.
                boolean tall = tab.h() >= 50;
                c.textCentre(String.valueOf(section.number()), mid + 1, tab.y() + (tall ? 5 : 3),
                        0xFFFFFFFF, true);
                int iconY = tab.y() + (tall ? 18 : 13);
                // A 16-pixel square well sits behind the 16-pixel item icon.
                c.fill(mid - 8, iconY, mid + 8, iconY + 16, BookTokens.well(section.colour()));
                c.item(section.icon(), mid - 8, iconY);
            } else {
                int iconY = tab.y() + (tab.h() - 16) / 2;
                c.fill(mid - 8, iconY, mid + 8, iconY + 16, BookTokens.well(section.colour()));
                c.item(section.icon(), mid - 8, iconY);
            }
            c.hot(id, shown.x(), shown.y(), shown.right(), shown.bottom());
        }
    }

    /** Paints one page into the given slot. */
    public static void paintPage(Ctx ctx, List<Page> pages, int at, int slot) {
        // Draws the same way as a resting slot, with holes and curl, and an out-of-range index
        // gives a blank sheet.
        sheet(ctx, pages, at, slot);
    }

    /** One sheet of paper with its holes, curl, and then the printed page. */
    private static void sheet(Ctx ctx, List<Page> pages, int at, int slot) {
        BookCanvas c = ctx.c;
        BookGeometry geo = ctx.geo;
        Rect s = geo.sheets[slot];
        // The whole sheet is filled grey first and the paper drawn one pixel smaller, leaving a
        // grey line on the right and bottom.
        c.fill(s.x(), s.y(), s.right(), s.bottom(), 0xFFB9BCB6);
        c.paper(s.x(), s.y(), s.right() - 1, s.bottom() - 1);

        // Each curl strip is 3 pixels wide, with strip 0 against the spine edge: the right edge of
        // slot 0 or the left edge of slot 1. alpha[k] << 24 gives black at that alpha.
        int[] alpha = BookTokens.CURL_ALPHA;
        if (geo.spread()) {
            for (int k = 0; k < alpha.length; k++) {
                // Curl shadow along the gutter edge.
                if (slot == 0)
                    c.fill(s.right() - 3 * (k + 1), s.y(), s.right() - 3 * k, s.bottom(), alpha[k] << 24);
                else
                    c.fill(s.x() + 3 * k, s.y(), s.x() + 3 * (k + 1), s.bottom(), alpha[k] << 24);
            }
        }

        // Holes sit at the spine side: 12 pixels in from the right of a left-hand spread page,
        // otherwise 4 pixels in from the left. The ring wires drawn later end inside them.
        for (int hy : geo.ringY) {
            int hx = geo.spread() && slot == 0 ? s.right() - 12 : s.x() + 4;
            c.fill(hx, hy - 3, hx + 8, hy + 5, 0xFF7E837F);
            c.fill(hx + 1, hy - 2, hx + 7, hy + 4, 0xFF23272B);
        }

        // Indexes outside the list, such as the slot after the last page, leave a blank sheet.
        if (at < 0 || at >= pages.size()) return;
        printed(ctx, pages, pages.get(at), at, slot);
    }

    /** Prints the band, blocks, footer and page arrows onto a sheet. */
    private static void printed(Ctx ctx, List<Page> pages, Page page, int at, int slot) {
        BookCanvas c = ctx.c;
        BookGeometry geo = ctx.geo;
        Rect s = geo.sheets[slot];
        Rect inner = geo.content(slot);
        // Sets the section and sheet on the shared ctx for the blocks to read; they stay set after
        // painting.
        ctx.section = page.section();
        ctx.sheet = page.sheet();
        int col = page.section().colour();

        // A 16-pixel band in the section colour, holding the texts that band has already fitted.
        c.fill(s.x(), s.y(), s.right() - 1, s.y() + 16, col);
        String[] band = band(ctx, page);
        c.text(band[0], inner.x(), s.y() + 4, 0xFFFFFFFF, true);
        c.textRight(band[1], inner.right(), s.y() + 4, 0xFFFFFFFF, true);

        // Block tops are offsets from the content top, so contentTop is stored on ctx before any
        // block paints.
        ctx.contentTop = inner.y();
        for (Page.Placed p : page.blocks())
            p.block().paint(ctx, inner.x(), inner.y() + p.top(), inner.w());

        // The footer rule sits 16 pixels above the sheet bottom.
        int rule = s.bottom() - 16;
        c.hline(inner.x(), inner.right(), rule, 0xFF9AA0A6);
        // In spread mode the right page shows the mod footer, and every other page shows the book
        // footer.
        c.text(ctx.t(geo.spread() && slot == 1
                        ? "create_stats.book.footer.mod" : "create_stats.book.footer.book"),
                inner.x(), rule + 4, 0xFF5E646B, false);
        c.textRight(page.label(), inner.right(), rule + 4, 0xFF17191C, true);

        // In spread mode, back appears only on the left page and forward only on the right, both
        // at mid - 11. A single page shows both, at mid - 30 and mid + 8, so the 23-wide arrows
        // leave a 15-pixel gap.
        boolean prev = geo.spread() ? (slot == 0 && at > 0) : at > 0;
        boolean next = geo.spread() ? (slot == 1 && at + 1 < pages.size())
                : at + 1 < pages.size();
        int mid = (inner.x() + inner.right()) / 2;
        if (prev)
            arrow(ctx, "nav:prev", "widget/page_backward",
                    geo.spread() ? mid - 11 : mid - 30, rule + 2);
        if (next)
            arrow(ctx, "nav:next", "widget/page_forward",
                    geo.spread() ? mid - 11 : mid + 8, rule + 2);
    }

    private static void arrow(Ctx ctx, String id, String sprite, int x, int y) {
        // The sprite and its hot area are both 23 by 13, and a lit id swaps in the _highlighted
        // sprite.
        ctx.c.sprite(ctx.lit(id) ? sprite + "_highlighted" : sprite, x, y, 23, 13);
        ctx.c.hot(id, x, y, x + 23, y + 13);
    }

    /** The two ends of the header band, trimmed when they would collide. */
    static String[] band(Ctx ctx, Page page) {
        String section = ctx.t(page.section().nameKey());
        // prefix is the section number, two spaces, then the translated name.
        String prefix = page.section().number() + "  " + section;
        String chapter;
        String rightHalf;
        switch (page.kind()) {
            case CONTENTS -> {
                // The first contents page pairs prefix with the contents title. Later pages show
                // the run's band key or the continued text, with the section name on the right.
                chapter = page.index() == 0 ? prefix
                        : ctx.t(page.bandKey() != null ? page.bandKey()
                        : "create_stats.book.kind.contents_continued");
                rightHalf = page.index() == 0
                        ? ctx.t("create_stats.book.kind.contents") : section;
            }
            case DATA -> {
                // blocks decides whether the title goes on the right-hand text or inside the
                // continued wording.
                boolean blocks = page.sheet().coversBlocks();
                String title = ctx.t(page.sheet().titleKey()).toUpperCase(Locale.ROOT);
                // The index sheet takes its continuation band texts from IndexPage.
                if (IndexSearch.isIndex(page.sheet())) {
                    chapter = page.index() == 0 ? prefix : IndexPage.bandTitle(ctx);
                    rightHalf = page.index() == 0
                            ? ctx.t("create_stats.book.kind.index") : IndexPage.bandCount(ctx);
                } else if (page.index() == 0) {
                    chapter = prefix;
                    rightHalf = blocks ? ctx.t("create_stats.book.kind.data_sheet") : title;
                } else {
                    chapter = page.bandKey() != null
                            ? ctx.t(page.bandKey(), page.bandArgsOrNone())
                            : blocks ? ctx.t("create_stats.book.kind.data_sheet_continued")
                            : ctx.t("create_stats.book.continued", title);
                    rightHalf = blocks ? title : section;
                }
            }
            default -> {
                chapter = ctx.t("create_stats.book.part.notes");
                rightHalf = section;
            }
        }
        // Entries longer than one view get two spaces and the "of" text, so a three-page entry on
        // its second page passes 2 and 3. In spread mode a two-page entry gets no count. fit
        // splits on these two spaces.
        if (page.kind() != Page.Kind.NOTES && page.count() > ctx.geo.perView())
            rightHalf += "  " + ctx.t("create_stats.book.band.of",
                    page.index() + 1, page.count());
        return fit(ctx, chapter, rightHalf);
    }

    /** Fits the two band halves into the content width less the band gap. */
    static String[] fit(Ctx ctx, String chapter, String section) {
        int budget = ctx.geo.content(0).w() - BAND_GAP;
        if (ctx.c.width(chapter, true) + ctx.c.width(section, true) <= budget)
            return new String[]{chapter, section};
        // Drop text after the first comma, then the trailing count, then truncate.
        int cut = section.lastIndexOf("  ");
        // Everything from the last double space is the tail, kept whole; with no double space, or
        // one at position 0, there is no tail.
        String body = cut > 0 ? section.substring(0, cut) : section;
        String tail = cut > 0 ? section.substring(cut) : "";
        int comma = body.indexOf(',');
        String shortBody = comma > 0 ? body.substring(0, comma) : body;
        // For "A, B  C", fit first tries "A  C", then "A", then cuts characters off "A". The
        // chapter text is never shortened.
        for (String candidate : new String[]{shortBody + tail, shortBody}) {
            if (ctx.c.width(chapter, true) + ctx.c.width(candidate, true) <= budget)
                return new String[]{chapter, candidate};
        }
        String small = shortBody;
        // Trimming stops at one character even if that still overflows, and strip then drops any
        // trailing space left by the cut.
        while (small.length() > 1 && ctx.c.width(chapter, true)
                + ctx.c.width(small, true) > budget)
            small = small.substring(0, small.length() - 1);
        return new String[]{chapter, small.strip()};
    }

    /** Draws the two resting pages under a spread turn, then the turning leaf. */
    private static void spreadTurn(Ctx ctx, List<Page> pages, Turn turn) {
        BookGeometry geo = ctx.geo;
        // Both halves of the turn use eased progress. ease(0.5) is 0.5, so the leaf switches sides
        // exactly when it has no width.
        float e = ease(turn.progress());
        // Forward: the source's left page and the destination's right page lie underneath. Over
        // the first half the source's right page folds onto the spine, then the destination's left
        // page opens from it; at e = 0.25 the folding leaf has width 0.5.
        if (turn.forward()) {
            sheet(ctx, pages, turn.from(), 0);
            sheet(ctx, pages, turn.to() + 1, 1);
            if (e < 0.5f)
                leaf(ctx, pages, turn.from() + 1, 1, geo.sheets[1].x(), 1.0f - 2.0f * e);
            else
                leaf(ctx, pages, turn.to(), 0, geo.sheets[0].right(), 2.0f * e - 1.0f);
        } else {
            // Backward mirrors this: the source's left page folds first, then the destination's
            // right page opens.
            sheet(ctx, pages, turn.to(), 0);
            sheet(ctx, pages, turn.from() + 1, 1);
            if (e < 0.5f)
                leaf(ctx, pages, turn.from(), 0, geo.sheets[0].right(), 1.0f - 2.0f * e);
            else
                leaf(ctx, pages, turn.to() + 1, 1, geo.sheets[1].x(), 2.0f * e - 1.0f);
        }
    }

    /** One page turns over while the other lies underneath. */
    private static void singleTurn(Ctx ctx, List<Page> pages, Turn turn) {
        float e = ease(turn.progress());
        Rect s = ctx.geo.sheets[0];
        if (turn.forward()) {
            // Forward leaves the destination underneath while the old page narrows toward the left
            // edge. Backward keeps the current page underneath while the new page widens from that
            // edge.
            sheet(ctx, pages, turn.to(), 0);
            leaf(ctx, pages, turn.from(), 0, s.x(), 1.0f - e);
        } else {
            sheet(ctx, pages, turn.from(), 0);
            leaf(ctx, pages, turn.to(), 0, s.x(), e);
        }
    }

    /** Paints one sheet flipped about {@code edgeX} with visible fraction {@code t}. */
    private static void leaf(Ctx ctx, List<Page> pages, int at, int slot,
                             int edgeX, float t) {
        // Leaves narrower than 2% of their width are skipped.
        if (t <= 0.02f) return;
        BookCanvas c = ctx.c;
        Rect s = ctx.geo.sheets[slot];
        // Everything drawn between pushFlip and popFlip is flipped about edgeX, so the pair must
        // stay balanced.
        c.pushFlip(edgeX, t);
        // After the sheet, a black overlay of alpha round((1 - t) × 72) is drawn: t = 0.5 gives
        // 36, and a full-width leaf gets none.
        sheet(ctx, pages, at, slot);
        // Darken the leaf as it narrows.
        c.fill(s.x(), s.y(), s.right(), s.bottom(),
                Math.round((1.0f - t) * 72.0f) << 24);
        c.popFlip();
    }

    /**
     * Clamps t to 0..1, then applies 3t² − 2t³: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    static float ease(float t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /** The spine plate and the ring wires across it. */
    private static void rings(BookCanvas c, BookGeometry geo) {
        Rect b = geo.plate;
        // A one-pixel light line runs just inside the plate's left edge and a dark one just inside
        // its right.
        c.fill(b.x(), b.y(), b.right(), b.bottom(), 0xFF5D646B);
        c.fill(b.x() + 1, b.y(), b.x() + 2, b.bottom(), 0xFF9AA2AA);
        c.fill(b.right() - 2, b.y(), b.right() - 1, b.bottom(), 0xFF353A40);

        // Each ring is a 4-pixel wire with a light top row and a dark bottom row. In spread mode
        // it runs from 9 pixels inside the left page's right edge to 9 pixels inside the right
        // page's left edge, ending in the holes; a single page's wire starts 4 pixels into the
        // plate.
        for (int y : geo.ringY) {
            int x0;
            int x1;
            if (geo.spread()) {
                x0 = geo.sheets[0].right() - 9;
                x1 = geo.sheets[1].x() + 9;
            } else {
                x0 = b.x() + 4;
                x1 = geo.sheets[0].x() + 9;
            }
            c.fill(x0, y - 1, x1, y + 3, 0xFF8C949C);
            c.fill(x0, y - 1, x1, y, 0xFFE2E6EA);
            c.fill(x0, y + 2, x1, y + 3, 0xFF4A5056);
        }
    }

    /** A ribbon reaching into the page where the top ink leaves room; null if there is none. */
    private static Rect longRibbon(Ctx ctx, Page page, int slot) {
        BookCanvas c = ctx.c;
        BookGeometry geo = ctx.geo;
        Rect s = geo.sheets[slot];
        Rect inner = geo.content(slot);
        String[] band = band(ctx, page);
        // lo and hi bound the gap between the two band texts, 8 pixels clear of each.
        int lo = inner.x() + c.width(band[0], true) + 8;
        int hi = inner.right() - c.width(band[1], true) - 8;
        int race = preferredRibbonX(lo, hi);

        // The long ribbon hangs from 3 pixels below the binder top to its fork tip, 12 pixels
        // under the band.
        int topY = geo.binder.y() + 3;
        int shoulder = s.y() + 16 + 12;
        // Only blocks starting above the fork tip are recorded, but each one is recorded whole.
        InkRecorder recorder = topInk(ctx, page, slot, shoulder + RIBBON_FORK);
        // The preferred spot wins if the widened tail touches no ink.
        if (!recorder.covers(clearance(tail(race, s, shoulder))))
            return new Rect(race - 1, topY, 12, shoulder + RIBBON_FORK - topY);
        // Otherwise spots 1, 2, 3 … pixels to each side are tried, left first. A spot counts only
        // if the 12-wide ribbon stays within lo..hi, and once neither side fits the search ends
        // with null.
        for (int step = 1; step < inner.w(); step++) {
            boolean room = false;
            for (int x : new int[]{race - step, race + step}) {
                if (x - 1 < lo || x + 11 > hi) continue;
                room = true;
                if (!recorder.covers(clearance(tail(x, s, shoulder))))
                    return new Rect(x - 1, topY, 12, shoulder + RIBBON_FORK - topY);
            }
            if (!room) break;
        }
        return null;
    }

    /** The short ribbon that stops above the page content. */
    private static Rect shortRibbon(Ctx ctx, Page page, int slot) {
        BookCanvas c = ctx.c;
        Rect inner = ctx.geo.content(slot);
        String[] band = band(ctx, page);
        int lo = inner.x() + c.width(band[0], true) + 8;
        int hi = inner.right() - c.width(band[1], true) - 8;
        int race = preferredRibbonX(lo, hi);
        int topY = ctx.geo.binder.y() + 3;
        // The short tail's tip ends 2 pixels above the content top, and its position is not
        // checked against ink.
        int shoulder = inner.y() - 2 - RIBBON_FORK;
        return new Rect(race - 1, topY, 12, shoulder + RIBBON_FORK - topY);
    }

    private static int preferredRibbonX(int lo, int hi) {
        // The ribbon sits 22 pixels left of hi, or is centred in the gap when that falls below lo:
        // lo 100 and hi 200 give 178, while lo 100 and hi 110 give 100.
        int race = hi - 22;
        return race < lo ? (lo + hi) / 2 - 5 : race;
    }

    private static Rect clearance(Rect tail) {
        // Widens a tail by RIBBON_CLEAR on each side, from 12 to 20 pixels, keeping its height.
        return new Rect(tail.x() - RIBBON_CLEAR, tail.y(),
                tail.w() + 2 * RIBBON_CLEAR, tail.h());
    }

    /** A hypothetical ribbon at {@code race}, used only to ask for room. */
    private static Rect tail(int race, Rect s, int shoulder) {
        // The test tail starts at the band's lower edge, 16 pixels down, and ends at the fork tip.
        int topY = s.y() + 16;
        return new Rect(race - 1, topY, 12, shoulder + RIBBON_FORK - topY);
    }

    /** Records the ink of the page's blocks that start above {@code limit}. */
    private static InkRecorder topInk(Ctx ctx, Page page, int slot, int limit) {
        // Painting goes through ctx.with(recorder), with section, sheet and contentTop set as in
        // printed so the blocks lay out as on the real page.
        InkRecorder recorder = new InkRecorder(ctx.c);
        Ctx painter = ctx.with(recorder);
        Rect inner = ctx.geo.content(slot);
        painter.section = page.section();
        painter.sheet = page.sheet();
        painter.contentTop = inner.y();
        for (Page.Placed p : page.blocks())
            if (inner.y() + p.top() < limit)
                p.block().paint(painter, inner.x(), inner.y() + p.top(), inner.w());
        return recorder;
    }

    /**
     * Paints the ribbon with a notched tail, raised above the page.
     */
    private static void ribbon(Ctx ctx, Ribbon r) {
        BookCanvas c = ctx.c;
        Rect s = r.rect();
        int cx = s.x() + 1;
        int top = s.y();
        int join = s.bottom() - RIBBON_FORK;
        // raise(2) lifts the ribbon above the page drawing, and raise(0) resets it afterwards.
        c.raise(2);
        // A 12-wide dark outline down to the fork, then a 10-wide body, then a 2-wide highlight at
        // its left.
        c.fill(cx - 1, top, cx + 11, join, 0xFF5E150D);
        c.fill(cx, top, cx + 10, join, 0xFFB2321F);
        c.fill(cx, top, cx + 2, join, 0xFFD2513A);
        // Each fork row narrows both prongs, so the notch between them grows from 2 pixels in the
        // top row (cx+4 to cx+6) to 6 in the bottom row (cx+2 to cx+8).
        for (int i = 0; i < RIBBON_FORK; i++) {
            c.fill(cx, join + i, cx + 4 - i / 2, join + i + 1, 0xFFB2321F);
            c.fill(cx + 6 + i / 2, join + i, cx + 10, join + i + 1, 0xFFB2321F);
        }
        // The highlight continues down the left prong.
        c.fill(cx, join, cx + 2, join + RIBBON_FORK, 0xFFD2513A);
        c.raise(0);
    }
}
