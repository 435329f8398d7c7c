/*
 * Works out where slot cells sit on the fixed 224 by 192 glass. Up to 54 slots form a centred grid
 * of at most nine columns; more switch to a fixed 4 by 4 page of wider tiles starting at x 3. The
 * Layout record maps a slot index to its cell position and gives the grid's bottom edge and width.
 */
package com.alsator.inventory.core;

/** Pure slot-grid geometry for the sight glass. */
public final class SightGlassLayout {
    public static final int GLASS_W = 224;
    public static final int GLASS_H = 192;
    public static final int TOP = 20;
    /** Grid ceiling (6x9); beyond it the tile layout takes over. */
    public static final int MAX_GRID_SLOTS = 54;
    /** The full foot fits only when at least this much room is left below the grid. */
    public static final int FULL_FOOT = 90;
    public static final int TILE_COLS = 4;
    public static final int TILE_ROWS = 4;
    public static final int TILE_W = 53;
    public static final int TILE_H = 22;

    public enum Kind { GRID, TILES }

    public record Layout(Kind kind, int cols, int rows, int cellW, int cellH, int gap,
                         int x0, int y0, int shown, boolean compactFoot) {
        public int cellX(int i) {
            return x0 + (i % cols) * (cellW + gap);
        }

        public int cellY(int i) {
            return y0 + (i / cols) * (cellH + gap);
        }

        public int bottom() {
            return y0 + rows * (cellH + gap) - gap;
        }

        public int width() {
            return cols * cellW + (cols - 1) * gap;
        }
    }

    public static Layout forSlots(int count) {
        // A zero or negative count still lays out one cell.
        int slots = Math.max(1, count);
        if (slots > MAX_GRID_SLOTS) {
            return new Layout(Kind.TILES, TILE_COLS, TILE_ROWS, TILE_W, TILE_H, 2,
                    3, TOP, TILE_COLS * TILE_ROWS, false);
        }
        // Five slots stay on one row and nine form a 3 by 3 square; other counts fill rows up to
        // nine across.
        int cols = slots == 5 ? 5 : slots == 9 ? 3 : Math.min(9, slots);
        int rows = (slots + cols - 1) / cols;
        int cell = rows <= 3 ? 22 : 20;
        int gap = 2;
        // Example: 27 slots give 9 columns of 22-pixel cells, 214 wide, so x0 = (224 - 214) / 2 =
        // 5.
        int x0 = (GLASS_W - (cols * cell + (cols - 1) * gap)) / 2;
        // held is the grid's bottom edge; 3 rows give 20 + 72 - 2 = 90, leaving 192 - 97 = 95
        // below, so the full foot fits.
        int held = TOP + rows * (cell + gap) - gap;
        return new Layout(Kind.GRID, cols, rows, cell, cell, gap, x0, TOP, slots,
                GLASS_H - (held + 7) < FULL_FOOT);
    }
}
