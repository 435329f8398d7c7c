/*
 * Block item for the VCU whose display name and three tooltip lines are fixed literals, the same
 * for every stack, context and tooltip flag.
 */
package com.alsator.vcu;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/**
 * The VCU's item, with a fixed name and tooltip.
 */
public class VcuBlockItem extends BlockItem {
    public VcuBlockItem(Block block, Item.Properties props) {
        super(block, props);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The same literal is returned for every stack, with no translation key behind it.
        return Component.literal("Vehicle Control Unit");
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        // The first line is gray and the two usage lines are dark gray; all three are appended in
        // this order after any lines already in out.
        out.add(Component.literal("Flies or drives any Aeronautics craft from the parts it is built from")
                .withStyle(ChatFormatting.GRAY));
        out.add(Component.literal("Place it facing where the craft goes. Right-click: take or release the helm")
                .withStyle(ChatFormatting.DARK_GRAY));
        out.add(Component.literal("Sneak-right-click: change the key layout. Test build")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
