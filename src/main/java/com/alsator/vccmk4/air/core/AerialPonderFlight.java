/*
 * Runs flights of an AirPlant fitted with the hero push and drag values, and captures one sample
 * per tick into a Recording. A Script holds per-tick input arrays filled by chained builder calls.
 * fly replays those inputs through an AerialPilot and a BurnerDither after a fixed settle, and
 * after a hover pre-roll for a hovering start. The lever methods bypass the pilot and write burner
 * signals directly from a PID loop. Every run builds its own plant, pilot and dither in the order
 * rest, settle, optional pre-roll, recorded ticks, so two recordings never share state.
 */
package com.alsator.vccmk4.air.core;

/**
 * Scripted flights of the hero airframe, driven by the real {@code AerialPilot} on an
 * {@code AirPlant} and recorded tick by tick. Script-facing coordinates follow the
 * ponder convention: z is SOUTH (negative = north), so "north" in a narration is
 * {@code -Δz}.
 */
public final class AerialPonderFlight {

    /** Push budgets and push drag of the hero airframe used by the kinematic helpers. */
    public static final double HERO_PUSH = 1920.0;
    /**
     * Reverse budget that Recording.push divides negative thrust by; heroEngines copies it onto
     * the plant as maxReverse.
     */
    public static final double HERO_REVERSE = 960.0;
    public static final double HERO_DRAG = 258.0;

    /** Engine settle before the timed script, in ticks. */
    static final int SETTLE_TICKS = 40;
    /** Ticks of seated, neutral-key flight that lift the hull before a hovering start. */
    static final int HOVER_PREROLL = 800;

    /** Default envelope PID gains. */
    public static final double PID_KP = 0.8;
    public static final double PID_KI = 0.03;
    public static final double PID_KD = 3.0;

    /**
     * Only static helpers and nested types live here, so no instance is ever made.
     */
    private AerialPonderFlight() {}

    /** Where the script begins: resting on the ground or already lifted before the
     *  first scripted tick. */
    public enum Start { GROUNDED, HOVERING }

    /** Timed pilot inputs per tick. All defaults are neutral; a hovering start is
     *  seated from the first tick. */
    public static final class Script {
        final Start start;
        final int ticks;
        /**
         * Every input array has one slot per script tick; slot t is the input applied on recorded
         * tick t.
         */
        final boolean[] seated;
        final double[] throttle;
        final double[] steer;
        final double[] lift;
        final double[] cargo;          // mass added to the plant at that tick

        /**
         * A null start falls back to GROUNDED, and ticks is raised to at least 1 so no array is
         * ever empty. A hovering start seats every tick; otherwise ticks send Keys.NONE until seat
         * is called.
         */
        public Script(Start start, int ticks) {
            this.start = start == null ? Start.GROUNDED : start;
            this.ticks = Math.max(1, ticks);
            this.seated = new boolean[this.ticks];
            this.throttle = new double[this.ticks];
            this.steer = new double[this.ticks];
            this.lift = new double[this.ticks];
            this.cargo = new double[this.ticks];
            if (this.start == Start.HOVERING) java.util.Arrays.fill(seated, true);
        }

        public int ticks() { return ticks; }
        /**
         * from is clamped into [0, ticks], so seat(-5) seats every tick and a from at or past
         * ticks changes nothing.
         */
        public Script seat(int from) { for (int t = clamp(from); t < ticks; t++) seated[t] = true; return this; }
        public Script stand(int from) { for (int t = clamp(from); t < ticks; t++) seated[t] = false; return this; }
        /**
         * Sets the throttle on ticks at and at+1 to the signum of sign, so tap(t, 7) writes +1 and
         * a sign of 0 clears both ticks. Each of the two ticks is range-checked on its own, so
         * tap(ticks-1, 1) sets only the last tick.
         */
        public Script tap(int at, int sign) { for (int t = at; t < at + 2; t++) if (t >= 0 && t < ticks) throttle[t] = Math.signum(sign); return this; }
        /**
         * Covers the half-open range [from, to) with to capped at ticks. A later call overwrites
         * overlapping ticks rather than adding to them, unlike cargo.
         */
        public Script lift(int from, int to, double v) { for (int t = clamp(from); t < Math.min(ticks, to); t++) lift[t] = v; return this; }
        public Script steer(int from, int to, double v) { for (int t = clamp(from); t < Math.min(ticks, to); t++) steer[t] = v; return this; }
        /** Mass change at {@code at}: {@code +} loads, {@code -} jettisons; repeated
         *  calls on the same tick add up. */
        public Script cargo(int at, double deltaT) {
            // A tick outside the script is ignored without notice.
            if (at >= 0 && at < ticks) cargo[at] += deltaT;
            return this;
        }
        /**
         * The upper bound is ticks itself, not ticks-1, so a loop that starts there runs zero
         * times.
         */
        private int clamp(int t) { return Math.max(0, Math.min(ticks, t)); }
    }

    /**
     * One recorded flight: per-tick samples of the plant and of the pilot's command.
     * Time-sampled reads clamp the tick to the recording's bounds ({@link #at}).
     */
    public static final class Recording {
        /**
         * Number of samples; both callers pass at least 1, which keeps at() and burners() in
         * range.
         */
        final int n;
        /**
         * Parallel arrays indexed by recorded tick. lever fills only the vertical, gas, signal and
         * hold fields, so heading, yawRate, airForward, order, engine, forward, yaw and rings stay
         * 0 in its recordings.
         */
        final double[] y, vy, x, z, heading, yawRate, airForward, gas, gasTarget, order, engine, forward, yaw, held, ceiling;
        /** The plant's mass at each tick. */
        final double[] mass;
        /** Per-sample keel-to-ground clearance (altitude minus the keel depth minus
         *  the ground height). */
        final double[] keel;
        /** Raw burner signals per tick (rows index the same clock as everything). */
        final int[][] signals;
        /** The telegraph's ring count per tick. */
        final int[] rings;
        final com.alsator.vccmk4.air.core.AerialPilot.Mode[] mode;
        final boolean[] braking;
        /**
         * Copied from the plant when the recording is built, after settle and pre-roll, so later
         * changes to the plant do not reach these values.
         */
        final double capacity, groundY, keelBelow, maxForward, maxReverse;

        Recording(int n, AirPlant plant) {
            this.n = n;
            y = new double[n]; vy = new double[n]; x = new double[n]; z = new double[n];
            heading = new double[n]; yawRate = new double[n]; airForward = new double[n];
            gas = new double[n]; gasTarget = new double[n]; order = new double[n];
            engine = new double[n]; forward = new double[n]; yaw = new double[n];
            held = new double[n]; ceiling = new double[n]; mass = new double[n]; keel = new double[n];
            signals = new int[n][]; rings = new int[n];
            mode = new com.alsator.vccmk4.air.core.AerialPilot.Mode[n]; braking = new boolean[n];
            capacity = plant.capacity; groundY = plant.groundY; keelBelow = plant.keelBelow;
            maxForward = plant.maxForward; maxReverse = plant.maxReverse;
        }

        public int length() { return n; }
        /**
         * Clamps the tick to [0, n-1]; with n = 100, at(-3) reads sample 0 and at(250) reads
         * sample 99.
         */
        private int at(int t) { return Math.max(0, Math.min(n - 1, t)); }

        public double y(int t) { return y[at(t)]; }
        public double vy(int t) { return vy[at(t)]; }
        public double x(int t) { return x[at(t)]; }
        /** South-positive z (the ponder convention: negative = north). */
        public double z(int t) { return z[at(t)]; }
        public double heading(int t) { return heading[at(t)]; }
        public double yawRate(int t) { return yawRate[at(t)]; }
        public double airForward(int t) { return airForward[at(t)]; }
        public double gas(int t) { return gas[at(t)]; }
        /**
         * Gas over capacity, for example 450 / 600 = 0.75; a non-positive capacity gives 0 instead
         * of dividing.
         */
        public double fill(int t) { return capacity > 0d ? gas[at(t)] / capacity : 0d; }
        public double gasTarget(int t) { return gasTarget[at(t)]; }
        /** The command's order at the tick. */
        public double order(int t) { return order[at(t)]; }
        public double engine(int t) { return engine[at(t)]; }
        public double forward(int t) { return forward[at(t)]; }
        /** Signed drive push (-1 … +1): the signed thrust over the budget of its
         *  direction. */
        public double push(int t) {
            double f = forward[at(t)];
            double budget = f >= 0 ? maxForward : maxReverse;
            return budget > 0d ? Math.max(-1d, Math.min(1d, f / budget)) : 0d;
        }
        public double yaw(int t) { return yaw[at(t)]; }
        public double held(int t) { return held[at(t)]; }
        /** The command's ceiling at the tick. */
        public double ceiling(int t) { return ceiling[at(t)]; }
        public double mass(int t) { return mass[at(t)]; }
        /** The keel's clearance above the ground at the tick. */
        public double keel(int t) { return keel[at(t)]; }
        /** Raw signal of one burner at the tick; 0 for a burner out of range. */
        public int signal(int t, int burner) {
            // Each row is a copy taken at its tick, so its length is the burner count at that
            // moment.
            int[] row = signals[at(t)];
            return burner >= 0 && burner < row.length ? row[burner] : 0;
        }
        /**
         * Reads the burner count from the first sample's row.
         */
        public int burners() { return signals[0].length; }
        /** The telegraph's ring count at the tick. */
        public int rings(int t) { return rings[at(t)]; }
        /** True at a tick where the ring count just changed. */
        public boolean rang(int t) { return t > 0 && t < n && rings[t] != rings[t - 1]; }
        public com.alsator.vccmk4.air.core.AerialPilot.Mode mode(int t) { return mode[at(t)]; }
        public boolean braking(int t) { return braking[at(t)]; }

        public double groundY() { return groundY; }
        /** The hull's resting altitude on the surface. */
        public double restY() { return groundY + keelBelow; }

        /** Northward travel between two ticks: -Δz (z is south-positive). */
        public double northSince(int from, int to) { return -(z(to) - z(from)); }
    }

    /** A plant with the hero's drive budget and push drag. */
    static AirPlant heroPlant() {
        AirPlant plant = new AirPlant();
        heroEngines(plant);
        return plant;
    }

    /** Sets the hero's drive budget and push drag on a plant. */
    static void heroEngines(AirPlant plant) {
        // These three fields are the only plant settings that differ from a fresh AirPlant.
        plant.maxForward = HERO_PUSH;
        plant.maxReverse = HERO_REVERSE;
        plant.dragF = HERO_DRAG;
    }

    /** Runs a script on the hero plant: settle at rest, lift off for a hovering
     *  start, then record one sample per script tick. */
    public static Recording fly(Script script) {
        // Plant, pilot and dither are new on every call, so successive flights start from the same
        // state.
        AirPlant plant = heroPlant();
        com.alsator.vccmk4.air.core.AerialPilot pilot = new com.alsator.vccmk4.air.core.AerialPilot();
        com.alsator.vccmk4.air.core.BurnerDither dither = new com.alsator.vccmk4.air.core.BurnerDither();

        // Rest, then engine settle with no keys, so the pilot is not driving during the settle.
        plant.rest();
        for (int i = 0; i < SETTLE_TICKS; i++) plant.fly(pilot, dither, com.alsator.vccmk4.air.core.AerialPilot.Keys.NONE, null);

        if (script.start == Start.HOVERING) {
            // Seated with every axis at zero, the same key shape the recorded loop builds from
            // throttle, steer and lift. The 800-tick pre-roll under these keys is what lifts the
            // hull before a hovering script.
            com.alsator.vccmk4.air.core.AerialPilot.Keys up = new com.alsator.vccmk4.air.core.AerialPilot.Keys(true, 0, 0, 0, 0, false);
            for (int i = 0; i < HOVER_PREROLL; i++) plant.fly(pilot, dither, up, null);
        }

        // Built after the pre-roll, so the recording's capacity and budgets come from the plant as
        // it stands then.
        Recording recording = new Recording(script.ticks, plant);
        for (int t = 0; t < script.ticks; t++) {
            // Cargo goes on before that tick's flight step, so the sample for tick t already
            // carries the new mass.
            if (script.cargo[t] != 0d) plant.mass += script.cargo[t];
            // An unseated tick sends Keys.NONE, which drops any throttle, steer or lift written
            // for that tick.
            com.alsator.vccmk4.air.core.AerialPilot.Keys keys = script.seated[t]
                    ? new com.alsator.vccmk4.air.core.AerialPilot.Keys(true, script.throttle[t], script.steer[t], script.lift[t], 0, false)
                    : com.alsator.vccmk4.air.core.AerialPilot.Keys.NONE;
            com.alsator.vccmk4.air.core.AerialPilot.Command command = plant.fly(pilot, dither, keys, null);
            record(recording, t, plant, pilot, command);
        }
        return recording;
    }

    /**
     * Samples are taken after the plant step, so each value shows the state at the end of tick t.
     */
    private static void record(Recording r, int t, AirPlant plant,
                               com.alsator.vccmk4.air.core.AerialPilot pilot,
                               com.alsator.vccmk4.air.core.AerialPilot.Command command) {
            r.y[t] = plant.y; r.vy[t] = plant.vy; r.x[t] = plant.x; r.z[t] = plant.z;
            r.heading[t] = plant.heading; r.yawRate[t] = plant.yawRate;
            r.airForward[t] = plant.u;
            r.gas[t] = plant.gas;
            // Only the first gas target is kept, with 0 when the command carries none.
            r.gasTarget[t] = command.gasTargets().length > 0 ? command.gasTargets()[0] : 0d;
            r.order[t] = command.order(); r.engine[t] = command.engine();
            r.forward[t] = plant.forward; r.yaw[t] = plant.yawMoment;
            r.held[t] = command.targetAltitude();
            r.ceiling[t] = command.ceiling();
            r.mass[t] = plant.mass;
            // Ground height is taken under the hull's current x and z, so clearance follows the
            // terrain as the hull moves.
            r.keel[t] = plant.y - plant.keelBelow - plant.groundAt(plant.x, plant.z);
            // Cloned because the plant's signal array is reused on every step; storing the
            // reference would make every sample show the last tick.
            r.signals[t] = plant.signals.clone();
            r.rings[t] = pilot.telegraph().rings();
            r.mode[t] = command.mode(); r.braking[t] = command.braking();
    }

    /** The lever rig with a step of {@code orderPerTick} in the held altitude from
     *  {@code offset} on, anchored where the hover pre-roll leaves the hull. */
    public static Recording lever(int ticks, int offset, double orderPerTick) {
        return lever(ticks, offset, orderPerTick, Double.NaN);
    }

    /** The lever rig with a step of {@code orderPerTick} in the held altitude from
     *  {@code offset} on; a finite {@code anchorY} moves the hull there before the
     *  run. */
    public static Recording lever(int ticks, int offset, double orderPerTick, double anchorY) {
        // Ticks before offset hold 0 and every tick from offset on holds orderPerTick, with offset
        // clamped into the profile. For example, ticks = 100, offset = 20 and orderPerTick = 2
        // hold the anchor for ticks 0–19 and the anchor plus 2 for ticks 20–99.
        double[] profile = new double[Math.max(1, ticks)];
        java.util.Arrays.fill(profile, Math.min(profile.length, Math.max(0, offset)), profile.length, orderPerTick);
        return lever(profile, anchorY);
    }

    /** The lever rig proper: after settling and hovering, a PID dial loop holds the
     *  anchor altitude plus the profile's offset at each tick, with no forward
     *  push or yaw. A finite {@code anchorY} replaces the hover altitude as the
     *  anchor. */
    public static Recording lever(double[] orderProfile, double anchorY) {
        int T = orderProfile.length;

        AirPlant plant = heroPlant();
        com.alsator.vccmk4.air.core.AerialPilot pilot = new com.alsator.vccmk4.air.core.AerialPilot();
        com.alsator.vccmk4.air.core.BurnerDither dither = new com.alsator.vccmk4.air.core.BurnerDither();
        plant.rest();
        for (int i = 0; i < SETTLE_TICKS; i++) plant.fly(pilot, dither, com.alsator.vccmk4.air.core.AerialPilot.Keys.NONE, null);
        com.alsator.vccmk4.air.core.AerialPilot.Keys up = new com.alsator.vccmk4.air.core.AerialPilot.Keys(true, 0, 0, 0, 0, false);
        for (int i = 0; i < HOVER_PREROLL; i++) plant.fly(pilot, dither, up, null);
        // A finite anchor moves the hull directly. Vertical and forward speed are then zeroed and
        // the plant trimmed, so the loop starts from a still hull at settleY.
        if (Double.isFinite(anchorY)) plant.y = anchorY;
        double settleY = plant.y;
        plant.vy = 0; plant.u = 0;
        plant.trim();
        // dial level that keeps the current gas, averaged over the dials
        double neutral = 15d * plant.gas / sum(plant.dials);

        // An empty profile still records one tick, holding settleY.
        Recording recording = new Recording(Math.max(1, T), plant);
        final double KP = PID_KP, KI = PID_KI, KD = PID_KD;
        double integral = 0;
        for (int t = 0; t < recording.n; t++) {
            double hold = settleY + (t < T ? orderProfile[t] : 0d);
            double e = hold - plant.y;
            // The error is accumulated scaled by 0.05 each tick; the integral is never clamped or
            // reset during the run.
            integral += e * 0.05d;
            // Feed-forward plus PID, rounded and clamped to 0..15. For example, neutral 7.5, e =
            // 2, integral 0.1 and vy = 0.5 give 7.5 + 1.6 + 0.003 - 1.5 = 7.603, which rounds to
            // dial 8.
            int dial = (int) Math.max(0, Math.min(15, Math.round(neutral + KP * e + KI * integral - KD * plant.vy)));
            // Every burner gets the same dial, so the loop only moves the hull vertically.
            java.util.Arrays.fill(plant.signals, dial);
            // Cleared before every step so no forward push or yaw enters the lever run.
            plant.forward = 0; plant.yawMoment = 0;
            plant.step();
            recording.y[t] = plant.y; recording.vy[t] = plant.vy;
            recording.x[t] = plant.x; recording.z[t] = plant.z;
            recording.gas[t] = plant.gas;
            // No pilot command exists here, so the gas target is computed from the written signals
            // and the dials.
            recording.gasTarget[t] = BurnerDither.output(plant.signals, plant.dials);
            recording.held[t] = hold;
            // NaN ceiling and OFF mode mark these samples as coming from a run without the pilot.
            recording.ceiling[t] = Double.NaN;
            recording.mass[t] = plant.mass;
            recording.keel[t] = plant.y - plant.keelBelow - plant.groundAt(plant.x, plant.z);
            recording.signals[t] = plant.signals.clone();
            recording.mode[t] = com.alsator.vccmk4.air.core.AerialPilot.Mode.OFF;
        }
        return recording;
    }

    private static double sum(double[] a) { double s = 0; for (double v : a) s += v; return s; }
}
