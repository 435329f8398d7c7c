/*
 * Draws the auto-drive panels of the flight control computer screen from an FccGuiSnapshot and an
 * optional FccTelemetryPacket. renderAutoModeSummary picks airship or pathfinder rows and chips.
 * renderAirshipAutoMap shows left and right thrust pods derived from the thrust and yaw controls.
 * renderAutoRouteMap projects the pathfinder preview waypoints onto a grid, using one
 * RouteMapBounds box and the mapRouteX/mapRouteY helpers. Animations are driven by the wall clock
 * on every call, so each frame recomputes them and the methods keep no state between frames.
 */
package com.alsator.flight.screen;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccTelemetryPacket;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {
    /**
     * Two operate profiles, each with a readable label; renderAutoModeSummary compares the
     * resolved profile against AIRSHIP.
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
     * World X/Z box in blocks, already padded by routeMapBounds, so each span is at least 16 and
     * never zero for a non-empty preview.
     */
    private record RouteMapBounds(int minX, int maxX, int minZ, int maxZ) {
    }

    /**
     * Five label/value rows start 28 px below the top, 18 px apart, followed by a 2x2 chip grid
     * anchored 56 px above the bottom edge; each row and chip switches content on airshipMode.
     */
    private void renderAutoModeSummary(GuiGraphics graphics, FccGuiSnapshot snapshot, @Nullable FccTelemetryPacket packet, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xFF0B141C);
        border(graphics, x, y, width, height, 0x664A6278);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 18, 0xFF101E29);
        // Airship rows are used only when the profile is AIRSHIP and vehicle controls are
        // unavailable; every other case falls back to the pathfinder rows.
        boolean airshipMode = resolveOperateProfile(snapshot).profile() == OperateProfile.AIRSHIP && !canUseVehicleControls(snapshot);
        graphics.drawString(this.font, airshipMode ? "FLIGHT ASSIST" : "PATHFINDER LINK", x + 8, y + 6, 0xFFFFDD55, false);
        int rowY = y + 28;
        drawSelfDriveLine(graphics, x + 8, rowY, width - 16, "Source", this.autoModeLabel(snapshot), this.isAutoDriveEnabled(snapshot) ? 0xFF6EE7A8 : 0xFF8CA1B4);
        rowY += 18;
        drawSelfDriveLine(graphics, x + 8, rowY, width - 16, "Target", airshipMode ? this.airshipAutoTargetLabel(snapshot) : this.selfDriveTargetLabel(snapshot), this.autoTargetReady(snapshot, airshipMode) ? 0xFFFFDD55 : 0xFFFFB454);
        rowY += 18;
        drawSelfDriveLine(graphics, x + 8, rowY, width - 16, airshipMode ? "Speed" : "Route", airshipMode ? this.airshipSpeedEnvelopeLine(snapshot) : this.autoRouteStateLabel(snapshot), airshipMode ? this.airshipSpeedEnvelopeColor(snapshot) : this.autoRouteStateColor(snapshot));
        rowY += 18;
        drawSelfDriveLine(graphics, x + 8, rowY, width - 16, "Dist", autoTargetDistanceText(packet), 0xFFE4EEF8);
        rowY += 18;
        drawSelfDriveLine(graphics, x + 8, rowY, width - 16, airshipMode ? "Why" : "Scanner", airshipMode ? this.airshipReachabilityReason(snapshot) : (snapshot.pathfinderSystemsEnabled() ? "5x5 open" : "closed"), airshipMode ? this.airshipSpeedEnvelopeColor(snapshot) : (snapshot.pathfinderSystemsEnabled() ? 0xFF6EE7A8 : 0xFFFFB454));

        int chipY = y + height - 56;
        // Leaves an 8 px margin on each side and a 6 px gap between columns; for width 200, chipW
        // is 89, so chips sit at x+8 and x+103 and end at x+192.
        int chipW = (width - 22) / 2;
        if (airshipMode) {
            drawAutoStatusChip(graphics, x + 8, chipY, chipW, 22, "Req", formatSpeedCap(snapshot.airshipAutoRequestedSpeedCap(), snapshot.navTableMaxSpeed()), 0xFFFFDD55);
            drawAutoStatusChip(graphics, x + 14 + chipW, chipY, chipW, 22, "Reach", formatSpeedCap(snapshot.airshipAutoReachableSpeedCap(), Double.NaN), this.airshipSpeedEnvelopeColor(snapshot));
            drawAutoStatusChip(graphics, x + 8, chipY + 28, chipW, 22, "Eff", formatSpeedCap(snapshot.airshipAutoEffectiveSpeedCap(), snapshot.navTableMaxSpeed()), this.airshipSpeedEnvelopeColor(snapshot));
            drawAutoStatusChip(graphics, x + 14 + chipW, chipY + 28, chipW, 22, "Props", airshipPropAuthorityChip(packet), airshipPropAuthorityColor(packet));
        } else {
            // Confidence is a fraction scaled to a whole percent, so 0.87 shows as "87%"; the chip
            // is green only when the route is accepted.
            drawAutoStatusChip(graphics, x + 8, chipY, chipW, 22, "Conf", String.format(Locale.ROOT, "%.0f%%", snapshot.pathfinderRouteConfidence() * 100.0F), snapshot.pathfinderRouteAccepted() ? 0xFF6EE7A8 : 0xFF8CA1B4);
            // The waypoint index is zero-based but shown one-based, so index 2 of 7 reads "3/7"; a
            // count of zero or less shows "--".
            drawAutoStatusChip(graphics, x + 14 + chipW, chipY, chipW, 22, "WP", snapshot.pathfinderRouteWaypointCount() <= 0 ? "--" : (snapshot.pathfinderRouteWaypointIndex() + 1) + "/" + snapshot.pathfinderRouteWaypointCount(), 0xFFE4EEF8);
            drawAutoStatusChip(graphics, x + 8, chipY + 28, chipW, 22, "Risk", this.autoHazardLabel(snapshot.pathfinderRouteHazardFlags()), this.autoHazardColor(snapshot.pathfinderRouteHazardFlags()));
            // Turns cyan only at two or more points, the same minimum renderAutoRouteMap needs
            // before it draws segments.
            drawAutoStatusChip(graphics, x + 14 + chipW, chipY + 28, chipW, 22, "5x5", snapshot.pathfinderRoutePreview().size() + " pts", snapshot.pathfinderRoutePreview().size() >= 2 ? 0xFF62D5FF : 0xFF8CA1B4);
        }
    }

    /**
     * Accent colour: green when auto drive is active and a NAV_TABLE sensor is present, cyan when
     * only the sensor is present, amber when it is missing.
     */
    private void renderAirshipAutoMap(GuiGraphics graphics, FccGuiSnapshot snapshot, @Nullable FccTelemetryPacket packet, int x, int y, int width, int height, int reservedRight, int reservedLeft) {
        boolean active = this.isAutoDriveEnabled(snapshot);
        boolean ready = snapshot.availableSensors().contains(SensorRequirement.NAV_TABLE);
        int accent = active && ready ? 0xFF6EE7A8 : (ready ? 0xFF62D5FF : 0xFFFFB454);
        graphics.fill(x, y, x + width, y + height, 0xFF071018);
        border(graphics, x, y, width, height, accent);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 20, 0xFF0F1D28);
        graphics.drawString(this.font, active ? "THRUST ASSIST ONLINE" : "THRUST ASSIST STANDBY", x + 10, y + 6, accent, false);
        String distance = autoTargetDistanceText(packet);
        graphics.drawString(this.font, distance, x + width - this.font.width(distance) - 10, y + 6, 0xFFE4EEF8, false);

        int panelX = x + 10;
        int panelY = y + 28;
        int panelW = width - 20;
        int panelH = height - 38;
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF0A141B);
        border(graphics, panelX, panelY, panelW, panelH, 0x553F5368);
        // Four horizontal lines split the panel into fifths.
        for (int i = 1; i < 5; i++) {
            int gy = panelY + i * panelH / 5;
            graphics.fill(panelX + 1, gy, panelX + panelW - 1, gy + 1, 0x223F5368);
        }

        double throttle = controlSignedFraction(this.findControl(snapshot, "Thrust Lever", "Thrust", "Throttle"));
        double yaw = controlSignedFraction(this.findControl(snapshot, "Yaw Wheel", "Yaw", "Steering"));
        // Differential thrust: yaw shifts power between the left and right pods.
        double left = Math.max(-1.0D, Math.min(1.0D, throttle + yaw * 0.7D));
        // The clamp keeps each pod in [-1, 1]; for throttle 0.5 and yaw 1.0, left is min(1, 1.2) =
        // 1.0 and right is 0.5 - 0.7 = -0.2, so the right pod draws a short reverse bar.
        double right = Math.max(-1.0D, Math.min(1.0D, throttle - yaw * 0.7D));
        int centerX = panelX + panelW / 2;
        int centerY = panelY + panelH / 2 - 4;
        long now = System.currentTimeMillis();
        int pulse = 40 + (int) ((now / 120L) % 70L);

        graphics.fill(centerX - 64, centerY - 12, centerX + 64, centerY + 13, 0xFF111D27);
        border(graphics, centerX - 64, centerY - 12, 128, 25, accent);
        graphics.fill(centerX - 48, centerY - 25, centerX + 48, centerY - 12, 0xFF152534);
        border(graphics, centerX - 48, centerY - 25, 96, 13, 0x664A6278);

        // The pods are mirrored about centerX: left spans -86 to -28, right spans +28 to +86.
        renderAirshipThrustPod(graphics, centerX - 86, centerY + 20, 58, left, 0xFF62D5FF, "LEFT");
        renderAirshipThrustPod(graphics, centerX + 28, centerY + 20, 58, right, 0xFFFFB454, "RIGHT");

        graphics.fill(centerX - 2, centerY - 44, centerX + 3, centerY + 48, 0x334A6278);
        if (active && ready) {
            int bayY = centerY - 58;
            // Six bars, 18 px apart, climb from 58 px above center; the second withAlpha argument
            // rises from 70 to 150 across them.
            for (int i = 0; i < 6; i++) {
                int r = bayY - i * 18 + pulse / 12 % 18;
                graphics.fill(centerX - 3, r, centerX + 4, r + 8, withAlpha(0xFF6EE7A8, 70 + i * 16));
            }
        }

        // Status text follows the same ready/active split as the accent colour.
        String status = !ready ? "NO NAV TABLE TARGET" : (active ? "NAV TABLE CRUISE" : "READY FOR NAV TABLE");
        graphics.drawCenteredString(this.font, status, centerX, panelY + panelH - 18, ready ? accent : 0xFFFFB454);
    }

    /**
     * The bar grows from the track center: to the right in the given colour for positive values,
     * to the left in red for negative ones. Its length is half the track times |value|; for width
     * 58 the track is 46, so -0.2 gives round(4.6) = 5 px.
     */
    private void renderAirshipThrustPod(GuiGraphics graphics, int x, int y, int width, double value, int color, String label) {
        graphics.fill(x, y, x + width, y + 28, 0xFF101A24);
        border(graphics, x, y, width, 28, 0x664A6278);
        graphics.drawString(this.font, label, x + 6, y + 4, 0xFF8CA1B4, false);
        int trackX = x + 6;
        int trackY = y + 18;
        int trackW = width - 12;
        int centerX = trackX + trackW / 2;
        graphics.fill(trackX, trackY, trackX + trackW, trackY + 4, 0xFF071016);
        int fill = (int) Math.round((trackW / 2.0D) * Math.abs(value));
        if (value >= 0.0D) {
            graphics.fill(centerX, trackY, centerX + fill, trackY + 4, color);
        } else {
            graphics.fill(centerX - fill, trackY, centerX, trackY + 4, 0xFFFF6B6B);
        }
        // The center tick is drawn after the fill so it stays visible over the bar.
        graphics.fill(centerX, trackY - 2, centerX + 1, trackY + 6, 0xFFE4EEF8);
    }

    private void drawAutoStatusChip(GuiGraphics graphics, int x, int y, int width, int height, String label, String value, int color) {
        graphics.fill(x, y, x + width, y + height, 0xFF101A24);
        border(graphics, x, y, width, height, 0x664A6278);
        graphics.drawString(this.font, label, x + 5, y + 3, 0xFF8CA1B4, false);
        // The value is clipped to width - 10 so it stays inside the 5 px padding on each side.
        graphics.drawString(this.font, this.font.plainSubstrByWidth(value, width - 10), x + 5, y + 12, color, false);
    }

    private void renderAutoRouteMap(GuiGraphics graphics, FccGuiSnapshot snapshot, int x, int y, int width, int height, int reservedRight, int reservedColumns) {
        List<BlockPos> preview = snapshot.pathfinderRoutePreview();
        // Green when the route is accepted, amber when a pathfinder exists but the route is not
        // accepted, dim grey when there is no pathfinder.
        int accent = snapshot.pathfinderRouteAccepted() ? 0xFF6EE7A8 : (snapshot.pathfinderComputerPos() != null ? 0xFFFFB454 : 0x664A6278);
        graphics.fill(x, y, x + width, y + height, 0xFF071018);
        border(graphics, x, y, width, height, accent);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 20, 0xFF0F1D28);
        graphics.drawString(this.font, this.autoRouteStateLabel(snapshot), x + 10, y + 6, accent, false);
        String progress = selfDriveProgressLabel(snapshot);
        if (!progress.isEmpty()) {
            graphics.drawString(this.font, progress, x + width - this.font.width(progress) - 10, y + 6, 0xFFE4EEF8, false);
        }

        int mapX = x + 10;
        int mapY = y + 28;
        int mapW = width - 20;
        int mapH = height - 38;
        graphics.fill(mapX, mapY, mapX + mapW, mapY + mapH, 0xFF0A141B);
        border(graphics, mapX, mapY, mapW, mapH, 0x553F5368);
        // Five vertical and five horizontal lines divide the map into sixths.
        for (int i = 1; i < 6; i++) {
            int gx = mapX + i * mapW / 6;
            int gy = mapY + i * mapH / 6;
            graphics.fill(gx, mapY + 1, gx + 1, mapY + mapH - 1, 0x223F5368);
            graphics.fill(mapX + 1, gy, mapX + mapW - 1, gy + 1, 0x223F5368);
        }

        // Returns early below two points: there is nothing to connect, and the marker code below
        // reads preview.get(complete + 1).
        if (preview.size() < 2) {
            graphics.drawCenteredString(this.font, snapshot.pathfinderComputerPos() == null ? "NO PATHFINDER" : "NO ACTIVE 5X5 ROUTE", mapX + mapW / 2, mapY + mapH / 2 - 4, snapshot.pathfinderComputerPos() == null ? 0xFF53677A : 0xFFFFB454);
            return;
        }

        RouteMapBounds bounds = this.routeMapBounds(preview);
        // Clamped to [0, size - 2] so complete + 1 is always a valid index; with 5 points and
        // waypoint index 9, complete becomes 3 and the last segment is highlighted.
        int complete = Math.max(0, Math.min(snapshot.pathfinderRouteWaypointIndex(), preview.size() - 2));
        for (int i = 0; i < preview.size() - 1; i++) {
            BlockPos a = preview.get(i);
            BlockPos b = preview.get(i + 1);
            int sx = this.mapRouteX(a, bounds, mapX, mapW);
            int sy = this.mapRouteY(a, bounds, mapY, mapH);
            int dx = this.mapRouteX(b, bounds, mapX, mapW);
            int dy = this.mapRouteY(b, bounds, mapY, mapH);
            // Segments before the current one are dark green, the current one is yellow, and later
            // ones are cyan.
            int segmentColor = i < complete ? 0xFF2E6F56 : (i == complete ? 0xFFFFDD55 : 0xFF62D5FF);
            drawNeedleLine(graphics, sx, sy, dx, dy, segmentColor);
        }

        BlockPos first = preview.get(0);
        BlockPos last = preview.get(preview.size() - 1);
        // The start gets a green radius-3 dot and the end a larger yellow radius-4 dot.
        this.fillCircle(graphics, this.mapRouteX(first, bounds, mapX, mapW), this.mapRouteY(first, bounds, mapY, mapH), 3, 0xFF6EE7A8);
        this.fillCircle(graphics, this.mapRouteX(last, bounds, mapX, mapW), this.mapRouteY(last, bounds, mapY, mapH), 4, 0xFFFFDD55);

        // Animated marker sliding along the current segment.
        long now = System.currentTimeMillis();
        // Phase repeats from 0 to 1 every 1400 ms; the marker position depends only on time and
        // the current segment's X/Z endpoints, not on telemetry.
        double phase = (now % 1400L) / 1400.0D;
        BlockPos from = preview.get(complete);
        BlockPos to = preview.get(complete + 1);
        double vx = from.getX() + (to.getX() - from.getX()) * phase;
        double vz = from.getZ() + (to.getZ() - from.getZ()) * phase;
        int vehicleX = this.mapRouteX(vx, bounds, mapX, mapW);
        int vehicleY = this.mapRouteY(vz, bounds, mapY, mapH);
        // A white halo of radius 2 to 4, cycling every 180 ms, sits under a fixed yellow radius-2
        // dot.
        int pulse = 2 + (int) ((now / 180L) % 3L);
        this.fillCircle(graphics, vehicleX, vehicleY, pulse, 0xFFFFFFFF);
        this.fillCircle(graphics, vehicleX, vehicleY, 2, 0xFFFFDD55);

        // A boxed square marks the start of the current segment.
        int comX = this.mapRouteX(from, bounds, mapX, mapW);
        int comY = this.mapRouteY(from, bounds, mapY, mapH);
        graphics.fill(comX - 3, comY - 3, comX + 4, comY + 4, 0xFF0B141C);
        border(graphics, comX - 4, comY - 4, 8, 8, 0xFFE4EEF8);
    }

    /**
     * Takes the min and max X and Z over all points and pads each side by 8 blocks, so endpoints
     * stay off the border. The caller only passes lists with two or more points.
     */
    private RouteMapBounds routeMapBounds(List<BlockPos> preview) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : preview) {
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        int pad = 8;
        return new RouteMapBounds(minX - pad, maxX + pad, minZ - pad, maxZ + pad);
    }

    private int mapRouteX(BlockPos pos, RouteMapBounds bounds, int x, int width) {
        return this.mapRouteX(pos.getX(), bounds, x, width);
    }

    /**
     * Linear projection with a span floor of 1 against division by zero; for bounds 92..148 (span
     * 56), worldX 120 and width 101, the result is x + round(0.5 * 100) = x + 50.
     */
    private int mapRouteX(double worldX, RouteMapBounds bounds, int x, int width) {
        double span = Math.max(1, bounds.maxX() - bounds.minX());
        return x + (int) Math.round(((worldX - bounds.minX()) / span) * Math.max(1, width - 1));
    }

    private int mapRouteY(BlockPos pos, RouteMapBounds bounds, int y, int height) {
        return this.mapRouteY(pos.getZ(), bounds, y, height);
    }

    /**
     * Z is inverted so minZ lands on the bottom row and maxZ on the top row; for bounds 0..60,
     * worldZ 15 and height 61, the result is y + 60 - 15 = y + 45.
     */
    private int mapRouteY(double worldZ, RouteMapBounds bounds, int y, int height) {
        double span = Math.max(1, bounds.maxZ() - bounds.minZ());
        return y + height - 1 - (int) Math.round(((worldZ - bounds.minZ()) / span) * Math.max(1, height - 1));
    }

    /**
     * Checks run in order of precedence: pathfinder closed, then no pathfinder computer, then the
     * cleaned rejection status, and only then the accepted route name or its default.
     */
    private String autoRouteStateLabel(FccGuiSnapshot snapshot) {
        if (!snapshot.pathfinderSystemsEnabled()) {
            return "PATHFINDER CLOSED";
        }
        if (snapshot.pathfinderComputerPos() == null) {
            return "NO PATHFINDER";
        }
        if (!snapshot.pathfinderRouteAccepted()) {
            return this.basePathfinderStatus(snapshot.pathfinderRouteStatus()).toUpperCase(Locale.ROOT);
        }
        return snapshot.pathfinderRouteName().isBlank() ? "5X5 SILHOUETTE ROUTE" : snapshot.pathfinderRouteName().toUpperCase(Locale.ROOT);
    }

    private int autoRouteStateColor(FccGuiSnapshot snapshot) {
        if (!snapshot.pathfinderSystemsEnabled() || snapshot.pathfinderComputerPos() == null) {
            return 0xFF53677A;
        }
        return snapshot.pathfinderRouteAccepted() ? 0xFF6EE7A8 : 0xFFFFB454;
    }

    /**
     * Strips the hold prefix first and then the rejected prefix, so "Hold: pathfinder rejected
     * status=Rejected: blocked" becomes "blocked". Null, blank, or emptied text falls back to
     * "Pathfinder hold", and any other text is cut to 120 px.
     */
    private String basePathfinderStatus(String status) {
        if (status == null || status.isBlank()) {
            return "Pathfinder hold";
        }
        String value = status;
        String holdPrefix = "Hold: pathfinder rejected status=";
        if (value.startsWith(holdPrefix)) {
            value = value.substring(holdPrefix.length());
        }
        String rejectedPrefix = "Rejected: ";
        if (value.startsWith(rejectedPrefix)) {
            value = value.substring(rejectedPrefix.length());
        }
        return value.isBlank() ? "Pathfinder hold" : this.font.plainSubstrByWidth(value, 120);
    }

    /**
     * Returns the first matching flag in a fixed priority order, not in bit order: flags 0x06 read
     * "Lava" because 0x04 is checked before 0x02. Bits outside the tested set, such as 0x08 alone,
     * give "Caution".
     */
    private String autoHazardLabel(int flags) {
        if (flags == 0) {
            return "Clear";
        }
        if ((flags & 0x01) != 0) {
            return "Unknown";
        }
        if ((flags & 0x04) != 0) {
            return "Lava";
        }
        if ((flags & 0x02) != 0) {
            return "Liquid";
        }
        if ((flags & 0x10) != 0) {
            return "Unstable";
        }
        if ((flags & 0x20) != 0) {
            return "2-Block";
        }
        return "Caution";
    }

    /**
     * Colour priority differs from the label order: 0x04 or 0x10 is red even if 0x01 is also set,
     * so 0x11 is labelled "Unknown" but drawn red. Other untested bits fall through to yellow.
     */
    private int autoHazardColor(int flags) {
        if (flags == 0) {
            return 0xFF6EE7A8;
        }
        if ((flags & (0x04 | 0x10)) != 0) {
            return 0xFFFF6B6B;
        }
        if ((flags & (0x01 | 0x02 | 0x20)) != 0) {
            return 0xFFFFB454;
        }
        return 0xFFFFDD55;
    }

}
