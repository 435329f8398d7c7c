/*
 * Computes each wheel's articulation angle and drive from a steer and throttle demand. solve first
 * maps every wheel to its axle's role and drive flag, then hands off to the skid or crab solve, or
 * for Ackermann finds the pivot line. It then bisects for the sharpest curvature that keeps every
 * steered wheel within the lock, scales that by steer, and derives each wheel's heading and
 * relative speed about the resulting turn centre. turnCentre repeats the role and curvature steps
 * to expose that centre, and signalSteps turns an angle into a 0..15 count. Everything is static
 * and holds no state.
 */
package com.alsator.vccmk4.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Ground steering for a wheeled chassis: Ackermann geometry plus two presets.
 *
 * <ul>
 *   <li>{@link SteerPreset#SKID} - every wheel's angle is 0, and each wheel's
 *       drive is throttle plus or minus steer by its side.</li>
 *   <li>{@link SteerPreset#CRAB} - all steered axles deflect together by
 *       {@code steer * lock}, wheels driven equally.</li>
 *   <li>Otherwise Ackermann - every steered wheel points along its circle about
 *       one turn centre, and each wheel's drive scales with its distance from that
 *       centre, normalised so the fastest wheel runs at the throttle.</li>
 * </ul>
 */
public final class GroundSteer {

    /** Largest articulation the solve will command, degrees. */
    public static final double MOUNT_LOCK_DEG = 30.0;

    /** Degrees per signal step - see {@link #signalSteps}. */
    public static final double STEP_DEG = 2.0;

    /** One wheel's articulation angle, its drive, and whether it is commanded at all. */
    public record Command(double angleDeg, double drive, boolean commanded) {}

    private GroundSteer() {}

    /**
     * Solve articulation and drive for each wheel.
     *
     * @param wheels wheel layout in the chassis' own frame
     * @param axles  axle grouping over those wheels
     * @param roles  per-axle {@link AxleRole}, indexed by axle
     * @param driven per-axle drive flag, indexed by axle
     * @param preset ACKERMANN / CRAB / SKID
     * @param steer  -1 .. 1
     * @param throttle -1 (full reverse) .. 1 (full forward)
     * @param lockMax commanded articulation ceiling, deg, brought inside
     *                {@link #MOUNT_LOCK_DEG}
     * @return one {@link Command} per wheel, in {@code wheels} order; empty when
     *         there are no wheels
     */
    public static List<Command> solve(List<AxleLayout.WheelSpec> wheels,
                                      List<AxleLayout.Axle> axles,
                                      AxleRole[] roles,
                                      boolean[] driven,
                                      SteerPreset preset,
                                      double steer,
                                      double throttle,
                                      double lockMax) {
        List<Command> out = new ArrayList<>(wheels.size());
        if (wheels.isEmpty()) return out;

        double s = clamp(steer, -1, 1);
        double thr = clamp(throttle, -1, 1);
        // A lockMax of 45 becomes 30 and a negative one becomes 0, which straightens every steered
        // wheel.
        double lock = clamp(lockMax, 0, MOUNT_LOCK_DEG);

        // Resolve each wheel's role via the axle grouping. A wheel with no
        // covering axle is fixed.
        int[] axleIdx = AxleLayout.axleOf(wheels.size(), axles);
        AxleRole[] wheelRole = new AxleRole[wheels.size()];
        // A wheel with no covering axle or no drive flag is driven.
        boolean[] wheelDriven = new boolean[wheels.size()];
        for (int i = 0; i < wheels.size(); i++) {
            int a = axleIdx[i];
            // An out-of-range axle index, a missing roles array or a null entry also falls back to
            // FIXED.
            wheelRole[i] = a >= 0 && roles != null && a < roles.length && roles[a] != null
                    ? roles[a] : AxleRole.FIXED;
            wheelDriven[i] = a < 0 || driven == null || a >= driven.length || driven[a];
        }

        // SKID never uses the lock; CRAB uses it directly as the deflection limit.
        if (preset == SteerPreset.SKID) {
            out.addAll(solveSkid(wheels, wheelRole, wheelDriven, s, thr));
            return out;
        }
        if (preset == SteerPreset.CRAB) {
            out.addAll(solveCrab(wheels, wheelRole, wheelDriven, s, thr, lock));
            return out;
        }

        // --- ACKERMANN: one turn centre for every wheel ------------------------
        // The turn centre lies abreast of the pivot - see pivot().
        double pivotLong = pivot(axles, roles);

        // The sharpest curvature that keeps every steered wheel within lock;
        // steer commands a fraction of it.
        boolean steeringExists = false;
        for (AxleRole role : wheelRole) steeringExists |= role == AxleRole.STEER;
        // With nothing steering or no lock, the curvature stays 0, so every heading is 0 and every
        // speed factor is 1.
        double kMax = steeringExists && lock > 1e-9
                ? maxCurvature(wheels, wheelRole, pivotLong, lock)
                : 0;
        // The curvature's sign follows the steer, which sets the side of the turn centre.
        double curvature = s * kMax;

        // Each wheel's drive scales with its distance from the turn centre,
        // normalised so the fastest wheel runs at the throttle.
        double[] speedFactor = new double[wheels.size()];
        double maxFactor = 0;
        // Every wheel gets a factor, driven or not, so a non-driven outer wheel can still set
        // maxFactor.
        for (int i = 0; i < wheels.size(); i++) {
            speedFactor[i] = speedFactor(wheels.get(i), curvature, pivotLong);
            maxFactor = Math.max(maxFactor, speedFactor[i]);
        }
        // Degenerate set falls back to 1 so the throttle still means something.
        if (maxFactor < 1e-9) maxFactor = 1;

        for (int i = 0; i < wheels.size(); i++) {
            // Only STEER wheels follow the turn circle; every other role points straight ahead.
            double heading = wheelRole[i] == AxleRole.STEER
                    ? headingDeg(wheels.get(i), curvature, pivotLong)
                    : 0;
            // Whatever the geometry yields, each commanded angle stays within plus or minus the
            // lock.
            double angle = clamp(heading, -lock, lock);
            // FREE wheels still receive an angle and drive but are flagged as not commanded.
            boolean commanded = wheelRole[i] != AxleRole.FREE;
            // Factors of 1.2 and 0.8 at throttle 0.5 give drives of 0.5 and about 0.333.
            double d = wheelDriven[i] ? thr * speedFactor[i] / maxFactor : 0;
            out.add(new Command(angle, d, commanded));
        }
        return out;
    }

    private static List<Command> solveCrab(List<AxleLayout.WheelSpec> wheels,
                                           AxleRole[] wheelRole,
                                           boolean[] driven,
                                           double s,
                                           double thr,
                                           double lock) {
        // All steered axles deflect together; all wheels driven equal.
        List<Command> out = new ArrayList<>(wheels.size());
        for (int i = 0; i < wheels.size(); i++) {
            // A lock of 20 with steer -0.5 sets every steered wheel to -10 degrees. The lock
            // arrives already clamped by solve.
            double a = wheelRole[i] == AxleRole.STEER ? s * lock : 0;
            boolean commanded = wheelRole[i] != AxleRole.FREE;
            out.add(new Command(a, driven[i] ? thr : 0, commanded));
        }
        return out;
    }

    /**
     * The Ackermann turn centre as {signed radius, pivot longitudinal}. Null for
     * SKID and CRAB, with no wheels, when nothing steers, with no lock, or when
     * the steer is straight.
     */
    public static double[] turnCentre(List<AxleLayout.WheelSpec> wheels,
                                      List<AxleLayout.Axle> axles,
                                      AxleRole[] roles,
                                      SteerPreset preset,
                                      double steer,
                                      double lockMax) {
        if (wheels.isEmpty() || preset == SteerPreset.SKID || preset == SteerPreset.CRAB)
            return null;
        double lock = clamp(lockMax, 0, MOUNT_LOCK_DEG);
        int[] axleIdx = AxleLayout.axleOf(wheels.size(), axles);
        AxleRole[] wheelRole = new AxleRole[wheels.size()];
        boolean steeringExists = false;
        for (int i = 0; i < wheels.size(); i++) {
            int a = axleIdx[i];
            wheelRole[i] = a >= 0 && roles != null && a < roles.length && roles[a] != null
                    ? roles[a] : AxleRole.FIXED;
            steeringExists |= wheelRole[i] == AxleRole.STEER;
        }
        // Matches the conditions under which solve leaves the curvature at zero.
        if (!steeringExists || lock <= 1e-9) return null;

        double pivotLong = pivot(axles, roles);
        // The same curvature solve would use for this steer, so the centre agrees with the
        // commanded wheel angles.
        double curvature = clamp(steer, -1, 1) * maxCurvature(wheels, wheelRole, pivotLong, lock);
        // Straight ahead has no turn centre.
        if (Math.abs(curvature) < 1e-9) return null;
        // The radius carries the curvature's sign: a curvature of -0.1 gives a radius of -10.
        return new double[]{Math.signum(curvature) / Math.abs(curvature), pivotLong};
    }

    /**
     * Map a steer angle in degrees to a signal step count: one step per
     * {@link #STEP_DEG}, capped at 15.
     */
    public static int signalSteps(double angleDeg) {
        // The sign is dropped, so 7 degrees and -7 degrees both give round(3.5) = 4, and 31
        // degrees caps at 15.
        return (int) Math.min(15, Math.round(Math.abs(angleDeg) / STEP_DEG));
    }

    /**
     * Longitudinal pivot for the turn: mean of fixed-axle longitudinals; with
     * no fixed axle, the midpoint between the first and last axle.
     */
    public static double pivot(List<AxleLayout.Axle> axles, AxleRole[] roles) {
        // With no axles, the pivot sits at longitudinal 0.
        if (axles.isEmpty()) return 0;
        double sum = 0; int fixedCount = 0;
        for (AxleLayout.Axle a : axles) {
            // Without a roles array every axle counts as fixed, so the pivot becomes the mean of
            // all axles.
            AxleRole r = roles != null && a.index() < roles.length && roles[a.index()] != null
                    ? roles[a.index()] : AxleRole.FIXED;
            if (r == AxleRole.FIXED) { sum += a.longitudinal(); fixedCount++; }
        }
        if (fixedCount > 0) return sum / fixedCount;
        // First and last are taken in list order; no sorting is done here.
        double lo = axles.get(0).longitudinal();
        double hi = axles.get(axles.size() - 1).longitudinal();
        return (lo + hi) * 0.5;
    }

    /**
     * The wheel's steer angle for this curvature, signed with the turn: the
     * angle of the line from the turn centre to the wheel. At
     * {@code curvature == 0} the angle is zero.
     */
    static double headingDeg(AxleLayout.WheelSpec w, double curvature, double pivotLong) {
        if (Math.abs(curvature) < 1e-9) return 0;
        double sign = Math.signum(curvature);
        double absK = Math.abs(curvature);
        double turningRadius = 1.0 / absK;             // distance from pivot to turn centre
        // A wheel on the inside of the turn has a smaller dLat and so a sharper angle than its
        // outer partner.
        double dLat = turningRadius - sign * w.lateral();  // lateral distance from wheel to centre
        double dLong = w.longitudinal() - pivotLong;
        // A wheel lying on or past the centre line cannot follow the circle and is given a full 90
        // degrees.
        if (dLat <= 1e-6) return sign * 90.0;          // wheel at or beyond the centre
        // With R = 10, lateral 0 and dLong 2, the angle is atan2(2, 10), about 11.3 degrees.
        // Wheels behind the pivot get the opposite sign.
        return sign * Math.toDegrees(Math.atan2(dLong, dLat));
    }

    /** The wheel's distance from the turn centre relative to the pivot's. */
    private static double speedFactor(AxleLayout.WheelSpec w, double curvature, double pivotLong) {
        if (Math.abs(curvature) < 1e-9) return 1;
        double turningRadius = 1.0 / Math.abs(curvature);
        double dLat = turningRadius - Math.signum(curvature) * w.lateral();
        double dLong = w.longitudinal() - pivotLong;
        // With R = 10 and a wheel at lateral -1 on a positive curvature, dLat = 11 and dLong = 0,
        // so the factor is 1.1: the outer wheel runs faster.
        return Math.sqrt(dLat * dLat + dLong * dLong) / turningRadius;
    }

    /**
     * Sharpest curvature whose every steered wheel stays within
     * {@code limitDeg}, by bisection up to a curvature of 10.
     */
    private static double maxCurvature(List<AxleLayout.WheelSpec> wheels, AxleRole[] wheelRole,
                                       double pivotLong, double limitDeg) {
        // The upper bound of 10 corresponds to a radius of 0.1.
        double lo = 0, hi = 10;
        // If even the bound fits within the limit, it is returned as the cap without searching.
        if (sharpest(wheels, wheelRole, hi, pivotLong) <= limitDeg) return hi;
        // Sixty halvings shrink the interval to about 10/2^60, far below any useful resolution.
        for (int iter = 0; iter < 60; iter++) {
            double mid = 0.5 * (lo + hi);
            if (sharpest(wheels, wheelRole, mid, pivotLong) > limitDeg) hi = mid;
            else lo = mid;
        }
        // lo only ever moves to curvatures whose sharpest steered heading stays within the limit.
        return lo;
    }

    private static double sharpest(List<AxleLayout.WheelSpec> wheels, AxleRole[] wheelRole,
                                   double curvature, double pivotLong) {
        // Returns 0 when no wheel is STEER, which any limit of zero or more accepts.
        double worst = 0;
        for (int i = 0; i < wheels.size(); i++) {
            if (wheelRole[i] != AxleRole.STEER) continue;
            worst = Math.max(worst, Math.abs(headingDeg(wheels.get(i), curvature, pivotLong)));
        }
        return worst;
    }

    /**
     * SKID-STEER - every wheel's angle 0; each wheel's drive is throttle plus
     * steer on the negative-lateral side, minus steer on the positive one,
     * throttle alone on the centre line, clamped to -1..1.
     */
    private static List<Command> solveSkid(List<AxleLayout.WheelSpec> wheels,
                                           AxleRole[] wheelRole,
                                           boolean[] driven,
                                           double s,
                                           double thr) {
        List<Command> out = new ArrayList<>(wheels.size());
        for (int i = 0; i < wheels.size(); i++) {
            double lateral = wheels.get(i).lateral();
            // Wheels within 1e-6 of the centre line get no steer share and run at the throttle
            // alone.
            double leadSign = lateral < -1e-6 ? 1 : lateral > 1e-6 ? -1 : 0;
            double side = leadSign * s;
            // Throttle 0.8 with steer 0.5 gives 1.3, clamped to 1, on the negative side and 0.3 on
            // the positive side, so the clamp narrows the difference at high throttle.
            double speed = clamp(thr + side, -1, 1);
            out.add(new Command(0, driven[i] ? speed : 0,
                    wheelRole[i] != AxleRole.FREE));
        }
        return out;
    }

    /**
     * Used by DriveModel as well. A NaN input fails both comparisons and is returned unchanged.
     */
    static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
