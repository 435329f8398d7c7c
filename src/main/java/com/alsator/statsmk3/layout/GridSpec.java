/*
 * Converts a screen's size in blocks into the cell grid that layouts and presets use, with four
 * cells per block on each axis. The column, row and tile caps defined here are read by the other
 * layout code.
 */
package com.alsator.statsmk3.layout;

/**
 * The shared cell grid used by layouts and presets.
 *
 * <p>Both axes follow the screen's block span: <b>4 cells per block</b>. Caps: widest 32 cells,
 * deepest 24 cells.
 */
public final class GridSpec {

    /** Cells per block, on both axes. */
    public static final int CELLS_PER_BLOCK = 4;

    public static final int MAX_COLS = 32;
    public static final int MAX_ROWS = 24;

    /** The most tiles a single layout can hold. */
    public static final int MAX_TILES = 32;

    private GridSpec() {}

    /** Columns for a screen {@code blocks} blocks wide: 4 cells per block, clamped to 4..32. */
    public static int colsFor(int blocks) {
        // Block counts below one count as one, so a width of 0 or less still gives 4 columns. A
        // width of 9 blocks would give 36 columns, which is clamped to 32.
        return clamp(Math.max(1, blocks) * CELLS_PER_BLOCK, 4, MAX_COLS);
    }

    /** Rows for a screen {@code blocks} blocks high: 4 cells per block, clamped to 4..24. */
    public static int rowsFor(int blocks) {
        return clamp(Math.max(1, blocks) * CELLS_PER_BLOCK, 4, MAX_ROWS);
    }

    /** Default console span in blocks (5×4). */
    public static int consoleCols() {
        return 5;
    }

    public static int consoleRows() {
        return 4;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
}
