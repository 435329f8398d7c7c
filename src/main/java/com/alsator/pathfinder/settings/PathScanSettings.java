/*
 * Holds the chunk-scan limits (forward and side reach, stride, per-tick budget, vertical window,
 * two-block-path allowance, unknown-cell policy, risk preset and cache lifetime) and persists them
 * to NBT and network buffers. The compact constructor clamps every field, and both load and decode
 * rebuild through it, so no stored or received value escapes the limits. load also upgrades tags
 * written by older schema versions before constructing.
 */
package com.alsator.pathfinder.settings;

import com.alsator.pathfinder.model.RiskPreset;
import com.alsator.pathfinder.model.UnknownPolicy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public record PathScanSettings(
    int forwardChunks,
    int sideChunks,
    int chunkStride,
    int chunksPerTick,
    int verticalWindow,
    boolean allowTwoBlockPaths,
    UnknownPolicy unknownPolicy,
    RiskPreset riskPreset,
    int cacheTtlTicks
) {
    public static final int SCHEMA_VERSION = 7;

    public static final int DEFAULT_FORWARD_CHUNKS = 8;

    public static final int DEFAULT_SIDE_CHUNKS = 3;

    public static final int DEFAULT_CHUNK_STRIDE = 1;

    public static final int DEFAULT_CHUNKS_PER_TICK = 6;

    public static final int DEFAULT_VERTICAL_WINDOW = 192;

    public static final boolean DEFAULT_ALLOW_TWO_BLOCK_PATHS = false;

    /**
     * At 20 ticks per second for five minutes this is 6000 ticks.
     */
    public static final int DEFAULT_CACHE_TTL_TICKS = 20 * 60 * 5;

    public static final int MAX_FORWARD_CHUNKS = 10;

    public static final int MAX_SIDE_CHUNKS = 3;

    public static final int MAX_CHUNKS_PER_TICK = 8;

    public static final int BACKWARD_CHUNKS = 3;

    /**
     * Worst-case chunk count: with 3 side chunks a row is 7 wide, so 10 forward rows plus 3
     * backward rows give 70 + 21 = 91.
     */
    public static final int MAX_SCAN_CHUNKS = MAX_FORWARD_CHUNKS * (MAX_SIDE_CHUNKS * 2 + 1)
        + BACKWARD_CHUNKS * (MAX_SIDE_CHUNKS * 2 + 1);

    public static final int MAX_PATHFINDER_ROUTE_CHUNKS = MAX_SCAN_CHUNKS;

    public PathScanSettings {
        forwardChunks = clamp(forwardChunks, 1, MAX_FORWARD_CHUNKS);
        sideChunks = clamp(sideChunks, 0, MAX_SIDE_CHUNKS);
        // Only 1 and 2 are valid strides; any other value, including 0 or 3, becomes 1.
        chunkStride = chunkStride == 2 ? 2 : 1;
        chunksPerTick = clamp(chunksPerTick, 1, MAX_CHUNKS_PER_TICK);
        verticalWindow = clamp(verticalWindow, 4, 256);
        unknownPolicy = unknownPolicy == null ? UnknownPolicy.BLOCK : unknownPolicy;
        riskPreset = riskPreset == null ? RiskPreset.BALANCED : riskPreset;
        // Cache lifetime is held between 200 and 36000 ticks, which is 10 seconds to 30 minutes at
        // 20 ticks per second.
        cacheTtlTicks = clamp(cacheTtlTicks, 200, 36000);
    }

    public static PathScanSettings defaults() {
        return new PathScanSettings(DEFAULT_FORWARD_CHUNKS, DEFAULT_SIDE_CHUNKS, DEFAULT_CHUNK_STRIDE,
            DEFAULT_CHUNKS_PER_TICK, DEFAULT_VERTICAL_WINDOW, DEFAULT_ALLOW_TWO_BLOCK_PATHS,
            UnknownPolicy.BLOCK, RiskPreset.BALANCED, DEFAULT_CACHE_TTL_TICKS);
    }

    /**
     * Counts the forward rectangle only, without backward chunks: with defaults it is 8 × (3·2+1)
     * = 56, and at most 70 when forward and side are at their maximums.
     */
    public int expectedChunkCount() {
        return forwardChunks * (sideChunks * 2 + 1);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", SCHEMA_VERSION);
        tag.putInt("ForwardChunks", forwardChunks);
        tag.putInt("SideChunks", sideChunks);
        tag.putInt("ChunkStride", chunkStride);
        tag.putInt("ChunksPerTick", chunksPerTick);
        tag.putInt("VerticalWindow", verticalWindow);
        tag.putBoolean("AllowTwoBlockPaths", allowTwoBlockPaths);
        tag.putString("UnknownPolicy", unknownPolicy.name());
        tag.putString("RiskPreset", riskPreset.name());
        tag.putInt("CacheTtlTicks", cacheTtlTicks);
        return tag;
    }

    public static PathScanSettings load(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return defaults();
        }
        // A missing Version is read as 0, so untagged data runs through every migration step
        // below. The fallbacks for missing ForwardChunks (6) and ChunksPerTick (2) are not the
        // current defaults.
        int loadedVersion = tag.contains("Version") ? tag.getInt("Version") : 0;
        int loadedForwardChunks = tag.contains("ForwardChunks") ? tag.getInt("ForwardChunks") : 6;
        int loadedSideChunks = tag.contains("SideChunks") ? tag.getInt("SideChunks") : DEFAULT_SIDE_CHUNKS;
        int loadedChunksPerTick = tag.contains("ChunksPerTick") ? tag.getInt("ChunksPerTick") : 2;
        int loadedVerticalWindow = tag.contains("VerticalWindow") ? tag.getInt("VerticalWindow") : DEFAULT_VERTICAL_WINDOW;
        boolean loadedAllowTwoBlockPaths = tag.contains("AllowTwoBlockPaths")
            ? tag.getBoolean("AllowTwoBlockPaths")
            : DEFAULT_ALLOW_TWO_BLOCK_PATHS;

        // Migration steps are cumulative and run in order. A tag below version 7 ends with forward
        // 8, side 3 and chunks-per-tick 6 whatever it stored, because the last two steps reset
        // those values after the earlier ones adjusted them.
        if (loadedVersion < 2 && loadedVerticalWindow == 12) {
            loadedVerticalWindow = DEFAULT_VERTICAL_WINDOW;
        }
        if (loadedVersion < 3) {
            // Doubles the older reach and rate, bounded between default and max: a stored forward
            // of 3 becomes max(8, 6) = 8, and a chunksPerTick of 2 becomes max(6, 4) = 6.
            loadedForwardChunks = Math.min(MAX_FORWARD_CHUNKS, Math.max(DEFAULT_FORWARD_CHUNKS, loadedForwardChunks * 2));
            loadedChunksPerTick = Math.min(MAX_CHUNKS_PER_TICK, Math.max(DEFAULT_CHUNKS_PER_TICK, loadedChunksPerTick * 2));
        }

        if (loadedVersion < 4) {
            loadedSideChunks = Math.max(DEFAULT_SIDE_CHUNKS, loadedSideChunks);
        }

        if (loadedVersion < 5) {
            loadedAllowTwoBlockPaths = DEFAULT_ALLOW_TWO_BLOCK_PATHS;
        }

        if (loadedVersion < 6) {
            loadedForwardChunks = DEFAULT_FORWARD_CHUNKS;
            loadedSideChunks = DEFAULT_SIDE_CHUNKS;
            loadedAllowTwoBlockPaths = DEFAULT_ALLOW_TWO_BLOCK_PATHS;
        }

        if (loadedVersion < 7) {
            loadedForwardChunks = DEFAULT_FORWARD_CHUNKS;
            loadedSideChunks = DEFAULT_SIDE_CHUNKS;
            loadedChunksPerTick = DEFAULT_CHUNKS_PER_TICK;
        }

        // ChunkStride, UnknownPolicy, RiskPreset and CacheTtlTicks are read without migration.
        // Unreadable enum names fall back to BLOCK and BALANCED, and the constructor then clamps
        // everything.
        return new PathScanSettings(loadedForwardChunks, loadedSideChunks,
            tag.contains("ChunkStride") ? tag.getInt("ChunkStride") : DEFAULT_CHUNK_STRIDE, loadedChunksPerTick,
            loadedVerticalWindow, loadedAllowTwoBlockPaths,
            UnknownPolicy.safeValueOf(tag.getString("UnknownPolicy"), UnknownPolicy.BLOCK),
            RiskPreset.safeValueOf(tag.getString("RiskPreset"), RiskPreset.BALANCED),
            tag.contains("CacheTtlTicks") ? tag.getInt("CacheTtlTicks") : DEFAULT_CACHE_TTL_TICKS);
    }

    /**
     * Writes fields in declaration order with no version or keys, so decode must read the same
     * sequence.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(forwardChunks);
        buf.writeVarInt(sideChunks);
        buf.writeVarInt(chunkStride);
        buf.writeVarInt(chunksPerTick);
        buf.writeVarInt(verticalWindow);
        buf.writeBoolean(allowTwoBlockPaths);
        buf.writeEnum(unknownPolicy);
        buf.writeEnum(riskPreset);
        buf.writeVarInt(cacheTtlTicks);
    }

    public static PathScanSettings decode(FriendlyByteBuf buf) {
        return new PathScanSettings(
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readBoolean(),
            buf.readEnum(UnknownPolicy.class),
            buf.readEnum(RiskPreset.class),
            buf.readVarInt()
        );
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
