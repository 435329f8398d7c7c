package com.alsator.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.GarageDoorBE;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Garage door: two hoods placed over a clear opening form a 2 x 2 door with one
 * controller; a hand click opens it only when its buffer pays for a cycle, and the curtain rows open.
 */
class GarageDoorTest {

    private static ServerLevel level;
    private static MinecraftServer server;

    @BeforeAll
    static void startServer() {
        var report = standin.Loader.start(false);
        level = report.level;
        server = report.server;
    }

    @Test
    void hoodsFormADoorThatOpensByHandOnlyWhenPowered() {
        BlockPos left = new BlockPos(0, 74, 280), right = left.east();
        for (int x = -1; x <= 2; x++) level.setBlockAndUpdate(new BlockPos(x, 71, 280), Blocks.STONE.defaultBlockState());
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "driver"));
        placeHood(left, player);
        placeHood(right, player);

        assertTrue(level.getBlockState(left).getValue(GarageDoorHeaderBlock.CONTROLLER));
        assertFalse(level.getBlockState(right).getValue(GarageDoorHeaderBlock.CONTROLLER));
        for (BlockPos body : new BlockPos[] {left.below(), left.below(2), right.below(), right.below(2)}) {
            assertTrue(level.getBlockState(body).getBlock() instanceof GarageDoorBodyBlock, "no curtain at " + body);
        }
        GarageDoorBE door = (GarageDoorBE) level.getBlockEntity(left);
        tick(45);
        assertEquals(4, door.area());

        // An empty buffer cannot pay for the cycle, so the click is refused.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(right.below()), Direction.NORTH, right.below(), false);
        level.getBlockState(right.below()).useWithoutItem(level, player, hit);
        assertFalse(door.isOpen());

        door.energyHandle().receiveEnergy(door.capacityFe(), false);
        level.getBlockState(right.below()).useWithoutItem(level, player, hit);
        assertTrue(door.isOpen());
        tick(door.moveTicks() + 2);
        assertTrue(level.getBlockState(left.below(2)).getValue(GarageDoorBodyBlock.OPEN));
        assertTrue(level.getBlockState(right.below()).getValue(GarageDoorBodyBlock.OPEN));
    }

    /** Places a north-facing hood the way a block item does: the state, then setPlacedBy. */
    private static void placeHood(BlockPos pos, FakePlayer player) {
        BlockState hood = ModBlocks.GARAGE_DOOR_HEADER.get().defaultBlockState()
                .setValue(GarageDoorHeaderBlock.FACING, Direction.NORTH);
        level.setBlock(pos, hood, Block.UPDATE_ALL);
        hood.getBlock().setPlacedBy(level, pos, hood, player, new ItemStack(hood.getBlock()));
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer(() -> true);
    }
}
