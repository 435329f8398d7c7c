/*
 * Carries poses through a rigid motion: a turn of the x–z plane about a pivot, then a shift.
 * between() builds the move that takes one pose to another. point(), heading(), orientation() and
 * box() apply the same turn and shift to different kinds of values.
 */
package com.alsator.surveyor.core;

/**
 * A rigid move: a turn about the vertical axis through (px, py, pz) by
 * {@code turn}, followed by a shift of (dx, dy, dz). Points, orientations,
 * headings and boxes can be carried through it.
 */
public record RigidMove(double px, double py, double pz, double turn,
                        double dx, double dy, double dz) {

    /** The identity move. */
    public static final RigidMove NONE = new RigidMove(0, 0, 0, 0, 0, 0, 0);

    /** Between two poses, where the heading difference is wrapped. */
    public static RigidMove between(double px, double py, double pz, double turn,
                                    double tx, double ty, double tz, double tturn) {
        // The shift is target minus pivot, so point(px, py, pz) lands exactly on (tx, ty, tz).
        return new RigidMove(px, py, pz, PathSpline.wrapAngle(tturn - turn),
                             tx - px, ty - py, tz - pz);
    }

    /** A point, moved. */
    public double[] point(double x, double y, double z) {
        // Offsets from the pivot are turned in the x–z plane and y is only shifted. Example: a
        // turn of π/2 takes the offset (1, 0) to (0, 1).
        double c = Math.cos(turn), s = Math.sin(turn);
        double ax = x - px, az = z - pz;
        return new double[]{px + ax * c - az * s + dx,
                            y + dy,
                            pz + ax * s + az * c + dz};
    }

    /** An orientation quaternion [w, x, y, z], turned about the vertical axis by the same turn. */
    public double[] orientation(double w, double x, double y, double z) {
        // Combines the quaternion with a y-axis rotation built from half of -turn, since
        // quaternions use half angles.
        double h = -turn / 2.0, hs = Math.sin(h), hc = Math.cos(h);
        return new double[]{hc * w + hs * y, hc * x + hs * z, hc * y - hs * w, hc * z - hs * x};
    }

    /** A heading, moved. */
    public double heading(double h) { return PathSpline.wrapAngle(h + turn); }

    /**
     * A box, moved: the axis-aligned bounds {minX, minY, minZ, maxX, maxY, maxZ}
     * of its eight moved corners.
     */
    public double[] box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // The bounds start at infinities so the first moved corner sets them.
        double[] b = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                      Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int k = 0; k < 8; k++) {
            // Bits 0, 1 and 2 of k choose the x, y and z end of each corner, so the eight values
            // of k cover every corner. A turn that is not a multiple of 90° gives a larger box: a
            // unit square turned 45° spans about 1.41 blocks.
            double[] p = point((k & 1) == 0 ? x1 : x2, (k & 2) == 0 ? y1 : y2, (k & 4) == 0 ? z1 : z2);
            for (int i = 0; i < 3; i++) {
                b[i] = Math.min(b[i], p[i]);
                b[3 + i] = Math.max(b[3 + i], p[i]);
            }
        }
        return b;
    }

    /** Length of the shift. */
    public double distance() { return Math.sqrt(dx * dx + dy * dy + dz * dz); }
}
