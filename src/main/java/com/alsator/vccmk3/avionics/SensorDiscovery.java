/*
 * Keeps, for each avionics instrument kind, the block position the flight computer should read
 * from, combining hand-set bindings with periodic proximity discovery. A caller runs scan with the
 * computer's position, then asks effective or isLive for one kind, or missing for all kinds.
 * Entries in the manual map always shadow those in discovered. Discovered positions survive short
 * gaps through the per-kind misses counter, while manual bindings change only through bind and
 * fromNbt. matches is the single live check shared by scan, isLive and missing.
 */
package com.alsator.vccmk3.avionics;

import com.alsator.flight.bridge.SableBridge;
import com.alsator.pathfinder.blockentity.PathfinderComputerBE;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Tracks where the flight computer's avionics modules are.
 *
 * <p>Each scan looks for the nearest block entity of every supported kind
 * within {@link #SCAN_CHUNK_RADIUS} chunks and remembers its position. A
 * discovered position is only dropped after {@link #MISS_THRESHOLD}
 * consecutive scans without any candidate, so a single missed scan does
 * not make a module disappear.
 *
 * <p><b>Manual overrides win.</b> A manual binding replaces discovery for
 * its kind; the bound position is only checked (loaded chunk, block entity
 * on the contraption, matching type), never moved.
 */
public final class SensorDiscovery {

    /** Ticks between radius scans (1 Hz). */
    public static final int SCAN_PERIOD_TICKS = 20;
    /** Consecutive empty scans before a discovered position is dropped. */
    public static final int MISS_THRESHOLD = 3;
    /** Proximity search radius, in chunks. */
    public static final int SCAN_CHUNK_RADIUS = 4;

    /**
     * One instrument the computer understands. Order is the discovery
     * order and the order {@link #missing} reports in.
     */
    public enum Kind {
        /**
         * Both switch expressions in classFor and matches have no default branch, so adding a
         * constant here fails to compile until both switches handle it.
         */
        GIMBAL("Gimbal Sensor", "attitude"),
        ALTITUDE("Altitude Sensor", "altitude and air pressure"),
        VELOCITY("Velocity Sensor", "speed"),
        OPTICAL("Optical Sensor", "terrain clearance"),
        NAV_TABLE("Nav Table", "a navigation target"),
        PATHFINDER("Pathfinder Computer", "a planned route");

        private final String label;
        private final String provides;

        Kind(String label, String provides) {
            this.label = label;
            this.provides = provides;
        }

        /** Display name of the module, e.g. "Gimbal Sensor". */
        public String label() {
            return label;
        }

        /** What the instrument reports. */
        public String provides() {
            return provides;
        }
    }

    /**
     * Position found by the latest successful nearest search per kind; it is only replaced by a
     * new find or removed after repeated empty scans.
     */
    private final Map<Kind, BlockPos> discovered = new EnumMap<>(Kind.class);
    private final Map<Kind, BlockPos> manual = new EnumMap<>(Kind.class);
    /**
     * Consecutive failed scans per kind; an absent entry counts as zero because merge starts it at
     * 1.
     */
    private final Map<Kind, Integer> misses = new EnumMap<>(Kind.class);
    /**
     * Becomes true on the first scan with a non-null level, whether or not anything was found.
     */
    private boolean warmedUp;

    /**
     * Checks every manually bound kind and searches for the nearest module
     * of every other kind.
     */
    public void scan(@Nullable Level level, BlockPos computerPos) {
        // With no level the scan changes no state, not even warmedUp.
        if (level == null) return;
        for (Kind kind : Kind.values()) {
            BlockPos manualPos = manual.get(kind);
            if (manualPos != null) {
                // Manual binding: the module is located, not guessed.
                if (matches(level, manualPos, kind)) {
                    misses.put(kind, 0);
                } else {
                    // The count rises while a binding fails its check, but scan never removes the
                    // binding itself; only bind or fromNbt can.
                    misses.merge(kind, 1, Integer::sum);
                }
                continue;
            }
            // The search runs even when a position is already known, so a nearer module replaces
            // the remembered one on the next scan.
            BlockPos found = findNearest(level, computerPos, kind);
            if (found != null) {
                discovered.put(kind, found);
                misses.put(kind, 0);
            } else if (discovered.containsKey(kind)
                    && misses.merge(kind, 1, Integer::sum) >= MISS_THRESHOLD) {
                // The short-circuit means misses only grow for kinds that have a discovered
                // position. Example: found on scan 1, then empty on scans 2, 3 and 4 gives counts
                // 1, 2 and 3, so the entry is dropped on scan 4 and the count restarts at 0.
                discovered.remove(kind);
                misses.put(kind, 0);
            }
        }
        warmedUp = true;
    }

    /**
     * The position this kind currently reads from: the manual binding if
     * manual, otherwise the discovered module (callers re-validate it via
     * {@link #isLive}). Null when unavailable.
     */
    @Nullable
    public BlockPos effective(Kind kind) {
        // A manual binding is returned even when it currently fails matches; the discovered entry
        // for that kind stays hidden behind it.
        BlockPos manualPos = manual.get(kind);
        if (manualPos != null) return manualPos;
        return discovered.get(kind);
    }

    /**
     * True when there is a tracked position for the kind and it is a
     * live instrument now (manual or discovered).
     */
    public boolean isLive(Level level, Kind kind) {
        BlockPos pos = effective(kind);
        // Re-reads the world every call, so a stored position counts as live only while its chunk
        // is loaded and the block entity still matches.
        return pos != null && matches(level, pos, kind);
    }

    /** True when the kind is bound by hand rather than discovered. */
    public boolean isManual(Kind kind) {
        return manual.containsKey(kind);
    }

    /**
     * Overrides discovery for a kind with a hand-located module, or
     * clears the override when {@code pos} is null (restoring
     * auto-discovery).
     */
    public void bind(Kind kind, @Nullable BlockPos pos) {
        if (pos == null) {
            manual.remove(kind);
        } else {
            // immutable() keeps a later change to a caller's mutable position from moving the
            // binding.
            manual.put(kind, pos.immutable());
        }
        // Resetting here starts the new binding, or restored discovery, with a clean miss count.
        misses.put(kind, 0);
    }

    /** True once a scan has run. */
    public boolean isWarmedUp() {
        return warmedUp;
    }

    /** Kinds with no live instrument backing them, in {@link Kind} order. */
    public List<Kind> missing(Level level) {
        List<Kind> out = new ArrayList<>();
        for (Kind kind : Kind.values()) {
            if (!isLive(level, kind)) out.add(kind);
        }
        return out;
    }

    /** Nearest candidate of the kind's type within the scan radius, or null. */
    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    private BlockPos findNearest(Level level, BlockPos origin, Kind kind) {
        // When classFor gives no class for a kind, nothing is found, and a discovered entry of
        // that kind goes through the normal miss countdown.
        Class cls = classFor(kind);
        if (cls == null) return null;
        List<BlockPos> candidates = (List<BlockPos>) (List<?>)
                SableBridge.findBlocksOfType(level, origin, cls, SCAN_CHUNK_RADIUS);
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : candidates) {
            // Squared distance ranks candidates the same as true distance without a square root.
            double dist = pos.distSqr(origin);
            // Strict comparison keeps the first of equally distant candidates in the list's order.
            if (dist < bestDist) {
                bestDist = dist;
                best = pos;
            }
        }
        return best;
    }

    @Nullable
    private static Class<?> classFor(Kind kind) {
        return switch (kind) {
            case GIMBAL -> SableBridge.gimbalSensorClass();
            case ALTITUDE -> SableBridge.altitudeSensorClass();
            case VELOCITY -> SableBridge.velocitySensorClass();
            case OPTICAL -> SableBridge.opticalSensorClass();
            case NAV_TABLE -> SableBridge.navTableClass();
            case PATHFINDER -> PathfinderComputerBE.class;
        };
    }

    /** Live block-entity check: loaded, on the contraption, correct type. */
    private static boolean matches(Level level, BlockPos pos, Kind kind) {
        // Unloaded positions fail before any block entity lookup.
        if (!level.isLoaded(pos)) return false;
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
        if (be == null) return false;
        return switch (kind) {
            case GIMBAL -> SableBridge.matchesGimbalSensor(be);
            case ALTITUDE -> SableBridge.matchesAltitudeSensor(be);
            case VELOCITY -> SableBridge.matchesVelocitySensor(be);
            case OPTICAL -> SableBridge.matchesOpticalSensor(be);
            case NAV_TABLE -> SableBridge.matchesNavTable(be);
            case PATHFINDER -> be instanceof PathfinderComputerBE;
        };
    }

    /** Serializes the hand bindings: one long per bound kind. */
    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        for (var entry : manual.entrySet()) {
            // The key is the constant's name, so renaming a Kind constant makes fromNbt skip the
            // older binding.
            tag.putLong(entry.getKey().name(), entry.getValue().asLong());
        }
        return tag;
    }

    /** Restores hand bindings; discovery state is rebuilt by the next scan. */
    public void fromNbt(@Nullable CompoundTag tag) {
        // Clearing first means kinds absent from the tag lose their binding; discovered and misses
        // are left for the next scan to refresh.
        manual.clear();
        if (tag == null) return;
        for (Kind kind : Kind.values()) {
            // Only keys that match a current Kind name are read; any other key in the tag is
            // ignored.
            if (tag.contains(kind.name())) {
                manual.put(kind, BlockPos.of(tag.getLong(kind.name())));
            }
        }
    }
}
