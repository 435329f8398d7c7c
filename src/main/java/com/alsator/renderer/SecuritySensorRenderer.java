/*
 * Draws one flat fullbright lens quad on a sensor, placed and coloured by the sensor's kind and
 * state, and gives cable ends an attach point at the same lens depth. render turns the pose to
 * FACING, which here covers all six directions, then builds the quad from the bounds given by
 * lensOf. lensColour returns -1 for an unpowered sensor, and then nothing is drawn. Because
 * terminalAttachPoint also reads lensOf, the attach depth always tracks the drawn lens depth.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.SecuritySensorBlock;
import com.alsator.blockentity.SecuritySensorBE;
import com.alsator.security.SensorKind;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Draws the sensor's lens as one flat fullbright quad on the facing side.
 */
@OnlyIn(Dist.CLIENT)
public class SecuritySensorRenderer implements BlockEntityRenderer<SecuritySensorBE> {

    /**
     * One model pixel in block units.
     */
    private static final float PX = 1 / 16f;

    /** Offset that lifts the lens quad off the wall so it doesn't z-fight. */
    private static final float PROUD = 1 / 512f;

    /** Lens bounds and depth, in model pixels. */
    private record Lens(float x0, float y0, float x1, float y1, float z) {}

    /**
     * The switch expression has no default, so a new SensorKind won't compile until it gets lens
     * bounds here and a colour in lensColour.
     */
    private static Lens lensOf(SensorKind kind) {
        return switch (kind) {
            case MOTION -> new Lens(7, 10, 9, 11, 2.9f);
            case TAMPER -> new Lens(9, 7, 11, 8, 3f);
            case FIRE -> new Lens(7, 8, 9, 9, 2.6f);
            case WATER -> new Lens(6, 11, 8, 12, 2.6f);
        };
    }

    private static final ResourceLocation LENS =
        ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/sensor_lens.png");
    private static final int FULLBRIGHT = 0x00F0_00F0;

    public SecuritySensorRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(SecuritySensorBE be, float partialTicks, PoseStack pose,
                       MultiBufferSource bufferSource, int light, int overlay) {
        BlockState state = be.getBlockState();
        // Without FACING there is no way to orient the lens, so nothing is drawn.
        if (!state.hasProperty(SecuritySensorBlock.FACING)) return;

        // An unpowered sensor draws no lens at all.
        int colour = lensColour(be);
        if (colour < 0) return;

        pose.pushPose();
        orient(pose, state.getValue(SecuritySensorBlock.FACING));
        Lens lens = lensOf(be.kind());

        // The depth in block units plus PROUD: MOTION gives 2.9/16 + 1/512 ≈ 0.1832.
        float faceZ = lens.z() * PX + PROUD;
        VertexConsumer buf = bufferSource.getBuffer(RenderType.entityCutoutNoCull(LENS));
        Matrix4f mat = pose.last().pose();
        int r = (colour >> 16) & 0xFF, g = (colour >> 8) & 0xFF, b = colour & 0xFF;
        // The whole lens texture (u and v from 0 to 1) is stretched over the lens rectangle
        // whatever its size; corners run top-left, bottom-left, bottom-right, top-right.
        vertex(buf, mat, lens.x0() * PX, lens.y1() * PX, faceZ, 0f, 0f, r, g, b);
        vertex(buf, mat, lens.x0() * PX, lens.y0() * PX, faceZ, 0f, 1f, r, g, b);
        vertex(buf, mat, lens.x1() * PX, lens.y0() * PX, faceZ, 1f, 1f, r, g, b);
        vertex(buf, mat, lens.x1() * PX, lens.y1() * PX, faceZ, 1f, 0f, r, g, b);

        pose.popPose();
    }

    private static void orient(PoseStack pose, Direction facing) {
        pose.translate(0.5, 0.5, 0.5);
        // Uses the same centre pivot as the locker, with UP and DOWN tipped about the x axis;
        // NORTH keeps the authored pose.
        switch (facing) {
            case SOUTH -> pose.mulPose(Axis.YP.rotationDegrees(180));
            case WEST -> pose.mulPose(Axis.YP.rotationDegrees(90));
            case EAST -> pose.mulPose(Axis.YP.rotationDegrees(270));
            case UP -> pose.mulPose(Axis.XP.rotationDegrees(90));
            case DOWN -> pose.mulPose(Axis.XP.rotationDegrees(270));
            default -> {}
        }
        pose.translate(-0.5, -0.5, -0.5);
    }

    /**
     * Lens colour, or -1 to draw nothing. The kind's trip colour at full
     * brightness while tripping, dimmed while watching, dimmer still otherwise.
     */
    private static int lensColour(SecuritySensorBE be) {
        if (!be.hasPower()) return -1;
        int trip = switch (be.kind()) {
            case MOTION -> 0x66bb6a;
            case TAMPER -> 0xffb74d;
            case FIRE -> 0xff3b21;
            case WATER -> 0x29b6f6;
        };
        // Tripping takes precedence over watching; for a watching MOTION sensor, 102, 187 and 106
        // scaled by 0.68 round to 69, 127 and 72, giving 0x457f48.
        float rest = be.tripping() ? 1f : be.watching() ? 0.68f : 0.30f;
        return dim(trip, rest);
    }

    /**
     * Each channel is scaled and rounded separately; k has to stay within 0 to 1 so that no
     * channel passes 255 and spills into the next.
     */
    private static int dim(int rgb, float k) {
        int r = Math.round(((rgb >> 16) & 0xFF) * k);
        int g = Math.round(((rgb >> 8) & 0xFF) * k);
        int b = Math.round((rgb & 0xFF) * k);
        return (r << 16) | (g << 8) | b;
    }

    private static void vertex(VertexConsumer buf, Matrix4f mat,
                               float x, float y, float z, float u, float v, int r, int g, int b) {
        buf.addVertex(mat, x, y, z)
            .setColor(r, g, b, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULLBRIGHT)
            .setNormal(0, 0, 1);
    }

    /**
     * Where a cable end meets the block: the lens face, placed by the kind's
     * lens depth along the facing direction.
     */
    public static Vec3 terminalAttachPoint(BlockState state) {
        // Blocks that aren't sensors, or that lack FACING, get the block centre.
        if (!(state.getBlock() instanceof SecuritySensorBlock) || !state.hasProperty(SecuritySensorBlock.FACING)) {
            return new Vec3(0.5, 0.5, 0.5);
        }
        Direction facing = state.getValue(SecuritySensorBlock.FACING);
        double depth = lensOf(((SecuritySensorBlock) state.getBlock()).kind()).z() / 16.0;
        // Only the coordinate on the facing axis moves off 0.5, and the lens x and y bounds are
        // ignored; NORTH (z step -1) with MOTION depth 0.18125 gives (0.5, 0.5, 0.81875).
        return new Vec3(
            0.5 - facing.getStepX() * (0.5 - depth),
            0.5 - facing.getStepY() * (0.5 - depth),
            0.5 - facing.getStepZ() * (0.5 - depth));
    }

    @Override
    public boolean shouldRenderOffScreen(SecuritySensorBE be) {
        // The renderer is culled with the block's own bounds.
        return false;
    }

    @Override
    public int getViewDistance() {
        // Asks for 48 blocks, passed through the configured cap.
        return ModConfiguration.cappedViewDistance(48);
    }
}
