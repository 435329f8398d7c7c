/*
 * Positions Create's value box over one of the Track Feeder's meter windows. The constructor picks
 * the window, getLocalOffset turns its model-pixel position into block space for the current
 * FACING, and isSideActive shows the box only on the facing side. The static turn is shared with
 * TrackFeederBlock to build its outlines.
 */
package com.alsator.powertrack;

import com.alsator.powertrack.core.FeederMeter;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Places a value box on one of the Track Feeder's meter windows, on the side the block faces.
 */
public class TrackFeederValueBox extends ValueBoxTransform.Sided {

    /** The window positions in model pixels, one per meter. */
    public static final double[][] WINDOWS = FeederMeter.WINDOWS;

    /** Depth of the value box along the model's z axis, in pixels. */
    private static final double DOOR_Z = 3.9;

    /**
     * Also assigned to the inherited scale field and returned by getScale.
     */
    private static final float SCALE = 0.4f;

    private final double x, y;

    public TrackFeederValueBox(boolean right) {
        // right picks window 0, otherwise window 1; each entry gives the window's x and y in
        // pixels.
        double[] w = WINDOWS[right ? 0 : 1];
        this.x = w[0];
        this.y = w[1];
        this.scale = SCALE;
    }

    @Override
    protected Vec3 getSouthLocation() {
        // The real position comes from getLocalOffset.
        return Vec3.ZERO;
    }

    @Override
    public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
        // Depth is fixed at DOOR_Z, 3.9 pixels or about 0.244 block, before turning.
        return turn(facing(state), x / 16.0, y / 16.0, DOOR_Z / 16.0);
    }

    @Override
    protected boolean isSideActive(BlockState state, Direction direction) {
        return direction == facing(state);
    }

    @Override
    public float getScale() {
        return SCALE;
    }

    /** Turns a model-space point for the given facing; NORTH leaves it unchanged. */
    static Vec3 turn(Direction facing, double x, double y, double z) {
        // Rotates about the block centre with y unchanged: facing EAST, x 0.25 and z 0.1 become x
        // 0.9 and z 0.25. NORTH and any other facing return the point as given.
        return switch (facing) {
            case SOUTH -> new Vec3(1 - x, y, 1 - z);
            case EAST -> new Vec3(1 - z, y, x);
            case WEST -> new Vec3(z, y, 1 - x);
            default -> new Vec3(x, y, z);
        };
    }

    private static Direction facing(BlockState state) {
        // NORTH is the fallback when the state has no FACING property.
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
            ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
    }
}
