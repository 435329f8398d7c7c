/*
 * Supplies the camera item's custom renderer, a single lazily created instance that reuses the
 * block entity's draw routine with the rig in its rest pose. The model is shrunk about the block's
 * centre column before drawing.
 */
package com.alsator.cinecam.client;

import com.alsator.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws the camera item as the rig in its rest pose, scaled to fit. */
public final class CineCameraItemRenderer extends BlockEntityWithoutLevelRenderer {

    private static final float FIT = 0.42f;
    /**
     * Created on first get, because the constructor needs the running client's dispatcher and
     * entity models.
     */
    private static CineCameraItemRenderer instance;

    private CineCameraItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    public static CineCameraItemRenderer get() {
        if (instance == null) instance = new CineCameraItemRenderer();
        return instance;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx,
                             PoseStack pose, MultiBufferSource buffer,
                             int light, int overlay) {
        pose.pushPose();
        // Translate, scale, translate back: a model point at x = 0.5 stays at 0.5, while x = 0
        // moves to 0.5 - 0.42 × 0.5 = 0.29, so the footprint shrinks to 0.42 wide around the
        // centre. The model is lifted 0.02.
        pose.translate(0.5f, 0.02f, 0.5f);
        pose.scale(FIT, FIT, FIT);
        pose.translate(-0.5f, 0f, -0.5f);
        // The same light is passed for both the tripod and the head, since an item has no block
        // above to sample.
        CineCameraRenderer.draw(pose, buffer, ModBlocks.CINE_CAMERA.getDefaultState(),
                light, light, CineCameraRenderer.Pose.REST);
        pose.popPose();
    }
}
