/*
 * Wraps a one-count copy of an item stack as a key, so stacks with the same item and components
 * compare equal whatever their counts. The hash is computed once at construction. stack hands out
 * fresh copies, so callers never get the template itself.
 */
package com.alsator.vacuum;

import net.minecraft.world.item.ItemStack;

/**
 * Identity for an item in the carrying rules: its item and full data
 * components, regardless of count.
 *
 * <p>Not a {@code record}: an {@link ItemStack} is not a value object — it
 * carries a count and can mutate — so {@code equals} and {@code hashCode}
 * are built explicitly.
 */
public final class ItemKey {
    private final ItemStack template;
    private final int hash;

    private ItemKey(ItemStack stack) {
        this.template = stack;
        this.hash = ItemStack.hashItemAndComponents(stack);
    }

    public static ItemKey of(ItemStack stack) {
        // Copying at count 1 detaches the key from the caller's stack. Later changes to that stack
        // cannot alter the key's equality or hash.
        return new ItemKey(stack.copyWithCount(1));
    }

    /** A copy of the template at {@code count}. */
    public ItemStack stack(int count) {
        return template.copyWithCount(count);
    }

    public int maxStack() {
        return template.getMaxStackSize();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemKey k && ItemStack.isSameItemSameComponents(template, k.template);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
