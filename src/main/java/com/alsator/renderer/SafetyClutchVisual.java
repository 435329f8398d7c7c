/*
 * Draws the safety clutch with Flywheel instances: two rotating shaft-half instances whose spin
 * comes from the speed passed to setup, and one transformed needle instance whose matrix is
 * rebuilt from the dial state. The constructor creates the shafts in directionsInAxis order and
 * then the needle. update re-runs setup on shafts 0 and 1 in that same order and repositions the
 * needle. beginFrame refreshes only the needle, and only while the dial is moving. Lighting,
 * crumbling and deletion all act on the shaft list plus the needle.
 */
package com.alsator.renderer;

import com.alsator.blockentity.SafetyClutchBE;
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
 * Flywheel visual for {@link SafetyClutchBE}. Renders the shaft ends as
 * {@link RotatingInstance}s plus a transformed needle instance whose dial
 * angle follows the clutch's dial state.
 */
public class SafetyClutchVisual extends KineticBlockEntityVisual<SafetyClutchBE> implements SimpleDynamicVisual {

    private static final float NEEDLE_PIVOT_X = 0.5f;
    private static final float NEEDLE_PIVOT_Z = 0.5f;
    private static final float NEEDLE_START_ANGLE = 3.9269907F;

    /**
     * Holds one instance per end of the rotation axis; update indexes it with 0 and 1, so the
     * order must match directionsInAxis.
     */
    protected final ArrayList<RotatingInstance> shafts = new ArrayList<>(2);
    protected final TransformedInstance needle;

    public SafetyClutchVisual(VisualizationContext ctx, SafetyClutchBE blockEntity, float partialTicks) {
        super(ctx, blockEntity, partialTicks);

        float speed = blockEntity.getSpeed();

        // Each end gets the block's speed times that side's modifier, and is turned from the
        // SOUTH-facing model to face its direction.
        for (Direction d : Iterate.directionsInAxis(rotationAxis())) {
            RotatingInstance shaft = instancerProvider()
                .instancer(AllInstanceTypes.ROTATING, Models.partial(AllPartialModels.SHAFT_HALF))
                .createInstance();
            shaft.setup(blockEntity, speed * blockEntity.getRotationSpeedModifier(d))
                .setPosition(getVisualPosition())
                .rotateToFace(Direction.SOUTH, d)
                .setChanged();
            shafts.add(shaft);
        }

        needle = instancerProvider()
            .instancer(InstanceTypes.TRANSFORMED, Models.partial(ModPartialModels.SAFETY_CLUTCH_GAUGE_NEEDLE))
            .createInstance();
        // Placing the needle here makes it correct before the first update or frame.
        updateNeedleTransform(partialTicks);
    }

    @Override
    public void update(float partialTicks) {
        Direction[] dirs = Iterate.directionsInAxis(rotationAxis());
        // Indexes 0 and 1 assume the constructor added exactly two shafts.
        for (int i : Iterate.zeroAndOne)
            shafts.get(i).setup(blockEntity, blockEntity.getSpeed() * blockEntity.getRotationSpeedModifier(dirs[i]))
                .setChanged();
        updateNeedleTransform(partialTicks);
    }

    @Override
    public void beginFrame(DynamicVisual.Context context) {
        // When the two dial states match, interpolation gives the same angle for every partial
        // tick, so the per-frame rebuild is skipped.
        if (Mth.equal(blockEntity.prevDialState, blockEntity.dialState))
            return;
        updateNeedleTransform(context.partialTick());
    }

    @Override
    public void updateLight(float partialTicks) {
        // Sized for every shaft plus the needle in the last slot, so one relight call covers all
        // instances.
        FlatLit[] lits = new FlatLit[shafts.size() + 1];
        for (int i = 0; i < shafts.size(); i++)
            lits[i] = shafts.get(i);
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

    private void updateNeedleTransform(float partialTicks) {
        // Uses the same unclamped dial mapping as SafetyClutchRenderer: 0 gives 5π/4 and 1 gives
        // −π/4.
        float out = Mth.lerp(partialTicks, blockEntity.prevDialState, blockEntity.dialState);
        float angle = NEEDLE_START_ANGLE - 1.5f * (float) Math.PI * out;

        // A fresh stack starts at the origin, so the visual position is applied first; the needle
        // takes this whole matrix as its transform, whereas the renderer's stack already sits at
        // the block.
        PoseStack stack = new PoseStack();
        TransformStack.of(stack)
            .translate(getVisualPosition())
            .translate(NEEDLE_PIVOT_X, 0, NEEDLE_PIVOT_Z)
            .rotate(angle, Direction.UP)
            .translate(-NEEDLE_PIVOT_X, 0, -NEEDLE_PIVOT_Z);
        needle.setTransform(stack).setChanged();
    }
}
