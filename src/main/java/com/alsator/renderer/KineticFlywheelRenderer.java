/*
 * Draws a flywheel block in three passes that share its facing and the axis through that facing: a
 * half shaft turning with the network, a stack of wheels turning at the block entity's own render
 * angle, and a charge gauge. renderSafe reads the facing once, falling back to NORTH, and passes
 * it to each pass. Each pass fetches cached partial models for that facing and renders them into
 * the solid buffer. The shaft and wheels get their spin from kineticRotationTransform applied to
 * the buffer, while the pose stack only places and squashes the wheels; the gauge is not rotated
 * at all.
 */
package com.alsator.renderer;

import com.alsator.block.KineticFlywheelBlock;
import com.alsator.blockentity.KineticFlywheelBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders the flywheel.
 *
 * Three things are drawn: the half shaft on the facing side, which turns with the
 * network; the wheels, which turn with the flywheel's own angle; and the gauge, whose
 * lit segments report charge and whose colour reports the mode.
 */
public class KineticFlywheelRenderer extends KineticBlockEntityRenderer<KineticFlywheelBE> {

    // Stacked wheels share a band from 3 px to 10 px along the axis, in block units.
    private static final float ROTOR_BAND_CENTRE = 0.40625f;
    /**
     * The band is 7 px deep (3 to 10 px); its centre at 6.5 px is ROTOR_BAND_CENTRE, the point the
     * wheel stack is centred on.
     */
    private static final float ROTOR_BAND_DEPTH = 0.4375f;
    /**
     * Gauge colours are packed ARGB with full alpha; tintFor picks one each frame.
     */
    private static final int TINT_CHARGING = 0xFF5AC8FF;
    private static final int TINT_DISCHARGING = 0xFFFFB44E;
    private static final int TINT_IDLE = 0xFF6FBF7A;
    private static final int TINT_HALTED = 0xFFFF4A3C;

    public KineticFlywheelRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void renderSafe(KineticFlywheelBE be, float partialTicks, PoseStack ms,
                               MultiBufferSource buffer, int light, int overlay) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof IRotate)) return;
        Direction facing = facingOf(be);
        // The shaft and the wheels both turn about this one axis through the facing side.
        Direction.Axis sharedAxis = facing.getAxis();

        renderConnectionShaft(be, state, facing, sharedAxis, ms, buffer, light);
        renderRotor(be, state, facing, sharedAxis, partialTicks, ms, buffer, light);
        renderGauge(be, state, facing, ms, buffer, light);
    }

    /**
     * The half shaft on the facing side, turning at the network's speed like any other
     * kinetic shaft.
     */
    private void renderConnectionShaft(KineticFlywheelBE be, BlockState state, Direction side,
                                       Direction.Axis axis, PoseStack ms,
                                       MultiBufferSource buffer, int light) {
        BlockPos pos = be.getBlockPos();
        float renderTicks = AnimationTickHolder.getRenderTime(be.getLevel());
        float speed = be.getSpeed();
        float offset = getRotationOffsetForPosition(be, pos, axis);
        // Converts degrees to radians. Ticks 50 at speed 16 give 50 × 16 × 0.3 = 240 degrees,
        // about 4.19 rad with no offset. The offset is added after the wrap, so the sum can pass
        // 360, which still gives the same turn.
        float radians = (((renderTicks * speed * 3 / 10f) % 360) + offset) / 180f * (float) Math.PI;

        SuperByteBuffer shaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, state, side);
        kineticRotationTransform(shaft, be, axis, radians, light);
        shaft.renderInto(ms, buffer.getBuffer(RenderType.solid()));
    }

    /**
     * One wheel per flywheel, all at the same angle, spread evenly over the rotor band
     * and squashed along the axis to fit.
     */
    private void renderRotor(KineticFlywheelBE be, BlockState state, Direction side,
                             Direction.Axis axis, float partialTicks, PoseStack ms,
                             MultiBufferSource buffer, int light) {
        // Uses the block entity's own angle, not the network speed, so the wheels' turn is
        // independent of the shaft's.
        float radians = (be.getRenderAngle(partialTicks) % 360f) / 180f * (float) Math.PI;
        // At least one wheel is drawn, even when the count is zero or negative.
        int wheels = Math.max(1, be.getFlywheelCount());
        // Each wheel gets an equal slot of the band: two wheels get 0.21875 each. Their axial
        // scale is then 0.78 / 2 = 0.39, and for three wheels it is 0.26.
        float gap = ROTOR_BAND_DEPTH / wheels;
        // A lone wheel is drawn at full size; more wheels are scaled down along the axis.
        float fit = wheels == 1 ? 1.000f : Math.min(1f, 0.78f / wheels);

        // One-hot flags for the shared axis, so the translate and scale below act along that axis
        // alone.
        int ax = axis == Direction.Axis.X ? 1 : 0;
        int ay = axis == Direction.Axis.Y ? 1 : 0;
        int az = axis == Direction.Axis.Z ? 1 : 0;

        for (int i = 0; i < wheels; i++) {
            // Gives the centre of slot i measured from the band centre. With two wheels, slot 0 is
            // 0.1875 + 0.109375 - 0.40625 = -0.109375 and slot 1 is +0.109375. A lone wheel gets 0
            // and stays where the model puts it.
            float along = (0.1875f + (i + 0.5f) * gap) - ROTOR_BAND_CENTRE;
            ms.pushPose();
            ms.translate(ax != 0 ? along : 0.0, ay != 0 ? along : 0.0, az != 0 ? along : 0.0);
            // Scaling happens about the block centre and inside the slot shift, so the shift
            // itself is not squashed.
            ms.translate(0.5, 0.5, 0.5);
            ms.scale(ax != 0 ? fit : 1f, ay != 0 ? fit : 1f, az != 0 ? fit : 1f);
            ms.translate(-0.5, -0.5, -0.5);

            SuperByteBuffer wheel = CachedBuffers.partialFacing(ModPartialModels.FLYWHEEL_WHEEL, state, side);
            kineticRotationTransform(wheel, be, axis, radians, light);
            wheel.renderInto(ms, buffer.getBuffer(RenderType.solid()));

            // Popping per wheel keeps one wheel's shift and scale from piling onto the next.
            ms.popPose();
        }
    }

    private void renderGauge(KineticFlywheelBE be, BlockState state, Direction side, PoseStack ms,
                             MultiBufferSource buffer, int light) {
        int segments = ModPartialModels.FLYWHEEL_GAUGE.length;
        // Rounds charge to whole segments and clamps the result. With five segments, 62% gives
        // 3.1, which rounds to 3, and anything over 100% still caps at 5.
        int lit = Mth.clamp(Math.round(be.getChargePercent() / 100f * segments), 0, segments);
        // Light one segment for any charge above 0.5 %, so a nearly empty flywheel does not look empty.
        if (lit == 0 && be.getChargePercent() > 0.5f) lit = 1;
        // With five segments, 9% rounds to 0 but is raised to 1, while 0.4% stays at 0 and nothing
        // is drawn.
        if (lit == 0) return;

        int tint = tintFor(be);
        // Uses full block light while keeping the sky part of the incoming light, so lit segments
        // stay bright in the dark.
        int glow = LightTexture.pack(15, LightTexture.sky(light));

        // Segments light from index 0 upward, so the array's order is the fill order.
        for (int i = 0; i < lit; i++) {
            SuperByteBuffer gauge = CachedBuffers.partialFacing(ModPartialModels.FLYWHEEL_GAUGE[i], state, side);
            gauge.color(tint);
            gauge.light(glow);
            gauge.renderInto(ms, buffer.getBuffer(RenderType.solid()));
        }
    }

    private static int tintFor(KineticFlywheelBE be) {
        // A halted flywheel shows the halted colour whatever its mode.
        if (be.isOverstressHalted()) return TINT_HALTED;
        return switch (be.getMode()) {
            case CHARGING -> TINT_CHARGING;
            case DISCHARGING -> TINT_DISCHARGING;
            case IDLE -> TINT_IDLE;
        };
    }

    private static Direction facingOf(KineticFlywheelBE be) {
        BlockState state = be.getBlockState();
        // Falls back to NORTH when the state lacks FACING, so the passes always get a direction.
        if (state.hasProperty(KineticFlywheelBlock.FACING)) {
            return state.getValue(KineticFlywheelBlock.FACING);
        }
        return Direction.NORTH;
    }
}
