// Stands in for Minecraft's net.minecraft.world.level.block.AbstractCauldronBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public abstract class AbstractCauldronBlock extends Block {
    protected AbstractCauldronBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends AbstractCauldronBlock> codec();
}
