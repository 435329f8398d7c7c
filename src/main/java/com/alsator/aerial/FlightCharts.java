/*
 * Static helpers that turn a readout into load and drag figures. The hold helpers form a
 * chain: usableAt gives an exponentially decaying fraction, holdAt scales the required hold from
 * mustHold by that fraction, and spareAt subtracts the requirement again. Each returns NaN as soon
 * as an input is unknown. The drag estimate prefers the measured top speed, falls back to the
 * helm's full-ahead speed, and divides the forward thrust available at that speed by the speed.
 */
package com.alsator.aerial;

/** Endurance and drag helpers over a readout. */
public final class FlightCharts {
    public static final double RESERVE = 0.90D;

    private FlightCharts() {}

    /** Fraction left at an altitude: exp(-lapse * (altitude - ceiling)). NaN without a finite
     *  altitude and ceiling or a positive lapse. */
    public static double usableAt(double altitude, double ceiling, double lapse) {
        if (!Double.isFinite(altitude) || !Double.isFinite(ceiling) || !(lapse > 0.0D)) return Double.NaN;
        // Example: a lapse of 0.01 and an altitude 100 above the ceiling give exp(-1) ≈ 0.37; an
        // altitude below the ceiling gives a value above 1.
        return Math.exp(-lapse * (altitude - ceiling));
    }

    /** Carried mass less the learned hidden load (converted by gravity);
     *  NaN when nothing is carried. */
    public static double mustHold(AirframeReadout estimate) {
        if (!Double.isFinite(estimate.carried) || !(estimate.carried > 0.0D)) return Double.NaN;
        double hidden = estimate.snapshot.parts().learned().hidden();
        // Example: carried 500, hidden 980 and gravity 9.8 give a hidden mass of 100 and a result
        // of 400; an unknown hidden value counts as zero.
        double hiddenMassKg = Double.isFinite(hidden) && estimate.gravity > 0.0D
                ? Math.max(0.0D, hidden) / estimate.gravity : 0.0D;
        return Math.max(0.0D, estimate.carried - hiddenMassKg);
    }

    /** The required hold scaled by the usable fraction at the given altitude. */
    public static double holdAt(double altitude, double ceiling, double lapse,
                                double mustHoldKg) {
        double usable = usableAt(altitude, ceiling, lapse);
        return Double.isFinite(usable) && Double.isFinite(mustHoldKg) ? mustHoldKg * usable : Double.NaN;
    }

    /** Hold at the given altitude minus the required hold; NaN when unknown. */
    public static double spareAt(double altitude, double ceiling, double lapse,
                                 double mustHoldKg) {
        double hold = holdAt(altitude, ceiling, lapse, mustHoldKg);
        // Equals mustHoldKg × (usable − 1), so it turns negative once any fraction has decayed.
        return Double.isFinite(hold) ? hold - mustHoldKg : Double.NaN;
    }

    public enum DragSource { MEASURED, LEARNED, NONE }
    public record Drag(double slope, DragSource source, double top) {
        public static final Drag NONE = new Drag(Double.NaN, DragSource.NONE, Double.NaN);
    }

    public static double pushAt(AirframeReadout estimate, double speed) {
        // Density defaults to 1.0 when pressure is unknown, and negative speeds are clamped to
        // zero.
        double rho = Double.isFinite(estimate.pressure) ? estimate.pressure : 1.0D;
        return AirframeMath.forwardThrustAt(estimate.snapshot, estimate.snapshot.body().nose(),
                Math.max(0.0D, speed), rho);
    }

    /** Drag slope from the measured top speed, else from the helm's
     *  full-ahead speed. */
    public static Drag drag(AirframeReadout estimate) {
        if (Double.isFinite(estimate.topSpeed) && estimate.topSpeed > 0.1D) {
            double push = pushAt(estimate, estimate.topSpeed);
            // The slope is thrust per unit speed, so 20 thrust at a top speed of 10 gives 2; a
            // non-positive push falls through to the next source.
            if (push > 0.0D) return new Drag(push / estimate.topSpeed, DragSource.MEASURED, estimate.topSpeed);
        }
        AerialSnapshot.Helm helm = estimate.snapshot.helm();
        if (helm.known() && Double.isFinite(helm.fullAhead()) && helm.fullAhead() > 0.1D) {
            double push = pushAt(estimate, helm.fullAhead());
            if (push > 0.0D) return new Drag(push / helm.fullAhead(), DragSource.LEARNED, helm.fullAhead());
        }
        return Drag.NONE;
    }

    /** True when the achieved value reaches 90% of the command. */
    public static boolean propsLimit(double achieved, double cruiseCommand) {
        return Double.isFinite(achieved) && Double.isFinite(cruiseCommand) && achieved >= 0.9D * cruiseCommand;
    }
}
