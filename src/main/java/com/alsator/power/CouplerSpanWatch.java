/*
 * Counts consecutive missed checks. A present check resets the count to 0, each miss adds one,
 * capped at `MISSES_TO_DROP`, and `drop` becomes true at three misses.
 */
package com.alsator.power;

public final class CouplerSpanWatch {
    private CouplerSpanWatch() {
    }

    public static final int MISSES_TO_DROP = 3;


    public static int next(int misses, boolean present) {
        if (present) return 0;
        int prior = Math.max(0, misses);
        return Math.min(MISSES_TO_DROP, prior + 1);
    }


    public static boolean drop(int misses) {
        return misses >= MISSES_TO_DROP;
    }
}
