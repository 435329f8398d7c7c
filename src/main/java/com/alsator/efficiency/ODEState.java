/*
 * Holds one train's mutable efficiency-model state, with sentinel starting values that mark "not
 * yet seen". It also tracks the observation count behind a 15-update warm-up. Fields are public
 * and mutated directly by the model, and copy gives an independent snapshot.
 */
package com.alsator.efficiency;

/**
 * The state carried across updates by the efficiency model for one train.
 */
public final class ODEState {

    /** Sentinel {@link #previousU} meaning "no previous uptime sample yet" (first update). */
    public static final float NO_PREVIOUS_U = -1f;

    /** Sentinel {@link #gradeIndex} meaning "the displayed grade has not been seeded yet". */
    public static final int NO_GRADE = -1;

    /** The initial energy, {@code E(0) = 50}. */
    public static final float INITIAL_E = 50f;

    /** Current energy {@code E}. */
    public float currentE = INITIAL_E;
    /** Previous uptime sample, or {@link #NO_PREVIOUS_U}. */
    public float previousU = NO_PREVIOUS_U;
    /** The persistent uptime memory. */
    public float uptimeMemory = 1f;
    /** Number of updates seen so far; drives the warm-up. */
    public int observations = 0;
    /** The displayed grade, or {@link #NO_GRADE}. */
    public int gradeIndex = NO_GRADE;
    public boolean uptimeSeeded = false;

    /**
     * Copies every field one by one, so a field added later must also be copied here or snapshots
     * will silently reset it to its default.
     */
    public ODEState copy() {
        ODEState s = new ODEState();
        s.currentE = currentE;
        s.previousU = previousU;
        s.uptimeMemory = uptimeMemory;
        s.observations = observations;
        s.gradeIndex = gradeIndex;
        s.uptimeSeeded = uptimeSeeded;
        return s;
    }

    /** True while fewer than 15 observations have been made. */
    public boolean isWarmingUp() {
        // The 15 here must match the divisor in warmupProgress. After 6 observations this is true
        // and progress is 0.4. From 15 onward it is false and progress stays at 1.
        return observations < 15;
    }

    /** Warm-up progress in {@code [0, 1]} over the first 15 observations. */
    public float warmupProgress() {
        return Math.min(1f, observations / 15f);
    }
}
