/*
 * Draws nothing but the antenna of a block entity that implements RangeAttachment, passing all
 * drawing to AntennaRendererHelper. It keeps drawing when the block's bounds leave the view, out
 * to a configured distance.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.antenna.RangeAttachment;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders only the antenna of a {@link RangeAttachment} block entity, through
 * {@link AntennaRendererHelper}.
 *
 * @param <T> the block entity type
 */
@OnlyIn(Dist.CLIENT)
public class AntennaOnlyRenderer<T extends BlockEntity & RangeAttachment> implements BlockEntityRenderer<T> {

    /**
     * Nothing is taken from the context.
     */
    public AntennaOnlyRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight, int packedOverlay) {
        // The partial tick is not passed on, so the antenna does not depend on it.
        AntennaRendererHelper.render(blockEntity, poseStack, bufferSource, packedLight, packedOverlay);
    }

    @Override
    public boolean shouldRenderOffScreen(T blockEntity) {
        return true;
    }

    @Override
    public int getViewDistance() {
        // Asks ModConfiguration to cap a requested view distance of 64 blocks.
        return ModConfiguration.cappedViewDistance(64);
    }
}
