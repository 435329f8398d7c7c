/*
 * Converts an ARGB frame into palette codes for a square map. squareDown crops the frame's
 * centered square and box-averages it to size by size RGB pixels, dropping alpha. quantize then
 * replaces each pixel with the code of its nearest palette entry, found by nearest, and can
 * optionally spread the leftover error to neighbors not yet visited. The two steps share no state,
 * and quantize expects exactly size squared pixels.
 */
package com.alsator.cinecam.core;

/**
 * Turning an image into the pixels of a 128 by 128 map: crop to the square,
 * average down, and match each pixel to a palette color, optionally dithered.
 * Everything here is over plain RGB and byte codes.
 */
public final class MapPalette {

    public static final int SIZE = 128;

    private MapPalette() {
    }

    /** Crops the center square of a frame and box-averages it down to SIZE. */
    public static int[] squareDown(int[] argb, int sourceWidth, int sourceHeight) {
        return squareDown(argb, sourceWidth, sourceHeight, SIZE);
    }

    public static int[] squareDown(int[] argb, int sourceWidth, int sourceHeight, int size) {
        final int side = Math.min(sourceWidth, sourceHeight);
        // A 1920 by 1080 frame gives side 1080 and sx 420, so each output cell spans 8 or 9 source
        // pixels on a side.
        final int sx = (sourceWidth - side) / 2;
        final int sy = (sourceHeight - side) / 2;
        final int[] out = new int[size * size];
        for (int y = 0; y < size; y++) {
            final int y0 = sy + y * side / size;
            // When side is smaller than size, some cells would get an empty span. Forcing at least
            // one row and one column keeps n above zero.
            final int y1 = Math.max(y0 + 1, sy + (y + 1) * side / size);
            for (int x = 0; x < size; x++) {
                final int x0 = sx + x * side / size;
                final int x1 = Math.max(x0 + 1, sx + (x + 1) * side / size);
                long r = 0;
                long g = 0;
                long b = 0;
                int n = 0;
                for (int yy = y0; yy < y1; yy++) {
                    for (int xx = x0; xx < x1; xx++) {
                        final int c = argb[yy * sourceWidth + xx];
                        r += c >> 16 & 0xFF;
                        g += c >> 8 & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                }
                // Alpha is left zero in the output.
                out[y * size + x] = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }
        return out;
    }

    /**
     * Nearest palette color by weighted RGB distance, with optional serpentine
     * Floyd-Steinberg dithering on the RGB errors.
     */
    public static byte[] quantize(int[] argb, int[] palette, byte[] codes, boolean dither) {
        return quantize(argb, SIZE, palette, codes, dither);
    }

    public static byte[] quantize(int[] argb, int size, int[] palette, byte[] codes, boolean dither) {
        final int count = size * size;
        // The working channels start as the pixel values and collect the diffused error as floats.
        final float[] er = new float[count];
        final float[] eg = new float[count];
        final float[] eb = new float[count];
        for (int i = 0; i < count; i++) {
            er[i] = argb[i] >> 16 & 0xFF;
            eg[i] = argb[i] >> 8 & 0xFF;
            eb[i] = argb[i] & 0xFF;
        }
        final byte[] out = new byte[count];
        for (int y = 0; y < size; y++) {
            // Dithered odd rows run right to left, so error is not always pushed the same way;
            // undithered rows all run forward.
            final boolean forward = !dither || (y & 1) == 0;
            for (int k = 0; k < size; k++) {
                final int x = forward ? k : size - 1 - k;
                final int i = y * size + x;
                // Clamping keeps accumulated error from matching against values outside 0 to 255,
                // and the error passed on is taken from the clamped value.
                final float r = clamp(er[i]);
                final float g = clamp(eg[i]);
                final float bl = clamp(eb[i]);
                final int nearest = nearest(r, g, bl, palette);
                // codes is indexed by palette position, so it must be at least as long as palette.
                out[i] = codes[nearest];
                if (!dither) {
                    continue;
                }
                final int matched = palette[nearest];
                final float dr = r - (matched >> 16 & 0xFF);
                final float dg = g - (matched >> 8 & 0xFF);
                final float db = bl - (matched & 0xFF);
                final int dir = forward ? 1 : -1;
                // Floyd-Steinberg weights: 7/16 goes to the next pixel in scan direction, then
                // 3/16, 5/16 and 1/16 go to the row below, behind, under and ahead.
                spread(er, eg, eb, size, x + dir, y, dr, dg, db, 7 / 16F);
                spread(er, eg, eb, size, x - dir, y + 1, dr, dg, db, 3 / 16F);
                spread(er, eg, eb, size, x, y + 1, dr, dg, db, 5 / 16F);
                spread(er, eg, eb, size, x + dir, y + 1, dr, dg, db, 1 / 16F);
            }
        }
        return out;
    }

    public static int nearest(float r, float g, float b, int[] palette) {
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            final int c = palette[i];
            final float dr = r - (c >> 16 & 0xFF);
            final float dg = g - (c >> 8 & 0xFF);
            final float db = b - (c & 0xFF);
            // Green is weighted most and red least. The strict comparison keeps the first of
            // equally near entries, and an empty palette returns 0.
            final float distance = 2 * dr * dr + 4 * dg * dg + 3 * db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private static void spread(
            float[] er, float[] eg, float[] eb, int size, int x, int y, float dr, float dg, float db, float weight) {
        // Error only flows forward or down, so y is never negative here; shares aimed off the edge
        // are dropped.
        if (x < 0 || x >= size || y >= size) {
            return;
        }
        final int i = y * size + x;
        er[i] += dr * weight;
        eg[i] += dg * weight;
        eb[i] += db * weight;
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : v > 0xFF ? 0xFF : v;
    }
}
