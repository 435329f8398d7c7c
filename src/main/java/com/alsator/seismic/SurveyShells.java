/*
 * Holds every cell of the largest bowl (below the centre and within 64 blocks) as packed offsets
 * sorted by distance, with a parallel array of their distances. Scans convert the wave front's
 * distance into a count of leading cells with countWithin. Any smaller bowl is therefore a prefix
 * of the same table, and each tick reads a contiguous slice. pack and the dx, dy, dz readers
 * convert between offsets and the packed int.
 */
package com.alsator.seismic;

import java.util.Arrays;

/**
 * The survey bowl's block cells, in search order, as data.
 *
 * <p>Pure arithmetic with no Minecraft in it.</p>
 *
 * <p><b>Packing.</b> A cell is three bytes, each offset biased by 128, packed
 * into one int, so the bowl needs no object per cell.</p>
 *
 * <p><b>Order.</b> Cells are sorted by distance from the bowl's centre, ties
 * broken by the packed value, so the order is the same every run. The survey
 * advances by a <em>count</em> into the table ({@link SeismicWave#frontAt} is
 * a distance; {@link #countWithin} converts).</p>
 */
public final class SurveyShells {
    /** The scanner's deepest reach. */
    public static final int MAX_RADIUS = 64;

    /**
     * Offsets span -64..64, and adding 128 maps them to 64..192, which fits in one byte.
     */
    private static final int BIAS = MAX_RADIUS * 2;

    private SurveyShells() {
    }

    /** Cells in the bowl at the max radius. */
    public static int size() {
        return Table.PACKED.length;
    }

    /**
     * The number of cells at a distance of {@code dist} or less, as a count
     * into the table; {@code dist} is capped at the max radius.
     */
    public static int countWithin(double dist) {
        if (dist <= 0) {
            return 0;
        }
        // Compares in float because the table stores float distances, so a cell whose distance
        // equals d exactly is counted.
        float d = (float) Math.min(MAX_RADIUS, dist);
        float[] bands = Table.DIST;
        int from = 0;
        int to = bands.length;
        // This is an upper-bound binary search: from ends at the first index whose distance
        // exceeds d, which equals the count of cells at or below d.
        while (from < to) {
            int mid = from + to >>> 1;
            if (bands[mid] <= d) {
                from = mid + 1;
            } else {
                to = mid;
            }
        }
        return from;
    }

    /**
     * The cells a scan has its wave on during {@code tick} (1-based), as a
     * {@code [from, to)} slice of the table.
     */
    public static int from(int tick, int radius) {
        // Tick 1 spans from frontAt(0) = 0 out to 1.6 blocks. Capping both ends at the radius
        // makes every slice empty once the front has passed it.
        return countWithin(Math.min(radius, SeismicWave.frontAt(tick - 1)));
    }

    public static int to(int tick, int radius) {
        return countWithin(Math.min(radius, SeismicWave.frontAt(tick)));
    }

    /** The cell at index {@code i} of the table, packed. */
    public static int packed(int i) {
        return Table.PACKED[i];
    }

    /** The distance of the cell at index {@code i}. */
    public static float distance(int i) {
        return Table.DIST[i];
    }

    public static int pack(int dx, int dy, int dz) {
        return ((dx + BIAS) << 16) | ((dy + BIAS) << 8) | (dz + BIAS);
    }

    public static int dx(int packed) {
        return ((packed >>> 16) & 0xFF) - BIAS;
    }

    public static int dy(int packed) {
        return ((packed >>> 8) & 0xFF) - BIAS;
    }

    public static int dz(int packed) {
        return (packed & 0xFF) - BIAS;
    }

    /** The cell's distance from the bowl's centre, measured with y offset by half a block. */
    public static double distanceOf(int dx, int dy, int dz) {
        // The half-block offset on y measures from the centre's floor level, so the cell directly
        // below (dy = -1) is 0.5 away.
        double y = dy + 0.5;
        return Math.sqrt((double) dx * dx + y * y + (double) dz * dz);
    }

    /** Whether a cell is below the centre and within {@code maxDist}. */
    public static boolean inBowl(int dx, int dy, int dz, double maxDist) {
        return dy <= -1 && distanceOf(dx, dy, dz) <= maxDist;
    }

    /**
     * The table, built once: every cell of the largest bowl, sorted by
     * distance with the packed value as tie-break. Each key carries the
     * distance's bits in the high 32 bits and the packed cell in the low.
     */
    private static final class Table {
        static final int[] PACKED;
        static final float[] DIST;

        static {
            // 64 layers of 129 by 129 columns make 1,065,024 cells, every cell of the bounding
            // box.
            long[] keys = new long[1_065_024]; // upper bound; trimmed below
            int n = 0;
            for (int dy = -1; dy >= -MAX_RADIUS; dy--) {
                for (int dx = -MAX_RADIUS; dx <= MAX_RADIUS; dx++) {
                    for (int dz = -MAX_RADIUS; dz <= MAX_RADIUS; dz++) {
                        float d = (float) distanceOf(dx, dy, dz);
                        if (d <= MAX_RADIUS) {
                            // Bit patterns of positive floats sort in the same order as their
                            // values, and packed cells are non-negative. Sorting these longs
                            // therefore orders cells by distance, then by packed value.
                            keys[n++] = ((long) Float.floatToIntBits(d) << 32)
                                    | (pack(dx, dy, dz) & 0xFFFFFFFFL);
                        }
                    }
                }
            }
            long[] sorted = Arrays.copyOf(keys, n);
            Arrays.sort(sorted);
            PACKED = new int[n];
            DIST = new float[n];
            for (int i = 0; i < n; i++) {
                PACKED[i] = (int) sorted[i];
                // Recovers the distance from the high 32 bits, while the int cast on the line
                // above keeps only the packed cell.
                DIST[i] = Float.intBitsToFloat((int) (sorted[i] >>> 32));
            }
        }
    }
}
