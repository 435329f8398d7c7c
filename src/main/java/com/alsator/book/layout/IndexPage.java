/*
 * Draws the book's fault index onto a BookCanvas, reading the query, selection, offset and focus
 * from ctx.index and the matches from ctx.results(). blocks picks the layout: a Query block, a
 * break and a Results block on a spread, or one Single block that puts the filters in a column
 * beside the results. Both layouts reuse the same helpers: head, field, symptoms and sections for
 * the query, and results for the list. Every clickable area is registered with c.hot under a
 * string id (search, results, sym:, sec:, secname:, toc:, hit:, tab:, res:prev, res:next), and the
 * same ids are tested with ctx.lit for hover. results flattens the matches into rows, measures
 * them with the same itemHeight that entry paints with, decides paging, and records in
 * ctx.resultsFitted how many rows fit.
 */
package com.alsator.book.layout;

import com.alsator.book.BookTokens;
import com.alsator.book.content.BackMatter;
import com.alsator.book.content.Book;
import com.alsator.book.content.FaultIndex;
import com.alsator.book.content.Section;
import com.alsator.book.content.Sheet;
import com.alsator.book.content.Symptom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The index page: the search field, the symptom and section filters, and the results they select.
 * On a spread the query takes one page and the results the other; on a single page the filters
 * sit in a left column with the results beside them. Results that do not fit are paged, starting
 * from the offset kept in {@link IndexState}.
 */
public final class IndexPage {

    /**
     * Hot-region ids for the search field and the whole results area, registered through c.hot and
     * tested through ctx.lit.
     */
    public static final String SEARCH = "search";
    public static final String RESULTS = "results";

    // ---- paragraph metrics ----
    private static final int FIELD_H = 18;
    /**
     * Step between symptom rows; the row fill runs from cy - 2 to cy + pitch - 4, so it is 16
     * pixels tall here and 13 with the compact pitch.
     */
    private static final int SYMPTOM_PITCH = 18;
    /**
     * Used when symptoms is called with solid set, which Single does when ctx.wide is false.
     */
    private static final int SYMPTOM_PITCH_COMPACT = 15;
    private static final int CHIP_H = 20;      // the clickable section button's height
    /**
     * Chip height plus a 4 pixel gap, the step between wrapped rows of section chips and of back
     * tiles.
     */
    private static final int CHIP_PITCH = 24;
    /**
     * When results are paged, PAGER_H + 4 is kept free above the bottom and the pager is drawn at
     * bottom - PAGER_H.
     */
    private static final int PAGER_H = 16;
    /**
     * Lower bound in columnWidth; it wins over two fifths of the page, so on a 300 pixel page the
     * column is 160 rather than 120.
     */
    private static final int COLUMN_MIN = 160;
    /**
     * Checked in entryLayout against the width left after the icon, the sheet title and the page
     * badge.
     */
    private static final int CAUSE_MIN = 150;  // a cause needs at least this to sit beside its sheet title

    // ---- with the results ----
    private static final int GROUP_H = 16;     // a group heading with its rule
    private static final int SHEET_H = 18;     // the row for a sheet

    private IndexPage() {}

    /**
     * Each block here reports ctx.pageH as its height, so each one fills a whole page.
     */
    static List<Block> blocks(Ctx ctx) {
        if (ctx.geo.spread()) {
            // On two pages the query fills the first page and the results the second.
            return List.of(new Query(), new SheetBlocks.Break(null), new Results());
        }
        // On one page the query and the results share a single block.
        return List.of(new Single());
    }

    /** The results' heading: the chosen symptom, or whether a query found them. */
    public static String bandTitle(Ctx ctx) {
        IndexState s = ctx.index;
        if (s.symptom() != null) {
            // A chosen symptom wins over any query; Locale.ROOT keeps the upper-casing the same
            // whatever the default locale is.
            return ctx.t(s.symptom().nameKey()).toUpperCase(Locale.ROOT);
        }
        // A query of only spaces counts as no query here.
        if (!s.query().isBlank()) {
            return ctx.t("create_stats.book.index.band.found");
        }
        return ctx.t("create_stats.book.index.band.all");
    }

    public static String bandCount(Ctx ctx) {
        int total = ctx.results().total();
        // Only a total of exactly 1 takes the singular key, so zero uses the plural one.
        return ctx.t(total == 1 ? "create_stats.book.index.band.entry" : "create_stats.book.index.band.entries", total);
    }

    /**
     * The spread's query page: the heading with a doubled title where it fits, the field, the full
     * symptom rows, the named section chips, then the note and the links to other faults sheets,
     * each placed under the one before it.
     */
    static final class Query extends Block {

        @Override
        public int height(Ctx ctx, int w) {
            return ctx.pageH;
        }

        @Override
        public void paint(Ctx ctx, int x, int y, int w) {
            int bottom = y + ctx.pageH;
            int cy = head(ctx, x, y, w, true);

            field(ctx, x, cy, w);
            cy += FIELD_H + 12;

            cy = symptoms(ctx, x, cy, w, false) + 8;
            // The section chips stop at bottom, and note and back each check their own fit, so the
            // lower parts drop out on a short page.
            cy = sections(ctx, x, cy, w, false, bottom) + 10;

            // note returns its y unchanged when it does not fit, so the links then start 12 below
            // the chips.
            back(ctx, x, note(ctx, x, cy, w, bottom) + 12, w, bottom);
        }
    }

    static final class Results extends Block {

        @Override
        public int height(Ctx ctx, int w) {
            return ctx.pageH;
        }

        @Override
        public void paint(Ctx ctx, int x, int y, int w) {
            // Starts 4 below the top and has no band header, so on a spread the results carry no
            // title or count row.
            results(ctx, x, y + 4, w, y + ctx.pageH, false);
        }
    }

    static final class Single extends Block {

        @Override
        public int height(Ctx ctx, int w) {
            return ctx.pageH;
        }

        @Override
        public void paint(Ctx ctx, int x, int y, int w) {
            int bottom = y + ctx.pageH;
            // The doubled title is offered only on a wide single page; head still checks that it
            // fits.
            int cy = head(ctx, x, y, w, ctx.wide);
            field(ctx, x, cy, w);
            cy += FIELD_H + 10;

            // Filters in a left column, the results to the right of a rule.
            int cw = columnWidth(ctx, w);
            // A narrow page uses the tighter symptom pitch to save height in the column.
            int sy = symptoms(ctx, x, cy, cw, !ctx.wide) + 6;
            // Compact chips are icons only with no heading, and their bottom is not needed because
            // the results sit in a separate column.
            sections(ctx, x, sy, cw, true, bottom);

            // The results start 12 past the column and the dividing rule sits halfway through that
            // gap, at rx - 6.
            int rx = x + cw + 12;
            ctx.c.vline(rx - 6, cy, bottom - 2, -2433576);
            // The results width is w - cw - 12, and here they carry their own band title and
            // count.
            results(ctx, rx, cy, w - (rx - x), bottom, true);
        }
    }

    /** The filter column's width: the longest symptom name plus room for its count, at most two fifths of the page. */
    private static int columnWidth(Ctx ctx, int w) {
        int need = 0;
        for (Symptom s : Symptom.values()) {
            // Measured in bold, the style a selected symptom may take, so the widest possible name
            // sets the column.
            need = Math.max(need, ctx.c.width(ctx.t(s.nameKey()), true));
        }
        // The 30 covers the count and padding. Example: widest name 150 on a 500 page gives
        // min(180, 200) = 180, then max(160, 180) = 180.
        return Math.max(COLUMN_MIN, Math.min(need + 30, w * 2 / 5));
    }

    // ============================================================================ the query

    private static int head(Ctx ctx, int x, int y, int w, boolean spread) {
        BookCanvas c = ctx.c;

        String head = ctx.t("create_stats.book.index.head").toUpperCase(Locale.ROOT);
        // The doubled title is used only when twice its width plus one fits; a 60 pixel title
        // needs w of at least 122.
        if (spread && (c.width(head, false) + 1) * 2 <= w) {
            c.textScaled(head, x, y, -15263460, 2);
        } else {
            c.text(head, x, y + 4, -15263460, true);
        }
        // The hook text begins 22 below y whichever title style was used, and the method returns 4
        // below its last line.
        int cy = y + 22;
        for (String line : c.wrap(ctx.t(BackMatter.INDEX.hookKey()), w)) {
            c.text(line, x, cy, -10591125, false);
            cy += 10;
        }
        return cy + 4;
    }

    /** The search field with its selection and caret, and the count of what the query finds. */
    private static void field(Ctx ctx, int x, int y, int w) {
        BookCanvas c = ctx.c;
        IndexState s = ctx.index;

        // The border is drawn in the stronger ink while the field is hovered or focused.
        boolean lit = ctx.lit(SEARCH) || s.focused();
        c.fill(x, y, x + w, y + FIELD_H, lit ? -15263460 : -6643546);
        // The inner fill leaves a one pixel border from the fill before it.
        c.fill(x + 1, y + 1, x + w - 1, y + FIELD_H - 1, -1);
        if (s.focused()) {
            // Focus adds a one pixel underline two pixels above the bottom edge.
            c.fill(x + 1, y + FIELD_H - 2, x + w - 1, y + FIELD_H - 1, Section.FAULTS.colour());
        }

        // The count shows only for a non-blank query; a query of spaces gets no count but is still
        // drawn below, since that branch tests isEmpty.
        String found = s.query().isBlank() ? "" : ctx.t("create_stats.book.index.found", ctx.results().total());
        int foundW = found.isEmpty() ? 0 : c.width(found, false) + 8;
        int textX = x + 6;
        // The visible text width is the field less 6 pixels at each side and less the count with
        // its 8 pixels of padding.
        int textW = w - 12 - foundW;

        if (!found.isEmpty()) {
            c.textRight(found, x + w - 6, y + 5, -10591125, false);
        }

        // Show the tail of a query that has run past the field's edge.
        int shown = firstShown(c, s.query(), textW);
        if (s.query().isEmpty()) {
            if (!s.focused()) {
                c.text(ctx.t("create_stats.book.index.placeholder"), textX, y + 5, -10591125, false);
            }
        } else {
            // Both selection ends are clamped to shown so measuring never starts before the
            // visible part; shown 5, cursor 2, anchor 9 gives a = 5, b = 9.
            int a = Math.max(shown, Math.min(s.cursor(), s.anchor()));
            int b = Math.max(shown, Math.max(s.cursor(), s.anchor()));
            // A collapsed selection, or one wholly scrolled out of view, draws no highlight.
            if (b > a) {
                c.fill(textX + c.width(s.query().substring(shown, a), false), y + 3,
                        textX + c.width(s.query().substring(shown, b), false) + 1, y + FIELD_H - 3,
                        BookTokens.alpha(Section.FAULTS.colour(), 76));
            }
            c.text(s.query().substring(shown), textX, y + 5, -15263460, false);
        }
        if (s.focused() && s.caret()) {
            // A caret before the first shown character is drawn at the field's left text edge.
            int caret = textX + c.width(s.query().substring(shown, Math.max(shown, s.cursor())), false);
            c.fill(caret, y + 4, caret + 1, y + FIELD_H - 4, -15263460);
        }

        // The hot region stays at least 8 pixels wide even when a long count leaves textW smaller.
        c.hot(SEARCH, textX, y, textX + Math.max(8, textW), y + FIELD_H);
    }

    /** The first character of a query from which the rest fits, so a long one scrolls instead of running off. */
    private static int firstShown(BookCanvas c, String q, int maxW) {
        // Drops one leading character at a time and measures the remaining tail each time, until
        // it fits maxW.
        int i = 0;
        while (i < q.length() && c.width(q.substring(i), false) > maxW) {
            i++;
        }
        // An empty query returns 0; if no tail fits, the loop runs to q.length() and nothing is
        // shown.
        return i;
    }

    // ===================================================================== the filters

    /**
     * One row per symptom with its result count; the selected one is filled in the faults colour.
     *
     * @param solid the tighter row pitch, for a narrow column
     */
    private static int symptoms(Ctx ctx, int x, int y, int w, boolean solid) {
        BookCanvas c = ctx.c;
        Ink.tableHeading(c, x, y, w, ctx.t("create_stats.book.index.symptoms"), null);

        int pitch = solid ? SYMPTOM_PITCH_COMPACT : SYMPTOM_PITCH;
        // Rows begin below the 15 pixel table heading plus 3 pixels.
        int cy = y + 15 + 3;
        IndexSearch.Result results = ctx.results();
        int accent = Section.FAULTS.colour();

        for (Symptom s : Symptom.values()) {
            String id = "sym:" + s.name();
            // When no symptom is chosen, no row is on.
            boolean on = s == ctx.index.symptom();
            int n = results.count(s);

            String num = String.valueOf(n);
            if (on) {
                // The chosen row gets a solid fill, a hovered row a faint one with alpha 38; only
                // one of the two applies.
                c.fill(x - 2, cy - 2, x + w + 2, cy + pitch - 4, accent);
            } else if (ctx.lit(id)) {
                c.fill(x - 2, cy - 2, x + w + 2, cy + pitch - 4, BookTokens.alpha(accent, 38));
            }

            // Selected rows, rows counting zero and other rows each take a different text colour.
            int colour = on ? -1 : (n == 0 ? -10591125 : -15263460);
            String name = ctx.t(s.nameKey());
            // The selected name is bold when it still fits beside its count.
            boolean inline = on && c.width(name, true) + c.width(num, true) + 14 <= w;
            c.text(name, x + 4, cy + 2, colour, inline);
            c.textRight(num, x + w - 4, cy + 2, colour, true);
            // Only unselected rows get a divider, so the solid fill of the selected row has no
            // line across it.
            if (!on) {
                c.hline(x, x + w, cy + pitch - 3, -2433576);
            }
            // Every symptom row is clickable, including those whose count is zero.
            c.hot(id, x - 2, cy - 2, x + w + 2, cy + pitch - 4);
            cy += pitch;
        }
        return cy;
    }

    /**
     * Every section that has a creative key, as a chip with its icon and, unless compact, its name.
     * A chip with nothing filed under it, or other than the selected one, is drawn quiet; only
     * chips with filed entries are clickable.
     *
     * @param compact icons only, without the table heading
     */
    private static int sections(Ctx ctx, int x, int y, int w, boolean compact, int bottom) {
        BookCanvas c = ctx.c;
        // Without compact, 19 pixels are kept above the first chip row for the heading.
        int cy = !compact ? y + 19 : y;
        // If not even one chip row fits, nothing is drawn, not even the heading, and y is
        // returned.
        if (cy + CHIP_H > bottom) {
            return y;
        }
        if (!compact) {
            Ink.tableHeading(c, x, y, w, ctx.t("create_stats.book.index.by_section"), null);
        }

        int cx = x;
        IndexSearch.Result results = ctx.results();
        for (Section s : Section.values()) {
            if (s.creativeKey() == null) {
                continue;
            }
            String name = ctx.t(s.nameKey());
            // A compact chip is a 20 pixel square; a named one is 22 for the icon, the bold name,
            // and 6 of padding.
            int cw = compact ? CHIP_H : 22 + c.width(name, true) + 6;
            // A chip that would overflow moves to a new row unless it is first in its row, so a
            // chip wider than w is still drawn once instead of wrapping again.
            if (cx + cw > x + w && cx > x) {
                cx = x;
                cy += CHIP_PITCH;
            }
            // The first row past bottom ends the loop, and the sections after it are not drawn.
            if (cy + CHIP_H > bottom) {
                break;
            }

            // A section counts as filed when it is in the results' indexed set.
            boolean filed = results.indexed().contains(s);
            boolean on = s == ctx.index.section();
            // Once a section is chosen, every other chip is drawn quiet even if entries are filed
            // under it.
            boolean quiet = !filed || (ctx.index.section() != null && !on);
            String id = "sec:" + s.name();

            int accent = s.colour();
            if (on) {
                c.outline(cx - 2, cy - 2, cx + cw + 2, cy + CHIP_H + 2, -15263460);
            }
            if (quiet) {
                // A quiet chip blends its accent toward one fixed colour, 0.55 for the border and
                // 0.84 for the inside.
                c.fill(cx, cy, cx + cw, cy + CHIP_H, BookTokens.lerp(accent, -986644, 0.55f));
                c.fill(cx + 1, cy + 1, cx + cw - 1, cy + CHIP_H - 1,
                        BookTokens.lerp(accent, -986644, 0.84f));
            } else {
                // A hovered active chip blends its accent 14 percent toward -1.
                c.fill(cx, cy, cx + cw, cy + CHIP_H, ctx.lit(id) ? BookTokens.lerp(accent, -1, 0.14f) : accent);
            }
            // A 16 pixel well behind the icon, inset 2 pixels from the chip's corner.
            c.fill(cx + 2, cy + 2, cx + 18, cy + 18, BookTokens.well(accent));
            c.item(s.icon(), cx + 2, cy + 2);
            if (!compact) {
                c.text(name, cx + 22, cy + 6, quiet ? accent : -1, true);
            }
            // Only filed chips register the sec: id; an unfiled named chip gets no hot region at
            // all.
            if (filed) {
                c.hot(id, cx, cy, cx + cw, cy + CHIP_H);
            } else if (compact) {
                // Not a filter, but still hoverable so the nameless icon can be identified.
                c.hot("secname:" + s.name(), cx, cy, cx + cw, cy + CHIP_H);
            }
            cx += cw + 6;
        }
        // Returns the bottom of the last chip row.
        return cy + CHIP_H;
    }

    // ================================================================ the search back matter

    /** The index's note, drawn only when all of it fits above the bottom. */
    private static int note(Ctx ctx, int x, int y, int w, int bottom) {
        int cy = y;
        List<String> lines = ctx.c.wrap(ctx.t("create_stats.book.index.note"), w);
        // All or nothing: each line takes 10 pixels, so three lines need 30 above bottom or the
        // note is skipped.
        if (cy + lines.size() * 10 > bottom) {
            // Returning y unchanged lets the caller go on as if there were no note.
            return y;
        }
        for (String line : lines) {
            ctx.c.text(line, x, cy, -10591125, false);
            cy += 10;
        }
        return cy;
    }

    /** Links to the other faults sheets that have a page, each tile with its title and page number. */
    private static void back(Ctx ctx, int x, int y, int w, int bottom) {
        BookCanvas c = ctx.c;

        List<Sheet> also = new ArrayList<>();
        for (Sheet sheet : Book.in(Section.FAULTS)) {
            // The sheet with id troubleshooting is left out, and so is any sheet that has no entry
            // in firstPage.
            if (!sheet.id().equals("troubleshooting") && ctx.firstPage.containsKey(sheet.id())) {
                also.add(sheet);
            }
        }
        // No heading over nothing, nor when not even one tile fits under it.
        if (also.isEmpty() || y + 15 + 4 + CHIP_H > bottom) {
            return;
        }

        Ink.tableHeading(c, x, y, w, ctx.t("create_stats.book.index.also"), null);
        int cy = y + 15 + 4;

        int cx = x;
        for (Sheet sheet : also) {
            String name = ctx.t(sheet.titleKey());
            String page = ctx.firstPage.get(sheet.id());
            // Tile width: 6 of padding, the title, 8 of gap, the bold page number, 6 of padding.
            int tw = 6 + c.width(name, false) + 8 + c.width(page, true) + 6;
            // Tiles wrap as chips do, and a tile wider than w still goes alone on its row.
            if (cx + tw > x + w && cx > x) {
                cx = x;
                cy += CHIP_PITCH;
            }
            if (cy + CHIP_H > bottom) {
                // Tiles already drawn stay, and the ones that do not fit are dropped.
                return;
            }
            // The same toc: id form that sheetRow uses for a sheet.
            String key = "toc:" + sheet.id();
            int accent = Section.FAULTS.colour();
            // The border takes the faults colour while hovered, and the inner fill leaves one
            // pixel of it showing.
            c.fill(cx, cy, cx + tw, cy + CHIP_H, ctx.lit(key) ? accent : -6643546);
            c.fill(cx + 1, cy + 1, cx + tw - 1, cy + CHIP_H - 1, -1);
            c.text(name, cx + 6, cy + 6, -15263460, false);
            c.textRight(page, cx + tw - 6, cy + 6, accent, true);
            c.hot(key, cx, cy, cx + tw, cy + CHIP_H);
            cx += tw + 6;
        }
    }

    // ================================================================== the result

    /** One row of the results: a group heading, a fault entry, or a matching sheet. */
    private record Item(String heading, FaultIndex.Entry entry, int entryIndex, Sheet sheet, int ordinal) {}

    private static List<Item> items(Ctx ctx) {
        IndexSearch.Result results = ctx.results();
        List<Item> out = new ArrayList<>();

        // Without a symptom lens the entries are grouped under their symptom.
        boolean grouped = ctx.index.symptom() == null;
        Symptom group = null;
        // started forces a heading before the first entry even when its symptom is null, the same
        // as the initial group.
        boolean started = true;
        int ordinal = 0;

        for (int i = 0; i < results.entries().size(); i++) {
            FaultIndex.Entry e = results.entries().get(i);
            // A heading opens whenever the symptom changes from the previous entry, so one symptom
            // that appears in two separate runs gets two headings.
            if (grouped && (started || e.symptom() != group)) {
                out.add(new Item(e.symptom() == null
                        ? ctx.t("create_stats.book.index.not_a_fault")
                        : ctx.t(e.symptom().nameKey()), null, -1, null, 0));
                group = e.symptom();
                started = false;
            }
            // entryIndex is the position in results.entries(), used later for the hit: id; ordinal
            // counts entries and sheets from 1.
            out.add(new Item(null, e, i, null, ++ordinal));
        }
        // Matching sheets follow every entry under one heading of their own, and their ordinals
        // carry on from the entries: two entries and one sheet give 1, 2, 3.
        if (!results.sheets().isEmpty()) {
            out.add(new Item(ctx.t("create_stats.book.index.sheets"), null, -1, null, 0));
            for (Sheet s : results.sheets()) {
                out.add(new Item(null, null, -1, s, ++ordinal));
            }
        }
        return out;
    }

    /**
     * whoLines is 10 when the cause drops below the sheet title and 0 when it sits beside it.
     */
    private record Layout(String who, int whoLines, int causeX, List<String> cause, List<String> head, int pageW) {}

    /** Measures an entry row: its wrapped heading, its sheet title, its cause lines and its page badge. */
    private static Layout entryLayout(Ctx ctx, FaultIndex.Entry e, int w) {
        BookCanvas c = ctx.c;
        // The badge is the bold width of the target's page label from rowPage plus 8 pixels of
        // padding.
        int pageW = c.width(ctx.rowPage.getOrDefault(e.target(), ""), true) + 8;

        // The heading wraps inside what the page badge leaves it.
        List<String> head = c.wrap(ctx.t(e.headKey(), e.headArgsOrNone()), w - 12 - pageW - 6, true);

        // The cause sits beside the sheet title when there is room, otherwise on the line below it.
        String who = ctx.t(e.sheet().titleKey());
        int whoW = c.width(who, false);
        // 10 for the indent and 20 for the icon come before the title. Example: w 300, title 60,
        // badge 20 leaves 300 - 98 - 20 = 182, so the cause sits at x 98; with w 250 only 132 is
        // left, so it drops to x 30.
        boolean sameLine = w - (10 + 20 + whoW + 8) - pageW >= CAUSE_MIN;
        int causeX = sameLine ? 10 + 20 + whoW + 8 : 30;
        // The cause is never narrower than 40; on its own line it does not give up room to the
        // badge, which sits only beside the heading.
        int causeW = Math.max(40, w - causeX - (sameLine ? pageW : 0));

        List<String> cause = c.wrap(ctx.t(e.lineKey()), causeW);
        // An empty heading becomes one blank line, so (size - 1) * 10 in the height and paint math
        // never goes negative.
        return new Layout(who, sameLine ? 0 : 10, causeX, cause, head.isEmpty() ? List.of("") : head, pageW);
    }

    /** One row's height, shared by {@link #results} and {@link #entry} so the layout and its paint agree. */
    private static int itemHeight(Ctx ctx, Item it, int w) {
        // Headings and sheet rows have fixed heights; only entries are measured.
        if (it.heading() != null) {
            return GROUP_H;
        }
        if (it.sheet() != null) {
            return SHEET_H;
        }
        Layout l = entryLayout(ctx, it.entry(), w);
        // Heading lines, the sheet title and the cause lines, with a minimum and a gap below.
        return Math.max(32, 13 + (l.head().size() - 1) * 10 + l.whoLines() + l.cause().size() * 10 + 2) + 8;
    }

    /**
     * The results from the current offset on, as many rows as fit; when not all of them fit, a
     * pager at the bottom, otherwise the footnote below the last row.
     *
     * @param header whether to head the results with the band title and count
     */
    private static void results(Ctx ctx, int x, int y, int w, int bottom, boolean header) {
        BookCanvas c = ctx.c;

        // The whole results area is one hot region, under the rows' own.
        c.hot(RESULTS, x - 2, y, x + w + 2, bottom);
        // cy moves down as each row is drawn; everything is measured from y.
        int cy = y;
        if (header) {
            String band = bandTitle(ctx);
            String num = bandCount(ctx);
            Ink.tableHeading(c, x, cy, w, band,
                    c.width(band, true) + 8 + c.width(num, false) <= w ? num : null);
            cy += 18;
        }

        List<Item> items = items(ctx);
        // With no rows there is neither pager nor footnote; resultsFitted is reset to 0.
        if (items.isEmpty()) {
            empty(ctx, x, cy + 2, w, bottom);
            ctx.resultsFitted = 0;
            return;
        }

        // Paging is decided once for the whole list, the footnote included.
        int total = 0;
        // The total covers every item from the start, not from the offset, so whether the list is
        // paged does not depend on the current page.
        for (Item it : items) {
            total += itemHeight(ctx, it, w);
        }
        List<String> foot = c.wrap(ctx.t("create_stats.book.index.footnote"), w);
        // Room for the footnote lines plus 6 is held back. Example: cy 40, bottom 300, two
        // footnote lines give 274; 240 pixels of rows reach 280, so the list is paged.
        boolean paged = cy + total > bottom - (foot.size() * 10 + 6);
        // When paged, the rows stop above the pager strip; otherwise they may run to bottom.
        int limit = paged ? bottom - PAGER_H - 4 : bottom;

        // A page that starts inside a group repeats that group's heading as continued.
        int index = Math.min(ctx.index.offset(), items.size() - 1);
        // An offset past the end is clamped to the last item; first marks where this page began.
        int first = index;
        // The scan walks back to the nearest heading and stops there, drawing the continued
        // heading only if it and the first row both fit.
        if (paged && index > 0 && items.get(index).heading() == null) {
            for (int i = index - 1; i >= 0; i--) {
                if (items.get(i).heading() != null) {
                    if (cy + GROUP_H + itemHeight(ctx, items.get(index), w) <= limit) {
                        groupHeading(ctx, x, cy, w, ctx.t("create_stats.book.continued", items.get(i).heading()));
                        cy += GROUP_H;
                    }
                    break;
                }
            }
        }

        int from = 0;
        int to = 0;
        while (index < items.size()) {
            Item it = items.get(index);
            int h = itemHeight(ctx, it, w);
            // A row that overflows ends the page, except the first, which is always drawn even
            // when taller than the room, so every page shows at least one row.
            if (cy + h > limit && index > first) {
                break;
            }
            // A heading does not strand itself at the foot of a page with nothing under it.
            if (it.heading() != null && index + 1 < items.size()
                    && cy + h + itemHeight(ctx, items.get(index + 1), w) > limit && index > first) {
                break;
            }
            if (it.heading() != null) {
                groupHeading(ctx, x, cy, w, it.heading());
            } else if (it.sheet() != null) {
                sheetRow(ctx, it.sheet(), x, cy, w);
            } else {
                entry(ctx, it.entry(), it.entryIndex(), x, cy, w);
            }

            // Headings have ordinal 0, so from and to cover only entries and sheets; from is set
            // only once.
            if (it.ordinal() > 0) {
                from = from == 0 ? it.ordinal() : from;
                to = it.ordinal();
            }
            cy += h;
            index++;
        }
        // Counts the items drawn, headings included; a repeated continued heading is not an item
        // and is not counted.
        ctx.resultsFitted = index - first;

        if (paged) {
            // Back is enabled when this page began after the first item, forward when items
            // remain.
            pager(ctx, x, bottom - PAGER_H, w, from, to, ctx.results().total(),
                    first > 0, index < items.size());
        } else {
            // The footnote goes 2 below the last row; its room was kept when paging was decided.
            int fy = cy + 2;
            for (String line : foot) {
                c.text(line, x, fy, -10591125, false);
                fy += 10;
            }
        }
    }

    // ============================================================== one result

    private static void groupHeading(Ctx ctx, int x, int y, int w, String text) {
        BookCanvas c = ctx.c;
        c.text(text, x, y + 3, Section.FAULTS.colour(), true);
        // The rule starts 4 pixels after the bold text and runs to the right edge at mid-height.
        c.hline(x + c.width(text, true) + 4, x + w, y + 7, -6643546);
    }

    /**
     * A fault entry: its mark and heading, the page badge at the right, then the sheet's icon and
     * title with the cause beside or below it.
     */
    private static void entry(Ctx ctx, FaultIndex.Entry e, int idx, int x, int y, int w) {
        BookCanvas c = ctx.c;
        Layout l = entryLayout(ctx, e, w);
        // idx is the entry's position in results.entries(), which keeps the id the same across
        // pages.
        String id = "hit:" + idx;

        // The ordinal passed is only a placeholder, since the height ignores it; calling
        // itemHeight keeps this row's height equal to what results used.
        int h = itemHeight(ctx, new Item(null, e, idx, null, 1), w);
        int accent = e.sheet().section().colour();
        // The hover tint and the divider both end at y + h - 6, leaving the 8 pixel gap below them
        // empty.
        if (ctx.lit(id)) {
            c.fill(x - 2, y - 3, x + w + 2, y + h - 6, BookTokens.alpha(accent, 38));
        }

        // Entries without their own mark get the drawn cause sign.
        if (e.mark() != null) {
            Ink.mark(c, e.mark(), x, y + 1);
        } else {
            causeSign(c, x, y + 1);
        }

        int cy = y;
        for (String line : l.head()) {
            c.text(line, x + 12, cy, -15263460, true);
            cy += 10;
        }

        // The page to turn to, on a badge in the section's colour.
        String where = ctx.rowPage.getOrDefault(e.target(), "");
        // The badge is drawn only when the target has a page label.
        if (!where.isEmpty()) {
            c.fill(x + w - l.pageW(), y - 1, x + w, y + 10, accent);
            c.text(where, x + w - l.pageW() + 4, y + 1, -1, true);
        }

        // The sheet it is filed under, then the cause.
        int by = y + 13 + (l.head().size() - 1) * 10;
        String glyph = e.sheet().icon();
        if (glyph != null) {
            c.item(glyph, x + 10, by - 2);
        }
        c.text(l.who(), x + 30, by + 2, -10591125, false);
        // The cause starts 2 below the title line, plus another 10 when it has dropped below the
        // title.
        int cyy = by + 2 + l.whoLines();
        for (String line : l.cause()) {
            c.text(line, x + l.causeX(), cyy, -15263460, false);
            cyy += 10;
        }

        c.hline(x, x + w, y + h - 6, -2433576);
        // The whole row is one hot region.
        c.hot(id, x - 2, y - 3, x + w + 2, y + h - 6);
    }

    /**
     * Built from a 3 pixel stub, an arrow from Ink and a small outlined box at x + 5.
     */
    private static void causeSign(BookCanvas c, int x, int y) {
        // A small arrow into a box, for entries without a mark of their own.
        c.fill(x, y + 3, x + 3, y + 4, -15263460);
        Ink.arrowRight(c, x + 4, y + 3, -15263460);
        c.outline(x + 5, y, x + 8, y + 7, -15263460);
    }

    /** A sheet that matched the query: its icon and title, with a dotted leader to its page. */
    private static void sheetRow(Ctx ctx, Sheet s, int x, int y, int w) {
        BookCanvas c = ctx.c;
        String id = "toc:" + s.id();
        boolean on = ctx.lit(id);

        if (s.icon() != null) {
            c.item(s.icon(), x, y - 1);
        }
        String title = ctx.t(s.titleKey());
        // A sheet with no firstPage entry is drawn with no page number.
        String where = ctx.firstPage.getOrDefault(s.id(), "");
        int wide = c.width(where, true);
        // Hovered, the title takes its section's colour.
        c.text(title, x + 20, y + 3, on ? s.section().colour() : -15263460, false);
        // The dotted leader runs from 2 pixels past the title to 3 pixels before the page number.
        int leader = x + 22 + c.width(title, false);
        c.dots(leader, x + w - wide - 3, y + 10, -6643546, 2);
        c.text(where, x + w - wide, y + 3, -15263460, true);
        // Shares the toc: id with the back tiles, so a hovered row uses the same id.
        c.hot(id, x - 2, y - 2, x + w + 2, y + SHEET_H - 2);
    }

    // ===================================================================== when nothing is

    private static void empty(Ctx ctx, int x, int y, int w, int bottom) {
        BookCanvas c = ctx.c;
        IndexState s = ctx.index;

        // A query of only spaces counts as no query, so the none_filed text is shown instead.
        String head = !s.query().isBlank()
                ? ctx.t("create_stats.book.index.none", s.query())
                : ctx.t("create_stats.book.index.none_filed");
        int cy = y;
        for (String line : c.wrap(head, w, true)) {
            c.text(line, x, cy, -15263460, true);
            cy += 10;
        }
        cy += 4;
        for (String line : c.wrap(ctx.t("create_stats.book.index.none_hint"), w)) {
            c.text(line, x, cy, -10591125, false);
            cy += 10;
        }

        // A link to the nearest section, when there is one and it fits.
        Section near = s.near();
        String toc = near == null ? null : ctx.sectionPage.get(near);
        if (near == null || cy + 20 + CHIP_H > bottom) {
            return;
        }
        cy += 8;
        c.text(ctx.t("create_stats.book.index.its_section"), x, cy, -10591125, false);
        cy += 12;

        // The section number and its name, two spaces apart.
        String label = near.number() + "  " + ctx.t(near.nameKey());
        String key = "tab:" + near.ordinal();
        // The tile grows by the page label's width plus 6 only when sectionPage has a label for
        // this section.
        int tw = 22 + c.width(label, true) + 8 + (toc == null ? 0 : c.width(toc, true) + 6);
        c.fill(x, cy, x + tw, cy + CHIP_H,
                ctx.lit(key) ? BookTokens.lerp(near.colour(), -1, 0.14f) : near.colour());
        c.fill(x + 2, cy + 2, x + 18, cy + 18, BookTokens.well(near.colour()));
        c.item(near.icon(), x + 2, cy + 2);
        c.text(label, x + 22, cy + 6, -1, true);
        if (toc != null) {
            c.textRight(toc, x + tw - 6, cy + 6, -1, true);
        }
        c.hot(key, x, cy, x + tw, cy + CHIP_H);
    }

    // ======================================================================= the pager

    private static void pager(Ctx ctx, int x, int y, int w, int from, int to, int total, boolean hasPrev, boolean hasNext) {
        BookCanvas c = ctx.c;
        // A rule across the top of the pager, with the range text below it on the left.
        c.hline(x, x + w, y, -6643546);
        c.text(ctx.t("create_stats.book.index.showing", from, to, total), x, y + 5, -10591125, false);
        // Two 14 pixel boxes at the right edge, back at w - 30 and forward at w - 14, with 2
        // pixels between them.
        pageBox(ctx, "res:prev", x + w - 30, y + 3, false, hasPrev);
        pageBox(ctx, "res:next", x + w - 14, y + 3, true, hasNext);
    }

    /** A pager arrow button; greyed and not clickable when disabled. */
    private static void pageBox(Ctx ctx, String id, int x, int y, boolean forward, boolean enabled) {
        BookCanvas c = ctx.c;
        int ink = enabled ? -15263460 : -6643546;
        // The border takes the faults colour only while hovered and enabled.
        c.fill(x, y, x + 14, y + 11, ctx.lit(id) && enabled ? Section.FAULTS.colour() : ink);
        c.fill(x + 1, y + 1, x + 13, y + 10, -1);
        // Forward draws an Ink arrow with a shaft; back is drawn pixel by pixel from three small
        // fills: a tip, a wider tip and a shaft.
        if (forward) {
            Ink.arrowRight(c, x + 8, y + 5, ink);
            c.fill(x + 4, y + 5, x + 8, y + 6, ink);
        } else {
            c.fill(x + 5, y + 3, x + 6, y + 8, ink);
            c.fill(x + 4, y + 4, x + 5, y + 7, ink);
            c.fill(x + 6, y + 5, x + 10, y + 6, ink);
        }
        // A disabled box registers no hot region, so clicking it does nothing.
        if (enabled) {
            c.hot(id, x, y, x + 14, y + 11);
        }
    }
}
