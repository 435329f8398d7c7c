/*
 * Samples the top surface of loaded chunks into 64 packed map-color bytes per chunk and keeps them
 * per dimension as saved data. Chunk load events and refresh() push packed chunk positions into a
 * static bounded queue per dimension. Each post level tick polls up to BUDGET of them, skips
 * chunks no longer loaded, and stores the sample() output through put(), which marks the data
 * dirty only on change. Regions hold a presence bitset plus a flat byte array; load() and save()
 * round-trip them as NBT lists, and of() reads back copies.
 */
package com.alsator.chunkloader.map;

import com.alsator.chunkloader.core.CrownRegion;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Per-dimension store of map color samples: 64 bytes per chunk (8×8 cells,
 * each a packed MapColor id and shade), grouped into 32×32-chunk regions.
 * Chunks are queued when they load and sampled a few per level tick.
 */
@EventBusSubscriber(modid = "create_stats")
public final class CrownSamples extends SavedData {

    private static final String FILE = "create_stats_crown_samples";
    static final int BUDGET = 16;
    /**
     * Capacity of each dimension's queue; once 32768 positions are waiting, offer() returns false
     * and further positions are dropped until ticks drain it.
     */
    static final int QUEUE = 32768;

    /**
     * Chunks per region, 32 × 32, which sizes both the presence bitset and the sample array.
     */
    private static final int CHUNKS = 1024;

    /**
     * Shared by the event handlers and refresh(). Being static, it outlives any one SavedData
     * instance and is emptied only by onServerStopped(). Each dimension's queue is created on its
     * first load or refresh.
     */
    private static final Map<ResourceKey<Level>, ArrayBlockingQueue<Long>> WAITING = new ConcurrentHashMap<>();

    /**
     * One 32×32-chunk region: present holds 1024 bits in 16 longs, one per slot, and samples holds
     * 64 bytes per slot, 65536 in all. A slot's bytes count only when its bit is set.
     */
    private static final class Region {
        final long[] present = new long[CHUNKS / 64];
        final byte[] samples = new byte[CHUNKS * 64];
    }

    /**
     * Keyed by CrownRegion.pack of the two region coordinates; regions are created on the first
     * put into them and never removed.
     */
    private final Long2ObjectOpenHashMap<Region> regions = new Long2ObjectOpenHashMap<>();

    public static CrownSamples get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CrownSamples::new, CrownSamples::load), FILE);
    }

    /** Floored local slot: stable for every possible (negative) chunk coordinate. */
    private static int slot(int chunkX, int chunkZ) {
        // Row-major index 0..1023 with z as the row; floorMod keeps negative coordinates in range,
        // e.g. chunk (-1, 33) gives 1 * 32 + 31 = 63.
        return Math.floorMod(chunkZ, 32) * 32
                + Math.floorMod(chunkX, 32);
    }

    /** The chunk's 64-byte sample block, or null if never sampled. */
    @Nullable
    public byte[] of(int chunkX, int chunkZ) {
        Region r = regions.get(CrownRegion.pack(CrownRegion.regionOf(chunkX), CrownRegion.regionOf(chunkZ)));
        int local = slot(chunkX, chunkZ);
        // Bit local & 63 of word local >>> 6 marks the slot as sampled; slot 63 is word 0 bit 63,
        // slot 64 is word 1 bit 0.
        if (r == null || (r.present[local >>> 6] & (1L << (local & 63))) == 0) return null;
        int o = local * 64;
        // Returns a new array, so callers cannot change the stored samples; slot 63 reads offsets
        // 4032 to 4095.
        return Arrays.copyOfRange(r.samples, o, o + 64);
    }

    /** Overwrites a chunk's samples; clean when the bytes are unchanged. */
    void put(int chunkX, int chunkZ, byte[] samples) {
        Region r = regions.computeIfAbsent(
                CrownRegion.pack(CrownRegion.regionOf(chunkX), CrownRegion.regionOf(chunkZ)), k -> new Region());
        int local = slot(chunkX, chunkZ), o = local * 64;
        boolean known = (r.present[local >>> 6] & (1L << (local & 63))) != 0;
        // Skipping identical bytes avoids setDirty(), so a re-queued chunk whose surface hasn't
        // changed adds nothing to the next save.
        if (known && Arrays.equals(r.samples, o, o + 64, samples, 0, samples.length)) return;
        System.arraycopy(samples, 0, r.samples, o, 64);
        // The bit is set after the bytes are written, and setDirty() makes the next save include
        // the region.
        r.present[local >>> 6] |= 1L << (local & 63);
        setDirty();
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var pos = event.getChunk().getPos();
        // Stores the position as ChunkPos.toLong(). A chunk loaded again is queued again, and
        // put() absorbs the duplicate.
        WAITING.computeIfAbsent(level.dimension(), k -> new ArrayBlockingQueue<>(QUEUE))
                .offer(pos.toLong());
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ArrayBlockingQueue<Long> waiting = WAITING.get(level.dimension());
        // Returns without touching the saved data when this dimension has nothing queued.
        if (waiting == null || waiting.isEmpty()) return;
        CrownSamples s = null;
        // BUDGET caps polls, not samples: entries skipped because their chunk unloaded still use
        // up the tick's share.
        for (int i = 0; i < BUDGET; i++) {
            Long w = waiting.poll();
            if (w == null) break;
            // The chunk may have unloaded again since it was queued.
            LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(w), ChunkPos.getZ(w));
            if (chunk == null) continue;
            // The saved data is fetched only once a chunk is actually sampled, then reused for the
            // rest of the tick.
            if (s == null) s = get(level);
            s.put(ChunkPos.getX(w), ChunkPos.getZ(w), sample(level, chunk));
        }
    }

    /**
     * Queues every currently loaded chunk in [cx0, cx1) × [cz0, cz1) for
     * resampling. Unloaded chunks are skipped, so stored samples are kept.
     */
    public static void refresh(ServerLevel level, int cx0, int cz0, int cx1, int cz1) {
        // Uses the same queue as chunk loads, so refreshed chunks are sampled behind whatever is
        // already waiting.
        ArrayBlockingQueue<Long> queue = WAITING.computeIfAbsent(level.dimension(), k -> new ArrayBlockingQueue<>(QUEUE));
        // Bounds are half-open: e.g. (0, 0, 2, 2) checks four chunks, and cx1 <= cx0 or cz1 <= cz0
        // queues nothing.
        for (int cz = cz0; cz < cz1; cz++) for (int cx = cx0; cx < cx1; cx++) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
            if (chunk != null) queue.offer(ChunkPos.asLong(cx, cz));
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Without this, the static queues would carry positions into the next server started in
        // the same process.
        WAITING.clear();
    }

    /**
     * Samples all 64 cells from the top surface. Water gets MapColor.WATER
     * with a shade from its depth; land gets its own color with a shade from
     * the slope towards the north.
     */
    static byte[] sample(ServerLevel level, LevelChunk chunk) {
        byte[] out = new byte[64];
        ChunkPos cp = chunk.getPos();
        // Cells whose surface lies below sea are left 0, as are cells with no colored block found
        // in the walk down.
        int sea = level.getMinBuildHeight();
        // Northern neighbour, for the slope of the first rows.
        LevelChunk north = level.getChunkSource().getChunkNow(cp.x, cp.z - 1);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int tz = 0; tz < 8; tz++) {
            for (int tx = 0; tx < 8; tx++) {
                // CrownSampleShade.readAt turns the cell index into the local block column read
                // for that cell.
                int lx = CrownSampleShade.readAt(tx), lz = CrownSampleShade.readAt(tz);

                int topY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz);
                if (topY < sea) continue;

                pos.set(cp.getMinBlockX() + lx, topY, cp.getMinBlockZ() + lz);
                BlockState state = chunk.getBlockState(pos);
                MapColor color = state.getMapColor(level, pos);
                // Walk down past blocks without a map color, at most 16 steps.
                for (int drop = 0; color == MapColor.NONE && topY > sea && drop < 16; drop++) {
                    // setY moves pos itself, so the color lookup and the water and slope steps
                    // after the loop use the lowered position.
                    state = chunk.getBlockState(pos.setY(topY - 1));
                    color = state.getMapColor(level, pos);
                    topY--;
                }
                if (color == MapColor.NONE) continue;

                int elev;
                if (state.getFluidState().is(FluidTags.WATER)) {
                    // Depth: count water blocks downwards, at most 12.
                    int depth = 0;
                    // A separate cursor, so pos keeps the surface position used for the shade. The
                    // count stops after 12 blocks, below sea, or at the first block whose fluid
                    // isn't water.
                    BlockPos.MutableBlockPos s = pos.mutable();
                    while (depth < 12 && s.getY() >= sea && chunk.getFluidState(s).is(FluidTags.WATER)) {
                        depth++; s.move(0, -1, 0);
                    }
                    color = MapColor.WATER;
                    // The shade is chosen from the depth and from the block x and z.
                    elev = CrownSampleShade.water(depth, pos.getX(), pos.getZ());
                } else {
                    // Surface two blocks north, reaching into the northern
                    // neighbour near the chunk edge.
                    int northTop;
                    if (lz - 2 >= 0) {
                        northTop = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz - 2);
                    } else if (north != null) {
                        // Near the edge the row wraps into the neighbour: lz 0 reads its row 14,
                        // and lz 1 reads its row 15.
                        northTop = north.getHeight(Heightmap.Types.WORLD_SURFACE, lx, 16 + lz - 2);
                    } else {
                        northTop = topY; // unloaded: neutral, no slope
                    }
                    elev = CrownSampleShade.land(topY, northTop);
                }
                // Row-major cell index with rows of 8 along z, the layout of() hands back.
                out[tz * 8 + tx] = CrownSampleShade.pack(color.id, elev);
            }
        }
        return out;
    }

    // --- persistence ---

    private static CrownSamples load(CompoundTag tag, HolderLookup.Provider provider) {
        CrownSamples s = new CrownSamples();
        ListTag list = tag.getList("Regions", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            long[] present = e.getLongArray("Present");
            byte[] samples = e.getByteArray("Samples");
            Region r = new Region();
            // An entry whose arrays are not exactly 16 longs and 65536 bytes is skipped, so every
            // loaded region has the sizes the slot arithmetic relies on.
            if (present.length != r.present.length || samples.length != r.samples.length) continue;
            System.arraycopy(present, 0, r.present, 0, present.length);
            System.arraycopy(samples, 0, r.samples, 0, samples.length);
            s.regions.put(e.getLong("Region"), r);
        }
        return s;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag regions = new ListTag();
        // Writes each region's key and both arrays whole, the layout load() checks for.
        for (var e : this.regions.long2ObjectEntrySet()) {
            CompoundTag t = new CompoundTag();
            t.putLong("Region", e.getLongKey());
            t.putLongArray("Present", e.getValue().present);
            t.putByteArray("Samples", e.getValue().samples);
            regions.add(t);
        }
        tag.put("Regions", regions);
        return tag;
    }
}
