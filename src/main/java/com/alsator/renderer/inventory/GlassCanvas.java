/*
 * Keeps a fixed-size ARGB pixel array that painters write into with clipped pixel, rectangle and
 * 5x7 bitmap text operations. Anything that falls outside the canvas is dropped without error.
 * put, fill and text replace pixels outright, alpha included, while blend composites through the
 * static over. The text helpers place their text using the static width measurement, and blank
 * reads alpha back to test a band for emptiness.
 */
package com.alsator.renderer.inventory;

import com.alsator.renderer.BitmapFont;

/**
 * A small mutable ARGB pixel buffer the faces are painted into.
 *
 * Pixels are packed 0xAARRGGBB, row-major.
 */
public final class GlassCanvas {
    public final int width;
    public final int height;
    /**
     * Row-major with length width*height, so a pixel is at y*width+x. It is public so callers can
     * pass the raw buffer on, as LampPainter does with MipChain.pad.
     */
    public final int[] px;

    public GlassCanvas(int width, int height) {
        this.width = width;
        this.height = height;
        this.px = new int[width * height];
    }

    /** The colour at a pixel, transparent outside the canvas. */
    public int get(int x, int y) {
        return x < 0 || y < 0 || x >= width || y >= height ? 0 : px[y * width + x];
    }

    /** A pixel, replaced outright. */
    public void put(int x, int y, int colour) {
        // Out-of-range writes are dropped rather than thrown, so text and glow can draw glyphs
        // partly off the canvas without checks of their own.
        if (x >= 0 && y >= 0 && x < width && y < height) px[y * width + x] = colour;
    }

    /** A rectangle, replaced outright. */
    public void fill(int x0, int y0, int x1, int y1, int colour) {
        // Bounds are half-open, covering x0..x1-1 and y0..y1-1, and are clipped to the canvas. A
        // rectangle with x1 <= x0, or one wholly outside, writes nothing.
        int xa = Math.max(0, x0);
        int ya = Math.max(0, y0);
        int xb = Math.min(width, x1);
        int yb = Math.min(height, y1);
        for (int y = ya; y < yb; y++) {
            int base = y * width;
            for (int x = xa; x < xb; x++) {
                px[base + x] = colour;
            }
        }
    }

    /** A rectangle, composited over what is already there. */
    public void blend(int x0, int y0, int x1, int y1, int colour) {
        int xa = Math.max(0, x0);
        int ya = Math.max(0, y0);
        int xb = Math.min(width, x1);
        int yb = Math.min(height, y1);
        for (int y = ya; y < yb; y++) {
            for (int x = xa; x < xb; x++) {
                px[y * width + x] = over(px[y * width + x], colour);
            }
        }
    }

    /**
     * Source-over compositing of one pixel - alpha composites as {@code sa + da*(1 - sa)}.
     */
    public static int over(int dst, int src) {
        // Colours are straight, not premultiplied, so the blended channel sums are divided by oa.
        // Example: white at alpha 128 over opaque black gives sf about 0.502 and oa 1, so red is
        // round(255*0.502) = 128 and alpha is 255.
        int sa = src >>> 24;
        if (sa == 255) return src;
        if (sa == 0) return dst;
        int da = dst >>> 24;
        float sf = sa / 255f;
        float df = da / 255f;
        float oa = sf + df * (1f - sf);
        if (oa <= 0f) return 0;
        int r = Math.round(((src >> 16 & 255) * sf + (dst >> 16 & 255) * df * (1f - sf)) / oa);
        int g = Math.round(((src >> 8 & 255) * sf + (dst >> 8 & 255) * df * (1f - sf)) / oa);
        int b = Math.round(((src & 255) * sf + (dst & 255) * df * (1f - sf)) / oa);
        return Math.round(oa * 255f) << 24 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    /** Pixel width of a string in the 5x7 canvas font at a scale, without the trailing gap. */
    public static int width(String text, int scale) {
        // Each glyph takes 5 columns plus a 1-column gap, times the scale, and the last gap is
        // dropped. For example, "ABC" at scale 2 measures (18 - 1) * 2 = 34.
        return text.isEmpty() ? 0 : (6 * text.length() - 1) * scale;
    }

    /** Text at the pen position, top-left anchored. Returns the advance. */
    public int text(String text, int x, int y, int colour, int scale) {
        int pen = x;
        for (int i = 0; i < text.length(); i++) {
            byte[] rows = BitmapFont.glyphRows(text.charAt(i));
            for (int row = 0; row < 7; row++) {
                int bits = rows[row] & 0x1F;
                for (int col = 0; col < 5; col++) {
                    // Bit 4 is the leftmost column, so col 0 tests 0x10 and col 4 tests 0x01. Each
                    // set bit becomes a scale x scale block.
                    if ((bits & 1 << 4 - col) == 0) continue;
                    for (int sy = 0; sy < scale; sy++) {
                        for (int sx = 0; sx < scale; sx++) {
                            put(pen + col * scale + sx, y + row * scale + sy, colour);
                        }
                    }
                }
            }
            pen += 6 * scale;
        }
        // The advance includes the trailing gap, so it is one scale more than width(). Three
        // characters at scale 1 advance 18 but measure 17.
        return pen - x;
    }

    /** Text flush against a right edge. */
    public int textRight(String text, int right, int y, int colour, int scale) {
        return text(text, right - width(text, scale), y, colour, scale);
    }

    /** Text centred on a span. */
    public int textCentre(String text, int x, int y, int span, int colour, int scale) {
        return text(text, x + (span - width(text, scale)) / 2, y, colour, scale);
    }

    /** The text four times offset by one pixel in the glow colour, then the text on it. */
    public int glow(String text, int x, int y, int colour, int glow, int scale) {
        // The four one-pixel shifts form a plus-shaped outline. It is drawn first so the main text
        // lands on top, and the returned advance is that of the main pass.
        text(text, x + 1, y, glow, scale);
        text(text, x - 1, y, glow, scale);
        text(text, x, y + 1, glow, scale);
        text(text, x, y - 1, glow, scale);
        return text(text, x, y, colour, scale);
    }

    /** Whether a horizontal band of the canvas has nothing in it. */
    public boolean blank(int y0, int y1) {
        for (int y = Math.max(0, y0); y < Math.min(height, y1); y++) {
            for (int x = 0; x < width; x++) {
                // Only alpha is tested, so a coloured pixel with alpha 0 still counts as empty. A
                // band clipped to nothing reports true.
                if ((px[y * width + x] >>> 24) != 0) return false;
            }
        }
        return true;
    }
}
