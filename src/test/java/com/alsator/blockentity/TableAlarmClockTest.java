package com.alsator.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** The Table Alarm Clock: a started timer rings from the server tick when it runs out, until silenced. */
class TableAlarmClockTest {

    private static ServerLevel level;
    private static MinecraftServer server;

    @BeforeAll
    static void startServer() {
        var report = standin.Loader.start(false);
        level = report.level;
        server = report.server;
    }

    @Test
    void timerRingsWhenItRunsOutAndStopsWhenSilenced() {
        BlockPos pos = new BlockPos(100, 70, 100);
        level.setBlockAndUpdate(pos, ModBlocks.TABLE_ALARM_CLOCK.get().defaultBlockState());
        TableAlarmClockBE clock = (TableAlarmClockBE) level.getBlockEntity(pos);
        clock.adjustTimerBySeconds(-100000);
        clock.adjustTimerBySeconds(1);
        assertEquals(20, clock.getTimerDurationTicks());
        clock.toggleTimerRunning();
        assertTrue(clock.isTimerRunning());
        for (int i = 0; i < 10; i++) server.tickServer(() -> true);
        assertFalse(clock.isRinging());
        assertTrue(clock.getCurrentTimerRemainingTicks() > 0 && clock.getCurrentTimerRemainingTicks() <= 10);
        for (int i = 0; i < 15; i++) server.tickServer(() -> true);
        assertTrue(clock.isRinging());
        assertEquals(TableAlarmClockBE.RingSource.TIMER, clock.getRingSource());
        assertFalse(clock.isTimerRunning());
        clock.silence();
        server.tickServer(() -> true);
        assertFalse(clock.isRinging());
    }
}
