/*
 * Draws the same clutch as the block-entity renderer, but with Flywheel instances that persist
 * between frames. The constructor builds one rotating shaft-half instance per direction on the
 * rotation axis and one transformed needle instance. update reapplies the shaft speeds, and the
 * needle pose is redone on update and on any frame while the dial is moving. Both paths read the
 * block entity's dialState and prevDialState. Light, crumbling and deletion all cover the same
 * shaft list plus the needle.
 */
package com.alsator.renderer;

import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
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
import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.ArrayList;
import java.util.function.Consumer;

import net.createmod.catnip.data.Iterate;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

public class AutoTransmissionClutchVisual extends KineticBlockEntityVisual<AutoTransmissionClutchBE>
        implements SimpleDynamicVisual {

    private static final float NEEDLE_PIVOT_X = 0.5f;
    private static final float NEEDLE_PIVOT_Z = 0.5f;
    private static final float NEEDLE_START_ANGLE = 3.9269907f;

    /**
     * Entries follow the order of Iterate.directionsInAxis, and update pairs them with directions
     * by index.
     */
    protected final ArrayList<RotatingInstance> shafts = new ArrayList<>(2);
    /**
     * Its whole pose is replaced by updateNeedleTransform.
     */
    protected final TransformedInstance needle;

    public AutoTransmissionClutchVisual(VisualizationContext context, AutoTransmissionClutchBE blockEntity,
                                        float partialTick) {
        super(context, blockEntity, partialTick);

        float speed = blockEntity.getSpeed();

        for (Direction direction : Iterate.directionsInAxis(rotationAxis())) {
            RotatingInstance key = instancerProvider()
                    .instancer(AllInstanceTypes.ROTATING, Models.partial(AllPartialModels.SHAFT_HALF))
                    .createInstance();

            // Each half turns at the base speed times its direction's modifier; rotateToFace turns
            // the model from SOUTH to the given direction.
            key.setup(blockEntity, speed * blockEntity.getRotationSpeedModifier(direction))
                    .setPosition(getVisualPosition())
                    .rotateToFace(Direction.SOUTH, direction)
                    .setChanged();

            shafts.add(key);
        }

        needle = instancerProvider()
                .instancer(InstanceTypes.TRANSFORMED,
                        Models.partial(ModPartialModels.AUTO_TRANSMISSION_CLUTCH_GAUGE_NEEDLE))
                .createInstance();

        // Gives the needle a valid pose before the first frame.
        updateNeedleTransform(partialTick);
    }

    @Override
    public void update(float pt) {
        // This is the same call as in the constructor, so directions[i] matches shafts.get(i).
        Direction[] directions = Iterate.directionsInAxis(rotationAxis());

        // Assumes exactly two shafts, one per end of the axis.
        for (int i : Iterate.zeroAndOne) {
            shafts.get(i)
                    .setup(blockEntity, blockEntity.getSpeed() * blockEntity.getRotationSpeedModifier(directions[i]))
                    .setChanged();
        }

        updateNeedleTransform(pt);
    }

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        // While the dial is steady the lerp yields the same angle, so the last pose still holds;
        // Mth.equal compares with a small tolerance.
        if (Mth.equal(blockEntity.prevDialState, blockEntity.dialState))
            return;
        updateNeedleTransform(ctx.partialTick());
    }

    @Override
    public void updateLight(float partialTick) {
        // One slot per shaft plus one, so the needle is relit with them.
        FlatLit<?>[] kinetics = new FlatLit[shafts.size() + 1];
        for (int i = 0; i < shafts.size(); i++)
            kinetics[i] = shafts.get(i);
        kinetics[shafts.size()] = needle;
        relight(kinetics);
    }

    @Override
    protected void _delete() {
        // Clearing drops references to the deleted instances.
        shafts.forEach(AbstractInstance::delete);
        shafts.clear();
        needle.delete();
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        // Shafts and needle all receive the block-breaking overlay.
        shafts.forEach(consumer);
        consumer.accept(needle);
    }

    private void updateNeedleTransform(float pt) {
        // Uses the same lerp and sweep as the block-entity renderer, so both paths place the
        // needle alike.
        float t = Mth.lerp(pt, blockEntity.prevDialState, blockEntity.dialState);
        float angle = NEEDLE_START_ANGLE - t * 4.712389f;
        // A fresh identity stack is used each call; unlike the renderer's pose stack, it starts at
        // the visual origin and must be moved to getVisualPosition first.
        PoseStack stack = new PoseStack();
        TransformStack.of(stack)
                .translate(getVisualPosition())
                .translate(NEEDLE_PIVOT_X, 0, NEEDLE_PIVOT_Z)
                .rotate(angle, Direction.UP)
                .translate(-NEEDLE_PIVOT_X, 0, -NEEDLE_PIVOT_Z);
        needle.setTransform(stack).setChanged();
    }
}
