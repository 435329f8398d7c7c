package com.alsator.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Berry bushes: bone meal ripens them, picking by hand drops berries and cuts them back. */
class HarvestBushTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void ripeBushGivesBerriesAndRegrows() {
        BlockPos pos = new BlockPos(110, 71, 110);
        level.setBlockAndUpdate(pos.below(), Blocks.GRASS_BLOCK.defaultBlockState());
        level.setBlockAndUpdate(pos, ModBlocks.BLUEBERRY_BUSH.get().defaultBlockState());
        HarvestBushBlock bush = ModBlocks.BLUEBERRY_BUSH.get();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "picker"));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);

        // Young bushes give nothing.
        level.getBlockState(pos).useWithoutItem(level, player, hit);
        assertEquals(0, berries());
        while (bush.isValidBonemealTarget(level, pos, level.getBlockState(pos))) {
            bush.performBonemeal(level, level.random, pos, level.getBlockState(pos));
        }
        assertEquals(HarvestBushBlock.MAX_AGE, level.getBlockState(pos).getValue(HarvestBushBlock.AGE));

        level.getBlockState(pos).useWithoutItem(level, player, hit);
        int picked = berries();
        assertTrue(picked >= 2 && picked <= 3, "picked " + picked);
        assertEquals(1, level.getBlockState(pos).getValue(HarvestBushBlock.AGE));
    }

    private static int berries() {
        return level.getAllEntities().stream().filter(e -> e instanceof ItemEntity item && item.getItem().is(ModItems.BLUEBERRY.get()))
                .mapToInt(e -> ((ItemEntity) e).getItem().getCount()).sum();
    }
}
