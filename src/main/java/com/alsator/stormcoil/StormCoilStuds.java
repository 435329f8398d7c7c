/*
 * Maps between the coil's block-local pixel coordinates and its two studs, under quarter-turn
 * rotations. turn rotates a point about the block's 16-pixel square. anchor turns a stud's fixed
 * position into place and scales it to blocks for effects. pick undoes the rotation on a clicked
 * point and chooses the stud nearest along z.
 */
package com.alsator.stormcoil;

/**
 * Geometry of the coil's two studs: index 0 is the inner stud, index 1 the
 * outer. Positions are in pixels (1/16 block) unless stated otherwise.
 */
public final class StormCoilStuds {

    public static final int IN = 0;
    public static final int OUT = 1;
    public static final int COUNT = 2;

    public static final double EYE_X = 0.7;
    public static final double EYE_Y = 3.6;

    /** Depth of each stud along z. */
    public static final double[] STUD_Z = {4.5, 11.5};

    private StormCoilStuds() {}

    public static boolean isStud(int stud) { return stud == IN || stud == OUT; }

    /** Host position of a stud, in blocks — for sparks and particles. */
    public static double[] anchor(int rotation, int stud) {
        // Any stud value other than OUT falls back to the inner stud. Rotation 1 moves the inner
        // stud (0.7, 4.5) to (11.5, 0.7), which is (0.719, 0.044) in blocks.
        double[] d = turn(rotation, EYE_X, STUD_Z[stud == OUT ? OUT : IN]);
        // Height is fixed at 0.225 blocks, whatever the rotation.
        return new double[] { d[0] / 16.0, 0.225, d[1] / 16.0 };
    }

    /**
     * Which stud is nearest a clicked point (host-local blocks), or -1 when the
     * point lies outside the studs' band.
     */
    public static int pick(int rotation, double lx, double ly, double lz) {
        // Applies the inverse turn: rotation 1 becomes 3, and turn(3, 16 - z, x) gives back (x,
        // z).
        double[] d = turn((4 - Math.floorMod(rotation, 4)) % 4, lx * 16.0, lz * 16.0);
        double py = ly * 16.0;
        // The band is x up to 5 pixels and height 0.5 to 7 pixels; anything outside returns -1.
        if (d[0] > 5.0 || py < 0.5
                || py > 7.0) return -1;
        int best = -1;
        // Starting at EYE_Y (3.6) means a point more than 3.6 pixels in z from both studs gives
        // -1. At z = 8 both gaps are 3.5, and strict < keeps the inner stud.
        double bestGap = EYE_Y;
        for (int stud = 0; stud < COUNT; stud++) {
            double gap = Math.abs(d[1] - STUD_Z[stud]);
            if (gap < bestGap) {
                bestGap = gap;
                best = stud;
            }
        }
        return best;
    }

    /** Rotate a host-local (x, z) in pixels by quarter turns. */
    public static double[] turn(int rotation, double x, double z) {
        return switch (Math.floorMod(rotation, 4)) {
            // Each case turns the point one more quarter about the block's 16-pixel square; x and
            // z stay in 0..16 for inputs in that range.
            case 1 -> new double[] { 16.0 - z, x };
            case 2 -> new double[] { 16.0 - x, 16.0 - z };
            case 3 -> new double[] { z, 16.0 - x };
            default -> new double[] { x, z };
        };
    }
}
