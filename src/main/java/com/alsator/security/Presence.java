/*
 * Lists why an endpoint might not be heard; only PRESENT counts as available, and the ordinal
 * lookup never throws.
 */
package com.alsator.security;

/**
 * Whether an endpoint can be heard right now, and if not, why not.
 */
public enum Presence {
    PRESENT,
    STALE,
    UNLOADED,
    UNREACHED,
    MISSING;

    /**
     * Cached once, because values() builds a new array on every call.
     */
    private static final Presence[] ORDER = values();

    /** Only {@link #PRESENT} counts as available. */
    public boolean available() {
        return this == PRESENT;
    }

    public static Presence byOrdinal(int ordinal) {
        // A negative or too-large ordinal maps to STALE instead of throwing.
        return ordinal >= 0 && ordinal < ORDER.length ? ORDER[ordinal] : STALE;
    }
}
