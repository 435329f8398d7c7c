/*
 * Draws a projector block entity on the client. The antenna rig is always drawn through
 * AntennaRendererHelper. The hologram panel is drawn only when the block is active, has data and
 * ProjectorTextureManager returns a texture for this frame. The panel is a translucent,
 * full-bright, two-sided quad whose size comes from the hologram settings and is scaled per
 * display mode. Its yaw follows the camera, the animation clock or the block's facing, depending
 * on the alignment setting.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.HolographicProjectorBlock;
import com.alsator.blockentity.HolographicProjectorBE;
import com.alsator.client.AnimationClock;
import com.alsator.display.HologramSettings;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Projects the current stat as a quad floating above the projector.
 */
@OnlyIn(Dist.CLIENT)
public class HolographicProjectorRenderer implements BlockEntityRenderer<HolographicProjectorBE> {
    /**
     * The context is ignored and no fields are set, so every frame's input comes from the block
     * entity passed to render.
     */
    public HolographicProjectorRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Returning true keeps the block drawn when its own block bounds leave the view, since the
     * panel sits above those bounds.
     */
    @Override
    public boolean shouldRenderOffScreen(HolographicProjectorBE be) {
        return true;
    }

    /**
     * The requested 64 blocks goes through ModConfiguration.cappedViewDistance, which decides the
     * final limit.
     */
    public int getViewDistance() {
        return ModConfiguration.cappedViewDistance(64);
    }

    @Override
    public void render(HolographicProjectorBE be, float partialTick,
                       PoseStack stack, MultiBufferSource source, int packedLight, int packedOverlay) {
        // The antenna rig renders whether or not the projection is active.
        AntennaRendererHelper.render(be, stack, source, packedLight, packedOverlay);

        // An inactive projector skips the texture work below; only the projection
        // itself is gated, not the rig above.
        BlockState state = be.getBlockState();
        // A state without ACTIVE falls through as active; only an explicit false value stops the
        // projection.
        if (state.hasProperty((Property) HolographicProjectorBlock.ACTIVE)
                && !(Boolean) state.getValue((Property) HolographicProjectorBlock.ACTIVE))
            return;

        if (!be.hasData())
            return;

        // A null texture skips this frame only; the call is repeated on every render.
        ResourceLocation texture = ProjectorTextureManager.getOrUpdateTexture(be);
        if (texture == null)
            return;

        HologramSettings settings = be.getHologramSettings();
        HologramDisplayMode mode = settings.getDisplayMode();
        float width = settings.getHologramWidth();
        float height = settings.getHologramHeight();
        float halfWidth = width / 2.0f;
        float halfHeight = height / 2.0f;
        // Anchor the panel's bottom edge a fixed distance above the block, so it
        // grows upward.
        float centerY = 1.375f + halfHeight;

        // Every transform below is pushed here and popped at the end, so rotation and scale never
        // leak into later block entity renders.
        stack.pushPose();
        // With a height of 1.0, halfHeight is 0.5 and centerY is 1.875, so the unscaled panel
        // spans 1.375 to 2.375 above the block's base.
        stack.translate(0.5, centerY, 0.5);
        // Scaling after the translate scales about the panel's centre, so a height scale other
        // than 1 moves the bottom edge off 1.375.
        stack.scale(mode.getWidthScale(), mode.getHeightScale(), 1.0f);

        switch (settings.getAlignment()) {
            case BILLBOARD -> {
                // Negating the camera yaw turns the panel toward the viewer about the Y axis only,
                // so it stays upright whatever the camera pitch.
                float cameraYRot = Minecraft.getInstance().gameRenderer.getMainCamera().getYRot();
                stack.mulPose(Axis.YP.rotationDegrees(-cameraYRot));
            }
            case SPIN -> {
                // Smooth rotation off the animation clock.
                long gameTime = be.getLevel() != null ? be.getLevel().getGameTime() : 0L;
                // The modulo bounds the angle; for example, clock time 100 at speed 4 gives 400 %
                // 360 = 40 degrees. Without a level, game time 0 is passed to the clock.
                float rotation = (float) ((AnimationClock.time(gameTime, partialTick)
                        * settings.getRotationSpeed()) % 360.0);
                stack.mulPose(Axis.YP.rotationDegrees(rotation));
            }
            // Every other alignment uses the yaw that matches the block's facing.
            default -> stack.mulPose(Axis.YP.rotationDegrees(railYRot(be.getBlockState())));
        }

        // A translucent entity render type is needed for the alpha of 204 below to blend with the
        // world behind the panel.
        VertexConsumer consumer = source.getBuffer(RenderType.entityTranslucent(texture));
        Matrix4f pose = stack.last().pose();
        // This packs the maximum block and sky light values, so the panel ignores world lighting.
        int fullBright = 0xF000F0;
        // 204 of 255 gives about 80% opacity.
        int alpha = 204;
        // Two faces back to back, slightly offset in Z, so the panel is visible
        // from both sides.
        consumer.addVertex(pose, -halfWidth, -halfHeight, -FACE_GAP).setColor(255, 255, 255, alpha).setUv(1.0f, 1.0f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullBright).setNormal(0.0f, 0.0f, -1.0f);
        consumer.addVertex(pose, -halfWidth, halfHeight, -FACE_GAP).setColor(255, 255, 255, alpha).setUv(1.0f, 0.0f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullBright).setNormal(0.0f, 0.0f, -1.0f);
        consumer.addVertex(pose, halfWidth, halfHeight, -FACE_GAP).setColor(255, 255, 255, alpha).setUv(0.0f, 0.0f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullBright).setNormal(0.0f, 0.0f, -1.0f);
        consumer.addVertex(pose, halfWidth, -halfHeight, -FACE_GAP).setColor(255, 255, 255, alpha).setUv(0.0f, 1.0f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullBright).setNormal(0.0f, 0.0f, -1.0f);
        // The +Z face lists the same corners in reverse order, so its winding faces +Z, matching
        // its normal. Each corner keeps the same UV on both faces.
        consumer.addVertex(pose, halfWidth, -halfHeight, FACE_GAP).setColor(255, 255, 255, alpha).setUv(0.0f, 1.0f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullBright).setNormal(0.0f, 0.0f, 1.0f);
        consumer.addVertex(pose, halfWidth, halfHeight, FACE_GAP).setColor(255, 255, 255, alpha).setUv(0.0f, 0.0f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullBright).setNormal(0.0f, 0.0f, 1.0f);
        consumer.addVertex(pose, -halfWidth, halfHeight, FACE_GAP).setColor(255, 255, 255, alpha).setUv(1.0f, 0.0f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullBright).setNormal(0.0f, 0.0f, 1.0f);
        consumer.addVertex(pose, -halfWidth, -halfHeight, FACE_GAP).setColor(255, 255, 255, alpha).setUv(1.0f, 1.0f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(fullBright).setNormal(0.0f, 0.0f, 1.0f);
        stack.popPose();
    }

    /** Yaw matching the block's horizontal facing. */
    private static float railYRot(BlockState state) {
        // NORTH→0, EAST→270, SOUTH→180, WEST→90.
        if (!state.hasProperty((Property) HolographicProjectorBlock.FACING))
            return 0;
        // A facing of NORTH, or any value not listed, falls to the default yaw of 0.
        return switch ((Direction) state.getValue((Property) HolographicProjectorBlock.FACING)) {
            case SOUTH -> 180;
            case WEST -> 90;
            case EAST -> 270;
            default -> 0;
        };
    }

    private static final ResourceLocation BLANK_TEXTURE = Objects.requireNonNull(
            ResourceLocation.tryParse("create_stats:textures/special/blank.png"));
    private static final float PANEL_LIFT = 1.25f;
    /** Z offset of each face from the panel's center plane. */
    private static final float FACE_GAP = 0.0025f;
}
