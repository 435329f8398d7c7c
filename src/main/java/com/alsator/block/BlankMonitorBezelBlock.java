package com.alsator.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A blank monitor bezel: a wall plate of the given box. */
public class BlankMonitorBezelBlock extends WallPlateBlock {

    public BlankMonitorBezelBlock(BlockBehaviour.Properties properties,
                                  double x1, double y1, double z1, double x2, double y2, double z2) {
        super(properties, x1, y1, z1, x2, y2, z2);
    }
}
