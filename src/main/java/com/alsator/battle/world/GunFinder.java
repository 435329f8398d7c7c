/*
 * Rebuilds a ship's gun roster in several stages. It first gathers live block entities from the
 * main body and from the bodies of assembled swivel bearings, then splits them into cannon mounts
 * and RPM governors. Both sides of each governor are walked through the kinetic network into one
 * GunGraph, whose solve step gives every mount its yaw and pitch governor plus conflict and
 * sharing flags. Rows matched by mount position are updated, new mounts get rows, and rows for
 * vanished mounts are dropped. Guns are then regrouped into batteries by drive line, and internals
 * of other mods are reached by class name and cached reflection with fallbacks.
 */
package com.alsator.battle.world;

import com.alsator.CreateStats;
import com.alsator.battle.core.GunGraph;
import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the gun rows of one ship: every cannon mount, the body each mount rides
 * (the main body or an assembled swivel bearing's body), and which governors
 * drive its yaw and pitch, grouping mounts on a shared drive line into batteries.
 */
public final class GunFinder {
    private GunFinder() {}

    /** Most bodies (main body plus swivel bodies) gathered per scan. */
    public static final int MAX_BODIES = 6;

    /** Scan interval in ticks. */
    public static final int EVERY = 100;

    /** Safety valve against a pathological contraption loop. */
    public static final int VISIT_LIMIT = 8192;

    /** One block entity with the body it lives on (null = the main body). */
    private record Found(BlockEntity be, @Nullable UUID body) {}

    /** Rebuilds the ship's gun rows and their drive links. */
    static void scan(ShipRecord sh, ServerLevel level, long now) {
        List<Found> found = new ArrayList<>();

        // The main body's chunks, then each assembled swivel bearing's body.
        ShipScanner.Area main = ShipScanner.area(sh, level);
        if (main == null) return; // no area: keep the last table
        // The ship is passed only for the main body. When it has no sub-level, this keeps only
        // block entities inside the ship's ground box. Swivel bodies pass a null ship and keep
        // everything on their plot chunks.
        collect(main.chunks(), main.subLevel(), null, sh, found);
        Set<UUID> bodies = new HashSet<>();
        // The main body's own id seeds the set, so it counts toward MAX_BODIES and is never added
        // again as a swivel body.
        if (main.subLevel() != null) {
            UUID id = SableBridge.subLevelId(main.subLevel());
            if (id != null) bodies.add(id);
        }
        // ownBodies is cleared here and refilled after the loop, so it ends up holding exactly
        // this scan's bodies. The early return above leaves the previous set untouched.
        sh.ownBodies.clear();
        // collect appends to the same list this loop indexes. Bearings found on a swivel body are
        // therefore reached too, until MAX_BODIES bodies are known.
        for (int i = 0; i < found.size() && bodies.size() < MAX_BODIES; i++) {
            BlockEntity b = found.get(i).be();
            if (!SableBridge.matchesSwivelBearing(b) || !SableBridge.isSwivelAssembled(b)) continue;
            UUID body = swivelBody(b);
            // A false return from add means the body was already seen, so two bearings reporting
            // the same id are collected once.
            if (body == null || !bodies.add(body)) continue;
            // The swivel's contents live on its own body: collect that body's chunks too.
            Object plot = SableBridge.findSubLevelById(level, body);
            // A body whose plot cannot be found still lands in ownBodies but contributes no block
            // entities.
            if (plot != null) collect(SablePlots.plotChunks(plot), plot, body, null, found);
        }

        sh.ownBodies.addAll(bodies);

        List<Found> mounts = new ArrayList<>();
        List<RpmGovernorBE> governors = new ArrayList<>();
        for (Found f : found) {
            // Fixed mounts are kept so they get rows. Anything that is neither a mount nor a
            // governor is ignored from here on.
            if (isMount(f.be()) || isFixedMount(f.be())) mounts.add(f);
            else if (f.be() instanceof RpmGovernorBE g) governors.add(g);
        }

        GunGraph graph = new GunGraph();
        // One walk memo and visit budget shared by every governor side.
        Map<BlockPos, Integer> memo = new HashMap<>();
        // visits is a one-element array so every walk can raise one shared count. Once the count
        // reaches VISIT_LIMIT, later walks stop expanding and the graph is left as built so far.
        int[] visits = {0};
        for (RpmGovernorBE g : governors) {
            Direction axis = facing(g.getBlockState());
            // A governor whose blockstate has no direction property has no sides to read, so it is
            // left out of the graph entirely.
            if (axis == null) continue;
            int plus = side(level, g, axis, graph, memo, visits);
            int minus = side(level, g, axis.getOpposite(), graph, memo, visits);
            // Each side term is a graph id, or -1 when that side leads to no usable mount or
            // kinetic block. The last argument is the input side from inputSide.
            graph.governor(g.getBlockPos().asLong(), plus, minus, inputSide(g, axis));
        }

        long[] keys = new long[mounts.size()];
        for (int i = 0; i < keys.length; i++) keys[i] = mounts.get(i).be().getBlockPos().asLong();
        // keys[i] and drives.get(i) both line up with mounts.get(i). The loop below reads the
        // solved drives by that same index.
        List<GunGraph.Drive> drives = graph.solve(keys);

        // Match mounts to rows, keyed by BlockPos, stable ids kept.
        Map<Long, GunRecord> byPos = new HashMap<>();
        // Indexing existing rows by packed mount position lets a mount that stays put keep its row
        // and id across scans.
        for (GunRecord r : sh.guns) byPos.put(r.mount, r);
        Set<Long> present = new HashSet<>();
        for (int i = 0; i < mounts.size(); i++) {
            Found f = mounts.get(i);
            long pos = keys[i];
            present.add(pos);
            GunRecord row = byPos.get(pos);
            if (row == null) {
                if (sh.guns.size() >= 32) continue; // roster full
                // A new row takes a fresh id and this scan's body. The body of an existing row is
                // never updated here.
                row = new GunRecord(sh.nextGunId(), pos, f.body());
                sh.guns.add(row);
                sh.changed();
            }
            GunGraph.Drive d = drives.get(i);
            // A fixed mount has no driven axes.
            boolean fixed = isFixedMount(f.be());
            // mountType is 2 for a fixed mount and 1 for a mount whose VERTICAL_DIRECTION is UP.
            // Every other mount gets 0, including one lacking that property.
            row.mountType = fixed ? 2
                    : f.be().getBlockState().hasProperty(BlockStateProperties.VERTICAL_DIRECTION)
                            && f.be().getBlockState().getValue(BlockStateProperties.VERTICAL_DIRECTION) == Direction.UP
                    ? 1 : 0;
            // Long.MIN_VALUE marks a missing governor, and batteries skips it, so fixed mounts
            // never join a battery. The conflict and shared flags below still come from the drive
            // even for a fixed mount.
            row.yawGov = fixed ? Long.MIN_VALUE : d.yaw();
            row.pitchGov = fixed ? Long.MIN_VALUE : d.pitch();
            row.yawConflict = d.yawConflict();
            row.pitchConflict = d.pitchConflict();
            row.shared = d.shared();
            // Only rows whose mount was found this scan get a new seenAt.
            row.seenAt = now;
        }
        // Drop rows whose mount is gone, except main-body mounts whose store cell
        // is lost for a cause other than 3: those stay until the blocks return.
        sh.guns.removeIf(r -> {
            if (present.contains(r.mount)) return false;
            if (r.body == null) {
                // pack returns a negative value for a position the ship cannot pack. That gives
                // slot -1, so such a row is removed.
                int k = sh.pack(BlockPos.of(r.mount));
                int s = k < 0 ? -1 : sh.store.slotOf(k);
                if (s >= 0 && sh.store.isLost(s)
                        && sh.store.causeAt(s) != 3)
                    return false;
            }
            // Each dropped row is handed to FireControl.letGo before it leaves the roster, and
            // every removal marks the ship changed.
            FireControl.letGo(sh, level, r);
            sh.changed();
            return true;
        });
        // Sorting by id means batteries meets the lowest id first on each drive line, which makes
        // that gun the leader. For example, guns 7, 3 and 5 on one yaw governor are visited as 3,
        // 5, 7, so 5 and 7 get yawLeader 3.
        sh.guns.sort((a, b) -> Integer.compare(a.id, b.id));
        batteries(sh);
    }

    /**
     * Batteries partition by drive line: every gun on a governor follows the
     * first (lowest-id) gun on it.
     */
    private static void batteries(ShipRecord sh) {
        Map<Long, Integer> yawLead = new HashMap<>();
        Map<Long, Integer> pitchLead = new HashMap<>();
        for (GunRecord r : sh.guns) {
            // Leaders are reset on every pass, so a gun moved off a shared line keeps no stale
            // leader.
            r.yawLeader = 0;
            r.pitchLeader = 0;
            if (r.yawGov != Long.MIN_VALUE) {
                // putIfAbsent returns null for the first gun on a governor, which leaves that
                // gun's leader at 0. Every later gun on the same governor gets the first gun's id.
                Integer lead = yawLead.putIfAbsent(r.yawGov, r.id);
                if (lead != null) r.yawLeader = lead;
            }
            if (r.pitchGov != Long.MIN_VALUE) {
                Integer lead = pitchLead.putIfAbsent(r.pitchGov, r.id);
                if (lead != null) r.pitchLeader = lead;
            }
        }
    }

    /** Every live block entity on the given chunks, tagged with its body. */
    private static void collect(List<LevelChunk> chunks, @Nullable Object owner, @Nullable UUID body,
            @Nullable ShipRecord sh, List<Found> into) {
        for (LevelChunk chunk : chunks) {
            // The values are copied first, so the loop walks a fixed snapshot of the chunk's block
            // entities.
            for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
                if (be.isRemoved()) continue;
                // Without a body the chunks are plain world: keep only the ship's ground box.
                if (owner == null && sh != null && !sh.inGroundBox(be.getBlockPos())) continue;
                into.add(new Found(be, body));
            }
        }
    }

    /**
     * The graph term on one governor side: a mount there is a terminal,
     * otherwise the kinetic network walked from that position.
     */
    private static int side(ServerLevel level, RpmGovernorBE g, Direction d, GunGraph graph,
            Map<BlockPos, Integer> memo, int[] visits) {
        // A mount right beside the governor becomes a terminal with no node in between. A mount
        // whose touching face is neither its yaw nor its pitch interface gives -1. Any other
        // neighbour is handed to walk, which also gives -1 for an empty or non-kinetic block.
        BlockPos p = g.getBlockPos().relative(d);
        BlockEntity be = SableBridge.getBlockEntityOnContraption(level, p);
        if (isMount(be)) {
            int axis = mountAxis(be, g, p);
            return axis < 0 ? -1 : graph.terminal(p.asLong(), axis);
        }
        return walk(level, p, graph, memo, visits);
    }

    /**
     * Bounded breadth-first walk of the kinetic network from {@code start},
     * adding nodes, edges and mount terminals to the graph. Governors are not
     * walked through. The memo and visit budget are shared across calls.
     */
    private static int walk(ServerLevel level, BlockPos start, GunGraph graph,
            Map<BlockPos, Integer> memo, int[] visits) {
        BlockEntity seed = SableBridge.getBlockEntityOnContraption(level, start);
        // A non-kinetic start or a mount gives -1. The memo check comes after these tests, so only
        // kinetic non-mount starts can reuse an earlier walk's node.
        if (!(seed instanceof KineticBlockEntity)) return -1;
        if (isMount(seed)) return -1;
        {
            Integer known = memo.get(start);
            // A start already reached by an earlier walk returns its existing node, so governors
            // on the same drive line share nodes instead of duplicating them.
            if (known != null) return known;
        }
        // The seed is registered before the loop, so the memo lookup for each polled block always
        // finds an id.
        int node = node(graph, memo, (KineticBlockEntity) seed);
        ArrayDeque<KineticBlockEntity> frontier = new ArrayDeque<>();
        frontier.add((KineticBlockEntity) seed);
        while (!frontier.isEmpty() && visits[0] < VISIT_LIMIT) {
            KineticBlockEntity be = frontier.poll();
            // Every polled block counts against the shared budget, including governors that are
            // not expanded.
            visits[0]++;
            int n = memo.get(be.getBlockPos());
            // The governor keeps the node and edge that reached it. Only its neighbours go
            // unexplored, so the walk cannot run across the governor into the network on its other
            // side.
            if (be instanceof RpmGovernorBE) continue; // a governor ends the walk
            for (BlockPos np : neighbours(be)) {
                BlockEntity nbe = SableBridge.getBlockEntityOnContraption(level, np);
                if (nbe == null) continue;
                if (isMount(nbe)) { // a mount is a terminal, not walked through
                    int axis = mountAxis(nbe, be, np);
                    if (axis >= 0) graph.edge(n, graph.terminal(np.asLong(), axis));
                } else if (nbe instanceof KineticBlockEntity kinetic) {
                    // A link in either direction counts.
                    if (RotationPropagator.isConnected(be, kinetic) || RotationPropagator.isConnected(kinetic, be)) {
                        // fresh is read before node() stores the neighbour in the memo. This way
                        // each block enters the frontier once, while edges to blocks already known
                        // are still added.
                        boolean fresh = !memo.containsKey(np);
                        graph.edge(n, node(graph, memo, kinetic));
                        if (fresh) frontier.add(kinetic);
                    }
                }
            }
        }
        // The start's node id is returned even when the budget cut the walk short.
        return node;
    }

    private static int node(GunGraph graph, Map<BlockPos, Integer> memo, KineticBlockEntity be) {
        Integer known = memo.get(be.getBlockPos());
        if (known != null) return known;
        // Nodes are keyed by packed position and flagged when the block is a generator. The memo
        // key is made immutable so later changes to a mutable position cannot corrupt the map.
        int id = graph.node(be.getBlockPos().asLong(), be instanceof GeneratingKineticBlockEntity);
        memo.put(be.getBlockPos().immutable(), id);
        return id;
    }

    /**
     * Which mount interface a neighbouring kinetic block drives: 0 yaw, 1 pitch,
     * -1 none. Needs the block to have a shaft toward the mount; resolved through
     * the mount's interface getters, or its blockstate if reflection fails.
     */
    private static int mountAxis(BlockEntity mount, KineticBlockEntity shaft, BlockPos mountPos) {
        // rel points from the mount to the shaft, and its negation gives the shaft's side facing
        // the mount. For example, a shaft at mount+(1,0,0) gives rel (1,0,0) and side WEST.
        BlockPos rel = shaft.getBlockPos().subtract(mountPos);
        // Direction from the shaft toward the mount.
        Direction side = Direction.getNearest(-rel.getX(), -rel.getY(), -rel.getZ());
        BlockState ss = shaft.getBlockState();
        if (ss.getBlock() instanceof IRotate ir
                && ir.hasShaftTowards(shaft.getLevel(), shaft.getBlockPos(), ss, side)) {
            try {
                // The mount is asked which interface block entity sits at offset rel. The answer
                // is compared by identity with its yaw and pitch interfaces.
                Object iface = mount.getClass().getMethod("getInterfacingBlockEntity", BlockPos.class)
                        .invoke(mount, rel);
                if (iface == null) return -1;
                Object yaw = mount.getClass().getMethod("getYawInterface").invoke(mount);
                Object pitch = mount.getClass().getMethod("getPitchInterface").invoke(mount);
                if (iface == yaw) return 0;
                if (iface == pitch) return 1;
                return -1;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Reflection failed: judge by the mount's blockstate instead.
                BlockState state = mount.getBlockState();
                if (!state.hasProperty(BlockStateProperties.VERTICAL_DIRECTION)
                        || !state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return -1;
                Direction vertical = state.getValue(BlockStateProperties.VERTICAL_DIRECTION);
                // In the fallback, a shaft on the mount's vertical face drives yaw. A shaft on a
                // horizontal face along the axis across HORIZONTAL_FACING drives pitch. For
                // example, facing NORTH (axis Z) gives pitch axis X, so an east or west shaft
                // returns 1 and a north or south one returns -1.
                Direction shaftSide = side.getOpposite(); // the mount's face toward the shaft
                if (shaftSide == vertical) return 0;
                Direction.Axis horizontalPitchAxis = state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                        .getAxis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
                return shaftSide.getAxis() == horizontalPitchAxis ? 1 : -1;
            }
        }
        // A block with no shaft on the face toward the mount drives nothing.
        return -1;
    }

    /**
     * Which side a governor takes its input on: 0 along {@code axis}, 1 opposite,
     * -1 unknown. Uses the source position when there is one, otherwise the
     * governor's last known input facing.
     */
    private static int inputSide(RpmGovernorBE g, Direction axis) {
        Direction from = null;
        // A known source position takes priority. The nearest direction from governor to source is
        // the input face; for example, a source two blocks straight up gives UP. Otherwise the
        // governor's remembered field is read.
        if (g.hasSource() && g.source != null) {
            BlockPos rel = g.source.subtract(g.getBlockPos());
            from = Direction.getNearest(rel.getX(), rel.getY(), rel.getZ());
        }
        if (from == null) from = lastInput(g);
        // A direction off the axis, or no direction at all, yields -1.
        return from == axis ? 0
                : from == axis.getOpposite() ? 1 : -1;
    }

    /** A movable cannon mount, matched by class name. */
    static boolean isMount(@Nullable BlockEntity be) {
        // The leading dot keeps FixedCannonMountBlockEntity from matching here, and no
        // compile-time reference to the mount class is needed.
        return be != null && be.getClass().getName().endsWith(".CannonMountBlockEntity");
    }

    /** A fixed cannon mount, matched by class name. */
    static boolean isFixedMount(@Nullable BlockEntity be) {
        return be != null && be.getClass().getName().endsWith(".FixedCannonMountBlockEntity");
    }

    /** Either mount variety. */
    static boolean isAnyMount(@Nullable BlockEntity be) {
        return isMount(be) || isFixedMount(be);
    }

    /** The block's facing, whatever direction property it uses. */
    @Nullable
    static Direction facing(BlockState state) {
        // FACING wins over HORIZONTAL_FACING. After that, the first DirectionProperty in the
        // state's property order is used, and null means the block has none.
        if (state.hasProperty(BlockStateProperties.FACING)) return state.getValue(BlockStateProperties.FACING);
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        for (var prop : state.getProperties()) if (prop instanceof DirectionProperty)
            return state.getValue((DirectionProperty) prop);
        return null;
    }

    // Reflective handles, resolved on first use and cached.
    private static volatile java.lang.reflect.Method neighbours;
    private static volatile java.lang.reflect.Field lastInput;
    private static volatile java.lang.reflect.Method swivelSubLevel;
    private static volatile boolean warned;

    /**
     * Create's potential neighbour positions of a kinetic block; the six faces
     * if that lookup fails (warned once).
     */
    private static List<BlockPos> neighbours(KineticBlockEntity be) {
        java.lang.reflect.Method m = neighbours;
        // A failed lookup is not cached, so it is retried on every call. Only the first failure is
        // logged, and each failure falls back to the six faces.
        if (m == null) {
            try {
                m = RotationPropagator.class.getDeclaredMethod(
                        "getPotentialNeighbourLocations", KineticBlockEntity.class);
                m.setAccessible(true);
                neighbours = m;
            } catch (ReflectiveOperationException | RuntimeException e) {
                warn("getPotentialNeighbourLocations", e);
                return sixFaces(be.getBlockPos());
            }
        }
        try {
            Object out = m.invoke(null, be);
            // A result that is not a list also falls back to the six faces. The unchecked cast
            // assumes the list holds BlockPos elements.
            return out instanceof List<?> list ? (List<BlockPos>) list : sixFaces(be.getBlockPos());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return sixFaces(be.getBlockPos());
        }
    }

    private static List<BlockPos> sixFaces(BlockPos p) {
        return List.of(p.north(), p.south(), p.east(), p.west(), p.above(), p.below());
    }

    /** The governor's remembered input side, read reflectively. */
    @Nullable
    private static Direction lastInput(RpmGovernorBE g) {
        java.lang.reflect.Field f = lastInput;
        if (f == null) {
            try {
                // This reads a private field by name. Any failure returns null, which inputSide
                // turns into -1 unless the source position already decided the side.
                f = RpmGovernorBE.class.getDeclaredField("lastKnownInputFacing");
                f.setAccessible(true);
                lastInput = f;
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        try {
            return f.get(g) instanceof Direction d ? d : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** A swivel bearing's SubLevel UUID, or null when unreadable. */
    @Nullable
    static UUID swivelBody(BlockEntity be) {
        java.lang.reflect.Method m = swivelSubLevel;
        try {
            if (m == null) {
                // The method is resolved on the first bearing's runtime class and reused for every
                // later bearing. getMethod finds only public methods, and any invoke failure
                // yields null.
                m = be.getClass().getMethod("getSubLevelID");
                swivelSubLevel = m;
            }
            return m.invoke(be) instanceof UUID id ? id : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static void warn(String name, Exception e) {
        if (warned) return;
        // The flag is set before logging, so repeated reflection failures write a single warning.
        warned = true;
        CreateStats.LOGGER.warn("[Battle Bridge] gun finder reflection failed ({}): {}", name, e.toString());
    }
}
