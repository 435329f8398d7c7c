/*
 * Describes which cells a crown occupies, as offsets from its base in its own right/up/front
 * frame, using four fixed, nested layouts chosen by a count. formCount steps a requested count
 * down through the layouts until every non-base cell passes the caller's predicate. firstBlocked
 * reports the cell that stops a layout, and parentStep links each cell back toward the base. The
 * layouts are built once in the static block and shared as unmodifiable lists.
 */
package com.alsator.chunkloader.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The crown's cell layout as frame offsets (right, up, front), independent of any
 * world so the geometry can be reasoned about without a block registry.
 *
 * <p>The layout grows in groups:
 * <ul>
 *   <li>below 6: the base cell only.</li>
 *   <li>6–10: adds the cell above the base, its four horizontal neighbours, and the
 *       base's right and left neighbours.</li>
 *   <li>11–15: adds the four diagonal cells at height 1.</li>
 *   <li>16 and up: adds the full 3×3 layer at height 2.</li>
 * </ul>
 */
public final class CrownPlan {
    /** One cell as a frame offset. */
    public record Cell(int right, int up, int front) {
        public boolean isBase() {
            return right == 0 && up == 0 && front == 0;
        }
    }

    /** The cell directly behind the base. */
    public static final Cell BEHIND_STUDS =
            new Cell(0, 0, -1);

    /** The base cell alone. */
    private static final List<Cell> BASE = List.of(
            new Cell(0, 0, 0)
    );

    private static final List<Cell> FROM_6;
    private static final List<Cell> FROM_11;
    private static final List<Cell> FROM_16;

    static {
        // Each larger layout copies the previous one and appends to it, so each list begins with
        // the smaller layout's cells in the same order. FROM_6 has 8 cells, FROM_11 has 12 and
        // FROM_16 has 21.
        List<Cell> s6 = new ArrayList<>(BASE);
        s6.add(new Cell(0, 1, 0));
        s6.add(new Cell(1, 1, 0));
        s6.add(new Cell(-1, 1, 0));
        s6.add(new Cell(0, 1, 1));
        s6.add(new Cell(0, 1, -1));
        s6.add(new Cell(1, 0, 0));
        s6.add(new Cell(-1, 0, 0));
        FROM_6 = Collections.unmodifiableList(s6);

        List<Cell> s11 = new ArrayList<>(FROM_6);
        s11.add(new Cell(1, 1, 1));
        s11.add(new Cell(-1, 1, 1));
        s11.add(new Cell(1, 1, -1));
        s11.add(new Cell(-1, 1, -1));
        FROM_11 = Collections.unmodifiableList(s11);

        List<Cell> s16 = new ArrayList<>(FROM_11);
        s16.add(new Cell(0, 2, 0));
        s16.add(new Cell(1, 2, 0));
        s16.add(new Cell(-1, 2, 0));
        s16.add(new Cell(0, 2, 1));
        s16.add(new Cell(0, 2, -1));
        s16.add(new Cell(1, 2, 1));
        s16.add(new Cell(-1, 2, 1));
        s16.add(new Cell(1, 2, -1));
        s16.add(new Cell(-1, 2, -1));
        FROM_16 = Collections.unmodifiableList(s16);
    }

    private CrownPlan() {
    }

    /** The cells for {@code count}: the base plus every group the count reaches. */
    public static List<Cell> cellsFor(int count) {
        // Any count below 6, including zero and negatives, maps to the base cell alone.
        return count >= 16 ? FROM_16 : count >= 11 ? FROM_11 : count >= 6 ? FROM_6 : BASE;
    }

    /**
     * The largest count, stepping down group by group from {@code count}, whose
     * non-base cells are all free. 0 when none fits.
     */
    public static int formCount(int count, Predicate<Cell> free) {
        // Returns the count itself, not the group's lower bound, when its layout fits. For
        // example, 13 with one height-1 corner blocked falls to 10 if the FROM_6 cells are free. A
        // count from 1 to 5 always returns itself, since the base is never tested.
        if (count <= 0) return 0;
        int n = count;
        while (n > 0) {
            if (allFree(cellsFor(n), free)) return n;
            // Jumps to the top of the next smaller group, which is 15, 10, 5 or 0, because every
            // count within a group shares one layout.
            n = largestCountBelow(n);
        }
        return 0;
    }

    /** First non-base cell for {@code count} that is not free, or {@code null}. */
    public static Cell firstBlocked(int count, Predicate<Cell> free) {
        for (Cell cell : cellsFor(count)) {
            // Cells are tested in list order, so the cell reported is the earliest blocked one in
            // the layout.
            if (!cell.isBase() && !free.test(cell)) return cell;
        }
        return null;
    }

    private static int largestCountBelow(int n) {
        return n >= 16 ? 15 : n >= 11 ? 10 : n >= 6 ? 5 : 0;
    }

    private static boolean allFree(List<Cell> cells, Predicate<Cell> free) {
        for (Cell cell : cells) {
            // The base cell is never tested; the predicate sees only the cells a layout adds.
            if (!cell.isBase() && !free.test(cell)) return false;
        }
        return true;
    }

    /**
     * The step from a cell to its structural parent: cells in the centre column
     * step down, cells off to the side step back toward right 0, the rest step back
     * toward front 0. {@code null} for the base.
     */
    public static int[] parentStep(Cell cell) {
        if (cell.isBase()) return null;
        // For example, (0,2,0) steps to (0,1,0), and (0,1,0) steps to the base.
        if (cell.right() == 0 && cell.front() == 0) return new int[]{0, -1, 0};
        // For example, (1,2,-1) steps to (0,2,-1), then along front to (0,2,0), then down. (1,0,0)
        // steps straight to the base.
        if (cell.right() != 0) return new int[]{-Integer.signum(cell.right()), 0, 0};
        return new int[]{0, 0, -Integer.signum(cell.front())};
    }
}
