/*
 * Holds distinct power-of-two bit flags, so several hazards combine with bitwise OR into one int.
 */
package com.alsator.pathfinder.model;

public final class HazardFlags {
    public static final int UNKNOWN_CHUNK = 1;
    public static final int LIQUID = 2;
    public static final int LAVA = 4;
    public static final int RAIL_OR_FLOOR = 8;
    public static final int UNSTABLE = 16;
    public static final int TWO_BLOCK = 32;

    /**
     * Private constructor prevents instantiation of this constants-only class.
     */
    private HazardFlags() {}
}
