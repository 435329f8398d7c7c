/*
 * Simulates two spring-and-coil armatures by fixed-step integration and turns their positions into
 * per-pole drives, make/break decisions and time-based animation curves. Unit owns two Armatures,
 * three Poles and two Coils. Each frame, its advance steps both armatures, derives every pole's
 * drive from the pair, and stamps the unit clock into a pole or coil whenever its state flips. The
 * render-side getters then read pure curves of the time elapsed since those stamps, so they
 * reflect the frame only after advance has run for it.
 */
package com.alsator.contactor;

/**
 * The moving parts of a contactor.
 *
 * <p>Each armature is a mass pulled toward the poles by its coil and pushed back by a spring, with
 * damping and a hard stop at each end. A contactor's drive is a <em>number</em> &mdash; how far its
 * armature has actually got &mdash; and every motion this class hands out is a pure curve over real
 * time, derived from that number and from the edges of the switching logic.
 */
public final class ContactorMotion {
    private ContactorMotion() {
    }

    // The coil pull toward the poles.
    static final double PULL = 420.0;
    // And the spring away from the poles.
    static final double SPRING_PRELOAD = 200.0;
    /**
     * The spring force grows by this per unit of travel, so with the coil off the acceleration at
     * rest runs from −200 at x=0 to −300 at x=1.
     */
    static final double SPRING_RATE = 100.0;
    static final double DAMPING = 6.0;
    /**
     * Keeps the pull's denominator positive at the pole: at x=1 the gap term is 0.12, giving
     * 420/0.0144 ≈ 29167, against about 335 at x=0.
     */
    static final double GAP_EPS = 0.12;

    // Rebound at each stop, and the speed below which a rebound settles.
    static final double RESTITUTION_POLE = 0.3;
    static final double RESTITUTION_STOP = 0.35;
    static final double SETTLE_SPEED = 0.8;
    /**
     * Fixed substep in seconds; a full MAX_FRAME of 0.08 s runs 160 substeps.
     */
    static final double STEP = 0.0005;
    static final double MAX_FRAME = 0.08;

    // The settle after landing.
    static final double BOUNCE_SECONDS = 0.075;
    /**
     * Cap on the bounce amplitude, reached at a closing speed of about 91.4 (0.32 / 0.0035).
     */
    static final double MAX_BOUNCE = 0.32;
    // The flag turn.
    static final double FLIP_SECONDS = 0.11;
    // The pilot lamp: a quick strike past full, a settle back, and an afterglow on release.
    static final double STRIKE_SECONDS = 0.03;
    static final double STRIKE_OVERSHOOT = 0.35;
    static final double STRIKE_SETTLE = 0.12;
    static final double AFTERGLOW_SECONDS = 0.07;
    // The arc after a break under load.
    static final double ARC_SECONDS = 0.14;
    static final double ARC_RISE = 1.6;
    // A gap between frames longer than this places the unit afresh instead of simulating.
    static final long REPLACE_NANOS = 500_000_000L;

    /**
     * One armature: position {@code x} in [0, 1] between the released stop and the pole, and its
     * velocity {@code v}. Its drive is {@code x * 1.5}.
     */
    public static final class Armature {
        /**
         * Clamped to [0, 1] after every substep in advance; place sets it to exactly one stop.
         */
        private double x;

        private double v;

        private double impactSpeed; // the peak stop impact speed of the last advance

        /**
         * Keeps its value across calls that see no impact, unlike impactSpeed, which advance
         * overwrites on every call.
         */
        private int impactStop; // which stop the strongest impact hit: -1 released, +1 pole

        /**
         * Jumps to a stop at rest without recording an impact, so settled() holds immediately
         * afterwards.
         */
        public void place(boolean on) {
            this.x = on ? 1.0 : 0.0;
            this.v = 0.0;
        }

        public double fraction() {
            return x;
        }

        public double speed() {
            return v;
        }

        /**
         * Drive spans 0 to 1.5, so the made thresholds of 1.0 and 1.25 correspond to x of 2/3 and
         * 5/6.
         */
        public double drive() {
            return x * 1.5;
        }

        /**
         * An exact zero is reachable because advance snaps slow rebounds and held-at-stop substeps
         * to 0.0.
         */
        public boolean settled() {
            return v == 0.0 && (x <= 0.0 || x >= 1.0);
        }

        /**
         * Advance the motion over {@code seconds} (clamped to {@link #MAX_FRAME}) in small fixed
         * substeps.
         *
         * @return the strongest stop impact speed this call saw (0 when it never hit a stop)
         */
        public double advance(double seconds, boolean pulled) {
            // Time beyond 80 ms in one call is dropped rather than caught up, and negative time
            // becomes zero.
            seconds = Math.max(0.0, Math.min(MAX_FRAME, seconds));
            double worstStrike = 0.0;
            // The small floor ends the loop on leftover rounding residue instead of running a
            // near-empty substep.
            while (seconds > 1e-9) {
                double dt = Math.min(STEP, seconds);
                seconds -= dt;
                // Resting at a stop and pressed into it: nothing changes this substep.
                double accel = acceleration(x, v, pulled);
                // Without these holds, a force pressing into a stop would build speed each substep
                // and register a small impact on every clamp.
                if (x >= 1.0 && v <= 0.0 && v + accel * dt >= 0.0) {
                    v = 0.0;
                    continue;
                }
                if (x <= 0.0 && v >= 0.0 && v + accel * dt <= 0.0) {
                    v = 0.0;
                    continue;
                }
                // Semi-implicit Euler: velocity is updated first, and the new velocity moves x.
                v += accel * dt;
                x += v * dt;
                // On reaching the pole, the impact is recorded if it is the hardest so far, then
                // the speed is reflected at 0.3. For example, a strike at 10 rebounds at −3, while
                // a strike at 2 gives −0.6, which is below SETTLE_SPEED and stops dead.
                if (x >= 1.0) {
                    x = 1.0;
                    if (v > 0.0) {
                        if (v > worstStrike) {
                            worstStrike = v;
                            impactStop = 1;
                        }
                        v = -RESTITUTION_POLE * v;
                        if (Math.abs(v) < SETTLE_SPEED) v = 0.0;
                    }
                } else if (x <= 0.0) {
                    x = 0.0;
                    if (v < 0.0) {
                        if (-v > worstStrike) {
                            worstStrike = -v;
                            impactStop = -1;
                        }
                        v = -RESTITUTION_STOP * v;
                        if (Math.abs(v) < SETTLE_SPEED) v = 0.0;
                    }
                }
            }
            impactSpeed = worstStrike;
            return worstStrike;
        }

        public int lastStop() {
            return impactStop;
        }

        public double lastImpactSpeed() {
            return impactSpeed;
        }
    }

    /**
     * The armature's acceleration: the coil pull into the poles, the spring away from them, and the
     * drag.
     */
    static double acceleration(double x, double v, boolean pulled) {
        // The pull varies as the inverse square of the gap, with x capped at 1. When pulled at x=0
        // it gives about 335, which beats the 200 preload, so a pulled armature always starts
        // moving. With the coil off, the result is at most −200 for any x ≥ 0 and v ≥ 0.
        double pull = pulled ? PULL / sq(1.0 + GAP_EPS - Math.min(1.0, x)) : 0.0;
        return pull - SPRING_PRELOAD - SPRING_RATE * x - DAMPING * v;
    }

    private static double sq(double d) {
        return d * d;
    }

    /** The drive at a pole: pole 0 follows the left armature, pole 2 the right, pole 1 their mean. */
    public static double poleDrive(int pole, double left, double right) {
        // Any index other than 0 or 2, not just 1, falls to the mean.
        return switch (pole) {
            case 0 -> left;
            case 2 -> right;
            default -> (left + right) / 2.0;
        };
    }

    /**
     * Is a pole made at this drive? A form contact is made at or below 1, any other at or above 1.25.
     */
    public static boolean made(double drive, boolean form) {
        // The 1e-9 slack lets a drive that lands on 1.0 or 1.25 with rounding still count. A form
        // contact is made over x in [0, 2/3], any other over [5/6, 1].
        return form ? drive <= 1.0 + 1e-9 : drive >= 1.25 - 1e-9;
    }

    /**
     * The bridge drop for a pole's drive.
     */
    public static double bridgeDrop(double drive, boolean form) {
        // A form drop rises from 0 at drive 1 to 0.5 at full drive 1.5; any other drop follows the
        // drive, capped at 1.25.
        return form ? Math.max(0.0, drive - 1.0) : Math.min(drive, 1.25);
    }

    /**
     * The lateral tilt in degrees from the difference of the two drives.
     */
    public static double tiltDegrees(double leftDrive, double rightDrive) {
        // Drives lie in [0, 1.5], so the ratio stays within ±0.455 and the tilt within about ±27°;
        // the clamp only keeps asin's input in range.
        return Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, (leftDrive - rightDrive) / 3.3))));
    }

    /** The rebound amplitude for a closing speed, capped at {@link #MAX_BOUNCE}. */
    public static double bounceAmplitude(double impactSpeed) {
        // For example, a closing speed of 20 drive units per second gives an amplitude of 0.07.
        return Math.min(MAX_BOUNCE, Math.abs(impactSpeed) * 0.0035);
    }

    /** Damped pole rebound after a make, from real elapsed time. */
    public static double bounce(double sincePole, double amplitude) {
        if (sincePole < 0.0 || sincePole >= BOUNCE_SECONDS || amplitude <= 0.0) return 0.0;
        double u = sincePole / BOUNCE_SECONDS;
        // The |sin(3πu)| term makes three humps over 75 ms under a linear decay. The first hump
        // peaks at u=1/6 (12.5 ms) at 5/6 of the amplitude, and the value is 0 at both ends.
        return amplitude * (1.0 - u) * Math.abs(Math.sin(3.0 * Math.PI * u));
    }

    /**
     * The Y yaw of one flag at {@code sinceChange} seconds after its pole toggled: a half turn over
     * {@link #FLIP_SECONDS} on an eased curve with a slight overshoot.
     */
    public static double flagTurn(double sinceChange, boolean made) {
        // A pole that has just made turns from 180° to 0°, and a pole that has just broken turns
        // back.
        double from = made ? 180.0 : 0.0;
        double to = made ? 0.0 : 180.0;
        if (sinceChange <= 0.0) return from;
        if (sinceChange >= FLIP_SECONDS) return to;
        double u = sinceChange / FLIP_SECONDS;
        // The cubic in (u−1) gives 0 at u=0 and 1 at u=1, with zero slope at the end. It peaks
        // near u≈0.66 at about 1.039, which is the overshoot, before easing back.
        double eased = 1.0 + 2.0209479999999997 * Math.pow(u - 1.0, 3) + 1.020948 * Math.pow(u - 1.0, 2);
        return from + (to - from) * eased;
    }

    /**
     * The lamp's brightness {@code sinceChange} seconds after the coil toggled: struck bright on
     * energisation, and decaying exponentially on de-energisation.
     */
    public static double pilotGlow(double sinceChange, boolean energised) {
        // Negative elapsed time is read as the moment of change.
        if (sinceChange < 0.0) sinceChange = 0.0;
        if (!energised) {
            // The afterglow is e^−1 ≈ 0.37 at 70 ms and is cut to zero from 0.6 s.
            return Math.exp(-sinceChange / AFTERGLOW_SECONDS) * (sinceChange < 0.6 ? 1.0 : 0.0);
        }
        // Ramp up past full, then settle back to 1.
        if (sinceChange < STRIKE_SECONDS) {
            // A linear climb to 1.35 over 30 ms; the next branch falls linearly back to 1 by 120
            // ms, giving for example 1.175 at 75 ms.
            return (sinceChange / STRIKE_SECONDS) * (1.0 + STRIKE_OVERSHOOT);
        }
        if (sinceChange < STRIKE_SETTLE) {
            double u = (sinceChange - STRIKE_SECONDS) / (STRIKE_SETTLE - STRIKE_SECONDS);
            return 1.0 + STRIKE_OVERSHOOT * (1.0 - u);
        }
        return 1.0;
    }

    /**
     * The arc brightness [0, 1] {@code sinceBreak} seconds after a pole broke under load: full at the
     * break and fading out over {@link #ARC_SECONDS}.
     */
    public static double arcGlow(double sinceBreak) {
        if (sinceBreak < 0.0 || sinceBreak >= ARC_SECONDS) return 0.0;
        double u = 1.0 - sinceBreak / ARC_SECONDS;
        // A quadratic fade: 0.25 at 70 ms, and 0 from 140 ms.
        return u * u;
    }

    /**
     * How far the arc has climbed [0, {@link #ARC_RISE}] {@code sinceBreak} seconds after the break.
     * Zero before anything has broken.
     */
    public static double arcRise(double sinceBreak) {
        if (sinceBreak <= 0.0) return 0.0;
        // The 0.7 power climbs fast early: halfway through ARC_SECONDS it is about 0.98, and it
        // holds at 1.6 afterwards, after arcGlow has gone dark.
        return ARC_RISE * Math.pow(Math.min(1.0, sinceBreak / ARC_SECONDS), 0.7);
    }

    /** What one pole is doing. */
    public static final class Pole {
        boolean made;

        /**
         * These are timestamps on the Unit clock. The −1e9 default puts every curve at its resting
         * end value until a real event is stamped.
         */
        double changedAt = -1e9;

        double landedAt = -1e9;

        /**
         * Set by bounceAmplitude on each make.
         */
        double bounce; // rebound amplitude

        double brokeAt = -1e9;

        /**
         * Copied from the armed entry, so it is positive whenever Unit sets it.
         */
        double brokeLoad; // load at the moment it broke

        public boolean made() {
            return made;
        }
    }

    /** What one coil's pilot lamp is doing. */
    public static final class Coil {
        boolean energised;

        /**
         * Same −1e9 convention as the pole stamps, so the lamp reads steady until a toggle.
         */
        double changedAt = -1e9;
    }

// ---------------------------------------------------------------------------------------------
    // The per-contactor unit: armatures, poles and pilots, advanced from real time.

    /**
     * One contactor: two armatures, three poles and two pilot lamps, advanced together from real
     * time. One {@code advance} call per frame; its return value tells which poles broke under load.
     */
    public static final class Unit {
        private final Armature left = new Armature();
        private final Armature right = new Armature();
        private final Pole[] poles = {new Pole(), new Pole(), new Pole()};
        private final Coil[] coils = {new Coil(), new Coil()};

        // False until the first advance has set lastNanos.
        private boolean started;

        // Timestamp of the last advance, in nanoseconds.
        private long lastNanos;

        /**
         * The last form flag passed to advance, which bridgeDrop reads.
         */
        private boolean form;

        /** The unit's own clock in seconds; every motion curve reads it. */
        private double clock;

        public Armature left() {
            return left;
        }

        public Armature right() {
            return right;
        }

        public double clock() {
            return clock;
        }

        /**
         * Step the whole unit to timestamp {@code nowNanos} (nanoseconds) under the current armature
         * pulls and coil states.
         *
         * @return the bitmask of poles this frame broke under load
         */
        public int advance(long nowNanos, boolean leftPull, boolean rightPull, boolean on0, boolean on1,
                           boolean form, int[] armed) {
            // A backwards timestamp is not treated as a gap; it falls through with dt clamped to
            // 0. The clock is not reset here, so stamps stay comparable with it.
            if (!started || nowNanos - lastNanos > REPLACE_NANOS) {
                // First frame, or the first after a long gap: place the armatures instead of
                // simulating.
                started = true;
                lastNanos = nowNanos;
                this.form = form;
                left.place(leftPull);
                right.place(rightPull);
                // Clearing the stamps suppresses flag turns, lamp strikes and arcs for a state the
                // unit merely jumped to.
                for (Coil coil : coils) coil.changedAt = -1e9;
                coils[0].energised = on0;
                coils[1].energised = on1;
                // A placed-on armature has drive 1.5, so a non-form pole reads made and a form
                // pole does not.
                for (int i = 0; i < 3; i++) {
                    poles[i].made = ContactorMotion.made(ContactorMotion.poleDrive(i, left.drive(), right.drive()), form);
                    poles[i].changedAt = -1e9;
                    poles[i].landedAt = -1e9;
                    poles[i].brokeAt = -1e9;
                }
                return 0;
            }
            // A gap between 80 ms and 0.5 s is simulated as only 80 ms, so the clock lags wall
            // time after a hitch.
            double dt = Math.max(0.0, Math.min(MAX_FRAME, (nowNanos - lastNanos) / 1e9));
            lastNanos = nowNanos;
            clock += dt;

            // Coil stamps use the already-advanced clock, the same time the poles below stamp this
            // frame.
            if (coils[0].energised != on0) {
                coils[0].energised = on0;
                coils[0].changedAt = clock;
            }
            if (coils[1].energised != on1) {
                coils[1].energised = on1;
                coils[1].changedAt = clock;
            }

            // The drives before stepping are kept so that a make can measure how fast its pole
            // closed.
            double leftBeforeA = left.drive(), rightBeforeA = right.drive();
            left.advance(dt, leftPull);
            right.advance(dt, rightPull);
            this.form = form;

            int broken = 0;
            for (int i = 0; i < 3; i++) {
                Pole pole = this.poles[i];
                double drive = ContactorMotion.poleDrive(i, left.drive(), right.drive());
                boolean nowMade = ContactorMotion.made(drive, form);
                if (nowMade != pole.made) {
                    pole.made = nowMade;
                    pole.changedAt = clock;
                    if (nowMade) {
                        // The rebound scales with the closing speed over this frame.
                        double before = ContactorMotion.poleDrive(i, leftBeforeA, rightBeforeA);
                        // For example, pole 0 going from drive 1.2 to 1.3 over a 16 ms frame
                        // closes at 6.25 per second, giving a bounce of about 0.022.
                        double closing = dt > 0.0 ? Math.abs(drive - before) / dt : 0.0;
                        pole.landedAt = clock;
                        pole.bounce = bounceAmplitude(closing);
                    } else {
                        // Breaking under load starts an arc.
                        int line = armed != null && i < armed.length ? armed[i] : 0;
                        if (line > 0) {
                            pole.brokeAt = clock;
                            pole.brokeLoad = line;
                            broken |= 1 << i;
                        }
                    }
                }
            }
            return broken;
        }

        /**
         * pole must be 0–2; any other index throws from the array, as in the getters below.
         */
        public boolean made(int pole) {
            return poles[pole].made;
        }

        public double poleDrive(int pole) {
            return ContactorMotion.poleDrive(pole, left.drive(), right.drive());
        }

        /**
         * The bridge drop for one pole, with its rebound after a make.
         */
        public double bridgeDrop(int pole) {
            double base = ContactorMotion.bridgeDrop(poleDrive(pole), form);
            double bounce = ContactorMotion.bounce(clock - poles[pole].landedAt, poles[pole].bounce);
            // For form contacts the bounce adds to the drop; for others it subtracts, floored at
            // 0.
            return form ? base + bounce : Math.max(0.0, base - bounce);
        }

        /** {@code pole}'s flag yaw at the current clock. */
        public double flagTurn(int pole) {
            return ContactorMotion.flagTurn(clock - poles[pole].changedAt, poles[pole].made);
        }

        /** {@code coil}'s pilot-lamp brightness at the current clock. */
        public double pilot(int coil) {
            return ContactorMotion.pilotGlow(clock - coils[coil].changedAt, coils[coil].energised);
        }

        /** {@code pole}'s arc brightness at the current clock. */
        public double arcGlow(int pole) {
            return ContactorMotion.arcGlow(clock - poles[pole].brokeAt);
        }

        /** How far {@code pole}'s arc has climbed at the current clock. */
        public double arcRise(int pole) {
            return ContactorMotion.arcRise(clock - poles[pole].brokeAt);
        }

        /** The load {@code pole} last broke under. */
        public double brokeLoad(int pole) {
            return poles[pole].brokeLoad;
        }

        /** The lateral tilt this frame, degrees. */
        public double tilt() {
            return ContactorMotion.tiltDegrees(left.drive(), right.drive());
        }

        /** The mean of the two armature drives this frame. */
        public double meanDrive() {
            return (left.drive() + right.drive()) / 2.0;
        }

        /**
         * Whether anything is still moving or fading.
         */
        public boolean busy() {
            if (!left.settled() || !right.settled()) return true;
            // Each window matches the curve it guards: flag turns last FLIP_SECONDS, rebounds
            // BOUNCE_SECONDS and arcs ARC_SECONDS.
            for (Pole pole : poles) if (clock - pole.changedAt < FLIP_SECONDS || clock - pole.landedAt < BOUNCE_SECONDS || clock - pole.brokeAt < ARC_SECONDS) return true;
            // Coils count as busy for 0.4 s after a toggle, which covers the 0.12 s
            // strike-and-settle ramp.
            for (Coil coil : coils) if (clock - coil.changedAt < 0.4) return true;
            return false;
        }
    }
}
