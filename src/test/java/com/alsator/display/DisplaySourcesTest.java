package com.alsator.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.CreateStats;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Display Link sources (kinetic devices, annunciator, mini display, dispatch board, freight clipboard): the block is placed in the stand-in level,
 * the source CreateStats bound to it is found the way Create finds it, and the lines it writes are read back.
 */
class DisplaySourcesTest {

    private static ServerLevel level;
    private static int column;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void controlClutchReportsUnlinkedAndItsRows() {
        List<MutableComponent> lines = linesOf(ModBlocks.CONTROL_CLUTCH.get(), ControlClutchDisplaySource.class, 5);
        assertEquals(5, lines.size());
        assertEquals("create_stats.control_clutch.display.state.unlinked", argKey(lines.get(0)));
        assertEquals("create_stats.control_clutch.display.no_controller", key(lines.get(1)));
        // A one-row target gets only the state line.
        assertEquals(1, linesOf(ModBlocks.CONTROL_CLUTCH.get(), ControlClutchDisplaySource.class, 1).size());
    }

    @Test
    void smartGearshiftWithoutInputSaysSo() {
        List<MutableComponent> lines = linesOf(ModBlocks.SMART_GEARSHIFT.get(), SmartGearshiftDisplaySource.class, 4);
        assertEquals(4, lines.size());
        assertEquals("create_stats.smart_gearshift.display.state.no_input", argKey(lines.get(0)));
    }

    @Test
    void flywheelLoadBalancerAndFlowMeterWriteLines() {
        assertEquals(false, linesOf(ModBlocks.KINETIC_FLYWHEEL.get(), KineticFlywheelDisplaySource.class, 4).isEmpty());
        assertEquals(false, linesOf(ModBlocks.LOAD_BALANCER.get(), LoadBalancerDisplaySource.class, 4).isEmpty());
        assertEquals(false, linesOf(ModBlocks.FLOW_METER.get(), FlowMeterDisplaySource.class, 4).isEmpty());
    }

    @Test
    void safetyClutchTransmissionClutchAndInductionHeaterWriteLines() {
        assertEquals(false, linesOf(ModBlocks.SAFETY_CLUTCH.get(), SafetyClutchDisplaySource.class, 4).getFirst().getString().isEmpty());
        assertEquals(false, linesOf(ModBlocks.AUTO_TRANSMISSION_CLUTCH.get(), AutoTransmissionClutchDisplaySource.class, 4).getFirst().getString().isEmpty());
        assertEquals(false, linesOf(ModBlocks.INDUCTION_HEATER.get(), InductionHeaterDisplaySource.class, 4).getFirst().getString().isEmpty());
    }

    @Test
    void deviceSourcesAreBoundToTheirBlocks() {
        assertEquals(false, linesOf(ModBlocks.KLAXON_ALARM.get(), AnnunciatorDisplaySource.class, 4).isEmpty());
        assertEquals(false, linesOf(ModBlocks.MINI_DISPLAY.get(), MiniDisplayDisplaySource.class, 4).isEmpty());
        assertEquals(false, linesOf(ModBlocks.DISPATCH_BOARD.get(), DispatchBoardDisplaySource.class, 4).isEmpty());
        assertEquals(false, linesOf(ModBlocks.FREIGHT_MANIFEST_CLIPBOARD.get(), FreightManifestClipboardDisplaySource.class, 4).isEmpty());
    }

    @Test
    void aSourceReadingAnotherBlockWritesNothing() {
        DisplaySource clutch = DisplaySource.getAll(level, place(ModBlocks.CONTROL_CLUTCH.get())).getFirst();
        BlockPos stone = place(Blocks.STONE);
        assertSame(DisplaySource.EMPTY, clutch.provideText(contextAbove(stone), new DisplayTargetStats(4, 20, null)));
    }

    @Test
    void aLinkOnTheProductionDetectorIsOfferedItsSourceAndItsStatsLink() {
        assertEquals(List.of(CreateStats.PRODUCTION_DETECTOR_SOURCE.get(), CreateStats.PRODUCTION_DETECTOR_STATS_LINK_SOURCE.get()),
                DisplaySource.getAll(level, place(ModBlocks.PRODUCTION_DETECTOR.get())));
    }

    private static List<MutableComponent> linesOf(Block block, Class<? extends DisplaySource> expected, int rows) {
        BlockPos pos = place(block);
        List<DisplaySource> sources = DisplaySource.getAll(level, pos);
        DisplaySource source = sources.stream().filter(expected::isInstance).findFirst().orElse(null);
        assertInstanceOf(expected, source, "sources bound to " + block + ": " + sources);
        return source.provideText(contextAbove(pos), new DisplayTargetStats(rows, 20, null));
    }

    private static BlockPos place(Block block) {
        BlockPos pos = new BlockPos(column++ * 3, 70, 40);
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        level.tickBlockEntities();
        return pos;
    }

    /** A Display Link sitting on top of the source block (its default facing reads the block below). */
    private static DisplayLinkContext contextAbove(BlockPos source) {
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(level);
        return new DisplayLinkContext(level, link);
    }

    private static String key(MutableComponent line) {
        return ((TranslatableContents) line.getContents()).getKey();
    }

    private static String argKey(MutableComponent line) {
        Object arg = ((TranslatableContents) line.getContents()).getArgs()[0];
        return key((MutableComponent) arg);
    }
}
