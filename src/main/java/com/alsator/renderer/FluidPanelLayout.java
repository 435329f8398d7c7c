/*
 * Holds fixed numbers shared by fluid panel drawing: four CAP ratios for X, Y, width and height, a
 * wave amplitude in pixels, and bubble and steam column counts.
 */
package com.alsator.renderer;

/**
 * Shared layout constants for fluid panels.
 */
public final class FluidPanelLayout {

    private FluidPanelLayout() {}

    public static final float CAP_X_RATIO = 0.2f;
    public static final float CAP_Y_RATIO = 0.22f;
    public static final float CAP_W_RATIO = 0.6f;
    public static final float CAP_H_RATIO = 0.58f;

    public static final int WAVE_AMPLITUDE_PX = 2;

    public static final int BUBBLE_COLUMNS = 5;
    public static final int STEAM_COLUMNS = 6;
}
