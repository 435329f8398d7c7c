/*
 * Draws a pump's spinning impeller and its power cables on the client. The impeller partial is
 * turned about the vertical line through the block centre by the angle the block entity gives for
 * this partial tick, inside its own pose push so the turn does not reach the cables. Each link is
 * then drawn through PowerConnectorRenderer from the block centre to the linked block's anchor,
 * with culling off and a widened view distance.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.blockentity.FluidPumpBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class FluidPumpRenderer implements BlockEntityRenderer<FluidPumpBE> {

    public FluidPumpRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(FluidPumpBE be, float partialTick, PoseStack ms,
                       MultiBufferSource buffer, int light, int overlay) {
        BlockState state = be.getBlockState();

        float angle = be.renderAngle(partialTick);
        ms.pushPose();
        // Translating to the centre before rotating, and back afterwards, keeps the impeller
        // spinning in place instead of around the block's corner.
        ms.translate(0.5, 0, 0.5);
        ms.mulPose(Axis.YP.rotationDegrees(angle));
        ms.translate(-0.5, 0, -0.5);
        CachedBuffers.partial(ModPartialModels.FLUID_PUMP_IMPELLER, state)
                .light(light)
                .renderInto(ms, buffer.getBuffer(RenderType.solid()));
        ms.popPose();

        if (!be.links().isEmpty()) {
            BlockPos pos = be.getBlockPos();
            VertexConsumer vc = PowerConnectorRenderer.wireBuffer(buffer);
            // Read after popPose, so the cables use the block's unrotated frame.
            Matrix4f pose = ms.last().pose();
            for (BlockPos to : be.links()) {
                if (!PowerConnectorRenderer.drawsSpan(be.getLevel(), pos, to)) continue;
                Vec3 t = PowerConnectorRenderer.attachPoint(be.getLevel(), to, pos);
                // The far anchor is shifted by the block delta into this block's frame. Links that
                // drawsSpan rejects were already skipped above.
                PowerConnectorRenderer.drawCable(vc, pose, be.getLevel(), pos, to,
                        0.5f, 0.5f, 0.5f,
                        (float) (to.getX() - pos.getX() + t.x),
                        (float) (to.getY() - pos.getY() + t.y),
                        (float) (to.getZ() - pos.getZ() + t.z), light, be.tierOf(to));
            }
        }
    }

    @Override
    public boolean shouldRenderOffScreen(FluidPumpBE be) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(FluidPumpBE be) {
        // see PowerConnectorRenderer.wireBounds
        return PowerConnectorRenderer.wireBounds(be.getBlockPos(), be.links());
    }

    @Override
    public int getViewDistance() {
        // 64 blocks plus the wire range, clamped to the configured cap, so long spans stay visible
        // as far as they can reach.
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }

}
