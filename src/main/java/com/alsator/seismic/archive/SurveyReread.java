/*
 * Holds the pure decisions for re-reading a survey's cells: the listening and reach tests, whether
 * to ask again, how an arriving record is routed, which records still need sending, and how they
 * split into batches. It also holds a per-player rate limit for the server. Everything except
 * Throttle is static and stateless, so callers pass in the times and maps they track. Throttle
 * alone holds per-player buckets, behind its own lock.
 */
package com.alsator.seismic.archive;

import com.alsator.seismic.SeismicWave;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.ToLongFunction;

/**
 * The decisions around re-reading a survey's recorded cells for a client: when to ask, how to route an
 * incoming record, what still has to be sent, and how often a player may ask.
 */
public final class SurveyReread {
    private SurveyReread() {
    }

    /** No time at all - earlier than any real tick. */
    public static final long NEVER = Long.MIN_VALUE;

    /**
     * Whether an offset lies within {@code reach}, boundary included.
     */
    public static boolean inReach(double dx, double dy, double dz, double reach) {
        // Compares squared lengths, so no square root is taken.
        return dx * dx + dy * dy + dz * dz <= reach * reach;
    }

    /** Extra ticks a blow keeps listening past its wave's own listen time. */
    public static final int LISTEN_GRACE = 2;

    /** The least number of ticks between two asks for an unchanged answer. */
    public static final int RETRY_TICKS = 100;

    public static final int MAX_HELD = 32;

    /**
     * Whether a blow started at {@code at} with this reach is still listening at {@code now}.
     */
    public static boolean listening(long at, int reach, long now) {
        // NEVER is tested first; a start later than now is not listening either.
        return at != NEVER && now >= at && now - at <= SeismicWave.listenTicks(reach) + LISTEN_GRACE;
    }

    /**
     * Is a pull worth another ask right now? Never for no blow or one already stored. Once an ask has been
     * made for this same blow, only again when nothing has come in, what came in is older than the blow,
     * and at least {@link #RETRY_TICKS} have passed since the last ask.
     */
    public static boolean shouldAsk(
            long at, int reach, boolean stored, long since, long markedAt, long lastAskAt, long now) {
        if (at == NEVER || stored) return false;
        if (lastAskAt != NEVER && markedAt == at) {
            // Example: at 5000, reach 0, since 4000 and a last ask at 5050 give false at now 5100
            // and true at 5150. With any other reach, no second ask follows for the same blow.
            boolean tail = reach == 0 && since < at;
            return tail && now >= lastAskAt && now - lastAskAt >= RETRY_TICKS;
        }
        // Reached when no ask has been made yet or the mark belongs to a different blow.
        return true;
    }

    /** One incoming record's fate against the pull it may answer. */
    public enum Route {
        /** Ignore the record. */
        DROP,
        /** Add the record to the pull already open. */
        JOIN,
        /** Open a new pull with the record. */
        OPEN,
        /** Start the open pull over with the record. */
        RESTART,
    }

    /**
     * The router. A record newer than the open pull is dropped; one of the same time joins or restarts it
     * depending on its flags.
     */
    public static Route route(
            long frontAt, boolean live, long pullAt, boolean drew, boolean known) {
        boolean pulling = frontAt != NEVER;
        // This test comes before any flag is read, so a front later than pullAt drops the record
        // whatever its flags say.
        if (pulling && frontAt > pullAt) return Route.DROP;
        boolean ours = pulling && frontAt == pullAt;
        if (!drew) return ours ? Route.JOIN : Route.OPEN;
        if (!known) return ours && live ? Route.JOIN : Route.DROP;
        // Example: an open front equal to pullAt, with drew and known set, gives RESTART when live
        // and DROP otherwise; with no front at all, the same record opens a new pull.
        if (ours) return live ? Route.RESTART : Route.DROP;
        return Route.OPEN;
    }

    /**
     * Whether the receiver still lacks this target's survey started at {@code startedAt}: nothing sent for
     * it yet, or only an older one.
     */
    public static boolean lacks(String target, long startedAt, Map<String, Long> sentStarts) {
        Long known = sentStarts.get(target);
        // Example: with 100 on record for the target, a survey started at 200 is lacked and one
        // started at 100 is not.
        return known == null || known < startedAt;
    }

    /** The records still to send: the first of each target, when the receiver lacks it. */
    public static <T> List<T> toSend(
            List<T> records, Function<T, String> target, ToLongFunction<T> startedAt,
            Map<String, Long> sentStarts) {
        List<T> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (T s : records) {
            String key = target.apply(s);
            // seen.add runs first, so only the first record of each target is ever tested. Later
            // records of that target are skipped even when the first is not sent.
            if (seen.add(key) && lacks(key, startedAt.applyAsLong(s), sentStarts)) out.add(s);
        }
        return out;
    }

    /**
     * Batch boundaries: at most {@code max} entries per batch and at most {@code budget} total cost, each
     * entry's cost clamped to {@code [0, budget]}. Each range is {@code [start, end)}.
     */
    public static List<int[]> batches(int[] entryCosts, int max, int budget) {
        List<int[]> out = new ArrayList<>();
        int from = 0, used = 0;
        for (int i = 0; i < entryCosts.length; i++) {
            int cost = Math.max(0, Math.min(budget, entryCosts[i]));
            // i > from keeps at least one entry in each batch, and the clamp keeps any single
            // entry within budget. Example: costs 4, 4, 4 with max 10 and budget 10 give [0, 2)
            // then [2, 3).
            if (i > from && (i - from >= max || used + cost > budget)) {
                out.add(new int[] { from, i });
                from = i;
                used = 0;
            }
            used += cost;
        }
        // Closes the last open batch; empty input gives no batches.
        if (entryCosts.length > from) out.add(new int[] { from, entryCosts.length });
        return out;
    }

    /**
     * The server's side: a token bucket per player limiting how often re-reads are answered.
     */
    public static final class Throttle {
        /** Asks a full bucket holds. */
        public static final int CAPACITY = 3;
        /** Ticks to earn back one ask. */
        public static final int REFILL_TICKS = 100;
        /** Least ticks between two granted asks. */
        public static final int MIN_GAP = 10;

        /** One player's bucket: the asks it may still afford, when it was last credited for time passing,
         * and when it last asked. */
        private static final class Bucket {
            int tokens = CAPACITY;
            long refilledAt;
            long lastAsk = Long.MIN_VALUE;

            Bucket(long now) {
                this.refilledAt = now;
            }
        }

        /**
         * Keyed by player and guarded by the Throttle's own lock.
         */
        private final Map<UUID, Bucket> buckets = new HashMap<>();

        /**
         * May {@code player} ask at {@code now}? Credits elapsed refills first, then spends one; a granted
         * ask sets the minimum gap ({@link #MIN_GAP}) before the next. A denied ask costs nothing. A clock
         * that went backwards starts the player over with a full bucket.
         */
        public synchronized boolean allow(UUID player, long now) {
            Bucket bucket = buckets.get(player);
            // Also starts over when now is before the last ask, so times from before the clock
            // went back neither earn nor spend tokens.
            if (bucket == null || now < bucket.refilledAt || bucket.lastAsk != Long.MIN_VALUE && now < bucket.lastAsk) {
                bucket = new Bucket(now);
                buckets.put(player, bucket);
            }
            long refills = (now - bucket.refilledAt) / REFILL_TICKS;
            if (refills > 0) {
                bucket.tokens = (int) Math.min(CAPACITY, bucket.tokens + refills);
                // Leftover ticks are kept: tokens 0, refilled at 1000 and now 1250 give 2 tokens
                // and refilled at 1200. A bucket that reaches full moves its refill time to now,
                // so idle time is not banked.
                bucket.refilledAt = bucket.tokens >= CAPACITY ? now : bucket.refilledAt + refills * REFILL_TICKS;
            }
            if (bucket.lastAsk != Long.MIN_VALUE && now - bucket.lastAsk < MIN_GAP) return false;
            if (bucket.tokens <= 0) return false;
            bucket.tokens--;
            bucket.lastAsk = now;
            // Pruning runs only after a granted ask and only once more than 256 players are
            // remembered; prune re-enters the same lock.
            if (buckets.size() > PRUNE_ABOVE) prune(now);
            return true;
        }

        /** Above this many remembered players, quiet ones are dropped. */
        static final int PRUNE_ABOVE = 256;

        /** Drops players that have not asked for long enough to have refilled a whole bucket. */
        synchronized void prune(long now) {
            Iterator<Map.Entry<UUID, Bucket>> it = buckets.entrySet().iterator();
            while (it.hasNext()) {
                Bucket bucket = it.next().getValue();
                long quiet = bucket.lastAsk == Long.MIN_VALUE ? Long.MAX_VALUE : now - bucket.lastAsk;
                // A player quiet for 300 ticks or more (three refill periods) is dropped; a bucket
                // with no ask on record counts as quiet forever.
                if (quiet >= 3L * REFILL_TICKS) it.remove();
            }
        }

        /** Test hook: how many players are currently remembered. */
        synchronized int remembered() {
            return buckets.size();
        }
    }
}
