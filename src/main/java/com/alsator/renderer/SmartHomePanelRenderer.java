/*
 * Renders the Smart Home panel's front face as a block entity, rotated about the block centre to
 * match the stored FACING. An awake panel in hi-fi mode gets one quad textured with the bitmap
 * from SmartHomeFaceTextureManager, lit at least to block light 13. Otherwise it gets up to four
 * small coloured quads whose lit count is proportional to the shown on/total machines. Both paths
 * build their geometry in model pixels on the same 8x10 area and emit vertices through one shared
 * helper.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.SmartHomePanelBlock;
import com.alsator.blockentity.SmartHomePanelBE;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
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
 * Draws the Smart Home panel's front face: either the
 * {@link SmartHomeFaceTextureManager front-face screen texture} (the house name, the
 * on/total readout arc and two pills), or a column of up to four pips lit in proportion
 * to the monitored machines that are on. Drawing it here means where the front face
 * appears can never disagree with the stored facing.
 */
@OnlyIn(Dist.CLIENT)
public class SmartHomePanelRenderer implements BlockEntityRenderer<SmartHomePanelBE> {

    private static final ResourceLocation PIP = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "textures/block/smart_home_pip.png");

    private static final float PX = 1f / 16f;
    private static final float Z = 0.10195313f;  // depth of the face quads

    // Pip grid in model pixels (x, y from the block origin).
    private static final float GLASS_X0 = 4f, GLASS_X1 = 12f, GLASS_Y0 = 3f, GLASS_Y1 = 13f;
    private static final float PIP_X0 = 10f, PIP_X1 = 11f;
    private static final float[] PIP_Y = { 10.5f, 8.5f, 6.5f, 4.5f }; // top -> bottom
    private static final float PIP_H = 1f;

    private static final int ON = 0xFF18A957;
    private static final int OFF = 0xFFC3CEC7;

    public SmartHomePanelRenderer(BlockEntityRendererProvider.Context context) { }

    @Override
    public void render(SmartHomePanelBE be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // FACING is read below, so a state that no longer belongs to a panel block is skipped
        // first.
        if (!(be.getBlockState().getBlock() instanceof SmartHomePanelBlock)) return;
        // Nothing is drawn while the panel is not awake.
        if (!be.isAwake()) return;
        Direction facing = be.getBlockState().getValue(SmartHomePanelBlock.FACING);

        // === Front face: the full house-panel screen, or the simple pip grid ===
        if (be.isHiFiFace()) {
            renderHiFi(be, pose, buffers, facing, light);
            return;
        }

        int devices = be.shownDevices();
        // Also avoids dividing by zero in the proportional mapping.
        if (devices <= 0) return; // no monitored machines -> no pips

        int on = Math.min(be.shownOn(), devices);
        int total = Math.min(PIP_Y.length, devices);
        // Proportional mapping: of N monitored machines, how many pips to light.
        int lit = Math.round((float) on * total / devices);

        pose.pushPose();
        // Moves to the block centre so the Y rotation turns the face in place, then moves back.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case NORTH -> 0f;
            case SOUTH -> 180f;
            case WEST -> 90f;
            case EAST -> 270f;
            default -> 0f;
        }));
        pose.translate(-0.5, -0.5, -0.5);

        // Each pip samples the whole pip texture, tinted by the vertex colour.
        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(PIP));
        Matrix4f matrix = pose.last().pose();
        for (int i = 0; i < total; i++) {
            // Lighting starts from index 0, the top pip, so lit pips fill downward.
            boolean isOn = i < lit;
            // Lit pips glow at full brightness; unlit pips take the block's light.
            quad(vc, matrix,
                    GLASS_X0 + 6f, PIP_Y[i] - PIP_H / 2f, GLASS_X0 + 7f, PIP_Y[i] + PIP_H / 2f,
                    isOn ? ON : OFF, isOn ? LightTexture.FULL_BRIGHT : light);
        }
        pose.popPose();
    }

    /** Draw the house-panel screen texture flush on the front face. */
    private void renderHiFi(SmartHomePanelBE be, PoseStack pose, MultiBufferSource buffers,
                            Direction facing, int light) {
        ResourceLocation tex = SmartHomeFaceTextureManager.getOrUpdateTexture(be);
        // Null means creation failed and nothing was cached, so the next frame tries again.
        if (tex == null) return; // texture unavailable this frame
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case NORTH -> 0f;
            case SOUTH -> 180f;
            case WEST -> 90f;
            case EAST -> 270f;
            default -> 0f;
        }));
        pose.translate(-0.5, -0.5, -0.5);

        // The block light is raised to at least 13 so the screen stays readable in the dark;
        // the sky light is kept as it is.
        light = LightTexture.pack(Math.max(LightTexture.block(light), 13), LightTexture.sky(light));
        // This is the 8x10 model-pixel glass area, matching the bitmap's 256x320 aspect so nothing
        // is stretched.
        float x0 = 4f * PX, x1 = 12f * PX, y0 = 3f * PX, y1 = 13f * PX;
        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(tex));
        Matrix4f m = pose.last().pose();
        // Corners go top-left, bottom-left, bottom-right, top-right. v = 0 sits at the top because
        // image row 0 is the bitmap's top.
        vertex(vc, m, x0, y1, 0f, 0f, 255, 255, 255, light);
        vertex(vc, m, x0, y0, 0f, 1f, 255, 255, 255, light);
        vertex(vc, m, x1, y0, 1f, 1f, 255, 255, 255, light);
        vertex(vc, m, x1, y1, 1f, 0f, 255, 255, 255, light);
        pose.popPose();
    }

    // (x,y) are model pixels -> block units.
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1,
                             int rgb, int light) {
        // The alpha byte of rgb is dropped; vertex always writes 255.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        vertex(vc, m, x0 * PX, y1 * PX, 0f, 0f, r, g, b, light);
        vertex(vc, m, x0 * PX, y0 * PX, 0f, 1f, r, g, b, light);
        vertex(vc, m, x1 * PX, y0 * PX, 1f, 1f, r, g, b, light);
        vertex(vc, m, x1 * PX, y1 * PX, 1f, 0f, r, g, b, light);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float u, float v,
                               int r, int g, int b, int light) {
        // Every quad lies on the fixed plane at depth Z with its normal along -Z, which faces
        // north before the facing rotation is applied.
        vc.addVertex(m, x, y, Z).setColor(r, g, b, 255).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(0f, 0f, -1f);
    }

    @Override
    public boolean shouldRenderOffScreen(SmartHomePanelBE be) { return false; }

    // View distance capped by the mod configuration.
    @Override
    public int getViewDistance() { return ModConfiguration.cappedViewDistance(32); }
}
