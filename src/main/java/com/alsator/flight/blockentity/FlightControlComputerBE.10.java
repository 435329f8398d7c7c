/*
 * Runs the per-tick logic that turns workbench composite controls into governor RPM targets,
 * redstone link commands and bearing angle writes. tickWorkbenchRuntime walks every control's
 * routes into shared maps. Vehicle wheel logic and flip-prevention lift then add to those maps,
 * redstone is flushed, and the totals are merged with per-binding manual RPM. Each governor gets a
 * command only when its target changed or a heartbeat is due. applyVehicleWheelCommands derives
 * throttle and steering from the thrust and yaw controls or from auto-drive, resolves drive,
 * steering and diff-lock modes from switch controls, and writes per-wheel-zone commands. Between
 * ticks the class keeps the last sent governor targets, the sync and log tick markers, and debug
 * strings.
 */
package com.alsator.flight.blockentity;
import com.alsator.DebugLogging;
import com.alsator.flight.FccBinding;
import com.alsator.flight.FlightMode;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccControlRole;
import com.alsator.flight.workbench.FccControlRoute;
import com.alsator.flight.workbench.FccDevice;
import com.alsator.flight.workbench.FccDeviceCategory;
import com.alsator.flight.workbench.FccGroup;
import com.alsator.flight.workbench.FccOutputType;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;

public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {

    /**
     * A control input of 1.0 maps to 256 RPM, so 0.5 becomes 128 before any clamping.
     */
    private static final float RPM_PER_INPUT = 256f;
    /**
     * An unchanged governor target is resent only once at least this many ticks have passed since
     * the last sync.
     */
    private static final long GOVERNOR_COMMAND_HEARTBEAT_TICKS = 2L;

    // === Workbench controls ===
    private final List<FccCompositeControl> controls = new ArrayList<>();
    /**
     * Long.MIN_VALUE means nothing has been logged yet and is passed to hasServerTickElapsed as
     * the last log tick.
     */
    private long lastWorkbenchRuntimeLogTick = Long.MIN_VALUE;
    private String lastVehicleRuntimeDebug = "vehicle runtime idle";
    private String lastVehicleAutoDebug = "auto=off";
    /**
     * NaN whenever no auto-drive target distance is known this tick.
     */
    private double lastVehicleAutoTargetDistance = Double.NaN;
    private double lastAirshipAutoTargetDistance = Double.NaN;
    /**
     * Stays -1 until the first vehicle tick stores the chosen steering mode's ordinal.
     */
    private int lastVehicleSteerModeOrdinal = -1;
    /**
     * Long.MIN_VALUE makes the first tick always count as a sync tick.
     */
    private long lastGovernorCommandSyncTick = Long.MIN_VALUE;
    /**
     * The last RPM each governor accepted, used to skip unchanged resends; entries for governors
     * that drop out of this tick's targets are pruned.
     */
    private final Map<BlockPos, Integer> lastSentGovernorTargets = new LinkedHashMap<>();

    private enum VehicleSteeringMode {
        FRONT,
        ALL_WHEEL,
        CRAB
    }

    /**
     * Result of the vehicle auto-drive computation; when active, its steering and throttle replace
     * the manual control values.
     */
    private record VehicleAutoDriveAssist(boolean active,
                                          double steeringInput,
                                          double throttleInput,
                                          double distanceToTarget,
                                          double targetSpeed,
                                          double currentSpeed,
                                          VehicleAutoDriveSource source,
                                          int waypointIndex,
                                          int waypointCount) {
        /**
         * Not active, and the NaN distance marks that there is no target.
         */
        private static VehicleAutoDriveAssist inactive() {
            return new VehicleAutoDriveAssist(false, 0.0, 0.0, Double.NaN, 0.0, 0.0,
                    null, 0, 0);
        }

        /**
         * Active but with zero steering and throttle, so it still overrides the manual inputs and
         * holds the vehicle.
         */
        private static VehicleAutoDriveAssist hold(VehicleAutoDriveSource source) {
            return new VehicleAutoDriveAssist(true, 0.0, 0.0, Double.NaN, 0.0, 0.0, source, 0, 0);
        }

        /**
         * Like the plain hold, but it keeps the given throttle and current speed while steering
         * stays zero.
         */
        private static VehicleAutoDriveAssist hold(VehicleAutoDriveSource source,
                                                   double throttleInput,
                                                   double currentSpeed) {
            return new VehicleAutoDriveAssist(true, 0.0, throttleInput, Double.NaN, 0.0,
                    currentSpeed, source, 0, 0);
        }
    }
    private FlightMode mode = FlightMode.OFF;

    /**
     * The tick counter that the heartbeat and log-throttling markers are compared against.
     */
    private long serverTickCount = 0L;
    /**
     * Set on a logging pass that saw unsupported or rejected outputs.
     */
    @Nullable private String lastWarning = null;

    /**
     * Builds this tick's outputs in three maps: governor to RPM, redstone channel to level, and
     * governors allowed to run in reverse. It always returns true.
     */
    private boolean tickWorkbenchRuntime(ServerLevel level) {
        Map<BlockPos, Integer> rpmTargets = new LinkedHashMap<>();
        Map<Integer, Integer> redstoneCommands = new LinkedHashMap<>();
        Set<BlockPos> reverseAllowed = new LinkedHashSet<>();
        // Computed first because it both filters routes in the loop and adds forced lift
        // afterwards.
        boolean flipPrevention = updateFlipPrevention(level);
        boolean vehicleFamily = hasDiagramFamilyPopulation(true);
        boolean airshipFamily = hasDiagramFamilyPopulation(false);
        // Airship auto-drive runs only when airship groups exist and vehicle groups don't;
        // otherwise its target distance is cleared to NaN.
        if (airshipFamily && !vehicleFamily) {
            applyAirshipAutoDriveAssist(flipPrevention);
        } else {
            lastAirshipAutoTargetDistance = Double.NaN;
        }
        int applied = 0;
        int gyroCommands = 0;
        int redstoneWrites = 0;
        int unsupported = 0;

        for (FccCompositeControl control : controls) {
            // Zone switch controls produce no output of their own; they act through
            // isZoneRouteEnabled.
            if (isDiagramZoneSwitchControl(control)) continue;
            // Bomb-drop controls are skipped unless a release is currently allowed.
            if (looksBombDropLabel(control.label())
                    && !canReleaseBombDrop()) {
                continue;
            }
            double input = shapedControlInput(control);
            // A near-zero input skips the whole control, so none of its routes count as applied.
            if (Math.abs(input) < 0.000_001) continue;

            for (FccControlRoute route : control.routes()) {
                FccGroup group = findGroup(route.targetGroupId());
                if (group == null) continue;
                // With vehicle groups present, wheel groups are left to applyVehicleWheelCommands
                // so they are not driven twice.
                if (vehicleFamily && isVehicleWheelGroup(group)) continue;
                if (!isZoneRouteEnabled(group)) continue;
                // While flip prevention is on, only lift routes get through.
                if (flipPrevention && !isFlipPreventionLiftRoute(group, route)) continue;
                double value = routeValue(input, route);
                // A toggle route still passes at zero so its state reaches the redstone merge;
                // other outputs at zero are dropped.
                if (Math.abs(value) < 0.000_001 && route.outputType() != FccOutputType.TOGGLE_STATE) continue;
                // Counts routes that produced a value, not the devices they reach.
                applied++;

                for (UUID deviceId : group.deviceIds()) {
                    FccDevice device = findDevice(deviceId);
                    if (device == null || !device.enabled()) continue;

                    switch (route.outputType()) {
                        case SIGNAL_LEVEL, TOGGLE_STATE, PULSE_EVENT -> {
                            if (mergeRedstoneRouteCommand(device, route.outputType(), value, redstoneCommands)) {
                                redstoneWrites++;
                            } else {
                                unsupported++;
                            }
                        }
                        case RPM_DELTA, RPM_SCALE -> {
                            // Redstone link devices take RPM outputs as redstone commands instead
                            // of governor targets.
                            if (device.category() == FccDeviceCategory.REDSTONE_LINK) {
                                if (mergeRedstoneRouteCommand(device, route.outputType(), value, redstoneCommands)) {
                                    redstoneWrites++;
                                } else {
                                    unsupported++;
                                }
                                break;
                            }
                            // The governor position is the device's secondary position; a device
                            // without one can't take an RPM output.
                            BlockPos governor = device.secondaryPos();
                            if (governor == null) {
                                unsupported++;
                                break;
                            }
                            // Several routes on one governor add up, clamped after each sum.
                            rpmTargets.merge(governor, clampRpm((int) Math.round(value * RPM_PER_INPUT)),
                                    (current, added) -> clampRpm(current + added));
                            // For example, two routes of 0.5 on one governor give 128 + 128 = 256,
                            // passed through clampRpm. If any route to a governor allows reverse,
                            // a negative total is kept later.
                            if (route.reverseAllowed()) reverseAllowed.add(governor);
                        }
                        case ANGLE_TARGET, ANGLE_OFFSET -> {
                            // Angle outputs apply only to prop bearings with a primary position;
                            // anything else counts as unsupported.
                            if (device.category() == FccDeviceCategory.PROP_BEARING && device.primaryPos() != null) {
                                if (writeGyroRoute(level, device.primaryPos(), route.outputType(), value)) {
                                    gyroCommands++;
                                } else {
                                    unsupported++;
                                }
                            } else {
                                unsupported++;
                            }
                        }
                        default -> {
                        }
                    }
                }
            }
        }

        // Wheel commands run after the route loop, so they merge into and can overwrite the same
        // maps.
        if (vehicleFamily) {
            applied += applyVehicleWheelCommands(rpmTargets, redstoneCommands, reverseAllowed);
        }
        // Forced lift runs last and acts on the complete RPM map.
        if (flipPrevention) {
            applied += forceFlipPreventionLift(rpmTargets);
        }

        // Redstone outputs are flushed before any governor command is sent.
        applyRedstoneLinkSignals(level, redstoneCommands);

        int writes = 0;
        int rejected = 0;
        UUID fccOwner = getOrCreateUuid();
        List<FccBinding> bindings = getBindings();
        // Every workbench governor starts at 0, so a governor with no route this tick is sent a
        // stop rather than keeping its old target.
        Map<BlockPos, Integer> sourceTargets = new LinkedHashMap<>();
        for (BlockPos governorPos : collectWorkbenchGovernorPositions()) {
            sourceTargets.put(governorPos, 0);
        }
        // Route totals overwrite the zero defaults.
        for (Map.Entry<BlockPos, Integer> entry : rpmTargets.entrySet()) {
            sourceTargets.put(entry.getKey(), entry.getValue());
        }

        // Bindings are matched by index. A non-negative manual RPM replaces the route target, so 0
        // forces a stop and a negative value leaves the route target in place.
        for (int i = 0; i < bindings.size(); i++) {
            FccBinding binding = bindings.get(i);
            BlockPos governorPos = binding.governor();
            int targetRpm = sourceTargets.getOrDefault(governorPos, 0);
            int manualRpm = getEffectiveRpmCommand(i);
            if (manualRpm >= 0) targetRpm = manualRpm;
            sourceTargets.put(governorPos, targetRpm);
        }

        // Unchanged targets are only resent on a periodic heartbeat.
        boolean syncDue = lastGovernorCommandSyncTick == Long.MIN_VALUE
                || serverTickCount - lastGovernorCommandSyncTick >= GOVERNOR_COMMAND_HEARTBEAT_TICKS;
        // The heartbeat test works like this: with a last sync at tick 10, tick 11 is not due and
        // tick 12 is.
        for (Map.Entry<BlockPos, Integer> entry : sourceTargets.entrySet()) {
            BlockPos governorPos = entry.getKey();
            // Positions that don't resolve to a governor are skipped without counting as rejected.
            if (!(SableBridge.getBlockEntityOnContraption(level, governorPos) instanceof RpmGovernorBE governor)) continue;

            int targetRpm = entry.getValue();
            // A negative target becomes 0 unless some route to this governor allowed reverse.
            if (targetRpm < 0 && !reverseAllowed.contains(governorPos)) {
                targetRpm = 0;
            }
            Integer lastSent = lastSentGovernorTargets.get(governorPos);
            // lastSent is unboxed here, so the check compares values, not Integer identity.
            boolean changed = lastSent == null || lastSent != targetRpm;
            if (!changed && !syncDue) {
                continue;
            }

            // Only an accepted command is recorded, so a rejected target still counts as changed
            // and is retried next tick.
            if (governor.setCommand(getBlockPos(), fccOwner, targetRpm)) {
                writes++;
                lastSentGovernorTargets.put(governorPos, targetRpm);
            } else {
                rejected++;
            }
        }
        // The sync marker moves on a due tick even if every write was rejected.
        if (syncDue) {
            lastGovernorCommandSyncTick = serverTickCount;
        }
        // Drops remembered targets for governors that are no longer targeted, so their first
        // reappearance counts as changed.
        lastSentGovernorTargets.keySet().retainAll(sourceTargets.keySet());

        // Logs at most once every 20 ticks; the warning and snapshot broadcast also happen only at
        // this rate.
        if (hasServerTickElapsed(lastWorkbenchRuntimeLogTick, 20L)) {
            lastWorkbenchRuntimeLogTick = serverTickCount;
            DebugLogging.fccDebug("[FCC@{}] workbench runtime routes={} governors={} tiltWrites={} signalWrites={} unsupported={} rejected={} flipOverride={} controls(yaw/thrust/lev)={}/{}/{} rpmCommands={} redstoneCommands={} reverseAllowed={}",
                    getBlockPos(), applied, writes, gyroCommands, redstoneWrites, unsupported, rejected, flipPrevention,
                    debugControlValue("Yaw Wheel"), debugControlValue("Thrust Lever"), debugControlValue("Levitation Dial"),
                    rpmTargets, redstoneCommands, reverseAllowed.size());
            if (vehicleFamily) {
                DebugLogging.fccDebug("[FCC@{}] vehicle runtime {}", getBlockPos(), lastVehicleRuntimeDebug);
            }
            if (unsupported > 0 || rejected > 0) {
                lastWarning = "Workbench runtime: " + unsupported + " unsupported, " + rejected + " rejected";
                broadcastSnapshot();
            }
        }
        return true;
    }

    /**
     * Returns the number of wheel commands written into the maps, which the caller adds to its
     * applied count.
     */
    private int applyVehicleWheelCommands(Map<BlockPos, Integer> rpmTargets,
                                          Map<Integer, Integer> redstoneCommands,
                                          Set<BlockPos> reverseAllowed) {
        // Telemetry is cleared first so the values captured below come only from this tick.
        clearVehicleWheelTelemetry();
        // Controls are looked up by role first, then by a list of fallback labels.
        FccCompositeControl thrust = findControlByRole(FccControlRole.THRUST);
        if (thrust == null) thrust = findControlByAnyLabel("Thrust Lever", "Thrust", "Throttle", "Pedal");
        FccCompositeControl yaw = findControlByRole(FccControlRole.YAW);
        if (yaw == null) yaw = findControlByAnyLabel("Yaw Wheel", "Yaw", "Steering Wheel", "Steering");
        // Without both controls nothing is written and 0 is returned.
        if (thrust == null || yaw == null) {
            lastVehicleRuntimeDebug = "controls missing thrust=" + (thrust != null) + " yaw=" + (yaw != null);
            return 0;
        }

        double throttle = normalizeControlSigned(thrust);
        double manualSteer = normalizeControlSigned(yaw);
        VehicleAutoDriveAssist autoDrive = computeVehicleAutoDriveAssist();
        double steer = manualSteer;
        // Active auto-drive replaces both steering and throttle, not just steering.
        if (autoDrive.active()) {
            steer = autoDrive.steeringInput();
            throttle = autoDrive.throttleInput();
            lastVehicleAutoTargetDistance = autoDrive.distanceToTarget();
        } else {
            lastVehicleAutoTargetDistance = Double.NaN;
        }
        // The invert switch is applied after auto-drive, so it flips auto steering as well.
        if (isVehicleControlActive("Steering Invert Switch", "Steering Invert", "Steer Invert", "Invert Steering")) {
            steer = -steer;
        }
        // For example, a throttle of 0.75 gives round(192) = 192 before clampVehicleRpm.
        int thrustRpm = clampVehicleRpm((int) Math.round(throttle * RPM_PER_INPUT));

        boolean driveFront = isVehicleControlActive("Drive Mode 2x4 Front Switch", "2x4 Front", "Front Drive", "FWD", "Front Wheel Drive");
        boolean driveRear = isVehicleControlActive("Drive Mode 2x4 Rear Switch", "2x4 Rear", "Rear Drive", "RWD", "Rear Wheel Drive");
        boolean drive4x4 = isVehicleControlActive("Drive Mode 4x4 Switch", "4x4", "AWD", "All Wheel Drive", "Four Wheel Drive");
        // The 4x4 switch cancels one-axle drive, and with both front and rear switches on neither
        // axle is exclusive, so both are powered.
        boolean frontOnly = !drive4x4 && driveFront && !driveRear;
        boolean rearOnly = !drive4x4 && driveRear && !driveFront;
        boolean midAxle = isVehicleControlActive("Mid Axle Drive Switch", "Mid Axle Drive", "Mid Axle", "Middle Axle", "Middle Drive");
        boolean steerFrontRole = isVehicleControlActive("Steer Mode Front Switch", "Front Steer", "Normal Steering", "Front Steering");
        boolean steerAllWheel = isVehicleControlActive("Steer Mode All-Wheel Switch", "All Wheel Steer", "4WS", "Rear Steer", "Four Wheel Steer");
        boolean steerCrab = isVehicleControlActive("Steer Mode Crab Switch", "Crab Turn", "Crab Steering", "Crab");
        boolean diffRear = isVehicleControlActive("Diff Lock Rear Switch", "Diff Rear", "Rear Diff Lock", "DIFF R");
        boolean diffFull = isVehicleControlActive("Diff Lock Full Switch", "Diff Full", "Full Diff Lock", "DIFF F");
        // When exactly one steering switch is on, it decides the mode. On a conflict crab wins
        // over all-wheel, which wins over front, and with no switch on the mode is FRONT; for
        // example, crab plus front gives CRAB.
        VehicleSteeringMode steeringMode;
        if (steerCrab && !steerAllWheel && !steerFrontRole) {
            steeringMode = VehicleSteeringMode.CRAB;
        } else if (steerAllWheel && !steerCrab && !steerFrontRole) {
            steeringMode = VehicleSteeringMode.ALL_WHEEL;
        } else if (steerFrontRole && !steerAllWheel && !steerCrab) {
            steeringMode = VehicleSteeringMode.FRONT;
        } else if (steerCrab) {
            steeringMode = VehicleSteeringMode.CRAB;
        } else if (steerAllWheel) {
            steeringMode = VehicleSteeringMode.ALL_WHEEL;
        } else {
            steeringMode = VehicleSteeringMode.FRONT;
        }
        lastVehicleSteerModeOrdinal = steeringMode.ordinal();

        // Both axles are powered unless one-axle drive was chosen.
        boolean frontPower = !rearOnly;
        boolean rearPower = !frontOnly;
        // frontOnly and rearOnly can't both hold, so this depends only on the mid-axle switch.
        boolean midPower = midAxle && (frontPower || rearPower);

        double frontAngle;
        double rearAngle;
        // Crab turns both axles the same way at 0.8 of steer. All-wheel turns the rear the
        // opposite way, so steer 0.5 gives front 0.425 and rear -0.35. Front mode leaves the rear
        // straight.
        if (steeringMode == VehicleSteeringMode.CRAB) {
            frontAngle = steer * 0.80;
            rearAngle = steer * 0.80;
        } else if (steeringMode == VehicleSteeringMode.ALL_WHEEL) {
            frontAngle = steer * 0.85;
            rearAngle = -steer * 0.70;
        } else {
            frontAngle = steer;
            rearAngle = 0.0;
        }
        // The mid axle is angled only in crab mode and at the same 0.8 scale.
        double midAngle = steeringMode == VehicleSteeringMode.CRAB ? steer * 0.80 : 0.0;

        int commands = 0;
        commands += applyVehicleWheelZoneCommand("FRONT_LEFT_WHEEL", thrust, frontPower, thrustRpm, frontAngle, true, rpmTargets, redstoneCommands, reverseAllowed);
        commands += applyVehicleWheelZoneCommand("FRONT_RIGHT_WHEEL", thrust, frontPower, thrustRpm, frontAngle, true, rpmTargets, redstoneCommands, reverseAllowed);
        commands += applyVehicleWheelZoneCommand("MID_LEFT_WHEEL", thrust, midPower, thrustRpm, midAngle, steeringMode == VehicleSteeringMode.CRAB, rpmTargets, redstoneCommands, reverseAllowed);
        commands += applyVehicleWheelZoneCommand("MID_RIGHT_WHEEL", thrust, midPower, thrustRpm, midAngle, steeringMode == VehicleSteeringMode.CRAB, rpmTargets, redstoneCommands, reverseAllowed);
        commands += applyVehicleWheelZoneCommand("REAR_LEFT_WHEEL", thrust, rearPower, thrustRpm, rearAngle, true, rpmTargets, redstoneCommands, reverseAllowed);
        commands += applyVehicleWheelZoneCommand("REAR_RIGHT_WHEEL", thrust, rearPower, thrustRpm, rearAngle, true, rpmTargets, redstoneCommands, reverseAllowed);

        // Without a steering-ready zone, steer by driving left and right wheels at different speeds.
        boolean frontSteerReady = vehicleZoneSteeringReady("FRONT_LEFT_WHEEL")
                || vehicleZoneSteeringReady("FRONT_RIGHT_WHEEL");
        boolean rearSteerReady = vehicleZoneSteeringReady("REAR_LEFT_WHEEL")
                || vehicleZoneSteeringReady("REAR_RIGHT_WHEEL");
        boolean steerSignal = Math.abs(steer) > 0.05;
        // Differential steering runs only when there is real steer input and no front or rear zone
        // is steering-ready. For example, steer 0.5 gives round(44.8) = 45 RPM, subtracted on the
        // left wheels and added on the right.
        boolean fallbackSteer = steerSignal && !frontSteerReady && !rearSteerReady;
        if (fallbackSteer) {
            int steerRpm = clampVehicleRpm((int) Math.round(steer * RPM_PER_INPUT * 0.35));
            // A full diff lock suppresses the steering deltas on both axles, and a rear lock
            // suppresses them on the rear axle only.
            if (!diffFull) {
                commands += applyVehicleWheelZoneDelta("FRONT_LEFT_WHEEL", -steerRpm, rpmTargets, reverseAllowed);
                commands += applyVehicleWheelZoneDelta("FRONT_RIGHT_WHEEL", steerRpm, rpmTargets, reverseAllowed);
            }
            if (!diffRear && !diffFull) {
                commands += applyVehicleWheelZoneDelta("REAR_LEFT_WHEEL", -steerRpm, rpmTargets, reverseAllowed);
                commands += applyVehicleWheelZoneDelta("REAR_RIGHT_WHEEL", steerRpm, rpmTargets, reverseAllowed);
            }
        }
        // Locked pairs are equalized after the deltas, so their left and right wheels end up
        // matched.
        if (diffFull) {
            commands += equalizeVehicleWheelPair("FRONT_LEFT_WHEEL", "FRONT_RIGHT_WHEEL", rpmTargets, reverseAllowed);
            commands += equalizeVehicleWheelPair("REAR_LEFT_WHEEL", "REAR_RIGHT_WHEEL", rpmTargets, reverseAllowed);
        } else if (diffRear) {
            commands += equalizeVehicleWheelPair("REAR_LEFT_WHEEL", "REAR_RIGHT_WHEEL", rpmTargets, reverseAllowed);
        }

        int fallbackCommands = 0;
        // When no zone took a command but thrust is nonzero, every bound governor is set to the
        // thrust RPM with reverse allowed, overwriting any earlier target.
        if (commands == 0 && thrustRpm != 0) {
            // Fallback: no wheel zone took a command, so drive every bound governor.
            for (FccBinding binding : getBindings()) {
                rpmTargets.put(binding.governor(), thrustRpm);
                reverseAllowed.add(binding.governor());
                fallbackCommands++;
            }
            commands = fallbackCommands;
        }
        // Telemetry is captured after the deltas, equalizing and fallback, so it records the final
        // targets.
        captureVehicleWheelTelemetry("FRONT_LEFT_WHEEL", rpmTargets, frontAngle, true);
        captureVehicleWheelTelemetry("FRONT_RIGHT_WHEEL", rpmTargets, frontAngle, true);
        captureVehicleWheelTelemetry("MID_LEFT_WHEEL", rpmTargets, midAngle, steeringMode == VehicleSteeringMode.CRAB);
        captureVehicleWheelTelemetry("MID_RIGHT_WHEEL", rpmTargets, midAngle, steeringMode == VehicleSteeringMode.CRAB);
        captureVehicleWheelTelemetry("REAR_LEFT_WHEEL", rpmTargets, rearAngle, true);
        captureVehicleWheelTelemetry("REAR_RIGHT_WHEEL", rpmTargets, rearAngle, true);
        int frontLeftGov = vehicleZoneGovernorCount("FRONT_LEFT_WHEEL");
        int frontRightGov = vehicleZoneGovernorCount("FRONT_RIGHT_WHEEL");
        int midLeftGov = vehicleZoneGovernorCount("MID_LEFT_WHEEL");
        int midRightGov = vehicleZoneGovernorCount("MID_RIGHT_WHEEL");
        int rearLeftGov = vehicleZoneGovernorCount("REAR_LEFT_WHEEL");
        int rearRightGov = vehicleZoneGovernorCount("REAR_RIGHT_WHEEL");
        UUID frontLeftGroup = findVehicleZoneGroupId("FRONT_LEFT_WHEEL");
        UUID frontRightGroup = findVehicleZoneGroupId("FRONT_RIGHT_WHEEL");
        UUID midLeftGroup = findVehicleZoneGroupId("MID_LEFT_WHEEL");
        UUID midRightGroup = findVehicleZoneGroupId("MID_RIGHT_WHEEL");
        UUID rearLeftGroup = findVehicleZoneGroupId("REAR_LEFT_WHEEL");
        UUID rearRightGroup = findVehicleZoneGroupId("REAR_RIGHT_WHEEL");
        // Locale.ROOT keeps the decimal separator fixed in the debug string logged by the caller.
        lastVehicleRuntimeDebug = String.format(Locale.ROOT,
                "thrust=%.2f yaw=%.2f rpm=%d applied=%d fallback=%d steerAssist=%s steerFallback=%s auto=%s autoDbg={%s} mode=%s modeSrc[front=%s all=%s crab=%s] drive[4x4=%s frontOnly=%s rearOnly=%s mid=%s front=%s rear=%s] diff[rear=%s full=%s] rpmCmd=%d redstoneCmd=%d gov[FL=%d FR=%d ML=%d MR=%d RL=%d RR=%d] steerReady[front=%s rear=%s] invert[FL=%s FR=%s ML=%s MR=%s RL=%s RR=%s] zone[FL:%s FR:%s ML:%s MR:%s RL:%s RR:%s]",
                throttle, steer, thrustRpm, commands, fallbackCommands, steerSignal, fallbackSteer, autoDrive.active() && autoDrive.source() != null ? autoDrive.source().name() : "manual", lastVehicleAutoDebug, steeringMode.name(), steerFrontRole, steerAllWheel, steerCrab, drive4x4, frontOnly, rearOnly, midAxle, frontPower, rearPower, diffRear, diffFull,
                rpmTargets.size(), redstoneCommands.size(), frontLeftGov, frontRightGov, midLeftGov, midRightGov, rearLeftGov, rearRightGov,
                frontSteerReady, rearSteerReady,
                isVehicleWheelInvertedNullable(frontLeftGroup, thrust), isVehicleWheelInvertedNullable(frontRightGroup, thrust),
                isVehicleWheelInvertedNullable(midLeftGroup, thrust), isVehicleWheelInvertedNullable(midRightGroup, thrust),
                isVehicleWheelInvertedNullable(rearLeftGroup, thrust), isVehicleWheelInvertedNullable(rearRightGroup, thrust),
                vehicleZoneDebugLine("FRONT_LEFT_WHEEL", thrust), vehicleZoneDebugLine("FRONT_RIGHT_WHEEL", thrust),
                vehicleZoneDebugLine("MID_LEFT_WHEEL", thrust), vehicleZoneDebugLine("MID_RIGHT_WHEEL", thrust),
                vehicleZoneDebugLine("REAR_LEFT_WHEEL", thrust), vehicleZoneDebugLine("REAR_RIGHT_WHEEL", thrust));
        return commands;
    }
}
