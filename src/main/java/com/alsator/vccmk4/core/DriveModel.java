/*
 * Turns each tick's lever and key inputs into a drive decision and keeps three pieces of state
 * between ticks: the steer position, the throttle position and a stillness counter. step sanitises
 * the options, ramps steer at a rate set by steerTicks, decides braking from the brake key or a
 * counter-direction throttle, counts still ticks toward the hold, ramps the throttle through ramp,
 * and packs everything into an Output with the lock from lockAt. reset clears the state. follow
 * seeds it from an observed Output, so the next step ramps on from there instead of from rest.
 */
package com.alsator.vccmk4.core;

/**
 * Driver-side model of a wheeled drive: ramps steer and throttle toward the
 * levers, brakes before a reversal and holds the vehicle once it has come to
 * rest. The tunables live in {@link Options}.
 */
public final class DriveModel {

    // Forward speed beyond which a counter-direction throttle brakes first.
    public static final double STOPPED_SPEED = 1.0;

    // Speed-linked lock: full lock up to SPEED_STEER_FROM, falling linearly to
    // SPEED_STEER_FLOOR of it at SPEED_STEER_TO and beyond.
    public static final double SPEED_STEER_FROM = 6.0;
    public static final double SPEED_STEER_TO = 30.0;
    /**
     * With the largest lock of 30 degrees, this floor leaves 10.5 degrees at and beyond
     * SPEED_STEER_TO.
     */
    public static final double SPEED_STEER_FLOOR = 0.35;

    /**
     * The drive's tunables: steer glide, lock, the speed-linked lock, RPM,
     * reverse power, throttle and release ramps, and how the brake is operated.
     * {@link #sane()} pulls every number into its legal range.
     */
    public record Options(boolean brakeThenReverse, boolean speedSteer, int steerTicks,
                          int lockDeg, int maxRpm, int reversePercent,
                          int throttleTicks, int releaseTicks, boolean holdWhenStopped,
                          boolean parkBrake) {

        /** Release follows throttle until set apart. */
        public static final int AS_RAMP = -1;

        /** The shipped settings. */
        public static final Options DEFAULT = new Options(
                true, false, 8, 30, 128, 50, 6, AS_RAMP, true, true);

        /**
         * Legal ranges that sane() clamps to. Release shares the throttle range and may also be
         * AS_RAMP.
         */
        public static final int MIN_STEER_TICKS = 2;
        public static final int MAX_STEER_TICKS = 30;
        public static final int MIN_LOCK = 6;
        public static final int MAX_LOCK = 30;
        public static final int MIN_RPM = 16;
        public static final int MAX_RPM = 256;
        public static final int MIN_REVERSE = 10;
        public static final int MAX_REVERSE = 100;
        /**
         * A value of 0 makes ramp jump straight to the target.
         */
        public static final int MIN_THROTTLE_TICKS = 0;
        public static final int MAX_THROTTLE_TICKS = 60;

        /** The canonical form every setter path writes through. */
        public Options sane() {
            // The booleans pass through untouched. Every number is clamped, so any release value
            // below -1 becomes AS_RAMP and 0 stays as an instant release.
            return new Options(brakeThenReverse, speedSteer,
                    clampInt(steerTicks, MIN_STEER_TICKS, MAX_STEER_TICKS),
                    clampInt(lockDeg, MIN_LOCK, MAX_LOCK),
                    clampInt(maxRpm, MIN_RPM, MAX_RPM),
                    clampInt(reversePercent, MIN_REVERSE, MAX_REVERSE),
                    clampInt(throttleTicks, MIN_THROTTLE_TICKS, MAX_THROTTLE_TICKS),
                    clampInt(releaseTicks, AS_RAMP, MAX_THROTTLE_TICKS),
                    holdWhenStopped, parkBrake);
        }

        /** The release rate the drive actually runs - {@link #AS_RAMP} becomes
         *  the throttle rate itself. */
        public int effectiveReleaseTicks() {
            // On sane options the result is always within 0..60, because throttleTicks has already
            // been clamped.
            return releaseTicks == AS_RAMP ? throttleTicks : releaseTicks;
        }

        /**
         * One step of the release setting by {@code delta}. While following the
         * throttle, the first step that moves sets an explicit rate; an explicit
         * rate that lands on or crosses the throttle rate goes back to following it.
         *
         * @return the new rate, or {@link #AS_RAMP}
         */
        public int releaseStep(int delta) {
            // Works on the clamped copy, so the step starts from a legal rate even when this
            // record holds raw values.
            Options w = this.sane();
            int effective = w.effectiveReleaseTicks();
            // At a range limit the step cannot move, for example an effective 60 stepped by +1
            // stays 60.
            int stepped = clampInt(effective + delta, MIN_THROTTLE_TICKS, MAX_THROTTLE_TICKS);
            if (w.releaseTicks() == AS_RAMP) {
                // Following the throttle of 6, a +1 step yields an explicit 7. If the clamp kept
                // the value unchanged, the setting stays AS_RAMP.
                return stepped == effective ? AS_RAMP : stepped;
            }
            int throttle = w.throttleTicks();
            // The product is negative only when the old and new rates lie on opposite sides of the
            // throttle rate. With throttle 6 and release 7, a step of -2 gives 5, (1)(-1) < 0, so
            // it returns to AS_RAMP; a step of -1 lands on 6 and also returns AS_RAMP; release 8
            // stepped by -1 gives 7.
            boolean crosses = effective != throttle
                    && (effective - throttle) * (stepped - throttle) < 0;
            if (stepped != throttle && !crosses) return stepped;
            return AS_RAMP;
        }

        /**
         * The boolean setters copy every other field as it stands and do not call sane().
         */
        public Options withBrakeThenReverse(boolean on) {
            return new Options(on, speedSteer, steerTicks, lockDeg, maxRpm, reversePercent,
                    throttleTicks, releaseTicks, holdWhenStopped, parkBrake);
        }

        public Options withSpeedSteer(boolean on) {
            return new Options(brakeThenReverse, on, steerTicks, lockDeg, maxRpm,
                    reversePercent, throttleTicks, releaseTicks, holdWhenStopped, parkBrake);
        }

        /**
         * The numeric setters end in sane(), so out-of-range input is clamped: withLockDeg(45)
         * gives 30 and withReleaseTicks(-7) gives AS_RAMP.
         */
        public Options withSteerTicks(int ticks) {
            return new Options(brakeThenReverse, speedSteer, ticks, lockDeg, maxRpm, reversePercent,
                    throttleTicks, releaseTicks, holdWhenStopped, parkBrake).sane();
        }

        public Options withLockDeg(int deg) {
            return new Options(brakeThenReverse, speedSteer, steerTicks, deg, maxRpm, reversePercent,
                    throttleTicks, releaseTicks, holdWhenStopped, parkBrake).sane();
        }

        public Options withMaxRpm(int rpm) {
            return new Options(brakeThenReverse, speedSteer, steerTicks, lockDeg, rpm, reversePercent,
                    throttleTicks, releaseTicks, holdWhenStopped, parkBrake).sane();
        }

        public Options withReversePercent(int percent) {
            return new Options(brakeThenReverse, speedSteer, steerTicks, lockDeg, maxRpm, percent,
                    throttleTicks, releaseTicks, holdWhenStopped, parkBrake).sane();
        }

        public Options withThrottleTicks(int ticks) {
            return new Options(brakeThenReverse, speedSteer, steerTicks, lockDeg, maxRpm, reversePercent,
                    ticks, releaseTicks, holdWhenStopped, parkBrake).sane();
        }

        public Options withReleaseTicks(int ticks) {
            return new Options(brakeThenReverse, speedSteer, steerTicks, lockDeg, maxRpm, reversePercent,
                    throttleTicks, ticks, holdWhenStopped, parkBrake).sane();
        }

        public Options withHoldWhenStopped(boolean on) {
            return new Options(brakeThenReverse, speedSteer, steerTicks, lockDeg, maxRpm, reversePercent,
                    throttleTicks, releaseTicks, on, parkBrake);
        }

        public Options withParkBrake(boolean on) {
            return new Options(brakeThenReverse, speedSteer, steerTicks, lockDeg, maxRpm, reversePercent,
                    throttleTicks, releaseTicks, holdWhenStopped, on);
        }

        /**
         * Expects min <= max, which holds for every pair of bounds used here.
         */
        private static int clampInt(int value, int min, int max) {
            return value < min ? min : value > max ? max : value;
        }
    }

    /**
     * One tick of intent.
     *
     * @param throttle     -1..1 forward/back lever
     * @param steer        -1..1 turn lever
     * @param brake        brake key held
     * @param boost        boost key held
     * @param forwardSpeed signed forward speed, used for the reverse auto-brake
     *                     and the stopped hold
     * @param otherDemand  something other than the levers is demanding drive;
     *                     keeps the stopped hold from engaging
     * @param holdAllowed  whether the stopped hold may engage at all
     */
    public record Inputs(double throttle, double steer, boolean brake, boolean boost,
                         double forwardSpeed, boolean otherDemand, boolean holdAllowed) {
        /** No other demand, hold allowed. */
        public Inputs(double throttle, double steer, boolean brake, boolean boost, double forwardSpeed) {
            // Leaves otherDemand false and holdAllowed true, so only the levers and speed decide
            // whether the hold engages.
            this(throttle, steer, brake, boost, forwardSpeed, false, true);
        }
    }

    /**
     * The drive's decision for this tick.
     *
     * @param steer   -1..1 steer position after the ramp
     * @param brake   0..1 braking amount
     * @param holding true while the stopped hold is on
     * @param pushDir the direction of the commanded push, -1 or 1, kept apart
     *                from the throttle's magnitude
     */
    public record Output(double throttle, double steer, boolean braking,
                         boolean boosting, double lockDeg, double pushDir, boolean holding,
                         double brake) {
        /** Brake amount derived from {@code braking}: full or none. */
        public Output(double throttle, double steer, boolean braking,
                      boolean boosting, double lockDeg, double pushDir, boolean holding) {
            // The 0..1 brake amount is then exactly 1.0 when braking and 0.0 when not.
            this(throttle, steer, braking, boosting, lockDeg, pushDir, holding,
                    braking ? 1.0 : 0.0);
        }

        /** The drive standing down - no throttle, no steer, no braking. */
        public static Output idle(double lockDeg) {
            // The lock is still carried, so a display of the idle drive keeps a meaningful lock.
            // The push direction defaults to forward.
            return new Output(0, 0, false, false, lockDeg, 1, false);
        }

        /** The brake amount as a 0..15 signal: {@code round(15 * brake)}. */
        public int brakeSignal() {
            // A brake of 0.5 gives round(7.5) = 8. Values outside 0..1 saturate at 0 or 15.
            return (int) Math.max(0, Math.min(15, Math.round(brake * 15)));
        }

        /**
         * Display-only drive state: H hold, B braking, D forward drive,
         * R reverse drive, N neutral.
         */
        public char gear() {
            // Hold is checked before braking because step also sets braking whenever it holds. The
            // 1e-6 margins keep a tiny throttle residue reading as N.
            if (holding) return 'H';
            if (braking) return 'B';
            if (throttle > 1.0e-6) return 'D';
            if (throttle < -1.0e-6) return 'R';
            return 'N';
        }
    }

    // Speed at or below which the vehicle counts as still for the hold.
    public static final double HOLD_SPEED = 0.35;
    // Ticks the vehicle must sit still before the hold engages.
    public static final int HOLD_DELAY = 6;

    /**
     * Consecutive ticks that wanted the hold, capped at HOLD_DELAY so it cannot grow without
     * bound.
     */
    private int stillTicks;

    /**
     * Both positions persist across step calls and stay within -1..1, since every change is
     * clamped or ramped toward a clamped target.
     */
    private double steerPos;
    private double throttlePos;

    /** The current steer position, -1..1. */
    public double steerPos() {
        return steerPos;
    }

    /** The current throttle position, -1..1. */
    public double throttlePos() {
        return throttlePos;
    }

    /**
     * After reset the next step ramps from rest, and the hold needs a fresh HOLD_DELAY still
     * ticks.
     */
    public void reset() {
        steerPos = 0;
        throttlePos = 0;
        stillTicks = 0;
    }

    /**
     * Adopt a drive observed from outside the model, so the next {@link #step}
     * ramps from it rather than from zero. Zeroes the stillness counter.
     */
    public void follow(Output output) {
        // Clamped so an adopted output outside -1..1 cannot push the ramp start out of range.
        steerPos = GroundSteer.clamp(output.steer(), -1, 1);
        throttlePos = GroundSteer.clamp(output.throttle(), -1, 1);
        // An adopted drive must therefore sit still for another HOLD_DELAY ticks before the hold
        // engages.
        stillTicks = 0;
    }

    /**
     * The lock the operator may command at this speed, degrees. Fixed unless
     * {@link Options#speedSteer()} is on; then it falls linearly from
     * {@link #SPEED_STEER_FROM} to {@link #SPEED_STEER_TO}, never below
     * {@link #SPEED_STEER_FLOOR} of the setting.
     */
    public static double lockAt(Options options, double speed) {
        // Sanitised so a raw lock above 30 or below 6 never reaches the scaling below.
        DriveModel.Options w = options.sane();
        double lock = w.lockDeg();
        if (w.speedSteer()) {
            // The absolute value makes reverse speed narrow the lock exactly as forward speed
            // does.
            double excess = Math.abs(speed) - SPEED_STEER_FROM;
            double t = excess / (SPEED_STEER_TO - SPEED_STEER_FROM);
            // With lock 30 at speed 18, t = 12/24 = 0.5 and the lock is 15. Below speed 6, t is
            // negative and 1 - t clamps to 1. At 40, t is about 1.42 and the factor floors at
            // 0.35, giving 10.5.
            lock *= GroundSteer.clamp(1 - t, SPEED_STEER_FLOOR, 1);
        }
        return lock;
    }

    /** Drop the throttle position to zero at once. */
    public void closeThrottle() {
        // Steer position and the stillness counter are left unchanged.
        throttlePos = 0;
    }

    /**
     * One tick of the drive: ramps steer and throttle toward the inputs, brakes
     * before a reversal when {@link Options#brakeThenReverse()} is on, and
     * holds the vehicle once it has sat still long enough.
     */
    public Output step(Options options, Inputs in) {
        // Re-sanitised every tick, so callers may pass options that never went through sane().
        DriveModel.Options w = options.sane();
        // --- Steering: ramp the tire angle to position ---------------------------
        // At most 1/steerTicks of full lock per tick.
        double steerTarget = GroundSteer.clamp(in.steer(), -1, 1);
        // With steerTicks 8 the steer moves 0.125 per tick, or 0.1875 when centring.
        double maxStep = 1.0 / w.steerTicks();
        // Swinging back toward centre runs half again as fast as swinging out.
        double rate = Math.abs(steerTarget) < Math.abs(steerPos) ? maxStep * 1.5 : maxStep;
        // Clamping the difference lands the position exactly on the target once it is within one
        // step.
        steerPos += GroundSteer.clamp(steerTarget - steerPos, -rate, rate);
        // Snap a tiny residue to exactly zero.
        if (Math.abs(steerPos) < 1.0e-6) steerPos = 0;

        // --- Throttle ------------------------------------------------------------
        // A counter-direction throttle while still moving brakes first.
        double thrTarget = GroundSteer.clamp(in.throttle(), -1, 1);
        // Starts from the brake key. The auto-brake below can only add braking, never release it.
        boolean braking = in.brake();

        // The auto-brake runs only with the key up. Between -1 and 1 of forward speed, a counter
        // throttle goes straight to reversing without braking first.
        if (!braking && w.brakeThenReverse()) {
            if (thrTarget < 0 && in.forwardSpeed() > STOPPED_SPEED) braking = true;
            if (thrTarget > 0 && in.forwardSpeed() < -STOPPED_SPEED) braking = true;
        }

        // --- Stopped hold --------------------------------------------------------
        // Engages after HOLD_DELAY ticks with nothing demanding drive, the brake
        // key up and the vehicle still.
        boolean otherDemand = in.otherDemand();
        // Any non-zero lever value, boost, or speed above HOLD_SPEED breaks stillness and so
        // resets the counter.
        boolean still = thrTarget == 0 && !in.boost()
                && Math.abs(in.forwardSpeed()) <= HOLD_SPEED
                && !otherDemand;
        // A held brake key keeps the counter at zero, so after the key is released a stopped
        // vehicle needs HOLD_DELAY more ticks before holding.
        boolean wantHold = w.holdWhenStopped() && in.holdAllowed() && still && !in.brake();
        if (wantHold) {
            // From rest the counter reads 1 to 6 over six ticks, and the hold engages on the
            // sixth.
            if (stillTicks < HOLD_DELAY) stillTicks++;
        } else {
            stillTicks = 0;
        }
        // Holding is excluded while braking, so a brake key or auto-brake always reports as
        // braking rather than hold.
        boolean holding = !braking && stillTicks >= HOLD_DELAY;

        // A hold counts as braking.
        braking |= holding;

        // Braking or holding commands no throttle; reverse is scaled by reversePercent.
        double rampTarget;
        // Braking and holding both aim the throttle at zero.
        if (braking) {
            rampTarget = 0;
        } else if (thrTarget < 0) {
            // A lever of -0.8 with reversePercent 50 aims at -0.4.
            rampTarget = -Math.abs(thrTarget) * w.reversePercent() / 100.0;
        } else {
            rampTarget = thrTarget;
        }
        // A release rate of 0 makes ramp cut the throttle to zero on the very tick braking or the
        // hold begins.
        int rampDown = (braking || holding) ? 0 : w.effectiveReleaseTicks();
        // Growth toward the target uses throttleTicks; shrinking uses the release rate chosen
        // above.
        throttlePos = ramp(throttlePos, rampTarget, w.throttleTicks(), rampDown);
        // Boost is dropped whenever braking, auto-braking or holding.
        boolean boosting = in.boost() && !braking && !holding;

        // Direction of the commanded push, apart from the throttle's magnitude.
        double pushDir = thrTarget < 0 ? -1 : 1;

        // The lock is evaluated at the current forward speed, so the speed-linked lock follows the
        // vehicle tick by tick.
        return new Output(throttlePos, steerPos, braking || holding, boosting,
                lockAt(w, in.forwardSpeed()), pushDir, holding);
    }

    /**
     * Linear ramp toward {@code target}: {@code up} ticks per full unit when
     * growing in magnitude, {@code down} when shrinking. Crossing zero starts
     * from zero. Ticks of 0 or less apply instantly.
     */
    static double ramp(double pos, double target, int up, int down) {
        // A target on the other side of zero restarts from 0: pos 0.5 with target -0.3 first drops
        // to 0 and then grows toward -0.3.
        if (pos * target < 0) pos = 0;
        // The growing branch covers a target whose magnitude exceeds the current position,
        // including any start from zero.
        if (Math.abs(target) > Math.abs(pos)) {
            if (up <= 0) return target;
            // With up = 6, each tick adds 1/6 toward the target's sign.
            double next = pos + Math.signum(target) / up;
            // The 1e-9 margin stops floating-point error from leaving a hair short: 0 to 1 at up 6
            // reaches exactly 1 on the sixth tick.
            return Math.abs(next) >= Math.abs(target) - 1.0e-9 ? target : next;
        }
        // The shrinking branch also takes pos == target, which returns the target unchanged.
        if (down <= 0) return target;
        // With down = 4, going from 1 to 0 passes through 0.75, 0.5 and 0.25, then snaps to 0.
        double next = Math.abs(pos) - 1.0 / down;
        // copySign keeps the original direction while the magnitude falls.
        return next <= Math.abs(target) + 1.0e-9 ? target : Math.copySign(next, pos);
    }
}
