/*
 * Decides which parts of a craft answer a given control, and builds the short labels that name
 * them. partsOf walks the snapshot's wheels, jets, swivels, machines and links in that order. It
 * tests each part and collects a Ref for every part that answers. A wheel is judged by its body's
 * mode or role, its axle role, the steer preset and whether it drives. Jets go through jetAnswers,
 * which checks the role first and then the Auto job. labels turns the resulting set into strings.
 * Every method is static and reads only the snapshot it is given.
 */
package com.alsator.vccmk4.console;

import com.alsator.vccmk4.core.AxleRole;
import com.alsator.vccmk4.core.Control;
import com.alsator.vccmk4.core.JetMixer;
import com.alsator.vccmk4.core.JetRole;
import com.alsator.vccmk4.core.LinkSource;
import com.alsator.vccmk4.core.PartInput;
import com.alsator.vccmk4.core.SteerPreset;
import com.alsator.vccmk4.core.TrailerMode;
import com.alsator.vccmk4.network.Vcc4Snapshot;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Which parts answer to which control, and what to call them, worked out from
 * a snapshot of the build and the roles set on it.
 */
final class PartIndex {

    /**
     * The kinds of part a Ref can point at; prefix gives each one a one-letter tag.
     */
    enum Kind { WHEEL, JET, SWIVEL, GOVERNOR, MACHINE, LINK }

    private PartIndex() {}

    /**
     * The parts answering one control.
     */
    static Set<Ref> partsOf(Control control, Vcc4Snapshot snapshot) {
        // Insertion order is kept, so the set holds wheels first, then jets, swivels, machines and
        // links, each in snapshot order; labels relies on this for the order of its output.
        Set<Ref> out = new LinkedHashSet<>();
        SteerPreset preset = SteerPreset.byOrdinal(snapshot.preset());
        for (int wi = 0; wi < snapshot.wheels().size(); wi++) {
            var wheel = snapshot.wheels().get(wi);
            boolean drives = drives(snapshot, wheel);
            // A body number of 0 skips the body lookup and takes the main-body rules below; a
            // nonzero number that no body carries also gives null and ends up in the same branch.
            boolean grounded = wheel.body() != 0;
            var body = grounded ? bodyOf(snapshot, wheel.body()) : null;
            boolean answers;

            // A wheel on a trailer or towed body answers to that body's mode.
            if (body != null && body.takesMode()) {
                // A mode of OFF silences the wheel for every control; otherwise throttle follows
                // drives, steering needs ASSIST, braking needs brakes on the craft, and any other
                // control gets nothing.
                TrailerMode mode = TrailerMode.byOrdinal(body.mode());
                answers = mode != TrailerMode.OFF && switch (control) {
                    case THROTTLE -> drives;
                    case STEER -> mode == TrailerMode.ASSIST;
                    case BRAKE -> snapshot.brakesAvailable();
                    default -> false;
                };
            } else if (body != null && body.roleOf().neverTouched()) {
                answers = false;                                // bodies that take no input
            } else {
                // Wheels on the main body steer through a STEER axle, or by skid
                // steering on the wheels that drive; free axles take no brake.
                boolean grouped = !grounded && wheel.commanded();
                boolean steered = grouped && roleOf(snapshot, wheel.axle()) == AxleRole.STEER
                        && preset != SteerPreset.SKID;
                answers = switch (control) {
                    case THROTTLE -> drives;
                    case STEER -> steered || (!grounded && preset == SteerPreset.SKID && drives);
                    // When brakes exist, a wheel with a nonzero body number always brakes;
                    // otherwise only FREE axles are left out, and an axle outside the roles array
                    // reads as FIXED, so it brakes.
                    case BRAKE -> snapshot.brakesAvailable() && (grounded || roleOf(snapshot, wheel.axle()) != AxleRole.FREE);
                    default -> false;
                };
            }
            if (answers) out.add(new Ref(Kind.WHEEL, wi));
        }
        for (int ji = 0; ji < snapshot.jets().size(); ji++) {
            if (jetAnswers(snapshot.jets().get(ji), control, snapshot)) {
                out.add(new Ref(Kind.JET, ji));
            }
        }
        for (int si = 0; si < snapshot.swivels().size(); si++) {
            // Swivels and machines answer when their PartInput's control is the one asked for;
            // links, below, use the control their LinkSource is shownUnder.
            if (PartInput.byOrdinal(snapshot.swivels().get(si).input()).control() == control) {
                out.add(new Ref(Kind.SWIVEL, si));
            }
        }
        for (int mi = 0; mi < snapshot.machines().size(); mi++) {
            if (PartInput.byOrdinal(snapshot.machines().get(mi).input()).control() == control) {
                out.add(new Ref(Kind.MACHINE, mi));
            }
        }
        for (int li = 0; li < snapshot.links().size(); li++) {
            if (LinkSource.byOrdinal(snapshot.links().get(li).source()).shownUnder() == control) {
                out.add(new Ref(Kind.LINK, li));
            }
        }
        return out;
    }

    /**
     * Whether the controls reach this jet: its own role, or, for "Auto", the
     * job assigned to it.
     */
    static boolean jetAnswers(Vcc4Snapshot.Jet jet, Control control, Vcc4Snapshot snapshot) {
        // The role wins over the job. OFF answers nothing, THROTTLE answers only throttle, and a
        // role with an aux control answers only that control; any other role falls through to the
        // job, and an unknown job answers nothing.
        JetRole role = JetRole.byOrdinal(jet.role());
        if (role == JetRole.OFF) return false;
        if (role == JetRole.THROTTLE) return control == Control.THROTTLE;
        if (role.auxControl() != null) return role.auxControl() == control;

        JetMixer.Job job = JetMixer.Job.byOrdinal(jet.job());
        if (job == null) return false;
        // A yaw lever of at least 0.5 lets a PUSH jet steer as well; e.g. a jet 1 right of centre
        // thrusting straight forward has armRight 1 and axisForward 1, so yawArm is -1 and it
        // answers STEER.
        boolean lateralArm = Math.abs(yawArm(jet)) >= 0.5;
        return switch (job) {
            case PUSH -> control == Control.BOOST
                    || (snapshot.jetDrive() && (control == Control.THROTTLE || control == Control.BRAKE))
                    || (lateralArm && control == Control.STEER);
            // TURN answers BOOST under the same two flags that turnNeedsBoost checks, so the two
            // must change together.
            case TURN -> control == Control.STEER
                    || (control == Control.BOOST && !snapshot.jetDrive()
                    && !snapshot.jetsSteerWithoutBoost());
            case LIFT -> control == Control.LIFT;
            case SLIDE -> control == Control.SLIDE;
        };
    }

    /**
     * The control that mainly drives this jet, or null when none does.
     */
    static Control primaryControl(Vcc4Snapshot.Jet jet, Vcc4Snapshot snapshot) {
        // Follows the same role-then-job order as jetAnswers but picks one control: PUSH maps to
        // THROTTLE under jet drive and to BOOST otherwise.
        JetRole role = JetRole.byOrdinal(jet.role());
        if (role == JetRole.OFF) return null;
        if (role == JetRole.THROTTLE) return Control.THROTTLE;
        if (role.auxControl() != null) return role.auxControl();

        JetMixer.Job job = JetMixer.Job.byOrdinal(jet.job());
        if (job == null) return null;
        return switch (job) {
            case PUSH -> snapshot.jetDrive() ? Control.THROTTLE : Control.BOOST;
            case TURN -> Control.STEER;
            case LIFT -> Control.LIFT;
            case SLIDE -> Control.SLIDE;
        };
    }

    /**
     * Which way this jet fires, as -1, 0 or +1 along the axis its role or job
     * uses; 0 for a jet that is not direct, is off or has no job.
     */
    static int firingSign(Vcc4Snapshot.Jet jet, Vcc4Snapshot snapshot) {
        // Only direct jets get a sign, and aux-role jets always give +1; the others take the sign
        // of the axis component their job uses, with TURN using the yaw lever.
        if (!jet.direct()) return 0;
        JetRole role = JetRole.byOrdinal(jet.role());
        if (role == JetRole.OFF) return 0;
        if (role == JetRole.THROTTLE) return sign(jet.axisForward());
        if (role.auxControl() != null) return 1;

        JetMixer.Job job = JetMixer.Job.byOrdinal(jet.job());
        if (job == null) return 0;
        return switch (job) {
            case PUSH -> sign(jet.axisForward());
            case TURN -> sign(yawArm(jet));
            case SLIDE -> sign(jet.axisRight());
            case LIFT -> sign(jet.axisUp());
        };
    }

    private static int sign(double v) {
        // Magnitudes under 1e-6 count as zero, so a jet whose axis is nearly at right angles gives
        // 0 rather than a noisy ±1; e.g. 5e-7 gives 0 and -0.2 gives -1.
        return Math.abs(v) < 1.0e-6 ? 0 : v > 0 ? 1 : -1;
    }

    /**
     * Whether this is a turn jet (by role, or by Auto job) that also answers to
     * BOOST, i.e. outside jet drive and without steering without boost.
     */
    static boolean turnNeedsBoost(Vcc4Snapshot.Jet jet, Vcc4Snapshot snapshot) {
        JetRole role = JetRole.byOrdinal(jet.role());
        // The job is compared as a raw ordinal, so no Job lookup is needed; only a TURN role, or
        // AUTO with the TURN job, can return true, and then only with both flags off.
        boolean turning = role == JetRole.TURN
                || (role == JetRole.AUTO && jet.job() == JetMixer.Job.TURN.ordinal());
        return turning && !snapshot.jetDrive() && !snapshot.jetsSteerWithoutBoost();
    }

    /**
     * The jet's yaw lever: its arm crossed with its thrust axis in the
     * forward/right plane.
     */
    static double yawArm(Vcc4Snapshot.Jet jet) {
        // This is the z part of the 2D cross product. Its sign gives firingSign for TURN jets, and
        // jetAnswers compares its size with 0.5; e.g. armForward 2 and axisRight 1, with the rest
        // 0, give 2.
        return jet.armForward() * jet.axisRight() - jet.armRight() * jet.axisForward();
    }

    /** Short labels for the given parts: steered axles first, then jets, swivels, machines and links. */
    static List<String> labels(Set<Ref> parts, Vcc4Snapshot snapshot, Control control) {
        List<String> out = new ArrayList<>();
        List<String> axes = new ArrayList<>();

        // Wheels are labelled only under STEER, and then by axle; for any other control, wheel
        // refs produce no label at all.
        if (control == Control.STEER) {
            // One label per axle, not per wheel.
            Set<Integer> axles = new LinkedHashSet<>();
            for (Ref ref : parts) {
                if (ref.kind() == Kind.WHEEL) {
                    int a = snapshot.wheels().get(ref.index()).axle();
                    axles.add(a);
                }
            }
            for (int a : axles) {
                // Wheels in no axle (-1) are dropped, and axles are shown counting from 1; e.g.
                // wheels on axles 0, 0 and 2 give "A1 A3".
                if (a >= 0) axes.add("A" + (a + 1));
            }
        }
        if (!axes.isEmpty()) out.add(String.join(" ", axes));

        // One space-joined string per kind, in this fixed order, left out when empty; e.g. jet
        // refs 0 and 3 give "J1 J4". WHEEL and GOVERNOR are never listed here.
        for (Kind kind : new Kind[]{Kind.JET, Kind.SWIVEL, Kind.MACHINE, Kind.LINK}) {
            StringBuilder sb = new StringBuilder();
            for (Ref ref : parts) {
                if (ref.kind() != kind) continue;
                sb.append(sb.isEmpty() ? "" : " ").append(prefix(kind)).append(ref.index() + 1);
            }
            if (!sb.isEmpty()) out.add(sb.toString());
        }
        return out;
    }

    static String prefix(Kind kind) {
        return switch (kind) {
            case WHEEL -> "W";
            case JET -> "J";
            case SWIVEL -> "S";
            case GOVERNOR -> "G";
            case MACHINE -> "M";
            case LINK -> "L";
        };
    }

    static int wheelCount(Set<Ref> parts) {
        int n = 0;
        // Counts only wheel refs; e.g. a set of two wheels and one jet gives 2.
        for (Ref ref : parts) if (ref.kind() == Kind.WHEEL) n++;
        return n;
    }

    /** The body with this index, or null where there is none. */
    static Vcc4Snapshot.Body bodyOf(Vcc4Snapshot snapshot, int index) {
        // Matches on the body's own index field, not its position in the list; the scan is linear
        // and the first match wins.
        for (var body : snapshot.bodies()) {
            if (body.index() == index) return body;
        }
        return null;
    }

    static AxleRole roleOf(Vcc4Snapshot snapshot, int axle) {
        // Any axle outside the roles array, including the -1 of a wheel in no axle, reads as
        // FIXED.
        return axle >= 0 && axle < snapshot.roles().length
                ? AxleRole.byOrdinal(snapshot.roles()[axle]) : AxleRole.FIXED;
    }

    static boolean drives(Vcc4Snapshot snapshot, Vcc4Snapshot.Wheel wheel) {
        // A wheel drives only with a governor index in range that is not excluded; after that, an
        // axle outside the driven array counts as driven, e.g. governor 0 with axle -1 gives true.
        if (wheel.governor() < 0 || wheel.governor() >= snapshot.governors().size()) return false;
        if (snapshot.governors().get(wheel.governor()).excluded()) return false;
        return wheel.axle() < 0 || wheel.axle() >= snapshot.driven().length
                || snapshot.driven()[wheel.axle()];
    }

    /** A part, by kind and its number in the craft's list. */
    record Ref(Kind kind, int index) {}
}
