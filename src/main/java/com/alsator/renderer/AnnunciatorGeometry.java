/*
 * Holds fixed console measurements in block-local pixels as public constants. The class has no
 * behaviour and cannot be instantiated. Several y values are above 16 (DECK).
 */
package com.alsator.renderer;

/**
 * Annunciator console geometry in block-local pixels (/16).
 */
public final class AnnunciatorGeometry {

    /**
     * The private constructor prevents instances.
     */
    private AnnunciatorGeometry() {
    }

    public static final float DECK = 16f;
    public static final float FRONT = 3f;

    /** ACK key rectangle, its face depth and its travel on press (px). */
    public static final float[] ACK_HEAD = {3.9f, 4.3f, 6.9f, 7.3f};
    public static final float ACK_Z = 2.65f;
    /**
     * The ACK key's press travel in pixels.
     */
    public static final float ACK_TRAVEL = 0.55f;

    /** Status LED rectangle and face depth. */
    public static final float[] LED = {11.3f, 9.4f, 12.3f, 10.4f};
    public static final float LED_Z = 2.8f;

    /** Rolling-ticket window and its drum. */
    public static final float[] DIAL = {3.8f, 19.9f, 12.2f, 25.1f};
    public static final float[] DRUM = {4.2f, 17.4f, 11.8f, 19.3f};

    /** Klaxon aperture. */
    public static final float[] KLAXON_LENS = {25.6f, 27.0f};

    /** Bell striker: pivot, arm length, and rest/strike angles in degrees. */
    public static final float STRIKER_PIVOT_X = 14.2f;
    public static final float STRIKER_PIVOT_Y = 25.9f;
    public static final float STRIKER_LENGTH = 2.1f;
    /**
     * Rest and strike angles in degrees, 32° apart.
     */
    public static final float STRIKER_REST_DEG = -6f;
    public static final float STRIKER_STRIKE_DEG = 26f;

    /** Bell dome plus the rim's top edge. */
    public static final float[] BELL = {27.4f, 30.4f};
    public static final float BELL_RIM_Y = 28.1f;

    /** Message screen face + scanline bar. */
    public static final float[] SCREEN = {3.6f, 21.8f, 12.4f, 26.6f};
    public static final float[] BAR = {3.8f, 20.1f, 12.2f, 21.2f};

    /** Severity tiles. */
    public static final float[] TILES = {3.8f, 17.3f, 12.2f, 19.6f};
    /**
     * Column and row counts for the severity tiles, 8 cells in all.
     */
    public static final int TILE_COLUMNS = 4;
    public static final int TILE_ROWS = 2;

    /** Speaker aperture. */
    public static final float[] SPEAKER = {27.2f, 30.8f};
}
