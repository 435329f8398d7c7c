/*
 * Builds the smelter screen's container: a charge input slot and an extract-only output slot
 * backed by the block entity's menu container, followed by the player's 27 main slots and 9 hotbar
 * slots. Ten integers of machine status travel through a ContainerData. The server menu reads the
 * block entity's live data view. The client menu starts from a blank SimpleContainerData that the
 * vanilla data-slot sync fills. The screen reads these values through the accessors, which clamp
 * or scale them into gauge fractions and flag tests, while shift-clicks move machine stacks to the
 * player and player stacks only into the charge slot.
 */
package com.alsator.menu;

import com.alsator.blockentity.InductionSmelterBE;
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
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The Induction Smelter GUI. The BE streams the smelter's status through a {@link ContainerData}
 * so the screen can render its gauges and condition flags. Two real slots (charge + output) plus
 * a standard player inventory underneath.
 */
public class InductionSmelterMenu extends AbstractContainerMenu {

    // -- layout, shared with the screen ------------------------------------------
    public static final int SLOT_IN_X = 27;
    public static final int SLOT_IN_Y = 33;
    public static final int SLOT_OUT_X = 147;
    public static final int SLOT_OUT_Y = 33;
    public static final int INV_X = 8;
    public static final int INV_Y = 112;
    public static final int HOTBAR_Y = 170;

    // -- ContainerData slot ids (server writes, synced to open clients) -----------
    public static final int DATA_ENERGY = 0;    // energy buffer
    /**
     * The 600 is the full-scale divisor heat() uses, so a reading of 300 draws a half bar.
     */
    public static final int DATA_HEAT = 1;      // heat 0..600
    public static final int DATA_PROGRESS = 2;  // cook progress ticks
    /**
     * progress() treats zero or any negative duration as idle and returns 0 instead of dividing.
     */
    public static final int DATA_DURATION = 3;  // cook target ticks (0 = idle)
    public static final int DATA_DAMPER = 4;    // damper step index
    public static final int DATA_FLAGS = 5;     // packed condition bits (FLAG_*)
    public static final int DATA_DRAW = 6;      // current draw
    public static final int DATA_RATED = 7;     // rated throughput
    public static final int DATA_INTAKE = 8;    // energy intake
    public static final int DATA_BANK = 9;      // banked energy
    /**
     * Sizes both the client's blank data array and the synced set, so it must stay one past the
     * highest DATA_ id.
     */
    public static final int DATA_SIZE = 10;

    // -- packed condition flags --------------------------------------------------
    public static final int FLAG_WORKING = 1;
    /**
     * Each flag is a distinct power of two, so several share the single DATA_FLAGS int and flag()
     * can test them independently.
     */
    public static final int FLAG_HOT = 2;
    public static final int FLAG_STARVED = 4;
    public static final int FLAG_BLASTING = 8;
    public static final int FLAG_CUT = 16;
    public static final int FLAG_SHED = 32;
    public static final int FLAG_BLOCKED = 64;
    public static final int FLAG_NEEDS_BLAST = 128;
    public static final int FLAG_NO_RECIPE = 256;

    private final InductionSmelterBE smelter;
    /**
     * On the server this is the block entity's own data view; on the client it is a local array
     * that only the server's sync fills.
     */
    private final ContainerData data;

    /** Client construction — the block pos travels in the buffer. */
    public InductionSmelterMenu(int containerId, Inventory inv, FriendlyByteBuf buf) {
        // If no InductionSmelterBE sits at the read position on the client level, resolve yields
        // null and the menu falls back to placeholder containers.
        this(containerId, inv, resolve(inv, buf.readBlockPos()), new SimpleContainerData(DATA_SIZE));
    }

    /** Server construction (opened directly with the BE in hand). */
    public InductionSmelterMenu(int containerId, Inventory inv, InductionSmelterBE be) {
        // A null block entity still yields a complete menu with blank data, but stillValid then
        // returns false.
        this(containerId, inv, be, be == null ? new SimpleContainerData(DATA_SIZE) : be.dataAccess());
    }

    private InductionSmelterMenu(int containerId, Inventory inv, InductionSmelterBE be, ContainerData data) {
        super(ModMenuTypes.INDUCTION_SMELTER.get(), containerId);
        this.smelter = be;
        this.data = data;
        // The placeholder also has two slots, so slot indices are the same whether or not the
        // block entity was found.
        Container c = be == null ? new SimpleContainer(2) : be.menuContainer();

        // The machine slots take menu indices 0 and 1; quickMoveStack depends on this through
        // playerStart = 2.
        addSlot(new ChargeSlot(c, 0, SLOT_IN_X, SLOT_IN_Y));
        addSlot(new OutputSlot(c, 1, SLOT_OUT_X, SLOT_OUT_Y));

        // Inventory indices 9 to 35 are the three main rows at an 18-pixel pitch and become menu
        // slots 2 to 28; the hotbar (inventory 0 to 8) follows as menu slots 29 to 37.
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(inv, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
        for (int col = 0; col < 9; ++col)
            addSlot(new Slot(inv, col, INV_X + col * 18, HOTBAR_Y));

        // Registers every data index so that changed values reach the client on each broadcast;
        // without it the client gauges would stay at zero.
        addDataSlots(data);
    }

    private static InductionSmelterBE resolve(Inventory inv, BlockPos pos) {
        BlockEntity found = inv.player.level().getBlockEntity(pos);
        return found instanceof InductionSmelterBE ie ? ie : null;
    }

    public InductionSmelterBE smelter() { return smelter; }

    /** Raw data-slot reading; stay inside [0, {@link #DATA_SIZE}). */
    public int reading(int i) { return data.get(i); }

    /**
     * Bit test on the packed flags: a flags value of 5 reports FLAG_WORKING and FLAG_STARVED as
     * set and every other flag as clear.
     */
    public boolean flag(int bit) { return (data.get(DATA_FLAGS) & bit) != 0; }

    public int damper() {
        // Clamps the synced index into DAMPER_PERCENT's range so heatCap() never indexes outside
        // the array, even before the first sync; a reading of -1 becomes 0.
        return Math.max(0, Math.min(InductionSmelterBE.DAMPER_PERCENT.length - 1, data.get(DATA_DAMPER)));
    }

    /** Heat as 0..1 of the hard ceiling. */
    public float heat() { return Math.min(1f, data.get(DATA_HEAT) / 600f); }

    /** The damper's fraction of the hard ceiling — where the heat bar's ceiling tick sits. */
    public float heatCap() { return InductionSmelterBE.DAMPER_PERCENT[damper()] / 100f; }

    /** Cook progress as 0..1 (0 when idle). */
    public float progress() {
        int duration = data.get(DATA_DURATION);
        // Example: 50 progress ticks of a 200-tick duration gives 0.25, and progress past the
        // duration is capped at 1.
        return duration <= 0 ? 0f : Math.min(1f, (float) data.get(DATA_PROGRESS) / duration);
    }

    /** Energy buffer as 0..1 for the meter bar. */
    public float charge() { return Math.min(1f, data.get(DATA_ENERGY) / 8000f); }

    @Override
    public boolean stillValid(Player player) {
        // Fails when the block entity was never resolved or has been removed.
        if (smelter == null || smelter.isRemoved()) return false;
        BlockPos pos = smelter.getBlockPos();
        // Also fails when another block entity now stands at the position. 64.0 is a squared
        // distance, so the player must stay within 8 blocks of the block's centre.
        return player.level().getBlockEntity(pos) == smelter
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returns the pre-move copy when anything moved, or EMPTY to tell the caller to stop
        // repeating the shift-click.
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int playerStart = 2;
        int playerEnd = slots.size(); // inventory + hotbar
        // Machine slots empty into the player slots with the reverse flag, so the hotbar end fills
        // first.
        if (index < playerStart) {
            if (!moveItemStackTo(stack, playerStart, playerEnd, true)) return ItemStack.EMPTY;
            // Passes the before and after stacks so the slot can account for the amount that left
            // it.
            slot.onQuickCraft(stack, copy);
        } else {
            // anything in the player inventory goes to the charge slot only
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        }
        // Clears the slot when everything moved, otherwise marks its container changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // An unchanged count means nothing moved, for instance when the charge slot is full or
        // refuses the item.
        if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return copy;
    }

    /** The charge slot only accepts items the smelter can process. */
    private class ChargeSlot extends Slot {
        ChargeSlot(Container c, int idx, int x, int y) { super(c, idx, x, y); }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Non-static so it can read smelter; with no block entity every item is accepted.
            return smelter == null || smelter.isProcessable(stack);
        }
    }

    /** Output slot: extract-only (the BE writes it directly). */
    private static class OutputSlot extends Slot {
        OutputSlot(Container c, int idx, int x, int y) { super(c, idx, x, y); }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Refusing every placement still leaves taking enabled, so players can only drain this
            // slot.
            return false;
        }
    }
}
