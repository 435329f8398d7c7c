/*
 * Turns a level, its capacity and a signed per-minute rate into a countdown: time to the high mark
 * or full while rising, and time to run-out, the low mark or empty while falling. One steady flag
 * carries state between update calls and gives hysteresis: counting starts only above twice the
 * band and stops below the band. reset puts the flag back to steady.
 */
package com.alsator.inventory.core;

/**
 * Projects the time until a level reaches a threshold from its per-minute rate,
 * with a hysteresis dead band so a near-zero rate reads as steady.
 * Projections past {@link #HORIZON_SECONDS} read as steady too.
 */
public final class FlowClock {
    public static final double HORIZON_SECONDS = 30 * 24 * 3600.0;

    public enum Kind { NONE, STEADY, FULL, EMPTY, LOW, HIGH, RUNTIME }

    public record Projection(Kind kind, double seconds) {
        public static final Projection NONE = new Projection(Kind.NONE, 0);
        public static final Projection STEADY = new Projection(Kind.STEADY, 0);

        public boolean counting() { return kind != Kind.NONE && kind != Kind.STEADY; }
    }

    private boolean steady = true;

    /** The dead band for a given window size. */
    public static double band(double window) {
        // The band is 0.001 of the window with a floor of 0.5; a window of 1000 gives 1.0, so
        // counting starts above 2.0 per minute and stops below 1.0.
        return Math.max(0.5, 0.001 * Math.max(0.0, window));
    }

    public Projection update(double amount, double capacity, double perMin,
                             Double low, Double high, boolean running) {
        // Without an explicit window, the capacity sizes the dead band.
        return update(amount, capacity, perMin, low, high, running, capacity);
    }

    /**
     * @param window the amount the dead band is sized against
     */
    public Projection update(double amount, double capacity, double perMin,
                             Double low, Double high, boolean running, double window) {
        // A non-positive capacity also resets the hysteresis, so counting restarts from steady.
        if (capacity <= 0) { steady = true; return Projection.NONE; }

        double band = band(window);
        double mag = Math.abs(perMin);
        if (steady) {
            if (mag > 2 * band) steady = false;
        } else if (mag < band) {
            steady = true;
        }
        if (steady) return Projection.STEADY;

        double perSec = perMin / 60.0;
        Projection projection;
        if (perMin > 0) {
            // The high mark takes precedence until it is reached; past it, the target becomes
            // full.
            if (high != null && amount < high) {
                projection = new Projection(Kind.HIGH, (high - amount) / perSec);
            } else if (amount < capacity) {
                projection = new Projection(Kind.FULL, (capacity - amount) / perSec);
            } else {
                return Projection.STEADY;
            }
        } else if (running) {
            projection = amount > 0
                    ? new Projection(Kind.RUNTIME, amount / (-perSec))
                    : Projection.STEADY;
        } else if (low != null && amount > low) {
            projection = new Projection(Kind.LOW, (amount - low) / (-perSec));
        } else if (amount > 0) {
            projection = new Projection(Kind.EMPTY, amount / (-perSec));
        } else {
            return Projection.STEADY;
        }
        // Example: 600 units falling at 10 per minute gives 600 / (10 / 60) = 3600 seconds;
        // anything beyond thirty days reads as steady.
        return projection.seconds() > HORIZON_SECONDS ? Projection.STEADY : projection;
    }

    public boolean isSteady() {
        return steady;
    }

    public void reset() {
        steady = true;
    }
}
