/*
 * Maps a feeder's role and this tick's cable flows to a lamp value of 1, -1 or 0, where 0 means
 * unlit, as LampGlow expects.
 */
package com.alsator.powertrack.core;

/**
 * The face the feeder shows: which direction power is flowing.  Pure and
 * stateless.
 *
 * <p>Green when a supplying feeder passes power, amber when a collecting one
 * does, and dark otherwise.
 */
public final class FeederLamp {

    public static final int GREEN = 1;
    public static final int AMBER = -1;
    public static final int DARK = 0;

    private FeederLamp() {}

    /**
     * @param cableLoad what this station pulls from the rail this tick
     * @param cableSupply what this station pushes onto the rail this tick
     */
    public static int of(SectionExchange.Role role, int cableLoad, int cableSupply) {
        // Only flow in the role's own direction lights the lamp; a supplier pushing power, or a
        // collector pulling it, stays DARK.
        if (role == SectionExchange.Role.SUPPLY && cableLoad > 0) return GREEN;
        if (role == SectionExchange.Role.COLLECT && cableSupply > 0) return AMBER;
        return DARK;
    }
}
