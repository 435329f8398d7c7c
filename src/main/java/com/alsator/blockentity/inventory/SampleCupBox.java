/*
 * Places a Create value box on the sample cup: getLocalOffset runs the cup's model coordinates
 * through PanelGeometry.toWorld for the block's facing, and rotate yaws the box to match that
 * facing. States without a FACING property fall back to NORTH, which maps model coordinates
 * unchanged.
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

/** The sample cup's interaction box, placed at the cup's position in the panel model. */
public class SampleCupBox extends ValueBoxTransform {
    /**
     * Set in the constructor and also returned from getScale, so the base class field and the
     * override always agree.
     */
    private static final float SCALE = 0.4f;

    public SampleCupBox() {
        scale = SCALE;
    }

    private static Direction facing(BlockState state) {
        return state.hasProperty(ProductionDetectorBlock.FACING)
                ? state.getValue(ProductionDetectorBlock.FACING) : Direction.NORTH;
    }

    @Override
    public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
        return PanelGeometry.toWorld(facing(state), PanelGeometry.CUP_X, PanelGeometry.CUP_Y,
                PanelGeometry.CUP_Z);
    }

    @Override
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
        Direction f = facing(state);
        TransformStack.of(ms).rotateYDegrees(AngleHelper.horizontalAngle(f.getOpposite()) + 180);
    }

    @Override
    public boolean shouldRender(LevelAccessor level, BlockPos pos, BlockState state) {
        // The box shows only on a ProductionDetectorBlock, and then only when the base class's own
        // check also passes.
        return state.getBlock() instanceof com.alsator.block.ProductionDetectorBlock
                && super.shouldRender(level, pos, state);
    }

    @Override
    public float getScale() {
        return SCALE;
    }
}
