/*
 * Container menu with no slots that turns button ids into pathfinder computer commands. It can
 * clear or refresh the linked scanner, nudge the maximum guidance speed by one either way, or
 * select a corner clearance step. Construction mirrors the scanner menu: it resolves the computer
 * by position on a contraption first, then in the loaded world, and throws if none is found. Every
 * click is range-checked first, and unlike the scanner menu, no dirty or sync call is made here
 * after a change.
 */
package com.alsator.pathfinder.menu;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.pathfinder.blockentity.PathfinderComputerBE;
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

public class PathfinderComputerMenu extends AbstractContainerMenu {
    /**
     * Ids 1 and 2 act on the scanner link, and 10 and 11 adjust speed.
     */
    public static final int BUTTON_CLEAR_LINK = 1;
    public static final int BUTTON_REFRESH_LINK = 2;
    public static final int BUTTON_SPEED_DOWN = 10;
    public static final int BUTTON_SPEED_UP = 11;
    /**
     * Ids from 30 up to 30 plus CORNER_CLEARANCE_STEPS, inclusive, map to clearance steps starting
     * at 0.
     */
    public static final int BUTTON_CORNER_CLEARANCE_BASE = 30;

    private final PathfinderComputerBE computer;

    public PathfinderComputerMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        this(containerId, playerInventory, lookupBE(playerInventory, buf.readBlockPos()));
    }

    public PathfinderComputerMenu(int containerId, Inventory playerInventory, @Nullable PathfinderComputerBE computer) {
        super(ModMenuTypes.PATHFINDER_COMPUTER.get(), containerId);
        // Throwing here keeps computer non-null for every other method.
        if (computer == null) {
            throw new IllegalStateException("PathfinderComputerMenu opened without a backing block entity");
        }
        this.computer = computer;
    }

    public PathfinderComputerBE getComputer() {
        return computer;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays valid only while the player is within the computer's interaction range.
        return computer.isPlayerInInteractionRange(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so shift-clicking never moves an item.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Out-of-range clicks change nothing.
        if (!computer.isPlayerInInteractionRange(player)) {
            return false;
        }

        // Button ids from the base upward select a corner clearance step.
        if (id >= BUTTON_CORNER_CLEARANCE_BASE && id <= BUTTON_CORNER_CLEARANCE_BASE + PathfinderComputerBE.CORNER_CLEARANCE_STEPS) {
            computer.setCornerClearanceStep(id - BUTTON_CORNER_CLEARANCE_BASE);
            return true;
        }

        switch (id) {
            case BUTTON_CLEAR_LINK -> computer.clearLinkedScanner();
            case BUTTON_REFRESH_LINK -> computer.refreshLinkedScanner();
            // Each click passes plus or minus 1 to adjustMaxGuidanceSpeed; any limits are applied
            // there.
            case BUTTON_SPEED_DOWN -> computer.adjustMaxGuidanceSpeed(-1f);
            case BUTTON_SPEED_UP -> computer.adjustMaxGuidanceSpeed(1f);
            default -> {
                // Unrecognised ids, such as 3 to 9 or 12 to 29, return false.
                return false;
            }
        }

        return true;
    }

    // Looks on contraptions first, then falls back to the loaded world block entity.
    @Nullable
    private static PathfinderComputerBE lookupBE(Inventory playerInventory, BlockPos pos) {
        Level level = playerInventory.player.level();
        // A contraption hit is used even when the world position is unloaded; the isLoaded check
        // guards only the world fallback.
        BlockEntity blockEntity = SableBridge.getBlockEntityOnContraption(level, pos);
        if (!(blockEntity instanceof PathfinderComputerBE)) {
            if (!level.isLoaded(pos)) {
                return null;
            }
            blockEntity = level.getBlockEntity(pos);
        }
        // A world block entity of another type also gives null, which the constructor turns into
        // an exception.
        return blockEntity instanceof PathfinderComputerBE computerBE ? computerBE : null;
    }
}
