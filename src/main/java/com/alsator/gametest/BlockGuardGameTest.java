/*
 * GameTests showing that a tick which throws inside BlockFault removes the block and drops it as
 * an item, and that a healthy PDU or Spark Crown placed normally stays and is reported as ticking
 * through the guard. Every test places its block at one position inside the shared bench template.
 * Each one checks after a delay, so the removal and the item drop have time to land before the
 * assertions run.
 */
package com.alsator.gametest;

import com.alsator.CreateStats;
import com.alsator.guard.BlockFault;
import com.alsator.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * When a block's ticking logic throws, the block must leave the world and drop itself rather than
 * take the server down with it. {@code BlockFault} wraps the tick; this proves the wrap holds for a
 * real registered block and that a healthy one is left untouched.
 */
@GameTestHolder("create_stats")
@PrefixGameTestTemplate(false)
public final class BlockGuardGameTest {

    /**
     * One position serves every test here, and each test runs in a batch of its own.
     */
    private static final BlockPos AT = new BlockPos(6, 2, 6);

    private BlockGuardGameTest() {}

    /**
     * A PDU whose tick throws is removed from the world and drops its item.
     */
    @GameTest(template = "fe_bench", batch = "block_guard", timeoutTicks = 100)
    public static void aFailingPduLeavesAndDropsItsItem(GameTestHelper helper) {
        Block pdu = ModBlocks.POWER_DISTRIBUTION_UNIT.get();
        helper.setBlock(AT, pdu.defaultBlockState());
        BlockEntity be = helper.getBlockEntity(AT);
        helper.assertTrue(be != null, "no block entity for the PDU");

        // Calls the guard directly with a body that always throws, instead of waiting for the
        // block's own tick, so the failure path runs at once.
        BlockFault.tick("Power Distribution Unit", be, () -> {
            throw new IllegalStateException("GameTest: a PDU tick that throws");
        });

        // Three ticks leaves room for the removal and the item drop to land; the dropped item is
        // searched for within 3 blocks of AT.
        helper.runAfterDelay(3, () -> {
            helper.assertBlockNotPresent(pdu, AT);
            helper.assertItemEntityPresent(pdu.asItem(), AT, 3.0);
            // A block that left the world must not keep ticking.
            helper.assertTrue(!BlockFault.isTicking(be), "a PDU that left is still ticked");
            CreateStats.LOGGER.info("[GUARD-GT] the failing PDU left, dropped its item, and the server ran on");
            helper.succeed();
        });
    }

    /**
     * Healthy blocks must stay in place and keep being ticked through the guard.
     */
    @GameTest(template = "fe_bench", batch = "block_guard_pdu", timeoutTicks = 100)
    public static void aHealthyPduStaysAndIsTickedThroughTheGuard(GameTestHelper helper) {
        healthyStays(helper, ModBlocks.POWER_DISTRIBUTION_UNIT.get(), "PDU");
    }

    @GameTest(template = "fe_bench", batch = "block_guard_crown", timeoutTicks = 100)
    public static void aHealthySparkCrownStaysAndIsTickedThroughTheGuard(GameTestHelper helper) {
        healthyStays(helper, ModBlocks.SPARK_CROWN.get(), "Spark Crown");
    }

    private static void healthyStays(GameTestHelper helper, Block block, String name) {
        helper.setBlock(AT, block.defaultBlockState());
        BlockEntity be = helper.getBlockEntity(AT);
        // Forty ticks means isTicking is checked only after the block has had many ticks of its
        // own.
        helper.runAfterDelay(40, () -> {
            helper.assertBlockPresent(block, AT);
            helper.assertTrue(BlockFault.isTicking(be), "the " + name + "'s ticks do not run through BlockFault");
            CreateStats.LOGGER.info("[GUARD-GT] {}: healthy for 40 ticks, ticked through the guard", name);
            helper.succeed();
        });
    }
}
