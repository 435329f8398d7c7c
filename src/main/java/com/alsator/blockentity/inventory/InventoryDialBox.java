/*
 * Places and turns the value box for one of the detector's two dials: the high and low boxes sit
 * at mirrored depths along the block's facing and face opposite sideways directions.
 * getLocalOffset gives the position, rotate turns the box toward side, and shouldRender keeps the
 * box off any block that is not a ProductionDetectorBlock.
 */
package com.alsator.blockentity.inventory;

import com.alsator.block.ProductionDetectorBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import dev.engine_room.flywheel.lib.transform.TransformStack;

import net.createmod.catnip.math.AngleHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Where a dial's value box stands on the detector: the low dial on one side, the high dial on the
 * other. The offsets come from {@link PanelGeometry}.
 */
public class InventoryDialBox extends ValueBoxTransform
{
    private static final float SCALE = 0.4f;

    private final boolean high;

    public InventoryDialBox(boolean high)
    {
        this.high = high;
        // The base scale field and the getScale override both give SCALE, so the size stays the
        // same whichever of the two is read.
        this.scale = SCALE;
    }

    public boolean isHigh()
    {
        return high;
    }

    /** The block's facing, or north when it has none. */
    private static Direction facing(BlockState state)
    {
        return state.hasProperty(ProductionDetectorBlock.FACING)
            ? state.getValue(ProductionDetectorBlock.FACING)
            : Direction.NORTH;
    }

    /** The side the dial faces: clockwise of the facing for the high dial, counter-clockwise for the low. */
    public Direction side(BlockState state)
    {
        Direction facing = facing(state);
        // Example: with a facing of north, the high dial faces east and the low dial faces west.
        return high ? facing.getClockWise() : facing.getCounterClockWise();
    }

    @Override
    public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state)
    {
        // 0.75 and 15.25 are equally far from 8, so the two boxes mirror each other across the
        // middle; the other two coordinates stay at 8.
        double depth = high ? 15.25 : 0.75;
        return PanelGeometry.toWorld(facing(state), depth, 8.0, 8.0);
    }

    /** Turns the box to face its {@link #side}. */
    @Override
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms)
    {
        Direction side = side(state);
        TransformStack.of(ms).rotateYDegrees(AngleHelper.horizontalAngle(side) + 180);
    }

    @Override
    public boolean shouldRender(LevelAccessor level, BlockPos pos, BlockState state)
    {
        return state.getBlock() instanceof ProductionDetectorBlock && super.shouldRender(level, pos, state);
    }

    @Override
    public float getScale()
    {
        return SCALE;
    }
}
