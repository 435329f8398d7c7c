/*
 * `rating` takes the larger of base and gross demand, capped by cap and never below 1. `binding`
 * takes the smaller of the two limits, but a negative supervisor passes chain through unchanged.
 */
package com.alsator.power;

public final class CouplerRating {
    private CouplerRating() {
    }


    public static int rating(int base, long grossDemand, int cap) {
        long want = Math.max(Math.max(0, base), Math.max(0L, grossDemand));
        return (int) Math.max(1L, Math.min(Math.max(1, cap), want));
    }


    public static int binding(int chain, int supervisor) {
        if (supervisor < 0) return chain;
        return Math.max(0, Math.min(chain, supervisor));
    }
}
