/*
 * Static helpers with no Minecraft types turn per-flywheel numbers into one tick's decisions: how
 * a fuel budget is split, how fast stored charge drains, when the assist and charge latches flip,
 * what speed a bank holds, and how much of a demand a supply can cover. None keeps state. Each
 * latch takes its previous value as an argument and returns the next one, so the caller must store
 * the result and pass it back on the next tick. startFactor and steerFactor both build on
 * fitFactor.
 */
package com.alsator.blockentity;

/** Pure, Minecraft-free decision logic for one matrix tick. */
public final class FlywheelBankPlan {
    private FlywheelBankPlan() {}

    /**
     * Split {@code budget} units of fuel across flywheels proportional to {@code weights},
     * never giving one more than its physical room ({@code caps[i]} = most it can still
     * absorb). Water-filling: a capped flywheel's overflow re-flows to the rest, never lost.
     */
    public static float[] share(float budget, float[] weights, float[] caps) {
        int n = caps.length;
        float[] out = new float[n];
        boolean[] capped = new boolean[n];
        int open = 0;
        for (int i = 0; i < n; i++) {
            capped[i] = caps[i] <= 0;
            if (!capped[i]) open++;
        }
        // If every cap is zero or negative, nothing can absorb fuel, so the all-zero array is
        // returned without touching the budget.
        if (open == 0) return out;
        float remaining = Math.max(0, budget);
        // Each pass that goes on to another caps at least one flywheel, so n passes are enough.
        // The epsilon stops the loop from chasing float residue.
        for (int pass = 0; pass < n && remaining > 0.0001f && open > 0; pass++) {
            float sum = 0;
            // Negative weights count as zero here and in want, so they can never pull fuel away
            // from other flywheels.
            for (int i = 0; i < n; i++) if (!capped[i]) sum += Math.max(0, weights[i]);
            float spent = 0;
            boolean cappedThisPass = false;
            // The open count is snapshotted because open drops as flywheels cap mid-pass. Without
            // the snapshot, the equal split used when all open weights are zero would hand later
            // flywheels bigger shares.
            int openNow = open;
            for (int i = 0; i < n; i++) {
                if (capped[i]) continue;
                // Example: budget 10, weights 1 and 1, caps 2 and 10. Pass 1 wants 5 each, so the
                // first flywheel caps at 2 and the second takes 5, leaving 3. Pass 2 gives all 3
                // to the second flywheel, for a result of 2 and 8.
                float want = sum > 0 ? remaining * (Math.max(0, weights[i]) / sum)
                    : remaining / openNow;
                float room = caps[i] - out[i];
                if (want >= room) {
                    out[i] = caps[i];
                    spent += room;
                    capped[i] = true;
                    open--;
                    cappedThisPass = true;
                } else {
                    out[i] += want;
                    spent += want;
                }
            }
            remaining -= spent;
            // If no flywheel capped this pass, every open one took its full want, so the remaining
            // budget is used up and another pass would add nothing.
            if (!cappedThisPass) break;
        }
        return out;
    }

    /**
     * Units/second one idle flywheel pulls: its steady load divided by {@code holdToLoad},
     * plus its standstill {@code hold}.
     */
    public static float drainPerSecond(float load, float holdToLoad, float hold) {
        // Negative load counts as zero, so hold is the floor. Example: load 20, holdToLoad 4, hold
        // 1 gives 6 units per second.
        return Math.max(0, load) / holdToLoad + hold;
    }

    /** Seconds a flywheel coasts on {@code stored} at that drain; {@code 0} when the drain is not positive. */
    public static float sustainSeconds(float stored, float load, float holdToLoad, float hold) {
        if (stored <= 0) return 0;
        float drain = drainPerSecond(load, holdToLoad, hold);
        // Example: stored 30 at a drain of 6 lasts 5 seconds.
        return drain > 0 ? stored / drain : 0;
    }

    /**
     * Hysteresis-latched drain assist: engage once a flywheel is above {@code onFrac} of its
     * cap, keep it engaged until it drops below {@code offFrac}.
     */
    public static boolean assistLatch(boolean latched, float stored, float cap,
            float onFrac, float offFrac) {
        // Both comparisons are strict. With cap 100, onFrac 0.9 and offFrac 0.5, exactly 90 does
        // not engage, and a latched flywheel at exactly 50 stays engaged.
        return latched ? !(stored < cap * offFrac) : stored > cap * onFrac;
    }

    /**
     * Hysteresis-latched charge demand, decoupled from the drain assist so the two bands
     * may differ: an unlatched flywheel accepts fuel up to {@code engageFrac} of its cap,
     * a latched one up to {@code releaseFrac}. A flywheel without capacity never charges.
     */
    public static boolean chargeLatch(boolean latched, float stored, float cap,
            float engageFrac, float releaseFrac) {
        if (cap <= 0) return false;
        // Both bounds are inclusive, so a flywheel sitting exactly at its fraction still charges.
        return latched ? stored <= cap * releaseFrac : stored <= cap * engageFrac;
    }

    /**
     * One flywheel's slice of an engine tick's fuel: proportional to its weight, or the
     * whole budget when the weight sum is not positive. Nothing for a non-positive budget
     * or weight.
     */
    public static float chargeShare(float budget, float weight, float weightSum) {
        if (budget <= 0 || weight <= 0) return 0;
        // With weight 2 of sum 8 and budget 40, the slice is 10.
        return weightSum > 0 ? budget * (weight / weightSum) : budget;
    }

    /**
     * Rated spin a bank holds on its steady load: the lower of {@code cap} and
     * {@code thermalTarget}. A boosted bank whose {@code boost} exceeds {@code minSpeed}
     * holds at most {@code boost}; otherwise the speed is scaled by {@code frac} (clamped 0..1).
     */
    public static float heldSpeed(float cap, float thermalTarget, float frac,
            boolean boosted, float boost, float minSpeed) {
        // The result is clamped to zero, so a negative cap or target never yields reverse spin.
        float speed = Math.max(0, Math.min(cap, thermalTarget));
        // The boost branch ignores frac entirely.
        if (boosted && boost > minSpeed) return Math.min(speed, boost);
        return speed * Math.max(0, Math.min(1, frac));
    }

    /**
     * How much of {@code demand} {@code supply} can deliver over {@code secondsToLive}
     * seconds, as a 0..1 factor.
     */
    public static float fitFactor(float supply, float demand, float secondsToLive) {
        if (demand <= 0) return 1f;     // unloaded: nothing to power
        if (supply <= 0) return 0f;     // no feed and no swing: stalled
        // Example: supply 2 over 3 seconds against demand 12 gives 0.5. Anything that fits is
        // capped at 1.
        return Math.min(1f, supply * secondsToLive / demand);
    }

    /**
     * Start factor: full once {@code demand} fits {@code startSeconds} of the feed; past
     * that it falls back to {@link #fitFactor} so an oversized burst still stalls.
     */
    public static float startFactor(float supply, float demand, float secondsToLive, float startSeconds) {
        // Example: supply 5 with startSeconds 2 accepts any demand up to 10 at full factor before
        // fitFactor is consulted.
        if (demand <= supply * startSeconds) return 1f;
        return fitFactor(supply, demand, secondsToLive);
    }

    /**
     * Steer scale for headroom-coupled drain: while latched, or while {@code speedTarget}
     * exceeds {@code target * assistReleaseFraction}, attenuate {@code base} toward the
     * factor that fits. Otherwise, after {@code minLatchTicks}, a reduced {@code base}
     * recovers toward the fitting factor while {@code speedTarget} stays below
     * {@code target * boostSpeed}.
     */
    public static float steerFactor(float base, float target, float speedTarget,
            boolean latched, int latchAge, float secondsToLive,
            float assistReleaseFraction, float boostSpeed, int minLatchTicks) {
        if (base <= 0 || target <= 0) return base; // unloaded never steers
        // The rotor's speed per unit of base is used as the demand, and target as the supply, in
        // fitFactor. Example: base 0.5, target 10, speedTarget 20 and secondsToLive 1 give a
        // rotorFactor of 40 and a fit of 0.25.
        float rotorFactor = Math.max(0, speedTarget) / base;
        if (latched || speedTarget > target * assistReleaseFraction) {
            // The min means this branch can only lower base. In the example above it returns 0.25.
            return Math.min(base, fitFactor(target, rotorFactor, secondsToLive));
        }
        // Unlatched and below the release band: let a reduced factor climb back, never below base.
        if (base < 1f && latchAge >= minLatchTicks && speedTarget < target * boostSpeed) {
            // The max means recovery can only raise base, and only after latchAge reaches
            // minLatchTicks.
            return Math.max(base, fitFactor(target, rotorFactor, secondsToLive));
        }
        return base;
    }
}
