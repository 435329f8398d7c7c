/*
 * Maps a cable tier to rail rates: section ceilings follow the tray cable rate and collectors the
 * indoor cable rate.
 */
package com.alsator.powertrack.core;

import com.alsator.power.CableTier;
import com.alsator.power.IndoorCable;

public final class RailPower {

    private RailPower() {}

    public static final int MAX_COLLECTORS_PER_CAR = 2;

    public static int sectionCeiling(int tier) { return CableTier.TRAY.rate(tier); }
    public static int collectorRate(int tier) { return IndoorCable.rate(tier); }

    public static int carRate(int tier, int collectorCount) {
        // The collector count is clamped to 0..2, so 5 collectors at a rate of 100 give 200, and a
        // negative count gives 0.
        return Math.max(0, Math.min(MAX_COLLECTORS_PER_CAR, collectorCount)) * collectorRate(tier);
    }
}
