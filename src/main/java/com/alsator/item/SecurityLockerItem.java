/*
 * A block item for the security locker, always limited to stacks of one, whose tooltip reports
 * when the stack carries a locker seal component. The sealed lines come first, with the owner line
 * only when the seal has an owner, and the inherited tooltip lines follow.
 */
package com.alsator.item;

import com.alsator.registry.ModDataComponents;
import com.alsator.security.LockerSeal;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

public class SecurityLockerItem extends BlockItem {

    public SecurityLockerItem(Block block, Properties props) {
        // stacksTo(1) is applied to whatever properties are passed in, so every sealed locker
        // stays a single item.
        super(block, props.stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // A stack without the seal component adds none of its own lines and shows only the
        // inherited tooltip.
        LockerSeal seal = stack.get(ModDataComponents.LOCKER_SEAL.get());
        if (seal != null) {
            tooltip.add(Component.translatable("tooltip.create_stats.locker_sealed").withStyle(ChatFormatting.GOLD));
            if (seal.hasOwner()) {
                tooltip.add(Component.translatable("tooltip.create_stats.locker_sealed_owner", seal.owner())
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            tooltip.add(Component.translatable("tooltip.create_stats.locker_sealed_hint").withStyle(ChatFormatting.DARK_GRAY));
        }
        super.appendHoverText(stack, ctx, tooltip, flag);
    }
}
