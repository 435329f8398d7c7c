/*
 * Flood-fills a grid from a start cell over FLOOR cells to decide whether they form an enclosed
 * room. fill walks the four neighbours of each cell breadth-first, treats WALL and DOOR as
 * boundaries, counts distinct OPEN neighbours as leaks, and stops early when leaks or area pass
 * their limits. pack and unpack turn a cell into the single long key used in the result set.
 */
package com.alsator.home;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public final class RoomFill {

    private RoomFill() {}

    public enum Cell { FLOOR, WALL, DOOR, OPEN }

    @FunctionalInterface
    public interface Grid {
        Cell at(int x, int z);
    }

    public enum Refusal { NONE, NOT_FLOOR, ESCAPED, TOO_BIG }

    public record Result(Refusal refusal, Set<Long> cells) {
        public boolean isRoom() {
            return refusal == Refusal.NONE;
        }
    }

    /**
     * Default area limit for the three-argument fill: a region of exactly 1024 floor cells passes
     * and 1025 is refused.
     */
    public static final int MAX_CELLS = 1024;

    /**
     * Up to three distinct OPEN cells may border the region, and the fourth makes fill return
     * ESCAPED.
     */
    public static final int MAX_OPENINGS = 3;

    public static Result fill(Grid grid, int sx, int sz) {
        return fill(grid, sx, sz, MAX_CELLS);
    }

    public static Result fill(Grid grid, int sx, int sz, int maxCells) {
        // Starting on anything but FLOOR is refused at once with an empty cell set.
        if (grid.at(sx, sz) != Cell.FLOOR) return new Result(Refusal.NOT_FLOOR, Set.of());

        Set<Long> floor = new HashSet<>();
        Set<Long> openings = new HashSet<>();
        Deque<long[]> queue = new ArrayDeque<>();
        floor.add(pack(sx, sz));
        queue.add(new long[] {sx, sz});

        while (!queue.isEmpty()) {
            long[] c = queue.poll();
            int x = (int) c[0];
            int z = (int) c[1];
            for (int d = 0; d < 4; d++) {
                int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int nz = z + (d == 2 ? 1 : d == 3 ? -1 : 0);
                long key = pack(nx, nz);
                // Skipping known floor queues each cell only once, so the loop runs at most
                // maxCells + 1 times before returning.
                if (floor.contains(key)) continue;
                Cell cell = grid.at(nx, nz);
                if (cell == Cell.OPEN) {
                    openings.add(key);
                    // openings is a set, so an OPEN cell reached from several floor cells counts
                    // once.
                    if (openings.size() > MAX_OPENINGS) return new Result(Refusal.ESCAPED, Set.of());
                } else if (cell == Cell.FLOOR) {
                    floor.add(key);
                    // The limit is checked after adding, so the walk stops as soon as the count
                    // reaches maxCells + 1.
                    if (floor.size() > maxCells) return new Result(Refusal.TOO_BIG, Set.of());
                    queue.add(new long[] {nx, nz});
                }
            }
        }
        // WALL and DOOR neighbours match neither branch, so they are neither walked nor counted.
        return new Result(Refusal.NONE, Set.copyOf(floor));
    }

    // x in the high 32 bits, z in the low 32 bits
    public static long pack(int x, int z) {
        // Masking z stops a negative z from sign-extending over x; for example, pack(1, -1) gives
        // 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    public static int unpackX(long packed) {
        // The arithmetic shift brings back a negative x with its sign.
        return (int) (packed >> 32);
    }

    public static int unpackZ(long packed) {
        // Truncating to int recovers z with its sign, because the low 32 bits hold it in two's
        // complement.
        return (int) packed;
    }
}
