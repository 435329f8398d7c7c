/*
 * Draws a textured panel on each of the four horizontal sides of a capacitor bank, only from the
 * render controller and only when the structure is a solid box. Extents are worked out relative to
 * the controller block. For each side it gets a texture sized to that face in blocks from
 * CapacitorBankTextureManager. faceTransform moves and rotates the pose onto that side, and four
 * full-bright vertices are then emitted.
 */
package com.alsator.renderer;

import com.alsator.blockentity.CapacitorBankBE;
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

import org.joml.Matrix4f;

public class CapacitorBankRenderer implements BlockEntityRenderer<CapacitorBankBE> {

    private static final float PROUD = 0.02f;
    private static final float Z_FACE = 0.005f;

    public CapacitorBankRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(CapacitorBankBE be, float partialTick, PoseStack ps,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // One controller draws for the whole structure, and only when it fills its bounding box.
        if (!be.isRenderController() || !be.isSolidBox()) return;

        BlockPos origin = be.getBlockPos();
        BlockPos smn = be.structureMin();
        BlockPos smx = be.structureMax();

        // Bounds are relative to the controller. The max values add 1 to cover the last block: a
        // structure from the origin to origin+(2,3,1) gives maxX 3 and maxZ 2.
        float minX = smn.getX() - origin.getX();
        float minY = smn.getY() - origin.getY();
        float minZ = smn.getZ() - origin.getZ();
        float maxX = smx.getX() - origin.getX() + 1.0f;
        float maxZ = smx.getZ() - origin.getZ() + 1.0f;

        int w = smx.getX() - smn.getX() + 1;
        int d = smx.getZ() - smn.getZ() + 1;
        int h = smx.getY() - smn.getY() + 1;

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // North and south faces run along X, so they use the width; east and west faces run
            // along Z, so they use the depth. With w 3 and d 2 these are 3 and 2.
            int texW = dir.getAxis() == Direction.Axis.Z ? w : d;
            ResourceLocation tex = CapacitorBankTextureManager.getOrUpdateTexture(be, texW, h);
            // A side whose texture is unavailable is skipped, and the other sides still draw.
            if (tex == null) continue;

            ps.pushPose();
            faceTransform(ps, dir, minX, minY, minZ, maxX, maxZ);

            VertexConsumer vc = Buffers.live(buffers, RenderType.entityCutoutNoCull(tex));
            Matrix4f mat = ps.last().pose();
            // 0xF000F0 is the maximum packed block and sky light, so the panels ignore world
            // lighting. v 0 sits at the top edge (y = h).
            vertex(vc, mat, 0, h, 0, 0, 0xF000F0);
            vertex(vc, mat, 0, 0, 0, 1, 0xF000F0);
            vertex(vc, mat, texW, 0, 1, 1, 0xF000F0);
            vertex(vc, mat, texW, h, 1, 0, 0xF000F0);

            ps.popPose();
        }
    }

    /**
     * Each case puts the origin at the face's lower-left corner as seen from outside. It rotates
     * about Y so local +X runs along the face and local +Z points outward; for example, east uses
     * maxX, maxZ and 90 degrees.
     */
    private static void faceTransform(PoseStack ps, Direction dir,
            float minX, float minY, float minZ, float maxX, float maxZ) {
        switch (dir) {
            case SOUTH -> ps.translate(minX, minY, maxZ);
            case NORTH -> {
                ps.translate(maxX, minY, minZ);
                ps.mulPose(Axis.YP.rotationDegrees(180));
            }
            case WEST -> {
                ps.translate(minX, minY, minZ);
                ps.mulPose(Axis.YP.rotationDegrees(-90));
            }
            default -> {
                ps.translate(maxX, minY, maxZ);
                ps.mulPose(Axis.YP.rotationDegrees(90));
            }
        }
        // PROUD moves the face 0.02 blocks outward, and with Z_FACE on each vertex the quad sits
        // 0.025 blocks off the block surface.
        ps.translate(0, 0, PROUD);
    }

    private static void vertex(VertexConsumer vc, Matrix4f mat,
            float x, float y, float u, float v, int light) {
        vc.addVertex(mat, x, y, Z_FACE)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0, 0, 1);
    }
}
