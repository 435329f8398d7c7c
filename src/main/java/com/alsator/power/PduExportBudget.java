/*
 * Tracks a per-tick export allowance. The first call on a new tick refills allowance and left from
 * cap, spend subtracts from left, and remaining reports what is unspent. An allowance of
 * Integer.MAX_VALUE is unlimited: spending is not tracked.
 */
package com.alsator.power;

public final class PduExportBudget {

    private long tick = Long.MIN_VALUE;
    private int allowance;
    private int left;

    public int remaining(int cap, long now) {
        refill(cap, now);
        if (allowance >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return Math.max(0, allowance - spent());
    }

    public void refill(int cap, long now) {
        if (now == tick) {
            return;
        }
        tick = now;
        allowance = Math.max(0, cap);
        left = allowance;
    }

    public void spend(int cap, long now, int fe) {
        if (fe <= 0) {
            return;
        }
        refill(cap, now);
        if (allowance >= Integer.MAX_VALUE) {
            return;
        }
        left = Math.max(0, left - fe);
    }

    public int allowance() {
        return allowance;
    }

    public int spent() {
        return allowance >= Integer.MAX_VALUE ? 0 : Math.max(0, allowance - left);
    }

    /**
     * Does not refill. True only when a limited allowance is below a positive need and is used up;
     * for example, allowance 40, need 100, left 0 is held.
     */
    public boolean isHeld(int need) {
        return allowance < Integer.MAX_VALUE && need > 0 && allowance < need && left <= 0;
    }
}
