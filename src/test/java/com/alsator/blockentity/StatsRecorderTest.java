package com.alsator.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.data.MemoryCogData;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** The Stats Recorder (and Memory Cog): a Display Link writes a line to it, it stores the sample and signals. */
class StatsRecorderTest {

    private static ServerLevel level;
    private static MinecraftServer server;

    @BeforeAll
    static void startServer() {
        var report = standin.Loader.start(false);
        level = report.level;
        server = report.server;
    }

    @Test
    void recordsLinkedLinesAndSignalsWhileRecording() {
        BlockPos recorderPos = new BlockPos(30, 70, 30);
        level.setBlockAndUpdate(recorderPos, ModBlocks.STATS_RECORDER.get().defaultBlockState());
        StatsRecorderBE recorder = (StatsRecorderBE) level.getBlockEntity(recorderPos);
        assertEquals(0, recorder.getRedstonePower());

        BlockPos source = new BlockPos(33, 70, 30);
        level.setBlockAndUpdate(source, Blocks.STONE.defaultBlockState());
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(level);
        link.target(recorderPos);
        DisplayTarget target = DisplayTarget.get(level, recorderPos);
        target.acceptText(0, List.of(Component.literal("256 RPM")), new DisplayLinkContext(level, link));

        assertEquals(1, recorder.getStore().getSampleCount());
        assertEquals(256f, recorder.getStore().getLatestValue());
        server.tickServer(() -> true);
        assertEquals(15, recorder.getRedstonePower());

        recorder.setRecording(false);
        server.tickServer(() -> true);
        assertEquals(0, recorder.getRedstonePower());
        // While paused, incoming lines are not stored.
        target.acceptText(0, List.of(Component.literal("300 RPM")), new DisplayLinkContext(level, link));
        assertEquals(1, recorder.getStore().getSampleCount());
        assertTrue(recorder.getStateDisplayName() != null);
    }

    @Test
    void memoryCogTakesOneSnapshotAndRefusesASecond() {
        BlockPos pos = new BlockPos(36, 70, 30);
        level.setBlockAndUpdate(pos, ModBlocks.STATS_RECORDER.get().defaultBlockState());
        StatsRecorderBE recorder = (StatsRecorderBE) level.getBlockEntity(pos);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "reader"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MEMORY_COG.get()));
        // Nothing recorded yet: the cog stays blank.
        recorder.onPlayerInteract(player, InteractionHand.MAIN_HAND);
        assertFalse(MemoryCogData.hasData(player.getMainHandItem()));
        recorder.onReceiveData(40f, MetricType.GENERIC, "40");
        server.tickServer(() -> true);
        recorder.onReceiveData(50f, MetricType.GENERIC, "50");
        recorder.onPlayerInteract(player, InteractionHand.MAIN_HAND);
        ItemStack cog = player.getMainHandItem();
        assertTrue(MemoryCogData.hasData(cog));
        TimeSeriesStore copy = MemoryCogData.readFromStack(cog);
        assertEquals(recorder.getStore().getSampleCount(), copy.getSampleCount());
        assertEquals(recorder.getStore().getLatestValue(), copy.getLatestValue());
        // A full cog is not overwritten.
        recorder.onReceiveData(99f, MetricType.GENERIC, "99");
        recorder.onPlayerInteract(player, InteractionHand.MAIN_HAND);
        assertEquals(copy.getLatestValue(), MemoryCogData.readFromStack(player.getMainHandItem()).getLatestValue());
    }

    @Test
    void aSurvivalBreakDropsOneRecorderThatPlacesBackWithItsRecording() {
        BlockPos pos = new BlockPos(42, 70, 30);
        level.setBlockAndUpdate(pos, ModBlocks.STATS_RECORDER.get().defaultBlockState());
        ((StatsRecorderBE) level.getBlockEntity(pos)).onReceiveData(40f, MetricType.GENERIC, "40");
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "miner"));
        player.gameMode.destroyBlock(pos);
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        assertEquals(1, drops.size());

        ItemStack drop = drops.getFirst().getItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, drop);
        BlockPos floor = pos.east(4);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        drop.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, drop,
                new BlockHitResult(Vec3.atCenterOf(floor).relative(Direction.UP, 0.5), Direction.UP, floor, false)));
        StatsRecorderBE placed = (StatsRecorderBE) level.getBlockEntity(floor.above());
        assertEquals(1, placed.getStore().getSampleCount());
        assertEquals(40f, placed.getStore().getLatestValue());
    }
}
