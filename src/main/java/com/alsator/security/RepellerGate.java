/*
 * Decides what a player may do to a Mob Repeller from four flags, and whether taking one down
 * counts as tamper.
 */
package com.alsator.security;

/**
 * What a player may do to a Mob Repeller, and whether taking one down is
 * reported.
 */
public enum RepellerGate {
    /** Yours to set, for now. */
    ALLOW,
    /** It is locked. */
    LOCKED,
    /** Not cleared to set it. */
    NO_CLEARANCE,
    /** Out of contact. */
    OUT_OF_CONTACT;

    /**
     * @param cleared whether the player is cleared to set it
     */
    public static RepellerGate decide(boolean claimed, boolean locked, boolean powered, boolean cleared) {
        // The order decides which refusal is given: an unclaimed repeller is open, a lock outranks
        // the rest, then lack of power, then clearance. E.g. claimed, unlocked, unpowered and
        // uncleared gives OUT_OF_CONTACT, not NO_CLEARANCE.
        if (!claimed) return ALLOW;
        if (locked) return LOCKED;
        // Out of contact is answered before clearance.
        if (!powered) return OUT_OF_CONTACT;
        return cleared ? ALLOW : NO_CLEARANCE;
    }

    /**
     * Whether taking one down trips the panel: only when the player is not
     * cleared.
     */
    public static boolean removalTrips(boolean cleared) {
        // Depends only on clearance; lock and power do not matter.
        return !cleared;
    }
}
