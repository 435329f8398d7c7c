/*
 * Records a running seismic survey into the level's archive and reads those records back for
 * display. begin() and step() are called from the rig's tick. begin opens a blow keyed by the hub
 * position and stores surface heights around it; step later looks up the open blow by that same
 * position and returns without recording when there is none. stamp() and recall() read on the
 * caller's thread. readBack() snapshots the newest blows there, rebuilds them on a single
 * background worker and hands the answer back to the server thread. Failures from every path share
 * one warned flag.
 */
package com.alsator.seismic.archive;

import com.alsator.CreateStats;
import com.alsator.seismic.SeismicSurvey;
import com.alsator.seismic.SeismicWave;
import com.alsator.seismic.VeinBook;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Where a running survey writes itself into the seismic archive, and where the archive is read back.
 * Recording runs on the rig's own tick, so begin() and step() never throw: a failure is logged once and
 * the rig goes on.
 */
public final class SeismicArchiveHook {
    private SeismicArchiveHook() {
    }

    /**
     * Shared by every hub and every path, and never cleared in this class, so only the first
     * failure of any kind is logged.
     */
    private static volatile boolean warned;

    /**
     * Begin this blow's record: close stale blows, open this one in the archive and record the surface
     * height of the columns around it.
     */
    public static void begin(ServerLevel level, BlockPos hub, String target, int reach, long now) {
        try {
            beginRecord(level, hub, target, reach, now);
        } catch (RuntimeException e) {
            warn("begin", hub, e);
        }
    }

    /**
     * Record the survey's progress so far, together with the veins it has found.
     */
    public static void step(ServerLevel level, BlockPos hub, SeismicSurvey survey, List<VeinBook.Vein> newFinds) {
        try {
            stepRecord(level, hub, survey, newFinds);
        } catch (RuntimeException e) {
            warn("step", hub, e);
        }
    }

    /**
     * The archive and the current revision of the blow at this hub, cheap enough to compare every tick.
     */
    public static Stamp stamp(ServerLevel level, BlockPos hub) {
        SeismicArchive archive = SeismicArchiveData.get(level).archive();
        return new Stamp(archive, archive.revisionOf(ArchiveBlow.key(hub.getX(), hub.getY(), hub.getZ())));
    }

    /** The recorded survey of {@code target} at this hub. */
    public static SurveyRecall recall(ServerLevel level, BlockPos hub, String target) {
        return SeismicArchiveData.get(level).archive().recall(hub.getX(), hub.getY(), hub.getZ(), target);
    }

    /**
     * The archive's own identity plus the revision of one blow in it. Comparing two stamps tells whether
     * the record has changed without recalling it.
     */
    public record Stamp(Object archive, long revision) {
        /** Nothing here has changed since {@code other}. */
        public boolean same(Stamp other) {
            // The archive is compared by reference, so equal revisions in two different archive
            // objects still count as changed; a null other always counts as changed.
            return other != null && other.archive == archive && other.revision == revision;
        }
    }

    /**
     * The read-back's own worker. A single thread runs read-backs one after another, and a daemon thread
     * keeps it from holding the server open on its way out.
     */
    private static final ExecutorService READER =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "create_stats seismic read-back");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });

    /**
     * Rebuilds the newest blow of each target at this hub on {@link #READER}, applies {@code build} to
     * them there, and hands the answer to {@code result} on the server thread.
     *
     * <p>{@code result} also runs when the read-back failed; it is then given {@code null}.
     */
    public static <T> void readBack(
            ServerLevel level,
            BlockPos hub,
            Function<List<SurveyRecall>, T> build,
            Consumer<T> result) {
        // Gathered on the calling thread before the hand-off, so the worker calls only
        // SurveyRecall.of and build, never SeismicArchive.
        List<ArchiveBlow> material = SeismicArchiveData.get(level).archive()
                .newestOfEachTarget(hub.getX(), hub.getY(), hub.getZ());
        MinecraftServer server = level.getServer();
        READER.execute(() -> {
            T answer = null;
            try {
                List<SurveyRecall> recalls = new ArrayList<>(material.size());
                for (ArchiveBlow blow : material) recalls.add(SurveyRecall.of(blow));
                // build is handed an unmodifiable copy and cannot change the list it receives.
                answer = build.apply(List.copyOf(recalls));
            } catch (RuntimeException e) {
                warn("read-back", hub, e);
                // The return still runs the finally block, so result is called with null after a
                // failure.
                return;
            } finally {
                final T reply = answer;
                // Posted to the server's task queue; the isSameThread check lets result run only
                // on the server thread, never on the worker.
                server.execute(() -> {
                    if (server.isSameThread()) result.accept(reply);
                });
            }
        });
    }

    private static void warn(String step, BlockPos hub, RuntimeException e) {
        if (warned) return; // once, not once per sweep tick - a broken archive would otherwise fill the log
        warned = true;
        CreateStats.LOGGER.warn(
                "[Seismic] the survey record's {} failed at {}; the rig goes on, this blow may be missing from Stats Displays: {}",
                step, hub, e.toString(), e);
    }

    private static void beginRecord(ServerLevel level, BlockPos hub, String target, int reach, long now) {
        SeismicArchiveData data = SeismicArchiveData.get(level);
        SeismicArchive archive = data.archive();
        archive.closeStale(now);
        // Worked out from which chunks are loaded right now, before the blow is opened, and passed
        // to begin as two longs.
        long[] suppressed = ArchiveBlow.holes(hub.getX(), hub.getZ(), reach,
                (chunkX, chunkZ) -> level.getChunkSource().getChunkNow(chunkX, chunkZ) != null);
        archive.begin(hub.getX(), hub.getY(), hub.getZ(), target, reach, now, level.getMinBuildHeight(),
                suppressed[0], suppressed[1])
                .recordSurface((x, z) -> {
                    // x >> 4 floors negative coordinates too: x = -1 gives chunk -1, and x & 15
                    // gives local column 15.
                    LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                    if (chunk == null) return -32768; // column not loaded: surface unknown
                    // One above the height the chunk's heightmap gives for this column, with
                    // leaves not counted as blocking.
                    return chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
                });
        // Reached only when the archive calls above did not throw, so a failed begin leaves the
        // data untouched.
        data.touched();
    }

    private static void stepRecord(ServerLevel level, BlockPos hub, SeismicSurvey survey,
            List<VeinBook.Vein> newFinds) {
        SeismicArchiveData data = SeismicArchiveData.get(level);
        // Looked up by position alone, not by target, so whichever blow is open at this hub
        // receives the step.
        ArchiveBlow blow = data.archive().open(hub.getX(), hub.getY(), hub.getZ());
        if (blow == null) return;  // no open blow at this hub
        // Caps the recorded radius at the wave front for the survey's current tick. The record
        // then never claims more ground than the wave has reached, even when the survey's own
        // radius is larger.
        double radius = Math.min(survey.radius(), SeismicWave.frontAt(survey.tick()));
        data.archive().step(blow, radius, survey.full(), newFinds, survey.done(), level.getGameTime());
        data.touched();
    }

}
