/*
 * Places and orients Create's value box on the load balancer's front face, following the block's
 * HORIZONTAL_FACING; for any other block it falls back to NORTH and does not render.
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

/**
 * Positions the value box on the load balancer's front face.
 */
public class LoadBalancerValueBoxTransform extends ValueBoxTransform {

    private static Direction frontOf(BlockState state) {
        // The NORTH fallback keeps the offset and rotation defined if the state at this position
        // is no longer a load balancer.
        return state.getBlock() instanceof LoadBalancerBlock ? LoadBalancerBlock.getFrontFacing(state) : Direction.NORTH;
    }

    @Override
    public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
        Direction front = frontOf(state);
        // Turn the face-centre offset to match the block's front.
        return VecHelper.rotateCentered(VecHelper.voxelSpace(8, 8, 15.5f),
            AngleHelper.horizontalAngle(front), Direction.Axis.Y);
    }

    @Override
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
        // Uses the same angle as the offset plus 180 degrees, so the box turns with the face it
        // sits on.
        TransformStack.of(ms)
            .rotateYDegrees(AngleHelper.horizontalAngle(frontOf(state)) + 180);
    }

    @Override
    public boolean shouldRender(LevelAccessor level, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof LoadBalancerBlock && super.shouldRender(level, pos, state);
    }

    @Override
    public float getScale() {
        return 0.45f;
    }
}
