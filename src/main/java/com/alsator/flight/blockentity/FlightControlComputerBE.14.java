/*
 * Computes the automatic driving input for a vehicle's flight control computer. It picks a target
 * from a linked pathfinder route or a nav table, then steers toward a look-ahead point slid along
 * the route. The look-ahead is shortened before sharp corners. A stuck detector runs a tick-driven
 * sequence: stuck, then a timed reverse, then a timed forward escape. The tick marker fields share
 * one clock, serverTickCount, and use Long.MIN_VALUE to mean "not running". Dial settings are read
 * from controlValues by control id, and the pathfinder waypoint list and progress index are shared
 * between target resolution and status text.
 */
package com.alsator.flight.blockentity;

import com.alsator.CreateStats;
import com.alsator.DebugLogging;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.control.SensorDiscovery;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {
    /**
     * Dial values keyed by control id; readers use getOrDefault and fall back to the control's
     * neutralValue when no value has been stored.
     */
    private final Map<UUID, Double> controlValues = new LinkedHashMap<>();
    /**
     * Latest debug line, kept even when verbose logging is off.
     */
    private String lastVehicleAutoDebug = "auto=off";
    private double lastVehicleAutoSteeringInput;
    private long lastVehicleAutoDebugLogTick = Long.MIN_VALUE;
    /**
     * Tick when the current run of "likely stuck" ticks began; Long.MIN_VALUE while not stuck.
     */
    private long vehicleAutoStuckSinceTick = Long.MIN_VALUE;
    /**
     * End tick of the reverse phase; Long.MIN_VALUE when no reverse is running.
     */
    private long vehicleAutoReverseUnstickUntilTick = Long.MIN_VALUE;
    /**
     * End tick of the forward escape that follows a reverse; Long.MIN_VALUE when none is running.
     */
    private long vehicleAutoStraightEscapeUntilTick = Long.MIN_VALUE;
    private enum VehicleAutoDriveSource { NO_TARGET, PATHFINDER, NAV_TABLE }
    /**
     * Nav table targets always carry waypoint index and count 0; pathfinder targets carry the
     * progress index and route size.
     */
    private record VehicleAutoDriveTarget(Vec3 position, double speedLimit, VehicleAutoDriveSource source, int waypointIndex, int waypointCount) {}
    private record PathfinderRouteProjection(int segmentIndex, double segmentT, Vec3 point, double distanceSq) {}
    private record PathfinderElasticTarget(Vec3 point, int waypointIndex, double speedLimit) {}
    /**
     * inactive() is the only factory with active false; both hold variants report active with zero
     * steering and a NaN distance.
     */
    private record VehicleAutoDriveAssist(boolean active, double steeringInput, double throttleInput, double distanceToTarget, double targetSpeed, double currentSpeed, VehicleAutoDriveSource source, int waypointIndex, int waypointCount) {
        private static VehicleAutoDriveAssist inactive() {
            return new VehicleAutoDriveAssist(false, 0.0d, 0.0d, Double.NaN, 0.0d, 0.0d, null, 0, 0);
        }

        private static VehicleAutoDriveAssist hold(VehicleAutoDriveSource source) {
            return new VehicleAutoDriveAssist(true, 0.0d, 0.0d, Double.NaN, 0.0d, 0.0d, source, 0, 0);
        }

        private static VehicleAutoDriveAssist hold(VehicleAutoDriveSource source, double throttleInput, double currentSpeed) {
            return new VehicleAutoDriveAssist(true, 0.0d, throttleInput, Double.NaN, 0.0d, currentSpeed, source, 0, 0);
        }
    }

    @Nullable
    private BlockPos navTablePos;

    /** Max speed for nav table assistant. */
    private float navTableMaxSpeed = 8f;
    /** Pathfinder steering look-ahead multiplier. */
    private float pathfinderLookaheadScale = 1.0f;

    /** If set, this block entity uses a pathfinder computer as active target source. */
    @Nullable
    private BlockPos pathfinderComputerPos;
    /**
     * Route name and status text as shown to the player and echoed into debug lines and hold
     * reasons.
     */
    private String pathfinderRouteName = "";
    private String pathfinderRouteStatus = "No Pathfinder linked";
    private boolean pathfinderRouteAccepted;
    /**
     * Guidance points in route order; at least two are needed before any pathfinder target is
     * produced.
     */
    private final List<Vec3> pathfinderGuidanceWaypoints = new ArrayList<>();
    /**
     * Progress index into pathfinderGuidanceWaypoints, rewritten on each successful pathfinder
     * resolve.
     */
    private int pathfinderRouteWaypointIndex = 0;
    /**
     * Clock for every tick marker in this class; all durations are differences against this count.
     */
    private long serverTickCount = 0L;

    @Nullable
    private SensorDiscovery sensors;

    /**
     * Returns an override assist while escaping or reversing, and null when neither phase applies.
     * An expired reverse is converted into a straight escape first, so the escape begins on the
     * very tick the reverse ends.
     */
    @Nullable
    private VehicleAutoDriveAssist autoReverseUnstickAssist(VehicleAutoDriveTarget target,
                                                            Vector3d vehiclePosition,
                                                            double distance,
                                                            double targetYaw,
                                                            double currentYaw,
                                                            double headingError,
                                                            double currentSpeed,
                                                            double forwardSpeed,
                                                            double throttleInput) {
        long now = serverTickCount;
        double evadeRadius = vehicleAutoEvadeRadius();
        if (vehicleAutoReverseUnstickUntilTick != Long.MIN_VALUE && now >= vehicleAutoReverseUnstickUntilTick) {
            vehicleAutoReverseUnstickUntilTick = Long.MIN_VALUE;
            // Escape length follows the evade radius; for example, radius 23 gives 44 ticks.
            vehicleAutoStraightEscapeUntilTick = now + vehicleAutoStraightEscapeTicks(evadeRadius);
        }
        boolean straightEscapeActive = vehicleAutoStraightEscapeUntilTick != Long.MIN_VALUE && now < vehicleAutoStraightEscapeUntilTick;
        if (straightEscapeActive) {
            // Clearing the stuck timer keeps the slow escape from counting toward a new stuck
            // detection.
            vehicleAutoStuckSinceTick = Long.MIN_VALUE;
            double escapeSpeed = 3.0d;
            // Forward speed is floored at 0 when finite, otherwise total speed is used. Example:
            // forward speed 1.0 gives error 2.0 and throttle 0.24; at 3.0 the error is 0 and
            // throttle rises to the 0.22 floor.
            double speedError = escapeSpeed - (Double.isFinite(forwardSpeed) ? Math.max(0.0d, forwardSpeed) : currentSpeed);
            double escapeThrottle = clampDouble(speedError * 0.12d, 0.22d, 0.46d);
            // Straight escape after reversing: forward throttle with a heading trim.
            double escapeSteering = Math.abs(headingError) <= 3.0d
                    ? 0.0d
                    : clampDouble(headingError / 40.0d, -1.0d, 1.0d);
            // "until" is the ticks left in the phase, and the waypoint number is shown 1-based.
            updateVehicleAutoDebug(String.format(Locale.ROOT,
                    "auto=escape-straight source=%s current=%s target=%s dist=%.2f heading=%.1f err=%.1f steer=%.2f throttle=%.2f currentSpeed=%.2f forwardSpeed=%.2f evadeRadius=%.1f until=%d wp=%d/%d route=%s",
                    target.source(),
                    formatVector(vehiclePosition),
                    formatVec(target.position()),
                    distance,
                    currentYaw,
                    headingError,
                    escapeSteering,
                    escapeThrottle,
                    currentSpeed,
                    forwardSpeed,
                    evadeRadius,
                    Math.max(0L, vehicleAutoStraightEscapeUntilTick - now),
                    target.waypointIndex() + 1,
                    Math.max(1, target.waypointCount()),
                    pathfinderRouteName));
            // Only pathfinder targets report progress; nav table targets have no route to report
            // on.
            if (target.source() == VehicleAutoDriveSource.PATHFINDER) {
                reportPathfinderRouteProgress(target, distance, escapeSpeed);
            }
            lastVehicleAutoSteeringInput = escapeSteering;
            return new VehicleAutoDriveAssist(true, escapeSteering, escapeThrottle, distance, escapeSpeed, currentSpeed, target.source(), target.waypointIndex(), target.waypointCount());
        }
        // Reaching here with a marker set means the escape has expired, so it is cleared before
        // stuck detection resumes.
        if (vehicleAutoStraightEscapeUntilTick != Long.MIN_VALUE) {
            vehicleAutoStraightEscapeUntilTick = Long.MIN_VALUE;
        }
        boolean reverseActive = vehicleAutoReverseUnstickUntilTick != Long.MIN_VALUE && now < vehicleAutoReverseUnstickUntilTick;
        // Stuck means at least 0.28 throttle, speed at most 0.35 and still more than 3.5 blocks
        // from the target.
        boolean likelyStuck = !reverseActive && throttleInput >= 0.28d && currentSpeed <= 0.35d && distance > 3.5d;
        if (!reverseActive && likelyStuck) {
            // The first stuck tick only records the start time; the reverse begins once 40 ticks
            // have passed with the vehicle still stuck.
            if (vehicleAutoStuckSinceTick == Long.MIN_VALUE) {
                vehicleAutoStuckSinceTick = now;
            } else if (now - vehicleAutoStuckSinceTick >= 40L) {
                vehicleAutoReverseUnstickUntilTick = now + vehicleAutoReverseUnstickTicks(evadeRadius);
                vehicleAutoStuckSinceTick = Long.MIN_VALUE;
                reverseActive = true;
            }
        } else if (!reverseActive) {
            // Any tick that is not stuck restarts the count, so the 40 ticks must be consecutive.
            vehicleAutoStuckSinceTick = Long.MIN_VALUE;
        }
        // Null tells the caller that no unstick override applies this tick.
        if (!reverseActive) return null;

        // Steering is measured against the flipped heading, because the vehicle moves tail-first.
        // Inside ±3° it is 0. Example: 20° of error gives 0.5, and 40° gives 1.0, which is capped
        // to 0.65.
        double reverseHeading = wrapDegrees(currentYaw + 180.0d);
        double reverseHeadingError = wrapDegrees(targetYaw - reverseHeading);
        double steeringInput = Math.abs(reverseHeadingError) <= 3.0d
                ? 0.0d
                : clampDouble(reverseHeadingError / 40.0d, -0.65d, 0.65d);
        // Fixed reverse throttle; the record reports a target speed of -2 for this phase.
        double reverseThrottle = -0.34d;
        updateVehicleAutoDebug(String.format(Locale.ROOT,
                "auto=reverse-unstick source=%s current=%s target=%s dist=%.2f heading=%.1f err=%.1f reverseErr=%.1f steer=%.2f throttle=%.2f currentSpeed=%.2f forwardSpeed=%.2f evadeRadius=%.1f until=%d wp=%d/%d route=%s",
                target.source(),
                formatVector(vehiclePosition),
                formatVec(target.position()),
                distance,
                currentYaw,
                headingError,
                reverseHeadingError,
                steeringInput,
                reverseThrottle,
                currentSpeed,
                forwardSpeed,
                evadeRadius,
                Math.max(0L, vehicleAutoReverseUnstickUntilTick - now),
                target.waypointIndex() + 1,
                Math.max(1, target.waypointCount()),
                pathfinderRouteName));
        if (target.source() == VehicleAutoDriveSource.PATHFINDER) {
            // Reverse phases report separately, along with the reverse heading error.
            reportPathfinderRouteReverse(target, distance, reverseHeadingError);
        }
        lastVehicleAutoSteeringInput = steeringInput;
        return new VehicleAutoDriveAssist(true, steeringInput, reverseThrottle, distance, -2.0d, currentSpeed, target.source(), target.waypointIndex(), target.waypointCount());
    }

    /**
     * Clears all three markers together so no partial phase survives.
     */
    private void resetVehicleAutoStuckState() {
        vehicleAutoStuckSinceTick = Long.MIN_VALUE;
        vehicleAutoReverseUnstickUntilTick = Long.MIN_VALUE;
        vehicleAutoStraightEscapeUntilTick = Long.MIN_VALUE;
    }


    /**
     * Dial value, or 22 when no dial exists, raised to fit the vehicle size. Example: wheelbase 8
     * gives 22, and track 10 gives 26, so the result is 26.
     */
    private double vehicleAutoEvadeRadius() {
        // Clamped to 10 → 36 blocks.
        FccCompositeControl dial = findControlByAnyLabel("Evade Radius Dial", "Evade Radius", "Auto Evade Radius", "Avoid Radius");
        double raw = dial == null ? 22.0d : controlValues.getOrDefault(dial.id(), dial.neutralValue());
        double wheelbase = vehicleWheelbaseBlocks();
        // Non-finite size values skip the raise and leave the dial value alone.
        if (Double.isFinite(wheelbase)) {
            // Grow the radius with wheelbase and track width.
            raw = Math.max(raw, wheelbase * 2.25d + 4.0d);
        }
        double track = vehicleTrackWidthBlocks();
        if (Double.isFinite(track)) {
            raw = Math.max(raw, track * 2.0d + 6.0d);
        }
        return clampDouble(raw, 10.0d, 36.0d);
    }

    /**
     * Returns the dial-derived reverse duration whenever it is positive.
     */
    private long vehicleAutoReverseUnstickTicks(double evadeRadius) {
        long explicit = autoAssistReverseTicks();
        if (explicit > 0L) return explicit;
        double t = (clampDouble(evadeRadius, 10.0d, 36.0d) - 10.0d) / 26.0d;
        return Math.round(48.0d + t * 48.0d); // 48 → 96 ticks, 2.4s → 4.8s
    }

    /**
     * Distance at which slowdown to approach speed begins; default 200, clamped to 50 to 800.
     */
    private double autoAssistApproachDistance() {
        FccCompositeControl dial = findControlByAnyLabel("Approach Distance Dial", "Approach Distance", "Slowdown Distance", "Arrival Slowdown");
        double raw = dial == null ? 200.0d : controlValues.getOrDefault(dial.id(), dial.neutralValue());
        return clampDouble(raw, 50.0d, 800.0d);
    }

    /**
     * Default 250 blocks, clamped to 50 to 1000.
     */
    private double autoAssistAnnounceIntervalBlocks() {
        FccCompositeControl dial = findControlByAnyLabel("Announcement Interval Dial", "Announcement Interval", "Announce Every", "Assistant Interval");
        double raw = dial == null ? 250.0d : controlValues.getOrDefault(dial.id(), dial.neutralValue());
        return clampDouble(raw, 50.0d, 1000.0d);
    }

    /**
     * Seconds are clamped to 2 to 10 and converted at 20 ticks per second. For example, the
     * 4-second default gives 80 ticks and 2.5 seconds gives 50.
     */
    private long autoAssistReverseTicks() {
        FccCompositeControl dial = findControlByAnyLabel("Reverse Time Dial", "Reverse Time", "Reverse Duration", "Unstick Reverse Time");
        double seconds = dial == null ? 4.0d : controlValues.getOrDefault(dial.id(), dial.neutralValue());
        seconds = clampDouble(seconds, 2.0d, 10.0d);
        return Math.max(1L, Math.round(seconds * 20.0d));
    }

    private long vehicleReverseTicksLeft() {
        // With no reverse running, reports the full configured duration rather than 0.
        if (vehicleAutoReverseUnstickUntilTick == Long.MIN_VALUE) return autoAssistReverseTicks();
        return Math.max(0L, vehicleAutoReverseUnstickUntilTick - serverTickCount);
    }

    private long vehicleAutoStraightEscapeTicks(double evadeRadius) {
        double t = (clampDouble(evadeRadius, 10.0d, 36.0d) - 10.0d) / 26.0d;
        // 24 → 64 ticks, 1.2s → 3.2s forward clear-out.
        return Math.round(24.0d + t * 40.0d);
    }

    /**
     * The stored text updates on every call. Logging needs the verbose flag and also passes
     * through hasServerTickElapsed with the last logged tick and a 5-tick interval.
     */
    private void updateVehicleAutoDebug(String message) {
        lastVehicleAutoDebug = message == null || message.isBlank() ? "auto=unknown" : message;
        if (!pathfinderDebugLoggingEnabled()) return;
        if (hasServerTickElapsed(lastVehicleAutoDebugLogTick, 5L)) {
            lastVehicleAutoDebugLogTick = serverTickCount;
            CreateStats.LOGGER.info("[PFDEBUG/FCC] pos={} {}", getBlockPos(), lastVehicleAutoDebug);
        }
    }

    private static boolean pathfinderDebugLoggingEnabled() {
        return DebugLogging.fccVerboseEnabled();
    }

    /**
     * Explains why no target was resolved by repeating the resolvers' checks in the same order.
     * The first failing check is named, and the final return covers the case where every input
     * looked valid.
     */
    private String autoHoldReason() {
        if (pathfinderComputerPos != null) {
            if (!pathfinderRouteAccepted) {
                return "pathfinder rejected status=" + basePathfinderStatus(pathfinderRouteStatus);
            }
            if (pathfinderGuidanceWaypoints.size() < 2) {
                return "pathfinder route too short wp=" + pathfinderGuidanceWaypoints.size();
            }
            if (isPathfinderGuidanceStale()) {
                return "pathfinder stale age=" + pathfinderGuidanceAgeTicks() + "t";
            }
            return "pathfinder projection failed wp=" + pathfinderRouteWaypointIndex + "/" + pathfinderGuidanceWaypoints.size();
        }
        // A non-null sensors object supplies the nav table position instead of the stored
        // navTablePos, matching resolveNavTableAutoDriveTarget.
        BlockPos nav = sensors != null ? sensors.effectiveNavTablePos() : navTablePos;
        if (nav == null) {
            return "no nav table target source";
        }
        BlockEntity targetBe = SableBridge.getBlockEntityOnContraption(level, nav);
        if (targetBe == null) {
            return "nav table block missing pos=" + nav.toShortString();
        }
        Vec3 navTarget = SableBridge.navTableTarget(targetBe);
        if (navTarget == null) {
            return "nav table has no target pos=" + nav.toShortString();
        }
        return "target resolver returned null navTarget=" + formatVec(navTarget);
    }

    private static String compactPathfinderStatus(String status) {
        String base = basePathfinderStatus(status);
        // Long statuses are cut to 217 characters plus "...", so the result is never over 220.
        if (base.length() <= 220) return base;
        return base.substring(0, 217) + "...";
    }

    /**
     * Strips every repeated rejected-status prefix, so a status that was wrapped more than once
     * reads as its innermost text; null or blank input gives "unknown".
     */
    private static String basePathfinderStatus(String status) {
        if (status == null || status.isBlank()) return "unknown";
        String base = status;
        String rejectedPrefix = "Hold: pathfinder rejected status=";
        while (base.startsWith(rejectedPrefix)) {
            base = base.substring(rejectedPrefix.length());
        }
        return base;
    }


    /**
     * Example with the default 200-block approach: a distance of 10 gives 3, 100 gives 7 and 300
     * gives 13.
     */
    private double autoTargetSpeedForDistance(double distance) {
        // The whole approach band shares one slowdown speed.
        if (distance <= 14.0d) return 3.0d;
        if (distance <= autoAssistApproachDistance()) return 7.0d;
        return 13.0d;
    }

    @Nullable
    private VehicleAutoDriveTarget resolveAutoDriveTarget() {
        boolean pathfinderSelected = isPathfinderModeActive();
        boolean navSelected = isNavTableModeActive();
        // An explicit PATHFINDER selection only falls back to the Nav Table when Nav Table
        // mode is active as well; otherwise Nav Table stays a fallback for auto modes.
        if (pathfinderSelected) {
            VehicleAutoDriveTarget pathfinderTarget = resolvePathfinderAutoDriveTarget();
            if (pathfinderTarget != null) return pathfinderTarget;
            return navSelected ? resolveNavTableAutoDriveTarget() : null;
        }
        if (navSelected) {
            return resolveNavTableAutoDriveTarget();
        }
        VehicleAutoDriveTarget pathfinderTarget = resolvePathfinderAutoDriveTarget();
        if (pathfinderTarget != null) return pathfinderTarget;
        return resolveNavTableAutoDriveTarget();
    }

    @Nullable
    private VehicleAutoDriveTarget resolveNavTableAutoDriveTarget() {
        BlockPos nav = sensors != null ? sensors.effectiveNavTablePos() : navTablePos;
        if (nav == null) return null;
        BlockEntity targetBe = SableBridge.getBlockEntityOnContraption(level, nav);
        if (targetBe == null) return null;
        Vec3 navTarget = SableBridge.navTableTarget(targetBe);
        if (navTarget == null) return null;
        return new VehicleAutoDriveTarget(navTarget, navTableMaxSpeed, VehicleAutoDriveSource.NAV_TABLE, 0, 0);
    }

    public void setNavTableMaxSpeed(String value) {
        // The value is clamped to 1 to 32; text that does not parse leaves the old value and does
        // not mark the block changed.
        try { navTableMaxSpeed = Math.max(1f, Math.min(32f, Float.parseFloat(value.trim()))); setChanged(); } catch (NumberFormatException ignored) {}
    }

    public void setPathfinderLookaheadScale(String value) {
        try {
            // Clamped to 0.5 to 3.0; input that does not parse is ignored.
            pathfinderLookaheadScale = Math.max(0.5f, Math.min(3.0f, Float.parseFloat(value.trim()))); setChanged();
        } catch (NumberFormatException ignored) {}
    }

    @Nullable
    private VehicleAutoDriveTarget resolvePathfinderAutoDriveTarget() {
        // Guards mirror autoHoldReason: an accepted route, at least two points and guidance that
        // is not stale.
        if (!pathfinderRouteAccepted || pathfinderGuidanceWaypoints.size() < 2 || isPathfinderGuidanceStale()) return null;
        PathfinderRouteProjection projection = projectOntoPathfinderRoute(vehicleNavigationWorldPosition());
        if (projection == null) return null;
        PathfinderElasticTarget target = pathfinderElasticTarget(projection);
        if (target == null) return null;
        int previousIndex = pathfinderRouteWaypointIndex;
        pathfinderRouteWaypointIndex = pathfinderProgressIndexForProjection(projection);
        // Saving and broadcasting happen only when progress moves, not on every resolve.
        if (previousIndex != pathfinderRouteWaypointIndex) {
            setChanged();
            broadcastSnapshot();
        }
        return new VehicleAutoDriveTarget(target.point(), target.speedLimit(), VehicleAutoDriveSource.PATHFINDER, pathfinderRouteWaypointIndex, pathfinderGuidanceWaypoints.size());
    }

    @Nullable
    private PathfinderElasticTarget pathfinderElasticTarget(PathfinderRouteProjection projection) {
        double lookahead = pathfinderTurnLimitedLookahead(projection, pathfinderTrackingLookahead());
        int lastIndex = pathfinderGuidanceWaypoints.size() - 1;
        // Keeps i + 1 a valid index even if the projection lies on the final point.
        int segmentIndex = Math.max(0, Math.min(projection.segmentIndex(), lastIndex - 1));
        Vec3 cursor = projection.point();
        double remaining = lookahead;
        for (int i = segmentIndex; i < lastIndex; i++) {
            Vec3 segmentEnd = pathfinderGuidanceWaypoints.get(i + 1);
            double length = horizontalDistance(cursor, segmentEnd);
            // Segments shorter than 0.0001 are passed over, so the division by length cannot blow
            // up.
            if (length > 0.0001d && remaining <= length) {
                return new PathfinderElasticTarget(lerp(cursor, segmentEnd, remaining / length), i + 1, pathfinderSpeedLimitRange(segmentIndex + 1, i + 1));
            }
            remaining -= length;
            cursor = segmentEnd;
        }
        // The look-ahead reaches past the route end, so the last waypoint is the target.
        return new PathfinderElasticTarget(pathfinderGuidanceWaypoints.get(lastIndex), lastIndex, pathfinderSpeedLimitRange(segmentIndex + 1, lastIndex));
    }

    private double pathfinderTrackingLookahead() {
        // Look-ahead distance scaled by the look-ahead slider; speed, wheelbase and
        // track width raise it within the scaled min/max band.
        double wheelbase = vehicleWheelbaseBlocks();
        double track = vehicleTrackWidthBlocks();
        double scale = pathfinderLookaheadScale;
        // Example at scale 1 with speed 8: base 12. A wheelbase of 10 suggests 9.5, which does not
        // raise it; max becomes max(18, 17.5) = 18, so the result is 12. At speed 20 the base of
        // 21 is clamped to 18.
        double base = 6.0d * scale + currentHorizontalSpeed() * 0.75d * scale;
        if (Double.isFinite(wheelbase)) {
            base = Math.max(base, (wheelbase * 0.75d + 2.0d) * scale);
        }
        if (Double.isFinite(track)) {
            base = Math.max(base, (track + 2.5d) * scale);
        }
        double min = 6.0d * scale;
        double max = 18.0d * scale;
        if (Double.isFinite(wheelbase)) {
            max = Math.max(max, (wheelbase * 1.35d + 4.0d) * scale);
        }
        return clampDouble(base, min, max);
    }

    /**
     * Finds the first corner of at least 28° within the requested distance and shortens the
     * look-ahead to reach only a little past it. Routes with fewer than three points have no inner
     * corner, so the request is returned unchanged.
     */
    private double pathfinderTurnLimitedLookahead(PathfinderRouteProjection projection, double requestedLookahead) {
        int lastIndex = pathfinderGuidanceWaypoints.size() - 1;
        if (lastIndex < 2) {
            return requestedLookahead;
        }
        int segmentIndex = Math.max(0, Math.min(projection.segmentIndex(), lastIndex - 1));
        double traveled = 0.0d;
        Vec3 cursor = projection.point();
        // The first angle is measured from the start of the vehicle's current segment.
        Vec3 previousTurnPoint = pathfinderGuidanceWaypoints.get(segmentIndex);
        for (int i = segmentIndex + 1; i < lastIndex; i++) {
            Vec3 turnPoint = pathfinderGuidanceWaypoints.get(i);
            Vec3 nextPoint = pathfinderGuidanceWaypoints.get(i + 1);
            traveled += horizontalDistance(cursor, turnPoint);
            double turnAngle = pathfinderTurnAngleDegrees(previousTurnPoint, turnPoint, nextPoint);
            if (turnAngle >= 28.0d) {
                double wheelbase = vehicleWheelbaseBlocks();
                // Example: a corner 5 blocks ahead at speed 10 gives a floor of 5.2. A wheelbase
                // of 6 suggests 3.3, so 5.2 is kept and the result is min(requested, 10.2), never
                // below 4.
                double speedFloor = 3.0d + currentHorizontalSpeed() * 0.22d;
                double stopShort = Double.isFinite(wheelbase)
                    ? Math.max(speedFloor, wheelbase * 0.55d)
                    : speedFloor;
                return Math.max(4.0d, Math.min(requestedLookahead, traveled + clampDouble(stopShort, 4.0d, 10.0d)));
            }
            // Scanning stops once the corners are farther than the requested look-ahead.
            if (traveled > requestedLookahead) {
                return requestedLookahead;
            }
            previousTurnPoint = turnPoint;
            cursor = turnPoint;
        }
        return requestedLookahead;
    }

    /**
     * Angle between the two legs in the horizontal plane only: 0 for straight, 90 for a right
     * angle, 180 for a U-turn. Legs shorter than 0.0001 count as straight, and the cosine is
     * clamped so rounding cannot push acos out of range.
     */
    private static double pathfinderTurnAngleDegrees(Vec3 from, Vec3 turn, Vec3 to) {
        double ax = turn.x - from.x;
        double az = turn.z - from.z;
        double bx = to.x - turn.x;
        double bz = to.z - turn.z;
        double aLen = Math.sqrt(ax * ax + az * az);
        double bLen = Math.sqrt(bx * bx + bz * bz);
        if (aLen < 0.0001d || bLen < 0.0001d) return 0.0d;
        double dot = (ax * bx + az * bz) / (aLen * bLen);
        dot = clampDouble(dot, -1.0d, 1.0d);
        return Math.toDegrees(Math.acos(dot));
    }

}
