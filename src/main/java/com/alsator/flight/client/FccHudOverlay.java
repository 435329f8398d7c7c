/*
 * Draws a fixed-size flight panel in the bottom-left corner for the one controller pinned on the
 * client, and only while a world is loaded and no screen is open. Telemetry and the optional GUI
 * snapshot both come from FccClientState. The telemetry is required, while a missing snapshot only
 * turns the status chips to N/A and the sensor LEDs off. Layout is a set of hard-coded offsets
 * from the panel's top-left corner. The compass, telemetry strip, LEDs and RPM bars are delegated
 * to FccHud, sharing one theme.
 */
package com.alsator.flight.client;

import com.alsator.flight.FlightMode;
import com.alsator.flight.SensorRequirement;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import com.alsator.flight.network.FccTelemetryPacket;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class FccHudOverlay {

    private static final int HUD_MARGIN = 8;
    private static final int HUD_W = 214;
    private static final int HUD_H = 150;

    private FccHudOverlay() {
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.screen != null) {
            return;
        }

        FccTelemetryPacket telemetry = FccClientState.pinnedTelemetry();
        if (telemetry == null) {
            return;
        }

        // The telemetry carries its controller position as a packed long. Rendering stops unless
        // that exact position is still the pinned one.
        BlockPos pinned = BlockPos.of(telemetry.controllerPosLong());
        if (!FccClientState.isHudPinned(pinned)) {
            return;
        }

        // May be null. Every snapshot use below checks for this and falls back to N/A or to LEDs
        // off.
        FccGuiSnapshot snapshot = FccClientState.snapshotForPinned(telemetry.containerId());
        int x = HUD_MARGIN;
        // Anchors the panel's bottom edge HUD_MARGIN above the screen bottom. For example, a
        // scaled height of 240 gives y = 240 - 150 - 8 = 82.
        int y = mc.getWindow().getGuiScaledHeight() - HUD_H - HUD_MARGIN;
        g.fill(x, y, x + HUD_W, y + HUD_H, 0xE6101620);
        g.fill(x + 1, y + 1, x + HUD_W - 1, y + 18, 0xF0202A36);
        g.drawString(mc.font, "FCC PIN HUD", x + 8, y + 6, 0xFF6EE7A8, false);
        g.drawString(mc.font, FccHud.formatPos(pinned.getX(), pinned.getY(), pinned.getZ()), x + HUD_W - 94, y + 6, 0xFF8CA1B4, false);

        // Full 3D velocity magnitude, so vertical motion counts too. For example, a velocity of
        // (3, 0, 4) gives a speed of 5.
        double speed = Math.sqrt(telemetry.velX() * telemetry.velX()
            + telemetry.velY() * telemetry.velY()
            + telemetry.velZ() * telemetry.velZ());

        var theme = FccHud.Theme.NAVY;

        if (snapshot != null) {
            // MODE only tells OFF apart from everything else, so every non-OFF flight mode reads
            // STBY. SENS shows the available sensor count over the total number of
            // SensorRequirement constants.
            drawStatusChip(g, mc.font, x + 8, y + 22, 46, "MODE", snapshot.mode() == FlightMode.OFF ? "OFF" : "STBY", theme);
            drawStatusChip(g, mc.font, x + 58, y + 22, 46, "AUTO", isControlActive(snapshot, "Auto Drive Switch") ? "ON" : "OFF", theme);
            drawStatusChip(g, mc.font, x + 108, y + 22, 44, "INV", isControlActive(snapshot, "Steering Invert Switch") ? "ON" : "OFF", theme);
            drawStatusChip(g, mc.font, x + 156, y + 22, 50, "SENS", Integer.toString(snapshot.availableSensors().size()) + "/" + SensorRequirement.values().length, theme);
        } else {
            drawStatusChip(g, mc.font, x + 8, y + 22, 46, "MODE", "N/A", theme);
            drawStatusChip(g, mc.font, x + 58, y + 22, 46, "AUTO", "N/A", theme);
            drawStatusChip(g, mc.font, x + 108, y + 22, 44, "INV", "N/A", theme);
            drawStatusChip(g, mc.font, x + 156, y + 22, 50, "SENS", "N/A", theme);
        }

        FccHud.drawCompass(g, mc.font, x + 8, y + 42, 198, 16, telemetry.headingDeg(), theme);
        FccHud.drawTelemetryStrip(g, mc.font, x + 8, y + 60, telemetry.altitude(), telemetry.climbRate(), telemetry.headingDeg(), speed, theme);
        double distanceTravelled = FccClientState.distanceTravelledMeters(telemetry.containerId());
        // A NaN or infinite target distance is shown as N/A rather than formatted.
        String targetDist = Float.isFinite(telemetry.autoTargetDistance())
            ? String.format(Locale.ROOT, "%.1f m", telemetry.autoTargetDistance())
            : "N/A";

        g.drawString(mc.font, "TRIP", x + 118, y + 60, theme.textDim(), false);
        g.drawString(mc.font, String.format(Locale.ROOT, "%.1f m", distanceTravelled), x + 146, y + 60, theme.text(), false);
        g.drawString(mc.font, "TARGET", x + 118, y + 71, theme.textDim(), false);
        g.drawString(mc.font, targetDist, x + 156, y + 71, theme.text(), false);

        // With no snapshot, all four sensor LEDs are drawn as unavailable.
        boolean gimbal = snapshot != null && snapshot.availableSensors().contains(SensorRequirement.GIMBAL);
        boolean altitude = snapshot != null && snapshot.availableSensors().contains(SensorRequirement.ALTITUDE);
        boolean velocity = snapshot != null && snapshot.availableSensors().contains(SensorRequirement.VELOCITY);
        boolean navTable = snapshot != null && snapshot.availableSensors().contains(SensorRequirement.NAV_TABLE);
        FccHud.drawSensorLeds(g, mc.font, x + 8, y + 108, gimbal, altitude, velocity, navTable, theme);
        
        // Clamps the propeller count into 1..3 for the RPM bars. A count of 0 shows 1 bar and a
        // count of 5 shows 3.
        int displayMax = Math.min(3, Math.max(1, telemetry.propBoundCount()));
        FccHud.drawRpmBars(g, mc.font, x + 8, y + 120, 198, 24, telemetry.commandedRpm(), telemetry.actualRpm(), displayMax, theme);
    }

    /**
     * Draws a 14-pixel-tall box with a one-pixel theme-coloured frame on all four sides. The small
     * label sits on top and the value below it.
     */
    private static void drawStatusChip(GuiGraphics g, Font font, int x, int y, int width, String label, String value, FccHud.Theme theme) {
        g.fill(x, y, x + width, y + 14, 0xFF0E2A4D);
        g.fill(x, y, x + width, y + 1, theme.frame());
        g.fill(x, y + 13, x + width, y + 14, theme.frame());
        g.fill(x, y, x + 1, y + 14, theme.frame());
        g.fill(x + width - 1, y, x + width, y + 14, theme.frame());
        g.drawString(font, label, x + 4, y + 2, theme.textDim(), false);
        g.drawString(font, value, x + 4, y + 8, theme.text(), false);
    }

    /**
     * The first entry whose label matches case-insensitively decides the result, and null entries
     * or labels are skipped. The control counts as on when its value is at least the midpoint of
     * its input range. For example, with a range of 0..15 the threshold is 7.5, so 8 is on and 7
     * is off. No match returns false.
     */
    private static boolean isControlActive(FccGuiSnapshot snapshot, String label) {
        for (FccGuiControlEntry entry : snapshot.controlEntries()) {
            if (entry == null || entry.label() == null) {
                continue;
            }
            if (entry.label().equalsIgnoreCase(label)) {
                return entry.value() >= (entry.inputMin() + (entry.inputMax() - entry.inputMin()) * 0.5);
            }
        }
        return false;
    }
}
