/*
 * Computes each car's following room and a braking-based speed cap. rooms calls roomOf for every
 * car, and roomOf scans all other cars for the smallest non-negative separation ahead, then
 * subtracts this car's front extent and that car's rear extent. speedCap turns such a gap into a
 * maximum speed.
 */
package com.alsator.surveyor.core;

/**
 * The gap rule: each car finds the nearest car ahead along the track, and its
 * speed is capped by the room left to brake.
 */
public final class TrafficGap {
    /** A car's arc position, its front and rear extents, and its speed. */
    public record Car(double s, double front, double rear, double speed) {}

    /** A follower's room: bumper gap to the nearest car ahead and that car's index
     *  ({@code -1} when there is none). */
    public record Room(double gap, int ahead) {
        /**
         * Shared result for a car with nothing ahead.
         */
        public static final Room CLEAR = new Room(Double.POSITIVE_INFINITY, -1);
    }

    private TrafficGap() {}

    /**
     * How much room each car has: gap from this car's front to the rear of the
     * nearest car ahead along the track.
     */
    public static Room[] rooms(PathSpline spline, Car[] cars) {
        Room[] out = new Room[cars.length];
        for (int i = 0; i < cars.length; i++) out[i] = roomOf(spline, cars, i);
        return out;
    }

    /**
     * Room for one car. On a closed spline distance is measured forward around
     * the loop; cars at the same position only count as ahead if they come later
     * in the array.
     */
    public static Room roomOf(PathSpline spline, Car[] cars, int i) {
        Car car = cars[i];
        double gap = Double.POSITIVE_INFINITY;
        int ahead = -1;
        for (int j = 0; j < cars.length; j++) {
            if (j == i) continue;
            // Open splines use a plain difference, so cars behind come out negative and are
            // skipped.
            double diff = spline.closed()
                    ? spline.ahead(car.s(), cars[j].s())
                    : cars[j].s() - car.s();
            // Tie-break for coincident cars: only the later index counts as ahead, so two cars at
            // one spot do not each see the other.
            if (diff == 0 && j < i) continue;
            if (diff < 0) continue;
            if (diff < gap) {
                gap = diff;
                ahead = j;
            }
        }
        if (ahead < 0) return Room.CLEAR;
        // The gap is centre-to-centre minus both extents and goes negative when the cars overlap.
        return new Room(gap - car.front() - cars[ahead].rear(), ahead);
    }

    /**
     * Highest speed from which the follower can still brake within the gap
     * beyond {@code comfort}: sqrt(2 · aBrake · slack + (peerSpeed / 2)²).
     * Unlimited when the gap is infinite, zero when no slack is left.
     */
    public static double speedCap(double gap, double comfort, double aBrake, double peerSpeed) {
        if (!Double.isFinite(gap)) return Double.POSITIVE_INFINITY;
        // For example, gap 12, comfort 2, aBrake 5 and peerSpeed 4 give slack 10, a peer term of 2
        // and a cap of sqrt(100 + 4) ≈ 10.2.
        double slack = gap - comfort;
        if (slack <= 0) return 0;
        // A negative peer speed counts as 0.
        double peer = 0.5 * Math.max(0, peerSpeed);
        return Math.sqrt(2 * aBrake * slack + peer * peer);
    }
}
