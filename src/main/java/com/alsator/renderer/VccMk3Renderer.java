package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.client.ModPartialModels;
import com.alsator.vccmk3.VccMk3Block;
import com.alsator.vccmk3.VccMk3BlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the MK-III's attitude indicator and command shuttle from the state the
 * {@link VccMk3BlockEntity} holds. Everything is drawn in a frame turned about the
 * block centre by the block's FACING.
 */
public class VccMk3Renderer implements BlockEntityRenderer<VccMk3BlockEntity> {

    private static final float RAKE_DEGREES = -22.5f;

    // Pivot of the raked display, in block units.
    private static final float HINGE_X = 0.5f, HINGE_Y = 0.40625f, HINGE_Z = 0.34375f;
    // Centre and half size of the attitude display.
    private static final float PFD_X = 0.34375f, PFD_Y = 0.640625f, PFD_Z = 0.314375f;
    private static final float PFD_HALF_W = 0.15625f, PFD_HALF_H = 0.171875f;
    // Track the command shuttle slides along.
    private static final float TRACK_X0 = 0.171875f, TRACK_X1 = 0.828125f, TRACK_Y = 0.421875f, TRACK_Z = 0.625f;
    private static final float RAKE_RADIANS = (float) java.lang.Math.toRadians(RAKE_DEGREES);
    private static final float BAR_HALF_LENGTH = 0.14375f;
    // Pitch at which the horizon bar reaches the end of its travel.
    private static final float PITCH_FULL_SCALE = 20.0f;

    public VccMk3Renderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(VccMk3BlockEntity be, float partialTick, PoseStack ms,
                       MultiBufferSource buffer, int light, int overlay) {
        BlockState state = be.getBlockState();
        // A state without ARMED counts as disarmed.
        boolean armed = state.hasProperty(VccMk3Block.ARMED)
                && state.getValue(VccMk3Block.ARMED);

        ms.pushPose();
        ms.translate(0.5D, 0.5D, 0.5D);
        // As in the other renderers, the rotation is negative here, so EAST turns the frame the
        // same way as the block model.
        ms.mulPose(Axis.YP.rotationDegrees(-facingDegrees(state)));
        ms.translate(-0.5D, -0.5D, -0.5D);

        if (armed) renderAttitude(be, partialTick, ms, buffer);
        renderShuttle(be, partialTick, ms, buffer, light, armed);
        ms.popPose();
    }

    private static float facingDegrees(BlockState state) {
        if (!state.hasProperty(VccMk3Block.FACING)) return 0f;
        return switch (state.getValue(VccMk3Block.FACING)) {
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            default -> 0f;
        };
    }

    private void renderAttitude(VccMk3BlockEntity be, float partialTick, PoseStack ms,
                                MultiBufferSource buffer) {
        boolean hasTruth = be.hasAttitude();
        // Without attitude data a flag is shown in place of the horizon bar.
        PartialModel attitude =
                hasTruth ? ModPartialModels.VCC_MK3_HORIZON_BAR : ModPartialModels.VCC_MK3_ATT_FLAG;
        // Move to the hinge, tilt by the rake, then out to the display centre.
        SuperByteBuffer part = CachedBuffers.partial(attitude, be.getBlockState());
        // Order matters: the rake rotation acts about the hinge, so the display centre is reached
        // along the tilted plane.
        part.translate(HINGE_X, HINGE_Y, HINGE_Z)
            .rotate(RAKE_RADIANS, Direction.EAST)
            .translate(PFD_X - HINGE_X, PFD_Y - HINGE_Y, PFD_Z - HINGE_Z);
        if (hasTruth) {
            float roll = be.renderRoll(partialTick), pitch = be.renderPitch(partialTick);
            // The rolled bar reaches higher, so it has less room to slide with pitch.
            float rollRadians = (float) java.lang.Math.toRadians(roll);
            // A bar of half length 0.14375 rolled 30 degrees reaches 0.0719 higher, leaving
            // 0.171875 - 0.0719 - 0.03125 = 0.0688 to slide.
            float reach = BAR_HALF_LENGTH * Mth.abs(Mth.sin(rollRadians));
            // The 0.03125 margin keeps the bar clear of the display edge; room never goes
            // negative, so a steep roll just pins the bar.
            float room = Math.max(0f, PFD_HALF_H - reach - 0.03125f);
            // Pitch is clamped at plus or minus 20 degrees; pitch 10 slides half the available
            // room, downward for positive pitch.
            float slide = Mth.clamp(pitch / PITCH_FULL_SCALE, -1f, 1f) * room;
            part.rotate(rollRadians, Direction.SOUTH)
                    .translate(0f, -slide, 0f);
        } else {
            // The flag sits below and left of the display centre, at fixed fractions of its half
            // size.
            part.translate(-PFD_HALF_W * 0.35f, -PFD_HALF_H * 0.45f, 0f);
        }
        part.light(0xF000F0).renderInto(ms, buffer.getBuffer(RenderType.solid()));
    }

    // Idle model when disarmed, otherwise auto or manual; the shuttle slides along
    // the track by the command in [-1, 1] and is full-bright while armed.
    private void renderShuttle(VccMk3BlockEntity be, float partialTick, PoseStack ms,
                               MultiBufferSource buffer, int light, boolean armed) {
        PartialModel roller;
        if (!armed) roller = ModPartialModels.VCC_MK3_SHUTTLE_IDLE;
        else if (be.isRenderAuto()) roller = ModPartialModels.VCC_MK3_SHUTTLE_AUTO;
        else roller = ModPartialModels.VCC_MK3_SHUTTLE_MANUAL;
        // The shuttle sits centred whenever disarmed, whatever command is held.
        float broom = armed ? Mth.clamp(be.renderCommand(partialTick), -1f, 1f) : 0f;
        float centre = 0.5f;
        // The track spans 0.65625, so command 1 puts the shuttle at 0.5 + 0.328 = 0.828, the right
        // track end.
        float shuttleX = centre + broom * (TRACK_X1 - TRACK_X0) * 0.5f;
        SuperByteBuffer part = CachedBuffers.partial(roller, be.getBlockState())
                .translate(shuttleX, TRACK_Y, TRACK_Z);
        part.light(armed ? 0xF000F0 : light).renderInto(ms, buffer.getBuffer(RenderType.solid()));
    }

    @Override
    public boolean shouldRenderOffScreen(VccMk3BlockEntity be) { return false; }

    public int getViewDistance() {
        return ModConfiguration.cappedViewDistance(64);
    }
}
