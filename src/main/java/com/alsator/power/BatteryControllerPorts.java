/*
 * Maps the controller's six terminals, inputs 0-2 and outputs 3-5, to positions on the block's top
 * face. Positions are kept in an unrotated model space on a 16-pixel grid, and toModelSpace and
 * toBlockSpace rotate between model space and block space around the block centre by the facing.
 * pick turns a block-space hit point into the nearest terminal index, and boxOf gives a terminal's
 * block-space box.
 */
package com.alsator.power;

import net.minecraft.core.Direction;

public final class BatteryControllerPorts {

    private BatteryControllerPorts() {
    }

    public static final int INPUTS = 3;

    public static final int OUTPUTS = 3;

    public static final int COUNT = INPUTS + OUTPUTS;

    private static final double INPUT_X = 3.5D / 16.0D;

    private static final double OUTPUT_X = 12.5D / 16.0D;

    /**
     * Rows reuse the two column offsets plus the centre, so a column's three terminals sit at z =
     * 3.5/16, 0.5 and 12.5/16.
     */
    private static final double[] ROW_Z = {INPUT_X, 0.5D, OUTPUT_X};

    private static final double PICK_RADIUS = 1.9D / 16.0D;

    public static boolean isPortIndex(int index) {
        return index >= 0 && index < COUNT;
    }

    public static boolean isInput(int index) {
        return index >= 0 && index < INPUTS;
    }

    public static boolean isOutput(int index) {
        return index >= INPUTS && index < COUNT;
    }

    public static int outputIndex(int index) {
        return index - INPUTS;
    }

    public static int outputPort(int index) {
        return INPUTS + index;
    }

    public static String label(int index) {
        if (!isPortIndex(index)) {
            return "?";
        }
        // Inputs are lettered from A and outputs numbered from 1: index 0 gives "A" and index 3
        // gives "1".
        return isInput(index) ? String.valueOf((char) ('A' + index)) : String.valueOf(outputIndex(index) + 1);
    }

    public static String describe(int index) {
        return !isPortIndex(index) ? "no terminal" : (isInput(index) ? "Input " : "Output ") + label(index);
    }

    public static double localX(int index) {
        return isInput(index) ? INPUT_X : OUTPUT_X;
    }

    public static double localZ(int index) {
        // The row comes from the index within its group; floorMod keeps an out-of-range index
        // inside the array instead of throwing.
        return ROW_Z[Math.floorMod(isInput(index) ? index : outputIndex(index), ROW_Z.length)];
    }

    /**
     * A null facing counts as NORTH, which leaves coordinates unchanged. For EAST, block point
     * (0.75, 0.5) has offsets (0.25, 0) and maps to model point (0.5, 0.25).
     */
    public static double[] toModelSpace(Direction facing, double blockX, double blockZ) {
        double dx = blockX - 0.5D;
        double dz = blockZ - 0.5D;
        double mx;
        double mz;
        switch (facing == null ? Direction.NORTH : facing) {
            case EAST -> {
                mx = dz;
                mz = -dx;
            }
            case SOUTH -> {
                mx = -dx;
                mz = -dz;
            }
            case WEST -> {
                mx = -dz;
                mz = dx;
            }
            default -> {
                mx = dx;
                mz = dz;
            }
        }
        return new double[] {mx + 0.5D, mz + 0.5D};
    }

    /**
     * Exact inverse of toModelSpace for the same facing: for EAST, model point (0.5, 0.25) maps
     * back to (0.75, 0.5).
     */
    public static double[] toBlockSpace(Direction facing, double modelX, double modelZ) {
        double dx = modelX - 0.5D;
        double dz = modelZ - 0.5D;
        double bx;
        double bz;
        switch (facing == null ? Direction.NORTH : facing) {
            case EAST -> {
                bx = -dz;
                bz = dx;
            }
            case SOUTH -> {
                bx = -dx;
                bz = -dz;
            }
            case WEST -> {
                bx = dz;
                bz = -dx;
            }
            default -> {
                bx = dx;
                bz = dz;
            }
        }
        return new double[] {bx + 0.5D, bz + 0.5D};
    }

    public static int pick(Direction facing, double blockX, double blockZ) {
        double[] model = toModelSpace(facing, blockX, blockZ);
        int best = -1;
        // The search starts at the squared radius, so only points strictly inside it match. The
        // strict comparison keeps the lower index on ties, and -1 means no terminal.
        double bestDist = PICK_RADIUS * PICK_RADIUS;
        for (int index = 0; index < COUNT; index++) {
            double ddx = model[0] - localX(index);
            double ddz = model[1] - localZ(index);
            double dist = ddx * ddx + ddz * ddz;
            if (dist < bestDist) {
                bestDist = dist;
                best = index;
            }
        }
        return best;
    }

    public static double[] boxOf(Direction facing, int index) {
        // A square 3/64 to each side of the terminal centre is built in model space. Rotation can
        // swap its corners, so min and max reorder them into minX, minZ, maxX, maxZ.
        double[] a = toBlockSpace(facing, localX(index) - 3.0D / 64.0D, localZ(index) - 3.0D / 64.0D);
        double[] b = toBlockSpace(facing, localX(index) + 3.0D / 64.0D, localZ(index) + 3.0D / 64.0D);
        return new double[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1])};
    }

    public static double topY() {
        // 18/16 of a block, two pixels above a full block's top.
        return 18.0D / 16.0D;
    }
}
