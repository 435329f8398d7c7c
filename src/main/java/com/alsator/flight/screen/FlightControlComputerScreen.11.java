/*
 * Draws the right-hand inspector card of the flight control computer screen, with content that
 * depends on which work view is active. Each frame, renderInspector takes one snapshot (or an
 * empty one) and passes it to the per-view helpers, so every line in a card reflects the same
 * state. Text is laid out top to bottom by moving a single y cursor by fixed pixel steps. The
 * vehicle view first resolves an operating profile, which picks a hybrid prompt, an airship helm
 * panel or a ground-vehicle dashboard. Two fields hold the selection state: the active view and
 * the selected override row.
 */
package com.alsator.flight.screen;
import com.alsator.flight.FlightMode;
import com.alsator.flight.client.FccClientState;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccTelemetryPacket;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {

    // Vehicle profile that the helm panel is shown for.
    private enum OperateProfile {
        /**
         * The label is the text shown for this profile; the ordinal and name are not shown on
         * screen.
         */
        AIRSHIP("Zeplin/Balloon"),
        GROUND("Ground Vehicle");

        private final String label;

        OperateProfile(String label) {
            this.label = label;
        }
    }

    /**
     * Holds the three vehicle controls that resolveShipControls found. Any of them may be null
     * when the snapshot has no matching control. The airship panel needs all three before it
     * reports ready, and the ground dashboard shows "--" for a missing thrust or yaw.
     */
    private record ShipControls(
            @Nullable FccGuiControlEntry thrust,
            @Nullable FccGuiControlEntry yaw,
            @Nullable FccGuiControlEntry trim
    ) {}

    /**
     * Holds the result of profile resolution. A null profile means neither profile was chosen, and
     * the vehicle view then falls through to the ground dashboard. The hybrid and manual flags
     * decide whether the hybrid prompt replaces the helm panels, and the two counts are shown as
     * device totals.
     */
    private record OperateProfileState(
            @Nullable OperateProfile profile,
            boolean manual,
            boolean hybrid,
            int airshipDevices,
            int groundDevices,
            String reason
    ) {}

    /**
     * Picks which case of renderInspector draws. It starts on the template card, so a new screen
     * shows the starter summary.
     */
    private WorkView activeView = WorkView.TEMPLATE;

    /**
     * Index of the selected override row in the E_MANUEL view. It is bounded against the live row
     * count only when the card is drawn, so it can stay stale while no telemetry arrives.
     */
    private int selectedEmanuelIndex = 0;

    /** Draws the selected-resource detail card in the right inspector panel. */
    private void renderInspector(GuiGraphics gfx, int mouseX, int mouseY) {
        // One snapshot per frame keeps every line of the card consistent, even if client state
        // changes partway through drawing.
        var snap = snapshotOrEmpty();
        // The panel origin is fixed relative to the screen: 766 + 10 = 776 pixels from leftPos,
        // and 56 + 30 = 86 pixels below topPos. Changing the panel position means changing these
        // offsets.
        int px = leftPos + 766 + 10;
        int py = topPos  + 56 + 30; // inside panel below title bar

        switch (activeView) {
            case TEMPLATE -> {
                gfx.drawString(font, "Starter", px, py, 0xFFFFDD55, false); py += 12;
                gfx.drawString(font, "Template builds groups and controls.", px, py, 0xFF8CA1B4, false); py += 20;
                // The readiness panel draws itself at the current cursor, so the 100-pixel step
                // below sets the space reserved for it.
                renderReadinessPanel(gfx, px, py, snap); py += 100;
                gfx.drawString(font,
                        "Current: " + snap.groupCount() + " groups / " + snap.controlCount() + " controls",
                        px, py, 0xFFE4EEF8, false);
            }
            case DEVICES -> {
                // Only label and category are shown when a device is selected. With no device,
                // only the heading appears.
                var dev = selectedDevice(snap);
                gfx.drawString(font, "Selected Device", px, py, 0xFF62D5FF, false); py += 16;
                if (dev != null) {
                    gfx.drawString(font, trimLabel(dev.label(), 28), px, py, 0xFFE4EEF8, false); py += 14;
                    gfx.drawString(font, dev.categoryLabel() + " / " +
                            (dev.grouped() ? "grouped" : "ungrouped"),
                            px, py, dev.grouped() ? 0xFF6EE7A8 : 0xFFFFB454, false);
                }
            }
            case DIAGRAM -> {
                var zone = selectedDiagramZone();
                var dev = selectedDevice(snap);
                // The zone device count sets the plural ("1 device", "2 devices") and turns the
                // line green when above zero, amber at zero.
                int zoneDeviceCount = diagramZoneDeviceCount(snap, zone);
                // true selects the bay group and false the drop group. A defined group turns its
                // line green or red, and an undefined one grey.
                var bayGroup = payloadGroup(snap, true);
                var dropGroup = payloadGroup(snap, false);
                gfx.drawString(font, "Ship Routing", px, py, 0xFF62D5FF, false); py += 16;
                gfx.drawString(font, trimLabel(zone.label, 28), px, py, 0xFFE4EEF8, false); py += 14;
                gfx.drawString(font, zoneDeviceCount + " device" + (zoneDeviceCount == 1 ? "" : "s") +
                        " in zone", px, py, zoneDeviceCount > 0 ? 0xFF6EE7A8 : 0xFFFFB454, false); py += 14;
                gfx.drawString(font, dev == null ? "No device selected" : "Device: " + trimLabel(dev.label(), 18),
                        px, py, 0xFF8CA1B4, false); py += 24;
                gfx.drawString(font, "Payload Links", px, py, 0xFFFFB454, false); py += 16;
                gfx.drawString(font, "Bay: " + payloadGroupState(bayGroup), px, py,
                        payloadGroupDefined(bayGroup) ? 0xFF6EE7A8 : 0xFF8CA1B4, false); py += 14;
                gfx.drawString(font, "Drop: " + payloadGroupState(dropGroup), px, py,
                        payloadGroupDefined(dropGroup) ? 0xFFFF6B6B : 0xFF8CA1B4, false); py += 106;
                gfx.drawString(font, "Cockpit Sync", px, py, 0xFF6EE7A8, false); py += 14;
                // Counts ceiling switch controls against the total number of diagram zones, for
                // example "3/7 ceiling switches".
                gfx.drawString(font, countDiagramSwitchControls(snap) + "/" + DiagramZone.values().length +
                        " ceiling switches", px, py, 0xFF8CA1B4, false);
            }
            case OTOMOBIL -> {
                var zone = selectedOtomobilZone();
                var dev = selectedDevice(snap);
                int zoneDeviceCount = otomobilZoneDeviceCount(snap, zone);
                gfx.drawString(font, "Otomobil Routing", px, py, 0xFF6EE7A8, false); py += 16;
                gfx.drawString(font, trimLabel(zone.label, 28), px, py, 0xFFE4EEF8, false); py += 14;
                gfx.drawString(font, zoneDeviceCount + " device" + (zoneDeviceCount == 1 ? "" : "s") +
                        " in zone", px, py, zoneDeviceCount > 0 ? 0xFF6EE7A8 : 0xFFFFB454, false); py += 14;
                gfx.drawString(font, dev == null ? "No device selected" : "Device: " + trimLabel(dev.label(), 18),
                        px, py, 0xFF8CA1B4, false); py += 174;
                if (!canEditOtomobilDiagram(snap)) {
                    gfx.drawString(font, "Locked while Airship Layout has assigned zones", px, py, 0xFFFFB454, false);
                }
            }
            case SHIP -> {
                var controls = resolveShipControls(snap);
                var throttle = controls.thrust(); var steer = controls.yaw();
                var diffCtrl = findFlipPreventionControl(snap);
                boolean canModifyShip = canUseVehicleControls(snap);
                // Any mode other than OFF counts as armed.
                boolean armed = snap.mode() != FlightMode.OFF;
                // Fixed panel width used for right alignment, centred labels and bar lengths
                // below.
                int pw = 120;

                var op = resolveOperateProfile(snap);
                // A hybrid vehicle with no manual choice shows only the profile prompt. The
                // arrow-form switch allows break, which ends the SHIP case here and skips both
                // helm panels.
                if (op.hybrid() && !op.manual()) {
                    gfx.drawString(font, "Hybrid Helm", px, py, 0xFFFFB454, false); py += 16;
                    gfx.drawString(font, "Pick a profile", px, py, 0xFFFFDD55, false); py += 14;
                    gfx.drawString(font, "Air " + op.airshipDevices() + " / Ground " + op.groundDevices(),
                            px, py, 0xFFE4EEF8, false); py += 14;
                    gfx.drawString(font, "Auto is paused", px, py, 0xFF8CA1B4, false);
                    break;
                }
                if (op.profile() == OperateProfile.AIRSHIP) {
                    // ── Airship / Balloon helm panel ──────────────────────────────
                    boolean hasGimbal = snap.availableSensors().contains(com.alsator.flight.SensorRequirement.GIMBAL);
                    boolean hasAlt    = snap.availableSensors().contains(com.alsator.flight.SensorRequirement.ALTITUDE);
                    boolean hasVel    = snap.availableSensors().contains(com.alsator.flight.SensorRequirement.VELOCITY);
                    // Manual readiness needs thrust, yaw and trim controls plus gimbal and
                    // altitude sensors. Velocity only changes the sensor label, not readiness.
                    boolean canManual = throttle != null && steer != null && controls.trim() != null && hasGimbal && hasAlt;

                    gfx.drawString(font, canManual ? "Airship Ready" : "Airship Setup",
                            px, py, canManual ? 0xFF62D5FF : 0xFFFFB454, false); py += 18;
                    // py has already moved down 18, so drawing at py - 18 and at px + pw minus the
                    // text width puts the helm mode right-aligned on the title row.
                    gfx.drawString(font, op.manual() ? "Manual helm" : "Auto helm",
                            px + pw - font.width(op.manual() ? "Manual helm" : "Auto helm"),
                            py - 18, 0xFF53677A, false);
                    gfx.drawString(font, airshipSensorLabel(hasGimbal, hasAlt, hasVel), px, py, canManual ? 0xFF6EE7A8 : 0xFFFFB454, false); py += 16;
                    gfx.drawString(font, airshipControlLabel(throttle, steer, controls.trim()),
                            px, py, canManual ? 0xFF6EE7A8 : 0xFF8CA1B4, false); py += 16;
                    gfx.drawString(font, "Devices " + op.airshipDevices(), px, py, 0xFF62D5FF, false); py += 16;
                    gfx.drawString(font, "Mode " + (armed ? "ARMED" : "Ready"), px, py, armed ? 0xFF6EE7A8 : 0xFF8CA1B4, false); py += 26;
                    // The airship panel ends with the bomb action panel and then breaks, so the
                    // ground dashboard below is reached only for a non-airship, non-hybrid-prompt
                    // profile.
                    renderBombActionPanel(gfx, snap, px, py, pw, mouseX, mouseY);
                    break;
                }

                // Status header
                String stateText = canModifyShip ? (armed ? "ARMED" : "Ready") : "Disabled";
                // When vehicle controls are unusable, "Disabled" in amber replaces the armed
                // state, whatever the mode.
                int stateColor = canModifyShip ? (armed ? 0xFF6EE7A8 : 0xFF62D5FF) : 0xFFFFB454;
                gfx.drawString(font, stateText, px, py, stateColor, false);
                gfx.drawString(font, "OTOMOBIL", px + pw - font.width("OTOMOBIL"), py, 0xFF53677A, false);
                py += 14;

                // 1. STEERING MODE (compact single line)
                findControl(snap, "Steer Mode Front Switch");
                var steer4ws = findControl(snap, "Steer Mode All-Wheel Switch");
                var steerCrab = findControl(snap, "Steer Mode Crab Switch");
                // A switch counts as on when its fraction is at least 0.5. Crab beats all-wheel,
                // and FRONT is the default when neither is on.
                boolean crabMode = controlFraction(steerCrab) >= 0.5d;
                boolean allWheel = controlFraction(steer4ws) >= 0.5d;
                String steerMode = crabMode ? "CRAB" : allWheel ? "4WS" : "FRONT";
                int steerModeColor = crabMode ? 0xFF62D5FF : allWheel ? 0xFFFFB454 : 0xFF6EE7A8;
                gfx.fill(px, py, px + pw, py + 12, withAlpha(steerModeColor, 30));
                border(gfx, px, py, pw, 12, withAlpha(steerModeColor, 160));
                gfx.drawCenteredString(font, "STEER ▸ " + steerMode, px + pw / 2, py + 3, steerModeColor);
                py += 15;

                // 2. DRIVE CONFIG (compact single line)
                var driveAwd = findControl(snap, "Drive Mode 4x4 Switch");
                var drive2x4 = findControl(snap, "Drive Mode 2x4 Front Switch");
                findControl(snap, "Drive Mode 2x4 Rear Switch");
                var midDrive = findControl(snap, "Mid Axle Drive Switch");
                boolean awdOn = controlFraction(driveAwd) >= 0.5d;
                boolean frontOn = controlFraction(drive2x4) >= 0.5d;
                boolean midOn = controlFraction(midDrive) >= 0.5d;
                // 4WD beats FWD. RWD is shown whenever neither switch is on, even if no rear
                // switch control exists. Only 4WD gets the green colour.
                String driveMode = awdOn ? "4WD" : frontOn ? "FWD" : "RWD";
                String midMode = midOn ? " +MID" : "";
                int driveModeColor = awdOn ? 0xFF6EE7A8 : 0xFFFFDD55;
                gfx.fill(px, py, px + pw, py + 12, withAlpha(driveModeColor, 25));
                border(gfx, px, py, pw, 12, withAlpha(driveModeColor, 130));
                gfx.drawCenteredString(font, "DRIVE ▸ " + driveMode + midMode, px + pw / 2, py + 3, driveModeColor);
                py += 16;

                // 3. THROTTLE (large bidirectional bar)
                gfx.drawString(font, "THROTTLE", px, py, 0xFF53677A, false); py += 10;
                double throttleFrac = controlSignedFraction(throttle);
                // bw/2 uses integer division. With pw = 120, bw = 118 and the centre cx2 is px +
                // 60, so each half is 59 pixels.
                int bw = pw - 2; int cx2 = px + 1 + bw / 2;
                gfx.fill(px, py, px + pw, py + 11, 0xFF0A1520);
                border(gfx, px, py, pw, 11, 0x664A6278);
                // Values within ±0.001 draw no fill. Positive values grow right from the centre,
                // and negative values grow left. For example, 0.5 gives (int)(0.5 × 59) = 29
                // pixels. At ±1.0 the fill reaches px + 119 or px + 1, which the min/max clamps
                // keep inside the border.
                if (throttleFrac > 0.001) gfx.fill(cx2, py+1, Math.min(cx2 + (int)(throttleFrac*(bw/2)), px+pw-1), py+10, 0xFF6EE7A8);
                else if (throttleFrac < -0.001) gfx.fill(Math.max(px+1, cx2 - (int)(-throttleFrac*(bw/2))), py+1, cx2, py+10, 0xFFFFB454);
                // The one-pixel centre tick is drawn after the fill so it stays visible over it.
                gfx.fill(cx2, py+1, cx2+1, py+10, 0xFF53677A);
                // Locale.ROOT keeps the format independent of the user's locale, and %+.0f always
                // shows the sign, so 0.5 becomes "+50%". A missing control shows "--" in grey.
                String thrPct = throttle == null ? "--" : String.format(java.util.Locale.ROOT, "%+.0f%%", throttleFrac*100);
                gfx.drawCenteredString(font, thrPct, px + pw/2, py+2, throttle == null ? 0xFF53677A : 0xFFE4EEF8);
                py += 15;

                // 4. STEERING (bar)
                gfx.drawString(font, "STEERING", px, py, 0xFF53677A, false); py += 10;
                double steerFrac = controlSignedFraction(steer);
                gfx.fill(px, py, px + pw, py + 10, 0xFF0A1520);
                border(gfx, px, py, pw, 10, 0x664A6278);
                // The steering bar uses the same centre and half-width as the throttle bar, but it
                // is one pixel shorter and uses cyan and yellow.
                if (steerFrac > 0.001) gfx.fill(cx2, py+1, Math.min(cx2 + (int)(steerFrac*(bw/2)), px+pw-1), py+9, 0xFF62D5FF);
                else if (steerFrac < -0.001) gfx.fill(Math.max(px+1, cx2 - (int)(-steerFrac*(bw/2))), py+1, cx2, py+9, 0xFFFFDD55);
                gfx.fill(cx2, py+1, cx2+1, py+9, 0xFF53677A);
                // The needle is two pixels wide, so its left edge is clamped to px + pw - 3 to
                // stay inside the border. At steerFrac 1.0, cx2 + 59 = px + 119 is clamped to px +
                // 117.
                int nAngle = Math.max(px+1, Math.min(px+pw-3, cx2 + (int)(steerFrac*(bw/2))));
                gfx.fill(nAngle, py+1, nAngle+2, py+9, 0xFFE4EEF8);
                String steerPct = steer == null ? "--" : String.format(java.util.Locale.ROOT, "%+.0f%%", steerFrac*100);
                gfx.drawCenteredString(font, steerPct, px + pw/2, py+1, steer == null ? 0xFF53677A : 0xFFE4EEF8);
                py += 15;

                // Separator
                gfx.fill(px, py, px + pw, py + 1, 0x664A6278); py += 5;

                // 6. RAW VALUES (two compact lines)
                String thrStr = throttle == null ? "No throttle control" : "Thrust  " + String.format(java.util.Locale.ROOT, "%+.2f", throttleFrac);
                String steerStr = steer == null ? "No steering control" : "Steer   " + String.format(java.util.Locale.ROOT, "%+.2f", steerFrac);
                gfx.drawString(font, thrStr, px, py, throttle == null ? 0xFF53677A : 0xFFFFDD55, false); py += 12;
                gfx.drawString(font, steerStr, px, py, steer == null ? 0xFF53677A : 0xFF62D5FF, false); py += 12;

                // 7. DIFF LOCK + FLIP GUARD (compact dual line)
                var diffRearLock = findControl(snap, "Diff Lock Rear Switch");
                var diffFullLock = findControl(snap, "Diff Lock Full Switch");
                var flipGuardCtrl = diffCtrl;
                boolean fullLockOn = controlFraction(diffFullLock) >= 0.5d;
                boolean rearLockOn = controlFraction(diffRearLock) >= 0.5d;
                // Full lock takes priority over rear lock. With neither on, the diff shows as
                // open.
                String diffStatus = fullLockOn ? "Diff  FULL LOCK" : rearLockOn ? "Diff  REAR LOCK" : "Diff  open";
                int diffColor = fullLockOn ? 0xFFFF6B6B : rearLockOn ? 0xFFFFDD55 : 0xFF8CA1B4;
                gfx.drawString(font, diffStatus, px, py, diffColor, false); py += 12;
                // A missing flip-prevention control reads the same as a switched-off one.
                String flipStatus = flipGuardCtrl == null ? "Flip guard  off" : (controlFraction(flipGuardCtrl) >= 0.5d ? "Flip guard  ON" : "Flip guard  off");
                int flipColor = (flipGuardCtrl != null && controlFraction(flipGuardCtrl) >= 0.5d) ? 0xFFFFB454 : 0xFF8CA1B4;
                gfx.drawString(font, flipStatus, px, py, flipColor, false); py += 14;

                // Separator
                gfx.fill(px, py, px + pw, py + 1, 0x664A6278); py += 6;

                // 8. AUTO DRIVE STATUS
                var routeTel = FccClientState.telemetryFor(menu.containerId);
                boolean autoActive = isAutoDriveEnabled(snap);
                gfx.drawString(font, autoActive ? "Self drive  ON" : "Self drive  off", px, py, autoActive ? 0xFF6EE7A8 : 0xFF8CA1B4, false); py += 12;
                gfx.drawString(font, "Target  " + trimLabel(selfDriveTargetLabel(snap), 16), px, py, hasAcceptedPathfinderRoute(snap) ? 0xFFFFDD55 : 0xFF8CA1B4, false); py += 12;
                String navProgress = selfDriveProgressLabel(snap);
                // The progress label is appended with two spaces only when it is non-empty.
                gfx.drawString(font, "Distance  " + autoTargetDistanceText(routeTel) + (navProgress.isEmpty() ? "" : "  " + navProgress), px, py, 0xFFE4EEF8, false);
            }
            case AUTO_MODE -> {
                boolean autoActive = isAutoDriveEnabled(snap);
                int pw = 120;
                gfx.drawString(font, "Auto Mode", px, py, 0xFFFFDD55, false); py += 14;
                gfx.drawString(font, autoActive ? autoModeLabel(snap) : "MANUAL", px, py, autoActive ? 0xFF6EE7A8 : 0xFF8CA1B4, false); py += 14;
                // The target label is cut to the 120-pixel panel width by pixel width, not by
                // character count.
                gfx.drawString(font, font.plainSubstrByWidth(selfDriveTargetLabel(snap), pw), px, py, hasAcceptedPathfinderRoute(snap) ? 0xFFFFDD55 : 0xFF8CA1B4, false);
            }
            case GROUPS -> {
                var group = selectedGroup(snap);
                var dev = selectedDevice(snap);
                gfx.drawString(font, "Group Builder", px, py, 0xFF6EE7A8, false); py += 16;
                gfx.drawString(font, group == null ? "No group selected" : trimLabel(group.label(), 28),
                        px, py, 0xFFE4EEF8, false); py += 14;
                gfx.drawString(font, dev == null ? "No device selected" : "Device: " + trimLabel(dev.label(), 18),
                        px, py, 0xFF8CA1B4, false);
            }
            case CONTROLS -> {
                var control = selectedControl(snap);
                var group = selectedGroup(snap);
                var route = selectedRouteOrNull(snap);
                gfx.drawString(font, "Cockpit Controls", px, py, 0xFFFFB454, false); py += 16;
                gfx.drawString(font, control == null ? "No control" : trimLabel(control.label(), 28),
                        px, py, 0xFFE4EEF8, false); py += 14;
                gfx.drawString(font, group == null ? "No target group" : "Target: " + trimLabel(group.label(), 18),
                        px, py, 0xFF8CA1B4, false); py += 256;
                if (route != null) {
                    // The scale shows two decimals with Locale.ROOT, for example "Scale 1.50".
                    gfx.drawString(font, "Scale " + String.format(java.util.Locale.ROOT, "%.2f", route.scale()),
                            px, py, 0xFFFFDD55, false);
                }
            }
            case LINKED_CONTROLLER -> {
                gfx.drawString(font, "Linked Controller", px, py, 0xFFFFDD55, false); py += 12;
                gfx.drawString(font, "Remote signal receiver", px, py, 0xFF8CA1B4, false);
            }
            case E_MANUEL -> {
                FccTelemetryPacket tel = FccClientState.telemetryFor(menu.containerId);
                // A count of zero or less means no row telemetry yet, and the card then shows only
                // the waiting line.
                int rows = telemetryBindingCount(tel);
                gfx.drawString(font, "Overrides", px, py, 0xFF6EE7A8, false); py += 16;
                gfx.drawString(font, rows <= 0 ? "Waiting for live row telemetry" :
                        rows + " telemetry rows", px, py, rows <= 0 ? 0xFF8CA1B4 : 0xFFE4EEF8, false); py += 14;

                if (rows > 0) {
                    // The stored index is bounded against the current row count first, so every
                    // array lookup below uses the bounded row.
                    int selectedRow = clampIndex(selectedEmanuelIndex, rows);
                    boolean selectedIsGyro = isGyroBinding(tel, selectedRow);
                    // One is added to what intAt returns, so row numbers are shown one-based.
                    int selNum = intAt(tel.bindingRows(), selectedRow, selectedRow) + 1;
                    gfx.drawString(font, "Selected: row " + selNum, px, py, 0xFF8CA1B4, false); py += 14;
                    // A gyro binding is labelled in yellow and any other binding in cyan.
                    gfx.drawString(font, emanuelRowTypeLabel(snap, selNum, selectedIsGyro), px, py, selectedIsGyro ? 0xFFFFDD55 : 0xFF62D5FF, false); py += 14;
                    // 0.0f is the value passed to floatAt for this row.
                    float tilt = floatAt(tel.tiltAngleDeg(), selectedRow, 0.0f);
                    gfx.drawString(font, "Tilt " + oneDecimal(tilt) + " deg", px, py, 0xFFE4EEF8, false);
                }
            }
            case TEST -> {
                boolean live = snap.mode() != FlightMode.OFF;
                gfx.drawString(font, live ? "Output armed" : "Output locked", px, py,
                        live ? 0xFF6EE7A8 : 0xFF8CA1B4, false); py += 102;
                gfx.drawString(font, testStateText(snap), px, py,
                        snap.calStateOrdinal() == 3 ? 0xFFFFB454 : 0xFF8CA1B4, false); py += 22;
                String warning = effectiveWarning(snap);
                // An empty warning draws nothing. A non-empty one is cut to 120 pixels wide.
                if (!warning.isEmpty()) {
                    gfx.drawString(font, font.plainSubstrByWidth(warning, 120), px, py, 0xFFFFB454, false);
                }
            }
            // Views without a card here leave the inspector blank.
            default -> {
            }
        }
    }

}
