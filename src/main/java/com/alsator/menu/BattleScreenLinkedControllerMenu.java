/*
 * Binds one linked controller's settings, stored in a display block entity and keyed by an
 * observer position, to a container screen. The network constructor reads the display position and
 * then the observer position from the buffer, and resolves the display in the opener's level. The
 * main constructor adds a synced data slot for manual aim RPM, twelve one-item frequency slots
 * (two per button for six buttons), and the 36 player inventory slots. Shift-click moves stacks
 * between the frequency slots and the player slots.
 */
package com.alsator.menu;

import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.registry.ModMenuTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Configurator for one linked controller assigned to a display.
 */
public class BattleScreenLinkedControllerMenu extends AbstractContainerMenu {
    /**
     * Each button row sits ROW_HEIGHT below the previous one, so button 5 is at y 96 + 5 * 24 =
     * 216.
     */
    public static final int ROW_START_Y = 96;
    public static final int ROW_HEIGHT = 24;
    public static final int SLOT_A_X = 252 + 80;
    public static final int SLOT_B_X = 274 + 80;
    public static final int PLAYER_INV_X = 47 + 80;
    public static final int PLAYER_INV_Y = 224 + 80;
    public static final int HOTBAR_Y = 282 + 80;

    private final BattleScreenDisplayBE display;
    private final BlockPos observerPos;
    private int clientManualAimRpm = 24;

    public BattleScreenLinkedControllerMenu(int containerId, Inventory inv, RegistryFriendlyByteBuf extraData) {
        // Java evaluates arguments left to right, so the first readBlockPos is the display
        // position and the second is the observer position, and the sender must write them in that
        // order.
        this(containerId, inv, lookupDisplay(inv, extraData.readBlockPos()), extraData.readBlockPos());
    }

    public BattleScreenLinkedControllerMenu(int containerId, Inventory inv, @Nullable BattleScreenDisplayBE display,
                                            BlockPos observerPos) {
        super((MenuType) ModMenuTypes.BATTLE_SCREEN_LINKED_CONTROLLER.get(), containerId);
        // lookupDisplay yields null when the block entity at the sent position is not a
        // BattleScreenDisplayBE, so the menu fails at once instead of holding a null display.
        if (display == null)
            throw new IllegalStateException("BattleScreenLinkedControllerMenu opened without a backing display");

        this.display = display;
        // The immutable copy keeps the key used for every display lookup from changing if the
        // caller later mutates the position it passed.
        this.observerPos = observerPos.immutable();
        // On the server, get reads the live RPM for this observer. On the client, set stores each
        // synced value in clientManualAimRpm, which reads 24 until the first update arrives.
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return BattleScreenLinkedControllerMenu.this.display.getLinkedControllerManualAimRpm(observerPos);
            }

            @Override
            public void set(int value) {
                clientManualAimRpm = value;
            }
        });
        ItemStackHandler handler = display.getLinkedControllerInventory(this.observerPos);

        // Menu slots 0 to 11 alternate between the A slot (false) and the B slot (true) of each
        // button, which is why quickMoveStack treats indices below 12 as menu slots.
        for (int button = 0; button < 6; button++) {
            int y = ROW_START_Y + button * ROW_HEIGHT;
            addSlot(new LinkedControllerFrequencySlot(handler,
                    BattleScreenDisplayBE.getLinkedControllerSlotIndex(button, false), SLOT_A_X, y));
            addSlot(new LinkedControllerFrequencySlot(handler,
                    BattleScreenDisplayBE.getLinkedControllerSlotIndex(button, true), SLOT_B_X, y));
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 form the main grid, so row 1, column 2 is index 2 + 9
                // + 9 = 20, drawn at x PLAYER_INV_X + 36.
                addSlot(new Slot(inv, col + row * 9 + 9, PLAYER_INV_X + col * 18, PLAYER_INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Inventory indices 0 to 8 are the hotbar.
            addSlot(new Slot(inv, col, PLAYER_INV_X + col * 18, HOTBAR_Y));
        }
    }

    public BattleScreenDisplayBE getDisplay() {
        return display;
    }

    public BlockPos getDisplayPos() {
        return display.getBlockPos();
    }

    public BlockPos getObserverPos() {
        return observerPos;
    }

    public int getManualAimRpm() {
        Level level = display.getLevel();
        // On the client, the value comes from the synced field because it reflects what the server
        // last sent.
        if (level != null && level.isClientSide())
            return clientManualAimRpm;
        return display.getLinkedControllerManualAimRpm(observerPos);
    }

    public boolean isConfigured(int button) {
        ItemStackHandler handler = display.getLinkedControllerInventory(observerPos);
        // A button counts as configured when either of its two frequency slots holds an item.
        return !handler.getStackInSlot(BattleScreenDisplayBE.getLinkedControllerSlotIndex(button, false)).isEmpty()
                || !handler.getStackInSlot(BattleScreenDisplayBE.getLinkedControllerSlotIndex(button, true)).isEmpty();
    }

    @Nullable
    public BattleScreenDisplayBE.LinkedObserver getObserver() {
        return display.getLinkedObserver(observerPos);
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes when the display is removed or replaced, or when the player is more than
        // 8 blocks from its center, since 64 is 8 squared.
        if (display.isRemoved())
            return false;
        BlockPos pos = display.getBlockPos();
        if (player.level()
                .getBlockEntity(pos) != display)
            return false;
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem())
            return ItemStack.EMPTY;

        ItemStack stackInSlot = slot.getItem();
        ItemStack original = stackInSlot.copy();
        int menuSlotCount = 12;
        if (index < menuSlotCount) {
            // Menu stacks go to the player slots, searched from the end, so the hotbar is tried
            // before the main grid.
            if (!this.moveItemStackTo(stackInSlot, menuSlotCount, this.slots.size(), true))
                return ItemStack.EMPTY;
        } else {
            if (!this.moveItemStackTo(stackInSlot, 0, menuSlotCount, false))
                return ItemStack.EMPTY;
        }

        if (stackInSlot.isEmpty())
            slot.set(ItemStack.EMPTY);
        else
            slot.setChanged();

        // When nothing moved, EMPTY is returned so the shift-click loop stops retrying this slot.
        if (stackInSlot.getCount() == original.getCount())
            return ItemStack.EMPTY;
        slot.onTake(player, stackInSlot);
        return original;
    }

    @Nullable
    private static BattleScreenDisplayBE lookupDisplay(Inventory inv, BlockPos pos) {
        Level level = inv.player.level();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof BattleScreenDisplayBE display ? display : null;
    }

    private static class LinkedControllerFrequencySlot extends SlotItemHandler {
        LinkedControllerFrequencySlot(ItemStackHandler handler, int idx, int x, int y) {
            super(handler, idx, x, y);
        }

        @Override
        public int getMaxStackSize() {
            // Each frequency slot holds a single item, so shift-clicking a stack moves items one
            // per slot.
            return 1;
        }
    }
}
