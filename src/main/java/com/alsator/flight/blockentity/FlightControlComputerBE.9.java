/*
 * Server-side block entity for a flight control computer that draws FE from neighbouring blocks
 * each tick and, only while powered, does the rest of its work: it reads linked-controller
 * redstone buttons and ramps them into control values, scans for sensors, demotes the flight mode
 * when sensors stay lost, reconciles workbench wiring and runs the workbench control runtime.
 * Control values live in controlValues, keyed by control id. When a control has no entry, its
 * neutral value is used. Linked-controller input reaches a control by looking up its label in the
 * controls list. Most state changes call setChanged and broadcastSnapshot, while telemetry goes
 * out every fourth tick whether powered or not.
 */
package com.alsator.flight.blockentity;

import com.alsator.CreateStats;
import com.alsator.DebugLogging;
import com.alsator.flight.FlightMode;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.control.SensorDiscovery;
import com.alsator.flight.workbench.FccCompositeControl;
import com.alsator.flight.workbench.FccControlRole;
import com.alsator.flight.workbench.FccDevice;
import com.alsator.flight.workbench.FccGroup;
import com.alsator.power.FeConsumer;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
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

/**
 * FCC block entity.
 *
 * <p>Server ticks the SensorDiscovery state machine to refresh the FCC
 * capability set.
 */
public class FlightControlComputerBE extends BlockEntity implements MenuProvider, IHaveGoggleInformation, IFeConsumer {

    /** FCC-local FE buffer. */
    private final FeConsumer feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings("fcc"));

    /** Workbench data. */
    private final List<FccDevice> devices = new ArrayList<>();
    private final List<FccGroup> groups = new ArrayList<>();
    /** Runtime control instances. */
    private final List<FccCompositeControl> controls = new ArrayList<>();
    /** Live value per control, keyed by the control's {@code id}. */
    private final java.util.Map<UUID, Double> controlValues = new java.util.LinkedHashMap<>();
    /**
     * Server tick count at which the runtime-gate debug line was last logged. serverTick logs
     * again once hasServerTickElapsed reports 20 ticks since this value.
     */
    private long lastRuntimeGateLogTick = Long.MIN_VALUE;

    /**
     * Insertion-ordered transmitters keyed by an integer. On any tick where the workbench runtime
     * did not actuate, serverTick still feeds them an empty signal map.
     */
    private final Map<Integer, FccRedstoneTransmitter> redstoneTransmitters = new LinkedHashMap<>();
    // One received strength per linked-controller button (W, S, A, D, SPACE, SHIFT, BAY, DROP).
    private final int[] linkedControllerReceivedStrengths = new int[8];
    /**
     * When set, serverTick pushes the remote pause to this pathfinder computer once every 20
     * ticks.
     */
    @Nullable
    private BlockPos pathfinderComputerPos;

    /**
     * Starts OFF. While OFF, serviceTick is called without demand, governors are stopped each tick
     * and the sensor-loss counter stays at zero.
     */
    private FlightMode mode = FlightMode.OFF;
    /**
     * Counts only server ticks. It drives the ramp interval, the four-tick telemetry cadence and
     * the 20-tick pathfinder and log cadences.
     */
    private long serverTickCount = 0;
    /**
     * Each dirty flag is consumed by at most one pass in serverTick and then cleared.
     */
    private boolean derivedDirty = true;
    private boolean workbenchReconcileDirty = true;

    /** Lazy-created once the BE is in a level. */
    @Nullable
    private SensorDiscovery sensors;

    /**
     * Number of ticks between ramp steps. Math.max(1, ...) at its use keeps a zero from dividing
     * by zero.
     */
    private int linkedControllerRampIntervalTicks = 2;
    /**
     * Ramp levels are kept in -15..15 by stepSpringLevel and stepStickyLevel.
     */
    private int linkedControllerYawLevel;
    private int linkedControllerThrustLevel;
    private int linkedControllerLevitationLevel;
    /**
     * When set, the next consumeLinkedControllerSignalChange reports a change even if the mask and
     * pack are unchanged.
     */
    private boolean linkedControllerSignalDirty;
    /**
     * Starts at -1 so the first call reports a change unless the first mask or pack is also -1.
     */
    private int lastLoggedLinkedControllerInputMask = -1;
    private int lastLoggedLinkedControllerSignalPack = -1;
    /**
     * Button mask from the previous tick, used for rising-edge detection. It is written on both
     * return paths of tickLinkedControllerControls, so edges are not missed on off-interval ticks.
     */
    private int lastLinkedControllerActionMask;

    /**
     * Server-only step. Everything after the power check is skipped while unpowered, so sensors,
     * controller ramps and the workbench runtime freeze until power returns.
     */
    public void serverTick() {
        if (level == null || level.isClientSide) return;
        serverTickCount++;

        // A mode the current build does not enable is forced to STANDBY with a warning before
        // anything reads the mode.
        if (!this.mode.isEnabledInCurrentBuild()) {
            this.mode = FlightMode.STANDBY;
            this.lastWarning = "Mode disabled in this build";
            setChanged();
        }

        if (derivedDirty) {
            refreshDerivedBindings();
            derivedDirty = false;
        }

        // Power intake from neighbours and power transition feedback
        ServerLevel sl = (ServerLevel) level;
        FePowerFx.chargeFromNeighbors(level, getBlockPos(), feConsumer);
        // Requests power only when the mode is not OFF. The return value says whether this tick
        // may run the powered path.
        boolean powered = feConsumer.serviceTick(this.mode != FlightMode.OFF);
        // A nonzero transition is played as feedback and also triggers a snapshot, so clients see
        // the power state flip.
        int trans = feConsumer.pollTransition();
        FePowerFx.playTransition(level, getBlockPos(), trans);
        if (trans != 0) {
            broadcastSnapshot();
        }
        // Unpowered path: governors are stopped and telemetry still goes out on ticks where the
        // count is a multiple of 4 (for example 4, 8, 12), then the method returns.
        if (!powered) {
            stopWorkbenchGovernors(sl);
            if ((serverTickCount & 3) == 0) broadcastTelemetry();
            return;
        }
        // Receivers are refreshed first so that change detection and ramping both see this tick's
        // strengths.
        refreshLinkedControllerReceivers(sl);
        boolean linkedControllerChanged = consumeLinkedControllerSignalChange();
        boolean linkedControllerLevelChanged = tickLinkedControllerControls();
        if (linkedControllerChanged || linkedControllerLevelChanged) {
            broadcastSnapshot();
        }

        // Created lazily on the first powered tick, so sensors() stays null until then.
        if (sensors == null) {
            sensors = new SensorDiscovery(this);
        }
        sensors.maybeScan(level.getGameTime());

        // Refresh the pathfinder computer's remote pause once a second.
        if (pathfinderComputerPos != null && (serverTickCount % 20L) == 0L) {
            syncPathfinderRemotePause();
        }

        // Mode demotion is debounced. The mode must lack its sensors on 3 consecutive warmed-up
        // ticks (counter 1, 2, 3), and any tick where it is available, or not warmed up, or OFF,
        // resets the count.
        if (mode != FlightMode.OFF && sensors.isWarmedUp()) {
            Set<SensorRequirement> validated = sensors.validatedSet();
            if (!mode.isAvailable(validated)) {
                sensorLossPersistTicks++;
                if (sensorLossPersistTicks >= 3) {
                    // Sensor loss drops to standby while the gimbal remains, otherwise to off.
                    FlightMode demoted = validated.contains(SensorRequirement.GIMBAL)
                            ? FlightMode.STANDBY : FlightMode.OFF;
                    DebugLogging.fccInfo("[FCC@{}] sensor lost (mode {} -> {}); validated={}",
                            getBlockPos(), mode, demoted, validated);
                    mode = demoted;
                    lastWarning = "Sensor lost, fell back to " + demoted;
                    sensorLossPersistTicks = 0;
                    setChanged();
                }
            } else {
                sensorLossPersistTicks = 0;
            }
        } else {
            sensorLossPersistTicks = 0;
        }

        // Dashboard availability sync - any change in the validated sensors pushes a fresh snapshot.
        if (sensors != null) {
            // lastEmittedAvail starts null, so the first powered tick always broadcasts. The copy
            // keeps the stored set as its own instance.
            EnumSet<SensorRequirement> now = sensors.validatedSet();
            if (!now.equals(lastEmittedAvail)) {
                lastEmittedAvail = EnumSet.copyOf(now);
                broadcastSnapshot();
            }
        }

        syncVisualState();

        // The reconcile pass runs once per dirty flag, and it persists and broadcasts only when it
        // reports that wiring changed.
        if (workbenchReconcileDirty) {
            boolean wiringMutated = runWorkbenchReconcilePass();
            workbenchReconcileDirty = false;
            if (wiringMutated) {
                setChanged();
                broadcastSnapshot();
            }
        }

        // Comparing the control count before and after ensureVehicleModeControls detects added
        // controls without inspecting them.
        boolean vehicleFamily = hasDiagramFamilyPopulation(true);
        if (vehicleFamily) {
            int before = controls.size();
            ensureVehicleModeControls();
            if (controls.size() != before) {
                setChanged();
                broadcastSnapshot();
            }
        }

        boolean actuatedByControls = false;
        // The runtime runs only when the mode is not OFF, there is at least one control, and the
        // mode is either STANDBY or the vehicle family is present.
        if (mode != FlightMode.OFF && (mode == FlightMode.STANDBY || vehicleFamily)
                && !controls.isEmpty()) {
            try {
                actuatedByControls = tickWorkbenchRuntime(sl);
            } catch (Throwable t) {
                CreateStats.LOGGER.error(
                        "[FCC@{}] Workbench runtime threw - stopping governors for this tick",
                        getBlockPos(), t);
                stopWorkbenchGovernors(sl);
                actuatedByControls = false;
            }
        }
        if (mode == FlightMode.OFF) {
            stopWorkbenchGovernors(sl);
        }
        // When the runtime did not actuate, the transmitters get an empty map instead of keeping
        // last tick's signals.
        if (!actuatedByControls && !redstoneTransmitters.isEmpty()) {
            applyRedstoneLinkSignals(sl, Collections.emptyMap());
        }

        if (hasServerTickElapsed(lastRuntimeGateLogTick, 20L)) {
            lastRuntimeGateLogTick = serverTickCount;
            DebugLogging.fccDebug(
                    "[FCC@{}] runtime gate mode={} controls={} groups={} devices={} vehicleFamily={} workbenchHandled={} redstoneTx={} warning={}",
                    getBlockPos(), mode, controls.size(), groups.size(), devices.size(),
                    vehicleFamily, actuatedByControls, redstoneTransmitters.size(), lastWarning);
        }

        // Regular telemetry is sent on every fourth powered tick, matching the unpowered cadence.
        if ((serverTickCount & 3) == 0) {
            broadcastTelemetry();
        }
    }

    @Nullable
    public SensorDiscovery sensors() { return sensors; }

    /**
     * Last validated sensor set sent to the dashboard. It is null until the first comparison.
     */
    @Nullable private Set<SensorRequirement> lastEmittedAvail = null;

    /** Consecutive ticks the current mode has lacked its required sensors. */
    private int sensorLossPersistTicks = 0;

    /**
     * Shown to users and logs. It is set on forced STANDBY and on sensor-loss demotion and never
     * cleared here.
     */
    @Nullable
    private String lastWarning = null;

    /**
     * Reports true and records the new mask and pack when the dirty flag is set or either value
     * differs from the last logged one. Otherwise it returns false without side effects.
     */
    private boolean consumeLinkedControllerSignalChange() {
        int mask = getLinkedControllerInputMask();
        int signalPack = getLinkedControllerSignalPack();
        boolean signalChanged = this.linkedControllerSignalDirty
                || mask != this.lastLoggedLinkedControllerInputMask
                || signalPack != this.lastLoggedLinkedControllerSignalPack;
        if (!signalChanged) {
            return false;
        }
        this.linkedControllerSignalDirty = false;
        this.lastLoggedLinkedControllerInputMask = mask;
        this.lastLoggedLinkedControllerSignalPack = signalPack;
        DebugLogging.fccInfo(
                "[FCC@{}] linked-controller rx configuredMask={} inputMask={} signals={} interval={} levels(yaw/thrust/lev)={}/{}/{}",
                getBlockPos(), getLinkedControllerConfiguredMask(), mask, linkedControllerSignalSummary(),
                this.linkedControllerRampIntervalTicks, this.linkedControllerYawLevel,
                this.linkedControllerThrustLevel, this.linkedControllerLevitationLevel);
        return true;
    }

    /**
     * Action buttons are evaluated every tick, but axis ramps step only on ticks where the count
     * is a multiple of the interval. With an interval of 2, levels move on even ticks only, so a
     * full 0 to 15 sweep takes 30 ticks.
     */
    private boolean tickLinkedControllerControls() {
        boolean changed = false;
        int mask = getLinkedControllerInputMask();
        // A vehicle mode counts as active when any of these switches is reported active. This
        // changes what SPACE and SHIFT do.
        boolean vehicleModeActive = isControlActiveAny("Drive Mode 4x4 Switch", "Drive Mode 2x4 Front Switch",
                "Drive Mode 2x4 Rear Switch", "Steer Mode Front Switch", "Steer Mode All-Wheel Switch",
                "Steer Mode Crab Switch", "Diff Lock Rear Switch", "Diff Lock Full Switch", "Mid Axle Drive Switch",
                "Steering Invert Switch");

        changed |= tickLinkedControllerActionControls(mask, vehicleModeActive);

        if (((this.serverTickCount % Math.max(1, this.linkedControllerRampIntervalTicks)) != 0L) ? true : false) {
            this.lastLinkedControllerActionMask = mask;
            return changed;
        }

        // Buttons: 0=W, 1=S, 2=A, 3=D, 4=SPACE, 5=SHIFT
        boolean yawActive = isLinkedControllerButtonConfigured(2)
                || isLinkedControllerButtonConfigured(3);
        boolean thrustActive = isLinkedControllerButtonConfigured(0)
                || isLinkedControllerButtonConfigured(1);
        boolean levitationActive = isLinkedControllerButtonConfigured(4)
                || isLinkedControllerButtonConfigured(5);

        if (yawActive) {
            // D pushes the yaw positive and A pushes it negative.
            int yawDirection = inputDirection(3, 2);
            int nextLevel = stepSpringLevel(this.linkedControllerYawLevel, yawDirection);
            if (nextLevel != this.linkedControllerYawLevel) {
                this.linkedControllerYawLevel = nextLevel;
                changed |= applyLinkedControllerLevel("Yaw Wheel", this.linkedControllerYawLevel);
            }
        }

        // With a vehicle mode active, SHIFT holds the thrust ramp.
        boolean lowerLeviInput = vehicleModeActive && isLinkedControllerInputActive(5);
        if (thrustActive && !lowerLeviInput) {
            int thrustDirection = inputDirection(0, 1);
            int nextLevel = stepSpringLevel(this.linkedControllerThrustLevel, thrustDirection);
            if (nextLevel != this.linkedControllerThrustLevel) {
                this.linkedControllerThrustLevel = nextLevel;
                changed |= applyLinkedControllerLevel("Thrust Lever", this.linkedControllerThrustLevel);
            }
        }

        if (levitationActive) {
            // Levitation uses sticky stepping, so the dial keeps its level when SPACE and SHIFT
            // are both released.
            int levitationDirection = inputDirection(4, 5);
            int nextLevel = stepStickyLevel(this.linkedControllerLevitationLevel, levitationDirection);
            if (nextLevel != this.linkedControllerLevitationLevel) {
                this.linkedControllerLevitationLevel = nextLevel;
                changed |= applyLinkedControllerLevel("Levitation Dial", this.linkedControllerLevitationLevel);
            }
        }

        if (changed) {
            DebugLogging.fccInfo(
                    "[FCC@{}] linked-controller ramp inputs={} levels(yaw/thrust/lev)={}/{}/{} values(yaw/thrust/lev/bay/drop)={}/{}/{}/{}/{}",
                    getBlockPos(), linkedControllerSignalSummary(),
                    this.linkedControllerYawLevel, this.linkedControllerThrustLevel, this.linkedControllerLevitationLevel,
                    debugControlValue("Yaw Wheel"), debugControlValue("Thrust Lever"),
                    debugControlValue("Levitation Dial"), debugControlValue("Bay Open Switch"),
                    debugControlValue("Bomb Drop Button"));
        }

        this.lastLinkedControllerActionMask = mask;

        return changed;
    }

    /**
     * Bits follow the button index (bit 4 is 0x10 for SPACE, bit 6 is 0x40 for BAY, bit 7 is 0x80
     * for DROP). A toggle fires only when a bit is set now and was clear in
     * lastLinkedControllerActionMask.
     */
    private boolean tickLinkedControllerActionControls(int mask, boolean vehicleModeActive) {
        boolean changed = false;

        // SPACE (button 4) rising edge toggles the mid axle drive while a vehicle mode is active.
        if (vehicleModeActive && isLinkedControllerButtonConfigured(4)) {
            boolean spaceCurrent = (mask & 0x10) != 0;
            boolean spacePrevious = (this.lastLinkedControllerActionMask & 0x10) != 0;
            if (spaceCurrent && !spacePrevious) {
                changed |= toggleControlByLabel("Mid Axle Drive Switch");
            }
        }

        // BAY (button 6) rising edge toggles the bay.
        if (isLinkedControllerButtonConfigured(6)) {
            boolean bayCurrent = (mask & 0x40) != 0;
            boolean bayPrevious = (this.lastLinkedControllerActionMask & 0x40) != 0;
            if (bayCurrent && !bayPrevious) {
                changed |= toggleControlByLabel("Bay Open Switch");
            }
        }

        // DROP (button 7) is held, gated by the release checks.
        if (isLinkedControllerButtonConfigured(7)) {
            // The drop value is recomputed every tick, so releasing DROP or closing a release
            // condition sets it back to 0.0.
            boolean dropActive = (mask & 0x80) != 0;
            boolean mechanicalDrop = dropActive && canReleaseBombDrop();
            changed |= setControlValueByLabel("Bomb Drop Button", mechanicalDrop ? 1.0 : 0.0);
        }

        return changed;
    }

    /**
     * Release requires a bomb safety control whose value is at least 0.5. A missing bay control,
     * or one with no routes, counts as open, and otherwise the bay value must also be at least
     * 0.5.
     */
    private boolean canReleaseBombDrop() {
        FccCompositeControl bombSafety = findBombSafetyControl();
        boolean safetyOpen = bombSafety != null
                && this.controlValues.getOrDefault(bombSafety.id(), Double.valueOf(bombSafety.neutralValue())).doubleValue()
                        >= 0.5;
        if (!safetyOpen) {
            return false;
        }
        FccCompositeControl bayOpen = findBayOpenControl();
        return bayOpen == null
                || bayOpen.routes().isEmpty()
                || this.controlValues.getOrDefault(bayOpen.id(), Double.valueOf(bayOpen.neutralValue())).doubleValue()
                        >= 0.5;
    }

    /**
     * Builds a string such as "W=15/S=0/..." over all eight buttons, with each strength passed
     * through clampSignal.
     */
    private String linkedControllerSignalSummary() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i > 0) {
                builder.append('/');
            }
            builder.append(linkedControllerButtonLabel(i)).append('=').append(clampSignal(this.linkedControllerReceivedStrengths[i]));
        }
        return builder.toString();
    }

    /**
     * Gives "missing" when no control has the label. Otherwise it gives the live value, or the
     * neutral value if none is stored, to three decimals using Locale.ROOT.
     */
    private String debugControlValue(String label) {
        FccCompositeControl control = findControlByLabel(label);
        if (control == null) {
            return "missing";
        }
        double value = this.controlValues.getOrDefault(control.id(), Double.valueOf(control.neutralValue())).doubleValue();
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * The default branch covers indices outside 0..7. The loops here pass only 0..7.
     */
    private static String linkedControllerButtonLabel(int buttonIndex) {
        return switch (buttonIndex) {
            case 0 -> "W";
            case 1 -> "S";
            case 2 -> "A";
            case 3 -> "D";
            case 4 -> "SPACE";
            case 5 -> "SHIFT";
            case 6 -> "BAY";
            case 7 -> "DROP";
            default -> "B" + buttonIndex;
        };
    }

    /**
     * Returns 1, 0 or -1. Pressing both buttons cancels out to 0, the same as pressing neither.
     */
    private int inputDirection(int positiveButton, int negativeButton) {
        int direction = 0;
        if (isLinkedControllerInputActive(positiveButton)) {
            direction++;
        }
        if (isLinkedControllerInputActive(negativeButton)) {
            direction--;
        }
        return Integer.compare(direction, 0);
    }

    /**
     * Out-of-range indices read as not pressed instead of throwing.
     */
    private boolean isLinkedControllerInputActive(int buttonIndex) {
        return buttonIndex >= 0 && buttonIndex < this.linkedControllerReceivedStrengths.length
                && this.linkedControllerReceivedStrengths[buttonIndex] > 0;
    }

    /**
     * Spring stepping moves one level per ramp step toward the input and decays toward zero
     * without input. Level 3 with no input becomes 2, 1, 0 on successive ramp steps.
     */
    private static int stepSpringLevel(int currentLevel, int direction) {
        if (direction > 0) {
            return Math.min(15, currentLevel + 1);
        }
        if (direction < 0) {
            return Math.max(-15, currentLevel - 1);
        }
        return approachZero(currentLevel);
    }

    private static int stepStickyLevel(int currentLevel, int direction) {
        if (direction > 0) {
            return Math.min(15, currentLevel + 1);
        }
        if (direction < 0) {
            return Math.max(-15, currentLevel - 1);
        }
        return currentLevel;
    }

    private static int approachZero(int currentLevel) {
        if (currentLevel > 0) {
            return currentLevel - 1;
        }
        if (currentLevel < 0) {
            return currentLevel + 1;
        }
        return 0;
    }

    /**
     * Maps a level to a value separately on each side of neutral. With neutral 0.2, min 0 and max
     * 1, level 15 gives 1.0 and level -15 gives 0.2 + (-1)(0.2) = 0.0. The final clamp holds the
     * value in range even if neutral lies outside min..max.
     */
    private boolean applyLinkedControllerLevel(String controlLabel, int redstoneLevel) {
        FccCompositeControl control = findControlByLabel(controlLabel);
        if (control == null) {
            return false;
        }

        int clampedLevel = Math.max(-15, Math.min(15, redstoneLevel));
        double normalized = clampedLevel / 15.0;
        double nextValue;
        if (normalized >= 0.0) {
            nextValue = control.neutralValue() + normalized * (control.inputMax() - control.neutralValue());
        } else {
            nextValue = control.neutralValue() + normalized * (control.neutralValue() - control.inputMin());
        }
        nextValue = Math.max(control.inputMin(), Math.min(control.inputMax(), nextValue));

        double prior = this.controlValues.getOrDefault(control.id(), Double.valueOf(control.neutralValue())).doubleValue();
        // Changes smaller than 1e-6 count as no change, which avoids setChanged and a snapshot for
        // no-op updates.
        if (Math.abs(prior - nextValue) < 1.0E-6) {
            return false;
        }
        this.controlValues.put(control.id(), Double.valueOf(nextValue));
        setChanged();
        return true;
    }

    /**
     * Clamps to the control's input range and reports true only when the stored value actually
     * moves.
     */
    private boolean setControlValueByLabel(String controlLabel, double value) {
        FccCompositeControl control = findControlByLabel(controlLabel);
        if (control == null) {
            return false;
        }
        double nextValue = clampDouble(value, control.inputMin(), control.inputMax());
        double prior = this.controlValues.getOrDefault(control.id(), Double.valueOf(control.neutralValue())).doubleValue();
        if (Math.abs(prior - nextValue) < 1.0E-6) {
            return false;
        }
        this.controlValues.put(control.id(), Double.valueOf(nextValue));
        setChanged();
        return true;
    }

    /**
     * Flips between the range ends based on the midpoint. With min 0 and max 1, a prior value of
     * 0.7 becomes 0 and 0.3 becomes 1. It always returns true when the control exists.
     */
    private boolean toggleControlByLabel(String controlLabel) {
        FccCompositeControl control = findControlByLabel(controlLabel);
        if (control == null) {
            return false;
        }
        double prior = this.controlValues.getOrDefault(control.id(), Double.valueOf(control.neutralValue())).doubleValue();
        double midpoint = control.inputMin() + (control.inputMax() - control.inputMin()) * 0.5;
        double nextValue = prior >= midpoint ? control.inputMin() : control.inputMax();
        this.controlValues.put(control.id(), Double.valueOf(nextValue));
        setChanged();
        return true;
    }

    /**
     * Returns the first control in list order whose normalized label equals the normalized
     * argument.
     */
    @Nullable
    private FccCompositeControl findControlByLabel(String controlLabel) {
        String wanted = normalizeDiagramToken(controlLabel);
        for (FccCompositeControl control : this.controls) {
            if (normalizeDiagramToken(control.label()).equals(wanted)) {
                return control;
            }
        }
        return null;
    }

    /**
     * First tries an exact match for every label in order. Only then does it fall back to a
     * substring match, skipping empty tokens because every label contains the empty string.
     */
    @Nullable
    private FccCompositeControl findControlByAnyLabel(String... labels) {
        for (String label : labels) {
            FccCompositeControl exact = findControlByLabel(label);
            if (exact != null) {
                return exact;
            }
        }
        List<String> wanted = new ArrayList<>();
        for (String label : labels) {
            wanted.add(normalizeDiagramToken(label));
        }
        for (FccCompositeControl control : this.controls) {
            String normalizedLabel = normalizeDiagramToken(control.label());
            for (String token : wanted) {
                if (!token.isEmpty() && normalizedLabel.contains(token)) {
                    return control;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first control in list order with this role, or null.
     */
    @Nullable
    private FccCompositeControl findControlByRole(FccControlRole role) {
        for (FccCompositeControl control : this.controls) {
            if (control.role() == role) {
                return control;
            }
        }
        return null;
    }

}
