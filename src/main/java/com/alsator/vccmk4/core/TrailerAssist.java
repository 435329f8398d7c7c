/*
 * Builds a per-tick Command for a trailer's trucks from the tug's Train state. mirror copies the
 * tug's brake and drive directly. assist splits the demand through TrainBalance.allocate and
 * passes any unmet part to the jets through jetTarget. When yaw acceleration is large at speed,
 * assist also adds a countersteer that raises the brake, biases one side and cuts drive. signal
 * turns brake levels into 0..15 values, and a met-share figure reports how much of the demand the
 * trucks covered.
 */
package com.alsator.vccmk4.core;

import java.util.List;

/**
 * Turns the tug's state into commands for a trailer's trucks and jets.
 *
 * <p>Whatever demand the trucks cannot meet goes to the jets.
 */
public final class TrailerAssist {

    /** Yaw acceleration above which the countersteer acts. */
    public static final double SWAY_RATE = 0.35;

    /** Lowest speed at which the countersteer acts. */
    public static final double SWAY_SPEED = 3.0;

    /** Brake the countersteer lays on at full strength. */
    static final double SWAY_BRAKE = 0.6;

    /** Extra brake the countersteer adds on one side at full strength. */
    static final double SWAY_BIAS = 0.3;

    /** Gain of the corrective yaw acceleration. */
    public static final double SWAY_DAMPING = 3.0;

    /** Time scale, in seconds, over which jets may brake against motion. */
    public static final double THRUST_BRAKE_STOP_SECONDS = 0.3;

    public static final double MIN_ARM = 0.3;

    private TrailerAssist() {
    }

    /** What the tug's own truck is doing this tick: {@code brakeSignal} is 0..15. */
    public record Train(
            double a0,
            double speed,
            boolean holding,
            double throttle,
            int brakeSignal,
            double topSpeed
    ) {
        public int travel() {
            return TrainBalance.travel(speed);
        }
    }

    /**
     * The per-tick commands. {@code brakeLeft} and {@code brakeRight} are each
     * side's brake signal, 0..15; {@link #brake()} is the stronger of the two.
     */
    public record Command(
            boolean touch,
            double mountSpeed,
            int brakeLeft,
            int brakeRight,
            double pushForce,
            /** Corrective yaw acceleration from the countersteer. */
            double swayAccel,
            /** Demand the trucks were asked to meet. */
            double needed,
            /** Share of the demand that was met, 0..1. */
            double made,
            /** Whether the countersteer acted this tick. */
            boolean swaying
    ) {
        /**
         * OFF is the only command here whose touch is false.
         */
        public static final Command OFF = new Command(false, 0, 0, 0, 0, 0, 0, 0, false);
        /** Full brake on both sides, no drive. */
        public static final Command HOLD = new Command(true, 0, 15, 15, 0, 0, 0, 0, false);

        public int brake() {
            return Math.max(brakeLeft, brakeRight);
        }
    }

    /** Mirror Mode: the trucks copy the tug's own truck, brake included. */
    public static Command mirror(Train train) {
        // A brake signal outside 0..15 is clamped. Any brake forces the mount speed to zero, so
        // the trucks never drive and brake at once. Example: throttle 0.5 and top speed 8 with no
        // brake give 4.
        int signal = Math.max(0, Math.min(15, train.brakeSignal()));
        double mountSpeed = signal > 0 ? 0.0 : train.throttle() * train.topSpeed();
        return new Command(true, mountSpeed, signal, signal, 0.0, 0.0, 0.0, 0.0, false);
    }

    /**
     * Assist Mode: the trucks take the trailer's share of the demand and the
     * train's braking.
     */
    public static Command assist(Train train, double pull, double extra,
                                 List<WheelForce.Wheel> trailerWheels, double grid,
                                 double friction, double yawAccel) {
        // Delegates with nothing taken elsewhere. A zero natural hit reuses the first allocation,
        // and a NaN jet acceleration removes jetTarget's rate cap.
        return assist(train, pull, extra, trailerWheels, grid, friction, yawAccel,
                0.0, Double.NaN);
    }

    /** Assist Mode with part of the demand already taken elsewhere. */
    public static Command assist(Train train, double pull, double extra,
                                 List<WheelForce.Wheel> trailerWheels, double grid,
                                 double friction, double yawAccel,
                                 double naturalHit, double jetAccel) {
        double required = pull + extra;
        // At rest on near-level ground, a demand that does not point along the
        // tug's acceleration is left to the brakes.
        if (train.travel() == 0 && Math.abs(grid) < 0.35
                && required * Math.signum(train.a0()) <= 0) {
            // Example: at rest with a0 positive and grid 0.1, a demand of -2 is dropped while +2
            // passes. When a0 is zero the product is zero, so any demand is dropped.
            required = 0;
        }

        TrainBalance.Allocation trucks =
                TrainBalance.allocate(required, grid, trailerWheels, friction, train.holding());
        // Jets take whatever part of the demand the trucks could not meet.
        double unmetTarget = jetTarget(trucks.unmet(), grid, jetAccel);

        // With part of the demand taken elsewhere, the trucks' drive and brake
        // come from an allocation for what is left.
        double hit = Double.isFinite(naturalHit) ? naturalHit : 0.0;
        // held decides what the trucks actually do. trucks still supplies the needed, unmet and
        // jet figures, so the jet target and the met share ignore the natural hit.
        TrainBalance.Allocation held = hit == 0 ? trucks
                : TrainBalance.allocate(required - hit, grid, trailerWheels, friction, train.holding());

        double brake = held.brake();
        double biasLeft = 0, biasRight = 0;
        boolean hasCorrection = false;
        double correction = 0;
        if (Double.isFinite(yawAccel)
                && Math.abs(train.speed()) >= SWAY_SPEED
                && Math.abs(yawAccel) > SWAY_RATE) {
            hasCorrection = true;
            // fishtail rises from 0 at SWAY_RATE to 1 at 1.05. Example: yaw acceleration 0.7 gives
            // 0.5, which means a brake of at least 0.3 and a bias of 0.15.
            double fishtail = Math.min(1.0, (Math.abs(yawAccel) - SWAY_RATE) / 0.7);
            brake = Math.max(brake, SWAY_BRAKE * fishtail);
            // A negative yaw acceleration brakes the left side harder, and a positive one the
            // right.
            if (yawAccel < 0) biasLeft = SWAY_BIAS * fishtail;
            else biasRight = SWAY_BIAS * fishtail;
            // The corrective acceleration opposes the measured yaw acceleration, scaled by
            // SWAY_DAMPING.
            correction = -SWAY_DAMPING * yawAccel;
        }

        // When the countersteer raised the brake, drive is cut.
        double throttle = brake > held.brake() + 1e-9 ? 0 : held.mountSpeed();

        // signal rounds up. Example: brake 0.3 with bias 0.15 gives ceil(6.75) = 7 on the biased
        // side and ceil(4.5) = 5 on the other.
        int left = signal(Math.min(1.0, brake + biasLeft));
        int right = signal(Math.min(1.0, brake + biasRight));

        // The met share is judged against the demand plus the rolling cost.
        double earning = trucks.needed() + WheelForce.rolling(trailerWheels) * grid;
        // A near-zero earning reports the demand as fully met; otherwise the unmet part is taken
        // as a share of the earning. Example: earning 10 and unmet 2 give 0.8.
        double made = Math.abs(earning) < 1e-6 ? 1.0
                : WheelForce.clamp(1.0 - Math.abs(trucks.unmet()) / Math.abs(earning),
                                   0.0, 1.0);
        return new Command(true, throttle, left, right,
                unmetTarget, correction, trucks.needed(), made, hasCorrection);
    }

    static double jetTarget(double unmet, double speed, double close) {
        // A zero or non-finite unmet demand gives no jet target.
        if (!Double.isFinite(unmet) || unmet == 0) return 0;
        // Demand along the motion passes straight through.
        if (unmet * speed >= 0) return unmet;
        // Against the motion, jets do nothing below a speed of 0.35. Above that, braking is capped
        // at close * |speed| / 0.3. Example: close 2 and speed 3 cap the magnitude at 20.
        if (Math.abs(speed) < 0.35) return 0;
        if (close <= 0 || !Double.isFinite(close)) return unmet;
        double allowed = close * Math.abs(speed) / THRUST_BRAKE_STOP_SECONDS;
        return Math.copySign(Math.min(Math.abs(unmet), allowed), unmet);
    }

    /**
     * Pivot inertia: the hull's own plus the truck as a point mass at its arm.
     * Unknowns in, {@code NaN} out.
     */
    public static double pivotInertia(double hull, double truckMass, double arm) {
        // A non-positive mass or a non-finite arm gives NaN. Example: hull 10, truck 2 and arm 3
        // give 10 + 2 * 9 = 28.
        if (hull <= 0 || truckMass <= 0 || !Double.isFinite(arm)) return Double.NaN;
        return hull + truckMass * arm * arm;
    }

    private static int signal(double fraction) {
        // The 1e-6 stops an exact multiple from rounding up a step, so 0.6 * 15 gives 9, not 10.
        // Any positive fraction still gives at least 1.
        return (int) Math.min(15, Math.ceil(WheelForce.clamp(fraction, 0, 1) * 15 - 1e-6));
    }
}
