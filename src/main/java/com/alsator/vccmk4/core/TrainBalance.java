/*
 * Splits a towing train's force among its bodies and turns each share into a wheel command.
 * carriers must run first: it assigns each unpowered body to its nearest powered ancestor. demand
 * reads that array to total a powered body's own inertia and the aligned inertia and rolling drag
 * of the bodies it carries. allocate then converts a needed force into a drive mount speed or a
 * brake fraction, using wheel sums from WheelForce. wheelForces and tractorAcceleration are
 * separate helpers for per-wheel totals and for solving acceleration. The class is stateless.
 */
package com.alsator.vccmk4.core;

import java.util.List;

/**
 * The force split of a towing train: which powered body carries each unpowered
 * one, how much force a body must supply, and how that force becomes a drive
 * speed or a brake setting on its wheels.
 */
public final class TrainBalance {

    /** Extra fraction added to the speed when the travel direction opposes it. */
    public static final double BRAKE_LEAD = 0.1;

    /** Axial speeds within this band count as rest. */
    public static final double REST_SPEED = 0.35;

    private TrainBalance() {}

    /**
     * Acceleration as {@code (drive - mass * speed) / force}; 0 when {@code force}
     * is not a positive finite number or the result is not finite.
     */
    public static double tractorAcceleration(double force, double drive, double mass,
            double speed) {
        // A NaN force passes the first test but fails isFinite, so it also gives 0.
        if (force <= 0 || !Double.isFinite(force)) {
            return 0.0;
        }
        // Example: drive 10, mass 2, speed 3 and force 4 give (10 − 6) / 4 = 1.
        double value = (drive - mass * speed) / force;
        return Double.isFinite(value) ? value : 0.0;
    }

    /** One body of the train: its parent index, mass, wheels, and whether it has jets. */
    public record Body(int parent, double mass, List<WheelForce.Wheel> wheels,
            boolean jets) {

        /**
         * This constructor builds a body without jets.
         */
        public Body(int parent, double mass, List<WheelForce.Wheel> wheels) {
            this(parent, mass, wheels, false);
        }

        /** True when the body has jets or any driven wheel. */
        public boolean powered() {
            if (jets) {
                return true;
            }
            for (WheelForce.Wheel w : wheels) {
                if (w.driven()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Total rolling drag per unit of speed for this body's wheels, used by demand when a
         * carried body's drag counts toward its carrier.
         */
        double rolling() {
            return WheelForce.rolling(wheels);
        }
    }

    /**
     * One body's wheel command: the mount speed to drive at, the brake fraction
     * (0..1), the force left unmet, and the force that was needed.
     */
    public record Allocation(double mountSpeed, double brake, double unmet, double needed) {
        public static final Allocation NONE = new Allocation(0.0, 0.0, 0.0, 0.0);

        /** The brake fraction as a 0-15 signal level, rounded up. */
        public int brakeSignal() {
            // The small subtraction keeps floating-point noise from rounding an exact level up.
            // Example: brake 0.5 gives ceil(7.5) = 8, brake 1 gives 15, and brake 0 gives 0.
            return (int) Math.min(15.0, Math.ceil(brake * 15.0 - 1e-6));
        }
    }

    /**
     * Turns a needed force into a wheel command. A held body at rest brakes fully.
     * The needed force plus rolling drag is driven through the wheels, limited to
     * {@code maxMountSpeed}, unless the body is moving and that force opposes the
     * motion, in which case it is braked. The part the wheels cannot supply is
     * reported as unmet.
     */
    public static Allocation allocate(double needed, double speed, List<WheelForce.Wheel> wheels,
            double maxMountSpeed, boolean hold) {
        double rolling = WheelForce.rolling(wheels);
        double drivePerSpeed = WheelForce.drivePerSpeed(wheels);
        double brakeCapacity = WheelForce.brakeCapacity(wheels);
        boolean resting = Math.abs(speed) < REST_SPEED;
        // A held body at rest is fully braked with no drive, and nothing is reported as unmet.
        if (hold && resting) {
            return new Allocation(0.0, 1.0, 0.0, needed);
        }
        // The wheels must also overcome rolling drag at the current speed, so that drag is added
        // to the needed force.
        double force = needed + rolling * speed;
        if (!Double.isFinite(force)) {
            return Allocation.NONE;
        }
        // A resting body is never braked; opposing force at rest is driven instead.
        boolean braking = !resting && force * speed < 0.0;
        if (!braking) {
            if (drivePerSpeed <= 0.0) {
                return new Allocation(0.0, 0.0, force, needed);
            }
            // Example: force 12 with drivePerSpeed 4 gives mount 3. A limit of 2 clamps this to 2
            // and leaves (3 − 2)·4 = 4 unmet.
            double mount = force / drivePerSpeed;
            // A negative maxMountSpeed acts as 0, so every bit of force ends up unmet.
            double limit = Math.max(0.0, maxMountSpeed);
            double clamped = Math.max(-limit, Math.min(limit, mount));
            return new Allocation(clamped, 0.0, (mount - clamped) * drivePerSpeed, needed);
        }
        if (brakeCapacity <= 0.0) {
            return new Allocation(0.0, 0.0, force, needed);
        }
        // A full brake gives brakeCapacity·speed of force. Example: force −6, capacity 2 and speed
        // 5 give brake 0.6 and unmet 0; a force of −20 clamps to 1 and leaves −10 unmet.
        double brake = WheelForce.clamp(-force / (brakeCapacity * speed), 0.0, 1.0);
        return new Allocation(0.0, brake, force + brake * brakeCapacity * speed, needed);
    }

    /**
     * Maps a speed to −1, 0 or 1, treating the rest band as 0.
     */
    public static int travel(double speed) {
        if (speed > REST_SPEED) {
            return 1;
        }
        if (speed < -REST_SPEED) {
            return -1;
        }
        return 0;
    }

    /**
     * Every body's carrier: the nearest powered body found by walking up its
     * parents, the body itself included; {@code -1} for the tractor and for bodies
     * with no powered ancestor. The walk is bounded by the train size.
     */
    public static int[] carriers(List<Body> train) {
        int n = train.size();
        int[] carrier = new int[n];
        for (int i = 0; i < n; i++) {
            carrier[i] = -1;
            // Body 0 always gets −1, even when it is powered.
            if (i == 0) {
                continue;
            }
            int hops = 0;
            int j = i;
            // The walk stops on reaching index 0 or a negative parent, so the tractor never
            // becomes a carrier. The hop bound ends cycles. A powered body is its own carrier.
            while (j > 0 && hops++ < n) {
                Body b = train.get(j);
                if (b.powered()) {
                    carrier[i] = j;
                    break;
                }
                j = b.parent();
            }
        }
        return carrier;
    }

    /**
     * The force a body must supply: its own inertia plus the inertia and rolling
     * drag of each body it carries. {@code dir} is the travel direction; a carried
     * load counts only when it points that way, or, with {@code dir == 0}, when it
     * points the way of {@code axialSpeed}.
     */
    public static double demand(int i, List<Body> train, int[] carrier, double axialSpeed,
            double rolling, int dir) {
        int n = train.size();
        Body b = train.get(i);
        // The body's own inertia uses the speed as raised by lead, so a body whose travel opposes
        // its speed is sized 10% higher.
        double load = lead(axialSpeed, dir);
        double d = b.mass() * load;
        double carried = 0.0;
        for (int k = 1; k < n; k++) {
            // Skipping k == i keeps a powered body, which is its own carrier, from counting itself
            // as carried.
            if (k == i || carrier[k] != i) {
                continue;
            }
            Body c = train.get(k);
            double alignedLoad = c.mass() * load + c.rolling() * rolling;
            // Loads that push against the travel direction are dropped, not subtracted. Example:
            // with dir 1, load 2, a carried mass of 3 and a rolling of 0.5 times c.rolling() of 4,
            // the total 6 + 2 = 8 is added.
            if (dir != 0 && alignedLoad * dir > 0.0) {
                carried += alignedLoad;
            } else if (dir == 0 && axialSpeed * alignedLoad > 0.0) {
                carried += alignedLoad;
            }
        }
        return d + carried;
    }

    /** The speed, raised by {@link #BRAKE_LEAD} when the travel direction opposes it. */
    static double lead(double axialSpeed, int dir) {
        // dir 0 never triggers the raise, because the product is 0. Example: speed −2 with dir 1
        // gives −2.2.
        boolean sizeForASpin = axialSpeed * dir < 0.0;
        return sizeForASpin ? axialSpeed * 1.1 : axialSpeed;
    }

    /**
     * Sums a body's wheels: the drive force of its driven wheels and the drag per
     * speed of all of them, from per-wheel drive and drag inputs (missing entries
     * count as 0). Returns {@code {drive, drag}}.
     */
    public static double[] wheelForces(List<WheelForce.Wheel> wheels, double[] drivePerSpeed,
            double[] dragPerSpeed) {
        double planned = 0.0;
        double drag = 0.0;
        // The drive and drag arrays are indexed in parallel with the wheels.
        for (int i = 0; i < wheels.size(); i++) {
            WheelForce.Wheel wheel = wheels.get(i);
            double sineDrag = dragPerSpeed != null && i < dragPerSpeed.length
                    ? dragPerSpeed[i] : 0.0;
            double signedDrive = drivePerSpeed != null && i < drivePerSpeed.length
                    ? drivePerSpeed[i] : 0.0;
            // Only driven wheels add drive, but every wheel adds drag.
            if (wheel.driven()) {
                planned += WheelForce.drive(signedDrive, sineDrag, wheel.surface());
            }
            drag += WheelForce.dragPerSpeed(wheel, sineDrag);
        }
        return new double[] { planned, drag };
    }
}
