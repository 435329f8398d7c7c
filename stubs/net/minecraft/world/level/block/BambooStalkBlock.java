// Stands in for Minecraft's net.minecraft.world.level.block.BambooStalkBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class BambooStalkBlock extends Block {
    public BambooStalkBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BambooStalkBlock> codec() {
        return simpleCodec(BambooStalkBlock::new);
    }
}
