// Stands in for Create's com.simibubi.create.foundation.item.ItemHelper.
package com.simibubi.create.foundation.item;

import net.minecraft.world.item.ItemStack;

public class ItemHelper {

    public static ItemStack limitCountToMaxStackSize(ItemStack stack, boolean simulate) {
        int count = stack.getCount();
        int max = stack.getMaxStackSize();
        if (count <= max)
            return ItemStack.EMPTY;
        ItemStack remainder = stack.copyWithCount(count - max);
        if (!simulate)
            stack.setCount(max);
        return remainder;
    }
}
