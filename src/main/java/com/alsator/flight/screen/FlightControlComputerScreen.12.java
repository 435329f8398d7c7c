/*
 * Draws the flight control computer's container screen: a status panel and a help overlay whose
 * content follows the active work view. Both read the GUI snapshot from snapshotOrEmpty(). Some
 * views also read the telemetry packet that FccClientState keeps under this menu's container id.
 * The status panel picks one branch per view and returns early, so each view draws its own rows at
 * offsets 0, 16, 30, 44 and 62 from one origin and ends with a small progress bar. The screen
 * keeps three fields of state: activeView, selectedEmanuelIndex and notice, a message that
 * replaces the default bottom-row text while it is non-empty.
 */
package com.alsator.flight.screen;

import com.alsator.flight.SensorRequirement;
import com.alsator.flight.client.FccClientState;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiDeviceEntry;
import com.alsator.flight.network.FccGuiGroupEntry;
import com.alsator.flight.network.FccGuiRouteEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccTelemetryPacket;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {
    /**
     * Each label is display text, for example the help overlay title "<label> Guide".
     * helpLinesForActiveView switches over every constant with no default, so a new constant needs
     * its own case there or that switch expression will not compile.
     */
    private enum WorkView {
        TEMPLATE("Starter"),
        DEVICES("Hardware"),
        DIAGRAM("Airship Layout"),
        OTOMOBIL("Ground Layout"),
        SHIP("Helm"),
        AUTO_MODE("Auto Drive"),
        GROUPS("Groups"),
        CONTROLS("Routing"),
        E_MANUEL("Overrides"),
        LINKED_CONTROLLER("Controller"),
        TEST("Testing");

        private final String label;

        WorkView(String label) {
            this.label = label;
        }
    }

    /**
     * Chooses which helm the Ship view draws; the labels are display text only.
     */
    private enum OperateProfile {
        AIRSHIP("Zeplin/Balloon"),
        GROUND("Ground Vehicle");

        private final String label;

        OperateProfile(String label) {
            this.label = label;
        }
    }

    /**
     * Holds the three controls the airship helm uses, and any of them may be null. The status
     * panel treats the helm as ready only when all three are present, while the help overlay
     * checks only thrust and yaw.
     */
    private record ShipControls(@Nullable FccGuiControlEntry thrust,
                                @Nullable FccGuiControlEntry yaw,
                                @Nullable FccGuiControlEntry trim) {
    }

    private WorkView activeView = WorkView.TEMPLATE;
    /**
     * Index into the telemetry binding rows for the Overrides view. It is clamped against the
     * current row count each time it is drawn, so a value beyond a shrunken list is tolerated.
     */
    private int selectedEmanuelIndex = 0;
    /**
     * Empty means no message. While non-empty, it replaces the default bottom-row text and is
     * drawn in green. The Ground Layout lock message and the safety warning of the default branch
     * still take precedence.
     */
    private String notice = "";

    /**
     * The panel origin is leftPos + 228, topPos + 428. Every branch ends with renderTinyProgress
     * at x + 516 with width 142, on the same row as the bottom text. Its total is wrapped in
     * Math.max(1, ...), so an empty snapshot passes 1 rather than 0.
     */
    private void renderStatusPanel(GuiGraphics graphics) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        int x = leftPos + 212 + 16;
        int y = topPos + 398 + 30;
        if (activeView == WorkView.DIAGRAM) {
            DiagramZone zone = selectedDiagramZone();
            // A null group means the zone has no group yet, which the status line reports as
            // created on assign.
            FccGuiGroupEntry group = diagramZoneGroup(snapshot, zone);
            FccGuiDeviceEntry device = selectedDevice(snapshot);
            graphics.drawString(font, "Zone: " + trimLabel(zone.label, 32), x, y, 0xFFE4EEF8, false);
            graphics.drawString(font, group == null ? "Group will be created on assign" : group.deviceCount() + " devices assigned", x, y + 16, group == null ? 0xFFFFB454 : 0xFF6EE7A8, false);
            graphics.drawString(font, device == null ? "Select a detected device on the right." : "Selected device: " + trimLabel(device.label(), 30), x, y + 30, 0xFF8CA1B4, false);
            graphics.drawString(font, font.plainSubstrByWidth(notice.isEmpty() ? testStateText(snapshot) : notice, 662), x, y + 62, notice.isEmpty() ? 0xFF8CA1B4 : 0xFF6EE7A8, false);
            renderTinyProgress(graphics, x + 694 - 178, y + 62, 142, snapshot.resolvedBindingCount(), Math.max(1, snapshot.boundRowCount()), 0xFF62D5FF);
            return;
        }
        if (activeView == WorkView.OTOMOBIL) {
            OtomobilZone zone = selectedOtomobilZone();
            FccGuiGroupEntry group = otomobilZoneGroup(snapshot, zone);
            FccGuiDeviceEntry device = selectedDevice(snapshot);
            // This view reads telemetry only for the distance text of the self-drive line.
            FccTelemetryPacket telemetry = FccClientState.telemetryFor(menu.containerId);
            graphics.drawString(font, "Zone: " + trimLabel(zone.label, 32), x, y, 0xFFE4EEF8, false);
            graphics.drawString(font, group == null ? "Group will be created on assign" : group.deviceCount() + " wheels assigned", x, y + 16, group == null ? 0xFFFFB454 : 0xFF6EE7A8, false);
            graphics.drawString(font, device == null ? "Select a detected wheel device on the right." : "Selected device: " + trimLabel(device.label(), 30), x, y + 30, 0xFF8CA1B4, false);
            String eta = selfDriveProgressLabel(snapshot);
            // The ETA part and its separator are left out when selfDriveProgressLabel returns
            // empty. Example: "Self-drive target: A | Distance 12" instead of a trailing " | ".
            String telemetryLine = "Self-drive target: " + selfDriveTargetLabel(snapshot)
                    + " | Distance " + autoTargetDistanceText(telemetry)
                    + (eta.isEmpty() ? "" : " | " + eta);
            // When the layout is locked, the pathfinder row at y + 44 is skipped, and the lock
            // message takes the bottom row even if a notice is set.
            if (!canEditOtomobilDiagram(snapshot)) {
                graphics.drawString(font, "Locked: Airship Layout already has assigned zones", x, y + 62, 0xFFFFB454, false);
            } else {
                graphics.drawString(font, font.plainSubstrByWidth(pathfinderStatusLabel(snapshot), 662), x, y + 44, snapshot.pathfinderRouteAccepted() ? 0xFF6EE7A8 : 0xFF8CA1B4, false);
                graphics.drawString(font, font.plainSubstrByWidth(notice.isEmpty() ? telemetryLine : notice, 662), x, y + 62, notice.isEmpty() ? 0xFF62D5FF : 0xFF6EE7A8, false);
            }
            renderTinyProgress(graphics, x + 694 - 178, y + 62, 142, snapshot.resolvedBindingCount(), Math.max(1, snapshot.boundRowCount()), 0xFF6EE7A8);
            return;
        }
        // Three cases come from resolveOperateProfile: a hybrid craft without a manual override
        // gets the selector prompt, the AIRSHIP profile gets the helm readiness rows, and any
        // other profile, including null, falls through to the ground-vehicle rows.
        if (activeView == WorkView.SHIP) {
            OperateProfileState state = resolveOperateProfile(snapshot);
            FccTelemetryPacket telemetry = FccClientState.telemetryFor(menu.containerId);
            if (state.hybrid() && !state.manual()) {
                graphics.drawString(font, "Hybrid craft detected", x, y, 0xFFFFB454, false);
                graphics.drawString(font, "Airship devices " + state.airshipDevices() + " | Ground devices " + state.groundDevices(), x, y + 16, 0xFFE4EEF8, false);
                graphics.drawString(font, "Use the Operate profile selector to choose Zeplin/Balloon or Ground Vehicle.", x, y + 30, 0xFFFFDD55, false);
                graphics.drawString(font, font.plainSubstrByWidth(notice.isEmpty() ? state.reason() : notice, 662), x, y + 62, notice.isEmpty() ? 0xFF8CA1B4 : 0xFF6EE7A8, false);
                // For the hybrid prompt, the bar compares airship plus ground devices against the
                // snapshot's total device count.
                renderTinyProgress(graphics, x + 694 - 178, y + 62, 142, state.airshipDevices() + state.groundDevices(), Math.max(1, snapshot.deviceCount()), 0xFFFFB454);
                return;
            }
            if (state.profile() == OperateProfile.AIRSHIP) {
                ShipControls controls = resolveShipControls(snapshot);
                boolean hasGimbal = snapshot.availableSensors().contains(SensorRequirement.GIMBAL);
                boolean hasAltitude = snapshot.availableSensors().contains(SensorRequirement.ALTITUDE);
                boolean hasVelocity = snapshot.availableSensors().contains(SensorRequirement.VELOCITY);
                // The title turns blue only when all three controls exist and the gimbal and
                // altitude sensors are both present. The velocity sensor affects only the sensor
                // label.
                boolean controlsReady = controls.thrust() != null && controls.yaw() != null && controls.trim() != null;
                graphics.drawString(font, "Zeplin/Balloon helm", x, y, controlsReady && hasGimbal && hasAltitude ? 0xFF62D5FF : 0xFFFFB454, false);
                graphics.drawString(font, state.manual() ? "Manual profile override" : state.reason(), x, y + 16, state.manual() ? 0xFFFFDD55 : 0xFF8CA1B4, false);
                graphics.drawString(font, "Sensors " + airshipSensorLabel(hasGimbal, hasAltitude, hasVelocity) + " | Controls " + airshipControlLabel(controls.thrust(), controls.yaw(), controls.trim()), x, y + 30, 0xFFE4EEF8, false);
                // The second argument of airshipTelemetrySum chooses the figure: true for the
                // value shown as vertical thrust, false for horizontal.
                graphics.drawString(font, "Thrust V " + airshipTelemetrySum(telemetry, true) + " | H " + airshipTelemetrySum(telemetry, false) + " | Airship devices " + state.airshipDevices(), x, y + 44, 0xFFFFDD55, false);
                graphics.drawString(font, font.plainSubstrByWidth(notice.isEmpty() ? testStateText(snapshot) : notice, 662), x, y + 62, notice.isEmpty() ? 0xFF8CA1B4 : 0xFF6EE7A8, false);
                renderTinyProgress(graphics, x + 694 - 178, y + 62, 142, state.airshipDevices(), Math.max(1, snapshot.deviceCount()), 0xFF62D5FF);
                return;
            }
            boolean selfDrive = isAutoDriveEnabled(snapshot);
            // Wheel devices are totalled over every OtomobilZone constant, whether or not a zone
            // has a group.
            int wheelDevices = 0;
            for (OtomobilZone zone : OtomobilZone.values()) {
                wheelDevices += otomobilZoneDeviceCount(snapshot, zone);
            }
            graphics.drawString(font, selfDrive ? "Self drive armed" : "Manual vehicle control", x, y, selfDrive ? 0xFF6EE7A8 : 0xFFE4EEF8, false);
            graphics.drawString(font, "Target: " + trimLabel(selfDriveTargetLabel(snapshot), 42), x, y + 16, hasAcceptedPathfinderRoute(snapshot) ? 0xFFFFDD55 : 0xFF8CA1B4, false);
            String eta = selfDriveProgressLabel(snapshot);
            graphics.drawString(font, "Distance " + autoTargetDistanceText(telemetry) + (eta.isEmpty() ? "" : " | " + eta) + " | Wheels assigned " + wheelDevices, x, y + 30, 0xFF62D5FF, false);
            graphics.drawString(font, font.plainSubstrByWidth(pathfinderStatusLabel(snapshot), 662), x, y + 44, snapshot.pathfinderRouteAccepted() ? 0xFF6EE7A8 : 0xFF8CA1B4, false);
            graphics.drawString(font, font.plainSubstrByWidth(notice.isEmpty() ? testStateText(snapshot) : notice, 662), x, y + 62, notice.isEmpty() ? 0xFF8CA1B4 : 0xFF6EE7A8, false);
            renderTinyProgress(graphics, x + 694 - 178, y + 62, 142, snapshot.resolvedBindingCount(), Math.max(1, snapshot.boundRowCount()), 0xFF62D5FF);
            return;
        }
        if (activeView == WorkView.E_MANUEL) {
            FccTelemetryPacket telemetry = FccClientState.telemetryFor(menu.containerId);
            // A count of zero or less means no usable stream. The branch then prints a hint and
            // returns without a progress bar.
            int rowCount = telemetryBindingCount(telemetry);
            graphics.drawString(font, "Override status", x, y, 0xFFE4EEF8, false);
            if (rowCount <= 0) {
                graphics.drawString(font, "No telemetry stream yet. Open while the craft is loaded.", x, y + 16, 0xFF8CA1B4, false);
                return;
            }
            int index = clampIndex(selectedEmanuelIndex, rowCount);
            // Row numbers are shown 1-based, so a bound row value of 3 is displayed as R4. Here
            // index is passed as the last argument of intAt, where the RPM and thrust reads pass
            // 0.
            graphics.drawString(font, "Selected row: R" + (intAt(telemetry.bindingRows(), index, index) + 1), x, y + 16, 0xFF6EE7A8, false);
            graphics.drawString(font, "RPM " + intAt(telemetry.actualRpm(), index, 0) + " (cmd " + intAt(telemetry.commandedRpm(), index, 0) + ")", x, y + 30, 0xFF62D5FF, false);
            graphics.drawString(font, "Vertical " + signed1(floatAt(telemetry.thrustVertical(), index, 0.0F)) + " | Horizontal " + signed1(floatAt(telemetry.thrustHorizontal(), index, 0.0F)), x, y + 44, 0xFFFFDD55, false);
            float tiltAngle = floatAt(telemetry.tiltAngleDeg(), index, 0.0F);
            boolean isGyro = isGyroBinding(telemetry, index);
            // The same 1-based row number is passed to emanuelRowTypeLabel, together with whether
            // the row is a gyro binding.
            graphics.drawString(font, "Tilt " + oneDecimal(tiltAngle) + " deg | " + emanuelRowTypeLabel(snapshot, intAt(telemetry.bindingRows(), index, index) + 1, isGyro), x, y + 58, 0xFF8CA1B4, false);
            renderTinyProgress(graphics, x + 694 - 178, y + 62, 142, rowCount, Math.max(1, snapshot.boundRowCount()), 0xFF6EE7A8);
            return;
        }
        // This branch serves every remaining view: Starter, Hardware, Auto Drive, Groups, Routing,
        // Controller and Testing.
        FccGuiControlEntry control = selectedControl(snapshot);
        FccGuiRouteEntry route = selectedRouteOrNull(snapshot);
        String primary = control == null ? "No control selected" : trimLabel(control.label(), 28);
        graphics.drawString(font, primary, x, y, 0xFFE4EEF8, false);
        if (control != null && route != null) {
            graphics.drawString(font, font.plainSubstrByWidth(routeSentence(control, route), 662), x, y + 16, 0xFFFFDD55, false);
            // Locale.ROOT keeps the decimal separator a dot on every client locale, so a scale of
            // 1.5 always renders as "1.50".
            graphics.drawString(font, "Output " + shortOutput(route.outputType()) + " | Scale " + String.format(Locale.ROOT, "%.2f", route.scale()) + routeDirectionSuffix(snapshot, route), x, y + 30, 0xFF8CA1B4, false);
        } else {
            graphics.drawString(font, "Choose a control and route in Controls or Test.", x, y + 16, 0xFF8CA1B4, false);
        }
        // A non-empty safety warning takes the bottom row in amber. Only without a warning does
        // the notice, or else the test-state text, appear there.
        String safety = effectiveWarning(snapshot);
        String fallback = notice.isEmpty() ? testStateText(snapshot) : notice;
        if (!safety.isEmpty()) {
            graphics.drawString(font, font.plainSubstrByWidth(safety, 662), x, y + 62, 0xFFFFB454, false);
        } else {
            graphics.drawString(font, font.plainSubstrByWidth(fallback, 662), x, y + 62, notice.isEmpty() ? 0xFF8CA1B4 : 0xFF6EE7A8, false);
        }
        renderTinyProgress(graphics, x + 694 - 178, y + 62, 142, snapshot.resolvedBindingCount(), Math.max(1, snapshot.boundRowCount()), 0xFF62D5FF);
    }

    /**
     * A translucent black fill first dims the whole 920×520 screen area. The 412×306 guide box
     * then sits at leftPos + 254, which centres it horizontally because 254 + 412 + 254 = 920. The
     * close marker is an 18-pixel square in the box's top-right corner.
     */
    private void renderHelpOverlay(GuiGraphics graphics) {
        FccGuiSnapshot snapshot = snapshotOrEmpty();
        int boxWidth = 412;
        int boxHeight = 306;
        int boxX = leftPos + 254;
        int boxY = topPos + 86;

        graphics.fill(leftPos + 4, topPos + 4, leftPos + 920 - 4, topPos + 520 - 4, 0x99000000);
        graphics.fill(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xF0141D27);
        border(graphics, boxX, boxY, boxWidth, boxHeight, 0xFFFFDD55);
        graphics.fill(boxX + 1, boxY + 1, boxX + boxWidth - 1, boxY + 24, 0xFF1B2A36);
        graphics.drawString(font, activeView.label + " Guide", boxX + 14, boxY + 9, 0xFFFFDD55, false);
        int closeX = boxX + boxWidth - 28;
        int closeY = boxY + 8;
        graphics.fill(closeX, closeY, closeX + 18, closeY + 18, 0xF0182430);
        border(graphics, closeX, closeY, 18, 18, 0x664A6278);
        graphics.drawCenteredString(font, "x", closeX + 9, closeY + 5, 0xFFE4EEF8);

        // The y coordinate is passed through each helper and reassigned from its return value, so
        // the rows stack without fixed offsets.
        int y = boxY + 42;
        graphics.drawString(font, "Fast path", boxX + 16, y, 0xFF62D5FF, false);
        y += 16;
        for (String line : helpLinesForActiveView()) {
            y = drawHelpLine(graphics, boxX + 16, y, boxWidth - 32, line);
        }

        y += 8;
        graphics.drawString(font, "Wiring check", boxX + 16, y, 0xFF6EE7A8, false);
        y += 16;
        // The checklist is built from the snapshot for every view, not only for the Ship view.
        ShipControls controls = resolveShipControls(snapshot);
        boolean thrustReady = controls.thrust() != null;
        boolean yawReady = controls.yaw() != null;
        y = drawHelpStatus(graphics, boxX + 16, y, boxWidth - 32, thrustReady, "Thrust Lever exists");
        y = drawHelpStatus(graphics, boxX + 16, y, boxWidth - 32, yawReady, "Yaw Wheel exists");
        // Both yaw checks require RPM_DELTA routes from the yaw control. The left target needs a
        // positive effective scale, the right target a negative one, and a missing yaw control
        // fails both.
        y = drawHelpStatus(graphics, boxX + 16, y, boxWidth - 32, hasRoute(snapshot, controls.yaw(), "left", "RPM_DELTA", 1), "Yaw adds left thrust");
        y = drawHelpStatus(graphics, boxX + 16, y, boxWidth - 32, hasRoute(snapshot, controls.yaw(), "right", "RPM_DELTA", -1), "Yaw reduces right thrust and can reverse at the edge");
        int diagramSwitches = countDiagramSwitchControls(snapshot);
        y = drawHelpStatus(graphics, boxX + 16, y, boxWidth - 32, diagramSwitches > 0, diagramSwitches + " ceiling switches exist");
        // Full coverage means the switch count is at least the number of DiagramZone constants.
        y = drawHelpStatus(graphics, boxX + 16, y, boxWidth - 32, diagramSwitches >= DiagramZone.values().length, "All diagram zones have cockpit switches");
        // The returned y is ignored because nothing is drawn after the last status row.
        drawHelpStatus(graphics, boxX + 16, y, boxWidth - 32, findFlipPreventionControl(snapshot) != null, "Flip Prevention safety switch exists");
    }

    /**
     * Every view returns a fixed three-line list, and drawHelpLine wraps each line to the box
     * width.
     */
    private List<String> helpLinesForActiveView() {
        return switch (activeView) {
            case TEMPLATE -> List.of(
                    "1. Put linked propeller/wheel-mount and governor cards in the rack.",
                    "2. Press Apply Zeppelin to create aircraft controls.",
                    "3. Go to Ship, arm output, then test thrust and yaw gently."
            );
            case DEVICES -> List.of(
                    "1. Select a detected device row.",
                    "2. Rename it to aircraft language, such as left lift prop.",
                    "3. Use Category only when the detected type is wrong."
            );
            case DIAGRAM -> List.of(
                    "1. Select a detected device, then click a craft zone.",
                    "2. Assign Device creates the matching zone group.",
                    "3. Ship controls and ceiling switches are auto-managed."
            );
            case OTOMOBIL -> List.of(
                    "1. Select a wheel-linked device, then click a truck wheel zone.",
                    "2. Assign Wheel creates matching vehicle groups.",
                    "3. This page locks if the Airship Layout already has assigned zones."
            );
            case SHIP -> List.of(
                    "1. Operate auto-selects Zeplin/Balloon or Ground from populated layouts.",
                    "2. Use Auto, Zeplin, and Ground chips when a hybrid craft needs a manual helm.",
                    "3. Ground keeps wheel modes; Zeplin shows lift, thrust, yaw, and sensor readiness."
            );
            case AUTO_MODE -> List.of(
                    "1. Select Auto Mode for the active route source.",
                    "2. Watch the route map, state, distance, and hazard badges.",
                    "3. Pathfinder systems can be opened or closed from this page."
            );
            case GROUPS -> List.of(
                    "1. Select a group on the left and a device on the right.",
                    "2. Add Device puts that hardware into the group.",
                    "3. Left Thrust and Right Thrust are what yaw uses."
            );
            case CONTROLS -> List.of(
                    "1. Select a cockpit control and a target zone.",
                    "2. Route To Group draws the connection in the schematic.",
                    "3. Output and Scale show beside each connected zone."
            );
            case E_MANUEL -> List.of(
                    "1. Select a propeller or wheel-mount row from the left list.",
                    "2. Watch live RPM, vertical thrust, and horizontal thrust values.",
                    "3. Tilt angle indicates smart/gyro bearing vector offset."
            );
            case LINKED_CONTROLLER -> List.of(
                    "1. Match these six frequency pairs to a Create Linked Controller.",
                    "2. W/S ramp thrust, A/D ramp wheel, Space/Shift ramp levitation.",
                    "3. The interval slider sets how fast controls accumulate."
            );
            case TEST -> List.of(
                    "1. Select a control from the list.",
                    "2. Use the Command Rail to move it without guessing values.",
                    "3. Center returns spring controls to neutral."
            );
        };
    }

    // Wraps the text to maxWidth and returns the y below the last line.
    private int drawHelpLine(GuiGraphics graphics, int x, int y, int maxWidth, String text) {
        String remaining = text;
        // Each pass draws the longest prefix that fits maxWidth and strips leading whitespace from
        // the rest, so a wrapped line does not start with a space. Lines are 12 pixels apart.
        // Empty text draws nothing and returns y + 2.
        while (!remaining.isEmpty()) {
            String line = font.plainSubstrByWidth(remaining, maxWidth);
            graphics.drawString(font, line, x, y, 0xFFE4EEF8, false);
            remaining = remaining.substring(line.length()).stripLeading();
            y += 12;
        }
        return y + 2;
    }

    /**
     * A 7×7 square marks the state, green when ready and amber when not, and unready text is
     * dimmed. The text starts at x + 14, so it is cut to maxWidth - 16. Each status row advances y
     * by 13.
     */
    private int drawHelpStatus(GuiGraphics graphics, int x, int y, int maxWidth, boolean ready, String text) {
        int color = ready ? 0xFF6EE7A8 : 0xFFFFB454;
        graphics.fill(x, y + 2, x + 7, y + 9, color);
        graphics.drawString(font, font.plainSubstrByWidth(text, maxWidth - 16), x + 14, y, ready ? 0xFFE4EEF8 : 0xFF8CA1B4, false);
        return y + 13;
    }

    /**
     * A null profile is allowed. The reason text is shown in the status panel unless the profile
     * was set by a manual override.
     */
    private record OperateProfileState(@Nullable OperateProfile profile,
                                       boolean manual,
                                       boolean hybrid,
                                       int airshipDevices,
                                       int groundDevices,
                                       String reason) {
    }

        /**
         * Returns true at the first route whose control id matches, whose output type equals
         * outputType exactly, and whose target matches the lower-cased label. A positive sign
         * needs an effective scale above zero and a negative sign one below zero, while 0 accepts
         * any scale. Example: with sign -1, a scale of -0.5 matches but 0.0 does not. A null
         * control always yields false.
         */
        private boolean hasRoute(FccGuiSnapshot snapshot, @Nullable FccGuiControlEntry control, String targetLabel, String outputType, int sign) {
            if (control == null) return false;
            String target = targetLabel.toLowerCase(Locale.ROOT);
            for (FccGuiRouteEntry route : snapshot.routeEntries()) {
                if (!control.id().equals(route.controlId())) continue;
                if (!route.outputType().equals(outputType)) continue;
                if (!routeTargetMatches(route, target)) continue;
                double scale = effectiveRouteScale(route);
                if (sign > 0 && scale <= 0.0D) continue;
                if (sign < 0 && scale >= 0.0D) continue;
                return true;
            }
            return false;
        }

}
