/*
 * Lists three effect presets, each storing the label given to its constructor for display.
 */
package com.alsator.display;

public enum InstrumentEffectPreset {
    LOW("Low"),
    BALANCED("Balanced"),
    RICH("Rich");

    private final String displayName;

    InstrumentEffectPreset(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
