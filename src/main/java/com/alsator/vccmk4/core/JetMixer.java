/*
 * Turns one tick of helm demand into a setting in -1..1 for each thrust line, with no state kept
 * between calls. A line's role is settled first: OFF, THROTTLE and the four aux roles are answered
 * directly. Every other role is mapped to a Job, either fixed by the role or worked out from the
 * line's axis agreement through autoJob. That job then scales its share of the Demand by the sign
 * of the matching axis, and the result is clamped. Mode is read on every call and changes how
 * pushDemand and turnDemand treat boost, brake and reversing.
 */
package com.alsator.vccmk4.core;

import java.util.List;

/**
 * Drives a set of thrust lines. Pure arithmetic on values.
 *
 * <p>Each line says which way it points and which axis it can serve. Direction turns
 * that into a job on its own (up-down lifts, fore-aft pushes, sideways turns or slides).
 * The role can override this, so a line can be made to turn even though it faces
 * forward, or to push.</p>
 *
 * <p>Every job takes its demand from the helm and the mode from the ship; this class
 * answers only one question, for one line: what does it do, and how hard.</p>
 */
public final class JetMixer {

    // Set by the ship, read by every line out of it.
    public record Mode(boolean steerWithoutBoost, boolean jetDrive) {
        /**
         * With neither flag set, turnDemand gives 0 unless boost is held, and pushDemand ignores
         * the throttle key.
         */
        public static final Mode DEFAULT = new Mode(false, false);
    }

    /** One jet's geometry for this tick: signed direction agreement against each axis. */
    public record Jet(double right, double up, double forward,
                      double axisRight, double axisUp, double axisForward,
                      JetRole role) {
    }

    /**
     * Everything a helm asks of the ship this tick. Push and turn jobs turn the motion
     * fields into demand through {@link #pushDemand} and {@link #turnDemand}; lift and
     * slide jobs read lift and slide; aux roles read the aux channels directly.
     */
    public record Demand(boolean boost, double pushDir, double steer,
                         boolean reversing,
                         double throttle, double throttleKey,
                         boolean braking, boolean brakeKey,
                         double lift, double slide,
                         double[] aux) {
        /**
         * Every push and turn path gives 0 for this value. Outside jet drive boost is false, and
         * in jet drive the throttle key and steer are both 0. Its aux array holds four zeros.
         */
        public static final Demand IDLE =
                new Demand(false, 1.0, 0.0, false, 0.0, 0.0, false, false, 0.0, 0.0, new double[4]);

        /**
         * Maps the four aux controls to indexes 0..3. Any other control, a null array or an array
         * that is too short gives 0 instead of throwing.
         */
        double auxOf(Control control) {
            int index = switch (control) {
                case AUX_A -> 0;
                case AUX_B -> 1;
                case AUX_C -> 2;
                case AUX_D -> 3;
                default -> -1;
            };
            return index >= 0 && aux != null && index < aux.length ? aux[index] : 0;
        }
    }

    public enum Job {
        PUSH("push"), TURN("turn"), LIFT("lift"), SLIDE("slide");

        private final String key;

        Job(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        /**
         * Gives null when out of range, unlike JetRole.byOrdinal, which falls back to AUTO.
         */
        public static Job byOrdinal(int i) {
            Job[] all = values();
            return i >= 0 && i < all.length ? all[i] : null;
        }
    }

    /** Yaw arm: the turning arm of a jet, signed. */
    public static double yawArm(Jet j) {
        // A cross product of the line's direction with its axis agreement. Example: right 1,
        // forward 0, axisRight 0, axisForward 1 gives 0*0 - 1*1 = -1.
        return j.forward * j.axisRight - j.right * j.axisForward;
    }

    // Axis agreement needed before a jet counts as facing a lifting axis.
    public static final double VERTICAL = 0.7;
    // Yaw arm needed before a sideways jet counts as a turning jet; below this it slides.
    public static final double TURN_ARM = 0.75;
    // Sideways arm needed before a push-facing jet is asked to turn too. Lower than the pure turn
    // cut: a line that mostly points down the axis still belongs to the drive, only a real offset
    // makes it steer.
    public static final double DIFFERENTIAL_ARM = 0.5;

    /** What a role becomes when it is left to itself: whichever line faces hardest. */
    public static Job autoJob(Jet j) {
        // The lift test runs first, so axisUp 0.8 wins over a large axisForward. A tie between
        // forward and right goes to PUSH. Example: axisRight 0.9, axisForward 0.1 and a yaw arm of
        // 0.5 falls below TURN_ARM, so the line slides.
        if (Math.abs(j.axisUp) >= VERTICAL) return Job.LIFT;
        if (Math.abs(j.axisForward) >= Math.abs(j.axisRight)) return Job.PUSH;
        return Math.abs(yawArm(j)) >= TURN_ARM ? Job.TURN : Job.SLIDE;
    }

    /** The job a jet serves, or {@code null} for the roles that are not motion jobs. */
    public static Job jobOf(Jet j) {
        // A null role is read as AUTO, the same way command reads it.
        JetRole role = j.role() == null ? JetRole.AUTO : j.role();
        if (role.job() != null) return role.job();
        // THROTTLE, the aux roles and OFF carry no job and are not AUTO, so they get null here.
        return role == JetRole.AUTO ? autoJob(j) : null;
    }

    /**
     * A set of lines for the tick. An empty list falls straight out; no caller has to
     * guard against a ship with no thruster.
     */
    public static double[] mix(List<Jet> jets, Demand demand, Mode mode) {
        // The output runs parallel to the list: out[i] is the setting for jets.get(i).
        double[] out = new double[jets.size()];
        for (int i = 0; i < out.length; i++) out[i] = command(jets.get(i), demand, mode);
        return out;
    }

    /**
     * One line's setting in -1..1, one channel for signed and unsigned alike: the
     * sign is the direction.
     */
    public static double command(Jet j, Demand demand, Mode mode) {
        JetRole role = j.role() == null ? JetRole.AUTO : j.role();
        // These role checks come before any job lookup, so THROTTLE and aux lines never use the
        // yaw arm or the Mode.
        if (role == JetRole.OFF) return 0.0;
        // Reads the raw throttle rather than pushDemand, so boost and brake have no effect on it.
        // Example: throttle 0.6 with axisForward -0.9 gives -0.6. An axisForward of 0 gives 0.
        if (role == JetRole.THROTTLE) return GroundSteer.clamp(demand.throttle() * sign(j.axisForward), -1, 1);
        if (role.auxControl() != null) return GroundSteer.clamp(demand.auxOf(role.auxControl()), -1, 1);

        Job job = jobOf(j);
        if (job == null) return 0.0;
        double out = switch (job) {
            case PUSH -> push(j, demand, mode);
            // A line with an explicit TURN role turns even when its arm is below TURN_ARM. Only
            // the sign of the arm is used, not its size.
            case TURN -> turnDemand(demand, mode) * sign(yawArm(j));
            case LIFT -> demand.lift() * sign(j.axisUp);
            case SLIDE -> demand.slide() * sign(j.axisRight);
        };
        // The clamp matters for PUSH, where push and turn add up. Example: a push of 1 plus a turn
        // of 1 gives 2, which comes out as 1.
        return GroundSteer.clamp(out, -1, 1);
    }

    private static double push(Jet j, Demand demand, Mode mode) {
        double smashed = pushDemand(demand, mode);
        // Outside jet drive, a zero push returns before any turn is mixed in, so a push line only
        // steers while it pushes. In jet drive it still steers differentially at zero push.
        if (smashed == 0 && !mode.jetDrive()) return 0.0;
        double out = smashed * sign(j.axisForward);
        double arm = yawArm(j);
        // Example: push 1 with axisForward 1 gives 1. With an arm of -0.6 (at least 0.5) and a
        // turn of 0.4, out becomes 1 + 0.4 * -1 = 0.6.
        if (Math.abs(arm) >= DIFFERENTIAL_ARM) out += turnDemand(demand, mode) * sign(arm);
        return out;
    }

    /**
     * How hard a helm pushes this tick. Under jet drive the brake key stops the push,
     * boost pushes along the push direction and otherwise the throttle key decides.
     * Outside jet drive only an unbraked boost pushes.
     */
    static double pushDemand(Demand demand, Mode mode) {
        if (mode.jetDrive()) {
            if (demand.brakeKey()) return 0.0;
            // In jet drive, boost overrides the throttle key and takes pushDir as it stands, with
            // no clamp.
            return demand.boost() ? demand.pushDir() : GroundSteer.clamp(demand.throttleKey(), -1, 1);
        }
        // Outside jet drive it is the braking flag, not brakeKey, that cancels boost.
        return demand.boost() && !demand.braking() ? demand.pushDir() : 0.0;
    }

    /**
     * How hard a helm turns this tick, -1..1. Only with boost, steer-without-boost or
     * jet drive; outside jet drive the turn flips while reversing.
     */
    public static double turnDemand(Demand demand, Mode mode) {
        boolean applies = demand.boost() || mode.steerWithoutBoost() || mode.jetDrive();
        if (!applies) return 0.0;
        double out = GroundSteer.clamp(demand.steer(), -1, 1);
        // Example: steer 0.5 while reversing outside jet drive gives -0.5. In jet drive the sign
        // is kept.
        if (!mode.jetDrive() && demand.reversing()) out = -out;
        return out;
    }

    private static double sign(double v) {
        // Components under 1e-6 count as 0, so a near-zero agreement yields no command instead of
        // a full-strength sign.
        return Math.abs(v) < 1.0E-6 ? 0.0 : Math.signum(v);
    }

    private JetMixer() {
    }
}
