/*
 * Places a value box on a vacuum machine from a point in its model, authored facing north, in
 * pixels: lying flat on the top (TOP) or standing on the front (FRONT). The point is turned to the
 * block's HORIZONTAL FACING through VacuumFrame; {@code depth} is where the box's face sits, the
 * top's height for TOP and the front's z for FRONT, so the box rests on that surface.
 */
package com.alsator.block;

import com.alsator.vacuum.VacuumFrame;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import dev.engine_room.flywheel.lib.transform.TransformStack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A value box on a vacuum machine's top or front. */
public class VacuumValueBox extends ValueBoxTransform {

    /** Which surface of the model the box rests on. */
    public enum Mount { TOP, FRONT }

    private final double x, y, z, depth;
    private final Mount mount;

    public VacuumValueBox(double x, double y, double z, float scale, Mount mount, double depth) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.scale = scale;
        this.mount = mount;
        this.depth = depth;
    }

    private static Direction facingOf(BlockState state) {
        return state.hasProperty(HorizontalDirectionalBlock.FACING) ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
    }

    @Override
    public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
        // The box sits a hair proud of its surface so it is not hidden in it.
        Vec3 model = mount == Mount.TOP
                ? new Vec3(x / 16.0, Math.max(y, depth) / 16.0 + 0.005, z / 16.0)
                : new Vec3(x / 16.0, y / 16.0, Math.min(z, depth) / 16.0 - 0.005);
        return VacuumFrame.toHorizontal(facingOf(state), model);
    }

    @Override
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
        TransformStack.of(ms).rotateYDegrees(VacuumFrame.yRotation(facingOf(state)));
        if (mount == Mount.TOP) TransformStack.of(ms).rotateXDegrees(90);
    }

    @Override
    public float getScale() {
        return scale;
    }
}
