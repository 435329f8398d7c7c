/*
 * Immutable pairing of a prop position and a governor position, with an optional calibrated K and
 * a yaw factor, converted to and from a CompoundTag. The presence of NBT keys, rather than a
 * stored flag, marks which optional values exist.
 */
package com.alsator.flight;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public record FccBinding(BlockPos prop, BlockPos governor, boolean calibratedGainValid, double calibratedK, double yawFactor) {
    /**
     * Creates an uncalibrated binding with K and yaw factor set to zero.
     */
    public FccBinding(BlockPos prop, BlockPos governor) {
        this(prop, governor, false, 0.0, 0.0);
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Prop", prop.asLong());
        tag.putLong("Governor", governor.asLong());
        // K is written under "CommandK" only when it is valid. On load, the presence of that key
        // alone restores calibratedGainValid.
        if (calibratedGainValid) {
            tag.putDouble("CommandK", calibratedK);
        }
        // A zero yaw factor is left out. Load treats a missing key as 0.0, so the value still
        // round-trips.
        if (yawFactor != 0.0) {
            tag.putDouble("YawFactor", yawFactor);
        }
        return tag;
    }

    @Nullable
    public static FccBinding fromNbt(CompoundTag tag) {
        // Returns null for a null tag or a tag missing either position, so callers must check the
        // result.
        if (tag == null) {
            return null;
        }
        if (!tag.contains("Prop") || !tag.contains("Governor")) {
            return null;
        }

        BlockPos prop = BlockPos.of(tag.getLong("Prop"));
        BlockPos governor = BlockPos.of(tag.getLong("Governor"));
        boolean calibrated = tag.contains("CommandK");
        double calibratedK = calibrated ? tag.getDouble("CommandK") : 0.0;
        double yawFactor = tag.contains("YawFactor") ? tag.getDouble("YawFactor") : 0.0;
        return new FccBinding(prop, governor, calibrated, calibratedK, yawFactor);
    }
}
