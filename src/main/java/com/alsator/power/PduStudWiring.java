/*
 * Validates proposed wire links between connectors and device studs, and derives a stud feed's
 * FE/t ceiling from its wire tier. Endpoints are plain pairs of position and stud index. check
 * applies its rules in a fixed order and returns the first one that fails, and best picks which
 * wire among several studs sets the ceiling.
 */
package com.alsator.power;

import javax.annotation.Nullable;

/**
 * Pure rules for the <b>stud wiring</b> layer: links between a connector and a
 * downstream device's studs.
 *
 * <p>This class holds no Minecraft types beyond opaque position longs, so every
 * rule can be checked without a world.
 */
public final class PduStudWiring {

    private PduStudWiring() {
    }

    /**
     * A selected wiring endpoint: either a <b>connector</b> or a <b>stud</b>, both
     * anchored to a block position.
     *
     * @param pos  block position long (raw, no level) for same-point validation
     * @param stud stud index 0..7, or {@link #CONNECTOR} for the connector
     */
    public record Endpoint(long pos, int stud) {
        /**
         * Any value other than -1 counts as a stud, including out-of-range indices that check
         * rejects.
         */
        public static final int CONNECTOR = -1;

        public static Endpoint connector(long pos) {
            return new Endpoint(pos, CONNECTOR);
        }

        public static Endpoint stud(long pos, int stud) {
            return new Endpoint(pos, stud);
        }

        /** True for a stud, false for the connector. */
        public boolean isStud() {
            return stud != CONNECTOR;
        }

        /** Same block and same stud index. */
        public boolean sameAs(Endpoint other) {
            // A null other is never the same point; the two ends must share both the block and the
            // stud index.
            return other != null && pos == other.pos && stud == other.stud;
        }
    }

    /** Outcome of {@link #check}. */
    public enum Verdict {
        OK,
        SAME_POINT,
        BOTH_STUDS,
        BAD_STUD,
        TOO_FAR,
        ALREADY_LINKED,
        FULL
    }

    /** Valid stud indices: {@code 0..7}. */
    public static boolean isStudIndex(int stud) {
        return stud >= 0 && stud < 8;
    }

    /**
     * Validates a prospective {@code from<->to} wire link.
     *
     * <p>Fails closed: a missing end or an out-of-range stud index is
     * {@link Verdict#BAD_STUD}; never an endpoint to itself, never stud-to-stud,
     * within {@code maxDistance} blocks, not already linked, and both ends under
     * their link caps.
     *
     * @param from          one end
     * @param to            the other end
     * @param distanceSq    squared block distance between the two ends
     * @param maxDistance   edge distance cap in blocks
     * @param alreadyLinked whether the two ends are already linked
     * @param fromLinks     current {@code from} link count
     * @param toLinks       current {@code to} link count
     * @param maxFromLinks  link cap for {@code from}
     * @param maxToLinks    link cap for {@code to}
     */
    public static Verdict check(Endpoint from, Endpoint to, double distanceSq,
                                int maxDistance, boolean alreadyLinked,
                                int fromLinks, int toLinks, int maxFromLinks, int maxToLinks) {
        // Order matters: an endpoint linked to itself is SAME_POINT even with an invalid stud
        // index, and an invalid index outranks BOTH_STUDS, so studs with indices 9 and 3 give
        // BAD_STUD.
        if (from == null || to == null) return Verdict.BAD_STUD;
        if (from.sameAs(to)) return Verdict.SAME_POINT;
        // a stud end must carry a valid stud index
        if ((from.isStud() && !isStudIndex(from.stud()))
                || (to.isStud() && !isStudIndex(to.stud()))) return Verdict.BAD_STUD;
        // stud-to-stud links are refused
        if (from.isStud() && to.isStud()) return Verdict.BOTH_STUDS;
        // Squared distances avoid a square root: maxDistance 16 allows a distanceSq of up to 256
        // inclusive.
        if (distanceSq > (double) maxDistance * maxDistance) return Verdict.TOO_FAR;
        if (alreadyLinked) return Verdict.ALREADY_LINKED;
        // Caps bite at equality: a connector with 4 links and a cap of 4 is FULL.
        if (fromLinks >= maxFromLinks || toLinks >= maxToLinks) return Verdict.FULL;
        return Verdict.OK;
    }

    /**
     * The FE/t ceiling of a stud feed: {@code base} times the wire tier's
     * multiplier, clamped to {@code chuteFeCap}; 0 without a wire.
     */
    public static int ceiling(int chuteFeCap, int base, @Nullable WireTier tier) {
        if (tier == null) return 0;
        // Worked example: base 100 with a tier multiplier of 4 gives 400, which a chuteFeCap of
        // 256 clamps to 256.
        return Math.min(chuteFeCap, base * tier.multiplier());
    }

    /**
     * The highest-tier wire among the given studs (highest multiplier wins, ties
     * keep the first one seen). Returns {@code null} when no stud has a wire.
     */
    @Nullable
    public static WireTier best(Iterable<WireTier> studs) {
        WireTier best = null;
        for (WireTier tier : studs) {
            if (tier == null) continue;
            // Strict greater-than keeps the earlier of two equal tiers; null entries are skipped,
            // and an empty or all-null input returns null, which ceiling turns into 0.
            if (best == null || tier.multiplier() > best.multiplier()) best = tier;
        }
        return best;
    }
}
