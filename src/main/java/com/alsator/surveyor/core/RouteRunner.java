/*
 * Turns one tick of vehicle readings (Sensors) into driving controls (Command) for a car following
 * a Pathway, and keeps a state machine that decides whether it joins, runs, approaches, waits,
 * departs, stops for something or parks. Each tick, tick() stamps the clock, updates the yaw
 * tracker and, when judging, teaches the plant model before decide() runs. decide() parks the
 * non-driving states, handles the physics staff and calibration, projects the car onto the line
 * with place(), then calls drive(). drive() checks, in order, lost, rejoin, joining, waiting,
 * departing, redocking, the target distance, hazards, obstacles, arrival, stuck, the stop latch
 * and finally goal() with steer(). Targets come from sendTo first and the sorted stop arrays
 * second. Events pile up until drainEvents() reads them, and save(), travel() and the restore
 * methods carry a run across reloads.
 */
package com.alsator.surveyor.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The thing that turns a pathway into moving controls, once a tick.
 *
 * Everything it needs from the vehicle arrives in {@link Sensors}; everything it wants done
 * comes back as a {@link Command}.
 *
 * Driven through {@link #tick(Sensors)} or {@link #tickUnseen(Sensors)}. After a tick the whole
 * picture can be read back out.
 */
public final class RouteRunner {

    // Tuning: distances in blocks, speeds in blocks a second, times in ticks, angles in degrees
    public static final double SPEED_LEAD = 0.15;
    /**
     * Scales comfort.decel wherever the car commits to a stop: both for the test that latches
     * stopping and for the rate the longitudinal controller may use. blocked() doubles it again
     * for obstacles that are not players.
     */
    public static final double DECEL_MARGIN = 1.2;
    /**
     * Scales comfort.accel when the longitudinal controller chases the goal speed in drive();
     * slowToRest() uses the unscaled comfort values instead.
     */
    public static final double ACCEL_MARGIN = 1.1;
    /**
     * Once the plant has learned, goal() never asks for more than this share of plant.k(), so the
     * goal stays below that value.
     */
    public static final double TOP_SHARE = 0.92;
    /**
     * The feed-forward curvature in steer() is averaged over this many blocks per unit of speed
     * either side of the lookahead point, but never less than one block.
     */
    public static final double FF_WINDOW = 0.25;
    /**
     * Lean is the larger of |roll| and 0.7 times |pitch|; above this the goal drops to 1.25.
     */
    public static final double LEAN_WARN = 18.0;
    /**
     * Above this lean the goal drops to 0.
     */
    public static final double LEAN_STOP = 28.0;
    /**
     * Search reach used when placing an unplaced car; the pause message quotes the same 32 blocks,
     * so change both together.
     */
    public static final double JOIN_REACH = 32.0;
    public static final double JOIN_DY = 4.0;
    public static final double JOIN_SPEED = 5.0;
    /**
     * While joining, the car counts a tick as joined only under both this lateral offset and the
     * heading limit below; ten such ticks in a row make it RUNNING.
     */
    public static final double JOINED_LATERAL = 1.0;
    public static final double JOINED_DEGREES = 20.0;
    /**
     * Entering rejoin pursuit takes more than this lateral offset or the heading below; leaving it
     * needs under 1.25 blocks and 17.5 degrees, half of each, so the car does not flap between
     * modes.
     */
    public static final double REJOIN_LATERAL = 2.5;
    public static final double REJOIN_DEGREES = 35.0;
    /**
     * Outside joining, exceeding this offset or the heading below puts the car in LOST, where it
     * only slows to rest.
     */
    public static final double LOST_HARD = 16.0;
    public static final double LOST_DEGREES = 120.0;
    /**
     * Arrival needs the target within this distance either side and the speed under ARRIVE_SPEED
     * at the same time.
     */
    public static final double ARRIVE_DISTANCE = 0.3;
    public static final double ARRIVE_SPEED = 0.12;
    /**
     * A departing car becomes RUNNING once it is more than this far past where it departed.
     */
    public static final double DEPART_DISTANCE = 3.0;
    /**
     * Standoff kept behind the car ahead when TrafficGap caps the speed.
     */
    public static final double STANDOFF = 3.0;
    /**
     * Distance kept short of an obstacle; the hazard margin below does the same for hazards, the
     * unsurveyed edge and bends too tight to make.
     */
    public static final double OBSTACLE_MARGIN = 1.5;
    public static final double HAZARD_MARGIN = 1.0;
    /**
     * Stuck detection counts ticks under this speed while the previous tick pushed for a goal
     * above 0.6, and declares STUCK after STUCK_TICKS of them.
     */
    public static final double STUCK_SPEED = 0.15;
    public static final int STUCK_TICKS = 40;
    /**
     * Each unstick try lasts this many ticks; after TRIES rollovers past the first try the car
     * pauses.
     */
    public static final int TRY_TICKS = 60;
    public static final int TRIES = 3;
    /**
     * During a backing-off try the car reverses at REVERSE_SPEED until it has backed this far or
     * 30 ticks pass.
     */
    public static final double REVERSE_BLOCKS = 1.5;
    public static final double REVERSE_SPEED = 1.0;
    /**
     * Both the hazard and the blocked stop need this many consecutive clear ticks before resuming;
     * the counter is shared between them.
     */
    public static final int CLEAR_TICKS = 20;
    /**
     * The horn sounds on the TOOT_AFTER-th blocked tick and then every TOOT_EVERY ticks, so at 20,
     * 620, 1220 and so on.
     */
    public static final int TOOT_AFTER = 20;
    public static final int TOOT_EVERY = 600;
    /**
     * After a physics staff lets go, the car holds for this many ticks before joining again.
     */
    public static final int STAFF_SETTLE = 40;
    /**
     * A car still joining after this many ticks since entering JOINING goes to LOST.
     */
    public static final int JOIN_GIVE_UP_TICKS = 1200;
    public static final double SLOWING_LAMPS = 0.8;
    public static final double IMPOSSIBLE_CUT = 1.0;

    /// The brain's top-level situation.
    public enum State {
        /**
         * Ordinals matter: traceInto() writes state.ordinal() and byOrdinal() reads it back, so
         * reordering or inserting constants changes what recorded traces mean.
         */
        CALIBRATING("calibrating"),
        JOINING("joining"),
        RUNNING("running"),
        APPROACHING("approaching"),
        WAITING("waiting"),
        DEPARTING("departing"),
        BLOCKED("blocked"),
        STUCK("stuck"),
        LOST("lost"),
        PAUSED("paused"),
        MANUAL("manual"),
        RECORDING("recording"),
        FINISHED("finished"),
        NO_BUDGET("no_budget"),
        HAZARD("hazard");

        /**
         * Lower-case key for each state, kept beside the constant.
         */
        public final String key;

        State(String key) {
            this.key = key;
        }

        /** Is the car meant to be steering and speeding up in this state? */
        public boolean drives() {
            // decide() parks every state answering false here, and learn() skips plant learning in
            // them; HAZARD, BLOCKED and STUCK still count as driving because the car must hold or
            // act.
            return switch (this) {
                case CALIBRATING, JOINING, RUNNING, APPROACHING, WAITING, DEPARTING, BLOCKED,
                     STUCK, LOST, HAZARD -> true;
                default -> false;
            };
        }

        /// Whether the car's chunks should be kept loaded in this state: every driving state
        /// except lost.
        public boolean holdsChunks() {
            return switch (this) {
                case CALIBRATING, JOINING, RUNNING, APPROACHING, WAITING, DEPARTING, BLOCKED,
                     STUCK, HAZARD -> true;
                default -> false;
            };
        }

        /**
         * An out-of-range ordinal maps to PAUSED, so a bad stored value yields a parked car rather
         * than an exception.
         */
        public static State byOrdinal(int ordinal) {
            State[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : PAUSED;
        }
    }

    /**
     * Why the last command was chosen, written by the branch of drive(), goal() or the stop
     * handlers that produced it, and traced by ordinal.
     */
    public enum Mode {
        NONE("none"), CRUISE("cruise"), EASE("ease"), BUILD("build"), FOLLOW("follow"),
        APPROACH("approach"), STOPPING("stopping"), HOLD("hold"), REJOIN("rejoin"),
        HAZARD("hazard"), BLOCKED("blocked"), UNSTICK("unstick"), REVERSE("reverse"), LEAVE("leave");

        public final String key;

        Mode(String key) {
            this.key = key;
        }

        /**
         * Out-of-range ordinals map to NONE.
         */
        public static Mode byOrdinal(int ordinal) {
            Mode[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : NONE;
        }
    }

    /**
     * All readings for one tick. Distances ahead (obstacle, gapAhead, hazard, unknown) mean
     * nothing seen when not finite, since every user checks Double.isFinite first. kappaPerStick
     * must exceed 1e-6 for the car to steer or for impossible-bend checks to run.
     */
    public record Sensors(
            long tick, double x, double y, double z,
            double hx, double hz, double speed, double kappaPerStick, boolean skid,
            double obstacle, boolean obstaclePlayer, String obstacleWhat,
            double gapAhead, double speedAhead, boolean departOk,
            boolean staffHeld, boolean driverKeys, boolean calibrated,
            double appliedThrottle, boolean appliedBrake, double appliedSteer, double yawRate,
            double pitch, double roll, double appliedBrakeLevel, double wheelDrive,
            boolean obstacleBlock, double hazard, String hazardWhat,
            double unknown) {

        /**
         * Leaves unknown at positive infinity, so the unsurveyed-stretch cap in goal() never
         * applies for callers of this form.
         */
        public Sensors(long tick, double x, double y, double z,
                       double hx, double hz, double speed, double kappaPerStick, boolean skid,
                       double obstacle, boolean obstaclePlayer, String obstacleWhat,
                       double gapAhead, double speedAhead, boolean departOk,
                       boolean staffHeld, boolean driverKeys, boolean calibrated,
                       double appliedThrottle, boolean appliedBrake, double appliedSteer,
                       double yawRate, double pitch, double roll, double appliedBrakeLevel,
                       double wheelDrive, boolean obstacleBlock, double hazard, String hazardWhat) {
            this(tick, x, y, z, hx, hz, speed, kappaPerStick, skid, obstacle, obstaclePlayer, obstacleWhat,
                    gapAhead, speedAhead, departOk, staffHeld, driverKeys, calibrated,
                    appliedThrottle, appliedBrake, appliedSteer, yawRate, pitch, roll,
                    appliedBrakeLevel, wheelDrive, obstacleBlock, hazard, hazardWhat, Double.POSITIVE_INFINITY);
        }

        /** The short form: no pitch, roll, wheel or hazard readings, and the brake level
         *  taken from whether the brake is on. */
        public Sensors(long tick, double x, double y, double z,
                       double hx, double hz, double speed, double kappaPerStick, boolean skid,
                       double obstacle, boolean obstaclePlayer, String obstacleWhat,
                       double gapAhead, double speedAhead, boolean departOk,
                       boolean staffHeld, boolean driverKeys, boolean calibrated,
                       double appliedThrottle, boolean appliedBrake, double appliedSteer,
                       double yawRate) {
            // Pitch and roll of 0 give no lean and no grade, wheelDrive NaN makes diagnose() skip
            // its wheel tests, and an infinite hazard and unknown disable those caps.
            this(tick, x, y, z, hx, hz, speed, kappaPerStick, skid, obstacle, obstaclePlayer, obstacleWhat,
                    gapAhead, speedAhead, departOk, staffHeld, driverKeys, calibrated,
                    appliedThrottle, appliedBrake, appliedSteer, yawRate, 0.0, 0.0,
                    appliedBrake ? 1.0 : 0.0, Double.NaN, false, Double.POSITIVE_INFINITY, "", Double.POSITIVE_INFINITY);
        }

        /// The acceleration gravity gives the car along the slope it is on, `-11 * sin(pitch)`,
        /// or 0 when the pitch is unknown.
        public double grade() {
            // For example a pitch of 30 degrees gives -11 times 0.5, which is -5.5, and a NaN
            // pitch gives 0.
            return Double.isFinite(pitch) ? -11.0 * Math.sin(Math.toRadians(pitch)) : 0.0;
        }
    }

    /**
     * steer is clamped to -1..1 by steer(); indicate is -1, 0 or 1 from indicate(); drive is false
     * only in PARK among the commands built here.
     */
    public record Command(boolean drive, double throttle, double steer,
                          double brakeLevel, boolean horn, int indicate) {

        /**
         * PARK lets go of driving with full brake, while HOLD keeps driving with zero throttle and
         * full brake, so the car stays under control while standing.
         */
        public static final Command PARK = new Command(false, 0, 0, 1, false, 0);
        public static final Command HOLD = new Command(true, 0, 0, 1, false, 0);

        /// Takes the brake as fully on or off
        public Command(boolean drive, double throttle, double steer,
                       boolean brakeOn, boolean horn, int indicate) {
            // A true brakeOn becomes level 1.0 and false becomes 0.0.
            this(drive, throttle, steer, brakeOn ? 1.0 : 0.0, horn, indicate);
        }

        /// Whether any brake is applied
        public boolean brake() {
            return brakeLevel > 0;
        }
    }

    /// Meaningful things that happened this tick, for visuals and logs
    public record Event(Event.Kind kind, int nodeId, double value, String what) {
        /**
         * The value field depends on the kind: seconds for LAP, seconds blocked or 0 for CLEARED,
         * the lateral offset for LOST, the stop distance for HAZARD, the try count for TRY and
         * UNSTUCK, the overshoot for MISSED_STOP and the arrival miss for ARRIVED.
         */
        public enum Kind {
            JOINED, ARRIVED, DEPARTED, LAP, BLOCKED, CLEARED, STUCK, UNSTUCK, LOST, REJOINED,
            FINISHED, MANUAL, PAUSED, RESUMED, MISSED_STOP, CANNOT_JOIN, STAFF, HAZARD, TRY
        }
    }

    /**
     * A non-positive cruiseOverride and a null comfortOverride both fall back to the pathway's own
     * values.
     */
    public record Options(
            double cruiseOverride, @Nullable Comfort comfortOverride,
            boolean startOnAssign, boolean hornWhenBlocked) {

        public static final Options DEFAULT = new Options(0, null, true, true);

        public double cruise(Pathway pathway) {
            // An override is clamped to 1..40: 55 gives 40, 0.5 gives 1.0, and 0 gives the
            // pathway's cruise.
            return cruiseOverride > 0 ? Math.max(1.0, Math.min(40.0, cruiseOverride)) : pathway.cruise();
        }

        public Comfort comfort(Pathway pathway) {
            return comfortOverride != null ? comfortOverride : pathway.comfort();
        }
    }

    /**
     * Replaced only through setPathway(), which also rebuilds the plan and the stop arrays.
     */
    private Pathway pathway;
    private PathSpline sp = PathSpline.EMPTY;
    private SpeedPlan plan = SpeedPlan.EMPTY;
    /**
     * stopS and stopNode are parallel arrays: the distance along the line of each stop node and
     * its id, sorted by that distance so index order follows travel.
     */
    private double[] stopS = new double[0];
    private int[] stopNode = new int[0];
    private Options options = Options.DEFAULT;
    /**
     * Shared plant model, taught in learn() and consulted by the longitudinal controller, the goal
     * cap and skid steering.
     */
    private final PlantModel plant;

    /**
     * Starts PAUSED, so the car parks until start() or a restore puts it in a driving state.
     */
    private State state = State.PAUSED;
    private String reason = "";
    /**
     * The tick the current state began, stamped from lastTickHint by setState() and read by the
     * calibration and join timeouts.
     */
    private long stateSince;

    /**
     * Progress along the line; only meaningful while placed, and placed false makes the next
     * place() search the whole line.
     */
    private double s;
    private boolean placed;
    private double lateral;
    /**
     * Radians, wrapped, between the car's heading and the line's tangent heading at s.
     */
    private double headingError;
    /**
     * Index into stopS and stopNode, -1 for none.
     */
    private int nextStop = -1;
    /** The node this car was sent to, -1 for none */
    private int sendTo = -1;
    /**
     * Node id the car is waiting at, -1 when not waiting.
     */
    private int waitingAt = -1;
    private long waitingSince;

    /**
     * Value of s when the car last departed, used to leave DEPARTING and to find the stop whose
     * indicator settings apply.
     */
    private double departedFrom;
    /**
     * Forward distance travelled since the last lap mark; backward moves are not counted.
     */
    private double lapTravel;
    /**
     * Tick the current lap began, -1 until the car is first placed, so the first lap after
     * placement is timed.
     */
    private long lapStart = -1;
    private double lastLap = -1;
    private int laps;
    /**
     * The state to go back to when a hazard or blocked stop clears.
     */
    private State resumeTo = State.RUNNING;
    /**
     * Consecutive clear ticks, shared by hazard() and blocked(), and zeroed whenever either sees
     * something too close.
     */
    private int clearTicks;
    private int blockedTicks;
    private int stuckTicks;
    private int tries;
    private int tryTicks;
    private double tryFrom;
    private int joinedTicks;
    /**
     * -1 while no staff is involved; 0 while held, then counted up to STAFF_SETTLE after release.
     */
    private int staffTicks = -1;
    /**
     * When true, steer() pursues a point ahead on the line instead of tracking it, and goal()
     * applies the rejoin speed cap.
     */
    private boolean rejoining;
    /** Set when recalled to the start, so arriving there pauses instead of waiting. */
    private boolean recallToStart;

    // Longitudinal
    private final LongitudinalControl foot = new LongitudinalControl();
    /**
     * Updated every tick, before the decision, so steering and skid learning use the current yaw
     * rate.
     */
    private final HeadingTracker yaw = new HeadingTracker();
    /**
     * NaN until the first learned tick, so the first observation has a previous speed to pair
     * with.
     */
    private double lastSpeed = Double.NaN;
    /**
     * Last distance to the target; distanceTo() uses it to read a target just passed as negative,
     * so it is reset to infinity whenever the target changes.
     */
    private double lastToStop = Double.POSITIVE_INFINITY;
    /**
     * Latched by drive() once a stop needs the comfortable deceleration; cleared by setState() for
     * states other than APPROACHING and RUNNING, and by arrive, depart and target changes.
     */
    private boolean stopping;

    // What the last tick decided, kept for the telemetry
    private Mode mode = Mode.NONE;
    private String subject = "";
    /**
     * NaN on ticks where no goal speed was computed, for the trace.
     */
    private double lastGoal = Double.NaN;
    private LongitudinalControl.Out lastFoot = LongitudinalControl.Out.HOLD;
    private double lastKappa = Double.NaN;
    /// The line's own curvature at the steering lookahead point
    private double lastLineKappa = Double.NaN;
    private Command lastCommand = Command.PARK;
    private Sensors lastSensors;
    /**
     * Lateral offset subtracted from the tracking error in steer(), so unstick tries drive 0.6
     * blocks to one side or the other; zero otherwise.
     */
    private double tryOffset;

    // The previous tick's goal and foot, for the stuck check
    private double prevGoal = Double.NaN;
    private LongitudinalControl.Out prevFoot = LongitudinalControl.Out.HOLD;

    // What one tick did, read out once per tick
    private final List<Event> events = new ArrayList<>();

    /**
     * With no previous pathway, setPathway() only builds the line, the plan and the stop arrays
     * and returns before any re-projection.
     */
    public RouteRunner(Pathway pathway, PlantModel plant) {
        this.plant = plant;
        setPathway(pathway);
    }

    public Pathway pathway() {
        return pathway;
    }

    public PathSpline spline() {
        return sp;
    }

    /// The speed profile being ridden
    public SpeedPlan plan() {
        return plan;
    }

    public PlantModel plant() {
        return plant;
    }

    public Options options() {
        return options;
    }

    /**
     * The plan depends on cruise and comfort, so it is rebuilt; a null options falls back to the
     * defaults.
     */
    public void setOptions(Options options) {
        this.options = options == null ? Options.DEFAULT : options;
        rebuildPlan();
    }

    /**
     * Swaps the line under the car and tries to keep a placed car's position by projecting its old
     * world point onto the new line.
     */
    public void setPathway(Pathway pathway) {
        boolean fresh = this.pathway == null;
        // The old world point must be read before the line is replaced, because s means nothing on
        // the new line.
        double oldX = placed ? sp.x(s) : Double.NaN;
        double oldY = placed ? sp.y(s) : Double.NaN;
        double oldZ = placed ? sp.z(s) : Double.NaN;

        this.pathway = pathway;
        sp = PathSpline.of(pathway);
        rebuildPlan();
        impossibleKappa = -1;

        // Only nodes that the new line gives a position for become stops; ids travel through a
        // double array and are cast back.
        List<double[]> stops = new ArrayList<>();
        for (int i = 0; i < pathway.nodes().size() && i < sp.nodeCount(); i++)
            if (pathway.nodes().get(i).isStop())
                stops.add(new double[]{sp.nodeS(i), pathway.nodes().get(i).id()});
        // Sorting by distance along the line lets pickNextStop and advancePastTarget step through
        // stops in travel order.
        stops.sort((a, b) -> Double.compare(a[0], b[0]));
        stopS = new double[stops.size()];
        stopNode = new int[stops.size()];
        for (int i = 0; i < stops.size(); i++) {
            stopS[i] = stops.get(i)[0];
            stopNode[i] = (int) stops.get(i)[1];
        }

        // A fresh, unplaced or positionless car has nothing to carry over and will be placed by
        // the next place().
        if (fresh || !placed || !Double.isFinite(oldX))
            return;

        // The line changed under a placed car: find its old spot on the new line,
        // ignoring its heading
        PathProjection.Result now = PathProjection.global(sp, oldX, oldY, oldZ, 0, 0, 6, 4, 180);
        // Found: the car keeps going from its projected spot and the next stop is chosen again;
        // not found while driving past calibration: the car must join again.
        if (now.found()) {
            s = now.s();
            pickNextStop();
        } else if (state.drives() && state != State.CALIBRATING) {
            placed = false;
            setState(State.JOINING, "the line moved");
        }

        // A car waiting at a node the new pathway no longer has stops waiting and moves on as
        // DEPARTING.
        if (waitingAt >= 0 && pathway.node(waitingAt) == null) {
            waitingAt = -1;
            if (state == State.WAITING)
                setState(State.DEPARTING, "");
        }
    }

    /**
     * Nothing is built until a pathway exists. The cruise handed to the plan is scaled by
     * throttleShare, for example a cruise of 10 at a 50 percent throttle builds the plan for 5.
     */
    private void rebuildPlan() {
        if (pathway == null)
            return;
        plan = SpeedPlan.build(sp, pathway,
                options.cruise(pathway) * throttleShare, options.comfort(pathway), terrain);
    }

    /// The share of cruise this car is asked for, from 0.05 to 1
    private double throttleShare = 1.0;

    /**
     * Percent is clamped to 5..100: 3 gives 0.05 and 150 gives 1.0. An unchanged share returns
     * early to skip rebuilding the plan.
     */
    public void throttle(int percent) {
        double share = Math.max(0.05, Math.min(1.0, percent / 100.0));
        if (Math.abs(share - throttleShare) < 1e-9)
            return;
        throttleShare = share;
        rebuildPlan();
    }

    /// The grade and the friction underneath the line, for the speed plan, which is rebuilt.
    public void terrain(@Nullable SpeedPlan.Terrain terrain) {
        // null removes the terrain from the plan; the plan is rebuilt either way.
        this.terrain = terrain;
        rebuildPlan();
    }

    @Nullable
    private SpeedPlan.Terrain terrain;

    /**
     * Resets the controllers and counters and drops the placement, so the next tick searches the
     * whole line; join true skips calibration. stateSince is set explicitly because setState()
     * keeps the old stamp when the state does not change, which would shorten the calibration and
     * join timers.
     */
    public void start(long now, boolean join) {
        clock(now);
        placed = false;
        rejoining = false;
        stopping = false;
        foot.reset();
        yaw.reset();
        stuckTicks = 0;
        tries = 0;
        tryTicks = 0;
        joinedTicks = 0;
        staffTicks = -1;
        stateSince = now;
        setState(join ? State.JOINING : State.CALIBRATING, "");
        events.add(new Event(Event.Kind.RESUMED, -1, 0, ""));
    }

    /**
     * Returning on the same state and reason keeps a repeated pause from adding a PAUSED event
     * every tick; a null reason is stored as empty.
     */
    public void pause(String why) {
        if (state == State.PAUSED && reason.equals(why))
            return;
        setState(State.PAUSED, why == null ? "" : why);
        waitingAt = -1;
        events.add(new Event(Event.Kind.PAUSED, -1, 0, why == null ? "" : why));
    }

    /**
     * Like pause(), clears waitingAt and emits an event only on the first call.
     */
    public void manual() {
        if (state == State.MANUAL)
            return;
        setState(State.MANUAL, "");
        waitingAt = -1;
        events.add(new Event(Event.Kind.MANUAL, -1, 0, ""));
    }

    /**
     * Hold in a parked, non-driving state,
     * but without clearing waitingAt, sendTo, or nextStop
     */
    public void noBudget() {
        // No event and no cleared targets, so the car can pick up where it was once driving
        // resumes.
        if (state != State.NO_BUDGET)
            setState(State.NO_BUDGET, "");
    }

    /** Park while a recording is made, without pausing. */
    public void recording() {
        // Sets the state unconditionally, with no event and no cleared targets.
        setState(State.RECORDING, "");
    }

    /// Leave the stop this car waits at, or drop the stop it is heading for
    public void skipStop() {
        // A waiting car departs. Otherwise the stop index steps on: with three stops on a closed
        // line, index 2 becomes 0, while on an open line a step back to 0 becomes -1, and a single
        // stop always becomes -1.
        if (state == State.WAITING) {
            depart("skipped");
        } else if (nextStop >= 0) {
            nextStop = stopS.length > 1 ? (nextStop + 1) % stopS.length : -1;
            if (!sp.closed() && nextStop == 0)
                nextStop = -1;
            stopping = false;
            if (state == State.APPROACHING)
                setState(State.RUNNING, "");
        }
    }

    /// @param on whether this car's destinations are set from outside, so it picks no stops
    ///           of its own
    public void scheduled(boolean on) {
        // pickNextStop() leaves nextStop at -1 when scheduled, so a scheduled car's target comes
        // only from sendTo or the end of an open line.
        if (scheduled == on)
            return;
        scheduled = on;
        pickNextStop();
    }

    public boolean scheduled() {
        return scheduled;
    }

    /// @return the node this car was sent to, -1 for none
    public int sentTo() {
        return sendTo;
    }

    private boolean scheduled;

    /**
     * The stop offset only applies while the current target node equals offsetNode; depart and
     * handOver clear it.
     */
    private int offsetNode = -1;
    private double offsetDs;
    /**
     * NaN means no cap; capAt() sets both values.
     */
    private double capS = Double.NaN;
    private double capV;

    /**
     * Set by handOver(); drive() keeps the car in rejoin pursuit until it settles on the new line
     * or 80 ticks pass.
     */
    private boolean handingOver;
    private int handOverTicks;

    /**
     * setPathway() re-projects the car onto the adjacent line; the longitudinal state and stop
     * latch are dropped because the old target distance no longer applies.
     */
    public void handOver(Pathway adjacent) {
        setPathway(adjacent);
        stopping = false;
        foot.reset();
        lastToStop = Double.POSITIVE_INFINITY;
        offsetNode = -1;
        if (state == State.APPROACHING)
            setState(State.RUNNING, "");
        handingOver = true;
        handOverTicks = 0;
    }

    /// Cap the speed so the car reaches {@code s} at no more than {@code v}
    ///
    /// @param s where along this line the cap applies
    /// @param v how fast it can be going there, at least 1.25
    public void capAt(double s, double v) {
        // goal() applies the cap from 2 blocks behind to 80 ahead; speeds under 1.25 are raised to
        // 1.25.
        capS = s;
        capV = Math.max(1.25, v);
    }

    /// Move where this car stops at {@code node} by {@code ds} blocks along the line, within 6
    public void stopOffset(int node, double ds) {
        // The offset is clamped to ±6 blocks: 9 becomes 6. It moves the target only while this
        // node is the target.
        offsetNode = node;
        offsetDs = Math.max(-6.0, Math.min(6.0, ds));
    }

    /// Arrive at the target right where the car is, if it is running or approaching
    public void arriveNow(long tick) {
        // arrivedMiss is zeroed because the car is declared arrived without measuring its distance
        // to the target.
        if (state != State.APPROACHING && state != State.RUNNING)
            return;
        arrivedMiss = 0;
        arrive(tick);
    }

    /**
     * -1 when not redocking; otherwise the node being docked at again.
     */
    private int redockNode = -1;
    private double redockFrom;
    private double redockBack;
    /**
     * Largest kappaPerStick seen so far; it never drops, and impossible bends are judged against
     * its turning radius.
     */
    private double maxKappa;

    /// Back away from the stop this car waits at and dock there again
    ///
    /// @param back how far to back off, in blocks, 0.5 to 4
    public void redock(double back) {
        // Makes the same node the target through sendTo and switches to APPROACHING, so drive()
        // reverses until the car has backed redockBack blocks and then approaches the node
        // normally.
        if (state != State.WAITING || waitingAt < 0)
            return;
        redockNode = waitingAt;
        redockFrom = s;
        redockBack = Math.max(0.5, Math.min(4.0, back));
        sendTo = redockNode;
        waitingAt = -1;
        stopping = false;
        lastToStop = Double.POSITIVE_INFINITY;
        foot.reset();
        setState(State.APPROACHING, "backing off to dock again");
    }

    public boolean redocking() {
        return redockNode >= 0;
    }

    /// Send this car to a specific node, overriding the pathway's own stops
    public void sendTo(int nodeId) {
        // Clears recallToStart so reaching this node waits instead of pausing; a car waiting
        // somewhere else departs at once.
        sendTo = nodeId;
        recallToStart = false;
        pickNextStop();
        if (state == State.WAITING && waitingAt != nodeId)
            depart("sent on");
    }

    /// Recall this car to the first node of the pathway
    public void recall() {
        // An empty pathway leaves sendTo at -1. A waiting car departs; otherwise the new target
        // takes effect on the next tick.
        recallToStart = true;
        sendTo = pathway.nodes().isEmpty() ? -1 : pathway.nodes().get(0).id();
        if (state == State.WAITING)
            depart("recalled");
    }

    public State state() {
        return state;
    }

    public String reason() {
        return reason;
    }

    public long stateSince() {
        return stateSince;
    }

    /** How far along the line the car is. */
    public double progress() {
        return s;
    }

    public boolean placed() {
        return placed;
    }

    public double lateral() {
        return lateral;
    }

    /** How far the car points from the line, in degrees. */
    public double headingErrorDeg() {
        return Math.toDegrees(headingError);
    }

    public int waitingAt() {
        return waitingAt;
    }

    public long waitingSince() {
        return waitingSince;
    }

    /** Laps completed. */
    public int laps() {
        return laps;
    }

    /** The last lap in seconds, `-1` until one has been timed. */
    public double lastLapSeconds() {
        return lastLap;
    }

    /** Why the last command was chosen. */
    public Mode mode() {
        return mode;
    }

    /** What {@link #mode} is about, a station, a bend and so on, may be empty. */
    public String subject() {
        return subject;
    }

    /** The node this car is headed for right now, `-1` when there is no such node. */
    public int nextStopNode() {
        // sendTo is reported only while recalling or scheduled; otherwise the node of nextStop, or
        // -1 when that index is out of range.
        return sendTo >= 0 && (recallToStart || scheduled)
                ? sendTo : nextStop >= 0 && nextStop < stopNode.length ? stopNode[nextStop] : -1;
    }

    /** Seconds to what it is headed for if the plan is held, `-1` when there is no target. */
    public double eta() {
        // A closed line with no stops and no sendTo gives a NaN target, and an unplaced car has no
        // position; both read as -1.
        double t = nextTargetS();
        return Double.isNaN(t) || !placed ? -1 : plan.seconds(s, t);
    }

    /// One tick's events, read out, and cleared for the next
    public List<Event> drainEvents() {
        // The copy is handed out and the internal list cleared, so the caller owns the returned
        // list.
        List<Event> out = new ArrayList<>(events);
        events.clear();
        return out;
    }

    /// How fast the planned profile says the car should be going, where it is on it
    public double plannedSpeed() {
        return plan.at(s);
    }

    /// How fast the car is turning, from the heading tracker
    public double yawRate() {
        return yaw.rate();
    }

    /// The goal speed the longitudinal controller was given last tick, and its output
    public double goalSpeed() {
        return lastGoal;
    }

    LongitudinalControl.Out foot() {
        return lastFoot;
    }

    /// Whether the car is being slowed: braking, asked to decelerate harder than 0.8, or held
    public boolean slowing() {
        // Reads the controller output from the last tick; HOLD counts as slowing even at zero
        // brake.
        return lastFoot.brake() > 0 || lastFoot.aRef() < -0.8
                || lastFoot.mode() == LongitudinalControl.Mode.HOLD;
    }

    /**
     * One tick of the brain: learns from the sensors and returns the controls.
     */
    public Command tick(Sensors in) {
        return tick(in, true);
    }

    /// One tick without learning from the sensors; a stuck, lost or calibrating car just holds.
    public Command tickUnseen(Sensors in) {
        return tick(in, false);
    }

    /**
     * The clock goes first so state changes this tick carry this tick's stamp, and learn() runs
     * before lastSpeed is overwritten. The last goal and foot move into prev* before being
     * cleared, which is what stuck() reads. When not judging, a stuck, lost or calibrating car
     * holds instead of deciding.
     */
    private Command tick(Sensors in, boolean judge) {
        clock(in.tick());
        yaw.update(PathSpline.heading(in.hx(), in.hz()));
        if (judge)
            learn(in);

        lastSensors = in;
        prevGoal = lastGoal;
        prevFoot = lastFoot;
        lastGoal = Double.NaN;
        lastKappa = Double.NaN;
        lastFoot = LongitudinalControl.Out.HOLD;

        Command c = !judge && (state == State.STUCK || state == State.LOST
                || state == State.CALIBRATING)
                ? hold(Mode.HOLD, reason) : decide(in);
        lastCommand = c;
        return c;
    }

    /**
     * A driver's keys switch a driving car to MANUAL first, so the switch below then parks it on
     * the same tick.
     */
    private Command decide(Sensors in) {
        // The driver taking the wheel always wins
        if (in.driverKeys() && state.drives())
            manual();

        return switch (state) {
            // Not driving: park
            case PAUSED, MANUAL, RECORDING, FINISHED, NO_BUDGET -> {
                mode = Mode.NONE;
                foot.reset();
                yield Command.PARK;
            }

            default -> {
                // A line shorter than one block cannot be driven; the car pauses and parks.
                if (sp.isEmpty() || sp.length() < 1) {
                    pause("the pathway is empty");
                    yield Command.PARK;
                }

                // Hold while a physics staff holds the car; once it lets go, settle and
                // join the line again from wherever the car is
                if (in.staffHeld()) {
                    if (staffTicks < 0)
                        events.add(new Event(Event.Kind.STAFF, nodeHere(), 0, ""));
                    staffTicks = 0;
                    reason = "held by a physics staff";
                    yield hold(Mode.HOLD, "");
                }
                // After release, 39 more ticks hold; on the 40th tick the car is unplaced and set
                // to JOINING so it re-projects from wherever the staff left it.
                if (staffTicks >= 0) {
                    if (++staffTicks < STAFF_SETTLE)
                        yield hold(Mode.HOLD, "");
                    staffTicks = -1;
                    placed = false;
                    setState(State.JOINING, "");
                }

                // Wait for calibration, or 60 ticks, before joining
                if (state == State.CALIBRATING) {
                    // Leaves calibration when the sensors report calibrated or after 60 ticks in
                    // the state; this tick still returns a driving command with no throttle and no
                    // brake.
                    if (in.calibrated() || in.tick() - stateSince > 60)
                        setState(State.JOINING, "");
                    mode = Mode.NONE;
                    yield new Command(true, 0, 0, 0, false, 0);
                }

                // place() only fails after pausing the car, so this yields PARK in practice.
                if (!place(in))
                    yield state.drives() ? hold(Mode.HOLD, "") : Command.PARK;

                yield drive(in);
            }
        };
    }

    /// Find where the car is on the line, and count laps
    /// @return false when the car could not be placed on the line
    private boolean place(Sensors in) {
        // An unplaced car is searched for over the whole line, within JOIN_REACH and JOIN_DY,
        // requiring a heading within 90 degrees of the line.
        if (!placed) {
            PathProjection.Result r = PathProjection.global(sp, in.x(), in.y(), in.z(),
                    in.hx(), in.hz(), JOIN_REACH, JOIN_DY, 90.0);
            if (!r.found()) {
                // Tell a car facing the wrong way from one too far off the line
                String why = PathProjection.global(sp, in.x(), in.y(), in.z(), 0, 0,
                        JOIN_REACH, JOIN_DY, 180).found()
                        ? "turn me to face the route"
                        : "too far from the route: bring me within 32 blocks";
                events.add(new Event(Event.Kind.CANNOT_JOIN, -1, 0, why));
                pause(why);
                return false;
            }
            // Placing restarts the join count and the lap distance and picks the nearest stop
            // ahead.
            s = r.s();
            placed = true;
            joinedTicks = 0;
            lapTravel = 0;
            if (state != State.JOINING)
                setState(State.JOINING, "");
            pickNextStop();
        }

        // Search only around the last position, so the car never jumps to another part of the line
        double speed = Math.max(0, in.speed());
        double prevS = s;
        PathProjection.Result r = PathProjection.window(sp, in.x(), in.y(), in.z(), s,
                3.0, 6.0 + speed * 0.5);
        // No match keeps the last s and the car stays placed, so a tick of bad readings does not
        // send it back to joining.
        if (!r.found())
            return true;

        // On a closed line the signed delta keeps crossing the seam a small step instead of nearly
        // a whole length.
        double moved = sp.closed() ? sp.signedDelta(prevS, r.s()) : r.s() - prevS;
        s = r.s();
        lateral = r.lateral();

        double[] tan = sp.tangent(s);
        headingError = PathSpline.wrapAngle(PathSpline.heading(in.hx(), in.hz())
                - PathSpline.heading(tan[0], tan[1]));
        if (moved > 0)
            lapTravel += moved;

        // For example with length 200 and lapTravel 203 a lap is counted and 3 carried over; lap
        // time is ticks divided by 20, and the next lap starts this tick.
        if (sp.closed() && lapTravel >= sp.length()) {
            lapTravel -= sp.length();
            if (lapStart >= 0) {
                lastLap = (in.tick() - lapStart) / 20.0;
                laps++;
                events.add(new Event(Event.Kind.LAP, -1, lastLap, ""));
            }
            lapStart = in.tick();
        }
        if (lapStart < 0)
            lapStart = in.tick();
        return true;
    }

    /**
     * Steering, the longitudinal controller and the events of a placed car.
     * @return The command for this tick
     */
    private Command drive(Sensors in) {
        // Ordered steps; each early return both sets the mode and decides the command, so moving a
        // check changes which situation wins.
        double v = in.speed();
        double lat = Math.abs(lateral);
        double head = Math.abs(headingError);
        Comfort comfort = options.comfort(pathway);

        // Too far off the line, or facing too far away from it
        if (state != State.JOINING && state != State.LOST
                && (lat > LOST_HARD || head > Math.toRadians(LOST_DEGREES))) {
            setState(State.LOST, String.format(Locale.ROOT, "%.0f blocks off the line", lat));
            events.add(new Event(Event.Kind.LOST, nodeHere(), lat, ""));
        }
        if (state == State.LOST)
            return slowToRest(in, comfort, Mode.HOLD, "");

        // Rejoining steers by pursuit toward the line instead of tracking it
        boolean wasRejoining = rejoining;
        // During a handover the car pursues the new line until its heading is within 4 degrees and
        // its offset under 0.3, or for 80 ticks, then falls back to the normal rejoin thresholds.
        if (handingOver) {
            if ((head < Math.toRadians(4.0) && lat < 0.3) || ++handOverTicks > 80) {
                handingOver = false;
                rejoining = lat > REJOIN_LATERAL || head > Math.toRadians(REJOIN_DEGREES);
            } else
                rejoining = true; // pursue the new line until settled on it
        } else {
            // Hysteresis between REJOIN thresholds and the tighter leave thresholds; while
            // joining, the JOINED thresholds decide instead, and a REJOINED event is only reported
            // outside joining.
            if (!rejoining && (lat > REJOIN_LATERAL || head > Math.toRadians(REJOIN_DEGREES)))
                rejoining = true;
            else if (rejoining && lat < 1.25 && head < Math.toRadians(17.5))
                rejoining = false;
            if (state == State.JOINING)
                rejoining = lat > JOINED_LATERAL || head > Math.toRadians(JOINED_DEGREES);
            if (wasRejoining && !rejoining && state != State.JOINING)
                events.add(new Event(Event.Kind.REJOINED, nodeHere(), 0, ""));
        }

        // Joined once it has stayed close to the line for 10 ticks
        if (state == State.JOINING) {
            if (lat < JOINED_LATERAL && head < Math.toRadians(JOINED_DEGREES))
                joinedTicks++;
            else
                joinedTicks = 0;
            if (joinedTicks >= 10) {
                setState(State.RUNNING, "");
                events.add(new Event(Event.Kind.JOINED, nodeHere(), 0, ""));
            } else if (in.tick() - stateSince > JOIN_GIVE_UP_TICKS) {
                setState(State.LOST, "could not reach the route");
                events.add(new Event(Event.Kind.LOST, nodeHere(), lat, reason));
                return slowToRest(in, comfort, Mode.HOLD, "");
            }
        }

        // Wait until departing is allowed
        if (state == State.WAITING) {
            // A waiting car holds until departOk; when it is given, depart() runs and the car
            // carries on driving in the same tick.
            if (!in.departOk())
                return hold(Mode.HOLD, labelOf(waitingAt));
            depart("");
        }
        // The upper bound of half a length keeps a reading near a whole length, as just behind the
        // departure point on a closed line, from counting as having left.
        double sinceDepart = sp.ahead(departedFrom, s);
        if (state == State.DEPARTING && sinceDepart > DEPART_DISTANCE && sinceDepart < sp.length() * 0.5) {
            setState(State.RUNNING, "");
            pickNextStop();
        }

        // Back off from the stop before docking again
        if (redockNode >= 0) {
            double backed = sp.closed() ? sp.signedDelta(s, redockFrom) : redockFrom - s;
            if (backed < redockBack && state == State.APPROACHING) {
                mode = Mode.REVERSE;
                subject = labelOf(redockNode);
                lastFoot = foot.reverse(v, REVERSE_SPEED, plant);
                return command(lastFoot, 0, false);
            }
            redockNode = -1;
            foot.reset();
        }

        // Distance to the target, skipping a target overshot by more than 1.5 blocks
        double target = state == State.DEPARTING ? Double.NaN : nextTargetS();
        double toStop = Double.POSITIVE_INFINITY;
        if (!Double.isNaN(target)) {
            toStop = distanceTo(target);
            // A target more than 1.5 blocks behind is given up: a MISSED_STOP event, the next
            // target chosen and its distance measured instead.
            if (toStop < -1.5) {
                events.add(new Event(Event.Kind.MISSED_STOP, targetNode(), -toStop, ""));
                advancePastTarget();
                stopping = false;
                lastToStop = Double.POSITIVE_INFINITY;
                double next = nextTargetS();
                toStop = Double.isNaN(next) ? Double.POSITIVE_INFINITY : distanceTo(next);
            }
            lastToStop = toStop;

            // APPROACHING begins within max(8, 3v+4) blocks: 10 blocks at 2 blocks a second, 19 at
            // 5.
            if (state == State.RUNNING && toStop < Math.max(8.0, v * 3.0 + 4.0))
                setState(State.APPROACHING, "");
        } else
            lastToStop = Double.POSITIVE_INFINITY;

        // Hazards and obstacles are checked before arrival so something in the way wins over
        // docking.
        Command hz = hazard(in, comfort, v);
        if (hz != null)
            return hz;

        Command blocked = blocked(in, comfort, v);
        if (blocked != null)
            return blocked;

        // Arrived: close enough to the target and nearly at rest
        if (Double.isFinite(toStop) && (state == State.APPROACHING || state == State.RUNNING) && Math.abs(toStop) <= ARRIVE_DISTANCE && Math.abs(v) < ARRIVE_SPEED) {
            arrivedMiss = -toStop;
            arrive(in.tick());
            return hold(Mode.HOLD, labelOf(waitingAt));
        }

        // Stuck is checked after arrival, so a car at rest at its stop is not taken as stuck.
        Command stuck = stuck(in, comfort, v);
        if (stuck != null)
            return stuck;

        double steer = steer(in, v, comfort);

        // Once stopping needs the comfortable deceleration, keep stopping until at rest
        if (Double.isFinite(toStop) && (state == State.APPROACHING || state == State.RUNNING)) {
            // Deceleration needed to stop in time, v²/(2·toStop): at 6 blocks a second 12 blocks
            // out it is 1.5, which latches stopping when comfort.decel is 1.2 since 1.2 × 1.2 =
            // 1.44.
            double forStop = v > 0 ? (v * v) / (2 * Math.max(0.05, toStop)) : 0;
            if (stopping || (toStop < 1.2 && v < 2.0) || forStop >= comfort.decel * DECEL_MARGIN) {
                stopping = true;
                // At the target and nearly still, full brake is held; the arrival check then fires
                // once speed is under ARRIVE_SPEED.
                if (toStop <= 0.05 && Math.abs(v) < 0.3) {
                    lastFoot = foot.hold();
                    mode = Mode.STOPPING;
                    subject = labelOf(targetNode());
                    return new Command(true, 0, steer, 1.0, false, indicate());
                }
                lastFoot = foot.stopWithin(Math.max(0, v), Math.max(0, toStop),
                        comfort.decel * DECEL_MARGIN, plant, in.grade());
                lastGoal = 0;
                mode = Mode.STOPPING;
                subject = labelOf(targetNode());
                return command(lastFoot, steer, false);
            }
        }

        // The goal is the lowest of what the plan, the stops and everything else ask for
        double goal = goal(in, comfort, v, toStop);

        // Slow down, or stop, when the car leans too far
        double lean = Math.max(Math.abs(in.roll()), Math.abs(in.pitch()) * 0.7);
        if (Double.isFinite(lean) && lean > LEAN_WARN) {
            goal = Math.min(goal, lean > LEAN_STOP ? 0.0 : 1.25);
            mode = Mode.EASE;
            subject = String.format(Locale.ROOT, "a %.0f degree lean", lean);
        }

        lastGoal = goal;
        // The controller may use the margined comfort rates while chasing the goal speed.
        lastFoot = foot.drive(v, goal, comfort.accel * ACCEL_MARGIN,
                comfort.decel * DECEL_MARGIN, comfort.jerk, plant, in.grade());
        return command(lastFoot, steer, false);
    }

    /**
     * What speed the controller should be going on this tick.
     *
     * @param toStop `+inf` if there is no target, else blocks the target is away
     */
    private double goal(Sensors in, Comfort comfort, double v, double toStop) {
        // Scans the plan from s over v·(SPEED_LEAD + decel/(2·jerk)) + 0.5 blocks for its lowest
        // speed; at v=10, decel 2 and jerk 4 that is 10·0.4 + 0.5 = 4.5 blocks. Every later cap
        // can only lower it, and the mode label follows the last cap that did.
        double lookAhead = Math.max(0, v) * (SPEED_LEAD + comfort.decel / (2 * comfort.jerk)) + 0.5;
        double planV = Double.POSITIVE_INFINITY;
        int planNode = -1;
        for (double d = 0; d <= lookAhead + 1e-9; d += sp.step()) {
            double at = s + d;
            if (!sp.closed() && at > sp.length())
                break;
            double p = plan.at(at);
            if (p < planV) {
                planV = p;
                planNode = plan.indexAt(at);
            }
        }
        // No sample was read, for example at the open end, so the speed at s is used.
        if (!Double.isFinite(planV))
            planV = plan.at(s);

        // A speed cap set ahead, reached at the comfortable deceleration
        boolean atJunction = false;
        // The cap holds from 2 blocks behind to 80 ahead, rising with distance at comfort.decel:
        // capV 2, decel 1 and 10 blocks away give sqrt(4 + 20), about 4.9.
        if (Double.isFinite(capS)) {
            double d = sp.closed() ? sp.signedDelta(s, capS) : capS - s;
            if (d > -2.0 && d < 80.0) {
                double forCap = Math.sqrt(capV * capV + 2 * comfort.decel * Math.max(0, d));
                if (forCap < planV) {
                    planV = forCap;
                    atJunction = true;
                }
            }
        }

        Mode mode = Mode.CRUISE;
        String subject = "";
        double cruise = options.cruise(pathway) * throttleShare;
        // Labels why the plan is under cruise: BUILD when the car is in the same plan source as
        // the minimum, past its sample and the plan rises ahead; EASE otherwise.
        if (planNode >= 0 && planV < cruise - 0.05 && plan.cause(planNode) != SpeedPlan.Cause.CRUISE) {
            // Speeding up after what the plan slowed for, or easing off for what is ahead
            int here = plan.indexAt(s);
            boolean building = here >= 0 && plan.source(here) == plan.source(planNode)
                    && plan.at(s + lookAhead) > plan.at(s) + 0.02
                    && sp.signedDelta(sp.sampleS(plan.source(planNode)), s) > 0;
            mode = building ? Mode.BUILD : Mode.EASE;
            subject = describe(plan.cause(planNode), plan.source(planNode));
        }

        if (atJunction) {
            mode = Mode.EASE;
            subject = "the junction ahead";
        }

        // Until the plant model has learned, stay well under the plan
        double followNow = plant.learned() ? Math.min(planV, TOP_SHARE * plant.k()) : Math.min(planV, Math.max(1.25, planV * 0.70));

        // A positive distance to the target caps the speed at what can still stop there with the
        // comfort deceleration and jerk.
        if (Double.isFinite(toStop) && toStop > 0) {
            double forStop = LongitudinalControl.stopSpeed(toStop, comfort.decel, comfort.jerk);
            if (forStop < followNow) {
                followNow = forStop;
                mode = Mode.APPROACH;
                subject = labelOf(targetNode());
            }
        }

        // Departing keeps the speed between 1.25 and 3, raising a lower cap to 1.25; later
        // traffic, obstacle and hazard caps can still lower it.
        if (state == State.DEPARTING) {
            followNow = Math.max(Math.min(followNow, 3.0), 1.25);
            mode = Mode.LEAVE;
            subject = "";
        }
        // The caps below use strict less-than, so on a tie the label already chosen stays.
        if (Double.isFinite(in.gapAhead())) {
            double forTraffic = TrafficGap.speedCap(in.gapAhead(), STANDOFF, comfort.decel, in.speedAhead());
            if (forTraffic < followNow) {
                followNow = forTraffic;
                mode = Mode.FOLLOW;
                subject = "";
            }
        }
        if (Double.isFinite(in.obstacle())) {
            double forObstacle = LongitudinalControl.stopSpeed(in.obstacle() - OBSTACLE_MARGIN, comfort.decel, comfort.jerk);
            if (forObstacle < followNow) {
                followNow = forObstacle;
                mode = Mode.BLOCKED;
                subject = in.obstacleWhat() == null ? "" : in.obstacleWhat();
            }
        }
        if (Double.isFinite(in.hazard())) {
            double forHazard = LongitudinalControl.stopSpeed(in.hazard() - HAZARD_MARGIN,
                    comfort.decel, comfort.jerk);
            if (forHazard < followNow) {
                followNow = forHazard;
                mode = Mode.HAZARD;
                subject = in.hazardWhat() == null ? "" : in.hazardWhat();
            }
        }
        if (Double.isFinite(in.unknown())) {
            double forEdge = LongitudinalControl.stopSpeed(in.unknown() - HAZARD_MARGIN,
                    comfort.decel, comfort.jerk);
            if (forEdge < followNow) {
                followNow = forEdge;
                mode = Mode.EASE;
                subject = "the stretch ahead, not surveyed yet";
            }
        }

        // While rejoining, keep the pursuit curve within the lateral comfort, and never let
        // the cap rise again until the car is back on the line
        if (rejoining || state == State.JOINING) {
            double kappa = Math.abs(lastRejoinKappa);
            double byLateral = kappa > 1e-3 ? Math.sqrt(comfort.lateral / kappa) : 5.0;
            double forRejoin = Math.max(1.25, Math.min(5.0, byLateral));
            rejoinCap = Math.min(rejoinCap, forRejoin);
            if (rejoinCap < followNow) {
                followNow = rejoinCap;
                mode = Mode.REJOIN;
                subject = "";
            }
        } else
            rejoinCap = Double.POSITIVE_INFINITY;

        this.mode = mode;
        this.subject = subject;
        // Never negative; mode and subject are published only here, after all caps are applied.
        return Math.max(0, followNow);
    }

    /// Name the corner or stop the plan was obeying, with a route label if there is one
    private String describe(SpeedPlan.Cause cause, int sample) {
        // Negative samples are clamped to 0, and a node index outside the pathway gives an empty
        // label.
        int node = sp.nearestNode(sp.sampleS(Math.max(0, sample)));
        String label = node >= 0 && node < pathway.nodes().size()
                ? pathway.label(pathway.nodes().get(node).id()) : "";
        return switch (cause) {
            case BEND -> "the bend at " + label;
            case LIMIT -> "the limit at " + label;
            case GRADE -> "the slope at " + label;
            case STOP -> "the stop at " + label;
            case END -> "the end of the line";
            case SURFACE -> "the slippery ground at " + label;
            case BUMP -> "the bump at " + label;
            case LEAN -> "the lean at " + label;
            case CRUISE -> "";
        };
    }

    /**
     * Stop for a hazard, a bend too tight to make or a blocking obstacle once it is within
     * stopping distance, and stay stopped until it has been clear for {@link #CLEAR_TICKS}.
     * @return The command, or null when there is nothing to stop for
     */
    @Nullable
    private Command hazard(Sensors in, Comfort comfort, double v) {
        // The nearest of the things to stop short of
        double stopDistance = Double.POSITIVE_INFINITY;
        // Takes the nearest of a hazard, a bend too tight to make and a blocking obstacle, each
        // less its margin; the last nearer one also supplies the name.
        String name = "";
        if (Double.isFinite(in.hazard())) {
            stopDistance = in.hazard() - HAZARD_MARGIN;
            name = in.hazardWhat();
        }
        double[] bend = impossibleBendAhead(in, v, comfort);
        if (bend != null && bend[0] - HAZARD_MARGIN < stopDistance) {
            stopDistance = bend[0] - HAZARD_MARGIN;
            name = String.format(Locale.ROOT, "the bend at %s, tighter than it can turn (radius %.1f, its own %.1f)",
                    pathway.label(pathway.nodes().get(Math.max(0, sp.nearestNode(bend[1]))).id()),
                    bend[2], bend[3]);
        }
        if (in.obstacleBlock() && Double.isFinite(in.obstacle())
                && in.obstacle() - OBSTACLE_MARGIN < stopDistance) {
            stopDistance = in.obstacle() - OBSTACLE_MARGIN;
            name = in.obstacleWhat();
        }
        // Too close means inside the stopping distance plus 0.75, or under 0.5 outright: at v=4,
        // decel 2 and jerk 4 stopping takes 4 + 1.6 = 5.6 blocks, so under 6.35.
        boolean tooClose = Double.isFinite(stopDistance)
                && (stopDistance < stopDistance(v, comfort) + 0.75
                || stopDistance < 0.5);

        if (tooClose) {
            clearTicks = 0;
            if (state != State.HAZARD) {
                // Entering from STUCK or BLOCKED resumes to RUNNING afterwards, so the car does
                // not fall back into those states when the hazard clears.
                resumeTo = state != State.STUCK && state != State.BLOCKED ? state : State.RUNNING;
                setState(State.HAZARD, name == null ? "" : name);
                events.add(new Event(Event.Kind.HAZARD, nodeHere(), stopDistance, reason));
            } else if (name != null && !name.isEmpty())
                reason = name;
        }
        if (state != State.HAZARD)
            return null;
        // Clearing needs CLEAR_TICKS consecutive ticks with nothing too close, then the remembered
        // state resumes and the rest of drive() runs this tick.
        if (!tooClose && ++clearTicks >= CLEAR_TICKS) {
            events.add(new Event(Event.Kind.CLEARED, nodeHere(), 0, ""));
            setState(resumeTo, "");
            return null;
        }
        double steer = steer(in, v, comfort);
        mode = Mode.HAZARD;
        subject = reason;
        // Nothing left ahead, almost there or nearly still: hold on full brake while waiting to
        // clear; otherwise stop within the distance with no deceleration limit.
        if (!Double.isFinite(stopDistance) || stopDistance <= 0.05 || Math.abs(v) < 0.05) {
            lastFoot = foot.hold();
            return new Command(true, 0, steer, 1, false, 0);
        }
        lastFoot = foot.stopWithin(Math.max(0, v), stopDistance, Double.POSITIVE_INFINITY, plant, in.grade());
        return command(lastFoot, steer, false);
    }

    /// Which plan samples bend tighter than the car can turn, with their radii, marked again
    /// when the car's turning limit changes by more than 5%
    private boolean[] impossible = new boolean[0];
    private double impossibleKappa = -1;
    private double[] impossibleRadius = new double[0];

    /**
     * The nearest bend too tight to make, within stopping distance plus 12 blocks, at least 24.
     *
     * @return {@code {distance ahead, where, the radius the line asks for, the radius it
     *         can turn}}, or null
     */
    @Nullable
    private double[] impossibleBendAhead(Sensors in, double v, Comfort comfort) {
        // No check while skidding or without a usable steering ratio.
        if (in.skid() || !(in.kappaPerStick() > 1e-6))
            return null;
        maxKappa = Math.max(maxKappa, in.kappaPerStick());
        // Re-marks when maxKappa has moved more than 5 percent from the value last marked or the
        // sample count changed; the initial -1 makes the first call always mark.
        if (Math.abs(maxKappa - impossibleKappa) > impossibleKappa * 0.05
                || impossible.length != sp.sampleCount()) {
            impossibleKappa = maxKappa;
            markImpossible(1.0 / maxKappa);
        }
        // Looks at least 24 blocks ahead, or the stopping distance plus 12, in half-block steps,
        // returning the first impossible sample found.
        double reach = Math.max(24.0, stopDistance(Math.max(0, v), comfort) + 12.0);
        for (double d = 0; d <= reach; d += 0.5) {
            double at = s + d;
            if (!sp.closed() && at > sp.length())
                break;
            int i = plan.indexAt(at);
            if (i >= 0 && i < impossible.length && impossible[i])
                return new double[]{d, at, impossibleRadius[i], 1.0 / maxKappa};
        }
        return null;
    }

    private void markImpossible(double turn) {
        TightBends.Result r = TightBends.of(pathway, sp, turn);
        impossible = r.impossible();
        impossibleRadius = r.radius();
    }

    /// Stop for an obstacle that does not block the way for good, wait until it has been
    /// gone for {@link #CLEAR_TICKS}, and sound the horn now and then while waiting
    /// @return The command, or null when nothing is in the way
    @Nullable
    private Command blocked(Sensors in, Comfort comfort, double v) {
        // Only obstacles that do not block the way for good are handled here; blocking ones go
        // through hazard(). Too close is inside stopping distance plus 0.5, or under 0.5.
        double margin = OBSTACLE_MARGIN;
        double stopDistance = Double.POSITIVE_INFINITY;
        boolean tooClose = false;
        if (Double.isFinite(in.obstacle()) && !in.obstacleBlock()) {
            stopDistance = in.obstacle() - margin;
            tooClose = stopDistance < stopDistance(v, comfort) + 0.5
                    || stopDistance < 0.5;
        }

        if (tooClose) {
            clearTicks = 0;
            // Entering from STUCK or HAZARD resumes to RUNNING afterwards; blockedTicks restarts
            // only on entry.
            if (state != State.BLOCKED) {
                resumeTo = state != State.STUCK && state != State.HAZARD ? state : State.RUNNING;
                setState(State.BLOCKED, in.obstacleWhat() == null ? "" : in.obstacleWhat());
                events.add(new Event(Event.Kind.BLOCKED, nodeHere(), 0, reason));
                blockedTicks = 0;
            }
        }
        if (state != State.BLOCKED)
            return null;

        // blockedTicks counts every tick in BLOCKED; the CLEARED event reports it as seconds,
        // ticks divided by 20.
        blockedTicks++;
        if (!tooClose) {
            if (++clearTicks >= CLEAR_TICKS) {
                events.add(new Event(Event.Kind.CLEARED, nodeHere(), blockedTicks / 20.0, ""));
                setState(resumeTo, "");
                return null;
            }
        } else if (in.obstacleWhat() != null && !in.obstacleWhat().isEmpty())
            reason = in.obstacleWhat();

        // The horn sounds only while still too close, on tick 20 and every 600 after.
        boolean horn = options.hornWhenBlocked() && tooClose
                && blockedTicks >= TOOT_AFTER
                && (blockedTicks - TOOT_AFTER) % TOOT_EVERY == 0;
        double steer = steer(in, v, comfort);
        mode = Mode.BLOCKED;
        subject = reason;
        if (!Double.isFinite(stopDistance) || stopDistance <= 0.05 || Math.abs(v) < 0.05) {
            lastFoot = foot.hold();
            return new Command(true, 0, steer, 1, horn, 0);
        }
        // Stop as hard as needed for a player, otherwise at most twice the stopping rate
        double decel = in.obstaclePlayer()
                ? Double.POSITIVE_INFINITY
                : comfort.decel * DECEL_MARGIN * 2.0;
        lastFoot = foot.stopWithin(Math.max(0, v), Math.max(0, stopDistance), decel, plant, in.grade());
        return command(lastFoot, steer, horn);
    }

    /// Notice a car that is driven but does not move, and try to free it: full throttle first,
    /// then backing off and driving on with the steering offset to alternate sides
    /// @return The command, or null when the car is not stuck
    @Nullable
    private Command stuck(Sensors in, Comfort comfort, double v) {
        // Pushing means the previous tick asked for more than 0.6 and the controller was driving.
        // Speeds between 0.15 and 0.6 while pushing neither add nor reset the count, so creeping
        // does not clear it.
        if (state != State.STUCK) {
            boolean pushing = prevGoal > 0.6
                    && prevFoot.mode() == LongitudinalControl.Mode.DRIVE;
            if (pushing && Math.abs(v) < STUCK_SPEED)
                stuckTicks++;
            else if (!pushing || Math.abs(v) > 0.6)
                stuckTicks = 0;
            if (stuckTicks < STUCK_TICKS)
                return null;
            String why = diagnose(in, v);
            stuckWhy = why;
            // Entering STUCK starts the first try at full throttle, counted from this position.
            setState(State.STUCK, why + " at " + pathway.label(nodeIdAt(s)));
            events.add(new Event(Event.Kind.STUCK, nodeHere(), 0, why));
            tries = 0;
            tryTicks = 0;
            tryFrom = s;
        }

        // Moving forward again, outside a backing-off phase, means it is free
        boolean backingOff = tries > 0 && tryTicks < 30
                && (sp.closed() ? sp.signedDelta(s, tryFrom) : tryFrom - s) < REVERSE_BLOCKS;
        if (!backingOff && v > 0.8 && tryTicks > 10) {
            stuckTicks = 0;
            tryOffset = 0;
            setState(State.RUNNING, "");
            events.add(new Event(Event.Kind.UNSTUCK, nodeHere(), tries, ""));
            return null;
        }

        // Every TRY_TICKS a new try begins from the current position; after the third, the next
        // rollover pauses the car, about 240 ticks after STUCK.
        if (++tryTicks > TRY_TICKS) {
            tries++;
            tryTicks = 0;
            tryFrom = s;
            if (tries > TRIES) {
                pause("stuck at " + pathway.label(nodeIdAt(s)) + ": " + stuckWhy
                        + "; tried more drive and backing off twice");
                tryOffset = 0;
                return Command.PARK;
            }
            events.add(new Event(Event.Kind.TRY, nodeHere(), tries, ""));
        }

        mode = Mode.UNSTICK;
        subject = reason;
        double steer = steer(in, v, comfort);
        switch (tries) {
            case 0 -> {
                // First try: full throttle
                lastFoot = new LongitudinalControl.Out(1, 0, 0, 0, 0, LongitudinalControl.Mode.DRIVE);
                return new Command(true, 1, steer, 0, false, 0);
            }
            default -> {
                // Later tries: offset to one side or the other, back off, then drive on
                tryOffset = tries % 2 == 1 ? 0.6 : -0.6;
                double backed = sp.closed() ? sp.signedDelta(s, tryFrom) : tryFrom - s;
                if (backed < REVERSE_BLOCKS && tryTicks < 30) {
                    mode = Mode.REVERSE;
                    lastFoot = foot.reverse(v, REVERSE_SPEED, plant);
                    return command(lastFoot, 0, false);
                }
                lastFoot = new LongitudinalControl.Out(0.8, 0, 0, 0, 0, LongitudinalControl.Mode.DRIVE);
                return new Command(true, 0.8, steer, 0, false, 0);
            }
        }
    }

    /// @return Why the car is stuck: rolling back, wheels spinning, wheels still, or caught
    private String diagnose(Sensors in, double v) {
        // Checked in order: rolling backwards first, then the wheel reading, which is skipped when
        // NaN.
        if (v < -0.1)
            return "the slope is too steep";
        if (Double.isFinite(in.wheelDrive()) && in.wheelDrive() > 0.25)
            return "its wheels turn but it does not move";
        if (Double.isFinite(in.wheelDrive()) && in.wheelDrive() < 0.05)
            return "its wheels are not turning";
        return "caught on something";
    }

    private String stuckWhy = "";

    /// @param v blocks a second
    /// @return how far the car travels while stopping from this speed: the braking distance
    ///         plus the distance covered while the braking builds up
    private static double stopDistance(double v, Comfort comfort) {
        // At v=4, decel 2 and jerk 4: 16/4 + 4·(0.25 + 0.15) = 5.6 blocks. Negative speeds count
        // as 0.
        v = Math.max(0, v);
        return v * v / (2 * comfort.decel)
                + v * (comfort.decel / (2 * comfort.jerk) + SPEED_LEAD);
    }

    /**
     * Under 0.1 blocks a second the car holds on full brake; otherwise it aims for 0 at the
     * unmargined comfort rates and steers straight.
     */
    private Command slowToRest(Sensors in, Comfort comfort, Mode mode, String subject) {
        double v = in.speed();
        this.mode = mode;
        this.subject = subject;
        if (Math.abs(v) < 0.1) {
            lastFoot = foot.hold();
            return Command.HOLD;
        }
        lastGoal = 0;
        lastFoot = foot.drive(v, 0, comfort.accel, comfort.decel, comfort.jerk, plant, in.grade());
        return command(lastFoot, 0, false);
    }

    /// Hold the car where it is
    private Command hold(Mode mode, String subject) {
        this.mode = mode;
        this.subject = subject;
        lastFoot = foot.hold();
        return Command.HOLD;
    }

    /**
     * The indicator comes from indicate(), which is nonzero only while departing.
     */
    private Command command(LongitudinalControl.Out foot, double steer, boolean horn) {
        return new Command(true, foot.throttle(), steer, foot.brake(), horn, indicate());
    }

    /**
     * Minimum rejoin speed cap seen since rejoining began; infinite when not rejoining.
     */
    private double rejoinCap = Double.POSITIVE_INFINITY;
    private double arrivedMiss;
    private long lastTickHint;

    /**
     * Pursuit curvature from the latest steer() call, 0 while tracking; steer() runs before goal()
     * in drive(), so the rejoin cap uses this tick's value.
     */
    private double lastRejoinKappa;

    /**
     * Predicts where the car will be after look = 0.15·v blocks, bending at yaw rate divided by
     * speed, and steers from there. For v=10 and rate 0.2 that gives a look of 1.5 and an angle of
     * 0.03, so 1.4998 along and 0.0225 across; tiny angles use the straight-line approximation to
     * avoid dividing by a near-zero rate.
     */
    private double steer(Sensors in, double v, Comfort comfort) {
        if (in.skid())
            return skidSteer(in, v);
        double head = Math.max(0, v);
        double look = head * 0.15;

        // Predict where the car will be after the lead time, turning at its current yaw rate,
        // and steer from there
        double rate = yaw.rate();
        double turnRate = head > 0.5 && Double.isFinite(rate) ? rate / head : 0;
        double angle = turnRate * look;
        double along = Math.abs(angle) < 1e-4 ? look : Math.sin(angle) / turnRate;
        double across = Math.abs(angle) < 1e-4 ? 0.5 * turnRate * look * look : (1 - Math.cos(angle)) / turnRate;

        // (-hz, hx) is perpendicular to the heading; it carries the sideways part of the
        // prediction and rotates the heading by the predicted angle.
        double frontX = -in.hz();
        double frontY = in.hx();

        double posX = in.x() + in.hx() * along + frontX * across;
        double posZ = in.z() + in.hz() * along + frontY * across;
        double hx = in.hx() * Math.cos(angle) + frontX * Math.sin(angle);
        double hz = in.hz() * Math.cos(angle) + frontY * Math.sin(angle);

        double kappa;
        if (rejoining || state == State.JOINING) {
            // Off the line: pursue a point on it further ahead the further off the car is
            double pursuit = Math.max(5.0, Math.min(16.0, 2.0 * Math.abs(lateral) + 3.0 + 0.5 * head));
            double ahead = s + look + pursuit;
            if (!sp.closed())
                ahead = Math.min(ahead, sp.length());
            double tx = sp.x(ahead), tz = sp.z(ahead);
            if (!sp.closed() && sp.length() - (s + look) < pursuit) {
                double[] tan = sp.tangent(sp.length());
                double extra = pursuit - (sp.length() - (s + look));
                tx += tan[0] * extra;
                tz += tan[1] * extra;
            }
            kappa = PurePursuit.curvature(posX, posZ, hx, hz, tx, tz);
            lastRejoinKappa = kappa;
        } else {
            // On the line: track it from the predicted position, with the line's own curvature
            // as feed-forward
            double at = s + look;
            double[] tan = sp.tangent(at);
            // Signed cross-track offset at the lookahead point, with the unstick offset subtracted
            // so the car aims to one side during tries.
            double offset = (posX - sp.x(at)) * -tan[1] + (posZ - sp.z(at)) * tan[0] - tryOffset;
            double headingOff = PathSpline.wrapAngle(PathSpline.heading(hx, hz) - PathSpline.heading(tan[0], tan[1]));
            double lineKappa = lineCurvature(at, Math.max(1.0, FF_WINDOW * head));
            lastLineKappa = lineKappa;
            kappa = LateralControl.curvature(lineKappa, offset, headingOff, head);
            lastRejoinKappa = 0;
        }

        lastKappa = kappa;
        // Without a usable steering ratio the stick stays centred; otherwise curvature divided by
        // kappaPerStick, clamped to ±1.
        if (!(in.kappaPerStick() > 1e-6))
            return 0;
        return clamp(kappa / in.kappaPerStick(), -1, 1);
    }

    /// Steering while skidding: pure pursuit of a point ahead on the line
    /// @param v blocks a second
    private double skidSteer(Sensors in, double v) {
        // Like steer() but with double the lead, a pursuit distance of 2 + 0.65·v clamped to
        // 3..12, and the learned skid gain turning curvature times speed into stick, falling back
        // to a gain of 1.
        double head = Math.max(0, v);
        double look = head * 0.3;
        double rate = yaw.rate();
        double turnRate = head > 0.5 && Double.isFinite(rate) ? rate / head : 0;
        double angle = turnRate * look;
        double along = Math.abs(angle) < 1e-4 ? look : Math.sin(angle) / turnRate;
        double across = Math.abs(angle) < 1e-4 ? 0.5 * turnRate * look * look : (1 - Math.cos(angle)) / turnRate;

        double posX = in.x() + in.hx() * along + -in.hz() * across;
        double posZ = in.z() + in.hz() * along + in.hx() * across;
        double hx = in.hx() * Math.cos(angle) + -in.hz() * Math.sin(angle);
        double hz = in.hz() * Math.cos(angle) + in.hx() * Math.sin(angle);

        double pursuit = Math.max(3.0, Math.min(12.0, 2.0 + 0.65 * head));
        double ahead = s + look + pursuit;
        if (!sp.closed())
            ahead = Math.min(ahead, sp.length());
        double tx = sp.x(ahead), tz = sp.z(ahead);
        if (!sp.closed() && sp.length() - (s + look) < pursuit) {
            double[] tan = sp.tangent(sp.length());
            double extra = pursuit - (sp.length() - (s + look));
            tx += tan[0] * extra;
            tz += tan[1] * extra;
        }
        double kappa = PurePursuit.curvature(posX, posZ, hx, hz, tx, tz);
        lastKappa = kappa;
        lastRejoinKappa = rejoining || state == State.JOINING ? kappa : 0;
        // The learned skid gain turns curvature times speed into stick
        double gain = plant.skidGain() > 0 ? plant.skidGain() : 1.0;
        return clamp(kappa * Math.max(head, 1.0) / gain, -1, 1);
    }

    /// The line's curvature averaged within half a block of a point
    private double lineCurvature(double at) {
        return lineCurvature(at, 0.5);
    }

    /// The line's curvature averaged within {@code reach} of a point, skipping what lies
    /// beyond the ends of an open line
    private double lineCurvature(double at, double reach) {
        // Averages curvature samples at the line's step spacing; on an open line points outside
        // 0..length are skipped, and if none remain the result is 0.
        double sum = 0;
        int n = 0;
        for (double d = -reach; d <= reach + 1e-9; d += sp.step()) {
            double t = at + d;
            if (!sp.closed() && (t < 0 || t > sp.length()))
                continue;
            sum += sp.curvatureAt(t);
            n++;
        }
        return n == 0 ? 0 : sum / n;
    }

    /// Teach the plant model from what the car did
    private void learn(Sensors in) {
        // The first call and non-driving states only record the speed. tickUnseen() skips this
        // entirely, so the next learned tick pairs its speed with the last one seen.
        double v = in.speed();
        if (!Double.isFinite(lastSpeed) || !state.drives()) {
            lastSpeed = v;
            return;
        }
        plant.observe(in.appliedThrottle(), lastSpeed, v, in.appliedBrakeLevel(),
                in.appliedSteer(), in.grade());
        if (in.skid())
            plant.observeSkid(in.appliedSteer(), yaw.rate(), v);
        lastSpeed = v;
    }

    //////////////////////////// Arrive ////////////////////////////

    private void arrive(long now) {
        // Order matters: a recall home pauses first, then the end of an open line without a stop
        // finishes unless scheduled, and only otherwise does the car wait. sendTo is cleared when
        // this was its node.
        int node = targetNode();
        stopping = false;
        foot.hold();

        boolean end = !sp.closed() && isEnd(node);
        boolean home = recallToStart && node == sendTo;
        if (sendTo == node)
            sendTo = -1;

        if (home) {
            recallToStart = false;
            waitingAt = -1;
            events.add(new Event(Event.Kind.ARRIVED, node, 0, "recalled"));
            pause("recalled to the start");
            return;
        }
        if (end && !hasStop(node) && !scheduled) {
            setState(State.FINISHED, "");
            events.add(new Event(Event.Kind.FINISHED, node, 0, ""));
            return;
        }

        waitingAt = node;
        waitingSince = now;
        setState(State.WAITING, "");
        events.add(new Event(Event.Kind.ARRIVED, node, arrivedMiss, ""));
    }

    //////////////////////////// Depart ////////////////////////////

    private void depart(String why) {
        // Clears waiting, the stop offset and redocking first, and records departedFrom for the
        // DEPARTING exit and the indicator. Departing from the last node of an open line finishes
        // instead.
        int node = waitingAt;
        waitingAt = -1;
        offsetNode = -1;
        redockNode = -1;
        departedFrom = s;
        stopping = false;
        lastToStop = Double.POSITIVE_INFINITY;
        foot.reset();

        if (!sp.closed() && isEnd(node)) {
            setState(State.FINISHED, "");
            events.add(new Event(Event.Kind.FINISHED, node, 0, ""));
            return;
        }
        setState(State.DEPARTING, "");
        advancePastTarget();
        events.add(new Event(Event.Kind.DEPARTED, node, 0, why == null ? "" : why));
    }

    //////////////////////////// Targets ////////////////////////////

    /**
     * How far ahead the target is; on a closed line a target just passed reads negative
     * rather than a lap away.
     */
    private double distanceTo(double target) {
        // On a closed line a target almost a whole lap ahead, while the previous reading was under
        // 3, reads as just passed: length 100 and 99 ahead give -1.
        if (!sp.closed())
            return target - s;
        double d = sp.ahead(s, target);
        if (d > sp.length() - 3.0 && lastToStop < 3.0)
            return d - sp.length();
        return d;
    }

    /**
     * A stop offset moves the target along the line, wrapping on a closed line and clamped to
     * 0..length on an open one.
     */
    private double nextTargetS() {
        double base = baseTargetS();
        if (!Double.isNaN(base) && offsetNode >= 0 && targetNode() == offsetNode)
            return sp.closed() ? sp.wrap(base + offsetDs)
                    : Math.max(0, Math.min(sp.length(), base + offsetDs));
        return base;
    }

    /**
     * sendTo wins; a sendTo the pathway or line lacks is dropped. Then the next stop; with
     * neither, an open line targets its end and a closed line has no target (NaN).
     */
    private double baseTargetS() {
        if (sendTo >= 0) {
            int nodeIndex = pathway.indexOf(sendTo);
            if (nodeIndex >= 0 && nodeIndex < sp.nodeCount())
                return sp.nodeS(nodeIndex);
            sendTo = -1;
        }
        if (nextStop >= 0 && nextStop < stopS.length)
            return stopS[nextStop];
        return sp.closed() ? Double.NaN : sp.length();
    }

    /**
     * Same order as baseTargetS, falling back to the last node id, which matches the end-of-line
     * target on an open line.
     */
    private int targetNode() {
        if (sendTo >= 0)
            return sendTo;
        if (nextStop >= 0 && nextStop < stopNode.length)
            return stopNode[nextStop];
        return pathway.nodes().isEmpty() ? -1
                : pathway.nodes().get(pathway.nodes().size() - 1).id();
    }

    /**
     * A sendTo target is simply dropped; a stop index steps on, wrapping to 0 only on a closed
     * line, else -1.
     */
    private void advancePastTarget() {
        if (sendTo >= 0)
            sendTo = -1;
        else if (nextStop >= 0)
            nextStop = nextStop + 1 < stopS.length ? nextStop + 1
                    : sp.closed() && stopS.length > 0 ? 0 : -1;
    }

    /**
     * Chooses the nearest stop ahead of s. On a closed line a stop up to 0.3 behind reads as
     * slightly negative and stays eligible, and a departing car skips stops within 3 blocks so it
     * does not choose the one it left.
     */
    private void pickNextStop() {
        nextStop = -1;
        if (stopS.length == 0)
            return;
        // Scheduled cars are told where to go
        if (scheduled)
            return;

        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < stopS.length; i++) {
            double d = sp.closed() ? sp.ahead(s, stopS[i]) : stopS[i] - s;
            if (d < -0.3)
                continue; // already passed
            if (sp.closed() && d > sp.length() - 0.3)
                d -= sp.length();
            if (state == State.DEPARTING && d < 3.0)
                continue;
            if (d < best) {
                best = d;
                nextStop = i;
            }
        }
        // On a closed line, fall back to the first stop
        if (nextStop < 0 && sp.closed())
            nextStop = 0;
    }

    /**
     * The end is the last node in pathway order.
     */
    private boolean isEnd(int nodeId) {
        return !pathway.nodes().isEmpty()
                && pathway.nodes().get(pathway.nodes().size() - 1).id() == nodeId;
    }

    private boolean hasStop(int nodeId) {
        PathNode n = pathway.node(nodeId);
        return n != null && n.isStop();
    }

    private String labelOf(int nodeId) {
        return nodeId < 0 || pathway.node(nodeId) == null ? "" : pathway.label(nodeId);
    }

    /**
     * Finds the stop within 1 block of departedFrom, the last match winning, and signals only if
     * that stop asks for it. The sign follows the summed curvature over the next 12 blocks in
     * 1-block steps; a sum under 0.05 in size gives 0.
     */
    private int indicate() {
        if (state != State.DEPARTING)
            return 0;
        // The stop it departed from
        PathNode node = null;
        for (int i = 0; i < stopNode.length; i++)
            if (Math.abs(sp.signedDelta(stopS[i], departedFrom)) < 1.0)
                node = pathway.node(stopNode[i]);
        if (node == null || node.stop() == null || !node.stop().indicate())
            return 0;
        double sum = 0;
        for (double d = 0; d < 12.0; d += 1.0)
            sum += sp.curvatureAt(s + d);
        return Math.abs(sum) < 0.05 ? 0 : sum > 0 ? 1 : -1;
    }

    /**
     * The segment index at a position is used as a node index; out of range gives -1.
     */
    private int nodeIdAt(double at) {
        int segment = sp.segmentAt(at);
        return segment < 0 || segment >= pathway.nodes().size() ? -1
                : pathway.nodes().get(segment).id();
    }

    private int nodeHere() {
        return nodeIdAt(s);
    }

    /**
     * stateSince changes only on a real change, so re-entering the same state keeps its timer;
     * leaving running or approaching always drops the stop latch.
     */
    private void setState(State next, String why) {
        if (next != state)
            stateSince = lastTickHint;
        state = next;
        reason = why == null ? "" : why;
        if (next != State.APPROACHING && next != State.RUNNING)
            stopping = false;
    }

    /** The tick that state changes are stamped with. */
    public void clock(long tick) {
        lastTickHint = tick;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /**
     * Write this tick's internals into the trace.
     */
    public void traceInto(RouteTrace trace) {
        // State and mode go out as ordinals; plan speed and line curvature are written only when
        // placed, since s is meaningless otherwise.
        trace.put(RouteTrace.Ch.STATE, state.ordinal());
        trace.put(RouteTrace.Ch.MODE, mode.ordinal());
        trace.put(RouteTrace.Ch.S, s);
        trace.put(RouteTrace.Ch.LATERAL, lateral);
        trace.put(RouteTrace.Ch.HEADING, Math.toDegrees(headingError));
        trace.put(RouteTrace.Ch.YAW, yaw.rate());
        if (placed) {
            trace.put(RouteTrace.Ch.PLAN, plan.at(s));
            trace.put(RouteTrace.Ch.PATH_KAPPA, lineCurvature(s));
        }
        trace.put(RouteTrace.Ch.TARGET, lastGoal);
        trace.put(RouteTrace.Ch.TARGET_ACCEL, lastFoot.aRef());
        trace.put(RouteTrace.Ch.CMD_THROTTLE, lastCommand.throttle());
        trace.put(RouteTrace.Ch.CMD_BRAKE, lastCommand.brakeLevel());
        trace.put(RouteTrace.Ch.CMD_STEER, lastCommand.steer());
        trace.put(RouteTrace.Ch.KAPPA, lastKappa);
        Sensors in = lastSensors;
        if (in != null) {
            // 327 stands for nothing seen
            trace.put(RouteTrace.Ch.OBSTACLE,
                    Double.isFinite(in.obstacle()) ? in.obstacle() : 327.0);
            trace.put(RouteTrace.Ch.GAP, Double.isFinite(in.gapAhead()) ? in.gapAhead() : 327.0);
            trace.put(RouteTrace.Ch.PITCH, in.pitch());
            trace.put(RouteTrace.Ch.ROLL, in.roll());
            trace.put(RouteTrace.Ch.YAW_RAW, in.yawRate());
        }
    }

    /// What is persisted about the car's run
    ///
    /// @param s progress along the line
    /// @param nextStop index of the next stop, -1 for none
    /// @param waitingAt the node it waits at, `-1` if none
    /// @param sendTo the node it was sent to, `-1` if none
    /// @param lastLap -1 until a lap has been timed
    public record Saved(State state, String reason, double s, int nextStop, int waitingAt,
                        long waitingSince, int sendTo, boolean recallToStart,
                        int laps, double lastLap) {
    }

    /**
     * Only the fields a restore needs to put the car back on its route; the counters go in
     * travel().
     */
    public Saved save() {
        return new Saved(state, reason, s, nextStop, waitingAt, waitingSince, sendTo,
                recallToStart, laps, lastLap);
    }

    /// The counters of a run in progress, persisted so a restored car carries on where it was
    public record Travel(State resumeTo, long stateSince, double lapTravel, long lapStart,
                         double departedFrom, double lastToStop, int joinedTicks,
                         int blockedTicks, int clearTicks, int stuckTicks, int tries,
                         int tryTicks, double tryFrom, double tryOffset, String stuckWhy) {
    }

    /**
     * The counters of a run in progress, the companion of save().
     */
    public Travel travel() {
        return new Travel(resumeTo, stateSince, lapTravel, lapStart, departedFrom, lastToStop,
                joinedTicks, blockedTicks, clearTicks, stuckTicks, tries, tryTicks, tryFrom,
                tryOffset, stuckWhy);
    }

    /// Point `nextStop` at the stop for this node, or pick the next stop if it is not one
    public void restoreTarget(int node) {
        // An unknown node falls back to choosing the nearest stop ahead.
        for (int i = 0; i < stopNode.length; i++)
            if (stopNode[i] == node) {
                nextStop = i;
                return;
            }
        pickNextStop();
    }

    /// Restore a car placed on the line in the state it was saved in, with its run counters
    /// when they were kept. A waiting car whose node is gone runs on instead.
    ///
    /// @param saved The part read back, nothing is done when `null`
    /// @param travel The counters, or `null` when they were not kept
    public void restoreTravel(Saved saved, @Nullable Travel travel, long tick) {
        // Runs restore() first, then places the car at the saved s and sets the saved state
        // directly, so a driving car keeps its state instead of joining. A waiting car whose node
        // is gone runs on instead.
        if (saved == null)
            return;
        restore(saved, tick);
        placed = true;
        nextStop = saved.nextStop();
        waitingAt = saved.waitingAt();
        waitingSince = saved.waitingSince();
        setState(saved.state(), saved.reason());
        if (saved.state() == State.WAITING && (waitingAt < 0 || pathway.node(waitingAt) == null)) {
            waitingAt = -1;
            setState(State.RUNNING, "");
            pickNextStop();
        }

        // With counters, the saved stateSince overrides the stamp setState() gave; without them, a
        // non-waiting car lacking a stop chooses one.
        if (travel != null) {
            resumeTo = travel.resumeTo();
            stateSince = travel.stateSince();
            lapTravel = travel.lapTravel();
            lapStart = travel.lapStart();
            departedFrom = travel.departedFrom();
            lastToStop = travel.lastToStop();
            joinedTicks = travel.joinedTicks();
            blockedTicks = travel.blockedTicks();
            clearTicks = travel.clearTicks();
            stuckTicks = travel.stuckTicks();
            tries = travel.tries();
            tryTicks = travel.tryTicks();
            tryFrom = travel.tryFrom();
            tryOffset = travel.tryOffset();
            stuckWhy = travel.stuckWhy();
        } else if (saved.state() != State.WAITING && nextStop < 0) {
            pickNextStop();
        }
        foot.reset();
    }

    /// Restore what was saved; a driving car joins the line again, a waiting one keeps waiting
    ///
    /// @param now the current tick
    public void restore(Saved saved, long now) {
        // The car is left unplaced, so place() re-projects it, unless it was waiting at a node
        // that still exists. Driving states restart as JOINING, and other states return as saved
        // with their reason; clock() first stamps any change with now.
        if (saved == null)
            return;
        laps = saved.laps();
        lastLap = saved.lastLap();
        sendTo = saved.sendTo();
        recallToStart = saved.recallToStart();
        s = sp.wrap(saved.s());
        placed = false;

        State want = saved.state();
        clock(now);
        if (want == State.WAITING && saved.waitingAt() >= 0
                && pathway.node(saved.waitingAt()) != null) {
            placed = true;
            waitingAt = saved.waitingAt();
            waitingSince = saved.waitingSince();
            nextStop = saved.nextStop();
            setState(State.WAITING, "");
        } else if (want.drives())
            setState(State.JOINING, "");
        else
            setState(want, saved.reason());
    }
}
