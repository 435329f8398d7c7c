/*
 * Builds a one-time snapshot of the craft that carries a VCU. scan walks the loaded chunks around
 * the VCU and passes each block entity to classify. classify sorts the ones on the same sub-level
 * into props, wheels, swivel surfaces, lifts or governors. pairGovernors then walks each
 * governor's shaft line to tie it to the props and wheels it drives. The result is a Scan holding
 * a mixing pivot (Sable's centre of mass, or else the parts' centroid) and readable problem lines
 * for the player. All geometry is in the craft's local frame, and nothing is kept between scans.
 */
package com.alsator.vcu;

import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.vcu.core.V3;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;

import org.joml.Vector3d;

/**
 * Reads a craft for a {@link VehicleControlUnitBE}: its propellers, wheels,
 * burners, vents and swivel bearings, and the governors that drive them.
 */
final class VcuHardware {

    /** How far out, in chunks, to search for the craft's parts. */
    static final int SCAN_CHUNK_RADIUS = 6;

    /** A shaft-line walk stops here. */
    static final int WALK_LIMIT = 1024;

    /** A propeller, resolved to the things the mixer needs. */
    record Prop(BlockPos pos, V3 centre, V3 axis, double strength, boolean gyro) { }

    /** A wheel mount the VCU may power. */
    record Wheel(BlockPos pos, V3 contact, Direction.Axis mountAxis) { }

    /** A swivel-bearing plate. */
    record Surface(BlockPos pos, V3 hingePoint, V3 hingeAxis, V3 bodyCentre,
                   boolean bodyMeasured, boolean assembled, boolean locked,
                   boolean cogTurning) { }

    /** A Hot-Air Burner or Steam Vent. */
    record Lift(BlockPos pos, boolean vent) { }

    /**
     * Everything the VCU found, in its own frame.
     *
     * <p>{@code governorOf} pairs each prop or wheel with the {@code RPM
     * Governor} standing on its shaft line. A part with no entry here spins at
     * whatever the engine gives it.
     */
    record Scan(boolean onCraft, V3 pivot, boolean pivotMeasured,
                List<Prop> props, List<Wheel> wheels, List<Surface> surfaces,
                List<Lift> lifts, Map<BlockPos, BlockPos> governorOf,
                List<String> problems) {

        /**
         * A scan that found nothing: onCraft is false, the pivot is V3.ZERO and unmeasured, and
         * every list and the map are empty, so isEmpty returns true for it.
         */
        static final Scan EMPTY = new Scan(false, V3.ZERO, false,
                List.of(), List.of(), List.of(), List.of(), Map.of(),
                List.of());

        /** The governor on this part's shaft line, or {@code null}. */
        @Nullable
        BlockPos governorFor(BlockPos partPos) {
            // Map.get gives null for a part with no pairing, and that null is how a caller tells
            // that a prop or wheel runs at engine speed.
            return governorOf.get(partPos);
        }

        /** The governors the VCU is driving. */
        Set<BlockPos> usedGovernors() {
            // Copying the values into a set means a governor that drives several parts appears
            // once. The order follows the map's iteration, and scan builds that map as a HashMap.
            return new LinkedHashSet<>(governorOf.values());
        }

        /** True when nothing on this craft can be flown. */
        boolean isEmpty() {
            // Governors and problems are not counted, so a craft holding only governors is empty.
            return props.isEmpty() && wheels.isEmpty()
                    && surfaces.isEmpty() && lifts.isEmpty();
        }
    }

    private VcuHardware() { }

    /** Find everything the VCU may fly, on the craft carrying {@code vcu}. */
    static Scan scan(ServerLevel level, BlockEntity vcu) {
        // No sub-level access means the VCU is not on a physics craft. The scan stops here with
        // onCraft false and a single problem line, so the player is told why nothing was found.
        Object host = SableBridge.subLevelAccessOf(vcu);
        if (host == null) {
            return new Scan(false, V3.ZERO, false, List.of(), List.of(),
                    List.of(), List.of(), Map.of(), List.of(
                    "Not on a craft. Build it into a physics craft (Physics Assembler) with the props, wheels or swivel bearings it should fly."));
        }
        // The id gives sameCraft a second way to recognise the host when another entity's access
        // object is a different instance.
        UUID hostId = SableBridge.subLevelId(host);

        List<Prop> props = new ArrayList<>();
        List<Wheel> wheels = new ArrayList<>();
        List<Surface> surfaces = new ArrayList<>();
        List<Lift> lifts = new ArrayList<>();
        List<RpmGovernorBE> governors = new ArrayList<>();
        List<String> problems = new ArrayList<>();

        BlockPos vp = vcu.getBlockPos();
        // A shift by 4 turns a block coordinate into a chunk coordinate, and it floors for
        // negatives: x = -1 gives chunk -1, x = 17 gives chunk 1.
        int cx = vp.getX() >> 4;
        int cz = vp.getZ() >> 4;
        // A radius of 6 covers a 13 by 13 square, so 169 chunks are looked up.
        for (int dz = -SCAN_CHUNK_RADIUS; dz <= SCAN_CHUNK_RADIUS; dz++) {
            for (int dx = -SCAN_CHUNK_RADIUS; dx <= SCAN_CHUNK_RADIUS; dx++) {
                // Passing false asks only for chunks that are already loaded. An unloaded chunk
                // comes back null and is skipped, so parts standing in it are not found.
                LevelChunk chunk = level.getChunkSource()
                        .getChunk(cx + dx, cz + dz, false);
                if (chunk == null) {
                    continue;
                }
                // Iterating over a copy means the loop does not run over the chunk's live
                // block-entity map while classify does its lookups.
                for (BlockEntity other
                        : List.copyOf(chunk.getBlockEntities().values())) {
                    if (other == vcu || other.isRemoved()) {
                        continue;
                    }
                    classify(level, other, host, hostId,
                            props, wheels, surfaces, lifts, governors);
                }
            }
        }

        // Pair each prop and wheel with the governor on its shaft line.
        Set<BlockPos> parts = new HashSet<>();
        // Only props and wheels go into this set, so surfaces and lifts are never paired with a
        // governor.
        props.forEach(p -> parts.add(p.pos()));
        wheels.forEach(w -> parts.add(w.pos()));
        Map<BlockPos, BlockPos> governorOf = pairGovernors(level, governors, parts);

        // A null or non-finite centre of mass counts as unmeasured, and the pivot then falls back
        // to the centroid of the parts.
        Vector3d com = SableBridge.centerOfMassLocal(host);
        boolean measured = com != null
                && Double.isFinite(com.x) && Double.isFinite(com.y)
                && Double.isFinite(com.z);
        V3 pivot = measured
                ? new V3(com.x, com.y, com.z)
                : centroid(props, wheels, surfaces, vp);

        // These counts feed the throttling warnings below. A part counts as unpaired when
        // pairGovernors gave it no entry.
        long unpaired = props.stream()
                .filter(p -> !governorOf.containsKey(p.pos())).count();
        long unpairedWheels = wheels.stream()
                .filter(w -> !governorOf.containsKey(w.pos())).count();

        if (props.isEmpty() && wheels.isEmpty()
                && surfaces.isEmpty() && lifts.isEmpty()) {
            problems.add("Found nothing to fly on this craft: no props, wheel mounts, swivel bearings, burners or vents.");
        }
        if (unpaired > 0) {
            problems.add(unpaired + " prop(s) have no RPM Governor in their shaft line, so they spin at engine speed and cannot be throttled.");
        }
        // If every wheel is unpaired, one general line is added. If only some are, the line gives
        // a count instead: 3 wheels with 1 unpaired gives "1 wheel(s)". No wheels at all adds
        // neither line.
        if (!wheels.isEmpty() && unpairedWheels == wheels.size()) {
            problems.add("No wheel has an RPM Governor in its shaft line: the VCU can steer them but not drive them.");
        } else if (unpairedWheels > 0) {
            problems.add(unpairedWheels + " wheel(s) have no RPM Governor, so they steer but roll free.");
        }
        for (Surface s : surfaces) {
            String at = s.pos().toShortString();
            // An unassembled bearing gets only the assembly line and not the unlock line as well.
            // The cog warning is checked on its own for every bearing.
            if (!s.assembled()) {
                problems.add("Swivel bearing at " + at + " is not assembled, so it moves nothing.");
            } else if (!s.locked()) {
                problems.add("Swivel bearing at " + at + " is unlocked (redstone or its value panel), so it cannot hold an angle.");
            }
            if (s.cogTurning()) {
                problems.add("Swivel bearing at " + at + " has a turning cog, which fights the VCU. Leave its cog unpowered.");
            }
        }
        if (!measured) {
            problems.add("Sable reported no centre of mass; mixing about the middle of the parts instead.");
        }
        // Problems never stop the scan: onCraft is true here even when nothing flyable was found.
        return new Scan(true, pivot, measured, props, wheels, surfaces,
                lifts, governorOf, problems);
    }

    /**
     * Is one block entity one of the things a VCU flies? If so, and it is on
     * the same craft, add it to the matching list.
     *
     * <p>Optional mods' entities are matched by class name
     * ({@link VcuActuators#is}), so their classes need not be loaded.
     */
    private static void classify(ServerLevel level, BlockEntity be, Object host,
                                 @Nullable UUID hostId,
                                 List<Prop> props, List<Wheel> wheels,
                                 List<Surface> surfaces, List<Lift> lifts,
                                 List<RpmGovernorBE> governors) {

        // Each test is guarded by the negation of all earlier ones, so an entity falls into
        // exactly one category. The first match wins, in this order: governor, wheel, burner,
        // vent, swivel, prop with readable data, any other propeller. readProp is only called when
        // nothing earlier matched.
        boolean governor = be instanceof RpmGovernorBE;
        boolean wheel = !governor && VcuActuators.is(
                "dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity", be);
        boolean burner = !governor && !wheel && VcuActuators.is(
                "dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerBlockEntity", be);
        boolean vent = !governor && !wheel && !burner && VcuActuators.is(
                "dev.eriksonn.aeronautics.content.blocks.hot_air.steam_vent.SteamVentBlockEntity", be);
        boolean swivel = !governor && !wheel && !burner && !vent
                && SableBridge.matchesSwivelBearing(be);
        SableBridge.PropData createSimulated =
                !governor && !wheel && !burner && !vent && !swivel
                        ? SableBridge.readProp(be) : null;
        boolean behaviourProp = createSimulated == null
                && !governor && !wheel && !burner && !vent && !swivel
                && SableBridge.matchesAnyPropeller(be);

        // An entity in no category leaves before sameCraft, so the sub-level lookup is only made
        // for candidates.
        if (!governor && !wheel && !burner && !vent && !swivel
                && createSimulated == null && !behaviourProp) {
            return;
        }
        if (!sameCraft(be, host, hostId)) {
            return;
        }

        BlockPos p = be.getBlockPos();
        BlockState state = be.getBlockState();

        if (governor) {
            governors.add((RpmGovernorBE) be);
            return;
        }
        if (wheel) {
            // A wheel mount with no horizontal facing is skipped without a problem line. The
            // contact point is the centre of the block one step along the facing: a mount at
            // (0,0,0) facing east gives contact (1.5,0.5,0.5) and mount axis X.
            Direction facing = horizontalFacing(state);
            if (facing == null) {
                return;
            }
            wheels.add(new Wheel(p,
                    centre(p.relative(facing)), facing.getAxis()));
            return;
        }
        if (burner || vent) {
            // Burners and vents share one list, and the vent flag keeps them apart.
            lifts.add(new Lift(p, vent));
            return;
        }
        if (swivel) {
            surfaces.add(surface(level, be, host));
            return;
        }
        if (createSimulated != null) {
            // The prop data carries a thrust direction; use it when it is set.
            Direction facing = facing(state);
            // The axis starts from the block's facing, and is +Y when the state has no facing at
            // all.
            V3 axis = facing != null ? unit(facing) : V3.UNIT_Y;
            V3 measured = new V3(createSimulated.thrustDirLocal().x,
                    createSimulated.thrustDirLocal().y,
                    createSimulated.thrustDirLocal().z);
            // The thrust direction replaces the facing only when its length is above 0.5, so an
            // unset zero vector keeps the facing axis.
            if (measured.length() > 0.5) {
                axis = measured.normalized();
            }
            // The hub is one block out from the block centre along the facing, even when the axis
            // came from the measured thrust. With no facing, the hub is the block centre.
            V3 hub = centre(p).add(facing != null ? unit(facing) : V3.ZERO);
            // Strength is floored at 1.0, so a sail power of 0.3 becomes 1.0.
            props.add(new Prop(p, hub, axis,
                    Math.max(1.0, createSimulated.sailPower()),
                    createSimulated.isGyro()));
            return;
        }
        // Other propellers get a unit strength along their facing.
        Direction facing = SableBridge.propellerBlockDirection(be);
        // Falls back to the block state's facing when Sable gives no propeller direction.
        if (facing == null) {
            facing = facing(state);
        }
        // These props always get strength 1.0 and gyro false.
        props.add(new Prop(p, centre(p),
                facing != null ? unit(facing) : V3.UNIT_Y, 1.0, false));
    }

    /** Read one swivel bearing. */
    private static Surface surface(ServerLevel level, BlockEntity be, Object host) {
        BlockPos p = be.getBlockPos();
        BlockState state = be.getBlockState();
        // With a facing of UP at (2,5,2), the hinge is at (2.5,6.0,2.5). The default body centre
        // is then another half block out, at (2.5,6.5,2.5).
        Direction facing = facing(state);
        V3 axis = facing != null ? unit(facing) : V3.UNIT_Y;
        // The hinge sits half a block out from the bearing's centre, along its facing.
        V3 hinge = centre(p).add(axis.scale(0.5));

        // Where the body's mass sits. The sub-level position is in world
        // coordinates; this math is all in the VCU's craft frame, so it has
        // to be moved into it.
        V3 bodyCentre = hinge.add(axis.scale(0.5));
        // The body centre stays an estimate unless every step succeeds: the child sub-level is
        // found, its world centre is read, and that centre converts to finite local coordinates.
        // Any null along the way keeps the estimate.
        boolean bodyMeasured = false;
        UUID id = VcuActuators.swivelSubLevelId(be);
        if (id != null) {
            Object child = SableBridge.findSubLevelById(level, id);
            Vector3d c = child == null ? null
                    : SableBridge.subLevelWorldCenter(child);
            Vector3d local = c == null ? null
                    : SableBridge.worldToLocal(host, c);
            if (local != null
                    && Double.isFinite(local.x) && Double.isFinite(local.y)
                    && Double.isFinite(local.z)) {
                bodyCentre = new V3(local.x, local.y, local.z);
                bodyMeasured = true;
            }
        }

        // Locked means POWERED is true. A state without that property counts as unlocked, which
        // scan reports when the bearing is assembled.
        boolean locked = state.hasProperty(BlockStateProperties.POWERED)
                && state.getValue(BlockStateProperties.POWERED);
        boolean cog = false;
        // A speed that cannot be read (null), or one of 0.01 rpm or less, counts as not turning.
        Double rpm = SableBridge.swivelKineticSpeed(be);
        if (rpm != null && Math.abs(rpm) > 0.01) {
            cog = true;
        }
        return new Surface(p, hinge, axis, bodyCentre, bodyMeasured,
                SableBridge.isSwivelAssembled(be), locked, cog);
    }

    /**
     * Pair every governor with the props and wheels on its driven side, by
     * walking the shaft line both ways.
     */
    private static Map<BlockPos, BlockPos> pairGovernors(
            ServerLevel level, List<RpmGovernorBE> governors,
            Set<BlockPos> parts) {
        Map<BlockPos, BlockPos> out = new HashMap<>();
        for (RpmGovernorBE gov : governors) {
            // A governor whose state has no facing is skipped and pairs with nothing.
            Direction front = facing(gov.getBlockState());
            if (front == null) {
                continue;
            }
            // The governor's own record of which side its input comes from.
            Direction source = null;
            // Subtracting its own position from the source position gives an offset, and
            // getNearest snaps it to one face. A source at +2 on the X axis still gives EAST.
            if (gov.hasSource() && gov.source != null) {
                BlockPos d = gov.source.subtract(gov.getBlockPos());
                source = Direction.getNearest(d.getX(), d.getY(), d.getZ());
            }
            if (source == null) {
                // Used only when the stored source gives no direction.
                source = VcuActuators.governorLastInput(gov);
            }

            Set<BlockPos> outLine = new HashSet<>();
            Set<BlockPos> backLine = new HashSet<>();
            // Both sides are always walked, because the fallback choice below needs to know
            // whether each side has an engine.
            boolean outEngine = walk(level, gov, front, outLine);
            boolean backEngine = walk(level, gov, front.getOpposite(), backLine);

            // The driven side is the one away from the input; failing that,
            // the one without an engine; failing that, the front.
            Set<BlockPos> line;
            // Example: an input on the front face makes the back line the driven side. With no
            // known input and no engine on either side, the front line is the driven side.
            if (source == front) {
                line = backLine;
            } else if (source == front.getOpposite()) {
                line = outLine;
            } else if (outEngine && !backEngine) {
                line = backLine;
            } else if (backEngine && !outEngine) {
                line = outLine;
            } else {
                line = outLine;
            }

            for (BlockPos p : line) {
                if (parts.contains(p)) {
                    // putIfAbsent means a part reachable from several governors keeps the first
                    // one in list order, and that order follows the chunk scan.
                    out.putIfAbsent(p, gov.getBlockPos());
                }
            }
        }
        return out;
    }

    /**
     * Walk the shaft line from the governor towards {@code first}, collect
     * what it reaches, and report whether an engine is on it.
     */
    private static boolean walk(ServerLevel level, RpmGovernorBE gov,
                                Direction first, Set<BlockPos> out) {
        // If the neighbour on this side is not kinetic, the side is empty and is reported as
        // having no engine.
        BlockPos start = gov.getBlockPos().relative(first);
        if (!(SableBridge.getBlockEntityOnContraption(level, start)
                instanceof KineticBlockEntity head)) {
            return false;
        }
        boolean engine = false;
        Set<BlockPos> seen = new HashSet<>();
        // Marking the governor as seen stops the walk from coming back through it.
        seen.add(gov.getBlockPos());
        seen.add(start);
        ArrayDeque<KineticBlockEntity> queue = new ArrayDeque<>();
        queue.add(head);
        // The walk stops once 1024 positions have been seen, even with entries left in the queue.
        // An engine beyond that point is not detected.
        while (!queue.isEmpty() && seen.size() < WALK_LIMIT) {
            KineticBlockEntity be = queue.poll();
            out.add(be.getBlockPos());
            // Any generating kinetic entity counts as an engine.
            if (be instanceof GeneratingKineticBlockEntity) {
                engine = true;
            }
            // Another governor ends the line.
            if (be instanceof RpmGovernorBE) {
                // The other governor is still added to the output, but its neighbours are not
                // queued.
                continue;
            }
            // A position is marked seen before it is queued, so each entity is queued at most
            // once.
            for (BlockPos npos : VcuActuators.potentialNeighbours(be)) {
                if (seen.contains(npos)) {
                    continue;
                }
                if (!(SableBridge.getBlockEntityOnContraption(
                        level, npos) instanceof KineticBlockEntity kbe)) {
                    continue;
                }
                // A neighbour is accepted when a connection is reported in either direction
                // between the two entities.
                if (!RotationPropagator.isConnected(be, kbe)
                        && !RotationPropagator.isConnected(kbe, be)) {
                    continue;
                }
                seen.add(npos);
                queue.add(kbe);
            }
        }
        return engine;
    }

    /** Is this entity on the same craft as the VCU? */
    private static boolean sameCraft(BlockEntity be, Object host,
                                     @Nullable UUID hostId) {
        // An entity that is not on any sub-level never counts as part of the craft.
        Object there = SableBridge.subLevelAccessOf(be);
        if (there == null) {
            return false;
        }
        // Identity or equals is tried first. After that the ids are compared, and with a null
        // hostId only the object match can succeed.
        if (there == host || there.equals(host)) {
            return true;
        }
        UUID id = SableBridge.subLevelId(there);
        return hostId != null && hostId.equals(id);
    }

    /**
     * Tries FACING first, then HORIZONTAL_FACING, then any horizontal direction property. Returns
     * null when none is found.
     */
    @Nullable
    static Direction facing(BlockState state) {
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.getValue(BlockStateProperties.FACING);
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }
        return horizontalFacing(state);
    }

    @Nullable
    static Direction horizontalFacing(BlockState state) {
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }
        // Takes the first direction property whose value is horizontal. A state whose only
        // direction is UP returns null.
        for (Property<?> prop : state.getProperties()) {
            if (prop instanceof DirectionProperty) {
                Direction dir = state.getValue(
                        (DirectionProperty) prop);
                if (dir.getAxis().isHorizontal()) {
                    return dir;
                }
            }
        }
        return null;
    }

    /**
     * Example: (3,-2,7) becomes (3.5,-1.5,7.5).
     */
    static V3 centre(BlockPos p) {
        return new V3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
    }

    /**
     * Example: EAST becomes (1,0,0), and DOWN becomes (0,-1,0).
     */
    static V3 unit(Direction d) {
        return new V3(d.getStepX(), d.getStepY(), d.getStepZ());
    }

    /**
     * Takes the mean of prop centres, wheel contacts and surface body centres. Lifts are not
     * counted. A prop at (0,0,0) and a wheel contact at (2,0,0) give (1,0,0), and with no parts
     * the VCU's own centre is used.
     */
    private static V3 centroid(List<Prop> props, List<Wheel> wheels,
                               List<Surface> surfaces, BlockPos vcu) {
        V3 sum = V3.ZERO;
        int n = 0;
        for (Prop p : props) {
            sum = sum.add(p.centre());
            n++;
        }
        for (Wheel w : wheels) {
            sum = sum.add(w.contact());
            n++;
        }
        for (Surface s : surfaces) {
            sum = sum.add(s.bodyCentre());
            n++;
        }
        return n == 0 ? centre(vcu) : sum.scale(1.0 / n);
    }
}
