/*
 * Reads live kinetic blocks from a level to answer the walk's questions: whether a position is
 * loaded, which blocks connect to it, the speed ratio across a link and a ScanNode snapshot of it.
 * probe gathers speed, stress and capacity, prefers the network's own figures, then calls
 * classify, which uses neighbours and ratio. So probing a block can fill the neighbour cache as a
 * side effect. Neighbour lists come from RotationPropagator's reflected helper if found, otherwise
 * from a local search. Cached lists last for the instance's lifetime, so later changes to
 * connections are not seen by the same instance.
 */
package com.alsator.netscan.scan;

import com.alsator.netscan.NetscanHost;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.gauge.GaugeBlockEntity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reads Create's kinetic state from the level. Every call that reaches into Create is guarded
 * against {@link RuntimeException}; RotationPropagator's internal helpers are reached by reflection.
 */
public final class WorldProbe implements KineticWalk.NeighbourSource {
    /**
     * May be null; every query then treats positions as unloaded or not kinetic.
     */
    private final Level level;
    /** Connected neighbours per block position, computed once per probe instance. */
    private final Map<BlockPos, List<BlockPos>> neighbourCache = new HashMap<>();

    public WorldProbe(Level level) {
        this.level = level;
    }

    /** 0 when there is no kinetic block entity or it has no network. */
    public long networkIdAt(BlockPos pos) {
        KineticBlockEntity kbe = kinetic(pos);
        // A missing network reads as 0, so 0 doubles as "no network".
        return kbe == null || kbe.network == null ? 0L : kbe.network;
    }

    public int networkSizeAt(BlockPos pos) {
        KineticBlockEntity kbe = kinetic(pos);
        // Checking hasNetwork first means a block without a network returns 0 without calling
        // getOrCreateNetwork.
        if (kbe == null || !kbe.hasNetwork()) return 0;
        try {
            return kbe.getOrCreateNetwork().getSize();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** True for any kinetic block entity in a loaded chunk, whether or not it has a network. */
    public boolean isKinetic(BlockPos pos) {
        return kinetic(pos) != null;
    }

    private KineticBlockEntity kinetic(BlockPos pos) {
        // Loaded status is tested first, so unloaded positions answer null before any block entity
        // lookup.
        if (level == null || pos == null || !level.isLoaded(pos)) return null;
        return level.getBlockEntity(pos) instanceof KineticBlockEntity be ? be : null;
    }

    @Override
    public boolean unloaded(BlockPos pos) {
        return level == null || !level.isLoaded(pos);
    }

    @Override
    public ScanNode probe(BlockPos pos) {
        KineticBlockEntity kbe = kinetic(pos);
        // Unloaded or non-kinetic positions give no node.
        if (kbe == null) return null;

        BlockState state = level.getBlockState(pos);
        String name = state.getBlock().getName().getString();
        String blockId = String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));

        // safe turns a throwing call into 0, so a failing block reads as still.
        float speed = safe(kbe::getSpeed);
        // This block's own stress coefficient and capacity per unit of speed.
        float base = safe(kbe::calculateStressApplied);
        float capMag = safe(kbe::calculateAddedStressCapacity);
        float genMag = safe(kbe::getGeneratedSpeed);

        // Without a network: this block's coefficient times its speed.
        float stress = base * Math.abs(speed);
        float capacity = capMag * Math.abs(speed);

        // With a network: the network's own figures for this block.
        if (kbe.hasNetwork()) {
            try {
                KineticNetwork network = kbe.getOrCreateNetwork();
                stress = network.getActualStressOf(kbe);
                capacity = network.getActualCapacityOf(kbe);
            } catch (RuntimeException ignored) {
            }
        }

        // Positive capacity alone does not set this flag, though classify still gives such a block
        // the SOURCE kind.
        boolean source = kbe.isSource() || genMag != 0;

        ScanNodeKind kind = classify(kbe, pos, genMag, base, capMag);
        BlockPos upstream = kbe.source;
        return new ScanNode(pos, name, blockId, kind, speed, stress, capacity, base, source,
                kbe.isOverStressed(), upstream);
    }

    /**
     * The order of checks decides ties: a gauge that also generates is SOURCE, and a machine with
     * a geared neighbour is GEARING, not MACHINE.
     */
    private ScanNodeKind classify(KineticBlockEntity be, BlockPos pos, float genMag, float base, float capMag) {
        // Generation or capacity is what makes a source.
        if (be.isSource() || genMag != 0 || capMag > 0) return ScanNodeKind.SOURCE;
        if (be instanceof GaugeBlockEntity || be instanceof NetscanHost) return ScanNodeKind.INSTRUMENT;
        // Any neighbour turning at a ratio other than 1 makes this a gearing block.
        for (BlockPos neighbour : neighbours(pos)) {
            // The absolute value ignores direction, so a reversed link (-1) counts as 1, while 2
            // or 0.5 marks gearing.
            float ratio = Math.abs(ratio(pos, neighbour));
            if (Math.abs(ratio - 1.0f) > 1.0E-4f) return ScanNodeKind.GEARING;
        }
        // A block with a positive own coefficient draws stress.
        if (base > 0) return ScanNodeKind.MACHINE;
        return ScanNodeKind.TRANSFER;
    }

    @Override
    public List<BlockPos> neighbours(BlockPos pos) {
        // The key is made immutable because a caller may pass a mutable position.
        return neighbourCache.computeIfAbsent(pos.immutable(), this::findNeighbours);
    }

    /** Uses RotationPropagator's own neighbour list when available, else a local search. */
    private List<BlockPos> findNeighbours(BlockPos pos) {
        KineticBlockEntity kbe = kinetic(pos);
        // A non-kinetic position caches an empty list.
        if (kbe == null) return List.of();
        List<BlockPos> fromApi = Propagator.connectedNeighbours(kbe);
        // Null means the helper was missing or threw; an empty list from the helper is kept as is.
        if (fromApi != null) return fromApi;
        return fallbackNeighbours(kbe, pos);
    }

    /**
     * Checks the six adjacent positions and, for rotating blocks, the diagonal positions around the
     * rotation axis, keeping those that RotationPropagator reports as connected.
     */
    private List<BlockPos> fallbackNeighbours(KineticBlockEntity kbe, BlockPos pos) {
        // Sized for 6 faces plus 8 diagonal entries; around a Y axis, N+E and E+N name the same
        // corner, so 14 entries cover 10 distinct positions.
        List<BlockPos> candidates = new ArrayList<>(14);
        for (Direction direction : Direction.values()) {
            candidates.add(pos.relative(direction));
        }
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof IRotate) {
            Direction.Axis axis = ((IRotate) state.getBlock()).getRotationAxis(state);
            for (Direction first : Direction.values()) {
                if (first.getAxis() == axis) continue;
                for (Direction second : Direction.values()) {
                    if (second.getAxis() == axis || second.getAxis() == first.getAxis()) continue;
                    candidates.add(pos.relative(first).relative(second));
                }
            }
        }
        List<BlockPos> result = new ArrayList<>();
        for (BlockPos other : candidates) {
            KineticBlockEntity otherBe = kinetic(other);
            // The contains check drops the repeated diagonal corners.
            if (otherBe == null || result.contains(other)) continue;
            try {
                // A connection check that throws just skips that candidate.
                if (RotationPropagator.isConnected(kbe, otherBe)) result.add(other.immutable());
            } catch (RuntimeException ignored) {
            }
        }
        return result;
    }

    @Override
    public float ratio(BlockPos from, BlockPos to) {
        KineticBlockEntity fromBe = kinetic(from);
        KineticBlockEntity toBe = kinetic(to);
        if (fromBe == null || toBe == null) return 1.0f;
        // Prefer the speed actually conveyed to the neighbour, relative to this block's speed.
        float fromSpeed = safe(fromBe::getTheoreticalSpeed);
        // Skips division when from is nearly still, falling through to the modifier.
        if (Math.abs(fromSpeed) > 1.0E-4f) {
            Float conveyed = Propagator.conveyedSpeed(fromBe, toBe);
            if (conveyed != null && conveyed != 0) return conveyed / fromSpeed;
        }
        // Otherwise fall back to the plain rotation speed modifier.
        Float modifier = Propagator.speedModifier(fromBe, toBe);
        // A missing or zero modifier counts as 1, so an unknown link looks like a plain shaft and
        // never marks gearing.
        return modifier != null && modifier != 0 ? modifier : 1.0f;
    }

    /**
     * Lets safe wrap float-returning method references without boxing.
     */
    private interface FloatCall {
        float get();
    }

    /**
     * Catches only RuntimeException; errors still propagate.
     */
    private static float safe(FloatCall call) {
        try {
            return call.get();
        } catch (RuntimeException e) {
            return 0.0f;
        }
    }

    /** Holds RotationPropagator's helpers, looked up once by reflection. */
    private static final class Propagator {
        /**
         * Static, so one lookup serves every probe instance.
         */
        private static boolean initialised;
        private static Method connectedNeighbours;
        private static Method speedModifier;
        private static Method conveyedSpeed;

        private static synchronized void init() {
            if (initialised) return;
            // The flag is set before the search, so the lookup runs at most once even if it throws
            // partway.
            initialised = true;
            for (Method method : RotationPropagator.class.getDeclaredMethods()) {
                String name = method.getName();
                // Methods are matched by name and parameter count alone, and the first match wins.
                if (connectedNeighbours == null && name.equals("getConnectedNeighbours")
                        && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    connectedNeighbours = method;
                } else if (speedModifier == null && name.equals("getRotationSpeedModifier")
                        && method.getParameterCount() == 2) {
                    method.setAccessible(true);
                    speedModifier = method;
                } else if (conveyedSpeed == null && name.equals("getConveyedSpeed")
                        && method.getParameterCount() == 2) {
                    method.setAccessible(true);
                    conveyedSpeed = method;
                }
            }
        }

        @SuppressWarnings("unchecked")
        static List<BlockPos> connectedNeighbours(KineticBlockEntity be) {
            init();
            // Null tells findNeighbours to fall back, which is distinct from an empty list.
            if (connectedNeighbours == null) return null;
            try {
                // Invoked with a null receiver, as the helpers are static; the list cast is
                // unchecked.
                List<KineticBlockEntity> list = (List<KineticBlockEntity>) connectedNeighbours.invoke(null, be);
                if (list == null) return null;
                List<BlockPos> out = new ArrayList<>(list.size());
                for (KineticBlockEntity neighbour : list) {
                    // Null entries are skipped and positions are stored immutable.
                    if (neighbour != null) out.add(neighbour.getBlockPos().immutable());
                }
                return out;
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }

        static Float speedModifier(KineticBlockEntity from, KineticBlockEntity to) {
            init();
            if (speedModifier == null) return null;
            try {
                // invoke boxes the float result; a missing method or any failure returns null
                // instead.
                return (Float) speedModifier.invoke(null, from, to);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }

        static Float conveyedSpeed(KineticBlockEntity from, KineticBlockEntity to) {
            init();
            if (conveyedSpeed == null) return null;
            try {
                // Same contract as speedModifier: null when unavailable or failing, letting ratio
                // fall back.
                return (Float) conveyedSpeed.invoke(null, from, to);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
    }
}
