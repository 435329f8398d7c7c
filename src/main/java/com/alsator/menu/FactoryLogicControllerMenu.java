/*
 * Shows a controller block entity's per-row rule slots and buttons on a screen. Sixteen rows are
 * always built, each with a machine-card slot and a link-card slot. The controller's visible row
 * count decides which rows show, take shift-clicked items and answer buttons. Button presses
 * arrive as integer ids, which clickMenuButton decodes into a row and one of four actions, or into
 * three controller-wide ids placed after the last row. Visibility and flywheel linking are always
 * asked of the controller, so the menu keeps no per-row state of its own.
 */
package com.alsator.menu;

import com.alsator.blockentity.FactoryLogicControllerBE;
import com.alsator.item.MachineSelectionCardItem;
import com.alsator.item.SafetyClutchLinkCardItem;
import com.alsator.registry.ModMenuTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Menu slots 2r and 2r+1 are row r's machine and link slots (0-31 in all), followed by 27
 * main-inventory slots from 32 and the hotbar from 59.
 */
public class FactoryLogicControllerMenu extends AbstractContainerMenu {
    /**
     * Layout in pixels; e.g. row 3's slots sit at y 90 + 3*32 + 8 = 194.
     */
    public static final int ROW_COUNT = 16;
    public static final int ROW_HEIGHT = 32;
    public static final int ROW_START_Y = 90;
    public static final int SLOT_Y_OFFSET = 8;
    public static final int MACHINE_SLOT_X = 22;
    public static final int LINK_SLOT_X = 44;
    public static final int PLAYER_INV_X = 424;
    public static final int PLAYER_INV_Y = 224;

    /**
     * With four actions per row, row button ids span 0 to 63 and the controller-wide ids start
     * right after.
     */
    private static final int ACTIONS_PER_ROW = 4;
    private final FactoryLogicControllerBE controller;

    /**
     * These work out to 64, 65 and 66.
     */
    public static final int STRATEGY_TOGGLE_ID = ROW_COUNT * ACTIONS_PER_ROW;
    public static final int TARGET_RPM_DOWN_ID = STRATEGY_TOGGLE_ID + 1;
    public static final int TARGET_RPM_UP_ID = STRATEGY_TOGGLE_ID + 2;

    public FactoryLogicControllerMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        // A missing block entity is not tolerated here: getController throws instead of passing
        // null.
        this(containerId, inventory, getController(inventory, buf.readBlockPos()));
    }

    /**
     * The controller must not be null, since it is used at once to get the inventory.
     */
    public FactoryLogicControllerMenu(int containerId, Inventory inventory, FactoryLogicControllerBE controller) {
        super(ModMenuTypes.FACTORY_LOGIC_CONTROLLER.get(), containerId);
        this.controller = controller;

        // Slots reach the handler through getMachineSlotIndex and getLinkSlotIndex, so the
        // handler's layout is set by the controller, not by menu order.
        ItemStackHandler handler = controller.getInventory();

        for (int row = 0; row < ROW_COUNT; row++) {
            int slotY = ROW_START_Y + row * ROW_HEIGHT + SLOT_Y_OFFSET;
            this.addSlot(new MachineSelectionSlot(
                    this,
                    row,
                    handler,
                    FactoryLogicControllerBE.getMachineSlotIndex(row),
                    MACHINE_SLOT_X,
                    slotY
            ));
            this.addSlot(new SafetyClutchLinkSlot(
                    this,
                    row,
                    handler,
                    FactoryLogicControllerBE.getLinkSlotIndex(row),
                    LINK_SLOT_X,
                    slotY
            ));
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(
                        inventory,
                        col + row * 9 + 9,
                        PLAYER_INV_X + col * 18,
                        PLAYER_INV_Y + row * 18
                ));
            }
        }

        for (int col = 0; col < 9; col++) {
            // The hotbar sits at y 282, four pixels below the end of the main grid (224 + 3*18 =
            // 278).
            this.addSlot(new Slot(inventory, col, PLAYER_INV_X + col * 18, 282));
        }
    }

    public FactoryLogicControllerBE getController() {
        return controller;
    }

    public int getVisibleRowCount() {
        return controller.getVisibleRowCount();
    }

    public boolean isRowVisible(int row) {
        // Example: with 5 visible rows, rows 0-4 pass while rows 5 and -1 fail.
        return row >= 0 && row < getVisibleRowCount();
    }

    private int getVisibleRuleSlotCount() {
        // Works as a menu slot bound because each row adds its two slots in order, so the visible
        // rows own the first count*2 slots; e.g. 5 rows give menu slots 0-9.
        return getVisibleRowCount() * 2;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes if the controller was removed or replaced; 64 is 8 blocks squared.
        if (player.level().getBlockEntity(controller.getBlockPos()) != controller) {
            return false;
        }
        return player.distanceToSqr(
                controller.getBlockPos().getX() + 0.5,
                controller.getBlockPos().getY() + 0.5,
                controller.getBlockPos().getZ() + 0.5
        ) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack movedStack = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);

        if (slot != null && slot.hasItem()) {
            ItemStack rawStack = slot.getItem();
            movedStack = rawStack.copy();

            // Items in rule slots, hidden rows included, go back to the player inventory, filling
            // from the hotbar end. Player items go only into visible rows' slots, where each
            // slot's mayPlace then filters by card type.
            if (index < ROW_COUNT * 2) {
                if (!this.moveItemStackTo(rawStack, ROW_COUNT * 2, this.slots.size(), true)) {
                    return ItemStack.EMPTY;
                }
            } else if (!this.moveItemStackTo(rawStack, 0, this.getVisibleRuleSlotCount(), false)) {
                return ItemStack.EMPTY;
            }

            if (rawStack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }

            // If nothing moved, EMPTY is returned so the caller stops repeating the shift-click.
            if (rawStack.getCount() == movedStack.getCount()) {
                return ItemStack.EMPTY;
            }

            slot.onTake(player, rawStack);
        }

        return movedStack;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The controller-wide ids are checked before decoding, because 64 / 4 would otherwise
        // decode as row 16, action 0.
        if (id == STRATEGY_TOGGLE_ID) {
            controller.cycleBankStrategy();
            return true;
        }
        if (id == TARGET_RPM_DOWN_ID) {
            controller.adjustTargetRpm(-1);
            return true;
        }
        if (id == TARGET_RPM_UP_ID) {
            controller.adjustTargetRpm(1);
            return true;
        }

        // Example: id 11 gives row 2, action 3, which calls manualResetRow(2); any id for a hidden
        // row is rejected with false.
        int row = id / ACTIONS_PER_ROW;
        int action = id % ACTIONS_PER_ROW;
        if (!isRowVisible(row)) {
            return false;
        }

        switch (action) {
            case 0 -> controller.adjustRowTimeout(row, -1);
            case 1 -> controller.adjustRowTimeout(row, 1);
            case 2 -> controller.manualTripRow(row);
            case 3 -> controller.manualResetRow(row);
            // A negative id gives a negative remainder: -1 decodes to row 0 and action -1, lands
            // here and is rejected.
            default -> {
                return false;
            }
        }
        return true;
    }

    public static int getButtonId(int row, int action) {
        // Inverse of the decoding in clickMenuButton; e.g. row 2, action 3 gives 11.
        return row * ACTIONS_PER_ROW + action;
    }

    private static FactoryLogicControllerBE getController(Inventory inventory, BlockPos pos) {
        if (inventory.player.level().getBlockEntity(pos) instanceof FactoryLogicControllerBE controller) {
            return controller;
        }
        // Reached when the client opens the menu for a position that no longer holds a controller.
        throw new IllegalStateException("Expected FactoryLogicControllerBE at " + pos);
    }

    public boolean isRowFlywheelLinked(int row) {
        return controller.isRowFlywheelLinked(row);
    }

    private static class MachineSelectionSlot extends SlotItemHandler {
        private final FactoryLogicControllerMenu menu;
        private final int row;

        public MachineSelectionSlot(FactoryLogicControllerMenu menu, int row, ItemStackHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
            this.menu = menu;
            this.row = row;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // A flywheel-linked row refuses new machine cards.
            return stack.getItem() instanceof MachineSelectionCardItem
                    && !menu.isRowFlywheelLinked(row);
        }

        @Override
        public boolean isActive() {
            if (!menu.isRowVisible(row)) {
                return false;
            }
            // On a flywheel-linked row, the slot stays shown only while it still holds a card,
            // which leaves that card reachable; once empty, it hides.
            return !menu.isRowFlywheelLinked(row) || !this.getItem().isEmpty();
        }
    }

    private static class SafetyClutchLinkSlot extends SlotItemHandler {
        private final FactoryLogicControllerMenu menu;
        private final int row;

        public SafetyClutchLinkSlot(FactoryLogicControllerMenu menu, int row, ItemStackHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
            this.menu = menu;
            this.row = row;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Link slots ignore flywheel linking, and their isActive checks only visibility.
            return stack.getItem() instanceof SafetyClutchLinkCardItem;
        }

        @Override
        public boolean isActive() {
            return menu.isRowVisible(row);
        }
    }
}
