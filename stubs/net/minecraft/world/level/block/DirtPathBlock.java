// Stands in for Minecraft's net.minecraft.world.level.block.DirtPathBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class DirtPathBlock extends Block {
    public DirtPathBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends DirtPathBlock> codec() {
        return simpleCodec(DirtPathBlock::new);
    }
}
