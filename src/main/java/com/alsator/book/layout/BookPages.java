/*
 * Turns the book's sections and sheets into one ordered list of pages, and records on the shared
 * Ctx maps from sheets, figures, controls, row targets and sections to page labels. build walks
 * the sections in enum order. Each section gets a contents entry (every section but FAULTS), then
 * each sheet's pages, all flowed by Paginator at the width and height of content slot 0. In
 * two-page spread mode, entries that must face get a notes page in front so they start on an even
 * index, and the list is padded to an even length. find(id, part) assumes an entry's pages lie
 * next to each other.
 */
package com.alsator.book.layout;

import com.alsator.book.content.Book;
import com.alsator.book.content.FrontMatter;
import com.alsator.book.content.Part;
import com.alsator.book.content.Section;
import com.alsator.book.content.Sheet;
import com.alsator.gui.meter.plate.PlateGeometry.Rect;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Lays out the complete page sequence. */
public final class BookPages {

    private BookPages() {
    }

    /** Builds contents, sheet and notes pages as one sequence and records the page lookups on the context. */
    public static List<Page> build(Ctx ctx) {
        Rect content = ctx.geo.content(0);
        int width = content.w();
        int height = content.h();
        ctx.pageH = height;
        // Wide mode needs a single-page layout at least 480 units wide, and it is set before any
        // flowing runs.
        ctx.wide = !ctx.geo.spread() && width >= 480;
        // Every sheet maps to the same fixed label while pages are flowed; the map of real
        // first-page labels replaces it once every section is laid out.
        Map<String, String> estimate = new HashMap<>();
        for (Sheet sheet : Book.sheets())
            estimate.put(sheet.id(), "8-88");
        ctx.firstPage = estimate;
        List<Page> pages = new ArrayList<>();
        Map<String, String> first = new HashMap<>();
        Map<String, String> controls = new HashMap<>();
        Map<String, String> figures = new HashMap<>();
        Map<String, String> figureNumbers = new HashMap<>();
        Map<String, String> rows = new HashMap<>();
        Map<Section, String> sections = new EnumMap<>(Section.class);
        // Spread mode passes 1 to each contents Break, and single-page mode passes 0.
        int gap = ctx.geo.spread() ? 1 : 0;
        for (Section section : Section.values()) {
            // start is the section's first page index, and labels count from it, so each section
            // restarts at N-01.
            int start = pages.size();
            ctx.section = section;
            ctx.sheet = null;
            // FAULTS gets no contents entry, so its first page is its first sheet's first page.
            if (section != Section.FAULTS) {
                List<Block> contentsFlow = new ArrayList<>(ContentsBlocks.toc(section,
                        Book.in(section)));
                if (section == Section.BASICS) {
                    contentsFlow.add(new SheetBlocks.Break("create_stats.book.kind.contents_continued", gap));
                    contentsFlow.add(SheetBlocks.Rows.terms(ctx, FrontMatter.FINDING_YOUR_WAY));
                } else {
                    contentsFlow.add(new SheetBlocks.Break("create_stats.book.kind.contents_continued", gap));
                    contentsFlow.add(new ContentsBlocks.PonderList(section,
                            ctx.ponder.ids(section), false));
                }
                // facing is true here, so in spread mode a contents entry always begins on an even
                // index.
                addEntry(ctx, pages, section, null, Page.Kind.CONTENTS,
                        Paginator.flow(ctx, contentsFlow, width, height), start, true);
            }
            int figIndex = 0;
            for (Sheet sheet : Book.in(section)) {
                ctx.sheet = sheet;
                boolean facing = ctx.geo.spread() && sheet.opensLeft();
                // Padding depends only on opensLeft and spread mode, while the flow's facing flag
                // also needs spread mode.
                int entry = addEntry(ctx, pages, section, sheet, Page.Kind.DATA,
                        Paginator.flow(ctx, SheetBlocks.of(ctx, sheet), width, height, facing), start,
                        sheet.opensLeft());
                first.put(sheet.id(), pages.get(entry).label());
                // The scan runs from the entry to the list's end, which at this point is exactly
                // this sheet's pages; putIfAbsent keeps the earliest page for each key.
                for (int i = entry; i < pages.size(); i++) {
                    for (Page.Placed p : pages.get(i).blocks()) {
                        if (p.block() instanceof SheetBlocks.Controls c)
                            controls.putIfAbsent(Ctx.figureKey(sheet, c.specimen()),
                                    pages.get(i).label());
                        if (p.block() instanceof SheetBlocks.Figure f)
                            figures.putIfAbsent(Ctx.figureKey(sheet, f.specimen()),
                                    pages.get(i).label());
                        if (p.block() instanceof Targets t)
                            for (String target : t.targets())
                                rows.putIfAbsent(target, pages.get(i).label());
                    }
                }
                // Figure numbers count Part.Figure parts through the whole section, not placed
                // blocks, so the second figure of section 3 is "3.2".
                for (Part part : sheet.parts())
                    if (part instanceof Part.Figure f)
                        figureNumbers.put(Ctx.figureKey(sheet, f.specimen()),
                                section.number() + "." + ++figIndex);
            }
            // Sections that produced no pages get no entry.
            if (pages.size() > start) sections.put(section, pages.get(start).label());
        }
        // An odd total in spread mode gets one closing notes page in the last section. Its ordinal
        // counts from that section's first page; if the section has no pages, sectionStartOf
        // returns the size and the label is N-01.
        if (ctx.geo.spread() && pages.size() % 2 == 1) {
            Section last = Section.values()[Section.values().length - 1];
            pages.add(new Page(last, null, Page.Kind.NOTES,
                    List.of(new Page.Placed(new ContentsBlocks.Notes(), 0)), null, 0, 1, label(last,
                            pages.size() - sectionStartOf(pages, last))));
        }
        // All lookups are published together after layout, and the flow-time section and sheet are
        // cleared.
        ctx.firstPage = first;
        ctx.controlsPage = controls;
        ctx.figurePage = figures;
        ctx.figureNumber = figureNumbers;
        ctx.rowPage = rows;
        ctx.sectionPage = sections;
        ctx.section = null;
        ctx.sheet = null;
        return pages;
    }

    /** Pads with a notes page so facing entries start on an even index, then adds one page per run; returns the first one's index. */
    private static int addEntry(Ctx ctx, List<Page> pages, Section section, Sheet sheet,
            Page.Kind kind, List<Paginator.Run> runs, int start, boolean facing) {
        // The padding page continues the section's numbering: with start 10 and 15 pages it is
        // ordinal 5, label N-06.
        if (ctx.geo.spread() && facing && pages.size() % 2 == 1)
            pages.add(new Page(section, null, Page.Kind.NOTES,
                    List.of(new Page.Placed(new ContentsBlocks.Notes(), 0)), null, 0, 1, label(section,
                            pages.size() - start)));
        int first = pages.size();
        for (int i = 0; i < runs.size(); i++) {
            Paginator.Run run = runs.get(i);
            // Each page keeps its run index and run count, which band later uses for continuation
            // text and the page count.
            pages.add(new Page(section, sheet, kind, run.blocks(), run.bandKey(), i,
                    runs.size(), label(section, pages.size() - start), run.bandArgs()));
        }
        return first;
    }

    /**
     * Returns pages.size() when the section has no page, unlike sectionStart, which returns 0.
     */
    private static int sectionStartOf(List<Page> pages, Section section) {
        for (int i = 0; i < pages.size(); i++)
            if (pages.get(i).section() == section) return i;
        return pages.size();
    }

    /** Formats one section-relative page label. */
    private static String label(Section section, int ordinal) {
        // Ordinal 0 in section 2 gives "2-01"; %02d only pads, so ordinal 120 gives "2-121".
        return String.format(Locale.ROOT, "%d-%02d", section.number(), ordinal + 1);
    }

    public static int find(List<Page> pages, String id) {
        for (int i = 0; i < pages.size(); i++)
            if (pages.get(i).entryId().equals(id)) return i;
        return -1;
    }

    /**
     * Returns the page of entry id whose run index is part, clamped to the entry's last page. For
     * pages 10–12 with indexes 0–2, part 1 gives 11 and part 5 gives 12, and a negative part gives
     * 10.
     */
    public static int find(List<Page> pages, String id, int part) {
        int first = find(pages, id);
        if (first < 0) return -1;
        int last = first;
        while (last + 1 < pages.size() && pages.get(last + 1).entryId().equals(id)
                && pages.get(last + 1).index() <= part) last++;
        return last;
    }

    public static int byLabel(List<Page> pages, String label) {
        // A null label, such as a lookup that found nothing, returns -1 without searching.
        if (label == null) return -1;
        for (int i = 0; i < pages.size(); i++)
            if (pages.get(i).label().equals(label)) return i;
        return -1;
    }

    public static int sectionStart(List<Page> pages, Section section) {
        for (int i = 0; i < pages.size(); i++)
            if (pages.get(i).section() == section) return i;
        // Falls back to page 0 when the section has no pages.
        return 0;
    }
}
