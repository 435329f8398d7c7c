/*
 * Computes a tower's geometry from a fractional height. The height is clamped to stages 1..4, and
 * per-stage tables are blended with smoothstep between the two whole stages around it. The
 * constructor derives every field once; section, sectionRadius and eyeY then read those fields to
 * place the column sections and the camera.
 */
package com.alsator.stormcoil;

/**
 * The tower's shape at a given height, as data: the toroid, the orb above
 * it, the rods easing in toward the top stage, and the column sections from
 * the deck up. Values per stage 1..4 are blended with a smoothstep between
 * whole stages. Pure: scalars only.
 */
public final class CoilForm {

    /** The deck height the column sections start from. */
    public static final double DECK = 10.4;
    public static final double SUNK = 0.3;

    /** Toroid major radius per stage 1..4. */
    static final double[] MAJOR = {4.6, 6.2, 7.8, 9.6};
    /** Toroid tube radius per stage 1..4. */
    static final double[] TUBE = {1.8, 2.3, 2.8, 3.4};
    /** Orb radius per stage 1..4. */
    static final double[] ORB = {2.4, 3.0, 3.8, 4.8};
    public static final double COLUMN = 2.4;

    public final double height;
    /** Tower top: 0.6 below the top of the clamped height, in pixels. */
    public final double top;
    /** Toroid centre, one tube radius below the top. */
    public final double toroidY;
    public final double major, tube;
    public final double rods, orb, orbY;   // rods eases 0..1 from height 3 to 4

    private CoilForm(double height) {
        this.height = height;
        // s clamps the stage into 1..4, while the height field keeps the raw value that eyeY uses.
        double s = Math.max(1, Math.min(4, height));
        int lo = (int) Math.floor(s);
        // At s = 4, hi equals lo, so the blend stays on the last table entry and never indexes
        // past it.
        int hi = Math.min(4, lo + 1);
        double t = smooth(s - lo);
        // Example at height 2.5: lo 2, hi 3 and t = smooth(0.5) = 0.5. That gives major 7.0, tube
        // 2.55, top 39.4 and toroidY 36.85.
        major = MAJOR[lo - 1] + (MAJOR[hi - 1] - MAJOR[lo - 1]) * t;
        tube = TUBE[lo - 1] + (TUBE[hi - 1] - TUBE[lo - 1]) * t;
        top = 16 * s - 0.6;
        toroidY = top - tube;
        rods = smooth(Math.max(0, Math.min(1, s - 3)));
        orb = ORB[lo - 1] + (ORB[hi - 1] - ORB[lo - 1]) * t;
        double globeBase = toroidY + 0.5 * tube;
        // Continuing the example, orb is 3.4 and its centre is 36.85 + 1.275 + 3.4 = 41.525. That
        // is one orb radius above a base halfway up the tube.
        orbY = globeBase + orb;
    }
    /** The geometry at a height. */
    public static CoilForm at(double height) {
        return new CoilForm(height);
    }

    /** Y span of column section {@code i}: the deck-to-toroid rise in thirds,
     *      each section reaching down to overlap the one below. */
    public double[] section(int i) {
        // The rise is floored at 1, so a low toroid still gives three sections of positive height.
        double crown = DECK, ceiling = Math.max(1, toroidY - crown);
        // Section 0 reaches 0.3 below the deck; higher sections reach 0.6 into the one below.
        double step = ceiling / 3, overlap = i > 0 ? 0.3 * 2 : 0.15 * 2;
        return new double[]{crown + step * i - overlap, crown + step * (i + 1)};
    }
    /** Eye height: the orb centre, lowered by up to the orb's overshoot past
     *      the block top as {@code yCamera} goes 0..1. */
    public double eyeY(double yCamera) {
        // With the height 2.5 example the ceiling is 39.75 and the orb top 44.925, so the overhang
        // is 5.175. A yCamera of 1 then puts the eye at 36.35.
        double ceiling = 16 * height - 0.25, overhang = Math.max(0, orbY + orb - ceiling);
        return orbY - Math.max(0, Math.min(1, yCamera)) * overhang;
    }

    /** Radius of column section {@code i}, narrowing by 0.3 per section. */
    public double sectionRadius(int i) {
        // Section 0 has the full COLUMN radius of 2.4; section 2 has 1.8.
        return 2.4 - 0.3 * i;
    }

    /**
     * Smoothstep of {@code t} clamped into 0..1.
     */
    static double smooth(double t) {
        double s = Math.max(0, Math.min(1, t));
        // Example: 0.25 maps to 0.15625 and 0.5 to 0.5, and the ends stay at 0 and 1.
        return s * s * (3 - 2 * s);
    }


}
