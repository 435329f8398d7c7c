/*
 * Keeps one client-side pin to a stats panel's controller, stored as a block position plus a
 * dimension, and draws that controller's stressometer HUD over the game view each frame. pin,
 * clear and isPinned read and write the same two static fields, which are always set together and
 * cleared together. render looks the pinned controller up again every frame, so it never holds a
 * block entity reference. renderPreview draws with a caller-supplied HUD state instead, for layout
 * editing.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.StressometerHudState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public final class StressometerHudOverlay {

    /**
     * Position of the controller, not of the panel that was clicked, so every panel of one group
     * pins to the same spot.
     */
    @Nullable
    private static BlockPos pinnedPanelPos;

    @Nullable
    private static ResourceKey<Level> pinnedDimension;

    private StressometerHudOverlay() {
    }

    /**
     * Resolves the clicked panel to its controller before storing anything. If there is no
     * controller or it has no level, the call returns early and any earlier pin stays in place.
     */
    public static void pin(StatsDisplayPanelBE panel) {
        if (panel == null) {
            return;
        }

        StatsDisplayPanelBE controller = panel.getControllerBE();
        if (controller == null) {
            return;
        }

        Level level = controller.getLevel();
        if (level == null) {
            return;
        }

        // Stored as an immutable copy, so a mutable BlockPos reused elsewhere cannot shift the
        // stored pin.
        pinnedPanelPos = controller.getBlockPos().immutable();
        pinnedDimension = level.dimension();
    }

    public static void clear() {
        pinnedPanelPos = null;
        pinnedDimension = null;
    }

    /**
     * Compares the panel's controller, not the panel itself. Any panel that reports the pinned
     * controller counts as pinned, as long as the dimension also matches.
     */
    public static boolean isPinned(StatsDisplayPanelBE panel) {
        if (panel == null || pinnedPanelPos == null || pinnedDimension == null) {
            return false;
        }

        StatsDisplayPanelBE controller = panel.getControllerBE();
        if (controller == null) {
            return false;
        }

        Level level = controller.getLevel();
        return level != null
                && pinnedDimension.equals(level.dimension())
                && pinnedPanelPos.equals(controller.getBlockPos());
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        // The HUD is hidden while any screen is open, the placement screen included, which draws
        // its own preview.
        if (mc.screen != null || mc.level == null || pinnedPanelPos == null || pinnedDimension == null) {
            return;
        }

        StatsDisplayPanelBE panel = resolvePinnedPanel(mc);
        if (panel == null) {
            return;
        }

        // The pin alone is not enough; the controller's own HUD settings must also have the
        // stressometer enabled.
        StressometerHudState hud = panel.getSettings().getPanelHudSettings().getStressometerHud();
        if (!hud.isEnabled()) {
            return;
        }

        // With no delta tracker the frame is drawn at partial tick 0.
        float partialTick = deltaTracker != null ? deltaTracker.getGameTimeDeltaPartialTick(false) : 0F;
        renderForPanel(
                graphics,
                panel,
                hud,
                mc.getWindow().getGuiScaledWidth(),
                mc.getWindow().getGuiScaledHeight(),
                mc.level.getGameTime(),
                partialTick);
    }

    /**
     * Unlike render, this ignores open screens and the enabled flag, draws with the given state
     * and partial tick 0, and returns whatever the layout renderer reports.
     */
    public static boolean renderPreview(
            GuiGraphics graphics,
            StatsDisplayPanelBE panel,
            StressometerHudState hud) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || panel == null || hud == null) {
            return false;
        }

        StatsDisplayPanelBE controller = panel.getControllerBE();
        if (controller == null) {
            return false;
        }

        return StressometerHudWidgetRenderer.renderLayoutPreview(
                graphics,
                controller,
                hud,
                0,
                0,
                mc.getWindow().getGuiScaledWidth(),
                mc.getWindow().getGuiScaledHeight(),
                mc.level.getGameTime(),
                0F);
    }

    private static boolean renderForPanel(
            GuiGraphics graphics,
            StatsDisplayPanelBE panel,
            StressometerHudState hud,
            int guiWidth,
            int guiHeight,
            long gameTime,
            float partialTick) {
        return StressometerHudWidgetRenderer.renderLayoutLive(
                graphics,
                panel,
                hud,
                0,
                0,
                guiWidth,
                guiHeight,
                gameTime,
                partialTick);
    }

    /**
     * Each check can fail after pinning: the player may have changed dimension, the block may be
     * gone, or the controller may be removed. If the block at the pinned spot now reports a
     * controller elsewhere, the result is null, so the HUD hides rather than following the new
     * controller.
     */
    @Nullable
    private static StatsDisplayPanelBE resolvePinnedPanel(Minecraft mc) {
        if (mc.level == null || pinnedPanelPos == null || pinnedDimension == null) {
            return null;
        }

        if (!pinnedDimension.equals(mc.level.dimension())) {
            return null;
        }

        if (!(mc.level.getBlockEntity(pinnedPanelPos) instanceof StatsDisplayPanelBE panel)) {
            return null;
        }

        StatsDisplayPanelBE controller = panel.getControllerBE();
        if (controller == null || controller.isRemoved() || controller.getLevel() == null) {
            return null;
        }

        if (!pinnedPanelPos.equals(controller.getBlockPos())) {
            return null;
        }

        return controller;
    }

}
