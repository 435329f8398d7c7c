/*
 * Turns one ship and cockpit reading per tick into needle angles, control travel, horizon geometry
 * and lamp brightness for a cockpit panel. The static mappings convert raw readings (speed,
 * altitude, climb rate, yaw rate, orders, quaternion) into target positions. A Pose owns one set
 * of springs and lamp levels per panel and must be ticked once per server tick with the latest
 * AerialCockpitState. Each tick it first saves the old values, then moves everything toward the
 * new targets. The renderer calls frame(partialTick) as often as it likes to blend those two
 * snapshots into an immutable Frame.
 */
package com.alsator.vccmk4.air.core;

import com.alsator.vccmk4.core.BtaG1Motion;

import java.util.Arrays;

/**
 * Tick-extrapolated motion of the cockpit readings and controls.
 *
 * <p>Analog readings glide on springs, controls are eased so they never snap, lamps fade on and
 * off at separate rates, and attitude is read off the ship orientation quaternion.
 */
public final class AerialCockpitMotion {
    /**
     * Only static members and nested types are used, so the class is never instantiated.
     */
    private AerialCockpitMotion() {}

    // ---- scale mappings ------------------------------------------------------------------------

    /** Airspeed needle: zero position and sweep over a 270-degree arc. */
    public static final double ASI_ZERO_DEG = -135.0;
    /**
     * Example: 8 blocks/second is half of ASI_MAX_BPS, so the needle sits at -135 + 270 * 0.5 = 0
     * degrees; the face runs from -135 to 135.
     */
    public static final double ASI_SPAN_DEG = 270.0;
    /** Full-face airspeed in blocks/second (~58 km/h). */
    public static final double ASI_MAX_BPS = 16.0;

    /** Altimeter drum: degrees of drum turn per block of altitude. */
    public static final double ALT_DEG_PER_BLOCK = 3.6;

    /** Vertical speed: zero at -90 degrees, a quarter turn either way at full scale. */
    public static final double VSI_ZERO_DEG = -90.0;
    /**
     * With the zero at -90, full climb reads -180 and full descent reads 0, matching the pin
     * bounds used in Pose.tick.
     */
    public static final double VSI_SPAN_DEG = 90.0;
    public static final double VSI_MAX_BPS = 4.0;

    /** Turn coordinator: deflection per unit of yaw rate over feelTurn, and its physical stop. */
    public static final double TURN_MARK_DEG = 20.0;
    /**
     * The pin is twice the mark, so a yaw rate of twice feelTurn reaches the stop and anything
     * faster stays there.
     */
    public static final double TURN_PIN_DEG = 40.0;

    /**
     * Yoke roll in degrees at a full turn order of plus or minus 1.
     */
    public static final double YOKE_ROLL_DEG = 60.0;
    /** Yoke slide travel at full climb order. */
    public static final double YOKE_SLIDE_UNITS = 0.75;
    /**
     * Lever swing in degrees at a full order of plus or minus 1.
     */
    public static final double LEVER_SWING_DEG = 35.0;
    /** Trim wheel full deflection; the wheel turns half this each way. */
    public static final double TRIM_WHEEL_DEG = 270.0;

    /** Artificial horizon: drop per degree of pitch, and the pitch at which the drop stops. */
    public static final double HORIZON_UNITS_PER_DEG = 0.1;
    /**
     * At 15 degrees of pitch or more the drop stops at 15 * 0.1 = 1.5 units.
     */
    public static final double HORIZON_PITCH_STOP = 15.0;

    // ---- dynamics ----------------------------------------------------------------------------

    /** One server tick, in seconds. */
    public static final double DT = 1.0 / 20.0;

    /** Analog gauges: under-damped spring, so needles ring slightly as they land. */
    public static final double NEEDLE_OMEGA = 9.0;
    /**
     * A damping ratio below 1 lets needles overshoot; hands, trim and gyro are stepped with a
     * ratio of 1.0 in Pose.tick instead.
     */
    public static final double NEEDLE_ZETA = 0.6;
    /** Hands and slides: brisk but non-oscillating. */
    public static final double HAND_OMEGA = 14.0;
    /** Trim wheel, and the attitude gyro (heading, pitch, roll). */
    public static final double TRIM_OMEGA = 10.0;
    /**
     * Heading, pitch and roll are all stepped with this rate and a damping ratio of 1.0.
     */
    public static final double GYRO_OMEGA = 10.0;

    /** Lamp brightness change per tick: lamps come on faster than they go off. */
    public static final double LAMP_UP = 0.5;
    /**
     * From full to dark takes 4 ticks at 0.25; from dark to full takes 2 ticks at 0.5.
     */
    public static final double LAMP_DOWN = 0.25;
    /** Chart-light brightness change per tick. */
    public static final double LIGHTS_UP = 0.1;
    /**
     * Chart lights take 10 ticks to come fully on and 20 to go fully off.
     */
    public static final double LIGHTS_DOWN = 0.05;
    /** Peak halo alpha, as a fraction of 255. */
    public static final double HALO_ALPHA = 0.32;
    /** Lamp test: ticks each lamp holds bright after the panel becomes piloted. */
    public static final int LAMP_TEST_TICKS = 12;

    /** Height of one ground strip on the horizon disk. */
    public static final double EARTH_STRIP = 0.125;

    /** The panel's lamps; ordinal order sets the lamp-test stagger. */
    public enum Lamp {
        CAUTION, HELM,
        ANCHOR_ARMED, ANCHOR_ENGAGED,
        KEEP_ARMED, KEEP_ENGAGED,
        GOTO_ARMED, GOTO_ENGAGED,
        MOORED;

        /**
         * Sizes the per-lamp arrays in Pose and Frame, which are indexed by ordinal.
         */
        public static final int COUNT = values().length;

        /** The other lamp of this mode pair, or {@code null} for the unpaired ones. */
        public Lamp partner() {
            // The pairing is symmetric, so Frame.shown can compare either lamp of a pair against
            // the other.
            return switch (this) {
                case ANCHOR_ARMED -> ANCHOR_ENGAGED;
                case ANCHOR_ENGAGED -> ANCHOR_ARMED;
                case KEEP_ARMED -> KEEP_ENGAGED;
                case KEEP_ENGAGED -> KEEP_ARMED;
                case GOTO_ARMED -> GOTO_ENGAGED;
                case GOTO_ENGAGED -> GOTO_ARMED;
                default -> null;
            };
        }

        /**
         * Frame.shown uses this as the tie-break when both lamps of a pair are equally bright.
         */
        public boolean engaged() {
            return this == ANCHOR_ENGAGED || this == KEEP_ENGAGED || this == GOTO_ENGAGED;
        }
    }

    // ---- target mappings ----------------------------------------------------------------------

    public static double asiDegrees(double air) {
        // The absolute value makes backward flight read the same as forward; 20 blocks/second
        // clamps to 1 and pins at 135 degrees.
        return ASI_ZERO_DEG + ASI_SPAN_DEG * clamp(Math.abs(air) / ASI_MAX_BPS, 0.0, 1.0);
    }

    public static double altitudeDegrees(double altitude) {
        // No wrap here: 100 blocks turn the drum a full 360 degrees, and Pose.tick unwraps the
        // target so the drum takes the short way; a non-finite altitude reads as 0.
        return !Double.isFinite(altitude) ? 0.0 : altitude * ALT_DEG_PER_BLOCK;
    }

    public static double vsiDegrees(double climbRate) {
        // Example: a climb rate of -2 gives -0.5, so the needle sits at -90 - 45 = -135 degrees.
        return VSI_ZERO_DEG + VSI_SPAN_DEG * clamp(climbRate / VSI_MAX_BPS, -1.0, 1.0);
    }

    public static double turnDegrees(double yawRateDegreesPerSecond, double feelTurn) {
        // A feelTurn of zero or less yields no deflection instead of dividing by it; with yaw 6
        // deg/s and feelTurn 3 the ratio is 2, so 40 degrees, right at the pin.
        double standardTurn = feelTurn > 0.0 ? yawRateDegreesPerSecond / feelTurn : 0.0;
        return clamp(standardTurn * TURN_MARK_DEG, -TURN_PIN_DEG, TURN_PIN_DEG);
    }

    public static double yokeRollDegrees(double turnOrder) {
        return clamp(turnOrder, -1.0, 1.0) * YOKE_ROLL_DEG;
    }

    public static double yokeSlideUnits(double climbOrder) {
        return clamp(climbOrder, -1.0, 1.0) * YOKE_SLIDE_UNITS;
    }

    public static double leverDegrees(double order) {
        return clamp(order, -1.0, 1.0) * LEVER_SWING_DEG;
    }

    public static double trimDegrees(double trim) {
        // A full trim of 1 turns the wheel 135 degrees, half of TRIM_WHEEL_DEG, and -1 turns it
        // -135.
        return clamp(trim, -1.0, 1.0) * TRIM_WHEEL_DEG / 2.0;
    }

    /** Horizon drop for a given pitch, clamped at {@link #HORIZON_PITCH_STOP}. */
    public static double horizonDrop(double pitch) {
        // Example: pitch 30 clamps to 15, giving a drop of 1.5.
        return clamp(pitch, -HORIZON_PITCH_STOP, HORIZON_PITCH_STOP) * HORIZON_UNITS_PER_DEG;
    }

    /**
     * The ground band under the disk as horizontal strips: each row is a 4-tuple
     * {@code {x0, y0, x1, y1}}, already clipped to the disk's circle so the client draws plain
     * rectangles. Empty when the horizon sits at or below the bottom of the disk.
     *
     * @param drop  {@link #horizonDrop(double)}
     * @param half  disk radius
     * @param step  strip height ({@link #EARTH_STRIP})
     */
    public static double[] earthStrips(double drop, double half, double step) {
        // The negated comparisons also reject NaN radius or step as well as zero and negatives.
        if (!(half > 0.0) || !(step > 0.0)) {
            return new double[0];
        }
        // The horizon line's height, clamped so the ground never spills off the disk.
        double horizonV = Double.isFinite(drop) ? -drop : 0.0;
        horizonV = clamp(horizonV, -half, half);
        // Strip count from the horizon down to the lowest row, never a fractional sliver.
        int rows = (int) Math.ceil((horizonV + half) / step - 1.0e-9);
        // Zero rows occur when the clamped horizon sits at -half, leaving no ground to draw.
        if (rows <= 0) {
            return new double[0];
        }
        // Rows are re-spaced to fill the band exactly: a band of 0.3 at step 0.125 needs ceil(2.4)
        // = 3 rows, each 0.1 high.
        double pitch = (horizonV + half) / rows;
        double[] strips = new double[4 * rows];
        int at = 0;
        for (int r = 0; r < rows; r++) {
            double v0 = horizonV - r * pitch;
            double v1 = v0 - pitch;
            // The row's half-width, taken at its middle.
            double v = (v0 + v1) / 2.0;
            // The max guards against a tiny negative from rounding when v is at the rim.
            double chord = Math.sqrt(Math.max(0.0, half * half - v * v));
            if (chord < 1.0e-3) {
                continue; // A tangent row at the rim — too thin to draw.
            }
            strips[at++] = -chord;
            strips[at++] = v1;
            strips[at++] = chord;
            strips[at++] = v0;
        }
        // Skipped rim rows leave unused slots, so the array is shortened to the written length.
        return at == strips.length ? strips : Arrays.copyOf(strips, at);
    }

    /**
     * Heading, pitch and roll read off the ship's orientation quaternion.
     *
     * <p>The nose and starboard vectors are rotated by the quaternion. Heading is the bearing of
     * the projected nose ({@code atan2(x, -z)}); pitch is the nose's elevation; roll is the
     * starboard vector's elevation, negated.
     *
     * @return {@code {heading, pitch, roll}}
     */
    public static double[] attitude(double qx, double qy, double qz, double qw, double noseX,
            double noseZ) {
        // The nose is taken as a horizontal vector (noseX, 0, noseZ) and starboard as its
        // horizontal perpendicular (-noseZ, 0, noseX); both are rotated into world space.
        double[] nose = rotate(qx, qy, qz, qw, noseX, 0.0, noseZ);
        double[] starboard = rotate(qx, qy, qz, qw, -noseZ, 0.0, noseX);

        // With the nose pointing straight up or down its horizontal projection vanishes and the
        // bearing is undefined, so heading falls back to 0.
        boolean lateral = Math.hypot(nose[0], nose[2]) > 1.0e-9;
        double heading = lateral ? Math.toDegrees(Math.atan2(nose[0], -nose[2])) : 0.0;
        if (heading < 0.0) {
            heading += 360.0;
        }
        // Clamping keeps asin inside its domain when a slightly non-unit quaternion pushes the y
        // component past 1.
        double pitch = Math.toDegrees(Math.asin(clamp(nose[1], -1.0, 1.0)));
        // The sign is flipped so that starboard dropping below the horizon gives a positive roll.
        double roll = -Math.toDegrees(Math.asin(clamp(starboard[1], -1.0, 1.0)));
        return new double[] {heading, pitch, roll};
    }

    /** Rotates vector v by the unit quaternion q: v + 2(w(q × v) + q × (q × v)). */
    static double[] rotate(double qx, double qy, double qz, double qw, double vx, double vy,
            double vz) {
        // r is the cross product q × v; the return line applies the second cross product and the
        // 2x factor.
        double rx = qy * vz - qz * vy;
        double ry = qz * vx - qx * vz;
        double rz = qx * vy - qy * vx;
        return new double[] {vx + 2.0 * (qw * rx + (qy * rz - qz * ry)),
                vy + 2.0 * (qw * ry + (qz * rx - qx * rz)),
                vz + 2.0 * (qw * rz + (qx * ry - qy * rx))};
    }

    /**
     * The bearing of a block facing under the same {@code atan2(dx, -dz)} projection the attitude
     * reading uses.
     *
     * @param dx the facing's X step
     * @param dz the facing's Z step
     */
    public static double facingHeading(int dx, int dz) {
        // Examples: (0, -1) gives 0, (1, 0) gives 90, (0, 1) gives 180 and (-1, 0) gives -90,
        // which becomes 270.
        double heading = Math.toDegrees(Math.atan2(dx, -dz));
        return heading < 0.0 ? heading + 360.0 : heading;
    }

    // ---- lamp truth ----------------------------------------------------------------------------

    /** Whether a lamp should be lit for the given state; a state that isn't live keeps all dark. */
    public static boolean lit(Lamp lamp, AerialCockpitState state) {
        // Every lamp is dark for a state that isn't live, so a lamp is lit only while readings are
        // live.
        if (!state.live()) {
            return false;
        }
        AerialPilot.Mode mode = state.modeValue();
        // Armed lamps show the leave mode chosen while in HELM; engaged lamps follow the active
        // mode directly, so both of a pair can be lit only if the mode and leave mode both call
        // for it.
        boolean helm = mode == AerialPilot.Mode.HELM;
        LeaveMode leave = state.leaveValue();
        return switch (lamp) {
            case CAUTION -> state.caution();
            case HELM -> helm;
            case ANCHOR_ARMED -> helm && leave == LeaveMode.ANCHOR;
            case ANCHOR_ENGAGED -> mode == AerialPilot.Mode.ANCHOR;
            case KEEP_ARMED -> helm && leave == LeaveMode.KEEP_COURSE;
            case KEEP_ENGAGED -> mode == AerialPilot.Mode.KEEP_COURSE;
            case GOTO_ARMED -> helm && leave == LeaveMode.GO_TO;
            case GOTO_ENGAGED -> mode == AerialPilot.Mode.GO_TO;
            case MOORED -> mode == AerialPilot.Mode.MOORED;
        };
    }

    /** Chart-light truth: a live state in a flying mode. */
    public static boolean lightsOn(AerialCockpitState state) {
        return state.live() && state.modeValue().flying();
    }

    /** The halo's alpha (0–255) for bulb heat 0–1, scaled by {@link #HALO_ALPHA}. */
    public static int haloAlpha(double heat) {
        double h = clamp(heat, 0.0, 1.0);
        // Heat is squared for the fade: heat 0.5 gives round(255 * 0.32 * 0.25) = 20, full heat
        // gives 82.
        return (int) Math.round(255.0 * HALO_ALPHA * h * h);
    }

    /**
     * While the lamp test runs, each lamp holds bright for {@link #LAMP_TEST_TICKS} ticks,
     * starting at its ordinal.
     */
    public static boolean testLit(Lamp lamp, int ticksElapsed) {
        // Example: ANCHOR_ENGAGED, ordinal 3, is lit from tick 3 up to and including tick 14.
        int begin = lamp.ordinal();
        return ticksElapsed >= begin && ticksElapsed < begin + LAMP_TEST_TICKS;
    }

    /** Total lamp-test span: every lamp's hold plus its stagger. */
    public static int lampTestTicks() {
        // With 9 lamps this is 21 ticks, enough for the last lamp, ordinal 8, to finish its hold
        // at tick 19.
        return Lamp.COUNT + LAMP_TEST_TICKS;
    }

    // ---- per-panel accumulator ------------------------------------------------------------------

    /** Per-panel spring and lamp state, advanced once per tick. */
    public static final class Pose {
        private final BtaG1Motion.Spring asi = new BtaG1Motion.Spring();
        private final BtaG1Motion.Spring alt = new BtaG1Motion.Spring();
        private final BtaG1Motion.Spring altBug = new BtaG1Motion.Spring();
        private final BtaG1Motion.Spring vsi = new BtaG1Motion.Spring();
        private final BtaG1Motion.Spring turn = new BtaG1Motion.Spring();
        private final BtaG1Motion.Spring yokeRoll = new BtaG1Motion.Spring();
        private final BtaG1Motion.Spring yokeSlide = new BtaG1Motion.Spring();
        private final BtaG1Motion.Spring lever = new BtaG1Motion.Spring();
        private final BtaG1Motion.Spring trim = new BtaG1Motion.Spring();
        private final BtaG1Motion.Spring heading = new BtaG1Motion.Spring();
        private final BtaG1Motion.Spring pitch = new BtaG1Motion.Spring();
        private final BtaG1Motion.Spring roll = new BtaG1Motion.Spring();
        /**
         * The order here fixes each spring's index: frame reads v[0] through v[11] in this order,
         * and restingHeading writes prev[9] for heading.
         */
        private final BtaG1Motion.Spring[] all = {asi, alt, altBug, vsi, turn, yokeRoll, yokeSlide,
                lever, trim, heading, pitch, roll};
        /**
         * Values from before the latest tick, blended with the current ones by frame.
         */
        private final double[] prev = new double[all.length];

        /**
         * Lamp brightness 0 to 1 by ordinal, moved linearly by approach rather than by springs.
         */
        private final double[] lamp = new double[Lamp.COUNT];
        private final double[] lampPrev = new double[Lamp.COUNT];
        private double lights;
        private double lightsPrev;

        /**
         * The previous state drives lamp-test detection and supplies the held flags and heading
         * for frame.
         */
        private AerialCockpitState last = AerialCockpitState.IDLE;
        /**
         * Set once, on the first live state; until then restingHeading may still snap the heading
         * spring.
         */
        private boolean primed;
        /** Ticks remaining of the current lamp test (0 = none running). */
        private int testLeft;
        /** Heading target while the state isn't live. */
        private double fallbackHeading;

        public Pose() {
            // Seats the airspeed and vertical-speed needles at their scale zero marks; the other
            // springs keep their initial values.
            this.asi.snap(asiDegrees(0.0));
            this.vsi.snap(vsiDegrees(0.0));
            for (int i = 0; i < this.all.length; i++) {
                // Matching prev to the current values keeps the first frame from blending in from
                // other values.
                this.prev[i] = this.all[i].value();
            }
        }

        /**
         * Set the heading the panel should show while the state isn't live; until the first live
         * reading it also seats the heading spring there.
         */
        public void restingHeading(double degrees) {
            this.fallbackHeading = degrees;
            // Once primed, only the fallback target changes and the heading spring glides toward
            // it on later ticks.
            if (!this.primed) {
                this.heading.snap(degrees);
                this.prev[9] = degrees;
            }
        }

        /** Whether the lamp test is running. */
        public boolean testing() {
            return this.testLeft > 0;
        }

        /** Advance every accumulator toward {@code state}, unwrapping angle targets. */
        public void tick(AerialCockpitState state) {
            // Snapshot before stepping so frame can blend from this tick's start to its end.
            for (int i = 0; i < this.all.length; i++) {
                this.prev[i] = this.all[i].value();
            }
            System.arraycopy(this.lamp, 0, this.lampPrev, 0, this.lamp.length);
            this.lightsPrev = this.lights;

            // Unwrap so a heading crossing 0/360 takes the short way round.
            double headingTarget = state.live()
                    ? unwrap(this.heading.value(), state.heading())
                    : unwrap(this.heading.value(), this.fallbackHeading);
            double altitudeTarget = altitudeDegrees(state.altitude());
            // With no held altitude the bug's target is its own position, so it stays put instead
            // of moving.
            double altHeldTarget = Double.isFinite(state.held())
                    ? altitudeDegrees(state.held())
                    : this.altBug.value();

            if (!this.primed && state.live()) {
                // First live reading: snap everything to its target so nothing swings in from zero.
                this.primed = true;
                this.asi.snap(asiDegrees(state.air()));
                this.alt.snap(altitudeTarget);
                this.altBug.snap(altHeldTarget);
                this.vsi.snap(vsiDegrees(state.climbRate()));
                this.turn.snap(turnDegrees(state.yawRate(), state.feelTurn()));
                this.yokeRoll.snap(yokeRollDegrees(state.turn()));
                this.yokeSlide.snap(yokeSlideUnits(state.climb()));
                this.lever.snap(leverDegrees(state.order()));
                this.trim.snap(trimDegrees(state.trim()));
                this.heading.snap(state.heading());
                this.pitch.snap(state.pitch());
                this.roll.snap(state.roll());
                for (Lamp l : Lamp.values()) {
                    this.lamp[l.ordinal()] = lit(l, state) ? 1.0 : 0.0;
                }
                this.lights = lightsOn(state) ? 1.0 : 0.0;
                // prev is copied after the snap so the first frame shows the snapped values with
                // nothing to blend from.
                for (int i = 0; i < this.all.length; i++) {
                    this.prev[i] = this.all[i].value();
                }
                System.arraycopy(this.lamp, 0, this.lampPrev, 0, this.lamp.length);
                this.lightsPrev = this.lights;
                this.last = state;
                return;
            }

            // Becoming piloted runs the lamp test.
            if (this.last.live() && !this.last.piloted() && state.piloted()) {
                this.testLeft = lampTestTicks();
            }
            this.last = state;
            // Ticks since the test began: it is 0 on the tick the test starts, since testLeft
            // equals the full span then.
            int testT = lampTestTicks() - this.testLeft;

            this.asi.step(asiDegrees(state.air()), NEEDLE_OMEGA, NEEDLE_ZETA, DT);
            // The needle is pinned to the dial's ends, -135 to 135 degrees.
            this.asi.pin(ASI_ZERO_DEG, ASI_ZERO_DEG + ASI_SPAN_DEG);
            // Unwrapping aims the drum at the equivalent angle nearest its current one: at 10
            // degrees with a target of 3600 it steps toward 0.
            this.alt.step(unwrap(this.alt.value(), altitudeTarget), NEEDLE_OMEGA, NEEDLE_ZETA, DT);
            this.altBug.step(unwrap(this.altBug.value(), altHeldTarget), HAND_OMEGA, 1.0, DT);
            this.vsi.step(vsiDegrees(state.climbRate()), NEEDLE_OMEGA, NEEDLE_ZETA, DT);
            // Bounds match the VSI scale: -180 at full climb to 0 at full descent.
            this.vsi.pin(VSI_ZERO_DEG - VSI_SPAN_DEG, 0.0);
            this.turn.step(turnDegrees(state.yawRate(), state.feelTurn()), NEEDLE_OMEGA,
                    NEEDLE_ZETA, DT);
            this.turn.pin(-TURN_PIN_DEG, TURN_PIN_DEG);

            this.yokeRoll.step(yokeRollDegrees(state.turn()), HAND_OMEGA, 1.0, DT);
            this.yokeSlide.step(yokeSlideUnits(state.climb()), HAND_OMEGA, 1.0, DT);
            this.lever.step(leverDegrees(state.order()), HAND_OMEGA, 1.0, DT);
            this.trim.step(trimDegrees(state.trim()), TRIM_OMEGA, 1.0, DT);

            this.heading.step(headingTarget, GYRO_OMEGA, 1.0, DT);
            this.pitch.step(state.pitch(), GYRO_OMEGA, 1.0, DT);
            this.roll.step(state.roll(), GYRO_OMEGA, 1.0, DT);

            for (Lamp l : Lamp.values()) {
                // A lamp is driven up either by its real state or by its slot in a running test.
                boolean on = lit(l, state) || (this.testLeft > 0 && testLit(l, testT));
                this.lamp[l.ordinal()] = approach(this.lamp[l.ordinal()], on ? 1.0 : 0.0,
                        LAMP_UP, LAMP_DOWN);
            }
            // The chart lights are also held on while the test runs.
            this.lights = approach(this.lights, lightsOn(state) || this.testLeft > 0 ? 1.0 : 0.0,
                    LIGHTS_UP, LIGHTS_DOWN);

            // Decrementing after the lamp loop means testT runs 0, 1, 2 and so on over successive
            // ticks.
            if (this.testLeft > 0) {
                this.testLeft--;
            }
        }

        /** Blend the previous and current tick values to {@code partialTick} for display. */
        public Frame frame(float partialTick) {
            // partialTick outside 0 to 1 is clamped, so frames never extrapolate past either
            // snapshot.
            double a = clamp(partialTick, 0.0, 1.0);
            double[] v = new double[this.all.length];
            for (int i = 0; i < this.all.length; i++) {
                v[i] = mix(this.prev[i], this.all[i].value(), a);
            }
            double[] l = new double[Lamp.COUNT];
            for (int i = 0; i < l.length; i++) {
                l[i] = mix(this.lampPrev[i], this.lamp[i], a);
            }
            // The bug's visibility and the held heading come from the last state and are not
            // blended.
            return new Frame(v[0], v[1], v[2], Double.isFinite(this.last.held()), v[3], v[4],
                    v[5], v[6], v[7], v[8], v[9], v[10], v[11],
                    this.last.heldHeading(), mix(this.lightsPrev, this.lights, a), l);
        }
    }

    /** Tick state blended to one partial tick. */
    public static final class Frame {
        public final double asi, alt, altBug;
        public final boolean altBugShown;
        public final double vsi, turn, yokeRoll, yokeSlide, lever, trim;
        public final double heading, pitch, roll;
        public final double heldHeading;
        public final double lights;
        /**
         * Brightness per lamp by ordinal; the array passed in is stored as given.
         */
        private final double[] lamps;

        Frame(double asi, double alt, double altBug, boolean altBugShown, double vsi, double turn,
                double yokeRoll, double yokeSlide, double lever, double trim, double heading,
                double pitch, double roll, double heldHeading, double lights, double[] lamps) {
            this.asi = asi;
            this.alt = alt;
            this.altBug = altBug;
            this.altBugShown = altBugShown;
            this.vsi = vsi;
            this.turn = turn;
            this.yokeRoll = yokeRoll;
            this.yokeSlide = yokeSlide;
            this.lever = lever;
            this.trim = trim;
            this.heading = heading;
            this.pitch = pitch;
            this.roll = roll;
            this.heldHeading = heldHeading;
            this.lights = lights;
            this.lamps = lamps;
        }

        /** A lamp's blended brightness, 0–1. */
        public double lamp(Lamp lamp) {
            return this.lamps[lamp.ordinal()];
        }

        /**
         * The brightness a lamp should display: of an armed/engaged pair only the brighter lamp
         * shows, and a tie goes to the engaged one.
         */
        public double shown(Lamp lamp) {
            Lamp partner = lamp.partner();
            double mine = lamp(lamp);
            if (partner == null) {
                return mine;
            }
            double theirs = lamp(partner);
            // On a tie the engaged lamp wins: both at 0.5 shows the engaged lamp at 0.5 and the
            // armed one at 0.
            boolean wins = lamp.engaged() ? mine >= theirs : mine > theirs;
            return wins ? mine : 0.0;
        }
    }

    // ---- small math ----------------------------------------------------------------------------

    /** The angle equivalent to {@code target} that lies nearest {@code current}. */
    static double unwrap(double current, double target) {
        // A non-finite target leaves the angle where it is.
        if (!Double.isFinite(target)) {
            return current;
        }
        // Java's remainder keeps the sign of the dividend, so both corrections are needed: current
        // 350, target 10 gives -340, then +20, returning 370.
        double delta = (target - current) % 360.0;
        if (delta > 180.0) {
            delta -= 360.0;
        }
        if (delta < -180.0) {
            delta += 360.0;
        }
        return current + delta;
    }

    /** Linear step of {@code value} toward {@code target} at separate rise/fall rates. */
    static double approach(double value, double target, double rise, double fall) {
        double d = target - value;
        double step = d > 0.0 ? rise : fall;
        // Snaps onto the target when within one step: 0.8 toward 1 with rise 0.5 returns exactly 1
        // rather than overshooting.
        if (Math.abs(d) <= step + 1.0e-9) {
            return target;
        }
        return value + Math.signum(d) * step;
    }

    static double mix(double a, double b, double t) {
        // A t of 0 returns a and a t of 1 returns b.
        return a + (b - a) * t;
    }

    static double clamp(double value, double lo, double hi) {
        return value < lo ? lo : Math.min(value, hi);
    }
}
