/*
 * Draws an e-ink panel block entity as one textured quad rotated to the block's FACING, using the
 * texture from EInkPanelTextureManager. Nothing is drawn when no texture is available.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.EInkPanelBlock;
import com.alsator.blockentity.EInkPanelBE;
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
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public class EInkPanelRenderer implements BlockEntityRenderer<EInkPanelBE> {

    private static final float PX = 1f / 16f;
    /**
     * The quad covers the central 0.175 to 0.825 of the block in X and Y, as a flat plane at depth
     * Z in block space.
     */
    private static final float X0 = 0.175F;
    private static final float X1 = 0.825F;
    private static final float Y0 = 0.175F;
    private static final float Y1 = 0.825F;
    private static final float Z = 0.11445312F;

    public EInkPanelRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(EInkPanelBE be, float pt, PoseStack pose, MultiBufferSource bufs, int light, int overlay) {
        ResourceLocation tex = EInkPanelTextureManager.getOrUpdateTexture(be);
        if (tex == null) return;

        Direction facing = be.getBlockState().getValue(EInkPanelBlock.FACING);

        // Rotating about the block centre (translate, rotate, translate back) keeps the quad
        // within the block for every facing; NORTH and any other value use 0 degrees.
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);

        Axis yAxis = Axis.YP;
        float yaw;
        switch (facing) {
            case SOUTH -> yaw = 180f;
            case EAST -> yaw = 270f;
            case WEST -> yaw = 90f;
            default -> yaw = 0f;
        }
        pose.mulPose(yAxis.rotationDegrees(yaw));
        pose.translate(-0.5, -0.5, -0.5);

        VertexConsumer vc = bufs.getBuffer(RenderType.entitySolid(tex));
        Matrix4f mat = pose.last().pose();
        // Vertices run top-left, bottom-left, bottom-right, top-right, with V at 0 on the top edge
        // so image row 0 appears at the top.
        vertex(vc, mat, X0, Y1, 0f, 0f, light);
        vertex(vc, mat, X0, Y0, 0f, 1f, light);
        vertex(vc, mat, X1, Y0, 1f, 1f, light);
        vertex(vc, mat, X1, Y1, 1f, 0f, light);

        pose.popPose();
    }

    /**
     * Full white colour and no overlay leave the texture colours unchanged; the normal points
     * toward positive Z and turns with the pose, as the quad does.
     */
    private static void vertex(VertexConsumer vc, Matrix4f mat, float x, float y, float u, float v, int light) {
        Vector3f normal = mat.transformDirection(new Vector3f(0f, 0f, 1f)).normalize();
        vc.addVertex(mat, x, y, Z)
            .setColor(255, 255, 255, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(normal.x(), normal.y(), normal.z());
    }

    @Override
    public boolean shouldRenderOffScreen(EInkPanelBE be) { return false; }

    /**
     * A base view distance of 48 is passed through the configuration cap.
     */
    @Override
    public int getViewDistance() { return ModConfiguration.cappedViewDistance(48); }
}
