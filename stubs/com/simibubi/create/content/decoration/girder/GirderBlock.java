// Stands in for Create's com.simibubi.create.content.decoration.girder.GirderBlock.
package com.simibubi.create.content.decoration.girder;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class GirderBlock extends Block {

    public static final BooleanProperty X = BooleanProperty.create("x");
    public static final BooleanProperty Z = BooleanProperty.create("z");

    public GirderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
