/*
 * Sizes a print as a square of 128-pixel map tiles, clamped to one to four tiles a side, and
 * records where it goes as a Target. pack and its inverses fold the target and side into one int,
 * and tile slices one map's pixels out of a whole printed picture.
 */
package com.alsator.cinecam.core;

/**
 * What a frame becomes: a square of map tiles, a saved file, or both. Larger
 * prints are only more tiles.
 */
public final class PhotoPrint {

    /** Bounds on how many tiles a print has to a side. */
    public static final int MIN_SIDE = 1;
    public static final int MAX_SIDE = 4;
    public static final int DEFAULT_SIDE = MIN_SIDE;

    public static final int MAP_PIXELS = 128;

    /** Where a printed frame goes. */
    public enum Target {
        MAP("map", true, false),
        FILE("file", false, true),
        BOTH("both", true, true);

        private final String key;
        private final boolean maps;
        private final boolean file;

        Target(String key, boolean maps, boolean file) {
            this.key = key;
            this.maps = maps;
            this.file = file;
        }

        public String key() {
            return this.key;
        }

        public boolean maps() {
            return this.maps;
        }

        public boolean file() {
            return this.file;
        }

        public static Target byKey(String key) {
            for (Target target : Target.values()) {
                if (target.key.equals(key)) {
                    return target;
                }
            }
            // Unknown keys, null included, fall back to MAP.
            return DEFAULT_TARGET;
        }
    }

    public static final Target DEFAULT_TARGET = Target.MAP;

    private PhotoPrint() {
    }

    public static int clampSide(int side) {
        return Math.max(MIN_SIDE, Math.min(MAX_SIDE, side));
    }

    /** The maps a print costs: the square of the side. */
    public static int mapsFor(int side) {
        final int s = clampSide(side);
        // A side of 0 counts as 1 and costs one map; a side of 5 counts as 4 and costs 16.
        return s * s;
    }

    /** Pixels to a side of a print. */
    public static int pixelsFor(int side) {
        return clampSide(side) * MAP_PIXELS;
    }

    /** Target in the low four bits, side in the next four. */
    public static int pack(Target target, int side) {
        // pack(BOTH, 3) gives 2 | 48 = 50. The stored ordinal follows the declaration order of
        // Target, so reordering its constants changes what packed values decode to.
        return target.ordinal() | clampSide(side) << 4;
    }

    public static Target targetOf(int packed) {
        Target[] targets = Target.values();
        // An ordinal above the last constant decodes as the last, so any low nibble still yields a
        // target.
        return targets[Math.max(0, Math.min(targets.length - 1, packed & 0xF))];
    }

    public static int sideOf(int packed) {
        // Side bits of 0 decode as 1, and side bits of 5 to 15 decode as 4.
        return clampSide(packed >> 4 & 0xF);
    }

    /**
     * Cut one tile's pixels out of a frame printed at one side: the frame's
     * pixels are row major on a square picture, and tile {@code (row, col)} is
     * part of row {@code row} of the board.
     */
    public static byte[] tile(byte[] pixels, int side, int row, int column) {
        final int s = clampSide(side);
        final int pictureWidth = s * MAP_PIXELS;
        // The picture must be exactly pictureWidth squared, as pixelsFor gives for that side; any
        // other length is rejected before it is read.
        if (pixels.length != pictureWidth * pictureWidth) {
            throw new IllegalArgumentException("a " + s + " by " + s + " print is "
                    + pictureWidth * pictureWidth + " pixels, not " + pixels.length);
        }
        if (row < 0 || row >= s || column < 0 || column >= s) {
            throw new IllegalArgumentException("no tile " + row + ", " + column);
        }
        final byte[] tile = new byte[MAP_PIXELS * MAP_PIXELS];
        for (int y = 0; y < MAP_PIXELS; y++) {
            // Each of the 128 tile rows is one contiguous copy. For side 2, tile (1, 0) starts at
            // row 128 of the 256-wide picture, which is offset 32768.
            System.arraycopy(
                    pixels, (row * MAP_PIXELS + y) * pictureWidth + column * MAP_PIXELS,
                    tile, y * MAP_PIXELS, MAP_PIXELS);
        }
        return tile;
    }
}
