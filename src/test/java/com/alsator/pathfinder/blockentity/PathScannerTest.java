package com.alsator.pathfinder.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The Path Scanner block: placed in the level and powered, it scans the chunks ahead and caches them. */
class PathScannerTest {

    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    @Test
    void aPoweredScannerBuildsItsRegionAndCachesChunks() {
        ServerLevel level = report.level;
        BlockPos pos = level.getSharedSpawnPos().east(6);
        level.setBlock(pos, ModBlocks.PATH_SCANNER.get().defaultBlockState(), Block.UPDATE_ALL);
        PathScannerBE scanner = (PathScannerBE) level.getBlockEntity(pos);
        assertNotNull(scanner);
        for (int tick = 0; tick < 200 && (scanner.currentRegion() == null || scanner.queueDepth() > 0); tick++) {
            scanner.feConsumer().receiveEnergy(100_000, false);
            report.server.tickServer(() -> true);
        }
        assertNotNull(scanner.currentRegion(), scanner.debugLine());
        assertTrue(scanner.expectedChunkCount() > 0, scanner.debugLine());
        assertEquals(0, scanner.queueDepth(), scanner.debugLine());
        assertTrue(!scanner.recentCacheEntries(4).isEmpty(), scanner.debugLine());
    }
}
