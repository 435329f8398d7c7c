/*
 * Three rig modes sit on a four-slot selector wheel, with slot 1 left empty. Each mode carries a
 * key, a colour and a slot. The static helpers map indices, saved values and slots back to modes
 * and colours, and count the wheel steps between modes.
 */
package com.alsator.cinecam.core;

/**
 * The modes the rig can run in, each with a colour and a slot on a four-slot wheel.
 */
public enum CineMode {

    /** Tracks the subject. */
    TRACK("track", 0xFF5CE1E6, 0),

    /** Single exposures. */
    PHOTO("photo", 0xFF6FE36F, 2),

    /** Continuous footage. */
    FILM("film", 0xFFB78CFF, 3);

    public static final int SLOTS = 4;
    public static final int SPARE_COLOUR = 0xFFE4B763;

    private final String key;
    private final int colour;
    private final int slot;

    CineMode(String key, int colour, int slot) {
        this.key = key;
        this.colour = colour;
        this.slot = slot;
    }

    public String key() { return key; }

    public int colour() { return colour; }

    public int slot() { return slot; }

    public static CineMode byIndex(int index) {
        CineMode[] all = values();
        // Indexes by declaration order, not by slot, and floorMod wraps negatives: -1 gives FILM
        // and 3 gives TRACK.
        return all[Math.floorMod(index, all.length)];
    }

    /** Every slot has a colour; a slot no mode uses gets {@link #SPARE_COLOUR}. */
    public static int slotColour(int slot) {
        for (CineMode mode : values()) {
            // Slot 1 matches no mode and gets SPARE_COLOUR; a slot of -1 is treated as slot 3.
            if (mode.slot == Math.floorMod(slot, SLOTS)) return mode.colour;
        }
        return SPARE_COLOUR;
    }

    /**
     * The mode a saved slot index comes back to; anything unknown gives {@link #TRACK}.
     */
    public static CineMode fromSavedIndex(int saved) {
        // Saved values are slot numbers, not ordinals; slot 0, the empty slot 1 and anything else
        // all restore TRACK.
        return switch (saved) {
            case 2 -> PHOTO;
            case 3 -> FILM;
            default -> TRACK;
        };
    }

    /** How many forward steps the wheel moves from one mode to another. */
    public static int stepsBetween(CineMode from, CineMode to) {
        // Example: FILM (slot 3) to TRACK (slot 0) is floorMod(-3, 4), which is 1 forward step.
        return Math.floorMod(to.slot - from.slot, SLOTS);
    }
}
