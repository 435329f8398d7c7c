/*
 * Maps hull coordinates, in fore, stbd and up terms, onto a coarse grid of small state codes, then
 * shrinks or enlarges that grid for display and packs it for transfer. frame picks a downsample
 * factor that fits an extent within a maximum size, and its accessors turn a coordinate into a
 * grid column and row. put writes a cell so the highest state wins, which pool reuses when
 * combining blocks of cells. face fits any grid onto a fixed 64 by 24 face with four states, which
 * pack2 then stores four to a byte.
 */
package com.alsator.battle.core;

/**
 * Projects a ship's cells to a downsampled grid of states, and packs such a grid for transfer.
 */
public final class Projection {

    /** Not hull. Drawn as nothing. */
    public static final byte EMPTY      = 0;
    /** A lift block. */
    public static final byte LIFT       = 1;
    /** Structure. */
    public static final byte STRUCTURE  = 2;
    /** A block that is gone. */
    public static final byte LOST       = 3;
    /** A block that took damage recently. */
    public static final byte RECENT     = 4;
    /** A burning block. */
    public static final byte BURNING    = 5;

    /**
     * The fixed face size that face always returns, whatever the input size.
     */
    public static final int FACE_W = 64;
    public static final int FACE_H = 24;

    /** Largest grid size. */
    public static final int MAX_W = 256;
    public static final int MAX_H = 128;

    /** One projection's frame. Enough to place any hull coordinate. */
    public record Frame(int minFore, int minStbd, int maxUp,
                        int length, int beam, int height, int k) {
        /**
         * Columns and rows round up, so a partial last block of fewer than k cells still gets its
         * own cell.
         */
        public int planW()     { return ceilDiv(length, k); }
        public int planH()     { return ceilDiv(beam, k); }
        public int profileW()  { return planW(); }
        public int profileH()  { return ceilDiv(height, k); }

        /**
         * Integer division truncates toward zero, so this acts as a floor only for coordinates at
         * or past minFore, the range inside checks.
         */
        public int x(int fore)        { return (fore - minFore) / k; }
        public int planY(int stbd)    { return (stbd - minStbd) / k; }
        /** Row 0 is the highest level. */
        public int profileY(int up)   { return (maxUp - up) / k; }

        /**
         * The up range counts down from maxUp: height 3 with maxUp 10 accepts 8, 9 and 10.
         */
        public boolean inside(int fore, int stbd, int up) {
            return fore >= minFore && fore < minFore + length
                    && stbd >= minStbd && stbd < minStbd + beam
                    && up <= maxUp  && up > maxUp - height;
        }
    }

    private Projection() {}

    /**
     * The frame for one extent, with the downsample factor {@code k}: {@code k=1} is a lossless cell
     * map; otherwise the smallest factor that fits the grid within {@code maxW} by {@code maxH}.
     * An empty extent gives a 1x1 frame.
     */
    public static Frame frame(int minFore, int maxFore, int minStbd, int maxStbd,
                              int minUp, int maxUp, int maxW, int maxH) {
        // Any inverted range means there is nothing to project.
        if (maxFore < minFore || maxStbd < minStbd || maxUp < minUp)
            return new Frame(0, 0, 0, 1, 1, 1, 1);
        int length = maxFore - minFore + 1;
        int beam   = maxStbd - minStbd + 1;
        int height = maxUp - minUp + 1;
        // Beam and height are both limited by maxH, because beam gives the plan view's rows and
        // height the profile's. For length 300, beam 40 and height 20 within 256 by 128, k is
        // ceilDiv(300, 256) = 2, giving a 150 by 20 plan and a 150 by 10 profile.
        int k = Math.max(1, Math.max(ceilDiv(length, maxW),
                Math.max(ceilDiv(beam, maxH), ceilDiv(height, maxH))));
        return new Frame(minFore, minStbd, maxUp, length, beam, height, k);
    }

    /**
     * Writes a state into a cell, keeping the higher of the old and new state. Cells outside the
     * grid are ignored.
     */
    public static void put(byte[] grid, int w, int x, int y, byte state) {
        // Only x is checked against w; a row past the grid is caught by the index check below.
        if (x < 0 || y < 0 || x >= w) return;
        int i = y * w + x;
        if (i >= grid.length) return;
        // The states rise from EMPTY to BURNING, so keeping the larger value lets damage or fire
        // win over structure in the same cell.
        if (state > grid[i]) grid[i] = state;
    }

    /** Pools {@code pool} x {@code pool} cells into one, the highest state winning.
     *  pool <= 1 returns an unpooled copy. */
    public static byte[] pool(byte[] cells, int w, int h, int pool) {
        if (pool <= 1) return cells.clone();
        // For w 130 and pool 3, the output is 44 columns wide, the last holding just one source
        // column.
        int pw = ceilDiv(w, pool);
        byte[] out = new byte[pw * ceilDiv(h, pool)];
        for (int cy = 0; cy < h; cy++)
            for (int cx = 0; cx < w; cx++)
                put(out, pw, cx / pool, cy / pool, cells[cy * w + cx]);
        return out;
    }

    /**
     * Fits a grid onto the fixed {@link #FACE_W} x {@link #FACE_H} face, centred: a small grid is
     * scaled up by a whole factor, a large one pooled down. States are collapsed by
     * {@link #faceState}.
     */
    public static byte[] face(byte[] cells, int w, int h) {
        byte[] face = new byte[FACE_W * FACE_H];                 // EMPTY
        if (w <= 0 || h <= 0) return face;
        int scale = 1;
        int poolBy = 1;
        // A grid that fits is enlarged by the largest whole factor that fits both ways: 20 by 6
        // gives min(3, 4) = 3, a 60 by 18 image.
        if (w <= FACE_W && h <= FACE_H) scale = Math.max(1, Math.min(FACE_W / w, FACE_H / h));
        else poolBy = Math.max(ceilDiv(w, FACE_W), ceilDiv(h, FACE_H));
        // A grid that fits is read directly rather than copied, since it is only read.
        byte[] src = poolBy > 1 ? pool(cells, w, h, poolBy) : cells;
        int tw = ceilDiv(w, poolBy), th = ceilDiv(h, poolBy);
        // Centring offsets: for the 60 by 18 image above, x0 is 2 and y0 is 3. A 300 by 50 grid
        // pools by 5 to 60 by 10 and is placed at 2, 7.
        int x0 = (FACE_W - tw * scale) / 2, y0 = (FACE_H - th * scale) / 2;
        for (int cy = 0; cy < th; cy++)
            for (int cx = 0; cx < tw; cx++) {
                byte st = faceState(src[cy * tw + cx]);
                // Skipping empty cells is enough, because the face starts all EMPTY.
                if (st == EMPTY) continue;
                for (int sy = 0; sy < scale; sy++)
                    for (int sx = 0; sx < scale; sx++)
                        put(face, FACE_W, x0 + cx * scale + sx, y0 + cy * scale + sy, st);
            }
        return face;
    }

    /**
     * Collapses every state from {@link #LOST} up to {@link #LOST}, so a face state fits in two bits.
     */
    static byte faceState(byte stored) {
        // RECENT and BURNING become LOST, leaving states 0 to 3 for pack2.
        return stored >= LOST ? LOST : stored;
    }

    public static int ceilDiv(int a, int b) {
        // A non-positive divisor returns a unchanged instead of dividing by zero; the rounding up
        // holds for a non-negative a.
        return b <= 0 ? a : (a + b - 1) / b;
    }

    /** 4 states/byte, LSB-first; only the low two bits of each state are kept. */
    public static byte[] pack2(byte[] cells) {
        byte[] packed = new byte[ceilDiv(cells.length, 4)];
        for (int i = 0; i < cells.length; i++)
            packed[i >> 2] |= (byte) ((cells[i] & 0x3) << ((i & 3) * 2));
        return packed;
    }

    /** Inverse of {@link #pack2}, for {@code count} cells. */
    public static byte[] unpack2(byte[] packed, int count) {
        byte[] cells = new byte[count];
        // Cells beyond the packed data stay 0, which is EMPTY.
        for (int i = 0; i < count && (i >> 2) < packed.length; i++)
            cells[i] = (byte) ((packed[i >> 2] >> ((i & 3) * 2)) & 0x3);
        return cells;
    }

}
