/*
 * Lists the kinds of link between ships, each with fixed behaviour flags, a stiffness rank, what
 * it reads, how the plan view draws it and two display phrases. The constructor only stores these
 * values, and the accessors hand them back unchanged, apart from articulates, which is the inverse
 * of rigid. byOrdinal decodes with HITCH as the fallback.
 */
package com.alsator.vccmk4.core;

/**
 * The kinds of link between ships: how each behaves, what it reads and how it is drawn.
 */
public enum LinkKind {
    /** A hitch: pushes, holds, and bends. */
    HITCH("hitch", false, /* pushes */ true, /* holds */ true, 2, Reading.ANGLE, Style.NONE,
            "hitch", "on a hitch"),

    /** A locked joint: rigid. */
    JOINT("joint", true, true, true, 3, Reading.NONE, Style.NONE,
            "locked joint", "on a locked joint"),

    /** A rope: slack; it neither pushes nor holds. */
    ROPE("rope", false, /* pushes */ false, /* holds */ false, 0, Reading.GAP, Style.LINE,
            "rope", "on a rope"),

    /** A spring: pushes, but does not hold. */
    SPRING("spring", false, /* pushes */ true, /* holds */ false, 1, Reading.STRETCH, Style.ZIGZAG,
            "spring", "on springs"),

    /** A docking connector: rigid, and the stiffest link. */
    DOCK("dock", true, true, true, 4, Reading.NONE, Style.BAR,
            "docking connector", "docked");

    /** What a link reads, when it has one to read. */
    public enum Reading { GAP, STRETCH, ANGLE, NONE }

    /** How a link is drawn on the plan view. */
    public enum Style { NONE, LINE, ZIGZAG, BAR }

    private final String key;
    private final boolean rigid;
    private final boolean pushes;
    private final boolean holds;
    /**
     * The rank is used only by stifferThan: ROPE 0, SPRING 1, HITCH 2, JOINT 3, DOCK 4.
     */
    private final int stiffness;
    private final Reading reading;
    private final Style style;
    private final String noun;
    private final String towedAs;

    /**
     * The argument order is key, rigid, pushes, holds, stiffness, reading, style, noun, towedAs.
     * Every constant above follows it.
     */
    LinkKind(String key, boolean rigid, boolean pushes, boolean holds, int stiffness,
             Reading reading, Style style, String noun, String towedAs) {
        this.key = key;
        this.rigid = rigid;
        this.pushes = pushes;
        this.holds = holds;
        this.stiffness = stiffness;
        this.reading = reading;
        this.style = style;
        this.noun = noun;
        this.towedAs = towedAs;
    }

    /** What this link reads, or NONE when it has nothing to read. */
    public Reading reading() {
        return reading;
    }

    /** The way a plan view draws it. */
    public Style style() {
        return style;
    }

    /** The stable lower-case key. */
    public String key() {
        return key;
    }

    public boolean rigid() {
        return rigid;
    }

    /** Whether it can push rather than only pull. */
    public boolean pushes() {
        return pushes;
    }

    /** Whether it can bend: any link that is not rigid. */
    public boolean articulates() {
        // HITCH, ROPE and SPRING articulate; JOINT and DOCK do not.
        return !rigid;
    }

    /** Whether it holds the linked ships together. */
    public boolean holds() {
        return holds;
    }

    /** Singular name, as in "rope". */
    public String noun() {
        return noun;
    }

    /** Phrase for a towed ship, as in "on a rope". */
    public String towedAs() {
        return towedAs;
    }

    /** Strictly stiffer than {@code other}; any kind is stiffer than none. */
    public boolean stifferThan(LinkKind other) {
        // Strictly greater, so a kind is not stiffer than itself. Example: SPRING against HITCH
        // compares 1 > 2, which is false.
        return other == null || stiffness > other.stiffness;
    }

    public static LinkKind byOrdinal(int i) {
        LinkKind[] all = values();
        // An out-of-range ordinal falls back to HITCH.
        return i >= 0 && i < all.length ? all[i] : HITCH;
    }
}
