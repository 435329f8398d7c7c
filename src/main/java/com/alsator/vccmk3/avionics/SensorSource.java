package com.alsator.vccmk3.avionics;

/**
 * Where a reading came from, so the instrument panel can tell the operator how
 * much to trust a number.
 */
public enum SensorSource {

    /** Measured by a sensor block. Authoritative. */
    SENSOR("SENS", "Read from an installed sensor", 0xFF6EE7A8),

    /** Computed from the aircraft's own physics state. */
    DERIVED("DERV", "Computed from physics, no sensor installed", 0xFFFFB454),

    /** No reading - the channel has nothing to show. */
    NONE("----", "No reading available", 0xFF53677A);

    /**
     * The tag is painted next to values, so it is kept at four characters for all constants.
     */
    private final String tag;
    private final String description;
    private final int color;

    SensorSource(String tag, String description, int color) {
        this.tag = tag;
        this.description = description;
        this.color = color;
    }

    /** Four-character tag painted beside the value. */
    public String tag() { return tag; }

    /** Longer explanation of the source. */
    public String description() { return description; }

    /** ARGB colour for the source marker. */
    public int color() { return color; }

    /** True when there is a real number to display at all. */
    public boolean hasReading() { return this != NONE; }
}
