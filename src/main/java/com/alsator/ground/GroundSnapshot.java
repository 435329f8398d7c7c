/*
 * Holds everything shown about one frame of one craft as an immutable tree of nested records, all
 * rooted in GroundSnapshot. Every compact constructor normalises its input: null parts become
 * named defaults such as Body.AT_REST, lists lose their null entries and are cut to a cap, strings
 * are stripped and clipped, and arrays are resized to fixed lengths. The copy methods rebuild
 * through the canonical constructor, so a replaced part gets the same treatment as a new one. The
 * static helpers at the bottom do this clipping, capping and resizing for every nested record.
 */
package com.alsator.ground;

import com.alsator.aerial.Quat;
import com.alsator.aerial.V3;
import com.alsator.vccmk4.core.BodyRole;
import com.alsator.vccmk4.core.DriveModel;
import com.alsator.vccmk4.core.JetKind;
import com.alsator.vccmk4.core.JetSupply;
import com.alsator.vccmk4.core.LinkKind;
import com.alsator.vccmk4.core.LinkSource;
import com.alsator.vccmk4.core.SteerPreset;
import com.alsator.vccmk4.core.TrailerMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Everything the ground monitor needs about one frame of one craft.
 *
 * Construction clips every string and caps every list, so a consumer never
 * sees a snapshot larger than it planned for. Missing parts are replaced by
 * their empty defaults.
 */
public record GroundSnapshot(
        long gameTime,

        Identity identity,
        Body body,
        Log log,

        Drive drive,
        Setup setup,
        Mass mass,

        List<Wheel> wheels,
        List<Governor> governors,

        List<Jet> jets,

        /** Body 0, then every other unit in the chain. */
        List<Unit> units,

        List<Tie> ties,

        Lights lights,

        List<Machine> machines,

        /** One line each, clipped, capped. */
        List<String> problems,

        /** {@link Terrain#NONE} when unsampled. */
        Terrain terrain,

        Odometer odometer,
        Trail trail,
        History history,
        Events events,
        Envelope envelope,
        /** Per body unit, a plan view and a side view. */
        List<Shape> shapes
) {
    // ── Caps.
    public static final int MAX_WHEELS = 48;
    /**
     * Each cap is the most entries a list keeps after null entries are dropped; shapes reuse
     * MAX_UNITS because there is one shape per body unit.
     */
    public static final int MAX_GOVERNORS = 24;
    public static final int MAX_JETS = 24;
    public static final int MAX_UNITS = 8;
    public static final int MAX_TIES = 16;
    public static final int MAX_LAMPS = 32;
    public static final int MAX_MACHINES = 12;
    public static final int MAX_PROBLEMS = 12;
    public static final int MAX_PROBLEM_LENGTH = 200;

    /**
     * Null parts are swapped for shared defaults, so accessors never return null and callers need
     * no null checks.
     */
    public GroundSnapshot {
        identity  = identity != null ? identity : Identity.NONE;
        body      = body != null ? body : Body.AT_REST;
        log       = log != null ? log : Log.NONE;
        drive     = drive != null ? drive : Drive.IDLE;
        setup     = setup != null ? setup : Setup.DEFAULT;
        mass      = mass != null ? mass : Mass.UNKNOWN;

        wheels    = capped(wheels, MAX_WHEELS);
        governors = capped(governors, MAX_GOVERNORS);
        jets      = capped(jets, MAX_JETS);
        units     = capped(units, MAX_UNITS);
        ties      = capped(ties, MAX_TIES);
        lights    = lights != null ? lights : Lights.DARK;
        machines  = capped(machines, MAX_MACHINES);
        // Capping runs before clipping, so at most 12 problem lines are clipped, each to 200
        // characters.
        problems  = clipAll(capped(problems, MAX_PROBLEMS), MAX_PROBLEM_LENGTH);

        terrain   = terrain != null ? terrain : Terrain.NONE;
        odometer  = odometer != null ? odometer : Odometer.ZERO;
        trail     = trail != null ? trail : Trail.EMPTY;
        history   = history != null ? history : History.EMPTY;
        events    = events != null ? events : Events.NONE;
        envelope  = envelope != null ? envelope : Envelope.UNKNOWN;
        // Shapes are capped at MAX_UNITS, so they cannot outnumber the units they describe.
        shapes    = capped(shapes, MAX_UNITS);
    }

    /**
     * Passes null for every part, so the constructor fills in each default and only the tick
     * differs between empty snapshots.
     */
    public static GroundSnapshot empty(long gameTime) {
        return new GroundSnapshot(gameTime, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null);
    }

    /** Does this craft accept this command? */
    public boolean accepts(GroundCommand c) {
        // True when the command's bit overlaps the identity's commands mask. A null command, or
        // the default identity with a mask of 0, always gives false.
        return c != null && (identity.commands & c.bit()) != 0;
    }

    /** A copy with the recorded parts replaced. */
    public GroundSnapshot withRecorded(Odometer o, Trail t, History h, Events e, Envelope env) {
        // Goes through the canonical constructor, so the new recorded parts are null-checked and
        // capped like any others, while every live part is carried over unchanged.
        return new GroundSnapshot(gameTime, identity, body, log, drive, setup, mass,
                wheels, governors, jets, units, ties, lights, machines, problems, terrain,
                o, t, h, e, env, shapes);
    }

    /**
     * A null body falls back to Body.AT_REST, as it would in a fresh snapshot.
     */
    public GroundSnapshot withBody(Body b) {
        return new GroundSnapshot(gameTime, identity, b, log, drive, setup, mass,
                wheels, governors, jets, units, ties, lights, machines, problems, terrain,
                odometer, trail, history, events, envelope, shapes);
    }

    /** The first unit, or the default tractor when none was streamed. */
    public Unit tractor() {
        // Reads index 0 because units lists body 0 first; a snapshot with no units falls back to
        // the shared default tractor.
        return units.isEmpty() ? Unit.TRACTOR : units.get(0);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  who we are and what we allow
    // ═══════════════════════════════════════════════════════════════════════

    public record Identity(
            String name, UUID vehicleId, String profile, VehicleKind kind,
            /** {@link GroundCommand} bits. */
            int commands,
            boolean onCraft,
            boolean brakesAvailable,
            String towedBy
    ) {
        /**
         * The name, profile and towing text are stripped and cut to 48, 64 and 24 characters, and
         * a null becomes the empty string.
         */
        public Identity {
            name = clip(name, MAX_NAME);
            profile = clip(profile, 64);
            kind = kind != null ? kind : VehicleKind.EMPTY;
            towedBy = clip(towedBy, 24);
        }

        /** The empty identity. */
        public static final Identity NONE = new Identity(
                "", null, "", VehicleKind.EMPTY, 0, false, true, "");
    }

    /**
     * Used by Identity's constructor, so any name, including one in NONE, is at most this long.
     */
    public static final int MAX_NAME = 48;

    // ═══════════════════════════════════════════════════════════════════════
    //  the helm
    // ═══════════════════════════════════════════════════════════════════════

    public record Drive(
            String driver,
            long helmTick,
            boolean helmStill,
            boolean driving,
            boolean parked,
            boolean towed,
            double throttle,
            double steer,
            boolean braking,
            boolean boosting,
            boolean holding,
            char gear,
            double lockDeg,
            double lift,
            String alert,
            int machines,
            float[] controls
    ) {
        /**
         * Cloning the controls means a caller changing its own array later does not alter this
         * record.
         */
        public Drive {
            driver = clip(driver, 24);
            alert = clip(alert, 24);
            controls = controls != null ? controls.clone() : new float[0];
        }
        /**
         * Long.MIN_VALUE for helmTick sits below any real tick, so no comparison against it will
         * find it newer.
         */
        public static final Drive IDLE = new Drive("", Long.MIN_VALUE, false, false, false, false,
                0, 0, false, false, false, '-', 30, 0, "", 0, new float[0]);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  the setup in force
    // ═══════════════════════════════════════════════════════════════════════

    public record Setup(
            SteerPreset preset,
            boolean presetAuto,
            boolean articulated,
            boolean jetDrive,
            /** Sanitised on construction. */
            DriveModel.Options options,
            int axles,
            boolean greeting
    ) {
        /**
         * options are passed through sane() only when present; the shared DEFAULT options are used
         * otherwise.
         */
        public Setup {
            preset = preset != null ? preset : SteerPreset.FRONT;
            options = options != null ? options.sane() : DriveModel.Options.DEFAULT;
        }
        public static final Setup DEFAULT = new Setup(
                SteerPreset.FRONT, true, false, false,
                DriveModel.Options.DEFAULT, 0, true);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  the body
    // ═══════════════════════════════════════════════════════════════════════

    public record Body(
            V3 position,
            Quat orientation,
            /** Unit vector; {@link #NORTH} when missing or degenerate. */
            V3 nose,
            V3 velocity,
            double yawRate,
            double forwardSpeed,
            V3 accel,
            V3 gravity
    ) {
        /**
         * A unit vector along negative z, used when no usable nose direction is given.
         */
        public static final V3 NORTH = new V3(0, 0, -1);
        /** Used when no usable gravity is given. */
        public static final V3 STANDARD_GRAVITY = new V3(0, -11, 0);

        /**
         * Orientation and nose are normalised, but gravity is kept at its given length, so its
         * magnitude still counts.
         */
        public Body {
            position = position != null ? position : V3.ZERO;
            orientation = orientation != null ? orientation.normalized() : Quat.IDENTITY;
            // A nose shorter than 1e-6 cannot be normalised reliably, so NORTH is used in its
            // place; a nose of length 3 along x becomes (1, 0, 0).
            nose = nose != null && !(nose.length() < 1e-6) ? nose.normalized() : NORTH;
            velocity = velocity != null ? velocity : V3.ZERO;
            accel = accel != null ? accel : V3.ZERO;
            // Any vector of length at least 1e-6 is taken as given, with no rescaling to
            // STANDARD_GRAVITY's length.
            gravity = gravity != null && !(gravity.length() < 1e-6) ? gravity : STANDARD_GRAVITY;
        }

        /**
         * At rest means zero position, velocity and acceleration, identity rotation, facing NORTH,
         * under standard gravity.
         */
        public static final Body AT_REST = new Body(V3.ZERO, Quat.IDENTITY, NORTH,
                V3.ZERO, 0, 0, V3.ZERO, STANDARD_GRAVITY);
    }

    /** Impacts and airtime. */
    public record Log(
            double peak,
            double lastImpact,
            /** −1 when there was none. */
            int impactAge,
            double tripImpact,
            double airNow,
            double lastAir
    ) {
        /**
         * impactAge of −1 marks that no impact has happened; the zeros in the other fields carry
         * no meaning beyond this.
         */
        public static final Log NONE = new Log(0, 0, -1, 0, 0, 0);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  mass
    // ═══════════════════════════════════════════════════════════════════════

    public record Mass(
            double mass,
            double trainMass,
            double yawInertia,
            boolean comMeasured,
            V3 console,
            /** −1 means unknown. */
            int blocks
    ) {
        /**
         * Only console is defaulted; the numeric fields are kept as given, including NaN.
         */
        public Mass {
            console = console != null ? console : V3.ZERO;
        }
        /** NaN where unknown, rather than zero. */
        public static final Mass UNKNOWN = new Mass(Double.NaN, Double.NaN, Double.NaN,
                false, V3.ZERO, -1);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  wheels and governors
    // ═══════════════════════════════════════════════════════════════════════

    public record Wheel(
            /** 0 is the tractor. */
            int unit,
            int axle,
            int governor,
            float x, float y, float z,
            boolean driven,
            boolean steered,
            float radius,
            float capMass,
            float strength,
            float angle,
            float applied,
            float actual,
            float slip,
            float grip,
            float load,
            boolean airborne,
            int brake
    ) {}

    /**
     * A governor built with a null supply reports IDLE.
     */
    public enum Supply { OK, IDLE, NO_ROTATION, OVERSTRESSED, FOREIGN, EXCLUDED }

    public record Governor(
            String name,
            int unit,
            float x, float z,
            int applied,
            int commanded,
            float ratio,
            int wheels,
            int jets,
            boolean machine,
            Supply supply,
            boolean starved
    ) {
        /**
         * Names are cut to 8 characters, so longer labels are truncated, not rejected.
         */
        public Governor {
            name = clip(name, 8);
            supply = supply != null ? supply : Supply.IDLE;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  jets and propellers
    // ═══════════════════════════════════════════════════════════════════════

    public record Jet(
        String name,
        int unit,
        float x, float y, float z,
        V3 axis,
        JetKind kind,
        int job,
        float command,
        float force,
        float ceiling,
        float clear,
        JetSupply supply,
        boolean lit,
        boolean foreign,
        float rpm
    ) {
        /**
         * A missing axis defaults to +z, and a missing kind to PROPELLER; the name is clipped to 8
         * characters like a governor's.
         */
        public Jet {
            name = clip(name, 8);
            axis = axis != null ? axis : new V3(0, 0, 1);
            kind = kind != null ? kind : JetKind.PROPELLER;
            supply = supply != null ? supply : JetSupply.NONE;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  the whole articulated body
    // ═══════════════════════════════════════════════════════════════════════

    public record Unit(
            int index,
            /** −1 for the tractor. */
            int parent,
            BodyRole role,
            LinkKind link,
            TrailerMode mode,
            boolean placed,
            boolean foreign,
            float x, float z,
            float yaw,
            float articulation,
            float rate,
            float reading,
            float force,
            float snapShare,
            /** The {@link #FLAG_SWAYING} family. */
            int flags,
            int wheels,
            float mass,
            String name
    ) {
        /**
         * Flags are single bits, so several can be set at once in one int and tested one at a
         * time.
         */
        public static final int FLAG_SWAYING  = 1;
        public static final int FLAG_SNAPPING = 1 << 1;
        public static final int FLAG_POWERED  = 1 << 2;
        public static final int FLAG_DOCKING  = 1 << 3;
        public static final int FLAG_OVERRUN  = 1 << 4;
        public static final int FLAG_LOST     = 1 << 5;

        /**
         * Missing enums default to a plain jointed part with trailer mode off; the name is clipped
         * to 8 characters.
         */
        public Unit {
            role = role != null ? role : BodyRole.PART;
            link = link != null ? link : LinkKind.JOINT;
            mode = mode != null ? mode : TrailerMode.OFF;
            name = clip(name, 8);
        }

        /**
         * Passing a mask of several flags returns true if any one of them is set.
         */
        public boolean has(int flag) { return (flags & flag) != 0; }
        /**
         * Goes by index, not by parent, so a streamed unit at index 0 counts as the tractor.
         */
        public boolean isTractor() { return index == 0; }

        /** The tractor, as known before any unit has streamed. */
        public static final Unit TRACTOR = new Unit(0, -1, BodyRole.PART, LinkKind.JOINT,
                TrailerMode.OFF, true, false, 0, 0, 0, Float.NaN, 0, Float.NaN,
                Float.NaN, Float.NaN, 0, 0, Float.NaN, "B1");
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  the ties between them
    // ═══════════════════════════════════════════════════════════════════════

    /** A link between unit {@code a} and unit {@code b}, with each end's attachment point. */
    public record Tie(LinkKind kind, int a, float ax, float az, int b, float bx, float bz, float reading) {
        /**
         * A tie built with no kind is treated as a rope.
         */
        public Tie {
            kind = kind != null ? kind : LinkKind.ROPE;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  lights
    // ═══════════════════════════════════════════════════════════════════════

    public record Lights(
            boolean driving,
            boolean braking,
            boolean reversing,
            boolean boosting,
            float steer,
            boolean beam,
            List<Lamp> lamps
    ) {
        /**
         * The lamp list is capped like the top-level lists, at MAX_LAMPS with nulls dropped.
         */
        public Lights { lamps = capped(lamps, MAX_LAMPS); }
        /**
         * An empty immutable list, so DARK is shared safely between snapshots.
         */
        public static final Lights DARK = new Lights(false, false, false, false, 0, false, List.of());
    }

    public record Lamp(
            int unit,
            float x, float y, float z,
            int colour,
            LinkSource source,
            int strength,
            boolean proposed
    ) {
        /**
         * A missing source becomes LinkSource.OFF.
         */
        public Lamp {
            source = source != null ? source : LinkSource.OFF;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  machines
    // ═══════════════════════════════════════════════════════════════════════

    public record Machine(String name, int unit, float x, float z,
                          String drives, boolean runner,
                          int input,
                          float output,
                          int applied, boolean foreign) {
        /**
         * drives is clipped to 64 characters and name to 8.
         */
        public Machine {
            name = clip(name, 8);
            drives = clip(drives, 64);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  the sampled ground
    // ═══════════════════════════════════════════════════════════════════════

    /** A square of sampled ground heights around the craft. */
    public record Terrain(
            double originX, double originZ,
            /** Metres a cell. */
            double cell,
            int size,
            /** Row-major from the origin corner, {@link #UNKNOWN} where nothing was read. */
            short[] heights,
            double groundY
    ) {
        /**
         * Short.MIN_VALUE marks a cell with no reading, so real heights stay within the rest of
         * the short range.
         */
        public static final short UNKNOWN = Short.MIN_VALUE;
        public static final int MAX_SIZE = 48;

        /**
         * The grid is always size × size: the size is clamped to 0..48 and heights are copied into
         * a fresh array padded with UNKNOWN. With size 3 and only 5 heights given, cells 5 to 8
         * read as NaN; extra heights beyond 9 are dropped.
         */
        public Terrain {
            size = Math.max(0, Math.min(MAX_SIZE, size));
            short[] fixed = new short[size * size];
            Arrays.fill(fixed, UNKNOWN);
            if (heights != null) System.arraycopy(heights, 0, fixed, 0, Math.min(heights.length, fixed.length));
            heights = fixed;
            // A cell size that is zero, negative or NaN fails the test and becomes 4.
            cell = cell > 0 ? cell : 4;
        }

        /** Height at a cell, or NaN. */
        public double sample(int i, int j) {
            // Anything outside the grid returns NaN instead of throwing.
            if (i < 0 || j < 0 || i >= size || j >= size) return Double.NaN;
            // i is the column along x and j the row along z, so row j starts at j × size.
            short h = heights[j * size + i];
            return h == UNKNOWN ? Double.NaN : h;
        }

        /** Height of the cell containing a world point, without interpolation. */
        public double heightAt(double x, double z) {
            // A size of 0 means no sampling was done, so any point is unknown.
            if (size == 0) return Double.NaN;
            // floor keeps points just below the origin out of cell 0: with originX 100 and cell 4,
            // x = 109 gives i = 2, while x = 99 gives −1 and so NaN.
            int i = (int) Math.floor((x - originX) / cell);
            int j = (int) Math.floor((z - originZ) / cell);
            return sample(i, j);
        }

        /**
         * A zero-size grid with no ground level; heightAt on it always returns NaN.
         */
        public static final Terrain NONE = new Terrain(0, 0, 4, 0, new short[0], Double.NaN);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  recording
    // ═══════════════════════════════════════════════════════════════════════

    /** One fix on the minimap trail. */
    public record Fix(V3 position, long gameTime) {
        /**
         * A missing position is replaced with V3.NAN, never with the origin, so the minimap does
         * not plot a false point at zero.
         */
        public Fix { position = position != null ? position : V3.NAN; }
    }

    /** A bounded path. */
    public record Trail(List<Fix> fixes) {
        public static final int MAX_FIXES = 512;
        public static final Trail EMPTY = new Trail(List.of());

        /**
         * A trail longer than MAX_FIXES keeps its first 512 fixes, since capped cuts from the end.
         */
        public Trail { fixes = capped(fixes, MAX_FIXES); }
    }

    /** Distance and top speeds. */
    public record Odometer(double odometer, double trip, long tripTicks,
                           /** NaN until known. */
                           double topSpeed, double tripTop,
                           long tripStart) {
        /**
         * Top speeds start as NaN, so "never measured" is not mistaken for zero.
         */
        public static final Odometer ZERO = new Odometer(0, 0, 0, Double.NaN, Double.NaN, 0);
    }

    /** Parallel series, every array the same length, oldest first. */
    public record History(
            /** At least 1. */
            int periodTicks,
            long lastTick,
            float[] speed,
            float[] throttle,
            float[] brake,
            float[] steer,
            float[] latG,
            float[] lonG,
            float[] slip,
            float[] pitch
    ) {
        /**
         * Each series is cut to at most this many of its newest samples.
         */
        public static final int MAX_SAMPLES = 180;

        /**
         * A period of zero or below is raised to 1.
         */
        public History {
            periodTicks = Math.max(1, periodTicks);
            // Drop samples, not series, so every array keeps one length.
            int n = Math.min(MAX_SAMPLES, minLength(speed, throttle, brake, steer,
                    latG, lonG, slip, pitch));
            speed = tail(speed, n);
            throttle = tail(throttle, n);
            brake = tail(brake, n);
            steer = tail(steer, n);
            latG = tail(latG, n);
            lonG = tail(lonG, n);
            slip = tail(slip, n);
            pitch = tail(pitch, n);
        }

        /**
         * Valid for all series, since the constructor gives them one common length.
         */
        public int size() { return speed.length; }
        /**
         * The period of 10 only matters once samples exist; every series here is empty.
         */
        public static final History EMPTY = new History(10, 0, new float[0], new float[0],
                new float[0], new float[0], new float[0], new float[0], new float[0], new float[0]);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  events
    // ═══════════════════════════════════════════════════════════════════════

    public enum EventKind {
        /**
         * Event kinds carry no data; text and value in Event hold the details.
         */
        HELM,
        LEFT,
        IMPACT,
        AIRTIME,
        COUPLED,
        LOST,
        PROBLEM,
        CLEARED,
        TOP_SPEED,
        TRIP
    }

    public record Event(long tick, EventKind kind, float value, String text, V3 position) {
        /**
         * An event with no kind is filed as PROBLEM, its text is cut to 80 characters, and a
         * missing position becomes V3.NAN.
         */
        public Event {
            kind = kind != null ? kind : EventKind.PROBLEM;
            text = clip(text, 80);
            position = position != null ? position : V3.NAN;
        }
    }

    public record Events(List<Event> list) {
        public static final int MAX_EVENTS = 48;
        public static final Events NONE = new Events(List.of());

        /**
         * Past MAX_EVENTS the later entries in the list are dropped.
         */
        public Events { list = capped(list, MAX_EVENTS); }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  the measured envelope
    // ═══════════════════════════════════════════════════════════════════════

    /** Measured performance. {@code seconds} is zero when there is no measurement. */
    public record Envelope(
            double seconds,
            double topSpeed,
            double maxAccel,
            double maxDecel,
            double maxLatG,
            /** [{@link #BUCKETS}]; NaN where there was no measurement. */
            float[] turnRadius,
            double bucketWidth
    ) {
        /**
         * Fixed number of turn-radius buckets; the constructor forces the array to this length.
         */
        public static final int BUCKETS = 12;

        /**
         * Given values fill the buckets from the start, extra values are dropped, and any bucket
         * without a value stays NaN. Five radii leave buckets 5 to 11 as NaN.
         */
        public Envelope {
            float[] fixed = nanArray(BUCKETS);
            if (turnRadius != null) System.arraycopy(turnRadius, 0, fixed, 0, Math.min(BUCKETS, turnRadius.length));
            turnRadius = fixed;
            // A width that is zero, negative or NaN becomes 2.
            bucketWidth = bucketWidth > 0 ? bucketWidth : 2;
        }

        /** Whether a measurement was kept. */
        public boolean known() { return seconds > 0; }

        /**
         * seconds of 0 makes known() false; every other measure is NaN.
         */
        public static final Envelope UNKNOWN = new Envelope(0, Double.NaN, Double.NaN,
                Double.NaN, Double.NaN, nanArray(BUCKETS), 2);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  the shape
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * One body unit's structure: two packed occupancy grids, a top view and a
     * side view. Each grid is row-major, one bit a cell, lowest bit first.
     */
    public record Shape(
            int unit,
            /** Metres a cell. */
            double cell,
            int cols,
            int topRows,
            int sideRows,
            double originZ,
            double originX,
            double originY,
            byte[] top,
            byte[] side
    ) {
        /** The grid cap, per axis. */
        public static final int MAX_CELLS = 64;

        /**
         * Each axis is clamped to 0..64, and then the bit arrays are padded with zeros or cut to
         * fit exactly. With 10 columns and 5 top rows the top grid holds 50 bits in 7 bytes.
         */
        public Shape {
            cols = Math.max(0, Math.min(MAX_CELLS, cols));
            topRows = Math.max(0, Math.min(MAX_CELLS, topRows));
            sideRows = Math.max(0, Math.min(MAX_CELLS, sideRows));
            top = fitBits(top, cols * topRows);
            side = fitBits(side, cols * sideRows);
            // A cell size that is zero, negative or NaN becomes 1.
            cell = cell > 0 ? cell : 1;
        }

        /**
         * Tests columns only; with no columns both grids hold no bits.
         */
        public boolean isEmpty() { return cols == 0; }

        /** Is this cell occupied in the top view? */
        public boolean topAt(int i, int j) { return bit(top, i, j, topRows); }
        /** Is this cell occupied in the side view? */
        public boolean sideAt(int i, int j) { return bit(side, i, j, sideRows); }

        /**
         * Out-of-range cells are empty. Cell (3, 2) in a 10-column grid is bit 23: byte 2, bit 7.
         */
        private boolean bit(byte[] g, int i, int j, int rows) {
            if (i < 0 || j < 0 || i >= cols || j >= rows) return false;
            int n = j * cols + i;
            return (g[n >> 3] & (1 << (n & 7))) != 0;
        }

        /**
         * Columns run along the length, so the grid extent is cols times the cell size; width uses
         * the top view's rows.
         */
        public double length() { return cols * cell; }
        public double width() { return topRows * cell; }

        /**
         * Zero-sized grids with empty bit arrays, so topAt and sideAt return false for every cell.
         */
        public static final Shape NONE = new Shape(0, 1, 0, 0, 0, 0, 0, 0,
                new byte[0], new byte[0]);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  helpers
    // ═══════════════════════════════════════════════════════════════════════

    static String clip(String s, int max) {
        // Null becomes the empty string, so clipped fields are never null.
        if (s == null) return "";
        String t = s.strip();
        // The second strip drops any space left at the cut, so "ab cd" clipped to 3 gives "ab",
        // shorter than max.
        return t.length() <= max ? t : t.substring(0, max).strip();
    }

    /**
     * Expects a non-null list, which capped always returns; the result is unmodifiable.
     */
    static List<String> clipAll(List<String> in, int eachMax) {
        List<String> out = new ArrayList<>(in.size());
        for (String s : in) out.add(clip(s, eachMax));
        return List.copyOf(out);
    }

    /**
     * Null and empty inputs share List.of(), and the result is unmodifiable.
     */
    static <T> List<T> capped(List<T> in, int cap) {
        if (in == null || in.isEmpty()) return List.of();
        List<T> out = new ArrayList<>(Math.min(cap, in.size()));
        for (T t : in) {
            // Nulls are skipped before the cap check, so they take no slot: [a, null, b, c] capped
            // at 2 gives [a, b].
            if (t == null) continue;
            if (out.size() >= cap) break;
            out.add(t);
        }
        return List.copyOf(out);
    }

    /**
     * A null series counts as length 0, which drags the common length to 0. Called with no series
     * it also returns 0.
     */
    private static int minLength(float[]... series) {
        int n = Integer.MAX_VALUE;
        for (float[] s : series) n = Math.min(n, s == null ? 0 : s.length);
        return n == Integer.MAX_VALUE ? 0 : n;
    }

    /** The last {@code n} samples, oldest first. */
    private static float[] tail(float[] s, int n) {
        // n never exceeds the length of a non-null series here, since it comes from minLength, so
        // the copy start is never negative.
        if (s == null) return new float[0];
        float[] out = new float[n];
        System.arraycopy(s, s.length - n, out, 0, n);
        return out;
    }

    /**
     * Fills with NaN so that unset buckets read as "no measurement", not zero.
     */
    static float[] nanArray(int n) {
        float[] a = new float[n];
        Arrays.fill(a, Float.NaN);
        return a;
    }

    /**
     * Rounds the bit count up to whole bytes: 50 bits need 7. Extra input bytes are dropped, and
     * missing ones stay zero, which means empty cells.
     */
    private static byte[] fitBits(byte[] in, int bits) {
        byte[] out = new byte[(bits + 7) >> 3];
        if (in != null) System.arraycopy(in, 0, out, 0, Math.min(in.length, out.length));
        return out;
    }
}
