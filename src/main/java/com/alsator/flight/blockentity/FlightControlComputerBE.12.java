/*
 * Computes the autopilot's steering and thrust for an airship, and runs the recovery modes that
 * override it. computeAirshipAutoDriveAssist measures the horizontal offset to the target and the
 * heading error. It calls sampleAirshipYawRate, which also tunes the steering gain and polarity,
 * and airshipAutoCruiseThrust, a leaky PI speed loop. It then lets airshipReverseOrReacquireAssist
 * replace the result when the ship is stuck. A separate flip recovery runs as a lock, then a
 * 40-tick hold, then a 110-tick ramp whose output limits come from a snapshot frozen at the
 * incident. All of this state lives in fields timed against serverTickCount, with Long.MIN_VALUE
 * and NaN meaning "not set".
 */
package com.alsator.flight.blockentity;
import com.alsator.DebugLogging;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {
    /**
     * Last steering command actually returned; read by the near-180° breakaway, the wrong-way
     * detector and the reacquire bias.
     */
    private double lastAirshipAutoSteeringInput = 0.0;

    /**
     * Previous heading sample; differenced against the new heading to get the yaw rate, NaN until
     * the first sample.
     */
    private double lastAirshipAutoHeadingDeg = Double.NaN;

    /**
     * Previous heading error, used to detect sign crossings (overshoots) between samples.
     */
    private double lastAirshipAutoHeadingErrorDeg = Double.NaN;

    private long lastAirshipAutoHeadingTick = Long.MIN_VALUE;

    /**
     * Overshoot score kept in 0..6; each point cuts the learned steering gain by 0.11.
     */
    private double airshipAutoOverturnScore = 0.0;

    /**
     * Either 1 or -1; multiplies steering and is negated after 50 net wrong-way ticks.
     */
    private int airshipAutoSteeringPolarity = 1;

    private long airshipAutoWrongWayTicks = 0L;

    /**
     * Integral term of the cruise speed loop, clamped to -0.14..0.42 (0.22 near the target).
     */
    private double airshipAutoSpeedIntegral = 0.0;

    /**
     * Radius in blocks inside which the target counts as near, which tightens the thrust limits
     * and the integral cap.
     */
    private double lastAirshipAutoApproachWindowBlocks = 90.0;

    /**
     * Tick at which full thrust with no motion began; Long.MIN_VALUE while moving normally.
     */
    private long airshipAutoStuckSinceTick = Long.MIN_VALUE;

    private long airshipAutoReverseUntilTick = Long.MIN_VALUE;

    /**
     * End of the post-reverse window that drives slowly forward with a sideways bias.
     */
    private long airshipAutoReacquireUntilTick = Long.MIN_VALUE;

    /**
     * Either 1 or -1; the side that reverse and reacquire steering lean toward, flipped on every
     * new stuck detection.
     */
    private int airshipAutoAvoidSide = 1;

    /**
     * True while the flip lock is in force; it gates the one-time incident snapshot in
     * beginAirshipAutoFlipLock.
     */
    private boolean airshipAutoFlipWasActive = false;

    private long airshipAutoPostFlipHoldUntilTick = Long.MIN_VALUE;

    private long airshipAutoPostFlipRampStartTick = Long.MIN_VALUE;

    private long airshipAutoPostFlipRampUntilTick = Long.MIN_VALUE;

    /**
     * Snapshot of the last commands and readings taken while tilt was at or below 20°; the Tick
     * field dates it.
     */
    private double airshipAutoPreDangerThrust = 0.0D;

    private double airshipAutoPreDangerYaw = 0.0D;

    private double airshipAutoPreDangerSpeed = Double.NaN;

    private double airshipAutoPreDangerTargetSpeed = Double.NaN;

    private double airshipAutoPreDangerTiltDeg = Double.NaN;

    private long airshipAutoPreDangerTick = Long.MIN_VALUE;

    /**
     * Thrust and yaw ceilings used during the post-flip ramp; the defaults equal the lower clamp
     * bounds set when a snapshot is frozen.
     */
    private double airshipAutoIncidentThrustLimit = 0.12;

    private double airshipAutoIncidentYawLimit = 0.18;

    /**
     * Tilt seen at the previous recovery check; NaN when no recovery is in progress.
     */
    private double lastAirshipAutoRecoveryTiltDeg = Double.NaN;

    /**
     * Tick clock that every timer and snapshot age in this class is compared against.
     */
    private long serverTickCount = 0L;

    /**
     * Where to drive and how fast, plus the waypoint position within its source.
     */
    private record VehicleAutoDriveTarget(Vec3 position, double speedLimit, FlightControlComputerBE.VehicleAutoDriveSource source, int waypointIndex, int waypointCount) {
    }

    /**
     * One tick's output: steering and thrust commands plus the distance, speeds, phase label and
     * target behind them.
     */
    private record AirshipAutoDriveAssist(double steeringInput, double thrustInput, double distanceToTarget, double targetSpeed, double currentSpeed, String phase, Vec3 target) {
    }

    /**
     * Freezes the incident limits only on the first call of a flip, so repeated calls while still
     * tipped do not replace them with commands issued during the flip. Every call clears the stuck
     * and reverse state and records the tilt.
     */
    private void beginAirshipAutoFlipLock(
            FccCompositeControl control,
            FccCompositeControl yawControl,
            FlightControlComputerBE.VehicleAutoDriveTarget target,
            double tiltDeg
    ) {
        if (!this.airshipAutoFlipWasActive) {
            this.freezeAirshipAutoIncidentSnapshot(control, yawControl, target, tiltDeg);
            DebugLogging.fccInfo(
                    "[FCC@{}] airship auto flip lock tilt={} preDangerTilt={} thrustLimit={} yawLimit={}",
                    this.getBlockPos(),
                    formatDegrees(tiltDeg),
                    formatDegrees(this.airshipAutoPreDangerTiltDeg),
                    String.format(Locale.ROOT, "%.2f", this.airshipAutoIncidentThrustLimit),
                    String.format(Locale.ROOT, "%.2f", this.airshipAutoIncidentYawLimit)
            );
        }
        this.airshipAutoFlipWasActive = true;
        this.clearAirshipAutoBlockedMotionState();
        this.lastAirshipAutoRecoveryTiltDeg = tiltDeg;
    }

    /**
     * Ends the lock and starts a 40-tick zero-thrust hold, then a 110-tick ramp; at now=1000 the
     * hold lasts to 1040 and the ramp runs 1040..1150.
     */
    private void beginAirshipAutoPostFlipRecovery(long now, double tiltDeg) {
        this.airshipAutoFlipWasActive = false;
        this.airshipAutoPostFlipHoldUntilTick = now + 40L;
        this.airshipAutoPostFlipRampStartTick = this.airshipAutoPostFlipHoldUntilTick;
        this.airshipAutoPostFlipRampUntilTick = this.airshipAutoPostFlipRampStartTick + 110L;
        this.lastAirshipAutoRecoveryTiltDeg = tiltDeg;
        this.clearAirshipAutoBlockedMotionState();
        DebugLogging.fccInfo(
                "[FCC@{}] airship auto post-flip recovery hold={} ramp={} tilt={} thrustLimit={} yawLimit={}",
                this.getBlockPos(),
                40L,
                110L,
                formatDegrees(tiltDeg),
                String.format(Locale.ROOT, "%.2f", this.airshipAutoIncidentThrustLimit),
                String.format(Locale.ROOT, "%.2f", this.airshipAutoIncidentYawLimit)
        );
    }

    /**
     * Clears all recovery timers and the recovery tilt once the ramp end is reached; with no
     * recovery in progress the MIN_VALUE check leaves everything alone.
     */
    private void finishAirshipAutoPostFlipRecoveryIfDone(long now) {
        if (this.airshipAutoPostFlipRampUntilTick != Long.MIN_VALUE && now >= this.airshipAutoPostFlipRampUntilTick) {
            this.airshipAutoPostFlipHoldUntilTick = Long.MIN_VALUE;
            this.airshipAutoPostFlipRampStartTick = Long.MIN_VALUE;
            this.airshipAutoPostFlipRampUntilTick = Long.MIN_VALUE;
            this.lastAirshipAutoRecoveryTiltDeg = Double.NaN;
        }
    }

    private boolean isAirshipAutoPostFlipHold(long now) {
        return this.airshipAutoPostFlipHoldUntilTick != Long.MIN_VALUE && now < this.airshipAutoPostFlipHoldUntilTick;
    }

    /**
     * True only in the half-open interval from ramp start up to ramp end, so it never overlaps the
     * hold.
     */
    private boolean isAirshipAutoPostFlipRamp(long now) {
        return this.airshipAutoPostFlipRampStartTick != Long.MIN_VALUE
                && this.airshipAutoPostFlipRampUntilTick != Long.MIN_VALUE
                && now >= this.airshipAutoPostFlipRampStartTick
                && now < this.airshipAutoPostFlipRampUntilTick;
    }

    /**
     * Any of the three recovery stages counts, which is what lets recovery suppress the stuck and
     * reverse logic.
     */
    private boolean isAirshipAutoFlipRecoveryActive(long now) {
        return this.airshipAutoFlipWasActive
                || this.isAirshipAutoPostFlipHold(now)
                || this.isAirshipAutoPostFlipRamp(now);
    }

    /**
     * Uses the pre-danger command when it is at most 160 ticks old; otherwise it reads the live
     * controls and stores them as the snapshot, so a second incident within 160 ticks reuses that
     * value.
     */
    private void freezeAirshipAutoIncidentSnapshot(
            FccCompositeControl control,
            FccCompositeControl yawControl,
            FlightControlComputerBE.VehicleAutoDriveTarget target,
            double tiltDeg
    ) {
        boolean hasRecentPreDangerCommand = this.airshipAutoPreDangerTick != Long.MIN_VALUE
                && this.serverTickCount - this.airshipAutoPreDangerTick <= 160L;
        double thrust = hasRecentPreDangerCommand
                ? this.airshipAutoPreDangerThrust
                : this.normalizeControlSigned(control);
        double yaw = hasRecentPreDangerCommand
                ? this.airshipAutoPreDangerYaw
                : this.normalizeControlSigned(yawControl);
        // Reverse thrust counts as zero. A tiny positive thrust becomes exactly 0, while anything
        // larger is lifted to at least 0.12: thrust 0.05 gives 0.12, thrust -0.3 gives 0.
        double thrustMagnitude = Math.max(0.0D, thrust);
        this.airshipAutoIncidentThrustLimit = thrustMagnitude <= 0.0001D
                ? 0.0D
                : clampDouble(thrustMagnitude, 0.12D, 1.0D);
        // Yaw magnitude is kept between 0.18 and 0.58, so a yaw of -0.7 gives 0.58 and 0.1 gives
        // 0.18.
        this.airshipAutoIncidentYawLimit = clampDouble(Math.abs(yaw), 0.18D, 0.58D);
        if (!hasRecentPreDangerCommand) {
            this.airshipAutoPreDangerThrust = thrust;
            this.airshipAutoPreDangerYaw = yaw;
            this.airshipAutoPreDangerSpeed = this.currentHorizontalSpeed();
            this.airshipAutoPreDangerTargetSpeed = target.speedLimit();
            this.airshipAutoPreDangerTiltDeg = tiltDeg;
            this.airshipAutoPreDangerTick = this.serverTickCount;
        }
        this.updateAirshipAutoReachableCapFromIncident();
    }

    /**
     * Records the command only while tilt is at or below 20° (or unknown), so the snapshot keeps
     * the last command from before the ship began to tip.
     */
    private void rememberAirshipAutoPreDangerCommand(
            FccCompositeControl control,
            FccCompositeControl yawControl,
            FlightControlComputerBE.AirshipAutoDriveAssist assist,
            double tiltDeg
    ) {
        double warningTiltDeg = Math.max(0.0D, 20.0D);
        if (!Double.isFinite(tiltDeg) || tiltDeg <= warningTiltDeg) {
            this.airshipAutoPreDangerThrust = this.normalizeControlSigned(control);
            this.airshipAutoPreDangerYaw = this.normalizeControlSigned(yawControl);
            this.airshipAutoPreDangerSpeed = assist.currentSpeed();
            this.airshipAutoPreDangerTargetSpeed = assist.targetSpeed();
            this.airshipAutoPreDangerTiltDeg = tiltDeg;
            this.airshipAutoPreDangerTick = this.serverTickCount;
        }
    }

    /**
     * Scales the limits by the square of ramp progress, so thrust returns slowly at first. With a
     * 0.5 thrust limit, halfway through 110 ticks the eased value is 0.25. Thrust is then capped
     * at 0.125 and yaw at 0.5·(0.35+0.1625)=0.256. Thrust is never allowed below zero here.
     */
    private FlightControlComputerBE.AirshipAutoDriveAssist clampAirshipAutoRecoveryRamp(
            FlightControlComputerBE.AirshipAutoDriveAssist assist,
            long now
    ) {
        // The floor of 1 prevents division by zero if start and end coincide.
        long rampDuration = Math.max(1L, this.airshipAutoPostFlipRampUntilTick - this.airshipAutoPostFlipRampStartTick);
        double progress = clampDouble((double) (now - this.airshipAutoPostFlipRampStartTick) / (double) rampDuration, 0.0D, 1.0D);
        double eased = progress * progress;
        double thrustLimit = this.airshipAutoIncidentThrustLimit * eased;
        double yawLimit = clampDouble(
                this.airshipAutoIncidentYawLimit * (0.35D + eased * 0.65D),
                0.18D,
                0.58D
        );
        double thrustInput = clampDouble(assist.thrustInput(), 0.0D, thrustLimit);
        double steeringInput = clampDouble(assist.steeringInput(), -yawLimit, yawLimit);
        this.clearAirshipAutoBlockedMotionState();
        this.lastAirshipAutoSteeringInput = steeringInput;
        return new FlightControlComputerBE.AirshipAutoDriveAssist(
                steeringInput,
                thrustInput,
                assist.distanceToTarget(),
                assist.targetSpeed(),
                assist.currentSpeed(),
                "flip-ramp",
                assist.target()
        );
    }

    /**
     * Restarts the hold when tilt reaches 20° or rises more than 0.25° above the previous sample
     * while above 13°. After 14.0, a reading of 14.3 restarts it and 14.2 does not. The stored
     * tilt advances on every finite call, so "worse" compares consecutive samples; NaN returns
     * false and leaves it unchanged.
     */
    private boolean shouldRestartAirshipAutoRecoveryHold(double tiltDeg) {
        if (!Double.isFinite(tiltDeg)) {
            return false;
        }
        boolean enteredDangerZone = tiltDeg >= Math.max(0.0D, 20.0D);
        boolean clearlyWorse = Double.isFinite(this.lastAirshipAutoRecoveryTiltDeg)
                && tiltDeg > this.lastAirshipAutoRecoveryTiltDeg + 0.25D
                && tiltDeg > 13.0D;
        this.lastAirshipAutoRecoveryTiltDeg = tiltDeg;
        return enteredDangerZone || clearlyWorse;
    }

    /**
     * Resets the stuck timer, both manoeuvre windows, the speed integral and the remembered
     * steering, so no stale windup or timer carries over.
     */
    private void clearAirshipAutoBlockedMotionState() {
        this.airshipAutoStuckSinceTick = Long.MIN_VALUE;
        this.airshipAutoReverseUntilTick = Long.MIN_VALUE;
        this.airshipAutoReacquireUntilTick = Long.MIN_VALUE;
        this.airshipAutoSpeedIntegral = 0.0D;
        this.lastAirshipAutoSteeringInput = 0.0D;
    }

    private double airshipAutoDistanceToTarget(FlightControlComputerBE.VehicleAutoDriveTarget target) {
        return horizontalDistance(target.position(), this.currentContraptionWorldPosition());
    }

    /**
     * Within 8 blocks the ship only holds position. Otherwise steering comes from the damped
     * heading error, speed is scaled down by misalignment, and thrust from the PI loop. The result
     * is then offered to the reverse and reacquire logic, which may replace it.
     */
    private FlightControlComputerBE.AirshipAutoDriveAssist computeAirshipAutoDriveAssist(
            FlightControlComputerBE.VehicleAutoDriveTarget target
    ) {
        Vector3d position = this.currentContraptionWorldPosition();
        double dx = target.position().x - position.x;
        double dz = target.position().z - position.z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        double speed = this.currentHorizontalSpeed();
        double fallbackHeading = this.currentHeadingDeg();
        // With no horizontal offset the target yaw equals the current heading, so the heading
        // error becomes zero.
        double targetYaw = distance > 0.0001 ? yawDegreesFromVector(dx, dz) : fallbackHeading;
        // An unknown heading falls back to the target yaw, which also makes the error zero rather
        // than NaN.
        double heading = Double.isFinite(fallbackHeading) ? fallbackHeading : targetYaw;
        double headingError = wrapDegrees(targetYaw - heading);
        // Called every tick because it updates the overshoot score and polarity that the gain and
        // steering below depend on.
        double yawRate = this.sampleAirshipYawRate(heading, headingError);
        double gain = this.airshipAutoLearnedGain();
        double forwardSpeed = this.currentForwardSpeed(heading);
        double approachDistance = this.autoAssistApproachDistance();
        // Arrival resets the motion state and sends only the hold throttle, with zero steering and
        // target speed.
        if (distance <= 8.0) {
            this.resetAirshipAutoMotionState();
            double holdCorrection = autoHoldBrakeThrottle(speed, forwardSpeed);
            return new FlightControlComputerBE.AirshipAutoDriveAssist(
                    0.0D,
                    holdCorrection,
                    distance,
                    0.0D,
                    speed,
                    "arrived",
                    target.position()
            );
        }

        double steering;
        // A 7° deadband keeps steering centred when the ship is nearly on course.
        if (Math.abs(headingError) <= 7.0) {
            steering = 0.0D;
        } else {
            // Damp the heading error by the measured yaw rate to avoid overshooting the turn.
            double plantDrivenError = headingError / 90.0D;
            plantDrivenError -= clampDouble(yawRate / 85.0D, -0.75D, 0.75D) * 0.55D;
            // Example with 45° error, 17°/s yaw rate and gain 1: 0.5 − 0.2·0.55 = 0.39.
            steering = plantDrivenError * (gain * this.airshipAutoSteeringPolarity);
        }
        // The cap shrinks with the learned gain but stays within 0.22..0.58, and above speed 6 it
        // is cut to 78%.
        double strictSteerCap = clampDouble(0.58D * gain, 0.22D, 0.58D);
        double impulseSteerCap = strictSteerCap;
        if (speed > 6.0) {
            impulseSteerCap *= 0.78D;
        }
        steering = clampDouble(steering, -impulseSteerCap, impulseSteerCap);
        // Near a 180° error the wrapped sign can flip from tick to tick. So it keeps turning the
        // way it last turned, with at least 0.35 but never more than the cap.
        if (Math.abs(Math.abs(headingError) - 180.0D) < 8.0D && Math.abs(this.lastAirshipAutoSteeringInput) > 0.05D) {
            double breakawaySign = Math.copySign(1.0D, this.lastAirshipAutoSteeringInput);
            steering = breakawaySign * Math.min(impulseSteerCap, Math.max(Math.abs(steering), 0.35D));
        }
        double targetSpeed = this.airshipAutoTargetSpeed(distance, approachDistance, target.speedLimit(), speed);
        boolean nearTarget = distance <= this.lastAirshipAutoApproachWindowBlocks;
        // With gain 1, an error over 25° keeps full speed because the factor is clamped to 1. A
        // learned gain of 0.35 cuts speed to half. Over 35° speed is also capped at 5, and over
        // 65° at 2.5.
        if (Math.abs(headingError) > 25.0) {
            targetSpeed *= clampDouble(gain + 0.15D, 0.48D, 1.0D);
        }
        if (Math.abs(headingError) > 65.0) {
            targetSpeed = Math.min(targetSpeed, 2.5D);
        } else if (Math.abs(headingError) > 35.0) {
            targetSpeed = Math.min(targetSpeed, 5.0D);
        }
        double speedError;
        // Backward motion counts as zero forward speed, so reversing shows up as a large positive
        // speed error.
        if (Double.isFinite(forwardSpeed)) {
            speedError = targetSpeed - Math.max(0.0D, forwardSpeed);
        } else {
            speedError = targetSpeed - speed;
        }
        double thrust = this.airshipAutoCruiseThrust(speedError, headingError, nearTarget);
        if (nearTarget) {
            thrust = Math.min(thrust, 0.65D);
        }

        FlightControlComputerBE.AirshipAutoDriveAssist recovery = this.airshipReverseOrReacquireAssist(
                target,
                distance,
                targetYaw,
                heading,
                headingError,
                steering,
                speed,
                forwardSpeed,
                thrust
        );
        // A non-null recovery assist overrides everything above, including the remembered
        // steering.
        if (recovery != null) {
            return recovery;
        }

        this.lastAirshipAutoSteeringInput = steering;
        String phase = distance <= approachDistance ? "approach" : "cruise";
        return new FlightControlComputerBE.AirshipAutoDriveAssist(
                steering,
                thrust,
                distance,
                targetSpeed,
                speed,
                phase,
                target.position()
        );
    }

    /**
     * Returns the yaw rate in degrees per second, using 20 ticks per second. A heading going from
     * 10° to 16° over 2 ticks gives 6·20/2 = 60. The first sample returns 0.
     */
    private double sampleAirshipYawRate(double heading, double headingError) {
        long now = this.serverTickCount;
        double yawRate = 0.0D;
        if (Double.isFinite(this.lastAirshipAutoHeadingDeg) && this.lastAirshipAutoHeadingTick != Long.MIN_VALUE) {
            long dt = Math.max(1L, now - this.lastAirshipAutoHeadingTick);
            yawRate = wrapDegrees(heading - this.lastAirshipAutoHeadingDeg) * 20.0D / dt;
        }

        if (Double.isFinite(this.lastAirshipAutoHeadingErrorDeg)) {
            // An overshoot is a sign change where both errors exceed the 7° deadband; it adds 1 to
            // the score, up to 6. A shrinking error takes off 0.08 and any other sample takes off
            // 0.025.
            boolean crossed = Math.signum(headingError) != Math.signum(this.lastAirshipAutoHeadingErrorDeg)
                    && Math.abs(headingError) > 7.0
                    && Math.abs(this.lastAirshipAutoHeadingErrorDeg) > 7.0;
            if (crossed) {
                this.airshipAutoOverturnScore = Math.min(6.0, this.airshipAutoOverturnScore + 1.0);
            } else if (Math.abs(headingError) < Math.abs(this.lastAirshipAutoHeadingErrorDeg)) {
                this.airshipAutoOverturnScore = Math.max(0.0, this.airshipAutoOverturnScore - 0.08);
            } else {
                this.airshipAutoOverturnScore = Math.max(0.0, this.airshipAutoOverturnScore - 0.025);
            }
        }

        // Steering that keeps turning away from the target eventually flips the steering polarity.
        boolean turning = Math.abs(this.lastAirshipAutoSteeringInput) > 0.12
                && Math.abs(headingError) > 18.0
                && Math.abs(yawRate) > 2.0;
        if (turning) {
            // Turning toward the error takes off 3 wrong-way ticks. Turning away adds 1, and
            // reaching 50 negates the polarity, resets the count and adds 2 to the overshoot
            // score.
            if (Math.signum(yawRate) == Math.signum(headingError)) {
                this.airshipAutoWrongWayTicks = Math.max(0L, this.airshipAutoWrongWayTicks - 3L);
            } else {
                this.airshipAutoWrongWayTicks += 1L;
                if (this.airshipAutoWrongWayTicks >= 50L) {
                    this.airshipAutoSteeringPolarity *= -1;
                    this.airshipAutoWrongWayTicks = 0L;
                    this.airshipAutoOverturnScore = Math.min(6.0, this.airshipAutoOverturnScore + 2.0);
                }
            }
        } else {
            this.airshipAutoWrongWayTicks = Math.max(0L, this.airshipAutoWrongWayTicks - 1L);
        }

        // The samples are stored last, so the next call differences against this tick.
        this.lastAirshipAutoHeadingDeg = heading;
        this.lastAirshipAutoHeadingErrorDeg = headingError;
        this.lastAirshipAutoHeadingTick = now;
        return yawRate;
    }

    /**
     * Gain is 1 − 0.11·score, held in 0.35..1; a score of 2 gives 0.78 and a score of 6 gives 0.35
     * after clamping.
     */
    private double airshipAutoLearnedGain() {
        return clampDouble(1.0 - this.airshipAutoOverturnScore * 0.11, 0.35, 1.0);
    }

    /**
     * The integral only grows while the heading is within 22° and the ship is not more than 0.75
     * over speed; otherwise it bleeds off 8% per call. Example with error 2 and integral 0.1,
     * aligned and far away: the integral becomes 0.1·0.995 + 0.012 = 0.1115, and the thrust 0.28 +
     * 0.1115 = 0.3915.
     */
    private double airshipAutoCruiseThrust(double speedError, double headingError, boolean nearTarget) {
        boolean aligned = Math.abs(headingError) <= 22.0;
        if (aligned && speedError > -0.75) {
            double integralCap = nearTarget ? 0.22 : 0.42;
            this.airshipAutoSpeedIntegral = clampDouble(
                    this.airshipAutoSpeedIntegral * 0.995 + speedError * 0.006,
                    -0.14,
                    integralCap
            );
        } else {
            this.airshipAutoSpeedIntegral *= 0.92;
        }

        // Misaligned flight uses 72% of the aligned proportional gain.
        double proportionalGain = aligned ? 0.14 : 0.1008;
        double cap = nearTarget ? 0.50 : 1.0;
        double floor = nearTarget ? -0.24 : -0.30;
        return clampDouble(speedError * proportionalGain + this.airshipAutoSpeedIntegral, floor, cap);
    }

    /**
     * Returns null, leaving normal control in place, unless a reacquire or reverse manoeuvre is
     * active or has just been triggered. An active flip recovery always suppresses both and clears
     * their timers.
     */
    @Nullable
    private FlightControlComputerBE.AirshipAutoDriveAssist airshipReverseOrReacquireAssist(
            FlightControlComputerBE.VehicleAutoDriveTarget target,
            double distance,
            double targetYaw,
            double heading,
            double headingError,
            double steering,
            double currentSpeed,
            double forwardSpeed,
            double thrust
    ) {
        long now = this.serverTickCount;
        if (this.isAirshipAutoFlipRecoveryActive(now)) {
            this.clearAirshipAutoBlockedMotionState();
            return null;
        }
        long reverseTicks = this.autoAssistReverseTicks();

        // An expired reverse turns straight into a 70-tick reacquire window.
        if (this.airshipAutoReverseUntilTick != Long.MIN_VALUE && now >= this.airshipAutoReverseUntilTick) {
            this.airshipAutoReverseUntilTick = Long.MIN_VALUE;
            this.airshipAutoReacquireUntilTick = now + 70L;
        }

        if (this.airshipAutoReacquireUntilTick != Long.MIN_VALUE && now < this.airshipAutoReacquireUntilTick) {
            this.airshipAutoSpeedIntegral = 0.0;
            this.airshipAutoStuckSinceTick = Long.MIN_VALUE;
            // Reacquire aims for a speed between 1.5 and 3. Its thrust is always 0.16..0.42
            // forward: a speed limit of 10 with forward speed 1 gives 3, an error of −2 and a
            // thrust of 0.28.
            double reacquireSpeed = Math.min(3.0, Math.max(1.5, target.speedLimit()));
            double reacquireSpeedError = (Double.isFinite(forwardSpeed) ? Math.max(0.0, forwardSpeed) : currentSpeed) - reacquireSpeed;
            double reacquireThrust = clampDouble(
                    -reacquireSpeedError * 0.14,
                    0.16,
                    0.42
            );
            // Steering leans 0.25 toward the avoid side so the ship does not drive straight back
            // into the obstacle.
            double reacquireSteer = steering + this.airshipAutoAvoidSide * 0.25;
            reacquireSteer = clampDouble(reacquireSteer, -1.0, 1.0);
            this.lastAirshipAutoSteeringInput = reacquireSteer;
            return new FlightControlComputerBE.AirshipAutoDriveAssist(
                    reacquireSteer,
                    reacquireThrust,
                    distance,
                    reacquireSpeed,
                    currentSpeed,
                    "reacquire",
                    target.position()
            );
        }

        // Clears an expired reacquire window so the check above stays cheap and the state stays
        // clean.
        if (this.airshipAutoReacquireUntilTick != Long.MIN_VALUE) {
            this.airshipAutoReacquireUntilTick = Long.MIN_VALUE;
        }

        // Pushing hard without moving for a while counts as stuck and starts a reverse manoeuvre.
        boolean inReverse = this.airshipAutoReverseUntilTick != Long.MIN_VALUE && now < this.airshipAutoReverseUntilTick;
        // Stuck means thrust at least 0.28, speed at most 0.35 and still beyond the 8-block
        // arrival radius for 45 ticks. The ship then flips its avoid side and reverses for
        // autoAssistReverseTicks.
        if (!inReverse && thrust >= 0.28 && currentSpeed <= 0.35 && distance > 8.0) {
            if (this.airshipAutoStuckSinceTick == Long.MIN_VALUE) {
                this.airshipAutoStuckSinceTick = now;
            } else if (now - this.airshipAutoStuckSinceTick >= 45L) {
                this.airshipAutoAvoidSide *= -1;
                this.airshipAutoReverseUntilTick = now + reverseTicks;
                this.airshipAutoStuckSinceTick = Long.MIN_VALUE;
                inReverse = true;
            }
        } else if (!inReverse) {
            this.airshipAutoStuckSinceTick = Long.MIN_VALUE;
        }

        if (inReverse) {
            this.airshipAutoSpeedIntegral = 0.0;
            long reverseStart = this.airshipAutoReverseUntilTick - reverseTicks;
            // A zero or negative duration counts as fully progressed, which avoids division by
            // zero.
            double progress = reverseTicks <= 0L ? 1.0 : clampDouble((now - reverseStart) / (double) reverseTicks, 0.0, 1.0);
            // While backing up, the ship travels along heading+180°, so the correction is measured
            // from that direction to the target.
            double vent = wrapDegrees(heading + 180.0);
            double correction = wrapDegrees(targetYaw - vent);
            double correctedSteering;
            if (Math.abs(correction) <= 7.0) {
                correctedSteering = 0.0;
            } else {
                correctedSteering = clampDouble(correction / 90.0, -0.75, 0.75);
            }
            // A weak correction is replaced by a fixed 0.38 on the avoid side. A stronger one gets
            // a 0.18 bias toward that side, clamped to ±0.85.
            if (Math.abs(correctedSteering) < 0.18) {
                correctedSteering = this.airshipAutoAvoidSide * 0.38;
            } else {
                correctedSteering = clampDouble(correctedSteering + this.airshipAutoAvoidSide * 0.18, -0.85, 0.85);
            }
            // Reverse thrust ramps linearly from −0.18 at the start to −0.55 at the end.
            double reverseThrust = -(0.18 + progress * 0.37000000000000005);
            this.lastAirshipAutoSteeringInput = correctedSteering;
            return new FlightControlComputerBE.AirshipAutoDriveAssist(
                    correctedSteering,
                    reverseThrust,
                    distance,
                    -3.0,
                    currentSpeed,
                    "reverse",
                    target.position()
            );
        }

        return null;
    }

}
