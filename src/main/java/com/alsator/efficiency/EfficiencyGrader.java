/*
 * Advances a per-network ODEState by one evaluation interval and turns the outcome into an
 * EfficiencyScore. One step clamps elapsed ticks into a time step and builds six kernel values
 * from EfficiencyKernels plus a mask of which ones are known. It folds them into the equilibrium
 * E* and computes a penalty rate, then relaxes the stored score toward E* and takes the penalty
 * off. Finally it writes the score, utilization, observation count, uptime memory and grade index
 * back into the state. Each network must keep and pass the same state on every call, because each
 * step reads what the previous one wrote.
 */
package com.alsator.efficiency;

/**
 * Grades a stress-unit network's efficiency. Two surfaces share one implementation:
 * {@link #calculate} returns just the score ({@code EfficiencyScore.noNetwork()} for an empty network),
 * and {@link #evaluate} also returns the step's math in an {@link EfficiencyTrace} (null for an empty
 * network).
 *
 * <p>Each step computes an equilibrium {@code E*} as a weighted power mean of the known dimension
 * kernels, {@code (sum(w_i * Phi_i^kappa))^(1/kappa)}, relaxes the score {@code E} toward it (slowly
 * upward, faster downward) and subtracts a penalty for utilization swings and overstress. The uptime
 * dimension is advanced by the same clock as a bounded exponential memory with timescale
 * {@code UPTIME_TAU}.
 */
public final class EfficiencyGrader {

    /**
     * Exponent of the power mean used for the equilibrium.
     */
    public static final float KAPPA = 0.6f;

    /**
     * Slow upward clock.
     */
    public static final float ALPHA_UP = 0.0125f;

    /**
     * Quick downward clock.
     */
    public static final float ALPHA_DOWN = 0.03f;

    /**
     * Transient gain.
     */
    public static final float BETA_TRANSIENT = 32f;

    /**
     * Transient bite cap.
     */
    public static final float PSI_TRANSIENT_CAP = 6f;

    /**
     * Weight of the overstress penalty.
     */
    public static final float BETA_OVERSTRESS = 1.0f;

    /**
     * Exponential memory timescale for uptime reliability.
     */
    public static final float UPTIME_TAU = 300f;

    /**
     * Gates the blend weight, not the score.
     */
    public static final int WARMUP_OBSERVATIONS = 15;

    /**
     * Default evaluation interval in server ticks.
     */
    public static final int DEFAULT_INTERVAL_TICKS = 40;

    /**
     * Upper bound on the length of one step in seconds.
     */
    public static final float MAX_STEP_SECONDS = 10f;

    /**
     * Converts ticks to seconds. Example: the default 40 ticks gives a 2-second step.
     */
    private static final float TICKS_PER_SECOND = 20f;

    private EfficiencyGrader() {
    }

    /**
     * Measures one evaluation interval, using the default 40-tick interval. An empty network returns
     * {@code EfficiencyScore.noNetwork()} and leaves {@code state} untouched.
     */
    public static EfficiencyScore calculate(EfficiencyInputs inputs, ODEState state) {
        return calculate(inputs, state, DEFAULT_INTERVAL_TICKS);
    }

    /**
     * Measures an interval of {@code elapsedTicks}. Fewer than one tick is treated as one tick, and the
     * step is capped at {@link #MAX_STEP_SECONDS}.
     */
    public static EfficiencyScore calculate(EfficiencyInputs inputs, ODEState state, int elapsedTicks) {
        // Goes through evaluate, so a trace is also built on this path and then dropped.
        return evaluate(inputs, state, elapsedTicks).score();
    }

    /**
     * Bundles the score with a complete step trace while running the single {@link #step} implementation.
     * {@code score} equals {@link #calculate}; an empty network returns {@code EfficiencyScore.noNetwork()}
     * and a null trace.
     */
    public static Evaluation evaluate(EfficiencyInputs inputs, ODEState state, int elapsedTicks) {
        // Returning here leaves state untouched, so an interval with no capacity neither ages the
        // score nor counts as an observation.
        if (inputs == null || !inputs.hasNetwork()) {
            return new Evaluation(EfficiencyScore.noNetwork(), null);
        }
        EfficiencyTrace trace = new EfficiencyTrace();
        EfficiencyScore score = step(inputs, state, elapsedTicks, trace);
        return new Evaluation(score, trace);
    }

    /**
     * Result pair for {@link #evaluate}; the trace is null when the network is empty.
     */
    public record Evaluation(EfficiencyScore score, EfficiencyTrace trace) {
    }

    // ---- the ODE step ----------------------------------------------------

    private static EfficiencyScore step(EfficiencyInputs in, ODEState state,
                                        int elapsedTicks, EfficiencyTrace trace) {
        // 1. Clamped dt: at least one tick, at most MAX_STEP_SECONDS of physical evolution.
        float rawDt = Math.max(1f, elapsedTicks) / TICKS_PER_SECOND;
        // Examples: 0 ticks counts as 1, giving 0.05 s; 40 ticks gives 2 s; 400 ticks gives 20 s,
        // which clamps to 10 s. Since dt is always at least 0.05, the penalty's division by dt is
        // safe.
        float dt = Math.min(MAX_STEP_SECONDS, rawDt);

        int count = EfficiencyDimension.values().length;
        float u = in.utilization();
        float uStar = in.peakUtilization();
        trace.capacitySU = in.capacitySU();
        trace.stressSU = in.stressSU();
        trace.peakStressSU = in.peakStressSU();
        trace.u = u;
        trace.peakU = uStar;
        trace.rpmCv = in.rpmCv();
        trace.rpmKnown = in.rpmKnown();
        trace.stressCv = in.stressCv();
        trace.stressCvKnown = in.stressCvKnown();
        trace.overstressed = in.overstressed();
        trace.longestOverstressRunSeconds = in.longestOverstressRunSeconds();
        trace.resilienceKnown = in.resilienceKnown();
        trace.overstressRate = in.overstressRate();
        trace.elapsedTicks = elapsedTicks;
        trace.dtSeconds = dt;
        trace.stepClamped = rawDt > MAX_STEP_SECONDS;
        // These previous-state fields must be captured here, before advanceUptime and the state
        // writes further down overwrite them.
        trace.previousU = state.previousU;
        trace.ePrev = state.currentE;
        trace.uptimeMemoryBefore = state.uptimeMemory;
        trace.computedAtTick = in.computedAtTick();

        // 2. The six kernels; utilization feeds load, peak utilization feeds reserve.
        float[] phi = new float[count];
        // Utilization, headroom and uptime are always marked known. The other three follow the
        // input flags, so at least 0.60 of the weight is always present.
        boolean[] knownMask = new boolean[count];
        phi[EfficiencyDimension.UTILIZATION.ordinal()] = EfficiencyKernels.load(u);
        knownMask[EfficiencyDimension.UTILIZATION.ordinal()] = true;
        phi[EfficiencyDimension.HEADROOM.ordinal()] = EfficiencyKernels.reserve(uStar);
        knownMask[EfficiencyDimension.HEADROOM.ordinal()] = true;
        phi[EfficiencyDimension.STABILITY.ordinal()] = EfficiencyKernels.rhythm(in.rpmCv());
        knownMask[EfficiencyDimension.STABILITY.ordinal()] = in.rpmKnown();
        // This call both mutates state.uptimeMemory and returns it, so the after-value can only be
        // read once it has run.
        phi[EfficiencyDimension.UPTIME.ordinal()] = advanceUptime(in, state, dt);
        knownMask[EfficiencyDimension.UPTIME.ordinal()] = true;
        trace.uptimeMemoryAfter = state.uptimeMemory;
        phi[EfficiencyDimension.SMOOTHNESS.ordinal()] = EfficiencyKernels.smoothness(in.stressCv());
        knownMask[EfficiencyDimension.SMOOTHNESS.ordinal()] = in.stressCvKnown();
        phi[EfficiencyDimension.RESILIENCE.ordinal()] =
            EfficiencyKernels.resilience(in.longestOverstressRunSeconds());
        knownMask[EfficiencyDimension.RESILIENCE.ordinal()] = in.resilienceKnown();

        // 3. E* over the known dimensions; unknown entries contribute nothing and the weights renormalize.
        float equilibriumStar = computeEquilibrium(phi, knownMask, trace);
        // Observability is the share of total weight that is known. It does not feed into the
        // score arithmetic, only into the result.
        float observability = observabilityOf(knownMask);

        // trace.phi needs room for count entries, or arraycopy throws.
        System.arraycopy(phi, 0, trace.phi, 0, count);

        trace.knownMask = maskOf(knownMask);
        trace.equilibrium = equilibriumStar;
        trace.observability = observability;

        // 4. Penalty rate: utilization swing (du/dt) plus overstress severity.
        float psi = computePenalty(in, state, u, dt, trace);

        // 5. Relax E toward E* (slow when rising, fast when falling); during warmup the blend is at least
        //    1/(observations + 1). The penalty is then taken off for the elapsed time.
        boolean rising = equilibriumStar >= state.currentE;
        // Ties count as rising, so a score already at E* moves with the slow clock.
        float clock = rising ? ALPHA_UP : ALPHA_DOWN;

        // Exact exponential blend for the elapsed time. Example with dt = 2: rising gives 1 -
        // exp(-0.025) ≈ 0.0247, and falling gives 1 - exp(-0.06) ≈ 0.0582.
        float relaxBlend = 1f - (float) Math.exp(-clock * dt);
        float blend = relaxBlend;
        if (state.observations < WARMUP_OBSERVATIONS) {
            // Warmup floor: with 0 observations the blend is 1 and E jumps straight to E*. With 3
            // it is 0.25, and with 14 it is about 0.067, still above the rising blend. From 15
            // observations on, only the relax blend applies.
            blend = Math.max(blend, 1f / (state.observations + 1f));
        }
        trace.rising = rising;
        trace.alpha = clock;
        trace.relaxBlend = blend;
        trace.warmStart = blend > relaxBlend;

        // Example: E = 50, E* = 80, blend 0.0247 gives 50.74. A penalty rate of 0.5 over dt = 2
        // removes 1, leaving 49.74. The clamp then keeps the score within [0, 100] and turns NaN
        // into 0.
        float relaxed = state.currentE + blend * (equilibriumStar - state.currentE);
        float beforeClamp = relaxed - psi * dt;
        float eNext = clamp01(beforeClamp / 100f) * 100f;
        trace.eRelaxed = relaxed;
        trace.eBeforeClamp = beforeClamp;
        trace.eNew = eNext;
        trace.observations = state.observations + 1;

        state.currentE = eNext;
        state.previousU = u;
        // The counter stops at Integer.MAX_VALUE - 1, so the +1 on the trace line above and the
        // warmup arithmetic cannot overflow.
        state.observations = Math.min(Integer.MAX_VALUE - 1, state.observations + 1);
        // The grade is resolved against the previous grade index (hysteresis).
        int gradeIndex = GradeScale.resolve(eNext, state.gradeIndex);
        // The index is stored because the next call passes it back to resolve the grade relative
        // to the current one.
        state.gradeIndex = gradeIndex;

        return new EfficiencyScore(
            eNext,
            GradeScale.letterAt(gradeIndex),
            GradeScale.colorAt(gradeIndex),
            phi,
            maskOf(knownMask),
            observability,
            state.warmupProgress(),
            equilibriumStar,
            in.computedAtTick());
    }

    private static float advanceUptime(EfficiencyInputs in, ODEState state, float dt) {
        // Seeding runs once per state. When the overstress rate is unknown, the memory keeps
        // whatever value the state already held.
        if (!state.uptimeSeeded) {
            if (in.overstressRateKnown()) {
                state.uptimeMemory = clamp01(1f - in.overstressRate());
            }
            state.uptimeSeeded = true;
        }
        float observation = in.overstressed() ? 0f : 1f;
        // Example: dt = 2 gives a blend of 1 - exp(-2/300) ≈ 0.0067, so a memory of 1.0 falls to
        // about 0.9933 after one overstressed step.
        float blend = 1f - (float) Math.exp(-dt / UPTIME_TAU);
        state.uptimeMemory = clamp01(state.uptimeMemory + blend * (observation - state.uptimeMemory));
        return state.uptimeMemory;
    }

    private static float computePenalty(EfficiencyInputs in, ODEState state, float u,
                                        float dt, EfficiencyTrace trace) {
        float duDt = 0f;
        float swingRaw = 0f;
        float swingApplied = 0f;
        if (state.previousU >= 0f) {
            // A negative previousU means there is no earlier sample, so no swing is charged.
            duDt = (u - state.previousU) / dt;
            // The swing penalty is quadratic in the rate of change of utilization. Example: u
            // moving from 0.5 to 0.6 over 2 s gives du/dt = 0.05 and 32 × 0.0025 = 0.08. The cap
            // of 6 is reached at |du/dt| of about 0.433.
            swingRaw = BETA_TRANSIENT * duDt * duDt;
            swingApplied = Math.min(PSI_TRANSIENT_CAP, swingRaw);
        }
        // Example: overstressed at u = 1.25 gives severity 0.75. When not overstressed, nothing is
        // charged, whatever u is.
        float severity = in.overstressed() ? EfficiencyKernels.overstressSeverity(u) : 0f;
        float overstress = BETA_OVERSTRESS * severity;

        trace.duDt = duDt;
        trace.swingRaw = swingRaw;
        trace.swingApplied = swingApplied;
        trace.severity = severity;
        trace.overstressPenalty = overstress;
        trace.psi = swingApplied + overstress;
        trace.penaltyPoints = trace.psi * dt;
        // Returns a rate per second; step multiplies it by dt.
        return trace.psi;
    }

    // ---- E* --------------------------------------------------------------

    /**
     * Equilibrium over the known dimensions, scaled to {@code [0, 100]}: the weighted power mean with
     * exponent {@code KAPPA}, using weights renormalized over the known dimensions. A near-zero
     * {@code KAPPA} falls back to the weighted geometric mean.
     */
    public static float computeEquilibrium(float[] phi, boolean[] knownMask) {
        // Public entry that skips trace recording. Example: with every known kernel at 0.5 the
        // power mean returns 0.5, so the result is 50.
        return computeEquilibrium(phi, knownMask, null);
    }

    private static float computeEquilibrium(float[] phi, boolean[] knownMask, EfficiencyTrace trace) {
        EfficiencyDimension[] dims = EfficiencyDimension.values();
        float totalWeight = 0f;
        for (int i = 0; i < dims.length; i++) {
            if (knownMask[i]) {
                totalWeight += dims[i].getWeight();
            }
        }
        if (trace != null) {
            trace.totalWeight = totalWeight;
        }
        // With no known weight the equilibrium is 0. step never reaches this, because three
        // dimensions are always known.
        if (totalWeight <= 0f) {
            return 0f;
        }
        // KAPPA is 0.6, so this geometric branch runs only if the constant changes. It leaves the
        // trace's per-term fields and meanSum unwritten.
        if (Math.abs(KAPPA) < 1e-3f) {
            float logMean = 0f;
            for (int i = 0; i < dims.length; i++) {
                if (knownMask[i]) {
                    float weight = dims[i].getWeight() / totalWeight;
                    logMean += weight * safeLog(phi[i]);
                }
            }
            return 100f * clamp01((float) Math.exp(logMean));
        }
        float mean = 0f;
        for (int i = 0; i < dims.length; i++) {
            if (knownMask[i]) {
                float weight = dims[i].getWeight() / totalWeight;
                // Renormalized weights add up to 1 over the known set. Example: with only the
                // three always-known dimensions, load weighs 0.22 / 0.60 ≈ 0.367.
                float weighted = weight * safePow(phi[i], KAPPA);
                mean += weighted;
                if (trace != null) {
                    trace.weightApplied[i] = weight;
                    trace.term[i] = weighted;
                }
            }
        }
        if (trace != null) {
            trace.meanSum = mean;
        }
        float exponent = 1f / KAPPA;
        // A NaN kernel survives pow and Math.max, so clamp01 maps the whole equilibrium to 0.
        return 100f * clamp01((float) Math.pow(Math.max(0f, mean), exponent));
    }

    public static float observabilityOf(boolean[] knownMask) {
        EfficiencyDimension[] dims = EfficiencyDimension.values();
        float known = 0f;
        for (int i = 0; i < dims.length; i++) {
            if (knownMask[i]) {
                known += dims[i].getWeight();
            }
        }
        // Example: with RPM, stress variation and resilience all unknown, the known weight is 0.22
        // + 0.16 + 0.22 = 0.60 and observability is 0.60. The 1e-6 floor guards the division.
        return clamp01(known / Math.max(1e-6f, EfficiencyDimension.weightSum()));
    }

    private static int maskOf(boolean[] knownMask) {
        int mask = 0;
        for (int i = 0; i < knownMask.length; i++) {
            if (knownMask[i]) {
                // Bit i matches ordinal i. Example: all six known gives 63, while only
                // utilization, headroom and uptime gives 1 + 2 + 8 = 11.
                mask |= 1 << i;
            }
        }
        return mask;
    }

    // ---- safe primitives & shared shell ---------------------------------

    private static float safePow(float base, float exponent) {
        if (base <= 0f) {
            // Non-positive bases return 0, so a negative kernel cannot make the power mean NaN.
            return 0f;
        }
        return (float) Math.pow(base, exponent);
    }

    private static float safeLog(float value) {
        // The floor keeps a zero kernel at a large finite negative log instead of negative
        // infinity.
        return (float) Math.log(Math.max(1e-10f, value));
    }

    private static float clamp01(float value) {
        // NaN is checked first because Math.max and Math.min would pass it through.
        if (Float.isNaN(value)) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Absolute band-only convenience; production resolution is hysteretic via {@link #calculate}.
     */
    public static String gradeFromScore(float score) {
        // Uses only the absolute band for the score, without the previous grade index, so near a
        // boundary it can disagree with the grade calculate stores.
        return GradeScale.letterAt(GradeScale.indexFor(score));
    }

    /**
     * Absolute convenience, packed ARGB. Production resolution is hysteretic via {@link #calculate}.
     */
    public static int gradeColor(float score) {
        return GradeScale.colorAt(GradeScale.indexFor(score));
    }

}
