/*
 * Client-side screen for the flight control computer menu. It draws cockpit instruments (steering
 * wheel, thrust lever, levitation dials and overhead zone switches) from an FccGuiSnapshot and an
 * optional FccTelemetryPacket, and formats the status text beside them. Rendering and click
 * handling share the same layout helpers, so switch positions on screen and click hit areas come
 * from one calculation. Clicks select a control and send a toggle, then leave a status message in
 * notice. Each helmFrameDt call remembers its timestamp for the next call.
 */
package com.alsator.flight.screen;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccTelemetryPacket;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * Colors are ARGB ints, and most instruments grey out (0xFF53677A) when their control entry is
 * absent.
 */
public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {
    /**
     * Status message written by the click handlers after a switch is pressed or found missing.
     */
    private String notice = "";
    /**
     * System.nanoTime of the previous helmFrameDt call; zero means no frame has been measured yet.
     */
    private long helmFrameNanos;

    private String autoAssistSettingsLine(FccGuiSnapshot snapshot) {
        // Missing dials fall back to 200 and 4, so an unconfigured ship reads "200b / 4s".
        double approach = autoAssistControlValue(snapshot, "Approach Distance Dial", 200.0);
        double reverse = autoAssistControlValue(snapshot, "Reverse Time Dial", 4.0);
        return formatBlocks(approach) + " / " + formatSeconds(reverse);
    }

    private double autoAssistControlValue(FccGuiSnapshot snapshot, String name, double fallback) {
        FccGuiControlEntry entry = findControl(snapshot, name);
        // A control that cannot be found yields the fallback instead of failing.
        return entry == null ? fallback : entry.value();
    }

    private static String formatBlocks(double blocks) {
        // Rounds to a whole number with a "b" suffix, for example 199.6 becomes "200b".
        return String.format(Locale.ROOT, "%.0fb", blocks);
    }

    private static String formatSeconds(double seconds) {
        return String.format(Locale.ROOT, "%.0fs", seconds);
    }

    private static String formatSpeedCap(double cap, double fallback) {
        // A cap that is non-finite or not positive is replaced by the fallback; if the fallback is
        // also unusable the label becomes "measuring".
        double speed = Double.isFinite(cap) && cap > 0.0 ? cap : fallback;
        return Double.isFinite(speed) && speed > 0.0
                ? String.format(Locale.ROOT, "%.1fm/s", speed)
                : "measuring";
    }

    private static String airshipPropAuthorityChip(@Nullable FccTelemetryPacket packet) {
        // Without a packet or without any bound props there is nothing to measure.
        if (packet == null || packet.propBoundCount() <= 0) {
            return "no data";
        }
        double horizontal = 0.0;
        double vertical = 0.0;
        for (float value : packet.thrustHorizontal()) {
            horizontal += Math.abs(value);
        }
        for (float value : packet.thrustVertical()) {
            vertical += Math.abs(value);
        }
        // Compares total horizontal thrust magnitude with total vertical; when vertical is
        // effectively zero the ratio is just the horizontal sum, avoiding a division by zero.
        double ratio = vertical <= 0.0001 ? horizontal : horizontal / vertical;
        // For example 3 of 4 props resolved with ratio 1.5 reads "3/4 1.50".
        return String.format(Locale.ROOT, "%d/%d %.2f",
                packet.propResolvedCount(), packet.propBoundCount(), ratio);
    }

    private static int airshipPropAuthorityColor(@Nullable FccTelemetryPacket packet) {
        if (packet == null || packet.propBoundCount() <= 0) {
            return 0xFF8CA1B4;
        }
        // Amber when some bound props are still unresolved, green when all are resolved.
        return packet.propResolvedCount() < packet.propBoundCount() ? 0xFFFFB454 : 0xFF6EE7A8;
    }

    private String pathfinderStatusLabel(FccGuiSnapshot snapshot) {
        if (snapshot.pathfinderComputerPos() == null) {
            return "Pathfinder: not linked to FCC";
        }
        // A blank route name shows "no route"; long names are trimmed to 22 characters.
        String route = snapshot.pathfinderRouteName().isBlank() ? "no route" : trimLabel(snapshot.pathfinderRouteName(), 22);
        if (snapshot.pathfinderRouteAccepted()) {
            // The waypoint index is shown 1-based, and confidence is a fraction scaled to a
            // percent, so 0.85 prints as "85%".
            return String.format(Locale.ROOT, "Pathfinder: %s | WP %d/%d | %.0fm | %.0f%% | scanner route",
                    route,
                    snapshot.pathfinderRouteWaypointIndex() + 1,
                    snapshot.pathfinderRouteWaypointCount(),
                    snapshot.pathfinderRouteDistance(),
                    snapshot.pathfinderRouteConfidence() * 100.0F);
        }
        // Without an accepted route, the route status is shown, or "waiting" if it is blank.
        return "Pathfinder: " + (snapshot.pathfinderRouteStatus().isBlank()
                ? "waiting"
                : snapshot.pathfinderRouteStatus());
    }

    private static String autoTargetDistanceText(@Nullable FccTelemetryPacket packet) {
        // A non-finite target distance means there is no usable target, so placeholders are shown.
        if (packet == null || !Float.isFinite(packet.autoTargetDistance())) {
            return "--";
        }
        return String.format(Locale.ROOT, "%.1fm", packet.autoTargetDistance());
    }

    private static String autoEtaText(@Nullable FccTelemetryPacket packet) {
        if (packet == null || !Float.isFinite(packet.autoTargetDistance())) {
            return "--:--";
        }
        // Only horizontal speed (X and Z) is used; vertical motion does not affect the ETA.
        double speed = Math.sqrt(packet.velX() * packet.velX() + packet.velZ() * packet.velZ());
        // Below 0.1 the estimate would be huge or infinite, so it is suppressed.
        if (speed <= 0.1) {
            return "--:--";
        }
        // Distance over speed gives seconds, for example 150 over 2 gives 75 seconds, printed as
        // "01:15".
        int seconds = Math.max(0, (int) Math.round(packet.autoTargetDistance() / speed));
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static String selfDriveProgressLabel(FccGuiSnapshot snapshot) {
        // Only an accepted route with waypoints shows progress; otherwise the label is empty.
        if (snapshot.pathfinderRouteAccepted() && snapshot.pathfinderRouteWaypointCount() > 0) {
            return "PF " + (snapshot.pathfinderRouteWaypointIndex() + 1) + "/" + snapshot.pathfinderRouteWaypointCount();
        }
        return "";
    }

    private static String selfDriveSensorLabel(boolean gps, boolean vel, boolean terrain) {
        // Each sensor shows OK or "--", for example "G OK  V --  T OK".
        return "G " + (gps ? "OK" : "--") + "  V " + (vel ? "OK" : "--") + "  T " + (terrain ? "OK" : "--");
    }

    private float helmFrameDt() {
        long now = System.nanoTime();
        // The first call assumes a 60 fps frame; later gaps are capped at 0.25 seconds so a stall
        // does not produce a large jump.
        float dt = helmFrameNanos == 0L ? 1.0F / 60.0F : Math.min(0.25F, (now - helmFrameNanos) / 1_000_000_000.0F);
        helmFrameNanos = now;
        return dt;
    }

    private void drawShipWheel(GuiGraphics graphics, int cx, int cy, int radius, double steer, boolean active, float pulse) {
        // An active wheel pulses toward yellow; an inactive one stays grey.
        int ring = active ? mixColor(0xFF62D5FF, 0xFFFFDD55, pulse * 0.35F) : 0xFF53677A;
        fillCircle(graphics, cx, cy, radius, 0xFF101923);
        // Three stacked circles leave a 4 pixel dark rim and a 5 pixel colored ring around a dark
        // centre.
        fillCircle(graphics, cx, cy, radius - 4, ring);
        fillCircle(graphics, cx, cy, radius - 9, 0xFF0D141C);
        // Horizontal and vertical spokes stop 13 pixels short of the edge so they end inside the
        // ring.
        graphics.fill(cx - radius + 13, cy - 3, cx + radius - 13, cy + 4, ring);
        graphics.fill(cx - 3, cy - radius + 13, cx + 4, cy + radius - 13, ring);

        // Steering of -1..1 turns the knob up to 110 degrees either side of straight up, since
        // -PI/2 points up when screen y grows downward.
        double angle = steer * Math.toRadians(110.0) - Math.PI / 2.0;
        int nx = cx + (int) Math.round(Math.cos(angle) * (radius - 18));
        int ny = cy + (int) Math.round(Math.sin(angle) * (radius - 18));
        fillCircle(graphics, nx, ny, 8, active ? 0xFFFFDD55 : 0xFF53677A);
        graphics.drawCenteredString(font, "STEERING", cx, cy + radius + 10, active ? 0xFF62D5FF : 0xFF53677A);
    }

    private void drawShipThrottle(GuiGraphics graphics, int x, int y, int w, int h, @Nullable FccGuiControlEntry throttle, double displayInput, float pulse) {
        // Input is clamped to -1..1 so the bar and handle cannot leave the track.
        double input = Math.max(-1.0, Math.min(1.0, displayInput));
        int top = y + 10;
        int bottom = y + h - 10;
        // The midpoint of the track is the zero-thrust line; forward fills upward from it and
        // reverse fills downward.
        int neutral = top + (bottom - top) / 2;
        graphics.fill(x, y, x + w, y + h, 0xFF121D27);
        border(graphics, x, y, w, h, 0x664A6278);
        graphics.fill(x + 12, top, x + w - 12, bottom, 0xFF071016);
        graphics.fill(x + 14, neutral - 1, x + w - 14, neutral + 1, 0xFF53677A);

        if (input > 0.0) {
            // For a track with top 10 and neutral 50, input 0.5 fills 20 pixels above neutral.
            int fill = (int) Math.round(input * (neutral - top));
            graphics.fill(x + 14, neutral - fill, x + w - 14, neutral, mixColor(0xFF6EE7A8, 0xFFFFDD55, pulse * 0.25F));
        } else if (input < 0.0) {
            int fill = (int) Math.round(-input * (bottom - neutral));
            graphics.fill(x + 14, neutral, x + w - 14, neutral + fill, mixColor(0xFFFF6B6B, 0xFFFFB454, pulse * 0.25F));
        }

        // With y 0 and h 100, input 1 gives 10 and input -1 gives 86; the clamp below limits these
        // to 12 and 82, keeping the 14 pixel handle inside the panel.
        int handleY = neutral - 7 - (int) Math.round(input * (neutral - top - 7));
        handleY = Math.max(y + 12, Math.min(y + h - 18, handleY));
        graphics.fill(x + 6, handleY, x + w - 6, handleY + 14, throttle == null ? 0xFF53677A : 0xFFFFDD55);
        border(graphics, x + 6, handleY, w - 12, 14, 0xFFE4EEF8);
        graphics.drawString(font, "FWD", x + w + 6, top, throttle == null ? 0xFF53677A : 0xFF6EE7A8, false);
        graphics.drawString(font, "0", x + w + 6, neutral - 4, 0xFF8CA1B4, false);
        graphics.drawString(font, "REV", x + w + 6, bottom - 8, throttle == null ? 0xFF53677A : 0xFFFF6B6B, false);
        graphics.drawCenteredString(font, "THRUST", x + w / 2, y + h + 10, throttle == null ? 0xFF53677A : 0xFF6EE7A8);
        if (throttle != null) {
            // The numeric value appears above the lever only when a throttle control exists.
            graphics.drawCenteredString(font, formatControlValue(throttle), x + w / 2, y - 14, 0xFFFFDD55);
        }
    }

    private void drawShipTrim(GuiGraphics graphics, int cx, int cy, int radius, @Nullable FccGuiControlEntry trim, float pulse) {
        double signed = controlSignedFraction(trim);
        fillCircle(graphics, cx, cy, radius, 0xFF121D27);
        fillCircle(graphics, cx, cy, radius - 4, trim == null ? 0xFF53677A : mixColor(0xFF6EE7A8, 0xFF62D5FF, pulse * 0.3F));
        fillCircle(graphics, cx, cy, radius - 11, 0xFF0D141C);
        // The needle sweeps up to 140 degrees either side of straight up for a signed fraction of
        // -1..1.
        double angle = signed * Math.toRadians(140.0) - Math.PI / 2.0;
        drawNeedleLine(graphics, cx, cy, cx + (int) Math.round(Math.cos(angle) * (radius - 15)), cy + (int) Math.round(Math.sin(angle) * (radius - 15)), trim == null ? 0xFF53677A : 0xFFFFDD55);
        fillCircle(graphics, cx, cy, 5, trim == null ? 0xFF53677A : 0xFFFFDD55);
        // With no trim entry the track shows 0 on a -1..1 range with neutral 0.
        renderValueTrack(graphics, cx - 72, cy + radius + 28, 144, 14, trim == null ? 0.0 : trim.value(), trim == null ? -1.0 : trim.inputMin(), trim == null ? 1.0 : trim.inputMax(), trim == null ? 0.0 : trim.neutralValue());
        graphics.drawCenteredString(font, "LEVITATION", cx, cy + radius + 10, trim == null ? 0xFF53677A : 0xFF6EE7A8);
    }

    private void drawAirshipTrimCompact(GuiGraphics graphics, int cx, int cy, int radius, @Nullable FccGuiControlEntry trim, double displayInput, float pulse) {
        // Unlike drawShipTrim, the needle follows the clamped display input rather than the entry,
        // and no value track is drawn.
        double signed = Math.max(-1.0, Math.min(1.0, displayInput));
        fillCircle(graphics, cx, cy, radius, 0xFF121D27);
        fillCircle(graphics, cx, cy, radius - 4, trim == null ? 0xFF53677A : mixColor(0xFF6EE7A8, 0xFF62D5FF, pulse * 0.3F));
        fillCircle(graphics, cx, cy, radius - 11, 0xFF0D141C);
        double angle = signed * Math.toRadians(140.0) - Math.PI / 2.0;
        drawNeedleLine(graphics, cx, cy, cx + (int) Math.round(Math.cos(angle) * (radius - 15)),
                cy + (int) Math.round(Math.sin(angle) * (radius - 15)), trim == null ? 0xFF53677A : 0xFFFFDD55);
        fillCircle(graphics, cx, cy, 5, trim == null ? 0xFF53677A : 0xFFFFDD55);
        graphics.drawCenteredString(font, "LEVITATION", cx, cy + radius + 10, trim == null ? 0xFF53677A : 0xFF6EE7A8);
    }

    private void drawShipButton(GuiGraphics graphics, int x, int y, int w, int h, String label, int color, int mouseX, int mouseY) {
        // Half-open bounds, so the pixel at x + w is outside.
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        graphics.fill(x, y, x + w, y + h, hovered ? 0xF0233342 : 0xF0182430);
        border(graphics, x, y, w, h, hovered ? color : 0x664A6278);
        graphics.fill(x, y, x + 4, y + h, color);
        // Text is vertically centred but never closer than 5 pixels to the top.
        graphics.drawCenteredString(font, label, x + w / 2, y + Math.max(5, (h - 8) / 2), hovered ? 0xFFE4EEF8 : 0xFF8CA1B4);
    }

    private void renderShipOverheadSwitches(GuiGraphics graphics, FccGuiSnapshot snapshot, int x, int y, int w, int mouseX, int mouseY, float pulse) {
        int swX = x + 14;
        int rowY = y + 28;
        int swPanelW = w - 28;
        // Height covers every switch row at 20 pixels, 2 pixel gaps between rows, then 18 for the
        // flip switch and 14 more; with 2 rows that is 40 + 2 + 32 = 74.
        int swPanelH = shipSwitchRows() * 20 + Math.max(0, shipSwitchRows() - 1) * 2 + 18 + 14;
        graphics.fill(swX - 4, rowY - 4, swX + swPanelW + 4, rowY + swPanelH, 0xFF101923);
        border(graphics, swX - 4, rowY - 4, swPanelW + 8, swPanelH + 4, 0x664A6278);
        // Enum order decides each switch position, and clickShipOverheadSwitch walks the same
        // order, so index i means the same switch in both.
        DiagramZone[] zones = DiagramZone.values();
        for (int i = 0; i < zones.length; i++) {
            DiagramZone zone = zones[i];
            drawOverheadSwitch(graphics, shipSwitchX(swX, i), shipSwitchY(rowY, i), zone,
                    findDiagramSwitchControl(snapshot, zone),
                    diagramZoneDeviceCount(snapshot, zone), mouseX, mouseY, pulse);
        }
        drawFlipPreventionSwitch(graphics, swX, shipSafetySwitchY(rowY), swPanelW, findFlipPreventionControl(snapshot), mouseX, mouseY, pulse);
    }

    // Switches are laid out 8 per row, 52 wide with a 2 pixel gap.
    private int shipSwitchX(int startX, int index) {
        // For index 9 this is column 1, so startX + 54.
        return startX + index % 8 * 54;
    }

    private int shipSwitchY(int startY, int index) {
        // Rows are 22 pixels apart (20 tall plus 2 gap); index 9 lands in row 1 at startY + 22.
        return startY + index / 8 * 22;
    }

    // The flip prevention switch sits below the last row of zone switches.
    private int shipSafetySwitchY(int startY) {
        // The -2 and +2 cancel, so this is startY plus 22 per row; with 2 rows it is startY + 44.
        return startY + shipSwitchRows() * 22 - 2 + 2;
    }

    private int shipSwitchRows() {
        // Ceiling division by 8, at least one row even with no zones; 10 zones give 2 rows.
        return Math.max(1, (DiagramZone.values().length + 8 - 1) / 8);
    }

    private void drawOverheadSwitch(GuiGraphics graphics, int x, int y, DiagramZone zone, @Nullable FccGuiControlEntry entry, int deviceCount, int mouseX, int mouseY, float pulse) {
        // A switch counts as on when its control is at least halfway through its range.
        boolean on = entry != null && controlFraction(entry) >= 0.5;
        boolean hovered = inside(mouseX, mouseY, x, y, 52, 20);
        // Grey without a control, the zone color when devices are assigned, otherwise only a
        // quarter of the way toward the zone color.
        int accent = entry == null ? 0xFF53677A : deviceCount > 0 ? zone.color : mixColor(0xFF53677A, zone.color, 0.25F);
        graphics.fill(x, y, x + 52, y + 20, hovered ? 0xF0233342 : on ? 0xF0202A36 : 0xF0182430);
        border(graphics, x, y, 52, 20, hovered ? accent : 0x664A6278);
        graphics.fill(x + 3, y + 3, x + 10, y + 17, on ? mixColor(accent, 0xFFFFDD55, pulse * 0.35F) : 0xFF071016);
        // The lever sits in the upper half of the slot when on and the lower half when off.
        graphics.fill(x + 5, on ? y + 4 : y + 12, x + 8, on ? y + 11 : y + 17, entry == null ? 0xFF53677A : 0xFFFFDD55);
        // Clipped to 34 pixels so the label stays clear of the device dot at the right edge.
        String label = font.plainSubstrByWidth(zone.shortLabel.toUpperCase(Locale.ROOT), 34);
        graphics.drawString(font, label, x + 14, y + 6, entry == null ? 0xFF53677A : 0xFFE4EEF8, false);
        if (deviceCount > 0) {
            // Green dot in the top-right corner marks a zone that has devices.
            graphics.fill(x + 52 - 7, y + 3, x + 52 - 3, y + 7, 0xFF6EE7A8);
        }
    }

    private void drawFlipPreventionSwitch(GuiGraphics graphics, int x, int y, int w, @Nullable FccGuiControlEntry entry, int mouseX, int mouseY, float pulse) {
        boolean armed = entry != null && controlFraction(entry) >= 0.5;
        boolean hovered = inside(mouseX, mouseY, x, y, w, 18);
        int accent = entry == null ? 0xFF53677A : armed ? mixColor(0xFFFF6B6B, 0xFFFFDD55, pulse * 0.35F) : 0xFFFFB454;
        graphics.fill(x, y, x + w, y + 18, hovered ? 0xF0233342 : armed ? 0xF02B1D24 : 0xF0182430);
        border(graphics, x, y, w, 18, hovered ? accent : 0x664A6278);
        graphics.fill(x + 3, y + 3, x + 15, y + 15, accent);
        graphics.drawCenteredString(font, "!", x + 9, y + 5, 0xFF071016);
        String label = armed ? "FLIP PREVENTION ARMED" : "FLIP PREVENTION";
        graphics.drawString(font, label, x + 22, y + 5, entry == null ? 0xFF53677A : 0xFFE4EEF8, false);
        // Right-aligned state text, 10 pixels in from the panel edge.
        String state = entry == null ? "MISSING" : armed ? "ON" : "OFF";
        graphics.drawString(font, state, x + w - font.width(state) - 10, y + 5, armed ? 0xFFFF6B6B : 0xFF8CA1B4, false);
    }

    private boolean clickShipOverheadSwitch(FccGuiSnapshot snapshot, double mouseX, double mouseY, int x, int y) {
        // These offsets must match renderShipOverheadSwitches, or clicks would land on different
        // switches than those drawn.
        int swX = x + 14;
        int rowY = y + 28;
        DiagramZone[] zones = DiagramZone.values();
        for (int i = 0; i < zones.length; i++) {
            if (inside(mouseX, mouseY, shipSwitchX(swX, i), shipSwitchY(rowY, i), 52, 20)) {
                FccGuiControlEntry entry = findDiagramSwitchControl(snapshot, zones[i]);
                if (entry == null) {
                    // The first switch under the cursor consumes the click even when it has no
                    // control.
                    notice = "Assign a device to build cockpit switches";
                } else {
                    // The control is selected before the toggle is sent.
                    selectControlAndFirstRoute(snapshot, entry);
                    sendToggleShipSwitch(entry);
                    notice = trimLabel(zones[i].shortLabel, 16) + " switch toggled";
                }
                return true;
            }
        }
        if (inside(mouseX, mouseY, swX, shipSafetySwitchY(rowY), 494, 18)) {
            FccGuiControlEntry entry = findFlipPreventionControl(snapshot);
            if (entry == null) {
                notice = "Refresh Cockpit to build Flip Prevention";
            } else {
                selectControlAndFirstRoute(snapshot, entry);
                sendToggleShipSwitch(entry);
                // The entry holds the pre-toggle value, so an armed switch (at least 0.5) is
                // reported as turning off.
                notice = "Flip Prevention " + (controlFraction(entry) >= 0.5 ? "off" : "armed");
            }
            return true;
        }
        return false;
    }

    private void fillCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        int radiusSq = radius * radius;
        for (int py = -radius; py <= radius; py++) {
            // Each row spans floor(sqrt(r² - py²)) pixels each side; for radius 5 and py 3 that is
            // 4, and the +1 on the right edge makes the span cx-4..cx+4 inclusive.
            int half = (int) Math.sqrt(Math.max(0, radiusSq - py * py));
            graphics.fill(cx - half, cy + py, cx + half + 1, cy + py + 1, color);
        }
    }

    private void drawNeedleLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        // One step per pixel along the longer axis, so the line has no gaps.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        // Identical endpoints draw a single pixel and avoid dividing by zero.
        if (steps <= 0) {
            graphics.fill(x0, y0, x0 + 1, y0 + 1, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            // Integer division truncates each interpolated point, and 2x2 fills give the needle
            // some thickness.
            int x = x0 + (x1 - x0) * i / steps;
            int y = y0 + (y1 - y0) * i / steps;
            graphics.fill(x, y, x + 2, y + 2, color);
        }
    }

}
