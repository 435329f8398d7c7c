/*
 * Builds the boxes that bound each suction source's reach, and computes where a segment leaves a
 * block. Every box is half-open per Box.contains. inFront grows a source block along a facing and
 * pads the other axes. collector reshapes that box into a horizontal patch with its own vertical
 * extent. sniffer and cleaner are cubes.
 */
package com.alsator.vacuum;

/**
 * The reach boxes suction works in, as pure geometry.
 */
public final class SuctionReach {
    private SuctionReach() {}

    /** Half-width of a cleaner's reach box. */
    public static final double CLEANER_SPREAD = 1.0;

    /** How far around itself a sniffer reaches, in blocks. */
    public static final int SNIFFER_REACH = 6;

    /** An axis-aligned box; containment is inclusive-to-exclusive, so a
     *  unit block at the origin covers exactly [0,1) on each axis. */
    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public boolean contains(double x, double y, double z) {
            return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
        }

        public double volume() {
            return (maxX - minX) * (maxY - minY) * (maxZ - minZ);
        }
    }

    /**
     * The box in front of a source block at {@code (sx,sy,sz)}: on every
     * axis where {@code (dx,dy,dz)} is nonzero it reaches {@code reach}
     * blocks that way; on the other axes it is widened {@code spread}
     * blocks to each side.
     */
    public static Box inFront(int sx, int sy, int sz, int dx, int dy, int dz, int reach, int spread) {
        // Start from the source block padded by spread on every axis. The loop then replaces each
        // facing axis with a one-sided extent.
        double[] min = {sx - spread, sy - spread, sz - spread};
        double[] max = {sx + 1 + spread, sy + 1 + spread, sz + 1 + spread};
        int[] d = {dx, dy, dz};
        int[] s = {sx, sy, sz};
        for (int axis = 0; axis < 3; axis++) {
            if (d[axis] > 0) {
                min[axis] = s[axis];
                // The source block stays inside the box. Facing +x from sx = 0 with reach 3 covers
                // [0, 4).
                max[axis] = s[axis] + 1 + reach;
            } else if (d[axis] < 0) {
                // Facing -x from sx = 0 with reach 3 covers [-3, 1).
                min[axis] = s[axis] - reach;
                max[axis] = s[axis] + 1;
            }
        }
        return new Box(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    /**
     * The collector's reach: a horizontal box in front along
     * {@code (dx,dz)}, {@code gap} blocks deep and wide (clamped to 1..8),
     * from one block below the collector to {@code gap} blocks above it.
     */
    public static Box collector(int sx, int sy, int sz, int dx, int dz, int gap) {
        int spread = Math.max(1, Math.min(8, gap));
        // Example: gap 3, facing +x from (0, 64, 0) gives spread 3, x [0, 4) and z [-3, 4). The y
        // range from inFront is then replaced by [63, 68).
        Box front = inFront(sx, sy, sz, dx, 0, dz, spread, spread);
        return new Box(front.minX(), sy - 1, front.minZ(), front.maxX(), sy + 1 + spread, front.maxZ());
    }

    /** A cube reaching {@link #SNIFFER_REACH} blocks around the sniffer. */
    public static Box sniffer(int sx, int sy, int sz) {
        return new Box(sx - SNIFFER_REACH, sy - SNIFFER_REACH, sz - SNIFFER_REACH,
                sx + 1 + SNIFFER_REACH, sy + 1 + SNIFFER_REACH, sz + 1 + SNIFFER_REACH);
    }

    /**
     * Where the segment start→end leaves the unit block at
     * {@code (bx,by,bz)}, as a multiple of the segment; 0 if the start lies
     * outside the block. Values of 1 or more mean the segment ends inside.
     */
    public static double exitFraction(double sx, double sy, double sz,
                                      double ex, double ey, double ez,
                                      int bx, int by, int bz) {
        double[] p = {sx, sy, sz};
        double[] d = {ex - sx, ey - sy, ez - sz};
        int[] b = {bx, by, bz};
        for (int a = 0; a < 3; a++) {
            // Both faces are inclusive here, so a start lying exactly on a face counts as inside.
            if (p[a] < b[a] || p[a] > b[a] + 1) return 0.0;
        }
        double tExit = Double.POSITIVE_INFINITY;
        // Each moving axis gives the fraction at which the segment crosses the face it is heading
        // toward, and the smallest is where it first leaves. Example: (0.5, 0.5, 0.5) to (2.5,
        // 0.5, 0.5) in block (0, 0, 0) gives (1 - 0.5) / 2 = 0.25.
        for (int a = 0; a < 3; a++) {
            if (d[a] > 0.0) {
                tExit = Math.min(tExit, (b[a] + 1 - p[a]) / d[a]);
            } else if (d[a] < 0.0) {
                tExit = Math.min(tExit, (b[a] - p[a]) / d[a]);
            }
        }
        // A zero-length segment leaves tExit infinite, and callers read that as ending inside.
        return tExit;
    }

    /** A cube reaching one block around the cleaner's point. */
    public static Box cleaner(double cx, double cy, double cz) {
        // Unlike the other boxes, this cube is centred on a point and is not aligned to block
        // edges.
        double r = 1.0;
        return new Box(cx - r, cy - r, cz - r, cx + r, cy + r, cz + r);
    }
}
