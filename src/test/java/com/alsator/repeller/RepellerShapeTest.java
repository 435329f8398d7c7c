package com.alsator.repeller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.blockentity.MobRepellerBE;
import com.alsator.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Loader;

/** The Mob Repeller's volume: a sphere or an endless column, the chunks it reaches for the spawn index, and the mobs it keeps out. */
class RepellerShapeTest {

    private static Loader.Report report;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
    }

    @Test
    void sphereAndColumnContainAndIndexTheirChunks() {
        assertTrue(RepellerShape.SPHERE.contains(0, 64, 0, 8, 3, 70, 4));
        assertFalse(RepellerShape.SPHERE.contains(0, 64, 0, 8, 0, 100, 0));
        assertTrue(RepellerShape.COLUMN.contains(0, 64, 0, 8, 0, 300, 0));
        assertFalse(RepellerShape.COLUMN.contains(0, 64, 0, 0, 0, 64, 0), "zero radius holds nothing");
        assertEquals(RepellerShape.SPHERE, RepellerShape.byOrdinal(9));
        assertTrue(RepellerShape.discTouchesChunk(15.5, 8, 1, 1, 0));
        assertFalse(RepellerShape.discTouchesChunk(8, 8, 4, 1, 0));
        long[] touched = RepellerShape.chunksTouched(16, 16, 2);
        assertEquals(4, touched.length, "a disc on a chunk corner reaches all four");
        assertEquals(RepellerShape.chunkKey(-1, 0), RepellerShape.chunkKeyAt(-0.5, 3));
    }

    @Test
    void aZombieAddedInAPoweredFieldGetsItsLeaveGoalAndIsDrivenOut() {
        BlockPos pos = new BlockPos(0, 70, 300);
        MobRepellerBE repeller = poweredRepeller(pos);
        Mob zombie = zombieAt(pos.east(3));
        assertTrue(zombie.goalSelector.getAvailableGoals().stream().anyMatch(g -> g.getGoal() instanceof LeaveVolumeGoal));
        // The stand-in finds no path, so the goal pushes it once it stalls: it goes out east, as it stood.
        run(repeller, 150);
        assertTrue(zombie.getX() > pos.getX() + 6, zombie.toString());
    }

    @Test
    void aZombieInAPoweredFieldCannotTakeATarget() {
        BlockPos pos = new BlockPos(0, 70, 400);
        poweredRepeller(pos);
        Mob zombie = zombieAt(pos.east(2));
        zombie.setTarget(EntityType.VILLAGER.create(zombie.level()));
        assertNull(zombie.getTarget());
    }

    /** A repeller tuned to zombies at radius 16, fed until its field is up. */
    private static MobRepellerBE poweredRepeller(BlockPos pos) {
        report.level.setBlockAndUpdate(pos, ModBlocks.MOB_REPELLER.get().defaultBlockState());
        MobRepellerBE repeller = (MobRepellerBE) report.level.getBlockEntity(pos);
        assertTrue(repeller.retuneFromPanel("minecraft:zombie", 16));
        run(repeller, 40);
        assertEquals(MobRepellerBE.State.RUNNING, repeller.state());
        return repeller;
    }

    private static Mob zombieAt(BlockPos pos) {
        Mob zombie = EntityType.ZOMBIE.create(report.level);
        zombie.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        report.level.addFreshEntity(zombie);
        return zombie;
    }

    private static void run(MobRepellerBE repeller, int ticks) {
        for (int t = 0; t < ticks; t++) {
            repeller.energyHandle().receiveEnergy(1000, false);
            report.server.tickServer(() -> true);
        }
    }
}
