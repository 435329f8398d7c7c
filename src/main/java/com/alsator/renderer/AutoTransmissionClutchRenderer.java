/*
 * Draws the Auto Transmission Clutch on the block-entity render path, used only when Flywheel
 * visualization is unavailable. renderSafe calls two helpers in turn. The first spins two shaft
 * halves from render time, kinetic speed and a per-direction speed modifier. The second swings a
 * gauge needle by interpolating the block entity's previous and current dial states. No state is
 * kept between frames: every pose is rebuilt from the block entity each call.
 */
package com.alsator.renderer;

import com.alsator.blockentity.AutoTransmissionClutchBE;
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
 * Block entity renderer for the Auto Transmission Clutch. Two
 * {@link AllPartialModels#SHAFT_HALF}s meet in the middle, each spun with its direction's
 * speed modifier, and a gauge needle follows the block entity's dial state.
 */
public class AutoTransmissionClutchRenderer extends KineticBlockEntityRenderer<AutoTransmissionClutchBE> {

    /** Pivot of the gauge needle in block coordinates. */
    private static final float NEEDLE_PIVOT_X = 0.5f;
    private static final float NEEDLE_PIVOT_Z = 0.5f;
    /** Needle angle (radians) at a dial state of zero. */
    private static final float NEEDLE_START_ANGLE = 3.9269907f;

    public AutoTransmissionClutchRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected void renderSafe(AutoTransmissionClutchBE be, float pt, PoseStack ms,
                              MultiBufferSource buf, int light, int overlay) {
        // Visualization (Flywheel) mode renders via AutoTransmissionClutchVisual.
        if (VisualizationManager.supportsVisualization(be.getLevel())) return;
        renderShaftHalves(be, ms, buf, light);
        renderNeedle(be, pt, ms, buf, light);
    }

    /**
     * Renders a {@link AllPartialModels#SHAFT_HALF} for each direction along the rotation axis,
     * rotated by that direction's effective rotation speed.
     */
    private void renderShaftHalves(AutoTransmissionClutchBE be, PoseStack ms, MultiBufferSource buf, int light) {
        // The axis comes from the block's IRotate implementation; the loop below keeps only the
        // two directions lying on it, giving one shaft half per end.
        Direction.Axis shaft = ((IRotate) be.getBlockState().getBlock()).getRotationAxis(be.getBlockState());
        BlockPos pos = be.getBlockPos();
        // Each frame recomputes the angle from render time and speed; no angle is stored.
        float time = AnimationTickHolder.getRenderTime(be.getLevel());

        for (Direction d : Iterate.directions) {
            Direction.Axis axis = d.getAxis();
            if (shaft != axis)
                continue;
            float offset = getRotationOffsetForPosition(be, pos, axis);
            // Java evaluates this left to right, so the modulo applies before the modifier.
            // Example: time 100, speed 32 and modifier 2 give 960, then 240 after % 360, then 480
            // degrees plus offset, which is about 8.38 radians.
            float angle = (time * be.getSpeed() * 3 / 10f % 360 * be.getRotationSpeedModifier(d) + offset)
                    / 180f * Mth.PI;
            // partialFacing points the half model toward d, so the two halves face opposite ways
            // and can turn at different modified speeds.
            SuperByteBuffer shaftHalf = CachedBuffers.partialFacing(AllPartialModels.SHAFT_HALF,
                    be.getBlockState(), d);
            kineticRotationTransform(shaftHalf, be, axis, angle, light);
            shaftHalf.renderInto(ms, buf.getBuffer(RenderType.solid()));
        }
    }

    /**
     * Draws the gauge needle pivoting around the block centre; it sweeps 3π/2 from the
     * start angle as the interpolated dial state grows.
     */
    private void renderNeedle(AutoTransmissionClutchBE be, float pt, PoseStack ms, MultiBufferSource buf, int light) {
        // Lerping with the partial tick smooths the needle between ticks; for example, prev 0.2,
        // current 0.4 and pt 0.5 give t 0.3.
        float t = Mth.lerp(pt, be.prevDialState, be.dialState);
        // t 0 leaves the needle at the start angle; t 0.3 takes 1.414 radians off it, and t 1
        // takes the full sweep.
        float angle = NEEDLE_START_ANGLE - t * 4.712389f;
        // Translating to the pivot, rotating and translating back turns the needle about the block
        // centre rather than its corner; the pose stack already sits at the block, so no position
        // offset is added.
        CachedBuffers.partial(ModPartialModels.AUTO_TRANSMISSION_CLUTCH_GAUGE_NEEDLE,
                        be.getBlockState())
                .translate(NEEDLE_PIVOT_X, 0, NEEDLE_PIVOT_Z)
                .rotate(angle, Direction.UP)
                .translate(-NEEDLE_PIVOT_X, 0, -NEEDLE_PIVOT_Z)
                .light(light)
                .renderInto(ms, buf.getBuffer(RenderType.solid()));
    }
}
