/*
 * Ranks console alert severities from least to most serious, each with a short tag and a packed
 * colour; sorting by ordinal, as ConsoleAlert does, therefore sorts by severity.
 */
package com.alsator.vccmk3.alert;

/** How urgent an event on the flight console is. Ordered from least to most serious, so comparing
 *  ordinals is meaningful. */
public enum AlertLevel {
    OK      ("RDY",  0xFF6EE7A8),
    ADVISORY("ADV",  0xFF62D5FF),
    CAUTION ("CAUT", 0xFFFFB454),
    WARNING ("WARN", 0xFFFF6B6B);

    private final String tag;
    private final int color;

    AlertLevel(String tag, int color) {
        this.tag = tag;
        this.color = color;
    }

    public String tag() { return tag; }
    public int color() { return color; }

    /** Only warnings blink. */
    public boolean shouldPulse() { return this == WARNING; }

    /**
     * Maps a stored ordinal back to a level; anything out of range, such as -1 or 4, falls back to
     * OK rather than throwing.
     */
    public static AlertLevel byOrdinal(int ordinal) {
        AlertLevel[] values = values();
        return ordinal < 0 || ordinal >= values.length ? OK : values[ordinal];
    }
}
