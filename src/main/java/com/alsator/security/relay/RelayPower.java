/*
 * Computes one tick of the relay's energy budget as a pure function and returns a Tick record for
 * the caller to apply.
 */
package com.alsator.security.relay;

/**
 * The relay's energy use per tick, kept apart so it is testable without a level.
 */
public final class RelayPower {
    private RelayPower() {
    }

    /** Energy drawn per tick while the logic runs. */
    public static final int STANDBY = 1;
    /** Extra energy per tick while the coil runs. */
    public static final int COIL = 2;
    /** Rating reported while running. */
    public static final int RATED = 3;
    /** Energy capacity. */
    public static final int BUFFER = 200;
    public static final int INTAKE = 64;

    /**
     * One tick: what it cost, whether the logic and the coil ran, and the energy
     * left. When the coil cannot be paid for, only the logic runs.
     */
    public record Tick(
            int paid,
            boolean logicRuns,
            boolean coilRuns,
            int energyAfter) {
    }

    public static Tick step(int energy, boolean failedRisk, boolean coilCharged) {
        int stored = Math.max(0, energy);
        // A failed risk or an empty store stops everything and charges nothing; negative energy
        // has already been raised to 0.
        if (failedRisk || stored < STANDBY) {
            return new Tick(0, false, false, stored);
        }
        int cost = STANDBY + (coilCharged ? COIL : 0);
        if (stored >= cost) {
            return new Tick(cost, true, coilCharged, stored - cost);
        }
        // Partial payment: with 2 stored and the coil charged, the full cost of 3 cannot be paid,
        // so 1 is paid, the logic runs, the coil does not, and 1 is left.
        return new Tick(STANDBY, true, false, stored - STANDBY);
    }

    /** Zero while stopped, otherwise {@link #RATED}. */
    public static int rated(boolean stopped) {
        return stopped ? 0 : RATED;
    }
}
