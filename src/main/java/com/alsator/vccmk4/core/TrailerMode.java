/*
 * Lists the truck modes for a train, stored by key or ordinal. ASSIST is the fallback for an
 * unknown key or an out-of-range ordinal.
 */
package com.alsator.vccmk4.core;

/**
 * How much work the trucks do for a train.
 */
public enum TrailerMode {
    ASSIST("assist"),
    MIRROR("mirror"),
    OFF("off");

    public static final TrailerMode DEFAULT = ASSIST;

    private final String key;

    TrailerMode(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    public static TrailerMode byOrdinal(int ordinal) {
        TrailerMode[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : DEFAULT;
    }

    public static TrailerMode byKey(String key) {
        for (TrailerMode mode : values()) {
            // A null key matches nothing and gives DEFAULT.
            if (mode.key.equals(key)) return mode;
        }
        return DEFAULT;
    }
}
