/*
 * Runs a ship's autopilot one server tick at a time: tick() takes a Sense, the helm Keys and an
 * optional Go to target, and returns a Command of body-axis force budgets, balloon gas targets and
 * pilot notes. Each tick it first learns from the difference between this Sense and the last one,
 * using the forces reported through applied(), and feeds the vertical observer, cruise law and
 * heading law it owns. It then settles the mode: keys take the helm, releasing them hands the ship
 * to the leave mode, and a ship resting on the ground long enough is Moored. Mode, commanded
 * altitude, anchor spot, engine spool and several tick counters carry over between calls, so
 * tick() must be called once per tick in order. restore() clears the initialised flag, so the
 * restored observer state is applied on the next tick, once a mass is known.
 */
package com.alsator.vccmk4.air.core;

import com.alsator.vcu.core.Axis6;

import java.util.ArrayList;
import java.util.List;

/**
 * The Aerial brain: the autopilot, one mode at a time, with no world lookups of its own.
 *
 * It is handed a Sense and the helm keys each tick and returns a Command: per-axis force budgets in the
 * ship's own axes, gas targets for the balloons that hold altitude, and the notes the pilot should see.
 * Helm flies from the keys; with the keys up the leave mode decides between Anchor, Keep course and Go to,
 * and a ship resting on the ground is Moored.
 */
public final class AerialPilot {

    /**
     * Per-second rates such as climb, trim and the learned accelerations are multiplied or divided
     * by this, so 20 ticks make one second.
     */
    public static final double DT = 1.0 / 20.0;            // server tick
    /**
     * ground() counts up to this and no further, so at 20 ticks a ship must sit still on its keel
     * for a full second before it counts as landed.
     */
    public static final int LAND_TICKS = 20;               // ticks on the keel before MOORED is declared
    public static final double LAND_HEIGHT = 0.6;          // keel height that reads as resting on the ground
    public static final double LAND_SPEED = 0.2;           // vertical speed that reads as resting
    /** Keel height above which the ship counts as airborne for learning. */
    public static final double AIRBORNE = 1.0;
    /** The lift a ship taking the helm from the ground is given above where it rests. */
    public static final double TAKEOFF_HOP = 3.0;
    /**
     * Added only in ANCHOR when the ship has neither along-nose nor side thrust to pull toward the
     * spot.
     */
    public static final String NO_ANCHOR_ENGINE =
            "No engine to hold the spot: the ship holds its height and heading and drifts with the wind.";
    /** How far the helm's commanded altitude may run ahead of the ship. */
    public static final double TARGET_LEAD = 16.0;
    /** Within this of a Go to target it becomes an anchor at that spot. */
    public static final double ARRIVE = 8.0;
    /** A rudder-only ship moving away from its Go to target anchors within this distance instead. */
    static final double CAPTURE = 24.0;
    /** Ticks after the physics staff lets go before anything is learned again. */
    static final int STAFF_SETTLE = 40;
    /** Below this speed an anchor may be dropped where the ship is. */
    public static final double ANCHOR_SPEED = 0.3;
    /** The speed a Go to drives at when no speed order is set. */
    public static final double GO_TO_SPEED = 4.0;
    /** Top speed reported when the cruise model has none. */
    public static final double DEFAULT_TOP_SPEED = 8.0;
    /** Room kept below the world's top. */
    public static final double WORLD_TOP_MARGIN = 48.0;
    /** Engine spool change per tick toward the telegraph position. */
    public static final double SPOOL_PER_TICK = 0.05;
    /** Trim change per second while the trim key is held. */
    public static final double TRIM_RATE = 0.5;
    /** Share of the ship's weight a vertical prop or thruster must reach to be used for altitude. */
    static final double FAST_BAND_SHARE = 0.05;

    /**
     * Shown when the ship has no altitude-law balloon and carries levitite, but no vertical prop
     * or thruster clears the FAST_BAND_SHARE bar in either direction.
     */
    public static final String LEVITITE_STILL =
            "Levitite floats the ship and nothing aboard pushes it up or down: add a prop or thruster that does, or a balloon.";
    /**
     * Shown when levitite carries at least 95% of the weight, nothing usable pushes down, and the
     * flown altitude lies more than one block below the ship.
     */
    public static final String LEVITITE_NO_DOWN =
            "Levitite holds the whole ship and nothing aboard pushes it down: add a prop or thruster that pushes down.";

    /** Along-nose thrust below this share of the side thrust means the engines push across the nose. */
    static final double ACROSS_SHARE = 0.10;
    /** Airspeed astern past which the ship counts as going astern. */
    static final double ASTERN_FLOW = 0.5;
    /** Airspeed above which the ship no longer counts as going astern. */
    static final double ASTERN_CLEAR = -0.2;
    /** Airspeed a rudder needs to steer. */
    static final double RUDDER_WAY = 1.0;
    /** Bound on the forward acceleration assumed when predicting airspeed. */
    static final double AHEAD_ACCEL = 2.0;
    /** Margin under the terrain speed cap before the telegraph gives way to the cruise law. */
    static final double GUARD_BAND = 1.0;
    /** Height below the target that lets weighing off begin. */
    static final double WEIGH_CLIMB = 0.5;
    /** Rise that counts as the ship moving while weighing off. */
    static final double WEIGH_STILL = 0.05;
    /** Ticks held down before weighing off takes the load. */
    static final int WEIGH_TICKS = 10;
    /** Share by which the lift must already exceed the load before weighing off. */
    static final double WEIGH_GATE = 0.015;
    /** Share of the load kept back when weighing off. */
    static final double WEIGH_MARGIN = 0.02;

    /**
     * Shared and mutable: leave mode, feel, trim and altitude cap are read here every tick and
     * written by the setters and by restore. The constructor ensures it is never null.
     */
    private final AerialSetup setup;

    // -- Samples -----------------------------------------------------------------------------

    /** The Mode constants are stored by ordinal. */
    public enum Mode {
        /**
         * State keeps the ordinal, so a new constant must go at the end or saved stations would
         * come back in a different mode.
         */
        OFF("Off"),
        HELM("Helm"),
        ANCHOR("Anchor"),
        KEEP_COURSE("Keep course"),
        GO_TO("Go to"),
        MOORED("Moored");

        public final String label;

        Mode(String label) {
            this.label = label;
        }

        /**
         * OFF and MOORED are not flying; for them tick() returns an idle command with every force
         * and gas target zero.
         */
        public boolean flying() {
            return this == HELM || this == ANCHOR || this == KEEP_COURSE || this == GO_TO;
        }

        /**
         * An ordinal outside the table, for example -1 or 7, falls back to OFF rather than
         * throwing.
         */
        public static Mode byOrdinal(int ordinal) {
            Mode[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : OFF;
        }
    }

    /** The thrust envelope the ship has available, per direction. */
    public record Thrust(double maxForward, double maxReverse, double f0, double fade, double maxSide,
                         double maxUp, double maxDown, double maxYaw) {
        /**
         * Every direction at zero: a ship with no engines. The thrust-based notes and the fast
         * vertical band then stay off.
         */
        public static final Thrust NONE = new Thrust(0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** Everything the brain can see, with air velocities split into the ship's own axes. */
    public record Sense(
            double y, double vy,
            double x, double z,                 // world position (ANCHOR's hold target)
            double vx, double vz,               // world velocity
            double airForward, double airSide,  // ship-frame velocity through the air
            double heading, double yawRate,     // degrees, deg/s
            double mass, double g,
            double yawInertia,
            PressureModel air, double pressure,
            List<AltitudeLaw.Cell> cells,
            double passiveLift,                 // lift not under the altitude law's control
            double keelHeight,                  // height under the keel (NaN = nothing below)
            double worldTop,
            Thrust thrust) {

        /**
         * Magnitude of the ship-frame air velocity: airForward 3 and airSide 4 give 5.
         */
        public double airspeed() { return Math.hypot(airForward, airSide); }
    }

    /**
     * What the helm keys drive: {@code throttle} moves the telegraph, {@code steer} turns the ship,
     * {@code lift} climbs and sinks the commanded altitude, {@code slide} pushes the ship sideways and
     * {@code trim} slews the burner trim.
     */
    public record Keys(boolean piloted, double throttle, double steer, double lift, double slide, boolean boost,
                       double trim) {

        /**
         * Not piloted, so passing it (or null) to tick() while at the helm hands the ship to the
         * leave mode.
         */
        public static final Keys NONE = new Keys(false, 0, 0, 0, 0, false, 0);

        /**
         * Leaves trim at 0, so the burner trim is not slewed.
         */
        public Keys(boolean piloted, double throttle, double steer, double lift, double slide, boolean boost) {
            this(piloted, throttle, steer, lift, slide, boost, 0);
        }
    }

    /**
     * One tick's orders. {@code gasTargets[i]} is cell i's gas target. {@code wrench} is a per-axis force
     * budget in the ship's body axes, indexed by {@link Axis6#index()}; {@code care} marks the axes this
     * Aerial drives.
     */
    public record Command(
            Mode mode, boolean handsOff,
            double[] gasTargets,
            double[] wrench,
            double[] care,
            double targetAltitude, double targetSpeed, double targetHeading,
            double ceiling, double liftUse, boolean liftShort,
            List<String> notes,
            double order,
            double engine,
            boolean braking,
            double turn,
            /** 1 going ahead, -1 going astern. */
            double flow,
            /** Weighing off took up extra lift this tick. */
            boolean weighing) {
    }

    /** Everything the brain saves and restores. */
    public record State(
            int mode, int leave, int feel, double telegraph, double targetAltitude,
            double heading, double speedOrder, double anchorX, double anchorZ, double[] vertical,
            double drag, double turnDrag) {
    }

    // -- Running state -----------------------------------------------------------------------

    private Mode mode = Mode.OFF;

    /**
     * Owned here and fed by learn(); the getters hand out these same instances, so any outside
     * change to them carries into the next tick.
     */
    private final Telegraph telegraph = new Telegraph();
    private final HeadingLaw heading = new HeadingLaw();
    private final CruiseLaw cruise = new CruiseLaw();
    private final VerticalObserver vertical = new VerticalObserver();

    /**
     * NaN until a flying tick fills it in from the ship's height; it may briefly be negative
     * infinity when no height can be held.
     */
    private double targetAltitude = Double.NaN;
    private double speedOrder;        // Go to's speed order
    /**
     * NaN means no anchor is down; the next anchoring tick drops one where the ship is once it is
     * slow enough.
     */
    private double anchorX = Double.NaN;
    private double anchorZ = Double.NaN;
    /**
     * Moves toward the telegraph by at most SPOOL_PER_TICK each tick; it is zeroed whenever the
     * cruise law, the anchor or the staff takes over.
     */
    private double engine;            // engine position -1..+1, spooled per tick
    /**
     * Lets the cruise integral be cleared only on the tick braking begins, not on every braking
     * tick.
     */
    private boolean wasBraking;
    /**
     * Consecutive ticks resting on the keel, capped at LAND_TICKS.
     */
    private int groundTicks;

    /**
     * False until the first tick with a positive mass has reset the vertical observer. restore()
     * sets it false again.
     */
    private boolean initialised;
    /**
     * Observer state waiting for the first tick, because resetting the observer needs the mass.
     */
    private double[] restoredVertical;

    /**
     * The previous tick's Sense; learn() differences against it to get accelerations.
     */
    private Sense last;
    /**
     * True after an idle tick, so the following tick learns nothing from motion the autopilot did
     * not command.
     */
    private boolean lastHandsOff = true;
    private double lastForward;       // last applied forces, to attribute motion to them
    private double lastUp;
    private double lastYaw;
    /**
     * Going-astern flag with hysteresis between ASTERN_FLOW and ASTERN_CLEAR, reported as the
     * Command's flow.
     */
    private boolean astern;
    /** Rudders aboard this hull, set by the station. */
    private int rudders;
    /**
     * NaN until dragPrior() receives a positive finite value; it is also passed to every observer
     * reset.
     */
    private double dragPrior = Double.NaN;

    private int frozen;               // consecutive ticks the velocity didn't change: learn nothing
    /** Ticks the ship has been held down while weighing off. */
    private int heldTicks;
    /**
     * Height at which the current held-down count began; NaN when no count is running.
     */
    private double heldFromY = Double.NaN;
    /**
     * Set from outside each tick; while true, tick() returns the staff hover and learning is
     * suspended.
     */
    private boolean staff;
    /** Ticks since the physics staff last held the ship. */
    private int sinceStaff = STAFF_SETTLE;
    /**
     * Cleared by tick() once more than 40 ticks pass without terrain() refreshing it.
     */
    private TerrainGuard.Profile terrainProfile;
    private int terrainAge;
    /**
     * Reset to NONE at the start of every tick and replaced only on flying, non-staff ticks.
     */
    private TerrainGuard.Result guard = TerrainGuard.Result.NONE;
    /**
     * The altitude actually handed to the altitude law, which may sit above targetAltitude when
     * terrain following lifts it. NaN on non-flying ticks.
     */
    private double flown = Double.NaN;
    private Levitation levitation = Levitation.NONE;

    public AerialPilot() {
        this(new AerialSetup());
    }

    /**
     * A null setup gets a fresh default, so setup is never null.
     */
    public AerialPilot(AerialSetup setup) {
        this.setup = setup == null ? new AerialSetup() : setup;
    }

    public AerialSetup setup() {
        return setup;
    }

    public Mode mode() {
        return mode;
    }

    public LeaveMode leaveMode() {
        return setup.leave;
    }

    /**
     * Goes through setLeaveMode, so an autopilot already flying switches to the new mode at once.
     */
    public LeaveMode cycleLeaveMode() {
        setLeaveMode(setup.leave.next());
        return setup.leave;
    }

    public void setLeaveMode(LeaveMode mode) {
        setup.leave = mode == null ? LeaveMode.ANCHOR : mode;
        // Only a flying autopilot mode that no longer matches the new leave mode is changed; at
        // the helm the choice waits until the keys are released. Before any tick the Go to speed
        // order uses an airspeed of 0, so it becomes 3.
        if (this.mode.flying() && this.mode != Mode.HELM && this.mode != modeFor(setup.leave)) {
            unpiloted(last == null ? 0.0 : last.airForward());
        }
    }

    /**
     * Negative counts read as no rudders.
     */
    public void rudders(int count) {
        rudders = Math.max(0, count);
    }

    public void dragPrior(double dragPrior) {
        // Non-positive, NaN and infinite priors are ignored.
        if (dragPrior > 0.0 && Double.isFinite(dragPrior)) {
            // only a change of more than a hundredth reaches the observer
            boolean changed = !Double.isFinite(this.dragPrior)
                    || Math.abs(dragPrior - this.dragPrior) > 0.01 * this.dragPrior;
            this.dragPrior = dragPrior;
            if (changed && initialised) {
                vertical.setDragPrior(dragPrior);
            }
        }
    }

    /**
     * Null becomes NONE, so tick() can always ask it for lift.
     */
    public void levitation(Levitation levitation) {
        this.levitation = levitation == null ? Levitation.NONE : levitation;
    }

    public Levitation levitation() {
        return levitation;
    }

    public int frozen() {
        return frozen;
    }

    /**
     * Called by the station each tick; tick() reads it to start or hold the staff hover and the
     * STAFF_SETTLE count.
     */
    public void staff(boolean staff) {
        this.staff = staff;
    }

    public boolean staffHeld() {
        return staff;
    }

    /**
     * Resets the age count; tick() drops the profile once it is more than 40 ticks old.
     */
    public void terrain(TerrainGuard.Profile terrainProfile) {
        this.terrainProfile = terrainProfile;
        terrainAge = 0;
    }

    public TerrainGuard.Result guard() {
        return guard;
    }

    public double flownAltitude() {
        return flown;
    }

    public Feel feel() {
        return setup.feel;
    }

    public void setFeel(Feel feel) {
        // Null becomes STANDARD.
        setup.feel = feel == null ? Feel.STANDARD : feel;
    }

    public Telegraph telegraph() {
        return telegraph;
    }

    public VerticalObserver vertical() {
        return vertical;
    }

    public CruiseLaw cruise() {
        return cruise;
    }

    public HeadingLaw heading() {
        return heading;
    }

    public double targetAltitude() {
        return targetAltitude;
    }

    public double engine() {
        return engine;
    }

    public boolean grounded() {
        // True only after LAND_TICKS consecutive ticks on the keel, as counted by ground() in
        // tick().
        return groundTicks >= LAND_TICKS;
    }

    /** Moves the commanded altitude, kept within 64 of {@code around}. */
    public void nudgeAltitude(double delta, double around) {
        // A NaN or infinite step is ignored, so the target is never poisoned.
        if (!Double.isFinite(delta)) {
            return;
        }
        // A NaN target starts from around. With around 100, NaN plus 10 gives 110, and plus 100 is
        // clamped to 164.
        targetAltitude = Math.max(around - 64.0,
                Math.min(around + 64.0, (Double.isFinite(targetAltitude) ? targetAltitude : around) + delta));
    }

    public void holdHeading(double bearing) {
        heading.holdHeading(bearing);
    }

    /**
     * Clears what has been learned. A non-positive mass reads as 1 and a non-positive g as 11. Any
     * restored observer state still waiting is dropped so it cannot overwrite the fresh reset.
     */
    public void forget(double mass, double g) {
        vertical.reset(mass > 0.0 ? mass : 1.0, g > 0.0 ? g : 11.0, dragPrior);
        cruise.reset(mass > 0.0 ? mass : 1.0);
        heading.restoreDamping(0.0);
        restoredVertical = null;
    }

    /** The forces actually applied last tick, for learning. */
    public void applied(double forward, double up, double yaw) {
        // Non-finite values become 0 so one bad reading cannot reach the observers in learn().
        lastForward = Double.isFinite(forward) ? forward : 0.0;
        lastUp = Double.isFinite(up) ? up : 0.0;
        lastYaw = Double.isFinite(yaw) ? yaw : 0.0;
    }

    /**
     * Drive the Aerial one tick and return the orders.
     *
     * @param sense  what the ship is doing right now
     * @param keys   what the helm pilot presses
     * @param goal   a Go to's world target (x, z), or null
     */
    public Command tick(Sense sense, Keys keys, double[] goal) {
        // Null keys count as released, which takes a helm ship off the helm.
        if (keys == null) {
            keys = Keys.NONE;
        }
        List<String> notes = new ArrayList<>();
        Feel feel = setup.feel;
        // Passive lift gathers everything the altitude law does not steer: hand-controlled lift
        // plus levitite. A non-finite reading counts as 0.
        double passiveBase = Double.isFinite(sense.passiveLift()) ? sense.passiveLift() : 0.0;
        double levitite = levitation.lift(sense.mass(), sense.g());
        double passive = passiveBase + levitite;
        // Load room is the most the ship can push up: every cell full, full up thrust and the
        // passive lift. It bounds the load the observer may learn.
        double loadRoom = AltitudeLaw.maxLift(sense.cells(), sense.g())
                + Math.max(0.0, sense.thrust().maxUp()) + passive;

        // The observer is reset only once a positive mass is seen; restored state is applied after
        // the reset so that it wins. The cruise model is reset only when no drag came back from
        // restore.
        if (!initialised && sense.mass() > 0) {
            vertical.reset(sense.mass(), sense.g(), dragPrior);
            vertical.setLoadRoom(loadRoom);
            if (restoredVertical != null) {
                vertical.restore(restoredVertical);
            }
            if (!Double.isFinite(cruise.drag())) {
                cruise.reset(sense.mass());
            }
            initialised = true;
        }
        vertical.setLoadRoom(loadRoom);
        // Any staff tick restarts the settle count, so learning stays off for STAFF_SETTLE ticks
        // after release.
        if (staff) {
            sinceStaff = 0;
        } else if (sinceStaff < STAFF_SETTLE) {
            sinceStaff++;
        }
        // a terrain profile not refreshed for 40 ticks is dropped
        if (terrainProfile != null && ++terrainAge > 40) {
            terrainProfile = null;
        }
        // Cleared before any early return so a non-flying tick reports no guard and no flown
        // altitude.
        guard = TerrainGuard.Result.NONE;
        flown = Double.NaN;
        // Learning runs before the mode logic and sees the previous tick's lastHandsOff and
        // forces.
        learn(sense);

        // ground() must run every tick, since it counts consecutive resting ticks.
        boolean ground = ground(sense);
        // The ceiling is judged at the current airspeed with no vertical speed and no engine
        // force, plus passive lift.
        double ceiling = ceiling(sense,
                vertical.predict(VerticalObserver.regressors(0.0, sense.airspeed(), 0.0, sense.pressure()))
                        + passive);
        // A piloted key press takes the helm from any mode, Moored and Off included. Once
        // released, an autopilot mode that has rested LAND_TICKS becomes Moored and stays so until
        // the helm is taken.
        if (keys.piloted()) {
            if (mode != Mode.HELM) {
                takeHelm(sense, ground);
            }
        } else if (mode == Mode.HELM) {
            leaveHelm(sense, ground);
        } else if (mode.flying() && ground) {
            mode = Mode.MOORED;
        }

        // Idle command: all-zero gas targets, one per cell, zero force and care, and NaN targets.
        // The spool, brake, astern and weigh-off state are cleared so the next flight starts
        // fresh.
        if (!mode.flying()) {
            lastHandsOff = true;
            engine = 0.0;
            wasBraking = false;
            astern = false;
            heldTicks = 0;
            return new Command(mode, true, new double[sense.cells().size()], new double[6],
                    new double[6], Double.NaN, Double.NaN, Double.NaN, ceiling, Double.NaN, false, notes,
                    telegraph.position(), 0.0, false, 0.0, 1.0, false);
        }
        lastHandsOff = false;

        // Mass includes the learned load, so the laws push the weight the ship actually behaves as
        // having.
        double mass = sense.mass() + loadMass(sense.g());

        // The staff hold comes before the terrain check, so a held ship reports no guard.
        if (staff) {
            return staffHold(sense, notes, feel, passive, mass, ceiling);
        }
        guard = assessTerrain(sense, feel, ceiling);
        boolean autopilot = mode != Mode.HELM;
        // Only the autopilot obeys the terrain speed cap; the helm is never slowed by it.
        double speedCap = autopilot ? guard.speedCap() : Double.POSITIVE_INFINITY;
        double targetSpeed = Double.NaN;
        double side = 0.0;
        boolean anchoring = false;
        boolean telegraphDrives = false;
        boolean steering = false;
        double moment;
        double rudder;
        if (mode == Mode.HELM) {
            telegraph.update(keys.throttle());
            if (Math.abs(keys.lift()) > 0.05) {
                double boost = keys.boost() ? 2.0 : 1.0;
                // For example, feel climb 2 with the key full up and boost held moves the target
                // 2*2*0.05 = 0.2 per tick.
                targetAltitude += Math.max(-1.0, Math.min(1.0, keys.lift())) * (feel.climb * boost) * DT;
                // The target may lead or trail the ship by at most 16, so holding the key cannot
                // wind it far out of reach.
                targetAltitude = Math.max(sense.y() - TARGET_LEAD, Math.min(sense.y() + TARGET_LEAD, targetAltitude));
            }
            if (Math.abs(keys.trim()) > 0.05) {
                // Moves 0.5 per second, 0.025 per tick, so the full -1 to 1 sweep takes 80 ticks.
                setup.trim = Math.max(-1.0, Math.min(1.0, setup.trim + Math.signum(keys.trim()) * TRIM_RATE * DT));
            }
            // Slide key clamped to -1..1, times the side thrust.
            side = Math.max(-1.0, Math.min(1.0, keys.slide())) * sense.thrust().maxSide();
            steering = Math.abs(keys.steer()) > 0.05;
            // Boost makes the turn 1.5 times the feel's turn.
            double turn = feel.turn * (keys.boost() ? 1.5 : 1.0);
            moment = heading.moment(keys.steer(), sense.heading(), sense.yawRate(), sense.yawInertia(), turn, DT);
            rudder = heading.rudder(sense.yawRate(), turn);
            telegraphDrives = true;
        } else if (mode == Mode.KEEP_COURSE) {
            // Steer 0: the heading law holds the heading it last took.
            moment = heading.moment(0.0, sense.heading(), sense.yawRate(), sense.yawInertia(), feel.turn, DT);
            rudder = heading.rudder(sense.yawRate(), feel.turn);
            telegraphDrives = true;
        } else if (mode == Mode.GO_TO && goal != null && goal.length >= 2 && Double.isFinite(goal[0])
                && Double.isFinite(goal[1])) {
            double dx = goal[0] - sense.x();
            double dz = goal[1] - sense.z();
            double distance = Math.hypot(dx, dz);
            // Within ARRIVE of the target the ship becomes an anchor exactly at the target, not
            // where it is.
            if (distance < ARRIVE) {
                mode = Mode.ANCHOR;
                anchorX = goal[0];
                anchorZ = goal[1];
                anchoring = true;
            } else if (rudderOnly(sense) && distance < CAPTURE && dx * sense.vx() + dz * sense.vz() < 0.0) {
                // a rudder-only ship moving away from a near target anchors there rather than circling
                mode = Mode.ANCHOR;
                anchorX = goal[0];
                anchorZ = goal[1];
                anchoring = true;
            } else {
                steering = true;
                double bearing = HeadingLaw.bearing(dx, dz);
                heading.holdHeading(bearing);
                // Stopping speed uses half the feel acceleration over the distance left before
                // ARRIVE: with accel 2 at distance 24 it is sqrt(2*2*0.5*16) ≈ 5.7, and at
                // distance 10 it is 2.
                double stopping = Math.sqrt(2.0 * feel.accel * 0.5 * Math.max(0.0, distance - ARRIVE));
                // A speed order of 0.1 or less counts as unset.
                double order = speedOrder > 0.1 ? speedOrder : GO_TO_SPEED;
                // The off-bearing factor from approach() slows the ship while it turns toward the
                // target.
                double speed = Math.min(order, stopping) * approach(HeadingLaw.wrap(bearing - sense.heading()));
                if (rudderOnly(sense)) {
                    // a rudder needs way on to turn toward the target
                    speed = Math.max(speed, Math.min(order, 1.5));
                }
                targetSpeed = Math.min(speed, speedCap);
            }
            // Runs after holdHeading so this tick already turns toward the new bearing.
            moment = heading.moment(0.0, sense.heading(), sense.yawRate(), sense.yawInertia(), feel.turn, DT);
            rudder = heading.rudder(sense.yawRate(), feel.turn);
        } else {
            // Covers ANCHOR and a Go to with no usable target; both hold station.
            if (mode == Mode.GO_TO) {
                notes.add("No Navigation Table target to go to: holding this spot.");
            }
            anchoring = true;
            moment = heading.moment(0.0, sense.heading(), sense.yawRate(), sense.yawInertia(), feel.turn, DT);
            rudder = heading.rudder(sense.yawRate(), feel.turn);
        }

        boolean braking = false;
        // An anchor is dropped only when the slower of ground speed and airspeed is under
        // ANCHOR_SPEED; otherwise this tick brakes to zero and tries again next tick.
        if (anchoring && (!Double.isFinite(anchorX) || !Double.isFinite(anchorZ))) {
            if (Math.min(Math.hypot(sense.vx(), sense.vz()), sense.airspeed()) < ANCHOR_SPEED) {
                anchorX = sense.x();
                anchorZ = sense.z();
            } else {
                // too fast to drop the anchor yet: brake first
                anchoring = false;
                targetSpeed = 0.0;
                braking = true;
            }
        }
        double forward;
        // AnchorLaw gives a world (x, z) pull toward the spot.
        if (anchoring) {
            double[] pull = AnchorLaw.force(anchorX - sense.x(), anchorZ - sense.z(), sense.vx(), sense.vz(), mass,
                    feel.accel, cruise.drag(), sense.pressure());
            double yaw = Math.toRadians(sense.heading());
            double sin = Math.sin(yaw);
            double negCos = -Math.cos(yaw);
            // world pull into the ship's forward and right axes
            double along = pull[0] * sin + pull[1] * negCos;
            side = pull[0] * -negCos + pull[1] * sin;
            // Only the along-nose part is clamped to the envelope here; the side part stays as
            // computed.
            forward = Math.max(-sense.thrust().maxReverse(), Math.min(sense.thrust().maxForward(), along));
            // Integral and spool are cleared so the cruise law and the telegraph start fresh after
            // anchoring.
            cruise.clearIntegral();
            engine = 0.0;
            braking = true;
            targetSpeed = 0.0;
        } else if (telegraphDrives && !telegraph.stopped()
                && (!autopilot || !(speedCap < sense.airForward() + GUARD_BAND))) {
            double position = telegraph.position();
            // Spooling from 0 to a full telegraph at 0.05 per tick takes 20 ticks.
            engine += Math.max(-SPOOL_PER_TICK, Math.min(SPOOL_PER_TICK, position - engine));
            // Positive positions scale the forward thrust and negative ones the reverse thrust,
            // which may differ.
            forward = engine >= 0.0 ? engine * sense.thrust().maxForward() : engine * sense.thrust().maxReverse();
            cruise.clearIntegral();
        } else {
            // A stopped telegraph brakes to zero, and a terrain cap sets the target to the cap,
            // braking under 0.1. Go to and anchor-braking ticks keep the target set above.
            if (telegraphDrives && telegraph.stopped()) {
                targetSpeed = 0.0;
                braking = true;
            } else if (telegraphDrives) {
                targetSpeed = Math.max(0.0, speedCap);
                braking = targetSpeed < 0.1;
            }
            // The integral is cleared only when braking begins, so a long brake keeps its
            // accumulated correction.
            if (braking && !wasBraking) {
                cruise.clearIntegral();
            }
            engine = 0.0;
            // With no target speed the cruise law aims for zero.
            forward = cruise.force(sense.airForward(), Double.isFinite(targetSpeed) ? targetSpeed : 0.0, mass,
                    sense.pressure(), feel.accel, sense.thrust().maxForward(), sense.thrust().maxReverse(), DT);
        }
        wasBraking = braking;
        // Between -0.5 and -0.2 the previous state is kept, so the flag does not flicker near zero
        // airspeed.
        if (sense.airForward() < -ASTERN_FLOW) {
            astern = true;
        } else if (sense.airForward() > ASTERN_CLEAR) {
            astern = false;
        }

        double alongThrust = sense.thrust().maxForward() + sense.thrust().maxReverse();
        // Written with ! so that NaN thrust also counts as none.
        if (mode == Mode.ANCHOR && !(alongThrust + sense.thrust().maxSide() > 0.0)) {
            notes.add(NO_ANCHOR_ENGINE);
        }
        if (telegraphDrives && !telegraph.stopped()) {
            // For example, side thrust 100 with along thrust 5 is under the tenth, so the engines
            // push across the nose.
            if (alongThrust < ACROSS_SHARE * sense.thrust().maxSide()) {
                notes.add("The engines push across the Aerial's nose: turn the nose on the console's Ship page, or with a wrench.");
            } else if (!(alongThrust > 0.0)) {
                notes.add("No engine pushes along the nose: the telegraph has nothing to drive.");
            }
        }

        if (!Double.isFinite(targetAltitude)) {
            targetAltitude = sense.y();
        }
        boolean touching = touching(sense);
        // Held down: resting on the keel with a load learned and a ceiling that cannot clear the
        // ship by half a block.
        boolean heldDown = touching && vertical.load() > 0.0
                && (ceiling == Double.NEGATIVE_INFINITY || Double.isFinite(ceiling) && ceiling < sense.y() + 0.5);
        if (heldDown) {
            notes.add("Held down: the balloons at their fullest, a tenth kept back, cannot lift the ship clear. Something heavy rests on it, or it is tied down.");
        }
        if (ceiling == Double.NEGATIVE_INFINITY) {
            // Negative infinity is only temporary; below it is replaced by the keel floor or the
            // current height.
            targetAltitude = Double.NEGATIVE_INFINITY;
            if (!heldDown) {
                notes.add("Too heavy for its balloons at any height: lighten it or add burners.");
            }
        } else if (Double.isFinite(ceiling) && targetAltitude > ceiling) {
            targetAltitude = ceiling;
            // The 1e-09 allows for rounding when the cap is what set the ceiling, so the note
            // names the pilot's cap rather than the balloons.
            if (Double.isFinite(setup.altitudeCap) && setup.altitudeCap <= ceiling + 1e-09) {
                notes.add(String.format("Held under your cap at y %.0f (the Lift page).", ceiling));
            } else if (!heldDown) {
                notes.add(String.format("Ceiling y %.0f: higher, the balloons could not hold it with a tenth to spare.",
                        ceiling));
            }
        }
        // the lowest altitude that keeps the keel off what lies below it now
        double keelFloor = Double.isFinite(sense.keelHeight()) ? sense.y() - sense.keelHeight() - 1.0
                : Double.NEGATIVE_INFINITY;
        boolean terrainFollow = autopilot && terrainProfile != null;
        // Without terrain following the target itself is raised to the keel floor. With it, only a
        // target of negative infinity is raised, and the terrain lift goes into flown instead.
        if ((!terrainFollow || !Double.isFinite(targetAltitude)) && targetAltitude < keelFloor) {
            targetAltitude = keelFloor;
        }
        if (!Double.isFinite(targetAltitude)) {
            targetAltitude = sense.y();
        }
        // flown starts from the target; the terrain floor and keel floor below raise only flown,
        // so the pilot's own target is not overwritten.
        flown = targetAltitude;
        if (terrainFollow) {
            if (guard.floor() > flown) {
                // Raised to the terrain floor but not above the ceiling, and never below the
                // target. With target 80, floor 95 and ceiling 90, the ship flies at 90.
                flown = Double.isFinite(ceiling) ? Math.max(targetAltitude, Math.min(guard.floor(), ceiling))
                        : guard.floor();
            }
            if (keelFloor > flown) {
                flown = keelFloor;
            }
        }
        // The terrain note, if any, goes first so its headline leads the list.
        String terrainNote = autopilot ? guard.note() : guard.helmNote();
        if (terrainNote != null) {
            notes.add(0, terrainNote);
        }
        boolean weighing = weighOff(sense, passive, touching);
        if (weighing) {
            notes.add("Weighing off: the ship is heavier than its own blocks (a body resting on it?), so the balloons take up lift until it rises.");
        }

        // airspeed expected over the altitude law's look-ahead
        double expectedForward;
        if (anchoring) {
            expectedForward = sense.airForward();
        } else if (Double.isFinite(targetSpeed)) {
            // With a target speed the airspeed is expected to move toward it by at most the feel
            // acceleration times the look-ahead.
            expectedForward = sense.airForward() + clamp(targetSpeed - sense.airForward(),
                    -feel.accel * AltitudeLaw.LOOKAHEAD_S, feel.accel * AltitudeLaw.LOOKAHEAD_S);
        } else {
            // Without a target the change comes from the engine force less the learned drag,
            // bounded by AHEAD_ACCEL over the look-ahead.
            double drag = Double.isFinite(cruise.drag()) ? cruise.drag() : 0.0;
            double accel = mass > 0.0 ? (forward - drag * sense.airForward() * sense.pressure()) / mass : 0.0;
            expectedForward = sense.airForward() + clamp(accel * AltitudeLaw.LOOKAHEAD_S,
                    -AHEAD_ACCEL * AltitudeLaw.LOOKAHEAD_S, AHEAD_ACCEL * AltitudeLaw.LOOKAHEAD_S);
        }
        double[] regressors = VerticalObserver.regressors(sense.vy(), Math.hypot(expectedForward, sense.airSide()),
                forward, sense.pressure());
        // The observer's prediction plus passive lift and the learned load's weight form the
        // non-gas vertical force the altitude law plans around.
        double predicted = vertical.predict(regressors) + passive + (mass - sense.mass()) * sense.g();
        // Drag per unit mass from the observer's first estimate, scaled by pressure.
        double dragPerMass = mass > 0.0 ? vertical.estimate(0) * sense.pressure() / mass : 0.0;
        AltitudeLaw.Plan plan = AltitudeLaw.plan(sense.y(), sense.vy(), flown, mass, sense.g(), predicted,
                sense.cells(), feel.altitude(), setup.trim, dragPerMass);

        double weight = mass * sense.g();
        double up = 0.0;
        double upCare = 0.0;
        double usable = FAST_BAND_SHARE * weight;
        // Vertical thrust joins the altitude law only when it matters: with weight 1000, up thrust
        // must exceed 50, or, with levitite aboard, down thrust must. It then covers what the plan
        // wants beyond the current gas lift.
        if (sense.thrust().maxUp() > usable || levitite > 0.0 && sense.thrust().maxDown() > usable) {
            up = Math.max(-sense.thrust().maxDown(),
                    Math.min(sense.thrust().maxUp(), plan.force() - AltitudeLaw.lift(sense.cells(), sense.g())));
            upCare = 1.0;
        }
        double maxLift = AltitudeLaw.maxLift(sense.cells(), sense.g());
        if (sense.cells().isEmpty() && levitite > 0.0) {
            if (!(sense.thrust().maxUp() > usable) && !(sense.thrust().maxDown() > usable)) {
                notes.add(LEVITITE_STILL);
            } else if (levitite >= 0.95 * weight && !(sense.thrust().maxDown() > usable) && flown < sense.y() - 1.0) {
                notes.add(LEVITITE_NO_DOWN);
            }
        } else if (sense.cells().isEmpty()) {
            notes.add(passiveBase > 0.0 ? "Every balloon is on hand control: the Aerial holds no altitude."
                    : "No balloon with a burner or vent under it: nothing to hold the ship up with.");
        } else if (plan.short_() && maxLift + sense.thrust().maxUp() < plan.force()) {
            notes.add("Lift short: even full burners cannot hold this. Lighten the ship or add burners.");
        }
        // These notes apply only while the ship is trying to turn and has no yaw thrust.
        if (sense.thrust().maxYaw() <= 0.0 && steering) {
            if (rudders <= 0) {
                notes.add("Nothing can turn the ship: put engines either side of the centre, a sideways prop, or a rudder at the tail.");
            } else if (Math.abs(sense.airForward()) < RUDDER_WAY) {
                notes.add("Rudders steer only under way: ring the telegraph ahead to turn.");
            }
        }

        double[] wrench = new double[6];
        wrench[Axis6.FORWARD.index()] = forward;
        wrench[Axis6.UP.index()] = up;
        wrench[Axis6.RIGHT.index()] = side;
        wrench[Axis6.YAW.index()] = moment;
        double[] care = new double[6];
        care[Axis6.FORWARD.index()] = 1.0;
        // Up is marked only when vertical thrust was taken on above; the remaining two axes stay
        // unmarked with zero budget.
        care[Axis6.UP.index()] = upCare;
        care[Axis6.RIGHT.index()] = 1.0;
        care[Axis6.YAW.index()] = 1.0;
        // Lift use is the planned force as a share of full-cell lift, NaN when the cells give
        // none.
        return new Command(mode, false, plan.targets(), wrench, care, targetAltitude, targetSpeed, heading.hold(),
                ceiling, maxLift > 0.0 ? plan.force() / maxLift : Double.NaN, plan.short_(), notes,
                telegraph.position(), engine, braking, rudder, astern ? -1.0 : 1.0, weighing);
    }

    /** Speed share allowed for a heading error in degrees: full when on course, none at 90 or more. */
    static double approach(double error) {
        // 45 degrees off gives 0.707² = 0.5, 60 gives 0.25, and 90 or more gives 0.
        double cos = Math.cos(Math.toRadians(Math.min(90.0, Math.abs(error))));
        return cos * cos;
    }

    /**
     * Returns NONE without a terrain profile. Otherwise it judges the ground ahead against the
     * current target, or the current height when the target is unset.
     */
    private TerrainGuard.Result assessTerrain(Sense sense, Feel feel, double ceiling) {
        TerrainGuard.Profile profile = terrainProfile;
        if (profile == null) {
            return TerrainGuard.Result.NONE;
        }
        double wanted = Double.isFinite(targetAltitude) ? targetAltitude : sense.y();
        return TerrainGuard.assess(profile.ahead(sense.x(), sense.z()), sense.y(), wanted, profile.keelDrop(),
                profile.speedAlong(sense.vx(), sense.vz()), feel, ceiling);
    }

    /**
     * True when rudders are aboard but no thrust can yaw; NaN yaw thrust counts as none.
     */
    private boolean rudderOnly(Sense sense) {
        return rudders > 0 && !(sense.thrust().maxYaw() > 0.0);
    }

    // -- Staff (manual hold) --

    /** The physics staff holds the ship: engines idle, the gas holds a hover where it is. */
    private Command staffHold(Sense sense, List<String> notes, Feel feel, double passive, double mass,
                              double ceiling) {
        // The hover is at the current height, the anchor is lifted and the heading and cruise laws
        // are cleared, so on release the ship stays where it was put.
        targetAltitude = sense.y();
        flown = targetAltitude;
        anchorX = Double.NaN;
        anchorZ = Double.NaN;
        heading.reset();
        cruise.clearIntegral();
        engine = 0.0;
        wasBraking = false;
        heldTicks = 0;
        heldFromY = Double.NaN;
        double[] regressors = VerticalObserver.regressors(0.0, sense.airspeed(), 0.0, sense.pressure());
        double predicted = vertical.predict(regressors) + passive + (mass - sense.mass()) * sense.g();
        double dragPerMass = mass > 0.0 ? vertical.estimate(0) * sense.pressure() / mass : 0.0;
        // Planned at zero vertical speed and the current height, so the gas only holds the hover.
        AltitudeLaw.Plan plan = AltitudeLaw.plan(sense.y(), 0.0, sense.y(), mass, sense.g(), predicted,
                sense.cells(), feel.altitude(), setup.trim, dragPerMass);
        notes.add("A physics staff holds the ship: the engines idle, the gas holds a hover and nothing is learned. Let go and it stays where you put it.");
        double maxLift = AltitudeLaw.maxLift(sense.cells(), sense.g());
        // Forward, right and yaw are marked with zero budgets; up is left unmarked.
        double[] care = new double[6];
        care[Axis6.FORWARD.index()] = 1.0;
        care[Axis6.RIGHT.index()] = 1.0;
        care[Axis6.YAW.index()] = 1.0;
        return new Command(mode, false, plan.targets(), new double[6], care, targetAltitude, Double.NaN,
                Double.NaN, ceiling, maxLift > 0.0 ? plan.force() / maxLift : Double.NaN, plan.short_(), notes,
                telegraph.position(), 0.0, false, 0.0, astern ? -1.0 : 1.0, false);
    }

    /** The learned load as a mass. */
    public double loadMass(double g) {
        // A g of zero or less gives no load mass.
        return g > 0.0 ? vertical.load() / g : 0.0;
    }

    private static boolean touching(Sense sense) {
        // One block of clearance, looser than LAND_HEIGHT; it is used for weighing off, the
        // held-down note and dropping the load at takeoff.
        return Double.isFinite(sense.keelHeight()) && sense.keelHeight() < 1.0;
    }

    /**
     * A ship that should climb, has lift enough for its known weight and still does not rise carries a
     * load it does not know of: after a while the observer is told so.
     */
    private boolean weighOff(Sense sense, double passive, boolean touching) {
        // Offered lift adds the observer's fourth estimate. With weight 1000, no load and lift
        // 1050, offered is at least 1015, so after 10 held ticks the observer is capped at 1000 -
        // 1050 - 20 = -70.
        double weight = sense.mass() * sense.g();
        double carried = weight + vertical.load();
        double lift = AltitudeLaw.lift(sense.cells(), sense.g()) + passive + Math.max(0.0, lastUp);
        double offered = lift + Math.max(0.0, vertical.estimate(3));
        boolean climbing = targetAltitude - sense.y() > WEIGH_CLIMB;
        // Every condition must hold each tick, otherwise the count and start height reset below.
        if (touching && climbing && weight > 0.0 && !(sense.vy() > WEIGH_STILL) && !(offered < 1.015 * carried)) {
            if (heldTicks == 0 || !Double.isFinite(heldFromY)) {
                heldFromY = sense.y();
            }
            heldTicks++;
            // Rising more than WEIGH_STILL since the count began means the ship is lifting, so the
            // count starts over.
            if (sense.y() - heldFromY > WEIGH_STILL) {
                heldTicks = 0;
                heldFromY = Double.NaN;
                return false;
            }
            if (heldTicks < WEIGH_TICKS) {
                return false;
            }
            // From the tenth held tick on, this repeats every tick until one condition fails.
            vertical.atMost(weight - lift - WEIGH_MARGIN * carried);
            return true;
        }
        heldTicks = 0;
        heldFromY = Double.NaN;
        return false;
    }

    // -- Mode transitions ---------------------------------------------------------------------

    private void takeHelm(Sense sense, boolean onGround) {
        // Heading hold restarts on the current heading and the cruise integral is cleared, so
        // taking the helm causes no jump.
        Mode previous = mode;
        mode = Mode.HELM;
        heading.reset();
        heading.holdHeading(sense.heading());
        cruise.clearIntegral();
        if (previous == Mode.OFF || previous == Mode.MOORED || onGround || !Double.isFinite(targetAltitude)) {
            /* Fresh from rest: hold the current height, or hop clear of the ground; throttle off. */
            targetAltitude = onGround ? sense.y() + TAKEOFF_HOP : sense.y();
            telegraph.set(0.0);
            engine = 0.0;
            if (onGround || touching(sense)) {
                // A load learned while resting may have been the ground, so it is dropped before
                // lifting off.
                vertical.dropLoad();
            }
            heldTicks = 0;
        } else if (previous == Mode.ANCHOR || previous == Mode.GO_TO) {
            telegraph.set(0.0);
        }
        anchorX = Double.NaN;
        anchorZ = Double.NaN;
    }

    private void leaveHelm(Sense sense, boolean onGround) {
        // A ship that has already rested LAND_TICKS becomes Moored instead of taking the leave
        // mode.
        if (onGround) {
            mode = Mode.MOORED;
            return;
        }
        unpiloted(sense.airForward());
    }

    /** Hands the ship to the leave mode; a Go to keeps at least a crawl or the speed it had. */
    private void unpiloted(double airForward) {
        // The speed order is at least 3: airspeed 6 keeps 6, while 1 or NaN gives 3.
        anchorX = Double.NaN;   // a fresh anchor is dropped on the next tick
        anchorZ = Double.NaN;
        mode = modeFor(setup.leave);
        if (mode == Mode.GO_TO) {
            speedOrder = Math.max(3.0, Double.isFinite(airForward) ? airForward : 0.0);
        }
    }

    private static Mode modeFor(LeaveMode leave) {
        // Covers every LeaveMode constant, so adding one means adding a case here.
        return switch (leave) {
            case ANCHOR -> Mode.ANCHOR;
            case KEEP_COURSE -> Mode.KEEP_COURSE;
            case GO_TO -> Mode.GO_TO;
        };
    }

    /** The ground is real only once the hull has rested on it for {@link #LAND_TICKS}. */
    private boolean ground(Sense sense) {
        // Any tick off the keel or moving vertically resets the count: 19 resting ticks and a
        // bounce start again from 0.
        boolean onGround = Double.isFinite(sense.keelHeight()) && sense.keelHeight() < LAND_HEIGHT
                && Math.abs(sense.vy()) < LAND_SPEED;
        groundTicks = onGround ? Math.min(groundTicks + 1, LAND_TICKS) : 0;
        return groundTicks >= LAND_TICKS;
    }

    // -- Learning from telemetry --------------------------------------------------------------

    private void learn(Sense current) {
        // The previous Sense is always replaced, even on ticks that learn nothing, so the next
        // difference spans only one tick.
        Sense prev = last;
        last = current;
        // Velocities exactly equal to the last tick's are taken as no physics step; any repeat
        // keeps frozen above 0 and blocks learning.
        frozen = prev != null
                && current.vx() == prev.vx() && current.vy() == prev.vy() && current.vz() == prev.vz()
                ? frozen + 1 : 0;
        if (prev == null || lastHandsOff || !(prev.mass() > 0.0) || frozen > 0 || sinceStaff < STAFF_SETTLE) {
            return;
        }
        // With the keel height known the ship must be over AIRBORNE; with nothing below it counts
        // as airborne unless the ground count is running.
        boolean airborne = Double.isFinite(prev.keelHeight()) ? prev.keelHeight() > AIRBORNE : groundTicks == 0;
        // Cells are paired by index, so a change in their count skips the tick.
        if (!airborne || current.cells().size() != prev.cells().size()) {
            return;
        }
        // For example, vy going from 0.5 to 0.6 gives (0.1)/0.05 = 2 per second squared.
        double accel = (current.vy() - prev.vy()) / DT;
        double gasLift = 0.0;
        for (int i = 0; i < current.cells().size(); i++) {
            AltitudeLaw.Cell cell = prev.cells().get(i);
            // gas averaged over the tick
            gasLift += 0.5 * (Math.max(0.0, cell.gas()) + Math.max(0.0, current.cells().get(i).gas()))
                    * cell.forcePerGas(prev.g());
        }
        // Known force is gas, passive lift, levitite and the last up thrust, less the ship's own
        // weight, all taken at the previous tick. What remains of mass times acceleration goes to
        // the observer.
        double known = gasLift + ((Double.isFinite(prev.passiveLift()) ? prev.passiveLift() : 0.0)
                + levitation.lift(prev.mass(), prev.g())) + lastUp - prev.mass() * prev.g();
        double mass = prev.mass() + loadMass(prev.g());
        vertical.observe(mass * accel - known,
                VerticalObserver.regressors(prev.vy(), prev.airspeed(), lastForward, prev.pressure()));
        // The cruise and heading models are fed from the same tick pair, with last tick's forward
        // force and yaw moment.
        cruise.observe(prev.airForward(), (current.airForward() - prev.airForward()) / DT, lastForward, mass,
                prev.pressure());
        heading.observe(prev.yawRate(), (current.yawRate() - prev.yawRate()) / DT, lastYaw, prev.yawInertia());
    }

    /**
     * The altitude we dare order: the balloon ceiling, and the altitude cap and the world's top when set.
     * A ship too heavy for its balloons at any height gets negative infinity.
     */
    private double ceiling(Sense sense, double lift) {
        // The cap is the lower of the altitude cap and the world top less 48: a world top of 320
        // gives 272.
        double cap = Double.isFinite(setup.altitudeCap) ? setup.altitudeCap : Double.POSITIVE_INFINITY;
        if (Double.isFinite(sense.worldTop())) {
            cap = Math.min(cap, sense.worldTop() - WORLD_TOP_MARGIN);
        }
        // Without altitude-law cells only the cap applies; NaN means no limit at all.
        if (sense.cells().isEmpty()) {
            return Double.isFinite(cap) ? cap : Double.NaN;
        }
        double limit = AltitudeLaw.ceiling(sense.mass(), sense.g(), lift,
                sense.cells(), sense.air());
        if (limit == Double.NEGATIVE_INFINITY) {
            return limit;
        }
        // Negative infinity from the balloons passes through uncapped; a NaN balloon limit leaves
        // just the cap.
        return Double.isNaN(limit) ? (Double.isFinite(cap) ? cap : Double.NaN)
                : Math.min(limit, cap);
    }

    /**
     * The balloons' own limit, ignoring the altitude cap and the world top; NaN with no cells.
     */
    public double balloonCeiling(Sense sense) {
        if (sense.cells().isEmpty()) {
            return Double.NaN;
        }
        double lift = (Double.isFinite(sense.passiveLift()) ? sense.passiveLift() : 0.0)
                + levitation.lift(sense.mass(), sense.g());
        return AltitudeLaw.ceiling(sense.mass(), sense.g(),
                vertical.predict(VerticalObserver.regressors(0.0, sense.airspeed(), 0.0,
                        sense.pressure())) + lift,
                sense.cells(), sense.air());
    }

    /** The cruise model's top speed, kept between 1 and 40, else the default. */
    public double topSpeed(Sense sense) {
        // A model top of 55 reports 40, 0.3 reports 1, and NaN or infinity reports
        // DEFAULT_TOP_SPEED.
        double top = cruise.topSpeed(sense.thrust().f0(), sense.thrust().fade(), sense.pressure());
        return !Double.isFinite(top) ? DEFAULT_TOP_SPEED : Math.max(1.0, Math.min(40.0, top));
    }

    // -- Small helpers ------------------------------------------------------------------------

    private static double clamp(double value, double low, double high) {
        // A NaN value fails the low test and passes through Math.min, so NaN comes back.
        return value < low ? low : Math.min(value, high);
    }

    /** A note's first part, up to its first ": " or " (". */
    public static String headline(String advisory) {
        // "Lift short: even full burners..." gives "Lift short"; "Held under your cap at y 80 (the
        // Lift page)." gives "Held under your cap at y 80". A cut at position 0, or none at all,
        // returns the whole note, and null gives "".
        if (advisory == null) {
            return "";
        }
        int sentence = advisory.indexOf(": ");
        int gloss = advisory.indexOf(" (");
        int cut = sentence < 0 ? gloss : gloss < 0 ? sentence : Math.min(sentence, gloss);
        return cut > 0 ? advisory.substring(0, cut) : advisory;
    }

    // -- State --------------------------------------------------------------------------------

    public State state() {
        // The modes are saved as ordinals, matching byOrdinal on restore; the observer state array
        // comes from the observer.
        return new State(mode.ordinal(), setup.leave.ordinal(), setup.feel.ordinal(), telegraph.position(),
                targetAltitude, heading.hold(), speedOrder, anchorX, anchorZ, vertical.state(),
                cruise.drag(), heading.damping());
    }

    /**
     * A null state changes nothing. Without setup the current leave mode and feel are kept and
     * used for the mode check below.
     */
    public void restore(State s, boolean withSetup) {
        if (s == null) {
            return;
        }
        mode = Mode.byOrdinal(s.mode());
        if (withSetup) {
            setup.leave = LeaveMode.byOrdinal(s.leave());
            setup.feel = Feel.byOrdinal(s.feel());
        }
        // Heading hold restarts on the saved heading, so no turn carries over from before.
        telegraph.set(s.telegraph());
        targetAltitude = s.targetAltitude();
        heading.reset();
        heading.holdHeading(s.heading());
        // A non-finite speed order becomes 0, which Go to reads as unset.
        speedOrder = Double.isFinite(s.speedOrder()) ? s.speedOrder() : 0.0;
        anchorX = s.anchorX();
        anchorZ = s.anchorZ();
        /* Applied on the first tick, once the mass is known. */
        restoredVertical = s.vertical() == null ? null : s.vertical().clone();
        cruise.restore(s.drag());
        heading.restoreDamping(s.turnDrag());
        /* A restored station does not come back at the helm. */
        if (mode == Mode.HELM) {
            // The Keys decide the helm afresh, and taking it again goes through takeHelm.
            mode = modeFor(setup.leave);
        }
        // The next tick resets the observer with the live mass, then applies restoredVertical.
        initialised = false;
    }

    /**
     * Also restores the leave mode and feel.
     */
    public void restore(State s) {
        restore(s, true);
    }
}
