/*
 * Places the Starter Capacitor's mode box on the front of the block, the face its FACING points
 * out of; for any other block it falls back to NORTH and does not render.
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

/** Positions the mode box on the Starter Capacitor's front. */
public class StarterModeValueBox extends ValueBoxTransform {

    private static Direction facingOf(BlockState state) {
        return state.getBlock() instanceof StarterCapacitorBlock ? state.getValue(StarterCapacitorBlock.FACING) : Direction.NORTH;
    }

    @Override
    public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
        return VecHelper.rotateCentered(VecHelper.voxelSpace(8, 11, 16.05),
            AngleHelper.horizontalAngle(facingOf(state)), Direction.Axis.Y);
    }

    @Override
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
        TransformStack.of(ms)
            .rotateYDegrees(AngleHelper.horizontalAngle(facingOf(state)) + 180);
    }

    @Override
    public boolean shouldRender(LevelAccessor level, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof StarterCapacitorBlock && super.shouldRender(level, pos, state);
    }

    @Override
    public float getScale() {
        return 0.45f;
    }
}
