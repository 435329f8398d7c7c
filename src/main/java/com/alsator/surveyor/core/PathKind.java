/*
 * Names the two shapes a pathway can take and maps them to and from a string key or an ordinal,
 * falling back to ONE_WAY for anything unrecognised.
 */
package com.alsator.surveyor.core;

/**
 * What a pathway is: a ring, or a line that runs from its first node to its last.
 */
public enum PathKind {
    /** Rejoins itself: the track from the last node back to the first is a leg of the route. */
    LOOP("loop"),
    /** Runs from one node to the next and stops at the last. */
    ONE_WAY("one_way");

    /**
     * The string form that byKey matches against.
     */
    public final String key;

    PathKind(String key) { this.key = key; }

    /** Lookup by key; an unknown key falls back to ONE_WAY. */
    public static PathKind byKey(String key) {
        for (PathKind p : values()) if (p.key.equals(key)) return p;
        return ONE_WAY;
    }

    /** Byte-codec decode: an ordinal out of range falls back to ONE_WAY. */
    public static PathKind byOrdinal(int i) {
        PathKind[] all = values();
        return i >= 0 && i < all.length ? all[i] : ONE_WAY;
    }
}
