/*
 * Acts as a display-link target that feeds data into a pathfinder computer instead of rendering
 * text. When a link pushes from a path scanner, the computer at the target position ingests that
 * scanner's summary straight from the scanner block entity and its position. The text lines passed
 * in are ignored. The stats declare 2 rows, matching the two lines the scanner source produces.
 */
package com.alsator.pathfinder.display;

import com.alsator.pathfinder.blockentity.PathScannerBE;
import com.alsator.pathfinder.blockentity.PathfinderComputerBE;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PathfinderDisplayTarget extends DisplayTarget {

    @Override
    public void acceptText(int line, List<MutableComponent> text, DisplayLinkContext context) {
        // resolveComputer returns null when the level or target position is missing, or when the
        // target block entity is not a computer; nothing is ingested then.
        PathfinderComputerBE computer = resolveComputer(context);
        if (computer == null) {
            return;
        }

        BlockEntity sourceBE = context.getSourceBlockEntity();
        BlockPos sourcePos = context.getSourcePos();
        // Only scanner sources are ingested; any other source, or a missing source position,
        // leaves the computer untouched.
        if (!(sourceBE instanceof PathScannerBE scannerBE) || sourcePos == null) {
            return;
        }

        computer.ingestScannerSummary(scannerBE, sourcePos);
    }

    @Override
    public DisplayTargetStats provideStats(DisplayLinkContext context) {
        // Declares 2 rows of 128 columns, so a scanner source sends both its telemetry and summary
        // lines.
        return new DisplayTargetStats(2, 128, this);
    }

    private static PathfinderComputerBE resolveComputer(DisplayLinkContext context) {
        Level level = context.level();
        if (level == null) {
            return null;
        }
        BlockPos targetPos = context.getTargetPos();
        if (targetPos == null) {
            return null;
        }
        // The target is looked up in the world level only; unlike the menus, there is no
        // contraption lookup here.
        BlockEntity be = level.getBlockEntity(targetPos);
        return be instanceof PathfinderComputerBE computerBE ? computerBE : null;
    }
}
