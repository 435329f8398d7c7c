/*
 * Holds a fixed snapshot of one kinetic block: its descriptive fields, live readings and the
 * position it is driven from. The constructor swaps null name and id for empty strings and a null
 * kind for OTHER, so the getters never return null for them. withLive builds a fresh snapshot that
 * keeps everything but speed, stress, capacity and overstress. save and load round-trip it through
 * an NBT compound. Because equality rests on position, a set or map keeps one snapshot per block
 * whatever its readings.
 */
package com.alsator.netscan.scan;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * One block in a kinetic network, with its live values captured at scan time. Immutable.
 *
 * <p>{@code pos} is the sole identity ({@link #equals} and {@link #hashCode} use only it).
 */
public final class ScanNode {
    private final BlockPos pos;
    private final String name;
    private final String blockId;
    private final ScanNodeKind kind;
    private final float speed;
    private final float stressImpact;
    private final float capacityProvided;
    /** Create's own stress coefficient for this block: base impact = abs(speed) * coefficient. */
    private final float stressCoefficient;
    private final boolean source;
    private final boolean overStressed;
    /** Position this node takes its rotation from; may be null. */
    private final BlockPos upstream;

    public ScanNode(BlockPos pos, String name, String blockId, ScanNodeKind kind, float speed,
                    float stressImpact, float capacityProvided, float stressCoefficient,
                    boolean source, boolean overStressed, BlockPos upstream) {
        // Stores an immutable copy so a mutable position passed in cannot change the node later; a
        // null pos throws here.
        this.pos = pos.immutable();
        this.name = name == null ? "" : name;
        this.blockId = blockId == null ? "" : blockId;
        this.kind = kind == null ? ScanNodeKind.OTHER : kind;
        this.speed = speed;
        this.stressImpact = stressImpact;
        this.capacityProvided = capacityProvided;
        this.stressCoefficient = stressCoefficient;
        this.source = source;
        this.overStressed = overStressed;
        // Upstream stays null when absent, which makes save leave out the "Up" key.
        this.upstream = upstream == null ? null : upstream.immutable();
    }

    public BlockPos pos() { return pos; }
    public String name() { return name; }
    public String blockId() { return blockId; }
    public ScanNodeKind kind() { return kind; }
    public float speed() { return speed; }
    public float stressImpact() { return stressImpact; }
    public float capacityProvided() { return capacityProvided; }
    public float stressCoefficient() { return stressCoefficient; }
    public boolean isSource() { return source; }
    public boolean isOverStressed() { return overStressed; }
    /** Position this node takes its rotation from; may be null. */
    public BlockPos upstream() { return upstream; }

    /** Stress drawn for display, as a magnitude. */
    public float drawnStress() { return Math.abs(stressImpact); }

    /** Returns a copy with only the live values refreshed. */
    public ScanNode withLive(float newSpeed, float newStressImpact, float newCapacity, boolean newOverStressed) {
        // Keeps pos, so the result equals this node and replaces it in sets and maps keyed by
        // node.
        return new ScanNode(pos, name, blockId, kind, newSpeed, newStressImpact, newCapacity,
                stressCoefficient, source, newOverStressed, upstream);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The position is packed into one long; load reverses it with BlockPos.of.
        tag.putLong("Pos", pos.asLong());
        tag.putString("Name", name);
        tag.putString("Id", blockId);
        // The kind is written as an ordinal, so reordering ScanNodeKind changes what saved tags
        // mean; an out-of-range value loads as OTHER.
        tag.putInt("Kind", kind.ordinal());
        tag.putFloat("Speed", speed);
        tag.putFloat("Stress", stressImpact);
        tag.putFloat("Capacity", capacityProvided);
        tag.putFloat("Coeff", stressCoefficient);
        tag.putBoolean("Source", source);
        tag.putBoolean("Over", overStressed);
        // The key is written only when there is an upstream, and load tests for it to restore
        // null.
        if (upstream != null) tag.putLong("Up", upstream.asLong());
        return tag;
    }

    public static ScanNode load(CompoundTag tag) {
        return new ScanNode(
                BlockPos.of(tag.getLong("Pos")),
                tag.getString("Name"),
                tag.getString("Id"),
                ScanNodeKind.byOrdinal(tag.getInt("Kind")),
                tag.getFloat("Speed"),
                tag.getFloat("Stress"),
                tag.getFloat("Capacity"),
                tag.getFloat("Coeff"),
                tag.getBoolean("Source"),
                tag.getBoolean("Over"),
                tag.contains("Up") ? BlockPos.of(tag.getLong("Up")) : null);
    }

    @Override
    public boolean equals(Object o) {
        // A null or foreign object fails the pattern match and gives false.
        return o instanceof ScanNode n && pos.equals(n.pos);
    }

    @Override
    public int hashCode() {
        return pos.hashCode();
    }

    @Override
    public String toString() {
        // Shows the short position form, the kind and the display name, e.g. "ScanNode[1, 64, -3
        // MACHINE Press]".
        return "ScanNode[" + pos.toShortString() + " " + kind + " " + name + "]";
    }
}
