/*
 * Lists the ways engine output delivers thrust, each with a string key, and answers two per-kind
 * questions. byOrdinal maps a stored ordinal back to a kind.
 */
package com.alsator.vccmk4.core;

/**
 * How engine output delivers its thrust.
 */
public enum JetKind {
    PROPELLER("propeller"), THRUSTER("thruster"), BOOSTER("booster"), VECTOR("vector");

    private final String key;
    JetKind(String key) { this.key = key; }
    public String key() { return key; }

    /** Whether this kind is driven directly; every kind but {@link #PROPELLER}. */
    public boolean direct() { return this != PROPELLER; }

    /** Whether the thrust runs one way only; every kind but {@link #PROPELLER}. */
    public boolean oneWay() { return this != PROPELLER; }

    /**
     * By persisted ordinal. Anything out of range falls back to
     * {@link #PROPELLER}.
     */
    public static JetKind byOrdinal(int ordinal) {
        JetKind[] all = values();
        // Negative or too-large ordinals, such as -1 or 4, resolve to PROPELLER.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : PROPELLER;
    }
}
