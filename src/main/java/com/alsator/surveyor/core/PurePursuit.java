/*
 * Computes, in one stateless call, the signed curvature that steers a vehicle at a position and
 * heading onto a target point.
 */
package com.alsator.surveyor.core;

/**
 * Pure-pursuit curvature toward a lookahead target:
 * {@code curvature = 2*cross(h, d) / |d|^2}, where {@code d} is the target
 * relative to the position and {@code h} the heading. A target straight ahead
 * gives 0; the sign follows the turn. A target at the position gives 0.
 */
public final class PurePursuit {
    private PurePursuit() {}

    public static double curvature(double x, double y, double hx, double hy, double tx, double ty) {
        double dx = tx - x, dy = ty - y;
        double d2 = dx * dx + dy * dy;
        if (d2 < 1e-9) return 0;
        // Example: at the origin heading (1,0) with target (2,2), 2*2/8 = 0.5. h is not normalised
        // here, so its length scales the result.
        return 2 * (hx * dy - hy * dx) / d2;
    }
}
