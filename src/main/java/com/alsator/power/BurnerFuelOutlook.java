/*
 * Tracks whether a taken fuel batch was fed. onTake opens a wait and onFeed closes it as fed. A
 * second take, or onHand, during an open wait marks the earlier batch as not fed.
 */
package com.alsator.power;

/** Persisted state of whether the last fuel taken for a burner was fed to it. */
public final class BurnerFuelOutlook {
    private boolean fed;
    private boolean waiting;

    public void onTake() {
        if (waiting) fed = false; // previous batch never reached fuel
        waiting = true;
    }

    public void onFeed() {
        fed = true;
        waiting = false;
    }

    public void onHand() {
        if (waiting) fed = false;
    }

    public boolean fed() {
        return fed;
    }

    public boolean waiting() {
        return waiting;
    }

    public void load(boolean fed, boolean waiting) {
        this.fed = fed;
        this.waiting = waiting;
    }

    public static long ticksOnHand(int itemBurnTime, int remaining, int consumedSoFar) {
        // For example, burn time 200, remaining 3 and consumedSoFar 100 give 200 + 300 = 500.
        // Negatives count as 0, and the long math keeps the product from overflowing int.
        return (long) Math.max(0, itemBurnTime) + (long) Math.max(0, remaining) * Math.max(0, consumedSoFar);
    }

    public static int outputIn(int fe, long requiredTicks, boolean canTake, int takeLeadTicks) {
        if (fe <= 0) return 0;
        if (canTake) return fe;
        // When a take is not possible, output only flows if the lead time is shorter than the
        // ticks required.
        return Math.max(0, takeLeadTicks) < requiredTicks ? fe : 0;
    }
}
