package com.alsator.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The vanilla bean vine: grows and is picked like the harvest bushes, and gives back the vanilla
 * bean, which is also the item that plants it.
 */
public class VanillaBeanBlock extends HarvestBushBlock {

    public VanillaBeanBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
