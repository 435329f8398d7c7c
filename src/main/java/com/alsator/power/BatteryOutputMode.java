/*
 * The three output behaviours, each with display text; next cycles through them and byOrdinal
 * reads a stored ordinal back.
 */
package com.alsator.power;

public enum BatteryOutputMode {
    DIRECT("Direct", "Serves the full demand of this circuit"),
    LIMIT("Limited", "Never exceeds the set rate"),
    SURPLUS("Surplus", "Only spare generation, never the reserve");

    private final String label;
    private final String blurb;

    BatteryOutputMode(String label, String blurb) {
        this.label = label;
        this.blurb = blurb;
    }

    public String label() {
        return this.label;
    }

    public String blurb() {
        return this.blurb;
    }

    public BatteryOutputMode next() {
        BatteryOutputMode[] values = values();
        // Wraps around, so SURPLUS is followed by DIRECT.
        return values[(this.ordinal() + 1) % values.length];
    }

    public static BatteryOutputMode byOrdinal(int ordinal) {
        BatteryOutputMode[] values = values();
        // An ordinal outside the enum falls back to DIRECT instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : DIRECT;
    }
}
