package com.alsator.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.gauge.StressGaugeBlockEntity;
import com.simibubi.create.content.logistics.tunnel.BrassTunnelBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Stats Link sources: Create's blocks are bound to the auto and tunnel sources by
 * CreateStats, and the auto source sums up a Create fluid tank for an auto-reading target only.
 */
class StatsLinkSourcesTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void autoSourceSumsUpAFluidTankForADataDialOnly() {
        BlockPos tankPos = new BlockPos(0, 70, 120);
        Block tankBlock = AllBlocks.FLUID_TANK.get();
        level.setBlockAndUpdate(tankPos, tankBlock.defaultBlockState());
        FluidTankBlockEntity tank = new FluidTankBlockEntity(null, tankPos, tankBlock.defaultBlockState());
        level.setBlockEntity(tank);
        tank.getTankInventory().fill(new FluidStack(Fluids.WATER, 2000), IFluidHandler.FluidAction.EXECUTE);

        DisplaySource source = DisplaySource.getAll(level, tankPos).getFirst();
        assertInstanceOf(AutoStatsLinkDisplaySource.class, source);

        BlockPos dial = new BlockPos(4, 70, 120);
        level.setBlockAndUpdate(dial, ModBlocks.DATA_DIAL.get().defaultBlockState());
        List<MutableComponent> lines = source.provideText(link(tankPos, dial), new DisplayTargetStats(1, 20, null));
        assertEquals(List.of(String.format("Fill %%: %.1f%%", 25f)), lines.stream().map(MutableComponent::getString).toList());

        // A target that does not read data automatically gets nothing.
        BlockPos stone = new BlockPos(8, 70, 120);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        assertSame(DisplaySource.EMPTY, source.provideText(link(tankPos, stone), new DisplayTargetStats(1, 20, null)));
    }

    @Test
    void tunnelsAndChutesShareTheTunnelStatsLinkSource() {
        BlockPos chute = new BlockPos(12, 70, 120);
        level.setBlockAndUpdate(chute, AllBlocks.SMART_CHUTE.get().defaultBlockState());
        DisplaySource source = DisplaySource.getAll(level, chute).getFirst();
        assertInstanceOf(TunnelStatsLinkDisplaySource.class, source);
        assertEquals("create_stats.display_source.stats_link",
                ((TranslatableContents) source.getName().getContents()).getKey());
        BlockPos tunnel = new BlockPos(16, 70, 120);
        level.setBlockAndUpdate(tunnel, AllBlocks.BRASS_TUNNEL.get().defaultBlockState());
        assertSame(source, DisplaySource.getAll(level, tunnel).getFirst());
    }

    @Test
    void aTunnelsStatsLinkShowsTheRateOfItemsSentThroughIt() {
        BlockPos pos = new BlockPos(20, 70, 120);
        level.setBlockAndUpdate(pos, AllBlocks.BRASS_TUNNEL.get().defaultBlockState());
        BrassTunnelBlockEntity tunnel = new BrassTunnelBlockEntity(null, pos, level.getBlockState(pos));
        level.setBlockEntity(tunnel);
        DisplayLinkContext context = link(pos, pos.east(4));
        level.setBlockEntity(context.blockEntity());
        DisplaySource source = DisplaySource.getAll(level, pos).getFirst();
        context.blockEntity().activeSource = source;
        context.sourceConfig().putInt("Interval", 1);

        // 16 iron ingots sent out of the tunnel over three seconds: 320 a minute.
        BrassTunnelBlockEntity.insertIntoTunnel(tunnel, Direction.NORTH, new ItemStack(Items.IRON_INGOT, 8), false);
        for (int i = 0; i < 60; i++) level.tick(() -> true);
        BrassTunnelBlockEntity.insertIntoTunnel(tunnel, Direction.NORTH, new ItemStack(Items.IRON_INGOT, 8), false);
        List<MutableComponent> lines = source.provideText(context, new DisplayTargetStats(1, 20, null));
        assertEquals(List.of("320"), lines.stream().map(MutableComponent::getString).toList());
    }

    @Test
    void aTunnelsPassedItemsCountTheSameFlowAlikeReadPerSecondOrPerMinute() {
        BlockPos pos = new BlockPos(32, 70, 120);
        level.setBlockAndUpdate(pos, AllBlocks.BRASS_TUNNEL.get().defaultBlockState());
        level.setBlockEntity(new BrassTunnelBlockEntity(null, pos, level.getBlockState(pos)));
        BlockPos panelPos = pos.east(4);
        level.setBlockAndUpdate(panelPos, ModBlocks.STATS_DISPLAY_MK2.get().defaultBlockState());
        StatsDisplayPanelBE panel = assertInstanceOf(StatsDisplayPanelBE.class, level.getBlockEntity(panelPos));
        DisplayTarget target = DisplayTarget.get(level, panelPos);
        DisplayLinkContext context = link(pos, panelPos);
        context.blockEntity().activeSource = DisplaySource.getAll(level, pos).getFirst();

        // Five items a second, then the same flow with the link's Interval set to minutes.
        target.acceptText(0, List.of(Component.literal("5")), context);
        float first = passed(panel);
        for (int i = 0; i < 40; i++) level.tick(() -> true);
        context.sourceConfig().putInt("Interval", 1);
        target.acceptText(0, List.of(Component.literal("300")), context);
        assertEquals(2 * first, passed(panel), 1e-4f);
    }

    private static float passed(StatsDisplayPanelBE panel) {
        return panel.getActiveChannels().stream().filter(c -> c.getId().endsWith("_auto_total_items"))
                .findFirst().orElseThrow().getStore().getLatestValue();
    }

    @Test
    void aStressometersStatsLinkReadsTheLoadOfItsKineticNetwork() {
        BlockPos gaugePos = new BlockPos(24, 70, 120);
        level.setBlockAndUpdate(gaugePos, AllBlocks.STRESSOMETER.get().defaultBlockState());
        StressGaugeBlockEntity gauge = new StressGaugeBlockEntity(null, gaugePos, level.getBlockState(gaugePos));
        level.setBlockEntity(gauge);
        KineticBlockEntity motor = new KineticBlockEntity(null, gaugePos.below(), Blocks.STONE.defaultBlockState());
        KineticBlockEntity load = new KineticBlockEntity(null, gaugePos.above(), Blocks.STONE.defaultBlockState());
        // A network turning at 32 RPM: 64 SU/RPM of capacity is 2048 SU, 32 SU/RPM of load is 1024 SU.
        for (KineticBlockEntity be : List.of(gauge, motor, load)) {
            be.setSpeed(32);
            be.setNetwork(24120L);
        }
        KineticNetwork network = gauge.getOrCreateNetwork();
        network.updateCapacityFor(motor, 64);
        network.updateStressFor(load, 32);

        BlockPos dial = new BlockPos(28, 70, 120);
        level.setBlockAndUpdate(dial, ModBlocks.DATA_DIAL.get().defaultBlockState());
        List<MutableComponent> lines = DisplaySource.getAll(level, gaugePos).getFirst()
                .provideText(link(gaugePos, dial), new DisplayTargetStats(1, 20, null));
        assertEquals(List.of(String.format("Stress %%: %.1f%%", 50f)), lines.stream().map(MutableComponent::getString).toList());
    }

    /** A Display Link standing on top of the source block, pointed at the target. */
    private static DisplayLinkContext link(BlockPos source, BlockPos target) {
        DisplayLinkBlockEntity be = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        be.setLevel(level);
        be.target(target);
        return new DisplayLinkContext(level, be);
    }
}
