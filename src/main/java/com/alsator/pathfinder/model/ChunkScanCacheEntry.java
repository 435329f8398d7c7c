/*
 * Holds the cached scan result for one chunk: its coordinates, the tick of the last scan, the tick
 * since which it has been dirty, a loaded flag, a summary hash, two compressed byte payloads for
 * cells and heights, counts of passable, marginal and blocked cells, and hazard bits. Every
 * instance passes through the compact constructor, so entries built by callers, load or decode all
 * get the same payload and count checks. save and load map fields to named NBT keys. encode and
 * decode use a fixed field order that the two methods must keep in step.
 */
package com.alsator.pathfinder.model;

import com.alsator.pathfinder.util.PathfinderNbt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public record ChunkScanCacheEntry(
        int chunkX,
        int chunkZ,
        long lastScannedTick,
        long dirtySinceTick,
        boolean loaded,
        int summaryHash,
        byte[] compressedCellPayload,
        byte[] compressedHeightPayload,
        int passableCount,
        int marginalCount,
        int blockedCount,
        int hazardFlags
) {
    /**
     * save writes this under the Version key; load reads fields by key and never consults it.
     */
    public static final int SCHEMA_VERSION = 2;

    /**
     * Both payloads go through PathfinderNbt.safePayload, and negative counts are raised to zero,
     * so a count of -5 is stored as 0; hazardFlags and summaryHash are kept as given.
     */
    public ChunkScanCacheEntry {
        compressedCellPayload = PathfinderNbt.safePayload(compressedCellPayload);
        compressedHeightPayload = PathfinderNbt.safePayload(compressedHeightPayload);
        passableCount = Math.max(0, passableCount);
        marginalCount = Math.max(0, marginalCount);
        blockedCount = Math.max(0, blockedCount);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", SCHEMA_VERSION);
        tag.putInt("ChunkX", chunkX);
        tag.putInt("ChunkZ", chunkZ);
        tag.putLong("LastScannedTick", lastScannedTick);
        tag.putLong("DirtySinceTick", dirtySinceTick);
        tag.putBoolean("Loaded", loaded);
        tag.putInt("SummaryHash", summaryHash);
        tag.putByteArray("Payload", compressedCellPayload);
        tag.putByteArray("HeightPayload", compressedHeightPayload);
        tag.putInt("Passable", passableCount);
        tag.putInt("Marginal", marginalCount);
        tag.putInt("Blocked", blockedCount);
        tag.putInt("HazardFlags", hazardFlags);
        return tag;
    }

    public static ChunkScanCacheEntry load(CompoundTag tag) {
        if (tag == null) {
            // A null tag gives a not-loaded entry at chunk 0,0 with zero ticks and empty payloads;
            // in a present tag, missing keys read as zero, false or an empty array.
            return new ChunkScanCacheEntry(0, 0, 0L, 0L, false, 0, new byte[0], new byte[0], 0, 0, 0, 0);
        }
        return new ChunkScanCacheEntry(
                tag.getInt("ChunkX"),
                tag.getInt("ChunkZ"),
                tag.getLong("LastScannedTick"),
                tag.getLong("DirtySinceTick"),
                tag.getBoolean("Loaded"),
                tag.getInt("SummaryHash"),
                tag.getByteArray("Payload"),
                tag.getByteArray("HeightPayload"),
                tag.getInt("Passable"),
                tag.getInt("Marginal"),
                tag.getInt("Blocked"),
                tag.getInt("HazardFlags")
        );
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(chunkX);
        buf.writeVarInt(chunkZ);
        buf.writeVarLong(lastScannedTick);
        buf.writeVarLong(dirtySinceTick);
        buf.writeBoolean(loaded);
        buf.writeInt(summaryHash);
        buf.writeByteArray(compressedCellPayload);
        buf.writeByteArray(compressedHeightPayload);
        buf.writeVarInt(passableCount);
        buf.writeVarInt(marginalCount);
        buf.writeVarInt(blockedCount);
        buf.writeVarInt(hazardFlags);
    }

    /**
     * Reads fields in exactly the order encode writes them. readByteArray rejects a declared
     * length above 16384 bytes before safePayload runs, and the constructor then applies
     * safePayload again.
     */
    public static ChunkScanCacheEntry decode(FriendlyByteBuf buf) {
        return new ChunkScanCacheEntry(
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarLong(),
                buf.readVarLong(),
                buf.readBoolean(),
                buf.readInt(),
                PathfinderNbt.safePayload(buf.readByteArray(16384)),
                PathfinderNbt.safePayload(buf.readByteArray(16384)),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt()
        );
    }
}
