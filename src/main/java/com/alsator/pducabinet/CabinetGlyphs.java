/*
 * Holds the bitmap face that CabinetSurface draws text with. ADVANCE gives each character's
 * horizontal step and ROWS its pixel pattern, both indexed by character code minus 32. width sums
 * the same steps, so callers can right-align or centre a string before drawing it. The two tables
 * must stay in step: one ADVANCE entry and eight ROWS entries per character.
 */
package com.alsator.pducabinet;

/**
 * An 8x8 bitmap font and its advance widths for printable ASCII, indexed from the space character.
 */
public final class CabinetGlyphs {
    private CabinetGlyphs() {}

    /**
     * 95 entries, one for each code from 32 to 126, in unscaled pixels. CabinetSurface.text
     * multiplies the entry by its scale, so a glyph can step less than its eight-pixel cell, and
     * any character outside the range uses entry 31.
     */
    public static final int[] ADVANCE = {4, 2, 4, 6, 6, 6, 6, 2, 4, 4, 4, 6, 2, 6, 2, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 2, 5, 6, 5, 6,
            7, 6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 4, 6, 6, 3, 6, 6, 6,
            6, 6, 5, 6, 6, 2, 6, 5, 3, 6, 6, 6, 6, 6, 6, 6, 4, 6, 6, 6, 6, 6, 6, 4, 2, 4, 7};

    /**
     * Eight ints per glyph: glyph g occupies indices 8g to 8g+7, from the top row to the bottom.
     * Bit n of a row, counted from the least significant, lights column n, so column 0 is the
     * glyph's left edge and only the low eight bits are ever read.
     */
    public static final int[] ROWS = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 1, 0, 5, 5, 0, 0, 0, 0, 0, 0, 10, 10, 31, 10, 31, 10, 10, 0,
            4, 30, 1, 14, 16, 15, 4, 0, 17, 9, 8, 4, 2, 18, 17, 0, 4, 10, 4, 22, 13, 9, 22, 0, 1, 1,
            0, 0, 0, 0, 0, 0, 4, 2, 1, 1, 1, 2, 4, 0, 1, 2, 4, 4, 4, 2, 1, 0, 5, 2, 5, 0, 0, 0, 0, 0,
            0, 4, 4, 31, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 31, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 1, 0, 16, 8, 8, 4, 2, 2, 1, 0, 14, 17, 25, 21, 19, 17, 14, 0, 4, 6, 4, 4, 4, 4, 31, 0,
            14, 17, 16, 12, 2, 17, 31, 0, 14, 17, 16, 12, 16, 17, 14, 0, 24, 20, 18, 17, 31, 16, 16, 0, 31, 1,
            15, 16, 16, 17, 14, 0, 12, 2, 1, 15, 17, 17, 14, 0, 31, 17, 16, 8, 4, 4, 4, 0, 14, 17, 17, 14,
            17, 17, 14, 0, 14, 17, 17, 30, 16, 8, 6, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1,
            8, 4, 2, 1, 2, 4, 8, 0, 0, 0, 31, 0, 0, 31, 0, 0, 1, 2, 4, 8, 4, 2, 1, 0, 14, 17, 16, 8, 4, 0,
            4, 0, 0, 30, 33, 45, 37, 61, 1, 30, 14, 17, 31, 17, 17, 17, 17, 0, 15, 17, 15, 17, 17, 17, 15, 0,
            14, 17, 1, 1, 1, 17, 14, 0, 15, 17, 17, 17, 17, 17, 15, 0, 31, 1, 7, 1, 1, 1, 31, 0, 31, 1, 7, 1, 1, 1, 1, 0, 30, 1, 25, 17, 17,
            17, 14, 0, 17, 17, 31, 17, 17, 17, 17, 0, 7, 2, 2, 2, 2, 2, 7, 0, 16, 16, 16, 16, 16, 17, 14, 0,
            17, 9, 7, 9, 17, 17, 17, 0, 1, 1, 1, 1, 1, 1, 31, 0, 17, 27, 21, 17, 17, 17, 17, 0, 17, 19, 21, 25, 17, 17, 17, 0,
            14, 17, 17, 17, 17, 17, 14, 0, 15, 17, 15, 1, 1, 1, 1, 0, 14, 17, 17, 17, 17, 9, 22, 0, 15, 17,
            15, 17, 17, 17, 17, 0, 30, 1, 14, 16, 16, 17, 14, 0, 31, 4, 4, 4, 4, 4, 4, 0, 17, 17, 17, 17,
            17, 17, 14, 0, 17, 17, 17, 17, 10, 10, 4, 0, 17, 17, 17, 17, 21, 27, 17, 0, 17, 10, 4, 10,
            17, 17, 17, 0, 17, 10, 4, 4, 4, 4, 4, 0, 31, 16, 8, 4, 2, 1, 31, 0, 7, 1, 1, 1, 1, 1, 7, 0,
            1, 2, 2, 4, 8, 8, 16, 0, 7, 4, 4, 4, 4, 4, 7, 0, 4, 10, 17, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 31, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 14, 16, 30, 17, 30, 0, 1, 1,
            13, 19, 17, 17, 15, 0, 0, 0, 14, 17, 1, 17, 14, 0, 16, 16, 22, 25, 17, 17, 30, 0, 0, 0,
            14, 17, 31, 1, 30, 0, 12, 2, 15, 2, 2, 2, 2, 0, 0, 0, 30, 17, 17, 30, 16, 15, 1, 1,
            13, 19, 17, 17, 17, 0, 1, 0, 1, 1, 1, 1, 1, 0, 16, 0, 16, 16, 16, 17, 17, 14, 1, 1,
            9, 5, 3, 5, 9, 0, 1, 1, 1, 1, 1, 1, 2, 0, 0, 0, 11, 21, 21, 17, 17, 0, 0, 0,
            15, 17, 17, 17, 17, 0, 0, 0, 14, 17, 17, 17, 14, 0, 0, 0, 13, 19, 17, 15, 1, 1, 0, 0,
            22, 25, 17, 30, 16, 16, 0, 0, 13, 19, 1, 1, 1, 0, 0, 0, 30, 1, 14, 16, 15, 0, 2, 2,
            7, 2, 2, 2, 4, 0, 0, 0, 17, 17, 17, 17, 30, 0, 0, 0, 17, 17, 17, 10, 4, 0, 0, 0,
            17, 17, 21, 21, 30, 0, 0, 0, 17, 10, 4, 10, 17, 0, 0, 0, 17, 17, 17, 30, 16, 15, 0, 0,
            31, 8, 4, 2, 31, 0, 4, 2, 2, 1, 2, 2, 4, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2, 2, 4,
            2, 2, 1, 0, 38, 25, 0, 0, 0, 0, 0, 0};

    /** Width of {@code s} in the bitmap face, one scale. */
    public static int width(String s) {
        int width = 0;
        // Characters outside 32 to 126 count 6, which matches ADVANCE[31], the glyph
        // CabinetSurface.text draws in their place, so measured and drawn widths agree. For
        // example, "A1" gives ADVANCE[33] + ADVANCE[17] = 6 + 6 = 12.
        for (char c : s.toCharArray()) width += c >= 32 && c < 127 ? ADVANCE[c - 32] : 6;
        return width;
    }
}
