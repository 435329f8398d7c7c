/*
 * Serves 32x32-cell guess tables per dimension and region, where each cell is a 16-block column
 * sampled at its centre. whenReady answers from the READY cache, or adds the consumer to RUNNING;
 * only the first asker snapshots the generator state into a Job and hands it to one lazily created
 * worker thread. compute fills the table off-thread, then a task posted through server.execute
 * caches it and gives every waiter the same array. onServerStopped empties both maps and shuts the
 * worker down.
 */
package com.alsator.chunkloader.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes and caches the crown map's guesses, one 32x32-cell region at a
 * time, on a single background thread; results are handed back on the
 * server thread. Askers of a region already being computed wait for that
 * same result.
 */
@EventBusSubscriber(modid = "create_stats")
public final class CrownGuesses {

    private static final Logger LOG = LoggerFactory.getLogger("create_stats/crown_map");

    /** Regions kept. */
    static final int CACHE = 256;
    /** Cells per region side. */
    private static final int SIDE = 32;

    /** LRU of finished tables, keyed by dimension and region coordinate. */
    private static final Map<String, byte[]> READY = new LinkedHashMap<>(64, 0.75f, true) {
        // Access order plus this check evicts the least recently used region once a 257th is
        // added.
        @Override protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > CACHE;
        }
    };
    /** In-flight guesses and everyone waiting on them. */
    private static final Map<String, List<Consumer<byte[]>>> RUNNING = new HashMap<>();

    private static ExecutorService worker;
    private static boolean warned;

    private CrownGuesses() {}

    /**
     * Delivers the region's table: right away when cached, otherwise on the
     * server thread once the worker finishes. Dimensions with a ceiling get
     * an empty table that is not cached.
     */
    public static void whenReady(ServerLevel serverLevel, int region,
                                 int regionZ, Consumer<byte[]> consumer) {
        // The key joins the dimension id and both region coordinates, so the same region in two
        // dimensions is cached separately.
        String key = serverLevel.dimension().location() + "|" + region + "|" + regionZ;
        byte[] ready;
        // An access-ordered LinkedHashMap reorders itself on get, so even lookups take the lock.
        synchronized (READY) { ready = READY.get(key); }
        if (ready != null) {
            consumer.accept(ready);
            return;
        }
        // Ceiling dimensions never reach the cache, so each request gets a fresh zeroed table;
        // zero decodes as NONE, which paints as paper.
        if (serverLevel.dimensionType().hasCeiling()) {
            consumer.accept(new byte[SIDE * SIDE]);
            return;
        }
        // A region already in flight only gains another consumer; only the first asker starts a
        // computation.
        List<Consumer<byte[]>> waiting = RUNNING.get(key);
        if (waiting != null) {
            waiting.add(consumer);
            return;
        }
        List<Consumer<byte[]>> pending = new ArrayList<>();
        pending.add(consumer);
        RUNNING.put(key, pending);

        MinecraftServer server = serverLevel.getServer();
        ChunkGenerator generator = serverLevel.getChunkSource().getGenerator();
        // Everything the worker needs is read here on the calling thread, so compute never touches
        // the ServerLevel.
        Job job = new Job(generator, serverLevel.getChunkSource().randomState(),
                LevelHeightAccessor.create(serverLevel.getMinBuildHeight(),
                        serverLevel.getHeight()), generator.getSeaLevel(), region, regionZ);
        worker().execute(() -> {
            byte[] result;
            try {
                result = compute(job);
            } catch (Throwable problem) {
                // A generator that refuses to be sampled still has to answer
                // its waiters; the crown goes without its land.
                if (!warned) {
                    // Only the first failure is logged; later failures still yield zeroed tables,
                    // without a log line.
                    warned = true;
                    LOG.warn("Spark Crown map: the world's generator would not guess region {}, {}",
                            region, regionZ, problem);
                }
                // The zeroed table is cached below like a real result, so a failed region is not
                // retried until it is evicted or the server stops.
                result = new byte[SIDE * SIDE];
            }
            final byte[] finished = result;
            // Caching and callbacks run on the server thread; removing the RUNNING entry here
            // sends later askers to the cache instead of a finished list.
            server.execute(() -> {
                synchronized (READY) { READY.put(key, finished); }
                List<Consumer<byte[]>> waiters = RUNNING.remove(key);
                if (waiters != null) for (Consumer<byte[]> waiter : waiters) waiter.accept(finished);
            });
        });
    }

    /**
     * One daemon thread at minimum priority computes regions one at a time and never keeps the JVM
     * alive; the class lock is shared with onServerStopped.
     */
    private static synchronized ExecutorService worker() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "create_stats crown map guesses");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });
        }
        return worker;
    }

    /** Everything computation needs, captured on the server thread. */
    private record Job(ChunkGenerator generator, RandomState random, LevelHeightAccessor height,
                       int seaLevel, int region, int regionZ) {}

    /** One region's guesses, 32x32 cells, row by row along z. */
    static byte[] compute(Job job) {
        byte[] out = new byte[SIDE * SIDE];
        // One extra row to the north, so each cell can be shaded against its
        // northern neighbour.
        int[] heights = new int[(SIDE + 1) * SIDE];
        // Noise-based worlds answer from the router's depth function; other
        // generators go through getBaseHeight.
        DensityFunction floor = job.generator() instanceof NoiseBasedChunkGenerator
                ? job.random().router().depth() : null;
        // Row z = -1 lands in heights row 0, so cell (x, z) reads its own height from row z + 1
        // and its neighbour one z lower from row z.
        for (int z = -1; z < SIDE; z++) {
            for (int x = 0; x < SIDE; x++) {
                heights[(z + 1) * SIDE + x] = surface(job, floor, centre(job.region(), x),
                        centre(job.regionZ(), z));
            }
        }
        BiomeSource source = job.generator().getBiomeSource();
        int topY = job.height().getMaxBuildHeight() - 1;
        for (int z = 0; z < SIDE; z++) {
            for (int x = 0; x < SIDE; x++) {
                int cellX = centre(job.region(), x);
                int cellZ = centre(job.regionZ(), z);
                int surface = heights[(z + 1) * SIDE + x];
                // Biomes are sampled at the surface or at sea level, whichever is higher, clamped
                // to the build range, so an underwater cell takes the biome at the water line.
                int sampleY = Math.max(job.height().getMinBuildHeight(),
                        Math.min(topY, Math.max(surface, job.seaLevel())));
                Holder<Biome> biome = source.getNoiseBiome(QuartPos.fromBlock(cellX),
                        QuartPos.fromBlock(sampleY), QuartPos.fromBlock(cellZ),
                        job.random().sampler());
                // wet means ocean or river, beach means sandy, beach or badlands, and cold means
                // snowy or icy.
                CrownGuess.Kind kind = CrownGuess.classify(biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER),
                        biome.is(Tags.Biomes.IS_SANDY) || biome.is(BiomeTags.IS_BEACH)
                                || biome.is(BiomeTags.IS_BADLANDS),
                        biome.is(Tags.Biomes.IS_SNOWY) || biome.is(Tags.Biomes.IS_ICY),
                        surface, job.seaLevel());
                out[z * SIDE + x] = CrownGuess.encode(kind,
                        CrownGuess.shade(kind, surface, heights[z * SIDE + x], job.seaLevel()));
            }
        }
        return out;
    }

    private static int centre(int region, int offset) {
        // Centre block of a cell: region 0, offset 31 gives 31*16+8 = 504; region -1, offset 0
        // gives -32*16+8 = -504.
        return (region * SIDE + offset) * 16 + 8;
    }

    /** Surface height of one column. */
    private static int surface(Job job, DensityFunction floor, int x, int z) {
        if (floor != null) {
            // Where the depth function crosses zero, from samples at y=0 and y=128.
            int seabed = CrownGuess.surface(floor.compute(new DensityFunction.SinglePointContext(x, 0, z)),
                    floor.compute(new DensityFunction.SinglePointContext(x, 128, z)),
                    0, 128);
            // A degenerate sample pair falls through to the generator's base height on the
            // ocean-floor heightmap, as does every generator that is not noise-based.
            if (seabed != Integer.MIN_VALUE) return seabed;
        }
        return job.generator().getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                job.height(), job.random());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Pending consumers are dropped without being called, and shutdownNow interrupts the
        // worker; clearing the reference lets the next server create a fresh thread.
        synchronized (READY) { READY.clear(); }
        RUNNING.clear();
        synchronized (CrownGuesses.class) {
            if (worker != null) {
                worker.shutdownNow();
                worker = null;
            }
        }
    }
}
