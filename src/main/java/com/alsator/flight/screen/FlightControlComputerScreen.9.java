/*
 * Draws parts of a flight control computer's container screen: airship status cards,
 * operate-profile chips, wheel preview cards, vehicle mode buttons and a self-drive panel, along
 * with the text labels they show. Each method rebuilds its output from the FccGuiSnapshot it is
 * given, and sometimes from an FccTelemetryPacket, so nothing is carried between frames here.
 * Auto-drive state comes from three named switch controls: autoDriveMode ranks them in a fixed
 * priority, and nextAutoDriveMode steps through the modes that are currently possible. Dial
 * controls are looked up by display name through fallback chains, where the first name found wins.
 * renderSelfDrivePanel combines the profile, the sensors, the route and the switches into one
 * status, readiness and colour.
 */
package com.alsator.flight.screen;
import com.alsator.flight.FlightMode;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccTelemetryPacket;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {

    /**
     * Declaration order matters: nextAutoDriveMode cycles by ordinal, so the sequence is OFF,
     * FALLBACK, NAV_TABLE, PATHFINDER, then back to OFF. The label is the short text used by the
     * "Auto Mode:" button, not the panel text.
     */
    private enum AutoDriveMode {
        OFF("Off"),
        FALLBACK("All"),
        NAV_TABLE("Nav"),
        PATHFINDER("PF");

        private final String label;

        AutoDriveMode(String label) {
            this.label = label;
        }
    }

    /**
     * The profile a vehicle is run as; the selector chips compare OperateProfileState.profile
     * against these constants.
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
     * Result of resolveOperateProfile. The profile may be null. manual separates a user-forced
     * choice from automatic detection, and the selector uses it to decide which chip lights.
     */
    private record OperateProfileState(
            @Nullable OperateProfile profile,
            boolean manual,
            boolean hybrid,
            int airshipDevices,
            int groundDevices,
            String reason) {
    }

    /**
     * Inputs for one wheel card. The sign of rpm picks the accent colour. The sign of steerSignal
     * picks L or R, and its size against 15 places the steering dot.
     */
    private record VehicleWheelPreview(OtomobilZone zone, int rpm, boolean invert, int deviceCount, int steerSignal) {
    }

    private void renderAirshipStatusCard(GuiGraphics graphics, int x, int y, int w, int h, String title, String line1,
            String line2, int color) {
        // Fills the background, draws the border, then draws a 4 px colour strip on the left edge.
        // Both lines are cut to w - 20 so text starting 10 px in stays inside the card.
        graphics.fill(x, y, x + w, y + h, 0xF0182430);
        border(graphics, x, y, w, h, 0x664A6278);
        graphics.fill(x, y, x + 4, y + h, color);
        graphics.drawString(font, title, x + 10, y + 6, 0xFF8CA1B4, false);
        graphics.drawString(font, font.plainSubstrByWidth(line1, w - 20), x + 10, y + 18, color, false);
        graphics.drawString(font, font.plainSubstrByWidth(line2, w - 20), x + 10, y + 30, 0xFFE4EEF8, false);
    }

    private void renderOperateProfileSelector(GuiGraphics graphics, OperateProfileState state, int x, int y,
            int mouseX, int mouseY) {
        // Auto lights whenever the profile is not manual. Each profile chip lights only when
        // manual and matching, so under Auto only the Auto chip lights, even if the resolved
        // profile is AIRSHIP. The x offsets 0, 38 and 94 with widths 34, 52 and 54 leave 4 px
        // gaps.
        drawOperateProfileChip(graphics, x, y, 34, "Auto", !state.manual(), 0xFFFFDD55, mouseX, mouseY);
        drawOperateProfileChip(graphics, x + 38, y, 52, "Zeplin",
                state.manual() && state.profile() == OperateProfile.AIRSHIP, 0xFF62D5FF, mouseX, mouseY);
        drawOperateProfileChip(graphics, x + 94, y, 54, "Ground",
                state.manual() && state.profile() == OperateProfile.GROUND, 0xFF6EE7A8, mouseX, mouseY);
    }

    private void drawOperateProfileChip(GuiGraphics graphics, int x, int y, int w, String label, boolean active,
            int color, int mouseX, int mouseY) {
        boolean hovered = inside(mouseX, mouseY, x, y, w, 12);
        // Chips are a fixed 12 px tall. The active fill wins over the hover fill, so hovering an
        // active chip changes nothing.
        graphics.fill(x, y, x + w, y + 12, active ? 0xF02B4054 : (hovered ? 0xF0233342 : 0xCC101A24));
        border(graphics, x, y, w, 12, active ? color : 0x664A6278);
        graphics.drawCenteredString(font, font.plainSubstrByWidth(label, w - 4), x + w / 2, y + 2,
                active ? 0xFFE4EEF8 : 0xFF8CA1B4);
    }

    private String airshipSensorLabel(boolean hasGyro, boolean hasAlt, boolean hasVel) {
        // With gyro and velocity present but no altitude sensor this gives "G OK  A --  V OK".
        return "G " + (hasGyro ? "OK" : "--") + "  A " + (hasAlt ? "OK" : "--") + "  V " + (hasVel ? "OK" : "--");
    }

    private String airshipControlLabel(
            @Nullable FccGuiControlEntry forward,
            @Nullable FccGuiControlEntry up,
            @Nullable FccGuiControlEntry rotation) {
        // Counts the non-null controls; with forward and rotation present but no up control the
        // result is "2/3 helm controls".
        int ready = 0;
        if (forward != null) ready++;
        if (up != null) ready++;
        if (rotation != null) ready++;
        return ready + "/3 helm controls";
    }

    private String airshipTelemetrySum(@Nullable FccTelemetryPacket telemetry, boolean vertical) {
        // telemetry is dereferenced only inside the loop, so a null packet must give a count of
        // zero. Missing indexes add 0 through floatAt's default. vertical chooses the vertical
        // thrust array over the horizontal one.
        int count = telemetryBindingCount(telemetry);
        float total = 0.0f;
        for (int i = 0; i < count; i++) {
            total += vertical
                    ? floatAt(telemetry.thrustVertical(), i, 0.0f)
                    : floatAt(telemetry.thrustHorizontal(), i, 0.0f);
        }
        return signed1(total);
    }

    private void renderVehicleWheelCard(GuiGraphics graphics, int x, int y, int w, int h,
            VehicleWheelPreview preview, int mouseX, int mouseY) {
        boolean hovered = inside(mouseX, mouseY, x, y, w, h);
        // Grey when stopped, green for positive rpm, amber for negative rpm.
        int accent = preview.rpm() == 0 ? 0x664A6278 : (preview.rpm() > 0 ? 0xFF6EE7A8 : 0xFFFFB454);
        graphics.fill(x, y, x + w, y + h, hovered ? 0xF0233342 : 0xF0182430);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 11, 0xFF172330);
        border(graphics, x, y, w, h, accent);
        graphics.drawString(font, preview.zone().shortLabel, x + 6, y + 2, 0xFFE4EEF8, false);

        // %+d always prints a sign, so 0 becomes "+0" and -40 becomes "-40". The text is
        // right-aligned 6 px from the card edge.
        String rpmText = String.format(Locale.ROOT, "%+d", preview.rpm());
        graphics.drawString(font, rpmText, x + w - font.width(rpmText) - 6, y + 14,
                preview.rpm() == 0 ? 0xFF8CA1B4 : accent, false);

        String steerText = preview.steerSignal() == 0
                ? "-"
                : (preview.steerSignal() < 0 ? "L<" : "R>");
        int steerColor = preview.steerSignal() == 0
                ? 0xFF8CA1B4
                : (preview.steerSignal() < 0 ? 0xFF62D5FF : 0xFFFFB454);
        graphics.drawString(font, "S " + steerText, x + 6, y + 14, steerColor, false);

        int barX = x + 28;
        int barY = y + 25;
        // The bar is at least 18 px wide, so narrow cards still get a usable track.
        int barW = Math.max(18, w - 34);
        graphics.fill(barX, barY, barX + barW, barY + 2, 0xFF102030);
        graphics.fill(barX + barW / 2, barY - 1, barX + barW / 2 + 1, barY + 3, 0xFF53677A);
        // The steering signal is scaled so that ±15 reaches half the bar minus 3 px. For w = 60,
        // barW is 26 and the reach is 10, so a signal of -7 gives round(-4.67) = -5. The clamp on
        // the next line keeps the 2 px dot on the bar even for signals beyond ±15.
        int dotOffset = (int) Math.round((preview.steerSignal() / 15.0) * ((barW / 2) - 3));
        int dotX = Math.max(barX + 1, Math.min(barX + barW - 3, barX + barW / 2 + dotOffset));
        graphics.fill(dotX, barY - 1, dotX + 2, barY + 3, steerColor);

        // The "NORM" tag appears only when invert is false.
        if (!preview.invert()) {
            graphics.drawString(font, "NORM", x + 6, y + 28, 0xFFFFB454, false);
        }
        graphics.drawString(font, preview.deviceCount() > 0 ? "x" + preview.deviceCount() : "empty",
                x + w - 24, y + 28, 0xFF8CA1B4, false);
    }

    private void drawVehicleModeButton(GuiGraphics graphics, int x, int y, int w, int h, String label,
            @Nullable FccGuiControlEntry control, boolean linked, int mouseX, int mouseY, int onColor) {
        // A button shows as on only when it is linked, its control exists and the control's
        // fraction is at least 0.5. For an unlinked button the border stays grey even when
        // hovered, but the fill still reacts to hover.
        boolean on = linked && control != null && controlFraction(control) >= 0.5;
        boolean hovered = inside(mouseX, mouseY, x, y, w, h);
        int border = !linked ? 0x664A6278 : (on ? onColor : (hovered ? 0xFFFFDD55 : 0x664A6278));
        int text = !linked ? 0xFF53677A : (on ? 0xFFE4EEF8 : 0xFF8CA1B4);
        graphics.fill(x, y, x + w, y + h, on ? 0xF02B4054 : (hovered ? 0xF0233342 : 0xF0182430));
        border(graphics, x, y, w, h, border);
        graphics.drawCenteredString(font, label, x + w / 2, y + 6, text);
    }

    private void renderSelfDrivePanel(GuiGraphics graphics, FccGuiSnapshot snapshot, @Nullable FccTelemetryPacket telemetry,
            int x, int y, int w, int h, boolean compact) {
        // Ground controls win. The airship role needs the AIRSHIP profile, at least one airship
        // diagram device and no ground role, so the two roles never both hold.
        OperateProfileState operateState = resolveOperateProfile(snapshot);
        boolean groundRole = canUseVehicleControls(snapshot);
        boolean airshipRole = operateState.profile() == OperateProfile.AIRSHIP && airshipDiagramDeviceCount(snapshot) > 0 && !groundRole;
        boolean hasDevices = groundRole || airshipRole;
        boolean manualMode = snapshot.mode() != FlightMode.OFF;
        // A NaN or infinite target distance counts as no live target, the same as missing
        // telemetry.
        boolean hasLiveTarget = telemetry != null && Float.isFinite(telemetry.autoTargetDistance());
        // Auto counts as ready when any of the three switches is on, or when telemetry already
        // reports a target without any switch on.
        boolean autoReady = isAutoDriveEnabled(snapshot) || hasLiveTarget;
        boolean acceptedRoute = hasAcceptedPathfinderRoute(snapshot);
        boolean plannerControlsAvailable = snapshot.pathfinderComputerPos() != null;
        boolean hasGimbal = snapshot.availableSensors().contains(SensorRequirement.GIMBAL);
        boolean hasVelocity = snapshot.availableSensors().contains(SensorRequirement.VELOCITY);
        boolean hasNavTable = snapshot.availableSensors().contains(SensorRequirement.NAV_TABLE);
        // Airships need a Nav Table sensor. Ground vehicles need an accepted route, or a Nav Table
        // only when no pathfinder computer is linked. A linked computer without an accepted route
        // therefore fails even with a Nav Table present.
        boolean targetReady = airshipRole
                ? hasNavTable
                : (acceptedRoute || (!plannerControlsAvailable && hasNavTable));
        boolean ready = hasDevices && hasGimbal && hasVelocity && targetReady;
        // Grey when there are no devices, blue when auto is not ready, green when auto and fully
        // ready, and amber when auto is on but setup is incomplete.
        int accent = !hasDevices
                ? 0x664A6278
                : (autoReady ? (ready ? 0xFF6EE7A8 : 0xFFFFB454) : 0xFF62D5FF);

        graphics.fill(x, y, x + w, y + h, 0xFF0B141C);
        border(graphics, x, y, w, h, accent);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 16, 0xFF101E29);

        // Example: a ground vehicle with auto on and a pathfinder computer linked, but no accepted
        // route, shows "SCANNER HOLD".
        String status = !hasDevices
                ? "NO LAYOUT"
                : (airshipRole
                        ? (autoReady ? "AIRSHIP CRUISE" : "AIRSHIP MANUAL")
                        : (!autoReady
                                ? "MANUAL"
                                : (acceptedRoute ? "SCANNER ROUTE" : (plannerControlsAvailable ? "SCANNER HOLD" : "NAV DRIVE"))));
        String condition = autoModeLabel(snapshot);
        // manualMode holds for any flight mode other than OFF. A ready setup in mode OFF shows
        // "READY". In another mode with no live target and auto not ready, it shows "ARMED".
        String readiness = !hasDevices
                ? "ASSIGN"
                : (!ready
                        ? "NEEDS SETUP"
                        : (!manualMode
                                ? "READY"
                                : (hasLiveTarget
                                        ? "TRACKING"
                                        : (autoReady ? "AUTO READY" : "ARMED"))));
        // This colour does not look at the flight mode, so a ready setup without a live target is
        // blue whether the text reads READY, AUTO READY or ARMED.
        int readinessColor = !hasDevices
                ? 0xFF53677A
                : (!ready
                        ? 0xFFFFB454
                        : (hasLiveTarget
                                ? 0xFF6EE7A8
                                : 0xFF62D5FF));
        String progress = selfDriveProgressLabel(snapshot);
        // The progress text is added after two spaces only when it is non-empty.
        String metric = autoTargetDistanceText(telemetry)
                + (progress.isEmpty() ? "" : "  " + progress);

        graphics.drawString(font, airshipRole ? "FLIGHT ASSIST" : "SELF DRIVE", x + 8, y + 5, accent, false);
        graphics.drawString(font, readiness, x + w - font.width(readiness) - 8, y + 5, readinessColor, false);

        // Compact layout: one line per value instead of a chip grid
        if (compact) {
            // Rows sit 15 px apart from y + 20 to y + 65. The return below keeps the chip grid
            // from also being drawn.
            drawSelfDriveLine(graphics, x + 8, y + 20, w - 16, "MODE", status, autoReady ? 0xFF6EE7A8 : 0xFFE4EEF8);
            drawSelfDriveLine(graphics, x + 8, y + 35, w - 16, "AUTO", condition, autoReady ? 0xFF6EE7A8 : 0xFF8CA1B4);
            drawSelfDriveLine(graphics, x + 8, y + 50, w - 16, "TARGET", airshipRole ? airshipAutoTargetLabel(snapshot) : selfDriveTargetLabel(snapshot), targetReady ? 0xFFFFDD55 : 0xFFFFB454);
            drawSelfDriveLine(graphics, x + 8, y + 65, w - 16, "DIST", metric, 0xFFE4EEF8);
            return;
        }

        int chipGap = 6;
        // Two columns share the width after an 8 px left margin, a 6 px gap and about 12 px on the
        // right. For w = 200, chipW is 87, and the second column runs from x + 101 to x + 188.
        // Rows at y + 22 and y + 50 with 24 px chips leave a 4 px gap.
        int chipW = (w - 26) / 2;
        drawSelfDriveChip(graphics, x + 8, y + 22, chipW, 24, "Mode", status, autoReady ? 0xFF6EE7A8 : 0xFFE4EEF8);
        drawSelfDriveChip(graphics, x + 8 + chipW + chipGap, y + 22, chipW, 24, "Auto Mode", condition, autoReady ? 0xFF6EE7A8 : 0xFF8CA1B4);
        drawSelfDriveChip(graphics, x + 8, y + 50, chipW, 24, "Target", airshipRole ? airshipAutoTargetLabel(snapshot) : selfDriveTargetLabel(snapshot), targetReady ? 0xFFFFDD55 : 0xFFFFB454);
        drawSelfDriveChip(graphics, x + 8 + chipW + chipGap, y + 50, chipW, 24, "Distance", metric, 0xFFE4EEF8);
    }

    private void drawSelfDriveChip(GuiGraphics graphics, int x, int y, int w, int h, String label, String value, int color) {
        graphics.fill(x, y, x + w, y + h, 0xFF101A24);
        border(graphics, x, y, w, h, 0x664A6278);
        graphics.drawString(font, label, x + 5, y + 3, 0xFF8CA1B4, false);
        graphics.drawString(font, font.plainSubstrByWidth(value, w - 10), x + 5, y + 13, color, false);
    }

    private void drawSelfDriveLine(GuiGraphics graphics, int x, int y, int w, String label, String value, int color) {
        graphics.drawString(font, label, x, y, 0xFF8CA1B4, false);
        // The label column is capped at 54 px, and the value always gets at least 20 px even when
        // the line is very narrow.
        int labelWidth = Math.min(54, font.width(label) + 10);
        graphics.drawString(font, font.plainSubstrByWidth(value, Math.max(20, w - labelWidth)), x + labelWidth, y, color, false);
    }

    private boolean isAutoDriveEnabled(FccGuiSnapshot snapshot) {
        // A plain OR of the three switches, unlike autoDriveMode, which ranks them.
        return isMasterAutoActive(snapshot) || isPathfinderModeSwitchActive(snapshot) || isNavTableModeSwitchActive(snapshot);
    }

    private boolean hasAnyAutoDriveModeControl(FccGuiSnapshot snapshot) {
        // True when any of the switches exists, whether or not it is on.
        return findControl(snapshot, "Auto Drive Switch") != null
                || findControl(snapshot, "Pathfinder Auto Drive Switch") != null
                || findControl(snapshot, "Nav Table Auto Drive Switch") != null;
    }

    private boolean isMasterAutoActive(FccGuiSnapshot snapshot) {
        // A switch counts as on at a fraction of 0.5 or more, the same threshold the vehicle mode
        // buttons use. A missing switch passes null straight to controlFraction.
        return controlFraction(findControl(snapshot, "Auto Drive Switch")) >= 0.5;
    }

    private boolean isPathfinderModeSwitchActive(FccGuiSnapshot snapshot) {
        return controlFraction(findControl(snapshot, "Pathfinder Auto Drive Switch")) >= 0.5;
    }

    private boolean isNavTableModeSwitchActive(FccGuiSnapshot snapshot) {
        return controlFraction(findControl(snapshot, "Nav Table Auto Drive Switch")) >= 0.5;
    }

    private String autoModeLabel(FccGuiSnapshot snapshot) {
        // Full names for the panel's Auto field; the button uses the enum's shorter labels.
        return switch (autoDriveMode(snapshot)) {
            case OFF -> "MANUAL";
            case FALLBACK -> "FALLBACK";
            case NAV_TABLE -> "NAV TABLE";
            case PATHFINDER -> "PATHFINDER";
        };
    }

    private String autoDriveModeButtonLabel(FccGuiSnapshot snapshot) {
        return "Auto Mode: " + autoDriveMode(snapshot).label;
    }

    private String evadeRadiusButtonLabel(FccGuiSnapshot snapshot) {
        FccGuiControlEntry control = findEvadeRadiusControl(snapshot);
        // The value is shown without decimals plus a block suffix, so 12.6 shows as "Evade: 13b".
        return control == null
                ? "Evade: --"
                : String.format(Locale.ROOT, "Evade: %.0fb", control.value());
    }

    private String autoApproachButtonLabel(FccGuiSnapshot snapshot) {
        FccGuiControlEntry control = findAutoApproachControl(snapshot);
        return control == null
                ? "Approach at: --"
                : String.format(Locale.ROOT, "Approach at: %.0fb", control.value());
    }

    private String autoAnnounceButtonLabel(FccGuiSnapshot snapshot) {
        FccGuiControlEntry control = findAutoAnnounceControl(snapshot);
        return control == null
                ? "Announce every: --"
                : String.format(Locale.ROOT, "Announce every: %.0fb", control.value());
    }

    private String autoReverseButtonLabel(FccGuiSnapshot snapshot) {
        FccGuiControlEntry control = findAutoReverseControl(snapshot);
        return control == null
                ? "Reverse: --"
                : String.format(Locale.ROOT, "Reverse: %.0fs", control.value());
    }

    private String pathfinderSystemsButtonLabel(FccGuiSnapshot snapshot) {
        return snapshot.pathfinderSystemsEnabled()
                ? "PF Systems: Open"
                : "PF Systems: Closed";
    }

    private @Nullable FccGuiControlEntry findEvadeRadiusControl(FccGuiSnapshot snapshot) {
        // Names are tried in order and the first match is returned; the last lookup passes more
        // than one name to findControl.
        FccGuiControlEntry explicit = findControl(snapshot, "Evade Radius Dial");
        if (explicit != null) {
            return explicit;
        }
        explicit = findControl(snapshot, "Evade Radius");
        if (explicit != null) {
            return explicit;
        }
        return findControl(snapshot, "Auto Evade Radius");
    }

    private @Nullable FccGuiControlEntry findAutoApproachControl(FccGuiSnapshot snapshot) {
        // Same first-match chain as the evade lookup, ending in a two-name lookup.
        FccGuiControlEntry explicit = findControl(snapshot, "Approach Distance Dial");
        if (explicit != null) {
            return explicit;
        }
        explicit = findControl(snapshot, "Approach Distance");
        if (explicit != null) {
            return explicit;
        }
        return findControl(snapshot, "Slowdown Distance", "Arrival Slowdown");
    }

    private @Nullable FccGuiControlEntry findAutoAnnounceControl(FccGuiSnapshot snapshot) {
        // Same first-match chain, ending in a two-name lookup.
        FccGuiControlEntry explicit = findControl(snapshot, "Announcement Interval Dial");
        if (explicit != null) {
            return explicit;
        }
        explicit = findControl(snapshot, "Announcement Interval");
        if (explicit != null) {
            return explicit;
        }
        return findControl(snapshot, "Announce Every", "Assistant Interval");
    }

    private @Nullable FccGuiControlEntry findAutoReverseControl(FccGuiSnapshot snapshot) {
        // Same first-match chain, ending in a two-name lookup.
        FccGuiControlEntry explicit = findControl(snapshot, "Reverse Time Dial");
        if (explicit != null) {
            return explicit;
        }
        explicit = findControl(snapshot, "Reverse Time");
        if (explicit != null) {
            return explicit;
        }
        return findControl(snapshot, "Reverse Duration", "Unstick Reverse Time");
    }

    private AutoDriveMode autoDriveMode(FccGuiSnapshot snapshot) {
        // Priority is Pathfinder, then Nav Table, then the master switch. With the master and Nav
        // Table switches both on, the mode is NAV_TABLE.
        if (isPathfinderModeSwitchActive(snapshot)) {
            return AutoDriveMode.PATHFINDER;
        }
        if (isNavTableModeSwitchActive(snapshot)) {
            return AutoDriveMode.NAV_TABLE;
        }
        if (isMasterAutoActive(snapshot)) {
            return AutoDriveMode.FALLBACK;
        }
        return AutoDriveMode.OFF;
    }

    private boolean autoDriveModeAvailable(FccGuiSnapshot snapshot, AutoDriveMode mode) {
        // OFF is always available. FALLBACK needs the master switch and at least one target
        // source. NAV_TABLE and PATHFINDER each need their own switch and their own position.
        return switch (mode) {
            case OFF -> true;
            case FALLBACK -> findControl(snapshot, "Auto Drive Switch") != null
                    && (snapshot.effectiveNavPos() != null || snapshot.pathfinderComputerPos() != null);
            case NAV_TABLE -> findControl(snapshot, "Nav Table Auto Drive Switch") != null
                    && snapshot.effectiveNavPos() != null;
            case PATHFINDER -> findControl(snapshot, "Pathfinder Auto Drive Switch") != null
                    && snapshot.pathfinderComputerPos() != null;
        };
    }

    // Cycles forward to the next mode whose switch and target are present
    private AutoDriveMode nextAutoDriveMode(FccGuiSnapshot snapshot) {
        AutoDriveMode current = autoDriveMode(snapshot);
        AutoDriveMode[] modes = AutoDriveMode.values();
        int currentIndex = current.ordinal();
        // Steps 1 through length wrap with the modulo, and the last step comes back to the current
        // mode. Because OFF is always available, the loop always returns by then. From NAV_TABLE
        // with PATHFINDER unavailable, the result is OFF.
        for (int i = 1; i <= modes.length; i++) {
            AutoDriveMode candidate = modes[(currentIndex + i) % modes.length];
            if (autoDriveModeAvailable(snapshot, candidate)) {
                return candidate;
            }
        }
        return AutoDriveMode.OFF;
    }

    private boolean hasAcceptedPathfinderRoute(FccGuiSnapshot snapshot) {
        // An accepted route with fewer than two waypoints is treated as not accepted.
        return snapshot.pathfinderRouteAccepted()
                && snapshot.pathfinderRouteWaypointCount() >= 2;
    }

    private String selfDriveTargetLabel(FccGuiSnapshot snapshot) {
        // Precedence runs from an accepted route's name, to the pathfinder's status text, to the
        // Nav Table sensor. Names and statuses are cut to 28 characters.
        if (hasAcceptedPathfinderRoute(snapshot)) {
            return snapshot.pathfinderRouteName().isBlank()
                    ? "Scanner route"
                    : trimLabel(snapshot.pathfinderRouteName(), 28);
        }
        if (snapshot.pathfinderComputerPos() != null) {
            return snapshot.pathfinderRouteStatus().isBlank()
                    ? "Scanner route unavailable"
                    : trimLabel(snapshot.pathfinderRouteStatus(), 28);
        }
        return snapshot.availableSensors().contains(SensorRequirement.NAV_TABLE)
                ? "Nav Table"
                : "No target";
    }

    private String airshipAutoTargetLabel(FccGuiSnapshot snapshot) {
        return snapshot.availableSensors().contains(SensorRequirement.NAV_TABLE)
                ? "Nav Table target"
                : "No Nav Table target";
    }

    private String airshipSpeedEnvelopeLine(FccGuiSnapshot snapshot) {
        // Builds "<requested> selected / <effective> usable", passing the Nav Table maximum speed
        // along with each cap.
        return formatSpeedCap(snapshot.airshipAutoRequestedSpeedCap(), snapshot.navTableMaxSpeed())
                + " selected / "
                + formatSpeedCap(snapshot.airshipAutoEffectiveSpeedCap(), snapshot.navTableMaxSpeed())
                + " usable";
    }

    private String airshipReachabilityReason(FccGuiSnapshot snapshot) {
        String reason = snapshot.airshipAutoReachabilityReason();
        // A null or blank reason is replaced with a placeholder before the 28-character trim.
        if (reason == null || reason.isBlank()) {
            reason = "measuring ship response";
        }
        return trimLabel(reason, 28);
    }

    private int airshipSpeedEnvelopeColor(FccGuiSnapshot snapshot) {
        // Caps that are not finite fall back to the Nav Table maximum speed before the comparison.
        double requested = Double.isFinite(snapshot.airshipAutoRequestedSpeedCap())
                ? snapshot.airshipAutoRequestedSpeedCap()
                : snapshot.navTableMaxSpeed();
        double effective = Double.isFinite(snapshot.airshipAutoEffectiveSpeedCap())
                ? snapshot.airshipAutoEffectiveSpeedCap()
                : snapshot.navTableMaxSpeed();
        // Amber when the usable cap is more than 0.1 below the requested one. With 20 requested,
        // 19.85 usable turns amber, while 19.95 usable does not.
        if (effective + 0.1 < requested) {
            return 0xFFFFB454;
        }
        // Otherwise green when a reachable cap is known, or blue while it is still not finite.
        return Double.isFinite(snapshot.airshipAutoReachableSpeedCap()) ? 0xFF6EE7A8 : 0xFF62D5FF;
    }

    private boolean autoTargetReady(FccGuiSnapshot snapshot, boolean airshipRole) {
        if (airshipRole) {
            return snapshot.availableSensors().contains(SensorRequirement.NAV_TABLE);
        }
        // For ground use, any effective nav position counts here, whereas the panel's targetReady
        // checks the Nav Table sensor and whether a pathfinder computer is linked.
        return hasAcceptedPathfinderRoute(snapshot) || snapshot.effectiveNavPos() != null;
    }

}
