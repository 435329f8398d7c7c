package com.alsator.battle.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alsator.battle.core.HeaderStatus;
import com.alsator.battle.core.SurveyStore;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.registry.ModBlocks;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GuardedBus;
import standin.Loader;

/** Ship survey and damage accounting on a ground record: a placed block joins the survey, and its loss is recorded. */
class ShipSurveyTest {

    private static MinecraftServer server;
    private static ServerLevel level;
    private static BattleScreenDisplayBE screen;

    @BeforeAll
    static void start() {
        Loader.Report report = Loader.start(false);
        server = report.server;
        level = report.level;
    }

    @Test
    void aPlacedBlockLostFromTheGroundRecordIsRecorded() {
        BlockPos screenAt = new BlockPos(0, 64, 0);
        level.setBlock(screenAt, ModBlocks.BATTLE_SCREEN_DISPLAY.get().defaultBlockState(), Block.UPDATE_ALL);
        screen = assertInstanceOf(BattleScreenDisplayBE.class, level.getBlockEntity(screenAt));
        tick(5);
        ShipRecord record = screen.record();
        assertNotNull(record);
        SurveyStore store = record.store();

        BlockPos refit = screenAt.east(2), hull = screenAt.west(2);
        // Iron, not stone: a ground record leaves natural blocks (create_stats:battle/natural) out.
        BlockState plate = Blocks.IRON_BLOCK.defaultBlockState();
        for (BlockPos pos : List.of(refit, hull)) {
            level.setBlock(pos, plate, Block.UPDATE_ALL);
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, plate, Blocks.AIR.defaultBlockState(), null));
        }
        tick(60);
        int surveyed = store.size();
        assertEquals(3, surveyed, "the screen and both placed blocks");

        // Broken by hand out of a fight: a refit, dropped from the survey and not counted lost.
        level.setBlock(refit, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, refit, plate, null));
        tick(60);
        assertEquals(surveyed - 1, store.size());
        assertEquals(0, store.lostCount());

        // Blown away: recorded as lost and kept in the survey.
        level.setBlock(hull, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, null, List.of(hull), List.of()));
        tick(60);
        assertEquals(surveyed - 1, store.size());
        assertEquals(1, store.lostCount());
    }

    @Test
    void aPoweredSurveyedScreenGivesFeedRowsAndAllClear() {
        BlockPos screenAt = new BlockPos(300, 64, 300);
        level.setBlock(screenAt, ModBlocks.BATTLE_SCREEN_DISPLAY.get().defaultBlockState(), Block.UPDATE_ALL);
        screen = assertInstanceOf(BattleScreenDisplayBE.class, level.getBlockEntity(screenAt));
        level.setBlock(screenAt.west(2), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        tick(60);
        assertEquals(HeaderStatus.Kind.ALL_CLEAR, screen.report().status(level.getGameTime()).kind());
        assertFalse(screen.getBattleFeedSnapshots().isEmpty(), "the surveyed systems give rows");
    }

    private static void tick(int ticks) {
        BooleanSupplier haveTime = () -> true;
        int failures = GuardedBus.failures().size();
        for (int i = 0; i < ticks; i++) {
            // FE in through the screen's energy storage, as a cable would feed it.
            screen.feConsumer().receiveEnergy(100_000, false);
            server.tickServer(haveTime);
        }
        assertEquals(List.of(), GuardedBus.failures().subList(failures, GuardedBus.failures().size()));
    }
}
