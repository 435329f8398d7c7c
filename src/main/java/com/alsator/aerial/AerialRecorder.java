/*
 * Accumulates a stream of vehicle snapshots into memory that spans many frames: a trail of
 * position fixes, five rolling histories, learned performance maxima with a turn-radius table, and
 * a per-leg flight record with an event log and altitude trace. observe is the single entry point.
 * It rate-limits by game tick, derives one readout through AirframeMath.read, and appends that to
 * a six-second sample window. It then runs learn, trail, history and voyage in that order, all
 * with the same tick and readout. The output methods build records from the current buffers,
 * recorded overlays them on a frame, and save and load round-trip the same memory through
 * AerialCodec.
 */
package com.alsator.aerial;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The stateful listener: it turns a stream of {@link AerialSnapshot}s
 * into the memory no single frame contains — the trail, the histories, the
 * learned envelope, the flight record and the last leg.
 *
 * Snapshots closer together than {@link #SAMPLE_TICKS} ticks are dropped
 * before anything is computed. All buffers are fixed-capacity: appending
 * does not fail.
 */
public final class AerialRecorder {

    /** World samples at most this often, in ticks. */
    public static final int SAMPLE_TICKS = 4;
    /** Trail fixes when this many ticks have passed and the vehicle moved this far... */
    public static final int TRAIL_TICKS = 20;
    public static final double TRAIL_METRES = 4.0;
    /** ...or turns this many degrees. */
    public static final double TRAIL_TURN_DEGREES = 12.0;
    /** History slot cadence, in ticks. */
    public static final int HISTORY_TICKS = 40;
    /**
     * Width, in ground-speed units, of each turn-radius bucket; with 16 buckets the table covers
     * ground speeds from 0 up to 32.
     */
    public static final double BUCKET_WIDTH = 2.0;

    /** Vertical speed below which a hold counts as level. */
    static final double LEVEL = 0.5;
    static final double HOLD_SPEED = 3.0;
    static final double HOLD_RATE = 1.0;
    /**
     * Minimum absolute turn rate, in the degrees that learn converts with toRadians, that every
     * sample of a clean 2 s arc must keep.
     */
    static final double HOLD_TURN = 2.0;
    static final double MIN_TURN = 2.0;
    /** The route built from the trail is capped at this many waypoints. */
    public static final int ROUTE_POINTS = 64;

    /**
     * One rate-limited reading kept in the hold window; airborne is false when the readout
     * reported landed, and that voids any hold containing it.
     */
    private record Sample(long tick, double airspeed, double verticalSpeed, double groundSpeed,
                          double turnRate, boolean airborne) {}

    // ---- trail ----
    private final List<AerialSnapshot.Fix> fixes = new ArrayList<>();
    /**
     * Track at the most recent fix, the reference for turn-triggered fixes; NaN means no turn fix
     * can fire until a fix sets it.
     */
    private double lastFixTrack = Double.NaN;

    // ---- histories: altitude, airspeed, vertical speed, support, cross-track ----
    private final float[][] history = new float[5][150];
    private int historyCount;
    /**
     * Tick of the newest history slot; MIN_VALUE means none yet, which makes the next call write
     * at once.
     */
    private long lastHistoryTick = Long.MIN_VALUE;

    // ---- envelope ----
    private final ArrayDeque<Sample> window = new ArrayDeque<>();
    /**
     * The window holds samples from the last 120 ticks, oldest first, and held() reads tails of
     * it; lastSampleTick is the last accepted tick, MIN_VALUE before any.
     */
    private long lastSampleTick = Long.MIN_VALUE;
    /**
     * Airborne seconds, summed from clamped sample gaps and never increased by grounded samples.
     */
    private double seconds;
    /**
     * Learned maxima start as NaN, meaning not yet observed; best() keeps them NaN until a finite
     * candidate arrives.
     */
    private double topSpeed = Double.NaN;
    private double bestClimb = Double.NaN;
    private double maxSink = Double.NaN;
    private double maxYawRate = Double.NaN;
    private double maxAccel = Double.NaN;
    private double maxDecel = Double.NaN;
    /**
     * Tightest turn radius seen per ground-speed bucket, NaN where nothing has been learned yet.
     */
    private final float[] turn = AerialSnapshot.nanArray(16);

    // ---- voyage & flight record ----
    /** A leg starts after this many consecutive airborne samples. */
    static final int AIRBORNE_SAMPLES = 3;
    /** ...and ends after this many consecutive grounded ones: hops don't end legs. */
    static final int LANDED_SAMPLES = 10;
    /**
     * Starting spacing of altitude trace points; it doubles each time the trace fills.
     */
    static final int TRACE_TICKS = 20;
    /** At takeoff, events older than this many ticks are dropped. */
    static final long PRE_FLIGHT_TICKS = 1200;
    /** A single sample this far from the last is a teleport, not a flight. */
    static final double TELEPORT = 64.0;
    /** "Arrived and anchored" fires within this distance of the goal. */
    static final double ARRIVED = 24.0;

    /**
     * Tick of the current leg's takeoff, or MIN_VALUE when no leg is in progress; this is the
     * in-flight flag.
     */
    private long takeoff = Long.MIN_VALUE;
    private double voyageSeconds;
    private double voyageDistance;
    private double highest = Double.NaN;
    private int tracePeriod = TRACE_TICKS;
    private long traceLast = Long.MIN_VALUE;
    /**
     * Altitude trace of at most 240 points spaced tracePeriod ticks apart; traceCount is the
     * filled prefix.
     */
    private final float[] trace = new float[240];
    private int traceCount;
    /**
     * Event log capped at 48 entries by event(); kinds are the small integers noted at each call
     * site.
     */
    private final List<AerialSnapshot.Event> events = new ArrayList<>();
    /**
     * Summary of the most recently completed leg, null until a leg has landed.
     */
    private AerialSnapshot.Leg lastLeg;

    // ---- edge state (null/MIN = "unknown yet", so startup merges silently) ----
    private int airborneRun;
    private int landedRun;
    /**
     * Position from the previous sample, stored even when not finite, for the voyage distance
     * step.
     */
    private V3 lastPosition;
    private String lastMode;
    private String lastPilot;
    /**
     * MIN_VALUE means no ring count seen yet, so the first known helm only seeds it and logs no
     * order.
     */
    private int lastRings = Integer.MIN_VALUE;
    private boolean lastWeighing;
    private double lastLoad = Double.NaN;
    /**
     * Starts as CLEAR, so a non-clear guard verdict present on the first known helm is logged
     * once.
     */
    private String lastGuard = "CLEAR";
    /**
     * Alert codes raised on the previous sample; fed back into evaluate and used to log only newly
     * raised alerts.
     */
    private List<AerialAlerts.Code> heldAlerts = List.of();

    /**
     * Feed one snapshot. Repeats closer than the sample rate are dropped
     * before they touch the learner.
     */
    public void observe(AerialSnapshot snapshot) {
        // A null snapshot is ignored without touching any state.
        if (snapshot == null) {
            return;
        }
        long tick = snapshot.gameTime();
        // With the last accepted sample at 100, ticks 101 to 103 are dropped and 104 is kept; a
        // tick below 100 is a rewind and passes through to the next check.
        if (lastSampleTick != Long.MIN_VALUE
                && tick - lastSampleTick < SAMPLE_TICKS && tick >= lastSampleTick) {
            return;
        }
        // A rewound clock or a wide gap invalidates the hold window; the
        // learned maxima survive.
        if (lastSampleTick != Long.MIN_VALUE
                && (tick < lastSampleTick || tick - lastSampleTick > 5L * TRAIL_TICKS)) {
            // The gap limit is 100 ticks. held() checks only the start of a tail, so without this
            // clear a hold could join samples across a gap.
            window.clear();
        }
        // Elapsed time since the last sample, clamped to one second.
        double dt = lastSampleTick == Long.MIN_VALUE || tick < lastSampleTick
                ? 0.0 : Math.min(1.0, (tick - lastSampleTick) / 20.0);
        // dt was computed from the previous tick before this overwrite: a 4-tick gap gives 0.2 s,
        // and a 40-tick gap gives 2 s clamped to 1.0. The first sample and a rewind give 0, so
        // they add no time.
        lastSampleTick = tick;

        // The readout is derived once here and shared by every stage below.
        AirframeReadout read = AirframeMath.read(snapshot);
        // Grounded samples neither count flight time nor join holds.
        boolean flying = !read.landed;
        if (flying) {
            seconds += dt;
        }
        // Every accepted sample enters the window, grounded ones flagged so held() rejects any
        // tail containing them.
        window.addLast(new Sample(tick, read.airspeed, read.verticalSpeed,
                read.groundSpeed, read.turnRate, flying));
        // 120 ticks is 6 s, enough for the longest (3 s) hold that learn checks.
        while (!window.isEmpty() && tick - window.peekFirst().tick() > 120L) {
            window.removeFirst();
        }
        // learn runs after the window update so the new sample is part of every hold it tests.
        learn(tick);
        trail(snapshot, read, tick);
        history(read, tick);
        voyage(snapshot, read, tick, dt);
    }

    /**
     * Voyage: leg boundaries by airborne run, sampled trace, bounded events.
     * Transitions are edge-detected against this class's own memory.
     */
    private void voyage(AerialSnapshot snapshot, AirframeReadout read, long tick, double dt) {
        V3 position = snapshot.body().position();
        // Exactly one run counter advances per sample and the other resets, so both thresholds
        // count consecutive samples.
        if (read.landed) {
            landedRun++;
            airborneRun = 0;
        } else {
            airborneRun++;
            landedRun = 0;
        }

        // A leg starts on the third consecutive airborne sample and ends on the tenth consecutive
        // landed one; the else-if keeps a takeoff and a landing from both happening on one sample.
        boolean inFlight = takeoff != Long.MIN_VALUE;
        if (!inFlight && airborneRun >= AIRBORNE_SAMPLES) {
            takeOff(tick, position);
        } else if (inFlight && landedRun >= LANDED_SAMPLES) {
            // kind 1: landed
            event(tick, 1, 0, "Landed", position);
            // Counts alerts and orders logged since takeoff; entries already evicted from the
            // 48-entry log are not counted.
            int alerts = 0;
            int orders = 0;
            for (AerialSnapshot.Event event : events) {
                if (event.tick() >= takeoff) {
                    // kind 7: alert, kind 2: order
                    alerts += event.kind() == 7 ? 1 : 0;
                    orders += event.kind() == 2 ? 1 : 0;
                }
            }
            // Totals are taken as accumulated so far; takeoff is cleared next, so the landing
            // sample itself adds no time or distance.
            lastLeg = new AerialSnapshot.Leg(takeoff, tick, voyageSeconds, voyageDistance,
                highest, alerts, orders);
            takeoff = Long.MIN_VALUE;
        }

        // Re-read after the transitions so the takeoff sample starts accumulating at once, with
        // its own dt and position.
        boolean started = takeoff != Long.MIN_VALUE;
        if (started && position.isFinite()) {
            voyageSeconds += dt;
            if (lastPosition != null && lastPosition.isFinite()) {
                double step = position.minus(lastPosition).horizontalLength();
                // A horizontal step of 64 or more in one sample is skipped, but lastPosition still
                // moves, so the next step is measured from the new place.
                if (step < TELEPORT) {
                    voyageDistance += step;
                }
            }
            // Guards a NaN highest, such as one restored by load.
            highest = Double.isNaN(highest) ? position.y() : Math.max(highest, position.y());
            traceSample(tick, position.y());
        }
        // Updated on every sample, in flight or not, so the first step of a leg is measured from
        // the previous sample.
        lastPosition = position;

        // Helm and alert events are checked on every sample, grounded or flying, not only during a
        // leg.
        helmEvents(snapshot, read, tick, position);
        alertEvents(read, tick, position);
    }

    /**
     * Starts a leg: resets the per-leg totals and trace, prunes the log, then logs the takeoff as
     * the newest event.
     */
    private void takeOff(long tick, V3 position) {
        takeoff = tick;
        voyageSeconds = 0;
        voyageDistance = 0;
        highest = position.y();
        // The period returns to 20 ticks because folding during the previous leg may have doubled
        // it.
        tracePeriod = TRACE_TICKS;
        traceCount = 0;
        traceLast = Long.MIN_VALUE;
        // Drop stale events and the previous leg's landing.
        events.removeIf(event -> tick - event.tick() > PRE_FLIGHT_TICKS
                || event.kind() == 1);
        // kind 0: took off
        event(tick, 0, 0, "Took off", position);
    }

    /** Fixed-capacity trace: when full, fold adjacent pairs and double the period. */
    private void traceSample(long tick, double altitude) {
        // Same rate rule as observe with the current period; after one fold, a point is taken at
        // most every 40 ticks. A rewind records immediately.
        if (traceLast != Long.MIN_VALUE && tick - traceLast < tracePeriod && tick >= traceLast) {
            return;
        }
        // Fold example: 240 points become 120, point i the mean of old points 2i and 2i+1, and the
        // period goes from 20 to 40 so the spacing stays even.
        if (traceCount == trace.length) {
            int kept = traceCount / 2;
            for (int i = 0; i < kept; i++) {
                trace[i] = 0.5F * (trace[2 * i] + trace[2 * i + 1]);
            }
            traceCount = kept;
            tracePeriod *= 2;
        }
        // Capacity was handled above, so this write always has room.
        trace[traceCount++] = (float) altitude;
        traceLast = tick;
    }

    private void helmEvents(AerialSnapshot snapshot, AirframeReadout read, long tick, V3 position) {
        AerialSnapshot.Helm helm = snapshot.helm();
        // Without helm data nothing is logged and no remembered value changes, so a change across
        // an unknown stretch is reported against the last known helm.
        if (!helm.known()) {
            return;
        }
        // mode and pilot ride the same packet: one change (and one line),
        // and an anchor-out near the goal reads as arrival
        if (lastMode != null && !helm.mode().equals(lastMode)) {
            // Arrival needs previous mode GO_TO, new mode ANCHOR and a navigation distance under
            // 24; anchoring 30 away logs an ordinary mode change instead.
            boolean arrived = "GO_TO".equals(lastMode) && "ANCHOR".equals(helm.mode())
                && read.nav != null && read.nav.distance() < ARRIVED;
            if (arrived) {
                // kind 8: arrival
                event(tick, 8, 0, "Arrived and anchored", position);
            } else {
                String text = HelmWords.modeChange(lastMode, helm.mode(), lastPilot, helm.pilot());
                // An empty phrase from HelmWords means this mode change is not logged.
                if (!text.isEmpty()) {
                    // kind 3: mode change
                    event(tick, 3, 0, text, position);
                }
            }
        } else if (lastPilot != null && !helm.pilot().equals(lastPilot)) {
            // kind 4: pilot change
            event(tick, 4, 0, helm.pilot().isEmpty()
                ? lastPilot + " left the helm" : helm.pilot() + " took the helm", position);
        }
        // Any change in ring count logs an order event (kind 2) worded from the helm's current
        // order.
        if (lastRings != Integer.MIN_VALUE && helm.rings() != lastRings) {
            event(tick, 2, 0, HelmWords.order(helm.order()), position);
        }
        // A non-finite load is still stored in lastLoad, which then blocks the change test until
        // two finite loads arrive in a row.
        double load = snapshot.mass().load();
        // Weighing ending with more than 0.5 aboard logs a weigh-off. Otherwise, while not
        // weighing, a change must exceed the larger of 10 and 5% of the bigger load: 200 to 215
        // logs (limit 10), but 400 to 415 does not (limit 20).
        if (lastWeighing && !helm.weighing() && Double.isFinite(load) && load > 0.5) {
            // kind 5: weighed off
            event(tick, 5, 0, String.format(
                Locale.ROOT, "Weighed off: %s kpg aboard", Math.round(load)), position);
        } else if (!helm.weighing() && Double.isFinite(load) && Double.isFinite(lastLoad)
                && Math.abs(load - lastLoad) > Math.max(10, 0.05 * Math.max(load, lastLoad))) {
            // kind 9: load change
            event(tick, 9, 0, load < 0.5 ? "Load lifted off"
                : String.format(Locale.ROOT, "Load now %s kpg", Math.round(load)), position);
        }
        // Fires on entering a non-clear verdict or on switching between two non-clear ones;
        // returning to CLEAR logs nothing.
        String guard = helm.guard().verdict();
        if (!"CLEAR".equals(guard) && !guard.equals(lastGuard)) {
            // kind 6: guard
            event(tick, 6, 0, HelmWords.guard(helm.guard()), position);
        }
        // Remembered values change only after every comparison, so each test above compares
        // against the previous known helm.
        lastMode = helm.mode();
        lastPilot = helm.pilot();
        lastRings = helm.rings();
        lastWeighing = helm.weighing();
        lastLoad = load;
        lastGuard = guard;
    }

    private void alertEvents(AirframeReadout read, long tick, V3 position) {
        // only newly raised, non-advisory alerts are logged
        List<AerialAlerts.Alert> alerts = AerialAlerts.evaluate(read, heldAlerts, 0);
        // Advisories are never logged, and a code already held on the previous sample is skipped;
        // the level's ordinal becomes the event level.
        for (AerialAlerts.Alert alert : alerts) {
            if (alert.level() != AerialAlerts.Level.ADVISORY
                    && !heldAlerts.contains(alert.code())) {
                event(tick, 7, alert.level().ordinal(),
                    alert.text(), position);
            }
        }
        // Replaced on every sample, so an alert that clears and is raised again is logged again.
        heldAlerts = AerialAlerts.codes(alerts);
    }

    /** Bounded log: evicts the oldest event at capacity, sparing a leading takeoff. */
    private void event(long tick, int kind, int level, String text, V3 position) {
        // At 48 entries the oldest goes, except that a leading takeoff is kept and the second
        // entry goes instead; the log never exceeds 48.
        if (events.size() >= 48) {
            int drop = 0;
            if (events.get(0).kind() == 0 && events.size() > 1) {
                drop = 1;
            }
            events.remove(drop);
        }
        // Altitude is stored as a float, NaN when the position is not finite.
        events.add(new AerialSnapshot.Event(tick, kind, level, text,
            position.isFinite() ? (float) position.y() : Float.NaN));
    }

    // ---- envelope ----

    /**
     * The window's airborne tail covering {@code seconds} (±one sample),
     * or none: holds must be sustained, connected and flight-only.
     */
    private List<Sample> held(long tick, double seconds) {
        // At tick 1000 with 3 seconds, from is 940. The tail's first sample must be no later than
        // 944, so a window reaching back only to 950 yields nothing; at least three samples are
        // also required.
        long from = tick - Math.round(seconds * 20.0);
        List<Sample> tail = new ArrayList<>();
        for (Sample sample : window) {
            if (sample.tick() >= from) {
                tail.add(sample);
            }
        }
        if (tail.isEmpty() || tail.get(0).tick() > from + SAMPLE_TICKS || tail.size() < 3) {
            return List.of();
        }
        // One grounded sample anywhere in the tail voids the whole hold.
        for (Sample sample : tail) {
            if (!sample.airborne()) {
                return List.of();
            }
        }
        return tail;
    }

    private void learn(long tick) {
        // 3 s hold: level speed, climb and sink
        List<Sample> level = held(tick, 3.0);
        if (!level.isEmpty()) {
            boolean steady = true;
            double minAirspeed = Double.POSITIVE_INFINITY;
            double minVs = Double.POSITIVE_INFINITY;
            double maxVs = Double.NEGATIVE_INFINITY;
            for (Sample sample : level) {
                // steady requires every sample's vertical speed to stay under 0.5 in magnitude.
                steady &= Math.abs(sample.verticalSpeed()) < LEVEL;
                minAirspeed = Math.min(minAirspeed, sample.airspeed());
                minVs = Math.min(minVs, sample.verticalSpeed());
                maxVs = Math.max(maxVs, sample.verticalSpeed());
            }
            if (steady) {
                // the floor over a level hold is a sustained speed
                topSpeed = best(topSpeed, minAirspeed, true);
            }
            // Climb counts only when even the slowest sample climbs faster than 0.05, and that
            // slowest value is recorded; sink mirrors this with the least negative value, and min
            // keeps the deepest.
            if (minVs > LEVEL / 10) {
                bestClimb = best(bestClimb, minVs, true);
            }
            if (maxVs < -LEVEL / 10) {
                maxSink = best(maxSink, maxVs, false);
            }
        }

        // 1 s single-direction hold: one outlier sample cannot manufacture it
        List<Sample> turning = held(tick, 1.0);
        if (!turning.isEmpty()) {
            double minRate = Double.POSITIVE_INFINITY;
            // A zero first rate, or a NaN rate anywhere, leaves oneWay false.
            double direction = Math.signum(turning.get(0).turnRate());
            boolean oneWay = direction != 0;
            for (Sample sample : turning) {
                oneWay &= Math.signum(sample.turnRate()) == direction;
                minRate = Math.min(minRate, Math.abs(sample.turnRate()));
            }
            if (oneWay) {
                // The smallest absolute rate is recorded, so the maximum rises only when a whole
                // second was turned at least that fast.
                maxYawRate = best(maxYawRate, minRate, true);
            }
            // sustained acceleration and deceleration over the same hold;
            // steps without elapsed time are skipped
            double minAccel = Double.POSITIVE_INFINITY;
            double minDecel = Double.POSITIVE_INFINITY;
            // Ground speeds 10, 11, 12 at 4-tick steps give 5 per second twice, so minAccel is 5
            // and minDecel is -5, which fails its threshold.
            for (int i = 1; i < turning.size(); i++) {
                double dt = (turning.get(i).tick() - turning.get(i - 1).tick()) / 20.0;
                if (dt <= 0) {
                    continue;
                }
                double accel = (turning.get(i).groundSpeed()
                    - turning.get(i - 1).groundSpeed()) / dt;
                minAccel = Math.min(minAccel, accel);
                minDecel = Math.min(minDecel, -accel);
            }
            // isFinite rejects the infinity left when every step was skipped.
            if (minAccel > LEVEL / 10 && Double.isFinite(minAccel)) {
                maxAccel = best(maxAccel, minAccel, true);
            }
            if (minDecel > LEVEL / 10 && Double.isFinite(minDecel)) {
                maxDecel = best(maxDecel, minDecel, true);
            }
        }

        // 2 s clean turn: the tightest radius per ground-speed bucket
        List<Sample> arc = held(tick, 2.0);
        if (!arc.isEmpty()) {
            double direction = Math.signum(arc.get(0).turnRate());
            double meanSpeed = 0;
            double meanRate = 0;
            // clean needs one sign, at least HOLD_TURN of rate and ground speed above 1 at every
            // sample of the 2 s tail.
            boolean clean = direction != 0;
            for (Sample sample : arc) {
                clean &= Math.signum(sample.turnRate()) == direction
                    && Math.abs(sample.turnRate()) >= HOLD_TURN
                    && sample.groundSpeed() > 1;
                meanSpeed += sample.groundSpeed();
                meanRate += Math.abs(sample.turnRate());
            }
            if (clean) {
                meanSpeed /= arc.size();
                // Radius is mean speed over mean rate in radians: speed 10 and rate 20 give 10 /
                // 0.349, about 28.6, filed in bucket floor(10 / 2) = 5.
                double radius = meanSpeed / Math.toRadians(meanRate / arc.size());
                int bucket = (int) Math.floor(meanSpeed / BUCKET_WIDTH);
                // Speeds of 32 or more fall outside the 16 buckets and are not recorded; once set,
                // a bucket only ever shrinks.
                if (bucket >= 0 && bucket < turn.length
                        && (Float.isNaN(turn[bucket]) || radius < turn[bucket])) {
                    turn[bucket] = (float) radius;
                }
            }
        }
    }

    /** Honest update: non-finite candidates are noise and never replace. */
    private static double best(double current, double candidate, boolean larger) {
        // best(NaN, 5, true) gives 5, best(5, 3, true) stays 5, best(-2, -4, false) gives -4 and
        // best(5, NaN, true) stays 5.
        if (!Double.isFinite(candidate)) {
            return current;
        }
        if (Double.isNaN(current)) {
            return candidate;
        }
        return larger ? Math.max(current, candidate) : Math.min(current, candidate);
    }

    // ---- trail ----

    /** Deposit a fix after enough time and distance, or on a turn. */
    private void trail(AerialSnapshot snapshot, AirframeReadout read, long tick) {
        V3 position = snapshot.body().position();
        // A non-finite position neither adds a fix nor changes the reference fix.
        if (!position.isFinite()) {
            return;
        }
        // The first finite position always becomes a fix.
        if (fixes.isEmpty()) {
            addFix(position, tick, read.track);
            return;
        }
        AerialSnapshot.Fix last = fixes.get(fixes.size() - 1);
        // Distance here is full 3-D, unlike the horizontal voyage distance.
        double distance = position.minus(last.position()).length();
        // time alone lays a fix only once the vehicle has also moved
        boolean byTime = tick - last.gameTime() >= TRAIL_TICKS && distance >= TRAIL_METRES;
        // A turn fix needs at least 1 of movement, ground speed above 0.5, a known track at the
        // last fix, and a track change of 12 degrees or more after AirframeMath.wrap180.
        boolean byTurn = distance >= 1 && read.groundSpeed > 0.5 && Double.isFinite(lastFixTrack)
            && Math.abs(AirframeMath.wrap180(read.track - lastFixTrack)) >= TRAIL_TURN_DEGREES;
        if (byTime || byTurn) {
            addFix(position, tick, read.track);
        }
    }

    private void addFix(V3 position, long tick, double track) {
        // Thinning happens before the add, so the trail never exceeds 512 fixes.
        if (fixes.size() >= 512) {
            thin();
        }
        fixes.add(new AerialSnapshot.Fix(position, tick));
        lastFixTrack = track;
    }

    /**
     * When the trail fills: keep every second fix of the older half and
     * every fix of the newer half.
     */
    private void thin() {
        // 512 fixes give keepFrom 256: even indices 0 to 254 (128 fixes) plus 256 to 511 (256
        // fixes) leave 384, and the first fix is always kept.
        int keepFrom = fixes.size() / 2;
        List<AerialSnapshot.Fix> kept = new ArrayList<>(fixes.size());
        for (int index = 0; index < keepFrom; index++) {
            if (index % 2 == 0) {
                kept.add(fixes.get(index));
            }
        }
        // kept holds its own references, so clearing fixes afterwards does not empty it.
        kept.addAll(fixes.subList(keepFrom, fixes.size()));
        fixes.clear();
        fixes.addAll(kept);
    }

    // ---- history ----

    private void history(AirframeReadout read, long tick) {
        // At most one slot per 40 ticks; a rewind writes immediately.
        if (lastHistoryTick != Long.MIN_VALUE
                && tick - lastHistoryTick < HISTORY_TICKS && tick >= lastHistoryTick) {
            return;
        }
        lastHistoryTick = tick;
        // Cross-track is NaN when the readout has no route.
        float[] slots = {
            (float) read.altitude, (float) read.airspeed, (float) read.verticalSpeed,
            (float) read.support, read.route == null ? Float.NaN : (float) read.route.crossTrack()
        };
        // When full, every channel shifts left by one, dropping the oldest slot, so the newest
        // always sits at historyCount - 1.
        if (historyCount == 150) {
            for (float[] series : history) {
                System.arraycopy(series, 1, series, 0, series.length - 1);
            }
            historyCount--;
        }
        for (int channel = 0; channel < slots.length; channel++) {
            history[channel][historyCount] = slots[channel];
        }
        historyCount++;
    }

    // ---- outputs ----

    public AerialSnapshot.Trail trail() {
        return new AerialSnapshot.Trail(fixes);
    }

    public AerialSnapshot.History history() {
        // Each channel is trimmed to its filled prefix; with no slots yet the last tick is
        // reported as 0.
        return new AerialSnapshot.History(HISTORY_TICKS, lastHistoryTick == Long.MIN_VALUE
            ? 0 : lastHistoryTick, Arrays.copyOf(history[0], historyCount),
            Arrays.copyOf(history[1], historyCount),
            Arrays.copyOf(history[2], historyCount),
            Arrays.copyOf(history[3], historyCount),
            Arrays.copyOf(history[4], historyCount));
    }

    public AerialSnapshot.Envelope envelope() {
        // The turn table is cloned, so callers cannot alter the learned buckets.
        return new AerialSnapshot.Envelope(seconds, topSpeed, bestClimb, maxSink, maxYawRate,
            maxAccel, maxDecel, turn.clone(), BUCKET_WIDTH);
    }

    public AerialSnapshot.Voyage voyage() {
        // Trace trimmed to traceCount and events copied; takeoff stays MIN_VALUE when no leg is
        // active.
        return new AerialSnapshot.Voyage(takeoff, voyageSeconds, voyageDistance, highest,
            tracePeriod, traceLast == Long.MIN_VALUE ? 0 : traceLast,
            Arrays.copyOf(trace, traceCount), List.copyOf(events), lastLeg);
    }

    /** Overlay the recorded memory onto a fresh wire frame. */
    public AerialSnapshot recorded(AerialSnapshot snapshot) {
        return snapshot.withRecorded(trail(), history(), envelope(), voyage());
    }

    /** Forget the trail only; the envelope and histories keep teaching. */
    public void clearTrail() {
        // Clearing the track reference means no turn fix fires until a new fix sets one.
        fixes.clear();
        lastFixTrack = Double.NaN;
    }

    /** Forget exactly what the envelope models; everything else survives. */
    public void resetEnvelope() {
        // The window is cleared too, so no hold can span the reset; the trail, histories and
        // voyage are untouched.
        seconds = 0;
        topSpeed = Double.NaN;
        bestClimb = Double.NaN;
        maxSink = Double.NaN;
        maxYawRate = Double.NaN;
        maxAccel = Double.NaN;
        maxDecel = Double.NaN;
        Arrays.fill(turn, Float.NaN);
        window.clear();
    }

    // ---- trail as route ----

    /**
     * The trail simplified into a route of at most {@link #ROUTE_POINTS}
     * waypoints, each carrying the flown speed of its stretch. Empty when
     * there is no trail yet.
     */
    public AerialSnapshot.Route trailAsRoute(String name) {
        // A route needs at least two fixes.
        if (fixes.size() < 2) {
            return AerialSnapshot.Route.NONE;
        }
        // Double the tolerance until the simplified trail fits the cap.
        // Endpoints are always kept.
        double tolerance = 2.0;
        // If tolerance 2 keeps 150 indices, 4 and then 8 are tried, stopping at the first that
        // keeps 64 or fewer. A large enough tolerance keeps only the two endpoints, so the loop
        // ends.
        List<Integer> indices = simplify(tolerance);
        while (indices.size() > ROUTE_POINTS) {
            tolerance *= 2;
            indices = simplify(tolerance);
        }
        List<AerialSnapshot.Waypoint> waypoints = new ArrayList<>(indices.size());
        // Waypoint i carries the speed from the previous kept fix to this one; the first borrows
        // the stretch to the second, so every waypoint gets a speed.
        for (int i = 0; i < indices.size(); i++) {
            int at = indices.get(i);
            int from = i == 0 ? indices.get(0) : indices.get(i - 1);
            int to = (i == 0 && indices.size() > 1) ? indices.get(1) : at;
            waypoints.add(new AerialSnapshot.Waypoint(fixes.get(at).position(),
                stretchSpeed(from, to)));
        }
        return new AerialSnapshot.Route(name, waypoints, 0);
    }

    /**
     * Path length over elapsed time between fixes {@code from} and
     * {@code to}, in m/s. NaN when the interval is empty or the clock does
     * not run forward.
     */
    private double stretchSpeed(int from, int to) {
        // An empty or reversed interval has no speed.
        if (to <= from) {
            return Double.NaN;
        }
        double length = 0.0;
        // Length sums the 3-D steps between consecutive fixes, not the straight line from from to
        // to.
        for (int index = from + 1; index <= to; index++) {
            length += fixes.get(index).position().minus(fixes.get(index - 1).position()).length();
        }
        double seconds = (fixes.get(to).gameTime() - fixes.get(from).gameTime()) / 20.0;
        // 40 of path over 80 ticks is 40 / 4 s = 10.
        return seconds > 0 ? length / seconds : Double.NaN;
    }

    /**
     * Ramer–Douglas–Peucker over the trail: the kept indices, endpoints
     * included; tolerance is the maximum allowed distance from the segment.
     */
    private List<Integer> simplify(double tolerance) {
        // Endpoints are marked before recursing; trailAsRoute guarantees at least two fixes here.
        boolean[] keep = new boolean[fixes.size()];
        keep[0] = true;
        keep[keep.length - 1] = true;
        simplify(0, keep.length - 1, tolerance, keep);
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < keep.length; i++) {
            if (keep[i]) {
                indices.add(i);
            }
        }
        return indices;
    }

    private void simplify(int from, int to, double tolerance, boolean[] keep) {
        // Adjacent indices have nothing between them to test.
        if (to <= from + 1) {
            return;
        }
        V3 a = fixes.get(from).position();
        V3 b = fixes.get(to).position();
        double worst = -1.0;
        int worstAt = -1;
        for (int i = from + 1; i < to; i++) {
            double distance = distanceToSegment(fixes.get(i).position(), a, b);
            // The strict comparison keeps the earliest of equally distant points.
            if (distance > worst) {
                worst = distance;
                worstAt = i;
            }
        }
        // Only a point farther than the tolerance splits the range, and both halves share it as an
        // endpoint.
        if (worst > tolerance) {
            keep[worstAt] = true;
            simplify(from, worstAt, tolerance, keep);
            simplify(worstAt, to, tolerance, keep);
        }
    }

    /** 3-D distance from a point to a clamped segment. */
    static double distanceToSegment(V3 p, V3 a, V3 b) {
        V3 ab = b.minus(a);
        double lengthSq = ab.dot(ab);
        // A segment shorter than 1e-6 is treated as the point a, avoiding division by a near-zero
        // length.
        if (lengthSq < 1e-12) {
            return p.minus(a).length();
        }
        // t is p's projection onto ab as a fraction of its length, clamped to the segment:
        // a=(0,0,0), b=(10,0,0), p=(15,3,0) gives t=1.5 clamped to 1, and a distance from b of
        // about 5.83.
        double t = AirframeMath.clamp(p.minus(a).dot(ab) / lengthSq, 0.0, 1.0);
        return p.minus(a.plus(ab.times(t))).length();
    }

    /** Side-effect commands; returns whether the command was handled. */
    public boolean apply(AerialCommand command) {
        // Any other command returns false, leaving it to other handlers.
        if (command == AerialCommand.CLEAR_TRAIL) {
            clearTrail();
            return true;
        }
        if (command == AerialCommand.RESET_ENVELOPE) {
            resetEnvelope();
            return true;
        }
        return false;
    }

    /**
     * Save the recorder's own memory — trail, history, envelope and
     * voyage — under the shared section bitmask.
     */
    public byte[] save() {
        // Fields outside the five masked sections are null or empty; the header carries the last
        // sample tick, or 0 before any sample.
        return AerialCodec.encode(new AerialSnapshot(
            lastSampleTick == Long.MIN_VALUE ? 0 : lastSampleTick, "", null, 0,
            null, null, null, null, null, null, null, null, null, null, null, null,
            null, trail(), history(), envelope(), null, null, null, voyage()),
            AerialCodec.Section.HEADER.bit()
                | AerialCodec.Section.TRAIL.bit()
                | AerialCodec.Section.HISTORY.bit()
                | AerialCodec.Section.ENVELOPE.bit()
                | AerialCodec.Section.VOYAGE.bit());
    }

    /**
     * Rebuild a recorder from {@link #save()} output: trail fixes, history
     * slots (padded/trimmed to the fixed capacities), envelope scalars and
     * the voyage. A null, empty or unreadable tag yields a fresh recorder.
     */
    public static AerialRecorder load(byte[] tag) {
        AerialRecorder out = new AerialRecorder();
        // A null or empty tag returns the recorder untouched.
        if (tag == null || tag.length == 0) {
            return out;
        }
        AerialSnapshot snap;
        try {
            // An IOException while decoding returns the fresh recorder, since nothing has been
            // written to it yet.
            snap = AerialCodec.decode(tag, null);
        } catch (IOException ex) {
            return out;
        }
        // Fixes are appended as decoded, without thinning.
        out.fixes.addAll(snap.trail().fixes());
        // histories: restore slots into the five channels
        AerialSnapshot.History h = snap.history();
        out.historyCount = h.size();
        // copyOf pads a shorter channel with zeros and cuts a longer one to the 150-slot capacity.
        out.history[0] = Arrays.copyOf(h.altitude(), 150);
        out.history[1] = Arrays.copyOf(h.airspeed(), 150);
        out.history[2] = Arrays.copyOf(h.verticalSpeed(), 150);
        out.history[3] = Arrays.copyOf(h.support(), 150);
        out.history[4] = Arrays.copyOf(h.crossTrack(), 150);
        // With no slots the tick returns to MIN_VALUE, so the next sample writes immediately.
        out.lastHistoryTick = h.size() > 0 ? h.lastTick() : Long.MIN_VALUE;
        // envelope: every scalar and the turn buckets (NaN included)
        AerialSnapshot.Envelope e = snap.envelope();
        out.seconds = e.seconds();
        out.topSpeed = e.topSpeed();
        out.bestClimb = e.bestClimb();
        out.maxSink = e.maxSink();
        out.maxYawRate = e.maxYawRate();
        out.maxAccel = e.maxAccel();
        out.maxDecel = e.maxDecel();
        // Copies at most 16 buckets; buckets beyond a shorter saved table keep their NaN.
        System.arraycopy(e.turnRadius(), 0, out.turn, 0,
            Math.min(out.turn.length, e.turnRadius().length));
        // voyage: leg, flight record and trace
        AerialSnapshot.Voyage v = snap.voyage();
        out.takeoff = v.takeoff();
        out.voyageSeconds = v.seconds();
        out.voyageDistance = v.distance();
        out.highest = v.highest();
        out.tracePeriod = v.tracePeriod();
        // An empty trace resets traceLast to MIN_VALUE, so the next in-flight sample is recorded
        // at once.
        out.traceLast = v.trace().length > 0 ? v.traceLast() : Long.MIN_VALUE;
        // The trace is cut to the 240-point capacity.
        out.traceCount = Math.min(out.trace.length, v.trace().length);
        System.arraycopy(v.trace(), 0, out.trace, 0, out.traceCount);
        out.events.addAll(v.events());
        out.lastLeg = v.last();
        // a saved in-flight leg resumes airborne
        if (out.takeoff != Long.MIN_VALUE) {
            // Seeding the run count marks the restored leg as past the takeoff threshold; ending
            // it still takes 10 landed samples.
            out.airborneRun = AIRBORNE_SAMPLES;
        }
        // lastSampleTick is not restored, so the first sample after loading is never dropped and
        // adds no time.
        return out;
    }
}
