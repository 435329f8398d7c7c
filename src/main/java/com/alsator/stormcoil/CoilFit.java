/*
 * Works out how many of a coil's rods fit under a configured ceiling. It checks rods from the
 * second upward and stops at the first failure, which sets both the reachable stage and what is
 * reported as blocked.
 */
package com.alsator.stormcoil;

import java.util.function.IntPredicate;

/**
 * How many of a coil's rods fit: each rod past the first needs its cell
 * clear, and the top rod also needs enough height; the first rod that
 * cannot fit caps the stage one below it. Pure.
 */
public final class CoilFit {

    private CoilFit() {}
    /** Most rods a coil can carry. */
    public static final int RODS = 4;

    /**
     * How many rods fit, and what blocks the next one.
     *
     * @param stage       highest stage that fits, 1..RODS
     * @param blockedAt   the blocked stage, or 0 when nothing is blocked
     * @param blockedCell the cell that failed, or RODS when height blocks the top rod
     */
    public record Fit(int stage, int blockedAt, int blockedCell) {
        /** @return whether the next stage up is blocked */
        public boolean blocked() { return blockedAt > 0; }
    }

    /**
     * Fit by rod.
     *
     * @param active   the configured ceiling, clamped to {@code 1..RODS}
     * @param fit      whether cell {@code n - 1} for rod {@code n} is clear
     * @param heightOk whether there is height for the top rod
     */
    public static Fit fit(int active, IntPredicate fit, boolean heightOk) {
        // Out-of-range ceilings are clamped. With a ceiling of 1 the loop never runs and the
        // result is Fit(1, 0, 0).
        int ceiling = Math.max(1, Math.min(RODS, active));
        for (int n = 2; n <= ceiling; n++) {
            if (!fit.test(n - 1)) {
                // Example: ceiling 4 with cell 2 not clear gives Fit(2, 3, 2), because rod 3 needs
                // cell 2.
                return new Fit(n - 1, n, n - 1);
            }
            // Height is checked only for the fourth rod, after its cell has passed, so a ceiling
            // below RODS ignores heightOk.
            if (n == RODS && !heightOk) {
                return new Fit(3, 4, 4);
            }
        }
        return new Fit(ceiling, 0, 0);
    }
}
