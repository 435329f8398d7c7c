/*
 * Defines the three operating modes with their panel names and the order a toggle cycles through.
 */
package com.alsator.power;

/**
 * Tri-state PDU compound operating mode: {@code OFF}, {@code MANUAL} and
 * {@code AUTO}.
 */
public enum PduMode {
    OFF("Off"),
    MANUAL("Manual"),
    AUTO("Active Auto");

    private final String displayName;

    PduMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Cycle OFF -> MANUAL -> AUTO -> OFF. */
    public PduMode next() {
        return switch (this) {
            case OFF -> MANUAL;
            case MANUAL -> AUTO;
            case AUTO -> OFF;
        };
    }

    public static PduMode byOrdinal(int ordinal) {
        PduMode[] values = values();
        // Any ordinal outside 0..2 yields MANUAL instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : MANUAL;
    }
}
