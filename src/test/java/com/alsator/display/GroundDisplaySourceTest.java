package com.alsator.display;

import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** Mk IV ground telemetry as a Display Link source: bound to the console block, writing its readout. */
class GroundDisplaySourceTest {

    private static ServerLevel level;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void theMkFourConsoleOffersGroundTelemetryLines() {
        BlockPos pos = new BlockPos(3, 70, 60);
        level.setBlockAndUpdate(pos, ModBlocks.VCC_MK4.get().defaultBlockState());
        level.tickBlockEntities();
        DisplaySource source = DisplaySource.getAll(level, pos).stream()
                .filter(GroundDisplaySource.class::isInstance).findFirst().orElse(null);
        assertInstanceOf(GroundDisplaySource.class, source, DisplaySource.getAll(level, pos).toString());
        List<MutableComponent> lines = source.provideText(contextAbove(pos), new DisplayTargetStats(4, 20, null));
        assertFalse(lines.isEmpty());
        assertFalse(lines.getFirst().getString().isEmpty(), lines.toString());

        BlockPos stone = new BlockPos(9, 70, 60);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        assertSame(DisplaySource.EMPTY, source.provideText(contextAbove(stone), new DisplayTargetStats(4, 20, null)));
    }

    private static DisplayLinkContext contextAbove(BlockPos source) {
        DisplayLinkBlockEntity link = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        link.setLevel(level);
        return new DisplayLinkContext(level, link);
    }
}
