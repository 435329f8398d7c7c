package com.alsator.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.item.FlightCardData;
import com.alsator.flight.item.GovernorCardItem;
import com.alsator.flight.menu.FlightControlComputerMenu;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Loader;

/** The RPM governor's one-owner lease and the cards that link a rack row to a governor. */
class GovernorAndCardsTest {

    private static Loader.Report report;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        report = Loader.start(false);
        level = report.level;
    }

    private static RpmGovernorBE governor(BlockPos pos) {
        level.setBlock(pos, ModBlocks.RPM_GOVERNOR.get().defaultBlockState(), Block.UPDATE_ALL);
        return assertInstanceOf(RpmGovernorBE.class, level.getBlockEntity(pos));
    }

    @Test
    void governorObeysOneCommanderUntilItsHeartbeatLapses() {
        RpmGovernorBE governor = governor(new BlockPos(0, 64, 0));
        UUID fcc = UUID.randomUUID();
        UUID rival = UUID.randomUUID();
        assertTrue(governor.setCommand(new BlockPos(5, 64, 0), fcc, 300));
        assertEquals(256, governor.getCommandedRpm(), "commands are pinned to +-256");
        assertFalse(governor.setCommand(new BlockPos(9, 64, 0), rival, 64), "owner still fresh");
        assertFalse(governor.heartbeat(BlockPos.ZERO, rival));
        for (int i = 0; i < 10; i++) {
            level.tick(() -> true);
        }
        assertTrue(governor.isFailSafeActive());
        assertEquals(0, governor.getCommandedRpm(), "a lapsed owner's target is zeroed");
        assertTrue(governor.setCommand(new BlockPos(9, 64, 0), rival, -400));
        assertEquals(rival, governor.getCommanderUuid());
        assertEquals(-256, governor.getCommandedRpm());
        assertFalse(governor.isFailSafeActive());
        governor.releaseOwnership(fcc);
        assertEquals(rival, governor.getCommanderUuid(), "only the owner may release");
    }

    @Test
    void governorCardLinksToTheGovernorItIsUsedOn() {
        BlockPos pos = new BlockPos(0, 64, 16);
        governor(pos);
        ServerPlayer pilot = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Pilot"),
                ClientInformation.createDefault());
        ItemStack card = ModItems.GOVERNOR_CARD.asStack();
        UseOnContext click = new UseOnContext(level, pilot, InteractionHand.MAIN_HAND, card,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        assertTrue(card.getItem().useOn(click).consumesAction());
        FlightCardData data = FlightCardData.get(card, GovernorCardItem.TAG_KEY);
        assertEquals(pos, data.getLinkedPos());
        assertEquals(level.dimension().location(), data.getDimension());

        BlockPos bare = new BlockPos(0, 64, 20);
        level.setBlock(bare, ModBlocks.FLIGHT_CONTROL_COMPUTER.get().defaultBlockState(), Block.UPDATE_ALL);
        UseOnContext wrong = new UseOnContext(level, pilot, InteractionHand.MAIN_HAND, card,
                new BlockHitResult(Vec3.atCenterOf(bare), Direction.UP, bare, false));
        assertEquals(InteractionResult.FAIL, card.getItem().useOn(wrong));
        assertEquals(pos, FlightCardData.get(card, GovernorCardItem.TAG_KEY).getLinkedPos(), "link kept");

        FlightCardData.set(card, GovernorCardItem.TAG_KEY, new FlightCardData());
        assertFalse(FlightCardData.get(card, GovernorCardItem.TAG_KEY).isLinked());
    }

    @Test
    void shiftClickedItemsReachTheFrequencySlotsOnlyWhileTheControllerPageIsShown() {
        BlockPos pos = new BlockPos(0, 64, 32);
        level.setBlock(pos, ModBlocks.FLIGHT_CONTROL_COMPUTER.get().defaultBlockState(), Block.UPDATE_ALL);
        FlightControlComputerBE fcc = assertInstanceOf(FlightControlComputerBE.class, level.getBlockEntity(pos));
        ServerPlayer pilot = new ServerPlayer(report.server, level, new GameProfile(UUID.randomUUID(), "Pilot"),
                ClientInformation.createDefault());
        pilot.getInventory().setItem(0, new ItemStack(Items.STONE));
        FlightControlComputerMenu menu = new FlightControlComputerMenu(1, pilot.getInventory(), fcc);
        int hotbarSlot = FlightControlComputerMenu.PLAYER_SLOT_START + 27;

        // The screen opens on a card page, so a stone stays in the inventory.
        assertTrue(menu.quickMoveStack(pilot, hotbarSlot).isEmpty());
        assertTrue(pilot.getInventory().getItem(0).is(Items.STONE));

        assertTrue(menu.clickMenuButton(pilot, FlightControlComputerMenu.BUTTON_LINKED_CONTROLLER_PAGE_SHOWN));
        menu.quickMoveStack(pilot, hotbarSlot);
        assertTrue(pilot.getInventory().getItem(0).isEmpty());
        assertTrue(fcc.getLinkedControllerInventory().getStackInSlot(0).is(Items.STONE));
    }
}
