/*
 * Defines the bitmask layout shared by the client sender and the input shaper, plus helpers to
 * read a mask as ternary axes or single flags.
 */
package com.alsator.vcu.core;

/**
 * The pilot's input vocabulary: a frame is a bitmask of held game actions,
 * read as signed ternary axes.
 */
public final class PilotInput {

    /**
     * Each flag is a distinct power of two, and ALL (511) is the OR of all nine.
     */
    public static final int FORWARD = 1;
    public static final int BACK = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int UP = 16;
    public static final int DOWN = 32;
    public static final int AUX_LEFT = 64;
    public static final int AUX_RIGHT = 128;
    public static final int BOOST = 256;
    public static final int ALL = 511;

    private PilotInput() {}

    /** Ternary axis: +1 when the plus bit is held, -1 when the minus bit is, else 0. */
    public static double axis(final int buttons, final int plus, final int minus) {
        // With both bits held, the +1 and -1 cancel to 0.
        double v = 0;
        if ((buttons & plus) != 0) v += 1;
        if ((buttons & minus) != 0) v -= 1;
        return v;
    }

    public static boolean held(final int buttons, final int bit) {
        return (buttons & bit) != 0;
    }
}
