/*
 * Names five instrument style families, each carrying a display label, and marks exactly one of
 * them as the legacy style.
 */
package com.alsator.display;

public enum InstrumentStyleFamily {
    LEGACY_ANALOG("Legacy Analog"),
    MECHANICAL_BRASS("Mechanical Brass"),
    LOCOMOTIVE_CAB("Locomotive Cab"),
    SCIENTIFIC_INSTRUMENT("Scientific Instrument"),
    CONTROL_PANEL_WALL("Control-Panel Wall");

    private final String displayName;

    InstrumentStyleFamily(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * True only for LEGACY_ANALOG; the other four families return false.
     */
    public boolean isLegacy() {
        return this == LEGACY_ANALOG;
    }
}
