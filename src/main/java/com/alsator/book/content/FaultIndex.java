/*
 * Flattens the book's Status and Faults parts into index entries, each pointing back at its sheet,
 * part and row number. entries() collects once from Book.sheets() and caches the list. collect
 * walks sheets and parts in book order and numbers each row with wordBase or causeBase, so a row's
 * number is its position among that sheet's words or causes. The of method filters the cached list
 * by symptom, and Entry.target turns a row into its link string.
 */
package com.alsator.book.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * The troubleshooting index, collected from the book's status and fault parts.
 *
 * <p>A status row is a WORD and carries its {@link Mark}; a fault row is a CAUSE and carries
 * none. Both carry their symptom.
 */
public final class FaultIndex {
    private FaultIndex() {}

    public enum Kind {
        /** A status word. */
        WORD,
        /** A cause found by a fault check, or the one left when all checks pass. */
        CAUSE
    }

    /**
     * One index row.
     *
     * @param row       the row's number among the sheet's words or causes
     * @param headKey   the word (kind {@link Kind#WORD}) or the cause
     */
    public record Entry(
            Sheet sheet,
            Part part,
            int row,
            Kind kind,
            Mark mark,
            Symptom symptom,
            String headKey,
            String lineKey,
            Supplier<Object[]> headArgs) {
        /** Entry whose head takes no args. */
        public Entry(Sheet sheet, Part part, int row, Kind kind, Mark mark, Symptom symptom,
                String headKey, String lineKey) {
            // A null supplier means no head args; headArgsOrNone turns that into an empty array.
            this(sheet, part, row, kind, mark, symptom, headKey, lineKey, null);
        }

        /** Link target of this row: kind, sheet id and row. */
        public String target() {
            // Rows count from 0, and words and causes are numbered separately, so the prefix keeps
            // them apart; the third cause on a sheet with id dynamo gives cause:dynamo:2.
            return (kind == Kind.WORD ? "word:" : "cause:") + sheet.id() + ":" + row;
        }

        /** The head's args, empty when there are none. */
        public Object[] headArgsOrNone() {
            // The supplier runs on every call, so the args are computed afresh each time.
            return headArgs == null ? new Object[0] : headArgs.get();
        }
    }

    /**
     * Null until the first entries() call; it is read and written only under the class lock.
     */
    private static List<Entry> entries;

    /** The whole index, collected once from the book. */
    public static synchronized List<Entry> entries() {
        // Later calls return the same unmodifiable list.
        if (entries == null) entries = Collections.unmodifiableList(collect(Book.sheets()));
        return entries;
    }

    /** Collects the index rows of the given sheets. */
    public static List<Entry> collect(List<Sheet> sheets) {
        List<Entry> out = new ArrayList<>();
        for (Sheet sheet : sheets) {
            for (Part part : sheet.parts()) {
                if (part instanceof Part.Status status) {
                    // Word numbers run on across the sheet's status parts: status parts of 3 and
                    // then 2 rows are numbered 0 to 2 and 3 to 4.
                    int localWord = wordBase(sheet, status);
                    for (int j = 0; j < status.rows().size(); j++) {
                        Part.Word word = status.rows().get(j);
                        out.add(new Entry(
                                sheet,
                                part,
                                localWord + j,
                                Kind.WORD,
                                word.mark(),
                                word.symptom(),
                                word.wordKey(),
                                word.meaningKey(),
                                word.args()));
                    }
                } else if (part instanceof Part.Faults faults) {
                    // Every earlier Faults part reserves its steps plus one, with or without an
                    // end cause; after a part with 2 steps and no end cause, this part starts at
                    // 3, leaving 2 unused.
                    int localCause = causeBase(sheet, faults);
                    for (int j = 0; j < faults.steps().size(); j++) {
                        Part.Step step = faults.steps().get(j);
                        // Causes carry no mark and take the part's symptom; the head is the step's
                        // yes key.
                        out.add(new Entry(
                                sheet,
                                part,
                                localCause + j,
                                Kind.CAUSE,
                                null,
                                faults.symptom(),
                                step.yesKey(),
                                step.yesNoteKey()));
                    }
                    // The end cause takes the number after the last step, the slot causeBase
                    // reserves.
                    if (faults.endCause()) {
                        out.add(new Entry(
                                sheet,
                                part,
                                localCause + faults.steps().size(),
                                Kind.CAUSE,
                                null,
                                faults.symptom(),
                                faults.endKey(),
                                faults.endNoteKey()));
                    }
                }
            }
        }
        return out;
    }

    /** Number of word rows in the status parts before {@code target} on its sheet. */
    public static int wordBase(Sheet sheet, Part.Status target) {
        int n = 0;
        for (Part part : sheet.parts()) {
            // Compared by identity, so the loop stops only at this exact instance; if the target
            // is not on the sheet, every status part is counted.
            if (part == target) break;
            if (part instanceof Part.Status status) n += status.rows().size();
        }
        return n;
    }

    /** Number of cause rows reserved by the fault parts before {@code target}: steps plus one end. */
    public static int causeBase(Sheet sheet, Part.Faults target) {
        int n = 0;
        for (Part part : sheet.parts()) {
            // Same identity stop as in wordBase.
            if (part == target) break;
            if (part instanceof Part.Faults faults) n += faults.steps().size() + 1;
        }
        return n;
    }

    /** Rows carrying a given symptom, in book order. */
    public static List<Entry> of(Symptom symptom) {
        List<Entry> out = new ArrayList<>();
        // Symptoms are compared by reference; a null symptom matches entries whose symptom is
        // null.
        for (Entry entry : entries()) if (entry.symptom() == symptom) out.add(entry);
        return out;
    }
}
