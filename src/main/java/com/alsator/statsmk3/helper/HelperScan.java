/*
 * Counts companion block entities (alarms, annunciators, tower lights and recorders) within 16
 * blocks of a display panel's controller, and reports whether any active channel has an enabled,
 * triggered alert. scan() walks every chunk column that covers the square around the controller.
 * It looks only at chunks that are already fully loaded, filters block entity positions by squared
 * distance, and sorts each match into one counter. Results go into a fresh mutable Result, which
 * is returned even when the panel or level is missing.
 */
package com.alsator.statsmk3.helper;

import com.alsator.blockentity.AnnunciatorBE;
import com.alsator.blockentity.StatsAlarmBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsRecorderBE;
import com.alsator.blockentity.StatusTowerLightBE;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class HelperScan {

    private static final int RADIUS = 16;

    private HelperScan() {}

    // ── Public result holder ──────────────────────────────────────────────────

    public static final class Result {
        /**
         * All counts are zero and alarmFiring is false, because the fields keep their defaults.
         */
        public static final Result EMPTY = new Result();

        public int alarms;
        public int annunciators;
        /**
         * Incremented for StatusTowerLightBE matches.
         */
        public int beacons;
        public int recorders;
        /** True if at least one channel with alerts enabled is in the triggered state. */
        public boolean alarmFiring;

        public boolean isEmpty() {
            return alarms == 0
                    && annunciators == 0
                    && beacons == 0
                    && recorders == 0;
        }

        public int total() {
            return alarms + annunciators + beacons + recorders;
        }
    }

    // ── Public entry point ────────────────────────────────────────────────────

    /**
     * Scans loaded chunks within {@value #RADIUS} blocks of the controller BE
     * for companion block entities and returns a summary.
     *
     * <p>The {@code alarmFiring} flag is derived from the panel's channel state.
     */
    public static Result scan(StatsDisplayPanelBE be) {
        Result r = new Result();
        // A null panel or a panel without a level yields all-zero counts rather than null.
        if (be == null) return r;

        Level level = be.getLevel();
        if (level == null) return r;

        // Distances are measured from the controller block entity, not from this panel's own
        // position.
        BlockPos origin = be.getControllerBE().getBlockPos();
        int       rad2  = RADIUS * RADIUS;

        // The arithmetic shift by 4 floors to chunk coordinates, negatives included; for example,
        // origin x 20 spans (4>>4)=0 to (36>>4)=2, so chunks 0..2.
        int minCX = (origin.getX() - RADIUS) >> 4;
        int maxCX = (origin.getX() + RADIUS) >> 4;
        int minCZ = (origin.getZ() - RADIUS) >> 4;
        int maxCZ = (origin.getZ() + RADIUS) >> 4;

        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                // Passing false means unloaded chunks are never loaded or generated; they come
                // back null and are skipped.
                ChunkAccess chunk = level.getChunk(cx, cz, ChunkStatus.FULL, false);
                if (chunk == null) continue;

                for (BlockPos pos : chunk.getBlockEntitiesPos()) {
                    // Distance check before looking up the block entity.
                    if (pos.distSqr(origin) > rad2) continue;

                    BlockEntity candidate = chunk.getBlockEntity(pos);
                    if (candidate == null) continue;

                    // The else-if chain counts each block entity at most once, under the first
                    // type it matches.
                    if (candidate instanceof StatsAlarmBE) {
                        r.alarms++;
                    } else if (candidate instanceof AnnunciatorBE) {
                        r.annunciators++;
                    } else if (candidate instanceof StatusTowerLightBE) {
                        r.beacons++;
                    } else if (candidate instanceof StatsRecorderBE) {
                        r.recorders++;
                    }
                }
            }
        }

        // Evaluate the firing flag from the panel's channel state.
        for (StatsDisplayPanelBE.DataChannel ch : safeChannels(be)) {
            if (ch.isAlertEnabled() && ch.isAlertTriggered()) {
                r.alarmFiring = true;
                break;
            }
        }

        return r;
    }

    private static List<StatsDisplayPanelBE.DataChannel> safeChannels(StatsDisplayPanelBE be) {
        // A null list or a RuntimeException from the panel is turned into an empty list, so the
        // counts are still returned with alarmFiring left false.
        try {
            List<StatsDisplayPanelBE.DataChannel> channels = be.getActiveChannels();
            return channels != null ? channels : List.of();
        } catch (RuntimeException e) {
            return List.of();
        }
    }
}
