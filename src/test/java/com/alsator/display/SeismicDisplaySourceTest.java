package com.alsator.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alsator.registry.ModBlocks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Loader;

/** The seismic display source on the scanner rig: its status line, and nothing without a rig. */
class SeismicDisplaySourceTest {

    private static ServerLevel level;

    @BeforeAll
    static void start() {
        level = Loader.start(false).level;
    }

    @Test
    void rigWithoutSurveySaysSoAndNoRigWritesNothing() {
        BlockPos rig = new BlockPos(0, 70, 0);
        level.setBlockAndUpdate(rig, ModBlocks.SEISMIC_SCANNER.get().defaultBlockState());
        level.tickBlockEntities();
        DisplaySource source = DisplaySource.getAll(level, rig).stream()
                .filter(SeismicDisplaySource.class::isInstance).findFirst().orElse(null);
        assertInstanceOf(SeismicDisplaySource.class, source);
        List<MutableComponent> lines = source.provideText(above(new BlockPos(0, 70, 0)), new DisplayTargetStats(2, 20, null));
        // No blow has been struck yet: one status line.
        assertEquals(List.of("No survey yet"), lines.stream().map(MutableComponent::getString).toList());
        BlockPos stone = new BlockPos(16, 70, 0);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        assertSame(DisplaySource.EMPTY, source.provideText(above(stone), new DisplayTargetStats(2, 20, null)));
    }

    private static DisplayLinkContext above(BlockPos source) {
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(level);
        return new DisplayLinkContext(level, link);
    }
}
