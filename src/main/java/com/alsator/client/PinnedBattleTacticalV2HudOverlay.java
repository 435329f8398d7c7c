/*
 * Keeps one client-side pin, a dimension plus a controller position, and draws that panel's battle
 * tactical view as a HUD image in a screen corner. pin and clear set or reset the pin and drop the
 * cached texture. Each frame, render resolves the pinned controller again and rebakes a
 * NativeImage through SpecializedPanelRenderer at most every few game ticks. It then uploads the
 * image and blits it with the chosen anchor and opacity. All state is static, so only one panel
 * can be pinned at a time; ensureCache and disposeCache own the image, the texture and its
 * texture-manager registration.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.CustomModuleBinding;
import com.alsator.display.CustomModuleInstance;
import com.alsator.display.CustomScreenLayout;
import com.alsator.display.CustomScreenModuleType;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.renderer.SpecializedPanelRenderer;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Pins a Battle Tactical V2 panel as a HUD. The image is drawn by
 * {@link SpecializedPanelRenderer#renderBattleTacticalV2Texture} into a persistent
 * NativeImage + DynamicTexture, so the HUD looks like the panel.
 *
 * <p>Pin/clear/anchor/opacity mirror {@link PinnedAeroHudOverlay} and are exposed for client
 * input handlers. The image is rebuilt only every {@link #REBUILD_INTERVAL_TICKS} ticks.
 */
@OnlyIn(Dist.CLIENT)
public final class PinnedBattleTacticalV2HudOverlay {

    /**
     * Gap in GUI-scaled pixels between the HUD and the screen edges it is anchored to.
     */
    private static final int HUD_MARGIN = 8;
    private static final int DEFAULT_HUD_WIDTH = 192;
    private static final int DEFAULT_HUD_HEIGHT = 144;
    /**
     * Game ticks between rebakes; at the normal 20 ticks per second this gives about four rebakes
     * per second.
     */
    private static final long REBUILD_INTERVAL_TICKS = 5L;
    /**
     * Bounds used by setHudOpacity to clamp the alpha passed to setColor when blitting.
     */
    private static final float MIN_HUD_OPACITY = 0.35f;
    private static final float MAX_HUD_OPACITY = 1.0f;

    /**
     * Set together by pin and cleared together by clear; render draws nothing while either is
     * null.
     */
    @Nullable private static BlockPos pinnedPanelPos;
    @Nullable private static ResourceKey<Level> pinnedDimension;
    /** Source id of the bound battle_tactical_v2 module (empty when no explicit source is bound). */
    @Nullable private static String pinnedSourceId;
    private static PinnedAeroHudOverlay.Anchor anchor = PinnedAeroHudOverlay.Anchor.BOTTOM_RIGHT;
    private static float opacity = 0.88f;

    /**
     * The DynamicTexture wraps this image, so renderBattleTacticalV2Texture writes pixels into
     * cachedImage and upload pushes them to the GPU.
     */
    @Nullable private static NativeImage cachedImage;
    @Nullable private static DynamicTexture cachedTexture;
    @Nullable private static ResourceLocation cachedTextureId;
    /**
     * -1 marks an empty cache, so ensureCache's size check cannot match after disposeCache.
     */
    private static int cachedWidth = -1;
    private static int cachedHeight = -1;
    /**
     * Long.MIN_VALUE forces a rebuild on the next render; the render treats this value as never
     * baked, so the interval test passes.
     */
    private static long lastBakedTick = Long.MIN_VALUE;

    private PinnedBattleTacticalV2HudOverlay() {}

    /** Resolves the sourceId to bind to the pinned HUD, or {@code null} if the panel does not host a battle_tactical_v2 module. */
    @Nullable
    public static String findBattleTacticalV2SourceId(@Nullable final StatsDisplayPanelBE panel) {
        if (panel == null) return null;
        StatsDisplaySettings settings = panel.getSettings();
        if (settings == null || !settings.isCustomScreenLayoutEnabled()) return null;
        CustomScreenLayout layout = settings.getCustomScreenLayout();
        if (layout == null) return null;
        String targetType = CustomScreenModuleType.BATTLE_TACTICAL_V2.getSerializedName();
        for (CustomModuleInstance module : layout.getModules()) {
            if (module == null || !targetType.equals(module.getModuleType())) continue;
            for (CustomModuleBinding binding : module.getBindings()) {
                if (binding == null) continue;
                if (binding.getMode() == CustomModuleBinding.Mode.EXPLICIT_SOURCE
                        && binding.getSourceId() != null && !binding.getSourceId().isEmpty()) {
                    return binding.getSourceId();
                }
            }
            // Module without an explicit source binding
            return "";
        }
        return null;
    }

    public static boolean hasBattleTacticalV2Module(@Nullable final StatsDisplayPanelBE panel) {
        return findBattleTacticalV2SourceId(panel) != null;
    }

    /**
     * Pins the controller of the given panel, so passing any block of that panel pins the same
     * controller, and a null sourceId is stored as "". The old texture is disposed and
     * lastBakedTick is reset so the next render rebakes at once. Nothing changes when no
     * controller or level is found.
     */
    public static void pin(final StatsDisplayPanelBE panel, final String sourceId) {
        if (panel == null) return;
        StatsDisplayPanelBE controller = panel.getControllerBE();
        if (controller == null) return;
        Level level = controller.getLevel();
        if (level == null) return;
        // immutable() ensures the stored key cannot change later, since a BlockPos may be a
        // mutable subclass.
        pinnedPanelPos = controller.getBlockPos().immutable();
        pinnedDimension = level.dimension();
        pinnedSourceId = sourceId == null ? "" : sourceId;
        disposeCache();
        lastBakedTick = Long.MIN_VALUE;
    }

    public static void clear() {
        pinnedPanelPos = null;
        pinnedDimension = null;
        pinnedSourceId = null;
        disposeCache();
        lastBakedTick = Long.MIN_VALUE;
    }

    /**
     * Matches on the panel's controller, so any block of the pinned panel reports true; a null
     * panel or an empty pin reports false.
     */
    public static boolean isPinned(@Nullable final StatsDisplayPanelBE panel) {
        if (panel == null || pinnedPanelPos == null || pinnedDimension == null) return false;
        StatsDisplayPanelBE controller = panel.getControllerBE();
        if (controller == null) return false;
        Level level = controller.getLevel();
        if (level == null) return false;
        return pinnedDimension.equals(level.dimension())
                && pinnedPanelPos.equals(controller.getBlockPos());
    }

    public static void cycleAnchor() { anchor = anchor.next(); }

    public static String anchorLabel() { return anchor.label(); }

    public static float getHudOpacity() { return opacity; }

    /**
     * Clamps into the allowed range, for example 0.1 becomes 0.35 and 1.4 becomes 1.0.
     */
    public static void setHudOpacity(final float value) {
        opacity = Math.max(MIN_HUD_OPACITY, Math.min(MAX_HUD_OPACITY, value));
    }

    public static void render(final GuiGraphics graphics, final DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while a GUI screen is open or while no pin exists.
        if (mc.screen != null || mc.level == null || pinnedPanelPos == null || pinnedDimension == null) return;
        StatsDisplayPanelBE panel = resolvePinnedPanel(mc);
        if (panel == null) return;

        final int hudW = DEFAULT_HUD_WIDTH;
        final int hudH = DEFAULT_HUD_HEIGHT;
        ensureCache(hudW, hudH);
        long gameTick = mc.level.getGameTime();
        // Rebakes when nothing has been baked yet or when REBUILD_INTERVAL_TICKS ticks have
        // passed. For example, after a bake at tick 100 the next bake happens at tick 105 or
        // later; in between, the previously uploaded pixels are drawn again.
        if ((lastBakedTick == Long.MIN_VALUE || (gameTick - lastBakedTick) >= REBUILD_INTERVAL_TICKS)
                && cachedImage != null && cachedTexture != null) {
            // A failure leaves lastBakedTick unchanged, so the bake is retried on the next frame
            // while the last uploaded image stays on screen.
            try {
                SpecializedPanelRenderer.renderBattleTacticalV2Texture(
                        cachedImage,
                        panel,
                        pinnedSourceId == null ? "" : pinnedSourceId,
                        panel.getSettings().getDisplayTheme(),
                        gameTick);
                cachedTexture.upload();
                lastBakedTick = gameTick;
            } catch (Throwable ignored) {
                // Rendering failure should not crash the HUD; we still try to draw the last frame
            }
        }
        // ensureCache may have failed and disposed everything, leaving no texture to draw.
        if (cachedTextureId == null) return;

        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        int x;
        switch (anchor) {
            case TOP_LEFT, BOTTOM_LEFT -> x = HUD_MARGIN;
            // Right anchors subtract both the HUD width and the margin, e.g. on a 480-wide scaled
            // screen x = 480 - 192 - 8 = 280.
            case TOP_RIGHT, BOTTOM_RIGHT -> x = screenW - hudW - HUD_MARGIN;
            default -> throw new MatchException(null, null);
        }
        int y;
        switch (anchor) {
            case TOP_LEFT, TOP_RIGHT -> y = HUD_MARGIN;
            case BOTTOM_LEFT, BOTTOM_RIGHT -> y = screenH - hudH - HUD_MARGIN;
            default -> throw new MatchException(null, null);
        }
        // Alpha is applied through setColor and reset to opaque after the blit, so later HUD
        // drawing is not tinted.
        graphics.setColor(1.0f, 1.0f, 1.0f, opacity);
        graphics.blit(cachedTextureId, x, y, 0.0f, 0.0f, hudW, hudH, hudW, hudH);
        graphics.setColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    @Nullable
    private static StatsDisplayPanelBE resolvePinnedPanel(final Minecraft mc) {
        if (mc.level == null || pinnedPanelPos == null || pinnedDimension == null) return null;
        if (!pinnedDimension.equals(mc.level.dimension())) return null;
        BlockEntity blockEntity = mc.level.getBlockEntity(pinnedPanelPos);
        if (!(blockEntity instanceof StatsDisplayPanelBE panel)) return null;
        StatsDisplayPanelBE controller = panel.getControllerBE();
        if (controller == null || controller.isRemoved() || controller.getLevel() == null) return null;
        if (!pinnedPanelPos.equals(controller.getBlockPos())) return null;
        if (!hasBattleTacticalV2Module(controller)) return null;
        return controller;
    }

    /**
     * Reuses the existing image and texture when all three cache fields exist and the size
     * matches. Otherwise it rebuilds them and resets lastBakedTick so the new image is baked
     * before use. Any exception during creation disposes the partial objects, leaving nulls so
     * render skips drawing.
     */
    private static void ensureCache(final int w, final int h) {
        if (cachedImage != null && cachedTexture != null && cachedTextureId != null
                && cachedWidth == w && cachedHeight == h) {
            return;
        }
        disposeCache();
        try {
            cachedImage = new NativeImage(w, h, false);
            cachedTexture = new DynamicTexture(cachedImage);
            cachedTexture.setFilter(false, false);
            // With a fixed id only one HUD texture is ever registered; disposeCache releases it
            // before a new texture is registered under the same id.
            cachedTextureId = ResourceLocation.fromNamespaceAndPath("create_stats", "pinned_battle_tactical_v2_hud");
            Minecraft.getInstance().getTextureManager().register(cachedTextureId, cachedTexture);
            cachedWidth = w;
            cachedHeight = h;
            lastBakedTick = Long.MIN_VALUE;
        } catch (Throwable t) {
            disposeCache();
        }
    }

    /**
     * Releases the registration, then closes the texture, catching errors from each step so the
     * fields are always reset to the empty-cache state.
     */
    private static void disposeCache() {
        if (cachedTextureId != null) {
            try { Minecraft.getInstance().getTextureManager().release(cachedTextureId); }
            catch (Throwable ignored) {}
        }
        if (cachedTexture != null) {
            try { cachedTexture.close(); }
            catch (Throwable ignored) {}
        }
        cachedImage = null;
        cachedTexture = null;
        cachedTextureId = null;
        cachedWidth = -1;
        cachedHeight = -1;
    }
}
