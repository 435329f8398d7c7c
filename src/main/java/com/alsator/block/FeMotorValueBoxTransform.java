/*
 * Positions and orients the floating value box on the FE motor according to FACING. getLocalOffset
 * gives the point in block space, rotate turns the box's pose, and getScale shrinks it; both
 * methods read the facing through the same fallback helper.
 */
package com.alsator.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;

import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Places the value box on the FE motor's model. Offsets are model-local and chosen from
 * {@link FeMotorBlock#FACING}.
 */
public class FeMotorValueBoxTransform extends ValueBoxTransform {

    @Override
    public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
        // Offsets are in sixteenths of a block and sit just above the small top box of the
        // matching FeMotorBlock shape. For example, NORTH at (11.1, 13.7, 5.3) lies over that
        // shape's box at x 9.4–14.5, z 3.6–7.0.
        return switch (facing(state)) {
            case SOUTH -> VecHelper.voxelSpace(4.9, 13.7, 10.7);
            case EAST -> VecHelper.voxelSpace(10.7, 13.7, 11.1);
            case WEST -> VecHelper.voxelSpace(5.3, 13.7, 4.9);
            case UP -> VecHelper.voxelSpace(11.1, 10.7, 13.7);
            case DOWN -> VecHelper.voxelSpace(11.1, 5.3, 2.3);
            default -> VecHelper.voxelSpace(11.1, 13.7, 5.3);
        };
    }

    @Override
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
        PoseTransformStack msr = TransformStack.of(ms);
        // UP keeps the default pose, DOWN only spins it half a turn about Y, and every horizontal
        // facing tilts it flat by 90 degrees about X.
        switch (facing(state)) {
            case UP -> {
            }
            case DOWN -> msr.rotateYDegrees(180.0f);
            default -> msr.rotateXDegrees(90.0f);
        }
    }

    @Override
    public float getScale() {
        return 0.45f;
    }

    private static Direction facing(BlockState state) {
        // A state without FACING falls back to NORTH instead of throwing.
        return state.hasProperty(FeMotorBlock.FACING)
                ? state.getValue(FeMotorBlock.FACING)
                : Direction.NORTH;
    }
}
