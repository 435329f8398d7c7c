/*
 * Splits a wanted amount, filling direct room first and network room second, with negatives
 * treated as zero; for example, want 50 with direct 30 and network 40 gives 30 and 20.
 */
package com.alsator.power;

public record CouplerPushPlan(int direct, int network) {
    public int total() {
        return direct + network;
    }


    public static CouplerPushPlan of(int wanted, int directRoom, int networkRoom) {
        int remaining = Math.max(0, wanted);
        int direct = Math.min(remaining, Math.max(0, directRoom));
        remaining -= direct;
        int network = Math.min(remaining, Math.max(0, networkRoom));
        return new CouplerPushPlan(direct, network);
    }
}
