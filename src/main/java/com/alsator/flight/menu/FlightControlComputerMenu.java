/*
 * Builds the container for the flight control computer. It exposes card-rack slots,
 * linked-controller frequency slots and the player's inventory over the block entity's item
 * handlers. The rack has more card rows than fit on screen, so every row gets one slot pair per
 * viewport position. The scroll offset decides which single pair per row is active, and the rest
 * refuse placing and pickup. On the client, the redstone-row mask and the linked-controller page
 * flag are pushed in through setters, while the server reads the block entity directly and learns
 * the controller page flag from the screen's menu button clicks.
 */
package com.alsator.flight.menu;

import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.flight.item.GovernorCardItem;
import com.alsator.flight.item.PropellerCardItem;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public class FlightControlComputerMenu extends AbstractContainerMenu {
    public static final int ROW_COUNT = 31;
    public static final int SLOT_COUNT = 62;
    public static final int MIN_VISIBLE_ROWS = 5;
    public static final int RACK_VIEWPORT_ROWS = 7;
    /**
     * There are 434 card slots: 31 rows times 7 viewport positions times 2. Slots are added row by
     * row, so row r at visual row v has its propeller slot at 14r + 2v and its governor slot one
     * past it.
     */
    public static final int MENU_CARD_SLOT_COUNT = ROW_COUNT * RACK_VIEWPORT_ROWS * 2;
    public static final int LINKED_CONTROLLER_BUTTON_COUNT = 8;
    public static final int LINKED_CONTROLLER_SLOT_COUNT = 16;
    public static final int MENU_LINKED_CONTROLLER_SLOT_START = MENU_CARD_SLOT_COUNT;
    /**
     * Player slots start at 434 + 16 = 450, with 27 main slots followed by 9 hotbar slots, ending
     * at 486.
     */
    public static final int PLAYER_SLOT_START = MENU_LINKED_CONTROLLER_SLOT_START + LINKED_CONTROLLER_SLOT_COUNT;
    /**
     * Button ids 20000 to 20030 each set the scroll start to the id minus this base.
     */
    public static final int SCROLL_BUTTON_BASE = 20000;
    public static final int BUTTON_TOGGLE_PATHFINDER_SYSTEMS = 20100;
    /** Button ids the screen sends when the controller page is hidden and when it is shown. */
    public static final int BUTTON_LINKED_CONTROLLER_PAGE_HIDDEN = 20101;
    public static final int BUTTON_LINKED_CONTROLLER_PAGE_SHOWN = 20102;

    public static final int ROW_HEIGHT = 34;
    public static final int ROW_START_Y = 92;
    public static final int PROP_SLOT_X = 32;
    public static final int GOV_SLOT_X = 62;
    public static final int LINKED_CONTROLLER_SLOT_A_X = 460;
    public static final int LINKED_CONTROLLER_SLOT_B_X = LINKED_CONTROLLER_SLOT_A_X + 22;
    public static final int LINKED_CONTROLLER_SLOT_START_Y = 126;
    public static final int LINKED_CONTROLLER_ROW_HEIGHT = 28;

    public static final int PLAYER_INV_X = 27;
    public static final int PLAYER_INV_Y = 428;
    public static final int HOTBAR_Y = 486;

    private final FlightControlComputerBE fcc;
    /**
     * Scroll offset counted in card rows. It can go stale when the visible row count shrinks, so
     * getCardScrollStart reclamps it on every read.
     */
    private int cardScrollStart;
    /**
     * Client-only bitmask in which bit r is set when row r is a redstone pair; the 31 rows fit in
     * bits 0 to 30 of an int.
     */
    private int clientRedstoneRowMask;
    /** Whether the controller page is shown: set by the screen on the client, by its button clicks on the server. */
    private boolean linkedControllerPageActive;

    public FlightControlComputerMenu(int containerId, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Client-side constructor: it reads the block position from the open buffer and resolves
        // it against the client's level through lookupBE.
        this(containerId, inv, lookupBE(inv, buf.readBlockPos()));
    }

    public FlightControlComputerMenu(int containerId, Inventory inv, @Nullable FlightControlComputerBE be) {
        super(ModMenuTypes.FLIGHT_CONTROL_COMPUTER.get(), containerId);

        // lookupBE returns null when no flight control computer is found, so opening fails here
        // instead of building slots over a missing inventory.
        if (be == null) {
            throw new IllegalStateException("FlightControlComputerMenu opened without a backing block entity");
        }

        this.fcc = be;

        ItemStackHandler handler = be.getInventory();

        // Every card row gets a slot pair at each viewport position; only the one matching the scroll is active.
        for (int row = 0; row < ROW_COUNT; row++) {
            for (int visualRow = 0; visualRow < RACK_VIEWPORT_ROWS; visualRow++) {
                // Visual row v is drawn at y = 92 + 34v, so the last position (v = 6) sits at y
                // 296.
                int y = ROW_START_Y + visualRow * ROW_HEIGHT;

                // All seven positions of a row point at the same handler index, so they are views
                // of one stored card.
                addSlot(new PropellerCardSlot(this, row, visualRow, handler,
                        FlightControlComputerBE.getPropellerSlotIndex(row), PROP_SLOT_X, y));
                addSlot(new GovernorCardSlot(this, row, visualRow, handler,
                        FlightControlComputerBE.getGovernorSlotIndex(row), GOV_SLOT_X, y));
            }
        }

        ItemStackHandler linkedControllerHandler = be.getLinkedControllerInventory();
        for (int button = 0; button < LINKED_CONTROLLER_BUTTON_COUNT; button++) {
            int y = LINKED_CONTROLLER_SLOT_START_Y + button * LINKED_CONTROLLER_ROW_HEIGHT;

            // Each button gets an A slot and a B slot, placed 22 pixels apart and mapped with
            // false for A and true for B.
            addSlot(new LinkedControllerFrequencySlot(this, linkedControllerHandler,
                    FlightControlComputerBE.getLinkedControllerSlotIndex(button, false),
                    LINKED_CONTROLLER_SLOT_A_X, y));
            addSlot(new LinkedControllerFrequencySlot(this, linkedControllerHandler,
                    FlightControlComputerBE.getLinkedControllerSlotIndex(button, true),
                    LINKED_CONTROLLER_SLOT_B_X, y));
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 form the main grid; indices 0 to 8 are the
                // hotbar added below.
                addSlot(new Slot(inv, col + row * 9 + 9, PLAYER_INV_X + col * 18, PLAYER_INV_Y + row * 18));
            }
        }

        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, PLAYER_INV_X + col * 18, HOTBAR_Y));
        }
    }

    public FlightControlComputerBE getController() {
        return fcc;
    }

    public void setClientRedstoneRowMask(int redstoneRowMask) {
        clientRedstoneRowMask = redstoneRowMask;
    }

    public void setClientLinkedControllerPageActive(boolean active) {
        linkedControllerPageActive = active;
    }

    public boolean isLinkedControllerPageActive() {
        // Both sides enable these slots only while the page flag is set.
        return linkedControllerPageActive;
    }

    public boolean isRedstonePairRow(int row) {
        // Out-of-range rows report false, which also keeps the shift below inside the int's bits.
        if (row < 0 || row >= ROW_COUNT) return false;
        if (fcc.getLevel() != null && fcc.getLevel().isClientSide()) {
            return (clientRedstoneRowMask & (1 << row)) != 0;
        }
        return fcc.isRedstonePairRow(row);
    }

    public int getVisibleRowCount() {
        return fcc.getVisibleCardRowCount();
    }

    public int getRackViewportRows() {
        // With fewer rows than the viewport, for example 4 visible rows, only 4 positions are
        // used.
        return Math.min(RACK_VIEWPORT_ROWS, getVisibleRowCount());
    }

    public int getMaxCardScrollStart() {
        // Example: 10 visible rows give a maximum start of 3, showing rows 3 to 9; 7 or fewer rows
        // give 0.
        return Math.max(0, getVisibleRowCount() - RACK_VIEWPORT_ROWS);
    }

    public int getCardScrollStart() {
        int maxStart = getMaxCardScrollStart();
        // The clamp happens lazily here because the visible row count can change after the offset
        // was set.
        if (cardScrollStart > maxStart) {
            cardScrollStart = maxStart;
        }
        if (cardScrollStart < 0) {
            cardScrollStart = 0;
        }
        return cardScrollStart;
    }

    public void setCardScrollStart(int start) {
        cardScrollStart = Math.max(0, Math.min(start, getMaxCardScrollStart()));
    }

    public boolean isCardSlotActive(int row, int visualRow) {
        int start = getCardScrollStart();
        int visibleRows = getRackViewportRows();
        // Example: with start 3 and 7 viewport rows, row 5 is active only at visual row 2, and row
        // 11 is active nowhere.
        return row >= start && row < start + visibleRows && row - start == visualRow;
    }

    @Nullable
    private static FlightControlComputerBE lookupBE(Inventory inv, BlockPos pos) {
        Level level = inv.player.level();
        // The contraption lookup comes first; the level is queried only when that misses and the
        // chunk is loaded.
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
        if (!(be instanceof FlightControlComputerBE)) {
            if (level.isLoaded(pos)) {
                be = level.getBlockEntity(pos);
            }
        }
        return (be instanceof FlightControlComputerBE fcc) ? fcc : null;
    }

    @Override
    public boolean stillValid(Player player) {
        return fcc.isPlayerInInteractionRange(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot sourceSlot = slots.get(index);
        if (sourceSlot == null || !sourceSlot.hasItem()) return ItemStack.EMPTY;

        ItemStack sourceStack = sourceSlot.getItem();
        ItemStack copy = sourceStack.copy();

        // Card slots shift-click into the player slots, searched from the end, so the hotbar is
        // tried first.
        if (index < MENU_LINKED_CONTROLLER_SLOT_START) {
            // A row's hidden duplicates share its handler index, so refusing inactive ones limits
            // the move to the slot the player actually sees.
            if (!sourceSlot.isActive()) {
                return ItemStack.EMPTY;
            }
            if (!moveItemStackTo(sourceStack, PLAYER_SLOT_START, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (index < PLAYER_SLOT_START) {
            if (!sourceSlot.isActive()) {
                return ItemStack.EMPTY;
            }
            if (!moveItemStackTo(sourceStack, PLAYER_SLOT_START, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Player items try the card slots first, then the linked-controller slots.
            // moveItemStackTo consults each target's mayPlace, so only active slots of the
            // accepted kind take the item.
            if (!moveItemStackTo(sourceStack, 0, MENU_CARD_SLOT_COUNT, false)
                    && !moveItemStackTo(sourceStack, MENU_LINKED_CONTROLLER_SLOT_START, PLAYER_SLOT_START, false)) {
                return ItemStack.EMPTY;
            }
        }

        if (sourceStack.isEmpty()) {
            sourceSlot.set(ItemStack.EMPTY);
        } else {
            sourceSlot.setChanged();
        }

        // Returning EMPTY when the count did not change reports that nothing was transferred.
        if (sourceStack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }

        sourceSlot.onTake(player, sourceStack);
        return copy;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Example: id 20004 requests start 4, which setCardScrollStart still clamps to the current
        // maximum.
        if (id >= SCROLL_BUTTON_BASE && id < SCROLL_BUTTON_BASE + ROW_COUNT) {
            setCardScrollStart(id - SCROLL_BUTTON_BASE);
            return true;
        }
        if (id == BUTTON_TOGGLE_PATHFINDER_SYSTEMS) {
            // Flips the flag held by the block entity, on whichever side handles the click.
            fcc.setPathfinderSystemsEnabled(!fcc.isPathfinderSystemsEnabled());
            return true;
        }
        if (id == BUTTON_LINKED_CONTROLLER_PAGE_HIDDEN || id == BUTTON_LINKED_CONTROLLER_PAGE_SHOWN) {
            linkedControllerPageActive = id == BUTTON_LINKED_CONTROLLER_PAGE_SHOWN;
            return true;
        }
        return super.clickMenuButton(player, id);
    }

    private static class PropellerCardSlot extends SlotItemHandler {
        private final FlightControlComputerMenu menu;
        private final int row;
        private final int visualRow;

        public PropellerCardSlot(FlightControlComputerMenu menu, int row, int visualRow, ItemStackHandler handler,
                                 int index, int x, int y) {
            super(handler, index, x, y);
            this.menu = menu;
            this.row = row;
            this.visualRow = visualRow;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Redstone pair rows accept any item while visible, bypassing the propeller card type
            // check.
            if (isActive() && menu.isRedstonePairRow(row)) return true;
            return isActive() && (stack.isEmpty() || stack.getItem() instanceof PropellerCardItem);
        }

        @Override
        public boolean mayPickup(Player player) {
            return isActive() && super.mayPickup(player);
        }

        @Override
        public int getMaxStackSize() {
            // Each card slot holds a single item.
            return 1;
        }

        @Override
        public boolean isActive() {
            // Only the viewport position matching this row's offset under the current scroll is
            // active.
            return menu.isCardSlotActive(row, visualRow);
        }
    }

    private static class GovernorCardSlot extends SlotItemHandler {
        private final FlightControlComputerMenu menu;
        private final int row;
        private final int visualRow;

        public GovernorCardSlot(FlightControlComputerMenu menu, int row, int visualRow, ItemStackHandler handler,
                                int index, int x, int y) {
            super(handler, index, x, y);
            this.menu = menu;
            this.row = row;
            this.visualRow = visualRow;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Same rule as the propeller slot: redstone pair rows take any item, and other rows
            // take only governor cards, in both cases only while visible.
            if (isActive() && menu.isRedstonePairRow(row)) return true;
            return isActive() && (stack.isEmpty() || stack.getItem() instanceof GovernorCardItem);
        }

        @Override
        public boolean mayPickup(Player player) {
            return isActive() && super.mayPickup(player);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean isActive() {
            return menu.isCardSlotActive(row, visualRow);
        }
    }

    private static class LinkedControllerFrequencySlot extends SlotItemHandler {
        private final FlightControlComputerMenu menu;

        public LinkedControllerFrequencySlot(FlightControlComputerMenu menu, ItemStackHandler handler, int index,
                                             int x, int y) {
            super(handler, index, x, y);
            this.menu = menu;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Any item is accepted while the controller page is active; no item type is checked.
            return isActive();
        }

        @Override
        public boolean mayPickup(Player player) {
            return isActive() && super.mayPickup(player);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean isActive() {
            // Tied to the page flag rather than the scroll, so all 16 frequency slots show or hide
            // together.
            return menu.isLinkedControllerPageActive();
        }
    }
}
