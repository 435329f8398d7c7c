/*
 * Draws an extra running-head label on the creative inventory screen after the screen has drawn
 * its own labels. The text and colour come from CreativeCatalogOverlay, and the text is drawn
 * without a shadow.
 */
package com.alsator.mixin;

import com.alsator.client.CreativeCatalogOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreativeModeInventoryScreen.class)
public class CreativeCatalogTitleMixin {

    @Inject(method = "renderLabels", at = @At("TAIL"))
    private void createStats$runningHead(GuiGraphics gfx, int mouseX, int mouseY, CallbackInfo ci) {
        Component text = CreativeCatalogOverlay.runningHead();
        // A null result means no running head is wanted this frame, so nothing is drawn and the
        // screen's own labels stay as they are.
        if (text == null) return;

        Font font = Minecraft.getInstance().font;
        // Draw the overlay's running head right-aligned at x = 187 on the label row.
        gfx.drawString(font, text, 187 - font.width(text), 6, CreativeCatalogOverlay.runningHeadColour(), false);
    }
}
