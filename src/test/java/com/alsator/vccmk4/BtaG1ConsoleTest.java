package com.alsator.vccmk4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The BTA G1 console: Mk IV behaviour under its own id and block entity type, no item, and a pick-block of a VCC Mk IV. */
class BtaG1ConsoleTest {

    private static ServerLevel level;

    @BeforeAll
    static void start() {
        level = Loader.start(false).level;
    }

    @Test
    void theG1RunsAsAMk4ConsoleUnderItsOwnType() {
        BlockPos pos = new BlockPos(0, 64, 0);
        level.setBlock(pos, ModBlocks.BTA_G1.get().defaultBlockState(), Block.UPDATE_ALL);
        BtaG1BE console = assertInstanceOf(BtaG1BE.class, level.getBlockEntity(pos));
        assertSame(ModBlockEntities.BTA_G1.get(), console.getType());
        for (int i = 0; i < 10; i++) {
            level.tick(() -> true);
        }
        assertTrue(ConsoleFault.isTicking(console), "its ticks run under the fault guard and did not trip it");
        assertSame(ModBlocks.BTA_G1.get(), level.getBlockState(pos).getBlock());
        assertEquals(ModBlocks.VCC_MK4.get().asItem(),
                ModBlocks.BTA_G1.get().getCloneItemStack(level, pos, level.getBlockState(pos)).getItem());
        assertFalse(BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("create_stats", "bta_g1")),
                "the G1 has no item of its own");
    }
}
