package com.alsator.display;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alsator.antenna.AntennaTier;
import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.Loader;

/**
 * Cross-dimension Display Links: with DisplayLinkBlockEntityMixin woven into Create's link at the start,
 * an Overworld link aimed at a Nether production detector feeds it through CrossDimDisplayLinkContext once the detector
 * carries a TRT antenna, and not before.
 */
class CrossDimDisplayLinkTest {

    @Test
    void anOverworldLinkFeedsANetherDetectorOnlyThroughATrtAntenna() {
        Loader.Report report = Loader.start(false);
        ServerLevel overworld = report.level;
        ServerLevel nether = report.server.getLevel(Level.NETHER);
        BlockPos source = new BlockPos(60, 70, 60);
        overworld.setBlockAndUpdate(source, ModBlocks.CONTROL_CLUTCH.get().defaultBlockState());
        BlockPos detectorPos = new BlockPos(8, 70, 8);
        nether.setBlockAndUpdate(detectorPos, ModBlocks.PRODUCTION_DETECTOR.get().defaultBlockState());
        ProductionDetectorBE detector = (ProductionDetectorBE) nether.getBlockEntity(detectorPos);

        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(overworld);
        link.activeSource = DisplaySource.getAll(overworld, source).getFirst();
        // What the mod's click-to-link placement leaves on a link bound across dimensions.
        DisplayLinkDimensionExtension dims = (DisplayLinkDimensionExtension) link;
        dims.createStats$setTargetDimension(Level.NETHER.location());
        dims.createStats$setStoredTargetPos(detectorPos);

        link.updateGatheredData();
        assertEquals(0, receivedRows(detector), "no text without an antenna");
        detector.setAntennaTier(AntennaTier.TRT);
        link.updateGatheredData();
        assertEquals(5, receivedRows(detector), "the clutch's five lines (for an 8-row face) once the Nether detector has a TRT antenna");
    }

    /** The rows of link text the detector holds (kept privately until its face shows them). */
    private static int receivedRows(ProductionDetectorBE detector) {
        try {
            Field rows = ProductionDetectorBE.class.getDeclaredField("linkLines");
            rows.setAccessible(true);
            return ((java.util.Map<?, ?>) rows.get(detector)).size();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
