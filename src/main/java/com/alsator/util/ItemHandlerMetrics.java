/*
 * Adds up an item handler's slots into one fill readout: total items, total capacity, occupied
 * slot count and fill percentage.
 */
package com.alsator.util;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class ItemHandlerMetrics {
    private ItemHandlerMetrics() {
    }

    public static Readout read(IItemHandler handler) {
        int itemCount = 0;
        int capacity = 0;
        int filledSlots = 0;

        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                itemCount += stack.getCount();
                filledSlots++;
            }

            // A positive slot limit counts as that slot's capacity. A non-positive limit only adds
            // the stack's max size when the slot is occupied, and an empty slot then adds nothing.
            // Example: three slots with limit 64, one holding 32, gives 32 items, capacity 192,
            // one filled slot and about 16.7%.
            int slotLimit = handler.getSlotLimit(slot);
            if (slotLimit > 0) {
                capacity += slotLimit;
            } else if (!stack.isEmpty()) {
                capacity += stack.getMaxStackSize();
            }
        }

        // A handler with no countable capacity reports 0% instead of dividing by zero.
        float fillPercent = capacity > 0 ? (itemCount * 100.0f) / capacity : 0.0f;
        return new Readout(fillPercent, itemCount, capacity, filledSlots);
    }

    public record Readout(float fillPercent, int totalItems, int totalCapacity, int filledSlots) {
    }
}
