/*
 * Enumerates three density presets, each holding a fixed label that getDisplayName returns
 * unchanged.
 */
package com.alsator.display;

public enum InstrumentDensityPreset {
    MINIMAL("Minimal"),
    MEDIUM("Medium"),
    DENSE("Dense");

    private final String displayName;

    InstrumentDensityPreset(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
