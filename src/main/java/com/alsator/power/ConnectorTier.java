/*
 * Lists the connector grades, each with a display name, the factor it multiplies a base rate by
 * and how many wires it may take. byOrdinal() maps a stored index back to a grade.
 */
package com.alsator.power;

/**
 * The three sizes of connector: display name, rate multiplier and how many wires each can take.
 */
public enum ConnectorTier {

    POWER("Power Connector", 2, 4),

    ADVANCED("Advanced Power Connector", 4, 4),

    INDUSTRIAL("Industrial Power Connector", 8, 6);

    private final String displayName;

    /**
     * Multiplies the base rate.
     */
    private final int multiplier;

    /** How many wires may be attached. */
    private final int maxLinks;

    ConnectorTier(String displayName, int multiplier, int maxLinks) {
        this.displayName = displayName;
        this.multiplier = multiplier;
        this.maxLinks = maxLinks;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int multiplier() {
        return multiplier;
    }

    public int maxLinks() {
        return maxLinks;
    }

    public static ConnectorTier byOrdinal(int ordinal) {
        ConnectorTier[] all = values();
        // Out-of-range indexes, negatives included, fall back to POWER instead of throwing.
        // Reordering the entries would change which grade a stored index means.
        return ordinal < 0 || ordinal >= all.length ? POWER : all[ordinal];
    }
}
