/*
 * Collects the intermediate numbers of one grading pass so the diagnostic view can show how a
 * score was reached, and EfficiencyNbt copies each field to and from a tag. The three
 * per-dimension arrays are created with the enum's size. They must keep that length, because
 * saving and loading loop over phi's length and use it to index all three arrays. Nothing here
 * enforces ranges or order on the fields. The small helper methods only interpret dtSeconds,
 * previousU and knownMask.
 */
package com.alsator.efficiency;

/**
 * The intermediate state of one grading pass, as shown by the diagnostic view.
 *
 * <p>Plain mutable fields, filled incrementally.
 */
public final class EfficiencyTrace {

    // ── Raw measurements ──────────────────────────────────────────

    public float capacitySU;
    public float stressSU;
    public float peakStressSU;

    // ── U and dimensions ──────────────────────────────────────────

    /** Load ratio U = stress / capacity. */
    public float u;

    /** Largest load ratio visible in the measurement window. */
    public float peakU;

    /** Coefficient of variation of RPM, when known. */
    public float rpmCv;
    public boolean rpmKnown;

    /** Coefficient of variation of stress, when known. */
    public float stressCv;
    public boolean stressCvKnown;

    /** Latest overstressed signal. */
    public boolean overstressed;

    /** Longest observed over-stressed run, in game seconds. */
    public float longestOverstressRunSeconds;

    /** Whether resilience inputs are known. */
    public boolean resilienceKnown;

    /** Fraction of the retained window spent over-stressed, 0-1. */
    public float overstressRate;

    /**
     * {@code phi[d]} — the score per dimension, indexed by
     * {@link EfficiencyDimension#ordinal()}.
     */
    public float[] phi = new float[EfficiencyDimension.values().length];

    /** Weight applied per dimension. */
    public float[] weightApplied = new float[EfficiencyDimension.values().length];

    /** What each dimension contributes to the sum. */
    public float[] term = new float[EfficiencyDimension.values().length];

    /** Bits in {@link #knownMask} are indexed by {@link EfficiencyDimension#ordinal()}. */
    public int knownMask;

    public float totalWeight;

    // ── Observability, swing, equilibrium ─────────────────────────

    /** Weighted mean of dimension scores. */
    public float meanSum;

    /** E_eq, the score the ODE relaxes toward. */
    public float equilibrium;

    /** Observed fraction, 0-1. */
    public float observability;

    /** Previous observed U, or -1 when unset. */
    public float previousU;

    /** dU/dt, per second. */
    public float duDt;

    /** Swing before capping. */
    public float swingRaw;

    /** The swing actually applied. */
    public float swingApplied;

    public float severity;

    // ── Penalty ───────────────────────────────────────────────────

    public float overstressPenalty;

    /** Penalty factor Ψ. */
    public float psi;

    public float penaltyPoints;

    // ── ODE step ──────────────────────────────────────────────────

    public int elapsedTicks;

    /** Elapsed time in seconds. */
    public float dtSeconds;

    public boolean stepClamped;

    public float alpha;

    public boolean rising;

    /** Effective per-sample relaxation fraction. */
    public float relaxBlend;

    /** True when E was seeded directly. */
    public boolean warmStart;

    /** E before this sample's relaxation. */
    public float ePrev;

    /** E after relaxation. */
    public float eRelaxed;

    public float eBeforeClamp;

    /** E stored after this sample. */
    public float eNew;

    /** Graded observation count. */
    public int observations;

    /** Uptime accumulator before and after this sample. */
    public float uptimeMemoryBefore;
    public float uptimeMemoryAfter;

    /** Game time this trace was produced. */
    public long computedAtTick;

    public float safeDt() {
        // Never returns less than 0.0001, so dividing by it stays finite even when dtSeconds is 0
        // or negative.
        return Math.max(0.0001f, dtSeconds);
    }

    public boolean hasPreviousU() {
        // -1 is the unset marker. Any non-negative value counts as present here, including 0,
        // whereas EfficiencyNbt.loadState turns a stored 0 into -1 for the ODE state.
        return previousU >= 0f;
    }

    public boolean isKnown(EfficiencyDimension d) {
        // Uses the same bit layout as EfficiencyScore.isKnown, so ordinal 0 tests bit value 1.
        return (knownMask & (1 << d.ordinal())) != 0;
    }
}
