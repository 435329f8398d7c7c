/*
 * Three-valued logic for relay readings, with conversion from booleans and from stored ordinals;
 * not, or and and keep UNKNOWN unless a TRUE or FALSE decides the result.
 */
package com.alsator.security;

/**
 * A relay condition's three-valued truth. Kleene connectives, not
 * booleans: UNKNOWN marks an answer that isn't available.
 */
public enum Truth {
    TRUE, FALSE, UNKNOWN;

    private static final Truth[] ORDER = values();

    public boolean isKnown() {
        return this != UNKNOWN;
    }

    public boolean isTrue() {
        return this == TRUE;
    }

    public static Truth of(boolean b) {
        return b ? TRUE : FALSE;
    }

    public Truth not() {
        // UNKNOWN stays UNKNOWN.
        return switch (this) {
            case TRUE -> FALSE;
            case FALSE -> TRUE;
            case UNKNOWN -> UNKNOWN;
        };
    }

    /** Kleene OR: a controlling TRUE decides despite unknowns; otherwise
     *  unknowns propagate. */
    public Truth or(Truth o) {
        if (this == TRUE || o == TRUE) return TRUE;
        // For example UNKNOWN.or(FALSE) is UNKNOWN, while UNKNOWN.or(TRUE) is TRUE.
        if (this == FALSE && o == FALSE) return FALSE;
        return UNKNOWN;
    }

    /** Kleene AND: a controlling FALSE decides despite unknowns. */
    public Truth and(Truth o) {
        if (this == FALSE || o == FALSE) return FALSE;
        if (this == TRUE && o == TRUE) return TRUE;
        return UNKNOWN;
    }

    public static Truth byOrdinal(int o) {
        // An out-of-range ordinal decodes as UNKNOWN rather than throwing.
        return o >= 0 && o < ORDER.length ? ORDER[o] : UNKNOWN;
    }
}
