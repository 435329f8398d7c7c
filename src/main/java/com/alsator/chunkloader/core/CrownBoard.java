/*
 * Folds the feeds that supply a station into one CrownBoard for a given game time and carries it
 * over the wire as twelve ints. of skips null or stale feeds and takes each leg's values from the
 * first feed that names it. It sums carry and bank draw in long, saturating at Integer.MAX_VALUE.
 * It keeps the highest cost, the worst reason by rank and the smallest non-negative shortIn.
 * pickCarry and pickShortIn hand CrownPicks a carry and a shortage only when covers holds;
 * otherwise they return Long.MAX_VALUE, the same value as CrownPicks.NO_BOARD, and -1.
 */
package com.alsator.chunkloader.core;

import com.alsator.power.FeStationFeed;
import com.alsator.power.PduReason;

/**
 * What a station's fresh feeds report this beat, folded into one record: the first
 * known leg of each side, summed carry and banks, the highest cost, the worst reason
 * and the soonest shortage.
 *
 * <p>{@code covers}: whether every needed leg is known. {@link #pickCarry} and
 * {@link #pickShortIn} only report a value when it holds. Only {@link #discrete()}
 * is used as the board's discrete identity.
 */
public record CrownBoard(int legA, int legB, boolean liveA, boolean liveB,
                         int shareA, int shareB,
                         int carried, int cost, PduReason reason, boolean covers,
                         int shortIn, int banks) {

    /** A shortage closer than this many ticks counts as imminent. */
    public static final int SUPPLY_HOLD_TICKS = 1200;

    /** Sentinel: no fresh feed, legs unknown. */
    public static final CrownBoard NONE =
            new CrownBoard(-1, -1, false, false, 0, 0, 0, 0, PduReason.RUNNING, false, -1, 0);

    public CrownBoard {
        // A null reason is replaced with RUNNING, because rank and pack call methods on the
        // reason.
        if (reason == null) reason = PduReason.RUNNING;
    }

    /**
     * Fold a station's fresh feeds into one board.
     * {@code needA}/{@code needB} say whether that leg is needed; the board covers
     * only when every needed leg is known and at least one is needed.
     */
    public static CrownBoard of(FeStationFeed[] sources, long gameTime, boolean needA, boolean needB) {
        int legA = -1, legB = -1, shareA = 0, shareB = 0, cost = 0, shortIn = -1;
        boolean liveA = false, liveB = false, any = false;
        PduReason reason = PduReason.RUNNING;
        // Sums are kept as long and clamped only when the record is built, so many large feeds
        // cannot wrap to a negative int.
        long carried = 0, banks = 0;
        for (FeStationFeed feed : sources) {
            if (feed == null || !feed.fresh(gameTime)) continue;
            any = true;
            // The first feed that knows a leg supplies that leg's values.
            if (feed.legA() >= 0 && legA < 0) { legA = feed.legA(); liveA = feed.liveA(); shareA = Math.max(0, feed.shareA()); }
            if (feed.legB() >= 0 && legB < 0) { legB = feed.legB(); liveB = feed.liveB(); shareB = Math.max(0, feed.shareB()); }
            carried += Math.max(0, feed.carried());
            cost = Math.max(cost, feed.cost());
            reason = worse(reason, feed.reason());
            // A negative shortIn means no shortage, and the smallest non-negative value wins. For
            // example, feeds reporting -1, 400 and 900 yield 400.
            if (feed.shortIn() >= 0 && (shortIn < 0 || feed.shortIn() < shortIn)) shortIn = feed.shortIn();
            // banks is negated before clamping, so only a negative bank value adds to the total. A
            // feed reporting -300 adds 300, and a positive value adds 0.
            banks += Math.max(0, -feed.banks());
        }
        // With no fresh feed the sentinel is returned, whose covers is false and whose legs are
        // -1.
        if (!any) return NONE;
        // For example, needA true, needB false and legA 3, legB -1 covers. Needing neither leg
        // never covers, even with both legs known.
        boolean satisfied = (!needA || legA >= 0) && (!needB || legB >= 0) && (needA || needB);
        return new CrownBoard(legA, legB, liveA, liveB, shareA, shareB,
                (int) Math.min(Integer.MAX_VALUE, carried), cost, reason, satisfied,
                shortIn, (int) Math.min(Integer.MAX_VALUE, banks));
    }

    /** Any leg known at all — false for {@link #NONE}. */
    public boolean present() { return legA >= 0 || legB >= 0; }

    /** The carry a pick is judged against; {@link Long#MAX_VALUE} when the board does not cover. */
    public long pickCarry() { return covers ? carried : Long.MAX_VALUE; }

    /** The shortage a pick is judged against; {@code -1} when the board does not cover. */
    public int pickShortIn() { return covers ? shortIn : -1; }

    /** Whether any feed reported drawing on banks. */
    public boolean onBanks() { return banks > 0; }

    /** Sum of both legs' shares. */
    public int fed() { return shareA + shareB; }

    private static PduReason worse(PduReason current, PduReason candidate) {
        // Ties keep the current reason. Among equal-rank reasons the one seen first wins, and a
        // rank-0 reason never replaces the starting RUNNING.
        int w = rank(candidate);
        return w > rank(current) ? candidate : current;
    }

    private static int rank(PduReason reason) {
        // Ranks run from worst to mildest: breaker open or locked off is 3, any shed reason 2,
        // wire short 1, and everything else 0.
        if (reason == PduReason.BREAKER_OPEN || reason == PduReason.LOCKED_OFF) return 3;
        if (reason.isShed()) return 2;
        return reason == PduReason.WIRE_SHORT ? 1 : 0;
    }

    /** 12 ints — the wire shape. The reason travels as {@link PduReason#ordinal()}. */
    public int[] pack() {
        // The field order here is the wire order that unpack reads back, so the two must change
        // together.
        return new int[]{legA, legB, liveA ? 1 : 0, liveB ? 1 : 0, shareA, shareB, carried, cost,
                reason.ordinal(), covers ? 1 : 0, shortIn, banks};
    }

    public static CrownBoard unpack(int[] packed) {
        // A null or short array decodes to NONE, and ints past the twelfth are ignored.
        if (packed == null || packed.length < 12) return NONE;
        return new CrownBoard(packed[0], packed[1], packed[2] != 0, packed[3] != 0,
                packed[4], packed[5], packed[6], packed[7],
                PduReason.byOrdinal(packed[8]), packed[9] != 0, packed[10], packed[11]);
    }

    /**
     * Discrete identity: legs, liveness, reason, {@code covers}, whether on banks and
     * whether a shortage is imminent. Shares, carry and cost are left out, so values
     * that drift every tick do not change it.
     */
    public String discrete() {
        // The last field is true only for a shortage 0 to 1199 ticks away. For example, shortIn
        // 1200 reads false.
        return legA + "," + legB + "," + liveA + "," + liveB + "," + reason + "," + covers + ","
                + onBanks() + "," + (shortIn >= 0 && shortIn < SUPPLY_HOLD_TICKS);
    }
}
