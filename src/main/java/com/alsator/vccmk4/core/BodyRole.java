/*
 * Five body roles, each with a key. Two predicates split off the roles that follow a trailer mode
 * and those that take no input. byOrdinal maps a stored ordinal back to a role.
 */
package com.alsator.vccmk4.core;

/**
 * What a body does with the parts riding it. Unknown ordinals read as
 * {@link #PART}.
 */
public enum BodyRole {

    PART("part"),
    TRAILER("trailer"),
    TOWED("towed"),
    SEPARATE("separate"),
    LOAD("load");

    private final String key;

    BodyRole(String key) {
        this.key = key;
    }

    /** The key naming this role. */
    public String key() {
        return key;
    }

    /** Roles whose parts follow a trailer mode. */
    public boolean takesMode() {
        // Only TRAILER and TOWED qualify; the other three roles give false.
        return this == TRAILER || this == TOWED;
    }

    /** Roles whose parts answer to no input at all. */
    public boolean neverTouched() {
        // Only SEPARATE and LOAD qualify, so no role is in both groups.
        return this == SEPARATE || this == LOAD;
    }

    public static BodyRole byOrdinal(int ordinal) {
        BodyRole[] all = values();
        // Negative or too-large ordinals fall back to PART rather than throwing.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : PART;
    }
}
