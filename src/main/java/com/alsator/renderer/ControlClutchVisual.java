/*
 * Builds the Flywheel instances for the Control Clutch: one rotating half-shaft for each direction
 * along the block's rotation axis, plus one transformed needle. The constructor creates the shafts
 * in directionsInAxis order, and update re-applies their speeds by index in that same order, so
 * the list and the direction array must stay aligned. updateNeedleTransform rebuilds the needle's
 * pose from scratch. It is called from the constructor, from update, and from beginFrame only
 * while the dial values differ. Lighting, deletion and crumbling treat the shafts and the needle
 * as one group.
 */
package com.alsator.renderer;

import com.alsator.blockentity.ControlClutchBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;
import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.AbstractInstance;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.transform.TransformStack;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.ArrayList;
import java.util.function.Consumer;

import net.createmod.catnip.data.Iterate;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

/**
 * Flywheel visual for the Control Clutch. Two half-shaft rotating instances
 * animate at their per-face speeds, and a transformed instance carries the
 * gauge needle, which sweeps {@code prevDialState → dialState} across the
 * interpolated frame.
 */
public class ControlClutchVisual extends KineticBlockEntityVisual<ControlClutchBE>
        implements SimpleDynamicVisual {

    /** Gauge X/Z shrink. */
    private static final float GAUGE_SCALE = 0.75f;
    /** Needle pivot on the gauge face. */
    private static final float NEEDLE_PIVOT_X = 0.5f;
    private static final float NEEDLE_PIVOT_Z = 0.5f;
    /** Sweep start: 225° on the gauge face measured in radians. */
    private static final float NEEDLE_START_ANGLE = (float) Math.PI * 5f / 4f;

    /**
     * Index i holds the half-shaft for directionsInAxis(rotationAxis())[i]; update depends on this
     * order.
     */
    protected final ArrayList<RotatingInstance> shafts;
    protected final TransformedInstance needle;

    public ControlClutchVisual(VisualizationContext context, ControlClutchBE be, float partialTick) {
        super(context, be, partialTick);

        shafts = new ArrayList<>(2);

        var model = Models.partial(AllPartialModels.SHAFT_HALF);
        float speed = be.getSpeed();

        for (Direction d : Iterate.directionsInAxis(rotationAxis())) {
            var instance = instancerProvider().instancer(AllInstanceTypes.ROTATING, model)
                    .createInstance();

            // Each half gets its own speed, the base speed times its face's modifier. For example,
            // base speed 32 with a modifier of 0.5 spins that half at 16.
            instance.setup(be, speed * be.getRotationSpeedModifier(d))
                    .setPosition(getVisualPosition())
                    .rotateToFace(Direction.SOUTH, d)
                    .setChanged();

            shafts.add(instance);
        }

        needle = instancerProvider()
                .instancer(InstanceTypes.TRANSFORMED,
                        Models.partial(ModPartialModels.AUTO_TRANSMISSION_CLUTCH_GAUGE_NEEDLE))
                .createInstance();

        // The needle has to be posed here because beginFrame skips it while the dial is at rest.
        // Without this call it would keep its unposed transform until the dial first moves.
        updateNeedleTransform(partialTick);
    }

    @Override
    public void update(float partialTick) {
        Direction[] dirs = Iterate.directionsInAxis(rotationAxis());
        // zeroAndOne indexes both shafts and dirs, so this relies on the constructor having filled
        // shafts in the same direction order.
        for (int i : Iterate.zeroAndOne) {
            shafts.get(i)
                    .setup(blockEntity, blockEntity.getSpeed() * blockEntity.getRotationSpeedModifier(dirs[i]))
                    .setChanged();
        }
        updateNeedleTransform(partialTick);
    }

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        // Mth.equal compares with a small tolerance, so a dial at rest costs no per-frame rebuild.
        if (Mth.equal(blockEntity.prevDialState, blockEntity.dialState)) {
            return;
        }
        updateNeedleTransform(ctx.partialTick());
    }

    @Override
    public void updateLight(float partialTick) {
        // The needle goes in the slot after the shafts so one relight call covers every instance.
        FlatLit[] lits = new FlatLit[shafts.size() + 1];
        for (int i = 0; i < shafts.size(); i++) {
            lits[i] = shafts.get(i);
        }
        lits[shafts.size()] = needle;
        relight(lits);
    }

    @Override
    protected void _delete() {
        shafts.forEach(AbstractInstance::delete);
        shafts.clear();
        needle.delete();
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        shafts.forEach(consumer);
        consumer.accept(needle);
    }

    /**
     * Translate to block, pivot at gauge centre, shrink XZ, rotate about Y,
     * pivot back.
     */
    private void updateNeedleTransform(float partialTick) {
        // The dial value is blended between the previous and current tick. The angle starts at
        // 225° and falls by 270° over the full range: dial 0.5 gives π/2 and dial 1 gives −π/4.
        float dial = Mth.lerp(partialTick, blockEntity.prevDialState, blockEntity.dialState);
        float angle = NEEDLE_START_ANGLE - (float) Math.PI * (3f / 2f) * dial;

        // A fresh PoseStack is used on each call, so the transform is absolute and never
        // accumulates across frames.
        PoseStack ms = new PoseStack();
        TransformStack.of(ms).translate(getVisualPosition())
                .translate(NEEDLE_PIVOT_X, 0, NEEDLE_PIVOT_Z);
        // Because this scale is composed after the pivot translation and before the rotation, the
        // needle is rotated first and then shrunk toward the gauge centre on X and Z only.
        ms.scale(GAUGE_SCALE, 1f, GAUGE_SCALE);
        TransformStack.of(ms).rotate(angle, Direction.UP)
                .translate(-NEEDLE_PIVOT_X, 0, -NEEDLE_PIVOT_Z);

        needle.setTransform(ms).setChanged();
    }
}
