/*
 * Describes the area a scan covers from a position: origin block, heading in degrees, forward and
 * side chunk counts, a vertical window, a chunk stride and the policy for unknown cells. Every
 * instance passes through the constructor, which clamps the counts and normalizes the heading, so
 * values from settings, NBT or the network land in the same ranges. fromSettings builds the shape
 * from PathScanSettings, and load falls back to those defaults for a null or empty tag.
 */
package com.alsator.pathfinder.model;

import com.alsator.pathfinder.settings.PathScanSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public record ScanRegion(
        BlockPos origin,
        float yawDeg,
        int forwardChunks,
        int sideChunks,
        int verticalWindow,
        int chunkStride,
        UnknownPolicy unknownPolicy
) {
    public static final int SCHEMA_VERSION = 1;

    public ScanRegion {
        origin = origin == null ? BlockPos.ZERO : origin;
        yawDeg = normalizeYaw(yawDeg);
        forwardChunks = clamp(forwardChunks, 1, 10);
        sideChunks = clamp(sideChunks, 0, 3);
        verticalWindow = clamp(verticalWindow, 4, 256);
        // Any stride other than 2, including 0 or 3, becomes 1.
        chunkStride = chunkStride == 2 ? 2 : 1;
        unknownPolicy = unknownPolicy == null ? UnknownPolicy.BLOCK : unknownPolicy;
    }

    public static ScanRegion fromSettings(BlockPos origin, float yawDeg, PathScanSettings settings) {
        PathScanSettings resolved = settings == null ? PathScanSettings.defaults() : settings;
        return new ScanRegion(
                origin,
                yawDeg,
                resolved.forwardChunks(),
                resolved.sideChunks(),
                resolved.verticalWindow(),
                resolved.chunkStride(),
                resolved.unknownPolicy()
        );
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", SCHEMA_VERSION);
        tag.putLong("Origin", origin.asLong());
        tag.putFloat("YawDeg", yawDeg);
        tag.putInt("ForwardChunks", forwardChunks);
        tag.putInt("SideChunks", sideChunks);
        tag.putInt("VerticalWindow", verticalWindow);
        tag.putInt("ChunkStride", chunkStride);
        tag.putString("UnknownPolicy", unknownPolicy.name());
        return tag;
    }

    public static ScanRegion load(CompoundTag tag) {
        // Missing keys fall back one field at a time to 8 forward chunks, 3 side chunks, a window
        // of 192 and stride 1, and a missing yaw reads as 0. These literals are separate from
        // PathScanSettings.defaults().
        if (tag == null || tag.isEmpty()) {
            return fromSettings(BlockPos.ZERO, 0.0F, PathScanSettings.defaults());
        }
        return new ScanRegion(
                tag.contains("Origin") ? BlockPos.of(tag.getLong("Origin")) : BlockPos.ZERO,
                tag.getFloat("YawDeg"),
                tag.contains("ForwardChunks") ? tag.getInt("ForwardChunks") : 8,
                tag.contains("SideChunks") ? tag.getInt("SideChunks") : 3,
                tag.contains("VerticalWindow") ? tag.getInt("VerticalWindow") : 192,
                tag.contains("ChunkStride") ? tag.getInt("ChunkStride") : 1,
                UnknownPolicy.safeValueOf(tag.getString("UnknownPolicy"), UnknownPolicy.BLOCK)
        );
    }

    /**
     * writeEnum stores the policy by ordinal, so the encoding and decoding sides must share the
     * UnknownPolicy constant order.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeBlockPos(origin);
        buf.writeFloat(yawDeg);
        buf.writeVarInt(forwardChunks);
        buf.writeVarInt(sideChunks);
        buf.writeVarInt(verticalWindow);
        buf.writeVarInt(chunkStride);
        buf.writeEnum(unknownPolicy);
    }

    public static ScanRegion decode(FriendlyByteBuf buf) {
        return new ScanRegion(
                buf.readBlockPos(),
                buf.readFloat(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readEnum(UnknownPolicy.class)
        );
    }

    /**
     * Brings the yaw into -180 to 180 degrees: 370 gives 10, -190 gives -190 + 360 = 170, and 540
     * gives 180, which is kept.
     */
    private static float normalizeYaw(float yaw) {
        float normalized = yaw % 360.0F;
        if (normalized < -180.0F) {
            normalized += 360.0F;
        }
        if (normalized > 180.0F) {
            normalized -= 360.0F;
        }
        return normalized;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
