/*
 * Turns one ground-craft snapshot into a filled readout by running a fixed chain of static passes,
 * each writing its own group of readout fields. Later passes read what earlier ones wrote: the
 * frame's forward, right and pitch feed motion and the drive model, the wheel pass's track width
 * feeds steering and stability, and lateral g feeds the rollover estimate, so the order in read
 * must hold. Figures that cannot be derived stay at the readout's defaults, mostly NaN. The public
 * helpers for turn centre, drive model, stopping, link state, indicators and placement can also be
 * called on their own.
 */
package com.alsator.ground;

import com.alsator.aerial.V3;
import com.alsator.driverhelmet.TelemetryMath;
import com.alsator.vccmk4.core.DriveModel;
import com.alsator.vccmk4.core.JetSupply;
import com.alsator.vccmk4.core.LinkKind;
import com.alsator.vccmk4.core.SteerPreset;
import com.alsator.vccmk4.core.WheelForce;

import java.util.ArrayList;
import java.util.List;

/**
 * Derives a {@link DriveReadout} from one {@link GroundSnapshot}.
 */
public final class DriveMath {

    /**
     * Factor from the per-second speed to the km/h figure stored in speedKmh.
     */
    public static final double KMH = 3.6;
    /**
     * Serves two roles: the ground speed below which track and drift are not computed, and the
     * slip magnitude a wheel must pass to count as spinning or locking.
     */
    public static final double MOVING = 0.3;
    /**
     * Ground speed above which a craft neither driven nor towed reads as RUNAWAY; also the least
     * ground speed for which a turn radius is computed.
     */
    public static final double RUNAWAY_SPEED = 1.0;

    /**
     * Smallest absolute yaw rate, in the raw radian units of the snapshot, that yields a turn
     * radius.
     */
    static final double MIN_TURN = 0.02;
    /**
     * Shared threshold: a rotated axis shorter than this is replaced by a default axis, and a
     * steered wheel needs at least this many degrees of angle before turnCentre looks for a
     * centre.
     */
    static final double STRAIGHT = 0.5;
    public static final double GOVERNOR_MAX = 256.0;
    /**
     * Rope dead band: readings within plus or minus this value stay TAUT.
     */
    static final double TAUT = 0.1;

    private DriveMath() {}

    /**
     * Builds the readout and runs the passes in dependency order; moving steering, powertrain or
     * stability ahead of frame, motion or wheels would make them read default values instead of
     * derived ones.
     */
    public static DriveReadout read(GroundSnapshot snapshot) {
        DriveReadout r = new DriveReadout(snapshot);
        frame(snapshot, r);
        motion(snapshot, r);
        wheels(snapshot, r);
        steering(snapshot, r);
        powertrain(snapshot, r);
        jets(snapshot, r);
        train(snapshot, r);
        stability(r);
        state(snapshot, r);
        return r;
    }

    // -------------------------------------------------------------- frame --

    static void frame(GroundSnapshot snapshot, DriveReadout r) {
        GroundSnapshot.Body b = snapshot.body();
        V3 forward = b.orientation().rotate(b.nose()).normalized();
        V3 up = b.orientation().rotate(V3.UP).normalized();
        // A rotated axis whose normalized length falls below STRAIGHT is treated as degenerate and
        // replaced by the default forward (0, 0, -1) or world up, so right is always taken from
        // two usable vectors.
        r.forward = forward.length() < STRAIGHT ? new V3(0, 0, -1) : forward;
        r.up = up.length() < STRAIGHT ? V3.UP : up;
        r.right = r.forward.cross(r.up).normalized();
        // Heading is measured from -Z toward +X: forward (0, 0, -1) gives 0 and (1, 0, 0) gives
        // 90, wrapped into [0, 360).
        r.heading = wrap360(Math.toDegrees(Math.atan2(r.forward.x(), -r.forward.z())));

        double[] f = arr(r.forward);
        r.pitch = TelemetryMath.pitch(f);
        r.roll = TelemetryMath.roll(f, arr(r.up));
        // Pitch is clamped to plus or minus 89 degrees so tan stays finite; a 45 degree pitch
        // gives a grade of 100 percent.
        r.grade = Math.tan(Math.toRadians(clamp(r.pitch, -89, 89))) * 100.0;
    }

    static void motion(GroundSnapshot snapshot, DriveReadout r) {
        GroundSnapshot.Body b = snapshot.body();
        V3 v = b.velocity();
        // The snapshot's own forward speed wins when finite; otherwise velocity is projected on
        // forward, so reversing gives a negative speed while speedKmh stays positive.
        r.speed = Double.isFinite(b.forwardSpeed()) ? b.forwardSpeed() : v.dot(r.forward);
        r.speedKmh = Math.abs(r.speed) * KMH;
        r.groundSpeed = v.horizontalLength();
        r.verticalSpeed = v.y();
        r.sideSpeed = v.dot(r.right);

        // Below MOVING, track keeps its NaN default and drift its 0.
        if (r.groundSpeed >= MOVING) {
            r.track = wrap360(Math.toDegrees(Math.atan2(v.x(), -v.z())));
            // Drift is the side-slip angle against the forward component's magnitude, floored at
            // 1e-6, so it stays within plus or minus 90; side 1 with forward 1 gives 45 degrees.
            r.drift = Math.toDegrees(Math.atan2(r.sideSpeed, Math.max(1e-6, Math.abs(v.dot(r.forward)))));
        }

        // A missing yaw rate counts as no rotation; turnRate is reported in degrees with the sign
        // flipped from the raw rate.
        double yawRate = Double.isFinite(b.yawRate()) ? b.yawRate() : 0.0;
        r.turnRate = -Math.toDegrees(yawRate);
        // Radius is ground speed over yaw rate, so 10 at 0.5 gives 20; slow or near-straight
        // motion leaves the +Infinity default.
        if (Math.abs(yawRate) >= MIN_TURN && r.groundSpeed >= RUNAWAY_SPEED) {
            r.turnRadius = r.groundSpeed / Math.abs(yawRate);
        }

        r.altitude = b.position().y();
        r.groundY = snapshot.terrain().groundY();

        double g = gravity(snapshot);
        double[] a = arr(b.accel());
        // Index 0 of the result is taken as lateral and 1 as longitudinal; combinedG below is
        // their planar magnitude and leaves vertical g out.
        double[] lon = TelemetryMath.gForce(a, arr(r.forward), arr(r.up), g);
        r.latG = lon[0];
        r.lonG = lon[1];
        r.vertG = TelemetryMath.verticalG(a, arr(r.up), arr(b.gravity()));
        r.combinedG = Math.hypot(r.latG, r.lonG);
    }

    /**
     * Magnitude of the body's gravity, or of the standard gravity when the body reports none.
     */
    public static double gravity(GroundSnapshot snapshot) {
        double len = snapshot.body().gravity().length();
        return len > 1e-6 ? len : GroundSnapshot.Body.STANDARD_GRAVITY.length();
    }

    // ------------------------------------------------------------- wheels --

    static void wheels(GroundSnapshot snapshot, DriveReadout r) {
        double throttle = snapshot.drive().throttle();
        boolean braking = snapshot.drive().braking();
        // Bounding box of unit zero's wheel positions, giving track width from the X extent and
        // wheelbase from the Z extent.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        // Counts wheels with a finite radius, so a snapshot whose wheels are all unreadable never
        // reads as airborne.
        int withRadius = 0;

        for (GroundSnapshot.Wheel w : snapshot.wheels()) {
            boolean contact = !w.airborne();
            // Side is -1 below -0.25, +1 above 0.25 and 0 inside that centre band; steering's
            // per-side RPM uses the same band.
            int side = w.x() < -0.25f ? -1 : w.x() > 0.25f ? 1 : 0;

            double surface = Float.isFinite(w.actual()) && Float.isFinite(w.radius())
                    ? TelemetryMath.surfaceSpeed(w.actual(), w.radius())
                    : Double.NaN;

            // Spinning needs a driven, touching wheel with slip above MOVING and throttle beyond
            // 0.05 either way; locking needs contact, slip below -MOVING and the brake held, on
            // any wheel, driven or not.
            boolean spin = w.driven() && contact && Float.isFinite(w.slip())
                    && w.slip() > MOVING && Math.abs(throttle) > 0.05;
            boolean lock = contact && Float.isFinite(w.slip()) && w.slip() < -MOVING && braking;

            r.wheels.add(new DriveReadout.WheelRead(w, side, surface, contact, spin, lock));
            // The readout flags are sticky across wheels: one spinning or locking wheel sets them
            // for the whole craft.
            r.spinning |= spin;
            r.locking |= lock;

            if (Float.isFinite(w.radius())) {
                withRadius++;
            }
            if (contact) {
                r.touching++;
                if (Float.isFinite(w.grip())) {
                    // The first finite grip replaces the NaN start; later ones keep the minimum.
                    r.leastGrip = Double.isNaN(r.leastGrip) ? w.grip() : Math.min(r.leastGrip, w.grip());
                }
                // Keeps the driven slip of largest magnitude with its sign, so -0.6 wins over 0.4.
                if (w.driven() && Float.isFinite(w.slip())
                        && (Double.isNaN(r.worstSlip) || Math.abs(w.slip()) > Math.abs(r.worstSlip))) {
                    r.worstSlip = w.slip();
                }
            } else {
                r.lifted++;
            }

            // Only unit zero's wheels define track width and wheelbase; trailer wheels are left
            // out.
            if (w.unit() == 0) {
                minX = Math.min(minX, w.x());
                maxX = Math.max(maxX, w.x());
                minZ = Math.min(minZ, w.z());
                maxZ = Math.max(maxZ, w.z());
            }
        }

        // Airborne only when some wheel is known and none of them touches.
        r.airborne = withRadius > 0 && r.touching == 0 && r.lifted > 0;

        // Requires a real spread: a single wheel, or wheels all on one line, leaves the NaN
        // default.
        if (Double.isFinite(minX) && maxX > minX) {
            r.trackWidth = maxX - minX;
        }
        if (Double.isFinite(minZ) && maxZ > minZ) {
            r.wheelbase = maxZ - minZ;
        }
    }

    // ----------------------------------------------------------- steering --

    static void steering(GroundSnapshot snapshot, DriveReadout r) {
        // Only unit zero's wheels define the steering geometry.
        List<GroundSnapshot.Wheel> u0 = unitWheels(snapshot, 0);
        SteerPreset preset = snapshot.setup().preset();

        // CRAB reports a mean steer angle instead of a turn centre; SKID gets neither.
        if (preset == SteerPreset.CRAB) {
            double sum = 0;
            int n = 0;
            for (GroundSnapshot.Wheel w : u0) {
                if (w.steered()) {
                    sum += w.angle();
                    n++;
                }
            }
            r.crabAngle = n > 0 ? sum / n : Double.NaN;
        } else if (preset != SteerPreset.SKID) {
            // Centre and both radii stay NaN when turnCentre finds no usable intersection.
            double[] centre = turnCentre(u0);
            if (centre != null) {
                r.centreX = centre[0];
                r.centreZ = centre[1];
                // pathRadius is the centre's distance from the origin of unit zero's frame;
                // kerbRadius is the largest distance from the centre to any wheel, steered or not.
                r.pathRadius = Math.hypot(centre[0], centre[1]);

                double kerb = 0;
                for (GroundSnapshot.Wheel w : u0) {
                    kerb = Math.max(kerb, Math.hypot(w.x() - centre[0], w.z() - centre[1]));
                }
                r.kerbRadius = kerb;
            }
        }

        // Needs the track width from the wheel pass and speed from motion; speed 5, yaw rate 0.2
        // and track 2 give left 4.8 and right 5.2.
        if (Double.isFinite(r.trackWidth)) {
            double yawRate = Double.isFinite(snapshot.body().yawRate()) ? snapshot.body().yawRate() : 0.0;
            r.leftSpeed = r.speed - yawRate * r.trackWidth * 0.5;
            r.rightSpeed = r.speed + yawRate * r.trackWidth * 0.5;
        }

        // Each side's RPM is the average applied command of its driven wheels.
        double lSum = 0, rSum = 0;
        int lN = 0, rN = 0;
        for (GroundSnapshot.Wheel w : u0) {
            if (w.driven() && Float.isFinite(w.applied())) {
                // Wheels inside the centre band count toward neither side, so a side with no
                // driven wheel stays NaN.
                if (w.x() < -0.25f) {
                    lSum += w.applied();
                    lN++;
                } else if (w.x() > 0.25f) {
                    rSum += w.applied();
                    rN++;
                }
            }
        }
        r.leftRpm = lN > 0 ? lSum / lN : Double.NaN;
        r.rightRpm = rN > 0 ? rSum / rN : Double.NaN;

        // Takes the articulation of the first unit hung directly off unit zero by a JOINT; the
        // break ignores any later match.
        if (snapshot.setup().articulated()) {
            for (GroundSnapshot.Unit u : snapshot.units()) {
                if (u.parent() == 0 && u.link() == LinkKind.JOINT) {
                    r.jointAngle = u.articulation();
                    break;
                }
            }
        }
    }

    /**
     * Turn centre of the given wheels, or {@code null} when no wheel is steered, the
     * wheel lines are near parallel, or the centre lies beyond 10000 blocks.
     */
    public static double[] turnCentre(List<GroundSnapshot.Wheel> u0) {
        // A centre is sought only when at least one steered wheel is turned by STRAIGHT degrees or
        // more.
        boolean any = false;
        for (GroundSnapshot.Wheel w : u0) {
            any |= w.steered() && Math.abs(w.angle()) >= STRAIGHT;
        }
        if (!any) {
            return null;
        }

        // Least-squares intersection of the lines sin * cx + cos * cz = sin * x + cos * z, one per wheel.
        double ss = 0, sc = 0, cc = 0, sk = 0, ck = 0;
        for (GroundSnapshot.Wheel w : u0) {
            // Unsteered wheels take angle 0, so their line is cz = z and they still constrain the
            // fit.
            double a = Math.toRadians(w.steered() ? w.angle() : 0.0);
            double s = Math.sin(a);
            double c = Math.cos(a);
            ss += s * s;
            sc += s * c;
            cc += c * c;
            double known = s * w.x() + c * w.z();
            sk += s * known;
            ck += c * known;
        }
        // Normal equations [ss sc; sc cc] times (cx, cz) equal (sk, ck), solved by Cramer's rule;
        // wheel (1, 0) at 90 degrees and wheel (0, 2) at 0 give ss = cc = 1, sc = 0, sk = 1, ck =
        // 2 and a centre of (1, 2).
        double det = ss * cc - sc * sc;
        // Wheels all at the same angle give parallel lines and a zero determinant.
        if (Math.abs(det) < 1e-6) {
            return null;
        }
        double cx = (cc * sk - sc * ck) / det;
        double cz = (ss * ck - sc * sk) / det;
        if (!Double.isFinite(cx) || !Double.isFinite(cz) || Math.hypot(cx, cz) > 10_000) {
            return null;
        }
        return new double[] {cx, cz};
    }

    // ---------------------------------------------------------- powertrain --

    static void powertrain(GroundSnapshot snapshot, DriveReadout r) {
        // Governors flagged as machine are left out of every tally.
        for (GroundSnapshot.Governor g : snapshot.governors()) {
            if (g.machine()) {
                continue;
            }
            // Other supply values fall through uncounted.
            switch (g.supply()) {
                case OK -> r.engines++;
                case NO_ROTATION -> r.noRotation++;
                case OVERSTRESSED -> r.overstressed++;
                case FOREIGN -> r.foreign++;
                default -> {
                }
            }
            // Starvation is counted separately, so one governor can add to both a supply tally and
            // starved.
            if (g.starved()) {
                r.starved++;
            }
        }
        // Reads the pitch and speed written earlier by frame and motion.
        r.model = model(snapshot, r.pitch, r.speed);
    }

    /**
     * Drive model of unit zero's wheels; {@link DriveReadout.Model#NONE} when no wheel
     * is driven or there is no drag. Mass-dependent terms are NaN without a known mass.
     */
    public static DriveReadout.Model model(GroundSnapshot snapshot, double pitch, double actualSpeed) {
        List<GroundSnapshot.Wheel> u0 = unitWheels(snapshot, 0);
        DriveModel.Options opts = snapshot.setup().options();

        double f = 0;
        double dragPer = 0;
        double dragBrakePer = 0;
        double mountMax = 0;
        boolean driven = false;

        for (GroundSnapshot.Wheel w : u0) {
            // Each wheel is probed at a fixed 1.0 with its cap mass, or 10 when that is missing or
            // not positive, to get drag per unit speed without and with the brake.
            WheelForce.Wheel probe = new WheelForce.Wheel(
                    w.driven(), 1.0, Float.isFinite(w.capMass()) && w.capMass() > 0 ? w.capMass() : 10.0);
            // Drag sums over every unit-zero wheel, driven or not, while drive force below sums
            // only over driven ones.
            dragPer += WheelForce.dragPerSpeed(probe, 0.0);
            dragBrakePer += WheelForce.dragPerSpeed(probe, 1.0);

            if (!w.driven()) {
                continue;
            }
            // Drive force is taken at the wheel's RPM ceiling, which its governor's ratio may
            // lower.
            double ceiling = mountMax(snapshot, w, opts.maxRpm());
            f += WheelForce.drive(ceiling, 0.0, 1.0);
            mountMax = Math.max(mountMax, ceiling);
            driven = true;
        }

        // The negated comparison also catches NaN drag.
        if (!driven || !(dragPer > 0)) {
            return DriveReadout.Model.NONE;
        }

        // Cruise is the speed where drag of dragPer times speed balances the drive force; reverse
        // is the configured percentage of it.
        double cruise = f / dragPer;
        double reverse = cruise * opts.reversePercent() / 100.0;

        double mass = snapshot.mass().mass();
        boolean massKnown = Double.isFinite(mass) && mass > 0;
        // With drag proportional to speed, mass over drag is the time constant of the exponential
        // approach, and toNinety, tau times ln 10, is the time to reach 90 percent of cruise.
        double tau = massKnown ? mass / dragPer : Double.NaN;
        double stopTau = massKnown ? mass / dragBrakePer : Double.NaN;
        double weight = massKnown ? mass * gravity(snapshot) : Double.NaN;
        // When force meets or exceeds weight any slope is climbable and 90 is reported; otherwise
        // asin(f / weight), so a force of half the weight gives 30 degrees.
        double climb = !massKnown ? Double.NaN
                : f >= weight ? 90.0 : Math.toDegrees(Math.asin(f / weight));
        double sinp = Math.sin(Math.toRadians(clamp(Double.isFinite(pitch) ? pitch : 0.0, -89, 89)));
        // Cruise on the current slope subtracts the weight component along the pitch, floored at 0
        // when the slope cannot be held; a NaN pitch counts as level.
        double forward = !massKnown ? Double.NaN : Math.max(0.0, (f - weight * sinp) / dragPer);
        // Uses the magnitude of speed, so reversing stops the same way.
        double stop = !massKnown ? Double.NaN : stopDistance(Math.abs(actualSpeed), stopTau);

        return new DriveReadout.Model(
                f, dragPer, dragBrakePer, mountMax, cruise, reverse,
                tau, tau * Math.log(10), stopTau, climb, forward, stop);
    }

    /** {@code max} capped by {@code GOVERNOR_MAX * |ratio|} of the wheel's governor, if it has a usable one. */
    static double mountMax(GroundSnapshot snapshot, GroundSnapshot.Wheel w, int max) {
        // An index outside the governor list, or a ratio within 1e-3 of zero, leaves max
        // unchanged; ratio 0.5 gives 128, so a max of 200 is capped at 128.
        int gi = w.governor();
        if (gi >= 0 && gi < snapshot.governors().size()) {
            float ratio = snapshot.governors().get(gi).ratio();
            if (Float.isFinite(ratio) && Math.abs(ratio) > 1e-3) {
                return Math.min(max, GOVERNOR_MAX * Math.abs(ratio));
            }
        }
        return max;
    }

    /**
     * Exponential-decay distance down to a speed of 0.35; NaN when either input is not finite.
     */
    public static double stopDistance(double speed, double tau) {
        // Under exponential decay the distance covered is tau times the speed lost: speed 5 and
        // tau 2 give 2 times 4.65, or 9.3; at or below 0.35 the result is 0.
        if (!Double.isFinite(tau) || !Double.isFinite(speed)) {
            return Double.NaN;
        }
        return tau * Math.max(0.0, speed - 0.35);
    }

    /**
     * Time for the same decay to fall from speed to 0.35, tau times ln(speed / 0.35), so 3.5 with
     * tau 2 gives about 4.6; returns 0 for speeds at or below 0.35, a NaN speed or a non-finite
     * tau.
     */
    public static double stopTime(double speed, double tau) {
        if (!Double.isFinite(tau) || !(speed > 0.35)) {
            return 0.0;
        }
        return tau * Math.log(speed / 0.35);
    }

    // -------------------------------------------------------------- jets --

    static void jets(GroundSnapshot snapshot, DriveReadout r) {
        for (GroundSnapshot.Jet j : snapshot.jets()) {
            if (j.lit()) {
                r.jetsLit++;
            }
            // EMPTY and UNPOWERED both count as dry; lit is tallied independently of supply.
            if (j.supply() == JetSupply.EMPTY || j.supply() == JetSupply.UNPOWERED) {
                r.jetsDry++;
            } else if (j.supply() == JetSupply.LOW) {
                r.jetsLow++;
            }
        }
    }

    // ------------------------------------------------------------- train --

    static void train(GroundSnapshot snapshot, DriveReadout r) {
        // Every unit, tractor included, gets a UnitRead; only non-tractor units feed the train
        // totals below.
        for (GroundSnapshot.Unit u : snapshot.units()) {
            DriveReadout.LinkState link = linkState(u);
            r.units.add(new DriveReadout.UnitRead(u, link));
            if (u.isTractor()) {
                continue;
            }

            // Counts only units whose role takes a mode, not every towed unit.
            if (u.role().takesMode()) {
                r.trailers++;
            }

            // Keeps the signed articulation of largest magnitude, starting from NaN like
            // worstSlip.
            if (Float.isFinite(u.articulation())
                    && (Double.isNaN(r.worstArticulation)
                            || Math.abs(u.articulation()) > Math.abs(r.worstArticulation))) {
                r.worstArticulation = u.articulation();
            }
            if (Float.isFinite(u.snapShare())) {
                r.worstSnap = Double.isNaN(r.worstSnap) ? u.snapShare() : Math.max(r.worstSnap, u.snapShare());
            }

            // linkLost tests the same has(32) flag that linkState maps to GONE.
            r.linkLost |= u.has(GroundSnapshot.Unit.FLAG_LOST);
            r.swaying |= u.has(GroundSnapshot.Unit.FLAG_SWAYING);
        }
    }

    /**
     * The tractor is always RIGID and has(32) overrides any link kind; otherwise the kind decides.
     * Rope readings of -0.2 give SLACK, 0.05 TAUT, 0.3 STRETCHED, and an unreadable one TAUT; a
     * spring reads NEAR_SNAP when has(2) holds or snapShare reaches 0.7.
     */
    public static DriveReadout.LinkState linkState(GroundSnapshot.Unit u) {
        if (u.isTractor()) {
            return DriveReadout.LinkState.RIGID;
        }
        if (u.has(GroundSnapshot.Unit.FLAG_LOST)) {
            return DriveReadout.LinkState.GONE;
        }
        return switch (u.link()) {
            case JOINT -> DriveReadout.LinkState.RIGID;
            case HITCH -> DriveReadout.LinkState.HITCHED;
            case DOCK ->
                u.has(GroundSnapshot.Unit.FLAG_DOCKING)
                        ? DriveReadout.LinkState.DOCKING
                        : DriveReadout.LinkState.DOCKED;
            case ROPE -> {
                if (!Float.isFinite(u.reading())) {
                    yield DriveReadout.LinkState.TAUT;
                }
                if (u.reading() < -TAUT) {
                    yield DriveReadout.LinkState.SLACK;
                }
                yield u.reading() > TAUT
                        ? DriveReadout.LinkState.STRETCHED
                        : DriveReadout.LinkState.TAUT;
            }
            case SPRING ->
                u.has(GroundSnapshot.Unit.FLAG_SNAPPING)
                                || (Float.isFinite(u.snapShare()) && u.snapShare() >= 0.7)
                        ? DriveReadout.LinkState.NEAR_SNAP
                        : DriveReadout.LinkState.STRETCHED;
        };
    }

    // ------------------------------------------------------------- safety --

    /**
     * Static rollover estimate from unit zero's track width and the mean of its
     * wheels' {@code radius - y}.
     */
    static void stability(DriveReadout r) {
        double ySum = 0;
        int n = 0;
        for (DriveReadout.WheelRead w : r.wheels) {
            GroundSnapshot.Wheel mount = w.wheel();
            // Skips other units and wheels with an unreadable radius or y.
            if (mount.unit() != 0 || !Float.isFinite(mount.radius()) || !Float.isFinite(mount.y())) {
                continue;
            }
            ySum += mount.radius() - mount.y();
            n++;
        }
        // Without a track width from the wheel pass all stability fields stay NaN.
        if (n == 0 || !Double.isFinite(r.trackWidth)) {
            return;
        }

        r.comHeight = ySum / n;
        // Heights at or below 0.05, or NaN, are discarded so the ratio below cannot blow up.
        if (!(r.comHeight > 0.05)) {
            r.comHeight = Double.NaN;
            return;
        }

        // Track 2 and height 0.5 give stability 2 and a tip angle of about 63.4 degrees, and with
        // 1 lateral g a rolloverShare of 0.5.
        r.stability = r.trackWidth / (2.0 * r.comHeight);
        r.tipAngle = Math.toDegrees(Math.atan(r.stability));
        r.rolloverShare = Math.abs(r.latG) / r.stability;
    }

    // -------------------------------------------------------------- state --

    static void state(GroundSnapshot snapshot, DriveReadout r) {
        GroundSnapshot.Drive d = snapshot.drive();

        // Checks run in priority order and the first match wins.
        if (!snapshot.identity().onCraft()) {
            r.state = DriveReadout.State.OFF_CRAFT;
        } else if (d.driving()) {
            r.state = DriveReadout.State.DRIVING;
        } else if (d.towed()) {
            // Checked before groundSpeed, so a towed craft never reads as a runaway.
            r.state = DriveReadout.State.TOWED;
        } else if (r.groundSpeed > RUNAWAY_SPEED) {
            r.state = DriveReadout.State.RUNAWAY;
        } else if (d.parked()) {
            r.state = DriveReadout.State.PARKED;
        } else {
            r.state = DriveReadout.State.IDLE;
        }
    }

    /**
     * Whether the left or right turn indicator is lit at {@code tick}: steering past
     * 0.25 that way while driving, blinking every 8 ticks.
     */
    public static boolean indicator(GroundSnapshot snapshot, boolean left, long tick) {
        // Indicators stay dark whenever the lights report not driving, whatever the steer.
        if (!snapshot.lights().driving()) {
            return false;
        }
        double steer = snapshot.lights().steer();
        boolean turning = left ? steer < -0.25 : steer > 0.25;
        // An even tick / 8 means lit, so ticks 0 to 7 are on and 8 to 15 off; floorMod keeps the
        // result 0 or 1 for negative quotients.
        return turning && Math.floorMod(tick / 8L, 2L) == 0;
    }

    // ------------------------------------------------------------- geometry --

    public static List<GroundSnapshot.Wheel> unitWheels(GroundSnapshot snapshot, int unit) {
        // Returns a new list in snapshot order; an unknown unit gives an empty list.
        List<GroundSnapshot.Wheel> out = new ArrayList<>();
        for (GroundSnapshot.Wheel w : snapshot.wheels()) {
            if (w.unit() == unit) {
                out.add(w);
            }
        }
        return out;
    }

    /**
     * Places a point given in {@code unit}'s frame into the craft frame by the unit's
     * yaw and position; returned unchanged for a missing unit or the tractor.
     */
    public static double[] place(GroundSnapshot.Unit unit, double mx, double mz) {
        if (unit == null || unit.isTractor()) {
            return new double[] {mx, mz};
        }
        // Rotates by yaw, a missing yaw counting as 0, then offsets by the unit position; at yaw
        // 90 a point (mx, mz) lands at (x + mz, z - mx).
        double yaw = Math.toRadians(Float.isFinite(unit.yaw()) ? unit.yaw() : 0.0);
        double c = Math.cos(yaw);
        double s = Math.sin(yaw);
        return new double[] {unit.x() + mx * c + mz * s, unit.z() - mx * s + mz * c};
    }

    /**
     * The remainder keeps the dividend's sign, so negatives are shifted up: -30 gives 330 and 720
     * gives 0.
     */
    public static double wrap360(double deg) {
        double w = deg % 360.0;
        return w < 0 ? w + 360.0 : w;
    }

    /** Wraps an angle into [-180, 180). */
    public static double wrap180(double deg) {
        // 190 gives -170, and exactly 180 gives -180.
        return wrap360(deg + 180.0) - 180.0;
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    public static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /**
     * Copies a vector into the array form TelemetryMath takes.
     */
    private static double[] arr(V3 v) {
        return new double[] {v.x(), v.y(), v.z()};
    }
}
