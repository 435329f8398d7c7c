/*
 * Splits one source's power among the boards that draw on it, and explains each outcome. An Offer
 * carries the pools and stance taken from a FeReserveReport. split fills Critical demand first
 * from the critical pool, then Running and finally Restore from what the run pool has left. Each
 * step is capped per board by its wire limit or hold, and split returns one Answer per Request
 * with a Reason picked by reasonFor. combine, topUp and residual merge Answers across sources or
 * follow-up rounds, while apportion and share do the integer division so no unit is lost to
 * rounding.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class FeBoardDeal {
    private FeBoardDeal() {
    }

    /**
     * A board's ask in three parts. The constructor clamps each part to zero or more, so totals
     * and shortfalls never see negative parts.
     */
    public record Request(long boardPos, int critical, int running, int restore) {
        public static final Request NONE = new Request(0L, 0, 0, 0);

        public Request(long boardPos, int critical, int running, int restore) {
            critical = Math.max(0, critical);
            running = Math.max(0, running);
            restore = Math.max(0, restore);
            this.boardPos = boardPos;
            this.critical = critical;
            this.running = running;
            this.restore = restore;
        }

        /**
         * Sums the three parts through FeRates.plus, as every total in this class does.
         */
        public int total() {
            return FeRates.plus(this.critical, FeRates.plus(this.running, this.restore));
        }
    }

    public enum Reason {
        GRANTED("Granted in full"),
        SHARED("Shared with the other boards on this reserve"),
        CHARGING("Generation held back to refill the banks"),
        BAND("The reserve is held to its band"),
        UPSTREAM("A board above is short, so this one is too"),
        FLOOR("The banks are below their floor: Critical only"),
        WIRE("The wire between them is full"),
        HELD("That output is switched off or held"),
        NOTHING("Nothing is generating and nothing is stored");

        private final String sentence;

        Reason(String sentence) {
            this.sentence = sentence;
        }

        public String sentence() {
            return this.sentence;
        }
    }

    /**
     * One source's reply to one Request: the grant for each part, why it fell short, the source's
     * stance and charge percentage, a tick bound, and spare headroom the board could still take.
     */
    public record Answer(
        long sourcePos,
        boolean own,
        Request asked,
        int critical,
        int running,
        int restore,
        Reason reason,
        FeReserveReport.Stance stance,
        int socPct,
        long untilTick,
        int spare
    ) {
        /**
         * Absent reply. isPresent treats this instance as missing, and also any reply whose
         * untilTick is Long.MIN_VALUE. socPct -1 matches the value Offer.of uses for a missing
         * report.
         */
        public static final Answer NONE = new Answer(
            0L, false, Request.NONE, 0, 0, 0, Reason.NOTHING, FeReserveReport.Stance.CONSERVE, -1, Long.MIN_VALUE, 0
        );

        public Answer(
            long sourcePos,
            boolean own,
            Request asked,
            int critical,
            int running,
            int restore,
            Reason reason,
            FeReserveReport.Stance stance,
            int socPct,
            long untilTick,
            int spare
        ) {
            // A null asked, reason or stance falls back to a default, and negative amounts become
            // zero, so callers may pass partial data.
            asked = asked == null ? Request.NONE : asked;
            critical = Math.max(0, critical);
            running = Math.max(0, running);
            restore = Math.max(0, restore);
            reason = reason == null ? Reason.GRANTED : reason;
            stance = stance == null ? FeReserveReport.Stance.CONSERVE : stance;
            spare = Math.max(0, spare);
            this.sourcePos = sourcePos;
            this.own = own;
            this.asked = asked;
            this.critical = critical;
            this.running = running;
            this.restore = restore;
            this.reason = reason;
            this.stance = stance;
            this.socPct = socPct;
            this.untilTick = untilTick;
            this.spare = spare;
        }

        /**
         * Same as the full constructor, with spare set to zero.
         */
        public Answer(
            long sourcePos,
            boolean own,
            Request asked,
            int critical,
            int running,
            int restore,
            Reason reason,
            FeReserveReport.Stance stance,
            int socPct,
            long untilTick
        ) {
            this(sourcePos, own, asked, critical, running, restore, reason, stance, socPct, untilTick, 0);
        }

        public int total() {
            return FeRates.plus(this.critical, FeRates.plus(this.running, this.restore));
        }

        /**
         * Example: asked 4+8+2 = 14 and granted 10 gives 4. A grant above the ask gives 0, never a
         * negative number.
         */
        public int shortfall() {
            return Math.max(0, this.asked.total() - this.total());
        }

        public boolean isPresent() {
            return this != NONE && this.untilTick != Long.MIN_VALUE;
        }

        /**
         * Copy with only the tick changed. Passing Long.MIN_VALUE makes the copy count as absent.
         */
        public Answer until(long tick) {
            return new Answer(
                this.sourcePos,
                this.own,
                this.asked,
                this.critical,
                this.running,
                this.restore,
                this.reason,
                this.stance,
                this.socPct,
                tick,
                this.spare
            );
        }
    }

    /**
     * Amounts one source can hand out this round. The constructor raises criticalPool to at least
     * runPool, so Critical demand can always reach at least as far as Running.
     */
    public record Offer(
        int runPool, int criticalPool, int claim, FeReserveReport.Stance stance, int socPct, boolean upstreamHold
    ) {
        public Offer(int runPool, int criticalPool, int claim, FeReserveReport.Stance stance, int socPct, boolean upstreamHold) {
            runPool = Math.max(0, runPool);
            criticalPool = Math.max(runPool, criticalPool);
            claim = Math.max(0, claim);
            stance = stance == null ? FeReserveReport.Stance.CONSERVE : stance;
            this.runPool = runPool;
            this.criticalPool = criticalPool;
            this.claim = claim;
            this.stance = stance;
            this.socPct = socPct;
            this.upstreamHold = upstreamHold;
        }

        /**
         * reserved is taken off both budgets before they are clamped. Example: run budget 100,
         * critical budget 150 and reserved 30 give pools of 70 and 120.
         */
        public static Offer of(FeReserveReport report, int reserved, boolean upstreamHold) {
            reserved = Math.max(0, reserved);
            return new Offer(
                Math.max(0, report.runBudget() - reserved),
                Math.max(0, report.criticalBudget() - reserved),
                report.chargeClaim(),
                report.stance(),
                report.isPresent() ? report.socPct() : -1,
                upstreamHold
            );
        }
    }

    /**
     * Untiered form: Running and Restore are each shared in one pass.
     */
    public static List<Answer> split(
        long sourcePos, boolean own, Offer offer, List<Request> requests, int[] limits, boolean[] held, long untilTick
    ) {
        return split(sourcePos, own, offer, requests, limits, held, null, untilTick);
    }

    public static List<Answer> split(
        long sourcePos, boolean own, Offer offer, List<Request> requests, int[] limits, boolean[] held, int[] tiers, long untilTick
    ) {
        int n = requests.size();
        int[] caps = new int[n];

        // Each board's cap is zero when it is held. Otherwise it is its limit clamped to zero or
        // more, or unbounded when limits is null or too short for that index.
        for (int i = 0; i < n; i++) {
            caps[i] = held != null && i < held.length && held[i]
                ? 0
                : limits != null && i < limits.length ? Math.max(0, limits[i]) : Integer.MAX_VALUE;
        }

        int[] criticalWants = new int[n];

        // Critical comes first and draws on the larger criticalPool, so it can still be granted
        // after runPool is used up.
        for (int i = 0; i < n; i++) {
            criticalWants[i] = Math.min(requests.get(i).critical(), caps[i]);
        }

        int[] critical = share(criticalWants, offer.criticalPool());
        int criticalTaken = sum(critical);
        int[] runningWants = new int[n];

        for (int i = 0; i < n; i++) {
            // Running may use only the part of the cap that Critical did not take, and only what
            // runPool has left after all Critical grants. Example: runPool 10 and one board asking
            // 4 Critical and 8 Running: Critical gets 4, Running is offered 6 and gets 6.
            runningWants[i] = Math.min(requests.get(i).running(), Math.max(0, caps[i] - critical[i]));
        }

        int[] running = shareByTier(runningWants, Math.max(0, offer.runPool() - criticalTaken), tiers);
        int drawnCrit = FeRates.plus(criticalTaken, sum(running));
        boolean rationing = offer.stance().isRationing();
        int[] restoreWants = new int[n];

        // While the stance is rationing, no Restore is wanted at all. split then passes hitTheBand
        // to reasonFor for each board that asked for Restore.
        for (int i = 0; i < n; i++) {
            restoreWants[i] = rationing ? 0 : Math.min(requests.get(i).restore(), Math.max(0, caps[i] - critical[i] - running[i]));
        }

        // Restore gets whatever runPool has left after Critical and Running. In the example above
        // that is 0.
        int[] restore = shareByTier(restoreWants, Math.max(0, offer.runPool() - drawnCrit), tiers);
        int drawn = FeRates.plus(drawnCrit, sum(restore));
        int left = Math.max(0, offer.runPool() - drawn);
        List<Answer> out = new ArrayList<>(n);

        for (int i = 0; i < n; i++) {
            Request r = requests.get(i);
            boolean isHeld = held != null && i < held.length && held[i];
            int granted = FeRates.plus(critical[i], FeRates.plus(running[i], restore[i]));
            // Each board's spare is measured against the whole of left, capped by its unused cap,
            // not against a share of left. Spares across boards can therefore add up to more than
            // left. Held boards get no spare.
            int spare = isHeld ? 0 : Math.min(left, Math.max(0, caps[i] - granted));
            Reason why = reasonFor(
                r,
                granted,
                caps[i],
                isHeld,
                offer,
                n,
                rationing && r.restore() > 0
            );
            out.add(new Answer(
                sourcePos, own, r, critical[i], running[i], restore[i], why, offer.stance(), offer.socPct(), untilTick, spare
            ));
        }

        return out;
    }

    /**
     * Form with hitTheBand false, so BAND can come only from the final fallback.
     */
    static Reason reasonFor(Request r, int granted, int cap, boolean held, Offer offer, int boards) {
        return reasonFor(r, granted, cap, held, offer, boards, false);
    }

    static Reason reasonFor(
        Request r, int granted, int cap, boolean held, Offer offer, int boards, boolean hitTheBand
    ) {
        // Checks run in a fixed order and the first match wins. A held board therefore reports
        // HELD even when the source is also empty, and reordering the checks changes which Reason
        // boards see.
        int asked = r.total();
        if (granted >= asked) {
            return Reason.GRANTED;
        } else if (held) {
            return Reason.HELD;
        } else if (asked > cap && granted >= cap) {
            return Reason.WIRE;
        } else if (offer.criticalPool() <= 0) {
            return Reason.NOTHING;
        } else if (offer.stance() == FeReserveReport.Stance.CRITICAL) {
            return Reason.FLOOR;
        } else if (offer.upstreamHold()) {
            return Reason.UPSTREAM;
        } else if (hitTheBand && granted >= FeRates.plus(r.critical(), r.running())) {
            return Reason.BAND;
        } else {
            // Otherwise it tests whether the pools could have covered the part the cap lets
            // through. With several boards and enough room in runPool, the gap came from sharing.
            // If runPool plus the charge claim would cover it, the gap came from charging.
            // Otherwise the reason is BAND.
            int reaching = Math.min(asked, cap);
            if (boards > 1 && reaching <= offer.runPool()) {
                return Reason.SHARED;
            } else {
                return offer.claim() > 0 && reaching <= FeRates.plus(offer.runPool(), offer.claim())
                    ? Reason.CHARGING
                    : Reason.BAND;
            }
        }
    }

    /**
     * Merges replies from several sources for one board. With zero or one present reply, it
     * returns that reply unchanged, or NONE.
     */
    public static Answer combine(Collection<Answer> peers) {
        Answer only = null;
        int live = 0;

        for (Answer a : peers) {
            if (a != null && a.isPresent()) {
                only = a;
                live++;
            }
        }

        if (live <= 1) {
            return only == null ? Answer.NONE : only;
        } else {
            int critical = 0;
            int running = 0;
            int restore = 0;
            int spare = 0;
            int askedCritical = 0;
            int askedRunning = 0;
            int askedRestore = 0;
            long until = Long.MAX_VALUE;
            Answer worst = null;

            for (Answer a : peers) {
                if (a != null && a.isPresent()) {
                    critical = FeRates.plus(critical, a.critical());
                    running = FeRates.plus(running, a.running());
                    restore = FeRates.plus(restore, a.restore());
                    spare = FeRates.plus(spare, a.spare());
                    askedCritical = FeRates.plus(askedCritical, a.asked().critical());
                    askedRunning = FeRates.plus(askedRunning, a.asked().running());
                    askedRestore = FeRates.plus(askedRestore, a.asked().restore());
                    // The merged reply holds only until the earliest peer's tick.
                    until = Math.min(until, a.untilTick());
                    // The reply with the largest shortfall supplies the source, stance, charge
                    // percentage, board position and reason. Ties keep the earliest such reply.
                    if (worst == null || a.shortfall() > worst.shortfall()) {
                        worst = a;
                    }
                }
            }

            Request askedTotal = new Request(worst.asked().boardPos(), askedCritical, askedRunning, askedRestore);
            int granted = FeRates.plus(critical, FeRates.plus(running, restore));
            // own is always false for a merged reply. The reason becomes GRANTED when the summed
            // grants meet the summed asks.
            return new Answer(
                worst.sourcePos(),
                false,
                askedTotal,
                critical,
                running,
                restore,
                granted >= askedTotal.total() ? Reason.GRANTED : worst.reason(),
                worst.stance(),
                worst.socPct(),
                until,
                spare
            );
        }
    }

    /**
     * Returns what is still unmet in each part after a reply. Null inputs count as empty. Example:
     * ask 4/8/2 and got 4/6/0 give 0/2/2.
     */
    public static Request residual(Request ask, Answer got) {
        ask = ask == null ? Request.NONE : ask;
        got = got == null ? Answer.NONE : got;
        return new Request(
            ask.boardPos(),
            Math.max(0, ask.critical() - got.critical()),
            Math.max(0, ask.running() - got.running()),
            Math.max(0, ask.restore() - got.restore())
        );
    }

    /**
     * Adds a second round's grants to the first. The first reply's ask and identity are kept, so
     * the result is GRANTED only if the sum now meets that ask. Ticks take the earlier value and
     * spares add. If first is absent, more is returned as is, or NONE.
     */
    public static Answer topUp(Answer first, Answer more) {
        if (first != null && first.isPresent()) {
            if (more != null && more.isPresent()) {
                int critical = FeRates.plus(first.critical(), more.critical());
                int running = FeRates.plus(first.running(), more.running());
                int restore = FeRates.plus(first.restore(), more.restore());
                int granted = FeRates.plus(critical, FeRates.plus(running, restore));
                return new Answer(
                    first.sourcePos(),
                    first.own(),
                    first.asked(),
                    critical,
                    running,
                    restore,
                    granted >= first.asked().total() ? Reason.GRANTED : first.reason(),
                    first.stance(),
                    first.socPct(),
                    Math.min(first.untilTick(), more.untilTick()),
                    FeRates.plus(first.spare(), more.spare())
                );
            }

            return first;
        } else {
            return more == null ? Answer.NONE : more;
        }
    }

    /**
     * Stored energy plus this tick's generation and recent arrivals, capped by criticalPool, with
     * negatives counted as zero. Example: stored 50, generated 20, arrived 10 and pool 60 give 60.
     */
    public static int runBudget(int stored, int generatedThisTick, int arrivedRecently, int criticalPool) {
        int supply = FeRates.plus(Math.max(0, generatedThisTick), Math.max(0, arrivedRecently));
        return Math.max(0, Math.min(criticalPool, FeRates.plus(Math.max(0, stored), supply)));
    }

    /**
     * Splits one ask across records with apportion, part by part, so each part's pieces sum to the
     * original. A single record gets the ask unchanged, and no records give an empty array.
     */
    public static FeBoardDeal.Request[] splitRequest(Request ask, int[] records) {
        int n = records == null ? 0 : records.length;
        if (n == 0) {
            return new FeBoardDeal.Request[0];
        } else {
            Request whole = ask == null ? Request.NONE : ask;
            if (n == 1) {
                return new FeBoardDeal.Request[]{whole};
            } else {
                int[] critical = apportion(whole.critical(), records);
                int[] running = apportion(whole.running(), records);
                int[] restore = apportion(whole.restore(), records);
                FeBoardDeal.Request[] out = new FeBoardDeal.Request[n];

                for (int i = 0; i < n; i++) {
                    out[i] = new FeBoardDeal.Request(whole.boardPos(), critical[i], running[i], restore[i]);
                }

                return out;
            }
        }
    }

    /**
     * Divides serviceable in proportion to wants, without capping at each want. When serviceable
     * is Integer.MAX_VALUE, or there is only one want, every entry gets serviceable whole. Zero or
     * negative serviceable gives all zeros.
     */
    public static int[] shareWire(int[] wants, int serviceable) {
        int n = wants == null ? 0 : wants.length;
        int[] out = new int[n];
        if (n != 0 && serviceable > 0) {
            if (serviceable != Integer.MAX_VALUE && n != 1) {
                return apportion(serviceable, wants);
            }

            Arrays.fill(out, serviceable);
            return out;
        } else {
            return out;
        }
    }

    // Splits amount in proportion to records; an even split when no record is positive.
    static int[] apportion(int amount, int[] records) {
        int n = records.length;
        int[] out = new int[n];
        amount = Math.max(0, amount);
        if (n != 0 && amount != 0) {
            long total = 0L;

            for (int r : records) {
                total += Math.max(0, r);
            }

            // Even-split example: amount 7 over three records gives 3, 2, 2.
            if (total <= 0L) {
                for (int i = 0; i < n; i++) {
                    out[i] = amount / n + (i < amount % n ? 1 : 0);
                }

                return out;
            } else {
                long given = 0L;

                for (int i = 0; i < n; i++) {
                    // The long product keeps records[i] * amount from overflowing int.
                    out[i] = (int)((long)Math.max(0, records[i]) * amount / total);
                    given += out[i];
                }

                // Flooring loses less than one unit per positive record, so one extra unit each,
                // in index order, covers the remainder. Example: amount 10 with records 1 and 2
                // floors to 3 and 6, then the first record gets the leftover: 4 and 6.
                long left = amount - given;

                for (int i = 0; i < n && left > 0L; i++) {
                    if (records[i] > 0) {
                        out[i]++;
                        left--;
                    }
                }

                return out;
            }
        } else {
            return out;
        }
    }

    /**
     * Example: stored 1000, rating 50 and critical 200 give 250. A rating at or above critical
     * gives all 1000, and any non-positive input gives 0.
     */
    public static int fromStorage(int stored, int rating, int critical) {
        return stored > 0 && rating > 0 && critical > 0
            ? (int)Math.min(stored, (long)stored * Math.min(rating, critical) / critical)
            : 0;
    }

    // Serves the lowest tier first; each tier shares what the tiers before it left.
    static int[] shareByTier(int[] wants, int budget, int[] tiers) {
        int n = wants.length;
        if (tiers != null && tiers.length >= n) {
            int[] out = new int[n];
            int left = Math.max(0, budget);

            // Tiers are visited in ascending value, so a lower tier number is served first.
            // Example: wants 5 and 5 on tiers 0 and 1 with budget 6: tier 0 gets 5 and tier 1 gets
            // the 1 that is left.
            for (int tier : Arrays.stream(tiers, 0, n).distinct().sorted().toArray()) {
                int[] w = new int[n];

                for (int i = 0; i < n; i++) {
                    w[i] = tiers[i] == tier ? wants[i] : 0;
                }

                int[] got = share(w, left);

                for (int i = 0; i < n; i++) {
                    out[i] = FeRates.plus(out[i], got[i]);
                }

                left = Math.max(0, left - sum(got));
            }

            return out;
        } else {
            return share(wants, budget);
        }
    }

    // Grants every want when the budget covers them all, otherwise a proportional cut with the remainder handed out one by one.
    static int[] share(int[] wants, int budget) {
        int n = wants.length;
        int[] out = new int[n];
        long total = 0L;

        for (int w : wants) {
            total += Math.max(0, w);
        }

        // Summing as long keeps a large total of wants from overflowing int.
        if (total <= budget) {
            for (int i = 0; i < n; i++) {
                out[i] = Math.max(0, wants[i]);
            }

            return out;
        } else if (budget <= 0) {
            return out;
        } else {
            long given = 0L;

            for (int i = 0; i < n; i++) {
                // Example: wants 6 and 4 with budget 5 floor to 3 and 2, which uses the whole
                // budget. Wants 1, 1, 1 with budget 2 floor to zeros, and the remainder pass then
                // gives 1, 1, 0.
                out[i] = (int)((long)Math.max(0, wants[i]) * budget / total);
                given += out[i];
            }

            long left = budget - given;

            // The remainder goes out one unit at a time, in index order, and only to entries still
            // below their want.
            for (int i = 0; i < n && left > 0L; i++) {
                if (out[i] < wants[i]) {
                    out[i]++;
                    left--;
                }
            }

            return out;
        }
    }

    /**
     * Adds through FeRates.plus, matching how the grants themselves were summed.
     */
    private static int sum(int[] xs) {
        int total = 0;

        for (int x : xs) {
            total = FeRates.plus(total, x);
        }

        return total;
    }
}
