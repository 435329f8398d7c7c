package com.alsator.pathfinder.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The Pathfinder Computer: mirrors a linked scanner's summary and publishes no route without a target. */
class PathfinderComputerTest {

    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    @Test
    void mirrorsItsScannerAndHoldsWithoutATarget() {
        ServerLevel level = report.level;
        BlockPos scannerPos = level.getSharedSpawnPos().east(6);
        BlockPos computerPos = scannerPos.south(2);
        level.setBlock(scannerPos, ModBlocks.PATH_SCANNER.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(computerPos, ModBlocks.PATHFINDER_COMPUTER.get().defaultBlockState(), Block.UPDATE_ALL);
        PathScannerBE scanner = (PathScannerBE) level.getBlockEntity(scannerPos);
        PathfinderComputerBE computer = (PathfinderComputerBE) level.getBlockEntity(computerPos);
        for (int tick = 0; tick < 200 && (scanner.currentRegion() == null || scanner.queueDepth() > 0); tick++) {
            scanner.feConsumer().receiveEnergy(100_000, false);
            computer.feConsumer().receiveEnergy(100_000, false);
            report.server.tickServer(() -> true);
        }
        computer.ingestScannerSummary(scanner, scannerPos);
        assertTrue(computer.hasLinkedScanner(), computer.debugLine());
        assertEquals(scanner.scannerId(), computer.linkedScannerId());
        assertEquals(scanner.loadedChunkCount(), computer.linkedLoadedChunks());
        for (int tick = 0; tick < 20; tick++) {
            computer.feConsumer().receiveEnergy(100_000, false);
            report.server.tickServer(() -> true);
        }
        assertNull(computer.activeGuidance(), computer.debugLine());
        computer.clearLinkedScanner();
        assertFalse(computer.hasLinkedScanner());
    }
}
