/*
 * Draws the food on a range's grill as a stack of flat item copies above the block, with one copy
 * for each three items. The stack is read from the block entity on every frame, and the only thing
 * kept is the item renderer taken from the context.
 */
package com.alsator.renderer;

import com.alsator.blockentity.InductionRangeBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class InductionRangeRenderer implements BlockEntityRenderer<InductionRangeBE> {

    /**
     * Grill surface height in block units. Layers sit 0.005 above it, then 0.04 apart.
     */
    private static final float GRILL_TOP = 0.85f;
    private final ItemRenderer itemRenderer;

    public InductionRangeRenderer(BlockEntityRendererProvider.Context ctx) {
        this.itemRenderer = ctx.getItemRenderer();
    }

    @Override
    public void render(InductionRangeBE be, float partialTicks, PoseStack ms,
                       MultiBufferSource buffer, int light, int overlay) {
        ItemStack food = be.displayedFood();
        if (food.isEmpty()) return;

        // One visible layer per 3 items
        int visible = 1 + (food.getCount() - 1) / 3;
        // A per-block seed taken from the packed position keeps each range's yaw pattern and item
        // randomness the same from frame to frame.
        int seed = (int) be.getBlockPos().asLong();

        for (int i = 0; i < visible; i++) {
            ms.pushPose();
            ms.translate(0.5f, GRILL_TOP + 0.005f + i * 0.04f, 0.5f);
            // The same yaw pattern as the heater: 5 more bits of seed for each layer plus 37°, so
            // stacked copies do not line up.
            float yaw = ((seed >> (i * 5)) % 360) + i * 37f;
            ms.mulPose(Axis.YP.rotationDegrees(yaw));
            ms.mulPose(Axis.XP.rotationDegrees(90));
            ms.scale(0.42f, 0.42f, 0.42f);
            itemRenderer.renderStatic(food, ItemDisplayContext.FIXED, light, overlay,
                    ms, buffer, be.getLevel(), seed + i);
            ms.popPose();
        }
    }
}
