/*
 * Builds the Mk III controller menu: 48 rack slots over the controller's item handler, followed by
 * 27 player inventory slots and 9 hotbar slots, laid out with the GUI pixel constants. The server
 * constructor takes the controller directly. The client constructor reads the block position sent
 * at open time and looks up the same controller. Shift-click moves stacks between the rack range
 * and the player range. setSlotsVisible switches every slot's isActive at once.
 */
package com.alsator.vccmk3;

import com.alsator.registry.ModMenuTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Container menu behind the VCC Mk III screen: 48 rack slots (24 bays of two)
 * over the controller's inventory, followed by the player inventory and hotbar.
 * All slots can be hidden by the screen.
 */
public class VccMk3Menu extends AbstractContainerMenu {

    /** Number of rack bays, two slots each. */
    public static final int ROW_COUNT = 24;
    /**
     * Equals ROW_COUNT times two. It also marks where the player slots begin for quickMoveStack
     * and onRemove.
     */
    public static final int SLOT_COUNT = 48;

    // ── rack grid geometry (GUI-relative pixels) ────────────────────────────
    /** Rack bays per visual row. */
    public static final int RACK_COLUMNS = 4;
    /** Rack panel origin, GUI-relative. */
    public static final int RACK_GRID_X = 96;
    public static final int RACK_GRID_Y = 96;
    /** Horizontal distance between bay origins within a row. */
    public static final int RACK_BAY_PITCH = 56;
    /** Horizontal room reserved at the head of a bay, left of its slot pair. */
    public static final int RACK_BAY_LABEL_W = 16;
    /** Vertical distance between bay rows. */
    public static final int RACK_ROW_PITCH = 22;

    // ── player-inventory grid geometry (GUI-relative pixels) ────────────────
    public static final int PLAYER_INV_X = 125;
    public static final int PLAYER_INV_Y = 288;
    /**
     * The hotbar sits 58 below the main grid: three rows of 18 make 54, plus a 4-pixel gap.
     */
    public static final int HOTBAR_Y     = PLAYER_INV_Y + 58;

    private final VccMk3BlockEntity controller;
    /**
     * Captured at construction so stillValid can reject a player who changes level.
     */
    private final Level level;
    /** While false every slot is inactive; set only by the screen. */
    private boolean slotsVisible = true;

    /** Server-side constructor. */
    public VccMk3Menu(int containerId, Inventory playerInv, VccMk3BlockEntity controller) {
        super(ModMenuTypes.VCC_MK3.get(), containerId);
        this.controller = controller;
        this.level = playerInv.player.level();

        // ── 24 rack bays, two slots side by side ───────────────────────────
        for (int s = 0; s < ROW_COUNT; s++) {
            // Example: bay s = 5 gives col 1 and row 1, so slotX = 96 + 56 + 16 = 168 and
            // slotY = 96 + 22 = 118.
            int col = s % RACK_COLUMNS;
            int row = s / RACK_COLUMNS;
            int slotX = RACK_GRID_X + col * RACK_BAY_PITCH + RACK_BAY_LABEL_W;
            int slotY = RACK_GRID_Y + row * RACK_ROW_PITCH;
            // Rack slots are added first, so menu indices 0 to 47 equal inventory indices s * 2
            // and s * 2 + 1, with the pair sitting 18 pixels apart.
            addSlot(new RackSlot(s * 2,     slotX, slotY));
            addSlot(new RackSlot(s * 2 + 1, slotX + 18, slotY));
        }

        // ── Player inventory grid + hotbar ─────────────────────────────────
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player main inventory indices 9 to 35 become menu slots 48 to 74, and the hotbar
                // indices 0 to 8 become menu slots 75 to 83.
                addSlot(new HideableSlot(playerInv,
                        9 + row * 9 + col,
                        PLAYER_INV_X + col * 18,
                        PLAYER_INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new HideableSlot(playerInv,
                    col,
                    PLAYER_INV_X + col * 18,
                    HOTBAR_Y));
        }
    }

    /** Shows or hides every slot of this menu. */
    public void setSlotsVisible(boolean visible) { this.slotsVisible = visible; }

    /** Player inventory slot that is active only while slots are visible. */
    private final class HideableSlot extends Slot {
        private HideableSlot(Inventory inv, int index, int x, int y) {
            super(inv, index, x, y);
        }

        @Override
        public boolean isActive() {
            return VccMk3Menu.this.slotsVisible;
        }
    }

    /** Client constructor: reads the controller position from the buffer. */
    public VccMk3Menu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // The position must be the one the server sent when opening the menu.
        this(containerId, playerInv, resolve(playerInv, buf.readBlockPos()));
    }

    private static VccMk3BlockEntity resolve(Inventory playerInv, BlockPos pos) {
        if (playerInv.player.level().getBlockEntity(pos) instanceof VccMk3BlockEntity be) return be;
        // Construction fails if the client has no Mk III block entity at that position.
        throw new IllegalStateException("No VCC Mk III at " + pos);
    }

    public VccMk3BlockEntity controller() { return controller; }

    /**
     * A {@link SlotItemHandler} over one rack slot of the controller inventory.
     * Holds a single item and accepts only what the inventory's
     * {@code isItemValid} allows for that slot.
     */
    private final class RackSlot extends SlotItemHandler {
        private final int rackIndex;
        private RackSlot(int rackIndex, int x, int y) {
            super(controller.inventory(), rackIndex, x, y);
            this.rackIndex = rackIndex;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Placement rules for each slot come from the controller inventory, not from this
            // menu.
            return controller.inventory().isItemValid(rackIndex, stack);
        }

        @Override
        public int getMaxStackSize() { return 1; }

        /** Hidden together with the other slots. */
        @Override
        public boolean isActive() {
            return VccMk3Menu.this.slotsVisible;
        }
    }

    /** Shift-click moves a stack between the rack and the player inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = getSlot(index);
        // An empty result tells the caller that nothing was moved.
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();

        // Slots 0..SLOT_COUNT-1 = the rack; slots SLOT_COUNT.. = the player inventory.
        if (index < SLOT_COUNT) {
            // Rack to player inventory, with reverse set so filling starts from the last slot, the
            // hotbar end.
            if (!moveItemStackTo(stack, SLOT_COUNT, slots.size(), true))
                return ItemStack.EMPTY;
        } else {
            // Player inventory to rack, filling forward from slot 0 under mayPlace and the
            // one-item limit.
            if (!moveItemStackTo(stack, 0, SLOT_COUNT, false))
                return ItemStack.EMPTY;
        }

        // Clear the slot if the stack was moved entirely, otherwise mark it changed.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        // Returns the copy of the stack as it was before the move.
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the controller block entity is removed.
        if (controller.isRemoved()) return false;
        // 144 is 12 squared, measured from the block center, and the player must still be in the
        // same level.
        return player.level() == level
                && player.distanceToSqr(controller.getBlockPos().getX() + 0.5,
                                        controller.getBlockPos().getY() + 0.5,
                                        controller.getBlockPos().getZ() + 0.5) <= 144.0; // 12 blocks
    }

    /** The controller at {@code pos}, or null if there is none. */
    @Nullable
    public static VccMk3BlockEntity controllerAt(Level level, BlockPos pos) {
        // Null when the block entity at pos is missing or of another class.
        return level.getBlockEntity(pos) instanceof VccMk3BlockEntity be ? be : null;
    }
}
