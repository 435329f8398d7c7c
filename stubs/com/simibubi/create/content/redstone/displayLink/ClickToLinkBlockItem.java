// Stands in for Create's com.simibubi.create.content.redstone.displayLink.ClickToLinkBlockItem.
package com.simibubi.create.content.redstone.displayLink;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public abstract class ClickToLinkBlockItem extends BlockItem {

    public record ClickToLinkData(BlockPos selectedPos, ResourceLocation selectedDim) {
    }

    public ClickToLinkBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    public abstract int getMaxDistanceFromSelection();

    public abstract String getMessageTranslationKey();

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return super.useOn(context);
    }
}
