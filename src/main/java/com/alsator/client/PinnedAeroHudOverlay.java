/*
 * Keeps one stats display panel pinned by its controller's position and dimension, plus a display
 * mode, and draws it as a fixed-size box over the game view each frame. pin and clear set or reset
 * that pinned state, and isPinned compares a panel against it. render re-finds the panel through
 * resolvePinnedPanel on every call, places the box in a corner chosen by the anchor, and hands
 * drawing to SpecializedPanelRenderer. All state is static and shared by every caller. Anchor and
 * opacity are kept apart from the pin, so clear leaves them as they are.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.renderer.SpecializedPanelRenderer;

import java.util.List;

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
public final class PinnedAeroHudOverlay {
    /**
     * Box sizes in GUI-scaled pixels, picked by mode in render; HUD_MARGIN is the gap kept from
     * the two screen edges of the chosen corner.
     */
    private static final int FLIGHT_DECK_HUD_WIDTH = 332;
    private static final int FLIGHT_DECK_HUD_HEIGHT = 212;
    private static final int AEROLINE_HUD_WIDTH = 304;
    private static final int AEROLINE_HUD_HEIGHT = 188;
    private static final int HUD_MARGIN = 8;

    /**
     * Bounds used by setHudOpacity, so the stored opacity never drops below 0.35 or rises above
     * 1.0.
     */
    private static final float MIN_HUD_OPACITY = 0.35f;
    private static final float MAX_HUD_OPACITY = 1.0f;

    public enum Mode {
        FLIGHT_DECK,
        AEROLINE
    }

    public enum Anchor {
        TOP_LEFT("Top Left"),
        BOTTOM_LEFT("Bottom Left"),
        BOTTOM_RIGHT("Bottom Right"),
        TOP_RIGHT("Top Right");

        private final String label;

        Anchor(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /**
         * Wraps around the declaration order, so TOP_RIGHT (ordinal 3) gives (3 + 1) % 4 = 0,
         * which is TOP_LEFT.
         */
        public Anchor next() {
            Anchor[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * The three pin fields are always set together by pin and cleared together by clear; a null
     * pinnedMode is what makes render draw nothing.
     */
    @Nullable
    private static BlockPos pinnedPanelPos;
    @Nullable
    private static ResourceKey<Level> pinnedDimension;
    @Nullable
    private static Mode pinnedMode;
    /**
     * Not reset by clear, so the chosen corner and opacity survive unpinning and re-pinning.
     */
    private static Anchor pinnedAnchor = Anchor.BOTTOM_LEFT;
    private static float pinnedOpacity = 0.88f;

    private PinnedAeroHudOverlay() {
    }

    /**
     * Any block of a multi-block panel pins the same panel because the controller is stored; a
     * null argument, controller or level returns early and leaves any earlier pin untouched.
     */
    public static void pin(StatsDisplayPanelBE be, Mode mode) {
        if (be == null || mode == null) {
            return;
        }
        StatsDisplayPanelBE controller = be.getControllerBE();
        if (controller == null) {
            return;
        }
        Level level = controller.getLevel();
        if (level == null) {
            return;
        }
        // immutable() makes sure the stored key can't change if the controller hands out a mutable
        // position.
        pinnedPanelPos = controller.getBlockPos().immutable();
        pinnedDimension = level.dimension();
        pinnedMode = mode;
    }

    public static void clear() {
        pinnedPanelPos = null;
        pinnedDimension = null;
        pinnedMode = null;
    }

    public static void cycleAnchor() {
        pinnedAnchor = pinnedAnchor.next();
    }

    public static String anchorLabel() {
        return pinnedAnchor.label();
    }

    /** Current opacity of the pinned HUD, 0..1. */
    public static float getHudOpacity() {
        return pinnedOpacity;
    }

    public static void setHudOpacity(float opacity) {
        // Clamps into [0.35, 1.0]: for example 0.2 becomes 0.35, 1.4 becomes 1.0 and 0.6 is kept.
        pinnedOpacity = Math.max(MIN_HUD_OPACITY, Math.min(MAX_HUD_OPACITY, opacity));
    }

    /**
     * True only when the mode matches and the given block's controller sits at the pinned position
     * in the pinned dimension.
     */
    public static boolean isPinned(StatsDisplayPanelBE be, Mode mode) {
        if (be == null || mode == null || pinnedMode != mode || pinnedPanelPos == null || pinnedDimension == null) {
            return false;
        }
        StatsDisplayPanelBE controller = be.getControllerBE();
        if (controller == null) {
            return false;
        }
        Level level = controller.getLevel();
        return level != null
            && pinnedDimension.equals(level.dimension())
            && pinnedPanelPos.equals(controller.getBlockPos());
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        // Any open screen hides the HUD, as does having no world or nothing pinned.
        if (minecraft.screen != null || minecraft.level == null || pinnedMode == null) {
            return;
        }

        // Looked up fresh every frame; if the panel is gone, unloaded or in another dimension this
        // returns null and the frame is skipped, but the pin stays set.
        StatsDisplayPanelBE be = resolvePinnedPanel(minecraft);
        if (be == null) {
            return;
        }

        int width = pinnedMode == Mode.FLIGHT_DECK ? FLIGHT_DECK_HUD_WIDTH : AEROLINE_HUD_WIDTH;
        int height = pinnedMode == Mode.FLIGHT_DECK ? FLIGHT_DECK_HUD_HEIGHT : AEROLINE_HUD_HEIGHT;
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        // Example: BOTTOM_RIGHT in FLIGHT_DECK mode on a 480 by 270 scaled screen gives left = 480
        // - 332 - 8 = 140 and top = 270 - 212 - 8 = 50.
        int left = switch (pinnedAnchor) {
            case TOP_LEFT, BOTTOM_LEFT -> HUD_MARGIN;
            case TOP_RIGHT, BOTTOM_RIGHT -> screenWidth - width - HUD_MARGIN;
        };
        int top = switch (pinnedAnchor) {
            case TOP_LEFT, TOP_RIGHT -> HUD_MARGIN;
            case BOTTOM_LEFT, BOTTOM_RIGHT -> screenHeight - height - HUD_MARGIN;
        };

        List entries = be.getVisibleChannels();
        long gameTime = minecraft.level.getGameTime();
        switch (pinnedMode) {
            case FLIGHT_DECK -> SpecializedPanelRenderer.renderPinnedAeroFlightDeckPanelGUI(graphics, minecraft.font, left, top, width, height, be, entries, gameTime);
            // Only the AEROLINE renderer receives the partial tick from the DeltaTracker.
            case AEROLINE -> SpecializedPanelRenderer.renderPinnedAerolineDirectorPanelGUI(graphics, minecraft.font, left, top, width, height, be, entries, gameTime, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
    }

    @Nullable
    private static StatsDisplayPanelBE resolvePinnedPanel(Minecraft minecraft) {
        if (minecraft.level == null || pinnedPanelPos == null || pinnedDimension == null) {
            return null;
        }
        if (!pinnedDimension.equals(minecraft.level.dimension())) {
            return null;
        }
        // Pattern match both checks the type and binds the panel, so a different block entity or
        // none at the pinned position yields null.
        if (!(minecraft.level.getBlockEntity(pinnedPanelPos) instanceof StatsDisplayPanelBE be)) {
            return null;
        }
        StatsDisplayPanelBE controller = be.getControllerBE();
        // The stored position must still be the controller itself; if control moved to another
        // block, or the controller was removed, nothing is drawn.
        if (controller == null || controller.isRemoved() || controller.getLevel() == null || !pinnedPanelPos.equals(controller.getBlockPos())) {
            return null;
        }
        return controller;
    }
}
