/*
 * Holds the panel's three-position mode switch. It cycles in declaration order, reports whether it
 * is muted or in test, and gives the renderer a lever angle for each position.
 */
package com.alsator.alarm.annunciator;

/**
 * The panel's mode toggle.
 */
public enum ToggleMode {
    /** Alarms sense and report. */
    ARMED("armed"),
    /** Alarms are muted. */
    MUTED("muted"),
    /** Lamp test. */
    TEST("test");

    private final String serializedName;

    ToggleMode(String serializedName) {
        this.serializedName = serializedName;
    }

    public String getSerializedName() {
        return serializedName;
    }

    public boolean isMuted() {
        return this == MUTED;
    }

    public boolean isTest() {
        return this == TEST;
    }

    public ToggleMode next() {
        ToggleMode[] values = values();
        // Cycles ARMED, MUTED, TEST and then back to ARMED.
        return values[(ordinal() + 1) % values.length];
    }

    /** The lever's angle about its pivot, for the renderer. */
    public float leverDegrees() {
        // MUTED sits at the centre, with ARMED and TEST tilted 28 degrees to either side.
        return switch (this) {
            case ARMED -> -28f;
            case MUTED -> 0f;
            case TEST -> 28f;
        };
    }

    public static ToggleMode byName(String name) {
        for (ToggleMode mode : values()) {
            if (mode.serializedName.equalsIgnoreCase(name) || mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        // An unknown name falls back to ARMED.
        return ARMED;
    }
}
