// Stands in for Minecraft's net.minecraft.world.level.block.CarpetBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class CarpetBlock extends Block {
    public CarpetBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends CarpetBlock> codec() {
        return simpleCodec(CarpetBlock::new);
    }
}
