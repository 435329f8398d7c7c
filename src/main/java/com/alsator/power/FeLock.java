/*
 * Names the three lock states with display text and steps through them in a fixed cycle.
 */
package com.alsator.power;

/** The lock state of a managed load. */
public enum FeLock {
    /** No lock; the grid decides whether the body is shed. */
    NONE("Auto"),
    /** Keep the body powered unconditionally. */
    FORCE_ON("Locked on"),
    /** Refuse the body. */
    FORCE_OFF("Locked off");

    private final String displayName;

    FeLock(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }

    /** Cycles Auto -> Locked on -> Locked off -> Auto. */
    public FeLock next() {
        return switch (this) {
            case NONE -> FORCE_ON;
            case FORCE_ON -> FORCE_OFF;
            case FORCE_OFF -> NONE;
        };
    }

    /**
     * Any ordinal outside the declared range falls back to NONE instead of throwing, so decoding a
     * stored ordinal always yields a valid lock.
     */
    public static FeLock byOrdinal(int ordinal) {
        FeLock[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
    }
}
