/*
 * Lists the train map view modes with display labels and steps forward or backward through them in
 * declaration order, wrapping at both ends.
 */
package com.alsator.train;

public enum TrainMapViewMode {
    ORIGINAL("Original"),
    REAL_WORLD("Real World"),
    SCHEMATIC("Schematic");

    private final String label;

    TrainMapViewMode(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public TrainMapViewMode next() {
        TrainMapViewMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    public TrainMapViewMode previous() {
        TrainMapViewMode[] values = values();
        // Adding values.length keeps the index non-negative. From ORIGINAL, (0 - 1 + 3) % 3 = 2
        // gives SCHEMATIC.
        return values[(ordinal() - 1 + values.length) % values.length];
    }

    public boolean defaultsToOctilinear() {
        return this == SCHEMATIC;
    }
}
