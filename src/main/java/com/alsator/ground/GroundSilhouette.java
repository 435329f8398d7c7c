/*
 * Turns a set of block-center positions into a coarse two-view occupancy image. One pass finds the
 * bounding box, with each block padded ±0.5. One uniform scale caps the longest side at 64 cells.
 * A second pass sets one bit per block in an XZ grid and in a YZ grid. The sizes, origins and
 * packed bits go into a Shape.
 */
package com.alsator.ground;

import com.alsator.aerial.V3;

import java.util.Collection;

/**
 * Rasterizes a craft's block positions into a packed occupancy {@link GroundSnapshot.Shape}.
 */
public final class GroundSilhouette {

    private GroundSilhouette() {}

    /**
     * Rasterizes block-center vectors into two bit-packed projections (XZ and YZ), at a uniform {@code scale} chosen
     * so the longest axis spans at most 64 cells.
     *
     * @return the rasterized shape with the given {@code id}; an empty shape when there are no vectors
     */
    public static GroundSnapshot.Shape of(int id, Collection<V3> vectors) {
        // No vectors give scale 1, zero extents and origins, and empty bit arrays.
        if (vectors == null || vectors.isEmpty())
            return new GroundSnapshot.Shape(id, 1, 0, 0, 0, 0, 0, 0, new byte[0], new byte[0]);
        // Each vector is a block center; its cell spans ±0.5 on every axis.
        double offX = Double.POSITIVE_INFINITY, hiX = Double.NEGATIVE_INFINITY;
        double offY = Double.POSITIVE_INFINITY, hiY = Double.NEGATIVE_INFINITY;
        double offZ = Double.POSITIVE_INFINITY, hiZ = Double.NEGATIVE_INFINITY;
        for (V3 vector : vectors) {
            offX = Math.min(offX, vector.x() - 0.5); hiX = Math.max(hiX, vector.x() + 0.5);
            offY = Math.min(offY, vector.y() - 0.5); hiY = Math.max(hiY, vector.y() + 0.5);
            offZ = Math.min(offZ, vector.z() - 0.5); hiZ = Math.max(hiZ, vector.z() + 0.5);
        }
        // Example: extents 100, 10 and 20 give ceil(100/64) = 2, so scale 2 and sx = 50; small
        // craft keep scale 1, one block per cell.
        double scale = Math.max(1.0, Math.ceil(Math.max(hiZ - offZ, Math.max(hiX - offX, hiY - offY)) / 64.0));
        // The epsilon stops floating-point excess from pushing an exact extent, such as 128/2 =
        // 64, up to the next integer.
        int sx = Math.min(64, (int) Math.ceil((hiX - offX) / scale - 1e-9));   // the epsilon-snapped extent's ceiling
        int sy = Math.min(64, (int) Math.ceil((hiY - offY) / scale - 1e-9));
        int sz = Math.min(64, (int) Math.ceil((hiZ - offZ) / scale - 1e-9));
        // One bit per cell of sz × sx, rounded up to whole bytes.
        byte[] occupiedXZ = new byte[(sz * sx + 7) >> 3];   // the two projections
        byte[] occupiedYZ = new byte[(sz * sy + 7) >> 3];
        for (V3 vector : vectors) {
            int cz = cell(vector.z(), offZ, scale, sz);
            // Bit index is x-cell × sz + z-cell, so z varies fastest; the YZ grid uses the same
            // layout with y in place of x.
            setBit(occupiedXZ, cell(vector.x(), offX, scale, sx) * sz + cz);
            setBit(occupiedYZ, cell(vector.y(), offY, scale, sy) * sz + cz);
        }
        return new GroundSnapshot.Shape(id, scale, sz, sx, sy, offZ, offX, offY, occupiedXZ, occupiedYZ);
    }

    private static int cell(double coordinate, double origin, double scale, int extent) {
        // Clamping keeps a block on the far edge, or one pushed past it by rounding, inside the
        // last cell.
        return Math.max(0, Math.min(extent - 1, (int) Math.floor((coordinate - origin) / scale)));
    }

    private static void setBit(byte[] packed, int bit) {
        // Bits fill each byte from the least significant bit upward.
        packed[bit >> 3] |= (byte) (1 << (bit & 7));
    }
}
