/*
 * Learns a first-order speed model for a train from per-frame throttle, brake and speed, and uses
 * it to predict acceleration, settling throttle and stopping distance. observe routes each frame:
 * braking frames adjust tauBrake by a running average, and unusable frames reset the block
 * accumulator. Usable frames are averaged five at a time before one recursive least-squares step
 * on (b, a), from which tau and k are recovered. The fields k, tau, b and a and the covariance are
 * shared state that each update keeps consistent, and beta and brakeDistance read tauBrake as it
 * stands.
 */
package com.alsator.surveyor.core;

/**
 * Online estimate of a train's drive dynamics: the steady-state gain k, the
 * drive time constant tau and the braking time constant tauBrake, plus a skid
 * gain. The drive parameters are fitted by discounted recursive least squares
 * over blocks of averaged samples; the braking constant is fitted separately
 * from hard-braking frames.
 */
public final class PlantModel {

    /** Cruise before any estimate exists. */
    public static final double UNLEARNED_CRUISE = 0.7;
    /**
     * Counted in frames; each accepted block adds BLOCK, so twelve accepted blocks make the model
     * learned.
     */
    public static final int LEARN_SAMPLES = 60;
    public static final int LEARN_BRAKES = 6;
    /**
     * Forgetting factor: each block weighs old data by 0.995, an effective memory of about 1 /
     * 0.005 = 200 blocks.
     */
    static final double LAMBDA = 0.995;
    /**
     * Seconds per frame, assumed both by the discrete drive model and by the log-decay braking
     * fit.
     */
    static final double DT = 0.05;

    private double k;            // steady-state gain
    private double tau;          // drive time constant
    private double tauBrake;     // braking time constant

    /** Frames credited to the drive fit. */
    private int samples;
    private int brakeSamples;

    /**
     * Kept in step with k and tau: with tau 2, a is 0.05 / 2 = 0.025, and with k 10, b is 0.25.
     */
    private double b;            // per-step gain on throttle, k * a
    private double a;            // per-step decay on speed, DT / tau

    // 2x2 covariance over (b, a), seeded diagonal.
    private double p00 = 50, p01 = 0, p11 = 50;
    static final double P_MAX_B = 20.0;
    static final double P_MAX_A = 0.2;
    static final double P_MAX_AB = 2.0;

    /**
     * residual is a running mean of squared prediction error and serves as the outlier threshold;
     * a skidGain of 0 means none has been measured.
     */
    private double residual = 0.01, skidGain;
    static final double FLOOR = 0.01;
    private int outliers;

    // --- block accumulator -----------------------------------------------------
    // The drive fit works on averages over BLOCK frames.
    static final int BLOCK = 5;
    /** Threshold for mean throttle and for mean acceleration in a block. */
    static final double INFORMATIVE = 0.2;
    /** Share by which a steady block pulls k toward its observed gain. */
    static final double STEADY_SHARE = 0.02;
    private int blockN;
    /**
     * blockV0 is the speed at the start of the block; the other fields sum throttle, speed and
     * grade and track the throttle range.
     */
    private double blockV0, blockU, blockV, blockG, blockUMin, blockUMax;

    /** Fresh model whose prior gain grows with {@code nodeCount}. */
    public PlantModel(int nodeCount) {
        // Prior gain example: 100 nodes give max(3, 10) = 10, while 10 nodes are raised to 16 and
        // give max(3, 1.6) = 3.
        this(Math.max(3.0, 0.1 * Math.max(16, nodeCount)), 2.0, 0.5, 0, 0, 0);
    }

    public PlantModel(double k, double tau, double tauBrake, int samples, int brakeSamples, double skidGain) {
        this.k = clamp(k, 0.5, 80.0);
        this.tau = clamp(tau, 0.15, 12.0);
        // Braking and driving time constants are kept apart.
        this.tauBrake = clamp(tauBrake, 0.04, 4.0);
        this.samples = Math.max(0, samples);
        this.brakeSamples = Math.max(0, brakeSamples);
        this.skidGain = Double.isFinite(skidGain) ? Math.max(0, skidGain) : 0;
        this.a = DT / this.tau;
        this.b = this.k * this.a;
        // A restored learned model starts with a tight covariance, so its next blocks move the fit
        // only a little; an unlearned one keeps the wide prior of 50.
        if (this.samples >= LEARN_SAMPLES) { p00 = 0.5; p11 = 0.005; }
    }

    public PlantModel copy() {
        // Only the fitted parameters and counts carry over; the copy starts with fresh covariance,
        // residual, outlier count and block.
        return new PlantModel(k, tau, tauBrake, samples, brakeSamples, skidGain);
    }

    public double k() { return k; }

    /** Time constant of speed rising under throttle. */
    public double tau() { return tau; }

    /** Time constant of speed falling under braking. */
    public double tauBrake() { return tauBrake; }

    /** Extra braking drag, from the ratio of the drive and braking time constants. */
    public double beta() { return clamp(tau / tauBrake - 1.0, 0.5, 12.0); }
    public int samples() { return samples; }
    public int brakeSamples() { return brakeSamples; }
    public double skidGain() { return skidGain; }
    public boolean learned() { return samples >= LEARN_SAMPLES; }

    /** Enough braking frames seen to trust {@link #tauBrake()}. */
    public boolean brakesLearned() { return brakeSamples >= LEARN_BRAKES; }

    /** Seeds the skid gain, only while none has been measured. */
    public void seedSkid(double gain) {
        if (skidGain <= 0 && Double.isFinite(gain) && gain > 0) skidGain = gain;
    }

    /** Throttle at which the train settles on {@code speed}; only the steady-state gain enters. */
    public double throttleFor(double speed) {
        // k is at least 0.5, so this never divides by zero; with k = 10, a speed of 6 needs
        // throttle 0.6.
        return speed / k;
    }

    /** Predicted acceleration, m/s^2. */
    public double accel(double throttle, double brake, double speed, double skid) {
        double u = clamp(brake, 0.0, 1.0);
        // Brake effort scales throttle down and adds beta times itself to speed drag. With no
        // brake, k = 10, throttle 0.5, speed 3 and tau 2, this gives (5 - 3) / 2 = 1.0; the
        // defaults tau 2 and tauBrake 0.5 give beta 3.
        return (k * throttle * (1.0 - u) - speed * (1.0 + beta() * u)) / tau + skid;
    }

    /** Distance needed to stop from {@code speed}. */
    public double brakeDistance(double speed) {
        // Example: at speed 10 with tauBrake 0.5, raw is 6; before braking is learned this becomes
        // 6 * 1.4 + 0.2 = 8.6.
        double raw = Math.max(0, speed) * (tauBrake + 0.1);
        // Padded until braking has been learned.
        return brakesLearned() ? raw : raw * 1.4 + 0.2;
    }

    /** Per-sample update with a braking flag; frames with a large drift are skipped. */
    public void observe(double throttle, double vPrev, double v, boolean braking, double drift) {
        // A braking flag maps to full brake effort and zero grade.
        observe(throttle, vPrev, v, braking ? 1.0 : 0.0, drift, 0);
    }

    /**
     * Per-sample update. Braking frames refine the braking time constant;
     * other usable frames are averaged in blocks of {@link #BLOCK} and fed to
     * the drive fit, corrected for {@code grade}.
     */
    public void observe(double throttle, double vPrev, double v, double brakeEffort, double drift, double grade) {
        if (!Double.isFinite(throttle) || !Double.isFinite(vPrev) || !Double.isFinite(v)) return;
        double slope = Double.isFinite(grade) ? grade : 0;
        double correctedStep = v - vPrev - slope * DT;
        // The jump test uses the raw speed change, before the grade correction.
        if (Math.abs(v - vPrev) > 1.5) { blockN = 0; return; } // implausible jump between frames

        if (brakeEffort > 0.001) {
            // Hard braking without throttle: the log decay of speed over one
            // frame gives the braking time constant.
            if (brakeEffort >= 0.3 && throttle < 0.02 && vPrev > 0.8 && v > 0.05 && v < vPrev) {
                // Under braking, speed decays as exp(-DT/q). Since beta() = tau/tauBrake - 1, q
                // yields a beta estimate and from it a tauBrake target. Example: vPrev 4, v 3.8,
                // tau 2, full brake gives q ≈ 0.975, r ≈ 1.051 and target ≈ 0.975.
                double q = DT / Math.log(vPrev / v);
                if (Double.isFinite(q) && q > 0) {
                    double r = tau / q - 1.0;
                    double betaHat = Math.max(0.5, r / brakeEffort);
                    double target = tau / (1.0 + betaHat);
                    // The first ten estimates are averaged with equal weight; after that each one
                    // moves tauBrake a tenth of the way.
                    double g = brakeSamples < 10 ? 1.0 / (brakeSamples + 1) : 0.1;
                    tauBrake = clamp(tauBrake + (target - tauBrake) * g, 0.04, 4.0);
                    brakeSamples++;
                }
            }
            // Braking frames never feed the drive fit.
            blockN = 0;
            return;
        }

        // Skips and resets the block on several frames: throttle with a frozen nonzero speed,
        // large drift, negative throttle, or coasting near standstill. Every block therefore holds
        // five consecutive usable frames.
        if ((throttle > 0.05 && vPrev == v && vPrev != 0.0) || Math.abs(drift) > 0.5 || throttle < 0
            || (throttle < 0.02 && vPrev < 0.2)) {
            blockN = 0;
            return;
        }

        // The block's starting speed is the first frame's vPrev, so after five frames v - blockV0
        // spans the whole block.
        if (blockN == 0) {
            blockV0 = vPrev; blockU = 0; blockV = 0; blockG = 0; blockUMin = throttle; blockUMax = throttle;
        }
        blockU += throttle; blockV += vPrev; blockG += slope;
        blockUMin = Math.min(blockUMin, throttle);
        blockUMax = Math.max(blockUMax, throttle);
        if (++blockN < BLOCK) return;
        blockN = 0;

        double u = blockU / BLOCK;
        double vMean = blockV / BLOCK;
        // Mean per-frame speed change, corrected for the block's mean slope.
        double dv = (v - blockV0) / BLOCK - (blockG / BLOCK) * DT;
        double accel = dv / DT;
        // A block with little acceleration and nearly constant throttle gives the least-squares
        // fit no information, so it never reaches it.
        if (Math.abs(accel) < INFORMATIVE && blockUMax - blockUMin < 0.05) {
            // A steady block: once learned, nudge k toward its observed speed per throttle.
            if (u > INFORMATIVE && Math.abs(accel) < 0.05 && samples >= LEARN_SAMPLES) {
                double ratio = vMean / u;
                if (ratio > 0.5 && ratio < 80.0) {
                    // Example: k 10, mean speed 6 and mean throttle 0.5 give ratio 12, which moves
                    // k to 10.04; samples do not grow.
                    k += (ratio - k) * STEADY_SHARE;
                    b = k * a;
                }
            }
            return;
        }

        double[] x = {u, -vMean};
        // The fitted model is dv = b*u - a*v per frame, the discrete form of accel with no brake
        // or skid.
        double err = dv - (b * x[0] + a * x[1]);

        // Once learned, a residual far outside the noise floor is skipped;
        // the twentieth in a row is taken as a new regime.
        if (samples >= LEARN_SAMPLES && err * err > 16 * residual + 1e-4) {
            if (++outliers < 20) return;
        } else outliers = 0;
        // Accepted outliers also feed residual, so a lasting change raises the threshold over
        // time.
        residual += 0.02 * (err * err - residual);

        double xb = x[0];
        double xa = x[1];
        double pb0 = p00 * xb + p01 * xa;
        double pb1 = p01 * xb + p11 * xa;
        // Standard discounted least-squares gain: P·x, then s = λ + xᵀPx and gain P·x/s. The
        // covariance shrinks along x and is then inflated by 1/λ.
        double s = LAMBDA + xb * pb0 + xa * pb1;
        if (s < 1e-12) return;
        double kb = pb0 / s, ka = pb1 / s;
        double bNew = b + kb * err;
        double aNew = a + ka * err;
        p00 = (p00 - kb * pb0) / LAMBDA;
        p01 = (p01 - kb * pb1) / LAMBDA;
        p11 = (p11 - ka * pb1) / LAMBDA;

        // Bound the covariance so unexcited directions cannot blow up.
        p00 = Math.min(p00, P_MAX_B);
        p01 = Math.max(-P_MAX_AB, Math.min(p01, P_MAX_AB));
        p11 = Math.min(p11, P_MAX_A);

        // a is held to tau between 0.15 and 12, the constructor's range; b stays positive, so k =
        // b/a stays positive.
        a = clamp(aNew, DT / 12.0, DT / 0.15);
        b = Math.max(1e-5, bNew);
        tau = DT / a;
        k = clamp(b / a, 0.5, 80.0);         // steady state is b/a
        b = k * a;
        samples += BLOCK;
    }

    /**
     * Updates the skid gain from the ratio of observed to predicted slip.
     * Small predictions, non-finite observations and gentle turns are ignored,
     * as are ratios that are not positive or exceed ten.
     */
    public void observeSkid(double predicted, double observed, double traceG) {
        if (Math.abs(predicted) < 0.12 || !Double.isFinite(observed)
            || Math.abs(traceG) < 0.5) return;
        // Example: skidGain 1.0 and a ratio of 2.0 give 1.05; the first accepted ratio is taken
        // whole. The negated comparison also rejects NaN.
        double gain = observed / predicted;
        if (!(gain > 0) || gain > 10) return;
        skidGain = skidGain <= 0 ? gain : skidGain + 0.05 * (gain - skidGain);
    }

    private static double clamp(double x, double lo, double hi) {
        // Non-finite input maps to the lower bound instead of passing NaN on.
        return Double.isFinite(x) ? Math.max(lo, Math.min(hi, x)) : lo;
    }
}
