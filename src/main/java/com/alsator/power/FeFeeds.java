package com.alsator.power;

/**
 * One sink fed in parallel and the extra arrivals into it: the node each arrives from and the rate
 * it can carry (its cable edge rate capped by its tap rate), index for index.
 */
public record FeFeeds(long sink, long[] from, int[] rate) {

    public int count() {
        return from.length;
    }

    /**
     * Which of a station's two studs is its home link, from the kind of terminal on each (0 empty,
     * 1 panel or junction, 2 other terminal, 3 breaker, coupler or unknown, 4 board): the higher
     * kind wins, a tie goes to slot 0, and −1 when both are empty.
     */
    public static int homeSlot(int[] kinds) {
        int best = -1;
        for (int slot = 0; slot < kinds.length; slot++) {
            if (kinds[slot] > 0 && (best < 0 || kinds[slot] > kinds[best])) best = slot;
        }
        return best;
    }
}
