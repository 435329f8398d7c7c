/*
 * Prices a leg feed at the chosen leg's rate capped by the battery rate. Gain is added to a leg
 * fill only up to battery capacity, so a fill already over capacity is returned unchanged.
 */
package com.alsator.power;

public final class PduLegFeed {

    private PduLegFeed() {
    }

    public static int price(boolean firstLegFits, int firstLegRate, int otherLegRate, int batteryRate) {
        return Math.max(0, Math.min(firstLegFits ? firstLegRate : otherLegRate, Math.max(0, batteryRate)));
    }

    public static int addToLeg(int legFill, int gain, int batteryCap) {
        int base = Math.max(0, legFill);
        int room = Math.max(0, batteryCap - base);
        return base + Math.min(Math.max(0, gain), room);
    }
}
