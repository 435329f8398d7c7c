/*
 * Draws the block's dynamic meter texture as two flat quads, one on each side face of a power
 * meter. Each frame it fetches the texture from PowerMeterTextureManager, rotates the pose about
 * the block centre to match the FACING property, and emits fixed-position vertices at full
 * brightness. The quad coordinates are given for a north-facing block, and the rotation carries
 * them to the other facings.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.PowerMeterBlock;
import com.alsator.blockentity.PowerMeterBE;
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

/** Draws the live meter texture on both side faces of the power meter. */
@OnlyIn(Dist.CLIENT)
public class PowerMeterRenderer implements BlockEntityRenderer<PowerMeterBE> {

    private static final float PX = 1 / 16f;

    private static final float LIFT = PX / 32f;
    private static final float X_WEST = 0.091796875f;
    private static final float X_EAST = 0.9082031f;
    /**
     * The quads span 8 pixels along z (from 4/16 to 12/16) and Y0 to Y1 vertically.
     */
    private static final float Z0 = 4f * PX, Z1 = 12f * PX;
    private static final float Y0 = 0.328125f, Y1 = 0.671875f;

    public PowerMeterRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(PowerMeterBE be, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        ResourceLocation texture = PowerMeterTextureManager.getOrUpdateTexture(be);
        // No texture means nothing is drawn this frame; the next frame asks again.
        if (texture == null) return;

        // States without a FACING property render as if facing north.
        Direction facing = be.getBlockState().hasProperty(PowerMeterBlock.FACING)
                ? be.getBlockState().getValue(PowerMeterBlock.FACING)
                : Direction.NORTH;

        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        // Rotating about the block centre turns the north-based coordinates to the actual facing,
        // for example 180° for south.
        pose.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case EAST -> 270f; case SOUTH -> 180f; case WEST -> 90f; default -> 0f;
        }));
        pose.translate(-0.5, -0.5, -0.5);

        // No-cull rendering keeps both quads visible from any side, regardless of their vertex
        // winding.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutoutNoCull(texture));
        Matrix4f matrix = pose.last().pose();

        // West face, full brightness.
        int light = 0xF000F0;
        // The texture's top-left (u 0, v 0) sits at the top edge and z = 4/16, and v 1 is the
        // bottom edge.
        vertex(consumer, matrix, X_WEST, Y1, Z0, 0f, 0f, -1f, light);
        vertex(consumer, matrix, X_WEST, Y0, Z0, 0f, 1f, -1f, light);
        vertex(consumer, matrix, X_WEST, Y0, Z1, 1f, 1f, -1f, light);
        vertex(consumer, matrix, X_WEST, Y1, Z1, 1f, 0f, -1f, light);

        // East face: U runs the other way along z so the image reads correctly from that side.
        vertex(consumer, matrix, X_EAST, Y1, Z1, 0f, 0f, 1f, light);
        vertex(consumer, matrix, X_EAST, Y0, Z1, 0f, 1f, 1f, light);
        vertex(consumer, matrix, X_EAST, Y0, Z0, 1f, 1f, 1f, light);
        vertex(consumer, matrix, X_EAST, Y1, Z0, 1f, 0f, 1f, light);

        pose.popPose();
    }

    /**
     * Emits one opaque white vertex without overlay; the normal only points along x, matching the
     * two side faces.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix,
                               float x, float y, float z, float u, float v,
                               float normalX, int light) {
        consumer.addVertex(matrix, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(normalX, 0f, 0f);
    }

    @Override
    public boolean shouldRenderOffScreen(PowerMeterBE be) {
        // Rendering is skipped when the block itself is outside the view frustum.
        return false;
    }

    @Override
    public int getViewDistance() {
        // The base distance of 48 is passed through ModConfiguration.cappedViewDistance, so the
        // configuration can lower it.
        return ModConfiguration.cappedViewDistance(48);
    }
}
