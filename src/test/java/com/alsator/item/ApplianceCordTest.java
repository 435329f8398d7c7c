package com.alsator.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Appliance Cord: a click on an outlet holds its socket; a socket removed meanwhile is refused and dropped. */
class ApplianceCordTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    private static InteractionResult click(FakePlayer player, ItemStack cord, BlockPos pos) {
        return cord.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, cord,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    @Test
    void heldSocketThatVanishesIsRefusedAndForgotten() {
        BlockPos outlet = new BlockPos(110, 71, 110), machine = new BlockPos(113, 71, 110);
        level.setBlock(outlet, ModBlocks.POWER_OUTLET.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlockAndUpdate(machine, Blocks.STONE.defaultBlockState());
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "plugger"));
        ItemStack cord = ModItems.APPLIANCE_CORD.asStack();
        player.setItemInHand(InteractionHand.MAIN_HAND, cord);

        assertEquals(InteractionResult.PASS, click(player, cord, machine));
        assertEquals(InteractionResult.CONSUME, click(player, cord, outlet));
        level.setBlockAndUpdate(outlet, Blocks.AIR.defaultBlockState());
        assertEquals(InteractionResult.FAIL, click(player, cord, machine));
        assertEquals(InteractionResult.PASS, click(player, cord, machine));
        assertEquals(1, cord.getCount());
    }
}
