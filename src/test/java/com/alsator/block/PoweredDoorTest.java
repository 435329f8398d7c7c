package com.alsator.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.PoweredDoorBE;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Powered doors: a hand opens and shuts an unpowered leaf; redstone cannot move it without power. */
class PoweredDoorTest {

    private static ServerLevel level;
    private static MinecraftServer server;

    @BeforeAll
    static void startServer() {
        var report = standin.Loader.start(false);
        level = report.level;
        server = report.server;
    }

    private static BlockPos door(BlockPos pos) {
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        BlockState lower = ModBlocks.poweredDoor(DoorMaterial.IRON).get().defaultBlockState()
                .setValue(PoweredDoorBlock.FACING, Direction.NORTH);
        level.setBlock(pos.above(), lower.setValue(PoweredDoorBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS);
        level.setBlock(pos, lower, Block.UPDATE_CLIENTS);
        return pos;
    }

    @Test
    void handOpensAndShutsBothHalves() {
        BlockPos pos = door(new BlockPos(30, 71, 30));
        PoweredDoorBE be = (PoweredDoorBE) level.getBlockEntity(pos);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "porter"));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);

        level.getBlockState(pos).useWithoutItem(level, player, hit);
        assertTrue(be.isOpen());
        assertTrue(level.getBlockState(pos).getValue(PoweredDoorBlock.OPEN));
        assertTrue(level.getBlockState(pos.above()).getValue(PoweredDoorBlock.OPEN));

        level.getBlockState(pos).useWithoutItem(level, player, hit);
        assertFalse(be.isOpen());
        for (int i = 0; i < 100; i++) server.tickServer(() -> true);
        assertFalse(level.getBlockState(pos).getValue(PoweredDoorBlock.OPEN));
    }

    @Test
    void aDoorShutAgainWhileStillMovingEndsSolid() {
        BlockPos pos = door(new BlockPos(38, 71, 30));
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "porter"));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);

        level.getBlockState(pos).useWithoutItem(level, player, hit);
        for (int i = 0; i < 100; i++) server.tickServer(() -> true);
        level.getBlockState(pos).useWithoutItem(level, player, hit);
        for (int i = 0; i < 2; i++) server.tickServer(() -> true);
        level.getBlockState(pos).useWithoutItem(level, player, hit);
        for (int i = 0; i < 2; i++) server.tickServer(() -> true);
        level.getBlockState(pos).useWithoutItem(level, player, hit);
        for (int i = 0; i < 100; i++) server.tickServer(() -> true);
        assertFalse(level.getBlockState(pos).getValue(PoweredDoorBlock.OPEN));
        assertFalse(level.getBlockState(pos.above()).getValue(PoweredDoorBlock.OPEN));
    }

    @Test
    void redstoneCannotMoveAnUnpoweredDoor() {
        BlockPos pos = door(new BlockPos(34, 71, 30));
        PoweredDoorBE be = (PoweredDoorBE) level.getBlockEntity(pos);
        level.setBlockAndUpdate(pos.east(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        server.tickServer(() -> true);
        assertFalse(be.hasPower());
        assertFalse(be.isOpen());
        assertFalse(level.getBlockState(pos).getValue(PoweredDoorBlock.OPEN));
    }
}
