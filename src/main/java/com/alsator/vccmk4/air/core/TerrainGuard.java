/*
 * Works out, each tick, how high an air ship must hold and how fast it may fly so its keel clears
 * the ground on its path. A caller picks a direction with track and a look-ahead span with reach,
 * then samples the ground once with read into a Profile. Profile.ahead re-expresses that sweep
 * from the present position, and assess turns it into a Result, using climbTime and stopSpeed to
 * turn distances into times and speeds. Everything is static or an immutable record, so nothing is
 * shared between ticks. The caller applies the returned floor through Result.fly and enforces
 * speedCap itself.
 */
package com.alsator.vccmk4.air.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleBinaryOperator;

/**
 * Keeps an air ship clear of the ground ahead. The guard reads the ground along the ship's
 * track, raises the altitude to hold when terrain ahead is above it, slows the ship when the
 * climb would not fit in the time left, and stops it short of terrain above the ceiling or of
 * ground it could not read.
 *
 * <p>This class moves no actuator: it only returns the altitude floor and speed cap to apply.
 */
public final class TerrainGuard {

    private TerrainGuard() {
    }

    /** Height kept between the keel and the ground, in blocks. */
    public static final double CLEARANCE = 4.0;

    /** Spacing of the sweep samples, in blocks. */
    public static final double STEP = 4.0;

    /** The sweep looks {@link #REACH_SECONDS} of flight ahead, within {@link #MIN_REACH} and
     *  {@link #MAX_REACH} blocks. */
    public static final double MIN_REACH = 64.0;
    public static final double REACH_SECONDS = 16.0;
    public static final double MAX_REACH = 160.0;

    /** Factor applied to every climb time. */
    public static final double SAFETY = 1.5;

    /** Seconds added to a padded climb time before a climb above the hold is committed. */
    public static final double ARM_PAD_S = 4.0;

    /** Share of the ship's acceleration spent braking. */
    public static final double BRAKE_SHARE = 0.5;

    /** How many blocks short of a wall or of unread ground the ship plans to stop. */
    public static final double STOP_MARGIN = 8.0;

    /** Floor under the speed used to turn distances into times. */
    static final double MIN_SPEED = 0.25;

    static final double SLOW_TOLERANCE = 0.5;

    public static final int STALE_TICKS = 40;

    /**
     * One sample of the sweep. {@code along} is the forward distance to the sample point, in
     * blocks, and {@code ground} the highest point measured across the ship's width there, or
     * NaN where the world did not answer.
     */
    public record Sample(double along, double ground) {}

    /**
     * The ground along one track: a start point, the unit direction along it, the keel drop,
     * the forward half-length of the airframe, and the sweep.
     */
    public record Profile(double x0, double z0, double ux, double uz,
                          double keelDrop, double halfLength, List<Sample> samples) {

        /**
         * Null samples become an empty list, and the list is copied so later edits by the caller
         * do not reach the profile. A negative or non-finite keel drop or half-length reads as 0.
         * The direction is stored as given, so ahead and speedAlong rely on the caller passing a
         * unit vector.
         */
        public Profile(double x0, double z0, double ux, double uz, double keelDrop,
                       double halfLength, List<Sample> samples) {
            this.samples = samples == null ? List.of() : List.copyOf(samples);
            this.keelDrop = Double.isFinite(keelDrop) ? Math.max(0.0, keelDrop) : 0.0;
            this.halfLength = Double.isFinite(halfLength) ? Math.max(0.0, halfLength) : 0.0;
            this.x0 = x0;
            this.z0 = z0;
            this.ux = ux;
            this.uz = uz;
        }

        /**
         * The sweep measured from a present position: each sample moves back by the distance
         * travelled along the track and by the half-length, and samples more than a full
         * length behind are dropped.
         */
        public List<Sample> ahead(double x, double z) {
            // Distance moved along the track since the sweep was read, found by projecting the
            // displacement onto the unit direction. Example: read at (0,0) along (1,0) and now at
            // (10,3), passed is 10. A sample read at 20 with a half-length of 6 becomes 20 - 10 -
            // 6 = 4, so distances end up measured from the bow rather than the centre, and samples
            // are kept back to -12, the stern.
            double passed = (x - x0) * ux + (z - z0) * uz;
            if (!Double.isFinite(passed)) passed = 0.0;
            List<Sample> out = new ArrayList<>(samples.size());
            for (Sample s : samples) {
                double along = s.along() - passed - halfLength;
                // ground already behind the whole airframe no longer matters
                if (along < -2.0 * halfLength) continue;
                out.add(new Sample(along, s.ground()));
            }
            return out;
        }

        /** The forward speed along the track, or 0. */
        public double speedAlong(double vx, double vz) {
            // Projects the horizontal velocity onto the track. Moving backward gives 0 rather than
            // a negative speed, and a non-finite product also gives 0.
            double v = vx * ux + vz * uz;
            return Double.isFinite(v) ? Math.max(0.0, v) : 0.0;
        }
    }

    /** What bound the guard this tick: nothing, a climb, a slowdown to climb in time, terrain
     *  above the ceiling, or ground that could not be read. */
    public enum Verdict { CLEAR, CLIMB, SLOW, WALL, BLIND }

    /**
     * What the guard did this tick. {@code floor} is the lowest altitude to hold, or
     * {@link Double#NEGATIVE_INFINITY} when nothing ahead needs one. {@code speedCap} is the
     * highest speed allowed (infinite while there is nothing to slow for); {@code groundY} and
     * {@code distance} the ground that bound the verdict, {@code peakY}/{@code peakAt} the
     * highest ground met in the sweep, and {@code seen} how far the guard could read.
     */
    public record Result(Verdict verdict, double floor, double speedCap,
                         double groundY, double distance, double peakY, double peakAt,
                         double seen) {

        /** No report yet: no authority over anything. */
        public static final Result NONE = new Result(Verdict.CLEAR,
                Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.POSITIVE_INFINITY);

        /** The altitude to enforce: the command and the guard meet at whichever is higher. */
        public double fly(double altitude) {
            // With the NEGATIVE_INFINITY floor of a clear result, the commanded altitude passes
            // unchanged.
            return floor > altitude ? floor : altitude;
        }

        /** True only when the verdict is not CLEAR. */
        public boolean acting() {
            return verdict != Verdict.CLEAR;
        }

        /** The sentence the pilot reads about what the guard did, or null when there is nothing
         *  to say. */
        public String note() {
            // The switch covers every verdict, so it needs no default. CLIMB reports the raised
            // floor, SLOW the cap, BLIND the distance read, and WALL the ground the ship stops
            // short of.
            return switch (verdict) {
                case CLEAR -> null;
                case CLIMB -> String.format("Terrain ahead: climbing to y %.0f to clear "
                        + "the ground at y %.0f, %.0f blocks on.", floor, groundY, distance);
                case SLOW -> String.format("Terrain ahead: slowed to %.1f blocks a second to "
                        + "climb over the ground at y %.0f in time.", speedCap, groundY);
                case WALL -> String.format("Terrain ahead above the ceiling: "
                        + "stopping short of the ground at y %.0f, %.0f blocks on. "
                        + "Turn the ship or raise the cap.", groundY, distance);
                case BLIND -> String.format("Unloaded ground ahead: slowed to stop inside "
                        + "the %.0f blocks it can see.", seen);
            };
        }

        /** The sentence shown on the helm, or null when there is nothing to say. */
        public String helmNote() {
            // BLIND gives the pilot a note but nothing on the helm. CLIMB and SLOW share one helm
            // sentence because in both the ground is above the held height.
            return switch (verdict) {
                case CLEAR, BLIND -> null;
                case CLIMB, SLOW -> String.format("Terrain ahead: the ground at y %.0f, %.0f "
                        + "blocks on, is above the height held. Climb or turn.", groundY, distance);
                case WALL -> String.format("Terrain ahead above the ceiling: the ground at "
                        + "y %.0f, %.0f blocks on. Turn or stop.", groundY, distance);
            };
        }
    }

    /**
     * Reads the ground ahead of the ship from a height lookup, from {@code halfLength} behind
     * to {@code span + halfLength} ahead. Each sample is the highest of three tracks, the centre
     * and {@code halfWidth} to either side. The oracle returns the height at a world position;
     * a non-finite answer on any track marks the sample as unread (NaN).
     */
    public static Profile read(double x, double z, double ux, double uz, double keelDrop,
                               double halfLength, double halfWidth, double span,
                               DoubleBinaryOperator oracle) {
        List<Sample> out = new ArrayList<>();
        double w = Math.max(0.0, halfWidth);
        double h = Math.max(0.0, halfLength);
        // Samples run from h behind the centre to span + h ahead in STEP increments. The 1e-9
        // slack keeps the last point from being lost to rounding in the repeated additions.
        // Example: h = 6 and span = 64 give along values -6, -2, 2, … 70, which is twenty samples.
        for (double a = -h; a <= span + h + 1e-9; a += STEP) {
            double ground = Double.NEGATIVE_INFINITY;
            for (int k = -1; k <= 1; k++) {
                // With k at -1, 0 and 1, the offset (-uz, ux)·k·w is perpendicular to the track,
                // giving the centre line and one line w to each side. For a track along (1,0), the
                // three points differ only in z.
                double wx = x + ux * a - uz * k * w;
                double wz = z + uz * a + ux * k * w;
                double g = oracle.applyAsDouble(wx, wz);
                // One unread side makes the whole sample NaN even if the other lines answered, so
                // assess treats it as unread ground.
                if (!Double.isFinite(g)) { ground = Double.NaN; break; }
                ground = Math.max(ground, g);
            }
            out.add(new Sample(a, ground));
        }
        // The clamped half-length is stored, so ahead shifts samples back by the same amount read
        // used for its start.
        return new Profile(x, z, ux, uz, keelDrop, h, out);
    }

    /** How far the guard looks at a speed: a time horizon, capped at both ends. */
    public static double reach(double speed) {
        double s = Double.isFinite(speed) ? Math.max(0.0, speed) : 0.0;
        // Example: at 6 blocks a second the horizon is 16 × 6 = 96 blocks. At 2 it is raised to
        // 64, at 12 it is capped at 160, and a negative or non-finite speed gives 64.
        return Math.min(MAX_REACH, Math.max(MIN_REACH, REACH_SECONDS * s));
    }

    /**
     * The horizontal unit direction to read the ground along: toward the goal while guided,
     * otherwise along the horizontal velocity, and failing that along the yaw.
     */
    public static double[] track(boolean guided, double[] goal, double x, double z,
                                 double vx, double vz, double yawDeg) {
        if (guided && goal != null && goal.length >= 2
                && Double.isFinite(goal[0]) && Double.isFinite(goal[1])) {
            double dx = goal[0] - x, dz = goal[1] - z;
            double len = Math.hypot(dx, dz);
            // A goal closer than 1e-6 gives no direction, so the method falls back to the
            // velocity.
            if (len > 1e-6) return new double[] { dx / len, dz / len };
        }
        // at one block a second or less the velocity does not give a usable track
        double speed = Math.hypot(vx, vz);
        if (speed > 1.0) return new double[] { vx / speed, vz / speed };
        double yaw = Math.toRadians(yawDeg);
        // Yaw 0 gives (0, -1), toward negative z, and 90 degrees gives (1, 0).
        return new double[] { Math.sin(yaw), -Math.cos(yaw) };
    }

    /**
     * Time to climb {@code rise} blocks: accelerating upward at the feel's lift until its climb
     * rate is reached, then climbing at that rate, plus the altitude law's look-ahead.
     */
    public static double climbTime(double rise, Feel feel) {
        // A rise that is not positive, NaN included, costs no time at all, not even the
        // look-ahead.
        if (!(rise > 0)) return 0.0;
        double e = Math.max(1e-3, feel.lift);
        double c = Math.max(1e-3, feel.climb);
        // ramp is the seconds needed to reach the climb rate at the given lift, and 0.5·c·ramp is
        // the height gained meanwhile. The 1e-3 floors keep both divisions finite. Example: lift 2
        // and climb 4 give a 2 s ramp covering 4 blocks. A 3 block rise then takes √3 ≈ 1.7 s, and
        // a 10 block rise takes 2 + 6/4 = 3.5 s, before the look-ahead is added.
        double ramp = c / e;
        // a rise within the ramp's height is covered before the climb rate is reached
        double t = rise <= 0.5 * c * ramp ? Math.sqrt(2.0 * rise / e)
                : ramp + (rise - 0.5 * c * ramp) / c;
        return AltitudeLaw.LOOKAHEAD_S + t;
    }

    /** Speed from which the ship still stops within {@code distance} blocks, braking at
     *  {@link #BRAKE_SHARE} of its acceleration. */
    public static double stopSpeed(double distance, Feel feel) {
        // Inverts v² = 2·a·d with a = BRAKE_SHARE × accel, and a negative distance gives 0.
        // Example: accel 4 and 16 blocks give √(2·0.5·4·16) = 8 blocks a second.
        return Math.sqrt(2.0 * BRAKE_SHARE * feel.accel * Math.max(0.0, distance));
    }

    /**
     * Assesses one sweep. Ground past the first unread sample is ignored, and that sample caps
     * the speed to stop short of it (BLIND). Ground above the ceiling caps the speed to stop
     * short of it (WALL). Ground above the hold raises the floor once the padded climb time
     * reaches the time left to it (CLIMB); where the climb from the present altitude does not
     * fit in that time, the speed is cut so it does (SLOW).
     */
    public static Result assess(List<Sample> samples, double altitude, double hold,
                                double keelDrop, double speed, Feel feel, double ceiling) {
        // With nothing read or no known altitude, the guard has no authority and returns the inert
        // result.
        if (samples == null || samples.isEmpty() || !Double.isFinite(altitude)) return Result.NONE;
        if (feel == null) feel = Feel.STANDARD;
        // A missing hold reads as the present altitude, and a NaN ceiling as no ceiling at all.
        double holdY = Double.isFinite(hold) ? hold : altitude;
        double ceilingY = Double.isNaN(ceiling) ? Double.POSITIVE_INFINITY : ceiling;
        double keel = Double.isFinite(keelDrop) ? Math.max(0.0, keelDrop) : 0.0;
        // Speed is floored at MIN_SPEED so times stay finite: a stopped ship treats ground 16
        // blocks ahead as 64 s away.
        double v = Math.max(MIN_SPEED, Double.isFinite(speed) ? speed : 0.0);

        // floor, binder and at describe the climb. cap and the cause fields describe the tightest
        // speed limit and which rule set it. wall is the nearest unread distance.
        double floor = Double.NEGATIVE_INFINITY;
        double binder = Double.NaN;
        double at = Double.NaN;
        double cap = Double.POSITIVE_INFINITY;
        Verdict cause = Verdict.CLEAR;
        double causeGround = Double.NaN;
        double causeAt = Double.NaN;
        double peakY = Double.NaN;
        double peakAt = Double.NaN;
        double wall = Double.POSITIVE_INFINITY;

        for (Sample s : samples) {
            // Ground beside or behind the bow counts as distance 0. Such ground arms a climb at
            // once but never produces a WALL or SLOW cap.
            double d = Math.max(0.0, s.along());
            // An unread sample pulls the limit in, and any read sample farther than that limit is
            // then ignored.
            if (!Double.isFinite(s.ground())) { wall = Math.min(wall, d); continue; }
            // nothing beyond the first unread sample decides anything
            if (d > wall) continue;
            double ground = s.ground();
            // The peak is tracked over every read sample up to the limit, whether or not that
            // sample needs action.
            if (Double.isNaN(peakY) || ground > peakY) { peakY = ground; peakAt = d; }
            // top is the altitude at which the keel clears this ground by CLEARANCE. Ground at 70
            // with a keel drop of 3 needs 77.
            double top = ground + CLEARANCE + keel;
            // Ground cleared both now and at the hold needs nothing.
            if (top <= altitude && top <= holdY) continue;
            double time = d / v;

            if (top > ceilingY) {
                // The stop point is STOP_MARGIN short of the ground. Example: ground 24 blocks
                // ahead with accel 4 gives stopSpeed(16) = 8. Ground at distance 0 sets no cap,
                // and a wall sample never raises the floor or asks for a climb.
                double stop = d > 0.0 ? stopSpeed(d - STOP_MARGIN, feel) : Double.POSITIVE_INFINITY;
                if (stop < cap) {
                    cap = stop;
                    cause = Verdict.WALL;
                    causeGround = ground;
                    causeAt = d;
                }
                continue;
            }
            if (top > holdY) {
                // far enough away that the climb need not start yet
                if (time > SAFETY * climbTime(top - holdY, feel) + ARM_PAD_S && d > 0.0) continue;
                // The floor keeps the highest top armed so far, and binder and at record the
                // ground that set it.
                if (top > floor) { floor = top; binder = ground; at = d; }
            }
            // The slowdown uses the rise from the present altitude, not from the hold. A ship
            // still below its hold can therefore be slowed by ground that does not raise the
            // floor.
            double rise = top - altitude;
            if (d > 0.0 && rise > 2.0) {
                double need = SAFETY * climbTime(rise, feel);
                if (time < need) {
                    // slow is the speed at which reaching the ground takes exactly the padded
                    // climb time: 40 blocks with a 10 s need gives 4 blocks a second. A rise of 2
                    // blocks or less never slows the ship.
                    double slow = d / need;
                    if (slow < cap) {
                        cap = slow;
                        cause = Verdict.SLOW;
                        causeGround = ground;
                        causeAt = d;
                    }
                }
            }
        }
        if (Double.isFinite(wall)) {
            // The ship plans to stop STOP_MARGIN before the first unread sample; at 8 blocks or
            // less the cap is 0.
            double stop = stopSpeed(wall - STOP_MARGIN, feel);
            if (stop < cap) {
                cap = stop;
                cause = Verdict.BLIND;
                causeGround = Double.NaN;
                causeAt = wall;
            }
        }
        // A speed-limiting verdict is reported only when its cap is below the present speed plus
        // one block a second. At 5, a cap of 5.8 is reported, while a cap of 7 falls through to
        // CLIMB or CLEAR but is still returned as speedCap. The floor is returned with every
        // verdict, so fly still lifts the ship.
        if (cause != Verdict.CLEAR && cap < speed + 1.0) {
            return new Result(cause, floor, cap, causeGround, causeAt, peakY, peakAt, wall);
        }
        // A finite floor is only ever set from a top above the hold, so this test holds exactly
        // when a climb was armed.
        if (floor > holdY) {
            return new Result(Verdict.CLIMB, floor, cap, binder, at, peakY, peakAt, wall);
        }
        return new Result(Verdict.CLEAR, floor, cap, Double.NaN, Double.NaN, peakY, peakAt, wall);
    }
}
