// Stands in for Minecraft's net.minecraft.world.level.block.BushBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public abstract class BushBlock extends Block {
    protected BushBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends BushBlock> codec();
}
