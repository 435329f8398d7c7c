/*
 * Offsets are biased by half their range into unsigned fields: x in bits 20 to 30, y in bits 11 to
 * 19 and z in bits 0 to 10. Bit 31 is always zero, so every packed value is non-negative, which
 * lets offset use -1 to mean out of range. Ranges are -1024 to 1023 for x and z, and -256 to 255
 * for y.
 */
package com.alsator.battle.core;

// A relative block offset packed into one int: 11 bits for x, 9 for y, 11 for z.
public final class PackedPos {

    public static final int XZ_HALF = 1 << 10;
    public static final int Y_HALF = 1 << 8;

    /**
     * Both x and z are 11 bits wide, so dx also uses Z_MASK.
     */
    private static final int Z_MASK = (1 << 11) - 1;
    private static final int Y_MASK = (1 << 9) - 1;
    private static final int X_SHIFT = 20;
    private static final int Y_SHIFT = 11;

    private PackedPos() {
    }

    public static boolean fits(int dx, int dy, int dz) {
        return dx >= -XZ_HALF && dx < XZ_HALF
                && dz >= -XZ_HALF && dz < XZ_HALF
                && dy >= -Y_HALF && dy < Y_HALF;
    }

    public static int pack(int dx, int dy, int dz) {
        if (!fits(dx, dy, dz)) {
            throw new IllegalArgumentException("offset out of range: " + dx + ", " + dy + ", " + dz);
        }
        // For example, pack(-1, 0, 2) stores x field 1023, y field 256 and z field 1026.
        return (dx + XZ_HALF) << X_SHIFT
                | (dy + Y_HALF) << Y_SHIFT
                | (dz + XZ_HALF);
    }

    public static int dx(int pos) {
        // The unsigned shift brings the x field down, and subtracting the bias restores the sign.
        return (pos >>> X_SHIFT & Z_MASK) - XZ_HALF;
    }

    public static int dy(int pos) {
        return (pos >>> Y_SHIFT & Y_MASK) - Y_HALF;
    }

    public static int dz(int pos) {
        return (pos & Z_MASK) - XZ_HALF;
    }

    // -1 when the sum no longer fits the packed range.
    public static int offset(int pos, int dx, int dy, int dz) {
        int nx = dx(pos) + dx;
        int ny = dy(pos) + dy;
        int nz = dz(pos) + dz;
        // -1 cannot collide with a real packed value, because those are never negative.
        return fits(nx, ny, nz) ? pack(nx, ny, nz) : -1;
    }

    public static int chebyshev(int a, int b) {
        // Takes the largest per-axis difference; for offsets (0, 0, 0) and (3, -5, 1) it returns
        // 5.
        return Math.max(Math.abs(dx(a) - dx(b)), Math.max(Math.abs(dy(a) - dy(b)), Math.abs(dz(a) - dz(b))));
    }
}
