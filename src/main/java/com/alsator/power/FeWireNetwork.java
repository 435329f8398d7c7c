/*
 * Builds a network of FE members by a breadth-first walk outward from one block entity, then
 * solves energy flow across it once per game tick. `build` polls members from a `Walk` queue, and
 * each member type decides which faces, links, bores or neighbours it spreads to. Attached energy
 * devices, parallel feeds and per-edge conductor rates are gathered into flat tree arrays that
 * feed the conduit throat, the path budget and the flow graph, and the finished network is then
 * handed to every member through `adoptNetwork`. Each tick, `solveOnce` either only observes
 * (while a coordinator holds the network) or runs the solver within a shared conductor budget and
 * supply budget. `giveToExternal` and `takeFromExternal` move energy across seams to neighbouring
 * networks; they charge the same budgets, and `servingExternal` keeps them from re-entering.
 */
package com.alsator.power;

import com.alsator.ModConfiguration;
import com.alsator.block.BlastShutterBlock;
import com.alsator.block.CableBlock;
import com.alsator.block.GarageDoorHeaderBlock;
import com.alsator.block.IndoorCableBlock;
import com.alsator.block.PoweredDoorBlock;
import com.alsator.blockentity.AirFryerBE;
import com.alsator.blockentity.AnnouncementComputerBE;
import com.alsator.blockentity.ArcFurnaceBE;
import com.alsator.blockentity.BiofuelBurnerBE;
import com.alsator.blockentity.BlastShutterBE;
import com.alsator.blockentity.BreadSlicerBE;
import com.alsator.blockentity.BulkWasherBE;
import com.alsator.blockentity.CableBE;
import com.alsator.blockentity.CoffeeMachineBE;
import com.alsator.blockentity.ContactorBE;
import com.alsator.blockentity.DiagnosticJunctionBE;
import com.alsator.blockentity.FeMotorBE;
import com.alsator.blockentity.FluidPumpBE;
import com.alsator.blockentity.GarageDoorBE;
import com.alsator.blockentity.HomeSecurityPanelBE;
import com.alsator.blockentity.IndoorCableBE;
import com.alsator.blockentity.InductionRangeBE;
import com.alsator.blockentity.InductionSmelterBE;
import com.alsator.blockentity.LampBE;
import com.alsator.blockentity.MainBreakerBE;
import com.alsator.blockentity.MobRepellerBE;
import com.alsator.blockentity.OvenBE;
import com.alsator.blockentity.PaSpeakerBE;
import com.alsator.blockentity.PortablePowerInterfaceBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PoweredDoorBE;
import com.alsator.blockentity.SecurityLockerBE;
import com.alsator.blockentity.SecurityRelayBE;
import com.alsator.blockentity.SecuritySensorBE;
import com.alsator.blockentity.SeismicScannerBE;
import com.alsator.blockentity.SmartHomePanelBE;
import com.alsator.blockentity.SolarPanelBE;
import com.alsator.blockentity.SparkCrownBE;
import com.alsator.blockentity.StormCoilBE;
import com.alsator.blockentity.SwitchBE;
import com.alsator.blockentity.ToasterBE;
import com.alsator.blockentity.TrackFeederBE;
import com.alsator.blockentity.UniversalPowerCouplerBE;
import com.alsator.blockentity.VacuumCleanerBE;
import com.alsator.blockentity.VacuumCollectorBE;
import com.alsator.blockentity.VacuumSnifferBE;
import com.alsator.blockentity.WaterCoolerBE;
import com.alsator.blockentity.WeatherPanelBE;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * A network of FE conductors and the members and devices they reach, assembled by a walk
 * outward from one member.
 */
public final class FeWireNetwork {

    /**
     * Every member the walk reached, followed by the attachments appended at the end of `build`.
     * `solveOnce` prunes members that are gone. Seam exchanges drain and fill member buffers in
     * this list's order.
     */
    private final List<FeGridMember> nodes;

    /**
     * The members the solver distributes among, collapsed so that each served device is
     * claimed by one member only.
     */
    private final List<FeGridMember> served;
    /**
     * Set by `markDirty`, or by `solveOnce` when every member has gone. While set, `solveOnce`,
     * `giveToExternal` and `takeFromExternal` do nothing, and `liveNetworkOf` rebuilds instead of
     * returning this instance. Nothing in this class clears it.
     */
    private boolean dirty;
    /**
     * Game tick of the last solve or observation, so a tick is never solved twice.
     * `carryTickState` copies it into a replacement network, so a rebuild in the middle of a tick
     * does not solve that tick again.
     */
    private long lastSolvedTick = Long.MIN_VALUE;
    /**
     * Handed to the solver on every local solve and advanced by one each time.
     */
    private int distributionCursor;
    /**
     * Result of the latest solve or observation. It is `EMPTY` until the first one and is reset to
     * `EMPTY` when every member has gone. `throughputFePerTick` reads its consumed figure while
     * unmanaged.
     */
    private FeGridSolver.Result lastResult = FeGridSolver.Result.EMPTY;

    /** How many ticks a coordinator's claim on this network lasts after it was last refreshed. */
    private static final int MANAGED_GRACE_TICKS = 5;

    /**
     * Last tick, inclusive, on which `isPduManaged` is true. A claim refreshed at tick 100 holds
     * through tick 105.
     */
    private long managedUntilTick = Long.MIN_VALUE;

    /** The coordinator's observation of this network, merged across every report within one tick. */
    @Nullable
    private FeManagerView managerView;

    /**
     * Tick of the first report merged into `managerView`. A report on any other tick replaces the
     * view rather than merging into it.
     */
    private long managerViewTick = Long.MIN_VALUE;

    /** Set while a coordinator holds this network; cleared on the first tick it no longer does. */
    private boolean wasPduManaged;

    /** Throughput reported by whatever solved the grid on this network's behalf, per tick. */
    private final FeTickTotal managedThroughput = new FeTickTotal();

    /** Power that crossed this network's boundary, per tick. */
    private final FeTickTotal seamFlow = new FeTickTotal();

    /**
     * Scratch map the solver fills with each node's flow during a local solve. It is cleared
     * before every solve, then copied into each member's last flow and into the flow graph.
     */
    private final Map<Long, Integer> flowByNode = new HashMap<>();
    /**
     * Replaced at the end of `build` by a graph over the walk parents and the attachment owners.
     * The empty graph only covers the time before that.
     */
    private FeFlowGraph flow = FeFlowGraph.of(Map.of(), Map.of());

    /** Seam-crossing net gain per node, accumulated over the current tick. */
    private final Map<Long, Integer> seamByNode = new HashMap<>();

    /** The previous tick's seam table. */
    private final Map<Long, Integer> seamByNodeLast = new HashMap<>();

    /**
     * The tick `seamByNode` is collecting for. `seamSeeds` and `noteSeamFlowAt` compare against it
     * to tell the current table from a finished one.
     */
    private long seamNodeTick = Long.MIN_VALUE;

    /** The conductor ceiling computed at assembly, in FE/t. */
    private final int conduitCeiling;

    /**
     * Built by `conduitThroatOf` over the walk tree. `conduitCeiling` caches its overall ceiling,
     * and `conduitCeilingFrom` asks it for the ceiling seen from one entry.
     */
    private final FeConduitThroat throat;

    /** Tick the shared budget is measured from, and what is left of it. */
    private long budgetTick = Long.MIN_VALUE;

    /**
     * FE still allowed this tick under `conduitCeiling`. It is meaningful only while `budgetTick`
     * equals the current tick: `budgetRemaining` refills it lazily on a new tick, and
     * `spendBudget` lowers it but never below zero.
     */
    private int budgetLeft;

    /** The supplies standing behind a throughput-capping instrument. */
    private final List<BlockPos> cappingSupplies;

    /**
     * True when some member can give power without being one of `cappingSupplies`. In that case
     * the instruments cannot bound the grid, so `supplyCeiling` reports no limit.
     */
    private final boolean hasUncappedSupply;
    /**
     * Per-tick allowance under `supplyCeiling`. Local solves and seam gives spend it; seam takes
     * credit it back.
     */
    private final FeSupplyBudget supplyBudget = new FeSupplyBudget();

    /** The per-path conductor budget built at assembly. */
    private FePathBudget pathBudget = FePathBudget.NONE;

    /** Scratch arrays for the path moves handed to the flow graph. */
    private long[] moveFrom = new long[0];

    /**
     * These three arrays are sized to the path budget's feed span count at build. When `moveFe` is
     * empty, the flow graph is recomputed without path moves.
     */
    private long[] moveTo = new long[0];
    private int[] moveFe = new int[0];

    /** Whether the path budget has anything to meter. */
    private boolean pathsBind;

    /** The level's clock, read by the path budget. */
    private LongSupplier clock = () -> 0L;

    /** Positions of the attachments this network reaches. */
    private final Set<Long> machinePositions;

    /** Every member's node position. */
    private final Set<Long> nodePositions;

    /** The devices the served members stand for (see {@link #servedDeviceOf}). */
    private final Set<Long> devicePositions;

    /**
     * `machinePositions` arrives as the packed keys of the attachments. `nodePositions` and
     * `devicePositions` are derived here from the member and served lists. Sizing each set at
     * twice its element count keeps it under the default load factor, so it never rehashes while
     * being filled.
     */
    private FeWireNetwork(List<FeGridMember> nodes, List<FeGridMember> served, Set<Long> machinePositions,
                          FeConduitThroat throat, List<BlockPos> cappingSupplies, boolean hasUncappedSupply) {
        this.nodes = nodes;
        this.served = served;
        this.machinePositions = machinePositions;
        this.throat = throat;
        this.cappingSupplies = cappingSupplies;
        this.hasUncappedSupply = hasUncappedSupply;
        // Read from the throat once; the budget code uses the cached value from then on.
        this.conduitCeiling = throat.ceiling();
        this.nodePositions = new HashSet<>(nodes.size() * 2);
        for (FeGridMember node : nodes) nodePositions.add(node.nodeKey());
        this.devicePositions = new HashSet<>(served.size() * 2);
        for (FeGridMember member : served) {
            BlockPos entrance = servedDeviceOf(member);
            // `servedDeviceOf` is null for members without storage, so those add no device
            // position.
            if (entrance != null) devicePositions.add(entrance.asLong());
        }
    }

    /** True when {@code pos} is an attachment or a member node of this network. */
    public boolean knowsPosition(BlockPos pos) {
        // `BlockPos.asLong` packs the coordinates into the same long key that the position sets
        // store.
        long key = pos.asLong();
        return machinePositions.contains(key) || nodePositions.contains(key);
    }

    /** True when {@code pos} is a served device, an attachment or a member node of this network. */
    public boolean reachesDevice(BlockPos pos) {
        long key = pos.asLong();
        // Also answers for served device positions, so a block powered only by a connector mounted
        // on it counts as reached even though it is neither an attachment nor a member.
        return devicePositions.contains(key) || machinePositions.contains(key) || nodePositions.contains(key);
    }

    /**
     * Each typed overload delegates to `build` with the entity's own level. `build` then
     * dispatches on the runtime type of the origin, so these overloads only restrict which types
     * may start a walk.
     */
    public static FeWireNetwork buildFrom(PowerConnectorBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(CableBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(IndoorCableBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(SwitchBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(InductionRangeBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(LampBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(FluidPumpBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(FeMotorBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(PortablePowerInterfaceBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(TrackFeederBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(ArcFurnaceBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(InductionSmelterBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(CoffeeMachineBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(PaSpeakerBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(AnnouncementComputerBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(WaterCoolerBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(AirFryerBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(BulkWasherBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(ToasterBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(VacuumCollectorBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(VacuumCleanerBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(VacuumSnifferBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(MobRepellerBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(SeismicScannerBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(SparkCrownBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(BreadSlicerBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(OvenBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(BiofuelBurnerBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(SolarPanelBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(SmartHomePanelBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(WeatherPanelBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(HomeSecurityPanelBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(SecuritySensorBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(SecurityRelayBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(BlastShutterBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(SecurityLockerBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(DiagnosticJunctionBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(PoweredDoorBE start) {
        return build(start.getLevel(), start);
    }

    public static FeWireNetwork buildFrom(GarageDoorBE start) {
        return build(start.getLevel(), start);
    }

    /**
     * The live FE network {@code entity} sits on: the one it already carries when that is not dirty,
     * otherwise a freshly assembled one. Null for anything that is not a grid member with a level, or
     * when the rebuilt network is empty.
     */
    @javax.annotation.Nullable
    public static FeWireNetwork liveNetworkOf(@javax.annotation.Nullable BlockEntity entity) {
        // Anything that is not a member, or has no level yet, yields null before any walk starts.
        if (!(entity instanceof FeGridMember) || entity.getLevel() == null) return null;
        FeWireNetwork network = ((FeGridMember) entity).network();
        // A clean cached network is returned as it is. A missing or dirty one causes a full
        // rebuild, and the rebuild hands the new network to every member it reaches.
        if (network != null && !network.isDirty()) return network;
        network = build(entity.getLevel(), entity);
        // A rebuild with no members is never handed out.
        return network != null && network.size() > 0 ? network : null;
    }

    private static FeWireNetwork build(Level level, Object origin) {
        // Captured before the walk so its per-tick state can be carried into the replacement once
        // the new conduit ceiling is known. It is null when the origin is not a member.
        FeWireNetwork previous = origin instanceof FeGridMember member ? member.network() : null;
        List<FeGridMember> nodes = new ArrayList<>();
        Walk walk = new Walk();

        // Attachments are keyed by machine position; the first node to attach a machine owns it.
        Map<BlockPos, FeAttachment> attachments = new HashMap<>();
        // Maps each attached machine to the position it was reached from; this becomes the
        // attachment's owner in the throat, path budget and flow graph.
        Map<BlockPos, BlockPos> attachedTo = new HashMap<>();
        // Records which cable fed each attachment, so `applySurfaceRunBudgets` can throttle it
        // through that cable's run.
        Map<BlockPos, CableBE> bridgeFrom = new HashMap<>();
        // Records which conduit fed each attachment, for `applyConduitRunBudgets`.
        Map<BlockPos, IndoorCableBE> conduitFrom = new HashMap<>();

        // Makes the origin its own parent in `parentOf`, which `Walk.isOrigin` and the root
        // detection in `treeArrays` rely on.
        walk.start(posOf(origin), origin);

        // Each polled object joins `nodes` at most once, because `enqueue` refuses positions
        // already seen, and then spreads according to the faces and links its type takes power
        // through. A polled object matching none of the branches below is dropped without joining.
        while (!walk.isEmpty()) {
            Object pulled = walk.poll();

            if (pulled instanceof PowerConnectorBE connector) {
                nodes.add(connector);
                // Wire links are followed first, then touching members. `enqueueTouchingCable`
                // leaves out other connectors, so two adjacent connectors join only through a
                // link.
                walkTerminalLinks(connector, level, walk);
                enqueueTouchingCable(level, connector.getBlockPos(), walk);
                connector.measureCableFeed();
            } else if (pulled instanceof SwitchBE switchBe) {
                // An open switch neither joins nor expands the network.
                if (!switchBe.isClosed()) continue;
                nodes.add(switchBe);
                // A closed switch reaches every touching member, including cables and connectors.
                spreadFromBlock(level, switchBe.getBlockPos(), walk, true);
            } else if (pulled instanceof CableBE cable) {
                nodes.add(cable);
                // Linked continuations come first. The `spreadFromBlock` call excludes cables, so
                // a cable that merely touches this one without a link does not join through
                // adjacency.
                spreadAlongRun(level, cable.getBlockPos(), walk);
                spreadFromBlock(level, cable.getBlockPos(), walk, false);
                // Touching conduits join from a cable, and touching cables join from a conduit,
                // without any link.
                spreadAcrossFamilies(level, cable.getBlockPos(), walk, true);
                spreadAlongBores(level, cable, walk);
                // Devices reached through bores, on the faces and wrapped by the cable.
                collectBoreAttachments(level, cable, cable.transferRate(), attachments, attachedTo, bridgeFrom, walk);
                // Face and wrapped devices are attached at the cable's transfer rate, and
                // `bridgeFrom` remembers this cable as their feeder.
                collectAttachments(level, cable, attachments, attachedTo, bridgeFrom, walk);
            } else if (pulled instanceof IndoorCableBE conduit) {
                nodes.add(conduit);
                spreadAlongConduit(level, conduit.getBlockPos(), walk);
                // Side-restricted machines are reached from any face of a conduit.
                spreadFromBlock(level, conduit.getBlockPos(), walk, false, true);
                spreadAcrossFamilies(level, conduit.getBlockPos(), walk, false);
                spreadAlongBores(level, conduit, walk);
                // Conduit attachments read storage through `IndoorCable.energyAt` rather than the
                // block capability, and they also attach the devices at bored ends.
                collectConduitAttachments(level, conduit, attachments, conduitFrom, attachedTo, walk);
            } else if (pulled instanceof InductionRangeBE range) {
                nodes.add(range);
                spreadFromBlock(level, range.getBlockPos(), walk, true);
                // The cube search groups ranges that touch only at an edge or a corner, which face
                // adjacency alone would miss.
                spreadToBank(level, range.getBlockPos(), walk);
            } else if (pulled instanceof LampBE lamp) {
                nodes.add(lamp);
                spreadFromBlock(level, lamp.getBlockPos(), walk, true);
            } else if (pulled instanceof FluidPumpBE pump) {
                nodes.add(pump);
                spreadFromBlock(level, pump.getBlockPos(), walk, true);
                // A pump or motor is reached from any touching member and also follows its own
                // wire links.
                walkTerminalLinks(pump, level, walk);
            } else if (pulled instanceof FeMotorBE motor) {
                nodes.add(motor);
                spreadFromBlock(level, motor.getBlockPos(), walk, true);
                walkTerminalLinks(motor, level, walk);
            } else if (pulled instanceof PortablePowerInterfaceBE portable) {
                nodes.add(portable);
                spreadFromBlock(level, portable.getBlockPos(), walk, true);
            } else if (pulled instanceof TrackFeederBE feeder) {
                // Only the back face takes power.
                nodes.add(feeder);
                // `spreadFromFace` reaches only wiring and simple members, so side-restricted
                // machines never chain into one another through their back faces.
                spreadFromFace(level, feeder.getBlockPos(), feeder.backFace(), walk);
            } else if (pulled instanceof ArcFurnaceBE furnace) {
                nodes.add(furnace);
                spreadFromFace(level, furnace.getBlockPos(), furnace.backFace(), walk);
            } else if (pulled instanceof InductionSmelterBE smelter) {
                nodes.add(smelter);
                spreadFromFace(level, smelter.getBlockPos(), smelter.backFace(), walk);
                // Smelters sharing a face join one another regardless of their back faces.
                spreadToSmelterBank(level, smelter.getBlockPos(), walk);
            } else if (pulled instanceof CoffeeMachineBE coffee) {
                nodes.add(coffee);
                spreadFromFace(level, coffee.getBlockPos(), coffee.backFace(), walk);
                walkTerminalLinks(coffee, level, walk);
            } else if (pulled instanceof WaterCoolerBE cooler) {
                nodes.add(cooler);
                spreadFromFace(level, cooler.getBlockPos(), cooler.backFace(), walk);
                walkTerminalLinks(cooler, level, walk);
            } else if (pulled instanceof AirFryerBE airFryer) {
                nodes.add(airFryer);
                spreadFromFace(level, airFryer.getBlockPos(), airFryer.backFace(), walk);
                walkTerminalLinks(airFryer, level, walk);
            } else if (pulled instanceof BulkWasherBE washer) {
                nodes.add(washer);
                spreadFromFace(level, washer.getBlockPos(), washer.backFace(), walk);
                walkTerminalLinks(washer, level, walk);
            } else if (pulled instanceof ToasterBE toaster) {
                nodes.add(toaster);
                // Every horizontal face takes power.
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    // A toaster reaches wiring on all four horizontal faces but not above or
                    // below.
                    spreadFromFace(level, toaster.getBlockPos(), side, walk);
                }
                walkTerminalLinks(toaster, level, walk);
            } else if (pulled instanceof VacuumCollectorBE collector) {
                nodes.add(collector);
                // Every horizontal face except the front takes power.
                for (Direction side : Direction.Plane.HORIZONTAL)
                    if (side != collector.facing())
                        spreadFromFace(level, collector.getBlockPos(), side, walk);
            } else if (pulled instanceof VacuumCleanerBE cleaner) {
                nodes.add(cleaner);
                for (Direction side : Direction.Plane.HORIZONTAL)
                    if (side != cleaner.facing()) spreadFromFace(level, cleaner.getBlockPos(), side, walk);
            } else if (pulled instanceof VacuumSnifferBE sniffer) {
                nodes.add(sniffer);
                // Every face except the front takes power.
                for (Direction side : Direction.values()) if (side != sniffer.facing())
                    spreadFromFace(level, sniffer.getBlockPos(), side, walk);
            } else if (pulled instanceof MobRepellerBE repeller) {
                nodes.add(repeller);
                // The repeller decides its own intake faces.
                for (Direction side : Direction.values()) if (repeller.takesPowerOn(side))
                    spreadFromFace(level, repeller.getBlockPos(), side, walk);
            } else if (pulled instanceof SeismicScannerBE scanner) {
                nodes.add(scanner);
                for (Direction side : Direction.values()) if (scanner.takesPowerOn(side))
                    spreadFromFace(level, scanner.getBlockPos(), side, walk);
            } else if (pulled instanceof SparkCrownBE crown) {
                nodes.add(crown);
                // A crown only expands when the walk starts from it.
                if (walk.isOrigin(crown.getBlockPos())) {
                    BlockPos home = crown.homeLink();
                    // Linked: walk only the home link.
                    if (home != null) walkTerminalLinks(crown, level, walk, home);
                    // Unlinked: take power from the back face.
                    else spreadFromFace(level, crown.getBlockPos(), crown.backFace(), walk);
                }
            } else if (pulled instanceof BreadSlicerBE slicer) {
                nodes.add(slicer);
                for (Direction side : Direction.Plane.HORIZONTAL)
                    spreadFromFace(level, slicer.getBlockPos(), side, walk);
                walkTerminalLinks(slicer, level, walk);
            } else if (pulled instanceof OvenBE oven) {
                nodes.add(oven);
                // Every horizontal face except the front takes power.
                Direction front = oven.frontFace();
                for (Direction side : Direction.Plane.HORIZONTAL)
                    if (side != front) spreadFromFace(level, oven.getBlockPos(), side, walk);
                walkTerminalLinks(oven, level, walk);
            } else if (pulled instanceof BiofuelBurnerBE burner) {
                nodes.add(burner);
                Direction front = burner.frontFace();
                for (Direction side : Direction.Plane.HORIZONTAL)
                    if (side != front) spreadFromFace(level, burner.getBlockPos(), side, walk);
                walkTerminalLinks(burner, level, walk);
            } else if (pulled instanceof SolarPanelBE solar) {
                nodes.add(solar);
                for (Direction side : Direction.values())
                    if (side != Direction.UP) spreadFromFace(level, solar.getBlockPos(), side, walk);
                // Horizontally adjacent panels join each other directly, so a flat row of panels
                // forms one group.
                spreadAcrossPanels(level, solar.getBlockPos(), walk);
            } else if (pulled instanceof SmartHomePanelBE smartPanel) {
                nodes.add(smartPanel);
                // Each panel, sensor, relay and locker also follows its bores into cables,
                // conduits, other panels and doors.
                spreadFromBlock(level, smartPanel.getBlockPos(), walk, true);
                spreadAlongBores(level, smartPanel, walk);
            } else if (pulled instanceof WeatherPanelBE weather) {
                nodes.add(weather);
                spreadFromBlock(level, weather.getBlockPos(), walk, true);
                spreadAlongBores(level, weather, walk);
            } else if (pulled instanceof HomeSecurityPanelBE securityPanel) {
                nodes.add(securityPanel);
                spreadFromBlock(level, securityPanel.getBlockPos(), walk, true);
                spreadAlongBores(level, securityPanel, walk);
            } else if (pulled instanceof SecuritySensorBE sensor) {
                nodes.add(sensor);
                spreadFromBlock(level, sensor.getBlockPos(), walk, true);
                spreadAlongBores(level, sensor, walk);
            } else if (pulled instanceof SecurityRelayBE relay) {
                nodes.add(relay);
                spreadFromBlock(level, relay.getBlockPos(), walk, true);
                spreadAlongBores(level, relay, walk);
            } else if (pulled instanceof SecurityLockerBE locker) {
                nodes.add(locker);
                spreadFromBlock(level, locker.getBlockPos(), walk, true);
                spreadAlongBores(level, locker, walk);
            } else if (pulled instanceof PaSpeakerBE speaker) {
                nodes.add(speaker);
                spreadFromBlock(level, speaker.getBlockPos(), walk, true);
                walkTerminalLinks(speaker, level, walk);
            } else if (pulled instanceof AnnouncementComputerBE announcer) {
                nodes.add(announcer);
                spreadFromFace(level, announcer.getBlockPos(), announcer.backFace(), walk);
                walkTerminalLinks(announcer, level, walk);
            } else if (pulled instanceof PoweredDoorBE door) {
                nodes.add(door);
                BlockPos pos = door.getBlockPos();
                // Both halves of the door take power.
                spreadFromBlock(level, pos, walk, true);
                // The upper half has no block entity of its own, so its neighbours are spread from
                // explicitly, and cables wrapping either half are found diagonally.
                spreadFromBlock(level, pos.above(), walk, true);
                spreadFromWrappingRun(level, pos, walk);
                spreadFromWrappingRun(level, pos.above(), walk);
                spreadAlongBores(level, door, walk);
            } else if (pulled instanceof BlastShutterBE shutter) {
                nodes.add(shutter);
                // Every block of the column takes power.
                for (BlockPos pos : shutter.columnPositions()) {
                    spreadFromBlock(level, pos, walk, true);
                    spreadFromWrappingRun(level, pos, walk);
                }
                spreadAlongBores(level, shutter, walk);
            } else if (pulled instanceof GarageDoorBE garage) {
                nodes.add(garage);
                // Every block of the frame takes power.
                for (BlockPos pos : garage.frame()) {
                    spreadFromBlock(level, pos, walk, true);
                    spreadFromWrappingRun(level, pos, walk);
                }
                // Bores start from the garage's bore position; the frame blocks themselves are
                // spread from above.
                spreadAlongBores(level, garage, walk);
            } else if (pulled instanceof ForeignTerminalNode foreign) {
                // A foreign terminal node joins as a member only; it has no outgoing spread.
                nodes.add(foreign);
            } else if (pulled instanceof MainBreakerBE mcb) {
                // The stud the breaker was entered through.
                BlockPos entry = walk.parentOf.get(mcb.getBlockPos().asLong()) != null
                        ? BlockPos.of(walk.parentOf.get(mcb.getBlockPos().asLong())) : null;
                // `studOf` is negative when the entering position is not one of the breaker's
                // studs, and a missing parent becomes -1. Either way the breaker neither passes
                // power through nor attaches.
                int panel = entry == null ? -1 : mcb.studOf(entry);
                // Passthrough: continue out of the opposite stud, at most once per walk.
                if (panel >= 0 && mcb.isPassthrough() && walk.crossPassthrough()) {
                    for (MainBreakerBE.StudLink link : mcb.studLinks(MainBreakerStuds.otherStud(panel))) {
                        // Unloaded far ends are skipped for this walk only; unlike
                        // `walkTerminalLinks`, nothing is removed.
                        if (!level.isLoaded(link.to())) continue;
                        var far = level.getBlockEntity(link.to());
                        if (far instanceof FeWireTerminal parallel && parallel.feedsInParallel()) {
                            // The breaker is passed as both `from` and `viaLink`. The far terminal
                            // joins the walk only when its home link is the breaker; otherwise the
                            // arrival is recorded as an unlimited parallel feed.
                            reachParallel(parallel, far, link.to(), mcb.getBlockPos(),
                                    mcb.getBlockPos(), true, Integer.MAX_VALUE, walk);
                        } else if (far instanceof FeWireTerminal) {
                            walk.enqueue(mcb.getBlockPos(), link.to(), far);
                        }
                    }
                // Otherwise the breaker is attached through the stud it was entered by.
                } else if (panel >= 0 && !attachments.containsKey(mcb.getBlockPos())) {
                    // The rate is floored at 1, so a stud reporting zero or less still attaches at
                    // 1 FE/t.
                    attachments.put(mcb.getBlockPos(),
                            new FeAttachment(mcb.getBlockPos(), mcb.portFor(panel),
                                    Math.max(1, mcb.studRate(panel))));
                    attachedTo.put(mcb.getBlockPos(), BlockPos.of(walk.parentOf.get(mcb.getBlockPos().asLong())));
                }
            } else if (pulled instanceof StormCoilBE coil) {
                BlockPos pos = coil.getBlockPos();
                BlockPos entry = walk.parentOf.get(pos.asLong()) != null
                        ? BlockPos.of(walk.parentOf.get(pos.asLong())) : null;
                int panel = entry == null ? -1 : coil.studOf(entry);
                if (panel >= 0 && !attachments.containsKey(pos)) {
                    // Like a breaker's attachment, but it also carries the coil's rate node for
                    // that panel. A coil is never passed through.
                    attachments.put(pos, new FeAttachment(pos, coil.portFor(panel),
                            Math.max(1, coil.studRate(panel)), coil.rateNode(panel)));
                    attachedTo.put(pos, BlockPos.of(walk.parentOf.get(pos.asLong())));
                }
            } else if (pulled instanceof UniversalPowerCouplerBE coupler) {
                // The coupler is attached at the rate of the wire it was reached through.
                BlockPos pos = coupler.getBlockPos();
                if (!attachments.containsKey(pos)) {
                    // The coupler is attached at the base rate times the tier of the link that
                    // reached it.
                    attachments.put(pos, new FeAttachment(pos, coupler.gridHandle(),
                            wireRateInto(level, walk, pos)));
                    Long parent = walk.parentOf.get(pos.asLong());
                    // An owner is recorded only when the walk knows the coupler's parent.
                    if (parent != null) attachedTo.put(pos, BlockPos.of(parent));
                }
            } else if (pulled instanceof DiagnosticJunctionBE probe) {
                // Only a live cable splice joins the network.
                if (!(probe.isCableSplice() && !probe.isCutOff())) continue;
                nodes.add(probe);
                spreadFromBlock(level, probe.getBlockPos(), walk, true);
            }
        }

        // Runs before the pruning below because it can add station attachments for parallel sinks
        // the walk itself never reached.
        List<ParallelSink> parallelSinks = resolveParallel(walk, attachments, attachedTo);

        // Drop attachments on the block a connector is mounted on (unless it is a breaker or a
        // storm coil) and on foreign terminal nodes.
        for (FeGridMember member : nodes) {
            if (member instanceof PowerConnectorBE terminal) {
                BlockPos own = terminal.getBlockPos().relative(terminal.mountedOn());
                // A connector serves the block it is mounted on directly (see `servedDeviceOf`),
                // so any attachment there is dropped. Breakers and storm coils keep theirs because
                // those carry a stud-specific port and rate.
                if (!(level.getBlockEntity(own) instanceof MainBreakerBE)
                        && !(level.getBlockEntity(own) instanceof StormCoilBE))
                    attachments.remove(own);
            } else if (member instanceof ForeignTerminalNode foreign) {
                // A foreign terminal already stands as a member at this position.
                attachments.remove(foreign.pos());
            }
        }
        // The owner and feeder maps are trimmed to the surviving attachments, so the budget passes
        // below neither throttle nor graph anything that was dropped.
        attachedTo.keySet().retainAll(attachments.keySet());
        bridgeFrom.keySet().retainAll(attachments.keySet());

        // Run budgets wrap attachment storage first; `applyPathBudget` then wraps the result
        // again, so both throttles apply in sequence.
        applySurfaceRunBudgets(level, nodes, attachments, bridgeFrom);
        applyConduitRunBudgets(level, nodes, attachments, conduitFrom);

        // Built while `nodes` still holds only walked members, so `memberByKey` has no attachment
        // entries, and attachments rate as unlimited in `conductorRate` and `bodyRate`.
        TreeArrays tree = treeArrays(nodes, attachments, walk.parentOf, walk.passRate, parallelSinks);
        FePathBudget flows = pathBudgetOf(nodes, attachments, attachedTo, tree);
        applyPathBudget(level, flows, attachments, attachedTo, tree.leaves());

        // Attachments join the members only after every budget wrapper is in place, so members and
        // served lists hold the throttled versions.
        nodes.addAll(attachments.values());

        Set<Long> nodeKeys = new HashSet<>(attachments.size() * 2);
        for (BlockPos pos : attachments.keySet()) nodeKeys.add(pos.asLong());
        // Runs after the attachments have been appended, so `hasSupplyOtherThan` below sees them
        // among the members.
        List<BlockPos> caps = cappingSuppliesOf(level, attachments);
        // The served list collapses members that claim the same device: a connector (rank 2) beats
        // any other block entity (rank 1), which beats an attachment (rank -1).
        FeWireNetwork network = new FeWireNetwork(nodes,
                FeGridDedupe.collapse(nodes, FeWireNetwork::servedDeviceOf,
                        FeWireNetwork::claimRank),
                nodeKeys, conduitThroatOf(nodes, attachments, attachedTo, tree), caps,
                hasSupplyOtherThan(nodes, caps));
        network.pathBudget = flows;
        // Scratch arrays sized once to the path budget's feed span count, then refilled in place
        // on every recompute.
        network.moveFrom = new long[flows.feedSpanCount()];
        network.moveTo = new long[flows.feedSpanCount()];
        network.moveFe = new int[flows.feedSpanCount()];
        // An empty path budget leaves `conductorAllowance` unlimited and skips booking deliveries.
        network.pathsBind = !flows.isEmpty();
        // The path budget reads this clock to tell which tick it is metering.
        if (level != null) network.clock = level::getGameTime;
        // Runs after construction because the carried conductor budget is clamped to this
        // network's ceiling.
        network.carryTickState(previous);
        // Flow is traced over walk parents plus attachment owners, with both sides converted to
        // packed keys.
        network.flow = FeFlowGraph.of(walk.parentOf, keyed(attachedTo));
        // Every member, attachments included, is pointed at the new network; this is how
        // `liveNetworkOf` finds it from any member.
        for (FeGridMember node : nodes) node.adoptNetwork(network);
        return network;
    }

    /**
     * Gives each connected run of same-tier cables one budget at its lowest conductor rate, and
     * throttles the attachments those cables feed through it.
     */
    private static void applySurfaceRunBudgets(Level level, List<FeGridMember> nodes,
                                               Map<BlockPos, FeAttachment> attachments, Map<BlockPos, CableBE> bridgeFrom) {
        if (level == null) return;
        // Without cables, neither runs nor cable-fed attachments exist.
        if (nodes.stream().noneMatch(CableBE.class::isInstance)) return;

        Map<BlockPos, CableBE> cables = new HashMap<>();
        for (FeGridMember member : nodes) if (member instanceof CableBE cable) cables.put(cable.getBlockPos(), cable);

        CableLinks.View links = CableBlock.linkViewOf(level);
        Map<BlockPos, IndoorCableRunBudget> budgetOf = new HashMap<>(cables.size() * 2);
        Set<BlockPos> assigned = new HashSet<>();
        // Flood fill over cable links. `assigned` marks a cable as soon as it is claimed, so each
        // cable lands in exactly one run.
        for (BlockPos start : cables.keySet()) {
            if (!assigned.add(start)) continue;
            List<CableBE> run = new ArrayList<>();
            Deque<BlockPos> queue = new ArrayDeque<>();
            queue.add(start);
            int lowest = Integer.MAX_VALUE;
            while (!queue.isEmpty()) {
                BlockPos pos = queue.poll();
                CableBE cable = cables.get(pos);
                if (cable == null) continue;
                run.add(cable);
                // The run's budget is its slowest cable, with negative rates counted as zero. For
                // example, a run of cables rated 200, 200 and 80 shares one budget of 80.
                lowest = Math.min(lowest, Math.max(0, cable.transferRate()));
                for (BlockPos next : CableLinks.continuations(links, pos)) {
                    CableBE neighbour = cables.get(next);
                    // A change of tier ends the run here. The neighbour starts its own run when
                    // the outer loop reaches it, because it was never marked as assigned.
                    if (neighbour == null || neighbour.tier() != cable.tier()) continue;
                    if (assigned.add(next)) queue.add(next);
                }
            }

            IndoorCableRunBudget budget = new IndoorCableRunBudget(lowest == Integer.MAX_VALUE ? 0 : lowest);
            for (CableBE cable : run) {
                // Each cable also learns how many cables share its run.
                cable.adoptRunBudget(budget, run.size());
                budgetOf.put(cable.getBlockPos(), budget);
            }
        }

        // Each cable-fed attachment is throttled through the budget of the run that feeds it, and
        // its rate is capped at that budget. An attachment at rate 200 on an 80 budget ends up at
        // 80.
        for (Map.Entry<BlockPos, CableBE> bridge : bridgeFrom.entrySet()) {
            FeAttachment attachment = attachments.get(bridge.getKey());
            IndoorCableRunBudget budget = budgetOf.get(bridge.getValue().getBlockPos());
            if (attachment == null || budget == null || attachment.storage() == null) continue;
            attachments.put(bridge.getKey(), attachment.over(
                    IndoorCableRunBudget.Throttled.of(attachment.storage(), budget, level),
                    Math.min(attachment.rate(), budget.ratePerTick())));
        }
    }

    /**
     * Gives each connected conduit run one shared budget and throttles the attachments the run feeds
     * through it.
     */
    private static void applyConduitRunBudgets(Level level, List<FeGridMember> nodes,
                                               Map<BlockPos, FeAttachment> attachments, Map<BlockPos, IndoorCableBE> conduitFrom) {
        // Returns only when there are neither conduit-fed attachments nor conduits; `&&` binds
        // tighter than `||`.
        if (level == null || conduitFrom.isEmpty()
                && nodes.stream().noneMatch(IndoorCableBE.class::isInstance)) return;

        Map<BlockPos, IndoorCableBE> conduits = new HashMap<>();
        for (FeGridMember member : nodes)
            if (member instanceof IndoorCableBE conduit) conduits.put(conduit.getBlockPos(), conduit);

        // Every conduit run gets the same rate, derived from the base transfer rate, unlike cable
        // runs, which take their slowest member.
        int runRate = IndoorCable.rate(PowerConnectorBE.baseTransferRate());
        IndoorCableLinks.View links = IndoorCableBlock.linkViewOf(level);
        Map<BlockPos, IndoorCableRunBudget> budgetOf = new HashMap<>(conduits.size() * 2);
        for (BlockPos start : conduits.keySet()) {
            // `budgetOf` doubles as the visited set. `putIfAbsent` returns null only on a
            // position's first claim, so each conduit is queued once.
            if (budgetOf.containsKey(start)) continue;
            IndoorCableRunBudget budget = new IndoorCableRunBudget(runRate);
            Deque<BlockPos> queue = new ArrayDeque<>();
            queue.add(start);
            budgetOf.put(start, budget);
            while (!queue.isEmpty()) {
                BlockPos pos = queue.poll();
                IndoorCableBE conduit = conduits.get(pos);
                // Only conduits are ever queued, so the lookup always finds one.
                conduit.adoptRunBudget(budget);
                for (BlockPos next : IndoorCableLinks.continuations(links, pos)) {
                    if (!conduits.containsKey(next)) continue;
                    if (budgetOf.putIfAbsent(next, budget) == null) queue.add(next);
                }
            }
        }

        for (Map.Entry<BlockPos, IndoorCableBE> bridge : conduitFrom.entrySet()) {
            FeAttachment attachment = attachments.get(bridge.getKey());
            IndoorCableRunBudget budget = budgetOf.get(bridge.getValue().getBlockPos());
            if (attachment == null || budget == null || attachment.storage() == null) continue;
            // A conduit-fed attachment keeps its own rate; only its storage is wrapped in the run
            // throttle.
            attachments.put(bridge.getKey(), attachment.over(
                    IndoorCableRunBudget.Throttled.of(attachment.storage(), budget, level),
                    attachment.rate()));
        }
    }

    /**
     * The device position a member with storage serves, or null: an {@link FeAttachment} names its
     * machine, a {@link PowerConnectorBE} serves the block it is mounted on, and any other block
     * entity serves itself.
     */
    @Nullable
    private static BlockPos servedDeviceOf(FeGridMember member) {
        // Members without storage serve nothing and do not take part in claiming a device.
        if (member.attachedStorage() == null) return null;
        // The attachment check comes before the block entity check, so an attachment names its
        // machine rather than its own position.
        if (member instanceof FeAttachment attachment) return attachment.machine();
        if (member instanceof PowerConnectorBE terminal) return terminal.getBlockPos().relative(terminal.mountedOn());
        if (member instanceof BlockEntity self) return self.getBlockPos();
        return null;
    }

    /** Claim precedence when two members serve one device: connectors first, attachments last. */
    private static int claimRank(FeGridMember member) {
        if (member instanceof PowerConnectorBE)
            return 2;
        // Attachments lose every tie, so a device that is also a walked member is served through
        // that member.
        if (member instanceof FeAttachment) return -1;
        return 1;
    }

    /** Attaches the energy devices on a cable's six faces and the devices it wraps. */
    private static void collectAttachments(Level level, CableBE cable,
                                           Map<BlockPos, FeAttachment> machines, Map<BlockPos, BlockPos> attachedTo,
                                           Map<BlockPos, CableBE> machineCables, Walk walk) {
        // Each face device is attached from the side that faces the cable, so the capability
        // lookup uses that side.
        if (level == null) return;
        Direction[] touching = Direction.values();
        for (Direction face : touching) {
            BlockPos neighbour = cable.getBlockPos().relative(face);
            if (attach(level, cable.getBlockPos(), neighbour, face.getOpposite(),
                    cable.transferRate(), machines, attachedTo, walk))
                machineCables.put(neighbour.immutable(), cable);
        }
        // Devices the cable wraps are attached from the side the cable recorded for them.
        for (CableBE.WrappedDevice wrapped : cable.wrappedDevices())
            if (attach(level, cable.getBlockPos(), wrapped.pos(), wrapped.fromSide(),
                    cable.transferRate(), machines, attachedTo, walk))
                machineCables.put(wrapped.pos().immutable(), cable);
    }

    private static boolean attach(Level level, BlockPos touching, BlockPos pos, Direction from, int thickness,
                                  Map<BlockPos, FeAttachment> machines, Map<BlockPos, BlockPos> attachedTo, Walk walk) {
        // Cable and bore paths use the block capability; only conduit paths pass `true`.
        return attach(level, touching, pos, from, thickness, machines, attachedTo, walk, false);
    }

    /**
     * Attaches the energy storage at {@code pos}, reached from {@code touching}. Grid members are not
     * attached (doors, shutters and garage doors are walked instead), and neither are send-only bridges.
     */
    private static boolean attach(Level level, BlockPos touching, BlockPos pos, Direction from, int thickness,
                                  Map<BlockPos, FeAttachment> machines, Map<BlockPos, BlockPos> attachedTo, Walk walk, boolean viaConduit) {
        // The first node to reach a machine owns it, at its own rate. Later nodes touching the
        // same machine skip it.
        if (!level.isLoaded(pos) || machines.containsKey(pos)) return false;

        BlockEntity touched = level.getBlockEntity(pos);
        if (touched instanceof FeGridMember) {
            // Doors, shutters and garage doors found next to a cable or conduit are walked as
            // members instead of being attached. Other members are simply skipped here, because
            // the walk reaches them through its own spreads.
            if (walk != null && (touched instanceof PoweredDoorBE
                    || touched instanceof BlastShutterBE
                    || touched instanceof GarageDoorBE))
                walk.enqueue(touching, touched.getBlockPos(), touched);
            return false;
        }

        // A block without a block entity that belongs to a hosted member, such as an upper door
        // half, is walked to its host rather than queried for storage.
        if (touched == null && walkHostedNode(level, touching, pos, walk)) return false;

        IEnergyStorage storage = viaConduit
                ? IndoorCable.energyAt(level, pos, from)
                : level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, from);
        if (storage == null) return false;
        // A send-only bridge is never attached, even when it exposes storage.
        if (NewAgeFeed.isSendOnlyBridge(level, pos)) return false;
        machines.put(pos.immutable(), new FeAttachment(
                pos.immutable(),
                ForeignTerminalNode.asMouth(level, pos, storage),
                thickness));
        attachedTo.put(pos.immutable(), touching.immutable());
        return true;
    }

    /**
     * The rate of the wire {@code pos} was reached through: the base transfer rate, times the link
     * tier's multiplier when its walk parent is a wire terminal.
     */
    private static int wireRateInto(Level level, Walk walk, BlockPos pos) {
        // For example, with a base rate of 64 and a link tier multiplier of 4, the coupler
        // attaches at 256. Without a loaded wire terminal as its parent, it gets the base rate.
        int base = PowerConnectorBE.baseTransferRate();
        Long parent = walk.parentOf.get(pos.asLong());
        if (parent == null || level == null) return base;
        BlockPos fromPos = BlockPos.of(parent);
        if (!level.isLoaded(fromPos)
                || !(level.getBlockEntity(fromPos) instanceof FeWireTerminal from)) return base;
        // `tierOf` is asked about the coupler's position, that is, the link from the parent
        // terminal to the coupler.
        return base * from.tierOf(pos).multiplier();
    }

    /** Enqueues the member hosting {@code pos}, if there is one; true when there is. */
    private static boolean walkHostedNode(Level level, BlockPos from, BlockPos pos,
                                          @javax.annotation.Nullable Walk walk) {
        BlockEntity touched = hostedNodeAt(level, pos);
        if (touched == null) return false;
        // Returns true even when there is no walk, so `attach` still skips the hosted block.
        if (walk != null) walk.enqueue(from, touched.getBlockPos(), touched);
        return true;
    }

    /**
     * The member that answers for a block without a block entity of its own: a garage door frame, the
     * upper half of a powered door, or a blast shutter unit.
     */
    @javax.annotation.Nullable
    private static BlockEntity hostedNodeAt(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The garage frame lookup comes first, so a frame block resolves to its garage before the
        // door and shutter checks.
        GarageDoorBE frameHost = GarageDoorHeaderBlock.frameHostAt(level, pos, state);
        if (frameHost != null) return frameHost;
        if (state.getBlock() instanceof PoweredDoorBlock
                && state.getValue(PoweredDoorBlock.HALF) == DoubleBlockHalf.UPPER) {
            BlockPos lower = pos.below();
            // An upper half whose lower half is unloaded answers nothing, rather than loading it.
            if (!level.isLoaded(lower)) return null;
            BlockEntity below = level.getBlockEntity(lower);
            return below instanceof PoweredDoorBE ? below : null;
        }
        if (state.getBlock() instanceof BlastShutterBlock)
            return BlastShutterBlock.unitAt(level, pos, state);
        return null;
    }

    /** Enqueues the cables, panels, doors and shutters a host's bores reach. */
    private static void spreadAlongBores(Level level, BoreLinks.Host host, Walk walk) {
        if (level == null) return;
        // Iterates over a copy of the bore list.
        for (BlockPos crossed : new ArrayList<>(host.bores())) {
            if (!level.isLoaded(crossed) || walk.known(crossed)) continue;
            var member = level.getBlockEntity(crossed);
            if (member instanceof CableBE || member instanceof IndoorCableBE
                    || member instanceof SmartHomePanelBE
                    || member instanceof WeatherPanelBE
                    || member instanceof HomeSecurityPanelBE
                    || member instanceof SecurityLockerBE
                    || member instanceof SecuritySensorBE
                    || member instanceof SecurityRelayBE
                    || member instanceof BlastShutterBE
                    || member instanceof GarageDoorBE
                    || member instanceof PoweredDoorBE) {
                // Bore links take the host's bore position as their walk parent, which can differ
                // from the host block.
                walk.enqueue(host.borePosition(), crossed, member);
            } else if (member == null) {
                // A bore that ends in a block without a block entity can still reach that block's
                // host member.
                BlockEntity sibling = hostedNodeAt(level, crossed);
                if (sibling != null) walk.enqueue(host.borePosition(),
                        sibling.getBlockPos(), sibling);
            }
        }
    }

    /** Enqueues the cables diagonal to {@code pos} that wrap it as a device. */
    private static void spreadFromWrappingRun(Level level, BlockPos pos, Walk walk) {
        if (level == null) return;
        Set<BlockPos> candidates = new HashSet<>(12);
        // Pairing each face with each perpendicular direction gives 24 pairs but only 12
        // positions, because the pair (east, up) and the pair (up, east) land on the same block;
        // the set keeps one of each.
        for (Direction face : Direction.values())
            for (Direction perp : Direction.values())
                if (perp.getAxis() != face.getAxis())
                    candidates.add(pos.relative(face).relative(perp));
        for (BlockPos candidate : candidates) {
            if (!level.isLoaded(candidate) || walk.known(candidate)) continue;
            if (!(level.getBlockEntity(candidate) instanceof CableBE wire)) continue;
            for (CableBE.WrappedDevice device : wire.wrappedDevices())
                if (device.pos().equals(pos)) {
                    walk.enqueue(pos, candidate, wire);
                    break;
                }
        }
    }

    private static void spreadFromBlock(Level level, BlockPos pos, Walk walk, boolean includeCables) {
        // Plain spreads always include connectors and never ignore side restrictions.
        spreadFromBlock(level, pos, walk, includeCables, false, true);
    }

    private static void spreadFromBlock(Level level, BlockPos pos, Walk walk, boolean includeCables, boolean anyFace) {
        spreadFromBlock(level, pos, walk, includeCables, anyFace, true);
    }

    /**
     * Enqueues the members touching {@code pos}. Side-restricted machines are only reached through a
     * face that takes power unless {@code anyFace} is set; cables only when {@code includeCables} is
     * set, and connectors only when {@code includeConnectors} is set.
     */
    private static void spreadFromBlock(Level level, BlockPos pos,
                                        Walk walk, boolean includeCables, boolean anyFace, boolean includeConnectors) {
        if (level == null) return;
        for (Direction dir : Direction.values()) {
            BlockPos neighbour = pos.relative(dir);
            // A parallel-fed terminal may be met again from another side.
            if (!level.isLoaded(neighbour) || (walk.known(neighbour)
                    && !walk.isParallel(neighbour))) continue;

            BlockEntity member = level.getBlockEntity(neighbour);
            if (member instanceof ArcFurnaceBE furnace) {
                // `dir.getOpposite()` is the machine's face toward `pos`. If `pos` is west of a
                // furnace, `dir` is east and the furnace must have its back to the west.
                if (anyFace || dir.getOpposite() == furnace.backFace())
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof InductionSmelterBE smelter) {
                if (anyFace || dir.getOpposite() == smelter.backFace())
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof CoffeeMachineBE coffee) {
                if (anyFace || dir.getOpposite() == coffee.backFace())
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof AirFryerBE airFryer) {
                if (anyFace || dir.getOpposite() == airFryer.backFace())
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof BulkWasherBE washer) {
                if (anyFace || dir.getOpposite() == washer.backFace())
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof OvenBE oven) {
                // Every horizontal face but the front.
                if (anyFace || dir.getAxis().isHorizontal() && dir.getOpposite() != oven.frontFace())
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof BiofuelBurnerBE burner) {
                if (anyFace || dir.getAxis().isHorizontal() && dir.getOpposite() != burner.frontFace())
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof SolarPanelBE) {
                // `dir` is `DOWN` when `pos` sits on the panel's top, so panels are never reached
                // through their top face.
                if (anyFace || dir != Direction.DOWN) walk.enqueue(pos, neighbour, member);
            } else if (member instanceof VacuumCollectorBE collector) {
                if (anyFace || dir.getAxis().isHorizontal() && dir.getOpposite() != collector.facing())
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof VacuumCleanerBE cleaner) {
                if (anyFace || dir.getAxis().isHorizontal() && dir.getOpposite() != cleaner.facing())
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof VacuumSnifferBE sniffer) {
                if (anyFace || dir.getOpposite() != sniffer.facing())
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof MobRepellerBE repeller) {
                if (anyFace || repeller.takesPowerOn(dir.getOpposite()))
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof SeismicScannerBE scanner) {
                if (anyFace || scanner.takesPowerOn(dir.getOpposite()))
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof SparkCrownBE crown) {
                boolean intakeFace = crown.takesPowerOn(dir.getOpposite());
                if (anyFace || intakeFace) {
                    // `viaLink` is null here. An unlinked crown (no home link) reached on its
                    // intake face joins the walk, while a linked crown is only recorded as a
                    // parallel feed. With `anyFace` set, a non-intake arrival is also only a feed.
                    reachParallel(crown, member, neighbour, pos, null, intakeFace,
                            Integer.MAX_VALUE, walk);
                }
            } else if (member instanceof ToasterBE || member instanceof BreadSlicerBE) {
                if (anyFace || dir.getAxis().isHorizontal()) walk.enqueue(pos, neighbour, member);
            } else if (member instanceof PaSpeakerBE || member instanceof SmartHomePanelBE
                       || member instanceof WeatherPanelBE || member instanceof HomeSecurityPanelBE
                       || member instanceof SecurityLockerBE || member instanceof SecuritySensorBE
                       || member instanceof SecurityRelayBE) {
                // These take power on every face.
                walk.enqueue(pos, neighbour, member);
            } else if (member instanceof AnnouncementComputerBE announcerBE) {
                if (anyFace || dir.getOpposite() == announcerBE.backFace())
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof WaterCoolerBE cooler) {
                if (anyFace || dir.getOpposite() == cooler.backFace())
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof DiagnosticJunctionBE probe) {
                // Only a live splice is reachable; the face does not matter.
                if (probe.isCableSplice() && !probe.isCutOff())
                    walk.enqueue(pos, neighbour, member);
            } else if (member instanceof PoweredDoorBE || member instanceof BlastShutterBE
                       || member instanceof GarageDoorBE) {
                walk.enqueue(pos, neighbour, member);
            } else if (member == null) {
                BlockEntity hosted = hostedNodeAt(level, neighbour);
                // The host is enqueued at its own position, which can differ from the touched
                // block.
                if (hosted != null) walk.enqueue(pos, hosted.getBlockPos(), hosted);
            } else if (includeConnectors && member instanceof PowerConnectorBE || member instanceof SwitchBE
                    || member instanceof LampBE || member instanceof InductionRangeBE
                    || member instanceof FluidPumpBE || member instanceof FeMotorBE
                    || includeCables && member instanceof CableBE) {
                walk.enqueue(pos, neighbour, member);
            } else if (includeCables && member instanceof IndoorCableBE) {
                walk.enqueue(pos, neighbour, member);
            }
        }
    }

    /** Enqueues the neighbouring cables of the other family: conduit from a cable, cable from a conduit. */
    private static void spreadAcrossFamilies(Level level, BlockPos pos, Walk walk, boolean fromCable) {
        if (level == null) return;
        for (Direction dir : Direction.values()) {
            BlockPos neighbour = pos.relative(dir);
            if (!level.isLoaded(neighbour) || walk.known(neighbour)) continue;
            BlockEntity member = level.getBlockEntity(neighbour);
            // Only the other family is enqueued; same-family neighbours join through their links
            // instead.
            if (fromCable ? member instanceof IndoorCableBE : member instanceof CableBE)
                walk.enqueue(pos, neighbour, member);
        }
    }

    /** Enqueues the wire member on one face of a side-restricted machine. */
    private static void spreadFromFace(Level level, BlockPos pos, Direction face, Walk walk) {
        if (level == null) return;
        BlockPos neighbour = pos.relative(face);
        if (!level.isLoaded(neighbour) || walk.known(neighbour)) return;

        BlockEntity member = level.getBlockEntity(neighbour);
        // A probe on the face is either enqueued as a live splice or ends the search for that
        // face.
        if (member instanceof DiagnosticJunctionBE probe) {
            if (probe.isCableSplice() && !probe.isCutOff()) walk.enqueue(pos, neighbour, member);
            return;
        }

        // Machines are absent from this list, so power reaches a side-restricted machine only
        // through wiring or simple members.
        if (member instanceof PowerConnectorBE || member instanceof SwitchBE
                || member instanceof CableBE || member instanceof IndoorCableBE
                || member instanceof LampBE
                || member instanceof InductionRangeBE
                || member instanceof FluidPumpBE
                || member instanceof FeMotorBE) {
            walk.enqueue(pos, neighbour, member);
        }
    }

    /** Enqueues horizontally adjacent solar panels. */
    private static void spreadAcrossPanels(Level level, BlockPos pos, Walk walk) {
        if (level == null) return;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos neighbour = pos.relative(side);
            if (level.isLoaded(neighbour) && !walk.known(neighbour)
                    && level.getBlockEntity(neighbour) instanceof SolarPanelBE panel)
                walk.enqueue(pos, neighbour, panel);
        }
    }

    /** Enqueues the cables linked to this one. */
    private static void spreadAlongRun(Level level, BlockPos pos, Walk walk) {
        if (level == null) return;
        // Cables join along links only; adjacency alone is handled elsewhere.
        for (BlockPos next : CableLinks.continuations(CableBlock.linkViewOf(level), pos)) {
            if (level.isLoaded(next) && !walk.known(next)
                    && level.getBlockEntity(next) instanceof CableBE cable)
                walk.enqueue(pos, next, cable);
        }
    }

    /** Enqueues the conduits linked to this one. */
    private static void spreadAlongConduit(Level level, BlockPos pos, Walk walk) {
        if (level == null) return;
        // Conduits join along their own link view, separate from cable links.
        for (BlockPos next : IndoorCableLinks.continuations(IndoorCableBlock.linkViewOf(level), pos)) {
            if (level.isLoaded(next) && !walk.known(next)
                    && level.getBlockEntity(next) instanceof IndoorCableBE conduit)
                walk.enqueue(pos, next, conduit);
        }
    }

    /** Attaches the energy devices on a conduit's faces, along its bores and at its bored ends. */
    private static void collectConduitAttachments(Level level, IndoorCableBE conduit,
                                                  Map<BlockPos, FeAttachment> machines,
                                                  Map<BlockPos, IndoorCableBE> machineConduits,
                                                  Map<BlockPos, BlockPos> attachedTo, Walk walk) {
        if (level == null) return;
        for (Direction face : Direction.values()) {
            BlockPos neighbour = conduit.getBlockPos().relative(face);
            // The face device is read through `IndoorCable.energyAt` from the side facing the
            // conduit.
            if (attach(level, conduit.getBlockPos(), neighbour, face.getOpposite(),
                    conduit.transferRate(), machines, attachedTo, walk, true))
                machineConduits.put(neighbour.immutable(), conduit);
        }
        for (BlockPos bore : new ArrayList<>(conduit.bores())) {
            // A bore that is not aligned with the conduit has no axis and is skipped entirely.
            Direction axis = BoreLinks.axisBetween(conduit.getBlockPos(), bore);
            if (axis == null) continue;
            // Every block the bore passes through is offered for attachment from the side facing
            // back along the axis.
            for (BlockPos crossed : BoreLinks.crossings(conduit.getBlockPos(), bore)) {
                if (attach(level, conduit.getBlockPos(), crossed, axis.getOpposite(),
                        conduit.transferRate(), machines, attachedTo, walk, true))
                    machineConduits.put(crossed.immutable(), conduit);
            }
            // The far end is attached only when it is a bore socket; otherwise the end block is
            // left to the walk.
            if (attachBoredTerminal(level, conduit, bore, axis, conduit.transferRate(), machines, attachedTo, walk))
                machineConduits.put(bore.immutable(), conduit);
        }
    }

    /** Attaches the energy devices along a host's bores and at its bored ends. */
    private static void collectBoreAttachments(Level level, BoreLinks.Host host, int rate,
                                               Map<BlockPos, FeAttachment> machines,
                                               Map<BlockPos, BlockPos> attachedTo,
                                               Map<BlockPos, CableBE> machineCables, Walk walk) {
        if (level == null) return;
        for (BlockPos bore : new ArrayList<>(host.bores())) {
            Direction axis = BoreLinks.axisBetween(host.borePosition(), bore);
            if (axis == null) continue;
            for (BlockPos crossed : BoreLinks.crossings(host.borePosition(), bore)) {
                // Only cable hosts record a feeder, so run budgets apply to bore attachments only
                // when a cable did the boring.
                if (attach(level, host.borePosition(), crossed, axis.getOpposite(), rate, machines, attachedTo, walk)
                        && host instanceof CableBE cable)
                    machineCables.put(crossed.immutable(), cable);
            }
            // The bored end attaches through the conduit energy path, even from a cable host.
            if (attachBoredTerminal(level, host, bore, axis, rate, machines, attachedTo, walk)
                    && host instanceof CableBE cable)
                machineCables.put(bore.immutable(), cable);
        }
    }

    /** Attaches the device at a bore's end when the end is a bore socket. */
    private static boolean attachBoredTerminal(Level level, BoreLinks.Host host, BlockPos bore, Direction axis,
                                               int rate, Map<BlockPos, FeAttachment> machines,
                                               Map<BlockPos, BlockPos> attachedTo, Walk walk) {
        if (!(BoreLinks.hostAt(level, bore) instanceof BoreLinks.Socket)) return false;
        // Offered from the side facing back along the bore.
        return attach(level, host.borePosition(), bore, axis.getOpposite(), rate, machines, attachedTo, walk, true);
    }

    /** Enqueues the induction ranges in the 3×3×3 cube around {@code pos}. */
    private static void spreadToBank(Level level, BlockPos pos, Walk walk) {
        if (level == null) return;
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    // The 26 positions around the range, excluding the range itself.
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    BlockPos neighbour = pos.offset(dx, dy, dz);
                    if (level.isLoaded(neighbour) && !walk.known(neighbour)
                            && level.getBlockEntity(neighbour) instanceof InductionRangeBE range)
                        walk.enqueue(pos, neighbour, range);
                }
    }

    /** Enqueues the induction smelters on the six faces of {@code pos}. */
    private static void spreadToSmelterBank(Level level, BlockPos pos, Walk walk) {
        if (level == null) return;
        for (Direction dir : Direction.values()) {
            BlockPos neighbour = pos.relative(dir);
            if (level.isLoaded(neighbour) && !walk.known(neighbour)
                    && level.getBlockEntity(neighbour) instanceof InductionSmelterBE smelter)
                walk.enqueue(pos, neighbour, smelter);
        }
    }

    private static void enqueueTouchingCable(Level level, BlockPos pos, Walk walk) {
        // Cables are included but connectors are not, so connectors join each other only through
        // wire links.
        spreadFromBlock(level, pos, walk, true, false, false);
    }

    private static void walkTerminalLinks(FeWireTerminal terminal, Level level, Walk walk) {
        // With no live link, every link is followed.
        walkTerminalLinks(terminal, level, walk, null);
    }

    /**
     * Follows a terminal's wire links, or only {@code liveLink} when it is given. Links through
     * junctions and contactors continue to the terminals beyond them; links that no longer lead
     * anywhere are removed.
     */
    private static void walkTerminalLinks(FeWireTerminal terminal, Level level,
                                          Walk walk, @Nullable BlockPos liveLink) {
        BlockPos terminalPos = terminal.terminalPos();
        // Snapshot: dead links are removed during the walk.
        for (BlockPos link : new ArrayList<>(terminal.links())) {
            // With a live link, every other link is ignored.
            if (liveLink != null && !liveLink.equals(link)) continue;
            // Unloaded links are skipped but kept; only links that lead nowhere are removed.
            if (level == null || !level.isLoaded(link)) continue;
            BlockEntity member = level.getBlockEntity(link);
            if (member instanceof DiagnosticJunctionBE junction) {
                // A junction that no longer links back to this terminal makes this link dead.
                if (!junction.isLinkedToConnector(terminal.terminalPos())) {
                    terminal.removeDeadLink(link);
                    continue;
                }
                // The junction lists the terminals it reaches from this terminal; each one is
                // reached with a rate taken from both link tiers.
                for (BlockPos endpoint : junction.reachableTerminalsFrom(terminal.terminalPos())) {
                    if (!level.isLoaded(endpoint)) continue;
                    BlockEntity far = level.getBlockEntity(endpoint);
                    if (far instanceof FeWireTerminal parallel && parallel.feedsInParallel()) {
                        // The two link tiers meet at the weaker multiplier.
                        int edge = passThroughRate(terminal.tierOf(link), junction.tierOf(endpoint));
                        if (reachParallel(parallel, far, endpoint, terminalPos,
                                link, true, edge, walk)) {
                            // Pass-through rates are recorded only when the parallel terminal
                            // actually joined the walk.
                            walk.ratePassThrough(endpoint, edge);
                            if (liveLink != null) return;
                        }
                    } else if (far instanceof FeWireTerminal && walk.enqueue(terminalPos, endpoint, far)) {
                        walk.ratePassThrough(endpoint,
                                passThroughRate(terminal.tierOf(link),
                                        junction.tierOf(endpoint)));
                        if (liveLink != null) return;
                    }
                }
            } else if (member instanceof ContactorBE contactor) {
                // A negative stud means the contactor has no stud linked to this terminal.
                int stud = contactor.studOf(terminalPos);
                if (stud < 0) {
                    terminal.removeDeadLink(link);
                    continue;
                }
                // Each stud link through the contactor leads to a far terminal, rated by the
                // weaker of this link's tier and the stud link's tier.
                for (ContactorBE.StudLink through : contactor.throughFrom(stud)) {
                    if (!level.isLoaded(through.to())) continue;
                    var far = level.getBlockEntity(through.to());
                    if (far instanceof FeWireTerminal parallel && parallel.feedsInParallel()) {
                        int edge = passThroughRate(terminal.tierOf(link), through.tier());
                        if (reachParallel(parallel, far, through.to(), terminalPos,
                                link, true, edge, walk)) {
                            walk.ratePassThrough(through.to(), edge);
                            if (liveLink != null) return;
                        }
                    } else if (far instanceof FeWireTerminal
                            && walk.enqueue(terminalPos, through.to(), far)) {
                        walk.ratePassThrough(through.to(),
                                passThroughRate(terminal.tierOf(link), through.tier()));
                        if (liveLink != null) return;
                    }
                }
            } else if (member instanceof MainBreakerBE breaker) {
                // An open breaker passes nothing.
                if (breaker.isClosed()) walk.enqueue(terminalPos, link, member);
            } else if (member instanceof StormCoilBE) {
                walk.enqueue(terminalPos, link, member);
            } else if (member instanceof FeStudPanel) {
                // Other stud panels are not walked through their links.
            } else if (member instanceof FeWireTerminal parallel
                    && parallel.feedsInParallel()) {
                // The terminal's own position is passed as `viaLink`. The far terminal joins the
                // walk only when its home link points back here; otherwise it is recorded as an
                // unlimited parallel feed.
                reachParallel(parallel, member, link, terminalPos, terminalPos,
                        true, Integer.MAX_VALUE, walk);
            } else if (member instanceof FeWireTerminal) {
                walk.enqueue(terminalPos, link, member);
            } else {
                // A link to anything else is tried as a foreign terminal at the link's tier; when
                // that fails, the link is removed as dead.
                ForeignTerminalNode foreign = ForeignTerminalNode.at(level, link,
                        terminal.tierOf(link));
                if (foreign != null) walk.enqueue(terminalPos, link, foreign);
                else terminal.removeDeadLink(link);
            }
        }
    }

    private static BlockPos posOf(Object origin) {
        // Every caller passes a block entity, so the cast holds.
        return ((BlockEntity) origin).getBlockPos();
    }

    private static Map<Long, Long> keyed(Map<BlockPos, BlockPos> parents) {
        // Converts both sides to packed longs for the flow graph.
        Map<Long, Long> result = new HashMap<>(parents.size() * 2);
        for (Map.Entry<BlockPos, BlockPos> entry : parents.entrySet()) {
            result.put(entry.getKey().asLong(), entry.getValue().asLong());
        }
        return result;
    }

    /** The breadth-first walk state of one assembly. */
    private static final class Walk {
        /**
         * `seen` is keyed by `BlockPos` while `parentOf` is keyed by packed long; `enqueue` fills
         * both.
         */
        private final Set<BlockPos> seen = new HashSet<>();
        private final Deque<Object> queue = new ArrayDeque<>();
        /** Each reached position's walk parent; the origin is its own parent. */
        private final LinkedHashMap<Long, Long> parentOf = new LinkedHashMap<>();
        /**
         * Flipped by the first passthrough breaker crossed in this walk.
         */
        private boolean passedThrough;
        /** The rating across a pass-through terminal, keyed by packed position. */
        private final Map<Long, Integer> passRate = new HashMap<>();

        void ratePassThrough(BlockPos pos, int rate) {
            passRate.put(pos.asLong(), rate);
        }

        /** Parallel-fed terminal → the arrivals that met it. */
        private final LinkedHashMap<Long, ParallelArrivals> parallel
                = new LinkedHashMap<>();
        /** Parallel-fed terminals the walk has met. */
        private final Set<Long> parallelMet = new HashSet<>();

        boolean isOrigin(BlockPos pos) {
            Long parent = parentOf.get(pos.asLong());
            // Only the origin is recorded as its own parent.
            return parent != null && parent == pos.asLong();
        }

        boolean isParallel(BlockPos pos) {
            return parallelMet.contains(pos.asLong());
        }

        void meetParallel(BlockPos pos) {
            parallelMet.add(pos.asLong());
        }

        void feed(FeWireTerminal sink, BlockPos sinkPos, BlockPos fromPos,
                       @Nullable BlockPos viaLink, int tapRate) {
            // Arrivals are grouped by the link they came through, or by their sender when there is
            // no link. A second arrival through the same input is dropped.
            parallel.computeIfAbsent(sinkPos.asLong(), ignored -> new ParallelArrivals(sink))
                    .add(viaLink == null ? fromPos.asLong() : viaLink.asLong(),
                            fromPos.asLong(), tapRate);
        }

        /** True the first time only: a walk crosses at most one passthrough breaker. */
        boolean crossPassthrough() {
            if (passedThrough) return false;
            passedThrough = true;
            return true;
        }

        void start(BlockPos origin, Object member) {
            BlockPos immutable = origin.immutable();
            seen.add(immutable);
            parentOf.put(immutable.asLong(), immutable.asLong());
            queue.add(member);
            // A parallel-fed origin is marked as met, so later spreads can still record arrivals
            // at it.
            if (member instanceof FeWireTerminal terminal && terminal.feedsInParallel()) meetParallel(immutable);
        }

        boolean known(BlockPos pos) {
            return seen.contains(pos);
        }

        boolean enqueue(BlockPos from, BlockPos pos, Object member) {
            BlockPos immutable = pos.immutable();
            // `enqueue` returns false on a repeat. Callers rely on this to set pass-through rates
            // and to stop a live-link walk only on a first arrival.
            if (!seen.add(immutable)) return false;
            parentOf.put(immutable.asLong(), from.asLong());
            queue.add(member);
            return true;
        }

        boolean isEmpty() {
            return queue.isEmpty();
        }

        Object poll() {
            return queue.poll();
        }
    }

    /** The arrivals at one parallel-fed terminal, one per distinct input, in walk order. */
    private static final class ParallelArrivals {
        /**
         * `from` and `pass` are aligned by index, and index 0 is the earliest arrival;
         * `treeArrays` uses it as an unwalked sink's tree edge.
         */
        final FeWireTerminal sink;
        final Set<Long> inputs = new HashSet<>(4);
        final List<Long> from = new ArrayList<>(2);
        final List<Integer> pass = new ArrayList<>(2);

        ParallelArrivals(FeWireTerminal sink) {
            this.sink = sink;
        }

        /**
         * A repeat of an input already seen adds nothing.
         */
        void add(long input, long fromKey, int tapRate) {
            if (inputs.add(input)) {
                from.add(fromKey);
                pass.add(tapRate);
            }
        }
    }

    /**
     * Meets a parallel-fed terminal. Only an arrival through its home link joins the walk; any other
     * arrival is recorded as a parallel feed.
     */
    private static boolean reachParallel(FeWireTerminal terminal, Object entity,
                                         BlockPos pos, BlockPos from, @Nullable BlockPos viaLink,
                                         boolean forwardArrow, int tapRate, Walk walk) {
        // The terminal is marked as met before the decision, so `spreadFromBlock` keeps offering
        // its other sides.
        walk.meetParallel(pos);
        // Only a forward arrival whose link equals the terminal's home link walks it. For example,
        // a null link matches only an unlinked terminal; every other arrival becomes a feed at the
        // given tap rate.
        if (!forwardArrow || !Objects.equals(viaLink, terminal.homeLink())) {
            walk.feed(terminal, pos, from, viaLink, tapRate);
            return false;
        }
        return walk.enqueue(from, pos, entity);
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public int size() {
        return nodes.size();
    }

    public FeGridSolver.Result lastResult() {
        return lastResult;
    }

    /** Marks this network as coordinated from {@code tick} until the grace window has passed. */
    public void markPduManaged(long tick) {
        // Each report extends the claim; a claim not refreshed lapses after the grace window.
        managedUntilTick = tick + MANAGED_GRACE_TICKS;
    }

    public boolean isPduManaged(long tick) {
        // Inclusive, so the last tick counts as managed.
        return tick <= managedUntilTick;
    }

    /** Takes the coordinator's observation; reports within one tick are merged. */
    public void noteManagerView(@Nullable FeManagerView view, long gameTick) {
        // A null report leaves the current view untouched.
        if (view == null) {
            return;
        }

        if (gameTick != managerViewTick) {
            managerViewTick = gameTick;
            managerView = view;
        } else {
            // A second report in the same tick merges into the first rather than replacing it.
            managerView = managerView.merge(view);
        }
    }

    /** The coordinator's view while it holds this network and the view is recent, otherwise null. */
    @Nullable
    public FeManagerView managerView(long gameTick) {
        // The view expires independently of the claim. With a view from tick 100 and the claim
        // refreshed to tick 110, tick 106 still returns null because 106 − 100 exceeds 5.
        if (managerView == null || !isPduManaged(gameTick) || gameTick - managerViewTick > MANAGED_GRACE_TICKS) {
            return null;
        }

        return managerView;
    }

    /** The conductor throat over the walk tree, with the source and tank count of each node. */
    private static FeConduitThroat conduitThroatOf(List<FeGridMember> nodes,
                                                   Map<BlockPos, FeAttachment> attachments, Map<BlockPos, BlockPos> attachedTo,
                                                   TreeArrays tree) {
        // An empty tree has no throat.
        if (tree.keys().length == 0) return FeConduitThroat.NONE;
        long[] keys = tree.keys();
        Map<Long, FeGridMember> byKey = tree.memberByKey();

        // Per tree index, how many supplying roles and how many receiving roles sit at that node.
        int[] sources = new int[keys.length], tanks = new int[keys.length];
        for (FeGridMember node : nodes) seedRole(tree.indexOf(), sources, tanks,
                node.nodeKey(), node.attachedStorage(), node.transferRate());
        for (FeAttachment attachment : attachments.values()) {
            // Standalone leaf stations are not seeded here.
            if (tree.leaves().contains(attachment.nodeKey())) continue;
            // Attachments count at the node they are attached to.
            BlockPos owner = attachedTo.get(attachment.machine());
            // Attachments without a recorded owner are not seeded.
            if (owner != null) seedRole(tree.indexOf(), sources, tanks, owner.asLong(),
                    attachment.storage(), attachment.transferRate());
        }
        return new FeConduitThroat(keys, tree.parent(), tree.edgeRate(),
                bodyRates(byKey, keys), sources, tanks, tree.feeds());
    }

    private record ParallelSink(FeGridMember sink, long key, boolean member, long[] from, int[] pass) {}

    /**
     * Resolves the parallel-fed terminals with storage. A sink the walk did not reach itself is
     * attached as a station hung off its first arrival.
     */
    private static List<ParallelSink> resolveParallel(Walk walk,
                                                      Map<BlockPos, FeAttachment> attachments,
                                                      Map<BlockPos, BlockPos> attachedTo) {
        if (walk.parallel.isEmpty()) return List.of();
        List<ParallelSink> sinks = new ArrayList<>(walk.parallel.size());
        for (Map.Entry<Long, ParallelArrivals> parallel : walk.parallel.entrySet()) {
            ParallelArrivals arrivals = parallel.getValue();
            // Sinks without arrivals, without grid membership or without storage are skipped.
            if (arrivals.from.isEmpty()
                    || !(arrivals.sink instanceof FeGridMember member)
                    || member.attachedStorage() == null) continue;
            long sink = parallel.getKey();
            long[] from = new long[arrivals.from.size()];
            int[] pass = new int[from.length];
            for (int i = 0; i < from.length; i++) {
                from[i] = arrivals.from.get(i);
                pass[i] = arrivals.pass.get(i);
            }
            // A sink also reached through its home link is a walked member, and its arrivals are
            // all extra feeds.
            boolean walked = walk.parentOf.containsKey(sink);
            if (!walked) {
                BlockPos pos = BlockPos.of(sink);
                // An attachment already at the sink's position keeps priority.
                if (attachments.containsKey(pos)) continue;
                attachments.put(pos, FeAttachment.station(pos,
                        member.attachedStorage(),
                        member));
                // The unwalked sink hangs off its first arrival.
                attachedTo.put(pos, BlockPos.of(from[0]));
            }
            sinks.add(new ParallelSink(member, sink, walked, from, pass));
        }
        return sinks;
    }

    private record TreeArrays(long[] keys, int[] parent, int[] edgeRate,
                              Map<Long, Integer> indexOf, Map<Long, FeGridMember> memberByKey,
                              Set<Long> leaves, List<FeFeeds> feeds) {}

    /**
     * Flattens the walk tree into arrays: keys in walk order, each node's parent index, and the rate
     * of the edge to it. Parallel sinks the walk did not reach become extra leaves, and the remaining
     * arrivals of every sink become feeds.
     */
    private static TreeArrays treeArrays(List<FeGridMember> nodes, Map<BlockPos, FeAttachment> attachments,
                                         Map<Long, Long> parents, Map<Long, Integer> passRates,
                                         List<ParallelSink> parallelSinks) {
        List<ParallelSink> leafSinks = new ArrayList<>(parallelSinks.size());
        for (ParallelSink sink : parallelSinks) {
            // Only unwalked sinks that ended up with a station attachment become extra leaves.
            if (!sink.member() && attachments.containsKey(BlockPos.of(sink.key()))) leafSinks.add(sink);
        }
        int walked = parents.size();
        int total = walked + leafSinks.size();
        Map<Long, Integer> indexOf = new HashMap<>(Math.max(4, total * 2));
        long[] keys = new long[total];
        int index = 0;
        // `parentOf` is a `LinkedHashMap`, so the keys come out in walk order.
        for (Long key : parents.keySet()) {
            indexOf.put(key, index);
            keys[index] = key;
            index++;
        }
        // Walk order puts a parent before its children; anything else has no parent.
        int[] parent = new int[total];
        int child = 0;
        for (Map.Entry<Long, Long> entry : parents.entrySet()) {
            Integer parentIndex = indexOf.get(entry.getValue());
            // A parent must have a smaller index. The origin is its own parent, so its index
            // equals its child index and it becomes the root, marked -1.
            parent[child] = parentIndex != null && parentIndex < child ? parentIndex : -1;
            child++;
        }
        Map<Long, FeGridMember> memberByKey = new HashMap<>(Math.max(4, nodes.size() * 2));
        for (FeGridMember node : nodes) memberByKey.put(node.nodeKey(), node);
        Map<Long, FeGridMember> rateLookup = memberByKey;
        if (!parallelSinks.isEmpty()) {
            // Sinks are added to a separate lookup so that their wire links count in `spanRate`,
            // without adding them to `memberByKey`.
            rateLookup = new HashMap<>(memberByKey);
            for (ParallelSink sink : parallelSinks) rateLookup.putIfAbsent(sink.key(), sink.sink());
        }
        int[] edgeRate = new int[total];
        for (int i = 0; i < walked; i++) {
            // The root's edge is unlimited. Any other edge takes the lower of the conductor rate
            // and any pass-through rating; for example, a 200 cable edge with a 128 pass-through
            // gives 128.
            edgeRate[i] = parent[i] < 0 ? Integer.MAX_VALUE
                    : Math.min(cableEdgeRate(rateLookup, keys[i], keys[parent[i]]),
                    passRates.getOrDefault(keys[i], Integer.MAX_VALUE));
        }
        Set<Long> leaves = new HashSet<>(Math.max(4, leafSinks.size() * 2));
        for (int i = 0; i < leafSinks.size(); i++) {
            ParallelSink sink = leafSinks.get(i);
            int leaf = walked + i;
            // A leaf with no walked first arrival gets parent -1.
            Integer parentIndex = indexOf.get(sink.from()[0]);
            keys[leaf] = sink.key();
            indexOf.put(sink.key(), leaf);
            parent[leaf] = parentIndex == null ? -1 : parentIndex;
            // The leaf's tree edge is its first arrival, capped by that arrival's tap rate.
            edgeRate[leaf] = Math.min(cableEdgeRate(rateLookup, sink.from()[0], sink.key()), sink.pass()[0]);
            leaves.add(sink.key());
        }
        // A leaf's first arrival is its tree edge; every other arrival feeds it.
        List<FeFeeds> feeds = new ArrayList<>(parallelSinks.size());
        for (ParallelSink sink : parallelSinks) {
            if (!sink.member() && !leaves.contains(sink.key())) continue;
            // A walked sink feeds from every arrival, while a leaf skips its first. A leaf with
            // three arrivals therefore yields two feeds.
            int skip = sink.member() ? 0 : 1;
            int count = sink.from().length - skip;
            // A leaf with a single arrival has no feeds.
            if (count <= 0) continue;
            long[] from = new long[count];
            int[] rate = new int[count];
            for (int i = 0; i < count; i++) {
                from[i] = sink.from()[skip + i];
                rate[i] = Math.min(cableEdgeRate(rateLookup, from[i], sink.key()), sink.pass()[skip + i]);
            }
            feeds.add(new FeFeeds(sink.key(), from, rate));
        }
        return new TreeArrays(keys, parent, edgeRate, indexOf, memberByKey, leaves, feeds);
    }

    /** The per-path conductor budget over the walk tree, with the nodes that supply power marked. */
    private static FePathBudget pathBudgetOf(List<FeGridMember> nodes,
                                             Map<BlockPos, FeAttachment> attachments, Map<BlockPos, BlockPos> attachedTo,
                                             TreeArrays tree) {
        if (tree.keys().length == 0) return FePathBudget.NONE;
        long[] keys = tree.keys();
        Map<Long, FeGridMember> byKey = tree.memberByKey();
        boolean[] supply = new boolean[keys.length];
        for (FeGridMember node : nodes) seedSupply(tree.indexOf(), supply,
                node.nodeKey(), node.attachedStorage(), node.transferRate());
        for (FeAttachment attachment : attachments.values()) {
            // Attachments count at the node they are attached to, leaves at themselves.
            BlockPos owner = attachedTo.get(attachment.machine());
            // Attachments count at their owner unless they are standalone leaves, which count at
            // their own machine position.
            seedSupply(tree.indexOf(), supply, owner != null && !tree.leaves().contains(attachment.nodeKey())
                    ? owner.asLong() : attachment.machine().asLong(), attachment.storage(), attachment.transferRate());
        }
        return new FePathBudget(keys, tree.parent(), tree.edgeRate(), supply,
                bodyRates(byKey, keys), tree.feeds());
    }

    private static int[] bodyRates(Map<Long, FeGridMember> byKey, long[] keys) {
        int[] rates = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // Keys with no member, such as leaves, get no body limit.
            rates[i] = bodyRate(byKey.get(keys[i]));
        }
        return rates;
    }

    /** What a node passes through its own body per tick: a connector's tier rate, otherwise unlimited. */
    static int bodyRate(@Nullable FeGridMember member) {
        if (member instanceof PowerConnectorBE terminal)
            return Math.max(0, FeRates.connector(terminal.connectorTier()));
        return Integer.MAX_VALUE;
    }

    private static void seedSupply(Map<Long, Integer> indexOf, boolean[] supply, long node,
                                   @Nullable IEnergyStorage storage, int rate) {
        Integer index = indexOf.get(node);
        if (index == null || storage == null) return;
        FeNodeRole role = FeNodeRole.of(storage, rate);
        // A node supplies if it is a generator or is giving right now.
        if (role.kind() == FeNodeRole.Kind.GENERATOR || role.givesNow()) supply[index] = true;
    }

    /** Throttles every attachment with storage through the path budget of the node it is attached at. */
    private static void applyPathBudget(Level level, FePathBudget throat,
                                        Map<BlockPos, FeAttachment> attachments, Map<BlockPos, BlockPos> attachedTo,
                                        Set<Long> standaloneLeaves) {
        // Nothing is wrapped when there are no graded edges or the cable limit is off.
        if (level == null || attachments.isEmpty() || !throat.hasGradedEdges() || !cableLimitEnabled()) return;
        // Iterates over a snapshot of the entries while values are replaced in the map.
        for (Map.Entry<BlockPos, FeAttachment> entry : new ArrayList<>(attachments.entrySet())) {
            FeAttachment attachment = entry.getValue();
            if (attachment.storage() == null) continue;
            BlockPos station = attachedTo.get(attachment.machine());
            // The same owner-or-self choice as in `pathBudgetOf`, so throttling and supply marking
            // use the same key.
            long key = station != null && !standaloneLeaves.contains(attachment.nodeKey())
                    ? station.asLong() : attachment.machine().asLong();
            attachments.put(entry.getKey(), attachment.over(
                    FePathBudget.Throttled.of(attachment.storage(), throat, key, level), attachment.rate()));
        }
    }

    /** The supplies that stand behind an instrument capping their throughput. */
    private static List<BlockPos> cappingSuppliesOf(Level level,
                                                    Map<BlockPos, FeAttachment> attachments) {
        List<BlockPos> found = null;
        for (FeAttachment attachment : attachments.values()) {
            if (!attachment.storage().canExtract()) continue;
            // Only extracting attachments whose machine is an instrument currently capping
            // throughput are counted.
            if (!(level.getBlockEntity(attachment.machine()) instanceof FeInlineInstrument cap)
                    || !cap.capsThroughput()) continue;
            if (found == null) found = new ArrayList<>(1);
            found.add(attachment.machine().immutable());
        }
        return found == null ? List.of() : found;
    }

    /** True when any member can supply power without being one of the capped supplies. */
    private static boolean hasSupplyOtherThan(List<FeGridMember> nodes, List<BlockPos> capSupplies) {
        for (FeGridMember node : nodes) {
            IEnergyStorage storage = node.attachedStorage();
            if (storage == null || !storage.canExtract()) continue;
            // Any supplying non-attachment member, or any supplying attachment not listed as
            // capped, counts as uncapped.
            if (!(node instanceof FeAttachment attachment)
                    || !capSupplies.contains(attachment.machine())) return true;
        }
        return false;
    }

    /** The per-tick allowance this grid's capping instruments permit. */
    public int supplyCeiling(Level level) {
        // With no caps, an uncapped supply or no level, there is no limit.
        if (cappingSupplies.isEmpty() || hasUncappedSupply || level == null) return Integer.MAX_VALUE;
        int[] limits = new int[cappingSupplies.size()];
        for (int i = 0; i < limits.length; i++) {
            // A capped supply that is no longer an instrument lifts the ceiling entirely for this
            // call.
            if (!(level.getBlockEntity(cappingSupplies.get(i)) instanceof FeInlineInstrument cap)) {
                return Integer.MAX_VALUE;
            }

            limits[i] = cap.throughputCeiling();
        }

        return FeSupplyBudget.ceilingOf(false, limits);
    }

    private int supplyBudgetRemaining(Level level, long tick) {
        // The ceiling is recomputed from the live instruments on every call.
        return supplyBudget.remaining(supplyCeiling(level), tick);
    }

    private void spendSupplyBudget(Level level, long tick, int amount) {
        supplyBudget.spend(supplyCeiling(level), tick, amount);
    }

    private void creditSupplyBudget(Level level, long tick, int amount) {
        supplyBudget.credit(supplyCeiling(level), tick, amount);
    }

    private static void seedRole(Map<Long, Integer> indexOf, int[] sources, int[] tanks, long node,
                                 @Nullable IEnergyStorage storage, int rate) {
        Integer index = indexOf.get(node);
        if (index == null || storage == null) return;
        FeNodeRole role = FeNodeRole.of(storage, rate);
        if (role.kind() == FeNodeRole.Kind.GENERATOR || role.givesNow()) sources[index]++;
        // One node can count as both a source and a tank when its role both gives and takes.
        if (role.kind() == FeNodeRole.Kind.LOAD || role.takesNow()) tanks[index]++;
    }

    /** The rate of the edge between two nodes: the lower conductor rate of its ends, limited by any wire link between them. */
    static int cableEdgeRate(Map<Long, FeGridMember> byKey, long node, long parent) {
        // The minimum of both ends' conductor rates and the wire link in either direction. For
        // example, a 200 cable to a 100 conduit across a 256 link gives 100; two non-conductors
        // with no link give an unlimited edge.
        return Math.min(Math.min(Math.min(conductorRate(byKey.get(node)), conductorRate(byKey.get(parent))),
                        spanRate(byKey.get(node), parent)),
                spanRate(byKey.get(parent), node));
    }

    /** The rate across a pass-through: the base rate times the weaker of the two tiers (null is copper). */
    public static int passThroughRate(@Nullable WireTier left, @Nullable WireTier right) {
        int a = (left == null ? WireTier.COPPER : left).multiplier();
        int b = (right == null ? WireTier.COPPER : right).multiplier();
        // For example, tiers with multipliers 2 and 4 give the base rate times 2. A negative
        // product is floored at zero.
        return Math.max(0, PowerConnectorBE.baseTransferRate() * Math.min(a, b));
    }

    private static int conductorRate(@Nullable FeGridMember member) {
        if (member instanceof CableBE cable) {
            return Math.max(0, cable.transferRate());
        }
        if (member instanceof IndoorCableBE conduit) {
            return Math.max(0, conduit.transferRate());
        }
        // Anything that is not a cable or conduit does not limit the edge.
        return Integer.MAX_VALUE;
    }

    /** The rate of a terminal's wire link to {@code other}, or unlimited when there is no such link. */
    private static int spanRate(@Nullable FeGridMember member, long other) {
        if (member instanceof FeWireTerminal terminal) {
            BlockPos pos = BlockPos.of(other);
            // With no link to `other`, this terminal imposes no limit on the edge.
            if (!terminal.links().contains(pos)) {
                return Integer.MAX_VALUE;
            }
            return Math.max(0, PowerConnectorBE.baseTransferRate() * terminal.tierOf(pos).multiplier());
        }
        return Integer.MAX_VALUE;
    }

    public int conduitCeiling() {
        return conduitCeiling;
    }

    public int conduitCeilingFrom(long entry) {
        // Delegates to the throat built at assembly.
        return throat.ceilingFrom(entry);
    }

    /** What the path budget still allows through {@code entry} this tick; unlimited when it does not bind. */
    int conductorAllowance(long entry) {
        if (!pathsBind || !cableLimitEnabled()) {
            return Integer.MAX_VALUE;
        }

        // Measured against the level's clock, so the allowance follows the current tick.
        return pathBudget.remaining(entry, clock.getAsLong());
    }

    /** Books a delivery through {@code entry} against the path budget. */
    void bookConductorDelivery(long entry, int amount) {
        // Zero or negative deliveries are never booked.
        if (amount <= 0 || !pathsBind || !cableLimitEnabled()) return;
        pathBudget.spend(entry, amount, clock.getAsLong());
    }

    /** What is left of this tick's conductor budget; it resets to the ceiling on a new tick. */
    private int budgetRemaining(long gameTime) {
        // An unlimited ceiling never resets or spends.
        if (conduitCeiling >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (gameTime != budgetTick) {
            budgetTick = gameTime;
            budgetLeft = conduitCeiling;
        }
        return budgetLeft;
    }

    /** Carries the per-tick state of the network this one replaces, clamped to the new ceiling. */
    private void carryTickState(@Nullable FeWireNetwork previous) {
        if (previous == null) return;
        lastSolvedTick = previous.lastSolvedTick;
        budgetTick = previous.budgetTick;
        // Clamped to the new ceiling. If the old network had 300 left and the new ceiling is 200,
        // 200 remains.
        budgetLeft = Math.min(previous.budgetLeft, conduitCeiling);
    }

    private void spendBudget(long gameTime, int amount) {
        if (amount <= 0 || conduitCeiling >= Integer.MAX_VALUE) return;
        // Spending more than is left leaves zero rather than a negative balance.
        budgetLeft = Math.max(0, budgetRemaining(gameTime) - amount);
    }

    public List<FeGridMember> members() {
        return nodes;
    }

    public List<FeGridMember> servedMembers() {
        return served;
    }

    /** Every attachment and member position this network reaches. */
    public Set<Long> reachedPositions() {
        // Returns a fresh set on every call, so callers cannot change the network's own sets.
        Set<Long> reached = new HashSet<>(machinePositions);
        reached.addAll(nodePositions);
        return reached;
    }

    /**
     * Solves this network once per game tick, server-side. While a coordinator holds the network it
     * is only observed.
     */
    public void solveOnce(Level level) {
        // Dirty networks and client levels are never solved.
        if (dirty || level == null || level.isClientSide()) return;

        long gameTime = level.getGameTime();
        if (isPduManaged(gameTime)) {
            // While managed, local flows are zeroed and the result is only observed, once per
            // tick.
            for (FeGridMember node : nodes) node.setLastFlow(0);

            if (gameTime != lastSolvedTick) {
                lastSolvedTick = gameTime;
                lastResult = FeGridSolver.observe(served);
            }

            // Remembered so the first unmanaged tick lifts the load shedding.
            wasPduManaged = true;
            return;
        }

        if (wasPduManaged) {
            // The coordinator let go: lift any load shedding it applied.
            wasPduManaged = false;
            for (FeGridMember node : served) {
                if (node.attachedStorage() instanceof FeConsumer load) load.setLoadShed(false);
            }
        }

        // Only one local solve per tick, however many members call in.
        if (gameTime == lastSolvedTick) return;
        lastSolvedTick = gameTime;

        // Members that are gone are pruned from both lists before the solve; if none are left, the
        // network marks itself dirty.
        nodes.removeIf(node -> node.isGone(level));
        served.removeIf(node -> node.isGone(level));
        if (nodes.isEmpty()) {
            dirty = true;
            lastResult = FeGridSolver.Result.EMPTY;
            return;
        }

        flowByNode.clear();
        boolean budgeted = cableLimitEnabled();
        int supplyRoom = supplyBudgetRemaining(level, gameTime);
        // The solver may move at most the smaller of the conductor budget (only when limits are
        // enabled) and the supply room.
        int movable = Math.min(budgeted ? budgetRemaining(gameTime) : Integer.MAX_VALUE, supplyRoom);
        // Seam exchanges attempted during the solve return zero, because `servingExternal` is set.
        servingExternal = true;
        try {
            lastResult = FeGridSolver.solve(served, distributionCursor++, flowByNode,
                    reserveCascadeEnabled(), movable);
        } finally {
            servingExternal = false;
        }
        // Both budgets are charged the larger of collected and delivered, plus charged. For
        // example, collected 120, delivered 100 and charged 30 spend 150.
        spendSupplyBudget(level, gameTime, Math.max(lastResult.collected(), lastResult.delivered()) + lastResult.charged());
        if (budgeted) spendBudget(gameTime, Math.max(lastResult.collected(), lastResult.delivered())
                + lastResult.charged());

        for (FeGridMember node : nodes) node.setLastFlow(flowByNode.getOrDefault(node.nodeKey(), 0));
        // Without path moves the graph is recomputed from the flows and seams alone; otherwise the
        // path budget's moves for this tick are included.
        if (moveFe.length == 0) flow.recompute(flowByNode, seamSeeds(gameTime), gameTime);
        else {
            int moves = pathBudget.movesInto(gameTime, moveFrom, moveTo, moveFe);
            flow.recompute(flowByNode, seamSeeds(gameTime), Long.MIN_VALUE, 0, moveFrom, moveTo, moveFe, moves, gameTime);
        }
    }

    /** The conductor flow the solver last assigned between two nodes. */
    public int flowThrough(long from, long to) {
        // The graph's last computed flow, with no tick given.
        return flow.flowThrough(from, to);
    }

    /** The conductor flow between two nodes for {@code tick}. */
    public int flowBetween(long from, long to, long tick) {
        // The flow for a given tick.
        return flow.edgeFlow(from, to, tick);
    }

    /** The seam table for {@code tick}: last tick's when the current one is still being filled. */
    private Map<Long, Integer> seamSeeds(long tick) {
        // While the current tick is still collecting, the finished previous table is used. A table
        // from the previous tick is complete. Anything older is stale and yields nothing.
        if (seamNodeTick == tick) return seamByNodeLast;
        if (seamNodeTick == tick - 1L) return seamByNode;
        return Map.of();
    }

    /** Adds a node's seam-crossing net gain for {@code tick}, rolling the tables over on a new tick. */
    public void noteSeamFlowAt(long node, int net, long tick) {
        // Zero nets are ignored and do not roll the tables.
        if (net == 0) return;
        if (tick != seamNodeTick) {
            seamByNodeLast.clear();
            // The old table is kept as "last" only when ticks are consecutive. A jump from tick 10
            // to tick 13 leaves the last table empty.
            if (tick == seamNodeTick + 1L) seamByNodeLast.putAll(seamByNode);
            seamByNode.clear();
            seamNodeTick = tick;
        }
        // Several notes for one node within a tick add up.
        seamByNode.merge(node, net, Integer::sum);
    }

    /**
     * This network's throughput: the coordinator's reported figure while it is managed, the solver's
     * consumption otherwise, plus whatever crossed its seams.
     */
    public int throughputFePerTick(long gameTime) {
        int seam = seamFlow.at(gameTime);
        // While managed, throughput is the coordinator's reported figure plus seam flow; otherwise
        // it is the solver's consumption floored at zero, plus seam flow.
        return isPduManaged(gameTime) ? managedThroughput.at(gameTime) + seam : Math.max(0, lastResult.consumed()) + seam;
    }

    public void reportManagedThroughput(int fe, long gameTime) {
        managedThroughput.add(fe, gameTime);
    }

    /** Takes the per-node flows a coordinator solved for this network. */
    public void reportManagedFlows(Map<Long, Integer> flows, long rootKey, long gameTime) {
        reportManagedFlows(flows, rootKey, 0, gameTime);
    }

    public void reportManagedFlows(Map<Long, Integer> flows, long rootKey, int boundaryFlow, long gameTime) {
        managedSeeds.add(flows, rootKey, boundaryFlow, gameTime);
        // `Long.MIN_VALUE` means no root, and the path budget is left as it is.
        if (rootKey != Long.MIN_VALUE) pathBudget.rootOn(rootKey);
        int moves = moveFe.length == 0 ? 0 : pathBudget.movesInto(gameTime, moveFrom, moveTo, moveFe);
        // Flow is recomputed from the coordinator's seeds and boundary flow instead of the local
        // solve.
        flow.recompute(managedSeeds.seeds(), seamSeeds(gameTime), managedSeeds.boundaryKey(),
                managedSeeds.boundaryFlow(), moveFrom, moveTo, moveFe, moves, gameTime);
    }

    private final FeManagedSeeds managedSeeds = new FeManagedSeeds();

    /** Set while this network is solving or serving a seam exchange, so exchanges do not re-enter. */
    private boolean servingExternal;

    public void recordSeamFlow(int fe, long gameTime) {
        seamFlow.add(fe, gameTime);
    }

    /** Records a real (non-simulated) seam transfer on {@code network}; returns {@code moved}. */
    public static int noteSeamTransfer(@Nullable FeWireNetwork network, @Nullable Level level,
                                       boolean simulate, int moved, long entry) {
        // Simulated, empty or client-side transfers, and calls without a network, are passed
        // through without being recorded.
        if (simulate || moved <= 0 || network == null || level == null || level.isClientSide()) return moved;
        network.recordSeamFlow(moved, level.getGameTime());
        // The transfer is recorded both as whole-network seam flow and as a net gain at the entry
        // node.
        network.noteSeamFlowAt(entry, moved, level.getGameTime());
        return moved;
    }

    /** The served generators and storages, rescanned once per tick. */
    private final List<FeGridMember> seamSources = new ArrayList<>();
    private final List<FeGridMember> seamTanks = new ArrayList<>();
    private long seamScanTick = Long.MIN_VALUE;

    private void scanSeam(long gameTime) {
        // The scan runs only once per tick; later calls reuse the lists.
        if (gameTime == seamScanTick) return;
        seamScanTick = gameTime;
        seamSources.clear();
        seamTanks.clear();
        for (FeGridMember node : served) {
            IEnergyStorage storage = node.attachedStorage();
            if (storage == null) continue;
            // Members classed as anything other than generator or storage take no part in seam
            // exchanges.
            switch (FeNodeRole.of(storage, node.transferRate()).kind()) {
                case GENERATOR -> seamSources.add(node);
                case STORAGE -> seamTanks.add(node);
                default -> {}
            }
        }

        // Storages by reserve rank, then by position.
        seamTanks.sort((left, right) -> {
            // Storages are ordered by the solver's reserve rank and then by packed position, so
            // ties fall in a fixed order.
            int leftRank = FeGridSolver.reserveRankOf(left);
            int rightRank = FeGridSolver.reserveRankOf(right);
            return leftRank != rightRank ? Integer.compare(leftRank, rightRank)
                    : Long.compare(left.nodeKey(), right.nodeKey());
        });
    }

    /**
     * Gives up to {@code wanted} FE across a seam at {@code demanderEntry}: first from member buffers,
     * then from generators. Returns what was drawn.
     */
    public int giveToExternal(long demanderEntry, int wanted, boolean simulate, Level level) {
        if (wanted <= 0 || servingExternal || level == null || level.isClientSide() || dirty) return 0;
        // A managed network never gives across a seam, although it can still take.
        if (isPduManaged(level.getGameTime())) return 0;
        servingExternal = true;
        try {
            long gameTime = level.getGameTime();
            long gameTick = gameTime;
            scanSeam(gameTick);
            // The allowance is the smallest of the request, the conductor budget (when limits are
            // enabled), the supply room and the path allowance at the demander's entry.
            int allowance = cableLimitEnabled() ? Math.min(wanted, budgetRemaining(gameTick)) : wanted;
            allowance = Math.min(allowance, supplyBudgetRemaining(level, gameTick));
            allowance = Math.min(allowance, conductorAllowance(demanderEntry));
            if (allowance <= 0) return 0;
            int given = 0;
            for (FeGridMember node : nodes) {
                if (given >= allowance) break;
                // The demander's own node is never drawn from.
                if (node.nodeKey() == demanderEntry) continue;
                if (node.bufferCapacity() <= 0) continue;
                // Buffers are drained in member order, each giving at most what it holds.
                int take = Math.min(allowance - given, node.storedEnergy());
                if (take <= 0) continue;
                if (!simulate) {
                    node.setStoredEnergy(node.storedEnergy() - take);
                    noteSeamFlowAt(node.nodeKey(), -take, gameTick);
                }
                given += take;
            }
            for (FeGridMember node : seamSources) {
                if (given >= allowance) break;
                if (node.nodeKey() == demanderEntry) continue;
                IEnergyStorage from = node.attachedStorage();
                if (from == null) continue;
                // Generators give at most their transfer rate, and the storage reports what it
                // actually gave.
                int take = from.extractEnergy(Math.min(allowance - given, node.transferRate()), simulate);
                given += take;
                if (!simulate) noteSeamFlowAt(node.nodeKey(), -take, gameTick);
            }
            // Budgets are booked only for real transfers; a simulation changes nothing.
            if (!simulate) {
                spendBudget(gameTick, given);
                spendSupplyBudget(level, gameTick, given);
                bookConductorDelivery(demanderEntry, given);
            }
            return given;
        } finally {
            servingExternal = false;
        }
    }

    /**
     * Takes up to {@code offered} FE pushed in across a seam at {@code escortEntry}: first into
     * storages, then into member buffers. Returns what was stored.
     */
    public int takeFromExternal(long escortEntry, int offered, boolean simulate, Level level) {
        if (offered <= 0 || servingExternal || dirty || level == null || level.isClientSide()) return 0;
        servingExternal = true;
        try {
            long gameTime = level.getGameTime();
            scanSeam(gameTime);
            // Takes are bounded only by the conductor budget, not by supply or path allowances.
            int allowance = cableLimitEnabled() ? Math.min(offered, budgetRemaining(gameTime)) : offered;
            if (allowance <= 0) return 0;
            int given = 0;
            int seamGiven = 0;
            for (FeGridMember node : seamTanks) {
                if (given >= allowance) break;
                if (node.nodeKey() == escortEntry) continue;
                IEnergyStorage take = node.attachedStorage();
                if (take == null) continue;
                // Storages fill in reserve order, each receiving at most its transfer rate.
                int fill = Math.min(allowance - given, node.transferRate());
                int stored = take.receiveEnergy(fill, simulate);
                given += stored;
                seamGiven += stored;
                if (!simulate) noteSeamFlowAt(node.nodeKey(), stored, gameTime);
            }
            // Only the storage portion is recorded as seam flow; buffer fills are noted per node
            // below.
            recordSeamFlow(simulate ? 0 : seamGiven, gameTime);
            for (FeGridMember node : nodes) {
                if (given >= allowance) break;
                if (node.nodeKey() == escortEntry) continue;
                // Buffers fill up to their free room, in member order.
                int room = node.bufferCapacity() - node.storedEnergy();
                int fill = Math.min(allowance - given, room);
                if (fill <= 0) continue;
                if (!simulate) {
                    node.setStoredEnergy(node.storedEnergy() + fill);
                    noteSeamFlowAt(node.nodeKey(), fill, gameTime);
                }
                given += fill;
            }
            if (!simulate) {
                spendBudget(gameTime, given);
                // Energy taken in is credited back to the supply budget rather than spent from it.
                creditSupplyBudget(level, gameTime, given);
                // The entry is noted with the negative of what was taken, balancing the gains
                // noted at storages and buffers.
                noteSeamFlowAt(escortEntry, -given, gameTime);
            }
            return given;
        } finally {
            servingExternal = false;
        }
    }

    /** Whether cable throughput limits apply; true when the config cannot be read yet. */
    public static boolean cableLimitEnabled() {
        try {
            return ModConfiguration.COMMON.cableThroughputLimit.get();
        } catch (RuntimeException configNotFrozenYet) {
            // Until the config can be read, limits are treated as enabled.
            return true;
        }
    }

    private static boolean reserveCascadeEnabled() {
        try {
            return ModConfiguration.COMMON.reserveCascadeEnabled.get();
        } catch (RuntimeException configNotFrozenYet) {
            // Defaults to enabled on the same grounds as `cableLimitEnabled`.
            return true;
        }
    }
}
