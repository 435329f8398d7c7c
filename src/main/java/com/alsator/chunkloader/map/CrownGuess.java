/*
 * Stateless helpers for the crown map. classify picks a colour family from biome flags and surface
 * height, and shade picks one of three shades. encode, kind and shadeOf pack and unpack both in
 * one byte, and argb turns that byte into a colour washed over the paper. surface estimates a
 * terrain height from two density samples by straight-line interpolation.
 */
package com.alsator.chunkloader.map;

/**
 * Spark Crown map guesses: each cell's colour family and shade, packed into
 * one byte, and the colour a byte paints as.
 */
public final class CrownGuess {

    /** Background paper colour; also what the colours are washed over. */
    public static final int PAPER = 0xFFD6BE96;
    /** How much of the paper shows through a painted cell. */
    public static final double FAINT = 0.35;

    /** One cell's painted colour family, packed into a byte's high six bits. */
    public enum Kind {
        /** Not guessed: paints as the paper. */
        NONE(0),
        WATER(0xFF308CBE),
        SAND(0xFFDECE96),
        GRASS(0xFF70A046),
        SNOW(0xFFECF0F4);

        public final int argb;
        Kind(int argb) { this.argb = argb; }

        /**
         * Out-of-range ids, and 0, fall back to NONE.
         */
        static Kind of(int id) {
            Kind[] all = values();
            return id > 0 && id < all.length ? all[id] : NONE;
        }
    }

    private CrownGuess() {}

    /** Depth below sea level past which water reads as deep (shade 0). */
    public static final int DEEP = 16;
    /** Depth below sea level under which water reads as shallow (shade 2). */
    public static final int SHALLOW = 6;

    /** Height difference to a neighbour at which land reads as a slope. */
    public static final int STEP = 2;

    /** How far below sea level land may sit before it reads as water. */
    public static final int SUNK = 3;

    /**
     * The cell's colour family from its biome tags and its surface against
     * sea level.
     */
    public static Kind classify(boolean wet, boolean beach, boolean cold, int surface, int seaLevel) {
        // Wet biomes always win; otherwise land more than 3 below sea level is water, so with sea
        // level 63 a surface of 59 is water and 60 is not. Cold wins over beach.
        if (wet || surface < seaLevel - SUNK) return Kind.WATER;
        if (cold) return Kind.SNOW;
        return beach ? Kind.SAND : Kind.GRASS;
    }

    /**
     * Shade 0 (dark), 1 (mid), 2 (light): by depth for water, by the height
     * difference to the neighbouring cell for land.
     */
    public static int shade(Kind kind, int surface, int east, int seaLevel) {
        if (kind == Kind.WATER) {
            int depth = seaLevel - surface;
            // Depth under 6 is shade 2, 6 to 16 is shade 1, and 17 or deeper is shade 0.
            return depth < SHALLOW ? 2 : depth > DEEP ? 0 : 1;
        }
        // Land compares against the height passed as east: 70 against 67 gives steep 3 and the
        // light shade, 70 against 72 the dark one, and a difference of 1 the mid shade.
        int steep = surface - east;
        return steep >= 2 ? 2 : steep <= -2 ? 0 : 1;
    }

    /** Packs kind and shade into one table byte: {@code kind.ordinal() << 2 | shade}. */
    public static byte encode(Kind kind, int shade) {
        // NONE is always 0 whatever the shade; shade is masked to two bits, so GRASS (ordinal 3)
        // with shade 1 encodes as 13.
        return kind == Kind.NONE ? 0 : (byte) (kind.ordinal() << 2 | (shade & 0b11));
    }

    public static Kind kind(byte encoded) {
        // Masking with 0xFF first keeps a negative byte from sign-extending.
        return Kind.of((encoded & 0xFF) >>> 2);
    }

    public static int shadeOf(byte encoded) {
        return encoded & 0b11;
    }

    /**
     * The family's colour tinted by its shade and washed over the paper,
     * which shows through at {@link #FAINT}. {@link Kind#NONE} answers the
     * paper itself.
     */
    public static int argb(byte encoded) {
        Kind kind = kind(encoded);
        if (kind == Kind.NONE) return PAPER;
        // Shades scale the family colour by about 0.82, 1 or 1.16.
        double tint = switch (shadeOf(encoded)) {
            case 0 -> 0.72 / 0.88;
            case 2 -> 1.02 / 0.88;
            default -> 1.0;
        };
        int result = 0xFF000000;
        for (int shift = 16; shift >= 0; shift -= 8) {
            // Each channel is tinted, capped at 255, then mixed 65/35 with the paper: a tinted 200
            // over a paper 214 gives 200*0.65 + 214*0.35 = 204.9, which rounds to 205.
            double top = Math.min(255, ((kind.argb >> shift) & 0xFF) * tint);
            int under = (PAPER >> shift) & 0xFF;
            result |= ((int) Math.round(top * (1 - FAINT) + under * FAINT) & 0xFF) << shift;
        }
        return result;
    }

    /**
     * Where a density that is linear between two samples, taken at
     * {@code minY} and {@code maxY}, crosses zero; {@link Integer#MIN_VALUE}
     * for a degenerate pair. Clamped to ±4096 before flooring.
     */
    public static int surface(double y0, double y16, int minY, int maxY) {
        double span = y16 - y0;
        if (!Double.isFinite(y0) || !Double.isFinite(y16)
                || Math.abs(span) < 1.0e-9 || maxY == minY) return Integer.MIN_VALUE;
        // Solves the line through (minY, y0) and (maxY, y16) for zero: y0 0.5 and y16 -0.5 between
        // 0 and 128 cross at 64.
        double crossing = minY - y0 * (maxY - minY) / span;
        if (!Double.isFinite(crossing)) return Integer.MIN_VALUE;
        return (int) Math.floor(Math.max(-4096, Math.min(4096, crossing)));
    }
}
