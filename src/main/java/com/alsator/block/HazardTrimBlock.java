package com.alsator.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Hazard trim: a decorative floor plate of the given shape. */
public class HazardTrimBlock extends FloorPlateBlock {

    public HazardTrimBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
        super(properties, shape);
    }
}
