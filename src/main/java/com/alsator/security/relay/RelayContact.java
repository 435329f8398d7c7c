/*
 * Lists the output contact states; bound() groups the three bound ones, and byOrdinal maps a
 * stored number back to a constant.
 */
package com.alsator.security.relay;

/**
 * The state of the relay's output contact.
 */
public enum RelayContact {
    /** No contact attached. */
    UNBOUND,
    /** A contact that may be attached but is not bound yet. */
    CANDIDATE,
    /** A bound, live contact. */
    LINKED,
    /** A bound contact whose state is not known. */
    UNKNOWN,
    /** Was linked, but the contact has been lost. */
    LOST;

    private static final RelayContact[] ORDER = values();

    /** {@code true} when a contact is bound, whatever its current state. */
    public boolean bound() {
        // CANDIDATE and UNBOUND count as unbound, so RelayRules.signal keeps the output off for
        // them.
        return this == LINKED || this == UNKNOWN || this == LOST;
    }

    /** Out-of-range ordinals fall back to {@link #UNBOUND}. */
    public static RelayContact byOrdinal(int ordinal) {
        // For example, -1 and 5 both give UNBOUND.
        return ordinal >= 0 && ordinal < ORDER.length ? ORDER[ordinal] : UNBOUND;
    }
}
