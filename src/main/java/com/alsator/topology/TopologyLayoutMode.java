/*
 * Lists the topology map layout strategies with display labels; next and previous step through
 * them in declaration order, wrapping at both ends.
 */
package com.alsator.topology;

/**
 * Alternate topology map layout strategies.
 */
public enum TopologyLayoutMode {
    ORGANIC("Organic"),
    SOURCE_FOCUS("Source Focus"),
    SOURCE_RINGS("Source Rings"),
    LINEAR("Linear");

    private final String label;

    TopologyLayoutMode(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public TopologyLayoutMode next() {
        TopologyLayoutMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    public TopologyLayoutMode previous() {
        TopologyLayoutMode[] values = values();
        // Adding length before subtracting keeps the index non-negative: from ORGANIC, (0 + 4 - 1)
        // % 4 = 3 gives LINEAR.
        return values[(ordinal() + values.length - 1) % values.length];
    }
}
