/*
 * Builds the console menu over the block entity's card and frequency handlers plus the player's
 * inventory, in a fixed slot order: eight part card slots, eight governor slots, sixteen frequency
 * slots, then 36 player slots. A row's governor slot and first frequency slot share a screen
 * position, and each row shows one or the other depending on whether the entity reports that row
 * as a redstone engine. On the client every slot stays hidden until setBindActive(true), and
 * shift-click moves items between the menu blocks and the player inventory by card type.
 */
package com.alsator.vccmk2;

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
import net.neoforged.neoforge.items.SlotItemHandler;

/** VCC MK II konsol menüsü — satır başına part (propeller) kartı, governor kartı ya da
 *  redstone satırlarında iki frequency slotu; altta oyuncu envanteri. */
public class VccMk2Menu extends AbstractContainerMenu {

    public static final int ROWS = 8;

    // ── Slot indis blokları ───────────────────────────────────────────────
    public static final int PROP_SLOT_START = 0;                     // ROWS prop  0..7
    public static final int GOV_SLOT_START  = PROP_SLOT_START + ROWS; // ROWS gov   8..15
    public static final int FREQ_SLOT_START = GOV_SLOT_START + ROWS;  // 2*ROWS freq 16..31
    /**
     * The ranges are contiguous, so PLAYER_SLOT_START is 8 + 8 + 16 = 32, and quickMoveStack
     * relies on this order matching the order slots are added.
     */
    public static final int PLAYER_SLOT_START = FREQ_SLOT_START + 2 * ROWS; // oyuncu envanteri

    // ── Ekran koordinatları ───────────────────────────────────────────────
    public static final int STAGE_X = 152;
    public static final int STAGE_Y = 26;
    public static final int PAD = 22;

    public static final int COL_PART = 196;  // part kolonu
    public static final int COL_OUT = 240;   // out1 + out2
    public static final int COL_TYPE = 302;
    public static final int COL_ROLE = 380;
    public static final int TABLE_TOP = 82;
    public static final int ROW_H = 20;
    /** Satır i'nin slot Y konumu. */
    public static int rowItemY(int i) { return TABLE_TOP + i * ROW_H + 2; }
    /**
     * Row slots use rowItemY, TABLE_TOP + i * ROW_H + 2, so partSlotXY(3) is {196, 144}.
     */
    public static int[] partSlotXY(int i) { return new int[] {COL_PART, rowItemY(i)}; }
    /**
     * The second output is 22px right of the first, so outSlotXY(3, 1) is {262, 144}.
     */
    public static int[] outSlotXY(int i, int out) { return new int[] {COL_OUT + out * 22, rowItemY(i)}; }
    /** Oyuncu envanteri: 27 ana slot + ayrık hotbar. */
    public static final int DOCK_TOP = TABLE_TOP + ROWS * ROW_H + 18;
    /**
     * DOCK_TOP works out to 82 + 160 + 18 = 260, just below the eight table rows.
     */
    public static final int DOCK_X = 182;

    public static int[] dockSlotXY(int i) {
        final int X = DOCK_X, Y = DOCK_TOP + 14;
        // Main inventory fills a 9-wide grid from y 274; i = 10 lands at {200, 292}.
        if (i < 27) return new int[] {X + (i % 9) * 18, Y + (i / 9) * 18};
        // Indices 27..35 are the hotbar, one row lower plus a 4px gap, at y 274 + 54 + 4 = 332.
        return new int[] {X + (i - 27) * 18, Y + 3 * 18 + 4}; // hotbar +4px aralık
    }

    /**
     * Null when the entity could not be found; then no slots are added and pos stays
     * BlockPos.ZERO.
     */
    @Nullable private final VccMk2BlockEntity blockEntity;
    private final BlockPos pos;

    /** İstemci tarafında slotların etkinliği; yalnız istemci kopyasında anlamlı. */
    private boolean clientBindActive = false;

    /**
     * Client-side constructor: reads the position sent with the open request and looks the entity
     * up locally.
     */
    public VccMk2Menu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, resolve(inv, buf.readBlockPos()));
    }

    public VccMk2Menu(int id, Inventory inv, @Nullable VccMk2BlockEntity be) {
        super(ModMenuTypes.VCC_MK_II.get(), id);
        this.blockEntity = be;
        this.pos = be != null ? be.getBlockPos() : BlockPos.ZERO;

        // The order slots are added in fixes their menu indices and must match the *_SLOT_START
        // constants.
        if (be != null) {
            net.neoforged.neoforge.items.ItemStackHandler h = be.cards();
            net.neoforged.neoforge.items.ItemStackHandler freq = be.engineFreq();
            // ================= Part kartları =================
            for (int r = 0; r < ROWS; r++) {
                int[] xy = partSlotXY(r);
                addSlot(new PartCardSlot(h, VccMk2BlockEntity.propSlot(r), xy[0], xy[1]));
            }
            // ================= Governor kartları (redstone olmayan satırlar) =================
            for (int r = 0; r < ROWS; r++) {
                int[] xy = outSlotXY(r, 0);
                // Governor cards live in the same cards() handler as part cards, at govSlot(r).
                addSlot(new GovernorSlot(h, VccMk2BlockEntity.govSlot(r), r, xy[0], xy[1]));
            }
            // ================= Frequency slotları =================
            // Yalnız redstone satırlarında aktif; ilk slot governor slotuyla aynı konumda.
            for (int r = 0; r < ROWS; r++) {
            int[] f0 = outSlotXY(r, 0), f1 = outSlotXY(r, 1);
            // Each row owns two adjacent engineFreq indices, so row 3 uses 6 and 7.
            addSlot(new FreqSlot(freq, r * 2,     r, f0[0], f0[1]));
            addSlot(new FreqSlot(freq, r * 2 + 1, r, f1[0], f1[1]));
            }
            // ================= OYUNCU ENVANTERİ =================
            for (int row = 0; row < 3; row++)
                for (int col = 0; col < 9; col++) {
                    int[] xy = dockSlotXY(row * 9 + col);
                    // Menu order puts inventory indices 9..35 first and the hotbar 0..8 last,
                    // matching dockSlotXY's layout.
                    addSlot(new DockSlot(inv, col + row * 9 + 9, xy[0], xy[1]));
                }
            for (int col = 0; col < 9; col++) {
                int[] xy = dockSlotXY(27 + col);
                addSlot(new DockSlot(inv, col, xy[0], xy[1]));
            }
        }
    }

    @Nullable
    private static VccMk2BlockEntity resolve(Inventory inv, BlockPos pos) {
        Level level = inv.player.level();
        // Önce contraption üzerinde aranır, bulunamazsa yüklü dünyadaki blok entity'ye bakılır.
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
        if (!(be instanceof VccMk2BlockEntity) && level.isLoaded(pos)) {
            be = level.getBlockEntity(pos);
        }
        return be instanceof VccMk2BlockEntity vcc ? vcc : null;
    }

    @Nullable public VccMk2BlockEntity blockEntity() { return blockEntity; }
    public BlockPos pos() { return pos; }

    /** İstemcide slotlar yalnız bind aktifken görünür; sunucuda her zaman aktif. */
    public void setBindActive(boolean active) { this.clientBindActive = active; }
    /**
     * Also true when there is no entity or no level; clientBindActive starts false, so client
     * slots begin hidden.
     */
    public boolean isBindActive() {
        return blockEntity == null || blockEntity.getLevel() == null || !blockEntity.getLevel().isClientSide() || clientBindActive;
    }

    /**
     * Read live from the entity, so slot visibility and placement follow redstone-row changes
     * without rebuilding the menu.
     */
    private boolean rowIsRedstone(int row) { return blockEntity != null && blockEntity.isRedstoneEngine(row); }

    /** Shift-klik: menü slotlarından oyuncu envanterine; oyuncudan propeller kartları part
     *  slotlarına, governor kartları governor slotlarına. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack orig = slot.getItem();
        ItemStack copy = orig.copy();
        // Menu slots empty into the player range searched from the end, so the hotbar fills first;
        // player stacks go to part slots 0..7 if propeller cards or governor slots 8..15 if
        // governor cards, never to frequency slots, and any other item returns EMPTY unmoved.
        if (index < PLAYER_SLOT_START) {
            if (!moveItemStackTo(orig, PLAYER_SLOT_START, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!(orig.getItem() instanceof PropellerCardItem
                    ? moveItemStackTo(orig, 0, ROWS, false)
                    : (orig.getItem() instanceof GovernorCardItem
                            ? moveItemStackTo(orig, GOV_SLOT_START, FREQ_SLOT_START, false) : false))) return ItemStack.EMPTY;
        if (orig.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        // An unchanged count means nothing moved, and EMPTY ends the shift-click; otherwise the
        // pre-move copy is returned.
        if (orig.getCount() == copy.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, orig);
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // Keeps the menu open within 8 blocks of the block centre, as 64 is 8 squared.
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    private class PartCardSlot extends SlotItemHandler {
        PartCardSlot(net.neoforged.neoforge.items.ItemStackHandler h, int id, int x, int y) { super(h, id, x, y); }
        /**
         * A limit of 1 makes shift-click spread cards one per row.
         */
        @Override public int getMaxStackSize() { return 1; }
        @Override public boolean mayPlace(ItemStack stack) {
            return stack.getItem() instanceof PropellerCardItem;
        }
        @Override public boolean isActive() { return isBindActive(); }
    }

    private class GovernorSlot extends SlotItemHandler {
        private final int row;
        GovernorSlot(net.neoforged.neoforge.items.ItemStackHandler h, int id, int row, int x, int y) {
            super(h, id, x, y); this.row = row;
        }
        @Override public int getMaxStackSize() { return 1; }
        @Override public boolean mayPlace(ItemStack stack) {
            // Redstone satırlarında governor kartı kabul edilmez.
            return !rowIsRedstone(row) && stack.getItem() instanceof GovernorCardItem;
        }
        /**
         * Hidden on redstone rows so the frequency slot at the same position is the one drawn and
         * clicked.
         */
        @Override public boolean isActive() { return isBindActive() && !rowIsRedstone(row); }
    }

    private class FreqSlot extends SlotItemHandler {
        private final int row;
        FreqSlot(net.neoforged.neoforge.items.ItemStackHandler h, int id, int row, int x, int y) {
            super(h, id, x, y); this.row = row;
        }
        @Override public int getMaxStackSize() { return 1; }
        // Frequency slotları yalnız redstone satırlarında kullanılabilir.
        @Override public boolean mayPlace(ItemStack stack) { return rowIsRedstone(row); }
        @Override public boolean isActive() { return isBindActive() && rowIsRedstone(row); }
    }

    /** Oyuncu envanteri slotu; bind aktif değilken gizli. */
    private class DockSlot extends Slot {
        DockSlot(Inventory inv, int id, int x, int y) { super(inv, id, x, y); }
        /**
         * Uses the same bind gate, so the player inventory hides and shows together with the card
         * slots.
         */
        @Override public boolean isActive() { return isBindActive(); }
    }
}
