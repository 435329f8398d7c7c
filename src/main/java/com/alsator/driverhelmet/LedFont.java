package com.alsator.driverhelmet;

import com.alsator.renderer.BitmapFont;

/** The 5x7 dot-matrix font of the driver helmet HUD and the drive pages, on the bitmap font's glyphs. */
public final class LedFont {

    private LedFont() {
    }

    public static boolean lit(char c, int col, int row) {
        return BitmapFont.lit(c, col, row);
    }

    /**
     * Drawn width of {@code text} with dots of {@code dot} px, {@code gap} px between dots and
     * {@code track} dots of extra space between characters, as the HUD's led() lays it out.
     */
    public static int width(String text, int dot, int gap, int track) {
        int n = text.length();
        if (n == 0) {
            return 0;
        }
        int glyph = 5 * (dot + gap) - gap;
        return n * glyph + (n - 1) * track * dot;
    }
}
