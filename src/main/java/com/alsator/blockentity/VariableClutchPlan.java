/*
 * Derives a multiplier that, applied to the input speed, gives at most the floored speed cap.
 */
package com.alsator.blockentity;

/**
 * Computes the speed modifier that caps a clutch chain's output at a
 * whole-number speed.
 */
public final class VariableClutchPlan {

    private VariableClutchPlan() { }

    /**
     * @param limitingSpeed the speed cap; floored before use
     * @param engineSpeed   the input speed
     * @return the modifier, or 1 if the input speed is not a positive finite value
     */
    public static float rpmCapModifier(float limitingSpeed, float engineSpeed) {
        // Zero, negative, NaN or infinite input leaves speed unchanged.
        if (engineSpeed <= 0f || !Float.isFinite(engineSpeed)) return 1f;

        float target = (float) Math.floor(Math.max(0f, limitingSpeed));
        // For a cap of 100.7 and an input of 300, the target is 100 and the modifier about 0.3333;
        // a negative cap gives target 0 and modifier 0.
        float modifier = target / engineSpeed;

        // Step down until the float product no longer exceeds the target,
        // so the result never overshoots the cap.
        while (modifier > 0f && modifier * engineSpeed > target) {
            modifier = Math.nextDown(modifier);
        }
        return modifier;
    }
}
