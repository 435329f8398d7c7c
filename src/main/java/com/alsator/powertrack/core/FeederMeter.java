/*
 * Fixed numeric face data for the gauge model, with no logic.
 */
package com.alsator.powertrack.core;

/**
 * The gauge's face, as data the block-model geometry is built from: where the
 * needle hangs, how far it swings and the gauge windows.
 */
public final class FeederMeter {

    private FeederMeter() {}

    /** Needle pivot in model pixels. */
    public static final float[] NEEDLE_PIVOT = {8f, 7.2f, 3.25f};

    // Needle deflection at full scale, in degrees.
    public static final float FULL_SCALE_DEG = 40f;

    // Gauge windows as pairs of values in model pixels.
    public static final double[][] WINDOWS = { {9 / 2.0, 9 / 2.0}, {21 / 2.0, 9 / 2.0} };
}
