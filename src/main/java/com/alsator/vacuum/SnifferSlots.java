/*
 * Exposes a TypeSlots ledger keyed by ItemKey through the item-handler interface: three slots, one
 * kind each, with stored and reserved counts. Items enter only through reserve followed by commit
 * or release, and leave through extractItem or drain. Every successful change runs onChange.
 * Reported stacks show only stored counts, while accepts and full also count reservations. save
 * and load handle only stored stacks, so reservations do not survive a save.
 */
package com.alsator.vacuum;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The sniffer's three carrying slots, one item kind each, kept by
 * {@link TypeSlots}.
 *
 * <p>Nothing can be inserted from outside: {@link #insertItem} returns the
 * stack untouched and {@link #isItemValid} refuses everything. Stored items
 * can still be extracted.
 */
public class SnifferSlots implements IItemHandler {
    /** How many kinds the sniffer carries at once. */
    private static final int KINDS = TypeSlots.SLOTS;

    private final TypeSlots<ItemKey> rules = new TypeSlots<>();
    /**
     * This runs after every successful reserve, commit or extraction, and after every release even
     * when nothing changed.
     */
    private final Runnable onChange;

    public SnifferSlots(Runnable onChange) {
        this.onChange = onChange;
    }

    public TypeSlots<ItemKey> rules() {
        return rules;
    }

    /** Whether the slots could hold this whole stack. Does not reserve. */
    public boolean accepts(ItemStack stack) {
        return rules.accepts(ItemKey.of(stack), stack.getCount(), stack.getMaxStackSize());
    }

    /** Reserve room for an in-flight item, so a second arriving before the
     *  first lands cannot take it. */
    public boolean reserve(ItemKey key, int count) {
        // The limit is the key's own max stack size, so a kind never grows past one stack in its
        // slot.
        boolean ok = rules.reserve(key, count, key.maxStack());
        if (ok) onChange.run();
        return ok;
    }

    public void release(ItemKey key, int count) {
        rules.release(key, count);
        onChange.run();
    }

    /** Move a reservation to stored. */
    public boolean commit(ItemKey key, int count) {
        boolean ok = rules.commit(key, count);
        if (ok) onChange.run();
        return ok;
    }

    /**
     * Whether every slot holds a kind and each is filled, counting
     * reservations, to that kind's max stack size.
     */
    public boolean full() {
        // Fewer than three kinds held means a free slot remains, so a new kind could still go in.
        if (rules.kindsHeld() < KINDS) return false;
        for (int i = 0; i < KINDS; i++) {
            ItemKey kind = rules.kind(i);
            if (kind != null && rules.stored(i) + rules.reserved(i) < kind.maxStack()) return false;
        }
        return true;
    }

    @Override public int getSlots() {
        return KINDS;
    }

    @Override public ItemStack getStackInSlot(int slot) {
        ItemKey kind = rules.kind(slot);
        // Reservations are not shown, so a slot holding only a reservation reads as empty.
        return kind == null || rules.stored(slot) <= 0 ? ItemStack.EMPTY : kind.stack(rules.stored(slot));
    }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // Nothing may be inserted from outside.
        return stack;
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemKey kind = rules.kind(slot);
        if (kind == null || amount <= 0) return ItemStack.EMPTY;
        // take is 0 when the slot holds only reservations, so nothing is extracted and onChange
        // does not run.
        int take = Math.min(amount, rules.stored(slot));
        if (take <= 0) return ItemStack.EMPTY;
        if (!simulate) {
            rules.extract(slot, take);
            onChange.run();
        }
        return kind.stack(take);
    }

    @Override public int getSlotLimit(int slot) {
        ItemKey kind = rules.kind(slot);
        // A slot with no kind reports 64.
        return kind == null ? 64 : kind.maxStack();
    }

    @Override public boolean isItemValid(int slot, ItemStack stack) {
        return false;
    }

    public ListTag save(HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (int i = 0; i < KINDS; i++) {
            ItemStack s = getStackInSlot(i);
            CompoundTag entry = new CompoundTag();
            // Empty slots still get an empty entry, so list positions keep matching slot indexes.
            if (!s.isEmpty()) entry.put("Stack", s.save(provider));
            list.add(entry);
        }
        return list;
    }

    public void load(ListTag list, HolderLookup.Provider provider) {
        for (int i = 0; i < KINDS; i++) {
            CompoundTag entry = i < list.size() ? list.getCompound(i) : new CompoundTag();
            // 10 is the compound tag type
            ItemStack s = entry.contains("Stack", 10)
                    ? ItemStack.parseOptional(provider, entry.getCompound("Stack"))
                    : ItemStack.EMPTY;
            // Every slot's reservations are reset to zero. Slots whose stack is missing or empty
            // are cleared, and a shorter list empties the remaining slots.
            rules.load(i, s.isEmpty() ? null : ItemKey.of(s), s.getCount());
        }
    }

    /** Empty every slot and return what was taken. */
    public List<ItemStack> drain() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < KINDS; i++) {
            // Each extraction runs onChange, so draining three filled slots fires it three times.
            // Reservations are left in place.
            ItemStack taken = extractItem(i, Integer.MAX_VALUE, false);
            if (!taken.isEmpty()) out.add(taken);
        }
        return out;
    }
}
