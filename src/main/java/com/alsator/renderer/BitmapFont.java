/*
 * Rasterises text into a NativeImage by writing single pixels from a fixed table of 5x7 glyphs
 * that the static initialiser fills once through g. drawChar is the integer-scale primitive, and
 * drawString moves a cursor by drawChar's return value. drawCentered and drawRight size the text
 * with measureString first and then hand it to drawString. drawScaled reads the same table at
 * fractional scales with its own rounding and does not call drawChar. Every drawing path maps
 * characters outside the table to the '?' glyph and clips to the image bounds, so no call writes
 * outside the image.
 */
package com.alsator.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Hand-authored 5x7 pixel bitmap font.
 *
 * <p>Each glyph is 7 rows of 5 pixels, listed top to bottom. Each row is packed
 * into one byte whose bits 4..0 are the columns left to right (bit 4 = leftmost
 * column). Bits above index 4 are unused. Glyph {@code i} covers ASCII
 * {@code (32 + i)}.
 *
 * <p>{@link #drawChar} rasterises one character into a {@link NativeImage} at a
 * pixel position, setting the glyph's lit pixels to the requested colour at an
 * integer {@code scale}.
 */
@OnlyIn(Dist.CLIENT)
public final class BitmapFont {

    /** Glyph width in source pixels (before scaling). */
    public static final int CHAR_WIDTH = 5;
    /** Glyph height in source pixels (before scaling). */
    public static final int CHAR_HEIGHT = 7;
    /** Gap between adjacent glyph cells, in source pixels. */
    public static final int CHAR_SPACING = 1;
    /** Vertical gap between successive text lines, in source pixels. */
    public static final int LINE_SPACING = 2;
    /** Advance of one character cell (glyph + trailing gap), source pixels. */
    public static final int CELL_WIDTH = CHAR_WIDTH + 1;
    /** Advance of one text line (glyph + trailing gap), source pixels. */
    public static final int CELL_HEIGHT = CHAR_HEIGHT + LINE_SPACING;

    /**
     * Only static members are used; the private constructor prevents instances.
     */
    private BitmapFont() {}

    /**
     * There are 95 entries, one per printable ASCII code 32..126, and the static initialiser fills
     * every slot; lookups index this array with the character code minus 32.
     */
    private static final byte[][] GLYPHS = new byte[95][];

    private static void g(int idx, int r0, int r1, int r2, int r3, int r4, int r5, int r6) {
        // The int arguments are narrowed to bytes; the row values stay within 0..31, so only the
        // low five bits carry the pattern.
        GLYPHS[idx] = new byte[]{(byte) r0, (byte) r1, (byte) r2, (byte) r3, (byte) r4, (byte) r5, (byte) r6};
    }

    static {
        // 0x20-0x2F
        g(0, 0, 0, 0, 0, 0, 0, 0);             // space
        // Rows are listed top to bottom, and within a row value 16 lights the leftmost column and
        // 1 the rightmost.
        g(1, 4, 4, 4, 4, 4, 0, 4);             // !
        g(2, 10, 10, 10, 0, 0, 0, 0);          // "
        g(3, 10, 10, 31, 10, 31, 10, 10);      // #
        g(4, 4, 15, 20, 14, 5, 30, 4);         // $
        g(5, 24, 25, 2, 4, 8, 19, 3);          // %
        g(6, 12, 18, 20, 8, 21, 18, 13);       // &
        g(7, 4, 4, 8, 0, 0, 0, 0);             // '
        g(8, 2, 4, 8, 8, 8, 4, 2);             // (
        g(9, 8, 4, 2, 2, 2, 4, 8);             // )
        g(10, 0, 4, 21, 14, 21, 4, 0);         // *
        g(11, 0, 4, 4, 31, 4, 4, 0);           // +
        g(12, 0, 0, 0, 0, 0, 4, 8);            // ,
        g(13, 0, 0, 0, 31, 0, 0, 0);           // -
        g(14, 0, 0, 0, 0, 0, 0, 4);            // .
        g(15, 1, 1, 2, 4, 8, 16, 16);          // /
        // 0x30-0x39 digits
        g(16, 14, 17, 19, 21, 25, 17, 14);     // 0
        // The index is the character code minus 32, so '1' (code 49) lands at 17 and 'A' (code 65)
        // at 33.
        g(17, 4, 12, 4, 4, 4, 4, 14);          // 1
        g(18, 14, 17, 1, 2, 4, 8, 31);         // 2
        g(19, 14, 17, 1, 6, 1, 17, 14);        // 3
        g(20, 2, 6, 10, 18, 31, 2, 2);         // 4
        g(21, 31, 16, 30, 1, 1, 17, 14);       // 5
        g(22, 6, 8, 16, 30, 17, 17, 14);       // 6
        g(23, 31, 1, 2, 4, 8, 8, 8);           // 7
        g(24, 14, 17, 17, 14, 17, 17, 14);     // 8
        g(25, 14, 17, 17, 15, 1, 2, 12);       // 9
        // 0x3A-0x40
        g(26, 0, 0, 4, 0, 4, 0, 0);            // :
        g(27, 0, 0, 4, 0, 4, 4, 8);            // ;
        g(28, 2, 4, 8, 16, 8, 4, 2);           // <
        g(29, 0, 0, 31, 0, 31, 0, 0);          // =
        g(30, 8, 4, 2, 1, 2, 4, 8);            // >
        g(31, 14, 17, 1, 2, 4, 0, 4);          // ?
        g(32, 14, 17, 23, 21, 23, 16, 14);     // @
        // 0x41-0x5A A-Z
        g(33, 14, 17, 17, 31, 17, 17, 17);     // A
        g(34, 30, 17, 17, 30, 17, 17, 30);     // B
        g(35, 14, 17, 16, 16, 16, 17, 14);     // C
        g(36, 28, 18, 17, 17, 17, 18, 28);     // D
        g(37, 31, 16, 16, 30, 16, 16, 31);     // E
        g(38, 31, 16, 16, 30, 16, 16, 16);     // F
        g(39, 14, 17, 16, 23, 17, 17, 15);     // G
        g(40, 17, 17, 17, 31, 17, 17, 17);     // H
        g(41, 14, 4, 4, 4, 4, 4, 14);          // I
        g(42, 7, 2, 2, 2, 2, 18, 12);          // J
        g(43, 17, 18, 20, 24, 20, 18, 17);     // K
        g(44, 16, 16, 16, 16, 16, 16, 31);     // L
        g(45, 17, 27, 21, 21, 17, 17, 17);     // M
        g(46, 17, 25, 21, 19, 17, 17, 17);     // N
        g(47, 14, 17, 17, 17, 17, 17, 14);     // O
        g(48, 30, 17, 17, 30, 16, 16, 16);     // P
        g(49, 14, 17, 17, 17, 21, 18, 13);     // Q
        g(50, 30, 17, 17, 30, 20, 18, 17);     // R
        g(51, 14, 17, 16, 14, 1, 17, 14);      // S
        g(52, 31, 4, 4, 4, 4, 4, 4);           // T
        g(53, 17, 17, 17, 17, 17, 17, 14);     // U
        g(54, 17, 17, 17, 17, 10, 10, 4);      // V
        g(55, 17, 17, 17, 21, 21, 21, 10);     // W
        g(56, 17, 17, 10, 4, 10, 17, 17);      // X
        g(57, 17, 17, 10, 4, 4, 4, 4);         // Y
        g(58, 31, 1, 2, 4, 8, 16, 31);         // Z
        // 0x5B-0x60
        g(59, 14, 8, 8, 8, 8, 8, 14);          // [
        g(60, 16, 16, 8, 4, 2, 1, 1);          // backslash
        g(61, 14, 2, 2, 2, 2, 2, 14);          // ]
        g(62, 4, 10, 17, 0, 0, 0, 0);          // ^
        g(63, 0, 0, 0, 0, 0, 0, 31);           // _
        g(64, 8, 4, 2, 0, 0, 0, 0);            // `
        // 0x61-0x7A a-z
        g(65, 0, 0, 14, 1, 15, 17, 15);        // a
        g(66, 16, 16, 30, 17, 17, 17, 30);     // b
        g(67, 0, 0, 14, 17, 16, 17, 14);       // c
        g(68, 1, 1, 15, 17, 17, 17, 15);       // d
        g(69, 0, 0, 14, 17, 31, 16, 14);       // e
        g(70, 6, 9, 8, 28, 8, 8, 8);           // f
        g(71, 0, 0, 15, 17, 15, 1, 14);        // g
        g(72, 16, 16, 22, 25, 17, 17, 17);     // h
        g(73, 4, 0, 12, 4, 4, 4, 14);          // i
        g(74, 2, 0, 6, 2, 2, 18, 12);          // j
        g(75, 16, 16, 18, 20, 24, 20, 18);     // k
        g(76, 12, 4, 4, 4, 4, 4, 14);          // l
        g(77, 0, 0, 26, 21, 21, 17, 17);       // m
        g(78, 0, 0, 22, 25, 17, 17, 17);       // n
        g(79, 0, 0, 14, 17, 17, 17, 14);       // o
        g(80, 0, 0, 30, 17, 30, 16, 16);       // p
        g(81, 0, 0, 15, 17, 15, 1, 1);         // q
        g(82, 0, 0, 22, 25, 16, 16, 16);       // r
        g(83, 0, 0, 14, 16, 14, 1, 30);        // s
        g(84, 8, 8, 28, 8, 8, 9, 6);           // t
        g(85, 0, 0, 17, 17, 17, 19, 13);       // u
        g(86, 0, 0, 17, 17, 17, 10, 4);        // v
        g(87, 0, 0, 17, 17, 21, 21, 10);       // w
        g(88, 0, 0, 17, 10, 4, 10, 17);        // x
        g(89, 0, 0, 17, 17, 15, 1, 14);        // y
        g(90, 0, 0, 31, 2, 4, 8, 31);          // z
        // 0x7B-0x7E
        g(91, 2, 4, 4, 8, 4, 4, 2);            // {
        g(92, 4, 4, 4, 4, 4, 4, 4);            // |
        g(93, 8, 4, 4, 2, 4, 4, 8);            // }
        g(94, 0, 8, 21, 2, 0, 0, 0);           // ~
    }

    /**
     * Converts a packed {@code 0xAARRGGBB} colour to the ABGR pixel format
     * {@link NativeImage#setPixelRGBA} expects, swapping the red and blue bytes.
     */
    public static int argbToAbgr(int argb) {
        // Each channel is isolated with a shift and an 8-bit mask; for example 0x80112233 gives a
        // = 0x80, r = 0x11, g = 0x22, b = 0x33, and the result is 0x80332211 because red and blue
        // trade places.
        int a = (argb >> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /** Whether the glyph for {@code c} lights the dot at column 0..4 and row 0..6, with the same '?' fallback. */
    public static boolean lit(char c, int col, int row) {
        int idx = c - 32;
        if (idx < 0 || idx >= GLYPHS.length || GLYPHS[idx] == null) {
            idx = 31;
        }
        return col >= 0 && col < CHAR_WIDTH && row >= 0 && row < CHAR_HEIGHT
                && (GLYPHS[idx][row] & (1 << (4 - col))) != 0;
    }

    /**
     * Rasterise a single character into {@code image} at pixel position {@code (x, y)},
     * drawing the {@link #CHAR_WIDTH}x{@link #CHAR_HEIGHT} glyph
     * {@code scale} times larger (the glyph's lit pixels become
     * {@code scale}x{@code scale} blocks). Unsupported characters fall back to
     * the {@code '?'} glyph. Lit pixels are overwritten; unlit pixels are left
     * untouched, as are pixels outside the image.
     *
     * @return the horizontal advance (in pixels) to move the cursor.
     */
    public static int drawChar(NativeImage image, char c, int x, int y, int argb, int scale) {
        // A char is unsigned, so codes below 32 give a negative index and codes above 126 give 95
        // or more; both fall back to index 31, which is '?' (code 63).
        int idx = c - 32;
        if (idx < 0 || idx >= GLYPHS.length || GLYPHS[idx] == null) {
            idx = 31; // fallback to the '?' glyph
        }
        // The colour is converted once per glyph rather than once per pixel.
        int pixel = argbToAbgr(argb);
        byte[] bits = GLYPHS[idx];
        int w = image.getWidth(), h = image.getHeight();
        for (int row = 0; row < CHAR_HEIGHT; row++) {
            // Masking with 0x1F keeps only the five column bits and drops the sign extension of
            // the byte.
            int rowBits = bits[row] & 0x1F;
            for (int col = 0; col < CHAR_WIDTH; col++) {
                // Column 0 tests bit 4 and column 4 tests bit 0, which matches the left-to-right
                // packing.
                if ((rowBits & (1 << (4 - col))) != 0) {
                    // Each lit source pixel becomes a scale-by-scale block whose top-left corner
                    // is (x + col*scale, y + row*scale); a scale of zero or less draws nothing.
                    for (int sy = 0; sy < scale; sy++) {
                        for (int sx = 0; sx < scale; sx++) {
                            int px = x + col * scale + sx;
                            int py = y + row * scale + sy;
                            // Clipping each pixel lets a glyph start beyond the image edge or hang
                            // partly outside it.
                            if (px >= 0 && px < w && py >= 0 && py < h) {
                                image.setPixelRGBA(px, py, pixel);
                            }
                        }
                    }
                }
            }
        }
        // The advance includes the one-pixel gap, so at scale 2 it is 12 pixels, whichever glyph
        // was drawn.
        return (CHAR_WIDTH + CHAR_SPACING) * scale;
    }

    /**
     * Rasterise a string left-to-right starting at the given position. Returns the
     * total horizontal advance consumed.
     */
    public static int drawString(NativeImage image, String text, int x, int y, int argb, int scale) {
        int cursor = x;
        for (int i = 0; i < text.length(); i++) {
            // Each glyph is placed at the cursor the previous glyph left, so characters sit
            // CELL_WIDTH*scale apart.
            cursor += drawChar(image, text.charAt(i), cursor, y, argb, scale);
        }
        // The total includes the gap after the last character, so two characters at scale 1 give
        // 12 here while measureString reports 11.
        return cursor - x;
    }

    /**
     * Rasterise a string centred within a cell of the given {@code width} whose
     * left edge is at {@code x}.
     */
    public static void drawCentered(NativeImage image, String text, int x, int y, int width, int color, int scale) {
        // Centring uses the measured width without the trailing gap.
        int advance = measureString(text, scale);
        // Integer division truncates the offset: a width of 20 and an advance of 11 put the text 4
        // pixels in. Text wider than the cell gives a negative offset, starts left of x and is
        // clipped at the image edge.
        drawString(image, text, x + (width - advance) / 2, y, color, scale);
    }

    /**
     * Rasterise a string right-aligned so it ends at {@code x - 1} (i.e. occupies
     * columns {@code x - advance .. x - 1}).
     */
    public static void drawRight(NativeImage image, String text, int x, int y, int color, int scale) {
        int advance = measureString(text, scale);
        // Starting at x minus the gapless width puts the last glyph's right column at x - 1,
        // because the trailing gap is never drawn.
        drawString(image, text, x - advance, y, color, scale);
    }

    /** Width in pixels of a string at the given integer {@code scale}, without the trailing gap. */
    public static int measureString(String text, int scale) {
        // Empty text returns 0 rather than the -scale the formula below would give.
        if (text.isEmpty()) return 0;
        // The width is n cells of CELL_WIDTH*scale minus one trailing gap, so "AB" at scale 2 is
        // 2*6*2 - 2 = 22.
        return text.length() * CELL_WIDTH * scale - CHAR_SPACING * scale;
    }

    /** Width in pixels of a string at 1:1 scale, without the trailing gap. */
    public static float measurePixels(String text) {
        // This is the same formula as measureString at scale 1, returned as a float; "AB" gives
        // 11.0.
        return text.isEmpty() ? 0.0f : text.length() * CELL_WIDTH - CHAR_SPACING;
    }

    /**
     * Draw {@code text} into {@code image} at a fractional, scaled size. Each lit source
     * pixel is filled from its rounded start boundary to its rounded end boundary in both
     * axes (at least one pixel each), so adjacent source pixels meet without gaps.
     *
     * @param sx horizontal scale ({@code 1.0} = one image pixel per source pixel)
     * @param sy vertical scale ({@code 1.0} = one image pixel per source pixel)
     */
    public static void drawScaled(NativeImage image, String text, float x, float y, int argb, float sx, float sy) {
        // Unlike the integer-scale methods, this one accepts null text; null, empty text and
        // non-positive scales all return before anything is drawn.
        if (text == null || text.isEmpty() || sx <= 0.0f || sy <= 0.0f) return;
        int pixel = argbToAbgr(argb);
        int w = image.getWidth(), h = image.getHeight();
        for (int i = 0; i < text.length(); i++) {
            int idx = text.charAt(i) - 32;
            if (idx < 0 || idx >= GLYPHS.length || GLYPHS[idx] == null) {
                idx = 31; // fallback to the '?' glyph
            }
            byte[] bits = GLYPHS[idx];
            // Each character's origin moves by a whole cell (glyph plus gap) times sx and stays a
            // float, so rounding happens only at pixel boundaries.
            float originX = x + i * CELL_WIDTH * sx;
            for (int row = 0; row < CHAR_HEIGHT; row++) {
                int rowBits = bits[row] & 0x1F;
                // Blank rows are skipped before any rounding work is done.
                if (rowBits == 0) continue;
                // Row boundaries are rounded one by one, so neighbouring rows share an edge: with
                // y = 0 and sy = 1.5, row 0 covers pixels 0..1 and row 1 covers pixel 2 (from
                // round(1.5) = 2 to round(3.0) = 3).
                int py0 = Math.round(y + row * sy);
                // Math.max guarantees at least one pixel, so at sy = 0.4 rows 0 and 1 both land on
                // pixel 0 and neither disappears.
                int py1 = Math.max(py0 + 1, Math.round(y + (row + 1) * sy));
                for (int col = 0; col < CHAR_WIDTH; col++) {
                    if ((rowBits & (1 << (4 - col))) == 0) continue;
                    int px0 = Math.round(originX + col * sx);
                    // Columns use the same rounding and the same one-pixel minimum in the
                    // horizontal direction.
                    int px1 = Math.max(px0 + 1, Math.round(originX + (col + 1) * sx));
                    // Clamping the loop bounds to 0..w and 0..h clips the block to the image
                    // without a test on each pixel.
                    for (int py = Math.max(0, py0); py < Math.min(h, py1); py++) {
                        for (int px = Math.max(0, px0); px < Math.min(w, px1); px++) {
                            image.setPixelRGBA(px, py, pixel);
                        }
                    }
                }
            }
        }
    }

    /** Rendered height in pixels of one line of text at the given scale. */
    public static int textHeight(int scale) {
        // This excludes LINE_SPACING; CELL_HEIGHT is the line advance with the spacing included.
        return CHAR_HEIGHT * scale;
    }

    /**
     * Returns a copy of the row-packed glyph bits for {@code c} (7 bytes,
     * bits 4..0 left-to-right). Unsupported characters return the {@code '?'}
     * glyph.
     */
    public static byte[] glyphRows(char c) {
        int idx = c - 32;
        if (idx < 0 || idx >= GLYPHS.length || GLYPHS[idx] == null) idx = 31;
        // The clone stops callers from changing the shared glyph table through the returned array.
        return GLYPHS[idx].clone();
    }
}
