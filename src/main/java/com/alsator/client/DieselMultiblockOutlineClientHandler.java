/*
 * Keeps at most one box in Create's Outliner around a diesel multiblock group, under a single key.
 * showFor forces the box for a number of ticks. tick, called once per client tick, counts those
 * ticks down; otherwise it shows the box only for a hovered display link with a diesel
 * multi-structure source, and clears it in every other case. previewVisible records whether a box
 * was shown, so clearPreview only removes an existing entry.
 */
package com.alsator.client;

import com.alsator.compat.DieselCompatHelper;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side outline of an optional diesel multiblock group.
 * {@link #showFor} forces the outline for a number of ticks; otherwise it is
 * shown while the player looks at a display link whose source is a diesel
 * block in multi-structure mode.
 */
@OnlyIn(Dist.CLIENT)
public final class DieselMultiblockOutlineClientHandler {
    /**
     * Fixed outliner key: each show replaces the same box, and remove clears it.
     */
    private static final Object GROUP_SLOT = new Object();

    // Outline width: a fourteenth of a block.
    private static final float LINE_WIDTH = 1.0f / 14.0f;

    private static int forcedPreviewTicks = 0;
    private static AABB forcedBounds = null;
    private static boolean previewVisible = false;

    private DieselMultiblockOutlineClientHandler() {
    }

    public static void showFor(BlockEntity sourceBE, int durationTicks) {
        AABB raw = DieselCompatHelper.getDieselGroupBounds(sourceBE);
        if (raw == null) {
            return;
        }

        // Grown by 0.03 blocks on every side so the lines sit just outside the group's faces.
        forcedBounds = raw.inflate(0.03);
        // Taking the max keeps a longer preview from being cut short; example: with 30 ticks left,
        // a request for 20 leaves 30.
        forcedPreviewTicks = Math.max(forcedPreviewTicks, durationTicks);
        show(forcedBounds, 0x42E3D4);
    }

    public static void tick() {
        // Keep the forced preview box until its ticks run out.
        if (forcedPreviewTicks > 0 && forcedBounds != null) {
            // Example: showFor(be, 40) keeps the box for the next 40 calls to tick before the
            // hover check resumes.
            forcedPreviewTicks--;
            show(forcedBounds, 0x42E3D4);
            return;
        }

        // Reached once the forced ticks are spent, or when no bounds were ever set.
        forcedBounds = null;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            clearPreview();
            return;
        }

        if (!(mc.hitResult instanceof BlockHitResult hit)) {
            clearPreview();
            return;
        }

        Level level = mc.level;
        BlockEntity hoveredBe = level.getBlockEntity(hit.getBlockPos());
        if (!(hoveredBe instanceof DisplayLinkBlockEntity display)) {
            clearPreview();
            return;
        }

        BlockPos sourcePos = display.getSourcePosition();
        BlockEntity sourceBE = level.getBlockEntity(sourcePos);
        if (!DieselCompatHelper.isDieselSourceBlockEntity(sourceBE)) {
            clearPreview();
            return;
        }

        if (!DieselCompatHelper.isMultiStructureMode(display.getSourceConfig(), sourceBE)) {
            clearPreview();
            return;
        }

        AABB raw = DieselCompatHelper.getDieselGroupBounds(sourceBE);
        if (raw == null) {
            clearPreview();
            return;
        }

        // The hover box uses a different colour from the forced one.
        show(raw.inflate(0.03), 0xFFC15E);
    }

    public static void clearPreview() {
        // Also cancels any forced preview, so a call from outside ends it at once.
        forcedPreviewTicks = 0;
        forcedBounds = null;
        if (!previewVisible) {
            return;
        }
        Outliner.getInstance().remove(GROUP_SLOT);
        previewVisible = false;
    }

    private static void show(AABB bounds, int color) {
        Outliner.getInstance()
            .showAABB(GROUP_SLOT, bounds)
            .colored(color)
            .disableLineNormals()
            .lineWidth(LINE_WIDTH);
        previewVisible = true;
    }
}
