/*
 * Defines what the tuner needs from a block entity it drives. A host reports its current station
 * and range, lists the stations a player can reach, and applies a new tuning. It also has
 * defaulted hooks for labels, notes, a lock reason and where tuning is allowed. hostPos resolves a
 * clicked position to a host, following a Part block to the host it names. Each host supplies a
 * TunerRange, and the default cost label prices against it.
 */
package com.alsator.tuner;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A host the tuner knows how to drive. Each carries one tuned station and a range; the tuner writes a
 * station id + range back in.
 */
public interface TunerHost {

    /** The range tiers + per-tier XP cost. */
    TunerRange tunerRange();

    /** The scale this host's dial is measured on, or {@code null} when it has none. */
    @Nullable
    default TunerBand dialBand() { return null; }

    /**
     * The default shows only the range number and ignores the station.
     */
    default Component rangeLabel(@Nullable TunerStation station, int range) {
        return Component.translatable("create_stats.tuner.range", range);
    }

    default Component costLabel(int level, boolean inCreative) {
        // Creative players see a cost of 0. Anyone else sees tunerRange().costAt, which first
        // snaps the level onto the notch grid.
        return Component.translatable("create_stats.tuner.cost",
                inCreative ? 0 : tunerRange().costAt(level));
    }

    /** The second line shown for a station; by default its sub-label. */
    default Component stationLine(TunerStation station, int range, boolean inCreative) {
        // The default ignores range and creative mode.
        return Component.literal(station.subLabel());
    }

    /** Whether this host may be tuned from the given position and eye point. */
    default boolean tunesAt(BlockPos pos, Vec3 eye) { return true; }

    /**
     * A block belonging to a host elsewhere; it reports where its host lives.
     */
    interface Part {
        /**
         * A null return makes hostPos report no host.
         */
        @Nullable
        BlockPos tunerHostPos(BlockState state, BlockPos pos);
    }

    /**
     * Resolve the tunable host at {@code pos}: the block entity there, or the host a {@link Part} at
     * that position points to.
     */
    @Nullable
    static BlockPos hostPos(Level level, BlockPos pos) {
        // A host at the position itself wins over any Part redirect.
        if (level.getBlockEntity(pos) instanceof TunerHost) return pos;
        // The position a part names only counts if a host really sits there.
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof Part part) {
            BlockPos host = part.tunerHostPos(state, pos);
            // Only one hop is followed, so a Part that points at another Part rather than a host
            // resolves to null.
            return host != null && level.getBlockEntity(host) instanceof TunerHost ? host : null;
        }
        return null;
    }

    /** A note on the current range, or {@code null} when there is nothing to say. */
    @Nullable
    default Component tunerNote(@Nullable TunerStation station, int range) {
        return null;
    }

    /** Why this host cannot be tuned right now — {@code null} when it can. */
    @Nullable
    default Component tunerLock() {
        return null;
    }

    /** The station currently tuned. */
    String tunedStation();

    /** Current tuned range. */
    int tunedRange();

    /** Stations this host can reach. */
    List<TunerStation> surveyStations(ServerPlayer player);

    /** Apply a (re)tune. */
    void applyTuning(ServerPlayer player, String stationId, int range);
}
