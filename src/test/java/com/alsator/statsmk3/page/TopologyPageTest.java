package com.alsator.statsmk3.page;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.netscan.NetscanDisplaySource;
import com.alsator.netscan.blockentity.NetscanInlineBE;
import com.alsator.registry.ModBlocks;
import com.alsator.statsmk3.view.Mk3StudioScreen;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Loader;

/**
 * A Topology Scanner linked to a Mk III wall by a Display Link gives the wall's studio a
 * Topology page, which reads the scanner's survey (synced to the client with the block) and shows what it found.
 */
@Tag("client")
class TopologyPageTest {

    private static Loader.Report report;
    private static ServerLevel level;

    @BeforeAll
    static void startClient() {
        report = Loader.start(true);
        level = report.level;
    }

    @Test
    void theTopologyPageShowsTheSurveyOfTheLinkedScanner() throws InterruptedException {
        // A field scanner in a turning drivetrain with a dynamo on it, surveyed by its own engine.
        BlockPos scanner = new BlockPos(0, 64, 300);
        BlockPos dynamo = scanner.below();
        BlockPos wall = scanner.south(3);
        level.setBlockAndUpdate(scanner, ModBlocks.TOPOLOGY_SCANNER.get().defaultBlockState());
        level.setBlockAndUpdate(dynamo, ModBlocks.KINETIC_DYNAMO.get().defaultBlockState());
        level.setBlockAndUpdate(wall, ModBlocks.STATS_DISPLAY_MK3.get().defaultBlockState());
        ((KineticBlockEntity) level.getBlockEntity(scanner)).setSpeed(32);
        ((KineticBlockEntity) level.getBlockEntity(dynamo)).setSpeed(32);
        NetscanInlineBE host = (NetscanInlineBE) level.getBlockEntity(scanner);
        for (int i = 0; i < 10 && host.scanEngine().graph().isEmpty(); i++) report.server.tickServer(() -> true);
        assertFalse(host.scanEngine().graph().isEmpty(), "the scanner surveyed nothing");

        // A Display Link on the scanner reads its topology source into the wall; the viewer opens the wall and
        // presses 9, the first add-on page, until its focused map has settled.
        StudioHarness.link(level, scanner, NetscanDisplaySource.class, wall);
        List<String> texts = StudioHarness.show(StudioHarness.open(level, wall, scanner), GLFW.GLFW_KEY_9);
        // The header counts the survey, and the focused map lays it out (scanner and dynamo, one link).
        assertTrue(texts.contains("2 elements  \u00b7  1 machines  \u00b7  field grade  \u00b7  3m N"), texts.toString());
        assertTrue(texts.contains("2 steps deep  \u00b7  2 elements  \u00b7  1 links"), texts.toString());
    }

    @Test
    void breakingOneOfThreeLinkedScannersWhileTheRosterIsShownKeepsThePageDrawing() throws InterruptedException {
        // One turning scanner with a survey, which ranks first, and two at rest with no reading.
        BlockPos turning = new BlockPos(20, 64, 320);
        BlockPos resting = turning.east(4);
        BlockPos broken = turning.east(8);
        BlockPos wall = resting.south(3);
        for (BlockPos scanner : List.of(turning, resting, broken)) {
            level.setBlockAndUpdate(scanner, ModBlocks.TOPOLOGY_SCANNER.get().defaultBlockState());
        }
        level.setBlockAndUpdate(turning.below(), ModBlocks.KINETIC_DYNAMO.get().defaultBlockState());
        level.setBlockAndUpdate(wall, ModBlocks.STATS_DISPLAY_MK3.get().defaultBlockState());
        ((KineticBlockEntity) level.getBlockEntity(turning)).setSpeed(32);
        ((KineticBlockEntity) level.getBlockEntity(turning.below())).setSpeed(32);
        NetscanInlineBE host = (NetscanInlineBE) level.getBlockEntity(turning);
        for (int i = 0; i < 10 && host.scanEngine().graph().isEmpty(); i++) report.server.tickServer(() -> true);
        for (BlockPos scanner : List.of(turning, resting, broken)) {
            StudioHarness.link(level, scanner, NetscanDisplaySource.class, wall);
        }
        Mk3StudioScreen studio = StudioHarness.open(level, wall, turning, turning.below(), resting, broken);
        StudioHarness.show(studio, GLFW.GLFW_KEY_9);

        // One resting scanner is broken on the client; the roster goes on drawing the two that are left.
        Minecraft.getInstance().level.setBlockAndUpdate(broken, Blocks.AIR.defaultBlockState());
        List<String> texts = StudioHarness.settle(studio);
        assertFalse(texts.isEmpty(), "the page stopped drawing");
    }
}
