/*
 * Holds the fixed layouts for three stages (a pad, a rig stage and a long strip) as block corners,
 * seats and vein cell tables, with each stage's plate size, scale and camera angles. Boxes are
 * inclusive lower and upper corners, as inside reads them. ore flattens a vein table into cloned
 * cells for the survey, and worldY maps stage heights so that the rig's height reads as world Y
 * 64.
 */
package com.alsator.client.ponder.seismic;

import java.util.ArrayList;
import java.util.List;

/**
 * Stage layouts for the seismic ponder scenes: grounds, rig seats, vein cells
 * and the plate and camera settings for each.
 */
public final class SeismicStage {
    private SeismicStage() {}

    /** The rig's world height. */
    public static final int RIG_Y = 64;

    public static final int PAD_PLATE = 7;
    public static final float PAD_SCALE = 1.0F;

    public static final float PAD_OFFSET_Y = -1.2F, PAD_PITCH = -28.0F;

    /** Lower and upper corners of the pad's ground. */
    public static final int[][] PAD_GROUND = {{1, 1, 2}, {4, 2, 4}};

    public static final int[] PAD_RIG = {3, 3, 3};
    public static final int[] PAD_CABLE = {2, 3, 3};
    public static final int[] PAD_BANK = {1, 3, 3};
    public static final int[] PAD_PLANK = {5, 1, 1};

    public static final int[] PAD_DECOY = {5, 2, 1};

    public static final int RIG_PLATE = 9;
    public static final float RIG_SCALE = 0.6F;
    public static final float RIG_OFFSET_Y = -3.0F, RIG_PITCH = -26.0F;

    /**
     * The rig at y 7 sits one above this ground's top layer, y 6.
     */
    public static final int[][] RIG_GROUND = {{1, 1, 1}, {7, 6, 7}};
    public static final int[] RIG = {4, 7, 4};

    public static final int[][] NOTCH = {{1, 1, 1}, {3, 6, 3}};

    /** Iron veins around the rig, one array of cells per vein. */
    public static final int[][][] RIG_VEINS = {
            {{2, 4, 4}, {3, 4, 4}, {3, 3, 4}},
            {{6, 4, 5}, {6, 4, 6}, {5, 3, 6}, {6, 3, 6}},
            {{6, 4, 1}, {7, 4, 1}, {7, 3, 2}},
            {{4, 2, 1}, {4, 1, 2}, {4, 1, 1}},
            {{1, 2, 6}, {1, 1, 6}, {2, 1, 7}},
    };

    public static final int[][] RIG_COAL = {{4, 4, 1}, {4, 4, 2}, {5, 4, 1}};

    public static final double[] RIG_WITNESS = {5.9, 7.0, 2.4};

    public static final int STRIP_LENGTH = 36;
    public static final int STRIP_DEPTH = 9;
    public static final int STRIP_PLATE = 9;
    public static final int STRIP_PLATE_X = 13;
    public static final float STRIP_SCALE = 0.38F;
    public static final float STRIP_OFFSET_Y = -3.0f;
    public static final float STRIP_YAW = 172.0f, STRIP_PITCH = -40.0f, YAW = 145.0f;

    /**
     * x 0 to 35 spans STRIP_LENGTH, and the strip rig at y 5 sits on the top layer, y 4.
     */
    public static final int[][] STRIP_GROUND = {{0, 1, 2}, {35, 4, 6}};

    public static final int[] STRIP_RIG = {33, 5, 4};

    /** Iron veins along the strip, one array of cells per vein. */
    public static final int[][][] STRIP_VEINS = {
            {{31, 3, 4}, {30, 3, 4}, {30, 2, 5}},
            {{26, 2, 3}, {25, 2, 3}, {25, 3, 2}, {26, 1, 3}, {24, 2, 4}},
            {{21, 3, 5}, {20, 3, 5}, {20, 2, 6}, {21, 2, 4}},
            {{16, 2, 3}, {15, 2, 3}, {15, 1, 3}, {16, 1, 4}, {14, 2, 2}, {15, 3, 2}},
            {{11, 3, 5}, {10, 2, 5}, {11, 2, 6}, {10, 3, 4}},
            {{6, 2, 3}, {5, 2, 4}, {6, 1, 4}, {5, 3, 3}, {4, 2, 4}},
            {{0, 3, 5}, {1, 2, 5}, {0, 2, 4}},
    };

    public static final int[][] STRIP_COAL = {
            {28, 3, 6}, {28, 2, 6}, {18, 1, 2}, {18, 1, 3}, {8, 3, 2}, {8, 2, 3},
    };

    /** Stage Y to world Y, with the rig's stage Y landing on {@link #RIG_Y}. */
    public static double worldY(double stageY, int rigY) {
        // The strip rig at stage y 5 maps to 64, and a point at 2.5 maps to 61.5.
        return RIG_Y + (stageY - rigY);
    }

    /** Flattens veins into a list of copied cells. */
    public static List<int[]> ore(int[][][] veins) {
        List<int[]> out = new ArrayList<>();
        for (int[][] vein : veins) {
            for (int[] cell : vein) {
                // Cloned so that changes to the returned list's cells never reach the shared vein
                // tables.
                out.add(cell.clone());
            }
        }
        return out;
    }

    /** Whether a block lies within an inclusive box given as lower and upper corners. */
    public static boolean inside(int[][] box, int x, int y, int z) {
        // Both corners are included: PAD_GROUND contains (4, 2, 4) but not (5, 2, 4).
        return x >= box[0][0] && x <= box[1][0]
                && y >= box[0][1] && y <= box[1][1]
                && z >= box[0][2] && z <= box[1][2];
    }
}
