/*
 * Builds a snapshot of everything a console can drive, starting from the sub-level the console
 * block sits on. It gathers block entities chunk by chunk and sorts each one into wheels, props,
 * swivels, governors, links or lamps. It follows ties to further sub-levels, growing a small body
 * graph breadth-first up to MAX_BODIES. Each body's finds are folded into one Found for the
 * console's body, unless that body moves by itself. Afterwards, bodies are re-anchored on their
 * stiffest tie, swivels learn which body they carry, and each governor's kinetic network is walked
 * to pair it with wheels and props or list it as a machine. Problems for the operator are gathered
 * into the returned Scan, and every call builds fresh Graph and Found objects.
 */
package com.alsator.vccmk4;

import com.alsator.flight.blockentity.RpmGovernorBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.vccmk4.core.JetKind;
import com.alsator.vccmk4.core.LinkKind;
import com.alsator.vccmk4.core.MachineAxis;
import com.alsator.vehiclelight.VehicleLightBE;
import com.alsator.vehiclelight.VehicleLightBlock;
import com.alsator.vehiclelight.VehicleLightKind;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.chainDrive.ChainGearshiftBlockEntity;
import com.simibubi.create.content.kinetics.gauge.GaugeBlockEntity;
import com.simibubi.create.content.kinetics.gearbox.GearboxBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.SimpleKineticBlockEntity;
import com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;

import org.joml.Vector3d;

/** Finds what the console can drive on its craft and on the bodies tied to it. */
public final class Vcc4Scanner {

    /** Chunk radius searched around the console's own body. */
    static final int SCAN_CHUNK_RADIUS = 6;

    /** Chunk radius searched around each other body. */
    static final int BODY_CHUNK_RADIUS = 4;

    /** Bound on the drive-walk, so a huge machine cannot hang the server thread. */
    static final int WALK_LIMIT = 1024;

    /** Most bodies the scan follows, the console's own included. */
    static final int MAX_BODIES = 6;

    /** Most machine names listed for one governor. */
    static final int MAX_MACHINE_NAMES = 3;

    /**
     * One sub-craft on this vehicle. Body 0 is the console's own; the rest are reached through ties.
     */
    public record Body(int index, @Nullable UUID id, @Nullable Object handle,
                       BlockPos anchor, int parent, @Nullable BlockPos joint, LinkKind link,
                       @Nullable TrailerLinks.Type linkType, boolean foreign,
                       @Nullable BlockPos console, boolean towed, boolean load) {

        /** This body with its sub-level, whether it carries another console, and its towing state. */
        Body with(@Nullable Object handle, boolean foreign, @Nullable BlockPos console,
                  boolean towed, boolean load) {
            // Keeps index, id, anchor, parent, joint and tie fields as they are and swaps in only
            // the five given values; records cannot change, so the caller stores the returned copy
            // back into the graph.
            return new Body(index, id, handle, anchor, parent, joint, link, linkType,
                    foreign, console, towed, load);
        }

        /** This body re-anchored on the given tie to its parent, taking the tie's kind and type. */
        Body linkedBy(Tie tie) {
            // The anchor becomes the tie's end on this body and the joint its end on the parent,
            // while the parent index stays. Example: for a tie with a=0 and b=2, body 2 gets posB
            // as anchor and posA as joint.
            return new Body(index, id, handle, tie.endOn(index), parent, tie.endOn(parent),
                    tie.kind(), tie.type(), foreign, console, towed, load);
        }
    }

    /** One tie between two bodies. A {@code b} below zero means the tie holds to the ground. */
    public record Tie(LinkKind kind, TrailerLinks.Type type,
                      int a, BlockPos posA, int b, BlockPos posB) {
        /** True if this tie joins the two given bodies, in either direction. */
        boolean joins(int x, int y) {
            // The && pairs bind before the ||, so this reads (a==x and b==y) or (a==y and b==x).
            // Example: a tie with a=1, b=3 joins(3, 1) is true. A ground tie, with b below zero,
            // only matches when one argument is that negative value.
            return a == x && b == y || a == y && b == x;
        }

        /** The end of this tie that lies on the given body. */
        BlockPos endOn(int body) {
            // Any body other than a yields posB, including a body the tie does not touch, so
            // callers must pass one of the tie's two ends.
            return a == body ? posA : posB;
        }
    }

    /** One wheel mount, with its contact point and the axis it is mounted on. */
    public record Wheel(BlockPos pos, Vector3d contact, Direction.Axis mountAxis, int body) {

        /** The unit vector along which a wheel mounted on this axis pushes the craft forward. */
        Vector3d push() {
            // An X-mounted wheel pushes along +Z; every other axis, Y included, pushes along -X. A
            // new vector is built on each call, so callers may change it freely.
            return mountAxis == Direction.Axis.X ? new Vector3d(0, 0, 1) : new Vector3d(-1, 0, 0);
        }
    }

    /** One propeller or thruster. */
    public record Prop(BlockPos pos, Vector3d centre, Vector3d axis, double strength, int body,
                       JetKind kind) {

        /** A propeller. */
        Prop(BlockPos pos, Vector3d centre, Vector3d axis, double strength, int body) {
            // Fixes the kind to PROPELLER, so such a prop reports whatever JetKind.PROPELLER says
            // about being direct.
            this(pos, centre, axis, strength, body, JetKind.PROPELLER);
        }

        /** Whether this prop is driven directly rather than through a governor. */
        public boolean direct() {
            // The problem list relies on this: direct props are never reported for lacking a
            // governor.
            return kind.direct();
        }
    }

    /** One swivel bearing, and the body it carries ({@code -1} if none). */
    public record Swivel(BlockPos pos, Vector3d hingeAxis, boolean assembled, boolean locked,
                         boolean cogTurning, int body, int carries) {}

    /** A machine driven by a governor that drives no wheel or prop. */
    public record Machine(BlockPos governor, List<String> drives, boolean runner, int body,
                          Set<BlockPos> swivels) {}

    /** A listening Redstone Link, or a vehicle lamp when {@code lamp} is set. */
    public record Link(BlockPos pos, @Nullable Couple<RedstoneLinkNetworkHandler.Frequency> key,
                       String first, String second, int body, boolean coupler,
                       @Nullable VehicleLightKind lamp, @Nullable Direction facing) {

        /** A Redstone Link. */
        Link(BlockPos pos, Couple<RedstoneLinkNetworkHandler.Frequency> key, String first,
             String second, int body, boolean coupler) {
            // Lamp and facing are set to null here, so a link built this way always answers false
            // from isLamp.
            this(pos, key, first, second, body, coupler, null, null);
        }

        boolean isLamp() {
            // Lamp entries have a null key and carry the block's description id in first, with
            // second left empty.
            return lamp != null;
        }
    }

    /**
     * Everything a scan found. {@link #governorOf} maps each wheel or prop to the governor driving
     * it; {@link #problems} lists what the operator should fix.
     */
    public record Scan(boolean onCraft, List<Body> bodies, List<Tie> ties,
                       List<Wheel> wheels, List<Prop> props,
                       List<Swivel> swivels, List<Machine> machines, List<Link> links,
                       Map<BlockPos, BlockPos> governorOf, List<BlockPos> otherConsoles,
                       List<String> problems) {

        /** A scan that found nothing. */
        public static final Scan EMPTY = new Scan(false, List.of(), List.of(), List.of(), List.of(),
                List.of(), List.of(), List.of(), Map.of(), List.of(), List.of());

        /** The governor that drives {@code gear}, if any. */
        @Nullable
        public BlockPos governorFor(BlockPos gear) {
            // Looked up by exact block position; null when no governor's drive train reached that
            // wheel or prop.
            return governorOf.get(gear);
        }

        /** The governors that drive a wheel or prop. */
        public Set<BlockPos> usedGovernors() {
            // Builds a new set on each call, and a governor that drives several gears appears
            // once. The order follows the map's values, which for the HashMap built in scan is not
            // position order.
            return new LinkedHashSet<>(governorOf.values());
        }

        /** True if the scan found nothing worth a screen. */
        boolean isEmpty() {
            // Bodies, ties, other consoles and problems are not checked, so a scan that holds only
            // problem messages still counts as empty.
            return wheels.isEmpty() && props.isEmpty()
                    && swivels.isEmpty() && machines.isEmpty() && links.isEmpty();
        }
    }

    /**
     * Holds only static methods and nested types, so it is never instantiated.
     */
    private Vcc4Scanner() {}

    /** What one body carries. */
    private static final class Found {
        final List<Wheel> wheels = new ArrayList<>();
        final List<Prop> props = new ArrayList<>();
        final List<Swivel> swivels = new ArrayList<>();
        final List<Link> links = new ArrayList<>();
        /**
         * The governor block entities themselves are kept, because pairing reads their block
         * state, source and last input.
         */
        final List<RpmGovernorBE> governors = new ArrayList<>();
        /**
         * Maps each governor's position to its body index; lookups fall back to 0, the console's
         * body, when a position is missing.
         */
        final Map<BlockPos, Integer> governorBody = new HashMap<>();
        /** Swivel to the sub-level its hinge carries, resolved to a body once the graph is done. */
        final Map<BlockPos, UUID> swivelCarries = new HashMap<>();
        /**
         * Filled only while scanning body 0; consoles on other bodies mark that body foreign
         * instead.
         */
        final List<BlockPos> otherConsoles = new ArrayList<>();

        /**
         * Folds another body's finds in. Swivels, links and swivel carries are left out when that
         * body is towed.
         */
        void take(Found inner, boolean handedOn) {
            // Wheels, props and governors are always merged, so the drive gear of a towed body is
            // still paired with governors.
            wheels.addAll(inner.wheels);
            props.addAll(inner.props);
            governors.addAll(inner.governors);
            governorBody.putAll(inner.governorBody);
            // handedOn is the towed flag from scan; a towed body's swivels, links and swivel
            // carries stay out of the console's lists.
            if (!handedOn) {
                swivels.addAll(inner.swivels);
                links.addAll(inner.links);
                swivelCarries.putAll(inner.swivelCarries);
            }
        }
    }

    /** The tow graph: bodies in the order they are reached, and the ties between them. */
    private static final class Graph {
        /**
         * A body's index always equals its position in this list, since bodies are only appended
         * and later replaced in place.
         */
        final List<Body> bodies = new ArrayList<>();
        /**
         * Maps a sub-level id to its body index; body 0 has an entry only when its id is non-null.
         */
        final Map<UUID, Integer> indexOf = new HashMap<>();
        /**
         * Holds ties in the order found, ground ties included with b set to -1.
         */
        final List<Tie> ties = new ArrayList<>();
        /** Ties already joined, so the same one reported from each end counts once. */
        final Set<Object> seen = new HashSet<>();

        /**
         * Records a tie found on a body. A tie with no far body holds to the ground; a far body not
         * yet known becomes a new body, as long as there is room for it.
         */
        void tie(TrailerLinks.Type type, TrailerLinks.Tie found, int body,
                 @Nullable UUID bodyId, BlockPos joint) {
            // A null far body is the ground case.
            var far = found.farBody();
            var farBlock = found.farBlock();
            // A tie that leads back onto the body it was found on is skipped.
            if (far != null && far.equals(bodyId)) {
                return;
            }
            // The key is stored before the body cap is checked, so a tie dropped for lack of room
            // is also ignored when its other end reports it.
            if (!seen.add(found.key())) {
                return;
            }
            // Stays -1 for a ground tie and becomes the new Tie's b.
            int addTo = -1;
            if (far != null) {
                Integer existing = indexOf.get(far);
                if (existing != null) {
                    addTo = existing;
                } else {
                    // With MAX_BODIES at 6, indices run 0 to 5. A tie to a seventh sub-level is
                    // dropped entirely and is not recorded as a ground tie.
                    if (bodies.size() >= MAX_BODIES) {
                        return;
                    }
                    // The new body takes the next free index and is parented to the body the tie
                    // was found on. Its handle stays null until the scan loop reaches it. Because
                    // the loop in scan reads the growing list, the new body is visited after those
                    // already listed.
                    addTo = bodies.size();
                    indexOf.put(far, addTo);
                    bodies.add(new Body(addTo, far, null, farBlock, body, joint,
                            found.kind(), type, false, null, false, false));
                }
            }
            ties.add(new Tie(found.kind(), type, body, joint, addTo, farBlock));
        }

        /** The stiffest tie known between two bodies, or the given fallback if none is joined. */
        LinkKind stiffest(int a, int b, LinkKind fallback) {
            // Scans every tie, so with several ties between the same pair the strongest kind
            // decides; the fallback is returned when no tie joins the pair or none is picked.
            LinkKind best = null;
            for (Tie tie : ties) {
                if (tie.joins(a, b) && tie.kind().stifferThan(best)) {
                    best = tie.kind();
                }
            }
            return best == null ? fallback : best;
        }
    }

    /** Scans the console's own body, then every body tied to it. */
    public static Scan scan(ServerLevel level, BlockEntity from) {
        // A null access means the block is not on a sub-level. The scan then returns onCraft false
        // with one explanatory problem, rather than EMPTY, so the operator sees why nothing was
        // found.
        Object root = SableBridge.subLevelAccessOf(from);
        if (root == null) {
            return new Scan(false, List.of(), List.of(), List.of(), List.of(),
                    List.of(), List.of(), List.of(), Map.of(), List.of(), List.of("Not on a craft. "
                    + "Build it into a physics craft (Physics Assembler) with the wheel mounts it should drive."));
        }

        // When the id is null, indexOf has no entry for body 0, so a tie leading back to it is not
        // recognised as the console's own body.
        var rootId = SableBridge.subLevelId(root);
        Graph graph = new Graph();
        // Body 0 is anchored on the console itself, with parent -1, no joint and JOINT as its
        // placeholder link kind.
        graph.bodies.add(new Body(0, rootId, root, from.getBlockPos(), -1, null,
                LinkKind.JOINT, null, false, null, false, false));
        if (rootId != null) {
            graph.indexOf.put(rootId, 0);
        }

        // Collects body 0's finds directly and, in the loop, whatever other bodies hand on.
        Found own = new Found();

        // The bound is re-read on every pass because the ties step appends bodies during the loop.
        // This makes the walk breadth-first, and it ends when no new body appears or the cap is
        // reached.
        for (int i = 0; i < graph.bodies.size(); i++) {
            Body body = graph.bodies.get(i);
            // Body 0 is matched by its handle as well as its id and searched more widely. Other
            // bodies have no handle yet, so they are matched by id around their tie's far block.
            List<BlockEntity> blocks = blockEntitiesOn(level, body,
                    i == 0 ? root : null, i == 0 ? SCAN_CHUNK_RADIUS : BODY_CHUNK_RADIUS, from);
            // Other bodies collect into a fresh Found, so their finds can be folded in or dropped
            // as a whole.
            Found head = i == 0 ? own : new Found();
            @Nullable BlockPos console = null;
            for (BlockEntity be : blocks) {
                // Consoles are never classified. The scanning console is already excluded in
                // blockEntitiesOn, so any console on body 0 is another one. On other bodies, only
                // the first console found is kept.
                if (be instanceof Vcc4BE) {
                    if (i == 0) {
                        own.otherConsoles.add(be.getBlockPos());
                    } else if (console == null) {
                        console = be.getBlockPos();
                    }
                } else {
                    classify(level, be, i, head);
                }
            }
            if (i > 0) {
                // A body carrying a console is marked foreign through the with call below.
                boolean carriesDriver = console != null;
                var parent = body.parent() >= 0 ? graph.bodies.get(body.parent()) : null;
                // A body with its own console, or hanging off a towed body, is towed.
                boolean holdsLoad = carriesDriver || parent != null && parent.towed();
                // The stiffest tie between this body and its parent decides its behaviour, with
                // the kind recorded at discovery as fallback.
                LinkKind viaLink = graph.stiffest(i, body.parent(), body.link());
                // A body with no wheels whose tie kind does not hold moves by itself. Its finds
                // are dropped, and the continue below also skips its ties, so bodies beyond it are
                // never reached.
                boolean walksItself = head.wheels.isEmpty() && !viaLink.holds();
                // The handle is taken from the first block entity found and is null when none
                // were. The last three arguments become foreign, towed and load.
                body = body.with(
                        blocks.isEmpty() ? null : SableBridge.subLevelAccessOf(blocks.get(0)),
                        carriesDriver, console, holdsLoad, walksItself);
                graph.bodies.set(i, body);
                if (walksItself) {
                    continue;
                }
                // The towed flag is passed as handedOn, so a towed body adds drive gear and
                // governors but not swivels or links.
                own.take(head, holdsLoad);
            }
            // Ties found on this body add further bodies to the graph.
            for (BlockEntity be : blocks) {
                if (!(be instanceof Vcc4BE)) {
                    // Runs with the updated body record, so the towed check in ties sees this
                    // body's current state.
                    ties(level, be, body, graph, own);
                }
            }
        }

        // Re-anchoring waits until the loop ends, because ties found on later bodies can join an
        // earlier pair more stiffly.
        List<Body> bodies = effectiveLinks(graph);
        // Indices of towed bodies, used below to keep their idle governors out of the machine
        // list.
        Set<Integer> towed = new HashSet<>();
        for (Body body : bodies) {
            if (body.towed()) {
                towed.add(body.index());
            }
        }

        // Sorting by body index, then position, keeps the order the same between scans; prop order
        // also fixes the J labels in the problem list.
        own.wheels.sort((x, y) -> x.body() != y.body()
                ? Integer.compare(x.body(), y.body()) : x.pos().compareTo(y.pos()));
        own.props.sort((x, y) -> x.body() != y.body()
                ? Integer.compare(x.body(), y.body()) : x.pos().compareTo(y.pos()));
        own.links.sort((x, y) -> x.body() != y.body() ? Integer.compare(x.body(), y.body())
                : x.pos().compareTo(y.pos()));
        // Governors are ordered by body, then position. Pairing keeps the first governor that
        // reaches a gear, so this order decides which governor owns a gear reached by two.
        own.governors.sort((a, b) -> {
            int ia = own.governorBody.getOrDefault(a.getBlockPos(), 0);
            int ib = own.governorBody.getOrDefault(b.getBlockPos(), 0);
            return ia != ib ? Integer.compare(ia, ib)
                    : a.getBlockPos().compareTo(b.getBlockPos());
        });

        // Each swivel learns which body, if any, it carries.
        List<Swivel> swivels = new ArrayList<>();
        own.swivels.sort((x, y) -> x.body() != y.body()
                ? Integer.compare(x.body(), y.body()) : x.pos().compareTo(y.pos()));
        for (Swivel swivel : own.swivels) {
            // carries stays -1 when the swivel holds no sub-level, or when that sub-level never
            // became a body, for example beyond the body cap.
            UUID hangs = own.swivelCarries.get(swivel.pos());
            int carries = -1;
            for (Body body : bodies) {
                if (hangs != null && hangs.equals(body.id())) {
                    carries = body.index();
                }
            }
            // A new record with carries filled in goes into the returned list; the entries in
            // own.swivels keep -1.
            swivels.add(new Swivel(swivel.pos(), swivel.hingeAxis(), swivel.assembled(),
                    swivel.locked(), swivel.cogTurning(), swivel.body(), carries));
        }

        // Pair every wheel and prop with the governor whose drive train reaches it.
        Set<BlockPos> drivenGear = new HashSet<>();
        // Positions of every wheel and prop block; pairing matches drive-train positions against
        // this set.
        own.wheels.forEach(w -> drivenGear.add(w.pos()));
        own.props.forEach(p -> drivenGear.add(p.pos()));
        // Filled by pairGovernors with each governor's chosen drive side, in the sorted governor
        // order.
        Map<BlockPos, Set<BlockPos>> walked = new LinkedHashMap<>();
        Map<BlockPos, BlockPos> governorOf = pairGovernors(level, own.governors, drivenGear, walked);
        // Governors that drive at least one wheel or prop.
        Set<BlockPos> paired = new HashSet<>(governorOf.values());

        // Swivel positions, used to find swivels on a machine's drive train.
        Set<BlockPos> swivelAt = new HashSet<>();
        own.swivels.forEach(s -> swivelAt.add(s.pos()));

        // Governors that drive no wheel or prop drive machines.
        List<Machine> machines = new ArrayList<>();
        for (RpmGovernorBE gov : own.governors) {
            if (paired.contains(gov.getBlockPos())) {
                continue; // it drives a wheel or prop
            }
            if (towed.contains(own.governorBody.getOrDefault(gov.getBlockPos(), 0))) {
                continue; // it sits on a towed body
            }
            // A governor without a facing gets no drive train entry, so it falls back to an empty
            // set and is skipped as having no machine.
            Set<BlockPos> drive = walked.getOrDefault(gov.getBlockPos(), Set.of());
            List<String> driven = machineNames(level, drive);
            if (driven.isEmpty()) {
                continue; // no machine behind it
            }
            // Swivels lying on this governor's drive train.
            Set<BlockPos> onDrive = new HashSet<>();
            for (BlockPos slot : drive) {
                if (swivelAt.contains(slot)) {
                    onDrive.add(slot);
                }
            }
            // The runner flag defaults from the machine names, and the swivel set is stored as an
            // unmodifiable copy.
            machines.add(new Machine(gov.getBlockPos(), driven, MachineAxis.runnerByDefault(driven),
                    own.governorBody.getOrDefault(gov.getBlockPos(), 0), Set.copyOf(onDrive)));
        }

        // What the operator should fix.
        List<String> problems = new ArrayList<>();
        List<Wheel> wheels = own.wheels;
        List<Prop> props = own.props;
        // No drive gear at all gives a single message.
        if (wheels.isEmpty() && props.isEmpty()) {
            problems.add("No wheel mounts, propellers or thrusters found on this craft. "
                    + "This console drives Offroad wheel mounts with tyres, propellers and Create Propulsion thrusters.");
        }
        // Counts wheels that no governor's drive train reached.
        long unpowered = wheels.stream().filter(w -> !governorOf.containsKey(w.pos())).count();
        // Only when every wheel is unpowered and there are no props does the all-wheels message
        // appear. A partial count gives a numbered message; for example, 4 wheels with 1 paired
        // gives "3 wheel(s) ...". Unpowered wheels alongside props give no wheel message.
        if (!wheels.isEmpty() && unpowered == wheels.size() && props.isEmpty()) {
            problems.add("No wheel has an RPM Governor in its shaft line: "
                    + "the wheels steer but nothing drives them.");
        } else if (unpowered > 0 && unpowered < wheels.size()) {
            problems.add(unpowered + " wheel(s) have no RPM Governor in their shaft line, "
                    + "so they steer but roll free.");
        }
        List<String> jets = new ArrayList<>();
        // Labels are 1-based positions in the sorted prop list, and direct props are never listed.
        // Example: props [paired, unpaired, unpaired] give "J2 J3 have".
        for (int j = 0; j < props.size(); j++) {
            if (!props.get(j).direct() && !governorOf.containsKey(props.get(j).pos())) {
                jets.add("J" + (j + 1));
            }
        }
        if (!jets.isEmpty()) {
            problems.add(String.join(" ", jets)
                    + (jets.size() == 1 ? " has" : " have")
                    + " no RPM Governor in its shaft line, so the console cannot spin it.");
        }
        if (!own.otherConsoles.isEmpty()) {
            problems.add("Another VCC console is on this craft. "
                    + "Two consoles fight over the same wheels: break one.");
        }
        // Only ground ties are reported, those with b below zero. Body 0 is named this vehicle;
        // any other is B plus its index plus one, so index 2 reads B3.
        for (Tie tie : graph.ties) {
            if (tie.b() >= 0) {
                continue;
            }
            problems.add("A " + tie.kind().noun() + " ties "
                    + (tie.a() == 0 ? "this vehicle" : "B" + (tie.a() + 1))
                    + " to the ground: it holds the vehicle back until it is cut, unhooked or unpowered.");
        }

        // The tie list is copied; the other lists are passed on as built here.
        return new Scan(true, bodies, List.copyOf(graph.ties), wheels, props,
                swivels, machines, own.links, governorOf, own.otherConsoles, problems);
    }

    /** Records the tie a block holds, and the sub-level an assembled swivel carries. */
    private static void ties(ServerLevel level, BlockEntity be, Body body, Graph graph,
                             Found own) {
        // Blocks that TrailerLinks does not recognise are skipped entirely, so a swivel's carried
        // sub-level is recorded only when it is recognised too.
        var type = TrailerLinks.of(be);
        if (type == null) {
            return;
        }
        var pos = be.getBlockPos();
        // The carried sub-level is resolved to a body index once the graph is complete.
        if (SableBridge.matchesSwivelBearing(be)
                && SableBridge.isSwivelAssembled(be) && !body.towed()) {
            // Recorded only for assembled swivels on bodies that are not towed, matching what take
            // leaves out of towed bodies.
            UUID above = Vcc4Reflect.swivelSubLevelId(be);
            if (above != null) {
                own.swivelCarries.put(pos, above);
            }
        }
        // A null tie means the block currently holds nothing, and no tie is recorded.
        var tie = type.tie(level, be);
        if (tie != null) {
            graph.tie(type, tie, body.index(), body.id(), pos);
        }
    }

    /** Bodies re-anchored on the stiffest tie to their parent. */
    private static List<Body> effectiveLinks(Graph graph) {
        // Body 0 and bodies without a parent are copied unchanged. For each other body, the ties
        // are searched for the stiffest one joining it to its parent. Because stifferThan is
        // strict, the first tie found wins when two are equally stiff. A body with no joining tie
        // is copied as it is.
        List<Body> out = new ArrayList<>(graph.bodies.size());
        for (Body body : graph.bodies) {
            if (body.index() == 0 || body.parent() < 0) {
                out.add(body);
                continue;
            }
            Tie stiffest = null;
            for (Tie tie : graph.ties) {
                if (tie.joins(body.index(), body.parent())
                        && (stiffest == null || tie.kind().stifferThan(stiffest.kind()))) {
                    stiffest = tie;
                }
            }
            out.add(stiffest == null ? body : body.linkedBy(stiffest));
        }
        return out;
    }

    /** Every block entity on the body this block sits on. */
    public static List<BlockEntity> onOwnBody(ServerLevel level, BlockEntity from) {
        // Runs the same search as body 0 of a scan, but without classifying anything; off a craft
        // it returns an empty list. The calling block itself is left out.
        Object root = SableBridge.subLevelAccessOf(from);
        if (root == null) {
            return List.of();
        }
        var body = new Body(0, SableBridge.subLevelId(root), root, from.getBlockPos(),
                -1, null, LinkKind.JOINT, null, false, null, false, false);
        return blockEntitiesOn(level, body, root, SCAN_CHUNK_RADIUS, from);
    }

    /** Every block entity on every body of {@code scan} that carries no console of its own. */
    public static List<BlockEntity> onBodies(ServerLevel level, Scan scan, BlockEntity from) {
        // Foreign bodies, those carrying their own console, are skipped; body 0 is never foreign.
        List<BlockEntity> out = new ArrayList<>();
        // The root is re-derived from the calling block. When it is null, body 0 is matched by id
        // alone.
        Object root = SableBridge.subLevelAccessOf(from);
        for (Body body : scan.bodies()) {
            if (body.foreign()) {
                continue;
            }
            int i = body.index();
            out.addAll(blockEntitiesOn(level, body,
                    i == 0 ? root : null, i == 0 ? SCAN_CHUNK_RADIUS : BODY_CHUNK_RADIUS, from));
        }
        return out;
    }

    /** Every block entity on {@code body}, searched in chunks around the body's anchor. */
    private static List<BlockEntity> blockEntitiesOn(ServerLevel level, Body body,
                                                     @Nullable Object root, int chunkRadius, BlockEntity from) {
        List<BlockEntity> out = new ArrayList<>();
        // The shift by 4 converts a block coordinate to a chunk coordinate, flooring for
        // negatives: x=-1 gives chunk -1. Radius 6 covers 13 by 13 = 169 chunks, and radius 4
        // covers 81.
        int cx = body.anchor().getX() >> 4;
        int cz = body.anchor().getZ() >> 4;
        for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
            for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                // Passing false does not load chunks, so an unloaded chunk gives null and is
                // skipped; parts of a body in unloaded chunks are not found.
                LevelChunk chunk = level.getChunkSource().getChunk(cx + dx, cz + dz, false);
                if (chunk == null) {
                    continue;
                }
                // Iterates a snapshot of the chunk's block entities rather than the live map.
                for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
                    // The calling block is excluded, and so are removed block entities.
                    if (be == from || be.isRemoved()) {
                        continue;
                    }
                    if (sameBody(be, root, body.id())) {
                        out.add(be);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Puts one block entity into at most one list, checking in this order: governor, wheel mount,
     * swivel plate, propeller with readable data, other propeller, jet, lamp, then listening
     * Redstone Link. Anything else is ignored.
     */
    private static void classify(ServerLevel level, BlockEntity be, int body, Found out) {
        // Each kind is tested only when none before it matched.
        boolean governor = be instanceof RpmGovernorBE;
        boolean wheel = !governor && Vcc4Reflect.is(
                "dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity", be);
        boolean plate = !governor && !wheel && SableBridge.matchesSwivelBearing(be);
        var sail = !governor && !wheel && !plate ? SableBridge.readProp(be) : null;
        boolean sailor = sail == null && !governor && !wheel && !plate
                && SableBridge.matchesAnyPropeller(be);
        var jet = !governor && !wheel && !plate && sail == null && !sailor ? Vcc4Jets.of(be) : null;
        BlockPos pos = be.getBlockPos();
        BlockState state = be.getBlockState();

        if (governor) {
            out.governors.add((RpmGovernorBE) be);
            out.governorBody.put(pos, body);
        } else if (wheel) {
            // A wheel mount without a horizontal facing is ignored.
            Direction mount = horizontalFacing(state);
            if (mount == null) {
                return;
            }
            // The contact point is the centre of the block in front of the mount. Example: a mount
            // at (10,64,10) facing north gives (10.5,64.5,9.5).
            out.wheels.add(new Wheel(pos, centre(pos.relative(mount)), mount.getAxis(), body));
        } else if (plate) {
            Direction facing = facing(state);
            // With no facing, the hinge defaults to +Y.
            Vector3d hinge = facing != null ? unit(facing) : new Vector3d(0, 1, 0);
            // A null speed, or a magnitude of 0.01 or below, counts as the cog not turning.
            Double velocity = SableBridge.swivelKineticSpeed(be);
            out.swivels.add(new Swivel(pos, hinge, SableBridge.isSwivelAssembled(be),
                    locked(state),
                    velocity != null && Math.abs(velocity) > 0.01,
                    body, -1));
        } else if (sail != null) {
            Direction facing = facing(state);
            Vector3d axis = facing != null ? unit(facing) : new Vector3d(0, 1, 0);
            Vector3d thrust = new Vector3d(sail.thrustDirLocal());
            // A thrust vector longer than 0.5 replaces the facing axis after normalising. Strength
            // is raised to at least 1.0.
            if (thrust.length() > 0.5) {
                // A usable thrust direction from the propeller overrides the facing.
                axis = thrust.normalize();
            }
            out.props.add(new Prop(pos, centre(pos), axis, Math.max(1.0, sail.sailPower()), body));
        } else if (sailor) {
            // The propeller's own direction comes first, then the block-state facing, then +Y;
            // strength is fixed at 1.0.
            Direction facing = SableBridge.propellerBlockDirection(be);
            if (facing == null) {
                facing = facing(state);
            }
            out.props.add(new Prop(pos, centre(pos),
                    facing != null ? unit(facing) : new Vector3d(0, 1, 0), 1.0, body));
        } else if (jet != null) {
            // A jet that yields no spec is not listed.
            var spec = jet.spec(be);
            if (spec != null) {
                out.props.add(new Prop(pos, spec.centre(), spec.axis(), spec.configForce(), body,
                        spec.kind()));
            }
        } else if (be instanceof VehicleLightBE
                && state.getBlock() instanceof VehicleLightBlock light) {
            // Lamps are listed by kind and facing.
            out.links.add(new Link(pos, null,
                    state.getBlock().getDescriptionId(), "", body, false,
                    light.kind(), state.getValue(VehicleLightBlock.FACING)));
        } else if (be instanceof SmartBlockEntity smart) {
            LinkBehaviour link = BlockEntityBehaviour.get(smart, LinkBehaviour.TYPE);
            // Only listening links are listed. The coupler flag marks a link that sits next to a
            // docking connector.
            if (link != null && link.isListening()) {
                var key = link.getNetworkKey();
                out.links.add(new Link(pos, key,
                        frequencyName(key.getFirst()), frequencyName(key.getSecond()), body,
                        againstDockingConnector(level, pos)));
            }
        }
    }

    /** True if a docking connector sits next to this position. */
    private static boolean againstDockingConnector(ServerLevel level, BlockPos pos) {
        // Checks all six neighbours and stops at the first match.
        for (Direction side : Direction.values()) {
            var be = SableBridge.getBlockEntityOnContraption(level, pos.relative(side));
            if (Vcc4Reflect.is("dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity", be)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The displayed name of a Redstone Link frequency: the item's custom name if it has one,
     * otherwise its description id; empty if there is no item.
     */
    private static String frequencyName(@Nullable RedstoneLinkNetworkHandler.Frequency frequency) {
        // A missing frequency or an empty stack both give an empty name.
        if (frequency == null) {
            return "";
        }
        var stack = frequency.getStack();
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            return stack.getHoverName().getString();
        }
        return stack.getItem().getDescriptionId();
    }

    /** Up to {@link #MAX_MACHINE_NAMES} distinct machine names on a drive train. */
    private static List<String> machineNames(ServerLevel level, Set<BlockPos> drive) {
        // Follows the drive set's order, which walk fills breadth-first, so the names closest to
        // the governor come first. Duplicate names count once, and the loop stops at three names.
        List<String> names = new ArrayList<>();
        for (BlockPos pos : drive) {
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
            if (!(be instanceof KineticBlockEntity kinetic) || !isMachine(kinetic)) {
                continue;
            }
            String name = be.getBlockState().getBlock().getDescriptionId();
            if (!names.contains(name)) {
                names.add(name);
            }
            if (names.size() >= MAX_MACHINE_NAMES) {
                break;
            }
        }
        return names;
    }

    /**
     * Whether a kinetic block is a machine: not a governor, not a source, not transmission parts,
     * not a plain kinetic block, not a swivel plate and not a wheel mount.
     */
    private static boolean isMachine(KineticBlockEntity be) {
        // Governors and generators are never machines.
        if (be instanceof RpmGovernorBE || be instanceof GeneratingKineticBlockEntity) {
            return false;
        }
        if (be instanceof SimpleKineticBlockEntity || be instanceof GearboxBlockEntity
                || be instanceof SplitShaftBlockEntity || be instanceof ChainGearshiftBlockEntity
                || be instanceof BeltBlockEntity || be instanceof GaugeBlockEntity) {
            return false;
        }
        // Only exact instances of the base class are excluded, so subclasses still count as
        // machines.
        if (be.getClass() == KineticBlockEntity.class) {
            return false;
        }
        return !Vcc4Reflect.is("dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity", be)
                && !Vcc4Reflect.is("dev.ryanhcode.offroad.content.blocks.wheel_mount.WheelMountBlockEntity", be);
    }

    /** True if the block has a POWERED property and it is set. */
    static boolean locked(BlockState state) {
        // Blocks without a POWERED property are never locked.
        return state.hasProperty(BlockStateProperties.POWERED) && state.getValue(BlockStateProperties.POWERED);
    }

    /**
     * Walks each governor's drive train and pairs every wheel and prop on it with that governor.
     * The drive train of each governor is put into {@code driveTrainOf}.
     */
    private static Map<BlockPos, BlockPos> pairGovernors(
            ServerLevel level, List<RpmGovernorBE> governors, Set<BlockPos> drivenGear,
            Map<BlockPos, Set<BlockPos>> driveTrainOf) {
        Map<BlockPos, BlockPos> pairs = new HashMap<>();
        for (RpmGovernorBE gov : governors) {
            // A governor with no facing is skipped and gets no drive train entry.
            Direction facing = facing(gov.getBlockState());
            if (facing == null) {
                continue;
            }

            Direction askedTo = null;
            // The source offset is reduced to its nearest direction. Example: a source 3 blocks
            // north gives (0,0,-3), which is NORTH.
            if (gov.hasSource() && gov.source != null) {
                BlockPos relative = gov.source.subtract(gov.getBlockPos());
                askedTo = Direction.getNearest(relative.getX(), relative.getY(), relative.getZ());
            }
            // Falls back to the last input read from the governor, which may still be null.
            if (askedTo == null) {
                askedTo = Vcc4Reflect.governorLastInput(gov);
            }

            Set<BlockPos> wheelSide = new LinkedHashSet<>();
            Set<BlockPos> shaftSide = new LinkedHashSet<>();
            // Both sides are always walked. The flags say which side has a generating block, and
            // that is used only when the input side is unknown or sideways.
            boolean wheelCurrent = walk(level, gov, facing, wheelSide);
            boolean shaftCurrent = walk(level, gov, facing.getOpposite(), shaftSide);

            // The drive is the side away from the input, or away from the side with a source.
            Set<BlockPos> drive;
            // An input on the facing side makes the opposite side the drive, and an input on the
            // opposite side makes the facing side the drive. Otherwise the drive is the side
            // without a source, and the facing side is used when both or neither have one.
            // Example: with no input known and a generator behind, the drive is the facing side.
            if (askedTo == facing) {
                drive = shaftSide;
            } else if (askedTo == facing.getOpposite()) {
                drive = wheelSide;
            } else if (wheelCurrent && !shaftCurrent) {
                drive = shaftSide;
            } else if (shaftCurrent && !wheelCurrent) {
                drive = wheelSide;
            } else {
                drive = wheelSide;
            }

            driveTrainOf.put(gov.getBlockPos(), drive);
            for (BlockPos gear : drive) {
                if (drivenGear.contains(gear)) {
                    // putIfAbsent keeps the first governor in the sorted order when two drive
                    // trains reach the same gear.
                    pairs.putIfAbsent(gear, gov.getBlockPos());
                }
            }
        }
        return pairs;
    }

    /**
     * Walks the kinetic network on one side of a governor into {@code drive}. Returns true if a
     * source was found on it.
     */
    private static boolean walk(ServerLevel level, RpmGovernorBE gov, Direction side,
                                Set<BlockPos> drive) {
        // The walk starts on the block next to the governor on the given side; if that block is
        // not kinetic, nothing is added and the result is false.
        BlockPos start = gov.getBlockPos().relative(side);
        var first = SableBridge.getBlockEntityOnContraption(level, start);
        if (!(first instanceof KineticBlockEntity kbe)) {
            return false;
        }
        boolean sourceFound = false;
        Set<BlockPos> seen = new HashSet<>(); // never expand a block twice
        // Marking the governor as seen stops the walk from crossing back through it into the other
        // side.
        seen.add(gov.getBlockPos());
        seen.add(start);
        ArrayDeque<KineticBlockEntity> queue = new ArrayDeque<>();
        queue.add(kbe);
        // WALK_LIMIT bounds the seen set, not the drive set, so when it is reached, queued blocks
        // are left unvisited.
        while (!queue.isEmpty() && seen.size() < WALK_LIMIT) {
            KineticBlockEntity current = queue.poll();
            drive.add(current.getBlockPos());
            if (current instanceof GeneratingKineticBlockEntity) {
                sourceFound = true;
            }
            // The walk stops at another governor.
            if (current instanceof RpmGovernorBE) {
                continue;
            }
            for (BlockPos neighbour : Vcc4Reflect.potentialNeighbours(current)) {
                if (!seen.contains(neighbour)) {
                    var other = SableBridge.getBlockEntityOnContraption(level, neighbour);
                    // The connection is tested from both blocks, so a link accepted from either
                    // side counts.
                    if (other instanceof KineticBlockEntity next
                            && (RotationPropagator.isConnected(current, next)
                            || RotationPropagator.isConnected(next, current))) {
                        seen.add(neighbour);
                        queue.add(next);
                    }
                }
            }
        }
        return sourceFound;
    }

    /** True if the block belongs to the given sub-level, matched by handle or by id. */
    private static boolean sameBody(BlockEntity be, @Nullable Object root, @Nullable UUID rootId) {
        // A block that is not on any sub-level never matches.
        var access = SableBridge.subLevelAccessOf(be);
        if (access == null) {
            return false;
        }
        // Matching tries the handle first, by identity or equals, then falls back to comparing
        // sub-level ids; bodies other than 0 have no handle and always use the id.
        if (root != null && (access == root || access.equals(root))) {
            return true;
        }
        UUID id = SableBridge.subLevelId(access);
        return rootId != null && rootId.equals(id);
    }

    /** The block's facing, from FACING, HORIZONTAL_FACING or any horizontal direction property. */
    @Nullable
    static Direction facing(BlockState state) {
        // Precedence: FACING, then HORIZONTAL_FACING, then any direction property holding a
        // horizontal value.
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
        // Returns the first direction property, in the state's property order, whose value is
        // horizontal; vertical values are passed over, and null is returned if none fits.
        for (Property<?> property : state.getProperties()) {
            if (property instanceof DirectionProperty direction) {
                Direction value = state.getValue(direction);
                if (value.getAxis().isHorizontal()) {
                    return value;
                }
            }
        }
        return null;
    }

    public static Vector3d centre(BlockPos pos) {
        // Example: block (2,64,-3) gives (2.5,64.5,-2.5).
        return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    static Vector3d unit(Direction direction) {
        // Example: NORTH gives (0,0,-1), a unit vector along the face normal.
        return new Vector3d(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }
}
