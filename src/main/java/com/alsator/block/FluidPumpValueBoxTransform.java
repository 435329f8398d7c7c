/*
 * Places the FE Fluid Pump's value box on the face of the pump that looks along its FACING, turned
 * to face out of it.
 */
package com.alsator.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import dev.engine_room.flywheel.lib.transform.TransformStack;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Positions the value box on the pump's front face. */
public class FluidPumpValueBoxTransform extends ValueBoxTransform {

    private static Direction facingOf(BlockState state) {
        return state.hasProperty(FluidPumpBlock.FACING) ? state.getValue(FluidPumpBlock.FACING) : Direction.NORTH;
    }

    @Override
    public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
        // The south face centre, turned about Y and then X to the facing.
        Direction side = facingOf(state);
        Vec3 shift = VecHelper.voxelSpace(8, 8, 16.05);
        shift = VecHelper.rotateCentered(shift, AngleHelper.horizontalAngle(side), Direction.Axis.Y);
        return VecHelper.rotateCentered(shift, AngleHelper.verticalAngle(side), Direction.Axis.X);
    }

    @Override
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
        Direction side = facingOf(state);
        TransformStack.of(ms)
            .rotateYDegrees(AngleHelper.horizontalAngle(side) + 180)
            .rotateXDegrees(side == Direction.UP ? 90 : side == Direction.DOWN ? 270 : 0);
    }

    @Override
    public float getScale() {
        return 0.45f;
    }
}
