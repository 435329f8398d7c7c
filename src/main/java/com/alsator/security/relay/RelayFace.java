/*
 * Holds the front-face layout in 16-pixel canvas units and converts a block hit position into
 * canvas u and v, so that a click can be tested against the button.
 */
package com.alsator.security.relay;

/**
 * Positions on the relay's front face, shared by the model and the renderer.
 * Coordinates are pixels on a 16&times;16 face canvas.
 */
public final class RelayFace {
    private RelayFace() {
    }

    /** Button centre, in canvas pixels. */
    public static final float BUTTON_U = 11.5F;
    public static final float BUTTON_V = 4.0F;
    /** Half the button's width and height. */
    public static final float BUTTON_HALF = 2.0F;
    /** Status lamp positions. */
    public static final float CONTACT_LAMP_U = 4.0F;
    public static final float OUTPUT_LAMP_U = 12.0F;
    public static final float LAMP_V = 10.5F;
    /** Display window bounds. */
    public static final float WINDOW_U0 = 3.0F;
    public static final float WINDOW_U1 = 9.0F;
    public static final float WINDOW_V0 = 3.0F;
    public static final float WINDOW_V1 = 8.0F;
    /** Binding indicator location. */
    public static final float FLAG_U = 11.5F;
    public static final float FLAG_V = 8.75F;
    /** Front plate depth. */
    public static final float PLATE_DEPTH = 3.0F;

    /**
     * The canvas u of a hit point on the front face, from the facing's x and z
     * steps and the hit position within the block.
     */
    public static float u(int stepX, int stepZ, double hitX, double hitZ) {
        // Example: with stepX 0 and stepZ 1, u is hitX times 16, so hitX 0.75 gives 12; the signs
        // of the steps mirror or swap the axis for each facing.
        return (float) (((hitX - 0.5) * stepZ + (hitZ - 0.5) * -stepX + 0.5) * 16.0);
    }

    public static float v(double hitY) {
        return (float) (hitY * 16.0);
    }

    public static boolean onButton(float u, float v) {
        // The button is the square from u 9.5 to 13.5 and v 2 to 6, edges included; v 4
        // corresponds to hitY 0.25.
        return Math.abs(u - BUTTON_U) <= BUTTON_HALF && Math.abs(v - BUTTON_V) <= BUTTON_HALF;
    }

}
