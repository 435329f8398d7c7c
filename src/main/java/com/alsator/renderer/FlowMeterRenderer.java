/*
 * Draws a flow meter's animated overlay as translucent square sleeves around the pipe axis, with
 * no model. A backdrop band is drawn every frame; it pulses dimly when idle and brightens with
 * flow. While fluid moves, three bright packets slide along the axis in the flow direction and
 * swell as they pass the middle. The tint comes from FluidPalette when a namespaced fluid id is
 * known, and all geometry is built along local Y, then rotated onto the block's axis.
 */
package com.alsator.renderer;

import com.alsator.block.FlowMeterBlock;
import com.alsator.blockentity.FlowMeterBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class FlowMeterRenderer implements BlockEntityRenderer<FlowMeterBE> {

    /** Tint used when no fluid id is known. */
    private static final int IDLE_COLOR = 0x3EB4CC;

    public FlowMeterRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(FlowMeterBE be, float partialTick, PoseStack ms,
                       MultiBufferSource buffer, int light, int overlay) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof FlowMeterBlock)) return;

        Direction.Axis axis = state.hasProperty(BlockStateProperties.AXIS)
                ? state.getValue(BlockStateProperties.AXIS) : Direction.Axis.Y;

        int flow = be.getFlowRateMbPerTick();
        boolean flowing = be.hasFlow() && flow > 0;
        int dir = be.getFlowDirectionSign();
        String fluidId = be.getFluidId();
        // Ids without a colon keep the idle tint. The masks below drop the palette's alpha byte.
        int baseColor = fluidId != null && fluidId.contains(":")
                ? FluidPalette.colorForFluidId(fluidId)
                : IDLE_COLOR;
        float cr = ((baseColor >> 16) & 0xFF) / 255f;
        float cg = ((baseColor >> 8) & 0xFF) / 255f;
        float cb = (baseColor & 0xFF) / 255f;

        long gameTime = be.getLevel() != null ? be.getLevel().getGameTime() : 0L;
        // Wrapping game time keeps the float small, so adding the partial tick does not lose its
        // fraction.
        float time = gameTime % 100000L + partialTick;
        // Scales flow logarithmically so that 80 mB/t or more gives full intensity. A flow of 8
        // gives ln 9 / ln 81 = 0.5, while a flow of 1 gives 0.16 and is raised to the 0.18 floor.
        float intensity = flowing
                ? Mth.clamp((float) (Math.log1p(flow) / Math.log1p(80.0D)), 0.18f, 1.0f)
                : 0f;

        ms.pushPose();
        ms.translate(0.5, 0.5, 0.5);
        // A 90 degree turn about Z maps local +Y to world -X, and a turn about X maps it to +Z.
        // This lines up the Y-oriented geometry with an X or Z pipe.
        if (axis == Direction.Axis.X) ms.mulPose(Axis.ZP.rotationDegrees(90f));
        else if (axis == Direction.Axis.Z) ms.mulPose(Axis.XP.rotationDegrees(90f));
        ms.translate(-0.5, -0.5, -0.5);

        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        var pose = ms.last().pose();

        // Dim pulsing backdrop so even a zero-flow gauge is visibly "present".
        float pane = flowing ? 0.32f + intensity * 0.6f : 0.16f + 0.10f * (float) Math.sin(time * 0.16f);
        // When idle, alpha swings between 0.06 and 0.26; when flowing, it runs from about 0.43 to
        // 0.92.
        band(vc, pose, 0.15125f, 0.84875f, 0.40f, 0.60f, cr, cg, cb, pane);

        if (flowing) {
            float dirToZ = dir >= 0 ? 1f : -1f;
            // The X rotation sends local +Y to world -X, so only that axis needs the sign flipped
            // for the packets to travel the right way.
            if (axis == Direction.Axis.X) dirToZ = -dirToZ;

            float speed = 0.012f + intensity * 0.050f;
            int packets = 3;
            for (int i = 0; i < packets; i++) {
                // Packets sit a third of a cycle apart and move faster with intensity. p runs from
                // 0 to 1 along local Y and is mirrored for negative flow.
                float phase = (time * speed + i / (float) packets) % 1f;
                float p = dirToZ >= 0f ? phase : 1f - phase;
                // bulge is 0 at both ends and 1 midway, so packets are widest and most opaque at
                // the middle of the gauge.
                float bulge = (float) Math.sin(phase * Math.PI);

                float xExtent = 0.265f + bulge * 0.060f;
                float zExtent = 0.050f + bulge * 0.055f;

                // The packet color lifts each channel toward a warm highlight, capped at 1.
                band(vc, pose, 0.5f - xExtent, 0.5f + xExtent,
                        p - zExtent, p + zExtent,
                        Math.min(1f, 0.85f + 0.15f * cr), Math.min(1f, 0.66f + 0.22f * cg),
                        Math.min(1f, 0.32f + 0.30f * cb),
                        (0.45f + intensity * 0.35f) * (0.35f + bulge * 0.65f));
            }
        }

        ms.popPose();
    }

    /** The four side faces of a square sleeve spanning [u0, u1] in X and Z
     * and [v0, v1] in Y. */
    private static void band(VertexConsumer vc, Matrix4f pose,
                             float u0, float u1, float v0, float v1,
                             float r, float g, float b, float a) {
        // Bands that are nearly invisible emit no vertices at all.
        if (a <= 0.001f) return;
        // z = u0
        quad(vc, pose, u0, v0, u0, u1, v0, u0, u1, v1, u0, u0, v1, u0, r, g, b, a);
        // z = u1
        quad(vc, pose, u1, v0, u1, u0, v0, u1, u0, v1, u1, u1, v1, u1, r, g, b, a);
        // x = u0
        quad(vc, pose, u0, v0, u1, u0, v0, u0, u0, v1, u0, u0, v1, u1, r, g, b, a);
        // x = u1
        quad(vc, pose, u1, v0, u0, u1, v0, u1, u1, v1, u1, u1, v1, u0, r, g, b, a);
    }

    private static void quad(VertexConsumer vc, Matrix4f pose,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float x4, float y4, float z4,
                             float r, float g, float b, float a) {
        // Each quad is emitted twice, the second time in reverse vertex order, so it shows from
        // both sides regardless of face culling.
        vc.addVertex(pose, x1, y1, z1).setColor(r, g, b, a);
        vc.addVertex(pose, x2, y2, z2).setColor(r, g, b, a);
        vc.addVertex(pose, x3, y3, z3).setColor(r, g, b, a);
        vc.addVertex(pose, x4, y4, z4).setColor(r, g, b, a);
        vc.addVertex(pose, x4, y4, z4).setColor(r, g, b, a);
        vc.addVertex(pose, x3, y3, z3).setColor(r, g, b, a);
        vc.addVertex(pose, x2, y2, z2).setColor(r, g, b, a);
        vc.addVertex(pose, x1, y1, z1).setColor(r, g, b, a);
    }
}
