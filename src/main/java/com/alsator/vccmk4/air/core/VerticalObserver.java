/*
 * Learns how an air ship's vertical acceleration depends on vertical speed, wing command, thrust
 * and a constant offset, by recursive least squares with forgetting. State is the estimate theta,
 * its covariance p, a per-term variance ceiling cap, and per-term bounds lo and hi, all filled by
 * reset from the mass and gravity. Each tick the caller builds regressors, may read predict, and
 * feeds observe, which gates outliers, moves theta within its bounds and ages the covariance.
 * setLoadRoom, atMost and dropLoad adjust the constant term from outside. A reset undoes
 * setLoadRoom and setDragPrior because it rewrites the bounds. state and restore carry only theta.
 */
package com.alsator.vccmk4.air.core;

import java.util.Arrays;

/**
 * Estimates the vertical force balance of an air ship with a bounded recursive least-squares
 * filter over four terms: drag against vertical speed, wing command, thrust, and a constant
 * term whose negative part is the unmodeled load.
 */
public final class VerticalObserver {

    public static final int DRAG = 0;
    public static final int WING = 1;
    public static final int THRUST = 2;
    public static final int CONSTANT = 3;

    public static final int TERMS = 4;

    /**
     * Dividing the covariance by 0.995 each update inflates it by 0.5 percent, so old samples fade
     * with an effective memory of about 200 updates.
     */
    static final double FORGET = 0.995;

    static final double NOISE_SHARE = 0.02;

    /**
     * A residual counts as an outlier when it exceeds six standard deviations of the predicted
     * innovation.
     */
    static final double GATE = 6.0;

    public static final double DRAG_PRIOR = 0.45;
    static final double DRAG_FLOOR = 0.25;
    static final double DRAG_CEILING = 4.0;

    static final double WING_SHARE = 0.1;

    static final double LEAN_MAX = 1.0;

    static final double CONSTANT_SHARE = 0.5;

    /** Consecutive same-sign observations outside the gate that reopen the constant term. */
    static final int REOPEN = 10;

    /** Drag per airtight block and per universal unit, see {@link #physicsDrag}. */
    public static final double AIRTIGHT_DRAG = 0.33;
    public static final double UNIVERSAL_DRAG = 0.09;

    /** Drag expected from the ship's airtight blocks and universal units. */
    public static double physicsDrag(int airtightBlocks, double universalSlots) {
        // Example: 10 airtight blocks and 2 universal units give 0.33·10 + 0.09·2 = 3.48. Negative
        // counts and non-finite or negative slot counts add nothing.
        final double u = universalSlots > 0.0 && Double.isFinite(universalSlots) ? universalSlots : 0.0;
        return AIRTIGHT_DRAG * Math.max(0, airtightBlocks) + UNIVERSAL_DRAG * u;
    }

    private final double[] theta = new double[TERMS];
    private final double[][] p = new double[TERMS][TERMS];
    private final double[] cap = new double[TERMS];
    private final double[] lo = new double[TERMS];
    private final double[] hi = new double[TERMS];
    private double noise = 1.0;
    private double weight = 11.0;
    private int samples, skipped;
    private int outside;
    private int outsideSign;
    private int reopened;

    public VerticalObserver() {
        reset(1.0, 11.0);
    }

    public void reset(double mass, double gravity) {
        reset(mass, gravity, Double.NaN);
    }

    /**
     * Resets the estimate: drag starts at {@code dragPrior} (or a mass-scaled default), the
     * other terms at zero, with the covariances and bounds scaled by the ship's weight.
     */
    public void reset(double mass, double gravity, double dragPrior) {
        double m = mass > 0.0 && Double.isFinite(mass) ? mass : 1.0;
        double w = m * (gravity > 0.0 && Double.isFinite(gravity) ? gravity : 11.0);
        Arrays.fill(theta, 0.0);
        // Example: mass 10 with no prior starts drag at 4.5 and caps its variance at (0.5·4.5)² ≈
        // 5.06. A given prior below the mass default still gets the default's variance.
        final double prior = dragPrior > 0.0 && Double.isFinite(dragPrior) ? dragPrior : DRAG_PRIOR * m;
        theta[DRAG] = prior;
        cap[DRAG] = sq(0.5 * Math.max(prior, DRAG_PRIOR * m));
        // With mass 10 and gravity 11 the weight is 110. The wing ceiling is then 2.2², the
        // constant ceiling 27.5², and the noise (0.02·110)² = 4.84. p starts diagonal at these
        // ceilings.
        cap[WING] = sq(0.02 * w);
        cap[THRUST] = sq(0.2);
        cap[CONSTANT] = sq(0.25 * w);
        for (int i = 0; i < TERMS; i++) {
            Arrays.fill(p[i], 0.0);
            p[i][i] = cap[i];
        }
        weight = w;
        bound(prior, w);
        noise = sq(NOISE_SHARE * w);
        samples = 0;
        skipped = 0;
        outside = 0;
        outsideSign = 0;
        reopened = 0;
    }

    /** Lowers the constant term's lower bound to admit a load of at least half the weight, or
     *  {@code ballastN} if larger. */
    public void setLoadRoom(double ballastN) {
        // The bound only ever moves down until the next reset. Example: weight 110 and ballast 80
        // give c = 80, moving the lower bound from -55 to -80, while ballast 30 leaves it at -55.
        final double c = Math.max(0.5 * weight, Double.isFinite(ballastN) ? ballastN : 0.0);
        lo[CONSTANT] = Math.min(lo[CONSTANT], -c);
    }

    /** Takes the constant term down to {@code capN}, within its lower bound. Returns whether
     *  anything moved. */
    public boolean atMost(double capN) {
        if (!Double.isFinite(capN)) return false;
        final double before = theta[CONSTANT];
        // The term is never raised here and never pushed below its lower bound. The method returns
        // false when the term already sat at or below capN, or at the bound.
        theta[CONSTANT] = Math.max(lo[CONSTANT], Math.min(before, capN));
        return theta[CONSTANT] < before;
    }

    /** Clears the estimated load: a negative constant term is raised to zero. */
    public void dropLoad() {
        // A positive constant term is left alone.
        if (theta[CONSTANT] < 0.0) theta[CONSTANT] = 0.0;
    }

    /** The estimated unmodeled load, or 0 when the constant term is not negative. */
    public double load() {
        return Math.max(0.0, -theta[CONSTANT]);
    }

    /** How many times the constant term was reopened since the last reset. */
    public int reopened() { return reopened; }

    /** Sets the admitted drag interval around a new prior. */
    public void setDragPrior(double dragPrior) {
        if (dragPrior > 0.0 && Double.isFinite(dragPrior)) {
            // Only the bounds move, and theta is clamped into the new interval. The drag variance
            // ceiling set at reset stays as it was.
            lo[DRAG] = DRAG_FLOOR * dragPrior;
            hi[DRAG] = DRAG_CEILING * dragPrior;
            clampAll();
        }
    }

    private void bound(double dragPrior, double w) {
        // Drag is kept within 0.25 to 4 times the prior, the wing term within ±10 percent of the
        // weight, thrust within ±1, and the constant within ±half the weight, which is ±55 at
        // weight 110.
        lo[DRAG] = DRAG_FLOOR * dragPrior;
        hi[DRAG] = DRAG_CEILING * dragPrior;
        lo[WING] = -WING_SHARE * w;
        hi[WING] = WING_SHARE * w;
        lo[THRUST] = -1.0;
        hi[THRUST] = 1.0;
        lo[CONSTANT] = -CONSTANT_SHARE * w;
        hi[CONSTANT] = CONSTANT_SHARE * w;
    }

    private void clampAll() {
        for (int i = 0; i < TERMS; i++) {
            theta[i] = Math.max(lo[i], Math.min(hi[i], theta[i]));
        }
    }

    double[] bounds(int term) {
        return new double[]{lo[term], hi[term]};
    }

    /**
     * The four regressor terms: negative vertical speed and absolute wing command, both scaled
     * by the mass, the thrust component, and 1 for the constant. Non-finite inputs read as 0.
     */
    public static double[] regressors(double verticalSpeed, double wingCommand,
                              double thrustComponent, double mass) {
        // The drag regressor is minus the vertical speed, so a positive drag estimate opposes
        // vertical motion. The wing term uses the command's magnitude, so either sign adds the
        // same.
        double f = Double.isFinite(mass) && mass > 0.0 ? mass : 1.0;
        return new double[]{
                -finite(verticalSpeed) * f,
                Math.abs(finite(wingCommand)) * f,
                finite(thrustComponent),
                1.0
        };
    }

    public double predict(double[] regressors) {
        double total = 0.0;
        for (int i = 0; i < TERMS; i++) {
            total += theta[i] * regressors[i];
        }
        return total;
    }

    public double part(int term, double[] regressors) {
        return theta[term] * regressors[term];
    }

    /**
     * Applies one update with an observed vertical acceleration and the regressors that
     * produced it. A non-finite observation is ignored.
     */
    public boolean observe(double verticalAcceleration, double[] regressors) {
        if (!Double.isFinite(verticalAcceleration)) {
            return false;
        }
        double[] px = new double[TERMS];
        // px is P·x, and denominator is the innovation variance, noise + xᵀPx, which both the gate
        // and the gain use. Example: a denominator of 4 gives a gate of 6·2 = 12, so a residual of
        // 13 is outside.
        double denominator = noise;
        for (int i = 0; i < TERMS; i++) {
            double dot = 0.0;
            for (int j = 0; j < TERMS; j++) {
                dot += p[i][j] * regressors[j];
            }
            px[i] = dot;
            denominator += regressors[i] * dot;
        }
        double residual = verticalAcceleration - predict(regressors);
        // A residual beyond GATE sigma is skipped until REOPEN of them in a row share a sign;
        // then the constant term is reopened and the sample is used with the new covariance.
        if (residual * residual > GATE * GATE * denominator) {
            final int sign = residual > 0.0 ? 1 : -1;
            // The run counter restarts at 1 when the sign flips, and an accepted sample clears it.
            // Only an unbroken run of same-sign outliers therefore reaches REOPEN.
            outside = sign == outsideSign ? outside + 1 : 1;
            outsideSign = sign;
            if (outside < REOPEN) {
                skipped++;
                return false;
            }
            reopen();
            // reopen changed the constant row and column of p, so px and the denominator are
            // rebuilt before the gain. The gate is not checked again.
            denominator = noise;
            for (int i = 0; i < TERMS; i++) {
                double dot = 0.0;
                for (int j = 0; j < TERMS; j++) {
                    dot += p[i][j] * regressors[j];
                }
                px[i] = dot;
                denominator += regressors[i] * dot;
            }
        }
        outside = 0;
        double[] gain = new double[TERMS];
        for (int i = 0; i < TERMS; i++) {
            gain[i] = px[i] / denominator;
            // Each term moves by its gain times the residual, and clampAll then pulls any term
            // that crossed a bound back to it.
            theta[i] += gain[i] * residual;
        }
        clampAll();

        for (int i = 0; i < TERMS; i++) {
            for (int j = 0; j < TERMS; j++) {
                // The covariance drops by the information just used, then is divided by FORGET so
                // uncertainty grows again between samples.
                p[i][j] = (p[i][j] - gain[i] * px[j]) / FORGET;
            }
        }
        for (int i = 0; i < TERMS; i++) {
            for (int j = i + 1; j < TERMS; j++) {
                // Averaging the mirrored entries keeps p symmetric despite rounding.
                double mean = 0.5 * (p[i][j] + p[j][i]);
                p[i][j] = mean;
                p[j][i] = mean;
            }
        }
        for (int i = 0; i < TERMS; i++) {
            if (p[i][i] > cap[i]) {
                // The row pass and the column pass both hit the diagonal, so it is scaled by
                // scaling² and lands exactly on cap. Off-diagonal pairs are scaled once each,
                // which keeps them symmetric and leaves correlations unchanged. Example: a
                // diagonal at four times its cap gives scaling 0.5.
                double scaling = Math.sqrt(cap[i] / p[i][i]);
                for (int j = 0; j < TERMS; j++) {
                    p[i][j] *= scaling;
                    p[j][i] *= scaling;
                }
            }
        }
        samples++;
        return true;
    }

    private void reopen() {
        for (int i = 0; i < TERMS; i++) {
            // Only the constant term is decorrelated and returned to its ceiling variance. The
            // filter can then move it quickly while the other estimates keep their certainty.
            p[CONSTANT][i] = 0.0;
            p[i][CONSTANT] = 0.0;
        }
        p[CONSTANT][CONSTANT] = cap[CONSTANT];
        outside = 0;
        reopened++;
    }

    public double estimate(int term) {
        return theta[term];
    }

    /** The drag term per unit mass, or NaN when the mass is not positive. */
    public double dragPerMass(double mass) {
        // Example: drag 4.5 at mass 10 gives 0.45.
        return mass > 0.0 ? theta[DRAG] / mass : Double.NaN;
    }

    double variance(int term) {
        return p[term][term];
    }

    double prior(int term) {
        // Returns the variance ceiling, which was also the starting diagonal at reset, not the
        // starting estimate.
        return cap[term];
    }

    public int samples() {
        return samples;
    }

    public int skipped() {
        return skipped;
    }

    public double[] state() {
        // Returns a copy, so callers cannot change the estimate through it.
        return theta.clone();
    }

    /**
     * Restores a stored state. Malformed data is ignored, non-finite terms are skipped, and the
     * result is clamped to the current bounds.
     */
    public void restore(double[] state) {
        // Only theta is restored, and the covariance and counters keep their values. The clamp
        // uses the bounds in force now, so a stored load beyond the default bound survives only if
        // setLoadRoom ran first.
        if (state == null || state.length != TERMS) {
            return;
        }
        for (int i = 0; i < TERMS; i++) {
            if (Double.isFinite(state[i])) {
                theta[i] = state[i];
            }
        }
        clampAll();
    }

    private static double sq(double value) {
        return value * value;
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
