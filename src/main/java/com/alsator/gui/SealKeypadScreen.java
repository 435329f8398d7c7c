/*
 * Keypad screen for the security seal, built on PanelKeypadScreen. It only supplies the sheet,
 * panel size and layout offsets, plus a body drawn each frame from the time since opening. In that
 * body, a panel-coloured cover over the top band shrinks to the right during the first BAND_WIPE
 * seconds. Three text lines then fade in one after another. Reduced motion shows both fully at
 * once. Whether the base class's purpose() is 2 (arming) picks the text lines and the resting
 * line.
 */
package com.alsator.gui;

import com.alsator.statsmk3.ui.Easing;
import com.alsator.statsmk3.ui.Motion;
import com.alsator.statsmk3.ui.Tokens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Keypad for the security seal, used both to arm it and to stand it down.
 *
 * <p>On opening, a band across the top of the panel wipes open, then a few lines describing the
 * effect of the code fade in one after another.
 */
@OnlyIn(Dist.CLIENT)
public final class SealKeypadScreen extends PanelKeypadScreen {

    private static final ResourceLocation SHEET =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/gui/security_seal_keypad.png");

    private static final int SEAL_W = 176;
    private static final int SEAL_H = 212;
    private static final int SEAL_GRID_Y = 94;
    // Top of the body text block on the panel.
    private static final int SEAL_BODY_Y = 54;
    private static final int SEAL_GRID_X = 54;
    /** Ink colour for the body text and panel colour for the band cover (RGB). */
    private static final int SEAL_INK = 0x6E241D;

    /**
     * Drawn with an opaque alpha OR'd in, so the cover hides the band beneath it.
     */
    private static final int SEAL_PANEL_RGB = 0xC0B4B2;
    // Seconds the top band takes to wipe open; the body lines start once it is done.
    private static final float BAND_WIPE = 0.22F;

    public SealKeypadScreen(BlockPos pos) {
        super(pos);
    }

    @Override protected ResourceLocation sheet() { return SHEET; }
    @Override protected int sheetH() { return 320; }
    @Override protected int panelW() { return SEAL_W; }
    @Override protected int panelH() { return SEAL_H; }
    @Override protected int gridX() { return SEAL_GRID_X; }
    @Override protected int gridY() { return SEAL_GRID_Y; }
    @Override protected int headlineY() { return 11; }
    @Override protected int pipsY() { return 31; }

    @Override
    protected void init() {
        super.init();
        // Plays a muffled iron-door sound each time init runs. The null check guards against init
        // running before the client is attached.
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.IRON_DOOR_CLOSE, 0.8F, 0.7F));
        }
    }

    // ---- the body: a band wiping open, then a quiet readout --------------------------------------

    @Override
    protected void drawBody(GuiGraphics g, int x, int y, float partialTick) {
        // Time since opening, including the partial tick, so the wipe and fades move smoothly
        // between ticks.
        float seconds = openSeconds(partialTick);

        // A panel-coloured cover over the top band is pulled back to the right as the screen opens.
        int bandW = (int) (SEAL_W * (Motion.reducedMotion() ? 1.0F
                : Easing.easeOut(Easing.clamp01(seconds / BAND_WIPE))));
        // bandW is SEAL_W scaled by the eased fraction of BAND_WIPE elapsed. The cover spans from
        // max(2, bandW) to 2px short of the right edge, over rows 3 to 7. At opening it covers the
        // whole inner width. Once bandW reaches 174 it is no longer drawn.
        if (bandW < SEAL_W - 2) {
            g.fill(x + Math.max(2, bandW), y + 3, x + SEAL_W - 2, y + 7, 0xFF000000 | SEAL_PANEL_RGB);
        }

        String[] lines = arming()
                ? new String[]{"Doors: owner only, on a click", "Shutters shut, lockers ask",
                "Only this code stands it down"}
                : new String[]{"Doors go back to clearance", "Shutters go back as you set them",
                "Lockers stop asking for the code"};

        // The lines fade in one after another once the band is open.
        int lineY = y + SEAL_BODY_Y + 4;
        // Each line's time is counted from the end of the wipe, clamped at 0 before that. lineY
        // advances even for a hidden line, so every line keeps its final position while fading in.
        for (int i = 0; i < lines.length; i++) {
            float reveal = Motion.reducedMotion() ? 1F
                    : Motion.stagger(Math.max(0F, seconds - BAND_WIPE), i);
            if (reveal > 0F) {
                g.drawString(font, lines[i], x + 12, lineY,
                        Tokens.alpha(0xFF000000 | SEAL_INK, reveal), false);
            }
            lineY += 10;
        }
    }

    @Override
    protected Component restingLine() {
        // Text shown when no code is being entered; it follows the same arming choice as the body
        // lines.
        return Component.translatable(arming()
                ? "gui.create_stats.security.keypad_seal_arm"
                : "gui.create_stats.security.keypad_seal_stand_down");
    }

    // Purpose 2 is an arming request; anything else stands the seal down.
    private boolean arming() {
        return purpose() == 2;
    }
}
