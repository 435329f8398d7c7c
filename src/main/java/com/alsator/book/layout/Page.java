/*
 * Describes one printed page without letting it change: its blocks with their vertical offsets,
 * the band key and arguments for the band's text, and its position. A DATA page carries the sheet
 * it shows, while contents and notes pages are told apart by kind and label. entryId gives each
 * page a lookup id from whichever of these it has.
 */
package com.alsator.book.layout;

import com.alsator.book.content.Section;
import com.alsator.book.content.Sheet;

import java.util.List;
import java.util.function.Supplier;

/** One page: a list of placed blocks from one section, or a contents or notes page. */
public record Page(
        Section section,
        Sheet sheet,
        Kind kind,
        List<Placed> blocks,
        String bandKey,
        int index,
        int count,
        String label,
        // arguments for the band's text; may be null
        Supplier<Object[]> bandArgs) {

    public enum Kind {
        CONTENTS,
        DATA,
        NOTES
    }

    /**
     * top is the block's offset within the page body, as set by Paginator.
     */
    public record Placed(Block block, int top) {}

    public Page {
        // Copies the list so later changes to the caller's list do not reach the page; List.copyOf
        // also rejects null elements.
        blocks = List.copyOf(blocks);
    }

    /** A page without band arguments. */
    public Page(Section section, Sheet sheet, Kind kind, List<Placed> blocks, String bandKey, int index, int count, String label) {
        this(section, sheet, kind, blocks, bandKey, index, count, label, null);
    }

    public Object[] bandArgsOrNone() {
        // The supplier is called on every use, so the arguments are computed when read, not when
        // the page is built.
        return bandArgs == null ? new Object[0] : bandArgs.get();
    }

    /**
     * The id a page is located by: the sheet's id on a sheet, the section's on a contents page, and
     * the label on any other page.
     */
    public String entryId() {
        // A sheet takes precedence over kind, and any page without a sheet that is not CONTENTS,
        // including a DATA page, gets the notes form.
        return sheet != null ? sheet.id()
                : kind == Kind.CONTENTS ? "contents:" + section.key()
                : "notes:" + label;
    }
}
