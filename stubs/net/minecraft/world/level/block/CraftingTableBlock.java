// Stands in for Minecraft's net.minecraft.world.level.block.CraftingTableBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class CraftingTableBlock extends Block {
    public CraftingTableBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends CraftingTableBlock> codec() {
        return simpleCodec(CraftingTableBlock::new);
    }
}
