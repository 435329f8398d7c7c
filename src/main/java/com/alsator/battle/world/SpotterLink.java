/*
 * Holds one static hook, taking a spotter ship, muzzle values and a tick, whose result is the
 * array passed in.
 */
package com.alsator.battle.world;

/** Spotter correction hook; currently hands the muzzle values back
 *  unchanged. */
final class SpotterLink {
    private SpotterLink() {}

    static double[] corrected(ShipRecord spotter, double[] muz, long now) {
        return muz;
    }
}
