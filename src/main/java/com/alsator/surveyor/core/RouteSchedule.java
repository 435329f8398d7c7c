/*
 * Holds a train route as an immutable, size-capped list of entries, each pairing one instruction
 * with up to four groups of stop conditions and any declined raw text. The compact constructors do
 * all the normalising: entries are truncated, text is cut through cut, throttle is clamped and
 * condition groups are pruned and copied. Every instance is therefore bounded whatever the caller
 * passed, and stations() only has to walk the entries.
 */
package com.alsator.surveyor.core;

import java.util.ArrayList;
import java.util.List;

/// A schedule: entries run in order. Only "travel to a station" waits; every other
/// instruction completes at once.
///
/// Immutable values.
public record RouteSchedule(List<Entry> entries, boolean cyclic) {

    /// Hard caps.
    public static final int MAX_ENTRIES = 32;
    public static final int MAX_TEXT = 64;

    public RouteSchedule {
        // A null list becomes empty, and 40 entries keep indices 0 to 31. The copy keeps later
        // changes to the caller's list from reaching this record, and List.copyOf throws on a null
        // entry.
        entries = entries == null ? List.of()
                : List.copyOf(entries.subList(0, Math.min(entries.size(), MAX_ENTRIES)));
    }

    /// What an entry does.
    public sealed interface Instruction {
        default boolean waits() { return false; }
    }

    /// Travel to a named station; the only instruction that waits.
    public record TravelTo(String station) implements Instruction {
        public TravelTo { station = cut(station); }
        @Override public boolean waits() { return true; }
    }

    /// Train name.
    public record Rename(String title) implements Instruction {
        public Rename { title = cut(title); }
    }

    /// Schedule pace, percent, clamped to 5..100.
    public record Throttle(int percent) implements Instruction {
        /**
         * Example: 150 becomes 100, while 0 or -3 becomes 5.
         */
        public Throttle { percent = Math.max(5, Math.min(100, percent)); }
    }

    /// Any other instruction, carried opaquely with the reason it is not supported.
    public record Unsupported(String id, String why) implements Instruction {
        /**
         * A null reason becomes empty, but unlike id it is not cut to MAX_TEXT.
         */
        public Unsupported { id = cut(id); why = why == null ? "" : why; }
    }

    /// One schedule entry: an instruction, its condition groups, and the raw text of
    /// anything that was declined.
    /// @param instruction what the entry does
    /// @param conditions  groups of stop conditions
    /// @param declined    raw text of parts that could not be represented
    public record Entry(Instruction instruction, List<List<StopCondition>> conditions,
                        List<String> declined) {

        /// Caps and safe copies: at most 4 non-empty groups of at most 4 conditions each,
        /// each condition normalised; nothing mutable is shared with the caller.
        public Entry {
            var kept = new ArrayList<List<StopCondition>>();
            if (conditions != null) {
                for (var group : conditions) {
                    // Null and empty groups are dropped, and once four groups are kept the rest
                    // are skipped, so six non-empty groups keep the first four.
                    if (group == null || group.isEmpty() || kept.size() >= 4) continue;
                    var g = new ArrayList<StopCondition>();
                    for (var c : group) {
                        // Null conditions are skipped and only the first four non-null ones
                        // survive, each replaced by its sane() result; a group of only nulls is
                        // dropped.
                        if (c != null && g.size() < 4) g.add(c.sane());
                    }
                    if (!g.isEmpty()) kept.add(List.copyOf(g));
                }
            }
            conditions = List.copyOf(kept);
            declined = declined == null ? List.of() : List.copyOf(declined);
        }

        /// Equivalent stop with this entry's conditions. Pure.
        public Stop asStop() {
            // Only the already capped conditions carry over; every other Stop argument is a fixed
            // default.
            return new Stop(conditions, 0, "", "", false, -1);
        }
    }

    /// Names of the stations travelled to, in schedule order.
    public List<String> stations() {
        var out = new ArrayList<String>();
        for (var e : entries) if (e.instruction() instanceof TravelTo t) out.add(t.station());
        return out;
    }

    /**
     * Null becomes empty, and longer text keeps its first 64 characters.
     */
    static String cut(String s) {
        if (s == null) return "";
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }
}
