/*
 * A plain block that returns one outline shape, supplied by whoever constructs it, for every state
 * and position.
 */
package com.alsator.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A simple decorative floor plate with a fixed shape and no block entity.
 */
public class FloorPlateBlock extends Block {

    private final VoxelShape shape;

    public FloorPlateBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
        super(properties);
        this.shape = shape;
    }

    /**
     * Lets subclasses read the shape that was given to the constructor.
     */
    protected VoxelShape plateShape() {
        return shape;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape;
    }
}
