/*
 * Turns one AerialSnapshot into a filled AirframeReadout by running a fixed chain of static
 * derivation steps that each read the snapshot and write fields of the readout. Later steps read
 * what earlier ones wrote. The heading and axes from attitude feed motion and wind, and the
 * weight, support and shares from support feed holdSpeed, ceiling and propellers. The pressure
 * from ceiling feeds the engine and balloon steps, while the speeds and keel drop feed the route,
 * traffic, envelope and prediction steps. Missing or unusable inputs leave a field as NaN, or skip
 * a step, rather than throwing. The remaining public helpers are pure functions for heading
 * wrapping, clamping, pressure-lapse equilibrium, airflow scaling and envelope bucket lookup.
 */
package com.alsator.aerial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Derives an {@link AirframeReadout} from an {@link AerialSnapshot}: the
 * snapshot's raw forces, motion and geometry interpreted in the vehicle's
 * own frame.
 *
 * <p>Frame conventions: +Y is up, headings read 0 = north (-Z),
 * 90 = east (+X), and "forward" is the body's nose vector rotated by its
 * orientation.
 */
public final class AirframeMath {

    /**
     * Holds only static members, so the constructor is private and never called.
     */
    private AirframeMath() {}

    /** Pressure lapse rate per block used when no usable pressure pair is fed. */
    public static final double DEFAULT_LAPSE = 0.004;

    /** Longest time projected forward, in seconds. */
    public static final double PREDICT_SECONDS = 10.0;

    /** Resample step of the forward arc, in seconds. */
    public static final double PREDICT_STEP = 0.5;

    /** Ground-profile sample spacing, in blocks. */
    public static final double PROFILE_STEP = 8.0;

    /** Ground-profile march length, in blocks. */
    public static final double PROFILE_LENGTH = 320.0;

    /** Conflict-detection horizon, in seconds; farther crossings are not threats. */
    public static final double CPA_HORIZON = 30.0;

    /** Combined safety margin added to both craft's radii for conflict alerts, in blocks. */
    public static final double CPA_MARGIN = 8.0;

    /** Closing speed (blocks/second) below which a contact is too slow to alert. */
    public static final double CPA_CLOSING = 0.3;

    /**
     * Fraction of the median RPM of same-axis active siblings below which an
     * active engine is flagged as lagging.
     */
    public static final double LAG_RATIO = 0.85;

    /**
     * Airflow buildup (scaled by pressure) below which an active engine with
     * static thrust is flagged as strangled.
     */
    public static final double SATURATED = 0.15;

    /**
     * Shaft-stress fraction at or above which an engine is flagged as
     * {@linkplain AerialSnapshot.Propeller#shaftStress over-stressed}.
     */
    public static final double OVERLOADED = 0.9;

    /** Heading change that earns a bend its own corner mark, in degrees. */
    public static final double MIN_CORNER_DEGREES = 5.0;

    /** Cross-track tolerance used to size corner approaches, in blocks. */
    public static final double ROUTE_TOLERANCE = 3.0;

    /** Flat derivation dispatch. */
    public static AirframeReadout read(AerialSnapshot s) {
        // The readout starts from the snapshot; every step below only adds to it, so each call
        // builds one independent result.
        AirframeReadout r = new AirframeReadout(s);
        // The order is required: attitude sets heading and axes for motion and wind, support sets
        // weight and shares for holdSpeed and propellers, ceiling sets pressure for propellers and
        // balloons, and motion and height set the speeds and keel drop that route, predict and
        // envelope read.
        attitude(s, r);
        motion(s, r);
        wind(s, r);
        height(s, r);
        support(s, r);
        holdSpeed(s, r);
        ceiling(s, r);
        balance(s, r);
        propellers(s, r);
        balloons(s, r);
        endurance(s, r);
        nav(s, r);
        route(s, r);
        traffic(s, r);
        dock(s, r);
        predict(s, r);
        envelope(s, r);
        autopilot(s, r);
        return r;
    }

    /** Axes and attitude from the orientation and the nose vector. */
    static void attitude(AerialSnapshot s, AirframeReadout r) {
        Quat q = s.body().orientation();
        V3 rawFwd = s.body().nose();
        // Nose and up are rotated into world space and renormalized, so the later dot products
        // with forward, up and right act as pure projections.
        r.forward = q.rotate(rawFwd).normalized();
        r.up = q.rotate(V3.UP).normalized();
        // The right axis is nose x up in body space, rotated afterwards; for a north nose (0,0,-1)
        // that cross product is (1,0,0), east.
        r.right = q.rotate(rawFwd.cross(V3.UP)).normalized();
        r.heading = headingOf(r.forward);
        // Forward.y is clamped before asin so a value just past 1 from rounding cannot produce
        // NaN; a level nose gives 0 and straight up gives 90.
        r.pitch = Math.toDegrees(Math.asin(clamp(r.forward.y(), -1.0, 1.0)));
        // Bank compares how far right tilts vertically with how upright up stays, so a level craft
        // (right.y 0, up.y 1) reads 0.
        r.bank = Math.toDegrees(Math.atan2(-r.right.y(), r.up.y()));
    }

    /** Ground speed, track, vertical speed, and turn quantities. */
    static void motion(AerialSnapshot s, AirframeReadout r) {
        V3 v = s.body().velocity();
        r.groundSpeed = v.horizontalLength();
        r.verticalSpeed = v.y();
        r.speed = v.length();
        // Below 0.3 blocks/second the velocity direction is noise, so track falls back to heading
        // and drift is forced to zero.
        r.track = r.groundSpeed > 0.3 ? headingOf(v) : r.heading;
        r.drift = r.groundSpeed > 0.3 ? wrap180(r.track - r.heading) : 0.0;
        // Turn rate is the spin about -Y. Turn radius is only meaningful at
        // speed: turning at rest is a spin, not an arc.
        double spinY = -s.body().spin().y();
        r.turnRate = Math.toDegrees(spinY);
        // For example, 10 blocks/second at a spin of 0.1 gives a radius of 100; a near-zero spin
        // or a slow craft reports infinity instead of dividing by almost nothing.
        r.turnRadius = Math.abs(spinY) > 0.005 && r.groundSpeed > 0.5
                ? r.groundSpeed / Math.abs(spinY)
                : Double.POSITIVE_INFINITY;

        V3 air = s.air().velocity();
        r.airspeed = air.length();
        // Signed projection on the nose, so flying tail-first reads negative, unlike airspeed.
        r.indicatedAirspeed = air.dot(r.forward);
        // Sideslip is the angle of the air vector between the nose and the right axis; it is zero
        // below 0.3 so a near-still craft does not show a random angle.
        r.sideslip = r.airspeed > 0.3
                ? Math.toDegrees(Math.atan2(air.dot(r.right), air.dot(r.forward)))
                : 0.0;
    }

    /** Wind and its components, when the air vector is measured. */
    static void wind(AerialSnapshot s, AirframeReadout r) {
        r.airMeasured = s.air().measured();
        if (!r.airMeasured) return;
        // The air vector is the craft's motion through the air, so ground velocity minus it leaves
        // the motion of the air itself.
        V3 mps = s.body().velocity().minus(s.air().velocity());
        V3 horizontal = mps.horizontal();
        r.windSpeed = horizontal.length();
        // Wind is reported as where it blows from, hence the reversed vector; under 0.05 the
        // direction is NaN rather than arbitrary.
        r.windFrom = r.windSpeed > 0.05 ? headingOf(horizontal.times(-1.0)) : Double.NaN;
        V3 fwdH = r.forward.horizontal().normalized();
        // Horizontal right of the level nose: a north nose (0,0,-1) gives (1,0,0), east, matching
        // the right axis from attitude.
        V3 rightH = new V3(-fwdH.z(), 0.0, fwdH.x());
        // Air moving against the nose is positive headwind; a tailwind reads negative.
        r.headwind = -horizontal.dot(fwdH);
        r.crosswind = horizontal.dot(rightH);
    }

    /** Altitude and height above the nearest ground. */
    static void height(AerialSnapshot s, AirframeReadout r) {
        V3 pos = s.body().position();
        r.altitude = pos.y();
        AerialSnapshot.Silhouette sil = s.silhouette();
        // Keel drop: how far below the origin the lowest part of the
        // silhouette hangs.
        r.keelDrop = sil.isEmpty() ? 0.0 : Math.max(0.0, -sil.originU());
        // Prefer the fed ground level; fall back to the terrain height
        // under the craft.
        double ground = s.terrain().groundY();
        if (!Double.isFinite(ground)) {
            ground = s.terrain().heightAt(pos.x(), pos.z());
        }
        r.groundY = ground;
        // Height is measured from the lowest hanging part, not the origin: at y 80 with a keel
        // drop of 3 over ground at 70 the result is 7.
        double agl = Double.isFinite(ground) ? pos.y() - r.keelDrop - ground : Double.NaN;
        // A fed clearance wins whenever it is the smaller reading.
        double well = s.terrain().clearance();
        if (Double.isFinite(well)) {
            agl = Double.isFinite(agl) ? Math.min(agl, well) : well;
        }
        r.agl = agl;
        // Needs a finite height under one block together with a total speed under 0.5, so hovering
        // low while moving does not count.
        r.landed = Double.isFinite(agl) && agl < 1.0 && r.speed < 0.5;
    }

    /** Support, reserve, load-bearing group shares, drag, and steady sink. */
    static void support(AerialSnapshot s, AirframeReadout r) {
        // Use the fed gravity sample, falling back to 11 when none is fed.
        V3 g = s.air().gravity();
        r.gravity = g.length() > 1e-6 ? g.length() : 11.0;
        // The unit down vector follows the fed gravity so lift is measured against the real fall
        // line; with no gravity fed, V3.UP is used as it stands.
        V3 down = g.length() > 1e-6 ? g.times(-1.0 / g.length()) : V3.UP;

        r.mass = s.mass().mass();
        double load = s.mass().load();
        // Negative loads are floored at zero, and a non-finite load stays NaN here while counting
        // as zero in the sums below.
        r.load = Double.isFinite(load) ? Math.max(0, load) : Double.NaN;

        double load0 = Double.isFinite(r.load) ? r.load : 0.0;
        // Weight from mass when known; otherwise from the listed gravity
        // force, which also yields the mass.
        double weight = Double.isFinite(r.mass) && r.mass > 0
                ? (r.mass + load0) * r.gravity : Double.NaN;
        if (!Double.isFinite(weight)) {
            // With no usable mass, the gravity force is the weight and mass is recovered as force
            // over gravity; if several gravity entries are listed, the last one decides.
            for (AerialSnapshot.Force f : s.forces()) {
                if ("gravity".equals(f.group())) {
                    weight = f.force().length() + load0 * r.gravity;
                    r.mass = f.force().length() / r.gravity;
                }
            }
        }
        r.carried = Double.isFinite(r.mass) ? r.mass + load0 : Double.NaN;
        r.weight = weight;
        // Without a positive weight every ratio below would divide by zero or NaN, so the step
        // stops after setting mass and weight.
        if (!(weight > 0) || s.forces().isEmpty()) return;

        double liftDown = 0.0, forwardThrust = 0.0;
        V3 drag = V3.ZERO, netForce = V3.ZERO;
        boolean gravityListed = false, dragListed = false;
        for (AerialSnapshot.Force f : s.forces()) {
            netForce = netForce.plus(f.force());
            if ("gravity".equals(f.group())) {
                gravityListed = true;
                continue;
            }
            if ("drag".equals(f.group())) {
                drag = drag.plus(f.force());
                dragListed = true;
                continue;
            }
            // Each force's component along the fall line counts as support; downward-pushing
            // forces subtract.
            double pull = f.force().dot(down);
            liftDown += pull;
            // One share is added per force, so a group listed several times appears several times
            // and holdSpeed sums them back together.
            r.shares.add(new AirframeReadout.Share(f.group(), pull / weight));
            // Propulsion resolved along the nose.
            if ("propulsion".equals(f.group())) {
                forwardThrust += f.force().dot(r.forward);
            }
        }
        // For example, listed support of 1500 against a weight of 1200 gives support 1.25 and a
        // reserve of 0.25; below one, the reserve is negative.
        r.support = liftDown / weight;
        r.reserve = r.support - 1.0;
        r.dragShare = dragListed ? drag.length() / weight : Double.NaN;
        r.forwardThrustShare = forwardThrust / weight;
        if (!gravityListed) {
            // Gravity not listed: add the weight to the net force ourselves.
            netForce = netForce.plus(down.times(-weight));
        } else if (Double.isFinite(r.load) && r.load > 0) {
            // Gravity is listed but the carried load is not part of it.
            netForce = netForce.plus(down.times(-r.load * r.gravity));
        }
        // Depends on carried, so an unknown mass gives NaN even when the forces are known.
        r.forwardAccel = dragListed ? netForce.dot(r.forward) / r.carried : Double.NaN;

        // Steady sink: drag along the fall line per unit sink speed, used to
        // find the sink speed whose drag makes up the support deficit.
        double sink = -s.air().velocity().dot(down);
        double dragDown = drag.dot(down);
        // Drag is taken as linear in sink speed: 50 of downward drag at a sink of 2 gives 25 per
        // block/second, so support 0.8 on a weight of 1000 needs 200 / 25 = 8 of steady sink.
        if (r.support < 1.0 && sink > 0.3 && dragDown > 0) {
            double e = dragDown / sink;
            r.steadySink = (1.0 - r.support) * weight / e;
        }
    }

    /**
     * Slowest horizontal airspeed at which the lift group, scaling linearly
     * with airspeed, makes up what the rest of the support leaves short of
     * the weight.
     */
    static void holdSpeed(AerialSnapshot s, AirframeReadout r) {
        double liftShare = 0.0;
        for (AirframeReadout.Share share : r.shares) {
            if ("lift".equals(share.group())) liftShare += share.share();
        }
        double airspeed = s.air().velocity().horizontalLength();
        // Lift is taken as linear in horizontal airspeed: at 10 with a lift share of 0.4 and
        // support 0.9, the rest gives 0.5, so 10 * 0.5 / 0.4 = 12.5 holds the weight. No result is
        // set when the other support already carries it.
        if (liftShare > 0.005 && airspeed > 0.5 && Double.isFinite(r.support)) {
            double otherSupport = r.support - liftShare;
            if (otherSupport < 1.0) {
                r.minHoldSpeed = airspeed * (1.0 - otherSupport) / liftShare;
            }
        }
    }

    /**
     * Equilibrium-altitude estimates from the pressure model
     * pressure(y) = exp(-lapse * (y - seaLevel)).
     */
    static void ceiling(AerialSnapshot s, AirframeReadout r) {
        double p = s.air().pressure();
        double pAbove = s.air().pressureAbove();
        // A fed pressure is always used; the model value is only built when sea level and altitude
        // are both known, and the flag records that it is estimated.
        if (!Double.isFinite(p) && Double.isFinite(s.air().seaLevel())
                && Double.isFinite(r.altitude)) {
            p = clamp(Math.exp(-DEFAULT_LAPSE * (r.altitude - s.air().seaLevel())), 0.0, 1.5);
            r.pressureEstimated = true;
        }
        r.pressure = p;
        // Lapse comes from the pressure pair when it is usable; for an estimated pressure without
        // a pressureAbove this gives DEFAULT_LAPSE.
        r.lapse = lapseOf(p, pAbove);

        // Aerodynamic ceiling: where support scaled by the pressure decay
        // falls to one.
        if (Double.isFinite(r.support) && r.support > 0) {
            // Support 1.2 at altitude 100 with lapse 0.004 gives 100 + ln 1.2 / 0.004, about
            // 145.6; support below one puts the ceiling under the current altitude.
            r.ceilingY = equilibrium(r.altitude, r.support, r.lapse);
        }
        // Floating ceiling: every balloon's lift times the pressure it hangs
        // in, against the carried mass.
        if (Double.isFinite(r.carried) && r.carried > 0 && !s.balloons().isEmpty()) {
            double buoyant = 0.0;
            for (AerialSnapshot.Balloon b : s.balloons()) {
                // Each balloon's own pressure is preferred, then the craft's pressure, then 1.0,
                // so buoyancy is never dropped just for a missing reading.
                double bp = Double.isFinite(b.pressure()) ? b.pressure()
                        : (Double.isFinite(p) ? p : 1.0);
                if (Double.isFinite(b.lift())) buoyant += b.lift() * bp;
            }
            if (buoyant > 0) {
                // The buoyancy-to-mass ratio is treated like support, so the float height is where
                // that ratio decays to one.
                r.balloonFloatY = equilibrium(r.altitude, buoyant / r.carried, r.lapse);
            }
        }
    }

    /**
     * Lapse rate per block from a pressure and the pressure 16 blocks
     * higher, or {@link #DEFAULT_LAPSE} when the pair is unusable.
     */
    public static double lapseOf(double pressure, double pressureAbove) {
        if (Double.isFinite(pressure) && Double.isFinite(pressureAbove)
                && pressure > 0.0 && pressureAbove > 0.0 && pressure > pressureAbove) {
            // Pressures of 1.0 and 0.94 give ln(1.0638) / 16, about 0.00387 per block; equal or
            // rising pressure falls back to the default.
            return Math.log(pressure / pressureAbove) / 16.0;
        }
        return DEFAULT_LAPSE;
    }

    /** Altitude at which a ratio decaying with the lapse rate falls to one; NaN when undefined. */
    public static double equilibrium(double altitude, double ratio, double lapse) {
        if (ratio > 0.0 && lapse > 0.0 && Double.isFinite(altitude)) {
            // Solves ratio * exp(-lapse * dy) = 1 for dy; ratio 1 gives the current altitude, and
            // a non-positive ratio or lapse gives NaN.
            return altitude + Math.log(ratio) / lapse;
        }
        return Double.NaN;
    }

    /** Pitch moment and the centre of upward force in body axes. */
    static void balance(AerialSnapshot s, AirframeReadout r) {
        V3 pos = s.body().position();
        V3 up = V3.UP;
        V3 weighted = V3.ZERO;
        double upSum = 0.0;
        V3 torque = V3.ZERO;
        boolean any = false;
        for (AerialSnapshot.Force f : s.forces()) {
            // Gravity is left out so the moment shows only what the other forces do about the body
            // position; forces without a finite application point cannot give an arm.
            if ("gravity".equals(f.group()) || !f.centre().isFinite()) continue;
            any = true;
            // Torque about the body position, r x F, summed over every non-gravity force including
            // drag.
            torque = torque.plus(f.centre().minus(pos).cross(f.force()));
            double du = f.force().dot(up);
            if (du > 0) {
                weighted = weighted.plus(f.centre().times(du));
                upSum += du;
            }
        }
        if (!any) return;
        // Projected on the world-space right axis, so it is the moment that pitches the nose.
        r.pitchMoment = torque.dot(r.right);
        if (upSum > 0) {
            V3 liftCentre = weighted.times(1.0 / upSum);
            // The centre is an upward-force-weighted mean in world space, moved into body axes so
            // balanceArm along the body nose is positive ahead of the origin.
            r.liftCentre = s.body().orientation().inverseRotate(liftCentre.minus(pos));
            r.balanceArm = r.liftCentre.dot(s.body().nose());
        }
    }

    /**
     * Per-engine state: airflow buildup, thrust, shares and warning flags,
     * plus the combined yaw torque, asymmetry, thrust angle and top speed.
     */
    static void propellers(AerialSnapshot s, AirframeReadout r) {
        List<AerialSnapshot.Propeller> props = s.propellers();
        if (props.isEmpty()) return;
        Quat q = s.body().orientation();
        V3 air = s.air().velocity();
        V3 nose = s.body().nose();
        V3 right = nose.cross(V3.UP);

        // Thrust is static thrust scaled by airflow buildup and pressure; a
        // fed per-engine scaling or pressure takes precedence.
        double total = 0.0;
        double[] thrusts = new double[props.size()];
        double[] buildups = new double[props.size()];
        double[] moving = new double[props.size()];
        V3 sum = V3.ZERO, torque = V3.ZERO;
        // The arm starts at 1 so an engine on the centreline cannot give a zero divisor in
        // asymmetry.
        double arm = 1.0;
        for (int i = 0; i < props.size(); i++) {
            AerialSnapshot.Propeller p = props.get(i);
            // Only the air-along-axis reading uses the rotated axis; the sums below stay in body
            // space with the raw direction and position.
            V3 axis = q.rotate(p.direction());
            moving[i] = air.dot(axis);
            // A fed per-engine scaling is clamped to [0, 1]; otherwise the airflow still unmet by
            // the moving air sets it.
            double buildup = Double.isFinite(p.airflowScaling())
                    ? clamp(p.airflowScaling(), 0.0, 1.0)
                    : airflowScaling(p.airflow(), moving[i]);
            double press = Double.isFinite(p.pressure()) ? p.pressure()
                    : (Double.isFinite(r.pressure) ? r.pressure : 1.0);
            // Inactive engines get zero buildup and thrust. For example, a buildup of 0.6 at
            // pressure 0.9 stores 0.54, and a static thrust of 100 then gives 54.
            buildups[i] = p.active() ? buildup * press : 0.0;
            thrusts[i] = Double.isFinite(p.staticThrust())
                    ? Math.abs(p.staticThrust()) * buildups[i] : 0.0;
            total += thrusts[i];
            // Body-space thrust vector and its yaw torque about the body origin, each engine
            // weighted by its thrust.
            sum = sum.plus(p.direction().times(thrusts[i]));
            torque = torque.plus(p.position().cross(p.direction().times(thrusts[i])));
            // The widest lateral offset of any engine sets the lever arm, whether or not it runs.
            arm = Math.max(arm, Math.abs(p.position().dot(right)));
        }
        for (int i = 0; i < props.size(); i++) {
            AerialSnapshot.Propeller p = props.get(i);
            // An engine spinning well below its active siblings on the same
            // thrust axis is flagged, without needing the configured shaft speed.
            double siblingRpm = siblingMedianRpm(props, p);
            // Siblings at 100 and 200 RPM give a median of 150, so an active engine below 127.5 is
            // flagged; no median means no flag.
            boolean runaway = p.active() && siblingRpm > 0.0
                    && Double.isFinite(p.rpm()) && p.rpm() < siblingRpm * LAG_RATIO;
            boolean stressed = Double.isFinite(p.shaftStress()) && p.shaftStress() >= OVERLOADED;
            // Compares the pressure-scaled buildup, so thin air alone can mark an engine
            // strangled.
            boolean strangled = p.active() && p.staticThrust() > 0
                    && buildups[i] < SATURATED;
            r.props.add(new AirframeReadout.PropState(p, buildups[i], thrusts[i],
                    moving[i], total > 0 ? thrusts[i] / total : 0.0,
                    strangled, runaway, stressed));
        }
        // Negated so the sign follows the heading convention, where headings grow clockwise seen
        // from above.
        r.yawTorque = -torque.dot(V3.UP);
        AerialSnapshot.Silhouette sil = s.silhouette();
        if (!sil.isEmpty()) {
            // Half the silhouette height can widen the arm, so small offsets on a tall craft do
            // not overstate asymmetry.
            arm = Math.max(arm, 0.5 * sil.topRows() * sil.cell());
        }
        // Yaw torque over the largest torque the total thrust could give at the arm, clamped to
        // [0, 1]; zero when nothing thrusts.
        r.asymmetry = total > 0
                ? clamp(Math.abs(r.yawTorque) / (total * arm), 0.0, 1.0)
                : 0.0;
        if (sum.length() > 1e-6) {
            // Angle of the combined thrust off the nose, positive toward the right; it stays unset
            // when the thrust vector is near zero.
            r.thrustAngle = Math.toDegrees(Math.atan2(sum.dot(right), sum.dot(nose)));
        }
        if (Double.isFinite(r.weight) && r.weight > 0) {
            r.thrustToWeight = total / r.weight;
        }
        r.topSpeed = topSpeed(s, r);
        // Lowest nose-ward airflow among forward-facing active engines: the
        // airspeed at which they stop producing thrust.
        double propTopOut = Double.POSITIVE_INFINITY;
        for (AerialSnapshot.Propeller p : props) {
            if (p.active() && p.direction().dot(nose) > 0.5 && p.airflow() > 0) {
                // An engine facing the nose at a factor of 0.8 with airflow 20 tops out at 20 /
                // 0.8 = 25; engines mostly off the nose axis are ignored.
                propTopOut = Math.min(propTopOut, p.airflow() / p.direction().dot(nose));
            }
        }
        r.propTopOut = Double.isInfinite(propTopOut) ? Double.NaN : propTopOut;
    }

    /** Fraction of an engine's airflow not already met by the moving air, clamped to [0, 1]. */
    public static double airflowScaling(double airflow, double movingAir) {
        // A zero, negative or NaN airflow fails this test and gives no thrust at all.
        if (!(airflow > 0.001)) return 0.0;
        // Airflow 20 with 5 already moving gives 0.75; 20 or more moving gives 0, and air coming
        // against the engine clamps to 1.
        return clamp((airflow - movingAir) / airflow, 0.0, 1.0);
    }

    /**
     * Median shaft RPM across active propellers oriented with the same thrust
     * axis, or zero when fewer than two such propellers exist.
     */
    private static double siblingMedianRpm(List<AerialSnapshot.Propeller> props,
                                           AerialSnapshot.Propeller p) {
        V3 axis = p.direction().normalized();
        // The engine under test is itself included when it qualifies, so its own RPM pulls the
        // median; axes within about 25 degrees count as the same.
        double[] rpms = props.stream()
                .filter(o -> o.active() && Double.isFinite(o.rpm()) && o.rpm() > 0.0
                        && o.direction().normalized().dot(axis) > 0.9)
                .mapToDouble(AerialSnapshot.Propeller::rpm).sorted().toArray();
        if (rpms.length < 2) return 0.0;
        int mid = rpms.length / 2;
        // With an even count the two middle values are averaged, matching median below.
        return rpms.length % 2 == 1 ? rpms[mid] : (rpms[mid - 1] + rpms[mid]) * 0.5;
    }

    /**
     * Level top speed along the nose: the speed at which forward thrust
     * meets drag, assuming drag grows linearly with speed from its current
     * measured value, bisected over [0, 200]. NaN when no drag is listed,
     * the forward airspeed is below 1, or drag does not oppose motion; zero
     * when the engines give no forward thrust at rest.
     */
    static double topSpeed(AerialSnapshot s, AirframeReadout r) {
        V3 nose = s.body().nose();
        V3 fwdH = r.forward.horizontal().normalized();
        V3 drag = V3.ZERO;
        boolean known = false;
        for (AerialSnapshot.Force f : s.forces()) {
            if ("drag".equals(f.group())) {
                drag = drag.plus(f.force());
                known = true;
            }
        }
        // Only drag opposing the level nose counts, and the current forward airspeed gives the
        // linear drag coefficient.
        double dragH = -drag.horizontal().dot(fwdH);
        double airspeedH = s.air().velocity().horizontal().dot(fwdH);
        if (!known || !(airspeedH >= 1) || !(dragH > 0)) return Double.NaN;
        // For example, 30 of drag at an airspeed of 10 gives 3 per block/second, so drag at speed
        // v is 3v.
        double need = dragH / airspeedH;
        double lo = 0, hi = 200;
        double pressure = Double.isFinite(r.pressure) ? r.pressure : 1.0;
        // If the engines give nothing at rest they give nothing faster either, since
        // airflowScaling only falls with speed.
        if (forwardThrustAt(s, nose, lo, pressure) <= 0) return 0.0;
        // Sixty halvings of 200 leave an interval far below any readable speed; if thrust still
        // beats drag at 200, the result converges to 200.
        for (int i = 0; i < 60; i++) {
            double v = (lo + hi) * 0.5;
            double thrust = forwardThrustAt(s, nose, v, pressure);
            if (thrust > need * v) lo = v; else hi = v;
        }
        return (lo + hi) * 0.5;
    }

    /**
     * Forward thrust of the active, forward-facing engines at the given
     * speed along the nose: each engine's static thrust scaled by pressure,
     * by its airflow buildup against the air moving along its axis at that
     * speed, and by how far it faces forward.
     */
    static double forwardThrustAt(AerialSnapshot s, V3 nose, double speed,
                                  double pressure) {
        double thrust = 0.0;
        for (AerialSnapshot.Propeller p : s.propellers()) {
            // The engine's forward factor both scales the air reaching it and resolves its thrust
            // onto the nose.
            double forward = p.direction().dot(nose);
            if (!p.active() || forward <= 0 || !Double.isFinite(p.staticThrust())) {
                continue;
            }
            double press = Double.isFinite(p.pressure()) ? p.pressure() : pressure;
            // Uses the engine's own pressure when fed, else the pressure passed in, so topSpeed
            // and propellers agree on the air density.
            thrust += Math.abs(p.staticThrust()) * press
                    * airflowScaling(p.airflow(), speed * forward) * forward;
        }
        return thrust;
    }

    /** Balloon fill, lift share, fill time, and stall diagnosis. */
    static void balloons(AerialSnapshot s, AirframeReadout r) {
        for (AerialSnapshot.Balloon b : s.balloons()) {
            // A zero or negative target gives NaN fill, so such a balloon counts neither as
            // inflating nor as stalled.
            double fill = b.target() > 0 ? b.filled() / b.target() : Double.NaN;
            // Lift is scaled by the pressure the balloon hangs in.
            double pressure = Double.isFinite(b.pressure()) ? b.pressure()
                    : (Double.isFinite(r.pressure) ? r.pressure : 1.0);
            // Lift at pressure as a fraction of carried mass; summed over balloons it is the
            // buoyancy ceiling uses.
            double share = Double.isFinite(r.carried) && r.carried > 0
                    ? b.lift() * pressure / r.carried : Double.NaN;
            boolean inflating = Double.isFinite(fill) && fill < 0.95;
            // Fill is complete from 0.95; below that, 30 of 40 filled at 2 per second gives (40 -
            // 30) / 2 = 5 seconds.
            double eta = inflating && b.fillRate() > 0.001
                    ? (b.target() - b.filled()) / b.fillRate() : Double.NaN;
            // A missing or near-zero fill rate while still under 0.95 is a stall.
            boolean stalled = inflating && !(b.fillRate() > 0.001);
            // A stalled fill with no gas output means the gas source itself
            // is out; only a fed reading can claim it.
            boolean out = stalled && Double.isFinite(b.gasOutput())
                    && b.gasOutput() <= 0.001;
            r.balloons.add(new AirframeReadout.BalloonState(b, fill, share, eta, stalled, out));
        }
    }

    /** Fuel endurance and the range that length of flight buys at current speed. */
    static void endurance(AerialSnapshot s, AirframeReadout r) {
        // No engines means no fuel reading, so both fields stay unset.
        if (s.engine().count() <= 0) return;
        r.enduranceSeconds = s.engine().fuelSeconds();
        if (Double.isFinite(r.enduranceSeconds)) {
            // Straight-line range at the present ground speed; zero when hovering.
            r.rangeMetres = r.enduranceSeconds * r.groundSpeed;
        }
    }

    /**
     * Target guidance: horizontal distance, bearing and the bearing relative to the heading,
     * closing speed, arrival time and height difference to the fed target, skipped when no target
     * or no finite position is fed.
     */
    static void nav(AerialSnapshot s, AirframeReadout r) {
        AerialSnapshot.Target t = s.target();
        if (t == null || !t.position().isFinite()) return;
        V3 to = t.position().minus(s.body().position());
        double dist = to.horizontalLength();
        // At the target itself the bearing falls back to the heading, so the relative bearing
        // reads zero.
        double bearing = dist > 0.01 ? headingOf(to) : r.heading;
        double closing = dist > 0.01
                ? s.body().velocity().horizontal().dot(to.horizontal().normalized()) : 0.0;
        // Closing is the horizontal velocity toward the target; under 0.2 the time is NaN rather
        // than huge or negative.
        double eta = closing > 0.2 ? dist / closing : Double.NaN;
        r.nav = new AirframeReadout.NavState(t.label(), dist, bearing,
                wrap180(bearing - r.heading), closing, eta, to.y());
    }

    /**
     * Route navigation: cross-track distance to the active leg's line, the
     * fraction of the whole route covered (measured along the legs up to the
     * craft's projection on the active leg), distance and time to the active
     * waypoint, and per-corner turn planning.
     */
    static void route(AerialSnapshot s, AirframeReadout r) {
        List<AerialSnapshot.Waypoint> points = s.route().points();
        if (points.isEmpty()) return;
        V3 pos = s.body().position();
        int active = s.route().active();
        // The active index reads the list directly, so it must lie within [0, points.size()).
        V3 to = points.get(active).position();
        // The first waypoint has no previous one, so the leg starts at the craft and its
        // cross-track reads zero.
        V3 from = active > 0 ? points.get(active - 1).position() : pos;
        double cross = crossTrack(from, to, pos);

        int n = points.size();
        double[] acc = new double[n];
        double total = 0;
        // acc[i] is the horizontal route length from the first point to point i, with acc[0] left
        // at zero.
        for (int i = 1; i < n; i++) {
            total += points.get(i).position().minus(points.get(i - 1).position()).horizontalLength();
            acc[i] = total;
        }
        double fraction;
        if (active == 0 || total <= 0) {
            fraction = 0;
        } else {
            // Progress is measured by the craft's projection on the active
            // leg, not by the nearest point of the whole route.
            V3 leg = to.minus(from).horizontal();
            double len = leg.length();
            double along = len > 0
                    ? clamp(pos.minus(from).horizontal().dot(leg) / len, 0.0, len)
                    : 0.0;
            // With legs of 100, 50 and 50 (total 200), active 2 and 30 covered along the active
            // leg, the fraction is (100 + 30) / 200 = 0.65.
            fraction = clamp((acc[active - 1] + along) / total, 0.0, 1.0);
        }
        double distance = to.minus(pos).horizontalLength();
        // Time to the active waypoint uses ground speed, not closing speed, so it assumes flight
        // straight at it.
        double eta = r.groundSpeed > 0.3 ? distance / r.groundSpeed : Double.NaN;
        r.route = new AirframeReadout.RouteState(s.route().name(), active, n,
                cross, fraction, distance, eta, corners(s, r, points));
    }

    /**
     * Signed horizontal distance from the {@code from -> to} line: positive
     * right of the track direction.
     */
    public static double crossTrack(V3 from, V3 to, V3 pos) {
        V3 leg = to.minus(from).horizontal();
        double len = leg.length();
        // A degenerate leg has no direction, so the distance is reported as zero.
        if (len < 1e-6) return 0.0;
        leg = leg.times(1.0 / len);
        // For a leg heading north, right is (1,0,0), east; a craft at (3, y, -5) against a leg
        // from the origin reads 3.
        V3 right = new V3(-leg.z(), 0.0, leg.x());
        return pos.minus(from).horizontal().dot(right);
    }

    /**
     * Per-corner turn planning. Each bend of at least
     * {@link #MIN_CORNER_DEGREES} gets the tangent ratio tan(angle / 2). The
     * turn radius the corner allows is the shorter of its pro-rata shares of
     * the two adjoining legs plus a {@link #ROUTE_TOLERANCE} allowance,
     * divided by that ratio; it is compared with the envelope's turn radius
     * at the planned or current speed, and when that does not fit, the
     * fastest speed whose turn does fit is reported.
     */
    static List<AirframeReadout.Corner> corners(AerialSnapshot s, AirframeReadout r,
                                                List<AerialSnapshot.Waypoint> points) {
        List<AirframeReadout.Corner> out = new ArrayList<>();
        AerialSnapshot.Envelope env = s.envelope();
        int n = points.size();
        // tangent[0] and tangent[n-1] stay zero, so the first and last legs are not split with a
        // phantom corner.
        double[] tangent = new double[n];
        double[] leg = new double[n];
        for (int i = 1; i < n; i++) {
            leg[i] = points.get(i).position().minus(points.get(i - 1).position()).horizontalLength();
        }
        for (int i = 1; i + 1 < n; i++) {
            // Legs shorter than half a block give no usable direction and would divide by almost
            // zero below.
            if (leg[i] < 0.5 || leg[i + 1] < 0.5) continue;
            V3 inDir = points.get(i).position().minus(points.get(i - 1).position()).horizontal();
            V3 outDir = points.get(i + 1).position().minus(points.get(i).position()).horizontal();
            // The angle between the incoming and outgoing leg directions, clamped so rounding
            // cannot push acos out of range; straight on is 0.
            double angle = Math.toDegrees(Math.acos(clamp(inDir.dot(outDir) / (leg[i] * leg[i + 1]), -1.0, 1.0)));
            if (!(angle >= MIN_CORNER_DEGREES)) continue;
            tangent[i] = Math.tan(Math.toRadians(angle) * 0.5);
        }
        for (int i = 1; i + 1 < n; i++) {
            if (tangent[i] <= 0) continue;
            // The turn angle is recovered from the tangent, so it equals the bend angle measured
            // above.
            double turn = 2 * Math.toDegrees(Math.atan(tangent[i]));
            double fillet = tangent[i];
            // Each leg is split between its two corners in proportion to their tangents, and the
            // corner keeps the shorter of its two portions.
            double arrivalFillet = Math.min(
                    leg[i] * fillet / (tangent[i - 1] + tangent[i]),
                    leg[i + 1] * fillet / (tangent[i] + tangent[i + 1]));
            // Sharper turns need less extra room; the sine stops at 90 degrees so a hairpin is not
            // given an ever smaller allowance.
            double stabilise = ROUTE_TOLERANCE
                    / Math.sin(Math.toRadians(Math.min(turn, 90.0)));
            // A 90-degree corner (tangent 1) with legs of 100 and 60 and straight neighbours gives
            // min(100, 60) = 60, plus 3, so 63 of allowed radius.
            double approach = (arrivalFillet + stabilise) / fillet;
            // The waypoint's planned speed wins; otherwise the current
            // ground speed when moving.
            double speed = points.get(i).speed();
            if (!Double.isFinite(speed) || speed <= 0) {
                speed = r.groundSpeed > 0.5 ? r.groundSpeed : Double.NaN;
            }
            double radius = Double.isFinite(speed) ? turnRadiusAt(env, speed) : Double.NaN;
            // An unknown speed or radius counts as fitting, so no slower speed is suggested
            // without data.
            boolean holds = !Double.isFinite(radius) || radius <= approach;
            // When the turn does not fit, report the fastest speed that does.
            double suggestedSpeed = holds ? Double.NaN : fastestTurning(env, approach);
            out.add(new AirframeReadout.Corner(i, turn, speed, approach, radius, holds, suggestedSpeed));
        }
        return out;
    }

    /** Traffic ladder and time-to-closest-approach conflict screening. */
    static void traffic(AerialSnapshot s, AirframeReadout r) {
        V3 pos = s.body().position();
        V3 vel = s.body().velocity();
        double myRadius = ownRadius(s);
        for (AerialSnapshot.Traffic t : s.traffic()) {
            if (!t.position().isFinite()) continue;
            // Skip our own ship.
            if (t.id() != null && t.id().equals(s.shipId())) continue;
            V3 rel = t.position().minus(pos);
            V3 relVel = t.velocity().minus(vel);
            double distance = rel.length();
            // Positive when the range shrinks: the relative velocity projected on the line toward
            // us.
            double closing = distance > 1e-6 ? -rel.dot(relVel) / distance : 0.0;
            double speed2 = relVel.dot(relVel);
            // Contact 100 away closing at 10 gives a tcpa of 10 and a cpa of 0; a separating
            // contact is clamped to tcpa 0, so its cpa is the current distance.
            double tcpa = speed2 > 1e-4 ? Math.max(0.0, -rel.dot(relVel) / speed2) : 0.0;
            double cpa = rel.plus(relVel.times(tcpa)).length();
            // Traffic without a finite radius is given the same 8 blocks used for our own craft
            // without a silhouette.
            double theirRadius = Double.isFinite(t.radius()) ? Math.max(0.0, t.radius()) : 8.0;
            // All three must hold: closing fast enough, meeting within 30 seconds, and passing
            // within both radii plus the margin.
            boolean conflict = closing > CPA_CLOSING && tcpa <= CPA_HORIZON
                    && cpa < theirRadius + myRadius + CPA_MARGIN;
            r.traffic.add(new AirframeReadout.TrafficState(t, distance, rel.y(),
                    headingOf(rel), closing, tcpa, cpa, conflict));
        }
        // Nearest contact first, whether or not it conflicts.
        r.traffic.sort((a, b) -> Double.compare(a.distance(), b.distance()));
    }

    /** Bounding radius of our own silhouette, for separation margins. */
    static double ownRadius(AerialSnapshot s) {
        AerialSnapshot.Silhouette sil = s.silhouette();
        if (sil.isEmpty()) return 8.0;
        double height = sil.topRows() * sil.cell();
        // Half the diagonal of length by height: length 30 with 8 rows of cell size 1 gives 0.5 *
        // hypot(30, 8), about 15.5.
        return 0.5 * Math.hypot(sil.length(), height);
    }

    /** Docking guidance against the docking partner's offset. */
    static void dock(AerialSnapshot s, AirframeReadout r) {
        AerialSnapshot.Docking d = s.docking();
        if (d == null || !d.offset().isFinite()) return;
        V3 nose = s.body().nose();
        // The offset is resolved on the unrotated body nose and its right axis, with y taken
        // straight from the offset.
        V3 right = nose.cross(V3.UP);
        double distance = d.offset().length();
        // Closing is positive while the partner offset shrinks; under 0.05 the time is NaN.
        double closing = distance > 1e-6 ? -d.offset().dot(d.relative()) / distance : 0.0;
        double eta = closing > 0.05 ? distance / closing : Double.NaN;
        // The order of the distance parts is along the nose, to the right, then vertical, after
        // the total distance.
        r.dock = new AirframeReadout.DockState(d.partner(), d.connected(), distance,
                d.offset().dot(nose), d.offset().dot(right), d.offset().y(), closing, eta);
    }

    /**
     * Forward path at the current turn and climb rates with its terrain
     * clearance, and the ground profile along the track.
     */
    static void predict(AerialSnapshot s, AirframeReadout r) {
        V3 pos = s.body().position();

        // Forward arc at the current turn rate and vertical speed.
        double yaw = Math.toRadians(r.turnRate);
        // The arc starts from the track, not the heading, so drift is carried forward.
        double heading = Math.toRadians(r.track);
        double px = pos.x(), py = pos.y(), pz = pos.z();
        r.predicted.add(pos);
        // Ten seconds in half-second steps gives 20 steps and 21 points, the start included.
        int steps = (int) Math.round(PREDICT_SECONDS / PREDICT_STEP);
        double minClearance = Double.POSITIVE_INFINITY, tMinClear = Double.NaN, tTouch = Double.NaN;
        AerialSnapshot.Terrain tr = s.terrain();
        double keelDrop = r.keelDrop;
        // While the helm is flying to a known altitude, the predicted
        // altitude levels off there.
        AerialSnapshot.Helm helm = s.helm();
        // A level-off target is used only when the helm state is known, it is flying, it is not
        // short of lift and the altitude is finite; otherwise the climb continues unchecked.
        double commandedY = helm.known() && helm.flying()
                && !helm.liftShort() && Double.isFinite(helm.flownAltitude())
                ? helm.flownAltitude() : Double.NaN;
        for (int i = 1; i <= steps; i++) {
            // Moving along the mid-step heading follows the arc more closely than the
            // start-of-step heading would.
            double midHeading = heading + yaw * PREDICT_STEP * 0.5;
            heading += yaw * PREDICT_STEP;
            px += r.groundSpeed * Math.sin(midHeading) * PREDICT_STEP;
            // North is -Z, so the cosine term is subtracted, matching headingOf.
            pz -= r.groundSpeed * Math.cos(midHeading) * PREDICT_STEP;
            // From 95 at 4 per second toward 100 the steps give 97 and 99, then the step to 101
            // crosses and is held at 100 for the rest of the arc.
            double pyNext = py + r.verticalSpeed * PREDICT_STEP;
            // Stop at the commanded altitude once a step reaches or crosses
            // it, and stay there.
            py = Double.isFinite(commandedY) && (py - commandedY) * (pyNext - commandedY) <= 0
                    && Math.abs(r.verticalSpeed) > 1e-9
                    ? commandedY
                    : Double.isFinite(commandedY) && Math.abs(py - commandedY) < 1e-9
                            ? commandedY : pyNext;
            V3 predicted = new V3(px, py, pz);
            r.predicted.add(predicted);
            double g = tr.heightAt(px, pz);
            if (Double.isFinite(g)) {
                // Clearance is measured from the keel, as in height; steps over unknown terrain
                // are skipped entirely.
                double clearance = py - keelDrop - g;
                if (clearance < minClearance) {
                    minClearance = clearance;
                    tMinClear = i * PREDICT_STEP;
                }
                // Only the first touching step is kept, so later steps do not move the touchdown
                // time.
                if (clearance <= 0.0 && Double.isNaN(tTouch)) {
                    tTouch = i * PREDICT_STEP;
                }
            }
        }

        // Ground profile sampled along the track.
        int n = (int) Math.round(PROFILE_LENGTH / PROFILE_STEP) + 1;
        // 320 / 8 + 1 = 41 samples, from the craft's position out to 320 blocks along the track.
        r.profile = new double[n];
        double th = Math.toRadians(r.track);
        double peakY = Double.NEGATIVE_INFINITY;
        int peakCol = -1, lastFinite = -1;
        for (int j = 0; j < n; j++) {
            double d = j * PROFILE_STEP;
            // The profile runs straight along the track and ignores the turn used by the arc
            // above.
            double h = tr.heightAt(pos.x() + Math.sin(th) * d, pos.z() - Math.cos(th) * d);
            r.profile[j] = h;
            if (Double.isFinite(h)) {
                lastFinite = j;
                // Strict >: the first sample of a plateau is the peak.
                if (h > peakY) {
                    peakY = h;
                    peakCol = j;
                }
            }
        }
        double peakDistance = Double.NaN, ceilingClearance = Double.NaN;
        if (peakCol >= 0) {
            peakDistance = peakCol * PROFILE_STEP;
            // Clearance over the peak at the current vertical speed.
            double dtPeak = r.groundSpeed > 0.3 ? peakDistance / r.groundSpeed : 0.0;
            // The altitude at the peak assumes the current vertical speed holds; when nearly
            // stationary the peak is taken as reached at once.
            ceilingClearance = pos.y() + r.verticalSpeed * dtPeak - keelDrop - peakY;
        }
        // Ground still rising at the last known sample, which is also the
        // peak: the real peak may lie beyond what was sampled.
        boolean rising = peakCol == lastFinite && lastFinite > 0 && lastFinite < n - 1
                && Double.isFinite(r.profile[lastFinite - 1])
                && r.profile[lastFinite] > r.profile[lastFinite - 1];
        // An arc with no known terrain reports NaN clearance instead of infinity.
        r.terrain = new AirframeReadout.TerrainCheck(
                Double.isInfinite(minClearance) ? Double.NaN : minClearance,
                tMinClear, tTouch, peakDistance, ceilingClearance,
                lastFinite >= 0 ? lastFinite * PROFILE_STEP : Double.NaN, rising);
    }

    /**
     * Turn radius at the current ground speed and the stopping distance under the envelope's
     * maximum deceleration.
     */
    static void envelope(AerialSnapshot s, AirframeReadout r) {
        AerialSnapshot.Envelope env = s.envelope();
        r.turnRadiusAtSpeed = turnRadiusAt(env, r.groundSpeed);
        if (Double.isFinite(env.maxDecel()) && env.maxDecel() > 0.05) {
            // v^2 / (2a): 20 blocks/second at a deceleration of 4 stops in 400 / 8 = 50 blocks; a
            // deceleration of 0.05 or less leaves it unset.
            r.stopDistance = r.groundSpeed * r.groundSpeed / (2.0 * env.maxDecel());
        }
    }

    /**
     * Largest of the four autopilot authority readings, ignoring non-finite ones; NaN when none is
     * finite.
     */
    static void autopilot(AerialSnapshot s, AirframeReadout r) {
        AerialSnapshot.Autopilot autopilot = s.autopilot();
        double max = Double.NaN;
        for (double value : new double[] {autopilot.authThrottle(), autopilot.authYaw(),
                autopilot.authPitch(), autopilot.authLift()}) {
            if (Double.isFinite(value)) {
                // The first finite value seeds the maximum so a NaN start cannot poison Math.max.
                max = Double.isNaN(max) ? value : Math.max(max, value);
            }
        }
        r.maxAuthority = max;
    }

    /**
     * The envelope's {@linkplain AerialSnapshot.Envelope#turnRadius turn-radius}
     * profile read at {@code speed}, linearly interpolated between
     * bucket centres (bucket i is centred at (i + 0.5) * width) and
     * falling back to the first bucket at or above the lower one that has
     * data when a bracket is empty. NaN when nothing is found or the speed
     * is unreadable.
     */
    public static double turnRadiusAt(AerialSnapshot.Envelope env, double speed) {
        // Negative, infinite or NaN speeds have no bucket.
        if (!Double.isFinite(speed) || speed < 0) return Double.NaN;
        float[] buckets = env.turnRadius();
        // With width 10, speed 22 gives position 1.7, so buckets 1 and 2 are blended at 0.7; speed
        // 3 gives -0.2 and lower -1, which is off the array and uses the fallback.
        double position = speed / env.bucketWidth() - 0.5;
        int lower = (int) Math.floor(position);
        double below = bucket(buckets, lower);
        double above = bucket(buckets, lower + 1);
        if (Double.isFinite(below) && Double.isFinite(above)) {
            return below + (above - below) * clamp(position - lower, 0.0, 1.0);
        }
        // Scans upward from the lower bracket, so the fallback never reports a slower bucket's
        // radius.
        for (int i = Math.max(0, lower); i < buckets.length; i++) {
            if (Double.isFinite(buckets[i])) return buckets[i];
        }
        return Double.NaN;
    }

    /**
     * Centre speed of the highest bucket whose turn radius fits inside
     * {@code radius}, or NaN when no bucket does. Scanning upward and
     * keeping the last fit reports the fastest speed that clears the corner.
     */
    public static double fastestTurning(AerialSnapshot.Envelope env, double radius) {
        float[] buckets = env.turnRadius();
        double best = Double.NaN;
        for (int i = 0; i < buckets.length; i++) {
            // With width 10, radii [20, 35, 60] and an allowed radius of 40, buckets 0 and 1 fit
            // and the result is 1.5 * 10 = 15.
            if (Double.isFinite(buckets[i]) && buckets[i] <= radius) {
                best = (i + 0.5) * env.bucketWidth();
            }
        }
        return best;
    }

    /**
     * Out-of-range indices read as NaN, so the interpolation can treat missing edges like empty
     * buckets.
     */
    private static double bucket(float[] buckets, int i) {
        return i < 0 || i >= buckets.length ? Double.NaN : buckets[i];
    }

    /**
     * Clockwise from north: (0,0,-1) gives 0 and (1,0,0) gives 90; the vertical part is ignored.
     */
    public static double headingOf(V3 v) {
        return wrap360(Math.toDegrees(Math.atan2(v.x(), -v.z())));
    }

    public static double wrap360(double heading) {
        // Java's % keeps the sign of the dividend, so -30 gives -30 and is shifted to 330.
        double h = heading % 360;
        return h < 0 ? h + 360 : h;
    }

    public static double wrap180(double heading) {
        // Maps into [-180, 180): 190 becomes wrap360(370) - 180 = -170.
        return wrap360(heading + 180) - 180;
    }

    public static double clamp(double v, double lo, double hi) {
        // NaN fails both comparisons and comes back unchanged, which is why callers check isFinite
        // themselves.
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Non-finite values are dropped first; an empty or all-NaN input gives NaN, and an even count
     * averages the middle pair.
     */
    public static double median(double[] values) {
        double[] sorted = Arrays.stream(values)
                .filter(Double::isFinite).sorted().toArray();
        if (sorted.length == 0) return Double.NaN;
        int mid = sorted.length / 2;
        return sorted.length % 2 == 1 ? sorted[mid] : (sorted[mid - 1] + sorted[mid]) * 0.5;
    }
}
