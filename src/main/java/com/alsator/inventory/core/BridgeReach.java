/*
 * Decides whether two endpoints can link given their dimensions, distance and antenna tier, with
 * range rules taken from AntennaRange. check reports whether the current tier reaches, the
 * distance and effective reach, and the lowest tier on LADDER that would reach.
 */
package com.alsator.inventory.core;

import com.alsator.antenna.AntennaRange;
import com.alsator.antenna.AntennaTier;

public final class BridgeReach {

    private BridgeReach() {}

    public record Verdict(boolean reaches,
                          boolean crossDimension,
                          double distance,
                          double reach,
                          double baseReach,
                          AntennaTier needed) {}

    /**
     * Ordered lowest to highest; check takes the first tier that reaches, so this order makes
     * needed the cheapest tier.
     */
    private static final AntennaTier[] LADDER = {
            AntennaTier.NONE, AntennaTier.SMALL, AntennaTier.ADVANCED, AntennaTier.TRT };

    public static Verdict check(boolean sameDimension,
                                boolean pairCanSpan,
                                boolean linked,
                                double distanceSq,
                                double baseReach,
                                AntennaTier tier) {
        // A null tier is treated as NONE.
        AntennaTier t = tier == null ? AntennaTier.NONE : tier;
        if (!sameDimension) {
            boolean ok = AntennaRange.crossDimEligible(t, pairCanSpan);
            // Cross-dimension verdicts report distance and reach as 0, and needed is TRT when
            // pairCanSpan and null otherwise.
            return new Verdict(ok, true, 0, 0, baseReach, pairCanSpan ? AntennaTier.TRT : null);
        }
        boolean ok = AntennaRange.withinRangeSq(distanceSq, baseReach, t, linked);
        AntennaTier needed = null;
        // needed stays null when no tier on LADDER reaches.
        for (AntennaTier cand : LADDER) {
            if (AntennaRange.withinRangeSq(distanceSq, baseReach, cand, linked)) {
                needed = cand;
                break;
            }
        }
        // Clamping at 0 stops a negative input from making sqrt return NaN.
        return new Verdict(ok, false, Math.sqrt(Math.max(0, distanceSq)),
                AntennaRange.localRange(baseReach, t, linked), baseReach, needed);
    }

    /**
     * The same local range check uses, for callers that need no full verdict.
     */
    public static double reachOf(double baseRange, AntennaTier tier, boolean linked) {
        return AntennaRange.localRange(baseRange, tier, linked);
    }
}
