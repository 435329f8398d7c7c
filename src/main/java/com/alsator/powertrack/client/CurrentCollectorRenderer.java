/*
 * Renders a Current Collector both as a placed block entity and while it moves on a contraption,
 * and both paths end in draw. Each path solves a placement through ClientRail.place from a
 * world-space centre, trail ray and across ray. It then smooths the solved slide over render time
 * in seconds, so the sled glides instead of jumping. A placed block keeps its smoother on the
 * block entity as drawnSlide, while a carried collector keeps a Motion in the movement context's
 * temporaryData, which also smooths the arm's lean. Inside a scene that moves blocks, the scene's
 * shift, trail sign and angle replace the world values.
 */
package com.alsator.powertrack.client;

import com.alsator.powertrack.CollectorGeometry;
import com.alsator.powertrack.CurrentCollectorBE;
import com.alsator.powertrack.core.CollectorSwing;
import com.alsator.powertrack.core.ShoeSlide;
import com.alsator.powertrack.core.SlideChase;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import java.util.function.Consumer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.math.VecHelper;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a Current Collector, both as a placed block entity and carried on a contraption.
 *
 * <p>The arm leans by the angle the shoe rests at against the rail, and the sled runs along its
 * bracket by the solved slide. Both come from the one placement solve.
 */
public class CurrentCollectorRenderer extends SafeBlockEntityRenderer<CurrentCollectorBE> {

    /**
     * The context is not kept, so the renderer holds no state of its own.
     */
    public CurrentCollectorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(CurrentCollectorBE be, float partial, PoseStack ms, MultiBufferSource buffers, int light,
                              int overlay) {
        Level level = be.getLevel();
        if (level == null) {
            return;
        }
        BlockState state = be.getBlockState();
        BlockPos pos = be.getBlockPos();
        Vec3 absolutePos = Vec3.atCenterOf(pos);

        // Trail +1 and a NaN lean mean no scene override. The NaN is checked after the solve, so
        // the scene angle wins over the solved one.
        int trail = 1;
        double simLeaning = Double.NaN;

        // Inside a scene that moves the block, take its shifted position, trail direction and arm angle.
        ClientRail.SceneRail contraption = ClientRail.scene(level);
        if (contraption != null) {
            absolutePos = absolutePos.add(contraption.shift(pos, partial));
            // Any negative trail sign flips the trail; zero or positive keeps +1.
            trail = contraption.trailSign(pos) < 0 ? -1 : 1;
            simLeaning = contraption.angle(pos, partial);
        }

        Direction.Axis axis = placedAxis(level, absolutePos, state);
        // A placed block is solved with zero centre offset and carried set to false, the same way
        // the readout's placed path solves it.
        CollectorGeometry.Placement placement = ClientRail.place(level, absolutePos,
                CollectorGeometry.trailLocal(axis, trail),
                CollectorGeometry.trailLocal(CollectorGeometry.across(axis), 1), 0, false);
        double angle = placement.rest().angleDeg();
        if (!Double.isNaN(simLeaning)) {
            angle = simLeaning;
        }
        // Render ticks divided by 20 give seconds. step chases the solved slide, so the drawn run
        // trails the target for a few frames after it changes.
        double runOut = be.drawnSlide.step(AnimationTickHolder.getRenderTime(level) / 20.0, placement.slide());

        VertexConsumer consumer = buffers.getBuffer(RenderType.cutoutMipped());
        draw(state, axis, trail, angle, runOut, null,
                sbb -> sbb.light(light).renderInto(ms, consumer));
    }

    /**
     * Which axis a placed collector hangs along: read off the rail under it, falling back to the
     * blockstate where no rail is found.
     */
    public static Direction.Axis placedAxis(Level level, Vec3 anchor, BlockState state) {
        // A null result means the locator found no rail to read the direction from, so the
        // blockstate's beam axis decides.
        Boolean alongX = ShoeSlide.alongX(ClientRail.locator(level), new double[]{anchor.x, anchor.y, anchor.z});
        if (alongX == null) {
            return CollectorGeometry.beamAxis(state);
        }
        return alongX ? Direction.Axis.X : Direction.Axis.Z;
    }

    /** What a carried collector remembers between frames: the arm's swing and the sled's slide. */
    private static final class Motion {
        final CollectorSwing drawnLean = new CollectorSwing();
        final SlideChase drawnRun = new SlideChase();
    }

    /**
     * Falls back to the resting pose with no run when the contraption has no entity or the context
     * has no world. Otherwise it solves against the world and smooths both lean and run.
     */
    public static void renderInContraption(MovementContext context, VirtualRenderWorld renderWorld, ContraptionMatrices matrices,
                                           MultiBufferSource buffers) {
        BlockState state = context.state;
        Direction.Axis axis = CollectorGeometry.gearAxis(context.contraption, state);
        int trail = CollectorGeometry.trailSign(context.contraption, context.localPos, axis);
        // Resting pose while there is no entity or world to solve against.
        double angle = 22.7;
        double runOut = 0;

        AbstractContraptionEntity entity = context.contraption == null ? null : context.contraption.entity;
        if (entity != null && context.world != null) {
            float partial = AnimationTickHolder.getPartialTicks();

            // Solve the placement in world space, from the block's centre and its trail and across directions.
            Vec3 centre = VecHelper.getCenterOf(context.localPos);
            // Moving the centre, and points one block along the trail and across, to world space
            // and subtracting the anchor gives direction rays that follow the contraption's
            // rotation at this partial tick.
            Vec3 anchor = entity.toGlobalVector(centre, partial);
            Vec3 trailRay = entity.toGlobalVector(centre.add(CollectorGeometry.trailLocal(axis, trail)), partial).subtract(anchor);
            Vec3 acrossRay = entity.toGlobalVector(centre.add(CollectorGeometry.trailLocal(CollectorGeometry.across(axis), 1)),
                    partial).subtract(anchor);
            double offset = CollectorGeometry.centreOffset(context.contraption, context.localPos, axis);
            CollectorGeometry.Placement placement =
                    ClientRail.place(context.world, anchor, trailRay, acrossRay, offset, true);
            // temporaryData may be null or hold something else. It is then replaced with a fresh
            // Motion, which restarts the smoothing.
            if (!(context.temporaryData instanceof Motion)) {
                context.temporaryData = new Motion();
            }
            Motion chase = (Motion) context.temporaryData;
            double time = AnimationTickHolder.getRenderTime(context.world) / 20.0;
            // The touching flag goes to the swing as well as the target angle.
            angle = chase.drawnLean.step(time, placement.rest().angleDeg(), placement.rest().touching());
            runOut = chase.drawnRun.step(time, placement.slide());
        }

        VertexConsumer consumer = buffers.getBuffer(RenderType.cutoutMipped());
        // The contraption's model matrix is applied inside draw. Light is sampled from the render
        // world at the local position and then blended with the real world's light.
        draw(state, axis, trail, angle, runOut, matrices.getModel(),
                sbb -> sbb.light(LevelRenderer.getLightColor(renderWorld, context.localPos))
                        .useLevelLight(context.world, matrices.getWorld())
                        .renderInto(matrices.getViewProjection(), consumer));
    }

    /**
     * Draws the beam, bracket, arm and shoe, turned to the axis and trail direction, with the arm
     * leaned by the angle and the sled moved along by the run. A boom piece fills the run when it
     * is long enough to see.
     */
    private static void draw(BlockState state, Direction.Axis axis, int trail, double angle, double runOut,
                             PoseStack stack, Consumer<SuperByteBuffer> consumer) {
        // The model is turned 180 degrees on the Z axis when the trail is negative, and on the X
        // axis when it is positive. For axis X with trail +1, yaw is -90 + 180 = 90 and boom is
        // -runOut; for axis Z with trail +1, yaw is 0 and boom is runOut.
        boolean toAlign = (axis == Direction.Axis.Z) ? trail < 0 : trail > 0;
        float yaw = ((axis == Direction.Axis.X) ? -90 : 0) + (toAlign ? 180 : 0);
        float boom = (float) (toAlign ? -runOut : runOut);
        double rad = Math.toRadians(angle);
        // Offset of the shoe at the end of the leaning arm, in blocks.
        float torsoTipXy = (float) (15.5 * (1 - Math.cos(rad)) / 16.0);
        // At 0 degrees both offsets are 0. At 90 degrees both are 15.5/16 = 0.96875 block.
        float torsoTipZ = (float) (15.5 * (Math.sin(rad)) / 16.0);

        SuperByteBuffer beam = CachedBuffers.partial(PowerTrackPartials.COLLECTOR_BEAM, state);
        SuperByteBuffer bracket = CachedBuffers.partial(PowerTrackPartials.COLLECTOR_BRACKET, state);
        SuperByteBuffer arm = CachedBuffers.partial(PowerTrackPartials.COLLECTOR_ARM, state);
        SuperByteBuffer shoe = CachedBuffers.partial(PowerTrackPartials.COLLECTOR_SHOE, state);

        // Each part first takes the contraption matrix if there is one, then the yaw about the
        // block centre, so later translations are in the turned frame.
        for (SuperByteBuffer part : new SuperByteBuffer[]{beam, bracket, arm, shoe}) {
            if (stack != null) {
                part.transform(stack);
            }
            part.center().rotateYDegrees(yaw).uncenter();
        }
        // The beam stays fixed while the bracket, arm and shoe ride the run together.
        for (SuperByteBuffer part : new SuperByteBuffer[]{bracket, arm, shoe}) {
            part.translate(boom, 0, 0);
        }
        // Lean the arm about its pivot.
        arm.translate(0.5F, 0.1875F, 0.1875F).rotateXDegrees((float) -angle)
                .translate(-0.5F, -0.1875F, -0.1875F);
        // The shoe is only moved to the arm's tip, not rotated, so it keeps its own orientation.
        shoe.translate(0, torsoTipXy, torsoTipZ);

        consumer.accept(beam);
        consumer.accept(bracket);
        consumer.accept(arm);
        consumer.accept(shoe);

        float span = Math.abs(boom);
        // Runs of 1/64 block or less draw no boom piece.
        if (span > 1.0F / 64) {
            SuperByteBuffer boomPart = CachedBuffers.partial(PowerTrackPartials.COLLECTOR_BOOM, state);
            if (stack != null) {
                boomPart.transform(stack);
            }
            boomPart.center().rotateYDegrees(yaw).uncenter();
            // A negative run starts the piece at -span, so it always covers the stretch between
            // the beam and the moved bracket.
            boomPart.translate(boom < 0 ? -span : 0, 0, 0);
            boomPart.translate(0.5F, 0, 0);
            // Scaling about x = 0.5 by span × 16 stretches the piece along the run. For example, a
            // run of 0.25 block scales it by 4.
            boomPart.scale(span * 16.0F, 1, 1);
            boomPart.translate(-0.5F, 0, 0);
            consumer.accept(boomPart);
        }
    }
}
