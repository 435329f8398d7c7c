/*
 * PoseStack helpers that repeat the helmet renderer's hinge transform, and a quad that draws the
 * goggle lamp at full brightness in a given colour.
 */
package com.alsator.aviatorhelmet.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.texture.OverlayTexture;

final class GoggleDraw {
    static final float LAMP_X = 10.74F;
    static final float LAMP_Y = 9.63F;
    static final float LAMP_Z = 1.42F;
    static final float LAMP_SIZE = 0.9F;

    private GoggleDraw() {
    }

    /**
     * push is in pixels. It is composed before the hinge, the same order as the renderer's goggle
     * transform, so the hinge angle does not swing it.
     */
    static void gogglePose(PoseStack ms, double angle, double push) {
        ms.translate(0, 0, -push / 16.0);
        strapPose(ms, angle);
    }

    static void strapPose(PoseStack ms, double angle) {
        ms.translate(0f, 9.2f / 16.0f, 13.25f / 16.0f);
        ms.mulPose(Axis.XP.rotationDegrees((float) angle));
        ms.translate(0f, -9.2f / 16.0f, -13.25f / 16.0f);
    }

    // Quad facing +X, in block units, centred on the lamp position.
    static void lamp(VertexConsumer vc, PoseStack.Pose pose, int colour, float intensity) {
        // Scales each channel by intensity. For example, 0xFF8000 at 0.5 gives r 127, g 64, b 0.
        int r = (int) (((colour >> 16) & 0xFF) * intensity);
        int g = (int) (((colour >> 8) & 0xFF) * intensity);
        int b = (int) ((colour & 0xFF) * intensity);
        // The four corners lie in one X plane, with UVs covering 0..1 in winding order.
        corner(vc, pose, 0.67125F, 0.63F, 0.060624998F, 0, 0, r, g, b);
        corner(vc, pose, 0.67125F, 0.57375F, 0.060624998F, 0, 1, r, g, b);
        corner(vc, pose, 0.67125F, 0.57375F, 0.11687499F, 1, 1, r, g, b);
        corner(vc, pose, 0.67125F, 0.63F, 0.11687499F, 1, 0, r, g, b);
    }

    private static void corner(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, float u, float v, int r, int g, int b) {
        // Every vertex uses light 0xF000F0 and no overlay, so the lamp looks the same whatever the
        // world light.
        vc.addVertex(pose, x, y, z).setColor(r, g, b, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose, 1, 0, 0);
    }
}
