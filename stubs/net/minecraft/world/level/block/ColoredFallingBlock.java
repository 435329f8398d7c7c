// Stands in for Minecraft's net.minecraft.world.level.block.ColoredFallingBlock: the falling block that sand and gravel are, without its dust colour.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class ColoredFallingBlock extends FallingBlock {
    public ColoredFallingBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends ColoredFallingBlock> codec() {
        return simpleCodec(ColoredFallingBlock::new);
    }
}
