/*
 * Compares two state snapshots keyed by id and returns the ids whose state changed, in the after
 * map's iteration order.
 */
package com.alsator.home;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SceneDiff {

    private SceneDiff() {}

    public record State(boolean on, int mode, int colour) {}

    public static Set<Long> changes(Map<Long, State> before, Map<Long, State> after) {
        Set<Long> out = new LinkedHashSet<>();
        for (Map.Entry<Long, State> e : after.entrySet()) {
            State was = before.get(e.getKey());
            // Only ids present in both maps are compared; an id added or removed is not reported.
            if (was != null && differs(was, e.getValue())) out.add(e.getKey());
        }
        return out;
    }

    public static boolean differs(State was, State is) {
        if (was.on() != is.on()) return true;
        // Once both sides are off, mode and colour changes are ignored.
        if (!is.on()) return false;
        // A negative mode or colour on either side skips that field, so -1 to 3 is not a change.
        if (was.mode() >= 0 && is.mode() >= 0 && was.mode() != is.mode()) return true;
        if (was.colour() >= 0 && is.colour() >= 0 && was.colour() != is.colour()) return true;
        return false;
    }
}
