/*
 * Lists the console's collision boxes in 0..16 pixel coordinates for the north-facing block and
 * produces turned copies for other facings. The boxes method applies turn to every box; the y
 * extents never change.
 */
package com.alsator.vccmk4.core;

/**
 * The console's block shape as boxes in pixel units, one row per box:
 * {minX, minY, minZ, maxX, maxY, maxZ}.
 */
public final class ConsoleShape {
    /** The shape facing north. */
    public static final double[][] NORTH = {
            {1, 0,   0,   15,  5.5, 15},   // base
            {1, 5.5, 1.5, 15,  16,  5.5},  // back panel
            {1, 5.5, 5.5, 15,  12.5, 6.5}, // stepped slope
            {1, 5.5, 6.5, 15,  10.5, 7.5},
            {1, 5.5, 7.5, 15,  8.5, 8.5},
    };

    private ConsoleShape() {}

    /** A box rotated about the block's vertical axis by the given number of quarter turns. */
    public static double[] turn(double[] box, int quarters) {
        double u0 = box[0], v0 = box[2], u1 = box[3], v1 = box[5];
        // Each quarter turn maps a box's horizontal extent (u, v) to (16 - v, u), so the base's
        // 1..15 by 0..15 becomes 1..16 by 1..15; floorMod makes -1 act as 3 turns.
        for (int q = 0; q < Math.floorMod(quarters, 4); q++) {
            double nu0 = 16 - v1, nu1 = 16 - v0;
            v0 = u0;
            v1 = u1;
            u0 = nu0;
            u1 = nu1;
        }
        return new double[] {u0, box[1], v0, u1, box[4], v1};
    }

    /** {@link #NORTH} turned by the given number of quarter turns. */
    public static double[][] boxes(int horizontalIndex) {
        // Builds a new array of new boxes, so NORTH itself is never altered.
        double[][] out = new double[NORTH.length][];
        for (int k = 0; k < NORTH.length; k++) {
            out[k] = turn(NORTH[k], horizontalIndex);
        }
        return out;
    }
}
