package com.alsator.netscan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alsator.registry.ModBlocks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Loader;

/** The netscan display source, found on the scanner blocks the way Create finds it, and its status line. */
class NetscanDisplaySourceTest {

    private static ServerLevel level;

    @BeforeAll
    static void start() {
        level = Loader.start(false).level;
    }

    @Test
    void unpoweredScannersSayWhyAndOtherBlocksGetNothing() {
        assertEquals("create_stats.netscan.status.no_power", firstKey(ModBlocks.TOPOLOGY_SCANNER_PROBE.get(), new BlockPos(0, 70, 0)));
        assertEquals("create_stats.netscan.status.no_rotation", firstKey(ModBlocks.TOPOLOGY_SCANNER.get(), new BlockPos(8, 70, 0)));
        BlockPos stone = new BlockPos(16, 70, 0);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        assertSame(DisplaySource.EMPTY, new NetscanDisplaySource().provideText(above(stone), new DisplayTargetStats(4, 20, null)));
    }

    private static String firstKey(Block block, BlockPos pos) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        level.tickBlockEntities();
        DisplaySource source = DisplaySource.getAll(level, pos).stream()
                .filter(NetscanDisplaySource.class::isInstance).findFirst().orElse(null);
        assertInstanceOf(NetscanDisplaySource.class, source, "no netscan source on " + block);
        List<MutableComponent> lines = source.provideText(above(pos), new DisplayTargetStats(4, 20, null));
        assertEquals(1, lines.size());
        return ((TranslatableContents) lines.getFirst().getContents()).getKey();
    }

    /** A Display Link on top of the source block, reading the block below. */
    private static DisplayLinkContext above(BlockPos source) {
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(level);
        return new DisplayLinkContext(level, link);
    }
}
