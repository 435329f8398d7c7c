/*
 * The index box's state as an immutable record, with a compact constructor that normalises it. A
 * null query becomes "", cursor and anchor are clamped into the query and the offset is kept
 * non-negative. Changing the symptom or section filter resets the offset to 0, while withOffset
 * and withNear keep the rest.
 */
package com.alsator.book.layout;

import com.alsator.book.content.Section;
import com.alsator.book.content.Symptom;

/**
 * The index box's whole state, owned by the screen and read by the layout -
 * one record so the pager, the page-count pass and the keys cannot disagree.
 *
 * <p>{@link #REST} is the state a closed box is in.
 */
public record IndexState(String query, int cursor, int anchor,
                         boolean focused, boolean caret,
                         Symptom symptom, Section section,
                         int offset, Section near) {

    /** The resting state: no query, no filter, nothing open, nothing queued. */
    public static final IndexState REST =
            new IndexState("", 0, 0, false, false, null, null, 0, null);

    public IndexState {
        query = query == null ? "" : query;
        // For the query "abc", a cursor of 9 becomes 3 and one of -2 becomes 0.
        cursor = Math.max(0, Math.min(query.length(), cursor));
        anchor = Math.max(0, Math.min(query.length(), anchor));
        offset = Math.max(0, offset);
    }

    /** A focused query with the cursor at its end; filters, offset and
     *  near all clear. */
    public static IndexState searching(String q) {
        String s = q == null ? "" : q;
        // Cursor and anchor both sit at the end, so nothing is selected.
        return new IndexState(s, s.length(), s.length(), true, true, null, null, 0, null);
    }

    public IndexState withSymptom(Symptom s) {
        // A new filter changes the result list, so the offset restarts at 0.
        return new IndexState(query, cursor, anchor, focused, caret, s, section, 0, near);
    }

    public IndexState withSection(Section s) {
        return new IndexState(query, cursor, anchor, focused, caret, symptom, s, 0, near);
    }

    public IndexState withOffset(int o) {
        // Negative offsets are raised to 0 by the compact constructor.
        return new IndexState(query, cursor, anchor, focused, caret, symptom, section, o, near);
    }

    /** A copy with the given near section; everything else is kept. */
    public IndexState withNear(Section s) {
        return new IndexState(query, cursor, anchor, focused, caret, symptom, section, offset, s);
    }
}
