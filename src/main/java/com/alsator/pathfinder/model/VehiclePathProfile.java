/*
 * Holds a vehicle's size, step, slope, turning and speed limits plus a risk preset, and moves them
 * through NBT (save/load) and network buffers (encode/decode). Every path that builds an instance,
 * including load and decode, goes through the compact constructor. Stored or received values are
 * therefore always clamped into range, and a null preset becomes BALANCED.
 */
package com.alsator.pathfinder.model;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public record VehiclePathProfile(
    float widthBlocks,
    float heightBlocks,
    int maxSafeStep,
    float maxSlope,
    float turnRadiusBlocks,
    float preferredSpeed,
    RiskPreset riskPreset
) {
    public static final int SCHEMA_VERSION = 1;

    /**
     * Clamps every field before assignment, so callers never see out-of-range values; for example,
     * a width of 0.2 becomes 1 and a turn radius of 100 becomes 64.
     */
    public VehiclePathProfile {
        widthBlocks = clamp(widthBlocks, 1F, 16F);
        heightBlocks = clamp(heightBlocks, 1F, 16F);
        // Step height is limited to 0..2 blocks: 5 becomes 2 and -1 becomes 0.
        maxSafeStep = Math.max(0, Math.min(2, maxSafeStep));
        maxSlope = clamp(maxSlope, 0F, 4F);
        turnRadiusBlocks = clamp(turnRadiusBlocks, 1F, 64F);
        preferredSpeed = clamp(preferredSpeed, 0.5F, 64F);
        riskPreset = riskPreset == null ? RiskPreset.BALANCED : riskPreset;
    }

    public static VehiclePathProfile defaultOtomobil() {
        return new VehiclePathProfile(3F, 3F, 1, 1F, 6F, 8F, RiskPreset.BALANCED);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", SCHEMA_VERSION);
        tag.putFloat("WidthBlocks", widthBlocks);
        tag.putFloat("HeightBlocks", heightBlocks);
        tag.putInt("MaxSafeStep", maxSafeStep);
        tag.putFloat("MaxSlope", maxSlope);
        tag.putFloat("TurnRadiusBlocks", turnRadiusBlocks);
        tag.putFloat("PreferredSpeed", preferredSpeed);
        tag.putString("RiskPreset", riskPreset.name());
        return tag;
    }

    public static VehiclePathProfile load(CompoundTag tag) {
        // A null or empty tag yields the defaultOtomobil profile. Otherwise each missing key falls
        // back separately to that profile's value, and an unreadable RiskPreset string falls back
        // through safeValueOf.
        if (tag == null || tag.isEmpty()) {
            return defaultOtomobil();
        }
        VehiclePathProfile fallback = defaultOtomobil();
        return new VehiclePathProfile(
            tag.contains("WidthBlocks") ? tag.getFloat("WidthBlocks") : fallback.widthBlocks,
            tag.contains("HeightBlocks") ? tag.getFloat("HeightBlocks") : fallback.heightBlocks,
            tag.contains("MaxSafeStep") ? tag.getInt("MaxSafeStep") : fallback.maxSafeStep,
            tag.contains("MaxSlope") ? tag.getFloat("MaxSlope") : fallback.maxSlope,
            tag.contains("TurnRadiusBlocks") ? tag.getFloat("TurnRadiusBlocks") : fallback.turnRadiusBlocks,
            tag.contains("PreferredSpeed") ? tag.getFloat("PreferredSpeed") : fallback.preferredSpeed,
            RiskPreset.safeValueOf(tag.getString("RiskPreset"), fallback.riskPreset)
        );
    }

    /**
     * Field order and types here must match decode exactly, since the buffer carries no keys;
     * maxSafeStep is the only VarInt.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeFloat(widthBlocks);
        buf.writeFloat(heightBlocks);
        buf.writeVarInt(maxSafeStep);
        buf.writeFloat(maxSlope);
        buf.writeFloat(turnRadiusBlocks);
        buf.writeFloat(preferredSpeed);
        buf.writeEnum(riskPreset);
    }

    public static VehiclePathProfile decode(FriendlyByteBuf buf) {
        return new VehiclePathProfile(
            buf.readFloat(),
            buf.readFloat(),
            buf.readVarInt(),
            buf.readFloat(),
            buf.readFloat(),
            buf.readFloat(),
            buf.readEnum(RiskPreset.class)
        );
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
