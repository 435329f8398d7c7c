/*
 * A display-link context whose target lookups go to a separate server level and a fixed position,
 * while the source side stays with the link's own level through the superclass. The target level
 * and position are fixed at construction.
 */
package com.alsator.display;

import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Cross-dimension context: {@code getTargetBlockEntity()} queries the target
 * level at the target position.
 */
public class CrossDimDisplayLinkContext extends DisplayLinkContext
{
    private final ServerLevel targetLevel;
    private final BlockPos targetPos;

    public CrossDimDisplayLinkContext(ServerLevel sourceLevel, DisplayLinkBlockEntity link,
                                      ServerLevel targetLevel, BlockPos targetPos)
    {
        super(sourceLevel, link);
        this.targetLevel = targetLevel;
        this.targetPos = targetPos;
    }

    @Override
    public BlockEntity getTargetBlockEntity()
    {
        // Reads the target level's block entity afresh on each call, so it gives null when no
        // block entity is there at that moment.
        return targetLevel.getBlockEntity(targetPos);
    }

    @Override
    public BlockPos getTargetPos()
    {
        return targetPos;
    }

    public ServerLevel targetLevel()
    {
        return targetLevel;
    }
}
