/*
 * Saves container slots under its own list key. Each entry holds the slot index, a one-item copy
 * of the stack and the count as a separate int, so a count above the item's maximum is kept. load
 * rebuilds the slots from that list, or from vanilla's Items list when the key is absent.
 * highestSlot reads either format without parsing items, and dropSplit spills oversized stacks as
 * normal-sized piles.
 */
package com.alsator.upgrade;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Saves and loads a container's contents with each count stored separately as an int, so stacks
 * above their normal maximum survive.
 */
public final class DeepItems {

    private static final String KEY = "DeepItems";

    private DeepItems() {}

    /** Write every non-empty slot with its index, a one-item copy of the stack and the full count. */
    public static void save(CompoundTag tag, List<ItemStack> slots, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i);
            // Empty slots are skipped, so a slot missing from the list loads as empty.
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", i);
            // The saved item carries count 1; the real count lives in Count beside it.
            entry.put("Item", stack.copyWithCount(1).save(provider));
            entry.putInt("Count", stack.getCount());
            list.add(entry);
        }
        // The new list replaces any earlier value under the key.
        tag.put(KEY, list);
    }

    /** Highest slot present in {@code tag} (-1 when the tag holds no inventory). */
    public static int highestSlot(CompoundTag tag) {
        int best = -1;
        // The int-slot list takes precedence, and Items is read only when the custom key is
        // absent.
        if (tag.contains(KEY, net.minecraft.nbt.Tag.TAG_LIST)) {
            ListTag list = tag.getList(KEY, net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                best = Math.max(best, list.getCompound(i).getInt("Slot"));
            }
        } else if (tag.contains("Items", net.minecraft.nbt.Tag.TAG_LIST)) {
            ListTag list = tag.getList("Items", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                // Vanilla item lists store the slot as a byte; read it unsigned.
                best = Math.max(best, list.getCompound(i).getByte("Slot") & 0xFF);
            }
        }
        return best;
    }

    /** Load {@link #KEY} into {@code slots}, falling back to vanilla's Items when it is absent. */
    public static void load(CompoundTag tag, NonNullList<ItemStack> slots, HolderLookup.Provider provider) {
        // Clearing first means any slot not named in the saved list ends up empty.
        slots.clear();
        if (!tag.contains(KEY, net.minecraft.nbt.Tag.TAG_LIST)) {
            ContainerHelper.loadAllItems(tag, slots, provider);
            return;
        }
        ListTag list = tag.getList(KEY, net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getInt("Slot");
            // Entries past the list's current size are dropped, so loading into a smaller
            // container loses them.
            if (slot < 0 || slot >= slots.size()) continue;
            int count = entry.getInt("Count");
            // An entry whose item fails to parse leaves its slot empty.
            ItemStack.parse(provider, entry.getCompound("Item")).ifPresent(stack -> {
                // A stored count of 0 or less is read as 1.
                stack.setCount(Math.max(1, count));
                slots.set(slot, stack);
            });
        }
    }

    /** Drop every stack split into piles no larger than its normal maximum stack size. */
    public static void dropSplit(Level level, BlockPos where, List<ItemStack> slots) {
        for (ItemStack stored : slots) {
            if (stored.isEmpty()) continue;
            int count = stored.getCount();
            // The pile size is at least 1, so the loop always makes progress. 150 items of an item
            // that stacks to 64 drop as piles of 64, 64 and 22.
            int safe = Math.max(1, stored.getMaxStackSize());
            while (count > 0) {
                int drop = Math.min(safe, count);
                Containers.dropItemStack(level, where.getX(), where.getY(), where.getZ(), stored.copyWithCount(drop));
                count -= drop;
            }
        }
    }
}
