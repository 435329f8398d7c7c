package com.alsator.book;

import com.alsator.util.ClientScreenAccess;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Student's Manual: using it opens the book on the client, where it was last left. */
public class StudentsManualItem extends Item {

    public StudentsManualItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // No deep link: the screen opens at its ribbon or its first page.
        if (level.isClientSide) ClientScreenAccess.openStudentsManual(null);
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}
