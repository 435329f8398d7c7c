/*
 * Client-side helm screen for a flight control computer, which reads an FccGuiSnapshot and
 * optional live FccTelemetryPacket data to decide what to show. From these it works out whether
 * the layout is an airship, a ground vehicle or a hybrid, which steer mode applies, per-wheel RPM
 * and steer previews, and which controls drive bay doors, bomb drops, bomb safety and flip
 * prevention. Most helpers are pure lookups over the snapshot's group, control, route and device
 * lists, matched by UUID or by normalized label text. The selection and scroll fields are the only
 * mutable state, and the accessors clamp each index to the last entry of the current list.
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
import com.alsator.flight.network.FccTelemetryPacket;
import com.alsator.flight.workbench.FccDiagramProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {
    /**
     * Eight labels indexed by linked-controller binding slot 0..7. In vehicle mode
     * linkedControllerActionLabel relabels every slot, so this array is used directly only outside
     * vehicle mode.
     */
    private static final String[] LINKED_CONTROLLER_ACTIONS = {
            "Thrust Up",
            "Thrust Down / Reverse",
            "Wheel Left",
            "Wheel Right",
            "Levitation Up",
            "Levitation Down",
            "Bay Open Toggle",
            "Bomb Drop Hold"
    };

    private enum OperateProfile {
        AIRSHIP("Zeplin/Balloon"),
        GROUND("Ground Vehicle");

        private final String label;

        OperateProfile(String label) {
            this.label = label;
        }
    }

    /**
     * Result of resolveOperateProfile: profile is null only in the hybrid case, where no automatic
     * choice is made. Manual marks a helm override, and both device totals are always filled so
     * the caller can show them whichever branch was taken.
     */
    private record OperateProfileState(@Nullable OperateProfile profile,
                                       boolean manual,
                                       boolean hybrid,
                                       int airshipDevices,
                                       int groundDevices,
                                       String reason) {
    }

    /**
     * Display values for one wheel zone: signed RPM after inversion, whether inversion applied,
     * how many devices sit in the zone and the signed -15..15 steer signal.
     */
    private record VehicleWheelPreview(OtomobilZone zone,
                                       int rpm,
                                       boolean invert,
                                       int deviceCount,
                                       int steerSignal) {
    }

    private enum VehicleSteerModePreview {
        FRONT,
        ALL_WHEEL,
        CRAB
    }

    /**
     * Selection indices into the snapshot lists; the accessors below clamp them to the last entry,
     * so they may be stale after the snapshot shrinks.
     */
    private int selectedGroupIndex;
    private int selectedControlIndex;
    private int selectedRouteIndex;
    /**
     * First visible row of each scrolling list, kept in step with the selection by
     * selectControlAndFirstRoute using a four-row window.
     */
    private int controlScrollStart;
    private int controlGroupScrollStart;
    private int controlRouteScrollStart;
    @Nullable
    private OperateProfile manualOperateProfile;

    /**
     * RPM is zero unless a drive input is held, otherwise clamped to ±256, and negated when the
     * zone's throttle route is inverted or missing. For example, a held input with desiredRpm 300
     * and no route gives 256, then -256. Telemetry then replaces both RPM and steer with the
     * wheel's live slot via intAt, passing the local values as the fallback.
     */
    private VehicleWheelPreview buildVehicleWheelPreview(FccGuiSnapshot snapshot,
                                                         OtomobilZone zone,
                                                         boolean anyDown,
                                                         int desiredRpm,
                                                         int steerSignal,
                                                         @Nullable FccTelemetryPacket telemetry) {
        FccGuiRouteEntry route = otomobilZoneThrottleRoute(snapshot, zone);
        int rpm = anyDown ? clampVehicleRpm(desiredRpm) : 0;
        // A missing route counts as inverted, so a wheel with no throttle route previews reverse
        // rotation.
        boolean invert = route == null || route.invert();
        if (invert) {
            rpm = -rpm;
        }
        int telemetryIndex = vehicleTelemetryIndex(zone);
        // Live telemetry, when present, overrides the locally computed values.
        if (telemetry != null) {
            rpm = intAt(telemetry.vehicleWheelRpm(), telemetryIndex, rpm);
            steerSignal = intAt(telemetry.vehicleWheelSteer(), telemetryIndex, steerSignal);
        }
        return new VehicleWheelPreview(zone, rpm, invert, otomobilZoneDeviceCount(snapshot, zone), steerSignal);
    }

    /**
     * Maps each wheel zone to its slot in the telemetry wheel arrays: axles front to rear, left
     * wheel before right, giving slots 0..5.
     */
    private static int vehicleTelemetryIndex(OtomobilZone zone) {
        return switch (zone) {
            case FRONT_LEFT_WHEEL -> 0;
            case FRONT_RIGHT_WHEEL -> 1;
            case MID_LEFT_WHEEL -> 2;
            case MID_RIGHT_WHEEL -> 3;
            case REAR_LEFT_WHEEL -> 4;
            case REAR_RIGHT_WHEEL -> 5;
        };
    }

    /**
     * fromRuntime is true only when the mode came from live telemetry rather than from the switch
     * controls.
     */
    private record VehicleModeRuntime(VehicleSteerModePreview mode, String label, boolean fromRuntime) {
    }

    /**
     * Live telemetry wins only while the computer is not OFF and reports a non-negative ordinal: 1
     * means all-wheel, 2 means crab, and any other value falls back to front. Otherwise the three
     * steer-mode switch controls are read, each counting as on at a fraction of 0.5 or more. Crab
     * beats all-wheel, which beats front, so two switches on at once resolve to the
     * higher-priority mode, and with none on the result is FRONT.
     */
    private VehicleModeRuntime resolveVehicleModeRuntime(FccGuiSnapshot snapshot) {
        FccTelemetryPacket telemetry = FccClientState.telemetryFor(menu.containerId);
        if (telemetry != null && snapshot.mode() != FlightMode.OFF) {
            int ordinal = telemetry.vehicleSteerModeOrdinal();
            if (ordinal >= 0) {
                VehicleSteerModePreview mode = switch (ordinal) {
                    case 1 -> VehicleSteerModePreview.ALL_WHEEL;
                    case 2 -> VehicleSteerModePreview.CRAB;
                    default -> VehicleSteerModePreview.FRONT;
                };
                return new VehicleModeRuntime(mode, steerModeLabel(mode), true);
            }
        }
        FccGuiControlEntry frontControl = findControl(snapshot, "Steer Mode Front Switch");
        FccGuiControlEntry allWheelControl = findControl(snapshot, "Steer Mode All-Wheel Switch");
        FccGuiControlEntry crabControl = findControl(snapshot, "Steer Mode Crab Switch");
        boolean front = controlFraction(frontControl) >= 0.5D;
        boolean allWheel = controlFraction(allWheelControl) >= 0.5D;
        boolean crab = controlFraction(crabControl) >= 0.5D;
        if (crab) {
            return new VehicleModeRuntime(VehicleSteerModePreview.CRAB, "CRAB", false);
        }
        if (allWheel) {
            return new VehicleModeRuntime(VehicleSteerModePreview.ALL_WHEEL, "4WS", false);
        }
        if (front) {
            return new VehicleModeRuntime(VehicleSteerModePreview.FRONT, "FRONT", false);
        }
        return new VehicleModeRuntime(VehicleSteerModePreview.FRONT, "FRONT", false);
    }

    private static String steerModeLabel(VehicleSteerModePreview mode) {
        return switch (mode) {
            case FRONT -> "FRONT";
            case ALL_WHEEL -> "4WS";
            case CRAB -> "CRAB";
        };
    }

    /**
     * FRONT steers only the front pair. ALL_WHEEL leaves the mid pair straight, turns the front at
     * 85% and counter-steers the rear at 70%. CRAB turns every wheel the same way at 80%. For
     * example, ALL_WHEEL on a rear wheel with steer 0.5 gives -0.35, then round(0.35 × 15) = 5, so
     * -5; FRONT on a front wheel with 0.5 gives round(7.5) = 8.
     */
    private int steerSignalForWheel(OtomobilZone zone, VehicleSteerModePreview mode, double steer) {
        double signed = switch (mode) {
            case FRONT -> switch (zone) {
                case MID_LEFT_WHEEL, MID_RIGHT_WHEEL, REAR_LEFT_WHEEL, REAR_RIGHT_WHEEL -> 0.0D;
                default -> steer;
            };
            case ALL_WHEEL -> switch (zone) {
                case MID_LEFT_WHEEL, MID_RIGHT_WHEEL -> 0.0D;
                case REAR_LEFT_WHEEL, REAR_RIGHT_WHEEL -> -steer * 0.7D;
                default -> steer * 0.85D;
            };
            case CRAB -> steer * 0.8D;
        };
        // Scale to a signed redstone strength in -15..15.
        int signal = Math.max(0, Math.min(15, (int) Math.round(Math.abs(signed) * 15.0D)));
        // Returning early keeps a tiny steer that rounds to zero from carrying a sign.
        if (signal == 0) {
            return 0;
        }
        return signed > 0.0D ? signal : -signal;
    }

    /**
     * Bounds a requested wheel speed to -256..256, so 300 becomes 256 and -400 becomes -256.
     */
    private static int clampVehicleRpm(int rpm) {
        return Math.max(-256, Math.min(256, rpm));
    }

    /**
     * Binding must be 0..7; outside that range both paths index the array directly.
     */
    private static String linkedControllerActionLabel(boolean vehicleMode, int binding) {
        if (!vehicleMode) {
            return LINKED_CONTROLLER_ACTIONS[binding];
        }
        return switch (binding) {
            case 0 -> "Throttle Forward";
            case 1 -> "Throttle Reverse";
            case 2 -> "Steer Left";
            case 3 -> "Steer Right";
            case 4 -> "Mid Axle Toggle";
            case 5 -> "Thrust Lock";
            case 6 -> "Bay Toggle";
            case 7 -> "Drop Hold";
            default -> LINKED_CONTROLLER_ACTIONS[binding];
        };
    }

    /**
     * True as soon as any group with at least one device is tied to an airship diagram zone,
     * either by an exact case-insensitive zone key or by the zone's label match. Empty groups
     * never count, so removing the last device from a zone turns the layout back to unpopulated.
     */
    private boolean isShipDiagramPopulated(FccGuiSnapshot snapshot) {
        for (FccGuiGroupEntry group : snapshot.groupEntries()) {
            for (DiagramZone zone : DiagramZone.values()) {
                if (group.deviceCount() <= 0) {
                    continue;
                }
                if (!group.zoneKey().isEmpty() && zone.key.equalsIgnoreCase(group.zoneKey())) {
                    return true;
                }
                if (zone.matches(group.label())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Priority order: a manual override first, then hybrid (both layouts populated, no profile
     * chosen), then ground, then airship zones, then the Balloon Zeppelin diagram profile, and
     * finally a default airship helm. So the diagram profile only matters when no zone has
     * devices.
     */
    private OperateProfileState resolveOperateProfile(FccGuiSnapshot snapshot) {
        boolean airshipLayout = isShipDiagramPopulated(snapshot);
        boolean groundLayout = isOtomobilDiagramPopulated(snapshot);
        int airshipDevices = airshipDiagramDeviceCount(snapshot);
        int groundDevices = groundDiagramDeviceCount(snapshot);
        boolean hybrid = airshipLayout && groundLayout;
        if (manualOperateProfile != null) {
            return new OperateProfileState(
                    manualOperateProfile,
                    true,
                    hybrid,
                    airshipDevices,
                    groundDevices,
                    "Manual helm override is active");
        }
        if (hybrid) {
            return new OperateProfileState(
                    null,
                    false,
                    true,
                    airshipDevices,
                    groundDevices,
                    "Hybrid layout detected: both airship and ground zones have assignments");
        }
        if (groundLayout) {
            return new OperateProfileState(
                    OperateProfile.GROUND,
                    false,
                    false,
                    airshipDevices,
                    groundDevices,
                    "Ground Vehicle selected from populated Otomobil wheel zones");
        }
        if (airshipLayout) {
            return new OperateProfileState(
                    OperateProfile.AIRSHIP,
                    false,
                    false,
                    airshipDevices,
                    groundDevices,
                    "Airship zones populated");
        }
        if (snapshot.diagramProfile() == FccDiagramProfile.BALLOON_ZEPPELIN) {
            return new OperateProfileState(
                    OperateProfile.AIRSHIP,
                    false,
                    false,
                    airshipDevices,
                    groundDevices,
                    "Balloon Zeppelin profile selected");
        }
        return new OperateProfileState(
                OperateProfile.AIRSHIP,
                false,
                false,
                airshipDevices,
                groundDevices,
                "Default airship helm");
    }

    /**
     * Sum of per-zone device counts over every airship diagram zone; a device matching several
     * zones is counted once per zone.
     */
    private int airshipDiagramDeviceCount(FccGuiSnapshot snapshot) {
        int total = 0;
        for (DiagramZone zone : DiagramZone.values()) {
            total += diagramZoneDeviceCount(snapshot, zone);
        }
        return total;
    }

    private int groundDiagramDeviceCount(FccGuiSnapshot snapshot) {
        int total = 0;
        for (OtomobilZone zone : OtomobilZone.values()) {
            total += otomobilZoneDeviceCount(snapshot, zone);
        }
        return total;
    }

    /**
     * Same test as isShipDiagramPopulated, but against the ground-vehicle wheel zones.
     */
    private boolean isOtomobilDiagramPopulated(FccGuiSnapshot snapshot) {
        for (FccGuiGroupEntry group : snapshot.groupEntries()) {
            for (OtomobilZone zone : OtomobilZone.values()) {
                if (group.deviceCount() <= 0) {
                    continue;
                }
                if (!group.zoneKey().isEmpty() && zone.key.equalsIgnoreCase(group.zoneKey())) {
                    return true;
                }
                if (zone.matches(group.label())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Net effect: the airship diagram is editable only while no ground zone is populated, and the
     * ground diagram only while no airship zone is; a hybrid layout locks both.
     */
    private boolean canEditShipDiagram(FccGuiSnapshot snapshot) {
        if (isShipDiagramPopulated(snapshot) && isOtomobilDiagramPopulated(snapshot)) {
            return false;
        }
        return !isOtomobilDiagramPopulated(snapshot);
    }

    private boolean canEditOtomobilDiagram(FccGuiSnapshot snapshot) {
        if (isShipDiagramPopulated(snapshot) && isOtomobilDiagramPopulated(snapshot)) {
            return false;
        }
        return !isShipDiagramPopulated(snapshot);
    }

    /**
     * Vehicle controls need a purely ground layout; a hybrid one disables them.
     */
    private boolean canUseVehicleControls(FccGuiSnapshot snapshot) {
        return isOtomobilDiagramPopulated(snapshot) && !isShipDiagramPopulated(snapshot);
    }

    /**
     * Builds a short zone badge from the display numbers of up to three devices assigned to the
     * zone, comma-separated, with a trailing '+' when more exist. Five matching devices therefore
     * show three numbers and '+', and no match gives an empty string. Devices with no assignment
     * label are skipped.
     */
    private String diagramZoneDeviceNumberLabel(FccGuiSnapshot snapshot, DiagramZone zone) {
        StringBuilder ids = new StringBuilder();
        int shown = 0;
        int total = 0;
        for (FccGuiDeviceEntry device : snapshot.deviceEntries()) {
            if (device.assignmentLabel() == null || !zone.matches(device.assignmentLabel())) {
                continue;
            }
            total++;
            if (shown >= 3) {
                continue;
            }
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(device.displayNumber());
            shown++;
        }
        if (total > shown) {
            ids.append('+');
        }
        return ids.toString();
    }

    /**
     * Number of airship zones that have a switch control, found by findDiagramSwitchControl.
     */
    private int countDiagramSwitchControls(FccGuiSnapshot snapshot) {
        int count = 0;
        for (DiagramZone zone : DiagramZone.values()) {
            if (findDiagramSwitchControl(snapshot, zone) != null) {
                count++;
            }
        }
        return count;
    }

    @Nullable
    private FccGuiControlEntry findDiagramSwitchControl(FccGuiSnapshot snapshot, DiagramZone zone) {
        // Two exact spellings are accepted: the zone's own switch label and "Switch " followed by
        // the zone label, both normalized the same way as the control labels.
        String zoneKey = normalizeDiagramToken(zone.switchLabel());
        String prefixedKey = normalizeDiagramToken("Switch " + zone.label);
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            String label = normalizeDiagramToken(control.label());
            if (label.equals(zoneKey) || label.equals(prefixedKey)) {
                return control;
            }
        }
        // The looser second pass runs only after no exact match, so an exact label always wins
        // over an earlier control that merely mentions "switch" and the zone.
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            String label = normalizeDiagramToken(control.label());
            if (label.contains("switch") && zone.matches(control.label())) {
                return control;
            }
        }
        return null;
    }

    /**
     * Picks the first control whose normalized label has "flip" together with "prevent" or
     * "guard"; snapshot order decides ties.
     */
    @Nullable
    private FccGuiControlEntry findFlipPreventionControl(FccGuiSnapshot snapshot) {
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            String label = normalizeDiagramToken(control.label());
            if (label.contains("flip") && (label.contains("prevent") || label.contains("guard"))) {
                return control;
            }
        }
        return null;
    }

    /**
     * The first control naming the bomb bay, or a bay with "open" or "door", is taken as the bay
     * control.
     */
    @Nullable
    private FccGuiControlEntry findBayOpenControl(FccGuiSnapshot snapshot) {
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            String label = normalizeDiagramToken(control.label());
            if (label.contains("bombbay")
                    || (label.contains("bay") && (label.contains("open") || label.contains("door")))) {
                return control;
            }
        }
        return null;
    }

    @Nullable
    private FccGuiControlEntry findBombSafetyControl(FccGuiSnapshot snapshot) {
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            String label = normalizeDiagramToken(control.label());
            if (label.contains("bomb") && (label.contains("safety") || label.contains("arm"))) {
                return control;
            }
            if (label.contains("drop") && label.contains("safety")) {
                return control;
            }
        }
        return null;
    }

    /**
     * Any control with "bomb" and either "drop" or "release" counts; the first in snapshot order
     * is returned.
     */
    @Nullable
    private FccGuiControlEntry findBombDropControl(FccGuiSnapshot snapshot) {
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            String label = normalizeDiagramToken(control.label());
            if (label.contains("bomb") && (label.contains("drop") || label.contains("release"))) {
                return control;
            }
        }
        return null;
    }

    /**
     * A control counts as routed only if at least one of its routes reaches a group that currently
     * holds devices; routes to empty or missing groups are ignored, and a null control gives
     * false.
     */
    private boolean hasRoutesForControl(FccGuiSnapshot snapshot, @Nullable FccGuiControlEntry control) {
        if (control == null) {
            return false;
        }
        for (FccGuiRouteEntry route : snapshot.routeEntries()) {
            if (route.controlId().equals(control.id()) && groupDeviceCount(snapshot, route.targetGroupId()) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown group IDs yield 0, the same as an empty group.
     */
    private int groupDeviceCount(FccGuiSnapshot snapshot, UUID groupId) {
        for (FccGuiGroupEntry group : snapshot.groupEntries()) {
            if (group.id().equals(groupId)) {
                return group.deviceCount();
            }
        }
        return 0;
    }

    /**
     * A device is treated as a redstone link when its normalized category label contains "link".
     */
    private boolean isRedstoneLinkDevice(@Nullable FccGuiDeviceEntry device) {
        return device != null && normalizeDiagramToken(device.categoryLabel()).contains("link");
    }

    /**
     * bayOpen selects which payload group is searched for: true finds the bay-door group, false
     * the drop group. The first match in snapshot order is returned.
     */
    @Nullable
    private FccGuiGroupEntry payloadGroup(FccGuiSnapshot snapshot, boolean bayOpen) {
        for (FccGuiGroupEntry group : snapshot.groupEntries()) {
            if (isPayloadGroup(group, bayOpen)) {
                return group;
            }
        }
        return null;
    }

    private boolean payloadGroupDefined(FccGuiSnapshot snapshot, boolean bayOpen) {
        return payloadGroupDefined(payloadGroup(snapshot, bayOpen));
    }

    private boolean payloadGroupDefined(@Nullable FccGuiGroupEntry group) {
        return group != null && group.deviceCount() > 0;
    }

    /**
     * Shows the device count as links only when the group exists and is non-empty; otherwise it
     * shows "not defined".
     */
    private String payloadGroupState(@Nullable FccGuiGroupEntry group) {
        return payloadGroupDefined(group)
                ? group.deviceCount() + " link"
                : "not defined";
    }

    private boolean isPayloadGroup(FccGuiGroupEntry group, boolean bayOpen) {
        // Label and zone key are joined and normalized together, so the keywords may appear in
        // either field.
        String label = normalizeDiagramToken(group.label() + " " + group.zoneKey());
        if (bayOpen) {
            return label.contains("payloadbay")
                    || label.contains("bombbay")
                    || (label.contains("bay") && label.contains("door"));
        }
        return label.contains("payloaddrop")
                || (label.contains("bomb") && label.contains("drop"));
    }

    /**
     * Clamping to size - 1 keeps a stale index from overrunning a list that shrank since it was
     * set.
     */
    @Nullable
    private FccGuiGroupEntry selectedGroup(FccGuiSnapshot snapshot) {
        if (snapshot.groupEntries().isEmpty()) {
            return null;
        }
        return snapshot.groupEntries().get(Math.min(selectedGroupIndex, snapshot.groupEntries().size() - 1));
    }

    @Nullable
    private FccGuiControlEntry selectedControl(FccGuiSnapshot snapshot) {
        if (snapshot.controlEntries().isEmpty()) {
            return null;
        }
        return snapshot.controlEntries().get(Math.min(selectedControlIndex, snapshot.controlEntries().size() - 1));
    }

    /**
     * Route index is taken within the selected control's routes only, clamped the same way as the
     * other selections.
     */
    @Nullable
    private FccGuiRouteEntry selectedRouteOrNull(FccGuiSnapshot snapshot) {
        List<FccGuiRouteEntry> selectedRoutes = selectedRoutes(snapshot);
        if (selectedRoutes.isEmpty()) {
            return null;
        }
        return selectedRoutes.get(Math.min(selectedRouteIndex, selectedRoutes.size() - 1));
    }

    /**
     * Builds a fresh list of the selected control's routes in snapshot order; it is empty when
     * nothing is selected.
     */
    private List<FccGuiRouteEntry> selectedRoutes(FccGuiSnapshot snapshot) {
        FccGuiControlEntry control = selectedControl(snapshot);
        if (control == null) {
            return List.of();
        }

        List<FccGuiRouteEntry> routes = new ArrayList<>();
        for (FccGuiRouteEntry route : snapshot.routeEntries()) {
            if (control.id().equals(route.controlId())) {
                routes.add(route);
            }
        }
        return routes;
    }

    /**
     * Selects the control, resets the route cursor and scrolls both lists so the control sits
     * inside a four-row window. It then moves the group selection to the target of the control's
     * first route; when the control has no routes the group selection stays unchanged.
     */
    private void selectControlAndFirstRoute(FccGuiSnapshot snapshot, FccGuiControlEntry control) {
        for (int index = 0; index < snapshot.controlEntries().size(); index++) {
            if (snapshot.controlEntries().get(index).id().equals(control.id())) {
                selectedControlIndex = index;
                selectedRouteIndex = 0;
                controlScrollStart = visibleStartForIndex(index, snapshot.controlEntries().size(), 4);
                controlRouteScrollStart = 0;
                break;
            }
        }

        List<FccGuiRouteEntry> routes = selectedRoutes(snapshot);
        if (routes.isEmpty()) {
            return;
        }
        UUID targetGroupId = routes.get(0).targetGroupId();
        for (int groupIndex = 0; groupIndex < snapshot.groupEntries().size(); groupIndex++) {
            if (snapshot.groupEntries().get(groupIndex).id().equals(targetGroupId)) {
                selectedGroupIndex = groupIndex;
                controlGroupScrollStart = visibleStartForIndex(
                        groupIndex,
                        snapshot.groupEntries().size(),
                        4);
                break;
            }
        }
    }

    /**
     * Returns -1 when the route's target group is absent, so callers can tell a dangling route
     * apart from a group with zero devices.
     */
    private int routeTargetDeviceCount(FccGuiSnapshot snapshot, FccGuiRouteEntry route) {
        for (FccGuiGroupEntry group : snapshot.groupEntries()) {
            if (group.id().equals(route.targetGroupId())) {
                return group.deviceCount();
            }
        }
        return -1;
    }

    /**
     * A null ID short-circuits to null before the scan.
     */
    @Nullable
    private FccGuiGroupEntry groupById(FccGuiSnapshot snapshot, UUID groupId) {
        if (groupId == null) {
            return null;
        }
        for (FccGuiGroupEntry group : snapshot.groupEntries()) {
            if (group.id().equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    @Nullable
    private FccGuiControlEntry controlById(FccGuiSnapshot snapshot, UUID controlId) {
        if (controlId == null) {
            return null;
        }
        for (FccGuiControlEntry control : snapshot.controlEntries()) {
            if (control.id().equals(controlId)) {
                return control;
            }
        }
        return null;
    }

    /**
     * Sums the signed fraction of every control routed into groups tied to this zone by key or
     * label. Each route is negated once for a negative scale and again for invert, so a route with
     * both stays positive. The total is clamped to -1..1, so two routes at 0.8 give 1.6 and show
     * as 1.0.
     */
    private float diagramZoneSignedActivity(FccGuiSnapshot snapshot, DiagramZone zone) {
        double activity = 0.0D;
        for (FccGuiRouteEntry route : snapshot.routeEntries()) {
            FccGuiGroupEntry group = groupById(snapshot, route.targetGroupId());
            // Skipped when the target group is gone or is tied to this zone by neither its zone
            // key nor its label.
            if (group == null || !(!group.zoneKey().isEmpty() && zone.key.equalsIgnoreCase(group.zoneKey()) || zone.matches(group.label()))) {
                continue;
            }
            FccGuiControlEntry control = controlById(snapshot, route.controlId());
            if (control == null) {
                continue;
            }
            double routeActivity = controlSignedFraction(control);
            if (route.scale() < 0.0D) {
                routeActivity = -routeActivity;
            }
            if (route.invert()) {
                routeActivity = -routeActivity;
            }
            activity += routeActivity;
        }
        return (float) Math.max(-1.0D, Math.min(1.0D, activity));
    }

}
