/*
 * Accumulates drive telemetry from a stream of ground snapshots and publishes it back as recorded
 * sections. observe first throttles input to one sample per SAMPLE_TICKS. It then runs distance,
 * learn, trail, history and events in that order, all sharing lastTick, the driving-only sample
 * window and the primed flag. The view methods build their sections from this state on demand, and
 * stamp attaches them to a caller's snapshot. apply resets parts of the same state, and save/load
 * round-trip it through GroundCodec behind a CRC32.
 */
package com.alsator.ground;

import com.alsator.aerial.V3;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Everything drive telemetry needs remembered across observations: odometer, trip and top speeds, the breadcrumb
 * {@link GroundSnapshot.Trail}, the gauge {@link GroundSnapshot.History} ring, the {@link GroundSnapshot.Events} log
 * and the learned handling {@link GroundSnapshot.Envelope}. The same recorder stamps snapshots ({@link #stamp}) and
 * persists itself ({@link #save} / {@link #load}).
 */
public final class GroundRecorder {

    /** Shadow cadence: observe at most this often, in game ticks. */
    public static final int SAMPLE_TICKS = 4;
    /** Breadcrumbs: time spacing, the minimum distance that still records, and the heading change that forces one sooner. */
    public static final int TRAIL_TICKS     = 20;
    public static final double TRAIL_BLOCKS = 4.0;
    public static final double TRAIL_TURN_DEGREES = 12.0;
    /** Gauge history cadence in game ticks (two samples per second). */
    public static final int HISTORY_TICKS = 10;

    /**
     * Scaled by the elapsed ticks in distance, so a step taken over a 4-tick sample may cover up
     * to 20 blocks before it is discarded.
     */
    static final double MAX_STEP_PER_TICK = 5.0;      // blocks per tick - longer steps are teleports, not driving
    static final double HOLD_SPEED = 1.0;             // 1-s window: the top-speed dwell
    /**
     * held turns seconds into ticks as seconds×20, so 0.5 s spans 10 ticks: at the 4-tick cadence
     * that is samples at now-8, now-4 and now, exactly the three held demands.
     */
    static final double HOLD_RATE  = 0.5;             // ½-s window: the accel/decel rate check
    /**
     * Converts to 40 ticks; observe prunes the window at 60 ticks, so the longest span held asks
     * for always fits.
     */
    static final double HOLD_TURN  = 2.0;             // 2-s window: the turn-radius steady-circle check
    static final double MIN_TURN   = 3.0;             // deg/s - below this a circle is measurement noise
    static final int    PROBLEM_CONFIRM = 2;          // shadow ticks a problem must persist / be gone to log
    static final double RECORD_STEP = 0.5;            // m/s a record must clear before it re-logs
    /** Ticks a new top speed must stand before it logs as a record. */
    static final long RECORD_SETTLE = 100;

    /** Sliding-window sample. */
    private record Sample(long tick, double speed, double groundSpeed, double latG, double turnRate, boolean driving) {}

    // ---- odometer ----
    private double odometer;                          // total; no command resets it
    private double trip;                              // distance since the last RESET_TRIP
    private long tripTicks;                           // ticks spent driving on this trip
    /**
     * NaN until learn first credits a held speed; best lets the first finite candidate replace
     * NaN.
     */
    private double topSpeed = Double.NaN, tripTop = Double.NaN;
    private long tripStart;                           // game time of the last trip reset
    private V3 lastPosition;
    /**
     * MIN_VALUE means nothing observed yet; observe treats it as a continuity break and save
     * stamps 0 instead.
     */
    private long lastTick = Long.MIN_VALUE;

    // ---- breadcrumb trail ----
    private final List<GroundSnapshot.Fix> fixes = new ArrayList<>();
    /**
     * Heading at the last crumb. While it is NaN, turn-triggered crumbs are off until a crumb is
     * added with a finite track.
     */
    private double lastFixTrack = Double.NaN;

    // ---- history ring: [speed, throttle, brake, steer, latG, lonG, slip, pitch] ----
    private final float[][] history = new float[8][180];
    /**
     * Count of valid leading frames in every column; it grows to 180 and then stays there while
     * the ring shifts.
     */
    private int historyCount;
    private long lastHistoryTick = Long.MIN_VALUE;

    // ---- learned envelope ----
    private final ArrayDeque<Sample> window = new ArrayDeque<>();
    /**
     * Accumulates elapsed/20 only while driving, so it counts driving seconds, not wall time.
     */
    private double seconds;
    private double learnedTop = Double.NaN;           // NaN until learned
    private double maxAccel = Double.NaN, maxDecel = Double.NaN, maxLatG = Double.NaN;
    /**
     * Twelve buckets of the tightest turn radius, indexed by floor(average ground speed / 2), so
     * bucket 5 holds speeds from 10 up to 12.
     */
    private final float[] turn = GroundSnapshot.nanArray(12);

    // ---- events + problems ----
    private final ArrayDeque<GroundSnapshot.Event> events = new ArrayDeque<>();
    private boolean primed;                           // the first shadow tick sets baselines, logs nothing
    private String driver = "";
    private long impactStart = Long.MIN_VALUE;        // game time the current impact started
    private boolean inAir;
    private int trailers;
    /**
     * Units whose snapped-link flag is currently set; membership is what keeps one snap from
     * logging twice.
     */
    private final Set<String> lostUnits = new HashSet<>();
    /**
     * Consecutive-observation counters: problemSeen for keys appearing, problemGone for confirmed
     * keys that are absent.
     */
    private final Map<String, Integer> problemSeen = new HashMap<>(), problemGone = new HashMap<>();
    private final Set<String> problems  = new HashSet<>();
    private double recordLogged = Double.NaN;         // the last top speed logged as a record
    // The record candidate seen but not yet logged: logs once it has stood RECORD_SETTLE ticks and is still the best.
    private double recordSeen = Double.NaN;
    /**
     * Game time and place recordSeen was taken; the TOP_SPEED event is stamped with these, not
     * with the time it logs.
     */
    private long recordSetAt = Long.MIN_VALUE;
    private V3 recordAt;

    // ============================================================
    //  Observation - the shadow, sampled at the feed cadence
    // ============================================================

    /** Feeds one ground snapshot through every accumulator. Observations closer than {@link #SAMPLE_TICKS} to the
     *  previous one are dropped. */
    public void observe(GroundSnapshot ground) {
        if (ground == null) return;
        long now = ground.gameTime();
        // A later time under 4 ticks after the last one drops the sample; a time that went
        // backwards falls through and is handled below as a reset.
        if (lastTick != Long.MIN_VALUE && now >= lastTick && now - lastTick < SAMPLE_TICKS) return;
        // A first observation, time going backwards, or a gap over 100 ticks breaks continuity.
        boolean reset = lastTick == Long.MIN_VALUE || now < lastTick || now - lastTick > 100;
        if (reset) window.clear();
        // On a reset, elapsed is 0, so the distance, tripTicks and driving seconds gain nothing
        // across the break.
        long elapsed = reset ? 0 : now - lastTick;

        DriveReadout read = DriveMath.read(ground);
        boolean driving = ground.drive().driving();
        distance(ground, now, elapsed, driving);
        lastTick = now;

        if (driving) {
            // Only driving time counts toward the learned envelope and feeds its sample window.
            seconds += elapsed / 20.0;
            // Samples are only ever added while driving, and any non-driving observation empties
            // the window, so every span held returns is uninterrupted driving.
            window.addLast(new Sample(now, read.speed, read.groundSpeed, read.latG, read.turnRate, true));
        } else window.clear();
        while (!window.isEmpty() && now - window.peekFirst().tick() > 60) window.removeFirst();

        // learn must follow the window update so held sees this sample; events must run before
        // primed is set so the very first observation takes its baseline branch.
        learn(now, ground);
        trail(ground, read, now);
        history(ground, read, now);
        events(ground, read, now);
        primed = true;
    }

    /** Distance only accrues from a real pose taken on the craft. */
    private void distance(GroundSnapshot ground, long now, long elapsed, boolean driving) {
        V3 position = ground.body().position();
        if (!position.isFinite() || !ground.identity().onCraft()) {
            // Off-body or pose-less: forget the anchor so a return never bridges the away-gap as one step.
            lastPosition = null;
            return;
        }
        // elapsed is 0 after a reset, so the first observation after a break only re-anchors.
        if (lastPosition != null && elapsed > 0) {
            double step = position.minus(lastPosition).length();
            if (step <= MAX_STEP_PER_TICK * elapsed) {         // a teleport isn't driving
                odometer += step;
                trip += step;
            }
        }
        // The anchor moves even after a rejected teleport step, so the next step is measured from
        // where the craft landed.
        lastPosition = position;
        // Trip time counts only driving ticks, while distance above accrues whenever the craft has
        // an on-craft pose.
        if (driving) tripTicks += elapsed;
    }

    /** Samples within {@code secondSpan} of {@code now}; empty unless there are at least three and they reach back to
     *  the start of the span, so a rate test never runs on a span nobody observed. */
    private List<Sample> held(long now, double secondSpan) {
        // Example: 1 s at now = 1000 gives since = 980; samples at 980, 984 … 1000 qualify, and
        // the first must be no later than 984.
        long since = now - Math.round(secondSpan * 20);
        List<Sample> span = new ArrayList<>();
        for (Sample sample : window)
            if (sample.tick() >= since) span.add(sample);
        // Requiring the oldest sample within one cadence of since means a span with a missing
        // start is rejected, not shortened.
        if (span.size() < 3 || span.get(0).tick() > since + SAMPLE_TICKS) return List.of();
        return span;
    }

    /** Every learned number demands a drive that held steady across an observed span, so a missed sample can only
     *  hide a value, never invent one. */
    private void learn(long now, GroundSnapshot ground) {
        // Example: speeds 10, 11, 10.5, 12, 11, 11.5 over one second, all positive, give floor 10,
        // which each top speed then takes if higher.
        List<Sample> quarter = held(now, HOLD_SPEED);
        if (!quarter.isEmpty()) {
            double floor = Double.POSITIVE_INFINITY, lowLat = Double.POSITIVE_INFINITY;
            // The first sample fixes the sign every other sample must share; a first speed or load
            // of exactly zero disqualifies the span.
            double sign = Math.signum(quarter.get(0).speed()), latSign = Math.signum(quarter.get(0).latG());
            boolean steady = sign != 0, latSteady = latSign != 0;
            for (Sample sample : quarter) {
                floor = Math.min(floor, Math.abs(sample.speed()));
                steady &= Math.signum(sample.speed()) == sign;
                lowLat = Math.min(lowLat, Math.abs(sample.latG()));
                latSteady &= Math.signum(sample.latG()) == latSign;
            }
            if (steady && floor > 0.1) {                   // a held creep is not a top speed
                // The lowest speed held across the span counts toward every top speed.
                learnedTop = best(learnedTop, floor);
                topSpeed   = best(topSpeed, floor);
                tripTop    = best(tripTop, floor);
            }
            // Peak cornering takes the weakest load of one sign - only that load has certainly held (min-abs with
            // opposite signs would blend two different accelerations into one number that never existed)
            if (latSteady && lowLat > 0.02) maxLatG = best(maxLatG, lowLat);
        }
        List<Sample> half = held(now, HOLD_RATE);
        if (!half.isEmpty()) {
            // Both take the minimum over every interval, so a rate counts only if it held the
            // whole half second; a single flat interval drops it to zero.
            double up = Double.POSITIVE_INFINITY, down = Double.POSITIVE_INFINITY;
            for (int index = 1; index < half.size(); index++) {
                double dt = (half.get(index).tick() - half.get(index - 1).tick()) / 20.0;
                if (dt <= 0) continue;
                // Change in |speed|, so braking through a reversal is not credited as acceleration
                double delta = (Math.abs(half.get(index).speed()) - Math.abs(half.get(index - 1).speed())) / dt;
                up = Math.min(up, delta);
                down = Math.min(down, -delta);
            }
            // The 0.05 threshold keeps coasting noise from registering as a rate; isFinite guards
            // a span whose intervals all had dt <= 0.
            if (Double.isFinite(up) && up > 0.05) maxAccel = best(maxAccel, up);
            if (Double.isFinite(down) && down > 0.05) maxDecel = best(maxDecel, down);
        }
        List<Sample> turning = held(now, HOLD_TURN);
        if (!turning.isEmpty()) {
            // Every sample must turn the same way at MIN_TURN or more with ground speed above 1;
            // one slow or opposite sample voids the circle.
            double direction = Math.signum(turning.get(0).turnRate());
            boolean steady = direction != 0;
            double speed = 0, rate = 0;
            for (Sample sample : turning) {
                steady &= Math.signum(sample.turnRate()) == direction
                        && Math.abs(sample.turnRate()) >= MIN_TURN && sample.groundSpeed() > 1.0;
                speed += sample.groundSpeed();
                rate += Math.abs(sample.turnRate());
            }
            if (steady) {
                // Average speed over average turn rate in radians. Example: 10 and 30 deg/s
                // (0.5236 rad/s) give a radius of about 19.1 in bucket 5.
                double radius = (speed / turning.size()) / Math.toRadians(rate / turning.size());
                int bucket = (int) Math.floor((speed / turning.size()) / 2.0);
                // Speeds of 24 and above give a bucket index beyond the last one and are not
                // stored.
                if (bucket >= 0 && bucket < turn.length && (Float.isNaN(turn[bucket]) || radius < turn[bucket]))
                    turn[bucket] = (float) radius;   // keep the tightest radius per speed bucket
            }
        }
    }

    /** NaN-safe max: non-finite candidates are ignored, a NaN held value takes the candidate. */
    private static double best(double held, double candidate) {
        // Example: best(NaN, 5) is 5, best(7, NaN) is 7 and best(7, 5) stays 7, so learned maxima
        // never shrink.
        if (!Double.isFinite(candidate)) return held;
        return Double.isNaN(held) ? candidate : Math.max(held, candidate);
    }

    // ============================================================
    //  Trail
    // ============================================================

    private void trail(GroundSnapshot ground, DriveReadout read, long now) {
        V3 position = ground.body().position();
        if (!position.isFinite() || !ground.identity().onCraft()) return;   // no pose, no breadcrumb
        // The first crumb after a start or a CLEAR_TRAIL is taken without any spacing test.
        if (fixes.isEmpty()) { addFix(position, now, read.track); return; }
        GroundSnapshot.Fix last = fixes.get(fixes.size() - 1);
        double gap = position.minus(last.position()).length();
        // Both conditions must hold: 20 ticks with only 3 blocks moved leaves no crumb, so a
        // parked craft does not fill the trail.
        boolean time = now - last.gameTime() >= TRAIL_TICKS && gap >= TRAIL_BLOCKS;
        boolean turned = gap >= 1.0                                          // a turn in place leaves no crumb
                && Double.isFinite(read.track) && Double.isFinite(lastFixTrack)
                && Math.abs(DriveMath.wrap180(read.track - lastFixTrack)) >= TRAIL_TURN_DEGREES;
        if (time || turned) addFix(position, now, read.track);
    }

    /** Appends a crumb; at the cap it drops every other crumb of the older half (the first crumb and the newer half
     *  stay), so resolution halves and the trail stays bounded. */
    private void addFix(V3 position, long now, double track) {
        // Example: 512 crumbs give split 256; the even indices 0 to 254 keep 128 older crumbs,
        // plus the 256 newer ones, so 385 remain after the append.
        if (fixes.size() >= 512) {
            int split = fixes.size() / 2;
            List<GroundSnapshot.Fix> thinned = new ArrayList<>(fixes.size());
            for (int i = 0; i < split; i++) if (i % 2 == 0) thinned.add(fixes.get(i));
            thinned.addAll(fixes.subList(split, fixes.size()));
            fixes.clear();
            fixes.addAll(thinned);
        }
        fixes.add(new GroundSnapshot.Fix(position, now));
        // Stored even when NaN, which turns off turn-triggered crumbs until the next crumb with a
        // finite track.
        lastFixTrack = track;
    }

    // ============================================================
    //  History - the fused gauge columns
    // ============================================================

    private void history(GroundSnapshot ground, DriveReadout read, long now) {
        // A time earlier than the last frame records at once, so a backwards clock does not stall
        // the gauges for the length of the gap.
        if (lastHistoryTick != Long.MIN_VALUE && now - lastHistoryTick < HISTORY_TICKS && now >= lastHistoryTick) return;
        lastHistoryTick = now;
        GroundSnapshot.Drive drive = ground.drive();
        // Column order must match the history field layout and the order the view and load use:
        // speed, throttle, brake, steer, latG, lonG, slip, pitch.
        float[] frame = {
                (float) read.speed, (float) drive.throttle(), drive.braking() ? 1f : 0f,
                (float) drive.steer(), (float) read.latG, (float) read.lonG, (float) read.worstSlip,
                (float) read.pitch };
        // When full, every column shifts left by one, the oldest frame falls off, and the new
        // frame goes into slot 179.
        if (historyCount == 180) {
            for (float[] column : history) System.arraycopy(column, 1, column, 0, column.length - 1);
            historyCount--;
        }
        for (int column = 0; column < frame.length; column++) history[column][historyCount] = frame[column];
        historyCount++;
    }

    // ============================================================
    //  Events + problems + record
    // ============================================================

    private void events(GroundSnapshot ground, DriveReadout read, long now) {
        V3 position = ground.body().position();
        GroundSnapshot.Drive drive = ground.drive();
        GroundSnapshot.Log log = ground.log();
        int trailerCount = read.trailers;
        // The impact is identified by the game time it started (now minus its age); a repeat sighting of the same
        // impact grows the existing event instead of logging a new one.
        long activeStart = log.impactAge() >= 0 ? now - log.impactAge() : Long.MIN_VALUE;
        boolean air = log.airNow() > 0;

        // The first observation records the current driver, impact, air state, trailers and
        // problems as the starting point, so none of them produce events.
        if (!primed) {   // baselines only - history that never happened is not logged
            driver = drive.driver();
            impactStart = activeStart;
            inAir = air;
            trailers = trailerCount;
            problems.addAll(ground.problems());
            // Setting both to the carried top speed means only a later rise of at least
            // RECORD_STEP above it can ever log.
            recordLogged = recordSeen = topSpeed;            // a carried top speed never logs - only beating it does
            return;
        }
        // A change of driver logs LEFT for the previous name if any, then HELM for the new one, so
        // a direct swap produces both events.
        if (!drive.driver().equals(driver)) {
            if (!driver.isEmpty()) add(new GroundSnapshot.Event(now, GroundSnapshot.EventKind.LEFT, 0, driver, position));
            if (!drive.driver().isEmpty()) add(new GroundSnapshot.Event(now, GroundSnapshot.EventKind.HELM, 0, drive.driver(), position));
            driver = drive.driver();
        }
        // Both a live age and a positive magnitude are needed; the same start key grows the event,
        // and a new key opens a new one.
        if (activeStart != Long.MIN_VALUE && log.lastImpact() > 0) {
            if (activeStart != impactStart) {
                add(new GroundSnapshot.Event(activeStart, GroundSnapshot.EventKind.IMPACT, (float) log.lastImpact(), "", position));
                impactStart = activeStart;
            } else grow(GroundSnapshot.EventKind.IMPACT, activeStart, (float) log.lastImpact());  // bigger mid-event
        }
        // Airtime logs on landing: airborne last observation, grounded now.
        if (air) {
            inAir = true;
        } else {
            // Landing logs only if the last observation was airborne, so a lastAir value left over
            // from an earlier flight does not re-log.
            if (inAir && log.lastAir() > 0)
                add(new GroundSnapshot.Event(now, GroundSnapshot.EventKind.AIRTIME, (float) log.lastAir(), "", position));
            inAir = false;
        }
        // Only the count is compared, so losing one trailer and coupling another between two
        // observations logs nothing.
        if (trailerCount > trailers)
            add(new GroundSnapshot.Event(now, GroundSnapshot.EventKind.COUPLED, trailerCount,
                    trailerCount == 1 ? "towing 1" : "towing " + trailerCount, position));
        else if (trailerCount < trailers)
            add(new GroundSnapshot.Event(now, GroundSnapshot.EventKind.LOST, trailerCount,
                    trailerCount == 0 ? "towing none" : "towing " + trailerCount, position));
        trailers = trailerCount;
        // A snapped link logs once per unit; it may log again only after the flag has cleared.
        for (GroundSnapshot.Unit unit : ground.units()) {
            if (unit.isTractor()) continue;
            if (unit.has(GroundSnapshot.Unit.FLAG_LOST)) {
                // Set.add returns false when the name is already present, which suppresses repeats
                // until the flag clears and removes it.
                if (lostUnits.add(unit.name()))
                    add(new GroundSnapshot.Event(now, GroundSnapshot.EventKind.LOST, 0, unit.name() + "'s " + unit.link().noun() + " went", position));
            } else lostUnits.remove(unit.name());
        }
        problems(ground, now, position);
        record(now, position);
    }

    /** Logs a top-speed record only after the new best has stood {@link #RECORD_SETTLE} ticks and beats the last
     *  logged record by {@link #RECORD_STEP}. The speed carried in at priming never logs. */
    private void record(long now, V3 position) {
        if (!Double.isFinite(topSpeed)) return;
        // A new candidate when none is pending or the top speed has risen above it
        if (Double.isNaN(recordSeen) || topSpeed > recordSeen) {
            recordSeen = topSpeed;
            recordSetAt = now;
            recordAt = position;
        }
        // Example: logged 20 and candidate 20.3 is below 20.5, so nothing logs; a candidate of 21
        // seen at tick 1000 logs at tick 1100 or later, stamped 1000, and any further rise
        // restarts the wait.
        if ((!Double.isNaN(recordLogged) && recordSeen < recordLogged + RECORD_STEP)
                || recordSetAt == Long.MIN_VALUE || now - recordSetAt < RECORD_SETTLE) return;
        add(new GroundSnapshot.Event(recordSetAt, GroundSnapshot.EventKind.TOP_SPEED, (float) recordSeen, "", recordAt));
        recordLogged = recordSeen;
    }

    /** A condition logs only once present for {@link #PROBLEM_CONFIRM} observations and clears only once gone for
     *  as many. */
    private void problems(GroundSnapshot ground, long now, V3 position) {
        // Work on a copy of the snapshot's problem set
        Set<String> now_ = new HashSet<>(ground.problems());
        for (String key : now_) {
            problemGone.remove(key);
            // merge returns the new count: the first sighting gives 1 and is skipped, the second
            // gives 2, and the problem logs and its counter is dropped.
            if (problems.contains(key) || problemSeen.merge(key, 1, Integer::sum) < PROBLEM_CONFIRM) continue;
            problems.add(key);
            problemSeen.remove(key);
            add(new GroundSnapshot.Event(now, GroundSnapshot.EventKind.PROBLEM, 0, key, position));
        }
        // Keys missing from this observation lose their count, so a problem that flickers on and
        // off never reaches the confirmation count.
        problemSeen.keySet().retainAll(now_);
        for (String key : new ArrayList<>(problems)) {
            // A confirmed problem needs two absent observations in a row, because any observation
            // that includes it removes its problemGone count above.
            if (now_.contains(key) || problemGone.merge(key, 1, Integer::sum) < PROBLEM_CONFIRM) continue;
            problems.remove(key);
            problemGone.remove(key);
            add(new GroundSnapshot.Event(now, GroundSnapshot.EventKind.CLEARED, 0, key, position));
        }
    }

    /**
     * The log holds at most 48 events; the oldest are dropped first.
     */
    private void add(GroundSnapshot.Event event) {
        while (events.size() >= 48) events.removeFirst();
        events.addLast(event);
    }

    /** Stretch an in-progress event: the peak shown grows, never shrinks. */
    private void grow(GroundSnapshot.EventKind kind, long tick, float value) {
        List<GroundSnapshot.Event> all = new ArrayList<>(events);   // the deque has no indexed mutation
        // Searches newest first and stops at the first event with the same kind and start tick,
        // whether or not the value grew.
        for (int index = all.size() - 1; index >= 0; index--) {
            GroundSnapshot.Event event = all.get(index);
            if (event.kind() != kind || event.tick() != tick) continue;
            if (value > event.value()) {
                all.set(index, new GroundSnapshot.Event(event.tick(), event.kind(), value, event.text(), event.position()));
                events.clear();
                events.addAll(all);
            }
            return;
        }
    }

    // ============================================================
    //  Published views
    // ============================================================

    public GroundSnapshot.Odometer odometer() {
        // Packs the running totals into a new Odometer each call; tripStart is 0 until the first
        // RESET_TRIP or a load.
        return new GroundSnapshot.Odometer(odometer, trip, tripTicks, topSpeed, tripTop, tripStart);
    }

    public GroundSnapshot.Trail trail() { return new GroundSnapshot.Trail(fixes); }

    public GroundSnapshot.History history() {
        float[][] all = history;
        int samples = historyCount;
        // Columns are cut to the valid frame count, and the last tick reads 0 when nothing has
        // been sampled yet.
        return new GroundSnapshot.History(HISTORY_TICKS, lastHistoryTick == Long.MIN_VALUE ? 0 : lastHistoryTick,
                Arrays.copyOf(all[0], samples), Arrays.copyOf(all[1], samples), Arrays.copyOf(all[2], samples),
                Arrays.copyOf(all[3], samples), Arrays.copyOf(all[4], samples), Arrays.copyOf(all[5], samples),
                Arrays.copyOf(all[6], samples), Arrays.copyOf(all[7], samples));
    }

    /**
     * The event log is copied into a new list, so later additions or trims do not show through
     * this view.
     */
    public GroundSnapshot.Events events() { return new GroundSnapshot.Events(new ArrayList<>(events)); }

    public GroundSnapshot.Envelope envelope() {
        // The turn buckets are cloned; the 2.0 matches the bucket width learn divides by.
        return new GroundSnapshot.Envelope(seconds, learnedTop, maxAccel, maxDecel, maxLatG, turn.clone(),
                2.0);
    }

    /** The caller's ground snapshot with every recorded section attached. */
    public GroundSnapshot stamp(GroundSnapshot ground) {
        // Builds every recorded section fresh from current state, so each call reflects all
        // observations so far.
        return ground.withRecorded(odometer(), trail(), history(), events(), envelope());
    }

    /** Applies a ground command; {@code now} stamps the new trip's start and its TRIP event.
     *  @return {@code false} for a command this recorder doesn't handle. */
    public boolean apply(GroundCommand verb, long now) {
        if (verb == GroundCommand.RESET_TRIP) {
            trip = 0;
            tripTicks = 0;
            tripTop = Double.NaN;
            tripStart = now;
            // lastPosition is null whenever the last observation had no on-craft pose, so the TRIP
            // event can carry no position.
            add(new GroundSnapshot.Event(now, GroundSnapshot.EventKind.TRIP, 0, "", lastPosition));
            return true;
        }
        if (verb == GroundCommand.CLEAR_TRAIL) {
            fixes.clear();
            // Clearing the stored heading as well means the next observation lays a first crumb
            // with no spacing test.
            lastFixTrack = Double.NaN;
            return true;
        }
        if (verb == GroundCommand.RESET_LEARNED) {
            seconds = 0;
            learnedTop = maxAccel = maxDecel = maxLatG = Double.NaN;
            Arrays.fill(turn, Float.NaN);
            // Emptying the window makes every learned value wait for a fresh fully observed span
            // after the reset.
            window.clear();
            return true;
        }
        return false;
    }

    // ============================================================
    //  Persistence
    // ============================================================

    /** The encoded recorded sections followed by a big-endian CRC32 of them. */
    public byte[] save() {
        // An empty snapshot at the last observed tick (0 before any) carries only the recorded
        // sections, encoded with GroundCodec.RECORDED.
        byte[] body = GroundCodec.encode(GroundSnapshot.empty(lastTick == Long.MIN_VALUE ? 0 : lastTick)
                .withRecorded(odometer(), trail(), history(), events(), envelope()), GroundCodec.RECORDED);
        byte[] framed = Arrays.copyOf(body, body.length + 4);
        int sum = crc(body, body.length);
        // Shifts of 24, 16, 8 and 0 write the checksum high byte first.
        for (int index = 0; index < 4; index++) framed[body.length + index] = (byte) (sum >>> 24 - 8 * index);
        return framed;
    }

    /** Checksum verifies first; missing, corrupt or undecodable data yields an empty recorder. */
    public static GroundRecorder load(byte[] bytes) {
        GroundRecorder recorder = new GroundRecorder();
        // At least one body byte plus the four checksum bytes are required; anything shorter
        // returns the empty recorder.
        if (bytes == null || bytes.length < 5) return recorder;
        int body = bytes.length - 4, stored = 0;
        // Rebuilds the big-endian checksum exactly as save wrote it; the mask stops sign extension
        // of each byte.
        for (int i = 0; i < 4; i++) stored = stored << 8 | bytes[body + i] & 0xFF;
        if (stored != crc(bytes, body)) return recorder;
        GroundSnapshot ground;
        // A decode failure after a matching checksum still returns the empty recorder, never a
        // partly filled one.
        try { ground = GroundCodec.decode(Arrays.copyOf(bytes, body), null); }
        catch (IOException | RuntimeException e) { return recorder; }

        GroundSnapshot.Odometer odometer = ground.odometer();
        // Distances and tick counts are clamped - a passing checksum does not guarantee sane values
        if (Double.isFinite(odometer.odometer()) && odometer.odometer() >= 0) recorder.odometer = odometer.odometer();
        if (Double.isFinite(odometer.trip()) && odometer.trip() >= 0) recorder.trip = odometer.trip();
        recorder.tripTicks = Math.max(0, odometer.tripTicks());
        recorder.topSpeed = odometer.topSpeed();
        recorder.tripTop = odometer.tripTop();
        recorder.tripStart = odometer.tripStart();
        recorder.fixes.addAll(ground.trail().fixes());
        GroundSnapshot.History fused = ground.history();
        recorder.historyCount = fused.size();
        float[][] columns = {fused.speed(), fused.throttle(), fused.brake(), fused.steer(),
                fused.latG(), fused.lonG(), fused.slip(), fused.pitch()};
        for (int index = 0; index < columns.length; index++)
            recorder.history[index] = Arrays.copyOf(columns[index], 180);  // the ring keeps its own width
        // An empty history restores MIN_VALUE, so the first observation after load records a frame
        // at once.
        recorder.lastHistoryTick = fused.size() > 0 ? fused.lastTick() : Long.MIN_VALUE;
        recorder.events.addAll(ground.events().list());
        GroundSnapshot.Envelope envelope = ground.envelope();
        recorder.seconds = envelope.seconds();
        recorder.learnedTop = envelope.topSpeed();
        recorder.maxAccel = envelope.maxAccel();
        recorder.maxDecel = envelope.maxDecel();
        recorder.maxLatG = envelope.maxLatG();
        // Copies at most the twelve local buckets; a shorter stored array leaves the remaining
        // buckets NaN.
        System.arraycopy(envelope.turnRadius(), 0, recorder.turn, 0,
                Math.min(recorder.turn.length, envelope.turnRadius().length));
        recorder.recordLogged = recorder.topSpeed;      // a reload does not re-log a record already filed
        recorder.recordSeen   = recorder.topSpeed;
        // The recorder comes back unprimed and with lastTick unset, so its first observation
        // resets the window and takes event baselines instead of logging.
        return recorder;
    }

    private static int crc(byte[] data, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, length);
        // The cast keeps the low 32 bits of the checksum, matching the int load rebuilds from the
        // stored bytes.
        return (int) crc.getValue();
    }
}
