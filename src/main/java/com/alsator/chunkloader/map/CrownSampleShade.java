/*
 * Maps blocks within a chunk to an 8 by 8 grid of 2-block cells, and picks the block each cell
 * samples. It also turns water depth or land erosion into LOW, NORMAL or HIGH, with a checkerboard
 * dither. pack folds a level and a dither into one lookup byte.
 */
package com.alsator.chunkloader.map;

/**
 * The terrain image's sampling: which cell of the 8x8-per-chunk field a block falls in, which
 * block a cell reads, and how depth or land becomes one of three levels, dithered by position.
 * Pure arithmetic.
 */
public final class CrownSampleShade {

    // ---- the field ----------------------------------------------------------------------------

    /** Blocks per field cell, each axis. */
    public static final int STEP = 2;

    /** Cells per chunk side. */
    public static final int SIDE = 8;

    public static final int PER_CHUNK = SIDE * SIDE;

    public static int index(int x, int z) {
        // x and z are block offsets 0 to 15 inside the chunk. For example, x 5 and z 3 give row 1,
        // column 2, which is cell 10.
        return (z / STEP) * SIDE + x / STEP;
    }

    /**
     * The block offset within the chunk that a cell reads.
     */
    public static int readAt(int cell) {
        // A cell samples the second of its two blocks, so cell 3 reads offset 7.
        return cell * STEP + STEP / 2;
    }

    // ---- levels and their dither --------------------------------------------------------------

    public static final int LOW = 0, NORMAL = 1, HIGH = 2;

    /** Water depth is clamped to this many blocks. */
    public static final int MAX_DEPTH = 12;

    /**
     * One cell's water depth as a level: the clamped depth in tenths plus a 0.2 checkerboard
     * dither on x+z parity. Below 0.5 reads HIGH, above 0.9 reads LOW, between NORMAL.
     */
    public static int water(int depth, int x, int z) {
        // Depth 4 on an even square gives 0.4, which is HIGH. On an odd square it gives 0.6, which
        // is NORMAL. Depth 8 on an odd square gives 1.0, which is LOW.
        double level = Math.min(MAX_DEPTH, Math.max(0, depth)) * (1.0 / 10) + (((x + z) & 1) * 0.2);
        return level < 0.5 ? HIGH : level > 0.9 ? LOW : NORMAL;
    }

    /**
     * Land level: HIGH when eroded outweighs depositional, LOW when it is less, NORMAL when equal.
     */
    public static int land(int eroded, int depositional) {
        return eroded > depositional ? HIGH : eroded < depositional ? LOW : NORMAL;
    }

    /** The byte the LUT is addressed by: the level above a two-bit dither; 0 for no level. */
    public static byte pack(int level, int dither) {
        // LOW is 0, so it packs to 0 just like no level. HIGH with dither 3 packs to 11.
        return level <= 0 ? 0 : (byte) ((level << 2) | (dither & 3));
    }

}
