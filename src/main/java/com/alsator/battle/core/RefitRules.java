/*
 * Answers two questions from plain numbers: whether a ship still counts as fighting, given the
 * current and last-hit ticks, and whether a block count and support flag earn a banner. isRefit is
 * the exact opposite of inFight.
 */
package com.alsator.battle.core;

/**
 * Decides whether a ship is in a fight or refitting, and whether a re-forge earns a banner.
 *
 * <p>Pure: the current tick and the last hit tick are passed in.
 */
public final class RefitRules {

    /** How long after the last hit a ship still counts as in a fight, in ticks. */
    public static final long FIGHT_TICKS = 1200L;

    /** Fewest blocks for a banner. */
    public static final int BANNER_MIN = 8;

    private RefitRules() {}

    /** {@code true} once the ship is no longer in a fight. */
    public static boolean isRefit(long tick, long lastHitTick) {
        return !inFight(tick, lastHitTick);
    }

    /** {@code true} while the last hit is less than {@link #FIGHT_TICKS} ago; a negative last hit means none. */
    public static boolean inFight(long tick, long lastHitTick) {
        // A last hit of -1 never counts as fighting, so an unhit ship is always refitting; a hit
        // at tick 100 keeps the ship fighting through tick 1299.
        return lastHitTick >= 0 && tick - lastHitTick < FIGHT_TICKS;
    }

    /**
     * Whether a banner is earned: at least {@link #BANNER_MIN} blocks, and the larger support holds.
     */
    public static boolean banner(int block, boolean supportsLarger) {
        // Both conditions are needed: 8 blocks without support, or support with 7 blocks, earns
        // nothing.
        return block >= BANNER_MIN && supportsLarger;
    }
}
