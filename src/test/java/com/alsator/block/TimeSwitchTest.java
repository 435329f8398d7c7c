package com.alsator.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.SwitchBE;
import com.alsator.registry.ModBlocks;
import com.alsator.timeswitch.TimeSwitchProgram;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** The 24-hour time switch: its block entity's server tick closes the contacts in the programmed hours. */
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
    void aTwoGangSwitchFacingSouthPowersTheSideOfTheClickedHalf() {
        BlockPos pos = new BlockPos(24, 71, 20);
        level.setBlockAndUpdate(pos.north(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(pos, ModBlocks.DOUBLE_SWITCH.get().defaultBlockState().setValue(SwitchBlock.FACING, Direction.SOUTH));
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "sparky"));
        // The west half of the face, local x 0.2.
        Vec3 west = new Vec3(pos.getX() + 0.2, pos.getY() + 0.5, pos.getZ() + 0.2);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(west, Direction.SOUTH, pos, false));
        // A block to the west asks with side EAST; one to the east asks with side WEST.
        assertEquals(15, level.getBlockState(pos).getSignal(level, pos, Direction.EAST));
        assertEquals(0, level.getBlockState(pos).getSignal(level, pos, Direction.WEST));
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
