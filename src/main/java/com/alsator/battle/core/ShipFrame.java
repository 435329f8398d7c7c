/*
 * Converts offsets between world x/z and a ship's bow and starboard axes for one of four
 * quarter-turn headings. Every lookup goes through the BX/BZ tables. The heading indexes the bow,
 * and the next heading indexes starboard, so starboard of heading k is always the bow of heading
 * k+1. Both axes are unit lattice steps at right angles, so fore/stbd and dx/dz invert each other
 * exactly.
 */
package com.alsator.battle.core;

/**
 * Horizontal frame of the ship's own grid.
 *
 * <p>A quarter turn about +y sends a horizontal vector to (-z, +x). So
 * {@code R^k (x, z) = (-z, x)} applied {@code k mod 4} times; {@code k = 0} is the
 * identity.
 *
 * <p>The bow and starboard directions of each frame:
 *
 * <pre>
 * k = 0  bow = (+1,  0)   stbd = ( 0,+1)
 * k = 1  bow = ( 0, +1)   stbd = (-1, 0)
 * k = 2  bow = (-1,  0)   stbd = ( 0,-1)
 * k = 3  bow = ( 0, -1)   stbd = (+1, 0)
 * </pre>
 *
 * <p>All functions are pure integer lattice transforms.
 */
public final class ShipFrame {

    /**
     * Entry q is the bow step of heading q; the starboard step of heading q is entry q+1.
     */
    private static final int[] BX = {1, 0, -1, 0};
    private static final int[] BZ = {0, 1, 0, -1};

    /**
     * Heading 0 to 3; the constructor wraps any int, so ShipFrame(-1) and ShipFrame(7) both hold
     * 3.
     */
    private final int bow;

    /** @param quarters quarter turns about +y applied to the at-rest frame */
    public ShipFrame(int quarters) {
        this.bow = Math.floorMod(quarters, 4);
    }

    /** The frame with {@code k = 0}, bow on +x. */
    public static ShipFrame ground() {
        return new ShipFrame(0);
    }

    public int bow() {
        return bow;
    }

    /** This frame after one further quarter turn. */
    public ShipFrame turned() {
        // Wraps through the constructor, so turning heading 3 gives heading 0.
        return new ShipFrame(bow + 1);
    }

    /** Component of the world offset {@code (x, z)} along the bow. */
    public int fore(int x, int z) {
        return x * BX[bow] + z * BZ[bow];
    }

    /** Component of the world offset {@code (x, z)} along the starboard side. */
    public int stbd(int x, int z) {
        // (bow + 1) & 3 equals (bow + 1) mod 4 because bow is never negative.
        int right = (bow + 1) & 3;
        return x * BX[right] + z * BZ[right];
    }

    /** World x of the ship-local offset {@code (ahead, side)}. */
    public int dx(int ahead, int side) {
        // Inverse of fore/stbd: for k = 1, ahead 2 and side 1 give dx = 2*0 + 1*(-1) = -1 and dz =
        // 2*1 + 1*0 = 2, and back again fore(-1, 2) = 2 and stbd(-1, 2) = 1.
        return ahead * BX[bow] + side * BX[(bow + 1) & 3];
    }

    /** World z of the ship-local offset {@code (ahead, side)}. */
    public int dz(int ahead, int side) {
        return ahead * BZ[bow] + side * BZ[(bow + 1) & 3];
    }

    /** World x step of the bow direction. */
    public int bowX() {
        return BX[bow];
    }

    /** World z step of the bow direction. */
    public int bowZ() {
        return BZ[bow];
    }

    /**
     * Compass quarter nearest a horizontal vector.
     *
     * <p>Ties resolve to the lowest quarter.
     *
     * @return the quarter whose bow direction best aligns with {@code (dx, dz)}
     */
    public static int quarterOf(double dx, double dz) {
        int best = 0;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (int q = 0; q < 4; q++) {
            // component along the bow of quarter q
            double dot = dx * BX[q] + dz * BZ[q];
            // The epsilon lets a later quarter win only when strictly better: (1, 1) scores 1 for
            // both q = 0 and q = 1 and returns 0, and a zero vector returns 0.
            if (dot > bestDot + 1e-12) {
                bestDot = dot;
                best = q;
            }
        }
        return best;
    }

    /** Rotate {@code (x, z)} by {@code quarters} quarter turns: {@code R^k (x, z) = (-z, x)}. */
    public static int[] rotate(int x, int z, int quarters) {
        int rx = x, rz = z;
        // Negative turns wrap first, so -1 means three quarter turns and (1, 0) becomes (0, -1).
        for (int n = 0, k = Math.floorMod(quarters, 4); n < k; n++) {
            int t = rx;
            rx = -rz;
            rz = t;
        }
        return new int[] {rx, rz};
    }
}
