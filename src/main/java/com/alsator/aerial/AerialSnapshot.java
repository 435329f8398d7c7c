/*
 * Holds one immutable, validated view of an aircraft's state for the client, built as a record
 * whose nested records each normalise their own fields in compact constructors. Every nested value
 * falls back to a sentinel such as NONE, EMPTY or UNKNOWN when null, strings pass through clip,
 * lists through capped or tailList, and arrays are resized to fixed shapes, so readers can index
 * them without bounds checks. Updates never mutate: withRecorded, withBody and withMind build a
 * new snapshot through the canonical constructor, which reruns every clamp. Terrain and Silhouette
 * add lookups over their grids, and the static helpers at the end are shared by all nested
 * records.
 */
package com.alsator.aerial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Everything the client needs to operate a single aircraft.
 *
 * <p>The record is immutable. The canonical constructor replaces every missing
 * block with its sentinel and caps the name and every list, so downstream
 * consumers work from one validated value.</p>
 */
public record AerialSnapshot(
        long gameTime,
        String name,
        UUID shipId,
        int commands,

        Body body,
        Air air,
        Mass mass,
        List<Force> forces,
        List<Propeller> propellers,
        List<Balloon> balloons,
        Engine engine,
        Target target,
        Autopilot autopilot,
        Docking docking,

        List<Traffic> traffic,
        Terrain terrain,

        Route route,
        Trail trail,
        History history,
        Envelope envelope,

        Silhouette silhouette,
        Helm helm,
        Parts parts,
        Voyage voyage
) {

    /** Hard caps. */
    public static final int MAX_NAME = 48;
    /**
     * Caps on each list, applied by the canonical constructor through capped.
     */
    public static final int MAX_FORCES = 16;
    public static final int MAX_PROPELLERS = 32;
    public static final int MAX_BALLOONS = 16;
    public static final int MAX_TRAFFIC = 24;

    /** Sentinel for an absent tick. */
    public static final long NO_TICK = Long.MIN_VALUE;

    /** The compact canonical constructor: clamps every collaborator to a defined, hard-capped shape. */
    public AerialSnapshot {
        // A null name becomes the empty string; longer names are cut to 48 characters after
        // stripping.
        name = clip(name, MAX_NAME);
        body = body == null ? Body.AT_REST : body;
        air = air == null ? Air.NONE : air;
        mass = mass == null ? Mass.UNKNOWN : mass;
        // capped drops null elements and keeps the first entries in order, so a 20-entry force
        // list keeps entries 0 to 15, and the result is an unmodifiable copy.
        forces = capped(forces, MAX_FORCES);
        propellers = capped(propellers, MAX_PROPELLERS);
        balloons = capped(balloons, MAX_BALLOONS);
        // Target and docking are not defaulted here, so either may still be null after
        // construction.
        engine = engine == null ? Engine.NONE : engine;
        autopilot = autopilot == null ? Autopilot.OFF : autopilot;
        traffic = capped(traffic, MAX_TRAFFIC);
        terrain = terrain == null ? Terrain.NONE : terrain;
        route = route == null ? Route.NONE : route;
        trail = trail == null ? Trail.EMPTY : trail;
        history = history == null ? History.EMPTY : history;
        envelope = envelope == null ? Envelope.UNKNOWN : envelope;
        silhouette = silhouette == null ? Silhouette.NONE : silhouette;
        helm = helm == null ? Helm.NONE : helm;
        parts = parts == null ? Parts.NONE : parts;
        voyage = voyage == null ? Voyage.NONE : voyage;
    }

    /** Form without helm, parts and voyage; those take their sentinels. */
    public AerialSnapshot(long gameTime, String name, UUID shipId, int commands,
                          Body body, Air air, Mass mass, List<Force> forces,
                          List<Propeller> propellers, List<Balloon> balloons, Engine engine,
                          Target target, Autopilot autopilot, Docking docking,
                          List<Traffic> traffic, Terrain terrain,
                          Route route, Trail trail, History history, Envelope envelope,
                          Silhouette silhouette) {
        // Passing null for the last three blocks lets the canonical constructor substitute
        // Helm.NONE, Parts.NONE and Voyage.NONE.
        this(gameTime, name, shipId, commands, body, air, mass, forces, propellers, balloons,
                engine, target, autopilot, docking, traffic, terrain,
                route, trail, history, envelope, silhouette, null, null, null);
    }

    /** Does this aircraft answer a command of the given type? */
    public boolean accepts(AerialCommand command) {
        // commands is a bitmask; a command is accepted when its bit() value shares at least one
        // set bit with it, and a null command is never accepted.
        return command != null && (commands & command.bit()) != 0;
    }

    /**
     * A copy with the recorded trail, history and envelope replaced, keeping
     * every other block including the current voyage.
     */
    public AerialSnapshot withRecorded(Trail newTrail, History newHistory, Envelope newEnvelope) {
        // Delegates with the current voyage, so both overloads share one construction path.
        return withRecorded(newTrail, newHistory, newEnvelope, voyage);
    }

    /**
     * As {@link #withRecorded(Trail, History, Envelope)}, but also replacing the voyage.
     */
    public AerialSnapshot withRecorded(Trail newTrail, History newHistory, Envelope newEnvelope, Voyage newVoyage) {
        // Goes through the canonical constructor, so the new trail, history and envelope are
        // clamped and null ones become their sentinels; every other field is passed through
        // unchanged.
        return new AerialSnapshot(gameTime, name, shipId, commands,
                body, air, mass, forces, propellers, balloons, engine, target, autopilot, docking,
                traffic, terrain, route, newTrail, newHistory, newEnvelope, silhouette, helm, parts, newVoyage);
    }

    /** A copy with a different body. */
    public AerialSnapshot withBody(Body newBody) {
        // A null body becomes Body.AT_REST in the canonical constructor.
        return new AerialSnapshot(gameTime, name, shipId, commands,
                newBody, air, mass, forces, propellers, balloons, engine, target, autopilot, docking,
                traffic, terrain, route, trail, history, envelope, silhouette, helm, parts, voyage);
    }

    /**
     * A copy with the helm and parts replaced, preserving everything else.
     */
    public AerialSnapshot withMind(Helm newHelm, Parts newParts) {
        // Null helm or parts fall back to Helm.NONE or Parts.NONE; the helm's notes and guard were
        // already normalised by its own constructor.
        return new AerialSnapshot(gameTime, name, shipId, commands,
                body, air, mass, forces, propellers, balloons, engine, target, autopilot, docking,
                traffic, terrain, route, trail, history, envelope, silhouette, newHelm, newParts, voyage);
    }

    // =========================================================  value types

    /** Rigid-body state. */
    public record Body(V3 position, Quat orientation, V3 nose, V3 velocity, V3 spin) {

        /**
         * Origin, identity orientation, nose along negative z, and no motion.
         */
        public static final Body AT_REST = new Body(V3.ZERO, Quat.IDENTITY, new V3(0.0, 0.0, -1.0), V3.ZERO, V3.ZERO);

        public Body {
            position = position == null ? V3.ZERO : position;
            // Orientation is stored normalised; a nose shorter than 1e-6 has no usable direction
            // and is replaced by negative z rather than normalised.
            orientation = orientation == null ? Quat.IDENTITY : orientation.normalized();
            nose = nose == null || nose.length() < 1.0e-6 ? new V3(0.0, 0.0, -1.0) : nose.normalized();
            velocity = velocity == null ? V3.ZERO : velocity;
            spin = spin == null ? V3.ZERO : spin;
        }
    }

    /**
     * The air about the aircraft and the gravity acting on it.
     */
    public record Air(boolean measured, V3 velocity, double pressure, double pressureAbove, double seaLevel, V3 gravity) {

        /** The static-pressure probe offset. */
        public static final double PROBE = 16.0;

        /**
         * Unmeasured: both pressures are NaN, and the gravity matches the fallback used in the
         * constructor below.
         */
        public static final Air NONE = new Air(false, V3.ZERO, Double.NaN, Double.NaN, 63.0, new V3(0, -11, 0));

        public Air {
            velocity = velocity == null ? V3.ZERO : velocity;
            // Only velocity and gravity are defaulted; the pressure fields pass through, so NaN
            // marks them unknown.
            gravity = gravity == null ? new V3(0, -11, 0) : gravity;
        }
    }

    /**
     * The ship's mass, inertia, block count and carried load.
     */
    public record Mass(double mass, V3 inertia, int blocks, double load) {

        /** The sentinel for an unknown mass. */
        public static final Mass UNKNOWN = new Mass(Double.NaN, V3.NAN, -1, Double.NaN);

        /**
         * Three-argument form: load is NaN, so carried() returns the bare mass.
         */
        public Mass(double mass, V3 inertia, int blocks) {
            this(mass, inertia, blocks, Double.NaN);
        }

        public Mass {
            // A null inertia becomes V3.NAN, keeping unknown distinct from zero.
            inertia = inertia == null ? V3.NAN : inertia;
        }

        /** Mass plus the load, when a positive finite load is known. */
        public double carried() {
            // Example: mass 1000 and load 200 give 1200; a NaN, infinite, zero or negative load
            // leaves 1000.
            return Double.isFinite(load) && load > 0.0 ? mass + load : mass;
        }
    }

    /**
     * One force group: its force and the point it acts at.
     */
    public record Force(String group, V3 force, V3 centre) {

        public Force {
            // Group names are clipped to 24 characters; a null centre becomes V3.NAN, not the
            // origin.
            group = clip(group, 24);
            force = force == null ? V3.ZERO : force;
            centre = centre == null ? V3.NAN : centre;
        }
    }

    /**
     * One propeller.
     */
    public record Propeller(
            String name,
            String kind,
            V3 position,
            V3 direction,
            double staticThrust,
            double airflow,
            double airflowScaling,
            double pressure,
            double rpm,
            double shaftStress,
            boolean active
    ) {

        public Propeller {
            name = clip(name, 24);
            kind = clip(kind, 12);
            position = position == null ? V3.ZERO : position;
            // Directions shorter than 1e-9 cannot be normalised, so they default to negative z;
            // all others are scaled to unit length.
            direction = direction == null || direction.length() < 1.0e-9 ? new V3(0.0, 0.0, -1.0) : direction.normalized();
        }
    }

    /**
     * One balloon.
     *
     * <p>{@code heaters} and {@code lit} are {@code -1} when unknown.</p>
     */
    public record Balloon(
            String name,
            String kind,
            V3 position,
            double lift,
            double filled,
            double target,
            double capacity,
            double fillRate,
            double gasOutput,
            double pressure,
            int heaters,
            int lit,
            boolean driven
    ) {

        /** Form without heater counts: both unknown, and driven. */
        public Balloon(String name, String kind, V3 position, double lift,
                       double filled, double target, double capacity, double fillRate, double gasOutput, double pressure) {
            // -1 for heaters and lit marks them unknown, and driven defaults to true.
            this(name, kind, position, lift, filled, target, capacity, fillRate, gasOutput, pressure, -1, -1, true);
        }

    /**
     * Only the strings and position are normalised; numeric fields, NaN included, pass through.
     */
    public Balloon {
        name = clip(name, 24);
        kind = clip(kind, 12);
        position = position == null ? V3.ZERO : position;
    }
    }

    /**
     * The engines: count, fuel time, burn fraction and whether they are superheated.
     */
    public record Engine(int count, double fuelSeconds, double burnFraction, boolean superHeated) {

        /**
         * No engines; fuel time and burn fraction are unknown.
         */
        public static final Engine NONE = new Engine(0, Double.NaN, Double.NaN, false);
    }

    /**
     * A target: its label, its position and where it came from.
     */
    public record Target(String label, V3 position, String source) {

        public Target {
            label = clip(label, 32);
            source = clip(source, 16);
            // Unlike Propeller, a null position becomes V3.NAN, so a missing target reads as
            // unknown rather than at the origin.
            position = position == null ? V3.NAN : position;
        }
    }

    /**
     * The autopilot: mode, engagement, targets, lookahead and authorities.
     */
    public record Autopilot(
            String mode,
            boolean engaged,
            double targetAltitude,
            double targetSpeed,
            double targetHeading,
            V3 lookahead,
            double authThrottle,
            double authYaw,
            double authPitch,
            double authLift
    ) {

        /**
         * Mode OFF, not engaged, with every target and authority NaN.
         */
        public static final Autopilot OFF = new Autopilot("OFF", false,
                Double.NaN, Double.NaN, Double.NaN, V3.NAN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);

        public Autopilot {
            mode = clip(mode, 16);
            // The mode is clipped to 16 characters; the numeric set-points and authorities are not
            // checked.
            lookahead = lookahead == null ? V3.NAN : lookahead;
        }
    }

    /**
     * A docking partner, whether it is connected, and the offset and relative motion.
     */
    public record Docking(String partner, boolean connected, V3 offset, V3 relative) {

        public Docking {
            partner = clip(partner, 32);
            offset = offset == null ? V3.NAN : offset;
            // An unknown offset becomes NaN, but missing relative motion is treated as none, zero.
            relative = relative == null ? V3.ZERO : relative;
        }
    }

    /** Another ship, for the radar. */
    public record Traffic(String name, UUID id, V3 position, V3 velocity, double radius) {

        public Traffic {
            name = clip(name, 24);
            // A contact without a position gets V3.NAN, so it can be told apart from one at the
            // origin.
            position = position == null ? V3.NAN : position;
            velocity = velocity == null ? V3.ZERO : velocity;
        }
    }

    /**
     * A square grid of ground heights around the aircraft, row-major, with
     * {@link #UNKNOWN} marking cells that carry no height.
     */
    public record Terrain(double originX, double originZ, double cell, int size, short[] heights,
                          double groundY, double clearance) {

        /** Height value for a cell with no data. */
        public static final short UNKNOWN = -32768;
        /**
         * Grids hold at most 48 by 48 cells.
         */
        public static final int MAX_SIZE = 48;

        /**
         * A zero-size grid, so heightAt always returns NaN.
         */
        public static final Terrain NONE = new Terrain(0.0, 0.0, 8.0, 0, new short[0], Double.NaN, Double.NaN);

        public Terrain {
            // Size is clamped to 0 through 48; a size of 60 becomes 48, giving a grid of 2304
            // cells.
            size = Math.max(0, Math.min(MAX_SIZE, size));
            // A fresh array is always built and filled by copying, so the record does not hold the
            // caller's array.
            short[] grid = new short[size * size];
            if (heights != null) {
                // Input heights beyond size * size are dropped; any missing ones are filled with
                // UNKNOWN by the loop below.
                System.arraycopy(heights, 0, grid, 0, Math.min(heights.length, grid.length));
                for (int i = heights.length; i < grid.length; i++) {
                    grid[i] = UNKNOWN;
                }
            } else {
                // With no heights at all, every cell is unknown.
                Arrays.fill(grid, UNKNOWN);
            }
            heights = grid;
            // A zero, negative or NaN cell size falls back to 8.
            cell = cell > 0.0 ? cell : 8.0;
        }

        /**
         * Bilinear height at a world point; falls back to the nearest cell when
         * any of the four neighbours is unknown.
         */
        public double heightAt(double x, double z) {
            if (size == 0) {
                return Double.NaN;
            }
            // Cell centres sit at (index + 0.5) * cell from the origin, so subtracting 0.5 puts gx
            // on centre coordinates; with origin 0 and cell 8, x = 24 gives gx = 2.5.
            double gx = (x - originX) / cell - 0.5;
            double gz = (z - originZ) / cell - 0.5;
            // floor rather than a cast, so a negative gx still rounds down; in the example col = 2
            // and fx = 0.5.
            int col = (int) Math.floor(gx);
            int row = (int) Math.floor(gz);
            double fx = gx - col;
            double fz = gz - row;
            double h00 = sample(col, row);
            double h10 = sample(col + 1, row);
            double h01 = sample(col, row + 1);
            double h11 = sample(col + 1, row + 1);
            // All four neighbours must be known; sample returns NaN off the grid, so points at the
            // edge take the fallback.
            if (!Double.isNaN(h00) && !Double.isNaN(h10) && !Double.isNaN(h01) && !Double.isNaN(h11)) {
                double near = h00 + (h10 - h00) * fx;
                // Blends along x on both rows, then along z; with fx = 0.5 and fz = 0 the result
                // is the mean of h00 and h10.
                return near + (h01 + (h11 - h01) * fx - near) * fz;
            }
            // Nearest cell by rounding, so gx = 2.5 rounds to column 3; this can still be NaN when
            // that cell is unknown or off the grid.
            return sample((int) Math.round(gx), (int) Math.round(gz));
        }

        /** Height of one cell, or NaN when out of range or unknown. */
        public double sample(int col, int row) {
            if (col >= 0 && row >= 0 && col < size && row < size) {
                // Row-major: column col of row row sits at row * size + col.
                short h = heights[row * size + col];
                return h == UNKNOWN ? Double.NaN : h;
            }
            return Double.NaN;
        }
    }

    // ===================================================  recorded history

    /** A named route and the index of its active waypoint. */
    public record Route(String name, List<Waypoint> points, int active) {

        public static final int MAX_POINTS = 128;

        /**
         * Empty name and no points; active clamps to 0.
         */
        public static final Route NONE = new Route("", List.of(), 0);

        public Route {
            name = clip(name, 32);
            points = capped(points, MAX_POINTS);
            // active is held within the point list: with 5 points an index of 9 becomes 4, a
            // negative index becomes 0, and with no points it is 0.
            active = Math.max(0, Math.min(Math.max(0, points.size() - 1), active));
        }

        public boolean isEmpty() {
            return points.isEmpty();
        }
    }

    /** One route point and its speed. */
    public record Waypoint(V3 position, double speed) {

        public Waypoint {
            position = position == null ? V3.NAN : position;
        }
    }

    /** Recorded positions. */
    public record Trail(List<Fix> fixes) {

        public static final int MAX_FIXES = 512;

        public static final Trail EMPTY = new Trail(List.of());

        /**
         * Keeps the first 512 non-null fixes, in the order given.
         */
        public Trail {
            fixes = capped(fixes, MAX_FIXES);
        }
    }

    /** One recorded position and its game time. */
    public record Fix(V3 position, long gameTime) {}

    /**
     * The ship's recent past, kept as parallel arrays oldest-first.
     */
    public record History(int periodTicks, long lastTick, float[] altitude, float[] airspeed,
                          float[] verticalSpeed, float[] support, float[] crossTrack) {

        /**
         * At most 150 samples per series; the oldest are dropped first.
         */
        public static final int MAX_SAMPLES = 150;

        /**
         * A 40-tick period, lastTick 0 and five empty series.
         */
        public static final History EMPTY = new History(40, 0L, new float[0], new float[0], new float[0], new float[0], new float[0]);

        public History {
            // A zero or negative period becomes 1.
            periodTicks = Math.max(1, periodTicks);
            // Clamp every ring to the common tail length, so a truncated wire can
            // never leave one series a sample longer than another.
            int n = Math.min(MAX_SAMPLES, minLength(altitude, airspeed, verticalSpeed, support, crossTrack));
            // Example: 150 altitude and 149 airspeed samples give n = 149, and altitude loses its
            // oldest sample. Any null series makes n = 0, so every series comes out empty.
            altitude = tail(altitude, n);
            airspeed = tail(airspeed, n);
            verticalSpeed = tail(verticalSpeed, n);
            support = tail(support, n);
            crossTrack = tail(crossTrack, n);
        }

        /** Number of samples held. */
        public int size() {
            // Valid for every series, since the constructor gives them all the same length.
            return altitude.length;
        }
    }

    /**
     * The aircraft's observed performance.
     *
     * <p>{@link #turnRadius} always has {@link #BUCKETS} entries; unknown ones are NaN.</p>
     */
    public record Envelope(double seconds, double topSpeed, double bestClimb,
                           double maxSink, double maxYawRate, double maxAccel,
                           double maxDecel, float[] turnRadius, double bucketWidth) {

        public static final int BUCKETS = 16;

        public static final Envelope UNKNOWN = new Envelope(0.0, Double.NaN, Double.NaN, Double.NaN,
                Double.NaN, Double.NaN, Double.NaN, nanArray(BUCKETS), 2.0);

        public Envelope {
            // Unknown buckets stay NaN; given radii fill the first buckets, and a longer array is
            // cut at 16.
            float[] r = nanArray(BUCKETS);
            if (turnRadius != null) {
                System.arraycopy(turnRadius, 0, r, 0, Math.min(BUCKETS, turnRadius.length));
            }
            turnRadius = r;
            // Bucket width must be positive; zero, negative or NaN gives 2.
            bucketWidth = bucketWidth > 0.0 ? bucketWidth : 2.0;
        }

        /** Has she been observed at all, or is this still the sentinel? */
        public boolean known() {
            // UNKNOWN carries zero seconds, so it reports false; any positive observation time
            // reports true.
            return seconds > 0.0;
        }
    }

    /**
     * The aircraft's hull as two bit grids, a side view and a top view.
     *
     * <p>Side and top bits are both indexed {@code row * cols + col}.</p>
     */
    public record Silhouette(double cell, int cols, int sideRows, int topRows,
                              double originF, double originU, double originR,
                              byte[] side, byte[] top,
                              // Optional envelope grids over the same two planes;
                              // empty when none was sent.
                              byte[] envSide, byte[] envTop) {

        /** Largest number of columns or rows accepted. */
        public static final int MAX_CELLS = 96;

        /**
         * No columns or rows and empty grids, so isEmpty is true.
         */
        public static final Silhouette NONE = new Silhouette(1.0, 0, 0, 0, 0, 0, 0, new byte[0], new byte[0]);

        /** The nine-argument form: no envelope grids. */
        public Silhouette(double cell, int cols, int sideRows, int topRows,
                          double originF, double originU, double originR,
                          byte[] side, byte[] top) {
            // Passes null envelope grids, which the constructor turns into empty arrays.
            this(cell, cols, sideRows, topRows, originF, originU, originR, side, top, null, null);
        }

        public Silhouette {
            // Each dimension is clamped to 0 through 96 before the bit counts are computed, so
            // cols * rows is at most 9216 bits.
            cols = Math.max(0, Math.min(MAX_CELLS, cols));
            sideRows = Math.max(0, Math.min(MAX_CELLS, sideRows));
            topRows = Math.max(0, Math.min(MAX_CELLS, topRows));
            // Hold the bitsets to exactly the cells they describe: a short or
            // oversized wire array must never let bit(col,row) index past the
            // end of the data.
            side = fitBits(side, cols * sideRows);
            top = fitBits(top, cols * topRows);
            // An absent envelope grid stays empty; a present one is fitted to the
            // same shape as the hull grid.
            envSide = envSide == null || envSide.length == 0 ? new byte[0]
                    : fitBits(envSide, cols * sideRows);
            envTop = envTop == null || envTop.length == 0 ? new byte[0]
                    : fitBits(envTop, cols * topRows);
            // A non-positive or NaN cell size falls back to 1.
            cell = cell > 0.0 ? cell : 1.0;
        }

        /** A copy carrying the given envelope grids. */
        public Silhouette withEnvelope(byte[] envSide, byte[] envTop) {
            // Goes through the canonical constructor, so the new grids are fitted to this
            // profile's shape; null or empty grids clear the envelope.
            return new Silhouette(cell, cols, sideRows, topRows, originF, originU, originR, side, top, envSide, envTop);
        }

        public boolean isEmpty() {
            return cols == 0;
        }

        /** Are any envelope grids present? */
        public boolean hasEnvelope() {
            // Emptiness is reliable because the constructor stores absent grids as zero-length
            // arrays.
            return envSide.length > 0 || envTop.length > 0;
        }

        /** Is side cell {@code (col, row)} hull? */
        public boolean sideAt(int col, int row) {
            // The index is computed before the bounds check in bit, but the array is only read
            // after it passes.
            return bit(side, row * cols + col, col, row, sideRows);
        }

        /** Is top cell {@code (col, row)} hull? */
        public boolean topAt(int col, int row) {
            return bit(top, row * cols + col, col, row, topRows);
        }

        /** Is side cell {@code (col, row)} set in the envelope grid? */
        public boolean envSideAt(int col, int row) {
            // An empty grid has no bytes, so the length test must come first or bit would index an
            // empty array for an in-range cell.
            return envSide.length > 0 && bit(envSide, row * cols + col, col, row, sideRows);
        }

        /** Is top cell {@code (col, row)} set in the envelope grid? */
        public boolean envTopAt(int col, int row) {
            return envTop.length > 0 && bit(envTop, row * cols + col, col, row, topRows);
        }

        private boolean bit(byte[] b, int i, int col, int row, int rows) {
            // Rejects coordinates off the grid, including columns past cols that would otherwise
            // wrap into the next row.
            if (col < 0 || row < 0 || col >= cols || row >= rows) {
                return false;
            }
            // Bits are packed least-significant first: with 10 columns, cell (3, 1) is bit 13,
            // which is bit 5 of byte 1.
            return (b[i >> 3] & (1 << (i & 7))) != 0;
        }

        /** The profile's length: columns times cell size. */
        public double length() {
            // Example: 40 columns of cell 0.5 give 20.
            return cols * cell;
        }
    }

    /**
     * The helm's read-back: mode, pilot, telegraph, held set-points, ceilings,
     * lift use, guard verdict, intent and notes.
     */
    public record Helm(String mode, String leave, String pilot, long since,
                       String feel,
                       double order, double engine,
                       int rings, boolean braking,
                       double heldAltitude, double flownAltitude,
                       double heldHeading, double heldSpeed,
                       double fullAhead,
                       double ceiling,
                       double balloonCeiling,
                       double cap,
                       double worldTop,
                       double liftUse, boolean liftShort,
                       boolean weighing,
                       double trim,
                       int staff,
                       V3 anchor,
                       Guard guard,
                       String intent,
                       boolean intentAlert,
                       List<String> notes,
                       double thrustAhead, double thrustAstern, double thrustTurn) {

        /** A helm with nothing to say. */
        public static final Helm NONE = new Helm("", "", "", NO_TICK, "",
                0, 0, 0, false,
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, false, false, 0.0, 0,
                V3.NAN, Guard.NONE, "", false, List.of(),
                Double.NaN, Double.NaN, Double.NaN);

        public Helm {
            // Strings are stripped and clipped, and a null becomes empty, which is what known()
            // tests for mode.
            mode = clip(mode, 16);
            leave = clip(leave, 16);
            pilot = clip(pilot, 32);
            feel = clip(feel, 12);
            anchor = anchor == null ? V3.NAN : anchor;
            guard = guard == null ? Guard.NONE : guard;
            // The intent shares the 180-character limit used for notes.
            intent = clip(intent, 180);
            // Blank notes are skipped so they never take one of the slots.
            var kept = new ArrayList<String>();
            if (notes != null) {
                for (String n : notes) {
                    // Nulls and blanks are skipped before the count test, so five notes with a
                    // blank second keep four; notes after the fourth non-blank are dropped.
                    if (n != null && !n.isBlank() && kept.size() < MAX_NOTES) kept.add(clip(n, 180));
                }
            }
            // Stored unmodifiable, so the list cannot grow past MAX_NOTES after construction.
            notes = List.copyOf(kept);
        }

        /**
         * An empty mode, as in Helm.NONE, means nothing is known.
         */
        public boolean known() { return !mode.isEmpty(); }
        public boolean moored() { return "MOORED".equals(mode); }
        public boolean atHelm() { return "HELM".equals(mode); }
        /** At anchor, keeping course or going to a point. */
        public boolean unattended() {
            // Mode tests compare exact strings, so a mode in different case matches none of them.
            return "ANCHOR".equals(mode)
                    || "KEEP_COURSE".equals(mode)
                    || "GO_TO".equals(mode);
        }

        /**
         * At the helm, or in one of the {@link #unattended()} modes.
         */
        public boolean flying() {
            return atHelm() || unattended();
        }

        /** A copy with the telegraph order and engine replaced. */
        public Helm withTelegraph(double newOrder, double newEngine) {
            // Everything but order and engine is passed through; strings and notes are re-clipped,
            // which leaves them unchanged as they already fit.
            return new Helm(mode, leave, pilot, since, feel, newOrder, newEngine, rings, braking, heldAltitude, flownAltitude, heldHeading, heldSpeed, fullAhead, ceiling, balloonCeiling, cap, worldTop, liftUse, liftShort, weighing, trim, staff, anchor, guard, intent, intentAlert, notes, thrustAhead, thrustAstern, thrustTurn);
        }

        public static final int MAX_NOTES = 4;
        /** Longest a note may run, in characters. */
        public static final int MAX_NOTE = 180;
    }

    /**
     * The guard's verdict and the figures behind it.
     */
    public record Guard(String verdict, double floor, double speedCap,
                        double groundY, double distance, double peakY, double peakAt, double seen) {

        /** The sentinel for a guard that has nothing to report. */
        public static final Guard NONE = new Guard("CLEAR", Double.NaN, Double.NaN,
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.POSITIVE_INFINITY);

        public Guard {
            // A null or blank verdict becomes CLEAR, so acting() reads it as nothing to report;
            // other verdicts are clipped to 8 characters.
            verdict = verdict == null || verdict.isBlank() ? "CLEAR" : clip(verdict, 8);
        }

        /** Is the verdict anything other than CLEAR? */
        public boolean acting() {
            return !"CLEAR".equals(verdict);
        }
    }

    // ==========================================================  mechanism

    /**
     * The aircraft's parts, what has been learned about it, and whether it has a bridge.
     */
    public record Parts(List<Part> parts, Learned learned, boolean bridge) {

        /** Most parts kept. */
        public static final int MAX = 96;

        /**
         * No parts, nothing learned and no bridge.
         */
        public static final Parts NONE = new Parts(List.of(), Learned.NONE, false);

        public Parts {
            // Keeps the first 96 non-null parts; a null learned becomes Learned.NONE.
            parts = capped(parts, MAX);
            learned = learned == null ? Learned.NONE : learned;
        }

        /** Every part of one {@link Part#kind}, in list order. */
        public List<Part> of(int kind) {
            // Builds a new mutable list on each call; the stored list is unmodifiable and left
            // untouched.
            var out = new ArrayList<Part>();
            for (Part p : parts) {
                if (p.kind() == kind) out.add(p);
            }
            return out;
        }

        public boolean isEmpty() {
            return parts.isEmpty();
        }
    }

    /** One part: its kind, name, job, state, position, direction and values. */
    public record Part(int kind, String name, String job, int state,
                       V3 at, V3 dir, double value, double extra) {

        /** Part kinds. */
        public static final int GOVERNOR = 0;
        public static final int THRUSTER = 1;
        public static final int FIN = 2;
        public static final int LAMP = 3;
        public static final int TOOL = 4;
        public static final int GUN = 5;

        /** Part states. */
        public static final int OK = 0;
        public static final int STARVED = 1;
        public static final int OVERSTRESSED = 2;
        public static final int FOREIGN = 3;
        public static final int OFF = 4;
        public static final int NO_FUEL = 5;
        public static final int NO_POWER = 6;
        public static final int STUCK = 7;
        public static final int BRIDGE = 8;

        public static final int RECEIVER = 0;
        public static final int WHITE = 1;
        public static final int RED = 2;
        public static final int AMBER = 3;

        public Part {
            name = clip(name, 24);
            job = clip(job, 16);
            at = at == null ? V3.ZERO : at;
            // A direction too short to normalise defaults to V3.UP, unlike propellers, which
            // default to negative z.
            dir = dir == null || dir.length() < 1.0e-9 ? V3.UP : dir.normalized();
        }

        /** Is this a governor or a thruster? */
        public boolean engine() {
            return kind == GOVERNOR || kind == THRUSTER;
        }

        /** Is this part in one of the trouble states? */
        public boolean trouble() {
            // OK, OFF and BRIDGE do not count as trouble, and neither does any state number
            // outside the listed ones.
            return state == STARVED || state == OVERSTRESSED || state == FOREIGN
                    || state == NO_FUEL || state == NO_POWER || state == STUCK;
        }

    }

    /**
     * What has been learned about the ship; NaN where nothing is known yet.
     */
    public record Learned(double drag, double wing, double lean, double hidden, double turnDrag,
                          int propsKnown, int props) {

        public static final Learned NONE = new Learned(Double.NaN, Double.NaN, Double.NaN,
                Double.NaN, Double.NaN, 0, 0);

        public boolean known() {
            // Only drag decides: a finite drag means learned, whatever the other figures hold.
            return Double.isFinite(drag);
        }
    }

    // =========================================================  the voyage

    /**
     * The current flight plus the most recent completed one.
     */
    public record Voyage(long takeoff, double seconds, double distance, double highest,
                         int tracePeriod, long traceLast, float[] trace,
                         List<Event> events, Leg last) {

        /** Most altitude samples kept. */
        public static final int MAX_TRACE = 240;
        /** Most events kept. */
        public static final int MAX_EVENTS = 48;

        /**
         * takeoff is NO_TICK, so aloft() is false, and last is null, so no completed leg is known.
         */
        public static final Voyage NONE = new Voyage(NO_TICK, 0.0, 0.0, Double.NaN,
                20, 0L, new float[0], List.of(), null);

        public Voyage {
            // A zero or negative trace period becomes 1.
            tracePeriod = Math.max(1, tracePeriod);
            // The most recent samples survive the clamp (the tail).
            trace = trace == null ? new float[0] : tail(trace, Math.min(MAX_TRACE, trace.length));
            // Keeps the window of the last 48 events; nulls in that window are dropped, not
            // replaced by older events.
            events = tailList(events, MAX_EVENTS);
        }

        /** Is a flight in progress? */
        public boolean aloft() {
            // Compares against the sentinel, so any real take-off tick, even 0, counts as aloft.
            return takeoff != NO_TICK;
        }
    }

    /**
     * One event of a flight, stamped with the altitude at which it happened.
     */
    public record Event(long tick, int kind, int level, String text, float altitude) {

        /** Event kinds. */
        public static final int TAKEOFF = 0;
        public static final int LANDED = 1;
        public static final int ORDER = 2;
        public static final int MODE = 3;
        public static final int PILOT = 4;
        public static final int WEIGHED = 5;
        public static final int GUARD = 6;
        public static final int ALERT = 7;
        public static final int ARRIVED = 8;
        public static final int LOAD = 9;

        public Event {
            // Only the text is normalised; kind and level are not checked against the constants.
            text = clip(text, 64);
        }
    }

    /**
     * A completed flight, from take-off to landing.
     */
    public record Leg(long takeoff, long landed, double seconds,
                      double distance, double highest, int alerts, int orders) {}

    /** Strip and clip to at most {@code max} chars; null becomes empty. */
    static String clip(String value, int max) {
        // Null gives empty.
        if (value == null) return "";
        String s = value.strip();
        // Whitespace is stripped, the text is cut to max, and it is stripped again so a cut never
        // leaves a trailing space: "ab cd" with max 3 gives "ab".
        return s.length() <= max ? s : s.substring(0, max).strip();
    }

    /** Clamp a list to its cap and defend against null elements. */
    static <T> List<T> capped(List<T> source, int max) {
        // Null or empty input returns an empty immutable list without building anything.
        if (source == null || source.isEmpty()) return List.of();
        var out = new ArrayList<T>(Math.min(max, source.size()));
        for (T t : source) {
            // Nulls are skipped before the cap test, so they never use a slot: [a, null, b, c]
            // with max 2 gives [a, b].
            if (t == null) continue;
            if (out.size() >= max) break;
            out.add(t);
        }
        // The copy is unmodifiable, so a record's list cannot be changed after construction.
        return List.copyOf(out);
    }


    private static int minLength(float[]... arrays) {
        int min = Integer.MAX_VALUE;
        // A null array counts as length 0, which forces the common length for all series to 0.
        for (var a : arrays) min = Math.min(min, a == null ? 0 : a.length);
        // With no arrays passed, the loop never runs and 0 is returned instead of
        // Integer.MAX_VALUE.
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    /** The LAST {@code n} entries — the arrays are kept oldest-first, so the tail is the recent past. */
    private static float[] tail(float[] a, int n) {
        // n must not exceed a.length; both callers pass a minimum or capped length, so the copy
        // start a.length - n is never negative.
        if (a == null) return new float[0];
        var out = new float[n];
        System.arraycopy(a, a.length - n, out, 0, n);
        return out;
    }

    /** The last {@code n} non-null entries — {@link #capped} keeps the head instead. */
    static <T> List<T> tailList(List<T> source, int n) {
        if (source == null || source.isEmpty()) return List.of();
        var out = new ArrayList<T>(Math.min(n, source.size()));
        // Starts n positions from the end and drops nulls in that window, so [a, b, null] with n 2
        // gives [b].
        for (int i = Math.max(0, source.size() - n); i < source.size(); i++) {
            if (source.get(i) != null) out.add(source.get(i));
        }
        return List.copyOf(out);
    }

    /** An all-NaN array of a fixed width. */
    static float[] nanArray(int n) {
        // Used for envelope turn radii, where NaN marks a bucket with no data.
        var a = new float[n];
        java.util.Arrays.fill(a, Float.NaN);
        return a;
    }

    /**
     * Hold a bitset to exactly {@code n} bits: zero-padded, or truncated, so the
     * bit accessors are safe against whatever length a wire actually carried.
     */
    private static byte[] fitBits(byte[] source, int n) {
        // Rounds up to whole bytes, so 10 bits need 2 bytes.
        var out = new byte[(n + 7) >> 3];
        // Missing source bytes stay zero, so absent bits read as not set, and surplus source bytes
        // are ignored.
        if (source != null) System.arraycopy(source, 0, out, 0, Math.min(source.length, out.length));
        return out;
    }
}
