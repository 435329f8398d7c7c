/*
 * Represents one directed link between two positions along with its speed ratio, and classifies it
 * as a ratio change or a plain reversal. It also converts itself to and from NBT using packed long
 * positions.
 */
package com.alsator.netscan.scan;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * A connection between two kinetic participants.
 *
 * <p>{@code speedRatio} is the ratio of {@code from} to {@code to}. Positive ratios are either
 * 1:1 or geared transfers; negative means the far side spins reversed.
 */
public final class ScanEdge {
    private final BlockPos from;
    private final BlockPos to;
    private final float speedRatio;

    public ScanEdge(BlockPos from, BlockPos to, float speedRatio) {
        // Copies are taken so the stored endpoints cannot change, which equals and hashCode depend
        // on.
        this.from = from.immutable();
        this.to = to.immutable();
        this.speedRatio = speedRatio;
    }

    public BlockPos from() { return from; }
    public BlockPos to() { return to; }
    public float speedRatio() { return speedRatio; }

    /** True when the ratio's magnitude differs from 1. */
    public boolean isRatioChange() { return Math.abs(Math.abs(speedRatio) - 1.0f) > 1e-4f; }
    /** True when this connection reverses direction at a 1:1 magnitude. */
    public boolean isReversal() { return speedRatio < 0.0f && !isRatioChange(); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("From", from.asLong());
        tag.putLong("To", to.asLong());
        tag.putFloat("Ratio", speedRatio);
        return tag;
    }

    public static ScanEdge load(CompoundTag tag) {
        return new ScanEdge(BlockPos.of(tag.getLong("From")),
                BlockPos.of(tag.getLong("To")),
                tag.getFloat("Ratio"));
    }

    @Override
    public boolean equals(Object o) {
        // The ratio is left out and direction counts, so A to B equals A to B with a different
        // ratio but does not equal B to A.
        return o instanceof ScanEdge e && from.equals(e.from) && to.equals(e.to);
    }

    @Override
    public int hashCode() { return from.hashCode() * 31 + to.hashCode(); }

    @Override
    public String toString() { return from.toShortString() + " -> " + to.toShortString() + " x" + speedRatio; }
}
