package com.alsator.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.block.SmartHomePanelBlock;
import com.alsator.blockentity.LampBE;
import com.alsator.blockentity.SmartHomePanelBE;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Smart Home Panel: a lamp linked with the Switch Link Card joins the roster, the panel
 * wakes only while it buys power, and switching the row off gates the lamp.
 */
class SmartHomePanelTest {

    private static ServerLevel level;
    private static MinecraftServer server;

    @BeforeAll
    static void startServer() {
        var report = standin.Loader.start(false);
        level = report.level;
        server = report.server;
    }

    @Test
    void linkedLampJoinsTheRosterAndTheRowSwitchGatesIt() {
        BlockPos panelPos = new BlockPos(0, 71, 240), lamp = new BlockPos(3, 71, 240);
        level.setBlock(panelPos, ModBlocks.SMART_HOME_PANEL.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lamp, ModBlocks.DOME_LAMP.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        SmartHomePanelBE panel = (SmartHomePanelBE) level.getBlockEntity(panelPos);

        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "owner"));
        ItemStack card = ModItems.SWITCH_LINK_CARD.asStack(1);
        player.setItemInHand(InteractionHand.MAIN_HAND, card);
        click(player, card, panelPos);
        click(player, card, lamp);
        assertEquals(List.of(lamp), panel.linkedFixtures());
        assertEquals(List.of(lamp), panel.roster().stream().map(d -> d.anchor()).toList());

        // Without power the screen stays dark.
        tick(5);
        assertEquals(SmartHomePanelBlock.Screen.DARK, level.getBlockState(panelPos).getValue(SmartHomePanelBlock.SCREEN));

        panel.energyHandle().receiveEnergy(1000, false);
        tick(5);
        assertTrue(panel.isAwake());
        assertEquals(1, panel.shownDevices());

        panel.setRowGated(lamp, true);
        assertTrue(((LampBE) level.getBlockEntity(lamp)).isGated());
    }

    @Test
    void aGateHeldByThePanelStaysHeldWhenThePanelsChunkUnloads() {
        BlockPos panelPos = new BlockPos(0, 71, 260), lamp = new BlockPos(3, 71, 260);
        level.setBlock(panelPos, ModBlocks.SMART_HOME_PANEL.get().defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lamp, ModBlocks.DOME_LAMP.get().defaultBlockState(), Block.UPDATE_CLIENTS);
        SmartHomePanelBE panel = (SmartHomePanelBE) level.getBlockEntity(panelPos);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "owner"));
        ItemStack card = ModItems.SWITCH_LINK_CARD.asStack(1);
        player.setItemInHand(InteractionHand.MAIN_HAND, card);
        click(player, card, panelPos);
        click(player, card, lamp);
        panel.energyHandle().receiveEnergy(1000, false);
        tick(5);
        panel.setRowGated(lamp, true);

        // The game unloads a chunk by calling onChunkUnloaded, then setRemoved.
        panel.onChunkUnloaded();
        panel.setRemoved();
        assertTrue(((LampBE) level.getBlockEntity(lamp)).isGated(), "the lamp stays switched off");
    }

    private static void click(FakePlayer player, ItemStack card, BlockPos pos) {
        card.getItem().onItemUseFirst(card, new UseOnContext(level, player, InteractionHand.MAIN_HAND, card,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer(() -> true);
    }
}
