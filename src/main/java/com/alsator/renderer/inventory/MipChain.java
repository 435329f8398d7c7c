/*
 * Stateless int-array operations on 0xAARRGGBB pixels. pad grows a tile to its cell size, blit
 * places cells into a larger image, and build halves an image repeatedly through average to make
 * the levels a texture uploads. blit writes into its destination array, and build's level 0 is the
 * caller's array itself rather than a copy.
 */
package com.alsator.renderer.inventory;

/**
 * CPU image arithmetic for the mipped textures: the mip chain, the edge-replicating pad of a tile
 * into its cell, and the copy of a cell into a larger image.
 */
public final class MipChain {

    private MipChain() {}

    /**
     * The mip chain from level 0 up to {@code maxLevel}, each level a 2x2 average of the one below.
     * A {@code maxLevel} of 0 returns just the source. Both dimensions must divide by
     * {@code 2^maxLevel}.
     */
    public static int[][] build(int[] level0, int width, int height, int maxLevel) {
        // Shifting down and back up clears the low bits, so the result equals the size only when
        // the size divides by 2^maxLevel. For example, 256 to level 2 passes, but 50 becomes 48
        // and is rejected.
        if (maxLevel < 0 || width <= 0 || height <= 0 || level0.length != width * height
                || ((width >> maxLevel) << maxLevel) != width || ((height >> maxLevel) << maxLevel) != height) {
            throw new IllegalArgumentException("mip chain " + width + " x " + height + " to level " + maxLevel);
        }
        int[][] levels = new int[maxLevel + 1][];
        levels[0] = level0;
        int w = width, h = height;
        for (int level = 1; level <= maxLevel; level++) {
            int nw = w / 2, nh = h / 2;
            int[] src = levels[level - 1];
            int[] dst = new int[nw * nh];
            for (int y = 0; y < nh; y++) {
                for (int x = 0; x < nw; x++) {
                    // This is the top-left texel of the 2x2 block in the previous level, whose
                    // rows are w wide.
                    int i = 2 * y * w + 2 * x;
                    dst[y * nw + x] = average(src[i], src[i + 1], src[i + w], src[i + w + 1]);
                }
            }
            levels[level] = dst;
            w = nw;
            h = nh;
        }
        return levels;
    }

    /**
     * The average of four texels. Alpha averages plainly; each colour channel is averaged weighted by
     * its texel's alpha, so transparent texels do not darken the result.
     */
    static int average(int c00, int c10, int c01, int c11) {
        int a00 = c00 >>> 24, a10 = c10 >>> 24, a01 = c01 >>> 24, a11 = c11 >>> 24;
        int sum = a00 + a10 + a01 + a11;
        if (sum == 0) return 0;
        // (sum + 2) >> 2 is the alpha mean rounded to nearest. One opaque red texel with three
        // transparent ones gives alpha 64 but keeps red at 255, because the transparent texels
        // carry zero weight.
        return ((sum + 2) >> 2) << 24
                | weighted(c00 >> 16, a00, c10 >> 16, a10, c01 >> 16, a01, c11 >> 16, a11, sum) << 16
                | weighted(c00 >> 8, a00, c10 >> 8, a10, c01 >> 8, a01, c11 >> 8, a11, sum) << 8
                | weighted(c00, a00, c10, a10, c01, a01, c11, a11, sum);
    }

    private static int weighted(int c00, int a00, int c10, int a10, int c01, int a01, int c11, int a11, int sum) {
        // Callers pass words shifted but unmasked, so each channel is masked here. Adding sum / 2
        // rounds the division to nearest.
        return Math.min(255, ((c00 & 0xFF) * a00 + (c10 & 0xFF) * a10 + (c01 & 0xFF) * a01 + (c11 & 0xFF) * a11
                + sum / 2) / sum);
    }

    /**
     * Pad a tile into a larger cell, the padding replicated from the nearest border pixel.
     */
    public static int[] pad(int[] pixels, int width, int height, int padW, int padH) {
        if (padW < width || padH < height || pixels.length != width * height) {
            throw new IllegalArgumentException("pad " + width + " x " + height + " into " + padW + " x " + padH);
        }
        int[] padded = new int[padW * padH];
        for (int y = 0; y < padH; y++) {
            // Coordinates past the tile clamp to its last row and column, so padding grows only
            // right and down. In a 49x26 tile padded to 64x32, columns 49 to 63 repeat column 48.
            int sy = Math.min(y, height - 1);
            for (int x = 0; x < padW; x++) {
                padded[y * padW + x] = pixels[sy * width + Math.min(x, width - 1)];
            }
        }
        return padded;
    }

    /** Copy sw x sh pixels into a larger image at (ox, oy). */
    public static void blit(int[] src, int sw, int sh, int[] dst, int dstWidth, int ox, int oy) {
        for (int y = 0; y < sh; y++) {
            // Whole rows are copied with no clipping, so the cell must fit inside dst or arraycopy
            // throws IndexOutOfBoundsException.
            System.arraycopy(src, y * sw, dst, (oy + y) * dstWidth + ox, sw);
        }
    }
}
