// Stands in for Minecraft's net.minecraft.world.level.block.EnchantingTableBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class EnchantingTableBlock extends BaseEntityBlock {
    public EnchantingTableBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends EnchantingTableBlock> codec() {
        return simpleCodec(EnchantingTableBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }
}
