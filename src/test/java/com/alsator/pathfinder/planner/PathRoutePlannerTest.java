package com.alsator.pathfinder.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alsator.pathfinder.blockentity.PathScannerBE;
import com.alsator.pathfinder.model.PlannerJobStage;
import com.alsator.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The local route planner over a scanner's cached silhouette. */
class PathRoutePlannerTest {

    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    @Test
    void plansOnlyOnceScannedAndTargetedThenReachesTheTarget() {
        ServerLevel level = report.level;
        BlockPos pos = level.getSharedSpawnPos().east(6);
        for (int x = -48; x <= 48; x++) {
            for (int z = -48; z <= 48; z++) {
                level.setBlock(pos.offset(x, -1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        level.setBlock(pos, ModBlocks.PATH_SCANNER.get().defaultBlockState(), Block.UPDATE_ALL);
        PathScannerBE scanner = (PathScannerBE) level.getBlockEntity(pos);
        assertEquals(PlannerJobStage.WAITING_FOR_SCAN, PathRoutePlanner.planLocalCorridor(scanner, pos, 8f).stage());
        for (int tick = 0; tick < 200 && (scanner.currentRegion() == null || scanner.queueDepth() > 0); tick++) {
            scanner.feConsumer().receiveEnergy(100_000, false);
            report.server.tickServer(() -> true);
        }
        assertEquals(PlannerJobStage.HOLD, PathRoutePlanner.planLocalCorridor(scanner, pos, 8f).stage());
        Vec3 target = Vec3.atCenterOf(pos).add(0, 0, -20);
        PathRoutePlanner.PlannedRoute route = PathRoutePlanner.planLocalCorridor(scanner, pos, 8f, target);
        assertEquals(PlannerJobStage.READY, route.stage(), route.status());
        assertFalse(route.guidance().waypoints().isEmpty(), route.status());
        assertEquals(target, route.guidance().waypoints().getLast(), "arrives at the target itself");
        assertEquals(route.guidance().waypoints().size(), route.guidance().targetSpeeds().size());
    }
}
