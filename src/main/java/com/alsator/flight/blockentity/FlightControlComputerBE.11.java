/*
 * Computes automatic driving commands for a ground vehicle and for an airship, and records a debug
 * string for every decision. For vehicles, computeVehicleAutoDriveAssist checks whether any auto
 * mode is on and resolves a target from a pathfinder route or nav table. It then turns the
 * horizontal offset into steering and throttle through a cascade of cases: arrived, facing away,
 * normal tracking, or a reverse-unstick override. For airships, applyAirshipAutoDriveAssist finds
 * the thrust and yaw controls, then passes the computed assist through flip-lock, post-flip hold
 * and ramp states keyed on serverTickCount. Fields such as lastVehicleAutoSteeringInput and the
 * airship incident limits carry state from one call to the next.
 */
package com.alsator.flight.blockentity;
import com.alsator.flight.control.SensorDiscovery;
import com.alsator.flight.runtime.PurePursuit;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccControlRole;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {
    /**
     * Steering chosen on the previous vehicle call. It is zeroed on the inactive and hold paths
     * and read by the near-180° sign lock, so it must hold the last real steering value for that
     * lock to work.
     */
    private double lastVehicleAutoSteeringInput = 0.0D;
    private String lastAirshipAutoDebug = "airship=off";
    /**
     * NaN whenever airship auto drive is off, controls are missing or there is no nav target.
     */
    private double lastAirshipAutoTargetDistance = Double.NaN;
    private boolean airshipAutoFlipWasActive;
    /**
     * Tick before which the airship stays in post-flip hold; Long.MIN_VALUE means no deadline. The
     * hold debug prints max(0, this - serverTickCount) as the remaining ticks.
     */
    private long airshipAutoPostFlipHoldUntilTick = Long.MIN_VALUE;
    /**
     * Starting thrust and yaw incident limits (0.12 and 0.18), printed in the flip-lock and
     * flip-hold debug strings.
     */
    private double airshipAutoIncidentThrustLimit = 0.12D;
    private double airshipAutoIncidentYawLimit = 0.18D;
    /**
     * Used for debug output only when sensors is null; otherwise sensors.effectiveNavTablePos() is
     * shown instead.
     */
    @Nullable
    private BlockPos navTablePos;

    /**
     * Where a vehicle target came from. PATHFINDER selects pure-pursuit steering, the turn-radius
     * cruise floor and route progress reports.
     */
    private enum VehicleAutoDriveSource {
        NO_TARGET,
        PATHFINDER,
        NAV_TABLE
    }

    /**
     * waypointIndex is zero-based: debug prints index + 1 over max(1, count), so index 0 with
     * count 0 shows as "1/1".
     */
    private record VehicleAutoDriveTarget(Vec3 position, double speedLimit, VehicleAutoDriveSource source, int waypointIndex, int waypointCount) {
    }

    /**
     * active is false only from inactive(). The hold variants stay active with zero steering, so
     * their throttle can still be applied as braking.
     */
    private record VehicleAutoDriveAssist(boolean active, double steeringInput, double throttleInput,
                                          double distanceToTarget, double targetSpeed, double currentSpeed,
                                          VehicleAutoDriveSource source, int waypointIndex, int waypointCount) {
        private static VehicleAutoDriveAssist inactive() {
            // Distance is NaN and source is null, so callers must not dereference source on an
            // inactive assist.
            return new VehicleAutoDriveAssist(false, 0.0D, 0.0D, Double.NaN, 0.0D, 0.0D, null, 0, 0);
        }

        private static VehicleAutoDriveAssist hold(VehicleAutoDriveSource source) {
            return new VehicleAutoDriveAssist(true, 0.0D, 0.0D, Double.NaN, 0.0D, 0.0D, source, 0, 0);
        }

        private static VehicleAutoDriveAssist hold(VehicleAutoDriveSource source, double throttleInput, double currentSpeed) {
            return new VehicleAutoDriveAssist(true, 0.0D, throttleInput, Double.NaN, 0.0D, currentSpeed, source, 0, 0);
        }
    }

    /**
     * phase is passed straight to the assistant announcement and the debug string.
     */
    private record AirshipAutoDriveAssist(double steeringInput, double thrustInput, double distanceToTarget,
                                          double targetSpeed, double currentSpeed, String phase, Vec3 target) {
    }

    @Nullable
    private BlockPos pathfinderComputerPos;
    /**
     * Route name appears at the end of every vehicle debug line that carries a target.
     */
    private String pathfinderRouteName = "";
    private String pathfinderRouteStatus = "No Pathfinder linked";
    private boolean pathfinderRouteAccepted;
    /**
     * Only its size is read here, as pfWp in the no-target debug line.
     */
    private final List<Vec3> pathfinderGuidanceWaypoints = new ArrayList<>();
    /**
     * Tick clock that the airship hold and ramp checks compare against; it is read once per
     * airship call as currentTick.
     */
    private long serverTickCount = 0L;
    @Nullable
    private SensorDiscovery sensors;
    /**
     * Starts as NaN and is passed as tiltDeg into every flip-lock and recovery step.
     */
    private double lastFlipPreventionTiltDeg = Double.NaN;

    /**
     * Estimated minimum turning radius from the wheelbase and track width, clamped to 3..8 blocks.
     */
    private double vehicleMinTurnRadiusBlocks() {
        double wheelbase = vehicleWheelbaseBlocks();
        double trackWidth = vehicleTrackWidthBlocks();
        // Example: a wheelbase of 3 gives 3.9. A non-finite wheelbase, or one of 0.5 or less,
        // falls back to 4.
        double radius = Double.isFinite(wheelbase) && wheelbase > 0.5D
                ? wheelbase * 1.3D : 4.0D;
        if (Double.isFinite(trackWidth) && trackWidth > 0.5D) {
            // Wide vehicles need a larger radius. Track 4 gives max(3.9, 4.0) = 4.0.
            radius = Math.max(radius, trackWidth * 0.5D + 2.0D);
        }
        // Example: a wheelbase of 8 gives 10.4, which is clamped down to 8.
        return clampDouble(radius, 3.0D, 8.0D);
    }

    /**
     * Pure pursuit steering toward a target at the given heading error and chord distance.
     */
    private double pathfinderPurePursuitSteering(double errorDeg, double chordM) {
        // The radius is recomputed on every call, so changes to the vehicle geometry take effect
        // immediately.
        return PurePursuit.steer(errorDeg, chordM, vehicleMinTurnRadiusBlocks(), 3.0D);
    }

    /**
     * Decides the vehicle assist in a fixed order: mode off, no target, arrived, facing away, then
     * normal tracking. A reverse-unstick override can still replace the tracking result. Every
     * early return resets the stuck state so that a later call starts fresh.
     */
    private VehicleAutoDriveAssist computeVehicleAutoDriveAssist() {
        boolean autoDriveSwitchActive = isVehicleControlActive("Auto Drive Switch", "Auto Drive", "Self Drive", "Self Driving");
        boolean pathfinderActive = isPathfinderModeActive();
        boolean navTableActive = isNavTableModeActive();
        if (!autoDriveSwitchActive && !pathfinderActive && !navTableActive) {
            lastVehicleAutoSteeringInput = 0.0D;
            resetVehicleAutoStuckState();
            updateVehicleAutoDebug("auto=off computer=" + formatBlockPos(pathfinderComputerPos)
                    + " nav=" + formatBlockPos(sensors != null ? sensors.effectiveNavTablePos() : navTablePos)
                    + " pfAccepted=" + pathfinderRouteAccepted
                    + " pfStatus=" + pathfinderRouteStatus);
            return VehicleAutoDriveAssist.inactive();
        }

        VehicleAutoDriveTarget target = resolveAutoDriveTarget();
        // No usable target, even though a mode is on. Steering memory is cleared so that stale
        // sign locking cannot occur later.
        if (target == null) {
            String holdReason = autoHoldReason();
            updateVehicleAutoDebug("auto=no-target reason=" + holdReason
                    + " current=" + formatVector(currentContraptionWorldPosition())
                    + " computer=" + formatBlockPos(pathfinderComputerPos)
                    + " nav=" + formatBlockPos(sensors != null ? sensors.effectiveNavTablePos() : navTablePos)
                    + " pfAccepted=" + pathfinderRouteAccepted
                    + " pfWp=" + pathfinderGuidanceWaypoints.size()
                    + " pfAge=" + pathfinderGuidanceAgeTicks()
                    + " pfStatus=" + pathfinderRouteStatus);
            // Only pathfinder mode reports the hold back to the route; the switch and nav-table
            // modes just go inactive.
            if (pathfinderActive) {
                reportPathfinderSafetyHold("Hold: " + holdReason);
            }
            lastVehicleAutoSteeringInput = 0.0D;
            resetVehicleAutoStuckState();
            return VehicleAutoDriveAssist.inactive();
        }

        Vector3d currentPosition = vehicleNavigationWorldPosition();
        // Distance is horizontal only and ignores Y. A delta of (3, 4) gives 5.
        double deltaX = target.position().x - currentPosition.x;
        double deltaZ = target.position().z - currentPosition.z;
        double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        // Arrival radius is 3.5 blocks. The result is an active hold rather than inactive, so the
        // brake throttle is still applied.
        if (distance <= 3.5D) {
            double horizontalSpeed = currentHorizontalSpeed();
            double forwardSpeed = currentForwardSpeed(currentHeadingDeg());
            double throttle = autoHoldBrakeThrottle(horizontalSpeed, forwardSpeed);
            updateVehicleAutoDebug(String.format(Locale.ROOT,
                    "auto=hold-arrived source=%s current=%s target=%s dist=%.2f speed=%.2f forwardSpeed=%.2f brake=%.2f wp=%d/%d route=%s",
                    target.source(), formatVector(currentPosition), formatVec(target.position()), distance, horizontalSpeed,
                    forwardSpeed, throttle,
                    target.waypointIndex() + 1, Math.max(1, target.waypointCount()), pathfinderRouteName));
            if (target.source() == VehicleAutoDriveSource.PATHFINDER) {
                reportPathfinderRouteArrived(target, distance);
            }
            lastVehicleAutoSteeringInput = 0.0D;
            resetVehicleAutoStuckState();
            maybeAnnounceAutoAssistant("arrived", distance, horizontalSpeed, 0.0D, target.position(), 0L);
            return VehicleAutoDriveAssist.hold(target.source(), throttle, horizontalSpeed);
        }

        double targetAngle = yawDegreesFromVector(deltaX, deltaZ);
        double headingDeg = currentHeadingDeg();
        // Without a valid heading, the heading is set to the bearing so the error becomes 0 and
        // the vehicle drives straight.
        if (!Double.isFinite(headingDeg)) {
            headingDeg = targetAngle;
        }
        double errorDeg = wrapDegrees(targetAngle - headingDeg);
        // Close to the target but facing away from it (110° or more off-bearing). If nearly stopped,
        // reverse to re-acquire the heading; if still carrying speed, brake and hold.
        if (distance <= 12.0D && Math.abs(errorDeg) >= 110.0D) {
            // Speed at or below 2.5 means reversing; anything faster falls through to a braking
            // hold.
            double horizontalSpeed = currentHorizontalSpeed();
            double forwardSpeed = currentForwardSpeed(headingDeg);
            if (horizontalSpeed <= 2.5D) {
                // Error is measured against the rear-facing heading. Example: heading 0 and
                // bearing 170 give an error of 170; the reversed heading of 180 gives -10, so
                // steering is -10/40 = -0.25.
                double reverseErrorDeg = wrapDegrees(targetAngle - wrapDegrees(headingDeg + 180.0D));
                double reverseStering = Math.abs(reverseErrorDeg) <= 3.0D ? 0.0D : clampDouble(reverseErrorDeg / 40.0D, -0.65D, 0.65D);
                // Aims forward speed at -2. At forward 0 this gives -0.24; at forward -1 it gives
                // -0.12. A NaN forward speed counts as 0, and the result is clamped to
                // -0.35..0.20.
                double reverseThrottle = clampDouble((-2.0D - (Double.isFinite(forwardSpeed) ? forwardSpeed : 0.0D)) * 0.12D, -0.35D, 0.20D);
                updateVehicleAutoDebug(String.format(Locale.ROOT,
                        "auto=reverse-reacquire source=%s current=%s target=%s dist=%.2f heading=%.1f err=%.1f reverseErr=%.1f steer=%.2f throttle=%.2f currentSpeed=%.2f forwardSpeed=%.2f wp=%d/%d route=%s",
                        target.source(), formatVector(currentPosition), formatVec(target.position()), distance, headingDeg,
                        errorDeg, reverseErrorDeg, reverseStering, reverseThrottle, horizontalSpeed, forwardSpeed,
                        target.waypointIndex() + 1, Math.max(1, target.waypointCount()), pathfinderRouteName));
                if (target.source() == VehicleAutoDriveSource.PATHFINDER) {
                    reportPathfinderRouteReverse(target, distance, reverseErrorDeg);
                }
                lastVehicleAutoSteeringInput = reverseStering;
                resetVehicleAutoStuckState();
                maybeAnnounceAutoAssistant("reverse", distance, horizontalSpeed,
                        horizontalSpeed > 0.1D ? distance / Math.max(0.1D, horizontalSpeed) : Double.NaN, target.position(), autoAssistReverseTicks());
                // Target speed is reported as -2 to match the reverse throttle goal.
                return new VehicleAutoDriveAssist(true, reverseStering, reverseThrottle, distance,
                        -2.0D, horizontalSpeed, target.source(), target.waypointIndex(), target.waypointCount());
            }
            // Still moving above 2.5 while facing away means the vehicle has overshot, so it
            // brakes instead of reversing at speed.
            double brakeThrottle = autoHoldBrakeThrottle(horizontalSpeed, forwardSpeed);
            updateVehicleAutoDebug(String.format(Locale.ROOT,
                    "auto=hold-overshot source=%s current=%s target=%s dist=%.2f heading=%.1f err=%.1f speed=%.2f forwardSpeed=%.2f brake=%.2f wp=%d/%d route=%s",
                    target.source(), formatVector(currentPosition), formatVec(target.position()), distance, headingDeg,
                    errorDeg, horizontalSpeed, forwardSpeed, brakeThrottle, target.waypointIndex() + 1, Math.max(1, target.waypointCount()), pathfinderRouteName));
            if (target.source() == VehicleAutoDriveSource.PATHFINDER) {
                reportPathfinderSafetyHold("Hold: overshot route target");
            }
            lastVehicleAutoSteeringInput = 0.0D;
            resetVehicleAutoStuckState();
            return VehicleAutoDriveAssist.hold(target.source(), brakeThrottle, horizontalSpeed);
        }

        // Non-pathfinder steering has a 3° deadband and is proportional beyond it. Example: 20°
        // gives 0.5, and 40° or more saturates at ±1.
        double steering = target.source() == VehicleAutoDriveSource.PATHFINDER
                ? pathfinderPurePursuitSteering(errorDeg, distance)
                : Math.abs(errorDeg) <= 3.0D ? 0.0D : clampDouble(errorDeg / 40.0D, -1.0D, 1.0D);
        // Near 180deg the bearing sign can flip on every update. Commit to the sign established
        // by the previous steering input instead.
        if (Math.abs(Math.abs(errorDeg) - 180.0D) < 8.0D && Math.abs(lastVehicleAutoSteeringInput) > 0.05D) {
            // Example: with an error of 176 and a previous steering of -0.3, a computed +1 becomes
            // -1. The magnitude never drops below 0.65 while the lock holds.
            steering = Math.copySign(Math.max(Math.abs(steering), 0.65D), lastVehicleAutoSteeringInput);
        }
        double targetSpeed = target.speedLimit();
        // A missing, NaN or non-positive route limit falls back to a distance-based speed.
        if (!Double.isFinite(targetSpeed) || targetSpeed <= 0.0D) {
            targetSpeed = autoTargetSpeedForDistance(distance);
        }
        // Pathfinder routes get a minimum cruise speed derived from the turn radius when far from the
        // target; other sources slow down for large heading errors.
        if (target.source() == VehicleAutoDriveSource.PATHFINDER) {
            if (distance > 14.0D) {
                // Example: a radius of 4 gives sqrt(14.4) ≈ 3.79, which is raised to 4; a radius
                // of 8 gives about 5.37.
                targetSpeed = Math.max(targetSpeed, clampDouble(Math.sqrt(3.6D * vehicleMinTurnRadiusBlocks()), 4.0D, 6.5D));
            }
        } else if (Math.abs(errorDeg) > 55.0D) {
            targetSpeed = Math.min(targetSpeed, 3.0D);
        } else if (Math.abs(errorDeg) > 30.0D) {
            targetSpeed = Math.min(targetSpeed, 7.0D);
        }
        double horizontalSpeed = currentHorizontalSpeed();
        double forwardSpeed = currentForwardSpeed(headingDeg);
        // Proportional throttle with gain 0.12, where backward motion counts as zero forward
        // speed. Example: target 6 with forward 2 gives 0.48. A NaN forward speed uses the
        // horizontal speed instead.
        double throttle = clampDouble((targetSpeed - (Double.isFinite(forwardSpeed) ? Math.max(0.0D, forwardSpeed) : horizontalSpeed)) * 0.12D, -0.25D, 0.82D);
        if (Double.isFinite(forwardSpeed) && forwardSpeed < -0.75D) {
            // Rolling backward faster than 0.75 forces positive throttle. Forward -2 gives at
            // least 0.2, and this floor is capped at 0.35.
            throttle = Math.max(throttle, Math.min(0.35D, -forwardSpeed * 0.10D));
        }
        if (distance < 14.0D) {
            // Inside 14 blocks throttle never exceeds 0.35, which also overrides the rollback
            // floor above.
            throttle = Math.min(throttle, 0.35D);
        }
        // A non-null result overrides tracking entirely. That path returns without updating
        // lastVehicleAutoSteeringInput or reporting route progress.
        VehicleAutoDriveAssist reverseAssist = autoReverseUnstickAssist(target, currentPosition, distance, targetAngle, headingDeg, errorDeg,
                horizontalSpeed, forwardSpeed, throttle);
        if (reverseAssist != null) {
            // ETA is NaN at 0.1 or less speed, which avoids a division near zero.
            double eta = horizontalSpeed > 0.1D ? distance / Math.max(0.1D, horizontalSpeed) : Double.NaN;
            maybeAnnounceAutoAssistant(reverseAssist.throttleInput() < 0.0D ? "reverse" : "reacquire", distance, horizontalSpeed, eta, target.position(), vehicleReverseTicksLeft());
            return reverseAssist;
        }
        // Stored only on the tracking path, so the next call's 180° lock follows the steering that
        // was actually applied.
        lastVehicleAutoSteeringInput = steering;
        if (target.source() == VehicleAutoDriveSource.PATHFINDER) {
            reportPathfinderRouteProgress(target, distance, targetSpeed);
        }
        updateVehicleAutoDebug(String.format(Locale.ROOT,
                "auto=track source=%s current=%s target=%s dist=%.2f bearing=%.1f heading=%.1f err=%.1f steer=%.2f minR=%.2f throttle=%.2f targetSpeed=%.2f currentSpeed=%.2f forwardSpeed=%.2f wp=%d/%d route=%s computer=%s",
                target.source(), formatVector(currentPosition), formatVec(target.position()), distance, targetAngle, headingDeg,
                errorDeg, steering, vehicleMinTurnRadiusBlocks(), throttle, targetSpeed, horizontalSpeed, forwardSpeed,
                target.waypointIndex() + 1, Math.max(1, target.waypointCount()), pathfinderRouteName, formatBlockPos(pathfinderComputerPos)));
        // The phase switches from cruise to approach once the distance falls within
        // autoAssistApproachDistance().
        maybeAnnounceAutoAssistant(distance <= autoAssistApproachDistance() ? "approach" : "cruise", distance, horizontalSpeed,
                horizontalSpeed > 0.1D ? distance / Math.max(0.1D, horizontalSpeed) : Double.NaN, target.position(), 0L);
        return new VehicleAutoDriveAssist(true, steering, throttle, distance, targetSpeed, horizontalSpeed,
                target.source(), target.waypointIndex(), target.waypointCount());
    }

    /**
     * Returns true when either control value changed. The order matters: off and missing-control
     * checks come first, then no-target release, then the flip lock, then post-flip hold, and only
     * after that normal commands, possibly ramp-limited.
     */
    private boolean applyAirshipAutoDriveAssist(boolean governorActive) {
        // Prefer controls bound by role, fall back to well-known labels.
        boolean autoDriveActive = isAnyAutoDriveActive();
        // Both controls are looked up before the auto check, because the missing-control branch
        // needs to report which one is absent.
        FccCompositeControl thrust = findControlByRole(FccControlRole.THRUST);
        if (thrust == null) {
            thrust = findControlByAnyLabel("Thrust Lever", "Thrust", "Throttle");
        }
        FccCompositeControl yaw = findControlByRole(FccControlRole.YAW);
        if (yaw == null) {
            yaw = findControlByAnyLabel("Yaw Wheel", "Yaw", "Steering Wheel", "Steering");
        }

        if (!autoDriveActive) {
            resetAirshipAutoState();
            lastAirshipAutoDebug = "airship=off";
            lastAirshipAutoTargetDistance = Double.NaN;
            return false;
        }
        // Missing either control resets state and returns false without touching the control that
        // was found.
        if (thrust == null || yaw == null) {
            resetAirshipAutoState();
            lastAirshipAutoDebug = "airship=hold missingControls thrust=" + (thrust != null) + " yaw=" + (yaw != null);
            lastAirshipAutoTargetDistance = Double.NaN;
            return false;
        }

        VehicleAutoDriveTarget target = resolveNavTableAutoDriveTarget();
        if (target == null) {
            // No nav table target: release both controls toward zero.
            resetAirshipAutoState();
            lastAirshipAutoDebug = "airship=hold noNavTarget reason=" + autoHoldReason();
            lastAirshipAutoTargetDistance = Double.NaN;
            // Uses | rather than || so both controls are always released, even when the first call
            // returns true.
            return setSignedControlValue(thrust, 0.0D, 0.018D) | setSignedControlValue(yaw, 0.0D, 0.035D);
        }

        // One tick snapshot is used for all hold and ramp decisions in this call, so they agree
        // with each other.
        long currentTick = serverTickCount;
        double tiltDeg = lastFlipPreventionTiltDeg;
        if (governorActive) {
            // The flip governor is active: lock in the incident and zero both controls.
            beginAirshipAutoFlipLock(thrust, yaw, target, tiltDeg);
            double currentDistance = airshipAutoDistanceToTarget(target);
            lastAirshipAutoTargetDistance = currentDistance;
            boolean changed = setSignedControlValue(thrust, 0.0D) | setSignedControlValue(yaw, 0.0D);
            lastAirshipAutoDebug = String.format(Locale.ROOT,
                    "airship=flip-lock target=%s dist=%.1f tilt=%s incidentThrust=%.2f incidentYaw=%.2f",
                    formatVec(target.position()), currentDistance, formatDegrees(tiltDeg),
                    airshipAutoIncidentThrustLimit, airshipAutoIncidentYawLimit);
            return changed;
        }
        // The flag is still set on the first call after the governor releases, and that call
        // starts the post-flip recovery.
        if (airshipAutoFlipWasActive) {
            beginAirshipAutoPostFlipRecovery(currentTick, tiltDeg);
        }
        // Finishing first means an expired hold is cleared before the hold check below, so the
        // ramp can begin on the same tick.
        finishAirshipAutoPostFlipRecoveryIfDone(currentTick);
        if (isAirshipAutoPostFlipHold(currentTick)) {
            // Post-flip hold: keep both controls at zero until the hold expires.
            clearAirshipAutoBlockedMotionState();
            double currentDistance = airshipAutoDistanceToTarget(target);
            lastAirshipAutoTargetDistance = currentDistance;
            boolean changed = setSignedControlValue(thrust, 0.0D) | setSignedControlValue(yaw, 0.0D);
            lastAirshipAutoDebug = String.format(Locale.ROOT,
                    "airship=flip-hold target=%s dist=%.1f holdTicks=%d tilt=%s incidentThrust=%.2f incidentYaw=%.2f",
                    formatVec(target.position()), currentDistance,
                    Math.max(0L, airshipAutoPostFlipHoldUntilTick - currentTick),
                    formatDegrees(tiltDeg), airshipAutoIncidentThrustLimit, airshipAutoIncidentYawLimit);
            return changed;
        }

        // The assist is computed only after both holds have been passed.
        AirshipAutoDriveAssist assist = computeAirshipAutoDriveAssist(target);
        boolean inPostFlipRecovery = isAirshipAutoPostFlipRamp(currentTick);
        // During the ramp, a tilt that shouldRestartAirshipAutoRecoveryHold rejects restarts the
        // hold from this tick and zeroes both controls again.
        if (inPostFlipRecovery && shouldRestartAirshipAutoRecoveryHold(tiltDeg)) {
            beginAirshipAutoPostFlipRecovery(currentTick, tiltDeg);
            double currentDistance = assist.distanceToTarget();
            lastAirshipAutoTargetDistance = currentDistance;
            boolean changed = setSignedControlValue(thrust, 0.0D) | setSignedControlValue(yaw, 0.0D);
            lastAirshipAutoDebug = String.format(Locale.ROOT,
                    "airship=flip-hold target=%s dist=%.1f tilt=%s reason=tilt-worsened",
                    formatVec(target.position()), currentDistance, formatDegrees(tiltDeg));
            return changed;
        }
        // While ramping up after a flip, limit the commands.
        if (inPostFlipRecovery) {
            assist = clampAirshipAutoRecoveryRamp(assist, currentTick);
        }
        lastAirshipAutoTargetDistance = assist.distanceToTarget();
        // Same third arguments (0.018 thrust, 0.035 yaw) as the no-target release. | keeps both
        // updates running.
        boolean changed = setSignedControlValue(thrust, assist.thrustInput(), 0.018D)
                | setSignedControlValue(yaw, assist.steeringInput(), 0.035D);
        // Pre-danger commands and the reachable cap are recorded only during normal cruise, so
        // values limited by the ramp are never stored as references.
        if (!inPostFlipRecovery) {
            rememberAirshipAutoPreDangerCommand(thrust, yaw, assist, tiltDeg);
            updateAirshipAutoReachableCapDuringCruise(assist, tiltDeg);
        }
        // Example: distance 50 at speed 5 gives an ETA of 10. Speed at or below 0.1, or a
        // non-finite distance, gives NaN.
        double eta = assist.currentSpeed() > 0.1D && Double.isFinite(assist.distanceToTarget())
                ? assist.distanceToTarget() / Math.max(0.1D, assist.currentSpeed()) : Double.NaN;
        // Airships use the five-argument announcement, without the reverse-tick count passed on
        // the vehicle path.
        maybeAnnounceAutoAssistant(assist.phase(), assist.distanceToTarget(), assist.currentSpeed(), eta, assist.target());
        lastAirshipAutoDebug = String.format(Locale.ROOT,
                "airship=%s target=%s dist=%.1f thrust=%.2f yaw=%.2f targetSpeed=%.2f speed=%.2f eta=%s",
                assist.phase(), formatVec(assist.target()), assist.distanceToTarget(), assist.thrustInput(),
                assist.steeringInput(), assist.targetSpeed(), assist.currentSpeed(), formatEta(eta));
        return changed;
    }

}
