/*
 * Places the Storm Coil's two value boxes on its front, the face its FACING points out of: the
 * column height on the left, the target count on the right, each turned with the block.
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

/** One of the Storm Coil's value boxes, by {@link Slot}. */
public class StormCoilValueBox extends ValueBoxTransform {

    /** The coil's settings, each with its place across the front in voxels. */
    public enum Slot {
        HEIGHT(5.0),
        TARGETS(11.0);

        private final double across;

        Slot(double across) {
            this.across = across;
        }
    }

    private final Slot slot;

    public StormCoilValueBox(Slot slot) {
        this.slot = slot;
    }

    private static Direction frontOf(BlockState state) {
        return state.getBlock() instanceof StormCoilBlock ? state.getValue(StormCoilBlock.FACING) : Direction.NORTH;
    }

    @Override
    public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
        return VecHelper.rotateCentered(VecHelper.voxelSpace(slot.across, 6, 16.05),
            AngleHelper.horizontalAngle(frontOf(state)), Direction.Axis.Y);
    }

    @Override
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
        TransformStack.of(ms).rotateYDegrees(AngleHelper.horizontalAngle(frontOf(state)) + 180);
    }

    @Override
    public float getScale() {
        return 0.4f;
    }
}
