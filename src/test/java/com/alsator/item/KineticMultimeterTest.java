package com.alsator.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.data.KineticMultimeterData;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Kinetic Multimeter: a reading of a block without a kinetic network is stored as "no network". */
class KineticMultimeterTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void plainBlockReadsAsNoNetwork() {
        BlockPos pos = new BlockPos(60, 71, 60);
        level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "fitter"));
        ItemStack meter = ModItems.KINETIC_MULTIMETER.asStack();
        player.setItemInHand(InteractionHand.MAIN_HAND, meter);
        assertFalse(KineticMultimeterData.has(meter));

        InteractionResult result = meter.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, meter,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        assertEquals(InteractionResult.SUCCESS, result);
        assertTrue(KineticMultimeterData.has(meter));
        KineticMultimeterData.Reading reading = KineticMultimeterData.read(meter);
        assertEquals("minecraft:stone", reading.blockId());
        assertEquals(KineticMultimeterData.STATE_NONET, reading.state());
        assertFalse(meter.getItem().isFoil(meter));
    }
}
