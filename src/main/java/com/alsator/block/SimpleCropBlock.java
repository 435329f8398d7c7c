package com.alsator.block;

import com.alsator.registry.ModItems;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A farmland crop grown from the strawberry, which is both its seed and its harvest. */
public class SimpleCropBlock extends CropBlock {

    public static final MapCodec<SimpleCropBlock> CODEC = simpleCodec(SimpleCropBlock::new);

    public SimpleCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<? extends CropBlock> codec() {
        return CODEC;
    }

    @Override
    protected ItemLike getBaseSeedId() {
        return ModItems.STRAWBERRY.get();
    }
}
