package com.alsator.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/** The Overflow Gate: its item capability, registered by CreateStats, takes one stack from above only. */
class OverflowGateTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void topFaceTakesOneStackAtATime() {
        BlockPos pos = new BlockPos(50, 70, 50);
        level.setBlockAndUpdate(pos, ModBlocks.OVERFLOW_GATE.get().defaultBlockState());
        assertNull(level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.NORTH));
        IItemHandler top = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        assertNotNull(top);
        // Simulation leaves the buffer empty.
        assertEquals(16, top.insertItem(0, new ItemStack(Items.STONE, 80), true).getCount());
        assertTrue(top.getStackInSlot(0).isEmpty());
        assertEquals(16, top.insertItem(0, new ItemStack(Items.STONE, 80), false).getCount());
        assertEquals(64, top.getStackInSlot(0).getCount());
        // Full: the next stack comes back whole.
        assertEquals(5, top.insertItem(0, new ItemStack(Items.GRAVEL, 5), false).getCount());
        assertTrue(top.getStackInSlot(0).is(Items.STONE));
    }
}
