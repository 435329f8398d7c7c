// Stands in for Create's com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlock.
package com.simibubi.create.content.kinetics.crusher;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CrushingWheelControllerBlock extends Block {

    public static final BooleanProperty VALID = BooleanProperty.create("valid");

    public CrushingWheelControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
