/*
 * Lists the hologram drawing modes with their labels. It also gives each mode's width and height
 * multipliers and the cycling order used by next().
 */
package com.alsator.renderer;

/**
 * Hologram drawing mode.
 */
public enum HologramDisplayMode {
    LINE_3D("Line Style"),
    BAR_3D("Bar Style"),
    GAUGE_3D("Gauge Style"),
    NETWORK("Line (Wide)");

    private final String displayName;

    HologramDisplayMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }

    /** Cycles to the next mode, skipping {@link #NETWORK}. */
    public HologramDisplayMode next() {
        var values = values();
        int idx = (ordinal() + 1) % values.length;
        // NETWORK is the last constant, so stepping onto it wraps back to LINE_3D; from NETWORK
        // itself, (3+1)%4 also gives LINE_3D.
        if (values[idx] == NETWORK) idx = 0;
        return values[idx];
    }

    public float getWidthScale() {
        return switch (this) {
            case BAR_3D -> 1.1f;
            case GAUGE_3D -> 0.95f;
            default -> 1.0f;
        };
    }

    public float getHeightScale() {
        return switch (this) {
            case BAR_3D -> 0.92f;
            case GAUGE_3D -> 1.08f;
            default -> 1.0f;
        };
    }
}
