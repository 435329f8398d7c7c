/*
 * Scales the configured FE and stress per RPM by each tier's factors. `fePerStress` divides one by
 * the other, giving 0 when stress per RPM is not positive. With the built-in bases, INDUSTRIAL
 * yields 45/32 × 1.5 ≈ 2.11 FE and 76.8 stress per RPM.
 */
package com.alsator.power;

import com.alsator.ModConfiguration;

public enum DynamoTier {
    OPEN_FRAME(0.75, 0.50),

    STANDARD(1.00, 1.00),

    INDUSTRIAL(1.50, 1.20);


    public static final double BASE_FE_PER_RPM = 45.0 / 32.0;
    public static final double BASE_STRESS_PER_RPM = 64.0;

    private final double powerScale;
    private final double stressScale;

    DynamoTier(double powerScale, double stressScale) {
        this.powerScale = powerScale;
        this.stressScale = stressScale;
    }


    public double fePerRpm() {
        return baseFePerRpm() * powerScale;
    }


    public double stressPerRpm() {
        return baseStressPerRpm() * stressScale;
    }


    public double fePerStress() {
        double s = stressPerRpm();
        return s <= 0 ? 0 : fePerRpm() / s;
    }

    /**
     * If reading the config value throws any RuntimeException, the built-in constant is used
     * instead; the stress base below follows the same rule.
     */
    private static double baseFePerRpm() {
        try {
            return ModConfiguration.COMMON.dynamoFePerRpm.get();
        } catch (RuntimeException e) {
            return BASE_FE_PER_RPM;
        }
    }

    private static double baseStressPerRpm() {
        try {
            return ModConfiguration.COMMON.dynamoStressImpact.get();
        } catch (RuntimeException e) {
            return BASE_STRESS_PER_RPM;
        }
    }
}
