package com.alsator.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.block.SwitchBlock;
import com.alsator.blockentity.SwitchBE;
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
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Switch Link Card: switch then lamp links them and spends the card; logging out drops a held switch. */
class SwitchLinkCardTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    private static InteractionResult click(FakePlayer player, ItemStack card, BlockPos pos) {
        return card.getItem().onItemUseFirst(card, new UseOnContext(level, player, InteractionHand.MAIN_HAND, card,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    @Test
    void linksASwitchToALampUnlessTheHolderLoggedOut() {
        BlockPos sw = new BlockPos(100, 71, 100), lamp = new BlockPos(103, 71, 100), lamp2 = new BlockPos(105, 71, 100);
        level.setBlockAndUpdate(sw.below(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(sw, ModBlocks.TIME_SWITCH.get().defaultBlockState().setValue(SwitchBlock.FACING, Direction.UP));
        level.setBlock(lamp, ModBlocks.DOME_LAMP.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(lamp2, ModBlocks.DOME_LAMP.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "sparky"));
        ItemStack card = ModItems.SWITCH_LINK_CARD.asStack(2);
        player.setItemInHand(InteractionHand.MAIN_HAND, card);

        assertEquals(InteractionResult.SUCCESS, click(player, card, sw));
        assertEquals(InteractionResult.SUCCESS, click(player, card, lamp));
        assertEquals(List.of(lamp), ((SwitchBE) level.getBlockEntity(sw)).linkedFixtures());
        assertEquals(1, card.getCount());

        click(player, card, sw);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertEquals(InteractionResult.FAIL, click(player, card, lamp2));
        assertEquals(1, ((SwitchBE) level.getBlockEntity(sw)).linkedFixtures().size());
    }
}
