/*
 * Two electric motor grades with constant figures. The FE cost grows in step with the speed
 * through feCostPerRpm, and stressCapacityCoeff is capacity per rpm. byOrdinal reads a stored
 * ordinal back and falls back to MK_I.
 */
package com.alsator.power;

/**
 * The two grades of electric motor and their figures: rated speed, stress capacity and FE cost.
 */
public enum MotorTier {
    MK_I("Electric Drive MK I", 128, 8192, 2.25),
    MK_II("Electric Drive MK II", 256, 16384, 2.25);

    private final String displayName;
    private final int ratedRpm;
    private final int stressCapacitySu;
    private final double feCostPerRpm;

    MotorTier(String displayName, int ratedRpm, int stressCapacitySu, double feCostPerRpm) {
        this.displayName = displayName;
        this.ratedRpm = ratedRpm;
        this.stressCapacitySu = stressCapacitySu;
        this.feCostPerRpm = feCostPerRpm;
    }

    public String displayName() { return displayName; }
    public int ratedRpm() { return ratedRpm; }
    public int stressCapacitySu() { return stressCapacitySu; }
    public double feCostPerRpm() { return feCostPerRpm; }

    /** What the tier draws at its own rated speed. */
    public int feCostPerTick() {
        return feCostForRpm(ratedRpm);
    }

    /** What it draws at the given speed. */
    public int feCostForRpm(int rpm) {
        // Rounded to the nearest FE: MK_I at 128 rpm draws 288, MK_II at 256 rpm draws 576, and 1
        // rpm draws round(2.25) = 2.
        return (int) Math.round(rpm * feCostPerRpm);
    }

    public float stressCapacityCoeff() {
        // Both tiers come to 64 SU per rpm: 8192/128 and 16384/256.
        return (float) stressCapacitySu / ratedRpm;
    }

    public static MotorTier byOrdinal(int ordinal) {
        MotorTier[] all = values();
        // An out-of-range ordinal gives MK_I instead of an array exception.
        return ordinal < 0 || ordinal >= all.length ? MK_I : all[ordinal];
    }
}
