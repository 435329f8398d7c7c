/*
 * Splits this block's stored energy budget across nine numbered legs of grid nodes and reports the
 * result to attached stations and to telemetry fields. serveAcrossLegs groups nodes by leg and
 * runs one delivery round, or a critical round followed by a round for the rest. It then serves
 * the extra parallel feeds out of whatever budget remains. Per-node demand comes from the
 * demandByNode cache or from a profile built from the device itself. branchFlowByNode and
 * legOutflow are shared across a tick's rounds, so later room checks see what earlier rounds
 * already delivered.
 */
package com.alsator.blockentity;
import com.alsator.compat.CreateAdditionCompatHelper;
import com.alsator.compat.NewAgeCompatHelper;
import com.alsator.power.BurstRelief;
import com.alsator.power.FeBoardPeer;
import com.alsator.power.FeBurstSource;
import com.alsator.power.FeConsumer;
import com.alsator.power.FeDeviceDemand;
import com.alsator.power.FeForecastingSource;
import com.alsator.power.FeGridMember;
import com.alsator.power.FeGridNode;
import com.alsator.power.FeGridSolver;
import com.alsator.power.FeLock;
import com.alsator.power.FeManagedLoad;
import com.alsator.power.FePriority;
import com.alsator.power.FeRatedLoad;
import com.alsator.power.FeRates;
import com.alsator.power.FeStationFeed;
import com.alsator.power.FeStationLoad;
import com.alsator.power.FeStudPanel;
import com.alsator.power.FeSupply;
import com.alsator.power.FeWireNetwork;
import com.alsator.power.FeWireTerminal;
import com.alsator.power.PduLegPlan;
import com.alsator.power.PduLegShare;
import com.alsator.power.PduLoadModel;
import com.alsator.power.PduMode;
import com.alsator.power.PduReason;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class PowerDistributionUnitBE extends BlockEntity implements FeStudPanel, FeManagedLoad, FeBoardPeer, FeSupply, FeForecastingSource, IHaveGoggleInformation {
    /**
     * The budget that serveAcrossLegs hands to its rounds; every round and parallel pass gets what
     * this total leaves after the earlier ones.
     */
    private int energy;
    /**
     * Post-incremented once per serveAcrossLegs call, so each call passes a fresh cursor value
     * both to runRound and to the board share split.
     */
    private int legCursor;
    private final PduLoadModel loadModel = new PduLoadModel();
    /**
     * Checked first by demandOf; nodes missing here fall back to a profile built on the spot by
     * profileOf.
     */
    private final Map<Long, FeDeviceDemand> demandByNode = new HashMap<>();
    // sentinel: no upstream read has happened yet
    private long lastSupplyReadTick = -4611686018427387904L;
    private boolean lastThroughputLimited;
    private int lastCeiling;
    private Map<Long, PduReason> lastReasons = Map.of();
    private int lastGeneration;
    private int lastDemand;
    private int lastBudget;
    private int lastServedDemand;
    private int lastScreenedDemand;
    private int lastScreenedShed;
    private int lastDealSupply;
    /**
     * MAX_VALUE stands for no predicted shortfall, and idleTelemetry resets it to that.
     */
    private int lastEnduranceTicks = Integer.MAX_VALUE;
    private boolean lastSurplus;
    /**
     * A negative value means no sample yet, so the next reading is taken as it is rather than
     * blended in; the two fields below work the same way.
     */
    private float smoothGen = -1.0F;
    private float smoothDemand = -1.0F;
    private float smoothScreenedDemand = -1.0F;

    /**
     * When this is empty, serveAcrossLegs passes null board caps and gateBoardsToSpare returns no
     * boards.
     */
    private final List<BoardLink> branchBoards = new ArrayList<>();
    /**
     * Grows by every positive amount that bookBoardExport books as export.
     */
    private int boardFeedAccumulator;
    private int lastBoardDemand;

    /** An extra leg that feeds the same node alongside its own leg. */
    private record ParallelFeed(int leg, FeGridNode node) {}

    /**
     * List order matters: serveParallelFeeds stops reading a node's list at the first feed of
     * another priority or once the node has no room left.
     */
    private final Map<Long, List<ParallelFeed>> parallelFeeds = new HashMap<>(2);
    /**
     * Maps a node key to its leg-to-network map. talkToStations skips nodes without an entry, and
     * stationStudLegs matches networks by identity, not equality.
     */
    private final Map<Long, Map<Integer, FeWireNetwork>> stationLegNetworks = new HashMap<>(2);
    /**
     * Per-leg share arrays indexed by leg, used to cap a parallel feed only when
     * serveParallelFeeds is given node caps.
     */
    private Map<Long, int[]> lastStationShares = Map.of();
    /**
     * Running flow per node for the tick; board snapshots taken before a round and compared after
     * it measure what the boards received.
     */
    private final Map<Long, Integer> branchFlowByNode = new HashMap<>();
    /**
     * Per-leg outflow, read by legRoom and raised by spendLeg when a parallel feed delivers.
     */
    private final int[] legOutflow;
    /**
     * Cap keys per node; burstReliefOf counts a node as servable only when this list is absent,
     * empty or capRoom is positive.
     */
    private final Map<Long, List<Long>> capsOfNode;
    @Nullable
    private PduLegPlan.Screened lastScreened;
    private PduMode mode;

    /** Sends every attached station its per-stud feed for this tick. */
    private void talkToStations(List<FeGridNode> nodes) {
        // Nothing to send without attached station networks or a level.
        if (stationLegNetworks.isEmpty() || level == null) {
            return;
        }
        long gameTime = level.getGameTime();
        // The screened plan is used only in AUTO mode; otherwise each station's feed is worked out
        // from spare leg capacity.
        boolean useScreened = mode == PduMode.AUTO && lastScreened != null;
        // Built lazily at most once per call and shared by every station that has no screened fit.
        int[] otherLegDemand = null;
        for (FeGridNode node : nodes) {
            long nodeKey = node.nodeKey();
            Map<Integer, FeWireNetwork> legNetworks = stationLegNetworks.get(nodeKey);
            FeStationLoad station = stationOf(node);
            if (legNetworks == null || station == null) {
                continue;
            }
            int[] studLegs = stationStudLegs(station, legNetworks);
            int[] liveLegs = liveLegsOf(legNetworks.keySet());
            PduLegPlan.StationFit fit = useScreened ? lastScreened.stations().get(nodeKey) : null;
            int carried;
            int demand;
            int[] shares;
            PduReason reason;
            if (fit != null) {
                carried = fit.carried();
                demand = fit.demand();
                // A screened fit with no share entry gets an all-zero nine-leg array, so its studs
                // receive nothing.
                shares = lastScreened.shares().getOrDefault(nodeKey, new int[9]);
                reason = lastReasons.getOrDefault(nodeKey, PduReason.RUNNING);
            } else {
                if (otherLegDemand == null) {
                    // steady demand per leg of every load that is not a station and not locked off
                    otherLegDemand = new int[9];
                    for (FeGridNode other : nodes) {
                        if (stationOf(other) == null && lockOf(other) != FeLock.FORCE_OFF) {
                            int leg = legOf(other);
                            // Legs outside 0 to 8 are left out of the per-leg totals.
                            if (leg >= 0 && leg < 9) {
                                otherLegDemand[leg] = FeRates.plus(otherLegDemand[leg], Math.max(0, steadyDemandOf(other)));
                            }
                        }
                    }
                }
                // Spare per live leg is its ceiling minus the other loads on it, floored at zero.
                // For example, ceiling 1000 on legs 2 and 5 with 300 of other demand on leg 2
                // gives spare 700 and 1000, so carried is 1700.
                int[] legSpare = new int[9];
                long spareTotal = 0L;
                for (int leg : liveLegs) {
                    legSpare[leg] = Math.max(0, legCeiling(leg) - otherLegDemand[leg]);
                    spareTotal += (long) legSpare[leg];
                }
                // The total is summed as a long and clamped, so many large ceilings cannot
                // overflow carried.
                carried = (int) Math.min(Integer.MAX_VALUE, spareTotal);
                demand = Math.max(0, steadyDemandOf(node));
                shares = PduLegPlan.split(demand, liveLegs, legSpare);
                // No energised leg means the breaker is open; spare below the station's steady
                // demand means the wire is short.
                reason = liveLegs.length == 0 ? PduReason.BREAKER_OPEN
                        : carried < demand ? PduReason.WIRE_SHORT : PduReason.RUNNING;
            }
            // A forced-off lock overrides both paths, zeroing every share whether or not a
            // screened fit exists.
            if (lockOf(node) == FeLock.FORCE_OFF) {
                shares = new int[9];
                reason = PduReason.LOCKED_OFF;
            }
            // Each stud gets the share of its own leg, or 0 if unwired. The second stud gets 0
            // when it sits on the same leg as the first, so one share is not sent twice; the last
            // argument is the current game time plus 10.
            station.acceptBoardFeed(new FeStationFeed(worldPosition.asLong(), studLegs[0], studLegs[1],
                    studLegs[0] >= 0 && isLegEnergised(studLegs[0]), studLegs[1] >= 0 && isLegEnergised(studLegs[1]),
                    studLegs[0] >= 0 && studLegs[0] < shares.length ? shares[studLegs[0]] : 0,
                    studLegs[1] >= 0 && studLegs[1] < shares.length && studLegs[1] != studLegs[0] ? shares[studLegs[1]] : 0,
                    carried, demand, reason, linkedShortInTicks(), linkedReserveRate(), gameTime + 10L));
        }
    }

    /** The leg each of the station's two studs is wired to, or -1. */
    private int[] stationStudLegs(FeStationLoad station, Map<Integer, FeWireNetwork> legNetworks) {
        // -1 marks a stud that matched no leg.
        int[] legs = {-1, -1};
        Set<Integer> taken = new HashSet<>(2);
        for (int stud = 0; stud < 2; stud++) {
            BlockPos farEnd = station.studFarEnd(stud);
            // Studs with no far end, studs ending at this panel, and studs ending in unloaded
            // chunks are left for the second pass or stay unwired.
            if (farEnd != null && !farEnd.equals(worldPosition) && level.isLoaded(farEnd)) {
                FeWireNetwork network = FeWireNetwork.liveNetworkOf(level.getBlockEntity(farEnd));
                if (network != null) {
                    // Iterating a TreeMap tries the lowest leg number first, and the taken set
                    // stops both studs from claiming the same leg.
                    for (Map.Entry<Integer, FeWireNetwork> entry : new TreeMap<>(legNetworks).entrySet()) {
                        if (entry.getValue() == network && !taken.contains(entry.getKey())) {
                            legs[stud] = entry.getKey();
                            taken.add(entry.getKey());
                            break;
                        }
                    }
                }
            }
        }
        // studs wired straight to this panel take the lowest free leg
        for (int stud = 0; stud < 2; stud++) {
            // Runs after all network matches, so studs wired straight to this panel only get legs
            // the matched studs left. For example, with legs {1,3} and stud 0 matched to 3, a
            // directly wired stud 1 gets leg 1.
            if (legs[stud] < 0 && worldPosition.equals(station.studFarEnd(stud))) {
                for (int leg : new TreeSet<>(legNetworks.keySet())) {
                    if (!taken.contains(leg)) {
                        legs[stud] = leg;
                        taken.add(leg);
                        break;
                    }
                }
            }
        }
        return legs;
    }

    /**
     * Returns the energised legs in ascending order, which is the order PduLegPlan.split receives
     * them in.
     */
    private int[] liveLegsOf(Set<Integer> legs) {
        return legs.stream().filter(this::isLegEnergised).sorted().mapToInt(Integer::intValue).toArray();
    }

    @Nullable
    private FeStationLoad stationOf(FeGridNode node) {
        if (node instanceof FeStationLoad station) {
            return station;
        }
        return node instanceof FeGridMember member && attachedBlockEntity(member) instanceof FeStationLoad attached ? attached
                : null;
    }

    /**
     * Uses the same two-step lookup as stationOf: the node itself, then its attached block entity.
     */
    private boolean feedsInParallel(FeGridNode node) {
        if (node instanceof FeWireTerminal terminal) {
            return terminal.feedsInParallel();
        }
        return node instanceof FeGridMember member && attachedBlockEntity(member) instanceof FeWireTerminal attached
                && attached.feedsInParallel();
    }

    /**
     * Returns the legs in the node's feed-list order, or an empty array when it has no parallel
     * feeds.
     */
    private int[] alsoLegsOf(FeGridNode node) {
        List<ParallelFeed> feeds = parallelFeeds.get(node.nodeKey());
        if (feeds != null && !feeds.isEmpty()) {
            int[] legs = new int[feeds.size()];
            for (int index = 0; index < legs.length; index++) {
                legs[index] = feeds.get(index).leg();
            }
            return legs;
        }
        return new int[0];
    }

    /** Serves parallel feeds of the given priority (any if negative) out of the budget; returns FE delivered. */
    private int serveParallelFeeds(int priorityOrdinal, @Nullable Map<Long, Integer> nodeCaps, int budget) {
        // No feeds or no budget means nothing is delivered and no flow is recorded.
        if (parallelFeeds.isEmpty() || budget <= 0) {
            return 0;
        }
        int delivered = 0;
        for (Map.Entry<Long, List<ParallelFeed>> entry : parallelFeeds.entrySet()) {
            long nodeKey = entry.getKey();
            // With no cap map every node is unlimited; with one, nodes missing from it are skipped
            // entirely.
            Integer cap = nodeCaps == null ? Integer.valueOf(Integer.MAX_VALUE) : nodeCaps.get(nodeKey);
            if (cap == null) {
                continue;
            }
            for (ParallelFeed feed : entry.getValue()) {
                if (budget - delivered <= 0) {
                    return delivered;
                }
                // A feed of another priority ends this node's list, not just this feed.
                if (priorityOrdinal >= 0 && priorityOrdinalOf(feed.node()) != priorityOrdinal) {
                    break;
                }
                if (!isLegEnergised(feed.leg())) {
                    continue;
                }
                // Node room is the cap minus flow already recorded for the node this tick.
                int nodeRoom = cap >= Integer.MAX_VALUE ? Integer.MAX_VALUE
                        : cap - branchFlowByNode.getOrDefault(nodeKey, 0);
                if (nodeRoom <= 0) {
                    break;
                }
                int[] shares = nodeCaps == null ? null : lastStationShares.get(nodeKey);
                // The amount is the smallest of node room, leg share, leg room and budget left.
                // For example, room 500, share 200, leg room 300 and 1000 left gives 200.
                int amount = Math.min(Math.min(Math.min(nodeRoom,
                        shares != null && feed.leg() < shares.length ? shares[feed.leg()] : Integer.MAX_VALUE),
                        legRoom(legOutflow, feed.leg())), budget - delivered);
                if (amount <= 0) {
                    continue;
                }
                // Only the amount actually sent is charged to the leg and counted as delivered.
                int sent = FeGridSolver.deliver(List.of(feed.node()), amount, 0, branchFlowByNode, null);
                if (sent > 0) {
                    spendLeg(legOutflow, feed.leg(), sent);
                    delivered += sent;
                }
            }
        }
        return delivered;
    }

    /**
     * True when any of the node's parallel feeds sits on an energised leg that still has room.
     */
    private boolean parallelRoom(FeGridNode node) {
        List<ParallelFeed> feeds = parallelFeeds.get(node.nodeKey());
        if (feeds == null) {
            return false;
        }
        for (ParallelFeed feed : feeds) {
            if (isLegEnergised(feed.leg()) && legRoom(legOutflow, feed.leg()) > 0) {
                return true;
            }
        }
        return false;
    }

    private FeDeviceDemand demandOf(FeGridNode node) {
        FeDeviceDemand demand = demandByNode.get(node.nodeKey());
        return demand != null ? demand : profileOf(node);
    }

    private int steadyDemandOf(FeGridNode node) {
        return demandOf(node).steady();
    }

    /**
     * A node counts as servable when its own leg or a parallel feed has room, its caps allow flow,
     * and neither its key nor its split key is blocked by the screened plan.
     */
    private int burstReliefOf(List<FeGridNode> nodes) {
        BurstRelief relief = new BurstRelief();
        Map<Long, ?> blocked = mode == PduMode.AUTO && lastScreened != null ? lastScreened.blocked() : Map.of();
        for (FeGridNode node : nodes) {
            int leg = legOf(node);
            List<Long> caps = capsOfNode.get(node.nodeKey());
            boolean servable = (isLegEnergised(leg) && legRoom(legOutflow, leg) > 0 || parallelRoom(node))
                    && (caps == null || caps.isEmpty() || capRoom(caps) > 0) && !blocked.containsKey(node.nodeKey())
                    && !blocked.containsKey(splitKey(node));
            relief.add(steadyDemandOf(node), branchFlowByNode.getOrDefault(node.nodeKey(), 0).intValue(),
                    isBurstSource(node), servable);
        }
        return relief.total();
    }

    private boolean isBurstSource(FeGridNode node) {
        return node instanceof FeGridMember member && attachedBlockEntity(member) instanceof FeBurstSource;
    }

    /** Builds a demand profile from whatever the device reports, best source first. */
    private FeDeviceDemand profileOf(FeGridNode node) {
        // Sources are tried in order: a rated load, an FeConsumer storage, the compat helpers,
        // learned steady draw, then a simulated receive.
        IEnergyStorage storage = node.attachedStorage();
        if (storage == null) {
            return FeDeviceDemand.NONE;
        }
        // Negative stored or capacity values reported by a device are clamped to zero.
        int stored = Math.max(0, storage.getEnergyStored());
        int capacity = Math.max(0, storage.getMaxEnergyStored());
        int fillTicks = fillTicks();
        FeRatedLoad rated = ratedLoadOf(node);
        if (rated != null) {
            return FeDeviceDemand.rated(rated.ratedDrawFePerTick(), rated.measuredDrawFePerTick(), stored, capacity, fillTicks);
        }
        if (storage instanceof FeConsumer consumer) {
            return FeDeviceDemand.consumer(consumer.measuredDrainFePerTick(), consumer.settings().activeDrain(),
                    consumer.isPowered(), stored, capacity, fillTicks);
        }
        if (node instanceof FeGridMember member) {
            BlockEntity entity = attachedBlockEntity(member);
            int consumption = CreateAdditionCompatHelper.consumptionFePerTick(entity);
            // A negative result means the first helper had no figure, so the second is asked; if
            // both are negative the learned model is tried.
            if (consumption < 0) {
                consumption = NewAgeCompatHelper.consumptionFePerTick(entity);
            }
            if (consumption >= 0) {
                return FeDeviceDemand.rated(consumption, consumption, stored, capacity, fillTicks);
            }
        }
        int learned = loadModel.steady(node.nodeKey());
        if (learned >= 0) {
            return FeDeviceDemand.learned(learned, node.transferRate(), stored, capacity, fillTicks);
        }
        // receiveEnergy with simulate set to true asks how much the storage would accept at the
        // node's transfer rate without moving any energy.
        return FeDeviceDemand.opaque(storage.receiveEnergy(node.transferRate(), true), stored, capacity, fillTicks);
    }

    private int rowDrawOf(FeGridNode node) {
        FeDeviceDemand demand = demandOf(node);
        // Metered positive reported draw is preferred; otherwise the flow recorded for the node
        // this tick stands in.
        if (demand.metered() && demand.reportedDraw() > 0) {
            return demand.reportedDraw();
        }
        return Math.max(0, branchFlowByNode.getOrDefault(node.nodeKey(), 0).intValue());
    }

    private void setShedFlag(FeGridNode node, boolean shed) {
        // A consumer storage takes precedence; nodes with neither a consumer nor a managed load
        // are left unchanged.
        if (node.attachedStorage() instanceof FeConsumer consumer) {
            consumer.setLoadShed(shed);
            return;
        }
        FeManagedLoad managed = managedLoadOf(node);
        if (managed != null) {
            managed.setManagedShed(shed);
        }
    }

    /** Serves all nodes leg by leg; with criticalFirst, critical loads get a round of their own first. */
    private FeGridSolver.BranchResult serveAcrossLegs(List<FeGridNode> nodes, boolean criticalFirst) {
        List<List<FeGridNode>> byLeg = new ArrayList<>();
        for (int leg = 0; leg < 9; leg++) {
            byLeg.add(new ArrayList<>());
        }
        for (FeGridNode node : nodes) {
            // legOf must return 0 to 8 here, or byLeg.get throws.
            byLeg.get(legOf(node)).add(node);
        }
        for (int leg = 0; leg < byLeg.size(); leg++) {
            // Loads on dead legs are flagged as shed; this loop only ever sets the flag and never
            // clears it.
            if (!isLegEnergised(leg)) {
                for (FeGridNode node : byLeg.get(leg)) {
                    setShedFlag(node, true);
                }
            }
        }
        int cursor = legCursor++;
        Map<Long, Integer> boardCaps = branchBoards.isEmpty() ? null : new HashMap<>(branchBoards.size() * 2);
        // Without criticalFirst, every load shares one round, and parallel feeds of any priority
        // then take what it left.
        if (!criticalFirst) {
            List<FeGridNode> boards = gateBoardsToSpare(byLeg, boardCaps, cursor, true);
            Map<Long, Integer> boardFlowBefore = boardFlowSnapshot(boards);
            FeGridSolver.BranchResult result = runRound(byLeg, energy, cursor, boardCaps, false, legPriorityOrdinals());
            bookBoardExport(boards, boardFlowBefore, true);
            int parallel = serveParallelFeeds(-1, null, Math.max(0, energy - result.delivered()));
            return new FeGridSolver.BranchResult(result.delivered() + parallel, result.served(),
                    result.shed());
        }
        List<List<FeGridNode>> critical = new ArrayList<>();
        List<List<FeGridNode>> rest = new ArrayList<>();
        for (int leg = 0; leg < 9; leg++) {
            critical.add(new ArrayList<>());
            rest.add(new ArrayList<>());
        }
        for (int leg = 0; leg < byLeg.size(); leg++) {
            for (FeGridNode node : byLeg.get(leg)) {
                (priorityOrdinalOf(node) == FePriority.CRITICAL.ordinal() ? critical : rest).get(leg).add(node);
            }
        }
        int[] legPriorities = legPriorityOrdinals();
        // The critical round runs without board caps and gets the whole budget first.
        FeGridSolver.BranchResult criticalResult = runRound(critical, energy, cursor, null, true, legPriorities);
        int criticalParallel = serveParallelFeeds(FePriority.CRITICAL.ordinal(), null,
                Math.max(0, energy - criticalResult.delivered()));
        List<FeGridNode> boards = gateBoardsToSpare(rest, boardCaps, cursor, true);
        Map<Long, Integer> boardFlowBefore = boardFlowSnapshot(boards);
        // The rest round gets only what the critical round and the critical parallel feeds left
        // over.
        FeGridSolver.BranchResult restResult = runRound(rest,
                Math.max(0, energy - criticalResult.delivered() - criticalParallel), cursor, boardCaps, true, legPriorities);
        bookBoardExport(boards, boardFlowBefore, true);
        int restParallel = 0;
        // Non-critical priorities are served in ordinal order, and each one's budget shrinks by
        // what earlier ones took. For example, energy 1000 with 300 critical and 500 rest leaves
        // at most 200 for them all.
        for (int priority = 0; priority < FePriority.values().length; priority++) {
            if (priority != FePriority.CRITICAL.ordinal()) {
                restParallel += serveParallelFeeds(priority, null,
                        Math.max(0, energy - criticalResult.delivered() - criticalParallel - restResult.delivered() - restParallel));
            }
        }
        // Parallel deliveries add to the delivered total but not to the served or shed counts.
        return new FeGridSolver.BranchResult(criticalResult.delivered() + criticalParallel + restResult.delivered() + restParallel,
                criticalResult.served() + restResult.served(), criticalResult.shed() + restResult.shed());
    }

    /** Keeps generation telemetry fresh and clears demand telemetry while nothing is served. */
    private void idleTelemetry() {
        // Upstream is read on the first call and again once the read interval has passed.
        if (lastSupplyReadTick == -4611686018427387904L
                || level.getGameTime() - lastSupplyReadTick >= supplyReadIntervalTicks()) {
            lastSupplyReadTick = level.getGameTime();
            readUpstream();
        }
        int generation = measuredGeneration();
        // Blends 10% of each new sample into the average. For example, an average of 100 and a
        // reading of 200 gives 110.
        smoothGen = smoothGen < 0.0F ? generation : smoothGen + (generation - smoothGen) * 0.1F;
        lastGeneration = Math.max(0, Math.round(smoothGen));
        lastCeiling = branchThroughputCeiling();
        lastSurplus = isUpstreamSurplus();
        lastThroughputLimited = false;
        // Demand averages go back to -1 so that serving restarts them from a fresh sample.
        smoothDemand = -1.0F;
        lastDemand = 0;
        smoothScreenedDemand = -1.0F;
        lastScreenedDemand = 0;
        lastScreenedShed = 0;
        lastServedDemand = 0;
        lastDealSupply = 0;
        lastBoardDemand = 0;
        lastBudget = 0;
        lastEnduranceTicks = Integer.MAX_VALUE;
        lastReasons = Map.of();
    }

    private List<FeGridNode> gateBoardsToSpare(List<List<FeGridNode>> byLeg, @Nullable Map<Long, Integer> caps, int cursor) {
        // Leaves critical demand off the caps; serveAcrossLegs itself always uses the
        // four-argument form with it added.
        return gateBoardsToSpare(byLeg, caps, cursor, false);
    }

    /** Collects the board nodes and caps each to its share of the export room. */
    private List<FeGridNode> gateBoardsToSpare(List<List<FeGridNode>> byLeg, @Nullable Map<Long, Integer> caps, int cursor,
            boolean addCritical) {
        if (branchBoards.isEmpty()) {
            return List.of();
        }
        List<FeGridNode> boards = new ArrayList<>(2);
        for (List<FeGridNode> legNodes : byLeg) {
            for (FeGridNode node : legNodes) {
                if (isBoardNode(node)) {
                    boards.add(node);
                }
            }
        }
        // Without a cap map the boards are returned uncapped.
        if (!boards.isEmpty() && caps != null) {
            int room = exportRoom();
            // Unlimited export room means no caps are written.
            if (room >= Integer.MAX_VALUE) {
                return boards;
            }
            int[] wants = new int[boards.size()];
            for (int index = 0; index < boards.size(); index++) {
                FeGridNode node = boards.get(index);
                // Each board wants its transfer rate, limited by any cap it already has.
                wants[index] = Math.min(node.transferRate(),
                        caps.getOrDefault(node.nodeKey(), Integer.MAX_VALUE).intValue());
            }
            int[] granted = PduLegShare.split(wants, room, cursor);
            for (int index = 0; index < boards.size(); index++) {
                FeGridNode node = boards.get(index);
                long nodeKey = node.nodeKey();
                // Critical demand is added on top of the granted share, and the result never
                // raises an existing cap. For example, granted 400, critical 100 and an existing
                // cap of 450 give 450.
                int critical = addCritical ? criticalDemandOf(node) : 0;
                caps.put(nodeKey,
                        Math.min(caps.getOrDefault(nodeKey, Integer.MAX_VALUE).intValue(),
                        FeRates.plus(Math.max(0, granted[index]), critical)));
            }
            return boards;
        }
        return boards;
    }

    /**
     * Records each board's flow before a round so bookBoardExport can take the difference
     * afterward.
     */
    private Map<Long, Integer> boardFlowSnapshot(List<FeGridNode> boards) {
        if (boards.isEmpty()) {
            return Map.of();
        }
        Map<Long, Integer> snapshot = new HashMap<>(boards.size() * 2);
        for (FeGridNode node : boards) {
            snapshot.put(node.nodeKey(), branchFlowByNode.getOrDefault(node.nodeKey(), 0));
        }
        return snapshot;
    }

    /**
     * Books the full flow sent to each board, with no critical demand subtracted.
     */
    private int bookBoardExport(List<FeGridNode> boards, Map<Long, Integer> flowBefore) {
        return bookBoardExport(boards, flowBefore, false);
    }

    /** Books the flow that went to boards since the snapshot as export; returns the amount booked. */
    private int bookBoardExport(List<FeGridNode> boards, Map<Long, Integer> flowBefore, boolean excludeCritical) {
        if (boards.isEmpty()) {
            return 0;
        }
        int exported = 0;
        for (FeGridNode node : boards) {
            int sent = Math.max(0,
                    branchFlowByNode.getOrDefault(node.nodeKey(), 0).intValue()
                    - flowBefore.getOrDefault(node.nodeKey(), 0).intValue());
            // Drops to zero when flow fell, and with excludeCritical subtracts the board's
            // critical demand. For example, a flow of 200 before and 700 after with 100 critical
            // books 400.
            exported += excludeCritical ? Math.max(0, sent - criticalDemandOf(node)) : sent;
        }
        // Only a positive total is spent from export room and added to the board feed accumulator.
        if (exported > 0) {
            spendExport(exported);
            boardFeedAccumulator += exported;
        }
        return exported;
    }
}
