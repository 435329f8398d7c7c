/*
 * Describes where a handheld item is linked: a target type, dimension, block position and name,
 * with a round trip to NBT. A link counts only when its type is not NONE and both dimension and
 * position are set. load enforces this by clearing any partial data, and the name getter falls
 * back to the type's display name when no name is stored.
 */
package com.alsator.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Link target of a handheld item, stored as NBT.
 */
public class HandheldLinkData {
    
    /**
     * Display names serve as the fallback target name; NONE has an empty one.
     */
    public enum TargetType {
        NONE(""),
        STATS_DISPLAY("Stats Display"),
        STATS_RECORDER("Stats Recorder"),
        DISPATCH_BOARD("Cargo Dashboard");
        
        private final String displayName;
        
        TargetType(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    private TargetType targetType = TargetType.NONE;
    private @Nullable ResourceLocation dimensionId;
    private @Nullable BlockPos targetPos;
    private String targetName = "";
    
    public HandheldLinkData() {}
    
    /**
     * All three are required; a position without a dimension is still unlinked.
     */
    public boolean isLinked() {
        return targetType != TargetType.NONE && dimensionId != null && targetPos != null;
    }
    
    public void clear() {
        this.targetType = TargetType.NONE;
        this.dimensionId = null;
        this.targetPos = null;
        this.targetName = "";
    }
    
    /**
     * Type and name are always written. Dimension and position are written only when set, and the
     * position is packed into one long with BlockPos.asLong.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("TargetType", targetType.name());
        if (dimensionId != null) {
            tag.putString("Dimension", dimensionId.toString());
        }
        if (targetPos != null) {
            tag.putLong("TargetPos", targetPos.asLong());
        }
        tag.putString("TargetName", targetName);
        return tag;
    }
    
    public static HandheldLinkData load(CompoundTag tag) {
        HandheldLinkData data = new HandheldLinkData();
        // A null or empty tag gives NONE with no dimension, position or name.
        if (tag == null || tag.isEmpty()) return data;
        
        try {
            // A missing TargetType reads as an empty string, which valueOf rejects, so the type
            // falls back to NONE and the link is cleared below.
            data.targetType = TargetType.valueOf(tag.getString("TargetType"));
        } catch (IllegalArgumentException e) {
            data.targetType = TargetType.NONE;
        }
        
        if (tag.contains("Dimension")) {
            // A malformed dimension string parses to null, which also leaves the link unlinked.
            data.dimensionId = ResourceLocation.tryParse(tag.getString("Dimension"));
        }
        
        if (tag.contains("TargetPos")) {
            data.targetPos = BlockPos.of(tag.getLong("TargetPos"));
        }
        
        data.targetName = tag.getString("TargetName");
        // A blank stored name takes the type's display name, so a STATS_RECORDER target saved with
        // "" loads as "Stats Recorder".
        if (data.targetName.isEmpty() && data.targetType != TargetType.NONE) {
            data.targetName = data.targetType.getDisplayName();
        }
        
        // Validate - if missing critical data, reset to none
        if (!data.isLinked()) {
            data.clear();
        }
        
        return data;
    }
    
    // Getters and setters
    
    public TargetType getTargetType() {
        return targetType;
    }
    
    public void setTargetType(TargetType targetType) {
        // null is stored as NONE, which makes the link unlinked.
        this.targetType = targetType != null ? targetType : TargetType.NONE;
    }
    
    public @Nullable ResourceLocation getDimensionId() {
        return dimensionId;
    }
    
    public void setDimensionId(@Nullable ResourceLocation dimensionId) {
        this.dimensionId = dimensionId;
    }
    
    public @Nullable BlockPos getTargetPos() {
        return targetPos;
    }
    
    public void setTargetPos(@Nullable BlockPos targetPos) {
        this.targetPos = targetPos;
    }
    
    public String getTargetName() {
        // Falls back at read time as well, for names set to "" after loading.
        return targetName.isEmpty() ? targetType.getDisplayName() : targetName;
    }
    
    public void setTargetName(String targetName) {
        // null is stored as "", which the getter then replaces with the display name.
        this.targetName = targetName != null ? targetName : "";
    }
}
