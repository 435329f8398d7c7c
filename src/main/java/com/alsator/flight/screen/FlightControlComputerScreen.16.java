/*
 * Client screen for a flight control computer. It turns button presses and slider drags into
 * control-value, mode and setting packets sent to the server. Each action reads the latest GUI
 * snapshot, finds the controls it needs by label or through resolveShipControls, clamps the value
 * it sends, and writes a short status text into notice. Most actions then rebuild the widgets so
 * they show the new state. The zone helpers map diagram and vehicle zones onto snapshot groups and
 * routes, and vehiclePreview combines switch positions and telemetry into a per-wheel preview.
 */
package com.alsator.flight.screen;
import com.alsator.flight.FlightMode;
import com.alsator.flight.client.FccClientState;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiDeviceEntry;
import com.alsator.flight.network.FccGuiGroupEntry;
import com.alsator.flight.network.FccGuiRouteEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccHudSubscriptionPacket;
import com.alsator.flight.network.FccModeChangePacket;
import com.alsator.flight.network.FccTelemetryPacket;
import com.alsator.flight.network.FccWorkbenchActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.neoforge.network.PacketDistributor;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {
    /**
     * The cycling logic picks the first step above the current value, so each of these arrays must
     * stay in ascending order. The last entry of each array is the point at which cycling wraps
     * back to the first.
     */
    private static final double[] AUTO_EVADE_RADIUS_STEPS = {12D, 18D, 24D, 30D, 36D};
    private static final double[] AUTO_APPROACH_DISTANCE_STEPS = {100D, 150D, 200D, 300D, 500D, 800D};
    private static final double[] AUTO_ANNOUNCE_INTERVAL_STEPS = {50D, 100D, 200D, 250D, 500D, 1000D};
    private static final double[] AUTO_REVERSE_TIME_STEPS = {2D, 3D, 4D, 5D, 7D, 10D};

    /**
     * Records which ship slider the pointer is currently dragging. NONE means no drag is in
     * progress.
     */
    private enum ShipDrag { NONE, YAW, LIFT, TRIM; }

    /**
     * Each label is the short text used in notices such as "Auto mode: Nav".
     */
    private enum AutoDriveMode {
        OFF("Off"), FALLBACK("All"), NAV_TABLE("Nav"), PATHFINDER("PF");
        private final String label;

        AutoDriveMode(String label) {
            this.label = label;
        }
    }

    /**
     * May be larger than the current device list. selectedDevice clamps it to the last entry when
     * reading, so the stored value is never trimmed.
     */
    private int selectedDeviceIndex;
    private int selectedDiagramZoneIndex;
    private int selectedOtomobilZoneIndex;
    /**
     * The one-line status message. Every action overwrites it, so only the most recent message is
     * kept.
     */
    private String notice = "";
    private ShipDrag shipDrag = ShipDrag.NONE;
    /**
     * The control being dragged, paired with shipDrag. updateShipDrag does nothing while this is
     * null.
     */
    private @Nullable FccGuiControlEntry shipDragControl;
    /**
     * Records the id of the control last pressed through sendMomentaryControl.
     */
    private @Nullable UUID heldMomentaryControlId;

    // -------------------------------------------------------------------------
    // Controller telemetry subscription
    // -------------------------------------------------------------------------

    private void sendTogglePinnedHud(boolean enabled) {
        // The server flag and the local pin both use the inverse of enabled. Passing true sends
        // false and clears the pin; passing false sends true and pins the controller's block
        // position.
        PacketDistributor.sendToServer(new FccHudSubscriptionPacket(menu.containerId, menu.getController().getBlockPos().asLong(), !enabled));
        FccClientState.pinHud(!enabled ? menu.getController().getBlockPos() : null);
        notice = enabled ? "HUD unpinned" : "HUD pinned";
        rebuildViewWidgets();
    }

    // -------------------------------------------------------------------------
    // Ship controls input
    // -------------------------------------------------------------------------

    private void sendZeroShipLift() {
        // Sets thrust to its neutral value rather than inputMin, so a signed range such as -1..1
        // ends up at its neutral point instead of full reverse. If no thrust control resolves,
        // nothing is sent and notice is left as it was.
        FccGuiControlEntry thrust = resolveShipControls(snapshotOrEmpty()).thrust();
        if (thrust == null) return;
        sendControlValue(thrust, thrust.neutralValue(), false);
        notice = "Ship thrust zeroed";
    }

    private void sendToggleShipSwitch(@Nullable FccGuiControlEntry control) {
        if (control == null) return;
        double current = controlFraction(control);
        // Flips around the midpoint: a control at fraction 0.7 is sent to inputMin, and one at 0.3
        // to inputMax. This makes any slider behave as a two-state switch.
        sendControlValue(control, current >= 0.5D ? control.inputMin() : control.inputMax(), true);
        notice = trimLabel(control.label(), 18) + " toggled";
    }

    private void sendToggleControl(@Nullable FccGuiControlEntry control) {
        if (control == null) {
            notice = "Refresh Cockpit to build Bay Open";
            return;
        }
        sendToggleShipSwitch(control);
    }

    private void sendSetExclusiveVehicleMode(
            @Nullable FccGuiControlEntry selected,
            @Nullable FccGuiControlEntry... others
    ) {
        if (selected == null) {
            notice = "Refresh controls to build vehicle mode switches";
            return;
        }
        // The selected control goes to inputMax and every other control to inputMin. The result is
        // that exactly one of the supplied modes is on.
        sendControlValue(selected, selected.inputMax(), true);
        if (others != null) {
            for (FccGuiControlEntry other : others) {
                // Skips null entries and any entry whose id equals the selected one. This stops a
                // control passed twice from being switched off right after it was switched on.
                if (other == null || other.id().equals(selected.id())) continue;
                sendControlValue(other, other.inputMin(), true);
            }
        }
        // Assigned after the sends so it replaces the generic "Slider value set" text that those
        // sends write.
        notice = trimLabel(selected.label(), 22) + " selected";
    }

    private void sendCycleAutoDriveMode() {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        sendSetAutoDriveMode(snapshot, nextAutoDriveMode(snapshot));
    }

    private void sendSetAutoDriveMode(FccGuiSnapshot snapshot, AutoDriveMode mode) {
        // Does nothing if the chosen mode has no target source. The three switches stay exactly as
        // they were.
        if (!autoDriveModeAvailable(snapshot, mode)) {
            notice = "No target source for " + mode.label;
            return;
        }
        FccGuiControlEntry fallback = findControl(snapshot, "Auto Drive Switch");
        FccGuiControlEntry pathfinder = findControl(snapshot, "Pathfinder Auto Drive Switch");
        FccGuiControlEntry navTable = findControl(snapshot, "Nav Table Auto Drive Switch");
        // All three switches are written on every call. OFF therefore drives all three to
        // inputMin, and any other mode turns on one switch and turns off the other two. A switch
        // missing from the snapshot is skipped.
        sendAutoModeSwitchValue(fallback, mode == AutoDriveMode.FALLBACK);
        sendAutoModeSwitchValue(pathfinder, mode == AutoDriveMode.PATHFINDER);
        sendAutoModeSwitchValue(navTable, mode == AutoDriveMode.NAV_TABLE);
        notice = "Auto mode: " + mode.label;
        rebuildViewWidgets();
    }

    private void sendCycleEvadeRadius() {
        FccGuiControlEntry control = findEvadeRadiusControl(snapshotOrEmpty());
        if (control == null) {
            notice = "Refresh controls to build evade radius";
            return;
        }
        double current = control.value();
        double next = AUTO_EVADE_RADIUS_STEPS[0];
        // Uses a 0.5-block tolerance. For a current value of 18, the first step above 18.5 is 24.
        // A value of 20 also goes to 24, and a value of 5 goes to 12.
        for (double step : AUTO_EVADE_RADIUS_STEPS) {
            if (step > current + 0.5D) {
                next = step;
                break;
            }
        }
        // Wraps at the top. With a current value of 36 (or anything at or above 35.5) the next
        // value is 12. A value such as 40 also lands on 12, because no step is larger than 40.5
        // and next keeps its initial value.
        if (current >= AUTO_EVADE_RADIUS_STEPS[AUTO_EVADE_RADIUS_STEPS.length - 1] - 0.5D) {
            next = AUTO_EVADE_RADIUS_STEPS[0];
        }
        sendControlValue(control, next, true);
        notice = String.format(Locale.ROOT, "Evade radius: %.0f blocks", next);
        rebuildViewWidgets();
    }

    private void sendCycleAutoApproachDistance() {
        sendCycleAutoAssistControl(findAutoApproachControl(snapshotOrEmpty()), AUTO_APPROACH_DISTANCE_STEPS, "Approach", "blocks");
    }

    private void sendCycleAutoAnnounceInterval() {
        sendCycleAutoAssistControl(findAutoAnnounceControl(snapshotOrEmpty()), AUTO_ANNOUNCE_INTERVAL_STEPS, "Announce every", "blocks");
    }

    private void sendCycleAutoReverseTime() {
        sendCycleAutoAssistControl(findAutoReverseControl(snapshotOrEmpty()), AUTO_REVERSE_TIME_STEPS, "Reverse time", "seconds");
    }

    /**
     * Shared cycler for the auto-assist settings. It works the same way as the evade-radius cycler
     * but uses a 0.1 tolerance. Example: an approach distance of 150 moves to 200, and 800 wraps
     * to 100.
     */
    private void sendCycleAutoAssistControl(
            @Nullable FccGuiControlEntry control,
            double[] steps,
            String label,
            String unit
    ) {
        if (control == null || steps == null || steps.length == 0) {
            notice = "Refresh controls to build " + label;
            return;
        }
        double current = control.value();
        double next = steps[0];
        for (double step : steps) {
            if (step > current + 0.1D) {
                next = step;
                break;
            }
        }
        // Checked after the loop so that values at or past the last step always wrap to steps[0].
        if (current >= steps[steps.length - 1] - 0.1D) {
            next = steps[0];
        }
        sendControlValue(control, next, true);
        notice = String.format(Locale.ROOT, "%s: %.0f %s", label, next, unit);
        rebuildViewWidgets();
    }

    private void sendTogglePathfinderSystems() {
        // Sends a fixed button id through the container's button-click channel instead of a custom
        // packet. It is silently skipped when there is no game mode.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 20_100);
        }
    }

    /**
     * The value is not clamped here. The sent value is always exactly inputMin or inputMax, so it
     * always lies within the control's range.
     */
    private void sendAutoModeSwitchValue(@Nullable FccGuiControlEntry control, boolean enabled) {
        if (control == null) return;
        double val = enabled ? control.inputMax() : control.inputMin();
        sendSetControlValue(control.id(), val, true);
    }

    private void sendMomentaryControl(@Nullable FccGuiControlEntry control) {
        if (control == null) {
            notice = "Refresh Cockpit to build Bomb Drop";
            return;
        }
        // The id is stored before the press is sent, so it is in place once the inputMax value
        // goes out.
        heldMomentaryControlId = control.id();
        sendControlValue(control, control.inputMax(), true);
        notice = trimLabel(control.label(), 18) + " active";
    }

    private void sendControlValue(@Nullable FccGuiControlEntry control, double value, boolean showNotice) {
        if (control == null) return;
        // Keeps the value within the control's declared range. With a range of -1..1, an input of
        // 1.7 is sent as 1 and -3 is sent as -1.
        double clamped = Math.max(control.inputMin(), Math.min(control.inputMax(), value));
        sendSetControlValue(control.id(), clamped, showNotice);
    }

    // -------------------------------------------------------------------------
    // Card scroll
    // -------------------------------------------------------------------------

    private void setCardScrollStart(int nextStart) {
        // The menu may normalize the requested start. The value is read back so the server
        // receives the normalized position, and nothing is sent when that position has not
        // changed.
        int previous = menu.getCardScrollStart();
        menu.setCardScrollStart(nextStart);
        int normalized = menu.getCardScrollStart();
        if (previous == normalized) return;
        if (minecraft != null && minecraft.gameMode != null) {
            // The scroll position is encoded in the button id as 20_000 plus the start index, so a
            // start of 3 sends 20_003.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 20_000 + normalized);
        }
    }

    // -------------------------------------------------------------------------
    // Ship drag
    // -------------------------------------------------------------------------

    private void updateShipDrag(double mouseX, double mouseY, boolean precise) {
        if (shipDragControl == null) return;
        // These offsets must match where the ship deck sliders are drawn. If they differ, the
        // pointer position maps to the wrong value.
        int deckX = leftPos + 198;
        int deckY = topPos + 56;
        int sliderX = deckX + 18;
        int sliderY = deckY + 38;
        double value = shipDragControl.value();

        if (shipDrag == ShipDrag.YAW) {
            int yawX = sliderX + 65;
            double delta = Math.max(-46.0D, Math.min(46.0D, mouseX - yawX));
            // The yaw slider's center is at sliderX+65 with 46 px of travel each way. A pointer 23
            // px right of center gives a fraction of 0.75, which is 0.5 on a -1..1 control.
            double fraction = (delta / 46.0D + 1.0D) * 0.5D;
            value = shipDragControl.inputMin() + fraction * (shipDragControl.inputMax() - shipDragControl.inputMin());
        } else if (shipDrag == ShipDrag.LIFT) {
            int liftY = sliderY + 30;
            // The lift bar is 108 px tall and inverted: the top gives inputMax and the bottom
            // gives inputMin. A pointer 27 px below the top gives a ratio of 0.75.
            double ratio = 1.0D - Math.max(0.0D, Math.min(108.0D, mouseY - liftY)) / 108.0D;
            value = shipDragControl.inputMin() + ratio * (shipDragControl.inputMax() - shipDragControl.inputMin());
        } else if (shipDrag == ShipDrag.TRIM) {
            // Trim works like yaw but is centered at sliderX+234 with ±40 px of travel.
            int trimX = sliderX + 234;
            double delta = Math.max(-40.0D, Math.min(40.0D, mouseX - trimX));
            double fraction = (delta / 40.0D + 1.0D) * 0.5D;
            value = shipDragControl.inputMin() + fraction * (shipDragControl.inputMax() - shipDragControl.inputMin());
        }

        // precise decides whether the "Slider value set" notice is written. When shipDrag is NONE,
        // the control's current value is sent again unchanged.
        sendControlValue(shipDragControl, value, precise);
    }

    // -------------------------------------------------------------------------
    // Packet dispatch helpers
    // -------------------------------------------------------------------------

    private void sendSetControlValue(UUID controlId, double value, boolean showNotice) {
        // Written before the packet is built. Callers that set their own notice afterwards replace
        // this text.
        if (showNotice) notice = "Slider value set";
        // Locale.ROOT makes sure the value is always written with a '.' decimal separator, no
        // matter what locale the player uses.
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(
                menu.containerId,
                FccWorkbenchActionPacket.Action.SET_CONTROL_VALUE,
                controlId,
                null,
                String.format(Locale.ROOT, "%.4f", value)
        ));
    }

    private void sendSetLinkedControllerInterval(int ticks) {
        // Keeps the interval between 1 and 60 ticks. An input of 0 becomes 1 and 100 becomes 60,
        // and the notice shows the clamped number.
        int clamped = Math.max(1, Math.min(60, ticks));
        notice = "Linked interval " + clamped + " ticks";
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(
                menu.containerId,
                FccWorkbenchActionPacket.Action.SET_LINKED_CONTROLLER_INTERVAL,
                null, null,
                String.valueOf(clamped)
        ));
    }

    private void sendSetNavTableSpeed(float blocksPerTick) {
        // The speed is sent rounded to two decimals. There is no clamping on the client side.
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(
                menu.containerId,
                FccWorkbenchActionPacket.Action.SET_NAV_TABLE_SPEED,
                null, null,
                String.format(Locale.ROOT, "%.2f", blocksPerTick)
        ));
    }

    /**
     * Rounded to three decimals with no client-side range check. Unlike most actions it does not
     * set notice.
     */
    private void sendSetPathfinderLookaheadScale(float scale) {
        PacketDistributor.sendToServer(new FccWorkbenchActionPacket(
                menu.containerId,
                FccWorkbenchActionPacket.Action.SET_PATHFINDER_LOOKAHEAD_SCALE,
                null, null,
                String.format(Locale.ROOT, "%.3f", scale)
        ));
    }

    private void sendWorkbenchArmToggle() {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        // The toggle is decided only by whether the snapshot is OFF. OFF becomes STANDBY, and any
        // other mode, including active flight modes, becomes OFF.
        FlightMode mode = snapshot.mode() == FlightMode.OFF
                ? FlightMode.STANDBY
                : FlightMode.OFF;
        notice = mode == FlightMode.OFF ? "Disarm sent" : "Arm sent";
        // Sends the snapshot's existing nose axis, altitude target, climb rate and descend floor,
        // so arming or disarming leaves those settings as they were.
        PacketDistributor.sendToServer(new FccModeChangePacket(
                menu.containerId,
                mode,
                snapshot.noseAxis(),
                snapshot.targetAlt(),
                snapshot.climbRate(),
                snapshot.descendFloor()
        ));
    }

    // -------------------------------------------------------------------------
    // Zone helpers
    // -------------------------------------------------------------------------

    private @Nullable FccGuiDeviceEntry selectedDevice(FccGuiSnapshot snapshot) {
        // Returns null when there are no devices. Otherwise an index past the end resolves to the
        // last device.
        if (snapshot.deviceEntries().isEmpty()) return null;
        return snapshot.deviceEntries().get(Math.min(selectedDeviceIndex, snapshot.deviceEntries().size() - 1));
    }

    private DiagramZone selectedDiagramZone() {
        DiagramZone[] zones = DiagramZone.values();
        if (zones.length == 0) return null;
        // Clamped at both ends, so any stored index resolves to a real zone.
        return zones[Math.max(0, Math.min(selectedDiagramZoneIndex, zones.length - 1))];
    }

    private OtomobilZone selectedOtomobilZone() {
        OtomobilZone[] zones = OtomobilZone.values();
        if (zones.length == 0) return null;
        return zones[Math.max(0, Math.min(selectedOtomobilZoneIndex, zones.length - 1))];
    }

    private @Nullable FccGuiGroupEntry diagramZoneGroup(FccGuiSnapshot snapshot, DiagramZone zone) {
        int idx = diagramZoneGroupIndex(snapshot, zone);
        return idx < 0 ? null : snapshot.groupEntries().get(idx);
    }

    private int diagramZoneGroupIndex(FccGuiSnapshot snapshot, DiagramZone zone) {
        if (zone == null) return -1;
        List<FccGuiGroupEntry> groups = snapshot.groupEntries();
        for (int i = 0; i < groups.size(); i++) {
            FccGuiGroupEntry group = groups.get(i);
            // An explicit zone key (compared ignoring case) or a label match each counts as a hit.
            // Groups are checked in list order, so the first group that matches either way wins.
            if (!group.zoneKey().isEmpty() && zone.key.equalsIgnoreCase(group.zoneKey())) return i;
            if (zone.matches(group.label())) return i;
        }
        return -1;
    }

    private int diagramZoneDeviceCount(FccGuiSnapshot snapshot, DiagramZone zone) {
        FccGuiGroupEntry group = diagramZoneGroup(snapshot, zone);
        return group == null ? 0 : group.deviceCount();
    }

    private @Nullable FccGuiGroupEntry otomobilZoneGroup(FccGuiSnapshot snapshot, OtomobilZone zone) {
        int idx = otomobilZoneGroupIndex(snapshot, zone);
        return idx < 0 ? null : snapshot.groupEntries().get(idx);
    }

    private int otomobilZoneGroupIndex(FccGuiSnapshot snapshot, OtomobilZone zone) {
        if (zone == null) return -1;
        List<FccGuiGroupEntry> groups = snapshot.groupEntries();
        for (int i = 0; i < groups.size(); i++) {
            FccGuiGroupEntry group = groups.get(i);
            // Matches the same way as diagramZoneGroupIndex, but against the vehicle zones.
            if (!group.zoneKey().isEmpty() && zone.key.equalsIgnoreCase(group.zoneKey())) return i;
            if (zone.matches(group.label())) return i;
        }
        return -1;
    }

    private int otomobilZoneDeviceCount(FccGuiSnapshot snapshot, OtomobilZone zone) {
        FccGuiGroupEntry group = otomobilZoneGroup(snapshot, zone);
        return group == null ? 0 : group.deviceCount();
    }

    /**
     * Collects the RPM_SCALE routes that target this zone's group. If the resolved thrust control
     * drives one or more of them, only those are returned; otherwise all of the other matching
     * routes are returned.
     */
    private List<FccGuiRouteEntry> otomobilZoneThrottleRoutes(FccGuiSnapshot snapshot, OtomobilZone zone) {
        FccGuiGroupEntry group = otomobilZoneGroup(snapshot, zone);
        if (group == null) return List.of();
        FccGuiControlEntry throttle = resolveShipControls(snapshot).thrust();
        List<FccGuiRouteEntry> preferred = new ArrayList<>();
        List<FccGuiRouteEntry> fallback = new ArrayList<>();
        for (FccGuiRouteEntry route : snapshot.routeEntries()) {
            if (!route.targetGroupId().equals(group.id()) || !"RPM_SCALE".equals(route.outputType())) continue;
            if (throttle != null && route.controlId().equals(throttle.id())) preferred.add(route);
            else fallback.add(route);
        }
        // For example, a zone with a thrust route and a separate pedal route returns just the
        // thrust route. A zone with only the pedal route returns the pedal route.
        return preferred.isEmpty() ? fallback : preferred;
    }

    private @Nullable FccGuiRouteEntry otomobilZoneThrottleRoute(FccGuiSnapshot snapshot, OtomobilZone zone) {
        List<FccGuiRouteEntry> routes = otomobilZoneThrottleRoutes(snapshot, zone);
        // Returns the first route in snapshot order, or null when the zone has no group or no
        // RPM_SCALE route.
        return routes.isEmpty() ? null : routes.get(0);
    }

    private VehiclePreview vehiclePreview(FccGuiSnapshot snapshot) {
        ShipControls controls = resolveShipControls(snapshot);
        FccTelemetryPacket telemetry = FccClientState.telemetryFor(menu.containerId);

        // The signed thrust fraction is scaled to ±256 and rounded before being clamped. A
        // half-forward fraction of 0.5 gives 128.
        int forwardRpm = clampVehicleRpm((int) Math.round(controlSignedFraction(controls.thrust()) * 256.0D));
        double yawSignal = controlSignedFraction(controls.yaw());
        // When the invert switch is on, the yaw sign is flipped before the per-wheel steer signals
        // are worked out.
        if (controlFraction(findControl(snapshot, "Steering Invert Switch")) >= 0.5D) {
            yawSignal = -yawSignal;
        }

        // Each 2x4 flag needs its own switch on and the other switch off. With both switches on,
        // neither flag is set and front and rear both stay enabled.
        boolean twoByFourFront = controlFraction(findControl(snapshot, "Drive Mode 2x4 Front Switch")) >= 0.5D
                && controlFraction(findControl(snapshot, "Drive Mode 2x4 Rear Switch")) < 0.5D;
        boolean twoByFourRear = controlFraction(findControl(snapshot, "Drive Mode 2x4 Rear Switch")) >= 0.5D
                && controlFraction(findControl(snapshot, "Drive Mode 2x4 Front Switch")) < 0.5D;
        boolean midAxleActive = controlFraction(findControl(snapshot, "Mid Axle Drive Switch")) >= 0.5D;

        var resolvedMode = resolveVehicleModeRuntime(snapshot);
        VehicleSteerModePreview mode = resolvedMode.mode();
        // A front-only 2x4 mode disables the rear axle, and a rear-only mode disables the front.
        boolean frontEnabled = !twoByFourRear;
        boolean rearEnabled = !twoByFourFront;
        boolean midEnabled = midAxleActive && (frontEnabled || rearEnabled);

        List<VehicleWheelPreview> wheels = new ArrayList<>();
        // Wheels are added in a fixed order: front, mid, rear, with left before right on each
        // axle.
        wheels.add(buildVehicleWheelPreview(snapshot, OtomobilZone.FRONT_LEFT_WHEEL, frontEnabled, forwardRpm, steerSignalForWheel(OtomobilZone.FRONT_LEFT_WHEEL, mode, yawSignal), telemetry));
        wheels.add(buildVehicleWheelPreview(snapshot, OtomobilZone.FRONT_RIGHT_WHEEL, frontEnabled, forwardRpm, steerSignalForWheel(OtomobilZone.FRONT_RIGHT_WHEEL, mode, yawSignal), telemetry));
        wheels.add(buildVehicleWheelPreview(snapshot, OtomobilZone.MID_LEFT_WHEEL, midEnabled, forwardRpm, steerSignalForWheel(OtomobilZone.MID_LEFT_WHEEL, mode, yawSignal), telemetry));
        wheels.add(buildVehicleWheelPreview(snapshot, OtomobilZone.MID_RIGHT_WHEEL, midEnabled, forwardRpm, steerSignalForWheel(OtomobilZone.MID_RIGHT_WHEEL, mode, yawSignal), telemetry));
        wheels.add(buildVehicleWheelPreview(snapshot, OtomobilZone.REAR_LEFT_WHEEL, rearEnabled, forwardRpm, steerSignalForWheel(OtomobilZone.REAR_LEFT_WHEEL, mode, yawSignal), telemetry));
        wheels.add(buildVehicleWheelPreview(snapshot, OtomobilZone.REAR_RIGHT_WHEEL, rearEnabled, forwardRpm, steerSignalForWheel(OtomobilZone.REAR_RIGHT_WHEEL, mode, yawSignal), telemetry));

        // List.copyOf gives the preview an unmodifiable wheel list.
        return new VehiclePreview(List.copyOf(wheels), resolvedMode.label(), resolvedMode.fromRuntime());
    }

    /**
     * The steering layouts the preview can show; each one produces different per-wheel steer
     * signals.
     */
    private enum VehicleSteerModePreview {
        FRONT, ALL_WHEEL, CRAB
    }

    /**
     * Any of these may be null when the snapshot has no matching control. Callers check before
     * using them.
     */
    private record ShipControls(
            @Nullable FccGuiControlEntry thrust,
            @Nullable FccGuiControlEntry yaw,
            @Nullable FccGuiControlEntry trim
    ) {}

    /**
     * resolvedModeLabel and runtimeResolved are copied from VehicleModeRuntime.
     */
    private record VehiclePreview(List<VehicleWheelPreview> wheels, String resolvedModeLabel, boolean runtimeResolved) {}

    /**
     * fromRuntime shows whether the mode came from runtime data rather than from switch positions
     * alone.
     */
    private record VehicleModeRuntime(VehicleSteerModePreview mode, String label, boolean fromRuntime) {}

}
