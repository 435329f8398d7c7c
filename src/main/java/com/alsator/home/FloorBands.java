/*
 * Pure helpers for storeys. storeys collapses solid y levels into storey base levels, storeyOf
 * picks the storey a given level belongs to, and name turns the difference between two storey
 * indices into a key and a count.
 */
package com.alsator.home;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Groups solid levels into storeys and names the jump between storeys
 * ({@code this}, {@code up_one}, {@code down_one}, or {@code up}/{@code down}
 * with a count).
 */
public final class FloorBands {

    /** Largest gap between consecutive solid levels of one storey. */
    public static final int SAME_STOREY = 1;

    private FloorBands() {}

    /**
     * Groups solid levels into storeys: ascending levels within
     * {@link #SAME_STOREY} of the previous level belong to the same storey.
     * Returns each storey's lowest level, ascending.
     */
    public static List<Integer> storeys(Collection<Integer> solidLevels) {
        // The TreeSet sorts the levels ascending and drops duplicates before grouping.
        TreeSet<Integer> sorted = new TreeSet<>(solidLevels);
        List<Integer> out = new ArrayList<>();
        int previous = Integer.MIN_VALUE;
        boolean open = false;
        for (int y : sorted) {
            // open marks the first level so the MIN_VALUE sentinel is never compared, and the long
            // cast keeps the subtraction from overflowing. For example, levels 64, 65, 66, 70 and
            // 71 give storeys [64, 70].
            if (!open || (long) y - previous > SAME_STOREY) {
                out.add(y); // gap too wide: a new storey starts here
            }
            previous = y;
            open = true;
        }
        return out;
    }

    /**
     * The storey a level stands on: the highest storey whose lowest level
     * is at most one above it. Levels below every storey map to the lowest
     * storey; -1 when there are no storeys.
     */
    public static int storeyOf(List<Integer> storeys, int controllerLevel) {
        int idx = -1;
        for (int i = 0; i < storeys.size(); i++) {
            // Every storey is scanned and the last match is kept, which relies on the list being
            // ascending. With storeys [64, 70], level 69 matches 70 ≤ 70 and gives 1; level 60
            // matches nothing and falls back to 0.
            if (storeys.get(i) <= controllerLevel + 1) idx = i;
        }
        return idx < 0 && !storeys.isEmpty() ? 0 : idx;
    }

    /** A named jump: a key (`this` / `up_one` / `down_one` / `up` / `down`)
     *  plus the storey count. */
    public record Name(String key, int count) {}

    /** The jump name from storey {@code from} to storey {@code to}. */
    public static Name name(int to, int from) {
        int delta = to - from;
        if (delta == 0) return new Name("this", 0);
        if (delta == 1) return new Name("up_one", 1);
        if (delta == -1) return new Name("down_one", 1);
        // The target comes first in the argument list. For example, from 0 to 3 gives ("up", 3),
        // and from 3 to 1 gives ("down", 2).
        return delta > 0 ? new Name("up", delta) : new Name("down", -delta);
    }
}
