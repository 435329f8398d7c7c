/*
 * Lists the staff modes in tab order, each with a lang key suffix and ARGB tab colour; next cycles
 * through them and byOrdinal maps an index back.
 */
package com.alsator.surveyor.client;

/** The staff's four modes, each with its lang key suffix and tab colour. */
public enum StaffMode {
    SURVEY("survey", 0xFF5CE1E6),
    EDIT  ("edit",   0xFFE4B763),
    WATCH ("watch",  0xFF6FE36F),
    LINK  ("link",   0xFFB78CFF),
    ;

    public final String key;
    public final int colour;

    StaffMode(String key, int colour) { this.key = key; this.colour = colour; }

    public StaffMode next(int steps) {
        StaffMode[] all = values();
        // Moves exactly one place whatever the size of steps, backward when it is negative;
        // floorMod wraps, so one step back from SURVEY gives LINK.
        return all[Math.floorMod(ordinal() + (steps < 0 ? -1 : 1), all.length)];
    }

    /**
     * Any out-of-range index gives SURVEY.
     */
    public static StaffMode byOrdinal(int i) { StaffMode[] all = values(); return i >= 0 && i < all.length ? all[i] : SURVEY; }
}
