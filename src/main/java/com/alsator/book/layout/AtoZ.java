/*
 * Builds and draws the A–Z index block from every sheet in the book. of() collects the covered,
 * explained and retired items of each sheet with their sheet id, sorts them by display name and
 * inserts a heading line whenever the first letter changes. Each block holds a half-open range of
 * the shared line list, so split() cuts that range into two new blocks without copying lines.
 * paint() draws headings with a rule and entries with a dotted leader to the page number taken
 * from the context, and registers a "toc:" hit region for each entry.
 */
package com.alsator.book.layout;

import com.alsator.book.content.Book;
import com.alsator.book.content.Part;
import com.alsator.book.content.Sheet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The A–Z index: every item named on a sheet, sorted by name under letter headings, each with the page its sheet starts on.
 *
 * <p>It splits between lines, and a piece never ends on a letter heading.</p>
 */
final class AtoZ extends Block {

    /**
     * Pixel heights of a letter heading and of an entry line; height() and split() sum these per
     * line.
     */
    private static final int HEADING_H = 16;
    private static final int ROW_H = 11;
    private static final int RULE = -6643546;
    private static final int INK = -15263460;

    /**
     * A heading has a null name and sheetId; entries collected before grouping have a null letter.
     */
    private record Line(String letter, String name, String sheetId) {
        boolean heading() {
            return name == null;
        }
    }

    private final List<Line> lines;
    /**
     * Range from..to is half-open over the shared lines list, which split pieces share.
     */
    private final int from;
    private final int to;

    private AtoZ(List<Line> lines, int from, int to) {
        this.lines = lines;
        this.from = from;
        this.to = to;
    }

    /** Every covered, explained and retired item of every sheet, sorted by name and grouped under its first letter. */
    static AtoZ of(Ctx c) {
        List<Line> all = new ArrayList<>();
        for (Sheet s : Book.sheets()) {
            for (String id : s.ids()) {
                all.add(new Line(null, c.text.itemName(id), s.id()));
            }
            for (String id : s.also()) {
                all.add(new Line(null, c.text.itemName(id), s.id()));
            }
            for (Part p : s.parts()) {
                if (p instanceof Part.Retired r) {
                    // Retired rows are indexed too, pointing at the sheet that lists them.
                    for (Part.Unlisted row : r.rows()) all.add(new Line(null, c.text.itemName(row.itemId()), s.id()));
                }
            }
        }
        // Case-insensitive under Locale.ROOT; List.sort is stable, so equal names keep sheet
        // order, and an item named on two sheets appears twice.
        all.sort(Comparator.comparing(l -> l.name().toLowerCase(Locale.ROOT)));
        List<Line> out = new ArrayList<>();
        String letter = null;
        for (Line line : all) {
            // An empty name files under "#", which avoids substring on an empty string.
            String first = line.name().isEmpty() ? "#" : line.name().substring(0, 1).toUpperCase(Locale.ROOT);
            if (!first.equals(letter)) {
                letter = first;
                out.add(new Line(letter, null, null));
            }
            out.add(new Line(letter, line.name(), line.sheetId()));
        }
        return new AtoZ(out, 0, out.size());
    }

    private int lineHeight(int line) {
        return lines.get(line).heading() ? HEADING_H : ROW_H;
    }

    @Override
    public int height(Ctx c, int width) {
        int h = 0;
        for (int i = from; i < to; i++) h += lineHeight(i);
        return h;
    }

    @Override
    public Block[] split(Ctx c, int width, int available) {
        int y = 0;
        int end = from;
        while (end < to && y + lineHeight(end) <= available) y += lineHeight(end++);
        // A letter heading never ends a piece; it moves on with its first entry.
        if (end > from && end < to && lines.get(end - 1).heading()) end--;
        // Null when no line fits or when every line does, so the caller never gets an empty piece.
        if (end == from || end == to) return null;
        return new Block[]{new AtoZ(lines, from, end), new AtoZ(lines, end, to)};
    }

    @Override
    public void paint(Ctx c, int x, int y, int w) {
        BookCanvas cv = c.c;
        int py = y;
        for (int i = from; i < to; i++) {
            Line line = lines.get(i);
            if (line.heading()) {
                cv.text(line.letter(), x, py + 4, c.colour(), true);
                cv.hline(x + cv.width(line.letter(), true) + 4, x + w, py + 8, RULE);
                py += HEADING_H;
                continue;
            }
            String hot = "toc:" + line.sheetId();
            boolean lit = c.lit(hot);
            // A sheet missing from firstPage shows an empty page number and a leader running to
            // the right edge.
            String page = c.firstPage.getOrDefault(line.sheetId(), "");
            int pageW = cv.width(page, true);
            cv.text(line.name(), x + 6, py + 1, lit ? c.colour() : INK, false);
            // Dotted leader from the name to the page number.
            cv.dots(x + 8 + cv.width(line.name(), false), x + w - pageW - 3, py + ROW_H - 3, RULE, 2);
            cv.text(page, x + w - pageW, py + 1, INK, true);
            // The hit region spans the full width and the row height, shifted up one pixel.
            cv.hot(hot, x, py - 1, x + w, py + ROW_H - 1);
            py += ROW_H;
        }
    }
}
