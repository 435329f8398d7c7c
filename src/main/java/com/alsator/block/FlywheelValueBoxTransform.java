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
 * Positions the Create value box on one of the three slots on the rear face of a
 * {@link KineticFlywheelBlock}, by the {@link Slot} it is anchored to.
 */
public class FlywheelValueBoxTransform extends ValueBoxTransform
{

    /** Which of the flywheel's three slots this box is anchored to. */
    public enum Slot
    {
        /** Top-centre hold RPM slot. */
        HOLD_RPM(8, 12.2, 0.4f),
        /** Lower-left charge gear slot. */
        CHARGE_GEAR(4, 6.2, 0.32f),
        /** Lower-right discharge gear slot. */
        DISCHARGE_GEAR(12, 6.2, 0.32f);

        private final double x;
        private final double y;
        /** Per-slot value box scale. */
        private final float scale;

        Slot(final double x, final double y, final float scale)
        {
            // X and y are voxel coordinates, 0 to 16, on the rear face before it is turned to the
            // block's orientation.
            this.x = x;
            this.y = y;
            this.scale = scale;
        }
    }

    /** Depth of the rear face in voxel space. */
    private static final double FACE_Z = 16.0;

    private final Slot slot;

    public FlywheelValueBoxTransform(final Slot slot)
    {
        this.slot = slot;
        // Sets Create's inherited scale field too, keeping it consistent with getScale.
        this.scale = slot.scale;
    }

    private static Direction rearOf(final BlockState state)
    {
        // Rear is the side opposite FACING; another block's state falls back to NORTH instead of
        // throwing.
        return state.getBlock() instanceof KineticFlywheelBlock
                ? state.getValue(KineticFlywheelBlock.FACING).getOpposite() : Direction.NORTH;
    }

    @Override
    public Vec3 getLocalOffset(final LevelAccessor level, final BlockPos pos, final BlockState state)
    {
        // Slot point on the rear face, turned about Y and then X to the rear direction.
        final Direction side = rearOf(state);
        // Z = 16 places the point on the south face, which the rotations then carry to the rear
        // side.
        Vec3 shift = VecHelper.voxelSpace(slot.x, slot.y, FACE_Z);
        // Y is turned first and X second; swapping them would misplace the box on vertical rears.
        shift = VecHelper.rotateCentered(shift, AngleHelper.horizontalAngle(side), Direction.Axis.Y);
        shift = VecHelper.rotateCentered(shift, AngleHelper.verticalAngle(side), Direction.Axis.X);
        return shift;
    }

    @Override
    public void rotate(final LevelAccessor level, final BlockPos pos, final BlockState state, final PoseStack ms)
    {
        // Turn the box to face out of the rear side.
        final Direction side = rearOf(state);
        final float yRot = AngleHelper.horizontalAngle(side) + 180;
        // UP and DOWN rears tilt the box a quarter turn either way; horizontal rears stay upright.
        final float xRot = side == Direction.UP ? 90
                : side == Direction.DOWN ? 270 : 0;
        TransformStack.of(ms)
                .rotateYDegrees(yRot)
                .rotateXDegrees(xRot);
    }

    @Override
    public boolean shouldRender(final LevelAccessor level, final BlockPos pos, final BlockState state)
    {
        // Hides the box once the block here is no longer a flywheel.
        return state.getBlock() instanceof KineticFlywheelBlock && super.shouldRender(level, pos, state);
    }

    @Override
    public float getScale()
    {
        // Falls back to 0.4 while slot is still null, since the superclass constructor may ask for
        // scale before this constructor has stored the slot.
        return slot == null ? 0.4f : slot.scale;
    }

}
