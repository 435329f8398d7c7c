/*
 * Holds static helpers that turn a travel start tick and duration into openness, remaining ticks
 * and a resume point. Durations below 1 are treated as 1.
 */
package com.alsator.block;

import net.minecraft.util.Mth;

/**
 * Arithmetic of a door's travel: openness over time and where a travel clock starts.
 */
public final class DoorTravel {

    private DoorTravel() {}

    /** Openness in {@code [0,1]} at {@code progress} of {@code travelTicks}; climbing when opening. */
    public static float openness(float progress, int travelTicks, boolean opening) {
        // Example: progress 9 of 18 ticks gives p=0.5. Progress 27 clamps to 1, so the door reads
        // fully open, or fully closed when closing.
        float p = Mth.clamp(progress / Math.max(1, travelTicks), 0f, 1f);
        return opening ? p : 1f - p;
    }

    /**
     * The start tick that makes a travel in the given direction continue from
     * {@code openness} instead of starting over.
     */
    public static long resumeStart(long now, int travelTicks, float openness, boolean opening) {
        float o = Mth.clamp(openness, 0f, 1f);
        float p = opening ? o : 1f - o;
        // Example: now=100, 20 ticks, openness 0.25, closing. Then p=0.75, giving 15 ticks and a
        // start of 85. openness(15, 20, false) gives back 0.25.
        return now - Math.round(p * Math.max(1, travelTicks));
    }

    /** Ticks left of a travel begun at {@code start}; never negative. */
    public static int remaining(long now, long start, int travelTicks) {
        // Example: start 90, now 100, 18 ticks leaves 8. Past the end this clamps to 0.
        return (int) Math.max(0, Math.max(1, travelTicks) - (now - start));
    }

    /** True once the full travel time has elapsed since {@code start}. */
    public static boolean settled(long now, long start, int travelTicks) {
        return now - start >= Math.max(1, travelTicks);
    }
}
