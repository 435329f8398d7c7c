/*
 * GameTests for the VCC Mk4 consoles' guard and removal paths. A tick forced to throw through
 * ConsoleFault must remove the console and drop its item, and a healthy console must stay and be
 * reported as ticking through the guard. The world-wide disarm flag must remove a freshly placed
 * Aerial. The vcc4 destroy command, sent from the server's own command source, must remove two
 * consoles at once. Ground and Aerial cases share one helper each, so both blocks are held to the
 * same checks.
 */
package com.alsator.gametest;

import com.alsator.CreateStats;
import com.alsator.registry.ModBlocks;
import com.alsator.vccmk4.ConsoleFault;
import com.alsator.vccmk4.Mk4DisarmData;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The VCC Mk4 consoles' ticks run through {@code ConsoleFault}, so that a failing console leaves
 * and drops itself rather than taking the server down. Also covers the disarm flag and the
 * {@code /vcc4 destroy} command.
 */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class ConsoleGuardGameTest {

    private static final BlockPos AT = new BlockPos(6, 2, 6);
    /**
     * Eight blocks from AT along x, far enough that the 3-block item searches around the two
     * consoles do not overlap.
     */
    private static final BlockPos AT2 = new BlockPos(14, 2, 6);

    private ConsoleGuardGameTest() {}

    @GameTest(template = "fe_bench", batch = "vcc4_guard", timeoutTicks = 100)
    public static void aFailingAerialLeavesAndDropsItsItem(GameTestHelper helper) {
        failingConsoleLeaves(helper, ModBlocks.VCC_MK4_AERIAL.get());
    }

    @GameTest(template = "fe_bench", batch = "vcc4_guard", timeoutTicks = 100)
    public static void aFailingGroundConsoleLeavesAndDropsItsItem(GameTestHelper helper) {
        failingConsoleLeaves(helper, ModBlocks.VCC_MK4.get());
    }

    @GameTest(template = "fe_bench", batch = "vcc4_guard", timeoutTicks = 100)
    public static void aHealthyAerialStaysAndIsTickedThroughTheGuard(GameTestHelper helper) {
        healthyConsoleStays(helper, ModBlocks.VCC_MK4_AERIAL.get());
    }

    @GameTest(template = "fe_bench", batch = "vcc4_guard", timeoutTicks = 100)
    public static void aHealthyGroundConsoleStaysAndIsTickedThroughTheGuard(GameTestHelper helper) {
        healthyConsoleStays(helper, ModBlocks.VCC_MK4.get());
    }

    /**
     * With the disarm flag raised, a newly placed Aerial must remove itself on its first tick and
     * drop its item.
     */
    @GameTest(template = "fe_bench", batch = "vcc4_disarm", timeoutTicks = 100)
    public static void disarmRemovesAnAerialOnItsFirstTick(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // The flag is raised before the block is placed, so the Aerial's very first tick already
        // sees it.
        Mk4DisarmData.get(server).setDisarmed(true);
        helper.setBlock(AT, ModBlocks.VCC_MK4_AERIAL.get().defaultBlockState());

        // A few ticks later it must already be gone.
        helper.runAfterDelay(4, () -> {
            // Lowered first, before any assertion can throw, so the server-wide flag does not stay
            // raised into later tests.
            Mk4DisarmData.get(server).setDisarmed(false);
            helper.assertBlockNotPresent(ModBlocks.VCC_MK4_AERIAL.get(), AT);
            helper.assertItemEntityPresent(ModBlocks.VCC_MK4_AERIAL.get().asItem(), AT, 3.0);
            CreateStats.LOGGER.info("[VCC4-GT] disarm: the Aerial left on its first tick and dropped its item");
            helper.succeed();
        });
    }

    /**
     * {@code /vcc4 destroy} run from the server removes both an Aerial and a ground console, and
     * both drop their items.
     */
    @GameTest(template = "fe_bench", batch = "vcc4_command", timeoutTicks = 100)
    public static void destroyFromTheServerConsoleRemovesEveryLoadedConsole(GameTestHelper helper) {
        helper.setBlock(AT, ModBlocks.VCC_MK4_AERIAL.get().defaultBlockState());
        helper.setBlock(AT2, ModBlocks.VCC_MK4.get().defaultBlockState());
        MinecraftServer server = helper.getLevel().getServer();

        // Waits three ticks so both consoles have had ticks of their own before the command runs.
        helper.runAfterDelay(3, () -> {
            // Runs as the server's own command source, with no player involved.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "vcc4 destroy");
            // A second delay, counted from the command, gives the removals and drops time to land
            // before the checks.
            helper.runAfterDelay(3, () -> {
                helper.assertBlockNotPresent(ModBlocks.VCC_MK4_AERIAL.get(), AT);
                helper.assertBlockNotPresent(ModBlocks.VCC_MK4.get(), AT2);
                helper.assertItemEntityPresent(ModBlocks.VCC_MK4_AERIAL.get().asItem(), AT, 3.0);
                helper.assertItemEntityPresent(ModBlocks.VCC_MK4.get().asItem(), AT2, 3.0);
                CreateStats.LOGGER.info("[VCC4-GT] /vcc4 destroy: both consoles left and dropped their items");
                helper.succeed();
            });
        });
    }

    /**
     * Drives ConsoleFault.tick by hand with a body that always throws, so the failure path runs at
     * once instead of waiting on the console's real tick. After three ticks it checks that the
     * block is gone, that its item lies within 3 blocks, and that the guard no longer reports it
     * as ticking.
     */
    private static void failingConsoleLeaves(GameTestHelper helper, net.minecraft.world.level.block.Block block) {
        helper.setBlock(AT, block.defaultBlockState());
        BlockEntity be = helper.getBlockEntity(AT);
        // Fails the test before the guard is called if placement gave no block entity, since
        // ConsoleFault.tick is handed be.
        helper.assertTrue(be != null, "no block entity for " + block);

        ConsoleFault.tick(be, () -> {
            throw new IllegalStateException("GameTest: a console tick that throws");
        });

        helper.runAfterDelay(3, () -> {
            helper.assertBlockNotPresent(block, AT);
            helper.assertItemEntityPresent(block.asItem(), AT, 3.0);
            helper.assertTrue(!ConsoleFault.isTicking(be), "a console that left is still ticked");
            CreateStats.LOGGER.info("[VCC4-GT] {}: the failing console left, dropped its item, and the server ran on", block);
            helper.succeed();
        });
    }

    /**
     * Places the console normally and, after forty ticks of its own ticking, requires it to still
     * stand and ConsoleFault to report it as ticking.
     */
    private static void healthyConsoleStays(GameTestHelper helper, net.minecraft.world.level.block.Block block) {
        helper.setBlock(AT, block.defaultBlockState());
        BlockEntity be = helper.getBlockEntity(AT);
        helper.runAfterDelay(40, () -> {
            helper.assertBlockPresent(block, AT);
            helper.assertTrue(ConsoleFault.isTicking(be), "the console's ticks do not run through ConsoleFault");
            CreateStats.LOGGER.info("[VCC4-GT] {}: healthy for 40 ticks, ticked through the guard", block);
            helper.succeed();
        });
    }
}
