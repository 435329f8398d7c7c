/*
 * Scores a node against a seat, so the caller can pick the highest score. Zero means the node
 * cannot be chosen. A score is a proximity share in (0, 1], plus ON_CRAFT when the node and the
 * seat share a non-null owner.
 */
package com.alsator.vccmk4.core;

import java.util.UUID;

/**
 * Chooses the node a seat controls.
 *
 * <p>A node on the seat's own contraption always wins; among the rest, the
 * nearest wins.
 */
public final class SeatRule {

    /** Largest Chebyshev distance, in blocks, at which a node is in reach. */
    public static final int RADIUS = 2;

    public static final int MAX_PILOTS = 2;

    /** Bonus for a node on the seat's own contraption; dwarfs any proximity share. */
    static final double ON_CRAFT = 1_000.0;

    private SeatRule() {
    }

    /**
     * Score for a node in the contraption owned by {@code owner}, seen from a
     * seat on the contraption owned by {@code seatOwner} (either may be
     * {@code null}). Zero means out of reach. {@code offset} is the node's
     * position relative to the seat.
     */
    public static double score(UUID owner, UUID seatOwner, int[] offset) {
        // A missing or short offset is treated as out of reach instead of throwing.
        if (offset == null || offset.length < 3) {
            return 0.0;
        }
        // Nodes on a different owner's contraption are never reachable.
        if (owner != null && seatOwner != null && !owner.equals(seatOwner)) {
            return 0.0;
        }
        // Reach is measured as Chebyshev distance, so a node at (2, 2, 2) is in reach even though
        // it is about 3.46 blocks away.
        if (reach(offset) > RADIUS) {
            return 0.0;
        }
        /*
         * The proximity share can never exceed one even for a node and seat at the
         * same position, so the owner bonus is a floor rather than a tie-breaker.
         */
        double near = 1.0 / (1.0 + Math.sqrt(
                (double) offset[0] * offset[0]
                        + (double) offset[1] * offset[1]
                        + (double) offset[2] * offset[2]));
        // A null owner on either side gives plain proximity, so an ownerless node near an owned
        // seat can still score. Example: offset (1, 0, 0) on the same craft gives 1000.5.
        return (owner != null && owner.equals(seatOwner)) ? ON_CRAFT + near : near;
    }

    /** Chebyshev distance in blocks. */
    static int reach(int[] offset) {
        return Math.max(Math.abs(offset[0]), Math.max(Math.abs(offset[1]), Math.abs(offset[2])));
    }
}
