/*
 * Builds the blocks for a section's contents page, the ponder scene table and the ruled notes
 * part. Each block reports its height, may split at a page budget and paints through the shared
 * Ctx. toc assembles a Title followed by one Group per group key, or an Empty notice when there
 * are no sheets. Group and PonderList split between rows: they return null when no useful split
 * exists, and otherwise mark the tail as continued. Page numbers come from ctx.firstPage, which an
 * earlier pass fills. Rows and buttons light when ctx's hover or pulse equals their hot zone id.
 */
package com.alsator.book.layout;

import com.alsator.book.content.Book;
import com.alsator.book.content.Scenes;
import com.alsator.book.content.Section;
import com.alsator.book.content.Sheet;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents page: a title, one {@link Group} per group key, one row per
 * sheet, dotted leader to the right-hand page number. {@link Section#BASICS}
 * appends the faults' groups too. Also the ponder scene list and the ruled
 * notes part.
 *
 * <p>A group that divides across pages {@linkplain Group#split splits
 * between its sheets}: the tail's heading is marked as continued.
 */
public final class ContentsBlocks {
    /**
     * Only static helpers and nested blocks live here, so the class is never instantiated.
     */
    private ContentsBlocks() {}

    /** A group heading and its sheet rows: icon, title, leader, first page number. */
    static final class Group extends Block {
        private final String groupKey;
        private final List<Sheet> sheets;
        /** This is the tail of a group split across pages: the heading says so. */
        private final boolean continued;

        Group(String groupKey, List<Sheet> sheets, boolean continued) {
            this.groupKey = groupKey;
            // The copy keeps the block independent of the caller's list, including the subList
            // views that split hands over.
            this.sheets = List.copyOf(sheets);
            this.continued = continued;
        }

        @Override public int gap() {return 4;}
        /**
         * A 12-pixel heading plus 18 pixels per sheet row, so three sheets measure 66.
         */
        @Override public int height(Ctx ctx, int w) {return 12 + sheets.size() * 18;}

        @Override public Block[] split(Ctx ctx, int w, int budget) {
            // Rows that fit below the heading: a budget of 60 gives (60 - 12) / 18 = 2 rows.
            int fit = (budget - 12) / 18;
            // Null when not even one row fits, so the whole group moves on, or when every row
            // already fits. This guarantees that each half holds at least one sheet.
            if (fit < 1 || fit >= sheets.size()) return null;
            // The head keeps this block's own continued flag, so a group split twice is still
            // marked continued on its middle part; the tail is always continued.
            return new Block[] {
                new Group(groupKey, sheets.subList(0, fit), continued),
                new Group(groupKey, sheets.subList(fit, sheets.size()), true)};
        }

        @Override public void paint(Ctx ctx, int x, int y, int w) {
            BookCanvas c = ctx.c;
            String heading = ctx.t(groupKey);
            // A continued heading is the translated group heading passed as the argument of the
            // continued text.
            c.text(continued ? ctx.t("create_stats.book.continued", heading) : heading, x, y,
                    ctx.colour(), true);
            int ty = y + 12;
            for (Sheet sheet : sheets) {
                // One id drives both the lit test and the hot rectangle below, so hovering a row
                // lights its own title.
                String id = "toc:" + sheet.id();
                boolean lit = ctx.lit(id);
                // Sheets without an icon still indent their title by 20, which keeps the titles
                // aligned.
                if (sheet.icon() != null) c.item(sheet.icon(), x, ty - 3);
                String title = ctx.t(sheet.titleKey());
                // A lit title takes the section's colour, which needs ctx.section to be set.
                c.text(title, x + 20, ty + 1, lit ? ctx.colour() : 0xFF17191C, false);
                // Sheets with no recorded first page show a blank number, and the leader then runs
                // almost to the right edge.
                String number = ctx.firstPage.getOrDefault(sheet.id(), "");
                // leader to the right-aligned page number
                int numW = c.width(number, true);
                // The leader starts 2 pixels after the title's end and stops 3 pixels before the
                // right-aligned number.
                int l1 = x + 20 + c.width(title, false) + 2;
                int l2 = x + w - numW - 3;
                c.text(number, x + w - numW, ty + 1, 0xFF17191C, true);
                c.dots(l1, l2, ty + 8, 0xFF9AA0A6, 2);
                // The hot rectangle spans icon, title, leader and number, with 2 pixels of margin
                // on each side. Its 18-pixel height matches the row pitch.
                c.hot(id, x - 2, ty - 4, x + w + 2, ty + 14);
                ty += 18;
            }
        }
    }

    /** A wrapped paragraph in light ink, nothing to number. */
    static final class Empty extends Block {
        private final String key;

        Empty(String key) {this.key = key;}

        /**
         * Measured with the same wrap and 10-pixel line pitch that paint uses, so the measured and
         * the painted height agree.
         */
        @Override public int height(Ctx ctx, int w) {return ctx.c.wrap(ctx.t(key), w).size() * 10;}

        @Override public void paint(Ctx ctx, int x, int y, int w) {
            int ty = y;
            for (String line : ctx.c.wrap(ctx.t(key), w)) {
                ctx.c.text(line, x, ty, 0xFF5E646B, false);
                ty += 10;
            }
        }
    }

    /**
     * The ponder scenes table: a heading and one row per scene, split
     * between rows across pages.
     */
    static final class PonderList extends Block {
        private final Section section;
        private final List<String> ids;
        private final List<Scenes.Row> rows;
        /** This list is the remainder of one the previous page ran short of. */
        private final boolean continued;

        PonderList(Section section, List<String> ids, boolean continued) {
            // Rows are resolved once from the section and ids; the private constructor lets split
            // carry a subset of these rows.
            this(section, ids, Scenes.rows(section, ids), continued);
        }

        private PonderList(Section section, List<String> ids, List<Scenes.Row> rows,
                boolean continued) {
            this.section = section;
            this.ids = List.copyOf(ids);
            this.rows = List.copyOf(rows);
            this.continued = continued;
        }

        private static final int HEAD = 20, ROW = 20;

        /**
         * At least one row is reserved even with no scenes, for the empty notice paint draws; zero
         * rows measure 20 + 20 = 40.
         */
        @Override public int height(Ctx ctx, int w) {return HEAD + Math.max(1, rows.size()) * ROW;}

        @Override public Block[] split(Ctx ctx, int w, int budget) {
            // A budget of 90 fits (90 - 20) / 20 = 3 rows.
            int fit = (budget - HEAD) / ROW;
            // Null when no row fits or when all rows fit, so each half has at least one row.
            if (fit < 1 || fit >= rows.size()) return null;
            return new Block[] {
                new PonderList(section, ids, rows.subList(0, fit), continued),
                new PonderList(section, ids, rows.subList(fit, rows.size()), true)};
        }

        @Override public void paint(Ctx ctx, int x, int y, int w) {
            BookCanvas c = ctx.c;
            String title = ctx.t("create_stats.book.part.watch_it_run");
            String stem = continued ? ctx.t("create_stats.book.continued", title) : title;
            // Only the first part carries the side note; continued parts show just the continued
            // title.
            String note = continued ? null : ctx.t("create_stats.book.note.ponder_scenes");
            // A table that starts below the top of the content area gets a rule and a left title
            // with a right-aligned note. One that starts at the top uses the shared table heading
            // instead.
            if (y > ctx.contentTop) {
                c.hline(x, x + w, y, 0xFF17191C);
                c.text(stem, x, y + 6, 0xFF17191C, true);
                if (note != null)
                    c.textRight(note, x + w, y + 6, 0xFF5E646B, false);
            } else Ink.tableHeading(c, x, y, w, stem, note);
            y += HEAD;
            // An empty list paints one notice line in the row space that height reserved.
            if (rows.isEmpty()) {
                c.text(ctx.t("create_stats.book.empty.ponder"), x, y + 5, 0xFF5E646B,
                        false);
                return;
            }
            for (Scenes.Row row : rows) {
                ponderRow(ctx, x, y, w, row);
                y += ROW;
            }
        }
    }

    /** One ponder row: framed item icon, scene title, and the ponder button. */
    static void ponderRow(Ctx ctx, int x, int y, int w, Scenes.Row row) {
        BookCanvas c = ctx.c;
        String watch = ctx.t("create_stats.book.button.ponder");
        // The button is 8 pixels wider than its label on each side.
        int bw = c.width(watch, false) + 16;
        // A grey 18-pixel square with a white square inset by one pixel leaves a one-pixel frame,
        // and the item is drawn inside it at the inset.
        c.fill(x, y, x + 18, y + 18, 0xFF9AA0A6);
        c.fill(x + 1, y + 1, x + 17, y + 17, 0xFFFFFFFF);
        c.item(row.itemId(), x + 1, y + 1);
        // A row's label key wins; otherwise the title is the item's own name.
        String title = row.labelKey() != null ? ctx.t(row.labelKey())
                : ctx.text.itemName(row.itemId());
        c.text(title, x + 24, y + 5, 0xFF17191C, false);
        // The same id picks the highlighted button sprite and registers the button's hot zone.
        String earth = "ponder:" + row.itemId();
        int bx = x + w - bw;
        c.sprite(ctx.lit(earth) ? "widget/button_highlighted" : "widget/button", bx, y, bw, 18);
        // Centres the label: with 16 pixels of padding it lands at bx + 8.
        c.shadowText(watch, bx + (bw - c.width(watch, false)) / 2, y + 5, 0xFFFFFFFF);
        c.hot(earth, bx, y, bx + bw, y + 18);
    }

    /** A ruled notes part: a heading and rules down to the bottom of the page. */
    static final class Notes extends Block {
        @Override public int height(Ctx ctx, int w) {return 14;}

        @Override public void paint(Ctx ctx, int x, int y, int w) {
            BookCanvas c = ctx.c;
            c.text(ctx.t("create_stats.book.part.notes"), x, y, 0xFF5E646B, true);
            // rules start below the heading and run as far as the page height
            for (int ly = y + 26; ly < y + ctx.pageH - 4; ly += 14)
                c.hline(x, x + w, ly, 0xFFDADDD8);
        }
    }

    /** TOC blocks for one section, or an empty notice when it has no sheets. */
    static List<Block> toc(Section section, List<Sheet> sheets) {
        List<Block> blocks = new ArrayList<>();
        // The section title always comes first, even when the section is empty.
        blocks.add(new Title(section));
        // An empty section gets only its title and notice, so BASICS then adds no fault groups
        // either.
        if (sheets.isEmpty()) {
            blocks.add(new Empty("create_stats.book.empty.section"));
            return blocks;
        }
        groups(sheets, blocks);
        // The FAULTS sheets' groups follow the basics' own groups on the same contents page.
        if (section == Section.BASICS) groups(Book.in(Section.FAULTS), blocks);
        return blocks;
    }

    /** One group per group key, in the order the keys first appear. */
    private static void groups(List<Sheet> sheets, List<Block> out) {
        List<String> keys = new ArrayList<>();
        // Keys are collected in first-appearance order, with repeats ignored. Sheets keyed a, b, a
        // yield group a with two sheets, then group b.
        for (Sheet s : sheets) if (!keys.contains(s.groupKey())) keys.add(s.groupKey());
        for (String key : keys) {
            List<Sheet> group = new ArrayList<>();
            // A second pass per key keeps the sheets' original order within each group.
            for (Sheet s : sheets) if (s.groupKey().equals(key)) group.add(s);
            out.add(new Group(key, group, false));
        }
    }

    /**
     * The section's title page heading: its name drawn at scale 3, its hook text wrapped below it,
     * and a rule under both.
     */
    static final class Title extends Block {
        private final Section section;

        Title(Section section) {this.section = section;}

        @Override public int height(Ctx ctx, int w) {
            // 28 pixels for the name, 10 per hook line and 4 for the rule, so a two-line hook
            // measures 52. Paint draws that rule at y + 30 + 10 per line + 1.
            return 28 + ctx.c.wrap(ctx.t(section.hookKey()), w).size() * 10 + 4;
        }

        @Override public void paint(Ctx ctx, int x, int y, int w) {
            BookCanvas c = ctx.c;
            c.textScaled(ctx.t(section.nameKey()), x, y, 0xFF17191C, 3);
            y += 30;
            for (String line : c.wrap(ctx.t(section.hookKey()), w)) {
                c.text(line, x, y, 0xFF17191C, false);
                y += 10;
            }
            c.hline(x, x + w, y + 1, 0xFF17191C);
        }
    }
}
