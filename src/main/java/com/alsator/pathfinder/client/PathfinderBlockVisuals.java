/*
 * Client-only helpers shared by the pathfinder block renderers: color components, a full-bright
 * translucent emissive buffer, a distance check, animation timing, orientation and shape emitters.
 * A renderer typically checks closeEnough, takes a buffer from glowBuffer, turns its pose with
 * orientNorthModel, and then emits quads, arcs or rings in the turned space. Every shape is
 * written through HologramRenderHelper at full brightness, so its color comes only from the red,
 * green, blue and alpha passed in.
 */
package com.alsator.pathfinder.client;

import com.alsator.client.AnimationClock;
import com.alsator.renderer.HologramRenderHelper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
final class PathfinderBlockVisuals {
    /**
     * Color components on a 0 to 255 scale, passed as the red, green and blue arguments of the
     * emitters.
     */
    static final int CYAN_R = 64;
    static final int CYAN_G = 225;
    static final int CYAN_B = 255;
    static final int GREEN_R = 92;
    static final int GREEN_G = 255;
    static final int GREEN_B = 150;
    static final int AMBER_R = 255;
    static final int AMBER_G = 174;
    static final int AMBER_B = 64;
    static final int RED_R = 255;
    static final int RED_G = 88;
    static final int RED_B = 72;

    private static final ResourceLocation BLANK_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/special/blank.png");

    private PathfinderBlockVisuals() {}

    /**
     * Every shape uses the same blank texture, so what shows is the vertex color, drawn
     * translucent and emissive.
     */
    static VertexConsumer glowBuffer(MultiBufferSource bufferSource) {
        return bufferSource.getBuffer(RenderType.entityTranslucentEmissive(BLANK_TEXTURE));
    }

    /**
     * Returns true when there is no level or renderer, so drawing is not suppressed. Comparing
     * squared distances avoids a square root; a maxDistance of 32 allows a squared distance of up
     * to 1024.
     */
    static boolean closeEnough(BlockEntity blockEntity, double maxDistance) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.gameRenderer == null) {
            return true;
        }
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        BlockPos pos = blockEntity.getBlockPos();
        Vec3 center = new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        return camera.distanceToSqr(center) <= maxDistance * maxDistance;
    }

    /**
     * Falls back to 0 when the block entity has no level.
     */
    static long gameTime(BlockEntity blockEntity) {
        Level level = blockEntity.getLevel();
        return level == null ? 0L : level.getGameTime();
    }

    /**
     * Turns a model built facing north about the block center, so it rotates in place instead of
     * swinging around the corner.
     */
    static void orientNorthModel(PoseStack poseStack, Direction facing) {
        poseStack.translate(0.5D, 0.5D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(yRotation(facing)));
        poseStack.translate(-0.5D, -0.5D, -0.5D);
    }

    /**
     * North, up and down all give 0, so vertical facings leave the model unrotated.
     */
    static float yRotation(Direction facing) {
        return switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * Output stays between 0 and 1. phase shifts the clock value before it is multiplied by speed.
     */
    static float pulse(long gameTime, float partialTick, float speed, float phase) {
        return 0.5F + 0.5F * (float) Math.sin((AnimationClock.time(gameTime, partialTick) + phase) * speed);
    }

    /**
     * Rounds and clamps to a valid alpha byte; 127.6 gives 128 and 300 gives 255.
     */
    static int alpha(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * A quad in the plane of constant z with its normal toward -z, which is the north face of a
     * north-built model.
     */
    static void frontQuad(VertexConsumer buffer, PoseStack.Pose pose,
                          float x0, float y0, float x1, float y1, float z,
                          int red, int green, int blue, int alpha) {
        HologramRenderHelper.emitQuad(buffer, pose.pose(), pose.normal(),
                x0, y1, z,
                x0, y0, z,
                x1, y0, z,
                x1, y1, z,
                red, green, blue, alpha, LightTexture.FULL_BRIGHT, 0.0F, 0.0F, -1.0F);
    }

    /**
     * A horizontal quad at height y with its normal pointing up.
     */
    static void topQuad(VertexConsumer buffer, PoseStack.Pose pose,
                        float y, float x0, float z0, float x1, float z1,
                        int red, int green, int blue, int alpha) {
        HologramRenderHelper.emitQuad(buffer, pose.pose(), pose.normal(),
                x0, y, z1,
                x0, y, z0,
                x1, y, z0,
                x1, y, z1,
                red, green, blue, alpha, LightTexture.FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
    }

    static void frontArc(VertexConsumer buffer, PoseStack poseStack,
                         float centerX, float centerY, float centerZ, float radius, float innerRadius,
                         float startDegrees, float spanDegrees, int subdivisions,
                         int red, int green, int blue, int alpha) {
        // An invisible or empty arc is skipped before the pose is pushed. A subdivisions value of
        // 0 or less still pushes and pops the pose but emits nothing.
        if (alpha <= 0 || spanDegrees <= 0.0F) {
            return;
        }
        // The push and pop keep the translation to the arc center from leaking into the caller's
        // pose.
        poseStack.pushPose();
        poseStack.translate(centerX, centerY, centerZ);
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();
        for (int i = 0; i < subdivisions; i++) {
            // The span is split evenly; a start of 0, a span of 90 and 3 subdivisions give
            // segments 0 to 30, 30 to 60 and 60 to 90.
            float angle0 = startDegrees + spanDegrees * i / subdivisions;
            float angle1 = startDegrees + spanDegrees * (i + 1) / subdivisions;
            HologramRenderHelper.emitArcSegment(buffer, pose, normal,
                    radius, innerRadius, angle0, angle1,
                    red, green, blue, alpha, LightTexture.FULL_BRIGHT);
        }
        poseStack.popPose();
    }

    static void topRing(VertexConsumer buffer, PoseStack poseStack,
                        float centerX, float y, float centerZ, float radius, float innerRadius,
                        float startDegrees, float spanDegrees, int subdivisions,
                        int red, int green, int blue, int alpha) {
        if (alpha <= 0 || spanDegrees <= 0.0F) {
            return;
        }
        // As with frontArc, the translation to the ring center is undone by popPose before
        // returning.
        poseStack.pushPose();
        poseStack.translate(centerX, y, centerZ);
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();
        for (int i = 0; i < subdivisions; i++) {
            float angle0 = startDegrees + spanDegrees * i / subdivisions;
            float angle1 = startDegrees + spanDegrees * (i + 1) / subdivisions;
            HologramRenderHelper.emitHorizontalRingSegment(buffer, pose, normal,
                    radius, innerRadius, angle0, angle1, 0.0F,
                    red, green, blue, alpha, LightTexture.FULL_BRIGHT);
        }
        poseStack.popPose();
    }
}
