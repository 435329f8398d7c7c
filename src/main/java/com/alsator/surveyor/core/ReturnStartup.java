/*
 * Counts inactive calls to waiting(); it answers true for at most LIMIT of them, and the count
 * never resets.
 */
package com.alsator.surveyor.core;

/** Counts the ticks spent waiting to become active, up to LIMIT. */
public final class ReturnStartup {
    /** Most ticks to wait. */
    public static final int LIMIT = 100;

    private int ticks;

    public boolean waiting(boolean active) {
        return !active && ++ticks <= LIMIT;
    }

    public int ticks() { return ticks; }
}
