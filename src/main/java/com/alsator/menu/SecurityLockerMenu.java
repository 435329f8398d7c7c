/*
 * Builds the locker screen's container: a six-row, nine-column grid that scrolls over a store of
 * any row count, three single-item upgrade-rack slots, and the player's inventory and hotbar. On
 * the server the grid is backed by ScrollWindow, which maps window slot i to store slot scrollRow
 * * 9 + i. Changing the synced scroll offset therefore changes which store stacks the same 54
 * slots show. On the client a DeepContainer holds whatever stacks the server syncs. Slot caps come
 * from UpgradeScale.stackCap and may exceed an item's normal maximum, while swaps and single takes
 * stay limited to that normal size, and shift-clicks fill the whole store rather than only the
 * visible rows.
 */
package com.alsator.menu;

import com.alsator.blockentity.SecurityLockerBE;
import com.alsator.item.StorageUpgradeItem;
import com.alsator.registry.ModMenuTypes;
import com.alsator.upgrade.UpgradeScale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The Security Locker container. Two regions:
 *
 *   - 54 locker slots — a {@code 6×9} window into the locker's store. The window shows rows
 *     {@link #scrollRow()} .. +5; slots past the store's end are inert. Stacks may exceed
 *     vanilla's cap when the owner's stack multiplier is above 1, and {@link #clicked} refuses a
 *     hotbar swap on such oversized stacks.
 *   - 3 upgrade-rack slots (the locker's own {@code rackContainer}), one upgrade item each.
 */
public class SecurityLockerMenu extends AbstractContainerMenu {

    // -- layout geometry shared with the screen (keep these numbers in sync) -----
    public static final int PANEL_W = 190;
    public static final int GRID_X = 8;
    public static final int GRID_Y = 30;
    public static final int INV_X = 8;
    public static final int VISIBLE_ROWS = 6; // the window is always 6 rows tall
    public static final int TOP_H = 29;       // panel chrome above the grid (title bar)
    public static final int ROW_H = 18;       // slot pitch
    public static final int BOTTOM_H = 97;    // grid bottom to panel bottom
    public static final int INV_DY = 14;      // inventory top below grid bottom
    public static final int HOTBAR_DY = 72;   // hotbar top below grid bottom
    // The upgrade rack and scrollbar strip at the right of the grid.
    public static final int RACK_W = 38;
    public static final int RACK_LIP = 4;
    public static final int RACK_X = 186;
    public static final int RACK_HEAD_H = 12;
    // rackSlotY(row) = 42 + 18*row.
    public static final int RACK_SLOT_X = RACK_X + 12;  // 198
    public static final int RACK_SLOT_DY = 13;
    // Readouts under the rack slots.
    public static final int READ_X = RACK_X + 6; // 192
    public static final int READ_W = 30;
    public static final int READ_H = 14;
    public static final int READ_DY0 = 72;
    public static final int READ_DY1 = 88;
    public static final int TOTAL_W = 224;
    /**
     * Evaluates to 172: the track sits 14 pixels left of the rack, just past the grid's nine
     * columns, which end at 170.
     */
    public static final int SCROLL_X = RACK_X - 14; // panel-relative track x
    public static final int SCROLL_W = 12;
    public static final int KNOB_H = 15;

    @Nullable
    private final SecurityLockerBE locker;      // null when the block entity could not be resolved
    private final int openRows;                 // row count used when locker is null
    private final int storageEnd;               // exclusive end of the 54 locker slots
    private final int rackEnd;                  // exclusive end of the 3 rack slots
    /**
     * Raw scroll offset in rows; addDataSlot sends the server's value to the client, and every
     * reader goes through scrollRow(), which clamps it to 0..scrollRange().
     */
    private final DataSlot scrollRow = DataSlot.standalone();
    @Nullable
    private final ScrollWindow window;          // 54-slot window over the store (server only)

    /** Client: read the block pos + opening snapshot {@link #writeOpenData} put in the buffer. */
    public SecurityLockerMenu(int containerId, Inventory inv, FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the buffer is read in the order writeOpenData
        // wrote it: position, rows, multiplier, stack ceiling.
        this(containerId, inv, resolve(inv, buf.readBlockPos()), buf.readVarInt(), buf.readDouble(), buf.readVarInt());
    }

    /** Server open. Rows, stack multiplier and stack ceiling are taken from the locker. */
    public SecurityLockerMenu(int containerId, Inventory inv, @Nullable SecurityLockerBE locker) {
        // With no block entity it uses 3 rows, multiplier 1.0 and ceiling 64, which equal the
        // floors the private constructor applies.
        this(containerId, inv, locker,
                locker == null ? 3 : locker.rows(),
                locker == null ? 1.0 : locker.stackMultiplier(),
                locker == null ? 64 : locker.maxStackCeiling());
    }

    private SecurityLockerMenu(int containerId, Inventory inv, @Nullable SecurityLockerBE locker,
                               int openRows, double openStackMultiplier, int openMaxStack) {
        super(ModMenuTypes.SECURITY_LOCKER.get(), containerId);
        this.locker = locker;
        // Whatever the buffer carried, the menu keeps at least 3 rows, a multiplier of at least
        // 1.0 and a ceiling of at least 64.
        this.openRows = Math.max(3, openRows);
        this.openStackMultiplier = Math.max(1.0, openStackMultiplier);
        this.maxStack = Math.max(64, openMaxStack);
        // Only a locker on a server level gets the ScrollWindow; on the client the grid uses a
        // 54-slot DeepContainer filled by the menu's slot sync, even when the block entity
        // resolved.
        boolean hasLocker = locker != null && locker.getLevel() != null && !locker.getLevel().isClientSide();
        this.window = hasLocker ? new ScrollWindow(locker) : null;
        Container c = hasLocker ? window : new DeepContainer(visibleSlots());
        // The rack uses the locker's own container wherever the block entity resolved, client
        // included; the three-slot placeholder keeps indices fixed otherwise.
        Container r = locker == null ? new SimpleContainer(3) : locker.rackContainer();

        for (int row = 0; row < VISIBLE_ROWS; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new StorageSlot(c, col + row * 9, GRID_X + col * 18, GRID_Y + row * 18));
        // Window slots 0 to 53 are menu slots 0 to 53, so this is 54.
        this.storageEnd = slots.size();

        for (int slot = 0; slot < 3; ++slot) {
            addSlot(new RackSlot(r, slot, RACK_SLOT_X, rackSlotY(slot)));
        }
        // The rack occupies menu slots 54 to 56, so this is 57; player slots follow from 57 to 92,
        // and quickMoveStack and clicked use both bounds to tell regions apart.
        this.rackEnd = slots.size();

        // main inventory (three rows) + hotbar below the grid
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(inv, col + row * 9 + 9, INV_X + col * 18, invY() + row * 18));
        for (int col = 0; col < 9; ++col)
            addSlot(new Slot(inv, col, INV_X + col * 18, hotbarY()));

        // Without this the client would never learn the server's offset, and its rowLive and
        // mapped checks would assume row 0.
        addDataSlot(scrollRow);
    }

    /** Writes the opening data the client constructor reads back. */
    public static void writeOpenData(SecurityLockerBE be, FriendlyByteBuf buf) {
        // Must keep the same order and encodings as the client constructor's reads, or every later
        // field is misread.
        buf.writeBlockPos(be.getBlockPos());
        buf.writeVarInt(be.rows());
        buf.writeDouble(be.stackMultiplier());
        buf.writeVarInt(be.maxStackCeiling());
    }

    @Nullable
    private static SecurityLockerBE resolve(Inventory inv, BlockPos pos) {
        BlockEntity found = inv.player.level().getBlockEntity(pos);
        return found instanceof SecurityLockerBE ie ? ie : null;
    }

    @Nullable
    public SecurityLockerBE locker() { return locker; }

    /** Rows the store exposes (the window scrolls across these). */
    public int rows() { return locker == null ? openRows : Math.max(3, locker.rows()); }

    /** Always {@link #VISIBLE_ROWS} — the window size. */
    public int visibleRows() { return VISIBLE_ROWS; }

    /** Whether the window row {@code i} currently maps to a row of the store. */
    public boolean rowLive(int i) { return scrollRow() + i < rows(); }

    /** Whether the store has more rows than the window shows. */
    public boolean scrollable() { return rows() > VISIBLE_ROWS; }

    /**
     * Fixed because the grid is always six rows; invY(), hotbarY() and panelHeight() add INV_DY,
     * HOTBAR_DY and BOTTOM_H to it, giving 151, 209 and 234.
     */
    public int gridBottom() { return 137; }

    /** Top of rack slot {@code row}. */
    public static int rackSlotY(int row) { return GRID_Y + 12 + row * ROW_H; }

    public int invY() { return gridBottom() + INV_DY; }

    public int hotbarY() { return gridBottom() + HOTBAR_DY; }

    public int panelHeight() { return gridBottom() + BOTTOM_H; }

    /** Stack multiplier snapshotted at open, used when locker is null. */
    private final double openStackMultiplier;

    /** Snapshotted stack ceiling. */
    private final int maxStack;

    /** Live owner multiplier for client display and this menu's own copy rules. */
    private double stackMultiplier() {
        // With a resolved block entity the live value is read (on the client, from the client's
        // copy), floored at 1.0; only a missing one falls back to the opening snapshot.
        return locker == null ? openStackMultiplier : Math.max(1.0, locker.stackMultiplier());
    }

    /** The current (owner-scaled) max stack size a locker slot shows. */
    public int stackCap() { return UpgradeScale.stackCap(64, stackMultiplier(), maxStack); }

    /** Whether the owner's multiplier is active. */
    public boolean deepened() { return stackMultiplier() > 1d; }

    /** Current scroll offset, clamped to the store. */
    public int scrollRow() { return Math.max(0, Math.min(scrollRange(), scrollRow.get())); }

    /** Size of the visible slot set — always the window, never the whole store. */
    public int visibleSlots() { return VISIBLE_ROWS * 9; }

    /** Whether window-local slot {@code windowSlot} maps to a slot that exists in the store. */
    private boolean mapped(int windowSlot) {
        // Example: with 8 store rows scrolled to row 2, window slot 53 maps to store slot 71,
        // inside the 72-slot store; with 4 rows and no scroll, window slot 36 maps to 36, past a
        // 36-slot store, so it is unmapped.
        int s = scrollRow() * 9 + windowSlot;
        if (s < 0 || windowSlot >= visibleSlots()) return false;
        // With no block entity the bound comes from the opening row count rather than the live
        // slot count.
        return s < (locker == null ? openRows * 9 : locker.slotCount());
    }

    /** Max scroll offset in rows: rows beyond the 6 visible ones. */
    public int scrollRange() { return Math.max(0, rows() - VISIBLE_ROWS); }

    /** Set the scroll offset. Synced via the DataSlot. */
    public void setScrollRow(int row) {
        // Clamps before storing so the synced value is always a valid offset; with 10 rows
        // scrollRange() is 4, and a request for row 7 stores 4.
        scrollRow.set(Math.max(0, Math.min(scrollRange(), row)));
    }

    /** Slot window over the locker's store, shifted by the scroll offset. */
    private class ScrollWindow implements Container {
        private final SecurityLockerBE owner;

        ScrollWindow(SecurityLockerBE owner) { this.owner = owner; }

        @Override
        public int getMaxStackSize(net.minecraft.world.item.ItemStack stack) {
            // An empty stack is measured with a normal max of 64; the live multiplier and the
            // snapshotted ceiling are passed to UpgradeScale.stackCap with it.
            return UpgradeScale.stackCap(stack.isEmpty() ? 64 : stack.getMaxStackSize(), stackMultiplier(), maxStack);
        }

        /** Window-local slot → store slot, or -1 when it maps past the end of the store. */
        private int map(int i) {
            // Same mapping as mapped(), but against the owner's live slot count; the -1 result
            // makes every accessor below return EMPTY or drop the write, so slots past the store's
            // end neither show nor take items.
            if (i < 0 || i >= visibleSlots()) return -1;
            int s = scrollRow() * 9 + i;
            return s < owner.slotCount() ? s : -1;
        }

        @Override public int getContainerSize() { return visibleSlots(); }
        @Override public boolean isEmpty() { for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false; return true; }
        /**
         * Reads and writes go straight to the locker's store container, so the window holds no
         * items of its own and scrolling copies nothing.
         */
        @Override public ItemStack getItem(int i) { int s = map(i); return s < 0 ? ItemStack.EMPTY : owner.menuContainer().getItem(s); }
        @Override public ItemStack removeItem(int i, int c) { int s = map(i); return s < 0 ? ItemStack.EMPTY : owner.menuContainer().removeItem(s, c); }
        @Override public ItemStack removeItemNoUpdate(int i) { int s = map(i); return s < 0 ? ItemStack.EMPTY : owner.menuContainer().removeItemNoUpdate(s); }
        @Override public void setItem(int i, ItemStack stack) { int s = map(i); if (s >= 0) owner.menuContainer().setItem(s, stack); }
        @Override public int getMaxStackSize() { return stackCap(); }
        /**
         * Forwarded so edits made through the window mark the block entity changed.
         */
        @Override public void setChanged() { owner.setChanged(); }
        @Override public boolean stillValid(Player player) { return false; }
        @Override public void clearContent() { for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY); }
    }

    /** Client-side backing store for the window, with the owner-scaled stack cap. */
    private class DeepContainer extends SimpleContainer {
        DeepContainer(int size) { super(size); }

        /**
         * Gives the client copy the same caps as the server window, so client-side slot checks use
         * the same limits.
         */
        @Override public int getMaxStackSize() { return stackCap(); }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return UpgradeScale.stackCap(stack.isEmpty() ? 64 : stack.getMaxStackSize(), stackMultiplier(), maxStack);
        }
    }

    /**
     * A window slot: owner-scaled stack cap, inert where it maps past the store. A single take is
     * limited to the item's own max stack size.
     */
    private class StorageSlot extends Slot {
        StorageSlot(Container c, int idx, int x, int y) { super(c, idx, x, y); }

        /**
         * A slot whose window position maps past the store reports inactive, which vanilla screens
         * use to skip drawing and hovering it.
         */
        @Override
        public boolean isActive() { return mapped(getContainerSlot()); }

        @Override
        public boolean mayPlace(net.minecraft.world.item.ItemStack stack) {
            // Placement also needs a mapped position, so nothing lands in a slot whose writes
            // ScrollWindow would drop.
            return mapped(getContainerSlot()) && super.mayPlace(stack);
        }

        @Override
        public int getMaxStackSize() { return stackCap(); }

        @Override
        public int getMaxStackSize(net.minecraft.world.item.ItemStack stack) {
            return com.alsator.upgrade.UpgradeScale.stackCap(stack.isEmpty() ? 64 : stack.getMaxStackSize(), stackMultiplier(), maxStack);
        }

        @Override
        public net.minecraft.world.item.ItemStack safeTake(int amount, int max, Player player) {
            ItemStack stack = getItem();
            // Caps a single take at the item's own max stack size (at least 1, or 64 when empty);
            // a 200-count stack of a 64-max item yields at most 64 per take.
            return super.safeTake(amount, Math.min(max, stack.isEmpty() ? 64 : Math.max(1, stack.getMaxStackSize())), player);
        }

    }

    /** A rack slot holds exactly one upgrade; upgrade items only. */
    private class RackSlot extends Slot {
        RackSlot(Container c, int idx, int x, int y) { super(c, idx, x, y); }

        @Override
        public boolean mayPlace(net.minecraft.world.item.ItemStack stack) {
            // Only stacks StorageUpgradeItem.of recognises are accepted; the two caps of 1 below
            // keep one upgrade per slot.
            return StorageUpgradeItem.of(stack) != null;
        }

        @Override public int getMaxStackSize() { return 1; }

        @Override public int getMaxStackSize(net.minecraft.world.item.ItemStack stack) { return 1; }

        /** The locker decides whether the upgrade in this slot may be removed. */
        @Override
        public boolean mayPickup(Player player) {
            // With no block entity, pickup is always allowed.
            return locker == null || locker.mayRemoveUpgrade(getContainerSlot());
        }
    }

    @Override
    public boolean stillValid(Player player) {
        if (locker == null || locker.isRemoved()) return false;
        BlockPos pos = locker.getBlockPos();
        // A different block entity at the same position ends the session.
        if (player.level().getBlockEntity(pos) != locker) return false;
        // A squared distance of 64 keeps the player within 8 blocks of the block's centre.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) return false;
        // A locker that is no longer open also closes the menu; the server's noteViewer call below
        // repeats on every passing check.
        if (!locker.isOpen()) return false;
        // server side: an open GUI counts as a viewer of the locker
        if (!player.level().isClientSide()) locker.noteViewer();
        return true;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // SWAP moves a whole stack at once between a slot and a hotbar or offhand slot; the check
        // covers only grid slots 0 to 53.
        if (clickType == ClickType.SWAP && slotId >= 0 && slotId < storageEnd) {
            ItemStack current = slots.get(slotId).getItem();
            int maxPickup = current.isEmpty() ? 64 : Math.max(1, current.getMaxStackSize());
            // Example: a 200-count stack of a 64-max item exceeds 64, so the swap is ignored
            // entirely; an empty slot has count 0 and passes.
            if (current.getCount() > maxPickup) {
                return; // a swap can't carry an oversized stack
            }
        }
        super.clicked(slotId, button, clickType, player);
    }

    /** Server-side shift-click insertion into the whole store. */
    private boolean insertIntoStorage(ItemStack incoming) {
        // On the client window is null, so this always returns false there; on the server it works
        // on the full store through menuContainer, so rows outside the visible window fill too.
        if (locker == null || window == null) return false;
        Container storage = locker.menuContainer();
        int slotCount = locker.slotCount();
        boolean changed = false;

        // Top off existing stacks first.
        for (int slot = 0; slot < slotCount && !incoming.isEmpty(); slot++) {
            ItemStack existing = storage.getItem(slot);
            // Only stacks with the same item and the same components merge.
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, incoming)) continue;
            int cap = locker.stackCapFor(existing);
            int room = cap - existing.getCount();
            if (room <= 0) continue;

            int moved = Math.min(room, incoming.getCount());
            // Grows the stored stack in place, which is why storage.setChanged follows.
            existing.grow(moved);
            incoming.shrink(moved);
            storage.setChanged();
            changed = true;
        }

        // Then spill the remainder into empty slots.
        for (int slot = 0; slot < slotCount && !incoming.isEmpty(); slot++) {
            if (!storage.getItem(slot).isEmpty()) continue;

            // Example: with 150 items left and stackCapFor returning 128, the first empty slot
            // receives 128 and the next receives 22.
            int chunk = Math.min(locker.stackCapFor(incoming), incoming.getCount());
            storage.setItem(slot, incoming.split(chunk));
            changed = true;
        }

        // True when even part of the stack moved; the caller compares counts to decide what to
        // return.
        return changed;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        // Storage and rack stacks both go to player slots 57 onward in reverse order, so the
        // hotbar end fills first.
        if (index < rackEnd) {
            // storage or rack slots → player inventory
            if (!moveItemStackTo(stack, rackEnd, slots.size(), true)) return ItemStack.EMPTY;
        } else if (StorageUpgradeItem.of(stack) != null) {
            // upgrade items try the rack first, then the store
            if (!moveItemStackTo(stack, storageEnd, rackEnd, false)) {
                // moveItemStackTo returns true if any item moved, so an upgrade that partly fits
                // the rack keeps its remainder in the player slot and the store is not tried.
                if (!insertIntoStorage(stack)) return ItemStack.EMPTY;
            }
        } else {
            // Every other player item goes into the store.
            if (!insertIntoStorage(stack)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // An unchanged count returns EMPTY, which stops the caller from repeating the shift-click.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }
}
