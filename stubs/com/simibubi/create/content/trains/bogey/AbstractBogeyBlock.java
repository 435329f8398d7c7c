// Stands in for Create's com.simibubi.create.content.trains.bogey.AbstractBogeyBlock.
package com.simibubi.create.content.trains.bogey;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AbstractBogeyBlock<T extends AbstractBogeyBlockEntity> extends Block {

    public AbstractBogeyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
