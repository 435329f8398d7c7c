/*
 * Feeds Create display link output to a battle screen block entity without rendering any text:
 * acceptText finds the target screen and, when the link's source is a damage observer, passes that
 * observer and its position to the screen.
 */
package com.alsator.display;

import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.blockentity.DamageObserverBE;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class BattleScreenDisplayTarget extends DisplayTarget {
    @Override
    public void acceptText(int line, List<MutableComponent> text, DisplayLinkContext context) {
        // The incoming line and text are not read; the link only pairs a source with the screen.
        BattleScreenDisplayBE target = resolveDisplay(context);
        if (target == null) {
            return;
        }

        BlockEntity sourceBlockEntity = context.getSourceBlockEntity();
        // Any source other than a damage observer is ignored.
        if (sourceBlockEntity instanceof DamageObserverBE observer) {
            target.acceptLinkedObserver(observer, observer.getBlockPos());
        }
    }

    @Override
    public DisplayTargetStats provideStats(DisplayLinkContext context) {
        // Tells the display link the target accepts 5 lines of up to 48 characters.
        return new DisplayTargetStats(5, 48, this);
    }

    /**
     * This target stores no text, so reset has nothing to clear.
     */
    @Override
    public void reset(DisplayLinkContext context) {
    }

    /**
     * Uses the context's target block entity first, then falls back to a level lookup at the
     * target position, and returns null if neither gives a battle screen.
     */
    @Nullable
    private static BattleScreenDisplayBE resolveDisplay(DisplayLinkContext context) {
        BlockEntity targetBlockEntity = context.getTargetBlockEntity();
        if (targetBlockEntity instanceof BattleScreenDisplayBE target) {
            return target;
        }

        Level level = context.level();
        BlockPos targetPos = context.getTargetPos();
        if (level == null || targetPos == null) {
            return null;
        }

        BlockEntity blockEntity = level.getBlockEntity(targetPos);
        return blockEntity instanceof BattleScreenDisplayBE target ? target : null;
    }
}
