/*
 * Draws the controller screen as one textured quad just in front of the block's front face. render
 * first checks that the block entity is in a level and still holds a VccMk2Block, then asks
 * VccMk2ScreenTextureManager for the texture for this position and visual state. It rotates the
 * pose about the block centre to match the facing and pushes the quad out to the screen depth.
 * renderQuad then emits four vertices through vertex, which forces full brightness so the screen
 * does not follow world lighting.
 */
package com.alsator.vccmk2;

import com.alsator.ModConfiguration;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders a dynamic display texture on the screen face of the VCC Mk II block.
 */
@OnlyIn(Dist.CLIENT)
public class VccMk2Renderer implements BlockEntityRenderer<VccMk2BlockEntity> {

    private static final float PX = 1.0f / 16.0f;
    /**
     * Extra depth of 1/16 × 1/32 = 1/512 block, so the quad sits slightly in front of the modelled
     * screen surface instead of fighting it for depth.
     */
    private static final float FACE_EPSILON = PX * 0.03125f;

    // Screen bounds on the controller's face, in model pixels.
    private static final float SCREEN_LEFT_PX = 3.15f;
    private static final float SCREEN_RIGHT_PX = 12.85f;
    private static final float SCREEN_BOTTOM_PX = 6.15f;
    private static final float SCREEN_TOP_PX = 13.85f;
    private static final float SCREEN_DEPTH_PX = 3.5f;
    /**
     * Packed light with 0xF0 in both the block and sky halves, which is the maximum level of 15
     * shifted left by 4.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    public VccMk2Renderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(VccMk2BlockEntity entity, float partialTick, PoseStack stack,
                       MultiBufferSource source, int packedLight, int packedOverlay) {
        if (entity.getLevel() == null) return;

        BlockState state = entity.getBlockState();
        if (!(state.getBlock() instanceof VccMk2Block)) return;

        VccMk2VisualState visualState = state.getValue(VccMk2Block.VISUAL_STATE);
        ResourceLocation textureId = VccMk2ScreenTextureManager.getOrUpdateTexture(
            entity.getBlockPos(), visualState);
        // Null means the texture could not be created; nothing is drawn this frame, and since no
        // map entry was stored the next frame tries again.
        if (textureId == null) return;

        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);

        stack.pushPose();
        // Translate to the block centre, rotate, then translate back, so the rotation turns the
        // model in place rather than swinging it around the block's corner.
        stack.translate(0.5f, 0.5f, 0.5f);
        stack.mulPose(Axis.YP.rotationDegrees(yRot(facing)));
        stack.translate(-0.5f, -0.5f, -0.5f);
        // In the rotated frame, moves the quad 3.5/16 + 1/512 ≈ 0.2207 blocks along +z.
        stack.translate(0, 0, SCREEN_DEPTH_PX * PX + FACE_EPSILON);
        renderQuad(stack, source, textureId, packedOverlay);
        stack.popPose();
    }

    private void renderQuad(PoseStack stack, MultiBufferSource source, ResourceLocation texture,
                            int overlay) {
        // The no-cull render type keeps the quad visible whichever way its winding faces.
        VertexConsumer consumer = source.getBuffer(RenderType.entityCutoutNoCull(texture));
        Matrix4f pose = stack.last().pose();
        Matrix3f normal = stack.last().normal();

        // The screen spans 3.15/16 ≈ 0.197 to 12.85/16 ≈ 0.803 horizontally and 6.15/16 to
        // 13.85/16 vertically, in block units.
        float left = SCREEN_LEFT_PX * PX;
        float right = SCREEN_RIGHT_PX * PX;
        float bottom = SCREEN_BOTTOM_PX * PX;
        float top = SCREEN_TOP_PX * PX;

        // Vertices go top-left, bottom-left, bottom-right, top-right. u is 1 at the left x and 0
        // at the right x, so the texture is mirrored horizontally in model space; v is 0 at the
        // top.
        vertex(consumer, pose, normal, left, top, 0, 1, 0, overlay);
        vertex(consumer, pose, normal, left, bottom, 0, 1, 1, overlay);
        vertex(consumer, pose, normal, right, bottom, 0, 0, 1, overlay);
        vertex(consumer, pose, normal, right, top, 0, 0, 0, overlay);
    }

    private void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
                        float x, float y, float z, float u, float v, int overlay) {
        // Colour is opaque white so the texture is untinted, light is fixed at FULL_BRIGHT rather
        // than the block's packed light, and an overlay of 0 is swapped for NO_OVERLAY.
        consumer.addVertex(pose, x, y, z)
            .setColor(255, 255, 255, 255)
            .setUv(u, v)
            .setOverlay(overlay == 0 ? OverlayTexture.NO_OVERLAY : overlay)
            .setLight(FULL_BRIGHT)
            .setNormal(0, 0, -1);
    }

    @Override
    public boolean shouldRenderOffScreen(VccMk2BlockEntity entity) {
        return true;
    }

    @Override
    public int getViewDistance() {
        // Asks for 64 blocks, passed through ModConfiguration.cappedViewDistance.
        return ModConfiguration.cappedViewDistance(64);
    }

    /**
     * NORTH and any other direction fall to 0°, so the unrotated model faces north. WEST is 90°,
     * SOUTH 180° and EAST 270° about +Y.
     */
    private static float yRot(Direction direction) {
        return switch (direction) {
            case SOUTH -> 180f;
            case WEST  -> 90f;
            case EAST  -> 270f;
            default    -> 0f;
        };
    }
}
