package com.alsator.statsmk3.page;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.AerialDisplaySource;
import com.alsator.display.FlowMeterDisplaySource;
import com.alsator.display.GroundDisplaySource;
import com.alsator.display.InductionHeaterDisplaySource;
import com.alsator.display.SeismicDisplaySource;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Loader;

/**
 * The add-on pages a Mk III wall offers when a Display Link reads a source of their family into
 * it, each reading that source (synced to the client with the wall) into what it draws.
 */
@Tag("client")
class AddOnPagesBTest {

    private static ServerLevel level;

    @BeforeAll
    static void startClient() {
        level = Loader.start(true).level;
    }

    @Test
    void theHeatPageShowsTheLinkedInductionHeater() throws InterruptedException {
        // A turning induction heater read into the wall; the page's stat strip shows its speed.
        BlockPos heater = new BlockPos(-40, 64, 300);
        BlockPos wall = heater.south(3);
        level.setBlockAndUpdate(heater, ModBlocks.INDUCTION_HEATER.get().defaultBlockState());
        level.setBlockAndUpdate(wall, ModBlocks.STATS_DISPLAY_MK3.get().defaultBlockState());
        ((KineticBlockEntity) level.getBlockEntity(heater)).setSpeed(128);

        StudioHarness.link(level, heater, InductionHeaterDisplaySource.class, wall);
        List<String> texts = StudioHarness.show(StudioHarness.open(level, wall, heater), GLFW.GLFW_KEY_9);
        assertTrue(texts.contains("1 element"), texts.toString());
        assertTrue(texts.contains("128"), texts.toString());
    }

    @Test
    void theFluidsPageShowsTheLinkedFlowMetersRate() throws InterruptedException {
        // A flow meter whose last reading (as saved) is 12 mB/t, read into the wall.
        BlockPos meter = new BlockPos(-80, 64, 300);
        BlockPos wall = meter.south(3);
        level.setBlockAndUpdate(meter, ModBlocks.FLOW_METER.get().defaultBlockState());
        level.setBlockAndUpdate(wall, ModBlocks.STATS_DISPLAY_MK3.get().defaultBlockState());
        CompoundTag reading = new CompoundTag();
        reading.putInt("Rate", 12);
        reading.putInt("FlowDir", 5);
        reading.putLong("TotalMovedMb", 3000);
        level.getBlockEntity(meter).handleUpdateTag(reading, level.registryAccess());

        StudioHarness.link(level, meter, FlowMeterDisplaySource.class, wall);
        List<String> texts = StudioHarness.show(StudioHarness.open(level, wall, meter), GLFW.GLFW_KEY_9);
        assertTrue(texts.contains("0 tanks, 1 meters"), texts.toString());
        assertTrue(texts.contains("12.0 mB/t"), texts.toString());
    }

    @Test
    void theFlightPageShowsTheLinkedAerialConsole() throws InterruptedException {
        List<String> texts = linkedAndShown(new BlockPos(-120, 64, 300), ModBlocks.VCC_MK4_AERIAL.get(), AerialDisplaySource.class);
        // The console's snapshot, carried to the client with the wall, fills the bridge; without it the page shows only its holding card.
        assertTrue(texts.contains("ALL CLEAR"), texts.toString());
        assertTrue(texts.contains("no helm reported"), texts.toString());
    }

    @Test
    void theDrivePageShowsTheLinkedGroundConsole() throws InterruptedException {
        List<String> texts = linkedAndShown(new BlockPos(-160, 64, 300), ModBlocks.VCC_MK4.get(), GroundDisplaySource.class);
        // The console's ground snapshot: a console on no craft, at its own height.
        assertTrue(texts.contains("NOT ON A CRAFT"), texts.toString());
        assertTrue(texts.contains("Y 65"), texts.toString());
    }

    @Test
    void theSurveyPageShowsTheLinkedSeismicRig() throws InterruptedException {
        List<String> texts = linkedAndShown(new BlockPos(-200, 64, 300), ModBlocks.SEISMIC_SCANNER.get(), SeismicDisplaySource.class);
        // The rig is known to the wall, which has struck no blow yet and waits for its record.
        assertTrue(texts.contains("rigs linked"), texts.toString());
        assertTrue(texts.contains("Reading the record"), texts.toString());
    }

    /** A console or rig linked into a powered wall that pulls from it for a few ticks, then the wall's page 9. */
    private static List<String> linkedAndShown(BlockPos source, Block block, Class<? extends DisplaySource> kind)
            throws InterruptedException {
        BlockPos wall = source.south(3);
        level.setBlockAndUpdate(source, block.defaultBlockState());
        level.setBlockAndUpdate(wall, ModBlocks.STATS_DISPLAY_MK3.get().defaultBlockState());
        for (int i = 0; i < 3; i++) level.tick(() -> true);
        StudioHarness.link(level, source, kind, wall);
        StatsDisplayPanelBE panel = (StatsDisplayPanelBE) level.getBlockEntity(wall);
        for (int i = 0; i < 5; i++) {
            panel.feConsumer().receiveEnergy(100_000, false);
            level.tick(() -> true);
        }
        return StudioHarness.show(StudioHarness.open(level, wall, source), GLFW.GLFW_KEY_9);
    }
}
