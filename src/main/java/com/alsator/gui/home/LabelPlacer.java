/*
 * Chooses the row and starting column where a room's name is drawn, and then reserves that strip
 * so later labels keep clear of it. `place` turns the text width into a whole number of cells. It
 * scans up to nine rows around the anchor, slides a run of that many cells across each row's
 * marked span, and keeps the cheapest run. Ties go to the run whose centre is nearest the anchor.
 * `take` must be given the same width and cell size as `place`, so that it reserves exactly the
 * chosen run plus one cell either side.
 */
package com.alsator.gui.home;

import java.util.Set;
import java.util.function.LongPredicate;

/** Picks the strip of cells a room's name is lettered on. Walls and reserved cells
 *  are forbidden, cells outside the room cost {@link #WALL_COST} each, and marked
 *  cells that are not clear cost one, so free space wins.                            */
public final class LabelPlacer {

    /** How many rows either side of the anchor are searched. */
    public static final int ROWS = 4;
    /** Cost of one cell of lettering standing outside the room. */
    public static final int WALL_COST = 3;

    private LabelPlacer() {}

    /** {@code x} is where the lettering starts; {@code inset} is its padding. */
    public record Spot(int x, int z, int inset) {}

    /**
     * Finds the strip for {@code textWidth} px of lettering.
     *
     * @param marks     block columns the room covers
     * @param at        the room's preferred anchor
     * @param walls     columns the label must not cross
     * @param clear     marked columns the label may cover at no cost
     * @param passable  unmarked columns the label may still stand over, at a cost
     * @param reserved  columns already taken by earlier labels
     */
    public static Spot place(Set<Long> marks, long at, Set<Long> walls,
                             LongPredicate clear, LongPredicate passable,
                             Set<Long> reserved, int textWidth, int cellSize) {
        int ax = PlanPainter.unpackX(at);
        int az = PlanPainter.unpackZ(at);
        // The text gets two extra pixels, and the cell count is rounded up. For example, 30 px at
        // 8 px per cell gives (30+2+7)/8 = 4 cells. Even zero-width text takes one cell.
        int cells = Math.max(1, (textWidth + 2 + cellSize - 1) / cellSize);
        Spot best = null;
        int bestCost = Integer.MAX_VALUE;
        int bestGap = Integer.MAX_VALUE;
        // The anchor's row first, then alternating one row up and one row down.
        for (int row = 0; row <= ROWS * 2; row++) {
            // Rows go 0→az, 1→az-1, 2→az+1, 3→az-2 and so on, up to row 8→az+4. Each row is
            // visited once.
            int z = az + ((row & 1) == 0 ? row / 2 : -(row + 1) / 2);
            int lo = Integer.MAX_VALUE;
            int hi = Integer.MIN_VALUE;
            for (long m : marks) {
                if (PlanPainter.unpackZ(m) != z) continue;
                lo = Math.min(lo, PlanPainter.unpackX(m));
                hi = Math.max(hi, PlanPainter.unpackX(m));
            }
            // No marked column lies in this row: lo is still MAX_VALUE and hi is still MIN_VALUE.
            if (lo > hi) continue;
            // A run must stand over marked columns for at least half its width.
            for (int x = lo - cells + 1; x <= hi; x++) {
                int cost = 0;
                int under = 0;
                boolean ok = true;
                for (int col = x; col < x + cells; col++) {
                    long c = PlanPainter.pack(col, z);
                    if (walls.contains(c) || reserved.contains(c)) { ok = false; break; }
                    if (marks.contains(c)) {
                        under++;
                        if (!clear.test(c)) cost++;
                    } else if (passable.test(c)) {
                        cost += WALL_COST;
                    } else {
                        ok = false;
                        break;
                    }
                }
                // For 4 cells, at least 2 must be marked. For 5 cells, at least 3 must be marked.
                if (!ok || under * 2 < cells) continue;
                // This is twice the distance from the run's centre to the anchor column, plus
                // twice the row offset. Doubling keeps the centre whole when the width is even.
                // For x=10, cells=4, ax=12: |20+3-24| = 1, because the centre is 11.5.
                int gap = Math.abs(2 * x + cells - 1 - 2 * ax) + 2 * Math.abs(z - az);
                // Strict comparisons mean the earlier candidate keeps a full tie, which is the
                // nearer row order first and then the lower x.
                if (cost < bestCost || (cost == bestCost && gap < bestGap)) {
                    bestCost = cost;
                    bestGap = gap;
                    // The leftover pixels are split to centre the text. For 4 cells of 8 px and 30
                    // px of text, the inset is (32-30)/2 = 1.
                    best = new Spot(x, z, (cells * cellSize - textWidth) / 2);
                }
            }
            // A free strip found once past the anchor's row ends the search.
            if (best != null && bestCost == 0 && row >= 1) return best;
        }
        // Null when every run on every row hit a wall, a reserved or impassable cell, or fell
        // short of half-marked.
        return best;
    }

    /** Reserve the strip and one cell of air either side of it. */
    public static void take(Set<Long> reserved, Spot spot, int textWidth, int cellSize) {
        // This must match the formula in `place`. Otherwise the reserved strip would differ from
        // the one that was scored.
        int cells = Math.max(1, (textWidth + 2 + cellSize - 1) / cellSize);
        for (int x = spot.x() - 1; x <= spot.x() + cells; x++)
            reserved.add(PlanPainter.pack(x, spot.z()));
    }
}
