/*
 * Holds the state kept for one telemetry source: a fixed id, position, type, an optional user
 * label, first-connect and last-data ticks, an active flag, and an optional observed target block.
 * Labels resolve by priority: the user label, then the observed target's name and position, then
 * type and position. save and load round-trip through a CompoundTag. Empty strings stand for null
 * labels, and the observed-target keys are written only when present.
 */
package com.alsator.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Configuration for a single telemetry source.
 */
public class SourceConfig {
    
    /**
     * Set only in the constructor, so it is the one value that cannot change after creation.
     */
    private final String sourceId;
    private String userLabel;               // User-facing label (override)
    private BlockPos sourcePos;             // Block position of the telemetry source
    private String sourceType;
    /**
     * Starts at 0. Only its setter and load change it.
     */
    private long firstConnectTick;          // When the source first connected
    private long lastDataTick;              // Last time data was received
    private boolean active;                 // Whether source is currently transmitting
    
    // Observed target block. Optional: only used as a fallback label when the user
    // hasn't set an explicit one.
    private BlockPos observedTargetPos;
    private String observedTargetLabel;
    
    /**
     * Timestamps start at 0 and active starts true. Callers set the connect tick separately.
     */
    public SourceConfig(String sourceId, BlockPos sourcePos, String sourceType) {
        this.sourceId = sourceId;
        this.sourcePos = sourcePos;
        this.sourceType = sourceType;
        this.firstConnectTick = 0;
        this.lastDataTick = 0;
        this.active = true;
        this.userLabel = null;
        this.observedTargetPos = null;
        this.observedTargetLabel = null;
    }
    
    /**
     * Gets the display label for this source.
     * Returns user label if set, otherwise auto-generates from source type and position.
     */
    public String getDisplayLabel() {
        // An empty user label counts as unset, which matches how save and load encode a missing
        // label.
        if (userLabel != null && !userLabel.isEmpty()) {
            return userLabel;
        }
        // Needs a non-null sourcePos. A type T at 10, 64, -5 gives "T @ 10, 64, -5".
        return sourceType + " @ " + sourcePos.toShortString();
    }
    
    /** Position of the observed target block (null if none). */
    public BlockPos getObservedTargetPos() { return observedTargetPos; }
    
    /** Name of the observed target block (null if none). */
    public String getObservedTargetLabel() { return observedTargetLabel; }
    
    public boolean hasObservedTarget() {
        // Needs both a position and a non-empty label. A position alone does not count.
        return observedTargetPos != null && observedTargetLabel != null && !observedTargetLabel.isEmpty();
    }
    
    /**
     * Updates the observed target. Returns true if the stored value actually changed.
     */
    public boolean setObservedTarget(BlockPos pos, String label) {
        boolean changed = false;
        // The first test catches a change between null and non-null. The second catches two
        // different non-null positions. Equal positions leave changed false.
        if ((observedTargetPos == null) != (pos == null)
                || (observedTargetPos != null && !observedTargetPos.equals(pos))) {
            observedTargetPos = pos;
            changed = true;
        }
        String newLabel = label == null ? null : label;
        // The label gets the same two-part comparison as the position.
        if ((observedTargetLabel == null) != (newLabel == null)
                || (observedTargetLabel != null && !observedTargetLabel.equals(newLabel))) {
            observedTargetLabel = newLabel;
            changed = true;
        }
        // Both fields are compared independently, so a change to only the label still returns
        // true.
        return changed;
    }
    
    /** Forgets the observed target. */
    public boolean clearObservedTarget() {
        // Returns true only if a position or a label was stored before.
        return setObservedTarget(null, null);
    }
    
    /**
     * The best label to show for this source: the user-set label if present, then the
     * observed target block's name and position, then the generic auto-generated label
     * (type + position).
     */
    public String getObservedDisplayLabel() {
        if (userLabel != null && !userLabel.isEmpty()) {
            return userLabel;
        }
        if (hasObservedTarget()) {
            return observedTargetLabel + " @ " + observedTargetPos.toShortString();
        }
        // Falls through to the type-and-position label, because the user label was already found
        // unset.
        return getDisplayLabel();
    }
    
    // Getters and setters
    
    public String getSourceId() {
        return sourceId;
    }
    
    public String getUserLabel() {
        return userLabel;
    }
    
    public void setUserLabel(String label) {
        this.userLabel = label;
    }
    
    public BlockPos getSourcePos() {
        return sourcePos;
    }
    
    public void setSourcePos(BlockPos pos) {
        this.sourcePos = pos;
    }
    
    public String getSourceType() {
        return sourceType;
    }
    
    public void setSourceType(String type) {
        this.sourceType = type;
    }
    
    public long getFirstConnectTick() {
        return firstConnectTick;
    }
    
    public void setFirstConnectTick(long tick) {
        this.firstConnectTick = tick;
    }
    
    public long getLastDataTick() {
        return lastDataTick;
    }
    
    public void setLastDataTick(long tick) {
        this.lastDataTick = tick;
        // Receiving data also marks the source active, so an inactive source becomes active again
        // on its next data tick.
        this.active = true;
    }
    
    public boolean isActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    /**
     * Saves this source config to NBT.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", sourceId);
        // A null label is written as an empty string, and load maps it back to null.
        tag.putString("UserLabel", userLabel != null ? userLabel : "");
        // Packs the position into a long. sourcePos must be non-null here.
        tag.putLong("Pos", sourcePos.asLong());
        tag.putString("Type", sourceType);
        tag.putLong("FirstConnect", firstConnectTick);
        tag.putLong("LastData", lastDataTick);
        tag.putBoolean("Active", active);
        // Written only when present, so load leaves the observed fields null otherwise.
        if (observedTargetPos != null) {
            tag.putLong("ObsPos", observedTargetPos.asLong());
        }
        if (observedTargetLabel != null && !observedTargetLabel.isEmpty()) {
            tag.putString("ObsLabel", observedTargetLabel);
        }
        return tag;
    }
    
    /**
     * Loads a source config from NBT.
     */
    public static SourceConfig load(CompoundTag tag) {
        BlockPos pos = BlockPos.of(tag.getLong("Pos"));
        SourceConfig config = new SourceConfig(
            tag.getString("Id"),
            pos,
            tag.getString("Type")
        );
        
        String label = tag.getString("UserLabel");
        config.userLabel = label.isEmpty() ? null : label;
        
        config.firstConnectTick = tag.getLong("FirstConnect");
        config.lastDataTick = tag.getLong("LastData");
        // Overrides the constructor's default of true. A missing Active key reads false.
        config.active = tag.getBoolean("Active");
        
        if (tag.contains("ObsPos")) {
            // A saved position without a label still loads, but hasObservedTarget then stays
            // false.
            config.observedTargetPos = BlockPos.of(tag.getLong("ObsPos"));
        }
        if (tag.contains("ObsLabel")) {
            String obsLabel = tag.getString("ObsLabel");
            config.observedTargetLabel = obsLabel.isEmpty() ? null : obsLabel;
        }
        
        return config;
    }
}
