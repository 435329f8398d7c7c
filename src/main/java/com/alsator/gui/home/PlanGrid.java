/*
 * Holds one floor of a building as a grid of block columns. Each column carries a kind, a
 * furniture symbol, colours, bit flags, a facing, door facings and a light level, all in parallel
 * arrays. Writers call the setters with in-grid coordinates. Readers use the getters, which return
 * fixed defaults outside the grid. `settle` runs once the grid is filled: it turns lone walls into
 * posts, faces undirected shelves, and marks Z-running windows and gates. The `dx`, `dz` and
 * `opposite` helpers share the 0..3 side numbering used throughout.
 */
package com.alsator.gui.home;

import java.util.Arrays;

/**
 * The interpreted house: one cell per block column, no pixels.
 *
 * <p>Every plane is a parallel array indexed {@code (z - z0) * cols + (x - x0)}.
 */
public final class PlanGrid {

    // ── kinds ────────────────────────────────────────────────────────────────

    public static final byte NONE = 0;        // void
    public static final byte GROUND = 1;
    public static final byte FLOOR = 2;
    public static final byte RAISED = 3;
    public static final byte WALL = 4;
    public static final byte WINDOW = 5;
    public static final byte DOOR = 6;
    public static final byte GATE = 7;
    public static final byte FENCE = 8;
    public static final byte STAIRS = 9;
    public static final byte STAIRS_BELOW = 10;
    public static final byte LADDER = 11;
    public static final byte WATER = 12;
    public static final byte LAVA = 13;
    public static final byte HOLE = 14;
    public static final byte FOLIAGE = 15;
    public static final byte POST = 16;       // a wall with no joining neighbour

    // ── symbols ──────────────────────────────────────────────────────────────

    public static final byte SYM_NONE = 0;
    public static final byte SYM_BED = 1;
    public static final byte SYM_CHEST = 2;
    public static final byte SYM_BARREL = 3;
    public static final byte SYM_SHELF = 4;
    public static final byte SYM_POT = 5;
    public static final byte SYM_SEAT = 6;
    public static final byte SYM_FURNACE = 7;
    public static final byte SYM_HATCH = 8;
    public static final byte SYM_PLANT = 9;
    public static final byte SYM_PANELS = 10;
    public static final byte SYM_THIN = 11;
    public static final byte SYM_TABLE = 12;
    public static final byte SYM_BENCH = 13;
    public static final byte SYM_ANVIL = 14;
    public static final byte SYM_CAULDRON = 15;
    public static final byte SYM_LECTERN = 16;
    public static final byte SYM_CANDLE = 17;
    public static final byte SYM_LANTERN = 18;
    public static final byte SYM_CROP = 19;
    public static final byte SYM_CANE = 20;
    public static final byte SYM_BOOK = 21;

    // ── flags ────────────────────────────────────────────────────────────────

    public static final int F_OPEN = 1 << 0;
    public static final int F_HEAD = 1 << 1;
    /** The member runs along Z; otherwise along X. */
    public static final int F_AXIS_Z = 1 << 2;
    public static final int F_LOW = 1 << 3;
    public static final int F_DEEP = 1 << 4;
    public static final int F_NATURAL = 1 << 5;
    public static final int F_ROOFED = 1 << 6;
    public static final int F_SPAWN = 1 << 7;
    public static final int F_LIT = 1 << 8;
    public static final int F_DOUBLE = 1 << 9;
    public static final int F_PATH = 1 << 10;
    public static final int F_FURROW = 1 << 11;
    /**
     * F_N, F_E, F_S and F_W take a bit each, so a cell may carry any combination of the four.
     */
    public static final int F_N = 1 << 12;
    public static final int F_E = 1 << 13;
    public static final int F_S = 1 << 14;
    public static final int F_W = 1 << 15;
    public static final int F_CANOPY = 1 << 16;
    public static final int F_BARS = 1 << 17;
    public static final int F_GROWN = 1 << 18;

    // ── directions ───────────────────────────────────────────────────────────

    public static final byte NORTH = 0;
    public static final byte EAST = 1;
    public static final byte SOUTH = 2;
    public static final byte WEST = 3;
    public static final byte UP = 4;
    public static final byte DOWN = 5;
    /** No direction. */
    public static final byte NO_DIR = -1;

    // ── planes ───────────────────────────────────────────────────────────────

    public final int x0;
    public final int z0;
    public final int cols;
    public final int rows;

    /** The level this grid shows (block Y of floor); {@code Integer.MIN_VALUE}
     *  until set. */
    private int floorY = Integer.MIN_VALUE;

    /**
     * New arrays start at zero, which reads as NONE, SYM_NONE, no flags and door edges 0.
     */
    final byte[] kind;
    final byte[] sym;
    /** Cell colour; {@code -1} where unset. */
    final int[] colour;
    /** Colour of what lies underneath; {@code -1} where unset. */
    final int[] under;
    /** Accent colour; {@code -1} where unset. */
    final int[] accent;
    final int[] flags;
    /** Where this member leads; {@link #NO_DIR} where unset. */
    final byte[] dir;

    /** A door's two facings, two bits each: closed in the low bits, open in the high. */
    final byte[] edges;
    /** Light level 0..15, {@code 15} until set. */
    final byte[] light;

    public PlanGrid(int x0, int z0, int cols, int rows) {
        this.x0 = x0;
        this.z0 = z0;
        this.cols = cols;
        this.rows = rows;
        // Every plane has the same length, so one index addresses the same column in all of them.
        int n = cols * rows;
        kind = new byte[n];
        sym = new byte[n];
        colour = new int[n];
        under = new int[n];
        accent = new int[n];
        flags = new int[n];
        dir = new byte[n];
        edges = new byte[n];
        light = new byte[n];
        // These fills make unset cells read the same as cells outside the grid do through the
        // getters.
        Arrays.fill(colour, -1);
        Arrays.fill(under, -1);
        Arrays.fill(accent, -1);
        Arrays.fill(dir, NO_DIR);
        Arrays.fill(light, (byte) 15);
    }

    public boolean contains(int x, int z) {
        // Lower bounds are inclusive and upper bounds exclusive. With x0 = 10 and cols = 5, x runs
        // 10..14.
        return x >= x0 && z >= z0 && x < x0 + cols && z < z0 + rows;
    }

    /** Records the block Y this grid represents. */
    public void floorY(int y) { this.floorY = y; }

    /** Block Y of the floor this grid shows, or {@code Integer.MIN_VALUE} if never set. */
    public int floorY() { return floorY; }

    /**
     * No bounds check is done here, and the setters use this directly, so they need in-grid
     * coordinates. For x0 = 10, z0 = 20 and cols = 5, column (12, 22) is 2*5+2 = 12.
     */
    public int index(int x, int z) {
        return (z - z0) * cols + (x - x0);
    }

    public void set(int x, int z, byte k, int colour) {
        int i = index(x, z);
        kind[i] = k;
        this.colour[i] = colour;
    }

    public void sym(int x, int z, byte s) {
        sym[index(x, z)] = s;
    }

    public void under(int x, int z, int c) {
        under[index(x, z)] = c;
    }

    public void accent(int x, int z, int c) {
        accent[index(x, z)] = c;
    }

    public void flag(int x, int z, int f) {
        // Bits are only ever added here, never cleared.
        flags[index(x, z)] |= f;
    }

    public void dir(int x, int z, byte d) {
        dir[index(x, z)] = d;
    }

    /** Write a door's two facings, packed — see {@link #closedEdge}. */
    public void doorEdges(int x, int z, byte shut, byte open) {
        // Each facing is masked to two bits, so only sides 0..3 fit. For shut EAST (1) and open
        // SOUTH (2), the stored value is 1 | 8 = 9.
        edges[index(x, z)] = (byte) ((shut & 3) | ((open & 3) << 2));
    }

    public void light(int x, int z, int l) {
        // Values are clamped into 0..15. For example, 20 is stored as 15 and -3 as 0.
        light[index(x, z)] = (byte) Math.max(0, Math.min(15, l));
    }

    public byte kind(int x, int z) {
        return contains(x, z) ? kind[index(x, z)] : NONE;
    }

    public byte sym(int x, int z) {
        return contains(x, z) ? sym[index(x, z)] : SYM_NONE;
    }

    public int colour(int x, int z) {
        return contains(x, z) ? colour[index(x, z)] : -1;
    }

    public int under(int x, int z) {
        return contains(x, z) ? under[index(x, z)] : -1;
    }

    public int accent(int x, int z) {
        return contains(x, z) ? accent[index(x, z)] : -1;
    }

    public int flags(int x, int z) {
        return contains(x, z) ? flags[index(x, z)] : 0;
    }

    public boolean has(int x, int z, int f) {
        // All bits of f must be set. Outside the grid, flags read 0, so any nonzero f is false
        // there.
        return (flags(x, z) & f) == f;
    }

    /** {@link #NO_DIR} anywhere unset or outside the grid. */
    public byte dir(int x, int z) {
        return contains(x, z) ? dir[index(x, z)] : NO_DIR;
    }

    /** The door's closed facing. */
    public byte closedEdge(int x, int z) {
        // Outside the grid this returns 0, the same value as NORTH.
        return (byte) (contains(x, z) ? edges[index(x, z)] & 3 : 0);
    }

    /** The door's open facing. */
    public byte openEdge(int x, int z) {
        return (byte) (contains(x, z) ? (edges[index(x, z)] >> 2) & 3 : 0);
    }

    public int light(int x, int z) {
        // Outside the grid reads as full light, matching the constructor's default.
        return contains(x, z) ? light[index(x, z)] : 15;
    }

    /** Walls, windows, doors and posts. */
    public static boolean isWallish(byte k) {
        return k == WALL || k == WINDOW || k == DOOR || k == POST;
    }

    /** Kinds a light ray cannot pass: walls, windows, posts and void. */
    public static boolean stopsLight(byte k) {
        return k == WALL || k == WINDOW || k == POST || k == NONE;
    }

    /** Floor or ground with nothing standing on it. */
    public boolean isClearFloor(int cx, int cy) {
        byte k = kind(cx, cy);
        // Off-grid columns read as NONE, so they are never clear floor.
        return (k == FLOOR || k == GROUND) && sym(cx, cy) == SYM_NONE;
    }

    /**
     * Final tidy-up: a lone built wall becomes a post, a raised shelf without a
     * direction faces away from the first wall beside it, and a window or gate whose
     * line runs only along Z is flagged {@link #F_AXIS_Z}.
     */
    public void settle() {
        // Scan order cannot change results. A wall becomes a post only when no neighbour joins,
        // and a wall beside it would count as a join.
        for (int cy = z0; cy < z0 + rows; cy++) {
            for (int cx = x0; cx < x0 + cols; cx++) {
                byte k = kind(cx, cy);
                if (k != WINDOW && k != GATE) {
                    // Walls flagged F_NATURAL are never turned into posts.
                    if (k == WALL && !has(cx, cy, F_NATURAL)) {
                        if (!joins(kind(cx - 1, cy)) && !joins(kind(cx + 1, cy))
                                && !joins(kind(cx, cy - 1)) && !joins(kind(cx, cy + 1))) {
                            kind[index(cx, cy)] = POST;
                        }
                    } else if (k == RAISED && sym(cx, cy) == SYM_SHELF && dir(cx, cy) == NO_DIR) {
                        // Sides are tried north, east, south, then west, and the first wallish one
                        // wins. A wall to the north leaves the shelf facing SOUTH.
                        for (byte side = 0; side < 4; side++) {
                            if (isWallish(kind(cx + dx(side), cy + dz(side)))) {
                                dir(cx, cy, opposite(side));
                                break;
                            }
                        }
                    }
                } else if (!has(cx, cy, F_AXIS_Z) && !has(cx, cy, F_OPEN)) {
                    boolean x = lineFriend(kind(cx - 1, cy)) || lineFriend(kind(cx + 1, cy));
                    boolean z = lineFriend(kind(cx, cy - 1)) || lineFriend(kind(cx, cy + 1));
                    // The flag is set only when there are line neighbours along Z and none along
                    // X. A member with no neighbours, or with neighbours both ways, stays on the X
                    // axis.
                    if (!x && z) flag(cx, cy, F_AXIS_Z);
                }
            }
        }
    }

    /**
     * Unlike `joins`, this counts posts as part of a line.
     */
    private static boolean lineFriend(byte k) {
        return k == WALL || k == WINDOW || k == DOOR || k == POST || k == FENCE || k == GATE;
    }

    private static boolean joins(byte k) {
        return k == WALL || k == WINDOW || k == DOOR || k == GATE || k == FENCE;
    }

    public static int dx(int side) {
        // EAST is +x and WEST is -x, giving 0 for every other side. In `dz`, SOUTH is +z and NORTH
        // is -z.
        return side == EAST ? 1 : side == WEST ? -1 : 0;
    }

    public static int dz(int side) {
        return side == SOUTH ? 1 : side == NORTH ? -1 : 0;
    }

    /** The opposite horizontal side; other values are returned unchanged. */
    public static byte opposite(byte side) {
        // NORTH 0 becomes 2 (SOUTH), and WEST 3 becomes 5 & 3 = 1 (EAST).
        return side >= 0 && side <= 3 ? (byte) ((side + 2) & 3) : side;
    }
}
