/*
 * Decides what toggling one chunk at a station does by passing a Request through a fixed chain of
 * gates in toggle and returning the first refusal or PICK. Ownership comes first, then the drop
 * case. After that come the station, region, plot, cap and board gates that only a new pick faces.
 * The shorter Request constructors fill in NO_BOARD and -1, so callers without a board skip the
 * last two gates.
 */
package com.alsator.chunkloader.core;

/**
 * The pick verdict: whether toggling a chunk at a station picks it, drops it, or is
 * refused, and why. Pure.
 */
public final class CrownPicks {
    private CrownPicks() {}

    /** {@code boardCarry}'s "no board": the carry check is skipped. */
    public static final long NO_BOARD = Long.MAX_VALUE;

    /** Outcome of a toggle. */
    public enum Verdict {
        /** Grant the hold. */
        PICK,
        /** Release the held chunk. */
        DROP,
        /** The station has no known owner. */
        NO_OWNER,
        /** The request does not come from the owner. */
        NOT_OWNER,
        /** The station may not hold chunks. */
        STATION_DARK_FOR_GOOD,
        /** The chunk is outside the station's region. */
        OUTSIDE_REGION,
        /** The chunk is a plot chunk. */
        SABLE_PLOT,
        /** The held chunk is the station's own chunk. */
        OWN_CHUNK,
        /** The station has reached its cap. */
        STATION_FULL,
        /** The owner has reached the player cap. */
        PLAYER_FULL,
        /** The board's carry cannot cover the draw with one more pick. */
        BOARD_CARRY,
        /** The board reports a shortage within {@link CrownBoard#SUPPLY_HOLD_TICKS}. */
        BOARD_SUPPLY;

        /**
         * Only PICK and DROP alter what is held; every other verdict is a refusal.
         */
        public boolean changes() {
            return this == PICK || this == DROP;
        }
    }

    /**
     * Everything a pick reads. {@code boardCarry} is {@link #NO_BOARD} and
     * {@code boardShortIn} is {@code -1} where the board is not consulted.
     */
    public record Request(boolean ownerKnown, boolean byOwner, boolean mayHold,
                          int stationX, int stationZ, int x, int z,
                          boolean alreadyPicked, int stationPicks, int ownerTotal,
                          long boardCarry, int boardShortIn) {
        public Request(boolean ownerKnown, boolean byOwner, boolean mayHold,
                       int stationX, int stationZ, int x, int z,
                       boolean alreadyPicked, int stationPicks, int ownerTotal) {
            // Both board gates stay off for requests built this way.
            this(ownerKnown, byOwner, mayHold, stationX, stationZ, x, z,
                    alreadyPicked, stationPicks, ownerTotal, NO_BOARD, -1);
        }

        public Request(boolean ownerKnown, boolean byOwner, boolean mayHold,
                       int stationX, int stationZ, int x, int z,
                       boolean alreadyPicked, int stationPicks, int ownerTotal,
                       long boardCarry) {
            // The carry gate is checked, but the supply gate stays off.
            this(ownerKnown, byOwner, mayHold, stationX, stationZ, x, z,
                    alreadyPicked, stationPicks, ownerTotal, boardCarry, -1);
        }
    }

    /** Verdict for a toggle at {@code (x, z)}, checked in gate order. */
    public static Verdict toggle(Request r, CrownLaw law) {
        if (!r.ownerKnown()) return Verdict.NO_OWNER;
        if (!r.byOwner()) return Verdict.NOT_OWNER;
        // Releasing is checked before every other gate, except for the station's own chunk.
        if (r.alreadyPicked())
            return r.x() == r.stationX() && r.z() == r.stationZ() ? Verdict.OWN_CHUNK : Verdict.DROP;
        if (!r.mayHold()) return Verdict.STATION_DARK_FOR_GOOD;
        if (!CrownRegion.sameRegion(r.stationX(), r.stationZ(), r.x(), r.z()))
            return Verdict.OUTSIDE_REGION;
        if (CrownRegion.isPlotChunk(r.x(), r.z())) return Verdict.SABLE_PLOT;
        // Caps are compared before the new chunk is counted. With maxPerStation 25, a station
        // holding 24 may pick its 25th, and one holding 25 may not.
        if (r.stationPicks() >= law.maxPerStation()) return Verdict.STATION_FULL;
        if (r.ownerTotal() >= law.maxPerPlayer()) return Verdict.PLAYER_FULL;
        // The total draw with the new chunk is compared, not its marginal price. For example,
        // under DEFAULT a station with 1 pick needs a carry of at least 2150.
        if (r.boardCarry() != NO_BOARD && law.totalDraw(r.stationPicks() + 1) > r.boardCarry())
            return Verdict.BOARD_CARRY;
        // A negative shortIn means no shortage was reported, so only a shortage 0 to 1199 ticks
        // away refuses.
        if (r.boardShortIn() >= 0 && r.boardShortIn() < CrownBoard.SUPPLY_HOLD_TICKS) return Verdict.BOARD_SUPPLY;
        return Verdict.PICK;
    }

}
