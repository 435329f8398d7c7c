/*
 * Builds a colour raster of the ground around each pathway and hands finished rasters to
 * PathwaySync for watching players. Every fifth tick, each stored pathway gets a Job whose grid
 * comes from its nodes' bounding box plus MARGIN. Cells are read in row order from a budget shared
 * by all pathways of the level, so a large area spreads over many ticks. A finished scan is kept
 * as the job's Tile, which tile() returns for full listings; the Tile is sent only when its
 * colours changed, and the area is scanned again after REFRESH_TICKS. Jobs are kept per level and
 * are dropped with their pathway or when the server stops.
 */
package com.alsator.surveyor;

import com.alsator.surveyor.core.PathNode;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.network.PathwayTerrainPacket;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The terrain around each pathway, rasterised a little at a time and sent to everyone who is
 * looking. Only loaded chunks are read; cells in unloaded chunks read as no colour.
 */
@EventBusSubscriber(modid = "create_stats")
public final class PathwayTerrain {

    /**
     * Blocks added on each side of the nodes' bounding box.
     */
    static final int MARGIN = 24;
    /** Most cells to a side. */
    static final int MAX_CELLS = 192;
    /** Cells read per tick on average, per level. */
    static final int BUDGET = 768;
    /** Ticks before a finished scan is read again. */
    static final int REFRESH_TICKS = 12000;

    /**
     * Terrain raster of one pathway: each cell holds the packed map colour of the top block at
     * its centre.
     */
    public record Tile(
            int x0, int z0,
            int cell,
            int w, int h,
            byte[] colours) {}

    /** Scanning of one pathway spread over as many ticks as its area needs. */
    private static final class Job {
        /**
         * Combined key of the grid's origin, size and cell, which the tick compares to decide
         * whether the pathway's grid has changed.
         */
        final long bounds;
        final int x0, z0, cell, w, h;
        final byte[] colours;
        /**
         * Row-major index of the next cell to read; it equals w*h once the scan is finished.
         */
        int cursor;
        /** Game time of the last finished scan. */
        long doneAt = Long.MIN_VALUE / 2;
        /**
         * Last finished tile, returned by tile() and compared against each new finish.
         */
        Tile sent;

        Job(long bounds, int x0, int z0, int cell, int w, int h) {
            this.bounds = bounds;
            this.x0 = x0;
            this.z0 = z0;
            this.cell = cell;
            this.w = w;
            this.h = h;
            // One byte per cell, overwritten in place by each rescan.
            this.colours = new byte[w * h];
        }
    }

    /** Weakly keyed so levels that are gone can be collected. */
    private static final Map<ServerLevel, Map<UUID, Job>> JOBS = new WeakHashMap<>();

    private PathwayTerrain() {}

    /** The last finished scan of a pathway, if one has completed. */
    public static Tile tile(ServerLevel level, UUID id) {
        // Null when the level has no jobs, the pathway has no job, or its first scan is not
        // finished yet.
        Map<UUID, Job> jobs = JOBS.get(level);
        Job job = jobs == null ? null : jobs.get(id);
        return job == null ? null : job.sent;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Runs every fifth tick with five ticks' worth of budget.
        if (level.getGameTime() % 5 != 0) return;
        PathwayStore store = PathwayStore.get(level);
        Map<UUID, Job> jobs = JOBS.computeIfAbsent(level, l -> new HashMap<>());
        // Drop jobs of pathways that no longer exist.
        jobs.keySet().removeIf(id -> store.get(id) == null);

        long now = level.getGameTime();
        // Five ticks of budget per run, 3840 cells, shared by all pathways in store order.
        int budget = BUDGET * 5;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (Pathway pathway : store.all()) {
            // Pathways without nodes have no bounds and get no job.
            if (pathway.nodes().isEmpty()) continue;
            double nearX = Double.POSITIVE_INFINITY, nearZ = Double.POSITIVE_INFINITY;
            double farX = Double.NEGATIVE_INFINITY, farZ = Double.NEGATIVE_INFINITY;
            for (PathNode n : pathway.nodes()) {
                nearX = Math.min(nearX, n.x());
                nearZ = Math.min(nearZ, n.z());
                farX = Math.max(farX, n.x());
                farZ = Math.max(farZ, n.z());
            }
            int x1 = (int) Math.floor(nearX) - MARGIN, z1 = (int) Math.floor(nearZ) - MARGIN;
            int spanX = (int) Math.ceil(farX) + MARGIN - x1, spanZ = (int) Math.ceil(farZ) + MARGIN - z1;
            // Cell size grows so the longer side fits in MAX_CELLS: a 400 by 100 span gives
            // ceil(400/192) = 3 blocks per cell.
            int cell = Math.max(1, (int) Math.ceil(Math.max(spanX, spanZ) / (double) MAX_CELLS));
            // Snapped to the cell grid.
            int x0 = Math.floorDiv(x1, cell) * cell, z0 = Math.floorDiv(z1, cell) * cell;
            // The extra column covers the snapping of x0. With the 400 by 100 span and a cell of
            // 3, w is 134 + 1 = 135 and h is 34 + 1 = 35.
            int w = Math.max(1, (int) Math.ceil(spanX / (double) cell) + 1);
            int h = Math.max(1, (int) Math.ceil(spanZ / (double) cell) + 1);
            long bounds = ((long) x0 * 31 + z0) * 31 * 31 + w * 131L + h * 7L + cell;
            Job job = jobs.get(pathway.id());
            // A changed grid starts a new job, so partial progress and the last tile are dropped.
            if (job == null || job.bounds != bounds) {
                job = new Job(bounds, x0, z0, cell, w, h);
                jobs.put(pathway.id(), job);
            }

            int total = job.w * job.h;
            // A finished scan is read again only after REFRESH_TICKS.
            if (job.cursor >= total) {
                // A scan finished less than REFRESH_TICKS ago is left alone and the loop moves to
                // the next pathway.
                if (now - job.doneAt < REFRESH_TICKS) continue;
                job.cursor = 0;
            }
            while (budget > 0 && job.cursor < total) {
                int cx = job.cursor % job.w, cz = job.cursor / job.w;
                // Samples the block at the cell's centre, passing the cell size so read can shade
                // against the cell to the north.
                job.colours[job.cursor] = read(level, job.x0 + cx * job.cell + job.cell / 2,
                        job.z0 + cz * job.cell + job.cell / 2, job.cell, m);
                job.cursor++;
                budget--;
            }
            if (job.cursor >= total) {
                job.doneAt = now;
                // Cloned so the kept tile stays fixed while the next rescan overwrites colours.
                Tile tile = new Tile(job.x0, job.z0, job.cell, job.w, job.h, job.colours.clone());
                // Send only when the colours changed.
                boolean changed = job.sent == null || !Arrays.equals(job.sent.colours(), tile.colours());
                job.sent = tile;
                if (changed) PathwaySync.terrain(level, pathway.id(), tile);
            }
            // Once the budget is spent, the remaining pathways wait for a later run, and an
            // unfinished job resumes from its cursor.
            if (budget <= 0) return;
        }
    }

    /** Packed map colour of the top block at x, z, shaded against the ground one cell north. */
    static byte read(ServerLevel level, int x, int z, int cell, BlockPos.MutableBlockPos m) {
        // Reading an unloaded chunk would load it; unknown ground reads as no ground.
        if (!level.hasChunkAt(m.set(x, 0, z))) return 0;
        // The surface height is one above the top block, hence the minus one.
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        m.set(x, y, z);
        BlockState state = level.getBlockState(m);
        MapColor colour = state.getMapColor(level, m);
        // Blocks without a map colour read as 0, the same as unloaded ground.
        if (colour == MapColor.NONE) return 0;
        MapColor.Brightness brightness;
        if (!state.getFluidState().isEmpty() && state.getFluidState().is(FluidTags.WATER)) {
            // Depth shades the water like a map does: shallow water is lighter, deep darker.
            int depth = 0;
            BlockPos.MutableBlockPos seek = new BlockPos.MutableBlockPos(x, y, z);
            // Depth is counted downward through water, stopping at 12.
            while (depth < 12 && level.getFluidState(seek).is(FluidTags.WATER)) {
                depth++;
                seek.move(0, -1, 0);
            }
            // Checkerboard dither on top of the depth.
            double shade = depth * 0.1 + (((x + z) & 1) * 0.2);
            // Depth 1 on an even x + z gives 0.1, which is HIGH; depth 3 on an odd one gives 0.5,
            // which is NORMAL; depth 9 on an odd one gives 1.1, which is LOW.
            brightness = shade < 0.5 ? MapColor.Brightness.HIGH
                    : shade > 0.9 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
            colour = MapColor.WATER;
        } else {
            // Height of the ground one cell north. If that chunk is not loaded, this block's own
            // height is used, so the cell shades NORMAL.
            int north = level.hasChunkAt(m.set(x, 0, z - cell))
                    ? level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z - cell) - 1 : y;
            // Higher than the north sample reads bright and lower reads dark: y 70 against 68
            // gives HIGH.
            brightness = y > north ? MapColor.Brightness.HIGH
                    : y < north ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
        }
        return colour.getPackedId(brightness);
    }

    /** Progress does not outlive the server that was reading it. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Jobs and their kept tiles go with the server.
        JOBS.clear();
    }

    /**
     * Used both for newly finished scans and for the kept tiles that sendAll sends.
     */
    static PathwayTerrainPacket packet(UUID id, Tile tile) {
        return new PathwayTerrainPacket(id, tile.x0(), tile.z0(), tile.cell(),
                tile.w(), tile.h(), tile.colours());
    }
}
