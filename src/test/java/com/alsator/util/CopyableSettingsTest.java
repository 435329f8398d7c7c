package com.alsator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.block.SwitchBlock;
import com.alsator.blockentity.SwitchBE;
import com.alsator.registry.ModBlocks;
import com.alsator.timeswitch.TimeSwitchProgram;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Copy and paste of block settings with Create's clipboard: right-click copies, left-click pastes. */
class CopyableSettingsTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    private static SwitchBE timeSwitch(BlockPos pos) {
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(pos, ModBlocks.TIME_SWITCH.get().defaultBlockState().setValue(SwitchBlock.FACING, Direction.UP));
        return (SwitchBE) level.getBlockEntity(pos);
    }

    @Test
    void clipboardCarriesATimeProgramToAnotherSwitch() {
        SwitchBE from = timeSwitch(new BlockPos(80, 71, 80));
        SwitchBE to = timeSwitch(new BlockPos(82, 71, 80));
        from.setTimePins(TimeSwitchProgram.bit(20) | TimeSwitchProgram.bit(21));
        from.setTimeMode(TimeSwitchProgram.Mode.ON);

        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "clerk"));
        player.setItemInHand(InteractionHand.MAIN_HAND, AllBlocks.CLIPBOARD.asStack());
        // Pasting from a blank clipboard changes nothing and is not consumed.
        var blank = new PlayerInteractEvent.LeftClickBlock(player, to.getBlockPos(), Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START);
        NeoForge.EVENT_BUS.post(blank);
        assertFalse(blank.isCanceled());

        var copy = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, from.getBlockPos(),
                new BlockHitResult(Vec3.atCenterOf(from.getBlockPos()), Direction.UP, from.getBlockPos(), false));
        NeoForge.EVENT_BUS.post(copy);
        assertTrue(copy.isCanceled());
        assertEquals(0, to.timePins());

        var paste = new PlayerInteractEvent.LeftClickBlock(player, to.getBlockPos(), Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START);
        NeoForge.EVENT_BUS.post(paste);
        assertTrue(paste.isCanceled());
        assertEquals(from.timePins(), to.timePins());
        assertEquals(TimeSwitchProgram.Mode.ON, to.timeMode());
    }
}
