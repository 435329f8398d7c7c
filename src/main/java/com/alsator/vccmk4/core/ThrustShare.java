/*
 * Splits a signed thrust request across jets, using per-jet capacity, efficiency, airstream and
 * mount arrays that share one index. share first adds up each jet's deliverable thrust in the
 * requested direction. It then scales every contributing jet by one common fraction of the
 * request, signed by whether the jet's airstream points with or against it. capacity reports that
 * same sum alone, and delivered turns shares back into total thrust. capacityOf is the single rule
 * both sums rely on.
 */
package com.alsator.vccmk4.core;

/**
 * Divides one requested thrust across jets.
 *
 * <p>Each jet can deliver {@code capacity * efficiency * |airstream|} in the
 * direction its airstream points; a mounted jet counts in either direction.
 * Jets that cannot contribute are left out before scaling, and the result is
 * capped by the combined capacity.
 */
public final class ThrustShare {

    private ThrustShare() {
    }

    /**
     * @param sign     requested signed thrust; its sign picks the direction
     * @param capacity magnitude each jet can contribute
     * @return each jet's signed share
     */
    public static double[] share(double sign, double[] capacity, double[] efficiency,
                                 double[] airstream, boolean[] mounted) {
        int count = capacity.length;
        double[] share = new double[count];
        // A zero or non-finite request leaves every share at zero.
        if (!Double.isFinite(sign) || sign == 0) return share;

        double direction = Math.signum(sign);
        double available = 0;
        double[] deliverable = new double[count];
        for (int i = 0; i < count; i++) {
            double thrust = capacityOf(i, direction, capacity, efficiency, airstream, mounted);
            deliverable[i] = thrust;
            available += thrust;
        }
        if (available <= 0) return share;

        // Every contributing jet gets the same fraction, capped at 1, so a request above the
        // combined capacity runs all of them flat out. Example: a request of 5 against 20
        // available gives 0.25.
        double delivered = Math.min(1.0, Math.abs(sign) / available);
        for (int i = 0; i < count; i++) {
            if (deliverable[i] <= 0) continue;
            // A mounted jet facing against the request gets a negative share, so in delivered its
            // product with the airstream still points the requested way.
            double orientation = airstream[i] * direction > 0 ? 1.0 : -1.0;
            share[i] = clamp(efficiency[i], 0.0, 1.0) * delivered * orientation;
        }
        return share;
    }

    /** The combined capacity of all jets in the direction of {@code sign} (forward for zero). */
    public static double capacity(double sign, double[] capacity, double[] efficiency,
                                  double[] airstream, boolean[] mounted) {
        // Here zero counts as forward, whereas share returns nothing for a zero request.
        double direction = sign == 0 ? 1.0 : Math.signum(sign);
        double available = 0;
        for (int i = 0; i < capacity.length; i++) {
            available += capacityOf(i, direction, capacity, efficiency, airstream, mounted);
        }
        return available;
    }

    /** The total thrust the given shares produce. */
    public static double delivered(double[] share, double[] capacity, double[] airstream) {
        double total = 0;
        for (int i = 0; i < share.length; i++) {
            // The share already includes efficiency, so efficiency is not applied again. capacity
            // and airstream must be at least as long as share.
            total += share[i] * capacity[i] * airstream[i];
        }
        return total;
    }

    private static double capacityOf(int i, double direction, double[] capacity,
                                     double[] efficiency, double[] airstream,
                                     boolean[] mounted) {
        double contribution = capacity[i];
        double orientation = airstream[i];
        // A jet with a non-positive or non-finite capacity, or a zero or non-finite airstream,
        // never counts in either direction.
        if (contribution <= 0 || !Double.isFinite(contribution)
                || !Double.isFinite(orientation) || orientation == 0) return 0;
        // && binds tighter than ||, so a jet counts if it is mounted or if its airstream points
        // the requested way. If the mount array is null or too short, the missing entries count as
        // unmounted.
        boolean enabled = mounted != null && i < mounted.length && mounted[i] || orientation * direction > 0;
        if (!enabled) return 0;
        return contribution * clamp(efficiency[i], 0.0, 1.0) * Math.abs(orientation);
    }

    private static double clamp(double value, double min, double max) {
        // A NaN efficiency clamps to the minimum, so that jet contributes nothing.
        if (Double.isNaN(value)) return min;
        return value < min ? min : value > max ? max : value;
    }
}
