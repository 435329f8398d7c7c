package com.alsator.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.block.ProductionDetectorBlock;
import com.alsator.inventory.core.BeltPassCounter;
import com.alsator.registry.ModBlocks;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * The Stats Display Panel: a Display Link line becomes a channel with samples, which survives a save;
 * and the Inventory Display counts the chest behind it.
 */
class StatsDisplayPanelTest {

    private static ServerLevel level;
    private static MinecraftServer server;

    @BeforeAll
    static void startServer() {
        var report = standin.Loader.start(false);
        level = report.level;
        server = report.server;
    }

    @Test
    void linkedLineBecomesAChannelThatIsSaved() {
        BlockPos pos = new BlockPos(150, 70, 150);
        level.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState());
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(pos);
        assertTrue(panel.getActiveChannels().isEmpty());

        BlockPos source = pos.offset(3, 0, 0);
        level.setBlockAndUpdate(source, Blocks.STONE.defaultBlockState());
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(level);
        link.target(pos);
        DisplayTarget.get(level, pos).acceptText(0, List.of(Component.literal("350 RPM")), new DisplayLinkContext(level, link));
        server.tickServer(() -> true);

        List<StatsDisplayPanelBE.DataChannel> channels = panel.getActiveChannels();
        assertFalse(channels.isEmpty());
        StatsDisplayPanelBE.DataChannel channel = channels.getFirst();
        assertEquals(350f, channel.getStore().getLatestValue());

        CompoundTag saved = panel.saveWithFullMetadata(level.registryAccess());
        level.setBlockAndUpdate(pos.above(5), ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState());
        StatsDisplayPanelBE copy = (StatsDisplayPanelBE) level.getBlockEntity(pos.above(5));
        copy.loadWithComponents(saved, level.registryAccess());
        assertEquals(350f, copy.getChannel(channel.getId()).getStore().getLatestValue());
    }

    @Test
    void poweredInventoryDisplayCountsTheChestBehindIt() {
        BlockPos pos = new BlockPos(170, 70, 150);
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        BlockState lower = ModBlocks.PRODUCTION_DETECTOR.get().defaultBlockState()
                .setValue(ProductionDetectorBlock.FACING, Direction.NORTH).setValue(ProductionDetectorBlock.HALF, DoubleBlockHalf.LOWER);
        level.setBlockAndUpdate(pos, lower);
        level.setBlockAndUpdate(pos.above(), lower.setValue(ProductionDetectorBlock.HALF, DoubleBlockHalf.UPPER));
        level.setBlockAndUpdate(pos.north(), Blocks.CHEST.defaultBlockState());
        ((Container) level.getBlockEntity(pos.north())).setItem(3, new ItemStack(Items.IRON_INGOT, 40));

        ProductionDetectorBE display = (ProductionDetectorBE) level.getBlockEntity(pos);
        for (int tick = 0; tick < 40; tick++) {
            display.feConsumer().receiveEnergy(1000, false);
            server.tickServer(() -> true);
        }
        assertEquals(40, display.getTotalItemsSeen());
    }

    @Test
    void aPanelSneakUsedOutOfA2x2WallLeavesTheRestReformedWithoutIt() {
        BlockPos corner = new BlockPos(160, 70, 150);
        List<BlockPos> wall = List.of(corner, corner.east(), corner.above(), corner.east().above());
        wall.forEach(pos -> level.setBlockAndUpdate(pos, ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState()));
        assertEquals(2, ((StatsDisplayPanelBE) level.getBlockEntity(corner)).getMultiblockHeight());

        BlockPos split = corner.east().above();
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "splitter"));
        player.setShiftKeyDown(true);
        level.getBlockState(split).useItemOn(ItemStack.EMPTY, level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(split), Direction.NORTH, split, false));
        for (BlockPos pos : wall) {
            StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(pos);
            assertFalse(panel.getMultiblockMembers().contains(split) && !pos.equals(split), pos.toString());
            assertTrue(panel.getMultiblockWidth() * panel.getMultiblockHeight() < 4, pos.toString());
        }
    }

    @Test
    void aBeltCountExactlySixtySecondsBackStaysInTheRateWhenTheKeyTableIsFull() {
        BeltPassCounter counter = new BeltPassCounter();
        counter.observe(90 * 20L, List.of(), 0.5f, true);
        cross(counter, 100 * 20L, List.of("old"));
        List<String> fillers = new ArrayList<>();
        for (int i = 0; i < 63; i++) fillers.add("filler" + i);
        cross(counter, 160 * 20L, fillers);
        cross(counter, 160 * 20L, List.of("new"));
        assertEquals(1.0, counter.perMinute("old", 160 * 20L), 1e-9, "its count at second 100 is inside 100..159");
    }

    private static void cross(BeltPassCounter counter, long now, List<String> keys) {
        List<BeltPassCounter.Item> before = new ArrayList<>(), after = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            before.add(new BeltPassCounter.Item(i, keys.get(i), 0.4f, 1));
            after.add(new BeltPassCounter.Item(i, keys.get(i), 0.6f, 1));
        }
        counter.observe(now, before, 0.5f, true);
        counter.observe(now, after, 0.5f, true);
    }
}
