// Stands in for Create's com.simibubi.create.content.redstone.displayLink.ClickToLinkBlockItem.
package com.simibubi.create.content.redstone.displayLink;

import com.simibubi.create.AllDataComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public abstract class ClickToLinkBlockItem extends BlockItem {

    public record ClickToLinkData(BlockPos selectedPos, ResourceLocation selectedDim) {
    }

    public ClickToLinkBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    public abstract int getMaxDistanceFromSelection();

    public abstract String getMessageTranslationKey();

    /**
     * Places the block linked to the target selected on the stack: only in the selection's dimension and within
     * reach of it, the placed block entity given the target's offset; the selection is used up.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        ClickToLinkData selection = stack.get(AllDataComponents.CLICK_TO_LINK_DATA);
        if (selection == null) {
            return InteractionResult.FAIL;
        }
        Level level = context.getLevel();
        BlockPos placed = context.getClickedPos().relative(context.getClickedFace(),
                level.getBlockState(context.getClickedPos()).canBeReplaced() ? 0 : 1);
        if (!selection.selectedDim().equals(level.dimension().location())
                || !selection.selectedPos().closerThan(placed, getMaxDistanceFromSelection())) {
            return InteractionResult.FAIL;
        }
        CompoundTag tag = new CompoundTag();
        tag.put("TargetOffset", NbtUtils.writeBlockPos(selection.selectedPos().subtract(placed)));
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        InteractionResult result = super.useOn(context);
        stack.remove(AllDataComponents.CLICK_TO_LINK_DATA);
        return result;
    }
}
