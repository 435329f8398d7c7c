/*
 * Container menu with no item slots that turns numbered button clicks into path scanner actions.
 * For each settings button, the menu reads the scanner's current PathScanSettings, builds a new
 * settings object with one field stepped or toggled, and passes it to setSettings; it then calls
 * markDirtyAndSync. The buffer constructor reads a block position and resolves the scanner on a
 * contraption first, otherwise in the loaded world. It throws if no scanner is found. Interaction
 * range is checked both for validity and before every click.
 */
package com.alsator.pathfinder.menu;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.pathfinder.blockentity.PathScannerBE;
import com.alsator.pathfinder.model.RiskPreset;
import com.alsator.pathfinder.model.UnknownPolicy;
import com.alsator.pathfinder.settings.PathScanSettings;
import com.alsator.registry.ModMenuTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PathScannerMenu extends AbstractContainerMenu {
    /**
     * Button ids accepted by clickMenuButton: 1 requests a rescan, and 10 to 20 each step or
     * toggle one setting. Any other id, including the gap from 2 to 9, returns false.
     */
    public static final int BUTTON_SCAN_NOW = 1;
    public static final int BUTTON_FORWARD_MINUS = 10;
    public static final int BUTTON_FORWARD_PLUS = 11;
    public static final int BUTTON_SIDE_MINUS = 12;
    public static final int BUTTON_SIDE_PLUS = 13;
    public static final int BUTTON_STRIDE_TOGGLE = 14;
    public static final int BUTTON_BUDGET_MINUS = 15;
    public static final int BUTTON_BUDGET_PLUS = 16;
    public static final int BUTTON_UNKNOWN_TOGGLE = 17;
    public static final int BUTTON_TWO_BLOCK_TOGGLE = 18;
    public static final int BUTTON_VERTICAL_MINUS = 19;
    public static final int BUTTON_VERTICAL_PLUS = 20;

    private final PathScannerBE scanner;

    /**
     * The buffer must start with the block position. If the lookup finds nothing, the delegated
     * constructor throws.
     */
    public PathScannerMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        this(containerId, playerInventory, lookupBE(playerInventory, buf.readBlockPos()));
    }

    public PathScannerMenu(int containerId, Inventory playerInventory, @Nullable PathScannerBE scanner) {
        super(ModMenuTypes.PATH_SCANNER.get(), containerId);
        // Failing here means scanner is non-null in every other method of the menu.
        if (scanner == null) {
            throw new IllegalStateException("PathScannerMenu opened without a backing block entity");
        }
        this.scanner = scanner;
    }

    public PathScannerBE getScanner() {
        return scanner;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open only while the player remains within the scanner's interaction
        // range.
        return scanner.isPlayerInInteractionRange(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so shift-clicking never moves an item.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // An out-of-range click is rejected before any setting changes or any sync happens.
        if (!scanner.isPlayerInInteractionRange(player)) {
            return false;
        }

        // Each case derives its new settings from this snapshot, so one click changes exactly one
        // field relative to it.
        PathScanSettings current = scanner.settings();
        switch (id) {
            case BUTTON_SCAN_NOW -> scanner.requestManualRescan();
            // Forward and side extents move by one per click, and this method applies no bounds;
            // for example, forwardChunks of 0 minus one passes -1 to setSettings.
            case BUTTON_FORWARD_MINUS -> scanner.setSettings(copy(current, current.forwardChunks() - 1, current.sideChunks(), current.chunkStride(), current.chunksPerTick(), current.verticalWindow(), current.allowTwoBlockPaths(), current.unknownPolicy()));
            case BUTTON_FORWARD_PLUS -> scanner.setSettings(copy(current, current.forwardChunks() + 1, current.sideChunks(), current.chunkStride(), current.chunksPerTick(), current.verticalWindow(), current.allowTwoBlockPaths(), current.unknownPolicy()));
            case BUTTON_SIDE_MINUS -> scanner.setSettings(copy(current, current.forwardChunks(), current.sideChunks() - 1, current.chunkStride(), current.chunksPerTick(), current.verticalWindow(), current.allowTwoBlockPaths(), current.unknownPolicy()));
            case BUTTON_SIDE_PLUS -> scanner.setSettings(copy(current, current.forwardChunks(), current.sideChunks() + 1, current.chunkStride(), current.chunksPerTick(), current.verticalWindow(), current.allowTwoBlockPaths(), current.unknownPolicy()));
            // Toggles stride: 1 becomes 2, and any other value, such as 2 or 3, becomes 1.
            case BUTTON_STRIDE_TOGGLE -> scanner.setSettings(copy(current, current.forwardChunks(), current.sideChunks(), current.chunkStride() == 1 ? 2 : 1, current.chunksPerTick(), current.verticalWindow(), current.allowTwoBlockPaths(), current.unknownPolicy()));
            // The chunks-per-tick budget moves by one per click, with no bounds applied in this
            // method.
            case BUTTON_BUDGET_MINUS -> scanner.setSettings(copy(current, current.forwardChunks(), current.sideChunks(), current.chunkStride(), current.chunksPerTick() - 1, current.verticalWindow(), current.allowTwoBlockPaths(), current.unknownPolicy()));
            case BUTTON_BUDGET_PLUS -> scanner.setSettings(copy(current, current.forwardChunks(), current.sideChunks(), current.chunkStride(), current.chunksPerTick() + 1, current.verticalWindow(), current.allowTwoBlockPaths(), current.unknownPolicy()));
            // BLOCK becomes WANDERING; any other policy, WANDERING included, becomes BLOCK.
            case BUTTON_UNKNOWN_TOGGLE -> scanner.setSettings(copy(current, current.forwardChunks(), current.sideChunks(), current.chunkStride(), current.chunksPerTick(), current.verticalWindow(), current.allowTwoBlockPaths(), current.unknownPolicy() == UnknownPolicy.BLOCK ? UnknownPolicy.WANDERING : UnknownPolicy.BLOCK));
            case BUTTON_TWO_BLOCK_TOGGLE -> scanner.setSettings(copy(current, current.forwardChunks(), current.sideChunks(), current.chunkStride(), current.chunksPerTick(), current.verticalWindow(), !current.allowTwoBlockPaths(), current.unknownPolicy()));
            // The vertical window moves in steps of 16; for example, 64 becomes 48 on minus or 80
            // on plus.
            case BUTTON_VERTICAL_MINUS -> scanner.setSettings(copy(current, current.forwardChunks(), current.sideChunks(), current.chunkStride(), current.chunksPerTick(), current.verticalWindow() - 16, current.allowTwoBlockPaths(), current.unknownPolicy()));
            case BUTTON_VERTICAL_PLUS -> scanner.setSettings(copy(current, current.forwardChunks(), current.sideChunks(), current.chunkStride(), current.chunksPerTick(), current.verticalWindow() + 16, current.allowTwoBlockPaths(), current.unknownPolicy()));
            default -> {
                // Unknown ids return here, before markDirtyAndSync, so nothing is marked or
                // synced.
                return false;
            }
        }

        // Runs after every handled case, scan-now included.
        scanner.markDirtyAndSync();
        return true;
    }

    /**
     * Rebuilds settings from the given fields. The risk preset is carried over, with null replaced
     * by BALANCED, and cacheTtlTicks is copied unchanged, since no button edits either.
     */
    private static PathScanSettings copy(PathScanSettings current, int forwardChunks, int sideChunks, int chunkStride, int chunksPerTick, int verticalWindow, boolean allowTwoBlockPaths, UnknownPolicy unknownPolicy) {
        RiskPreset risk = current.riskPreset() != null ? current.riskPreset() : RiskPreset.BALANCED;
        return new PathScanSettings(forwardChunks, sideChunks, chunkStride, chunksPerTick, verticalWindow, allowTwoBlockPaths, unknownPolicy, risk, current.cacheTtlTicks());
    }

    // Looks on contraptions first, then falls back to the loaded world block entity.
    @Nullable
    private static PathScannerBE lookupBE(Inventory playerInventory, BlockPos pos) {
        Level level = playerInventory.player.level();
        // A contraption hit is used even when the world position is unloaded; the isLoaded check
        // guards only the world fallback.
        BlockEntity blockEntity = SableBridge.getBlockEntityOnContraption(level, pos);
        if (!(blockEntity instanceof PathScannerBE)) {
            if (!level.isLoaded(pos)) {
                return null;
            }
            blockEntity = level.getBlockEntity(pos);
        }
        // This last check also rejects a world block entity of another type, returning null.
        return blockEntity instanceof PathScannerBE scannerBE ? scannerBE : null;
    }
}
