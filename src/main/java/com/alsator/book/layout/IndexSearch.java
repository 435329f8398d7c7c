/*
 * Runs the index box's search over fault-index entries and sheets. Each query and haystack is
 * folded by normalise into lowercase letters and digits separated by single spaces. run filters
 * entries by section, query and symptom, counting per symptom before the symptom filter. It sorts
 * the hits by symptom and searches sheets only for a real query. The result is immutable except
 * for the two collections built fresh per call.
 */
package com.alsator.book.layout;

import com.alsator.book.content.Book;
import com.alsator.book.content.FaultIndex;
import com.alsator.book.content.Part;
import com.alsator.book.content.Section;
import com.alsator.book.content.Sheet;
import com.alsator.book.content.Symptom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Runs the index box's query: one substring test per term over each entry's
 * searchable text - its head, the line under it, the sheet's title, the
 * symptom's name and the sheet's ids - after case and punctuation are folded
 * away.
 *
 * <p>Pure: catalogue and text in, results out. Sheet hits are searched only
 * when there is a query and no symptom filter.
 */
public final class IndexSearch {
    /**
     * What a search yields: the index entries a query reaches, the sheets it
     * reaches, how many matching entries each symptom has (before the symptom
     * filter), and which sections the catalogue has entries under.
     */
    public record Result(List<FaultIndex.Entry> entries, List<Sheet> sheets,
            Map<Symptom, Integer> bySymptom, Set<Section> indexed) {
        /** Rows to draw: the combined space the offset walks. */
        public int total() {return entries.size() + sheets.size();}

        public int count(Symptom s) {return bySymptom.getOrDefault(s, 0);}
    }

    private IndexSearch() {}

    /** Production path over the real catalogue and sheet list. */
    public static Result run(BookText text, IndexState state) {
        return run(text, state, FaultIndex.entries(), Book.sheets());
    }

    /**
     * The walk. The section filter shapes {@link Result#entries} and
     * {@link Result#bySymptom}; the symptom filter shapes only
     * {@link Result#entries}. Sheets are searched only with a non-empty query
     * and no symptom filter, and are limited to the chosen section.
     */
    public static Result run(BookText text, IndexState state,
            List<FaultIndex.Entry> entries, List<Sheet> sheets) {
        // A null state behaves as the resting state.
        IndexState s = state == null ? IndexState.REST : state;
        String[] terms = words(s.query());
        Map<Symptom, Integer> bySymptom = new EnumMap<>(Symptom.class);
        Set<Section> indexed = EnumSet.noneOf(Section.class);
        List<FaultIndex.Entry> hits = new ArrayList<>();
        for (FaultIndex.Entry e : entries) {
            // Indexed sections are gathered before any filter, so they describe the whole
            // catalogue.
            indexed.add(e.sheet().section());
            if (s.section() != null && e.sheet().section() != s.section()) continue;
            if (!matches(haystack(text, e), terms)) continue;
            // Counting here, after the section and query filters but before the symptom filter,
            // lets each symptom show how many hits choosing it would give.
            if (e.symptom() != null) bySymptom.merge(e.symptom(), 1, Integer::sum);
            if (s.symptom() != null && e.symptom() != s.symptom()) continue;
            hits.add(e);
        }
        // A stable sort by symptom order puts entries without a symptom last and keeps the
        // catalogue order within each symptom.
        hits.sort(Comparator.comparingInt(e ->
                e.symptom() == null ? Symptom.values().length : e.symptom().ordinal()));
        List<Sheet> sheetHits = new ArrayList<>();
        // Sheets skip the index sheets themselves and respect the section filter.
        if (terms.length > 0 && s.symptom() == null) for (Sheet sheet : sheets) {
            if (isIndex(sheet)) continue;
            if (s.section() != null && sheet.section() != s.section()) continue;
            if (matches(sheetHaystack(text, sheet), terms))
                sheetHits.add(sheet);
        }
        return new Result(List.copyOf(hits), List.copyOf(sheetHits), bySymptom, indexed);
    }

    /** The index sheets hold the entries: they do not answer themselves. */
    static boolean isIndex(Sheet sheet) {
        for (Part part : sheet.parts()) if (part instanceof Part.FaultIndex) return true;
        return false;
    }

    /** Lowercased, stripped to letters, digits and single spaces, split into terms. */
    public static String[] words(String query) {
        String norm = normalise(query);
        // A blank or all-punctuation query gives no terms rather than one empty term.
        return norm.isEmpty() ? new String[0] : norm.split(" ");
    }

    /** The folding: punctuation is a space, case is nothing. */
    public static String normalise(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        // Starting as if after a space drops leading punctuation, and trim removes a trailing
        // space. "  Gear-Box!!" becomes "gear box".
        boolean space = true;
        for (char ch : s.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(ch)) {
                out.append(ch);
                space = false;
            } else if (!space) {
                out.append(' ');
                space = true;
            }
        }
        return out.toString().trim();
    }

    /** Every term must appear somewhere (case and punctuation do not count); no
     *  terms matches everything. */
    public static boolean matches(String haystack, String[] terms) {
        if (terms.length == 0) return true;
        String hay = normalise(haystack);
        // Containment is a substring test, so the term "gear" also matches "gearbox".
        for (String term : terms) if (!hay.contains(term)) return false;
        return true;
    }

    /** The searchable text of one entry. */
    static String haystack(BookText text, FaultIndex.Entry e) {
        StringBuilder h = new StringBuilder();
        h.append(text.get(e.headKey(), e.headArgsOrNone())).append(' ')
                .append(text.get(e.lineKey())).append(' ');
        h.append(text.get(e.sheet().titleKey())).append(' ');
        if (e.symptom() != null) h.append(text.get(e.symptom().nameKey())).append(' ');
        // each id's path, underscores as spaces, is searchable too
        for (String id : e.sheet().ids())
            h.append(id.substring(id.indexOf(':') + 1).replace('_', ' ')).append(' ');
        return h.toString();
    }

    /** A sheet's searchable text: its title, its items' names and ids, and
     *  the words of its status parts. */
    static String sheetHaystack(BookText text, Sheet sheet) {
        StringBuilder h = new StringBuilder(text.get(sheet.titleKey())).append(' ');
        List<String> all = new ArrayList<>(sheet.ids());
        all.addAll(sheet.also());
        for (String id : all)
            h.append(text.itemName(id)).append(' ').append(id).append(' ')
                    .append(id.substring(id.indexOf(':') + 1).replace('_', ' ')).append(' ');
        for (Part part : sheet.parts()) if (part instanceof Part.Status status)
            for (Part.Word word : status.rows())
                h.append(text.get(word.wordKey(), word.argsOrNone())).append(' ');
        return h.toString();
    }
}
