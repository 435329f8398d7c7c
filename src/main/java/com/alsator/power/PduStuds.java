/*
 * Treats the top face of a block as holding eight studs in two rows of four, placed in a
 * north-facing model frame. It converts points between that frame and the block's real frame for
 * any horizontal facing. pick rotates a hit point into the model frame and returns the nearest
 * stud. boxOf rotates a stud's footprint back into block space so its outline can be drawn or
 * tested.
 */
package com.alsator.power;

import net.minecraft.core.Direction;

public final class PduStuds {
    private PduStuds() {}

    public static final int COUNT = 8;

    /**
     * Column centres are 3/16 apart. A stud index picks its column with index mod 4.
     */
    private static final double[] COLUMN_X = {3.5 / 16.0, 6.5 / 16.0, 9.5 / 16.0, 12.5 / 16.0};

    private static final double ROW_NEAR_Z = 7 / 16.0;
    private static final double ROW_FAR_Z = 10 / 16.0;

    private static final double PICK_RADIUS = 0.1;

    public static double localX(int index) { return COLUMN_X[Math.floorMod(index, 4)]; }

    public static double localZ(int index) {
        // Indices 0–3 sit in the near row and 4–7 in the far row. For example, index 5 gives
        // column 6.5/16 and row 10/16.
        return Math.floorMod(index / 4, 2) == 0 ? ROW_NEAR_Z : ROW_FAR_Z;
    }

    public static double topY() { return 1.0 + 3 / 16.0; }

    /**
     * Rotates (x, z) about the block centre (0.5, 0.5). A null facing is treated as NORTH. For
     * EAST, the point (1.0, 0.5) gives dx 0.5 and dz 0, so it maps to (0.5, 0.0).
     */
    public static double[] toModelSpace(Direction facing, double x, double z) {
        double dx = x - 0.5, dz = z - 0.5;
        double mx, mz;
        switch (facing == null ? Direction.NORTH : facing) {
            case EAST  -> { mx = dz;  mz = -dx; }
            case SOUTH -> { mx = -dx; mz = -dz; }
            case WEST  -> { mx = -dz; mz = dx; }
            default    -> { mx = dx;  mz = dz; } // NORTH and any vertical facing
        }
        return new double[]{mx + 0.5, mz + 0.5};
    }

    /**
     * Exact inverse of toModelSpace. For EAST, (0.5, 0.0) gives dx 0 and dz -0.5, so it maps back
     * to (1.0, 0.5).
     */
    public static double[] toBlockSpace(Direction facing, double mx, double mz) {
        double dx = mx - 0.5, dz = mz - 0.5;
        double x, z;
        switch (facing == null ? Direction.NORTH : facing) {
            case EAST  -> { x = -dz; z = dx; }
            case SOUTH -> { x = -dx; z = -dz; }
            case WEST  -> { x = dz;  z = -dx; }
            default    -> { x = dx;  z = dz; } // NORTH and any vertical facing
        }
        return new double[]{x + 0.5, z + 0.5};
    }

    public static int pick(Direction facing, double hitX, double hitZ) {
        double[] local = toModelSpace(facing, hitX, hitZ);
        int best = -1;
        // Nearest stud centre within PICK_RADIUS of the hit, or -1 if none is close enough.
        double bestDistSq = PICK_RADIUS * PICK_RADIUS;
        for (int i = 0; i < COUNT; i++) {
            double dx = local[0] - localX(i), dz = local[1] - localZ(i);
            double d = dx * dx + dz * dz;
            // The comparison is strict, so on an exact tie the lower index wins.
            if (d < bestDistSq) { bestDistSq = d; best = i; }
        }
        return best;
    }

    public static double[] boxOf(Direction facing, int index) {
        double half = 3 / 64.0; // stud footprint is 3/32 across, centred
        double x0 = localX(index) - half, x1 = localX(index) + half;
        double z0 = localZ(index) - half, z1 = localZ(index) + half;
        double[] a = toBlockSpace(facing, x0, z0);
        double[] b = toBlockSpace(facing, x1, z1);
        // Rotation can swap which corner is smaller, so min and max normalise the result to {minX,
        // minZ, maxX, maxZ}.
        return new double[]{
            Math.min(a[0], b[0]), Math.min(a[1], b[1]),
            Math.max(a[0], b[0]), Math.max(a[1], b[1])};
    }
}
