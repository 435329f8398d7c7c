package com.alsator.manual;

import com.alsator.manual.block.ManualBlock;
import com.alsator.manual.content.AlarmEntries;
import com.alsator.manual.content.BackMatter;
import com.alsator.manual.content.CaptureEntries;
import com.alsator.manual.content.FrontMatter;
import com.alsator.manual.content.KineticEntries;
import com.alsator.manual.content.ReadingEntries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ordered content of the book and the single registry of it. Every entry is
 * listed here in reading order, and an entry's index is its position in that list.
 *
 * <p>Section order:
 * <ol>
 *   <li>Front matter</li>
 *   <li>Reading entries</li>
 *   <li>Capture entries</li>
 *   <li>Alarm entries</li>
 *   <li>Kinetic entries</li>
 *   <li>Back matter</li>
 * </ol>
 */
public final class ManualBook {

    private static final List<ManualEntry> ENTRIES;
    private static final Map<String, Integer> INDEX;

    static {
        // Sections are appended in the order listed above; an entry's index is its position here,
        // so reordering these calls renumbers every entry after the change.
        List<ManualEntry> entries = new ArrayList<>();
        entries.addAll(FrontMatter.entries());
        entries.addAll(ReadingEntries.entries());
        entries.addAll(CaptureEntries.entries());
        entries.addAll(AlarmEntries.entries());
        entries.addAll(KineticEntries.entries());
        entries.addAll(BackMatter.entries());
        ENTRIES = Collections.unmodifiableList(entries);

        // If two entries share an id, the later put overwrites the earlier, so indexOf returns the
        // last position holding that id.
        Map<String, Integer> index = new LinkedHashMap<>();
        for (int i = 0; i < ENTRIES.size(); i++) {
            index.put(ENTRIES.get(i).id(), i);
        }
        INDEX = Collections.unmodifiableMap(index);
    }

    private ManualBook() {
    }

    public static List<ManualEntry> entries() {
        return ENTRIES;
    }

    public static int size() {
        return ENTRIES.size();
    }

    /** The entry at {@code index}, clamped to the first or last entry. */
    public static ManualEntry get(int index) {
        // Out-of-range indices clamp, e.g. -3 gives entry 0 and size()+5 gives the last entry. An
        // empty book would still throw, because size() - 1 is -1.
        return ENTRIES.get(Math.max(0, Math.min(ENTRIES.size() - 1, index)));
    }

    /** The position of an entry in the book, or -1 if no entry has that id. */
    public static int indexOf(String id) {
        Integer found = INDEX.get(id);
        return found == null ? -1 : found;
    }

    /** Every fault block in the book, keyed by the entry it lives in, in reading order. */
    public static Map<ManualEntry, List<ManualBlock.Fault>> allFaults() {
        // Entries with no faults are left out, and the insertion order keeps reading order. A
        // fresh map is built on each call.
        Map<ManualEntry, List<ManualBlock.Fault>> found = new LinkedHashMap<>();
        for (ManualEntry entry : ENTRIES) {
            List<ManualBlock.Fault> faults = entry.faults();
            if (!faults.isEmpty()) {
                found.put(entry, faults);
            }
        }
        return found;
    }
}
