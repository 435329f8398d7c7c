// Stands in for Create's com.simibubi.create.content.contraptions.actors.seat.SeatBlock.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class SeatBlock extends Block {

    public SeatBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
