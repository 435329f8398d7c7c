/*
 * Stores a link to a block position in a dimension along with the kind of block targeted, and
 * round-trips it through a CompoundTag. The target type is never null: the setter, clear and load
 * all fall back to SAFETY_CLUTCH.
 */
package com.alsator.factorylogic;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class SafetyClutchLinkData {
    /**
     * The display names are text for getTargetDisplayName and are never used for parsing.
     */
    public enum TargetType {
        SAFETY_CLUTCH("Safety Clutch"),
        CONTROL_CLUTCH("Control Clutch"),
        KINETIC_FLYWHEEL("Kinetic Flywheel");

        private final String displayName;

        TargetType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Matches only exact constant names through valueOf. "CONTROL_CLUTCH" gives
         * CONTROL_CLUTCH, but the display name "Control Clutch", like null, blank or unknown text,
         * falls back to SAFETY_CLUTCH.
         */
        public static TargetType fromName(@Nullable String name) {
            if (name == null || name.isBlank()) {
                return SAFETY_CLUTCH;
            }
            try {
                return TargetType.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                return SAFETY_CLUTCH;
            }
        }
    }

    @Nullable
    private ResourceLocation dimensionId;
    @Nullable
    private BlockPos clutchPos;
    private TargetType targetType = TargetType.SAFETY_CLUTCH;

    @Nullable
    public ResourceLocation getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(@Nullable ResourceLocation dimensionId) {
        this.dimensionId = dimensionId;
    }

    @Nullable
    public BlockPos getClutchPos() {
        return clutchPos;
    }

    public void setClutchPos(@Nullable BlockPos clutchPos) {
        this.clutchPos = clutchPos;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(@Nullable TargetType targetType) {
        // A null argument resets to the default rather than storing null, so getTargetDisplayName
        // never has to handle null.
        this.targetType = targetType != null ? targetType : TargetType.SAFETY_CLUTCH;
    }

    public String getTargetDisplayName() {
        return targetType.getDisplayName();
    }

    /**
     * A link needs both a dimension and a position. The target type plays no part in this check.
     */
    public boolean isLinked() {
        return dimensionId != null && clutchPos != null;
    }

    public void clear() {
        this.dimensionId = null;
        this.clutchPos = null;
        this.targetType = TargetType.SAFETY_CLUTCH;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The type is always written by its constant name so that fromName can read it back.
        tag.putString("TargetType", targetType.name());
        if (dimensionId != null) {
            tag.putString("DimensionId", dimensionId.toString());
        }
        if (clutchPos != null) {
            tag.putLong("ClutchPos", clutchPos.asLong());
        }
        return tag;
    }

    public static SafetyClutchLinkData load(CompoundTag tag) {
        SafetyClutchLinkData data = new SafetyClutchLinkData();
        // A missing key passes null, which gives SAFETY_CLUTCH.
        data.targetType = TargetType.fromName(tag.contains("TargetType") ? tag.getString("TargetType") : null);
        if (tag.contains("DimensionId")) {
            // A malformed id parses to null, which leaves the link reading as not linked.
            data.dimensionId = ResourceLocation.tryParse(tag.getString("DimensionId"));
        }
        if (tag.contains("ClutchPos")) {
            data.clutchPos = BlockPos.of(tag.getLong("ClutchPos"));
        }
        return data;
    }
}
