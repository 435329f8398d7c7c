/*
 * Lays out six studs in two rows of three. Indices 0–2 form the top row and 3–5 the bottom, and
 * the column is the index mod 3, so studs i and i+3 share a channel. `pick` converts a hit into
 * model space with `PduStuds` and returns the nearest stud. `attachPoint` and `boxOf` convert a
 * stud's model position back to block space for the given facing.
 */
package com.alsator.power;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class DiagnosticJunctionStuds {
    public static final int COUNT = 6;
    public static final int CHANNELS = 3;

    private DiagnosticJunctionStuds() {
    }

    private static final double[] COLUMN_X = {4.0 / 16d, 8.0 / 16d, 12.0 / 16d};
    private static final double[] ROW_Y = {13.6 / 16d, 1.1 / 16d};
    private static final double STUD_Z = 7.15 / 16d;
    private static final double PICK_RADIUS = 1.45 / 16d;


    public static boolean isStudIndex(int index) {
        return index >= 0 && index < COUNT;
    }


    public static int channelOf(int index) {
        return Math.floorMod(index, CHANNELS);
    }


    /**
     * Maps a top stud to the one below it and a bottom stud to the one above it, for example 1 ↔
     * 4.
     */
    public static int pairedStud(int index) {
        return isTop(index) ? index + CHANNELS : index - CHANNELS;
    }

    public static boolean isTop(int index) {
        return index >= 0 && index < CHANNELS;
    }

    public static double localX(int index) {
        return COLUMN_X[Math.floorMod(index, CHANNELS)];
    }

    public static double localY(int index) {
        // Any index outside 0–2 is placed in the bottom row.
        return ROW_Y[isTop(index) ? 0 : 1];
    }


    /**
     * `bestD` starts at the squared pick radius, so only studs closer than 1.45/16 in the X–Y
     * plane qualify, and the result is -1 when none does. `blockZ` feeds only the model-space
     * conversion, and depth does not enter the distance.
     */
    public static int pick(Direction facing, double blockX, double blockY, double blockZ) {
        double[] ctr = PduStuds.toModelSpace(facing, blockX, blockZ);
        int best = -1;
        double bestD = PICK_RADIUS * PICK_RADIUS;
        for (int i = 0; i < COUNT; i++) {
            double dx = ctr[0] - localX(i);
            double dy = blockY - localY(i);
            double d = dx * dx + dy * dy;
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }


    public static Vec3 attachPoint(Direction facing, int index) {
        double[] pos = PduStuds.toBlockSpace(facing, localX(index), STUD_Z);
        return new Vec3(pos[0], localY(index), pos[1]);
    }


    /**
     * Returns minX, minY, minZ, maxX, maxY, maxZ. The X and Z corners are reordered after
     * conversion because rotation can swap them, while Y spans ±half around the row height.
     */
    public static double[] boxOf(Direction facing, int index) {
        double half = 0.046875;
        // the stud is much shallower than it is wide
        double halfDepth = 0.015;

        double[] first = PduStuds.toBlockSpace(facing, localX(index) - half, STUD_Z - halfDepth);
        double[] second = PduStuds.toBlockSpace(facing, localX(index) + half, STUD_Z + halfDepth);
        return new double[]{
                Math.min(first[0], second[0]),
                localY(index) - half,
                Math.min(first[1], second[1]),
                Math.max(first[0], second[0]),
                localY(index) + half,
                Math.max(first[1], second[1])
        };
    }
}
