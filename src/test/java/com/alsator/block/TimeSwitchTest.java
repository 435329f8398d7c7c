package com.alsator.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.SwitchBE;
import com.alsator.registry.ModBlocks;
import com.alsator.timeswitch.TimeSwitchProgram;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/** The 24-hour time switch (survey 4, J49): its block entity's server tick closes the contacts in the programmed hours. */
class TimeSwitchTest {

    private static ServerLevel level;
    private static MinecraftServer server;

    @BeforeAll
    static void startServer() {
        var report = standin.Loader.start(false);
        level = report.level;
        server = report.server;
    }

    @Test
    void contactsFollowTheProgramAndTheMode() {
        BlockPos pos = new BlockPos(20, 71, 20);
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(pos, ModBlocks.TIME_SWITCH.get().defaultBlockState().setValue(SwitchBlock.FACING, Direction.UP));
        SwitchBE be = (SwitchBE) level.getBlockEntity(pos);
        // Day tick 0 is 06:00; pin 07:00-09:00.
        be.setTimePins(TimeSwitchProgram.bit(7) | TimeSwitchProgram.bit(8));
        level.setDayTime(0);
        server.tickServer(() -> true);
        assertFalse(SwitchBlock.isOn(level.getBlockState(pos)));
        level.setDayTime(TimeSwitchProgram.startTick(7) + 10);
        server.tickServer(() -> true);
        assertTrue(SwitchBlock.isOn(level.getBlockState(pos)));
        assertTrue(be.isClosed());
        // Forced off wins over the program.
        be.setTimeMode(TimeSwitchProgram.Mode.OFF);
        server.tickServer(() -> true);
        assertFalse(SwitchBlock.isOn(level.getBlockState(pos)));
    }

    @Test
    void programRulesWrapThroughMidnight() {
        // Dusk 13000 to dawn 23000 pins the hours 19 through 4.
        int night = TimeSwitchProgram.preset(TimeSwitchProgram.Preset.DUSK_TO_DAWN, 0, 13000, 23000);
        assertEquals(10, TimeSwitchProgram.count(night));
        assertTrue(TimeSwitchProgram.isIn(night, 19) && TimeSwitchProgram.isIn(night, 4) && !TimeSwitchProgram.isIn(night, 5));
        assertEquals(TimeSwitchProgram.ALL & ~night, TimeSwitchProgram.preset(TimeSwitchProgram.Preset.INVERT, night, 0, 0));
        // At 05:00 (tick 23500) the next change is 07:00, 1500 ticks on across midnight.
        int seven = TimeSwitchProgram.bit(7);
        assertEquals(7, TimeSwitchProgram.nextChange(23500, seven, TimeSwitchProgram.Mode.AUTO));
        assertEquals(1500, TimeSwitchProgram.ticksToNextChange(23500, seven, TimeSwitchProgram.Mode.AUTO));
        assertEquals(-1, TimeSwitchProgram.nextChange(0, TimeSwitchProgram.ALL, TimeSwitchProgram.Mode.AUTO));
    }
}
