// Stands in for Minecraft's net.minecraft.world.level.block.BasePressurePlateBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public abstract class BasePressurePlateBlock extends Block {
    protected BasePressurePlateBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends BasePressurePlateBlock> codec();
}
