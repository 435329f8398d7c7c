package com.alsator.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alsator.blockentity.EInkPanelBE;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Display Link target of the E-Ink panel: a link writes lines, the block keeps the readings. */
class DisplayTargetsTest {

    private static ServerLevel level;
    private static int column;

    @BeforeAll
    static void startServer() {
        level = standin.Loader.start(false).level;
    }

    @Test
    void eInkPanelKeepsOneReadingPerLineAndCyclesThem() {
        BlockPos pos = place(ModBlocks.EINK_PANEL.get());
        DisplayTarget target = DisplayTarget.get(level, pos);
        assertInstanceOf(EInkPanelDisplayTarget.class, target);
        DisplayLinkContext link = link(pos);
        assertEquals(1, target.provideStats(link).maxRows());
        target.acceptText(0, List.of(Component.literal("Speed"), Component.literal("64 RPM")), link);
        target.acceptText(1, List.of(Component.literal("  ")), link);
        EInkPanelBE panel = (EInkPanelBE) level.getBlockEntity(pos);
        assertEquals(1, panel.readingCount());
        assertEquals(64f, panel.selectedReading().value());
        target.acceptText(1, List.of(Component.literal("Stress 75%")), link);
        assertEquals(2, panel.readingCount());
        assertTrue(panel.cycleMetric());
        assertEquals(75f, panel.selectedReading().value());
    }

    private static BlockPos place(Block block) {
        BlockPos pos = new BlockPos(column++ * 4, 70, 90);
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        return pos;
    }

    /** A Display Link two blocks away reading plain stone, pointed at the target. */
    private static DisplayLinkContext link(BlockPos target) {
        BlockPos source = target.offset(2, 0, 0);
        level.setBlockAndUpdate(source, Blocks.STONE.defaultBlockState());
        DisplayLinkBlockEntity be = new DisplayLinkBlockEntity(null, source.above(), Blocks.STONE.defaultBlockState());
        be.setLevel(level);
        be.target(target);
        return new DisplayLinkContext(level, be);
    }
}
