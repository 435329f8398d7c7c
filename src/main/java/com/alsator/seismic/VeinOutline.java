/*
 * Turns a vein's packed block coordinates into an outline for drawing. cellFor picks a pitch by
 * vein size, and cells coarsens blocks to that pitch. edges collects every block's twelve unit
 * edges into a set and keeps the ones crease judges to be on the outline. It then re-keys those
 * edges by line, sorts them and merges consecutive unit edges into runs. Edge keys and line keys
 * share the same biased 10-bit coordinate fields, so biased coordinates must fit 0 to 1023 for the
 * keys to stay distinct.
 */
package com.alsator.seismic;

import java.util.Arrays;

/**
 * The outline of a found vein, as runs of collinear boundary edges.
 *
 * <p>
 * The run encoding is flat ints:
 *
 * <pre>
 *   [x0, y0, z0, axis, length, x0, y0, z0, axis, length, ...]
 * </pre>
 *
 * Each run is one maximal stretch of collinear boundary edges; {@code axis} is the direction the run travels and
 * {@code (x0,y0,z0)} is its lowest point.
 * </p>
 */
public final class VeinOutline {

    /** Offset that keeps coordinates non-negative in an edge key's 10-bit fields. */
    private static final int BIAS = 256;

    /** Vein sizes at or below this use one-block cells. */
    public static final int FINE_LIMIT = 1500;

    /** Vein sizes above this use four-block cells; between the limits, two-block cells. */
    public static final int MEDIUM_LIMIT = 12000;

    /**
     * Static helpers only; no instances.
     */
    private VeinOutline() {
    }

    /**
     * The {@link #cells(int[], int)} cell size for a vein of {@code size} blocks.
     */
    public static int cellFor(int size) {

        // Example: 1500 blocks gives 1, 1501 gives 2, and 12001 gives 4.
        if (size <= FINE_LIMIT) {
            return 1;
        }
        if (size <= MEDIUM_LIMIT) {
            return 2;
        }
        return 4;
    }

    /**
     * The distinct cells the blocks occupy at {@code cell}-block pitch.
     *
     * @return packed cells, one int per cell, in first-seen order
     */
    public static int[] cells(int[] blocks, int cell) {

        // seen drops repeats, so all blocks sharing a coarse cell yield one entry.
        IntSet seen = new IntSet(blocks.length);
        int[] out = new int[blocks.length];
        int used = 0;
        for (int packed : blocks) {
            // floorDiv rounds toward negative infinity. With cell 2, x = -2 and -1 share cell -1,
            // and 0 and 1 share cell 0, so no cell spans zero.
            int material = SurveyShells.pack(
                Math.floorDiv(SurveyShells.dx(packed), cell),
                Math.floorDiv(SurveyShells.dy(packed), cell),
                Math.floorDiv(SurveyShells.dz(packed), cell)
            );
            if (seen.add(material)) {
                out[used++] = material;
            }
        }
        // Trimmed to the number of distinct cells.
        return Arrays.copyOf(out, used);
    }

    /**
     * The outline of a finished vein, as packed collinear edge runs.
     *
     * @param blocks   packed member block coordinates
     * @return [x0,y0,z0,axis,length] tuples, one per maximal boundary run
     */
    public static int[] edges(int[] blocks) {

        // Member lookup for crease, which tests the four blocks around each edge.
        IntSet material = new IntSet(blocks.length);
        for (int block : blocks) {
            material.add(block);
        }

        /* every block offers its twelve edges, four along each axis; edges shared by blocks collapse in the set */
        LongSet edges = new LongSet(blocks.length * 6);
        for (int block : blocks) {

            int block_x = SurveyShells.dx(block);
            int block_y = SurveyShells.dy(block);
            int block_z = SurveyShells.dz(block);
            for (int step = 0; step <= 1; step++) {
                for (int offset = 0; offset <= 1; offset++) {
                    // For a block at (x, y, z), an axis-0 edge starts at (x, y + step, z + offset)
                    // and runs to x + 1; the other two lines do the same along y and z, four edges
                    // per axis.
                    edges.add(key(0, block_x, block_y + step, block_z + offset));
                    edges.add(key(1, block_x + step, block_y, block_z + offset));
                    edges.add(key(2, block_x + step, block_y + offset, block_z));
                }
            }
        }

        // The set's table order is arbitrary; the sort below restores an order.
        long[] candidates = new long[edges.size()];
        int kept = 0;
        for (long candidate : edges.values()) {
            // Edges with four blocks around them are interior, and edges with two side by side lie
            // flat in a face; both are dropped.
            if (crease(material, candidate)) {
                candidates[kept++] = candidate;
            }
        }

        /* run-length the survivors per axis: sort by run identity then position, scan for consecutive unit edges */
        long[] ordered = Arrays.copyOf(candidates, kept);
        for (int i = 0; i < kept; i++) {
            // Re-keyed so each line's edges sort together, ascending along the axis.
            ordered[i] = lineOrder(ordered[i]);
        }

        // All keys are non-negative, so the signed sort follows the field order.
        Arrays.sort(ordered);
        // Worst case, every edge is its own run of five ints.
        int[] runs = new int[kept * 5];
        int emitted = 0;
        int run_start = 0;
        while (run_start < kept) {

            // The high bits name the line (axis and the two fixed coordinates); the low 10 bits
            // are the biased start along it.
            long line = ordered[run_start] >>> 10;
            int first = (int) (ordered[run_start] & 1023);
            int last = first + 1;
            int scan = run_start + 1;
            // Example: x-edges starting at 3, 4 and 5 on one line push last to 6, giving one run
            // from x = 3 of length 3; a gap at 6 would start a new run.
            while (scan < kept
                   && ordered[scan] >>> 10 == line
                   && (int) (ordered[scan] & 1023) == last) {
                last++;
                scan++;
            }
            // The fixed coordinates unpack as y then z for axis 0, x then z for axis 1, and x then
            // y for axis 2; the next three lines slot them back into x, y, z order.
            int axis = (int) (line >>> 20);
            int other_a = (int) ((line >>> 10) & 1023) - BIAS;
            int other_b = (int) (line & 1023) - BIAS;
            runs[emitted++] = axis == 0 ? first - BIAS : other_a;
            runs[emitted++] = axis == 1 ? first - BIAS : (axis == 0 ? other_a : other_b);
            runs[emitted++] = axis == 2 ? first - BIAS : other_b;
            runs[emitted++] = axis;
            runs[emitted++] = last - first;
            run_start = scan;
        }
        return Arrays.copyOf(runs, emitted);
    }

    /**
     * The number of runs in an {@link #edges} result.
     */
    public static int runCount(int[] runs) {
        // Five ints per run.
        return runs.length / 5;
    }

    /**
     * An edge is on the outline when one or three of the four blocks around it are present, or exactly two that sit
     * diagonally across it.
     */
    static boolean crease(IntSet material, long edge) {

        // Unbiased back to block coordinates so the member lookups use real positions.
        int axis = (int) (edge >>> 30);
        int o1 = (int) ((edge >>> 20) & 1023) - BIAS;
        int o2 = (int) ((edge >>> 10) & 1023) - BIAS;
        int o3 = (int) (edge & 1023) - BIAS;
        boolean[] corner = new boolean[4];
        int present = 0;
        for (int c = 0; c < 4; c++) {

            // Corner c offsets the two crossing axes by 0 or -1, reaching the four blocks that
            // share the edge.
            int u = (c & 1) == 0 ? -1 : 0;
            int v = (c & 2) == 0 ? -1 : 0;
            // The coordinate along the edge's own axis stays; for axis 0, u shifts y and v shifts
            // z, and otherwise u shifts x and v shifts the remaining axis.
            int x = axis == 0 ? o1 : o1 + u;
            int y = axis == 0 ? o2 + u : (axis == 1 ? o2 : o2 + v);
            int z = axis == 2 ? o3 : o3 + v;
            corner[c] = material.contains(SurveyShells.pack(x, y, z));
            if (corner[c]) {
                present++;
            }

        }

        // One present block makes a convex corner and three a concave one; four means interior.
        if (present == 1 || present == 3) {
            return true;
        }

        /* bit 0 picks u, bit 1 picks v: corners {0,3} and {1,2} are the diagonal pairs */
        return present == 2 && ((corner[0] && corner[3]) || (corner[1] && corner[2]));
    }

    /**
     * An edge's identity: axis plus three coordinates, each biased into a 10-bit field.
     */
    static long key(int axis, int o1, int o2, int o3) {
        // The axis sits from bit 30 up, above three 10-bit fields; a coordinate of -1 is stored as
        // 255.
        return ((long) axis << 30)
               | ((long) (o1 + BIAS) << 20)
               | ((long) (o2 + BIAS) << 10)
               | (long) (o3 + BIAS);
    }

    /**
     * The sort that groups runs by axis, then line, then position.
     */
    private static long lineOrder(long edge) {

        int axis = (int) (edge >>> 30);
        int o1 = (int) ((edge >>> 20) & 1023);
        int o2 = (int) ((edge >>> 10) & 1023);
        int o3 = (int) (edge & 1023);
        // The two coordinates fixed along the edge move to the high fields and the one along the
        // axis to the low 10 bits, all still biased.
        int line_hi = axis == 0 ? o2 : o1;
        int line_lo = axis == 2 ? o2 : o3;
        int along = axis == 0 ? o1 : (axis == 1 ? o2 : o3);
        return ((long) axis << 30) | ((long) line_hi << 20) | ((long) line_lo << 10) | (long) along;
    }

    /**
     * A minimal open-addressed int set, so the pass needs no boxed hash set.
     */
    static final class IntSet {

        private int[] slots;

        private int count;

        /**
         * Table size is the smallest power of two at least twice expected, never under 16:
         * expected 20 gives 64.
         */
        IntSet(int expected) {
            int size = 16;
            while (size < expected * 2) {
                size <<= 1;
            }
            slots = new int[size];
        }

        /**
         * @return {@code true} when the key was not present
         */
        boolean add(int key) {

            // Before passing half full, the table doubles and every key is re-added, with count
            // restarting from zero.
            if ((count + 1) * 2 > slots.length) {
                int[] previous = slots;
                slots = new int[previous.length * 2];
                count = 0;
                for (int old : previous) {
                    if (old != 0) {
                        add(old);
                    }
                }
            }
            int mask = slots.length - 1;
            int slot = mix(key) & mask;
            while (true) {
                // Zero marks an empty slot.
                if (slots[slot] == 0) {
                    slots[slot] = key;
                    count++;
                    return true;
                }
                if (slots[slot] == key) {
                    return false;
                }
                slot = (slot + 1) & mask;
            }
        }

        boolean contains(int key) {

            int mask = slots.length - 1;
            int slot = mix(key) & mask;
            while (true) {
                // The search ends at the first empty slot; the half-full limit guarantees one
                // exists.
                if (slots[slot] == 0) {
                    return false;
                }
                if (slots[slot] == key) {
                    return true;
                }
                slot = (slot + 1) & mask;
            }
        }

        private static int mix(int key) {
            int h = key * 0x9E3779B1;
            return h ^ (h >>> 15);
        }
    }

    /**
     * The 64-bit counterpart, for edge keys.
     */
    static final class LongSet {

        private long[] slots;

        private int count;

        LongSet(int expected) {
            int size = 16;
            while (size < expected * 2) {
                size <<= 1;
            }
            slots = new long[size];
        }

        int size() {
            return count;
        }

        /**
         * Keys already present are ignored, which is how edges shared between blocks collapse.
         */
        void add(long key) {

            if ((count + 1) * 2 > slots.length) {
                long[] previous = slots;
                slots = new long[previous.length * 2];
                count = 0;
                for (long old : previous) {
                    if (old != 0L) {
                        add(old);
                    }
                }
            }
            int mask = slots.length - 1;
            int slot = mix(key) & mask;
            while (true) {
                if (slots[slot] == 0L) {
                    slots[slot] = key;
                    count++;
                    return;
                }
                if (slots[slot] == key) {
                    return;
                }
                slot = (slot + 1) & mask;
            }
        }

        /**
         * Keys come out in table order, not insertion order.
         */
        long[] values() {
            long[] out = new long[count];
            int filled = 0;
            for (long key : slots) {
                if (key != 0L) {
                    out[filled++] = key;
                }
            }
            return out;
        }

        /**
         * A 64-bit multiply, then the high bits are folded down before truncating to int.
         */
        private static int mix(long key) {
            key *= 0x9E3779B97F4A7C15L;
            return (int) (key ^ (key >>> 29));
        }
    }
}
