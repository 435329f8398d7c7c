/*
 * Positions and orients a Create value box on the back of a kinetic flywheel, with one instance
 * for each of the two boxes chosen by the upper flag. Offset and rotation both come from the face
 * opposite the block's FACING, so they stay aligned as the block turns. Boxes on blocks of any
 * other type are never rendered.
 */
package com.alsator.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;

import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public class FlywheelGearValueBoxTransform extends ValueBoxTransform {

    private final boolean upper; // true = upper value box, false = lower value box

    public FlywheelGearValueBoxTransform(boolean upper) {
        this.upper = upper;
    }

    /**
     * Blocks other than a kinetic flywheel fall back to NORTH so the math below still has a
     * direction; shouldRender keeps such a box from being drawn.
     */
    private static Direction rearOf(BlockState state) {
        if (state.getBlock() instanceof KineticFlywheelBlock) {
            return state.getValue(KineticFlywheelBlock.FACING).getOpposite();
        }
        return Direction.NORTH;
    }

    @Override
    public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
        Direction side = rearOf(state);

        // Place the box on the rear face, above or below its center
        Vec3 location = VecHelper.voxelSpace(8, upper ? 11 : 5, 15.5);
        location = VecHelper.rotateCentered(location, AngleHelper.horizontalAngle(side), Direction.Axis.Y);
        location = VecHelper.rotateCentered(location, AngleHelper.verticalAngle(side), Direction.Axis.X);
        return location;
    }

    @Override
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
        Direction side = rearOf(state);

        float yRot = AngleHelper.horizontalAngle(side) + 180;
        float xRot = side == Direction.UP ? 90 : side == Direction.DOWN ? 270 : 0;

        TransformStack.of(ms)
            .rotateYDegrees(yRot)
            .rotateXDegrees(xRot);
    }

    @Override
    public boolean shouldRender(LevelAccessor level, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof KineticFlywheelBlock && super.shouldRender(level, pos, state);
    }

    @Override
    public float getScale() {
        return .45f;
    }
}
