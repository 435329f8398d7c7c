/*
 * Holds the cockpit's collision boxes for a north facing, plus two variants that reach one edge of
 * the block, and rotates any of them to another facing through ConsoleShape.turn. The three tables
 * differ only in x extents: LEFT pushes the right-hand edges to 16 and moves the side box to that
 * edge, and RIGHT does the same towards 0.
 */
package com.alsator.vccmk4.air.core;

import com.alsator.vccmk4.core.ConsoleShape;

/**
 * The cockpit block's collision boxes in pixel units, each as {minX, minY, minZ, maxX, maxY, maxZ},
 * for the north facing, with variants that reach out to one side of the block.
 */
public final class CockpitShape {

    /** The north-facing shape. */
    public static final double[][] NORTH = {
        { 0.5, 0.0,  1.0, 15.5,  6.5, 10.0 },
        { 0.5, 6.5,  1.0, 15.5, 10.0,  6.5 },
        { 0.5, 6.5,  7.9, 15.5,  8.0,  8.5 },
        { 0.5, 8.0,  6.5, 15.5,  9.5,  7.0 },
        { 0.5,10.0,  5.1, 15.5, 11.5,  6.0 },
        { 0.5,11.5,  4.5, 15.5, 13.0,  5.4 },
        { 0.5,13.0,  3.85,15.5, 14.5,  4.8 },
        { 0.25,14.5, 2.25,15.75,15.5,  5.25},
        { 7.0, 0.0, 10.25, 9.0,  8.5, 11.75},
        { 6.75,8.0, 10.0,  9.25,10.0, 12.0 },
        { 12.5,0.0, 10.0, 15.0,  7.0, 14.0 },
        { 12.25,7.0,9.75, 15.25, 7.5, 14.25},
    };
    /** The shape extended to the block's edge at x = 16. */
    public static final double[][] LEFT = {
        { 0.5, 0.0,  1.0, 16.0,  6.5, 10.0 },
        { 0.5, 6.5,  1.0, 16.0, 10.0,  6.5 },
        { 0.5, 6.5,  7.9, 16.0,  8.0,  8.5 },
        { 0.5, 8.0,  6.5, 16.0,  9.5,  7.0 },
        { 0.5,10.0,  5.1, 16.0, 11.5,  6.0 },
        { 0.5,11.5,  4.5, 16.0, 13.0,  5.4 },
        { 0.5,13.0,  3.85,16.0, 14.5,  4.8 },
        { 0.25,14.5, 2.25,16.0, 15.5,  5.25},
        { 7.0, 0.0, 10.25, 9.0,  8.5, 11.75},
        { 6.75,8.0, 10.0,  9.25,10.0, 12.0 },
        { 14.25,0.0,10.0, 16.0,  7.0, 14.0 },
        { 14.0,7.0, 9.75, 16.0,  7.5, 14.25},
    };
    /** The shape extended to the block's edge at x = 0. */
    public static final double[][] RIGHT = {
        { 0.0, 0.0,  1.0, 15.5,  6.5, 10.0 },
        { 0.0, 6.5,  1.0, 15.5, 10.0,  6.5 },
        { 0.0, 6.5,  7.9, 15.5,  8.0,  8.5 },
        { 0.0, 8.0,  6.5, 15.5,  9.5,  7.0 },
        { 0.0,10.0,  5.1, 15.5, 11.5,  6.0 },
        { 0.0,11.5,  4.5, 15.5, 13.0,  5.4 },
        { 0.0,13.0,  3.85,15.5, 14.5,  4.8 },
        { 0.0,14.5,  2.25,15.75,15.5,  5.25},
        { 7.0, 0.0, 10.25, 9.0,  8.5, 11.75},
        { 6.75,8.0, 10.0,  9.25,10.0, 12.0 },
        { 0.0, 0.0, 10.0,  1.75, 7.0, 14.0 },
        { 0.0, 7.0,  9.75, 2.0,  7.5, 14.25},
    };

    /** The given boxes turned to a facing. */
    public static double[][] boxes(double[][] box, int facing) {
        // A new outer array of the same length is returned, so the shared tables' outer arrays are
        // not replaced; each entry is whatever ConsoleShape.turn gives for that box.
        double[][] out = new double[box.length][];
        for (int i = 0; i < box.length; i++)
            out[i] = ConsoleShape.turn(box[i], facing);
        return out;
    }

    private CockpitShape() {}
}
