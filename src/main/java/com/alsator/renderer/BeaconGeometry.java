/*
 * Holds fixed beacon model measurements in 1/16-block units: an octagonal outline, vane heights
 * and sizes, and a vertical span for each stacking model name. Only static data and one lookup are
 * provided; the class cannot be instantiated.
 */
package com.alsator.renderer;

/** Shared geometry of the beacon model, in 1/16 block units. */
public final class BeaconGeometry {

    private BeaconGeometry() {}

    /** The octagonal outline (x, z) in 1/16ths. */
    public static final float[][] OUTLINE = {
        {5.4f, 4.6f}, {10.6f, 4.6f}, {11.4f, 5.4f}, {11.4f, 10.6f},
        {10.6f, 11.4f}, {5.4f, 11.4f}, {4.6f, 10.6f}, {4.6f, 5.4f},
    };

    /** Lower and upper height of the vanes, in 1/16ths. */
    public static final float VANE_Y0 = 12.9f, VANE_Y1 = 14.5f;
    /**
     * The vane radius and half thickness are in the same 1/16 units as the outline.
     */
    public static final float VANE_RADIUS = 2.5f;
    public static final float VANE_HALF_THICK = 0.35f;

    /** The {start, end} span in 1/16ths for a stacking model
     *  ("single", "base", "middle", "top"), or null for any other name. */
    public static float[] span(String model) {
        // Each call returns a new array, so a caller may change it freely; unknown names return
        // null, which callers must check.
        return switch (model) {
            case "single" -> new float[]{5.1f, 12.0f};
            case "base" -> new float[]{5.1f, 15.1f};
            case "middle" -> new float[]{0.9f, 15.1f};
            case "top" -> new float[]{0.9f, 12.0f};
            default -> null;
        };
    }
}
