/*
 * Builds the manual's sheet list once, when the class loads, from the front matter, power sheets
 * and back matter, and answers lookups over it. Every lookup scans that list from the start, so
 * results come in book order and the first qualifying sheet wins.
 */
package com.alsator.book.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The assembled manual, ordered by section.
 */
public final class Book {
    private Book() {}

    private static final List<Sheet> SHEETS;

    static {
        List<Sheet> all = new ArrayList<>();
        all.addAll(FrontMatter.all());
        all.addAll(PowerSheets.all());
        all.addAll(BackMatter.all());
        // Stable sort: within a section the registration order above is kept.
        all.sort(
                (a, b) -> Integer.compare(a.section().ordinal(), b.section().ordinal()));
        // Read-only, so callers of sheets() share one list they cannot alter; in and blockSheets
        // return fresh lists that the caller owns.
        SHEETS = Collections.unmodifiableList(all);
    }

    /** The whole manual, in order. */
    public static List<Sheet> sheets() {
        return SHEETS;
    }

    /** The sheets of one section, in order. */
    public static List<Sheet> in(Section section) {
        List<Sheet> out = new ArrayList<>();
        for (Sheet sheet : SHEETS) {
            if (sheet.section() == section) out.add(sheet);
        }
        return out;
    }

    /** The sheets that cover blocks, the basics section excluded. */
    public static List<Sheet> blockSheets() {
        List<Sheet> out = new ArrayList<>();
        for (Sheet sheet : SHEETS) {
            // A BASICS sheet is left out even when it covers blocks.
            if (sheet.coversBlocks() && sheet.section() != Section.BASICS) out.add(sheet);
        }
        return out;
    }

    /** A sheet by its id, empty when absent. */
    public static java.util.Optional<Sheet> byId(String id) {
        // Exact, case-sensitive match; with duplicate ids the earlier sheet in book order wins.
        for (Sheet sheet : SHEETS) if (sheet.id().equals(id)) return java.util.Optional.of(sheet);
        return java.util.Optional.empty();
    }

    /**
     * The sheet for {@code query}: an exact sheet id first; otherwise, with the namespace
     * defaulting to {@code create_stats}, the first sheet covering it, then the first sheet
     * explaining it, then the first sheet listing it as retired.
     */
    public static java.util.Optional<Sheet> find(String query) {
        // Null or empty yields empty before any scan.
        if (query == null || query.isEmpty()) return java.util.Optional.empty();
        java.util.Optional<Sheet> exact = byId(query);
        if (exact.isPresent()) return exact;
        // A bare query such as dynamo becomes create_stats:dynamo; one already holding a colon,
        // such as minecraft:stone, is used unchanged.
        String key = query.contains(":") ? query : "create_stats:" + query;
        for (Sheet sheet : SHEETS) if (sheet.covers(key)) return java.util.Optional.of(sheet);
        for (Sheet sheet : SHEETS) if (sheet.explains(key)) return java.util.Optional.of(sheet);
        // Retired ids answer too: the sheet that lists them.
        for (Sheet sheet : SHEETS) {
            for (Part part : sheet.parts()) {
                if (part instanceof Part.Retired retired) {
                    for (Part.Unlisted row : retired.rows()) {
                        // The key must equal itemId exactly, namespace included.
                        if (row.itemId().equals(key)) return java.util.Optional.of(sheet);
                    }
                }
            }
        }
        return java.util.Optional.empty();
    }
}
