/*
 * Maps each raw fact to a score in [0, 1] for EfficiencyGrader. Load uses a piecewise curve and
 * reserve a saturating curve. RPM and stress variation use Gaussian falloffs, and overstress run
 * length uses exponential decay. The class also supplies the severity factor behind the grader's
 * overstress penalty.
 */
package com.alsator.efficiency;

/**
 * {@code EfficiencyKernels} -- the six dimensions' kernels {@code Phi_i in [0,1]}.
 *
 * <p> Every kernel reads only its raw fact field and is blind to the others' outputs.
 *
 * <p> The Gaussian kernels use a {@code !(x > 0)} guard, so a zero, negative or NaN coefficient of
 * variation gives a full mark.
 */
public final class EfficiencyKernels {

    /** Load kernel: zero at or below this utilization. */
    public static final float LOAD_DEAD = 0.05f;
    /** Load comfort band: full mark from here ... */
    public static final float LOAD_BAND_LO = 0.55f;
    /** ... to here; above it decays toward zero. */
    public static final float LOAD_BAND_HI = 0.9f;
    /** Width of the Gaussian decay above the comfort band. */
    public static final float LOAD_FALL = 0.12f;

    /**
     * Peak-headroom kernel saturation scale: {@code Phi_H = 1 - exp(-(1 - u*)_+ / SCALE)}.
     */
    public static final float RESERVE_SCALE = 0.10f;

    /** Rhythm kernel CV scale: stability = exp(-cvRPM^2 / SIGMA). */
    public static final float RHYTHM_SIGMA = 0.02f;
    /** Smoothness kernel CV scale: steadiness = exp(-cvStress^2 / SIGMA). */
    public static final float SMOOTHNESS_SIGMA = 0.06f;

    /** Resilience kernel timescale: exp(-runSeconds/TAU). */
    public static final float RESILIENCE_TAU = 30f;

    private EfficiencyKernels() {
    }

    /**
     * {@code Phi_U} -- smootherstep rise above the idle deadband, full comfort band, Gaussian decay
     * above it ({@code +inf} -> 0).
     */
    public static float load(float utilization) {
        if (utilization <= LOAD_DEAD) {
            return 0f;
        }
        if (utilization < LOAD_BAND_LO) {
            // The rise is rescaled to [0, 1] across the deadband-to-band gap. Example: u = 0.3
            // maps to 0.5, and smootherstep(0.5) is 0.5.
            return smootherstep((utilization - LOAD_DEAD) / (LOAD_BAND_LO - LOAD_DEAD));
        }
        if (utilization <= LOAD_BAND_HI) {
            return 1f;
        }
        float z = (utilization - LOAD_BAND_HI) / LOAD_FALL;
        // Example: u = 1.02 gives z = 1 and exp(-1) ≈ 0.368. Utilization exactly at 0.9 still
        // scores 1.
        return (float) Math.exp(-z * z);
    }

    /**
     * {@code Phi_H = 1 - exp(-(1 - u*)_+ / RESERVE_SCALE)} -- zero when the peak reaches capacity,
     * approaching 1 as the margin {@code 1 - u*} grows.
     */
    public static float reserve(float peakUtilization) {
        float deficit = Math.max(0f, 1f - peakUtilization);
        // Example: u* = 0.9 leaves a margin of 0.1 and gives 1 - exp(-1) ≈ 0.632. Any u* of 1 or
        // above scores 0.
        return 1f - (float) Math.exp(-deficit / RESERVE_SCALE);
    }

    /** {@code Phi_S = exp(-cvRPM^2 / SIGMA)} -- RPM stability. */
    public static float rhythm(float rpmCv) {
        // Example: an RPM variation of 0.1 gives exp(-0.5) ≈ 0.607.
        return gaussian(rpmCv, RHYTHM_SIGMA);
    }

    /** {@code Phi_V = exp(-cvStress^2 / SIGMA)} -- stress-demand steadiness. */
    public static float smoothness(float stressCv) {
        // The wider scale is more lenient: a stress variation of 0.1 gives about 0.846.
        return gaussian(stressCv, SMOOTHNESS_SIGMA);
    }

    /**
     * {@code Phi_R = exp(-max(0, runSeconds) / TAU)} -- resilience.
     */
    public static float resilience(float runSeconds) {
        float run = Math.max(0f, runSeconds);
        // Example: a 30-second run gives exp(-1) ≈ 0.368. Negative input scores 1.
        return (float) Math.exp(-run / RESILIENCE_TAU);
    }

    /**
     * Overstress penalty source: 0.5 up to full utilization, rising linearly to 1.0 at a utilization of 1.5.
     */
    public static float overstressSeverity(float utilization) {
        float overage = Math.min(1f, Math.max(0f, utilization - 1f) / 0.5f);
        // Example: u = 1.25 gives an overage of 0.5 and a severity of 0.75. From 1.5 upward the
        // severity stays at 1.
        return 0.5f + 0.5f * overage;
    }

    /** exp(-x^2 / sigma) with the guard {@code !(x > 0) -> 1}. */
    private static float gaussian(float x, float sigma) {
        // Written as !(x > 0) so that NaN, which fails every comparison, falls into the full-mark
        // branch along with zero and negative values.
        if (!(x > 0f)) {
            return 1f;
        }
        return (float) Math.exp(-(x * x) / sigma);
    }

    /**
     * Zero-slope endpoint blend over {@code [0, 1]}; the input is clamped to that range.
     */
    public static float smootherstep(float value) {
        float x = Math.max(0f, Math.min(1f, value));
        // Horner form of 6x^5 - 15x^4 + 10x^3. It passes through 0, 0.5 and 1 at inputs 0, 0.5 and
        // 1, with zero slope at both ends.
        return x * x * x * (x * (x * 6f - 15f) + 10f);
    }
}
