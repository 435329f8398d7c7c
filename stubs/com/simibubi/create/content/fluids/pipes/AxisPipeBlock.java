// Stands in for Create's com.simibubi.create.content.fluids.pipes.AxisPipeBlock.
package com.simibubi.create.content.fluids.pipes;

import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class AxisPipeBlock extends RotatedPillarBlock {

    public AxisPipeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
