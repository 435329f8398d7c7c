/*
 * Three axle roles, each with a key. next cycles STEER, FIXED, FREE and back to STEER. byOrdinal
 * maps a stored ordinal back to a role.
 */
package com.alsator.vccmk4.core;

/**
 * What an axle does with its wheels. Unknown ordinals read as {@link #FIXED}.
 */
public enum AxleRole {

    STEER("steer"),
    FIXED("fixed"),
    FREE("free");

    private final String key;

    AxleRole(String key) {
        this.key = key;
    }

    /** The key naming this role. */
    public String key() {
        return key;
    }

    /** The next role, wrapping around. */
    public AxleRole next() {
        AxleRole[] all = values();
        return all[(ordinal() + 1) % all.length];
    }

    public static AxleRole byOrdinal(int ordinal) {
        AxleRole[] all = values();
        // Negative or too-large ordinals, for example from stored data, fall back to FIXED rather
        // than throwing.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : FIXED;
    }
}
