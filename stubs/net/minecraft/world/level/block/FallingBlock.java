// Stands in for Minecraft's net.minecraft.world.level.block.FallingBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public abstract class FallingBlock extends Block {
    protected FallingBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends FallingBlock> codec();
}
