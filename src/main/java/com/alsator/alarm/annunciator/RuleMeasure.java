/*
 * Chooses whether a rule judges the raw reading or its change per second, and supplies the unit
 * suffix that goes with the choice.
 */
package com.alsator.alarm.annunciator;

/**
 * Whether a rule judges a reading's level or its rate of change.
 */
public enum RuleMeasure {
    /** The reading itself. */
    LEVEL("level"),
    /** Units per second. */
    RATE("rate");

    private final String serializedName;

    RuleMeasure(String serializedName) {
        this.serializedName = serializedName;
    }

    public String getSerializedName() {
        return serializedName;
    }

    /** Appended to a formatted value, since a rate and a level share a quantity but do not share a unit. */
    public String unitSuffix() {
        // A rate reads, for example, "5 FE/s" where the matching level reads "5 FE".
        return this == RATE ? "/s" : "";
    }

    public RuleMeasure next() {
        // With only two measures, next simply toggles between them.
        return this == LEVEL ? RATE : LEVEL;
    }

    public static RuleMeasure byName(String name) {
        for (RuleMeasure measure : values()) {
            if (measure.serializedName.equalsIgnoreCase(name) || measure.name().equalsIgnoreCase(name)) {
                return measure;
            }
        }
        // An unknown name falls back to LEVEL.
        return LEVEL;
    }
}
