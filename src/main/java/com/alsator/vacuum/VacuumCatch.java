/*
 * Holds the items a vacuum machine has caught and calls the owner's callback on every slot change.
 * accept commits an insert and returns the leftover, topping up occupied slots before it opens
 * empty ones. room and fitsAll answer "would this fit?" without touching the real contents.
 * fitsAll replays accept's order on a scratch copy so a whole batch can be tested together.
 * outside() exposes the same slots to other handlers for extraction only, and drain empties
 * everything at once.
 */
package com.alsator.vacuum;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Caught-item storage: a thin {@link ItemStackHandler} that notifies its
 * owner whenever its contents change.
 */
public class VacuumCatch extends ItemStackHandler {

    /**
     * Run once per changed slot, so a single accept or drain that touches several slots fires it
     * several times.
     */
    private final Runnable onChange;

    public VacuumCatch(int slots, Runnable onChange) {
        super(slots);
        this.onChange = onChange;
    }

    @Override
    protected void onContentsChanged(int slot) {
        // Every committed change reaches this point, including extraction through the outside
        // view.
        this.onChange.run();
    }

    /** How many of a stack would fit, without committing anything. */
    public int room(ItemStack stack) {
        // Each slot is tested by simulation only, so none of them sees the others' effect. The
        // result is the sum of per-slot room, for example 64 offered against two slots with 16
        // free each gives 32.
        int want = stack.getCount();
        ItemStack left = stack.copy();
        for (int i = 0; i < getSlots() && !left.isEmpty(); i++) {
            left = insertItem(i, left, true);
        }
        return want - left.getCount();
    }

    /**
     * Accept what fits and report what didn't, committed. Occupied slots
     * are topped up first, before any empty slot is opened.
     */
    public ItemStack accept(ItemStack stack) {
        // The copy keeps the caller's stack unchanged; only the returned remainder reflects what
        // was refused.
        ItemStack left = stack.copy();
        // The first pass only merges into existing stacks, so a matching partial stack later in
        // the order fills before an empty slot earlier in the order is used.
        for (int i = 0; i < getSlots() && !left.isEmpty(); i++) {
            if (!getStackInSlot(i).isEmpty()) {
                left = insertItem(i, left, false);
            }
        }
        // The second pass tries every slot. Occupied slots already filled in the first pass hand
        // the remainder straight back, so in effect only empty slots take items here.
        for (int i = 0; i < getSlots() && !left.isEmpty(); i++) {
            left = insertItem(i, left, false);
        }
        return left;
    }

    /**
     * Whether every stack in the batch fits. Judged all at once against a
     * single scratch copy, because a batch that fits one stack at a time
     * can still fail together.
     */
    public boolean fitsAll(List<ItemStack> stacks) {
        // The scratch handler copies this store's per-slot limits so that its answers match the
        // real slots. It is a separate handler, so filling it never runs onChange.
        ItemStackHandler scratch = new ItemStackHandler(getSlots()) {
            @Override
            public int getSlotLimit(int slot) {
                return VacuumCatch.this.getSlotLimit(slot);
            }
        };
        for (int i = 0; i < getSlots(); i++) {
            scratch.setStackInSlot(i, getStackInSlot(i).copy());
        }
        // Stacks are committed to the scratch one after another, so each later stack sees the
        // space taken by the earlier ones. For example, with one empty slot, two different items
        // each fit alone but the second fails here. An empty list returns true.
        for (ItemStack stack : stacks) {
            ItemStack left = stack.copy();
            for (int i = 0; i < scratch.getSlots() && !left.isEmpty(); i++) {
                if (!scratch.getStackInSlot(i).isEmpty()) {
                    left = scratch.insertItem(i, left, false);
                }
            }
            for (int i = 0; i < scratch.getSlots() && !left.isEmpty(); i++) {
                left = scratch.insertItem(i, left, false);
            }
            if (!left.isEmpty()) return false;
        }
        return true;
    }

    /** Whether any slot is still empty. */
    public boolean hasEmptySlot() {
        for (int i = 0; i < getSlots(); i++) {
            if (getStackInSlot(i).isEmpty()) return true;
        }
        return false;
    }

    /** Number of occupied slots. */
    public int stacksHeld() {
        int n = 0;
        for (int i = 0; i < getSlots(); i++) {
            if (!getStackInSlot(i).isEmpty()) n++;
        }
        return n;
    }

    /** Hand back everything held and empty the stores. */
    public List<ItemStack> drain() {
        // Each non-empty stack is copied before its slot is cleared; the list holds those copies
        // in slot order, and clearing the slot triggers onChange.
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < getSlots(); i++) {
            ItemStack s = getStackInSlot(i);
            if (!s.isEmpty()) {
                out.add(s.copy());
                setStackInSlot(i, ItemStack.EMPTY);
            }
        }
        return out;
    }

    /** Outside world: takeable, never pushable. */
    private final IItemHandler outside = new IItemHandler() {
        @Override public int getSlots() { return VacuumCatch.this.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) {
            return VacuumCatch.this.getStackInSlot(slot);
        }
        @Override public ItemStack insertItem(int s, ItemStack st, boolean sim) { return st; }
        @Override public ItemStack extractItem(int s, int n, boolean sim) {
            return VacuumCatch.this.extractItem(s, n, sim);
        }
        @Override public int getSlotLimit(int slot) { return VacuumCatch.this.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
    };

    /**
     * Always returns the same view instance.
     */
    public IItemHandler outside() {
        return outside;
    }
}
