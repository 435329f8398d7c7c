/*
 * Draws the governor block each frame: two shaft halves turning with the kinetic network, a dial
 * needle set by the applied RPM, and a textured RPM label on each side face parallel to the
 * rotation axis. renderSafe runs the three steps in turn, and they share only the incoming
 * PoseStack, buffer source and light. The needle and the labels both measure the applied RPM
 * against a full scale of 256. The needle keeps the RPM's sign, while the labels use only its
 * magnitude.
 */
package com.alsator.renderer;

import com.alsator.client.ModPartialModels;
import com.alsator.flight.blockentity.RpmGovernorBE;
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

import org.joml.Matrix4f;

/**
 * Renders the rotating shaft halves, a dial needle showing the applied RPM,
 * and RPM label windows on the side faces.
 */
public class RpmGovernorRenderer extends KineticBlockEntityRenderer<RpmGovernorBE> {

    /**
     * Pivot in block units; the needle turns about the vertical line through the block's centre.
     */
    private static final float NEEDLE_PIVOT_X = 0.5f;
    private static final float NEEDLE_PIVOT_Z = 0.5f;

    // 5π/4; the needle sweeps 270° from here as the value goes from 0 to 1
    private static final float NEEDLE_START_ANGLE = 3.9269907F;
    private static final float WINDOW_WIDTH = 6.0f / 16.0f;
    private static final float WINDOW_HEIGHT = 3.0f / 16.0f;
    /**
     * Measured from the block centre, the quad plane sits this plus WINDOW_INSET inside the face.
     */
    private static final float FACE_EPSILON = 0.5f / 256.0f;
    private static final float WINDOW_INSET = 0.8f / 16.0f;
    private static final ResourceLocation WINDOW_LABELS_TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "create_stats",
        "textures/block/rpm_governor/window_labels.png"
    );
    /**
     * The label texture is a vertical strip of 16 frames of 128 by 64 texels, so its height is 16
     * × 64 = 1024 and frame n covers rows n·64 to n·64+64.
     */
    private static final int WINDOW_LABEL_COUNT = 16;
    private static final float WINDOW_LABEL_TEXTURE_WIDTH = 128.0f;
    private static final float WINDOW_LABEL_TEXTURE_HEIGHT = WINDOW_LABEL_COUNT * 64.0f;
    private static final float WINDOW_LABEL_FRAME_HEIGHT = 64.0f;

    public RpmGovernorRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected void renderSafe(
        RpmGovernorBE be,
        float partialTicks,
        PoseStack ms,
        MultiBufferSource buffer,
        int light,
        int overlay
    ) {
        renderShaftHalves(be, ms, buffer, light);
        renderNeedle(be, ms, buffer, light);
        renderWindowLabels(be, ms, buffer, light);
    }

    private void renderShaftHalves(RpmGovernorBE be, PoseStack ms, MultiBufferSource buffer, int light) {
        Direction.Axis axis = ((IRotate) be.getBlockState().getBlock()).getRotationAxis(be.getBlockState());
        BlockPos pos = be.getBlockPos();
        float time = AnimationTickHolder.getRenderTime(be.getLevel());

        // Only the two directions along the rotation axis pass, so exactly two halves are drawn,
        // one toward each end.
        for (Direction d : Iterate.directions) {
            Direction.Axis da = d.getAxis();
            if (axis != da) continue;

            float offset = getRotationOffsetForPosition(be, pos, da);
            // The angle is in degrees: render time × speed × 0.3, wrapped by Java's sign-keeping
            // remainder before the per-side modifier and the network offset are applied. For
            // example, speed 32 at time 20 gives 20 × 32 × 0.3 = 192.
            float angle = (time * be.getSpeed() * 3 / 10f % 360) * be.getRotationSpeedModifier(d) + offset;
            angle = angle / 180f * (float) Math.PI;

            SuperByteBuffer shaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, be.getBlockState(), d);
            kineticRotationTransform(shaft, be, da, angle, light);
            shaft.renderInto(ms, buffer.getBuffer(RenderType.solid()));
        }
    }

    private void renderNeedle(RpmGovernorBE be, PoseStack ms, MultiBufferSource buffer, int light) {
        // Maps RPM from -256..256 onto 0..1, with 0 RPM at the midpoint and values beyond that
        // range clamped: -256 gives 0, 0 gives 0.5, 256 gives 1, and 400 gives 1.
        float out = Mth.clamp(0.5f * ((float) be.getAppliedRpm() / Math.max(1, 256) + 1f), 0f, 1f);
        // Subtracting out × 3π/2 gives the 270° sweep: out 0 gives 5π/4, out 0.5 gives π/2, and
        // out 1 gives −π/4.
        float angle = NEEDLE_START_ANGLE - 1.5f * (float) Math.PI * out;

        SuperByteBuffer needle = CachedBuffers.partial(ModPartialModels.RPM_GOVERNOR_GAUGE_NEEDLE, be.getBlockState());
        // Moving to the pivot, rotating and moving back makes the needle spin about the block's
        // centre column rather than the model origin.
        needle.translate(NEEDLE_PIVOT_X, 0f, NEEDLE_PIVOT_Z)
            .rotate(angle, Direction.UP)
            .translate(-NEEDLE_PIVOT_X, 0f, -NEEDLE_PIVOT_Z)
            .light(light)
            .renderInto(ms, buffer.getBuffer(RenderType.solid()));
    }

    private void renderWindowLabels(RpmGovernorBE be, PoseStack ms, MultiBufferSource buffer, int light) {
        int frame = getLabelFrame(be.getAppliedRpm());
        // Only faces parallel to the shaft get a window, so a vertical shaft shows four labels and
        // a horizontal one shows two; the faces the shaft passes through never get one.
        Direction.Axis axis = ((IRotate) be.getBlockState().getBlock()).getRotationAxis(be.getBlockState());

        switch (axis) {
            case X:
                renderWindowLabel(ms, buffer, frame, Direction.NORTH, light);
                renderWindowLabel(ms, buffer, frame, Direction.SOUTH, light);
                break;
            case Y:
                renderWindowLabel(ms, buffer, frame, Direction.NORTH, light);
                renderWindowLabel(ms, buffer, frame, Direction.SOUTH, light);
                renderWindowLabel(ms, buffer, frame, Direction.EAST, light);
                renderWindowLabel(ms, buffer, frame, Direction.WEST, light);
                break;
            case Z:
                renderWindowLabel(ms, buffer, frame, Direction.EAST, light);
                renderWindowLabel(ms, buffer, frame, Direction.WEST, light);
                break;
        }
    }

    private static int getLabelFrame(int appliedRpm) {
        // Scales |RPM| so 0 maps to frame 0 and 256 to frame 15, then rounds. For example, 128
        // gives 7.5 and rounds to 8, while −300 gives about 17.6, rounds to 18 and is clamped to
        // 15.
        return Mth.clamp(Math.round((float) Math.abs(appliedRpm) / Math.max(1, 256) * (WINDOW_LABEL_COUNT - 1)), 0, WINDOW_LABEL_COUNT - 1);
    }

    private void renderWindowLabel(PoseStack ms, MultiBufferSource buffer, int frame, Direction face, int light) {
        ms.pushPose();
        // Rotation has to happen about the block centre, so the stack moves there first; after
        // rotateToFace, the local +z axis is the direction the quad is pushed out along.
        ms.translate(0.5f, 0.5f, 0.5f);

        rotateToFace(ms, face);
        ms.translate(0f, 0f, 0.5f - FACE_EPSILON - WINDOW_INSET);

        renderCenteredQuad(ms, buffer, WINDOW_LABELS_TEXTURE, WINDOW_WIDTH, WINDOW_HEIGHT, light, frame);
        ms.popPose();
    }

    /**
     * SOUTH falls to the default and leaves the quad's +z normal as it is; the other faces turn
     * about Y, or about X for UP and DOWN.
     */
    private void rotateToFace(PoseStack ms, Direction face) {
        switch (face) {
            case NORTH -> ms.mulPose(Axis.YP.rotationDegrees(180));
            case EAST -> ms.mulPose(Axis.YP.rotationDegrees(-90));
            case WEST -> ms.mulPose(Axis.YP.rotationDegrees(90));
            case UP -> ms.mulPose(Axis.XP.rotationDegrees(-90));
            case DOWN -> ms.mulPose(Axis.XP.rotationDegrees(90));
            default -> {
            }
        }
    }

    /**
     * Draws one width × height quad centred on the local origin in the z = 0 plane, textured with
     * a single frame of the label strip.
     */
    private void renderCenteredQuad(PoseStack ms, MultiBufferSource buffer, ResourceLocation texture, float width, float height, int light, int frame) {
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutout(texture));
        Matrix4f pose = ms.last().pose();
        float x1 = -width / 2f;
        float x2 = width / 2f;
        float y1 = -height / 2f;
        float y2 = height / 2f;
        // Half-texel insets on every UV edge keep sampling inside this frame; for frame 2, v runs
        // from 128.5/1024 to 191.5/1024.
        float u0 = 0.5f / WINDOW_LABEL_TEXTURE_WIDTH;
        float u1 = 1f - u0;
        float v0 = (frame * WINDOW_LABEL_FRAME_HEIGHT + 0.5f) / WINDOW_LABEL_TEXTURE_HEIGHT;
        float v1 = ((frame + 1) * WINDOW_LABEL_FRAME_HEIGHT - 0.5f) / WINDOW_LABEL_TEXTURE_HEIGHT;

        // The vertices run top-left, bottom-left, bottom-right, top-right, with the top edge
        // taking the frame's top row v0.
        vc.addVertex(pose, x1, y2, 0f).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0f, 0f, 1f);
        vc.addVertex(pose, x1, y1, 0f).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0f, 0f, 1f);
        vc.addVertex(pose, x2, y1, 0f).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0f, 0f, 1f);
        vc.addVertex(pose, x2, y2, 0f).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0f, 0f, 1f);
    }
}
