/*
 * Guides a vehicle along a route from a linked pathfinder computer. It keeps the route's waypoints
 * and per-waypoint speed limits, projects the vehicle's position onto the route to track progress,
 * and builds a short curved arrow pointing toward the route. Position and heading come through
 * SableBridge, trying the front-wheel zones first, then the centre of mass, then the contraption
 * origin, then the block centre. Status text is throttled and pushed both to this block's synced
 * state and to the linked PathfinderComputerBE. Route data goes stale 100 ticks after it was last
 * seen, and from then on the arrow is hidden.
 */
package com.alsator.flight.blockentity;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.control.SensorDiscovery;
import com.alsator.pathfinder.blockentity.PathfinderComputerBE;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {

    /**
     * Fallback nav table position; pathfinderNavTarget reads it only when sensors is null.
     */
    @Nullable
    private BlockPos navTablePos;

    /**
     * waypointIndex is zero-based; the status messages print it plus one and show the count as at
     * least 1.
     */
    private record VehicleAutoDriveTarget(Vec3 position, double speedLimit, VehicleAutoDriveSource source,
            int waypointIndex, int waypointCount) {}

    /**
     * segmentIndex i spans waypoints i and i+1, segmentT is clamped to 0..1, and distanceSq
     * measures only X and Z.
     */
    private record PathfinderRouteProjection(int segmentIndex, double segmentT, Vec3 point, double distanceSq) {}

    private record PathfinderElasticTarget(Vec3 point, int waypointIndex, double speedLimit) {}

    /**
     * routeArrowSnapshot always fills ready as true and hold as false.
     */
    public record RouteArrowSnapshot(Vec3 origin, Vec3 control, Vec3 end, boolean ready, boolean hold) {}

    /**
     * Horizontal arrow length range in blocks: a target 10 blocks away gives a 3-block arrow, and
     * one 0.5 blocks away is stretched to 2.
     */
    private static final double ROUTE_ARROW_MIN_LENGTH = 2.0;
    private static final double ROUTE_ARROW_MAX_LENGTH = 3.0;

    /**
     * While this is null, status reports only update local state and the throttle timestamps.
     */
    @Nullable private BlockPos pathfinderComputerPos;
    private String pathfinderRouteStatus = "No Pathfinder linked";
    private boolean pathfinderRouteAccepted;
    private int pathfinderRouteWaypointCount;
    /**
     * A value of zero or less means the route was never seen, so the staleness and age checks
     * treat it as not stale.
     */
    private long pathfinderRouteLastSeenTick;
    /**
     * Parallel to pathfinderGuidanceSpeeds by index; the speed list may be shorter, because
     * pathfinderSpeedLimitRange clamps indices to its own size.
     */
    private final List<Vec3> pathfinderGuidanceWaypoints = new ArrayList<>();
    private final List<Float> pathfinderGuidanceSpeeds = new ArrayList<>();
    /**
     * Current route waypoint: it is the minimum segment for the projection penalty and the base
     * for the arrow's lookahead waypoint.
     */
    private int pathfinderRouteWaypointIndex;
    /**
     * Long.MIN_VALUE means no report has been delivered yet, so the first report skips the 10-tick
     * throttle.
     */
    private long lastPathfinderProgressReportTick = Long.MIN_VALUE;
    private String lastPathfinderProgressStatus = "";
    /**
     * Stays NaN until some heading source first yields a finite value.
     */
    private double lastKnownHeadingDeg = Double.NaN;

    @Nullable
    private SensorDiscovery sensors;

    @Nullable
    private PathfinderRouteProjection projectOntoPathfinderRoute(Vector3d from) {
        // With fewer than two waypoints there is no segment to project onto.
        if (pathfinderGuidanceWaypoints.size() < 2) return null;

        PathfinderRouteProjection best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        int lastSegment = pathfinderGuidanceWaypoints.size() - 2;
        // Clamped into the valid segment range: with waypoint index 7 and 5 waypoints, lastSegment
        // is 3, so minimumSegment is 3.
        int minimumSegment = Math.max(0, Math.min(pathfinderRouteWaypointIndex, lastSegment));

        for (int i = 0; i <= lastSegment; i++) {
            Vec3 a = pathfinderGuidanceWaypoints.get(i);
            Vec3 b = pathfinderGuidanceWaypoints.get(i + 1);
            // The projection uses only X and Z, so the point keeps an interpolated height that the
            // score ignores.
            double t = projectionT(from, a, b);
            Vec3 point = lerp(a, b, t);
            double dx = point.x - from.x;
            double dz = point.z - from.z;
            double distanceSq = dx * dx + dz * dz;
            // The penalty adds 18 squared blocks per segment behind: with minimumSegment 3,
            // segment 1 gets +36, so at 3 blocks (9+36=45) it still beats a current segment 7
            // blocks away (49).
            double score = distanceSq;
            // Segments behind the current waypoint are penalised so the projection does not jump backwards.
            if (i < minimumSegment) score += (minimumSegment - i) * 18.0;
            // The strict comparison keeps the earlier segment on a tie.
            if (score < bestScore) {
                bestScore = score;
                best = new PathfinderRouteProjection(i, t, point, distanceSq);
            }
        }

        return best;
    }

    /**
     * Ignores vertical motion and reports 0 when no velocity is available.
     */
    private double currentHorizontalSpeed() {
        Vector3d vel = SableBridge.linearVelocityWorld(this);
        if (vel == null) return 0.0;
        return Math.sqrt(vel.x * vel.x + vel.z * vel.z);
    }

    private double currentForwardSpeed(double headingDeg) {
        Vector3d vel = SableBridge.linearVelocityWorld(this);
        if (vel == null || !Double.isFinite(headingDeg)) return Double.NaN;
        // The forward vector is (-sin, cos), so heading 0 faces +Z and 90 faces -X; the dot
        // product is negative when moving backwards.
        double rad = Math.toRadians(headingDeg);
        double forwardX = -Math.sin(rad);
        double forwardZ = Math.cos(rad);
        return vel.x * forwardX + vel.z * forwardZ;
    }

    /**
     * Gives a small steering brake only when moving forward faster than 0.75 and heading error
     * exceeds 0.75 degrees: error 2 gives -0.2, error 10 clamps to -0.28, error -1 gives +0.1.
     */
    private static double autoHoldBrakeThrottle(double forwardSpeed, double headingErrorDeg) {
        if (!Double.isFinite(forwardSpeed) || forwardSpeed <= 0.75) return 0.0;
        if (!Double.isFinite(headingErrorDeg) || Math.abs(headingErrorDeg) <= 0.75) return 0.0;
        double magnitude = clampDouble(Math.abs(headingErrorDeg) * 0.1, 0.05, 0.28);
        return -Math.signum(headingErrorDeg) * magnitude;
    }

    /**
     * Minimum positive finite speed over an inclusive index range clamped into the list: speeds
     * [5,0,3,8] over 1..10 clamp to 1..3, skip the 0 and yield 3. Returns NaN if the list is empty
     * or has no positive entry.
     */
    private double pathfinderSpeedLimitRange(int fromIndex, int toIndex) {
        if (pathfinderGuidanceSpeeds.isEmpty()) return Double.NaN;
        double value = Double.POSITIVE_INFINITY;
        int fromClamped = Math.max(0, Math.min(fromIndex, pathfinderGuidanceSpeeds.size() - 1));
        // toClamped is never below fromClamped, so at least one entry is always examined.
        int toClamped = Math.max(fromClamped, Math.min(toIndex, pathfinderGuidanceSpeeds.size() - 1));
        for (int i = fromClamped; i <= toClamped; i++) {
            float speed = pathfinderGuidanceSpeeds.get(i);
            if (!Float.isFinite(speed) || speed <= 0.0f) continue;
            value = Math.min(value, speed);
        }
        return Double.isFinite(value) ? value : Double.NaN;
    }

    /**
     * With 5 waypoints (finalIndex 4), segment 3 at t 0.9 is promoted to 4. A projection behind
     * the current index falls back to only one below it: current 6 with projection 2 gives 5.
     */
    private int pathfinderProgressIndexForProjection(PathfinderRouteProjection projection) {
        int finalIndex = pathfinderGuidanceWaypoints.size() - 1;
        if (finalIndex <= 0) return 0;
        int byProjection = Math.max(0, Math.min(projection.segmentIndex(), finalIndex));
        if (projection.segmentIndex() >= finalIndex - 1 && projection.segmentT() > 0.85) {
            byProjection = finalIndex;
        }
        if (pathfinderRouteWaypointIndex > 0 && byProjection < pathfinderRouteWaypointIndex) {
            byProjection = Math.max(0, pathfinderRouteWaypointIndex - 1);
        }
        return Math.max(0, Math.min(byProjection, finalIndex));
    }

    private boolean hasUsablePathfinderRoute() {
        // Accepted, at least two waypoints, and seen within the last 100 ticks.
        return pathfinderRouteAccepted && pathfinderGuidanceWaypoints.size() >= 2 && !isPathfinderGuidanceStale();
    }

    @Nullable
    public RouteArrowSnapshot routeArrowSnapshot() {
        // Same three control checks as isAnyAutoDriveActive.
        boolean routeMode = isVehicleControlActive("Auto Drive Switch", "Auto Drive", "Self Drive", "Self Driving")
                || isPathfinderModeActive() || isNavTableModeActive();
        if (!routeMode) return null;
        if (!hasUsablePathfinderRoute()) return null;
        Vec3 origin = frontWheelArrowOrigin();
        // The route is projected from the arrow origin, not from the centre of mass.
        PathfinderRouteProjection route = projectOntoPathfinderRoute(new Vector3d(origin.x, origin.y, origin.z));
        if (route == null) return null;
        PathfinderElasticTarget target = pathfinderElasticTarget(route);
        if (target == null) return null;

        // Only horizontal length is clamped; the end keeps the origin's height.
        Vec3 end = clampArrowEnd(origin, target.point(), ROUTE_ARROW_MIN_LENGTH, ROUTE_ARROW_MAX_LENGTH);
        Vec3 control = arrowControlPoint(origin, end);
        return new RouteArrowSnapshot(origin, control, end, true, false);
    }

    /**
     * The origin sits 0.35 blocks above the front-wheel midpoint, or above the contraption
     * position when no front wheel zones resolve.
     */
    private Vec3 frontWheelArrowOrigin() {
        Vector3d frontWorld = averageVehicleZoneWorldPosition("FRONT_LEFT_WHEEL", "FRONT_RIGHT_WHEEL");
        if (frontWorld == null) frontWorld = currentContraptionWorldPosition();
        return new Vec3(frontWorld.x, frontWorld.y + 0.35, frontWorld.z);
    }

    /**
     * Scales the XZ offset into the length range: offset (6,8), length 10, clamps to 3, scale 0.3,
     * giving end offset (1.8,2.4).
     */
    private Vec3 clampArrowEnd(Vec3 origin, Vec3 target, double minimumLength, double maximumLength) {
        double dx = target.x - origin.x;
        double dz = target.z - origin.z;
        double length = Math.sqrt(dx * dx + dz * dz);
        // When the target coincides with the origin, a unit vector from the current heading is
        // used, so the arrow still gets the minimum length.
        if (length < 0.0001) {
            double heading = currentHeadingDeg();
            dx = Math.sin(Math.toRadians(heading));
            dz = Math.cos(Math.toRadians(heading));
            length = 1.0;
        }
        double clampedLength = clampDouble(length, minimumLength, maximumLength);
        double scale = clampedLength / length;
        return new Vec3(origin.x + dx * scale, origin.y, origin.z + dz * scale);
    }

    /**
     * The control point starts 55% of the way to the end and is nudged toward the waypoint after
     * the current one by min(0.65, 18% of its distance): 2 blocks away gives 0.36, 10 gives 0.65.
     */
    private Vec3 arrowControlPoint(Vec3 origin, Vec3 end) {
        Vec3 midpoint = lerp(origin, end, 0.55);
        // Callers reach this only with a usable route, so the list holds at least two entries and
        // the clamped index is valid.
        int lookIndex = Math.max(0, Math.min(pathfinderRouteWaypointIndex + 1, pathfinderGuidanceWaypoints.size() - 1));
        Vec3 nextWaypoint = pathfinderGuidanceWaypoints.get(lookIndex);
        double nx = nextWaypoint.x - midpoint.x;
        double nz = nextWaypoint.z - midpoint.z;
        double length = Math.sqrt(nx * nx + nz * nz);
        if (length < 0.0001) return midpoint;
        double offset = Math.min(0.65, length * 0.18);
        return new Vec3(midpoint.x + nx / length * offset, midpoint.y, midpoint.z + nz / length * offset);
    }

    private boolean isPathfinderGuidanceStale() {
        // Never stale unless the route is accepted and has been seen; stale once more than 100
        // ticks have passed.
        return pathfinderRouteAccepted
                && level != null
                && pathfinderRouteLastSeenTick > 0L
                && level.getGameTime() - pathfinderRouteLastSeenTick > 100L;
    }

    private long pathfinderGuidanceAgeTicks() {
        // Returns -1 when there is no level or the route was never seen.
        return level != null && pathfinderRouteLastSeenTick > 0L
                ? level.getGameTime() - pathfinderRouteLastSeenTick
                : -1L;
    }

    /**
     * Measures from the navigation position in XZ only; returns 0 for an empty list, and ties keep
     * the earlier index.
     */
    private int nearestPathfinderWaypointIndex() {
        if (pathfinderGuidanceWaypoints.isEmpty()) return 0;
        Vector3d current = vehicleNavigationWorldPosition();
        int nearest = 0;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < pathfinderGuidanceWaypoints.size(); i++) {
            Vec3 waypoint = pathfinderGuidanceWaypoints.get(i);
            double distance = horizontalDistance(waypoint, current);
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * The three overloads compute the same XZ distance for each mix of Minecraft and JOML vectors.
     */
    private static double horizontalDistance(Vec3 waypoint, Vector3d current) {
        double dx = waypoint.x - current.x;
        double dz = waypoint.z - current.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double horizontalDistance(Vector3d from, Vector3d to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double horizontalDistance(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static String formatVec(@Nullable Vec3 pos) {
        if (pos == null) return "none";
        // Locale.ROOT keeps the decimal point a period whatever the default locale.
        return String.format(Locale.ROOT, "%.1f,%.1f,%.1f", pos.x, pos.y, pos.z);
    }

    private static String formatVector(@Nullable Vector3d pos) {
        if (pos == null) return "none";
        return String.format(Locale.ROOT, "%.1f,%.1f,%.1f", pos.x, pos.y, pos.z);
    }

    private static String formatBlockPos(@Nullable BlockPos pos) {
        return pos == null ? "none" : pos.toShortString();
    }

    /**
     * Finds the parameter of the closest point on segment AB in XZ, clamped to 0..1: a=(0,0),
     * b=(10,0) and x=4 give 0.4, and x=-3 clamps to 0. A degenerate segment returns 0, meaning
     * point a.
     */
    private static double projectionT(Vector3d position, Vec3 a, Vec3 b) {
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        double denom = dx * dx + dz * dz;
        if (denom < 1.0e-8) return 0.0;
        double t = ((position.x - a.x) * dx + (position.z - a.z) * dz) / denom;
        return clampDouble(t, 0.0, 1.0);
    }

    /**
     * Clamping t means the result never extrapolates beyond a or b.
     */
    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        double clamped = clampDouble(t, 0.0, 1.0);
        return new Vec3(
                a.x + (b.x - a.x) * clamped,
                a.y + (b.y - a.y) * clamped,
                a.z + (b.z - a.z) * clamped);
    }

    private void reportPathfinderRouteProgress(VehicleAutoDriveTarget target, double nominal, double safeSpeed) {
        reportPathfinderStatusToComputer(String.format(Locale.ROOT,
                "Executing scanner route: WP %d/%d %.0fm @ %.1fm/s target=%s",
                target.waypointIndex() + 1,
                Math.max(1, target.waypointCount()),
                nominal,
                safeSpeed,
                formatVec(target.position())), true);
    }

    private void reportPathfinderRouteReverse(VehicleAutoDriveTarget target, double travelError, double turnError) {
        reportPathfinderStatusToComputer(String.format(Locale.ROOT,
                "Reversing scanner route: WP %d/%d %.0fm err %.0f target=%s",
                target.waypointIndex() + 1,
                Math.max(1, target.waypointCount()),
                travelError,
                turnError,
                formatVec(target.position())), true);
    }

    private void reportPathfinderRouteArrived(VehicleAutoDriveTarget target, double distance) {
        reportPathfinderStatusToComputer(String.format(Locale.ROOT,
                "Arrived scanner route: WP %d/%d %.1fm target=%s",
                target.waypointIndex() + 1,
                Math.max(1, target.waypointCount()),
                distance,
                formatVec(target.position())), true);
    }

    /**
     * Holds report running=false to the pathfinder.
     */
    private void reportPathfinderSafetyHold(String status) {
        reportPathfinderStatusToComputer(status, false);
    }

    private void reportPathfinderStatusToComputer(String status, boolean running) {
        if (status == null || !(level instanceof ServerLevel serverLevel)) return;
        String compact = compactPathfinderStatus(status);
        long now = serverLevel.getGameTime();
        boolean sameStatus = compact.equals(lastPathfinderProgressStatus);
        // Within 10 ticks of the last recorded report, a repeated status is dropped and only
        // important prefixes pass: after a report at tick 100, "Executing..." at 105 is dropped
        // but "Hold:..." passes.
        if (lastPathfinderProgressReportTick != Long.MIN_VALUE && now - lastPathfinderProgressReportTick < 10L) {
            if (sameStatus) return;
            if (!isImportantPathfinderStatus(compact)) return;
        }

        // Dirty-marking and client sync happen only when the visible status text actually changes.
        if (!compact.equals(pathfinderRouteStatus)) {
            pathfinderRouteStatus = compact;
            setChanged();
            syncClientVisualState();
            broadcastSnapshot();
        }

        if (pathfinderComputerPos == null) {
            lastPathfinderProgressStatus = compact;
            lastPathfinderProgressReportTick = now;
            return;
        }

        // Looks on the contraption first, then falls back to the level's block entity when that
        // position is loaded.
        BlockEntity be = SableBridge.getBlockEntityOnContraption(serverLevel, pathfinderComputerPos);
        if (!(be instanceof PathfinderComputerBE) && serverLevel.isLoaded(pathfinderComputerPos)) {
            be = serverLevel.getBlockEntity(pathfinderComputerPos);
        }
        // Timestamps advance only on delivery, so a missing pathfinder leaves the next report
        // unthrottled.
        if (be instanceof PathfinderComputerBE pathfinder) {
            pathfinder.markFccGuidanceLink(worldPosition, running, compact, pathfinderRouteWaypointIndex, pathfinderRouteWaypointCount);
            lastPathfinderProgressStatus = compact;
            lastPathfinderProgressReportTick = now;
        }
    }

    private static boolean isImportantPathfinderStatus(String status) {
        return status.startsWith("Hold:")
                || status.startsWith("Accepted")
                || status.startsWith("Rejected")
                || status.startsWith("Arrived scanner route")
                || status.startsWith("Reversing scanner route");
    }

    /**
     * Each candidate is used only when all three components are finite; otherwise the block centre
     * is returned.
     */
    private Vector3d currentContraptionWorldPosition() {
        Object access = SableBridge.subLevelAccessOf(this);
        if (access != null) {
            var com = SableBridge.centerOfMassLocal(access);
            Vector3d world = SableBridge.localToWorld(access, com);
            if (world != null && Double.isFinite(world.x) && Double.isFinite(world.y) && Double.isFinite(world.z)) {
                return world;
            }
            Vector3d origin = SableBridge.originWorld(access);
            if (origin != null && Double.isFinite(origin.x) && Double.isFinite(origin.y) && Double.isFinite(origin.z)) {
                return origin;
            }
        }
        return new Vector3d(getBlockPos().getX() + 0.5, getBlockPos().getY() + 0.5, getBlockPos().getZ() + 0.5);
    }

    private Vector3d vehicleNavigationWorldPosition() {
        Vector3d frontAverage = averageVehicleZoneWorldPosition("FRONT_LEFT_WHEEL", "FRONT_RIGHT_WHEEL");
        if (frontAverage != null) return frontAverage;
        return currentContraptionWorldPosition();
    }

    /**
     * Uses the front-to-rear distance, or twice the front-to-mid distance (front-mid 1.5 gives
     * 3.0); results of 0.5 or less are rejected, giving NaN.
     */
    private double vehicleWheelbaseBlocks() {
        Vector3d front = averageVehicleZoneWorldPosition("FRONT_LEFT_WHEEL", "FRONT_RIGHT_WHEEL");
        Vector3d rear = averageVehicleZoneWorldPosition("REAR_LEFT_WHEEL", "REAR_RIGHT_WHEEL");
        if (front != null && rear != null) {
            double distance = horizontalDistance(front, rear);
            if (distance > 0.5) return distance;
        }
        Vector3d mid = averageVehicleZoneWorldPosition("MID_LEFT_WHEEL", "MID_RIGHT_WHEEL");
        if (front != null && mid != null) {
            double distance = horizontalDistance(front, mid) * 2.0;
            if (distance > 0.5) return distance;
        }
        return Double.NaN;
    }

    /**
     * Uses the front axle first, then the rear; NaN when neither pair resolves to more than 0.5
     * blocks apart.
     */
    private double vehicleTrackWidthBlocks() {
        Vector3d frontLeft = averageVehicleZoneWorldPosition("FRONT_LEFT_WHEEL");
        Vector3d frontRight = averageVehicleZoneWorldPosition("FRONT_RIGHT_WHEEL");
        if (frontLeft != null && frontRight != null) {
            double distance = horizontalDistance(frontLeft, frontRight);
            if (distance > 0.5) return distance;
        }
        Vector3d rearLeft = averageVehicleZoneWorldPosition("REAR_LEFT_WHEEL");
        Vector3d rearRight = averageVehicleZoneWorldPosition("REAR_RIGHT_WHEEL");
        if (rearLeft != null && rearRight != null) {
            double distance = horizontalDistance(rearLeft, rearRight);
            if (distance > 0.5) return distance;
        }
        return Double.NaN;
    }

    public BlockPos pathfinderPlanningOrigin() {
        Vector3d origin = vehicleNavigationWorldPosition();
        // BlockPos.containing floors each coordinate.
        return BlockPos.containing(origin.x, origin.y, origin.z);
    }

    public float pathfinderPlanningYawDeg() {
        double headingDeg = currentHeadingDeg();
        // Falls back to 0 when the heading is not finite.
        return (float) (Double.isFinite(headingDeg) ? wrapDegrees(headingDeg) : 0.0);
    }

    /**
     * Includes vertical motion, unlike currentHorizontalSpeed; NaN when no velocity is available.
     */
    public double pathfinderVehicleSpeedMs() {
        Vector3d velocity = SableBridge.linearVelocityWorld(this);
        if (velocity == null) return Double.NaN;
        return Math.sqrt(velocity.x * velocity.x + velocity.y * velocity.y + velocity.z * velocity.z);
    }

    public boolean pathfinderHasFrontWheelZones() {
        return averageVehicleZoneWorldPosition("FRONT_LEFT_WHEEL", "FRONT_RIGHT_WHEEL") != null;
    }

    /**
     * Unavailable wheelbase or track values print as NaN.
     */
    public String pathfinderPlanningDebugLine() {
        return String.format(Locale.ROOT,
                "origin=%s yaw=%.1f nav=%s wheelbase=%.1f track=%.1f clearance=%.1f evade=%.1f",
                pathfinderPlanningOrigin().toShortString(),
                pathfinderPlanningYawDeg(),
                formatVec(pathfinderNavTarget()),
                vehicleWheelbaseBlocks(),
                vehicleTrackWidthBlocks(),
                pathfinderVehicleClearanceRadius(),
                vehicleAutoEvadeRadius());
    }

    /**
     * Half the track width plus 0.75, at least 1.75, clamped to 1.25..4: track 3 gives 2.25, track
     * 8 gives 4.75 clamped to 4, unknown gives 1.75.
     */
    public double pathfinderVehicleClearanceRadius() {
        double trackWidth = vehicleTrackWidthBlocks();
        double radius = 1.75;
        if (Double.isFinite(trackWidth)) {
            radius = Math.max(radius, trackWidth * 0.5 + 0.75);
        }
        return clampDouble(radius, 1.25, 4.0);
    }

    @Nullable
    public Vec3 pathfinderNavTarget() {
        // The sensors' effective position takes precedence over the stored navTablePos.
        BlockPos p = sensors != null ? sensors.effectiveNavTablePos() : navTablePos;
        if (p == null) return null;
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, p);
        if (be == null) return null;
        return SableBridge.navTableTarget(be);
    }

    public boolean isPathfinderModeActive() {
        return isVehicleControlActive("Pathfinder Auto Drive Switch", "Pathfinder Auto Drive", "Pathfinder Drive", "Pathfinder Mode", "Pathfinder Auto");
    }

    public boolean isAnyAutoDriveActive() {
        return isVehicleControlActive("Auto Drive Switch", "Auto Drive", "Self Drive", "Self Driving")
                || isPathfinderModeActive()
                || isNavTableModeActive();
    }

    public boolean isNavTableModeActive() {
        return isVehicleControlActive("Nav Table Auto Drive Switch", "Nav Table Auto Drive", "Nav Auto Drive", "Nav Table Drive", "Nav Auto");
    }

    /**
     * Tries nose heading, airship heading, then the horizontal velocity direction, caching each
     * success; when all fail, returns the last cached value or 0.
     */
    private double currentHeadingDeg() {
        double noseHeading = vehicleNoseHeadingDeg();
        if (Double.isFinite(noseHeading)) {
            lastKnownHeadingDeg = noseHeading;
            return noseHeading;
        }

        double airshipHeading = airshipNoseHeadingDeg();
        if (Double.isFinite(airshipHeading)) {
            lastKnownHeadingDeg = airshipHeading;
            return airshipHeading;
        }

        Vector3d vel = SableBridge.linearVelocityWorld(this);
        if (vel != null && Math.sqrt(vel.x * vel.x + vel.z * vel.z) > 1.0e-6) {
            double velocityHeading = yawDegreesFromVector(vel.x, vel.z);
            lastKnownHeadingDeg = velocityHeading;
            return velocityHeading;
        }

        return Double.isFinite(lastKnownHeadingDeg) ? lastKnownHeadingDeg : 0.0;
    }
}
