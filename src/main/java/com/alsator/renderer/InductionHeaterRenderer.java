/*
 * Draws a powered heater block: a half shaft under the block that turns with its kinetic rotation,
 * then the stack being cooked, laid flat on the top plate as a pile of copies. renderSafe draws
 * the shaft first and then passes the same pose stack, buffers and light to renderPlateFood. That
 * method reads the stack from the block entity on every frame, and the renderer keeps no state
 * besides the item renderer.
 */
package com.alsator.renderer;

import com.alsator.blockentity.InductionHeaterBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class InductionHeaterRenderer extends KineticBlockEntityRenderer<InductionHeaterBE> {

    /**
     * Height of the plate surface in block units. Food layers start 0.005 above it so they do not
     * z-fight with the plate.
     */
    private static final float PLATE_TOP = 0.75f;
    private final ItemRenderer itemRenderer;

    public InductionHeaterRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx);
        this.itemRenderer = ctx.getItemRenderer();
    }

    @Override
    protected void renderSafe(InductionHeaterBE be, float partialTicks, PoseStack ms,
                              MultiBufferSource buffer, int light, int overlay) {
        // Half shaft pointing down, nudged slightly below the block
        standardKineticRotationTransform(
                CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, be.getBlockState(), Direction.DOWN),
                be, light)
                .translate(0.0, -0.03125, 0.0)
                .renderInto(ms, buffer.getBuffer(RenderType.solid()));

        renderPlateFood(be, ms, buffer, light, overlay);
    }

    private void renderPlateFood(InductionHeaterBE be, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        ItemStack cookStack = be.getCookStack();
        // An empty stack draws nothing; the shaft has already been drawn at this point.
        if (cookStack.isEmpty()) return;

        // One visible layer per 16 items
        int visible = 1 + (cookStack.getCount() - 1) / 16;
        // The block position packed into a long and cut to an int gives each heater its own fixed
        // seed, so the pile does not change between frames.
        int seed = (int) be.getBlockPos().asLong();

        for (int i = 0; i < visible; i++) {
            ms.pushPose();
            ms.translate(0.5f, PLATE_TOP + 0.005f + i * 0.045f, 0.5f);
            // Each layer shifts the seed by a further 5 bits and adds 37°, so the layers fan out.
            // Java's % keeps the sign, so a negative seed gives a negative yaw, which is still a
            // valid angle.
            float yaw = ((seed >> (i * 5)) % 360) + i * 37f;
            ms.mulPose(Axis.YP.rotationDegrees(yaw));
            // The 90° turn about X lays the item flat on the plate after the yaw has been applied.
            ms.mulPose(Axis.XP.rotationDegrees(90));
            ms.scale(0.45f, 0.45f, 0.45f);
            itemRenderer.renderStatic(cookStack, ItemDisplayContext.FIXED, light, overlay,
                    ms, buffer, be.getLevel(), seed + i);
            ms.popPose();
        }
    }
}
