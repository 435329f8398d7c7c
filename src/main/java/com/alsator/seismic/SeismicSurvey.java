/*
 * Connects a ShellScan to a live server level. The scan calls section, kindAt and covered to read
 * blocks, and collects veins into a VeinBook capped at MAX_BLOCKS. Each call to step advances the
 * scan once and records the slowest step in nanoseconds. Block-state kinds and chunk lookups are
 * cached for the life of the survey. A chunk that was unloaded when first asked for therefore
 * stays missing until the survey ends.
 */
package com.alsator.seismic;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * One survey in progress: a {@link ShellScan} over the level for one {@link SeismicTargets.Target},
 * collecting veins into a {@link VeinBook}. Only chunks already loaded are read.
 */
public final class SeismicSurvey implements ShellScan.Ground<LevelChunkSection> {

    /// Block limit for the vein book.
    public static final int MAX_BLOCKS = 32_768;

    private final ServerLevel level;
    private final SeismicTargets.Target target;
    /// Heightmap a block must lie below to count as covered; null means everything is covered.
    @Nullable
    private final Heightmap.Types cover;
    private final ShellScan<LevelChunkSection> scan;

    /**
     * Integer.MIN_VALUE marks an uncached state. The map keys by reference, relying on block
     * states being shared instances.
     */
    private final Reference2IntOpenHashMap<BlockState> kinds = new Reference2IntOpenHashMap<>();
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private long peakNanos; // slowest single step

    public SeismicSurvey(final ServerLevel level, final BlockPos origin, final SeismicTargets.Target target, final int maxRadius) {
        this.level = level;
        this.target = target;
        this.cover = target.cover();
        this.kinds.defaultReturnValue(Integer.MIN_VALUE);
        // The VeinBook takes the target's diagonal setting, which it receives as its second
        // argument.
        this.scan = new ShellScan<>(this, origin.getX(), origin.getY(), origin.getZ(), maxRadius, new VeinBook(MAX_BLOCKS, target.diagonal()));
    }

    public SeismicTargets.Target target() {
        return target;
    }

    public int radius() {
        return scan.radius();
    }

    public int tick() {
        return scan.tick();
    }

    public boolean done() {
        return scan.done();
    }

    public boolean full() {
        return scan.full();
    }

    public long checked() {
        return scan.checked();
    }

    public long peakNanos() {
        return peakNanos;
    }

    public int veins() {
        return scan.veins();
    }

    public int blocks() {
        return scan.blocks();
    }

    public int nearest() {
        return scan.nearest();
    }

    /** Runs one scan step, tracking the slowest one, and returns the veins it produced. */
    public List<VeinBook.Vein> step() {
        final long t0 = System.nanoTime();
        final List<VeinBook.Vein> out = scan.step();
        peakNanos = Math.max(peakNanos, System.nanoTime() - t0);
        return out;
    }

    /// The section at these section coordinates, if its chunk is loaded and the target may be in it.
    @Override
    @Nullable
    public LevelChunkSection section(final int cx, final int cy, final int cz) {
        final LevelChunk chunk = chunk(cx, cz);
        if (chunk == null) return null;
        // A section index outside the chunk, such as one above the build height, gives null, the
        // same as an unloaded chunk.
        final int sectionIndex = level.getSectionIndexFromSectionY(cy);
        if (sectionIndex < 0 || sectionIndex >= chunk.getSections().length) return null;
        final LevelChunkSection section = chunk.getSection(sectionIndex);
        // Sections the target rules out also give null, so they are skipped like missing ones.
        return target.maybeIn(section) ? section : null;
    }

    /// The target's kind for the block at these coordinates, cached per block state.
    @Override
    public int kindAt(final LevelChunkSection section, final int x, final int y, final int z) {
        // The & 15 masks give section-local coordinates even for negative world values, so -1
        // becomes 15.
        final BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
        int kind = kinds.getInt(state);
        if (kind == Integer.MIN_VALUE) {
            kind = target.kindOf(state);
            kinds.put(state, kind);
        }
        return kind;
    }

    @Override
    public boolean covered(final int x, final int y, final int z) {
        if (cover == null) return true;
        final LevelChunk chunk = chunk(x >> 4, z >> 4);
        // A block counts as covered only strictly below the heightmap, and never in an unloaded
        // chunk.
        return chunk != null && y < chunk.getHeight(cover, x & 15, z & 15);
    }

    /// Loaded chunk at these chunk coordinates; lookups, including misses, are cached for the survey.
    @Nullable
    private LevelChunk chunk(final int cx, final int cz) {
        final long id = ChunkPos.asLong(cx, cz);
        LevelChunk chunk = chunks.get(id);
        // containsKey tells a cached miss, stored as null, from a chunk never looked up.
        // getChunkNow returns only chunks already loaded.
        if (chunk == null && !chunks.containsKey(id)) {
            chunk = level.getChunkSource().getChunkNow(cx, cz);
            chunks.put(id, chunk);
        }
        return chunk;
    }
}
