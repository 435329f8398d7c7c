package com.alsator.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.factorylogic.MachineSelectionCardData;
import com.alsator.factorylogic.SafetyClutchLinkData;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Machine Selection Card and Safety Clutch Link Card: crouch-click picks the machine, two clicks mark
 * the area, a third restarts it; the link card binds only to a clutch and a crouching use in the air clears it.
 */
class MachineSelectionCardTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    private static void click(FakePlayer player, ItemStack card, BlockPos pos) {
        card.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, card,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    @Test
    void machineTypeThenTwoCornersCompleteTheCard() {
        BlockPos a = new BlockPos(70, 71, 70), b = new BlockPos(73, 72, 74);
        level.setBlockAndUpdate(a, Blocks.STONE.defaultBlockState());
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "planner"));
        ItemStack card = ModItems.MACHINE_SELECTION_CARD.asStack();
        player.setItemInHand(InteractionHand.MAIN_HAND, card);

        player.setShiftKeyDown(true);
        click(player, card, a);
        player.setShiftKeyDown(false);
        click(player, card, a);
        assertFalse(MachineSelectionCardItem.getData(card).isComplete());
        click(player, card, b);
        MachineSelectionCardData data = MachineSelectionCardItem.getData(card);
        assertEquals("minecraft:stone", data.getMachineBlockId().toString());
        assertEquals(a, data.getFirstCorner());
        assertEquals(b, data.getSecondCorner());
        assertTrue(data.isComplete());

        click(player, card, b);
        data = MachineSelectionCardItem.getData(card);
        assertEquals(b, data.getFirstCorner());
        assertNull(data.getSecondCorner());
    }

    @Test
    void linkCardBindsToAClutchOnly() {
        BlockPos clutch = new BlockPos(76, 71, 70), stone = new BlockPos(78, 71, 70);
        level.setBlockAndUpdate(clutch, ModBlocks.SAFETY_CLUTCH.get().defaultBlockState());
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "rigger"));
        ItemStack card = ModItems.SAFETY_CLUTCH_LINK_CARD.asStack();
        player.setItemInHand(InteractionHand.MAIN_HAND, card);

        click(player, card, stone);
        assertFalse(SafetyClutchLinkCardItem.getData(card).isLinked());
        click(player, card, clutch);
        SafetyClutchLinkData data = SafetyClutchLinkCardItem.getData(card);
        assertTrue(data.isLinked());
        assertEquals(clutch, data.getClutchPos());
        assertEquals(SafetyClutchLinkData.TargetType.SAFETY_CLUTCH, data.getTargetType());

        player.setShiftKeyDown(true);
        card.getItem().use(level, player, InteractionHand.MAIN_HAND);
        assertFalse(SafetyClutchLinkCardItem.getData(card).isLinked());
    }
}
