/*
 * Draws a slowly spinning miniature of damage-observer voxel maps inside a Stats Display Panel
 * multiblock. render picks the panel's first link with view mode 1 and gathers the maps that
 * ClientObserverVoxelCache already holds for that link's observer positions. It fits their
 * combined bounding box onto the panel face and passes every cell to renderVoxels, which draws
 * block models, any block-entity renderer output and a tinted layer over changed cells. After
 * drawing, or when no map is cached yet, it calls ensureFresh for each observer position. All
 * state is static, including a shared cache of placeholder block entities.
 */
package com.alsator.client.battle;

import com.alsator.battle.BattleObserverSnapshot;
import com.alsator.battle.DamageObserverVoxelMap;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsDisplayPanelBE.BattleScreenLink;
import com.alsator.client.AnimationClock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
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
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders observer voxel maps as a 3D block-mesh hologram inside the linked
 * Stats Display Panel. The hologram rotates slowly around its vertical axis.
 *
 * <p>Only runs for battle links with the V2 view mode. Client-only.</p>
 */
public final class BattleTacticalV2PanelHologram {
    /**
     * Drawn in place of a cell whose palette index is 0 while its baseline bit is set.
     */
    private static final BlockState MISSING_STATE = Blocks.RED_STAINED_GLASS.defaultBlockState();
    /**
     * Drawn over a cell's own block when that cell has a palette entry but no baseline bit.
     */
    private static final BlockState NEW_OVERLAY_STATE = Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState();

    /**
     * One placeholder block entity per block state, reused by every voxel of that state across
     * frames; entries are never removed. Because computeIfAbsent stores nothing when the factory
     * returns null, states whose entity cannot be created are tried again on each draw.
     */
    private static final Map<BlockState, BlockEntity> BE_CACHE = new HashMap<>();

    private BattleTacticalV2PanelHologram() {
    }

    /**
     * Runs once per panel draw, with the pose at the panel block's origin; nothing is drawn
     * without a view-mode-1 link and at least one cached map.
     */
    public static void render(
        StatsDisplayPanelBE be,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight,
        float partialTick
    ) {
        if (be == null) {
            return;
        }
        BattleScreenLink link = findV2Link(be);
        if (link == null) {
            return;
        }

        List<DamageObserverVoxelMap> maps = collectVoxelMaps(link);
        if (maps.isEmpty()) {
            primeRequests(link);
            return;
        }

        BoundingBoxD bb = computeBox(maps);
        if (bb == null) {
            return;
        }

        // Centre and extent come from the union box. For example, one map at x=10 with dx=4 gives
        // minX 10, maxX 14, centre 12 and spanX 4.
        double centerX = (bb.minX + bb.maxX) * 0.5;
        double centerY = (bb.minY + bb.maxY) * 0.5;
        double centerZ = (bb.minZ + bb.maxZ) * 0.5;
        double spanX = bb.maxX - bb.minX;
        double spanY = bb.maxY - bb.minY;
        double spanZ = bb.maxZ - bb.minZ;
        // The largest span drives one uniform scale so proportions stay true; the floor of 1.0
        // keeps the divisor at least 1 even when every map has zero size.
        double span = Math.max(1.0, Math.max(spanX, Math.max(spanY, spanZ)));

        BlockState panelState = be.getBlockState();
        // Panels without a horizontal facing are treated as facing north.
        Direction front = panelState.hasProperty(HorizontalDirectionalBlock.FACING)
            ? panelState.getValue(HorizontalDirectionalBlock.FACING)
            : Direction.NORTH;

        int multiblockW = be.getMultiblockWidth();
        int multiblockH = be.getMultiblockHeight();

        Level level = be.getLevel();
        long gameTime = level == null ? 0L : level.getGameTime();
        // Yaw grows by 0.6 degrees per animation-clock unit and wraps at 360; a clock value of 700
        // gives 420, so yaw 60. Passing partialTick keeps the spin smooth between ticks.
        double angle = AnimationClock.time(gameTime, partialTick) * 0.6D;
        float yaw = (float) (angle % 360.0);

        poseStack.pushPose();
        // Rotating about the centre of the panel block, not its corner, keeps the block in place
        // while turning it to its facing: SOUTH 180, EAST 270, WEST 90, anything else 0.
        poseStack.translate(0.5D, 0.5D, 0.5D);
        float yawRotation = switch (front) {
            case SOUTH -> 180f;
            case EAST -> 270f;
            case WEST -> 90f;
            default -> 0f;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(yawRotation));
        poseStack.translate(-0.5D, -0.5D, -0.5D);

        // Moves to the middle of the whole multiblock face and 0.4 blocks along negative Z in the
        // turned frame. The scale fits the largest span into 55% of the shorter panel side: a 3x2
        // panel with span 10 gets 2*0.55/10 = 0.11, so the model is 1.1 blocks across.
        poseStack.translate(0.5D * multiblockW, 0.5D * multiblockH, -0.4D);
        float scale = (float) (Math.min(multiblockW, multiblockH) * 0.55D / span);
        poseStack.scale(scale, scale, scale);
        // Pose multiplications act on vertices last-first, so each voxel spins about the model's
        // vertical axis first and the spinning model is then tilted 22 degrees about X.
        poseStack.mulPose(Axis.XP.rotationDegrees(22f));
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));

        renderVoxels(maps, centerX, centerY, centerZ, poseStack, buffer, 15728880, partialTick, Minecraft.getInstance().getBlockRenderer());

        poseStack.popPose();

        // ensureFresh runs after drawing as well as on the empty path, once per non-null observer
        // position.
        primeRequests(link);
    }

    /**
     * Walks every cell of each map in z, y, x order and places it relative to the union centre, so
     * maps at different corners share one frame. For example, cell x=0 of a map at minX 10 with
     * centre 12 lands at -2, and since block models fill a unit cube, a dx of 4 spans -2 to 2.
     */
    private static void renderVoxels(
        List<DamageObserverVoxelMap> maps,
        double centerX,
        double centerY,
        double centerZ,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight,
        float partialTick,
        BlockRenderDispatcher blockRenderer
    ) {
        for (DamageObserverVoxelMap map : maps) {
            int minX = map.minCorner.getX();
            int minY = map.minCorner.getY();
            int minZ = map.minCorner.getZ();
            BlockState[] palette = map.palette;
            int[] indices = map.paletteIndices;

            for (int z = 0; z < map.dz; z++) {
                for (int y = 0; y < map.dy; y++) {
                    for (int x = 0; x < map.dx; x++) {
                        int idx = map.indexFor(x, y, z);
                        int paletteIdx = indices[idx];
                        boolean baseline = map.baselineMask.get(idx);
                        // Palette index and baseline bit give four cases: 0 and unset is empty and
                        // skipped; 0 and set draws MISSING_STATE; nonzero and set draws the
                        // palette block; nonzero and unset draws the palette block plus the
                        // NEW_OVERLAY_STATE layer.
                        if (paletteIdx == 0 && !baseline) {
                            continue;
                        }

                        BlockState state;
                        boolean addNewOverlay;
                        if (paletteIdx == 0) {
                            state = MISSING_STATE;
                            addNewOverlay = false;
                        } else {
                            state = palette[paletteIdx];
                            addNewOverlay = !baseline;
                        }

                        // Skip baseline blocks fully enclosed by opaque neighbours.
                        if (paletteIdx > 0
                            && baseline
                            && state.canOcclude()
                            && occludes(map, x + 1, y, z)
                            && occludes(map, x - 1, y, z)
                            && occludes(map, x, y + 1, z)
                            && occludes(map, x, y - 1, z)
                            && occludes(map, x, y, z + 1)
                            && occludes(map, x, y, z - 1)) {
                            // Only plain baseline cells are culled, so missing and new cells
                            // always draw with their markers. A cell on the map's edge always
                            // draws, because out-of-range neighbours never occlude.
                            continue;
                        }

                        poseStack.pushPose();
                        poseStack.translate((minX + x) - centerX, (minY + y) - centerY, (minZ + z) - centerZ);
                        renderBlockState(blockRenderer, state, poseStack, buffer, packedLight);
                        // The block entity is drawn after the model, so blocks whose looks come
                        // from an entity renderer still appear; the overlay goes last in the same
                        // cell transform.
                        renderBlockEntityIfAny(state, poseStack, buffer, packedLight, partialTick);
                        if (addNewOverlay) {
                            renderBlockState(blockRenderer, NEW_OVERLAY_STATE, poseStack, buffer, packedLight);
                        }
                        poseStack.popPose();
                    }
                }
            }
        }
    }

    /**
     * A neighbour counts as occluding only if it lies inside this map, has a nonzero palette index
     * and its state can occlude. The baseline bit is not checked, so new cells also hide their
     * neighbours.
     */
    private static boolean occludes(DamageObserverVoxelMap map, int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= map.dx || y >= map.dy || z >= map.dz) {
            return false;
        }
        int paletteIdx = map.paletteIndices[map.indexFor(x, y, z)];
        if (paletteIdx <= 0) {
            return false;
        }
        BlockState state = map.palette[paletteIdx];
        return state != null && state.canOcclude();
    }

    private static void renderBlockState(
        BlockRenderDispatcher blockRenderer,
        BlockState state,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight
    ) {
        BakedModel model = blockRenderer.getBlockModel(state);
        // Blocks whose chunk layer is translucent go to the culled translucent sheet; all others,
        // solid ones included, go to the cutout sheet. Colour multipliers of 1 leave textures
        // untinted.
        RenderType renderType = ItemBlockRenderTypes.getChunkRenderType(state) == RenderType.translucent()
            ? Sheets.translucentCullBlockSheet()
            : Sheets.cutoutBlockSheet();
        blockRenderer.getModelRenderer().renderModel(
            poseStack.last(),
            buffer.getBuffer(renderType),
            state,
            model,
            1f, 1f, 1f,
            packedLight,
            OverlayTexture.NO_OVERLAY
        );
    }

    private static void renderBlockEntityIfAny(
        BlockState state,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int packedLight,
        float partialTick
    ) {
        // Exits early, before touching the cache, for states without a block entity.
        if (!state.hasBlockEntity()) {
            return;
        }
        // Any failure in creation, level assignment or the entity renderer is swallowed, so a
        // failing state loses only its entity layer while its model and the rest of the map still
        // draw.
        try {
            BlockEntity be = BE_CACHE.computeIfAbsent(state, BattleTacticalV2PanelHologram::createBlockEntity);
            if (be == null) {
                return;
            }
            ClientLevel level = Minecraft.getInstance().level;
            // The shared placeholder is pointed at the current client level and is reassigned
            // after the level changes.
            if (level != null && be.getLevel() != level) {
                be.setLevel(level);
            }
            BlockEntityRenderer<BlockEntity> beRenderer = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(be);
            if (beRenderer == null) {
                return;
            }
            beRenderer.render(be, partialTick, poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
        } catch (Throwable ignored) {
            // Best effort only.
        }
    }

    /**
     * Builds a detached block entity at BlockPos.ZERO for drawing only; non-entity blocks and any
     * thrown error give null.
     */
    private static BlockEntity createBlockEntity(BlockState state) {
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) {
            return null;
        }
        try {
            return entityBlock.newBlockEntity(BlockPos.ZERO, state);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first non-null link whose view mode is 1, so when several links match, only the
     * earliest in the panel's list is shown.
     */
    private static BattleScreenLink findV2Link(StatsDisplayPanelBE be) {
        for (BattleScreenLink link : be.getBattleScreenLinks()) {
            if (link == null) continue;
            if (link.getBattleViewMode() != 1) continue;
            return link;
        }
        return null;
    }

    /**
     * Keeps only observers that have a non-null source position and a cached map, so a partial set
     * still renders while other maps are absent. The result is never null.
     */
    private static List<DamageObserverVoxelMap> collectVoxelMaps(BattleScreenLink link) {
        List<DamageObserverVoxelMap> out = new ArrayList<>();
        if (link == null) {
            return out;
        }
        List<BattleObserverSnapshot> observers = link.getObservers();
        if (observers == null) {
            return out;
        }
        for (BattleObserverSnapshot snap : observers) {
            if (snap == null || snap.sourcePos() == null) {
                continue;
            }
            DamageObserverVoxelMap map = ClientObserverVoxelCache.get(snap.sourcePos());
            if (map != null) {
                out.add(map);
            }
        }
        return out;
    }

    /**
     * Null links, null observer lists and null entries are tolerated the same way as in
     * collectVoxelMaps.
     */
    private static void primeRequests(BattleScreenLink link) {
        if (link == null) {
            return;
        }
        List<BattleObserverSnapshot> observers = link.getObservers();
        if (observers == null) {
            return;
        }
        for (BattleObserverSnapshot snap : observers) {
            if (snap == null || snap.sourcePos() == null) {
                continue;
            }
            ClientObserverVoxelCache.ensureFresh(snap.sourcePos());
        }
    }

    /**
     * Union of all map extents, with each max side exclusive as minCorner plus size. The infinity
     * check guards against a box that never received a value.
     */
    private static BoundingBoxD computeBox(List<DamageObserverVoxelMap> maps) {
        if (maps.isEmpty()) {
            return null;
        }
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (DamageObserverVoxelMap map : maps) {
            minX = Math.min(minX, map.minCorner.getX());
            minY = Math.min(minY, map.minCorner.getY());
            minZ = Math.min(minZ, map.minCorner.getZ());
            maxX = Math.max(maxX, map.minCorner.getX() + map.dx);
            maxY = Math.max(maxY, map.minCorner.getY() + map.dy);
            maxZ = Math.max(maxZ, map.minCorner.getZ() + map.dz);
        }
        if (!Double.isFinite(minX)) {
            return null;
        }
        return new BoundingBoxD(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Immutable holder for the union bounds, in block units.
     */
    private static final class BoundingBoxD {
        final double minX;
        final double minY;
        final double minZ;
        final double maxX;
        final double maxY;
        final double maxZ;

        BoundingBoxD(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }
}
