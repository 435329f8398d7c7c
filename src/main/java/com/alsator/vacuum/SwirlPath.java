/*
 * Turns flight progress t into a position, a rotation and a scale for a swallowed item. All three
 * go through eased, so the item starts slowly and speeds up toward the end. at maps eased progress
 * onto the chord and adds a circular offset in a plane perpendicular to it.
 */
package com.alsator.vacuum;

/**
 * Where a swallowed item is at progress {@code t}, as pure geometry.
 *
 * <p>The path is a corkscrew around the straight line from start to end.
 * Its amplitude rises to a belly and falls back to zero, so the item
 * arrives at the end rather than circling it at a fixed radius.
 */
public final class SwirlPath {
    private SwirlPath() {}

    /** Progress clamped to [0,1] and eased by a power of 1.6. */
    public static double eased(double t) {
        // Eased 0.5 is about 0.33, so half the time covers about a third of the way.
        return Math.pow(Math.max(0, Math.min(1, t)), 1.6);
    }

    /**
     * Position at progress {@code t} on the line {@code start→end}.
     *
     * @param radius how far around the chord the item orbits, in blocks
     * @param turns  full revolutions over the whole flight
     * @param phase  starting angle, so two swirls launched together do not
     *               overlap
     */
    public static double[] at(double[] start, double[] end, double radius, double turns,
                              double phase, double t) {
        double k = eased(t);
        double dx = end[0] - start[0], dy = end[1] - start[1], dz = end[2] - start[2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double[] base = {start[0] + dx * k, start[1] + dy * k, start[2] + dz * k};
        // When start and end coincide there is no direction to build a frame from, so the bare
        // point is returned without a swirl.
        if (len < 1.0e-6) return base;
        // A frame perpendicular to the chord, so the corkscrew winds around
        // the line of travel.
        double[] dir = {dx / len, dy / len, dz / len};
        double[] u = perpendicular(dir);
        // dir and u are perpendicular unit vectors, so v is a unit vector that completes the
        // frame.
        double[] v = cross(dir, u);
        // 4k(1-k) is zero at both ends and peaks mid-flight.
        double amp = radius * 4.0 * k * (1.0 - k);
        double angle = phase + 2.0 * Math.PI * turns * k;
        // Example: at k = 0.5 with radius 0.4, amp is 0.4 × 4 × 0.25 = 0.4.
        double cu = Math.cos(angle) * amp, cv = Math.sin(angle) * amp;
        return new double[]{
                base[0] + u[0] * cu + v[0] * cv,
                base[1] + u[1] * cu + v[1] * cv,
                base[2] + u[2] * cu + v[2] * cv};
    }

    /** Rotation in degrees: {@code spin} turns as an offset, plus two full
     *  turns over the flight. */
    public static float tumble(double t, double spin) {
        // Example: spin 0.25 starts at 90 degrees and ends at 810.
        return (float) (spin * 360.0 + 720.0 * eased(t));
    }

    /** Scale at progress: full size until 70% eased progress, then shrinking
     *  to 40% at the end. */
    public static float scale(double t) {
        double k = eased(t);
        if (k < 0.7) return 1.0F;
        // Example: k = 0.85 gives 1 - 0.5 × 0.6 = 0.7, and k = 1 gives 0.4.
        return (float) (1.0 - (k - 0.7) / 0.3 * 0.6);
    }

    private static double[] perpendicular(double[] d) {
        // For a nearly vertical direction the y axis is almost parallel to d and would give a
        // near-zero cross product, so x is used instead.
        double[] pick = Math.abs(d[1]) > 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0};
        double[] c = cross(pick, d);
        double l = Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
        return new double[]{c[0] / l, c[1] / l, c[2] / l};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]};
    }
}
