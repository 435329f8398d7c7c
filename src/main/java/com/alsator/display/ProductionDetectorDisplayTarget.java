/*
 * Routes text pushed by a Create Display Link into a two-block-tall production detector, whichever
 * half the link points at. acceptText resolves the lower half's block entity, records the feeding
 * link's dimension and position on it, then hands over the line index and components.
 * resolveLowerBE reads from the target level when the context is a CrossDimDisplayLinkContext, so
 * links can feed detectors in another dimension. provideStats advertises an 8-row by 36-column
 * surface, and getMultiblockBounds reports both halves as one box.
 */
package com.alsator.display;

import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * 将 Display Link 输出路由到 ProductionDetectorBE 面板文本。
 */
public class ProductionDetectorDisplayTarget extends DisplayTarget {

    /**
     * Row budget reported to every link, so sources sized by stats.maxRows() never produce more
     * than 8 lines for a detector.
     */
    public static final int MAX_LINES = 8;

    @Override
    public void acceptText(int line, List<MutableComponent> components, DisplayLinkContext context) {
        // An unloaded position, a missing detector or a non-detector block ends the push here, so
        // neither the feeder nor the text is recorded.
        ProductionDetectorBE detector = resolveLowerBE(context);
        if (detector == null) {
            return;
        }
        DisplayLinkBlockEntity feeder = context.blockEntity();
        if (feeder != null && feeder.getLevel() != null) {
            // The feeder is recorded on every push and before the text, so the detector already
            // holds the link's dimension and position when it takes the lines.
            detector.acceptFeeder(feeder.getLevel().dimension(), feeder.getBlockPos());
        }
        detector.acceptLinkText(line, components);
    }

    @Override
    public DisplayTargetStats provideStats(DisplayLinkContext context) {
        // The second argument is the column width: 36 characters per row.
        return new DisplayTargetStats(MAX_LINES, 36, this);
    }

    @Override
    public AABB getMultiblockBounds(LevelAccessor level, BlockPos pos) {
        // 上半块时落到下半块，包围盒覆盖上下两格。
        BlockPos lowerPos = isUpper(level.getBlockState(pos)) ? pos.below() : pos;
        // The box starts at the lower half and grows one block up. For example, an upper half at
        // y=65 gives a lower position of y=64 and a box from y=64 to y=66.
        return new AABB(lowerPos).expandTowards(0, 1, 0);
    }

    /**
     * Only a detector block that has a double-block-half property set to UPPER counts as upper.
     * Any other state is treated as lower, so its own position is used.
     */
    private static boolean isUpper(BlockState state) {
        return state.is(ModBlocks.PRODUCTION_DETECTOR.get())
            && state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
            && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER;
    }

    @Nullable
    private static ProductionDetectorBE resolveLowerBE(DisplayLinkContext context) {
        // A cross-dimension context supplies the detector's own level; the link's level would look
        // up the wrong world.
        Level level = context instanceof CrossDimDisplayLinkContext crossDim
            ? crossDim.targetLevel()
            : context.level();
        if (level == null) {
            return null;
        }
        BlockPos pointer = context.getTargetPos();
        // A null or unloaded target returns null before any block state is read.
        if (pointer == null || !level.isLoaded(pointer)) {
            return null;
        }
        BlockPos lowerPos = isUpper(level.getBlockState(pointer)) ? pointer.below() : pointer;
        // Any block entity other than a detector at the lower position yields null, and acceptText
        // then drops the text.
        return level.getBlockEntity(lowerPos) instanceof ProductionDetectorBE detector ? detector : null;
    }
}
