/*
 * Draws the safety clutch on the non-Flywheel path: two shaft halves turning with the network and
 * a gauge needle that follows the block entity's dial state. The partial tick is forwarded only to
 * the needle, which blends the previous and current dial states with it. The shafts take their
 * angle from render time instead. The needle uses the same start angle and 270° sweep as the
 * governor, but without any clamping.
 */
package com.alsator.renderer;

import com.alsator.blockentity.SafetyClutchBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.data.Iterate;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

/**
 * Renders the rotating shaft and a dial needle driven by the clutch's dial state.
 * Draws nothing when Flywheel visualization is supported; {@link SafetyClutchVisual}
 * handles rendering there.
 */
public class SafetyClutchRenderer extends KineticBlockEntityRenderer<SafetyClutchBE> {

    private static final float NEEDLE_PIVOT_X = 0.5f;
    private static final float NEEDLE_PIVOT_Z = 0.5f;

    // same start angle and 270° sweep as RpmGovernorRenderer
    private static final float NEEDLE_START_ANGLE = 3.9269907F;

    public SafetyClutchRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected void renderSafe(
        SafetyClutchBE be,
        float partialTicks,
        PoseStack ms,
        MultiBufferSource buffer,
        int light,
        int overlay
    ) {
        if (VisualizationManager.supportsVisualization(be.getLevel())) return;

        renderShaftHalves(be, ms, buffer, light);
        renderNeedle(be, partialTicks, ms, buffer, light);
    }

    // same as RpmGovernorRenderer.renderShaftHalves
    private void renderShaftHalves(SafetyClutchBE be, PoseStack ms, MultiBufferSource buffer, int light) {
        Direction.Axis axis = ((IRotate) be.getBlockState().getBlock()).getRotationAxis(be.getBlockState());
        BlockPos pos = be.getBlockPos();
        float time = AnimationTickHolder.getRenderTime(be.getLevel());

        // Directions off the rotation axis are skipped, leaving one half per end; each half has
        // its own speed modifier, so the two ends can turn at different rates.
        for (Direction d : Iterate.directions) {
            Direction.Axis da = d.getAxis();
            if (axis != da) continue;

            float offset = getRotationOffsetForPosition(be, pos, da);
            // The angle is in degrees: render time × speed × 0.3, wrapped to within ±360. It is
            // then scaled by the side's modifier and shifted by the network offset before
            // conversion to radians.
            float angle = (time * be.getSpeed() * 3 / 10f % 360) * be.getRotationSpeedModifier(d) + offset;
            angle = angle / 180f * (float) Math.PI;

            SuperByteBuffer shaft = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF, be.getBlockState(), d);
            kineticRotationTransform(shaft, be, da, angle, light);
            shaft.renderInto(ms, buffer.getBuffer(RenderType.solid()));
        }
    }

    private void renderNeedle(
        SafetyClutchBE be,
        float partialTicks,
        PoseStack ms,
        MultiBufferSource buffer,
        int light
    ) {
        // Blends the last two ticks' dial states. For example, prev 0.2 and current 0.4 at
        // partialTicks 0.5 give 0.3, so the angle is 5π/4 − 0.45π = 0.8π.
        float out = Mth.lerp(partialTicks, be.prevDialState, be.dialState);
        // The value is not clamped, so the dial state's own range sets the sweep: 0 gives 5π/4 and
        // 1 gives −π/4.
        float angle = NEEDLE_START_ANGLE - 1.5f * (float) Math.PI * out;

        SuperByteBuffer needle = CachedBuffers.partial(ModPartialModels.SAFETY_CLUTCH_GAUGE_NEEDLE, be.getBlockState());
        // Translating to the pivot and back makes the needle spin about the block's centre column.
        needle.translate(NEEDLE_PIVOT_X, 0f, NEEDLE_PIVOT_Z)
            .rotate(angle, Direction.UP)
            .translate(-NEEDLE_PIVOT_X, 0f, -NEEDLE_PIVOT_Z)
            .light(light)
            .renderInto(ms, buffer.getBuffer(RenderType.solid()));
    }
}
