/*
 * Draws a Vehicle Light's lenses. Each lens box of the light's kind, authored for a module facing
 * up, gets its emitting face drawn glowing, turned to the block's FACING, at the level LampShow
 * gives for this frame (the steady glow, or a running hail's level). The level shown is recorded on
 * the block entity with its stamp, so the dynamic light can follow what the lens shows.
 */
package com.alsator.renderer;

import com.alsator.vehiclelight.LampShow;
import com.alsator.vehiclelight.VehicleLightBE;
import com.alsator.vehiclelight.VehicleLightBeams;
import com.alsator.vehiclelight.VehicleLightBlock;
import com.alsator.vehiclelight.VehicleLightKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class VehicleLightRenderer implements BlockEntityRenderer<VehicleLightBE> {

    private static final float PX = 1f / 16f;

    public VehicleLightRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(VehicleLightBE be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.getBlockState();
        if (be.getLevel() == null || !(state.getBlock() instanceof VehicleLightBlock block)) return;
        VehicleLightKind kind = block.kind();
        LampShow.Lens lens = LampShow.lens(kind, state.getValue(VehicleLightBlock.GLOW), be.getLevel().getGameTime(),
                partialTick, be.hailing(), false);
        be.show((float) lens.level(), System.nanoTime());
        if (!lens.lit()) return;

        int rgb = colourOf(kind);
        int alpha = (int) Math.round(255 * Math.max(0, Math.min(1, lens.level())));
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        turnTo(pose, state.getValue(VehicleLightBlock.FACING));
        pose.translate(-0.5, -0.5, -0.5);
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        for (float[] l : kind.lens()) {
            // The emitting face is the lens box's top, a hair proud of it.
            float y = l[4] * PX + 0.001f;
            quad(vc, m, l[0] * PX, l[2] * PX, l[3] * PX, l[5] * PX, y, rgb, alpha);
        }
        pose.popPose();
    }

    /** Turns a model facing up to the block's facing. */
    private static void turnTo(PoseStack pose, Direction facing) {
        switch (facing) {
            case DOWN -> pose.mulPose(Axis.XP.rotationDegrees(180));
            case NORTH -> pose.mulPose(Axis.XP.rotationDegrees(-90));
            case SOUTH -> pose.mulPose(Axis.XP.rotationDegrees(90));
            case EAST -> pose.mulPose(Axis.ZP.rotationDegrees(-90));
            case WEST -> pose.mulPose(Axis.ZP.rotationDegrees(90));
            default -> { }
        }
    }

    private static int colourOf(VehicleLightKind kind) {
        return switch (kind.id()) {
            case "red" -> 0xFF3020;
            case "amber" -> 0xFFA020;
            default -> VehicleLightBeams.BEAM_COLOUR;
        };
    }

    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float z0, float x1, float z1, float y, int rgb, int a) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        vc.addVertex(m, x0, y, z0).setColor(r, g, b, a);
        vc.addVertex(m, x0, y, z1).setColor(r, g, b, a);
        vc.addVertex(m, x1, y, z1).setColor(r, g, b, a);
        vc.addVertex(m, x1, y, z0).setColor(r, g, b, a);
    }
}
