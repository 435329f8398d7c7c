/*
 * Banks experience points up to 384 and pays them out as nuggets at 3 points each, so a full bank
 * yields exactly 128. load clamps saved values into the same range that add keeps.
 */
package com.alsator.vacuum;

/**
 * Banks experience points and pays them out as nuggets.
 */
public final class XpCondenser {

    public static final int POINTS_PER_NUGGET = 3;
    public static final int CAPACITY = 384;

    private int points;

    public int points() { return points; }
    public int room() { return CAPACITY - points; }

    /** Bank points, clamped to free room; returns what was taken. */
    public int add(int pts) {
        // Negative input takes nothing. At 380 points, adding 10 takes only 4.
        int take = Math.max(0, Math.min(pts, room()));
        points += take;
        return take;
    }

    public int nuggetsReady() { return points / POINTS_PER_NUGGET; }

    /** Spend points on nuggets; returns the count granted. */
    public int takeNuggets(int count) {
        // Grants at most what is ready: at 10 points, asking for 5 grants 3 and leaves 1 point.
        int n = Math.max(0, Math.min(count, nuggetsReady()));
        points -= n * POINTS_PER_NUGGET;
        return n;
    }

    /** Fill (0-1) toward one nugget. */
    public float charge() {
        // Measures progress toward one nugget only and caps at 1, so 2 points reads about 0.67.
        return Math.min(1f, points / (float) POINTS_PER_NUGGET);
    }

    public void load(int saved) {
        points = Math.max(0, Math.min(CAPACITY, saved));
    }
}
