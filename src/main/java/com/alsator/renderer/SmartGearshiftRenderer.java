/*
 * Draws a kinetic block entity in three passes each frame. The passes are two spinning shaft
 * halves on the block's rotation axis, a dial needle turned by the block entity's interpolated
 * dial state, and a textured stage label on each window face. Shafts and needle are cached partial
 * models drawn into the solid layer. Labels are hand-built quads in a cutout layer whose texture
 * rows come from a vertical strip of frames. Nothing is kept between frames; every value is read
 * from the block entity and its block state.
 */
package com.alsator.renderer;

import com.alsator.blockentity.SmartGearshiftBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.data.Iterate;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class SmartGearshiftRenderer extends KineticBlockEntityRenderer<SmartGearshiftBE> {

    private static final float NEEDLE_PIVOT_X = 0.5F;
    private static final float NEEDLE_PIVOT_Z = 0.5F;
    private static final float NEEDLE_START_ANGLE = 3.9269907F;
    private static final float WINDOW_WIDTH = 0.375F;
    private static final float WINDOW_HEIGHT = 0.1875F;
    private static final ResourceLocation WINDOW_LABELS_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/smart_gearshift/window_labels.png");
    /**
     * The label texture is a vertical strip of 16 frames, each 64 px tall in a 1024-px-tall image,
     * so each frame takes 1/16 of the V range.
     */
    private static final int WINDOW_LABEL_COUNT = 16;
    private static final float WINDOW_LABEL_TEXTURE_WIDTH = 128.0F;
    private static final float WINDOW_LABEL_TEXTURE_HEIGHT = 1024.0F;
    private static final float WINDOW_LABEL_FRAME_HEIGHT = 64.0F;

    public SmartGearshiftRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(SmartGearshiftBE be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int destroyStage) {
        renderShaftHalves(be, ms, buffer, light);
        renderNeedle(be, partialTicks, ms, buffer, light);
        renderWindowLabels(be, ms, buffer, light);
    }

    private void renderShaftHalves(SmartGearshiftBE be, PoseStack ms, MultiBufferSource buffer, int light) {
        BlockState blockState = be.getBlockState();
        Direction.Axis rotationAxis = ((IRotate) blockState.getBlock()).getRotationAxis(blockState);
        BlockPos pos = be.getBlockPos();
        float renderTime = AnimationTickHolder.getRenderTime(be.getLevel());

        // All six directions are walked, but only the two on the rotation axis are drawn, giving
        // one shaft half per side.
        for (Direction direction : Iterate.directions) {
            Direction.Axis axis = direction.getAxis();
            if (rotationAxis != axis) {
                continue;
            }
            float offset = getRotationOffsetForPosition(be, pos, axis);
            // The angle in degrees is render time times speed times 0.3, wrapped to 360 before the
            // per-side modifier, then offset and converted to radians. Example: speed 32 at render
            // time 10 gives 96 degrees.
            float angle = renderTime * be.getSpeed() * 3.0F / 10.0F;
            angle %= 360;
            angle *= be.getRotationSpeedModifier(direction);
            angle += offset;
            angle = angle / 180.0F * (float) Math.PI;

            SuperByteBuffer shaftHalf = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, blockState, direction);
            kineticRotationTransform(shaftHalf, be, axis, angle, light);
            shaftHalf.renderInto(ms, buffer.getBuffer(RenderType.solid()));
        }
    }

    private void renderNeedle(SmartGearshiftBE be, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light) {
        // Interpolating between the previous and current tick's dial state keeps the needle moving
        // smoothly between ticks.
        float renderedState = Mth.lerp(partialTicks, be.prevDialState, be.dialState);
        // The angle drops by 4.712389 radians per unit of dial state, so a state of 1 ends at
        // about -0.785 radians.
        float gaugeAngle = NEEDLE_START_ANGLE - 4.712389F * renderedState;

        SuperByteBuffer needle = CachedBuffers.partial(ModPartialModels.SMART_GEARSHIFT_GAUGE_NEEDLE, be.getBlockState());
        // Translating to the pivot, rotating about UP and translating back spins the needle around
        // x = z = 0.5 rather than around the block corner.
        needle
                .translate(NEEDLE_PIVOT_X, 0.0F, NEEDLE_PIVOT_Z)
                .rotate(gaugeAngle, Direction.UP)
                .translate(-NEEDLE_PIVOT_X, 0.0F, -NEEDLE_PIVOT_Z)
                .light(light)
                .renderInto(ms, buffer.getBuffer(RenderType.solid()));
    }

    private void renderWindowLabels(SmartGearshiftBE be, PoseStack ms, MultiBufferSource buffer, int light) {
        // Stages outside 0..15 clamp to the first or last frame, so any stage still picks a valid
        // label.
        int labelFrame = getLabelFrame(be.getCurrentStage());
        BlockState blockState = be.getBlockState();
        Direction.Axis axis = ((IRotate) blockState.getBlock()).getRotationAxis(blockState);

        // Labels go only on faces the shaft does not pass through. An X shaft keeps north and
        // south, a Z shaft keeps east and west, and a vertical shaft keeps all four sides.
        switch (axis) {
            case X -> {
                renderWindowLabel(ms, buffer, labelFrame, Direction.NORTH, light);
                renderWindowLabel(ms, buffer, labelFrame, Direction.SOUTH, light);
            }
            case Z -> {
                renderWindowLabel(ms, buffer, labelFrame, Direction.EAST, light);
                renderWindowLabel(ms, buffer, labelFrame, Direction.WEST, light);
            }
            case Y -> {
                renderWindowLabel(ms, buffer, labelFrame, Direction.NORTH, light);
                renderWindowLabel(ms, buffer, labelFrame, Direction.SOUTH, light);
                renderWindowLabel(ms, buffer, labelFrame, Direction.EAST, light);
                renderWindowLabel(ms, buffer, labelFrame, Direction.WEST, light);
            }
            default -> {
            }
        }
    }

    private int getLabelFrame(int stage) {
        return Mth.clamp(stage, 0, WINDOW_LABEL_COUNT - 1);
    }

    private static final float FACE_EPSILON = 0.5F / 256.0F;
    private static final float WINDOW_INSET = 0.05F;

    private void renderWindowLabel(PoseStack ms, MultiBufferSource buffer, int labelFrame, Direction side, int light) {
        // Push and pop isolate each face's transform, so every label starts again from the block
        // origin.
        ms.pushPose();
        ms.translate(0.5F, 0.5F, 0.5F);
        // The rotation about the block centre points the quad's +Z out of the chosen face. The
        // label is then pushed 0.44804686 along it, just inside the face plane.
        rotateToFace(ms, side);
        ms.translate(0.0F, 0.0F, 0.44804686F);
        renderCenteredQuad(ms, buffer, WINDOW_LABELS_TEXTURE, WINDOW_WIDTH, WINDOW_HEIGHT, light, labelFrame);
        ms.popPose();
    }

    private void rotateToFace(PoseStack ms, Direction direction) {
        // SOUTH needs no turn because the quad already faces +Z. UP and DOWN are handled even
        // though renderWindowLabels never asks for them.
        switch (direction) {
            case NORTH -> ms.mulPose(Axis.YP.rotationDegrees(180.0F));
            case SOUTH -> { }
            case EAST -> ms.mulPose(Axis.YP.rotationDegrees(-90.0F));
            case WEST -> ms.mulPose(Axis.YP.rotationDegrees(90.0F));
            case UP -> ms.mulPose(Axis.XP.rotationDegrees(-90.0F));
            case DOWN -> ms.mulPose(Axis.XP.rotationDegrees(90.0F));
        }
    }

    private void renderCenteredQuad(PoseStack ms, MultiBufferSource buffer, ResourceLocation texture, float width, float height, int light, int labelFrame) {
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutout(texture));
        Matrix4f pose = ms.last().pose();

        float minX = -width / 2.0F;
        float maxX = width / 2.0F;
        float minY = -height / 2.0F;
        float maxY = height / 2.0F;

        // Half-texel insets keep sampling off the texture edge and the neighbouring frames.
        // Example: frame 3 spans V from (192 + 0.5) / 1024 to (256 - 0.5) / 1024.
        float halfTexel = 0.5f / WINDOW_LABEL_TEXTURE_WIDTH;
        float minU = halfTexel;
        float maxU = 1.0f - halfTexel;
        float minV = ((labelFrame * WINDOW_LABEL_FRAME_HEIGHT) + 0.5F) / WINDOW_LABEL_TEXTURE_HEIGHT;
        float maxV = (((labelFrame + 1) * WINDOW_LABEL_FRAME_HEIGHT) - 0.5F) / WINDOW_LABEL_TEXTURE_HEIGHT;

        // Vertices run top-left, bottom-left, bottom-right, top-right, counterclockwise when seen
        // from +Z. minV sits on the top edge so the frame is upright, and white vertex color
        // leaves the texture unchanged.
        vc.addVertex(pose, minX, maxY, 0.0F)
                .setColor(255, 255, 255, 255)
                .setUv(minU, minV)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0.0F, 0.0F, 1.0F);
        vc.addVertex(pose, minX, minY, 0.0F)
                .setColor(255, 255, 255, 255)
                .setUv(minU, maxV)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0.0F, 0.0F, 1.0F);
        vc.addVertex(pose, maxX, minY, 0.0F)
                .setColor(255, 255, 255, 255)
                .setUv(maxU, maxV)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0.0F, 0.0F, 1.0F);
        vc.addVertex(pose, maxX, maxY, 0.0F)
                .setColor(255, 255, 255, 255)
                .setUv(maxU, minV)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0.0F, 0.0F, 1.0F);
    }
}
