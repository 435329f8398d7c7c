/*
 * Decides how much of this tick's generation a source holds back to refill its banks, based on the
 * charge percentage and a reserve band. It also works out how much generation is free once
 * critical demand is met.
 */
package com.alsator.power;

public final class FeChargePolicy {
    public static final int DEFAULT_MAX_CLAIM_PCT = 60;

    private FeChargePolicy() {
    }

    /**
     * stored is read as a percentage and clamped to 0..100, like maxClaimPct.
     */
    public static int claim(int generatedThisTick, int stored, int criticalDemandThisTick, FeReserveBand.Band band, int maxClaimPct, int capThisTick) {
        if (generatedThisTick > 0 && criticalDemandThisTick > 0 && capThisTick > 0) {
            FeReserveBand.Band resolved = band == null ? FeReserveBand.Band.DEFAULT : band;
            int s = Math.max(0, Math.min(100, stored));
            int p = Math.max(0, Math.min(100, maxClaimPct));
            if (p <= 0 || s >= resolved.healthyPct()) {
                return 0;
            } else {
                // Full claim at or below the floor, ramping down to nothing at the healthy level.
                float rampTo;
                if (s <= resolved.floorPct()) {
                    rampTo = (float)p / 100.0F;
                } else {
                    // Example: floor 20, healthy 80, maxClaimPct 60, stored 50 and generated 100
                    // give span 60 and rampTo 0.6 × 0.5 = 0.3. The claim is 30, then capped by
                    // capThisTick and held to at most generated minus one.
                    int span = Math.max(1, resolved.healthyPct() - resolved.floorPct());
                    rampTo = (float)p / 100.0F * (1.0F - (float)(s - resolved.floorPct()) / (float)span);
                }

                int claim = Math.round((float)generatedThisTick * rampTo);
                claim = Math.min(claim, capThisTick);
                return Math.max(0, Math.min(claim, Math.max(0, generatedThisTick - 1)));
            }
        } else {
            return 0;
        }
    }

    /**
     * Generation plus last tick's wire arrivals, less critical demand, never below zero.
     */
    public static int claimable(int generatedThisTick, int arrivedLastTickToMachines, int criticalDemandThisTick) {
        int generated = Math.max(0, generatedThisTick);
        int wire = Math.max(0, arrivedLastTickToMachines);
        return Math.max(0, FeRates.plus(generated, wire) - Math.max(0, criticalDemandThisTick));
    }
}
