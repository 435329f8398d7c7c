/*
 * Names the four layouts ScanLayout can draw, each with a display label and a one-line
 * description, plus whether its figure needs equal axis scales and a lookup by ordinal.
 */
package com.alsator.netscan.scan;

/**
 * The four ways the scanner can draw the same {@link ScanGraph}.
 *
 * <p>Any layout is a decision about which relationship to <em>preserve</em>:
 * <ul>
 *   <li>{@link #DRIVE} — columns by hop distance from the source.</li>
 *   <li>{@link #RING} — concentric rings by hop distance, each branch owning an angular
 *       wedge in proportion to the leaves of its subtree.</li>
 *   <li>{@link #POWER} — each branch's <em>band</em> is sized by the stress it carries.</li>
 *   <li>{@link #PLAN} — plotted at the element's <em>real</em> world X/Z, looking straight
 *       down.</li>
 * </ul>
 *
 * <p>This changes how <em>space</em> is spent, not what is being said.
 */
public enum ScanLayoutMode {
    DRIVE("Drive", "Layered by distance from the source"),
    RING("Ring", "One ring per step out from the source"),
    POWER("Power", "Branches sized by the stress they carry"),
    PLAN("Plan", "Where the elements actually are, seen from above");

    private final String label;
    private final String reading;

    /**
     * label is the short name shown for the mode, and reading is the sentence describing it.
     */
    ScanLayoutMode(String label, String reading) {
        this.label = label;
        this.reading = reading;
    }

    public String label() {
        return label;
    }

    /** Short gloss describing what the mode shows. */
    public String reading() {
        return reading;
    }

    /**
     * True when width and height stand for the same scale, so that a circle stays a circle.
     * Plan draws world X and Z, which are equal scales by definition. Ring measures a layer
     * by its radius, which is the same in every direction.
     *
     * <p>Every other figure spends its two axes on two different things, chain length and
     * branch spread.
     */
    public boolean square() {
        // Drive and Power return false, since their x axis is hop rank and their y axis is
        // position within a layer.
        return this == RING || this == PLAN;
    }

    /**
     * Any ordinal outside the enum, negative included, yields DRIVE instead of throwing, matching
     * layout's own fallback for a null mode.
     */
    public static ScanLayoutMode byOrdinal(int ordinal) {
        ScanLayoutMode[] all = values();
        return ordinal < 0 || ordinal >= all.length ? DRIVE : all[ordinal];
    }
}
