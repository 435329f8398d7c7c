/*
 * Geometry helpers for repeller volumes: point containment for spheres and for columns that are
 * unbounded in Y, plus chunk bucketing. chunksTouched walks the bounding rectangle of chunks and
 * keeps those that discTouchesChunk accepts, packing each with chunkKey. chunkKeyAt packs a point
 * the same way, so SpawnIndex can fetch a single bucket for a query point.
 */
package com.alsator.repeller;

import java.util.Arrays;

/**
 * The volume a repeller emitter excludes spawns from.
 */
public enum RepellerShape {
    /** A sphere of the emitter's radius. */
    SPHERE,
    /** The full-height cylinder of that radius, infinite in Y. */
    COLUMN;

    /** Does the shape centred at {@code (cx, cy, cz)} with {@code radius} contain the point? */
    public boolean contains(double cx, double cy, double cz, double radius,
                            double x, double y, double z) {
        // A zero or negative radius contains nothing, not even the centre itself.
        if (radius <= 0) {
            return false;
        }
        double dx = x - cx;
        double dz = z - cz;
        double horizontal = dx * dx + dz * dz;
        // A column ignores y entirely and compares only the squared horizontal distance.
        if (this == COLUMN) {
            return horizontal <= radius * radius;
        }
        double dy = y - cy;
        return horizontal + dy * dy <= radius * radius;
    }

    public static RepellerShape byOrdinal(int ordinal) {
        // Any ordinal other than COLUMN's falls back to SPHERE, including out-of-range values.
        return ordinal == COLUMN.ordinal() ? COLUMN : SPHERE;
    }

    /** Chunk coordinates packed for use as a map key. */
    public static long chunkKey(int chunkX, int chunkZ) {
        // X goes in the low 32 bits and Z in the high 32. Masking stops a negative X from
        // sign-extending into Z's half; for example, chunk (-1, 2) packs to 0x2_FFFFFFFF.
        return ((long) chunkX & 0xFFFFFFFFL) | (((long) chunkZ & 0xFFFFFFFFL) << 32);
    }

    /** The chunk containing a world X/Z. */
    public static long chunkKeyAt(double x, double z) {
        // Flooring before the shift puts x = -0.5 in chunk -1 rather than 0, which plain
        // truncation would give.
        return chunkKey(((int) Math.floor(x)) >> 4, ((int) Math.floor(z)) >> 4);
    }

    /** Does the circle touch the given chunk's footprint? */
    public static boolean discTouchesChunk(double cx, double cz, double radius, int chunkX, int chunkZ) {
        if (radius <= 0) {
            return false;
        }
        double minX = chunkX * 16.0;
        double minZ = chunkZ * 16.0;
        // Clamping the centre into the chunk's square gives the footprint point nearest the
        // centre. A centre inside the chunk clamps to itself, at distance 0.
        double x = Math.max(minX, Math.min(minX + 16.0, cx));
        double z = Math.max(minZ, Math.min(minZ + 16.0, cz));
        double dx = x - cx;
        double dz = z - cz;
        return dx * dx + dz * dz <= radius * radius;
    }

    /**
     * The chunks a circle about {@code (cx, cz)} touches, packed by
     * {@link #chunkKey}.
     */
    public static long[] chunksTouched(double cx, double cz, double radius) {
        if (radius <= 0) {
            return new long[0];
        }
        int minX = ((int) Math.floor(cx - radius)) >> 4;
        int maxX = ((int) Math.floor(cx + radius)) >> 4;
        int minZ = ((int) Math.floor(cz - radius)) >> 4;
        int maxZ = ((int) Math.floor(cz + radius)) >> 4;
        // The array is sized for the whole bounding rectangle, and chunks the disc misses are
        // trimmed off by copyOf. For example, centre (8, 8) with radius 20 spans chunks -1..1 on
        // both axes. Even corner chunk (-1, -1) has its nearest point at (0, 0), about 11.3 away,
        // so all nine are kept.
        long[] keys = new long[(maxX - minX + 1) * (maxZ - minZ + 1)];
        int count = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (discTouchesChunk(cx, cz, radius, x, z)) {
                    keys[count++] = chunkKey(x, z);
                }
            }
        }
        return Arrays.copyOf(keys, count);
    }
}
