/*
 * Track-graph edge point for a feeder. Only an insulator may share its spot, and the block entity
 * position is appended to the base class's serialized form.
 */
package com.alsator.powertrack;

import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.signal.SingleBlockEntityEdgePoint;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

/**
 * The feeder's point on the track graph. Only an insulator may share its spot.
 */
public class FeederPoint extends SingleBlockEntityEdgePoint {
    @Override
    public boolean canCoexistWith(EdgePointType<?> type, boolean front) {
        return type == PowerTrack.INSULATOR;
    }

    @Override
    public void write(FriendlyByteBuf buffer, DimensionPalette dimensions) {
        super.write(buffer, dimensions);
        // A null position is written as BlockPos.ZERO, so after a read the field holds ZERO
        // instead of null.
        buffer.writeBlockPos(blockEntityPos == null ? BlockPos.ZERO : blockEntityPos);
    }

    @Override
    public void read(FriendlyByteBuf buffer, DimensionPalette dimensions) {
        super.read(buffer, dimensions);
        // Reads in the same order as write: the base fields first, then the position.
        blockEntityPos = buffer.readBlockPos();
    }
}
