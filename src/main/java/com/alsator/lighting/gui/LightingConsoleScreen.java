/*
 * Client screen for a single stage light. It draws a 320x220 console panel with five tab buttons,
 * a read-only readout of the fixture's settings and two action buttons. The tab buttons only set
 * activeTab, which render reads, and only tab 0 draws extra content. The aim button aims the
 * fixture on the client and also sends the player's eye position to the server. The blackout
 * button toggles the client-side master controller and then sends the resulting state to the
 * server.
 */
package com.alsator.lighting.gui;

import com.alsator.blockentity.StageLightBE;
import com.alsator.lighting.MasterLightingController;
import com.alsator.lighting.fixture.AimingHelper;
import com.alsator.lighting.network.LightingPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class LightingConsoleScreen extends Screen {
    private final StageLightBE stageLight;
    /**
     * Ranges from 0 to 4 and is set by the tab buttons; only the value 0 changes what render
     * draws.
     */
    private int activeTab = 0;

    public LightingConsoleScreen(StageLightBE stageLight) {
        super(Component.literal("Theatrical Lighting Console"));
        this.stageLight = stageLight;
    }

    @Override
    protected void init() {
        super.init();
        // Centers the 320x220 panel, so a 480-wide screen gives startX = (480 - 320) / 2 = 80.
        // render repeats this math so the widgets and the drawn frame line up, and the two must
        // change together.
        int startX = (this.width - 320) / 2;
        int startY = (this.height - 220) / 2;

        // Tabs row
        this.addRenderableWidget(Button.builder(Component.literal("Fixture"), b -> this.activeTab = 0)
                .bounds(startX, startY, 60, 20).build());
        // Tab buttons are 60 wide and spaced 62 apart, so the fifth ends at 248 + 60 = 308, inside
        // the 320-wide panel.
        this.addRenderableWidget(Button.builder(Component.literal("Presets"), b -> this.activeTab = 1)
                .bounds(startX + 62, startY, 60, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Programs"), b -> this.activeTab = 2)
                .bounds(startX + 124, startY, 60, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Groups"), b -> this.activeTab = 3)
                .bounds(startX + 186, startY, 60, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Master"), b -> this.activeTab = 4)
                .bounds(startX + 248, startY, 60, 20).build());

        // Fixture controls
        if (this.stageLight != null) {
            // Aims the fixture locally and asks the server to aim it at the player's eyes
            this.addRenderableWidget(Button.builder(Component.literal("AIM AT PLAYER"), b -> {
                // The player can be null, and both calls need it, so the click does nothing in
                // that case.
                if (Minecraft.getInstance().player != null) {
                    com.alsator.lighting.fixture.AimingHelper.aimAtPlayerHead(stageLight, Minecraft.getInstance().player);
                    // The packet carries the eye position read at click time so the server's block
                    // entity is aimed at the same point.
                    com.alsator.lighting.network.LightingPackets.sendWrenchAim(stageLight.getBlockPos(), Minecraft.getInstance().player.getEyePosition());
                }
            }).bounds(startX + 10, startY + 185, 120, 20).build());
        }

        // Master blackout toggle
        this.addRenderableWidget(Button.builder(Component.literal("BLACKOUT"), b -> {
            // Toggling first and then reading isBlackoutActive makes the packet carry the new
            // state; reading first would send the old one.
            MasterLightingController.toggleBlackout();
            LightingPackets.sendMasterBlackout(MasterLightingController.isBlackoutActive());
        }).bounds(startX + 190, startY + 185, 120, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Calls the superclass version directly because this class overrides renderBackground with
        // an empty body.
        super.renderBackground(graphics, mouseX, mouseY, partialTick);

        int startX = (this.width - 320) / 2;
        int startY = (this.height - 220) / 2;

        // Console frame backdrop
        graphics.fill(startX, startY + 22, startX + 320, startY + 215, 0xEE1A1A24);
        // The title sits at startY + 28, inside the frame, which starts at startY + 22, just below
        // the 20-pixel-high tab row.
        graphics.drawCenteredString(this.font, this.title, this.width / 2, startY + 28, 0xFFE0E0E0);

        // The readout needs both a light and the Fixture tab; with no light, no tab shows any
        // content.
        if (this.stageLight != null && this.activeTab == 0) {
            renderFixtureControls(graphics, startX, startY);
        }

        // Drawing the widgets last puts them on top of the frame and the readout.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Empty, so super.render draws only the widgets; render draws the background itself, once,
     * before the console frame.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    /**
     * Lays out four rows 20 pixels apart starting at y + 45, in two columns at x + 15 and x + 160.
     */
    private void renderFixtureControls(GuiGraphics graphics, int x, int y) {
        int contentX = x + 15;
        int contentY = y + 45;

        // Draw active coordinates details
        graphics.drawString(this.font, "Pan: " + stageLight.getPan() + "°", contentX, contentY, 0xFF00FFCC);
        graphics.drawString(this.font, "Tilt: " + stageLight.getTilt() + "°", contentX + 145, contentY, 0xFF00FFCC);

        contentY += 20;
        graphics.drawString(this.font, "Brightness: " + stageLight.getBrightness() + "/15", contentX, contentY, 0xFFFFFF00);
        graphics.drawString(this.font, "Range: " + stageLight.getRange() + "m", contentX + 145, contentY, 0xFFFFFF00);

        contentY += 20;
        graphics.drawString(this.font, "Focus: " + stageLight.getFocus() + "/10", contentX, contentY, 0xFFAAAAFF);
        graphics.drawString(this.font, "Beam Width: " + stageLight.getBeamWidth() + "/16", contentX + 145, contentY, 0xFFAAAAFF);

        contentY += 20;
        // %06X pads the tint to six uppercase hex digits, so 0x00FF00 shows as "#00FF00"; a value
        // above 0xFFFFFF prints more than six digits.
        graphics.drawString(this.font, "Color Tint: #" + String.format("%06X", stageLight.getTint()), contentX, contentY, 0xFF00FF00);
        graphics.drawString(this.font, "Beam Visible: " + stageLight.isBeamVisible(), contentX + 145, contentY, 0xFF00FF00);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the console is open.
        return false;
    }
}
