/*
 * Turns one tick's device list and leg table into a Screened result for the shed controller.
 * screen groups devices by their own leg, runs each leg's devices through the breaker and ceiling
 * checks in importance order, then seats multi-feed stations one at a time against the wire those
 * devices left free. feedsOf picks a station's live legs and split divides its demand among them.
 * The per-leg demand and admitted arrays build up across both stages, and the station stage needs
 * the leg stage's admitted totals to be complete first.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the leg sweep does <em>before</em> the shed order runs: the leg
 * <b>breaker</b> and the leg <b>ceiling</b> screen, and the feed side of a
 * station in the <b>multi-feed transfer</b> (where its load is split against its
 * feeder legs' free wire).
 *
 * <ol>
 *   <li><b>Breaker open</b> wins outright: every non-station device on the leg
 *   reports {@link PduReason#BREAKER_OPEN}. A station on an open leg drops that
 *   leg as a feed and survives or dies on what is left.</li>
 *   <li><b>Leg ceiling</b>. A leg's devices are filled <b>most-important
 *   first</b> ({@code FORCE_ON} pins, then tier ordinal ascending, then demand
 *   ascending) while they fit the leg's ceiling; a device that would push the
 *   running total past it reports {@link PduReason#OVER_CAPACITY}, and later
 *   devices that still fit are admitted.</li>
 *   <li><b>Multi-feed transfer</b>. A station draws from every energised leg it
 *   is fed by: its demand is split across those legs <b>proportional to free
 *   wire</b>, and it survives with a demand of <em>what it actually fed</em>. A
 *   station that could be fed nothing reports {@link PduReason#OVER_CAPACITY},
 *   or {@link PduReason#BREAKER_OPEN} when none of its legs is energised.</li>
 * </ol>
 *
 * <p>Capacity accounting is <b>directed</b>: each leg's admitted load debits ONLY
 * that leg's own ceiling, while a station debits its legs at whatever each one
 * has free. Stations are seated, in importance order, against the wire the leg
 * devices left free, and every leg's "admitted" figure counts the station shares
 * it carries.
 */
public final class PduLegPlan {

    private PduLegPlan() {}

    /**
     * A device riding a leg this tick. A multi-feed station takes part in the
     * transfer instead of the leg sweep.
     *
     * @param alsoLegs extra leg indices the device may also draw from
     * @param station  feeds from several energised legs, split across them
     */
    public record Device(long key, int leg, int tierOrdinal, int demand,
                         FeLock lock, int[] alsoLegs, boolean station) {
        /**
         * Normalises the optional parts so later code never null-checks them: a missing lock
         * becomes FeLock.NONE and missing extra legs become the shared empty array that feedsOf
         * can iterate.
         */
        public Device {
            if (lock == null) lock = FeLock.NONE;
            if (alsoLegs == null) alsoLegs = NO_LEGS;
        }

        /** A leg device: no extra feeds, not a station. */
        public Device(long key, int leg, int tierOrdinal, int demand,
                      FeLock lock) {
            this(key, leg, tierOrdinal, demand, lock, NO_LEGS, false);
        }

        /** A device with extra feeds: a station exactly when {@code alsoLegs} is non-empty. */
        public Device(long key, int leg, int tierOrdinal, int demand,
                      FeLock lock, int[] alsoLegs) {
            // A null or empty alsoLegs gives a plain leg device; any extra leg at all makes it a
            // station, which skips the leg sweep and goes through the transfer.
            this(key, leg, tierOrdinal, demand, lock, alsoLegs,
                    alsoLegs != null && alsoLegs.length > 0);
        }

        /** A multi-feed station: split across its energised legs. */
        public static Device station(long key, int leg, int tierOrdinal, int demand,
                                     FeLock lock, int[] alsoLegs) {
            // Forces station even with no extra legs; such a station can only be fed by its own
            // leg, and only while that leg is energised.
            return new Device(key, leg, tierOrdinal, demand, lock, alsoLegs, true);
        }
    }

    /**
     * One leg with its wire ceiling and its breaker.
     *
     * @param tierOrdinal the tier ordinal handed to the shed controller for the
     *                    devices this leg admits
     */
    public record Leg(boolean energised, int ceiling, int tierOrdinal) {
        /** A leg at the default {@link FePriority} tier. */
        public Leg(boolean energised, int ceiling) {
            this(energised, ceiling, FePriority.DEFAULT.ordinal());
        }

        public static Leg open(int ceiling) {
            return new Leg(false, ceiling);
        }
    }

    /**
     * What the sweep decided, in the shed controller's own terms.
     *
     * @param survivors surviving devices; station parts appear here with their
     *                  FED share as the demand when anything reached them
     * @param blocked   non-survivors with the leg-stage reason
     * @param legDemand total demand per leg, shed or not, plus the station shares
     *                  it carries
     * @param legAdmitted total demand a leg actually HOSTS: its admitted devices
     *                  plus every station share it carries
     * @param shares    station device key to its per-leg FE split
     * @param stations  station device key to its transfer headline
     */
    public record Screened(List<PduAutoController.Device> survivors,
                           Map<Long, PduReason> blocked, int[] legDemand,
                           int[] legAdmitted, Map<Long, int[]> shares,
                           Map<Long, StationFit> stations) {
        /** True when this leg's demand exceeds what it admitted. */
        public boolean isAtCapacity(int leg) {
            // Out-of-range legs answer false instead of throwing. A tripped leg reports true
            // whenever its devices asked for anything, because their demand is counted but nothing
            // is admitted.
            return leg >= 0 && leg < legDemand.length && legDemand[leg] > legAdmitted[leg];
        }

        /** FE/t this compound wants in total: leg demand plus station parts unfed. */
        public int totalDemand() {
            int total = 0;
            for (int d : legDemand) total = FeRates.plus(total, d);
            // Leg demand already includes every fed station share, so only each station's unfed
            // remainder is added: a station asking 90 and fed 80 adds 10 on top of the 80 already
            // in its legs.
            for (StationFit fit : stations.values())
                total = FeRates.plus(total, Math.max(0, fit.demand() - fit.fed()));
            return total;
        }
    }

    /** The whole sweep, see class doc for the rules and their order. */
    public static Screened screen(List<Device> devices, Leg[] legs) {
        int n = legs.length;
        int[] leg = new int[n];
        int[] admitted = new int[n];
        Map<Long, PduReason> blocked = new HashMap<>();
        Map<Long, int[]> shares = new HashMap<>(2);
        Map<Long, StationFit> stationFits = new HashMap<>(2);
        List<PduAutoController.Device> pinned = new ArrayList<>(devices.size());

        List<List<Device>> byLeg = new ArrayList<>(n);
        for (int i = 0; i < n; i++) byLeg.add(new ArrayList<>());
        List<Device> stations = new ArrayList<>(1);
        for (Device d : devices) {
            // A device whose own leg index is outside the table appears in neither survivors nor
            // blocked; stations are dropped here too, so feedsOf never indexes legs with a bad own
            // leg.
            if (d.leg() < 0 || d.leg() >= n) continue;   // bad index: unfed, never guessed leg
            if (d.station()) stations.add(d);
            else byLeg.get(d.leg()).add(d);
        }

        // the leg sweep: breaker, then the ceiling, for leg devices
        for (int i = 0; i < n; i++) {
            List<Device> legDevices = byLeg.get(i);
            if (legDevices.isEmpty()) continue;
            // Summed before the breaker check, so a tripped leg still reports what its devices
            // wanted; negative demands count as zero.
            for (Device d : legDevices) leg[i] += Math.max(0, d.demand());
            if (!legs[i].energised()) {
                // Every device on a tripped leg is blocked whatever its lock, and admitted stays
                // zero, which leaves that leg no free wire for stations.
                for (Device d : legDevices) blocked.put(d.key(), PduReason.BREAKER_OPEN);
                continue;
            }
            // most important first: pins, then tier order, then smallest demand,
            // then the key as a stable tie-break
            legDevices.sort(PduLegPlan::byImportance);
            int used = 0;
            int ceiling = Math.max(0, legs[i].ceiling());
            for (Device d : legDevices) {
                int demand = Math.max(0, d.demand());
                // First fit in importance order, not a stop at the first miss: with ceiling 100
                // and sorted demands 60, 50, 30, the 60 is admitted (used 60), the 50 would make
                // 110 and is blocked, and the 30 still fits (used 90).
                if (used + demand <= ceiling) {
                    used += demand;
                    pinned.add(new PduAutoController.Device(d.key(), d.tierOrdinal(), demand,
                            d.lock(), legs[i].tierOrdinal()));
                } else {
                    // does not fit what is left of this leg's ceiling
                    blocked.put(d.key(), PduReason.OVER_CAPACITY);
                }
            }
            admitted[i] += used;
        }

        // multi-feed transfer against the wire the leg devices left free
        int[] free = new int[n];
        for (int i = 0; i < n; i++) {
            // The clamped ceiling minus what the sweep admitted; a tripped leg offers nothing, and
            // this can never go below zero.
            free[i] = legs[i].energised() ? Math.max(0, Math.max(0, legs[i].ceiling()) - admitted[i]) : 0;
        }
        // Stations are seated in the same importance order, each taking only what earlier stations
        // left, so a more important station gets first claim on shared legs.
        stations.sort(PduLegPlan::byImportance);
        for (Device d : stations) {
            int demand = Math.max(0, d.demand());
            int[] liveLegs = feedsOf(d, legs);
            // Summed as a long so several large free figures cannot overflow; it is clamped back
            // to int only for the carried figure.
            long branchFree = 0;
            for (int f : liveLegs) branchFree += free[f];
            int[] split = split(demand, liveLegs, free);
            int fed = 0;
            for (int f : liveLegs) fed += split[f];
            stationFits.put(d.key(), new StationFit(demand, (int) Math.min(Integer.MAX_VALUE, branchFree),
                    fed, liveLegs.length));
            // a station that feeds NOTHING is a device we could not serve: leave it
            // off the survivor list so it reports the real reason, and record no share
            if (fed <= 0 && demand > 0) {
                // With no live leg every feed is tripped, hence BREAKER_OPEN; live legs with no
                // free wire give OVER_CAPACITY. A zero-demand station skips this and survives with
                // fed zero.
                blocked.put(d.key(), liveLegs.length == 0
                        ? PduReason.BREAKER_OPEN : PduReason.OVER_CAPACITY);
                continue;
            }
            for (int f : liveLegs) {
                // Debiting free is what makes the next station see only the remaining wire. The
                // share goes into both demand and admitted, so a fed station never makes
                // isAtCapacity true by itself.
                free[f] -= split[f];
                leg[f] += split[f];
                admitted[f] += split[f];
            }
            // the survivor's demand is what it was actually fed
            shares.put(d.key(), split);
            pinned.add(new PduAutoController.Device(d.key(), d.tierOrdinal(),
                    fed, d.lock(), legs[d.leg()].tierOrdinal()));
        }

        return new Screened(pinned, blocked, leg, admitted, shares, stationFits);
    }

    /**
     * A station's transfer outcome this tick: what it wants, what the free wire
     * of its live legs could carry, what it was fed, and how many live legs could
     * feed it.
     */
    public record StationFit(int demand, int carried, int fed, int live) {
        /**
         * Also true for a station that was blocked with nothing fed, because its StationFit is
         * recorded before the block.
         */
        public boolean wireShort() { return fed < demand; }
    }

    /**
     * Split {@code demand} across the station's live {@code feeds}, proportional
     * to each leg's free wire, capped by demand and by the branch total. Never
     * gives a leg more than it has free (no cross-leg reuse), never gives more
     * than the branch holds (no creation). Deterministic: each leg first gets the
     * floor of its proportional share, and the rounding remainder then goes out
     * in {@code feeds} order.
     */
    public static int[] split(int demand, int[] feeds, int[] free) {
        // Sized like free, not like feeds, so callers index it by leg number; legs outside feeds
        // stay zero.
        int[] share = new int[free.length];
        long branch = 0;
        for (int f : feeds) branch += Math.max(0, free[f]);
        // The total handed out is the smaller of demand and branch free wire, negatives as zero.
        // Zero returns all zeros, which also keeps the division below off a zero branch.
        long carry = Math.min(Math.max(0, demand), branch);
        if (carry <= 0) return share;
        // proportional floor shares, never past a leg's own free wire
        long got = 0;
        for (int f : feeds) {
            // Flooring keeps the sum at or below carry and each part at or below that leg's free
            // wire.
            int base = (int) (carry * Math.max(0, free[f]) / branch);
            share[f] = base;
            got += base;
        }
        // hand the remainder out leg by leg, never past a leg's free wire
        for (int f : feeds) {
            if (got >= carry) break;
            // Worked example: demand 7 over two legs with 5 free each gives branch 10 and carry 7;
            // the floors are 3 and 3, and the leftover 1 goes to the first leg in feeds order,
            // giving 4 and 3.
            int room = (int) Math.min(carry - got, Math.max(0, free[f]) - share[f]);
            if (room > 0) { share[f] += room; got += room; }
        }
        return share;
    }

    /** A station's live feeds: its own leg, then its extra legs, energised and without repeats. */
    private static int[] feedsOf(Device d, Leg[] legs) {
        int[] buf = new int[1 + d.alsoLegs().length];
        int n = 0;
        // The own leg goes first, so it is first in line for split's rounding remainder. With five
        // legs, own leg 0 tripped and extras {2, 2, 5} with leg 2 live, the result is {2}.
        if (legs[d.leg()].energised()) buf[n++] = d.leg();
        for (int also : d.alsoLegs()) {
            if (also >= 0 && also < legs.length && also != d.leg() && legs[also].energised()) {
                boolean seen = false;
                for (int k = 0; k < n; k++) if (buf[k] == also) seen = true;
                if (!seen) buf[n++] = also;
            }
        }
        return Arrays.copyOf(buf, n);
    }

    private static final int[] NO_LEGS = new int[0];

    /**
     * Load-shed importance comparator: {@code FORCE_ON} pins sort first, then
     * tier ordinal ascending, then demand ascending, then the key for a stable,
     * flicker-free order.
     */
    private static int byImportance(Device a, Device b) {
        // Worked example: a FORCE_ON tier 3 device sorts before an unlocked tier 0 one; two
        // unlocked tier 1 devices of 20 and 40 sort 20 first; equal tier and demand fall back to
        // the smaller key, so list order never matters.
        boolean pinnedA = a.lock() == FeLock.FORCE_ON;
        boolean pinnedB = b.lock() == FeLock.FORCE_ON;
        if (pinnedA != pinnedB) return pinnedA ? -1 : 1;
        if (a.tierOrdinal() != b.tierOrdinal()) return Integer.compare(a.tierOrdinal(), b.tierOrdinal());
        if (a.demand() != b.demand()) return Integer.compare(a.demand(), b.demand());
        return Long.compare(a.key(), b.key());
    }
}
