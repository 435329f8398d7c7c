/*
 * Ranks contacts by band, then by a distance key, then by the caller's index, and keeps the first
 * MAX. Band 1 sorts by approach and every other band sorts by range, both ascending, so the
 * smaller value comes first. The input list is copied, never reordered.
 */
package com.alsator.battle.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * In what order contacts are answered.
 *
 * <p>Band first, then distance within the band:
 *
 * <ol start="0">
 *   <li>the current target</li>
 *   <li>closing ships, by approach</li>
 *   <li>hostile mobs that target the crew</li>
 *   <li>other hostile mobs</li>
 *   <li>other ships</li>
 *   <li>non-hostile mobs</li>
 *   <li>players</li>
 * </ol>
 */
public final class ThreatOrder {

    /** Most contacts returned by {@link #order}. */
    public static final int MAX = 24;

    /** What kind of thing the contact is. */
    public enum Kind {
        SHIP,
        MOB,
        PLAYER
    }

    /**
     * One contact, already valued.
     *
     * @param index position in the caller's list, the final tie-breaker
     * @param current whether the contact is the current target
     * @param range distance to the contact
     * @param rangeRate rate of change of the range, negative when closing
     * @param approach ordering key for closing ships
     * @param hostile whether it is hostile
     * @param targetsCrew whether it targets the crew
     */
    public record Contact(
        int index,
        Kind kind,
        boolean current,
        double range,
        double rangeRate,
        double approach,
        boolean hostile,
        boolean targetsCrew) {
    }

    private ThreatOrder() {
    }

    /** Range rate below which a ship counts as closing. */
    public static final double CLOSING = -0.5;

    /** Band of every player, the last band. */
    public static final int PLAYER_BAND = 6;

    public static int band(Contact c) {
        // The current target is band 0 whatever its kind.
        if (c.current()) return 0;
        return switch (c.kind()) {
            // A ship counts as closing only below -0.5: a range rate of -0.6 gives band 1, while
            // -0.5 or anything higher gives band 4.
            case SHIP -> c.rangeRate() < CLOSING ? 1 : 4;
            // Hostile mobs targeting the crew first, non-hostile mobs behind other ships
            case MOB -> c.hostile() ? (c.targetsCrew() ? 2 : 3) : 5;
            case PLAYER -> PLAYER_BAND;
        };
    }

    /**
     * The answering order, at most {@link #MAX} contacts. Equal keys are ordered by
     * {@link Contact#index()}.
     */
    public static List<Contact> order(List<Contact> contacts) {
        List<Contact> ordered = new ArrayList<>(contacts);
        ordered.sort(Comparator.<Contact>comparingInt(ThreatOrder::band)
                .thenComparingDouble(c -> band(c) == 1 ? c.approach() : c.range())
                .thenComparingInt(Contact::index));
        // A truncated result is an unmodifiable copy of the first MAX entries; a shorter result is
        // the sorted ArrayList itself.
        return ordered.size() > MAX ? List.copyOf(ordered.subList(0, MAX)) : ordered;
    }
}
