/*
 * Builds the furnace screen's menus from one private constructor. The two public constructors
 * differ only in how they obtain the furnace and the ContainerData; the private one lays out four
 * machine slots and then 36 player slots, and registers the data for syncing. Accessors such as
 * progress, charge, tap and flag turn the raw synced integers into values the screen can draw.
 * When no furnace is found, a four-slot SimpleContainer and zeroed data are used instead, every
 * reading is zero, and stillValid is always false.
 */
package com.alsator.menu;

import com.alsator.blockentity.ArcFurnaceBE;
import com.alsator.registry.ModMenuTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Arc Furnace's menu: two charge slots, two sealed output slots, the
 * player inventory, and the BE's sync segment.
 *
 * <p>Charge slots accept only what the furnace treats as charge. Output slots
 * refuse all manual placement. The client-side constructor looks up the BE at
 * the position sent with the open packet; if none is found the menu falls back
 * to an empty container instead of failing.</p>
 */
public class ArcFurnaceMenu extends AbstractContainerMenu {
    /**
     * Screen pixel positions for the machine slots: the charge slots share one column and the two
     * outputs share another.
     */
    public static final int SLOT_A_X = 29, SLOT_A_Y = 21;
    public static final int SLOT_B_X = 29, SLOT_B_Y = 47;
    public static final int SLOT_OUT_X = 151, SLOT_OUT_Y = 31;
    public static final int SLOT_SLAG_X = 151, SLOT_SLAG_Y = 59;

    /**
     * The player grid starts at y 112 and spans three 18-pixel rows; the hotbar row sits on its
     * own at y 170.
     */
    public static final int INV_X = 8, INV_Y = 112, HOTBAR_Y = 170;

    // Synced data segment indices.
    public static final int DATA_ENERGY = 0;
    /**
     * Indices into the ContainerData; DATA_SIZE is the count, so the segment holds indices 0 to 7.
     */
    public static final int DATA_PROGRESS = 1;
    public static final int DATA_DURATION = 2;
    public static final int DATA_TAP = 3;
    public static final int DATA_FLAGS = 4;
    public static final int DATA_DRAW = 5;
    public static final int DATA_INTAKE = 6;
    public static final int DATA_GRADE = 7;
    public static final int DATA_SIZE = 8;

    /**
     * Single-bit masks packed into the DATA_FLAGS value, so several can be set at once; e.g. a
     * flags value of 3 means FLAG_RUNNING and FLAG_ARC.
     */
    public static final int FLAG_RUNNING = 1;
    public static final int FLAG_ARC = 2;
    public static final int FLAG_STARVED = 4;
    public static final int FLAG_SLAG_FULL = 8;
    public static final int FLAG_CUT = 16;
    public static final int FLAG_SHED = 32;
    public static final int FLAG_BLOCKED = 64;

    private final ArcFurnaceBE furnace;
    private final ContainerData data;

    // Client factory: reads the furnace position from the buffer.
    public ArcFurnaceMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        // The position is read from the buffer first. The data starts as a blank
        // SimpleContainerData whose values are filled by addDataSlots syncing from the server-side
        // menu.
        this(id, inventory, resolve(inventory, buf.readBlockPos()),
                new SimpleContainerData(DATA_SIZE));
    }

    // Server side; the furnace may be null.
    public ArcFurnaceMenu(int id, Inventory inventory, ArcFurnaceBE furnace) {
        // With a furnace, the menu reads the furnace's own dataAccess, so the server sees live
        // values; without one, the segment stays at zero.
        this(id, inventory, furnace, furnace == null
                ? new SimpleContainerData(DATA_SIZE) : furnace.dataAccess());
    }

    private ArcFurnaceMenu(int id, Inventory inventory, ArcFurnaceBE furnace,
                           ContainerData data) {
        super(ModMenuTypes.ARC_FURNACE.get(), id);
        this.furnace = furnace;
        this.data = data;

        // Container index order (0-1 charge, 2-3 outputs) fixes the menu slot indices 0 to 3 that
        // quickMoveStack relies on.
        Container container = furnace == null ? new SimpleContainer(4)
                : furnace.menuContainer();
        addSlot(new ChargeSlot(container, 0, SLOT_A_X, SLOT_A_Y));
        addSlot(new ChargeSlot(container, 1, SLOT_B_X, SLOT_B_Y));
        addSlot(new OutputSlot(container, 2, SLOT_OUT_X, SLOT_OUT_Y));
        addSlot(new OutputSlot(container, 3, SLOT_SLAG_X, SLOT_SLAG_Y));

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9-35 form the main grid; e.g. row 1, column 2 is inventory
                // index 20, placed at x 44, y 130. These become menu slots 4-30, and the hotbar
                // becomes 31-39.
                addSlot(new Slot(inventory, col + row * 9 + 9,
                        INV_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, INV_X + col * 18, HOTBAR_Y));
        }
        addDataSlots(data);
    }

    private static ArcFurnaceBE resolve(Inventory inventory, BlockPos pos) {
        // A missing or different block entity yields null, which the constructors accept.
        return inventory.player.level().getBlockEntity(pos) instanceof ArcFurnaceBE furnace
                ? furnace : null;
    }

    public ArcFurnaceBE furnace() {
        return furnace;
    }

    public int reading(int segment) {
        return data.get(segment);
    }

    public boolean flag(int mask) {
        // True when any bit of mask is set, so a combined mask asks whether either flag is on.
        return (data.get(DATA_FLAGS) & mask) != 0;
    }

    /** Tap setting, clamped to 1-3. */
    public int tap() {
        // Example: a synced 0 reads as 1 and a synced 5 reads as 3.
        return Math.max(1, Math.min(3, data.get(DATA_TAP)));
    }

    public float progress() {
        int duration = data.get(DATA_DURATION);
        // A zero or negative duration gives 0 instead of dividing by it. For example, progress 50
        // of duration 200 gives 0.25, and progress beyond the duration is capped at 1.
        return duration <= 0 ? 0f : Math.min(1f, data.get(DATA_PROGRESS) / (float) duration);
    }

    public float charge() {
        // Returns the energy reading as a fraction of 16000, capped at 1.
        return Math.min(1f, data.get(DATA_ENERGY) / 16000.0f);
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes if the furnace is removed or replaced, or if the player is farther than
        // 8 blocks away (64 is that distance squared).
        if (furnace == null || furnace.isRemoved()) return false;
        BlockPos pos = furnace.getBlockPos();
        return player.level().getBlockEntity(pos) == furnace
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5,
                pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int machineSlots = 4;
        int total = slots.size();
        // Slots 0-3 belong to the furnace; every higher index is a player slot.
        if (index < machineSlots) {
            // reverse=true fills from the end of the range, so the hotbar is tried before the main
            // grid.
            if (!moveItemStackTo(stack, machineSlots, total, true)) return ItemStack.EMPTY;
            slot.onQuickCraft(stack, original);
        } else {
            // Shift-click routes through the charge slots; the mayPlace filter
            // makes non-charge items "not fit", which is the right answer.
            if (!moveItemStackTo(stack, 0, 2, false)) return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared; a partly moved stack is marked changed so the new
        // count is saved.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning EMPTY when nothing moved stops the caller from repeating the shift-click on
        // this slot.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }

    /** Accepts only items the furnace treats as charge; anything while there is no furnace. */
    private class ChargeSlot extends Slot {
        ChargeSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // This is an inner class so it can read the menu's furnace field; with no furnace, any
            // item is accepted.
            return furnace == null || furnace.isCharge(stack);
        }
    }

    /** Take-only output slot. */
    private static class OutputSlot extends Slot {
        OutputSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Items can still be taken out, but placing is refused; quickMoveStack also never
            // targets slots 2 and 3.
            return false;
        }
    }
}
