/*
 * `due` is true on the first call, after the clock goes backwards, or once interval ticks have
 * passed. `moved` ignores rating changes smaller than hysteresis but always reports reaching zero
 * or maxRating.
 */
package com.alsator.power;

public final class CouplerSyncGate {
    private CouplerSyncGate() {
    }

    public static final long NEVER = Long.MIN_VALUE;


    public static boolean due(long now, long last, int interval) {
        if (last == NEVER || now < last) return true;
        return now - last >= interval;
    }


    public static boolean moved(int rating, int sentRating, int hysteresis, int maxRating) {
        if (rating == sentRating) return false;
        if (rating == 0) return true;
        if (maxRating > 0 && rating >= maxRating) return true;
        return Math.abs((long) rating - sentRating) >= hysteresis;
    }
}
