// Stands in for Minecraft's net.minecraft.world.level.block.LavaCauldronBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class LavaCauldronBlock extends AbstractCauldronBlock {
    public LavaCauldronBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends LavaCauldronBlock> codec() {
        return simpleCodec(LavaCauldronBlock::new);
    }
}
