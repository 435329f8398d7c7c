/*
 * Holds one component of the stress topology graph: where it is, what kind it is, its rotation and
 * stress figures, whether it supplies or heads rotation, and which node feeds it. Identity rests
 * on the block position alone, so sets and maps treat two snapshots of the same block as one node.
 * save and load round-trip every field through NBT, and load fills in defaults for keys a tag
 * lacks.
 */
package com.alsator.topology;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Represents a node in the stress topology graph.
 * Contains all information about a component's position, stress, and relationships.
 */
public class TopologyNode {
    
    private final BlockPos pos;
    private final String name;
    private final NodeType type;
    
    // Rotation data
    private float speed;
    private float stressImpact;
    private float capacityProvided;
    
    // Source/root detection, kept separate so a node can act as a root
    // without being a source itself.
    private boolean isSource;
    private boolean isRootLike;
    
    // Stress info
    private boolean isOverStressed;

    // Local rotational upstream node position.
    private final BlockPos upstreamPos;
    
    public TopologyNode(BlockPos pos, String name, NodeType type, float speed, 
                        float stressImpact, float capacityProvided, boolean isSource,
                        boolean isOverStressed) {
        // Derives isRootLike as isSource or a source NodeType and leaves upstreamPos null, so
        // nodes built this way have no parent link.
        this(pos, name, type, speed, stressImpact, capacityProvided, isSource,
            isSource || type.isSourceType(), isOverStressed, null);
    }

    public TopologyNode(BlockPos pos, String name, NodeType type, float speed, 
                        float stressImpact, float capacityProvided, boolean isSource,
                        boolean isRootLike, boolean isOverStressed,
                        BlockPos upstreamPos) {
        this.pos = pos;
        this.name = name;
        this.type = type;
        this.speed = speed;
        this.stressImpact = stressImpact;
        this.capacityProvided = capacityProvided;
        this.isSource = isSource;
        this.isRootLike = isRootLike;
        this.isOverStressed = isOverStressed;
        // A null upstreamPos stays null, meaning no parent. Otherwise the result of immutable() is
        // stored, so a MutableBlockPos argument changed later does not move the stored position.
        this.upstreamPos = upstreamPos != null ? upstreamPos.immutable() : null;
    }
    
    public BlockPos getPos() { return pos; }
    public String getName() { return name; }
    public NodeType getType() { return type; }
    public float getSpeed() { return speed; }
    /**
     * Speed is the only value settable after construction. Since equals and hashCode use only pos,
     * changing it leaves the node's place in a hash set or map unchanged.
     */
    public void setSpeed(float speed) { this.speed = speed; }
    public float getStressImpact() { return stressImpact; }
    public float getCapacityProvided() { return capacityProvided; }
    public boolean isSource() { return isSource; }
    /** True when this component can head a rotational-root section. */
    public boolean isRootLike() { return isRootLike; }
    /**
     * True for a root that is not flagged as a source. With the short constructor, a source
     * NodeType passed with isSource false gives isRootLike true and lands here.
     */
    public boolean isInferredRoot() { return isRootLike && !isSource; }
    /** True for root-like nodes and source node types. */
    public boolean isSourceLike() { return isRootLike || type.isSourceType(); }
    /** Local rotational input/upstream node position, or null when this node has no parent. */
    public BlockPos getUpstreamPos() { return upstreamPos; }
    public boolean isOverStressed() { return isOverStressed; }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof TopologyNode other)) return false;
        // Only pos is compared, so two nodes at one block with different names, types or speeds
        // are equal.
        return pos.equals(other.pos);
    }
    
    @Override
    public int hashCode() {
        return pos.hashCode();
    }
    
    /**
     * Serializes this node to NBT.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Pos", pos.asLong());
        tag.putString("Name", name);
        // Type is saved by ordinal, so reordering NodeType constants changes which type saved data
        // loads as.
        tag.putInt("Type", type.ordinal());
        tag.putFloat("Speed", speed);
        tag.putFloat("StressImpact", stressImpact);
        tag.putFloat("CapacityProvided", capacityProvided);
        tag.putBoolean("IsSource", isSource);
        tag.putBoolean("IsRootLike", isRootLike);
        tag.putBoolean("IsOverStressed", isOverStressed);
        // UpstreamPos is written only when present, and load reads its absence as null.
        if (upstreamPos != null) {
            tag.putLong("UpstreamPos", upstreamPos.asLong());
        }
        return tag;
    }
    
    /**
     * Deserializes a node from NBT.
     */
    public static TopologyNode load(CompoundTag tag) {
        // Ordinals above the last NodeType are capped to the last constant: with 24 constants, a
        // stored 30 loads as index 23. A missing Type key reads as 0, the first constant.
        NodeType type = NodeType.values()[Math.min(tag.getInt("Type"), NodeType.values().length - 1)];
        boolean isSource = tag.getBoolean("IsSource");
        // Tags without IsRootLike fall back to the short constructor's rule: isSource or a source
        // NodeType.
        boolean isRootLike = tag.contains("IsRootLike")
            ? tag.getBoolean("IsRootLike")
            : isSource || type.isSourceType();
        BlockPos upstreamPos = tag.contains("UpstreamPos")
            ? BlockPos.of(tag.getLong("UpstreamPos"))
            : null;
        return new TopologyNode(
            BlockPos.of(tag.getLong("Pos")),
            tag.getString("Name"),
            type,
            tag.getFloat("Speed"),
            tag.getFloat("StressImpact"),
            tag.getFloat("CapacityProvided"),
            isSource,
            isRootLike,
            tag.getBoolean("IsOverStressed"),
            upstreamPos
        );
    }
}
