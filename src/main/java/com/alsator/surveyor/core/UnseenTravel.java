/*
 * Helpers for moving a car along a spline while it is outside the loaded area. advance and
 * speedAfter step position and speed, and place and move turn an arc position into a lifted pose.
 * intersects, riding and onRoad test boxes laid out as min x, y, z followed by max x, y, z, and
 * chunkSpan lists the chunks a footprint touches. Every method is stateless except Settle, which
 * keeps its run count between feed calls.
 */
package com.alsator.surveyor.core;

/**
 * Vehicle transport outside the loaded game area.
 */
public final class UnseenTravel {
    private UnseenTravel() {}

    /** Consecutive agreeing ticks needed to settle. */
    public static final int SETTLE_TICKS = 20;
    /** The car is reported this high above the deck under its wheels. */
    public static final double LIFT = 0.15;
    public static final double MARGIN = 16.0;

    /**
     * Arc position after travelling at {@code v} for {@code dt}, wrapped onto the
     * spline. Without a positive length, speed and time step the position only wraps.
     */
    public static double advance(PathSpline spline, double s, double v, double dt) {
        // Negative or NaN speed or time step also leaves s only wrapped, so the position never
        // moves backwards.
        if (spline.length() <= 0 || !(v > 0) || !(dt > 0)) return spline.wrap(s);
        return spline.wrap(s + v * dt);
    }

    /**
     * Speed after {@code dt} under held thrust and braking, using the exact
     * solution of the first-order velocity model rather than an Euler step.
     */
    public static double speedAfter(double v, double thrust, double braking,
                                     PlantModel deck, double dt) {
        // A non-finite or negative speed starts from 0, thrust is clamped to [0, 1], and a
        // non-finite braking counts as full braking.
        double u = Double.isFinite(v) ? Math.max(0, v) : 0;
        if (dt <= 0 || !Double.isFinite(dt)) return u;
        double t = Double.isFinite(thrust) ? Math.max(0, Math.min(1, thrust)) : 0;
        double blend = Double.isFinite(braking) ? Math.max(0, Math.min(1, braking)) : 1;
        // Braking raises the decay rate from 1/tau toward 1/tauBrake when tauBrake is shorter than
        // tau; otherwise gain stays 1.
        double gain = 1 + Math.max(0, deck.tau() / deck.tauBrake() - 1) * blend;
        // ceiling is the steady speed: k times thrust, reduced by braking and divided by gain;
        // full braking makes it 0.
        double ceiling = deck.k() * t * (1 - blend) / gain;
        // Exact decay: v = ceiling + (u - ceiling)·e^(-dt·gain/tau). For example, u 0, ceiling 10,
        // dt equal to tau and gain 1 give 10(1 - e^-1) ≈ 6.32.
        return Math.max(0, ceiling + (u - ceiling) * Math.exp(-dt * gain / deck.tau()));
    }

    /** A one-way route with route still left is not yet arrived. */
    public static boolean atEnd(PathSpline spline, double s) {
        // Closed splines never report an end.
        return !spline.closed() && s >= spline.length() - 1e-6;
    }

    public record Place(double x, double y, double z, double heading) {}

    /** The transform at an arc position: centerline frame, unlifted. */
    public static Place place(PathSpline spline, double s) {
        // Wrapping first makes every accessor read the same position.
        double wrapped = spline.wrap(s);
        double[] tangent = spline.tangent(wrapped);
        return new Place(spline.x(wrapped), spline.y(wrapped), spline.z(wrapped),
                PathSpline.heading(tangent[0], tangent[1]));
    }

    /**
     * The reported deck position: the centerline pose, lifted. When both the grid
     * height and the deck offset are known their sum is used; otherwise the
     * centerline height plus {@code railBelow}.
     */
    public static RigidMove move(double ox, double oy, double oz, double yaw,
                                  Place centerline, double gridPeony, double deckDy,
                                  double railBelow) {
        // Both values must be finite; otherwise the height is the centerline height plus
        // railBelow, and LIFT is added in either case.
        double dy = Double.isFinite(deckDy) && Double.isFinite(gridPeony)
                ? gridPeony + deckDy : centerline.y() + railBelow;
        return RigidMove.between(ox, oy, oz, yaw,
                centerline.x(), dy + LIFT, centerline.z(), centerline.heading());
    }

    /** Two exclusive boxes meet iff each overlaps the other on every axis. */
    public static boolean intersects(double[] a, double[] b) {
        // The comparisons are strict, so boxes that only touch on a face do not intersect.
        return a[0] < b[3] && a[3] > b[0]
                && a[1] < b[4] && a[4] > b[1]
                && a[2] < b[5] && a[5] > b[2];
    }

    /**
     * Whether the rider box sits on the peek box: its x/z centre lies inside the
     * peek's footprint, its floor is at least half a block above the peek's floor,
     * and its volume is smaller.
     */
    public static boolean riding(double[] rider, double[] peek) {
        // Null or short arrays never count as riding.
        if (rider == null || peek == null
                || rider.length < 6 || peek.length < 6) return false;
        double cx = (rider[0] + rider[3]) * 0.5;
        double cz = (rider[2] + rider[5]) * 0.5;
        boolean inside = cx >= peek[0] && cx <= peek[3]
                && cz >= peek[2] && cz <= peek[5];
        // Only the floors are compared; the rider's top is not checked.
        boolean above = rider[1] >= peek[1] + 0.5;
        double riderVolume = (rider[3] - rider[0]) * (rider[4] - rider[1]) * (rider[5] - rider[2]);
        double peekVolume = (peek[3] - peek[0]) * (peek[4] - peek[1]) * (peek[5] - peek[2]);
        return inside && above && riderVolume < peekVolume;
    }

    /** Counts consecutive ticks on which every exit agrees; any other tick resets the run. */
    public static final class Settle {
        private final int need;
        private int run;
        /**
         * A need of 0 or less becomes 1.
         */
        public Settle(int need) { this.need = Math.max(1, need); }
        public boolean feed(boolean allExitsTell) {
            // run saturates at need, so feed keeps returning true while agreement continues.
            run = allExitsTell ? Math.min(run + 1, need) : 0;
            return run >= need;
        }
        public int run() { return run; }
        public void reset() { run = 0; }
    }

    /** Chunk span (minX, minZ, maxX, maxZ) of a box's footprint widened by the margin. */
    public static int[] chunkSpan(double[] box, double margin) {
        // Flooring and then shifting right by 4 divides by 16 toward negative infinity: minX -3.5
        // with margin 16 gives floor(-19.5) = -20, and -20 >> 4 = -2.
        return new int[]{
                (int) Math.floor(box[0] - margin) >> 4, (int) Math.floor(box[2] - margin) >> 4,
                (int) Math.floor(box[3] + margin) >> 4, (int) Math.floor(box[5] + margin) >> 4};
    }

    /**
     * Whether a box's footprint, in the road frame at (sx, sz) facing
     * {@code angle}, reaches the span from {@code behind} to {@code ahead} along
     * the road and lies within 0.8 of the road axis across it.
     */
    public static boolean onRoad(double[] box, double sx, double sz, double angle,
                                 double ahead, double behind) {
        // Axis along the road for angle, with 0 pointing toward -z; the across axis is its
        // perpendicular.
        double ax = Math.sin(angle), az = -Math.cos(angle);
        double minA = Double.POSITIVE_INFINITY, maxA = Double.NEGATIVE_INFINITY;
        double minC = Double.POSITIVE_INFINITY, maxC = Double.NEGATIVE_INFINITY;
        // The four footprint corners come from the bits of i: bit 0 picks min or max x and bit 1
        // picks min or max z.
        for (int i = 0; i < 4; i++) {
            double x = (i & 1) == 0 ? box[0] : box[3];
            double z = (i & 2) == 0 ? box[2] : box[5];
            double dx = x - sx, dz = z - sz;
            // a is the corner's distance along the road and c its distance across it.
            double a = dx * ax + dz * az;
            double c = dx * -az + dz * ax;
            minA = Math.min(minA, a); maxA = Math.max(maxA, a);
            minC = Math.min(minC, c); maxC = Math.max(maxC, c);
        }
        // Half-width of the road across its axis.
        return maxA >= -behind && minA <= ahead && maxC >= -0.8 && minC <= 0.8;
    }
}
