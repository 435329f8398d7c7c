/*
 * Finds the nearest rail through a Locator and returns how far a shoe must move along a planar
 * axis to line up with it, clamped to ±MAX. The search starts from a position projected ahead by
 * velocity × lookback. Each result carries the hit so callers can tell whether any rail was found.
 */
package com.alsator.powertrack.core;

/**
 * Works out how far a shoe has to slide sideways to meet the nearest rail found through a {@link Locator}.
 */
public final class ShoeSlide {

    /** Bound on any slide produced here, and the search reach for {@link #free} and {@link #alongX}. */
    public static final double MAX = 1.5;

    /** Search reach used by {@link #onCar}. */
    public static final double CENTRE_REACH = 0.75;

    /** Vertical limits passed to the search. */
    public static final double MIN_ABOVE = 1.0;
    public static final double MAX_ABOVE = 2.0;

    /** Finds the nearest rail around a point. */
    @FunctionalInterface
    public interface Locator {
        /**
         * Returns null when no rail is within reach or within the vertical limits.
         */
        RailLayout.Hit nearest(double x, double y, double z, double reach, double minAbove, double maxAbove);
    }

    public record Result(double slide, RailLayout.Hit hit) {
        public boolean found() { return hit != null; }
    }

    private ShoeSlide() {}

    /**
     * Slide for a shoe on a car. {@code base} is the position (x, y, z), {@code velocity} the planar
     * velocity (x, z), {@code axis} the planar unit axis the slide is measured along and {@code offset}
     * the shoe's distance from {@code base} along that axis. The position is projected ahead by
     * {@code lookback}. Without a rail the slide moves the shoe back by {@code offset}.
     */
    public static Result onCar(Locator locator, double[] base, double[] velocity, double[] axis,
                               double offset, double lookback) {
        double px = base[0] + velocity[0] * lookback, pz = base[2] + velocity[1] * lookback;
        // Steps back by offset along the axis to the point under base, and searches there with the
        // smaller reach.
        double qx = px - axis[0] * offset, qz = pz - axis[1] * offset;
        RailLayout.Hit hit = locator.nearest(qx, base[1], qz, CENTRE_REACH, MIN_ABOVE, MAX_ABOVE);
        if (hit == null) return new Result(clamp(-offset), null);
        // The slide is measured from the projected base, not the search point. Example: axis (1,
        // 0), hit.x − px = 0.4 gives 0.4.
        return new Result(clamp((hit.x() - px) * axis[0] + (hit.z() - pz) * axis[1]), hit);
    }

    /**
     * Slide for a free shoe at {@code base} projected ahead by {@code lookback}; zero without a rail.
     */
    public static Result free(Locator locator, double[] base, double[] velocity, double[] axis, double lookback) {
        double px = base[0] + velocity[0] * lookback, pz = base[2] + velocity[1] * lookback;
        RailLayout.Hit hit = locator.nearest(px, base[1], pz, MAX, MIN_ABOVE, MAX_ABOVE);
        if (hit == null) return new Result(0, null);
        return new Result(clamp((hit.x() - px) * axis[0] + (hit.z() - pz) * axis[1]), hit);
    }

    /**
     * Whether the nearest rail runs mostly along X, or null when no rail is within range.
     */
    public static Boolean alongX(Locator locator, double[] base) {
        RailLayout.Hit hit = locator.nearest(base[0], base[1], base[2], MAX, MIN_ABOVE, MAX_ABOVE);
        // Compares the sizes of the hit's x and z tangent components; a tie counts as along X.
        return hit == null ? null : Math.abs(hit.tx()) >= Math.abs(hit.tz());
    }

    /**
     * Keeps every slide within [-MAX, MAX].
     */
    private static double clamp(double v) { return Math.max(-MAX, Math.min(MAX, v)); }
}
