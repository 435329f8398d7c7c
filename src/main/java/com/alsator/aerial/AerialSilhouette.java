/*
 * Projects a set of block positions onto a view-aligned frame and rasterises them into two bit
 * masks: a side view over the look and up axes, and a top view over the look and right axes. A
 * first pass finds each axis's extent, treating every point as a one-block cube by padding it half
 * a block each way. The longest extent fixes one square cell size for all axes, and a second pass
 * sets one bit per occupied cell. The axis minimums are returned with the masks so cells can be
 * mapped back to positions.
 */
package com.alsator.aerial;

import java.util.Collection;

/** Builds view-aligned occupancy masks from a set of points. */
public final class AerialSilhouette {
    private AerialSilhouette() {
    }

    public static AerialSnapshot.Silhouette of(Collection<V3> points, V3 view) {
        if (points == null || points.isEmpty()) return AerialSnapshot.Silhouette.NONE;
        // A missing view, or one of near-zero length, falls back to looking down negative Z.
        V3 look = view == null || view.length() < 1.0E-6 ? new V3(0.0, 0.0, -1.0) : view.normalized();
        V3 up = V3.UP;
        V3 right = look.cross(up).normalized();
        double lookMin = Double.POSITIVE_INFINITY, upMin = lookMin, rightMin = lookMin;
        double lookMax = Double.NEGATIVE_INFINITY, upMax = lookMax, rightMax = lookMax;
        for (V3 point : points) {
            double a = point.dot(look), b = point.dot(up), c = point.dot(right);
            lookMin = Math.min(lookMin, a - 0.5);
            lookMax = Math.max(lookMax, a + 0.5);
            upMin = Math.min(upMin, b - 0.5);
            upMax = Math.max(upMax, b + 0.5);
            rightMin = Math.min(rightMin, c - 0.5);
            rightMax = Math.max(rightMax, c + 0.5);
        }
        double longest = Math.max(lookMax - lookMin, Math.max(upMax - upMin, rightMax - rightMin));
        // Cells are at least one block wide and no axis exceeds 96 cells
        double cell = Math.max(1.0, Math.ceil(longest / 96.0));
        // Example: a longest extent of 200 blocks gives cell = ceil(200/96.0) = 3 and ceil(200/3)
        // = 67 cells along that axis.
        int width = Math.min(96, (int) Math.ceil((lookMax - lookMin) / cell));
        int height = Math.min(96, (int) Math.ceil((upMax - upMin) / cell));
        int depth = Math.min(96, (int) Math.ceil((rightMax - rightMin) / cell));
        // Masks pack eight cells per byte, row by row with width as the stride, rounded up to
        // whole bytes.
        byte[] side = new byte[((width * height) + 7) >> 3];
        byte[] top = new byte[((width * depth) + 7) >> 3];
        for (V3 point : points) {
            int sx = index(point.dot(look), lookMin, cell, width);
            int sy = index(point.dot(up), upMin, cell, height);
            int tz = index(point.dot(right), rightMin, cell, depth);
            set(side, sy * width + sx);
            set(top, tz * width + sx);
        }
        return new AerialSnapshot.Silhouette(cell, width, height, depth,
                lookMin, upMin, rightMin, side, top);
    }

    private static int index(double value, double min, double cell, int count) {
        // Clamps into 0..count-1 so a value on the far edge still lands in the last cell.
        return Math.max(0, Math.min(count - 1, (int) Math.floor((value - min) / cell)));
    }

    private static void set(byte[] mask, int bit) {
        // Bit n goes in byte n/8 at position n%8, lowest bit first.
        mask[bit >> 3] |= (byte) (1 << (bit & 7));
    }
}
