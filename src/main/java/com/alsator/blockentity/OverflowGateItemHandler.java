/*
 * Exposes the gate's one-stack buffer as a single-slot item handler. Insertion succeeds only while
 * the buffer is empty, stores the stack through setStackToDistribute and returns whatever exceeds
 * one stack as the remainder. Extraction bypasses the buffer and goes to the gate's belt
 * capability.
 */
package com.alsator.blockentity;

import com.simibubi.create.foundation.item.ItemHelper;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Item Handler for the Overflow Gate.
 */
public class OverflowGateItemHandler implements IItemHandler {

    private final OverflowGateBE blockEntity;

    public OverflowGateItemHandler(OverflowGateBE blockEntity) {
        this.blockEntity = blockEntity;
    }

    @Override
    public int getSlots() {
        return 1;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return blockEntity.getStoredStack();
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (!blockEntity.canTakeItems()) {
            return stack;
        }
        ItemStack remainder = ItemHelper.limitCountToMaxStackSize(stack, simulate);

        if (!simulate) {
            // The passed object itself becomes the buffer, since setStackToDistribute stores it
            // without copying.
            blockEntity.setStackToDistribute(stack);
        }

        return remainder;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        var handler = blockEntity.getBeltCapability();
        if (handler == null)
            return ItemStack.EMPTY;
        return handler.extractItem(slot, amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        return blockEntity.getStoredStack().isEmpty() ? 64 : blockEntity.getStoredStack().getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }
}
