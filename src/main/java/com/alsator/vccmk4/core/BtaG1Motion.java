/*
 * Maps a console state snapshot to wheel, pedal and needle angles and to lamp and dial brightness,
 * then animates toward them. Pose.tick must be called once per 20 Hz tick with the latest
 * BtaG1State. It saves the previous values, steps one Spring per moving part toward its target
 * angle, fades lamps and the dial with approach, and counts down the sit-down self-test.
 * Pose.frame may then be called any number of times within a tick; it linearly blends the saved
 * and current values into a Frame. The static conversions are pure and serve both the first-tick
 * snap and the stepped path.
 */
package com.alsator.vccmk4.core;

/**
 * The motion model of the console: turns a {@link BtaG1State} into animated wheel,
 * pedal, needle, lamp and dial positions. Springs and fades are stepped once per tick
 * ({@link Pose#tick}) and interpolated at frame time ({@link Pose#frame}).
 */
public final class BtaG1Motion {
    private BtaG1Motion() {}

    // ── The dial ─────────────────────────────────────────────────────────────

    /** Top speed of the speed dial (km/h). */
    public static final double SPEED_MAX_KMH = 120.0;
    /** The needle's angle at zero speed and the total sweep of the dial, in degrees. */
    public static final double SWEEP_START_DEG = 120.0, SWEEP_DEG = 240.0 + 0; // see needleDegrees

    /** Wheel lock to either side, in degrees. */
    public static final double WHEEL_LOCK_DEG = 135.0;
    /** Pedal angles in degrees. */
    public static final double THROTTLE_SWING_DEG = 30.0;
    /**
     * The pedal rests at -22.5 degrees, service travel runs up to 6 degrees and parking travel on
     * to 34; brakeDegrees joins these ranges.
     */
    public static final double BRAKE_RELEASED_DEG = -22.5;
    public static final double BRAKE_SERVICE_DEG = 6.0, BRAKE_PARK_DEG = 34.0;
    /** The brake level where service travel ends and parking travel begins. */
    public static final double BRAKE_SERVICE_LEVEL = 0.55;

    // ── The lags (seconds) ──────────────────────────────────────────────────

    /** Length of one tick in seconds. */
    public static final double DT = 1 / 20.0;
    /** Natural frequencies of the wheel and throttle springs. */
    public static final double WHEEL_OMEGA = 16, THROTTLE_OMEGA = 14;
    /** The brake pedal moves faster when applying than when releasing. */
    public static final double BRAKE_APPLY_OMEGA = 20, BRAKE_RELEASE_OMEGA = 8;

    /** The needle spring: natural frequency and damping ratio (slightly underdamped). */
    public static final double NEEDLE_OMEGA = 9, NEEDLE_ZETA = 0.6;

    /** Lamp fade per tick, rising and falling. */
    public static final double LAMP_UP = 0.5, LAMP_DOWN = 0.25;
    /** Dial lighting fade per tick, rising and falling. */
    public static final double DIAL_UP = 0.1, DIAL_DOWN = 0.05;
    /** Peak halo opacity as a fraction of full. */
    public static final double HALO_ALPHA = 0.32;

    /** Indicator lamps on the status bar. */
    public enum Lamp {BRAKE, PARK, HOLD, REVERSE, LEFT, READY, AUTO, BOOST, RIGHT;
        /**
         * Lamp ordinals index the lamp arrays in Pose and Frame and also set each lamp's start
         * tick in testLit, so reordering the constants changes both.
         */
        public static final int COUNT = values().length;
    }

    /** Length of the self-test that runs when a rider sits down, in ticks. */
    public static final int SELF_TEST_TICKS = 32;
    /** The self-test only starts below this speed (km/h). */
    public static final double SELF_TEST_MAX_KMH = 3.6;
    /** Needle sweep up and hold at the top, and how long each lamp stays lit during the test, in ticks. */
    private static final int SWEEP_UP_TICKS = 12, SWEEP_HOLD_TICKS = 3, LAMP_TEST_TICKS = 12;

    /** The speed needle's 0..1 position on the dial for a given speed. */
    public static double needleFraction(double speedKmh) {
        // Because of the abs, reverse reads like forward: 60 or -60 km/h gives 0.5, and anything
        // past 120 stays at 1.
        return clamp(Math.abs(speedKmh) / SPEED_MAX_KMH, 0, 1);
    }
    /** That fraction's dial angle in degrees. */
    public static double needleDegrees(double fraction) {
        // Fraction 0 gives 120 degrees, 0.5 gives 0 and 1 gives -120, so the needle moves toward
        // lower angles as speed rises.
        return SWEEP_START_DEG - SWEEP_DEG * clamp(fraction, 0, 1);
    }
    /** A steering position in [-1,1] as wheel degrees. */
    public static double wheelDegrees(double steer) {
        // The sign is inverted: steer 1 gives -135 degrees and steer -0.5 gives 67.5.
        return -clamp(steer, -1, 1) * WHEEL_LOCK_DEG;
    }
    /** A throttle in [-1,1] as pedal degrees. */
    public static double throttleDegrees(double throttle) {
        // Also inverted: full throttle 1 gives -30 degrees and full reverse -1 gives 30.
        return -clamp(throttle, -1, 1) * THROTTLE_SWING_DEG;
    }
    /**
     * The brake level in [0,1] the pedal shows: the service brake covers
     * 0..{@link #BRAKE_SERVICE_LEVEL}, and a parked state shows full travel.
     */
    public static double brakeLevel(BtaG1State s) {
        // Parking overrides the service brake and reports the full 1, which brakeDegrees maps into
        // the parking travel.
        if (s.parked()) return 1;
        // Full service brake reaches only 0.55; for example, brake 0.5 gives 0.275.
        return BRAKE_SERVICE_LEVEL * clamp(s.brake(), 0, 1);
    }
    /** A brake level in [0,1] as pedal degrees. */
    public static double brakeDegrees(double level) {
        level = clamp(level, 0, 1);
        // Two linear pieces meet at 6 degrees: level 0 gives -22.5, 0.275 gives -8.25, 0.55 gives
        // 6, and 1 gives 34.
        return level <= BRAKE_SERVICE_LEVEL
                ? BRAKE_RELEASED_DEG + (BRAKE_SERVICE_DEG - BRAKE_RELEASED_DEG) * level / BRAKE_SERVICE_LEVEL
                : BRAKE_SERVICE_DEG + (BRAKE_PARK_DEG - BRAKE_SERVICE_DEG)
                * (level - BRAKE_SERVICE_LEVEL) / (1 - BRAKE_SERVICE_LEVEL);
    }

    /**
     * Whether the lamp is lit at the given tick. The park lamp follows the park flag;
     * all others stay dark unless driving. The turn lamps follow the indicator, or the
     * steering when no indicator is set, and blink with an 8-tick half period.
     */
    public static boolean lit(Lamp lamp, BtaG1State s, long tick) {
        // Park is checked before the driving test, so its lamp can light while not driving.
        if (lamp == Lamp.PARK) return s.parked();
        if (!s.driving()) return false;
        // An explicit indicator wins over steering; without one, steering past a quarter of full
        // lock lights that side's turn lamp.
        double bias = s.indicate() != 0 ? s.indicate() : s.steer();
        // Ticks 0 to 7 give on and 8 to 15 give off; floorMod keeps the result at 0 or 1 even for
        // a negative tick.
        boolean flashOn = Math.floorMod(tick / 8, 2) == 0;
        return switch (lamp) {
            case BRAKE -> s.braking();
            case PARK -> false;
            case HOLD -> s.holding();
            case REVERSE -> s.reversing();
            case LEFT -> bias < -0.25 && flashOn;
            case RIGHT -> bias > 0.25 && flashOn;
            case READY -> true;
            case AUTO -> s.route();
            case BOOST -> s.boosting();
        };
    }

    /** The halo's 0..255 alpha for a 0..1 dial brightness, quadratic in brightness. */
    public static int haloAlpha(double dial) {
        dial = clamp(dial, 0, 1);
        // Full brightness gives round(81.6) = 82 and half brightness gives round(20.4) = 20.
        return (int) Math.round(HALO_ALPHA * 255 * dial * dial);
    }

    /** The needle's position (0..1) t ticks into a self-test: rise, hold, fall. */
    public static double sweep(int t) {
        // Outside the 32-tick test the sweep contributes 0.
        if (t < 0 || t >= SELF_TEST_TICKS) return 0;
        // Ticks 0 to 11 ease upward; for example, t = 6 gives smooth(0.5) = 0.5.
        if (t < SWEEP_UP_TICKS) return smooth(t / (double) SWEEP_UP_TICKS);
        if (t < SWEEP_UP_TICKS + SWEEP_HOLD_TICKS) return 1;
        // Ticks 15 to 31 ease back down over 17 ticks, so t = 31 still gives a small positive
        // value; once the test ends, the needle follows speed alone.
        return 1 - smooth((t - SWEEP_UP_TICKS - SWEEP_HOLD_TICKS) / (double) (SELF_TEST_TICKS - SWEEP_UP_TICKS - SWEEP_HOLD_TICKS));
    }

    /** Is this lamp part of the self-test flash at tick t? Lamps light one after another. */
    public static boolean testLit(Lamp lamp, int t) {
        // Lamp k lights for ticks k to k+11, so BRAKE starts at tick 0 and RIGHT, ordinal 8, ends
        // after tick 19, well inside the test.
        return t >= lamp.ordinal() && t < lamp.ordinal() + LAMP_TEST_TICKS;
    }

    /** Cubic smoothstep on [0,1]. */
    private static double smooth(double u) {
        u = clamp(u, 0, 1);
        // Computes 3u² - 2u³, which has zero slope at both ends so the sweep starts and stops
        // gently; 0.5 maps to 0.5.
        return u * u * (3 - 2 * u);
    }

    /** A damped spring with position and velocity, stepped in closed form. */
    public static final class Spring {
        /**
         * Position and velocity persist between steps; a new Spring starts at rest at 0.
         */
        private double x, v;
        public double value() {return x;}
        public double velocity() {return v;}
        public void snap(double target) {x = target; v = 0;}

        /**
         * Advances one step of length {@code dt} toward {@code target} at natural
         * frequency {@code omega}: critically damped for {@code zeta >= 0.999},
         * underdamped for {@code 0 < zeta < 0.999}, and snapping to the target otherwise.
         * Does nothing when {@code omega} or {@code dt} is not positive.
         */
        public void step(double target, double omega, double zeta, double dt) {
            // Works in offset from the target, so the closed forms below decay p toward zero.
            double p = x - target;
            if (omega <= 0 || dt <= 0) return;
            if (zeta >= 0.999) {
                // Exact critically damped solution over dt: x = target + (p + (v + omega p) dt)
                // e^(-omega dt), with v as its derivative, so the step stays stable for any
                // positive dt.
                double e = Math.exp(-omega * dt), s = v + omega * p;
                x = target + (p + s * dt) * e;
                v = (v - omega * s * dt) * e;
            } else if (zeta > 0) {
                // The damped frequency is wd = omega sqrt(1 - zeta²); with the needle's omega 9
                // and zeta 0.6 that is 7.2 rad/s, giving a small overshoot before settling.
                double wd = omega * Math.sqrt(1 - zeta * zeta), e = Math.exp(-zeta * omega * dt),
                        c = Math.cos(wd * dt), si = Math.sin(wd * dt);
                x = target + e * (p * c + (v + zeta * omega * p) / wd * si);
                v = e * (v * c - (p * omega * omega + zeta * omega * v) / wd * si);
            } else {
                // A zeta at or below zero jumps straight to the target and stops there.
                x = target;
                v = 0;
            }
        }

        /** Clamps the position to [lo, hi] and drops any velocity pushing past the wall. */
        public void pin(double lo, double hi) {
            // Keeps an underdamped overshoot from passing the bounds; only velocity heading
            // further outward is cleared, so motion back inside continues.
            if (x < lo) {x = lo; if (v < 0) v = 0;} else if (x > hi) {x = hi; if (v > 0) v = 0;}
        }
    }

    /** Where everything sits for one rendered frame (degrees / 0..1). */
    public static final class Frame {
        public final double wheelDeg, throttleDeg, brakeDeg, needleDeg, dial;
        private final double[] lamps;
        /**
         * Keeps the given lamps array as is; Pose.frame passes a fresh array on each call.
         */
        Frame(double w, double t, double b, double n, double d, double[] l) {
            wheelDeg = w; throttleDeg = t; brakeDeg = b; needleDeg = n; dial = d; lamps = l;
        }
        /**
         * Values are 0..1 lamp brightness, indexed by Lamp ordinal.
         */
        public double lamp(Lamp l) {return lamps[l.ordinal()];}
    }

    /**
     * The whole mechanism's motion: stepped once per tick from the latest state, and
     * blended between the previous and current tick for rendering.
     */
    public static final class Pose {
        /**
         * Current-tick values: the wheel, throttle and brake springs hold degrees, while the
         * needle spring holds a 0..1 dial fraction.
         */
        private final Spring wheel = new Spring(), throttle = new Spring(), brake = new Spring(),
                needle = new Spring();
        private final double[] lamp = new double[Lamp.COUNT];
        private double dial;
        /**
         * The previous tick's values, which frame blends from.
         */
        private double wheelPrev, throttlePrev, brakePrev, needlePrev, dialPrev;
        private final double[] lampPrev = new double[Lamp.COUNT];
        private BtaG1State last = BtaG1State.IDLE;
        /**
         * Stays false until the first tick, which snaps instead of animating.
         */
        private boolean primed;
        /**
         * Ticks remaining in the self-test, or 0 when none is running.
         */
        private int testLeft;

        public Pose() {
            // Sets the brake to its released angle of -22.5 degrees so a frame drawn before the
            // first tick shows the pedal at rest; the other springs' 0 already matches the idle
            // state.
            brake.snap(brakeDegrees(brakeLevel(BtaG1State.IDLE)));
            brakePrev = brake.value();
        }

        /** True while the sit-down self-test is running. */
        public boolean testing() {return testLeft > 0;}

        public void tick(BtaG1State s, long gameTime) {
            // Saved before stepping, so frame can blend from the last tick's pose to this one.
            wheelPrev = wheel.value(); throttlePrev = throttle.value(); brakePrev = brake.value();
            needlePrev = needle.value(); dialPrev = dial;
            System.arraycopy(lamp, 0, lampPrev, 0, lamp.length);
            if (!primed) {
                primed = true;                                  // first state: snap everything, no motion
                wheel.snap(wheelDegrees(s.steer()));
                throttle.snap(throttleDegrees(s.throttle()));
                brake.snap(brakeDegrees(brakeLevel(s)));
                needle.snap(needleFraction(s.speedKmh()));
                dial = s.driving() ? 1 : 0;
                for (Lamp l : Lamp.values()) {
                    lamp[l.ordinal()] = lit(l, s, gameTime) ? 1 : 0;
                }
                // After the snap, previous equals current, so the first frames show no motion from
                // the zero start.
                wheelPrev = wheel.value(); throttlePrev = throttle.value(); brakePrev = brake.value();
                needlePrev = needle.value(); dialPrev = dial; System.arraycopy(lamp, 0, lampPrev, 0, lamp.length);
                last = s;
                return;
            }
            // A rider sitting down with a greeting while nearly stopped starts the self-test.
            if (!last.seated() && s.seated() && s.greeting() && Math.abs(s.speedKmh()) < SELF_TEST_MAX_KMH) {
                testLeft = SELF_TEST_TICKS;
            }
            // Updated before stepping so the next tick's edge check compares against this state.
            last = s;
            // Runs from 0 to 31 over the test because testLeft is decremented only at the end of
            // the tick; with no test it is 32, which sweep maps to 0.
            int t = SELF_TEST_TICKS - testLeft;
            wheel.step(wheelDegrees(s.steer()), WHEEL_OMEGA, 1, DT);
            throttle.step(throttleDegrees(s.throttle()), THROTTLE_OMEGA, 1, DT);
            double goal = brakeDegrees(brakeLevel(s));
            // Brake degrees rise with level, so a higher goal means pressing, which uses the
            // faster 20 rad/s; releasing uses 8.
            brake.step(goal, goal > brake.value() ? BRAKE_APPLY_OMEGA : BRAKE_RELEASE_OMEGA, 1, DT);
            double fraction = needleFraction(s.speedKmh());
            if (testLeft > 0) {
                // Taking the max keeps the real speed showing whenever it is above the sweep.
                fraction = Math.max(fraction, sweep(t));
            }
            needle.step(fraction, NEEDLE_OMEGA, NEEDLE_ZETA, DT);
            needle.pin(0, 1);   // keep the needle on the dial
            for (Lamp l : Lamp.values()) {
                // Lamps fade up by 0.5 and down by 0.25 per tick, reaching full in 2 ticks and
                // dark in 4.
                double en = (lit(l, s, gameTime) || (testLeft > 0 && testLit(l, t))) ? 1 : 0;
                lamp[l.ordinal()] = approach(lamp[l.ordinal()], en, LAMP_UP, LAMP_DOWN);
            }
            // The dial takes 10 ticks to light fully and 20 to fade out.
            dial = approach(dial, s.driving() ? 1 : 0, DIAL_UP, DIAL_DOWN);
            if (testLeft > 0) {
                testLeft--;
            }
        }

        /**
         * The blended frame at a render partial. {@code progress} is blend progress
         * within a tick (prev→current); pass 1f for "snap to current at the tick edge".
         */
        public Frame frame(float progress) {
            // Progress outside 0..1 is clamped, so the blend never extrapolates past either tick.
            double t = clamp(progress, 0, 1);
            // A fresh array on each call keeps returned frames unchanged by later ticks.
            double[] l = new double[Lamp.COUNT];
            for (int i = 0; i < l.length; i++) {
                l[i] = mix(lampPrev[i], lamp[i], t);
            }
            return new Frame(
                    mix(wheelPrev, wheel.value(), t),
                    mix(throttlePrev, throttle.value(), t),
                    mix(brakePrev, brake.value(), t),
                    needleDegrees(mix(needlePrev, needle.value(), t)),
                    mix(dialPrev, dial, t),
                    l);
        }
    }

    /**
     * Moves {@code from} toward {@code to} by at most {@code rateUp} when rising or
     * {@code rateDown} when falling, landing exactly on {@code to} when within reach.
     */
    static double approach(double from, double to, double rateUp, double rateDown) {
        // Rising uses rateUp, while falling or equal uses rateDown; the 1e-9 slack lands exactly
        // on the target despite rounding, e.g. 0.75 toward 0 at 0.25 goes 0.5, 0.25, 0.
        double d = to - from, s = d > 0 ? rateUp : rateDown;
        return Math.abs(d) <= s + 1e-9 ? to : from + Math.signum(d) * s;
    }

    /** Linear blend from a to b by u. */
    static double mix(double a, double b, double u) {
        return a + (b - a) * u;
    }

    /** Clamp v to [lo, hi]. */
    static double clamp(double v, double lo, double hi) {
        // Expects lo <= hi: a value below lo gives lo, and otherwise the result is the smaller of
        // v and hi.
        return v < lo ? lo : Math.min(v, hi);
    }
}
