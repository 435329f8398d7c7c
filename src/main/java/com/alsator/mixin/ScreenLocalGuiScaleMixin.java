/*
 * Lets CreateStatsGuiScale give a screen its own GUI scale. The width and height passed to init
 * are replaced with virtual sizes before the screen lays out, and the mouse coordinates entering
 * renderWithTooltip are converted the same way. The render is wrapped in a pose that is pushed at
 * HEAD and popped at RETURN. The push decision is kept in a per-instance unique flag, so the pop
 * matches exactly what was pushed.
 */
package com.alsator.mixin;

import com.alsator.client.CreateStatsGuiScale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class ScreenLocalGuiScaleMixin {
    @Unique
    private boolean createStats$localScalePushed;

    /**
     * Ordinal 0 is the first int parameter (width) and ordinal 1 the second (height); both go
     * through virtualSize.
     */
    @ModifyVariable(method = "init", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int createStats$virtualInitWidth(int widthPixels) {
        return CreateStatsGuiScale.virtualSize((Screen) (Object) this, widthPixels);
    }

    @ModifyVariable(method = "init", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int createStats$virtualInitHeight(int heightPixels) {
        return CreateStatsGuiScale.virtualSize((Screen) (Object) this, heightPixels);
    }

    @ModifyVariable(method = "renderWithTooltip", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int createStats$virtualRenderMouseX(int mouseX) {
        return CreateStatsGuiScale.virtualMouse((Screen) (Object) this, mouseX);
    }

    @ModifyVariable(method = "renderWithTooltip", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int createStats$virtualRenderMouseY(int mouseY) {
        return CreateStatsGuiScale.virtualMouse((Screen) (Object) this, mouseY);
    }

    @Inject(method = "renderWithTooltip", at = @At("HEAD"))
    private void createStats$pushLocalRenderScale(GuiGraphics graphics, int mouseX, int mouseY,
                                                  float partialTick, CallbackInfo ci) {
        Screen screen = (Screen) (Object) this;
        // Stored so the RETURN hook pops without querying needsRenderScale again, whose answer
        // could differ by then.
        createStats$localScalePushed = CreateStatsGuiScale.needsRenderScale(screen);
        if (createStats$localScalePushed) CreateStatsGuiScale.pushRenderScale(screen, graphics);
    }

    @Inject(method = "renderWithTooltip", at = @At("RETURN"))
    private void createStats$popLocalRenderScale(GuiGraphics graphics, int mouseX, int mouseY,
                                                 float partialTick, CallbackInfo ci) {
        // Pops only when this frame pushed, which keeps the pose stack balanced; clearing the flag
        // stops a later frame without a push from popping.
        if (createStats$localScalePushed && graphics != null) graphics.pose().popPose();
        createStats$localScalePushed = false;
    }
}
