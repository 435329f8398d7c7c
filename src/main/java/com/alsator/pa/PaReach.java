/*
 * Collects the display controllers, annunciators and alarm devices an announcement computer can
 * reach. It merges the wire network's positions with a walk of the already-loaded chunks inside
 * the scan radius. Both passes feed one add step that filters by kind and drops duplicate
 * positions, and the result is ordered by kind, then distance. circuitPositions is the wire reach
 * that the catalog, import planning and console snapshot all share.
 */
package com.alsator.pa;

import com.alsator.blockentity.AnnouncementComputerBE;
import com.alsator.blockentity.AnnunciatorBE;
import com.alsator.blockentity.StatsAlarmBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.power.FeWireNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The network reach of a Stats Announcement Computer.
 *
 * <p>Finds every reachable Stats endpoint - displays, annunciators and alarm
 * devices - from the computer's wire network and by walking the loaded chunks
 * around the computer, asking each block entity what it is. Unloaded chunks are
 * skipped (never force-loaded) - they read as absent.</p>
 */
public final class PaReach {
    private PaReach() {}

    /** A reachable, interesting endpoint. */
    public record Found(BlockPos pos, BlockEntity be, Kind kind, double distance, boolean viaCable) {
        /** What an endpoint is, for the catalog's group label. */
        public enum Kind { DISPLAY, ANNUNCIATOR, ALARM }
    }

    /**
     * Scans for everything the computer can hear: the radius around it and every
     * position its wire network reaches. Convenience over
     * {@link #scan(ServerLevel, BlockPos, int, Set)} for the server-driven paths.
     */
    public static List<Found> scan(ServerLevel level, AnnouncementComputerBE computer) {
        // The radius and wire reach are read from the computer at call time, so a changed setting
        // takes effect on the next scan.
        return scan(level, computer.getBlockPos(), computer.settings().scanRadius(),
                circuitPositions(computer));
    }

    /**
     * Scans the announcer's reach.
     *
     * @param level    the level to walk
     * @param origin   the computer's position
     * @param radius   the scan radius
     * @param circuits the wire network's reached positions, may be empty
     */
    public static List<Found> scan(ServerLevel level, BlockPos origin, int radius, Set<Long> circuits) {
        List<Found> out = new ArrayList<>();
        // seen is shared by both passes and the wire pass runs first, so an endpoint found both
        // ways keeps the wire pass's distance and viaCable flag.
        Set<Long> seen = new HashSet<>();

        // Over the wire, unbounded by the radius; beyond it an endpoint counts as via cable.
        for (long packed : circuits) {
            BlockPos pos = BlockPos.of(packed);
            // The computer's own position is skipped, as are wire positions in unloaded chunks.
            if (pos.equals(origin) || !level.isLoaded(pos)) continue;
            double d = Math.sqrt(origin.distSqr(pos));
            // viaCable is true only beyond the radius: with radius 32, a wired annunciator 40
            // blocks away is via cable, and one 20 blocks away is not.
            add(out, seen, level.getBlockEntity(pos), pos, d, d > radius);
        }

        // Everything within the radius, whether or not the wire reaches it.
        int chunkRadius = chunkSpan(radius);
        int cx = SectionPos.blockToSectionCoord(origin.getX());
        int cz = SectionPos.blockToSectionCoord(origin.getZ());
        double radiusSq = (double) radius * radius;
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                // getChunkNow never force-loads: an unloaded chunk reads as absent.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    BlockPos pos = be.getBlockPos();
                    // The chunk square reaches past the sphere, so each block entity is filtered
                    // by its true squared distance, and corner chunks add nothing beyond the
                    // radius.
                    if (origin.distSqr(pos) > radiusSq) continue;
                    if (pos.equals(origin)) continue;
                    add(out, seen, be, pos, Math.sqrt(origin.distSqr(pos)), false);
                }
            }
        }

        // Kind order follows the enum declaration (DISPLAY, then ANNUNCIATOR, then ALARM), nearest
        // first within each kind.
        out.sort((a, b) -> {
            int byKind = a.kind().compareTo(b.kind());
            return byKind != 0 ? byKind : Double.compare(a.distance(), b.distance());
        });
        return out;
    }

    private static void add(List<Found> out, Set<Long> seen, BlockEntity be, BlockPos pos,
                            double distance, boolean viaCable) {
        Found.Kind kind = kindOf(be);
        // Block entities of no interesting kind never enter seen, so only classified endpoints
        // claim a position.
        if (kind == null || !seen.add(pos.asLong())) return;
        out.add(new Found(pos.immutable(), be, kind, distance, viaCable));
    }

    private static Found.Kind kindOf(BlockEntity be) {
        // A panel that is not its controller is skipped, so only controller panels are listed as
        // displays.
        if (be instanceof StatsDisplayPanelBE panel) return panel.isController() ? Found.Kind.DISPLAY : null;
        if (be instanceof AnnunciatorBE) return Found.Kind.ANNUNCIATOR;
        if (be instanceof StatsAlarmBE) return Found.Kind.ALARM;
        return null;
    }

    /** The positions the computer's wire network reaches. Empty when the computer has no wire. */
    public static Set<Long> circuitPositions(AnnouncementComputerBE computer) {
        FeWireNetwork network = computer.feNetwork();
        // The empty set is immutable; callers here only read it.
        return network == null ? Set.of() : network.reachedPositions();
    }

    /** Chunks to walk each way for a block radius, with one chunk of margin. */
    private static int chunkSpan(int blocks) {
        return (blocks >> 4) + 1;
    }
}
