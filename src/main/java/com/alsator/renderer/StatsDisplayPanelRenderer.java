/*
 * Draws a stats display multiblock from its controller block entity. The antenna parts come first,
 * then one textured quad covering the panel's whole width and height, turned to the block's facing
 * and pushed out from its front, and finally a battle hologram. The screen texture is fetched from
 * DisplayTextureManager every frame. Its brightness comes from FePowerVisuals and becomes a grey
 * vertex shade. Because only the controller draws, the bounding box, off-screen rendering and a
 * capped view distance keep the large quad visible when the controller block itself is out of
 * view.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.StatsDisplayPanelBlock;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.client.battle.BattleTacticalV2PanelHologram;
import com.alsator.power.client.FePowerVisuals;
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
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class StatsDisplayPanelRenderer implements BlockEntityRenderer<StatsDisplayPanelBE> {

    public StatsDisplayPanelRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(StatsDisplayPanelBE be, float partialTick,
                       PoseStack pose, MultiBufferSource bufferSource,
                       int packedLight, int packedOverlay) {

        // Non-controller parts of the multiblock draw nothing, because the controller's quad
        // already spans all of them and each panel appears once.
        if (!be.isController()) return;

        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof StatsDisplayPanelBlock)) return;

        // Antenna parts are drawn before the screen itself.
        AntennaRendererHelper.render(be, pose, bufferSource, packedLight, packedOverlay);

        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);

        ResourceLocation texture = DisplayTextureManager.getOrUpdateTexture(be, partialTick);
        // A null texture ends the frame after the antenna is already drawn, so both the screen
        // quad and the hologram are skipped.
        if (texture == null) return;

        int width  = be.getMultiblockWidth();
        int height = be.getMultiblockHeight();

        pose.pushPose();

        // Transform to be-local pivot (0.5, 0.5, 0.5).
        pose.translate(0.5, 0.5, 0.5);

        // Orient quad face toward the panel's front face
        float yaw = switch (facing) {
            // North falls to the default of 0°. Rotating about the block centre keeps the quad
            // anchored to the controller's cell for every facing.
            case SOUTH -> 180f;
            case WEST  ->  90f;
            case EAST  -> 270f;
            default    ->   0f;
        };
        pose.mulPose(Axis.YP.rotationDegrees(yaw));

        // Translate back to corner (0,0,0) of quad space
        pose.translate(-0.5, -0.5, -0.5);

        // Protrude the quad slightly out from the panel face toward the player.
        // 3.5px ≈ 0.219 blocks clears the 3D panel casing.
        pose.translate(0, 0, 14f / 64f);

        // The screen is dimmed according to the FE supply of the panel.
        float fe = FePowerVisuals.screenBrightness(be.getControllerBE().getBlockPos(), be.feConsumer());
        renderTexturedQuad(pose, bufferSource, texture, width, height, packedLight, packedOverlay, fe);

        pose.popPose();

        // This is called after popPose, so the hologram gets the block entity's unrotated frame,
        // not the screen's.
        BattleTacticalV2PanelHologram.render(be, pose, bufferSource, packedLight, partialTick);
    }

    private void renderTexturedQuad(PoseStack pose, MultiBufferSource buffer,
                                    ResourceLocation texture,
                                    int width, int height,
                                    int light, int overlay, float brightness) {
        // A brightness of 0.5 gives round(127.5) = 128. Values below 0 or above 1 clip to 0 and
        // 255.
        int shade = Math.max(0, Math.min(255, Math.round(255 * brightness)));
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(texture));
        Matrix4f mat = pose.last().pose();

        // Push vertices fractionally outward past the multiblock edges.
        float nudge = -2f / 64f;
        // With the negative nudge, a 3 by 2 panel spans x from -0.03125 to 3.03125 and y from
        // -0.03125 to 2.03125.
        float x0 = nudge;
        float y0 = nudge;
        float x1 = width - nudge;
        float y1 = height - nudge;
        // Vertices go top-left, bottom-left, bottom-right, top-right, with v = 0 at the top edge
        // so the image stands upright. All four share one grey shade and a normal along -Z.
        vc.addVertex(mat, x0, y1, 0).setColor(shade, shade, shade, 255).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(mat, x0, y0, 0).setColor(shade, shade, shade, 255).setUv(0, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(mat, x1, y0, 0).setColor(shade, shade, shade, 255).setUv(1, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(mat, x1, y1, 0).setColor(shade, shade, shade, 255).setUv(1, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
    }

    /**
     * Drawing continues when the controller's own position is out of view, since the quad reaches
     * over neighbouring blocks.
     */
    @Override public boolean shouldRenderOffScreen(StatsDisplayPanelBE be) { return true; }

    @Override
    public AABB getRenderBoundingBox(StatsDisplayPanelBE be) {
        // The block entity's bounds cover the whole multiblock.
        return be.getRenderBoundingBox();
    }

    /**
     * Asks for 64 blocks and lets the configuration apply its cap.
     */
    @Override
    public int getViewDistance() { return ModConfiguration.cappedViewDistance(64); }
}
