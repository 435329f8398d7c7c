/*
 * Draws a slowly spinning 3D block-by-block model of the voxel maps that a display panel's
 * observers report, marks blocks that are missing or new since the baseline, and handles mouse
 * input for that view. render picks one battle-screen link, gets each observer's map from
 * ClientObserverVoxelCache and draws every voxel relative to the centre of the merged bounding
 * box. It then draws the HUD and controls and asks the cache to keep the maps fresh. Per-panel
 * state lives in static maps keyed by panel position. render creates each CameraState and stores
 * the viewport and control rectangles in it, and the mouse handlers read those, so a panel gets no
 * input handling until it has been rendered once.
 */
package com.alsator.client.battle;

import com.alsator.battle.BattleObserverSnapshot;
import com.alsator.battle.DamageObserverVoxelMap;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.AnimationClock;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders a tactical 3D reconstruction of the battle area inside a
 * rectangle of the observer panel.
 *
 *  <h3>Source of truth</h3>
 *  Reads {@link com.alsator.battle.DamageObserverVoxelMap}s via the
 *  existing {@link StatsDisplayPanelBE.BattleScreenLink#getObservers()}
 *  list → resolves each observer's {@link com.alsator.battle.BattleObserverSnapshot#sourcePos()}
 *  → looks up the client-side {@link ClientObserverVoxelCache}.
 *
 *  <h3>Merging</h3>
 *  Multiple observers are merged into a single tactical view by laying out
 *  each source's voxel grid at its own world position (the {@code minCorner}
 *  of the per-source box), so the spatial relationship between separate
 *  sources is preserved.
 *
 *  <h3>Annotations</h3>
 *  Top-left: "Tactical Reconstruction" header, integrity % and
 *  present / missing / new counts.
 *  Top-right: sensor count, freeze / reset buttons and the Y slider.
 *  Bottom-left: per-sensor toggle buttons (only with more than one sensor).
 *  Bottom-right: yaw / zoom hint.
 */
public final class BattleTacticalV2Viewport3D {

    /**
     * Static-only holder; no instances are ever made.
     */
    private BattleTacticalV2Viewport3D() {}

    // ==================================================================
    // Colors / metrics
    // ==================================================================

    /** Block drawn where a baseline voxel is missing now. */
    private static final BlockState MISSING_STATE =
        Blocks.RED_STAINED_GLASS.defaultBlockState();

    /**
     * "New since baseline" overlay — drawn OVER voxels that are present
     * now but were empty in the baseline. Distinct from
     * {@link #MISSING_STATE}, which marks holes.
     */
    private static final BlockState NEW_OVERLAY_STATE =
        Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();

    // ==================================================================
    // Per-panel camera state
    // ==================================================================

    private static final class CameraState {
        /**
         * Starting orientation in degrees. While the view is neither frozen nor user-driven,
         * render overwrites yaw every frame, and reset restores these 30/25 values.
         */
        float yaw = 30f;
        float pitch = 25f;
        /**
         * Stops the clock-driven spin; the freeze button and right click both toggle it.
         */
        boolean frozen = false;
        float zoom = 1.0f;
        /**
         * Set by a camera drag or a zoom scroll. While true, the automatic spin stays off even
         * when not frozen; only resuming from freeze or a reset clears it.
         */
        boolean userDraggedThisSession = false;
        /**
         * Viewport rectangle from the most recent render; isInside tests mouse events against the
         * area that was last drawn.
         */
        int lastX, lastY, lastW, lastH;
        // Active mouse drag state so mouseDragged can apply (dx,dy) deltas.
        boolean dragging = false;
        /**
         * Button that started the orbit drag, or -1 when there is none. mouseDragged and
         * mouseReleased act only on events from this same button.
         */
        int dragButton = -1;

        // === Y-slice clipping ===
        // yClipLevel is the highest Y (in world coordinates) that voxels
        // are RENDERED at. Anything with vy > yClipLevel is skipped.
        // Integer.MAX_VALUE until the first render sets it to the
        // structure's top.
        int yClipLevel = Integer.MAX_VALUE;
        /** Min / max voxel Y values of the rendered structure (slider
         *  range). Refreshed on every render. */
        int structureMinY = 0;
        int structureMaxY = 0;

        // === Source filtering ===
        // Sources whose voxel maps are hidden from rendering. The set only
        // contains explicit hide decisions; absence means visible. Keyed
        // by source BlockPos.
        final Set<BlockPos> hiddenSensors = new HashSet<>();

        // Cached button rectangles for click hit-testing. Populated each
        // frame in renderControls(); used by mouseClicked().
        int freezeBtnX, freezeBtnY, freezeBtnW, freezeBtnH;
        /**
         * Stored in screen pixels, the same space as the mouse coordinates, and overwritten on
         * every frame.
         */
        int resetBtnX, resetBtnY, resetBtnW, resetBtnH;
        int sliderTrackX, sliderTrackY, sliderTrackW, sliderTrackH;
        /**
         * Parallel lists: entry i of sensorBtnRects holds {x, y, w, h} of the button that toggles
         * sensorBtnSources entry i. Both are rebuilt every frame and stay empty when there are
         * fewer than two sources.
         */
        final List<int[]> sensorBtnRects = new ArrayList<>();
        final List<BlockPos> sensorBtnSources = new ArrayList<>();

        // Active drag for the Y slider thumb.
        boolean draggingSlider = false;
    }

    /**
     * Created lazily by render and never removed. The mouse handlers only look entries up and
     * never create them.
     */
    private static final Map<BlockPos, CameraState> CAMERA_BY_PANEL = new HashMap<>();

    /**
     * Per-panel "force 2D" flag. When set, the mouse handlers here ignore
     * input. Default false.
     */
    private static final Map<BlockPos, Boolean> FORCE_2D = new HashMap<>();
    /**
     * True only when TRUE was stored for this position; a null position or a panel never toggled
     * counts as 3D.
     */
    public static boolean isForce2D(BlockPos panelPos) {
        return panelPos != null && Boolean.TRUE.equals(FORCE_2D.get(panelPos));
    }
    /**
     * Stores immutable() so that a mutable position passed in cannot later change the map key.
     */
    public static void toggleForce2D(BlockPos panelPos) {
        if (panelPos == null) return;
        FORCE_2D.put(panelPos.immutable(), !isForce2D(panelPos));
    }

    /** Per (BlockState → BlockEntity) cache so we don't allocate per frame. */
    private static final Map<BlockState, BlockEntity> BE_CACHE = new HashMap<>();

    // ==================================================================
    // Public entry
    // ==================================================================

    /**
     * Renders the 3D viewport inside the given rectangle. Returns true if
     * something was actually drawn.
     */
    public static boolean render(GuiGraphics graphics, Font font,
                                 int lastX, int lastY, int lastW, int lastH,
                                 StatsDisplayPanelBE panel,
                                 String selectedSource,
                                 long gameTime,
                                 float partialTick) {
        // A viewport of 8 pixels or less in either direction is not drawn, and false tells the
        // caller that nothing appeared.
        if (panel == null || lastW <= 8 || lastH <= 8) return false;
        // Falls back to the panel's first link when the selected source has no matching link. With
        // no links, nothing is drawn.
        StatsDisplayPanelBE.BattleScreenLink link = findBattleScreenLinkBySource(panel, selectedSource);
        if (link == null) return false;

        // Both lists apply the same filter to the same observer list, so map i and source i belong
        // together. The source list drives hiding and the per-sensor buttons.
        List<DamageObserverVoxelMap> voxelMaps = collectVoxelMaps(link);
        List<BlockPos> mapSources = collectVoxelMapSources(link);

        // ---- Background / frame ----
        graphics.fill(lastX, lastY, lastX + lastW, lastY + lastH, 0xFF0A0D18);
        // The border sits inside the filled rectangle, 1 pixel wide on each edge.
        drawBorder(graphics, lastX, lastY, lastW, lastH, 0xFF2A3050);

        // With no cached maps yet, asks the cache for them and shows a centred placeholder. This
        // still returns true because the frame and the message were drawn.
        if (voxelMaps.isEmpty()) {
            primeRequests(link);
            String msg = "Acquiring voxel data...";
            int tw = font.width(msg);
            graphics.drawString(font, Component.literal(msg),
                lastX + (lastW - tw) / 2, lastY + lastH / 2 - 4, 0xFF6E7898, false);
            return true;
        }

        // Compute bbox over all sources for framing.
        BoundingBoxD bb = computeMergedBoundingBox(voxelMaps);
        // Cannot be null for a non-empty list; kept as a guard so the centre arithmetic never sees
        // a missing box.
        if (bb == null) {
            return true;
        }
        // Centre of the merged box. Every voxel is later shifted by minus this value, so the
        // structure spins around its middle.
        double cx = (bb.minX + bb.maxX) * 0.5;
        double cy = (bb.minY + bb.maxY) * 0.5;
        double cz = (bb.minZ + bb.maxZ) * 0.5;
        // Largest extent rather than a true diagonal, floored at 1 so the scale never divides by
        // zero. For example, a box 20 x 8 x 12 gives 20.
        double bbDiag = Math.max(1.0, Math.max(bb.maxX - bb.minX,
            Math.max(bb.maxY - bb.minY, bb.maxZ - bb.minZ)));

        // Compute integer Y range for slider. We snap to integer block
        // coordinates because voxels live on the world grid.
        int structMinY = (int) Math.floor(bb.minY);
        // maxY is exclusive (corner + dy), so the top voxel layer is ceil(maxY) - 1. For example,
        // one map at Y 60 with dy 5 gives a slider range of 60..64.
        int structMaxY = (int) Math.ceil(bb.maxY) - 1;

        // ---- Camera state ----
        BlockPos panelKey = panel.getBlockPos();
        // One camera per panel position, so two panels keep separate orientation, cut and hidden
        // sensors.
        CameraState cam = CAMERA_BY_PANEL.computeIfAbsent(panelKey, k -> new CameraState());
        cam.lastX = lastX; cam.lastY = lastY; cam.lastW = lastW; cam.lastH = lastH;
        // Refresh structure Y range.
        cam.structureMinY = structMinY;
        cam.structureMaxY = structMaxY;
        // The sentinel is replaced only once per camera. If the structure later grows, the user's
        // cut is kept, and only reset snaps it back to the new top.
        if (cam.yClipLevel == Integer.MAX_VALUE) {
            cam.yClipLevel = structMaxY;   // default: show everything
        }

        // Clock-driven spin at half a degree per AnimationClock unit. The second line folds Java's
        // signed remainder into 0..360 in case the time is negative.
        if (!cam.frozen && !cam.userDraggedThisSession) {
            cam.yaw = (float) ((AnimationClock.time(gameTime, partialTick) * 0.5) % 360.0);
            cam.yaw = ((cam.yaw % 360f) + 360f) % 360f;
        }

        // ---- Setup projection (item-style) ----
        double sceneScale = Math.min(lastW, lastH) * 0.55 / bbDiag * cam.zoom;

        // Flushes pending GUI draws before the scissor and depth clear, so earlier 2D elements are
        // neither clipped nor depth-tested against the scene.
        graphics.flush();
        graphics.enableScissor(lastX, lastY, lastX + lastW, lastY + lastH);
        // Mask 256 clears only the depth buffer, so the blocks depth-test against each other and
        // not against anything the GUI drew earlier.
        RenderSystem.clear(256, Minecraft.ON_OSX);

        PoseStack pose = graphics.pose();
        pose.pushPose();
        // Origin at the viewport centre, raised 250 units in Z so the scene is drawn over the GUI
        // layers beneath it.
        pose.translate(lastX + lastW / 2f, lastY + lastH / 2f, 250.0f);
        // The scale fits the largest extent into 55% of the shorter viewport side, times zoom. For
        // example, 200 x 120 px with extent 20 at zoom 1 gives 3.3 px per block. Y is negated
        // because world Y points up while screen Y points down.
        pose.scale((float) sceneScale, (float) -sceneScale, (float) sceneScale);
        // Pitch comes before yaw in the matrix, so the model turns about its own vertical axis
        // first and is then tilted toward the viewer.
        pose.mulPose(Axis.XP.rotationDegrees(cam.pitch));
        pose.mulPose(Axis.YP.rotationDegrees(cam.yaw));

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.setShaderTexture(0, InventoryMenu.BLOCK_ATLAS);
        Lighting.setupFor3DItems();

        BlockRenderDispatcher blockRenderer = Minecraft.getInstance().getBlockRenderer();
        // All voxels share this buffer source, and nothing reaches the screen until endBatch
        // below.
        MultiBufferSource.BufferSource buffers = graphics.bufferSource();

        // ---- Render all source voxel maps ----
        // Rendering rules per voxel:
        //   - missing now && !baseline → DO NOT RENDER (empty space)
        //   - missing now &&  baseline → render as MISSING_STATE (red glass)
        //   - present now && !baseline → render as current block + NEW_OVERLAY
        //   - present now &&  baseline → render as current block (no overlay)
        // Y-slice: voxels with vy > cam.yClipLevel are skipped entirely.
        int totalPresent = 0;
        int totalMissing = 0;
        int totalNew = 0;
        // The bounds check on the parallel source list means a map with no recorded source is
        // always drawn.
        for (int mapIndex = 0; mapIndex < voxelMaps.size(); mapIndex++) {
            DamageObserverVoxelMap map = voxelMaps.get(mapIndex);
            // Skip hidden sources entirely; their voxels are not counted.
            BlockPos srcKey = mapIndex < mapSources.size() ? mapSources.get(mapIndex) : null;
            if (srcKey != null && cam.hiddenSensors.contains(srcKey)) continue;
            // Voxel coordinates are local to each map. Adding minCorner places every source at its
            // world position, so separate sources keep their real layout.
            int offX = map.minCorner.getX();
            int offY = map.minCorner.getY();
            int offZ = map.minCorner.getZ();
            BlockState[] palette = map.palette;
            int[] indices = map.paletteIndices;
            // The z, y, x order lets the Y cut skip a whole row of x cells before any lookup.
            for (int vz = 0; vz < map.dz; vz++) {
                for (int vy = 0; vy < map.dy; vy++) {
                    // Y-slice: skip layers above the cut.
                    if (offY + vy > cam.yClipLevel) continue;
                    for (int vx = 0; vx < map.dx; vx++) {
                        int idx = map.indexFor(vx, vy, vz);
                        // Palette index 0 is treated as no block now. baselineMask says whether
                        // the cell held a block in the baseline.
                        int paletteIdx = indices[idx];
                        boolean baseline = map.baselineMask.get(idx);
                        // Empty now and empty in the baseline: nothing is drawn and nothing is
                        // counted.
                        if (paletteIdx == 0 && !baseline) continue;
                        boolean useNewOverlay = false;
                        BlockState toRender;
                        if (paletteIdx == 0) {
                            // Held a block in the baseline but is empty now: drawn as red glass
                            // and counted as missing.
                            toRender = MISSING_STATE;
                            totalMissing++;
                        } else {
                            toRender = palette[paletteIdx];
                            // Present now: it counts as new when the baseline cell was empty, and
                            // as present otherwise. New cells are kept out of the integrity ratio.
                            useNewOverlay = !baseline;
                            if (useNewOverlay) {
                                totalNew++;
                            } else {
                                totalPresent++;
                            }
                        }

                        pose.pushPose();
                        // Each cell's position is relative to the merged centre, so the unit cube
                        // is drawn from that corner in model space.
                        pose.translate(
                            (double) offX + vx - cx,
                            (double) offY + vy - cy,
                            (double) offZ + vz - cz);

                        // Full-bright packed light (block and sky light both 15), so the model's
                        // shading never depends on world lighting.
                        renderBlockState(blockRenderer, toRender, pose, buffers, 0xF000F0);
                        renderBlockEntityIfAny(toRender, pose, buffers, 0xF000F0, partialTick);
                        // "New since baseline" overlay drawn after the block
                        // so it reads as a tint. Not applied to MISSING_STATE cells.
                        if (useNewOverlay) {
                            // Drawn after the block into the same cell, so the glass reads as a
                            // tint over it.
                            renderBlockState(blockRenderer, NEW_OVERLAY_STATE, pose, buffers, 0xF000F0);
                        }

                        pose.popPose();
                    }
                }
            }
        }
        // Flushes every buffered layer while the scissor and depth test are still enabled, so it
        // must come before disableScissor and disableDepthTest.
        buffers.endBatch();

        Lighting.setupFor3DItems();

        pose.popPose();
        graphics.disableScissor();
        RenderSystem.disableDepthTest();
        // Restores flat GUI lighting for the 2D HUD that is drawn next.
        Lighting.setupForFlatItems();

        graphics.flush();

        // ---- Overlay annotations + interaction controls ----
        renderOverlay(graphics, font, lastX, lastY, lastW, lastH, voxelMaps, totalPresent, totalMissing,
            totalNew, cam, gameTime);
        // Controls are laid out on every frame, and their rectangles are stored in cam for
        // mouseClicked to hit-test.
        renderControls(graphics, font, lastX, lastY, lastW, lastH, cam, mapSources);

        // Asks for fresh data after every drawn frame; ensureFresh decides whether a fetch
        // actually happens.
        primeRequests(link);
        return true;
    }

    // ==================================================================
    // Overlay + interaction controls
    // ==================================================================

    /**
     * Draws the static HUD: title, "N sensor(s)" count, integrity, and a
     * present/missing/new breakdown. The interactive controls (freeze,
     * reset, slider, source filter) are drawn separately by
     * {@link #renderControls}.
     */
    private static void renderOverlay(GuiGraphics graphics, Font font,
                                      int lastX, int lastY, int lastW, int lastH,
                                      List<DamageObserverVoxelMap> maps,
                                      int presentTotal, int missingTotal,
                                      int newTotal,
                                      CameraState cam, long gameTime) {
        // New voxels are left out, so integrity is present / (present + missing). For example, 90
        // present and 10 missing gives 90.0%. With no counted voxels it shows 100%.
        int total = presentTotal + missingTotal;
        double integrity = total <= 0 ? 100.0 : (100.0 * presentTotal / total);
        // Below 25% is red, below 60% amber, and anything else green; for example, 50% is amber.
        int integrityColor = integrity < 25 ? 0xFFFF5050
            : integrity < 60 ? 0xFFFFC04A : 0xFF50FF90;

        graphics.drawString(font, Component.literal("Tactical Reconstruction"), lastX + 6, lastY + 6, 0xFFB8D0FF, false);

        // Counts every map found, including hidden ones. Placed left of the freeze and reset
        // buttons (4 px inset + two 16 px buttons + 3 px gap = 39 px), with a 6 px gap.
        String sensorLine = maps.size() + " sensor" + (maps.size() == 1 ? "" : "s");
        int sensorW = font.width(sensorLine);
        graphics.drawString(font, Component.literal(sensorLine),
            lastX + lastW - 39 - sensorW - 6, lastY + 6, 0xFF889EC8, false);

        // Rows start 22 px down, below the title, with a 16 px gap between the integrity value and
        // the counts.
        int breakdownY = lastY + 22;
        graphics.drawString(font, Component.literal("Integrity"),
            lastX + 6, breakdownY, 0xFF7088B8, false);
        graphics.drawString(font, Component.literal(String.format("%.1f%%", integrity)),
            lastX + 6, breakdownY + 10, integrityColor, false);

        graphics.drawString(font, Component.literal("Present " + presentTotal),
            lastX + 6, breakdownY + 26, 0xFF80C890, false);
        graphics.drawString(font, Component.literal("Missing " + missingTotal),
            lastX + 6, breakdownY + 36, 0xFFFF7060, false);
        // The padding lines the number up with the "Present" and "Missing" rows in a
        // monospace-like way.
        graphics.drawString(font, Component.literal("New     " + newTotal),
            lastX + 6, breakdownY + 46, 0xFF60A8FF, false);
    }

    /**
     * Draws the interactive controls (freeze, reset, vertical Y slider,
     * per-sensor toggles) and the yaw / zoom hint. Caches button
     * rectangles in the camera state for {@link #mouseClicked}.
     */
    private static void renderControls(GuiGraphics graphics, Font font,
                                       int lastX, int lastY, int lastW, int lastH,
                                       CameraState cam,
                                       List<BlockPos> mapSources) {
        // === Right-side icon buttons (Freeze + Reset) ===
        int btnSize = 16;
        int btnGap = 3;
        int topY = lastY + 4;
        // Everything on the right is placed from the viewport's right edge, inset 4 px.
        int rightX = lastX + lastW - 4;

        // Reset
        cam.resetBtnW = btnSize; cam.resetBtnH = btnSize;
        cam.resetBtnX = rightX - btnSize;
        cam.resetBtnY = topY;
        drawIconButton(graphics, font,
            cam.resetBtnX, cam.resetBtnY, btnSize, btnSize,
            "R", 0xFFBCD1FF, "Reset view");

        // Freeze / Resume
        cam.freezeBtnW = btnSize; cam.freezeBtnH = btnSize;
        // Freeze sits left of reset with a 3 px gap. For example, a viewport at x 0 and width 200
        // puts reset at 180..196 and freeze at 161..177.
        cam.freezeBtnX = cam.resetBtnX - btnGap - btnSize;
        cam.freezeBtnY = topY;
        // The icon shows the action a click will take: resume when frozen, pause otherwise.
        String freezeIcon = cam.frozen ? ">" : "II";
        int freezeColor = cam.frozen ? 0xFF80FF90 : 0xFFFFD060;
        drawIconButton(graphics, font,
            cam.freezeBtnX, cam.freezeBtnY, btnSize, btnSize,
            freezeIcon, freezeColor, null);

        // === Vertical Y slider on the right edge ===
        int sliderInset = 8;
        // The track starts 8 px below the buttons and is never shorter than 20 px, even in a short
        // viewport.
        int sliderTop = topY + btnSize + 8;
        int sliderBot = lastY + lastH - sliderInset - 4;
        int sliderH = Math.max(20, sliderBot - sliderTop);
        // The 4 px track ends 1 px inside the right inset.
        int sliderX = rightX - 5;
        cam.sliderTrackX = sliderX;
        cam.sliderTrackY = sliderTop;
        cam.sliderTrackW = 4;
        cam.sliderTrackH = sliderH;
        // Track background
        graphics.fill(cam.sliderTrackX, cam.sliderTrackY,
            cam.sliderTrackX + cam.sliderTrackW,
            cam.sliderTrackY + cam.sliderTrackH, 0xFF1A2238);
        // A 1 px lighter left edge on the track.
        graphics.fill(cam.sliderTrackX, cam.sliderTrackY,
            cam.sliderTrackX + 1, cam.sliderTrackY + cam.sliderTrackH,
            0xFF334268);
        // Thumb position from yClipLevel mapped over [structureMaxY .. structureMinY]
        int rangeY = Math.max(1, cam.structureMaxY - cam.structureMinY);
        // The clip level is clamped to the structure range and mapped so the top of the track
        // means the highest layer. For example, range 60..64 with the clip at 62 gives t = 0.5.
        float t = 1.0f - (float)(Math.max(cam.structureMinY, Math.min(cam.structureMaxY, cam.yClipLevel))
                          - cam.structureMinY) / (float) rangeY;
        // The thumb travels trackH - 6 because it is 6 px tall. With trackH 106 and t 0.5, it sits
        // 50 px below the track top.
        int thumbY = cam.sliderTrackY + (int)(t * (cam.sliderTrackH - 6));
        int thumbColor = cam.draggingSlider ? 0xFFFFD060 : 0xFF7FA0E0;
        graphics.fill(cam.sliderTrackX - 3, thumbY, cam.sliderTrackX + cam.sliderTrackW + 3,
            thumbY + 6, thumbColor);
        // Y label
        graphics.drawString(font, Component.literal("Y"),
            cam.sliderTrackX - 4, cam.sliderTrackY - 10, 0xFF6A7CA0, false);
        // Show current level as tiny tooltip next to thumb
        if (cam.yClipLevel < cam.structureMaxY) {
            // Shown only while the cut is below the top layer, that is, while some layers are
            // hidden.
            String yLabel = "y" + cam.yClipLevel;
            graphics.drawString(font, Component.literal(yLabel),
                cam.sliderTrackX - font.width(yLabel) - 6, thumbY - 4, 0xFF8AA0D0, false);
        }

        // === Bottom-left: per-source toggle buttons ===
        cam.sensorBtnRects.clear();
        cam.sensorBtnSources.clear();
        // With one source there are no buttons, so that source can only be hidden by nothing and
        // always stays visible.
        if (mapSources != null && mapSources.size() > 1) {
            int bx = lastX + 6;
            int by = lastY + lastH - 18;
            // Labels S1, S2, … follow the order of the source list, which is the observer order.
            int idx = 1;
            for (BlockPos src : mapSources) {
                String label = "S" + idx;
                int w = font.width(label) + 8;
                boolean hidden = cam.hiddenSensors.contains(src);
                int bg = hidden ? 0xFF221A1A : 0xFF18243A;
                int fg = hidden ? 0xFF705050 : 0xFFB8D0FF;
                graphics.fill(bx, by, bx + w, by + 14, bg);
                graphics.fill(bx, by, bx + w, by + 1, 0xFF2A3A60);
                graphics.fill(bx, by + 13, bx + w, by + 14, 0xFF080D18);
                graphics.drawString(font, Component.literal(label), bx + 4, by + 3, fg, false);
                // The stored width matches the drawn button: label width plus 4 px padding on each
                // side.
                cam.sensorBtnRects.add(new int[] { bx, by, w, 14 });
                cam.sensorBtnSources.add(src);
                bx += w + 4;
                idx++;
            }
        }

        // === Bottom-right hint ===
        String hint;
        // Yaw is shown only while not frozen; zoom is always shown.
        if (cam.frozen) {
            hint = "[Frozen]";
        } else {
            hint = "Yaw " + (int)cam.yaw;
        }
        hint += "  Zoom " + String.format("%.1fx", cam.zoom);
        int hintW = font.width(hint);
        graphics.drawString(font, Component.literal(hint),
            lastX + lastW - hintW - 6, lastY + lastH - 12, 0xFF4A5878, false);
    }

    /**
     * Bevelled square: light top and left edges, dark bottom and right. The label is centred, with
     * a 1 px downward nudge.
     */
    private static void drawIconButton(GuiGraphics graphics, Font font,
                                       int x, int y, int w, int h,
                                       String label, int color,
                                       String tooltip) {
        graphics.fill(x, y, x + w, y + h, 0xFF18243A);
        graphics.fill(x, y, x + w, y + 1, 0xFF2A3A60);
        graphics.fill(x, y + h - 1, x + w, y + h, 0xFF080D18);
        graphics.fill(x, y, x + 1, y + h, 0xFF2A3A60);
        graphics.fill(x + w - 1, y, x + w, y + h, 0xFF080D18);
        int tw = font.width(label);
        graphics.drawString(font, Component.literal(label),
            x + (w - tw) / 2, y + (h - font.lineHeight) / 2 + 1, color, false);
    }

    /**
     * A 1 px border drawn inside the given rectangle.
     */
    private static void drawBorder(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y, x + 1, y + h, color);
        graphics.fill(x + w - 1, y, x + w, y + h, color);
    }

    // ==================================================================
    // Block rendering helpers
    // ==================================================================

    private static void renderBlockState(BlockRenderDispatcher blockRenderer, BlockState state,
                                         PoseStack pose, MultiBufferSource.BufferSource buffers, int packedLight) {
        BakedModel model = blockRenderer.getBlockModel(state);
        // Translucent blocks such as stained glass go to the translucent sheet; everything else,
        // including solid blocks, goes to the cutout sheet.
        RenderType cutoutBlock = ItemBlockRenderTypes.getChunkRenderType(state);
        RenderType layer = cutoutBlock == RenderType.translucent()
            ? Sheets.translucentCullBlockSheet()
            : Sheets.cutoutBlockSheet();
        // A colour multiplier of 1, 1, 1 leaves model colours untinted.
        blockRenderer.getModelRenderer().renderModel(
            pose.last(),
            buffers.getBuffer(layer),
            state,
            model,
            1f, 1f, 1f,
            packedLight,
            OverlayTexture.NO_OVERLAY);
    }

    // ==================================================================
    // Voxel map / bbox helpers
    // ==================================================================

    private static List<DamageObserverVoxelMap> collectVoxelMaps(StatsDisplayPanelBE.BattleScreenLink link) {
        // Observers with no cached map yet are skipped, so this list can be shorter than the
        // observer list.
        List<DamageObserverVoxelMap> out = new ArrayList<>();
        if (link == null) return out;
        List<BattleObserverSnapshot> observers = link.getObservers();
        if (observers == null) return out;
        for (BattleObserverSnapshot obs : observers) {
            if (obs == null || obs.sourcePos() == null) continue;
            DamageObserverVoxelMap map = ClientObserverVoxelCache.get(obs.sourcePos());
            if (map != null) out.add(map);
        }
        return out;
    }

    /**
     * Returns the source positions parallel to {@link #collectVoxelMaps}
     * (same index as each map). Used by the renderer to look up whether a
     * given source is currently hidden.
     */
    private static List<BlockPos> collectVoxelMapSources(StatsDisplayPanelBE.BattleScreenLink link) {
        // Must keep exactly the same skip conditions as collectVoxelMaps, or index i would pair a
        // map with the wrong source.
        List<BlockPos> out = new ArrayList<>();
        if (link == null) return out;
        List<BattleObserverSnapshot> observers = link.getObservers();
        if (observers == null) return out;
        for (BattleObserverSnapshot obs : observers) {
            if (obs == null || obs.sourcePos() == null) continue;
            DamageObserverVoxelMap map = ClientObserverVoxelCache.get(obs.sourcePos());
            if (map != null) out.add(obs.sourcePos());
        }
        return out;
    }

    /**
     * Goes through every observer, including those with nothing cached yet, which is how missing
     * maps get requested at all.
     */
    private static void primeRequests(StatsDisplayPanelBE.BattleScreenLink link) {
        if (link == null) return;
        List<BattleObserverSnapshot> observers = link.getObservers();
        if (observers == null) return;
        for (BattleObserverSnapshot obs : observers) {
            if (obs == null || obs.sourcePos() == null) continue;
            ClientObserverVoxelCache.ensureFresh(obs.sourcePos());
        }
    }

    /**
     * Resolves the selected source name through the panel's registry to a position and returns the
     * link with that source position. Otherwise it returns the first non-null link, or null when
     * there is none.
     */
    private static StatsDisplayPanelBE.BattleScreenLink findBattleScreenLinkBySource(
        StatsDisplayPanelBE panel, String selectedSource) {
        if (panel == null) return null;
        BlockPos selectedPos = null;
        if (selectedSource != null && !selectedSource.isEmpty()) {
            SourceConfig config = panel.getSourceRegistry().get(selectedSource);
            if (config != null) selectedPos = config.getSourcePos();
        }
        StatsDisplayPanelBE.BattleScreenLink first = null;
        for (StatsDisplayPanelBE.BattleScreenLink link : panel.getBattleScreenLinks()) {
            if (link == null) continue;
            if (first == null) first = link;
            if (selectedPos != null && selectedPos.equals(link.getSourcePos())) return link;
        }
        return first;
    }

    /**
     * Max values are exclusive: corner plus extent.
     */
    private static final class BoundingBoxD {
        final double minX, minY, minZ, maxX, maxY, maxZ;
        BoundingBoxD(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.minX = minX; this.minY = minY; this.minZ = minZ;
            this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
        }
    }

    /**
     * Returns null for an empty list. Otherwise it returns the union of all map boxes in world
     * block coordinates.
     */
    private static BoundingBoxD computeMergedBoundingBox(List<DamageObserverVoxelMap> maps) {
        if (maps.isEmpty()) return null;
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (DamageObserverVoxelMap m : maps) {
            minX = Math.min(minX, m.minCorner.getX());
            minY = Math.min(minY, m.minCorner.getY());
            minZ = Math.min(minZ, m.minCorner.getZ());
            maxX = Math.max(maxX, m.minCorner.getX() + m.dx);
            maxY = Math.max(maxY, m.minCorner.getY() + m.dy);
            maxZ = Math.max(maxZ, m.minCorner.getZ() + m.dz);
        }
        // Guards against a box that never received a finite value.
        if (!Double.isFinite(minX)) return null;
        return new BoundingBoxD(minX, minY, minZ, maxX, maxY, maxZ);
    }

    // ==================================================================
    // Block entity helpers (chest / modded machine entities)
    // ==================================================================

    private static void renderBlockEntityIfAny(BlockState state, PoseStack pose,
                                               MultiBufferSource.BufferSource buffers,
                                               int packedLight,
                                               float partialTick) {
        // Only states that carry a block entity get an extra renderer pass, such as chests.
        if (!state.hasBlockEntity()) return;
        try {
            // One block entity instance is shared by every voxel with this state. When
            // createBlockEntity returns null, computeIfAbsent stores nothing, so that state is
            // tried again each time it is drawn.
            BlockEntity be = BE_CACHE.computeIfAbsent(state, BattleTacticalV2Viewport3D::createBlockEntity);
            if (be == null) return;
            ClientLevel lvl = Minecraft.getInstance().level;
            // Attaches the client level so that renderers which query the level find one.
            if (lvl != null && be.getLevel() != lvl) be.setLevel(lvl);
            var dispatcher = Minecraft.getInstance().getBlockEntityRenderDispatcher();
            @SuppressWarnings({"rawtypes", "unchecked"})
            BlockEntityRenderer<BlockEntity> beRenderer = dispatcher.getRenderer(be);
            if (beRenderer == null) return;
            // Drawn at the current pose, meaning the voxel's cell, even though the instance's own
            // position is BlockPos.ZERO.
            beRenderer.render(be, partialTick, pose, buffers, packedLight, OverlayTexture.NO_OVERLAY);
        } catch (Throwable ignored) {
            // BE render failures must never crash the 3D viewport.
        }
    }

    private static BlockEntity createBlockEntity(BlockState state) {
        if (state.getBlock() instanceof EntityBlock eb) {
            try {
                // Creates the instance at BlockPos.ZERO. Any failure yields null, so that block
                // simply shows without its entity pass.
                return eb.newBlockEntity(BlockPos.ZERO, state);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    // ==================================================================
    // Mouse interaction
    // ==================================================================

    private static boolean isInside(CameraState cam, double mx, double my) {
        // Half-open test against the last drawn viewport: the right and bottom edges are outside.
        return cam != null
                && mx >= cam.lastX && mx < cam.lastX + cam.lastW
                && my >= cam.lastY && my < cam.lastY + cam.lastH;
    }

    /**
     * Click handling.
     *
     *   - LEFT click on control button (freeze/reset/source/slider head) → action
     *   - LEFT click + drag on viewport body → rotate camera
     *   - RIGHT click → toggle freeze
     *   - MIDDLE click → reset
     */
    public static boolean mouseClicked(StatsDisplayPanelBE panel, double mx, double my, int button) {
        if (panel == null) return false;
        if (isForce2D(panel.getBlockPos())) return false;
        CameraState cam = CAMERA_BY_PANEL.get(panel.getBlockPos());
        // No camera, or a zero-width one, means this panel has not been rendered as 3D, so the
        // click is not consumed.
        if (cam == null || cam.lastW <= 0) return false;
        if (!isInside(cam, mx, my)) return false;

        if (button == 0) {
            // Left click — control buttons take priority; otherwise drag-camera.
            if (hitRect(mx, my, cam.freezeBtnX, cam.freezeBtnY, cam.freezeBtnW, cam.freezeBtnH)) {
                // Resuming also clears the user flag, so the clock-driven spin starts again.
                cam.frozen = !cam.frozen;
                if (!cam.frozen) cam.userDraggedThisSession = false;
                return true;
            }
            // Reset restores the starting orientation and zoom, shows all layers and unhides every
            // source.
            if (hitRect(mx, my, cam.resetBtnX, cam.resetBtnY, cam.resetBtnW, cam.resetBtnH)) {
                cam.yaw = 30f;
                cam.pitch = 25f;
                cam.zoom = 1.0f;
                cam.frozen = false;
                cam.userDraggedThisSession = false;
                cam.yClipLevel = cam.structureMaxY;
                cam.hiddenSensors.clear();
                return true;
            }
            // Sensor toggle buttons
            for (int i = 0; i < cam.sensorBtnRects.size(); i++) {
                int[] r = cam.sensorBtnRects.get(i);
                if (hitRect(mx, my, r[0], r[1], r[2], r[3])) {
                    BlockPos src = cam.sensorBtnSources.get(i);
                    // remove returns false when the source was visible, and then it is added, so
                    // each click flips that sensor.
                    if (!cam.hiddenSensors.remove(src)) cam.hiddenSensors.add(src);
                    return true;
                }
            }
            // Slider thumb hit (we accept hits anywhere on the track for
            // simpler UX, mapping click Y → level)
            if (hitRect(mx, my, cam.sliderTrackX - 6, cam.sliderTrackY - 4,
                        cam.sliderTrackW + 12, cam.sliderTrackH + 8)) {
                // The hit area pads the 4 px track by 6 px on each side and 4 px above and below.
                // The click sets the level at once, and the flag lets mouseDragged keep following
                // the cursor.
                cam.draggingSlider = true;
                applySliderDrag(cam, my);
                return true;
            }
            // Main left-drag — start camera orbit
            cam.dragging = true;
            cam.dragButton = 0;
            cam.userDraggedThisSession = true;
            return true;
        }
        // Right click does the same as the freeze button.
        if (button == 1) {
            cam.frozen = !cam.frozen;
            if (!cam.frozen) cam.userDraggedThisSession = false;
            return true;
        }
        // Middle click does the same as the reset button.
        if (button == 2) {
            cam.yaw = 30f;
            cam.pitch = 25f;
            cam.zoom = 1.0f;
            cam.frozen = false;
            cam.userDraggedThisSession = false;
            cam.yClipLevel = cam.structureMaxY;
            cam.hiddenSensors.clear();
            return true;
        }
        // Other buttons inside the viewport are not consumed.
        return false;
    }

    private static boolean hitRect(double mx, double my, int x, int y, int w, int h) {
        // A zero-sized rectangle never counts as a hit.
        if (w <= 0 || h <= 0) return false;
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static void applySliderDrag(CameraState cam, double my) {
        if (cam.sliderTrackH <= 0) return;
        // Maps the cursor over the thumb's travel. For example, trackY 40, trackH 106 and my 90
        // give frac 0.5; with range 60..64 the level becomes round(64 - 2) = 62.
        double frac = (my - cam.sliderTrackY) / Math.max(1, cam.sliderTrackH - 6);
        frac = Math.max(0.0, Math.min(1.0, frac));
        // Top of track == structureMaxY (full height); bottom == structureMinY.
        int rangeY = Math.max(1, cam.structureMaxY - cam.structureMinY);
        cam.yClipLevel = (int) Math.round(cam.structureMaxY - frac * rangeY);
    }

    /**
     * Drag handler. Moves the Y slider while it is held, otherwise applies
     * yaw + pitch when a camera drag was started by mouseClicked with the
     * same button.
     */
    public static boolean mouseDragged(StatsDisplayPanelBE panel, double mx, double my,
                                       int button, double dx, double dy) {
        if (panel == null) return false;
        if (isForce2D(panel.getBlockPos())) return false;
        CameraState cam = CAMERA_BY_PANEL.get(panel.getBlockPos());
        if (cam == null) return false;
        // There is no inside check here, so slider and orbit drags keep working after the cursor
        // leaves the viewport.
        if (cam.draggingSlider && button == 0) {
            applySliderDrag(cam, my);
            return true;
        }
        if (!cam.dragging || cam.dragButton != button) return false;
        // Horizontal drag turns yaw, vertical drag tilts pitch (clamped).
        cam.yaw = ((cam.yaw + (float)(dx * 0.5)) % 360f + 360f) % 360f;
        // Pitch is clamped to ±89 so the view never flips over the pole.
        cam.pitch = Math.max(-89f, Math.min(89f, cam.pitch + (float)(dy * 0.5)));
        return true;
    }

    public static boolean mouseReleased(StatsDisplayPanelBE panel, double mx, double my, int button) {
        if (panel == null) return false;
        if (isForce2D(panel.getBlockPos())) return false;
        CameraState cam = CAMERA_BY_PANEL.get(panel.getBlockPos());
        if (cam == null) return false;
        // Both kinds of drag are checked, so one release ends whichever one the button started.
        boolean handled = false;
        if (cam.draggingSlider && button == 0) {
            cam.draggingSlider = false;
            handled = true;
        }
        if (cam.dragging && cam.dragButton == button) {
            cam.dragging = false;
            cam.dragButton = -1;
            handled = true;
        }
        return handled;
    }

    public static boolean mouseScrolled(StatsDisplayPanelBE panel,
                                        double mx, double my, double delta) {
        if (panel == null || delta == 0) return false;
        if (isForce2D(panel.getBlockPos())) return false;
        CameraState cam = CAMERA_BY_PANEL.get(panel.getBlockPos());
        if (cam == null || cam.lastW <= 0) return false;
        if (!isInside(cam, mx, my)) return false;
        // Each notch scales by 1.15 up or down, clamped to 0.15..8. For example, zoom 1.0 becomes
        // 1.15, then 1.3225.
        double factor = delta > 0 ? 1.15 : 1.0 / 1.15;
        cam.zoom = (float) Math.max(0.15, Math.min(8.0, cam.zoom * factor));
        // Zooming also stops the automatic spin, just as a drag does.
        cam.userDraggedThisSession = true;
        return true;
    }
}
