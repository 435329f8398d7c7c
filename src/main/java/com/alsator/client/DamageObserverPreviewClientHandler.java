/*
 * Shows a preview of a damage observer while the player's crosshair rests on one. Each tick call
 * checks the hit result and, if its block entity is a DamageObserverBE, refreshes up to three
 * outlines in the catnip Outliner. These are the observer's own shape bounds, the watched volume
 * tinted by category, and an anchor box when the watch mode is not SINGLE_BLOCK. For any other
 * target, clearPreview removes all three. The previewVisible flag makes repeated clears cost
 * nothing once the outlines are gone.
 */
package com.alsator.client;

import com.alsator.blockentity.DamageObserverBE;
import com.alsator.blockentity.DamageObserverSettings;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DamageObserverPreviewClientHandler {
    /**
     * These are fixed identity keys, so each call addresses the same three outlines and
     * clearPreview can remove them by key.
     */
    private static final Object OBSERVER_SLOT = new Object();
    private static final Object WATCH_VOLUME_SLOT = new Object();
    private static final Object ANCHOR_SLOT = new Object();

    private static final float OBSERVER_LINE_WIDTH = 1f / 32f;
    private static final float WATCH_LINE_WIDTH = 1f / 14f;
    private static final float ANCHOR_LINE_WIDTH = 0.05f;

    private static boolean previewVisible;

    private DamageObserverPreviewClientHandler() {
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || !(minecraft.hitResult instanceof BlockHitResult blockHit)) {
            clearPreview();
            return;
        }

        Level level = minecraft.level;
        BlockPos hoveredPos = blockHit.getBlockPos();
        if (!(level.getBlockEntity(hoveredPos) instanceof DamageObserverBE observer)) {
            clearPreview();
            return;
        }

        // Both boxes are inflated slightly so their lines sit just outside the faces they
        // surround. The watched volume is pushed out further, so it stays distinct from the
        // observer's own box.
        AABB observerBounds = getHoveredBounds(level, hoveredPos).inflate(0.003);
        AABB watchedBounds = getWatchedBounds(observer).inflate(0.01);
        int color = categoryColor(observer.getSettings().getCategory());
        Outliner.getInstance()
                .showAABB(OBSERVER_SLOT, observerBounds)
                .colored(0x4AD9FF)
                .disableLineNormals()
                .lineWidth(OBSERVER_LINE_WIDTH);
        Outliner.getInstance()
                .showAABB(WATCH_VOLUME_SLOT, watchedBounds)
                .colored(color)
                .disableLineNormals()
                .lineWidth(WATCH_LINE_WIDTH);

        boolean anchored = observer.getSettings().getWatchMode() != DamageObserverSettings.WatchMode.SINGLE_BLOCK;
        if (anchored) {
            Outliner.getInstance()
                    .showAABB(ANCHOR_SLOT, new AABB(observer.getObservedAnchorPos()).inflate(0.04))
                    .colored(0xFFC15E)
                    .disableLineNormals()
                    .lineWidth(ANCHOR_LINE_WIDTH);
        } else {
            // Removing the anchor here clears a stale anchor box when an observer switches back to
            // single-block mode.
            Outliner.getInstance().remove(ANCHOR_SLOT);
        }

        // This is set only after the outlines are shown. clearPreview returns early while it is
        // false.
        previewVisible = true;
    }

    public static void clearPreview() {
        if (!previewVisible) {
            return;
        }
        Outliner.getInstance().remove(OBSERVER_SLOT);
        Outliner.getInstance().remove(WATCH_VOLUME_SLOT);
        Outliner.getInstance().remove(ANCHOR_SLOT);
        previewVisible = false;
    }

    /**
     * Block positions are minimum corners, so the max corner is extended by 1. For example, min
     * (0,0,0) and max (2,0,0) give a box 3 wide, 1 tall and 1 deep.
     */
    private static AABB getWatchedBounds(DamageObserverBE observer) {
        BlockPos min = observer.getObservedMinPos();
        BlockPos max = observer.getObservedMaxPos();
        return new AABB(
                min.getX(),
                min.getY(),
                min.getZ(),
                max.getX() + 1,
                max.getY() + 1,
                max.getZ() + 1
        );
    }

    /**
     * An empty shape falls back to the full block cube. Otherwise the shape's local bounds are
     * shifted to the block's world position.
     */
    private static AABB getHoveredBounds(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        VoxelShape shape = state.getShape(level, pos);
        if (shape.isEmpty()) {
            return new AABB(pos);
        }
        return shape.bounds().move(pos);
    }

    /**
     * The switch has a case for each of the six categories and returns an RGB value without alpha
     * for Outliner's colored.
     */
    private static int categoryColor(DamageObserverSettings.ObserverCategory category) {
        return switch (category) {
            case HULL -> 0xFF5D69;
            case LIFT -> 0x4AD9FF;
            case POWER -> 0xFFC15E;
            case WEAPONS -> 0xFF7F50;
            case CONTROL -> 0x62E8A3;
            case CARGO -> 0xA985FF;
        };
    }
}
