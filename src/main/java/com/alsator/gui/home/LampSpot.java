/*
 * Picks the lamp position that lights the most floor columns of a room. `reach` runs a
 * breadth-first walk over a packed-cell grid, stepping to four neighbours. `lights` counts how
 * many floor cells that walk touches. `best` tries every clear cell within two columns of the
 * floor and keeps the one lighting most, breaking ties by distance to the floor's centre and then
 * by packed value.
 */
package com.alsator.gui.home;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.LongPredicate;

/**
 * Where to mount a lamp so that one fitting lights as much of a room as possible.
 *
 * <p>Light is measured by walking, not radius: it spreads one column per step.
 */
public final class LampSpot {

    /** Default number of steps light is walked. */
    public static final int REACH = 14;

    /** How far from the floor, in columns, a candidate spot may lie. */
    public static final int NEAR = 2;

    private LampSpot() {}

    /**
     * `lit` is how many floor columns the walk from (x, z) reached.
     */
    public record Spot(int x, int z, int lit) {}

    /** Every column a lamp at {@code from} would reach, with its shortest step count. */
    public static Map<Long, Integer> reach(long from, LongPredicate passable, int maxSteps) {
        Map<Long, Integer> dist = new HashMap<>();
        ArrayDeque<Long> open = new ArrayDeque<>();
        // The start is recorded at step 0 even if `passable` would reject it, so it always appears
        // in the result.
        dist.put(from, 0);
        open.add(from);
        while (!open.isEmpty()) {
            long cell = open.poll();
            int d = dist.get(cell);
            // Cells at exactly maxSteps are kept but not expanded, so the walk covers steps
            // 0..maxSteps.
            if (d >= maxSteps) continue;
            int x = PlanPainter.unpackX(cell);
            int z = PlanPainter.unpackZ(cell);
            for (int side = 0; side < 4; side++) {
                long next = PlanPainter.pack(x + PlanGrid.dx(side), z + PlanGrid.dz(side));
                // Breadth-first order means the first time a cell is seen is its shortest step
                // count. The containsKey test also stops a cell from being queued twice.
                if (dist.containsKey(next) || !passable.test(next)) continue;
                dist.put(next, d + 1);
                open.add(next);
            }
        }
        return dist;
    }

    /** How many of {@code floor} a lamp at {@code at} lights, walking. */
    public static int lights(long at, Set<Long> floor, LongPredicate passable, int maxSteps) {
        int lit = 0;
        for (long c : reach(at, passable, maxSteps).keySet()) {
            if (floor.contains(c)) lit++;
        }
        return lit;
    }

    /**
     * The spot lighting most of {@code floor}.
     *
     * <p>Candidates are columns within {@link #NEAR} of the floor that pass both
     * {@code passable} and {@code clear}; light is walked through {@code clear}
     * columns. Ties fall to the spot nearest the floor's centre, then to the lowest
     * packed cell, so the answer is stable.
     */
    public static Spot best(Set<Long> floor, LongPredicate passable, LongPredicate clear, int maxSteps) {
        if (floor.isEmpty()) return null;
        // Neighbourhoods of nearby floor cells overlap, and the set keeps each candidate once.
        Set<Long> hosts = new HashSet<>();
        long sx = 0, sz = 0;
        for (long c : floor) {
            int x = PlanPainter.unpackX(c);
            int z = PlanPainter.unpackZ(c);
            sx += x;
            sz += z;
            // With NEAR = 2, this is a 5×5 square around each floor column.
            for (int dz = -NEAR; dz <= NEAR; dz++)
                for (int dx = -NEAR; dx <= NEAR; dx++) {
                    long near = PlanPainter.pack(x + dx, z + dz);
                    if (passable.test(near) && clear.test(near)) hosts.add(near);
                }
        }
        // Mean of the floor coordinates. For example, floor columns at x = 0, 1 and 5 give cx = 2.
        double cx = (double) sx / floor.size();
        double cz = (double) sz / floor.size();
        Spot best = null;
        double bestGap = Double.MAX_VALUE;
        long bestCell = Long.MAX_VALUE;
        for (long c : hosts) {
            // Light walks through `clear` columns only. `passable` is used only to admit
            // candidates.
            int lit = lights(c, floor, clear, maxSteps);
            // Squared distance is enough for ordering, so no square root is taken.
            double gap = (PlanPainter.unpackX(c) - cx) * (PlanPainter.unpackX(c) - cx)
                       + (PlanPainter.unpackZ(c) - cz) * (PlanPainter.unpackZ(c) - cz);
            boolean wins = best == null || lit > best.lit()
                || (lit == best.lit() && (gap < bestGap || (gap == bestGap && c < bestCell)));
            if (wins) {
                best = new Spot(PlanPainter.unpackX(c), PlanPainter.unpackZ(c), lit);
                bestGap = gap;
                bestCell = c;
            }
        }
        return best;
    }
}
