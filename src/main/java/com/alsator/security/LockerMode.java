/*
 * Lists who a locker opens for, with a test for the personal mode and a lookup by ordinal that
 * does not throw.
 */
package com.alsator.security;

/**
 * Who a locker opens for.
 */
public enum LockerMode {
    /** Set up and not yet chosen. */
    UNSET,
    /** Not tied to one owner. */
    GENERAL,
    /** One named owner. */
    PERSONAL;

    public boolean personal() {
        return this == PERSONAL;
    }

    public static LockerMode fromOrdinal(int i) {
        LockerMode[] values = values();
        // A negative or too-large ordinal falls back to UNSET instead of throwing.
        return i >= 0 && i < values.length ? values[i] : UNSET;
    }
}
