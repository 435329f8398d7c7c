/*
 * Runs a pump that moves fluid through adjacent pipes at a dialled rate, paid for in FE from an
 * internal buffer that wire networks fill through a receive-only storage view. Each server tick it
 * rebuilds or solves its wire network, then recompute turns redstone, gate and managed-load state
 * plus the stored energy into an effective flow. The flow is paid for first, then turned into
 * pressure. That pressure is written onto the pump's own front and back connections and
 * periodically flooded outward through the pipe graph by a breadth-first walk and a recursive
 * endpoint search. Clients only receive the moved flow, which drives the spinner angle, the goggle
 * tooltip and the client-side draw figure.
 */
package com.alsator.blockentity;

import com.alsator.ModConfiguration;
import com.alsator.block.FluidPumpBlock;
import com.alsator.block.FluidPumpValueBoxTransform;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FeManagedState;
import com.alsator.power.FePriority;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.Gateable;
import com.alsator.power.PumpTier;
import com.alsator.power.WireTier;
import com.alsator.registry.ModItems;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.PipeConnection;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.createmod.catnip.math.BlockFace;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Mechanical fluid pump with an FE draw.
 * <p>
 * Flow is commanded by a scroll dial in <b>mB/t</b> ({@link FluidPumpValueBoxTransform}).
 * The pump stores FE and only moves liquid as fast as its {@code costFor(flow)}
 * FE/tick can be paid from its buffer. Energy is spent <em>before</em> applying
 * pressure, so a starved pump stops moving fluid immediately.
 * <p>
 * Each tick it asserts {@link #servedPressure} directly on its two front-line
 * pipe connections and re-floods the run when the pressure changes, or
 * periodically while running.
 */
public class FluidPumpBE extends SmartBlockEntity implements FeGridMember, FeManagedLoad, FeWireTerminal, Gateable, IHaveGoggleInformation {

    // ---- FE buffer ----------------------------------------------------------
    private int energy;

    // ---- state --------------------------------------------------------------
    /** Pressure currently asserted at both pipe ends (0 = idle). */
    private int servedPressure;
    /**
     * Starts at Integer.MIN_VALUE so the first recompute always sees a pressure change and floods
     * immediately, even when the served pressure is 0.
     */
    private int lastPressure = Integer.MIN_VALUE;
    /**
     * Counts only ticks spent running with nonzero pressure since the last flood; it is reset to 0
     * after every flood.
     */
    private int ticksSinceFlood;
    /**
     * With servedPressure above 0 and unchanged, floodRun runs once every 10 ticks; an idle pump
     * never refloods on this timer.
     */
    private static final int FLOOD_INTERVAL = 10;

    // ---- power --------------------------------------------------------------
    private int ratedDraw;
    /**
     * FE actually spent in the last recompute, equal to costFor(effectiveFlow).
     */
    private int measuredDraw;
    /** Game time of the last recompute that paid for flow. */
    private long lastPaidTick = Long.MIN_VALUE;
    /** mB/t actually moved this tick (server). */
    private int effectiveFlow;
    /**
     * Holds priority, lock, shed and suppression flags; recompute reads isSuppressed and
     * isForcedOff from it, and write/read persist its priority and lock ordinals.
     */
    private final FeManagedState managed = new FeManagedState();
    // Wire links (persisted).
    private final List<BlockPos> links = new ArrayList<>();
    /**
     * Keyed by BlockPos.asLong of each link so lookups work for any equal position instance; a
     * link with no entry reads as COPPER through tierOf.
     */
    private final Map<Long, WireTier> linkTiers = new HashMap<>();
    @Nullable
    private FeWireNetwork network;

    /** The scroll dial (mB/t). */
    @Nullable
    private ScrollValueBehaviour powerDial;

    // ---- client visuals -----------------------------------------------------
    /** Flow synced from the server for renderers. */
    private int syncedFlow;
    /**
     * Degrees of paddle rotation kept in [0, 360); prevClientAngle holds the previous tick's value
     * for interpolation.
     */
    private float clientAngle;
    private float prevClientAngle;

    /** Receive-only view of the FE buffer. */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        // Accepts only what fits below BUFFER, e.g. 63,900 stored and 500 offered gives 100
        // accepted; a simulated call reports the same amount without changing energy.
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // The difference can be negative only if energy exceeded BUFFER, which read prevents
            // by clamping; the check below then returns 0.
            int accepted = Math.min(maxReceive, BUFFER - energy);
            if (accepted <= 0) return 0;
            if (!simulate) {
                energy += accepted;
                setChanged();
            }
            return accepted;
        }

        // Extraction is refused, so the buffer is drained only by recompute paying for flow.
        @Override
        public int extractEnergy(int maxExtract, boolean simulate) { return 0; }

        @Override
        public int getEnergyStored() { return energy; }

        @Override
        public int getMaxEnergyStored() { return BUFFER; }

        @Override
        public boolean canExtract() { return false; }

        @Override
        public boolean canReceive() { return true; }
    };

    // ---- limits -------------------------------------------------------------
    private static final int BUFFER = 64_000;
    /**
     * Spin speed scales with the synced flow: 100 mB/t turns the paddles 50 degrees per tick.
     */
    private static final float SPIN_DEG_PER_MB = 0.5f;

    public FluidPumpBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    private PumpTier tier() {
        // Any block other than a FluidPumpBlock (for example while the state is being replaced) is
        // treated as MK_I, so tier-derived caps always have a value.
        return getBlockState().getBlock() instanceof FluidPumpBlock b ? b.tier() : PumpTier.MK_I;
    }

    private int maxFlow() {
        return tier().maxFlowMbPerTick();
    }

    private int maxPressure() {
        return tier().maxPressure();
    }

    private net.minecraft.core.Direction facing() {
        return getBlockState().hasProperty(FluidPumpBlock.FACING)
                ? getBlockState().getValue(FluidPumpBlock.FACING)
                : net.minecraft.core.Direction.NORTH;
    }

    /**
     * Negative configured costs are raised to 0. If reading the config value throws, 4.5 FE per mB
     * is used instead.
     */
    private static double feCostPerMb() {
        try {
            return Math.max(0, ModConfiguration.COMMON.pumpFeCostPerMb.get());
        } catch (Exception ignored) {
            return 4.5;
        }
    }

    /**
     * Rounds to the nearest FE. At 4.5 FE/mB, 10 mB costs 45 FE and 3 mB costs 13.5, which rounds
     * to 14 FE.
     */
    private static int costFor(int flowMb) {
        return (int) Math.round(flowMb * feCostPerMb());
    }

    // ---- behaviours ---------------------------------------------------------

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // The custom pipe behaviour is registered before the dial so FluidTransportBehaviour
        // lookups in this class find a PumpPipeBehaviour.
        behaviours.add(new PumpPipeBehaviour(this));
        powerDial = new ScrollValueBehaviour(
                Component.translatable("block.create_stats.fluid_pump.power"),
                this, new FluidPumpValueBoxTransform());
        // The dial range comes from the tier at the time behaviours are created.
        powerDial.between(0, maxFlow());
        powerDial.withFormatter(v -> v + " mB/t");
        powerDial.withCallback(v -> onDialChanged());
        behaviours.add(powerDial);
    }

    /** The dialled flow, clamped to the tier cap. */
    private int targetFlow() {
        // Clamps again, so a stored dial value above the current tier cap never reaches the flow
        // logic; with no dial yet the demand is 0.
        return powerDial == null ? 0 : Mth.clamp(powerDial.getValue(), 0, maxFlow());
    }

    private void onDialChanged() {
        setChanged();
        // Recomputing at once on the server makes a dial change take effect and flood without
        // waiting for the next tick.
        if (level != null && !level.isClientSide()) recompute();
    }

    // ---- server tick --------------------------------------------------------

    @Override
    public void tick() {
        // The client only animates from the synced flow; all energy, pressure and network work
        // happens on the server.
        super.tick();
        if (level == null) return;
        if (level.isClientSide()) {
            advanceClientSpin();
            return;
        }
        // The network is rebuilt when absent or marked dirty, then solved before recompute so the
        // flow decision sees the buffer after this tick's grid pass.
        if (network == null || network.isDirty()) FeWireNetwork.buildFrom(this);
        if (network != null) network.solveOnce(level);
        // Not PDU-managed → never shed.
        if (network == null || !network.isPduManaged(level.getGameTime())) setManagedShed(false);
        // Runs every tick, because energy is spent per tick of flow and pressure must be
        // reasserted.
        recompute();
        maybeSync();
    }

    /** Decide flow from energy, push pressure, run the re-flood heartbeat. */
    private void recompute() {
        // Shared by the tick, the dial callback and managed-state changes; a repeated call in the
        // same game tick replaces that tick's payment instead of paying again.
        if (level == null || level.isClientSide()) return;

        // 0. Redstone signal, gate or suppression switch the pump off.
        boolean off = level.hasNeighborSignal(worldPosition) || gated || managed.isSuppressed();

        // 1. Demand is the dialled rate (clamped to the tier cap). Off → 0.
        //    The rated draw only drops to 0 when forced off.
        int desired = off ? 0 : targetFlow();
        // Rated draw is what the dialled rate would cost, independent of the buffer; it becomes 0
        // under redstone, gating or a forced-off state, but not under suppression alone.
        ratedDraw = costFor(level.hasNeighborSignal(worldPosition) || gated || managed.isForcedOff() ? 0 : targetFlow());

        // Reduce the flow until the buffer can pay for it.
        if (level.getGameTime() == lastPaidTick) energy = Math.min(BUFFER, energy + measuredDraw);
        lastPaidTick = level.getGameTime();
        int demand = desired;      // water moved this tick
        // With a zero cost every flow is free, so the dialled rate passes unchanged and the buffer
        // is never touched.
        if (feCostPerMb() > 0) {
            while (demand > 0 && energy < costFor(demand)) demand--;
        }
        // Steps down 1 mB at a time until the buffer covers it: with 100 FE at 4.5 FE/mB and 40 mB
        // dialled, 23 mB would cost 104, so the pump moves 22 mB and spends 99 FE.
        measuredDraw = costFor(demand);
        if (measuredDraw > 0) {
            // An empty buffer leaves demand at 0, so pressure below drops to 0 on the same tick
            // the energy runs out.
            energy -= measuredDraw;  // spend BEFORE pushing pressure
            setChanged();
        }
        effectiveFlow = demand;

        // 2. Assert own pressure, then flood when the pressure changes
        //    and every FLOOD_INTERVAL ticks while running.
        servedPressure = Math.min(maxPressure(), demand * 2);
        assertOwnPressure();
        boolean pressureChanged = servedPressure != lastPressure;
        lastPressure = servedPressure;
        // The increment sits behind the pressure check, so the counter only advances while
        // running; a pressure change floods at once and restarts the 10-tick cycle.
        if (pressureChanged || (servedPressure > 0 && ++ticksSinceFlood >= FLOOD_INTERVAL)) {
            floodRun();
            ticksSinceFlood = 0;
        }
    }

    /**
     * Write the pressure directly onto both front-line connections: the back
     * side gets {@link #servedPressure} on one end of its pressure couple, the
     * front side on the other, and the remaining ends are zeroed.
     */
    private void assertOwnPressure() {
        // Without a transport behaviour there are no connections to write, so nothing is asserted.
        FluidTransportBehaviour ftb = getBehaviour(FluidTransportBehaviour.TYPE);
        if (ftb == null) return;
        net.minecraft.core.Direction face = facing();
        for (net.minecraft.core.Direction side : new net.minecraft.core.Direction[]{face, face.getOpposite()}) {
            PipeConnection conn = ftb.getConnection(side);
            if (conn == null) continue;
            // The back connection carries the pressure on its push end and the front connection on
            // its pull end; each connection's other end is forced to 0 so stale pressure from
            // earlier floods cannot remain.
            boolean push = (side == face.getOpposite());
            Couple<Float> p = conn.getPressure();
            p.set(push, (float) servedPressure);
            p.set(!push, 0f);
        }
    }

    /**
     * (Re)start the flood from both port sides: propagate the pipe change on
     * either side, wipe and re-assert our own pressure, then distribute the
     * pressure through the pipes in front and behind.
     */
    private void floodRun() {
        // Flooding touches neighbouring pipes and fluid networks, so it only runs on the server.
        if (level == null || level.isClientSide()) return;
        net.minecraft.core.Direction face = facing();
        BlockPos ahead = worldPosition.relative(face);
        BlockPos behind = worldPosition.relative(face.getOpposite());
        // Both neighbours are re-propagated first, so pipe changes on either side are picked up
        // before pressure is laid down.
        FluidPropagator.propagateChangedPipe(level, ahead, level.getBlockState(ahead));
        FluidPropagator.propagateChangedPipe(level, behind, level.getBlockState(behind));
        FluidTransportBehaviour ftb = getBehaviour(FluidTransportBehaviour.TYPE);
        // Wiping clears the pump's own connection pressures, so they are reasserted right after;
        // otherwise the pump would sit at 0 until the next tick.
        if (ftb != null) ftb.wipePressure();
        assertOwnPressure();
        // An idle pump still wipes and re-propagates, which clears the pressure it left in the
        // pipes, but skips distributing any new pressure.
        if (servedPressure > 0) {
            distributePressureTo(face, servedPressure);
            distributePressureTo(face.getOpposite(), servedPressure);
        }
    }

    /**
     * Distribute pressure from one port, following the algorithm of Create's
     * {@code PumpBlockEntity.distributePressureTo}: walk the connected pipes
     * (up to the pump range) recording the flow direction of each face, collect
     * the endpoints, keep only the paths that reach one, and add the pressure,
     * split by the number of faces at each distance, to those pipes.
     */
    private void distributePressureTo(net.minecraft.core.Direction side, float pressure) {
        // pull is true for the back port, where fluid is drawn in; every face recorded below
        // stores whether flow on it runs toward the pump side (pull) or away.
        if (level == null || pressure <= 0) return;
        boolean pull = (side == facing().getOpposite());  // from the suction port = extraction
        BlockFace start = new BlockFace(worldPosition, side);
        Set<BlockFace> targets = new HashSet<>();
        Map<BlockPos, Pair<Integer, Map<net.minecraft.core.Direction, Boolean>>> pipeGraph = new HashMap<>();
        // Only the pushing side resets the affected fluid networks.
        if (!pull)
            com.simibubi.create.content.fluids.FluidPropagator.resetAffectedFluidNetworks(level, worldPosition, side.getOpposite());
        // If the block directly across the port is already an endpoint, no pipe chain exists on
        // this side and no pipe pressure is added.
        if (hasReachedValidEndpoint(level, start, pull)) return;
        // The map records, per position, its distance from the pump and the direction flag of each
        // face used; the pump itself is distance 0 and its first neighbour distance 1, with
        // opposite flags on the shared face.
        pipeGraph.computeIfAbsent(worldPosition, $ -> Pair.of(0, new java.util.IdentityHashMap<>()))
                .getSecond().put(side, pull);
        pipeGraph.computeIfAbsent(start.getConnectedPos(), $ -> Pair.of(1, new java.util.IdentityHashMap<>()))
                .getSecond().put(side.getOpposite(), !pull);

        // Entries are removed from the front and appended at the back, so positions are visited in
        // order of nondecreasing distance.
        List<Pair<Integer, BlockPos>> frontier = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        int pumpRange = com.simibubi.create.content.fluids.FluidPropagator.getPumpRange();
        frontier.add(Pair.of(1, start.getConnectedPos()));
        while (!frontier.isEmpty()) {
            Pair<Integer, BlockPos> entry = frontier.remove(0);
            int distance = entry.getFirst();
            BlockPos currentPos = entry.getSecond();
            if (!level.isLoaded(currentPos)) continue;
            // A position reached twice is expanded only once, from its first and therefore
            // shortest route.
            if (!visited.add(currentPos)) continue;
            BlockState currentState = level.getBlockState(currentPos);
            FluidTransportBehaviour pipe = com.simibubi.create.content.fluids.FluidPropagator.getPipe(level, currentPos);
            if (pipe == null) continue;
            for (net.minecraft.core.Direction face : com.simibubi.create.content.fluids.FluidPropagator.getPipeConnections(currentState, pipe)) {
                BlockFace blockFace = new BlockFace(currentPos, face);
                BlockPos connectedPos = blockFace.getConnectedPos();
                if (!level.isLoaded(connectedPos) || blockFace.isEquivalent(start)) continue;
                // A face leading to an endpoint is recorded as a target and not walked further.
                if (hasReachedValidEndpoint(level, blockFace, pull)) {
                    pipeGraph.computeIfAbsent(currentPos, $ -> Pair.of(distance, new java.util.IdentityHashMap<>()))
                            .getSecond().put(face, pull);
                    targets.add(blockFace);
                    continue;
                }
                FluidTransportBehaviour behaviour = com.simibubi.create.content.fluids.FluidPropagator.getPipe(level, connectedPos);
                // Other pumps of this type or Create's pumps block the walk, so pressure never
                // crosses into a different pump's run.
                if (behaviour == null || behaviour instanceof PumpPipeBehaviour
                        || visited.contains(connectedPos)) continue;
                // Growth stops once the next position would reach the pump range, e.g. with a
                // range of 16 nothing past distance 15 is added.
                if (distance + 1 >= pumpRange
                        || level.getBlockEntity(connectedPos) instanceof PumpBlockEntity) continue;
                pipeGraph.computeIfAbsent(currentPos, $ -> Pair.of(distance, new java.util.IdentityHashMap<>()))
                        .getSecond().put(face, pull);
                pipeGraph.computeIfAbsent(connectedPos, $ -> Pair.of(distance + 1, new java.util.IdentityHashMap<>()))
                        .getSecond().put(face.getOpposite(), !pull);
                frontier.add(Pair.of(distance + 1, connectedPos));
            }
        }
        Map<Integer, Set<BlockFace>> validTargets = new HashMap<>();
        // The search begins on the pump's own position entered from the side opposite the port, so
        // the port face itself is the first face followed.
        BlockFace searchStart = new BlockFace(start.getPos(), start.getOppositeFace());
        searchForEndpointRecursively(pipeGraph, targets, validTargets, searchStart, pull);
        for (Set<BlockFace> set : validTargets.values()) {
            // Pressure at each distance is split across the faces found there: 3 faces get
            // pressure/2 each, while 1 or 2 faces each get the full amount.
            int weight = Math.max(1, set.size() - 1);
            for (BlockFace face : set) {
                BlockPos currentPos = face.getPos();
                net.minecraft.core.Direction direction = face.getFace();
                // The pump's own connections already carry the asserted pressure, so its position
                // is skipped here.
                if (currentPos.equals(worldPosition)) continue;
                var currentEntry = pipeGraph.get(currentPos);
                if (currentEntry == null) continue;
                Boolean validFace = currentEntry.getSecond().get(direction);
                // Only faces recorded during the walk receive pressure, using the direction flag
                // stored for that face.
                if (validFace == null) continue;
                FluidTransportBehaviour pipeBehaviour = com.simibubi.create.content.fluids.FluidPropagator.getPipe(level, currentPos);
                if (pipeBehaviour == null) continue;
                pipeBehaviour.addPressure(direction, validFace, pressure / weight);
            }
        }
    }

    /** Collect, by distance, the faces on paths that lead to a target; true if one was reached. */
    private boolean searchForEndpointRecursively(Map<BlockPos, Pair<Integer, Map<net.minecraft.core.Direction, Boolean>>> section,
                                                 Set<BlockFace> targets, Map<Integer, Set<BlockFace>> validTargets,
                                                 BlockFace currentFace, boolean pull) {
        // Positions the walk never recorded end the branch with no target.
        BlockPos current = currentFace.getPos();
        var entry = section.get(current);
        if (entry == null) return false;
        int distance = entry.getFirst();
        Map<net.minecraft.core.Direction, Boolean> map = entry.getSecond();
        boolean encounteredTarget = false;
        for (net.minecraft.core.Direction face : net.minecraft.core.Direction.values()) {
            // The face the search came in through is skipped, which keeps it from walking straight
            // back.
            if (face == currentFace.getFace() || !map.containsKey(face)) continue;
            BlockFace localFace = new BlockFace(current, face);
            if (targets.contains(localFace)) {
                validTargets.computeIfAbsent(distance, $ -> new HashSet<>()).add(localFace);
                encounteredTarget = true;
                continue;
            }
            // A face whose flag differs from pull points back toward the pump on this run and is
            // not followed.
            if (map.get(face) != pull) continue;  // only follow faces flowing the same way
            // The neighbour is entered through the matching opposite face, so the recursion moves
            // outward one pipe at a time.
            if (searchForEndpointRecursively(section, targets, validTargets,
                    new BlockFace(current.relative(face), face.getOpposite()), pull))
                encounteredTarget = true;
            else
                continue;
            // Only faces whose branch reached a target are kept, so dead-end side branches receive
            // no pressure.
            validTargets.computeIfAbsent(distance, $ -> new HashSet<>()).add(localFace);
        }
        // The entry face is recorded too when any branch below it reached a target, which marks
        // the whole path back to the pump.
        if (encounteredTarget)
            validTargets.computeIfAbsent(distance, $ -> new HashSet<>()).add(currentFace);
        return encounteredTarget;
    }

    /** An endpoint is a fluid handler or an open end, unless a pipe there can carry the flow on. */
    private boolean hasReachedValidEndpoint(net.minecraft.world.level.LevelAccessor world,
                                            BlockFace blockFace, boolean pull) {
        // Checks the block on the far side of the face; the face itself belongs to the pipe being
        // walked.
        BlockPos connectedPos = blockFace.getConnectedPos();
        BlockState state = world.getBlockState(connectedPos);
        BlockEntity blockEntity = world.getBlockEntity(connectedPos);
        net.minecraft.core.Direction face = blockFace.getFace();
        FluidTransportBehaviour pipe = com.simibubi.create.content.fluids.FluidPropagator.getPipe(world, connectedPos);
        // A pipe that can accept flow back through this face continues the run, so it is never an
        // endpoint.
        if (pipe != null && pipe.canHaveFlowToward(state, blockFace.getOppositeFace())) return false;
        // A block entity exposing a fluid handler on the facing side ends the path as a fluid
        // source or sink.
        if (blockEntity != null && blockEntity.getLevel() != null
                && blockEntity.getLevel().getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK,
                        blockEntity.getBlockPos(), face.getOpposite()) != null)
            return true;
        // Otherwise Create decides whether the face opens into the world.
        return com.simibubi.create.content.fluids.FluidPropagator.isOpenEnd(world, blockFace.getPos(), face);
    }

    /**
     * Starts at -1 so the first comparison treats the pump as not running.
     */
    private int lastSyncedFlow = -1;
    /**
     * Set through setGated and persisted; recompute treats it like a redstone signal.
     */
    private boolean gated;

    private void maybeSync() {
        // A switch between idle and running always syncs, while smaller changes are batched. With
        // a cap of 100 mB/t the threshold is max(2, 6) = 6, so the flow must move by more than 6
        // mB/t.
        boolean runningChanged = (effectiveFlow > 0) != (lastSyncedFlow > 0);
        boolean flowChanged = Math.abs(effectiveFlow - lastSyncedFlow) > Math.max(2, maxFlow() / 16);
        if (runningChanged || flowChanged) {
            lastSyncedFlow = effectiveFlow;
            sendData();
        }
    }

    // ---- pipe behaviour -----------------------------------------------------

    /** Only allows flow along the pump's front/back pipe axis. */
    private class PumpPipeBehaviour extends FluidTransportBehaviour {
        /**
         * Replaces the default transport behaviour so the pump only joins the pipe network on its
         * facing axis.
         */
        PumpPipeBehaviour(SmartBlockEntity be) { super(be); }

        @Override
        public boolean canHaveFlowToward(BlockState pipeState, net.minecraft.core.Direction direction) {
            // A state without FACING is treated as facing north, which keeps the north-south axis.
            net.minecraft.core.Direction face = pipeState.hasProperty(FluidPumpBlock.FACING)
                    ? pipeState.getValue(FluidPumpBlock.FACING) : net.minecraft.core.Direction.NORTH;
            // Only the axis is compared, so both the front and back faces connect; a north-facing
            // pump accepts north and south.
            return direction.getAxis() == face.getAxis();
        }
    }

    // ---- FeGridMember -------------------------------------------------------

    @Override public long nodeKey() { return worldPosition.asLong(); }
    // The pump reports no internal buffer to the grid; its FE is taken in through attachedStorage().
    @Override public int storedEnergy() { return 0; }
    /**
     * Ignored because the buffer is only filled through energyView.
     */
    @Override public void setStoredEnergy(int e) {}
    @Override public int bufferCapacity() { return 0; }
    // Per-port ceiling = twice what full flow costs.
    @Override public int transferRate() { return costFor(tier().maxFlowMbPerTick()) * 2; }
    @Override public net.neoforged.neoforge.energy.IEnergyStorage attachedStorage() { return energyView; }

    public IEnergyStorage energyHandle() { return energyView; }

    @Override public BlockPos terminalPos() { return worldPosition; }
    /**
     * A removed pump, or one now in a different level, counts as gone to the network.
     */
    @Override public boolean isGone(net.minecraft.world.level.Level level) { return this.isRemoved() || this.getLevel() != level; }
    @Override public void setLastFlow(int flow) {}       // ignored
    @Override public void adoptNetwork(FeWireNetwork n) { network = n; }
    @Override @javax.annotation.Nullable public FeWireNetwork network() { return network; }
    /**
     * Marks the old network dirty before dropping it, so the next tick rebuilds the network and
     * any other members see the change.
     */
    @Override public void invalidateNetwork() {
        if (network != null) { network.markDirty(); network = null; }
    }
    @Override public List<BlockPos> links() { return links; }
    @Override public WireTier tierOf(BlockPos panel) { return linkTiers.getOrDefault(panel.asLong(), WireTier.COPPER); }
    @Override public void addLink(BlockPos panel, WireTier tier) {
        // An immutable copy is stored so later mutation of the caller's position cannot corrupt
        // the list or the tier key.
        BlockPos immutable = panel.immutable();
        links.add(immutable);
        linkTiers.put(immutable.asLong(), tier == null ? WireTier.COPPER : tier);
        syncLinks();
    }
    /**
     * The tier entry is removed even when the position is not in the list; a resync only happens
     * if a link was actually removed.
     */
    @Override public void removeDeadLink(BlockPos panel) {
        linkTiers.remove(panel.asLong());
        if (links.remove(panel)) syncLinks();
    }
    /**
     * Only the server drops items and unlinks, so wires are not duplicated on the client.
     */
    @Override public void dropWiresAndUnlinkAll() {
        if (level == null || level.isClientSide()) return;
        java.util.Map<WireTier, Integer> dropped = new java.util.EnumMap<>(WireTier.class);
        // Iterates a copy because the other terminal's callback may modify link lists while this
        // loop runs.
        for (BlockPos panel : new ArrayList<>(links)) {
            dropped.merge(tierOf(panel), 1, Integer::sum);
            // Stud panels and other terminals each forget this pump, so neither end keeps a
            // dangling link.
            if (level.getBlockEntity(panel) instanceof FeStudPanel studPanel) studPanel.forgetLinksTo(worldPosition);
            else if (level.getBlockEntity(panel) instanceof FeWireTerminal terminal && terminal != this)
                terminal.removeDeadLink(worldPosition);
        }
        links.clear();
        linkTiers.clear();
        syncLinks();
        // Drops one stack per tier: three copper links and one link of another tier drop two
        // stacks.
        for (var drop : dropped.entrySet())
            net.minecraft.world.level.block.Block.popResource(level, worldPosition,
                    new net.minecraft.world.item.ItemStack(ModItems.wireItem(drop.getKey()), drop.getValue()));
    }
    /**
     * Any link change saves, discards the network so it is rebuilt, and pushes a block update to
     * clients (flag 2).
     */
    private void syncLinks() {
        setChanged();
        invalidateNetwork();
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    // ---- FeManagedLoad ------------------------------------------------------

    @Override public FePriority managedPriority() { return managed.priority(); }
    /**
     * Priority only changes how the grid ranks this load, so it saves without recomputing.
     */
    @Override public void setManagedPriority(FePriority p) { managed.setPriority(p); setChanged(); }
    @Override public FeLock managedLock() { return managed.lock(); }
    /**
     * A lock change can force the pump off, so it recomputes at once.
     */
    @Override public void setManagedLock(FeLock l) { managed.setLock(l); refresh(); }
    @Override public void setManagedShed(boolean s) {
        // Returns early on no change, which stops the per-tick shed reset from recomputing every
        // tick.
        if (managed.isShed() == s) return;
        managed.setShed(s);
        refresh();
    }
    @Override public boolean isManagedShed() { return managed.isShed(); }
    @Override public int ratedDrawFePerTick() { return ratedDraw; }
    @Override public int measuredDrawFePerTick() {
        // On the client, the draw is derived from the synced flow.
        return (level != null && level.isClientSide()) ? costFor(shownFlow()) : measuredDraw;
    }

    /**
     * Runs recompute immediately on the server so a managed-state change affects flow this tick.
     */
    private void refresh() {
        setChanged();
        if (level != null && !level.isClientSide()) recompute();
    }

    // ---- visuals / save -----------------------------------------------------

    /** Flow for renderers/UI (server truth or client-synced). */
    public int shownFlow() {
        // The client value is the last synced flow, clamped to the tier cap when read.
        return (level != null && level.isClientSide()) ? syncedFlow : effectiveFlow;
    }

    /** Paddle angle for the spinner model (client lerps between ticks). */
    public float renderAngle(float pt) {
        // pt is the partial tick between 0 and 1, interpolating from the previous tick's angle to
        // the current one.
        return Mth.lerp(pt, prevClientAngle, clientAngle);
    }

    private void advanceClientSpin() {
        prevClientAngle = clientAngle;
        clientAngle += syncedFlow * SPIN_DEG_PER_MB;
        // Both angles drop by 360 together, so the interpolation never sweeps backwards across the
        // wrap point.
        if (clientAngle >= 360) { clientAngle -= 360; prevClientAngle -= 360; }
    }

    // ---- Create goggle tooltip ----------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean sneaking) {
        // ROOT keeps the grouping separators fixed regardless of the player's locale.
        final java.util.Locale R = java.util.Locale.ROOT;
        int flow = shownFlow();
        int target = targetFlow();
        // The shown draw is derived from the flow, so it matches the buffer-limited rate rather
        // than the dial.
        int drawn = costFor(flow);
        tooltip.add(gogglePad(Component.translatable(getBlockState().getBlock().getDescriptionId())
                .withStyle(ChatFormatting.GRAY)));
        tooltip.add(gogglePad(Component.literal(flow > 0
                        ? String.format(R, "Moving %,d mB/t", flow)
                        : "Idle")
                .withStyle(flow > 0 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)));
        // Gold marks a dial set higher than the actual flow, as happens when starved, switched off
        // or gated.
        tooltip.add(gogglePad(Component.literal(String.format(R, "Dial: %,d mB/t", target))
                .withStyle(flow < target ? ChatFormatting.GOLD : ChatFormatting.GRAY)));
        if (drawn > 0)
            tooltip.add(gogglePad(Component.literal(String.format(R, "Drawing: %,d FE/t", drawn))
                    .withStyle(ChatFormatting.AQUA)));
        return true;
    }

    private static Component gogglePad(Component text) {
        return Component.literal("    ").append(text);
    }

    @Override
    public void setGated(boolean g) { if (gated == g) return; gated = g; setChanged(); }

    @Override
    public boolean isGated() { return gated; }

    @Override
    public void writeSafe(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.writeSafe(tag, registries);
        // The safe copy always records the default priority rather than the current one.
        tag.putInt("Priority", FePriority.DEFAULT.ordinal());
    }

    @Override
    protected void write(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Energy", energy);
        tag.putInt("Priority", managed.priorityOrdinal());
        tag.putBoolean("Gated", gated);
        tag.putInt("Lock", managed.lockOrdinal());
        // The two arrays share an index, so tier i belongs to link i.
        long[] la = new long[links.size()]; byte[] lt = new byte[links.size()];
        for (int i = 0; i < links.size(); i++) { la[i] = links.get(i).asLong(); lt[i] = (byte) tierOf(links.get(i)).ordinal(); }
        tag.putLongArray("Links", la);
        tag.putByteArray("LinkTiers", lt);
        // Only client packets carry the moved flow; it is not saved to disk.
        if (clientPacket) tag.putInt("Flow", effectiveFlow);
    }

    @Override
    protected void read(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Clamped so corrupt or oversized saved values cannot exceed BUFFER or go negative.
        energy = Mth.clamp(tag.getInt("Energy"), 0, BUFFER);
        managed.load(tag.getInt("Priority"), tag.getInt("Lock"));
        gated = tag.getBoolean("Gated");
        links.clear(); linkTiers.clear();
        long[] la = tag.getLongArray("Links"); byte[] lt = tag.getByteArray("LinkTiers");
        // A link without a matching tier byte gets no tier entry and reads as COPPER through
        // tierOf.
        for (int i = 0; i < la.length; i++) { BlockPos b = BlockPos.of(la[i]); links.add(b); if (i < lt.length) linkTiers.put(la[i], WireTier.byOrdinal(lt[i])); }
        // Clamped to the current tier cap, so spin speed and client draw stay in range.
        if (clientPacket) syncedFlow = Mth.clamp(tag.getInt("Flow"), 0, maxFlow());
    }
}
