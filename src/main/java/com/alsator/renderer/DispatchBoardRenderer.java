/*
 * Draws a dispatch board's screen as one flat textured quad spanning the whole multiblock, and
 * only from the controller block. render first draws the antenna through AntennaRendererHelper and
 * then asks DispatchBoardTextureManager for the current texture, which may be null. It then
 * rotates the pose about the block centre to match the facing, pushes the plane forward and emits
 * four full-bright vertices. The render bounding box is widened to cover the whole multiblock plus
 * a 64-block margin, so the board is not culled while its controller block is out of view.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.DispatchBoardBlock;
import com.alsator.blockentity.DispatchBoardBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class DispatchBoardRenderer implements BlockEntityRenderer<DispatchBoardBE> {

    /**
     * Packed light with block and sky light both at maximum, so the screen ignores world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    public DispatchBoardRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(DispatchBoardBE blockEntity, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight, int packedOverlay) {
        // Other parts of the multiblock draw nothing, which keeps the board from being drawn once
        // per block.
        if (!blockEntity.isController()) return;

        BlockState state = blockEntity.getBlockState();
        if (!(state.getBlock() instanceof DispatchBoardBlock)) return;

        // The antenna is drawn before the texture check, so it still appears when no texture is
        // available.
        AntennaRendererHelper.render(blockEntity, poseStack, buffer, packedLight, packedOverlay);

        ResourceLocation texture = DispatchBoardTextureManager.getOrUpdateTexture(blockEntity);
        if (texture == null) return;

        Direction facing = state.getValue(DispatchBoardBlock.FACING);
        int w = blockEntity.getMultiblockWidth();
        int h = blockEntity.getMultiblockHeight();

        poseStack.pushPose();
        // Translate, rotate, translate back: this turns the block about its centre instead of its
        // corner.
        poseStack.translate(0.5, 0.5, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(yRot(facing)));
        poseStack.translate(-0.5, -0.5, -0.5);
        // Moves the plane 0.34375 of a block, 11/16, along local z after rotation.
        poseStack.translate(0, 0, 0.34375);
        renderTexturedQuad(poseStack, buffer, texture, w, h, packedOverlay);
        poseStack.popPose();
    }

    private void renderTexturedQuad(PoseStack poseStack, MultiBufferSource buffer,
            ResourceLocation texture, int w, int h, int packedOverlay) {
        // No culling, so the quad is visible from both sides.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(texture));
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();
        // The quad reaches slightly past the multiblock's edges on every side.
        float inset = 0.03125f;
        float x0 = -inset, y0 = -inset;
        float x1 = w + inset, y1 = h + inset;

        // v = 0 is assigned to the top edge, y1, because image rows run top to bottom; the width
        // and height in blocks set the quad size directly, with the texture stretched over it.
        vertex(vc, pose, normal, x0, y1, 0, 0f, 0f, packedOverlay);
        vertex(vc, pose, normal, x0, y0, 0, 0f, 1f, packedOverlay);
        vertex(vc, pose, normal, x1, y0, 0, 1f, 1f, packedOverlay);
        vertex(vc, pose, normal, x1, y1, 0, 1f, 0f, packedOverlay);
    }

    private void vertex(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
            float x, float y, float z, float u, float v, int packedOverlay) {
        // The normal is a fixed local (0, 0, 1) rather than one transformed by the normal matrix.
        vc.addVertex(pose, x, y, z)
            .setColor(255, 255, 255, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULL_BRIGHT)
            .setNormal(0, 0, 1);
    }

    @Override
    public boolean shouldRenderOffScreen(DispatchBoardBE blockEntity) {
        // Lets the renderer draw outside the controller block's own position, since the quad spans
        // the multiblock.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(DispatchBoardBE blockEntity) {
        // Non-controller parts fall back to their own position when no controller is known.
        BlockPos origin = blockEntity.getControllerPos() != null
            ? blockEntity.getControllerPos() : blockEntity.getBlockPos();
        AABB box;
        if (blockEntity.isController()
                && (blockEntity.getMultiblockWidth() > 1 || blockEntity.getMultiblockHeight() > 1)) {
            BlockState state = blockEntity.getBlockState();
            if (state.hasProperty(DispatchBoardBlock.FACING)) {
                // The board extends toward the facing's counter-clockwise side. For example, a 3
                // by 2 board facing north spans from the origin to origin.west(2).above(1).
                Direction right = state.getValue(DispatchBoardBlock.FACING).getCounterClockWise();
                BlockPos far = origin.relative(right, blockEntity.getMultiblockWidth() - 1)
                    .above(blockEntity.getMultiblockHeight() - 1);
                box = new AABB(origin).minmax(new AABB(far));
            } else {
                box = new AABB(blockEntity.getBlockPos());
            }
        } else {
            box = new AABB(blockEntity.getBlockPos());
        }
        // The 64-block margin keeps the box generous so frustum culling does not drop the board
        // early.
        return box.inflate(64);
    }

    public int getViewDistance() {
        // Asks for 96 blocks, limited by the configured cap.
        return ModConfiguration.cappedViewDistance(96);
    }

    /**
     * SOUTH needs no turn, EAST 90°, WEST 270°, and NORTH and any vertical value fall to 180°.
     */
    private static float yRot(Direction facing) {
        return switch (facing) {
            case SOUTH -> 0f;
            case WEST -> 270f;
            case EAST -> 90f;
            default -> 180f;
        };
    }
}
