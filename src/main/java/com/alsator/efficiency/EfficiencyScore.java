/*
 * Holds one finished grading result for display and storage; EfficiencyNbt writes and reads it
 * component by component, and GradeHistory keeps the latest one.
 */
package com.alsator.efficiency;

/**
 * Immutable display snapshot for one graded network.
 *
 * @param compositeScore  final composite score
 * @param grade           letter grade
 * @param gradeColor      ARGB colour for the grade
 * @param dimensionScores dimension scores, indexed by {@link EfficiencyDimension}
 * @param knownMask       bitmask of dimensions backed by real data
 * @param observability   observed fraction, 0-1
 * @param warmup          warm-up confidence, 0-1
 * @param equilibrium     latest ODE equilibrium input E_eq
 * @param computedAtTick  game time the score was produced
 */
public record EfficiencyScore(
        float compositeScore,
        String grade,
        int gradeColor,
        float[] dimensionScores,
        int knownMask,
        float observability,
        float warmup,
        float equilibrium,
        long computedAtTick) {

    /** Percentage for one dimension, or 0 when there are no scores or it is out of range. */
    public float getDimensionPercent(EfficiencyDimension dim) {
        if (dimensionScores == null || dim.ordinal() >= dimensionScores.length)
            return 0;
        // A stored 0.82 is shown as 82.
        return dimensionScores[dim.ordinal()] * 100.0f;
    }

    public boolean isKnown(EfficiencyDimension dim) {
        // Uses one bit per ordinal, so the dimension with ordinal 2 tests bit value 4.
        return (knownMask & (1 << dim.ordinal())) != 0;
    }

    public boolean isWarmingUp() {
        return warmup < 1.0f;
    }

    /** True when not everything is observable. */
    public boolean isPartial() {
        // Anything within 0.001 of 1 counts as fully observable, so 0.9995 is not partial.
        return observability < 0.999f;
    }

    /** A safe empty score for "no network" panels. */
    public static EfficiencyScore noNetwork() {
        // Returns a grey colour, grade "?", all-zero dimension scores and no known dimensions. Its
        // warm-up of 0 makes isWarmingUp return true.
        return new EfficiencyScore(0, "?", 0xFF808080,
                new float[EfficiencyDimension.values().length], 0, 0f, 0f, 0f, 0L);
    }
}
