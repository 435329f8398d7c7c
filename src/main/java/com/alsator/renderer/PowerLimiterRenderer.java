/*
 * Renders a power limiter's two side screens and its dial from a notch setting. render rotates the
 * pose about the block centre by the facing and returns to block-local coordinates, so every later
 * position is given as if the block faced north. drawScreens puts one texture from
 * PowerLimiterTextureManager on both side quads at full brightness. drawControl turns the notch
 * into a fraction, spins the cam partial to that angle and lights arc cells up to it.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.PowerLimiterBlock;
import com.alsator.blockentity.PowerLimiterBE;
import com.alsator.client.ModPartialModels;
import com.alsator.power.LimiterLadder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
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

/** Draws a limiter's two side screens plus the dial; spins the cam and lights arc cells to the notch. */
@OnlyIn(Dist.CLIENT)
public class PowerLimiterRenderer implements BlockEntityRenderer<PowerLimiterBE> {

    private static final float PX = 1 / 16f;
    private static final float LIFT = 1 / 512f;
    /**
     * Screens sit on the pixel planes x = 1/16 and x = 15/16, each pushed LIFT toward the outside
     * so they stay just off those planes.
     */
    private static final float X_WEST = PX - LIFT;
    private static final float X_EAST = 15 * PX + LIFT;
    /**
     * The screen spans 9 pixels along z and 6 along y, a 3:2 area.
     */
    private static final float Z0 = 3.7f * PX;
    private static final float Z1 = 12.7f * PX;
    private static final float Y0 = 3.7f * PX;
    private static final float Y1 = 9.7f * PX;

    private static final float DIAL_CX = 0.5f, DIAL_CZ = 9.5f * PX;
    /**
     * The dial sweeps 135 degrees either side of centre, 270 in all; seven cells at 45-degree
     * steps sit at -135, -90, ..., 135.
     */
    private static final float SWEEP_DEG = 270f / 2f;
    private static final int ARC_CELLS = 7;
    private static final float ARC_STEP_DEG = 270f / (ARC_CELLS - 1);

    public PowerLimiterRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(PowerLimiterBE be, float pt, PoseStack ps, MultiBufferSource buf, int light, int ov) {
        Direction facing = be.getBlockState().hasProperty(PowerLimiterBlock.FACING)
                ? be.getBlockState().getValue(PowerLimiterBlock.FACING) : Direction.NORTH;
        ps.pushPose();
        ps.translate(0.5, 0.5, 0.5);
        // North keeps the model as is; south, west and east turn by 180, 90 and 270 degrees about
        // +Y.
        ps.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case SOUTH -> 180f; case WEST -> 90f; case EAST -> 270f; default -> 0f;
        }));
        // Back to the block corner so the constants below stay in 0..1 block units.
        ps.translate(-0.5, -0.5, -0.5);

        drawScreens(be, buf, ps.last().pose());
        drawControl(be, ps, buf, light);

        ps.popPose();
    }

    private void drawScreens(PowerLimiterBE be, MultiBufferSource buf, Matrix4f m) {
        ResourceLocation texture = PowerLimiterTextureManager.getOrUpdateTexture(be);
        if (texture == null) return;
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(texture));
        // The west quad faces -X and runs Z0 to Z1 while the east quad runs Z1 to Z0, so u grows
        // left to right as seen from each side and neither copy is mirrored.
        flat(vc, m, X_WEST, Y1, Z0, 0f, 0f, -1f);
        flat(vc, m, X_WEST, Y0, Z0, 0f, 1f, -1f);
        flat(vc, m, X_WEST, Y0, Z1, 1f, 1f, -1f);
        flat(vc, m, X_WEST, Y1, Z1, 1f, 0f, -1f);
        flat(vc, m, X_EAST, Y1, Z1, 0f, 0f, 1f);
        flat(vc, m, X_EAST, Y0, Z1, 0f, 1f, 1f);
        flat(vc, m, X_EAST, Y0, Z0, 1f, 1f, 1f);
        flat(vc, m, X_EAST, Y1, Z0, 1f, 0f, 1f);
    }

    private void drawControl(PowerLimiterBE be, PoseStack ps, MultiBufferSource buf, int light) {
        int notch = be.notch();
        float t = LimiterLadder.fractionForNotch(notch);
        // Maps the fraction to an angle: t = 0 gives -135, t = 0.5 gives 0 and t = 1 gives 135
        // degrees.
        float spin = -SWEEP_DEG + 2f * SWEEP_DEG * t;

        // Translate, rotate, translate back turns the cam about the dial centre rather than the
        // block corner, with the angle negated for the turn about UP; the cam takes the block
        // light, unlike the arc cells.
        CachedBuffers.partial(ModPartialModels.POWER_LIMITER_CAM, be.getBlockState())
                .translate(DIAL_CX, 0f, DIAL_CZ)
                .rotate((float) Math.toRadians(-spin), Direction.UP)
                .translate(-DIAL_CX, 0f, -DIAL_CZ)
                .light(light)
                .renderInto(ps, buf.getBuffer(RenderType.solid()));

        // A notch of zero or less shows only the shut arc at the start angle, with no lit cells.
        if (notch <= 0) {
            CachedBuffers.partial(ModPartialModels.POWER_LIMITER_ARC_SHUT, be.getBlockState())
                    .translate(DIAL_CX, 0f, DIAL_CZ)
                    .rotate((float) Math.toRadians(-(-SWEEP_DEG)), Direction.UP)
                    .translate(-DIAL_CX, 0f, -DIAL_CZ)
                    .light(LightTexture.FULL_BRIGHT)
                    .renderInto(ps, buf.getBuffer(RenderType.solid()));
            return;
        }
        // At least one cell is lit once open, and the count grows with the fraction; t = 0.5 gives
        // 1 + round(3) = 4 cells at -135, -90, -45 and 0.
        int active = Math.min(ARC_CELLS, 1 + Math.round(t * (ARC_CELLS - 1)));
        for (int j = 0; j < active; j++) {
            float arcSpin = -SWEEP_DEG + ARC_STEP_DEG * j;
            CachedBuffers.partial(ModPartialModels.POWER_LIMITER_ARC_LIT, be.getBlockState())
                    .translate(DIAL_CX, 0f, DIAL_CZ)
                    .rotate((float) Math.toRadians(-arcSpin), Direction.UP)
                    .translate(-DIAL_CX, 0f, -DIAL_CZ)
                    .light(LightTexture.FULL_BRIGHT)
                    .renderInto(ps, buf.getBuffer(RenderType.solid()));
        }
    }

    /**
     * Full brightness, with a normal along x only whose sign nx sets per side.
     */
    private static void flat(VertexConsumer vc, Matrix4f m, float x, float y, float z, float u, float v, float nx) {
        vc.addVertex(m, x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(nx, 0f, 0f);
    }

    @Override
    public boolean shouldRenderOffScreen(PowerLimiterBE be) { return false; }

    /**
     * A fixed 48-block request, limited by the config cap.
     */
    @Override
    public int getViewDistance() { return ModConfiguration.cappedViewDistance(48); }
}
