/*
 * Defines the klaxon member of the annunciator block family by fixing its variant and supplying a
 * codec that rebuilds it from block properties alone.
 */
package com.alsator.block;

import com.alsator.alarm.annunciator.AnnunciatorVariant;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Klaxon Alarm — the klaxon variant of {@link AnnunciatorBlock}.
 */
public class KlaxonAlarmBlock extends AnnunciatorBlock {

    public KlaxonAlarmBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public AnnunciatorVariant variant() {
        // Constant per class, so every instance reports the klaxon variant.
        return AnnunciatorVariant.KLAXON;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // simpleCodec relies on the properties-only constructor above.
        return simpleCodec(KlaxonAlarmBlock::new);
    }
}
