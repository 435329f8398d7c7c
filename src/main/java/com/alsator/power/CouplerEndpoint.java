/*
 * Names what sits at the coupler's mouth as one of seven constants pairing attachment (bolted or
 * wired) with a Family. of builds a constant from those two parts, byOrdinal reads one back from a
 * stored number, and key gives a string per family only.
 */
package com.alsator.power;

/**
 * What the Universal Power Coupler found across its mouth: how it is attached, and its family.
 *
 * <p>Read back by ordinal ({@link #byOrdinal}), so add members only at the end.
 */
public enum CouplerEndpoint {

    /** Nothing found. */
    NONE(false, Family.NONE),

    /** A New Age block bolted to the coupler. */
    BOLTED_NEW_AGE(false, Family.NEW_AGE),

    /** A Create: Crafts &amp; Additions connector bolted to the coupler. */
    BOLTED_CREATE_ADDITION(false, Family.CREATE_ADDITION),

    /** Any other energy block bolted to the coupler. */
    BOLTED_GENERIC(false, Family.GENERIC),

    /** A New Age block reached by wire. */
    WIRED_NEW_AGE(true, Family.NEW_AGE),

    /** A Create: Crafts &amp; Additions connector reached by wire. */
    WIRED_CREATE_ADDITION(true, Family.CREATE_ADDITION),

    /** Any other energy block reached by wire. */
    WIRED_GENERIC(true, Family.GENERIC);

    /** What was bolted (or wired) to the mouth, named by itself. */
    public enum Family {
        /** Nothing. */
        NONE(),
        /** New Age blocks. */
        NEW_AGE(),
        /** Create: Crafts &amp; Additions power connectors. */
        CREATE_ADDITION(),
        /** Any other energy block. */
        GENERIC();
    }

    private final boolean wired;
    private final Family family;

    CouplerEndpoint(boolean wired, Family family) { this.wired = wired; this.family = family; }

    /** Reached by wire rather than bolted to the coupler. */
    public boolean wired() { return wired; }

    public Family family() { return family; }

    public boolean present() { return this != NONE; }

    public boolean isNewAge() { return family == Family.NEW_AGE; }

    public boolean isCreateAddition() { return family == Family.CREATE_ADDITION; }

    /** Stable key for the family — unlike the ordinal. */
    public String key() {
        // Bolted and wired constants of one family share a key, so the key does not record
        // attachment.
        return switch (family) {
            case NONE -> "none";
            case NEW_AGE -> "new_age";
            case CREATE_ADDITION -> "create_addition";
            case GENERIC -> "generic";
        };
    }

    public static CouplerEndpoint of(boolean wired, Family family) {
        return switch (family) {
            // Family.NONE gives NONE whether wired or not.
            case NONE -> NONE;
            case NEW_AGE -> wired ? WIRED_NEW_AGE : BOLTED_NEW_AGE;
            case CREATE_ADDITION -> wired ? WIRED_CREATE_ADDITION : BOLTED_CREATE_ADDITION;
            case GENERIC -> wired ? WIRED_GENERIC : BOLTED_GENERIC;
        };
    }

    public static CouplerEndpoint byOrdinal(int ordinal) {
        CouplerEndpoint[] all = values();
        // A negative or too-large ordinal reads back as NONE rather than throwing.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : NONE;
    }
}
