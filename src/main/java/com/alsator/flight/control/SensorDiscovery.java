/*
 * Keeps, for one flight control computer, a discovered nearest position for each of four sensor
 * kinds and a flag saying whether each kind is available. The owner calls maybeScan every tick,
 * and the method limits itself to one run per period. Each run scans loaded chunks only for kinds
 * that have no manual position, stores the nearest hits, then revalidates every effective position
 * and updates the miss counters and the validated set. forceScanNow and reset rewind the shared
 * scan-tick and miss-counter state, so the next maybeScan runs at once.
 */
package com.alsator.flight.control;

import com.alsator.flight.SensorRequirement;
import com.alsator.flight.blockentity.FlightControlComputerBE;
import com.alsator.flight.bridge.SableBridge;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Auto-discovers the sensors a flight control computer uses (gimbal, altitude, velocity, nav table)
 * by scanning block entities in the chunks around it. The nearest matching block wins; <b>manual
 * positions always take priority</b> and are never overwritten.
 *
 * <p>While the FCC resolves to an active Sable sub-level, gimbal, altitude and velocity are not
 * searched and count as available. The nav table is searched whenever it has no manual position.
 *
 * <p>Every scan revalidates each effective position by looking up its block entity through
 * {@link SableBridge#getBlockEntityOnContraption} and testing it against the matching
 * {@link SableBridge#matchesGimbalSensor}/{@link SableBridge#matchesAltitudeSensor}/
 * {@link SableBridge#matchesVelocitySensor}/{@link SableBridge#matchesNavTable} predicate. A sensor
 * stops being available after {@link #MISS_THRESHOLD} consecutive misses.
 */
public final class SensorDiscovery {

    /** Minimum game ticks between two scans. */
    public static final int SCAN_PERIOD_TICKS = 20;

    /** Chunk radius searched around the FCC each scan. */
    public static final int SCAN_CHUNK_RADIUS = 8;

    /** Consecutive revalidation misses before a cached position is considered lost. */
    public static final int MISS_THRESHOLD = 3;

    /**
     * The owning computer. Its level, position and manual sensor positions are read fresh on every
     * call rather than cached here, so a new manual binding is seen at once.
     */
    private final FlightControlComputerBE fcc;

    // ---- Auto-discovered positions ----
    @Nullable private BlockPos autoGimbal;
    @Nullable private BlockPos autoAltitude;
    @Nullable private BlockPos autoVelocity;
    @Nullable private BlockPos autoNavTable;

    // ---- Revalidation state ----
    /** Per-sensor consecutive miss counter (high = sensor lost). Initialised to MISS_THRESHOLD. */
    private final EnumMap<SensorRequirement, Integer> missCount = new EnumMap<>(SensorRequirement.class);

    /** Sensors whose last revalidation matched, and that have not yet missed MISS_THRESHOLD times since. */
    private final EnumSet<SensorRequirement> validated = EnumSet.noneOf(SensorRequirement.class);

    /** Last game tick at which a scan ran. {@link Long#MIN_VALUE} = never. */
    private long lastScanTick = Long.MIN_VALUE;

    /** Count of completed scans, capped at 4; backs {@link #isWarmedUp()}. */
    private int scansCompleted = 0;

    public SensorDiscovery(FlightControlComputerBE fcc) {
        this.fcc = fcc;
        // Every counter starts at MISS_THRESHOLD, so no sensor is available until its first
        // successful revalidation. A single match then drops the counter to zero.
        for (SensorRequirement r : SensorRequirement.values()) missCount.put(r, MISS_THRESHOLD);
    }

    /**
     * Runs the grid scan (for missing sensors) and revalidation (for all sensors) at most once per
     * {@link #SCAN_PERIOD_TICKS}.
     */
    public void maybeScan(long gameTick) {
        // The MIN_VALUE test is needed because gameTick - Long.MIN_VALUE wraps to a negative
        // number for any non-negative tick, which would read as "too soon" and block the first
        // scan. Example: with the last scan at tick 100, tick 119 gives 19 < 20 and returns, while
        // tick 120 goes ahead.
        if (gameTick - lastScanTick < SCAN_PERIOD_TICKS && lastScanTick != Long.MIN_VALUE) return;
        // The tick is recorded before the null-level check, so a call made while there is no level
        // still uses up the period.
        lastScanTick = gameTick;

        Level level = fcc.getLevel();
        if (level == null) return;
        BlockPos fccBlockPos = fcc.getBlockPos();

        // Work out which sensors are still unknown so we can restrict the scan to those types.
        // Gimbal, altitude and velocity are not searched while Sable is active; the nav table
        // is searched whenever it has no manual position.
        boolean bindable = isSableActive();
        // A kind is searched only when the FCC has no manual position for it, so discovery never
        // competes with a manual binding.
        boolean needGimbal   = !bindable && fcc.getGimbalPos() == null;
        boolean needAltitude = !bindable && fcc.getAltitudeSensorPos() == null;
        boolean needVelocity = !bindable && fcc.getVelocitySensorPos() == null;
        boolean needNavTable = fcc.getNavTablePos() == null;

        // All four trackers are built even for kinds that are not searched. Their results are
        // ignored below for any kind whose need flag is false.
        ClosestTracker gimbalTracker   = new ClosestTracker(fccBlockPos);
        ClosestTracker altitudeTracker = new ClosestTracker(fccBlockPos);
        ClosestTracker velocityTracker = new ClosestTracker(fccBlockPos);
        ClosestTracker navTableTracker = new ClosestTracker(fccBlockPos);

        // Skip the grid scan entirely when nothing needs discovering.
        if (needGimbal || needAltitude || needVelocity || needNavTable) {
            // Any runtime or linkage failure during the scan abandons it silently. The trackers
            // keep whatever they gathered before the failure, and that partial result is still
            // written below.
            try {
                // Shifting right by 4 turns block coordinates into chunk coordinates (16 blocks
                // per chunk) and floors negative values, e.g. x = -1 gives chunk -1 and x = 37
                // gives chunk 2.
                int chunkX = fccBlockPos.getX() >> 4;
                int chunkZ = fccBlockPos.getZ() >> 4;
                int r = SCAN_CHUNK_RADIUS;
                // With radius 8 this visits a 17 by 17 square of 289 chunks centred on the FCC's
                // chunk, not a circle.
                for (int dz = -r; dz <= r; dz++) {
                    for (int dx = -r; dx <= r; dx++) {
                        // Only already-loaded chunks are looked at; null chunks are skipped.
                        LevelChunk chunk = level.getChunkSource().getChunk(chunkX + dx, chunkZ + dz, false);
                        if (chunk == null) continue;
                        // The checks below are independent ifs, so one block entity that satisfies
                        // several predicates is offered to every tracker it matches.
                        for (BlockPos pos : chunk.getBlockEntitiesPos()) {
                            BlockEntity be = chunk.getBlockEntity(pos);
                            if (be == null) continue;
                            if (needGimbal   && SableBridge.matchesGimbalSensor(be))   gimbalTracker.consider(pos);
                            if (needAltitude && SableBridge.matchesAltitudeSensor(be)) altitudeTracker.consider(pos);
                            if (needVelocity && SableBridge.matchesVelocitySensor(be)) velocityTracker.consider(pos);
                            if (needNavTable && SableBridge.matchesNavTable(be))        navTableTracker.consider(pos);
                        }
                    }
                }
            } catch (RuntimeException | LinkageError ignored) {}
        }

        // Write discovered positions (only for sensors that needed discovery).
        autoGimbal   = needGimbal   ? gimbalTracker.best()   : null;
        // A kind that was not searched this cycle has its auto position cleared, and so does a
        // searched kind that found nothing. An old discovered position therefore never outlives a
        // manual binding, Sable becoming active, or the sensor leaving the scanned area.
        autoAltitude = needAltitude ? altitudeTracker.best() : null;
        autoVelocity = needVelocity ? velocityTracker.best() : null;
        autoNavTable = needNavTable ? navTableTracker.best() : null;

        // Revalidate every effective position once per scan cycle, even if discovery was skipped.
        // Use per-sensor predicate matching: a position whose block entity no longer matches
        // (block broken and replaced) reads as a miss and triggers miss-threshold invalidation.
        revalidateByPredicate(SensorRequirement.GIMBAL,   effectiveGimbalPos(),   SableBridge::matchesGimbalSensor,   bindable);
        // When bindable is true, gimbal, altitude and velocity count as matched whatever their
        // position is, even null. This is how they stay available while Sable is active.
        revalidateByPredicate(SensorRequirement.ALTITUDE, effectiveAltitudePos(), SableBridge::matchesAltitudeSensor, bindable);
        revalidateByPredicate(SensorRequirement.VELOCITY, effectiveVelocityPos(), SableBridge::matchesVelocitySensor, bindable);
        // The nav table is never assumed present while Sable is active; it is always looked up.
        revalidateByPredicate(SensorRequirement.NAV_TABLE, effectiveNavTablePos(), SableBridge::matchesNavTable, false);

        // Cap at 4 to freeze the counter (gate is >= 4; no need to keep incrementing).
        if (scansCompleted < 4) scansCompleted++;
    }

    /**
     * True iff this FCC resolves to a Sable sub-level through {@link SableBridge#subLevelAccessOf}
     * that reports a body orientation. Any bridge failure counts as inactive.
     */
    private boolean isSableActive() {
        try {
            Object sub = SableBridge.subLevelAccessOf(fcc);
            return sub != null && SableBridge.bodyOrientation(sub) != null;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Force a scan on the very next {@link #maybeScan} call, bypassing the period gate. */
    public void forceScanNow() {
        // Resetting to MIN_VALUE reuses the never-scanned branch of the gate in maybeScan. Priming
        // the counters also affects sensors that are currently matched, but a match on the next
        // scan sets them back to zero, so only sensors that miss once more lose availability.
        lastScanTick = Long.MIN_VALUE;
        // Prime all miss counters to MISS_THRESHOLD - 1 so one more miss clears them.
        for (SensorRequirement r : SensorRequirement.values()) missCount.put(r, MISS_THRESHOLD - 1);
    }

    // -------------------------------------------------------------------------
    // Closest tracker — distance squared to origin, tie-break by lowest packed long.
    // -------------------------------------------------------------------------

    private static final class ClosestTracker {
        /**
         * Holds the best candidate seen so far. Both bests start at Long.MAX_VALUE, so the first
         * position considered always wins.
         */
        private final BlockPos origin;
        @Nullable private BlockPos best;
        private long bestDist = Long.MAX_VALUE;
        private long bestPacked = Long.MAX_VALUE;

        ClosestTracker(BlockPos origin) { this.origin = origin; }

        void consider(BlockPos pos) {
            // Each difference is stored as a long before it is squared, so the squares and their
            // sum are computed in long arithmetic.
            long dx = pos.getX() - origin.getX();
            long dy = pos.getY() - origin.getY();
            long dz = pos.getZ() - origin.getZ();
            long d = dx * dx + dy * dy + dz * dz;
            long packed = pos.asLong();
            // A tie on distance goes to the smaller packed long, which makes the choice
            // independent of chunk and block-entity iteration order. Example: two sensors that are
            // both at squared distance 9 resolve to the one whose asLong() is lower.
            if (d < bestDist || (d == bestDist && packed < bestPacked)) {
                bestDist = d;
                bestPacked = packed;
                // The position is stored through immutable(), so a mutable BlockPos passed in
                // cannot change the stored best afterwards.
                best = pos.immutable();
            }
        }

        @Nullable BlockPos best() { return best; }
    }

    // -------------------------------------------------------------------------
    // Per-sensor revalidation via predicate matching.
    // -------------------------------------------------------------------------

    /**
     * Looks up the block entity at {@code pos} and tests it against {@code predicate} — the
     * sensor-type identity check. If the block is broken and replaced, the new block entity won't
     * match, the miss is counted, and after {@link #MISS_THRESHOLD} consecutive misses the sensor
     * is removed from {@link #validated}.
     *
     * <p>When {@code lostSub} is true the sensor counts as matched without a lookup. A null
     * position, a missing level or a failed lookup counts as a miss.
     */
    private void revalidateByPredicate(SensorRequirement r, @Nullable BlockPos pos,
                                       Predicate<BlockEntity> predicate,
                                       boolean lostSub) {
        // The match is decided first and the counters are updated once afterwards, so each call
        // records exactly one hit or one miss for the sensor.
        boolean matched = lostSub;
        if (!matched && pos != null) {
            Level level = fcc.getLevel();
            if (level != null) {
                BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
                matched = be != null && predicate.test(be);
            }
        }
        if (matched) {
            missCount.put(r, 0);
            validated.add(r);
        } else {
            // Example with MISS_THRESHOLD 3: a matched sensor at 0 misses and goes to 1, then 2,
            // and leaves validated on the third miss at 3. A match at any point resets it to 0.
            // While misses continue, the counter keeps rising past the threshold.
            int miss = missCount.get(r) + 1;
            missCount.put(r, miss);
            if (miss >= MISS_THRESHOLD) {
                validated.remove(r);
            }
        }
    }

    /** Finds the block of {@code type} nearest to {@code fccBlockPos} within {@link #SCAN_CHUNK_RADIUS}. */
    @Nullable
    private static BlockPos closestOfClass(Level level, BlockPos fccBlockPos, @Nullable Class<?> type) {
        // A null type returns null without calling the bridge. Otherwise the bridge's hits are
        // reduced to one using the same distance and packed-long tie-break as the chunk scan.
        if (type == null) return null;
        List<BlockPos> hits = SableBridge.findBlocksOfType(level, fccBlockPos, type, SCAN_CHUNK_RADIUS);
        if (hits.isEmpty()) return null;
        ClosestTracker t = new ClosestTracker(fccBlockPos);
        for (BlockPos p : hits) t.consider(p);
        return t.best();
    }

    // -------------------------------------------------------------------------
    // Effective position accessors — manual override always wins.
    // -------------------------------------------------------------------------

    @Nullable public BlockPos effectiveGimbalPos()   { BlockPos m = fcc.getGimbalPos();        return m != null ? m : autoGimbal; }
    /**
     * Each of these accessors reads the FCC's manual position on every call, so a binding made
     * through the display link takes effect before the next scan. These are also the positions
     * that maybeScan revalidates.
     */
    @Nullable public BlockPos effectiveAltitudePos() { BlockPos m = fcc.getAltitudeSensorPos(); return m != null ? m : autoAltitude; }
    @Nullable public BlockPos effectiveVelocityPos() { BlockPos m = fcc.getVelocitySensorPos(); return m != null ? m : autoVelocity; }
    @Nullable public BlockPos effectiveNavTablePos() { BlockPos m = fcc.getNavTablePos();       return m != null ? m : autoNavTable; }

    // -------------------------------------------------------------------------
    // Availability predicates — "is this sensor currently validated?"
    // -------------------------------------------------------------------------

    /** True iff the given requirement's sensor is currently validated. */
    public boolean isAvailable(SensorRequirement requirement) { return validated.contains(requirement); }

    /**
     * These read only the validated set, so they reflect the last revalidation, not whether a
     * position is currently set.
     */
    public boolean hasGimbal()   { return validated.contains(SensorRequirement.GIMBAL); }
    public boolean hasAltitude() { return validated.contains(SensorRequirement.ALTITUDE); }
    public boolean hasVelocity() { return validated.contains(SensorRequirement.VELOCITY); }
    public boolean hasNavTable() { return validated.contains(SensorRequirement.NAV_TABLE); }

    // -------------------------------------------------------------------------
    // Manual override query — true when the FCC has an explicit bound position.
    // -------------------------------------------------------------------------

    /** True when the FCC has an explicit manual gimbal position (not auto-discovered). */
    public boolean isGimbalManual()   { return fcc.getGimbalPos() != null; }
    /**
     * "Manual" here means only that the FCC holds a non-null position. Kinds for which this is
     * true are left out of the chunk scan.
     */
    public boolean isAltitudeManual() { return fcc.getAltitudeSensorPos() != null; }
    public boolean isVelocityManual() { return fcc.getVelocitySensorPos() != null; }
    public boolean isNavTableManual() { return fcc.getNavTablePos() != null; }

    /** A snapshot of the currently validated sensor set. */
    public EnumSet<SensorRequirement> validatedSet() {
        // Returns a fresh copy, so a caller who changes the result does not change validated.
        return EnumSet.copyOf(validated.isEmpty() ? EnumSet.noneOf(SensorRequirement.class) : validated);
    }

    /**
     * True once the FCC has completed at least 4 scan cycles. Reset to {@code false} by
     * {@link #reset()}.
     */
    public boolean isWarmedUp() { return scansCompleted >= 4; }

    /** Clear all cached auto-discovered positions and tracking state. */
    public void reset() {
        // Restores the constructor state, so every sensor needs a fresh match before it is
        // available again. The next maybeScan runs at once and warm-up starts over. Manual
        // positions held by the FCC are left untouched.
        autoGimbal = autoAltitude = autoVelocity = autoNavTable = null;
        validated.clear();
        for (SensorRequirement r : SensorRequirement.values()) missCount.put(r, MISS_THRESHOLD);
        lastScanTick = Long.MIN_VALUE;
        scansCompleted = 0;
    }
}
