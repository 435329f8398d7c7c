package com.alsator.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Floor grating: a decorative floor plate of the given shape. */
public class FloorGratingBlock extends FloorPlateBlock {

    public FloorGratingBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
        super(properties, shape);
    }
}
