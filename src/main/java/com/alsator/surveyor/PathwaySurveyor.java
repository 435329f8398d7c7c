/*
 * Keeps one surveying state per level and pathway, and spends a fixed per-tick sample budget
 * reading the ground along each pathway's spline. Each server tick, onLevelTick first matches the
 * entries to the PathwayStore and, every HEALTH_TICKS, rebuilds and publishes health. It then
 * drains three queues in priority order: urgent spans added by ahead, spans queued by loaded when
 * a chunk loads, and a per-entry background cursor. sample does the reading through surface, the
 * fluid probes, classify, headroom and corridor, then writes into the PathSurvey. drivable,
 * groundOk and dryPlace reuse the same column probes to judge whether a car can stand at a spot.
 * All state sits in LEVELS and is touched on the server thread.
 */
package com.alsator.surveyor;

import com.alsator.surveyor.core.Ground;
import com.alsator.surveyor.core.PathHealth;
import com.alsator.surveyor.core.PathNode;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.PathSurvey;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.TightBends;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Keeps every pathway in every loaded level surveyed.
 *
 * <p>Unloaded ground is never read. The surveyor hooks {@link ChunkEvent.Load} and queues the
 * unsurveyed stretches passing through a chunk as soon as it loads.</p>
 *
 * <p>Sampling is a budget, not a flood. Per tick a bounded number of samples go first to whatever
 * a driver asked about ({@link #ahead}), then to newly loaded regions, then to a slow background
 * rotation so every sample is re-read periodically. A sample whose position is not loaded is
 * skipped and keeps what it last read.</p>
 */
@EventBusSubscriber(modid = "create_stats")
public final class PathwaySurveyor {

    /** Samples examined per server tick across all surveyed pathways. */
    static final int BUDGET = 384;
    /** Ticks a pathway rests after a completed background rotation. */
    static final int REFRESH_TICKS = 1200;
    /** How many blocks upward the surface scan looks for open space above solid ground. */
    static final int UP = 10;
    /** How many blocks downward the surface scan looks for a floor under an open column. */
    static final int DOWN = 7;
    /** Retained urgent requests per pathway. Oldest dropped so a runaway driver can't grow the deque. */
    static final int URGENT_MAX = 8;
    /** Retained loaded-region spans per pathway. Background rotation recovers whatever this displaces. */
    static final int LOADED_MAX = 256;
    /** Ticks between surface-health checks. */
    static final int HEALTH_TICKS = 20;
    /** Minimum ticks between health rebuilds while only the survey is filling in. */
    static final int HEALTH_FILLING_TICKS = 60;
    /** Clearance height passed to the health report. */
    static final double HEALTH_HEIGHT = 2.0;
    /** Radius in blocks that {@link #dryPlace} searches around a node. */
    public static final int MOVE_REACH = 12;

    /** Mutable per-pathway surveying state. */
    static final class Entry {
        /**
         * The pathway snapshot this entry was built from; its version decides in entry() whether
         * the whole Entry is thrown away and rebuilt.
         */
        final Pathway pathway;
        final PathSurvey survey;
        /** Next sample the background rotation examines. */
        int cursor;
        /** Level game time of the last completed rotation, or {@link Long#MIN_VALUE} if never. */
        long finishedAt = Long.MIN_VALUE;
        /** Pending urgent spans, {start, count} in samples ({@code int[2]}), wrapping when closed. */
        final ArrayDeque<int[]> urgent = new ArrayDeque<>();
        /**
         * Spans through freshly loaded chunks that still hold unsurveyed samples, {start, count}.
         * Served ahead of the background rotation. Bounded: a span dropped here is still reached by
         * the rotation.
         */
        final ArrayDeque<int[]> loaded = new ArrayDeque<>();
        /** Chunk key to the sample runs passing through it, {start, count}. */
        private Map<Long, List<int[]>> chunks;
        /** Count of samples whose ground class changed when re-read; only ever grows. */
        long changes;
        /** Last published {@link PathHealth}, encoded. Held so a rebuild with the same answer sends nothing. */
        byte[] healthBytes;
        /** Game time {@link #healthBytes} was last rebuilt, for the rate limit. */
        long healthAt = Long.MIN_VALUE;
        /** {@link #changes} when last rebuilt. */
        long healthChanges = -1;
        /** {@link PathSurvey#surveyedCount} when last rebuilt; a pathway loading in must refresh. */
        int healthSurveyed = -1;
        /** Least-agile radius the health was last built against. */
        double healthOwn = -1;
        /** Whether the pathway was amphibious when health was last built. */
        boolean healthAmphibious;
        /** The least-agile radius {@link #bends} were listed against. Tracked apart from {@link #healthOwn}. */
        double bendsOwn = -1;
        /** The route's sharpest turns; constant until {@link #bendsOwn} moves. */
        List<TightBends.Bend> bends = List.of();

        /**
         * A new entry has cursor 0 and finishedAt at Long.MIN_VALUE, so the background rotation
         * treats it as due straight away.
         */
        Entry(Pathway pathway) {
            this.pathway = pathway;
            this.survey = new PathSurvey(pathway.version(), PathSpline.of(pathway));
        }

        /**
         * Built lazily on first call, this groups consecutive samples by the chunk they fall in. A
         * path that leaves a chunk and comes back gets a second run in that chunk's list. Example:
         * if samples 0 and 1 floor to x 14 and 15 (chunk 0) and samples 2 and 3 floor to 16 and 17
         * (chunk 1), the runs are {0,2} and {2,2}. floorDiv puts x = -0.5 (floor -1) in chunk -1,
         * not chunk 0.
         */
        Map<Long, List<int[]>> chunks() {
            if (chunks == null) {
                chunks = new HashMap<>();
                PathSpline spline = survey.spline();
                long last = Long.MIN_VALUE;
                int[] run = null;
                for (int i = 0; i < spline.sampleCount(); i++) {
                    long key = ChunkPos.asLong(
                            Math.floorDiv((int) Math.floor(spline.sampleX(i)), 16),
                            Math.floorDiv((int) Math.floor(spline.sampleZ(i)), 16));
                    // Testing run == null makes the first sample start a run even if its key
                    // happens to equal the Long.MIN_VALUE starting marker.
                    if (key != last || run == null) {
                        // A new run starts whenever the path crosses into another chunk.
                        run = new int[]{i, 0};
                        chunks.computeIfAbsent(key, k -> new ArrayList<>()).add(run);
                        last = key;
                    }
                    // The run array is the same object stored in the map, so counting here updates
                    // the stored run.
                    run[1]++;
                }
            }
            return chunks;
        }
    }

    /**
     * Weak keys let a discarded level's map be collected; onServerStopped also clears everything.
     * Off-thread chunk loads are re-posted before they touch it, so it is only used from the
     * server thread.
     */
    private static final Map<ServerLevel, Map<UUID, Entry>> LEVELS = new WeakHashMap<>();

    private PathwaySurveyor() {}

    /** The live survey for a pathway in a level, created on demand. */
    public static PathSurvey survey(ServerLevel level, Pathway pathway) {
        // Goes through entry(), so passing an edited pathway here resets that pathway's survey.
        return entry(level, pathway).survey;
    }

    /** How many sample observations changed ground class so far. Activity gauge / test hook. */
    public static long changes(ServerLevel level, Pathway pathway) {
        return entry(level, pathway).changes;
    }

    /**
     * Returns the existing Entry only when the stored pathway has the same version. Otherwise the
     * cursor, queues, change count and health state all start over.
     */
    static Entry entry(ServerLevel level, Pathway pathway) {
        Map<UUID, Entry> byPathway = LEVELS.computeIfAbsent(level, l -> new HashMap<>());
        Entry entry = byPathway.get(pathway.id());
        if (entry == null || entry.pathway.version() != pathway.version()) {
            // A new pathway, or an edited one: start a fresh survey.
            entry = new Entry(pathway);
            byPathway.put(pathway.id(), entry);
        }
        return entry;
    }

    /**
     * Ask for fresh strata along a stretch the driver is about to cross. Examined next, ahead of
     * the background rotation. {@code along}/{@code reach} are blocks of arc length; the requested
     * count is clamped to the spline's sample count.
     */
    public static void ahead(ServerLevel level, Pathway pathway, double along, double reach) {
        Entry entry = entry(level, pathway);
        PathSpline spline = entry.survey.spline();
        // With no samples there is nothing to queue, and the floorMod in the tick loop would have
        // no size to wrap by.
        if (spline.sampleCount() == 0) return;
        int start = entry.survey.index(along);
        // Example: reach 10 with a step of 2.0 gives ceil(5) + 1 = 6 samples; a negative reach
        // still asks for 1 sample.
        int count = (int) Math.ceil(Math.max(0, reach) / spline.step()) + 1;
        while (entry.urgent.size() >= URGENT_MAX) entry.urgent.pollFirst();
        // Only the count is clamped, not the start. The tick loop wraps indices on a closed spline
        // and skips out-of-range ones on an open one.
        entry.urgent.addLast(new int[]{start, Math.min(count, spline.sampleCount())});
    }

    /** {@link PathHealth} for a pathway, encoded for the wire; {@code null} until first built. */
    public static byte[] healthBytes(ServerLevel level, Pathway pathway) {
        // Returns the held array itself, and null until refreshHealth has published once.
        return entry(level, pathway).healthBytes;
    }

    /**
     * The largest minimum radius any live {@link RouteTrack} on this route needs, with that track's
     * name, as {@code [radius, name]}. {@code [0.0, ""]} when no track is on the route.
     */
    public static Object[] leastAgile(ServerLevel level, Pathway pathway) {
        // worst starts at 0, so tracks with a minimum radius of 0 or less never count. Ties keep
        // the first track found, because the test is strictly greater.
        double worst = 0;
        String who = "";
        for (RouteTrack track : PathwayTraffic.on(level, pathway.id())) {
            if (track.minRadius() > worst) {
                worst = track.minRadius();
                who = track.name();
            }
        }
        return new Object[]{worst, who};
    }

    /**
     * For each entry, decides whether any input to the health report has moved. If so, it rebuilds
     * the bend list when the radius moved, encodes a new report and sends it only when the bytes
     * differ from the last one.
     */
    private static void refreshHealth(ServerLevel level, Map<UUID, Entry> entries, long now) {
        for (Entry entry : entries.values()) {
            Object[] demand = leastAgile(level, entry.pathway);
            double tightest = (Double) demand[0];
            boolean amphibious = entry.pathway.amphibious();
            int surveyed = entry.survey.surveyedCount();
            // Settled means no ground class changed, no new samples were surveyed, the radius
            // moved by less than 0.05 and amphibious is unchanged since the last rebuild.
            boolean settled = entry.healthChanges == entry.changes
                    && entry.healthSurveyed == surveyed
                    && Math.abs(entry.healthOwn - tightest) < 0.05
                    && entry.healthAmphibious == amphibious;
            // The survey completed after the last rebuild: rebuild once more regardless of the rate limit.
            boolean finished = entry.survey.complete() && entry.healthSurveyed < entry.survey.size();
            // Skipped when settled. Also skipped while only the fill-in count is moving: health
            // exists, fewer than HEALTH_FILLING_TICKS ticks have passed and radius and amphibious
            // are exactly equal. Example: rebuilt at tick 60, more samples arrive by tick 100; 100
            // - 60 = 40 < 60, so no rebuild until tick 120. The finished case overrides this
            // limit.
            if (settled || !finished && entry.healthBytes != null && now - entry.healthAt < HEALTH_FILLING_TICKS
                    && entry.healthOwn == tightest && entry.healthAmphibious == amphibious) continue;
            // The bend list only depends on the least-agile radius, so it is rebuilt only when that moves.
            if (Math.abs(entry.bendsOwn - tightest) > 0.05) {
                // A radius of 0 means no track is on the route, so there are no bends to list.
                entry.bends = tightest > 0
                        ? TightBends.of(entry.pathway, entry.survey.spline(), tightest).bends()
                        : List.of();
                // Recorded even when the list is empty, so staying at radius 0 never triggers
                // another bend rebuild.
                entry.bendsOwn = tightest;
            }
            byte[] bytes = PathHealth.encode(PathHealth.of(
                    entry.pathway, entry.survey, amphibious, HEALTH_HEIGHT, entry.bends, tightest,
                    (String) demand[1]));
            // The inputs are recorded before the bytes are compared, so an unchanged result still
            // resets the rate-limit clock and the settled test.
            entry.healthAt = now;
            entry.healthChanges = entry.changes;
            entry.healthSurveyed = surveyed;
            entry.healthOwn = tightest;
            entry.healthAmphibious = amphibious;
            // Published only on change.
            if (!Arrays.equals(bytes, entry.healthBytes)) {
                entry.healthBytes = bytes;
                PathwaySync.health(level, entry.pathway, bytes);
            }
        }
    }

    /**
     * Runs after each level tick: syncs entries, refreshes health on schedule, then spends BUDGET
     * samples across the urgent, loaded and background phases in that order.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels are ignored; only server levels are surveyed.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only build a survey map for a level that has pathways.
        Map<UUID, Entry> entries = LEVELS.get(level);
        PathwayStore store = PathwayStore.get(level);
        if (entries == null) {
            // A level with no survey map and no pathways returns here without creating a map.
            if (store.all().isEmpty()) return;
            entries = LEVELS.computeIfAbsent(level, l -> new HashMap<>());
        }
        long now = level.getGameTime();

        // Materialise entries for authored pathways and drop surveys for any deleted.
        for (Pathway pathway : store.all()) entry(level, pathway);
        // Drops entries whose id is no longer in the store, along with their queues and health.
        entries.keySet().removeIf(id -> store.get(id) == null);

        // Runs only on game times that are multiples of 20. It runs before this tick's sampling,
        // so it reflects readings from earlier ticks.
        if (now % HEALTH_TICKS == 0) refreshHealth(level, entries, now);

        // One budget is shared by every entry and every phase. Entries are visited in HashMap
        // order, so the first entry with queued work can use all of it.
        int budget = BUDGET;
        // One mutable position is reused by every probe this tick; each probe sets it before
        // reading.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Urgent work first.
        for (Entry entry : entries.values()) {
            while (budget > 0 && !entry.urgent.isEmpty()) {
                int[] span = entry.urgent.peekFirst();
                int size = entry.survey.size();
                // Never take more than the span holds; the rest of the span stays queued.
                int take = Math.min(budget, span[1]);
                for (int k = 0; k < take; k++) {
                    // On a closed spline indices wrap: size 200, start 190, k = 15 gives 205 mod
                    // 200 = 5.
                    int i = entry.survey.spline().closed() ? Math.floorMod(span[0] + k, size) : span[0] + k;
                    // Out-of-range indices on an open spline are skipped but still count against
                    // the budget through take.
                    if (i < 0 || i >= size) continue;
                    sample(level, entry, i, now, cursor);
                }
                budget -= take;
                if (take >= span[1]) entry.urgent.pollFirst();
                else { span[0] += take; span[1] -= take; }
            }
            // Returning ends the whole tick, so the loaded and background phases get nothing this
            // tick.
            if (budget <= 0) return;
        }

        // Loaded-region backlog: stretches through freshly loaded chunks that are still unsurveyed.
        for (Entry entry : entries.values()) {
            while (budget > 0 && !entry.loaded.isEmpty()) {
                // A loaded span is removed and sampled in full even when it is longer than the
                // remaining budget. The budget can then go below zero, which ends the tick.
                int[] span = entry.loaded.pollFirst();
                int size = entry.survey.size();
                for (int k = 0; k < span[1]; k++) {
                    int i = span[0] + k;
                    if (i < 0 || i >= size) continue;
                    sample(level, entry, i, now, cursor);
                }
                budget -= span[1];
            }
            if (budget <= 0) return;
        }

        // Background rotation. A pathway whose last rotation finished recently waits out the interval.
        for (Entry entry : new ArrayList<>(entries.values())) {
            if (budget <= 0) return;
            // Example: a rotation finished at tick 5000 is skipped at 5800 (800 < 1200) and
            // resumes at 6200.
            boolean busy = entry.finishedAt != Long.MIN_VALUE
                    && now - entry.finishedAt < REFRESH_TICKS;
            if (busy) continue;
            int size = entry.survey.size();
            // The cursor persists across ticks, so one rotation spans several of them. A
            // 1000-sample pathway with the whole budget takes three ticks (384 + 384 + 232).
            while (budget > 0 && entry.cursor < size) {
                sample(level, entry, entry.cursor++, now, cursor);
                budget--;
            }
            // Wrapping the cursor and stamping finishedAt together starts the rest interval
            // checked above.
            if (entry.cursor >= size) {
                entry.cursor = 0;
                entry.finishedAt = now;
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops every survey, so a server started later in the same process begins with empty
        // state.
        LEVELS.clear();
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // toLong uses the same packing as ChunkPos.asLong in chunks(), so the key matches the run
        // map.
        long key = event.getChunk().getPos().toLong();
        // Off-thread loads are handed to the server thread rather than racing the tick loop's maps.
        if (!level.getServer().isSameThread()) {
            // execute queues loaded on the server thread; it then runs between ticks, not
            // alongside one.
            level.getServer().execute(() -> loaded(level, key));
            return;
        }
        loaded(level, key);
    }

    /** Queues the runs through the chunk that still hold unsurveyed samples. */
    private static void loaded(ServerLevel level, long key) {
        Map<UUID, Entry> entries = LEVELS.get(level);
        // No surveys exist yet for this level, so there is nothing to queue.
        if (entries == null || entries.isEmpty()) return;
        for (Entry entry : entries.values()) {
            // The first chunk load for each entry builds its chunk map here.
            List<int[]> runs = entry.chunks().get(key);
            if (runs == null) continue;
            for (int[] run : runs) {
                // Runs already fully stamped are left to the background rotation.
                boolean unsurveyed = false;
                // Stops at the first sample treated as unsurveyed; one such sample is enough to
                // queue the whole run.
                for (int k = 0; k < run[1] && !unsurveyed; k++) {
                    // A stamp of Long.MIN_VALUE is taken to mean the sample has never been read.
                    unsurveyed = entry.survey.stamp(run[0] + k) == Long.MIN_VALUE;
                }
                if (!unsurveyed) continue;
                while (entry.loaded.size() >= LOADED_MAX) entry.loaded.pollFirst();
                // A copy is queued, so the run stored in the chunk map is never shared with the
                // queue.
                entry.loaded.addLast(new int[]{run[0], run[1]});
            }
        }
    }

    /** Read the ground around one sample and fold the reading into the survey. */
    static void sample(ServerLevel level, Entry entry, int i, long now, BlockPos.MutableBlockPos cursor) {
        PathSurvey survey = entry.survey;
        PathSpline spline = survey.spline();
        double x = spline.sampleX(i), rawY = spline.sampleY(i), z = spline.sampleZ(i);

        // An unloaded sample is skipped and keeps its last reading.
        cursor.set(Math.floor(x), Math.floor(rawY), Math.floor(z));
        // Only the sample column is checked here; the side columns are checked inside surface.
        if (!level.isLoaded(cursor)) return;

        // Kept so that a change of ground class can be counted once the new reading is written.
        Ground before = survey.ground(i);

        double t = spline.tangentX(i), t2 = spline.tangentZ(i);
        // Rotating the tangent (tx, tz) by a quarter turn gives the sideways direction (-tz, tx).
        // Example: a tangent of (1, 0) gives (0, 1).
        double px = -t2, pz = t;
        double surface = surface(level, x, rawY, z, cursor);
        Ground ground;
        String hazardName = null;
        // Stays -1 when the column has no surface, since there is nothing to measure from.
        int headroom = -1;

        if (Double.isNaN(surface)) {
            ground = Ground.DROP;
        } else {
            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            // Fluid just below or just above the surface decides before the block underneath.
            FluidState feet = level.getFluidState(cursor.set(bx, (int) Math.floor(surface - 0.2), bz));
            FluidState body = level.getFluidState(cursor.set(bx, (int) Math.floor(surface + 0.2), bz));
            if (feet.is(FluidTags.LAVA) || body.is(FluidTags.LAVA)) {
                ground = Ground.LAVA;
            } else if (feet.is(FluidTags.WATER) || body.is(FluidTags.WATER)) {
                ground = Ground.WATER;
            } else {
                // The -0.01 makes a full block topping out at 64.0 read the block at 63, not the
                // air at 64; a slab topping at 63.5 reads 63.
                BlockState under = level.getBlockState(cursor.set(bx, (int) Math.floor(surface - 0.01), bz));
                ground = classify(under);
                // Only HURT ground records a block name here; corridor may overwrite it below.
                if (ground == Ground.HURT) hazardName = name(under);
            }
            // The -0.01 starts headroom from the block the car stands on: 64.0 gives 63, and
            // 63.5 gives 63.
            headroom = headroom(level, bx, (int) Math.floor(surface - 0.01), bz, cursor);

            // Anything solid in the two blocks above the surface across the corridor blocks it.
            if (!ground.wall) {
                String intruder = corridor(level, x, z, px, pz, surface, cursor);
                if (intruder != null) {
                    ground = Ground.BLOCKED;
                    hazardName = intruder;
                }
            }
        }

        // Side surfaces 1.5 blocks to either side across the path.
        double sideY = Double.isNaN(surface) ? rawY : surface;
        double left = surface(level, x - px * 1.5, sideY, z - pz * 1.5, cursor);
        double right = surface(level, x + px * 1.5, sideY, z + pz * 1.5, cursor);

        // Every reading is stamped with the current game time, including DROP readings.
        survey.set(i, surface, left, right, ground, headroom, hazardName, now);
        // Only changes of class are counted; changes in height, headroom or side surfaces are not.
        if (before != ground) entry.changes++;
    }

    /**
     * Top of the ground in the column at {@code (x, z)} near {@code y}, or {@code NaN} if the column
     * is unloaded, buried more than {@link #UP} blocks, or has no floor within {@link #DOWN} blocks.
     */
    static double surface(ServerLevel level, double x, double y, double z, BlockPos.MutableBlockPos cursor) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // The scan starts one block above the given height: y 64.3 starts at 65.
        int start = (int) Math.floor(y) + 1;
        cursor.set(bx, start, bz);
        // The rest of the scan stays in the same x, z column, so this single check covers the
        // whole column.
        if (!level.isLoaded(cursor)) return Double.NaN;
        // Example: if 65 is solid and 66 is open, top(65) gives 66.0 for a full block, or less for
        // a shorter shape.
        if (solid(level, cursor)) {
            // Buried: climb to the first open block.
            for (int by = start + 1; by <= start + UP; by++) {
                cursor.set(bx, by, bz);
                if (!solid(level, cursor)) return top(level, bx, by - 1, bz, cursor);
            }
            // Every block up to UP above the start was solid, so the column counts as buried.
            return Double.NaN;
        }
        // Open: descend to the first collidable block or fluid.
        for (int by = start; by >= start - 1 - DOWN; by--) {
            cursor.set(bx, by, bz);
            BlockState state = level.getBlockState(cursor);
            if (state.isAir()) continue;
            VoxelShape shape = state.getCollisionShape(level, cursor);
            // The top of the collision shape gives fractional heights for slabs, layers and
            // similar blocks.
            if (!shape.isEmpty()) return by + shape.max(Direction.Axis.Y);
            // A non-collidable fluid counts as ground 0.9 above its block's base. Other
            // non-collidable blocks, such as plants, are passed through.
            if (!state.getFluidState().isEmpty()) return by + 0.9;
        }
        return Double.NaN;
    }

    /**
     * Solid means the block has a collision shape, not just that it is not air.
     */
    private static boolean solid(ServerLevel level, BlockPos.MutableBlockPos cursor) {
        BlockState state = level.getBlockState(cursor);
        return !state.isAir() && !state.getCollisionShape(level, cursor).isEmpty();
    }

    /**
     * An empty shape falls back to the block's base height.
     */
    private static double top(ServerLevel level, int bx, int by, int bz, BlockPos.MutableBlockPos cursor) {
        cursor.set(bx, by, bz);
        VoxelShape shape = level.getBlockState(cursor).getCollisionShape(level, cursor);
        return shape.isEmpty() ? by : by + shape.max(Direction.Axis.Y);
    }

    /** Free blocks above {@code by}, up to 8. */
    private static int headroom(ServerLevel level, int bx, int by, int bz, BlockPos.MutableBlockPos cursor) {
        // Counts free blocks until the first solid one. A solid block at by + 3 gives 2; one
        // directly above gives 0.
        for (int rise = 1; rise <= 8; rise++) {
            cursor.set(bx, by + rise, bz);
            if (solid(level, cursor)) return rise - 1;
        }
        return 8;
    }

    /**
     * Describes the first collidable block in the two blocks above the surface, across the centre
     * column and its neighbours along {@code (px, pz)}; {@code null} when clear.
     */
    private static String corridor(ServerLevel level, double x, double z, double px, double pz, double surface,
                                   BlockPos.MutableBlockPos cursor) {
        // Uses the same -0.01 base as headroom, so both measure from the same block.
        int base = (int) Math.floor(surface - 0.01);
        // Checks three columns (one sideways step to each side and the centre) at two heights
        // each. Columns are checked in order -1, 0, 1, so the first hit in that order is the one
        // reported.
        for (int side = -1; side <= 1; side++) {
            int bx = (int) Math.floor(x + px * side);
            int bz = (int) Math.floor(z + pz * side);
            for (int rise = 1; rise <= 2; rise++) {
                cursor.set(bx, base + rise, bz);
                BlockState state = level.getBlockState(cursor);
                if (!state.isAir() && !state.getCollisionShape(level, cursor).isEmpty()) {
                    return name(state) + " at " + bx + " " + (base + rise) + " " + bz;
                }
            }
        }
        return null;
    }

    /**
     * The first match wins, so the order of the tests matters. MUD is checked before the natural
     * list and so is SOFT whatever tags it carries. Anything unmatched and not natural is ROAD.
     */
    static Ground classify(BlockState state) {
        if (state.is(BlockTags.ICE)) return Ground.SLIPPERY;
        if (state.is(Blocks.MUD)) return Ground.SOFT;
        if (state.is(Blocks.SOUL_SAND) || state.is(Blocks.SOUL_SOIL) || state.is(Blocks.HONEY_BLOCK)) {
            return Ground.FRICTIVE;
        }
        if (state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS) || state.is(BlockTags.FIRE)
                || state.is(BlockTags.CAMPFIRES) || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.SWEET_BERRY_BUSH)) {
            return Ground.HURT;
        }
        boolean natural = state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
                || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.NYLIUM)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.SNOW)
                || state.is(Blocks.CLAY) || state.is(BlockTags.TERRACOTTA) || state.is(BlockTags.BASE_STONE_NETHER);
        if (!natural) return Ground.ROAD;
        // A dirt path counts as road even though it is dirt.
        return state.is(Blocks.DIRT_PATH) ? Ground.ROAD : Ground.NATURAL;
    }

    private static String name(BlockState state) {
        // Lower-cased with Locale.ROOT, so the text does not change with the server's default
        // locale.
        return state.getBlock().getName().getString().toLowerCase(Locale.ROOT);
    }

    /**
     * Surface at {@code (x, z)} near {@code y} if a car can stand there, else {@code NaN}: no lava,
     * no water unless amphibious, no wall-class ground and at least two blocks of headroom.
     */
    static double drivable(ServerLevel level, double x, double y, double z, boolean amphibious,
                           BlockPos.MutableBlockPos cursor) {
        // Uses the same probes as sample but has no corridor check. HURT, SOFT and other non-wall
        // classes still pass.
        double surface = surface(level, x, y, z, cursor);
        if (Double.isNaN(surface)) return Double.NaN;
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        FluidState feet = level.getFluidState(cursor.set(bx, (int) Math.floor(surface - 0.2), bz));
        FluidState body = level.getFluidState(cursor.set(bx, (int) Math.floor(surface + 0.2), bz));
        if (feet.is(FluidTags.LAVA) || body.is(FluidTags.LAVA)) return Double.NaN;
        if (!amphibious && (feet.is(FluidTags.WATER) || body.is(FluidTags.WATER))) return Double.NaN;
        if (classify(level.getBlockState(cursor.set(bx, (int) Math.floor(surface - 0.01), bz))).wall) {
            return Double.NaN;
        }
        // Example: a solid block two above the surface block leaves headroom 1, which is rejected.
        if (headroom(level, bx, (int) Math.floor(surface - 0.01), bz, cursor) < 2) return Double.NaN;
        return surface;
    }

    /** Whether a car could stand at {@code (x, z)}, read near the height of the pathway's nearest node. */
    public static BiPredicate<Double, Double> groundOk(ServerLevel level, Pathway pathway) {
        // The predicate keeps this one cursor for its whole life, and every call reuses it.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        return (x, z) -> {
            // Each query is read near the height of the closest node rather than the spline.
            double y = nearestY(pathway, x, z);
            return !Double.isNaN(drivable(level, x.doubleValue(), y, z.doubleValue(), pathway.amphibious(), cursor));
        };
    }

    /** Height of the node horizontally nearest {@code (x, z)}, or 64 when there are no nodes. */
    private static double nearestY(Pathway pathway, double x, double z) {
        // Compares squared horizontal distances; on a tie the earlier node is kept.
        double best = Double.POSITIVE_INFINITY;
        double y = 64.0;
        for (PathNode node : pathway.nodes()) {
            double distance = (node.x() - x) * (node.x() - x) + (node.z() - z) * (node.z() - z);
            if (distance < best) {
                best = distance;
                y = node.y();
            }
        }
        return y;
    }

    /**
     * A drivable, level spot within {@link #MOVE_REACH} blocks of the node with the given id, from which
     * both neighbouring nodes can be reached over drivable ground, as {@code {x, y, z}}; {@code null}
     * if the node is unknown or none is found. Rings are searched nearest first.
     */
    public static double[] dryPlace(ServerLevel level, Pathway pathway, int nodeId) {
        int index = pathway.indexOf(nodeId);
        // indexOf gives a negative result for an unknown node id.
        if (index < 0) return null;
        List<PathNode> nodes = pathway.nodes();
        PathNode node = nodes.get(index);
        int size = nodes.size();
        // Neighbours wrap only on a closed pathway of more than two nodes. Example: index 0 of 5
        // closed nodes has node 4 as its previous neighbour. An open end has a null neighbour, and
        // that check is skipped.
        PathNode previous = index > 0 ? nodes.get(index - 1)
                : pathway.closed() && size > 2 ? nodes.get(size - 1) : null;
        PathNode next = index + 1 < size ? nodes.get(index + 1)
                : pathway.closed() && size > 2 ? nodes.get(0) : null;
        boolean amphibious = pathway.amphibious();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Ring r tests 8r points, so radius 2 tests 16 points 22.5 degrees apart. The first point
        // on the smallest ring that passes is returned.
        for (int radius = 1; radius <= MOVE_REACH; radius++) {
            int count = 8 * radius;
            for (int step = 0; step < count; step++) {
                double angle = 2 * Math.PI * step / count;
                // Snapped to block centres; nearby angles can land on the same block and test it
                // again.
                double x = Math.floor(node.x() + radius * Math.cos(angle)) + 0.5;
                double z = Math.floor(node.z() + radius * Math.sin(angle)) + 0.5;
                double y = drivable(level, x, node.y(), z, amphibious, cursor);
                // The spot must be drivable near the node's height, and also level with its four
                // neighbours.
                if (Double.isNaN(y) || !level(level, x, y, z, amphibious, cursor)) continue;
                // The route is checked from the previous node to the spot and from the spot to the
                // next node, both over ground.
                if (previous != null
                        && !clear(level, previous.x(), previous.y(), previous.z(), x, y, z, amphibious, cursor)) continue;
                if (next != null && !clear(level, x, y, z, next.x(), next.y(), next.z(), amphibious, cursor)) continue;
                return new double[]{x, y, z};
            }
        }
        return null;
    }

    /** Whether all four horizontal neighbours are drivable within one block of {@code y}. */
    private static boolean level(ServerLevel level, double x, double y, double z, boolean amphibious,
                                 BlockPos.MutableBlockPos cursor) {
        for (int[] offset : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            // Each neighbour is read near the spot's own height, and a rise or drop of more than
            // one block fails the spot.
            double neighbour = drivable(level, x + offset[0], y, z + offset[1], amphibious, cursor);
            if (Double.isNaN(neighbour) || Math.abs(neighbour - y) > 1.0) return false;
        }
        return true;
    }

    /**
     * Whether the straight line between the two points is drivable in half-block steps, with no step
     * changing height by more than one block.
     */
    private static boolean clear(ServerLevel level, double x0, double y0, double z0, double x1, double y1, double z1,
                                 boolean amphibious, BlockPos.MutableBlockPos cursor) {
        // Example: points 3 blocks apart give 6 steps and 7 probes, both ends included; coincident
        // points still get one step.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(x1 - x0, z1 - z0) / 0.5));
        double last = Double.NaN;
        for (int step = 0; step <= steps; step++) {
            double t = (double) step / steps;
            // Follow the ground once found; before that, interpolate between the end heights.
            double y = drivable(level, x0 + (x1 - x0) * t, Double.isNaN(last) ? y0 + (y1 - y0) * t : last,
                    z0 + (z1 - z0) * t, amphibious, cursor);
            if (Double.isNaN(y)) return false;
            // A jump of more than one block between neighbouring probes fails the line even if
            // both are drivable.
            if (!Double.isNaN(last) && Math.abs(y - last) > 1.0) return false;
            last = y;
        }
        return true;
    }
}
