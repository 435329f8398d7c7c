// Stands in for Minecraft's net.minecraft.world.level.block.TorchBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class TorchBlock extends Block {
    public TorchBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends TorchBlock> codec() {
        return simpleCodec(TorchBlock::new);
    }
}
