/*
 * Provides static distance tests between a point and a block centre or a box, compared as squared
 * distances against a whole-block range.
 */
package com.alsator.block;

/**
 * Plain distance geometry for deciding whether a point is close enough to a door.
 */
public final class DoorProximity {

    private DoorProximity() {}

    /** Centre of the block span {@code lo..hi} on one axis. */
    public static double axisCentre(int lo, int hi) {
        // Blocks lo..hi occupy lo to hi+1. For example, 2..4 covers 2.0 to 5.0, and the centre is
        // 3.5.
        return (lo + hi) / 2.0 + 0.5;
    }

    /** Straight-line range check to a specific point; a non-positive range never matches. */
    public static boolean inRange(double x, double y, double z,
                                  double cx, double cy, double cz, int range) {
        if (range <= 0) return false;
        double dx = x - cx, dy = y - cy, dz = z - cz;
        // Comparing squares avoids a square root. The range is cast to double before squaring so
        // the product cannot overflow int.
        return dx * dx + dy * dy + dz * dz <= (double) range * range;
    }

    /**
     * Range check to an axis-aligned box: the gap on each axis is zero inside the box's span
     * and the distance to the nearer face outside it.
     */
    public static boolean nearBox(double x, double y, double z,
                                  double minX, double minY, double minZ,
                                  double maxX, double maxY, double maxZ, int range) {
        if (range <= 0) return false;
        double gx = axisGap(x, minX, maxX), gy = axisGap(y, minY, maxY), gz = axisGap(z, minZ, maxZ);
        return gx * gx + gy * gy + gz * gz <= (double) range * range;
    }

    private static double axisGap(double v, double lo, double hi) {
        // For example, with v=10 and the span 2..5, the gap is 5. Any v from 2 to 5 gives 0.
        return v < lo ? lo - v : (v > hi ? v - hi : 0);
    }
}
