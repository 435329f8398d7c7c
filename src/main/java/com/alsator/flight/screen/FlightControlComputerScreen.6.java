/*
 * Draws the panels of the flight control computer screen from an FccGuiSnapshot: a wheel-zone
 * board over a vehicle outline, a hull diagram board with device zones, a bomb action panel, and a
 * scrolling device list. Each board paints its background, grid and body shape first, then for
 * every zone a tinted fill, outline, label, count badge and activity overlay, and finally
 * registers a tooltip hotspot over the zone's rectangle. The three selection indices are only read
 * here; they decide which zone or row gets the highlight and where the device list scrolls. A sine
 * pulse taken from the wall clock drives every animated alpha, so frames need no stored animation
 * state.
 */
package com.alsator.flight.screen;
import com.alsator.flight.FlightMode;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.flight.network.FccGuiControlEntry;
import com.alsator.flight.network.FccGuiDeviceEntry;
import com.alsator.flight.network.FccGuiRouteEntry;
import com.alsator.flight.network.FccGuiSnapshot;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class FlightControlComputerScreen extends AbstractContainerScreen<FlightControlComputerMenu> {

    /**
     * Position in the device entry list; it marks the highlighted row and is passed to
     * visibleStartIndex to pick the scroll window.
     */
    private int selectedDeviceIndex;
    /**
     * Compared with the ordinal position in DiagramZone.values(), so reordering that enum changes
     * which zone shows as selected.
     */
    private int selectedDiagramZoneIndex;
    /**
     * Compared with the ordinal position in OtomobilZone.values(); the same position also indexes
     * the preview's wheel list.
     */
    private int selectedOtomobilZoneIndex;

    /**
     * Only wheels() is read in this code, and it is matched to zones by position in OtomobilZone
     * order, not by each entry's zone field.
     */
    private record VehiclePreview(List<VehicleWheelPreview> wheels, String resolvedModeLabel, boolean runtimeResolved) {
    }

    private record VehicleWheelPreview(OtomobilZone zone, int rpm, boolean invert, int deviceCount, int steerSignal) {
    }

    /**
     * The vehicle body is placed at fixed offsets from x and y, so it does not scale with
     * panelWidth or panelHeight; only the grid and the armed chip follow the panel size.
     */
    private void renderOtomobilBoard(GuiGraphics graphics, FccGuiSnapshot snapshot, int x, int y, int panelWidth, int panelHeight, int mouseX, int mouseY) {
        // Pulse in [0, 1] with a 2.2 second period.
        float pulse = (float) (0.5D + 0.5D * Math.sin((double) (System.currentTimeMillis() % 2200L) / 2200.0D * Math.PI * 2.0D));
        graphics.fill(x, y, x + panelWidth, y + panelHeight, 0xFF0D141C);
        border(graphics, x, y, panelWidth, panelHeight, 0x664A6278);

        // Grid lines sit every 24 px, starting 16 px in and inset 8 px from the panel edges; with
        // panelWidth 320 the vertical lines land at x+16, x+40 … x+304, which makes 13 lines.
        for (int gridX = x + 16; gridX < x + panelWidth; gridX += 24) {
            graphics.fill(gridX, y + 8, gridX + 1, y + panelHeight - 8, 0x221C3342);
        }
        for (int gridY = y + 16; gridY < y + panelHeight; gridY += 24) {
            graphics.fill(x + 8, gridY, x + panelWidth - 8, gridY + 1, 0x221C3342);
        }

        int carX = x + 88;
        int carY = y + 28;
        int carWidth = 146;
        int carHeight = 216;
        graphics.fill(carX, carY, carX + carWidth, carY + carHeight, 0xFF1A2632);
        border(graphics, carX, carY, carWidth, carHeight, 0xFF31495E);
        graphics.fill(carX + 18, carY + 20, carX + carWidth - 18, carY + 62, 0xFF203242);
        graphics.fill(carX + 24, carY + 74, carX + carWidth - 24, carY + 194, 0xFF17222E);
        // The strip's alpha moves between 60 and 140 as pulse goes from 0 to 1.
        graphics.fill(carX + 10, carY + carHeight - 14, carX + carWidth - 10, carY + carHeight - 10, withAlpha(0xFFFFDD55, 60 + (int) (pulse * 80.0F)));

        // Any mode other than OFF counts as live, which switches tooltip wording from Preview/No
        // command to Live/Idle and is passed to the chip and activity overlay.
        boolean runtimeLive = snapshot.mode() != FlightMode.OFF;
        renderBoardArmedChip(graphics, x + panelWidth - 46, y + 6, runtimeLive, pulse);

        VehiclePreview wheels = vehiclePreview(snapshot);
        for (int index = 0; index < OtomobilZone.values().length; index++) {
            OtomobilZone zone = OtomobilZone.values()[index];
            boolean selected = index == selectedOtomobilZoneIndex;
            boolean hovered = inside(mouseX, mouseY, x + zone.x, y + zone.y, zone.width, zone.height);
            // A zone whose position has no wheel entry reads as rpm 0, so it shows Idle or No
            // command instead of failing.
            int rpm = index < wheels.wheels().size() ? wheels.wheels().get(index).rpm() : 0;
            // Maps rpm onto [-1, 1] with 256 as full scale: 128 gives 0.5, 300 clamps to 1.0 and
            // -512 clamps to -1.0.
            float signedRpm = Math.max(-1.0F, Math.min(1.0F, rpm / 256.0F));
            // The zone is drawn before the activity overlay so the overlay paints on top of it.
            renderOtomobilZone(graphics, snapshot, zone, x + zone.x, y + zone.y, selected, hovered, pulse);
            renderZoneActivity(graphics, x + zone.x, y + zone.y, zone.width, zone.height, signedRpm, runtimeLive, pulse);

            int assignedCount = otomobilZoneDeviceCount(snapshot, zone);
            // %+d always prints a sign, so rpm 64 while live gives "Live +64 RPM" in green, -64
            // gives yellow, and any preview value stays gray.
            MutableComponent state = rpm == 0
                    ? Component.literal(runtimeLive ? "Idle" : "No command").withStyle(ChatFormatting.DARK_GRAY)
                    : Component.literal(String.format(Locale.ROOT, "%s %+d RPM", runtimeLive ? "Live" : "Preview", rpm))
                    .withStyle(runtimeLive ? rpm >= 0 ? ChatFormatting.GREEN : ChatFormatting.YELLOW : ChatFormatting.GRAY);
            addTooltipHotspot(
                    x + zone.x,
                    y + zone.y,
                    zone.width,
                    zone.height,
                    Component.literal(zone.label).withStyle(ChatFormatting.WHITE),
                    Component.literal(assignedCount == 0 ? "No wheel device assigned" : assignedCount + (assignedCount == 1 ? " device assigned" : " devices assigned")).withStyle(assignedCount == 0 ? ChatFormatting.GRAY : ChatFormatting.GREEN),
                    state,
                    Component.literal("Select a wheel device, then click to assign it here.").withStyle(ChatFormatting.DARK_GRAY)
            );
        }
    }

    private void renderOtomobilZone(GuiGraphics graphics, FccGuiSnapshot snapshot, OtomobilZone zone, int screenX, int screenY, boolean selected, boolean hovered, float pulse) {
        int assignedCount = otomobilZoneDeviceCount(snapshot, zone);
        // forward is true only for an existing route that is not inverted; a missing route and an
        // inverted route both draw the dark badge, and only the border and text colour tell them
        // apart.
        FccGuiRouteEntry routePreview = otomobilZoneThrottleRoute(snapshot, zone);
        boolean forward = routePreview != null && !routePreview.invert();
        // Alpha goes by priority: selected 140, then hovered 112, then zones with devices 82, and
        // empty zones 54.
        int alpha = selected ? 140 : hovered ? 112 : assignedCount > 0 ? 82 : 54;
        graphics.fill(screenX, screenY, screenX + zone.width, screenY + zone.height, withAlpha(zone.color, alpha));
        border(graphics, screenX, screenY, zone.width, zone.height, selected ? 0xFFFFDD55 : hovered ? 0xFFE4EEF8 : withAlpha(zone.color, 190));
        if (selected) {
            // A second outline 2 px outside the zone pulses between alpha 160 and 230 to mark the
            // selection.
            border(graphics, screenX - 2, screenY - 2, zone.width + 4, zone.height + 4, withAlpha(0xFFFFDD55, 160 + (int) (pulse * 70.0F)));
        }
        // Both colour branches are the same, so the label colour does not depend on selection; the
        // text is cut to the zone width minus 8 px.
        graphics.drawCenteredString(font, font.plainSubstrByWidth(zone.shortLabel, zone.width - 8), screenX + zone.width / 2, screenY + 6, selected ? 0xFFE4EEF8 : 0xFFE4EEF8);

        if (assignedCount > 0) {
            String badge = String.valueOf(assignedCount);
            // The badge is at least 12 px wide and otherwise the text width plus 6, and it is
            // right-aligned 3 px from the zone's edge.
            int badgeWidth = Math.max(12, font.width(badge) + 6);
            graphics.fill(screenX + zone.width - badgeWidth - 3, screenY + zone.height - 10, screenX + zone.width - 3, screenY + zone.height - 2, 0xCC0D141C);
            graphics.drawCenteredString(font, badge, screenX + zone.width - badgeWidth / 2 - 3, screenY + zone.height - 10, 0xFF6EE7A8);
        }

        // The DIR badge is 22 by 8 px, 5 px in from the left and 11 px up from the bottom, and
        // shows three states: no route (dim), forward (amber) and not forward (gray).
        int wheelBadgeX = screenX + 5;
        int wheelBadgeY = screenY + zone.height - 11;
        graphics.fill(wheelBadgeX, wheelBadgeY, wheelBadgeX + 22, wheelBadgeY + 8, forward ? 0xDD402018 : 0xCC0D141C);
        border(graphics, wheelBadgeX, wheelBadgeY, 22, 8, routePreview == null ? 0x664A6278 : forward ? 0xFFFFB454 : 0xFF53677A);
        graphics.drawString(font, "DIR", wheelBadgeX + 4, wheelBadgeY - 1, routePreview == null ? 0xFF53677A : forward ? 0xFFFFB454 : 0xFF8CA1B4, false);
    }

    /**
     * Darkens the whole area, then draws an amber-bordered box 44 px tall centred vertically and
     * inset 14 px on each side, with the label cut to width minus 48 px.
     */
    private void renderDiagramLockOverlay(GuiGraphics graphics, int x, int y, int width, int height, String label) {
        graphics.fill(x, y, x + width, y + height, 0xAA070A0F);
        graphics.fill(x + 14, y + height / 2 - 22, x + width - 14, y + height / 2 + 22, 0xDD141D27);
        border(graphics, x + 14, y + height / 2 - 22, width - 28, 44, 0xFFFFB454);
        graphics.drawCenteredString(font, font.plainSubstrByWidth(label, width - 48), x + width / 2, y + height / 2 - 5, 0xFFFFB454);
    }

    /**
     * Same layering as the wheel board, but the zones come from DiagramZone and their activity
     * comes as a signed fraction instead of an RPM.
     */
    private void renderDiagramBoard(GuiGraphics graphics, FccGuiSnapshot snapshot, int x, int y, int panelWidth, int panelHeight, int mouseX, int mouseY) {
        // Pulse in [0, 1] with a 2.2 second period.
        float pulse = (float) (0.5D + 0.5D * Math.sin((double) (System.currentTimeMillis() % 2200L) / 2200.0D * Math.PI * 2.0D));
        graphics.fill(x, y, x + panelWidth, y + panelHeight, 0xFF0D141C);
        border(graphics, x, y, panelWidth, panelHeight, 0x664A6278);

        for (int gridX = x + 16; gridX < x + panelWidth; gridX += 24) {
            graphics.fill(gridX, y + 8, gridX + 1, y + panelHeight - 8, 0x221C3342);
        }
        for (int gridY = y + 16; gridY < y + panelHeight; gridY += 24) {
            graphics.fill(x + 8, gridY, x + panelWidth - 8, gridY + 1, 0x221C3342);
        }

        // The hull goes down before the chip and zones so they draw over it.
        renderDiagramHull(graphics, x, y, panelWidth, pulse);
        boolean runtimeLive = snapshot.mode() != FlightMode.OFF;
        renderBoardArmedChip(graphics, x + panelWidth - 46, y + 6, runtimeLive, pulse);
        for (int index = 0; index < DiagramZone.values().length; index++) {
            DiagramZone zone = DiagramZone.values()[index];
            boolean selected = index == selectedDiagramZoneIndex;
            boolean hovered = inside(mouseX, mouseY, x + zone.x, y + zone.y, zone.width, zone.height);
            float activity = diagramZoneSignedActivity(snapshot, zone);
            renderDiagramZone(graphics, snapshot, zone, x + zone.x, y + zone.y, selected, hovered, pulse);
            renderZoneActivity(graphics, x + zone.x, y + zone.y, zone.width, zone.height, activity, runtimeLive, pulse);
            int assignedCount = diagramZoneDeviceCount(snapshot, zone);
            // Activity below 0.02 in magnitude counts as idle; 0.5 while live prints "Live command
            // +50%" in green, and 0.015 prints Idle.
            MutableComponent state = Math.abs(activity) < 0.02F
                    ? Component.literal(runtimeLive ? "Idle" : "No command").withStyle(ChatFormatting.DARK_GRAY)
                    : Component.literal(String.format(Locale.ROOT, "%s command %+.0f%%", runtimeLive ? "Live" : "Preview", activity * 100.0F))
                    .withStyle(runtimeLive ? activity >= 0.0F ? ChatFormatting.GREEN : ChatFormatting.YELLOW : ChatFormatting.GRAY);
            addTooltipHotspot(
                    x + zone.x,
                    y + zone.y,
                    zone.width,
                    zone.height,
                    Component.literal(zone.label).withStyle(ChatFormatting.WHITE),
                    Component.literal(assignedCount == 0 ? "No devices assigned" : assignedCount + (assignedCount == 1 ? " device assigned" : " devices assigned")).withStyle(assignedCount == 0 ? ChatFormatting.GRAY : ChatFormatting.GREEN),
                    state,
                    Component.literal("Select a device, then click to assign it here.").withStyle(ChatFormatting.DARK_GRAY)
            );
        }
    }

    /**
     * Fills are centred on the panel's midline: a nose taper, a body block, two wing bands and a
     * tail taper, plus a spine, tick marks and pulsing markers.
     */
    private void renderDiagramHull(GuiGraphics graphics, int x, int y, int panelWidth, float pulse) {
        int centerX = x + panelWidth / 2;
        int fill = 0xFF1A2632;
        int outline = 0xFF31495E;
        for (int topRow = 0; topRow < 46; topRow++) {
            // Integer division widens the nose from halfWidth 10 at row 0 to 10 + 45*42/45 = 52 at
            // row 45, ending at y+67 right above the 108 px body that starts at y+68.
            int halfWidth = 10 + topRow * 42 / 45;
            graphics.fill(centerX - halfWidth, y + 22 + topRow, centerX + halfWidth, y + 23 + topRow, fill);
        }
        graphics.fill(centerX - 54, y + 68, centerX + 54, y + 214, fill);
        graphics.fill(centerX - 132, y + 94, centerX + 132, y + 144, 0xFF17222E);
        graphics.fill(centerX - 98, y + 154, centerX + 98, y + 180, 0xFF17222E);
        for (int bottomRow = 0; bottomRow < 34; bottomRow++) {
            // The tail narrows from halfWidth 52 at y+214, matching the body, to 52 - 33*30/33 =
            // 22 at its last row, y+247.
            int halfWidth = 52 - bottomRow * 30 / 33;
            graphics.fill(centerX - halfWidth, y + 214 + bottomRow, centerX + halfWidth, y + 215 + bottomRow, fill);
        }
        border(graphics, centerX - 54, y + 68, 108, 146, outline);
        border(graphics, centerX - 132, y + 94, 264, 50, 0x6631495E);
        border(graphics, centerX - 98, y + 154, 196, 26, 0x6631495E);
        graphics.fill(centerX - 2, y + 30, centerX + 2, y + 244, 0x5539C8FF);
        graphics.fill(centerX - 34, y + 231, centerX + 34, y + 236, withAlpha(0xFFFFDD55, 70 + (int) (pulse * 70.0F)));
        // The left marker is cyan and the right one amber; both pulse between alpha 50 and 120.
        graphics.fill(centerX - 118, y + 132, centerX - 102, y + 137, withAlpha(0xFF62D5FF, 50 + (int) (pulse * 70.0F)));
        graphics.fill(centerX + 102, y + 132, centerX + 118, y + 137, withAlpha(0xFFFFB454, 50 + (int) (pulse * 70.0F)));
        for (int tick = 0; tick < 7; tick++) {
            // Seven ticks 12 px apart span centerX-36 to centerX+36, repeated near the top (y+78)
            // and bottom (y+205) of the body.
            int tickX = centerX - 36 + tick * 12;
            graphics.fill(tickX, y + 78, tickX + 3, y + 81, 0xFF53677A);
            graphics.fill(tickX, y + 205, tickX + 3, y + 208, 0xFF53677A);
        }
    }

    private void renderDiagramZone(GuiGraphics graphics, FccGuiSnapshot snapshot, DiagramZone zone, int screenX, int screenY, boolean selected, boolean hovered, float pulse) {
        String assignmentNumbers = diagramZoneDeviceNumberLabel(snapshot, zone);
        int assignedCount = diagramZoneDeviceCount(snapshot, zone);
        int alpha = selected ? 140 : hovered ? 112 : assignedCount > 0 ? 82 : 54;
        graphics.fill(screenX, screenY, screenX + zone.width, screenY + zone.height, withAlpha(zone.color, alpha));

        int outline = selected ? 0xFFFFDD55 : hovered ? 0xFFE4EEF8 : withAlpha(zone.color, 190);
        border(graphics, screenX, screenY, zone.width, zone.height, outline);
        if (selected) {
            border(graphics, screenX - 2, screenY - 2, zone.width + 4, zone.height + 4, withAlpha(0xFFFFDD55, 160 + (int) (pulse * 70.0F)));
        }
        graphics.drawCenteredString(font, font.plainSubstrByWidth(zone.shortLabel, zone.width - 8), screenX + zone.width / 2, screenY + 6, selected ? 0xFFE4EEF8 : 0xFFE4EEF8);
        if (assignedCount > 0) {
            // The badge shows the device number label when there is one and falls back to the
            // count, cut to the zone width minus 10 px.
            String badge = assignmentNumbers.isEmpty() ? String.valueOf(assignedCount) : assignmentNumbers;
            badge = font.plainSubstrByWidth(badge, zone.width - 10);
            int badgeWidth = Math.max(12, font.width(badge) + 6);
            graphics.fill(screenX + zone.width - badgeWidth - 3, screenY + zone.height - 10, screenX + zone.width - 3, screenY + zone.height - 2, 0xCC0D141C);
            graphics.drawCenteredString(font, badge, screenX + zone.width - badgeWidth / 2 - 3, screenY + zone.height - 10, 0xFF6EE7A8);
        }
    }

    private void renderDiagramActionButtons(GuiGraphics graphics, FccGuiSnapshot snapshot, int x, int y, int mouseX, int mouseY) {
        // The panel is drawn 10 px above the given y at a fixed width of 118.
        renderBombActionPanel(graphics, snapshot, x, y - 10, 118, mouseX, mouseY);
    }

    private void renderBombActionPanel(GuiGraphics graphics, FccGuiSnapshot snapshot, int x, int y, int width, int mouseX, int mouseY) {
        FccGuiControlEntry bay = findBayOpenControl(snapshot);
        FccGuiControlEntry safety = findBombSafetyControl(snapshot);
        FccGuiControlEntry drop = findBombDropControl(snapshot);
        boolean bayLinked = hasRoutesForControl(snapshot, bay);
        // When no bay control has routes, the bay is treated as open, so the bay never blocks
        // release and its button row is left out.
        boolean bayOpen = !bayLinked || controlFraction(bay) >= 0.5D;
        boolean safetyOn = controlFraction(safety) >= 0.5D;
        boolean dropLinked = hasRoutesForControl(snapshot, drop);
        // Release needs all three: a drop control with routes, the safety at or above 0.5, and an
        // open or unlinked bay.
        boolean releaseAllowed = dropLinked && safetyOn && bayOpen;
        // 62 px leaves room for the 24 px bay row above the 24 px safety/drop row; without it 42
        // px is enough.
        int panelHeight = bayLinked ? 62 : 42;

        graphics.fill(x, y, x + width, y + panelHeight, 0xF0101218);
        border(graphics, x, y, width, panelHeight, releaseAllowed ? withAlpha(0xFFFF6B6B, 190) : 0x664A6278);
        // The top strip is red when the safety is armed (at or above 0.5) and amber when it is
        // safe.
        graphics.fill(x + 3, y + 3, x + width - 3, y + 5, safetyOn ? 0xFFFF6B6B : 0xFFFFB454);

        int contentY = y + 8;
        if (bayLinked) {
            drawBayDoorButton(graphics, x + 6, contentY, width - 12, 18, bayOpen, bay != null, mouseX, mouseY);
            contentY += 24;
        }

        // The safety cap is a third of the width, clamped to 36 to 44 px; at width 118 it is 39,
        // so the drop button gets 118 - 39 - 16 = 63 px starting at x+49, leaving 6 px margins and
        // a 4 px gap.
        int safetyWidth = Math.min(44, Math.max(36, width / 3));
        int dropWidth = width - safetyWidth - 16;
        drawBombSafetyCap(graphics, x + 6, contentY, safetyWidth, 24, safetyOn, safety != null, mouseX, mouseY);
        drawBombDropButton(graphics, x + safetyWidth + 10, contentY, dropWidth, 24, releaseAllowed, dropLinked, controlFraction(drop) >= 0.5D, mouseX, mouseY);
        // A red wash over the drop button shows it is blocked; it is heavier (alpha 96) when the
        // safety is still on and lighter (42) when the safety is armed but another condition is
        // missing.
        if (!releaseAllowed) {
            int safetyBlockerX = x + safetyWidth + 10;
            graphics.fill(safetyBlockerX + 2, contentY + 3, safetyBlockerX + dropWidth - 2, contentY + 21, withAlpha(0xFFFF6B6B, safetyOn ? 42 : 96));
            graphics.fill(safetyBlockerX + 8, contentY + 4, safetyBlockerX + dropWidth - 8, contentY + 7, withAlpha(0xFFFFB454, 130));
        }
    }

    private void drawBayDoorButton(GuiGraphics graphics, int x, int y, int width, int height, boolean open, boolean linked, int mouseX, int mouseY) {
        // Hover is only shown for a linked bay, so an unlinked button never looks clickable.
        boolean hovered = linked && inside(mouseX, mouseY, x, y, width, height);
        int accent = linked ? open ? 0xFF6EE7A8 : 0xFF62D5FF : 0xFF53677A;
        graphics.fill(x, y, x + width, y + height, hovered ? 0xF0233342 : 0xF013202B);
        border(graphics, x, y, width, height, hovered ? accent : withAlpha(accent, 120));
        // The two door slats at each end light green only when the bay is open.
        graphics.fill(x + 4, y + 4, x + 12, y + height - 4, open ? 0xFF6EE7A8 : 0xFF0A1520);
        graphics.fill(x + width - 14, y + 4, x + width - 6, y + height - 4, open ? 0xFF6EE7A8 : 0xFF0A1520);
        graphics.drawCenteredString(font, linked ? open ? "BAY OPEN" : "OPEN BAY" : "NO BAY LINK", x + width / 2, y + 5, linked ? 0xFFE4EEF8 : 0xFF53677A);
    }

    private void drawBombSafetyCap(GuiGraphics graphics, int x, int y, int width, int height, boolean enabled, boolean controlLinked, int mouseX, int mouseY) {
        // enabled means armed: the cap is drawn lifted with "ARM", while disabled draws a full
        // cover with "SAFE".
        boolean hovered = controlLinked && inside(mouseX, mouseY, x, y, width, height);
        int accent = controlLinked ? enabled ? 0xFFFF6B6B : 0xFFFFB454 : 0xFF53677A;
        graphics.fill(x, y, x + width, y + height, 0xFF190D0D);
        border(graphics, x, y, width, height, hovered ? accent : withAlpha(accent, 150));
        if (enabled) {
            graphics.fill(x + 4, y + 3, x + width - 4, y + 8, 0xFFFF6B6B);
            graphics.fill(x + 8, y + 10, x + width - 8, y + 13, withAlpha(0xFFFF6B6B, 90));
            graphics.drawCenteredString(font, "ARM", x + width / 2, y + 15, 0xFFFF6B6B);
        } else {
            graphics.fill(x + 4, y + 4, x + width - 4, y + height - 4, withAlpha(0xFFFF6B6B, 180));
            graphics.fill(x + 7, y + 7, x + width - 7, y + 10, 0xFFFFB454);
            graphics.drawCenteredString(font, "SAFE", x + width / 2, y + 15, 0xFFE4EEF8);
        }
    }

    private void drawBombDropButton(GuiGraphics graphics, int x, int y, int width, int height, boolean enabled, boolean controlLinked, boolean dropActive, int mouseX, int mouseY) {
        // Hover only shows when release is allowed, so a blocked drop button keeps its plain
        // outline.
        boolean hovered = enabled && inside(mouseX, mouseY, x, y, width, height);
        int outline = !controlLinked ? 0xFF53677A : enabled ? 0xFFFF6B6B : 0x664A6278;
        graphics.fill(x, y, x + width, y + height, enabled ? 0xFF2A0D12 : 0xFF15191F);
        border(graphics, x, y, width, height, hovered ? 0xFFFFDD55 : outline);
        int ledX = x + 14;
        int ledY = y + height / 2;
        // The outer LED ring is yellow while the drop control is active, red when release is
        // allowed, and gray otherwise or when unlinked; the inner dot is red only when allowed.
        fillCircle(graphics, ledX, ledY, 7, controlLinked ? dropActive ? 0xFFFFDD55 : enabled ? 0xFFFF6B6B : 0xFF53677A : 0xFF53677A);
        fillCircle(graphics, ledX, ledY, 4, enabled ? 0xFFFF2020 : 0xFF2B333C);
        // Label priority: an unlinked control always reads "NO DROP", then "RELEASE" while active,
        // then "DROP".
        String label = !controlLinked ? "NO DROP" : dropActive ? "RELEASE" : "DROP";
        graphics.drawString(font, label, x + 28, y + 8, enabled ? 0xFFE4EEF8 : 0xFF53677A, false);
    }

    /**
     * Rows are 26 px tall on a 30 px pitch; an empty list draws only the empty-state message and
     * returns before any indexing.
     */
    private void renderDiagramDeviceRows(GuiGraphics graphics, List<FccGuiDeviceEntry> entries, int x, int y, int width, int rows, int mouseX, int mouseY) {
        if (entries.isEmpty()) {
            renderEmptyState(graphics, x, y, width, "No devices");
            return;
        }

        int startIndex = visibleStartIndex(selectedDeviceIndex, entries.size(), rows);
        // shown caps the window at the rows left after startIndex, so the last page may hold fewer
        // than rows entries.
        int shown = Math.min(rows, entries.size() - startIndex);
        for (int row = 0; row < shown; row++) {
            int entryIndex = startIndex + row;
            FccGuiDeviceEntry entry = entries.get(entryIndex);
            int rowY = y + row * 30;
            boolean selected = entryIndex == selectedDeviceIndex;
            // The hover test is written inline with a half-open range; the accent is green for
            // resolved entries and amber otherwise.
            renderListRowBase(graphics, x, rowY, width, 26, selected, mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + 26, entry.resolved() ? 0xFF6EE7A8 : 0xFFFFB454);

            String number = "#" + entry.displayNumber();
            // The number is green for grouped entries and amber otherwise, the same colours as the
            // square marker at the row's right edge.
            graphics.drawString(font, number, x + 8, rowY + 5, entry.grouped() ? 0xFF6EE7A8 : 0xFFFFB454, false);
            graphics.drawString(font, font.plainSubstrByWidth(entry.label(), width - 62), x + 34, rowY + 5, selected ? 0xFFE4EEF8 : 0xFF8CA1B4, false);

            // A null or blank assignment shows just the category; otherwise the subtitle becomes
            // "category -> assignment", with the assignment cut by trimLabel at 18 before the
            // whole line is cut to the row width minus 46 px.
            String subtitle = entry.assignmentLabel() == null || entry.assignmentLabel().isBlank()
                    ? entry.categoryLabel()
                    : entry.categoryLabel() + " -> " + trimLabel(entry.assignmentLabel(), 18);
            graphics.drawString(font, font.plainSubstrByWidth(subtitle, width - 46), x + 34, rowY + 15, 0xFF62D5FF, false);
            graphics.fill(x + width - 14, rowY + 9, x + width - 8, rowY + 15, entry.grouped() ? 0xFF6EE7A8 : 0xFFFFB454);
        }

        // The overflow hint goes directly below the last drawn row, at y + shown*30.
        renderOverflowHint(graphics, entries.size(), startIndex, shown, x, y + shown * 30, width);
    }
}
