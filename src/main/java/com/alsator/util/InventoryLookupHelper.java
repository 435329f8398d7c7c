/*
 * Finds an IItemHandler for a block position. It tries the NeoForge item-handler block capability
 * for the given side first, then the side-less capability. If both fail it falls back to a chest's
 * container wrapped as a handler, so callers always deal with one interface.
 */
package com.alsator.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import org.jetbrains.annotations.Nullable;

public final class InventoryLookupHelper {
    private InventoryLookupHelper() {
    }

    @Nullable
    public static IItemHandler resolveItemHandler(Level level, BlockPos pos, @Nullable BlockEntity be, @Nullable Direction side) {
        // A missing level or position returns null rather than throwing, so callers can pass
        // unresolved values straight in.
        if (level == null || pos == null) {
            return null;
        }
        if (be == null) {
            be = level.getBlockEntity(pos);
        }
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
        // Blocks may expose no handler on a given side. Retrying with a null side picks up their
        // side-less handler before the chest fallback.
        if (handler == null && side != null) {
            handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        }
        if (handler != null) {
            return handler;
        }

        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock chestBlock) {
            // For a chest that is part of a double chest, ChestBlock.getContainer returns the
            // combined container. The wrapped handler then covers both halves.
            Container container = ChestBlock.getContainer(chestBlock, state, level, pos, true);
            if (container != null) {
                return new InvWrapper(container);
            }
        }
        return null;
    }
}
