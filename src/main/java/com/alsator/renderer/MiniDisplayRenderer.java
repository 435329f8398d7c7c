/*
 * Draws a mini display's picture as one textured quad, and only from the controller block entity.
 * Each frame it asks MiniDisplayTextureManager for the current texture and draws nothing until one
 * exists. The pose is turned about the block centre to the controller's FACING, then pushed out to
 * just in front of the housing face. The quad is then drawn across the display's full width in
 * blocks.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.MiniDisplayBlock;
import com.alsator.blockentity.MiniDisplayBE;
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Draws the display texture on the controller's FACING side; the other blocks of a display
 * render nothing.
 */
@OnlyIn(Dist.CLIENT)
public class MiniDisplayRenderer implements BlockEntityRenderer<MiniDisplayBE> {

    /** Small gap in front of the housing face so the quad does not z-fight it. */
    private static final float FACE_EPSILON = 1f / 512f;

    public MiniDisplayRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(MiniDisplayBE be, float partialTick, PoseStack ps, MultiBufferSource bufferSource, int light, int overlay) {
        // Only the controller renders, and it owns the face on the FACING side.
        if (!be.isController()) return;

        // A null texture means nothing is ready to show, so the frame is skipped.
        ResourceLocation tex = MiniDisplayTextureManager.getOrUpdateTexture(be);
        if (tex == null) return;

        Direction facing = be.getBlockState().getValue(MiniDisplayBlock.FACING);

        ps.pushPose();
        ps.translate(0.5, 0.5, 0.5);
        // Yaw that turns the quad toward FACING; any side other than south, west or east,
        // including up or down, is drawn as north.
        float rotY = switch (facing) {
            case SOUTH -> 180f;
            case WEST  -> 90f;
            case EAST  -> 270f;
            default    -> 0f;   // NORTH
        };
        ps.mulPose(Axis.YP.rotationDegrees(rotY));
        ps.translate(-0.5, -0.5, -0.5);
        // Housing front plane (2.7 px) plus FACE_EPSILON.
        ps.translate(0, 0, 0.170703125);
        renderTexturedQuad(ps, bufferSource, tex, be.getDisplayWidth(), light, overlay);
        ps.popPose();
    }

    private void renderTexturedQuad(PoseStack ps, MultiBufferSource bufferSource, ResourceLocation tex, int displayWidth, int light, int overlay) {
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(tex));
        Matrix4f pose = ps.last().pose();
        ps.last().normal();

        // A 1.5 px margin on each side; for example, a 3-wide display spans x from 0.09375 to
        // 2.90625, reaching across the neighbouring blocks.
        float inset = 1.5f / 16f;
        float left = inset;
        float right = displayWidth - inset;
        // Vertically, the picture runs from 2.5 px to 13.5 px.
        float top = 13.5f / 16f;
        float bottom = 2.5f / 16f;

        // Corners go top-left, bottom-left, bottom-right, top-right in local x. Seen from the
        // facing side, local left is the viewer's right, so u runs from 1 there to 0 at local
        // right and the image is not mirrored; v 0 at the top keeps it upright.
        vc.addVertex(pose, left, top, 0f)
                .setColor(255, 255, 255, 255)
                .setUv(1f, 0f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 0f, -1f);
        vc.addVertex(pose, left, bottom, 0f)
                .setColor(255, 255, 255, 255)
                .setUv(1f, 1f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 0f, -1f);
        vc.addVertex(pose, right, bottom, 0f)
                .setColor(255, 255, 255, 255)
                .setUv(0f, 1f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 0f, -1f);
        vc.addVertex(pose, right, top, 0f)
                .setColor(255, 255, 255, 255)
                .setUv(0f, 0f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 0f, -1f);
    }

    @Override
    public boolean shouldRenderOffScreen(MiniDisplayBE be) {
        // The quad can reach past the controller's own block on wide displays, so it is not culled
        // with that block.
        return true;
    }

    @Override
    public int getViewDistance() {
        // Base view distance of 64, capped by the configuration.
        return ModConfiguration.cappedViewDistance(64);
    }
}
