/*
 * Runs an existence scan for the controller's four sensor slots at most once per SCAN_PERIOD_TICKS
 * and reports per-slot states to the controller. Each slot uses the controller's manual position
 * if one is set; otherwise it uses the nearest matching block entity found in loaded chunks around
 * the controller. The miss counters and lastState persist between scans, so a slot that was paired
 * stays paired until it has been missing for MISS_THRESHOLD scans in a row. forceScanNow resets
 * the timer so the next maybeScan call runs at once.
 */
package com.alsator.vccmk2;

import com.alsator.flight.bridge.SableBridge;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Periodically scans for the FCC sensors and nav table, then hands the
 * per-sensor results to the controller.
 */
final class VccMk2Sensors {

    /** Existence-scan cadence in ticks. */
    private static final int SCAN_PERIOD_TICKS = 20;
    /**
     * Chunks searched on each side of the controller's chunk, so 17 by 17 = 289 chunks per auto
     * scan.
     */
    private static final int SCAN_CHUNK_RADIUS = 8;
    /** Consecutive missed scans before a held pairing is dropped. */
    private static final int MISS_THRESHOLD = 3;

    /**
     * The owning controller, which supplies the level, the position and the manual positions, and
     * receives applySensorScan.
     */
    private final VccMk2BlockEntity vcc;
    /** Consecutive misses per sensor index. */
    private final int[] miss = new int[4];
    /** Previous state per sensor, used to hold a pairing through short misses. */
    private final byte[] lastState = new byte[4];
    /**
     * Long.MIN_VALUE marks "never scanned" and makes maybeScan run regardless of elapsed time.
     */
    private long lastScanTick = Long.MIN_VALUE;

    VccMk2Sensors(VccMk2BlockEntity vcc) {
        this.vcc = vcc;
        // Starts at the threshold, so no slot begins with spare misses. Because lastState starts
        // at 0, nothing is held before its first sighting anyway.
        for (int i = 0; i < miss.length; i++) miss[i] = MISS_THRESHOLD;
    }

    /** Force the next {@link #maybeScan} to run fresh. */
    void forceScanNow() {
        // Clearing the timer makes the next maybeScan run. With misses set one short, a held
        // pairing that misses on that forced scan reaches the threshold and drops immediately
        // instead of after three scans.
        lastScanTick = Long.MIN_VALUE;
        // Leave each sensor one miss short of the threshold.
        for (int i = 0; i < miss.length; i++) miss[i] = MISS_THRESHOLD - 1;
    }

    /** Existence-scan on the interval and hand the result to the controller. */
    void maybeScan(long now) {
        // The sentinel check is needed because now - Long.MIN_VALUE overflows to a negative value
        // for a non-negative now, which would pass the period test and skip the scan forever.
        if (now - lastScanTick < SCAN_PERIOD_TICKS && lastScanTick != Long.MIN_VALUE) return;
        // The stamp is set before the level check, so a missing level also waits a full period
        // before the next attempt.
        lastScanTick = now;

        Level level = vcc.getLevel();
        if (level == null) return;

        BlockPos[] auto = new BlockPos[4];
        boolean[] needAuto = new boolean[4];
        boolean any = false;
        for (int i = 0; i < 4; i++) {
            // A slot with a manual position is not searched for, and its auto entry stays null.
            needAuto[i] = vcc.sensorManualPos(i) == null;
            any |= needAuto[i];
        }
        // The chunk walk is skipped entirely when every slot has a manual position.
        if (any) {
            scanForSensors(level, vcc.getBlockPos(), needAuto, auto);
        }

        // Per-sensor state: 1 = paired, 2 = manual position set but not found, 0 = none.
        byte[] states = new byte[4];
        for (int i = 0; i < 4; i++) {
            BlockPos manual = vcc.sensorManualPos(i);
            BlockPos pos = manual != null ? manual : auto[i];
            // The manual position wins over the auto result. Either position still has to pass the
            // type check for that slot index.
            boolean present = pos != null && matches(level, pos, i);

            if (present) {
                miss[i] = 0;
            } else {
                // Capped at the threshold so repeated misses can't grow without bound, and a
                // single sighting resets the count to zero.
                miss[i] = Math.min(miss[i] + 1, MISS_THRESHOLD);
            }

            // Hold a pairing through a brief disappearance so a momentary
            // unload / mis-lookup doesn't drop it; only a sustained miss does.
            boolean paired = present
                    || (lastState[i] == 1 && miss[i] < MISS_THRESHOLD);
            // Example of a paired slot that goes missing: the first miss gives 1 and the second
            // gives 2, both still held as 1; the third gives 3 and the state becomes 2 if a manual
            // position is set, otherwise 0.
            states[i] = paired ? (byte) 1
                    : (manual != null ? (byte) 2 : (byte) 0);
            // The held value is stored, so the hold continues across consecutive scans until the
            // threshold is reached.
            lastState[i] = states[i];
        }

        // auto is passed even for manual slots, where its entries are null.
        vcc.applySensorScan(states, auto);
    }

    private static boolean matches(Level level, BlockPos pos, int index) {
        BlockEntity be;
        // A failed or unlinkable bridge lookup counts as "not present" rather than stopping the
        // scan.
        try { be = SableBridge.getBlockEntityOnContraption(level, pos); }
        catch (RuntimeException | LinkageError ignored) { return false; }
        return be != null && matcher(index).test(be);
    }

    /**
     * Index order is 0 gimbal, 1 altitude, 2 velocity, 3 nav table; any other index never matches.
     */
    private static Predicate<BlockEntity> matcher(int index) {
        return switch (index) {
            case 0 -> SableBridge::matchesGimbalSensor;
            case 1 -> SableBridge::matchesAltitudeSensor;
            case 2 -> SableBridge::matchesVelocitySensor;
            case 3 -> SableBridge::matchesNavTable;
            default -> be -> false;
        };
    }

    /** Nearest matching block entity per sensor type in the loaded chunks around the controller. */
    private static void scanForSensors(Level level, BlockPos center, boolean[] needAuto, BlockPos[] out) {
        double[] bestD = new double[4];
        for (int i = 0; i < bestD.length; i++) bestD[i] = Double.MAX_VALUE;
        try {
            // Shifting right by 4 turns a block coordinate into its chunk coordinate, flooring
            // correctly for negatives; for example, -1 gives chunk -1.
            int cx = center.getX() >> 4;
            int cz = center.getZ() >> 4;
            for (int dz = -SCAN_CHUNK_RADIUS; dz <= SCAN_CHUNK_RADIUS; dz++) {
                for (int dx = -SCAN_CHUNK_RADIUS; dx <= SCAN_CHUNK_RADIUS; dx++) {
                    // Passing false only takes chunks that are already loaded; unloaded chunks
                    // come back null and are skipped.
                    LevelChunk chunk = level.getChunkSource().getChunk(cx + dx, cz + dz, false);
                    if (chunk == null) continue;
                    for (BlockPos bp : chunk.getBlockEntitiesPos()) {
                        BlockEntity be = chunk.getBlockEntity(bp);
                        if (be == null) continue;
                        for (int i = 0; i < 4; i++) {
                            if (!needAuto[i] || !matcher(i).test(be)) continue;
                            // Squared distance is enough for comparison. With the strict
                            // less-than, the first block entity found wins a tie.
                            double d = bp.distSqr(center);
                            // An immutable copy is stored in out for the controller to keep.
                            if (d < bestD[i]) { bestD[i] = d; out[i] = bp.immutable(); }
                        }
                    }
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Retried on the next scan.
        }
    }
}
