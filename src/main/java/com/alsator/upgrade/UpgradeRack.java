/*
 * Holds a fixed number of upgrade items, always at least one slot, and turns them into a
 * multiplier per kind. It looks each stack up with StorageUpgradeItem.of and reads its degree's
 * factor. blocksRemoval works those factors out again without one slot and passes them to
 * UpgradeScale, to check whether the current contents would still fit. Saving and loading use
 * vanilla's container format, and copy returns a new rack holding copies of each stack.
 */
package com.alsator.upgrade;

import com.alsator.item.StorageUpgradeItem;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

/**
 * Fixed-size inventory holding a container's storage upgrades.
 *
 * <p>{@link #multiplier(UpgradeKind)} multiplies the factors of all upgrades of one kind.
 */
public final class UpgradeRack {

    public static final int SIZE = 3;

    private final NonNullList<ItemStack> stacks;

    public UpgradeRack() { this(SIZE); }

    public UpgradeRack(int size) {
        // A size of 0 or less still gets one slot.
        this.stacks = NonNullList.withSize(Math.max(1, size), ItemStack.EMPTY);
    }

    public int size() { return stacks.size(); }

    public ItemStack get(int slot) {
        // Out-of-range reads return the empty stack instead of throwing; set ignores out-of-range
        // writes the same way.
        return slot < 0 || slot >= stacks.size() ? ItemStack.EMPTY : stacks.get(slot);
    }

    public void set(int slot, ItemStack stack) {
        if (slot < 0 || slot >= stacks.size()) return;
        // null is stored as the empty stack, which keeps the list free of nulls.
        stacks.set(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    /**
     * Returns the live list, so changes made through it change the rack.
     */
    public NonNullList<ItemStack> contents() { return stacks; }

    public boolean isEmpty() {
        for (ItemStack stack : stacks) if (!stack.isEmpty()) return false;
        return true;
    }

    /** Product of same-kind slots. Two First slots = 1.5 × 1.5. */
    public double multiplier(UpgradeKind kind) {
        double result = 1.0D;
        for (ItemStack stack : stacks) {
            StorageUpgradeItem item = StorageUpgradeItem.of(stack);
            if (item == null || item.kind() != kind) continue;
            double factor = item.degree().multiplier();
            // A non-positive factor, such as a config value of 0, is skipped rather than zeroing
            // the product. With no matching upgrades the result is 1.0.
            if (factor > 0.0D) result *= factor;
        }
        return result;
    }

    public int count(UpgradeKind kind) {
        int count = 0;
        for (ItemStack stack : stacks) {
            StorageUpgradeItem item = StorageUpgradeItem.of(stack);
            // Counts upgrade items of the kind whatever their degree or stack count.
            if (item != null && item.kind() == kind) count++;
        }
        return count;
    }

    public boolean any() { return !isEmpty(); }

    /**
     * True when removing the upgrade in {@code slot} would leave contents beyond what the remaining
     * upgrades allow: for a slot upgrade, the highest used slot would no longer fit in the rows left;
     * for a stack upgrade, the largest held stack would exceed the reduced stack cap. Slots without an
     * upgrade never block.
     */
    public boolean blocksRemoval(int slot, int baseRows, int perRow, int maxRows,
                                 int highestSlot, int largestStack,
                                 int baseStackCap, int maxStackCap) {
        StorageUpgradeItem lifted = StorageUpgradeItem.of(get(slot));
        if (lifted == null) return false;
        // What would remain, per axis, once this slot comes out.
        double remainingSlots = 1.0D;
        double remainingStacks = 1.0D;
        for (int i = 0; i < stacks.size(); i++) {
            // The slot being lifted is left out, so only the other upgrades count.
            if (i == slot) continue;
            StorageUpgradeItem kept = StorageUpgradeItem.of(stacks.get(i));
            if (kept == null) continue;
            double factor = kept.degree().multiplier();
            if (factor <= 0.0D) continue;
            // Anything not SLOTS goes into the stack factor.
            if (kept.kind() == UpgradeKind.SLOTS) remainingSlots *= factor;
            else remainingStacks *= factor;
        }
        // With 3 base rows of 9 and a lone slot upgrade being lifted, 3 rows remain. An item in
        // slot 30 needs 4 rows, so removal is blocked.
        return lifted.kind() == UpgradeKind.SLOTS
                ? UpgradeScale.stranded(highestSlot, perRow, baseRows, remainingSlots, maxRows)
                : UpgradeScale.tooDeep(largestStack, baseStackCap, remainingStacks, maxStackCap);
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // Passing true writes the Items list even when every slot is empty.
        ContainerHelper.saveAllItems(tag, stacks, true, provider);
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        // Clearing first leaves the rack empty for a null tag, and any slot missing from the tag
        // stays empty.
        stacks.clear();
        if (tag == null) return;
        ContainerHelper.loadAllItems(tag, stacks, provider);
    }

    public UpgradeRack copy() {
        UpgradeRack out = new UpgradeRack(stacks.size());
        for (int i = 0; i < stacks.size(); i++) out.stacks.set(i, stacks.get(i).copy());
        return out;
    }
}
