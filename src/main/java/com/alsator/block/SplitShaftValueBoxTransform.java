/*
 * Places a value box of the safety clutch or the automatic transmission clutch on the top of its
 * casing, one slot each along the shaft. A vertical shaft has its boxes on the north side instead.
 */
package com.alsator.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.AbstractEncasedShaftBlock;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import dev.engine_room.flywheel.lib.transform.TransformStack;

import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Positions one of a split-shaft clutch's value boxes by its {@link Slot}. */
public class SplitShaftValueBoxTransform extends ValueBoxTransform {

    /** The boxes of the two clutches, each at a position along the shaft in voxels. */
    public enum Slot {
        SAFETY_TRIP(5.0),
        SAFETY_GAP(11.0),
        VARIATOR_LOAD(4.0),
        VARIATOR_MIN(8.0),
        VARIATOR_MAX(12.0);

        private final double along;

        Slot(double along) {
            this.along = along;
        }
    }

    private final Slot slot;

    public SplitShaftValueBoxTransform(Slot slot) {
        this.slot = slot;
    }

    private static Direction.Axis axisOf(BlockState state) {
        return state.hasProperty(AbstractEncasedShaftBlock.AXIS) ? state.getValue(AbstractEncasedShaftBlock.AXIS) : Direction.Axis.X;
    }

    @Override
    public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
        return switch (axisOf(state)) {
            case X -> VecHelper.voxelSpace(slot.along, 16.05, 8);
            case Z -> VecHelper.voxelSpace(8, 16.05, slot.along);
            case Y -> VecHelper.voxelSpace(8, slot.along, -0.05);
        };
    }

    @Override
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
        // Boxes on the top face lie flat; on the north face they stand facing north.
        if (axisOf(state) == Direction.Axis.Y) TransformStack.of(ms).rotateYDegrees(180);
        else TransformStack.of(ms).rotateXDegrees(90);
    }

    @Override
    public float getScale() {
        return 0.4f;
    }
}
