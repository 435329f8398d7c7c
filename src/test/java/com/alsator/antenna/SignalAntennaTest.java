package com.alsator.antenna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.StatsRecorderBE;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Signal antennas: used on a range-attachment block they fit once; a sneaking empty hand takes them back. */
class SignalAntennaTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void antennaFitsOnceAndComesBackOff() {
        BlockPos pos = new BlockPos(140, 70, 140);
        level.setBlockAndUpdate(pos, ModBlocks.STATS_RECORDER.get().defaultBlockState());
        StatsRecorderBE recorder = (StatsRecorderBE) level.getBlockEntity(pos);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "rigger"));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);

        ItemStack antennas = new ItemStack(ModItems.SMALL_SIGNAL_ANTENNA.get(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, antennas);
        level.getBlockState(pos).useItemOn(antennas, level, player, InteractionHand.MAIN_HAND, hit);
        assertEquals(AntennaTier.SMALL, recorder.getAntennaTier());
        assertEquals(1, antennas.getCount());
        // A second antenna is refused and kept.
        level.getBlockState(pos).useItemOn(antennas, level, player, InteractionHand.MAIN_HAND, hit);
        assertEquals(1, antennas.getCount());

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        level.getBlockState(pos).useItemOn(ItemStack.EMPTY, level, player, InteractionHand.MAIN_HAND, hit);
        assertEquals(AntennaTier.NONE, recorder.getAntennaTier());
        assertTrue(player.getInventory().contains(new ItemStack(ModItems.SMALL_SIGNAL_ANTENNA.get())));
    }
}
