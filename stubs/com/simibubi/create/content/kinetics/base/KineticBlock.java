// Stands in for Create's com.simibubi.create.content.kinetics.base.KineticBlock.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class KineticBlock extends Block implements IRotate {

    public KineticBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
