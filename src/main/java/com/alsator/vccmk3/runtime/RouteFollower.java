/*
 * Turns a waypoint polyline, the craft's position and heading, and an optional speed into one tick
 * of throttle and yaw demand. follow first returns an inactive Progress for unusable input, then
 * projects the craft onto its nearest segment, measures the route distance left, and picks a
 * pure-pursuit aim point ahead. Yaw comes from the bearing error to that point; throttle comes
 * from target-speed tracking, the end-of-route taper and the turn cut, applied one after another.
 * The helpers are static geometry on Vec3, so calls don't depend on one another.
 */
package com.alsator.vccmk3.runtime;

import com.alsator.pathfinder.model.RouteGuidance;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Follows a route from the Pathfinder: turns the waypoint polyline into a
 * throttle demand and a yaw demand each tick, using only geometry and the
 * craft's current position, heading and speed.
 *
 * <p>The yaw demand is pure pursuit: aim at a point {@link #LOOKAHEAD} metres
 * ahead along the route and scale the bearing error to [-1,1], saturating at
 * {@link #YAW_SATURATION_DEG}.
 *
 * <p>The throttle demand tracks the route's target speed for the current
 * waypoint when one is given and the speed is measurable, tapers off near the
 * end of the route, and is cut back while the craft is turning: reduced
 * between {@link #YAW_SATURATION_DEG} and {@link #TURN_FIRST_DEG} of bearing
 * error and nearly off beyond {@link #TURN_FIRST_DEG}.
 *
 * <p>{@link #follow} is pure: no world reads, safe to call every tick.
 */
public final class RouteFollower {

    /** Pure-pursuit lookahead distance along the route, in metres. */
    private static final double LOOKAHEAD = 18.0;

    /** Within this of the final waypoint: route complete, throttle off, yaw centred. */
    private static final double ARRIVAL_RADIUS = 5.0;

    /** At this bearing error the yaw demand saturates at +/-1. */
    private static final double YAW_SATURATION_DEG = 40.0;

    /**
     * Beyond this bearing error throttle drops to 15%. Between this and the
     * yaw saturation angle it ramps down instead.
     */
    private static final double TURN_FIRST_DEG = 60.0;

    /**
     * One tick of follower output. {@code thrustDemand} is on [0,1] and
     * {@code yawDemand} on [-1,1]; {@code waypointIndex}/{@code distanceToEnd}
     * report progress. When {@code active} is false both demands are 0 and
     * {@code status} says why.
     */
    public record Progress(boolean active, int waypointIndex, int waypointCount,
                           double distanceToEnd, double thrustDemand, double yawDemand,
                           String status) {

        /** The follower cannot steer this tick: both demands zero. */
        public static Progress inactive(String status) {
            // A NaN distance marks progress as unknown, and the waypoint fields are zero.
            return new Progress(false, 0, 0, Double.NaN, 0.0, 0.0, status);
        }
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private RouteFollower() {
    }

    /**
     * @param guidance   the route, or null when there is none
     * @param craftPos   craft position, or null if the craft cannot be located
     * @param headingDeg craft heading in degrees, or NaN when unreadable
     * @param speed      measured speed, or NaN when unreadable
     */
    public static Progress follow(@Nullable RouteGuidance guidance, @Nullable Vec3 craftPos,
                                  double headingDeg, double speed) {
        // The checks run in this order, so the status names the first missing input.
        if (guidance == null) return Progress.inactive("No route from the Pathfinder");
        List<Vec3> points = guidance.waypoints();
        // At least two points are needed to form a single segment.
        if (points.size() < 2) return Progress.inactive("Route has no usable waypoints");
        if (craftPos == null) return Progress.inactive("Cannot locate the craft");
        // Only the heading is required here; a NaN speed merely turns off target-speed tracking
        // further down.
        if (!Double.isFinite(headingDeg)) {
            return Progress.inactive("No heading. Fit a Gimbal Sensor or assemble the craft.");
        }

        // Locate the craft on the polyline: the nearest point on the nearest segment.
        int seg = 0;
        // Strict < keeps the earliest segment on a tie, so a craft exactly at a shared vertex is
        // placed on the earlier segment.
        double bestSq = Double.MAX_VALUE;
        Vec3 onPath = points.get(0);
        for (int i = 0; i < points.size() - 1; i++) {
            Vec3 q = closestPointOnSegment(points.get(i), points.get(i + 1), craftPos);
            double d = q.distanceToSqr(craftPos);
            if (d < bestSq) {
                bestSq = d;
                seg = i;
                onPath = q;
            }
        }

        // Distance is measured from the projection, not from the craft, so sideways offset from
        // the route is ignored here.
        double remaining = distanceAlong(points, seg, onPath);
        // A craft beyond the last waypoint projects onto that end point, gets 0 and counts as
        // complete; the index reported is the last waypoint's.
        if (remaining <= ARRIVAL_RADIUS) {
            return new Progress(true, points.size() - 1, points.size(), remaining, 0.0, 0.0,
                "Route complete");
        }

        // Aim at the point LOOKAHEAD along the polyline from the nearest-point projection.
        Vec3 target = pointAhead(points, seg, onPath, LOOKAHEAD);
        // Only x and z are used, so height differences never affect steering.
        double dx = target.x - craftPos.x;
        double dz = target.z - craftPos.z;
        if (dx * dx + dz * dz < 1.0e-6) {
            // Aim point directly above or below the craft: no bearing to steer by.
            return new Progress(true, seg, points.size(), remaining, 0.0, 0.0,
                "Holding on the route");
        }
        // Bearing to the target (0 along -Z, 90 along +X); signed error
        // against the heading wrapped to [-180,180].
        double bearing = wrap360(Math.toDegrees(Math.atan2(dx, -dz)));
        // For example, heading 350 and bearing 10 give wrapSigned(-340) = 20, a 20 degree turn to
        // the right instead of 340 degrees to the left.
        double err = wrapSigned(bearing - headingDeg);

        // Yaw demand: bearing error scaled to [-1,1] over YAW_SATURATION_DEG.
        double yaw = clamp(err / YAW_SATURATION_DEG, -1.0, 1.0);

        // Throttle: track the waypoint's target speed when both it and the
        // measured speed are available, else full.
        double throttle = 1.0;
        Float targetSpeed = speedFor(guidance, seg);
        // A target at or below 0.01 is treated as no target, leaving throttle at full.
        if (targetSpeed != null && targetSpeed > 0.01f && Double.isFinite(speed)) {
            // Throttle sits at 0.5 when on speed: with target 10, speed 8 gives 0.5 + 2/10 = 0.7
            // and speed 12 gives 0.3. The 0.5 floor on the divisor stops tiny targets from making
            // the gain huge.
            throttle = clamp(0.5 + (targetSpeed - speed) / Math.max(0.5, targetSpeed), 0.0, 1.0);
        }
        // Taper into the arrival radius.
        if (remaining < ARRIVAL_RADIUS * 5.0) {
            // The taper runs from 25 m down to 5 m; remaining 15 gives (15 - 5) / 20 = 0.5.
            throttle *= clamp((remaining - ARRIVAL_RADIUS) / (ARRIVAL_RADIUS * 4.0), 0.0, 1.0);
        }
        // Cut throttle while turning onto the route.
        double absErr = Math.abs(err);
        String status;
        if (absErr > TURN_FIRST_DEG) {
            throttle *= 0.15;
            status = String.format(Locale.ROOT, "Turning onto route, %.0f deg off", absErr);
        } else if (absErr > YAW_SATURATION_DEG) {
            // Error 50 gives blend 0.5, which multiplies throttle by 0.6; at 60 degrees the factor
            // reaches 0.2, and just past 60 it drops to the fixed 0.15.
            double blend = (absErr - YAW_SATURATION_DEG) / (TURN_FIRST_DEG - YAW_SATURATION_DEG);
            throttle *= 1.0 - 0.8 * blend;
            status = String.format(Locale.ROOT, "Correcting onto route, %.0f m to run", remaining);
        } else if (remaining < ARRIVAL_RADIUS * 5.0) {
            status = String.format(Locale.ROOT, "Slowing for the last waypoint, %.0f m", remaining);
        } else {
            // seg + 2 is the 1-based number of the waypoint being approached, so on segment 0 the
            // craft heads for "Waypoint 2 of n".
            status = String.format(Locale.ROOT, "Waypoint %d of %d, %.0f m to run",
                seg + 2, points.size(), remaining);
        }
        // seg + 1 is the 0-based index of the waypoint at the end of the current segment.
        return new Progress(true, seg + 1, points.size(), remaining,
            clamp(throttle, 0.0, 1.0), yaw, status);
    }

    /** Nearest point to {@code p} on segment a-&gt;b (clamped to the segment ends). */
    private static Vec3 closestPointOnSegment(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // A zero-length segment returns its start point, which avoids dividing by zero.
        if (len2 < 1.0e-9) return a;
        // t is the projection of p onto the segment, as a fraction of its length, held to [0,1] so
        // the point stays between a and b.
        double t = clamp(p.subtract(a).dot(ab) / len2, 0.0, 1.0);
        return a.add(ab.scale(t));
    }

    /** Polyline distance from {@code from} (a point on segment {@code seg}) to the final waypoint. */
    private static double distanceAlong(List<Vec3> points, int seg, Vec3 from) {
        // The rest of the current segment, then every later segment in full; for example, 3 m left
        // on segment 1 plus later segments of 10 m and 7 m gives 20 m.
        double d = from.distanceTo(points.get(seg + 1));
        for (int i = seg + 1; i < points.size() - 1; i++) {
            d += points.get(i).distanceTo(points.get(i + 1));
        }
        return d;
    }

    /**
     * The polyline point {@code dist} metres along the route from
     * {@code from} (on segment {@code seg}), or the final waypoint if the
     * route ends sooner.
     */
    private static Vec3 pointAhead(List<Vec3> points, int seg, Vec3 from, double dist) {
        Vec3 cursor = from;
        double remaining = dist;
        for (int i = seg; i < points.size() - 1; i++) {
            Vec3 next = points.get(i + 1);
            double step = cursor.distanceTo(next);
            // The aim point lies on this leg, so step back along it by the remaining distance
            // instead of carrying on.
            if (step >= remaining) {
                Vec3 dir = next.subtract(cursor);
                double len = dir.length();
                // A cursor already on the next point has no direction to scale along, so the next
                // point is returned as it is.
                if (len < 1.0e-9) return next;
                return cursor.add(dir.scale(remaining / len));
            }
            remaining -= step;
            cursor = next;
        }
        // Once the lookahead runs past the end, the craft aims straight at the final waypoint.
        return points.get(points.size() - 1);
    }

    /**
     * The route's target speed for {@code waypoint}, using the last entry past
     * the end of the list. Null when the route carries no target speeds.
     */
    @Nullable
    private static Float speedFor(RouteGuidance g, int waypoint) {
        List<Float> speeds = g.targetSpeeds();
        if (speeds.isEmpty()) return null;
        // The index is capped at the last entry: with three speeds, segment 5 uses speeds[2].
        return speeds.get(Math.min(waypoint, speeds.size() - 1));
    }

    private static double clamp(double v, double lo, double hi) {
        // Non-finite input returns the lower bound.
        if (!Double.isFinite(v)) return lo;
        return v < lo ? lo : Math.min(v, hi);
    }

    /** Wrap an angle to [0, 360). */
    private static double wrap360(double deg) {
        // Java's % keeps the sign of the dividend, so -30 stays -30 and is shifted to 330.
        double w = deg % 360.0;
        return w < 0 ? w + 360.0 : w;
    }

    /** Wrap an angle to [-180, 180]. */
    private static double wrapSigned(double deg) {
        double w = deg % 360.0;
        // For example, 190 becomes -170 and -200 becomes 160.
        if (w > 180.0) w -= 360.0;
        if (w < -180.0) w += 360.0;
        return w;
    }
}
