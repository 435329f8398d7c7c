/*
 * Sums levitation lift and vertical drag over a set of clusters. of folds each cluster into capped
 * lift, free lift and drag. lift then turns those totals into a force for the current vertical
 * speed.
 */
package com.alsator.vccmk4.air.core;

import java.util.List;

public record Levitation(double capped, double free, double drag) {

    public static final Levitation NONE = new Levitation(0, 0, 0);

    /**
     * Non-positive and non-finite totals become 0, so a net negative lift is dropped.
     */
    public Levitation {
        capped = positive(capped);
        free = positive(free);
        drag = positive(drag);
    }

    public record Cluster(double strength, double scale, double pressure, boolean selfLimited, boolean withPressure,
            boolean frictionWithGravity, double slowVertical, double fastVertical, double transition) {}

    public static Levitation of(List<Cluster> clusters, double gravity) {
        if (clusters == null || clusters.isEmpty()) return NONE;
        // Zero, negative or non-finite gravity falls back to 11.0.
        var g = gravity > 0 && Double.isFinite(gravity) ? gravity : 11.0;
        double capped = 0, free = 0, drag = 0;
        for (var c : clusters) {
            // A null cluster, a non-positive or NaN scale, or a zero or non-finite strength adds
            // nothing.
            if (c == null || !(c.scale() > 0) || !Double.isFinite(c.strength()) || c.strength() == 0) continue;
            // Pressure scales a cluster only when withPressure is set. A NaN pressure then counts
            // as 1 and a negative one as 0.
            double pressure = c.withPressure()
                    ? (Double.isFinite(c.pressure()) ? Math.max(0, c.pressure()) : 1)
                    : 1;
            double lift = c.strength() * c.scale() * pressure;
            if (c.selfLimited()) capped += lift; else free += lift;
            // The slow term counts only when transition is positive.
            double slow = c.transition() > 0 && Double.isFinite(c.slowVertical())
                    ? c.slowVertical() : 0;
            double fast = Double.isFinite(c.fastVertical()) ? c.fastVertical() : 0;
            drag += c.scale() * Math.max(0, slow + fast) * (c.frictionWithGravity() ? g : 1) * pressure;
        }
        return new Levitation(capped, free, drag);
    }

    public double lift(double verticalSpeed, double gravity) {
        if (!(gravity > 0) || !Double.isFinite(gravity)) return 0;
        double v = verticalSpeed > 0 && Double.isFinite(verticalSpeed) ? verticalSpeed : 0;
        // Capped lift is limited by the upward speed. For example capped 3, free 2, speed 1 and
        // gravity 10 give 10 × (2 + 1) = 30; with no upward speed only free lift remains.
        return gravity * (free + Math.min(capped, v));
    }

    public boolean any() {
        return capped > 0 || free > 0;
    }

    private static double positive(double value) {
        return value > 0 && Double.isFinite(value) ? value : 0;
    }
}
