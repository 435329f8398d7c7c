/*
 * Predicts where a shell will be, and how fast it will move, after a number of ticks. Every path
 * agrees with step, the single-tick update. With linear drag d below 1, a tick multiplies the
 * velocity by 1 - d, so position and velocity reduce to geometric sums evaluated through sumFactor
 * and exp/log1p. Other drag falls back to stepped, which repeats step up to MAX_STEPS times on
 * copies of the inputs. reach, reachBound and ticksToReach apply the same sum to straight-line
 * travel without gravity.
 */
package com.alsator.battle.core;

/**
 * Projectile motion under gravity and per-tick drag, linear or quadratic. Linear
 * drag below 1 is solved in closed form; everything else is stepped tick by tick.
 */
public final class Trajectory {

    /** Most ticks the stepped integration runs. */
    public static final int MAX_STEPS = 400;

    /**
     * Below this speed step applies no drag, which also avoids dividing by a near-zero speed.
     */
    private static final double NORMALIZE_EPSILON = 1.0E-5;

    private final double gravity;
    private final double drag;
    private final boolean quadratic;

    /**
     * @param gravity acceleration per tick, negative to fall
     * @param drag fraction of the speed lost per tick; negative values count as 0
     * @param quadratic whether the loss scales with the speed
     */
    public Trajectory(double gravity, double drag, boolean quadratic) {
        this.gravity = gravity;
        this.drag = Math.max(0.0, drag);
        this.quadratic = quadratic;
    }

    public double gravity() {
        return gravity;
    }

    public double drag() {
        return drag;
    }

    public boolean quadratic() {
        return quadratic;
    }

    /**
     * Whether the motion has a closed form: linear drag below 1. Otherwise
     * {@link #stepped} integrates it.
     */
    public boolean closedForm() {
        // Linear drag of 1 or more makes 1 - d zero or negative, where log1p(-drag) is infinite or
        // undefined.
        return !quadratic && drag < 1.0;
    }

    /**
     * Position {@code ticks} ticks on, written into {@code out}. Stepped motion
     * stops at {@link #MAX_STEPS}.
     */
    public double[] position(int ticks, double[] pos0, double[] vel0, double[] out) {
        // Zero or negative ticks return the start position unchanged.
        if (ticks <= 0) {
            copy(pos0, out);
            return out;
        }
        if (!closedForm()) return stepped(ticks, pos0, vel0, out, null);
        if (drag == 0.0) {
            double t = ticks;
            out[0] = pos0[0] + t * vel0[0];
            // Each tick y gains vy + g/2 and vy gains g, which sums to t*vy + g*t*t/2 exactly.
            out[1] = pos0[1] + t * vel0[1] + 0.5 * gravity * t * t;
            out[2] = pos0[2] + t * vel0[2];
            return out;
        }
        // drag stays below 1, so log1p(-drag) is real and finite here.
        double closedForm = sumFactor(ticks);
        // A tick of step moves a linear-drag shell by v*(1 - d/2), the average of its velocity
        // before and after the tick, so the summed velocities are scaled by this factor.
        double headway = 1.0 - 0.5 * drag;
        double terminal = gravity / drag;
        out[0] = pos0[0] + headway * (vel0[0] * closedForm);
        // Vertical velocity relaxes toward gravity/drag; its per-tick values sum to ticks*terminal
        // plus (vy0 - terminal) times the geometric sum, and the half-gravity term of each tick
        // adds ticks*gravity/2.
        out[1] = pos0[1] + headway * (ticks * terminal + (vel0[1] - terminal) * closedForm)
            + ticks * 0.5 * gravity;
        out[2] = pos0[2] + headway * (vel0[2] * closedForm);
        return out;
    }

    /** Velocity {@code ticks} ticks on, written into {@code outVel}. */
    public double[] velocity(int ticks, double[] vel0, double[] outVel) {
        if (ticks <= 0) {
            copy(vel0, outVel);
            return outVel;
        }
        if (!closedForm()) {
            double[] outPos = new double[3];
            // Only the velocity is wanted, so a throwaway zero start position is integrated
            // alongside it.
            stepped(ticks, new double[3], vel0, outPos, outVel);
            return outVel;
        }
        if (drag == 0.0) {
            outVel[0] = vel0[0];
            outVel[1] = vel0[1] + ticks * gravity;
            outVel[2] = vel0[2];
            return outVel;
        }
        // (1 - drag)^ticks; for drag 0.1 over 2 ticks this is 0.81.
        double shed = Math.exp(ticks * Math.log1p(-drag));
        double terminal = gravity / drag;
        outVel[0] = shed * vel0[0];
        outVel[1] = terminal + shed * (vel0[1] - terminal);
        outVel[2] = shed * vel0[2];
        return outVel;
    }

    /**
     * Distance covered in {@code ticks} ticks along a straight line with starting
     * {@code speed}, under linear drag and without gravity.
     */
    public double reach(double ticks, double speed) {
        if (ticks <= 0.0) return 0.0;
        if (drag == 0.0) return speed * ticks;
        // The same geometric sum as the closed-form x position, with fractional ticks allowed;
        // with drag 0.01 and speed 2 it tends to reachBound, 0.995 * 2 / 0.01 = 199.
        return (1.0 - 0.5 * drag) * speed * -Math.expm1(ticks * Math.log1p(-drag)) / drag;
    }

    /** Furthest a starting {@code speed} can ever carry a shell; infinite without drag. */
    public double reachBound(double speed) {
        if (drag == 0.0) return Double.POSITIVE_INFINITY;
        return (1.0 - 0.5 * drag) * speed / drag;
    }

    /**
     * Ticks until a shell fired at {@code speed} has covered {@code distance} -
     * {@link Double#NaN} where it never will.
     */
    public double ticksToReach(double distance, double speed) {
        if (distance <= 0.0) return 0.0;
        if (speed <= 0.0) return Double.NaN;
        if (drag == 0.0) return distance / speed;
        double scaled = distance * drag / ((1.0 - 0.5 * drag) * speed);
        // scaled reaches 1 exactly at reachBound, which is never attained in finite time.
        if (scaled >= 1.0) return Double.NaN;
        // Inverts reach: with drag 0.01, speed 2 and distance 99.5, scaled is 0.5 and the result
        // is ln 0.5 / ln 0.99, about 69 ticks.
        return Math.log1p(-scaled) / Math.log1p(-drag);
    }

    /**
     * One tick: gravity plus drag, with drag unable to remove more speed than the
     * shell has.
     */
    public static void step(
        double[] pos,
        double[] vel,
        double gravity,
        double drag,
        boolean quadratic
    ) {

        double speed = Math.sqrt(vel[0] * vel[0] + vel[1] * vel[1] + vel[2] * vel[2]);
        double ax = 0.0;
        double ay = gravity;
        double az = 0.0;
        if (speed >= NORMALIZE_EPSILON) {
            double forceScale = drag * speed;
            if (quadratic) forceScale *= speed;
            // One tick cannot remove more speed than exists; deceleration caused by
            // this resistance is therefore limited to the present speed.
            double deceleration = -Math.min(forceScale, speed) / speed;
            ax += deceleration * vel[0];
            ay += deceleration * vel[1];
            az += deceleration * vel[2];
        }
        // Position takes half the tick's acceleration, which equals moving at the average of the
        // old and new velocity.
        pos[0] += vel[0] + 0.5 * ax;
        pos[1] += vel[1] + 0.5 * ay;
        pos[2] += vel[2] + 0.5 * az;
        vel[0] += ax;
        vel[1] += ay;
        vel[2] += az;
    }

    private double[] stepped(int ticks, double[] pos0, double[] vel0, double[] outPos, double[] outVel) {
        double[] p = pos0.clone(), v = vel0.clone();
        // Ticks beyond MAX_STEPS return the state reached at MAX_STEPS.
        int steps = Math.min(ticks, MAX_STEPS);
        for (int i = 0; i < steps; i++) step(p, v, gravity, drag, quadratic);
        copy(p, outPos);
        if (outVel != null) copy(v, outVel);
        return outPos;
    }

    /** 1 + (1 - d) + … + (1 - d)^(ticks-1), without the loop. */
    private double sumFactor(int ticks) {
        // Called only with drag strictly between 0 and 1; drag 0.5 over 3 ticks gives 1 + 0.5 +
        // 0.25 = 1.75.
        return -Math.expm1(ticks * Math.log1p(-drag)) / drag;
    }

    private static void copy(double[] from, double[] to) {
        to[0] = from[0];
        to[1] = from[1];
        to[2] = from[2];
    }
}
