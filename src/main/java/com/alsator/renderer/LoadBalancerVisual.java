/*
 * Draws the load balancer's three half-shafts as Flywheel rotating instances, one each on the
 * input, left-output and right-output sides. Each shaft spins at the block entity's speed scaled
 * by that side's rotation modifier. The constructor builds the instances from one shared
 * half-shaft instancer. update re-reads the port sides from the block state, refreshes speed and
 * position, and re-turns only the shafts whose side has changed. ports and shafts are parallel
 * arrays, in the order getPorts returns.
 */
package com.alsator.renderer;

import com.alsator.block.LoadBalancerBlock;
import com.alsator.blockentity.LoadBalancerBE;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;
import com.simibubi.create.content.kinetics.base.RotatingInstance;
import com.simibubi.create.foundation.render.AllInstanceTypes;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.model.Models;

import java.util.function.Consumer;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class LoadBalancerVisual extends KineticBlockEntityVisual<LoadBalancerBE> {

    protected final Direction[] ports;
    /**
     * Fixed at three slots to match getPorts; shafts[i] always draws the side held in ports[i].
     */
    protected final RotatingInstance[] shafts = new RotatingInstance[3];

    public LoadBalancerVisual(VisualizationContext context, LoadBalancerBE blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);

        ports = getPorts(blockEntity.getBlockState());

        var shaft = instancerProvider().instancer(AllInstanceTypes.ROTATING, Models.partial(AllPartialModels.SHAFT_HALF));

        for (int i = 0; i < ports.length; i++) {
            Direction d = ports[i];
            RotatingInstance it = shaft.createInstance();
            // rotateToFace turns the shaft from SOUTH toward the port side d.
            it.setup(blockEntity, d.getAxis(), getSpeed(d))
                    .setPosition(this.getVisualPosition())
                    .rotateToFace(Direction.SOUTH, d)
                    .setChanged();
            shafts[i] = it;
        }
    }

    @Override
    public void update(float pt) {
        Direction[] newPorts = getPorts(blockEntity.getBlockState());

        for (int i = 0; i < ports.length; i++) {
            Direction d = newPorts[i];
            Direction prev = ports[i];
            RotatingInstance it = shafts[i];

            // Axis, speed and position are pushed on every update, even for a shaft that stays
            // put, so speed changes still show.
            it.setup(blockEntity, d.getAxis(), getSpeed(d))
                    .setPosition(this.getVisualPosition())
                    .setChanged();

            // Only re-orient a shaft when its port has moved to another side.
            if (d != prev) {
                // Clearing the rotation first stops the new turn from stacking on top of the old
                // one.
                it.rotation.identity();
                it.rotateToFace(Direction.SOUTH, d).setChanged();
            }

            // Stores the new side so the next update compares against it.
            ports[i] = d;
        }
    }

    private static Direction[] getPorts(BlockState state) {
        return new Direction[]{
                LoadBalancerBlock.getInputFacing(state),
                LoadBalancerBlock.getLeftOutputFacing(state),
                LoadBalancerBlock.getRightOutputFacing(state)
        };
    }

    @Override
    public void updateLight(float pct) {
        // Copies the shafts into a FlatLit array for relight.
        FlatLit<?>[] instances = new FlatLit[shafts.length];
        System.arraycopy(shafts, 0, instances, 0, shafts.length);
        relight(instances);
    }

    @Override
    protected void _delete() {
        for (RotatingInstance it : shafts) {
            // Skips empty slots.
            if (it != null)
                it.delete();
        }
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        for (RotatingInstance it : shafts) {
            if (it != null)
                consumer.accept(it);
        }
    }

    private float getSpeed(Direction d) {
        // For example, a speed of 32 with a side modifier of 0.5 spins that shaft at 16.
        return blockEntity.getSpeed() * blockEntity.getRotationSpeedModifier(d);
    }
}
