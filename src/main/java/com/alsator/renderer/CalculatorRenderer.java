/*
 * Draws the calculator face of a multiblock as one textured quad, only from the controller block.
 * render gets the current face texture from CalculatorTextureManager, which redraws it when
 * needed. It then rotates the pose about the block centre to match the horizontal facing and hands
 * the grid size to renderFaceQuad, which emits four vertices sized in whole blocks. The quad spans
 * the whole grid, so off-screen rendering keeps it drawn even when the controller block is outside
 * the view.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.CalculatorBlock;
import com.alsator.blockentity.CalculatorBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders the calculator screen on the controller block face.
 */
@OnlyIn(Dist.CLIENT)
public class CalculatorRenderer implements BlockEntityRenderer<CalculatorBE> {
    private static final float FACE_EPSILON = 0.001953125F;

    public CalculatorRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(CalculatorBE be, float partialTick, PoseStack ps,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Only the controller draws, so a multiblock gets one face quad rather than one per block.
        if (!be.isController()) return;
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof CalculatorBlock)) return;

        ResourceLocation texLoc = CalculatorTextureManager.getOrUpdateTexture(be);
        // Null means the texture could not be created, so nothing is drawn this frame.
        if (texLoc == null) return;

        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        ps.pushPose();
        ps.translate(0.5D, 0.5D, 0.5D);
        // Angles are about +Y around the block centre, with north as 0; for example, a
        // south-facing block turns 180 degrees, so local -Z points south.
        float rotY = switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
        ps.mulPose(Axis.YP.rotationDegrees(rotY));
        ps.translate(-0.5D, -0.5D, -0.5D);
        ps.translate(0.0D, 0.0D, 0.189453125D);

        renderFaceQuad(ps, bufferSource, texLoc, be.getMultiblockWidth(), be.getMultiblockHeight(), packedLight, packedOverlay);
        ps.popPose();
    }

    /**
     * The quad is sized in blocks and overhangs every grid edge by 1/32; for example, a 2x3 grid
     * spans x from -0.03125 to 2.03125 and y from -0.03125 to 3.03125, at local z 0 with a normal
     * of -Z.
     */
    private void renderFaceQuad(PoseStack ps, MultiBufferSource buffers, ResourceLocation texLoc,
            int gridWidth, int gridHeight, int packedLight, int packedOverlay) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(texLoc));
        PoseStack.Pose pose = ps.last();
        float minX = -0.03125F;
        float minY = -0.03125F;
        float maxX = (float) gridWidth - minX;
        float maxY = (float) gridHeight - minY;

        // The top vertices use v 0 and the bottom ones v 1, so the image's first row lands at the
        // top of the face.
        vertex(vc, pose, minX, maxY, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, packedLight, packedOverlay, 255, 255, 255, 255);
        vertex(vc, pose, minX, minY, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, -1.0F, packedLight, packedOverlay, 255, 255, 255, 255);
        vertex(vc, pose, maxX, minY, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, -1.0F, packedLight, packedOverlay, 255, 255, 255, 255);
        vertex(vc, pose, maxX, maxY, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, -1.0F, packedLight, packedOverlay, 255, 255, 255, 255);
    }

    private void vertex(VertexConsumer vc, PoseStack.Pose pose,
            float x, float y, float z, float u, float v,
            float nx, float ny, float nz, int packedLight, int packedOverlay,
            int red, int green, int blue, int alpha) {
        vc.addVertex(pose, x, y, z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(packedOverlay)
                .setLight(packedLight)
                .setNormal(pose, nx, ny, nz);
    }

    @Override
    public boolean shouldRenderOffScreen(CalculatorBE be) {
        // Always true, because the quad can reach several blocks past the controller whose bounds
        // would otherwise decide culling.
        return true;
    }

    @Override
    public int getViewDistance() {
        // The view distance asks for 64 blocks, passed through the configured cap.
        return ModConfiguration.cappedViewDistance(64);
    }
}
