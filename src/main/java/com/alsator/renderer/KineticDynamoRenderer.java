/*
 * Draws the moving part on top of a kinetic dynamo each frame: a shaft for every dynamo, plus an
 * armature or a fan chosen by tier, all turned together about the block's vertical centre line.
 * render works out one angle from the shared animation clock and the dynamo's speed and applies it
 * to the pose stack once. It then hands the resulting matrix to the draw helpers, which build
 * every part from axis-aligned boxes through box. box turns pixel coordinates into block units,
 * emits four vertices per visible face, and sizes the UVs from the face's own extent. The render
 * bounding box keeps culling to a region two blocks wide around the block.
 */
package com.alsator.renderer;

import com.alsator.blockentity.KineticDynamoBE;
import com.alsator.client.AnimationClock;
import com.alsator.power.DynamoTier;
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
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Spins the fitment of the kinetic dynamo around the vertical axis: a shaft, plus an
 * armature or a fan depending on the dynamo's tier.
 */
public class KineticDynamoRenderer implements BlockEntityRenderer<KineticDynamoBE> {

    /**
     * Both shaft textures come from the create namespace, while the fitment textures are built in
     * this mod's namespace by tex.
     */
    private static final ResourceLocation SHAFT =
            ResourceLocation.fromNamespaceAndPath("create", "textures/block/axis.png");
    private static final ResourceLocation SHAFT_END =
            ResourceLocation.fromNamespaceAndPath("create", "textures/block/axis_top.png");
    private static final ResourceLocation FAN = tex("dynamo_fan");
    private static final ResourceLocation ARMATURE = tex("dynamo_armature");
    private static final ResourceLocation BAND = tex("dynamo_band");

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/" + name + ".png");
    }

    /**
     * Converts model pixels to block units, 16 px to a block, so the shaft's 7 px height (y -5 to
     * 2) becomes 0.4375.
     */
    private static final float PX = 1.0f / 16.0f;

    /**
     * Every tier needs a fitment in render; a new tier must be given one here.
     * Only checked when assertions are enabled.
     */
    static {
        // The count must match the cases in render's switch; a tier with no case there draws only
        // the shaft.
        assert DynamoTier.values().length == 3
                : "a grade was added without deciding what moves on it";
    }

    public KineticDynamoRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(KineticDynamoBE be, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int light, int overlay) {
        // The angle needs the level to read the clock, so nothing is drawn until the block entity
        // has one.
        if (be.getLevel() == null) return;

        float speed = be.getSpeed();
        // Angle in degrees is clock time times speed times 0.3, wrapped below 360: time 100 at
        // speed 32 gives 960, which wraps to 240. A negative speed leaves a negative remainder,
        // which turns the other way.
        float angle = (float) ((AnimationClock.time(be.getLevel(), partialTicks) * speed * 0.3) % 360.0);

        poseStack.pushPose();
        // Moving the pivot to (0.5, 0.5) in X and Z before turning and moving it back afterwards
        // makes the parts spin in place; without the outer translates they would orbit the block's
        // corner.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(angle));
        poseStack.translate(-0.5, 0.0, -0.5);

        // Read once after the rotation, so every part shares one angle; the pop at the end
        // restores the stack for whatever renders next.
        Matrix4f pose = poseStack.last().pose();
        drawShaft(buffer, pose, light);
        // The two fan tiers differ only in numbers: STANDARD sits at 14 to 15 px with blades
        // reaching 3 px past the hub (to 12.5), and INDUSTRIAL sits at 15 to 16 px with 2 px
        // blades (to 11.5).
        switch (be.tier()) {
            case OPEN_FRAME -> drawArmature(buffer, pose, light);
            case STANDARD -> drawFan(buffer, pose, light, 14.0f, 15.0f, 12.5f);
            case INDUSTRIAL -> drawFan(buffer, pose, light, 15.0f, 16.0f, 11.5f);
        }

        poseStack.popPose();
    }

    private void drawShaft(MultiBufferSource buffer, Matrix4f pose, int light) {
        // Shaft body, open at both ends; the end cap is drawn just below the bottom face.
        VertexConsumer shaft = buffer.getBuffer(RenderType.entityCutoutNoCull(SHAFT));
        // The shaft runs from 5 px below the block up to 2 px, where the armature's core begins;
        // its top and bottom faces are skipped.
        box(shaft, pose, 6, -5, 6, 10, 2, 10, light, Direction.UP, Direction.DOWN);

        VertexConsumer end = buffer.getBuffer(RenderType.entityCutoutNoCull(SHAFT_END));
        // A 0.01 px slab with its top skipped, so it shows its downward face as the cap, plus side
        // slivers whose UV height box raises to the minimum.
        box(end, pose, 6, -5.01f, 6, 10, -5, 10, light, Direction.UP);
    }

    private void drawArmature(MultiBufferSource buffer, Matrix4f pose, int light) {
        VertexConsumer armature = buffer.getBuffer(RenderType.entityCutoutNoCull(ARMATURE));
        // The armature spans y 2 to 12.5 px, starting at the shaft's top.
        float lo = 2, hi = 12.5f;

        // Core plus two crossing plates.
        box(armature, pose, 5.5f, lo, 5.5f, 10.5f, hi, 10.5f, light);
        // Each plate is 1.2 px thick, 1 px shorter than the core at each end, and sticks out 0.5
        // px past each side of the core (5 to 11 against 5.5 to 10.5).
        box(armature, pose, 5.0f, lo + 1, 7.4f, 11.0f, hi - 1, 8.6f, light);
        box(armature, pose, 7.4f, lo + 1, 5.0f, 8.6f, hi - 1, 11.0f, light);

        // Four bands around the core.
        VertexConsumer band = buffer.getBuffer(RenderType.entityCutoutNoCull(BAND));
        // Bands sit at 3.5, 6, 8.5 and 11 px. Each is 0.9 px tall and 0.3 px proud of the core, so
        // the plates still poke 0.2 px through them.
        for (float y : new float[]{lo + 1.5f, 6.0f, 8.5f, hi - 1.5f}) {
            box(band, pose, 5.2f, y, 5.2f, 10.8f, y + 0.9f, 10.8f, light);
        }
    }

    /**
     * yLo and yHi bound the hub's height. reach is the outer end of the +X and +Z blades, and 16 -
     * reach mirrors it for the -X and -Z blades, so reach 12.5 gives blades at 9.5 to 12.5 and 3.5
     * to 6.5.
     */
    private void drawFan(MultiBufferSource buffer, Matrix4f pose, int light, float yLo, float yHi, float reach) {
        VertexConsumer fan = buffer.getBuffer(RenderType.entityCutoutNoCull(FAN));

        // Hub.
        box(fan, pose, 6.5f, yLo, 6.5f, 9.5f, yHi, 9.5f, light);

        // Four blades in a plus shape, reaching out to the given distance.
        float bladeLo = yLo + (yHi - yLo) * 0.25f;
        // Blades take the middle half of the hub's height: for a 14 to 15 px hub that is 14.25 to
        // 14.75.
        float bladeHi = yHi - (yHi - yLo) * 0.25f;
        // Each blade is 1.6 px wide, centred on the block (7.2 to 8.8), and starts at the hub's
        // edge at 9.5 or 6.5.
        box(fan, pose, 9.5f, bladeLo, 7.2f, reach, bladeHi, 8.8f, light);
        box(fan, pose, 16 - reach, bladeLo, 7.2f, 6.5f, bladeHi, 8.8f, light);
        box(fan, pose, 7.2f, bladeLo, 9.5f, 8.8f, bladeHi, reach, light);
        box(fan, pose, 7.2f, bladeLo, 16 - reach, 8.8f, bladeHi, 6.5f, light);
    }

    /**
     * Emits one box given in model pixels. Faces listed in {@code buried} are not drawn.
     */
    private void box(VertexConsumer consumer, Matrix4f pose, float x0, float y0, float z0,
            float x1, float y1, float z1, int light, Direction... buried) {
        // min and max put the corners in order, so callers may pass them either way round; all
        // values become block units here.
        float[] lo = {Math.min(x0, x1) * PX, Math.min(y0, y1) * PX, Math.min(z0, z1) * PX};
        float[] hi = {Math.max(x0, x1) * PX, Math.max(y0, y1) * PX, Math.max(z0, z1) * PX};
        // One bit per Direction ordinal marks a face to leave out; null entries in buried are
        // ignored.
        int skip = 0;
        for (Direction d : buried) {
            if (d != null) skip |= 1 << d.ordinal();
        }
        for (Direction face : Direction.values()) {
            if ((skip & 1 << face.ordinal()) != 0) continue;
            float[][] p = corners(lo, hi, face);
            // UVs follow the face size, with a small minimum.
            float wU = Math.max(0.06f, span(lo, hi, face.getAxis() == Direction.Axis.X
                    ? Direction.Axis.Z : Direction.Axis.X));
            float hV = Math.max(0.06f, span(lo, hi, face.getAxis() == Direction.Axis.Y
                    ? Direction.Axis.Z : Direction.Axis.Y));
            float[][] uv = {{0, 0}, {wU, 0}, {wU, hV}, {0, hV}};
            for (int i = 0; i < 4; i++) {
                // Corner i from corners is paired with uv[i]. The colour is opaque white so the
                // texture is not tinted, and the normal is the face's unit step.
                consumer.addVertex(pose, p[i][0], p[i][1], p[i][2])
                        .setColor(255, 255, 255, 255)
                        .setUv(uv[i][0], uv[i][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(face.getStepX(), face.getStepY(), face.getStepZ());
            }
        }
    }

    /**
     * Relies on the Direction.Axis ordinals X, Y and Z matching indices 0, 1 and 2 of lo and hi.
     */
    private static float span(float[] lo, float[] hi, Direction.Axis axis) {
        return hi[axis.ordinal()] - lo[axis.ordinal()];
    }

    /**
     * Returns the four corners of one face in a fixed order that box pairs with its UV corners;
     * the first corner takes UV (0, 0).
     */
    private static float[][] corners(float[] lo, float[] hi, Direction face) {
        return switch (face) {
            case DOWN -> new float[][]{{lo[0], lo[1], lo[2]}, {hi[0], lo[1], lo[2]}, {hi[0], lo[1], hi[2]}, {lo[0], lo[1], hi[2]}};
            case UP -> new float[][]{{lo[0], hi[1], hi[2]}, {hi[0], hi[1], hi[2]}, {hi[0], hi[1], lo[2]}, {lo[0], hi[1], lo[2]}};
            case NORTH -> new float[][]{{hi[0], lo[1], lo[2]}, {lo[0], lo[1], lo[2]}, {lo[0], hi[1], lo[2]}, {hi[0], hi[1], lo[2]}};
            case SOUTH -> new float[][]{{lo[0], lo[1], hi[2]}, {hi[0], lo[1], hi[2]}, {hi[0], hi[1], hi[2]}, {lo[0], hi[1], hi[2]}};
            case WEST -> new float[][]{{lo[0], lo[1], lo[2]}, {lo[0], lo[1], hi[2]}, {lo[0], hi[1], hi[2]}, {lo[0], hi[1], lo[2]}};
            case EAST -> new float[][]{{hi[0], lo[1], hi[2]}, {hi[0], lo[1], lo[2]}, {hi[0], hi[1], lo[2]}, {hi[0], hi[1], hi[2]}};
        };
    }

    @Override
    public AABB getRenderBoundingBox(KineticDynamoBE be) {
        // The block's cube grown by half a block on every side, two blocks across, which covers
        // the shaft hanging 5 px (about 0.31 blocks) below.
        return new AABB(be.getBlockPos()).inflate(0.5);
    }

    @Override
    public boolean shouldRenderOffScreen(KineticDynamoBE be) {
        // With this false, the dynamo is culled whenever that box is out of view.
        return false;
    }
}
