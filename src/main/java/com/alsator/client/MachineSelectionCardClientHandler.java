/*
 * Shows an outline preview of what a held machine selection card would select, refreshed by
 * tick(). With no first corner, or with both corners set, it outlines the hovered block in
 * VALID_HOVER_COLOR with the thin width. With only the first corner set it outlines the area from
 * that corner to the hovered block in VALID_AREA_COLOR or INVALID_COLOR, or only the hovered block
 * in INVALID_COLOR on a dimension mismatch. The outline lives in one Outliner slot, and
 * previewVisible records whether it is shown so clearPreview() does nothing when there is nothing
 * to remove.
 */
package com.alsator.client;

import com.alsator.factorylogic.MachineSelectionCardData;
import com.alsator.item.MachineSelectionCardItem;

import javax.annotation.Nullable;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MachineSelectionCardClientHandler {
    /**
     * The single key the preview is shown and removed under, so each tick updates one outline
     * rather than adding another.
     */
    private static final Object PREVIEW_SLOT = new Object();
    private static final int VALID_HOVER_COLOR = 0x5B8CFF;
    private static final int VALID_AREA_COLOR = 0x68C586;
    private static final int INVALID_COLOR = 0xFF5A5A;
    private static final float HOVER_LINE_WIDTH = 0.03125f;
    private static final float AREA_LINE_WIDTH = 0.0625f;

    private static boolean previewVisible;

    private MachineSelectionCardClientHandler() {
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            clearPreview();
            return;
        }

        // The main hand is checked before the offhand, so with two cards the main-hand one drives
        // the preview.
        ItemStack card = getHeldCard(minecraft.player);
        if (card.isEmpty()) {
            clearPreview();
            return;
        }

        if (!(minecraft.hitResult instanceof BlockHitResult blockHitResult)
            || blockHitResult.getType() == HitResult.Type.MISS) {
            clearPreview();
            return;
        }

        Level level = minecraft.level;
        BlockPos hoveredPos = blockHitResult.getBlockPos();
        MachineSelectionCardData data = MachineSelectionCardItem.getData(card);

        AABB previewBox = null;
        float lineWidth = HOVER_LINE_WIDTH;
        int color = VALID_HOVER_COLOR;

        if (data.getFirstCorner() != null && data.getSecondCorner() == null) {
            lineWidth = AREA_LINE_WIDTH;
            if (data.hasDimensionMismatch(level.dimension().location())) {
                previewBox = getHoveredBounds(level, hoveredPos);
                color = INVALID_COLOR;
            } else {
                previewBox = data.getSelectionBounds(hoveredPos);
                // The hovered block stands in for the second corner, and 4096 is passed as the
                // limit.
                color = data.isAreaTooLarge(4096, hoveredPos)
                    ? INVALID_COLOR
                    : VALID_AREA_COLOR;
            }
        } else {
            previewBox = getHoveredBounds(level, hoveredPos);
        }

        // Any path that produced no box removes the outline rather than leaving the previous
        // tick's one on screen.
        if (previewBox == null) {
            clearPreview();
            return;
        }

        Outliner.getInstance().showAABB(PREVIEW_SLOT, previewBox)
            .colored(color)
            .disableLineNormals()
            .lineWidth(lineWidth);
        previewVisible = true;
    }

    public static void clearPreview() {
        // Skipping the remove when nothing is shown keeps ticks without a card from touching the
        // Outliner.
        if (!previewVisible) {
            return;
        }

        Outliner.getInstance().remove(PREVIEW_SLOT);
        previewVisible = false;
    }

    private static ItemStack getHeldCard(LocalPlayer player) {
        ItemStack mainHand = player.getMainHandItem();
        if (mainHand.getItem() instanceof MachineSelectionCardItem) {
            return mainHand;
        }

        ItemStack offhand = player.getOffhandItem();
        if (offhand.getItem() instanceof MachineSelectionCardItem) {
            return offhand;
        }

        return ItemStack.EMPTY;
    }

    private static @Nullable AABB getHoveredBounds(Level level, BlockPos pos) {
        VoxelShape shape = level.getBlockState(pos).getShape(level, pos);
        if (shape.isEmpty()) {
            // An empty shape falls back to the full block, so the hovered position still gets a
            // box.
            return new AABB(pos);
        }

        return shape.bounds().move(pos);
    }
}
