/*
 * Holds a directed link between two block positions, with a speed ratio and a stress transfer
 * factor, and converts it to and from an NBT compound.
 */
package com.alsator.topology;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Directed topology edge.
 */
public class TopologyEdge {

    private final BlockPos from;
    private final BlockPos to;
    private final float speedRatio;
    private final float stressTransfer;

    public TopologyEdge(BlockPos from, BlockPos to, float speedRatio, float stressTransfer) {
        this.from = from;
        this.to = to;
        this.speedRatio = speedRatio;
        this.stressTransfer = stressTransfer;
    }

    public BlockPos getFrom() { return from; }
    public BlockPos getTo() { return to; }
    public float getSpeedRatio() { return speedRatio; }
    public float getStressTransfer() { return stressTransfer; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Each position is packed into a single long, so load must unpack it with BlockPos.of
        // using the same key.
        tag.putLong("From", from.asLong());
        tag.putLong("To", to.asLong());
        tag.putFloat("SpeedRatio", speedRatio);
        tag.putFloat("StressTransfer", stressTransfer);
        return tag;
    }

    /**
     * Reads back exactly the four keys that save writes, so the edge keeps its direction and both
     * factors after a save and load.
     */
    public static TopologyEdge load(CompoundTag tag) {
        return new TopologyEdge(
                BlockPos.of(tag.getLong("From")),
                BlockPos.of(tag.getLong("To")),
                tag.getFloat("SpeedRatio"),
                tag.getFloat("StressTransfer"));
    }
}
