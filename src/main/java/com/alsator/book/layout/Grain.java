/*
 * Shifts a pixel's red, green and blue channels equally by a smoothed noise value, keeping alpha,
 * for a grain that tiles every 256 pixels. Coordinates wrap into the tile and are bucketed into
 * cells. noise hashes cell coordinates wrapped by the period, which makes opposite tile edges
 * meet. The centre cell is weighted twice against its four neighbours, and the average is centred
 * around zero.
 */
package com.alsator.book.layout;

/**
 * Deterministic, tileable grain: hashed value noise, smoothed over the
 * neighbouring cells, shifts each colour channel of a pixel.
 */
public final class Grain {
    public static final int TILE = 256;

    private Grain() {}

    public static int colour(int argb, float amount, int x, int y, int cell, int seed) {
        // Cells per tile, e.g. 64 for cell 4; a cell of 0 throws on division.
        int period = TILE / cell;
        int cx = Math.floorMod(x, TILE) / cell;
        int cy = Math.floorMod(y, TILE) / cell;
        float fine = (2 * noise(cx, cy, period, seed)
                + noise(cx - 1, cy, period, seed) + noise(cx + 1, cy, period, seed)
                + noise(cx, cy - 1, period, seed) + noise(cx, cy + 1, period, seed)) / 6f - 0.5f;
        // fine lies within ±0.5, so shift is at most ±amount × 255; amount 0.1 gives up to ±26.
        int shift = Math.round(fine * 2 * amount * 255);
        return (argb & 0xFF000000)
                | channel(argb >> 16, shift) << 16
                | channel(argb >> 8, shift) << 8
                | channel(argb, shift);
    }

    static float noise(int x, int y, int period, int seed) {
        int h = Math.floorMod(x, period) * 374761393
                + Math.floorMod(y, period) * 668265263
                + seed * -2048144777;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        // The low 16 hash bits are scaled into the range 0 to 1.
        return (h & 0xFFFF) / 65535f;
    }

    private static int clamp(int value) {return Math.max(0, Math.min(255, value));}

    private static int channel(int argb, int shift) {
        // Masking drops the higher channels and the sign bits of the signed shifts, and clamping
        // keeps each channel within 0 to 255.
        return clamp((argb & 0xFF) + shift);
    }
}
