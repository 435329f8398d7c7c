package com.alsator.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

/** The block tick guard: a tick that throws removes its block on the next server tick and drops it. */
class BlockFaultTest {

    private static ServerLevel level;
    private static MinecraftServer server;

    @BeforeAll
    static void startServer() {
        var report = standin.Loader.start(false);
        level = report.level;
        server = report.server;
    }

    @Test
    void aThrowingTickRemovesTheBlockOnceAndDropsIt() {
        BlockPos pos = new BlockPos(10, 70, 10);
        level.setBlockAndUpdate(pos, ModBlocks.EINK_PANEL.get().defaultBlockState());
        BlockEntity be = level.getBlockEntity(pos);
        AtomicInteger runs = new AtomicInteger();
        BlockFault.tick("test part", be, () -> runs.incrementAndGet());
        assertTrue(BlockFault.isTicking(be));
        BlockFault.tick("test part", be, () -> { throw new IllegalStateException("boom"); });
        // Condemned: later steps are skipped and it no longer counts as ticking, but it is still in place.
        BlockFault.tick("test part", be, () -> runs.incrementAndGet());
        assertEquals(1, runs.get());
        assertFalse(BlockFault.isTicking(be));
        assertSame(be, level.getBlockEntity(pos));
        server.tickServer(() -> true);
        assertTrue(level.getBlockState(pos).isAir());
        assertNull(level.getBlockEntity(pos));
        assertEquals(1, level.getAllEntities().stream().filter(e -> e instanceof ItemEntity item
                && item.getItem().is(ModBlocks.EINK_PANEL.get().asItem())).count());
    }
}
