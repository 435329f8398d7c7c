/*
 * Keeps a flight control computer's per-control input values and the autopilot state for an
 * airship, and turns distance to a target into a target speed and signed control inputs. The
 * target speed starts from a cruise cap, is lowered to a speed cap learned from flip incidents
 * (and raised again after calm cruising), and then eases down inside an approach window that
 * adapts over time. Control writes go through a signed -1..1 scale that is mapped onto each
 * control's own range. Progress messages are throttled and sent to nearby players and to those
 * with the menu open. State carries over between calls in fields, and the reset methods clear it
 * in groups.
 */
package com.alsator.flight.blockentity;

import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {
    /**
     * Actual control values, not signed ones, keyed by control id; a missing entry is read as the
     * control's neutral value.
     */
    private final Map<UUID, Double> controlValues = new LinkedHashMap<>();
    /**
     * Fallback cruise cap used when no finite, positive speed cap is requested; it is clamped to
     * 1..32 before use.
     */
    private float navTableMaxSpeed = 8.0f;
    private double lastAirshipAutoSteeringInput = 0.0;
    /**
     * NaN and Long.MIN_VALUE in these fields mean that no sample has been taken yet.
     */
    private double lastAirshipAutoHeadingDeg = Double.NaN;
    private double lastAirshipAutoHeadingErrorDeg = Double.NaN;
    private long lastAirshipAutoHeadingTick = Long.MIN_VALUE;
    private double airshipAutoOverturnScore = 0.0;
    private int airshipAutoSteeringPolarity = 1;
    private long airshipAutoWrongWayTicks = 0L;
    private double airshipAutoSpeedIntegral = 0.0;
    /**
     * Adaptive approach window in blocks, nudged a little on each call and clamped to at least 34;
     * the copy below only records the last returned value for display.
     */
    private double airshipAutoApproachWindowBlocks = 90.0;
    private double lastAirshipAutoApproachWindowBlocks = 90.0;
    /**
     * Tick stamps for the stuck, reverse and reacquire phases; Long.MIN_VALUE means unset.
     */
    private long airshipAutoStuckSinceTick = Long.MIN_VALUE;
    private long airshipAutoReverseUntilTick = Long.MIN_VALUE;
    private long airshipAutoReacquireUntilTick = Long.MIN_VALUE;
    private boolean airshipAutoFlipWasActive = false;
    private long airshipAutoPostFlipHoldUntilTick = Long.MIN_VALUE;
    private long airshipAutoPostFlipRampStartTick = Long.MIN_VALUE;
    private long airshipAutoPostFlipRampUntilTick = Long.MIN_VALUE;
    /**
     * Snapshot taken before a flip danger; its speed is what the learned speed cap is based on.
     */
    private double airshipAutoPreDangerThrust = 0.0;
    private double airshipAutoPreDangerYaw = 0.0;
    private double airshipAutoPreDangerSpeed = Double.NaN;
    private double airshipAutoPreDangerTargetSpeed = Double.NaN;
    private double airshipAutoPreDangerTiltDeg = Double.NaN;
    private long airshipAutoPreDangerTick = Long.MIN_VALUE;
    /**
     * Default incident limits; resetAirshipAutoFlipRecoveryState restores these same numbers.
     */
    private double airshipAutoIncidentThrustLimit = 0.12;
    private double airshipAutoIncidentYawLimit = 0.18;
    private double lastAirshipAutoRecoveryTiltDeg = Double.NaN;
    /**
     * Learned safe speed cap; NaN means none yet. Incidents only lower it, and calm cruising
     * raises it in 0.5 steps.
     */
    private double airshipAutoReachableSpeedCap = Double.NaN;
    private double lastAirshipAutoRequestedSpeedCap = Double.NaN;
    private double lastAirshipAutoEffectiveSpeedCap = Double.NaN;
    private String lastAirshipAutoReachabilityReason = "measuring";
    private long airshipAutoReachableCalmTicks = 0L;
    /**
     * Announcement dedupe state; the MAX_VALUE starts make any first bucket or milestone count as
     * an improvement.
     */
    private String lastAutoAssistantTargetKey = "";
    private String lastAutoAssistantPhase = "";
    private int lastAutoAssistantDistanceBucket = Integer.MAX_VALUE;
    private int lastAutoAssistantMilestone = Integer.MAX_VALUE;
    private long lastAutoAssistantMessageTick = Long.MIN_VALUE;
    /**
     * Tick counter against which the reverse deadline is measured when announcing.
     */
    private long serverTickCount = 0;

    /**
     * Example with no requested cap, a cap of 8, no learned cap and a 90-block window: at 45
     * blocks, progress 0.5 gives 2.72 + 5.28·0.707 ≈ 6.45; at 12 blocks the curve gives ≈4.65, but
     * the near limit 1.2 + 1.52·0.5 = 1.96 wins; at 8 blocks or less the result is 1.2.
     */
    private double airshipAutoTargetSpeed(double distance, double windowMaxDistance, double requestedSpeedCap, double currentSpeed) {
        double maxSpeed = clampDouble(
                Double.isFinite(requestedSpeedCap) && requestedSpeedCap > 0.0 ? requestedSpeedCap : (double)this.navTableMaxSpeed,
                1.0,
                32.0
        );
        maxSpeed = this.airshipAutoEffectiveSpeedCap(maxSpeed, currentSpeed);
        double approachWindow = this.airshipAutoApproachWindow(distance, currentSpeed, maxSpeed, windowMaxDistance);
        // Stored so the adapted window can be shown; the window field itself is already updated by
        // the call above.
        this.lastAirshipAutoApproachWindowBlocks = approachWindow;
        if (distance >= approachWindow) {
            return maxSpeed;
        }

        // Ease down from the cruise cap towards a minimum approach speed inside the window
        double progress = clampDouble(distance / Math.max(1.0, approachWindow), 0.0, 1.0);
        // The floor is at least 2.4, or 34% of the cap, but never above the cap; for example, a
        // cap of 8 gives 2.72 and a cap of 1.5 gives 1.5.
        double minimumApproachSpeed = Math.min(maxSpeed, Math.max(2.4, maxSpeed * 0.34));
        double targetSpeed = minimumApproachSpeed + (maxSpeed - minimumApproachSpeed) * Math.sqrt(progress);
        // Within 16 blocks a linear ceiling runs from the minimum approach speed at 16 blocks down
        // to 1.2 at 8 blocks and closer.
        if (distance <= 16.0) {
            double lowSpeedLimit = 1.2 + (minimumApproachSpeed - 1.2) * clampDouble((distance - 8.0) / 8.0, 0.0, 1.0);
            targetSpeed = Math.min(targetSpeed, lowSpeedLimit);
        }
        return clampDouble(targetSpeed, 1.2, maxSpeed);
    }

    /**
     * Returns the requested cap unless a learned cap exists and the requested one is more than
     * 0.05 above it; it also records both caps and a reason string for display. For example,
     * requested 8 with a learned 5 gives 5, while requested 5.03 stays 5.03.
     */
    private double airshipAutoEffectiveSpeedCap(double requestedSpeedCap, double currentSpeed) {
        this.lastAirshipAutoRequestedSpeedCap = requestedSpeedCap;
        // The learned cap is clamped to 1.5..32 here, so an out-of-range stored value never limits
        // below 1.5.
        double reachableCap = Double.isFinite(this.airshipAutoReachableSpeedCap)
                ? clampDouble(this.airshipAutoReachableSpeedCap, 1.5, 32.0)
                : Double.NaN;
        double effectiveCap = requestedSpeedCap;
        if (Double.isFinite(reachableCap) && requestedSpeedCap > reachableCap + 0.05) {
            effectiveCap = reachableCap;
            this.lastAirshipAutoReachabilityReason = "limited by last calm speed before Flip Prevention";
        } else if (Double.isFinite(reachableCap)) {
            this.lastAirshipAutoReachabilityReason = "selected speed is inside measured safe range";
        } else if (Double.isFinite(currentSpeed) && currentSpeed > requestedSpeedCap * 0.85) {
            this.lastAirshipAutoReachabilityReason = "selected speed currently reachable";
        } else {
            this.lastAirshipAutoReachabilityReason = "measuring ship response";
        }
        this.lastAirshipAutoEffectiveSpeedCap = effectiveCap;
        return effectiveCap;
    }

    /**
     * Picks the incident speed from the pre-danger snapshot, else the current horizontal speed; a
     * missing value or one of 0.5 or less falls back to min(navTableMaxSpeed, 3). The cap is 92%
     * of that speed, clamped to 1.5..32, and can only go down: a speed of 10 gives 9.2, but an
     * existing cap of 7 stays 7.
     */
    private void updateAirshipAutoReachableCapFromIncident() {
        double incidentSpeed = Double.isFinite(this.airshipAutoPreDangerSpeed)
                ? this.airshipAutoPreDangerSpeed
                : this.currentHorizontalSpeed();
        if (!Double.isFinite(incidentSpeed) || incidentSpeed <= 0.5) {
            incidentSpeed = Math.min((double) this.navTableMaxSpeed, 3.0);
        }
        double learnedCap = clampDouble(incidentSpeed * 0.92, 1.5, 32.0);
        if (Double.isFinite(this.airshipAutoReachableSpeedCap)) {
            this.airshipAutoReachableSpeedCap = Math.min(this.airshipAutoReachableSpeedCap, learnedCap);
        } else {
            this.airshipAutoReachableSpeedCap = learnedCap;
        }
        // Restarts the calm count so that a raise needs 240 fresh calm calls after an incident.
        this.airshipAutoReachableCalmTicks = 0L;
        this.lastAirshipAutoReachabilityReason = "learned from last Flip Prevention incident";
    }

    /**
     * Does nothing without a learned cap. If the requested cap is within 0.1 of the learned one
     * there is nothing higher to test, so the counter is cleared.
     */
    private void updateAirshipAutoReachableCapDuringCruise(AirshipAutoDriveAssist assist, double tiltDeg) {
        if (!Double.isFinite(this.airshipAutoReachableSpeedCap)) {
            return;
        }
        double requested = Double.isFinite(this.lastAirshipAutoRequestedSpeedCap)
                ? this.lastAirshipAutoRequestedSpeedCap
                : (double) this.navTableMaxSpeed;
        if (requested <= this.airshipAutoReachableSpeedCap + 0.1) {
            this.lastAirshipAutoReachabilityReason = "selected speed is inside measured safe range";
            this.airshipAutoReachableCalmTicks = 0L;
            return;
        }

        // Unknown tilt counts as calm; the speed must be at least 72% of the cap, and negative
        // thrust (braking) breaks the streak.
        boolean calmCruise = !Double.isFinite(tiltDeg) || tiltDeg <= 12.0;
        boolean fastEnough = Double.isFinite(assist.currentSpeed()) && assist.currentSpeed() >= this.airshipAutoReachableSpeedCap * 0.72;
        boolean notBraking = assist.thrustInput() >= 0.0;
        if (calmCruise && fastEnough && notBraking) {
            this.airshipAutoReachableCalmTicks++;
        } else {
            this.airshipAutoReachableCalmTicks = 0L;
        }

        // For example, with a cap of 5 and a request of 8, the ship needs at least 3.6 speed for
        // 240 consecutive calm calls; the cap then becomes 5.5, and it never passes the request.
        if (this.airshipAutoReachableCalmTicks >= 240L) {
            this.airshipAutoReachableSpeedCap = Math.min(requested, this.airshipAutoReachableSpeedCap + 0.5);
            this.airshipAutoReachableCalmTicks = 0L;
        }
        // Set on every testing call, even when a non-calm call has just cleared the streak.
        this.lastAirshipAutoReachabilityReason = "testing higher speed after calm cruise";
    }

    /**
     * The upper bound is windowMaxDistance clamped to 34..260, and the lower bound is always 34. A
     * missing or non-positive window restarts at min(90, upper bound). The window is adapted only
     * while the target is within windowMaxDistance and the speed is known.
     */
    private double airshipAutoApproachWindow(double distance, double currentSpeed, double maxSpeed, double windowMaxDistance) {
        double maxWindow = clampDouble(Math.min(windowMaxDistance, 260.0), 34.0, 260.0);
        if (!Double.isFinite(this.airshipAutoApproachWindowBlocks) || this.airshipAutoApproachWindowBlocks <= 0.0) {
            this.airshipAutoApproachWindowBlocks = Math.min(90.0, maxWindow);
        }
        // Slowly adapt the window: shrink when arriving too slow, grow when still too fast near the target
        if (distance <= windowMaxDistance && Double.isFinite(currentSpeed)) {
            // With a cap of 8 these thresholds are 3.6 and 2.0, and the crawl threshold below is
            // 1.35.
            double lowSpeedThreshold = Math.max(2.0, maxSpeed * 0.45);
            double verySlowThreshold = Math.max(2.0, maxSpeed * 0.24);
            // Still more than 18 blocks outside the window yet slow, so the window shrinks and
            // braking starts later.
            if (distance > this.airshipAutoApproachWindowBlocks + 18.0 && currentSpeed < lowSpeedThreshold) {
                this.airshipAutoApproachWindowBlocks -= 0.45;
            } else if (distance <= 24.0 && currentSpeed > verySlowThreshold) {
                this.airshipAutoApproachWindowBlocks += 0.85;
            } else if (distance < this.airshipAutoApproachWindowBlocks * 0.35 && currentSpeed < Math.max(1.35, maxSpeed * 0.14)) {
                this.airshipAutoApproachWindowBlocks -= 0.18;
            }
        }
        this.airshipAutoApproachWindowBlocks = clampDouble(this.airshipAutoApproachWindowBlocks, 34.0, maxWindow);
        return this.airshipAutoApproachWindowBlocks;
    }

    /**
     * A step of 0 turns off rate limiting, so the value jumps straight to the request.
     */
    private boolean setSignedControlValue(FccCompositeControl control, double signedValue) {
        return this.setSignedControlValue(control, signedValue, 0.0);
    }

    /**
     * A positive value scales from neutral towards inputMax, a negative one from neutral towards
     * inputMin. For example, with min 0, neutral 5 and max 15, +0.5 maps to 10 and -0.5 maps to
     * 2.5. It returns false, without marking the block dirty, when the change is under 1e-6.
     */
    private boolean setSignedControlValue(FccCompositeControl control, double signedValue, double maxSignedStep) {
        signedValue = clampDouble(signedValue, -1.0, 1.0);
        if (maxSignedStep > 0.0) {
            double currentSigned = this.normalizeControlSigned(control);
            // Moves at most maxSignedStep from the current signed reading per call, so for example
            // going from 0 to 1 with a step of 0.25 takes four calls.
            signedValue = currentSigned + clampDouble(signedValue - currentSigned, -maxSignedStep, maxSignedStep);
        }
        double actualValue = signedValue >= 0.0
                ? control.neutralValue() + signedValue * (control.inputMax() - control.neutralValue())
                : control.neutralValue() + signedValue * (control.neutralValue() - control.inputMin());
        actualValue = clampDouble(actualValue, control.inputMin(), control.inputMax());
        double current = this.controlValues.getOrDefault(control.id(), control.neutralValue());
        if (Math.abs(current - actualValue) < 1.0E-6) {
            return false;
        }
        this.controlValues.put(control.id(), actualValue);
        this.setChanged();
        return true;
    }

    /**
     * A full reset also clears the learned speed cap through the flip-recovery reset. The message
     * tick is kept, so the 35-tick cooldown still applies.
     */
    private void resetAirshipAutoState() {
        this.resetAirshipAutoMotionState();
        this.resetAirshipAutoFlipRecoveryState();
        this.lastAutoAssistantTargetKey = "";
        this.lastAutoAssistantPhase = "";
        this.lastAutoAssistantDistanceBucket = Integer.MAX_VALUE;
        this.lastAutoAssistantMilestone = Integer.MAX_VALUE;
    }

    /**
     * Steering polarity goes back to 1; every other motion value goes back to its "no sample"
     * sentinel or to zero.
     */
    private void resetAirshipAutoMotionState() {
        this.airshipAutoStuckSinceTick = Long.MIN_VALUE;
        this.airshipAutoReverseUntilTick = Long.MIN_VALUE;
        this.airshipAutoReacquireUntilTick = Long.MIN_VALUE;
        this.lastAirshipAutoSteeringInput = 0.0;
        this.lastAirshipAutoHeadingDeg = Double.NaN;
        this.lastAirshipAutoHeadingErrorDeg = Double.NaN;
        this.lastAirshipAutoHeadingTick = Long.MIN_VALUE;
        this.airshipAutoOverturnScore = 0.0;
        this.airshipAutoSteeringPolarity = 1;
        this.airshipAutoWrongWayTicks = 0L;
        this.airshipAutoSpeedIntegral = 0.0;
    }

    /**
     * This clears the learned reachable cap too, so the next run measures again from scratch.
     */
    private void resetAirshipAutoFlipRecoveryState() {
        this.airshipAutoFlipWasActive = false;
        this.airshipAutoPostFlipHoldUntilTick = Long.MIN_VALUE;
        this.airshipAutoPostFlipRampStartTick = Long.MIN_VALUE;
        this.airshipAutoPostFlipRampUntilTick = Long.MIN_VALUE;
        this.airshipAutoPreDangerThrust = 0.0;
        this.airshipAutoPreDangerYaw = 0.0;
        this.airshipAutoPreDangerSpeed = Double.NaN;
        this.airshipAutoPreDangerTargetSpeed = Double.NaN;
        this.airshipAutoPreDangerTiltDeg = Double.NaN;
        this.airshipAutoPreDangerTick = Long.MIN_VALUE;
        this.airshipAutoIncidentThrustLimit = 0.12;
        this.airshipAutoIncidentYawLimit = 0.18;
        this.lastAirshipAutoRecoveryTiltDeg = Double.NaN;
        this.airshipAutoReachableSpeedCap = Double.NaN;
        this.lastAirshipAutoRequestedSpeedCap = Double.NaN;
        this.lastAirshipAutoEffectiveSpeedCap = Double.NaN;
        this.lastAirshipAutoReachabilityReason = "measuring";
        this.airshipAutoReachableCalmTicks = 0L;
    }


    /**
     * In the reverse phase with a deadline set, the remaining ticks are the deadline minus
     * serverTickCount, floored at 0; in every other case autoAssistReverseTicks supplies them.
     */
    private void maybeAnnounceAutoAssistant(String phase, double distance, double speed, double eta, Vec3 target) {
        long reverseTicks = phase.equals("reverse") && this.airshipAutoReverseUntilTick != Long.MIN_VALUE
                ? Math.max(0L, this.airshipAutoReverseUntilTick - this.serverTickCount)
                : this.autoAssistReverseTicks();
        this.maybeAnnounceAutoAssistant(phase, distance, speed, eta, target, reverseTicks);
    }

    private void maybeAnnounceAutoAssistant(String phase, double distance, double speed, double eta, Vec3 target, long reverseTicks) {
        // Messages are sent only on the server, and only with a target and a finite distance.
        if (!(this.level instanceof ServerLevel serverLevel) || target == null || !Double.isFinite(distance)) {
            return;
        }

        // The target is keyed by the block that holds it, so a new block resets the dedupe state,
        // while moves inside one block do not.
        String targetKey = BlockPos.containing(target.x, target.y, target.z).toShortString();
        if (!targetKey.equals(this.lastAutoAssistantTargetKey)) {
            this.lastAutoAssistantTargetKey = targetKey;
            this.lastAutoAssistantPhase = "";
            this.lastAutoAssistantDistanceBucket = Integer.MAX_VALUE;
            this.lastAutoAssistantMilestone = Integer.MAX_VALUE;
        }

        long gameTime = serverLevel.getGameTime();
        // At most one message per 35 game ticks, whatever the target.
        if (this.lastAutoAssistantMessageTick != Long.MIN_VALUE && gameTime - this.lastAutoAssistantMessageTick < 35L) {
            return;
        }

        // For example, with a 100-block interval, 350 blocks is bucket 3, and reaching 290 (bucket
        // 2) counts as progress; moving away never triggers, since only lower values count.
        int distanceBucket = (int) Math.floor(distance / Math.max(1.0, this.autoAssistAnnounceIntervalBlocks()));
        int milestone = this.autoAssistantMilestone(distance);
        // Only these four phases count as a change on their own; a switch back to cruise is
        // announced only through distance or milestone progress.
        boolean phaseChanged = !phase.equals(this.lastAutoAssistantPhase)
                && (phase.equals("reverse") || phase.equals("reacquire") || phase.equals("approach") || phase.equals("arrived"));
        boolean distanceImproved = distanceBucket < this.lastAutoAssistantDistanceBucket;
        boolean milestoneReached = milestone < this.lastAutoAssistantMilestone;
        if (!this.lastAutoAssistantPhase.isEmpty() && !phaseChanged && !distanceImproved && !milestoneReached) {
            return;
        }

        String message;
        if (phase.equals("arrived")) {
            message = "Arrival reached. Holding position.";
        } else if (phase.equals("reverse")) {
            // Ticks are divided by 20 to give seconds; for example, 50 ticks shows as 2.5s.
            message = String.format(Locale.ROOT, "Reacquire: reversing for %.1fs, %.0fm left.", Math.max(0L, reverseTicks) / 20.0, distance);
        } else if (phase.equals("reacquire")) {
            message = String.format(Locale.ROOT, "Reacquire: trying a new line, %.0fm left, speed %.1fm/s.", distance, speed);
        } else if (phase.equals("approach")) {
            message = String.format(Locale.ROOT, "Approach phase: slowing down, %.0fm left, speed %.1fm/s, ETA %s.", distance, speed, FlightControlComputerBE.formatEta(eta));
        } else {
            message = String.format(Locale.ROOT, "Cruise engaged: %.0fm left, speed %.1fm/s, ETA %s.", distance, speed, FlightControlComputerBE.formatEta(eta));
        }

        this.sendAutoAssistantMessage(serverLevel, message);
        this.lastAutoAssistantMessageTick = gameTime;
        this.lastAutoAssistantPhase = phase;
        this.lastAutoAssistantDistanceBucket = distanceBucket;
        this.lastAutoAssistantMilestone = milestone;
    }

    /**
     * Checks run from nearest to farthest, so for example an approach distance of 180 makes 150
     * blocks milestone 180. An approach distance under 100 is never reached, because the ≤100
     * check comes first.
     */
    private int autoAssistantMilestone(double distance) {
        double approachDistance = this.autoAssistApproachDistance();
        if (distance <= 8.0) {
            return 0;
        }
        if (distance <= 50.0) {
            return 50;
        }
        if (distance <= 100.0) {
            return 100;
        }
        if (distance <= approachDistance) {
            return (int)Math.round(approachDistance);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Sends to every player in interaction range first, then to menu viewers not already reached;
     * the UUID set keeps anyone from getting the message twice. false sends it to chat rather than
     * the action bar.
     */
    private void sendAutoAssistantMessage(ServerLevel serverLevel, String message) {
        MutableComponent component = Component.literal("[FCC] " + message).withStyle(ChatFormatting.AQUA);
        Set<UUID> announced = new LinkedHashSet<>();
        for (ServerPlayer player : serverLevel.players()) {
            if (!this.isPlayerInInteractionRange(player)) {
                continue;
            }
            player.displayClientMessage(component, false);
            announced.add(player.getUUID());
        }
        // Players with the menu open get the message once, even when out of range
        for (ServerPlayerWithMenu searchedMenuPlayer : this.openMenuPlayers()) {
            if (announced.add(searchedMenuPlayer.player().getUUID())) {
                searchedMenuPlayer.player().displayClientMessage(component, false);
            }
        }
    }

    /**
     * Rounds to whole seconds, so 125.6 gives "02:06". Minutes are not capped, so 6000 seconds
     * gives "100:00".
     */
    private static String formatEta(double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0.0) {
            return "--:--";
        }
        int totalSeconds = (int)Math.round(seconds);
        int minutes = totalSeconds / 60;
        int remainingSeconds = totalSeconds % 60;
        return String.format(Locale.ROOT, "%02d:%02d", minutes, remainingSeconds);
    }

    private static String formatDegrees(double degrees) {
        return Double.isFinite(degrees) ? String.format(Locale.ROOT, "%.1f", degrees) : "n/a";
    }

    private record ServerPlayerWithMenu(ServerPlayer player, int containerId) {
    }

    /**
     * Snapshot of one autopilot step; the cruise-cap update reads its currentSpeed and
     * thrustInput.
     */
    private record AirshipAutoDriveAssist(
            double steeringInput,
            double thrustInput,
            double distanceToTarget,
            double targetSpeed,
            double currentSpeed,
            String phase,
            Vec3 target
    ) {
    }
}
