// Stands in for Create's com.simibubi.create.content.logistics.filter.FilterItemStack.
package com.simibubi.create.content.logistics.filter;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FilterItemStack {

    private final ItemStack filterItemStack;

    protected FilterItemStack(ItemStack filter) {
        this.filterItemStack = filter;
    }

    public static FilterItemStack of(ItemStack filter) {
        if (filter.getItem() instanceof FilterItem)
            return new ListFilterItemStack(filter);
        return new FilterItemStack(filter);
    }

    public ItemStack item() {
        return filterItemStack;
    }

    public boolean isEmpty() {
        return filterItemStack.isEmpty();
    }

    public boolean isFilterItem() {
        return filterItemStack.getItem() instanceof FilterItem;
    }

    public boolean test(Level level, ItemStack stack) {
        return test(level, stack, false);
    }

    public boolean test(Level level, ItemStack stack, boolean matchNBT) {
        if (isEmpty())
            return true;
        return matchNBT ? ItemStack.isSameItemSameComponents(filterItemStack, stack)
                : ItemStack.isSameItem(filterItemStack, stack);
    }

    public static class ListFilterItemStack extends FilterItemStack {

        public List<FilterItemStack> containedItems = new ArrayList<>();
        public boolean shouldRespectNBT;
        public boolean isBlacklist;

        protected ListFilterItemStack(ItemStack filter) {
            super(filter);
        }

        @Override
        public boolean test(Level level, ItemStack stack, boolean matchNBT) {
            if (containedItems.isEmpty())
                return super.test(level, stack, matchNBT);
            for (FilterItemStack contained : containedItems) {
                if (contained.test(level, stack, shouldRespectNBT))
                    return !isBlacklist;
            }
            return isBlacklist;
        }
    }
}
