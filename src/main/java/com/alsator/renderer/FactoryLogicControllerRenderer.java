/*
 * Draws the Factory Logic Controller's antenna through AntennaRendererHelper, then fetches the
 * controller's current screen texture from FactoryLogicControllerTextureManager. It rotates the
 * pose about the block centre to match the block's horizontal facing. It then moves forward onto
 * the screen recess and emits one textured quad lit at a fixed brightness. All geometry is given
 * in model pixels and converted with PX.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.FactoryLogicControllerBlock;
import com.alsator.blockentity.FactoryLogicControllerBE;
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
import org.joml.Vector3f;

/**
 * Renders the Factory Logic Controller screen using the cached dynamic texture.
 */
@OnlyIn(Dist.CLIENT)
public class FactoryLogicControllerRenderer implements BlockEntityRenderer<FactoryLogicControllerBE> {

    /**
     * One model pixel in block units; FACE_EPSILON is 1/32 of a pixel.
     */
    private static final float PX = 1f / 16f;
    private static final float FACE_EPSILON = 0.03125f * PX;
    /**
     * Screen rectangle edges in model pixels, 9.7 pixels wide and 7.7 high.
     */
    private static final float SCREEN_LEFT_PX = 3.15f;
    private static final float SCREEN_RIGHT_PX = 12.85f;
    private static final float SCREEN_BOTTOM_PX = 6.15f;
    private static final float SCREEN_TOP_PX = 13.85f;
    private static final float SCREEN_DEPTH_PX = 3.5f;

    /**
     * Passed as the light for every vertex instead of packedLight, so the screen's brightness does
     * not follow the light at the block.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    public FactoryLogicControllerRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(FactoryLogicControllerBE be, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer,
                       int packedLight, int packedOverlay) {
        if (be.getLevel() == null) return;

        BlockState state = be.getBlockState();
        // Checked before reading FACING, which getValue requires the state to have.
        if (!(state.getBlock() instanceof FactoryLogicControllerBlock)) return;

        // Runs before the texture lookup, so the antenna is still drawn when no texture is
        // available.
        AntennaRendererHelper.render(be, poseStack, buffer, packedLight, packedOverlay);

        // ── Dynamic texture update (must happen on render thread) ─────────────
        ResourceLocation texLoc = FactoryLogicControllerTextureManager.getOrUpdateTexture(be);
        // A null location means the texture could not be created; only the screen quad is skipped.
        if (texLoc == null) return;

        // ── Orient to block facing ────────────────────────────────────────────
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        // The push is balanced by the pop at the end, so the rotation and offsets do not reach
        // later renderers.
        poseStack.pushPose();
        poseStack.translate(0.5, 0.5, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(yRot(facing)));
        // Translate, rotate, translate back turns the model about the block centre instead of its
        // corner.
        poseStack.translate(-0.5, -0.5, -0.5);

        // Move onto the screen recess, SCREEN_DEPTH_PX deep, plus a small
        // offset so the quad doesn't z-fight with the model face.
        poseStack.translate(0, 0, SCREEN_DEPTH_PX * PX + FACE_EPSILON);

        renderScreenQuad(poseStack, buffer, texLoc, packedOverlay);

        poseStack.popPose();
    }

    private void renderScreenQuad(PoseStack ps, MultiBufferSource buf,
                                  ResourceLocation texLoc, int overlay) {
        // A cutout render type with no culling, so the quad shows regardless of vertex winding.
        var consumer = buf.getBuffer(RenderType.entityCutoutNoCull(texLoc));
        Matrix4f pose = ps.last().pose();
        Matrix3f normal = ps.last().normal();

        // Screen area in block-local coordinates.
        float left = SCREEN_LEFT_PX * PX;
        float right = SCREEN_RIGHT_PX * PX;
        float bottom = SCREEN_BOTTOM_PX * PX;
        float top = SCREEN_TOP_PX * PX;
        // The depth offset is already in the pose, so the quad itself sits at z 0.
        float z = 0f;

        // UV: (0,0) = top-left corner of texture, (1,1) = bottom-right
        vertex(consumer, pose, normal, left,  top,    z, 0f, 0f, overlay);  // top-left
        vertex(consumer, pose, normal, left,  bottom, z, 0f, 1f, overlay);  // bottom-left
        vertex(consumer, pose, normal, right, bottom, z, 1f, 1f, overlay);  // bottom-right
        vertex(consumer, pose, normal, right, top,    z, 1f, 0f, overlay);  // top-right
    }

    private void vertex(VertexConsumer vc, Matrix4f pose, Matrix3f nrm,
                        float x, float y, float z, float u, float v, int overlay) {
        Vector3f n = nrm.transform(new Vector3f(0f, 0f, -1f));
        vc.addVertex(pose, x, y, z)
          .setColor(255, 255, 255, 255)
          .setUv(u, v)
          .setOverlay(overlay == 0 ? OverlayTexture.NO_OVERLAY : overlay)
          .setLight(FULL_BRIGHT)
          .setNormal(n.x(), n.y(), n.z());
    }

    @Override
    public boolean shouldRenderOffScreen(FactoryLogicControllerBE be) {
        // Keeps the screen rendered even when the block's bounding box is outside the view.
        return true;
    }

    public int getViewDistance() {
        // Requests 64 blocks and returns whatever ModConfiguration.cappedViewDistance gives for
        // it.
        return ModConfiguration.cappedViewDistance(64);
    }

    /**
     * Y rotation per facing: SOUTH 180, WEST 90, EAST 270, and NORTH or any other value 0.
     */
    private static float yRot(Direction f) {
        return switch (f) {
            case SOUTH -> 180f;
            case WEST  -> 90f;
            case EAST  -> 270f;
            default    -> 0f;
        };
    }
}
