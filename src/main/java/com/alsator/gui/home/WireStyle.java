/*
 * Turns each wire part into filled rectangles in screen pixels. Line widths grow with flow in
 * three steps and are capped by zoom, and each node mark is a set of nested squares centred on a
 * point. Every method only calls Ink.fill, whose second corner is treated as exclusive, so fill(x,
 * z, x + 1, z + 1) paints one pixel.
 */
package com.alsator.gui.home;

/**
 * How a wire is drawn at a given zoom: its width, its colour, and the shape of each part of
 * the graph – a run, a dotted run, a chevron, a junction, a riser, the entry, an end cap.
 *
 * <p>Pure rectangle-filling through an {@link Ink}.
 */
public final class WireStyle {

    public static final int COPPER = 0xFFB86B34;

    public static final int COPPER_DARK = 0xFF6A3A1A;
    public static final int COPPER_PALE = 0xFFCFA27A;

    /** The bright core of the entry and riser marks. */
    public static final int CORE = 0xFFF0E0C8;

    /**
     * CASING is opaque white and is drawn under the entry path.
     */
    public static final int CASING = 0xFFFFFFFF;

    /** Flow drawn as a heavy line. */
    public static final int HEAVY_FROM = 1000;

    /** Flow drawn as a medium line. */
    public static final int MEDIUM_FROM = 100;

    private WireStyle() {}

    /** How wide a line of this flow is at this zoom, never less than 2 pixels. */
    public static int width(int flow, int zoom) {
        // Example: flow 1500 at zoom 4 has a natural width of 4, but the cap max(2, 4 / 2) is 2,
        // so it is drawn 2 wide; at zoom 8 it gets the full 4. Negative flow always falls to 2.
        int natural = flow >= HEAVY_FROM ? 4 : flow >= MEDIUM_FROM ? 3 : 2;
        return Math.min(natural, Math.max(2, zoom / 2));
    }

    /** The casing is two pixels wider than the heaviest wire. */
    public static int casing(int zoom) {
        return width(HEAVY_FROM, zoom) + 2;
    }

    /** Positive flow is copper; negative flow is pale copper. */
    public static int colour(int flow) {
        return flow < 0 ? COPPER_PALE : COPPER;
    }

    /** A solid run from one corner to the next, centred on the line between them. */
    public static void segment(
            Ink ink, int ax, int az, int bx, int bz, int width, int colour) {
        int minX = Math.min(ax, bx);
        int maxX = Math.max(ax, bx);
        int minZ = Math.min(az, bz);
        int maxZ = Math.max(az, bz);
        // Example: width 3 gives half -1, so a horizontal run covers the row above the line, the
        // line and the row below. Width 4 gives two rows above the line, the line, and one row
        // below.
        int half = -(width / 2);
        ink.fill(minX + half, minZ + half, maxX + half + width, maxZ + half + width, colour);
    }

    /**
     * A wire that carries nothing: a dot on every second pixel.
     */
    public static void dotted(Ink ink, int ax, int az, int bx, int bz, int colour) {
        int minX = Math.min(ax, bx);
        int maxX = Math.max(ax, bx);
        int minZ = Math.min(az, bz);
        int maxZ = Math.max(az, bz);
        // Both axes step by 2 from the lower corner, so an axis-aligned run gets a dot on every
        // second pixel, starting at its lower end.
        for (int x = minX; x <= maxX; x += 2) {
            for (int z = minZ; z <= maxZ; z += 2) {
                ink.fill(x, z, x + 1, z + 1, colour);
            }
        }
    }

    /**
     * An arrow on a carried run, pointing the way the energy is going.
     *
     * @param dx  the step towards the flow in x, or 0 for a run along z
     * @param dz  the step towards the flow in z, used when dx is 0
     */
    public static void chevron(
            Ink ink, int x, int z, int dx, int dz, int width, int colour) {
        // half keeps the marks clear of the wire itself: with width 3, the innermost pair sits 2
        // pixels either side of the line.
        int half = (width - 1) / 2;
        // Three pairs of one-pixel marks are drawn. The narrowest pair sits at the given point,
        // and each next pair lies dx or dz further back and one pixel wider, forming a V whose tip
        // points along the flow.
        for (int i = 0; i < 3; i++) {
            if (dx != 0) {
                int cx = x - dx * i;
                ink.fill(cx, z - i - 1 - half, cx + 1, z - i - half, colour);
                ink.fill(cx, z + i + 1 + half, cx + 1, z + i + 2 + half, colour);
            } else {
                int cz = z - dz * i;
                ink.fill(x - i - 1 - half, cz, x - i - half, cz + 1, colour);
                ink.fill(x + i + 1 + half, cz, x + i + 2 + half, cz + 1, colour);
            }
        }
    }

    /** Where three or more wires meet: a copper square with a dark rim. */
    public static void junction(Ink ink, int x, int z, int width) {
        // Example: width 3 gives half 2, a 5 by 5 dark square with a 3 by 3 copper centre, leaving
        // a one-pixel rim.
        int half = width / 2 + 1;
        ink.fill(x - half, z - half, x + half + 1, z + half + 1, COPPER_DARK);
        ink.fill(x - half + 1, z - half + 1, x + half, z + half, COPPER);
    }

    /**
     * Where the wire climbs: a bright square with a dark rim and a dark centre dot.
     */
    public static void riser(Ink ink, int x, int z, int width) {
        int half = width / 2 + 1;
        ink.fill(x - half, z - half, x + half + 1, z + half + 1, COPPER_DARK);
        ink.fill(x - half + 1, z - half + 1, x + half, z + half, CORE);
        // The dark pixel is drawn last so it sits over the bright core.
        ink.fill(x, z, x + 1, z + 1, COPPER_DARK);
    }

    /** The graph's entry: a larger square, rimmed dark, then copper, with a bright core. */
    public static void entry(Ink ink, int x, int z, int width) {
        // Example: width 2 gives half 3, so nested squares of 7, 5 and 3 pixels, each ring one
        // pixel thick.
        int half = width / 2 + 2;
        ink.fill(x - half, z - half, x + half + 1, z + half + 1, COPPER_DARK);
        ink.fill(x - half + 1, z - half + 1, x + half, z + half, COPPER);
        ink.fill(x - half + 2, z - half + 2, x + half - 1, z + half - 1, CORE);
    }

    /** The end of a wire: a dark square. */
    public static void cap(Ink ink, int x, int z, int width) {
        // The side is 2 * half + 1, so width 2 or 3 gives a 3 by 3 square and width 4 gives 5 by
        // 5.
        int half = width / 2;
        ink.fill(x - half, z - half, x + half + 1, z + half + 1, COPPER_DARK);
    }

    /** Something that paints a rectangle. */
    @FunctionalInterface
    public interface Ink {
        void fill(int x1, int z1, int x2, int z2, int colour);
    }
}
