/*
 * Keeps a fixed-size rolling history of the rail network in static state shared by every caller.
 * sample() accepts at most one snapshot per ten ticks and finds each train's chainage on its line
 * through RailMap. Each placed train's chainage and state go into that train's Series ring, and
 * station-wide counts and mean speed go into the single Pulse ring. After each accepted snapshot,
 * trails for trains missing from it are dropped. Readers use of(), pulse(), latestTime() and
 * span(), and clear() wipes everything, including the sampling clock.
 */
package com.alsator.train.map;

import com.alsator.train.smart.RailSnapshot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Recent in-game history of the rail network.
 *
 * <p>The board takes a sample about twice a second (game time) and writes it into ring buffers
 * that overwrite themselves. That keeps the working set fixed no matter how long the station has
 * been running.
 *
 * <p>Two things are kept. The <b>pulse</b> - how many trains are rolling and how fast, station
 * wide. And, for each train that is currently alive, a short <b>trail</b> of chainage and state,
 * which draws where it has been.
 *
 * <p>A train that leaves is forgotten, not archived.
 */
public final class RailHistory {

    /** Minimum game-time gap between samples, in ticks. */
    private static final long SAMPLE_TICKS = 10;

    /** Capacity of every ring. About twelve minutes of game time at one sample per half second. */
    public static final int CAPACITY = 1440;

    /** Most trains we will keep a trail for. */
    private static final int MAX_TRAINS = 64;

    /** Train states as stored in the trail. */
    public static final byte MOVING = 0;
    public static final byte DOCKED = 1;
    public static final byte HELD = 2;
    public static final byte FAULT = 3;

    private RailHistory() {
    }

    /**
     * One train's recent trail: how its chainage and state changed over time.
     *
     * <p>A short window of recent motion that overwrites itself, used to draw a trail on the rail
     * map. Treat it as display data.
     */
    public static final class Series {

        /** Joined stop list, so we notice when the route underneath a train changed. */
        String routeKey = "";

        /** Key of the line this trail belongs to. */
        String lineKey = "";

        /**
         * Parallel arrays: one slot index holds the time, chainage and state of the same sample.
         */
        private final float[] timeAt = new float[CAPACITY];
        private final float[] chainAt = new float[CAPACITY];
        private final byte[] stateAt = new byte[CAPACITY];

        /**
         * count never exceeds CAPACITY, and head is always the slot the next add() writes.
         */
        private int count;
        private int head;

        /** Total chainage of the route this trail was measured against. */
        float routeLength;

        public int size() {
            return count;
        }

        /** Sample time, in game seconds. */
        public float time(int i) {
            return timeAt[index(i)];
        }

        /** Chainage at that sample. */
        public float chain(int i) {
            return chainAt[index(i)];
        }

        public byte state(int i) {
            return stateAt[index(i)];
        }

        public String lineKey() {
            return lineKey;
        }

        /** Time of the newest sample, or NaN when empty. */
        public float latestTime() {
            // Logical index count - 1 is always the newest sample, whether or not the ring has
            // wrapped.
            return count == 0 ? Float.NaN : time(count - 1);
        }

        public float latestChain() {
            return count == 0 ? Float.NaN : chain(count - 1);
        }

        private int index(int i) {
            // Maps a logical index, oldest first, to a slot. Once the ring is full, head is the
            // next slot to be overwritten, so it holds the oldest sample. For example, after 1441
            // adds, head = 1 and index(0) = 1, while index(1439) = (1 + 1439) % 1440 = 0, the
            // newest sample. Callers must keep i within 0..size()-1.
            int start = count < CAPACITY ? 0 : head;
            return (start + i) % CAPACITY;
        }

        /**
         * Writes at head and then advances it. When full, count stays at CAPACITY and each add
         * replaces the oldest sample.
         */
        void add(float time, float chain, byte state) {
            timeAt[head] = time;
            chainAt[head] = chain;
            stateAt[head] = state;
            head = (head + 1) % CAPACITY;
            if (count < CAPACITY) {
                count++;
            }
        }

        /**
         * The arrays are not zeroed. Setting count and head to 0 is enough, because reads never go
         * past count.
         */
        void reset(String route, String line, float totalChainage) {
            routeKey = route;
            lineKey = line;
            routeLength = totalChainage;
            count = 0;
            head = 0;
        }
    }

    /**
     * Station-wide pulse: how many trains are rolling and how fast, sampled on the same clock as
     * the per-train trails.
     */
    public static final class Pulse {

        private final float[] timeAt = new float[CAPACITY];
        private final short[] movingAt = new short[CAPACITY];
        private final short[] heldAt = new short[CAPACITY];
        private final float[] speedAt = new float[CAPACITY];

        private int count;
        private int head;

        public int size() {
            return count;
        }

        public float time(int i) {
            return timeAt[index(i)];
        }

        public int moving(int i) {
            return movingAt[index(i)];
        }

        public int held(int i) {
            return heldAt[index(i)];
        }

        public float speed(int i) {
            return speedAt[index(i)];
        }

        private int index(int i) {
            int start = count < CAPACITY ? 0 : head;
            return (start + i) % CAPACITY;
        }

        void add(float time, int moving, int held, float avgSpeed) {
            timeAt[head] = time;
            // Clamps before the narrowing cast, so a count of 40000 is stored as 32767 instead of
            // wrapping to a negative short.
            movingAt[head] = (short) Math.min(Short.MAX_VALUE, moving);
            heldAt[head] = (short) Math.min(Short.MAX_VALUE, held);
            speedAt[head] = avgSpeed;
            head = (head + 1) % CAPACITY;
            if (count < CAPACITY) {
                count++;
            }
        }

        /**
         * Like Series.reset, this only rewinds the cursors and leaves stale values unread.
         */
        void clear() {
            count = 0;
            head = 0;
        }
    }

    /** Keyed by train id, in the order they were first seen. */
    private static final Map<UUID, Series> SERIES = new LinkedHashMap<>();

    /**
     * A single ring for the whole station, shared by every reader of pulse().
     */
    private static final Pulse PULSE = new Pulse();

    /** Game tick of the last sample, or Long.MIN_VALUE before the first one. */
    private static long lastSampleTick = Long.MIN_VALUE;

    /** Game time of the newest sample. */
    private static float latestTime = Float.NaN;

    /** Fold one snapshot into the history. */
    public static void sample(RailSnapshot snap, RailMap map) {
        // A null or empty snapshot records nothing, does not move the sampling clock and does not
        // forget any trails.
        if (snap == null || map == null || snap.isEmpty()) {
            return;
        }

        long tick = snap.serverTick;
        // The first sample after start or clear() is always taken. Otherwise the gap must reach
        // SAMPLE_TICKS: with the last sample at tick 100, tick 105 is skipped and tick 110 is
        // recorded. After a backwards jump and clear(), the current snapshot is still recorded.
        if (lastSampleTick != Long.MIN_VALUE) {
            long elapsed = tick - lastSampleTick;
            if (elapsed < 0) {
                // A clock that jumped backwards means the rings no longer line up with now.
                // Start over rather than draw a trail back into the future.
                clear();
            } else if (elapsed < SAMPLE_TICKS) {
                return;
            }
        }
        lastSampleTick = tick;
        // Converts ticks to game seconds at 20 ticks per second, so tick 2400 becomes 120.0.
        latestTime = tick / 20f;

        int moving = 0;
        int held = 0;
        float speedSum = 0f;

        for (RailSnapshot.TrainState t : snap.trains()) {
            // Waiting for a signal is tested first, so a held train is never counted as moving.
            // Only moving trains add to the speed sum.
            if (t.waitingForSignal) {
                held++;
            } else if (t.moving()) {
                moving++;
                speedSum += t.metresPerSecond();
            }
            // Every train is offered to record(), whatever its state. record() alone decides
            // whether it gets a trail.
            record(map, t);
        }

        // A zero divisor is avoided because 0f / 0 would store NaN in the pulse.
        PULSE.add(latestTime, moving, held, moving == 0 ? 0f : speedSum / moving);
        // Runs after recording, so a train seen in this snapshot always keeps its trail.
        forget(snap);
    }

    private static void record(RailMap map, RailSnapshot.TrainState t) {
        if (t.id == null) {
            return;
        }
        int line = map.lineIndexOf(t.id);
        if (line < 0) {
            // Not on any line. Nothing to place on the chain.
            return;
        }
        LineChainage chain = map.chainage(line);
        if (chain.isEmpty()) {
            return;
        }
        float chainage = chain.chainageOf(t);
        if (Float.isNaN(chainage)) {
            return;
        }

        // The joined stop list is compared with the stored key to detect a new route.
        String routeKey = String.join("|", t.stops);
        String lineKey = map.lines().get(line).key;

        Series series = SERIES.get(t.id);
        if (series == null) {
            // With 64 trails held, a new train gets none until another is forgotten, though the
            // pulse still counts it.
            if (SERIES.size() >= MAX_TRAINS) {
                return;
            }
            series = new Series();
            SERIES.put(t.id, series);
            series.reset(routeKey, lineKey, chain.total);
        } else if (!series.routeKey.equals(routeKey)
                || Math.abs(series.routeLength - chain.total) > 1f) {
            // The train was handed a different route. Its old positions are no longer measured
            // from the same zero, so they must not be drawn against the new chain.
            series.reset(routeKey, lineKey, chain.total);
        }
        // Every trail and the pulse use the same latestTime, so their samples line up on one time
        // axis.
        series.add(latestTime, chainage, stateOf(t));
    }

    private static byte stateOf(RailSnapshot.TrainState t) {
        // Precedence runs fault, then held, then docked, then moving, so an unhealthy train
        // waiting at a signal is stored as FAULT.
        if (t.unhealthy()) {
            return FAULT;
        }
        if (t.waitingForSignal) {
            return HELD;
        }
        return t.docked() ? DOCKED : MOVING;
    }

    /** Drop trails for trains that are no longer on the network. Never archive them. */
    private static void forget(RailSnapshot snap) {
        if (SERIES.isEmpty()) {
            return;
        }
        // Removing through keySet() deletes the map entries and keeps the first-seen order of the
        // survivors.
        SERIES.keySet().removeIf(id -> snap.train(id) == null);
    }

    /** The trail for one train, or null if it has none. */
    public static Series of(UUID id) {
        return id == null ? null : SERIES.get(id);
    }

    public static Pulse pulse() {
        return PULSE;
    }

    /** Game time of the newest sample, or NaN before anything has been collected. */
    public static float latestTime() {
        return latestTime;
    }

    /** Game seconds from the earliest sample held to the newest one. */
    public static float span() {
        // Takes the earliest first sample across trails and falls back to the pulse only when no
        // trail holds data. For example, latestTime 120 and an oldest trail sample at 90 give 30.
        float earliest = Float.NaN;
        for (Series s : SERIES.values()) {
            if (s.size() > 0 && (Float.isNaN(earliest) || s.time(0) < earliest)) {
                earliest = s.time(0);
            }
        }
        if (Float.isNaN(earliest) && PULSE.size() > 0) {
            earliest = PULSE.time(0);
        }
        if (Float.isNaN(earliest) || Float.isNaN(latestTime)) {
            return 0f;
        }
        return latestTime - earliest;
    }

    /** The chain a series was measured against, looked up from the current map. */
    public static LineChainage chainage(RailMap map, int lineIndex) {
        // A null map yields LineChainage.EMPTY instead of a lookup.
        return map == null ? LineChainage.EMPTY : map.chainage(lineIndex);
    }

    /** True when at least one train has a trail. */
    public static boolean hasAnything() {
        return !SERIES.isEmpty();
    }

    /** Forget everything. */
    public static void clear() {
        SERIES.clear();
        PULSE.clear();
        // Resetting the clock lets the next non-empty snapshot be sampled at once.
        lastSampleTick = Long.MIN_VALUE;
        latestTime = Float.NaN;
    }
}
