/*
 * Lists the supply states a controller reports, each with a lower-case key. out() groups the two
 * states that mean nothing is feeding the ship, and byOrdinal decodes a stored ordinal with NONE
 * as the fallback.
 */
package com.alsator.vccmk4.core;

/**
 * What the controller says feeds the ship, as reported in its snapshot.
 */
public enum JetSupply {
    NONE("none"),
    OK("ok"),
    LOW("low"),
    EMPTY("empty"),
    POWERED("powered"),
    UNPOWERED("unpowered");

    private final String key;

    JetSupply(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /** True when the supply is out. */
    public boolean out() {
        // LOW and NONE do not count as out.
        return this == EMPTY || this == UNPOWERED;
    }

    /** Out of range falls to {@link #NONE}. */
    public static JetSupply byOrdinal(int i) {
        JetSupply[] all = values();
        return i >= 0 && i < all.length ? all[i] : NONE;
    }
}
